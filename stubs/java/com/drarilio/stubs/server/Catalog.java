/*
 * Stands in for the content of the app's servers (see StubsServer): posts, channels, TV shows
 * with their JW playlists, radio shows and schedules, podcasts. Read once from the data folder.
 */
package com.drarilio.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Catalog {

    /** The {DAY} path segments, Monday first. */
    static final List<String> DAYS = Arrays.asList("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday");

    static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

    final List<JsonObject> posts;
    final List<JsonObject> channels;
    final List<JsonObject> radioShows;
    private final List<JsonObject> shows;
    private final JsonObject playlists;
    private final JsonObject radioSchedule;
    private final JsonObject podcastUsers;
    private final Set<String> trackIds = new HashSet<>();

    Catalog(File dir) throws IOException {
        channels = objects(read(dir, "channels.json"));
        // a post names its channels by id; it carries them whole, as NewsItem.channel reads them
        posts = objects(read(dir, "posts.json"));
        for (JsonObject post : posts) {
            JsonArray channel = new JsonArray();
            for (JsonElement id : post.remove("channel_ids").getAsJsonArray()) {
                channel.add(find(channels, "id", id.getAsString()));
            }
            post.add("channel", channel);
            if (post.has("soundcloud_track_id")) {
                trackIds.add(post.get("soundcloud_track_id").getAsString());
            }
        }
        // newest first; the date format sorts as text
        Collections.sort(posts, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return b.get("post_date_gmt").getAsString().compareTo(a.get("post_date_gmt").getAsString());
            }
        });
        shows = objects(read(dir, "tv_shows.json"));
        // episode ages are kept in hours, so that the recent rows stay recent
        playlists = read(dir, "jw_playlists.json").getAsJsonObject();
        // Taboola's JW feed gives each item its fixed publish time in Unix seconds, but this one
        // derives pubdate from the time the data folder is read. An item with age_hours 5 gets now
        // minus 18000 seconds. Its age then grows only while the server keeps running.
        long now = System.currentTimeMillis() / 1000;
        for (Map.Entry<String, JsonElement> playlist : playlists.entrySet()) {
            for (JsonElement item : playlist.getValue().getAsJsonObject().getAsJsonArray("items")) {
                long hours = item.getAsJsonObject().remove("age_hours").getAsLong();
                item.getAsJsonObject().addProperty("pubdate", now - hours * 3600);
            }
        }
        radioShows = objects(read(dir, "radio_shows.json"));
        radioSchedule = read(dir, "radio_schedule.json").getAsJsonObject();
        podcastUsers = read(dir, "podcasts.json").getAsJsonObject();
        for (Map.Entry<String, JsonElement> user : podcastUsers.entrySet()) {
            for (JsonObject playlist : objects(user.getValue().getAsJsonObject().get("playlists"))) {
                trackIds.add(playlist.get("id").getAsString());
            }
            for (JsonObject series : objects(user.getValue().getAsJsonObject().get("specials"))) {
                for (JsonObject track : objects(series.get("tracks"))) {
                    trackIds.add(track.get("id").getAsString());
                }
            }
        }
    }

    /**
     * limit items from offset on; past the end gives fewer or none.
     */
    static <T> List<T> page(List<T> items, int limit, int offset) {
        if (limit < 0 || offset < 0) {
            throw new StubsServer.Refusal(400, "Malformed limit or offset");
        }
        int from = Math.min(offset, items.size());
        return new ArrayList<>(items.subList(from, (int) Math.min((long) from + limit, items.size())));
    }

    static JsonObject list(String name, List<JsonObject> items) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add(name, StubsServer.GSON.toJsonTree(items));
        return answer;
    }

    JsonObject post(String id) {
        return found(find(posts, "ID", id));
    }

    JsonObject channelDetail(String id, int limit, int offset) {
        JsonObject channel = found(find(channels, "id", id));
        List<JsonObject> inChannel = new ArrayList<>();
        for (JsonObject post : posts) {
            if (post.getAsJsonArray("channel").contains(channel)) {
                inChannel.add(post);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("channel", channel);
        answer.add("posts", StubsServer.GSON.toJsonTree(page(inChannel, limit, offset)));
        return answer;
    }

    /**
     * The shows, each with the address of its premium JW feed on this server.
     */
    List<JsonObject> tvShows(String base) {
        List<JsonObject> answer = new ArrayList<>();
        for (JsonObject show : shows) {
            JsonObject copy = copy(show);
            copy.addProperty("jw_premium_feed_url", base + "jw/v2/playlists/" + copy.remove("jw_premium_playlist_id").getAsString() + ".json");
            answer.add(copy);
        }
        return answer;
    }

    /**
     * The shows on the air that day, by start time.
     */
    List<JsonObject> tvSchedule(String day, String base) {
        final String start = DAYS.get(dayIndex(day)) + "_start";
        List<JsonObject> answer = new ArrayList<>();
        for (JsonObject show : tvShows(base)) {
            if (show.has(start)) {
                answer.add(show);
            }
        }
        Collections.sort(answer, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return time(a.get(start)).compareTo(time(b.get(start)));
            }
        });
        return answer;
    }

    /**
     * The show on the air now in New York, with its start today in UTC; success false between
     * shows.
     */
    JsonObject currentTvShow(String base) {
        ZonedDateTime now = ZonedDateTime.now(NEW_YORK);
        String day = DAYS.get(now.getDayOfWeek().getValue() - 1);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        for (JsonObject show : tvShows(base)) {
            LocalTime start = time(show.get(day + "_start"));
            LocalTime end = time(show.get(day + "_end"));
            if (start != null && end != null && !now.toLocalTime().isBefore(start) && now.toLocalTime().isBefore(end)) {
                ZonedDateTime airAt = now.with(start).withZoneSameInstant(ZoneId.of("UTC"));
                answer.addProperty("success", true);
                answer.add("tv_show", show);
                answer.addProperty("master_series", show.get("show_name").getAsString());
                answer.addProperty("air_at", airAt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + " UTC");
            }
        }
        return answer;
    }

    /**
     * The day's map from "7AM"-style start times to titles, in start order. Monday to Friday
     * share the weekday schedule.
     */
    JsonObject radioSchedule(String day) {
        int index = dayIndex(day);
        return radioSchedule.getAsJsonObject(index < 5 ? "weekday" : DAYS.get(index));
    }

    /**
     * A SoundCloud user's playlists or specials, each with the user's avatar.
     */
    List<JsonObject> podcasts(String userId, String kind) {
        JsonObject user = found(podcastUsers.getAsJsonObject(userId));
        JsonObject owner = new JsonObject();
        owner.addProperty("id", Integer.parseInt(userId));
        owner.add("avatar_url", user.get("avatar_url"));
        List<JsonObject> answer = new ArrayList<>();
        for (JsonObject playlist : objects(user.get(kind))) {
            JsonObject copy = copy(playlist);
            copy.add("user", owner);
            answer.add(copy);
        }
        return answer;
    }

    /**
     * A known track streams as a second of silence.
     */
    byte[] stream(String trackId) {
        if (!trackIds.contains(trackId)) {
            throw new StubsServer.Refusal(404, "Not found");
        }
        // A real SoundCloud stream serves the track's own recorded audio. This one always answers
        // a WAV of one second: 8000 one-byte mono samples at 8000 per second, each 128, the
        // midpoint of unsigned 8-bit PCM. They follow the 44-byte header, so the array holds 8044
        // bytes.
        int rate = 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + rate).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + rate).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(rate);
        while (wav.hasRemaining()) {
            wav.put((byte) 128);
        }
        return wav.array();
    }

    /**
     * One page of a JW playlist; page_offset counts from 1. "ID.json", the feed address, names
     * the same playlist.
     */
    JsonObject jwPlaylist(String id, int limit, int offset, int posterWidth) {
        id = id.replaceFirst("\\.json$", "");
        JsonObject playlist = found(playlists.getAsJsonObject(id));
        if (limit < 1 || offset < 1) {
            throw new StubsServer.Refusal(400, "Malformed page_limit or page_offset");
        }
        JsonArray items = new JsonArray();
        for (JsonObject item : page(objects(playlist.get("items")), limit, offset - 1)) {
            JsonObject copy = copy(item);
            String media = "{server}jw/media/" + copy.get("mediaid").getAsString();
            copy.addProperty("image", media + "-" + posterWidth + ".jpg");
            // JW's feed lists the renditions the media actually has. Here every item gets a single
            // 720p MP4 source whose width and height are always 1280 by 720, whatever the media.
            JsonObject source = new JsonObject();
            source.addProperty("file", media + "-720.mp4");
            source.addProperty("type", "video/mp4");
            source.addProperty("label", "720p");
            source.addProperty("width", 1280);
            source.addProperty("height", 720);
            source.add("duration", copy.get("duration"));
            JsonArray sources = new JsonArray();
            sources.add(source);
            copy.add("sources", sources);
            items.add(copy);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("feedid", id);
        answer.addProperty("kind", "Playlist");
        answer.add("title", playlist.get("title"));
        answer.add("description", playlist.get("description"));
        answer.add("playlist", items);
        return answer;
    }

    private static int dayIndex(String day) {
        int index = DAYS.indexOf(day.toLowerCase(Locale.US));
        if (index < 0) {
            throw new StubsServer.Refusal(404, "No schedule for " + day);
        }
        return index;
    }

    /**
     * "07:30 PM", as TvShowItem reads the show times; null when absent.
     */
    private static LocalTime time(JsonElement text) {
        return text == null || text.isJsonNull() ? null
                : LocalTime.parse(text.getAsString().substring(0, 8), DateTimeFormatter.ofPattern("hh:mm a", Locale.US));
    }

    private static JsonObject found(JsonObject item) {
        if (item == null) {
            throw new StubsServer.Refusal(404, "Not found");
        }
        return item;
    }

    private static JsonObject find(List<JsonObject> items, String key, String value) {
        for (JsonObject item : items) {
            if (value.equals(item.get(key).getAsString())) {
                return item;
            }
        }
        return null;
    }

    private static List<JsonObject> objects(JsonElement array) {
        List<JsonObject> objects = new ArrayList<>();
        if (array != null) {
            for (JsonElement element : array.getAsJsonArray()) {
                objects.add(element.getAsJsonObject());
            }
        }
        return objects;
    }

    private static JsonObject copy(JsonObject object) {
        return new JsonParser().parse(object.toString()).getAsJsonObject();
    }

    private static JsonElement read(File dir, String name) throws IOException {
        return StubsServer.read(dir, name, JsonElement.class);
    }
}
