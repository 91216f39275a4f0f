package com.drarilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one web page, such as the terms or the privacy policy, under a toolbar with its title.
 */
public class WebViewActivity extends BaseActivity {

    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_URL = "EXTRA_URL";

    public static Intent newIntent(Context packageContext, String title, String url) {
        Intent intent = new Intent(packageContext, WebViewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);
        setupToolbar(getIntent().getStringExtra(EXTRA_TITLE));

        WebView web_view = (WebView) findViewById(R.id.web_view);
        // Links and redirects stay in this view instead of opening a browser.
        web_view.setWebViewClient(new WebViewClient());
        web_view.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
