/*
 * Common base for the app's activities that keeps shared global state in step with whichever
 * screen is in front. Before creation it wraps the context through LocaleManager; on create it
 * sets the title from the manifest label and locks portrait on older Android releases. On every
 * resume it records itself as MainApplication.sLastActivity, redraws the crouton bar from
 * MainApplication.croutonState, reloads the login user, copies that user's attachment paths into
 * static fields and re-applies the device time zone to the shared date formatters. Permission
 * results for request code 3 start the tracking service or point the user to settings.
 */
package au.jallemex.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.service.TrackingServiceNew;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.TimeZone;

public class BaseActivity extends AppCompatActivity {
    /**
     * Content frame of the window, looked up after super.onCreate; it stays null until onCreate
     * has run.
     */
    protected View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetTitles();
        rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        // Only releases up to API 25 (N_MR1) are forced to portrait; newer releases keep whatever
        // orientation the activity otherwise has.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.N_MR1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the locale chosen by LocaleManager already
        // applies to every resource lookup, including the title set in resetTitles.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    protected void resetTitles() {
        try {
            // GET_META_DATA also loads the manifest entry's meta-data; only labelRes is read here.
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            // A labelRes of 0 means the activity declares no label resource of its own, so the
            // existing title is left as it is.
            if (info.labelRes != 0) {
                setTitle(info.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // One try wraps the whole resume, so any exception is sent to Crashlytics instead of
        // crashing, but it also skips every later step; for example, a failure in getLoginUser
        // leaves the attachment paths and time zones unrefreshed.
        try {
            super.onResume();
            // Other code reads this static to reach the visible activity, as
            // onRequestPermissionsResult does below to fetch a string.
            MainApplication.sLastActivity = this;
            // Any croutonState other than these three values leaves the bar as it was.
            if (MainApplication.croutonState == MainApplication.CroutonState.noBar) {
                MsgWrapper.hideCrouton();
            } else if (MainApplication.croutonState == MainApplication.CroutonState.orangeBar) {
                MsgWrapper.showNoInternetCrouton();
            } else if (MainApplication.croutonState == MainApplication.CroutonState.redBar) {
                MsgWrapper.showNoNetworkCrouton();
            }
            // The return value is ignored. The call must stay before setAttachmentsPath, which
            // reads MainApplication.loginUser.
            MainApplication.getLoginUser();
            setAttachmentsPath();
            setDefaultTimeZoneForDateTimeFormat();
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Copies each attachment path from the login user into RequestWrapper or Constants only when
     * the value is non-null and non-empty, so an empty field keeps the previously stored path.
     * With no login user nothing changes.
     */
    private void setAttachmentsPath() {
        if(MainApplication.loginUser != null) {
            if (MainApplication.loginUser.getAttachments_path() != null && !MainApplication.loginUser.getAttachments_path().equalsIgnoreCase("")) {
                RequestWrapper.FILES_SERVER_PATH = MainApplication.loginUser.getAttachments_path();
            }
            if (MainApplication.loginUser.getImage_attachment() != null && !MainApplication.loginUser.getImage_attachment().equalsIgnoreCase("")) {
                Constants.IMAGE_ATTACHMENT = MainApplication.loginUser.getImage_attachment();
            }
            if (MainApplication.loginUser.getCompany_image_attachment() != null && !MainApplication.loginUser.getCompany_image_attachment().equalsIgnoreCase("")) {
                Constants.COMPANY_IMAGE_ATTACHMENT = MainApplication.loginUser.getCompany_image_attachment();
            }
            if (MainApplication.loginUser.getAudio_attachment() != null && !MainApplication.loginUser.getAudio_attachment().equalsIgnoreCase("")) {
                Constants.AUDIO_ATTACHMENT = MainApplication.loginUser.getAudio_attachment();
            }
            if (MainApplication.loginUser.getFiles_attachment() != null && !MainApplication.loginUser.getFiles_attachment().equalsIgnoreCase("")) {
                Constants.FILES_ATTACHMENT = MainApplication.loginUser.getFiles_attachment();
            }
            if (MainApplication.loginUser.getUser_attachment() != null && !MainApplication.loginUser.getUser_attachment().equalsIgnoreCase("")) {
                Constants.USER_ATTACHMENT = MainApplication.loginUser.getUser_attachment();
            }
            if (MainApplication.loginUser.getCustomers_pic_attachment() != null && !MainApplication.loginUser.getCustomers_pic_attachment().equalsIgnoreCase("")) {
                Constants.CUSTOMERS_PIC_ATTACHMENT = MainApplication.loginUser.getCustomers_pic_attachment();
            }
        }
    }

    /**
     * Formatters keep the zone they were last given, so if the device time zone changed while the
     * app was in the background, they would still format in the old zone. Re-applying
     * TimeZone.getDefault() on each resume keeps displayed and sent times in the current zone. An
     * exception partway leaves the remaining formatters unchanged.
     */
    private void setDefaultTimeZoneForDateTimeFormat() {
        try {
            Utils.sdfDateTimeDb.setTimeZone(TimeZone.getDefault());
            Utils.sdfTime12Hours.setTimeZone(TimeZone.getDefault());
            Utils.sdfTime12HoursWithoutAMPM.setTimeZone(TimeZone.getDefault());
            Utils.sdfTime24hours.setTimeZone(TimeZone.getDefault());
            Utils.sdfDayDate.setTimeZone(TimeZone.getDefault());
            Utils.sdfDayDateTime12hours.setTimeZone(TimeZone.getDefault());
            Utils.sdfDateView.setTimeZone(TimeZone.getDefault());
            Utils.sdfDateTime24hours.setTimeZone(TimeZone.getDefault());
            Utils.sdfDateTime24hoursWithSecond.setTimeZone(TimeZone.getDefault());
            Utils.sdfDateTime12hours.setTimeZone(TimeZone.getDefault());
            Utils.sdfDateTimeToSend.setTimeZone(TimeZone.getDefault());
            Utils.sdfDateToSend.setTimeZone(TimeZone.getDefault());
            Utils.sdfTimeToSend.setTimeZone(TimeZone.getDefault());
            Utils.sdfTimeSecToSend.setTimeZone(TimeZone.getDefault());
            Utils.sdfDateYear.setTimeZone(TimeZone.getDefault());
            Utils.sdfDateDayMonthYear.setTimeZone(TimeZone.getDefault());
            Utils.sdfDateFullMonthYear.setTimeZone(TimeZone.getDefault());
            Utils.sdfDay.setTimeZone(TimeZone.getDefault());
            Utils.sdfDate.setTimeZone(TimeZone.getDefault());
            Utils.sdfDateMonthYear.setTimeZone(TimeZone.getDefault());
            Utils.sdfDateProfile.setTimeZone(TimeZone.getDefault());
            Utils.sdfDateFormat.setTimeZone(TimeZone.getDefault());
            Utils.sdftime12hoursCustomer.setTimeZone(TimeZone.getDefault());
            Utils.sdfDayDateCustomer.setTimeZone(TimeZone.getDefault());
            Utils.dateWithoutTime.setTimeZone(TimeZone.getDefault());
            Utils.sdfDateNameOFTheWeekShort.setTimeZone(TimeZone.getDefault());
            Utils.sdfDayDateTimeImage.setTimeZone(TimeZone.getDefault());
            Utils.sdfDayDateProfile.setTimeZone(TimeZone.getDefault());
            Utils.sdfDayDateTime.setTimeZone(TimeZone.getDefault());
            Utils.sdfDayMonth.setTimeZone(TimeZone.getDefault());
            Utils.sdfDayMonthYear.setTimeZone(TimeZone.getDefault());
            Utils.sdfShortMonthYear.setTimeZone(TimeZone.getDefault());
            Utils.sdfDateImageFormat.setTimeZone(TimeZone.getDefault());
            Utils.sdfTimeImageFormat.setTimeZone(TimeZone.getDefault());
            Utils.sdfDateCalenderFormat.setTimeZone(TimeZone.getDefault());
            Utils.sdfTime12Hr.setTimeZone(TimeZone.getDefault());
            Utils.sdfTime24Hours.setTimeZone(TimeZone.getDefault());
            Utils.sdfDayDisplay.setTimeZone(TimeZone.getDefault());
            Utils.sdfDateTime.setTimeZone(TimeZone.getDefault());
            MainApplication.sdfDateFormat.setTimeZone(TimeZone.getDefault());
            MainApplication.sdfTimeFormat.setTimeZone(TimeZone.getDefault());
            MainApplication.sdfDateTimeFormat.setTimeZone(TimeZone.getDefault());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3) {
            if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // If the permission is granted, the service is started only when it is not already
                // running, so a repeated grant does not start it twice.
                if (!au.jallemex.app.Utils.Utils.isMyServiceRunning(TrackingServiceNew.class)) {
                    Intent service = new Intent(this, TrackingServiceNew.class);
                    startService(service);
                }
            } else  if (au.jallemex.app.Utils.Utils.isMyServiceRunning(TrackingServiceNew.class)) {
                // If the user chose never to be asked again, the system will not show the prompt,
                // so the only way back is a dialog that leads to the app settings.
                if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                    // The message text comes from sLastActivity, which onResume normally sets to
                    // this activity.
                    CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_location_access_click_on_setting));
                }
            }
        }
    }
}
