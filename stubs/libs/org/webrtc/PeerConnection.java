// Stand-in for org.webrtc (native WebRTC can't run here): called members only.
package org.webrtc;

import java.util.List;

public class PeerConnection {
    public static class IceServer {
        private IceServer() {}
    }

    public static class RTCConfiguration {
        private final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private PeerConnection() {}
}
