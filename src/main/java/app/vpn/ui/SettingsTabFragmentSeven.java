/*
 * A fragment page with no code of its own, so it creates no view.
 */
package app.vpn.ui;

import androidx.fragment.app.Fragment;

public class SettingsTabFragmentSeven extends Fragment {
}
