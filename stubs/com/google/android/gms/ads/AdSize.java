// Stand-in for Google Mobile Ads (no ad is ever served here): only the members that the app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Context and width are ignored, whereas the library derives a banner height from them;
        // the returned AdSize has no dimensions.
        return new AdSize();
    }
}
