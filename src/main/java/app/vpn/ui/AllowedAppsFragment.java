/*
 * Builds its view in code. It looks up the profile by the <package>.profileUUID argument, then
 * adds one check box per installed application, checked when that package is in allowedApps. Each
 * toggle updates the set and rewrites the profile file at once. With no argument, or no profile
 * for the UUID, the scroll view is empty.
 */
package app.vpn.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.evverio.core.ProfileManager;

import app.profile.VpnProfile;

/**
 * The installed apps, a check box each: the checked ones use the profile's VPN.
 */
public class AllowedAppsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String uuid = getArguments() == null ? null : getArguments().getString(requireActivity().getPackageName() + ".profileUUID");
        VpnProfile profile = ProfileManager.get(requireActivity(), uuid);
        PackageManager pm = requireActivity().getPackageManager();
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        if (profile != null) {
            for (ApplicationInfo app : pm.getInstalledApplications(0)) {
                CheckBox box = new CheckBox(getActivity());
                box.setText(app.loadLabel(pm));
                box.setTag(app.packageName);
                box.setChecked(profile.allowedApps.contains(app.packageName));
                // The lambda changes the same profile object that ProfileManager keeps in its map,
                // so the in-memory profile changes along with the file.
                box.setOnCheckedChangeListener((button, checked) -> {
                    if (checked)
                        profile.allowedApps.add(app.packageName);
                    else
                        profile.allowedApps.remove(app.packageName);
                    // Only this profile's file is rewritten. The stored list of UUIDs stays as it
                    // is.
                    ProfileManager.saveProfile(button.getContext(), profile);
                });
                list.addView(box);
            }
        }
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(list);
        return scroll;
    }
}
