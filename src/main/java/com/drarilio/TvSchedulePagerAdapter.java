/*
 * Supplies the two schedule tabs to a ViewPager and keeps a map from position to the live
 * fragment, so other code can reach it through findFragment. getItem creates fragments lazily,
 * destroyItem removes them from the map, and notifyDataSetChanged tells each stored fragment
 * implementing FragmentUpdateInterface to refresh.
 */
package com.drarilio;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.drarilio.helper.FragmentUpdateInterface;

import java.util.HashMap;
import java.util.Map;

public class TvSchedulePagerAdapter  extends FragmentStatePagerAdapter {
    int numOfTabs;
    private HashMap<Integer, Fragment> storedItems = new HashMap<Integer, Fragment>();

    public TvSchedulePagerAdapter(FragmentManager fm, int numOfTabs) {
        super(fm);
        this.numOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // A stored fragment is reused; only positions 0 and 1 build a new one, and any other
        // position returns null.
        Fragment schedulePage = storedItems.get(position);
        if (schedulePage == null) {
            switch (position) {
                case 0: { TvShowsRecentFragment tab1 = TvShowsRecentFragment.newInstance();
                    storedItems.put(position, tab1);
                    schedulePage = tab1; }
                    break;
                case 1: { TvShowsFullFragment tab2 = TvShowsFullFragment.newInstance();
                    storedItems.put(position, tab2);
                    schedulePage = tab2; }
                    break;
            }
        }
        return schedulePage;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Dropping the entry keeps findFragment from returning a fragment the pager has already
        // destroyed.
        storedItems.remove(position);
    }

    @Override
    public int getCount() {
        return this.numOfTabs;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged, so
        // pages are destroyed and rebuilt through getItem.
        return POSITION_NONE;
    }

    @Nullable
    public Fragment findFragment(int i) {
        return storedItems.get(i);
    }

    @Override
    public void notifyDataSetChanged() {
        // Stored fragments are refreshed before super triggers the pager's own update.
        for (Map.Entry<Integer, Fragment> entry : storedItems.entrySet()) {
            Fragment fragment = entry.getValue();
            if (fragment instanceof FragmentUpdateInterface) {
                ((FragmentUpdateInterface) fragment).updateItems();
            }
        }

        super.notifyDataSetChanged();
    }

}
