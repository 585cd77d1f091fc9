/*
 * Runs one MainActivity, from AppTestBase's startMain, through several checks in one test: a
 * non-public append method is invoked reflectively and logFile.txt is read back, Play Core's
 * FakeReviewManager drives the review flow, the back key is pressed before and after
 * connectionState is set, and a second activity is checked against VpnStateHelper's static
 * listener list. Later steps rely on static state left by earlier ones, so their order matters.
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

/** One start per class: the app keeps its state in statics, as a process would. */
@RunWith(RobolectricTestRunner.class)
public class SessionRecordTest extends AppTestBase {

    @Test
    public void sessionRecordsAreSeparatedAndReviewAndBackKeyFollowTheState() throws Exception {
        MainActivity main = startMain();
        // 13: records are appended with ",\n" between them while the upload is not yet due.
        MainActivity.analyticsRunning = false;
        // getDeclaredMethod plus setAccessible reaches appendAnalyticsLog although it is not
        // public; invoking it twice writes two records, so a separator must appear between them.
        Method append = MainActivity.class.getDeclaredMethod("appendAnalyticsLog");
        append.setAccessible(true);
        append.invoke(main);
        append.invoke(main);
        String log = new String(Files.readAllBytes(new File(main.getFilesDir(), "logFile.txt").toPath()));
        assertTrue(log.startsWith("    {\n      \"country\": \"DE\""));
        // Between the two records the closing brace, a comma and newline, and the next opening
        // brace must appear in that order.
        assertTrue(log.contains("\n    },\n    {\n"));
        // The upload interval is compared in the unit asked for.
        assertEquals(5, MainActivity.elapsedTime(new java.util.Date(0), new java.util.Date(300000), java.util.concurrent.TimeUnit.MINUTES));

        // 17: the review flow runs through Play Core and records its outcome.
        main.reviewManager = new FakeReviewManager(main);
        // The listener stores the ReviewInfo on the activity, and the test calls
        // requestInAppReview only after waitFor has seen it set.
        main.reviewManager.requestReviewFlow().addOnCompleteListener(task -> main.reviewInfo = task.getResult());
        waitFor("the review info", () -> main.reviewInfo != null);
        main.requestInAppReview();
        // Polls the static reviewStatus until it equals 2, the value this test expects once the
        // fake flow has completed.
        waitFor("the review outcome", () -> MainActivity.reviewStatus == 2);

        // 20: not connected, the back key asks before exiting; connected, the app goes to the background.
        main.onBackPressed();
        // connectionState has not been set to Connected yet, so the first back press must show the
        // confirm dialog, identified by its message.
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(exit).getMessage().toString());
        MainActivity.connectionState = "Connected";
        main.onBackPressed();
        Intent home = null;
        // Drains every queued started activity and keeps the last, so earlier starts cannot hide
        // the home intent; with none started, home stays null and the next assertion fails with a
        // NullPointerException.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) home = i;
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // 5: a main screen opened again takes the VPN state updates over, and lets them go when destroyed.
        org.robolectric.android.controller.ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        // listeners is a private static field of VpnStateHelper, read reflectively; only
        // MainActivity entries are compared, so listeners of other types do not affect the check.
        java.lang.reflect.Field listeners = com.evverio.core.VpnStateHelper.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        java.util.List<?> all = (java.util.List<?>) listeners.get(null);
        java.util.function.Supplier<Object> screens = () -> all.stream().filter(l -> l instanceof MainActivity).collect(java.util.stream.Collectors.toList());
        // Exactly the new activity must be registered, so the first MainActivity is no longer in
        // the list once the second one is set up.
        assertEquals(java.util.Arrays.asList(again.get()), screens.get());
        again.destroy();
        assertEquals(java.util.Collections.emptyList(), screens.get());
    }
}
