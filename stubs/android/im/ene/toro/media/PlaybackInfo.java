// Replacement for Toro (im.ene.toro, not served): where a player stands in its media.
package im.ene.toro.media;

public class PlaybackInfo {
    private final long resumePosition;

    public PlaybackInfo() {
        this(0);
    }

    public PlaybackInfo(long resumePosition) {
        this.resumePosition = resumePosition;
    }

    public long getResumePosition() {
        return resumePosition;
    }
}
