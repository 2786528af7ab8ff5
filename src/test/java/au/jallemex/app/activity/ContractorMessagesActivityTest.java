/*
 * Robolectric tests drive the contractor's message screens against the local test web service.
 * Each test starts the service and logs a contractor in, builds an activity, waits for its
 * background work, then checks what the views show and what the service stored. The first test
 * follows the inbox's top row into the chat and posts a message. The others cover a
 * pull-to-refresh while offline, a delete confirmation kept over a recreate, and a reply that
 * arrives before the chat is shown. The login user, the connectivity flag, sLastActivity and the
 * cached messages are static, so setUp resets the user and messages before every test.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.db.table.User;
import server.Json;
import server.WebService;

/** C19: a logged-in contractor opens the message inbox, then the chat with the office, and writes to the office. */
@RunWith(RobolectricTestRunner.class)
public class ContractorMessagesActivityTest {

    private static final String EMAIL = "sam.fieldworker@sparkle.example";
    private static final String PASSWORD = "Sam12345";

    /**
     * Kept so a test can read the service's store() after the app has posted, and check the rows
     * it wrote.
     */
    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        // Clears the saved user, the in-memory login user and the cached inbox, in that order,
        // before logging in again, so no account or message list from an earlier test carries
        // over.
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        Utils.Messages.INSTANCE.setMessages(null);
        TestWebService.logInContractor(EMAIL, PASSWORD);
    }

    /**
     * Collects the text of every shown TextView under view, depth first in child order, appends it
     * to out and returns out so a call can start from a new list. isShown also needs every
     * ancestor to be visible, so text in a hidden container is skipped. Buttons and EditTexts are
     * TextViews, so their labels and typed text count too.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        // Only containers recurse; a TextView is a leaf here.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void theContractorWritesToTheOfficeFromTheInbox() throws Exception {
        MainApplication.isConnected = true;
        ActivityController<BottomBarMessagesActivity> opening = Robolectric.buildActivity(BottomBarMessagesActivity.class);
        // The screen posts the server's answer through sLastActivity, set in onResume; on a device
        // the answer comes after that, here it may come before.
        MainApplication.sLastActivity = opening.get();
        BottomBarMessagesActivity inbox = opening.setup().get();
        // Lets the inbox's request finish and its answer post before the rows are read. Without it
        // the RecyclerView can still be empty, and getChildAt(0) then returns null.
        TestWebService.waitForWork(8);
        RecyclerView rows = inbox.findViewById(R.id.activity_bottom_bar_messages_rvMessages);
        View top = rows.getChildAt(0);
        assertNotNull(top);
        TextView last = top.findViewById(R.id.row_office_messages_list_tvMessage);
        // Row 0's preview puts the sender's name and a colon before the message text.
        assertEquals("Olivia: Please confirm tomorrow's end of lease clean.", last.getText().toString());
        TestWebService.tap(last);
        // Robolectric records started intents instead of launching them. The chat is then built by
        // hand from that same intent, so whatever extras the inbox put on it reach the chat.
        Intent next = shadowOf(inbox).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ContractorMessagesActivity.class.getName(), next.getComponent().getClassName());

        ContractorMessagesActivity chat = Robolectric.buildActivity(ContractorMessagesActivity.class, next).setup().get();
        TestWebService.waitForWork(8);
        // Starting from the decor view searches the whole window, so the message counts wherever
        // the chat lays it out.
        List<String> shown = texts(chat.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.contains("Please confirm tomorrow's end of lease clean.")));
        // The mic to hold for a voice message shows and says what it is.
        assertEquals("[record_button]", TestWebService.shown(chat.getWindow().getDecorView(), R.id.record_button).toString());
        // The label is read from the ic_mic string resource, so the check follows whatever that
        // resource holds.
        assertEquals(chat.getString(R.string.ic_mic), ((TextView) chat.findViewById(R.id.record_button)).getText().toString());

        EditText comment = chat.findViewById(R.id.ed_comment);
        comment.setText("Confirmed, see you at 10.");
        // The post goes out in the background; waitForWork lets the request reach the service and
        // the reply update the thread.
        chat.findViewById(R.id.post).performClick();
        TestWebService.waitForWork(8);

        JsonObject stored = null;
        // Scans every stored discussion and keeps the last match, so other rows in the same table
        // do not affect the result.
        for (JsonElement e : service.store().table("contractor_discussions")) {
            // The app sends the text form-encoded (Utils.fixRequestObjects) and decodes it to show it.
            if ("Confirmed, see you at 10.".equals(Utils.decodeRequestObjects(Json.str(e.getAsJsonObject(), "user_message")))) {
                stored = e.getAsJsonObject();
            }
        }
        assertNotNull(stored);
        // The same id sits in both fields: the message is filed under the contractor and written
        // by that same account.
        assertEquals(11, Json.integer(stored, "contractor_id"));
        assertEquals(11, Json.integer(stored, "user_id"));
        RecyclerView thread = chat.findViewById(R.id.list_discussion);
        List<String> messages = texts(thread, new ArrayList<>());
        // The thread itself must show the new text, not just the store, so the chat must add the
        // post to its own list after the reply.
        assertTrue(messages.toString(), messages.stream().anyMatch(t -> t.contains("Confirmed, see you at 10.")));
    }

    /** C19: a pull on the inbox while offline stops its spinner. */
    @Test
    public void anOfflinePullOnTheInboxStopsItsSpinner() throws Exception {
        ActivityController<BottomBarMessagesActivity> opening = Robolectric.buildActivity(BottomBarMessagesActivity.class);
        MainApplication.sLastActivity = opening.get();
        BottomBarMessagesActivity inbox = opening.setup().get();
        TestWebService.waitForWork(8);
        SwipeRefreshLayout refresh = inbox.findViewById(R.id.activity_bottom_bar_messages_swipeRefreshLayout);
        // Going offline only after the first load lets that load work; the pull then takes the
        // offline path.
        MainApplication.isConnected = false;
        TestWebService.pull(refresh);
        // Advances the paused main looper by two seconds, so delayed posts run along with those
        // due now; a plain idle() would run only the latter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(refresh.isRefreshing());
    }

    /** C19: a delete confirmation still open when the chat is recreated (a rotation) closes on Delete, with no crash. */
    @Test
    public void aDeleteConfirmationKeptOverARotationClosesOnDelete() throws Exception {
        MainApplication.isConnected = true;
        // No extras on the intent: the chat opens with its defaults.
        ActivityController<ContractorMessagesActivity> screen = Robolectric.buildActivity(ContractorMessagesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContractorMessagesActivity.class)).setup();
        TestWebService.waitForWork(8);
        ContractorMessagesActivity chat = screen.get();
        ((EditText) chat.findViewById(R.id.ed_comment)).setText("Confirmed, see you at 10.");
        chat.findViewById(R.id.post).performClick();
        TestWebService.waitForWork(8);
        RecyclerView thread = chat.findViewById(R.id.list_discussion);
        // List.contains matches whole strings, so only a row showing exactly the posted text gets
        // the long press, on its ll_current_user view.
        for (int i = 0; i < thread.getChildCount(); i++) {
            if (texts(thread.getChildAt(i), new ArrayList<>()).contains("Confirmed, see you at 10.")) {
                thread.getChildAt(i).findViewById(R.id.ll_current_user).performLongClick();
            }
        }
        // Runs the pending fragment transaction, so the sheet can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("discussion");
        TestWebService.tapInView(sheet.getDialog().findViewById(R.id.ll_delete));
        // The Delete tap leaves a confirmation fragment tagged Confirm; the recreate below
        // restores it through the fragment manager.
        assertNotNull(chat.getSupportFragmentManager().findFragmentByTag("Confirm"));

        // recreate() destroys the activity and builds a new one with its saved state, so chat is
        // reassigned; the old instance must not be used after this.
        chat = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("Confirm");
        confirm.getDialog().findViewById(R.id.Yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A null lookup after idling shows the restored dialog dismissed itself and its fragment
        // was removed.
        assertNull(chat.getSupportFragmentManager().findFragmentByTag("Confirm"));
    }

    /** C19: the reply to a photo sent to the office lands while the chat opens (before it shows): each message and participant shows once. */
    @Test
    public void aReplyLandingWhileTheChatOpensShowsEachMessageOnce() throws Exception {
        MainApplication.isConnected = true;
        // Not set up yet, so the lifecycle can be driven step by step below.
        ActivityController<ContractorMessagesActivity> screen = Robolectric.buildActivity(ContractorMessagesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContractorMessagesActivity.class));
        MainApplication.sLastActivity = screen.get();
        // Only onCreate runs here, so the chat exists but is not started or resumed when the photo
        // row below is saved.
        screen.create();
        // As UploadImageService keeps a sent photo's row when the chat is not in front yet.
        UploadedImage sent = new UploadedImage();
        sent.setObjectType(5);
        // The row is tied to the logged-in user's id and marked as uploaded, with request number
        // 1.
        sent.setObjectID(MainApplication.getLoginUser().getUser_id());
        sent.setImagePath(new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "sent.jpg").getPath());
        sent.setIsAudio("0");
        sent.setRequestNumber(1);
        sent.setIsUploaded(1);
        sent.save();
        // Finishes the lifecycle in the order setup() would use, with no saved state for
        // postCreate.
        screen.start().postCreate(null).resume().visible();
        TestWebService.waitForWork(8);
        ContractorMessagesActivity chat = screen.get();
        RecyclerView thread = chat.findViewById(R.id.list_discussion);
        int shown = 0;
        // Loops to the adapter's item count but reads ContractorDiscussionsList at the same index,
        // so the test counts on the adapter being backed by that list in order. Rows with no text
        // are skipped, and stored text is decoded before it is matched.
        for (int i = 0; i < thread.getAdapter().getItemCount(); i++) {
            if (chat.ContractorDiscussionsList.get(i).getUser_message() != null
                    && Utils.decodeRequestObjects(chat.ContractorDiscussionsList.get(i).getUser_message()).contains("Please confirm tomorrow's end of lease clean.")) {
                shown++;
            }
        }
        // Exactly one: neither the early reply nor the normal fetch may add the message a second
        // time.
        assertEquals(1, shown);
        // Participants show as one string joined by ", ". Splitting it back and comparing with a
        // HashSet fails on any repeat; for example [A, B, A] gives a set of 2 against a list of 3.
        List<String> names = java.util.Arrays.asList(((TextView) chat.findViewById(R.id.activity_contractor_discussion_tvParticipantsNames)).getText().toString().split(", "));
        assertEquals(names.toString(), new java.util.HashSet<>(names).size(), names.size());
        // The activity's participant list must hold as many entries as are shown, so no duplicate
        // hides in the data either.
        assertEquals(names.size(), chat.list.size());
    }
}
