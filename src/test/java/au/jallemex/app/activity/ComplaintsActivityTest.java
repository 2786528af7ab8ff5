/*
 * Drives the complaint screens under Robolectric against a local test web service: opening a
 * complaint from ComplaintsActivity, changing its status through its dialogs, posting and showing
 * messages, handling a complaint the server no longer has, and opening its map. setUp starts the
 * service, clears the stored user and runs logInAndSync, which waits on HelloActivity until it
 * starts its next screen, so the local tables are filled before any test runs. Tests then read the
 * service's store for booking 1005, whose first complaint is the one opened, to see what the app
 * sent. The details field holds the last details screen's controller so a test can recreate it.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Complaint;
import au.jallemex.app.db.table.User;
import server.Json;
import server.WebService;

/** C27: the contractor opens a complaint from the complaints list and marks it resolved. */
@RunWith(RobolectricTestRunner.class)
public class ComplaintsActivityTest {

    /**
     * Running test service; its store holds booking 1005 and its complaints array.
     */
    private WebService service;
    /**
     * Application context, used to read the app's strings and resource names for the assertions.
     */
    private Context app;
    /**
     * Controller of the last screen openDetails built, kept so a test can recreate that screen as
     * a rotation would.
     */
    private ActivityController<ComplaintDetailsNewActivity> details;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        app = RuntimeEnvironment.getApplication();
        // Stored and in-memory logins are both cleared before logging in, so none is left over
        // from another test.
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        logInAndSync();
    }

    /**
     * Each round is a 250 ms real sleep for background threads, then 500 ms of the paused main
     * looper for the callbacks they post; idle(4) is about a second of wall time.
     */
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** As LoginActivity stores the contractor; HelloActivity's sync then fills the tables. */
    private void logInAndSync() throws Exception {
        TestWebService.logInContractor("sam.fieldworker@sparkle.example", "Sam12345");

        // HelloActivity syncs the contractor's data and then starts its next screen; polling for
        // that started intent, up to 120 rounds of about 250 ms each, is how the test knows the
        // sync is done.
        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 120 && next == null; i++) {
            idle(1);
            next = shadowOf(hello).getNextStartedActivity();
        }
        assertNotNull(next);
    }

    /**
     * Appends the text of each shown TextView, depth first, one per line, so a contains check
     * finds a complaint's number or status anywhere in the list.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** From the complaints list: C-8001's details. */
    private ComplaintDetailsNewActivity openDetails() throws Exception {
        return openDetails("In Progress");
    }

    private ComplaintDetailsNewActivity openDetails(String status) throws Exception {
        // The list is filled once its load lands, hence the idle before its rows are read.
        ComplaintsActivity list = Robolectric.buildActivity(ComplaintsActivity.class).setup().get();
        idle(4);
        RecyclerView complaints = list.findViewById(R.id.list_complaints);
        StringBuilder shown = new StringBuilder();
        texts(complaints, shown);
        // Both the number and the expected status must appear; a test that changes the status on
        // the server passes the new one here.
        assertTrue(shown.toString(), shown.toString().contains("C-8001") && shown.toString().contains(status));

        // Clicks the container in the list's second child, the row these tests treat as the
        // complaint; Robolectric records the started intent instead of opening a screen, and that
        // intent builds the details below.
        complaints.getChildAt(1).findViewById(R.id.ll_complaint).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ComplaintDetailsNewActivity.class.getName(), intent.getComponent().getClassName());
        details = Robolectric.buildActivity(ComplaintDetailsNewActivity.class, intent).setup();
        idle(2);
        return details.get();
    }

    /** C-8001's details, then its "resolved" dialog with a note typed. */
    private ComplaintDetailsNewActivity openResolveDialog() throws Exception {
        ComplaintDetailsNewActivity details = openDetails();
        // tv_action opens the status dialog, and the note goes into the newest dialog Robolectric
        // saw.
        details.findViewById(R.id.tv_action).performClick();
        idle(1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_note)).setText("Spoke with the customer, extra visit done.");
        // The connectivity flag is set last, so the save the caller taps next is made as online.
        MainApplication.isConnected = true;
        return details;
    }

    /**
     * Read fresh on each call from booking 1005's first complaint, so it shows any change the app
     * made since the last read.
     */
    private JsonObject serverComplaint() {
        return service.store().find("bookings", "original_booking_id", 1005)
                .getAsJsonArray("complaints").get(0).getAsJsonObject();
    }

    @Test
    public void anOpenComplaintIsMarkedResolvedFromItsDetails() throws Exception {
        openResolveDialog();
        // Turned with the dialog open, it still marks the complaint resolved.
        ComplaintDetailsNewActivity turned = details.recreate().get();
        idle(1);
        // The recreated screen's dialog is found through its fragment tag, ChangeComplaintStatus,
        // and the note is typed into that new dialog.
        android.app.Dialog dialog = ((androidx.fragment.app.DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("ChangeComplaintStatus")).getDialog();
        ((EditText) dialog.findViewById(R.id.et_note)).setText("Spoke with the customer, extra visit done.");
        MainApplication.isConnected = true;
        // It asks for a note on how it was resolved; the visit's date, times and switch are not asked.
        assertEquals(app.getString(R.string.complaint_resolved_), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(app.getString(R.string.label_complaint_resolved_question), ((TextView) dialog.findViewById(R.id.tv_question)).getText().toString());
        // The date, time and switch rows and the loading bar must all be hidden; the resource
        // entry name labels whichever one fails.
        for (int id : new int[]{R.id.dialog_complaint_resolved_llDate, R.id.dialog_complaint_resolved_llTime, R.id.switchNoSpecifiedTime, R.id.pb_loading}) {
            assertFalse(app.getResources().getResourceEntryName(id), dialog.findViewById(id).isShown());
        }
        TestWebService.tapInView(dialog.findViewById(R.id.tv_save));
        idle(4);
        // AWAITING APPROVAL and a single discussion on the server show that one save both changed
        // the status and added the note.
        assertEquals("AWAITING APPROVAL", Json.str(serverComplaint(), "new_complaint_status"));
        assertEquals(1, Json.integer(serverComplaint(), "discussions_count"));
    }

    /** A new complaint gets a visit from its details' menu: the dialog asks its date and times, not a note. */
    @Test
    public void aNewComplaintIsGivenAVisit() throws Exception {
        // Setting the server's complaint to New and syncing its booking lets the phone see a new
        // complaint before the list opens.
        serverComplaint().addProperty("new_complaint_status", "New");
        TestWebService.syncBooking(1005);
        ComplaintDetailsNewActivity details = openDetails("New");
        // Here the status change starts from the action bar's menu rather than the tv_action
        // button.
        shadowOf(details).clickMenuItem(R.id.menu_actionbar_complaint_details_btn_change_status);
        idle(1);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog.findViewById(R.id.et_note).isShown());
        for (int id : new int[]{R.id.dialog_complaint_resolved_llDate, R.id.dialog_complaint_resolved_llTime, R.id.switchNoSpecifiedTime}) {
            assertTrue(app.getResources().getResourceEntryName(id), dialog.findViewById(id).isShown());
        }
        MainApplication.isConnected = true;
        TestWebService.tapInView(dialog.findViewById(R.id.tv_save));
        idle(4);
        // It is in progress now, with the dialog's note in its conversation.
        assertEquals("In Progress", ((TextView) details.findViewById(R.id.tv_cmp_status)).getText().toString());
        // Opens the conversation from the details screen; one of its rows must hold the app's
        // in-progress text.
        TestWebService.tapInView(details.findViewById(R.id.tv_write_view_discussion));
        ComplaintMessagesActivity messages = Robolectric.buildActivity(ComplaintMessagesActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        idle(4);
        assertNotNull(TestWebService.rowWithText(messages.getWindow().getDecorView(), app.getString(R.string.complaint_converted_to_in_progress)));
    }

    /** A message written from the complaint's details is counted on it. */
    @Test
    public void aMessageOnAComplaintIsCounted() throws Exception {
        ComplaintDetailsNewActivity details = openResolveDialog();
        // The resolve dialog is closed unsaved, so the count below comes from the posted message
        // alone.
        ShadowDialog.getLatestDialog().dismiss();
        details.findViewById(R.id.tv_write_view_discussion).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(ComplaintMessagesActivity.class.getName(), intent.getComponent().getClassName());
        ComplaintMessagesActivity messages = Robolectric.buildActivity(ComplaintMessagesActivity.class, intent).setup().get();
        idle(4);
        ((EditText) messages.findViewById(R.id.ed_comment)).setText("I will call the customer today.");
        MainApplication.isConnected = true;
        messages.findViewById(R.id.post).performClick();
        idle(4);
        // One discussion on the server: the message, with nothing added by the dismissed dialog.
        assertEquals(1, Json.integer(serverComplaint(), "discussions_count"));
    }

    /** A voice note from the office in the complaint's conversation shows as a whole row: its player, its date and its visibility. */
    @Test
    public void aVoiceNoteOnAComplaintIsShown() throws Exception {
        // An office audio message with no text goes straight into the server's discussions for
        // complaint 8001 with visibility 0, so the conversation loads a row with a player.
        service.store().insert("discussions", "discussion_id", Json.obj("type", "complaint", "item_id", 8001, "booking_id", 1005, "parent_id", 0,
                "user_id", 9001, "user_role", "office_user", "user_role_id", 1, "username", "Olivia Office", "user_name", "Olivia Office",
                "user_message", "", "created", service.store().now(), "notify_customer", 0, "visibility", 0, "image_id", 0, "seen_by_ids", "9001",
                "is_audio", true, "audio_key", "voice-note.wav"));
        ComplaintDetailsNewActivity details = openDetails();
        details.findViewById(R.id.tv_write_view_discussion).performClick();
        ComplaintMessagesActivity messages = Robolectric.buildActivity(ComplaintMessagesActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        idle(4);
        RecyclerView list = messages.findViewById(R.id.lv_messages);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Keeps the last child whose player container is shown; rows without one leave the
            // choice unchanged, so null remains if no row has a player.
            row = list.getChildAt(i).findViewById(R.id.rl_player_container).isShown() ? list.getChildAt(i) : row;
        }
        assertNotNull(row);
        assertFalse(((TextView) row.findViewById(R.id.tv_current_user_date)).getText().toString().isEmpty());
        // A message stored with visibility 0 must read as visible to staff.
        assertEquals(app.getString(R.string.visible_to_staff), ((TextView) row.findViewById(R.id.tv_current_user_visibility)).getText().toString());
    }

    @Test
    public void aComplaintGoneFromTheServerShowsItsErrorAndKeepsTheStatus() throws Exception {
        ComplaintDetailsNewActivity details = openResolveDialog();
        // Emptying the booking's complaints on the server while the dialog is open makes the save
        // fail, and the local status must stay In Progress.
        service.store().find("bookings", "original_booking_id", 1005).add("complaints", new JsonArray());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_save).performClick();
        idle(4);
        assertNotNull(details.getSupportFragmentManager().findFragmentByTag("MsgshowErrorDialog"));
        assertEquals("In Progress", Complaint.getComplaintByID(8001).getNew_complaint_status());
    }

    /** A complaint the office removed meanwhile, gone from the phone with its booking's sync, closes its details. */
    @Test
    public void aComplaintRemovedMeanwhileClosesItsDetails() throws Exception {
        ComplaintsActivity list = Robolectric.buildActivity(ComplaintsActivity.class).setup().get();
        idle(4);
        // The complaint is removed on the server and its booking synced after the list is drawn,
        // so its old row is still there to tap.
        service.store().find("bookings", "original_booking_id", 1005).add("complaints", new JsonArray());
        TestWebService.syncBooking(1005);
        ((RecyclerView) list.findViewById(R.id.list_complaints)).getChildAt(1).findViewById(R.id.ll_complaint).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The details screen built from that intent must be finishing once setup ends, as its
        // complaint is no longer stored on the phone.
        assertTrue(Robolectric.buildActivity(ComplaintDetailsNewActivity.class, intent).setup().get().isFinishing());
    }

    /** C23: a tap on the complaint's address opens the job's map with its marker at the booking. */
    @Test
    public void theAddressOpensTheJobsMap() throws Exception {
        ComplaintDetailsNewActivity details = openDetails();
        // The contractor stands at the job: its map offers Arrive.
        JsonObject booking = service.store().find("bookings", "original_booking_id", 1005);
        // Placing the phone at the booking's own coordinates puts it at the job.
        TestWebService.placePhone(Json.number(booking, "lat"), Json.number(booking, "lon"));
        MapActivity map = openMap(details);
        assertTrue(map.findViewById(R.id.btnArrive).isShown());
        boolean atTheJob = false;
        for (com.google.android.gms.maps.model.Marker marker : TestWebService.map(map).markers) {
            // A marker counts when its latitude is within 1e-6 degrees of the booking's; longitude
            // is not compared.
            atTheJob |= Math.abs(marker.getPosition().latitude - Json.number(booking, "lat")) < 1e-6;
        }
        assertTrue(atTheJob);
        // Away from the job, in Parramatta: no Arrive button.
        TestWebService.placePhone(-33.8136, 151.0036);
        assertFalse(openMap(details).findViewById(R.id.btnArrive).isShown());
    }

    /**
     * Taps the address, checks the intent names MapActivity and builds that screen from it; each
     * call opens a new map for the phone's current position.
     */
    private MapActivity openMap(ComplaintDetailsNewActivity details) throws Exception {
        TestWebService.tap(details.findViewById(R.id.tv_address));
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        idle(2);
        return map;
    }
}
