// Stand-in for org.webrtc (native WebRTC can't run here): called members only.
package org.webrtc;

public class Logging {
    public enum Severity { LS_WARNING }
}
