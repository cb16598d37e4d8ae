// Stand-in for the Google Mobile Ads SDK (an ad service, not served): no network, no real ads.
package com.google.android.gms.ads;

public class AdSize {
    /** Full screen width, height chosen by the screen. */
    public static final AdSize SMART_BANNER = new AdSize();
}
