package au.jallemex.app.api;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.ContractorServicesResponse;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.customer.response.CustomerGetAllBookingResponse;
import au.jallemex.customer.response.CustomerGetBookingDetailsResponse;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestWrapper {


    public static final String TAG = "RequestWrapper";
    public static final String PATH = "webservice";
    public static String PROTOCOL = "https";
    /**
     * These URL fields are built once, when the class is initialised, from PROTOCOL and SITE.
     * Reassigning PROTOCOL or SITE later does not update any of them. Every derived path has to be
     * reassigned along with it.
     */
    public static String PROTOCOL_PATH = String.format("%s://", PROTOCOL);
    public static final String PATH_PAYMENT = "payment";
    public static final String PATH_PAYPALADD = "paypalAdd";
    public static final String PATH_SQUAREPAY = "squarePay";
    public static final String PATH_TAP = "tapPay";
    public static final String PATH_CREDITCARD = "card";
    public static final String PATH_ATTACHMENT = "uploads/attachment_files";
    public static final String SIGNUP = "signUp.php";
    public static final String UPLAOD_ATTACHMENT = "uploads/image_attachment";
    public final static String ACCESS_TOKEN = "access_token";
    public final static String MONTH_COUNT = "month_count";
    public static final String UPLAOD_PROFILE_ATTACHMENT = "uploads";

    public static String SITE = "admin.fieldservice.example";

    public static String FULL_PATH = String.format("%s://%s/%s/", PROTOCOL, SITE, PATH);


    public static String FILE_PATH = String.format("%s://%s/", PROTOCOL, SITE);
    /**
     * This is the only path that does not derive from SITE. It stays empty until something else
     * assigns it.
     */
    public static String FILES_SERVER_PATH = "";
    public static String FULL_PATH_PAYMENT = String.format("%s://%s/%s/", PROTOCOL, SITE, PATH_PAYMENT);
    public static String FULL_PATH_PAYMENT_PAYPALADD = String.format("%s://%s/%s/%s/", PROTOCOL, SITE, PATH_PAYMENT, PATH_PAYPALADD);
    public static String FULL_PATH_PAYMENT_SQUAREPAY = String.format("%s://%s/%s/%s/", PROTOCOL, SITE, PATH_PAYMENT, PATH_SQUAREPAY);
    public static String FULL_PATH_PAYMENT_TAP = String.format("%s://%s/%s/%s/", PROTOCOL, SITE, PATH_PAYMENT, PATH_TAP);
    public static String FULL_PATH_PAYMENT_CREDITCARD = String.format("%s://%s/%s/%s/", PROTOCOL, SITE, PATH_PAYMENT, PATH_CREDITCARD);
    /**
     * SIGNUP already carries the ".php" suffix, so this resolves to ".../signUp.php/" with a
     * trailing slash.
     */
    public static String FULL_PATH_SIGNUP = String.format("%s://%s/%s/", PROTOCOL, SITE, SIGNUP);

    public static String PHOTO_PATH = String.format("%s://%s/%s/", PROTOCOL, SITE, UPLAOD_ATTACHMENT);
    public static String PHOTO_PROFILE_PATH = String.format("%s://%s/%s/", PROTOCOL, SITE, UPLAOD_PROFILE_ATTACHMENT);
    public static String FILE_ATTACHMENT_PATH = String.format("%s://%s/%s/", PROTOCOL, SITE, PATH_ATTACHMENT);


    /**
     * Posts the credentials and device registration data to the login endpoint. The first
     * parameter is sent as "email". It returns null when the body is empty, when parsing yields
     * nothing, or when any exception occurs. The first two cases also show the server-down
     * message; an exception is only recorded to Crashlytics.
     */
    public static LoginResponse getLogin(String method, String password, String uuid, int company, String user_type) {
        String url = FULL_PATH + "login";
        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("email", method)
                    .add("password", password)
                    .add("uuid", uuid)
                    .add("appname", Utils.getAppName())
                    .add("company_id", "" + company)
                    .add("use_default_payment_type", "" + 1)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("office_user", "1")
                    .add("task", "" + "register")
                    .add("appversion", Utils.getAppVersion() + "")
                    .add("deviceuid", Utils.getUDID(MainApplication.sContext))
                    .add("devicemodel", Utils.getDeviceModel())
                    .add("devicename", Utils.getDeviceName())
                    .add("devicetoken", SharedPreferenceConstant.getSharedPreferenceFCMRegistrationID())
                    .add("deviceversion", Utils.getDeviceAndroidVersion())
                    .add("pushbadge", "" + 1)
                    .add("pushalert", "" + 1)
                    .add("pushsound", "" + 1)
                    .add("useFCM", "" + 1)
                    .add("user_type", user_type)
                    .add("from_app", "" + 1)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            // Only the request line is logged here, not the form fields, so the password does not
            // reach logcat at this point.
            Log.i(TAG, "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseBody = "";
            if (response.body() != null) {
                responseBody = response.body().string();
            }
            // Error reporting receives the raw body before fixResponseObjects rewrites it. Moving
            // the fix earlier would change what gets reported.
            sendWebServiceError(responseBody, requestBodyToString(request), url);
            responseBody = Utils.fixResponseObjects(responseBody);
            Log.i(TAG, "Response: login " + responseBody);

            // An empty body counts as a server outage rather than a failed login. Callers can only
            // tell the two apart by whether they get null or a parsed response.
            if (responseBody == null || responseBody.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            LoginResponse loginResponse = MainApplication.gson.fromJson(responseBody, LoginResponse.class);
            if (loginResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

            return loginResponse;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This sends the same registration fields as getLogin plus "view_roles". The response is
     * parsed into the same LoginResponse type. On failure it returns null in the same ways.
     */
    public static LoginResponse multipleRolesInSameCompany(String method, String password, String uuid, int company) {
        String url = FULL_PATH + "multiple-roles-in-same-company";
        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("email", method)
                    .add("password", password)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("company_id", "" + company)
                    .add("uuid", uuid)
                    .add("use_default_payment_type", "" + 1)
                    .add("appname", Utils.getAppName())
                    .add("office_user", "1")
                    .add("task", "" + "register")
                    .add("appversion", Utils.getAppVersion() + "")
                    .add("deviceuid", Utils.getUDID(MainApplication.sContext))
                    .add("devicemodel", Utils.getDeviceModel())
                    .add("devicename", Utils.getDeviceName())
                    .add("devicetoken", SharedPreferenceConstant.getSharedPreferenceFCMRegistrationID())
                    .add("deviceversion", Utils.getDeviceAndroidVersion())
                    .add("pushbadge", "" + 1)
                    .add("pushalert", "" + 1)
                    .add("pushsound", "" + 1)
                    .add("useFCM", "" + 1)
                    .add("view_roles", "" + 1)
                    .add("from_app", "" + 1)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i(TAG, "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseBody = "";
            if (response.body() != null) {
                responseBody = response.body().string();
            }
            sendWebServiceError(responseBody, requestBodyToString(request), url);
            responseBody = Utils.fixResponseObjects(responseBody);
            Log.i(TAG, "Response: multiple-roles-in-same-company " + responseBody);
            if (responseBody == null || responseBody.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            LoginResponse loginResponse = MainApplication.gson.fromJson(responseBody, LoginResponse.class);
            if (loginResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

            return loginResponse;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This is the same request as multipleRolesInSameCompany. The difference is that the fixed
     * JSON text is returned unparsed, and the caller chooses the type.
     */
    public static String multipleRolesInSameCompanyWithCustomer(String method, String password, String uuid, int company) {
        String url = FULL_PATH + "multiple-roles-in-same-company-with-customer";
        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("email", method)
                    .add("password", password)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("company_id", "" + company)
                    .add("uuid", uuid)
                    .add("use_default_payment_type", "" + 1)
                    .add("appname", Utils.getAppName())
                    .add("office_user", "1")
                    .add("task", "" + "register")
                    .add("appversion", Utils.getAppVersion() + "")
                    .add("deviceuid", Utils.getUDID(MainApplication.sContext))
                    .add("devicemodel", Utils.getDeviceModel())
                    .add("devicename", Utils.getDeviceName())
                    .add("devicetoken", SharedPreferenceConstant.getSharedPreferenceFCMRegistrationID())
                    .add("deviceversion", Utils.getDeviceAndroidVersion())
                    .add("pushbadge", "" + 1)
                    .add("pushalert", "" + 1)
                    .add("pushsound", "" + 1)
                    .add("useFCM", "" + 1)
                    .add("view_roles", "" + 1)
                    .add("from_app", "" + 1)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i(TAG, "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseBody = "";
            if (response.body() != null) {
                responseBody = response.body().string();
                // Unlike the sibling methods, error reporting and the fix run only when a body is
                // present. A missing body goes straight to the empty check below.
                sendWebServiceError(responseBody, requestBodyToString(request), url);
                responseBody = Utils.fixResponseObjects(responseBody);
                Log.i(TAG, "Response: multiple-roles-in-same-company-with-customer " + responseBody);
            }

            if (responseBody == null || responseBody.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            return responseBody;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The version check runs before any login, so it sends no access token.
     */
    public static MsgResponse checkAppVersion() {
        String url = FULL_PATH + "check-app-version";
        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("current_version", "" + Utils.getAppVersion())
                    .add("app_name", Utils.getAppName())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            // The whole form body is logged here. That is acceptable only because this request
            // carries no credentials.
            Log.i(TAG, "Request: " + request + "\n " + requestBodyToString(request));
            String responseBody = "";
            // Network failures are swallowed here, which leaves responseBody empty. Parsing an
            // empty string with Gson yields null, so a failed check returns null without the
            // server-down message.
            try {
                Response response = MainApplication.client.newCall(request).execute();
                if (response.body() != null) {
                    responseBody = response.body().string();
                }
            } catch (Exception e) {

            }

            responseBody = Utils.fixResponseObjects(responseBody);
            Log.i(TAG, "Response: check-app-version " + responseBody);
            return MainApplication.gson.fromJson(responseBody, MsgResponse.class);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This request carries no company_id; the server is asked which companies the user belongs to.
     * Null-handling is the same as in getLogin.
     */
    public static LoginResponse getCheckUserInMultiCompanies(String method, String password, String uuid) {
        String url = FULL_PATH + "check-user-in-multi-companies";
        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("email", method)
                    .add("password", password)
                    .add("uuid", uuid)
                    .add("appname", Utils.getAppName())
                    .add("use_default_payment_type", "" + 1)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("office_user", "1")
                    .add("task", "" + "register")
                    .add("appversion", Utils.getAppVersion() + "")
                    .add("deviceuid", Utils.getUDID(MainApplication.sContext))
                    .add("devicemodel", Utils.getDeviceModel())
                    .add("devicename", Utils.getDeviceName())
                    .add("devicetoken", SharedPreferenceConstant.getSharedPreferenceFCMRegistrationID())
                    .add("deviceversion", Utils.getDeviceAndroidVersion())
                    .add("pushbadge", "" + 1)
                    .add("pushalert", "" + 1)
                    .add("pushsound", "" + 1)
                    .add("useFCM", "" + 1)
                    .add("view_roles", "" + 1)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i(TAG, "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseBody = "";
            if (response.body() != null) {
                responseBody = response.body().string();
            }
            sendWebServiceError(responseBody, requestBodyToString(request), url);
            responseBody = Utils.fixResponseObjects(responseBody);
            Log.i(TAG, "Response: check-user-in-multi-companies " + responseBody);

            if (responseBody == null || responseBody.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            LoginResponse loginResponse = MainApplication.gson.fromJson(responseBody, LoginResponse.class);
            if (loginResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

            return loginResponse;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This method returns "" when there is no logged-in user or token. It returns null only when
     * an exception escapes the outer block. Callers that check only for null will treat "not
     * logged in" as a valid, empty result.
     */
    public static String getBookingsByCount(String months_count) {

        try {
            if (MainApplication.getLoginUser() == null ||
                    MainApplication.getLoginUser().getAccess_token() == null) {
                return "";
            }
            String url = FULL_PATH + "get-all-bookings";
            RequestBody formBody = new FormBody.Builder()
                    .add(ACCESS_TOKEN, MainApplication.getLoginUser().getAccess_token())
                    .add(MONTH_COUNT, months_count)
                    .add("new_version_linking_services_visit", "1")
                    .add("return_merged_visits", "1")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            Log.i(TAG, "Request: " + request);

            String responseBody = "";
            // A failed call is swallowed, and responseBody stays empty. The method then goes on to
            // return whatever fixResponseObjects makes of the empty string, not null.
            try {
                Response response = MainApplication.client.newCall(request).execute();
                if (response.body() != null) {
                    responseBody = response.body().string();
                }
                sendWebServiceError(responseBody, requestBodyToString(request), url);
            } catch (Exception e) {

            }

            responseBody = Utils.fixResponseObjects(responseBody);
            Log.i(TAG, "Response: get-all-bookings " + responseBody);
            return responseBody;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The access token and customer id come from the caller, not from the logged-in user, so this
     * method works for a customer session. It applies no empty-body check. An empty body parses to
     * null, which triggers the server-down message.
     */
    public static CustomerGetAllBookingResponse getCustomerBookingsByStatus(String months_count
            , String access_token, String customer_id, String status) {
        try {
            String url = FULL_PATH + "get-all-bookings";
            RequestBody formBody = new FormBody.Builder()
                    .add("access_token", access_token)
                    .add("month_count", months_count)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("customer_id", customer_id)
                    .add("new_version_linking_services_visit", "1")
                    .add("return_merged_visits", "1")
                    .add("user_role", "customer")
                    .add("status", status)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i(TAG, "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseBody = "";
            if (response.body() != null) {
                responseBody = response.body().string();
            }
            sendWebServiceError(responseBody, requestBodyToString(request), url);
            responseBody = Utils.fixResponseObjects(responseBody);
            Log.i(TAG, "Response: get-all-bookings " + responseBody);
            CustomerGetAllBookingResponse getAllBookingsResponse = MainApplication.gson.fromJson(responseBody, CustomerGetAllBookingResponse.class);
            if (getAllBookingsResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            return getAllBookingsResponse;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The request is built outside the try block, so a failure while building it propagates to the
     * caller. Only IOException from the call is caught, and that case is not sent to Crashlytics.
     * A missing body or a failed call returns null with no message.
     */
    public static CustomerGetBookingDetailsResponse getCustomerBookingDetails(String bookingId, String access_token, String customer_id) {
        CustomerGetBookingDetailsResponse customerGetBookingDetailsResponse = null;
        String url = FULL_PATH + "get-customer-booking";
        RequestBody formBody = new FormBody.Builder()
                .add("access_token", access_token)
                .add("booking_id", bookingId)
                .add("os", "android")
                .add("s3", "1")
                .add("new_number_format", "1")
                .add("customer_id", customer_id)
                .add("user_role", "customer")
                .add("new_version_linking_services_visit", "1")
                .add("return_merged_visits", "1")
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        Log.i(TAG, "Request: " + request);

        try {
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                String responseBody = response.body().string();
                sendWebServiceError(responseBody, requestBodyToString(request), url);
                responseBody = Utils.fixResponseObjects(responseBody);
                Log.i(TAG, "Response: get-customer-booking " + responseBody);
                customerGetBookingDetailsResponse = MainApplication.gson.fromJson(responseBody, CustomerGetBookingDetailsResponse.class);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return customerGetBookingDetailsResponse;
    }


    /**
     * Returns null when nobody is logged in or the body is empty. Returns "" when a sync is
     * deferred.
     */
    public static String getUpdatedBookings() {
        String url = null;
        try {
            if (MainApplication.getLoginUser() == null) {
                return null;
            }
            url = FULL_PATH + "get-updated-bookings";
            FormBody.Builder formBodyBuilder = new FormBody.Builder();

            // A non-zero "count" in the "COUNT" preferences makes this method skip the request
            // entirely and return "". Any value other than "0" (compared ignoring case) counts,
            // including one that cannot be parsed as a number.
            SharedPreferences sp = MainApplication.getContext().getSharedPreferences("COUNT", Context.MODE_PRIVATE);
            String count = sp.getString("count", "0");
            if (count != null && !count.equalsIgnoreCase("0")) {
                return "";
            }

            // If there is no stored last login, the current time is used, so the server is asked
            // only for changes from now on. The time zone does not affect getTimeInMillis; it only
            // affects field reads on this calendar.
            Calendar lastSyncTimeCal = Calendar.getInstance();
            lastSyncTimeCal.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (User.getUserDataBase() != null && User.getUserDataBase().getLastLogin() != null) {
                lastSyncTimeCal.setTime(User.getUserDataBase().getLastLogin());
            }
            JSONArray array = new JSONArray();
            JSONObject jObject = new JSONObject();
            jObject.put("appname", Utils.getAppName());
            jObject.put("appversion", Utils.getAppVersion());
            jObject.put("deviceuid", Utils.getUDID(MainApplication.sContext));
            jObject.put("devicemodel", Utils.getDeviceModel());
            jObject.put("devicename", Utils.getDeviceName());
            jObject.put("deviceversion", Utils.getDeviceAndroidVersion());
            // Both "uuid" and "deviceuid" are set to the same UDID value.
            jObject.put("uuid", Utils.getUDID(MainApplication.sContext));
            jObject.put("devicetoken", SharedPreferenceConstant.getSharedPreferenceFCMRegistrationID());
            array.put(jObject);
            // Accessing the login user again here assumes it has not been cleared since the check
            // above. If it has, the NullPointerException is caught by the outer block.
            RequestBody formBody = formBodyBuilder
                    .add(ACCESS_TOKEN, MainApplication.getLoginUser().getAccess_token())
                    .add("last_sync_time", lastSyncTimeCal.getTimeInMillis() / 1000 + "")
                    .add("sync_history", array.toString())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("new_version_linking_services_visit", "1")
                    .add("return_merged_visits", "1")
                    .add("is_last_request", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            String responseBody = "";
            try {
                Response response = MainApplication.client.newCall(request).execute();
                // This line is logged only after execute returns, so a call that throws never
                // reaches the log.
                Log.i(TAG, "Request: " + request);
                if (response.body() != null) {
                    responseBody = response.body().string();
                }
                sendWebServiceError(responseBody, requestBodyToString(request), url);
            } catch (Exception e) {

            }

            responseBody = Utils.fixResponseObjects(responseBody);
            Log.i(TAG, "Response: get-updated-bookings " + responseBody);
            if (responseBody == null || responseBody.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            return responseBody;

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * page_number selects one page of services per call. On every failure path, the
     * "contractor_services" web-service flag is set to false before returning null.
     */
    public static ContractorServicesResponse getContractorServices(int page_number) {
        if (MainApplication.getLoginUser() == null ||
                MainApplication.getLoginUser().getAccess_token() == null) {
            return null;
        }
        ContractorServicesResponse contractorServicesResponse = null;
        String url = FULL_PATH + "contractor-services";


        try {
            RequestBody formBody = new FormBody.Builder()
                    .add(ACCESS_TOKEN, MainApplication.getLoginUser().getAccess_token())
                    .add("page_number", page_number + "")
                    .add("use_default_payment_type", "" + 1)
                    .add("deviceuid", Utils.getUDID(MainApplication.getContext()))
                    .add("return_custom_service", "1")
                    .add("return_new_service_location_setting", "1")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();
            Log.i(TAG, "Request getContractorServices 22: start  " + page_number);
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Response response = null;
            String responseBody = "";
            try {
                response = MainApplication.client.newCall(request).execute();
                Log.i(TAG, "Request getContractorServices 22: " + request);
                if (response.body() != null) {
                    responseBody = response.body().string();
                    sendWebServiceError(responseBody, requestBodyToString(request), url);
                    responseBody = Utils.fixResponseObjects(responseBody);
                    Log.i(TAG, "Response: contractor-services " + responseBody);
                } else {
                    // A missing body is made null on purpose, so that the combined null-or-empty
                    // check below handles it the same way as an empty one.
                    responseBody = null;
                }
            }catch (OutOfMemoryError error){
                SharedPreferenceConstant.setSharedPreferenceWebService("contractor_services", false);
            }catch (Exception e) {
                SharedPreferenceConstant.setSharedPreferenceWebService("contractor_services", false);
            }
            if (responseBody == null || responseBody.isEmpty()) {
                ShowErrorMessageServerDown();
                SharedPreferenceConstant.setSharedPreferenceWebService("contractor_services", false);
                return null;
            }
            contractorServicesResponse = MainApplication.gson.fromJson(responseBody, ContractorServicesResponse.class);
            if (contractorServicesResponse == null) {
                ShowErrorMessageServerDown();
                SharedPreferenceConstant.setSharedPreferenceWebService("contractor_services", false);
                return null;
            }
            // An unauthorised result shows the dialog but is still returned to the caller. The
            // caller must check getAuthrezed itself before using the data.
            if (!contractorServicesResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
            return contractorServicesResponse;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            // A parse failure or other exception also clears the flag. This keeps the flag
            // consistent with the null return on every path.
            SharedPreferenceConstant.setSharedPreferenceWebService("contractor_services", false);
        }
        return null;
    }


}
