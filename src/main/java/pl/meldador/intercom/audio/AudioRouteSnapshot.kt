package pl.meldador.intercom.audio

import android.media.AudioDeviceInfo
import pl.meldador.intercom.model.AudioRoute

/**
 * One view of the audio routes as AudioDeviceManager last saw them. [usesBuiltInMicrophone] is
 * null while the selected route is not ready.
 */
data class AudioRouteSnapshot(
    val routes: List<AudioRoute>,
    val selectedRouteId: String?,
    val ready: Boolean,
    val usesBuiltInMicrophone: Boolean?,
    val usbInput: AudioDeviceInfo?,
    val builtInMicInput: AudioDeviceInfo?,
)
