/*
 * Robolectric tests of the customer entry flow: with the onboarding preferences wiped, building
 * the entry activity forwards to the onboarding pages, paging through them leads to Finish, and
 * Finish returns to the entry screen, whose browse and login rows start their screens. setUp
 * starts the test web service, clears the onboarding preference file, grants fine location and
 * turns location and GPS on in the shadow LocationManager. The second test sets the onboarding
 * flag to false and checks that browsing with MainApplication.isConnected false starts nothing.
 * That flag is static and outlives a test, so the offline test sets it back to true.
 */
package au.jallemex.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.TestWebService;
import au.jallemex.app.app.MainApplication;
import dk.waxing.app.R;
import server.WebService;

/** U1: the first visit runs the onboarding pages, then the entry screen offers the routes in. */
@RunWith(RobolectricTestRunner.class)
public class CustomerOnboardingActivityTest {

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        Application app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE, and commit writes synchronously, so the cleared file is in place
        // before any activity reads it and each test starts as a first visit.
        app.getSharedPreferences("customer_app_on_boarding", 0).edit().clear().commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void firstVisitShowsOnboardingThenBrowsesAsGuest() {
        // setup() runs create, start and resume; with no onboarding flag stored, the entry screen
        // starts the onboarding activity, and getNextStartedActivity hands back that intent.
        CustomerLoginNewActivity entry = Robolectric.buildActivity(CustomerLoginNewActivity.class).setup().get();
        Intent onboarding = shadowOf(entry).getNextStartedActivity();
        assertEquals(CustomerOnboardingActivity.class.getName(), onboarding.getComponent().getClassName());

        // Built from the captured intent, so the pages see the same extras the entry screen sent.
        CustomerOnboardingActivity pages = Robolectric.buildActivity(CustomerOnboardingActivity.class, onboarding).setup().get();
        // The first page offers Next and Skip; Finish waits for the last.
        assertEquals("[tv_Next, tv_Skip]", TestWebService.shown(pages.getWindow().getDecorView(), R.id.tv_Next, R.id.tv_FINISH, R.id.tv_Skip).toString());
        // Three taps move off the first page; the next assertion, Next gone, shows the third tap
        // lands on the last page.
        for (int i = 0; i < 3; i++) {
            pages.findViewById(R.id.tv_Next).performClick();
        }
        assertEquals(View.GONE, pages.findViewById(R.id.tv_Next).getVisibility());
        pages.findViewById(R.id.tv_FINISH).performClick();
        Intent login = shadowOf(pages).getNextStartedActivity();
        assertEquals(CustomerLoginNewActivity.class.getName(), login.getComponent().getClassName());

        // Onboarding is shown once: the entry screen now offers login, sign-up and browsing.
        entry = Robolectric.buildActivity(CustomerLoginNewActivity.class, login).setup().get();
        // shown lists, by name, which of the given views are visible; "[]" means neither progress
        // bar is showing.
        assertEquals("[]", TestWebService.shown(entry.getWindow().getDecorView(), R.id.pb_lang, R.id.pb_browse).toString());
        // The browse handler reads this static flag; with it true, browsing starts the categories
        // screen instead of staying put.
        MainApplication.isConnected = true;
        entry.findViewById(R.id.tv_browse).performClick();
        Intent browse = shadowOf(entry).getNextStartedActivity();
        assertNotNull(browse);
        assertEquals(AllCategoriesActivity.class.getName(), browse.getComponent().getClassName());
        // The extra defaults to false, so this only passes if the entry screen put isBrowseService
        // as true.
        assertTrue(browse.getBooleanExtra("isBrowseService", false));
        entry.findViewById(R.id.tv_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void browsingOfflineStaysOnTheEntryScreen() {
        // With the flag stored as false the entry screen does not start onboarding on setup, so
        // the later assertNull sees only what the browse tap started.
        RuntimeEnvironment.getApplication().getSharedPreferences("customer_app_on_boarding", 0).edit().putBoolean("show_customer_app_on_boarding", false).commit();
        CustomerLoginNewActivity entry = Robolectric.buildActivity(CustomerLoginNewActivity.class).setup().get();
        MainApplication.isConnected = false;
        entry.findViewById(R.id.tv_browse).performClick();
        assertNull(shadowOf(entry).getNextStartedActivity());
        // Restored because the static flag would otherwise leak into the next test.
        MainApplication.isConnected = true;
    }
}
