package pl.meldador.intercom.data

import pl.meldador.intercom.model.ServerConfig
import pl.meldador.intercom.network.RemoteAccessPolicy

val StoredSession.effectiveSecondaryServer: ServerConfig?
    get() = RemoteAccessPolicy.effectiveSecondary(cloudServer, secondaryServer, advertisedPublicServer)

fun StoredSession.withRemoteAccess(advert: RemoteAccessPolicy.Advert?): StoredSession {
    // A null advert leaves the session unchanged.
    val advertised = advert ?: return this
    val decision = RemoteAccessPolicy.apply(
        RemoteAccessPolicy.Remembered(cloudServer, advertisedPublicServer),
        advertised,
    )
    // Drugi serwer o tym samym hoscie i porcie co ogloszony adres publiczny jest pomijany.
    val advertisedPublic = decision.advertisedPublic
    val secondary =
        if (secondaryServer == null) {
            null
        } else if (
            advertisedPublic != null &&
            advertisedPublic.host.equals(secondaryServer.host, ignoreCase = true) &&
            advertisedPublic.port == secondaryServer.port
        ) {
            null
        } else {
            secondaryServer
        }
    // Returns the same instance when nothing changed, so identity shows there was no update.
    return if (decision.cloud == cloudServer &&
        decision.advertisedPublic == advertisedPublicServer &&
        secondary == secondaryServer
    ) {
        this
    } else {
        copy(
            cloudServer = decision.cloud,
            advertisedPublicServer = decision.advertisedPublic,
            secondaryServer = secondary,
        )
    }
}
