// Stand-in for org.webrtc (native WebRTC can't run here): called members only.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
    private RtpParameters parameters;

    /** One track, sent as one encoding. */
    public RtpSender() {
        List<RtpParameters.Encoding> encodings = new ArrayList<>();
        encodings.add(new RtpParameters.Encoding());
        parameters = new RtpParameters(encodings);
    }

    public RtpParameters getParameters() {
        return parameters;
    }

    /**
     * Accepts any parameters here; the library's sender returns false when it rejects them.
     */
    public boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters;
        return true;
    }
}
