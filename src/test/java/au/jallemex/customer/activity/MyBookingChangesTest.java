/*
 * Exercises the changes a logged-in customer makes to a booking on Robolectric screens backed by a
 * local test web service: tab filtering, cancelling, removing a service, rating, complaints with
 * photos, tagged photo uploads, rescheduling and editing a service. setUp logs the customer in and
 * stores the login as the login screen does. details() opens the future B-1007 from the hub.
 * finishedToday() edits the store so that today's B-1001 is completed and paid, then opens it.
 * settle and waitFor alternate real sleep with advancing the main looper so network callbacks
 * land. dialog, photoDetails and runUpload drive dialogs, the camera flow and the upload service
 * that Robolectric only records. Each test ends by reading the store's tables to see what the
 * server received.
 */
package au.jallemex.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import au.jallemex.app.TestWebService;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.service.UploadImageService;
import au.jallemex.customer.activity.uploadphoto.CustomerAddImageBookingDetails;
import au.jallemex.customer.activity.uploadphoto.CustomerFullImageBookingDetailsActivity;
import au.jallemex.app.api.respone.customer.CustomerLoginResponse;
import au.jallemex.customer.adapter.CustomerMakeBookingViewPagerAdapter;
import au.jallemex.customer.adapter.TabPagerFragmentMyBookingAdapter;
import au.jallemex.customer.fragment.CustomerBookingOverviewFragment;
import au.jallemex.customer.fragment.FormsFragment;
import dk.waxing.app.R;
import server.WebService;

/** The customer's changes to a booking from its details: reschedule, cancel, services, rating, complaint, photos. */
@RunWith(RobolectricTestRunner.class)
public class MyBookingChangesTest {

    /**
     * Test web service started for each test; its store is both the seed the screens load and the
     * record the assertions read back.
     */
    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        // Any stored and in-memory login is dropped, so the login that follows is the only
        // session.
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        FormBody.Builder body = new FormBody.Builder();
        body.add("password", "Chris12345");
        body.add("email", "chris.customer@sparkle.example");
        CustomerLoginResponse login = MainApplication.gson.fromJson(RequestWrapper.loginCustomer(body), CustomerLoginResponse.class);
        assertTrue(login.getAuthrezed());
        // A set-up LoginActivity is the context setPreferenceData needs; the login's data then
        // sits in preferences for every screen the tests open.
        LoginActivity.setPreferenceData(Robolectric.buildActivity(LoginActivity.class).setup().get(), login);
    }

    /**
     * 12 rounds, about 3 s of real time and 6 s of looper time, so requests on other threads
     * finish and their callbacks run; screens that need longer follow it with waitFor.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 12; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** On a busy machine the server's answer may come late: a little longer, up to 10 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round, so a screen that is already ready costs
        // nothing; after 20 rounds it returns without failing and the caller's next assertion
        // reports what is missing.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * Returns the live stored object, so edits to it before a screen opens are what the server
     * then serves.
     */
    private JsonObject booking(int id) {
        return service.store().find("bookings", "original_booking_id", id);
    }

    /** B-1007, two weeks ahead, opened from the upcoming list as the customer does. */
    private NotTodayBookingDetailsActivity details() throws InterruptedException {
        // The connected flag is forced on before each screen, so its requests go to the test
        // service.
        MainApplication.isConnected = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuItemsActivity.class).putExtra("fragmentType", 1);
        MenuItemsActivity menu = Robolectric.buildActivity(MenuItemsActivity.class, intent).setup().get();
        settle();
        // cv_bok_details exists only once a booking card is bound, so this waits for the list
        // itself rather than for a fixed time.
        waitFor(() -> menu.findViewById(R.id.cv_bok_details) != null);
        TestWebService.tap(menu.findViewById(R.id.tv_Bok_num));
        Intent next = shadowOf(menu).getNextStartedActivity();
        NotTodayBookingDetailsActivity details = Robolectric.buildActivity(NotTodayBookingDetailsActivity.class, next).setup().get();
        settle();
        // The services list gets its adapter once the booking's details are bound; tests below
        // look up service rows in it.
        waitFor(() -> ((RecyclerView) details.findViewById(R.id.rv_services)).getAdapter() != null);
        MainApplication.isConnected = true;
        return details;
    }

    /** Today's B-1001, done and paid, as the customer sees it the same day. */
    private TodayBookingDetailsActivity finishedToday() throws InterruptedException {
        // B-1001 is marked completed, paid 155 and visited on the booking and again on its first
        // merged day, whose job status is set to 5, since the screen is checked against both
        // levels.
        booking(1001).addProperty("status", "Completed");
        booking(1001).addProperty("paid_amount", 155);
        booking(1001).addProperty("is_visited", 1);
        JsonObject visit = booking(1001).getAsJsonArray("merged_multiple_days").get(0).getAsJsonObject();
        visit.addProperty("is_visited", 1);
        visit.addProperty("scheduled_visit_job_status", 5);
        MainApplication.isConnected = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TodayBookingDetailsActivity.class)
                .putExtra("booking_id", 1001).putExtra("booking_num", "B-1001").putExtra("booking_status", "Completed").putExtra("visit_id", 6001);
        // Opened directly with the extras it reads (booking id, number, status and visit id 6001)
        // rather than from a list.
        TodayBookingDetailsActivity details = Robolectric.buildActivity(TodayBookingDetailsActivity.class, intent).setup().get();
        settle();
        // The details sheet drawn up over the map, as a finger does.
        au.jallemex.customer.entities.BottomSheetBehaviorGoogleMapsLike.from(details.findViewById(R.id.bottom_sheet))
                .setState(au.jallemex.customer.entities.BottomSheetBehaviorGoogleMapsLike.STATE_EXPANDED);
        // Settling after the sheet expands lays out its rows, so later taps land on them.
        settle();
        MainApplication.isConnected = true;
        return details;
    }

    /**
     * A shot taken with the app's camera from the grid's add tile, drawn in the grid and opened full size (drawn
     * there too) with its menu's details (tag and service) dialog.
     */
    private static CustomerFullImageBookingDetailsActivity photoDetails(CustomerAddImageBookingDetails photos) throws InterruptedException {
        // Granting camera and storage up front keeps the screen from stopping at a runtime
        // permission request before the camera opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GridView grid = photos.findViewById(R.id.activity_add_image_booking_details_gvPhotos);
        // Child 0 of the grid is the add tile; each new photo is appended after it, so the last
        // child is always the newest.
        TestWebService.tapInView(grid.getChildAt(0));
        // takePhoto answers the camera intent the screen started, as if a photo had been taken.
        TestWebService.takePhoto(photos, shadowOf(photos).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        TestWebService.assertDrawsAPhoto((ImageView) grid.getChildAt(grid.getChildCount() - 1));
        TestWebService.tapInView(grid.getChildAt(grid.getChildCount() - 1));
        CustomerFullImageBookingDetailsActivity full = Robolectric.buildActivity(CustomerFullImageBookingDetailsActivity.class, shadowOf(photos).getNextStartedActivity()).setup().get();
        TestWebService.assertDrawsAPhoto((ImageView) full.findViewById(R.id.activity_full_image_ivImage));
        TestWebService.tapInView(full.findViewById(R.id.activity_full_image_taMenu));
        // Runs the add-details item of the popup the menu tap opened; settle lets the details
        // dialog appear, and callers reach it through ShadowDialog.getLatestDialog.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.manu_actionbar_full_image_btnAddDetails, 0);
        settle();
        return full;
    }

    /**
     * Fails with the tag as its message when no fragment carries it; a dialog exists only after
     * its fragment is shown and the looper has run.
     */
    private static Dialog dialog(androidx.fragment.app.FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment.getDialog();
    }

    /** Android runs the photo upload the app starts; Robolectric only records it, among the other services started. */
    private static void runUpload() {
        // getNextStartedService hands out recorded service starts in order, so other services are
        // drained until UploadImageService turns up, and the test fails if the queue runs out
        // first.
        Intent upload;
        do {
            upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("no photo upload was started", upload);
        } while (!new ComponentName(RuntimeEnvironment.getApplication(), UploadImageService.class).equals(upload.getComponent()));
        // create and then startCommand with flags 0 and start id 1 run the service's work as
        // Android would after startService.
        Robolectric.buildService(UploadImageService.class, upload).create().startCommand(0, 1);
    }

    /**
     * U7: each booking lies on one tab; the upcoming list's To Schedule row counts the customer's bookings to
     * schedule and opens them.
     */
    @Test
    public void theToScheduleRowCountsAndListsTheBookingsToSchedule() throws Exception {
        // B-1007 becomes the only booking To Schedule, which the count of 1 below depends on.
        booking(1007).addProperty("status", "To Schedule");
        // B-1001 under way past its end; B-1003 ended an hour ago, not started.
        long now = service.store().now();
        for (int id : new int[]{1001, 1003}) {
            booking(id).addProperty("booking_start", service.store().dateTime(now - 3 * 3600));
            booking(id).addProperty("booking_end", service.store().dateTime(now - (id == 1001 ? 60 : 3600)));
        }
        // Only B-1001 gets a job start time, which is what sets it on the in-progress tab while
        // B-1003, never started, goes to past.
        booking(1001).addProperty("job_start_time", service.store().dateTime(now - 3 * 3600));
        MainApplication.isConnected = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuItemsActivity.class).putExtra("fragmentType", 1);
        MenuItemsActivity menu = Robolectric.buildActivity(MenuItemsActivity.class, intent).setup().get();
        settle();
        // The section is looked up afresh in each check because it only exists once the bookings
        // are loaded.
        waitFor(() -> menu.findViewById(R.id.rl_to_schedule_section) != null && menu.findViewById(R.id.rl_to_schedule_section).isShown());
        assertEquals("1", ((TextView) menu.findViewById(R.id.tv_to_schedule_count)).getText().toString());
        TestWebService.tap(menu.findViewById(R.id.rl_to_schedule_section));
        CustomerBookingsActivity list = Robolectric.buildActivity(CustomerBookingsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        settle();
        waitFor(() -> ((RecyclerView) list.findViewById(R.id.rv_bookings)).getAdapter() != null);
        // One row in the to-schedule list, and it is B-1007.
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.rv_bookings)).getAdapter().getItemCount());
        assertNotNull(TestWebService.rowWithText(list.getWindow().getDecorView(), "B-1007"));
        // Each tab tapped: upcoming, in progress, past.
        ViewPager tabs = menu.findViewById(R.id.pager);
        List<String> listed = new ArrayList<>();
        // Tabs 0, 1 and 2 are upcoming, in progress and past; each entry is the tab index, a space
        // and the number, such as 1 B-1001.
        for (int i = 0; i < 3; i++) {
            TestWebService.tap(((TabLayout) menu.findViewById(R.id.tabs)).getTabAt(i).view);
            settle();
            RecyclerView rows = ((TabPagerFragmentMyBookingAdapter) tabs.getAdapter()).getFragment(i).getView().findViewById(R.id.list);
            for (int row = 0; row < rows.getChildCount(); row++) {
                TextView number = rows.getChildAt(row).findViewById(R.id.tv_Bok_num);
                if (number != null) {
                    listed.add(i + " " + number.getText());
                }
            }
        }
        assertTrue(listed.toString(), listed.contains("1 B-1001") && listed.contains("2 B-1003"));
        // substring(2) drops the one-digit index and the space; a count equal to the list size
        // after distinct means no booking appears on two tabs.
        assertEquals(listed.toString(), listed.size(), listed.stream().map(t -> t.substring(2)).distinct().count());
    }

    @Test
    public void cancellingWithAReasonCancelsTheBooking() throws Exception {
        NotTodayBookingDetailsActivity details = details();
        assertBackAndSumsSayWhatTheyAre(details);
        TestWebService.tapInView(details.findViewById(R.id.tv_cancel));
        shadowOf(Looper.getMainLooper()).idle();
        // The cancel dialog's fragment is tagged with the app's cancel string, so the tag is read
        // from resources.
        Dialog dialog = dialog(details, details.getString(R.string.cancel));
        // Its buttons say what they do; no spinner before the request.
        assertEquals(details.getString(R.string.keep_this_booking), ((TextView) dialog.findViewById(R.id.tv_cancel)).getText().toString());
        assertEquals(details.getString(R.string.cancel_this_booking), ((TextView) dialog.findViewById(R.id.tv_submit)).getText().toString());
        assertEquals("[]", TestWebService.shown(dialog.getWindow().getDecorView(), R.id.pb_load).toString());
        ((EditText) dialog.findViewById(R.id.et_why)).setText("Moving house");
        // Submitting with a reason sends the cancellation; the store keeps the reason under why.
        TestWebService.tapInView(dialog.findViewById(R.id.tv_submit));
        settle();
        assertEquals("Cancelled", booking(1007).get("status").getAsString());
        assertEquals("Moving house", booking(1007).get("why").getAsString());
    }

    @Test
    public void removingAServiceDropsItFromTheBooking() throws Exception {
        // A second line on B-1007, so one may go and one stays.
        JsonArray services = booking(1007).getAsJsonArray("services");
        // A deep copy gives an independent second line; the new contractor booking id 5099 and
        // service 4 tell it apart from the first.
        JsonObject rug = services.get(0).getAsJsonObject().deepCopy();
        rug.addProperty("original_contractor_service_booking_id", 5099);
        rug.addProperty("service_id", 4);
        rug.addProperty("service_name", "Rug clean");
        services.add(rug);
        NotTodayBookingDetailsActivity details = details();
        RecyclerView rows = details.findViewById(R.id.rv_services);
        // Remove on the first row opens a list of the booking's services to choose from.
        TestWebService.tapInView(rows.getChildAt(0).findViewById(R.id.tv_remove));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = pick.getListView();
        // Position 1 of the pick list is the copied rug line, so after the positive button only
        // the home clean line remains.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        TestWebService.tapInView(pick.getButton(AlertDialog.BUTTON_POSITIVE));
        settle();
        services = booking(1007).getAsJsonArray("services");
        assertEquals(1, services.size());
        assertEquals("Regular home clean", services.get(0).getAsJsonObject().get("service_name").getAsString());
    }

    @Test
    public void ratingTheFieldworkerSavesTheStars() throws Exception {
        TodayBookingDetailsActivity details = finishedToday();
        TestWebService.tapInView(details.findViewById(R.id.ll_contractor_rating));
        shadowOf(Looper.getMainLooper()).idle();
        // The first child of the rating dialog's root is the option that opens
        // ContractorRatingActivity.
        TestWebService.tapInView(((LinearLayout) dialog(details, "RATING").findViewById(R.id.rootLinear)).getChildAt(0));
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(ContractorRatingActivity.class.getName(), next.getComponent().getClassName());
        ContractorRatingActivity rating = Robolectric.buildActivity(ContractorRatingActivity.class, next).setup().get();
        settle();
        assertEquals("[]", TestWebService.shown(rating.getWindow().getDecorView(), R.id.tv_error, R.id.pb_done).toString());
        ListView tags = rating.findViewById(R.id.lvRating);
        // Every tag row gets 4 stars, so the saved average is 4.0 whatever the number of tags.
        for (int i = 0; i < tags.getAdapter().getCount(); i++) {
            ((RatingBar) tags.getAdapter().getView(i, null, tags).findViewById(R.id.rbRating_)).setRating(4);
        }
        ((EditText) rating.findViewById(R.id.edCommentRate)).setText("Lovely job");
        // The company's satisfaction form asks one question, answered in words and with a photo.
        View question = TestWebService.rowWithText(rating.getWindow().getDecorView(), "Anything we missed?");
        EditText answer = question.findViewById(R.id.et_value_long);
        // Focus enters the answer field and then moves to the comment field, as a user going
        // between fields would.
        answer.requestFocus();
        answer.setText("The back window");
        rating.findViewById(R.id.edCommentRate).requestFocus();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two photos, each added through the question's add-images action and an answered camera
        // intent.
        for (int i = 0; i < 2; i++) {
            TestWebService.tap(question.findViewById(R.id.tv_add_images));
            TestWebService.takePhoto(rating, shadowOf(rating).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The photos show under their question, side by side.
        TestWebService.assertDrawsAPhoto(question.findViewById(R.id.rl_upload_images), R.id.iv_images);
        assertEquals(2, ((RecyclerView) question.findViewById(R.id.rl_upload_images)).getChildCount());
        MainApplication.isConnected = true;
        TestWebService.tapInView(rating.findViewById(R.id.tv_done));
        settle();
        // The last row of ratings is the one this submit saved.
        JsonObject saved = service.store().table("ratings").get(service.store().table("ratings").size() - 1).getAsJsonObject();
        assertEquals(1001, saved.get("booking_id").getAsInt());
        assertEquals("Lovely job", saved.get("rating_comment").getAsString());
        assertEquals(4.0, saved.get("average").getAsDouble(), 0.001);
        JsonArray forms = service.store().table("customer_form_answers");
        // The stored answer is URL-decoded before the search, because its text may be held
        // encoded.
        assertTrue(forms.toString(), java.net.URLDecoder.decode(forms.get(forms.size() - 1).toString(), "UTF-8").contains("The back window"));
        // The answer's photos go up through UploadImageService, which only runs here, so
        // answer_attachments can fill.
        runUpload();
        waitFor(() -> service.store().table("answer_attachments").size() > 0);
        JsonObject photo = service.store().table("answer_attachments").get(0).getAsJsonObject();
        assertEquals(1001, photo.get("booking_id").getAsInt());
        assertEquals(3, photo.get("question_id").getAsInt());
    }

    /** U13: the phone names both photos in one millisecond (the app's clock is the phone's, which holds still while they go up). */
    @Test
    @Config(instrumentedPackages = "au.jallemex.app.api")
    public void aComplaintWithTypeAndNoteReachesTheServer() throws Exception {
        TodayBookingDetailsActivity details = finishedToday();
        TestWebService.tapInView(details.findViewById(R.id.tv_complaint));
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(CustomerAddComplaint.class.getName(), next.getComponent().getClassName());
        // The controller is kept so the screen can be paused and resumed after the photos come
        // back.
        org.robolectric.android.controller.ActivityController<CustomerAddComplaint> screen = Robolectric.buildActivity(CustomerAddComplaint.class, next).setup();
        CustomerAddComplaint complaint = screen.get();
        settle();
        assertEquals("[]", TestWebService.shown(complaint.getWindow().getDecorView(), R.id.ll_error, R.id.pb_submit, R.id.tv_error_complaint_type).toString());
        ((Spinner) complaint.findViewById(R.id.sp_complaint_type)).setSelection(1);
        ((EditText) complaint.findViewById(R.id.et_comment)).setText("A window was left open");
        // Two photos of it, each tagged with the complaint tag the photo screen offers.
        MainApplication.isConnected = true;
        TestWebService.tap(complaint.findViewById(R.id.rl_add_images));
        CustomerAddImageBookingDetails photos = Robolectric.buildActivity(CustomerAddImageBookingDetails.class, shadowOf(complaint).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 2; i++) {
            // Only the second photo is taken at the large size, so the list holds one ordinary
            // photo and one phone-sized one.
            if (i == 1) {
                // The second the size of a phone's photo (4032x3024): the camera offers that size alone.
                android.hardware.Camera.open(0).getParameters().set("picture-size-values", "4032x3024");
            }
            CustomerFullImageBookingDetailsActivity full = photoDetails(photos);
            // Saving the details dialog tags the photo; finishing the full-size screen returns to
            // the grid for the next shot.
            TestWebService.tapInView(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_full_image_details_tvSave));
            full.finish();
        }
        photos.onBackPressed();
        // Back on the photo screen sets its result, which is handed to the complaint by hand
        // because these separately built activities do not pass results to each other.
        complaint.onActivityResult(0, Activity.RESULT_OK, shadowOf(photos).getResultIntent());
        // Pause and resume run the complaint screen's return path as a real return from the photo
        // screen would.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The photos show in the complaint's list, side by side on the screen, the phone's photo too.
        RecyclerView list = complaint.findViewById(R.id.rv_complaint_images);
        TestWebService.assertDrawsAPhoto(list, R.id.iv_images);
        View decorView = complaint.getWindow().getDecorView();
        // Each photo must lie wholly in the window: its right edge within the decor view's width
        // and its bottom within its height.
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView photo = list.getChildAt(i).findViewById(R.id.iv_images);
            TestWebService.assertDrawsAPhoto(photo);
            int[] at = new int[2];
            photo.getLocationInWindow(at);
            // Bounds as left,top to right,bottom, shown in the failure message.
            String bounds = at[0] + "," + at[1] + " to " + (at[0] + photo.getWidth()) + "," + (at[1] + photo.getHeight());
            assertTrue(bounds, at[0] + photo.getWidth() <= decorView.getWidth() && at[1] + photo.getHeight() <= decorView.getHeight());
        }
        assertEquals(2, list.getChildCount());
        // The second one full size, on its page (2/2) of the photo viewer.
        list.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        View second = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_images);
        // A width of 0 means the view has not been laid out yet, and a tap on it could miss.
        waitFor(() -> second.getWidth() > 0);
        TestWebService.tapInView(second);
        Dialog viewer = dialog(complaint, "imageView");
        // The viewer shows position out of total, so the second of two photos reads 2/2.
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.activity_full_image_tvImageNumber)).getText().toString());
        TestWebService.assertDrawsAPhoto(viewer.findViewById(R.id.pager), R.id.iv_display);
        TestWebService.tap(viewer.findViewById(R.id.activity_full_image_taBack));
        MainApplication.isConnected = true;
        TestWebService.tapInView(complaint.findViewById(R.id.tv_submit));
        settle();
        JsonObject sent = booking(1001).getAsJsonArray("complaints").get(0).getAsJsonObject();
        assertEquals("A window was left open", sent.get("comment").getAsString());
        assertTrue(complaint.isFinishing());
        // Images already stored are counted first, so exactly two new rows must follow the upload.
        int before = service.store().table("images").size();
        runUpload();
        settle();
        JsonArray images = service.store().table("images");
        assertEquals(images.toString(), before + 2, images.size());
        JsonObject image = images.get(images.size() - 1).getAsJsonObject();
        assertEquals(1001, image.get("booking_id").getAsInt());
        assertEquals(image.toString(), "5", image.get("tag").getAsString());
        // Both are kept, each under its own name: their links among the booking's photos, as the details screen fetches them, open them.
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("CUSTOMER_SETTING", 0).getString("access_code", "");
        java.util.List<au.jallemex.app.db.table.Image> shown = RequestWrapper.getCustomerBookingImages(1001, 21, token).getResult();
        String last = shown.get(shown.size() - 1).getImagePath();
        // The two newest paths must differ, even though both photos are named in the same
        // millisecond.
        assertFalse(last, last.equals(shown.get(shown.size() - 2).getImagePath()));
        for (au.jallemex.app.db.table.Image photo : shown.subList(shown.size() - 2, shown.size())) {
            // Each of the two links must answer 200 from the test service.
            assertEquals(photo.getImagePath(), 200, MainApplication.client.newCall(new okhttp3.Request.Builder().url(photo.getImagePath()).build()).execute().code());
        }
    }

    @Test
    public void aTaggedPhotoIsUploadedToTheBooking() throws Exception {
        NotTodayBookingDetailsActivity details = details();
        TestWebService.tapInView(details.findViewById(R.id.rl_upload_photos));
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(CustomerAddImageBookingDetails.class.getName(), next.getComponent().getClassName());
        CustomerAddImageBookingDetails photos = Robolectric.buildActivity(CustomerAddImageBookingDetails.class, next).setup().get();
        // No photo picked yet: nothing loading.
        assertEquals("[]", TestWebService.shown(photos.getWindow().getDecorView(), R.id.activirty_add_image_booking_details_rlLoading).toString());
        CustomerFullImageBookingDetailsActivity full = photoDetails(photos);
        Dialog tagging = ShadowDialog.getLatestDialog();
        TestWebService.tapInView(tagging.findViewById(R.id.dialog_full_image_details_tvSave));
        // Tagged, the photo's date and comment are a tap away.
        assertTrue(TestWebService.onScreen(full.getWindow().getDecorView(), full.getString(R.string.show_more)));
        full.finish();
        MainApplication.isConnected = true;
        // llAddPayment is the photo screen's send action; it starts the upload that runUpload then
        // runs.
        TestWebService.tapInView(photos.findViewById(R.id.llAddPayment));
        runUpload();
        settle();
        JsonObject image = service.store().table("images").get(service.store().table("images").size() - 1).getAsJsonObject();
        assertEquals(1007, image.get("booking_id").getAsInt());
        assertEquals(image.toString(), "1", image.get("service").getAsString());
        assertEquals(image.toString(), "1", image.get("tag").getAsString());
    }

    @Test
    public void whatIsRefusedChangesNothing() throws Exception {
        // Cancelling without a reason: the field asks for one and nothing is sent.
        NotTodayBookingDetailsActivity details = details();
        TestWebService.tapInView(details.findViewById(R.id.tv_cancel));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog cancel = dialog(details, details.getString(R.string.cancel));
        // Submitted with the reason field empty.
        TestWebService.tapInView(cancel.findViewById(R.id.tv_submit));
        settle();
        assertEquals(details.getString(R.string.please_enter_comment),
                ((TextInputLayout) cancel.findViewById(R.id.tin_why)).getError().toString());
        // The seeded status stays, so no cancellation reached the store.
        assertEquals("To Do", booking(1007).get("status").getAsString());

        // A complaint whose note is only spaces: the server refuses it and the screen stays.
        TodayBookingDetailsActivity today = finishedToday();
        TestWebService.tapInView(today.findViewById(R.id.tv_complaint));
        CustomerAddComplaint complaint = Robolectric.buildActivity(CustomerAddComplaint.class, shadowOf(today).getNextStartedActivity()).setup().get();
        settle();
        ((Spinner) complaint.findViewById(R.id.sp_complaint_type)).setSelection(1);
        ((EditText) complaint.findViewById(R.id.et_comment)).setText("   ");
        shadowOf(Looper.getMainLooper()).idle();
        MainApplication.isConnected = true;
        TestWebService.tapInView(complaint.findViewById(R.id.tv_submit));
        settle();
        // No complaints key means the booking never got a complaint.
        assertFalse(booking(1001).has("complaints"));
        // The screen stays open after the refusal, so the note can still be corrected.
        assertFalse(complaint.isFinishing());
    }

    @Test
    public void reschedulingMovesTheVisitToTheDayAndHourPicked() throws Exception {
        // A visit of whole hours.
        booking(1007).getAsJsonArray("services").get(0).getAsJsonObject().addProperty("estimate_hours", 5);
        NotTodayBookingDetailsActivity details = details();
        MainApplication.isConnected = true;
        // Scrolled to, as a finger does, and tapped.
        TestWebService.tapInView(details.findViewById(R.id.tv_reschedule));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog reschedule = dialog(details, "RescheduleDialog");
        // The 5 estimate hours set on the line are shown as 5h; trim allows spaces around it.
        assertEquals("5h", ((TextView) reschedule.findViewById(R.id.tv_est_duration)).getText().toString().trim());
        // Before a day is picked: no loading, "no hours" or next-available word.
        int[] notYet = {R.id.pb_get_data, R.id.tv_no_hours_availability, R.id.tv_next_available, R.id.pb_load};
        assertEquals("[]", TestWebService.shown(reschedule.getWindow().getDecorView(), notYet).toString());
        TestWebService.tap(reschedule.findViewById(R.id.ll_spinner_date));
        shadowOf(Looper.getMainLooper()).idle();
        // 15 days ahead, past B-1007's current date two weeks out, and moved on to Monday if it
        // lands on a weekend, so the day is a working day.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 15);
        // A day Sam works: Monday to Friday, from 08:00.
        while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in both Calendar and the picker, so the values pass straight
        // through.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        TestWebService.tapInView(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
        MainApplication.isConnected = true;
        settle();
        RecyclerView hours = reschedule.findViewById(R.id.rv_hours);
        // Several hours side by side across the screen.
        assertTrue(hours.getChildCount() > 2 && hours.getChildAt(2).getRight() <= hours.getWidth());
        assertEquals("[]", TestWebService.shown(reschedule.getWindow().getDecorView(), notYet).toString());
        // The :00 slot of the first hour, which is 08:00 on a working day.
        TestWebService.tap(hours.getChildAt(0).findViewById(R.id.tv_min_00));
        MainApplication.isConnected = true;
        TestWebService.tap(reschedule.findViewById(R.id.tv_submit));
        settle();
        String moved = booking(1007).get("booking_start").getAsString();
        // The new start must begin with the picked date in yyyy-MM-dd followed by 08:00.
        assertTrue(moved, moved.startsWith(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + " 08:00"));
    }

    @Test
    public void theNextAvailableDayMovesTheWholeVisit() throws Exception {
        booking(1007).getAsJsonArray("services").get(0).getAsJsonObject().addProperty("estimate_hours", 5);
        NotTodayBookingDetailsActivity details = details();
        MainApplication.isConnected = true;
        TestWebService.tapInView(details.findViewById(R.id.tv_reschedule));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog reschedule = dialog(details, "RescheduleDialog");
        TestWebService.tap(reschedule.findViewById(R.id.ll_spinner_date));
        shadowOf(Looper.getMainLooper()).idle();
        // A Saturday, which Sam does not work; the next day he does is the Monday after.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 15);
        // Moves on to the first Saturday at least 15 days out.
        while (day.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        TestWebService.tapInView(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
        MainApplication.isConnected = true;
        settle();
        // For a day with no hours, next-available must be the only one of those ids shown.
        assertEquals("[tv_next_available]", TestWebService.shown(reschedule.getWindow().getDecorView(), R.id.tv_next_available).toString());
        TestWebService.tap(reschedule.findViewById(R.id.tv_next_available));
        settle();
        MainApplication.isConnected = true;
        TestWebService.tap(reschedule.findViewById(R.id.tv_submit));
        settle();
        // That Saturday plus two days is the Monday the next-available link chose.
        day.add(Calendar.DAY_OF_MONTH, 2);
        String monday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
        String moved = booking(1007).get("booking_start").getAsString();
        assertTrue(moved, moved.startsWith(monday));
    }

    @Test
    public void aRatingWithoutStarsIsNotSent() throws Exception {
        TodayBookingDetailsActivity details = finishedToday();
        TestWebService.tapInView(details.findViewById(R.id.ll_contractor_rating));
        shadowOf(Looper.getMainLooper()).idle();
        TestWebService.tapInView(((LinearLayout) dialog(details, "RATING").findViewById(R.id.rootLinear)).getChildAt(0));
        ContractorRatingActivity rating = Robolectric.buildActivity(ContractorRatingActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        settle();
        MainApplication.isConnected = true;
        TestWebService.tapInView(rating.findViewById(R.id.tv_done));
        settle();
        // The refusal is read where it shows.
        TextView error = rating.findViewById(R.id.tv_error);
        assertTrue(error.isShown());
        assertFalse(error.getText().toString().isEmpty());
        // An empty ratings table: nothing reached the server.
        assertEquals(0, service.store().table("ratings").size());
    }

    /** U8: B-1007 moved to three days ahead shows its day ("Next" and the weekday) and its hours with its date. */
    @Test
    public void anUpcomingVisitShowsItsDayAndHours() throws Exception {
        // Three days from today in the store's time zone, 09:00 to 11:30, which the screen must
        // show as 09:00 AM - 11:30 AM.
        java.time.LocalDateTime start = java.time.LocalDate.now(service.store().zone()).plusDays(3).atTime(9, 0);
        TestWebService.moveBooking(1007, start, start.plusHours(2).plusMinutes(30));
        NotTodayBookingDetailsActivity details = details();
        View screen = details.getWindow().getDecorView();
        // The weekday name in English with Locale.US, matching the text the screen is expected to
        // show.
        String day = "Next " + start.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, Locale.US);
        assertTrue(day, TestWebService.onScreen(screen, day));
        assertEquals("[tv_visit_time]", TestWebService.shown(screen, R.id.tv_visit_time).toString());
        assertEquals("09:00 AM - 11:30 AM", ((TextView) details.findViewById(R.id.tv_visit_time)).getText().toString());
    }

    /** U8: today's B-1001, done and paid: Back and its sums say what they are, and its tracking row opens the visit's timeline. */
    @Test
    public void theTimelineOfAPaidVisitOpensFromTheTrackingRow() throws Exception {
        TodayBookingDetailsActivity details = finishedToday();
        assertBackAndSumsSayWhatTheyAre(details);
        // The 155 set as paid_amount by finishedToday, in dollars with two decimals.
        assertEquals("$155.00", ((TextView) details.findViewById(R.id.tv_paid_amount)).getText().toString());
        // Not rated yet: no tip is offered.
        assertEquals("[]", TestWebService.shown(details.getWindow().getDecorView(), R.id.rl_add_a_tip).toString());
        // The row reads how the visit went; a finger on those words opens the timeline.
        TextView row = details.findViewById(R.id.tv_visit_title);
        assertEquals(details.getString(R.string.all_done), row.getText().toString());
        // Tapping the row's words must start the timeline screen.
        TestWebService.tapInView(row);
        Intent next = shadowOf(details).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(VisitRouteTimelineDetailsActivity.class.getName(), next.getComponent().getClassName());
    }

    /** U8: today's B-1001 with the field worker arrived: its tracking row opens the visit's timeline, its steps and map. */
    @Test
    public void theTimelineOfAVisitUnderWayOpensFromTheTrackingRow() throws Exception {
        JsonObject visit = booking(1001).getAsJsonArray("merged_multiple_days").get(0).getAsJsonObject();
        visit.addProperty("scheduled_visit_job_status", 3);
        booking(1001).addProperty("scheduled_visit_job_status", 3);
        // Sam set off at 08:25 (B-1004's first step), his phone sent three positions at 08:35, 08:45 and 08:55, the last near Market Street, as TrackingServiceNew
        // sends them, and he arrived there at 09:00 (B-1004's second step).
        JsonArray events = new JsonArray();
        // The first two events of B-1004's first day are copied, giving B-1001's visit a set-off
        // step and an arrival step.
        events.add(booking(1004).getAsJsonArray("merged_multiple_days").get(0).getAsJsonObject().getAsJsonArray("_events").get(0).deepCopy());
        events.add(booking(1004).getAsJsonArray("merged_multiple_days").get(0).getAsJsonObject().getAsJsonArray("_events").get(1).deepCopy());
        visit.add("_events", events);
        // A token for the field worker's account lets the positions be posted through the real
        // save-contractor-location endpoint.
        String sam = service.store().issueToken(service.store().accounts("sam.fieldworker@sparkle.example").get(0));
        List<LatLng> sent = List.of(new LatLng(-33.8725, 151.2065), new LatLng(-33.8715, 151.2057), new LatLng(-33.8705, 151.2049));
        // The arrival step is put at the last sent position, so the route ends where the last
        // position was.
        events.get(1).getAsJsonObject().addProperty("lat", sent.get(2).latitude + "");
        events.get(1).getAsJsonObject().addProperty("lon", sent.get(2).longitude + "");
        for (int i = 0; i < sent.size(); i++) {
            MainApplication.client.newCall(new okhttp3.Request.Builder().url(RequestWrapper.FULL_PATH + "save-contractor-location").post(new FormBody.Builder()
                    .add("access_token", sam).add("lat", sent.get(i).latitude + "").add("lon", sent.get(i).longitude + "")
                    .add("tracking_data", "[{\"booking_id\":1001,\"is_base\":\"1\",\"visit_id\":\"0\"}]").build()).build()).execute().close();
            // Each stored position's received time is set 600 s apart after the set-off time (10,
            // 20 and 30 minutes), so they fall in order between set-off and arrival.
            service.store().table("contractor_locations").get(i).getAsJsonObject().addProperty("received",
                    service.store().epoch(events.get(0).getAsJsonObject().get("time").getAsString()) + 600 * (i + 1));
        }
        MainApplication.isConnected = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TodayBookingDetailsActivity.class)
                .putExtra("booking_id", 1001).putExtra("booking_num", "B-1001").putExtra("booking_status", "In Progress").putExtra("visit_id", 6001);
        // visible() attaches the window, so the map and tracking views are laid out.
        TodayBookingDetailsActivity details = Robolectric.buildActivity(TodayBookingDetailsActivity.class, intent).setup().visible().get();
        settle();
        assertEquals(View.VISIBLE, details.findViewById(R.id.llTracking).getVisibility());
        // The details sheet drawn up over the map, the row's first step scrolled to, then tapped, as a finger would.
        au.jallemex.customer.entities.BottomSheetBehaviorGoogleMapsLike.from(details.findViewById(R.id.bottom_sheet))
                .setState(au.jallemex.customer.entities.BottomSheetBehaviorGoogleMapsLike.STATE_EXPANDED);
        settle();
        TestWebService.tapInView(details.findViewById(R.id.tv_on_the_way_title));
        Intent next = shadowOf(details).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(VisitRouteTimelineDetailsActivity.class.getName(), next.getComponent().getClassName());
        VisitRouteTimelineDetailsActivity timeline = Robolectric.buildActivity(VisitRouteTimelineDetailsActivity.class, next).setup().get();
        settle();
        assertEquals("B-1001", ((TextView) timeline.findViewById(R.id.tv_booking_num)).getText().toString());
        // The on-the-way step has a time, taken from the copied set-off event.
        assertFalse(((TextView) timeline.findViewById(R.id.tv_on_the_way_time)).getText().toString().isEmpty());
        // Not finished yet: no finished time.
        assertEquals("", ((TextView) timeline.findViewById(R.id.tv_finished_time)).getText().toString().trim());
        // From where Sam set off to where he arrived, in km as the crow flies.
        assertEquals(timeline.getString(R.string.distance_traveled_ontheway_to_job) + " 0.35",
                ((TextView) timeline.findViewById(R.id.tv_travel_distance)).getText().toString());
        // Not started: none on the job yet.
        assertEquals(timeline.getString(R.string.distance_traveled_start_finish) + " 0",
                ((TextView) timeline.findViewById(R.id.tv_distance_on_site)).getText().toString());
        assertFalse(TestWebService.map(timeline).markers.isEmpty());
        // The route drawn on the map runs in time order: where Sam set off, the positions sent on the way, where he arrived.
        assertEquals(List.of(new LatLng(-33.8732, 151.2069), sent.get(0), sent.get(1), sent.get(2), sent.get(2)), TestWebService.map(timeline).polylines.get(0).getPoints());
    }

    /** U10: the customer edits a booked service from its details and saves it through the booking steps: the booking holds the change. */
    @Test
    public void anEditedServiceIsSaved() throws Exception {
        // The start is remembered, so the end can check that editing a service leaves the visit's
        // time alone.
        String start = booking(1007).get("booking_start").getAsString();
        NotTodayBookingDetailsActivity details = details();
        // The row names what the customer chose, not the discount type hidden from customers.
        assertEquals("5.00  (155.00 $) 2:30h, 3, 2", ((TextView) ((RecyclerView) details.findViewById(R.id.rv_services)).getChildAt(0).findViewById(R.id.tv_service_details)).getText().toString());
        TestWebService.tapInView(((RecyclerView) details.findViewById(R.id.rv_services)).getChildAt(0).findViewById(R.id.tv_edit));
        Intent editing = shadowOf(details).getNextStartedActivity();
        assertEquals(GetQuoteActivity.class.getName(), editing.getComponent().getClassName());
        GetQuoteActivity quote = Robolectric.buildActivity(GetQuoteActivity.class, editing).setup().get();
        settle();
        // Two rooms (of its 3), past the bathrooms page (its 2) to the estimate, saved.
        TestWebService.tapInView(TestWebService.rowWithText(quote.getWindow().getDecorView(), "2"));
        settle();
        // Two taps on next: past the bathrooms page to the estimate.
        for (int i = 0; i < 2; i++) {
            TestWebService.tap(quote.findViewById(R.id.fb_next));
            settle();
        }
        // The estimate's subtotal and GST are those of the new price.
        assertEquals("$120.00", quote.tv_sub_total.getText().toString());
        // $10.91 is one eleventh of $120.00, the GST inside a 10% tax-inclusive price: 120 / 11 =
        // 10.909, rounded.
        assertEquals("$10.91", quote.tv_GST.getText().toString());
        MainApplication.isConnected = true;
        TestWebService.tap(quote.findViewById(R.id.tv_save));
        settle();
        Intent make = shadowOf(quote).getNextStartedActivity();
        assertEquals(MakeBookingActivity.class.getName(), make.getComponent().getClassName());
        // The quote screen must hand MakeBookingActivity an isAddEdit of 2.
        assertEquals(2, make.getIntExtra("isAddEdit", 0));
        MakeBookingActivity booking = Robolectric.buildActivity(MakeBookingActivity.class, make).setup().get();
        settle();
        // 2 rooms at $35 and 2 bathrooms at $25.
        assertNotNull(TestWebService.rowWithText(booking.getWindow().getDecorView(), "$120.00"));
        // On through the steps as they stand (the form's required question answered) to the overview, confirmed.
        ViewPager pages = booking.findViewById(R.id.view_pager);
        CustomerMakeBookingViewPagerAdapter steps = (CustomerMakeBookingViewPagerAdapter) pages.getAdapter();
        // At most 10 steps forward until the overview is the current page, so a page that never
        // advances cannot loop forever.
        for (int i = 0; i < 10 && !(steps.getFragment(pages.getCurrentItem()) instanceof CustomerBookingOverviewFragment); i++) {
            if (steps.getFragment(pages.getCurrentItem()) instanceof FormsFragment) {
                // The page slid in (its scroll finished as the next frame would), its answer tapped.
                pages.computeScroll();
                TestWebService.tap(TestWebService.rowWithText(booking.getWindow().getDecorView(), "Yes"));
                settle();
            }
            MainApplication.isConnected = true;
            TestWebService.tap(booking.findViewById(R.id.fb_next));
            settle();
        }
        MainApplication.isConnected = true;
        TestWebService.tap(booking.findViewById(R.id.tv_confirm));
        settle();
        // The line at its new price, the visit at its time, the form's answer on the booking.
        JsonObject line = booking(1007).getAsJsonArray("services").get(0).getAsJsonObject();
        // The line's total is the new $120, not the seeded price.
        assertEquals(line.toString(), 120, line.get("total").getAsDouble(), 0.001);
        assertEquals(start, booking(1007).get("booking_start").getAsString());
        // Exactly one form answer is stored: the Yes given on the form page.
        assertEquals(1, booking(1007).getAsJsonArray("customer_form_answers").size());
    }

    /** A booking's details: Back and the booking's sums say what they are. */
    private static void assertBackAndSumsSayWhatTheyAre(Activity details) {
        // iv_back must be the only one of those ids shown, and it carries the Back string as its
        // content description for screen readers.
        assertEquals("[iv_back]", TestWebService.shown(details.getWindow().getDecorView(), R.id.iv_back).toString());
        assertEquals(details.getString(R.string.Back), String.valueOf(details.findViewById(R.id.iv_back).getContentDescription()));
        // Each amount must sit after its matching label string: subtotal, total and paid.
        assertEquals(details.getString(R.string.label_sub_total_label), TestWebService.wordsBefore(details.findViewById(R.id.tv_sub_total)));
        assertEquals(details.getString(R.string.label_total), TestWebService.wordsBefore(details.findViewById(R.id.tv_estimate_total)));
        assertEquals(details.getString(R.string.label_paid), TestWebService.wordsBefore(details.findViewById(R.id.tv_paid_amount)));
    }
}
