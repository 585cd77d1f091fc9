// Stand-in support shared by the ad SDK stand-ins (Google Mobile Ads, Audience Network, AppLovin MAX):
// no ad network is reachable here, so a load is answered on the main thread by the device's network state.
package adstub;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public final class AdStub {
    public static final long DELAY_MS = 100;

    private AdStub() {
    }

    /** Runs onLoaded later on the main thread, or onFailed with a message when the device is offline. */
    public static void load(Context context, String adUnitId, Runnable onLoaded, java.util.function.Consumer<String> onFailed) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean online = info != null && info.isConnected();
        later(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) onFailed.accept("No ad unit id");
            else if (!online) onFailed.accept("No network connection");
            else onLoaded.run();
        });
    }

    public static void later(Runnable r) {
        new Handler(Looper.getMainLooper()).postDelayed(r, DELAY_MS);
    }
}
