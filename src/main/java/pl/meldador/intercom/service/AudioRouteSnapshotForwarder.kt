/*
 * Function-typed callback that hands each audio route snapshot, unchanged, to
 * IntercomService.onAudioRouteSnapshot.
 */
package pl.meldador.intercom.service

import pl.meldador.intercom.audio.AudioRouteSnapshot

internal class AudioRouteSnapshotForwarder(
    private val receiver: IntercomService,
) : (AudioRouteSnapshot) -> Unit {
    override fun invoke(snapshot: AudioRouteSnapshot) = receiver.onAudioRouteSnapshot(snapshot)
}
