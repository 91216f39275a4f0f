/*
 * Stand-in for Taboola's widget, which is not served here: keeps its properties and pushed commands;
 * fetchContent answers later on the main thread, as a network call would: with publisher, mode and
 * placement set it shows the placement's name and reports loaded, otherwise it reports which is
 * missing. It fetches nothing.
 */
package com.cyratra.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyratra.android.listeners.MediationEventListener;
import com.cyratra.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class TaboolaWidget extends LinearLayout {

    private static final String[] REQUIRED = {"publisher", "mode", "placement"};

    private final Map<String, String> properties = new HashMap<>();
    private final Map<String, String> commands = new HashMap<>();
    private MediationEventListener mediationEventListener;
    private String mediatedVia;

    public TaboolaWidget(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public TaboolaWidget setPublisher(String publisher) {
        return set("publisher", publisher);
    }

    public TaboolaWidget setMode(String mode) {
        return set("mode", mode);
    }

    public TaboolaWidget setPlacement(String placement) {
        return set("placement", placement);
    }

    public TaboolaWidget setPageUrl(String pageUrl) {
        return set("pageUrl", pageUrl);
    }

    public TaboolaWidget setPageType(String pageType) {
        return set("pageType", pageType);
    }

    public TaboolaWidget setTargetType(String targetType) {
        return set("targetType", targetType);
    }

    private TaboolaWidget set(String name, String value) {
        properties.put(name, value);
        return this;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public Map<String, String> getCommands() {
        return commands;
    }

    public void setLogLevel(int logLevel) {
        Logger.setLogLevel(logLevel);
    }

    public void setMediationEventListener(MediationEventListener listener) {
        mediationEventListener = listener;
    }

    public void setMediatedVia(String mediatedVia) {
        this.mediatedVia = mediatedVia;
    }

    public void pushCommands(Map<String, String> commands) {
        this.commands.putAll(commands);
    }

    public void fetchContent() {
        String missing = null;
        for (String name : REQUIRED) {
            if (missing == null && properties.get(name) == null) {
                missing = name;
            }
        }
        final String reason = missing == null ? null : "no " + missing + " set";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (reason == null) {
                    TextView placement = new TextView(getContext());
                    placement.setText(properties.get("placement"));
                    addView(placement);
                }
                if (mediationEventListener == null) {
                    return;
                }
                if (reason == null) {
                    mediationEventListener.onAdLoaded();
                } else {
                    mediationEventListener.onAdFailedToLoad(reason);
                }
            }
        });
    }
}
