/*
 * Stands in for the accounts of the app's servers (see StubsServer): sign-in, profile, plans,
 * subscription and card of the premium API, and the user calls of the content API. Accounts are
 * seeded from accounts.json and kept in memory with their tokens; charges go through Billing.
 */
package com.drarilio.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

class Accounts {

    private static final long DAY = 86400000L;

    static class Account {
        int user_id;
        String email;
        String password;
        String display_name;
        String first_name;
        String last_name;
        String city;
        String state;
        String zip;
        String gender;
        String registered;
        transient Subscription subscription;
        transient Card card;

        boolean subscribed() {
            return subscription != null && System.currentTimeMillis() < subscription.due;
        }
    }

    static class Subscription {
        int months;
        String price;
        long due;
        long refundBy;
        boolean cancelled;
    }

    static class Card {
        int id;
        String brand;
        String last4;
        int exp_month;
        int exp_year;
    }

    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final JsonArray plans;
    private final SecureRandom random = new SecureRandom();
    private int cardIds;

    Accounts(File dir) throws IOException {
        accounts.addAll(Arrays.asList(StubsServer.read(dir, "accounts.json", Account[].class)));
        plans = StubsServer.read(dir, "plans.json", JsonArray.class);
    }

    // premium API

    JsonObject login(String email, String password) {
        Account account = find("email", email);
        if (account == null || !account.password.equals(password)) {
            throw new StubsServer.Refusal(401, "Invalid email or password");
        }
        String token = new BigInteger(130, random).toString(32);
        tokens.put(token, account);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("api_token", token);
        answer.addProperty("user_id", account.user_id);
        return answer;
    }

    /**
     * A taken email or display name, or terms not accepted, answers success false with the
     * messages by field.
     */
    JsonObject register(String email, String password, String displayName, boolean terms) {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (find("email", email) != null) {
            errors.put("email", Collections.singletonList("has already been taken"));
        }
        if (find("display_name", displayName) != null) {
            errors.put("display_name", Collections.singletonList("has already been taken"));
        }
        if (!terms) {
            errors.put("terms", Collections.singletonList("must be accepted"));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", errors.isEmpty());
        if (!errors.isEmpty()) {
            answer.add("errors", StubsServer.GSON.toJsonTree(errors));
            return answer;
        }
        Account account = new Account();
        for (Account other : accounts) {
            account.user_id = Math.max(account.user_id, other.user_id);
        }
        account.user_id++;
        account.email = email;
        account.password = password;
        account.display_name = displayName;
        account.registered = format(System.currentTimeMillis());
        accounts.add(account);
        answer.addProperty("user_id", account.user_id);
        return answer;
    }

    /**
     * The account of the token in "Basic " + base64(token + ":").
     */
    Account byAuthorization(String authorization) {
        Account account = null;
        if (authorization != null && authorization.startsWith("Basic ")) {
            try {
                String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), "UTF-8");
                account = tokens.get(decoded.split(":")[0]);
            } catch (Exception e) {
                // refused below
            }
        }
        if (account == null) {
            throw new StubsServer.Refusal(401, "Invalid token");
        }
        return account;
    }

    JsonObject profile(Account account) {
        JsonObject answer = new JsonObject();
        answer.addProperty("subscribed", account.subscribed());
        answer.addProperty("email", account.email);
        answer.addProperty("display_name", account.display_name);
        answer.addProperty("first_name", account.first_name);
        answer.addProperty("last_name", account.last_name);
        answer.addProperty("city", account.city);
        answer.addProperty("state", account.state);
        answer.addProperty("zip", account.zip);
        return answer;
    }

    JsonObject plans() {
        JsonObject answer = new JsonObject();
        answer.add("plans", plans);
        return answer;
    }

    JsonObject subscription(Account account) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("subscribed", account.subscribed());
        if (account.subscribed()) {
            Subscription subscription = account.subscription;
            answer.addProperty("cancelled", subscription.cancelled);
            answer.addProperty("frequency_in_months", subscription.months);
            answer.addProperty("price", subscription.price);
            answer.addProperty("next_payment_due", format(subscription.due));
            answer.addProperty("refund_deadline", format(subscription.refundBy));
            answer.addProperty("remaining_days", (int) Math.ceil((subscription.due - System.currentTimeMillis()) / (double) DAY));
        }
        return answer;
    }

    JsonObject paymentMethod(Account account) {
        if (account.card == null) {
            JsonObject answer = new JsonObject();
            answer.addProperty("success", false);
            answer.addProperty("message", "No payment method on file");
            return answer;
        }
        JsonObject answer = StubsServer.GSON.toJsonTree(account.card).getAsJsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    /**
     * A new card is checked with a charge of nothing before it replaces the card on file.
     */
    JsonObject updatePaymentMethod(Account account, StubsServer.Request r) {
        Card card = card(r);
        Billing.Answer billed = StubsServer.billing.charge(account.email, r.need("stripe_token"), "0.00");
        if (!billed.paid) {
            JsonObject answer = new JsonObject();
            answer.addProperty("success", false);
            answer.addProperty("message", billed.message);
            return answer;
        }
        account.card = card;
        return paymentMethod(account);
    }

    /**
     * Subscribes, or moves a subscriber to another plan, with a new card; the answer's subscribed
     * says whether it was paid.
     */
    JsonObject upgrade(Account account, StubsServer.Request r) {
        int months = months(r.need("frequency_in_months"));
        String price = price(r.need("plan_id"), months);
        Card card = card(r);
        Billing.Answer billed = StubsServer.billing.charge(account.email, r.need("stripe_token"), price);
        if (!billed.paid) {
            JsonObject answer = new JsonObject();
            answer.addProperty("success", false);
            answer.addProperty("subscribed", false);
            answer.addProperty("message", billed.message);
            return answer;
        }
        account.card = card;
        account.subscription = subscription(months, price);
        return subscription(account);
    }

    /**
     * Moves a subscriber to another billing period, charged to the card on file.
     */
    JsonObject switchPlan(Account account, StubsServer.Request r) {
        int months = months(r.need("frequency_in_months"));
        String price = price(r.need("plan_id"), months);
        String cardId = r.need("payment_method_id");
        JsonObject answer = subscription(account);
        if (!account.subscribed()) {
            answer.addProperty("success", false);
            answer.addProperty("message", "No active subscription");
            return answer;
        }
        if (account.card == null || !cardId.equals("" + account.card.id)) {
            throw new StubsServer.Refusal(404, "Unknown payment method");
        }
        Billing.Answer billed = StubsServer.billing.charge(account.email, cardId, price);
        if (!billed.paid) {
            answer.addProperty("success", false);
            answer.addProperty("message", billed.message);
            return answer;
        }
        account.subscription = subscription(months, price);
        return subscription(account);
    }

    /**
     * Before the refund deadline the price is refunded and the subscription ends; after it, the
     * subscription runs to the end of the period paid.
     */
    JsonObject cancel(Account account) {
        if (!account.subscribed() || account.subscription.cancelled) {
            throw new StubsServer.Refusal(400, "No active subscription");
        }
        Subscription subscription = account.subscription;
        boolean refund = System.currentTimeMillis() < subscription.refundBy;
        JsonObject answer = subscription(account);
        answer.addProperty("refund", refund);
        if (refund) {
            answer.addProperty("ammount", subscription.price);
            account.subscription = null;
        } else {
            subscription.cancelled = true;
        }
        return answer;
    }

    // content API

    JsonObject user(String id) {
        Account account = byId(id);
        JsonObject answer = new JsonObject();
        answer.addProperty("ID", "" + account.user_id);
        answer.addProperty("user_email", account.email);
        answer.addProperty("user_login", account.email);
        answer.addProperty("user_nicename", account.display_name.toLowerCase().replaceAll("[^a-z0-9]+", "-"));
        answer.addProperty("display_name", account.display_name);
        answer.addProperty("nickname", account.display_name);
        answer.addProperty("first_name", account.first_name);
        answer.addProperty("last_name", account.last_name);
        answer.addProperty("city", account.city);
        answer.addProperty("state", account.state);
        answer.addProperty("zip", account.zip);
        answer.addProperty("subscriber_status", account.subscribed() ? "premium" : "free");
        answer.addProperty("user_registered", account.registered);
        return answer;
    }

    /**
     * Sets the fields given; an email or display name of another account answers false.
     */
    boolean updateContactInfo(String id, JsonObject userMeta) {
        Account account = byId(id);
        JsonObject meta;
        JsonObject user;
        try {
            meta = userMeta.has("meta_fields") ? userMeta.getAsJsonObject("meta_fields") : new JsonObject();
            user = userMeta.has("user_fields") ? userMeta.getAsJsonObject("user_fields") : new JsonObject();
        } catch (ClassCastException e) {
            throw new StubsServer.Refusal(400, "Malformed body");
        }
        String email = text(user, "user_email");
        String displayName = text(user, "display_name");
        Account withEmail = email == null ? null : find("email", email);
        Account withName = displayName == null ? null : find("display_name", displayName);
        if ((withEmail != null && withEmail != account) || (withName != null && withName != account)) {
            return false;
        }
        account.email = or(email, account.email);
        account.display_name = or(displayName, account.display_name);
        account.first_name = or(text(meta, "first_name"), account.first_name);
        account.last_name = or(text(meta, "last_name"), account.last_name);
        account.city = or(text(meta, "city"), account.city);
        account.state = or(text(meta, "state"), account.state);
        account.zip = or(text(meta, "zip"), account.zip);
        account.gender = or(text(meta, "gender"), account.gender);
        return true;
    }

    Map<String, String> changePassword(String id, String oldPassword, String newPassword) {
        Account account = byId(id);
        if (!account.password.equals(oldPassword)) {
            throw new StubsServer.Refusal(401, "Old password is incorrect");
        }
        account.password = newPassword;
        return Collections.singletonMap("message", "Password successfully changed");
    }

    String forgotPassword(String email) {
        if (find("email", email) == null) {
            throw new StubsServer.Refusal(404, "No account with that email");
        }
        return "Password reset instructions were sent to " + email;
    }

    // helpers

    private Subscription subscription(int months, String price) {
        Subscription subscription = new Subscription();
        Calendar calendar = Calendar.getInstance();
        subscription.refundBy = calendar.getTimeInMillis() + 7 * DAY;
        calendar.add(Calendar.MONTH, months);
        subscription.due = calendar.getTimeInMillis();
        subscription.months = months;
        subscription.price = price;
        return subscription;
    }

    private Card card(StubsServer.Request r) {
        Card card = new Card();
        card.brand = r.need("brand");
        card.last4 = r.need("last4");
        try {
            card.exp_month = Integer.parseInt(r.need("exp_month"));
            card.exp_year = Integer.parseInt(r.need("exp_year"));
        } catch (NumberFormatException e) {
            throw new StubsServer.Refusal(400, "Malformed expiry");
        }
        card.id = ++cardIds;
        return card;
    }

    private static int months(String text) {
        if (!"1".equals(text) && !"12".equals(text)) {
            throw new StubsServer.Refusal(400, "Malformed frequency_in_months");
        }
        return Integer.parseInt(text);
    }

    private String price(String planCode, int months) {
        for (JsonElement plan : plans) {
            if (planCode.equals(plan.getAsJsonObject().get("code").getAsString())) {
                return plan.getAsJsonObject().get(months == 12 ? "twelve_month_price" : "one_month_price").getAsString();
            }
        }
        throw new StubsServer.Refusal(404, "Unknown plan");
    }

    private Account byId(String id) {
        for (Account account : accounts) {
            if (id.equals("" + account.user_id)) {
                return account;
            }
        }
        throw new StubsServer.Refusal(404, "Not found");
    }

    /**
     * The account whose email or display name is value, ignoring case.
     */
    private Account find(String field, String value) {
        for (Account account : accounts) {
            if (value.equalsIgnoreCase("email".equals(field) ? account.email : account.display_name)) {
                return account;
            }
        }
        return null;
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String or(String value, String absent) {
        return value != null ? value : absent;
    }

    private static String format(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }
}
