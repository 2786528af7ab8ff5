/*
 * Checks a push to an office session that is recorded in shared preferences. The notification must
 * show the message text without its markup, and a tap must open the office portal at the message's
 * link. The test builds the portal from the tap intent and runs the looper for 500 ms. The
 * portal's web view must then have loaded the file path prefix joined with the link. Robolectric's
 * web view fetches nothing, so the test opens that URL itself and expects the page to mention the
 * booking. No user is logged in, because setUp clears both the stored user and the in-memory one.
 */
package au.jallemex.app.service.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.asksira.webviewsuite.WebViewSuite;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.TestWebService;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.office.activity.OfficeUserActivity;
import dk.waxing.app.R;
import server.WebService;

/** O2: a push notification to a signed-in office user opens the portal at the notification's link. */
@RunWith(RobolectricTestRunner.class)
public class OfficePushNotificationTest {

    private WebService service;
    private Context app;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        // The application context serves both the preference file and the notification manager
        // used below.
        app = RuntimeEnvironment.getApplication();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        // An office session: the portal remembers the last page visited.
        app.getSharedPreferences("office_user_preference", Context.MODE_PRIVATE).edit()
                .putString("last_url_visited", RequestWrapper.FILE_PATH + "dashboard").commit();
    }

    @After
    public void tearDown() {
        // Clears the office preference file so the remembered URL does not leak into later tests
        // in the same process.
        app.getSharedPreferences("office_user_preference", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void theNotificationOpensThePortalAtItsLink() throws Exception {
        Bundle data = new Bundle();
        data.putString("from", "fcm");
        // The text holds inline HTML. The expected notification text keeps the inner word but
        // drops the tags and their style.
        data.putString("msg", "B-1001 was <b style=\"color:#f00;\">rescheduled</b>");
        // A path relative to the portal's file path. The assertion below requires the portal to
        // open it instead of the remembered dashboard page.
        data.putString("office_user_link", "booking/view/1001");
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage(data));

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification, so a message posted twice fails here.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("B-1001 was rescheduled", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The user taps it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OfficeUserActivity.class.getName(), open.getComponent().getClassName());
        OfficeUserActivity portal = Robolectric.buildActivity(OfficeUserActivity.class, open).setup().get();
        // Half a second of looper time lets the portal issue its load before the URL is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String loaded = shadowOf(((WebViewSuite) portal.findViewById(R.id.webViewSuite)).getWebView()).getLastLoadedUrl();
        assertEquals(RequestWrapper.FILE_PATH + "booking/view/1001", loaded);
        // Opened with plain java.net because the web view loads nothing; try-with-resources closes
        // the stream.
        try (InputStream in = new URL(loaded).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("B-1001"));
        }
    }
}
