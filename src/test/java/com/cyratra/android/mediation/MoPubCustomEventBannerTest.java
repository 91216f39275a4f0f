/*
 * Robolectric tests of MoPubCustomEventBanner. Each test builds a banner, calls loadBanner with
 * local and server extras and a recording listener, then idles the main looper so that posted work
 * finishes before any check. The listener records each callback as a word in told, so the
 * assertions check both which callbacks came and their order. One test reads the properties of the
 * loaded widget, one checks a failed load followed by forwarded ad events, and one runs the
 * library's example.
 */
package com.cyratra.android.mediation;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.cyratra.android.TaboolaWidget;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubBannerExample;
import com.mopub.mobileads.MoPubErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 26: MoPub's start of the Taboola banner, loadBanner, and what the banner tells MoPub. */
@RunWith(RobolectricTestRunner.class)
public class MoPubCustomEventBannerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private final List<String> told = new ArrayList<>();
    /**
     * The view handed to onBannerLoaded: a LinearLayout whose first child is the widget.
     */
    private View loaded;

    private final CustomEventBanner.CustomEventBannerListener listener = new CustomEventBanner.CustomEventBannerListener() {
        public void onBannerLoaded(View bannerView) { loaded = bannerView; told.add("loaded"); }
        public void onBannerFailed(MoPubErrorCode errorCode) { told.add("failed " + errorCode); }
        public void onBannerClicked() { told.add("clicked"); }
        public void onBannerExpanded() { told.add("expanded"); }
        public void onBannerCollapsed() { told.add("collapsed"); }
        public void onLeaveApplication() { told.add("left"); }
    };

    private MoPubCustomEventBanner load(Map<String, Object> local, Map<String, String> server) {
        MoPubCustomEventBanner banner = new MoPubCustomEventBanner();
        banner.loadBanner(context, listener, local, server);
        // Runs the work that loadBanner posted to the main looper, so the listener has already
        // been called when load returns.
        shadowOf(Looper.getMainLooper()).idle();
        return banner;
    }

    @Test
    public void loadsAWidgetFilledFromBothExtrasWithoutTheIgnoredKeys() {
        Map<String, Object> local = new HashMap<>();
        local.put("publisher", "local-publisher");
        local.put("placement", "Below Article");
        local.put("com_mopub_ad_width", 320);
        Map<String, String> server = new HashMap<>();
        server.put("publisher", "server-publisher");
        server.put("mode", "thumbnails-a");
        server.put("Clickthrough-Url", "click");
        server.put("broadcastIdentifier", "7");
        load(local, server);

        assertEquals(Arrays.asList("loaded"), told);
        TaboolaWidget widget = (TaboolaWidget) ((LinearLayout) loaded).getChildAt(0);
        // Both extras carry publisher, and the widget holds the server value, so server extras win
        // on a shared key.
        assertEquals("server-publisher", widget.getProperty("publisher"));
        assertEquals("Below Article", widget.getProperty("placement"));
        assertEquals("thumbnails-a", widget.getProperty("mode"));
        // The ignored keys are dropped from the commands pushed to the widget.
        assertEquals(new HashSet<>(Arrays.asList("publisher", "placement", "mode")), widget.getCommands().keySet());
    }

    @Test
    public void reportsAFailedLoadAndTheAdsEvents() {
        Map<String, String> server = new HashMap<>();
        server.put("publisher", "server-publisher");
        // With only a publisher in the extras the load is reported as failed, and the banner still
        // forwards the ad events that follow.
        MoPubCustomEventBanner banner = load(new HashMap<String, Object>(), server);
        // Clicked, opened, closed and left application arrive at MoPub's listener as clicked,
        // expanded, collapsed and left, in that order.
        banner.onAdClicked();
        banner.onAdOpened();
        banner.onAdClosed();
        banner.onAdLeftApplication();
        assertEquals(Arrays.asList("failed UNSPECIFIED", "clicked", "expanded", "collapsed", "left"), told);
    }

    @Test
    public void exampleLoadsTheBannerByName() throws Exception {
        List<String> exampleTold = MoPubBannerExample.run(context);
        // Idles the looper so that callbacks the example posted reach its list before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onBannerLoaded LinearLayout"), exampleTold);
    }
}
