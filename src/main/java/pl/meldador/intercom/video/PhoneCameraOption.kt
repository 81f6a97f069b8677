/*
 * A phone camera's id, its display label, and whether it faces front.
 */
package pl.meldador.intercom.video

data class PhoneCameraOption(val id: String, val label: String, val frontFacing: Boolean)
