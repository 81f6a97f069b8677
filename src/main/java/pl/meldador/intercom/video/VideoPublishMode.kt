/*
 * Chooses when video publishes: never, only while talking, or continuously.
 */
package pl.meldador.intercom.video

enum class VideoPublishMode { OFF, FOLLOW_PTT, ALWAYS_ON }
