// Replacement for Toro (im.ene.toro, not served): hands a ToroPlayer's playing on to ExoPlayer, shown in the
// player's PlayerView.
package im.ene.toro.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

public class ExoPlayerViewHelper {
    private final ToroPlayer player;
    private final Uri uri;
    private SimpleExoPlayer exoPlayer;

    public ExoPlayerViewHelper(ToroPlayer player, Uri uri) {
        this.player = player;
        this.uri = uri;
    }

    /** Makes the ExoPlayer on first use, shows it in the PlayerView and seeks to the given place. */
    public void initialize(Container container, PlaybackInfo playbackInfo) {
        if (exoPlayer == null) {
            exoPlayer = new SimpleExoPlayer.Builder(container.getContext()).build();
            exoPlayer.setMediaItem(MediaItem.fromUri(uri));
            exoPlayer.prepare();
        }
        if (playbackInfo != null) exoPlayer.seekTo(playbackInfo.getResumePosition());
        ((PlayerView) player.getPlayerView()).setPlayer(exoPlayer);
    }

    public void play() {
        if (exoPlayer != null) exoPlayer.setPlayWhenReady(true);
    }

    public void pause() {
        if (exoPlayer != null) exoPlayer.setPlayWhenReady(false);
    }

    /** Whether it is playing or wants to as soon as it can, as while buffering. */
    public boolean isPlaying() {
        return exoPlayer != null && exoPlayer.getPlayWhenReady();
    }

    public PlaybackInfo getLatestPlaybackInfo() {
        return new PlaybackInfo(exoPlayer != null ? exoPlayer.getCurrentPosition() : 0);
    }

    public void addPlayerEventListener(ToroPlayer.EventListener listener) {
        if (exoPlayer == null) return;
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING) listener.onBuffering();
                else if (state == Player.STATE_ENDED) listener.onCompleted();
                else if (state == Player.STATE_READY) onPlayWhenReadyChanged(exoPlayer.getPlayWhenReady(), 0);
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                if (exoPlayer.getPlaybackState() != Player.STATE_READY) return;
                if (playWhenReady) listener.onPlaying();
                else listener.onPaused();
            }

            @Override
            public void onRenderedFirstFrame() {
                listener.onFirstFrameRendered();
            }
        });
    }

    public void release() {
        if (exoPlayer == null) return;
        ((PlayerView) player.getPlayerView()).setPlayer(null);
        exoPlayer.release();
        exoPlayer = null;
    }
}
