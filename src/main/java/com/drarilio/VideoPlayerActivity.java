/*
 * Shows one video story. Callers build the launch Intent with one of the two newIntent factories,
 * and onCreate reads those extras back to set up the toolbar, an embedded JW Player fragment, the
 * title, author and date rows, and an HTML body in a WebView. The inline player sits in a 16:9 box
 * sized from the display by updateVideoSize, which the player's fullscreen handler also calls to
 * switch to a landscape-sized box and back. While the player is idle, a cover image with a play
 * button lies over it; tapping the button passes the same stream, title and premium flag to
 * VideoPlayerFullScreenActivity.
 */
package com.drarilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.longtailvideo.jwplayer.JWPlayerSupportFragment;
import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.fullscreen.FullscreenHandler;
import com.drarilio.blazeandroidlib.networking.NewsItem;
import com.drarilio.blazeandroidlib.networking.TvShowPlaylistItem;

public class VideoPlayerActivity extends BaseActivity {

    /**
     * Extra keys written by the newIntent factories and read back in onCreate; a key a factory
     * never writes, such as EXTRA_STORY_SHARE_URL in the playlist factory, reads back as null.
     */
    private static final String EXTRA_VIDEO_STREAM = "EXTRA_VIDEO_STREAM";
    private static final String EXTRA_VIDEO_THUMB = "EXTRA_VIDEO_THUMB";
    private static final String EXTRA_VIDEO_TITLE = "EXTRA_VIDEO_TITLE";
    private static final String EXTRA_STORY_TEXT = "EXTRA_STORY_TEXT";
    private static final String EXTRA_STORY_AUTHOR = "EXTRA_STORY_AUTHOR";

    private static final String EXTRA_STORY_DATE = "EXTRA_STORY_DATE";

    private static final String EXTRA_STORY_SHARE_URL = "EXTRA_STORY_SHARE_URL";
    private WebView web_view;
    private String thumbUrl;
    private JWPlayerView mPlayerView;
    private JWPlayerSupportFragment mPlayerFragment;
    private SimpleDraweeView cover_art_view;
    private LinearLayout subtitle_linear_layout;
    private TextView title_text_view;
    private TextView author_text_view;
    private TextView date_text_view;
    private ImageButton play_circle;
    private String title;
    private boolean isPremium = false;

    private static final String EXTRA_IS_PREMIUM = "EXTRA_IS_PREMIUM";

    /**
     * Builds the Intent for a news story. The thumbnail URL is formed from the item's jw_key with
     * a -240.jpg suffix, premium is always false, and the share URL is included, which turns on
     * the toolbar's share action.
     */
    public static Intent newIntent(Context packageContext, NewsItem newsItem) {
        Intent intent = new Intent(packageContext, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_VIDEO_STREAM, NewsItem.videoStreamURL(newsItem.jw_key));
        intent.putExtra(EXTRA_VIDEO_THUMB, "http://content.jwplatform.com/thumbs/" + newsItem.jw_key + "-240.jpg");
        intent.putExtra(EXTRA_STORY_TEXT, newsItem.post_content);
        intent.putExtra(EXTRA_VIDEO_TITLE, newsItem.post_title);
        intent.putExtra(EXTRA_STORY_AUTHOR, newsItem.displayAuthor());
        intent.putExtra(EXTRA_STORY_DATE,Utilities.formattedDate(newsItem.post_date_gmt));
        intent.putExtra(EXTRA_STORY_SHARE_URL,newsItem.shareURL());
        intent.putExtra(EXTRA_IS_PREMIUM, false);

        return intent;
    }

    /**
     * Builds the Intent for a TV show playlist entry with the given author. No share URL is put
     * in, so onCreate gives a toolbar without a share listener, and the premium flag comes from
     * the entry.
     */
    public static Intent newIntent(Context packageContext, TvShowPlaylistItem.Playlist playlistItem, String author) {
        Intent intent = new Intent(packageContext, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_VIDEO_STREAM, playlistItem.streamURL());
        intent.putExtra(EXTRA_VIDEO_THUMB, playlistItem.imageURL());
        intent.putExtra(EXTRA_STORY_TEXT, playlistItem.description);
        intent.putExtra(EXTRA_VIDEO_TITLE, playlistItem.title);
        intent.putExtra(EXTRA_STORY_AUTHOR, author);
        intent.putExtra(EXTRA_STORY_DATE, playlistItem.formattedDate());
        intent.putExtra(EXTRA_IS_PREMIUM, playlistItem.isPremium());


        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UtilitiesAnalytics.logAnalyticsScreen(this, "VideoPlayer");

        setContentView(R.layout.activity_video_player);

        Intent intent = getIntent();
        String streamURL = intent.getStringExtra(EXTRA_VIDEO_STREAM);
        thumbUrl = intent.getStringExtra(EXTRA_VIDEO_THUMB);
        isPremium = intent.getBooleanExtra(EXTRA_IS_PREMIUM, false);
        final String shareURL = intent.getStringExtra(EXTRA_STORY_SHARE_URL);
        // A null share URL (the playlist path) gives a plain toolbar; otherwise the toolbar gets a
        // listener that opens a chooser for a plain-text send Intent carrying the share URL and
        // the thumbnail URL.
        if (shareURL == null) {
            setupToolbar("Video");
        }
        else {
            View.OnClickListener shareListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT,"Check out this story I found on DrariLio!");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareURL);
                    sendIntent.putExtra(Intent.EXTRA_STREAM,thumbUrl);
                    startActivity(Intent.createChooser(sendIntent, "Share News"));
                }
            };
            setupToolbar("Video", shareListener);
        }

        // The player config carries only the stream URL; the title and thumbnail are shown by this
        // activity's own views.
        mPlayerFragment = JWPlayerSupportFragment.newInstance(
                new PlayerConfig.Builder()
                        .file(streamURL)
                        .build());

        // executePendingTransactions runs the commit now rather than later, so the fragment is
        // attached before getPlayer() is read on the next statement. replace() takes out a player
        // that a recreated activity restored.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_container, mPlayerFragment);
        ft.commit();
        fm.executePendingTransactions();

        mPlayerView = mPlayerFragment.getPlayer();

        cover_art_view = (SimpleDraweeView)findViewById(R.id.cover_art_view);
        subtitle_linear_layout = (LinearLayout)findViewById(R.id.subtitle_linear_layout);
        title_text_view = (TextView)findViewById(R.id.title_text_view);
        web_view = (WebView)findViewById(R.id.web_view);

        // Handle fullscreen video playback.
        mPlayerView.setFullscreenHandler(new FullscreenHandler() {
            // Requests to enter and leave fullscreen are handled by resizing the player container
            // through updateVideoSize. The other callbacks below are empty, so lifecycle, rotation
            // and layout-flag notifications change nothing here.
            @Override
            public void onFullscreenExitRequested() {
                updateVideoSize(false);
            }

            @Override
            public void onFullscreenRequested() {
                updateVideoSize(true);
            }

            @Override
            public void onResume() {

            }

            @Override
            public void onPause() {

            }

            @Override
            public void onDestroy() {

            }

            @Override
            public void onAllowRotationChanged(boolean allowRotation) {

            }

            @Override
            public void updateLayoutParams(ViewGroup.LayoutParams layoutParams) {

            }

            @Override
            public void setUseFullscreenLayoutFlags(boolean useFlags) {

            }
        });


        // Built for its effect on the player view and the window; the instance is not kept.
        new KeepScreenOnHandler(mPlayerView, getWindow());


        title = intent.getStringExtra(EXTRA_VIDEO_TITLE);
        title_text_view.setText(title);
        String author = intent.getStringExtra(EXTRA_STORY_AUTHOR);
        author_text_view = (TextView)findViewById(R.id.author_text_view);
        author_text_view.setText(author);
        String date = intent.getStringExtra(EXTRA_STORY_DATE);
        date_text_view = (TextView)findViewById(R.id.date_text_view);
        date_text_view.setText(date);

        // setup webview text
        String content = intent.getStringExtra(EXTRA_STORY_TEXT);
        // The raw story text goes through Utilities.formatHtmlContent first, then is loaded as
        // UTF-8 HTML with JavaScript on and with no base or history URL.
        content = Utilities.formatHtmlContent(this, content);
        String mimeType = "text/html";
        String encoding = "utf-8";

        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.loadDataWithBaseURL(null, content, mimeType, encoding, null);

        play_circle = (ImageButton) findViewById(R.id.play_circle);
        // The play button does not start the inline player. It opens the full-screen activity with
        // the same stream, title and premium flag, and no playback position is passed.
        play_circle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = VideoPlayerFullScreenActivity.newIntent(VideoPlayerActivity.this, streamURL, title, isPremium);
                startActivity(intent);
            }
        });

        // Runs once at creation to size the inline 16:9 box and show the cover art, unless the
        // player already reports buffering or playing.
        updateVideoSize(false);
    }

    /**
     * Sizes both containers from the display metrics, taking width as the shorter screen side and
     * height as the longer one in either orientation. On a 1080x1920 display, inline mode gives a
     * 1080 by 607 box (1080 * 9/16 = 607.5, truncated), and fullscreen gives the container 1920 by
     * 1080 while the outer layout fills its parent.
     */
    private void updateVideoSize(boolean isFullScreen) {

        RelativeLayout fragment_container_relative_layout = (RelativeLayout)findViewById(R.id.fragment_container_relative_layout);
        FrameLayout fragment_container = (FrameLayout)findViewById(R.id.fragment_container);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float w = metrics.widthPixels;
        float h = metrics.heightPixels;
        float width = w > h ? metrics.heightPixels : metrics.widthPixels;
        float height = w > h ? metrics.widthPixels : metrics.heightPixels;

        if (isFullScreen) {
            setCoverArtVisible(false);

            // Height and width are swapped here to form the landscape size. The param types follow
            // the code's assumption of a RelativeLayout around the container and a LinearLayout
            // around the outer layout.
            RelativeLayout.LayoutParams paramsRelative = new RelativeLayout.LayoutParams((int)height, (int)width);
            fragment_container.setLayoutParams(paramsRelative);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            fragment_container_relative_layout.setLayoutParams(params);
        }
        else {
            setCoverArtVisible(true);

            float height16by9 = (width * 9/16f);

            RelativeLayout.LayoutParams paramsRelative = new RelativeLayout.LayoutParams((int)width, (int)height16by9);
            fragment_container.setLayoutParams(paramsRelative);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)width, (int)height16by9);
            fragment_container_relative_layout.setLayoutParams(params);
        }

        // Hiding the title and the author/date row in fullscreen leaves the whole screen to the
        // player; both return on exit.
        title_text_view.setVisibility(isFullScreen ? View.GONE : View.VISIBLE);
        subtitle_linear_layout.setVisibility(isFullScreen ? View.GONE : View.VISIBLE);
    }

    /**
     * The cover stays hidden while the player reports BUFFERING or PLAYING, so leaving fullscreen
     * mid-playback keeps the video uncovered. Hiding always removes both the cover and the play
     * button, and the thumbnail URI is set again each time the cover is shown.
     */
    private void setCoverArtVisible(boolean visible) {

        boolean isPlaying = mPlayerView.getState() == PlayerState.BUFFERING || mPlayerView.getState() == PlayerState.PLAYING;

        if (visible && !isPlaying) {
            cover_art_view.setImageURI(thumbUrl);
            cover_art_view.setVisibility(View.VISIBLE);
            play_circle.setVisibility(View.VISIBLE);
        }
        else {
            cover_art_view.setVisibility(View.GONE);
            play_circle.setVisibility(View.GONE);
        }
    }
}
