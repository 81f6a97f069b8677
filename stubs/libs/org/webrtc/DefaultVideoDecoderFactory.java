// Stand-in for org.webrtc (native WebRTC can't run here): called members only.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}

    /**
     * Lists no codecs here, where the library's factory lists the decoders the device offers.
     */
    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[0];
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        return new VideoDecoder() {};
    }
}
