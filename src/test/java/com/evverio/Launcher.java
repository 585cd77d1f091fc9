/*
 * Runs the app's launch screen once outside a test suite. main hands this class to JUnit so that
 * the test runner sets up the Android environment. start brings up a local Backend, points the
 * remote settings at it, builds the launch activity through its full lifecycle and idles the main
 * looper. It then prints the visible texts of the screen and of any dialog, and show renders each
 * one to a PNG by measuring and laying the view out 1080 pixels wide before drawing it.
 */
package com.evverio;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evverio.Ads.SplashActivity;
import com.evverio.backend.Backend;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start: plays Android's part and no more. It starts the launcher activity through the real
 * manifest and Application, with the backend stand-in on loopback, and prints and draws what each
 * screen shows (target/screens/*.png). Run with: mvn -B test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static void main(String[] args) {
        // The exit status is 0 only when every test passed, so a build step can tell success from
        // failure.
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The try-with-resources block closes the backend whether start returns or throws.
        try (Backend backend = new Backend()) {
            Backend.trust();
            System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY,
                    backend.writeSettings(new File("stubs/remote-config.json"), File.createTempFile("remote-config", ".json")).getPath());
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // idle runs everything posted to the main looper so far, letting the activity's
            // startup callbacks settle before its view is read.
            shadowOf(getMainLooper()).idle();
            show("splash", splash.getWindow().getDecorView());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A dialog is described and drawn only if the start raised one; otherwise only the
            // splash screen is shown.
            if (dialog != null) {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
                System.out.println("  buttons: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + ", "
                        + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
                show("splash-dialog", dialog.getWindow().getDecorView());
            }
        }
    }

    /** Prints the texts of a screen and writes its picture. */
    public static void show(String name, View root) throws Exception {
        System.out.println("Screen " + name + ":");
        printTexts(root);
        try {
            // The height is first measured as at most 1920 pixels; a view that rejects that spec
            // with an IllegalArgumentException is measured again with exactly 1920.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        } catch (IllegalArgumentException needsExactSize) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        }
        // Math.max keeps the height at 1 or more, since Bitmap.createBitmap rejects a zero height.
        int height = Math.max(1, root.getMeasuredHeight());
        root.layout(0, 0, 1080, height);
        Bitmap bitmap = Bitmap.createBitmap(1080, height, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void printTexts(View view) {
        // A view that isn't visible ends the walk for its whole subtree, and TextViews with empty
        // text are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
