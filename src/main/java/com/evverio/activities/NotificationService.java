/*
 * Runs as a foreground service that, on a repeating timer, posts a reminder notification when the
 * stored "lastRun" timestamp is older than an inactivity window. On creation it fetches the
 * reminder text (a JSON document) and a logo image from a base address kept in preferences, on
 * background threads, into instance fields that the timer thread later reads. Each start command
 * rebuilds the timer, taking its interval and inactivity window from preferences. After a reminder
 * is shown, lastRun is set to now and the timer is rebuilt. On destroy it broadcasts to
 * RestartReceiver.
 */
package com.evverio.activities;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evverio.Ads.SplashActivity;
import com.evverio.R;
import com.evverio.core.ICSOpenVPNApplication;

import app.ui.RestartReceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class NotificationService extends Service{

    /**
     * Milliseconds in a day: 1000*60*60*24 = 86,400,000. The cast to long comes first, so the
     * multiplication is done in long.
     */
    private static Long dayMillis = (long) 1000 * 60 * 60 * 24;

    
    private static Long minuteMillis = (long) 1000 * 60;
    /**
     * Default period of 5 minutes = 300,000 ms. It is static, so a value set by startTimer carries
     * over to later service instances in the same process.
     */
    private static long intervalMillis = minuteMillis * 5;
    /**
     * Default inactivity window of 3 days = 259,200,000 ms, replaced in startTimer when the
     * preference is set.
     */
    private static  long inactiveMillis = dayMillis * 3;

    public int counter=0;
    /**
     * message, title and intentUrl start empty. A background thread in loadNotificationText writes
     * them, and the timer thread reads them.
     */
    String message = "";

    String title = "";

    String intentUrl = "";
    /**
     * Stays null until loadLogo decodes an image; the notification builder receives it as is.
     */
    Bitmap logo;

    private Timer timer;
    private TimerTask timerTask;

    /**
     * Needs API 26 for NotificationChannel, and onCreate calls it only above that level. It posts
     * an ongoing, minimum-priority notification on an IMPORTANCE_NONE channel and promotes the
     * service to the foreground.
     */
    @SuppressLint("NewApi")
    private void startForegroundNotification() {
        String NOTIFICATION_CHANNEL_ID = "notification";
        String channelName = "Background Service";
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                channelName, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);

        Intent splashIntent = new Intent(this,
                SplashActivity.class );

        PendingIntent splashPending = PendingIntent.getActivity(this, 0, splashIntent, PendingIntent.FLAG_CANCEL_CURRENT);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setContentTitle("Volt Ultra VPN is ready to use")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE) .setContentIntent(splashPending)
                .build();
        // Differs from id 1, which showNotification posts with.
        int NOTIFICATION_ID = 2;
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Strictly above API 26 the channel path runs. At 26 and below, a blank Notification with
        // id 1 is used.
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.O) {
            startForegroundNotification();
        } else {
            startForeground(1,new Notification());
        }

        // Both loads return at once. If the timer fires before the text arrives, title is still
        // empty and nothing is shown.
        loadNotificationText();
        loadLogo();




    }

    /**
     * Fetches base address + "ic_launcher.png" with 5-second timeouts. When the preference is
     * empty the URL has no protocol, so a MalformedURLException is printed and logo stays null.
     */
    void loadLogo(){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String protoUrl= ICSOpenVPNApplication.preferences.getString("allProtoFailOverGitLink", "") +  "ic_launcher.png";
                    URL url = new URL(protoUrl);

                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setRequestMethod("GET");
                    logo = BitmapFactory.decodeStream(urlConnection.getInputStream());
                    urlConnection.disconnect();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * Fetches base address + "VoltUltraNotification" and parses the body as a JSON object with
     * string keys defaultMessage, defaultTitle and intentUrl.
     */
    void loadNotificationText(){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                URL url = null;
                try {
                    String protoUrl= ICSOpenVPNApplication.preferences.getString("allProtoFailOverGitLink", "") + "VoltUltraNotification";
                    url = new URL(protoUrl);
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    urlConnection.connect();
                    // Any failure, including a missing key, is swallowed, and with no title the timer
                    // shows nothing. Fields are assigned in order, so if "intentUrl" is missing,
                    // message and title are already updated.
                    String jsonString=readStream(urlConnection.getInputStream());
                    urlConnection.disconnect();
                    JSONObject jsonObject=new JSONObject(jsonString);
                    message= jsonObject.getString("defaultMessage");
                    title= jsonObject.getString("defaultTitle");
                    intentUrl= jsonObject.getString("intentUrl");
                } catch (Exception e) {

                }
            }
        });
    }

     /**
      * Joins lines without separators, so "a\nb" becomes "ab", which JSON parsing tolerates. On
      * IOException it returns whatever was read so far.
      */
     public static String readStream(InputStream inputStream){
        BufferedReader reader=new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder=new StringBuilder();
        String line;
        try {
            while ((line=reader.readLine())!=null){
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
         return builder.toString();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A second start command replaces the running timer.
        stopTimer();
        startTimer();
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimer();
        Intent broadcastIntent = new Intent();
        // An explicit broadcast to RestartReceiver with action "restartservice", sent after the
        // timer is stopped.
        broadcastIntent.setAction("restartservice");
        broadcastIntent.setClass(this, RestartReceiver.class);
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * An empty intentUrl opens SplashActivity; otherwise an ACTION_VIEW intent on that URL is
     * used. The reminder goes to channel "ChannelID" with id 1 and is dismissed when tapped.
     */
    void showNotification(){


        Intent notificationIntent ;
        if(intentUrl.isEmpty()){
            notificationIntent = new Intent(this,
                    SplashActivity.class );
        }else {
            notificationIntent= new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManagerCompat.from(this).notify(1,
                new NotificationCompat.Builder(this,"ChannelID")
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setLargeIcon(logo)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(logo)
                                .bigLargeIcon(null))
                        .setContentIntent(pendingIntent)
                        .build()
        );
    }


    /**
     * Preference strings are parsed as Double, then truncated. "2.9" gives 2 minutes = 120,000 ms.
     * A value below 1 gives a period of 0, which Timer.schedule rejects with
     * IllegalArgumentException.
     */
    public void startTimer() {
        String timerIntervalString =ICSOpenVPNApplication.preferences.getString("gitNotificationIntervalTime",""); //convert to long
        if(!timerIntervalString.isEmpty()) {
            intervalMillis = minuteMillis * Double.valueOf(timerIntervalString).longValue();
        }
        String inactiveDaysString =ICSOpenVPNApplication.preferences.getString("gitNotificationInactiveDays",""); //convert to long
        if(!inactiveDaysString.isEmpty()) {
            // For example, "3" gives 3 * 86,400,000 = 259,200,000 ms.
            inactiveMillis = dayMillis * Double.valueOf(inactiveDaysString).longValue();
        }
        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
               // With no stored lastRun the default Long.MAX_VALUE keeps the test false. Example:
               // lastRun four days ago, with a three-day window, is older than now minus
               // 259,200,000, so the reminder fires.
               long lastRun = ICSOpenVPNApplication.preferences.getLong("lastRun",Long.MAX_VALUE);
               // Without the reminder text loaded, nothing is shown.
               if(lastRun < System.currentTimeMillis()- inactiveMillis && !title.isEmpty()){
                   showNotification();
                   // commit() writes synchronously, so the new timestamp is stored before the
                   // timer is rebuilt.
                   ICSOpenVPNApplication.editor.putLong("lastRun", System.currentTimeMillis());
                   ICSOpenVPNApplication.editor.commit();
                   // Cancelling from inside the task lets this run finish. startTimer then rereads
                   // preferences and schedules a fresh Timer.
                   stopTimer();
                   startTimer();
               }
            }
        };
        timer.schedule(timerTask, intervalMillis, intervalMillis);
    }
    /**
     * Safe to call repeatedly; the null check skips a timer that was already cancelled.
     */
    public void stopTimer(){
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
