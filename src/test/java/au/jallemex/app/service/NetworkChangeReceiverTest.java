package au.jallemex.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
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
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.app.Constants;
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
        logIn();
    }

    @After
    public void tearDown() {
        MainApplication.isConnected = true;
    }

    /** As LoginActivity.loginFieldworkerProcess and openDownloadDataActivity store the contractor. */
    private void logIn() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String udId = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        LoginResponse result = RequestWrapper.getLogin(EMAIL, PASSWORD, udId,
                Integer.parseInt(Constants.COMPANY_ID), "fieldworker");
        assertNotNull(result);
        assertTrue(result.getAuthrezed());
        LoginResponse.ResultObject r = result.getResultObject();
        User user = new User();
        user.setEmail(EMAIL);
        user.setPassword(PASSWORD);
        user.setAccess_token(r.getAccess_token());
        user.setUser_id(r.getUser_id());
        user.setUsername(r.getDisplay_name());
        user.setCompany_id(r.getCompany().getCompany_id());
        user.setCompany_name(r.getCompany().getCompany_name());
        user.setCurrency_id(r.getCurrency().getCurrency_id());
        user.setCurrency_symbol(r.getCurrency().getCurrency_symbol());
        user.setCurrency_acronym(r.getCurrency().getCurrency_acronym());
        user.setTime_format(r.getDateTime_format().getTime_format());
        user.setDate_format(r.getDateTime_format().getDate_format());
        user.setUser_time_zone(r.getTimezone());
        user.setNew_user(r.isStep_indicator());
        MainApplication.userDao.createOrUpdate(user);
        MainApplication.setLoginUser(User.getByUsernameAndPassword(EMAIL, PASSWORD));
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
