/*
 * Static factories build channel objects by id, name and importance. Nothing here registers them;
 * a caller passes each to NotificationManager.createNotificationChannel.
 */
package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** The app's notification channels (API 26+). */
public final class NotificationChannels {
    private NotificationChannels() {}

    public static NotificationChannel messaging() {
        return new NotificationChannel("messaging", "Messages", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel gameFiles() {
        // Low importance shows the notification without a sound.
        return new NotificationChannel("game_files", "Game files", NotificationManager.IMPORTANCE_LOW);
    }
}
