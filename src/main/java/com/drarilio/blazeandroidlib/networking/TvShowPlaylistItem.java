/*
 * Models a video playlist feed as top-level feed fields plus a list of entries, each with its
 * media sources and text tracks. An entry builds its own image and stream addresses. A stream
 * address goes through APIFactory.signJwUrl only when the entry's tags mark it premium. Entries
 * sort newest first by pubdate.
 */
package com.drarilio.blazeandroidlib.networking;

import android.support.annotation.NonNull;

import java.util.Date;
import java.util.List;

public class TvShowPlaylistItem {

    public String thumbnail_url;
    public String jw_playlist_id;
    public String feedid;
    public String title;
    public String kind;
    public Date updated;
    public String status;
    public int position;

    public List<Playlist> playlist;

    public class Playlist implements Comparable {
        public String title;
        public String description;
        public String link;
        public String image;
        public String mediaid;
        public int pubdate;
        public String tags;
        public int duration;

        public List<Source> sources;
        public List<Track> tracks;

        public String imageURL() {
            String url = image;
            if (url != null && !url.startsWith("http:") && !url.startsWith("https:")) {
                url = "http:" + url;
            }
            return url;
        }

        public String streamURL() {
            String url = NewsItem.videoStreamURL(mediaid);
            if (isPremium()) {
                url = APIFactory.signJwUrl(url);
            }
            return url;
        }

        public boolean isPremium() {
            // Case-insensitive substring test over the whole tags string, so any tag containing
            // "premium" counts.
            return tags != null && tags.toLowerCase().contains("premium");
        }

        public String formattedDate() {
            // pubdate is in seconds. Multiplying by 1000L does the math in long, since 1500000000
            // times 1000 would overflow an int.
            Date postDate = new Date(pubdate * 1000L);
            return Utilities.formattedDate(postDate);
        }

        @Override
        public int compareTo(@NonNull Object otherObject) {
            Playlist other = (Playlist)otherObject;
            // The order is reversed: a larger pubdate returns -1, so sorting puts the newest entry
            // first.
            return pubdate < other.pubdate ? 1 : (pubdate > other.pubdate ? -1 : 0);
        }
    }

    public class Source {
        public String file;
        public int duration;
        public int width;
        public int height;
        public String type;
        public String label;
    }

    public class Track {
        public String kind;
        public String file;
    }

}
