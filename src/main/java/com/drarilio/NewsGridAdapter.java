/*
 * Binds the shared cached news list from APICachedData into grid cards and opens the tapped story
 * in NewsSlideActivity. The adapter keeps no list of its own: getItemCount and onBindViewHolder
 * read APICachedData.getData().newsItemList each time, so the cache must be updated before
 * setNewsItems is called to redraw. Each bind records the tallest measured card in rowHeight. Each
 * card tap goes through showNewsItem, which finds the story's index in the same cached list and
 * passes it as an intent extra.
 */
package com.drarilio;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drarilio.blazeandroidlib.networking.APICachedData;
import com.drarilio.blazeandroidlib.networking.NewsItem;

public class NewsGridAdapter extends RecyclerView.Adapter<NewsGridAdapter.MyViewHolder> {

    /**
     * Tallest card height seen so far, in pixels; it only grows, since onBindViewHolder replaces
     * it only with a larger measurement.
     */
    public int rowHeight;
    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public CardView card_view;
        public TextView title;
        public TextView count;
        public SimpleDraweeView thumbnail;
        public ImageView play_video_image_view;
        public ImageView play_audio_image_view;
        public View view;
        public NewsItem newsItem;

        public MyViewHolder(View view) {
            super(view);

            this.view = view;
            card_view = (CardView) view.findViewById(R.id.card_view);
            title = (TextView) view.findViewById(R.id.title);
            count = (TextView) view.findViewById(R.id.count);
            thumbnail = (SimpleDraweeView) view.findViewById(R.id.thumbnail);
            play_video_image_view = (ImageView) view.findViewById(R.id.play_video_image_view);
            play_audio_image_view = (ImageView) view.findViewById(R.id.play_audio_image_view);
        }
    }

    public NewsGridAdapter(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Takes no list; it only signals a redraw of whatever the shared cache holds now.
     */
    public void setNewsItems() {
        this.notifyDataSetChanged();
    }

    /**
     * Matches by post_title rather than by identity, taking the first cached story with an equal
     * non-null title; if two stories share a title, the first one's index is sent. A null newsItem
     * starts nothing.
     */
    public void showNewsItem(NewsItem newsItem) {
        if (newsItem != null) {
            Intent intent = new Intent(mContext, NewsSlideActivity.class);

            if (newsItem != null) {
                NewsItem foundItem = null;
                for (NewsItem storyItem : APICachedData.getData().newsItemList) {
                    if (storyItem.post_title != null && storyItem.post_title.equals(newsItem.post_title)) {
                        foundItem = storyItem;
                        break;
                    }
                }

                // extras are only added when a matching story is in the cached list
                if (foundItem != null) {
                    int position = APICachedData.getData().newsItemList.indexOf(foundItem);
                    intent.putExtra(NewsSlideActivity.EXTRA_NEWS_ITEM_POSITION, position);

                    // Defaults to visible. Only a DrariLioActivity context is checked, and there
                    // the bar counts as visible when the decor view lacks
                    // SYSTEM_UI_FLAG_HIDE_NAVIGATION.
                    boolean bottom_controls_visible = true;
                    if (mContext instanceof DrariLioActivity) {
                        if ((((DrariLioActivity) mContext).getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            bottom_controls_visible = true;
                        } else {
                            bottom_controls_visible = false;
                        }
                    }
                    intent.putExtra(NewsSlideActivity.EXTRA_BOTTOM_NAV_VISIBLE, bottom_controls_visible);
                }
            }

            // Started even without a match; NewsSlideActivity then gets no position extra and
            // leaves its pager on its first page.
            mContext.startActivity(intent);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.news_grid_card, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // The holder keeps the bound item, so the click listener below opens the story shown at
        // click time.
        holder.newsItem =  APICachedData.getData().newsItemList.get(position);
        holder.title.setText(holder.newsItem.post_title);

        // Shows comment_count followed by a fixed label; for example, 12 gives "12 songs".
        holder.count.setText(holder.newsItem.comment_count + " songs");

        // At most one overlay is visible: the video icon for Video posts, the audio icon for
        // Podcast posts, and neither otherwise.
        holder.play_video_image_view.setVisibility(holder.newsItem.getPostType() == NewsItem.PostType.Video ? View.VISIBLE : View.GONE);
        holder.play_audio_image_view.setVisibility(holder.newsItem.getPostType() == NewsItem.PostType.Podcast ? View.VISIBLE : View.GONE);

        holder.thumbnail.setImageURI(holder.newsItem.largerSizedImageURL());

        // A fresh listener replaces the previous one each time a recycled card is bound.
        holder.card_view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showNewsItem(holder.newsItem);
            }
        });

        // Measures the bound card with no size limits to get its natural height before comparing
        // it with rowHeight.
        holder.view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int tmpRowHeight = holder.view.getMeasuredHeight();
        if (tmpRowHeight > rowHeight) {
            rowHeight = tmpRowHeight;
        }
    }

    @Override
    public int getItemCount() {
        return APICachedData.getData().newsItemList.size();
    }
}
