package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.annca.internal.ui.camera.Camera1Activity;
import au.jallemex.app.annca.internal.ui.preview.PreviewActivity;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.service.UploadImageService;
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
        assertEquals("Change visibility", ((TextView) mine.findViewById(R.id.tv_current_user_edit_visibility)).getText().toString());
        TestWebService.tap(mine.findViewById(R.id.tv_current_user_edit_visibility));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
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

    private static List<ImageButton> imageButtons(View view, List<ImageButton> out) {
        if (view instanceof ImageButton) {
            out.add((ImageButton) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            imageButtons(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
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
        ActivityController<DiscussionBookingActivity> chat = Robolectric.buildActivity(DiscussionBookingActivity.class, intent).setup();
        DiscussionBookingActivity activity = chat.get();
        idle();
        TestWebService.tap(activity.findViewById(R.id.tca_camera));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the camera didn't open", open);
        chat.pause().stop();
        ActivityController<Camera1Activity> cameraScreen = Robolectric.buildActivity(Camera1Activity.class, open).setup();
        Camera1Activity camera = cameraScreen.get();
        idle();
        // The screen's shutter: the middle of its gallery, shutter and quality buttons.
        TestWebService.tap(imageButtons(camera.getWindow().getDecorView(), new ArrayList<>()).get(1));
        Intent review = shadowOf(camera).getNextStartedActivity();
        cameraScreen.pause().stop();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, review).setup().get();
        TestWebService.tap(TestWebService.rowWithText(preview.getWindow().getDecorView(), preview.getString(android.R.string.ok)));
        shadowOf(camera).receiveResult(review, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        shadowOf(activity).receiveResult(open, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        chat.restart().resume();
        idle();
        MainApplication.isConnected = true;
        TestWebService.tap(activity.findViewById(R.id.post));
        idle();
        // Android runs the upload the post starts; Robolectric only records it.
        Intent upload;
        while ((upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (new ComponentName(RuntimeEnvironment.getApplication(), UploadImageService.class).equals(upload.getComponent())) {
                Robolectric.buildService(UploadImageService.class, upload).create().startCommand(0, 1);
            }
        }
        idle();

        JsonObject posted = null;
        for (JsonElement e : service.store().table("discussions")) {
            if (Json.integer(e.getAsJsonObject(), "item_id") == 1001 && e.getAsJsonObject().has("files")) {
                posted = e.getAsJsonObject();
            }
        }
        assertNotNull(posted);
        assertEquals(1, Json.array(posted, "files").size());
        File stored = new File(System.getProperty("amplify.storage.dir", new File(System.getProperty("java.io.tmpdir"), "amplify-s3").getPath()),
                Json.array(posted, "files").get(0).getAsString());
        assertNotNull(stored.getPath(), BitmapFactory.decodeFile(stored.getPath()));
    }
}
