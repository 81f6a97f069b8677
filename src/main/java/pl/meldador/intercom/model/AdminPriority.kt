package pl.meldador.intercom.model

/**
 * Priorytet Admina — czyste reguły ściszania (ducking) kanału, gdy mówi admin,
 * oraz aktualizacja listy adminów mówiących na kanale. Miękkie zmniejszenie
 * głośności, nigdy odcięcie rozmowy.
 * Wszystkie funkcje CZYSTE, synchroniczne.
 */
object AdminPriority {

    /** Mnożnik ducking — miękkie ściszenie. */
    const val DUCK_FACTOR = 0.25

    /** Mnożnik ściszenia, gdy kanał odtwarza TTS. */
    const val TTS_DUCK_FACTOR = 0.25

    /**
     * Ducking wymagany, gdy na kanale mówi admin ORAZ to nie admin sam mówi.
     *  adminTalkersOnChannel - id userów-adminów aktywnie mówiących na kanale.
     *  talkerId - uid mówiącego (null = nikt nie mówi).
     */
    fun shouldDuck(
        adminTalkersOnChannel: Set<String>?,
        talkerId: String?,
    ): Boolean {
        if (adminTalkersOnChannel.isNullOrEmpty()) return false
        // If the talker is any admin in the set, there is no ducking, even when other admins also
        // talk.
        if (talkerId != null && talkerId in adminTalkersOnChannel) return false // sam admin
        return true
    }

    /**
     * Jednorazowe stosowanie priorytetu do głośności kanału.
     *  baseVolume - głośność bazowa, BEZ priorytetu
     *  adminTalkersOnChannel - ID adminów mówiących na kanale
     *  talkerId - uid bieżąco mówiącego (null = nikt nie mówi)
     *  ttsSpeaking - kanał odtwarza TTS
     *  talkerIsAdmin - mówiący jest adminem (nie ściszany przez TTS)
     */
    fun apply(
        baseVolume: Double,
        adminTalkersOnChannel: Set<String>?,
        talkerId: String?,
        ttsSpeaking: Boolean = false,
        talkerIsAdmin: Boolean = false,
    ): Double {
        // Non-finite input returns 0.0; otherwise NaN or infinity would pass through both
        // multiplications to the caller.
        if (!baseVolume.isFinite()) return 0.0 // NaN / nieskończoność → ciche
        var v = baseVolume
        if (shouldDuck(adminTalkersOnChannel, talkerId)) v *= DUCK_FACTOR
        // Both reductions stack: 1.0 with an admin talking and TTS playing gives 1.0 × 0.25 × 0.25
        // = 0.0625.
        if (ttsSpeaking && !talkerIsAdmin) v *= TTS_DUCK_FACTOR
        return v
    }

    /**
     * Admin zaczął (active=true) lub przestał (active=false) mówić —
     * zwraca zaktualizowany zbiór adminów mówiących na kanale.
     */
    fun reduceAdminTalkers(
        admins: Set<String>?,
        talkerId: String,
        active: Boolean,
        isAdmin: Boolean,
    ): Set<String> {
        // A blank id leaves the set unchanged and returns the given set itself, not a copy.
        if (talkerId.isBlank()) return admins ?: emptySet()
        val next = (admins ?: emptySet()).toMutableSet()
        // Only admins are added on start, but stop removes the id whatever isAdmin says.
        if (active) { if (isAdmin) next.add(talkerId) } else next.remove(talkerId)
        return next
    }
}
