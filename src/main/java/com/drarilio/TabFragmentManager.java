/*
 * Maps tab positions to constant tag strings and builds a fresh fragment for a position. Index
 * constants must equal positions in the static tags list, since createFragment takes its tag from
 * that list and getPosition turns a tag back into an index for createFragment. The TV tab is
 * chosen from the premium profile at build time, so callers that see the account change must
 * rebuild it. The instance keeps only the activity used for that profile lookup.
 */
package com.drarilio;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.drarilio.account.Account;
import com.drarilio.blazeandroidlib.networking.premium.PremiumProfile;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class TabFragmentManager {

    /**
     * Pairs a new fragment with the tag that must be used when adding it to the fragment manager.
     */
    public static class TabFragment {
        final Fragment fragment;
        final String tag;

        public TabFragment(Fragment fragment, String tag) {
            this.fragment = fragment;
            this.tag = tag;
        }
    }

    /**
     * Each value is the position of its tag in the tags list, for example TAB_INDEX_TV is 4 and
     * tags.get(4) is "TV".
     */
    public static final int TAB_INDEX_SETTINGS = 0;
    public static final int TAB_INDEX_MY_FEED = 1;
    public static final int TAB_INDEX_DISCOVER = 2;
    public static final int TAB_INDEX_RADIO = 3;
    public static final int TAB_INDEX_TV = 4;
    public static final int TAB_INDEX_MY_ACCOUNT = 5;
    public static final int TAB_INDEX_MORE = 6;

    public static final String TAB_NAME_MY_FEED= "News";
    public static final String TAB_NAME_RADIO = "Radio";
    public static final String TAB_NAME_TV = "TV";
    public static final String TAB_NAME_DISCOVER = "Channels";
    public static final String TAB_NAME_MY_ACCOUNT = "My Account";
    public static final String TAB_NAME_MORE = "More";
    public static final String TAB_NAME_SETTINGS = "Settings";

    private Activity activity;

    public TabFragmentManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * tags stay constant but fragments can be recreated at any time
     */
    private static final ArrayList<String> tags = new ArrayList<>();
    static {

        // Adding order sets each tag's position, so it must match the TAB_INDEX values above.
        tags.add(TAB_NAME_SETTINGS);
        tags.add(TAB_NAME_MY_FEED);
        tags.add(TAB_NAME_DISCOVER);
        tags.add(TAB_NAME_RADIO);
        tags.add(TAB_NAME_TV);
        tags.add(TAB_NAME_MY_ACCOUNT);
        tags.add(TAB_NAME_MORE);
    }
    /**
     * Builds a new fragment on every call; no instances are cached here.
     */
    TabFragment createFragment(int tabIndex) {
        Fragment fragment;
        switch (tabIndex) {
            case TAB_INDEX_MY_FEED:
                fragment = NewsGridActivity.newInstance();
                break;
            case TAB_INDEX_RADIO:
                fragment = RadioFragment.newInstance();
                break;
            case TAB_INDEX_TV:
                PremiumProfile profile = Account.getInstance().getPremiumProfile(activity);
                // With no stored profile, or one that is not premium, the TV tab gets the
                // logged-out screen instead of the live player.
                if (profile == null || !profile.isPremium()) {
                    fragment = TvLoggedOutFragment.newInstance();
                } else {
                    fragment = TvLivePlayerFragment.newInstance();
                }
                break;
            case TAB_INDEX_DISCOVER:
                fragment = ChannelFragment.newInstance();
                break;
            case TAB_INDEX_MY_ACCOUNT:
                fragment = MyAccountFragment.newInstance();
                break;
            case TAB_INDEX_MORE:
                fragment = MoreFragment.newInstance();
                break;
            case TAB_INDEX_SETTINGS:
                fragment = SettingsFragment.newInstance();
                break;
            // Any other index, including the -1 that getPosition returns for an unknown tag,
            // throws before tags.get is reached.
            default:
                throw new InvalidParameterException("bad tab index");
        }
        return new TabFragment(fragment, tags.get(tabIndex));
    }

    /**
     * An index outside 0 to 6 throws IndexOutOfBoundsException from the list.
     */
    String getTag(int tabIndex) {
        return tags.get(tabIndex);
    }
    /**
     * Returns -1 for an unknown tag; tags are matched by equals, so "Radio" gives 3.
     */
    public int getPosition(String tag){
        return tags.indexOf(tag);
    }
}
