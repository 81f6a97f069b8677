/*
 * Adapts IntercomService into a Boolean callback that passes audio focus availability on to
 * onAudioFocusAvailabilityChanged.
 */
package pl.meldador.intercom.service

internal class AudioFocusForwarder(
    private val receiver: IntercomService,
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) = receiver.onAudioFocusAvailabilityChanged(available)
}
