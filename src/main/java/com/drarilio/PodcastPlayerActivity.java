/*
 * Plays one podcast story. newIntent packs a NewsItem's title, audio stream, thumbnail, HTML
 * content and share URL into intent extras. onCreate unpacks them into a header image, a web view
 * of the content, a title and the shared audio controls. A share action is added to the toolbar
 * only when a share URL was passed, and the controls are loaded with the stream and shown when the
 * screen is created.
 */
package com.drarilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drarilio.blazeandroidlib.networking.NewsItem;

public class PodcastPlayerActivity extends AudioControlsBaseActivity {

    private static final String EXTRA_AUDIO_STREAM = "EXTRA_AUDIO_STREAM";
    private static final String EXTRA_STORY_TITLE = "EXTRA_STORY_TITLE";
    private static final String EXTRA_STORY_TEXT = "EXTRA_STORY_TEXT";
    private static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";
    private static final String EXTRA_STORY_SHARE_URL = "EXTRA_STORY_SHARE_URL";

    /**
     * Build this screen's intent here, since the extra keys are private. The stream is the
     * SoundCloud URL when a track id exists, else the Omny Studio URL, else absent.
     */
    public static Intent newIntent(Context context, NewsItem newsItem) {
        Intent intent = new Intent(context, PodcastPlayerActivity.class);

        intent.putExtra(EXTRA_STORY_TITLE, newsItem.post_title);
        if (newsItem.soundcloud_track_id != null) {
            intent.putExtra(EXTRA_AUDIO_STREAM, newsItem.soundcloudURL());
        } else if (newsItem.omny_studio_clip_id != null) {
            intent.putExtra(EXTRA_AUDIO_STREAM, newsItem.omnystudioURL());
        }
        intent.putExtra(EXTRA_IMAGE_URL, newsItem.thumbnail);
        intent.putExtra(EXTRA_STORY_TEXT, newsItem.post_content);
        intent.putExtra(EXTRA_STORY_SHARE_URL, newsItem.shareURL());

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilitiesAnalytics.logAnalyticsScreen(this, "PodcastPlayer");
        setContentView(R.layout.activity_podcast_player);

        Intent intent = getIntent();
        final String title = intent.getStringExtra(EXTRA_STORY_TITLE);
        final String audio_stream = intent.getStringExtra(EXTRA_AUDIO_STREAM);
        String content = intent.getStringExtra(EXTRA_STORY_TEXT);
        final String imageURL = intent.getStringExtra(EXTRA_IMAGE_URL);
        UtilitiesAnalytics.logAnalytics(this, "PodcastItemSelected", title);

        final String shareURL = intent.getStringExtra(EXTRA_STORY_SHARE_URL);
        // Without a share URL the toolbar gets only its title; otherwise a listener shares the URL
        // as plain text with a fixed subject.
        if (shareURL == null) {
            setupToolbar("Podcast");
        } else{
            View.OnClickListener shareListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, "Check out this story I found on DrariLio!");
                    share.putExtra(Intent.EXTRA_TEXT, shareURL);
                    share.putExtra(Intent.EXTRA_STREAM, imageURL);
                    startActivity(Intent.createChooser(share, "Share News"));
                }
            };
            setupToolbar("Podcast", shareListener);
        }

        SimpleDraweeView image_view = (SimpleDraweeView) this.findViewById(R.id.image_view);
        // The thumbnail URL is resized to the MediumStory size class before it is loaded.
        String sizedImageURL = Utilities.sizeURL(imageURL, Utilities.ImageSizeClass.MediumStory);
        image_view.setImageURI(sizedImageURL);

        RelativeLayout image_parent = (RelativeLayout) this.findViewById(R.id.image_parent);
        updateImageSize(image_parent);

        String mime = "text/html";
        String encoding = "utf-8";
        // Utilities.formatHtmlContent wraps the raw post HTML before display.
        content = Utilities.formatHtmlContent(this, content);

        WebView web_view = (WebView) findViewById(R.id.web_view);
        web_view.getSettings().setJavaScriptEnabled(true);
        // Loads the HTML string as an in-memory page with no base URL.
        web_view.loadDataWithBaseURL(null, content, mime, encoding, null);

        TextView post_title = (TextView) findViewById(R.id.post_title);
        post_title.setText(title);

        audio_controls_fragment.setRadioScreen(false);
        // A missing stream extra reaches setDataSourceStream as null, since getStringExtra returns
        // null for an absent key.
        audio_controls_fragment.setDataSourceStream(audio_stream, title);

        // NewsSlideActivity hides the controls on each page change, but this screen always shows
        // them at creation.
        getSupportFragmentManager().beginTransaction().show(audio_controls_fragment).commit();
    }
}
