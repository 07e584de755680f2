/*
 * Hosts a web reader bundled in the app's assets inside a full-screen WebView and connects it to
 * Android. onCreate turns on scripting and storage and exposes WebAppInterface to the page as
 * window.Android. It also routes every link the page follows through MyCustomWebViewClient to
 * other apps. Hardware keys become page actions: volume keys scroll by most of a screen, back
 * walks WebView history and menu toggles the page drawer. The URL in the launch or new Intent is
 * passed to the page by checkHandleIntent. shownIntent records which Intent was already delivered,
 * and documentReady clears it once the page's scripts can receive the URL.
 */
package zalronex.noname_reader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.Locale;

public class NonameReaderActivity extends Activity {
	private static final String TAG = "nnm";

	WebView mainWebView;
	/** The Intent whose URL was last handed to the page, so that a resume does not load it again */
	Intent shownIntent;

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting starts before the layout is inflated, so failures during the rest of
        // setup are reported too.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.main);
        
        mainWebView = findViewById(R.id.mainWebView);

		WebSettings webSettings = mainWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Only older platforms get an explicit database path, built from the package name
            // under the app's private data directory.
            webSettings.setDatabasePath("/data/data/" + mainWebView.getContext().getPackageName() + "/databases/");
        }
        mainWebView.setWebViewClient(new MyCustomWebViewClient());
        mainWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        
        // The page reaches these methods as window.Android, for example Android.getNetworkType().
        mainWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote inspection of the page is switched on only when the build is flagged
			// debuggable.
			if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}

        mainWebView.loadUrl("file:///android_asset/web/index.html");
        
        // This first delivery usually runs before the page has loaded, so documentReady delivers
        // the same Intent again later.
        checkHandleIntent(getIntent());
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Log.v(TAG, event.toString());
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
        	switch (keyCode) {
        	case KeyEvent.KEYCODE_BACK:
        		// Back steps through the WebView's own history first. When there is none,
        		// moveTaskToBack sends the task to the background without finishing the activity,
        		// so the page state survives.
        		if (mainWebView != null && mainWebView.canGoBack()) {
        			mainWebView.goBack();
        		} else {
        			moveTaskToBack(true);
        		}
        		return true;
        	case KeyEvent.KEYCODE_VOLUME_DOWN:
        		mainWebView.scrollBy(0, (int)(mainWebView.getHeight() * 0.90));
        		return true;
        	case KeyEvent.KEYCODE_VOLUME_UP:
        		mainWebView.scrollBy(0, (int)(-mainWebView.getHeight() * 0.90));
        		return true;
        	case KeyEvent.KEYCODE_MENU:
        		  // Runs the page's own app.toggleDrawer function, so the drawer logic lives in
        		  // the page.
        		  mainWebView.loadUrl("javascript:app.toggleDrawer()");
        		  return true;
        	} 
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
      // Volume releases are consumed as well, so the system does not act on keys whose press was
      // used for scrolling.
      if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
    	  ||(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
    	  ) {
    	  return true;
      }
      return super.onKeyUp(keyCode, event);
    }
    
    @Override
	public boolean dispatchKeyEvent(KeyEvent ke){
		int keyCode = ke.getKeyCode();
		if((ke.getAction()==KeyEvent.ACTION_DOWN)) {
			switch(keyCode){
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// Scrolls by 95% of the visible height, keeping a small overlap: on a 1000 px tall
				// view this moves 950 px. A negative amount scrolls up.
				mainWebView.scrollBy(0, (int)(mainWebView.getHeight() * 0.95));
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:
				mainWebView.scrollBy(0, (int)(-mainWebView.getHeight() * 0.95));
				return true;
			}
		}
		return super.dispatchKeyEvent(ke);
	}
    
    @Override
    public void onBackPressed() {
    	Log.v(TAG, "onBackPressed");
        if (mainWebView.canGoBack())
            mainWebView.goBack();
    }
    
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public void onPause() {
    	Log.v(TAG, "onPause");
        super.onPause();
        // pauseTimers stops JavaScript timers for every WebView in the process, not just this one.
        // onResume restarts them.
        mainWebView.onPause();
		mainWebView.pauseTimers();
    }

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public void onResume() {
    	Log.v(TAG, "onResume");
        super.onResume();
        mainWebView.onResume();
		mainWebView.resumeTimers();
        
        // Runs on every resume, but the identity check against shownIntent stops the same Intent
        // from being sent twice.
        checkHandleIntent(getIntent());
    }
    
    /**
     * On external call via Intent we must load the given URL.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	Log.v(TAG, "onNewIntent");
    	// Replacing the stored Intent lets a later onResume or documentReady see this one rather
    	// than the launch Intent.
    	setIntent(intent);
    	checkHandleIntent(intent);
    }

	protected void checkHandleIntent(Intent intent) {
		if (intent != null) {
			final Uri data = intent.getData();
			// Intents are compared by object identity, so only a different Intent object with data
			// triggers a new delivery.
			if (data != null && intent != shownIntent) {
				shownIntent = intent;
				Log.v(TAG, data.toString());
				// Posting moves the load onto the view's UI thread. This is needed because
				// documentReady reaches this method from the JavaScript bridge thread.
				mainWebView.post(new Runnable() {
				    @Override
				    public void run() {
				    	mainWebView.loadUrl("javascript:showURLActivity(" + toJsStringLiteral(data.toString()) + ");");
				    }
				});
			}
		} else {
			Log.v(TAG, "Intent is null");
		}
	}

	/** Quotes a value as a JavaScript string literal that stays intact inside a javascript: URL */
	private static String toJsStringLiteral(String value) {
		StringBuilder literal = new StringBuilder("'");
		for (int index = 0; index < value.length(); index++) {
			char c = value.charAt(index);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				literal.append(c);
			} else {
				literal.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		return literal.append('\'').toString();
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	return true;
    }
    
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }
        
        /** Detect network type from the web page */
        @JavascriptInterface
        public String getNetworkType() {
        	ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        	
        	boolean has3gConnect = false;
        	boolean hasWifi = false;

        	// mobile
        	NetworkInfo man3g = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        	if (man3g != null) {
        		has3gConnect = man3g.isConnectedOrConnecting();
        	}

        	NetworkInfo manWifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        	if (manWifi != null) {
        		hasWifi = manWifi.isConnectedOrConnecting();
        	}
        	
        	// Wi-Fi wins when both networks are up. The result is an empty string when neither
        	// mobile nor Wi-Fi is connected or connecting.
        	return hasWifi ? "wifi" : (has3gConnect ? "3g" : "");
        }

        /** Share the given URL via some other Android application */
        @JavascriptInterface
        public void shareURL(String url) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
			i.putExtra(Intent.EXTRA_TEXT, url);
			startActivity(Intent.createChooser(i, "Share URL"));
        }

        /** JavaScript reports back that document is ready. Now we can send Intent */
        @JavascriptInterface
        public void documentReady() {
			Log.v(TAG, "documentReady!");
			// Clearing shownIntent makes the current Intent's URL deliverable again, now that the
			// page can handle showURLActivity.
			shownIntent = null;
	        checkHandleIntent(getIntent());
        }
    }
    
	private class MyCustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true means the WebView itself never loads the link; every handled URL is
			// passed to another app instead.
			boolean processed = true;
			if (url.startsWith("mailto:")) {
				Intent messageIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				// The recipient is the URL with its mailto: prefix removed. The subject and body
				// are left empty.
				messageIntent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { url.replace("mailto:", "") });
				messageIntent.putExtra(Intent.EXTRA_SUBJECT, "");
				messageIntent.putExtra(Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(messageIntent, "Send email..."));
			} else {
				Log.v(TAG, url);
				if (url != null) {
					try {
						triggerURL(url);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(NonameReaderActivity.this, "No app can open this link", Toast.LENGTH_SHORT).show();
					}
				} else {
					processed = false;
				}
			}
			return processed;
		}

		void triggerURL(String url) {
			Uri uri = Uri.parse(url);
			Log.v(TAG, String.valueOf(uri));

			String extension = "";
			if (url.contains(".")) {
				String filename = uri.getLastPathSegment();
				if (filename != null) {
					Log.v(TAG, filename);
					int extChar = filename.lastIndexOf(".");
					// Requiring a position above 0 means a name like ".png" yields no extension,
					// while "cat.jpg" yields ".jpg".
					if (extChar > 0) {
						extension = filename.substring(extChar);
						Log.v(TAG, extension);
					}
				}
			}
			
			String[] validImages = {".png", ".jpg", ".gif", ".jpeg", ".tiff"};
			// The match is exact and case-sensitive, so "photo.JPG" is not treated as an image and
			// takes the generic view path.
			boolean isImage = Arrays.asList(validImages).contains(extension);
			Log.v(TAG, "isImage: "+isImage);
			
			if (isImage) {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				// An image is opened with the generic image type, so any installed image viewer
				// can take it regardless of its exact format.
				i.setDataAndType(uri, "image/*");
				startActivity(i);
			} else {
				Log.v(TAG, "starting activity for "+uri);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				i.setData(uri);
				startActivity(i);
			}
		}
	}
}
