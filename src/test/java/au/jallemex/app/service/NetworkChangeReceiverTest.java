package au.jallemex.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.activity.CalendarActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.db.table.User;
import server.WebService;

/** S2: an unavailable period saved offline reaches the server when the network comes back. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

    private static final String EMAIL = "sam.fieldworker@sparkle.example";
    private static final String PASSWORD = "Sam12345";

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        Unavailable.delete();
        MainApplication.setLoginUser(null);
        TestWebService.logInContractor(EMAIL, PASSWORD);
    }

    @After
    public void tearDown() {
        MainApplication.isConnected = true;
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void anUnavailablePeriodSavedOfflineIsSentWhenBackOnline() throws Exception {
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.unavailable).performClick();
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("UnavailableDialog");
        assertNotNull(fragment);
        Dialog dialog = fragment.getDialog();
        dialog.findViewById(R.id.tv_next).performClick();
        EditText title = dialog.findViewById(R.id.etUnavailableTitle);
        title.setText("Dentist");
        MainApplication.isConnected = false;
        dialog.findViewById(R.id.tvOk).performClick();
        assertEquals(0, service.store().where("unavailable_events", "title", "Dentist").size());

        // As MainApplication's reachability probe does when the internet answers again.
        MainApplication.isConnected = true;
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, NetworkChangeReceiver.class));
        idle();

        assertEquals(1, service.store().where("unavailable_events", "title", "Dentist").size());
    }
}
