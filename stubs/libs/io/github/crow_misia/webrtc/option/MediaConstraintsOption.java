// Stand-in for io.github.crow_misia.webrtc (mediasoup client's WebRTC helpers; native, can't run here): called members only.
package io.github.crow_misia.webrtc.option;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;

public class MediaConstraintsOption {
    public boolean useHardwareAcousticEchoCanceler;
    public boolean useHardwareNoiseSuppressor;
    public boolean audioProcessingEchoCancellation;
    public boolean audioProcessingNoiseSuppression;
    public boolean audioProcessingExperimentalNS;
    public boolean audioProcessingAutoGainControl;
    public boolean audioProcessingExperimentalAGC;
    public boolean audioProcessingHighpassFilter;
    public int audioSource;
    public boolean useLowLatency;
    public AudioAttributes audioAttributes;
    public final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public final boolean useStereoInput = false;
    public final boolean useStereoOutput = false;

    private VideoEncoderFactory videoEncoderFactory;
    private VideoDecoderFactory videoDecoderFactory;

    /**
     * Both enable methods record nothing in this stub, whereas in the library they turn on audio
     * upstream and downstream.
     */
    public void enableAudioUpstream() {}

    public void enableAudioDownstream() {}

    public VideoEncoderFactory getVideoEncoderFactory() {
        return videoEncoderFactory;
    }

    public void setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
        this.videoEncoderFactory = videoEncoderFactory;
    }

    public VideoDecoderFactory getVideoDecoderFactory() {
        return videoDecoderFactory;
    }

    public void setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
        this.videoDecoderFactory = videoDecoderFactory;
    }
}
