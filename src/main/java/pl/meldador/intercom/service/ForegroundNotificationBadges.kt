package pl.meldador.intercom.service

// Camera actively capturing wins over standby; remote-view is added last on its own.
object ForegroundNotificationBadges {
  fun of(
    cameraForegroundType: Boolean,
    captureActive: Boolean,
    remoteActive: Boolean,
  ): List<NotificationBadge> = buildList {
    // At most one camera badge. Capture gives CAMERA_ACTIVE even when cameraForegroundType is
    // false.
    if (captureActive) add(NotificationBadge.CAMERA_ACTIVE)
    else if (cameraForegroundType) add(NotificationBadge.CAMERA_STANDBY)
    if (remoteActive) add(NotificationBadge.REMOTE_ACTIVE)
  }
}
