/*
 * Describes a video device by string id and label, with a permission flag and optional USB
 * identifiers.
 */
package pl.meldador.intercom.video

data class UsbVideoDevice(
    val id: String,
    val label: String,
    val permitted: Boolean,
    val stableKey: String = id,
    val vendorId: Int? = null,
    val productId: Int? = null,
    val manufacturer: String? = null,
    val product: String? = null,
)
