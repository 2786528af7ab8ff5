/*
 * Base activity for customer screens, giving every subclass shared setup. It wraps the context
 * with the locale from LocaleManager and records itself as MainApplication.sLastActivity on both
 * create and resume. On each resume it also restores the connectivity banner that matches
 * MainApplication.croutonState. It then points every shared CustomerUtils date formatter at the
 * device's current time zone and reloads attachment paths from the "CUSTOMER_SETTING" preferences
 * into static fields. Subclasses get all of this only by calling super.onCreate and
 * super.onResume.
 */
package au.jallemex.customer.activity;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.TimeZone;

public class CustomerBaseActivity extends AppCompatActivity {

    /**
     * Action string added to the intent filter built in onCreate; public so other classes can send
     * or match the same action.
     */
    public static final String FinishActivity = "FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";

    /**
     * Content frame of this activity's window, looked up after super.onCreate so subclasses can
     * use it.
     */
    protected View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = getWindow().getDecorView().findViewById(android.R.id.content);

        // Portrait is forced only on API 25 (N_MR1) and below; newer versions keep whatever
        // orientation is declared elsewhere.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // filter is built but never registered
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(FinishActivity);

        // Static reference shared through MainApplication; each activity overwrites it here and
        // again in onResume.
        MainApplication.sLastActivity = this;// saving the last activity
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale-wrapped context must be attached before any resources load, so every string
        // this activity resolves uses that locale.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    protected void onResume() {
        // Any exception in the body, including one from super.onResume, is recorded to Crashlytics
        // and printed but not rethrown.
        try {
            super.onResume();
            MainApplication.sLastActivity = this;// saving the last activity
            // Only the three known states change the banner; any other value leaves the current
            // banner as it is.
            if (MainApplication.croutonState == MainApplication.CroutonState.noBar) {
                MsgWrapper.hideCrouton();
            } else if (MainApplication.croutonState == MainApplication.CroutonState.orangeBar) {
                MsgWrapper.showNoInternetCrouton();
            } else if (MainApplication.croutonState == MainApplication.CroutonState.redBar) {
                MsgWrapper.showNoNetworkCrouton();
            }

            // Both refreshes run on every resume, so changes made while the app was in the
            // background apply once a screen returns.
            setDefaultTimeZoneForDateTimeFormat();
            setAttachmentsPath();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Each preference defaults to the current static value, so a missing key leaves that value
     * unchanged.
     */
    private void setAttachmentsPath() {
        try {
            SharedPreferences pref = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
            String attachmentsPath = pref.getString("attachments_path", RequestWrapper.FILES_SERVER_PATH);
            String imageAttachment = pref.getString("image_attachment", Constants.IMAGE_ATTACHMENT);
            String companyImageAttachment = pref.getString("company_image_attachment", Constants.COMPANY_IMAGE_ATTACHMENT);
            String audioAttachment = pref.getString("audio_attachment", Constants.AUDIO_ATTACHMENT);
            String filesAttachment = pref.getString("files_attachment", Constants.FILES_ATTACHMENT);
            String userAttachment = pref.getString("user_attachment", Constants.USER_ATTACHMENT);
            String customersPicAttachment = pref.getString("customers_pic_attachment", Constants.CUSTOMERS_PIC_ATTACHMENT);

            // An empty stored string is ignored too; for example, attachments_path saved as ""
            // keeps the existing FILES_SERVER_PATH.
            if (attachmentsPath != null && !attachmentsPath.equalsIgnoreCase("")) {
                RequestWrapper.FILES_SERVER_PATH = attachmentsPath;
            }

            if (imageAttachment != null && !imageAttachment.equalsIgnoreCase(""))
                Constants.IMAGE_ATTACHMENT = imageAttachment;

            if (companyImageAttachment != null && !companyImageAttachment.equalsIgnoreCase(""))
                Constants.COMPANY_IMAGE_ATTACHMENT = companyImageAttachment;

            if (audioAttachment != null && !audioAttachment.equalsIgnoreCase(""))
                Constants.AUDIO_ATTACHMENT = audioAttachment;

            if (filesAttachment != null && !filesAttachment.equalsIgnoreCase(""))
                Constants.FILES_ATTACHMENT = filesAttachment;

            if (userAttachment != null && !userAttachment.equalsIgnoreCase(""))
                Constants.USER_ATTACHMENT = userAttachment;

            if (customersPicAttachment != null && !customersPicAttachment.equalsIgnoreCase(""))
                Constants.CUSTOMERS_PIC_ATTACHMENT = customersPicAttachment;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The formatters are static and shared, so a time zone change on the device reaches all of
     * them on the next resume; if one call throws, the formatters after it keep their old zone.
     */
    private void setDefaultTimeZoneForDateTimeFormat() {
        try {
            CustomerUtils.sdfDateFullMonthYear.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDateDayMonthYear.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfTime12Hours.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfTime24Hours.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDay.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDayMonthYear.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDayMonth.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDateTime12hours.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDateToSend.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDate.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDayDateTime.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDateTimeToSend.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDayDateTimeImage.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfTime12HoursWithoutAMPM.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDateView.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDateImageFormat.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfTimeImageFormat.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDayDate.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDayDate.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfTime12Hr.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfTimeSecToSend.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDateFormat.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDateTime.setTimeZone(TimeZone.getDefault());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
