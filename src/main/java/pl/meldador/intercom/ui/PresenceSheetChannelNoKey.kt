/*
 * A shared key function that maps every item to null.
 */
package pl.meldador.intercom.ui

internal object PresenceSheetChannelNoKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
