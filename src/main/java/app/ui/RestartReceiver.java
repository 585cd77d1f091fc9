/*
 * Starts NotificationService as a foreground service when the restartservice action arrives. Any
 * other action is ignored.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.evverio.activities.NotificationService;

/**
 * Starts NotificationService again once it has been destroyed.
 */
public class RestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("restartservice".equals(intent.getAction())) {
            // On API 26 and later the started service must call startForeground soon after, or the
            // system stops it.
            ContextCompat.startForegroundService(context, new Intent(context, NotificationService.class));
        }
    }
}
