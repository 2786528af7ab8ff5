/*
 * Robolectric tests drive the booking discussion screen against an in-process web service and
 * check both what the screen shows and what the service's store recorded. setUp gives every test a
 * fresh contractor login. Each test then opens the activity for a booking or estimate, passed as
 * the "type" and "type_id" extras, after syncing that booking where it needs one. It acts through
 * the screen, pumps the main looper with idle, and reads rows of the store's "discussions" table,
 * matching them by item_id, decoded message, audio flag or files. MainApplication.isConnected is
 * set to true again before each send step.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.db.table.User;
import au.jallemex.app.service.UploadImageService;
import server.Json;
import server.WebService;

/** C18: a logged-in contractor reads a booking's discussion and posts a message to it. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionBookingActivityTest {

    /**
     * Login credentials that setUp hands to TestWebService.logInContractor.
     */
    private static final String EMAIL = "sam.fieldworker@sparkle.example";
    private static final String PASSWORD = "Sam12345";

    /**
     * Kept from setUp so tests can read and edit its store directly, for example to look up posted
     * discussions or to remove a booking.
     */
    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        // The stored user and the in-memory login are cleared before logging in, so no login left
        // by an earlier test carries over into this one.
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        TestWebService.logInContractor(EMAIL, PASSWORD);
    }

    /**
     * Eight rounds, each a real 250 ms sleep followed by 500 ms of looper time: about 2 s of wall
     * time and 4 s of main-looper time in all. The sleep gives other threads time to post their
     * results, and the idle then runs them on the main thread.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * Walks the tree depth first and collects the text of each TextView that isShown, which needs
     * every ancestor to be visible. Buttons are TextViews, so their labels count too, which is how
     * the Retry check below works. It returns the list it was given, so callers can pass a fresh
     * list inline.
     */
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
        // Puts booking 1001 on the phone before its chat is opened.
        TestWebService.syncBooking(1001);
        // MainApplication's reachability probe can't reach its host here; a device online sets this.
        MainApplication.isConnected = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscussionBookingActivity.class)
                .putExtra("type", "booking")
                .putExtra("type_id", 1001);
        DiscussionBookingActivity activity = Robolectric.buildActivity(DiscussionBookingActivity.class, intent)
                .setup().get();
        // Lets the discussion load into the list before its text is read.
        idle();
        View list = activity.findViewById(R.id.list);
        List<String> shown = texts(list, new ArrayList<>());
        // contains compares whole strings, so the message must appear as the complete text of one
        // visible view.
        assertTrue(shown.toString(), shown.contains("Sam, the customer asked for eco products only."));

        activity.edComment.setText("Eco products packed, on my way.");
        // Set again right before the send so the post step sees the device as online.
        MainApplication.isConnected = true;
        activity.findViewById(R.id.post).performClick();
        idle();

        JsonObject stored = null;
        // Scans every stored discussion and keeps the last one whose decoded message matches.
        for (JsonElement e : service.store().table("discussions")) {
            // The app sends the message form-encoded (as RequestWrapper.addDiscussion does) and the store keeps it so.
            if ("Eco products packed, on my way.".equals(URLDecoder.decode(Json.str(e.getAsJsonObject(), "user_message"), "UTF-8"))) {
                stored = e.getAsJsonObject();
            }
        }
        assertNotNull(stored);
        // item_id ties the stored message to booking 1001.
        assertEquals(1001, Json.integer(stored, "item_id"));
        shown = texts(list, new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Eco products packed, on my way."));

        // C18: the sent message is kept from the customer; its author shows it to the customer too.
        RecyclerView rows = (RecyclerView) list;
        // row returns null if the message is not among the rows currently laid out, which the next
        // line checks.
        View mine = row(rows, "Eco products packed, on my way.");
        assertNotNull(mine);
        TextView label = mine.findViewById(R.id.tv_current_user_visibility);
        assertEquals(activity.getString(R.string.visible_to_staff), label.getText().toString());
        assertEquals(View.GONE, mine.findViewById(R.id.ll_retry).getVisibility());
        assertEquals("Change visibility", ((TextView) mine.findViewById(R.id.tv_current_user_edit_visibility)).getText().toString());
        TestWebService.tap(mine.findViewById(R.id.tv_current_user_edit_visibility));
        // Picks the dialog's second item (index 1) and then confirms with the positive button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Reads the same stored row found above and expects visibility 1 after that choice, with
        // the label switching to the staff-and-customer text.
        assertEquals(1, Json.integer(stored, "visibility"));
        assertEquals(activity.getString(R.string.visible_to_staff_and_customer), label.getText().toString());

        // A reply to the office's message shows under it, sent: no Retry.
        MainApplication.isConnected = true;
        TextView replyButton = row(rows, "Sam, the customer asked for eco products only.").findViewById(R.id.btn_current_user_reply);
        assertEquals("Reply", replyButton.getText().toString());
        TestWebService.tapInView(replyButton);
        idle();
        Dialog reply = ShadowDialog.getLatestDialog();
        ((TextView) reply.findViewById(R.id.ed_reply)).setText("Will do.");
        MainApplication.isConnected = true;
        TestWebService.tap(reply.findViewById(R.id.tca_send_reply));
        idle();
        // The row is looked up again after the reply, and its text is searched, because the reply
        // shows inside the office message's row.
        View office = row(rows, "Sam, the customer asked for eco products only.");
        shown = texts(office, new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Will do."));
        // A text post is no voice post still loading.
        assertFalse(office.findViewById(R.id.uploadProgress).isShown());
        assertFalse(shown.toString(), shown.contains(activity.getString(R.string.retry)));
    }

    /** C18: a voice message, held on the mic, is played back and sent to the booking's chat. */
    @Test
    public void aVoiceMessageIsRecordedPlayedBackAndSent() throws Exception {
        // The login's sync, as HelloActivity runs it: the company's flags say where voice messages are stored.
        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
        // Up to 40 idle rounds, stopping as soon as HelloActivity starts its next activity, which
        // marks the end of its sync.
        for (int i = 0; i < 40 && shadowOf(hello).getNextStartedActivity() == null; i++) {
            idle();
        }
        TestWebService.syncBooking(1001);
        // Recording and storage permissions are granted up front so the mic button can record
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscussionBookingActivity.class)
                .putExtra("type", "booking")
                .putExtra("type_id", 1001);
        DiscussionBookingActivity activity = Robolectric.buildActivity(DiscussionBookingActivity.class, intent).setup().get();
        idle();
        TextView mic = activity.findViewById(R.id.record_button);
        assertEquals(activity.getString(R.string.ic_mic), mic.getText().toString());
        MainApplication.isConnected = true;
        // The value returned from holding the mic for 3 is later checked by assertRecordedFor
        // against the recording's name and the length shown on screen.
        long held = TestWebService.hold(mic, 3);

        // The recording's length, and Play, which plays it to its end.
        TextView play = activity.findViewById(R.id.tv_play_test);
        String length = ((TextView) activity.findViewById(R.id.tv_recording_time)).getText().toString();
        // Lists which of the three controls are shown, in the order given. All three must be
        // visible once recording stops.
        assertEquals("[tv_play_test, tv_cancel_recording, tv_upload_audio]", TestWebService.shown(activity.getWindow().getDecorView(),
                R.id.tv_play_test, R.id.tv_cancel_recording, R.id.tv_upload_audio).toString());
        TestWebService.assertRecordedFor(held, activity.audioRecorder.getRecordingName(), length);
        assertEquals(activity.getString(R.string.ic_play), play.getText().toString());
        TestWebService.tap(play);
        assertEquals(activity.getString(R.string.ic_pause), play.getText().toString());
        // Waits 2 × (length in seconds + 2), for example 10 for a 3-second recording, so playback
        // can end and the button can return to the play icon.
        TestWebService.waitForWork(2 * (TestWebService.seconds(length) + 2));
        assertEquals(activity.getString(R.string.ic_play), play.getText().toString());

        MainApplication.isConnected = true;
        TestWebService.tap(activity.findViewById(R.id.tv_upload_audio));
        idle();
        // The upload is run explicitly after the tap queues it; the second idle then lets the
        // result reach the screen.
        TestWebService.runUploads();
        idle();

        JsonObject posted = null;
        for (JsonElement e : service.store().table("discussions")) {
            // A stored message counts only if it is on booking 1001 and flagged as audio.
            if (Json.integer(e.getAsJsonObject(), "item_id") == 1001 && Json.flag(e.getAsJsonObject(), "is_audio")) {
                posted = e.getAsJsonObject();
            }
        }
        assertNotNull(posted);
        // The storage root is the amplify.storage.dir property, or amplify-s3 under the temp
        // directory when it is unset. audio_key names the file inside it.
        File stored = new File(System.getProperty("amplify.storage.dir", new File(System.getProperty("java.io.tmpdir"), "amplify-s3").getPath()),
                Json.str(posted, "audio_key"));
        // The recording: 16-bit mono sound at 44100 Hz, after the WAV header, as long as the length read.
        assertEquals(TestWebService.seconds(length), (stored.length() - 44) / 88200);

        // The sent message in the chat's list reads its length and plays.
        TestWebService.assertSentVoicePlays(activity, activity.findViewById(R.id.list), length);
    }


    /** C18: a touch on the middle of an office voice note's wave, as it plays in the chat, plays it from there. */
    @Test
    public void aTouchOnAVoiceNotesWavePlaysFromThere() throws Exception {
        // Places an office voice note built from this file on booking 1001 before the sync, so it
        // arrives with the booking's discussion.
        TestWebService.officeVoiceNoteOnB1001("chat-voice-note.wav");
        TestWebService.syncBooking(1001);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainApplication.isConnected = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscussionBookingActivity.class)
                .putExtra("type", "booking")
                .putExtra("type_id", 1001);
        DiscussionBookingActivity activity = Robolectric.buildActivity(DiscussionBookingActivity.class, intent).setup().get();
        // The note downloads to the phone; its row then shows its length.
        RecyclerView rows = activity.findViewById(R.id.list);
        View row = null;
        // Up to 40 idle rounds, until some row shows its tv_timer, which marks the note as
        // downloaded. The inner loop keeps the last such row it finds.
        for (int i = 0; i < 40 && row == null; i++) {
            idle();
            for (int j = 0; j < rows.getChildCount(); j++) {
                row = rows.getChildAt(j).findViewById(R.id.tv_timer).isShown() ? rows.getChildAt(j) : row;
            }
        }
        assertNotNull(row);
        TestWebService.tap(row.findViewById(R.id.btnPlay));
        View wave = row.findViewById(R.id.audioWaveView);
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up at the centre of the wave, 50 ms apart, make one tap at half its width.
        wave.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, wave.getWidth() / 2f, wave.getHeight() / 2f, 0));
        wave.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, wave.getWidth() / 2f, wave.getHeight() / 2f, 0));
        // The player lands where it was sent.
        shadowOf(Looper.getMainLooper()).idle();
        int position = activity.easyAdapter.mp.getCurrentPosition();
        // A tap at half the wave's width must put the player between 5000 and 5999 ms.
        assertTrue(position + " ms", position >= 5000 && position < 6000);
    }


    /** C18: the chat of an estimate the phone doesn't hold (not synced yet) closes, with no crash. */
    @Test
    public void theChatOfAnEstimateNotOnThePhoneCloses() throws Exception {
        // Estimate 4242 is never synced, so the activity finds nothing to show and must finish on
        // its own, without throwing during setup.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscussionBookingActivity.class)
                .putExtra("type", "estimate")
                .putExtra("type_id", 4242);
        DiscussionBookingActivity activity = Robolectric.buildActivity(DiscussionBookingActivity.class, intent).setup().get();
        idle();
        assertTrue(activity.isFinishing());
    }

    /** The list's row that shows this text. */
    private static View row(RecyclerView rows, String text) {
        // Only the children currently attached to the RecyclerView are searched, and the first row
        // whose visible text contains the string is returned.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i), new ArrayList<>()).contains(text)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** S3, C18: a photo taken with the chat's camera is uploaded and posted to the discussion. */
    @Test
    public void aPhotoTakenWithTheCameraIsPosted() throws Exception {
        TestWebService.syncBooking(1001);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscussionBookingActivity.class)
                .putExtra("type", "booking")
                .putExtra("type_id", 1001);
        // The controller is kept because takePhotoInTheChat needs it, and not just the activity.
        ActivityController<DiscussionBookingActivity> chat = Robolectric.buildActivity(DiscussionBookingActivity.class, intent).setup();
        DiscussionBookingActivity activity = chat.get();
        idle();
        TestWebService.takePhotoInTheChat(chat);
        idle();
        // The photo to send shows in its list, sized as the list loads it, not the placeholder.
        android.widget.ImageView shown = ((ViewGroup) activity.findViewById(R.id.gv_photo_to_view)).getChildAt(0).findViewById(R.id.Notification_Photo);
        // A width of 250 shows the list loaded the real photo at its own size rather than a
        // placeholder.
        assertEquals(250, ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        MainApplication.isConnected = true;
        TestWebService.tap(activity.findViewById(R.id.post));
        idle();
        // The photo on its way shows in the sending panel, not the placeholder.
        TestWebService.assertDrawsAPhoto(activity.findViewById(R.id.gv_photo_to_send), R.id.Notification_Photo);
        TestWebService.runUploads();
        idle();

        JsonObject posted = null;
        for (JsonElement e : service.store().table("discussions")) {
            // A photo message is the one on booking 1001 that carries a "files" array. The last
            // match is kept.
            if (Json.integer(e.getAsJsonObject(), "item_id") == 1001 && e.getAsJsonObject().has("files")) {
                posted = e.getAsJsonObject();
            }
        }
        assertNotNull(posted);
        // Exactly one file is expected for the single photo.
        assertEquals(1, Json.array(posted, "files").size());
        File stored = new File(System.getProperty("amplify.storage.dir", new File(System.getProperty("java.io.tmpdir"), "amplify-s3").getPath()),
                Json.array(posted, "files").get(0).getAsString());
        // decodeFile returns null for anything that is not an image, so this checks that the
        // uploaded file really is a photo.
        assertNotNull(stored.getPath(), BitmapFactory.decodeFile(stored.getPath()));
        // Sent, the photo shows in its message, which has no words.
        RecyclerView rows = activity.findViewById(R.id.list);
        // The last adapter position holds the newest message, here the photo just sent.
        View sent = rows.findViewHolderForAdapterPosition(rows.getAdapter().getItemCount() - 1).itemView;
        // Of the comment and the photo grid, only the photo shows, since the message has no text.
        assertEquals("[gv_current_user_photo]", TestWebService.shown(sent, R.id.txt_current_user_comment, R.id.gv_current_user_photo).toString());
        TestWebService.assertDrawsAPhoto(sent.findViewById(R.id.gv_current_user_photo), R.id.Notification_Photo);

        // A second photo with a message, posted once the office removed the booking: the server
        // refuses it, and the message offered for retry shows the photo.
        service.store().remove("bookings", service.store().find("bookings", "original_booking_id", 1001));
        TestWebService.takePhotoInTheChat(chat);
        idle();
        activity.edComment.setText("The back fence.");
        MainApplication.isConnected = true;
        TestWebService.tap(activity.findViewById(R.id.post));
        idle();
        TestWebService.runUploads();
        idle();
        View unsent = rows.findViewHolderForAdapterPosition(rows.getAdapter().getItemCount() - 1).itemView;
        assertEquals(View.VISIBLE, unsent.findViewById(R.id.ll_retry).getVisibility());
        // The failed message draws its photo from the local image view, Local_Notification_Photo,
        // rather than the uploaded one.
        TestWebService.assertDrawsAPhoto(unsent.findViewById(R.id.gv_current_user_photo), R.id.Local_Notification_Photo);
    }

    /** S3, C18: two photo messages sent one after the other, the first answered only once the second is on its way: each is posted once, and nothing is left sending. */
    @Test
    public void twoPhotoMessagesOnTheirWayAtOnceAreEachPostedOnce() throws Exception {
        TestWebService.syncBooking(1001);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscussionBookingActivity.class)
                .putExtra("type", "booking")
                .putExtra("type_id", 1001);
        ActivityController<DiscussionBookingActivity> chat = Robolectric.buildActivity(DiscussionBookingActivity.class, intent).setup();
        DiscussionBookingActivity activity = chat.get();
        idle();
        List<Intent> uploads = new ArrayList<>();
        for (String text : new String[]{"The front fence.", "The back fence."}) {
            TestWebService.takePhotoInTheChat(chat);
            idle();
            activity.edComment.setText(text);
            MainApplication.isConnected = true;
            TestWebService.tap(activity.findViewById(R.id.post));
            idle();
            Intent upload;
            // Drains every service started so far and keeps only the intents for
            // UploadImageService, one for each posted photo message.
            while ((upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (upload.getComponent() != null && UploadImageService.class.getName().equals(upload.getComponent().getClassName())) {
                    uploads.add(upload);
                }
            }
        }
        // One upload intent is expected for each of the two messages.
        assertEquals(2, uploads.size());
        // Android runs both on one service; the server answers the first only after the second was taken up.
        ServiceController<UploadImageService> running = Robolectric.buildService(UploadImageService.class, uploads.get(0)).create();
        // Both start commands, with start ids 1 and 2, are made while the test holds the store's
        // monitor. The 2 s sleep under that lock lets the second upload begin before the first is
        // answered.
        synchronized (service.store()) {
            running.withIntent(uploads.get(0)).startCommand(0, 1);
            running.withIntent(uploads.get(1)).startCommand(0, 2);
            Thread.sleep(2000);
        }
        // Up to 20 idle rounds, until no uploaded-image entries remain for booking 1001.
        for (int i = 0; i < 20 && !UploadedImage.getUploadedFilesByObjectID(1001).isEmpty(); i++) {
            idle();
        }
        idle();

        for (String text : new String[]{"The front fence.", "The back fence."}) {
            int posted = 0;
            for (JsonElement e : service.store().table("discussions")) {
                // Counts stored messages that have files and whose decoded text matches. Each text
                // must be found exactly once, so a duplicate post or a missing post fails the
                // test.
                if (e.getAsJsonObject().has("files") && text.equals(URLDecoder.decode(Json.str(e.getAsJsonObject(), "user_message"), "UTF-8"))) {
                    posted++;
                }
            }
            assertEquals(text, 1, posted);
        }
        // No upload for booking 1001 is left pending on the phone.
        assertEquals(0, UploadedImage.getUploadedFilesByObjectID(1001).size());
        // The sending panel is hidden once nothing is left to send.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_comment_to_send).getVisibility());
    }
}
