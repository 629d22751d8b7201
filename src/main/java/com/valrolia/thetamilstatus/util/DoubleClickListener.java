/*
 * Callbacks that DoubleClick invokes for a lone tap or a double tap.
 */
package com.valrolia.thetamilstatus.util;

import android.view.View;

public interface DoubleClickListener {
    void onSingleClick(View view);

    void onDoubleClick(View view);
}
