/*
 * Robolectric tests that drive the account screens from where the main activity opens them: login,
 * join and forgot password from the More tab, and subscribe from the TV tab. Each test checks the
 * alerts each screen raises and the state Account keeps afterwards. The static helpers work as a
 * chain: mainOnTab builds the main screen and switches tabs, tapToStart turns a tap's recorded
 * intent into the next live activity, type and tap stand in for the user, and awaitAlert and
 * assertAlert read and dismiss the alert that follows. An alert must be answered before the next
 * one is awaited, because awaitAlert accepts whatever AlertDialog is latest and still showing.
 */
package com.drarilio.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.drarilio.AppTestSupport;
import com.drarilio.DrariLioActivity;
import com.drarilio.R;
import com.drarilio.WebViewActivity;
import com.drarilio.blazeandroidlib.networking.premium.APIFactoryPremium;
import com.drarilio.blazeandroidlib.networking.premium.PremiumProfile;
import com.drarilio.stubs.server.Billing;
import com.drarilio.stubs.server.StubsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 15 to 18: login, join, forgot password and subscribe, each from where the app starts it.
 * The static helpers serve MyAccountJobsTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * JUnit calls this before every test method, ahead of any activity being built.
     */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
    }

    /**
     * The main screen on the tab of that id, with its transactions done.
     */
    public static DrariLioActivity mainOnTab(int tabId) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are looked up.
        DrariLioActivity main = Robolectric.buildActivity(DrariLioActivity.class).setup().get();
        BottomNavigationView bottomBar = (BottomNavigationView) main.findViewById(R.id.bottomBar);
        bottomBar.findViewById(tabId).performClick();
        // The tab switch may leave fragment work queued on the main looper; running it here puts
        // the tab's views in the tree before callers search for them.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Taps the view of that id in from, and starts the activity that the tap started.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T tapToStart(Activity from, View root, int id, Class<T> type) {
        // The root is a parameter so callers can pass a decor view, which also reaches views
        // outside the content area, such as the action bar.
        root.findViewById(id).performClick();
        // Robolectric hands each recorded intent out once and returns null when the tap started
        // nothing, so a tap that opens no screen fails on the next line.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent lets the new screen read whatever extras the tap put
        // in it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * setText fills the field directly, with no key events, so only the field's text watchers see
     * the change.
     */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Assumes the view with this id exists in the activity's own content; a missing id throws a
     * NullPointerException.
     */
    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Waits for the alert that comes next and gives its texts: "title | message | Ok".
     */
    public static String awaitAlert() throws Exception {
        // Only a showing AlertDialog counts; any other dialog, or an alert already dismissed,
        // keeps the wait going.
        AppTestSupport.waitUntil("an alert", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof AlertDialog && dialog.isShowing();
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The texts come in view order, for example "Error | Please enter in your password. | Ok";
        // an alert with no title gives only two parts, as in "Login Successful | Ok".
        return TextUtils.join(" | ", AppTestSupport.visibleTexts(dialog.getWindow().getDecorView()));
    }

    /**
     * Taps the alert's button (DialogInterface.BUTTON_POSITIVE or _NEGATIVE), which closes it.
     */
    public static void answerAlert(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling after the tap runs anything the button's listener posted, so a screen that
        // finishes on Ok already reports isFinishing to the caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void assertAlert(String texts) throws Exception {
        // Compares the full joined text, so a change in title, message or button label fails the
        // test.
        assertEquals(texts, awaitAlert());
        answerAlert(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void loginFromMoreTabStoresTheProfile() throws Exception {
        DrariLioActivity main = mainOnTab(R.id.tab_more);
        // On the More tab, logout_view is the view that opens LoginActivity in this test.
        LoginActivity login = tapToStart(main, main.getWindow().getDecorView(), R.id.logout_view, LoginActivity.class);

        type(login, R.id.email_edit_text, "reader@example.com");
        tap(login, R.id.login_button);
        // With an email but no password, the screen's own check raises an Error alert.
        assertAlert("Error | Please enter in your password. | Ok");

        type(login, R.id.password_edit_text, "reader123");
        tap(login, R.id.login_button);
        // awaitAlert leaves the alert open, so the stored profile can be checked before Ok is
        // tapped; the screen finishes only once Ok is answered.
        assertEquals("Login Successful | Ok", awaitAlert());
        PremiumProfile profile = Account.getInstance().getPremiumProfile(login);
        assertEquals("reader@example.com", profile.email);
        assertEquals("Dana", profile.first_name);
        assertTrue(Account.getInstance().isLoggedIn(login));
        answerAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
    }

    @Test
    public void joinFromMoreTabRegistersAndLogsIn() throws Exception {
        DrariLioActivity main = mainOnTab(R.id.tab_more);
        JoinActivity join = tapToStart(main, main.getWindow().getDecorView(), R.id.account_view, JoinActivity.class);

        // The terms page opens as a WebViewActivity, and its action bar names it "Terms".
        WebViewActivity terms = tapToStart(join, join.getWindow().getDecorView(), R.id.terms_button, WebViewActivity.class);
        assertTrue(AppTestSupport.visibleTexts(terms.getSupportActionBar().getCustomView()).contains("Terms"));

        type(join, R.id.email_edit_text, "new@example.com");
        type(join, R.id.password_edit_text, "secret1");
        type(join, R.id.display_name_edit_text, "newcomer");
        tap(join, R.id.join_button);
        // With every field filled but the terms box unchecked, joining stops at this alert.
        assertAlert("Error | You must agree to the Terms of Use and Privacy Policy. | Ok");

        ((CheckBox) join.findViewById(R.id.terms_check_box)).setChecked(true);
        tap(join, R.id.join_button);
        assertAlert("Login Successful | Ok");
        assertEquals("new@example.com", Account.getInstance().getPremiumProfile(join).email);
        // A joined account is logged in but not premium.
        assertFalse(Account.getInstance().isPremium(join));
        assertTrue(join.isFinishing());
    }

    @Test
    public void forgotPasswordFromLoginSendsTheRequest() throws Exception {
        DrariLioActivity main = mainOnTab(R.id.tab_more);
        LoginActivity login = tapToStart(main, main.getWindow().getDecorView(), R.id.logout_view, LoginActivity.class);
        // Opening forgot password also finishes the login screen.
        ForgotPasswordActivity forgot = tapToStart(login, login.getWindow().getDecorView(), R.id.forgot_button, ForgotPasswordActivity.class);
        assertTrue(login.isFinishing());

        type(forgot, R.id.email_edit_text, "reader@example");
        tap(forgot, R.id.send_button);
        // This address fails the screen's own check and gets an Error title, unlike the server's
        // "Request Failed" below.
        assertAlert("Error | Please enter in a valid e-mail address. | Ok");

        type(forgot, R.id.email_edit_text, "nobody@example.com");
        tap(forgot, R.id.send_button);
        // The stub server refuses this address, and the screen stays open so the user can try
        // again.
        assertAlert("Request Failed | Please contact customer support. | Ok");
        assertFalse(forgot.isFinishing());

        type(forgot, R.id.email_edit_text, "reader@example.com");
        tap(forgot, R.id.send_button);
        assertAlert("Email Sent | Please check your email for instructions to complete the password reset process. | Ok");
        // A sent request closes the screen once the alert is answered.
        assertTrue(forgot.isFinishing());
    }

    /**
     * Fills the billing address of a UserDataLayout; the country's own listener fills the states.
     */
    public static void fillAddress(Activity activity) {
        // The country's listener fills the state list on the main looper, so the looper runs
        // before "Texas" is selected.
        type(activity, R.id.first_name_edit_text, "Ana");
        type(activity, R.id.last_name_edit_text, "Ruiz");
        type(activity, R.id.address1_edit_text, "1 Main St");
        type(activity, R.id.city_edit_text, "Austin");
        type(activity, R.id.zip_edit_text, "78701");
        type(activity, R.id.phone_edit_text, "5125550100");
        shadowOf(Looper.getMainLooper()).idle();
        ((BlazeSpinner) activity.findViewById(R.id.state_spinner)).select("Texas");
    }

    /**
     * Month 12 and year 2030 go through the screen's own spinners; only the number and CVV are
     * typed.
     */
    public static void fillCard(Activity activity, String number) {
        type(activity, R.id.card_number_edit_text, number);
        ((BlazeSpinner) activity.findViewById(R.id.credit_card_month_spinner)).select("12");
        ((BlazeSpinner) activity.findViewById(R.id.credit_card_year_spinner)).select("2030");
        type(activity, R.id.cvv_edit_text, "123");
    }

    public static void payBills() {
        // Replaces the stub server's billing with one whose charge answers true for any email,
        // source and amount; the field is static, so the change outlives this call.
        StubsServer.billing = new Billing() {
            @Override
            public Answer charge(String email, String source, String amount) {
                return new Answer(true, null);
            }
        };
    }

    @Test
    public void subscribeFromTvTabRegistersThenUpgradesOnlyWhenPaid() throws Exception {
        DrariLioActivity main = mainOnTab(R.id.tab_tv);
        final SubscribeActivity subscribe = tapToStart(main, main.getWindow().getDecorView(), R.id.free_trial_button, SubscribeActivity.class);
        AppTestSupport.waitUntil("the plans", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The annual button shows "Annual\n99.99" only once the plans have loaded, so the
                // price checks below wait for that.
                return ((TextView) subscribe.findViewById(R.id.annual_button)).getText().toString().equals("Annual\n99.99");
            }
        });
        TextView price = (TextView) subscribe.findViewById(R.id.subscription_price_text_view);
        // Annual is the plan selected at first; tapping monthly changes the price line.
        assertEquals("$99.99 per year after 14-Day Free Trial", price.getText().toString());
        tap(subscribe, R.id.monthly_button);
        assertEquals("$9.99 per month after 14-Day Free Trial", price.getText().toString());
        TextView continueButton = (TextView) subscribe.findViewById(R.id.continue_button);
        // The payment method changes only the continue button's label.
        tap(subscribe, R.id.paypal_button);
        assertEquals("CLICK TO CONTINUE TO PAYPAL", continueButton.getText().toString());
        tap(subscribe, R.id.credit_card_button);
        assertEquals("CLICK TO ENTER CREDIT CARD INFO", continueButton.getText().toString());

        assertEquals(View.VISIBLE, subscribe.findViewById(R.id.create_account_linear_layout).getVisibility());
        type(subscribe, R.id.email_edit_text, "new@example.com");
        type(subscribe, R.id.password_edit_text, "secret1");
        type(subscribe, R.id.display_name_edit_text, "newcomer");
        fillAddress(subscribe);
        // The phone field is cleared after fillAddress so that only the phone is missing, which
        // brings the required-fields alert (its spelling kept as the screen shows it) and the
        // phone error.
        type(subscribe, R.id.phone_edit_text, "");
        ((CheckBox) subscribe.findViewById(R.id.terms_check_box)).setChecked(true);
        continueButton.performClick();
        assertAlert("PLease complete all required fields. | Ok");
        assertEquals(View.VISIBLE, subscribe.findViewById(R.id.phone_error).getVisibility());

        type(subscribe, R.id.phone_edit_text, "5125550100");
        continueButton.performClick();
        // With every field valid, continue first registers and logs in the account, then shows the
        // card form; that takes time, hence the wait.
        AppTestSupport.waitUntil("the card form", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return subscribe.findViewById(R.id.credit_card_linear_layout).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(Account.getInstance().isLoggedIn(subscribe));
        assertEquals("Place Your Order", continueButton.getText().toString());

        fillCard(subscribe, "4242424242424242");
        continueButton.performClick();
        // The stub's default billing refuses the charge, so the account stays non-premium and the
        // button stays enabled for another try.
        assertAlert("Registration Failed | Payments cannot be taken on this server. | Ok");
        assertFalse(Account.getInstance().isPremium(subscribe));
        assertTrue(continueButton.isEnabled());

        payBills();
        continueButton.performClick();
        // Once charges are approved, the same button upgrades the account and stores the billing
        // first name in the profile.
        assertAlert("Registration Successful | Thank you for subscribing to AcmeTv. | Ok");
        assertTrue(Account.getInstance().isPremium(subscribe));
        assertEquals("Ana", Account.getInstance().getPremiumProfile(subscribe).first_name);
        assertTrue(subscribe.isFinishing());
    }

    @Test
    public void loginRefusesWhatItChecksAndWhatTheServerRefuses() throws Exception {
        // Built with no intent, the login screen starts with empty fields.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, R.id.login_button);
        assertAlert("Error | Please enter in your e-mail address. | Ok");
        type(login, R.id.email_edit_text, "reader");
        tap(login, R.id.login_button);
        assertAlert("Error | Please enter in a valid e-mail address. | Ok");

        type(login, R.id.email_edit_text, "reader@example.com");
        type(login, R.id.password_edit_text, "reader124");
        tap(login, R.id.login_button);
        // A well-formed email with the wrong password gets through the screen's own checks; the
        // server refuses it and nobody is logged in.
        assertAlert("Login Failed | Please check your email and password and try again. | Ok");
        assertFalse(Account.getInstance().isLoggedIn(login));

        // Switching to join finishes the login screen.
        tapToStart(login, login.getWindow().getDecorView(), R.id.join_button, JoinActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void joinShowsItsChecksAndTheServersFirstError() throws Exception {
        JoinActivity join = Robolectric.buildActivity(JoinActivity.class).setup().get();
        type(join, R.id.email_edit_text, "reader@example.com");
        type(join, R.id.password_edit_text, "abc12");
        type(join, R.id.display_name_edit_text, "newsreader");
        ((CheckBox) join.findViewById(R.id.terms_check_box)).setChecked(true);
        tap(join, R.id.join_button);
        // A five-character password, "abc12", fails the screen's own check; "abc123" passes it.
        assertAlert("Error | Please enter in a valid password. Passwords must be at least 6 characters long and contain both letters and numbers. | Ok");

        type(join, R.id.password_edit_text, "abc123");
        type(join, R.id.display_name_edit_text, "n!");
        tap(join, R.id.join_button);
        // A two-character display name, "n!", fails the three-character minimum.
        assertAlert("Error | Please enter in a valid display name.  Display names must be at least 3 characters long. | Ok");

        // both taken: the email's error is shown
        type(join, R.id.display_name_edit_text, "newsreader");
        tap(join, R.id.join_button);
        // Both the email and the display name are taken on the stub server, yet the alert shows
        // only the email's error.
        assertAlert("Registration Failed | Email: has already been taken | Ok");
        type(join, R.id.email_edit_text, "new@example.com");
        tap(join, R.id.join_button);
        // With a new email, the display name's error is the one shown.
        assertAlert("Registration Failed | Display name: has already been taken | Ok");
        assertFalse(Account.getInstance().isLoggedIn(join));

        WebViewActivity privacy = tapToStart(join, join.getWindow().getDecorView(), R.id.privacy_button, WebViewActivity.class);
        assertTrue(AppTestSupport.visibleTexts(privacy.getSupportActionBar().getCustomView()).contains("Privacy Policy"));
    }

    @Test
    public void subscribeShowsRegistrationErrorsAndChecksTermsAndCardOfALoggedInUser() throws Exception {
        SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        type(subscribe, R.id.email_edit_text, "viewer@example.com");
        type(subscribe, R.id.password_edit_text, "secret1");
        type(subscribe, R.id.display_name_edit_text, "newcomer");
        fillAddress(subscribe);
        ((CheckBox) subscribe.findViewById(R.id.terms_check_box)).setChecked(true);
        tap(subscribe, R.id.continue_button);
        assertAlert("Registration Failed | Email: has already been taken | Ok");

        // the viewer logs in elsewhere and comes back
        Account.getInstance().logInPremium(subscribe, APIFactoryPremium.getAPI(subscribe).login("viewer@example.com", "viewer123").execute().body(), "viewer123");
        subscribe = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        // For a logged-in user the account fields are hidden, and only the address and the terms
        // are needed.
        assertEquals(View.GONE, subscribe.findViewById(R.id.create_account_linear_layout).getVisibility());
        fillAddress(subscribe);
        tap(subscribe, R.id.continue_button);
        // This terms message differs from the join screen's own.
        assertAlert("You must agree to the Terms and Privacy Policy to continue. | Ok");
        ((CheckBox) subscribe.findViewById(R.id.terms_check_box)).setChecked(true);
        tap(subscribe, R.id.continue_button);
        // Here the card form shows without any wait, unlike the registration path above.
        assertEquals(View.VISIBLE, subscribe.findViewById(R.id.credit_card_linear_layout).getVisibility());
        tap(subscribe, R.id.continue_button);
        // An empty card fails validation before any charge, and so does the number at 765, which
        // differs from the accepted one only in its last digit.
        assertAlert("Credit Card Error | The credit card information could not be validated. | Ok");
        fillCard(subscribe, "4242424242424241");
        tap(subscribe, R.id.continue_button);
        assertAlert("Credit Card Error | The credit card information could not be validated. | Ok");
    }
}
