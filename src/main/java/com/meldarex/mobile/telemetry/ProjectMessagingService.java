package com.meldarex.mobile.telemetry;

/**
 * Messages to the player go out on NotificationChannels.messaging() under this notification id.
 * No push service delivers messages to this build.
 */
public final class ProjectMessagingService {
    public static int notificationId = 1;

    private ProjectMessagingService() {}
}
