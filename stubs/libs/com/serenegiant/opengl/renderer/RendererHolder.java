// Stand-in for com.serenegiant UVC camera library (native USB camera access can't run here): called members only.
package com.serenegiant.opengl.renderer;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class RendererHolder {
    private final Surface surface = new Surface(new SurfaceTexture(false));

    /**
     * Size and callback are ignored, and nothing is rendered.
     */
    public RendererHolder(int width, int height, Object callback) {}

    public Surface getPrimarySurface() {
        return surface;
    }

    public void release() {
        surface.release();
    }
}
