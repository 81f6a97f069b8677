// Stand-in for org.webrtc (native WebRTC can't run here): called members only.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {}

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {}
}
