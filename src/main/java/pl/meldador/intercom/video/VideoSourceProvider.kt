/*
 * Defines the capture source contract and lists the phone cameras that can be chosen. Each camera
 * is labeled from camera2 characteristics where available, falling back to the enumerator's front
 * flag.
 */
package pl.meldador.intercom.video

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import java.util.Locale
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.VideoTrack
import pl.meldador.intercom.R
import pl.meldador.intercom.core.UiText

interface VideoSourceProvider {
    suspend fun start(profile: VideoProfile)

    fun createProducerTrack(): VideoTrack

    fun stop()

    /**
     * By default, a switch reports no facing and an unsupported message.
     */
    fun switchCamera(onResult: (Boolean?, String?) -> Unit) {
        onResult(null, UiText.get(R.string.vc_switch_unsupported))
    }

    fun format(): VideoSourceFormat = VideoSourceFormat()

    fun currentFacing(): Boolean? = null

    fun diagnostics(nowNs: Long = System.nanoTime()): VideoCaptureDiagnostics? = null
}

fun availablePhoneCameras(context: Context): List<PhoneCameraOption> {
    // Camera2 is used when supported, and Camera1 otherwise.
    val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(context)) {
        Camera2Enumerator(context)
    } else {
        Camera1Enumerator(true)
    }
    val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
    return enumerator.deviceNames.map { deviceName ->
        val front = enumerator.isFrontFacing(deviceName)
        // The characteristics are null when there is no camera manager or the lookup throws. The
        // label then rests on the front flag alone.
        val c2Characteristics = cameraManager
            ?.let { runCatching { it.getCameraCharacteristics(deviceName) }.getOrNull() }
        val lensFacing = c2Characteristics?.get(CameraCharacteristics.LENS_FACING)
        val focalLengths = c2Characteristics
            ?.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
            ?.filter { it > 0f }
            .orEmpty()
        val minimumFocal = focalLengths.minOrNull()
        // External lenses come first, then front ones. For back cameras, the shortest positive
        // focal length decides the label: below 2.8 gives wide, at least 6.0 gives tele, and
        // anything else gives main. For example, [4.2, 2.2] is labeled wide.
        val label = when {
            lensFacing == CameraCharacteristics.LENS_FACING_EXTERNAL -> UiText.get(R.string.vc_cam_external)
            front -> UiText.get(R.string.vc_cam_front)
            minimumFocal != null && minimumFocal < 2.8f -> UiText.get(R.string.vc_cam_back_wide)
            minimumFocal != null && minimumFocal >= 6.0f -> UiText.get(R.string.vc_cam_back_tele)
            else -> UiText.get(R.string.vc_cam_back_main)
        }
        // Distinct focal lengths are sorted and joined, so [4.2, 2.2] becomes "2.2/4.2". With no
        // focal data, this part is left out.
        val focalText = focalLengths
            .distinct()
            .sorted()
            .takeIf { it.isNotEmpty() }
            ?.joinToString("/") { String.format(Locale.US, "%.1f", it) }
        val details = buildString {
            append(label)
            focalText?.let { append(" · ").append(it).append(" mm") }
            append(" · ID ").append(deviceName)
        }
        PhoneCameraOption(id = deviceName, label = details, frontFacing = front)
    }
}
