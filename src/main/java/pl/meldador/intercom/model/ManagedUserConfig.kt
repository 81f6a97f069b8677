/*
 * Data holder for a user's managed intercom settings: talk and listen selections, video transmit
 * routing, audio processing flags and controls.
 */
package pl.meldador.intercom.model

/**
 * Every field has a default, so an empty constructor gives revision 0 with the effective and apply
 * lists null.
 */
data class ManagedUserConfig(
    val revision: Long = 0,
    val talk: ManagedSelection = ManagedSelection(),
    val listen: ManagedSelection = ManagedSelection(),
    val videoTxRoutingMode: VideoTxRoutingMode = VideoTxRoutingMode.FOLLOW_TALK,
    val selectedVideoTxChannelIds: List<String> = emptyList(),
    val videoTxSelectionLocked: Boolean = false,
    val aec: ManagedFlag = ManagedFlag(),
    val ns: ManagedFlag = ManagedFlag(),
    val agc: ManagedFlag = ManagedFlag(),
    val controls: ManagedControls = ManagedControls(),
    val effectiveTalk: List<String>? = null,
    val effectiveListen: List<String>? = null,
    val applyTalk: List<String>? = null,
    val applyListen: List<String>? = null,
)
