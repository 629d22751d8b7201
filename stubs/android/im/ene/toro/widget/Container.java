// Replacement for Toro (im.ene.toro, not served): a RecyclerView that, once scrolling settles, plays its rows that are
// ToroPlayers on screen and wanting to play, pauses those that no longer want to, and releases rows that leave.
package im.ene.toro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import im.ene.toro.ToroPlayer;

public class Container extends RecyclerView {
    public Container(Context context) {
        super(context);
    }

    public Container(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) updatePlayback();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getScrollState() == SCROLL_STATE_IDLE) updatePlayback();
    }

    @Override
    public void onChildDetachedFromWindow(View child) {
        super.onChildDetachedFromWindow(child);
        ViewHolder holder = getChildViewHolder(child);
        if (holder instanceof ToroPlayer) ((ToroPlayer) holder).release();
    }

    private void updatePlayback() {
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (!(holder instanceof ToroPlayer)) continue;
            ToroPlayer player = (ToroPlayer) holder;
            if (player.getPlayerView().isShown() && player.wantsToPlay()) {
                if (!player.isPlaying()) {
                    player.initialize(this, player.getCurrentPlaybackInfo());
                    player.play();
                }
            } else if (player.isPlaying()) {
                player.pause();
            }
        }
    }
}
