package pl.meldador.intercom.video

import pl.meldador.intercom.R
import pl.meldador.intercom.core.UiText

/**
 * Message for when camera access is revoked during a session.
 */
internal fun cameraRevokedMessage() = UiText.get(R.string.vs_camera_revoked)
