// Stand-in for org.webrtc (native WebRTC can't run here): called members only.
package org.webrtc;

/** No cameras are reported. */
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {}

    @Override
    public String[] getDeviceNames() {
        return new String[0];
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return false;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return null;
    }
}
