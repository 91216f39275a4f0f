/*
 * Stands in for the payment processor behind the app's premium server (see StubsServer). No
 * payment can be taken here: every charge answers unpaid. Only a test may put a subclass that
 * answers paid into StubsServer.billing.
 */
package com.drarilio.stubs.server;

public class Billing {

    public static class Answer {
        public final boolean paid;
        public final String message;

        public Answer(boolean paid, String message) {
            this.paid = paid;
            this.message = message;
        }
    }

    /**
     * Charges amount (e.g. "9.99"; "0.00" checks a new card) to source, a card token or the id of
     * the card on file, for the account with that email.
     */
    public Answer charge(String email, String source, String amount) {
        return new Answer(false, "Payments cannot be taken on this server.");
    }
}
