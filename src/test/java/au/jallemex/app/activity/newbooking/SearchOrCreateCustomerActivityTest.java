package au.jallemex.app.activity.newbooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import server.WebService;

/** C24, first step: a logged-in contractor searches the company's customers for a new booking. */
@RunWith(RobolectricTestRunner.class)
public class SearchOrCreateCustomerActivityTest {

    private static final String EMAIL = "sam.fieldworker@sparkle.example";
    private static final String PASSWORD = "Sam12345";

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        logIn();
    }

    /** As LoginActivity.loginFieldworkerProcess and openDownloadDataActivity store the contractor. */
    private void logIn() throws Exception {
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
        user.setUser_time_zone(r.getTimezone());
        MainApplication.userDao.createOrUpdate(user);
        MainApplication.setLoginUser(User.getByUsernameAndPassword(EMAIL, PASSWORD));
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = firstEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the query in the list's search row and submits it; the list as it then stands. */
    private static RecyclerView search(SearchOrCreateCustomerActivity activity, String text) throws Exception {
        idle();
        RecyclerView list = activity.findViewById(R.id.rv_customers);
        EditText query = firstEditText(list.getChildAt(0).findViewById(R.id.floating_search_view));
        assertNotNull(query);
        query.setText(text);
        // The app's internet probes (one per application the JVM has created) post their answers to
        // the main looper; one made while no server was up (before this test's, between tests)
        // clears MainApplication.isConnected. Those answers have landed now; the server is up.
        MainApplication.isConnected = true;
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        return list;
    }

    @Test
    public void aSearchedCustomerIsListed() throws Exception {
        SearchOrCreateCustomerActivity activity = Robolectric.buildActivity(SearchOrCreateCustomerActivity.class).setup().get();
        RecyclerView list = search(activity, "chris");

        assertEquals(2, list.getAdapter().getItemCount());
        List<String> shown = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains("Chris Customer"));
        assertTrue(shown.toString(), shown.contains("Australia, NSW, Sydney 2000"));
        assertTrue(shown.toString(), !shown.contains("Dana Shopkeeper"));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_customers).getVisibility());
    }

    @Test
    public void aSearchWithNoMatchOffersToCreateTheCustomer() throws Exception {
        SearchOrCreateCustomerActivity activity = Robolectric.buildActivity(SearchOrCreateCustomerActivity.class).setup().get();
        RecyclerView list = search(activity, "nobody-by-this-name");

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_customers).getVisibility());
        activity.findViewById(R.id.tv_add_customers).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateCustomerActivity.class.getName(), next.getComponent().getClassName());
    }
}
