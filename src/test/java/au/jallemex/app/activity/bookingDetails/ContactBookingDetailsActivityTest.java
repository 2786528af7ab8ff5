/*
 * Robolectric tests that drive a booking customer's contact screen and the screens it starts:
 * text, e-mail, signature, call and contact editing. Each test then reads the in-process web
 * service's store to see what the app sent. setUp starts that service, clears any stored user,
 * logs in a contractor who texts through the company number, and syncs booking 1001. The helper
 * chain runs open, then emailOptions, then emailThrough, then send, and each step feeds the next:
 * an intent captured from one screen builds the next screen. The tests share static
 * MainApplication state, so isConnected is set true before each tap that must reach the server,
 * and idle() runs after it so that work finishes before any assertion.
 */
package au.jallemex.app.activity.bookingDetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.CustomersSignature;
import au.jallemex.app.activity.SendEmailActivity;
import au.jallemex.app.activity.SendSMSActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.service.TwilioKillNotificationsService;
import au.jallemex.app.twilio.ClientActivity;

import server.Json;
import server.WebService;

/**
 * C16: from a booking's customer, the contractor calls, texts or e-mails the customer (booking, forms, estimate, photos).
 * C14: the contractor adds a contact to the booking's customer, then opens and edits it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactBookingDetailsActivityTest {

    /**
     * Login of the seeded contractor; setUp passes these to logIn before every test.
     */
    private static final String EMAIL = "sam.fieldworker@sparkle.example";
    private static final String PASSWORD = "Sam12345";

    /**
     * Replaced in every setUp; store() holds the rows the app posted, such as outbox, sms_outbox,
     * call_logs and bookings.
     */
    private WebService service;

    @Before
    public void setUp() throws Exception {
        // Started first, because logIn below asks this service for the contractor.
        service = TestWebService.start();
        // The stored user and the static login user are both cleared, so a contractor left by an
        // earlier test cannot carry over.
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        logIn(EMAIL, PASSWORD, true);
        // Most tests use booking 1001, so it is put on the phone here; tests on 1005 or 1006 sync
        // those bookings themselves.
        TestWebService.syncBooking(1001);
    }

    /** As LoginActivity stores the contractor; twilio: the company sends texts from its own number. */
    static void logIn(String email, String password, boolean twilio) throws Exception {
        // The flag is set on the returned user before it is saved, so the stored row carries it;
        // createOrUpdate updates a row with the same id rather than adding a second one.
        User user = TestWebService.logInContractor(email, password);
        user.setIs_use_twilio_account(twilio);
        MainApplication.userDao.createOrUpdate(user);
    }

    /**
     * Eight rounds, each a real 250 ms sleep followed by 500 ms of main-looper time: about 2 s of
     * wall time and 4 s of looper time in all. The sleep gives background threads time to reach
     * the service, and idleFor runs what they post back to the main thread. Alternating the two
     * lets a chain of background and main steps go several hops. Work that takes longer than this
     * is not seen by the assertions.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** The customer's contact screen for a booking, loaded. */
    private static ContactBookingDetailsActivity open(int bookingId, int customerId) throws InterruptedException {
        // The screen reads snake_case keys here; the booking details screen takes "bookingID"
        // instead.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactBookingDetailsActivity.class)
                .putExtra("booking_id", bookingId).putExtra("customer_id", customerId);
        // setup() runs create, start and resume; idle() then lets the screen's loading finish
        // before it is returned.
        ContactBookingDetailsActivity activity = Robolectric.buildActivity(ContactBookingDetailsActivity.class, intent)
                .setup().get();
        idle();
        return activity;
    }

    /** The e-mail options sheet, opened from the contact screen. */
    private static View emailOptions(ContactBookingDetailsActivity activity) throws InterruptedException {
        // Opens the options sheet, which is looked up by its fragment tag.
        TestWebService.tapInView(activity.findViewById(R.id.tv_email));
        idle();
        // If no fragment with that tag was shown, the cast gives null and getView() throws a
        // NullPointerException, so the test fails here.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("send_email")).getView();
    }

    /** Taps an e-mail option; the screen it starts. */
    private static Intent emailThrough(ContactBookingDetailsActivity activity, int option) throws InterruptedException {
        View sheet = emailOptions(activity);
        // Set between opening the sheet and tapping the option, so the option's own request sees a
        // connection.
        MainApplication.isConnected = true;
        TestWebService.tapInView(sheet.findViewById(option));
        idle();
        // Takes the started intent off Robolectric's queue; it is null if the option started
        // nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Sends the e-mail as SendEmailActivity fills it in. */
    private static void send(Intent next) throws InterruptedException {
        // Built from the captured intent, so the e-mail screen gets the subject, type and ids the
        // contact screen put in it.
        SendEmailActivity email = Robolectric.buildActivity(SendEmailActivity.class, next).setup().get();
        MainApplication.isConnected = true;
        TestWebService.tapInView(email.findViewById(R.id.tv_send_email));
        idle();
    }

    @Test
    public void textingTheCustomerIsSent() throws Exception {
        // Booking 1001 with customer 21.
        ContactBookingDetailsActivity activity = open(1001, 21);
        MainApplication.isConnected = true;
        TestWebService.tapInView(activity.findViewById(R.id.tv_sms));
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SendSMSActivity.class.getName(), next.getComponent().getClassName());
        // The intent carries the booking to the SMS screen, and the store row is found by that
        // booking id.
        SendSMSActivity sms = Robolectric.buildActivity(SendSMSActivity.class, next).setup().get();
        ((EditText) sms.findViewById(R.id.ed_msg)).setText("Running 10 minutes late");
        MainApplication.isConnected = true;
        TestWebService.tapInView(sms.findViewById(R.id.tv_done));
        idle();
        // Only the first sms_outbox row for booking 1001 is checked.
        assertEquals("Running 10 minutes late", Json.str(service.store().find("sms_outbox", "booking_id", 1001), "msg"));
    }

    @Test
    public void anAddedContactIsEditedAndSaved() throws Exception {
        // Opened on the details screen, whose Job tab lists the contacts; this screen takes its id
        // as "bookingID".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingDetailesActivityNew.class)
                .putExtra("bookingID", 1001);
        BookingDetailesActivityNew details = Robolectric.buildActivity(BookingDetailesActivityNew.class, intent)
                .setup().get();
        idle();
        // The Job tab lists the customer once, then the customer's other contact.
        ViewGroup contacts = details.findViewById(R.id.rv_contact_info);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < contacts.getChildCount(); i++) {
            rows.add(((TextView) contacts.getChildAt(i).findViewById(R.id.tv_contacts)).getText().toString());
        }
        // The row texts are the failure message, so a wrong count shows what was listed.
        assertEquals(rows.toString(), 2, rows.size());
        assertTrue(rows.toString(), rows.get(0).startsWith("Chris Customer") && rows.get(1).startsWith("Pat Customer"));
        MainApplication.isConnected = true;
        TestWebService.tapInView(details.findViewById(R.id.add_contact));
        idle();
        // The add-contact dialog is the most recent dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Nothing is wrong yet: no error line under the numbers.
        assertEquals("[]", TestWebService.shown(dialog.getWindow().getDecorView(), R.id.tv_error_number).toString());
        ((EditText) dialog.findViewById(R.id.et_first_name)).setText("Robin");
        ((EditText) dialog.findViewById(R.id.et_last_name)).setText("Tenant");
        ((EditText) dialog.findViewById(R.id.et_email_1)).setText("robin@tenant.example");
        RecyclerView numbers = dialog.findViewById(R.id.rcl_numbers);
        // The dialog starts with one number row, and child 0 is that row.
        EditText number = numbers.getChildAt(0).findViewById(R.id.et_number);
        number.requestFocus();
        number.setText("0444 555 666");
        MainApplication.isConnected = true;
        TestWebService.tapInView(dialog.findViewById(R.id.tv_save));
        idle();
        // If several contacts are named Robin, the last one in the list is kept; added stays null
        // if none is.
        JsonObject added = null;
        for (JsonElement e : Json.array(service.store().find("customers", "customer_id", 21), "contacts")) {
            if ("Robin".equals(Json.str(e.getAsJsonObject(), "first_name"))) {
                added = e.getAsJsonObject();
            }
        }
        assertNotNull(added);
        // The number is stored with the spaces it was typed with.
        assertEquals("0444 555 666", Json.str(added, "mobile1"));

        // The contact screen is opened on the new contact by the id the server gave it.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ContactBookingDetailsActivity.class)
                .putExtra("booking_id", 1001).putExtra("customer_id", 21)
                .putExtra("customer_contact_id", Json.integer(added, "customer_contact_id"));
        ContactBookingDetailsActivity contact = Robolectric.buildActivity(ContactBookingDetailsActivity.class, open)
                .setup().get();
        idle();
        // A contact has no properties to load: nothing spins.
        assertEquals(new ArrayList<String>(), TestWebService.spinners(contact.getWindow().getDecorView()));
        // The edit screen's intent is taken from the queue without idling, because the tap starts
        // it directly.
        TestWebService.tapInView(contact.findViewById(R.id.tv_edit));
        Intent next = shadowOf(contact).getNextStartedActivity();
        assertEquals(EditContactBookingDetailsActivity.class.getName(), next.getComponent().getClassName());
        EditContactBookingDetailsActivity edit = Robolectric.buildActivity(EditContactBookingDetailsActivity.class, next)
                .setup().get();
        idle();
        ((EditText) edit.findViewById(R.id.et_last_name)).setText("Landlord");
        // The add-email and add-number buttons take a finger: two e-mail rows more spend the first, a number row is added.
        TestWebService.tap(edit.findViewById(R.id.ll_add_email));
        TestWebService.tap(edit.findViewById(R.id.ll_add_email));
        // After two taps the add-email control is disabled, so the form holds no more e-mail rows.
        assertFalse(edit.findViewById(R.id.ll_add_email).isEnabled());
        TestWebService.tap(edit.findViewById(R.id.ll_add_number));
        // One number row loaded plus the one added.
        assertEquals(2, ((RecyclerView) edit.findViewById(R.id.rcl_numbers)).getAdapter().getItemCount());
        MainApplication.isConnected = true;
        TestWebService.tapInView(edit.findViewById(R.id.tv_save));
        idle();
        // added is not fetched again: these checks read the object found before the edit, and they
        // expect the save to have changed it.
        assertEquals("Landlord", Json.str(added, "last_name"));
        assertEquals("robin@tenant.example", Json.str(added, "email1"));
    }

    @Test
    public void aContactWithOneEmailListsItsNumberAndTakesAnother() throws Exception {
        // Pat's contact has one e-mail address stored, none second or third.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditContactBookingDetailsActivity.class)
                .putExtra("booking_id", 1001).putExtra("customer_id", 21).putExtra("customer_contact_id", 32);
        // Opened straight on contact 32 of customer 21, without going through the contact screen.
        EditContactBookingDetailsActivity edit = Robolectric.buildActivity(EditContactBookingDetailsActivity.class, intent)
                .setup().get();
        idle();
        RecyclerView numbers = edit.findViewById(R.id.rcl_numbers);
        // The contact's stored number fills exactly one row, and one tap on add-number makes it
        // two.
        assertEquals(1, numbers.getAdapter().getItemCount());
        TestWebService.tap(edit.findViewById(R.id.ll_add_number));
        assertEquals(2, numbers.getAdapter().getItemCount());
    }

    @Test
    public void bookingPreviewIsEmailedToTheCustomer() throws Exception {
        ContactBookingDetailsActivity activity = open(1001, 21);
        Intent next = emailThrough(activity, R.id.llPreviewBooking);
        assertEquals(SendEmailActivity.class.getName(), next.getComponent().getClassName());
        send(next);
        // The first outbox row of type "booking"; its id is stored as the string "1001".
        JsonObject sent = service.store().where("outbox", "type", "booking").get(0);
        assertEquals("chris.customer@sparkle.example", Json.str(sent, "to"));
        assertEquals("1001", Json.str(sent, "id"));
        // The subject as the screen showed it.
        assertEquals(next.getStringExtra("subject"), Json.str(sent, "subject"));
    }

    @Test
    public void customersSignatureIsSaved() throws Exception {
        // Booking 1005 is synced as well; unlike 1001, tapping signature on it starts the
        // signature screen.
        TestWebService.syncBooking(1005);
        ContactBookingDetailsActivity activity = open(1005, 21);
        MainApplication.isConnected = true;
        TestWebService.tapInView(activity.findViewById(R.id.tv_signature));
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomersSignature.class.getName(), next.getComponent().getClassName());
        // Storage permissions are granted before the signature screen is built, so it starts with
        // them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CustomersSignature signature = Robolectric.buildActivity(CustomersSignature.class, next).setup().get();
        View pad = signature.findViewById(R.id.signature_view);
        // One stroke shares a single down time t, with down, move and up 50 ms apart; it runs from
        // (10,10) to (60,40).
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 60, 40, 0));
        MainApplication.isConnected = true;
        TestWebService.tapInView(signature.findViewById(R.id.btn_save));
        idle();
        // The signature is read from booking 1005's stored customer_signature object.
        JsonObject signed = Json.object(service.store().find("bookings", "original_booking_id", 1005), "customer_signature");
        assertEquals(21, Json.integer(signed, "customer_id"));
        // The uploaded picture holds the ink: dark on the stroke (its middle), white away from it.
        Bitmap ink = BitmapFactory.decodeFile(new File(System.getProperty("amplify.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "amplify-s3").getPath()), Json.str(signed, "path")).getPath());
        // (35,25) is the middle of the stroke: (10+60)/2 = 35 and (10+40)/2 = 25. A red channel
        // under 100 means dark ink.
        assertTrue(Color.red(ink.getPixel(35, 25)) < 100);
        // (200,200) lies far from the stroke, and red over 200 means the blank background.
        assertTrue(Color.red(ink.getPixel(200, 200)) > 200);
    }

    @Test
    public void aFailedSignatureUploadCanBeTriedAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Built straight from an intent whose keys are camelCase, not the snake_case keys the
        // contact screen is given.
        CustomersSignature signature = Robolectric.buildActivity(CustomersSignature.class, new Intent()
                .putExtra("bookingId", 1005).putExtra("customerId", 21)).setup().get();
        // Only the save inside this block meets failing uploads; the block returns null because
        // its result is not used.
        TestWebService.withUploadsFailing(() -> {
            MainApplication.isConnected = true;
            TestWebService.tapInView(signature.findViewById(R.id.btn_save));
            idle();
            return null;
        });
        // shown lists which of the given views are visible: the button is back and the progress
        // bar is hidden.
        assertEquals("[btn_save]", TestWebService.shown(signature.getWindow().getDecorView(), R.id.btn_save, R.id.pb_save).toString());
        assertTrue(signature.findViewById(R.id.btn_save).isEnabled());
        // No signature reaches booking 1005 after the failed upload.
        assertNull(Json.object(service.store().find("bookings", "original_booking_id", 1005), "customer_signature"));
    }

    @Test
    public void chosenJobPhotosAreEmailed() throws Exception {
        // Two images are stored for booking 1001 before the screen opens, so the photo screen
        // loads both.
        for (String key : new String[]{"bookings/1001/before.jpg", "bookings/1001/after.jpg"}) {
            service.store().insert("images", "image_id", Json.obj("booking_id", 1001, "key", key));
        }
        ContactBookingDetailsActivity activity = open(1001, 21);
        Intent next = emailThrough(activity, R.id.llEmail_Photos);
        assertEquals(SendEmailPhotosOfJobsActivity.class.getName(), next.getComponent().getClassName());
        SendEmailPhotosOfJobsActivity photos = Robolectric.buildActivity(SendEmailPhotosOfJobsActivity.class, next).setup().get();
        idle();
        RecyclerView grid = photos.findViewById(R.id.rv_photos);
        // Child 1 is the second cell; the checks below expect it to hold after.jpg and to be the
        // only one chosen.
        TestWebService.tapInView(grid.getChildAt(1).findViewById(R.id.rl_root_select_image));
        MainApplication.isConnected = true;
        TestWebService.tapInView(photos.findViewById(R.id.tv_send));
        idle();
        // Found by booking_id stored as the string "1001".
        JsonObject sent = service.store().where("outbox", "booking_id", "1001").get(0);
        assertEquals("chris.customer@sparkle.example", Json.str(sent, "to"));
        assertEquals(1, Json.array(sent, "photos").size());
        assertTrue(Json.array(sent, "photos").get(0).getAsString().endsWith("after.jpg"));
    }

    @Test
    public void aRefusedInvoiceOrABadAddressSendsNothing() throws Exception {
        ContactBookingDetailsActivity activity = open(1001, 21);
        // A booking still to do cannot be invoiced yet, so the customer is not asked to sign.
        MainApplication.isConnected = true;
        // Booking 1001 is in To Do, so the signature tap gives an error dialog instead of a
        // screen.
        TestWebService.tapInView(activity.findViewById(R.id.tv_signature));
        idle();
        // The message is read from the arguments of the fragment tagged MsgshowErrorDialog.
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MsgshowErrorDialog");
        assertEquals("A booking in status To Do cannot be invoiced yet.", error.getArguments().getString("message"));
        // Nothing was started, so the queue is empty.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A typed recipient that is no e-mail address is not sent to.
        SendEmailActivity email = Robolectric.buildActivity(SendEmailActivity.class, new Intent(activity, SendEmailActivity.class)
                .putExtra("booking_id", 1001).putExtra("type", "booking").putExtra("body", "Your booking")).setup().get();
        EditText to = email.findViewById(R.id.edTo);
        to.setText("chris.customer");
        TestWebService.tapInView(email.findViewById(R.id.tv_send_email));
        idle();
        // String.valueOf turns a null error into "null", so a missing error fails the equality
        // check instead of throwing.
        assertEquals(email.getString(R.string.invalid_email_address), String.valueOf(to.getError()));
        // The outbox table holds no row at all.
        assertEquals(0, service.store().table("outbox").size());
    }

    @Test
    public void bookingFormsAreEmailedToTheCustomer() throws Exception {
        // The booking carries the answers its update form was given, which the forms e-mail sends.
        service.store().find("bookings", "original_booking_id", 1001).add("questions", JsonParser.parseString(
                "[{\"id\": 1, \"update_booking_question_id\": 1, \"question_text\": \"Was the customer at home?\", \"answer_text\": \"Yes\", \"answer_text_names\": \"Yes\"}]"));
        // Synced again, so the phone's copy of booking 1001 holds the added answers; without them
        // the forms option stays hidden.
        TestWebService.syncBooking(1001);
        ContactBookingDetailsActivity activity = open(1001, 21);
        // The forms option reuses the e-mail screen, told apart by the type extra "forms".
        Intent next = emailThrough(activity, R.id.llEmail_forms);
        assertEquals("forms", next.getStringExtra("type"));
        send(next);
        // The first outbox row is taken whatever its type, since it is the only one sent.
        JsonObject sent = service.store().table("outbox").get(0).getAsJsonObject();
        assertEquals("chris.customer@sparkle.example", Json.str(sent, "to"));
        // The attachment path is built from booking id 1001 and its number B-1001.
        assertTrue(Json.str(sent, "attachment_full_path").endsWith("/documents/forms/1001/forms_B-1001.html"));
    }

    @Test
    public void theEstimateIsEmailedToTheCustomer() throws Exception {
        // Booking 1006 with customer 22 carries an estimate.
        TestWebService.syncBooking(1006);
        ContactBookingDetailsActivity activity = open(1006, 22);
        Intent next = emailThrough(activity, R.id.llEmail_Estimate);
        assertEquals(SendEmailActivity.class.getName(), next.getComponent().getClassName());
        send(next);
        JsonObject sent = service.store().where("outbox", "type", "estimate").get(0);
        // The id sent is the estimate's, 2001, not the booking's, and the attachment is named
        // EST-2001.
        assertEquals("2001", Json.str(sent, "id"));
        assertTrue(Json.str(sent, "attachment_full_path").endsWith("/documents/estimate/2001/estimate_EST-2001.html"));
    }

    /** The microphone not yet allowed: the customer's one number is called once it is. */
    @Test
    public void aCallToTheCustomerWaitsForTheMicrophone() throws Exception {
        // No RECORD_AUDIO is granted here, so the call tap only asks for it.
        ContactBookingDetailsActivity activity = open(1001, 21);
        MainApplication.isConnected = true;
        TestWebService.tapInView(activity.findViewById(R.id.tv_call));
        idle();
        // The request recorded by the shadow activity; its code and permissions are handed back
        // unchanged below.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The permission is granted before the result is delivered, so a check made after it finds
        // it held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClientActivity.class.getName(), next.getComponent().getClassName());
        // The customer's number, as ClientActivity receives it.
        assertEquals("+61 411 111 111", next.getStringExtra("phoneNumber"));
    }

    @Test
    public void aCallToTheCustomerConnectsAndIsLogged() throws Exception {
        // Both permissions are granted before the screen opens, so the tap starts the call screen
        // at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CALL_PHONE);
        ContactBookingDetailsActivity activity = open(1001, 21);
        MainApplication.isConnected = true;
        TestWebService.tapInView(activity.findViewById(R.id.tv_call));
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClientActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("+61 411 111 111", next.getStringExtra("phoneNumber"));
        // The customer answers, and the field worker hangs up: the call is logged.
        ClientActivity call = Robolectric.buildActivity(ClientActivity.class, next).setup().get();
        idle();
        // The hang-up tap is what finishes the screen and writes the log.
        TestWebService.tap(call.findViewById(R.id.ll_hang_up_call));
        idle();
        assertTrue(call.isFinishing());
        JsonObject log = service.store().table("call_logs").get(0).getAsJsonObject();
        // callee_id is the customer's id, 21, as a string.
        assertEquals("21", Json.str(log, "callee_id"));
        // The call sid recorded starts with "CA".
        assertTrue(Json.str(log, "call_sid").startsWith("CA"));
    }

    /** The call screen, left with Back and gone, is reopened from the ongoing-call notification; the customer hangs up. */
    @Test
    public void aCallReopenedFromItsNotificationClosesWhenTheCustomerHangsUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CALL_PHONE);
        ContactBookingDetailsActivity activity = open(1001, 21);
        MainApplication.isConnected = true;
        TestWebService.tapInView(activity.findViewById(R.id.tv_call));
        idle();
        // The controller is kept so that the screen's lifecycle can be driven by hand below.
        ActivityController<ClientActivity> first = Robolectric.buildActivity(ClientActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        idle();
        // The screen binds its service, which a device's binding answers, and is left with Back.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), TwilioKillNotificationsService.class),
                Robolectric.buildService(TwilioKillNotificationsService.class).create().get().onBind(null));
        // Back is pressed, then pause, stop and destroy are driven by hand, since Robolectric does
        // not run them on finish.
        first.get().onBackPressed();
        first.pause().stop().destroy();
        idle();
        // A tap on the ongoing-call notification.
        Notification ongoing = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
        // The screen is rebuilt from the intent saved in the notification's content PendingIntent,
        // as a tap would start it.
        ClientActivity call = Robolectric.buildActivity(ClientActivity.class, shadowOf(ongoing.contentIntent).getSavedIntent()).setup().get();
        idle();
        // The customer hangs up: Twilio tells the Call's listener that it ended.
        MainApplication.mTwilioConnection.disconnect();
        idle();
        assertTrue(call.isFinishing());
        // Exactly one call log is written, even though the screen was opened twice.
        assertEquals(1, service.store().table("call_logs").size());
    }

    @Test
    public void withoutFormAnswersOrAnEstimateNeitherIsOffered() throws Exception {
        // The company lets field workers send estimates (the flag HelloActivity brings after log-in).
        MainApplication.getLoginUser().setMobile_send_estimate_flag(true);
        ContactBookingDetailsActivity activity = open(1001, 21);
        View sheet = emailOptions(activity);
        // Without form answers and without an estimate, both options are gone, while the booking
        // preview stays.
        assertEquals(View.GONE, sheet.findViewById(R.id.llEmail_forms).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.llEmail_Estimate).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.llPreviewBooking).getVisibility());
    }
}
