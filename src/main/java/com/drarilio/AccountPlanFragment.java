/*
 * Shows the user's premium subscription state and lets them subscribe, change their card, switch
 * to annual billing or cancel. Each time the fragment resumes it sends three independent
 * asynchronous requests for plans, subscription and payment method. Their callbacks fill the
 * fields plans and paymentMethod and the text views in whatever order the responses arrive. The
 * switch-to-annual link acts only once both plans and paymentMethod have arrived. Cancelling goes
 * through a confirmation dialog and shows a spinner while the request runs; a response then
 * re-sends the same three requests so the screen reflects the new state.
 */
package com.drarilio;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarilio.account.Account;
import com.drarilio.account.ChangePaymentActivity;
import com.drarilio.account.SubscribeActivity;
import com.drarilio.account.SwitchToAnnualActivity;
import com.drarilio.blazeandroidlib.networking.premium.APIFactoryPremium;
import com.drarilio.blazeandroidlib.networking.premium.PremiumPaymentMethod;
import com.drarilio.blazeandroidlib.networking.premium.PremiumPlans;
import com.drarilio.blazeandroidlib.networking.premium.PremiumProfile;
import com.drarilio.blazeandroidlib.networking.premium.PremiumSession;
import com.drarilio.blazeandroidlib.networking.premium.PremiumSubscription;
import com.drarilio.blazeandroidlib.networking.premium.PremiumSubscriptionCancel;
import com.drarilio.helper.ClickSpan;

import java.text.SimpleDateFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountPlanFragment extends Fragment {

    /**
     * Last plan list received from getPlans, passed on to the switch-to-annual screen; null until
     * that response arrives, and null again if a response has no body.
     */
    PremiumPlans plans;
    /**
     * Last payment method received, stored even when its success flag is false; it must be
     * non-null, together with plans, before the switch-to-annual link opens its screen.
     */
    PremiumPaymentMethod paymentMethod;

    /**
     * Takes no arguments, so the fragment keeps no state of its own between instances; everything
     * is fetched again in onResume.
     */
    public static AccountPlanFragment newInstance() {
        return new AccountPlanFragment();
    }

    //Views
    LinearLayout not_subscribed_layout;
    /**
     * At most one of the two layouts is made visible, and only after the subscription response
     * arrives.
     */
    LinearLayout subscribed_layout;
    TextView subscription_frequency;
    TextView next_billing_period;
    TextView current_billing_price;
    TextView future_billing_price;
    TextView switch_to_annual_title;
    TextView switch_to_annual_text;
    TextView payment_method_text_view;
    TextView credit_card_update_text_view;
    /**
     * Spinner shown during a cancel request; kept here so hideProgress can dismiss it from the
     * callback or when the view is destroyed.
     */
    ProgressDialog progressDialog;

    /**
     * Inflates the layout, caches the text views that the network callbacks later write to, and
     * wires the four tap targets. It sends no requests itself; those start in onResume, which runs
     * after the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account_plan, container, false);

        not_subscribed_layout = (LinearLayout)view.findViewById(R.id.not_subscribed_layout);
        subscribed_layout = (LinearLayout)view.findViewById(R.id.subscribed_layout);

        // Both states start hidden so neither one flashes on screen before the subscription
        // response decides which to show.
        not_subscribed_layout.setVisibility(View.GONE);
        subscribed_layout.setVisibility(View.GONE);

        Button subscribe_button = (Button)view.findViewById(R.id.subscribe_button);
        subscribe_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SubscribeActivity.class);
                getActivity().startActivity(intent);
            }
        });

        subscription_frequency = (TextView)view.findViewById(R.id.subscription_frequency);
        next_billing_period = (TextView)view.findViewById(R.id.next_billing_period);
        current_billing_price = (TextView)view.findViewById(R.id.current_billing_price);
        future_billing_price = (TextView)view.findViewById(R.id.future_billing_price);
        switch_to_annual_title = (TextView)view.findViewById(R.id.switch_to_annual_title);
        switch_to_annual_text = (TextView)view.findViewById(R.id.switch_to_annual_text);
        payment_method_text_view = (TextView)view.findViewById(R.id.payment_method_text_view);
        credit_card_update_text_view = (TextView)view.findViewById(R.id.credit_card_update_text_view);

        // ClickSpan.clickify is given the phrase inside the view's text that becomes tappable;
        // tapping it opens the card-change screen.
        ClickSpan.clickify(credit_card_update_text_view, "click here", new ClickSpan.OnClickListener() {

            @Override
            public void onClick() {
                Intent intent = ChangePaymentActivity.newIntent(getContext());
                getActivity().startActivity(intent);
            }
        });


        ClickSpan.clickify(switch_to_annual_text, "Click here", new ClickSpan.OnClickListener() {

            @Override
            public void onClick() {
                // Taps that come before both the payment-method and plans responses have arrived
                // do nothing.
                if(paymentMethod != null && plans != null) {
                    Intent intent = SwitchToAnnualActivity.newIntent(getContext(), paymentMethod, plans);
                    getActivity().startActivity(intent);
                }
            }
        });

        final TextView cancel_subscription_text_view = (TextView)view.findViewById(R.id.cancel_subscription_text_view);
        ClickSpan.clickify(cancel_subscription_text_view, "Cancel your subscription", new ClickSpan.OnClickListener() {

            @Override
            public void onClick() {
                // Cancelling needs an explicit Yes. Each choice is logged to analytics, and only
                // Yes sends the cancel request.
                new AlertDialog.Builder(getContext())
                        .setTitle("Confirm")
                        .setMessage("Are you sure you want to cancel your subscription?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                UtilitiesAnalytics.logAnalytics(getContext(), "CancelSubscription", "CancelledYes");
                                startCancelSubscriptionRequest();
                            }
                        }) .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UtilitiesAnalytics.logAnalytics(getContext(), "CancelSubscription", "CancelledNo");
                    }
                }).show();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A spinner still up for a pending cancel goes with the view.
        hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning from the subscribe, card-change or switch-to-annual
        // screens shows fresh data. The three calls run in parallel, and their callbacks can
        // complete in any order.
        startPlansRequest();
        startSubscriptionRequest();
        startPaymentMethodRequest();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Fetches the available plans. A response without a body sets plans to null; only a transport
     * failure alerts the user.
     */
    private void startPlansRequest() {
        Call<PremiumPlans> call = APIFactoryPremium.getAPI(getActivity()).getPlans();

        Callback<PremiumPlans> callback = new Callback<PremiumPlans>() {
            @Override
            public void onResponse(Call<PremiumPlans> call, Response<PremiumPlans> response) {
                // Overwrites any earlier value, including with null.
                plans = response.body();
            }

            @Override
            public void onFailure(Call<PremiumPlans> call, Throwable t) {
                Utilities.showAlert(getActivity(), "Plan Info Failed", "Unable to get available plans");
            }
        };
        call.enqueue(callback);
    }

    /**
     * Fetches the subscription using the premium API token, then picks which of the two layouts to
     * show and fills in its text.
     */
    private void startSubscriptionRequest() {
        String authorization = Account.getInstance().getPremiumApiToken(getActivity());
        Call<PremiumSubscription> call = APIFactoryPremium.getAPI(getActivity()).getSubscription(authorization);

        Callback<PremiumSubscription> callback = new Callback<PremiumSubscription>() {
            @Override
            public void onResponse(Call<PremiumSubscription> call, Response<PremiumSubscription> response) {
                PremiumSubscription subscription = response.body();

                // A missing body counts as not subscribed, so the subscribe layout is the one that
                // shows.
                boolean subscribed = false;
                if(subscription != null) {
                    subscribed = subscription.subscribed;

                    // Keeps the locally stored premium state in line with the server: a premium
                    // account reported as not subscribed is downgraded. The reverse case gets no
                    // upgrade here.
                    if(Account.getInstance().isPremium(getActivity())) {
                        if(!subscribed) {
                            Account.getInstance().downgrade(getActivity());
                        }
                    }
                }

                not_subscribed_layout.setVisibility(subscribed ? View.GONE : View.VISIBLE);
                subscribed_layout.setVisibility(subscribed ? View.VISIBLE : View.GONE);

                // Also called for a null or unsubscribed result; in that case the method changes
                // nothing.
                updateDisplayedSubscription(subscription);
            }

            @Override
            public void onFailure(Call<PremiumSubscription> call, Throwable t) {
                Utilities.showAlert(getActivity(), "Subscription Info Failed", "Unable to get subscription information");
            }
        };
        call.enqueue(callback);
    }

    /**
     * Fills the subscribed layout's text. A frequency_in_months of 12 gives "annually" and 6 gives
     * "semi-annually"; every other value, such as 1 or 3, falls back to "monthly".
     */
    private void updateDisplayedSubscription(PremiumSubscription subscription) {
        if(subscription != null && subscription.subscribed) {
            String frequency = "monthly";

            if(subscription.frequency_in_months == 12) {
                frequency = "annually";
            } else if(subscription.frequency_in_months == 6) {
                frequency = "semi-annually";
            }

            // Abbreviated month name, day without padding and four-digit year, in the device's
            // default locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, yyyy");
            // Placeholder shown when the server omits the date.
            String next_payment_due = "----";

            if(subscription.next_payment_due != null) {
                next_payment_due = simpleDateFormat.format(subscription.next_payment_due);
            }

            String refund_deadline = "----";

            if(subscription.refund_deadline != null) {
                refund_deadline = simpleDateFormat.format(subscription.refund_deadline);
            }

            // A cancelled subscription shows only the remaining-days message; the three billing
            // text views keep whatever text they held before.
            if(subscription.cancelled) {
                subscription_frequency.setText("Your subscription to DrariLio TV has been cancelled. You have access for " + subscription.remaining_days + " more days.");
            } else {
                subscription_frequency.setText("You are currently subscribed to DrariLio TV " + frequency);
                next_billing_period.setText("Your next billing period begins on " + next_payment_due);
                current_billing_price.setText("Your current billing period price is $" + subscription.price);
                future_billing_price.setText("Effective with your first billing date after " + refund_deadline + " you will be billed $" + subscription.price + "/" + frequency);
            }
            // The switch-to-annual prompt shows only for one-month billing, whether or not the
            // subscription is cancelled.
            switch_to_annual_title.setVisibility(subscription.frequency_in_months == 1 ? View.VISIBLE : View.GONE);
            switch_to_annual_text.setVisibility(subscription.frequency_in_months == 1 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Asks for the card on file only when both a stored premium profile and a stored session
     * exist; otherwise nothing is sent and the payment text keeps its layout default.
     */
    private void startPaymentMethodRequest() {

        final PremiumProfile loggedInUserProfile = Account.getInstance().getPremiumProfile(getActivity());
        final PremiumSession loggedInUserSession = Account.getInstance().getPremiumSession(getActivity());

        if(loggedInUserProfile != null && loggedInUserSession != null) {

            String authorization = Account.getInstance().getPremiumApiToken(getActivity());
            Call<PremiumPaymentMethod> call = APIFactoryPremium.getAPI(getActivity()).getPaymentMethod(authorization);

            Callback<PremiumPaymentMethod> callback = new Callback<PremiumPaymentMethod>() {
                @Override
                public void onResponse(Call<PremiumPaymentMethod> call, Response<PremiumPaymentMethod> response) {
                    paymentMethod = response.body();

                    // The last four digits are shown only if the server reported success and
                    // included them; otherwise the text stays as it was.
                    if(paymentMethod != null && paymentMethod.success && paymentMethod.last4 != null) {
                        payment_method_text_view.setText("Your subscription is currently being billed to xxxxxxxxxxxx" + paymentMethod.last4);
                    }
                }

                @Override
                public void onFailure(Call<PremiumPaymentMethod> call, Throwable t) {
                }
            };
            call.enqueue(callback);
        }
    }

    /**
     * Sends the cancel request under the same profile-and-session check as the payment request;
     * without them, a confirmed Yes has no visible effect.
     */
    private void startCancelSubscriptionRequest() {
        final PremiumProfile loggedInUserProfile = Account.getInstance().getPremiumProfile(getActivity());
        final PremiumSession loggedInUserSession = Account.getInstance().getPremiumSession(getActivity());

        if(loggedInUserProfile != null && loggedInUserSession != null) {

            // Shown before the request is built; every callback path hides it before doing
            // anything else.
            showProgress();
            String authorization = Account.getInstance().getPremiumApiToken(getActivity());
            Call<PremiumSubscriptionCancel> call = APIFactoryPremium.getAPI(getActivity()).cancelSubscription(authorization);

            Callback<PremiumSubscriptionCancel> callback = new Callback<PremiumSubscriptionCancel>() {
                @Override
                public void onResponse(Call<PremiumSubscriptionCancel> call, Response<PremiumSubscriptionCancel> response) {
                    hideProgress();
                    PremiumSubscriptionCancel cancel = response.body();

                    // No body on an error response
                    if(cancel == null) {
                        Utilities.showAlert(getActivity(), "Failed to Cancel", "Please contact customer support.");
                        return;
                    }

                    // A refund shows the refunded amount; otherwise the message gives the
                    // remaining days of access.
                    if(cancel.refund) {
                        Utilities.showAlert(getActivity(), "Subscription Cancelled", "You have been refunded $" + cancel.ammount);
                    } else {
                        Utilities.showAlert(getActivity(), "Subscription Cancelled", "Your subscription will remain active for " + cancel.remaining_days + " days.");
                    }
                    // Reloads all three pieces of state so the layout and text reflect the
                    // cancellation.
                    startPlansRequest();
                    startSubscriptionRequest();
                    startPaymentMethodRequest();
                }

                @Override
                public void onFailure(Call<PremiumSubscriptionCancel> call, Throwable t) {
                    hideProgress();
                    Utilities.showAlert(getActivity(), "Failed to Cancel", "Please contact customer support.");
                }
            };
            call.enqueue(callback);
        }
    }

    private void showProgress() {
        // Prevents a second dialog from stacking on top of one that is already showing.
        if(progressDialog == null || !progressDialog.isShowing()) {
            // The dialog's default content is replaced by a bare spinner on a transparent window
            // background.
            progressDialog = ProgressDialog.show(getContext(), null, null);
            ProgressBar spinner = new ProgressBar(getContext());
            progressDialog.setContentView(spinner);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
    }

    /**
     * Does nothing when no dialog has been created yet, as in onDestroyView before any cancel
     * request.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
