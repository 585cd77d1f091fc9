/*
 * Shows the settings screen for one VPN profile, found by a UUID passed under the package name +
 * ".profileUUID". onCreate takes the UUID from saved state or else from the intent, loads the
 * profile and titles the screen with its name. It then builds a ViewPager whose adapter gets the
 * UUID as fragment arguments and a single allowed-apps tab. onResume re-reads the UUID from the
 * intent and adjusts the result code, and onSaveInstanceState stores the UUID so it survives
 * recreation.
 */
package com.evverio.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.evverio.R;
import com.evverio.core.ProfileManager;

import app.profile.VpnProfile;

import app.vpn.ui.AllowedAppsFragment;
import app.vpn.ui.SettingsTabFragmentOne;
import app.vpn.ui.SettingsTabFragmentTwo;
import app.vpn.ui.SettingsTabFragmentThree;
import app.vpn.ui.SettingsTabFragmentFour;
import app.vpn.ui.SettingsTabFragmentFive;
import app.vpn.ui.SettingsTabFragmentSix;
import app.vpn.ui.SettingsTabFragmentSeven;

import app.ui.BaseActivity;

import app.adapter.SettingsPagerAdapter;

public class VPNPreferences extends BaseActivity {

    /**
     * Lists eight fragment classes, but onCreate adds only AllowedAppsFragment and does not read
     * this array.
     */
    static final Class[] tabClasses = {SettingsTabFragmentOne.class, SettingsTabFragmentTwo.class, SettingsTabFragmentFour.class,
            SettingsTabFragmentFive.class, SettingsTabFragmentSix.class, SettingsTabFragmentSeven.class,
            SettingsTabFragmentThree.class, AllowedAppsFragment.class };

    private ViewPager pager;
    private TextView statusView;
    private TextView versionView;
    private VpnProfile profile;
    private String profileUuid;
    private SettingsPagerAdapter pagerAdapter;

    /**
     * Clears the bar's elevation, then hides it; the layout's own status and version views take
     * its place.
     */
    private void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(0.0f);
        actionBar.hide();
    }

    /**
     * Checks the direct extra first, then the ":android:show_fragment_args" bundle. profileUuid
     * and profile change only when a UUID is found; otherwise earlier values stay.
     */
    private void loadProfileFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String profileuuid = intent.getStringExtra(getPackageName() + ".profileUUID");
            Bundle fragmentArgs = intent.getBundleExtra(":android:show_fragment_args");
            if (profileuuid == null && fragmentArgs != null)
                profileuuid = fragmentArgs.getString(getPackageName() + ".profileUUID");

            if (profileuuid != null) {
                profileUuid = profileuuid;
                profile = ProfileManager.get(this, profileUuid);
            }
        }

    }

    public void onBackPressed() {
        // Returns the launching intent with RESULT_OK on back, replacing any RESULT_FIRST_USER set
        // in onResume.
        setResult(Activity.RESULT_OK, getIntent());
        super.onBackPressed();
    }

    protected void onCreate(Bundle savedInstanceState) {
        // At exactly API 26 the orientation is left unset; every other level is locked to
        // portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Bundle args = null;

        profileUuid = getIntent().getStringExtra(getPackageName() + ".profileUUID");

        // A UUID from saved state takes precedence over the intent extra.
        if (savedInstanceState != null) {
            String uuid = savedInstanceState.getString(getPackageName() + ".profileUUID");
            if (uuid != null)
                this.profileUuid = uuid;
        }
        profile = ProfileManager.get(this, profileUuid);
        // When no profile resolves, the default title stays.
        if (profile != null) {
            setTitle(getString(R.string.edit_profile_title, profile.getName()));
        }

        // The UUID and title are settled before super.onCreate, which restores fragments that read
        // the arguments.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);
        setupActionBar();

        pager = findViewById(R.id.pager);
        pagerAdapter = new SettingsPagerAdapter(getSupportFragmentManager(), this);

        statusView = findViewById(R.id.status);
        versionView = findViewById(R.id.version);

        // Fixed status and version texts, not read from the VPN state or the package.
        statusView.setText("Connecting.");
        versionView.setText("V. 1.1.2");
        statusView.setVisibility(View.VISIBLE);
        args = new Bundle();

        // The tab fragment reads this UUID to load the same profile.
        args.putString(getPackageName() + ".profileUUID", profileUuid);
        pagerAdapter.setFragmentArgs(args);
        pagerAdapter.addTab(R.string.vpn_allowed_apps, AllowedAppsFragment.class);
        pager.setAdapter(pagerAdapter);
        pager.setVisibility(View.VISIBLE);
        // Default result until onResume or a back press changes it.
        setResult(Activity.RESULT_OK, getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vpnpreferences_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }



    @Override
    protected void onResume() {
        super.onResume();
        loadProfileFromIntent();
        if (profile == null || profile.temporaryProfile) {
            // RESULT_FIRST_USER replaces RESULT_OK when no profile resolves or the profile is
            // temporary. A later back press sets RESULT_OK again.
            setResult(RESULT_FIRST_USER);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // onCreate reads this value back, so the same profile is shown after recreation.
        outState.putString(getPackageName() + ".profileUUID", profileUuid);
        super.onSaveInstanceState(outState);
    }



    /**
     * Only delegates to the superclass.
     */
    protected void onStop() {

        super.onStop();
    }

}
