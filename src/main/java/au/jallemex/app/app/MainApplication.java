/*
 * Boots the app process and keeps its shared state in static fields: local database access
 * objects, the logged-in user, date and time formatters, a shared HTTP client and JSON converter,
 * and network status flags. onCreate sets these up in a fixed order. DAOs come first, then the
 * cached status list and the user, whose time zone and format settings drive the formatters. Two
 * reactive network streams then run for the life of the process, updating the status flags and the
 * coloured status bar and broadcasting to NetworkChangeReceiver. The static helpers below look up
 * booking statuses, switch the JVM default time zone, pick a Maps API key and register the device
 * for incoming Twilio Voice calls through an FCM token.
 */
package au.jallemex.app.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import au.jallemex.app.R;
import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.TypefaceUtil;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.db.DatabaseHelper;
import au.jallemex.app.db.table.AllNotification;
import au.jallemex.app.db.table.AllPropertyType;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.AppOnBoarding;
import au.jallemex.app.db.table.AssignBookingNotification;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingContractorPayment;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingDifferentTaxRate;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingMultipleDaysNotMergedWithMainDate;
import au.jallemex.app.db.table.BookingSelectedProperties;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceIdsWithClone;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.db.table.BookingStatusCount;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.BusinessAddress;
import au.jallemex.app.db.table.CitiesApplySalesTax;
import au.jallemex.app.db.table.Complaint;
import au.jallemex.app.db.table.ComplaintType;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorDiscussion;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ContractorServicesCategories;
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.db.table.CustomerCustomField;
import au.jallemex.app.db.table.CustomerCustomFieldValues;
import au.jallemex.app.db.table.Estimate;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.db.table.ImageOffline;
import au.jallemex.app.db.table.ImageTag;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.db.table.PaymentType;
import au.jallemex.app.db.table.Payments;
import au.jallemex.app.db.table.QuestionForms;
import au.jallemex.app.db.table.Refunds;
import au.jallemex.app.db.table.RejectQuestions;
import au.jallemex.app.db.table.RejectedAnswers;
import au.jallemex.app.db.table.RejectedOptions;
import au.jallemex.app.db.table.RejectedQuestionsComments;
import au.jallemex.app.db.table.RejectedVisitAnswers;
import au.jallemex.app.db.table.RejectedVisitComments;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.app.db.table.ServiceAvailabilityItem;
import au.jallemex.app.db.table.ServiceCities;
import au.jallemex.app.db.table.ServicesProducts;
import au.jallemex.app.db.table.ServicesTaxRate;
import au.jallemex.app.db.table.Setting;
import au.jallemex.app.db.table.SmsJobStatus;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingOptions;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.db.table.User;
import au.jallemex.app.db.table.UserNotificationSettings;
import au.jallemex.app.db.table.Weather;
import au.jallemex.app.service.NetworkChangeReceiver;
import au.jallemex.customer.db.CustomerPlaceHistory;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;

import com.amplifyframework.AmplifyException;
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.storage.s3.AWSS3StoragePlugin;
import com.weldetor.cooper.CooperInterceptor;
import com.facebook.appevents.AppEventsLogger;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.error.DefaultErrorHandler;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.strategy.WalledGardenInternetObservingStrategy;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.MaterialModule;
import com.twilio.voice.Call;
import com.twilio.voice.CallInvite;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.Voice;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.danlew.android.joda.JodaTimeAndroid;

import okhttp3.OkHttpClient;

/**
 * Everything that other code reads from here is static, so it can be reached without a reference
 * to the Application instance. Most of it is only filled in once onCreate has run, and a field
 * stays null if its setup step failed.
 */
public class MainApplication extends MultiDexApplication {


    /**
     * Cached user record. getLoginUser loads it from the database only while it is null, and
     * setLoginUser replaces it. A null value sends the time-zone, formatter and Maps-key helpers
     * down their customer-settings branches.
     */
    public static User loginUser;
    /**
     * Never assigned in this class. getGoogleMapsAPIKey and the Twilio token thread use it to read
     * preferences and string resources, so it has to hold an activity before those paths run.
     */
    public static AppCompatActivity sLastActivity;
    /**
     * One OkHttp client for the whole process, built in onCreate with long timeouts and the
     * interceptor added there.
     */
    public static OkHttpClient client;
    /**
     * Loaded once at startup and searched by the two getAllowedBookingStatusBy methods. Both
     * methods return null while it is still null.
     */
    public static List<AllowedBookingStatus> allowedBookingStatusArray;
    /**
     * setDateFormat rebuilds all three formatters together, so their patterns and time zone always
     * come from the same user settings.
     */
    public static SimpleDateFormat sdfDateFormat;
    public static SimpleDateFormat sdfDateTimeFormat;
    public static SimpleDateFormat sdfTimeFormat;
    public static CallInvite mActiveCallInvite;
    public static Call mTwilioConnection;
    /**
     * Last bar state the network callbacks chose. It is written only inside those callbacks, next
     * to the matching MsgWrapper call.
     */
    public static CroutonState croutonState;
    /**
     * Becomes true on the first result of the internet check, and nothing here resets it. Until
     * then a CONNECTED network event shows no bar, so an orange bar cannot flash before the first
     * check has answered.
     */
    public static boolean detectorInitialized;
    /**
     * Result of the most recent internet reachability check, as opposed to plain network presence.
     * retrieveTwilioAccessTokenAndRegisterForReceivingCalls does nothing while it is false.
     */
    public static boolean isConnected;
    /**
     * True while the connectivity stream last reported CONNECTED. The internet callback uses it to
     * choose between the orange bar (network present, internet unreachable) and the red bar (no
     * network).
     */
    public static boolean networkAvailable;
    /**
     * Shared Gson instance. It writes dates as "yyyy-MM-dd HH:mm:ss" and includes null fields in
     * its output instead of omitting them.
     */
    public static Gson gson;
    /**
     * Each DAO field below is assigned once in createTableDao. A field whose creation threw
     * SQLException stays null, and the others are still set.
     */
    public static Dao<User, Integer> userDao;
    public static Dao<Customer, Integer> customerDao;
    public static Dao<Booking, Integer> bookingDao;
    public static Dao<Estimate, Integer> estimateDao;
    public static Dao<Invoice, Integer> invoiceDao;
    public static Dao<BookingStatusCount, Integer> bookingStatusCountDao;
    public static Dao<BookingService, Integer> bookingServiceDao;
    public static Dao<ServiceAttribute, Integer> serviceattributeDao;
    public static Dao<ServiceAttributeValue, Integer> serviceattributevalueDao;
    public static Dao<BookingStatus, String> bookingStatusDao;
    public static Dao<AllowedBookingStatus, String> allowedBookingStatusDao;
    public static Dao<AllPropertyType, String> allPropertyTypeDao;
    public static Dao<BookingMultipleDays, Integer> bookingMultipleDaysDao;
    public static Dao<BookingMultipleDaysNotMergedWithMainDate, Integer> multipleDaysNotMergedWithMainDateIntegerDao;
    public static Dao<AllNotification, Integer> allNotificationDao;
    public static Dao<UserNotificationSettings, Integer> userNotificationSettingsDao;
    public static Dao<ContractorServices, Integer> contractorServicesDao;
    public static Dao<ContractorAttribute, Integer> contractorAttributeDao;
    public static Dao<ContractorAttributeListValue, Integer> contractorAttributeListValueDao;
    public static Dao<BookingAttendancee, Integer> bookingAttendanceeDao;
    public static Dao<Payments, Integer> paymentsDao;
    public static Dao<Refunds, Integer> refundsDao;
    public static Dao<PaymentType, String> paymentTypeDao;
    public static Dao<Complaint, String> complaintsDao;
    public static Dao<ComplaintType, String> complaintTypeDao;
    public static Dao<Unavailable, Integer> unavailableDao;
    public static Dao<RejectedOptions, String> rejectedOptionsDao;
    public static Dao<RejectQuestions, String> rejectQuestionsDao;
    public static Dao<RejectedAnswers, String> rejectedAnswersDao;
    public static Dao<RejectedVisitAnswers, String> rejectedVisitAnswersDao;
    public static Dao<Image, Integer> ImageDao;
    public static Dao<ImageOffline, Integer> ImageOfflineDao;
    public static Dao<ImageTag, Integer> ImageTagDao;
    public static Dao<Weather, Integer> weatherDao;
    public static Dao<ContractorDiscussion, Integer> contractorDiscussionDao;
    public static Dao<BookingDashboard, Integer> bookingDashboardDao;
    public static Dao<CustomerContact, Integer> customerContactDao;
    public static Dao<ServiceAvailabilityItem, Integer> serviceAvailabilityItemDao;
    public static Dao<ServiceCities, Integer> serviceCitiesDao;
    public static Dao<RejectedQuestionsComments, Integer> rejectedQuestionsCommentsDao;
    public static Dao<RejectedVisitComments, Integer> rejectedVisitCommentsDao;
    public static Dao<CustomerPlaceHistory, Integer> customerPlaceHistoryDao;
    public static Dao<AppOnBoarding, Integer> appOnBoardingDao;
    public static Dao<BookingContractorPayment, Integer> bookingContractorPaymentDao;
    public static Dao<SmsJobStatus, Integer> smsJobStatusDao;
    public static Dao<CitiesApplySalesTax, Integer> citiesApplySalesTaxDao;
    public static Dao<UploadedImage, Integer> uploadedImageDao;
    public static Dao<AssignBookingNotification, Integer> assignBookingNotificationDao;
    public static Dao<ServiceRates, Integer> serviceRatesDao;
    public static Dao<ContractorServicesCategories, Integer> contractorServicesCategoriesDao;
    public static Dao<ServicesProducts, Integer> servicesProductsDao;
    public static Dao<ServicesTaxRate, Integer> servicesTaxRatesDao;
    public static Dao<BookingServiceProducts, Integer> bookingServiceProductsDao;
    public static Dao<Setting, Integer> settingDao;
    public static Dao<UpdateBookingQuestions, String> updateBookingQuestionsDao;
    public static Dao<UpdateBookingOptions, String> updateBookingOptionsDao;
    public static Dao<UpdateBookingAnswer, String> updateBookingAnswerDao;
    public static Dao<QuestionForms, String> questionFormsDao;
    public static Dao<AnswerAttachment, String> answerAttachmentDao;
    public static Dao<BookingAddress, String> bookingAddressDao;
    public static Dao<BusinessAddress, String> businessAddressDao;
    public static Dao<BookingSelectedProperties, String> bookingSelectedPropertiesDao;
    public static Dao<BookingDifferentTaxRate, String> bookingDifferentTaxRate;
    public static Dao<BookingTodayScheduledVisitJobStatus, Integer> bookingTodayScheduledVisitJobStatusDao;
    public static Dao<CustomerCustomField, Integer> customerCustomFieldsDao;
    public static Dao<CustomerCustomFieldValues, Integer> customerCustomFieldValuesDao;
    public static Dao<BookingServiceIdsWithClone, Integer> bookingServiceIdsWithCloneDao;
    /**
     * Set to the Application itself at the start of onCreate, so getContext returns a context that
     * lives as long as the process.
     */
    public static Context sContext;
    /**
     * Captured before getLoginUser and setDateFormat can call TimeZone.setDefault, so it keeps the
     * device's own zone even after a user's zone replaces the JVM default.
     */
    public static TimeZone deviceTimeZone;
    /**
     * Used with TimeUnit.MINUTES below, so the connect, read and write timeouts are each 30
     * minutes, not 30 seconds.
     */
    final int timeout = 30;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before anything else, because setDateFormat's no-user branch and other
        // static helpers call getContext.
        sContext = this;

        // DAOs are created before the rest of startup, so every DAO field is assigned, or left
        // null on failure, before the status list and user are loaded.
        createTableDao();
        allowedBookingStatusArray = AllowedBookingStatus.getAllowedBookingStatus();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Removes every entry in the Twilio call preferences file on each process start, so no
        // call data survives from a previous process. apply writes in the background.
        clearExtraDataInSharedPreference();

        AppEventsLogger.activateApp(this);
        // Must run before getLoginUser and setDateFormat, since both may switch the JVM default
        // zone to the user's zone.
        deviceTimeZone =  TimeZone.getDefault();
        // getLoginUser already calls setDateFormat when it tries to load a user. The explicit call
        // after it still builds the formatters when that load throws before reaching its own
        // setDateFormat call.
        getLoginUser();
        setDateFormat();
        JodaTimeAndroid.init(this);

        // Gson applies this pattern in both directions, so a date serialized as "2024-01-31
        // 09:05:00" in this form parses back to the same value.
        gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .serializeNulls()
                .create();

        // The interceptor receives this Application as its context. Every request sent through
        // this shared client passes through it.
        client = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MINUTES)
                .writeTimeout(timeout, TimeUnit.MINUTES)
                .readTimeout(timeout, TimeUnit.MINUTES)
                .addInterceptor(new CooperInterceptor(MainApplication.this))
                .build();
        Iconify.with(new MaterialModule());

        TypefaceUtil.overrideFont(this, "SERIF", "fonts/Roboto-Medium.ttf");

        // Amplify needs its plugins added before configure. If any step throws AmplifyException,
        // the trace is printed and startup continues without Amplify being configured.
        try {
            Amplify.addPlugin(new AWSCognitoAuthPlugin());
            Amplify.addPlugin(new AWSS3StoragePlugin());
            Amplify.configure(getApplicationContext());

        } catch (AmplifyException e) {
            e.printStackTrace();
        }

        // First stream: reports network-level state changes (for example Wi-Fi or mobile data
        // coming up or dropping) on the main thread. It does not prove the internet is reachable;
        // the second stream below checks that.
        ReactiveNetwork.observeNetworkConnectivity(sContext)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    @Override
                    public void accept(Connectivity connectivity) {
                        Log.i("MainApplication", "observeNetworkConnectivity  " + connectivity.state());
                        // CONNECTED alone only means a network link exists. The bar shown depends
                        // on what the internet check last reported.
                        if (connectivity.state() == NetworkInfo.State.CONNECTED) {
                            networkAvailable = true;
                            // The internet check last succeeded, so the bar is hidden and
                            // NetworkChangeReceiver is notified with an explicit intent.
                            if (MainApplication.isConnected) {
                                croutonState = MainApplication.CroutonState.noBar;
                                MsgWrapper.hideCrouton();
                                sendBroadcast(new Intent(getApplicationContext(), NetworkChangeReceiver.class));
                            } else if (detectorInitialized) {
                                croutonState = CroutonState.orangeBar;
                                MsgWrapper.showNoInternetCrouton();
                                sendBroadcast(new Intent(getApplicationContext(), NetworkChangeReceiver.class));
                            }
                        } else {
                            // Any state other than CONNECTED, including CONNECTING, counts as no
                            // network and shows the red bar. No broadcast is sent on this path.
                            networkAvailable = false;
                            croutonState = CroutonState.redBar;
                            MsgWrapper.showNoNetworkCrouton();
                        }

                    }
                });


        // An initial interval of zero makes the first internet check run immediately instead of
        // waiting one full interval.
        final int DUMMY_VALUE = 0;
        DefaultErrorHandler errorHandler = new DefaultErrorHandler();
        WalledGardenInternetObservingStrategy strategy = new WalledGardenInternetObservingStrategy();

        // Second stream: every 4000 ms it makes an HTTP request to port 80 of the host and counts
        // the internet as reachable only if the reply is status 204 within 4000 ms. The host can
        // be overridden through the "internet.check.host" system property.
        ReactiveNetwork
                .observeInternetConnectivity(
                        InternetObservingSettings.builder()
                                .initialInterval(DUMMY_VALUE)
                                .interval(4 * 1000)
                                .host(System.getProperty("internet.check.host", "http://clients3.google.com/generate_204"))
                                .port(80)
                                .timeout(4 * 1000)
                                .httpResponse(204)
                                .errorHandler(errorHandler)
                                .strategy(strategy)
                                .build())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isConnectedToInternet) {
                        Log.i("MainApplication", "observeInternetConnectivity  " + isConnectedToInternet);
                        // Both streams deliver on the main thread, so these static flags are only
                        // written from that thread, in one stream or the other.
                        detectorInitialized = true;
                        // Reachable internet hides any bar, whatever the connectivity stream last
                        // said, and notifies NetworkChangeReceiver.
                        if (isConnectedToInternet) {
                            sendBroadcast(new Intent(getApplicationContext(), NetworkChangeReceiver.class));
                            MainApplication.isConnected = true;
                            croutonState = MainApplication.CroutonState.noBar;
                            MsgWrapper.hideCrouton();

                        } else {
                            // Once the check fails, networkAvailable decides the bar: orange with
                            // a broadcast when a network link exists, red without a broadcast when
                            // there is none.
                            MainApplication.isConnected = false;
                            if (networkAvailable) {
                                sendBroadcast(new Intent(getApplicationContext(), NetworkChangeReceiver.class));
                                croutonState = CroutonState.orangeBar;
                                MsgWrapper.showNoInternetCrouton();
                            } else {
                                croutonState = CroutonState.redBar;
                                MsgWrapper.showNoNetworkCrouton();
                            }
                        }
                    }
                });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the LocaleManager locale after any configuration change, such as a rotation or
        // a system language change.
        super.onConfigurationChanged(newConfig);
        LocaleManager.setLocale(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The context returned by LocaleManager.setLocale becomes the Application's base context,
        // so resources loaded through this Application use that locale.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    /**
     * Rebuilds the three shared formatters from the user's settings. A user's date and time
     * formats are used only when both are non-empty. Otherwise all three fall back to US-locale
     * defaults, for example "Tue, Jan 9, 2024" and "03:05 PM".
     */
    public static void setDateFormat() {
        Log.i("loginUser", "setDateFormat ");
        if (loginUser != null) {
            Log.i("loginUser", loginUser + " setDateFormat");
            // The user's zone replaces the JVM default before the formatters are given
            // TimeZone.getDefault() at the end, so they display in that zone. An ID that TimeZone
            // does not recognise resolves to GMT.
            if (loginUser.getUser_time_zone() != null && !loginUser.getUser_time_zone().equalsIgnoreCase(""))
                setDefaultTimeZoneFromUser(loginUser.getUser_time_zone());

            // A user with date format "dd/MM/yyyy" but an empty time format still gets all three
            // default patterns, because either missing part sends both to the fallback.
            if (loginUser.getDate_format() == null || loginUser.getDate_format().equalsIgnoreCase("")
                    || loginUser.getTime_format() == null || loginUser.getTime_format().equalsIgnoreCase("")
            ) {
                sdfDateFormat = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.US);
                sdfTimeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
                sdfDateTimeFormat = new SimpleDateFormat("EEE, MMM d, yyyy hh:mm a", Locale.US);
            }
            else {
                sdfDateFormat = new SimpleDateFormat(loginUser.getDate_format(), Locale.US);
                sdfTimeFormat = new SimpleDateFormat(loginUser.getTime_format(), Locale.US);
                // The combined pattern joins the two with one space: "dd/MM/yyyy" and "HH:mm" give
                // "dd/MM/yyyy HH:mm".
                sdfDateTimeFormat = new SimpleDateFormat(loginUser.getDate_format() + " " + loginUser.getTime_format(), Locale.US);
                Log.i("loginUser", loginUser.getTime_format() + " setDateFormat");
            }

        } else {
            sdfDateFormat = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.US);
            sdfTimeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
            sdfDateTimeFormat = new SimpleDateFormat("EEE, MMM d, yyyy hh:mm a", Locale.US);
            // With no logged-in user, the zone comes from the customer settings file. An empty
            // value leaves the current JVM default untouched.
            String timezone = getContext().getSharedPreferences("CUSTOMER_SETTING", 0).getString("time_zone", "");
            if (!timezone.equalsIgnoreCase(""))
                setDefaultTimeZoneFromUser(timezone);
        }

        // Read after any zone change above. If no zone was applied, this is whatever default was
        // already in effect, which may be a zone set by an earlier call.
        sdfDateFormat.setTimeZone(TimeZone.getDefault());
        sdfTimeFormat.setTimeZone(TimeZone.getDefault());
        sdfDateTimeFormat.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Each DAO is fetched in its own try block, so one SQLException leaves only that field null
     * and logs its name while the remaining DAOs are still created.
     */
    private void createTableDao() {

        // ORMLite's OpenHelperManager returns its shared helper, and every DAO below is created
        // from this one helper.
        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);

        try {
            userDao = databaseHelper.getDao(User.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO userDao", e);
        }
        try {
            customerDao = databaseHelper.getDao(Customer.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO customerDao", e);
        }
        try {
            bookingStatusCountDao = databaseHelper.getDao(BookingStatusCount.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingStatusCountDao", e);
        }
        try {
            bookingDao = databaseHelper.getDao(Booking.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingDao", e);
        }
        try {
            estimateDao = databaseHelper.getDao(Estimate.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO estimateDao", e);
        }
        try {
            invoiceDao = databaseHelper.getDao(Invoice.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO invoiceDao", e);
        }
        try {
            bookingServiceDao = databaseHelper.getDao(BookingService.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingServiceDao", e);
        }
        try {
            serviceattributeDao = databaseHelper.getDao(ServiceAttribute.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO serviceattributeDao", e);
        }
        try {
            serviceattributevalueDao = databaseHelper.getDao(ServiceAttributeValue.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO serviceattributevalueDao", e);
        }

        try {
            allowedBookingStatusDao = databaseHelper.getDao(AllowedBookingStatus.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO allowedBookingStatusDao", e);
        }


        try {
            bookingStatusDao = databaseHelper.getDao(BookingStatus.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingStatusDao", e);
        }

        try {
            allPropertyTypeDao = databaseHelper.getDao(AllPropertyType.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO allPropertyTypeDao", e);
        }

        try {
            bookingMultipleDaysDao = databaseHelper.getDao(BookingMultipleDays.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingMultipleDaysDao", e);
        }



        try {
            allNotificationDao = databaseHelper.getDao(AllNotification.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO allNotificationDao", e);
        }

        try {
            userNotificationSettingsDao = databaseHelper.getDao(UserNotificationSettings.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO userNotificationSettingsDao", e);
        }

        try {
            contractorServicesDao = databaseHelper.getDao(ContractorServices.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO contractorServicesDao", e);
        }

        try {
            contractorAttributeDao = databaseHelper.getDao(ContractorAttribute.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO contractorAttributeDao", e);
        }

        try {
            contractorAttributeListValueDao = databaseHelper.getDao(ContractorAttributeListValue.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO contractorAttributeListValueDao", e);
        }

        try {
            bookingAttendanceeDao = databaseHelper.getDao(BookingAttendancee.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingAttendanceeDao", e);
        }

        try {
            paymentsDao = databaseHelper.getDao(Payments.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO paymentsDao", e);
        }
        try {
            refundsDao = databaseHelper.getDao(Refunds.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO refundsDao", e);
        }

        try {
            unavailableDao = databaseHelper.getDao(Unavailable.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO unavailableDao", e);
        }

        try {
            paymentTypeDao = databaseHelper.getDao(PaymentType.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO paymentTypeDao", e);
        }

        try {
            complaintsDao = databaseHelper.getDao(Complaint.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO complaintsDao", e);
        }
        try {
            complaintTypeDao = databaseHelper.getDao(ComplaintType.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO complaintTypeDao", e);
        }
        try {
            rejectedOptionsDao = databaseHelper.getDao(RejectedOptions.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO rejectedOptionsDao", e);
        }
        try {
            rejectQuestionsDao = databaseHelper.getDao(RejectQuestions.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO rejectQuestionsDao", e);
        }
        try {
            rejectedAnswersDao = databaseHelper.getDao(RejectedAnswers.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO rejectedAnswersDao", e);


        }
        try {
            rejectedVisitAnswersDao = databaseHelper.getDao(RejectedVisitAnswers.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO rejectedVisitAnswersDao", e);
        }

        try {
            ImageDao = databaseHelper.getDao(Image.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO ImageDao", e);
        }

        try {
            ImageTagDao = databaseHelper.getDao(ImageTag.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO ImageTagDao", e);
        }
        try {
            ImageOfflineDao = databaseHelper.getDao(ImageOffline.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO ImageOfflineDao", e);
        }

        try {
            weatherDao = databaseHelper.getDao(Weather.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO weatherDao", e);
        }


        try {
            contractorDiscussionDao = databaseHelper.getDao(ContractorDiscussion.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO contractorDiscussionDao", e);
        }

        try {
            bookingDashboardDao = databaseHelper.getDao(BookingDashboard.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingDashboardDao", e);
        }

        try {
            customerContactDao = databaseHelper.getDao(CustomerContact.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO customerContactDao", e);
        }



        try {
            serviceAvailabilityItemDao = databaseHelper.getDao(ServiceAvailabilityItem.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO serviceAvailabilityItemDao", e);
        }



        try {
            serviceCitiesDao = databaseHelper.getDao(ServiceCities.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO serviceCitiesDao", e);
        }

        try {
            rejectedQuestionsCommentsDao = databaseHelper.getDao(RejectedQuestionsComments.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO rejectedQuestionsCommentsDao", e);
        }
        try {
            rejectedVisitCommentsDao = databaseHelper.getDao(RejectedVisitComments.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO rejectedVisitCommentsDao", e);
        }

        try {
            customerPlaceHistoryDao = databaseHelper.getDao(CustomerPlaceHistory.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO customerPlaceHistoryDao", e);
        }

        try {
            appOnBoardingDao = databaseHelper.getDao(AppOnBoarding.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO appOnBoardingDao", e);
        }


        try {
            bookingContractorPaymentDao = databaseHelper.getDao(BookingContractorPayment.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingContractorPaymentDao", e);
        }

        try {
            smsJobStatusDao = databaseHelper.getDao(SmsJobStatus.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO smsJobStatusDao", e);
        }

        try {
            citiesApplySalesTaxDao = databaseHelper.getDao(CitiesApplySalesTax.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO citiesApplySalesTaxDao", e);
        }


        try {
            uploadedImageDao = databaseHelper.getDao(UploadedImage.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO uploadedImageDao", e);
        }



        try {
            assignBookingNotificationDao = databaseHelper.getDao(AssignBookingNotification.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO assignBookingNotificationDao", e);
        }
        try {
            serviceRatesDao = databaseHelper.getDao(ServiceRates.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO serviceRatesDao", e);
        }
        try {
            contractorServicesCategoriesDao = databaseHelper.getDao(ContractorServicesCategories.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO contractorServicesCategoriesDao", e);
        }

        try {
            servicesProductsDao = databaseHelper.getDao(ServicesProducts.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO servicesProductsDao", e);
        }

        try {
            servicesTaxRatesDao = databaseHelper.getDao(ServicesTaxRate.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO servicesTaxRatesDao", e);
        }

        try {
            bookingServiceProductsDao = databaseHelper.getDao(BookingServiceProducts.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingServiceProductsDao", e);
        }

        try {
            settingDao = databaseHelper.getDao(Setting.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO settingDao", e);
        }

        try {
            updateBookingQuestionsDao = databaseHelper.getDao(UpdateBookingQuestions.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO updateBookingQuestionsDao", e);
        }
        try {
            updateBookingOptionsDao = databaseHelper.getDao(UpdateBookingOptions.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO updateBookingOptionsDao", e);
        }
        try {
            updateBookingAnswerDao = databaseHelper.getDao(UpdateBookingAnswer.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO updateBookingOptionsDao", e);
        }
        try {
            questionFormsDao = databaseHelper.getDao(QuestionForms.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO questionFormsDao", e);
        }
        try {
            answerAttachmentDao = databaseHelper.getDao(AnswerAttachment.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO answerAttachmentDao", e);
        }

        try {
            bookingAddressDao = databaseHelper.getDao(BookingAddress.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingAddressDao", e);
        }

        try {
            businessAddressDao = databaseHelper.getDao(BusinessAddress.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO businessAddressDao", e);
        }

        try {
            bookingSelectedPropertiesDao = databaseHelper.getDao(BookingSelectedProperties.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingSelectedPropertiesDao", e);
        }

        try {
            bookingDifferentTaxRate = databaseHelper.getDao(BookingDifferentTaxRate.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingDifferentTaxRate", e);
        }
        try {
            bookingTodayScheduledVisitJobStatusDao = databaseHelper.getDao(BookingTodayScheduledVisitJobStatus.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingTodayScheduledVisitJobStatusDao", e);
        }
        try {
            customerCustomFieldsDao = databaseHelper.getDao(CustomerCustomField.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO customerCustomFieldsDao", e);
        }

        try {
            customerCustomFieldValuesDao = databaseHelper.getDao(CustomerCustomFieldValues.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO customerCustomFieldValuesDao", e);
        }


        try {
            multipleDaysNotMergedWithMainDateIntegerDao = databaseHelper.getDao(BookingMultipleDaysNotMergedWithMainDate.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO multipleDaysNotMergedWithMainDateIntegerDao", e);
        }


        try {
            bookingServiceIdsWithCloneDao = databaseHelper.getDao(BookingServiceIdsWithClone.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingServiceIdsWithCloneDao", e);
        }
    }

    /**
     * Case-insensitive match on name alone; returns the first matching entry in list order. A null
     * name or a list that is not loaded yet gives null, and so does a name with no match. For
     * example, "completed" finds an entry named "Completed".
     */
    public static AllowedBookingStatus getAllowedBookingStatusByName(String bookingStatusName) {
        if (allowedBookingStatusArray == null) return null;
        for (AllowedBookingStatus allowedBookingStatus : allowedBookingStatusArray) {
            if (bookingStatusName != null && bookingStatusName.equalsIgnoreCase(allowedBookingStatus.getName()))
            {
                return allowedBookingStatus;

            }
        }
        return null;
    }

    /**
     * Like the name-only lookup, but an entry must also match the given type, ignoring case. An
     * empty or null name returns null before the list is searched.
     */
    public static AllowedBookingStatus getAllowedBookingStatusByNameAndType(String bookingStatusName, String type) {
        if (bookingStatusName == null || bookingStatusName.length() == 0 || allowedBookingStatusArray == null) return null;
        for (AllowedBookingStatus allowedBookingStatus : allowedBookingStatusArray) {
            if (bookingStatusName.equalsIgnoreCase(allowedBookingStatus.getName()) && type.equalsIgnoreCase(allowedBookingStatus.getType()))
                return allowedBookingStatus;
        }
        return null;
    }

    /**
     * Returns the Application context stored in onCreate, and null before that point.
     */
    public static android.content.Context getContext() {
        return sContext;
    }

    /**
     * Changes the default time zone for the whole JVM, which affects every later call to
     * TimeZone.getDefault(). Formatters that were already given a zone keep it.
     */
    public static void setDefaultTimeZoneFromUser(String time_zone) {
        TimeZone.setDefault(TimeZone.getTimeZone(time_zone));
    }
    /**
     * Switches the JVM default to GMT+00:00. Code that formats with TimeZone.getDefault() after
     * this sees UTC until setDefaultTimeZone or setDefaultTimeZoneFromUser is called again.
     */
    public static void setDatabaseTimeZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+00"));
    }
    /**
     * Restores the user's zone, or the customer setting's zone when no user is cached. Unlike
     * setDateFormat, it leaves the three formatters unchanged.
     */
    public static void setDefaultTimeZone() {
        if (MainApplication.loginUser != null) {
            if (MainApplication.loginUser.getUser_time_zone() != null && !MainApplication.loginUser.getUser_time_zone().equalsIgnoreCase(""))
                setDefaultTimeZoneFromUser(MainApplication.loginUser.getUser_time_zone());
        } else {
            // An empty stored value leaves the current default in place, which may still be the
            // zone set by setDatabaseTimeZone.
            String timezone = getContext().getSharedPreferences("CUSTOMER_SETTING", 0).getString("time_zone", "");
            if (timezone != null &&!timezone.equalsIgnoreCase(""))
                setDefaultTimeZoneFromUser(timezone);
        }
    }

    /**
     * Returns only the cached value and never queries the database, unlike getLoginUser.
     */
    public static User getLoginUserForSplashScreen() {
        return loginUser;
    }

    /**
     * Loads lazily. While the database returns no user, every call queries it again and rebuilds
     * the formatters. Any exception is printed, and the current cached value is returned, which
     * may be null.
     */
    public static User getLoginUser() {
        try {
            if (loginUser == null) {
                // setDateFormat runs right after loading, so the formatters and default zone
                // follow the newly loaded user's settings.
                loginUser = User.getUserDataBase();
                setDateFormat();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loginUser;
    }

    /**
     * Only replaces the cached reference. The formatters and default zone change only when
     * setDateFormat or setDefaultTimeZone is called.
     */
    public static void setLoginUser(User loginUser) {
        MainApplication.loginUser = loginUser;
    }

    /**
     * Chooses the key in three steps: the logged-in user's mobile Maps key, otherwise the key
     * stored in the customer settings file, and if that is null or empty, the app's geo_api_key
     * string resource.
     */
    public static String getGoogleMapsAPIKey() {
        String googleMapKeyAPI = "";
        if (MainApplication.getLoginUser() != null)
        {
            googleMapKeyAPI = MainApplication.getLoginUser().getGoogle_maps_api_key_for_mobile();
            Log.i("MainApplication", "googleMapAPI Fieldworker " + googleMapKeyAPI);
        }
        else
        {
            // Without a user, the preferences are read through sLastActivity rather than sContext,
            // so this branch needs an activity to have been stored.
            googleMapKeyAPI = sLastActivity.getSharedPreferences("CUSTOMER_SETTING", 0).getString("google_maps_api_key_for_mobile", "");
            Log.i("MainApplication", "googleMapAPI customer guest or account or booking num " + googleMapKeyAPI);
        }

        // A null or empty key from either source falls through to the bundled string resource, so
        // the result is never the empty string unless the resource itself is empty.
        if (googleMapKeyAPI == null || googleMapKeyAPI.equalsIgnoreCase(""))
        {
            Log.i("MainApplication", "googleMapAPI default from string recourse " + googleMapKeyAPI);
            googleMapKeyAPI = sLastActivity.getString(R.string.geo_api_key);

        }

        return googleMapKeyAPI;
    }


    /**
     * Bar states picked by the network callbacks: noBar when the internet check succeeds,
     * orangeBar when a network exists but the check fails, and redBar when there is no network.
     */
    public enum CroutonState {
        noBar, orangeBar, redBar
    }

    private void clearExtraDataInSharedPreference() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("TwilioCallPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Returns at once when the last internet check failed. Otherwise it fetches a Voice access
     * token on a new thread and passes it to registerForCallInvites.
     */
    public static void retrieveTwilioAccessTokenAndRegisterForReceivingCalls(){
        try {
            if (!MainApplication.isConnected)
                return;
            // The outer try covers only creating and starting the thread; exceptions thrown inside
            // run are not caught by it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String twilioAccessToken = null;
                    // With no user, or a user whose access token is null or empty, the thread ends
                    // without any request.
                    if (MainApplication.getLoginUser() == null)
                        return;
                    String userToken = MainApplication.getLoginUser().getAccess_token();
                    if (userToken == null || userToken.equalsIgnoreCase(""))
                        return;
                    String userType = "contractor";
                    // The user type is always "contractor" and the second argument is always -1. A
                    // null result ends the thread without storing anything or registering.
                    twilioAccessToken = RequestWrapper.getTwilioAccessToken(userToken, -1, userType);
                    if (twilioAccessToken != null) {
                        // The user is looked up again after the request, so the token is saved on
                        // the user record only if a user still exists at this point.
                        if (MainApplication.getLoginUser() != null) {
                            MainApplication.getLoginUser().setTwilio_access_token(twilioAccessToken);
                            User.saveTwilioAccessToken(MainApplication.getLoginUser());
                        } else {
                            String lastVisitUrl = MainApplication.getContext().getSharedPreferences("office_user_preference", Context.MODE_PRIVATE).getString("last_url_visited", "");
                            // Without a user, the token is written to the customer settings file
                            // only when no last-visited office URL is stored and the customer is
                            // logged in as an account. Registration below still runs when neither
                            // condition holds.
                            if ((lastVisitUrl == null || lastVisitUrl.trim().equalsIgnoreCase("")) && CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.getContext())) {
                                SharedPreferences.Editor editor = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", 0).edit();
                                editor.putString("twilio_access_token", twilioAccessToken);
                                editor.apply();
                            }
                        }
                        // Runs after whichever storage branch applied, or none, as long as a token
                        // was returned.
                        registerForCallInvites(twilioAccessToken);
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Fetches the device's FCM registration token asynchronously, then registers that token with
     * Twilio Voice together with the given access token, so calls can be delivered through FCM.
     */
    public static void registerForCallInvites(final String accessToken) {
        try {

            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // If the FCM token request fails, the warning is logged and no Voice
                            // registration is attempted.
                            if (!task.isSuccessful()) {
                                Log.w("MainApplication", "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            final String fcmToken = task.getResult();

                            Log.i("MainApplication", "Registering with FCM");
                            // Voice.register needs both the access token from this method's
                            // argument and the FCM token just obtained; the outcome arrives in the
                            // listener below.
                            Voice.register(accessToken, Voice.RegistrationChannel.FCM, fcmToken, registrationListener());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * A new listener is created on every call. It only logs success or failure and keeps no state.
     */
    private static RegistrationListener registrationListener() {
        return new RegistrationListener() {
            @Override
            public void onRegistered(String accessToken, String fcmToken) {
                Log.d("MainApplication", "Successfully registered FCM "+fcmToken);
            }
            @Override
            public void onError(RegistrationException error, String accessToken, String fcmToken) {
                // The error code goes into the log line as a decimal integer, followed by Twilio's
                // error message.
                String message = String.format(Locale.US, "Registration Error: %d, %s", error.getErrorCode(), error.getMessage());
                Log.e("MainApplication", message);

            }
        };
    }
}
