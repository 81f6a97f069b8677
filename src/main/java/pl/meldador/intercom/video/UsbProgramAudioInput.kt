/*
 * Wraps an id, a label and an untyped device object, which is kept out of equality, hashing and
 * text output.
 */
package pl.meldador.intercom.video

class UsbProgramAudioInput(
    val id: Int,
    val label: String,
    val device: Any,
) {
    /**
     * Two inputs with the same id and label compare equal whatever their device objects; hashCode
     * follows the same two fields.
     */
    override fun equals(other: Any?): Boolean =
        other is UsbProgramAudioInput && other.id == id && other.label == label

    override fun hashCode(): Int = id * 31 + label.hashCode()

    override fun toString(): String = "UsbProgramAudioInput(id=$id, label=$label)"
}
