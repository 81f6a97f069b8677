// Stand-in for com.serenegiant UVC camera library (native USB camera access can't run here): called members only.
package com.serenegiant.usb;

import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** A plain capture device: opens, offers one MJPEG 1280x720@30 mode and gives one blank NV12 frame per preview start. */
public class UVCCamera {
    private Size previewSize;
    private IFrameCallback callback;

    public UVCCamera(Object param) {}

    public int open(USBMonitor.UsbControlBlock ctrlBlock) {
        return 0;
    }

    public List<Size> getSupportedSizeList() {
        List<Size> sizes = new ArrayList<>();
        List<Integer> fps = new ArrayList<>();
        fps.add(30);
        sizes.add(new Size(7, 1280, 720, 30, fps));
        return sizes;
    }

    public void setPreviewSize(Size size) {
        previewSize = size;
    }

    public void setPreviewDisplay(Surface surface) {}

    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        this.callback = callback;
    }

    public void startPreview() {
        if (callback != null && previewSize != null) {
            // Sends one blank frame, synchronously and only when the preview starts, instead of a
            // stream of frames. The pixel format passed to setFrameCallback is ignored.
            callback.onFrame(ByteBuffer.allocateDirect(previewSize.width * previewSize.height * 3 / 2));
        }
    }

    public void stopPreview() {}

    public void destroy() {}
}
