/*
 * Supplies news items for a post type and receives scroll positions per type.
 */
package com.drarilio;

import com.drarilio.blazeandroidlib.networking.NewsItem;

import java.util.List;

public interface NewsListInterface {
    public List<NewsItem> getNewsItems(NewsItem.PostType postType);
    public void scrolledTo(int position, NewsItem.PostType postType);
}
