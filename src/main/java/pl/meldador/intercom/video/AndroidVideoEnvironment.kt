/*
 * Adapts Android system services to the VideoEnvironment contract. It reports screen visibility
 * and camera permission, passes foreground toggles to the constructor callbacks, and builds
 * phone-camera and USB video sources. For USB video, it keeps attached devices whose device class
 * or any interface class is video, then picks one by stable key, by device name, or else the first
 * found. For program audio, it lists USB audio inputs and lets selectUsbAudioInput choose among
 * them, using the product name of the requested video device. The result is wrapped in a
 * UsbAudioInputLookup.
 */
package pl.meldador.intercom.video

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.core.content.ContextCompat
import pl.meldador.intercom.R
import pl.meldador.intercom.audio.AudioEngine
import pl.meldador.intercom.core.UiText
import pl.meldador.intercom.runtime.IntercomRuntime

/** Android implementation of [VideoEnvironment]. */
class AndroidVideoEnvironment(
    private val context: Context,
    private val audio: AudioEngine,
    private val foreground: (Boolean) -> Unit,
    private val usbForeground: (Boolean) -> Unit = foreground,
    /** Whether the phone camera may be started while the app is off-screen. */
    private val cameraForegroundArmed: () -> Boolean = { false },
) : VideoEnvironment {
    override val activityVisible: Boolean
        get() = IntercomRuntime.activityVisible

    // Checked again on every read, so a permission granted or revoked while the app runs shows up
    // at once.
    override val cameraPermissionGranted: Boolean
        get() = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    // Delegates to the constructor lambda, which defaults to false, so background camera starts
    // are refused unless a caller supplies one.
    override val cameraBackgroundStartAllowed: Boolean
        get() = cameraForegroundArmed()

    override fun setCameraForeground(enabled: Boolean) {
        foreground(enabled)
    }

    // Unless given separately, usbForeground is the same callback as the camera one.
    override fun setUsbForeground(enabled: Boolean) {
        usbForeground(enabled)
    }

    override fun camera(request: VideoPublishRequest, onLost: (String) -> Unit): PhoneCameraSource =
        PhoneCameraSource(context, audio, request.cameraId, request.frontCamera, onLost)

    // Counts distinct facing directions, not cameras: two back cameras and one front camera give
    // 2.
    override fun phoneCameraFacingCount(): Int =
        availablePhoneCameras(context).map { it.frontFacing }.distinct().size

    override fun usb(request: VideoPublishRequest, onLost: (String) -> Unit): VideoSourceProvider {
        val manager = context.getSystemService(UsbManager::class.java)
        // A device counts as video if either its own class or any interface's class is video,
        // since the class may be declared only on an interface.
        val candidates = manager.deviceList.values
            .filter { device ->
                device.deviceClass == UsbConstants.USB_CLASS_VIDEO ||
                    (0 until device.interfaceCount).any {
                        device.getInterface(it).interfaceClass ==
                            UsbConstants.USB_CLASS_VIDEO
                    }
            }
        // usbDeviceKey takes priority over deviceId. A key that matches nothing yields null with
        // no fallback to deviceId. When both are null, the first candidate in deviceList order is
        // taken.
        val selectedDevice = when {
            request.usbDeviceKey != null ->
                candidates.firstOrNull { usbVideoStableKey(it) == request.usbDeviceKey }
            request.deviceId != null ->
                candidates.firstOrNull { it.deviceName == request.deviceId }
            else -> candidates.firstOrNull()
        }
        // No matching candidate, including an empty device list, ends in a thrown exception, never
        // a null source.
        val device = selectedDevice
            ?: throw VideoSourceUnavailableException(UiText.get(R.string.vc_usb_uvc_not_found))
        return UvcVideoSource(context, device, audio, onLost)
    }

    override fun usbMonitor(
        onDevices: (List<UsbVideoDevice>) -> Unit,
        onDetached: (String) -> Unit,
        onPermission: (String, Boolean) -> Unit,
    ): UsbVideoMonitor = UsbVideoMonitor(context, onDevices, onDetached, onPermission)

    override fun usbProgramAudioInput(request: VideoPublishRequest): UsbAudioInputLookup {
        val manager = context.getSystemService(AudioManager::class.java)
        // Only source-capable inputs of the USB device or USB headset type are considered.
        val usbInputs = manager.getDevices(AudioManager.GET_DEVICES_INPUTS).filter {
            it.isSource &&
                (it.type == AudioDeviceInfo.TYPE_USB_DEVICE || it.type == AudioDeviceInfo.TYPE_USB_HEADSET)
        }
        val candidates = usbInputs.map {
            UsbAudioCandidate(id = it.id, productName = it.productName?.toString().orEmpty())
        }
        return when (val selection = selectUsbAudioInput(candidates, usbVideoProductName(request))) {
            is UsbAudioSelection.Selected -> {
                // first is expected to succeed because the selected id came from candidates built
                // from these same usbInputs.
                val device = usbInputs.first { it.id == selection.id }
                UsbAudioInputLookup(
                    UsbProgramAudioInput(
                        id = device.id,
                        label = device.productName?.toString().orEmpty(),
                        device = device,
                    ),
                )
            }
            // No input is returned; the second argument carries a reason string instead.
            UsbAudioSelection.Missing -> UsbAudioInputLookup(
                null,
                "usb_audio_input_missing",
            )
            // The count covers all USB inputs, not only those whose name matched.
            UsbAudioSelection.Ambiguous -> UsbAudioInputLookup(
                null,
                "usb_audio_input_ambiguous count=${usbInputs.size}",
            )
        }
    }

    // Unlike usb(), this falls back to deviceId when the key matches nothing. It searches all
    // devices, not just video-class ones, and returns null instead of throwing.
    private fun usbVideoProductName(request: VideoPublishRequest): String? {
        val manager = context.getSystemService(UsbManager::class.java)
        val devices = manager.deviceList.values
        // Match by stable key first, falling back to the device name.
        val usbVideo = request.usbDeviceKey?.let { key ->
            devices.firstOrNull { usbVideoStableKey(it) == key }
        } ?: request.deviceId?.let { name ->
            devices.firstOrNull { it.deviceName == name }
        }
        // With no matching device or no product name, null is handed to selectUsbAudioInput.
        return usbVideo?.productName
    }
}
