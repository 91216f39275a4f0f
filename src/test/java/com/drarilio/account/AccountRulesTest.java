/*
 * Exercises the account forms' validation rules and country data under Robolectric, so Android
 * resources and activities run without a device. One test feeds sample strings to the static
 * Utilities checks. The other reads the country list and each country's states through a Context,
 * then builds a real ChangePaymentActivity to see the state spinner follow the country spinner.
 */
package com.drarilio.account;

import android.content.Context;
import android.os.Looper;

import com.drarilio.R;
import com.drarilio.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the account forms rest on: the email, password and display name checks, and the
 * countries with their states.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Test
    public void emailPasswordAndDisplayNameChecks() {
        assertTrue(Utilities.validateEmail("jo.ann+news@mail.example.com"));
        // Each of these fails: a one-character local part, a domain with no dot, a one-letter
        // top-level domain, and a space in the local part.
        assertFalse(Utilities.validateEmail("j@example.com"));
        assertFalse(Utilities.validateEmail("jo@example"));
        assertFalse(Utilities.validateEmail("jo@example.c"));
        assertFalse(Utilities.validateEmail("jo ann@example.com"));

        assertTrue(Utilities.validatePassword("abcdef"));
        // Six characters is the shortest password accepted, and null is refused rather than
        // throwing.
        assertFalse(Utilities.validatePassword("abcde"));
        assertFalse(Utilities.validatePassword(null));

        assertTrue(Utilities.validateDisplayName("tv_fan-2 x"));
        // A two-character name fails, and a dot is refused while letters, digits, underscore,
        // hyphen and space pass.
        assertFalse(Utilities.validateDisplayName("tv"));
        assertFalse(Utilities.validateDisplayName("tv.fan"));
    }

    @Test
    public void countriesStartWithUnitedStatesAndCanadaAndEachHasItsStates() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> countries = Countries.getCountries(context);
        assertEquals("United States", countries.get(0));
        assertEquals("Canada", countries.get(1));
        // After the two pinned entries, the list must already be in natural String order and must
        // not repeat either pinned country.
        List<String> rest = new ArrayList<>(countries.subList(2, countries.size()));
        List<String> sorted = new ArrayList<>(rest);
        Collections.sort(sorted);
        assertEquals(sorted, rest);
        assertFalse(rest.contains("United States") || rest.contains("Canada"));

        assertTrue(Countries.getStates(context, "Canada").contains("Ontario"));
        // An unknown country gives an empty list, not null.
        assertTrue(Countries.getStates(context, "Atlantis").isEmpty());

        // choosing a country in the billing form lists that country's states
        ChangePaymentActivity form = Robolectric.buildActivity(ChangePaymentActivity.class).setup().get();
        BlazeSpinner country = (BlazeSpinner) form.findViewById(R.id.country_spinner);
        BlazeSpinner state = (BlazeSpinner) form.findViewById(R.id.state_spinner);
        // Before any choice the form lists United States states, with Alabama selected.
        assertEquals("Alabama", state.getSelectedItem());
        country.select("Canada");
        // Draining the main looper runs any work the country selection posted before the state
        // spinner is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Countries.getStates(context, "Canada").size(), state.getCount());
        state.select("Ontario");
        // The chosen state is read back from the UserDataLayout, which is where the form's state
        // value is taken from.
        assertEquals("Ontario", ((UserDataLayout) form.findViewById(R.id.user_data_layout)).getState());
    }
}
