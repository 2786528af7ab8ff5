package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.activity.bookingDetails.EditServiceActivity;
import au.jallemex.app.activity.bookingDetails.FinishJobBookingDetailsActivity;
import au.jallemex.app.activity.bookingDetails.FullImageBookingDetailsPhotoFragmentActivity;
import au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.User;
import au.jallemex.app.fragment.bookingdetials.PhotosFragment;
import server.Json;
import server.WebService;

/** C8, C9, C17: a logged-in contractor starts and finishes a job and adds its photos. */
@RunWith(RobolectricTestRunner.class)
public class BookingJobTest {

    private static final String EMAIL = "sam.fieldworker@sparkle.example";
    private static final String PASSWORD = "Sam12345";

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        User user = TestWebService.logInContractor(EMAIL, PASSWORD);
        user.setUpload_photos_check_in(true);
        MainApplication.userDao.createOrUpdate(user);
        TestWebService.syncBooking(1001);
        // The booking statuses, as the sign-in's sync stores them.
        HelloActivity.saveBookingStatus();
        // A device with location on and granted to the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLocationEnabled(true);
    }



    private static void idle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private BookingDetailesActivityNew openBooking() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingDetailesActivityNew.class)
                .putExtra("bookingID", 1001);
        BookingDetailesActivityNew activity = Robolectric.buildActivity(BookingDetailesActivityNew.class, intent)
                .setup().get();
        idle();
        return activity;
    }

    /** Android runs the photo uploads the app starts; Robolectric only records them. */
    private static void runUploads() throws InterruptedException {
        TestWebService.runUploads();
        idle();
    }

    /** A photo as the camera screens hand it back: a JPEG file's path. */
    private static String photo() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    /** A photo taken on the photo step of starting or finishing a job, drawn in the step's grid. */
    private static void addPhoto(Activity screen) throws Exception {
        TestWebService.tapInView(screen.findViewById(R.id.tv_add_photos));
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertNotNull(camera);
        // The camera's preview answers 999 with the photo's path.
        shadowOf(screen).receiveResult(camera, 999, new Intent().putExtra("file_path_arg", photo()));
        TestWebService.assertDrawsAPhoto(screen.findViewById(R.id.fragment_job_start_before_photo_gvPhotos), R.id.iv_photo);
    }

    /** A note for the office typed on the first step of starting or finishing a job. */
    private static void typeNote(androidx.fragment.app.FragmentActivity screen, String text) throws InterruptedException {
        TestWebService.tapInView(screen.findViewById(R.id.tv_add_note));
        idle();
        Dialog note = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("AddNote")).getDialog();
        ((EditText) note.findViewById(R.id.ed_note)).setText(text);
        TestWebService.tapInView(note.findViewById(R.id.tv_note_save));
    }

    /** B-1001's Start job, tapped once the contractor has arrived (the visit's step before the start). */
    private StartJobBookingDetailsActivity startTheArrivedJob() throws Exception {
        // The question forms, as the sign-in's sync stores them.
        HelloActivity.saveUpdateBookingQuestion();
        service.store().find("bookings", "original_booking_id", 1001).getAsJsonArray("merged_multiple_days").get(0).getAsJsonObject()
                .addProperty("scheduled_visit_job_status", 3);
        TestWebService.syncBooking(1001);
        BookingDetailesActivityNew details = openBooking();
        TestWebService.tapInView(details.findViewById(R.id.tv_start_job));
        return next(details, StartJobBookingDetailsActivity.class);
    }

    @Test
    public void startingAJobChecksInAndUploadsTheBeforePhoto() throws Exception {
        StartJobBookingDetailsActivity start = startTheArrivedJob();
        assertEquals(new java.util.ArrayList<String>(), TestWebService.spinners(start.getWindow().getDecorView()));
        typeNote(start, "Parked in the driveway.");
        TestWebService.tapInView(start.findViewById(R.id.tv_next));
        idle();
        // The check-in question, answered.
        TestWebService.tapInView(TestWebService.rowWithText(start.getWindow().getDecorView(), "Yes"));
        // The company requires the before photo: Next without one asks for it.
        MainApplication.getLoginUser().setType_upload_photos_check_in(true);
        TestWebService.tapInView(start.findViewById(R.id.tv_next));
        assertEquals("Please add at least one photo.", ((TextView) start.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        // The message, over the Next button, goes after a while.
        idle();
        addPhoto(start);
        // Its full view shows it too.
        TestWebService.tapInView(((ViewGroup) start.findViewById(R.id.fragment_job_start_before_photo_gvPhotos)).getChildAt(0).findViewById(R.id.iv_photo));
        FullImageBookingDetailsPhotoFragmentActivity full = next(start, FullImageBookingDetailsPhotoFragmentActivity.class);
        TestWebService.assertDrawsAPhoto(full.findViewById(R.id.activity_full_image_ivImage));
        // The photo names no service: no line for its date and comment.
        assertEquals("[]", TestWebService.shown(full.getWindow().getDecorView(), R.id.activity_full_image_tvImageComment).toString());
        TestWebService.tapInView(start.findViewById(R.id.tv_next));
        idle();
        runUploads();
        assertTrue(start.isFinishing());
        assertEquals(4, Json.integer(service.store().find("bookings", "original_booking_id", 1001), "scheduled_visit_job_status"));
        assertEquals(1, service.store().table("booking_attendance").size());
        assertEquals(1, service.store().table("images").size());
        // The check-in keeps the note as typed, the visit the answer "Yes" (option 1) to question 1.
        assertEquals("Parked in the driveway.", Json.str(service.store().table("booking_attendance").get(0).getAsJsonObject(), "notes"));
        JsonObject answer = service.store().table("visit_answers").get(0).getAsJsonObject().getAsJsonArray("answers").get(0).getAsJsonObject();
        assertEquals(1, Json.integer(answer, "question_id"));
        assertEquals("1", Json.str(answer, "answer"));
        // Finishing the job checks out; the check-in's note stays.
        finishAs("Completed");
        assertStored("Completed", 5);
        idle();
        assertTrue(service.store().table("booking_attendance").get(0).getAsJsonObject().has("check_out_time"));
        assertEquals("Parked in the driveway.", Json.str(service.store().table("booking_attendance").get(0).getAsJsonObject(), "notes"));
    }

    /** C8: a company that asks for no check-in photos (the seed's upload_photos_check_in) has the check-in questions offer no camera. */
    @Test
    public void aCheckInWithoutPhotosOffersNoCamera() throws Exception {
        MainApplication.getLoginUser().setUpload_photos_check_in(false);
        StartJobBookingDetailsActivity start = startTheArrivedJob();
        TestWebService.tapInView(start.findViewById(R.id.tv_next));
        idle();
        // The check-in question shows, with nothing to take or add photos.
        assertNotNull(TestWebService.rowWithText(start.getWindow().getDecorView(), "Yes"));
        assertEquals("[]", TestWebService.shown(start.getWindow().getDecorView(), R.id.fragment_job_start_before_photo_btnCapture, R.id.tv_add_photos).toString());
    }

    /** A check-in form with two yes/no questions, neither touched: each is answered No, as the first is. */
    @Test
    public void eachUntouchedYesNoQuestionIsAnsweredNo() throws Exception {
        MainApplication.getLoginUser().setUpload_photos_check_in(false);
        // Two yes/no questions join the check-in form, after its question 1.
        for (int id : new int[]{4, 5}) {
            service.store().table("update_booking_questions").add(Json.obj("update_booking_question_id", id, "question_text", "Question " + id,
                    "attribute_type", "checkbox", "mandatory", false, "require_answer_photo", false, "show_answer_photo", false, "is_new", false, "options", new JsonArray()));
            service.store().find("question_forms", "form_id", 1).getAsJsonArray("question_ids").add(id);
        }
        StartJobBookingDetailsActivity start = startTheArrivedJob();
        TestWebService.tapInView(start.findViewById(R.id.tv_next));
        idle();
        TestWebService.tapInView(TestWebService.rowWithText(start.getWindow().getDecorView(), "Yes"));
        TestWebService.tapInView(start.findViewById(R.id.tv_next));
        idle();
        runUploads();
        // The check-in sends "Yes" (option 1) to question 1 and "No" (0) to each yes/no question.
        JsonArray answers = service.store().table("visit_answers").get(0).getAsJsonObject().getAsJsonArray("answers");
        java.util.Map<Integer, String> sent = new java.util.TreeMap<>();
        for (int i = 0; i < answers.size(); i++) {
            sent.put(Json.integer(answers.get(i).getAsJsonObject(), "question_id"), Json.str(answers.get(i).getAsJsonObject(), "answer"));
        }
        assertEquals("{1=1, 4=0, 5=0}", sent.toString());
    }

    /** A check-in form of three questions answered with no connection: each answer is kept for the sync. */
    @Test
    public void anOfflineCheckInKeepsEveryAnswer() throws Exception {
        MainApplication.getLoginUser().setUpload_photos_check_in(false);
        for (int id : new int[]{4, 5}) {
            service.store().table("update_booking_questions").add(Json.obj("update_booking_question_id", id, "question_text", "Question " + id,
                    "attribute_type", "checkbox", "mandatory", false, "require_answer_photo", false, "show_answer_photo", false, "is_new", false, "options", new JsonArray()));
            service.store().find("question_forms", "form_id", 1).getAsJsonArray("question_ids").add(id);
        }
        StartJobBookingDetailsActivity start = startTheArrivedJob();
        TestWebService.tapInView(start.findViewById(R.id.tv_next));
        idle();
        TestWebService.tapInView(TestWebService.rowWithText(start.getWindow().getDecorView(), "Yes"));
        MainApplication.isConnected = false;
        TestWebService.tapInView(start.findViewById(R.id.tv_next));
        idle();
        assertEquals(3, UpdateBookingAnswer.getAnswersByBookingId("1001").size());
    }

    /** The finish of a job whose booking is not on the phone (gone since) closes. */
    @Test
    public void aFinishForABookingNotOnThePhoneCloses() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinishJobBookingDetailsActivity.class)
                .putExtra("booking_id", 1099).putExtra("booking_multi_id", 6099).putExtra("is_base", true).putExtra("Status", "Completed");
        FinishJobBookingDetailsActivity finish = Robolectric.buildActivity(FinishJobBookingDetailsActivity.class, intent).setup().get();
        idle();
        assertTrue(finish.isFinishing());
    }

    /** The started job (C8) finished with this status from the booking screen's finish dialog. */
    private FinishJobBookingDetailsActivity finishAs(String status) throws Exception {
        FinishJobBookingDetailsActivity finish = finishUpToTheServices(status);
        TestWebService.tapInView(finish.findViewById(R.id.tv_next));
        idle();
        // The after photo, where the company asks for one.
        if (MainApplication.getLoginUser().isUpload_photos_check_out()) {
            addPhoto(finish);
            TestWebService.tapInView(finish.findViewById(R.id.tv_next));
            idle();
        }
        return finish;
    }

    /** The started job's finish screen with this status, on its services step. */
    private FinishJobBookingDetailsActivity finishUpToTheServices(String status) throws Exception {
        JsonObject booking = service.store().find("bookings", "original_booking_id", 1001);
        booking.addProperty("status", "In Progress");
        booking.getAsJsonArray("merged_multiple_days").get(0).getAsJsonObject().addProperty("scheduled_visit_job_status", 4);
        TestWebService.syncBooking(1001);
        BookingDetailesActivityNew details = openBooking();
        TestWebService.tapInView(details.findViewById(R.id.ll_finish_job));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lv_status);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equalsIgnoreCase(status)) {
                list.setItemChecked(i, true);
                shadowOf(list).performItemClick(i);
            }
        }
        TestWebService.tapInView(dialog.findViewById(R.id.tv_confirm));
        FinishJobBookingDetailsActivity finish = next(details, FinishJobBookingDetailsActivity.class);
        // No note yet: its row doesn't show until one is typed.
        assertEquals("[]", TestWebService.shown(finish.getWindow().getDecorView(), R.id.ll_note).toString());
        typeNote(finish, "Left the keys with the neighbour.");
        assertEquals("[ll_note]", TestWebService.shown(finish.getWindow().getDecorView(), R.id.ll_note).toString());
        ((EditText) finish.findViewById(R.id.ed_on_site_client_name)).setText("Chris at the door");
        TestWebService.tapInView(finish.findViewById(R.id.tv_next));
        idle();
        // The services step lists the visit's service; a finger on it opens the service to edit.
        View row = TestWebService.rowWithText(finish.findViewById(R.id.rv_services), "Regular home clean");
        assertNotNull(row);
        TestWebService.tapInView(row);
        idle();
        assertEquals(EditServiceActivity.class.getName(), shadowOf(finish).getNextStartedActivity().getComponent().getClassName());
        return finish;
    }

    private void assertStored(String status, int visitStatus) throws InterruptedException {
        JsonObject booking = service.store().find("bookings", "original_booking_id", 1001);
        // The app's requests run off the main thread; a loaded machine answers late.
        for (int i = 0; i < 40 && Json.integer(booking.getAsJsonArray("merged_multiple_days").get(0).getAsJsonObject(), "scheduled_visit_job_status") != visitStatus; i++) {
            TestWebService.waitForWork(1);
            booking = service.store().find("bookings", "original_booking_id", 1001);
        }
        assertTrue(Json.str(booking, "status"), status.equalsIgnoreCase(Json.str(booking, "status")));
        assertEquals(visitStatus, Json.integer(booking.getAsJsonArray("merged_multiple_days").get(0).getAsJsonObject(), "scheduled_visit_job_status"));
    }

    @Test
    public void finishingAJobCompletesItOnTheServer() throws Exception {
        MainApplication.getLoginUser().setUpload_photos_check_out(true);
        finishAs("Completed");
        idle();
        assertStored("Completed", 5);
        // The note typed at the finish is the booking's "why", sent form-encoded as the app sends its texts.
        JsonObject booking = service.store().find("bookings", "original_booking_id", 1001);
        assertEquals("Left the keys with the neighbour.", Utils.decodeRequestObjects(Json.str(booking, "why")));
        // The on-site client's name, which the app shows as it comes, is kept as typed.
        assertEquals("Chris at the door", Json.str(booking, "onsite_client_name"));
        assertEquals("Chris at the door", Json.str(booking.getAsJsonArray("merged_multiple_days").get(0).getAsJsonObject(), "onsite_client_name"));
    }

    /** The connection drops while the finished job is being sent: the visit's status waits for the sync. */
    @Test
    public void aFinishWhoseReplyComesOfflineKeepsTheVisitStatus() throws Exception {
        FinishJobBookingDetailsActivity finish = finishUpToTheServices("Completed");
        MainApplication.isConnected = true;
        // Next, with the phone's steps held until the booking has reached the server.
        finish.findViewById(R.id.tv_next).performClick();
        for (int i = 0; i < 40 && !"Completed".equalsIgnoreCase(Json.str(service.store().find("bookings", "original_booking_id", 1001), "status")); i++) {
            Thread.sleep(250);
        }
        MainApplication.isConnected = false;
        java.util.List<BookingTodayScheduledVisitJobStatus> queued = null;
        for (int i = 0; i < 10 && (queued == null || queued.isEmpty()); i++) {
            idle();
            queued = BookingTodayScheduledVisitJobStatus
                    .getBookingTodayScheduledVisitJobStatusByBookingID(MainApplication.getLoginUser(), 1001);
        }
        assertEquals(1, queued.size());
        assertEquals(5, queued.get(0).getScheduled_visit_job_status());
    }

    /** The regular clean charged by time, per fortnight, ran two days: its quantity becomes the actual time in fortnights of 14 days. */
    @Test
    public void aServiceChargedPerFortnightTakesTheActualTimeInFortnights() throws Exception {
        JsonObject booking = service.store().find("bookings", "original_booking_id", 1001);
        booking.getAsJsonArray("services").get(0).getAsJsonObject().addProperty("charge_by", "time");
        service.store().find("services", "service_id", 1).getAsJsonArray("attributes").add(Json.obj("service_attribute_id", 190, "attribute_id", 10,
                "service_id", 1, "attribute_name", "Unit price", "attribute_variable_name", "unit_price", "attribute_type", "text_input",
                "default_value", "Fortnight", "is_hidden", true, "attribute_values", new JsonArray()));
        // The job started two days ago, as its start stores it; it was booked for two and a half hours.
        String started = service.store().dateTime(service.store().now() - 2 * 24 * 3600);
        booking.addProperty("job_start_time", started);
        booking.addProperty("job_status_time", started);
        booking.getAsJsonArray("merged_multiple_days").get(0).getAsJsonObject().addProperty("job_start", started);
        booking.getAsJsonArray("merged_multiple_days").get(0).getAsJsonObject().addProperty("job_status_time", started);
        finishAs("Completed");
        android.app.AlertDialog asked = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        java.util.regex.Matcher actual = java.util.regex.Pattern.compile("(\\d+):(\\d\\d)")
                .matcher(((TextView) asked.findViewById(android.R.id.message)).getText());
        assertTrue(actual.find());
        // Yes, the quantity is the actual time.
        TestWebService.tapInView(asked.getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        idle();
        assertStored("Completed", 5);
        double minutes = Integer.parseInt(actual.group(1)) * 60 + Integer.parseInt(actual.group(2));
        JsonObject line = service.store().find("bookings", "original_booking_id", 1001).getAsJsonArray("services").get(0).getAsJsonObject();
        // The app keeps two decimals.
        assertEquals(minutes / (14 * 24 * 60), Json.number(line, "quantity"), 0.005);
    }

    @Test
    public void aFailedJobIsAskedAboutTheCallOutFeeAndStoredAsFailed() throws Exception {
        // The company's call-out fee, as the login's get-flags gives it.
        MainApplication.getLoginUser().setCallOutFee(45);
        finishAs("Failed");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.job_failed),
                ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        // Yes, charge the call-out fee.
        TestWebService.tapInView(dialog.findViewById(R.id.tv_navigate));
        idle();
        idle();
        assertStored("Failed", 5);
        // Charged on top of the services (its GST inside), and kept by the next sync.
        JsonObject booking = service.store().find("bookings", "original_booking_id", 1001);
        assertEquals(Json.number(booking, "sub_total") + 45, Json.number(booking, "qoute") + Json.number(booking, "gst"), 0.001);
        TestWebService.syncBooking(1001);
        assertEquals(45, au.jallemex.app.db.table.Booking.getByID(1001).getCall_out_fee(), 0.001);
    }

    @Test
    public void aTaggedPhotoAddedOnThePhotosTabIsUploaded() throws Exception {
        BookingDetailesActivityNew details = openBooking();
        ViewPager pager = details.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (((FragmentPagerAdapter) pager.getAdapter()).getItem(i) instanceof PhotosFragment) {
                pager.setCurrentItem(i, false);
            }
        }
        idle();
        TestWebService.tap(pager.findViewById(R.id.tv_add_photos));
        Intent adding = shadowOf(details).peekNextStartedActivity();
        AddImageBookingDetails add = next(details, AddImageBookingDetails.class);
        GridView grid = add.findViewById(R.id.activity_add_image_booking_details_gvPhotos);
        TestWebService.tapInView(grid.getChildAt(0));
        Intent camera = shadowOf(add).getNextStartedActivity();
        assertNotNull(camera);
        shadowOf(add).receiveResult(camera, 999, new Intent().putExtra("file_path_arg", photo()));
        // The photo shows in the grid, after its Add button, and in its full view.
        idle();
        TestWebService.assertDrawsAPhoto((ImageView) grid.getChildAt(1));
        TestWebService.tapInView(grid.getChildAt(1));
        TestWebService.assertDrawsAPhoto(next(add, FullImageBookingDetailsActivity.class).findViewById(R.id.activity_full_image_ivImage));
        // Saving without a tag asks for the photo's details first.
        TestWebService.tapInView(add.findViewById(R.id.llAddPayment));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TestWebService.tapInView(dialog.findViewById(R.id.dialog_full_image_details_tvSave));
        // The network probe that ran meanwhile asks an outside host; the device is online.
        MainApplication.isConnected = true;
        TestWebService.tapInView(add.findViewById(R.id.llAddPayment));
        idle();
        runUploads();
        assertEquals(1, service.store().table("images").size());
        // Back on the Photos tab, the photo shows there.
        shadowOf(details).receiveResult(adding, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        TestWebService.assertDrawsAPhoto(pager.findViewById(R.id.gv_booking_details_images), R.id.img);
        // A finger on it there opens its full view, whose page draws it too. The booking's screen,
        // in front again, is the last activity (its onResume sets it on a device).
        MainApplication.sLastActivity = details;
        TestWebService.tapInView(((ViewGroup) pager.findViewById(R.id.gv_booking_details_images)).getChildAt(0).findViewById(R.id.img));
        idle();
        Dialog viewer = ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag("imageView")).getDialog();
        TestWebService.assertDrawsAPhoto(viewer.findViewById(R.id.pager), R.id.iv_display);
        // Tagged with the first tag offered, "Before", and the booking's service the dialog showed.
        JsonObject image = service.store().table("images").get(0).getAsJsonObject();
        assertEquals("1", Json.str(image, "tag"));
        assertEquals("1", Json.str(image, "service"));

        // Its full view, opened from the booking's photos, names who took it, when, its tag and service.
        details = openBooking();
        pager = details.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (((FragmentPagerAdapter) pager.getAdapter()).getItem(i) instanceof PhotosFragment) {
                pager.setCurrentItem(i, false);
            }
        }
        idle();
        GridView photos = pager.findViewById(R.id.gv_booking_details_images);
        TestWebService.tapInView(photos.getChildAt(0).findViewById(R.id.img));
        idle();
        DialogFragment full = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("imageView");
        assertNotNull(full);
        View view = full.getDialog().getWindow().getDecorView();
        assertEquals("Sam Fieldworker - " + Utils.sdfDayDateTimeImage.format(new java.util.Date(Json.integer(image, "created_date") * 1000L)),
                ((TextView) view.findViewById(R.id.tv_image_details_create_time)).getText().toString());
        assertEquals("Before - Regular home clean", ((TextView) view.findViewById(R.id.tv_image_details_tag_service)).getText().toString());
    }

    /** A touch on the middle of a voice note's wave, in the job's slider of the booking's discussion, plays it from its middle. */
    @Test
    public void aTouchOnAVoiceNotesWavePlaysFromThere() throws Exception {
        TestWebService.officeVoiceNoteOnB1001("job-voice-note.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RequestWrapper.FILE_PATH + "files/job-voice-note.wav"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        MainApplication.isConnected = true;
        BookingDetailesActivityNew details = openBooking();
        ViewPager slider = details.findViewById(R.id.sliderPagerReplayToOffice);
        View page = slider.getChildAt(0);
        for (int i = 0; i < slider.getChildCount(); i++) {
            page = slider.getChildAt(i).findViewById(R.id.rl_player_container).getVisibility() == View.VISIBLE ? slider.getChildAt(i) : page;
        }
        page.findViewById(R.id.btnPlay).performClick();
        idle();
        View wave = page.findViewById(R.id.audioWaveView);
        long now = android.os.SystemClock.uptimeMillis();
        wave.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, wave.getWidth() / 2f, wave.getHeight() / 2f, 0));
        wave.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, wave.getWidth() / 2f, wave.getHeight() / 2f, 0));
        // The player lands where it was sent.
        shadowOf(Looper.getMainLooper()).idle();
        int position = ((au.jallemex.app.adapter.BookingDiscussionViewPagerAdapter) slider.getAdapter()).mp.getCurrentPosition();
        assertTrue(position + " ms", position >= 5000 && position < 6000);
    }
}
