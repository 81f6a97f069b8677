// Stand-in for org.webrtc (native WebRTC can't run here): called members only.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}

    /**
     * Lists no codecs here, where the library's factory lists the encoders the device offers.
     */
    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[0];
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        return new VideoEncoder() {};
    }
}
