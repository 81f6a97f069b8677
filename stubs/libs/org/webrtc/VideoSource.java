// Stand-in for org.webrtc (native WebRTC can't run here): called members only.
package org.webrtc;

public class VideoSource {
    /**
     * Frames handed to this observer are dropped, where the library's source passes them on to its
     * tracks.
     */
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {}
        @Override public void onCapturerStopped() {}
        @Override public void onFrameCaptured(VideoFrame frame) {}
    };

    VideoSource() {}

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {}
}
