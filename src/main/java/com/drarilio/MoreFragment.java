/*
 * Builds the More menu screen: onCreateView inflates the layout and gives each row its own click
 * listener, which logs an analytics event and opens an account, join, login, browser, share, store
 * or dialer activity. The inflated root is kept in the view field so that updateLogoutText can
 * later switch the login row label between Logout and Login and show the stored account email.
 * updateLogoutText runs from onResume and after a confirmed logout. Placing a call takes two
 * steps: checkPermission may ask for CALL_PHONE and return false, and onRequestPermissionsResult
 * then calls makeCall once the user grants it.
 */
package com.drarilio;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarilio.account.Account;
import com.drarilio.account.JoinActivity;
import com.drarilio.account.LoginActivity;
import com.drarilio.blazeandroidlib.networking.premium.PremiumProfile;

public class MoreFragment extends BaseFragment {

    /**
     * Request code that ties the CALL_PHONE request made in checkPermission to its answer in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_PHONE_CALL = 1111;
    /**
     * Root view set in onCreateView; updateLogoutText finds its labels through it, so it must not
     * run before onCreateView has set this field.
     */
    private View view;

    /**
     * Factory used in place of the constructor; it takes no arguments, so no argument Bundle is
     * attached.
     */
    public static MoreFragment newInstance() {
        return new MoreFragment();
    }

    /**
     * An empty public constructor is needed so the framework can recreate the fragment after
     * process death or a configuration change.
     */
    public MoreFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_more, container, false);

        // Swallow clicks on the background
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Account row: opens the account screen when a session exists and the join screen
        // otherwise, logging the same analytics event either way.
        RelativeLayout account_view = (RelativeLayout)view.findViewById(R.id.account_view);
        account_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity returns null once the fragment is detached, so each row handler
                // checks it before logging or starting anything.
                final Activity activity = getActivity();
                if (activity != null) {
                    UtilitiesAnalytics.logAnalytics(getContext(), "MoreMenuItem", "Account");

                    if (Account.getInstance().isLoggedIn(activity)) {
                        // If already logged in, go to the account screen
                        Intent intent = MyAccountActivity.newIntent(activity);
                        activity.startActivity(intent);
                    } else {
                        Intent intent = JoinActivity.newIntent(activity);
                        activity.startActivity(intent);
                    }
                }
            }
        });

        // One row acts as Logout or Login depending on the current state; updateLogoutText keeps
        // its label in step with that state.
        RelativeLayout logout_view = (RelativeLayout)view.findViewById(R.id.logout_view);
        logout_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();
                if (activity != null) {
                    if (Account.getInstance().isLoggedIn(activity)) {
                        UtilitiesAnalytics.logAnalytics(getContext(), "MoreMenuItem", "Logout");

                        // Logout asks for confirmation first, and only the Yes button changes any
                        // state.
                        new AlertDialog.Builder(activity).setTitle("Logout").setMessage("Are you sure?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The label and email are refreshed here because the
                                        // fragment stays resumed while the dialog is up, so
                                        // onResume will not run. A host that is a DrariLioActivity
                                        // is also told to refresh its own logged-in state.
                                        Account.getInstance().logOut(activity);
                                        updateLogoutText();

                                        if (activity instanceof DrariLioActivity) {
                                            ((DrariLioActivity)activity).updateLoggedInState();
                                        }
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    // No only closes the dialog, which the dialog does on its own
                                    // when a button is pressed.
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).show();
                    } else {
                        // When no one is logged in, the same row skips the dialog and opens the
                        // login screen.
                        UtilitiesAnalytics.logAnalytics(getContext(), "MoreMenuItem", "Login");

                        Intent intent = LoginActivity.newIntent(activity);
                        activity.startActivity(intent);
                    }
                }
            }
        });

        // Help row opens a fixed web page through whichever app handles ACTION_VIEW for that URL.
        RelativeLayout help_view = (RelativeLayout)view.findViewById(R.id.help_view);
        help_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    UtilitiesAnalytics.logAnalyticsScreen(activity, "Help");

                    // Open the help page in a browser
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.brightside.example/help"));
                    startActivity(i);
                }
            }
        });

        // Call row shows a dialog with support hours, and the dialog offers a Call button only on
        // devices that report telephony.
        RelativeLayout call_view = (RelativeLayout)view.findViewById(R.id.call_view);
        call_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    UtilitiesAnalytics.logAnalyticsScreen(activity, "Call Customer Support");

                    // The telephony feature tells whether the device can place calls at all;
                    // devices without it get an info-only dialog.
                    boolean hasPhone = activity.getPackageManager().hasSystemFeature("android.hardware.telephony");

                    final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                    // Cancelable, so Back or a tap outside closes it the same way as the negative
                    // button.
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Call Customer Support");
                    alertBuilder.setMessage("Reach us by phone at 1-800-555-0100 Monday through Friday from 9am to 6pm Central time.");
                    if (hasPhone) {
                        alertBuilder.setPositiveButton(
                                "Call", new DialogInterface.OnClickListener() {
                                    @Override
                                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                                    public void onClick(DialogInterface dialog, int id) {
                                        // From Android 6.0, checkPermission may start a permission
                                        // request and return false; the call then happens in
                                        // onRequestPermissionsResult instead of here.
                                        if (checkPermission()) {
                                            makeCall();
                                        }
                                    }
                                });
                    }
                    // On a phone the buttons read Call and No; without telephony the only button
                    // reads OK.
                    alertBuilder.setNegativeButton(hasPhone ? "No" : "OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    final AlertDialog alert = alertBuilder.create();
                    alert.show();

                }
            }
        });

        // Share row sends plain text whose link is built from getPackageName, so it points at the
        // store page of the package that is installed.
        RelativeLayout share_app_view = (RelativeLayout)view.findViewById(R.id.share_app_view);
        share_app_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    UtilitiesAnalytics.logAnalyticsScreen(activity, "ShareApp");

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");

                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out Brightside Android App!");
                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                            "https://play.google.com/store/apps/details?id=" + activity.getPackageName());

                    // createChooser shows the app picker every time instead of using a remembered
                    // default app.
                    startActivity(Intent.createChooser(sendIntent, "Share App"));
                }
            }
        });

        // Rate row tries the store app's market: scheme first and falls back to the web store
        // page.
        RelativeLayout rate_app_view = (RelativeLayout)view.findViewById(R.id.rate_app_view);
        rate_app_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    UtilitiesAnalytics.logAnalyticsScreen(activity, "RateApp");

                    try {
                        Intent rateIntent = rateIntentForUrl(activity, "market://details");
                        startActivity(rateIntent);
                    } catch (ActivityNotFoundException anfe) {
                        Intent rateIntent = rateIntentForUrl(activity, "https://play.google.com/store/apps/details");
                        startActivity(rateIntent);
                    }
                }
            }
        });

        return view;
    }

    private Intent rateIntentForUrl(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, activity.getPackageName())));
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            // noinspection deprecation
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }
        intent.addFlags(flags);
        return intent;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the label and email each time the screen comes back, for example after
        // returning from the login or account screen.
        updateLogoutText();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reads the login state and the premium profile from Account. When no profile is stored, the
     * email label is set to empty so it does not keep showing an old address.
     */
    private void updateLogoutText() {
        boolean isLoggedIn = Account.getInstance().isLoggedIn(getActivity());
        TextView logout_text_view = (TextView)view.findViewById(R.id.logout_text_view);
        logout_text_view.setText(isLoggedIn ? "Logout" : "Login");

        PremiumProfile profile = Account.getInstance().getPremiumProfile(getContext());
        String email = "";
        if (profile != null) {
            email = profile.email;
        }
        TextView account_email_text_view = (TextView)view.findViewById(R.id.account_email_text_view);
        account_email_text_view.setText(email);
    }

    /**
     * Returns true when the call may be placed now. Below Android 6.0 no runtime check is made.
     * From 6.0 on, a missing grant starts a request and returns false, which leaves makeCall to
     * the result callback.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean checkPermission() {
        boolean hasPermission = true;
        // For Marshmallow we'll need to get permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = getContext();
            int permissionCheck = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.CALL_PHONE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
                // Asked through the fragment, so the answer reaches its onRequestPermissionsResult.
                requestPermissions(new String[] {Manifest.permission.CALL_PHONE},
                        MY_PERMISSIONS_REQUEST_PHONE_CALL);
            }
        }
        return hasPermission;
    }

    /**
     * Only the CALL_PHONE request code is handled, and any other code passes through the switch
     * without effect.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_PHONE_CALL:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The call starts only when the first result is GRANTED; a denial leaves
                    // nothing to do.
                    makeCall();
                }
                break;
        }
    }

    /**
     * ACTION_CALL starts the call straight away and needs CALL_PHONE, so it is reached only after
     * checkPermission succeeds or the grant arrives.
     */
    private void makeCall() {
        Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:1-800-555-0100"));
        startActivity(i);
    }
}
