// Replacement for HashTagHelper (com.volokh.danylo.hashtaghelper, not served): colours the #words of a TextView
// and makes each one clickable.
package com.volokh.danylo.hashtaghelper;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HashTagHelper {
    private static final Pattern HASH_TAG = Pattern.compile("#(\\w+)");
    private final int color;
    private final OnHashTagClickListener listener;

    private HashTagHelper(int color, OnHashTagClickListener listener) {
        this.color = color;
        this.listener = listener;
    }

    public void handle(TextView textView) {
        // Only the text shown now gets spans in this stub, whereas the library's helper also
        // watches the view's later text changes and marks the new hashtags.
        SpannableString text = new SpannableString(textView.getText());
        Matcher matcher = HASH_TAG.matcher(text);
        while (matcher.find()) {
            String hashTag = matcher.group(1);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (listener != null) listener.onHashTagClicked(hashTag);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setColor(color);
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public interface OnHashTagClickListener {
        void onHashTagClicked(String hashTag);
    }

    public static class Creator {
        public static HashTagHelper create(int color, OnHashTagClickListener listener) {
            return new HashTagHelper(color, listener);
        }
    }
}
