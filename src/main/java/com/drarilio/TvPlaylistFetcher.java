/*
 * Loads one page of a JW playlist over HTTP on a background thread and hands the parsed result to
 * a callback. The constructor reduces the given string to a playlist id. doInBackground builds the
 * page URL from that id and the offset, parses the JSON body with Gson into a TvShowPlaylistItem,
 * and passes it to the callback. A non-200 status or any exception passes null instead. The
 * callback runs on the background thread, not the UI thread, and the task's own result is always
 * null.
 */
package com.drarilio;

import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drarilio.blazeandroidlib.networking.TvShowPlaylistItem;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class TvPlaylistFetcher extends AsyncTask<Void, Void, String> {

    private static final String TAG = "PlaylistFetcher";
    private static final String SERVER_URL = com.drarilio.blazeandroidlib.networking.ServerSettings.jwPlaylistsUrl();
    /**
     * Page size sent to the server. TvShowDetailActivity also compares each page's length against
     * it to detect the last page.
     */
    public static final int ITEMS_PER_PAGE = 10;

    public interface Callback {
        void callback(@Nullable TvShowPlaylistItem tvShowPlaylist);
    }
    public String jwPlaylistId;
    public int offset;
    public Callback callback;

    public TvPlaylistFetcher(String playlist, int offset, Callback callback) {
        String jwUrl = playlist;
        String[] split = jwUrl.split("/");
        if (split != null && split.length > 0) {
            jwUrl = split[split.length - 1];
            split  = jwUrl.split("\\.");
            if (split != null && split.length > 0) {
                jwUrl = split[0];
            }
        }
        this.jwPlaylistId = jwUrl;
        this.offset = offset;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // The id is appended directly to SERVER_URL. With offset 11 this ends in
            // "abc123?page_limit=10&page_offset=11&poster_width=320".
            String playlistUrl = SERVER_URL + this.jwPlaylistId + "?page_limit=" + ITEMS_PER_PAGE + "&page_offset=" + this.offset + "&poster_width=320";
            URL url = new URL(playlistUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                Reader reader = new InputStreamReader(inputStream);
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                TvShowPlaylistItem tvShowPlaylist;
                // The finally closes the stream even when Gson throws; that exception then reaches
                // the outer catch, which reports null.
                try {
                    tvShowPlaylist = gson.fromJson(reader, TvShowPlaylistItem.class);
                } finally {
                    inputStream.close();
                }
                if (this.callback != null) {
                    this.callback.callback(tvShowPlaylist);
                }
            } else if (this.callback != null) {
                // Any other status is a failed load, told as null like an exception.
                this.callback.callback(null);
            }
        }
        catch (Exception e) {
            if (this.callback != null) {
                this.callback.callback(null);
            }
        }
        // Nothing uses the task result; outcomes travel only through the callback.
        return null;
    }
}
