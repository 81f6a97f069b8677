// Stand-in for org.webrtc (native WebRTC can't run here): called members only.
package org.webrtc;

public class EglBase {
    public interface Context {}

    private final Context eglBaseContext = new Context() {};

    private EglBase() {}

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return eglBaseContext;
    }

    public void release() {}
}
