/* Stand-in for Crashlytics, a crash-reporting kit that no reachable registry serves: it reports nothing. */
package com.crashlytics.android;

/**
 * Has no members, unlike the real Crashlytics kit.
 */
public class Crashlytics {
}
