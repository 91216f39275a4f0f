/*
 * Stand-in for Taboola's mediation listener, which is not served here: what a TaboolaWidget tells
 * the ad network that placed it.
 */
package com.cyratra.android.listeners;

public interface MediationEventListener {
    void onAdLoaded();

    void onAdFailedToLoad(String reason);

    void onAdClicked();

    void onAdOpened();

    void onAdClosed();

    void onAdLeftApplication();
}
