package au.jallemex.customer.activity.chatWithOffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import au.jallemex.app.TestWebService;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.customer.activity.LoginActivity;
import dk.waxing.app.R;
import server.WebService;

/** U17: a logged-in customer reads the chat with the office and sends it a message. */
@RunWith(RobolectricTestRunner.class)
public class ChatWithOfficeActivityTest {

    private WebService service;
    private ActivityController<ChatWithOfficeActivity> chatScreen;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        // A device always has an ANDROID_ID (the app sends it as uuid); Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** Logs the customer in on the login screen and opens the chat as the support screen does. */
    private ChatWithOfficeActivity openChat() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_email)).setText("chris.customer@sparkle.example");
        ((EditText) login.findViewById(R.id.ed_password)).setText("Chris12345");
        // The app's internet probe asks an outside host, which a test can't reach: the screen is taken to be online.
        MainApplication.isConnected = true;
        login.findViewById(R.id.btn_login).performClick();
        settle(8);

        SharedPreferences shared = login.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        Intent intent = new Intent(login, ChatWithOfficeActivity.class);
        intent.putExtra("access_token", shared.getString("access_code", ""));
        intent.putExtra("customer_id", shared.getInt("customer_id", -1));
        intent.putExtra("mobile", shared.getString("mobile1updated", ""));
        intent.putExtra("phone", shared.getString("phone1updated", ""));
        intent.putExtra("company_name", shared.getString("company_name", ""));
        intent.putExtra("company_avatar", shared.getString("company_LOGO", ""));
        chatScreen = Robolectric.buildActivity(ChatWithOfficeActivity.class, intent).setup();
        settle(6);
        return chatScreen.get();
    }

    @Test
    public void customerSeesTheChatAndSendsTheOfficeAMessage() throws Exception {
        ChatWithOfficeActivity activity = openChat();

        assertEquals(2, activity.easyAdapter.getItemCount());
        assertEquals("Can I get an invoice emailed for my last clean?", activity.allDiscussionBooking.get(0).getUser_message());
        assertEquals("Of course, it is on its way to your inbox.", activity.allDiscussionBooking.get(1).getUser_message());
        // The messages and the box to write in: no error, spinner, unsent message or recording controls; the mic says what it is.
        int[] notYet = {R.id.ll_error, R.id.activity_discussion_booking_pbLoad, R.id.ll_comment_to_send, R.id.ll_upload_audio_container,
                R.id.rl_through_recording, R.id.rl_audio_send_container, R.id.ll_helper_text};
        assertEquals("[]", TestWebService.shown(activity.getWindow().getDecorView(), notYet).toString());
        assertEquals(activity.getString(R.string.ic_mic), ((TextView) activity.findViewById(R.id.txt_mic)).getText().toString());

        activity.edComment.setText("Could the next visit start at 10?");
        assertTrue(activity.post.isEnabled());
        activity.post.performClick();
        settle(6);

        assertEquals(3, activity.easyAdapter.getItemCount());
        TextView shown = activity.bookingDiscussionList.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.txt_current_user_comment);
        assertEquals("Could the next visit start at 10?", shown.getText().toString());
        // The customer's messages, the earlier and the new one, show as sent: no Retry.
        assertFalse(activity.bookingDiscussionList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_retry).isShown());
        assertFalse(activity.bookingDiscussionList.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ll_retry).isShown());
        assertEquals("", activity.edComment.getText().toString());
        assertEquals("[]", TestWebService.shown(activity.getWindow().getDecorView(), notYet).toString());
        JsonObject stored = null;
        for (JsonElement e : service.store().table("customer_discussions")) {
            stored = e.getAsJsonObject();
        }
        // The app sends the text form-encoded (Utils.fixRequestObjects) and decodes it when it shows it.
        assertEquals("Could the next visit start at 10?", URLDecoder.decode(stored.get("user_message").getAsString(), "UTF-8"));
        assertEquals(21, stored.get("customer_id").getAsInt());
        assertEquals("customer", stored.get("user_role").getAsString());

        // A voice message: held on the mic, played back to its end, sent.
        String length = TestWebService.sendVoiceMessage(activity, activity.audioRecorder);
        for (JsonElement e : service.store().table("customer_discussions")) {
            stored = e.getAsJsonObject();
        }
        assertTrue(stored.toString(), stored.get("is_audio").getAsBoolean());

        // The sent message in the chat's list reads its length and plays.
        TestWebService.assertSentVoicePlays(activity, activity.bookingDiscussionList, length);
    }

    @Test
    public void aLongChatKeepsTheBoxToWriteInOnScreen() throws Exception {
        // Twelve more answers from the office: the thread runs past the foot of the screen.
        JsonObject answer = service.store().find("customer_discussions", "discussion_id", 2);
        for (int i = 0; i < 12; i++) {
            service.store().insert("customer_discussions", "discussion_id", answer.deepCopy());
        }
        ChatWithOfficeActivity activity = openChat();
        View screen = activity.getWindow().getDecorView();
        assertTrue(TestWebService.onScreen(screen, activity.getString(R.string.label_post)));
        assertTrue(TestWebService.onScreen(screen, activity.getString(R.string.ic_mic)));
        // Two photos taken with the box's camera: both show, to be sent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int i = 0; i < 2; i++) {
            TestWebService.takePhotoInTheChat(chatScreen);
            settle(1);
        }
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.gv_photo_to_view)).getChildCount());
        // Posted with no words: they show in the message on its way, and side by side once sent.
        MainApplication.isConnected = true;
        TestWebService.tap(activity.findViewById(R.id.post));
        settle(4);
        assertEquals("[gv_photo_to_send]", TestWebService.shown(screen, R.id.gv_photo_to_send).toString());
        TestWebService.assertDrawsAPhoto(activity.findViewById(R.id.gv_photo_to_send), R.id.Notification_Photo);
        TestWebService.runUploads();
        TestWebService.waitForWork(8);
        TestWebService.assertSentPhotosSideBySide(activity.bookingDiscussionList);
    }

    @Test
    public void anEmptyChatSaysHowToStartIt() throws Exception {
        // The customer hasn't written to the office yet.
        while (service.store().table("customer_discussions").size() > 0) {
            service.store().table("customer_discussions").remove(0);
        }
        ChatWithOfficeActivity activity = openChat();

        // The screen has no +: the words point to the box below.
        assertEquals("[ll_no_data]", TestWebService.shown(activity.getWindow().getDecorView(), R.id.ll_no_data).toString());
        assertEquals(activity.getString(R.string.label_empty_chat_message),
                ((TextView) ((android.view.ViewGroup) activity.findViewById(R.id.ll_no_data)).getChildAt(0)).getText().toString());
        // The box to write in stands at the foot of the screen.
        int[] box = new int[2];
        activity.findViewById(R.id.llAddComments).getLocationInWindow(box);
        assertEquals(activity.getWindow().getDecorView().getHeight(), box[1] + activity.findViewById(R.id.llAddComments).getHeight());
    }
}
