// Stand-in for org.webrtc (native WebRTC can't run here): called members only.
package org.webrtc;

import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public Integer maxBitrateBps;

        Encoding() {}
    }

    public final List<Encoding> encodings;

    RtpParameters(List<Encoding> encodings) {
        this.encodings = encodings;
    }
}
