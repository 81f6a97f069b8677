/*
 * Decides, without side effects, which notification-permission action to take, when a session
 * counts as ready, and whether to prompt during one.
 */
package pl.meldador.intercom.ui

object NotificationPermissionPolicy {
    /**
     * API level 33 is where notification permission became a runtime request.
     */
    const val RUNTIME_PERMISSION_MIN_SDK = 33

    fun settingsAction(
        sdkInt: Int,
        granted: Boolean,
        systemRequestedBefore: Boolean,
        shouldShowRationale: Boolean,
    ): NotificationSettingsAction {
        // On older SDKs, or once granted, there is nothing to request, so the user is sent to
        // settings.
        if (sdkInt < RUNTIME_PERMISSION_MIN_SDK || granted) {
            return NotificationSettingsAction.OPEN_APP_NOTIFICATION_SETTINGS
        }
        // A previous request with no rationale is the usual sign the system dialog will not appear
        // again. For example, sdk 34, denied, requested before and no rationale gives
        // OPEN_APP_NOTIFICATION_SETTINGS.
        return if (systemRequestedBefore && !shouldShowRationale) {
            NotificationSettingsAction.OPEN_APP_NOTIFICATION_SETTINGS
        } else {
            NotificationSettingsAction.REQUEST_PERMISSION
        }
    }

    fun sessionReady(
        loggedIn: Boolean,
        serviceRunning: Boolean,
        processingStateReceived: Boolean,
        processingAcknowledged: Boolean,
        termsAccepted: Boolean,
    ): Boolean {
        return loggedIn &&
            serviceRunning &&
            processingStateReceived &&
            processingAcknowledged &&
            termsAccepted
    }

    fun shouldPromptForSession(
        sdkInt: Int,
        granted: Boolean,
        alreadyPrompted: Boolean,
        sessionReady: Boolean,
    ): Boolean {
        // Prompts only on SDK 33 or higher, while denied, when not yet prompted, and only after
        // sessionReady is true.
        return sdkInt >= RUNTIME_PERMISSION_MIN_SDK && !granted && !alreadyPrompted && sessionReady
    }
}
