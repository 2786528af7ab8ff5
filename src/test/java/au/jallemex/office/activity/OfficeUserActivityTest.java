package au.jallemex.office.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.asksira.webviewsuite.WebViewSuite;

import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import au.jallemex.app.TestWebService;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.customer.activity.LoginActivity;
import dk.waxing.app.R;
import server.WebService;

/** O1: the office user logs in on the one login screen and works in the office portal's web view. */
@RunWith(RobolectricTestRunner.class)
public class OfficeUserActivityTest {

    private WebService service;
    private Context app;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        app = RuntimeEnvironment.getApplication();
        // The app's statics and its open database outlive one test in this JVM.
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        app.getSharedPreferences("office_user_preference", Context.MODE_PRIVATE).edit().clear().commit();
        // A device has an id; Robolectric's has none until one is set.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "office-test-device");
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** The portal's cookies, kept as the web view keeps them. */
    private final CookieManager cookies = new CookieManager();

    /** What the web-service replacement serves at the url to the web view. */
    private String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        URI uri = connection.getURL().toURI();
        cookies.get(uri, new HashMap<>()).forEach((name, values) -> values.forEach(value -> connection.addRequestProperty(name, value)));
        try (InputStream in = connection.getInputStream()) {
            cookies.put(uri, connection.getHeaderFields());
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void officeUserLogsInAndLandsOnThePortal() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The app's internet probe asks a host outside this machine and reports offline once;
        // after that report the device is taken to be online, as the replacement is reachable.
        settle(4);
        MainApplication.isConnected = true;
        ((EditText) login.findViewById(R.id.ed_email)).setText("olivia.office@sparkle.example");
        ((EditText) login.findViewById(R.id.ed_password)).setText("Olivia12345");
        login.findViewById(R.id.btn_login).performClick();
        settle(6);

        // Olivia is both an office user and a field worker: the office account is picked.
        DialogFragment roles = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("MultipleRolesInSameCompanyDialog");
        assertNotNull(roles);
        RecyclerView list = roles.getDialog().findViewById(R.id.rv_account_type);
        View office = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.tv_account_type);
            if (label.getText().toString().endsWith("Account Admin")) {
                office = list.getChildAt(i).findViewById(R.id.ll_account_type);
            }
        }
        assertNotNull(office);
        office.performClick();
        settle(6);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(OfficeUserActivity.class.getName(), next.getComponent().getClassName());
        String portal = next.getStringExtra("url");
        assertTrue(portal, portal.startsWith(RequestWrapper.FILE_PATH + "dashboard?access_token="));
        assertTrue(fetch(portal).contains("Signed in as Olivia Office"));

        OfficeUserActivity officeUser = Robolectric.buildActivity(OfficeUserActivity.class, next).setup().get();
        settle(2);
        WebView webView = ((WebViewSuite) officeUser.findViewById(R.id.webViewSuite)).getWebView();
        ShadowWebView shadow = shadowOf(webView);
        WebViewClient client = shadow.getWebViewClient();

        // First the page with the calls token (Robolectric has no web engine: the test plays it).
        String tokenPage = shadow.getLastLoadedUrl();
        assertTrue(tokenPage, tokenPage.contains("webservice/twilio-access-token"));
        client.onPageStarted(webView, tokenPage, null);
        client.onPageFinished(webView, tokenPage);
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML"));
        String token = fetch(RequestWrapper.FULL_PATH + tokenPage.substring(tokenPage.indexOf("twilio-access-token")));
        Object htmlOut = shadow.getJavascriptInterface("HTMLOUT");
        java.lang.reflect.Method processHTML = htmlOut.getClass().getMethod("processHTML", String.class);
        processHTML.setAccessible(true);
        processHTML.invoke(htmlOut, token);
        settle(2);

        // Then the portal page the login answered with, remembered for the next start.
        assertEquals(portal, shadow.getLastLoadedUrl());
        client.onPageStarted(webView, portal, null);
        client.onPageFinished(webView, portal);
        assertEquals(portal, app.getSharedPreferences("office_user_preference", Context.MODE_PRIVATE).getString("last_url_visited", null));

        // The portal's search finds the booking in Market Street, for Olivia still signed in; after logout nobody is.
        TestWebService.tap(officeUser.findViewById(R.id.ll_search));
        EditText query = (EditText) ((ViewGroup) ((ViewGroup) ((ViewGroup) officeUser.findViewById(R.id.floating_search_view)).getChildAt(0)).getChildAt(0)).getChildAt(1);
        query.setText("Market");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(1);
        assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().endsWith("search?keywords=Market"));
        String found = fetch(shadow.getLastLoadedUrl());
        assertTrue(found, found.contains("Signed in as Olivia Office") && found.contains("B-1001"));
        fetch(RequestWrapper.FILE_PATH + "logout");
        assertTrue(fetch(RequestWrapper.FILE_PATH + "calendar").contains("Not signed in"));
    }
}
