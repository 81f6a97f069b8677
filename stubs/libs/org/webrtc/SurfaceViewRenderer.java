// Stand-in for org.webrtc (native WebRTC can't run here): called members only. A plain View, not a
// SurfaceView: once initialised, each frame it gets is drawn as a blank picture of the frame's size,
// fitted into the view.
package org.webrtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class SurfaceViewRenderer extends View implements VideoSink {
    private final Paint paint = new Paint();
    private EglBase.Context sharedContext;
    private int frameWidth;
    private int frameHeight;

    public SurfaceViewRenderer(Context context) {
        super(context);
        paint.setColor(Color.DKGRAY);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.sharedContext = sharedContext;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (sharedContext == null) return;
        frameWidth = frame.getRotatedWidth();
        frameHeight = frame.getRotatedHeight();
        postInvalidate();
    }

    public synchronized void clearImage() {
        frameWidth = 0;
        frameHeight = 0;
        postInvalidate();
    }

    public synchronized void release() {
        sharedContext = null;
        clearImage();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (frameWidth <= 0 || frameHeight <= 0) return;
        float scale = Math.min(getWidth() / (float) frameWidth, getHeight() / (float) frameHeight);
        float left = (getWidth() - frameWidth * scale) / 2;
        float top = (getHeight() - frameHeight * scale) / 2;
        canvas.drawRect(left, top, getWidth() - left, getHeight() - top, paint);
    }
}
