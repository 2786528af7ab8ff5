/*
 * Robolectric tests that drive the profile screen and the editors it opens against a test web
 * service, then check what the service's store and the shared ProfileSignelton hold. setUp starts
 * the service, clears the stored user and the shared profile, logs the contractor in and saves the
 * profile and the service availability before any screen is built, so every test starts from the
 * same server data. The helpers row and add find a list's row by its text and tap its add button,
 * returning the intent it started. takePhoto and pickPhoto pass a photo back through the camera's
 * chain of results. Each test hands a started intent to a freshly built activity, fills it in,
 * saves, waits with waitForWork and reads the stored JSON through stored.
 */
package au.jallemex.app.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.activity.MultiPhotoSelectActivity;
import au.jallemex.app.annca.internal.ui.camera.Camera1Activity;
import au.jallemex.app.api.respone.profile.DeclarationOfEquipmentResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.singleton.ProfileSignelton;
import server.Json;
import server.WebService;

/**
 * C30, C31, C32: from the profile's tabs a contractor adds a licence and a piece of equipment, views
 * the company's operational areas and stops offering a service.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTabsTest {

    /**
     * The account logged in before each test; the assertions read stored records under user id 11
     * (see stored and the contractor_id check).
     */
    private static final String EMAIL = "sam.fieldworker@sparkle.example";
    private static final String PASSWORD = "Sam12345";

    /**
     * Set afresh by each setUp; its store is what the assertions read after the screens save.
     */
    private WebService service;

    @Before
    public void setUp() throws Exception {
        // Started first; the login and the profile save below come after it.
        service = TestWebService.start();
        // The stored user, the logged-in user and the singleton's profile are static or on disk,
        // so they are cleared here to keep one test's state out of the next.
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        ProfileSignelton.INSTANCE.setProfileResponse(null);
        TestWebService.logInContractor(EMAIL, PASSWORD);
        // Saves the profile before any ProfileActivity is built; tests that change the stored user
        // or profile call this again.
        HelloActivity.saveProfileData();
        // The services are stored on the device: this server's, none kept after the test.
        MainApplication.serviceAvailabilityItemDao.deleteBuilder().delete();
        HelloActivity.saveServiceAvailabilityData();
        // A static flag that the screens read; set here so the first screen built in a test starts
        // with the network up.
        MainApplication.isConnected = true;
    }

    @After
    public void tearDown() throws Exception {
        // Empties the service availability table again so the next test's setUp refills it only
        // from its own server.
        MainApplication.serviceAvailabilityItemDao.deleteBuilder().delete();
    }

    /** A tap, with the network up (the app's reachability probe may have turned it off). */
    private static void tap(View view) {
        // Set right before each click rather than once per test, because the flag can change
        // between taps.
        MainApplication.isConnected = true;
        view.performClick();
    }

    /** The row of list whose view textId reads text, scrolled to (waiting a little for the list to load). */
    private static View row(RecyclerView list, int textId, String text) throws InterruptedException {
        // Up to 10 passes over the adapter. Each pass scrolls to every position so its holder is
        // bound, idles the main looper 50 ms for layout and compares the text. Between passes
        // waitForWork(1) lets a list that is still loading fill; e.g. a 3-row list gets 30 scrolls
        // at most before the AssertionError.
        for (int round = 0; round < 10; round++) {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                // findViewHolderForAdapterPosition gives null for a position that is not laid out;
                // such a row is skipped in this pass and tried again in the next.
                TextView name = holder == null ? null : holder.itemView.findViewById(textId);
                // contentEquals compares characters against the shown CharSequence, so the match
                // does not depend on the text's CharSequence type.
                if (name != null && text.contentEquals(name.getText())) {
                    return holder.itemView;
                }
            }
            TestWebService.waitForWork(1);
        }
        throw new AssertionError("No row " + text);
    }

    /** Taps the add button of the list section headed title and returns the screen it starts. */
    private static Intent add(ProfileActivity profile, int listId, int titleId, int addId, int title) throws InterruptedException {
        // Finds the header row whose titleId text equals the string resource title and taps its
        // addId child; the result is null if the tap started no activity.
        tap(row(profile.findViewById(listId), titleId, profile.getString(title)).findViewById(addId));
        return shadowOf(profile).getNextStartedActivity();
    }

    /**
     * A photo taken with the app's camera, which addPhoto of screen opens: its shutter (the middle of its
     * gallery, shutter and quality buttons), OK on the preview, and the camera's answer back to screen.
     */
    private static void takePhoto(Activity screen, View addPhoto) {
        // The permissions are granted before the tap so that opening the camera needs no
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestWebService.tap(addPhoto);
        // The camera intent that the tap started is handed on, with screen, so the capture's
        // answer reaches screen.
        TestWebService.takePhoto(screen, shadowOf(screen).getNextStartedActivity());
    }

    /**
     * A photo picked from the phone's library through the app's camera, which addPhoto of screen opens: its gallery
     * button (the first of its gallery, shutter and quality buttons), the library's answer, photo, and the camera's
     * answer back to screen.
     */
    private static void pickPhoto(Activity screen, View addPhoto, android.net.Uri photo) {
        // The tap must start the camera activity; open is the intent answered on screen at the
        // end.
        TestWebService.tap(addPhoto);
        Intent open = shadowOf(screen).getNextStartedActivity();
        Camera1Activity camera = Robolectric.buildActivity(Camera1Activity.class, open).setup().get();
        // Reaches the gallery button by position: the content view's first child, then its second
        // child, then that child's second child, whose first child is tapped. A change to the
        // camera layout's nesting changes which view this picks.
        ViewGroup root = (ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
        TestWebService.tap(((ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(1)).getChildAt(0));
        Intent select = shadowOf(camera).getNextStartedActivity();
        MultiPhotoSelectActivity library = Robolectric.buildActivity(MultiPhotoSelectActivity.class, select).setup().get();
        // Results go back innermost first: the library's own picker is answered with RESULT_OK and
        // the photo, then the library's result goes to the camera, then the camera's result goes
        // to screen. Each step reads the result set by the step before it.
        shadowOf(library).receiveResult(shadowOf(library).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(photo));
        shadowOf(camera).receiveResult(select, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
        shadowOf(screen).receiveResult(open, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    /** A finger on photo opens the full viewer of screen, whose page draws it. */
    private static void assertViewerDraws(UpdateLicenceActivity screen, View photo) throws InterruptedException {
        // tapInView taps inside the view's bounds, not through performClick like tap.
        TestWebService.tapInView(photo);
        // Idling lets the fragment tagged imageView attach before the lookup; without it
        // findFragmentByTag gives null and the cast call throws.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog viewer = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("imageView")).getDialog();
        TestWebService.assertDrawsAPhoto(viewer.findViewById(R.id.pager), R.id.iv_display);
        // Dismissed so the viewer is not left over screen for the taps that follow.
        viewer.dismiss();
    }

    /** The attachment's link opens it. */
    private static void opens(String link) throws java.io.IOException {
        // The link is the assertion's message, so a failure shows which attachment did not open;
        // only status 200 passes.
        assertEquals(link, 200, MainApplication.client.newCall(new Request.Builder().url(link).build()).execute().code());
    }

    /**
     * The named array of the stored profile of user 11, e.g. "licences" or "working_hours".
     */
    private JsonArray stored(String list) {
        return Json.array(service.store().find("profiles", "user_id", 11), list);
    }

    @Test
    public void addedLicenceIsStoredAndListed() throws Exception {
        // The login's sync, as HelloActivity runs it: the company's flags say where licence photos are stored.
        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
        // Waits up to 40 rounds of waitForWork(1) for HelloActivity to start its next screen,
        // taken as the end of its sync.
        for (int i = 0; i < 40 && shadowOf(hello).getNextStartedActivity() == null; i++) {
            TestWebService.waitForWork(1);
        }
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Gives the profile's loads time to finish so the account list holds its section headers.
        TestWebService.waitForWork(8);
        Intent next = add(profile, R.id.main_profile_fragment_rvAccountDetails,
                R.id.row_recyclerview_my_account_tab_top_tvItemName, R.id.row_recyclerview_my_account_tab_top_llAddItem,
                R.string.licence_registration);
        assertEquals(UpdateLicenceActivity.class.getName(), next.getComponent().getClassName());

        UpdateLicenceActivity licence = Robolectric.buildActivity(UpdateLicenceActivity.class, next).setup().get();
        ((EditText) licence.findViewById(R.id.et_licence_type)).setText("HR");
        ((EditText) licence.findViewById(R.id.et_licence_number)).setText("NSW7654321");
        // Two photos of the licence, its front and back, taken with the app's camera: both show.
        takePhoto(licence, licence.findViewById(R.id.ll_add_photos));
        // A second capture, so the grid holds two photos, front and back.
        takePhoto(licence, licence.findViewById(R.id.ll_add_photos));
        // Idling lets the grid lay out both children before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.GridView photos = licence.findViewById(R.id.gv_images);
        assertEquals(2, photos.getChildCount());
        assertEquals("[img]", TestWebService.shown(photos.getChildAt(0), R.id.img).toString());
        assertEquals("[img]", TestWebService.shown(photos.getChildAt(1), R.id.img).toString());
        TestWebService.assertDrawsAPhoto(photos, R.id.img);
        // A finger on the first opens its full view, whose page draws it too.
        assertViewerDraws(licence, photos.getChildAt(0).findViewById(R.id.img));
        // A third, the first photo again, picked from the phone's library: its full view draws it too.
        String picked = android.provider.MediaStore.Images.Media.insertImage(licence.getContentResolver(), licence.mUrls.get(0).getPath(), "back", null);
        // picked is the content URI string for a copy of the first photo's file, from mUrls,
        // inserted into the media store; it becomes the library's answer.
        pickPhoto(licence, licence.findViewById(R.id.ll_add_photos), android.net.Uri.parse(picked));
        shadowOf(Looper.getMainLooper()).idle();
        // The picked photo is the grid's third child, index 2.
        assertViewerDraws(licence, photos.getChildAt(2).findViewById(R.id.img));
        tap(licence.findViewById(R.id.tv_save));
        TestWebService.waitForWork(6);

        assertTrue(licence.isFinishing());
        JsonArray licences = stored("licences");
        // The store holds one licence before the save (the next test's final checks show it), so
        // two means exactly one was added, at index 1.
        assertEquals(2, licences.size());
        JsonObject added = licences.get(1).getAsJsonObject();
        // type was never typed in; the stored "driver" comes from the screen or the server.
        assertEquals("driver", Json.str(added, "type"));
        assertEquals("NSW7654321", Json.str(added, "licence_number"));
        assertEquals("HR", Json.str(added, "licence_type"));
        // The licence screen's result goes back to the profile, after which the singleton holds
        // both licences.
        shadowOf(profile).receiveResult(next, shadowOf(licence).getResultCode(), shadowOf(licence).getResultIntent());
        assertEquals(2, ProfileSignelton.INSTANCE.getProfileResponse().getContractorLicence().size());
        // The new licence, listed first, links its photo, which opens.
        opens(ProfileSignelton.INSTANCE.getProfileResponse().getContractorLicence().get(0).getLicenceAttachments().get(0).getPath());
    }

    /** An agreement open when the profile is recreated (a rotation) still shows its text. */
    @Test
    public void anAgreementOpenOverARotationStillShowsItsText() throws Exception {
        // The controller is kept so the activity can be recreated later.
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class).setup();
        TestWebService.waitForWork(8);
        RecyclerView list = screen.get().findViewById(R.id.main_profile_fragment_rvAccountDetails);
        View agreement = null;
        // Stops at the first row whose name starts with the signed_at text. If no row matches,
        // agreement stays null and the tap below throws.
        for (int i = 0; agreement == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView name = holder == null ? null : holder.itemView.findViewById(R.id.row_recyclerview_my_account_tab_details_tvName);
            if (name != null && name.getText().toString().startsWith(screen.get().getString(R.string.signed_at))) {
                agreement = holder.itemView;
            }
        }
        tap(agreement.findViewById(R.id.row_recyclerview_my_account_tab_details_cvItem));
        TestWebService.waitForWork(8);
        // recreate destroys and rebuilds the activity as a configuration change does; the dialog
        // is looked up on the new instance by its fragment tag.
        ProfileActivity profile = screen.recreate().get();
        TestWebService.waitForWork(8);
        WebView page = ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("ContractorAgreementDialog")).getDialog()
                .findViewById(R.id.fragment_payments_terms_wv_payment_terms);
        // The WebView's last loadData payload is decoded from Base64 and then as UTF-8 before it
        // is searched for the agreement's title.
        assertTrue(new String(android.util.Base64.decode(shadowOf(page).getLastLoadData().data, android.util.Base64.DEFAULT), "UTF-8")
                .contains("Field worker agreement"));
    }

    @Test
    public void addedEquipmentIsStoredAndListed() throws Exception {
        // The extra childPosition 2 opens the profile so that the tools list looked up below is
        // present.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("childPosition", 2)).setup().get();
        TestWebService.waitForWork(8);
        // A new vehicle has a year picked from the start: no year error shows.
        Intent vehicle = add(profile, R.id.fragment_tools_tab_rvTools,
                R.id.row_recyclerview_all_tools_top_tvToolName, R.id.row_recyclerview_all_tools_top_llAddTool,
                R.string.vehicles);
        AddVehicleEquipmentActivity car = Robolectric.buildActivity(AddVehicleEquipmentActivity.class, vehicle).setup().get();
        // isShown is false when the view or any ancestor is hidden, so the check holds whether the
        // error view or its stub parent is hidden.
        assertFalse(car.findViewById(R.id.view_stub_vehicles_items_tvYearError).isShown());
        // Its photo button reads a word, as the equipment's does.
        assertEquals("[activity_add_vehicle_equipment_tvAddPhoto]", TestWebService.shown(car.getWindow().getDecorView(), R.id.activity_add_vehicle_equipment_tvAddPhoto).toString());
        assertEquals(car.getString(R.string.label_add_photos), ((TextView) car.findViewById(R.id.activity_add_vehicle_equipment_tvAddPhoto)).getText().toString());
        // Finished so the next add starts a separate screen and getNextStartedActivity returns the
        // equipment intent, not this one.
        car.finish();
        Intent next = add(profile, R.id.fragment_tools_tab_rvTools,
                R.id.row_recyclerview_all_tools_top_tvToolName, R.id.row_recyclerview_all_tools_top_llAddTool,
                R.string.equipment);
        assertEquals(AddVehicleEquipmentActivity.class.getName(), next.getComponent().getClassName());

        AddVehicleEquipmentActivity tools = Robolectric.buildActivity(AddVehicleEquipmentActivity.class, next).setup().get();
        // Neither progress bar shows before anything is saved.
        assertFalse(tools.findViewById(R.id.pb_save).isShown());
        assertFalse(tools.findViewById(R.id.pb_delete).isShown());
        ((EditText) tools.findViewById(R.id.view_stub_equipment_items_acetEqName)).setText("Carpet extractor");
        // A photo of it, taken with the app's camera.
        takePhoto(tools, tools.findViewById(R.id.activity_add_vehicle_equipment_tvAddPhoto));
        // The grid must draw the taken photo before the save.
        TestWebService.assertDrawsAPhoto(tools.findViewById(R.id.activity_add_vehicle_equipment_gvImages), R.id.img);
        tap(tools.findViewById(R.id.activity_add_vehicle_equipment_tvSave));
        TestWebService.waitForWork(6);

        assertTrue(tools.isFinishing());
        JsonArray equipment = stored("equipment");
        // One item was stored before, so the new one is at index 1, by name.
        assertEquals(2, equipment.size());
        assertEquals("Carpet extractor", Json.str(equipment.get(1).getAsJsonObject(), "equipment"));
        shadowOf(profile).receiveResult(next, shadowOf(tools).getResultCode(), shadowOf(tools).getResultIntent());
        assertEquals(2, ProfileSignelton.INSTANCE.getProfileResponse().getDeclarationOfEquipment().size());
        // The new equipment links its photo, which opens.
        DeclarationOfEquipmentResponse added = ProfileSignelton.INSTANCE.getProfileResponse().getDeclarationOfEquipment().get(1);
        assertEquals("Carpet extractor", added.getEquipment());
        opens(added.getAttachmentsEquipment().get(0).getPath());
    }

    @Test
    public void serviceSwitchedOffIsStoredAsNotOffered() throws Exception {
        // An employed field worker (not a general one) may switch services, as the company allows.
        service.store().find("users", "user_id", 11).addProperty("general_fieldworker", false);
        HelloActivity.saveProfileData();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("childPosition", 1)).setup().get();
        TestWebService.waitForWork(8);
        RecyclerView list = profile.findViewById(R.id.rv_services);
        // With the header folded away: the operational areas row opens the company's page of areas.
        ((AppBarLayout) profile.findViewById(R.id.appbar_profile)).setExpanded(false, false);
        TestWebService.waitForWork(1);
        tap(row(list, R.id.tv_text, profile.getString(R.string.view_area)));
        Intent areas = shadowOf(profile).getNextStartedActivity();
        // The URL last loaded in the areas screen's WebView is fetched with a separate
        // OkHttpClient; try-with-resources closes the response.
        String url = shadowOf((WebView) Robolectric.buildActivity(OperationalAreaActivity.class, areas).setup().get()
                .findViewById(R.id.wv_operational_area)).getLastLoadedUrl();
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertTrue(page.body().string().contains("<li>Sydney, NSW</li>"));
        }
        // The services are at the end of the tab.
        SwitchCompat offered = null;
        String name = null;
        // Up to 10 rounds: scroll to the last item, wait, then scan the attached children for a
        // checked and visible switch. The first one found is taken together with its row's name;
        // if none is found, assertNotNull fails.
        for (int round = 0; round < 10 && offered == null; round++) {
            TestWebService.waitForWork(1);
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            TestWebService.waitForWork(1);
            for (int i = 0; i < list.getChildCount() && offered == null; i++) {
                SwitchCompat s = list.getChildAt(i).findViewById(R.id.switch1);
                if (s != null && s.isChecked() && s.getVisibility() == View.VISIBLE) {
                    offered = s;
                    name = ((TextView) list.getChildAt(i).findViewById(R.id.txtNotificationsSetting)).getText().toString();
                }
            }
        }
        assertNotNull(offered);
        tap(offered);
        TestWebService.waitForWork(6);

        // Counts the contractor_services links of contractor 11 marked disabled; each must point
        // to the service named on the tapped row, and there must be exactly one.
        int disabled = 0;
        for (JsonElement l : service.store().table("contractor_services")) {
            JsonObject link = l.getAsJsonObject();
            if (Json.integer(link, "contractor_id") == 11 && Json.flag(link, "is_disabled")) {
                // The service is looked up by the link's service_id to compare its name with the
                // row's.
                JsonObject item = service.store().find("services", "service_id", Json.integer(link, "service_id"));
                assertEquals(name, Json.str(item, "service_name"));
                disabled++;
            }
        }
        assertEquals(1, disabled);
    }

    /** C32: once a service's switch has had its answer, no row of the services still spins. */
    @Test
    public void aSwitchedServiceLeavesNoRowSpinning() throws Exception {
        service.store().find("users", "user_id", 11).addProperty("general_fieldworker", false);
        HelloActivity.saveProfileData();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("childPosition", 1)).setup().get();
        TestWebService.waitForWork(8);
        RecyclerView list = profile.findViewById(R.id.rv_services);
        SwitchCompat offered = null;
        // The same search for a checked, visible switch as in the previous test, without its name.
        for (int round = 0; round < 10 && offered == null; round++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            TestWebService.waitForWork(1);
            for (int i = 0; i < list.getChildCount() && offered == null; i++) {
                SwitchCompat s = list.getChildAt(i).findViewById(R.id.switch1);
                if (s != null && s.isChecked() && s.getVisibility() == View.VISIBLE) {
                    offered = s;
                }
            }
        }
        tap(offered);
        TestWebService.waitForWork(6);
        // spinners gives what still spins in the list; its string "[]" means nothing does.
        assertEquals("[]", TestWebService.spinners(list).toString());
    }

    /** Rule of C32's working hours: a day must be picked before a period is saved for it. */
    @Test
    public void workingHoursAreSavedOnlyForAChosenDay() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("childPosition", 1)).setup().get();
        TestWebService.waitForWork(8);
        RecyclerView list = profile.findViewById(R.id.rv_services);
        // The first laid-out child of the services list holds the add-working-hour button.
        tap(list.getChildAt(0).findViewById(R.id.row_recyclerview_services_tab_top_llAddWorkingHour));
        TestWebService.waitForWork(1);
        // DialogWorkingHours, shown with the tag "".
        Dialog dialog = ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("")).getDialog();
        assertEquals(profile.getString(R.string.save), ((TextView) dialog.findViewById(R.id.tv_save)).getText().toString());
        // TestWebService.tap is used here, not the local tap, so the flag is set by hand first.
        MainApplication.isConnected = true;
        TestWebService.tap(dialog.findViewById(R.id.tv_save));
        TestWebService.waitForWork(2);
        // Saving with no day picked shows dayEmpty and stores nothing: the week still has its five
        // days.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dayEmpty).getVisibility());
        assertEquals(5, stored("working_hours").size());

        Spinner days = dialog.findViewById(R.id.sprWeekDays);
        // Position 0 of the day spinner is Sunday, which the week does not yet hold.
        assertEquals(profile.getString(R.string.sunday), days.getItemAtPosition(0));
        days.setSelection(0);
        TestWebService.waitForWork(1);
        tap(dialog.findViewById(R.id.tv_save));
        TestWebService.waitForWork(6);
        JsonArray week = stored("working_hours");
        // The new day is appended, so Sunday is the sixth entry, index 5.
        assertEquals(6, week.size());
        assertEquals(profile.getString(R.string.sunday), Json.str(week.get(5).getAsJsonObject(), "day"));
        // Its period takes an id no other day holds (Monday to Friday hold 1-5).
        assertEquals(6, Json.integer(Json.array(week.get(5).getAsJsonObject(), "period").get(0).getAsJsonObject(), "working_hours_id"));
    }

    /** C32: a day's hours opened and saved unchanged keep their times (Monday is 08:00-17:00). */
    @Test
    public void savingADayUnchangedKeepsItsHours() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("childPosition", 1)).setup().get();
        TestWebService.waitForWork(8);
        // The Monday row is found by its tv_day text; tapping it opens the hours dialog on that
        // day.
        tap(row(profile.findViewById(R.id.rv_services), R.id.tv_day, "Monday"));
        TestWebService.waitForWork(1);
        Dialog dialog = ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("")).getDialog();
        tap(dialog.findViewById(R.id.tv_save));
        TestWebService.waitForWork(6);
        JsonObject monday = null;
        // Keeps the period of the last Monday entry found.
        for (JsonElement day : stored("working_hours")) {
            if ("Monday".equals(Json.str(day.getAsJsonObject(), "day"))) {
                monday = Json.array(day.getAsJsonObject(), "period").get(0).getAsJsonObject();
            }
        }
        // Only hours and minutes are compared, so a stored value such as 08:00:00 still matches.
        assertEquals("08:00", Json.str(monday, "start_time").substring(0, 5));
        assertEquals("17:00", Json.str(monday, "end_time").substring(0, 5));
    }

    /**
     * Rules of C30: an owner needs a name and a mobile, a licence its number, an insurance its type and
     * dates; nothing is sent without. A new one has nothing to delete, and no error shows before a save.
     */
    @Test
    public void ownerAndLicenceNeedTheirRequiredFields() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestWebService.waitForWork(8);
        Intent next = add(profile, R.id.main_profile_fragment_rvAccountDetails,
                R.id.row_recyclerview_my_account_tab_top_tvItemName, R.id.row_recyclerview_my_account_tab_top_llAddItem,
                R.string.owner);
        UpdateOwnerEmployeeActivity owner = Robolectric.buildActivity(UpdateOwnerEmployeeActivity.class, next).setup().get();
        // Each view's resource entry name is the message, so a failure names the view that showed.
        for (int id : new int[]{R.id.tv_delete, R.id.pb_delete, R.id.pb_save, R.id.tv_error_number, R.id.tv_error_city_state}) {
            assertFalse(owner.getResources().getResourceEntryName(id), owner.findViewById(id).isShown());
        }
        tap(owner.findViewById(R.id.tv_save));
        TestWebService.waitForWork(2);
        assertEquals(profile.getString(R.string.name_is_required),
                String.valueOf(((TextInputLayout) owner.findViewById(R.id.tin_first_name)).getError()));
        // The mobile error may hold more text; only containing the required message is checked.
        assertTrue(((TextView) owner.findViewById(R.id.tv_error_number)).getText().toString()
                .contains(profile.getString(R.string.enter_at_least_1_mobile)));
        assertFalse(owner.isFinishing());

        // Built directly with isNew, not through the profile, to check only the licence number
        // rule.
        UpdateLicenceActivity licence = Robolectric.buildActivity(UpdateLicenceActivity.class,
                new Intent().putExtra("isNew", true)).setup().get();
        ((EditText) licence.findViewById(R.id.et_licence_type)).setText("C");
        tap(licence.findViewById(R.id.tv_save));
        TestWebService.waitForWork(2);
        assertEquals(profile.getString(R.string.required),
                String.valueOf(((TextInputLayout) licence.findViewById(R.id.til_licence_number)).getError()));
        assertFalse(licence.isFinishing());

        UpdateInsuranceActivity insurance = Robolectric.buildActivity(UpdateInsuranceActivity.class,
                new Intent().putExtra("isNew", true)).setup().get();
        // The three insurance errors, hidden at first and all shown after a save with only the
        // number filled in.
        int[] errors = {R.id.activity_update_insurance_tvTypeError, R.id.activity_update_insurance_tvStartDateError,
                R.id.activity_update_insurance_tvEndDateError};
        for (int id : new int[]{errors[0], errors[1], errors[2], R.id.tv_delete_insurance, R.id.pb_delete, R.id.pb_save}) {
            assertFalse(insurance.getResources().getResourceEntryName(id), insurance.findViewById(id).isShown());
        }
        ((EditText) insurance.findViewById(R.id.et_insurance_number)).setText("POL-1");
        // The insurance save is tapped inside its bounds, without the network flag set by the
        // local tap.
        TestWebService.tapInView(insurance.findViewById(R.id.tv_save));
        for (int id : errors) {
            assertTrue(insurance.findViewById(id).isShown());
        }
        assertEquals("Please select the insurance type", ((TextView) insurance.findViewById(errors[0])).getText().toString());
        assertFalse(insurance.isFinishing());
        // The store is unchanged by the three refused saves: no owners, and one licence and one
        // insurance as before.
        assertEquals(0, stored("owners").size());
        assertEquals(1, stored("licences").size());
        assertEquals(1, stored("insurance").size());
    }

    /** C30: an owner whose name has three words is saved again with all of them. */
    @Test
    public void anOwnersWholeNameIsKeptWhenEdited() throws Exception {
        // The owner is added straight to the stored array and the profile saved again, so the
        // editor opened with owner_id 1 loads this three-word name.
        stored("owners").add(Json.obj("contractor_owner_id", 1, "name", "Ann Marie Smith", "mobile1", "+61 400 000 001",
                "state", "NSW", "city_id", 1, "city_name", "Sydney", "country_id", 13));
        HelloActivity.saveProfileData();
        UpdateOwnerEmployeeActivity owner = Robolectric.buildActivity(UpdateOwnerEmployeeActivity.class,
                new Intent().putExtra("owner_id", 1)).setup().get();
        TestWebService.waitForWork(4);
        tap(owner.findViewById(R.id.tv_save));
        TestWebService.waitForWork(4);
        // The unchanged owner saves and the screen finishes; the stored name must still hold all
        // three words.
        assertTrue(owner.isFinishing());
        assertEquals("Ann Marie Smith", Json.str(stored("owners").get(0).getAsJsonObject(), "name"));
    }

    /** C30: a licence whose photo fails to go up (the storage out of reach) can be saved again or left. */
    @Test
    public void aLicenceWhosePhotoFailsToUploadCanBeSavedAgainOrLeft() throws Exception {
        UpdateLicenceActivity licence = Robolectric.buildActivity(UpdateLicenceActivity.class,
                new Intent().putExtra("isNew", true)).setup().get();
        ((EditText) licence.findViewById(R.id.et_licence_type)).setText("HR");
        ((EditText) licence.findViewById(R.id.et_licence_number)).setText("NSW7654321");
        takePhoto(licence, licence.findViewById(R.id.ll_add_photos));
        // The save and its wait run while uploads fail; the lambda returns null.
        TestWebService.withUploadsFailing(() -> {
            tap(licence.findViewById(R.id.tv_save));
            TestWebService.waitForWork(2);
            return null;
        });
        // After the failed upload the save button is enabled again and its progress bar hidden, so
        // the user can retry.
        assertTrue(licence.findViewById(R.id.tv_save).isEnabled());
        assertFalse(licence.findViewById(R.id.pb_save).isShown());
        // Going back finishes the screen, and the store still holds only the one licence.
        licence.onBackPressed();
        assertTrue(licence.isFinishing());
        assertEquals(1, stored("licences").size());
    }

    /** C29: a photo picked from the gallery is cropped (the crop screen's Done) and goes up as the avatar. */
    @Test
    public void aPickedPhotoIsCroppedAndUploadedAsTheAvatar() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        tap(profile.findViewById(R.id.iv_profile_image));
        // getNextStartedActivityForResult gives the intent the profile started; the same intent is
        // the one answered below.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        java.io.File photo = new java.io.File(profile.getCacheDir(), "picked.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            // A 400 by 300 PNG, written to the cache so the pick result can point to it by file
            // URI.
            android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        Intent cropIntent = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The crop screen is built visible and idled before Done is tapped.
        au.jallemex.app.camera.CropImageActivity crop = Robolectric.buildActivity(au.jallemex.app.camera.CropImageActivity.class, cropIntent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        TestWebService.tap(crop.findViewById(R.id.btn_done));
        assertTrue(crop.isFinishing());
        shadowOf(profile).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // The crop result makes the profile start the upload as a service; the intent's extras
        // must carry location 2 and the cropped image's URI, which equals the crop screen's result
        // data.
        Intent upload = shadowOf(profile).getNextStartedService();
        assertEquals(2, upload.getIntExtra("UploadImageLocation", 0));
        assertEquals(shadowOf(crop).getResultIntent().getData().toString(), upload.getStringExtra("image_uri"));
    }
}

