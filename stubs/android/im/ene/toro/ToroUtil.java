// Replacement for Toro (im.ene.toro, not served): helpers for its players.
package im.ene.toro;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

public class ToroUtil {
    /**
     * The share of the player's view that is on screen inside its parent, from 0 to 1; -1 when the view has no
     * parent or no size yet.
     */
    public static float visibleAreaOffset(ToroPlayer player, ViewParent parent) {
        View view = player.getPlayerView();
        if (parent == null || view.getWidth() <= 0 || view.getHeight() <= 0) return -1;
        Rect visible = new Rect();
        if (!view.getGlobalVisibleRect(visible)) return 0;
        return visible.width() * visible.height() / (float) (view.getWidth() * view.getHeight());
    }
}
