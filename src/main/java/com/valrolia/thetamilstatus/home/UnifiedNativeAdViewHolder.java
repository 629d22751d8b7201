/*
 * Wraps one ad row whose root view must be a UnifiedNativeAdView, since the constructor casts it;
 * populateNativeAdView copies the ad's headline, body and call-to-action text into that row's
 * child views.
 */
package com.valrolia.thetamilstatus.home;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.valrolia.thetamilstatus.R;

/**
 * Holds one ad_unified row of the feed.
 */
public class UnifiedNativeAdViewHolder extends RecyclerView.ViewHolder {
    private UnifiedNativeAdView adView;

    public UnifiedNativeAdViewHolder(View view) {
        super(view);
        adView = (UnifiedNativeAdView) view;
    }

    public UnifiedNativeAdView getAdView() {
        return adView;
    }

    /**
     * HomeAdapter passes this holder's own root, taken from getAdView, as adView.
     */
    public void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        ((TextView) adView.findViewById(R.id.ad_headline)).setText(nativeAd.getHeadline());
        ((TextView) adView.findViewById(R.id.ad_body)).setText(nativeAd.getBody());
        ((Button) adView.findViewById(R.id.ad_call_to_action)).setText(nativeAd.getCallToAction());
    }
}
