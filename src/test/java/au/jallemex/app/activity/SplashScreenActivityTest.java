/*
 * Checks where the splash screen sends the user for each stored state: first run, an office user's
 * last page, a login extra, a stored contractor (new or not), a booking link, a stored customer,
 * nobody stored, and a forced update. Each test seeds shared preferences, the local user table or
 * the server store. route then starts the splash with an intent and returns the intent it started
 * next. The last test runs the same wait loop itself, because it expects a dialog and no started
 * screen.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import au.jallemex.app.TestWebService;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.customer.activity.CustomerLoginNewActivity;
import au.jallemex.customer.activity.CustomerOnboardingActivity;
import au.jallemex.customer.activity.MenuItemsActivity;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.office.activity.OfficeUserActivity;
import server.WebService;

/** The start: from the launcher intent to the screen each routing branch opens. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private WebService service;
    private Context app;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        // The application context, used for the launcher intent and for the preference files the
        // splash reads.
        app = RuntimeEnvironment.getApplication();
        // The app's statics and its open database outlive one test in this JVM.
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
    }

    private Intent launcher() {
        // The package's launch intent, the same one a tap on the launcher icon sends.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the splash screen, lets its 3-second routing run, and returns the screen it opened. */
    private Intent route(Intent intent) throws InterruptedException {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        // Eight rounds of 250 ms real sleep and 500 ms main-looper time give 4 s of looper time,
        // past the 3 s routing delay, plus 2 s of wall clock for background work.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        // A null here means the splash opened nothing within those 4 s of looper time.
        assertNotNull(next);
        return next;
    }

    private void onboardingSeen() {
        // commit writes synchronously, so the flag is stored before the splash reads it; with this
        // flag false, onboarding is skipped.
        app.getSharedPreferences("customer_app_on_boarding", Context.MODE_PRIVATE).edit()
                .putBoolean("show_customer_app_on_boarding", false).commit();
    }

    private void storeContractor(boolean newUser) throws Exception {
        User user = new User();
        user.setUser_id(2);
        user.setEmail("sam.fieldworker@sparkle.example");
        user.setPassword("Sam12345");
        user.setAccess_token("token");
        user.setNew_user(newUser);
        // Written straight to the local database as if an earlier login had stored it; newUser
        // decides between the dashboard and profile setup.
        MainApplication.userDao.createOrUpdate(user);
    }

    @Test
    public void firstRunOpensOnboarding() throws Exception {
        // With nothing stored and onboarding not yet marked as seen, onboarding is opened.
        assertEquals(CustomerOnboardingActivity.class.getName(), route(launcher()).getComponent().getClassName());
    }

    @Test
    public void officeUserReturnsToTheLastPortalPage() throws Exception {
        // This test does not call onboardingSeen, so a stored office page is chosen ahead of
        // onboarding.
        app.getSharedPreferences("office_user_preference", Context.MODE_PRIVATE).edit()
                .putString("last_url_visited", "dashboard").commit();
        Intent next = route(launcher());
        assertEquals(OfficeUserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dashboard", next.getStringExtra("url"));
    }

    @Test
    public void loginExtraOpensHello() throws Exception {
        onboardingSeen();
        assertEquals(HelloActivity.class.getName(),
                route(launcher().putExtra("isLogin", true)).getComponent().getClassName());
    }

    @Test
    public void storedContractorOpensTheDashboard() throws Exception {
        onboardingSeen();
        storeContractor(false);
        assertEquals(ContractorDashBoardNew.class.getName(), route(launcher()).getComponent().getClassName());
    }

    @Test
    public void newContractorSetsUpTheProfile() throws Exception {
        onboardingSeen();
        storeContractor(true);
        assertEquals(SetupProfileActivity.class.getName(), route(launcher()).getComponent().getClassName());
    }

    @Test
    public void bookingLinkOpensTheBooking() throws Exception {
        onboardingSeen();
        storeContractor(false);
        // setClass aims the VIEW intent straight at the splash; booking_id 1003 from the query
        // must arrive as the int extra bookingID.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://admin.fieldservice.example/booking?booking_id=1003"))
                .setClass(app, SplashScreenActivity.class);
        Intent next = route(link);
        assertEquals(BookingDetailesActivityNew.class.getName(), next.getComponent().getClassName());
        assertEquals(1003, next.getIntExtra("bookingID", 0));
    }

    @Test
    public void customerAccountOpensTheMenu() throws Exception {
        onboardingSeen();
        CustomerSharedPreferenceConstant.setSharedPreferenceCustomerLogin(app, true, false);
        Intent next = route(launcher());
        assertEquals(MenuItemsActivity.class.getName(), next.getComponent().getClassName());
        // A stored customer login opens the menu screen with fragmentType 1.
        assertEquals(1, next.getIntExtra("fragmentType", 0));
    }

    @Test
    public void otherwiseTheCustomerLogsIn() throws Exception {
        onboardingSeen();
        // No contractor and no customer stored, with onboarding seen, leaves the customer login
        // screen.
        assertEquals(CustomerLoginNewActivity.class.getName(), route(launcher()).getComponent().getClassName());
    }

    @Test
    public void anOldVersionMustUpdateBeforeGoingOn() throws Exception {
        onboardingSeen();
        storeContractor(false);
        // A minimum version of 999 in the server's app section must stop the splash on a dialog
        // instead of routing on.
        service.store().section("app").addProperty("min_version", "999");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher()).setup().get();
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // No screen may be started while the update dialog is up.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
