// Stand-in for org.webrtc (native WebRTC can't run here): called members only.
package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;

public class VideoTrack extends MediaStreamTrack {
    /**
     * Sinks are only recorded here and never get frames; the library feeds each added sink the
     * track's frames.
     */
    private final Set<VideoSink> sinks = new LinkedHashSet<>();

    public VideoTrack() {}

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }
}
