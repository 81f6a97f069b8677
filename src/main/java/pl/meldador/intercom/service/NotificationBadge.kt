/*
 * Status labels appended to the foreground notification text.
 */
package pl.meldador.intercom.service

enum class NotificationBadge {
    CAMERA_ACTIVE,
    CAMERA_STANDBY,
    REMOTE_ACTIVE,
}
