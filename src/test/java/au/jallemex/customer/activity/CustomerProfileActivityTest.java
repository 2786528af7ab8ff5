/*
 * Robolectric tests of the customer profile area, run against the in-process test web service:
 * setUp logs a fixed customer in through RequestWrapper.loginCustomer and stores the reply with
 * LoginActivity.setPreferenceData, and each test then builds CustomerProfileActivity and drives it
 * by taps. A screen started by a tap is caught with getNextStartedActivity and built from that
 * intent; results travel back through direct onActivityResult or receiveResult calls. Because
 * replies are handled off the main thread, settle alternates real sleeps with main-looper idling
 * before each assertion. Outcomes are checked on screen and in the server store's customers,
 * customer_addresses and business_profiles tables. MainApplication.isConnected is set true before
 * each step that must reach the server.
 */
package au.jallemex.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.inspector.WindowInspector;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.time.Duration;

import okhttp3.FormBody;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import au.jallemex.app.TestWebService;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.CustomerLoginResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.service.UploadImageService;
import dk.waxing.app.R;
import server.Json;
import server.WebService;

/** U21: the customer opens their profile, edits their name and sees it saved. */
@RunWith(RobolectricTestRunner.class)
public class CustomerProfileActivityTest {

    /**
     * The server whose store() the tests read to see what the app actually saved.
     */
    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        // Both the stored user row and the in-memory logged-in user are cleared, so the login
        // below starts from nothing.
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        FormBody.Builder body = new FormBody.Builder();
        body.add("password", "Chris12345");
        body.add("email", "chris.customer@sparkle.example");
        // The login call returns the reply body directly, which the app's shared Gson turns into a
        // CustomerLoginResponse.
        CustomerLoginResponse login = MainApplication.gson.fromJson(RequestWrapper.loginCustomer(body), CustomerLoginResponse.class);
        // A set-up LoginActivity serves as the context under which the login reply is written to
        // the app's preferences.
        LoginActivity.setPreferenceData(Robolectric.buildActivity(LoginActivity.class).setup().get(), login);
        // Four rounds give about 1 s of real time and 2 s of looper time for work started by
        // storing the login.
        settle(4);
        MainApplication.isConnected = true;
    }

    /**
     * Each round sleeps 250 ms of wall time so background requests can answer, then idles the main
     * looper 500 ms so callbacks they post, and delayed messages due within that span, run.
     * Example: settle(6) is about 1.5 s real and 3 s on the looper; larger counts follow steps
     * that call the server.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** Opens the profile and, from it, the edit screen. */
    private CustomerEditProfileActivity openEditor(CustomerProfileActivity profile) throws InterruptedException {
        // The edit tap is made with the app marked online.
        MainApplication.isConnected = true;
        TestWebService.tapInView(profile.tv_edit_profile);
        Intent edit = shadowOf(profile).getNextStartedActivity();
        assertEquals(CustomerEditProfileActivity.class.getName(), edit.getComponent().getClassName());
        // The editor is built from the intent the profile started, so it receives the same extras.
        CustomerEditProfileActivity editor = Robolectric.buildActivity(CustomerEditProfileActivity.class, edit).setup().get();
        // Six rounds let the editor fill its fields from the profile data before a test reads
        // them.
        settle(6);
        return editor;
    }

    /** Opens the profile and, from it, the saved addresses. */
    private static SavedAddressesActivity openSavedAddresses() throws InterruptedException {
        // The profile is settled before the tap so its rows are loaded and the saved-addresses row
        // responds.
        CustomerProfileActivity profile = Robolectric.buildActivity(CustomerProfileActivity.class).setup().get();
        settle(6);
        MainApplication.isConnected = true;
        TestWebService.tapInView(profile.ll_saved_addresses);
        // The tap's started intent builds the addresses screen directly; getNextStartedActivity
        // would return null if the tap started nothing.
        SavedAddressesActivity saved = Robolectric.buildActivity(SavedAddressesActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        settle(6);
        return saved;
    }

    @Test
    public void customerEditsTheirNameFromTheProfile() throws Exception {
        CustomerProfileActivity profile = Robolectric.buildActivity(CustomerProfileActivity.class).setup().get();
        settle(8);
        // The shown name is the first and last name joined by a space, both from the server's
        // record of this customer.
        assertEquals("Chris Customer", profile.tv_customer_name.getText().toString());
        assertTrue(profile.tv_contacts.getText().toString(), profile.tv_contacts.getText().toString().contains("chris.customer@sparkle.example"));
        // No avatar yet: its spot, the way into the avatar sheet, shows the add-avatar picture.
        assertNotNull(profile.iv_avatar.getDrawable());
        // getCreatedFromResId identifies which drawable resource filled the avatar, proving the
        // placeholder picture rather than a loaded photo.
        assertEquals(R.drawable.ic_add_profile_avatar, shadowOf(profile.iv_avatar.getDrawable()).getCreatedFromResId());

        CustomerEditProfileActivity editor = openEditor(profile);
        assertEquals("Chris", editor.ed_first_name.getText().toString());
        // Before Save is tapped no save spinner shows.
        assertEquals("[]", TestWebService.shown(editor.getWindow().getDecorView(), R.id.pb_save).toString());
        editor.ed_first_name.setText("Christopher");
        MainApplication.isConnected = true;
        TestWebService.tapInView(editor.tv_save);
        settle(8);

        // isFinishing is the sign the save went through; a refused save leaves the editor open, as
        // the empty-name test checks.
        assertTrue(editor.isFinishing());
        // The server keeps the first name under first_name1 in the customers row with customer_id
        // 21.
        assertEquals("Christopher", Json.str(service.store().find("customers", "customer_id", 21), "first_name1"));
        // Results are not routed between activities built separately, so the editor's result
        // intent is handed to the profile by hand, with result code 22.
        profile.onActivityResult(CustomerProfileActivity.REQUEST_EDIT_PROFILE, 22, shadowOf(editor).getResultIntent());
        settle(2);
        // The profile rebuilt its name line from the edited first name and the unchanged last
        // name.
        assertEquals("Christopher Customer", profile.tv_customer_name.getText().toString());
    }

    /** The middle of the profile's avatar as the screen draws it. */
    private static int avatarMiddle(CustomerProfileActivity profile) {
        // createBitmap throws on a zero width or height, so this needs the avatar already laid
        // out; the centre pixel is then read from the bitmap the view drew.
        Bitmap drawn = Bitmap.createBitmap(profile.iv_avatar.getWidth(), profile.iv_avatar.getHeight(), Bitmap.Config.ARGB_8888);
        profile.iv_avatar.draw(new Canvas(drawn));
        return drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
    }

    /**
     * U21: a photo taken with the camera from the avatar's sheet, cropped, shows on the profile at once in place of
     * the previous avatar, and is stored on the server as the avatar.
     */
    @Test
    public void anAvatarTakenWithTheCameraIsStored() throws Exception {
        // The previous avatar: a white photo the server serves, its link in the app's settings.
        File previous = TestWebService.previousAvatar();
        // The avatar link is the server's file path plus files/ and the file's name, so the
        // profile loads the white image from the test server.
        RuntimeEnvironment.getApplication().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE).edit()
                .putString("avatar", RequestWrapper.FILE_PATH + "files/" + previous.getName()).commit();
        ActivityController<CustomerProfileActivity> screen = Robolectric.buildActivity(CustomerProfileActivity.class).setup();
        CustomerProfileActivity profile = screen.get();
        settle(6);
        // A white centre shows the previous image, not the placeholder, is drawn.
        assertEquals("the previous avatar, drawn", Color.WHITE, avatarMiddle(profile));
        // Camera and storage permissions are granted before the avatar tap so the sheet's
        // take-photo choice can go ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestWebService.tap(profile.iv_avatar);
        settle(1);
        // The avatar sheet is a DialogFragment looked up by its tag; its dialog holds the
        // take-photo row.
        DialogFragment sheet = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("UpdateCustomerAvatarDialog");
        TestWebService.tapInView(sheet.getDialog().findViewById(R.id.ll_takePhoto));
        TestWebService.takePhoto(profile, shadowOf(profile).getNextStartedActivity());
        settle(1);
        MainApplication.isConnected = true;
        // Services started so far are cleared, so the next started service read below can only
        // come from handling the cropped photo.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Cropped, the photo comes back to the profile, which resumes: it shows the photo taken (black), as yet not uploaded.
        TestWebService.cropTheTakenPhoto(screen);
        // The crop's result reaches the profile, then resume runs as it would on returning to the
        // screen.
        screen.resume();
        settle(4);
        // The message carries the drawn pixel in hex so a failure shows which colour was drawn
        // instead of black.
        assertEquals("the new avatar, drawn: " + Integer.toHexString(avatarMiddle(profile)), Color.BLACK, avatarMiddle(profile));
        // Started services are recorded, not run; reading the next one proves the crop triggered
        // an upload.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("the cropped photo was not uploaded", upload);
        // The recorded upload intent is run by hand: create, then startCommand with flags 0 and
        // start id 1.
        Robolectric.buildService(UploadImageService.class, upload).create().startCommand(0, 1);
        settle(8);
        String avatar = Json.str(service.store().find("customers", "customer_id", 21), "customer_avatar");
        // String.valueOf keeps the failure message printable when the stored avatar is null.
        assertTrue(String.valueOf(avatar), avatar != null && avatar.contains("/files/"));
    }

    @Test
    public void customerDeletesASavedAddress() throws Exception {
        // Each row is one stored address, with a last row for adding one.
        SavedAddressesActivity saved = openSavedAddresses();
        // The work address, then the row that adds one.
        assertEquals(2, saved.rv_saved_addresses.getAdapter().getItemCount());
        View work = saved.rv_saved_addresses.findViewHolderForAdapterPosition(0).itemView;
        TestWebService.tap(work.findViewById(R.id.tv_address));
        settle(2);
        // Tapping an address opens a dialog under this tag, which holds the delete row.
        DialogFragment dialog = (DialogFragment) saved.getSupportFragmentManager().findFragmentByTag("CustomerMissingAddressForNewBookingDialog");
        TestWebService.tapInView(dialog.getDialog().findViewById(R.id.ll_delete));
        settle(2);
        MainApplication.isConnected = true;
        // The delete is confirmed through the positive button of the last AlertDialog shown.
        TestWebService.tap(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        settle(6);

        // The server table is empty after the delete, and the list keeps only the add row.
        assertEquals(0, service.store().table("customer_addresses").size());
        assertEquals(1, saved.rv_saved_addresses.getAdapter().getItemCount());
    }

    /** U21: a new saved address is found by typing in the map's search; the map shows the picked point's street address, and confirming it saves the address with its street and suburb. */
    @Test
    public void customerFindsANewSavedAddressBySearch() throws Exception {
        SavedAddressesActivity saved = openSavedAddresses();
        // Position 1 is the add row that follows the single stored address.
        TestWebService.tap(saved.rv_saved_addresses.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rl_add_more_address));
        Intent onMap = shadowOf(saved).getNextStartedActivity();
        SearchAddressOnMapActivity map = Robolectric.buildActivity(SearchAddressOnMapActivity.class, onMap).setup().get();
        settle(4);
        // Nothing is being confirmed yet: no spinner by Confirm address.
        assertEquals("[]", TestWebService.spinners(map.getWindow().getDecorView()).toString());
        // The title box over the map starts the address search screen.
        TestWebService.tap(map.findViewById(R.id.cv_address_title_box));
        Intent search = shadowOf(map).getNextStartedActivity();
        SearchAddressActivity searching = Robolectric.buildActivity(SearchAddressActivity.class, search).setup().get();
        MainApplication.isConnected = true;
        ((EditText) searching.findViewById(R.id.ed_search_address)).setText("Vesterbrogade");
        settle(4);
        // rowWithText finds the view carrying that text in the search results, or null.
        View found = TestWebService.rowWithText(searching.getWindow().getDecorView(), "Tivoli Gardens");
        assertNotNull("the search listed no place", found);
        TestWebService.tap(found);
        settle(4);
        assertTrue(searching.isFinishing());
        // receiveResult delivers the search screen's result code and intent to the map under the
        // request intent that started the search.
        shadowOf(map).receiveResult(search, shadowOf(searching).getResultCode(), shadowOf(searching).getResultIntent());
        settle(4);
        // The map shows the street address of the picked point.
        assertEquals("Vesterbrogade 3, 1630 København V, Denmark", ((TextView) map.findViewById(R.id.tv_main_location)).getText().toString());
        // The row count before confirming is where the new row is expected: stored rows are
        // appended, so it is read at that index below.
        int before = service.store().table("customer_addresses").size();
        MainApplication.isConnected = true;
        TestWebService.tap(map.findViewById(R.id.rl_confirm_address));
        settle(6);
        assertTrue("the picked point wasn't confirmed", map.isFinishing());
        JsonObject stored = service.store().table("customer_addresses").get(before).getAsJsonObject();
        // Street and suburb are joined by a space, so both fields are checked in one comparison.
        assertEquals("Vesterbrogade København", Json.str(stored, "street_address") + " " + Json.str(stored, "suburb"));
    }

    /** U21: a saved property opens for editing from the profile; nothing is being saved or deleted yet. */
    @Test
    public void aSavedPropertyOpensForEditing() throws Exception {
        CustomerProfileActivity profile = Robolectric.buildActivity(CustomerProfileActivity.class).setup().get();
        settle(8);
        MainApplication.isConnected = true;
        // The property row is found by its name text and tapped to open the edit screen.
        TestWebService.tapInView(TestWebService.rowWithText(profile.getWindow().getDecorView(), "Market Street apartment"));
        CustomerEditPropertiesActivity editor = Robolectric.buildActivity(CustomerEditPropertiesActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        settle(6);
        // No progress spinner shows: nothing is being saved or deleted.
        assertEquals("[]", TestWebService.spinners(editor.getWindow().getDecorView()).toString());
        // It is titled "Edit" and its name; each field's row is as tall as its words: all three show on the screen.
        assertEquals("Edit Market Street apartment", ((TextView) editor.findViewById(R.id.tv_toolbar_title)).getText().toString());
        // onScreen checks the Pets field lies within the visible screen.
        assertTrue(TestWebService.onScreen(editor.getWindow().getDecorView(), "Pets"));
    }

    @Test
    public void aNameLeftEmptyIsNotSaved() throws Exception {
        CustomerProfileActivity profile = Robolectric.buildActivity(CustomerProfileActivity.class).setup().get();
        settle(6);
        CustomerEditProfileActivity editor = openEditor(profile);
        // An empty first name is the case being tested.
        editor.ed_first_name.setText("");
        MainApplication.isConnected = true;
        TestWebService.tapInView(editor.tv_save);
        settle(4);

        // String.valueOf turns a null error into "null", so the assertion fails plainly if no
        // error was set.
        assertEquals(editor.getString(R.string.required), String.valueOf(editor.til_first_name.getError()));
        assertFalse(editor.isFinishing());
        // The server still holds the earlier first name: the refused save sent nothing.
        assertEquals("Chris", Json.str(service.store().find("customers", "customer_id", 21), "first_name1"));
    }

    /** U21: a business profile is refused without its company name, then saved with an address picked from the suggestions typed for, whose region the state list selects. */
    @Test
    public void aBusinessProfileNeedsACompanyNameAndGetsItsAddressBySearch() throws Exception {
        CustomerProfileActivity profile = Robolectric.buildActivity(CustomerProfileActivity.class).setup().get();
        settle(6);
        MainApplication.isConnected = true;
        TestWebService.tapInView(profile.tv_add_business_profile);
        CustomerPersonalBusinessProfileActivity business = TestWebService.inFront(Robolectric.buildActivity(
                CustomerPersonalBusinessProfileActivity.class, shadowOf(profile).getNextStartedActivity()).setup());
        settle(6);
        // A new profile: no spinner, error words or delete button yet; the city row says what it is.
        assertEquals("[]", TestWebService.shown(business.getWindow().getDecorView(), R.id.rl_progress_bar, R.id.tv_industry_error,
                R.id.tv_city_error, R.id.tv_state_error, R.id.tv_delete_profile).toString());
        // The city row's hint is the city label string.
        assertEquals(business.getString(R.string.label_city), String.valueOf(((TextView) business.findViewById(R.id.tv_city)).getHint()));
        // The row count before saving; the save that succeeds adds its row at this index.
        int before = service.store().table("business_profiles").size();
        MainApplication.isConnected = true;
        // Saving with no company name must be refused locally.
        TestWebService.tap(business.tv_save);
        settle(4);
        assertEquals(business.getString(R.string.required), String.valueOf(business.til_company_name.getError()));
        assertFalse(business.isFinishing());
        // The refused save left the table untouched.
        assertEquals(before, service.store().table("business_profiles").size());

        business.ed_company_name.setText("Harbour Cafe");
        EditText address = business.findViewById(R.id.autoCompleteTextView);
        TestWebService.tapInView(address);
        address.setText("Nyhavn");
        settle(4);
        View found = null;
        // The suggestion list drops down in a popup window outside the activity's view tree, so
        // every window root is searched; the ternary keeps the first match and skips later
        // searches.
        for (View window : WindowInspector.getGlobalWindowViews()) {
            found = found != null ? found : TestWebService.rowWithText(window, "Nyhavn 17, Nyhavn 17, 1051 København K, Denmark");
        }
        assertNotNull("no suggestion dropped down", found);
        TestWebService.tap(found);
        settle(6);
        // Picking the suggestion selected the region in the state list.
        assertEquals("Hovedstaden", ((Spinner) business.findViewById(R.id.spr_states)).getSelectedItem());
        MainApplication.isConnected = true;
        TestWebService.tap(business.tv_save);
        settle(6);
        assertTrue("the business profile wasn't saved", business.isFinishing());
        JsonObject stored = service.store().table("business_profiles").get(before).getAsJsonObject();
        // Name, street number, street, city and state are joined into one string so a single
        // comparison checks all five.
        assertEquals("Harbour Cafe: 17 Nyhavn, København, Hovedstaden", Json.str(stored, "business_name") + ": " + Json.str(stored, "street_number")
                + " " + Json.str(stored, "street_address") + ", " + Json.str(stored, "city") + ", " + Json.str(stored, "state"));

        // Reopened from the profile's list, it keeps its Danish region.
        profile.onActivityResult(CustomerProfileActivity.REQUEST_ADD_BUSINESS_PROFILE, 55, shadowOf(business).getResultIntent());
        settle(4);
        MainApplication.isConnected = true;
        // The profile's list shows the business profile by its label; tapping that row reopens it.
        TestWebService.tapInView(TestWebService.rowWithText(profile.getWindow().getDecorView(), profile.getString(R.string.business_profile)));
        CustomerPersonalBusinessProfileActivity reopened = TestWebService.inFront(Robolectric.buildActivity(
                CustomerPersonalBusinessProfileActivity.class, shadowOf(profile).getNextStartedActivity()).setup());
        settle(6);
        // Reopened, the state list selects the stored region again.
        assertEquals("Hovedstaden", ((Spinner) reopened.findViewById(R.id.spr_states)).getSelectedItem());

        // Its region kept under a name the list doesn't hold (Syddanmark's full name): reopened, no other region is
        // shown in its place, and a save asks for the region instead of taking another.
        stored.addProperty("state", "Region Syddanmark");
        // The stored state now names a region the list does not hold.
        MainApplication.isConnected = true;
        TestWebService.tapInView(TestWebService.rowWithText(profile.getWindow().getDecorView(), profile.getString(R.string.business_profile)));
        CustomerPersonalBusinessProfileActivity renamed = TestWebService.inFront(Robolectric.buildActivity(
                CustomerPersonalBusinessProfileActivity.class, shadowOf(profile).getNextStartedActivity()).setup());
        settle(6);
        // An empty selection shows no region matched instead of a neighbouring one.
        assertEquals("", ((Spinner) renamed.findViewById(R.id.spr_states)).getSelectedItem());
        MainApplication.isConnected = true;
        TestWebService.tap(renamed.tv_save);
        settle(6);
        // The save showed the state error instead of taking another region.
        assertTrue(TestWebService.shown(renamed.getWindow().getDecorView(), R.id.tv_state_error).toString().contains("tv_state_error"));
        // The stored state is unchanged, so nothing was written.
        assertEquals("Region Syddanmark", Json.str(service.store().table("business_profiles").get(before).getAsJsonObject(), "state"));
    }
}
