package com.drarilio.blazeandroidlib.networking;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * A channel with one page of its posts. Details sort by channel name, ignoring case.
 */
public class ChannelDetail implements Comparable<ChannelDetail> {

    public ChannelItem channel;
    public List<NewsItem> posts;

    @Override
    public int compareTo(@NonNull ChannelDetail other) {
        return channel.name.compareToIgnoreCase(other.channel.name);
    }
}
