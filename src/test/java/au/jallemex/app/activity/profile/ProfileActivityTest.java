package au.jallemex.app.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.singleton.ProfileSignelton;
import server.Json;
import server.WebService;

/** C29: a logged-in contractor opens the profile and edits the bank details, which the server keeps. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private static final String EMAIL = "sam.fieldworker@sparkle.example";
    private static final String PASSWORD = "Sam12345";

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        ProfileSignelton.INSTANCE.setProfileResponse(null);
        logIn();
    }

    /** As LoginActivity stores the contractor and HelloActivity keeps the profile. */
    private void logIn() throws Exception {
        String udId = android.provider.Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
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
        user.setTime_format(r.getDateTime_format().getTime_format());
        user.setDate_format(r.getDateTime_format().getDate_format());
        user.setUser_time_zone(r.getTimezone());
        user.setNew_user(r.isStep_indicator());
        MainApplication.userDao.createOrUpdate(user);
        MainApplication.setLoginUser(User.getByUsernameAndPassword(EMAIL, PASSWORD));
        HelloActivity.saveProfileData();
    }

    /** Background work is real; the app's reachability probe may turn isConnected off meanwhile. */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            MainApplication.isConnected = true;
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void editedBankDetailsAreStoredOnTheServer() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        settle(8);
        assertNotNull(ProfileSignelton.INSTANCE.getProfileResponse());

        profile.findViewById(R.id.cv_bank).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(UpdateBankActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<UpdateBankActivity> controller = Robolectric.buildActivity(UpdateBankActivity.class, next).setup();
        UpdateBankActivity bank = controller.get();
        ((EditText) bank.findViewById(R.id.et_bank_name)).setText("Harbour Bank");
        ((EditText) bank.findViewById(R.id.et_account_name)).setText("Sam Fieldworker");
        ((EditText) bank.findViewById(R.id.et_bsb)).setText("062000");
        ((EditText) bank.findViewById(R.id.et_account_number)).setText("12345678");
        bank.findViewById(R.id.tv_save).performClick();
        settle(6);

        assertTrue(bank.isFinishing());
        assertEquals(1, shadowOf(bank).getResultCode());
        JsonObject info = Json.object(service.store().find("profiles", "user_id", 11), "contractor_info");
        assertEquals("Harbour Bank", Json.str(info, "bank_name"));
        assertEquals("Sam Fieldworker", Json.str(info, "account_name"));
        assertEquals("062000", Json.str(info, "bsb"));
        assertEquals("12345678", Json.str(info, "account_number"));
        // The shared profile the screens read shows the new details too.
        assertEquals("Harbour Bank", ProfileSignelton.INSTANCE.getProfileResponse().getContractorInfo().getBank_name());
    }
}
