/*
 * The two outcomes NotificationPermissionPolicy.settingsAction can return.
 */
package pl.meldador.intercom.ui

enum class NotificationSettingsAction {
    REQUEST_PERMISSION,
    OPEN_APP_NOTIFICATION_SETTINGS,
}
