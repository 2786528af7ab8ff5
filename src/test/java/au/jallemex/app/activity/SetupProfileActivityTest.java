/*
 * Drives a contractor through profile setup against the in-process test server, then checks both
 * the screens and what the server store holds afterwards. setUp puts the store into an
 * unfinished-setup state and logs in. Every test therefore starts as a new user whose services
 * step is done and whose working hours are still open. The first test walks the stepper from
 * adding a working day through signing the contract to the dashboard. The second switches a
 * service on with a plain click and checks the server link it creates. Each UI action is followed
 * by a wait so that server calls finish before the store is read.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.asksira.webviewsuite.WebViewSuite;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import moe.feng.common.stepperview.VerticalStepperItemView;
import server.Json;
import server.Store;
import server.WebService;

/** C3: a new contractor confirms services and working hours, then reaches the contract signing. */
@RunWith(RobolectricTestRunner.class)
public class SetupProfileActivityTest {

    private static final String EMAIL = "sam.fieldworker@sparkle.example";
    private static final String PASSWORD = "Sam12345";

    /**
     * The running test server; its store is seeded in setUp and read back in the assertions.
     */
    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        // The local user row and the static login user are cleared first, since both outlive a
        // single test in the same JVM.
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        // A contractor who has not finished the setup yet: no working hours on the server.
        for (Store.Account account : service.store().accounts(EMAIL)) {
            // Only the fieldworker account under this e-mail is changed; any other account under
            // it keeps its flags.
            if (account.isFieldworker()) {
                account.record.addProperty("step_indicator", true);
                account.record.addProperty("signature_uptodate", false);
            }
        }
        // The profile of user 11 gets an empty working_hours array, which leaves the hours step
        // open; the Saturday saved later must land in this same array.
        service.store().find("profiles", "user_id", 11).add("working_hours", new JsonArray());
        // Guards the seeding: the rest of the test only exercises first-time setup if this login
        // reports a new user.
        assertTrue(TestWebService.logInContractor(EMAIL, PASSWORD).isNew_user());
    }

    @Test
    public void addingAWorkingDayIsStoredAndLeadsToTheContract() throws Exception {
        SetupProfileActivity activity = Robolectric.buildActivity(SetupProfileActivity.class).setup().get();
        TestWebService.waitForWork(8);
        VerticalStepperItemView services = activity.findViewById(R.id.stepper_2);
        VerticalStepperItemView hours = activity.findViewById(R.id.stepper_3);
        VerticalStepperItemView contract = activity.findViewById(R.id.stepper_4);
        // The contractor offers services: that step is done and the working hours are next.
        assertEquals(2, services.getState());
        // Stepper states read as 2 for a finished step and 1 for the current one, so services at 2
        // and hours at 1 make hours the active step.
        assertEquals(1, hours.getState());

        // The ConfirmServicesProfileDialog opened here stays open while the day dialog is used,
        // and its Done button is pressed later to close the step.
        activity.findViewById(R.id.btn_working_hours_3).performClick();
        TestWebService.waitForWork(6);
        DialogFragment profileDialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ConfirmServicesProfileDialog");
        assertNotNull(profileDialog);
        profileDialog.getDialog().findViewById(R.id.tv_add_working_day).performClick();
        TestWebService.waitForWork(4);
        DialogFragment dayDialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DialogWorkingHours");
        assertNotNull(dayDialog);
        Spinner days = dayDialog.getDialog().findViewById(R.id.sprWeekDays);
        // Index 6 is the seventh entry, which the next assertion pins as Saturday; if the day list
        // is reordered, both lines change together.
        days.setSelection(6);
        TestWebService.waitForWork(2);
        assertEquals("Saturday", days.getSelectedItem());
        assertEquals("Save", ((TextView) dayDialog.getDialog().findViewById(R.id.tv_save)).getText().toString());
        // The connectivity flag is set right before the save rather than once in setUp, so the app
        // sees a connection when the save runs.
        MainApplication.isConnected = true;
        TestWebService.tap(dayDialog.getDialog().findViewById(R.id.tv_save));
        TestWebService.waitForWork(8);

        // Scans every stored day and keeps the last Saturday; if none is found, saturday stays
        // null and the next assertion fails.
        JsonElement saturday = null;
        for (JsonElement day : Json.array(service.store().find("profiles", "user_id", 11), "working_hours")) {
            if ("Saturday".equals(Json.str(day.getAsJsonObject(), "day"))) {
                saturday = day;
            }
        }
        assertNotNull(saturday);
        // No time was changed in the dialog, so 07:00:00 is the start the dialog saves on its own,
        // read from the first period of that day.
        assertEquals("07:00:00", Json.str(Json.array(saturday.getAsJsonObject(), "period").get(0).getAsJsonObject(), "start_time"));

        // Done on the services dialog, still open, finishes the hours step; afterwards hours must
        // read 2 and contract 1.
        profileDialog.getDialog().findViewById(R.id.tv_done).performClick();
        TestWebService.waitForWork(4);
        assertEquals(2, hours.getState());
        assertEquals(1, contract.getState());

        activity.findViewById(R.id.btn_sign_contract_4).performClick();
        // Robolectric records the started intent instead of launching it, so the next screen is
        // built by hand from that intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SignNewContractActivity.class.getName(), next.getComponent().getClassName());

        // The contract page, loaded as data: the contractor taps "I agree and sign" and the page posts its form.
        MainApplication.isConnected = true;
        SignNewContractActivity sign = Robolectric.buildActivity(SignNewContractActivity.class, next).setup().get();
        TestWebService.waitForWork(6);
        // The page loaded: no "Try again" block under it.
        assertFalse(sign.findViewById(R.id.ll_error).isShown());
        // Back and Close show and say what they are.
        assertEquals("[iv_back, iv_close]", TestWebService.shown(sign.getWindow().getDecorView(), R.id.iv_back, R.id.iv_close).toString());
        assertEquals(sign.getString(R.string.Back), String.valueOf(sign.findViewById(R.id.iv_back).getContentDescription()));
        assertEquals(sign.getString(R.string.close), String.valueOf(sign.findViewById(R.id.iv_close).getContentDescription()));
        WebView web = ((WebViewSuite) sign.findViewById(R.id.wv_term_and_conditions)).getWebView();
        // The page reaches the web view through loadData as Base64, so it is decoded back to UTF-8
        // text before the form is searched.
        String page = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), "UTF-8");
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        // The whole page text is the failure message, so a missing form shows what was actually
        // loaded.
        assertTrue(page, action.find());
        String signed;
        // OkHttp posts the form because the web view runs no page content under Robolectric; &amp;
        // is turned back into & because the URL came out of an HTML attribute.
        try (Response answer = new OkHttpClient().newCall(new Request.Builder().url(action.group(1).replace("&amp;", "&"))
                .post(new FormBody.Builder().add("agree", "1").build()).build()).execute()) {
            signed = answer.body().string();
        }
        // The post alone must set signature_uptodate on user 11 at the server.
        assertTrue(Json.flag(service.store().find("users", "user_id", 11), "signature_uptodate"));
        // The signed page leads on; the web view starts loading where it leads, and the app goes to the dashboard.
        Matcher leads = Pattern.compile("url=([^\"]+)\"").matcher(signed);
        assertTrue(signed, leads.find());
        // The signed page's url= target goes to the web view client's onPageStarted by hand, and
        // that call is what must start the dashboard.
        shadowOf(web).getWebViewClient().onPageStarted(web, leads.group(1), null);
        next = shadowOf(sign).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ContractorDashBoardNew.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aServiceSwitchedOnWithoutATouchIsOffered() throws Exception {
        SetupProfileActivity activity = Robolectric.buildActivity(SetupProfileActivity.class).setup().get();
        TestWebService.waitForWork(8);
        // This button opens the same ConfirmServicesProfileDialog tag as the hours button, here
        // showing the services list.
        activity.findViewById(R.id.btn_confirm_services_2).performClick();
        TestWebService.waitForWork(6);
        DialogFragment servicesDialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ConfirmServicesProfileDialog");
        RecyclerView services = servicesDialog.getDialog().findViewById(R.id.rv_services);
        SwitchCompat rug = null;
        // Only rows currently laid out in the RecyclerView are searched; the switch from the row
        // whose name reads Rug clean is kept.
        for (int i = 0; i < services.getChildCount(); i++) {
            View row = services.getChildAt(i);
            if ("Rug clean".equals(((TextView) row.findViewById(R.id.tv_service_name)).getText().toString())) {
                rug = row.findViewById(R.id.sw_service);
            }
        }
        assertFalse(rug.isChecked());
        // The rug clean, not offered yet, switched on as a keyboard or accessibility service does it: no finger on it.
        MainApplication.isConnected = true;
        // performClick toggles the switch without any touch event, the path a keyboard or an
        // accessibility service takes.
        rug.performClick();
        TestWebService.waitForWork(8);

        JsonObject offered = null;
        // The offer must appear as a contractor_services row for contractor 11 and service 4 whose
        // is_disabled flag is false.
        for (JsonElement link : service.store().table("contractor_services")) {
            if (Json.integer(link.getAsJsonObject(), "contractor_id") == 11 && Json.integer(link.getAsJsonObject(), "service_id") == 4) {
                offered = link.getAsJsonObject();
            }
        }
        assertNotNull(offered);
        assertFalse(Json.flag(offered, "is_disabled"));
    }
}
