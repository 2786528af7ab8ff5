/*
 * Drives the customer menu through Robolectric against a local test web service. Each test first
 * logs a customer in with a stored login response, so the activities run with that customer's
 * session. The referral test goes from the menu hub to the invite screen and compares the code
 * shown with the service's customers table. It then follows the e-mail invite and the contractor
 * sign-up link, fetching that page over the app's HTTP client because the shadow WebView loads
 * nothing. Other tests cover a session the server refuses and logging out from the drawer, with
 * settle and openMenu pumping the main looper between steps.
 */
package au.jallemex.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import okhttp3.FormBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.TestWebService;
import au.jallemex.app.activity.SignUpActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.CustomerLoginResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import dk.waxing.app.R;
import server.Json;
import server.WebService;

/** U23: from the customer's menu a customer invites friends with a referral code, signs up to work, or logs out. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsActivityTest {

    /**
     * Started anew for each test; its store is read afterwards to check what the app was given or
     * sent.
     */
    private WebService service;

    @Before
    public void setUp() throws Exception {
        // Started before the login request below, so that request has a server to answer it.
        service = TestWebService.start();
        // The stored user row and the static login user outlive a test in this JVM, so both are
        // cleared before logging in again.
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        // Logs in through the app's own request wrapper instead of the login screen.
        FormBody.Builder body = new FormBody.Builder();
        body.add("password", "Chris12345");
        body.add("email", "chris.customer@sparkle.example");
        CustomerLoginResponse login = MainApplication.gson.fromJson(RequestWrapper.loginCustomer(body), CustomerLoginResponse.class);
        // Stores the response as LoginActivity does after a customer login, so later screens start
        // with that session.
        LoginActivity.setPreferenceData(Robolectric.buildActivity(LoginActivity.class).setup().get(), login);
    }

    /**
     * Each of the eight rounds sleeps a quarter second of real time so background threads can
     * finish, then runs half a second of main-looper time so their callbacks land. That is about
     * two seconds of real time in all.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** Taps the menu button; the drawer slides in as it is drawn, which Robolectric does not do by itself. */
    private static void openMenu(MenuItemsActivity menu) {
        TestWebService.tap(menu.findViewById(R.id.tv_menu));
        // A 1080 by 1920 bitmap to draw onto. The 30 draws, with 50 ms of looper time after each,
        // give the drawer 1.5 seconds of simulated time to slide in.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            menu.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void customerSeesTheReferralCodeAndCanSignUpToWork() throws Exception {
        // The menu hub built with the extra the test passes; the drawer holding the invite,
        // switch-account and logout rows belongs to this activity.
        Intent hub = new Intent(RuntimeEnvironment.getApplication(), MenuItemsActivity.class).putExtra("fragmentType", 1);
        MenuItemsActivity menu = Robolectric.buildActivity(MenuItemsActivity.class, hub).setup().get();
        settle();
        openMenu(menu);
        TestWebService.tap(TestWebService.rowWithText(menu.getWindow().getDecorView(), menu.getString(R.string.label_invite_friends)));
        // The tap only records an intent, so the invite screen is built from that intent next.
        Intent invite = shadowOf(menu).getNextStartedActivity();
        assertEquals(InviteFriendsActivity.class.getName(), invite.getComponent().getClassName());

        // Forced online just before the invite screen starts, and settle then lets its start-up
        // work finish.
        MainApplication.isConnected = true;
        InviteFriendsActivity friends = Robolectric.buildActivity(InviteFriendsActivity.class, invite).setup().get();
        settle();
        // Customer 21 is the logged-in customer; the code is read from the service's store, so the
        // screen is checked against the server's record and not against itself.
        String code = Json.str(service.store().find("customers", "customer_id", 21), "referral_code");
        assertNotNull(code);
        assertEquals(code, ((TextView) friends.findViewById(R.id.customer_activity_invite_friend_tvReferralCode)).getText().toString());
        // A friend's code is checked once it has eight characters (ConfirmPayNowDialog, ViewInvoiceDialog).
        assertTrue(code, code.length() >= 8);
        // The company's $20 offer, as amounts show elsewhere in the app.
        assertEquals("Earn $20.00 in free credit", ((TextView) friends.findViewById(R.id.title)).getText().toString());
        // The e-mail invite carries the code after its label.
        TestWebService.tap(friends.findViewById(R.id.ll_Email));
        // Tapping e-mail starts an intent whose app-invite message extra holds the text sent to
        // the friend.
        String message = shadowOf(friends).getNextStartedActivity().getStringExtra("com.google.android.gms.appinvite.MESSAGE");
        assertTrue(message, message.endsWith(". Promo code: " + code));

        // A plain customer is offered the contractor sign-up page for this company.
        TestWebService.tap(menu.findViewById(R.id.rl_switch_account));
        // The switch-account row is on the menu hub, so its intent is read from menu and not from
        // the invite screen.
        Intent signUp = shadowOf(menu).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
        // The URL must end with the company id constant and customer 21.
        assertTrue(signUp.getStringExtra("url"), signUp.getStringExtra("url").endsWith("/contractor/index/sign-up?company_id=" + au.jallemex.app.app.Constants.COMPANY_ID + "&customer_id=21"));
        SignUpActivity page = Robolectric.buildActivity(SignUpActivity.class, signUp).setup().get();
        // The page's WebView is the first child of webViewSuite.
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.webViewSuite)).getChildAt(0);
        assertEquals(signUp.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
        // What the page it loads says (Robolectric's WebView loads nothing itself).
        String shown = MainApplication.client.newCall(new okhttp3.Request.Builder().url(shadowOf(web).getLastLoadedUrl()).build()).execute().body().string();
        // The fetched body must carry the sign-up heading.
        assertTrue(shown, shown.contains("Sign up to work with"));
    }

    @Test
    public void aRefusedSessionShowsTheServersReasonInsteadOfACode() throws Exception {
        // A bad access code is written to the preferences the customer session is read from, so
        // the screen's request is refused by the service.
        RuntimeEnvironment.getApplication().getSharedPreferences("CUSTOMER_SETTING", 0).edit().putString("access_code", "expired").commit();
        MainApplication.isConnected = true;
        // Built with no intent extras, unlike the path through the menu.
        InviteFriendsActivity friends = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        settle();
        // The error panel is shown in place of the code.
        assertEquals(android.view.View.VISIBLE, friends.findViewById(R.id.ll_error).getVisibility());
        assertEquals("You are not authorized, please log in again.", ((TextView) friends.findViewById(R.id.tv_error_description)).getText().toString());
        // The code field stays empty when the session is refused.
        assertEquals("", ((TextView) friends.findViewById(R.id.customer_activity_invite_friend_tvReferralCode)).getText().toString());
    }

    @Test
    public void loggingOutFromTheMenuRestartsTheApp() throws Exception {
        Intent hub = new Intent(RuntimeEnvironment.getApplication(), MenuItemsActivity.class).putExtra("fragmentType", 1);
        MenuItemsActivity menu = Robolectric.buildActivity(MenuItemsActivity.class, hub).setup().get();
        settle();
        openMenu(menu);
        // Logout is tapped in the drawer that openMenu slid in.
        TestWebService.tap(TestWebService.rowWithText(menu.getWindow().getDecorView(), menu.getString(R.string.label_logout)));
        Intent start = shadowOf(menu).getNextStartedActivity();
        // Logging out starts the splash screen, the app's first screen.
        assertEquals(au.jallemex.app.activity.SplashScreenActivity.class.getName(), start.getComponent().getClassName());
        // The customer's login-as-account flag in preferences is cleared.
        assertFalse(CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(menu));
    }
}
