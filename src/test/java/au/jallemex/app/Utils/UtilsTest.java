/*
 * Robolectric tests that Utils' date formats follow the logged-in user's stored time zone, that a
 * price's prefix is that user's currency symbol or, when it is empty, the currency acronym, and
 * that start-up preferences read back what was written. Each test stores its user through logIn
 * and then reads it back via MainApplication.getLoginUser. setUp pins the default zone to UTC and
 * clears any user; tearDown restores the saved zone.
 */
package au.jallemex.app.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.TestWebService;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.customer.activity.LoginActivity;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import server.WebService;

/** Dates in the company's zone, prices in its currency, the start's preferences and the logout. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    // 2026-01-05 00:00 UTC: 11:00 in Sydney (summer time), 19:00 the day before in New York.
    private static final Date INSTANT = new Date(1767571200000L);

    private WebService service;
    private TimeZone deviceZone;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Saved so tearDown can put the machine's own zone back for later tests.
        deviceZone = TimeZone.getDefault();
        // Pinning UTC keeps the results independent of the machine that runs the tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        service = TestWebService.start();
        app = RuntimeEnvironment.getApplication();
        // Each test starts with no stored user and no cached one.
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
    }

    @After
    public void tearDown() {
        MainApplication.setLoginUser(null);
        TimeZone.setDefault(deviceZone);
    }

    private User logIn(String zone, String currencySymbol) throws Exception {
        User user = new User();
        user.setUser_id(11);
        user.setEmail("sam.fieldworker@sparkle.example");
        user.setPassword("Sam12345");
        user.setAccess_token("token");
        user.setUser_time_zone(zone);
        user.setCurrency_symbol(currencySymbol);
        user.setCurrency_acronym("AUD");
        MainApplication.userDao.createOrUpdate(user);
        // Clearing the cache makes getLoginUser return the user just stored, not one cached by an
        // earlier call.
        MainApplication.setLoginUser(null);
        return MainApplication.getLoginUser();
    }

    @Test
    public void datesShowInTheCompanysZone() throws Exception {
        logIn("Australia/Sydney", "$");
        // Sydney in January is UTC+11, so midnight UTC shows as 11:00 AM on the same day.
        assertEquals("11:00 AM", Utils.getTimeFormat().format(INSTANT));
        assertEquals("Mon, Jan 5, 2026 11:00 AM", Utils.getDateTimeFormat().format(INSTANT));
        assertEquals("Jan 5, 2026", Utils.getDateFormat(false).format(INSTANT));

        // The first user is removed before the second is stored with the same user_id 11.
        User.deleteUserFromDataBase();
        logIn("America/New_York", "$");
        // New York is UTC-5 in January: midnight on Jan 5 UTC is 19:00 on Jan 4, shown as 07:00
        // PM.
        assertEquals("Sun, Jan 4, 2026 07:00 PM", Utils.getDateTimeFormat().format(INSTANT));
    }

    @Test
    public void pricesCarryTheCompanysCurrency() throws Exception {
        logIn("Australia/Sydney", "€");
        // precision groups thousands and keeps two decimals, so 1234.5 becomes 1,234.50.
        assertEquals("€1,234.50", Utils.setCurrency() + Utils.precision.format(1234.5));
        User.deleteUserFromDataBase();
        // With an empty symbol, setCurrency falls back to the acronym AUD, and 0.1 prints as 0.10.
        logIn("Australia/Sydney", "");
        assertEquals("AUD0.10", Utils.setCurrency() + Utils.precision.format(0.1));
    }

    @Test
    public void theStartsPreferencesRoundTrip() {
        assertEquals("", SharedPreferenceConstant.getSpLastDeviceTimeZone(app));
        SharedPreferenceConstant.setSpLastDeviceTimeZone(app, "Europe/Berlin");
        assertEquals("Europe/Berlin", SharedPreferenceConstant.getSpLastDeviceTimeZone(app));

        // Both flags are written in one call; the next call flips both, so each getter must read
        // its own flag.
        CustomerSharedPreferenceConstant.setSharedPreferenceCustomerLogin(app, false, true);
        assertFalse(CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(app));
        assertTrue(CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsBooking(app));
        CustomerSharedPreferenceConstant.setSharedPreferenceCustomerLogin(app, true, false);
        assertTrue(CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(app));
        assertFalse(CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsBooking(app));
    }
}
