/*
 * Holds one post as decoded from the posts endpoints and derives the URLs the app needs from it:
 * media streams, share links and thumbnails of two sizes. Which branch each URL helper takes
 * depends on the post type, which is parsed case-insensitively from post_type. displayAuthor picks
 * a byline, falling back to the first channel's name. marshall and unmarshall carry an item
 * between components as Gson JSON stored in a Bundle under one key.
 */
package com.drarilio.blazeandroidlib.networking;

import android.os.Bundle;

import com.google.gson.Gson;
import com.drarilio.blazeandroidlib.networking.podcasts.PodcastPlaylist;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NewsItem {

    /**
     * Bundle key that marshall writes and unmarshall reads, so both must use this same constant.
     */
    public static final String EXTRA_MARSHALL = "EXTRA_MARSHALL_NEWSITEM";

    public String ID;
    public Date post_date_gmt;
    public String post_modified_gmt;
    public String post_title;
    public String post_name;
    public String thumbnail;
    public String guid;
    public String post_excerpt;
    public String post_type;
    public List<ChannelItem> channel;
    public String post_content;
    public Author author;
    public String post_status;
    public int comment_count;
    public boolean post_content_filtered;
    public String post_mime_type;
    public int menu_order;
    public String jw_key;
    public String soundcloud_track_id;
    public String omny_studio_program_id;
    public String omny_studio_clip_id;
    public String post_password;
    public String post_author;
    public String post_parent;
    public String ping_status;
    public String comment_status;

    /**
     * Returns null when post_type is null or unknown, so the == checks in the URL helpers then
     * take their default branches.
     */
    public PostType getPostType() {
        return PostType.fromString(post_type);
    }

    public static String videoStreamURL(String jw_key) {
        return "http://content.jwplatform.com/videos/" + jw_key + ".mp4";
    }

    /**
     * The track id is handed to PodcastPlaylist, which builds the stream URL.
     */
    public String soundcloudURL() {
        return PodcastPlaylist.podcastStreamUrl(soundcloud_track_id);
    }

    public String omnystudioURL() {

        // Returns a clip URL only when both Omny ids are present, and null otherwise.
        if (omny_studio_program_id != null && omny_studio_clip_id != null) {
            String organizationId = "YOUR_OMNY_ORGANIZATION_ID";

            return "https://www.omnycontent.com/d/clips/" + organizationId + "/" + omny_studio_program_id + "/" + omny_studio_clip_id + "/audio.mp3";
        } else {
            return null;
        }

    }


    public String shareURL() {
        // Formats the date in the device's default time zone as year/month/day segments, placed
        // between news/ and the slug.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        String date = formatter.format(post_date_gmt);

        String url = "http://www.publisher.example/news/" + date + "/" + post_name;

        // Video and podcast posts replace the dated news link with an undated path built from the
        // slug alone.
        if (getPostType() == PostType.Video) {
            url = "http://www.publisher.example/video/" + post_name;
        }

        if (getPostType() == PostType.Podcast) {
            url = "http://www.publisher.example/podcasts/" + post_name;
        }

        return url;
    }

    /**
     * Maps the post_type strings used by the API to constants, with "jwvideo" meaning Video.
     */
    public enum PostType {
        Post("post"),
        Video("jwvideo"),
        Podcast("podcast"),
        Radio("radio"),
        AP("ap"),
        MyVoice("myv"),
        MyVoiceMine("myv_mine"),
        Other("other");

        private final String value;

        private PostType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Scans the values in order and ignores case, so "JWVideo" gives Video. A string that
         * matches nothing gives null, not Other.
         */
        public static PostType fromString(String text) {
            if (text != null) {
                for (PostType type : PostType.values()) {
                    if (text.equalsIgnoreCase(type.getValue())) {
                        return type;
                    }
                }
            }
            return null;
        }
    }


    /**
     * Joins the key and size into a thumbnail file name; for key "abc" and size "120" the URL ends
     * in thumbs/abc-120.jpg.
     */
    public static String getThumbUrl(String jwkey, String size) {

        return "http://content.jwplatform.com/thumbs/" + jwkey +"-" + size + ".jpg";
    }

    /**
     * Video posts take a 120-size thumbnail from jw_key, and every other type, null included,
     * resizes the thumbnail field through Utilities.
     */
    public String sizedImageURL() {
        String urlSized;
        if (getPostType() == PostType.Video) {
            urlSized = getThumbUrl(jw_key, "120");
        } else {
            urlSized = Utilities.sizeURL(thumbnail, Utilities.ImageSizeClass.MiniStory);
        }

        return urlSized;
    }

    /**
     * Same split as sizedImageURL, with 480 for video and MediumStory for the rest.
     */
    public String largerSizedImageURL() {
        String urlSized;
        if (getPostType() == PostType.Video) {
            urlSized = getThumbUrl(jw_key, "480");
        } else {
            urlSized = Utilities.sizeURL(thumbnail, Utilities.ImageSizeClass.MediumStory);
        }
        return urlSized;
    }


    public String displayAuthor() {

        String author_name = "";
        if (author != null) {
            author_name = author.display_name;
        }

        // The channel name replaces the byline when there is no author, or when the author is the
        // house account by name or by support email. With no channel, the method returns the
        // author name, which is "" when author is null.
        if (author == null || "DrariLio".equalsIgnoreCase(author_name) || "support@publisher.example".equalsIgnoreCase(author.user_email)) {
            if (channel != null && channel.size() > 0) {
                return channel.get(0).name;
            }
        }
        return author_name;
    }

    public static void marshall(Bundle bundle, NewsItem newsItem) {

        Gson gson = new Gson();
        String json = gson.toJson(newsItem);

        bundle.putString(EXTRA_MARSHALL, json);

    }

    public static NewsItem unmarshall(Bundle bundle) {

        String json = null;

        if (bundle != null) {
            json = bundle.getString(EXTRA_MARSHALL);
        }
        Gson gson = new Gson();
        // Gson returns null for null JSON, so a null bundle or a missing key gives null instead of
        // an exception.
        return gson.fromJson(json, NewsItem.class);
    }

}
