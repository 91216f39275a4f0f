/*
 * Wraps a TaboolaWidget as a MoPub custom banner. loadBanner merges the local and server extras
 * into string properties, drops the MoPub-side keys, configures the widget, starts its fetch and
 * wraps it in a LinearLayout. The class registers itself as the widget's MediationEventListener,
 * so widget events are passed on to the MoPub listener saved in loadBanner. The callbacks read
 * mListener-style fields (mCustomEventBannerListener, mTaboolaContainer) that only loadBanner
 * assigns, so they depend on loadBanner having run first.
 */
package com.cyratra.android.mediation;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.cyratra.android.TaboolaWidget;
import com.cyratra.android.listeners.MediationEventListener;
import com.cyratra.android.utils.Logger;
import com.cyratra.android.utils.MediationUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a custom event used with MoPub mediation.
 */
public class MoPubCustomEventBanner extends CustomEventBanner implements MediationEventListener {

    private static final String TAG = MoPubCustomEventBanner.class.getSimpleName();

    private static final String MEDIATED_VIA_VALUE_MOPUB = "mopub";
    /**
     * Keys removed from the merged properties, so they never reach fillProperties or pushCommands.
     */
    private static final String[] IGNORED_PARAMETERS = new String[]{"Clickthrough-Url", "mopub-intent-ad-report", "com_mopub_ad_width", "com_mopub_ad_height", "broadcastIdentifier"};

    private LinearLayout mTaboolaContainer;
    private CustomEventBannerListener mCustomEventBannerListener;

    @Override
    protected void loadBanner(final Context context, final CustomEventBannerListener customEventBannerListener, final Map<String, Object> localExtras, final Map<String, String> serverExtras) {
        Logger.d(TAG, "loadBanner :: creating ad view");
        this.mCustomEventBannerListener = customEventBannerListener;

        // Merge both local and server extras
        HashMap<String, String> mergedProperties = new HashMap<>();
        // Local extras may hold any object, so values are turned into strings with toString, and
        // null values are skipped.
        for (String key : localExtras.keySet()) {
            Object localValue = localExtras.get(key);
            if (localValue != null) {
                mergedProperties.put(key, localValue.toString());
            }
        }
        // Server extras are merged second, so they win on a shared key: local "mode"=1 and server
        // "mode"="2" end up as "2".
        for (String key : serverExtras.keySet()) {
            String serverValue = serverExtras.get(key);
            if (serverValue != null) {
                mergedProperties.put(key, serverValue);
            }
        }

        // Removal runs after both merges, so a listed key is dropped whichever map supplied it.
        for (String s : IGNORED_PARAMETERS) {
            mergedProperties.remove(s);
        }

        TaboolaWidget taboolaWidget = new TaboolaWidget(context);
        // The listener is set before fetchContent, so load and failure events come back to this
        // object.
        taboolaWidget.setMediationEventListener(this);
        taboolaWidget.setMediatedVia(MEDIATED_VIA_VALUE_MOPUB);
        // The same merged map feeds both fillProperties and pushCommands.
        MediationUtils.fillProperties(taboolaWidget, mergedProperties);

        // Push commands to client
        taboolaWidget.pushCommands(mergedProperties);

        // Load Ads
        taboolaWidget.fetchContent();

        Logger.d(TAG, "loadBanner :: ad view created, waiting to load");

        // MoPub is handed this wrap-content container in onAdLoaded, not the widget itself.
        mTaboolaContainer = new LinearLayout(context);
        mTaboolaContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mTaboolaContainer.addView(taboolaWidget);
    }

    /**
     * Nothing is released here; the widget and container stay referenced by the fields.
     */
    @Override
    protected void onInvalidate() {
    }

    /**
     * Ad loaded
     */
    @Override
    public void onAdLoaded() {
        Logger.d(TAG, "ad successfully loaded");
        mCustomEventBannerListener.onBannerLoaded(mTaboolaContainer);
    }

    /**
     * Ad failed to load
     */
    @Override
    public void onAdFailedToLoad(String reason) {
        Logger.e(TAG, "Failed to load Taboola ad. reason: " + reason);
        // The failure reason is only logged; MoPub always receives UNSPECIFIED, whatever the
        // reason.
        mCustomEventBannerListener.onBannerFailed(MoPubErrorCode.UNSPECIFIED);
    }

    /**
     * Ad clicked at
     */
    @Override
    public void onAdClicked() {
        mCustomEventBannerListener.onBannerClicked();
    }

    /**
     * Ad opened
     */
    @Override
    public void onAdOpened() {
        // Opened maps to MoPub's expanded event and closed to collapsed.
        mCustomEventBannerListener.onBannerExpanded();
    }

    /**
     * Ad closed
     */
    @Override
    public void onAdClosed() {
        mCustomEventBannerListener.onBannerCollapsed();
    }

    /**
     * Ad left application
     */
    @Override
    public void onAdLeftApplication() {
        mCustomEventBannerListener.onLeaveApplication();
    }
}
