package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import server.Json;
import server.WebService;

/** C18: a logged-in contractor reads a booking's discussion and posts a message to it. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionBookingActivityTest {

    private static final String EMAIL = "sam.fieldworker@sparkle.example";
    private static final String PASSWORD = "Sam12345";

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        TestWebService.logInContractor(EMAIL, PASSWORD);
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void theDiscussionShowsAndAPostedMessageIsStored() throws Exception {
        TestWebService.syncBooking(1001);
        // MainApplication's reachability probe can't reach its host here; a device online sets this.
        MainApplication.isConnected = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscussionBookingActivity.class)
                .putExtra("type", "booking")
                .putExtra("type_id", 1001);
        DiscussionBookingActivity activity = Robolectric.buildActivity(DiscussionBookingActivity.class, intent)
                .setup().get();
        idle();
        View list = activity.findViewById(R.id.list);
        List<String> shown = texts(list, new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Sam, the customer asked for eco products only."));

        activity.edComment.setText("Eco products packed, on my way.");
        MainApplication.isConnected = true;
        activity.findViewById(R.id.post).performClick();
        idle();

        JsonObject stored = null;
        for (JsonElement e : service.store().table("discussions")) {
            // The app sends the message form-encoded (as RequestWrapper.addDiscussion does) and the store keeps it so.
            if ("Eco products packed, on my way.".equals(URLDecoder.decode(Json.str(e.getAsJsonObject(), "user_message"), "UTF-8"))) {
                stored = e.getAsJsonObject();
            }
        }
        assertNotNull(stored);
        assertEquals(1001, Json.integer(stored, "item_id"));
        shown = texts(list, new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Eco products packed, on my way."));

        // C18: the sent message is kept from the customer; its author shows it to the customer too.
        RecyclerView rows = (RecyclerView) list;
        View mine = row(rows, "Eco products packed, on my way.");
        assertNotNull(mine);
        TextView label = mine.findViewById(R.id.tv_current_user_visibility);
        assertEquals(activity.getString(R.string.visible_to_staff), label.getText().toString());
        assertEquals(View.GONE, mine.findViewById(R.id.ll_retry).getVisibility());
        TestWebService.tap(mine.findViewById(R.id.tv_current_user_edit_visibility));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, Json.integer(stored, "visibility"));
        assertEquals(activity.getString(R.string.visible_to_staff_and_customer), label.getText().toString());

        // A reply to the office's message shows under it, sent: no Retry.
        MainApplication.isConnected = true;
        TestWebService.phoneScreen(activity.getWindow().getDecorView());
        TestWebService.tapInView(row(rows, "Sam, the customer asked for eco products only.").findViewById(R.id.btn_current_user_reply));
        idle();
        Dialog reply = ShadowDialog.getLatestDialog();
        ((TextView) reply.findViewById(R.id.ed_reply)).setText("Will do.");
        MainApplication.isConnected = true;
        TestWebService.tap(reply.findViewById(R.id.tca_send_reply));
        idle();
        TestWebService.phoneScreen(activity.getWindow().getDecorView());
        View office = row(rows, "Sam, the customer asked for eco products only.");
        shown = texts(office, new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Will do."));
        // A text post is no voice post still loading.
        assertFalse(office.findViewById(R.id.uploadProgress).isShown());
        assertFalse(shown.toString(), shown.contains(activity.getString(R.string.retry)));
    }

    /** The list's row that shows this text. */
    private static View row(RecyclerView rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i), new ArrayList<>()).contains(text)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }
}
