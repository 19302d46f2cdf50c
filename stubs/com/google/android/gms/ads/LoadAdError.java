// Stand-in for Google Mobile Ads (no ad is ever served here): only the members that the app calls.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
