/*
 * Shows a single news story. newIntent flattens a NewsItem into string extras, and onCreate reads
 * them back to fill the header image, title, author and date, render the HTML body in a WebView
 * and wire up the toolbar share action. Below the story it adds a recommendation widget that is
 * given the story's share URL and then fetches its own content. The WebView client hands video
 * links with a fixed prefix to an outside app instead of loading them in place.
 */
package com.drarilio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cyratra.android.TaboolaWidget;
import com.drarilio.blazeandroidlib.networking.NewsItem;

public class NewsActivity extends BaseActivity {

    /**
     * Extra keys shared by newIntent and onCreate; both sides must use the same constant for a
     * value to reach the screen.
     */
    private static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";
    private static final String EXTRA_STORY_TEXT = "EXTRA_STORY_TEXT";
    private static final String EXTRA_STORY_TITLE = "EXTRA_STORY_TITLE";
    private static final String EXTRA_STORY_AUTHOR = "EXTRA_STORY_AUTHOR";
    private static final String EXTRA_STORY_DATE = "EXTRA_STORY_DATE";
    private static final String EXTRA_STORY_SHARE_URL = "EXTRA_STORY_SHARE_URL";

    /**
     * The date is formatted on the caller's side, so the activity only displays the string it
     * receives; the author and share URL come from NewsItem helpers.
     */
    public static Intent newIntent(Context context, NewsItem newsItem) {
        Intent intent = new Intent(context, NewsActivity.class);
        intent.putExtra(EXTRA_IMAGE_URL, newsItem.thumbnail);
        intent.putExtra(EXTRA_STORY_TEXT, newsItem.post_content);
        intent.putExtra(EXTRA_STORY_TITLE, newsItem.post_title);
        intent.putExtra(EXTRA_STORY_AUTHOR, newsItem.displayAuthor());
        intent.putExtra(EXTRA_STORY_DATE, Utilities.formattedDate(newsItem.post_date_gmt));
        intent.putExtra(EXTRA_STORY_SHARE_URL, newsItem.shareURL());

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UtilitiesAnalytics.logAnalyticsScreen(this, "NewsItem");

        // Show the news activity layout on the screen
        setContentView(R.layout.activity_news);

        Intent intent = getIntent();
        final String title = intent.getStringExtra(EXTRA_STORY_TITLE);
        final String shareURL = intent.getStringExtra(EXTRA_STORY_SHARE_URL);
        // imageURL may be null, in which case the header image is left unset.
        final String imageURL = intent.getStringExtra(EXTRA_IMAGE_URL);

        UtilitiesAnalytics.logAnalytics(this, "NewsItemSelected", title);

        // Share sends the story link as text and the image URL in EXTRA_STREAM; setupToolbar
        // receives this listener together with the title.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilitiesAnalytics.logAnalyticsScreen(NewsActivity.this, "ShareNews");

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this story I found on Brightside!");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareURL);
                sendIntent.putExtra(Intent.EXTRA_STREAM, imageURL);

                startActivity(Intent.createChooser(sendIntent, "Share News"));
            }
        };

        setupToolbar("News", listener);

        String content = intent.getStringExtra(EXTRA_STORY_TEXT);
        // formatHtmlContent turns the raw post body into the HTML string that the WebView loads
        // below.
        content = Utilities.formatHtmlContent(this, content);

        if (imageURL != null) {
            // The image URL is rewritten for the medium story size class, and updateImageSize
            // adjusts the view before the image is requested.
            String sizedImageURL = Utilities.sizeURL(imageURL, Utilities.ImageSizeClass.MediumStory);

            SimpleDraweeView image_view = (SimpleDraweeView)findViewById(R.id.image_view);
            updateImageSize(image_view);
            image_view.setImageURI(sizedImageURL);
        }

        TextView title_text_view = (TextView)findViewById(R.id.title_text_view);
        title_text_view.setText(title);

        String author = intent.getStringExtra(EXTRA_STORY_AUTHOR);
        TextView author_text_view = (TextView)findViewById(R.id.author_text_view);
        author_text_view.setText(author);

        String date = intent.getStringExtra(EXTRA_STORY_DATE);
        TextView date_text_view = (TextView)findViewById(R.id.date_text_view);
        date_text_view.setText(date);

        final String mimeType = "text/html";
        final String encoding = "utf-8";

        WebView web_view = (WebView)findViewById(R.id.web_view);
        web_view.getSettings().setJavaScriptEnabled(true);
        // With a null base URL and history URL, the HTML is loaded straight from the string, with
        // utf-8 as its declared encoding.
        web_view.loadDataWithBaseURL(null, content, mimeType, encoding, null);

        web_view.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every link the user follows, in place.
                return false;
            }


            // Open Twitter video links outside the WebView
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse rv;
                // A matching request is rebuilt from its scheme, host and path only, so any query
                // or fragment is dropped, and the result is opened with ACTION_VIEW. Returning
                // null then lets the WebView go on with its own load.
                if (url.startsWith("https://twitter.com/i/videos")) {
                    Uri uri = Uri.parse(url);
                    String urlPath = uri.getPath();
                    String urlHost = uri.getHost();
                    String urlScheme = uri.getScheme();

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme + "://" + urlHost + urlPath));
                    startActivity(i);
                    rv = null;
                } else {
                    rv = super.shouldInterceptRequest(view, url);
                }
                return rv;
            }
        });

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.ad_container);
        // The widget is built with the application context and given the story's share URL as its
        // page before fetchContent is called.
        taboola = new TaboolaWidget(getApplicationContext());
        taboola
                .setPublisher("YOUR_TABOOLA_PUBLISHER_ID")
                .setMode("thumbnails-f")
                .setPlacement("Mobile App Below Article Thumbnails - Android")
                .setPageUrl(shareURL)
                .setPageType("article")
                .setTargetType("mix");

        taboola.setLogLevel(Log.VERBOSE);
        adContainer.addView(taboola);
        taboola.fetchContent();
    }

    private TaboolaWidget taboola;

}
