// Stand-in for org.webrtc (native WebRTC can't run here): called members only.
package org.webrtc;

public class MediaStreamTrack {
    public enum State { LIVE, ENDED }

    private boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack() {}

    public boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        return true;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * After dispose this returns ENDED, where the library throws IllegalStateException for a
     * disposed track.
     */
    public State state() {
        return disposed ? State.ENDED : State.LIVE;
    }

    public void dispose() {
        disposed = true;
    }
}
