/*
 * Runs the post-login download on a worker thread, then moves on to the next screen on the UI
 * thread. The save methods are called one after another in a fixed order, and each one catches its
 * own exceptions so that one failed set does not stop the rest. They share several things: the
 * logged-in User from MainApplication, the DAOs and table helpers, and static file paths in
 * RequestWrapper and Constants. They also share the "COUNT" preferences, which
 * saveFirstBookingsPage writes and saveUpdatedBooking and GetDataByCount read. Because
 * saveUpdatedBooking reads "last_request", it depends on the first booking page having set that
 * flag correctly.
 */
package au.jallemex.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import au.jallemex.app.R;
import au.jallemex.app.Utils.ConnectionDetector;
import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingStatusCountResponse;
import au.jallemex.app.api.respone.CitiesApplySalesTaxResponse;
import au.jallemex.app.api.respone.ComplaintTypesRespones;
import au.jallemex.app.api.respone.ContractorServicesResponse;
import au.jallemex.app.api.respone.FormsQuestionResponse;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.api.respone.GetAllPropertyTypeResponse;
import au.jallemex.app.api.respone.GetAllUnavailablesResponse;
import au.jallemex.app.api.respone.GetBookingStatusResponse;
import au.jallemex.app.api.respone.GetFlagsResponse;
import au.jallemex.app.api.respone.NotificationResponse;
import au.jallemex.app.api.respone.PaymentTypesResponse;
import au.jallemex.app.api.respone.RejectQuestionsResposne;
import au.jallemex.app.api.respone.ServiceAvailabilityResponse;
import au.jallemex.app.api.respone.WeatherForecastResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllNotification;
import au.jallemex.app.db.table.AllPropertyType;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.db.table.BookingStatusCount;
import au.jallemex.app.db.table.CitiesApplySalesTax;
import au.jallemex.app.db.table.ComplaintType;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ContractorServicesCategories;
import au.jallemex.app.db.table.PaymentType;
import au.jallemex.app.db.table.QuestionForms;
import au.jallemex.app.db.table.RejectQuestions;
import au.jallemex.app.db.table.RejectedOptions;
import au.jallemex.app.db.table.ServiceAvailabilityItem;
import au.jallemex.app.db.table.ServicesTaxRate;
import au.jallemex.app.db.table.Setting;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.app.db.table.User;
import au.jallemex.app.db.table.Weather;
import au.jallemex.app.service.GetDataByCount;
import au.jallemex.app.singleton.ProfileSignelton;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Shown right after a contractor logs in. It downloads what the app keeps locally (company flags,
 * profile, look-up lists and the first page of bookings), hands the remaining booking pages to
 * GetDataByCount and then opens profile setup for a new user or the dashboard.
 * The static save methods each download one data set and store it in its tables; they are also
 * used on their own to refresh that set. They make network calls, so they must not run on the UI
 * thread. Each one marks its set as synced in "SYNCED" when it was stored, and the RequestWrapper
 * call marks it as not synced when the download fails.
 */
public class HelloActivity extends AppCompatActivity {

    /**
     * The worker thread is not tied to this activity's lifecycle. Since back presses are ignored,
     * the screen stays until openNextActivity replaces it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen is requested before setContentView, so the splash layout is drawn without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);
        // Other screens start activities through MainApplication.sLastActivity, so it has to point
        // at the screen on top, which is this one while the download runs.
        MainApplication.sLastActivity = HelloActivity.this;

        // The save methods make blocking network calls, so they run here and not on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Without a connection the dashboard opens with whatever is stored; the sync
                // flags stay false, so GetDataByCount downloads the sets later.
                if (ConnectionDetector.isConnectingToInternet() && MainApplication.getLoginUser() != null) {
                    // downloadData runs only when there is a connection and a logged-in user, so
                    // the save methods can rely on getLoginUser being set when this path starts.
                    downloadData();
                }
                // The next screen is posted after the worker finishes, whether the download ran,
                // was skipped or had failures that each save method caught.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openNextActivity();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is replaced by the one LocaleManager.setLocale returns before anything
        // else uses it, so resources for this screen are looked up through that context.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    public void onBackPressed() {
        // The download must finish before the next screen opens.
    }

    /**
     * The calls run one after another on the worker thread, and each blocks until its request and
     * database writes are done. saveBookingStatusCounts and saveUpdatedBooking are not part of
     * this first download.
     */
    private void downloadData() {
        // The sync time is taken before the requests, so changes made while they run are fetched
        // again by the next saveUpdatedBooking.
        long syncTime = System.currentTimeMillis();
        // Flags go first, so the logged-in user's record and the static attachment paths are
        // updated before any later set is fetched.
        saveFlags();
        saveProfileData();
        saveBookingStatus();
        saveCitiesApplyTax();
        saveUpdateBookingQuestion();
        saveAllPropertyType();
        savePaymentsTypes();
        saveComplaintType();
        saveRejectQuestions();
        saveContractorServices();
        RequestWrapper.saveImageTags();
        saveNotification();
        saveUnavailable();
        saveWeatherForecast();
        saveServiceAvailabilityData();
        // Bookings come last. They still use the sync time taken before the first request, not a
        // time taken after this call.
        saveFirstBookingsPage(syncTime);
    }

    /**
     * Downloads and stores page 1 of the bookings. When more pages follow, "COUNT" is set to page
     * 2 and GetDataByCount goes on from there in the background.
     */
    private void saveFirstBookingsPage(long syncTime) {
        // Any exception from the request, the JSON parse or a database write is sent to
        // Crashlytics and ends the method. In that case "COUNT" is left as it was and
        // GetDataByCount is not started.
        try {
            // The page number is passed as a string, the same form used for the "count" preference
            // and the service extra.
            String result = RequestWrapper.getBookingsByCount("1");
            // With no body nothing is stored and the sync time is not moved. If "COUNT" was never
            // written, saveUpdatedBooking later reads "last_request" as true and is not blocked.
            if (result == null || result.isEmpty())
                return;
            GetAllBookingResponse getAllBookingResponse = MainApplication.gson.fromJson(result, GetAllBookingResponse.class);
            // Boolean.TRUE.equals treats a missing authorisation value the same as false.
            if (getAllBookingResponse == null || !Boolean.TRUE.equals(getAllBookingResponse.getAuthrezed()))
                return;
            GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject = getAllBookingResponse.getResultAllBookingObject();
            if (resultAllBookingObject != null) {
                // An empty booking list skips both the save and postUpdateSync, so the server gets
                // no sync notice for this page.
                if (resultAllBookingObject.getBookings() != null && !resultAllBookingObject.getBookings().isEmpty()) {
                    Booking.saveBookings(resultAllBookingObject.getBookings());
                    // As GetDataByCount does for the later pages: the server then sends these
                    // again only when they change.
                    RequestWrapper.postUpdateSync(resultAllBookingObject.getBookings());
                }
                // The allowed statuses are saved independently of the bookings, so a page with no
                // bookings can still update them.
                if (resultAllBookingObject.getAllowedBookingStatus() != null && !resultAllBookingObject.getAllowedBookingStatus().isEmpty())
                    AllowedBookingStatus.saveAllowBookingStatus(resultAllBookingObject.getAllowedBookingStatus());
            }
            // The sync time is saved for any authorised response, even one whose result object was
            // null.
            User.saveLastUpdat(syncTime, MainApplication.getLoginUser().getId());

            // "count" holds the next page to request as a string. "last_request" tells
            // saveUpdatedBooking whether paging is still going on.
            SharedPreferences.Editor editor = getSharedPreferences("COUNT", MODE_PRIVATE).edit();
            // When page 1 is also the last page, every booking is already stored, so the
            // accept/decline alarm is prepared right away and "count" is reset to "0".
            if (getAllBookingResponse.getIs_last_request()) {
                editor.putString("count", "0");
                editor.putBoolean("last_request", true);
                editor.apply();
                ContractorDashBoardNew.prepareAcceptDeclineAlarm();
            } else {
                // Writing last_request false makes saveUpdatedBooking return early until something
                // sets the flag back to true.
                editor.putString("count", "2");
                editor.putBoolean("last_request", false);
                editor.apply();
                // The service gets page "2" both in the preference and in its extra, so it
                // continues right after the page stored above.
                Intent intent = new Intent(getApplicationContext(), GetDataByCount.class);
                intent.putExtra("count", "2");
                startService(intent);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * A new contractor first sets up the profile; everyone else goes to the dashboard.
     */
    private void openNextActivity() {
        // The user is read again after the download. A null user falls into the dashboard branch.
        User user = MainApplication.getLoginUser();
        Intent intent;
        // Only a logged-in user marked as new is sent to SetupProfileActivity.
        if (user != null && user.isNew_user()) {
            intent = new Intent(HelloActivity.this, SetupProfileActivity.class);
        } else {
            intent = new Intent(HelloActivity.this, ContractorDashBoardNew.class);
            // The dashboard receives isFromLogin so it can tell this entry apart from other ways
            // of opening it.
            intent.putExtra("isFromLogin", true);
        }
        // Above M, NEW_TASK with CLEAR_TASK starts the screen in a fresh task and removes this
        // one. On M and below, startActivity followed by finishAffinity closes this activity and
        // any below it in its task. In both cases back cannot return to the splash.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            startActivity(intent);
            finishAffinity();
        }
    }

    /**
     * Copies the company's feature flags and attachment paths into the logged-in user.
     */
    public static void saveFlags() {
        // Nothing is written unless the flags response has flags and a user is logged in. Any
        // exception is recorded and ends the method without calling updateUser.
        try {
            GetFlagsResponse getFlagsResponse = RequestWrapper.getAppFlags();
            User user = MainApplication.getLoginUser();
            if (getFlagsResponse == null || getFlagsResponse.getFlags() == null || user == null)
                return;
            GetFlagsResponse.Flags flags = getFlagsResponse.getFlags();
            // Every flag is copied onto the in-memory User first, and the row is written once by
            // updateUser after the last setter.
            user.setHas_properties(flags.isHas_properties());
            user.setAllow_customers_tip(flags.isAllow_customers_tip());
            user.setTip_message(flags.getTip_message());
            user.setImage_attachment(flags.getImage_attachment());
            user.setCompany_image_attachment(flags.getCompany_image_attachment());
            user.setAudio_attachment(flags.getAudio_attachment());
            user.setFiles_attachment(flags.getFiles_attachment());
            user.setUser_attachment(flags.getUser_attachment());
            user.setCustomers_pic_attachment(flags.getCustomers_pic_attachment());
            user.setAttachments_path(flags.getAttachments_path());
            user.setActivate_accept_reject_alarm(flags.isActivate_accept_reject_alarm());
            user.setShow_update_needed_in_app(flags.getShow_update_needed_in_app());
            user.setTwilio_number(flags.getTwilio_number());
            user.setEnable_second_address(flags.isEnable_second_address());
            user.setEnable_third_address(flags.isEnable_third_address());
            user.setSecond_address_label(flags.getSecond_address_label());
            user.setThird_address_label(flags.getThird_address_label());
            user.setAdd_custom_services(flags.isAdd_custom_services());
            user.setSend_fieldworker_location_every(flags.getSend_fieldworker_location_every());
            user.setSend_fieldworker_location_time_unit(flags.getSend_fieldworker_location_time_unit());
            user.setAllow_fieldworker_add_customer(flags.isAllow_fieldworker_add_customer());
            user.setAllow_fieldworker_add_booking(flags.isAllow_fieldworker_add_booking());
            user.setAllow_fieldworker_add_invoice(flags.isAllow_fieldworker_add_invoice());
            user.setAllow_fieldworker_add_estimate(flags.isAllow_fieldworker_add_estimate());
            user.setGoogle_maps_api_key_for_mobile(flags.getGoogle_maps_api_key_for_mobile());
            user.setService_always_accepted(flags.isService_always_accepted());
            user.setMobile_send_estimate_flag(flags.isMobile_send_estimate_flag());
            user.setCallOutFee(flags.getCall_out_fee());
            user.setCancellation_fee(flags.getCancellation_fee());
            user.setShow_property_type(flags.isShow_property_type());
            user.setIs_use_twilio_account(flags.isUse_twilio_account());
            user.setRequest_access_in_app(flags.isRequest_access_in_app());
            user.setActivate_leave_now_alarm(flags.isActivate_leave_now_alarm());
            user.setEnable_previous_day_alarm(flags.isEnable_previous_day_alarm());
            user.setActivate_auto_checkin_checkout(flags.isActivate_auto_checkin_checkout());
            user.setShow_customer_number(flags.isShow_customer_number_in_app());
            user.setInclude_tax(flags.isInclude_tax());
            user.setHide_full_address_in_app(flags.isHide_full_address_in_app());
            user.setUpload_photos_check_in(flags.isUpload_photos_check_in());
            user.setType_upload_photos_check_in(flags.getType_upload_photos_check_in());
            user.setUpload_photos_check_out(flags.isUpload_photos_check_out());
            user.setType_upload_photos_check_out(flags.getType_upload_photos_check_out());
            user.setShow_fieldworker_share(flags.isShow_fieldworker_share());
            user.setShow_billing_info_for_fieldworker(flags.isShow_billing_info_for_fieldworker());
            user.setVatValue(flags.getVatValue());
            user.setShow_free_parking(flags.isShow_free_parking());
            user.setApiLoginId(flags.getApiLoginId());
            user.setPublicAPIKey(flags.getPublicAPIKey());
            user.setPayment_gateway(flags.getPayment_gateway());
            user.setGateway_payment_id(flags.getGateway_payment_id());
            user.setContractor_step(flags.getContractor_step());
            user.setIs_universal_user(flags.isUniversal_login());
            user.setHas_another_user_role(flags.isHas_another_user_role());
            user.setActivate_today_process(flags.isActivate_today_process());
            // The user row is stored before the static paths are changed, so a failure in the
            // lines below leaves the saved user intact.
            User.updateUser(user);
            // Each static path is replaced only by a non-empty value, so a null or empty flag
            // keeps the current one. These statics are shared by the whole process.
            if (flags.getAttachments_path() != null && !flags.getAttachments_path().equalsIgnoreCase(""))
                RequestWrapper.FILES_SERVER_PATH = flags.getAttachments_path();
            if (flags.getImage_attachment() != null && !flags.getImage_attachment().equalsIgnoreCase(""))
                Constants.IMAGE_ATTACHMENT = flags.getImage_attachment();
            if (flags.getCompany_image_attachment() != null && !flags.getCompany_image_attachment().equalsIgnoreCase(""))
                Constants.COMPANY_IMAGE_ATTACHMENT = flags.getCompany_image_attachment();
            if (flags.getAudio_attachment() != null && !flags.getAudio_attachment().equalsIgnoreCase(""))
                Constants.AUDIO_ATTACHMENT = flags.getAudio_attachment();
            if (flags.getFiles_attachment() != null && !flags.getFiles_attachment().equalsIgnoreCase(""))
                Constants.FILES_ATTACHMENT = flags.getFiles_attachment();
            if (flags.getUser_attachment() != null && !flags.getUser_attachment().equalsIgnoreCase(""))
                Constants.USER_ATTACHMENT = flags.getUser_attachment();
            if (flags.getCustomers_pic_attachment() != null && !flags.getCustomers_pic_attachment().equalsIgnoreCase(""))
                Constants.CUSTOMERS_PIC_ATTACHMENT = flags.getCustomers_pic_attachment();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * The profile is only handed to ProfileSignelton.INSTANCE, and it needs an authorised
     * response. Unlike the other sets, no sync flag is written.
     */
    public static void saveProfileData() {
        try {
            ProfileResponse profileResponse = RequestWrapper.getProfileData();
            if (profileResponse != null && Boolean.TRUE.equals(profileResponse.getAuthrezed()))
                ProfileSignelton.INSTANCE.setProfileResponse(profileResponse);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * The sync flag is written only after saveBookingStatus returns. An exception in the save
     * skips it, so the set is still marked as not synced.
     */
    public static void saveBookingStatus() {
        try {
            GetBookingStatusResponse response = RequestWrapper.getBookingStatus();
            if (response != null && Boolean.TRUE.equals(response.getAuthrezed()) && response.getBookingStatus() != null) {
                BookingStatus.saveBookingStatus(response.getBookingStatus());
                SharedPreferenceConstant.setSharedPreferenceWebService("booking-status", true);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * This set has no authorisation check; a non-null result is enough to store it.
     */
    public static void saveCitiesApplyTax() {
        try {
            CitiesApplySalesTaxResponse response = RequestWrapper.getAllCitiesApplySalesTax();
            if (response != null && response.getResult() != null) {
                CitiesApplySalesTax.saveCitiesApplySalesTax(response.getResult());
                SharedPreferenceConstant.setSharedPreferenceWebService("CitiesApplyTax", true);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Stores each form, then its questions linked to it (with their options).
     */
    public static void saveUpdateBookingQuestion() {
        // Each form is stored before its questions are linked to it through setQuestionForms. Only
        // then are the questions saved.
        try {
            FormsQuestionResponse response = RequestWrapper.getUpdateBookingQuestion();
            if (response == null || !Boolean.TRUE.equals(response.getAuthrezed()) || response.getForms() == null)
                return;
            for (QuestionForms questionForms : response.getForms()) {
                MainApplication.questionFormsDao.createOrUpdate(questionForms);
                if (questionForms.getQuestions() != null) {
                    // The questions are copied into a new list, and each one gets its form before
                    // the list is saved.
                    ArrayList<UpdateBookingQuestions> questions = new ArrayList<>(questionForms.getQuestions());
                    for (UpdateBookingQuestions question : questions) {
                        question.setQuestionForms(questionForms);
                    }
                    UpdateBookingQuestions.saveUpdateBookingQuestions(questions);
                }
            }
            // The flag is written once after all forms. An exception partway through leaves the
            // earlier forms stored but the set not marked as synced.
            SharedPreferenceConstant.setSharedPreferenceWebService("update-booking-questions", true);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Types are created or updated one by one, and nothing is deleted. A type that the server no
     * longer sends stays in the table.
     */
    public static void saveAllPropertyType() {
        try {
            GetAllPropertyTypeResponse response = RequestWrapper.getAllPropertyType();
            if (response != null && Boolean.TRUE.equals(response.getAuthrezed()) && response.getAllPropertyTypes() != null) {
                for (AllPropertyType allPropertyType : response.getAllPropertyTypes()) {
                    MainApplication.allPropertyTypeDao.createOrUpdate(allPropertyType);
                }
                SharedPreferenceConstant.setSharedPreferenceWebService("all-property-type", true);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public static void savePaymentsTypes() {
        try {
            PaymentTypesResponse response = RequestWrapper.getPaymentTypes();
            if (response != null && Boolean.TRUE.equals(response.getAuthrezed()) && response.getPaymentTypes() != null) {
                // Same pattern as the property types: upsert each item, then mark the set as
                // synced.
                for (PaymentType paymentType : response.getPaymentTypes()) {
                    MainApplication.paymentTypeDao.createOrUpdate(paymentType);
                }
                SharedPreferenceConstant.setSharedPreferenceWebService("payment-type", true);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public static void saveComplaintType() {
        try {
            ComplaintTypesRespones response = RequestWrapper.getComplaintTypes();
            if (response != null && Boolean.TRUE.equals(response.getAuthrezed()) && response.getComplaintTypes() != null) {
                // Complaint types follow the same pattern: upsert each one, and write no flag
                // unless the whole loop finishes.
                for (ComplaintType complaintType : response.getComplaintTypes()) {
                    MainApplication.complaintTypeDao.createOrUpdate(complaintType);
                }
                SharedPreferenceConstant.setSharedPreferenceWebService("complaint-types", true);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Stores the decline questions and, for each, its answer options.
     */
    public static void saveRejectQuestions() {
        // An unauthorised or empty response returns before the flag, so an earlier sync state is
        // kept.
        try {
            RejectQuestionsResposne response = RequestWrapper.getAllRejectQuestions();
            if (response == null || !Boolean.TRUE.equals(response.getAuthrezed()) || response.getRejectQuestions() == null)
                return;
            for (RejectQuestions rejectQuestions : response.getRejectQuestions()) {
                MainApplication.rejectQuestionsDao.createOrUpdate(rejectQuestions);
                if (rejectQuestions.getOptions() != null) {
                    for (RejectedOptions rejectedOptions : rejectQuestions.getOptions()) {
                        // Each option is given its parent's id before it is saved, and that id is
                        // the only link between the two.
                        rejectedOptions.setQuestion_id(rejectQuestions.getId());
                        MainApplication.rejectedOptionsDao.createOrUpdate(rejectedOptions);
                    }
                }
            }
            SharedPreferenceConstant.setSharedPreferenceWebService("all-reject-questions", true);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * The services come page by page from page 1; the categories, tax rates and product settings
     * come with every page. Paging stops at a page without new services.
     */
    public static void saveContractorServices() {
        try {
            // The ids seen so far are kept across pages. If the server repeats a page, it yields
            // nothing new and ends the loop. Example: page 1 has ids 1 and 2, page 2 has 3, and
            // page 3 repeats 3. Then pages 1 and 2 are saved, page 3 breaks the loop, and the flag
            // is set.
            Set<Integer> savedServiceIds = new HashSet<>();
            int page = 1;
            while (true) {
                ContractorServicesResponse response = RequestWrapper.getContractorServices(page);
                // A failed page returns without the flag, but the pages saved before it stay in
                // the tables.
                if (response == null || !Boolean.TRUE.equals(response.getAuthrezed()))
                    return;
                if (response.getCategories() != null) {
                    for (ContractorServicesCategories category : response.getCategories()) {
                        MainApplication.contractorServicesCategoriesDao.createOrUpdate(category);
                    }
                }
                if (response.getTaxRates() != null) {
                    for (ServicesTaxRate servicesTaxRate : response.getTaxRates()) {
                        MainApplication.servicesTaxRatesDao.createOrUpdate(servicesTaxRate);
                    }
                }
                // The product settings are taken from page 1 only. The Setting table is emptied
                // and then given one new row, so it never holds more than the latest settings.
                if (page == 1) {
                    Setting setting = new Setting();
                    setting.setProductRequired(response.getProductRequired());
                    setting.setProductVisibility(response.getProductVisibility());
                    MainApplication.settingDao.deleteBuilder().delete();
                    MainApplication.settingDao.create(setting);
                }
                ArrayList<ContractorServices> services = new ArrayList<>();
                if (response.getContractorServices() != null) {
                    for (ContractorServices contractorService : response.getContractorServices()) {
                        // Set.add returns false for an id already seen, so duplicates within a
                        // page and across pages are both dropped.
                        if (savedServiceIds.add(contractorService.getId()))
                            services.add(contractorService);
                    }
                }
                // A page with no new services, including one where the service list is null, stops
                // paging before anything of that page is saved.
                if (services.isEmpty())
                    break;
                ContractorServices.saveContractorServices(services);
                // The counter only goes up after a page with new services has been stored.
                page++;
            }
            SharedPreferenceConstant.setSharedPreferenceWebService("contractor_services", true);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Stores the first page of notifications; NotificationActivity loads further pages itself.
     */
    public static void saveNotification() {
        // Only the first page is fetched here. Each notification stores itself through save.
        try {
            NotificationResponse response = RequestWrapper.getAllNotification();
            if (response != null && Boolean.TRUE.equals(response.getAuthrezed()) && response.getAllNotification() != null) {
                for (AllNotification notification : response.getAllNotification()) {
                    notification.save();
                }
                SharedPreferenceConstant.setSharedPreferenceWebService("Notification", true);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public static void saveUnavailable() {
        try {
            GetAllUnavailablesResponse response = RequestWrapper.getAllUnavailableEvent();
            if (response != null && Boolean.TRUE.equals(response.getAuthrezed()) && response.getUnavailables() != null) {
                // The list is handed to Unavailable.saveUnavailable as a whole, and only then is
                // the set marked as synced.
                Unavailable.saveUnavailable(response.getUnavailables());
                SharedPreferenceConstant.setSharedPreferenceWebService("Unavailable", true);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public static void saveWeatherForecast() {
        try {
            WeatherForecastResponse response = RequestWrapper.getWeatherForecast();
            // As with the cities, there is no authorisation check, only a non-null weather list.
            if (response != null && response.getWeather() != null) {
                Weather.saveWeather(response.getWeather());
                SharedPreferenceConstant.setSharedPreferenceWebService("WeatherForecast", true);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Stores every service of the company with whether this contractor offers it.
     */
    public static void saveServiceAvailabilityData() {
        try {
            ServiceAvailabilityResponse response = RequestWrapper.getAllServicesAvailability();
            if (response != null && Boolean.TRUE.equals(response.getAuthrezed()) && response.getServices() != null) {
                for (ServiceAvailabilityItem serviceAvailabilityItem : response.getServices()) {
                    // Each service record stores itself, including both the services this
                    // contractor offers and the ones they do not.
                    serviceAvailabilityItem.save();
                }
                SharedPreferenceConstant.setSharedPreferenceWebService("ServiceAvailabilityData", true);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Stores the booking or invoice counts of one group of the menu (type) per status.
     */
    public static void saveBookingStatusCounts(String type) {
        // The type value goes straight to getCounts, and every returned row is upserted. No sync
        // flag is written for counts, and downloadData does not call this method.
        try {
            BookingStatusCountResponse response = RequestWrapper.getCounts(type);
            if (response != null && Boolean.TRUE.equals(response.getAuthrezed()) && response.getBookingStatusCounts() != null) {
                for (BookingStatusCount bookingStatusCount : response.getBookingStatusCounts()) {
                    MainApplication.bookingStatusCountDao.createOrUpdate(bookingStatusCount);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Stores the bookings changed on the server since the last sync and moves the sync time on.
     * Nothing is asked while GetDataByCount still pages the bookings.
     */
    public static void saveUpdatedBooking() {
        // The default of true means that if "COUNT" was never written, updates still run. They are
        // held back only while saveFirstBookingsPage has left more pages for GetDataByCount.
        if (!MainApplication.getContext().getSharedPreferences("COUNT", Context.MODE_PRIVATE).getBoolean("last_request", true))
            return;
        // The time is taken before the request, so anything changed on the server during it is
        // fetched again on the next call.
        long syncTime = System.currentTimeMillis();
        // Unlike the other save methods, this one has no try/catch, so a request, parse or
        // database exception reaches the caller.
        String result = RequestWrapper.getUpdatedBookings();
        if (result == null || result.isEmpty())
            return;
        GetAllBookingResponse getAllBookingResponse = MainApplication.gson.fromJson(result, GetAllBookingResponse.class);
        if (getAllBookingResponse == null || !Boolean.TRUE.equals(getAllBookingResponse.getAuthrezed()))
            return;
        GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject = getAllBookingResponse.getResultAllBookingObject();
        if (resultAllBookingObject != null) {
            // Updated bookings are saved without postUpdateSync, unlike on the first-page path.
            if (resultAllBookingObject.getBookings() != null && !resultAllBookingObject.getBookings().isEmpty())
                Booking.saveBookings(resultAllBookingObject.getBookings());
            if (resultAllBookingObject.getAllowedBookingStatus() != null && !resultAllBookingObject.getAllowedBookingStatus().isEmpty())
                AllowedBookingStatus.saveAllowBookingStatus(resultAllBookingObject.getAllowedBookingStatus());
        }
        // The sync time is moved only when a user is logged in. An authorised response with a null
        // result object still moves it.
        if (MainApplication.getLoginUser() != null)
            User.saveLastUpdat(syncTime, MainApplication.getLoginUser().getId());
    }
}
