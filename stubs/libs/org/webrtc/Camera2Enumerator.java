// Stand-in for org.webrtc (native WebRTC can't run here): called members only.
package org.webrtc;

import android.content.Context;

/** No cameras are reported. */
public class Camera2Enumerator implements CameraEnumerator {
    public Camera2Enumerator(Context context) {}

    public static boolean isSupported(Context context) {
        return true;
    }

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
