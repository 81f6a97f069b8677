package pl.meldador.intercom.model

/** Visual tally state. */
enum class TallyState {
    OFF,
    PREVIEW,
    PROGRAM;

    companion object {
        const val MSG_SNAPSHOT = "TALLY_STATE_SNAPSHOT"
        const val MSG_UPDATE = "TALLY_STATE_UPDATE"

        val MESSAGE_TYPES = setOf(MSG_SNAPSHOT, MSG_UPDATE)

        /**
         * Null or unknown wire values map to OFF instead of throwing.
         */
        fun fromWire(value: String?): TallyState = when (value) {
            "PREVIEW" -> PREVIEW
            "PROGRAM" -> PROGRAM
            else -> OFF
        }

        fun fromMessage(type: String?, state: String?): TallyState? =
            if (type in MESSAGE_TYPES) fromWire(state) else null

        /**
         * Only a Boolean true counts. A string "true" does not.
         */
        fun talentLightFromMessage(type: String?, talentLight: Any?): Boolean =
            type in MESSAGE_TYPES && talentLight == true

        /**
         * Torch lights only on PROGRAM, never on PREVIEW.
         */
        fun shouldTorch(talentLightEnabled: Boolean, tallyState: TallyState): Boolean =
            talentLightEnabled && tallyState == PROGRAM
    }
}
