/*
 * Decides on launch which screen the app opens next: office web mode, the hello screen, customer
 * onboarding or login, contractor profile setup or dashboard, booking details, or the customer
 * menu. onCreate first reads the restart, login and sync flags from the launching intent. It then
 * compares the device timezone with the last saved one, restarting the process if it changed, and
 * saves the current zone. Finally it starts a background version check and the routing in init.
 * For the non-login path, routing waits 3 seconds on a Handler and is skipped while an update
 * dialog from checkVersion is showing. Referral codes found in the intent's data uri or in a
 * Firebase dynamic link are stored in customer preferences.
 */
package au.jallemex.app.activity;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import au.jallemex.app.R;
import au.jallemex.app.Utils.ConnectionDetector;
import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.db.table.User;
import au.jallemex.app.service.GetDataByCount;
import au.jallemex.app.service.UploadImageService;
import au.jallemex.customer.activity.CustomerLoginNewActivity;
import au.jallemex.customer.activity.CustomerOnboardingActivity;
import au.jallemex.customer.activity.MenuItemsActivity;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.office.activity.OfficeUserActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.util.Calendar;
import java.util.TimeZone;

public class SplashScreenActivity extends AppCompatActivity {
    /**
     * Copied from the launching intent's extras, all defaulting to false. isLogin sends init to
     * HelloActivity, and isRestart and isSync are passed on to the dashboard.
     */
    boolean isRestart;
    boolean isLogin;
    boolean isSync;
    private String TAG = "SplashScreenActivity";

    /**
     * Assigned only when the update dialog is built while a splash screen is the last activity;
     * the delayed routing in init reads it to decide whether to navigate.
     */
    AlertDialog updateAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);

        if (getIntent() != null) {
            try {
                isRestart = getIntent().getBooleanExtra("isRestart", false);
                isLogin = getIntent().getBooleanExtra("isLogin", false);
                isSync = getIntent().getBooleanExtra("isSync", false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Later toasts, dialogs, alarms and intents use sLastActivity as their context, so it has
        // to point here before the timezone check and the version check run.
        MainApplication.sLastActivity = SplashScreenActivity.this;
        // An empty stored zone, as on the first launch, skips the comparison, so only a previously
        // saved zone can trigger a restart.
        String lastDeviceTimeZone = SharedPreferenceConstant.getSpLastDeviceTimeZone(this);
        if (!lastDeviceTimeZone.trim().equalsIgnoreCase(""))
            checkLastDeviceTimeZone();

        // Must run after checkLastDeviceTimeZone: saving first would make the stored zone equal
        // the current one, and a change would never be detected. When a change is found, routing
        // still continues until the scheduled restart fires.
        saveDeviceTimeZone();
        contin();
        try {
            // UploadedImage rows and image files are deleted only when UploadImageService is not
            // in the running-services list; while it runs they are left in place.
            if (!isMyServiceRunning(UploadImageService.class)) {
                Log.i("SplashScreenActivity", "SplashScreenActivity");
                UploadedImage.delete();
                try {
                    Utils.deleteImages();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }


    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with LocaleManager's locale before the activity loads any
        // resources.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    /**
     * saves contractor's device default timezone
     */
    private void saveDeviceTimeZone() {
        // Passing null resets the JVM default zone, so the following Calendar lookup reports the
        // device's current zone rather than one set earlier by the app; its ID (for example
        // "Australia/Sydney") is what gets stored.
        TimeZone.setDefault(null);
        Calendar calendar = Calendar.getInstance();
        TimeZone defaultTimeZone = calendar.getTimeZone();
        SharedPreferenceConstant.setSpLastDeviceTimeZone(SplashScreenActivity.this, defaultTimeZone.getID());
    }

    private void contin() {
        // checkVersion only starts a thread and returns, so init runs at once and the update
        // dialog may appear before or after the delayed routing.
        checkVersion();
        init();
    }

    /*Data Loading*/
    private void init() {
        Constants.setCompanyName();
        MainApplication.retrieveTwilioAccessTokenAndRegisterForReceivingCalls();
        SharedPreferences officeUserSP = this.getSharedPreferences("office_user_preference", Context.MODE_PRIVATE);
        String url = officeUserSP.getString("last_url_visited", "");
        // A non-empty saved "last_url_visited" means office mode: OfficeUserActivity reopens that
        // url, this screen finishes, and none of the contractor or customer logic runs.
        if (url != null && !url.trim().equalsIgnoreCase("")) {
            // in office mode
            Intent intentOffice = new Intent(MainApplication.sLastActivity, OfficeUserActivity.class);
            intentOffice.putExtra("url", url);
            startActivity(intentOffice);
            finish();
        } else {
            // in contractor mode
            if (isLogin) {
                Intent intentHelo = new Intent(SplashScreenActivity.this, HelloActivity.class);
                startActivity(intentHelo);
                finish();
            } else {
                // Both referral sources are read; the intent-uri one is stored immediately, while
                // the dynamic-link one arrives later through a listener.
                getPromoFormOther();
                getPromoFromGMail();
                User user = User.getUserDataBase();
                boolean isCustomerLoggedInAsAccount =
                        CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(this);
                SharedPreferences appOnBoardingSp = this.getSharedPreferences("customer_app_on_boarding", Context.MODE_PRIVATE);
                // The onboarding flag defaults to true, so a fresh install, with no stored user or
                // customer account, sees onboarding once; it is cleared right after starting that
                // screen.
                if(user == null && !isCustomerLoggedInAsAccount && appOnBoardingSp.getBoolean("show_customer_app_on_boarding", true)) {
                    startActivity(new Intent(this, CustomerOnboardingActivity.class));
                    appOnBoardingSp.edit().putBoolean("show_customer_app_on_boarding", false).apply();
                    finish();
                } else if (user != null) {
                    MainApplication.setLoginUser(user);
                    if (MainApplication.getLoginUserForSplashScreen() != null && MainApplication.getLoginUserForSplashScreen().getUser_id() != -1) {
                        prepareData();
                    }
                } else if (!isCustomerLoggedInAsAccount)
                    openCustomerLoginActivity();
                // After 3000 ms openNextActivity runs unless the update dialog exists and is
                // showing. For example, an optional update dialog dismissed within those 3 seconds
                // reports isShowing false, so navigation proceeds; if it is still open, nothing is
                // opened from here.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (updateAlertDialog != null && !updateAlertDialog.isShowing()) {
                            openNextActivity();
                        } else if (updateAlertDialog == null)
                            openNextActivity();
                    }
                }, 3000);


            }
        }

    }

    /**
     * Gets referral code from a Firebase dynamic link and stores it in shared preferences
     */
    private void getPromoFromGMail() {
        // Resolves any Firebase dynamic link carried by the intent. Listeners registered with this
        // activity are removed when it stops, so a late result after that is not delivered.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        if (pendingDynamicLinkData == null) {
                            Log.d(TAG, "getInvitation: no data");
                            return;
                        }

                        // Get the deep link
                        Uri deepLink = pendingDynamicLinkData.getLink();

                        // Extract the nested link carrying the referral code
                        if(deepLink.getQueryParameter("link") != null) {
                            // A "link" parameter whose value is itself a uri containing
                            // referralCode=ABC stores "ABC". Because this result arrives after
                            // getPromoFormOther has run, a code found here replaces one taken from
                            // the intent's own uri.
                            Uri newDeepLink = Uri.parse(deepLink.getQueryParameter("link"));
                            if (newDeepLink.getQueryParameter("referralCode") != null) {
                                String promoCode = newDeepLink.getQueryParameter("referralCode");
                                CustomerSharedPreferenceConstant.setSharedPreferencePromoCode(
                                        MainApplication.getContext(), promoCode);
                                Toast.makeText(SplashScreenActivity.this,
                                        " Your Referral code is " + promoCode, Toast.LENGTH_LONG)
                                        .show();
                                Log.i("SplashScreenActivity", "promoCode  google " + promoCode);
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "getDynamicLink:onFailure", e);
                    }
                });
    }

    /**
     * Gets referral code from the launching intent's data uri and stores it in shared preferences
     */
    private void getPromoFormOther() {
        // Reads referralCode straight from the intent's data uri; when there is no data or no such
        // parameter, the stored promo code is left unchanged.
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            Uri uri = intent.getData();
            Log.i(TAG, "promoCode  other" + uri.getEncodedPath());
            if (uri.getQueryParameter("referralCode") != null) {
                String promoCode = uri.getQueryParameter("referralCode");
                CustomerSharedPreferenceConstant.setSharedPreferencePromoCode(
                        MainApplication.getContext(), promoCode);
                Toast.makeText(SplashScreenActivity.this,
                        " Your Referral code is " + promoCode, Toast.LENGTH_LONG).show();
                Log.i(TAG, "promoCode  other" + promoCode);
            }
        }
    }

    private void openNextActivity() {
        // Re-reads the user from the database when the delay fires, rather than reusing the user
        // loaded in init.
        User user = User.getUserDataBase();
        if (user != null) {
            MainApplication.setLoginUser(user);
            // booking_id from the data uri selects the booking screen. For example,
            // "booking_id=57" opens booking 57, while an absent, zero or negative value leads to
            // setup or the dashboard.
            int bookingIdFromDLWhenAppIsClosed = 0;
            Intent intent = getIntent();
            if (intent != null && intent.getData() != null) {
                Uri uri = intent.getData();
                if (uri.getQueryParameter("booking_id") != null) {
                    // A non-numeric booking_id is ignored and the id stays 0.
                    try {
                        bookingIdFromDLWhenAppIsClosed = Integer.parseInt(uri.getQueryParameter("booking_id"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A login user with id -1 matches neither this branch nor the booking branch, so no
            // screen is opened for it.
            if (MainApplication.getLoginUserForSplashScreen() != null && MainApplication.getLoginUserForSplashScreen().getUser_id() != -1 && bookingIdFromDLWhenAppIsClosed <= 0) {
                if (MainApplication.getLoginUserForSplashScreen().isNew_user()) {
                    // On API 23 and lower the screen is started normally and finishAffinity closes
                    // this task's activities. Above that, NEW_TASK with CLEAR_TASK replaces the
                    // whole task when the new screen starts.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        startActivity(new Intent(MainApplication.sLastActivity, SetupProfileActivity.class));
                        finishAffinity();
                    } else {
                        Intent i = new Intent(MainApplication.sLastActivity, SetupProfileActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                } else {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        Intent dashboardIntent = new Intent(SplashScreenActivity.this, ContractorDashBoardNew.class);
                        dashboardIntent.putExtra("isRestart", isRestart);
                        dashboardIntent.putExtra("isSync", isSync);
                        startActivity(dashboardIntent);
                        finishAffinity();
                    } else {
                        Intent i = new Intent(SplashScreenActivity.this, ContractorDashBoardNew.class);
                        i.putExtra("isRestart", isRestart);
                        i.putExtra("isSync", isSync);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                }
            } else if (MainApplication.getLoginUserForSplashScreen() != null && MainApplication.getLoginUserForSplashScreen().getUser_id() != -1 && bookingIdFromDLWhenAppIsClosed > 0) {
                // Opens booking details with the parsed id; only this splash screen is finished,
                // and the rest of the task stays.
                Intent intentBooking = new Intent(SplashScreenActivity.this, BookingDetailesActivityNew.class);
                intentBooking.putExtra("bookingID", bookingIdFromDLWhenAppIsClosed);
                startActivity(intentBooking);
                finish();
            }
        } else {
            try {
                // Without a contractor user, only a customer logged in as an account is sent
                // anywhere from here: the menu screen with fragmentType 1. A customer without an
                // account was already sent to login in init.
                if (CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(SplashScreenActivity.this)) {
                    Intent i = new Intent(SplashScreenActivity.this, MenuItemsActivity.class);
                    i.putExtra("fragmentType", 1);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    startActivity(i);
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        finishAffinity();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openCustomerLoginActivity() {
        Intent intent = new Intent(SplashScreenActivity.this, CustomerLoginNewActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.handleTheNotch(SplashScreenActivity.this);
    }

    /**
     * Runs on a new thread and does nothing offline. GetDataByCount is started only when it is not
     * already running, "last_request" is false and the stored "count" is not "0". For example, a
     * count of "120" with last_request false starts the service with "120"; with no stored count
     * the default "0" never starts it.
     */
    public void prepareData() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ConnectionDetector.isConnectingToInternet()) {
                    Utils.getSyncDataFromSplashScreen();
                    SharedPreferences prefsCount = getSharedPreferences("COUNT", Context.MODE_PRIVATE);
                    boolean last_request = prefsCount.getBoolean("last_request", false);
                    String countIntent = prefsCount.getString("count", "0");
                    if (!Utils.isMyServiceRunning(GetDataByCount.class) && !last_request && !countIntent.equalsIgnoreCase("0")) {
                        Intent msgIntent = new Intent(getApplicationContext(), GetDataByCount.class);
                        msgIntent.putExtra("count", countIntent);
                        startService(msgIntent);
                    }
                }
            }
        }).start();
    }


    /**
     * Called from the version-check thread, so the dialog is built on the UI thread. A non-empty
     * server message replaces the default text.
     */
    public void showUpdateVersionDialog(final MsgResponse msgResponse) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String updateMessage = getString(R.string.update_version);
                    if (msgResponse.getMsg() != null && !msgResponse.getMsg().equalsIgnoreCase("")) {
                        updateMessage = msgResponse.getMsg();
                    }
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainApplication.sLastActivity);
                    dialogBuilder.setMessage(updateMessage)
                            .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Upgrade opens the store link, closes this task's activities
                                    // and ends the process with status 2.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(msgResponse.getStoreLink())));
                                    finishAffinity();
                                    System.exit(2);
                                }
                            });
                    // A "force" update type, matched case-insensitively, makes the dialog
                    // non-cancelable, so back or an outside touch cannot dismiss it and Upgrade is
                    // its only button.
                    if (msgResponse.getUpdate_type().equalsIgnoreCase("force")) {
                        dialogBuilder.setCancelable(false);
                    } else {
                        dialogBuilder.setCancelable(true);
                    }
                    // The dialog is kept in the field only when the current activity is a splash
                    // screen, where the delayed routing looks for it. Otherwise it is shown on
                    // whatever activity is current without being stored. Either way it is not
                    // shown on an activity that is finishing.
                    if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof SplashScreenActivity) {
                        updateAlertDialog = dialogBuilder.create();
                        if (!MainApplication.sLastActivity.isFinishing())
                            updateAlertDialog.show();


                    } else {
                        AlertDialog updateDialog = dialogBuilder.create();
                        if (!MainApplication.sLastActivity.isFinishing())
                            updateDialog.show();

                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

            }
        });


    }

    /**
     * Asks the server on a background thread, and only when online. A success type means an update
     * is needed and shows the dialog, an error type means the app is current, and a null response
     * or type does nothing.
     */
    public void checkVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ConnectionDetector.isOnline()) {
                    try {
                        MsgResponse msgResponse = RequestWrapper.checkAppVersion();
                        if (msgResponse != null) {
                            if (msgResponse.getType() != null) {
                                switch (msgResponse.getType()) {
                                    case error:
                                        Log.i(TAG, "App is updated");
                                        break;
                                    case success:
                                        Log.i(TAG, "App need update");
                                        showUpdateVersionDialog(msgResponse);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void checkLastDeviceTimeZone() {
        // Saves the current default, resets it to read the device's real zone, then restores it,
        // so this lookup leaves the app's default zone unchanged.
        TimeZone defaultTimeZone = TimeZone.getDefault();
        TimeZone.setDefault(null);
        Calendar calendar = Calendar.getInstance();
        TimeZone realTimeZone = calendar.getTimeZone();
        TimeZone.setDefault(defaultTimeZone);
        // Get last saved timezone of contractor device
        String lastDeviceTimeZone = SharedPreferenceConstant.getSpLastDeviceTimeZone(this);
        // IDs are compared case-insensitively. For example, a stored "Australia/Perth" against a
        // device now on "Australia/Sydney" stores the new zone, shows the toast and restarts the
        // app.
        if (!realTimeZone.getID().equalsIgnoreCase(lastDeviceTimeZone)) {
            // save the new device timezone
            SharedPreferenceConstant.setSpLastDeviceTimeZone(MainApplication.sLastActivity,
                    realTimeZone.getID());

            // Notify contractor that the timezone changed
            // and app will restart
            Toast.makeText(MainApplication.sLastActivity,
                    getString(R.string.diff_time_zone_restart_msg),
                    Toast.LENGTH_LONG).show();

            // restart app
            Handler handler = new Handler();
            // After 3500 ms, which lets the toast be seen, an alarm is set to relaunch the app's
            // launch intent one second later, and the process exits with status 2 so the relaunch
            // starts with the new zone.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent mStartActivity = MainApplication.sLastActivity.getPackageManager()
                            .getLaunchIntentForPackage(MainApplication.sLastActivity.getPackageName());
                    // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent
                    // for the same launch intent instead of reusing it.
                    int mPendingIntentId = 0;
                    PendingIntent mPendingIntent = PendingIntent
                            .getActivity(MainApplication.sLastActivity, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) MainApplication.sLastActivity.getSystemService(Context.ALARM_SERVICE);
                    if (mgr != null) {
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                    }
                    System.exit(2);

                }
            }, 3500);
        }
    }

    /**
     * Matches the service by class name against the running-services list and returns false when
     * the ActivityManager is unavailable.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // Resets the shared not-authorized dialog flag when this screen is destroyed; any
            // exception here is ignored.
            Constants.user_not_authorized_dialog = false;
        } catch (Exception ignored) {

        }

    }
}
