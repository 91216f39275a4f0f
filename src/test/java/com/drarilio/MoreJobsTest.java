/*
 * Robolectric tests of the More tab's rows, of the web page screen opened from the join screen,
 * and of the main screen rebuilding its TV tab after a login, a paid upgrade or a logout made on
 * other screens. setUp builds a fresh main screen for each test. tab returns the view of a tagged
 * tab fragment, tapRow returns the intent started by a row, and logInFrom pauses the main screen
 * while a login screen logs in, then resumes it. Alerts are read as one string of title, message
 * and button labels joined by " | ", and answered by button through the AccountJobsTest helpers.
 */
package com.drarilio;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.drarilio.account.Account;
import com.drarilio.account.JoinActivity;
import com.drarilio.account.LoginActivity;
import com.drarilio.account.SubscribeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static com.drarilio.account.AccountJobsTest.answerAlert;
import static com.drarilio.account.AccountJobsTest.assertAlert;
import static com.drarilio.account.AccountJobsTest.awaitAlert;
import static com.drarilio.account.AccountJobsTest.fillAddress;
import static com.drarilio.account.AccountJobsTest.fillCard;
import static com.drarilio.account.AccountJobsTest.payBills;
import static com.drarilio.account.AccountJobsTest.tap;
import static com.drarilio.account.AccountJobsTest.tapToStart;
import static com.drarilio.account.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 22 (More), 23 (web page screen) and 24 (the main screen follows a login, upgrade or
 * logout made elsewhere).
 */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    /**
     * Kept so tests can pause and resume the main screen around the screens that cover it.
     */
    private ActivityController<DrariLioActivity> controller;
    private DrariLioActivity main;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        controller = Robolectric.buildActivity(DrariLioActivity.class).setup();
        main = controller.get();
    }

    /**
     * Idling the looper lets the tab switch finish, so findFragmentByTag finds the fragment and
     * its view is attached.
     */
    private View tab(int id, String tag) {
        ((BottomNavigationView) main.findViewById(R.id.bottomBar)).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * getNextStartedActivity consumes the recorded intent, so each call returns the intent from
     * this tap only, or null if the tap started nothing.
     */
    private Intent tapRow(View more, int id) {
        more.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Logs in as reader on the login screen that the tap on id in root opens, the main screen
     * paused meanwhile, as when the login screen covers it.
     */
    private void logInFrom(View root, int id) throws Exception {
        // Pausing first mirrors the main screen going into the background; the resume and idle at
        // the end are what let it react to the new login.
        controller.pause();
        LoginActivity login = tapToStart(main, root, id, LoginActivity.class);
        type(login, R.id.email_edit_text, "reader@example.com");
        type(login, R.id.password_edit_text, "reader123");
        tap(login, R.id.login_button);
        // The success alert is checked while the main screen is still paused, before it resumes.
        assertAlert("Login Successful | Ok");
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void moreRowsOpenAccountLoginHelpCallShareAndRate() throws Exception {
        View more = tab(R.id.tab_more, "More");
        // While logged out, the rows read in exactly this order.
        assertEquals(Arrays.asList("Account", "Login", "Help", "Call Customer Support", "Share App", "Rate App"),
                AppTestSupport.visibleTexts(more));
        // Logged out, the Account row opens JoinActivity; once logged in, the same row opens
        // MyAccountActivity further down.
        assertEquals(JoinActivity.class.getName(), tapRow(more, R.id.account_view).getComponent().getClassName());
        assertEquals("http://www.brightside.example/help", tapRow(more, R.id.help_view).getDataString());

        // With telephony present and CALL_PHONE granted, the alert offers No and Call, and the
        // positive answer starts ACTION_CALL with a tel: URI of the number shown.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        more.findViewById(R.id.call_view).performClick();
        assertEquals("Call Customer Support | Reach us by phone at 1-800-555-0100 Monday through Friday from 9am to 6pm Central time. | No | Call",
                awaitAlert());
        answerAlert(DialogInterface.BUTTON_POSITIVE);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:1-800-555-0100", call.getDataString());

        // The share row starts an intent that wraps the actual share intent in EXTRA_INTENT, whose
        // EXTRA_TEXT is the store page link; the rate row opens the market: link.
        Intent share = tapRow(more, R.id.share_app_view).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.drarilio", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("market://details?id=com.drarilio", tapRow(more, R.id.rate_app_view).getDataString());

        // logged in, the rows name the account and log out after a confirmation
        logInFrom(more, R.id.logout_view);
        // After login the first three rows become Account, the signed-in email and Logout.
        assertEquals(Arrays.asList("Account", "reader@example.com", "Logout"), AppTestSupport.visibleTexts(more).subList(0, 3));
        assertEquals(MyAccountActivity.class.getName(), tapRow(more, R.id.account_view).getComponent().getClassName());
        tapRow(more, R.id.logout_view);
        assertEquals("Logout | Are you sure? | No | Yes", awaitAlert());
        // No keeps the login; a second tap answered with Yes logs out, and the rows go back to
        // Account and Login.
        answerAlert(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Account.getInstance().isLoggedIn(main));
        tapRow(more, R.id.logout_view);
        awaitAlert();
        answerAlert(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Account.getInstance().isLoggedIn(main));
        assertEquals(Arrays.asList("Account", "Login"), AppTestSupport.visibleTexts(more).subList(0, 2));
    }

    @Test
    public void webPageScreenShowsTheGivenPageWithItsTitle() throws Exception {
        View more = tab(R.id.tab_more, "More");
        JoinActivity join = tapToStart(main, more, R.id.account_view, JoinActivity.class);
        WebViewActivity page = tapToStart(join, join.getWindow().getDecorView(), R.id.privacy_button, WebViewActivity.class);
        View toolbar = page.getSupportActionBar().getCustomView();
        assertEquals(Arrays.asList("Privacy Policy"), AppTestSupport.visibleTexts(toolbar));
        // The toolbar is the action bar's custom view: it shows the page title, hides the share
        // icon, and its back icon finishes the screen.
        assertEquals(View.GONE, toolbar.findViewById(R.id.share_image_view).getVisibility());
        WebView web = (WebView) page.findViewById(R.id.web_view);
        assertEquals("http://news-site.example/privacy", shadowOf(web).getLastLoadedUrl());
        toolbar.findViewById(R.id.back_image_view).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void loginUpgradeAndLogoutElsewhereRebuildTheTvTab() throws Exception {
        // Logged out, the TV tab holds a TvLoggedOutFragment.
        View tv = tab(R.id.tab_tv, "TV");
        Fragment loggedOut = main.getSupportFragmentManager().findFragmentByTag("TV");
        assertTrue(loggedOut instanceof TvLoggedOutFragment);

        // a login from the TV tab's button: back on the main screen, the tab is built anew
        logInFrom(tv, R.id.login_button);
        Fragment free = main.getSupportFragmentManager().findFragmentByTag("TV");
        // After the login the TV fragment is a new instance, yet still the logged-out type, since
        // this account has no subscription.
        assertNotSame(loggedOut, free);
        assertTrue(free instanceof TvLoggedOutFragment);

        // a paid upgrade from its free trial button: the tab becomes the premium one
        controller.pause();
        SubscribeActivity subscribe = tapToStart(main, free.getView(), R.id.free_trial_button, SubscribeActivity.class);
        fillAddress(subscribe);
        tap(subscribe, R.id.continue_button);
        // Continue without the terms box checked gives the terms alert; once checked, Continue
        // moves on to the card details.
        assertAlert("You must agree to the Terms and Privacy Policy to continue. | Ok");
        ((CheckBox) subscribe.findViewById(R.id.terms_check_box)).setChecked(true);
        tap(subscribe, R.id.continue_button);
        fillCard(subscribe, "4242424242424242");
        // payBills lets the stub server accept this payment, so the next Continue succeeds.
        payBills();
        tap(subscribe, R.id.continue_button);
        assertAlert("Registration Successful | Thank you for subscribing to AcmeTv. | Ok");
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Once resumed, the main screen has swapped the TV tab for the live player.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("TV") instanceof TvLivePlayerFragment);

        // a logout on the More tab: the TV tab is the logged-out one again
        tapRow(tab(R.id.tab_more, "More"), R.id.logout_view);
        awaitAlert();
        answerAlert(DialogInterface.BUTTON_POSITIVE);
        tab(R.id.tab_tv, "TV");
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("TV") instanceof TvLoggedOutFragment);
    }

    @Test
    public void callSupportAndRateAppFollowWhatTheDeviceHas() throws Exception {
        View more = tab(R.id.tab_more, "More");
        // no phone: the number only
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        more.findViewById(R.id.call_view).performClick();
        assertTrue(awaitAlert().endsWith("Central time. | OK"));
        answerAlert(DialogInterface.BUTTON_NEGATIVE);

        // a phone without the permission yet: Call asks for it and calls no one
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        more.findViewById(R.id.call_view).performClick();
        awaitAlert();
        answerAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());
        // the answer reaches the More tab, which then places the call
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The request code is read back from the recorded request, so the result answers exactly
        // what was asked; the result is delivered to the main activity, which must pass it on to
        // the More tab.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_CALL, shadowOf(main).getNextStartedActivity().getAction());

        // no store app: the store's web page
        shadowOf(main.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.drarilio"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, browser);
        assertEquals(web.getDataString(), tapRow(more, R.id.rate_app_view).getDataString());
    }
}
