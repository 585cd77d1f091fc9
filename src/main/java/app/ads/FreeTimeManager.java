/*
 * Keeps one shared countdown of free VPN time in the static remainingMillis and ticks it once per
 * second with a CountDownTimer. When the countdown ends, it disconnects through
 * ProfileListFragment with a reason picked from the "freeTimeEnable" preference. It then resets
 * remainingMillis from the "freeTimeInitialDuration" preference. While that preference is "true",
 * each tick refreshes the HH:MM:SS text in MainActivity. A tick also posts a warning notification
 * when the whole seconds left match one of two configured times. syncRemainingTime cancels the
 * running timer, so startCountdown must be called again to resume counting.
 */
package app.ads;

import android.os.CountDownTimer;

import com.evverio.R;
import com.evverio.activities.MainActivity;
import com.evverio.core.ICSOpenVPNApplication;

import app.vpn.ui.ProfileListFragment;

import java.util.Locale;

public class FreeTimeManager {
    private static FreeTimeManager instance;
    /**
     * Static and public, so the timer, the display and outside callers all read and write the same
     * value.
     */
    public static long remainingMillis;

    private CountDownTimer countDownTimer;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static FreeTimeManager getInstance() {
        if (instance == null) {
            instance = new FreeTimeManager();
        }
        return instance;
    }

    /**
     * Stops the timer, and while not connected raises remainingMillis to at least
     * freeTimeInitialMs but never lowers it: 600000 with an initial 3600000 becomes 3600000, while
     * 5000000 stays as it is.
     */
    public void syncRemainingTime() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (!MainActivity.connectionState.equals("Connected")) {
            if (remainingMillis < MainActivity.freeTimeInitialMs) {
                remainingMillis = MainActivity.freeTimeInitialMs;
            }
        }
    }

    /**
     * Only the stored value and the text change; a running timer keeps counting from its own start
     * value and overwrites remainingMillis on its next tick.
     */
    public void setRemainingTime(long timeMillis) {
        remainingMillis = timeMillis;
        updateDisplay();
    }

    public void startCountdown() {
        // The timer starts from the current remainingMillis with a 1000 ms tick interval.
        countDownTimer = new CountDownTimer(remainingMillis, 1000) {
            public void onFinish() {
                // The disconnect reason depends on the preference: "true" gives "timer", "timer"
                // gives "maxTimer", and any other value gives "timerError".
                if (MainActivity.prefs.getString("freeTimeEnable", "").equals("true")) {
                    ProfileListFragment.instance.disconnect("timer");
                } else if (MainActivity.prefs.getString("freeTimeEnable", "").equals("timer")) {
                    ProfileListFragment.instance.disconnect("maxTimer");
                } else {
                    ProfileListFragment.instance.disconnect("timerError");
                }
                // Reloads the start duration (default 3600000 ms) so the next countdown begins
                // from a full allowance.
                MainActivity.freeTimeInitialMs = Long.parseLong(MainActivity.prefs.getString("freeTimeInitialDuration", "3600000"));

                remainingMillis = MainActivity.freeTimeInitialMs;
            }

            public void onTick(long millisUntilFinished) {
                remainingMillis = millisUntilFinished;

                if (MainActivity.prefs.getString("freeTimeEnable", "false").equals("true")) {
                    updateDisplay();

                    String warningTimes = MainActivity.prefs.getString("freeTimeNotificationTime", "7200000,3600000");
                    String[] parts = warningTimes.split(",");
                    // Needs at least two comma-separated entries; with fewer, no warning is
                    // posted.
                    if(parts.length >1){
                        String firstWarningMs = parts[0];
                        String secondWarningMs = parts[1];
                        // Compares whole seconds, so a tick at 3600400 ms gives 3600, which
                        // matches the "3600000" entry and reports 3600400/1000/60 = 60 minutes.
                        if ((int)(remainingMillis / 1000) == Long.parseLong(firstWarningMs) / 1000) {
                            MainActivity.notificationHelper.showNotification(ICSOpenVPNApplication.getInstance().getResources().getString(R.string.app), "After " + remainingMillis / 1000 / 60 + " minutes VPN will be disconnected automatically. Add more time for uninterrupted connection.");
                        } else if ((int)(remainingMillis / 1000) == Long.parseLong(secondWarningMs) / 1000) {
                            MainActivity.notificationHelper.showNotification(ICSOpenVPNApplication.getInstance().getResources().getString(R.string.app), "After " + remainingMillis / 1000 / 60 + " minutes VPN will be disconnected automatically. Add more time for uninterrupted connection.");
                        }
                    }

                }
            }
        }.start();
    }

    public void updateDisplay() {
        // Hours come from total minutes, so 3725000 ms is 3725 s and 62 min, which gives 1 h, 2
        // min and 5 s and is shown as "01:02:05".
        int hours = (int) (remainingMillis / 1000 / 60) / 60;
        int minutes = (int) (remainingMillis / 1000 / 60) % 60;
        int seconds = (int) (remainingMillis / 1000) % 60;
        String timeFormatted = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);

        if (MainActivity.prefs.getString("freeTimeEnable", "false").equals("true")) {
            MainActivity.freeTimeText.setText(timeFormatted);
        }
    }
}
