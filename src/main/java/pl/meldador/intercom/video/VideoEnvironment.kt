/*
 * Abstracts the platform side of video publishing: permission and visibility flags, camera and USB
 * source factories, USB device monitoring, and foreground control. Members with defaults let a
 * camera-only implementation leave USB support out.
 */
package pl.meldador.intercom.video

interface VideoEnvironment {
    val cameraPermissionGranted: Boolean
    val activityVisible: Boolean
    val cameraBackgroundStartAllowed: Boolean get() = false
    fun camera(request: VideoPublishRequest, onLost: (String) -> Unit): VideoSourceProvider
    /**
     * Throws IllegalStateException unless an implementation overrides it.
     */
    fun usb(request: VideoPublishRequest, onLost: (String) -> Unit): VideoSourceProvider = error("USB UVC backend is unavailable")
    fun usbMonitor(onDevices: (List<UsbVideoDevice>) -> Unit, onDetached: (String) -> Unit, onPermission: (String, Boolean) -> Unit): VideoUsbMonitor
    fun phoneCameraFacingCount(): Int = 0
    fun setCameraForeground(enabled: Boolean)
    fun setUsbForeground(enabled: Boolean) = setCameraForeground(enabled)
    fun usbProgramAudioInput(request: VideoPublishRequest): UsbAudioInputLookup =
        UsbAudioInputLookup(null, "usb_audio_unsupported")
}
