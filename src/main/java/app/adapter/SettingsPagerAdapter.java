/*
 * Builds pages lazily. addTab records a title resource and a fragment class in two parallel lists
 * and notifies the pager. getItem then creates the class through its no-argument constructor and
 * attaches the shared args given to setFragmentArgs. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT,
 * only the visible page is resumed and the others go no further than started.
 */
package app.adapter;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a ViewPager: each tab a new instance of its fragment class, given the shared args.
 */
public class SettingsPagerAdapter extends FragmentPagerAdapter {
    private final Context context;
    private final List<Integer> titles = new ArrayList<>();
    private final List<Class<? extends Fragment>> fragmentClasses = new ArrayList<>();
    private Bundle fragmentArgs;

    public SettingsPagerAdapter(FragmentManager fm, Context context) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    public void setFragmentArgs(Bundle args) {
        // Set this before the pages are created. Fragments that already exist keep the arguments
        // they were given.
        fragmentArgs = args;
    }

    public void addTab(int titleRes, Class<? extends Fragment> fragmentClass) {
        titles.add(titleRes);
        fragmentClasses.add(fragmentClass);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        try {
            // newInstance needs a public no-argument constructor. A missing one comes out as an
            // IllegalStateException that wraps the reflective error.
            Fragment fragment = fragmentClasses.get(position).newInstance();
            if (fragmentArgs != null)
                fragment.setArguments(fragmentArgs);
            return fragment;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getCount() {
        return fragmentClasses.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(titles.get(position));
    }
}
