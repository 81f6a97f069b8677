// Stand-in for org.webrtc (native WebRTC can't run here): called members only.
package org.webrtc;

import java.nio.ByteBuffer;

public class NV12Buffer implements VideoFrame.Buffer {
    private final int width;
    private final int height;
    private Runnable releaseCallback;

    public NV12Buffer(int width, int height, int stride, int sliceHeight, ByteBuffer buffer, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.releaseCallback = releaseCallback;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /** Runs the release callback once. */
    @Override
    public synchronized void release() {
        // With no reference count, the first release runs the callback; the library's buffer runs
        // it only once every retain has been matched by a release.
        Runnable callback = releaseCallback;
        releaseCallback = null;
        if (callback != null) callback.run();
    }
}
