// Stand-in for Google's mobile ads SDK, which no registry here serves: only the banner size that
// the settings pages name.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
