// Stand-in for org.webrtc (native WebRTC can't run here): called members only.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;

public class JavaAudioDeviceModule {
    public enum AudioRecordStartErrorCode {}

    public enum AudioTrackStartErrorCode {}

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    public interface AudioRecordStateCallback {
        void onWebRtcAudioRecordStart();

        void onWebRtcAudioRecordStop();
    }

    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public static class AudioSamples {
        private final int audioFormat;
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            this.audioFormat = audioFormat;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getAudioFormat() {
            return audioFormat;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public byte[] getData() {
            return data;
        }
    }

    /**
     * Every setting and callback given here is ignored, so no callback is ever called and no
     * samples ever arrive, unlike the library's module.
     */
    public static class Builder {
        private Builder() {}

        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback audioRecordErrorCallback) {
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback audioTrackErrorCallback) {
            return this;
        }

        public Builder setAudioRecordStateCallback(AudioRecordStateCallback audioRecordStateCallback) {
            return this;
        }

        public Builder setSamplesReadyCallback(SamplesReadyCallback samplesReadyCallback) {
            return this;
        }

        public Builder setAudioSource(int audioSource) {
            return this;
        }

        public Builder setAudioFormat(int audioFormat) {
            return this;
        }

        public Builder setAudioAttributes(AudioAttributes audioAttributes) {
            return this;
        }

        public Builder setInputSampleRate(int inputSampleRate) {
            return this;
        }

        public Builder setUseStereoInput(boolean useStereoInput) {
            return this;
        }

        public Builder setUseStereoOutput(boolean useStereoOutput) {
            return this;
        }

        public Builder setUseLowLatency(boolean useLowLatency) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }

    private JavaAudioDeviceModule() {}

    public static Builder builder(Context context) {
        return new Builder();
    }

    /**
     * Always false here; the library asks the device whether it has a hardware acoustic echo
     * canceller.
     */
    public static boolean isBuiltInAcousticEchoCancelerSupported() {
        return false;
    }

    /**
     * Always false here; the library asks the device whether it has a hardware noise suppressor.
     */
    public static boolean isBuiltInNoiseSuppressorSupported() {
        return false;
    }

    public void setPreferredInputDevice(AudioDeviceInfo preferredInputDevice) {}

    public void release() {}
}
