/*
 * Shows a private copy of news items as list rows and reports taps to a NewsItemListener.
 * setNewsItems replaces the copy and addNewsItems appends to it, and both then redraw the list;
 * both ignore a null list. Every position uses the same row layout, whose resource id doubles as
 * the view type and is inflated directly in onCreateViewHolder. NewsItemRowHolder.bind fills a row
 * and records the largest row layout height in the adapter's rowHeight field.
 */
package com.drarilio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drarilio.blazeandroidlib.networking.NewsItem;

import java.util.ArrayList;
import java.util.List;

public class NewsItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Largest layout height set on any bound row; bind raises it and nothing here lowers it.
     */
    public int rowHeight;

    /**
     * Callers' lists are copied into this list, so later adds or removes on those lists do not
     * change what the adapter shows.
     */
    private ArrayList<NewsItem> newsItems = new ArrayList<>();
    private Context context;
    private final NewsItemListener listener;

    public NewsItemAdapter(Context context, NewsItemListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setNewsItems(List<NewsItem> newsItemsList) {
        if (newsItemsList != null) {
            this.newsItems.clear();
            this.newsItems.addAll(newsItemsList);
            notifyDataSetChanged();
        }
    }

    /**
     * Keeps the existing rows and appends only what Utilities.addIfUnique accepts; a full redraw
     * follows even when nothing was added.
     */
    public void addNewsItems(List<NewsItem> newsItemsList) {
        if (newsItemsList != null) {
            for (NewsItem newsItem : newsItemsList) {
                Utilities.addIfUnique(newsItem, newsItems);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Always the row layout id, so onCreateViewHolder can inflate the view type itself.
        return NewsItemRowHolder.LAYOUT_ID;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new NewsItemRowHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        NewsItemRowHolder holder = (NewsItemRowHolder) viewHolder;
        holder.bind(context, newsItems.get(position));
    }

    @Override
    public int getItemCount() {
        return newsItems.size();
    }

    public interface NewsItemListener {
        public void newsItemClicked(NewsItem newsItem);
    }

    /**
     * An inner, non-static class, so its click handler and bind can reach the adapter's listener
     * and rowHeight.
     */
    public class NewsItemRowHolder extends RecyclerView.ViewHolder {

        public static final int LAYOUT_ID = R.layout.news_item_row;

        public final View view;

        public final SimpleDraweeView thumbnail;
        public final ImageView play_video_image_view;
        public final ImageView play_audio_image_view;
        public final TextView title;
        public final TextView author;
        public final TextView date;
        public final ImageView type_image_view;

        private NewsItem newsItem;

        public NewsItemRowHolder(View itemView) {
            super(itemView);

            view = itemView;
            thumbnail = (SimpleDraweeView)itemView.findViewById( R.id.thumbnail);
            play_video_image_view = (ImageView) itemView.findViewById(R.id.play_video_image_view);
            play_audio_image_view = (ImageView) itemView.findViewById(R.id.play_audio_image_view);
            title = (TextView) itemView.findViewById(R.id.title);
            author = (TextView) itemView.findViewById(R.id.author);
            date = (TextView) itemView.findViewById(R.id.date);
            type_image_view = (ImageView) itemView.findViewById(R.id.type_image_view);

            // Set once per holder. It reads the newsItem field at click time, which bind updates
            // whenever the holder is reused, and it does nothing when no listener was given.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.newsItemClicked(newsItem);
                    }
                }
            });
        }

        public void bind(final Context context, final NewsItem newsItem) {
            this.newsItem = newsItem;

            // Takes the height from the layout params rather than from a measurement, so it
            // reflects what the row layout declares.
            int tmpRowHeight = view.getLayoutParams().height;
            if (tmpRowHeight > rowHeight) {
                rowHeight = tmpRowHeight;
            }

            String sizedImageURL = newsItem.sizedImageURL();
            // A null URL clears the thumbnail, so a recycled row does not keep its previous image.
            thumbnail.setImageURI(sizedImageURL);

            title.setText(newsItem.post_title);
            author.setText(newsItem.displayAuthor());
            // Utilities.formattedDate turns the GMT post date into display text.
            date.setText(Utilities.formattedDate(newsItem.post_date_gmt));
            play_video_image_view.setVisibility(newsItem.getPostType() == NewsItem.PostType.Video ? View.VISIBLE : View.GONE);
            play_audio_image_view.setVisibility(newsItem.getPostType() == NewsItem.PostType.Podcast ? View.VISIBLE : View.GONE);
            // The type badge is hidden on every row.
            type_image_view.setVisibility(View.GONE);
        }
    }
}
