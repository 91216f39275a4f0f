/*
 * Stand-in for Stripe's client, whose token call needs Stripe's servers: createToken makes a token
 * for a card that passes Card.validateCard and refuses one that does not, answering later on the
 * main thread as the real call does.
 */
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {

    public Stripe(Context context, String publishableKey) {
    }

    public void createToken(final Card card, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (card.validateCard()) {
                    callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", ""), card));
                } else {
                    callback.onError(new Exception("Your card's number, expiry date or security code is invalid."));
                }
            }
        });
    }
}
