/*
 * Robolectric tests of My Account, reached from the More tab's account row: the plan, info,
 * password and email tabs at pager positions 0 to 3, and the change payment and switch to annual
 * screens. A plain Activity serves as the Context for Account and for the premium API built in
 * setUp. logIn and monthlySubscriber prepare the account straight through the API. openMyAccount,
 * page, planTab and followLink drive the screens and wait for the data they load. After
 * monthlySubscriber the stub server refuses payments again until a test calls payBills, which lets
 * each test check both a refused and an accepted payment.
 */
package com.drarilio;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.drarilio.account.Account;
import com.drarilio.account.BlazeSpinner;
import com.drarilio.account.ChangePaymentActivity;
import com.drarilio.account.SubscribeActivity;
import com.drarilio.account.SwitchToAnnualActivity;
import com.drarilio.blazeandroidlib.networking.premium.APIFactoryPremium;
import com.drarilio.blazeandroidlib.networking.premium.PremiumAPI;
import com.drarilio.blazeandroidlib.networking.premium.PremiumPaymentMethod;
import com.drarilio.blazeandroidlib.networking.premium.PremiumProfile;
import com.drarilio.blazeandroidlib.networking.premium.PremiumSession;
import com.drarilio.helper.ClickSpan;
import com.drarilio.stubs.server.Billing;
import com.drarilio.stubs.server.StubsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

import static com.drarilio.account.AccountJobsTest.answerAlert;
import static com.drarilio.account.AccountJobsTest.assertAlert;
import static com.drarilio.account.AccountJobsTest.awaitAlert;
import static com.drarilio.account.AccountJobsTest.fillAddress;
import static com.drarilio.account.AccountJobsTest.fillCard;
import static com.drarilio.account.AccountJobsTest.mainOnTab;
import static com.drarilio.account.AccountJobsTest.payBills;
import static com.drarilio.account.AccountJobsTest.tap;
import static com.drarilio.account.AccountJobsTest.tapToStart;
import static com.drarilio.account.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 19 to 21: My Account's four tabs, change payment and switch to annual, from the More tab's
 * account row of a logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class MyAccountJobsTest {

    /**
     * Used only as a Context; it is not a screen under test.
     */
    private Activity context;
    private PremiumAPI api;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        context = Robolectric.buildActivity(Activity.class).create().get();
        api = APIFactoryPremium.getAPI(context);
    }

    /**
     * Stores the login of that account as LoginActivity does.
     */
    private String logIn(String email, String password) throws Exception {
        // Returns the authorization token that the tests later use to read the server's copy of
        // the profile, card and subscription.
        PremiumSession session = api.login(email, password).execute().body();
        Account.getInstance().logInPremium(context, session, password);
        String authorization = Account.getInstance().getPremiumApiToken(context);
        // The profile is fetched and stored so that Account reflects the server's state, such as
        // premium or not, before any screen opens.
        Account.getInstance().storePremiumProfile(context, api.getProfile(authorization).execute().body());
        return authorization;
    }

    /**
     * The viewer, subscribed monthly by a paid upgrade on the server with a Visa ending 4242.
     */
    private String monthlySubscriber() throws Exception {
        String authorization = logIn("viewer@example.com", "viewer123");
        // Payments are allowed just long enough for the upgrade to subscribe the viewer.
        payBills();
        assertTrue(api.upgrade(authorization, "1", "1", "tok_test", "Visa", "4242", "12", "2030").execute().body().subscribed);
        // A new Billing makes the stub server refuse payments again, so the change payment and
        // annual tests first see "Payments cannot be taken on this server" until they call
        // payBills.
        StubsServer.billing = new Billing();
        // The profile is stored again after the upgrade so that Account sees the subscription.
        Account.getInstance().storePremiumProfile(context, api.getProfile(authorization).execute().body());
        return authorization;
    }

    private MyAccountActivity openMyAccount() {
        // mainOnTab gives the main screen already on the More tab; the account row is found
        // through the decor view, and the looper is idled so the new screen's loads get going.
        DrariLioActivity main = mainOnTab(R.id.tab_more);
        MyAccountActivity account = tapToStart(main, main.getWindow().getDecorView(), R.id.account_view, MyAccountActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return account;
    }

    /**
     * Selects the tab at that position and gives its page.
     */
    private View page(MyAccountActivity account, int position) {
        ((TabLayout) account.findViewById(R.id.tab_layout)).getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) account.findViewById(R.id.view_pager);
        return ((MyAccountPagerAdapter) pager.getAdapter()).findFragment(position).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the span that starts where the phrase first occurs; if the phrase is absent, indexOf
     * gives -1, no span matches, and nothing is clicked.
     */
    private static void tapLink(View root, int id, String phrase) {
        TextView view = (TextView) root.findViewById(id);
        Spanned text = (Spanned) view.getText();
        for (ClickSpan span : text.getSpans(0, text.length(), ClickSpan.class)) {
            if (text.getSpanStart(span) == text.toString().indexOf(phrase)) {
                span.onClick(view);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The plan tab once the subscription and the card on file have come in.
     */
    private View planTab(MyAccountActivity account) throws Exception {
        final View plan = page(account, 0);
        AppTestSupport.waitUntil("the subscription and card", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold before the tab is used, so a test never reads the plan tab with
                // only one of the two loaded.
                return plan.findViewById(R.id.subscribed_layout).getVisibility() == View.VISIBLE
                        && text(plan, R.id.payment_method_text_view).endsWith("4242");
            }
        });
        return plan;
    }

    /**
     * Taps the link on the plan tab until its screen starts (the link waits for the plans).
     */
    private <T extends Activity> T followLink(final MyAccountActivity account, final View plan, final int id, final String phrase, Class<T> type) throws Exception {
        AppTestSupport.waitUntil("the link's screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The link is tapped again on every check; peekNextStartedActivity leaves the
                // intent in place, so the getNextStartedActivity below can still take it.
                tapLink(plan, id, phrase);
                return shadowOf(account).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(account).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The screen is built from the captured intent, so it gets whatever extras the plan tab
        // put there.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void planTabShowsTheSubscriptionAndCancelsOnlyWhenConfirmed() throws Exception {
        monthlySubscriber();
        MyAccountActivity account = openMyAccount();
        final View plan = planTab(account);

        assertEquals("You are currently subscribed to DrariLio TV monthly", text(plan, R.id.subscription_frequency));
        // The expected date is computed the same way, today plus one month, in the "MMM d, yyyy"
        // form, so the check holds on any run day.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.MONTH, 1);
        assertEquals("Your next billing period begins on " + new SimpleDateFormat("MMM d, yyyy").format(due.getTime()), text(plan, R.id.next_billing_period));
        // The monthly price is $9.99, and the card is shown as twelve x's followed by its last
        // four digits.
        assertEquals("Your current billing period price is $9.99", text(plan, R.id.current_billing_price));
        assertEquals("Your subscription is currently being billed to xxxxxxxxxxxx4242", text(plan, R.id.payment_method_text_view));
        assertEquals(View.VISIBLE, plan.findViewById(R.id.switch_to_annual_text).getVisibility());

        // The first tap is answered No and premium is kept; the second is answered Yes, the refund
        // alert names the full monthly price, and the plan tab switches to its not-subscribed
        // layout.
        tapLink(plan, R.id.cancel_subscription_text_view, "Cancel your subscription");
        assertEquals("Confirm | Are you sure you want to cancel your subscription? | No | Yes", awaitAlert());
        answerAlert(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Account.getInstance().isPremium(account));

        tapLink(plan, R.id.cancel_subscription_text_view, "Cancel your subscription");
        awaitAlert();
        answerAlert(DialogInterface.BUTTON_POSITIVE);
        assertAlert("Subscription Cancelled | You have been refunded $9.99 | Ok");
        AppTestSupport.waitUntil("the not-subscribed layout", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return plan.findViewById(R.id.not_subscribed_layout).getVisibility() == View.VISIBLE;
            }
        });
        assertFalse(Account.getInstance().isPremium(account));
    }

    @Test
    public void infoPasswordAndEmailTabsSaveTheirChanges() throws Exception {
        // This account has no subscription; its info tab opens filled from the stored profile.
        String authorization = logIn("reader@example.com", "reader123");
        MyAccountActivity account = openMyAccount();

        View info = page(account, 1);
        assertEquals("Dana", text(info, R.id.first_name_edit_text));
        assertEquals("Texas", ((BlazeSpinner) info.findViewById(R.id.state_spinner)).getSelectedItem());
        ((TextView) info.findViewById(R.id.city_edit_text)).setText("Dallas");
        // Only the city is changed; after saving, the server has the new city and the state
        // selected before.
        info.findViewById(R.id.save_button).performClick();
        assertAlert("Update Completed | Changes were successfully saved | Ok");
        PremiumProfile saved = api.getProfile(authorization).execute().body();
        assertEquals("Dallas", saved.city);
        assertEquals("Texas", saved.state);

        // A confirm field that differs from the new password stops the save with an error; once
        // they match, the save stores the new password in Account and the server accepts it for
        // login.
        View password = page(account, 2);
        ((TextView) password.findViewById(R.id.current_password_edit_text)).setText("reader123");
        ((TextView) password.findViewById(R.id.new_password_edit_text)).setText("reader456");
        ((TextView) password.findViewById(R.id.confirm_password_edit_text)).setText("reader465");
        password.findViewById(R.id.save_button).performClick();
        assertAlert("Error | New password doesn't match confirm password | Ok");
        ((TextView) password.findViewById(R.id.confirm_password_edit_text)).setText("reader456");
        password.findViewById(R.id.save_button).performClick();
        assertAlert("Update Completed | Changes were successfully saved | Ok");
        assertEquals("reader456", Account.getInstance().getPassword(account));
        assertTrue(api.login("reader@example.com", "reader456").execute().body().success);

        // The new password from the password tab is now current, so the original one fails here
        // with "Password doesn't match", and the new one succeeds.
        View email = page(account, 3);
        ((TextView) email.findViewById(R.id.new_email_edit_text)).setText("dana@example.com");
        ((TextView) email.findViewById(R.id.password_edit_text)).setText("reader123");
        email.findViewById(R.id.save_button).performClick();
        assertAlert("Error | Password doesn't match | Ok");
        ((TextView) email.findViewById(R.id.password_edit_text)).setText("reader456");
        email.findViewById(R.id.save_button).performClick();
        assertAlert("Update Completed | Changes were successfully saved | Ok");
        // Both the stored profile and the server's copy carry the new email.
        assertEquals("dana@example.com", Account.getInstance().getPremiumProfile(account).email);
        assertEquals("dana@example.com", api.getProfile(authorization).execute().body().email);
    }

    @Test
    public void changePaymentFromPlanTabChecksTheCardAndUpdatesOnlyWhenPaid() throws Exception {
        String authorization = monthlySubscriber();
        MyAccountActivity account = openMyAccount();
        // Change payment is reached through the plan tab's "click here" link once the plans have
        // loaded.
        ChangePaymentActivity change = followLink(account, planTab(account), R.id.credit_card_update_text_view, "click here", ChangePaymentActivity.class);

        // An empty form gives the required-fields alert before any card check.
        tap(change, R.id.continue_button);
        assertAlert("PLease complete all required fields. | Ok");
        fillAddress(change);
        // This number is rejected before any payment, while 5555555555554444 passes the card check
        // and reaches the server.
        fillCard(change, "4242424242424241");
        tap(change, R.id.continue_button);
        assertAlert("Credit Card Error | The credit card information could not be validated. | Ok");

        fillCard(change, "5555555555554444");
        tap(change, R.id.continue_button);
        // The valid card still fails while payments are refused, and the server keeps the card
        // ending 4242.
        assertAlert("Registration Failed | Payments cannot be taken on this server. | Ok");
        assertEquals("4242", api.getPaymentMethod(authorization).execute().body().last4);

        // After payBills, the same screen retries, succeeds and finishes, and the server then
        // holds the MasterCard ending 4444.
        payBills();
        tap(change, R.id.continue_button);
        assertAlert("Success | Your payment information has been updated. | Ok");
        assertTrue(change.isFinishing());
        PremiumPaymentMethod card = api.getPaymentMethod(authorization).execute().body();
        assertEquals("MasterCard 4444", card.brand + " " + card.last4);
    }

    @Test
    public void switchToAnnualFromPlanTabUsesTheCurrentCardOnlyWhenPaid() throws Exception {
        String authorization = monthlySubscriber();
        MyAccountActivity account = openMyAccount();
        SwitchToAnnualActivity annual = followLink(account, planTab(account), R.id.switch_to_annual_text, "Click here", SwitchToAnnualActivity.class);
        // The annual price and the current card, with its brand, masked number and 12/2030 expiry
        // from the upgrade, are shown before any choice is made.
        assertEquals("$99.99 per year", text(annual.getWindow().getDecorView(), R.id.subscription_price_text_view));
        assertEquals("Visa  xxxxxxxxxxxx4242 (exp.12/2030)", text(annual.getWindow().getDecorView(), R.id.current_payment_text_view));

        // The terms box is checked first, then the payment is refused, and only after payBills
        // does the switch succeed, leaving a twelve-month subscription on the server.
        tap(annual, R.id.continue_button);
        assertAlert("You must agree to the Terms and Privacy Policy to continue. | Ok");
        ((CheckBox) annual.findViewById(R.id.terms_check_box)).setChecked(true);
        tap(annual, R.id.continue_button);
        assertAlert("Registration Failed | Payments cannot be taken on this server. | Ok");

        payBills();
        tap(annual, R.id.continue_button);
        assertAlert("Success | You have successfully switched your subscription to Annual | Ok");
        assertTrue(annual.isFinishing());
        assertEquals(12, api.getSubscription(authorization).execute().body().frequency_in_months);
    }

    @Test
    public void tabsOfAFreeUserAndTheirChecks() throws Exception {
        logIn("reader@example.com", "reader123");
        MyAccountActivity account = openMyAccount();
        final View plan = page(account, 0);
        // A free user gets the not-subscribed layout with the subscribed one hidden, and the
        // subscribe button opens SubscribeActivity.
        AppTestSupport.waitUntil("the not-subscribed layout", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return plan.findViewById(R.id.not_subscribed_layout).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, plan.findViewById(R.id.subscribed_layout).getVisibility());
        tapToStart(account, plan, R.id.subscribe_button, SubscribeActivity.class);

        View password = page(account, 2);
        ((TextView) password.findViewById(R.id.current_password_edit_text)).setText("reader124");
        password.findViewById(R.id.save_button).performClick();
        assertAlert("Error | Current password doesn't match | Ok");

        View email = page(account, 3);
        ((TextView) email.findViewById(R.id.new_email_edit_text)).setText("dana@example");
        email.findViewById(R.id.save_button).performClick();
        assertAlert("Error | Please enter in a valid e-mail address. | Ok");
        ((TextView) email.findViewById(R.id.new_email_edit_text)).setText("viewer@example.com");
        ((TextView) email.findViewById(R.id.password_edit_text)).setText("reader123");
        email.findViewById(R.id.save_button).performClick();
        assertAlert("Save Failed | Unable to save changes | Ok");
        assertEquals("reader@example.com", Account.getInstance().getPremiumProfile(account).email);
    }

    @Test
    public void switchToAnnualWithANewCardChecksTheAddressFirst() throws Exception {
        String authorization = monthlySubscriber();
        MyAccountActivity account = openMyAccount();
        SwitchToAnnualActivity annual = followLink(account, planTab(account), R.id.switch_to_annual_text, "Click here", SwitchToAnnualActivity.class);
        // The user data layout starts hidden; choosing the other payment option shows the card
        // fields.
        assertEquals(View.GONE, annual.findViewById(R.id.user_data_layout).getVisibility());
        tap(annual, R.id.other_payment_radio_button);
        assertEquals(View.VISIBLE, annual.findViewById(R.id.credit_card_linear_layout).getVisibility());

        // With nothing filled in, the required-fields alert comes first; with the address and
        // terms but no card, the card check fails.
        tap(annual, R.id.continue_button);
        assertAlert("PLease complete all required fields. | Ok");
        fillAddress(annual);
        ((CheckBox) annual.findViewById(R.id.terms_check_box)).setChecked(true);
        tap(annual, R.id.continue_button);
        assertAlert("Credit Card Error | The credit card information could not be validated. | Ok");

        // With payments allowed and the new card entered, the switch succeeds, and the server
        // shows twelve months on the new card ending 4444.
        payBills();
        fillCard(annual, "5555555555554444");
        tap(annual, R.id.continue_button);
        assertAlert("Success | You have successfully switched your subscription to Annual | Ok");
        assertEquals(12, api.getSubscription(authorization).execute().body().frequency_in_months);
        assertEquals("4444", api.getPaymentMethod(authorization).execute().body().last4);
    }
}
