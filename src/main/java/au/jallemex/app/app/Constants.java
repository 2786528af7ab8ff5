/*
 * Holds the app's shared constants: the company identity, payment gateway codes, intent action and
 * extra names, job, booking and call codes, server upload folders and activity request codes. Most
 * values are compile-time finals. The company fields, the upload folders, GATEWAY_TAP and the
 * dialog flag are plain statics that any code can reassign at runtime. setCompanyName() rewrites
 * the company fields in place from the device country, the logged-in user or the stored customer
 * settings. It also keeps the per-company image folder in step with the new id, so code that reads
 * these fields before that call sees the built-in defaults.
 */
package au.jallemex.app.app;

import android.content.Context;
import android.content.SharedPreferences;

import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;

import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

public class Constants {

    /*To build the app for another company
     * the following constants need to be changed*/
    public static String COMPANY_ID = "9830";
    public static String COMPANY_NAME = "Example Company";
    public static String COUNTRY_CODE = "45";
    public static String COUNTRY_NAME_CODE = "DK";
    public static String DEFAULT_LANGUAGE = "da";
    public static String DEFAULT_LANGUAGE_FULL = "Dansk";

    /**
     * Unlike the other gateway codes this one is not final, so its value can be changed at
     * runtime.
     */
    public static int GATEWAY_TAP = 13;
    public static final int GATEWAY_AUTHORIZE = 8;
    public static final int GATEWAY_EWAY = 3;
    public static final int GATEWAY_NONE = 0;
    public static final int GATEWAY_PAYPAL = 10;
    public static final int GATEWAY_STRIPE = 5;
    public static final int GATEWAY_SQUARE = 7;
    public static final int GATEWAY_WEPAY = 6;
    public static final String ACTION_INCOMING_CALL = "ACTION_INCOMING_CALL";
    public static final String ACTION_STOP_FOREGROUND = "ACTION_STOP_FOREGROUND";
    public static final String ACTION_ACCEPT = "ACTION_ACCEPT";
    public static final String ACTION_INCOMING_CALL_NOTIFICATION = "ACTION_INCOMING_CALL_NOTIFICATION";
    public static final String ACTION_FCM_TOKEN = "ACTION_FCM_TOKEN";
    public static final String INCOMING_CALL_INVITE = "INCOMING_CALL_INVITE";
    public static final String CANCELLED_CALL_INVITE = "CANCELLED_CALL_INVITE";
    public static final String INCOMING_CALL_NOTIFICATION_ID = "INCOMING_CALL_NOTIFICATION_ID";
    public static final String VOICE_CHANNEL_LOW_IMPORTANCE = "notification-channel-low-importance";
    public static final String VOICE_CHANNEL_HIGH_IMPORTANCE = "notification-channel-high-importance";
    public static final String ACTION_REJECT = "ACTION_REJECT";
    public static final String ACTION_CANCEL_CALL = "ACTION_CANCEL_CALL";
    /**
     * Job status codes; the value 5 in this sequence is JOB_DONE, declared further down beside the
     * attachment paths.
     */
    public static final int ON_THE_WAY = 1;
    public static final int ARRIVE_NOW = 2;
    public static final int START_JOB = 3;
    public static final int FINISH_JOB = 4;
    public static final int RUNNING_LATE = 6;
    public static final int JOB_MISSED = 7;
    public static final int JOB_FAILED = 8;

    //Lock screen actions
    public static final int LOCK_SCREEN_LEAVING_NOW = 1;
    public static final int LOCK_SCREEN_RUNNING_LATE = 2;
    public static final int LOCK_SCREEN_NO_LONGER_ATTENDING = 3;

    //Notification actions
    public static final int NOTIFICATION_ATTENDING_NOT_ATTENDING = 4;
    public static final int NOTIFICATION_ACCEPT_DECLINE_SERVICES = 5;

    //Booking actions
    public static final int ATTENDANT = 1;
    public static final int DECLINE = 3;
    public static final int FAILED = 4;
    public static final int MISSED = 0;

    //update Constants
    public static final int NEEDED_UPDATE = 2;

    //booking actions
    public static final int NEW_BOOKING_ADD_BOOKING = 0;
    public static final int NEW_BOOKING_EDIT_SERVICE = 1;
    public static final int NEW_BOOKING_EDIT_BOOKING = 2;
    public static final int NEW_BOOKING_EDIT_BOOKING_ADD_NEW_SERVICE = 3;
    public static final int NEW_BOOKING_EDIT_BOOKING_EDIT_SERVICE = 4;

    /**
     * Base prefix for the company image folder; setCompanyName() compares COMPANY_IMAGE_ATTACHMENT
     * with a path built from this prefix, so changing the prefix makes that call leave the folder
     * as it is.
     */
    public static String IMAGE_ATTACHMENT = "uploads/image_attachment/";
    /**
     * Built at class load from the initial COMPANY_ID, e.g.
     * "uploads/image_attachment/company_9830/", and rebuilt by setCompanyName() when COMPANY_ID
     * changes there, unless the server has given the path.
     */
    public static String COMPANY_IMAGE_ATTACHMENT = String.format("%s%s/", IMAGE_ATTACHMENT, "company_" + COMPANY_ID);
    public static String AUDIO_ATTACHMENT = "uploads/audio_attachment/";
    public static String FILES_ATTACHMENT = "uploads/attachment_files/";

    public static String USER_ATTACHMENT = "uploads/user_pic/";
    public static String CUSTOMERS_PIC_ATTACHMENT = "uploads/customers_pic/";

    public static final int JOB_DONE = 5;

    public static final int VISIT_DEFAULT = 0; // The default visit status
    //photo limit
    public static final int PHOTO_LIMIT = 4;
    public final static int CAPTURE_MEDIA = 368;
    public static final String FILE_PATH_ARG = "file_path_arg";

    /**
     * Mutable global flag rather than a constant; it keeps its value until some code resets it.
     */
    public static boolean user_not_authorized_dialog = false;

    //Form when to display
    public static final String FORMS_WHEN_TO_DISPLAY_ALWAYS_DISPLAYED = "Always displayed";
    public static final String FORMS_WHEN_TO_DISPLAY_CHANGE_STATUS = "Change Status";
    public static final String FORMS_WHEN_TO_DISPLAY_CHECK_IN = "Check in";
    public static final String FORMS_WHEN_TO_DISPLAY_CHECK_OUT = "Check out";
    public static final String FORMS_WHEN_TO_DISPLAY_CUSTOMER_SATISFACTION = "Customer satisfaction";

    //Calling to constants
    public static final String CALL_SID_KEY = "CALL_SID";

    public static final int CALL_COMPANY_FROM_CONTRACTOR = 0;
    public static final int CALL_CONTRACTOR = 1;
    public static final int CALL_CUSTOMER = 2;
    public static final int CALL_COMPANY_FROM_CUSTOMER = 3;

    /**
     * Needs MainApplication.sLastActivity to be set, because its package name is read outside the
     * try block. Later steps override earlier ones: a country match first, then the logged-in
     * user, otherwise the stored customer account.
     */
    public static void setCompanyName() {
        // Evaluated before any field changes, because afterwards COMPANY_ID may already hold the
        // new id and this comparison would no longer match.
        boolean builtImagePath = String.format("%s%s/", IMAGE_ATTACHMENT, "company_" + COMPANY_ID).equals(COMPANY_IMAGE_ATTACHMENT);
        // The country switch applies only to a build with this exact package name; other builds
        // keep their built-in company fields here.
        if (MainApplication.sLastActivity.getPackageName().trim().equals("au.zenin.app")) {
            try {
                // The picker is created only to read the device's default country; any exception
                // it throws is printed and the current fields remain.
                CountryCodePicker countryCodePicker = new CountryCodePicker(MainApplication.getContext());
                String code = countryCodePicker.getDefaultCountryNameCode();
                if (code != null && !code.equalsIgnoreCase("")) {
                    // Accepts the country as a two- or three-letter code or as a full name,
                    // ignoring case, and then swaps in a second company identity with English as
                    // the default language.
                    if (code.equalsIgnoreCase("de") ||
                            code.equalsIgnoreCase("deu") ||
                            code.equalsIgnoreCase("germany")) {
                        COMPANY_ID = "5471";
                        COMPANY_NAME = "company.example";
                        COUNTRY_CODE = "49";
                        DEFAULT_LANGUAGE = "en";
                        DEFAULT_LANGUAGE_FULL = "English";
                        COUNTRY_NAME_CODE = "DE";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A logged-in user takes precedence over the customer settings; if the user's company id
        // is 12, COMPANY_ID becomes the string "12".
        if (MainApplication.getLoginUser() != null) {
            COMPANY_NAME = MainApplication.getLoginUser().getCompany_name();
            COMPANY_ID = "" + MainApplication.getLoginUser().getCompany_id();
        } else if (CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.sLastActivity)) {
            // Customer account fallback: missing keys give an empty name and id 1, so COMPANY_ID
            // becomes "1" when nothing was stored.
            SharedPreferences sharedPreferences = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
            COMPANY_NAME = sharedPreferences.getString("company_name", "");
            COMPANY_ID = "" + sharedPreferences.getInt("company_id", 1);
        }
        // Example: with the folder still built for id 9830 and a new id of 12, the folder becomes
        // uploads/image_attachment/company_12/; a folder that no longer matched the old id is left
        // alone.
        if (builtImagePath) {
            COMPANY_IMAGE_ATTACHMENT = String.format("%s%s/", IMAGE_ATTACHMENT, "company_" + COMPANY_ID);
        }
    }

    //Request code
    // Attachment file request code
    public static final int UPLOAD_IMAGE_FROM_BOOKING = 1;
    public static final int UPLOAD_IMAGE_FROM_PROFILE = 2;
    public static final int UPLOAD_IMAGE_FROM_COMPLAINT_DISCUSSION = 3;
    public static final int UPLOAD_IMAGE_FROM_BOOKING_DISCUSSION = 4;
    public static final int UPLOAD_IMAGE_FROM_CONTRACTOR_DISCUSSION = 5;
    public static final int UPLOAD_IMAGE_FROM_CUSTOMER_BOOKING = 6;
    public static final int UPLOAD_IMAGE_FROM_CUSTOMER_DISCUSSION = 7;
    public static final int UPLOAD_IMAGE_FROM_CUSTOMER_OFFICE_DISCUSSION = 8;
    public static final int UPLOAD_IMAGE_FROM_CUSTOMER_PROFILE = 9;
    public static final int UPLOAD_IMAGE_FROM_BOOKING_QUESTION = 10;
    public static final int UPLOAD_IMAGE_FROM_RATE_QUESTION = 11;

}
