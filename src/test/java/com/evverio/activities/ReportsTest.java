/*
 * Checks the main screen's drawer actions and the reminder NotificationService. drawer fires a
 * navigation menu item and returns the next started activity, so the queue of earlier starts is
 * drained first. The share, rate, privacy and e-mail items are each checked by the intent they
 * start, and the report item by the dialog it opens and the post the backend receives. The second
 * test shortens the service's timer by reflection, moves the stored last-run time to make the
 * reminder go from not due to due, and follows the restart broadcast sent on destroy back to a new
 * start of the service.
 */
package com.evverio.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.evverio.AppTestBase;
import com.evverio.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends AppTestBase {

    /**
     * getNextStartedActivity takes the oldest unread start, so this returns the item's own intent
     * only when the queue was empty beforehand.
     */
    Intent drawer(MainActivity main, int item) {
        NavigationView navigation = main.findViewById(R.id.navigation_view);
        navigation.getMenu().performIdentifierAction(item, 0);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void drawerReportsSharesRatesAndMails() throws Exception {
        MainActivity main = startMain();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // 15: share, rate, privacy policy, e-mail.
        Intent share = drawer(main, R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.evverio"));
        assertEquals("market://details?id=com.evverio", drawer(main, R.id.rate_us).getDataString());
        assertEquals("https://" + backend.host() + "/privacy", drawer(main, R.id.privacy_policy).getDataString());
        assertEquals("mailto:support@example.com", drawer(main, R.id.email).getDataString());

        // 14: the report dialog lists the "i:" entries, refuses an empty report, then sends the chosen indexes.
        drawer(main, R.id.report);
        waitFor("the report dialog", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checkbox_container) != null);
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout boxes = report.findViewById(R.id.checkbox_container);
        // The last of the three boxes is "others", so box 1 is one of the listed entries; it is
        // the box checked below, and the post is expected to carry its index 1.
        assertEquals(3, boxes.getChildCount());
        assertEquals("others", ((CheckBox) boxes.getChildAt(2)).getText().toString());
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle runs the work the click posted before the toast is read; with nothing checked, the
        // dialog only shows the refusal toast and stays up for the second press.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Please select and try again.", ShadowToast.getTextOfLatestToast());
        ((CheckBox) boxes.getChildAt(1)).setChecked(true);
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("Report Sent.", () -> "Report Sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(backend.posts.get(backend.posts.size() - 1).contains("\"i\":\"1\""));
    }

    @Test
    public void reminderServiceLoadsItsTextNotifiesAndIsRestartedWhenDestroyed() throws Exception {
        // Inactive for one day against a window of three days set in days: no reminder yet.
        prefs().edit().putString("allProtoFailOverGitLink", "https://" + backend.host() + "/git/").putString("gitNotificationInactiveDays", "3")
                .putLong("lastRun", System.currentTimeMillis() - 86400000L).commit();
        // intervalMillis is a static field, set through reflection to 100 ms before the service is
        // built, so the timer ticks fast enough for the waits below.
        java.lang.reflect.Field interval = NotificationService.class.getDeclaredField("intervalMillis");
        interval.setAccessible(true);
        interval.set(null, 100L);
        org.robolectric.android.controller.ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create();
        NotificationService service = controller.get();
        // The service loads its title and logo asynchronously, so the start command is sent only
        // once both have arrived.
        waitFor("the reminder text", () -> "We miss you".equals(service.title) && service.logo != null);
        controller.startCommand(0, 1);
        android.app.NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
        // One day of inactivity against the three-day window: after half a second of ticks, there
        // is still no notification with id 1.
        Thread.sleep(500);
        assertEquals(null, shadowOf(nm).getNotification(1));
        // Inactive for four days.
        prefs().edit().putLong("lastRun", System.currentTimeMillis() - 4 * 86400000L).commit();
        // Four days exceed the three-day window, so a tick now posts notification 1 and writes
        // lastRun anew, which the later assertion expects within the last minute.
        waitFor("the reminder", () -> shadowOf(nm).getNotification(1) != null);
        assertEquals("Connect again to stay safe.", shadowOf(nm).getNotification(1).extras.getString("android.text"));
        assertTrue(shadowOf(nm).getNotification(1).getSmallIcon().loadDrawable(service) != null);
        assertTrue(prefs().getLong("lastRun", 0) > System.currentTimeMillis() - 60000);
        // The timer is stopped before onDestroy so no tick runs afterwards; onDestroy sends the
        // restartservice broadcast, read here as the first broadcast, and RestartReceiver turns it
        // into a new start of NotificationService.
        service.stopTimer();
        service.onDestroy();
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("restartservice", restart.getAction());
        new app.ui.RestartReceiver().onReceive(RuntimeEnvironment.getApplication(), restart);
        assertEquals(NotificationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
