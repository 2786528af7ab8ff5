/*
 * Covers two office-user flows in OfficeUserActivity's web portal. openPortal issues an access
 * token for the office account from the test server's store, opens the portal at a page and keeps
 * its WebView. deliverCallsToken does what the web engine would: it fetches the token page the
 * WebView last loaded and passes its text to the page's HTMLOUT JavaScript interface through
 * reflection. The call test follows a make_call link into TwilioCallsFromAdminActivity, hangs up
 * and checks the stored call log. It then sends an incoming-call push through the messaging
 * service and answers the call from its notification. The roles test confirms the switch-account
 * menu item, finishes the logout page and follows the re-login to HelloActivity. setUp and
 * tearDown save and restore the time zone property and clear the preference files the flows write.
 */
package au.jallemex.office.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.asksira.webviewsuite.WebViewSuite;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import au.jallemex.app.TestWebService;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.service.fcm.MyFirebaseMessagingService;
import au.jallemex.app.twilio.twilionew.IncomingCallNotificationService;
import au.jallemex.customer.activity.LoginActivity;
import dk.waxing.app.R;
import server.Json;
import server.Store;
import server.WebService;

/** O4: the office user calls a customer from the portal and takes a call, and switches to the field worker account. */
@RunWith(RobolectricTestRunner.class)
public class OfficeCallsAndRolesTest {

    private WebService service;
    /**
     * The portal and webView fields are set by openPortal and read by deliverCallsToken and the
     * tests, so openPortal has to run first.
     */
    private Context app;
    private OfficeUserActivity portal;
    private WebView webView;
    /**
     * The JVM's user.timezone before setUp replaced it, or null if it was unset. tearDown restores
     * or clears the property to match.
     */
    private String deviceZone;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        app = RuntimeEnvironment.getApplication();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        // The device is in the company's time zone (no "different time zone" question at login).
        deviceZone = System.getProperty("user.timezone");
        // The store's zone id becomes the device zone, so login sees the company's zone and asks
        // no time-zone question.
        System.setProperty("user.timezone", service.store().zone().getId());
    }

    @After
    public void tearDown() {
        if (deviceZone != null) {
            System.setProperty("user.timezone", deviceZone);
        } else {
            System.clearProperty("user.timezone");
        }
        // Passing null drops the cached default, so the next TimeZone.getDefault reads
        // user.timezone again after it was restored.
        TimeZone.setDefault(null);
        // Each of the three files is cleared with commit, which writes synchronously, so nothing
        // is left over when the next test starts.
        for (String prefs : new String[]{"office_user_preference", "universal_login_data", "TwilioCallPreferences"}) {
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit();
        }
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
    }

    /**
     * Unlike the other tests' helper, this one sets isConnected every round, so anything that
     * resets the flag while the looper runs is overridden by the next round.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            MainApplication.isConnected = true;
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * Reads the whole body of a GET as UTF-8. It is used to read the test server's pages directly,
     * as the WebView would.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Olivia's office portal at the page, as the login opens it. */
    private String openPortal(String page) throws Exception {
        // Every account under the email is checked, and a token is issued for each office one, so
        // if there are several the last one wins. If there are none, token stays null.
        Store store = service.store();
        String token = null;
        for (Store.Account account : store.accounts("olivia.office@sparkle.example")) {
            if (account.isOfficeUser()) {
                token = store.issueToken(account);
            }
        }
        String url = RequestWrapper.FILE_PATH + page + "?access_token=" + token;
        // The url extra is the page the portal loads. settle(1) lets setup finish before the
        // WebView is taken from the WebViewSuite.
        portal = Robolectric.buildActivity(OfficeUserActivity.class, new Intent(app, OfficeUserActivity.class).putExtra("url", url)).setup().get();
        settle(1);
        webView = ((WebViewSuite) portal.findViewById(R.id.webViewSuite)).getWebView();
        return url;
    }

    /** The calls token page's text handed to the HTMLOUT bridge, as the web engine does once the page is loaded. */
    private void deliverCallsToken() throws Exception {
        // The token page must be the WebView's last loaded URL, or the assertion fails and shows
        // that URL.
        String tokenPage = shadowOf(webView).getLastLoadedUrl();
        assertTrue(tokenPage, tokenPage.contains("webservice/twilio-access-token"));
        // Everything from "twilio-access-token" onward, query included, is appended to FULL_PATH,
        // so the same request goes straight to the test server.
        String token = fetch(RequestWrapper.FULL_PATH + tokenPage.substring(tokenPage.indexOf("twilio-access-token")));
        Object htmlOut = shadowOf(webView).getJavascriptInterface("HTMLOUT");
        // getMethod finds only public methods. setAccessible lets invoke work even when the
        // interface's class itself is not public.
        Method processHTML = htmlOut.getClass().getMethod("processHTML", String.class);
        processHTML.setAccessible(true);
        processHTML.invoke(htmlOut, token);
        settle(1);
    }

    @Test
    public void theOfficeUserCallsTheCustomerOfABooking() throws Exception {
        // Both permissions are granted up front, so the call path meets no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        String page = openPortal("booking/view/1001");
        deliverCallsToken(); // registered for incoming calls
        // Takes the first href on the booking page that carries keyword=make_call.
        Matcher call = Pattern.compile("href=\"([^\"]*keyword=make_call[^\"]*)\"").matcher(fetch(page));
        assertTrue(call.find());
        // Drops the href's first character so it joins FILE_PATH, and turns HTML-escaped &amp;
        // back into &.
        String link = RequestWrapper.FILE_PATH + call.group(1).substring(1).replace("&amp;", "&");
        ShadowWebView shadow = shadowOf(webView);
        // true means the portal's client handles the link itself. It then shows a dialog asking
        // how to call, and the positive button is chosen.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, link));
        AlertDialog how = ShadowAlertDialog.getLatestAlertDialog();
        how.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1);
        // Choosing the call loads the token page again, so the text is delivered a second time
        // before the call screen starts.
        deliverCallsToken();

        // The extras come from the booking: the customer's number, the callee id and the caller
        // id, all as strings.
        Intent calling = shadowOf(portal).getNextStartedActivity();
        assertEquals(TwilioCallsFromAdminActivity.class.getName(), calling.getComponent().getClassName());
        assertEquals("+61 411 111 111", calling.getStringExtra("phoneNumber"));
        assertEquals("21", calling.getStringExtra("calleeID"));
        assertEquals("12", calling.getStringExtra("callerID"));
        TwilioCallsFromAdminActivity screen = Robolectric.buildActivity(TwilioCallsFromAdminActivity.class, calling).setup().get();
        assertEquals("Chris Customer", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());
        // The number is verified with the web service, then dialled; the customer answers, and the office user hangs up.
        settle(4);
        // While the call is up the screen stays open; the hang-up tap must be what finishes it.
        assertFalse(screen.isFinishing());
        TestWebService.tap(screen.findViewById(R.id.ll_hang_up_call));
        settle(2);
        assertTrue(screen.isFinishing());
        // The log is sent on its own thread.
        for (int i = 0; i < 20 && service.store().table("call_logs").size() == 0; i++) {
            settle(1);
        }
        JsonObject log = service.store().table("call_logs").get(0).getAsJsonObject();
        assertEquals("12", Json.str(log, "caller_id"));
        assertEquals("21", Json.str(log, "callee_id"));
        assertTrue(Json.str(log, "call_sid").startsWith("CA"));

        // Chris calls back: the call's push rings on the office user's phone, who accepts it and ends it.
        assertTrue(ShadowLog.getLogsForTag("MainApplication").stream().anyMatch(l -> l.msg.startsWith("Successfully registered")));
        // The Bundle's twi_ keys shape a voice-call push. It is wrapped in a RemoteMessage and
        // handed to a created messaging service.
        Bundle push = new Bundle();
        push.putString("twi_message_type", "twilio.voice.call");
        push.putString("twi_from", "client:Chris_Customer");
        push.putString("twi_call_sid", "CA5d2e");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        // In Robolectric the started-service queue belongs to the application, so reading it
        // through the portal returns the service the push started.
        Intent ringing = shadowOf(portal).getNextStartedService();
        // The first start command delivers the ringing intent, and the service's foreground
        // notification is the ring.
        ServiceController<IncomingCallNotificationService> incoming = Robolectric.buildService(IncomingCallNotificationService.class, ringing).create().startCommand(0, 1);
        Notification rings = shadowOf(incoming.get()).getLastForegroundNotification();
        assertEquals("Chris Customer", rings.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent of the notification's second action, the accept, is replayed as a
        // second start command, which starts the call screen.
        incoming.withIntent(shadowOf(rings.actions[1].actionIntent).getSavedIntent()).startCommand(0, 2);
        TwilioCallsFromAdminActivity answered = Robolectric.buildActivity(TwilioCallsFromAdminActivity.class, shadowOf(portal).getNextStartedActivity()).setup().get();
        settle(1);
        assertEquals("Chris Customer", ((TextView) answered.findViewById(R.id.tv_name)).getText().toString());
        // A visible chronometer shows that the accepted call is connected and being timed.
        assertEquals(View.VISIBLE, answered.findViewById(R.id.chronometer).getVisibility());
        TestWebService.tap(answered.findViewById(R.id.ll_hang_up_call));
        settle(1);
        assertTrue(answered.isFinishing());
    }

    @Test
    public void theOfficeUserSwitchesToTheFieldWorkerAccount() throws Exception {
        // Olivia logged in with "remember me" and holds a field worker account too.
        app.getSharedPreferences("universal_login_data", Context.MODE_PRIVATE).edit()
                .putString("username", "olivia.office@sparkle.example").putString("password", "Olivia12345").commit();
        // Both preferences are written before openPortal, so the portal sees remembered
        // credentials and the switch flag from the start.
        app.getSharedPreferences("office_user_preference", Context.MODE_PRIVATE).edit().putBoolean("is_switch_account", true).commit();
        openPortal("dashboard");

        // Robolectric fires the options item directly, without opening the menu.
        shadowOf(portal).clickMenuItem(R.id.menu_switch_account);
        assertEquals("Switch to your fieldworker account?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1);
        // Confirming loads the portal's logout page. The shadow WebView loads nothing, so
        // onPageFinished is then called by hand to let the client react.
        String logout = shadowOf(webView).getLastLoadedUrl();
        assertEquals(RequestWrapper.FILE_PATH + "logout", logout);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, logout);
        // The switch flag is removed once logout finishes.
        assertFalse(app.getSharedPreferences("office_user_preference", Context.MODE_PRIVATE).contains("is_switch_account"));

        Intent login = shadowOf(portal).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("switchAccount", false));
        // LoginActivity, started with switchAccount true, logs in by itself with the remembered
        // credentials within the settle rounds. It lands on HelloActivity and stores the field
        // worker account's user id.
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        settle(6);
        Intent next = shadowOf(loginScreen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HelloActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(13, User.getUserDataBase().getUser_id());
    }
}
