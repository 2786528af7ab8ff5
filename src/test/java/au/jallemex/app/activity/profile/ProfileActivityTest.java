package au.jallemex.app.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimeZone;

import org.junit.After;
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
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.camera.CropImageActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.service.UploadImageService;
import au.jallemex.app.singleton.ProfileSignelton;
import server.Json;
import server.WebService;

/** C29: a logged-in contractor opens the profile and edits the bank details and custom fields, which the server keeps. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private static final String EMAIL = "sam.fieldworker@sparkle.example";
    private static final String PASSWORD = "Sam12345";

    private WebService service;
    private String deviceZone;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        ProfileSignelton.INSTANCE.setProfileResponse(null);
        TestWebService.logInContractor(EMAIL, PASSWORD);
        HelloActivity.saveProfileData();
    }

    @Test
    public void editedBankDetailsAndCustomFieldsAreStoredOnTheServer() throws Exception {
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = screen.get();
        TestWebService.waitForWork(8);
        assertNotNull(ProfileSignelton.INSTANCE.getProfileResponse());
        assertEquals("Jallemex v1.0(1)", ((TextView) profile.findViewById(R.id.app_version)).getText().toString());

        // The office has corrected the BSB meanwhile: a finger's pull on the profile brings it.
        JsonObject kept = Json.object(service.store().find("profiles", "user_id", 11), "contractor_info");
        kept.addProperty("bsb", "062111");
        MainApplication.isConnected = true;
        TestWebService.pull(profile.findViewById(R.id.srl_main_profile));
        TestWebService.waitForWork(4);
        // On a phone-sized screen, a finger on the bank card's BSB opens the bank details.
        TestWebService.tap(TestWebService.rowWithText(profile.getWindow().getDecorView(), "062111"));
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(UpdateBankActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<UpdateBankActivity> controller = Robolectric.buildActivity(UpdateBankActivity.class, next).setup();
        UpdateBankActivity bank = controller.get();
        ((EditText) bank.findViewById(R.id.et_bank_name)).setText("Harbour Bank");
        ((EditText) bank.findViewById(R.id.et_account_name)).setText("Sam Fieldworker");
        ((EditText) bank.findViewById(R.id.et_bsb)).setText("062000");
        ((EditText) bank.findViewById(R.id.et_account_number)).setText("12345678");
        bank.findViewById(R.id.tv_save).performClick();
        TestWebService.waitForWork(6);

        assertTrue(bank.isFinishing());
        assertEquals(1, shadowOf(bank).getResultCode());
        JsonObject info = Json.object(service.store().find("profiles", "user_id", 11), "contractor_info");
        assertEquals("Harbour Bank", Json.str(info, "bank_name"));
        assertEquals("Sam Fieldworker", Json.str(info, "account_name"));
        assertEquals("062000", Json.str(info, "bsb"));
        assertEquals("12345678", Json.str(info, "account_number"));
        // The shared profile the screens read shows the new details too.
        assertEquals("Harbour Bank", ProfileSignelton.INSTANCE.getProfileResponse().getContractorInfo().getBank_name());

        // Back on the profile, a finger on the custom-fields card (on the fields the company has) opens their editor.
        screen.pause().resume();
        TestWebService.tapInView(profile.findViewById(R.id.cv_custom_field));
        next = shadowOf(profile).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(UpdateCustomFieldActivity.class.getName(), next.getComponent().getClassName());
        UpdateCustomFieldActivity fields = Robolectric.buildActivity(UpdateCustomFieldActivity.class, next).setup().get();
        TestWebService.waitForWork(2);
        EditText police = fields.findViewById(R.id.et_value);
        assertEquals("Police check number", ((TextView) ((android.view.View) police.getParent()).findViewById(R.id.tv_label)).getText().toString());
        police.requestFocus();
        police.setText("NPC-4471");
        TestWebService.tap(fields.findViewById(R.id.tv_save));
        TestWebService.waitForWork(4);
        assertEquals(1, shadowOf(fields).getResultCode());
        // Saved, it shows on the profile's card, with the company's other field under it, both on the screen.
        shadowOf(profile).receiveResult(next, shadowOf(fields).getResultCode(), shadowOf(fields).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(TestWebService.rowWithText(profile.findViewById(R.id.cv_custom_field), "NPC-4471"));
        android.view.View label = profile.findViewById(R.id.customFieldLabel);
        label.requestRectangleOnScreen(new android.graphics.Rect(0, 0, label.getWidth(), label.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestWebService.onScreen(profile.findViewById(R.id.cv_custom_field), "NPC-4471"));
        assertTrue(TestWebService.onScreen(profile.findViewById(R.id.cv_custom_field), "T-shirt size"));
    }

    /** C29: a custom field corrected only in its letter case is saved so. */
    @Test
    public void aCustomFieldCorrectedInLetterCaseIsSaved() throws Exception {
        JsonObject sam = service.store().accounts(EMAIL).get(0).record;
        sam.add("custom_fields", JsonParser.parseString("[{\"id\": 502, \"attribute_id\": 502, \"attribute_name\": \"Police check number\", "
                + "\"attribute_type\": \"text_input\", \"attribute_values\": [{\"id\": 1, \"attribute_value_id\": \"0\", \"value\": \"npc-4471\"}]}]"));
        HelloActivity.saveProfileData();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestWebService.waitForWork(8);
        TestWebService.tapInView(profile.findViewById(R.id.cv_custom_field));
        Intent next = shadowOf(profile).getNextStartedActivity();
        UpdateCustomFieldActivity fields = Robolectric.buildActivity(UpdateCustomFieldActivity.class, next).setup().get();
        TestWebService.waitForWork(2);
        EditText police = fields.findViewById(R.id.et_value);
        assertEquals("npc-4471", police.getText().toString());
        police.requestFocus();
        police.setText("NPC-4471");
        TestWebService.tap(fields.findViewById(R.id.tv_save));
        TestWebService.waitForWork(4);
        assertEquals(1, shadowOf(fields).getResultCode());
        JsonObject saved = Json.array(sam, "custom_fields").get(0).getAsJsonObject();
        assertEquals("NPC-4471", Json.str(Json.array(saved, "attribute_values").get(0).getAsJsonObject(), "value"));
    }

    /** C29: the contact editor shows the stored mobile, and the time zone changes to the phone's. */
    @Test
    public void theContactEditorShowsTheStoredMobileAndTakesThePhonesTimeZone() throws Exception {
        // The phone is in Sydney (or Copenhagen), where the app started; the account in the company's other zone.
        String phone = service.store().zone().getId().equals("Australia/Sydney") ? "Europe/Copenhagen" : "Australia/Sydney";
        deviceZone = System.getProperty("user.timezone");
        System.setProperty("user.timezone", phone);
        MainApplication.deviceTimeZone = TimeZone.getTimeZone(phone);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestWebService.waitForWork(8);
        // The contacts card shows the stored mobile; a finger on it opens the editor.
        TestWebService.tap(TestWebService.rowWithText(profile.getWindow().getDecorView(), "+61 400 111 222"));
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(UpdateContactActivity.class.getName(), next.getComponent().getClassName());
        UpdateContactActivity contact = Robolectric.buildActivity(UpdateContactActivity.class, next).setup().get();
        TestWebService.waitForWork(2);
        assertNotNull(TestWebService.rowWithText(contact.getWindow().getDecorView(), "400 111 222"));
        // The time zone row, at the end, is scrolled to and tapped: it offers the phone's zone; Yes takes it.
        TestWebService.tapInView(contact.findViewById(R.id.activity_update_contact_tvTimezone));
        MainApplication.isConnected = true;
        TestWebService.tapInView(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes));
        // Waited for with the clock held: 3.5 s after the change the app restarts itself.
        TextView zone = contact.findViewById(R.id.activity_update_contact_tvTimezone);
        for (int i = 0; i < 40 && !zone.getText().toString().equals(phone); i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(phone, zone.getText().toString());
        assertEquals(phone, Json.str(service.store().accounts(EMAIL).get(0).record, "timezone"));
    }

    /** The phone's zone back; the signed-in user (whose zone the app's next start would take) gone. */
    @After
    public void tearDown() {
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        if (deviceZone != null) {
            System.setProperty("user.timezone", deviceZone);
        }
        TimeZone.setDefault(null);
    }

    /** C29: a picked photo, cropped, is saved and uploaded as the contractor's avatar. */
    @Test
    public void aCroppedPhotoBecomesTheAvatar() throws Exception {
        // The login's sync, as HelloActivity runs it: the company's flags say where profile photos are stored.
        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
        for (int i = 0; i < 40 && shadowOf(hello).getNextStartedActivity() == null; i++) {
            TestWebService.waitForWork(1);
        }
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap red = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestWebService.waitForWork(4);
        TestWebService.tap(profile.findViewById(R.id.iv_profile_image));
        Intent picker = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(profile).getNextStartedActivity();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        TestWebService.waitForWork(1);
        TestWebService.tap(cropper.findViewById(R.id.btn_done));
        assertTrue(cropper.isFinishing());
        shadowOf(profile).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // Android runs the upload the profile starts; Robolectric only records it.
        Intent upload;
        while ((upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (new ComponentName(profile, UploadImageService.class).equals(upload.getComponent())) {
                Robolectric.buildService(UploadImageService.class, upload).create().startCommand(0, 1);
            }
        }
        TestWebService.waitForWork(6);
        String avatar = Json.str(service.store().accounts(EMAIL).get(0).record, "avatar");
        assertNotNull(avatar);
        File stored = new File(System.getProperty("amplify.storage.dir", new File(System.getProperty("java.io.tmpdir"), "amplify-s3").getPath()), avatar);
        // The avatar is the picked (red) photo.
        Bitmap shown = BitmapFactory.decodeFile(stored.getPath());
        assertNotNull(stored.getPath(), shown);
        assertTrue(Color.red(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)) > 200);
        // The profile shows the avatar from its link, which opens the photo.
        String link = Utils.getLink(RequestWrapper.PROTOCOL_PATH, ProfileSignelton.INSTANCE.getProfileResponse().getUserProfileObject().getAvatar());
        assertEquals(link, 200, MainApplication.client.newCall(new okhttp3.Request.Builder().url(link).build()).execute().code());
    }
}
