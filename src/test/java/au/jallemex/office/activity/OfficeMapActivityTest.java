/*
 * Drives OfficeMapActivity from the portal's WebView. The portal's WebViewClient intercepts
 * open_mobile_map links. For the fieldworker type it loads the get-map-info page and, once that
 * page's JSON reaches HTMLOUT, starts the map. For the booking type the map activity is already
 * started when the call returns. TestWebService.map gives the map's state, so tests read markers
 * and tap them. The first test follows a job from the map to its sheet and back to the portal's
 * booking page by activity result. The second compares drawn markers with the server's answer and
 * checks the error dialog for an unknown booking. The third checks that a second tap on a marker
 * hides its info window.
 */
package au.jallemex.office.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.asksira.webviewsuite.WebViewSuite;
import com.google.android.gms.maps.internal.CreatorImpl;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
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
import dk.waxing.app.R;
import server.WebService;

/** O3: from a field worker's portal page the office user opens the jobs map and a job from it. */
@RunWith(RobolectricTestRunner.class)
public class OfficeMapActivityTest {

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
    }

    @After
    public void tearDown() {
        // Clears what the portal may store under this file, so it does not reach the next test.
        RuntimeEnvironment.getApplication().getSharedPreferences("office_user_preference", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Each round gives background work 250 ms of real time, then runs the main looper 500 ms
     * forward.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void theJobsMapOpensAJobInThePortal() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), OfficeUserActivity.class)
                .putExtra("url", RequestWrapper.FILE_PATH + "settings/contractor-info/11");
        OfficeUserActivity portal = Robolectric.buildActivity(OfficeUserActivity.class, start).setup().get();
        settle(1);
        WebView webView = ((WebViewSuite) portal.findViewById(R.id.webViewSuite)).getWebView();
        ShadowWebView shadow = shadowOf(webView);
        WebViewClient client = shadow.getWebViewClient();

        // Sam's page links "Jobs on the map"; the tap asks the portal for the map data.
        String page = RequestWrapper.FILE_PATH + "settings/contractor-info/11";
        // The link as a tap on the page sends it, with the field worker's id and coordinates.
        String tap = RequestWrapper.FILE_PATH + "open_mobile_map?type=fieldworker&item_id=11&lat=-33.8732&lon=151.2069";
        // Keeping FILE_PATH's last character and escaping & as &amp; turns the link into the
        // relative href as the page's HTML writes it.
        assertTrue(fetch(page).contains(tap.substring(RequestWrapper.FILE_PATH.length() - 1).replace("&", "&amp;")));
        assertTrue(client.shouldOverrideUrlLoading(webView, tap));
        settle(1);
        String mapPage = shadow.getLastLoadedUrl();
        // The client rewrites the tap into the web service's get-map-info URL for the same type
        // and id, adding os=android.
        assertEquals(RequestWrapper.FULL_PATH + "office-user/get-map-info?type=fieldworker&item_id=11&os=android", mapPage);
        // The shadow WebView fires no callbacks, so onPageFinished is called by hand. The client
        // then loads a URL that reads out the web-service-response element.
        client.onPageFinished(webView, mapPage);
        assertTrue(shadow.getLastLoadedUrl().contains("web-service-response"));
        String html = fetch(mapPage);
        // The JSON is the text from the end of the tag holding web-service-response up to the next
        // closing div. This is what the page script would pass to HTMLOUT.
        String json = html.substring(html.indexOf('>', html.indexOf("web-service-response")) + 1, html.indexOf("</div>", html.indexOf("web-service-response")));
        Object htmlOut = shadow.getJavascriptInterface("HTMLOUT");
        Method processHTML = htmlOut.getClass().getMethod("processHTML", String.class);
        processHTML.setAccessible(true);
        processHTML.invoke(htmlOut, json);
        settle(1);

        // Handing that JSON to processHTML is what starts the map screen.
        Intent open = shadowOf(portal).getNextStartedActivity();
        assertEquals(OfficeMapActivity.class.getName(), open.getComponent().getClassName());
        OfficeMapActivity mapScreen = Robolectric.buildActivity(OfficeMapActivity.class, open).setup().get();
        settle(1);
        CreatorImpl.MapState map = TestWebService.map(mapScreen);
        List<Marker> markers = map.markers;
        // The start point, the Sydney jobs (one place) and B-1002 in Parramatta.
        assertEquals(3, markers.size());
        JsonObject b1002 = service.store().find("bookings", "original_booking_id", 1002);
        Marker parramatta = null;
        for (Marker marker : markers) {
            // Markers are matched by exact latitude against the stored booking 1002; if several
            // match, the last one wins.
            if (marker.getPosition().latitude == b1002.get("lat").getAsDouble()) {
                parramatta = marker;
            }
        }
        assertNotNull(parramatta);
        assertTrue(map.tap(parramatta));
        settle(1);

        // The job's sheet is found by its fragment tag after the marker tap.
        DialogFragment sheet = (DialogFragment) mapScreen.getSupportFragmentManager().findFragmentByTag("fieldworker_action");
        TextView number = sheet.getView().findViewById(R.id.tvBookingNum);
        assertEquals("B-1002", number.getText().toString());
        // Only the first word of the customer's name is compared.
        assertEquals("Dana", ((TextView) sheet.getView().findViewById(R.id.tvBookingCustomerName)).getText().toString().split(" ")[0]);
        // The job's "$" sits on its figure's line after its word.
        TestWebService.assertMoneyLine(sheet.getView().findViewById(R.id.ta_currency), sheet.getView().findViewById(R.id.tvBookingPrice));
        // Tapping the booking number finishes the map with result code 1, which the portal then
        // receives.
        number.performClick();
        assertTrue(mapScreen.isFinishing());
        assertEquals(1, shadowOf(mapScreen).getResultCode());

        // Back on the portal, the job's page opens.
        shadowOf(portal).receiveResult(open, shadowOf(mapScreen).getResultCode(), shadowOf(mapScreen).getResultIntent());
        settle(1);
        assertEquals(RequestWrapper.FILE_PATH + "booking/view/1002", shadow.getLastLoadedUrl());
        assertTrue(fetch(shadow.getLastLoadedUrl()).contains("B-1002"));
    }

    /** The booking map draws the booking's address and the field workers the web service names; an unknown booking shows its error. */
    @Test
    public void theBookingMapDrawsTheServersAnswerOrItsError() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), OfficeUserActivity.class)
                .putExtra("url", RequestWrapper.FILE_PATH + "booking/view/1002");
        OfficeUserActivity portal = Robolectric.buildActivity(OfficeUserActivity.class, start).setup().get();
        WebView webView = ((WebViewSuite) portal.findViewById(R.id.webViewSuite)).getWebView();
        String tap = RequestWrapper.FILE_PATH + "open_mobile_map?type=booking&item_id=1002&lat=-33.8150&lon=151.0034";
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, tap));
        Intent open = shadowOf(portal).getNextStartedActivity();
        // For the booking type, the map is started at once with the type passed as an extra.
        assertEquals("booking", open.getStringExtra("type"));
        OfficeMapActivity mapScreen = Robolectric.buildActivity(OfficeMapActivity.class, open).setup().get();
        settle(4);
        // The same map data is fetched straight from the server, without the os parameter, to
        // learn what should be drawn.
        String html = fetch(RequestWrapper.FULL_PATH + "office-user/get-map-info?type=booking&item_id=1002");
        JsonObject answer = com.google.gson.JsonParser.parseString(html.substring(html.indexOf('>', html.indexOf("web-service-response")) + 1,
                html.indexOf("</div>", html.indexOf("web-service-response")))).getAsJsonObject();
        List<Double> drawn = new ArrayList<>();
        for (Marker marker : TestWebService.map(mapScreen).markers) {
            drawn.add(marker.getPosition().latitude);
        }
        // Only latitudes are compared, by exact double equality. The booking's first address and
        // every listed field worker must each have a marker.
        assertTrue(drawn.toString(), drawn.contains(answer.getAsJsonArray("booking_addresses").get(0).getAsJsonObject().get("lat").getAsDouble()));
        assertTrue(answer.getAsJsonArray("contractors").size() > 0);
        for (com.google.gson.JsonElement worker : answer.getAsJsonArray("contractors")) {
            assertTrue(drawn.toString(), drawn.contains(worker.getAsJsonObject().get("contractor_lat").getAsDouble()));
        }

        // The same intent is reused with only item_id changed, so the map asks the server about a
        // booking it does not have. The server's message reaches the dialog fragment's arguments.
        open.putExtra("item_id", "9999");
        OfficeMapActivity gone = Robolectric.buildActivity(OfficeMapActivity.class, open).setup().get();
        settle(4);
        DialogFragment error = (DialogFragment) gone.getSupportFragmentManager().findFragmentByTag("MsgshowErrorDialog");
        assertNotNull(error);
        assertEquals("There is no booking 9999.", error.getArguments().getString("message"));
    }

    /** On the booking map a tap on a marker opens its info window, and a second tap closes it. */
    @Test
    public void aSecondTapOnAMarkerHidesItsInfoWindow() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), OfficeUserActivity.class)
                .putExtra("url", RequestWrapper.FILE_PATH + "booking/view/1002");
        OfficeUserActivity portal = Robolectric.buildActivity(OfficeUserActivity.class, start).setup().get();
        WebView webView = ((WebViewSuite) portal.findViewById(R.id.webViewSuite)).getWebView();
        String tap = RequestWrapper.FILE_PATH + "open_mobile_map?type=booking&item_id=1002&lat=-33.8150&lon=151.0034";
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, tap));
        OfficeMapActivity mapScreen = Robolectric.buildActivity(OfficeMapActivity.class, shadowOf(portal).getNextStartedActivity()).setup().get();
        settle(4);
        CreatorImpl.MapState map = TestWebService.map(mapScreen);
        // Whichever marker comes first is used; the test needs only some marker with an info
        // window.
        Marker marker = map.markers.get(0);

        // The first tap's return value is not checked, only that the window opened.
        map.tap(marker);
        assertTrue(marker.isInfoWindowShown());
        // The second tap is taken by the screen, so the map does not open the window again.
        assertTrue(map.tap(marker));
        assertFalse(marker.isInfoWindowShown());
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
