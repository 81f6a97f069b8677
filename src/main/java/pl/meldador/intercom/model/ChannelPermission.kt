package pl.meldador.intercom.model

/**
 * Uprawnienia per user per channel.
 */
data class ChannelPermission(
    val talk: Boolean = false,      // moze mowic PTT
    val listen: Boolean = false,    // slyszy kanal
    val videoTx: Boolean = false,   // moze nadawac obraz
    val videoRx: Boolean = false,   // widzi wideo kanału
)
