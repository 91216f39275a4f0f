package com.drarilio;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarilio.account.Account;
import com.drarilio.blazeandroidlib.networking.APICachedData;
import com.drarilio.blazeandroidlib.networking.ServerSettings;
import com.drarilio.stubs.server.Billing;
import com.drarilio.stubs.server.StubsServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's tests share: the stubs server on a free port of this machine with the app's
 * setting pointing at it, a fresh app state, and waiting for the server's answers.
 */
public final class AppTestSupport {

    private static int port = -1;

    private AppTestSupport() {
    }

    /**
     * Starts the stubs server with its data as seeded (once per test class loader, then anew on
     * the same port), billing unpaid, forgets the app's cached data, account and audio stream, and binds
     * PodcastService as below.
     */
    public static PodcastService setUp() throws Exception {
        port = StubsServer.start(port < 0 ? 0 : port);
        ServerSettings.serverAddress = "http://127.0.0.1:" + port + "/";
        StubsServer.billing = new Billing();
        forget(APICachedData.class, "data");
        forget(Account.class, "account");
        forget(AudioControlsData.class, "data");
        return bindPodcastService();
    }

    /**
     * Plays the device's part in binding PodcastService: a bind hands on the binder of a service
     * created here, which this returns.
     */
    public static PodcastService bindPodcastService() {
        Application application = RuntimeEnvironment.getApplication();
        PodcastService service = Robolectric.buildService(PodcastService.class).create().get();
        Intent intent = new Intent(application, PodcastService.class);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, PodcastService.class), service.onBind(intent));
        return service;
    }

    private static void forget(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Runs the main looper until the condition holds, while the server's answers come in.
     */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * The texts of the visible TextViews (buttons included) under root, in layout order.
     */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
