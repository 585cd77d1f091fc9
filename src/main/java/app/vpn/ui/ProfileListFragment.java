/*
 * Runs a connect button that picks a random stored VPN profile and starts it, and keeps the
 * profile list in step with a whitespace-separated server list held in shared preferences.
 * refreshApiData and LoadProfilesTask split that list into apiServers, where every seven fields
 * make one server entry; fewer stored profiles than entries opens the import flow. VPN state
 * changes arrive through onVpnStateChanged, which counts RECONNECTING states and on the third
 * calls handleStatusCheck. That check stops the tunnel and then either refetches server addresses
 * through ServerUpdateTask and updateServerList, or shows a retry dialog. Most state sits in
 * static fields and in MainActivity's static preferences and views, so
 * MainActivity.currentActivity has to be set before these methods run.
 */
package app.vpn.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.evverio.Ads.SplashActivity;
import com.evverio.LaunchVPN;
import com.evverio.R;
import com.evverio.activities.ConfigConverter;
import com.evverio.activities.FileSelect;
import com.evverio.activities.MainActivity;
import com.evverio.activities.VPNPreferences;
import com.evverio.core.ConnectionInfo;
import com.evverio.core.ICSOpenVPNApplication;
import com.evverio.core.OpenVPNService;
import com.evverio.core.ProfileManager;
import com.evverio.core.VpnControl;
import com.evverio.core.VpnStateHelper;

import app.profile.VpnProfile;

import app.ui.AppSession;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * A list fragment that also receives VPN state callbacks. It registers as a listener in onCreate
 * and unregisters in onDestroy.
 */
public class ProfileListFragment extends ListFragment
        implements VpnStateHelper.VpnStateListener {

    /**
     * Remote handle to the bound VPN service, set by vpnConnection once the bind completes and
     * cleared when the service disconnects. Every stop call in this class checks it for null, so
     * no stop happens while the service is unbound.
     */
    public static VpnControl vpnService = null;
    /**
     * Assigned the newest fragment in onCreate and not cleared here.
     */
    public static ProfileListFragment instance;
    /**
     * Reset to empty by ConnectProfileTask each time it launches a profile.
     */
    public static String lastStartTime = "";
    /**
     * Adapter position of the profile that connectRandomProfile last chose; -1 means none yet. A
     * new random pick rejects this position unless the list holds only one profile.
     */
    public static int selectedIndex = -1;
    /**
     * Reset to -1 both when connectRandomProfile starts a profile and when toggleConnection stops
     * one.
     */
    public static int previousIndex = -1;
    /**
     * Server list split on whitespace; length / 7 is the number of profiles expected, for example
     * 21 fields give 3 entries. It stays null until the first parse, and onResume uses that to
     * decide whether to load profiles.
     */
    public static String[] apiServers = null;
    /**
     * The serverIPUDP preference split on whitespace, rebuilt at the start of each connection in
     * startVpnConnection.
     */
    public static String[] udpServers = null;
    public static boolean active = false;
    /**
     * Set when a start is handed to ConnectProfileTask and cleared when toggleConnection stops a
     * bound service.
     */
    public static boolean connecting = false;
    /**
     * Set by ConnectProfileTask once the launch activity is started, and cleared when
     * toggleConnection stops the service.
     */
    public static boolean vpnStarting = false;
    /**
     * Set by refreshApiData and by LoadProfilesTask; the profile sync in LoadProfilesTask runs
     * only while this is still false.
     */
    public static boolean configLoaded = false;
    /**
     * When true, LoadProfilesTask skips re-parsing server data, and onResume may auto-connect.
     * refreshApiData clears it so the next load syncs again.
     */
    public static boolean profilesReady = false;

    /**
     * Cleared after LoadProfilesTask opens the import flow; refreshApiData sets it again.
     */
    public static boolean canImport = true;
    /**
     * When set, a stop in toggleConnection clears the flag and at once starts the same profile
     * again.
     */
    public static boolean reconnectPending = false;
    public static boolean profileSyncNeeded = false;
    /**
     * Set when fresh server data arrives while the status already reads Connected.
     */
    public static boolean connectedPending = false;

    /**
     * True only while disconnect() runs its stop call; while it is set, the connect button shows a
     * wait toast instead of connecting.
     */
    static boolean disconnecting = false;
    /**
     * Holds the flag passed to the last fetchConfigUpdate call.
     */
    static boolean updateRequested = false;
    /**
     * Set by connectWithDelay and cleared by disconnect.
     */
    static boolean userConnect = false;

    /**
     * When set, LoadProfilesTask deletes every stored profile before it loads, and clears the flag
     * once it has re-parsed the server list.
     */
    public static boolean reloadProfiles = false;

    /**
     * Created in onCreate; connectWithDelay posts to it, so that method cannot run before
     * onCreate.
     */
    Handler handler = null;

    /**
     * Rebuilt from scratch by refreshProfileList; other methods add and remove single entries
     * between rebuilds.
     */
    private ArrayAdapter<VpnProfile> profileAdapter;
    /**
     * Bound in onCreateView; its background switches between the connect and disconnect drawables
     * as the state changes.
     */
    public ImageButton connectButton = null;

    /**
     * The two rings that pulseRunnable and stopPulseAnimation animate; both are bound in
     * onCreateView.
     */
    public ImageView animImageOne = null;
    public ImageView animImageTwo = null;

    String lastError = "";
    public int retryCount = 0;
    String apiToken = "";
    AppSession appSession = AppSession.getInstance();
    boolean hasLoaded = false;
    /**
     * True while ServerUpdateTask refetches server addresses. handleStatusCheck does nothing while
     * it is set, and updateServerList clears it on the UI thread when it finishes.
     */
    boolean updatingConfig = false;
    boolean checkedOnce = false;
    /**
     * Number of RECONNECTING states since the last reset; onVpnStateChanged calls
     * handleStatusCheck when this is already 2, which makes the third reconnect the trigger.
     */
    int reconnectAttempts =0;
    /**
     * Alternates the outcome of handleStatusCheck: at 0 the check shows a retry dialog and sets it
     * to 1; above 0 it pings and refreshes the config, then resets it to 0.
     */
    int failedChecks =0;

    /**
     * Registers the profile with the manager and saves both the list and the profile. It then
     * appends the profile to the adapter so it shows without a full rebuild, which requires
     * refreshProfileList to have created the adapter already.
     */
    private void addProfile(VpnProfile profile) {
        // Add new Profile to Profilemanager
        ProfileManager vpl = getProfileManager();
        vpl.addProfile(profile);
        vpl.saveProfileList(MainActivity.currentActivity);
        ProfileManager.saveProfile(MainActivity.currentActivity, profile);
        profileAdapter.add(profile);
    }

    /**
     * Profile last opened in the editor; onActivityResult removes it from the adapter when the
     * editor returns RESULT_FIRST_USER.
     */
    protected VpnProfile selectedProfile = null;

    /**
     * Binding callbacks for the VPN service. onResume and toggleConnection bind with this
     * connection, and onPause unbinds it.
     */
    private ServiceConnection vpnConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            vpnService = VpnControl.ServiceStub.asInterface(service);
        }
    };

    /**
     * Created with the looper of the thread that constructs the fragment; it carries the pulse
     * loop's reposts.
     */
    private Handler animHandler = new Handler();

    /**
     * Each run scales both rings up to twice their size while fading them out, restores them in
     * the end actions, and reposts itself after 1500 ms. It loops until stopPulseAnimation or
     * onDestroy removes it. The 1000 ms and 700 ms animations both end before the next tick.
     */
    private Runnable pulseRunnable = new Runnable() {
        @Override
        public void run() {
            animImageOne.animate()
                    .scaleX(2f)
                    .scaleY(2f)
                    .alpha(0f)
                    .setDuration(1000)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            animImageOne.setScaleX(1f);
                            animImageOne.setScaleY(1f);
                            animImageOne.setAlpha(1f);
                        }
                    });

            animImageTwo.animate()
                    .scaleX(2f)
                    .scaleY(2f)
                    .alpha(0f)
                    .setDuration(700)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            animImageTwo.setScaleX(1f);
                            animImageTwo.setScaleY(1f);
                            animImageTwo.setAlpha(1f);
                        }
                    });

            animHandler.postDelayed(this, 1500); // loop every 1.5s
        }
    };

    /**
     * Opens the editor for one profile under request code 92; onActivityResult matches that code
     * to save the edited profile and rebuild the list. The UUID extra key is the package name plus
     * ".profileUUID".
     */
    private void openProfileEditor(VpnProfile profile) {
        selectedProfile = profile;
        Intent editProfile = new Intent(MainActivity.currentActivity, VPNPreferences.class).putExtra(
                MainActivity.currentActivity.getPackageName() + ".profileUUID", profile.getUUID().toString());
        startActivityForResult(editProfile, 92);
        MainActivity.currentActivity.overridePendingTransition(0, 0);
    }

    private ProfileManager getProfileManager() {
        return ProfileManager.getInstance(MainActivity.currentActivity);
    }

    /**
     * Asks for a profile name, either for a new empty profile or, when source is given, for a copy
     * of it prefilled with a copy name. OK creates the profile only if no stored profile has that
     * name, then adds it and opens the editor; a taken name shows a toast instead. The neutral
     * button goes to the config import.
     */
    private void showAddProfileDialog(final VpnProfile source) {
        final Context context = MainActivity.currentActivity;
        if (context == null)
            return;

        final EditText entry = new EditText(context);
        entry.setSingleLine();
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        if (source == null) {
            dialog.setTitle(R.string.menu_add_profile);
        } else {
            dialog.setTitle(context.getString(R.string.duplicate_profile_title,
                    source.name));
            entry.setText(getString(R.string.copy_of_profile,
                    source.name));
        }
        dialog.setMessage(R.string.add_profile_name_prompt);
        dialog.setView(entry);
        dialog.setNeutralButton(R.string.menu_import_short, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                tryImportConfig();
            }
        });
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = entry.getText().toString();
                if (getProfileManager().getProfileByName(name) == null) {
                    VpnProfile profile;
                    if (source != null) {
                        profile = source.copy(name);
                    } else {
                        profile = new VpnProfile(name);
                    }
                    addProfile(profile);
                    openProfileEditor(profile);
                } else {
                    Toast.makeText(MainActivity.currentActivity, R.string.duplicate_profile_name,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.create().show();
    }

    /**
     * Stops the tunnel if the service is bound and records the cause, then clears MainActivity's
     * keep-alive and start flags before it finishes the activity and its task and ends the
     * process.
     */
    public static void restartApp() {
        try {
            if (vpnService != null) {
                vpnService.stopVpn(false);
                MainActivity.prefsEditor.putString("disconnectCause", "restartApp");
                MainActivity.prefsEditor.commit();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        MainActivity.keepAliveOnDestroy = false;
        MainActivity.vpnStartRequested = false;
        MainActivity.currentActivity.finish();

        MainActivity.currentActivity.finishAndRemoveTask();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Builds a new adapter from the manager's profiles sorted by ProfileNameComparator. Because
     * the TreeSet treats profiles with equal names as duplicates, two profiles named "A" show up
     * only once.
     */
    private void refreshProfileList() {
        profileAdapter = new ProfileAdapter(MainActivity.currentActivity, R.layout.vpn_list_item, R.id.vpn_item_title);
        Collection<VpnProfile> allvpn = getProfileManager().getProfiles();
        TreeSet<VpnProfile> sortedProfiles = new TreeSet(new ProfileNameComparator());
        sortedProfiles.addAll(allvpn);
        profileAdapter.addAll(sortedProfiles);
        this.setListAdapter(profileAdapter);
    }

    /**
     * Hands the URI to the config converter; the imported profile comes back under IMPORT_PROFILE,
     * where onActivityResult adds it to the adapter.
     */
    private void importConfigFromUri(Uri vpnUri) {
        Intent shortcutIntent = new Intent(MainActivity.currentActivity, ConfigConverter.class);
        shortcutIntent.setAction(ConfigConverter.IMPORT_ACTION);
        shortcutIntent.setData(vpnUri);
        startActivityForResult(shortcutIntent, IMPORT_PROFILE);
    }

    /**
     * Starts the file chooser under SELECT_OPENVPN_FILE; onActivityResult turns the returned
     * RESULT_PATH into a file URI and imports it.
     */
    private void openFileSelect() {
        Intent intent = new Intent(MainActivity.currentActivity, FileSelect.class);
        intent.putExtra("com.evverio.NO_INLINE_SELECTION", true);
        intent.putExtra("Notepad", R.string.import_configuration_file);
        startActivityForResult(intent, SELECT_OPENVPN_FILE);
    }

    /**
     * Opens the file chooser only when importing is not restricted and an import intent exists for
     * the OVPN config type. It returns true in every case.
     */
    private boolean tryImportConfig() {
        if (!ConfigFileHelper.isRestricted(getActivity())
                && ConfigFileHelper.getImportIntent(getActivity(), ConfigFileHelper.ConfigFileType.OVPN_CONFIG) != null) {
            openFileSelect();
        }
        return true;
    }


    /**
     * With start set, it begins the pulse and hands over to startVpnConnection. Otherwise it marks
     * the state as not connected, binds the service with auto-create, marks the profile manager
     * disconnected, and stops the tunnel if vpnService is already bound. Binding completes
     * asynchronously, so on a first stop the handle may still be null and the stop is skipped. A
     * pending reconnect then recurses once with start set.
     */
    private void toggleConnection(VpnProfile profile, boolean start) throws RemoteException {
        if (start) {
            runPulseAnimation();
            startVpnConnection(profile, start);
        } else {
            MainActivity.connectionState = "Not connected";
            // Start service if not already running so we can bind it
            Intent startService = new Intent(MainActivity.currentActivity, OpenVPNService.class);
            startService.setAction("com.evverio.START_SERVICE");
            MainActivity.currentActivity.bindService(startService, vpnConnection, Context.BIND_AUTO_CREATE);
            ProfileManager.setDisconnected(MainActivity.currentActivity);
            if (vpnService != null) {
                vpnStarting = false;
                previousIndex = -1;
                vpnService.stopVpn(false);
                MainActivity.prefsEditor.putString("disconnectCause", "startVPN");
                MainActivity.prefsEditor.commit();
                connecting = false;
            }

            if (reconnectPending) {
                reconnectPending = false;
                toggleConnection(profile, true);
            }
        }
    }

    /**
     * Stores MainActivity.vpnUsername under locationParams. When the stored value was empty or
     * different, for example "" before and "x" now, it stops the connection, refreshes the server
     * data and returns without starting; a later call with "x" gets past this check. Otherwise it
     * splits serverIPUDP, applies credentials, shows the wait text and launches
     * ConnectProfileTask. Errors in the outer block leave the state as not connected.
     */
    private void startVpnConnection(VpnProfile profile, boolean start) {
        try {
            String lastLocation = MainActivity.prefs.getString("locationParams", "");
            SharedPreferences.Editor editprefs = MainActivity.prefs.edit();
            if (start && MainActivity.vpnUsername.length() > 0) {
                editprefs.putString("locationParams", MainActivity.vpnUsername);
                editprefs.commit();

                if (lastLocation.length() == 0 || !MainActivity.vpnUsername.equals(lastLocation)) {
                    toggleConnection(profile, false);
                    refreshApiData(false, false);
                    return;
                }
            }
            try {
                String udpPrefs = ICSOpenVPNApplication.appPrefs.getString("serverIPUDP", "");
                udpServers = udpPrefs.split("\\s+");
                applyCredentials();
                MainActivity.statusView.setText("Please wait...");
                MainActivity.connectionState = "Please wait...";
                connecting = true;
                new ConnectProfileTask(profile, MainActivity.currentActivity).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            MainActivity.connectionState = "Not connected";
        }
    }

    /**
     * Writes fixed user and pass preferences, then copies them into each listed profile and saves
     * it.
     */
    public void applyCredentials() {
        String profileUsername, profilePassword;
        profileUsername = "test";
        profilePassword = "YOUR_VPN_PASSWORD";
        SharedPreferences.Editor editprefs = MainActivity.prefs.edit();
        editprefs.putString("user", profileUsername);
        editprefs.putString("pass", profilePassword);
        editprefs.commit();

        Collection<VpnProfile> allvpn = getProfileManager().getProfiles();
        int count = 0;
        // Adapter positions are walked up to the manager's count or the adapter's, whichever is
        // smaller.
        while (count < allvpn.size() && count < getListAdapter().getCount()) {
            VpnProfile vp = (VpnProfile) getListAdapter().getItem(count);
            vp.username = MainActivity.prefs.getString("user", "");
            vp.password = MainActivity.prefs.getString("pass", "");
            getProfileManager().saveProfile(MainActivity.currentActivity, vp);
            count++;
        }
    }
    /**
     * Works only with an active network; otherwise it sets the no-internet state and shows a
     * toast. The button shows the disconnect drawable before the attempt. Any failure in the
     * attempt disables the button and calls refreshApiData with reconnect set, which retries this
     * method after 2 s and re-enables the button. Errors outside that block are swallowed.
     */
    public void connectRandomProfile() {
        try {
            ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                int networkId = networkInfo.getType();
                connectButton.setBackground(MainActivity.currentActivity.getResources().getDrawable(R.drawable.disconnect));
                try {
                    int index;
                    // pick a random profile other than the last one, unless it is the only one
                    do {
                        // nextInt(n) already returns a value in 0..n-1, so the modulo leaves it
                        // unchanged. With 3 profiles and selectedIndex 1, a draw of 1 repeats the
                        // loop and a draw of 0 is kept. An empty adapter makes nextInt throw,
                        // which leads into the refresh and retry path below.
                        index = new Random().nextInt(getListAdapter().getCount()) % getListAdapter().getCount();
                    } while (index == selectedIndex && getListAdapter().getCount() != 1);

                    selectedIndex = index;
                    previousIndex = -1;
                    toggleConnection((VpnProfile) getListAdapter().getItem(selectedIndex), true);
                    // Records the start time under vpnStart after the start has been handed off.
                    MainActivity.prefsEditor.putString("vpnStart", currentTimestamp());
                    MainActivity.prefsEditor.commit();
                } catch (Exception e) {
                    connectButton.setClickable(false);
                    refreshApiData(false, true);
                    MainActivity.statusView.setText("Please wait...");
                }
            } else {
                MainActivity.connectionState = "No internet connection!";
                Toast.makeText(MainActivity.currentActivity, "No internet connection!", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Formats the current time in the fixed GMT+6 zone with the US locale, so the digits are
     * ASCII; if formatting fails it returns a constant string of zeros.
     */
    String currentTimestamp() {
        try {
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            s.setTimeZone(TimeZone.getTimeZone("GMT+6"));
            Calendar cal = Calendar.getInstance();
            return s.format(cal.getTime());
        } catch (Exception e) {
            return "0000-00-00 00:00:00";
        }
    }

    /**
     * Runs only with an active network; otherwise it sets the no-internet state. It resets the
     * load flags, fetches the server data, and stores it raw under apiData even when it is empty.
     * With reconnect set, it posts a retry of connectRandomProfile to the UI thread after 2 s and
     * turns off auto-connect.
     */
    public void refreshApiData(boolean isConnected, boolean reconnect) {
        ConnectivityManager networkMonitor = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = networkMonitor.getActiveNetworkInfo();
        if (networkInfo != null) {
            profilesReady = false;
            configLoaded = true;
            canImport = true;
            profileSyncNeeded = true;
            FileSelect.selectedPosition = -1;
            lastError = "";
            String result = getServerData(0);
            SharedPreferences.Editor editprefs = MainActivity.prefs.edit();
            editprefs.putString("apiData", result);
            editprefs.commit();

            if(result.length()>0) {
                // Tabs and line breaks become spaces before the split, so "a b\nc" becomes the
                // three fields a, b, c. An empty result leaves the previous apiServers in place.
                result = result.replaceAll("[\\t\\n\\r]", " ");
                apiServers = result.split("\\s+");

                if (!MainActivity.connectionState.equals("Connected")){
                    getActivity();
                } else {
                    connectedPending = true;
                }
            }

            MainActivity.currentActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (reconnect) {
                                ICSOpenVPNApplication.autoConnect = false;
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        connectRandomProfile();
                                        connectButton.setClickable(true);
                                    }
                                }, 2000);
                            }
                        }
                    }
            );
        } else {
            MainActivity.connectionState = "No internet connection!";
        }
    }

    /**
     * count never changes, so each pass removes the profile at adapter position 0 from the manager
     * and rebuilds the adapter; position 0 therefore holds a profile that is still stored. The
     * loop ends when the manager is empty.
     */
    public void deleteAllProfiles(){
        int count = 0;
        while (count < getProfileManager().getProfiles().size()) {
            VpnProfile vp = (VpnProfile) getListAdapter().getItem(count);
            getProfileManager().removeProfile(MainActivity.currentActivity, vp);
            refreshProfileList();
        }
    }

    /**
     * Runs the first pulse on the calling thread, which starts the loop. Each extra call adds
     * another pending repost, and removeCallbacks in stopPulseAnimation clears all of them.
     */
    public void runPulseAnimation(){
        pulseRunnable.run();
    }

    /**
     * Removes the pending reposts first so that no new pulse starts, then expands both rings to
     * three times their size and fades them out on the UI thread. No end action resets them here;
     * the next pulse run restores scale 1 and alpha 1.
     */
    public void stopPulseAnimation(){

        animHandler.removeCallbacks(pulseRunnable); // stop loop

        MainActivity.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {

                        animImageOne.animate()
                                .scaleX(3f)
                                .scaleY(3f)
                                .alpha(0f)
                                .setDuration(1000);

                        animImageTwo.animate()
                                .scaleX(3f)
                                .scaleY(3f)
                                .alpha(0f)
                                .setDuration(700);

                    }
                });
    }

    /**
     * Ignored while updatingConfig is set. It always stops a bound tunnel first, then branches on
     * failedChecks: a repeat failure pings and refreshes the server config, while a first failure
     * shows the retry dialog.
     */
    void handleStatusCheck(){
        if(!updatingConfig){
            SplashActivity.extraParam = VpnStateHelper.extraParam;

            SharedPreferences.Editor editprefs = MainActivity.prefs.edit();
            if (vpnService != null) {
                try {
                    stopPulseAnimation();
                    vpnService.stopVpn(false);
                    editprefs.putString("disconnectCause", "statusChecker");
                    editprefs.commit();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // A second check in a row: both counters reset, and the outcome depends on whether the
            // ping succeeds.
            if(failedChecks>0){
                reconnectAttempts = 0;
                failedChecks = 0;
                if (pingServer() == true){
                    updatingConfig = true;
                    // Apart from P3, it clears apiData and serverIPUDP so that updateServerList
                    // fetches fresh addresses and ServerUpdateTask reconnects afterwards. P3
                    // clears its stored addresses and restarts the app.
                    if(!ICSOpenVPNApplication.appPrefs.getString("currentProto","").equals("P3")) {
                        editprefs.putString("apiData", "");
                        editprefs.putString("serverIPUDP", "");
                        editprefs.commit();

                        MainActivity.currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.statusView.setText("Updating config...");
                            }
                        });

                        fetchConfigUpdate(false);
                    }else{
                        editprefs.putString("serverIPSW", "");
                        editprefs.putString("serverPortSW", "");
                        editprefs.putString("serverIPSSH", "");
                        editprefs.commit();

                        restartApp();
                    }
                }else{
                    MainActivity.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.currentActivity, "Something went wrong, please check your internet connection and try again.",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }else{
                // A first failure raises failedChecks to 1, so the next status check takes the
                // ping and refresh branch.
                failedChecks++;
                reconnectAttempts = 0;
                MainActivity.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.currentActivity, "Something went wrong, please try again...",
                                Toast.LENGTH_LONG).show();

                        LayoutInflater inflater = LayoutInflater.from(MainActivity.currentActivity);
                        View dialogView = inflater.inflate(R.layout.custom_dialog, null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.currentActivity);
                        builder.setView(dialogView);

                        final ImageView dialogIcon = dialogView.findViewById(R.id.icon);
                        final LinearLayout dialogBackground = dialogView.findViewById(R.id.dialog_background);
                        dialogIcon.setBackground(MainActivity.currentActivity.getDrawable(android.R.drawable.ic_dialog_alert));
                        dialogBackground.setBackground(MainActivity.currentActivity.getDrawable(R.drawable.dilog_bg));

                        final ImageView cancel = dialogView.findViewById(R.id.cancel_button);
                        final Button tryAgainButton = dialogView.findViewById(R.id.buttonOk);
                        tryAgainButton.setBackground(MainActivity.currentActivity.getDrawable(R.drawable.button_background));

                        final TextView hourText = dialogView.findViewById(R.id.hourText);
                        final TextView hourMessage = dialogView.findViewById(R.id.hour_message);

                        final AlertDialog dialog = builder.create();
                        dialog.setCancelable(false);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        String dialogMessage = "";
                        hourText.setText("Connection Failed!");
                        hourText.setTextColor(Color.WHITE);
                        hourMessage.setText(dialogMessage);
                        tryAgainButton.setText("Try Again");

                        dialog.show();

                        // The value "true" hides the free-time layout and syncs its timer; "timer"
                        // only syncs the timer.
                        if(ICSOpenVPNApplication.appPrefs.getString("freeTimeEnable", "false").equals("true")){
                            MainActivity.freeTimeLayout.setVisibility(View.INVISIBLE);
                            MainActivity.freeTimeTimer.syncRemainingTime();
                        }else if(ICSOpenVPNApplication.appPrefs.getString("freeTimeEnable", "false").equals("timer")){
                            MainActivity.freeTimeTimer.syncRemainingTime();
                        }

                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        // Try Again reconnects through connectWithDelay, the same path the connect
                        // button uses.
                        tryAgainButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                connectWithDelay();
                                dialog.dismiss();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Runs one system ping to the pingURL preference and blocks until it exits. An empty pingURL
     * counts as reachable without running anything; a nonzero exit status or any exception counts
     * as unreachable.
     */
    boolean pingServer(){
        boolean reachable = true;
        String pingAddress = ICSOpenVPNApplication.appPrefs.getString("pingURL", "");
        if(pingAddress.length()>0) {
            String command = "ping -c 1 " + pingAddress;
            try {
                Process proc = Runtime.getRuntime().exec(command);
                int returnVal = proc.waitFor();
                if (returnVal != 0) {
                    reachable = false;
                }
            } catch (Exception e) {
                reachable = false;
            }
        }
        return reachable;
    }

    /**
     * Disables the button for 3 s to absorb repeated taps, then picks and starts a profile at
     * once. The failure path of connectRandomProfile can re-enable the button sooner, after 2 s.
     */
    public void connectWithDelay() {
        connectButton.setClickable(false);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectButton.setClickable(true);
            }
        }, 3000);
        connectRandomProfile();
        userConnect = true;
    }

    /**
     * Runs on ServerUpdateTask's background thread. It picks a filename and a failover IP by
     * protocol, using index 4 for P1, 0 for P3, 1 for P5, 2 for P7 and 3 for P8, so both comma
     * lists need at least five entries. P1 and P3 fetch only when their stored address is empty.
     * The other protocols fetch only when serverIPUDP does not contain the protocol name.
     */
    public void updateServerList() {
        String[] allProtoGitFilenames = ICSOpenVPNApplication.appPrefs.getString("allProtoGitFilenameList", "").split(",");
        SplashActivity.allProtoGitFilenames = allProtoGitFilenames;
        String[] allProtoFailOverIps = ICSOpenVPNApplication.appPrefs.getString("allProtoFailOverIPList", "").split(",");
        SplashActivity.allProtoFailOverIps = allProtoFailOverIps;
        String allProtoFailOverGitLink = ICSOpenVPNApplication.appPrefs.getString("allProtoFailOverGitLink", "");
        SplashActivity.allProtoFailOverGitLink = allProtoFailOverGitLink;
        String proto = "";
        String serverAddressGitFilename = ICSOpenVPNApplication.appPrefs.getString("defaultFailOverGitFilename", "");
        String serverGitBackUpIp = ICSOpenVPNApplication.appPrefs.getString("defaultFailOverIP", "");

        if (ICSOpenVPNApplication.appPrefs.getString("currentProto","").length() != 0) {
            SplashActivity.currentProto = ICSOpenVPNApplication.appPrefs.getString("currentProto","");
            if (SplashActivity.currentProto.equals("P1")) {
                allProtoGitFilenames = SplashActivity.allProtoGitFilenames;
                allProtoFailOverIps = SplashActivity.allProtoFailOverIps;
                proto = "1";
                serverAddressGitFilename = allProtoGitFilenames[4];
                serverGitBackUpIp = allProtoFailOverIps[4];
                String serverIPSS = ICSOpenVPNApplication.appPrefs.getString("serverIPSS", "");
                if (serverIPSS.length() == 0) {
                    serverIPSS = SplashActivity.fetchServerAddress(proto, allProtoFailOverGitLink + serverAddressGitFilename, serverGitBackUpIp, apiToken);
                    MainActivity.prefsEditor.putString("serverIPSS", serverIPSS);
                }
                MainActivity.prefsEditor.putString("udpMode", "false");
                MainActivity.prefsEditor.commit();
            }else if (SplashActivity.currentProto.equals("P3")) {
                String serverIPSSH = ICSOpenVPNApplication.appPrefs.getString("serverIPSSH", "");
                if (serverIPSSH.length() == 0) {
                    allProtoGitFilenames = SplashActivity.allProtoGitFilenames;
                    allProtoFailOverIps = SplashActivity.allProtoFailOverIps;
                    proto = "3";
                    serverAddressGitFilename = allProtoGitFilenames[0];
                    serverGitBackUpIp = allProtoFailOverIps[0];
                    serverIPSSH = SplashActivity.fetchServerAddress(proto, allProtoFailOverGitLink + serverAddressGitFilename, serverGitBackUpIp, apiToken);
                    MainActivity.prefsEditor.putString("serverIPSSH", serverIPSSH);
                    MainActivity.prefsEditor.putString("udpMode", "false");
                    MainActivity.prefsEditor.commit();
                }
            }else if(!ICSOpenVPNApplication.appPrefs.getString("serverIPUDP","").contains(SplashActivity.currentProto)){

                if (SplashActivity.currentProto.equals("P5")) {
                    allProtoGitFilenames = SplashActivity.allProtoGitFilenames;
                    allProtoFailOverIps = SplashActivity.allProtoFailOverIps;
                    proto = "5";
                    serverAddressGitFilename = allProtoGitFilenames[1];
                    serverGitBackUpIp = allProtoFailOverIps[1];
                } else if (SplashActivity.currentProto.equals("P7")) {
                    allProtoGitFilenames = SplashActivity.allProtoGitFilenames;
                    allProtoFailOverIps = SplashActivity.allProtoFailOverIps;
                    proto = "7";
                    serverAddressGitFilename = allProtoGitFilenames[2];
                    serverGitBackUpIp = allProtoFailOverIps[2];
                } else if (SplashActivity.currentProto.equals("P8")) {
                    allProtoGitFilenames = SplashActivity.allProtoGitFilenames;
                    allProtoFailOverIps = SplashActivity.allProtoFailOverIps;
                    proto = "8";
                    serverAddressGitFilename = allProtoGitFilenames[3];
                    serverGitBackUpIp = allProtoFailOverIps[3];
                }

                String serverIPUDP = SplashActivity.fetchServerAddress(proto, allProtoFailOverGitLink+serverAddressGitFilename,serverGitBackUpIp, apiToken);
                MainActivity.prefsEditor.putString("serverIPUDP", serverIPUDP);
                MainActivity.prefsEditor.putString("udpMode", "true");
                MainActivity.prefsEditor.commit();
            }
        } else {
            // With no protocol stored, it fetches with apiProtos[6] and the defaults, then splits
            // the reply on single spaces. More than two fields mean the first field names the
            // protocol, for example "P5 a b" stores serverIPUDP and P5. Two or fewer fields are
            // stored as serverIPSS with protocol P1.
            proto = SplashActivity.apiProtos[6];

            String serverIPSS = SplashActivity.fetchServerAddress(proto, allProtoFailOverGitLink+serverAddressGitFilename,serverGitBackUpIp, apiToken);
            String[] serverInfo = serverIPSS.split(" ");
            if (serverInfo.length>2){
                if (serverInfo[0].equals("P3")) {
                    MainActivity.prefsEditor.putString("serverIPSSH", serverIPSS);
                    MainActivity.prefsEditor.putString("udpMode", "false");
                } else {
                    MainActivity.prefsEditor.putString("serverIPUDP", serverIPSS);
                    MainActivity.prefsEditor.putString("udpMode", "true");
                }
                MainActivity.prefsEditor.putString("currentProto", serverInfo[0]);
            }else {
                MainActivity.prefsEditor.putString("serverIPSS", serverIPSS);
                MainActivity.prefsEditor.putString("udpMode", "false");
                MainActivity.prefsEditor.putString("currentProto", "P1");
            }

            MainActivity.prefsEditor.commit();
            SplashActivity.currentProto = ICSOpenVPNApplication.appPrefs.getString("currentProto","");
        }

        MainActivity.keepAliveOnDestroy = true;

        // Once the addresses are stored, it clears the update flag and both counters on the UI
        // thread and reloads the server data. If the fragment is detached, none of this runs.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatingConfig = false;
                    reconnectAttempts = 0;
                    failedChecks = 0;
                    refreshApiData(false, false);
                }
            });
        }
    }

    /**
     * Apart from P3, it returns the stored serverIPUDP string, which may be empty. P3 gets one
     * fixed seven-field entry whose address field is the loopback address and whose port is
     * MainActivity.localPort.
     */
    public String getServerData(int failOverCount) {
        if(!MainActivity.prefs.getString("currentProto", "").equals("P3")) {
            return MainActivity.prefs.getString("serverIPUDP", "");
        }
        return "01-GER-234 GE 127.0.0.1 tcp " + MainActivity.localPort + " 0.0.0.0 0\n";
    }

    @Override
    public void onStop()
    {
        super.onStop();
        MainActivity.currentActivity.overridePendingTransition(0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The two RESULT_FIRST_USER results are handled for any request code before the RESULT_OK
        // check: the first removes the edited profile, and the second opens the duplicate dialog
        // for the profile whose UUID was returned.
        if (resultCode == Activity.RESULT_FIRST_USER) {
            if (profileAdapter != null && selectedProfile != null)
                profileAdapter.remove(selectedProfile);
        } else if (resultCode == Activity.RESULT_FIRST_USER + 1 && data != null) {
            // Duplicate profile wanted
            String profileUUID = data.getStringExtra("com.evverio.profileUUID");
            VpnProfile profile = ProfileManager.get(MainActivity.currentActivity, profileUUID);
            if (profile != null)
                showAddProfileDialog(profile);
        }

        if (resultCode != Activity.RESULT_OK)
            return;

        // Request code 92 comes from openProfileEditor; the saved copy is re-read by UUID, saved
        // again, and the list is rebuilt.
        if (requestCode == 92) {
            String currentProfileUUID = data.getStringExtra("com.evverio.profileUUID");
            VpnProfile editedProfile = ProfileManager.get(MainActivity.currentActivity, currentProfileUUID);
            if (editedProfile != null) {
                getProfileManager().saveProfile(MainActivity.currentActivity, editedProfile);
                refreshProfileList();
            }
        }
        if (requestCode == SELECT_OPENVPN_FILE) {
            String resultPath = data.getStringExtra("RESULT_PATH");
            if (resultPath != null) {
                Uri uri = new Uri.Builder().path(resultPath).scheme("file").build();
                importConfigFromUri(uri);
            }
        }

        if (requestCode == IMPORT_PROFILE) {
            String profileUUID = data.getStringExtra("com.evverio.profileUUID");
            if (profileAdapter != null)
                profileAdapter.add(ProfileManager.get(MainActivity.currentActivity, profileUUID));
        }

        // Request code 392 carries a document URI in the intent data instead of a path extra.
        if (requestCode == 392) //Chose file
        {
            if (data != null) {
                Uri uri = data.getData();
                importConfigFromUri(uri);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Builds the adapter here, so that the getListAdapter checks in onResume find it.
        refreshProfileList();
    }

    /**
     * Binds the service on every resume and then picks one of three paths. With no server list
     * yet, it runs LoadProfilesTask after 1 s if the adapter exists. If the stored profiles cover
     * every entry and profilesReady is set, it auto-connects once, for example with 14 fields and
     * 2 stored profiles. Otherwise it loads the profiles now.
     */
    @Override
    public void onResume() {
        super.onResume();

        Intent vpnIntent = new Intent(MainActivity.currentActivity, OpenVPNService.class);
        vpnIntent.setAction("com.evverio.START_SERVICE");
        MainActivity.currentActivity.bindService(vpnIntent, vpnConnection, Context.BIND_AUTO_CREATE);

        MainActivity.currentActivity.overridePendingTransition(0, 0);

        Collection<VpnProfile> allvpn = getProfileManager().getProfiles();

        if (apiServers == null && MainActivity.currentActivity != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getListAdapter() !=  null){
                        new LoadProfilesTask(MainActivity.currentActivity).execute();
                    }
                    }
            }, 1000);
        } else if (allvpn.size() >= apiServers.length/7 && profilesReady) { // each server entry spans 7 fields
            if(MainActivity.serverAddress.length()>0 && ICSOpenVPNApplication.autoConnect) {
                ICSOpenVPNApplication.autoConnect = false; //auto connect
                connectButton.performClick();
            }
        } else if (getListAdapter() != null) {
            new LoadProfilesTask(MainActivity.currentActivity).execute();
        }
    }

    /**
     * Gives every position its own view type, so ListView never recycles a row view into a
     * different position. An empty list still reports one type, because a type count below one is
     * not accepted.
     */
    class ProfileAdapter extends ArrayAdapter<VpnProfile> {

        public ProfileAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public int getViewTypeCount() {
            if (this.getCount() < 1) {
                return 1;
                } else {
                return this.getCount();
            }
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * Saves the profile in the background, marks the start as under way, and starts the launch
     * activity with the profile's UUID; the pre-execute and post-execute hooks do nothing.
     */
    public class ConnectProfileTask extends AsyncTask<Void, Void, Void> {
        VpnProfile profile;
        Activity activity;

        public ConnectProfileTask(VpnProfile profile, Activity activity) {
            this.profile = profile;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            getProfileManager().saveProfile(MainActivity.currentActivity, profile);
            vpnStarting = true;
            lastStartTime = "";

            Intent launchVPN = new Intent(MainActivity.currentActivity, LaunchVPN.class);
            launchVPN.putExtra("com.evverio.shortcutProfileUUID", profile.getUUID().toString());
            launchVPN.setAction(Intent.ACTION_MAIN);
            startActivity(launchVPN);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Ends the pulse loop and removes the state listener that onCreate registered, so no callbacks
     * reach a destroyed fragment.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        animHandler.removeCallbacks(pulseRunnable);
        VpnStateHelper.removeStateListener(this);
        MainActivity.currentActivity.overridePendingTransition(0, 0);
        active = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the bind made in onResume; the next resume binds again and refreshes vpnService.
        MainActivity.currentActivity.unbindService(vpnConnection);
        MainActivity.currentActivity.overridePendingTransition(0, 0);
    }

    /**
     * Request codes kept distinct from 92 and 392 so that onActivityResult can tell the results
     * apart.
     */
    final static int IMPORT_PROFILE = 231;
    final static int SELECT_OPENVPN_FILE = 43;

    /**
     * Orders profiles by name: the same reference compares equal, null profiles and then null
     * names sort first, and the rest use String.compareTo, which is case-sensitive, so "Zeta"
     * sorts before "alpha". Equal names compare as 0.
     */
    static class ProfileNameComparator implements Comparator<VpnProfile> {

        @Override
        public int compare(VpnProfile object1, VpnProfile object2) {

            if (object1 == object2)
                return 0;
            if (object1 == null)
                return -1;
            if (object2 == null)
                return 1;
            if (object1.name == null)
                return -1;
            if (object2.name == null)
                return 1;
            return object1.name.compareTo(object2.name);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        instance = this;

        // Permits every operation on the current thread under StrictMode, so blocking work such as
        // the ping wait raises no StrictMode penalty there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        VpnStateHelper.addStateListener(this);
        handler = new Handler();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    /**
     * Shows the disconnect drawable only when the service is bound and the status text reads
     * Connected. A tap while vpnStateKnown is set only shows a connecting toast; otherwise it
     * disconnects when connected, shows a wait toast while disconnecting, or connects.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.vpn_profile_list, container, false);

        connectButton = root.findViewById(R.id.connectButton);

        animImageOne = root.findViewById(R.id.imgAnimation1);
        animImageTwo = root.findViewById(R.id.imgAnimation2);

        if(vpnService != null && MainActivity.statusView.getText().toString().equals("Connected")) {
            connectButton.setBackgroundDrawable(MainActivity.currentActivity.getResources().getDrawable(R.drawable.disconnect));
        } else {
            connectButton.setBackgroundDrawable(MainActivity.currentActivity.getResources().getDrawable(R.drawable.connect));
        }

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!MainActivity.vpnStateKnown) {
                    if (MainActivity.statusView.getText().toString().equals(getString(R.string.connected_state)))
                        disconnect("disconnectButton");
                    else if (disconnecting)
                        Toast.makeText(getActivity(), "Please wait, VPN Disconnecting...", Toast.LENGTH_SHORT).show();
                    else {
                        connect();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please wait, VPN connecting...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return root;
    }

    /**
     * Records the time of the connect request under connectVPN, then starts through the same
     * delayed path that the retry dialog uses.
     */
    void connect(){
        MainActivity.prefsEditor.putString("connectVPN", currentTimestamp());
        MainActivity.prefsEditor.commit();

        connectWithDelay();
    }

    /**
     * Ignores NOPROCESS, states that arrive while a disconnect is pending, and states that
     * VpnStateHelper does not map. For RECONNECTING, RECONNECTING, RECONNECTING the counter goes
     * 0, 1, 2, and the third calls handleStatusCheck. CONNECTED resets both counters, which clears
     * the failure history.
     */
    @Override
    public void onVpnStateChanged(String state, String status, int progress, ConnectionInfo connectionInfo, Intent intent) {
        if(!state.equals("NOPROCESS")&&!MainActivity.pendingDisconnect && VpnStateHelper.getStateResId(state) != R.string.unknown_state) {
            if(state.equals("RECONNECTING")){
                if(reconnectAttempts==2){
                    handleStatusCheck();
                }else{
                    reconnectAttempts++;
                }
            }else if(state.equals("CONNECTED")){
                reconnectAttempts = 0;
                failedChecks = 0;
            }
        }
    }

    @Override
    public void onVpnMessage(String s) {

    }

    /**
     * Records the cause in MainActivity and in the preferences, stops the tunnel if the service is
     * bound, then clears the connection flags and restores the connect drawable. disconnecting is
     * set and cleared within this one call.
     */
    public void disconnect(String cause) {
        MainActivity.lastDisconnectCause = cause;
        MainActivity.prefsEditor.putString("disconnectCause", cause);
        MainActivity.prefsEditor.commit();
        disconnecting = true;
        if (vpnService != null) {
            try {
                vpnService.stopVpn(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        disconnecting = false;
        userConnect = false;
        active = false;
        connectButton.setBackground(MainActivity.currentActivity.getResources().getDrawable(R.drawable.connect));
    }

    /**
     * Keeps the flag and runs updateServerList off the UI thread.
     */
    public void fetchConfigUpdate(boolean fetched) {
        updateRequested = fetched;
        new ServerUpdateTask().execute();
    }

    private class ServerUpdateTask extends AsyncTask<URL, Integer, Long> {
        @Override
        protected Long doInBackground(URL... urls) {
            updateServerList();
            return 0L;
        }
        /**
         * Runs on the UI thread after the addresses are stored; it shows the wait text and the
         * disconnect drawable, then reconnects.
         */
        @Override
        protected void onPostExecute(Long result) {
            MainActivity.statusView.setText("Please wait...");
            connectButton.setBackground(MainActivity.currentActivity.getResources().getDrawable(R.drawable.disconnect));
            connectWithDelay();
        }
    }

    /**
     * Syncs the stored profiles with the server list. onPreExecute runs on the UI thread and
     * clears the profiles when a reload is requested. doInBackground parses the server data if
     * needed, then on the UI thread either starts an import or marks the list ready and may
     * auto-connect.
     */
    public class LoadProfilesTask extends AsyncTask<Void, Void, Void> {
        private Activity activity;

        public LoadProfilesTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // delete existing profiles, if reloading
            if (reloadProfiles) {
                deleteAllProfiles();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                final Collection<VpnProfile> all = getProfileManager()
                        .getProfiles();

                // Since apiServers has to be null here, the middle test reduces to an empty
                // profile store or a reload request; parsing happens only once, before
                // profilesReady is set. Cached apiData is preferred over a fresh getServerData
                // call.
                if (!profilesReady && (all.isEmpty() || apiServers != null || reloadProfiles) && apiServers == null) {
                    reloadProfiles = false; // only reload if requested
                    profileSyncNeeded = true;
                    String result;

                    if (MainActivity.prefs.getString("apiData", "").length() == 0) {
                        result = getServerData(0);
                    } else {
                        result = MainActivity.prefs.getString("apiData", "");
                    }

                    if(result.length()>0) {
                        result = result.replaceAll("[\\t\\n\\r]", " ");
                        apiServers = result.split("\\s+");
                    }else{
                        profilesReady = true;
                        configLoaded = true;
                        return null;
                    }
                }

                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (apiServers != null) {
                                // For example, 21 fields mean 3 entries: with 2 stored profiles
                                // the import flow opens, and with 3 the sync branch runs.
                                if (all.size() < apiServers.length / 7) {
                                    tryImportConfig();
                                    canImport = false;

                                } else {
                                    // Rebuilds the list and marks it ready only on the first exact
                                    // match, and only while no user preference is saved yet.
                                    if (apiServers != null && !profilesReady && !configLoaded && all.size() == apiServers.length / 7 && MainActivity.prefs.getString("user", "").equals("")) {
                                        configLoaded = true;
                                        refreshProfileList();
                                        profilesReady = true;
                                    }
                                    if(MainActivity.serverAddress.length()>0 && ICSOpenVPNApplication.autoConnect) {
                                        ICSOpenVPNApplication.autoConnect = false; //auto connect
                                        connectButton.performClick();
                                    }
                                }
                            }
                        }

                    });
                }
            } catch (Exception e) {
                // Errors go to standard output, and the task still returns normally.
                System.out.println(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Sets the profile preference to true after every run, whether or not anything was
            // loaded.
            MainActivity.prefsEditor.putBoolean("profile", true);
            MainActivity.prefsEditor.commit();

        }

    }

}
