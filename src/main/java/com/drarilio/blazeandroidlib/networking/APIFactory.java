package com.drarilio.blazeandroidlib.networking;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit clients. Every base URL comes from ServerSettings.
 */
public class APIFactory {

    /**
     * Every Date the servers send, e.g. NewsItem.post_date_gmt, is in this format and in UTC.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    static final String JW_SIGNING_SECRET = "YOUR_JW_SIGNING_SECRET";

    /**
     * A signed JW URL stays valid for an hour.
     */
    static final long JW_SIGNATURE_SECONDS = 3600;

    /**
     * getStringValue is the {DAY} path segment of the schedule calls, e.g. "monday".
     */
    public enum ApiDayOfWeek {
        MONDAY("monday"),
        TUESDAY("tuesday"),
        WEDNESDAY("wednesday"),
        THURSDAY("thursday"),
        FRIDAY("friday"),
        SATURDAY("saturday"),
        SUNDAY("sunday"),
        NONE("none");

        private final String stringValue;

        ApiDayOfWeek(String stringValue) {
            this.stringValue = stringValue;
        }

        public String getStringValue() {
            return stringValue;
        }
    }

    public static DrariLioAPI getAPI(Context context) {
        return retrofit(ServerSettings.contentUrl()).create(DrariLioAPI.class);
    }

    /**
     * Retrofit on the given base URL with the Gson below. The premium and podcasts factories use
     * it too.
     */
    public static Retrofit retrofit(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson()))
                .build();
    }

    /**
     * Reads Dates as DATE_FORMAT in UTC, whatever the device zone is.
     */
    static Gson gson() {
        return new GsonBuilder().registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
                SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    return format.parse(json.getAsString());
                } catch (ParseException e) {
                    throw new JsonParseException(e);
                }
            }
        }).create();
    }

    /**
     * Today in New York, the day the show times refer to. It never gives NONE.
     */
    public static ApiDayOfWeek getDayOfWeek() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:    return ApiDayOfWeek.MONDAY;
            case Calendar.TUESDAY:   return ApiDayOfWeek.TUESDAY;
            case Calendar.WEDNESDAY: return ApiDayOfWeek.WEDNESDAY;
            case Calendar.THURSDAY:  return ApiDayOfWeek.THURSDAY;
            case Calendar.FRIDAY:    return ApiDayOfWeek.FRIDAY;
            case Calendar.SATURDAY:  return ApiDayOfWeek.SATURDAY;
            default:                 return ApiDayOfWeek.SUNDAY;
        }
    }

    /**
     * Appends exp, the expiry in seconds since the epoch, and sig, the md5 hex of
     * "path:exp:secret", where path is the URL's path without the leading slash and the query.
     * For example "http://host/videos/abc.mp4" signs "videos/abc.mp4:1500000000:secret".
     */
    public static String signJwUrl(String url) {
        String path = url.substring(url.indexOf('/', url.indexOf("//") + 2) + 1).split("\\?")[0];
        long exp = System.currentTimeMillis() / 1000 + JW_SIGNATURE_SECONDS;
        String sig;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((path + ":" + exp + ":" + JW_SIGNING_SECRET).getBytes("UTF-8"));
            sig = String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // MD5 and UTF-8 are always present
            throw new IllegalStateException(e);
        }
        return url + (url.contains("?") ? "&" : "?") + "exp=" + exp + "&sig=" + sig;
    }
}
