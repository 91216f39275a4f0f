package com.drarilio.blazeandroidlib.networking;

/**
 * A channel, as listed by listChannelItems and inside NewsItem.channel and ChannelDetail.
 */
public class ChannelItem {

    public String id;
    public String name;
    /**
     * 1 for a channel that is shown.
     */
    public int active;
    public String thumbnail;

    /**
     * A path without a host is on the content server. A missing image gives null, which
     * Utilities.sizeURL passes through.
     */
    public String imageURL() {
        if (thumbnail == null || thumbnail.isEmpty()) {
            return null;
        }
        return thumbnail.startsWith("http") ? thumbnail : ServerSettings.serverAddress + thumbnail.replaceFirst("^/", "");
    }
}
