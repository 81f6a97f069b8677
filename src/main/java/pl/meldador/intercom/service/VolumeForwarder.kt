/*
 * Adapts IntercomService.effectiveVolume to a three-argument function type, so callers get a
 * volume from a channel id, an optional talker id and the talker's admin flag.
 */
package pl.meldador.intercom.service

internal class VolumeForwarder(
    private val receiver: IntercomService,
) : (String, String?, Boolean) -> Double {
    override fun invoke(channelId: String, talkerId: String?, talkerIsAdmin: Boolean): Double =
        receiver.effectiveVolume(channelId, talkerId, talkerIsAdmin)
}
