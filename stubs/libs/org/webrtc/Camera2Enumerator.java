// Stand-in for org.webrtc (native WebRTC can't run here): called members only.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/** The cameras the CameraManager reports; a capturer reports its first frame once started and switches to a reported camera. */
public class Camera2Enumerator implements CameraEnumerator {
    private final CameraManager manager;

    public Camera2Enumerator(Context context) {
        manager = context.getSystemService(CameraManager.class);
    }

    /**
     * Always true here; the library returns false when any camera offers only legacy Camera2
     * support.
     */
    public static boolean isSupported(Context context) {
        return true;
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return manager.getCameraIdList();
        } catch (Exception e) {
            return new String[0];
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer() {
            public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {}

            // No frame ever reaches the capturer observer here; the library's capturer delivers
            // every camera frame to it.
            public void startCapture(int width, int height, int framerate) {
                eventsHandler.onFirstFrameAvailable();
            }

            public void stopCapture() {}

            public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
                if (java.util.Arrays.asList(getDeviceNames()).contains(cameraName)) {
                    switchEventsHandler.onCameraSwitchDone(isFrontFacing(cameraName));
                } else {
                    switchEventsHandler.onCameraSwitchError("no camera " + cameraName);
                }
            }

            public void dispose() {}
        };
    }
}
