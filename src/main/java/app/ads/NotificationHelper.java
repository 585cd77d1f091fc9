/*
 * Posts high-priority alarm notifications on channel "ChannelID", and tapping one relaunches
 * SplashActivity in a fresh task. On Android 8.0 and later, createNotificationChannel must
 * register that channel before showNotification is called, or the system drops the notification.
 * Every notification uses id 1, so each new one replaces the one already shown.
 */
package app.ads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evverio.Ads.SplashActivity;
import com.evverio.R;

public class NotificationHelper {
    Context context;

    private final NotificationManagerCompat notificationManagerCompat;

    public NotificationHelper(Context context) {
        this.context = context;
        notificationManagerCompat = NotificationManagerCompat.from(context);
    }

    /**
     * Channels exist only from API 26, so older versions skip registration and rely on the
     * builder's priority instead.
     */
    public void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Channel";
            String description = "This is Channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel("ChannelID", name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    void showNotification(String title, String message) {
        Intent intent = new Intent(context, SplashActivity.class);
        // CLEAR_TASK together with NEW_TASK removes the app's existing task, so the tap always
        // starts again from the splash screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent and refreshes its extras;
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification buildingNotification = new NotificationCompat.Builder(context, "ChannelID")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setStyle(new NotificationCompat.BigTextStyle())
                .build();

        // The fixed id 1 means that a second warning overwrites the first one instead of adding a
        // new entry.
        notificationManagerCompat.notify(1, buildingNotification);
    }

}
