/*
 * Supplies four account fragments to a ViewPager, one per tab, and keeps a map from position to
 * each live fragment so other code can reach a tab through findFragment. getItem creates pages,
 * instantiateItem also records pages that FragmentStatePagerAdapter restores from saved state, and
 * destroyItem removes entries. As a result, the map holds only pages the pager currently has.
 */
package com.drarilio;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.HashMap;

public class MyAccountPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Maps each position to the fragment the pager holds now; if a position is missing,
     * findFragment returns null.
     */
    private HashMap<Integer, Fragment> storedItems;

    /**
     * Tab count reported by getCount; getItem knows positions 0 to 3 and returns null for any
     * other.
     */
    int numOfTabs;

    public MyAccountPagerAdapter(FragmentManager fm, int numOfTabs) {
        super(fm);
        this.storedItems = new HashMap<>();
        this.numOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                AccountPlanFragment tab1 = AccountPlanFragment.newInstance();
                storedItems.put(position, tab1);
                return tab1;
            case 1:
                AccountInfoFragment tab2 = AccountInfoFragment.newInstance();
                storedItems.put(position, tab2);
                return tab2;
            case 2:
                AccountPasswordFragment tab3 = AccountPasswordFragment.newInstance();
                storedItems.put(position, tab3);
                return tab3;
            case 3:
                AccountEmailFragment tab4 = AccountEmailFragment.newInstance();
                storedItems.put(position, tab4);
                return tab4;
            default:
                return null;
        }
    }

    // Records restored pages too, for which getItem is not called.
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        storedItems.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        storedItems.remove(position);
    }

    @Override
    public int getCount() {
        return numOfTabs;
    }

    /**
     * Returns null for a position the pager has not created yet or has already destroyed, such as
     * a page scrolled well off-screen.
     */
    public Fragment findFragment(int position) {
        return storedItems.get(position);
    }
}
