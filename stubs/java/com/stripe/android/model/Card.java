/*
 * Stand-in for Stripe's card, whose SDK is served but whose token call needs Stripe's servers: checks
 * the number (Luhn), the expiry (not past) and the CVC (3 digits, 4 for American Express), and names
 * the brand from the number. The billing name and address are taken and not kept.
 */
package com.stripe.android.model;

import java.util.Calendar;

public class Card {

    private final String number;
    private final int expMonth;
    private final int expYear;
    private final String cvc;

    public Card(String number, int expMonth, int expYear, String cvc, String name, String addressLine1,
                String addressLine2, String addressCity, String addressState, String addressZip,
                String addressCountry, String currency) {
        this.number = number == null ? "" : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc == null ? "" : cvc.trim();
    }

    public boolean validateCard() {
        return validateNumber() && validateExpiryDate() && validateCVC();
    }

    /** Visa, MasterCard, American Express, Discover, JCB, Diners Club or Unknown, by the leading digits. */
    public String getBrand() {
        int two = prefix(2);
        int four = prefix(4);
        if (number.startsWith("4")) return "Visa";
        if (two >= 51 && two <= 55 || four >= 2221 && four <= 2720) return "MasterCard";
        if (two == 34 || two == 37) return "American Express";
        if (four == 6011 || two == 65 || four >= 6440 && four <= 6499) return "Discover";
        if (two == 35) return "JCB";
        if (two == 36 || two == 38 || four >= 3000 && four <= 3059) return "Diners Club";
        return "Unknown";
    }

    private int prefix(int digits) {
        return number.matches("\\d{" + digits + "}.*") ? Integer.parseInt(number.substring(0, digits)) : -1;
    }

    private boolean validateNumber() {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private boolean validateExpiryDate() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        return expMonth >= 1 && expMonth <= 12 && (expYear > year || expYear == year && expMonth >= month);
    }

    private boolean validateCVC() {
        return cvc.matches("American Express".equals(getBrand()) ? "\\d{4}" : "\\d{3}");
    }
}
