/*
 * Names which feeds the stage shows; every value except EMPTY counts as displayed.
 */
package pl.meldador.intercom.ui

internal enum class VideoStagePresentation {
    EMPTY,
    SELF,
    REMOTE,
    REMOTE_WITH_SELF;

    val displayed: Boolean get() = this != EMPTY
}
