// Stand-in for com.daasuu:EasingInterpolator (not served), which ShineButton needs: only the curve it uses.
package com.daasuu.ei;

public enum Ease {
    QUART_OUT
}
