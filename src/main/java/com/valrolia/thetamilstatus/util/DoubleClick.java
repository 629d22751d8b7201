package com.valrolia.thetamilstatus.util;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Two clicks within INTERVAL ms make a double click; a click with no second one in that time is a single click,
 * reported once the time is up.
 */
public class DoubleClick implements View.OnClickListener {
    private static final long INTERVAL = 300;
    private final DoubleClickListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int clicks = 0;

    public DoubleClick(DoubleClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(final View view) {
        clicks++;
        if (clicks == 2) {
            clicks = 0;
            handler.removeCallbacksAndMessages(null);
            listener.onDoubleClick(view);
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clicks = 0;
                listener.onSingleClick(view);
            }
        }, INTERVAL);
    }
}
