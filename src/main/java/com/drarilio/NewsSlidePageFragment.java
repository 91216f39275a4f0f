/*
 * Shows one news item as a page in a swipeable reader: a tall top image with the title, post
 * metadata, HTML body in a WebView, optional play button and sponsored recommendations. The item
 * comes in through the arguments bundle that create() fills and onCreate() reads, so onCreateView
 * can rely on newsItem. In portrait the top block can be collapsed and expanded with timed height,
 * weight, padding, text-size and fade animations, driven by the down arrow and by touches on the
 * scroll view. In landscape, collapsing is a plain scroll instead. The shared flags
 * topImageMinimized and activeAnimation tie the touch handling, the animations and the host
 * activity's audio controls together.
 */
package com.drarilio;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cyratra.android.api.TBPlacement;
import com.cyratra.android.api.TBPlacementRequest;
import com.cyratra.android.api.TBRecommendationItem;
import com.cyratra.android.api.TBRecommendationRequestCallback;
import com.cyratra.android.api.TBRecommendationsRequest;
import com.cyratra.android.api.TBRecommendationsResponse;
import com.cyratra.android.api.TBTextView;
import com.cyratra.android.api.TaboolaApi;
import com.drarilio.account.Account;
import com.drarilio.blazeandroidlib.networking.NewsItem;

import java.util.Date;
import java.util.Map;

public class NewsSlidePageFragment extends Fragment {
    /**
     * Length in milliseconds used by every collapse and expand animation, so that the height,
     * weight, padding, text-size and fade animations start and finish together.
     */
    private static final int ANIMATION_DURATION = 400;

    private NewsItem newsItem;
    private ScrollView scroll_view;
    private ViewGroup rootView;
    private TextView title_text_view;
    private ImageButton play_circle;

    /**
     * False means the top block is expanded, which is the state after onCreateView calls
     * maximizeTopImage(); animateToggleTopImage() flips it, and the landscape paths set it to true
     * without animating.
     */
    private boolean topImageMinimized = false;
    /**
     * While true, the scroll-view touch listener consumes every event. The touch handler sets it
     * just before a toggle, and the listener on the top view's height animation clears it when
     * that animation ends.
     */
    private boolean activeAnimation = false;
    /**
     * Despite its name, this holds the scroll offset recorded at the latest down, move or up
     * event, not a touch coordinate. An up event compares it with the current offset to tell a tap
     * at the top from a scroll that ended there.
     */
    private int motionEventDownY = 0;

    /**
     * Factory that puts the item into the arguments bundle instead of a constructor field, because
     * the framework keeps arguments when it recreates the fragment; onCreate() reads them back.
     */
    public static NewsSlidePageFragment create(NewsItem newsItem) {
        NewsSlidePageFragment fragment = new NewsSlidePageFragment();

        Bundle args = new Bundle();
        NewsItem.marshall(args, newsItem);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the item before onCreateView runs, which dereferences newsItem throughout.
        newsItem = NewsItem.unmarshall(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UtilitiesAnalytics.logAnalyticsScreen(getContext(), "News Item");

        // Inflate the layout containing a title and body text.
        rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_screen_slide, container, false);

        SimpleDraweeView image_view = (SimpleDraweeView) rootView.findViewById(R.id.image_view);
        // The formatted HTML is loaded into the WebView further down, after the client and
        // settings are in place.
        String content = Utilities.formatHtmlContent(getActivity(), newsItem.post_content);

        // Without a thumbnail the drawee view keeps whatever the layout gives it.
        if (newsItem.thumbnail != null) {
            String sizedImageURL = newsItem.largerSizedImageURL();
            image_view.setImageURI(sizedImageURL);
        }

        scroll_view = (ScrollView) rootView.findViewById(R.id.scroll_view);
        title_text_view = (TextView) rootView.findViewById(R.id.title_text_view);
        title_text_view.setText(newsItem.post_title);

        // Sizes the top block and its overlay to the usable screen height before the remaining
        // views are filled in.
        maximizeTopImage();

        TextView author_text_view = (TextView) rootView.findViewById(R.id.author_text_view);
        author_text_view.setText(newsItem.displayAuthor());

        TextView comment_count_text_view = (TextView) rootView.findViewById(R.id.comment_count_text_view);
        comment_count_text_view.setText("" + newsItem.comment_count);

        // Age of the post in whole seconds. Each branch below truncates by integer division: 5400
        // s is under a day but not under an hour, so 5400 / 3600 gives "1h"; 200000 s gives 200000
        // / 86400 = "2d". Anything under 60 s, including a post date later than now, shows "1m".
        long timeSeconds = (new Date().getTime() - newsItem.post_date_gmt.getTime() ) / 1000;
        String timeString;
        if (timeSeconds < 60) {
            timeString = "1m";
        }
        else if (timeSeconds < 60 * 60) {
            timeString = "" + timeSeconds / 60 + "m";
        }
        else if (timeSeconds < 60 * 60 * 24) {
            timeString = "" + timeSeconds / (60 * 60) + "h";
        }
        else {
            timeString = "" + timeSeconds / (60 * 60 * 24) + "d";
        }
        TextView time_text_view = (TextView) rootView.findViewById(R.id.time_text_view);
        time_text_view.setText(timeString);

        ImageView down_image_view = (ImageView) rootView.findViewById(R.id.down_image_view);
        down_image_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In portrait the arrow toggles the top block with the full animation. In
                // landscape it only scrolls the content down by half the display height and marks
                // the block minimized, so there is no expand path from this arrow in landscape.
                if (Utilities.isOrientationPortrait(getContext()) ) {
                    animateToggleTopImage();
                } else {
                    scroll_view.smoothScrollTo(0, Utilities.getDisplaySize(getContext()).y / 2);
                    topImageMinimized = true;
                    updateAudioControlVisibility();
                }
            }
        });

        ImageView right_image_view = (ImageView) rootView.findViewById(R.id.right_image_view);
        right_image_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity parent = getActivity();
                // The arrows page only when hosted by NewsSlideActivity; in any other activity the
                // taps do nothing.
                if (parent instanceof NewsSlideActivity) {
                    NewsSlideActivity castedParent = (NewsSlideActivity) parent;
                    castedParent.nextPage();
                }
            }
        });

        ImageView left_image_view = (ImageView) rootView.findViewById(R.id.left_image_view);
        left_image_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity parent = getActivity();
                if (parent instanceof NewsSlideActivity) {
                    NewsSlideActivity castedParent = (NewsSlideActivity) parent;
                    castedParent.previousPage();
                }
            }
        });
        // Returning true consumes the event so the ScrollView does not scroll; returning false
        // lets it scroll normally.
        scroll_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // swallow touches while the top image is animating
                if (activeAnimation) {
                    return true;
                }

                boolean trap = false;
                boolean isPortrait = Utilities.isOrientationPortrait(getContext());

                switch (event.getAction()) {
                    // Down and move events just record the current scroll offset, so on release
                    // the code knows whether the content was already at the top before the finger
                    // lifted.
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        motionEventDownY = scroll_view.getScrollY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release in portrait with the block collapsed, with the content at
                        // offset 0 both before and after, is treated as a pull at the top and
                        // expands the block. The event is consumed and the offset recorded again.
                        if (isPortrait && topImageMinimized && motionEventDownY == 0 && scroll_view.getScrollY() == 0) {
                            activeAnimation = true;
                            animateToggleTopImage();
                            scroll_view.smoothScrollTo(0, 0);
                            motionEventDownY = scroll_view.getScrollY();
                            return true;
                        } else {
                            motionEventDownY = scroll_view.getScrollY();
                        }
                        break;
                }

                // Any event that finds the block expanded while the content has scrolled collapses
                // it: in portrait with the animation and a snap back to offset 0 so the shrinking
                // block starts from the top, in landscape by scrolling to half the display height
                // as the arrow does.
                if (!topImageMinimized && scroll_view.getScrollY() > 0) {
                    if (isPortrait) {
                        activeAnimation = true;
                        animateToggleTopImage();
                        scroll_view.smoothScrollTo(0, 0);
                    } else {
                        scroll_view.smoothScrollTo(0, Utilities.getDisplaySize(getContext()).y / 2);
                        topImageMinimized = true;
                        updateAudioControlVisibility();
                    }
                    trap = true;
                }
                return trap;
            }
        });

        play_circle = (ImageButton) rootView.findViewById(R.id.play_circle);
        // Only video and podcast posts get the play button, with a different icon for each; every
        // other type hides it.
        if (newsItem.getPostType() == NewsItem.PostType.Video || newsItem.getPostType() == NewsItem.PostType.Podcast){
            play_circle.setImageResource(newsItem.getPostType() == NewsItem.PostType.Video ? R.drawable.ic_play_arrow_black_48dp :  R.drawable.ic_volume_up_black_48dp);
            play_circle.setVisibility(View.VISIBLE);
            play_circle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Audio already playing in the host is paused before a video opens or a
                    // podcast starts.
                    Activity parent = getActivity();
                    if (parent instanceof NewsSlideActivity) {
                        NewsSlideActivity castedParent = (NewsSlideActivity) parent;
                        castedParent.pauseAudio();
                    }

                    if (newsItem.getPostType() == NewsItem.PostType.Video) {
                        Intent intent = VideoPlayerFullScreenActivity.newIntent(getActivity(), newsItem);
                        getActivity().startActivity(intent);
                    } else if (parent instanceof AudioControlsBaseActivity){
                        AudioControlsBaseActivity castedParent = (AudioControlsBaseActivity)parent;
                        castedParent.setRadio(false, true);
                    }
                }
            });
        } else {
            play_circle.setVisibility(View.GONE);
        }

        WebView web_view = (WebView) rootView.findViewById(R.id.web_view);
        WebSettings webSettings = web_view.getSettings();
        // Script is enabled so embedded content in the post body can run; a null base URL means
        // relative links in the HTML have no base to resolve against.
        webSettings.setJavaScriptEnabled(true);
        String mime = "text/html";
        String encoding = "utf-8";
        web_view.loadDataWithBaseURL(null, content, mime, encoding, null);
        web_view.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("intent://")) {
                    return false;
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    return true;
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Requests for matching video URLs also open an external viewer, with the query
                // and fragment dropped because only scheme, host and path are rebuilt. Returning
                // null still lets the WebView load the request itself.
                if (url.startsWith("https://twitter.com/i/videos")) {
                    Uri uri = Uri.parse(url);
                    String url_path = uri.getPath();
                    String url_host = uri.getHost();
                    String url_scheme = uri.getScheme();

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url_scheme + "://" + url_host + url_path));
                    startActivity(i);
                    return null;
                }

                return super.shouldInterceptRequest(view, url);
            }
        });

        // Recommendations are fetched only for users who are not logged in; logged-in users never
        // see the attribution or recommendation rows.
        if (!Account.getInstance().isLoggedIn(getActivity())) {
            fetchTaboola();
        }

        // Sizes the top block and overlay again after all listeners and content are set up,
        // leaving the block expanded when the view is returned.
        maximizeTopImage();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Requests three mixed recommendations with 400x300 thumbnails for the placement named
     * "article", keyed by this item's share URL. The same name is used to look the placement up in
     * the response, and its first three items fill the three containers in order.
     */
    private void fetchTaboola() {
        TBPlacementRequest placementRequest = new TBPlacementRequest("article", 3)
                .setThumbnailSize(400, 300)
                .setTargetType("mix");
        TBRecommendationsRequest recommendationsRequest = new TBRecommendationsRequest(newsItem.shareURL(), "text")
                .addPlacementRequest(placementRequest);

        final LinearLayout attribution_view = (LinearLayout) rootView.findViewById(R.id.attribution_view);
        final LinearLayout taboola_view1 = (LinearLayout) rootView.findViewById(R.id.taboola_view1);
        final LinearLayout taboola_view2 = (LinearLayout) rootView.findViewById(R.id.taboola_view2);
        final LinearLayout taboola_view3 = (LinearLayout) rootView.findViewById(R.id.taboola_view3);

        TaboolaApi.getInstance().fetchRecommendations(recommendationsRequest, new TBRecommendationRequestCallback() {
            @Override
            public void onRecommendationsFetched(TBRecommendationsResponse tbRecommendationsResponse) {
                Map<String, TBPlacement> placementsMap = tbRecommendationsResponse.getPlacementsMap();
                // The attribution row is shown as soon as any response arrives, even when the
                // placement has fewer than three items and some containers stay empty.
                attribution_view.setVisibility(View.VISIBLE);

                TBPlacement placement = placementsMap.get("article");
                addTaboolaPlacement(placement, 0, taboola_view1);
                addTaboolaPlacement(placement, 1, taboola_view2);
                addTaboolaPlacement(placement, 2, taboola_view3);
            }

            // A failed fetch is ignored, so the attribution and recommendation containers keep
            // whatever visibility the layout gives them.
            @Override
            public void onRecommendationsFailed(Throwable throwable) {

            }
        });
    }

    private void addTaboolaPlacement(TBPlacement placement, int itemIndex, LinearLayout containerView) {

        // A missing placement or item, or a missing container, is skipped. getActivity() can be
        // null if the fragment detached before the callback arrived.
        TBRecommendationItem item = placement != null && itemIndex < placement.getItems().size() ? placement.getItems().get(itemIndex) : null;
        boolean bIsError = item == null;
        bIsError |= containerView == null;
        if (!bIsError && getActivity() != null) {
            // Views are appended in order thumbnail, title, then the branding view if the item
            // provides one, so each container shows its item stacked in that order.
            containerView.addView(item.getThumbnailView(getActivity()));
            containerView.addView(item.getTitleView(getActivity()));

            TBTextView brandingView = item.getBrandingView(getActivity());
            if (brandingView != null) {
                containerView.addView(brandingView);
            }
        }
    }


    /**
     * Full-size height of the top block: the usable screen height in pixels minus 24dp of padding
     * converted to pixels for this device.
     */
    private int calculateHeight() {
        int wholePaddingY = Utilities.dpToPx(getActivity(), 24);
        Point point = Utilities.getAppUsableScreenSize(getContext());
        return point.y - wholePaddingY;
    }

    /**
     * Maximize top image (no animation)
     */
    private void maximizeTopImage()
    {
        int layoutHeight = calculateHeight();
        LinearLayout top_view = (LinearLayout) rootView.findViewById(R.id.top_view);
        ViewGroup.LayoutParams params = top_view.getLayoutParams();
        // The block is given a new RelativeLayout.LayoutParams that keeps only the old width and
        // the computed height, which assumes both views sit in a RelativeLayout.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(params.width, layoutHeight);
        params.height = layoutHeight;
        top_view.setLayoutParams(lp);
        top_view.requestLayout();

        LinearLayout top_view_overlay = (LinearLayout) rootView.findViewById(R.id.top_view_overlay);
        ViewGroup.LayoutParams paramsOverlay = top_view_overlay.getLayoutParams();
        // The overlay is kept at the same height as the block; the animations later read the
        // overlay's height as the start height for both views.
        paramsOverlay.height = layoutHeight;
        RelativeLayout.LayoutParams lpOverlay = new RelativeLayout.LayoutParams(paramsOverlay.width, layoutHeight);
        top_view_overlay.setLayoutParams(lpOverlay);
        top_view_overlay.requestLayout();
    }

    /**
     * The host's audio controls are shown only for a podcast whose top block is minimized; for
     * every other post type they are hidden.
     */
    private void updateAudioControlVisibility()
    {
        Activity parent = getActivity();
        if (parent instanceof NewsSlideActivity) {
            NewsSlideActivity castedParent = (NewsSlideActivity) parent;
            if (newsItem.getPostType() == NewsItem.PostType.Podcast) {
                castedParent.setAudioControlsVisibility(topImageMinimized ? View.VISIBLE : View.GONE);
            } else {
                castedParent.setAudioControlsVisibility(View.GONE);
            }
        }
    }

    /**
     * Animate to maximize or minimize top image
     */
    private void animateToggleTopImage()
    {
        // The animation chosen depends on the state before the flip, so the flag must be toggled
        // only after the animation has been started.
        if (topImageMinimized) {
            animateMaximizeTopImage();
        } else {
            animateMinimizeTopImage();
        }
        topImageMinimized = !topImageMinimized;

        // Runs after the flip so the audio controls follow the new state.
        updateAudioControlVisibility();
    }

    private void animateMaximizeTopImage()
    {
        // Expands from the overlay's current height to calculateHeight(), reversing every property
        // that animateMinimizeTopImage() changes.
        final LinearLayout top_view = (LinearLayout) rootView.findViewById(R.id.top_view);

        final LinearLayout top_view_overlay = (LinearLayout) rootView.findViewById(R.id.top_view_overlay);
        ViewGroup.LayoutParams paramsOverlay = top_view_overlay.getLayoutParams();
        int height = calculateHeight();
        Animation a = new HeightChangeAnimation(top_view, paramsOverlay.height, height);
        a.setDuration(ANIMATION_DURATION);
        top_view.startAnimation(a);

        Animation aOverlay = new HeightChangeAnimation(top_view_overlay, paramsOverlay.height, height);
        aOverlay.setDuration(ANIMATION_DURATION);

        // Only the block's height animation carries the listener. The overlay is hidden while it
        // grows and shown fully when it ends, and that end is what releases the touch lock.
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                activeAnimation = true;
                top_view_overlay.setAlpha(0);
            }
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                activeAnimation = false;
                top_view_overlay.setAlpha(1);
            }
        });

        // text size animation
        int start_text_size_dp = 18;
        int end_text_size_dp = 28;
        animateTextSize(title_text_view, start_text_size_dp, end_text_size_dp, ANIMATION_DURATION);

        // text padding animation
        int start_text_horizontal_padding_dp = 50;
        int end_text_horizontal_padding_dp = 15;
        int start_text_vertical_padding_dp = 0;
        int end_text_vertical_padding_dp = 40;
        animateTextPadding(title_text_view, start_text_horizontal_padding_dp, end_text_horizontal_padding_dp, start_text_vertical_padding_dp, end_text_vertical_padding_dp, ANIMATION_DURATION);

        float start_alpha = 0;
        float stop_alpha = 1;
        AlphaAnimation alphaAnimation = new AlphaAnimation(start_alpha, stop_alpha);
        alphaAnimation.setDuration(ANIMATION_DURATION);
        // Fill before and after keeps the overlay at alpha 0 before the fade starts and at 1 after
        // it ends.
        alphaAnimation.setFillBefore(true);
        alphaAnimation.setFillAfter(true);

        // The set runs the overlay's height change and its fade at the same time on the overlay
        // view.
        AnimationSet s = new AnimationSet(false);//false means don't share interpolators
        s.addAnimation(aOverlay);
        s.addAnimation(alphaAnimation);

        top_view_overlay.startAnimation(s);

        TextView top_view_top_spacer = (TextView) rootView.findViewById(R.id.top_view_top_spacer);
        // Spacer and image weights always add up to 1.0: expanding moves the split from 0 / 1.0 to
        // 0.3 / 0.7, pushing the image down, and the overlay's two parts follow the same split.
        float startWeight = 0.0f;
        float endWeight = 0.3f;
        animateWeight(top_view_top_spacer, startWeight, endWeight, ANIMATION_DURATION);

        ImageView image_view = (ImageView) rootView.findViewById(R.id.image_view);
        float startImageWeight = 1.0f;
        float endImageWeight = 0.7f;

        animateWeight(image_view, startImageWeight, endImageWeight, ANIMATION_DURATION);

        TextView top_view_overlay_top = (TextView) rootView.findViewById(R.id.top_view_overlay_top);
        animateWeight(top_view_overlay_top, startWeight, endWeight, ANIMATION_DURATION);

        RelativeLayout top_view_overlay_bottom = (RelativeLayout) rootView.findViewById(R.id.top_view_overlay_bottom);
        animateWeight(top_view_overlay_bottom, startImageWeight, endImageWeight, ANIMATION_DURATION);
    }

    private void animateMinimizeTopImage()
    {
        final LinearLayout top_view = (LinearLayout) rootView.findViewById(R.id.top_view);
        // Collapsed height comes from the display width with integer division before the 1.3
        // factor: for width 1080, 1080 * 9 / 16 = 607, then 607 * 1.3 = 789.1, cast to 789 px.
        int width = Utilities.getDisplaySize(getActivity()).x;
        int height = (int) (width * 9 / 16 * 1.3);

        final LinearLayout top_view_overlay = (LinearLayout) rootView.findViewById(R.id.top_view_overlay);
        ViewGroup.LayoutParams paramsOverlay = top_view_overlay.getLayoutParams();

        Animation a = new HeightChangeAnimation(top_view, paramsOverlay.height, height);
        a.setDuration(ANIMATION_DURATION);
        top_view.startAnimation(a);

        Animation aOverlay = new HeightChangeAnimation(top_view_overlay, paramsOverlay.height, height);
        aOverlay.setDuration(ANIMATION_DURATION);

        // When collapsing, the overlay is fully shown while the block shrinks and hidden when it
        // ends; the end callback also clears the touch lock.
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                activeAnimation = true;
                top_view_overlay.setAlpha(1);
            }
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                activeAnimation = false;
                top_view_overlay.setAlpha(0);
            }
        });

        // text size animation
        int start_text_size_dp = 28;
        int end_text_size_dp = 18;
        animateTextSize(title_text_view, start_text_size_dp, end_text_size_dp, ANIMATION_DURATION);

        // text padding animation
        int start_text_horizontal_padding_dp = 15;
        int end_text_horizontal_padding_dp = 50;
        int start_text_vertical_padding_dp = 40;
        int end_text_vertical_padding_dp = 0;
        animateTextPadding(title_text_view, start_text_horizontal_padding_dp, end_text_horizontal_padding_dp, start_text_vertical_padding_dp, end_text_vertical_padding_dp, ANIMATION_DURATION);

        float start_alpha = 1;
        float stop_alpha = 0;
        AlphaAnimation alphaAnimation = new AlphaAnimation(start_alpha, stop_alpha);
        alphaAnimation.setDuration(ANIMATION_DURATION);
        alphaAnimation.setFillBefore(true);
        alphaAnimation.setFillAfter(true);

        AnimationSet s = new AnimationSet(false);//false means don't share interpolators
        s.addAnimation(aOverlay);
        s.addAnimation(alphaAnimation);

        top_view_overlay.startAnimation(s);

        TextView top_view_top_spacer = (TextView) rootView.findViewById(R.id.top_view_top_spacer);
        // Weights return from 0.3 / 0.7 to 0 / 1.0, so the image again fills the collapsed block.
        float startWeight = 0.3f;
        float endWeight = 0.0f;
        animateWeight(top_view_top_spacer, startWeight, endWeight, ANIMATION_DURATION);

        ImageView image_view = (ImageView) rootView.findViewById(R.id.image_view);
        float startImageWeight = 0.7f;
        float endImageWeight = 1.0f;

        animateWeight(image_view, startImageWeight, endImageWeight, ANIMATION_DURATION);

        TextView top_view_overlay_top = (TextView) rootView.findViewById(R.id.top_view_overlay_top);
        animateWeight(top_view_overlay_top, startWeight, endWeight, ANIMATION_DURATION);

        RelativeLayout top_view_overlay_bottom = (RelativeLayout) rootView.findViewById(R.id.top_view_overlay_bottom);
        animateWeight(top_view_overlay_bottom, startImageWeight, endImageWeight, ANIMATION_DURATION);
    }

    /**
     * Animates a view's layout weight; the cast requires the view's parent to be a LinearLayout.
     * Reassigning the same params object on each frame makes the parent lay out again. Nothing
     * runs if the fragment has no context.
     */
    private void animateWeight(final View v, final float startWeight, final float endWeight, final int animationDuration)
    {
        Context context = getContext();
        if (context != null) {
            ValueAnimator animator = ValueAnimator.ofFloat(startWeight, endWeight);
            animator.setDuration(animationDuration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float animatedValue = (float)valueAnimator.getAnimatedValue();
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)v.getLayoutParams();
                    layoutParams.weight = animatedValue;
                    v.setLayoutParams(layoutParams);
                }
            });
            animator.start();
        }
    }

    /**
     * Animates the text size frame by frame; the values go through setTextSize(float) and so are
     * used as scaled pixels.
     */
    private void animateTextSize(final TextView tv, int start_text_size_dp, int end_text_size_dp, final int animation_duration_ms) {
        Context context = getContext();
        if (context != null) {
            ValueAnimator animator = ValueAnimator.ofFloat(start_text_size_dp, end_text_size_dp);
            animator.setDuration(animation_duration_ms);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float animatedValue = (float) valueAnimator.getAnimatedValue();
                    tv.setTextSize(animatedValue);
                }
            });
            animator.start();
        }
    }

    /**
     * Converts all four dp values to pixels up front. One animator drives the horizontal padding
     * directly, while the vertical padding is interpolated from the same animated fraction so both
     * move together. Example: top padding from 40dp to 0, with 40dp being 120 px, at fraction 0.25
     * gives 120 - 120 * 0.25 = 90 px.
     */
    private void animateTextPadding(final TextView tv,
                                    int start_text_horizontal_padding_dp,
                                    int end_text_horizontal_padding_dp,
                                    int start_text_vertical_padding_dp,
                                    int end_text_vertical_padding_dp,
                                    final int animation_duration_ms) {
        Context context = getContext();
        if (context != null) {
            final int start_text_horizontal_padding = Utilities.dpToPx(context, start_text_horizontal_padding_dp);
            final int end_text_horizontal_padding = Utilities.dpToPx(context, end_text_horizontal_padding_dp);
            final int start_text_vertical_padding = Utilities.dpToPx(context, start_text_vertical_padding_dp);
            final int end_text_vertical_padding = Utilities.dpToPx(context, end_text_vertical_padding_dp);

            ValueAnimator animator = ValueAnimator.ofFloat(start_text_horizontal_padding, end_text_horizontal_padding);
            animator.setDuration(animation_duration_ms);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float animatedValue = (float) valueAnimator.getAnimatedValue();
                    float fraction = valueAnimator.getAnimatedFraction();
                    int padding_vertical;
                    if (start_text_vertical_padding > end_text_vertical_padding) {
                        padding_vertical = (int) (start_text_vertical_padding - (start_text_vertical_padding - end_text_vertical_padding) * fraction);
                    } else {
                        padding_vertical = (int) (start_text_vertical_padding + (end_text_vertical_padding - start_text_vertical_padding) * fraction);
                    }
                    // Left and right get the same horizontal value and the bottom padding is
                    // always 0.
                    tv.setPadding((int)animatedValue, padding_vertical, (int)animatedValue, 0);
                }
            });
            animator.start();
        }
    }

    /**
     * View animation that changes the real layout height on every frame, not a drawn scale, so
     * views below the block move as it grows or shrinks.
     */
    private class HeightChangeAnimation extends Animation
    {
        View view;
        int initialHeight;
        int targetHeight;
        HeightChangeAnimation(View view, int initialHeight, int targetHeight)
        {
            this.view = view;
            this.initialHeight = initialHeight;
            this.targetHeight = targetHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            // Both branches give the same linear interpolation from the initial to the target
            // height: for 1800 to 789 at interpolated time 0.5, 1800 - 1011 * 0.5 = 1294.5,
            // truncated to 1294 px.
            if (initialHeight > targetHeight) {
                view.getLayoutParams().height = (int) (initialHeight - (initialHeight - targetHeight) * interpolatedTime);
            } else {
                view.getLayoutParams().height = (int) (initialHeight + (targetHeight - initialHeight) * interpolatedTime);
            }
            // Needed on each frame because only the params field is written; without it the new
            // height would not be laid out until something else triggered a layout.
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight)
        {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        /**
         * Tells the framework the animation changes the view's bounds, so it redraws the affected
         * area on each frame.
         */
        @Override
        public boolean willChangeBounds()
        {
            return true;
        }
    }
}
