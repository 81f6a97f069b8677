// Stand-in for org.webrtc (native WebRTC can't run here): called members only.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {}
}
