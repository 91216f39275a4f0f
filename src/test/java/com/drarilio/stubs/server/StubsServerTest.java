/*
 * Starts StubsServer in the same JVM and calls it over real HTTP, checking the paging, lookups,
 * accounts and billing that the app's network jobs rely on. setUp starts it and keeps the port it
 * reports. tearDown puts back a fresh Billing and stops it, so a paying Billing set by one test
 * does not reach the next. The call helper sends each request, stores its HTTP status in the
 * status field and parses the body as JSON, so a test reads status right after the call whose
 * result it checks.
 */
package com.drarilio.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The stubs server's own rules that the app's jobs rest on.
 */
public class StubsServerTest {

    /**
     * Port returned by StubsServer.start; every request URL is built on it.
     */
    private int port;
    /**
     * Status of the latest call only; each call overwrites it.
     */
    private int status;

    @Before
    public void setUp() throws Exception {
        port = StubsServer.start(0);
    }

    @After
    public void tearDown() {
        // The default Billing declines charges, as the billing test shows, so resetting it keeps
        // later tests unpaid.
        StubsServer.billing = new Billing();
        StubsServer.stop();
    }

    @Test
    public void pagesByLimitAndOffset() throws Exception {
        JsonArray first = call("GET", "api/posts?limit=20&offset=0", null, null).getAsJsonArray();
        JsonArray second = call("GET", "api/posts?limit=20&offset=20", null, null).getAsJsonArray();
        JsonArray third = call("GET", "api/posts?limit=20&offset=40", null, null).getAsJsonArray();
        assertEquals(20, first.size());
        assertEquals(20, second.size());
        // Two full pages of 20 and a partial third mean the stub holds between 41 and 59 posts.
        assertTrue(third.size() > 0 && third.size() < 20);
        assertNotEquals(first.get(19), second.get(0));
        // Dates are compared as text, so the newest-first check holds only while every
        // post_date_gmt uses the same fixed-width format.
        assertTrue(first.get(0).getAsJsonObject().get("post_date_gmt").getAsString()
                .compareTo(second.get(0).getAsJsonObject().get("post_date_gmt").getAsString()) > 0);

        // a channel's page holds only its own posts
        JsonObject channel = call("GET", "api/channels/1?limit=10&offset=0", null, null).getAsJsonObject();
        assertEquals(10, channel.getAsJsonArray("posts").size());
        for (JsonElement post : channel.getAsJsonArray("posts")) {
            // Each post's channel array must contain the channel value the response itself
            // reports.
            assertTrue(post.getAsJsonObject().getAsJsonArray("channel").contains(channel.get("channel")));
        }

        // JW counts page_offset from 1, as TvShowDetailActivity steps it: 1, 11, 21
        String playlist = call("GET", "premium/tv-shows", null, null).getAsJsonObject()
                .getAsJsonArray("tv_shows").get(1).getAsJsonObject().get("jw_playlist_id").getAsString();
        JsonObject page1 = call("GET", "jw/v2/playlists/" + playlist + "?page_limit=10&page_offset=1&poster_width=320", null, null).getAsJsonObject();
        JsonObject page2 = call("GET", "jw/v2/playlists/" + playlist + "?page_limit=10&page_offset=11&poster_width=320", null, null).getAsJsonObject();
        assertEquals(10, page1.getAsJsonArray("playlist").size());
        // Offsets 1 and 11 take items 1 to 10 and 11 to 20; a partial second page means the
        // playlist holds between 11 and 19 items.
        assertTrue(page2.getAsJsonArray("playlist").size() > 0 && page2.getAsJsonArray("playlist").size() < 10);
        assertEquals(playlist, page1.get("feedid").getAsString());
        long pubdate = page1.getAsJsonArray("playlist").get(0).getAsJsonObject().get("pubdate").getAsLong();
        // The first item's pubdate is in epoch seconds and must be under 14 days old, that is 14 ×
        // 86400 = 1,209,600 seconds.
        assertTrue(System.currentTimeMillis() / 1000 - pubdate < 14 * 86400);

        call("GET", "api/posts?limit=ten", null, null);
        // A non-numeric limit gets 400; call still reads and parses the error stream.
        assertEquals(400, status);
    }

    @Test
    public void looksUpByIdAndDay() throws Exception {
        JsonObject post = call("GET", "api/posts?limit=1&offset=5", null, null).getAsJsonArray().get(0).getAsJsonObject();
        // Looking a post up by its ID gives a body equal to the same post as it appeared in the
        // list.
        assertEquals(post, call("GET", "api/posts/" + post.get("ID").getAsString(), null, null));
        call("GET", "api/posts/999999", null, null);
        assertEquals(404, status);

        // Monday to Friday share one schedule; the weekend days have their own
        JsonObject monday = call("GET", "api/radio-shows/schedule/monday", null, null).getAsJsonObject();
        assertEquals(monday, call("GET", "api/radio-shows/schedule/friday", null, null));
        assertNotEquals(monday, call("GET", "api/radio-shows/schedule/saturday", null, null));
        // Schedule keys are hour labels of one or two digits followed by AM or PM, such as "6AM"
        // or "11PM".
        assertTrue(monday.entrySet().iterator().next().getKey().matches("\\d{1,2}[AP]M"));
        call("GET", "api/radio-shows/schedule/none", null, null);
        assertEquals(404, status);

        // a premium feed address names a playlist of premium episodes
        String feed = call("GET", "premium/tv-shows", null, null).getAsJsonObject()
                .getAsJsonArray("tv_shows").get(0).getAsJsonObject().get("jw_premium_feed_url").getAsString();
        // The feed URL is absolute, so cutting it at "jw/" turns it into a path on this test's
        // server.
        JsonObject premium = call("GET", feed.substring(feed.indexOf("jw/")), null, null).getAsJsonObject();
        assertTrue(premium.getAsJsonArray("playlist").get(0).getAsJsonObject().get("tags").getAsString().contains("premium"));

        JsonArray specials = call("GET", "podcasts/users/1001/specials?client_id=x", null, null).getAsJsonArray();
        assertTrue(specials.get(0).getAsJsonObject().getAsJsonArray("tracks").size() > 0);
        call("GET", "podcasts/users/42/playlists?client_id=x", null, null);
        // The client_id value is not checked here; user 1001 has specials with tracks, while
        // unknown user 42 gets 404.
        assertEquals(404, status);
    }

    @Test
    public void checksAccounts() throws Exception {
        JsonObject taken = call("POST", "premium/register", "email=READER@example.com&password=abc123&display_name=someone&terms=true", null).getAsJsonObject();
        assertFalse(taken.get("success").getAsBoolean());
        assertTrue(taken.getAsJsonObject("errors").has("email"));

        call("POST", "premium/login", "email=reader@example.com&password=wrong1", null);
        assertEquals(401, status);
        JsonObject session = call("POST", "premium/login", "email=reader@example.com&password=reader123", null).getAsJsonObject();
        String userId = session.get("user_id").getAsString();
        String authorization = basic(session.get("api_token").getAsString());
        assertEquals("reader@example.com", call("GET", "premium/profile", null, authorization).getAsJsonObject().get("email").getAsString());
        call("GET", "premium/profile", null, basic("not-a-token"));
        assertEquals(401, status);

        // No Authorization header is sent; the user id in the path and the old password decide,
        // and a wrong old password gets 401.
        call("POST", "api/users/" + userId + "/change-password", "old_password=wrong1&new_password=other456", null);
        assertEquals(401, status);
        JsonObject changed = call("POST", "api/users/" + userId + "/change-password", "old_password=reader123&new_password=other456", null).getAsJsonObject();
        assertEquals("Password successfully changed", changed.get("message").getAsString());
        call("POST", "premium/login", "email=reader@example.com&password=other456", null);
        // The new password takes effect for login right away.
        assertEquals(200, status);

        JsonObject joined = call("POST", "premium/register", "email=new@example.com&password=abc123&display_name=newcomer&terms=true", null).getAsJsonObject();
        assertTrue(joined.get("success").getAsBoolean());
        call("POST", "premium/login", "email=new@example.com&password=abc123", null);
        assertEquals(200, status);
    }

    @Test
    public void billingAnswersUnpaidUnlessATestPays() throws Exception {
        JsonObject session = call("POST", "premium/login", "email=viewer@example.com&password=viewer123", null).getAsJsonObject();
        String authorization = basic(session.get("api_token").getAsString());
        // One form for plan 1 at one month with card details; it is also sent to payment-method.
        String upgrade = "plan_id=1&frequency_in_months=1&stripe_token=tok_1&brand=Visa&last4=4242&exp_month=3&exp_year=2030";

        JsonObject unpaid = call("POST", "premium/subscription", upgrade, authorization).getAsJsonObject();
        assertFalse(unpaid.get("subscribed").getAsBoolean());
        assertTrue(unpaid.has("message"));
        assertFalse(call("GET", "premium/profile", null, authorization).getAsJsonObject().get("subscribed").getAsBoolean());
        // With the default Billing the charge fails, so the subscription answer carries a message,
        // the profile stays unsubscribed and the card is not saved.
        assertFalse(call("POST", "premium/payment-method", upgrade, authorization).getAsJsonObject().get("success").getAsBoolean());

        // A Billing whose charge always succeeds; tearDown restores the default.
        StubsServer.billing = new Billing() {
            @Override
            public Answer charge(String email, String source, String amount) {
                return new Answer(true, null);
            }
        };
        JsonObject paid = call("POST", "premium/subscription", upgrade, authorization).getAsJsonObject();
        assertTrue(paid.get("subscribed").getAsBoolean());
        // The price comes back as the string "9.99" for plan 1 at one month.
        assertEquals("9.99", paid.get("price").getAsString());
        assertTrue(call("GET", "premium/profile", null, authorization).getAsJsonObject().get("subscribed").getAsBoolean());
        assertEquals("4242", call("GET", "premium/payment-method", null, authorization).getAsJsonObject().get("last4").getAsString());
    }

    private JsonElement call(String method, String path, String form, String authorization) throws Exception {
        // The path is appended after "/", so callers pass it without a leading slash.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
        connection.setRequestMethod(method);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        status = connection.getResponseCode();
        // For statuses of 400 and above HttpURLConnection gives the body only through
        // getErrorStream, and getInputStream would throw.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The "\\A" delimiter makes Scanner return the whole stream as one token.
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        return new JsonParser().parse(body);
    }

    private static String basic(String token) throws Exception {
        // Basic credentials are base64 of "user:password"; here the token is the user and the
        // password is empty.
        return "Basic " + Base64.getEncoder().encodeToString((token + ":").getBytes("UTF-8"));
    }
}
