package au.jallemex.app.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.StringSuggestion;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static helpers that read and write the contractor app's state in private SharedPreferences
 * files. The file and key names are the ones the rest of the app reads directly, for example
 * "SYNCED", "lock_screen_arrive_now" or "accept_decline_alarm".
 */
public class SharedPreferenceConstant {

    private static final String SHARED_PREFERENCE_SYNCED = "SYNCED";
    private static final String SHARED_PREFERENCE_COUNT = "COUNT";
    private static final String SHARED_PREFERENCE_USER_LOG = "USER_LOG";
    private static final String KEY_USER_LOG_ACCESS_TOKEN = "access_token";
    private static final String KEY_USER_LOG_REGISTRATION_ID = "registration_id";
    private static final String SHARED_PREFERENCE_DIFF_TIME_ZONE = "diff_time_zone";
    private static final String SHARED_PREFERENCE_LOCK_SCREEN_ARRIVE_NOW = "lock_screen_arrive_now";
    private static final String SHARED_PREFERENCE_ACCEPT_DECLINE_ALARM = "accept_decline_alarm";
    private static final String KEY_ACCEPT_DECLINE_ALARM_BOOKING_ID = "accept_decline_alarm_id_booking_id";
    private static final String KEY_ACCEPT_DECLINE_ALARM_COUNT = "accept_decline_alarm_count";
    private static final String SHARED_PREFERENCE_PREV_DAY_ALARM = "prev_day_alarm";
    private static final String SHARED_PREFERENCE_GO_ONLINE = "GO_ONLINE";
    private static final String KEY_GO_ONLINE_OLD_STATUS = "old_status";
    private static final String SHARED_PREFERENCE_TRACKING = "TRACKING";
    private static final String KEY_START_TRACKING = "start_tracking";
    private static final String SHARED_PREFERENCE_LAST_BOOKING_DETAILS = "LAST_BOOKING_DETAILS";
    private static final String KEY_LAST_BOOKING_DETAILS_BOOKING_ID = "booking_id";
    private static final String SHARED_PREFERENCE_DEVICE_TIME_ZONE = "DEVICE_TIME_ZONE";
    private static final String KEY_LAST_DEVICE_TIME_ZONE = "last_device_time_zone";
    private static final String SHARED_PREFERENCE_TWILIO = "TwilioCallPreferences";
    private static final String KEY_TWILIO_ACCESS_TOKEN = "twilio_access_token";
    private static final String SHARED_PREFERENCE_HISTORY_SEARCH = "HISTORY_SEARCH";
    private static final String KEY_CONTRACTOR_HISTORY_SEARCH_SET = "contractor_history_search_set";

    /**
     * Marks one downloaded data set (e.g. "booking-status") as synced or not. GetDataByCount
     * downloads again every set whose flag is false or missing.
     */
    public static void setSharedPreferenceWebService(String webService, boolean isSynced) {
        SharedPreferences sharedPreferences = MainApplication.getContext().getSharedPreferences(SHARED_PREFERENCE_SYNCED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(webService, isSynced);
        editor.apply();
    }

    /**
     * The push token and the access token it was registered with; unRegistrationGcm reads both
     * back from "USER_LOG".
     */
    public static void setSharedPreferenceRegistrationIDAndAcessToken(String accessToken, String registrationId) {
        SharedPreferences sharedPreferences = MainApplication.getContext().getSharedPreferences(SHARED_PREFERENCE_USER_LOG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_USER_LOG_ACCESS_TOKEN, accessToken);
        editor.putString(KEY_USER_LOG_REGISTRATION_ID, registrationId);
        editor.apply();
    }

    public static void setSharedPreferenceFCMRegistrationID(String registrationId) {
        SharedPreferences sharedPreferences = MainApplication.getContext().getSharedPreferences(SHARED_PREFERENCE_USER_LOG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_USER_LOG_REGISTRATION_ID, registrationId);
        editor.apply();
    }

    /**
     * Returns "" when no push token has been stored yet.
     */
    public static String getSharedPreferenceFCMRegistrationID() {
        SharedPreferences sharedPreferences = MainApplication.getContext().getSharedPreferences(SHARED_PREFERENCE_USER_LOG, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_USER_LOG_REGISTRATION_ID, "");
    }

    /**
     * The key is the question the flag answers, e.g. "is_diff_zone_never_ask_again".
     */
    public static void setSharedPreferenceDiffTimeZone(String key, boolean value, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_DIFF_TIME_ZONE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * The visit the lock screen is shown for. visit_id_temp marks the visit as handled, keyed by
     * the booking id for a base visit and by the visit id otherwise, so the dashboard does not
     * arm its alarm again. All zeros clear the visit.
     */
    public static void setSharedPreferenceLockScreenArriveNow(Context context, int bookingId, int visitId, int isBase, long alarmTime) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_LOCK_SCREEN_ARRIVE_NOW, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("booking_id", bookingId);
        editor.putInt("visit_id", visitId);
        editor.putInt("is_base", isBase);
        editor.putLong("alarm_time", alarmTime);
        editor.putInt("visit_id_temp", isBase == 1 ? bookingId : visitId);
        editor.apply();
    }

    public static void setSharedPreferenceLockScreenArriveNowIsStop(Context context, int isStop) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_LOCK_SCREEN_ARRIVE_NOW, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("is_stop", isStop);
        editor.apply();
    }

    /**
     * Remembers the booking the accept/decline alarm is armed for and counts the times it was
     * armed; a count of 0 means no alarm is running.
     */
    public static void setSharedPreferenceAcceptDeclineAlarm(Context context, int bookingId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_ACCEPT_DECLINE_ALARM, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_ACCEPT_DECLINE_ALARM_BOOKING_ID, bookingId);
        editor.putInt(KEY_ACCEPT_DECLINE_ALARM_COUNT, sharedPreferences.getInt(KEY_ACCEPT_DECLINE_ALARM_COUNT, 0) + 1);
        editor.apply();
    }

    /**
     * With resetAlarm the stored accept/decline alarm is forgotten, so the next
     * prepareAcceptDeclineAlarm arms a new one. Without it nothing changes.
     */
    public static void resetAcceptDeclineAlarmFlags(boolean resetAlarm) {
        if (resetAlarm) {
            SharedPreferences sharedPreferences = MainApplication.getContext().getSharedPreferences(SHARED_PREFERENCE_ACCEPT_DECLINE_ALARM, Context.MODE_PRIVATE);
            sharedPreferences.edit().clear().apply();
        }
    }

    /**
     * The previous-day counterpart of resetAcceptDeclineAlarmFlags.
     */
    public static void resetPrevDayAlarmFlags(boolean resetAlarm) {
        if (resetAlarm) {
            SharedPreferences sharedPreferences = MainApplication.getContext().getSharedPreferences(SHARED_PREFERENCE_PREV_DAY_ALARM, Context.MODE_PRIVATE);
            sharedPreferences.edit().clear().apply();
        }
    }

    /**
     * The status the user chose; NetworkChangeReceiver restores it when the device is back online.
     */
    public static void setSharedPreferenceGoOnlineStatus(Context context, String status) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_GO_ONLINE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_GO_ONLINE_OLD_STATUS, status);
        editor.apply();
    }

    public static void setSharedPreferenceStartTracking(Context context, boolean isStarted) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_TRACKING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_START_TRACKING, isStarted);
        editor.apply();
    }

    /**
     * The booking shown by the last opened details screen, so a push that removes the booking can
     * close that screen.
     */
    public static void setLastBookingDetailsActivityNewBookingID(Context context, int bookingId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_LAST_BOOKING_DETAILS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_LAST_BOOKING_DETAILS_BOOKING_ID, bookingId);
        editor.apply();
    }

    public static void clearSPLastBookingDetailsActivityNewBookingID(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_LAST_BOOKING_DETAILS, Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
    }

    /**
     * Returns 0 when no details screen has stored a booking.
     */
    public static int getSharedPreferenceLastBookingDetailsActivityNewBookingID(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_LAST_BOOKING_DETAILS, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(KEY_LAST_BOOKING_DETAILS_BOOKING_ID, 0);
    }

    public static void setSpLastDeviceTimeZone(Context context, String timeZoneId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_DEVICE_TIME_ZONE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_LAST_DEVICE_TIME_ZONE, timeZoneId);
        editor.apply();
    }

    /**
     * Returns "" before the first start has saved the device time zone.
     */
    public static String getSpLastDeviceTimeZone(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_DEVICE_TIME_ZONE, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_LAST_DEVICE_TIME_ZONE, "");
    }

    public static void setTwilioAccessToken(Context context, String accessToken) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_TWILIO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_TWILIO_ACCESS_TOKEN, accessToken);
        editor.apply();
    }

    /**
     * Returns "" when no office user has registered for calls on this device.
     */
    public static String getTwilioAccessToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_TWILIO, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_TWILIO_ACCESS_TOKEN, "");
    }

    //history set:
    public static void setSharedPreferenceHistorySearch(Context context, List<StringSuggestion> strings) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_HISTORY_SEARCH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Set<String> historySearch = new HashSet<>();
        for (StringSuggestion ss : strings) {
            historySearch.add(ss.getBody());
        }
        editor.putStringSet(KEY_CONTRACTOR_HISTORY_SEARCH_SET, historySearch);
        editor.apply();
    }

    /**
     * The saved searches in no particular order; none saved gives an empty list.
     */
    public static List<StringSuggestion> getSharedPreferenceHistorySearch(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_HISTORY_SEARCH, Context.MODE_PRIVATE);
        Set<String> search = sharedPreferences.getStringSet(KEY_CONTRACTOR_HISTORY_SEARCH_SET, new HashSet<String>());
        List<StringSuggestion> temp = new ArrayList<>();
        for (String s : search) {
            temp.add(new StringSuggestion(s));
        }
        return temp;
    }

    /**
     * The company flags a contractor's new booking reads from the customer settings file, under
     * the keys the customer app uses for them.
     */
    public static void setSharedPreferenceCompanyFlags(Context context, boolean showPropertyType, boolean uploadImageForms,
                                                       boolean uploadImageMandatory, boolean includeTax, boolean showFreeParking,
                                                       String uploadTextNote, boolean showCustomerForms) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CustomerSharedPreferenceConstant.SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(CustomerSharedPreferenceConstant.KEY_SHOW_PROPERTY_TYPE, showPropertyType);
        editor.putBoolean(CustomerSharedPreferenceConstant.KEY_UPLOAD_IMAGE_FORMS, uploadImageForms);
        editor.putBoolean(CustomerSharedPreferenceConstant.KEY_UPLOAD_IMAGE_MANDATORY, uploadImageMandatory);
        editor.putBoolean(CustomerSharedPreferenceConstant.KEY_CUSTOMER_INCLUDE_TAX, includeTax);
        editor.putBoolean(CustomerSharedPreferenceConstant.KEY_CUSTOMER_SHOW_FREE_PARKING, showFreeParking);
        editor.putString(CustomerSharedPreferenceConstant.KEY_CUSTOMER_UPLOAD_TEXT_NOTE, uploadTextNote);
        editor.putBoolean(CustomerSharedPreferenceConstant.KEY_CUSTOMER_IS_SHOW_CUSTOMER_FORMS, showCustomerForms);
        editor.apply();
    }

    /**
     * Run at contractor logout: forgets what was synced and paged, the armed alarms, the lock
     * screen visit and the last opened booking, so the next login starts a full download. The push
     * token in "USER_LOG" stays so it can be unregistered later.
     */
    public static void clearSharedPreference(Context context) {
        String[] files = {SHARED_PREFERENCE_SYNCED, SHARED_PREFERENCE_COUNT, SHARED_PREFERENCE_LOCK_SCREEN_ARRIVE_NOW,
                SHARED_PREFERENCE_ACCEPT_DECLINE_ALARM, SHARED_PREFERENCE_PREV_DAY_ALARM, SHARED_PREFERENCE_GO_ONLINE,
                SHARED_PREFERENCE_TRACKING, SHARED_PREFERENCE_LAST_BOOKING_DETAILS};
        for (String file : files) {
            context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().clear().apply();
        }
    }
}
