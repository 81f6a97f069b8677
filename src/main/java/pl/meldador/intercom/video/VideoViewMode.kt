/*
 * Lists three view modes; VideoUiState starts in AUTO.
 */
package pl.meldador.intercom.video

enum class VideoViewMode {
    AUTO,
    MANUAL,
    PINNED
}
