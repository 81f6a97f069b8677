package pl.meldador.intercom.service

/**
 * Returns whatever effectiveVolume computes for these arguments; no clamping is done here.
 */
internal class VolumeForwarder(
    private val receiver: IntercomService,
) : (String, String?, Boolean) -> Double {
    override fun invoke(p1: String, p2: String?, p3: Boolean): Double = receiver.effectiveVolume(p1, p2, p3)
}
