package pl.meldador.intercom.service

internal suspend fun IntercomService.onClosedReconnect(reason: String, endpointChanged: Boolean) {
    enterOfflineState()
    evaluateFailbackReadiness()
    updateNotification()
    connections.schedule(reason, endpointChanged)
    // Last: the RTC reset waits for the RTC lock, which a call waiting on the dead socket may hold,
    // and a failing or waiting reset must not block going offline and rescheduling.
    runCatching { rtc.resetAfterSignalingReconnect() }
}
