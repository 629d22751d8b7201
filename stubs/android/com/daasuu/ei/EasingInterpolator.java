// Stand-in for com.daasuu:EasingInterpolator (not served), which ShineButton needs.
package com.daasuu.ei;

import android.view.animation.Interpolator;

public class EasingInterpolator implements Interpolator {
    /** QUART_OUT is the only curve there is. */
    public EasingInterpolator(Ease ease) {
    }

    /** Quartic ease-out: fast at the start, slowing to rest at the end. */
    @Override
    public float getInterpolation(float input) {
        float rest = 1 - input;
        return 1 - rest * rest * rest * rest;
    }
}
