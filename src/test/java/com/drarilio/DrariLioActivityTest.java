/*
 * Robolectric tests of DrariLioActivity, the main screen. They check the bottom bar's titles and
 * its first selected tab, and that the news grid fills from the first news page held in
 * APICachedData. They also check that tab fragments found by tag are kept and shown or hidden
 * rather than replaced, even across a recreate. The last test checks that a stored premium login
 * whose subscription was cancelled on the server ends logged out once the main screen starts. The
 * tab helper clicks a bottom-bar item and drains the main looper, so each fragment change is
 * applied before the test looks up fragments by tag.
 */
package com.drarilio;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.drarilio.account.Account;
import com.drarilio.account.AccountJobsTest;
import com.drarilio.blazeandroidlib.networking.APICachedData;
import com.drarilio.blazeandroidlib.networking.premium.APIFactoryPremium;
import com.drarilio.blazeandroidlib.networking.premium.PremiumAPI;
import com.drarilio.blazeandroidlib.networking.premium.PremiumSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1: the main screen starts with its bottom bar and shows the news from the server first; its
 * tabs are switched by hiding and showing them.
 */
@RunWith(RobolectricTestRunner.class)
public class DrariLioActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the shared AppTestSupport setup.
        AppTestSupport.setUp();
    }

    @Test
    public void mainScreenShowsBottomBarAndNewsFromServer() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so the bottom bar
        // and grid exist before they are read.
        ActivityController<DrariLioActivity> controller = Robolectric.buildActivity(DrariLioActivity.class).setup();
        final DrariLioActivity activity = controller.get();

        BottomNavigationView bottomBar = (BottomNavigationView) activity.findViewById(R.id.bottomBar);
        Menu menu = bottomBar.getMenu();
        // Titles are compared by position, so the menu order is under test as well as the wording:
        // item i must carry titles[i].
        String[] titles = {"News", "Radio", "TV", "Channels", "More"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());
        }
        // News is the tab selected when the screen first opens.
        assertEquals(R.id.tab_news, bottomBar.getSelectedItemId());

        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // The grid fills asynchronously; the condition handed to waitUntil becomes true once the
        // adapter holds at least one item.
        AppTestSupport.waitUntil("the first news page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getItemCount() > 0;
            }
        });
        // The first page holds 20 items, and the grid shows this cached list: the first item's
        // post_title must be among the grid's visible texts.
        assertEquals(20, APICachedData.getData().newsItemList.size());
        String firstTitle = APICachedData.getData().newsItemList.get(0).post_title;
        assertTrue(AppTestSupport.visibleTexts(grid).contains(firstTitle));
    }

    @Test
    public void tabsKeepTheirScreensAndOnlyTheChosenOneShowsAfterARecreate() throws Exception {
        ActivityController<DrariLioActivity> controller = Robolectric.buildActivity(DrariLioActivity.class).setup();
        // Radio is opened, left for News and opened again; the same fragment instance must still
        // sit under the tag "Radio", which shows the tab was hidden and shown rather than rebuilt.
        tab(controller.get(), R.id.tab_radio);
        Fragment radio = controller.get().getSupportFragmentManager().findFragmentByTag("Radio");
        tab(controller.get(), R.id.tab_news);
        tab(controller.get(), R.id.tab_radio);
        assertSame(radio, controller.get().getSupportFragmentManager().findFragmentByTag("Radio"));

        // recreate destroys and rebuilds the activity; choosing TV afterwards must leave the
        // restored Radio fragment hidden and TV shown, so only the chosen tab is visible.
        controller.recreate();
        tab(controller.get(), R.id.tab_tv);
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        assertTrue(fragments.findFragmentByTag("Radio").isHidden());
        assertFalse(fragments.findFragmentByTag("TV").isHidden());
    }

    /**
     * Clicks the item with that id inside the bottom bar, then idles the main looper so work
     * queued by the click runs before the caller checks fragments.
     */
    private static void tab(DrariLioActivity activity, int id) {
        activity.findViewById(R.id.bottomBar).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedPremiumLoginIsLoggedOutWhenServerSaysItIsNoLongerPremium() throws Exception {
        // the viewer, premium by a paid upgrade that test code allows, logged in on this device
        final Activity context = Robolectric.buildActivity(Activity.class).create().get();
        // The login is set up straight through the premium API and Account rather than through the
        // login screen.
        PremiumAPI api = APIFactoryPremium.getAPI(context);
        PremiumSession session = api.login("viewer@example.com", "viewer123").execute().body();
        // logInPremium keeps the session and password, and getPremiumApiToken then gives the
        // authorization passed to every later API call.
        Account.getInstance().logInPremium(context, session, "viewer123");
        String authorization = Account.getInstance().getPremiumApiToken(context);
        // payBills lets the stub server take the payment; the upgrade only reports subscribed
        // after it.
        AccountJobsTest.payBills();
        assertTrue(api.upgrade(authorization, "1", "1", "tok_test", "Visa", "4242", "12", "2030").execute().body().subscribed);
        // The profile is stored after the upgrade so that Account reports premium on this device,
        // as the next line asserts.
        Account.getInstance().storePremiumProfile(context, api.getProfile(authorization).execute().body());
        assertTrue(Account.getInstance().isPremium(context));
        // then cancelled elsewhere, within the refund period
        assertTrue(api.cancelSubscription(authorization).execute().body().refund);

        // Starting the main screen is what triggers the check; the test waits until Account
        // reports logged out, and then premium must be cleared too.
        Robolectric.buildActivity(DrariLioActivity.class).setup();
        AppTestSupport.waitUntil("the logout", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Account.getInstance().isLoggedIn(context);
            }
        });
        assertFalse(Account.getInstance().isPremium(context));
    }
}
