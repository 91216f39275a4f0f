/*
 * The app's main tabbed screen, where the bottom bar swaps one fragment at a time into
 * fragment_container by hiding the one last shown and showing or lazily adding the chosen one,
 * built through TabFragmentManager under its constant tags. previousFragment is the shared state
 * that tells showTabItem, reloadFragment and updateLoggedInState which tab is on screen. Login and
 * premium flags saved on the Account singleton in onCreate are compared again in each onResume, so
 * the TV and My Account tabs are rebuilt when either changes. The audio controls are shown or
 * hidden in onPostResume from the selected tab and the playback state of PodcastService, which is
 * bound there and unbound in onPause.
 */
package com.drarilio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.longtailvideo.jwplayer.cast.CastManager;
import com.drarilio.account.Account;
import com.drarilio.account.JoinActivity;
import com.drarilio.blazeandroidlib.networking.premium.APIFactoryPremium;
import com.drarilio.blazeandroidlib.networking.premium.PremiumProfile;

import retrofit2.Call;
import retrofit2.Response;

public class DrariLioActivity extends AudioControlsBaseActivity  {

    /**
     * The fragment now visible in the container: it is hidden at the next tab switch, and its tag
     * decides whether reloadFragment must re-add a tab. It stays null after a restore in which no
     * container fragment is visible.
     */
    private Fragment previousFragment;
    /**
     * Holds this activity so that building the TV tab can read the stored premium profile.
     */
    private final TabFragmentManager tabFragmentManager = new TabFragmentManager(this);
    /**
     * Assigned only when audioConnection connects; until then null, which onPostResume and
     * showTabItem check before asking it about playback.
     */
    private PodcastService podcastService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // A boolean resource, so some device configurations can lock the screen to portrait and
        // others leave rotation free.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        UtilitiesAnalytics.logAnalyticsScreen(this, "News Grid");

        CastManager.initialize(this);
        setContentView(R.layout.activity_the_blaze);

        BottomNavigationView bottomBar = (BottomNavigationView) findViewById(R.id.bottomBar);

        bottomBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Each known tab logs its screen name and then shows the matching menu item;
                // returning true, as the listener contract reads it, marks the tapped item as
                // selected.
                switch (item.getItemId()){
                    case R.id.tab_news:
                        UtilitiesAnalytics.logAnalyticsScreen(DrariLioActivity.this, "News Grid");
                        showTabItem(DrawerMenuAdapter.MenuItem.NEWS);
                        break;
                    case R.id.tab_radio:
                        UtilitiesAnalytics.logAnalyticsScreen(DrariLioActivity.this, "Radio Schedule");
                        showTabItem(DrawerMenuAdapter.MenuItem.RADIO);
                        break;
                    case R.id.tab_tv:
                        UtilitiesAnalytics.logAnalyticsScreen(DrariLioActivity.this, "TV Schedule");
                        showTabItem(DrawerMenuAdapter.MenuItem.TV);
                        break;
                    case R.id.tab_channels:
                        UtilitiesAnalytics.logAnalyticsScreen(DrariLioActivity.this, "Channels");
                        showTabItem(DrawerMenuAdapter.MenuItem.CHANNELS);
                        break;
                    case R.id.tab_more:
                        UtilitiesAnalytics.logAnalyticsScreen(DrariLioActivity.this, "More Menu");
                        showTabItem(DrawerMenuAdapter.MenuItem.MORE);
                        break;
                    // An id with no case does nothing, but the method still returns true.
                    default:
                        break;

                }
                return true;
            }
        });


        //if the user is still logged in, refresh their profile.
        Account account = Account.getInstance();
        // Only logged-in premium users are refreshed, because the response can demote them and log
        // them out.
        if(account.isLoggedIn(this) && account.isPremium(this))
        {
            startProfileRequest();
        }

        // A fresh start adds the News tab (index 1, tag "News"); after a restore the fragment
        // manager has already re-added the old fragments, so adding again would stack a second
        // copy.
        if (savedInstanceState == null) {
            TabFragmentManager.TabFragment tabFragment = tabFragmentManager.createFragment(TabFragmentManager.TAB_INDEX_MY_FEED);
            previousFragment = tabFragment.fragment;
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, tabFragment.fragment, tabFragment.tag)
                    .commit();
            // Commits can be async so replacements may not be immediate
        } else {
            // The restored tab that shows is the one to hide when another is chosen.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                // Null entries are skipped, and only the visible fragment in this container is
                // taken; if several qualify, the last one in the list wins.
                if (fragment != null && fragment.getId() == R.id.fragment_container && !fragment.isHidden()) {
                    previousFragment = fragment;
                }
            }
        }



        // remember the current logged in state...
        Account.getInstance().previouslyLoggedIn = Account.getInstance().isLoggedIn(this);
        // ...and whether the user is a free subscriber
        Account.getInstance().previouslyFreeSubscriber = !Account.getInstance().isPremium(this);


    }



    @Override
    public void onResume() {
        super.onResume();
        // Compares the state saved in onCreate, or at the last rebuild, with the current state. This
        // lets the TV and My Account tabs reflect a login or upgrade made in another activity.
        updateLoggedInState();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // The selected bottom bar item decides whether the controls are needed even with nothing
        // playing.
        BottomNavigationView bottomBar = (BottomNavigationView) findViewById(R.id.bottomBar);

        boolean isRadio = (bottomBar.getSelectedItemId() == R.id.tab_radio);

        audio_controls_fragment.setRadioScreen(isRadio);

        // Once bound, controls are hidden only when nothing plays and the Radio tab is not
        // selected; playback on the News tab, for example, keeps them shown.
        if (podcastService != null){

            if (!podcastService.isPlaying() && !isRadio) {
                getSupportFragmentManager().beginTransaction().hide(audio_controls_fragment).commit();
            } else {
                getSupportFragmentManager().beginTransaction().show(audio_controls_fragment).commit();
            }
        } else {
            // startService keeps the service alive apart from this binding, while bindService
            // reports back later through audioConnection, which shows the controls if playback is
            // already running.
            Intent playIntent = new Intent(this, PodcastService.class);
            startService(playIntent);
            try {
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {}

            // The Radio tab shows the controls at once, without waiting for the connection.
            if (isRadio){
                getSupportFragmentManager().beginTransaction().show(audio_controls_fragment).commit();
            }
        }
    }

    /**
     * Receives the PodcastService instance once the bind made in onPostResume completes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        PodcastService.PodcastBinder binder;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (PodcastService.PodcastBinder) service;
            //get service
            podcastService = binder.getService();

            // Shows the controls when the service is already playing on connect; it never hides
            // them here.
            if (podcastService.isPlaying()){
                getSupportFragmentManager().beginTransaction().show(audio_controls_fragment).commit();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };


    /**
     * Called from onResume; a change made in another activity, such as a login from JoinActivity,
     * is noticed here.
     */
    public void updateLoggedInState()
    {
        // Fires when login state flipped either way, or when a user who was free at the last
        // snapshot is now premium; a premium user who turns free but stays logged in does not
        // match.
        if(     Account.getInstance().previouslyLoggedIn != Account.getInstance().isLoggedIn(this)
                || (Account.getInstance().previouslyFreeSubscriber && Account.getInstance().isPremium(this))){
            // Login or premium state changed, so the "TV" and "My Account" fragments are reloaded.
            reloadFragment(TabFragmentManager.TAB_NAME_TV);
            // Both tags are reloaded; each one is re-added right away only if it is the tab on
            // screen.
            reloadFragment(TabFragmentManager.TAB_NAME_MY_ACCOUNT);
            // the rebuilt tabs follow the current state, which later changes are compared with
            Account.getInstance().previouslyLoggedIn = Account.getInstance().isLoggedIn(this);
            // The snapshot is reset to the current state, so the same change does not trigger a
            // second rebuild on the next resume.
            Account.getInstance().previouslyFreeSubscriber = !Account.getInstance().isPremium(this);

            //leave the My Account tab if it was the one last shown
            if (previousFragment != null
                    && previousFragment.getTag().equals(TabFragmentManager.TAB_NAME_MY_ACCOUNT)) {
                // reloadFragment has just set previousFragment to a new My Account instance with
                // the same tag, so this check sends the user to News after any such change.
                showTabItem(DrawerMenuAdapter.MenuItem.NEWS);
            }
        }
    }
    /**
     * Drops the fragment with this tag so that a later showTabItem builds a new one for the
     * current account state; if it was the visible tab, a new instance is added in a second
     * transaction so the container is not left empty.
     */
    private void reloadFragment(String fragmentTag){
        // re-load fragmentWithLoginState if it's already in the fragment_container
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment != null)
            ft.remove(fragment);
        ft.commit();

        // previousFragment may be the instance just removed, but its tag is unchanged, which is
        // what this comparison relies on.
        if (previousFragment != null && previousFragment.getTag().equals(fragmentTag)){

            FragmentTransaction ft2 = fragmentManager.beginTransaction();

            // For example "TV" gives position 4, and createFragment(4) picks the live player or
            // the logged-out screen from the profile stored at this moment.
            int position = tabFragmentManager.getPosition(fragmentTag);
            fragment = tabFragmentManager.createFragment(position).fragment;
            ft2.add(R.id.fragment_container, fragment, fragmentTag);
            ft2.show(fragment);
            ft2.commit();

            previousFragment = fragment;
        }
    }


    private void showTabItem(DrawerMenuAdapter.MenuItem menuItem) {

        // My Account while logged out opens the join screen instead of switching, and
        // previousFragment keeps pointing at the current tab.
        if (menuItem == DrawerMenuAdapter.MenuItem.MYACCOUNT && !Account.getInstance().isLoggedIn(DrariLioActivity.this)) {
            // If not logged in then start Join UI

            Intent intent = JoinActivity.newIntent(this);
            startActivity(intent);
        }
        else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The menu item's tag must be one of TabFragmentManager's tags; otherwise getPosition
            // returns -1 and createFragment throws InvalidParameterException.
            String fragmentTag = menuItem.getFragmentTag();

            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
            // A tab is built on its first visit only; later visits reuse the hidden instance, so
            // it keeps its scroll position and loaded data.
            if (fragment == null) {
                int position = tabFragmentManager.getPosition(fragmentTag);
                fragment = tabFragmentManager.createFragment(position).fragment;
                ft.add(R.id.fragment_container, fragment, fragmentTag);
            }

            // Also hide any other fragment
            if (previousFragment != null) {
                // Reselecting the tab already shown hides and shows the same fragment in one
                // transaction, and it receives fragmentUnselected and then fragmentSelected.
                ft.hide(previousFragment);


                if (previousFragment instanceof BaseFragment)
                {
                    BaseFragment baseFragment = (BaseFragment)previousFragment;
                    baseFragment.fragmentUnselected();
                }
            }
            ft.show(fragment);
            // The commit may run later, but previousFragment is updated at once, so the next
            // switch hides the right fragment.
            ft.commit();
            previousFragment = fragment;

            if (fragment instanceof  BaseFragment)
            {
                BaseFragment baseFragment = (BaseFragment)fragment;
                baseFragment.fragmentSelected();
            }

            // Playback is reported as false while the service is not yet bound.
            setRadio(menuItem == DrawerMenuAdapter.MenuItem.RADIO,
                    podcastService != null && podcastService.isPlaying());
        }

    }

    /**
     * Pairs with the bindService call in onPostResume; the exception thrown by unbinding a
     * connection that is not registered is swallowed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            unbindService(audioConnection);
        } catch (Exception e){

        }
    }

    //on app start, refreshes the stored profile of a logged in premium user
    //and forces a logout if the account is no longer premium.
    private void startProfileRequest() {
        // The stored premium API token is sent as the authorization value of the profile request.
        String authorization =  Account.getInstance().getPremiumApiToken(this);

        Call<PremiumProfile> getProfileCall = APIFactoryPremium.getAPI(this).getProfile(authorization);

        retrofit2.Callback<PremiumProfile> getProfileCallback = new retrofit2.Callback<PremiumProfile>() {
            @Override
            public void onResponse(Call<PremiumProfile> call, Response<PremiumProfile> response) {
                // The body is stored as is, then isPremium is read back from the stored profile,
                // and a user no longer premium is logged out.
                PremiumProfile profile = response.body();
                Account.getInstance().storePremiumProfile(DrariLioActivity.this, profile);
                if(Account.getInstance().isPremium(DrariLioActivity.this) == false)
                {
                    Account.getInstance().logOut(DrariLioActivity.this);
                }

            }

            // A failed request leaves the stored profile and the login untouched.
            @Override
            public void onFailure(Call<PremiumProfile> call, Throwable t) {

            }
        };
        // Runs asynchronously; on Android, Retrofit delivers both callbacks on the main thread.
        getProfileCall.enqueue(getProfileCallback);
    }

}
