/*
 * Pager adapter with one page per NewsItem, each showing the post title and a thumbnail and
 * sending clicks to the listener. Items are appended or cleared, each change notifies the pager,
 * and getItemPosition makes it rebuild every page.
 */
package com.drarilio;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drarilio.blazeandroidlib.networking.NewsItem;

import java.util.ArrayList;

public class CarouselPagerAdapter extends PagerAdapter {
    private Context context;
    /**
     * Adding order is page order.
     */
    private ArrayList<NewsItem> newsItems = new ArrayList<>();
    private final NewsItemAdapter.NewsItemListener listener;

    public CarouselPagerAdapter(Context context, NewsItemAdapter.NewsItemListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void addNewsItem(NewsItem newsItem) {
        newsItems.add(newsItem);
        notifyDataSetChanged();
    }

    public void clearNewsItems() {
        newsItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false and added to the collection by hand below, before the
        // view is returned as the page key.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.view_carousel, collection, false);

        SimpleDraweeView image_view = (SimpleDraweeView) layout.findViewById(R.id.image_view);
        TextView text_view = (TextView) layout.findViewById(R.id.text_view);


        final NewsItem newsItem = newsItems.get(position);

        text_view.setText(newsItem.post_title);

        String itemImage = newsItem.thumbnail;
        // Thumbnails are resized through Utilities.sizeURL; the thumbnail must be non-null,
        // because indexOf is called on it next.
        String sizedImageURL= Utilities.sizeURL(itemImage, Utilities.ImageSizeClass.MediumStory);

        // A thumbnail containing jwplatform after its first character is used unchanged; a match
        // at index 0 is not, since indexOf returns 0 there.
        if (itemImage.indexOf("jwplatform") > 0)
        {
            sizedImageURL = itemImage;
        }

        // A null sized URL leaves the image empty.
        if (sizedImageURL != null) {
            image_view.setImageURI(sizedImageURL);
        }

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With a null listener, taps on a page do nothing.
                if (listener != null) {
                    listener.newsItemClicked(newsItem);
                }
            }
        });

        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return newsItems.size();
    }

    // Every page is rebuilt when the items change, so none keeps a removed post.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key returned by instantiateItem.
        return view == object;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
