// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize: a banner size (the stand-in
// banners show nothing, so no size is ever measured from it).
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize("SMART_BANNER");

    private final String name;

    private AdSize(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
