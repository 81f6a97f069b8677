/*
 * Result of forcing the camera on: acceptance, optional refusal flags, and error text.
 */
package pl.meldador.intercom.video

data class ForceCameraOnResult(
    val accepted: Boolean,
    val alreadyOn: Boolean = false,
    val noPermission: Boolean = false,
    val noChannels: Boolean = false,
    val error: String? = null,
)
