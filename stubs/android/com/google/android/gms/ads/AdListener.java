// Stand-in for Google Mobile Ads' listener (see AdLoader); the test ads never fail.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
