// Stand-in for com.serenegiant UVC camera library (native USB camera access can't run here): called members only.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
