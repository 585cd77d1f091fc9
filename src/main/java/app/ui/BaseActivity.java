/*
 * Base activity that asks for the options-panel window feature when the device runs in television
 * UI mode. The pause and resume overrides only pass through to the superclass.
 */
package app.ui;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Returns false when the UI mode service is unavailable, so the feature request is skipped.
     */
    boolean isTelevision() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager == null)
            return false;
        return (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before super.onCreate adds content, otherwise Android
        // throws an exception.
        if (isTelevision()) {
            requestWindowFeature(Window.FEATURE_OPTIONS_PANEL);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
