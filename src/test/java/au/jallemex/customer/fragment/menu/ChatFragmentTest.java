package au.jallemex.customer.fragment.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.time.Duration;

import okhttp3.FormBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import au.jallemex.app.TestWebService;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.api.respone.customer.CustomerLoginResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.customer.activity.DiscussionBookingActivity;
import au.jallemex.customer.activity.LoginActivity;
import au.jallemex.customer.activity.MenuItemsActivity;
import au.jallemex.customer.activity.StartNewChatActivity;
import dk.waxing.app.R;
import server.WebService;

/** U15: the customer opens a booking's chat from the chats list and writes in it. */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        logIn("chris.customer@sparkle.example", "Chris12345");
    }

    /** Leaves the customer logged in as LoginActivity does after login-customer. */
    private static void logIn(String email, String password) throws InterruptedException {
        FormBody.Builder body = new FormBody.Builder();
        body.add("password", password);
        body.add("email", email);
        CustomerLoginResponse login = MainApplication.gson.fromJson(RequestWrapper.loginCustomer(body), CustomerLoginResponse.class);
        LoginActivity.setPreferenceData(Robolectric.buildActivity(LoginActivity.class).setup().get(), login);
        settle(4);
        MainApplication.isConnected = true;
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void customerOpensABookingChatAndSendsAMessage() throws Exception {
        Intent menu = new Intent(RuntimeEnvironment.getApplication(), MenuItemsActivity.class).putExtra("fragmentType", 4);
        MenuItemsActivity activity = Robolectric.buildActivity(MenuItemsActivity.class, menu).setup().get();
        settle(8);
        RecyclerView chats = activity.findViewById(R.id.rv_list_of_bookings_chats);
        // The chats listed; no error, "no chats" or loading view under them.
        assertEquals("[]", TestWebService.shown(activity.getWindow().getDecorView(), R.id.ll_error,
                R.id.customer_fragment_chat_rlNoChat, R.id.activity_discussion_booking_pbLoad).toString());
        // Newest conversation first: B-1001, where the customer left a note about the key (on a phone-sized screen).
        TestWebService.rowWithText(activity.getWindow().getDecorView(), "B-1001");
        RecyclerView.ViewHolder first = chats.findViewHolderForAdapterPosition(0);
        assertEquals("B-1001", ((TextView) first.itemView.findViewById(R.id.tv_Bok_num)).getText().toString());
        // B-1005 has no chat: its only message is on its complaint.
        assertNull(TestWebService.rowWithText(activity.getWindow().getDecorView(), "B-1005"));
        MainApplication.isConnected = true;
        first.itemView.findViewById(R.id.cv_chat_details).performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiscussionBookingActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<DiscussionBookingActivity> screen = Robolectric.buildActivity(DiscussionBookingActivity.class, opened).setup();
        DiscussionBookingActivity chat = screen.get();
        settle(8);
        assertEquals(1, chat.allDiscussionBooking.size());
        // The message and the box to write in: no error, spinner, unsent message or recording controls; the mic says what it is.
        int[] notYet = {R.id.ll_error, R.id.activity_discussion_booking_pbLoad, R.id.ll_comment_to_send, R.id.ll_upload_audio_container,
                R.id.rl_through_recording, R.id.rl_audio_send_container, R.id.ll_helper_text};
        assertEquals("[]", TestWebService.shown(chat.getWindow().getDecorView(), notYet).toString());
        assertEquals(chat.getString(R.string.ic_mic), ((TextView) chat.findViewById(R.id.txt_mic)).getText().toString());
        chat.edComment.setText("Please ring the bell twice.");
        MainApplication.isConnected = true;
        // On a phone-sized screen, a finger reaches Post below the messages.
        TestWebService.tap(TestWebService.rowWithText(chat.getWindow().getDecorView(), chat.getString(R.string.label_post)));
        settle(8);

        assertEquals(2, chat.allDiscussionBooking.size());
        assertEquals("[]", TestWebService.shown(chat.getWindow().getDecorView(), notYet).toString());
        JsonObject stored = null;
        for (JsonElement e : service.store().table("discussions")) {
            stored = e.getAsJsonObject();
        }
        assertEquals(1001, stored.get("booking_id").getAsInt());
        assertEquals("Please ring the bell twice.", URLDecoder.decode(stored.get("user_message").getAsString(), "UTF-8"));
        assertEquals("customer", stored.get("user_role").getAsString());

        // A voice message: held on the mic, played back to its end, sent.
        String length = TestWebService.sendVoiceMessage(chat, chat.audioRecorder);
        for (JsonElement e : service.store().table("discussions")) {
            stored = e.getAsJsonObject();
        }
        assertEquals(1001, stored.get("booking_id").getAsInt());
        assertTrue(stored.toString(), stored.get("is_audio").getAsBoolean());

        // The sent message in the chat's list reads its length and plays.
        TestWebService.assertSentVoicePlays(chat, chat.bookingDiscussionList, length);

        // Two photos taken with the app's camera, posted with no words: they show in the message on its way, loaded as
        // the list loads them (250 px), not the 144 px placeholder; sent, they show side by side.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int i = 0; i < 2; i++) {
            TestWebService.takePhotoInTheChat(screen);
            settle(2);
        }
        MainApplication.isConnected = true;
        TestWebService.tap(chat.findViewById(R.id.post));
        settle(4);
        assertEquals("[gv_photo_to_send]", TestWebService.shown(chat.getWindow().getDecorView(), R.id.gv_photo_to_send).toString());
        TestWebService.assertDrawsAPhoto(chat.findViewById(R.id.gv_photo_to_send), R.id.Notification_Photo);
        android.widget.ImageView shown = ((ViewGroup) chat.findViewById(R.id.gv_photo_to_send)).getChildAt(0).findViewById(R.id.Notification_Photo);
        assertEquals(250, ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        TestWebService.runUploads();
        TestWebService.waitForWork(8);
        TestWebService.assertSentPhotosSideBySide(chat.bookingDiscussionList);
    }

    @Test
    public void afterARefreshTheNextPageOfChatsIsAskedOnce() throws Exception {
        // 44 more of Chris's bookings with a message each: 45 chats, two pages of 20 and 5 on a third.
        for (int i = 0; i < 44; i++) {
            JsonObject booking = service.store().insert("bookings", "original_booking_id", service.store().find("bookings", "original_booking_id", 1003).deepCopy());
            booking.addProperty("booking_num", "B-" + booking.get("original_booking_id").getAsInt());
            JsonObject message = service.store().insert("discussions", "discussion_id", service.store().find("discussions", "discussion_id", 1).deepCopy());
            message.add("booking_id", booking.get("original_booking_id"));
            message.add("item_id", booking.get("original_booking_id"));
        }
        Intent menu = new Intent(RuntimeEnvironment.getApplication(), MenuItemsActivity.class).putExtra("fragmentType", 4);
        MenuItemsActivity activity = Robolectric.buildActivity(MenuItemsActivity.class, menu).setup().get();
        settle(8);
        RecyclerView chats = activity.findViewById(R.id.rv_list_of_bookings_chats);
        // Scrolled to the end, and refreshed while page 2 is on its way: the list starts again from page 1.
        chats.scrollToPosition(19);
        shadowOf(Looper.getMainLooper()).idle();
        activity.chatFragment.refresh();
        settle(8);
        assertEquals(20, chats.getAdapter().getItemCount());
        chats.scrollToPosition(19);
        settle(8);

        // Page 2 came once, and only page 2: its 20 chats after the first 20, each once.
        assertEquals(40, chats.getAdapter().getItemCount());
        java.util.Set<String> shown = new java.util.HashSet<>();
        for (int i = 0; i < 40; i++) {
            chats.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            shown.add(((TextView) chats.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_Bok_num)).getText().toString());
        }
        assertEquals(40, shown.size());
    }

    @Test
    public void aCustomerWithNoConversationIsToldHowToStartOne() throws Exception {
        logIn("dana@deli.example", "Dana12345");
        Intent menu = new Intent(RuntimeEnvironment.getApplication(), MenuItemsActivity.class).putExtra("fragmentType", 4);
        MenuItemsActivity activity = Robolectric.buildActivity(MenuItemsActivity.class, menu).setup().get();
        settle(8);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.customer_fragment_chat_rlNoChat).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rv_list_of_bookings_chats).getVisibility());
        assertEquals(activity.getString(R.string.no_active_chats),
                ((TextView) activity.findViewById(R.id.customer_fragment_chat_tvNoChats)).getText().toString());
        // Dana has a booking: she is shown how to start a chat about it.
        assertEquals(activity.getString(R.string.label_no_chat_message),
                ((TextView) activity.findViewById(R.id.tv_no_chat_message)).getText().toString());

        // She starts one on B-1004, which has no message yet.
        TestWebService.tap(activity.findViewById(R.id.rl_add_chat));
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartNewChatActivity.class.getName(), start.getComponent().getClassName());
        MainApplication.isConnected = true;
        StartNewChatActivity bookings = Robolectric.buildActivity(StartNewChatActivity.class, start).setup().get();
        settle(2);
        // Before a search: no error, "no bookings" or loading view.
        int[] notYet = {R.id.ll_error, R.id.customer_fragment_no_booking_found, R.id.activity_start_new_chat_pbLoad, R.id.progressbar};
        assertEquals("[]", TestWebService.shown(bookings.getWindow().getDecorView(), notYet).toString());
        // She looks the booking up by its number in the screen's search box.
        ViewGroup search = (ViewGroup) ((RecyclerView) bookings.findViewById(R.id.rv_customer_bookings)).getChildAt(0);
        EditText query = (EditText) ((ViewGroup) ((ViewGroup) ((ViewGroup) search.findViewById(R.id.floating_search_view)).getChildAt(0)).getChildAt(0)).getChildAt(1);
        query.setText("1004");
        MainApplication.isConnected = true;
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(8);
        assertEquals("[]", TestWebService.shown(bookings.getWindow().getDecorView(), notYet).toString());
        TestWebService.tap(TestWebService.rowWithText(bookings.getWindow().getDecorView(), "B-1004"));
        Intent opened = shadowOf(bookings).getNextStartedActivity();
        assertEquals(DiscussionBookingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1004, opened.getIntExtra("booking_id", 0));
        // The empty chat says how to start it on this screen, which has no +: a message written below.
        DiscussionBookingActivity chat = Robolectric.buildActivity(DiscussionBookingActivity.class, opened).setup().get();
        settle(8);
        assertEquals("[ll_no_data]", TestWebService.shown(chat.getWindow().getDecorView(), R.id.ll_no_data).toString());
        assertEquals(chat.getString(R.string.label_empty_chat_message),
                ((TextView) ((ViewGroup) chat.findViewById(R.id.ll_no_data)).getChildAt(0)).getText().toString());
        // The box to write in stands at the foot of the screen.
        int[] box = new int[2];
        chat.findViewById(R.id.llAddComments).getLocationInWindow(box);
        assertEquals(chat.getWindow().getDecorView().getHeight(), box[1] + chat.findViewById(R.id.llAddComments).getHeight());
        // Her first message written, she goes back to her chats: the new chat's row names the booking and its address.
        chat.edComment.setText("Can you bring a ladder?");
        MainApplication.isConnected = true;
        TestWebService.tap(TestWebService.rowWithText(chat.getWindow().getDecorView(), chat.getString(R.string.label_post)));
        settle(6);
        chat.onBackPressed();
        shadowOf(bookings).receiveResult(opened, 1, shadowOf(chat).getResultIntent());
        bookings.onBackPressed();
        shadowOf(activity).receiveResult(start, 1, shadowOf(bookings).getResultIntent());
        settle(2);
        View row = ((RecyclerView) activity.findViewById(R.id.rv_list_of_bookings_chats)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("B-1004", ((TextView) row.findViewById(R.id.tv_Bok_num)).getText().toString());
        assertEquals("Shop 3, 80 Church Street, Parramatta NSW 2150", ((TextView) row.findViewById(R.id.tv_address)).getText().toString());
    }

    @Test
    public void aMessageTheServerRefusesIsOfferedForRetry() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscussionBookingActivity.class)
                .putExtra("booking_num", "B-1001").putExtra("booking_id", 1001).putExtra("customer_id", 21)
                .putExtra("access_token", RuntimeEnvironment.getApplication().getSharedPreferences("CUSTOMER_SETTING", 0).getString("access_code", ""))
                .putExtra("booking_status", "").putExtra("customer_name", "").putExtra("isFromChat", true);
        org.robolectric.android.controller.ActivityController<DiscussionBookingActivity> screen = Robolectric.buildActivity(DiscussionBookingActivity.class, intent).setup();
        DiscussionBookingActivity chat = screen.get();
        settle(6);
        int stored = service.store().table("discussions").size();
        // The office removes the booking while the chat is open: the server refuses the message.
        service.store().remove("bookings", service.store().find("bookings", "original_booking_id", 1001));
        chat.edComment.setText("Are you still coming?");
        MainApplication.isConnected = true;
        chat.post.performClick();
        settle(6);

        // Shown last in the chat, marked as not sent.
        BookingDiscussionResultObject last = chat.allDiscussionBooking.get(chat.allDiscussionBooking.size() - 1);
        assertEquals("Are you still coming?", last.getUser_message());
        assertFalse(last.isRequestSend());
        assertEquals(stored, service.store().table("discussions").size());

        // A photo taken with the app's camera, refused the same way: the message not sent shows the photo.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestWebService.takePhotoInTheChat(screen);
        settle(2);
        MainApplication.isConnected = true;
        TestWebService.tap(chat.findViewById(R.id.post));
        settle(2);
        TestWebService.runUploads();
        settle(8);
        assertFalse(chat.allDiscussionBooking.get(chat.allDiscussionBooking.size() - 1).isRequestSend());
        View row = chat.bookingDiscussionList.findViewHolderForAdapterPosition(chat.bookingDiscussionList.getAdapter().getItemCount() - 1).itemView;
        TestWebService.assertDrawsAPhoto(row.findViewById(R.id.gv_current_user_photo), R.id.Local_Notification_Photo);
    }
}
