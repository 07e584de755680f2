/* Stand-in for Fabric, the crash-reporting service's set-up, which no reachable registry serves: it starts nothing and reports nothing. */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Empty body, whereas the real Fabric.with initializes the given kits.
     */
    public static void with(Context context, Object... kits) {
    }
}
