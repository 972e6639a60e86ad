// Stand-in for AdMob's AdSize (no ad server): the banner sizes the app asks for.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
