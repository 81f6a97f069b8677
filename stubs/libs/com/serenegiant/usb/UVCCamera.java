// Stand-in for com.serenegiant UVC camera library (native USB camera access can't run here): called members only.
package com.serenegiant.usb;

import android.view.Surface;
import java.util.ArrayList;
import java.util.List;

/** Opens without error and reports no sizes. */
public class UVCCamera {
    public UVCCamera(Object param) {}

    public int open(USBMonitor.UsbControlBlock ctrlBlock) {
        return 0;
    }

    public List<Size> getSupportedSizeList() {
        return new ArrayList<>();
    }

    public void setPreviewSize(Size size) {}

    public void setPreviewDisplay(Surface surface) {}

    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {}

    public void startPreview() {}

    public void stopPreview() {}

    public void destroy() {}
}
