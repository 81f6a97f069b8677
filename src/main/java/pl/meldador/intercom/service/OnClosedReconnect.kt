package pl.meldador.intercom.service

internal suspend fun IntercomService.onClosedReconnect(reason: String, endpointChanged: Boolean) {
    // A failing RTC reset must not block going offline and rescheduling.
    runCatching { rtc.resetAfterSignalingReconnect() }
    enterOfflineState(reason)
    evaluateFailbackReadiness()
    updateNotification()
    connections.schedule(reason, endpointChanged)
}
