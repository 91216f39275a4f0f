/*
 * Hosts the account screen: newIntent gives callers such as the More menu an explicit intent, and
 * onCreate logs the screen view, sets the account layout and adds a toolbar titled Account.
 */
package com.drarilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MyAccountActivity extends BaseActivity {

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, MyAccountActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UtilitiesAnalytics.logAnalyticsScreen(this, "MyAccount");

        // Show the account layout on the screen
        setContentView(R.layout.activity_my_account);

        setupToolbar("Account");
    }
}
