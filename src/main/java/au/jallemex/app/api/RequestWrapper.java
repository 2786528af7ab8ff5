package au.jallemex.app.api;

import static au.jallemex.app.app.Constants.AUDIO_ATTACHMENT;
import static au.jallemex.app.app.Constants.COMPANY_ID;
import static au.jallemex.app.app.MainApplication.client;
import static au.jallemex.app.app.MainApplication.getLoginUser;
import static au.jallemex.app.app.MainApplication.gson;
import static au.jallemex.app.app.MainApplication.sLastActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.AcceptRejectNotAssignedBookingResponse;
import au.jallemex.app.api.respone.AcceptStatusResponse;
import au.jallemex.app.api.respone.AddContractorDiscussion;
import au.jallemex.app.api.respone.AddDiscussionResponse;
import au.jallemex.app.api.respone.AddPaymentResponse;
import au.jallemex.app.api.respone.AddReplyBookingDiscussion;
import au.jallemex.app.api.respone.AddWorkingHourResponse;
import au.jallemex.app.api.respone.BookingAttendanceResultResponse;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.api.respone.BookingStatusCountResponse;
import au.jallemex.app.api.respone.CallOutFeeResponse;
import au.jallemex.app.api.respone.CancellationPolicy;
import au.jallemex.app.api.respone.CategoriesServicesResponse;
import au.jallemex.app.api.respone.CheckCustomerExistenceResponse;
import au.jallemex.app.api.respone.CitiesApplySalesTaxResponse;
import au.jallemex.app.api.respone.CompanyTipSettings;
import au.jallemex.app.api.respone.ComplaintTypesRespones;
import au.jallemex.app.api.respone.ContractorAgreementsResponse;
import au.jallemex.app.api.respone.ContractorDiscussionResponse;
import au.jallemex.app.api.respone.ContractorOutStandingPayments;
import au.jallemex.app.api.respone.ContractorServicesResponse;
import au.jallemex.app.api.respone.CustomerCustomAttributesResponse;
import au.jallemex.app.api.respone.DateSettingResponse;
import au.jallemex.app.api.respone.DeleteDiscussionResponse;
import au.jallemex.app.api.respone.DeleteScheduledVisitResponse;
import au.jallemex.app.api.respone.DeleteUnavailableResponse;
import au.jallemex.app.api.respone.DiscussionByContractorResponse;
import au.jallemex.app.api.respone.EditBookingResponse;
import au.jallemex.app.api.respone.EditInvoiceNumResposne;
import au.jallemex.app.api.respone.EditPaymentResponse;
import au.jallemex.app.api.respone.EmailResponse;
import au.jallemex.app.api.respone.FileAttachmentResponse;
import au.jallemex.app.api.respone.FormsQuestionResponse;
import au.jallemex.app.api.respone.GeAlltRejectedQuestionsResponse;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.api.respone.GetAllPropertyTypeResponse;
import au.jallemex.app.api.respone.GetAllUnavailablesResponse;
import au.jallemex.app.api.respone.GetBookingImagesResponse;
import au.jallemex.app.api.respone.GetBookingRateResponse;
import au.jallemex.app.api.respone.GetBookingStatusResponse;
import au.jallemex.app.api.respone.GetCountriesResponse;
import au.jallemex.app.api.respone.GetCustomerProperties;
import au.jallemex.app.api.respone.GetFlagsResponse;
import au.jallemex.app.api.respone.GetTagsResponse;
import au.jallemex.app.api.respone.GetUnavailableResponse;
import au.jallemex.app.api.respone.JobRequestRepeatedBookingsResponse;
import au.jallemex.app.api.respone.Location.LocationResponse;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.NotificationResponse;
import au.jallemex.app.api.respone.NotificationSeenReadResponse;
import au.jallemex.app.api.respone.PaymentTerms;
import au.jallemex.app.api.respone.PaymentTypesResponse;
import au.jallemex.app.api.respone.PaymentsToContractorResponse;
import au.jallemex.app.api.respone.RegisterMobileResponse;
import au.jallemex.app.api.respone.RejectQuestionsResposne;
import au.jallemex.app.api.respone.RepeatBookingResponse;
import au.jallemex.app.api.respone.RepeatedBookingDatesResponse;
import au.jallemex.app.api.respone.SaveBookingOFResponse;
import au.jallemex.app.api.respone.ServiceAvailabilityResponse;
import au.jallemex.app.api.respone.ServiceRatesResponse;
import au.jallemex.app.api.respone.ServicesAvailabilityAddDeleteResponse;
import au.jallemex.app.api.respone.ServicesByCategoryIDResponse;
import au.jallemex.app.api.respone.ServicesDetailsResponse;
import au.jallemex.app.api.respone.TypeMsgResponse;
import au.jallemex.app.api.respone.WeatherForecastResponse;
import au.jallemex.app.api.respone.WorkingHoursResponse;
import au.jallemex.app.api.respone.bookingDetails.AddEditCustomerContactResponse;
import au.jallemex.app.api.respone.bookingDetails.AddEditScheduledVisitResponse;
import au.jallemex.app.api.respone.bookingDetails.BookingContractorPaymentResponse;
import au.jallemex.app.api.respone.bookingDetails.DeclineVisitResponse;
import au.jallemex.app.api.respone.bookingDetails.VisitRouteTimeLineResponse;
import au.jallemex.app.api.respone.customer.AddChatWithOfficeResponse;
import au.jallemex.app.api.respone.customer.AddCustomerBillingResponse;
import au.jallemex.app.api.respone.customer.AddEditNewCustomerResponse;
import au.jallemex.app.api.respone.customer.ChatWithOfficeResponse;
import au.jallemex.app.api.respone.customer.ChatWithOfficeResultObject;
import au.jallemex.app.api.respone.customer.CheckReferralCodeValidityResponse;
import au.jallemex.app.api.respone.customer.ConfirmCustomerBookingResponse;
import au.jallemex.app.api.respone.customer.CustomerBookingsWithLastConversationResponse;
import au.jallemex.app.api.respone.customer.CustomerComplaintTypeResponse;
import au.jallemex.app.api.respone.customer.CustomerDetailsResponse;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethodsResponse;
import au.jallemex.app.api.respone.customer.CustomerPaymentsResponse;
import au.jallemex.app.api.respone.customer.CustomerRatingResponse;
import au.jallemex.app.api.respone.customer.CustomerSignUpResponse;
import au.jallemex.app.api.respone.newbooking.GetUnavailablesForDate;
import au.jallemex.app.api.respone.newbooking.GetUploadedImageResponse;
import au.jallemex.app.api.respone.newbooking.NewBookingResponse;
import au.jallemex.app.api.respone.newbooking.SearchCustomerResponse;
import au.jallemex.app.api.respone.profile.AddApparatusResponse;
import au.jallemex.app.api.respone.profile.AddChemicalsResponse;
import au.jallemex.app.api.respone.profile.AddEditInsuransResponse;
import au.jallemex.app.api.respone.profile.AddEditLicenceResponse;
import au.jallemex.app.api.respone.profile.AddEquipmentResponse;
import au.jallemex.app.api.respone.profile.AddVehicleResponse;
import au.jallemex.app.api.respone.profile.ContractorVehicleResponse;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.ContractorDiscussion;
import au.jallemex.app.db.table.ImageTag;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.db.table.User;
import au.jallemex.app.entities.NewBooking;
import au.jallemex.app.interfaces.OnUploadCallBack;
import au.jallemex.app.models.RatingObject;
import au.jallemex.app.service.TrackingServiceNew;
import au.jallemex.customer.response.CompanyBusinessAddress;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;
import au.jallemex.customer.response.CustomerCityResponse;
import au.jallemex.customer.response.CustomerDeleteCardResponse;
import au.jallemex.customer.response.CustomerFaqs;
import au.jallemex.customer.response.CustomerGetAllBookingResponse;
import au.jallemex.customer.response.CustomerGetBookingDetailsResponse;
import au.jallemex.customer.response.CustomerGetReferralCodeResponse;
import au.jallemex.customer.response.CustomerPayNowResponse;
import au.jallemex.customer.response.CustomerPersonalBusinessProfileResponse;
import au.jallemex.customer.response.CustomerSearchCitiesResponse;
import au.jallemex.customer.response.CustomerSelectProfileResponse;
import au.jallemex.customer.response.CustomerStatesResponse;
import au.jallemex.customer.response.CustomerTermsAndConditionsResponse;
import au.jallemex.customer.response.customerproperties.CompanyCustomerPropertiesResponse;
import au.jallemex.customer.response.customerproperties.CustomerProfileResponse;
import au.jallemex.customer.response.customerproperties.CustomerProperties;
import au.jallemex.customer.utils.CustomerUtils;
import au.jallemex.office.response.AdminMapResponse;
import com.amplifyframework.core.Amplify;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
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
            sendWebServiceError(responseBody, requestBodyToString(withoutFormField(request, "password")), url);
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
            sendWebServiceError(responseBody, requestBodyToString(withoutFormField(request, "password")), url);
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
                sendWebServiceError(responseBody, requestBodyToString(withoutFormField(request, "password")), url);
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
            sendWebServiceError(responseBody, requestBodyToString(withoutFormField(request, "password")), url);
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

    /**
     * Posts the ids of the given bookings to "update-sync" and returns the raw response text.
     * Returns null if nobody is logged in, the device is offline, the list is null or empty, or
     * the response is empty. Only the empty-response case shows the server-down message.
     */
    public static String postUpdateSync(ArrayList<Booking> pBookingArrayList) {
        String pResponse = null;
        String pURL;
        Request pRequest;
        try {
            // A missing user or token ends the call before any request is built or any message is
            // shown.
            if (MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getAccess_token() == null)
                return pResponse;
            pURL = FULL_PATH + "update-sync";
            if (!MainApplication.isConnected) {
                MsgWrapper.MsgInternetIsOffline();
                return pResponse;
            }
            FormBody.Builder pBody_Builder = new FormBody.Builder();
            // The ids go out as indexed form keys, so three bookings send booking_ids[0],
            // booking_ids[1] and booking_ids[2]. An empty or null list returns before the network
            // is touched.
            if (pBookingArrayList != null && pBookingArrayList.size() > 0) {
                int pCount = 0;
                for (Booking pBooking : pBookingArrayList) {
                    pBody_Builder.add("booking_ids[" + pCount + "]", pBooking.getId() + "");
                    pCount++;
                }
            } else {
                return pResponse;
            }

            pBody_Builder.add("access_token", MainApplication.getLoginUser().getAccess_token());
            pBody_Builder.add("os", "android");
            pBody_Builder.add("s3", "1");
            pBody_Builder.add("new_number_format", "1");
            FormBody pBody = pBody_Builder.build();
            pRequest = new Request.Builder().url(pURL).post(pBody).build();

            // Transport failures are swallowed here and pResponse stays null. The null then
            // reaches fixResponseObjects and the empty check below, which shows the server-down
            // message.
            try {
                Response pResponseWebservice = MainApplication.client.newCall(pRequest).execute();
                Log.i("RequestWrapper", "Request: " + pRequest);
                pResponse = pResponseWebservice.body() != null ? pResponseWebservice.body().string() : null;
                Log.i("RequestWrapper", "Response: update-sync " + pResponse);
                sendWebServiceError(pResponse, requestBodyToString(pRequest), pURL);
            } catch (Exception e) {
            }

            pResponse = Utils.fixResponseObjects(pResponse);
            if (pResponse != null && !pResponse.isEmpty())
                return pResponse;
            else {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return pResponse;
    }

    /**
     * Fetches the booking status list. On every failure path the "booking-status" web-service flag
     * is set to false so the failure is recorded, except an unexpected exception, which clears
     * "SYNCED" instead.
     */
    public static GetBookingStatusResponse getBookingStatus() {
        try {
            if (MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getAccess_token() == null)
                return null;

            String pURL = FULL_PATH + "get-booking-status";
            FormBody pBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("company_id", Constants.COMPANY_ID)
                    .add("os", "android")
                    .build();
            Request pRequest = new Request.Builder()
                    .url(pURL)
                    .post(pBody)
                    .build();
            String pResponse = "";
            // Unlike the other calls, a transport failure here returns at once without the
            // server-down message and only clears the "booking-status" flag.
            try {
                Response pResponseWebservice = MainApplication.client.newCall(pRequest).execute();
                Log.i("RequestWrapper", "Request: " + pRequest);
                pResponse = pResponseWebservice.body() != null ? pResponseWebservice.body().string() : "";
                Log.i("RequestWrapper", "Response: get-booking-status " + pResponse);
                sendWebServiceError(pResponse, requestBodyToString(pRequest), pURL);
            } catch (Exception e) {
                SharedPreferenceConstant.setSharedPreferenceWebService("booking-status", false);
                return null;
            }
            pResponse = Utils.fixResponseObjects(pResponse);
            if (pResponse != null && !pResponse.isEmpty()) {
                GetBookingStatusResponse pResponse_Object = MainApplication.gson.fromJson(pResponse,
                        GetBookingStatusResponse.class);
                // An unauthorized reply opens the dialog but still falls through and returns the
                // object. An authorized reply with a null or empty status list is only reported
                // through sendWebServiceError and is still returned.
                if (pResponse_Object != null && !pResponse_Object.getAuthrezed())
                    MsgWrapper.showNotAuthorizedDialog();
                else if (pResponse_Object == null || pResponse_Object.getBookingStatus() == null || pResponse_Object.getBookingStatus().isEmpty())
                    sendWebServiceError("the list return empty or null" + pResponse, requestBodyToString(pRequest), pURL);

                if (pResponse_Object == null) {
                    ShowErrorMessageServerDown();
                    SharedPreferenceConstant.setSharedPreferenceWebService("booking-status", false);
                    return null;
                }

                return pResponse_Object;
            } else {
                ShowErrorMessageServerDown();
                SharedPreferenceConstant.setSharedPreferenceWebService("booking-status", false);
                return null;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
            SharedPreferenceConstant.setSharedPreferenceWebService("SYNCED", false);
        }
        return null;
    }

    /**
     * Fetches the update-booking form questions. The company id comes from the logged-in user, not
     * from Constants.COMPANY_ID as in getBookingStatus. No web-service flag is touched on failure.
     */
    public static FormsQuestionResponse getUpdateBookingQuestion() {
        String pResponse = "";
        try {
            if (MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getAccess_token() == null)
                return null;

            String pURL = FULL_PATH + "get-update-booking-question";

            FormBody pBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("company_id", MainApplication.getLoginUser().getCompany_id() + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();
            Request pRequest = new Request.Builder()
                    .url(pURL)
                    .post(pBody)
                    .build();

            // A transport failure leaves pResponse as "", so the empty branch below shows the
            // server-down message.
            try {
                Response pResponseWebservice = MainApplication.client.newCall(pRequest).execute();
                Log.i("RequestWrapper", "Request: " + pRequest);
                pResponse = pResponseWebservice.body() != null ? pResponseWebservice.body().string() : "";
                Log.i("RequestWrapper", "Response: get-update-booking-question " + pResponse);
                sendWebServiceError(pResponse, requestBodyToString(pRequest), pURL);
            } catch (Exception e) {
            }
            pResponse = Utils.fixResponseObjects(pResponse);
            if (pResponse != null && !pResponse.isEmpty()) {

                FormsQuestionResponse pResponse_Object = MainApplication.gson.fromJson(pResponse, FormsQuestionResponse.class);

                if (pResponse_Object == null) {
                    ShowErrorMessageServerDown();
                    return null;
                }
                return pResponse_Object;
            } else {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches all property types. Failures clear the "all-property-type" flag without showing the
     * server-down message. An unauthorized reply still returns the object after the dialog.
     */
    public static GetAllPropertyTypeResponse getAllPropertyType() {
        try {
            if (MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getAccess_token() == null)
                return null;


            String pURL = FULL_PATH + "get-all-property-type";
            FormBody pBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .build();
            Request pRequest = new Request.Builder()
                    .url(pURL)
                    .post(pBody)
                    .build();
            String pResponse = "";
            try {
                Response pResponseWebservice = MainApplication.client.newCall(pRequest).execute();
                Log.i("RequestWrapper", "Request: " + pRequest);
                pResponse = pResponseWebservice.body() != null ? pResponseWebservice.body().string() : "";
                Log.i("RequestWrapper", "Response: get-all-property-type " + pResponse);
                sendWebServiceError(pResponse, requestBodyToString(pRequest), pURL);
            } catch (Exception e) {
            }

            pResponse = Utils.fixResponseObjects(pResponse);
            if (pResponse != null && !pResponse.isEmpty()) {

                GetAllPropertyTypeResponse pResponse_Object = MainApplication.gson.fromJson(pResponse,
                        GetAllPropertyTypeResponse.class);
                if (pResponse_Object == null) {
                    SharedPreferenceConstant.setSharedPreferenceWebService("all-property-type", false);
                    return null;
                } else if (!pResponse_Object.getAuthrezed())
                    MsgWrapper.showNotAuthorizedDialog();
                return pResponse_Object;
            } else {
                SharedPreferenceConstant.setSharedPreferenceWebService("all-property-type", false);
                return null;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
            SharedPreferenceConstant.setSharedPreferenceWebService("all-property-type", false);
        }
        return null;
    }

    /**
     * Sends one booking's JSON to "receive-data-from-android". Whenever control reaches the end,
     * the booking is marked as synced by id, whether the device was offline, the save failed on
     * the server, or parsing threw. Only an exception while building the request, an exception in
     * fixResponseObjects, or an empty response returns before that mark.
     */
    public static SaveBookingOFResponse postSaveBookingAndroid(JSONObject pBookingJSONArray, int pBookingID) {
        String pURL = null;
        Request pRequest = null;

        String pResponse = "";
        SaveBookingOFResponse pSaveBookingOFResponse = null;
        // when offline nothing is sent, but the booking is still flagged as synced below
        boolean pOffline = false;
        try {
            pURL = FULL_PATH + "receive-data-from-android";

            if (!MainApplication.isConnected) {
                MsgWrapper.MsgInternetIsOffline();
                pOffline = true;
            } else {
                // getLoginUser() is not null-checked here. A missing user throws inside this try
                // and returns null before the sync mark.
                FormBody pBody = new FormBody.Builder()
                        .add("access_token", MainApplication.getLoginUser().getAccess_token())
                        .add("booking_id", pBookingID + "")
                        .add("os", "android")
                        .add("s3", "1")
                        .add("new_number_format", "1")
                        .add("bookings", pBookingJSONArray.toString())
                        .add("return_merged_visits", "1")
                        .build();
                pRequest = new Request.Builder()
                        .url(pURL)
                        .post(pBody)
                        .build();
                Log.i("RequestWrapper", "Request: " + pRequest);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
            return pSaveBookingOFResponse;
        }

        if (!pOffline) {
            try {
                // pRequest is non-null here because the offline path skips this block and a build
                // failure has already returned.
                Response pResponseWebservice = MainApplication.client.newCall(pRequest).execute();
                pResponse = pResponseWebservice.body() != null ? pResponseWebservice.body().string() : "";
                Log.i("RequestWrapper", " response: receive-data-from-android " + pResponse);
                sendWebServiceError(pResponse, requestBodyToString(pRequest), pURL);
            } catch (Exception e) {
            }
            try {
                pResponse = Utils.fixResponseObjects(pResponse);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
                return pSaveBookingOFResponse;
            }

            try {
                if (pResponse != null && !pResponse.isEmpty()) {
                    // an unsuccessful save returns the server's old booking in "old_booking"
                    JSONObject pTempJSONObject = new JSONObject(pResponse);
                    pSaveBookingOFResponse = new SaveBookingOFResponse();
                    // getBoolean throws if "IsSuccess" is absent. The catch at the end then leaves
                    // the result half filled, or null, and the booking is still marked synced.
                    pSaveBookingOFResponse.setIsSuccess(pTempJSONObject.getBoolean("IsSuccess"));
                    if (pTempJSONObject.getBoolean("IsSuccess")) {
                        JSONObject jSaveBooking = pTempJSONObject.getJSONObject("Msg");
                        // On success the saved booking comes from "Msg". On failure the Result is
                        // built from "old_booking", and "Msg" is kept raw as the message object.
                        SaveBookingOFResponse.Result pResultObject = MainApplication.gson.fromJson(jSaveBooking.toString(), SaveBookingOFResponse.Result.class);
                        pSaveBookingOFResponse.setResult(pResultObject);
                        // service_products is read by a second Gson pass over the whole response,
                        // so it comes from the top level and not from "Msg".
                        pSaveBookingOFResponse.setService_products(MainApplication.gson.fromJson(pResponse, SaveBookingOFResponse.class).getService_products());
                    } else {
                        JSONObject jSaveBooking = pTempJSONObject.getJSONObject("Msg");
                        // A failure reply without "old_booking" throws here and is caught below,
                        // leaving a response that has IsSuccess false and no result.
                        JSONObject pOldBookingJSON = pTempJSONObject.getJSONObject("old_booking");

                        SaveBookingOFResponse.Result pResultObject = MainApplication.gson.fromJson(pOldBookingJSON.toString(), SaveBookingOFResponse.Result.class);
                        pSaveBookingOFResponse.setResult(pResultObject);
                        pSaveBookingOFResponse.setMsgObject(jSaveBooking);
                        pSaveBookingOFResponse.setService_products(MainApplication.gson.fromJson(pResponse, SaveBookingOFResponse.class).getService_products());
                    }
                } else {
                    ShowErrorMessageServerDown();
                    return null;
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            }
        }

        // This runs on the offline path too, as the comment at the top notes, so a later sync pass
        // will not resend this booking.
        try {
            Booking.setIsSyncByBookingID(pBookingID, true);
            Log.i("RequestWrapper", "Sync DONE");
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return pSaveBookingOFResponse;
    }


    /**
     * Fetches the payment types for the bank-transfer flag. The login check sits outside the try,
     * so it returns null without touching the "payment-type" flag. An unauthorized reply still
     * returns the parsed object.
     */
    public static PaymentTypesResponse getPaymentTypes() {

        if (MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getAccess_token() == null)
            return null;
        PaymentTypesResponse pBank_Transfer_Object = null;
        try {
            String pURL = FULL_PATH + "get-payment-types";

            if (!MainApplication.isConnected) {
                MsgWrapper.MsgInternetIsOffline();
                return null;
            }

            FormBody pBody = new FormBody.Builder()
                    .add("is_bank_transfer", "1")
                    .add("company_id", Constants.COMPANY_ID)
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .build();
            Request pRequest = new Request.Builder()
                    .url(pURL)
                    .post(pBody)
                    .build();

            String pResponse = "";
            try {
                Response pResponseWebservice = MainApplication.client.newCall(pRequest).execute();
                Log.i("RequestWrapper", "Request: " + pRequest);
                pResponse = pResponseWebservice.body() != null ? pResponseWebservice.body().string() : "";
                Log.i("RequestWrapper", "Response: get-payment-types " + pResponse);
                sendWebServiceError(pResponse, requestBodyToString(pRequest), pURL);
            } catch (Exception e) {
            }

            pResponse = Utils.fixResponseObjects(pResponse);
            if (pResponse != null && !pResponse.isEmpty()) {

                pBank_Transfer_Object = MainApplication.gson.fromJson(pResponse, PaymentTypesResponse.class);
                if (pBank_Transfer_Object == null) {
                    ShowErrorMessageServerDown();
                    SharedPreferenceConstant.setSharedPreferenceWebService("payment-type", false);
                    return null;
                }
                if (!pBank_Transfer_Object.getAuthrezed())
                    MsgWrapper.showNotAuthorizedDialog();

            } else {
                ShowErrorMessageServerDown();
                SharedPreferenceConstant.setSharedPreferenceWebService("payment-type", false);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
            SharedPreferenceConstant.setSharedPreferenceWebService("payment-type", false);
        }

        return pBank_Transfer_Object;
    }

    /**
     * Adds the session fields to the caller's builder and posts it to the card-gateway endpoint.
     * The caller's builder is changed in place, so reusing it would send duplicate keys.
     */
    public static AddPaymentResponse postGateWayAddPayment(FormBody.Builder pFormBody_Builder) {

        String pTempURL;
        Request pTempRequest;
        String pTempResponse = "";
        AddPaymentResponse pAddPaymentResponse = null;
        try {
            pTempURL = FULL_PATH + "add-payment-by-credit-card-gateway";

            if (!MainApplication.isConnected) {
                MsgWrapper.MsgInternetIsOffline();
                return null;
            }

            pFormBody_Builder.
                    add("access_token", MainApplication.getLoginUser().getAccess_token()).
                    add("deviceuid", Utils.getUDID(MainApplication.sContext)).
                    add("os", "android").
                    add("s3", "1").
                    add("new_number_format", "1").
                    add("return_merged_visits", "1");

            FormBody pBody = pFormBody_Builder.build();
            pTempRequest = new Request.Builder().url(pTempURL).post(pBody).build();
            Log.i("RequestWrapper", "Request: " + pTempRequest);

            // This call is not wrapped in its own try. A transport failure goes to the outer catch
            // and returns null with no server-down message.
            Response pTempRespone = MainApplication.client.newCall(pTempRequest).execute();
            pTempResponse = pTempRespone.body() != null ? pTempRespone.body().string() : "";
            sendWebServiceError(pTempResponse, requestBodyToString(pTempRequest), pTempURL);
            Log.i("RequestWrapper", "Response: add-payment-by-credit-card-gateway " + pTempResponse);

            pTempResponse = Utils.fixResponseObjects(pTempResponse);
            if (pTempResponse != null && !pTempResponse.isEmpty()) {
                pAddPaymentResponse = MainApplication.gson.fromJson(pTempResponse,
                        AddPaymentResponse.class);
                if (pAddPaymentResponse == null) {
                    ShowErrorMessageServerDown();
                    return null;
                }
            } else {
                ShowErrorMessageServerDown();
                return null;
            }


        } catch (
                Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return pAddPaymentResponse;
    }

    /**
     * Customer variant of the gateway payment. It sends no access_token, so the caller's builder
     * must already carry whatever identifies the payer. As above, network errors return null
     * silently.
     */
    public static AddPaymentResponse postGateWayCustomerAddPayment(FormBody.Builder pFormBody_Builder) {

        String pTempURL;
        Request pTempRequest;
        String pTempResponse = "";
        AddPaymentResponse pAddPaymentResponse = null;
        try {
            pTempURL = FULL_PATH + "add-payment-by-credit-card-gateway";

            if (!MainApplication.isConnected) {
                MsgWrapper.MsgInternetIsOffline();
                return null;
            }

            pFormBody_Builder.add("deviceuid", Utils.getUDID(MainApplication.sContext)).
                    add("os", "android").
                    add("s3", "1").
                    add("new_number_format", "1").
                    add("return_merged_visits", "1");

            FormBody pBody = pFormBody_Builder.build();
            pTempRequest = new Request.Builder().url(pTempURL).post(pBody).build();
            Log.i("RequestWrapper", "Request: " + pTempRequest);

            Response pTempRespone = MainApplication.client.newCall(pTempRequest).execute();
            pTempResponse = pTempRespone.body() != null ? pTempRespone.body().string() : "";
            Log.i("RequestWrapper", "Response: add-payment-by-credit-card-gateway Customer " + pTempResponse);
            sendWebServiceError(pTempResponse, requestBodyToString(pTempRequest), pTempURL);

            pTempResponse = Utils.fixResponseObjects(pTempResponse);
            if (pTempResponse != null && !pTempResponse.isEmpty()) {
                pAddPaymentResponse = MainApplication.gson.fromJson(pTempResponse,
                        AddPaymentResponse.class);
                if (pAddPaymentResponse == null) {
                    ShowErrorMessageServerDown();
                    return null;
                }
            } else {
                ShowErrorMessageServerDown();
                return null;
            }


        } catch (
                Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return pAddPaymentResponse;
    }

    /**
     * Staff payment through "add-payment". It appends the session fields to the caller's builder
     * and returns null on offline, empty, unparseable or failed calls. Only the empty and
     * null-parse cases show the server-down message.
     */
    public static AddPaymentResponse postAddPayment(FormBody.Builder pFormBody_Builder) {

        String pTempURL;
        Request pTempRequest;
        String pTempResponse = "";
        AddPaymentResponse pAddPaymentResponse = null;
        try {
            pTempURL = FULL_PATH + "add-payment";

            if (!MainApplication.isConnected) {
                MsgWrapper.MsgInternetIsOffline();
                return null;
            }
            pFormBody_Builder.
                    add("access_token", MainApplication.getLoginUser().getAccess_token()).
                    add("deviceuid", Utils.getUDID(MainApplication.sContext)).
                    add("os", "android").
                    add("s3", "1").
                    add("new_number_format", "1").
                    add("return_merged_visits", "1");

            FormBody pBody = pFormBody_Builder.build();
            pTempRequest = new Request.Builder().url(pTempURL).post(pBody).build();
            Log.i("RequestWrapper", "Request: " + pTempRequest);

            Response pTempRespone = MainApplication.client.newCall(pTempRequest).execute();
            pTempResponse = pTempRespone.body() != null ? pTempRespone.body().string() : "";
            Log.i("RequestWrapper", "Response: add-payment " + pTempResponse);
            sendWebServiceError(pTempResponse, requestBodyToString(pTempRequest), pTempURL);

            pTempResponse = Utils.fixResponseObjects(pTempResponse);
            if (pTempResponse != null && !pTempResponse.isEmpty()) {
                pAddPaymentResponse = MainApplication.gson.fromJson(pTempResponse,
                        AddPaymentResponse.class);
                if (pAddPaymentResponse == null) {
                    ShowErrorMessageServerDown();
                    return null;
                }
            } else {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (
                Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return pAddPaymentResponse;
    }

    /**
     * Customer variant of "add-payment". Like the gateway customer call, it adds no access_token.
     */
    public static AddPaymentResponse postAddPaymentCustomer(FormBody.Builder pFormBody_Builder) {

        String pTempURL;
        Request pTempRequest;
        String pTempResponse = "";
        AddPaymentResponse pAddPaymentResponse = null;
        try {
            pTempURL = FULL_PATH + "add-payment";

            if (!MainApplication.isConnected) {
                MsgWrapper.MsgInternetIsOffline();
                return null;
            }
            pFormBody_Builder.
                    add("deviceuid", Utils.getUDID(MainApplication.sContext)).
                    add("os", "android").
                    add("s3", "1").
                    add("new_number_format", "1").
                    add("return_merged_visits", "1");

            FormBody pBody = pFormBody_Builder.build();
            pTempRequest = new Request.Builder().url(pTempURL).post(pBody).build();

            Response pTempRespone = MainApplication.client.newCall(pTempRequest).execute();
            Log.i("RequestWrapper", "Request: " + pTempRequest);
            pTempResponse = pTempRespone.body() != null ? pTempRespone.body().string() : "";
            Log.i("RequestWrapper", "Response: add-payment " + pTempResponse);
            sendWebServiceError(pTempResponse, requestBodyToString(pTempRequest), pTempURL);

            pTempResponse = Utils.fixResponseObjects(pTempResponse);
            if (pTempResponse != null && !pTempResponse.isEmpty()) {
                pAddPaymentResponse = MainApplication.gson.fromJson(pTempResponse,
                        AddPaymentResponse.class);
                if (pAddPaymentResponse == null) {
                    ShowErrorMessageServerDown();
                    return null;
                }
            } else {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (
                Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return pAddPaymentResponse;
    }

    /**
     * Accepts or rejects an assigned booking. pIsAccepted is sent as its integer text. The
     * response goes through fixResponseObjectsForJobRequestOnly instead of fixResponseObjects.
     */
    public static AcceptRejectNotAssignedBookingResponse getAcceptBookingNotAssign(int pBookingID, int pIsAccepted, JSONArray pBookingIDS) {
        String pTempURL;
        Request pTempRequest;
        String pTempResponse = "";
        AcceptRejectNotAssignedBookingResponse pAcceptRejectNotAssignedBooking = null;
        try {
            // There is no login or connectivity check here. A null user throws at the token read
            // and is caught, returning null with no message.
            pTempURL = FULL_PATH + "accept-or-reject-assigned-booking";

            FormBody.Builder pFormBody_Builder = new FormBody.Builder();
            pFormBody_Builder.add("access_token", MainApplication.getLoginUser().getAccess_token());
            pFormBody_Builder.add("booking_id", pBookingID + "");
            // pBookingIDS is sent as its JSON text, for example "[12,15]". A null array is sent as
            // the text "null".
            pFormBody_Builder.add("booking_ids", "" + pBookingIDS);
            pFormBody_Builder.add("is_accepted", pIsAccepted + "");
            pFormBody_Builder.add("os", "android").
                    add("s3", "1");
            pFormBody_Builder.add("new_number_format", "1");
            pFormBody_Builder.add("return_merged_visits", "1");

            FormBody pBody = pFormBody_Builder.build();

            pTempRequest = new Request.Builder().url(pTempURL).post(pBody).build();

            Response pTempRespone = MainApplication.client.newCall(pTempRequest).execute();
            Log.i("RequestWrapper", "Request: " + pTempRequest);
            pTempResponse = pTempRespone.body() != null ? pTempRespone.body().string() : "";
            Log.i("RequestWrapper", "Response: accept-or-reject-assigned-booking " + pTempResponse);
            sendWebServiceError(pTempResponse, requestBodyToString(pTempRequest), pTempURL);

            pTempResponse = Utils.fixResponseObjectsForJobRequestOnly(pTempResponse);
            if (pTempResponse != null && !pTempResponse.isEmpty()) {
                pAcceptRejectNotAssignedBooking = MainApplication.gson.fromJson(pTempResponse,
                        AcceptRejectNotAssignedBookingResponse.class);
                if (pAcceptRejectNotAssignedBooking == null) {
                    ShowErrorMessageServerDown();
                    return null;
                }
            } else {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return pAcceptRejectNotAssignedBooking;
    }

    /**
     * Returns null on an empty or unparsable reply; after an exception it also returns null,
     * because the parsed object is assigned only after every step that can throw on the reply.
     */
    public static AcceptStatusResponse getAcceptBooking(JSONArray services, int bookingId) {
        AcceptStatusResponse acceptStatusObject = null;
        String result = "";
        try {
            String acceptBookingApi = FULL_PATH + "accept-or-reject-booking";
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("booking_id", bookingId + "")
                    .add("services", services.toString())
                    .add("fixing_duplicate_ids", "1")
                    .add("return_merged_visits", "1")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder().url(acceptBookingApi).post(formBody).build();
            // execute runs the request on the calling thread and blocks it, so these methods must
            // not be called from the main thread.
            Response response = MainApplication.client.newCall(request).execute();
            Log.i("RequestWrapper", "Request: " + request);
            if (response.body() != null) {
                result = response.body().string();
            }
            Log.i("RequestWrapper", "Response: accept-or-reject-booking " + result);
            // Every call hands the raw reply, the request body and the endpoint to
            // sendWebServiceError before any parsing, so error reporting sees the unmodified body.
            sendWebServiceError(result, requestBodyToString(request), acceptBookingApi);

            // The body is passed through fixResponseObjects before the empty check and parsing; a
            // null or empty result means no usable reply.
            result = Utils.fixResponseObjects(result);


            if (result == null || result.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            acceptStatusObject = MainApplication.gson.fromJson(result, AcceptStatusResponse.class);

            if (acceptStatusObject == null) {
                ShowErrorMessageServerDown();
                return null;
            }


            // getAuthrezed is unboxed directly, so a reply without the flag throws; the catch
            // records it and the parsed response is still returned.
            if (!acceptStatusObject.getAuthrezed())
                MsgWrapper.showNotAuthorizedDialog();


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return acceptStatusObject;

    }

    /**
     * Returns null when no user is logged in, on an empty or unparsable reply, or on any
     * exception.
     */
    public static BookingStatusCountResponse getCounts(String type) {

        String result = "";
        try {
            if (MainApplication.getLoginUser() != null) {
                String methodName = "get-counts";
                String getCountApi = FULL_PATH + methodName;

                FormBody.Builder formBodyBuilder = new FormBody.Builder()
                        .add("access_token", MainApplication.getLoginUser().getAccess_token())
                        .add("os", "android")
                        .add("s3", "1");


                // Only "booking" and "invoice" (any case) add a category; any other type sends no
                // category. A null type throws and the method returns null.
                if (type.equalsIgnoreCase("booking"))
                    formBodyBuilder.add("category", type);
                else if (type.equalsIgnoreCase("invoice"))
                    formBodyBuilder.add("category", type);


                FormBody formBody = formBodyBuilder.build();
                Request request = new Request.Builder().url(getCountApi).post(formBody).build();
                Log.i("RequestWrapper", "Request: " + request);

                // Network failures are swallowed here so that an empty result reaches the empty
                // check below and shows the server-down message instead of the outer catch.
                try {
                    Response response = MainApplication.client.newCall(request).execute();
                    if (response.body() != null) {
                        result = response.body().string();
                    }
                    Log.i("RequestWrapper", "Response: get-counts   " + result);
                    sendWebServiceError(result, requestBodyToString(request), getCountApi);

                } catch (Exception e) {

                }


                result = Utils.fixResponseObjects(result);
                if (result == null || result.isEmpty()) {
                    ShowErrorMessageServerDown();
                    return null;
                }


                BookingStatusCountResponse countResponse = MainApplication.gson.fromJson(result, BookingStatusCountResponse.class);
                if (countResponse == null) {
                    ShowErrorMessageServerDown();
                    return null;
                }
                // The authorization flag is null-checked here, so a reply without it is not
                // treated as unauthorized; other methods in this class unbox it directly and would
                // throw into their catch.
                if (countResponse.getAuthrezed() != null && !countResponse.getAuthrezed()) {
                    MsgWrapper.showNotAuthorizedDialog();
                }
                return countResponse;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get user notification
     */
    public static NotificationResponse getNotificationByPageNumber(int pageNumber) {
        NotificationResponse notificationResponse = null;
        String result = "";
        try {
            if (MainApplication.getLoginUser() != null) {

                String notificationApi = FULL_PATH + "ios-user-notification";
                FormBody formBody = new FormBody.Builder()
                        .add("access_token", MainApplication.getLoginUser().getAccess_token())
                        .add("page_number", pageNumber + "")
                        .add("get_booking_data", "0")
                        .add("os", "android")
                        .add("s3", "1")
                        .build();

                Request request = new Request.Builder().url(notificationApi).post(formBody).build();
                // Call failures are swallowed so that an empty result falls to the empty branch,
                // which clears the Notification flag and shows the server-down message.
                try {
                    Response response = MainApplication.client.newCall(request).execute();
                    Log.i("RequestWrapper", "Request: " + request);
                    if (response.body() != null)
                        result = response.body().string();
                    Log.i("RequestWrapper", "Response: ios-user-notification   " + result);
                    sendWebServiceError(result, requestBodyToString(request), notificationApi);

                } catch (Exception e) {

                }


                // Unlike the other calls, the notification body is not passed through
                // fixResponseObjects before parsing.
                if (result.isEmpty()) {
                    SharedPreferenceConstant.setSharedPreferenceWebService("Notification", false);
                    ShowErrorMessageServerDown();
                    notificationResponse = null;
                } else {
                    notificationResponse = MainApplication.gson.fromJson(result, NotificationResponse.class);
                    if (notificationResponse == null) {
                        SharedPreferenceConstant.setSharedPreferenceWebService("Notification", false);
                        ShowErrorMessageServerDown();
                        return null;
                    }
                    if (!notificationResponse.getAuthrezed())
                        MsgWrapper.showNotAuthorizedDialog();
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();

            // Any failure while fetching notifications clears the stored Notification web-service
            // flag, so that flag stays true only after a parsed reply.
            SharedPreferenceConstant.setSharedPreferenceWebService("Notification", false);

        }
        return notificationResponse;
    }

    /**
     * Get the first page of user notifications
     */
    public static NotificationResponse getAllNotification() {

        // These early returns avoid a NullPointerException when building the form, since FormBody
        // rejects a null value.
        if (MainApplication.getLoginUser() == null) return null;
        if (MainApplication.getLoginUser().getAccess_token() == null) return null;


        NotificationResponse notificationResponse = null;
        //get notification from web service
        try {
            if (MainApplication.getLoginUser() != null) {
                String result = "";
                String methodName = "ios-user-notification";
                String notificationApi = FULL_PATH + methodName;
                FormBody formBody = new FormBody.Builder()
                        .add("access_token", MainApplication.getLoginUser().getAccess_token())
                        .add("page_number", 1 + "")
                        .add("get_booking_data", "0")
                        .add("os", "android")
                        .add("s3", "1")
                        .build();


                Request request = new Request.Builder().url(notificationApi).post(formBody).build();
                try {

                    Response response = MainApplication.client.newCall(request).execute();
                    Log.i("RequestWrapper", "Request: " + request);

                    if (response.body() != null)
                        result = response.body().string();
                    Log.i("RequestWrapper", "Response: ios-user-notification   " + result);
                    sendWebServiceError(result, requestBodyToString(request), notificationApi);

                } catch (Exception e) {
                }
                // An empty body after a swallowed call failure clears the Notification flag and
                // returns null.
                if (result.isEmpty()) {
                    SharedPreferenceConstant.setSharedPreferenceWebService("Notification", false);
                    ShowErrorMessageServerDown();
                    return null;
                }

                //This is latest notification from web service
                notificationResponse = MainApplication.gson.fromJson(result, NotificationResponse.class);

                if (notificationResponse == null) {
                    SharedPreferenceConstant.setSharedPreferenceWebService("Notification", false);
                    ShowErrorMessageServerDown();
                    return null;
                }

                if (!notificationResponse.getAuthrezed())
                    MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            SharedPreferenceConstant.setSharedPreferenceWebService("Notification", false);
        }
        return notificationResponse;

    }

    public static GetUnavailableResponse postSaveUnavailable(Unavailable unavailable) {
        GetUnavailableResponse unavailableResponse = null;
        String result = "";
        try {
            String methodName = "unavailable-time";
            String getUnavailableImage = FULL_PATH + methodName;


            // Start and end go through Calendar only to get epoch milliseconds, which are sent as
            // decimal strings; for example 1.5 seconds after the epoch is sent as "1500".
            Calendar startDate = Calendar.getInstance();
            startDate.setTime(unavailable.getStartDate());


            Calendar endDate = Calendar.getInstance();
            endDate.setTime(unavailable.getEndDate());


            FormBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("title", unavailable.getTitle())
                    .add("event_start", startDate.getTimeInMillis() + "")
                    .add("event_end", endDate.getTimeInMillis() + "")
                    .add("postcode", unavailable.getPostcode())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder().url(getUnavailableImage).post(formBody).build();
            Response response = MainApplication.client.newCall(request).execute();
            Log.i("RequestWrapper", "Request: " + request);
            if (response.body() != null)
                result = response.body().string();
            Log.i("RequestWrapper", "response: unavailable-time " + result);

            sendWebServiceError(result, requestBodyToString(request), getUnavailableImage);

            result = Utils.fixResponseObjects(result);

            // There is no empty-body check before parsing; an empty string parses to null and is
            // caught by the null check below.
            unavailableResponse = MainApplication.gson.fromJson(result, GetUnavailableResponse.class);
            if (unavailableResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

            if (!unavailableResponse.getAuthrezed())
                MsgWrapper.showNotAuthorizedDialog();


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();

        }
        return unavailableResponse;
    }

    public static Unavailable postSaveUnavailableOfflineTest(Unavailable unavailable) {
        Unavailable response = null;
        String jSon = "";
        try {
            String methodName = "unavailable-time";
            String getUnavailableImage = FULL_PATH + methodName;


            Calendar startDate = Calendar.getInstance();
            startDate.setTime(unavailable.getStartDate());


            Calendar endDate = Calendar.getInstance();
            endDate.setTime(unavailable.getEndDate());


            FormBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("title", unavailable.getTitle())
                    .add("event_start", startDate.getTimeInMillis() + "")
                    .add("event_end", endDate.getTimeInMillis() + "")
                    .add("postcode", unavailable.getPostcode())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder().url(getUnavailableImage).post(formBody).build();
            Response okHttpResponse = MainApplication.client.newCall(request).execute();
            Log.i("RequestWrapper", "Request: " + request);
            if (okHttpResponse.body() != null) {
                jSon = okHttpResponse.body().string();
            }
            Log.i("RequestWrapper", "response: unavailable-time " + jSon);

            sendWebServiceError(jSon, requestBodyToString(request), getUnavailableImage);

            jSon = Utils.fixResponseObjects(jSon);

            // Unlike postSaveUnavailable, the response wrapper is not null-checked before use.
            GetUnavailableResponse res = MainApplication.gson.fromJson(jSon, GetUnavailableResponse.class);

            // The unavailable entry is read before the empty check below, so an empty or
            // unparsable body makes res null and throws here; the catch then returns null without
            // showing the server-down message.
            response = res.getUnavailable();
            if (jSon == null || jSon.isEmpty()) {
                ShowErrorMessageServerDown();
            }

            if (!res.getAuthrezed())
                MsgWrapper.showNotAuthorizedDialog();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    public static GetAllUnavailablesResponse getAllUnavailableEvent() {
        GetAllUnavailablesResponse responseList = null;
        try {

            // A missing user or token returns null without clearing the Unavailable flag; only
            // server or parse failures clear it.
            if (MainApplication.getLoginUser() == null) return null;
            if (MainApplication.getLoginUser().getAccess_token() == null) return null;

            String result = "";

            String methodName = "get-all-unavailable-event";
            String getUnavlibleImgApi = FULL_PATH + methodName;

            FormBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request request = new Request.Builder().url(getUnavlibleImgApi).post(formBody).build();
            // Call failures are ignored so the empty-result branch below handles them, clearing
            // the Unavailable flag.
            try {
                Response response = MainApplication.client.newCall(request).execute();
                Log.i("RequestWrapper", "Request: " + request);
                if (response.body() != null)
                    result = response.body().string();
                Log.i("RequestWrapper", "response: get-all-unavailable-event " + result);

                sendWebServiceError(result, requestBodyToString(request), getUnavlibleImgApi);

            } catch (Exception ignore) {
            }
            result = Utils.fixResponseObjects(result);
            if (result == null || result.isEmpty()) {
                SharedPreferenceConstant.setSharedPreferenceWebService("Unavailable", false);
                ShowErrorMessageServerDown();
                return null;
            }
            responseList = MainApplication.gson.fromJson(result, GetAllUnavailablesResponse.class);

            if (responseList == null) {
                SharedPreferenceConstant.setSharedPreferenceWebService("Unavailable", false);
                ShowErrorMessageServerDown();
                return null;
            }
            if (!responseList.getAuthrezed())
                MsgWrapper.showNotAuthorizedDialog();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            SharedPreferenceConstant.setSharedPreferenceWebService("Unavailable", false);

        }
        return responseList;
    }

    public static ServicesAvailabilityAddDeleteResponse postContractorServices(int calculateId) {
        String jSon = "";
        ServicesAvailabilityAddDeleteResponse responseList = null;
        try {
            String methodName = "disable-contractor-service";
            String getModelImageApi = FULL_PATH + methodName;

            // The call is made only when the app reports a connection; otherwise the offline
            // message is shown and null is returned.
            if (MainApplication.isConnected) {
                FormBody formBody = new FormBody.Builder()
                        .add("access_token", MainApplication.getLoginUser().getAccess_token())
                        .add("service_id", calculateId + "")
                        .add("os", "android")
                        .add("s3", "1")
                        .add("new_number_format", "1")
                        .build();

                Request request = new Request.Builder().url(getModelImageApi).post(formBody).build();
                Response response = MainApplication.client.newCall(request).execute();
                Log.i("RequestWrapper", "Request: " + request);
                if (response.body() != null)
                    jSon = response.body().string();
                Log.i("RequestWrapper", " response: disable-contractor-service " + jSon);
                sendWebServiceError(jSon, requestBodyToString(request), getModelImageApi);

                // fixResponseObjects runs before parsing, and a null or empty result ends the call
                // with the server-down message.
                jSon = Utils.fixResponseObjects(jSon);
                if (jSon == null || jSon.isEmpty()) {
                    ShowErrorMessageServerDown();
                    return null;
                }


                responseList = MainApplication.gson.fromJson(jSon, ServicesAvailabilityAddDeleteResponse.class);

                if (responseList == null) {
                    ShowErrorMessageServerDown();
                    return null;
                }
                if (!responseList.getAuthrezed())
                    MsgWrapper.showNotAuthorizedDialog();
            } else {
                MsgWrapper.MsgInternetIsOffline();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return responseList;
    }

    public static String postCheckIn(BookingAttendancee bookingAttendanceObj, String checkInTime) {
        String postCheckInApi;
        try {

            String result = "";
            String methodName = "check-in-out";
            postCheckInApi = FULL_PATH + methodName;

            FormBody.Builder formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("case", "check_in")
                    .add("booking_id", bookingAttendanceObj.getBooking() + "")
                    .add("user_id", bookingAttendanceObj.getUser() + "")
                    .add("check_in_time", checkInTime)
                    .add("check_in_lat", bookingAttendanceObj.getCheck_in_lat() + "")
                    .add("check_in_lon", bookingAttendanceObj.getCheck_in_lon() + "")
                    .add("check_in_distance", bookingAttendanceObj.getCheck_in_distance() + "")
                    .add("notes", bookingAttendanceObj.getNotes() + "")
                    .add("is_auto_checkin_checkout", bookingAttendanceObj.getIs_auto_checkin_checkout() + "")
                    .add("is_auto_checkin_without_confirmation", bookingAttendanceObj.getIs_auto_checkin_without_confirmation() + "");
            // A base visit is always sent with visit_id 0; any other visit sends its own id, so
            // the server tells the two apart by is_base.
            if (bookingAttendanceObj.isIs_base()) {
                formBody.add("is_base", "1");
                formBody.add("visit_id", "0");
            } else {
                formBody.add("is_base", "0");
                formBody.add("visit_id", bookingAttendanceObj.getVisit_id() + "");
            }

            FormBody formBodyBuilt = formBody
                    .build();

            Request request = new Request.Builder().url(postCheckInApi).post(formBodyBuilt).build();

            // Exceptions from the call are swallowed without being recorded, so a failed check-in
            // leaves no trace beyond the missing log lines.
            try {
                Response response = MainApplication.client.newCall(request).execute();
                Log.i("RequestWrapper", "Request: " + request);
                if (response.body() != null)
                    result = response.body().string();
                Log.i("RequestWrapper", "response: check-in-out " + result);

                sendWebServiceError(result, requestBodyToString(request), postCheckInApi);


                if (result.isEmpty()) {
                    ShowErrorMessageServerDown();
                }
                // As for a check-out, the server took the check-in when its result reports success.
                BookingAttendanceResultResponse checkInResult = MainApplication.gson.fromJson(result, BookingAttendanceResultResponse.class);
                if (checkInResult != null && checkInResult.getResultObject() != null
                        && checkInResult.getResultObject().getSuccess() != null && checkInResult.getResultObject().getSuccess()) {
                    return "" + checkInResult.getResultObject().getBookingAttendanceId();
                }

            } catch (Exception e) {
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // Null when the call failed or the server did not report success; a check-in the server
        // took returns its attendance id as text.
        return null;
    }

    public static String postCheckOut(BookingAttendancee bookingAttendanceObj, String checkOutTime) {
        try {
            String methodName = "check-in-out";
            String postCheckOutApi = FULL_PATH + methodName;

            FormBody.Builder formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("case", "check_out")
                    .add("booking_id", bookingAttendanceObj.getBooking() + "")
                    .add("check_out_time", checkOutTime)
                    .add("check_out_lat", bookingAttendanceObj.getCheck_out_lat() + "")
                    .add("check_out_lon", bookingAttendanceObj.getCheck_out_lon() + "")
                    .add("check_out_distance", bookingAttendanceObj.getCheck_out_distance() + "")
                    .add("notes", bookingAttendanceObj.getNotes() + "")
                    .add("is_auto_checkin_checkout", bookingAttendanceObj.getIs_auto_checkin_checkout() + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1");
            // Same base and visit rule as check-in: base visits carry visit_id 0, others their own
            // id.
            if (bookingAttendanceObj.isIs_base()) {
                formBody.add("is_base", "1");
                formBody.add("visit_id", "0");
            } else {
                formBody.add("is_base", "0");
                formBody.add("visit_id", bookingAttendanceObj.getVisit_id() + "");
            }


            FormBody formBodyBuilt = formBody.build();

            Request request = new Request.Builder().url(postCheckOutApi).post(formBodyBuilt).build();

            String result = "";
            // Network and read failures are swallowed here, leaving result empty; parsing an empty
            // string with Gson yields null, so the flow falls through to the server-down message.
            try {
                Response response = MainApplication.client.newCall(request).execute();
                Log.i("RequestWrapper", "Request: " + request);

                if (response.body() != null) {
                    result = response.body().string();
                } else {
                    result = "";
                }
                sendWebServiceError(result, requestBodyToString(request), postCheckOutApi);

            } catch (Exception ignore) {
            }
            Log.i("RequestWrapper", "response: check-in-out " + result);

            // The response is parsed before fixResponseObjects runs, so the parsed object comes
            // from the raw body; the later fixed string is used only for the empty check below.
            BookingAttendanceResultResponse checkOutResult = MainApplication.gson.fromJson(result, BookingAttendanceResultResponse.class);
            result = Utils.fixResponseObjects(result);
            // A check-out counts as synced only when the result object reports success and carries
            // a non-empty attendance id; any other reply leaves the local record unchanged and the
            // method returns null.
            if (checkOutResult != null && checkOutResult.getResultObject() != null
                    && checkOutResult.getResultObject().getSuccess() != null && checkOutResult.getResultObject().getSuccess()
                    && checkOutResult.getResultObject().getBookingAttendanceId() != null && !checkOutResult.getResultObject().getBookingAttendanceId().equalsIgnoreCase("")) {


                // Integer.parseInt throws on a non-numeric id; the outer catch records it and the
                // method returns null before the record is marked synced or saved.
                bookingAttendanceObj.setBooking_attendance_id(Integer.parseInt(checkOutResult.getResultObject().getBookingAttendanceId()));
                // The record is flagged synced and saved only after the server id is stored, so a
                // saved synced record always holds that id.
                bookingAttendanceObj.setIs_synced(1);
                bookingAttendanceObj.save();
                Log.i("BookingAttenIdSaved", bookingAttendanceObj.getBooking_attendance_id() + "");

                return checkOutResult.getResultObject().getBookingAttendanceId();
            }

            if (result == null || result.isEmpty()) {
                ShowErrorMessageServerDown();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return null;
    }

    public static EditInvoiceNumResposne getEditInvoiceNum(String invoiceNum, int invoiceID) {


        EditInvoiceNumResposne invoiceNumResposne = null;
        String result = "";
        try {
            String methodName = "edit-invoice-num";
            String editInvoiceApi = FULL_PATH + methodName;

            FormBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("invoice_id", invoiceID + "")
                    .add("invoice_num", invoiceNum)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("return_merged_visits", "1")
                    .build();

            Request request = new Request.Builder().url(editInvoiceApi).post(formBody).build();
            Response response = MainApplication.client.newCall(request).execute();
            Log.i("RequestWrapper", "Request: " + request);
            if (response.body() != null)
                result = response.body().string();
            sendWebServiceError(result, requestBodyToString(request), editInvoiceApi);

            // The log line after this shows the fixed body, not the raw one sent to
            // sendWebServiceError.
            result = Utils.fixResponseObjects(result);
            Log.i("RequestWrapper", "response: edit-invoice-num " + result);
            // An empty body parses to null and ends in the server-down message; the method returns
            // null.
            invoiceNumResposne = MainApplication.gson.fromJson(result, EditInvoiceNumResposne.class);

            if (invoiceNumResposne == null) {
                ShowErrorMessageServerDown();
                return null;
            }

            if (!invoiceNumResposne.getAuthrezed())
                MsgWrapper.showNotAuthorizedDialog();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return invoiceNumResposne;
    }



    /**
     * Edit payments
     */
    public static EditPaymentResponse getEditPayments(FormBody.Builder formBuilder) {
        String url = FULL_PATH + "edit-payment";

        EditPaymentResponse editPaymentResponse = null;

        try {
            // Adds the fields sent with most calls to the caller's builder. The caller's builder
            // is changed in place, so reusing it for a second call would send these fields twice.
            formBuilder = formBuilder
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format","1");

            formBuilder.add("return_merged_visits","1");

            // Throws a NullPointerException when no user is logged in. The catch below records it,
            // and the method returns null without sending anything.
            formBuilder.add("access_token", MainApplication.getLoginUser().getAccess_token());
            FormBody formBody = formBuilder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            okhttp3.Response response = MainApplication.client.newCall(request).execute();
            // The request body is rendered only after execute() has returned. A network failure
            // therefore skips this log line and the error report.
            String reqStr = requestBodyToString(request);
            Log.i("RequestWrapper", "Request: " + request + "\n " + reqStr);
            String responseString = "";
            if (response.body() != null) {
                // A response body can be read only once. Every later use of the reply must go
                // through responseString and not through response.body().
                responseString = response.body().string();
            }
            Log.i("RequestWrapper", "response: edit-payment " + responseString);

            // Reports the raw reply before fixResponseObjects changes it, so the report shows what
            // the server actually sent.
            sendWebServiceError(responseString, requestBodyToString(request), url);
            responseString = Utils.fixResponseObjects(responseString);
            editPaymentResponse = MainApplication.gson.fromJson(responseString, EditPaymentResponse.class);
            // Gson returns null for an empty reply, which counts here as the server being down. A
            // reply that is not JSON throws instead and ends up in the catch without a message.
            if (editPaymentResponse == null) {
                ShowErrorMessageServerDown();
                return  null;
            } else {
                Log.i("RequestWrapper", " responseString: edit-payment " + responseString);
            }

            // The response may still be returned when it is not authorized, so callers get the
            // object as well as the dialog.
            if(!editPaymentResponse.getAuthrezed()){
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return editPaymentResponse;
    }



    /**
     * Deletes the customer's push registration on the server. A null or empty token skips the
     * request and returns null.
     */
    public static RegisterMobileResponse unRegistrationCustomer(String token){
        RegisterMobileResponse registerMobileResponse = null;

        if (token!= null && !token.isEmpty()) {
            try {
                String url = FULL_PATH + "register-mobile-ios";
                FormBody.Builder formBuilder = new FormBody.Builder();
                formBuilder.add("access_token", token);
                formBuilder.add("os", "android")
                        .add("s3", "1")
                        .add("new_number_format","1");
                formBuilder.add("user_role","customer");
                formBuilder.add("status","delete");
                // The device token comes from shared preferences, so it is the most recently saved
                // FCM id and not one passed in by the caller.
                formBuilder.add("devicetoken",SharedPreferenceConstant.getSharedPreferenceFCMRegistrationID());

                String reqStr1 = "";
                FormBody formBody = formBuilder.build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();
                String responseString = null;
                // Network and read failures are swallowed here, leaving responseString null. Gson
                // then returns null for that input, so the method returns null and nothing is
                // recorded.
                try {
                    okhttp3.Response response = MainApplication.client.newCall(request).execute();
                    reqStr1 = requestBodyToString(request);
                    Log.i("RequestWrapper", "Request: " + request + "\n " + reqStr1);
                    if (response.body() != null) {
                        responseString = response.body().string();
                        // failures while logging or reporting are ignored
                        try {
                            Log.i("RequestWrapper", "response: register-mobile-ios   " + responseString);
                            sendWebServiceError(responseString, requestBodyToString(request), url);
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {

                }
                registerMobileResponse = MainApplication.gson.fromJson(responseString, RegisterMobileResponse.class);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        return registerMobileResponse;
    }


    /**
     * Unregisters this device's push token from the server
     */

    public static RegisterMobileResponse unRegistrationGcm() {
        SharedPreferences sharedPreferences = MainApplication.getContext().getSharedPreferences("USER_LOG", Context.MODE_PRIVATE);
        // The token stored in "USER_LOG" takes priority. The logged-in user's token is used only
        // when that stored value is empty.
        String accessToken = sharedPreferences.getString("access_token","");
        String registrationId = sharedPreferences.getString("registration_id","");
        if(accessToken== null || accessToken.isEmpty()){
            if(MainApplication.getLoginUser()!= null) {
                accessToken = MainApplication.getLoginUser().getAccess_token();
            }
        }
        RegisterMobileResponse registerMobileResponse = null;
        try {String url = FULL_PATH + "register-mobile-ios";
            FormBody.Builder formBuilder = new FormBody.Builder();
            // A missing token is sent as an empty field rather than being left out, so the server
            // always gets the key.
            formBuilder.add("access_token", accessToken!= null? accessToken :"");

            formBuilder.add("os", "android")
                    .add("s3", "1");

            formBuilder.add("devicetoken",registrationId != null ? registrationId: "");
            formBuilder.add("status","delete");
            FormBody formBody = formBuilder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            String responseString = null;
            // As in unRegistrationCustomer, failures leave responseString null, and the parse
            // below turns that into a null result.
            try {
                okhttp3.Response response = MainApplication.client.newCall(request).execute();
                String reqStr = requestBodyToString(request);
                Log.i("RequestWrapper", "Request: " + request + "\n " + reqStr);
                if (response.body() != null) {
                    responseString = response.body().string();
                    // failures while logging or reporting are ignored
                    try {
                        Log.i("RequestWrapper", "response: register-mobile-ios   " + responseString);
                        sendWebServiceError(responseString, requestBodyToString(request), url);
                    } catch (Exception e) {
                    }
                }

            } catch (Exception e) {
            }
            registerMobileResponse = MainApplication.gson.fromJson(responseString, RegisterMobileResponse.class);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return registerMobileResponse;
    }

    /**
     * Registers the push token for a customer account, using the credentials saved under
     * "CUSTOMER_SETTING" instead of the logged-in user.
     */
    public static void postGcmRegistrationIDCustomer(String gcmRegistrationId) {


        SharedPreferences sharedPreferences = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING",Context.MODE_PRIVATE);
        // The token is read from the key "access_code", not "access_token". The default is "", so
        // the null check below never takes effect for a missing key.
        String accessToken = sharedPreferences.getString("access_code", "");
        // -1 means no customer id has been saved. It is still sent as the string "-1".
        int customer_id =sharedPreferences.getInt("customer_id", -1);

        try {
            String url = FULL_PATH + "register-mobile-ios";
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("access_token", accessToken != null ? accessToken : "");
            formBuilder.add("customer_id",customer_id+"");
            formBuilder.add("os", "android")
                    .add("s3", "1");
            // The same id is sent as both devicetoken and registration_id.
            formBuilder.add("devicetoken", gcmRegistrationId);
            formBuilder.add("status","update");
            formBuilder.add("registration_id", gcmRegistrationId);

            formBuilder.add("appname", Utils.getAppName());
            formBuilder.add("appversion", Utils.getAppVersion() + "");
            formBuilder.add("deviceuid",Utils.getUDID(MainApplication.sContext));
            formBuilder.add("devicemodel",Utils.getDeviceModel());
            formBuilder.add("devicename",Utils.getDeviceName());
            formBuilder.add("deviceversion",Utils.getDeviceAndroidVersion());
            formBuilder.add("pushbadge","0");
            formBuilder.add("pushalert","0");
            formBuilder.add("pushsound","0");

            formBuilder.add("user_role","customer");


            String reqStr1 = "";
            FormBody formBody = formBuilder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            // Starts as "" so that the contains() check below cannot throw when the request fails
            // before any body is read.
            String responseString = "";
            try {
                okhttp3.Response response = MainApplication.client.newCall(request).execute();
                reqStr1 = requestBodyToString(request);
                Log.i("RequestWrapper", "Request: " + request + "\n " + reqStr1);
                if (response.body() != null) {
                    responseString = response.body().string();
                }
                sendWebServiceError(responseString, requestBodyToString(request), url);
            } catch (Exception e) {

            }
            Log.i("RequestWrapper", "response: register-mobile-ios " + responseString);

            // Success is detected by a substring in the raw text, not by parsing the reply. Only
            // then is the "registration_id" flag stored as true, so a failed call leaves the flag
            // as it was and a later call can retry.
            if(responseString.contains("successfully")){
                SharedPreferenceConstant.setSharedPreferenceWebService("registration_id",true);

            }


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Registers the push token for an office user. No access_token is sent, so the server has to
     * identify the device from the device fields alone.
     */
    public static void postGcmRegistrationIDOfficeUser(String gcmRegistrationId) {
        try {
            String url = FULL_PATH + "register-mobile-ios";
            FormBody.Builder formBuilder = new FormBody.Builder();

            formBuilder.add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format","1");
            formBuilder.add("devicetoken", gcmRegistrationId);
            formBuilder.add("registration_id", gcmRegistrationId);

            formBuilder.add("appname", Utils.getAppName());
            formBuilder.add("appversion", Utils.getAppVersion() + "");
            formBuilder.add("deviceuid",Utils.getUDID(MainApplication.sContext));
            formBuilder.add("devicemodel",Utils.getDeviceModel());
            formBuilder.add("devicename",Utils.getDeviceName());
            formBuilder.add("deviceversion",Utils.getDeviceAndroidVersion());
            formBuilder.add("pushbadge","0");
            formBuilder.add("pushalert","0");
            formBuilder.add("pushsound","0");

            formBuilder.add("user_role","office_user");


            String reqStr1 = "";
            FormBody formBody = formBuilder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            String responseString = "";
            try {
                okhttp3.Response response = MainApplication.client.newCall(request).execute();
                reqStr1 = requestBodyToString(request);
                Log.i("RequestWrapper", "Request: " + request + "\n " + reqStr1);
                if (response.body() != null) {
                    responseString = response.body().string();
                }
                sendWebServiceError(responseString, requestBodyToString(request), url);
            } catch (Exception e) {

            }
            Log.i("RequestWrapper", "response: register-mobile-ios " + responseString);

            if(responseString.contains("successfully")){
                SharedPreferenceConstant.setSharedPreferenceWebService("registration_id",true);

            }


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * Registers the push token for the logged-in user. It throws into the catch when no user is
     * logged in, and no role field is sent.
     */
    public static void postGcmRegistrationID(String gcmRegistrationId) {
        try {
            String url = FULL_PATH + "register-mobile-ios";
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("access_token", MainApplication.getLoginUser().getAccess_token());
            formBuilder.add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format","1");
            formBuilder.add("devicetoken", gcmRegistrationId);
            formBuilder.add("registration_id", gcmRegistrationId);

            formBuilder.add("appname", Utils.getAppName());
            formBuilder.add("appversion", Utils.getAppVersion() + "");
            formBuilder.add("deviceuid",Utils.getUDID(MainApplication.sContext));
            formBuilder.add("devicemodel",Utils.getDeviceModel());
            formBuilder.add("devicename",Utils.getDeviceName());
            formBuilder.add("deviceversion",Utils.getDeviceAndroidVersion());
            formBuilder.add("pushbadge","0");
            formBuilder.add("pushalert","0");
            formBuilder.add("pushsound","0");
            String reqStr1 = "";
            FormBody formBody = formBuilder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            String responseString = "";
            try {
                okhttp3.Response response = MainApplication.client.newCall(request).execute();
                reqStr1 = requestBodyToString(request);
                Log.i("RequestWrapper", "Request: " + request + "\n " + reqStr1);
                if (response.body() != null) {
                    responseString = response.body().string();
                }
                sendWebServiceError(responseString, requestBodyToString(request), url);
            } catch (Exception e) {

            }
            Log.i("RequestWrapper", "response: register-mobile-ios " + responseString);

            if(responseString.contains("successfully")){
                SharedPreferenceConstant.setSharedPreferenceWebService("registration_id",true);

            }


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
    /**
     * Shows the server-error message only when an activity is on record to show it on; otherwise
     * it does nothing.
     */
    private static void ShowErrorMessageServerDown() {
        if(MainApplication.sLastActivity == null){
            return;
        }
        MsgWrapper.MsgWrongFromServer();
        return;
    }


    /**
     * Deletes one payment from a booking through the payment endpoint. Returns null on an empty or
     * unparseable reply or on any exception.
     */
    public static EditPaymentResponse removePayments(int booking_id,int payment_id) {
        String responseString = "";
        EditPaymentResponse editPaymentResponse = null;

        try {
            // Uses FULL_PATH_PAYMENT, not FULL_PATH, so this request goes to the payment path.
            String url = FULL_PATH_PAYMENT + "delete";
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("booking_id", booking_id + "")
                    .add("id",payment_id + "" )
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format","1")
                    .add("return_merged_visits","1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            okhttp3.Response response = MainApplication.client.newCall(request).execute();
            String reqStr = requestBodyToString(request);
            Log.i("RequestWrapper", "Request: " + request + "\n " + reqStr);


            if (response.body() != null) {
                responseString = response.body().string();
            }
            Log.i("RequestWrapper", "response: delete payment " + responseString);

            sendWebServiceError(responseString, requestBodyToString(request), url);

            // An empty body is caught here before the parse. This method does not pass the reply
            // through fixResponseObjects, unlike most others.
            if (responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return  null;
            }
            editPaymentResponse = MainApplication.gson.fromJson(responseString, EditPaymentResponse.class);
            if (editPaymentResponse == null) {
                ShowErrorMessageServerDown();
                return  null;
            }
            if(!editPaymentResponse.getAuthrezed()){
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return editPaymentResponse;
    }

    /**
     * Get complaint types
     */
    public static ComplaintTypesRespones getComplaintTypes() {

        // Returns null without any request or message when no user or token is available. The
        // "complaint-types" flag is not changed in that case.
        if(MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getAccess_token() == null){
            return null;
        }
        ComplaintTypesRespones respones = null;


        try {
            String url = FULL_PATH + "get-complaint-types";
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            String responseString = "";
            try {
                okhttp3.Response response = MainApplication.client.newCall(request).execute();
                String reqStr = requestBodyToString(request);
                Log.i("RequestWrapper", "Request: " + request + "\n " + reqStr);
                if (response.body() != null) {
                    responseString = response.body().string();
                }
                Log.i("RequestWrapper", "response: get-complaint-types " + responseString);

                sendWebServiceError(responseString, requestBodyToString(request), url);

            } catch (Exception e) {

            }
            // The reply is normalised before the empty check, so an empty result after fixing
            // counts as a failed call too.
            responseString = Utils.fixResponseObjects(responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                // Clears the "complaint-types" flag on every failure path, including exceptions.
                // This is what lets a later call know the data was not loaded.
                SharedPreferenceConstant.setSharedPreferenceWebService("complaint-types",false);
                return  null;
            }
            respones = MainApplication.gson.fromJson(responseString, ComplaintTypesRespones.class);
            if (respones == null) {
                ShowErrorMessageServerDown();
                SharedPreferenceConstant.setSharedPreferenceWebService("complaint-types",false);
                return  null;
            }

            if(!respones.getAuthrezed()){
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            SharedPreferenceConstant.setSharedPreferenceWebService("complaint-types",false);
        }
        return respones;
    }


 /**
  * Sends the unavailable period on a new background thread and returns at once. Callers get no
  * result, and failures are only logged or reported.
  */
 public static void postUpdateUnavailable(final Unavailable unavailable) {
     new Thread(new Runnable() {
         @Override
         public void run() {
             String responseString = "";

             try {
                 String url = FULL_PATH + "unavailable-time";
                 // Only getTimeInMillis() is read from the Calendar, so the value sent is the
                 // Date's epoch milliseconds and time zone plays no part. For example, a start of
                 // 1970-01-01T00:00:10Z is sent as "10000".
                 Calendar propose_start_datetime = Calendar.getInstance();
                 Date date = unavailable.getStartDate();
                 propose_start_datetime.setTime(date);

                 Calendar propose_end_datetime = Calendar.getInstance();
                 Date end_date = unavailable.getEndDate();
                 propose_end_datetime.setTime(end_date);
                 FormBody formBody = new FormBody.Builder()
                         .add("access_token", MainApplication.getLoginUser().getAccess_token())
                         .add("unavailable_event_id", unavailable.getUnavailable_event_id() + "")
                         .add("title", unavailable.getTitle())
                         .add("event_start", propose_start_datetime.getTimeInMillis()+"")
                         .add("event_end", propose_end_datetime.getTimeInMillis()+"")
                         .add("postcode", unavailable.getPostcode())
                         .add("os", "android")
                         .add("s3", "1")
                         .add("new_number_format","1")
                         .build();


                 Request request = new Request.Builder()
                         .url(url)
                         .post(formBody)
                         .build();
                 okhttp3.Response response = MainApplication.client.newCall(request).execute();
                 String reqStr = requestBodyToString(request);
                 Log.i("RequestWrapper", "Request: " + request + "\n " + reqStr);
                 if (response.body() != null) {
                     responseString = response.body().string();
                 }
                 Log.i("RequestWrapper", "response: update unavailable-time " + responseString);

                 sendWebServiceError(responseString, requestBodyToString(request), url);
                 responseString = Utils.fixResponseObjects(responseString);
                 if (responseString == null || responseString.isEmpty()) {
                     // This runs on the worker thread, so it is MsgWrapper that must deal with any
                     // thread requirements of its UI.
                     ShowErrorMessageServerDown();
                     return;
                 }

             } catch (Exception e) {
                 FirebaseCrashlytics.getInstance().recordException(e);
                 e.printStackTrace();
             }
         }

     }).start();
 }





    /**
     * delete Unavailable
     */
    public static boolean deleteUnavailable(Unavailable unavailable) {
        // status is never changed, so the method returns true only when the server's is-success
        // value is 1. Every failure, including an exception, gives false.
        boolean status = false;
        String responseString = "";
        int issuccess = 0;
        try {
            String url = FULL_PATH + "delete-unavailable-event";
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("unavailable_event_id", "" + unavailable.getUnavailable_event_id())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format","1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            okhttp3.Response response = MainApplication.client.newCall(request).execute();
            String reqStr = requestBodyToString(request);
            Log.i("RequestWrapper", "Request: " + request + "\n " + reqStr);
            if (response.body() != null) {
                responseString = response.body().string();
            }
            Log.i("RequestWrapper", "response: delete-unavailable-event " + responseString);

            sendWebServiceError(responseString, requestBodyToString(request), url);
            responseString = Utils.fixResponseObjects(responseString);
            // There is no null check here. An empty reply makes Gson return null, the next line
            // throws, and the catch returns false.
            DeleteUnavailableResponse unavailableResponse = MainApplication.gson.fromJson(responseString, DeleteUnavailableResponse.class);
            if(!unavailableResponse.getAuthrezed()){
                MsgWrapper.showNotAuthorizedDialog();
            }
            issuccess = unavailableResponse.getIsSuccess();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return (issuccess == 1)? true:status;
    }

    /**
     * get All RejectQuestions
     */
    public static RejectQuestionsResposne getAllRejectQuestions() {
        // Same early return as getComplaintTypes. The "all-reject-questions" flag is left as it
        // was when no user is logged in.
        if(MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getAccess_token() == null){
            return null;
        }
        RejectQuestionsResposne rejectQuestionsResposne = null;


        try {
            String url = FULL_PATH + "get-all-reject-questions";
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format","1")
                    .add("company_id", Constants.COMPANY_ID)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            String responseString = "";
            try {
                okhttp3.Response response = MainApplication.client.newCall(request).execute();
                String reqStr = requestBodyToString(request);
                Log.i("RequestWrapper", "Request: " + request + "\n " + reqStr);
                if (response.body() != null) {
                    responseString = response.body().string();
                }
                Log.i("RequestWrapper", "response: get-all-reject-questions " + responseString);

                sendWebServiceError(responseString, requestBodyToString(request), url);

            } catch (Exception e) {

            }
            responseString = Utils.fixResponseObjects(responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                // Clears the "all-reject-questions" flag on every failure path, as
                // getComplaintTypes does for its own flag.
                SharedPreferenceConstant.setSharedPreferenceWebService("all-reject-questions",false);
                return  null;
            }
            rejectQuestionsResposne = MainApplication.gson.fromJson(responseString, RejectQuestionsResposne.class);
            if (rejectQuestionsResposne == null) {
                ShowErrorMessageServerDown();
                SharedPreferenceConstant.setSharedPreferenceWebService("all-reject-questions",false);
                return  null;
            }
            if(!rejectQuestionsResposne.getAuthrezed()){
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            SharedPreferenceConstant.setSharedPreferenceWebService("all-reject-questions",false);
        }
        return rejectQuestionsResposne;
    }

    /**
     * Answer RejectQuestions
     */
    public static GeAlltRejectedQuestionsResponse answerRejectQuestions(FormBody.Builder formBuilder) {
        GeAlltRejectedQuestionsResponse rejectquestion = null;
        try {
            String url = FULL_PATH + "answer-reject-questions";
            // Adds the token and common fields to the caller's builder in place, as
            // getEditPayments does, so the builder should not be reused.
            formBuilder.add("access_token", MainApplication.getLoginUser().getAccess_token());
            FormBody formBody = formBuilder.add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format","1")
                    .add("return_merged_visits","1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            okhttp3.Response response = MainApplication.client.newCall(request).execute();
            String reqStr = requestBodyToString(request);
            Log.i("RequestWrapper", "Request: " + request + "\n " + reqStr);
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }
            Log.i("RequestWrapper", "response: answer-reject-questions " + responseString);

            sendWebServiceError(responseString, requestBodyToString(request), url);
            responseString = Utils.fixResponseObjects(responseString);
            // Empty and unparseable replies both show the server-down message and return null.
            // Exceptions return null silently after being recorded.
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return  null;
            }
            rejectquestion = MainApplication.gson.fromJson(responseString, GeAlltRejectedQuestionsResponse.class);
            if (rejectquestion == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if(!rejectquestion.getAuthrezed()){
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return rejectquestion;
    }

   /**
    * Fetches the call-out fee for the logged-in user. Returns null when no user is logged in, the
    * user has no access token, the body is empty, or parsing fails. It blocks on the network, so
    * call it off the main thread.
    */
   public static CallOutFeeResponse getCallOutFee() {
       User user = MainApplication.getLoginUser();
       CallOutFeeResponse vList = null;
       if (user != null) {
           // The user is looked up again here and in the form body instead of reusing the local
           // variable. A logout between the lookups can therefore throw, and the outer catch
           // records that throw.
           if (MainApplication.getLoginUser().getAccess_token() != null) {
               try {
                   String path = "get-call-out-fee";
                   String url = FULL_PATH + path;
                   FormBody.Builder formBody = new FormBody.Builder()
                           .add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1");
// Only these two lookup calls send company_id. The other endpoints in this class omit it.
formBody.add("company_id",Constants.COMPANY_ID);

                   Request request = new Request.Builder()
                           .url(url)
                           .post(formBody.build())
                           .build();

                   String responseBody = "";
                   try {
                       // If the call or body read throws here, the exception is dropped and
                       // responseBody stays "". The empty check below then shows the server-down
                       // message and returns null instead of reaching Crashlytics.
                       Response response = MainApplication.client.newCall(request).execute();

                       Log.i("RequestWrapper", "Request: " + request);
                       if (response.body() != null)
                           responseBody = response.body().string();
                       Log.i("RequestWrapper", "response: get-call-out-fee " + responseBody);
                       String requestParameter = requestBodyToString(request);
                       sendWebServiceError(responseBody, requestParameter, url);
                   } catch (Exception e) {
                   }
                   // The cleanup runs after the inner try, so it also sees the "" left by a failed
                   // call. The null check on the next branch covers whatever it returns.
                   responseBody = Utils.fixResponseObjects(responseBody);
                   Log.i("response call-out-fee", "" + responseBody);
                   // An empty body here means a failed call or an empty response. Both paths show
                   // the server-down message and return null.
                   if (responseBody != null && !responseBody.isEmpty()) {
                       vList = MainApplication.gson.fromJson(responseBody, CallOutFeeResponse.class);
                       if (vList == null) {
                           ShowErrorMessageServerDown();
                       } else {
                           // A parsed response that is not authorized is still returned after the
                           // dialog. Callers get the object and must check it themselves.
                           if (!vList.getAuthrezed()) {
                               MsgWrapper.showNotAuthorizedDialog();
                           }
                       }
                   } else {
                       ShowErrorMessageServerDown();
                       return null;
                   }
               } catch (Exception e) {
                   FirebaseCrashlytics.getInstance().recordException(e);
                   e.printStackTrace();
               }
           }
       }
       return vList;

}
    /**
     * Fetches all services for the logged-in user. Every failure path stores false under
     * "ServiceAvailabilityData", so the saved flag tracks whether the last fetch failed. Nothing
     * here ever writes true.
     */
    public static ServiceAvailabilityResponse getAllServicesAvailability() {
        User user = MainApplication.getLoginUser();
        ServiceAvailabilityResponse vList = null;
        if (user != null) {
            if (MainApplication.getLoginUser().getAccess_token() != null) {
                try {
                    String path = "get-services";
                    String url = FULL_PATH + path;
                    FormBody.Builder formBody = new FormBody.Builder()
                            .add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1");
formBody.add("company_id",Constants.COMPANY_ID);
                    Request request = new Request.Builder()
                            .url(url)
                            .post(formBody.build())
                            .build();

                    String responseBody = "";
                    try {
                        // As in getCallOutFee, a throw here is dropped and leaves an empty body.
                        // That leads to the server-down message and a false flag.
                        Response response = MainApplication.client.newCall(request).execute();

                        Log.i("RequestWrapper", "Request: " + request);
                        if (response.body() != null)
                            responseBody = response.body().string();
                        Log.i("RequestWrapper", "response: get-services " + responseBody);
                        String requestParameter = requestBodyToString(request);
                        sendWebServiceError(responseBody, requestParameter, url);
                    } catch (Exception e) {
                    }
                    responseBody = Utils.fixResponseObjects(responseBody);
                    if (responseBody != null && !responseBody.isEmpty()) {
                        vList = MainApplication.gson.fromJson(responseBody, ServiceAvailabilityResponse.class);
                        if (vList == null) {
                            ShowErrorMessageServerDown();
                            SharedPreferenceConstant.setSharedPreferenceWebService("ServiceAvailabilityData", false);
                            return null;
                        } else {
                            if (!vList.getAuthrezed()) {
                                MsgWrapper.showNotAuthorizedDialog();
                            }
                        }
                    } else {
                        ShowErrorMessageServerDown();
                        SharedPreferenceConstant.setSharedPreferenceWebService("ServiceAvailabilityData", false);
                        return null;
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    SharedPreferenceConstant.setSharedPreferenceWebService("ServiceAvailabilityData", false);
                }
            }
        }
        return vList;

    }

    /**
     * Posts one service id for the logged-in user. When offline it shows the offline message and
     * returns null without making a request. No user or token check is made, so a missing user
     * throws into the catch and also yields null.
     */
    public static ServicesAvailabilityAddDeleteResponse sendAvailabilityData(int serviceId) {
        String responseBody = "";
        ServicesAvailabilityAddDeleteResponse vList = null;
        try {
            String path = "contractor-service-cities-availablitiy";
            String url = FULL_PATH + path;
            if (MainApplication.isConnected) {
                FormBody.Builder formBody = new FormBody.Builder()
                        .add("access_token", MainApplication.getLoginUser().getAccess_token()).add("service_id", serviceId + "").add("os", "android").add("s3", "1").add("new_number_format", "1");

                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody.build())
                        .build();


                Log.i("RequestWrapper", "Request: " + request);
                // This call is not wrapped in an inner try. Network failures go straight to the
                // outer catch, which records them to Crashlytics without showing a server-down
                // message.
                Response response = MainApplication.client.newCall(request).execute();

                if (response.body() != null)
                    responseBody = response.body().string();
                Log.i("RequestWrapper", "response: contractor-service-cities-availablitiy " + responseBody);
                String requestParameter = requestBodyToString(request);
                sendWebServiceError(responseBody, requestParameter, url);

                responseBody = Utils.fixResponseObjects(responseBody);
                if (responseBody != null && !responseBody.isEmpty()) {
                    vList = MainApplication.gson.fromJson(responseBody, ServicesAvailabilityAddDeleteResponse.class);
                    if (vList == null) {
                        ShowErrorMessageServerDown();
                        return null;
                    } else {
                        if (!vList.getAuthrezed()) {
                            MsgWrapper.showNotAuthorizedDialog();
                        }
                    }

                } else {
                    ShowErrorMessageServerDown();
                    return null;
                }
            } else {
                MsgWrapper.MsgInternetIsOffline();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
        return vList;
    }
    /**
     * The caller builds the form body, and this method appends the token and the common flags.
     * Reusing the same builder in a second call adds those fields a second time.
     */
    public static EmailResponse getEmailContent(FormBody.Builder formBody) {
        String path = "get-email-content";
        String url = FULL_PATH + path;
        EmailResponse customerInfoResponse = null;
        if (MainApplication.isConnected) {
            try {
                formBody.add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1");

                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody.build())
                        .build();

                Response response = MainApplication.client.newCall(request).execute();
                Log.i("RequestWrapper", "Request: " + request);

                String responseBody = "";
                if (response.body() != null)
                    responseBody = response.body().string();
                Log.i("RequestWrapper", "response: get-email-content " + responseBody);

                String requestParameter = requestBodyToString(request);
                sendWebServiceError(responseBody, requestParameter, url);

                // The body is parsed as is, with no Utils.fixResponseObjects step, unlike the
                // lookup methods above.
                if (responseBody != null && !responseBody.isEmpty()) {
                    customerInfoResponse = MainApplication.gson.fromJson(responseBody, EmailResponse.class);
                    if (customerInfoResponse == null) {
                        ShowErrorMessageServerDown();
                        return null;
                    } else {
                        if (!customerInfoResponse.getAuthrezed()) {
                            MsgWrapper.showNotAuthorizedDialog();
                        }
                    }
                } else {
                    ShowErrorMessageServerDown();
                    return null;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                e.printStackTrace();
            }
        } else {
            MsgWrapper.MsgInternetIsOffline();
        }
        return customerInfoResponse;
    }
    /**
     * Same flow as getEmailContent: offline shows the message and returns null, and an empty or
     * unparseable body shows the server-down message and returns null.
     */
    public static MsgResponse emailPhotosToCustomer(FormBody.Builder formBody) {
        String path = "contractor/email-photos-to-customer";
        String url = FULL_PATH + path;
        MsgResponse responceMsg = null;
        if (MainApplication.isConnected) {
            try {
                formBody.add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1");

                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody.build())
                        .build();

                Log.i("RequestWrapper", "Request: " + request);

                Response response = MainApplication.client.newCall(request).execute();

                String responseBody = "";
                if (response.body() != null)
                    responseBody = response.body().string();
                Log.i("RequestWrapper", "response: contractor/email-photos-to-customer " + responseBody);

                String requestParameter = requestBodyToString(request);
                sendWebServiceError(responseBody, requestParameter, url);
                if (responseBody != null && !responseBody.isEmpty()) {
                    responceMsg = MainApplication.gson.fromJson(responseBody, MsgResponse.class);
                    if (responceMsg == null) {
                        ShowErrorMessageServerDown();
                        return null;
                    } else {
                        if (!responceMsg.getAuthrezed()) {
                            MsgWrapper.showNotAuthorizedDialog();
                        }
                    }
                } else {
                    ShowErrorMessageServerDown();
                    return null;
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                e.printStackTrace();

            }
        } else {
            MsgWrapper.MsgInternetIsOffline();
        }
        return responceMsg;
    }

    /**
     * Same flow as emailPhotosToCustomer, posting to the SMS endpoint. The builder is supplied by
     * the caller and gets the token and flags appended.
     */
    public static MsgResponse sendSMSToCustomer(FormBody.Builder formBody) {
        String path = "contractor/send-sms-to-customer";
        String url = FULL_PATH + path;
        MsgResponse responceMsg = null;
        if (MainApplication.isConnected) {
            try {
                formBody.add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1");

                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody.build())
                        .build();


                Log.i("RequestWrapper", "Request: " + request);
                Response response = MainApplication.client.newCall(request).execute();

                String responseBody = "";
                if (response.body() != null)
                    responseBody = response.body().string();
                Log.i("RequestWrapper", "response: contractor/send-sms-to-customer " + responseBody);
                String requestParameter = requestBodyToString(request);
                sendWebServiceError(responseBody, requestParameter, url);
                if (responseBody != null && !responseBody.isEmpty()) {
                    responceMsg = MainApplication.gson.fromJson(responseBody, MsgResponse.class);
                    if (responceMsg == null) {
                        ShowErrorMessageServerDown();
                        return null;
                    } else {
                        if (!responceMsg.getAuthrezed()) {
                            MsgWrapper.showNotAuthorizedDialog();
                        }
                    }
                } else {
                    ShowErrorMessageServerDown();
                    return null;
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                e.printStackTrace();

            }
        } else {
            MsgWrapper.MsgInternetIsOffline();
        }
        return responceMsg;

    }
    /**
     * Same flow as getEmailContent, but the reply is read as a MsgResponse.
     */
    public static MsgResponse sendEmailContent(FormBody.Builder formBody) {
        String path = "send-email-from-app";
        String url = FULL_PATH + path;
        MsgResponse responceMsg = null;
        if (MainApplication.isConnected) {
            try {
                formBody.add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1");

                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody.build())
                        .build();


                Log.i("RequestWrapper", "Request: " + request);
                Response response = MainApplication.client.newCall(request).execute();

                String responseBody = "";
                if (response.body() != null)
                    responseBody = response.body().string();
                Log.i("RequestWrapper", "response: send-email-from-app " + responseBody);
                String requestParameter = requestBodyToString(request);
                sendWebServiceError(responseBody, requestParameter, url);
                if (responseBody != null && !responseBody.isEmpty()) {
                    responceMsg = MainApplication.gson.fromJson(responseBody, MsgResponse.class);
                    if (responceMsg == null) {
                        ShowErrorMessageServerDown();
                        return null;
                    } else {
                        if (!responceMsg.getAuthrezed()) {
                            MsgWrapper.showNotAuthorizedDialog();
                        }
                    }
                } else {
                    ShowErrorMessageServerDown();
                    return null;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                e.printStackTrace();
            }
        } else {
            MsgWrapper.MsgInternetIsOffline();
        }
        return responceMsg;
    }
    /**
     * This is the only request here that sends no access_token, so it works without a logged-in
     * user. It also skips the authorization dialog. When offline it uses the no-connection message
     * instead of the offline one.
     */
    public static MsgResponse sendEmailToCompany(FormBody.Builder formBody) {
        String path = "send-email-to-company-enquiries-email";
        String url = FULL_PATH + path;
        MsgResponse responceMsg = null;
        if (MainApplication.isConnected) {
            try {
                formBody.add("os", "android").add("s3", "1").add("new_number_format", "1");

                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody.build())
                        .build();


                Log.i("RequestWrapper", "Request: " + request);
                Response response = MainApplication.client.newCall(request).execute();

                String responseBody = "";
                if (response.body() != null)
                    responseBody = response.body().string();
                Log.i("RequestWrapper", "response: send-email-to-company-enquiries-email " + responseBody);

                String requestParameter = requestBodyToString(request);
                sendWebServiceError(responseBody, requestParameter, url);
                if (responseBody != null && !responseBody.isEmpty()) {
                    responceMsg = MainApplication.gson.fromJson(responseBody, MsgResponse.class);
                    if (responceMsg == null) {
                        ShowErrorMessageServerDown();
                        return null;
                    }
                } else {
                    ShowErrorMessageServerDown();
                    return null;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                e.printStackTrace();
            }

        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
        return responceMsg;
    }

    /**
     * Synchronized on the class, so concurrent read updates are sent one at a time. It is the only
     * synchronized method here. It makes no connectivity check and never shows the server-down
     * message, so failures only return null.
     */
    public synchronized static NotificationSeenReadResponse sendReadNotification(FormBody.Builder formBody) {
        NotificationSeenReadResponse vList = null;
        try {
            String path = "ios-update-notification-read";
            String url = FULL_PATH + path;

            formBody.add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1");

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody.build())
                    .build();


            Log.i("RequestWrapper", "Request: " + request);
            String responseBody = "";
            try {
                Response response = MainApplication.client.newCall(request).execute();
                if (response.body() != null)
                    responseBody = response.body().string();
                String requestParameter = requestBodyToString(request);
                sendWebServiceError(responseBody, requestParameter, url);
            } catch (Exception e) {
            }
            // This log runs even after a failed call, then showing an empty body.
            Log.i("RequestWrapper", "response: ios-update-notification-read   " + responseBody);
            responseBody = Utils.fixResponseObjects(responseBody);
            if (responseBody != null && !responseBody.isEmpty()) {
                vList = MainApplication.gson.fromJson(responseBody, NotificationSeenReadResponse.class);
                if (vList == null) {
                    return null;
                } else {
                    if (!vList.getAuthrezed()) {
                        MsgWrapper.showNotAuthorizedDialog();
                    }
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
        return vList;
    }
    /**
     * Unlike the read variant, this is not synchronized and never calls sendWebServiceError.
     * Failures return null with no user-facing message.
     */
    public static NotificationSeenReadResponse sendSeenNotification() {
        NotificationSeenReadResponse vList = null;
        try {
            String path = "ios-update-notification-seen";
            String url = FULL_PATH + path;

            FormBody.Builder formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1");

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody.build())
                    .build();


            Log.i("RequestWrapper", "Request: " + request);
            String responseBody = "";
            try {
                Response response = MainApplication.client.newCall(request).execute();
                if (response.body() != null)
                    responseBody = response.body().string();
                Log.i("RequestWrapper", "response: ios-update-notification-seen  " + responseBody);
            } catch (Exception e) {
            }
            responseBody = Utils.fixResponseObjects(responseBody);
            if (responseBody != null && !responseBody.isEmpty()) {
                vList = MainApplication.gson.fromJson(responseBody, NotificationSeenReadResponse.class);
                if (vList == null) {
                    return null;
                } else {
                    if (!vList.getAuthrezed()) {
                        MsgWrapper.showNotAuthorizedDialog();
                    }
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
        return vList;
    }

    /**
     * Downloads image tags and saves each one as a new ImageTag row. A call with no user or token
     * does nothing, leaving the "image-tags" flag untouched.
     */
    public static void saveImageTags() {
        try {
            if (MainApplication.getLoginUser() != null) {
                if (MainApplication.getLoginUser().getAccess_token() != null) {
                    String path = "get-image-tags";
                    String url = FULL_PATH + path;


                    FormBody.Builder formBody = new FormBody.Builder()
                            .add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1").add("updated_tags", "1");

                    Request request = new Request.Builder()
                            .url(url)
                            .post(formBody.build())
                            .build();


                    String responseBody = "";
                    try {
                        Response response = MainApplication.client.newCall(request).execute();
                        if (response.body() != null)
                            responseBody = response.body().string();
                        Log.i("RequestWrapper", "response: get-image-tags " + responseBody);

                        String requestParameter = requestBodyToString(request);
                        sendWebServiceError(responseBody, requestParameter, url);
                    } catch (Exception e) {
                    }

                    // The body is parsed without the fixResponseObjects cleanup used by the lookup
                    // methods.
                    if (responseBody != null && !responseBody.isEmpty()) {
                        GetTagsResponse vList = MainApplication.gson.fromJson(responseBody, GetTagsResponse.class);
                        // A parsed reply without a tag list writes neither flag value, so a
                        // previous true can remain.
                        if (vList != null && vList.getImageTags() != null) {

                            List<ImageTag> imageTagList = vList.getImageTags();
                            for (int i = 0; i < imageTagList.size(); i++) {
                                // A fresh ImageTag is built and saved for every entry instead of
                                // saving the parsed object. Calling this twice saves the list
                                // twice unless save() merges on the tag id.
                                ImageTag imageTag = new ImageTag();
                                imageTag.setActualImageTagId(imageTagList.get(i).getActualImageTagId());
                                imageTag.setIamgeTagName(imageTagList.get(i).getIamgeTagName());
                                imageTag.save();
                            }
                            SharedPreferenceConstant.setSharedPreferenceWebService("image-tags", true);
                        }
                    } else {
                        ShowErrorMessageServerDown();
                        SharedPreferenceConstant.setSharedPreferenceWebService("image-tags", false);
                    }
                }
            }

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
            SharedPreferenceConstant.setSharedPreferenceWebService("image-tags", false);
        }
    }
    /**
     * Same download as saveImageTags, but with no login check. The call is not wrapped in an inner
     * try, so a missing user or network error goes to the catch, which stores false.
     */
    public static void saveImageTagsForImagesDetails() {
        try {
            String path = "get-image-tags";
            String url = FULL_PATH + path;


            FormBody.Builder formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token()).add("updated_tags", "1").add("os", "android").add("s3", "1").add("new_number_format", "1");

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody.build())
                    .build();


            Response response = MainApplication.client.newCall(request).execute();
            String responseBody = "";
            if (response.body() != null)
                responseBody = response.body().string();
            Log.i("RequestWrapper", "response: get-image-tags " + responseBody);
            String requestParameter = requestBodyToString(request);
            sendWebServiceError(responseBody, requestParameter, url);

            if (responseBody != null && !responseBody.isEmpty()) {
                GetTagsResponse vList = MainApplication.gson.fromJson(responseBody, GetTagsResponse.class);
                // Only the response object is checked. A reply with no tag list makes size()
                // throw, and the catch then stores false.
                if (vList!= null) {

                    List<ImageTag> imageTagList = vList.getImageTags();
                    for (int i = 0; i < imageTagList.size(); i++) {
                        ImageTag imageTag = new ImageTag();
                        imageTag.setActualImageTagId(imageTagList.get(i).getActualImageTagId());
                        imageTag.setIamgeTagName(imageTagList.get(i).getIamgeTagName());
                        imageTag.save();
                    }
                    SharedPreferenceConstant.setSharedPreferenceWebService("image-tags", true);
                }
            } else {
                ShowErrorMessageServerDown();
                SharedPreferenceConstant.setSharedPreferenceWebService("image-tags", false);
            }
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
            SharedPreferenceConstant.setSharedPreferenceWebService("image-tags", false);
        }
    }
    /**
     * Deletes one refund of a booking; both ids are sent as decimal strings.
     * return_merged_visits=1 is always sent. Any exception, including a missing login, is recorded
     * and returns null.
     */
    public static AddPaymentResponse removeRefunds(int booking_id, int refund_id) {
        String responseBody = "";
        AddPaymentResponse vList = null;
        try {
            String path = "delete-refund";
            String url = FULL_PATH + path;
            FormBody.Builder formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1").add("id", refund_id + "").add("booking_id", booking_id + "").add("return_merged_visits", "1");

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody.build())
                    .build();


            Response response = MainApplication.client.newCall(request).execute();
            // The request is logged only after execute() returns, so a failed call leaves no
            // request line in the log.
            Log.i("RequestWrapper", "Request: " + request);
            if (response.body() != null)
                responseBody = response.body().string();
            Log.i("RequestWrapper", "response: delete-refund " + responseBody);
            String requestParameter = requestBodyToString(request);
            sendWebServiceError(responseBody, requestParameter, url);
            if (responseBody != null && !responseBody.isEmpty()) {
                vList = MainApplication.gson.fromJson(responseBody, AddPaymentResponse.class);
                if (vList == null) {
                    ShowErrorMessageServerDown();
                    return null;
                } else {
                    if (!vList.getAuthrezed()) {
                        MsgWrapper.showNotAuthorizedDialog();
                    }
                }

            } else {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
        return vList;
    }

    /**
     * Adds the session token and the fixed client flags to the caller's builder. The caller
     * supplies only the refund fields. The builder is changed in place, so reusing it for a second
     * call would add every fixed field twice.
     */
    public static EditPaymentResponse postEditRefund(FormBody.Builder builder) {
        EditPaymentResponse responseApi = null;

        try {
            String requestURL = FULL_PATH + "add-edit-refund";
            // When offline, no request is made. The user sees the offline message and null is
            // returned.
            if (MainApplication.isConnected) {
                RequestBody formBody = builder
                        .add("access_token", MainApplication.getLoginUser().getAccess_token())
                        .add("os", "android")
                        .add("s3", "1")
                        .add("new_number_format", "1")
                        .add("return_merged_visits", "1")
                        .build();

                Request request = new Request.Builder().url(requestURL).post(formBody).build();
                Response response = MainApplication.client.newCall(request).execute();
                Log.i(RequestWrapper.class.getSimpleName(), "Request: " + request+"\n "+requestBodyToString(request));
                String  responseString = "";
                if (response.body() != null) {
                    responseString = response.body().string();
                }
                sendWebServiceError(responseString, requestBodyToString(request), requestURL);

                Log.i(RequestWrapper.class.getSimpleName(), "response: add-edit-refund " + responseString);

                responseString = Utils.fixResponseObjects(responseString);

                // An empty or null body, after fixResponseObjects, is treated as server-down and
                // returns null before Gson sees it.
                if (responseString == null || responseString.isEmpty()) {
                    ShowErrorMessageServerDown();
                    return null;
                }

                responseApi = MainApplication.gson.fromJson(responseString, EditPaymentResponse.class);
                if (responseApi == null) {
                    ShowErrorMessageServerDown();
                    return null;
                }
                // A response with a false authorised flag is still returned to the caller after
                // the dialog shows. Callers have to check it themselves.
                if (!responseApi.getAuthrezed()) {
                    MsgWrapper.showNotAuthorizedDialog();
                }
            } else {
                MsgWrapper.MsgInternetIsOffline();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return responseApi;
    }

    /**
     * Posts to the same endpoint with the same fixed fields as postEditRefund. The only difference
     * is an extra log of the body after fixResponseObjects.
     */
    public static EditPaymentResponse postAddEditRefund(FormBody.Builder builder) {
        EditPaymentResponse responseApi = null;

        try {
            String requestURL = FULL_PATH + "add-edit-refund";
            if (MainApplication.isConnected) {
                RequestBody formBody = builder
                        .add("access_token", MainApplication.getLoginUser().getAccess_token())
                        .add("os", "android")
                        .add("s3", "1")
                        .add("new_number_format", "1")
                        .add("return_merged_visits", "1")
                        .build();

                Request request = new Request.Builder().url(requestURL).post(formBody).build();
                Response response = MainApplication.client.newCall(request).execute();
                Log.i(RequestWrapper.class.getSimpleName(), "Request: " + request+"\n "+requestBodyToString(request));
                String  responseString = "";
                if (response.body() != null) {
                    responseString = response.body().string();
                }
                sendWebServiceError(responseString, requestBodyToString(request), requestURL);

                Log.i(RequestWrapper.class.getSimpleName(), "response: add-edit-refund " + responseString);

                responseString = Utils.fixResponseObjects(responseString);

                Log.i(RequestWrapper.class.getSimpleName(), "responseString add-edit-refund " + responseString);

                if (responseString == null || responseString.isEmpty()) {
                    ShowErrorMessageServerDown();
                    return null;
                }

                responseApi = MainApplication.gson.fromJson(responseString, EditPaymentResponse.class);
                if (responseApi == null) {
                    ShowErrorMessageServerDown();
                    return null;
                }
                if (!responseApi.getAuthrezed()) {
                    MsgWrapper.showNotAuthorizedDialog();
                }
            } else {
                MsgWrapper.MsgInternetIsOffline();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return responseApi;
    }

    /**
     * There is no connectivity check and no empty-body check here. An empty body parses to null
     * and goes to the server-down branch. The authorised flag is not checked.
     */
    public static EditPaymentResponse RequestEditAccess(int bookingId) {
        String  responseString = "";
        String  requestURL = FULL_PATH + "request-edit-access";
        EditPaymentResponse responseApi = null;

        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("booking_id", bookingId + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder().url(requestURL).post(formBody).build();
            Response response = MainApplication.client.newCall(request).execute();
            Log.i(RequestWrapper.class.getSimpleName(), "Request: " + request+"\n "+requestBodyToString(request));
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), requestURL);

            Log.i(RequestWrapper.class.getSimpleName(), "response: request-edit-access " + responseString);

            // Every call reads the raw body first, reports it through sendWebServiceError and logs
            // it. Only after that is it passed through fixResponseObjects and handed to Gson.
            responseString = Utils.fixResponseObjects(responseString);

            responseApi = MainApplication.gson.fromJson(responseString, EditPaymentResponse.class);
            if (responseApi == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return responseApi;
    }

    /**
     * Get profile data
     */
    public static ProfileResponse getProfileData() {
        User user = MainApplication.getLoginUser();
        // Returns null before building any request when nobody is logged in or the stored token is
        // null. Without this, the token lookup below would throw a NullPointerException.
        if (user == null || MainApplication.getLoginUser().getAccess_token() == null) return null;

        // The key under which this call's outcome is stored in shared preferences.
        String DataCollector = "ContractorProfile";
        String requestURL = FULL_PATH + "profile";

        ProfileResponse responseApi = null;

        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder().url(requestURL).post(formBody).build();
            String responseString = "";
            // Network and read failures are swallowed here, so responseString stays "". Gson then
            // gives null for an empty string, which leads to the server-down branch below instead
            // of the outer catch.
            try {
                Response response = MainApplication.client.newCall(request).execute();
                Log.i(RequestWrapper.class.getSimpleName(), "Request: " + request+"\n "+requestBodyToString(request));
                if (response.body() != null) {
                    responseString = response.body().string();
                }
                sendWebServiceError(responseString, requestBodyToString(request), requestURL);

            } catch (Exception iex) {
            }
            Log.i(RequestWrapper.class.getSimpleName(), "Response profile" + responseString);


            // Unlike the other calls, this body is not passed through Utils.fixResponseObjects
            // before Gson parses it.
            responseApi = MainApplication.gson.fromJson(responseString, ProfileResponse.class);

            if (responseApi == null) {
                // The flag under "ContractorProfile" is set to false both when the response is
                // null and when anything throws. So it stays false unless a response actually
                // parsed.
                SharedPreferenceConstant.setSharedPreferenceWebService(DataCollector, false);
                ShowErrorMessageServerDown();
                return null;
            }
            if (!responseApi.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            SharedPreferenceConstant.setSharedPreferenceWebService(DataCollector, false);
            e.printStackTrace();
        }
        return responseApi;
    }

    /**
     * Deletes one chemicals entry by id. It returns null when the body parses to nothing or when
     * anything throws, including when no user is logged in.
     */
    public static MsgTypeResponse deleteContractorChemicals(int idContractorChemicals) {
        MsgTypeResponse responseApi = null;
        String  responseString = "";
        String  requestURL = FULL_PATH + "delete-contractor-chemicals";


        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("id", idContractorChemicals + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder().url(requestURL).post(formBody).build();
            Response response = MainApplication.client.newCall(request).execute();
            Log.i(RequestWrapper.class.getSimpleName(), "Request: " + request+"\n "+requestBodyToString(request));
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), requestURL);

            Log.i(RequestWrapper.class.getSimpleName(), "Response delete-contractor-chemicals " + responseString);

            responseString = Utils.fixResponseObjects(responseString);

            responseApi = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);
            if (responseApi == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!responseApi.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return responseApi;
    }

    public static MsgTypeResponse deleteContractorApparatus(int idContractorApparatus) {
        MsgTypeResponse responseApi = null;
        String  responseString = "";
         String  requestURL = FULL_PATH + "delete-contractor-apparatus";

        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("id", idContractorApparatus + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder().url(requestURL).post(formBody).build();
            Response response = MainApplication.client.newCall(request).execute();
            Log.i(RequestWrapper.class.getSimpleName(), "Request: " + request+"\n "+requestBodyToString(request));
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), requestURL);

            Log.i(RequestWrapper.class.getSimpleName(), "Response delete-contractor-apparatus " + responseString);

            responseString = Utils.fixResponseObjects(responseString);

            responseApi = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);
            if (responseApi == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!responseApi.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return responseApi;
    }


    /**
     * Adds a vehicle when isEditVehicles is 0. Any other value edits the vehicle with the id taken
     * from responseApi. The return value starts as an empty AddVehicleResponse, so on an exception
     * the caller gets that placeholder, not null.
     */
    public static AddVehicleResponse postVehicle(ContractorVehicleResponse responseApi, int isEditVehicles,JSONArray files_path) {

        String  responseString = "";
        String  requestURL = FULL_PATH + "add-contractor-vehicle";

        AddVehicleResponse addVehicleResponse = new AddVehicleResponse();
        try {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("registration_number", responseApi.getRegistrationNo())
                    .add("model", responseApi.getModle())
                    .add("make", responseApi.getModelYear() + "")
                    .add("colour", responseApi.getColor())
                    .add("newMake", responseApi.getMake() + "")

                    .add("os", "android")
                    .add("s3", "1")
                    .add("files_path",files_path + "")

            ;
            if (isEditVehicles == 0) {
                builder.add("type", "add");
            } else {
                builder.add("type", "edit")
                        .add("id", responseApi.getVehicleId() + "");
            }
            RequestBody formBody = builder.build();

            Request request = new Request.Builder().url(requestURL).post(formBody).build();
            Log.i(RequestWrapper.class.getSimpleName(), "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), requestURL);

            Log.i(RequestWrapper.class.getSimpleName(), "Response add-contractor-vehicle " + responseString);

            // There is no fixResponseObjects step and no null check here. An empty body makes the
            // next line throw, and the placeholder is returned instead.
            addVehicleResponse = MainApplication.gson.fromJson(responseString, AddVehicleResponse.class);
            if (!addVehicleResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception e) {
            // This failure is only written to the log and never recorded to Crashlytics, unlike
            // every other call here.
            Log.e("Debug", "tvError: " + e.getMessage(), e);
        }
        return addVehicleResponse;
    }

    /**
     * Deletes one employee by id, using the same flow as the other delete calls.
     */
    public static MsgTypeResponse deleteEmployee(int idEmployee) {
        MsgTypeResponse responseApi = null;
        String  responseString = "";
        String  requestURL = FULL_PATH + "delete-contractor-employee";

        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("id", idEmployee + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder().url(requestURL).post(formBody).build();
            Response response = MainApplication.client.newCall(request).execute();
            Log.i(RequestWrapper.class.getSimpleName(), "Request: " + request+"\n "+requestBodyToString(request));
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), requestURL);

            Log.i(RequestWrapper.class.getSimpleName(), "Response delete-contractor-employee" + responseString);

            responseString = Utils.fixResponseObjects(responseString);
            Log.i(RequestWrapper.class.getSimpleName(), "response : delete-contractor-employee" + responseString);
            responseApi = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);

            if (responseApi == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!responseApi.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return responseApi;
    }

    /**
     * Deletes one equipment entry by id, using the same flow as the other delete calls.
     */
    public static MsgTypeResponse deleteContractorEquipment(int idContractorEquipment) {
        MsgTypeResponse responseApi = null;
        String  responseString = "";
        String  requestURL = FULL_PATH + "delete-contractor-equipment";

        try {

            RequestBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("id", idContractorEquipment + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder().url(requestURL).post(formBody).build();
            Response response = MainApplication.client.newCall(request).execute();
            Log.i(RequestWrapper.class.getSimpleName(), "Request: " + request+"\n "+requestBodyToString(request));
            if (response.body() != null) {
                responseString = response.body().string();
            }

            sendWebServiceError(responseString, requestBodyToString(request), requestURL);
            Log.i(RequestWrapper.class.getSimpleName(), "Response delete-contractor-equipment " + responseString);

            responseString = Utils.fixResponseObjects(responseString);
            responseApi = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);
            if (responseApi == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!responseApi.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return responseApi;
    }

    /**
     * Deletes one vehicle by id, using the same flow as the other delete calls.
     */
    public static MsgTypeResponse deleteVehicle(int idVehicle) {

        MsgTypeResponse responseApi = null;
        String  responseString = "";
        String requestURL = FULL_PATH + "delete-contractor-vehicle";

        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("id", idVehicle + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder().url(requestURL).post(formBody).build();
            Response response = MainApplication.client.newCall(request).execute();
            Log.i(RequestWrapper.class.getSimpleName(), "Request: " + request+"\n "+requestBodyToString(request));
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), requestURL);

            Log.i(RequestWrapper.class.getSimpleName(), "Response delete-contractor-vehicle " + responseString);

            responseString = Utils.fixResponseObjects(responseString);
            responseApi = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);
            if (responseApi == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!responseApi.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return responseApi;
    }


    /**
     * Sends the new password together with the session token. It returns null when the body parses
     * to nothing, or when any step throws, and the exception is recorded to Crashlytics. A false
     * authorised flag shows the not-authorised dialog but still returns the response.
     */
    public static MsgProfileResponse ChangePass(String newPassword) {
        MsgProfileResponse responseApi = null;
        String  responseString = "";
        String  requestURL = FULL_PATH + "change-contractor-password";

        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("new_password", newPassword)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder().url(requestURL).post(formBody).build();
            Response response = MainApplication.client.newCall(request).execute();
            // the body holds the new password, so only the request line is logged
            Log.i(RequestWrapper.class.getSimpleName(), "Request: " + request);
            if (response.body() != null) {
                responseString = response.body().string();
            }
            // The error report gets the body with new_password stripped out, so the password never
            // reaches the error channel. The request that was actually sent still carried it.
            sendWebServiceError(responseString, requestBodyToString(withoutFormField(request, "new_password")), requestURL);

            Log.i(RequestWrapper.class.getSimpleName(), "Response change-contractor-password " + responseString);

            responseString = Utils.fixResponseObjects(responseString);
            responseApi = MainApplication.gson.fromJson(responseString, MsgProfileResponse.class);

            if (responseApi == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!responseApi.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
            Log.i(RequestWrapper.class.getSimpleName(), "response :change-contractor-password " + responseString);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return responseApi;
    }

    /**
     * Returns a copy of the request whose form body no longer has any field named field. Every
     * other pair keeps its original order. A request whose body is not a FormBody, or has no body,
     * is returned unchanged. The URL, method and headers carry over through newBuilder, so only
     * the body differs.
     */
    private static Request withoutFormField(Request request, String field) {
        if (!(request.body() instanceof FormBody)) {
            return request;
        }
        FormBody body = (FormBody) request.body();
        FormBody.Builder builder = new FormBody.Builder();
        // The loop goes by index because a FormBody can hold the same name more than once, and
        // every copy of the excluded name has to be dropped, not just the first. For example,
        // fields access_token, new_password, os give back access_token and os.
        for (int i = 0; i < body.size(); i++) {
            if (!field.equals(body.name(i))) {
                builder.add(body.name(i), body.value(i));
            }
        }
        // post replaces the body on the copied builder, and the request passed in is left as it
        // was. That matters because the caller has already executed that same request.
        return request.newBuilder().post(builder.build()).build();
    }

    /**
     * Deletes one owner by id, using the same flow as the other delete calls.
     */
    public static MsgTypeResponse deleteOwner(int idOwner) {

        MsgTypeResponse responseApi = null;
        String  responseString = "";
        String requestURL = FULL_PATH + "delete-contractor-owner";

        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("id", idOwner + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder().url(requestURL).post(formBody).build();
            Response response = MainApplication.client.newCall(request).execute();
            Log.i(RequestWrapper.class.getSimpleName(), "Request: " + request+"\n "+requestBodyToString(request));
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), requestURL);
            Log.i(RequestWrapper.class.getSimpleName(), "Response delete-contractor-owner" + responseString);

            responseString = Utils.fixResponseObjects(responseString);
            responseApi = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);

            if (responseApi == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!responseApi.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
            Log.i(RequestWrapper.class.getSimpleName(), "response string: delete-contractor-owner " + responseString);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return responseApi;
    }


    /**
     * Posts to add-contractor-apparatus with type "add" and the free-text name in other_apparatus.
     * editContractorApparatus shares this endpoint.
     */
    public static AddApparatusResponse addContractorApparatus(String apparatusName) {
          String  responseString = "";
        String requestURL = FULL_PATH + "add-contractor-apparatus";

        AddApparatusResponse addApparatusResponse = null;

        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("other_apparatus", apparatusName)
                    .add("type", "add")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder().url(requestURL).post(formBody).build();
            Response response = MainApplication.client.newCall(request).execute();
            Log.i(RequestWrapper.class.getSimpleName(), "Request: " + request+"\n "+requestBodyToString(request));
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), requestURL);
            Log.i(RequestWrapper.class.getSimpleName(), "Response add-contractor-apparatus " + responseString);

            responseString = Utils.fixResponseObjects(responseString);
            addApparatusResponse = MainApplication.gson.fromJson(responseString, AddApparatusResponse.class);

            if (addApparatusResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

            if (!addApparatusResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return addApparatusResponse;
    }

    /**
     * Uses the same endpoint as addContractorApparatus. The extra type "edit" and id select which
     * row changes.
     */
    public static AddApparatusResponse editContractorApparatus(String apparatusName, int apparatusId) {
         String  responseString = "";
        String requestURL = FULL_PATH + "add-contractor-apparatus";

        AddApparatusResponse addApparatusResponse = null;

        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("other_apparatus", apparatusName)
                    .add("type", "edit")
                    .add("id", apparatusId + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder().url(requestURL).post(formBody).build();
            Response response = MainApplication.client.newCall(request).execute();
            Log.i(RequestWrapper.class.getSimpleName(), "Request: " + request+"\n "+requestBodyToString(request));
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), requestURL);
            Log.i(RequestWrapper.class.getSimpleName(), "Response edit add-contractor-apparatus " + responseString);

            responseString = Utils.fixResponseObjects(responseString);
            addApparatusResponse = MainApplication.gson.fromJson(responseString, AddApparatusResponse.class);

            if (addApparatusResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

            if (!addApparatusResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return addApparatusResponse;
    }

    /**
     * This add call sends type "edit", even though the method adds.
     */
    public static AddChemicalsResponse addContractorChemicals(String chemicalsName) {
        AddChemicalsResponse addChemicalsResponse = null;
        String requestURL = FULL_PATH + "add-contractor-chemicals";
        // Left unassigned until the body check below, which sets it on both branches before it is
        // first read.
        String  responseString;

        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("chemicals", chemicalsName)
                    .add("type", "edit")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder().url(requestURL).post(formBody).build();
            Response response = MainApplication.client.newCall(request).execute();
            Log.i(RequestWrapper.class.getSimpleName(), "Request: " + request+"\n "+requestBodyToString(request));

            if (response.body() != null) {
                responseString = response.body().string();
            } else {
                responseString = "";
            }

            sendWebServiceError(responseString, requestBodyToString(request), requestURL);
            Log.i(RequestWrapper.class.getSimpleName(), "Response add-contractor-chemicals " + responseString);

            responseString = Utils.fixResponseObjects(responseString);

            Log.i(RequestWrapper.class.getSimpleName(), "responseString add-contractor-chemicals " + responseString);

            addChemicalsResponse = MainApplication.gson.fromJson(responseString, AddChemicalsResponse.class);

            if (addChemicalsResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

            if (!addChemicalsResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return addChemicalsResponse;
    }

    /**
     * This sends an "edit" of the contractor's chemicals for the given record id. It returns the
     * parsed reply, or null on an empty or unparsable reply or on any exception. A reply that is
     * not authorized still comes back, after the not-authorized dialog is shown.
     */
    public static AddChemicalsResponse editContractorChemicals(String chemicals , int id) {
        String responseString = null, url = FULL_PATH + "add-contractor-chemicals";

        AddChemicalsResponse getTagsResponse = null;
        try {
            FormBody.Builder b = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("chemicals", "" + chemicals)
                    .add("type", "edit")
                    .add("id", "" + id)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1");
            RequestBody body = b.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            Response response = MainApplication.client.newCall(request).execute();
            Log.i("RequestWrapper", "Request: " + request);
            if (response.body() != null) {
                responseString = response.body().string();
            } else {
                responseString = "";
            }
            // The raw reply and the request body are passed on before the cleanup below alters the
            // text.
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", "Response add-contractor-chemicals " + responseString);
            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString add-contractor-chemicals " + responseString);
            getTagsResponse = MainApplication.gson.fromJson(responseString, AddChemicalsResponse.class);
            if (getTagsResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            // The dialog is shown, but the unauthorized response is still returned so the caller
            // can read its fields.
            if (!getTagsResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();

        }
        return getTagsResponse;
    }

    /**
     * The caller supplies the changed address and contact fields. This method appends the token
     * and the validation flag to that same builder, so each builder must be used for only one
     * call.
     */
    public static MsgProfileResponse editAddressAndContact(FormBody.Builder b) {
        MsgProfileResponse msgProfileResponse = null;
        try {
            String url = FULL_PATH + "change-contractor-account";
            RequestBody body = b
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("check_validation", "1")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            responseString = Utils.fixResponseObjects(responseString);

            msgProfileResponse = MainApplication.gson.fromJson(responseString, MsgProfileResponse.class);
            Log.i("RequestWrapper", "response : change-contractor-account " + responseString);

            // gson gives null for an empty reply, which is how an empty body ends up as the
            // server-down message here.
            if (msgProfileResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return msgProfileResponse;
    }
    /**
     * This sends the coordinates as plain decimal text, for example -33.86 and 151.2, and returns
     * the city lookup or null.
     */
    public static CustomerCityResponse getAddressFromCoordinate(LatLng latLng) {
        String responseString = "", url;
        CustomerCityResponse customerCityResponse = null;
        try {

            url = FULL_PATH + "get-address-from-coordinate";

            RequestBody body = new FormBody.Builder()
                    .add("lat", "" + latLng.latitude)
                    .add("lng", "" + latLng.longitude)
                    .add("company_id", "" + Constants.COMPANY_ID)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", "responseString : get-address-from-coordinate " + responseString);
            responseString = Utils.fixResponseObjects(responseString);
            // The check follows fixResponseObjects, so a reply it reduces to nothing also counts
            // as server-down.
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            customerCityResponse = MainApplication.gson.fromJson(responseString, CustomerCityResponse.class);
            if (customerCityResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        }
         catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return customerCityResponse;
    }
    /**
     * This sends the geocoder's address parts. Missing parts become the text "null" through the ""
     * concatenation. The postal code is sent both as "city2" and as "post_code", and the empty
     * city_state fields are sent as blanks.
     */
    public static CustomerCityResponse getCity(Address address) {
        String responseString = "", url;
        CustomerCityResponse customerCityResponse = null;
        try {

            url = FULL_PATH + "get-city";

            RequestBody body = new FormBody.Builder()
                    .add("country", "" + address.getCountryName())
                    .add("city1", "" + address.getLocality())
                    .add("city2", "" + address.getPostalCode())
                    .add("city3", "" + address.getSubLocality())
                    .add("city_state1", "")
                    .add("city_state2", "" + address.getAdminArea())
                    .add("city_state3", "")
                    .add("city_state4", "")
                    .add("city_state5", "")
                    .add("city_state6", "")
                    .add("post_code", "" + address.getPostalCode())
                    .add("company_id", "" + Constants.COMPANY_ID)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            // The call is wrapped in its own try so that a failed request only leaves
            // responseString empty. The empty check below then turns that into the server-down
            // message and a null return, and nothing is sent to Crashlytics.
            try {
                Response response = MainApplication.client.newCall(request).execute();
                if (response.body() != null) {
                    responseString = response.body().string();
                }
                sendWebServiceError(responseString, requestBodyToString(request), url);
            } catch (Exception ignored) {

            }
            Log.i("RequestWrapper", "responseString : get-city " + responseString);
            responseString = Utils.fixResponseObjects(responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            customerCityResponse = MainApplication.gson.fromJson(responseString, CustomerCityResponse.class);
            if (customerCityResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        }
         catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return customerCityResponse;
    }
    /**
     * This returns the states for a country, or null. An empty accessToken makes an anonymous
     * lookup.
     */
    public static CustomerStatesResponse getCountryStates(String countryCode,String accessToken) {
        String responseString = "", url;
        CustomerStatesResponse customerStatesResponse = null;
        try {

            url = FULL_PATH + "country-states";
            FormBody.Builder b = new FormBody.Builder();
            // The token and the availability flag are sent only when a non-empty token is given. A
            // null accessToken throws here and is caught, which gives a null result.
            if(!accessToken.equalsIgnoreCase("")){
                b.add("access_token", "" + accessToken);
                b.add("contractor_availability", "1");
            }
            b.add("country_code", countryCode)
                    .add("company_id", Constants.COMPANY_ID)
                    .add("os", "android")
                    .add("s3", "1");

            RequestBody body = b.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", "responseString : country-states " + responseString);
            responseString = Utils.fixResponseObjects(responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            customerStatesResponse = MainApplication.gson.fromJson(responseString, CustomerStatesResponse.class);
            if (customerStatesResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return customerStatesResponse;
    }
    /**
     * The returned cities are filtered by name, country and state. Null arguments are sent as the
     * text "null".
     */
    public static CustomerSearchCitiesResponse getSearchCities(String cityName, String countryCode, String state,boolean isCustomer) {
        String responseString = "", url;
        CustomerSearchCitiesResponse customerSearchCitiesResponse = null;
        try {

            url = FULL_PATH + "search-cities";
            FormBody.Builder b = new FormBody.Builder();
            // Only the customer path sends a token, and it is read from the logged-in user. If no
            // user is logged in this throws and the method returns null.
            if(isCustomer){
                b.add("access_token", MainApplication.getLoginUser().getAccess_token());
                b.add("contractor_availability", "1");
            }
            b.add("city_name", "" + cityName)
                    .add("country_code", "" + countryCode)
                    .add("state", "" + state)
                    .add("company_id", "" + Constants.COMPANY_ID)
                    .add("os", "android")
                    .add("s3", "1");

            RequestBody body = b.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", "responseString : search-cities " + responseString);
            responseString = Utils.fixResponseObjects(responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            customerSearchCitiesResponse = MainApplication.gson.fromJson(responseString, CustomerSearchCitiesResponse.class);
            if (customerSearchCitiesResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        }
         catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return customerSearchCitiesResponse;
    }
    /**
     * The states are looked up by numeric country id. This call sends no token or company id.
     */
    public static GetCountriesResponse getState(int id) {
        String responseString = "", url;
        GetCountriesResponse getCountriesResponse = null;
        try {

            url = FULL_PATH + "get-state";
            RequestBody body = new FormBody.Builder()
                    .add("country_id", "" + id)
                    .add("os", "android")
                    .add("s3", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", "responseString : get-state " + responseString);
            responseString = Utils.fixResponseObjects(responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            getCountriesResponse = MainApplication.gson.fromJson(responseString, GetCountriesResponse.class);
            if (getCountriesResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        }
         catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return getCountriesResponse;
    }

    /**
     * The state is added directly, so a null state throws inside FormBody and the method returns
     * null.
     */
    public static GetCountriesResponse getCities(int id, String state) {
        String responseString = "", url;
        GetCountriesResponse getCountriesResponse = null;
        try {

            url = FULL_PATH + "get-cities";
            RequestBody body = new FormBody.Builder()
                    .add("country_id", "" + id)
                    .add("state", state)
                    .add("os", "android")
                    .add("s3", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", "responseString : get-cities " + responseString);

            responseString = Utils.fixResponseObjects(responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            getCountriesResponse = MainApplication.gson.fromJson(responseString, GetCountriesResponse.class);
            if (getCountriesResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return getCountriesResponse;
    }


    /**
     * The caller's builder carries the status fields, and the token is appended here. The method
     * returns null when no user is logged in or the reply is empty.
     */
    public static MsgProfileResponse changeContractorStatus(FormBody.Builder b) {
        MsgProfileResponse logMsgResponse = null;
        // This returns null without a request when there is no logged-in user or no token. That
        // keeps the "access_token" add below from being handed a null value.
        if(MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getAccess_token() == null){
            return logMsgResponse;
        }
        String url = FULL_PATH + "change-contractor-status";
        try {
            // This repeats the check above, so it is always true when reached.
            if( MainApplication.getLoginUser() != null){
                RequestBody body = b.add("access_token", MainApplication.getLoginUser().getAccess_token())
                        .add("os", "android")
                        .add("s3", "1")
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                Log.i("RequestWrapper", "Request: " + request);

                String responseString = "";
                // Network and read failures are swallowed here, leaving responseString as "".
                // Control then falls through to the empty-response check, so a dead connection
                // shows the server-down message instead of being recorded as an exception.
                try {
                    Response response = MainApplication.client.newCall(request).execute();
                    if (response.body() != null) {
                        responseString = response.body().string();
                    }
                    sendWebServiceError(responseString, requestBodyToString(request), url);
                } catch (Exception ignored) {

                }
                responseString = Utils.fixResponseObjects(responseString);
                Log.i("RequestWrapper", "responseString change-contractor-status \n" + responseString);

                // The reply is parsed before the empty check, so an empty or null reply reaches
                // gson first. Only a non-empty reply that parses to an object is returned, and a
                // parse failure is caught below and yields null.
                logMsgResponse = MainApplication.gson.fromJson(
                        responseString, MsgProfileResponse.class);
                if (responseString == null || responseString.isEmpty()) {
                    ShowErrorMessageServerDown();
                    return null;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return logMsgResponse;
    }
    /**
     * This deletes the contractor insurance record with the given id. The response is returned
     * even when it is not authorized, after the dialog is shown.
     */
    public static MsgTypeResponse deleteInsurance(int id) {
        MsgTypeResponse msgTypeResponse = null;
        try {

            String url = FULL_PATH + "delete-contractor-insurance";
            RequestBody body = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("id", "" + id)
                    .add("os", "android")
                    .add("s3", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString;
            if (response.body() != null) {
                responseString = response.body().string();
            } else {
                responseString = "";
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            responseString = Utils.fixResponseObjects(responseString);
            msgTypeResponse = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);
            if (msgTypeResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!msgTypeResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
            Log.i("RequestWrapper", "response delete-contractor-insurance " + responseString);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return msgTypeResponse;
    }



    /**
     * The caller builds the whole body, including any token. This method returns the raw
     * cleaned-up JSON string and does no parsing. It returns null when the reply has no body or
     * the call fails.
     */
    public static String postAddEditContractorOwnerEmployee(RequestBody body) {
        String responseString = null, url = FULL_PATH + "add-edit-contractor-owner-employee";
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            // The error report and the cleanup run only when a body exists, so a bodiless reply
            // returns null rather than "".
            if (response.body() != null) {
                responseString = response.body().string();
                sendWebServiceError(responseString, requestBodyToString(request), url);
                responseString = Utils.fixResponseObjects(responseString);
                Log.i("RequestWrapper", "responseString: add-edit-contractor-owner-employee " + responseString);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return responseString;
    }

    /**
     * This fetches the image tags for either a customer or a company. It returns the tag list, or
     * null on any failure.
     */
    public static List<ImageTag> saveImageTagsCustomer(int customerID,boolean isCustomer) {
        List<ImageTag> imageTagList = null;
        try {
            String url = FULL_PATH + "get-image-tags";

            FormBody.Builder b = new FormBody.Builder();
           String responseString = "";
            // Customer callers authenticate with the shared customer token and role. Other callers
            // send only the company id, without os or s3.
            if(isCustomer){
                b.add("access_token", CustomerUtils.accessToken);
                b.add("customer_id", ""+customerID);
                b.add("os", "android")
                        .add("s3", "1");
                b.add("user_role", "customer");
            }else{
                b.add("company_id", Constants.COMPANY_ID);
            }

            b.add("updated_tags", "1");
            RequestBody body = b.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            Log.i("RequestWrapper", "Request: " + request);

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", "saveImageTagsCustomer: get-image-tags " + responseString);

            // An empty reply shows the server-down message but does not return. The parse below
            // may then yield null, and the getImageTags call throws and is caught, so the method
            // returns null.
            if (responseString.isEmpty()) {
                ShowErrorMessageServerDown();
            }
            GetTagsResponse getTagsResponse = MainApplication.gson.fromJson(
                    responseString, GetTagsResponse.class);

            imageTagList = getTagsResponse.getImageTags();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return imageTagList;
    }

    /**
     * This fetches the rating forms for a customer. The user_role value is sent as given and must
     * not be null.
     */
    public static CustomerRatingResponse getCustomerForms(int customerID, String accessToken,String user_role) {
        String responseString = "", url;
        CustomerRatingResponse customerRatingResponse = null;
        try {

            url = FULL_PATH + "get-customer-forms";
            RequestBody body = new FormBody.Builder()
                    .add("access_token", accessToken)
                    .add("customer_id", "" + customerID)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("user_role", user_role)
                    .add("company_id", Constants.COMPANY_ID)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "response: get-customer-forms " + responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            customerRatingResponse = MainApplication.gson.fromJson(responseString, CustomerRatingResponse.class);
            if (customerRatingResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        }
     catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return customerRatingResponse;
    }
    /**
     * comment_id is sent as "item_id", in the customer role.
     */
    public static CustomerRatingResponse getCustomerRate(int comment_id , int customerID,String accessToken) {
        String responseString = "", url;
        CustomerRatingResponse getCommentResponse = null;
        try {

            url = FULL_PATH + "get-customer-rate";
            RequestBody body = new FormBody.Builder()
                    .add("item_id", "" + comment_id)
                    .add("access_token", accessToken)
                    .add("customer_id", "" + customerID)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("user_role", "customer")
                    .add("company_id", Constants.COMPANY_ID)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "response: get-customer-rate " + responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            getCommentResponse = MainApplication.gson.fromJson(responseString, CustomerRatingResponse.class);
            if (getCommentResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        }
         catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return getCommentResponse;
    }

    /**
     * Each rating becomes {"tag_id":…,"rate":…} in a JSON array. For example, two ratings give
     * "[{"tag_id":3,"rate":5},{"tag_id":4,"rate":2}]".
     */
    public static MsgTypeResponse saveCustomerRate(List<RatingObject> rateObject ,int visitID, int contractorID , int customerID,String comment,String accessToken , JSONArray forms) {
        String responseString = "", url;
        MsgTypeResponse getCommentResponse = null;
        try {

            url = FULL_PATH + "save-customer-rate";
            JSONArray jsonArr = new JSONArray();
            for (RatingObject received : rateObject) {
                JSONObject json = new JSONObject();
                json.put("tag_id", received.getTag_id());
                json.put("rate", received.getRate());
                jsonArr.put(json);
            }


            RequestBody body = new FormBody.Builder()
                    .add("access_token", accessToken)
                    .add("user_role", "customer")
                    .add("os","android")
                    .add("s3","1")
                    .add("new_number_format", "1")
                    .add("item_id", "" + visitID)
                    .add("contractor_id", "" + contractorID)
                    .add("customer_id", "" + customerID)
                    .add("comment", comment)
                    .add("rating_tags", "" + jsonArr.toString())
                    .add("answers", "" + forms)
                    .add("return_merged_visits", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "request: " + request);

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            responseString = Utils.fixResponseObjects(responseString);
            // No null or authorization check is done here, so an empty reply returns null to the
            // caller without showing the server-down message.
            getCommentResponse = MainApplication.gson.fromJson(responseString,
                    MsgTypeResponse.class);
            Log.i("RequestWrapper", "response : save-customer-rate " + responseString);
        }
         catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return getCommentResponse;
    }

    /**
     * Posts a customer's form answers for one item. Returns null if the request, reading or
     * parsing throws; unlike most methods here, no server-down message is shown.
     */
    public static MsgTypeResponse saveCustomerForms(String item_id, int customer_id, String access_token, JSONArray answers) {
        String jsonStr = "";
        MsgTypeResponse response = null;
        try {
            String path = RequestWrapper.FULL_PATH + "save-customer-forms";
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", access_token)
                    .add("user_role", "customer")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("item_id", item_id)
                    .add("customer_id", customer_id + "")
                    .add("answers", answers + "")
                    .build();
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "request: " + request + "\n " + requestBodyToString(request));
            Response finalResponse = MainApplication.client.newCall(request).execute();
            if (finalResponse.body() != null) {
                // body().string() reads the stream once, so the body must be kept in jsonStr and
                // not read again.
                jsonStr = finalResponse.body().string();
            }

            RequestWrapper.sendWebServiceError(jsonStr, RequestWrapper.requestBodyToString(request), path);

            // The error report above gets the raw body; the fixed-up string is only used for
            // parsing and logging, so reordering these two steps changes what is reported.
            jsonStr = Utils.fixResponseObjects(jsonStr);
            response = MainApplication.gson.fromJson(jsonStr, MsgTypeResponse.class);
            Log.i("RequestWrapper", "response : save-customer-forms " + jsonStr);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Sends a caller-built form to cancel a booking. Returns null and shows the server-down
     * message when parsing gives null; returns null silently if an exception is thrown.
     */
    public static ConfirmCustomerBookingResponse getCancelBookingByCustomer(RequestBody formBody) {
        String responseString;
        ConfirmCustomerBookingResponse cancelBookingResponse = null;
        try {
            String path = FULL_PATH + "cancel-booking-by-customer";
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }

            RequestWrapper.sendWebServiceError(responseString, RequestWrapper.requestBodyToString(request), path);

            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString: getCancelBookingByCustomer: cancel-booking-by-customer " + responseString);
            cancelBookingResponse = MainApplication.gson.fromJson(responseString, ConfirmCustomerBookingResponse.class);
            if (cancelBookingResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return cancelBookingResponse;
    }

    /**
     * Adds the logged-in user's token and fixed flags to the caller's builder and posts the
     * location. The builder is consumed here, so it should not be reused by the caller afterwards.
     */
    public static void sendContractorLocation(FormBody.Builder formBuilder) {
        String path = FULL_PATH + "save-contractor-location";
        try {
            RequestBody formBody = formBuilder
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            String responseString = "";
            // Any failure in sending or reading is caught here, so the outer handler and
            // Crashlytics only see errors from building the form, such as a missing logged-in
            // user.
            try {
                Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
                Response response = MainApplication.client.newCall(request).execute();
                if (response.body() != null) {
                    responseString = response.body().string();
                }

                RequestWrapper.sendWebServiceError(responseString, RequestWrapper.requestBodyToString(request), path);
            } catch (Exception e) {
            }
            Log.i("RequestWrapper", "responseString: sendContractorLocation save-contractor-location " + responseString);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * Fetches the forecast with a plain GET and no token. Any failure clears the "WeatherForecast"
     * web-service flag in shared preferences before returning null.
     */
    public static WeatherForecastResponse getWeatherForecast() {
        String APP_URL = FULL_PATH + "get-weather-forecast";
        WeatherForecastResponse weatherForecastResponse = null;
        try {
            Request request = new Request.Builder()
                    .url(APP_URL)
                    .build();

            Log.i("RequestWrapper", "Request: " + request);

            String jsonStr = "";
            // Failures while fetching are caught here, leaving jsonStr empty so the parse below
            // takes the null path instead of the outer catch.
            try {
                Response response = MainApplication.client.newCall(request).execute();
                jsonStr = "";
                if (response.body() != null) {
                    jsonStr = response.body().string();
                }
                Log.i("RequestWrapper", jsonStr + "");
            } catch (Exception e) {
            }
            // An empty string here means the inner call failed or returned no body; Gson yields
            // null for empty input, so that case lands in the null branch below rather than
            // throwing.
            weatherForecastResponse = MainApplication.gson.fromJson(jsonStr, WeatherForecastResponse.class);
            if (weatherForecastResponse == null) {
                // The flag is cleared on a null parse as well as in the catch, so both failure
                // paths leave it false.
                SharedPreferenceConstant.setSharedPreferenceWebService("WeatherForecast", false);
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            SharedPreferenceConstant.setSharedPreferenceWebService("WeatherForecast", false);
        }
        return weatherForecastResponse;
    }


    /**
     * Posts a caller-built complaint form. Returns null after the server-down message when parsing
     * gives null.
     */
    public static MsgProfileResponse addComplaintByCustomer(RequestBody formBody) {
        String path = FULL_PATH + "add-complaint-by-customer";
        MsgProfileResponse msgProfileResponse = null;
        try {
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }

            RequestWrapper.sendWebServiceError(responseString, RequestWrapper.requestBodyToString(request), path);

            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString: add-complaint-by-customer " + responseString);
            msgProfileResponse = MainApplication.gson.fromJson(responseString, MsgProfileResponse.class);
            if (msgProfileResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return msgProfileResponse;
    }

    /**
     * Contractor variant: the token comes from the logged-in user and no customer fields are sent.
     */
    public static MsgProfileResponse getCheckPayment(int bookingId) {
        String responseString = "";
        MsgProfileResponse msgProfileResponse = null;
        try {
            String path = FULL_PATH + "check-payment";
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("access_token", MainApplication.getLoginUser().getAccess_token());
            builder.add("booking_id", bookingId + "");
            builder.add("os", "android").add("s3", "1").add("new_number_format", "1");
            RequestBody formBody = builder.build();
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }

            RequestWrapper.sendWebServiceError(responseString, RequestWrapper.requestBodyToString(request), path);

            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString: check-payment " + responseString);
            // Checked after fixResponseObjects, so a body that becomes empty after fixing is also
            // treated as a server failure before Gson is called.
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            msgProfileResponse = MainApplication.gson.fromJson(responseString, MsgProfileResponse.class);
            if (msgProfileResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return msgProfileResponse;
    }

    /**
     * Customer variant of the payment check: the caller supplies the token and customer id, and
     * user_role is fixed to "customer".
     */
    public static MsgProfileResponse getCheckPayment(int bookingId, int CustomerId, String accesToken) {
        String responseString = "";
        MsgProfileResponse msgProfileResponse = null;
        try {
            String path = FULL_PATH + "check-payment";
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("access_token", accesToken);
            builder.add("customer_id", CustomerId + "");
            builder.add("user_role", "customer");
            builder.add("booking_id", bookingId + "");
            builder.add("os", "android").add("s3", "1").add("new_number_format", "1");
            RequestBody formBody = builder.build();
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }

            RequestWrapper.sendWebServiceError(responseString, RequestWrapper.requestBodyToString(request), path);

            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString: check-payment " + responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            msgProfileResponse = MainApplication.gson.fromJson(responseString, MsgProfileResponse.class);
            if (msgProfileResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return msgProfileResponse;
    }

    /**
     * Same form fields as the customer payment check but a different endpoint; returns null on an
     * empty body or a null parse after showing the server-down message.
     */
    public static MsgProfileResponse getCheckStatusToPayment(int bookingId, int CustomerId, String accesToken) {
        String responseString = "";
        MsgProfileResponse msgProfileResponse = null;
        try {
            String path = FULL_PATH + "check-status-to-payment";
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("access_token", accesToken);
            builder.add("customer_id", CustomerId + "");
            builder.add("user_role", "customer");
            builder.add("booking_id", bookingId + "");
            builder.add("os", "android").add("s3", "1").add("new_number_format", "1");
            RequestBody formBody = builder.build();
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }

            RequestWrapper.sendWebServiceError(responseString, RequestWrapper.requestBodyToString(request), path);

            responseString = Utils.fixResponseObjects(responseString);
            // Logs under the check-payment label even though the endpoint is
            // check-status-to-payment.
            Log.i("RequestWrapper", "responseString: check-payment " + responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            msgProfileResponse = MainApplication.gson.fromJson(responseString, MsgProfileResponse.class);
            if (msgProfileResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return msgProfileResponse;
    }

    /**
     * Fire-and-forget: the response is only logged, never parsed, and nothing is sent to the error
     * reporter.
     */
    public static void markAllContractorCommentsAsSeen() {
        try {
            String path = FULL_PATH + "mark-all-contractor-comments-as-seen";
            RequestBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }

            Log.i("RequestWrapper", "responseString:  mark-all-contractor-comments-as-seen " + responseString);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Fetches complaint types for a customer, scoped by the app-wide company id. Returns null on
     * empty or unparsable responses.
     */
    public static CustomerComplaintTypeResponse getCustomerComplaintType(String token, int CustomerId) {
        String responseString;
        CustomerComplaintTypeResponse customerComplaintTypeResponse = null;
        try {
            String path = FULL_PATH + "get-complaint-types";
            RequestBody formBody = new FormBody.Builder()
                    .add("access_token", token)
                    .add("customer_id", CustomerId + "")
                    .add("user_role", "customer")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("company_id", Constants.COMPANY_ID)
                    .build();

            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }

            RequestWrapper.sendWebServiceError(responseString, RequestWrapper.requestBodyToString(request), path);

            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString get-complaint-types " + responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            customerComplaintTypeResponse = MainApplication.gson.fromJson(responseString, CustomerComplaintTypeResponse.class);
            if (customerComplaintTypeResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return customerComplaintTypeResponse;
    }

    /**
     * Loads the logged-in user's working hours with is_multi set. Returns null on an empty body or
     * a null parse; otherwise returns the response even when it is not authorized.
     */
    public static WorkingHoursResponse getWorkingHours() {
        String responseString;
        WorkingHoursResponse workingHoursResponse = null;
        try {
            String path = FULL_PATH + "get-working-hours";
            RequestBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("is_multi", "1")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();

            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            responseString = "";
            // Network and error-reporting failures are caught here so execution continues with an
            // empty responseString, which the emptiness check below turns into the server-down
            // message and a null return.
            try {
                Response response = MainApplication.client.newCall(request).execute();
                if (response.body() != null) {
                    responseString = response.body().string();
                }

                RequestWrapper.sendWebServiceError(responseString, RequestWrapper.requestBodyToString(request), path);

            } catch (Exception e) {
            }
            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString: get-working-hours " + responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            workingHoursResponse = MainApplication.gson.fromJson(responseString, WorkingHoursResponse.class);
            if (workingHoursResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            // An unauthorized response is still returned to the caller after the dialog is shown,
            // so callers receive the object either way.
            if (!workingHoursResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return workingHoursResponse;
    }

    /**
     * Posts a caller-built form. Requires a non-empty, parsable body; an unauthorized result
     * triggers the dialog but is still returned.
     */
    public static AddWorkingHourResponse addWorkingHours(RequestBody formBody) {
        String responseString;
        AddWorkingHourResponse addWorkingHourResponse = null;
        try {
            String path = FULL_PATH + "add-working-hours";
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }

            RequestWrapper.sendWebServiceError(responseString, RequestWrapper.requestBodyToString(request), path);

            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString add-working-hours " + responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            addWorkingHourResponse = MainApplication.gson.fromJson(responseString, AddWorkingHourResponse.class);
            if (addWorkingHourResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!addWorkingHourResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return addWorkingHourResponse;
    }

    /**
     * Posts a caller-built form to change a booking's time; unlike the payment checks there is no
     * separate empty-body check, so an empty body reaches Gson and returns null through the null
     * branch.
     */
    public static MsgProfileResponse getChangeBookingTime(RequestBody formBody) {
        MsgProfileResponse msgProfileResponse = null;
        try {
            String path = FULL_PATH + "change-booking-time";
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();

            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }

            RequestWrapper.sendWebServiceError(responseString, RequestWrapper.requestBodyToString(request), path);

            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString change-booking-time " + responseString);
            msgProfileResponse = MainApplication.gson.fromJson(responseString, MsgProfileResponse.class);
            if (msgProfileResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return msgProfileResponse;
    }

    /**
     * Contractor variant of the photo fetch, using the logged-in user's token.
     */
    public static GetBookingImagesResponse getBookingImages(int booking_id) {
        String responseString = "";
        String appUrl = FULL_PATH + "get-photos";
        GetBookingImagesResponse getBookingImagesResponse = null;
        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("booking_id", booking_id + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(appUrl)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            // A failure inside this block leaves responseString empty; parsing then gives null and
            // the method returns null without showing any message, unlike most other calls in this
            // class.
            try {
                Response response = MainApplication.client.newCall(request).execute();
                if (response.body() != null) {
                    responseString = response.body().string();
                }

                RequestWrapper.sendWebServiceError(responseString, RequestWrapper.requestBodyToString(request), appUrl);

            } catch (Exception e) {
            }
            Log.i("RequestWrapper", "responseString : get-photos " + responseString);
            // The body is parsed without fixResponseObjects, unlike most endpoints here.
            getBookingImagesResponse = MainApplication.gson.fromJson(responseString, GetBookingImagesResponse.class);
            if (getBookingImagesResponse == null) {
                return null;
            }
            if (!getBookingImagesResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return getBookingImagesResponse;
    }

    /**
     * Customer variant of the photo fetch: a read failure here goes to the outer catch, so it is
     * reported to Crashlytics, and a null parse shows the server-down message.
     */
    public static GetBookingImagesResponse getCustomerBookingImages(int booking_id, int customerId, String token) {
        String responseString = "";
        String appUrl = FULL_PATH + "get-photos";
        GetBookingImagesResponse getBookingImagesResponse = null;
        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("booking_id", booking_id + "")
                    .add("user_role", "customer")
                    .add("customer_id", customerId + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("access_token", token)
                    .build();

            Request request = new Request.Builder()
                    .url(appUrl)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }

            RequestWrapper.sendWebServiceError(responseString, RequestWrapper.requestBodyToString(request), appUrl);

            Log.i("RequestWrapper", "Request: get-photos " + responseString);
            // Parsed from the raw body; fixResponseObjects is not applied on this path.
            getBookingImagesResponse = MainApplication.gson.fromJson(responseString, GetBookingImagesResponse.class);
            if (getBookingImagesResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return getBookingImagesResponse;
    }

    /**
     * Deletes an attachment tied to a booking: type is fixed to "booking" and the booking id is
     * sent as itemId.
     */
    public static MsgProfileResponse getDeleteImage(int id, int bookingId) {
        String responseString;
        MsgProfileResponse msgProfileResponse = null;
        try {
            String path = FULL_PATH + "delete-attachment";
            RequestBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("id", id + "")
                    .add("type", "booking")
                    .add("itemId", bookingId + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }

            RequestWrapper.sendWebServiceError(responseString, RequestWrapper.requestBodyToString(request), path);

            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString delete-attachment " + responseString);
            msgProfileResponse = MainApplication.gson.fromJson(responseString, MsgProfileResponse.class);
            if (msgProfileResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!msgProfileResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return msgProfileResponse;
    }

    /**
     * Same endpoint as getDeleteImage but without type or itemId, so only the attachment id
     * identifies what is removed.
     */
    public static MsgProfileResponse getDeleteImageFromProfile(int id) {
        String responseString = "";
        MsgProfileResponse msgProfileResponse = null;
        try {
            String path = FULL_PATH + "delete-attachment";
            RequestBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("id", id + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }

            RequestWrapper.sendWebServiceError(responseString, RequestWrapper.requestBodyToString(request), path);

            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString delete-attachment " + responseString);
            msgProfileResponse = MainApplication.gson.fromJson(responseString, MsgProfileResponse.class);
            if (msgProfileResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!msgProfileResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return msgProfileResponse;
    }

    /**
     * Posts a caller-built call-log form; the response is fixed up and logged but not returned, so
     * callers get no success signal.
     */
    public static void saveCallLog(RequestBody formBody) {
        String responseString = "";
        try {
            String path = FULL_PATH + "save-call-log";
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }

            RequestWrapper.sendWebServiceError(responseString, RequestWrapper.requestBodyToString(request), path);

            // The fixed-up string is used only by the log line below.
            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString save-call-log " + responseString);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Posts a call log and ignores the outcome. The caller gets no return value, and any failure
     * is only recorded and printed.
     */
    public static void saveCallLogCustomer(RequestBody requestBody) {
        try {
            String webservicePath = FULL_PATH + "save-call-log";
            Request request = new Request.Builder()
                    .url(webservicePath)
                    .post(requestBody)
                    .build();
            // The request is read back into text for the log before it is sent. This reads the
            // body a second time.
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null)
                responseString = response.body().string();
            // The raw body is reported before Utils.fixResponseObjects runs, so the error report
            // sees exactly what the server sent.
            sendWebServiceError(responseString, requestBodyToString(request), webservicePath);
            Log.i("RequestWrapper", "responseString Customer save-call-log " + Utils.fixResponseObjects(responseString));
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * The caller's builder is extended in place with the fixed fields below and then built. Pass a
     * fresh builder for each call, because reusing one appends a second copy of every fixed field.
     */
    public static NewBookingResponse saveBookingDataByCustomer(FormBody.Builder requestBody) {
        NewBookingResponse newBookingResponse = null;
        try {
            String webservicePath = FULL_PATH + "customer/save-booking-data-by-customer";
            // These fixed fields follow whatever the caller added. A caller that set any of the
            // same keys itself ends up with both values in the body.
            FormBody requestBody2 = requestBody
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("company_id", Constants.COMPANY_ID)
                    .add("return_merged_visits", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(webservicePath)
                    .post(requestBody2)
                    .build();
            String string = request + "\n" + requestBodyToString(request);
            Log.i("RequestWrapper", "Request: " + string);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), webservicePath);
            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString save-booking-data-by-customer" + responseString);
            // Gson returns null for an empty body, which is the case when the response had no
            // body, so that case shows the server-down message. A body that is not valid JSON
            // throws instead and reaches the catch below, which returns null without showing that
            // message.
            newBookingResponse = MainApplication.gson.fromJson(responseString, NewBookingResponse.class);
            if (newBookingResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return newBookingResponse;
    }

    /**
     * Same flow as saveBookingDataByCustomer, sent to the confirm-and-pay endpoint. It returns
     * null both on an empty reply and on any exception, so a null result does not tell you whether
     * the charge was reached.
     */
    public static NewBookingResponse confirmBookingAndPay(FormBody.Builder requestBody) {
        NewBookingResponse newBookingResponse = null;
        try {
            String webservicePath = FULL_PATH + "confirm-booking-and-pay";
            FormBody requestBody2 = requestBody
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("company_id", Constants.COMPANY_ID)
                    .add("return_merged_visits", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(webservicePath)
                    .post(requestBody2)
                    .build();
            String string = request + "\n" + requestBodyToString(request);
            Log.i("RequestWrapper", "Request: " + string);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), webservicePath);
            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString confirm-booking-and-pay" + responseString);
            newBookingResponse = MainApplication.gson.fromJson(responseString, NewBookingResponse.class);
            if (newBookingResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return newBookingResponse;
    }

    /**
     * Same flow as saveBookingDataByCustomer, with an added device_info field that holds a
     * one-element JSON array describing this device.
     */
    public static NewBookingResponse createEstimateByCustomer(FormBody.Builder requestBody) {
        NewBookingResponse newBookingResponse = null;
        try {
            String webservicePath = FULL_PATH + "customer/create-estimate-by-customer";
            JSONArray devicesInfo = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appname", Utils.getAppName());
            jsonObject.put("appversion", Utils.getAppVersion());
            // deviceuid and uuid are both filled from the same Utils.getUDID value.
            jsonObject.put("deviceuid", Utils.getUDID(MainApplication.sContext));
            jsonObject.put("devicemodel", Utils.getDeviceModel());
            jsonObject.put("devicename", Utils.getDeviceName());
            jsonObject.put("deviceversion", Utils.getDeviceAndroidVersion());
            jsonObject.put("uuid", Utils.getUDID(MainApplication.sContext));
            // If no FCM registration ID has been stored yet, devicetoken carries whatever the
            // preference getter returns for that case.
            jsonObject.put("devicetoken", SharedPreferenceConstant.getSharedPreferenceFCMRegistrationID());
            devicesInfo.put(jsonObject);
            FormBody requestBody2 = requestBody
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("company_id", Constants.COMPANY_ID)
                    .add("device_info", devicesInfo.toString())
                    .add("return_merged_visits", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(webservicePath)
                    .post(requestBody2)
                    .build();
            String string = request + "\n" + requestBodyToString(request);
            Log.i("RequestWrapper", "Request: " + string);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), webservicePath);
            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString create-estimate-by-customer " + responseString);
            newBookingResponse = MainApplication.gson.fromJson(responseString, NewBookingResponse.class);
            if (newBookingResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return newBookingResponse;
    }

    /**
     * Adds a booking. It sends check_validation and new_version_linking_services_visit in addition
     * to the fields that the customer save path sends.
     */
    public static NewBookingResponse sendNewBookingData(FormBody.Builder requestBody) {
        NewBookingResponse newBookingResponse = null;
        try {
            String webservicePath = FULL_PATH + "add-booking";
            FormBody requestBody2 = requestBody
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("company_id", Constants.COMPANY_ID)
                    .add("check_validation", "1")
                    .add("new_version_linking_services_visit", "1")
                    .add("return_merged_visits", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(webservicePath)
                    .post(requestBody2)
                    .build();
            String string = request + "\n" + requestBodyToString(request);
            Log.i("RequestWrapper", "Request: " + string);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), webservicePath);
            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString add-booking " + responseString);
            newBookingResponse = MainApplication.gson.fromJson(responseString, NewBookingResponse.class);
            if (newBookingResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return newBookingResponse;
    }

    /**
     * Unlike the other booking calls, this one tests for an empty string before parsing and
     * returns a GetAllBookingResponse.
     */
    public static GetAllBookingResponse addBookingByContractor(FormBody.Builder requestBody) {
        GetAllBookingResponse getAllBookingResponse = null;
        try {
            String webservicePath = FULL_PATH + "add-booking-by-contractor";
            FormBody requestBody2 = requestBody
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("company_id", Constants.COMPANY_ID)
                    .add("check_validation", "1")
                    .add("return_merged_visits", "1")
                    .add("new_version_linking_services_visit", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(webservicePath)
                    .post(requestBody2)
                    .build();
            String string = request + "\n" + requestBodyToString(request);
            Log.i("RequestWrapper", "Request: " + string);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), webservicePath);
            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "Response: add-booking-by-contractor " + responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            getAllBookingResponse = MainApplication.gson.fromJson(responseString, GetAllBookingResponse.class);
            // An unauthorised result still returns the parsed response after the dialog is shown,
            // so the caller must check getAuthrezed itself. If the parse gives null, this call
            // throws, the catch records it, and the method returns null.
            if (!getAllBookingResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return getAllBookingResponse;
    }

    /**
     * The request is logged here only after it has been executed and reported, so the log order
     * differs from the other calls.
     */
    public static AddEditNewCustomerResponse addEditNewCustomer(FormBody.Builder requestBody) {
        AddEditNewCustomerResponse addEditNewCustomerResponse = null;
        try {
            String webservicePath = FULL_PATH + "add-edit-new-customer";
            FormBody requestBody2 = requestBody
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("company_id", Constants.COMPANY_ID)
                    .add("check_validation", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(webservicePath)
                    .post(requestBody2)
                    .build();
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), webservicePath);
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString " + "add-edit-new-customer" + " " + responseString);
            addEditNewCustomerResponse = MainApplication.gson.fromJson(responseString, AddEditNewCustomerResponse.class);
            if (addEditNewCustomerResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return addEditNewCustomerResponse;
    }

    /**
     * Fetches contractor availability for one booking date as a customer, with no access token.
     * Each entry of serviceIds becomes one element of a JSON array, so an empty list sends "[]"
     * and a null list throws before any request is made; that exception is recorded and the method
     * returns null.
     */
    public static GetUnavailablesForDate getUnavailablesForDate(List<Integer> serviceIds, String postCode, Date bookingDate, String state, String suburb, int cityId, double serviceTime) {
        GetUnavailablesForDate getUnavailablesForDate = null;
        String responseString = "";
        try {
            JSONArray serviceIdsArray = new JSONArray();
            for (Integer integer : serviceIds) {
                serviceIdsArray.put(integer);
            }
            String webservicePath = FULL_PATH + "get-contractors-with-unavailable-time";
            FormBody requestBody = new FormBody.Builder()
                    .add("service_ids", serviceIdsArray.toString())
                    .add("postCode", "" + postCode)
                    .add("state", "" + state)
                    .add("suburb", "" + suburb)
                    .add("city_id", "" + cityId)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("booking_date", CustomerUtils.sdfDateToSend.format(bookingDate))
                    .add("service_time", "" + serviceTime)
                    .build();
            Request request = new Request.Builder()
                    .url(webservicePath)
                    .post(requestBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), webservicePath);
            // The unavailability calls log the raw body before fixing it. The booking calls log
            // the fixed body instead.
            Log.i("RequestWrapper", "responseString get-contractors-with-unavailable-time " + responseString);
            responseString = Utils.fixResponseObjects(responseString);
            getUnavailablesForDate = MainApplication.gson.fromJson(responseString, GetUnavailablesForDate.class);
            if (getUnavailablesForDate == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return getUnavailablesForDate;
    }

    /**
     * Asks for the nearest availability instead of a fixed date, so no booking_date is sent.
     */
    public static GetUnavailablesForDate getUnavailablesForDateNearest(List<Integer> serviceIds, String postCode, double serviceTime, String state, String suburb, int cityId) {
        GetUnavailablesForDate getUnavailablesForDate = null;
        String responseString = "";
        try {
            JSONArray serviceIdsArray = new JSONArray();
            for (Integer integer : serviceIds) {
                serviceIdsArray.put(integer);
            }
            String webservicePath = FULL_PATH + "get-contractors-with-unavailable-time";
            FormBody requestBody = new FormBody.Builder()
                    .add("service_ids", serviceIdsArray.toString())
                    .add("postCode", "" + postCode)
                    .add("state", "" + state)
                    .add("suburb", "" + suburb)
                    .add("city_id", "" + cityId)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("is_nearest_availability", "1")
                    .add("service_time", "" + serviceTime)
                    .build();
            Request request = new Request.Builder()
                    .url(webservicePath)
                    .post(requestBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), webservicePath);
            Log.i("RequestWrapper", "responseString get-contractors-with-unavailable-time " + responseString);
            responseString = Utils.fixResponseObjects(responseString);
            getUnavailablesForDate = MainApplication.gson.fromJson(responseString, GetUnavailablesForDate.class);
            if (getUnavailablesForDate == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return getUnavailablesForDate;
    }

    /**
     * Sends next_availability together with is_nearest_availability and a booking_date, asking for
     * the next opening after that date.
     */
    public static GetUnavailablesForDate getUnavailablesForDateNextNearest(List<Integer> serviceIds, String postCode, double serviceTime, Date bookingDate, String state, String suburb, int cityId) {
        GetUnavailablesForDate getUnavailablesForDate = null;
        String responseString = "";
        try {
            JSONArray serviceIdsArray = new JSONArray();
            for (Integer integer : serviceIds) {
                serviceIdsArray.put(integer);
            }
            String webservicePath = FULL_PATH + "get-contractors-with-unavailable-time";
            FormBody requestBody = new FormBody.Builder()
                    .add("service_ids", serviceIdsArray.toString())
                    .add("postCode", "" + postCode)
                    .add("state", "" + state)
                    .add("suburb", "" + suburb)
                    .add("city_id", "" + cityId)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("is_nearest_availability", "1")
                    .add("next_availability", "1")
                    .add("service_time", "" + serviceTime)
                    .add("booking_date", CustomerUtils.sdfDateToSend.format(bookingDate))
                    .build();
            Request request = new Request.Builder()
                    .url(webservicePath)
                    .post(requestBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), webservicePath);
            Log.i("RequestWrapper", "responseString get-contractors-with-unavailable-time " + responseString);
            responseString = Utils.fixResponseObjects(responseString);
            getUnavailablesForDate = MainApplication.gson.fromJson(responseString, GetUnavailablesForDate.class);
            if (getUnavailablesForDate == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return getUnavailablesForDate;
    }

    /**
     * The contractor variants start with the logged-in user's access token. If getLoginUser
     * returns null, this line throws and the method returns null.
     */
    public static GetUnavailablesForDate getUnavailablesForDateContractor(NewBooking.WorkType workType, List<Integer> serviceIds, String postCode, Date bookingDate, String state, String suburb, int cityId, double serviceTime) {
        GetUnavailablesForDate getUnavailablesForDate = null;
        String responseString = "";
        try {
            JSONArray serviceIdsArray = new JSONArray();
            for (Integer integer : serviceIds) {
                serviceIdsArray.put(integer);
            }
            String webservicePath = FULL_PATH + "get-contractors-with-unavailable-time";
            FormBody requestBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("service_ids", serviceIdsArray.toString())
                    .add("postCode", "" + postCode)
                    .add("state", "" + state)
                    .add("suburb", "" + suburb)
                    .add("city_id", "" + cityId)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("booking_date", Utils.sdfDateToSend.format(bookingDate))
                    .add("service_time", "" + serviceTime)
                    .add("work_type", "" + workType)
                    .build();
            Request request = new Request.Builder()
                    .url(webservicePath)
                    .post(requestBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), webservicePath);
            Log.i("RequestWrapper", "responseString get-contractors-with-unavailable-time " + responseString);
            responseString = Utils.fixResponseObjects(responseString);
            getUnavailablesForDate = MainApplication.gson.fromJson(responseString, GetUnavailablesForDate.class);
            if (getUnavailablesForDate == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return getUnavailablesForDate;
    }

    /**
     * Contractor form of the nearest-availability lookup, with no booking date.
     */
    public static GetUnavailablesForDate getUnavailablesForDateNearestContractor(NewBooking.WorkType workType, List<Integer> serviceIds, String postCode, double serviceTime, String state, String suburb, int cityId) {
        GetUnavailablesForDate getUnavailablesForDate = null;
        String responseString = "";
        try {
            JSONArray serviceIdsArray = new JSONArray();
            for (Integer integer : serviceIds) {
                serviceIdsArray.put(integer);
            }
            String webservicePath = FULL_PATH + "get-contractors-with-unavailable-time";
            FormBody requestBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("service_ids", serviceIdsArray.toString())
                    .add("postCode", "" + postCode)
                    .add("state", "" + state)
                    .add("suburb", "" + suburb)
                    .add("city_id", "" + cityId)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("is_nearest_availability", "1")
                    .add("service_time", "" + serviceTime)
                    .add("work_type", "" + workType)
                    .build();
            Request request = new Request.Builder()
                    .url(webservicePath)
                    .post(requestBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), webservicePath);
            Log.i("RequestWrapper", "responseString get-contractors-with-unavailable-time " + responseString);
            responseString = Utils.fixResponseObjects(responseString);
            getUnavailablesForDate = MainApplication.gson.fromJson(responseString, GetUnavailablesForDate.class);
            if (getUnavailablesForDate == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return getUnavailablesForDate;
    }

    /**
     * Contractor form of the next-nearest lookup, which sends both availability flags and the
     * date.
     */
    public static GetUnavailablesForDate getUnavailablesForDateNextNearestContractor(NewBooking.WorkType workType, List<Integer> serviceIds, String postCode, double serviceTime, Date bookingDate, String state, String suburb, int cityId) {
        GetUnavailablesForDate getUnavailablesForDate = null;
        String responseString = "";
        try {
            JSONArray serviceIdsArray = new JSONArray();
            for (Integer integer : serviceIds) {
                serviceIdsArray.put(integer);
            }
            String webservicePath = FULL_PATH + "get-contractors-with-unavailable-time";
            FormBody requestBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("service_ids", serviceIdsArray.toString())
                    .add("postCode", "" + postCode)
                    .add("state", "" + state)
                    .add("suburb", "" + suburb)
                    .add("city_id", "" + cityId)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("is_nearest_availability", "1")
                    .add("next_availability", "1")
                    .add("service_time", "" + serviceTime)
                    .add("booking_date", Utils.sdfDateToSend.format(bookingDate))
                    .add("work_type", "" + workType)
                    .build();
            Request request = new Request.Builder()
                    .url(webservicePath)
                    .post(requestBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), webservicePath);
            Log.i("RequestWrapper", "responseString get-contractors-with-unavailable-time " + responseString);
            responseString = Utils.fixResponseObjects(responseString);
            getUnavailablesForDate = MainApplication.gson.fromJson(responseString, GetUnavailablesForDate.class);
            if (getUnavailablesForDate == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return getUnavailablesForDate;
    }

    /**
     * Customers send their token, customer_id, role and format flags. Other callers send only
     * company_id, with no os or format fields.
     */
    public static GetAllPropertyTypeResponse getCustomerPropertyTypes(int customerId, boolean isCustomer) {
        try {
            String webservicePath = FULL_PATH + "get-all-property-type";
            FormBody.Builder requestBody;
            String responseString = "";
            requestBody = new FormBody.Builder();
            if (isCustomer) {
                requestBody.add("access_token", CustomerUtils.accessToken);
                requestBody.add("customer_id", "" + customerId);
                requestBody.add("os", "android")
                        .add("s3", "1")
                        .add("new_number_format", "1");
                requestBody.add("user_role", "customer");
            } else {
                requestBody.add("company_id", Constants.COMPANY_ID);
            }
            FormBody requestBody2 = requestBody.build();
            Request request = new Request.Builder()
                    .url(webservicePath)
                    .post(requestBody2)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            // A network failure in this inner block is swallowed, which leaves responseString
            // empty. That empty value then reaches the server-down path below instead of being
            // recorded as a crash.
            try {
                Response response = MainApplication.client.newCall(request).execute();
                if (response.body() != null)
                    responseString = response.body().string();
                sendWebServiceError(responseString, requestBodyToString(request), webservicePath);
            } catch (Exception ex) {
            }

            Log.i("RequestWrapper", " responseString get-all-property-type " + responseString);
            responseString = Utils.fixResponseObjects(responseString);
            // This empty check runs after fixResponseObjects, so it depends on that method keeping
            // an empty input empty.
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            // This second null check covers bodies that Gson still maps to null, such as the JSON
            // literal null.
            GetAllPropertyTypeResponse getAllPropertyTypeResponse = MainApplication.gson.fromJson(responseString, GetAllPropertyTypeResponse.class);
            if (getAllPropertyTypeResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            return getAllPropertyTypeResponse;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        // This is reached only when an exception was caught outside the inner network block.
        return null;
    }

    public static boolean customerUploadPhotoNew(String bookingId, String service, String imageType,
                                                 String comment,
                                                 ArrayList<String> bookingImageUrls, String accessToken, int customer_id, int send_notification){
        String FULL_PATH_UPLAOD_PHOTO = FULL_PATH + "image-upload";
        Response response;

        try {
            Log.i("MyAmplifyApp", "" + bookingImageUrls.size());

            // The image URLs are sent as one JSON array string, for example ["a.jpg","b.jpg"],
            // inside a single form field.
            JSONArray files_path = new JSONArray();

            for (int o = 0; o < bookingImageUrls.size(); o++) {
                files_path.put(bookingImageUrls.get(o));
            }


            FormBody.Builder builder = new FormBody.Builder()
                    .add("user_role", "customer")
                    .add("service", service)
                    .add("imageType", imageType)
                    .add("created", "" + CustomerUtils.sdfDateTimeToSend.format(Calendar.getInstance().getTime()))
                    .add("comment", CustomerUtils.fixRequestObjects("" + comment))
                    .add("customer_id", "" + customer_id)
                    .add("access_token", accessToken)
                    .add("send_notification", "" + send_notification)
                    .add("bookingId", bookingId);
            builder.add("os", "android");
            builder.add("s3", "1");
            // JSONArray.toString gives the compact JSON text, for example ["x","y"]; an empty list
            // sends [].
            builder.add("files_path", "" + files_path);
            FormBody requestBody = builder
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH_UPLAOD_PHOTO)
                    .post(requestBody)
                    .build();

            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            // The call runs synchronously, so this method must not run on the main thread.
            response = MainApplication.client.newCall(request).execute();

            // The body is read only to log it; the return value depends on the HTTP status alone.
            if (response.body() != null) {
                Log.i("RequestWrapper", "Response: image-upload " + response.body().string());
            }
            // Any exception, such as a null bookingImageUrls or a failed call, is recorded and
            // reported as false.
            return response.isSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return false;
        }
    }


    public static MsgTypeResponse imageUploadQuestionsCustomer(String bookingId,
                                                               String question_id, List<String> bookingImageUrls, String accessToken, int customer_id) {
        String FULL_PATH_UPLAOD_PHOTO = FULL_PATH + "base/upload-image";
        Response response;
        String responseString = "";
        MsgTypeResponse msgTypeResponse = null;
        try {
            Log.i("MyAmplifyApp", "" + bookingImageUrls.size());

            JSONArray files_path = new JSONArray();

            for (int o = 0; o < bookingImageUrls.size(); o++) {
                files_path.put(bookingImageUrls.get(o));
            }


            FormBody.Builder builder = new FormBody.Builder()
                    .add("access_token", accessToken)
                    .add("customer_id", "" + customer_id)
                    .add("user_role", "customer")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("question_id", "" + question_id)
                    .add("booking_id", "" + bookingId)   //booking id
                    .add("files_path", "" + files_path);
            FormBody requestBody = builder
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH_UPLAOD_PHOTO)
                    .post(requestBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                responseString = response.body().string();
            }
            // The raw body and the request body are passed on before parsing, so an unparseable
            // reply is still reported.
            sendWebServiceError(responseString, requestBodyToString(request), FULL_PATH_UPLAOD_PHOTO);

            Log.i("RequestWrapper", "Response: base/upload-image" + responseString);
            // An empty or missing body parses to null, which shows the server-down message and
            // returns null.
            msgTypeResponse = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);

            if (msgTypeResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // After an exception this still returns whatever was parsed, usually null.
        return msgTypeResponse;
    }

    public static MsgTypeResponse imageUploadQuestions(String bookingId,
                                                       String question_id, ArrayList<String> bookingImageUrls) {
        String FULL_PATH_UPLAOD_PHOTO = FULL_PATH + "base/upload-image";
        Response response;
        String responseString = "";
        MsgTypeResponse msgTypeResponse = null;
        try {
            Log.i("MyAmplifyApp", "" + bookingImageUrls.size());

            JSONArray files_path = new JSONArray();

            for (int o = 0; o < bookingImageUrls.size(); o++) {
                files_path.put(bookingImageUrls.get(o));
            }


            // This variant takes the token and contractor id from the logged-in user; if no user
            // is logged in, it throws and the outer catch returns null.
            FormBody.Builder builder = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("question_id", "" + question_id)
                    .add("booking_id", "" + bookingId)   //booking id
                    .add("contractor_id", "" + MainApplication.getLoginUser().getUser_id())
                    .add("files_path", "" + files_path);
            FormBody requestBody = builder
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH_UPLAOD_PHOTO)
                    .post(requestBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            // Any failure of the call itself is swallowed here, so responseString stays "" and the
            // parse below decides the outcome.
            try {
                response = MainApplication.client.newCall(request).execute();

                if (response.body() != null) {
                    responseString = response.body().string();
                }
                sendWebServiceError(responseString, requestBodyToString(request), FULL_PATH_UPLAOD_PHOTO);
            } catch (Exception e) {
            }

            Log.i("RequestWrapper", "Response: base/upload-image" + responseString);
            // An empty responseString parses to null, which shows the server-down message and
            // returns null; a network failure therefore looks like a server outage to the caller.
            msgTypeResponse = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);

            if (msgTypeResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return msgTypeResponse;
    }


    public static boolean contractorUploadPhotoNew(String bookingId, String service, String imageType,
                                                   String comment,
                                                   List<String> bookingImageUrls, int send_notification){
        Request request;

        try {
            // Without a logged-in user or an access token nothing is sent, and the method returns
            // false.
            if (MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getAccess_token() == null)
                return false;
            String FULL_PATH_UPLAOD_PHOTO = FULL_PATH + "image-upload";


            Log.i("MyAmplifyApp", "" + bookingImageUrls.size());

            JSONArray files_path = new JSONArray();

            for (int o = 0; o < bookingImageUrls.size(); o++) {
                files_path.put(bookingImageUrls.get(o));
            }


            FormBody.Builder builder = new FormBody.Builder();
            builder.add("os",  "android");
            builder.add("s3", "1");
            builder.add("service", service)
                    .add("imageType", imageType)
                    .add("created", "" + Utils.sdfDateCalenderFormat.format(Calendar.getInstance().getTime()))
                    .add("comment", Utils.fixRequestObjects("" + comment))
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("send_notification", "" + send_notification)
                    .add("bookingId", bookingId);
            builder.add("files_path", "" + files_path);
            FormBody requestBody = builder
                    .build();

            request = new Request.Builder()
                    .url(FULL_PATH_UPLAOD_PHOTO)
                    .post(requestBody)
                    .build();

            Log.i("RequestWrapper", "contractorUploadPhotoNew: "+send_notification);
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return false;
        }

        // The request is built in a separate try so that a missing login or a bad argument returns
        // false before any network call is made; failures during the call itself return false
        // without being recorded.
        try {
            // Success means only that the HTTP status was 2xx; the body is logged and not parsed.
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body()!=null) {
                Log.i("RequestWrapper", "Response: image-upload " + response.body().string());
            }
            return response.isSuccessful();
        } catch (Exception e) {

            return false;
        }
    }

    public static AddEquipmentResponse addEquipmentResponse(String equipment,
            int id,
            JSONArray files_path){
        String FULL_PATH_UPLAOD_PHOTO = FULL_PATH + "add-contractor-equipment";
        Response response;
        String responseString = "";
        AddEquipmentResponse addEquipmentResponse = null;
        try {


            FormBody.Builder builder = new FormBody.Builder();
            builder.add("access_token", MainApplication.getLoginUser().getAccess_token());
            builder.add("os",  "android");
            builder.add("s3", "1");
            // A non-zero id edits that equipment record; an id of 0 adds a new one, and no id
            // field is sent.
            if (id != 0) {
                builder.add("equipment", equipment)
                        .add("files_path", "" + files_path)
                        .add("id", "" + id)
                        .add("type", "edit");
            } else {
                builder.add("equipment", equipment)
                        .add("files_path", "" + files_path)
                        .add("type", "add");
            }
            FormBody requestBody = builder
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH_UPLAOD_PHOTO)
                    .post(requestBody)
                    .build();

            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), FULL_PATH_UPLAOD_PHOTO);
            Log.i("RequestWrapper", " responseString add-contractor-equipment " + responseString);
            addEquipmentResponse = MainApplication.gson.fromJson(responseString, AddEquipmentResponse.class);
            if (addEquipmentResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            } else if (!addEquipmentResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return addEquipmentResponse;
    }

    public static MsgProfileResponse uploadCustomerSignatureImage(int booking_id, int customer_id, int customer_contact_id, JSONArray files_path) {
        String responseString = "";
        MsgProfileResponse msgResponse = null;
        try {
            String FULL_PATH_UPLAOD_PHOTO = FULL_PATH + "upload-customer-signature-image";

            FormBody.Builder builder = new FormBody.Builder()
                    .add("booking_id", "" + booking_id)
                    .add("customer_id", "" + customer_id)
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("files_path", "" + files_path)
                    .add("os", "android")
                    .add("s3", "1");
            // -1 marks that there is no contact, and the field is left out.
            if (customer_contact_id != -1) {
                builder.add("customer_contact_id", "" + customer_contact_id);
            }
            FormBody requestBody = builder
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH_UPLAOD_PHOTO)
                    .post(requestBody)
                    .build();

            // The request is logged only after the response arrives, so a failed call is recorded
            // by Crashlytics but never logged here.
            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                responseString = response.body().string();
            }
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            sendWebServiceError(responseString, requestBodyToString(request), FULL_PATH_UPLAOD_PHOTO);
            Log.i("RequestWrapper", "responseString upload-customer-signature-image " + responseString);
            msgResponse = MainApplication.gson.fromJson(responseString, MsgProfileResponse.class);

            if (msgResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            } else if (!msgResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return msgResponse;
    }

    public static GetBookingRateResponse getRatingDetailsForBooking(int booking_id) {
        String FULL_PATH_GET_RATING = FULL_PATH + "get-rating-details-for-booking";
        Response response;
        String responseString = "";


        try {


            FormBody.Builder builder = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("booking_id", "" + booking_id)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1");
            FormBody requestBody = builder
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH_GET_RATING)
                    .post(requestBody)
                    .build();

            response = MainApplication.client.newCall(request).execute();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            if (response.body() != null) {
                responseString = response.body().string();
            }

            Log.i("RequestWrapper", "Response: get-rating-details-for-booking " + responseString);
            sendWebServiceError(responseString, requestBodyToString(request), FULL_PATH_GET_RATING);

            // The reply is cleaned before the empty check, so a reply the cleaner empties also
            // counts as server down.
            responseString = Utils.fixResponseObjects(responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            GetBookingRateResponse getBookingRateResponse = MainApplication.gson.fromJson(responseString, GetBookingRateResponse.class);
            if (getBookingRateResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            return getBookingRateResponse;

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Failures are thrown to the caller rather than caught, and a null parse result is returned
     * without any message.
     */
    public static GetUploadedImageResponse newBookingUploadPhoto(int service_id, List<String> bookingImageUrls, String image_label)
            throws Exception {
        String FULL_PATH_UPLAOD_PHOTO = FULL_PATH + "upload-image-new-booking";
        Response response;
        String responseString = "";
        // No access token or user id is sent with this upload.
        FormBody.Builder builder = new FormBody.Builder()
                .add("service_id", "" + service_id)
                .add("image_label", image_label);
        Log.i("MyAmplifyApp", "" + bookingImageUrls.size());

        JSONArray files_path = new JSONArray();

        for (int o = 0; o < bookingImageUrls.size(); o++) {
            files_path.put(bookingImageUrls.get(o));
        }

        builder.add("files_path", "" + files_path);
        builder.add("os",  "android");
        builder.add("s3", "1");

        FormBody requestBody = builder
                .build();


        Request request = new Request.Builder()
                .url(FULL_PATH_UPLAOD_PHOTO)
                .post(requestBody)
                .build();
        Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

        response = MainApplication.client.newCall(request).execute();

        if (response.body() != null) {
            responseString = response.body().string();
        }
        sendWebServiceError(responseString, requestBodyToString(request), FULL_PATH_UPLAOD_PHOTO);

        Log.i("RequestWrapper", "Response: upload-image-new-booking " + responseString);
        responseString = Utils.fixResponseObjects(responseString);
        GetUploadedImageResponse getUploadedImageResponse = MainApplication.gson.fromJson(responseString, GetUploadedImageResponse.class);

        return getUploadedImageResponse;
    }

    public static LocationResponse getDistanceAndDurationFromGoogle(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude, String sensor) {
        // The travel mode is passed through the sensor parameter; the coordinates are written with
        // Java's default double formatting, for example 1.5 and -33.8.
        String FULL_PATH_GET_RATING = "https://maps.googleapis.com/maps/api/directions/json?origin=" + fromLatitude + "," + fromLongitude +
                "&destination=" + toLatitude + "," + toLongitude + "&mode=" + sensor +
                "&units=metric&key=" + MainApplication.getGoogleMapsAPIKey();
        Response response;
        String responseString = "";


        try {


            // An empty form body is posted; the directions query travels entirely in the URL.
            FormBody.Builder builder = new FormBody.Builder();

            FormBody requestBody = builder
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH_GET_RATING)
                    .post(requestBody)
                    .build();
            Log.i("RequestWrapper", "" + request + "\n " + requestBodyToString(request));

            // A failed call leaves responseString as "", so the method returns null below without
            // recording the exception.
            try {
                response = MainApplication.client.newCall(request).execute();
                if (response.body() != null) {
                    responseString = response.body().string();
                }
            } catch (Exception e) {

            }


            responseString = Utils.fixResponseObjects(responseString);

            Log.i("RequestWrapper", "" + responseString);
            System.out.println("RequestWrapper" + responseString);
            // Unlike the other calls, an empty reply returns null without showing the server-down
            // message.
            if (responseString == null || responseString.isEmpty()) {

                return null;
            }
            LocationResponse locationResponse = MainApplication.gson.fromJson(responseString, LocationResponse.class);
            if (locationResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            return locationResponse;

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }


    public static GetAllBookingResponse getDataByType(String type) {
        String FULL_PATH_GET_RATING = FULL_PATH + "get-all-bookings";
        Response response;
        String responseString = "";
        GetAllBookingResponse getAllBookingResponse = null;


        try {

            // month_count is fixed at 1 here, while getRepeatedBookingsByParentID lets the caller
            // choose it.
            FormBody.Builder builder = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("month_count", "1")
                    .add("new_version_linking_services_visit", "1")
                    .add("return_merged_visits", "1")
                    .add("type", type)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1");
            FormBody requestBody = builder
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH_GET_RATING)
                    .post(requestBody)
                    .build();

            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), FULL_PATH_GET_RATING);
            responseString = Utils.fixResponseObjects(responseString);

            Log.i("bookings", "Response: get-all-bookings " + responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            getAllBookingResponse = MainApplication.gson.fromJson(responseString, GetAllBookingResponse.class);
            // If fromJson returns null here, getAuthrezed throws, and the outer catch records it
            // and returns null.
            if (!getAllBookingResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }


        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return getAllBookingResponse;
    }

    public static GetAllBookingResponse getDataByIDJobRequestNotification(Utils.DiscussionType discussionType, int id) {
        String FULL_PATH_GET_RATING = FULL_PATH + "get-all-bookings";
        Response response;
        String responseString = "";
        GetAllBookingResponse getAllBookingResponse = null;


        try {

            FormBody.Builder builder = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("new_version_linking_services_visit", "1")
                    .add("return_merged_visits", "1")
                    .add("job_request_notification", "1")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1");

            // Any other discussion type sends no id field, so the server gets an unfiltered
            // get-all-bookings request.
            if (discussionType == Utils.DiscussionType.booking) {
                builder.add("booking_id", "" + id);
            } else if (discussionType == Utils.DiscussionType.complaint) {
                builder.add("complaint_id", "" + id);
            }

            FormBody requestBody = builder
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH_GET_RATING)
                    .post(requestBody)
                    .build();

            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            // Call failures are swallowed; the empty responseString then reaches the check below
            // and shows the server-down message.
            try {
                response = MainApplication.client.newCall(request).execute();
                if (response.body() != null) {
                    responseString = response.body().string();
                }
                sendWebServiceError(responseString, requestBodyToString(request), FULL_PATH_GET_RATING);
            } catch (Exception e) {

            }

            responseString = Utils.fixResponseObjects(responseString);

            Log.i("bookings", "Response: get-all-bookings " + responseString);

            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            // A null parse result makes getAuthrezed throw; the outer catch records it and the
            // method returns null.
            getAllBookingResponse = MainApplication.gson.fromJson(responseString, GetAllBookingResponse.class);
            if (!getAllBookingResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return getAllBookingResponse;

    }


    public static GetAllBookingResponse getDataByID(Utils.DiscussionType discussionType, int id) {
        String FULL_PATH_GET_RATING = FULL_PATH + "get-all-bookings";
        Response response;
        String responseString = "";
        GetAllBookingResponse getAllBookingResponse = null;


        try {

            FormBody.Builder builder = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("new_version_linking_services_visit", "1")
                    .add("return_merged_visits", "1")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1");

            // Any other discussion type sends no id, so the request is unfiltered.
            if (discussionType == Utils.DiscussionType.booking) {
                builder.add("booking_id", "" + id);
            }else if (discussionType == Utils.DiscussionType.complaint) {
                builder.add("complaint_id", "" + id);
            }


            FormBody requestBody = builder
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH_GET_RATING)
                    .post(requestBody)
                    .build();

            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            // A failed call or a missing body sets responseString to null, which the check below
            // turns into the server-down message and a null return instead of parsing an empty
            // string.
            try {
                response = MainApplication.client.newCall(request).execute();
                if (response.body() != null) {
                    responseString = response.body().string();
                } else {
                    responseString = null;
                }
            } catch (Exception e) {
                responseString = null;
            }

            // only a received body is reported and cleaned; a failure there keeps the body as it is
            if (responseString != null) {
                // A failure while reporting or cleaning leaves responseString as the raw body, so
                // parsing below still runs on what the server sent.
                try {
                    sendWebServiceError(responseString, requestBodyToString(request), FULL_PATH_GET_RATING);

                    responseString = Utils.fixResponseObjects(responseString);
                    Log.i("bookings", "Response: get-all-bookings " + responseString);
                } catch (Exception e) {
                }
            }

            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            // A null parse result makes getAuthrezed throw; the outer catch records it and the
            // method returns null.
            getAllBookingResponse = MainApplication.gson.fromJson(responseString, GetAllBookingResponse.class);
            if (!getAllBookingResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return getAllBookingResponse;

    }

    public static RepeatBookingResponse getRepeatedBookingsByParentID(int parent_id, String userRole, String access_token,
                                                                      String month_count) {
        String FULL_PATH_GET_RATING = FULL_PATH + "get-all-bookings";
        Response response;
        String responseString = "";
        RepeatBookingResponse repeatBookingResponse = null;
        try {

            FormBody.Builder builder = new FormBody.Builder();
            builder.add("parent_id", "" + parent_id);
            builder.add("new_version_linking_services_visit", "1")
                    .add("return_merged_visits", "1")
                    .add("month_count", month_count)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1");

            // A role other than contractor or customer sends no access token at all; the
            // comparison ignores case.
            if (userRole.equalsIgnoreCase("contractor")) {
                builder.add("access_token", access_token);
            } else if (userRole.equalsIgnoreCase("customer")) {
                builder.add("access_token", access_token);
                builder.add("with_parent_id", "1");  //with_parent_id=1
                builder.add("user_role", "customer");
            }


            FormBody requestBody = builder.build();
            Request request = new Request.Builder()
                    .url(FULL_PATH_GET_RATING)
                    .post(requestBody)
                    .build();

            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }

            sendWebServiceError(responseString, requestBodyToString(request), FULL_PATH_GET_RATING);

            responseString = Utils.fixResponseObjects(responseString);

            Log.i("bookings", "Response: getRepeatedBookingsByParentID get-all-bookings " + responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            // No authorisation check is made here, unlike the other get-all-bookings calls.
            repeatBookingResponse = MainApplication.gson.fromJson(responseString, RepeatBookingResponse.class);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return repeatBookingResponse;

    }

	/**
	 * Marks a discussion's comments as seen. The request is fire-and-forget: nothing is returned,
	 * and failures are only recorded and shown as a server-down message.
	 */
	public static void changeCommentSeenFlag(String type, String discussion_id) {
		try {

			// With no logged-in user or no token, no request is sent and nothing is reported.
			if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getAccess_token() != null) {

				String url = null;
				FormBody formBody = null;

				url = FULL_PATH + "change-comment-seen-flag";
				formBody = new FormBody.Builder()
						.add("access_token", MainApplication.getLoginUser().getAccess_token())
						.add("os", "android")
						.add("s3", "1").add("discussion_id", discussion_id)
						.add("type", type)
						.build();

				Request request = new Request.Builder().url(url).post(formBody).build();

				// execute() blocks until the server answers, so this and every other method here
				// must run off the Android main thread or the platform throws
				// NetworkOnMainThreadException.
				Response execute = MainApplication.client.newCall(request).execute();
				Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
				// A response body can be read only once, so it is read into a string here and only
				// that string is used afterwards.
				String responseString = execute.body() != null ? execute.body().string() : "";
				responseString = Utils.fixResponseObjects(responseString);
				Log.i("RequestWrapper", "Response: change-comment-seen-flag " + responseString);
				if (responseString == null || responseString.isEmpty()) {
					ShowErrorMessageServerDown();
				}
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the company's date/time format settings. Returns null when there is no session, the
	 * body is empty, parsing gives null, or anything throws.
	 */
	public static DateSettingResponse getDateTimeSettings() {
		if (MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getAccess_token() == null) {
			return null;
		}

		String url = FULL_PATH + "get-settings-date-time-format";
		FormBody formBody = null;
		try {

			formBody = new FormBody.Builder()
					.add("access_token", MainApplication.getLoginUser().getAccess_token())
					.add("os", "android")
					.add("s3", "1")
					.add("new_number_format", "1")
					.add("company_id", Constants.COMPANY_ID)
					.build();
			Request request = new Request.Builder().url(url).post(formBody).build();

			String responseString = "";
			// Network failures are swallowed here so that responseString stays "" and the empty
			// check below turns them into the server-down message instead of the outer catch.
			try {
				Response execute = MainApplication.client.newCall(request).execute();
				Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
				responseString = execute.body() != null ? execute.body().string() : "";
				// The body is passed to sendWebServiceError before fixResponseObjects rewrites it,
				// so any reported error carries the server's raw text.
				sendWebServiceError(responseString, requestBodyToString(request), url);
			} catch (Exception e) {

			}

			responseString = Utils.fixResponseObjects(responseString);
			Log.i("RequestWrapper", "Response: get-settings-date-time-format " + responseString);
			if (responseString == null || responseString.isEmpty()) {
				ShowErrorMessageServerDown();
				return null;
			}

			DateSettingResponse dateSettingResponse = MainApplication.gson.fromJson(responseString, DateSettingResponse.class);

			if (dateSettingResponse == null) {
				ShowErrorMessageServerDown();
				return null;
			}

			return dateSettingResponse;


		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Loads one page of a discussion for the logged-in user. The id/type pair selects the
	 * discussion and page_number is sent as decimal text.
	 */
	public static BookingDiscussionResponse getDiscussionBookingByPageNumber(int id, String type, int page_number) {

		BookingDiscussionResponse item = null;

		String url = FULL_PATH + "get-all-discussion";
		FormBody formBody = null;

		try {
			formBody = new FormBody.Builder()
					.add("access_token", MainApplication.getLoginUser().getAccess_token())
					.add("id", "" + id)
					.add("type", type)
					.add("os", "android")
					.add("s3", "1")
					.add("new_number_format", "1")
					.add("page_number", "" + page_number)
					.build();
			Request request = new Request.Builder().url(url).post(formBody).build();

			String responseString = "";
			// A failed call leaves responseString as "". Gson returns null for empty input, so the
			// null check below shows the server-down message.
			try {
				Response execute = MainApplication.client.newCall(request).execute();
				Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
				responseString = execute.body() != null ? execute.body().string() : "";
				sendWebServiceError(responseString, requestBodyToString(request), url);
			} catch (Exception e) {

			}

			// Unlike the settings call, this body is parsed without fixResponseObjects.
			Log.i("RequestWrapper", "response: get-all-discussion " + responseString);

			item = MainApplication.gson.fromJson(responseString, BookingDiscussionResponse.class);

			if (item == null) {
				ShowErrorMessageServerDown();
				return null;
			}

			// An unauthorised result still reaches the caller after the dialog is shown, so
			// callers must check the flag themselves.
			if (!item.getAuthrezed()) {
				MsgWrapper.showNotAuthorizedDialog();
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * Posts a comment on an image of a booking. "" + user_message sends the text "null" rather
	 * than failing when the message is null.
	 */
	public static AddDiscussionResponse postDiscussionBooking(int booking_id, String user_message, String discussion_type, int image_id) {
		String url = null;
		FormBody formBody = null;
		url = FULL_PATH + "add-discussion";
		AddDiscussionResponse item = null;

		try {
			FormBody.Builder formBuilder = new FormBody.Builder()
					.add("access_token", MainApplication.getLoginUser().getAccess_token())
					.add("id", "" + booking_id)
					.add("image_id", "" + image_id)
					.add("type", discussion_type)
					.add("discussion", Utils.fixRequestObjects("" + user_message))
					.add("os", "android")
					.add("s3", "1")
					.add("new_number_format", "1");

			formBody = formBuilder.build();

			Request request = new Request.Builder()
					.url(url)
					.post(formBody)
					.build();

			// Here a network failure reaches the outer catch and the method returns null without
			// showing the server-down message.
			Response execute = MainApplication.client.newCall(request).execute();
			Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
			String responseString = execute.body() != null ? execute.body().string() : "";
			sendWebServiceError(responseString, requestBodyToString(request), url);
			Log.i("RequestWrapper", "response:  add-discussion " + responseString);

			item = MainApplication.gson.fromJson(responseString, AddDiscussionResponse.class);

			if (item == null) {
				ShowErrorMessageServerDown();
				return null;
			}

			if (!item.getAuthrezed()) {
				MsgWrapper.showNotAuthorizedDialog();
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Adds a contractor discussion message. A non-null files_paths_audio makes this an audio post:
	 * is_audio is set, the audio list goes under files_path, and user_message is not sent at all.
	 */
	public static AddContractorDiscussion addContractorDiscussion(ContractorDiscussion item, JSONArray files_path, JSONArray files_paths_audio) {
		String url = null;
		FormBody formBody = null;
		AddContractorDiscussion addContractorDiscussion = null;

		url = FULL_PATH + "add-contractor-discussion";
		try {
			FormBody.Builder formBuilder = new FormBody.Builder();
			formBuilder.add("access_token", MainApplication.getLoginUser().getAccess_token());

			formBuilder.add("os", "android")
					.add("s3", "1")
					.add("new_number_format", "1");


			String responseString = "";

			if (files_paths_audio == null) {
				formBuilder
						.add("user_message", "" + Utils.fixRequestObjects(item.getUser_message()))
						.add("files_path", "" + files_path);
			} else {
				formBuilder.add("is_audio", "1").add("files_path", "" + files_paths_audio);
			}
			formBody = formBuilder.build();
			Request request = new Request.Builder().url(url).post(formBody).build();

			Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
			Response execute = MainApplication.client.newCall(request).execute();
			responseString = execute.body() != null ? execute.body().string() : "";
			sendWebServiceError(responseString, requestBodyToString(request), url);
			responseString = Utils.fixResponseObjects(responseString);
			Log.i("RequestWrapper", " responseString add-contractor-discussion " + responseString);
			// Parsing happens before the empty check, and Gson gives null for "", so for an empty
			// body the empty check below returns first and the flag check is never reached on a
			// null object.
			addContractorDiscussion = MainApplication.gson.fromJson(responseString, AddContractorDiscussion.class);

			if (responseString == null || responseString.isEmpty()) {
				ShowErrorMessageServerDown();
				return null;
			}

			// An exception thrown here, for example from a parse error, is recorded and the method
			// then returns whatever was assigned, which may be null.
			if (!addContractorDiscussion.getAuthrezed()) {
				MsgWrapper.showNotAuthorizedDialog();
			}


		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
		return addContractorDiscussion;
	}

	/**
	 * Replies to a contractor discussion as a multipart form rather than a URL-encoded one. The
	 * files_path argument is not added to the request.
	 */
	public static AddContractorDiscussion addReplayContractorDiscussion(String user_message, ArrayList<String> files_path, String parent_id) {
		String url = null;
		AddContractorDiscussion addContractorDiscussion = null;
		url = FULL_PATH + "add-contractor-discussion";
		try {
			MultipartBody.Builder formBuilder = new MultipartBody.Builder()
					.setType(MultipartBody.FORM);
			formBuilder.addFormDataPart("access_token", MainApplication.getLoginUser().getAccess_token());

			String os = "android";
			formBuilder.addFormDataPart("os", os)
					.addFormDataPart("s3", "1")
					.addFormDataPart("new_number_format", "1")
			;

			// parent_id links the reply to its thread. addFormDataPart requires a non-null value,
			// so a null parent_id throws and ends in the catch with a null result.
			formBuilder.addFormDataPart("parent_id", parent_id);

			formBuilder.addFormDataPart("user_message", "" + Utils.fixRequestObjects(user_message));

			MultipartBody formBody = formBuilder.build();

			Request request = new Request.Builder().url(url).post(formBody).build();
			Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
			Response execute = MainApplication.client.newCall(request).execute();
			String responseString = execute.body() != null ? execute.body().string() : "";
			sendWebServiceError(responseString, requestBodyToString(request), url);
			responseString = Utils.fixResponseObjects(responseString);
			Log.i("RequestWrapper", " responseString add-contractor-discussion reply" + responseString);
			addContractorDiscussion = MainApplication.gson.fromJson(responseString, AddContractorDiscussion.class);

			if (responseString == null || responseString.isEmpty()) {
				ShowErrorMessageServerDown();
				return null;
			}

			if (!addContractorDiscussion.getAuthrezed()) {
				MsgWrapper.showNotAuthorizedDialog();
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
		return addContractorDiscussion;
	}

	/**
	 * Loads the discussion attached to an image for the logged-in user. Unlike the page variant,
	 * no new_number_format or page_number is sent.
	 */
	public static BookingDiscussionResponse getAllImageDiscussion(int id, String type) {
		BookingDiscussionResponse bookingDiscussionResponse = null;
		String url = null;
		url = FULL_PATH + "get-all-image-discussion";
		FormBody formBody = null;

		try {
			formBody = new FormBody.Builder()
					.add("access_token", MainApplication.getLoginUser().getAccess_token())
					.add("id", "" + id)
					.add("type", type)
					.add("os", "android")
					.add("s3", "1").build();

			Request request = new Request.Builder().url(url).post(formBody).build();
			Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
			Response execute = MainApplication.client.newCall(request).execute();
			String responseString = execute.body() != null ? execute.body().string() : "";
			sendWebServiceError(responseString, requestBodyToString(request), url);
			Log.i("RequestWrapper", "response: get-all-image-discussion " + responseString);
			bookingDiscussionResponse = MainApplication.gson.fromJson(responseString, BookingDiscussionResponse.class);

			if (bookingDiscussionResponse == null) {
				ShowErrorMessageServerDown();
				return null;
			}

			if (!bookingDiscussionResponse.getAuthrezed()) {
				MsgWrapper.showNotAuthorizedDialog();
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}

		return bookingDiscussionResponse;
	}

	/**
	 * Customer-side image discussion. It uses the caller's token and customer_id with
	 * user_role=customer rather than the logged-in user, and it shows no unauthorised dialog.
	 */
	public static BookingDiscussionResponse getAllImageDiscussionCustomer(int id, String type, int customer_id, String access_token) {
		BookingDiscussionResponse item = null;
		String url = null;
		FormBody formBody = null;

		url = FULL_PATH + "get-all-image-discussion";
		try {
			formBody = new FormBody.Builder()
					.add("access_token", access_token)
					.add("os", "android")
					.add("s3", "1")
					.add("customer_id", "" + customer_id)
					.add("user_role", "customer")
					.add("id", "" + id)
					.add("type", type)
					.build();

			Request request = new Request.Builder().url(url).post(formBody).build();
			Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
			Response execute = MainApplication.client.newCall(request).execute();
			String responseString = execute.body() != null ? execute.body().string() : "";
			sendWebServiceError(responseString, requestBodyToString(request), url);
			Log.i("RequestWrapper", "response: get-all-image-discussion " + responseString);
			item = MainApplication.gson.fromJson(responseString, BookingDiscussionResponse.class);

			if (item == null) {
				ShowErrorMessageServerDown();
				return null;
			}


		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * The form and request are built outside the try, so a null argument that the builder rejects
	 * propagates to the caller instead of being recorded.
	 */
	public static BookingDiscussionResponse getDiscussionBookingCustomer(int booking_id, int customer_id, String access_token, String type, int page_number) {
		String url = null;
		FormBody formBody = null;

		url = FULL_PATH + "get-all-discussion";
		formBody = new FormBody.Builder()
				.add("access_token", access_token)
				.add("customer_id", "" + customer_id)
				.add("user_role", "customer")
				.add("os", "android")
				.add("s3", "1")
				.add("new_number_format", "1")
				.add("id", "" + booking_id)
				.add("type", type)
				.add("page_number", "" + page_number)
				.build();


		Request request = new Request.Builder().url(url).post(formBody).build();
		Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
		String responseString = null;
		BookingDiscussionResponse item = null;
		try {
			Response execute = MainApplication.client.newCall(request).execute();
			// A missing body returns null quietly, with no server-down message.
			if (execute.body() != null) {
				responseString = execute.body().string();
				sendWebServiceError(responseString, requestBodyToString(request), url);
				Log.i("RequestWrapper", "response get-all-discussion " + responseString);
			} else {
				return item;
			}

			item = MainApplication.gson.fromJson(responseString, BookingDiscussionResponse.class);
			if (item == null) {
				ShowErrorMessageServerDown();
				return null;
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			// Failures here are recorded and return null without a stack trace or a server-down
			// message.
			return null;
		}

		return item;
	}

	/**
	 * Customer comment on a booking image. responseString starts as "", so a missing body is
	 * parsed as empty and yields null plus the server-down message.
	 */
	public static AddDiscussionResponse postImageDiscussionBookingCustomer(int booking_id, String user_message, String discussion_type, int image_id, int customer_id, String access_token) {
		String responseString = "";
		String url = null;
		FormBody formBody = null;
		AddDiscussionResponse item = null;

		url = FULL_PATH + "add-discussion";
		try {
			FormBody.Builder formBuilder = new FormBody.Builder()
					.add("access_token", access_token)
					.add("customer_id", "" + customer_id)
					.add("user_role", "customer")
					.add("id", "" + booking_id)
					.add("image_id", "" + image_id)
					.add("discussion", Utils.fixRequestObjects(user_message))
					.add("type", discussion_type)
					.add("os", "android")
					.add("s3", "1")
					.add("new_number_format", "1");

			formBody = formBuilder.build();

			Request request = new Request.Builder()
					.url(url)
					.post(formBody)
					.build();

			Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
			Response execute = MainApplication.client.newCall(request).execute();
			if (execute.body() != null) {
				responseString = execute.body().string();
			}
			sendWebServiceError(responseString, requestBodyToString(request), url);
			Log.i("RequestWrapper", "response: customer add-discussion " + responseString);

			item = MainApplication.gson.fromJson(responseString, AddDiscussionResponse.class);

			if (item == null) {
				ShowErrorMessageServerDown();
				return null;
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * Loads one page of the contractor's discussion list. Each failure path clears the
	 * "ContractorDiscussion" web-service preference, so other code can tell that the last fetch
	 * did not succeed.
	 */
	public static ContractorDiscussionResponse getAllContractorDiscussionsByPageNumber(int page_number) {
		ContractorDiscussionResponse item = null;
		String jsonString = "";
		String url = null;
		FormBody formBody = null;
		try {
			url = FULL_PATH + "contractor-discussion-for-mobile";

			formBody = new FormBody.Builder()
					.add("access_token", MainApplication.getLoginUser().getAccess_token())
					.add("os", "android")
					.add("s3", "1")
					.add("new_number_format", "1")
					.add("page_number", "" + page_number)
					.build();
			Request request = new Request.Builder().url(url).post(formBody).build();

			Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
			// Swallowed so that an unreachable server falls into the jsonString.isEmpty() branch
			// and clears the preference.
			try {
				Response response = MainApplication.client.newCall(request).execute();
				jsonString = response.body() != null ? response.body().string() : "";
				sendWebServiceError(jsonString, requestBodyToString(request), url);
			} catch (Exception e) {
				// Do nothing
			}

			Log.i("RequestWrapper", "\n responseString: contractor-discussion-for-mobile " + jsonString);

			// This check comes before parsing, so an empty body never reaches Gson.
			if (jsonString.isEmpty()) {
				SharedPreferenceConstant.setSharedPreferenceWebService("ContractorDiscussion", false);
				ShowErrorMessageServerDown();
				return null;
			}
			item = MainApplication.gson.fromJson(jsonString, ContractorDiscussionResponse.class);
			if (item == null) {
				SharedPreferenceConstant.setSharedPreferenceWebService("ContractorDiscussion", false);
				ShowErrorMessageServerDown();
				return null;
			}

			if (!item.getAuthrezed()) {
				MsgWrapper.showNotAuthorizedDialog();
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
			SharedPreferenceConstant.setSharedPreferenceWebService("ContractorDiscussion", false);
		}
		return item;
	}

	/**
	 * Adds a booking discussion entry, which may be text or audio. When files_paths_audio is
	 * non-null, the text message is omitted and the audio list is sent as files_path.
	 */
	public static AddDiscussionResponse addDiscussion(int id, String type, BookingDiscussionResultObject booking_discussion_result, JSONArray files_path, JSONArray files_paths_audio) {

		AddDiscussionResponse restResponse = null;

		String responseString = "";
		String url = null;
		FormBody formBody = null;

		url = FULL_PATH + "add-discussion";

		try {
			FormBody.Builder formBuilder = new FormBody.Builder()
					.add("access_token", MainApplication.getLoginUser().getAccess_token())
					.add("id", "" + id)
					.add("type", "" + type)
					.add("notify_customer", "" + booking_discussion_result.isNotifyCustomer())
					.add("os", "android")
					.add("s3", "1")
					.add("new_number_format", "1");

			if (files_paths_audio == null) {
				formBuilder.add("discussion", "" + Utils.fixRequestObjects(booking_discussion_result.getUser_message()))
						.add("files_path", "" + files_path);
			} else {
				formBuilder.add("is_audio", "1");
				formBuilder.add("files_path", "" + files_paths_audio);
			}

			formBody = formBuilder.build();
			Request request = new Request.Builder()
					.url(url)
					.post(formBody)
					.build();

			Log.i("RequestWrapper", "Request " + request + "\n " + requestBodyToString(request));
			try {
				Response execute = MainApplication.client.newCall(request).execute();
				responseString = execute.body() != null ? execute.body().string() : "";
				sendWebServiceError(responseString, requestBodyToString(request), url);
			} catch (Exception e) {

			}

			Log.i("RequestWrapper", " responseString add-discussion " + responseString);
			// Gson returns null for "", but the empty check below returns before restResponse is
			// dereferenced.
			restResponse = MainApplication.gson.fromJson(responseString, AddDiscussionResponse.class);

			if (responseString.isEmpty()) {
				ShowErrorMessageServerDown();
				return null;
			}

			if (!restResponse.getAuthrezed()) {
				MsgWrapper.showNotAuthorizedDialog();
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
		return restResponse;
	}

	/**
	 * Reply by the logged-in user to a booking discussion thread. notify_customer is always "1"
	 * here.
	 */
	public static AddReplyBookingDiscussion addReplyDiscussion(int booking_id, String parent_id, String discussion_type, String message_reply) {
		AddReplyBookingDiscussion item = null;
		String responseString = "";
		String url = null;
		FormBody formBody = null;
		url = FULL_PATH + "add-discussion";

		try {
			FormBody.Builder formBuilder = new FormBody.Builder()
					.add("access_token", MainApplication.getLoginUser().getAccess_token())
					.add("id", "" + booking_id)
					.add("parent_id", parent_id)
					.add("type", "" + discussion_type)
					.add("notify_customer", "1")
					.add("discussion", Utils.fixRequestObjects("" + message_reply))
					.add("os", "android")
					.add("s3", "1")
					.add("new_number_format", "1");

			formBody = formBuilder.build();
			Request request = new Request.Builder()
					.url(url)
					.post(formBody)
					.build();
			Log.i("RequestWrapper", "request" + request + "\n " + requestBodyToString(request));
			Response execute = MainApplication.client.newCall(request).execute();
			responseString = execute.body() != null ? execute.body().string() : "";
			sendWebServiceError(responseString, requestBodyToString(request), url);
			Log.i("RequestWrapper", " responseString Replies add-discussion " + responseString);
			// The parse runs before the empty check; an empty body gives a null item, and the
			// method returns null before the flag is read.
			item = MainApplication.gson.fromJson(responseString, AddReplyBookingDiscussion.class);

			if (responseString.isEmpty()) {
				ShowErrorMessageServerDown();
				return null;
			}

			if (!item.getAuthrezed()) {
				MsgWrapper.showNotAuthorizedDialog();
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Customer overload of the reply. The message passes through CustomerUtils.fixRequestObjects
	 * instead of Utils, and a null parent_id is sent as the text "null".
	 */
	public static AddReplyBookingDiscussion addReplyDiscussion(String access_token, int customer_id, int booking_id, String parent_id, String discussion_type, String message_reply) {
		AddReplyBookingDiscussion item = null;

		String responseString = "";
		String url = null;
		FormBody formBody = null;

		url = FULL_PATH + "add-discussion";

		try {
			FormBody.Builder formBuilder = new FormBody.Builder()
					.add("user_role", "customer")
					.add("access_token", access_token)
					.add("customer_id", "" + customer_id)
					.add("id", "" + booking_id)
					.add("parent_id", "" + parent_id)
					.add("type", "" + discussion_type)
					.add("notify_customer", "1")
					.add("discussion", CustomerUtils.fixRequestObjects("" + message_reply))
					.add("os", "android")
					.add("s3", "1")
					.add("new_number_format", "1");

			formBody = formBuilder.build();
			Request request = new Request.Builder()
					.url(url)
					.post(formBody)
					.build();

			Log.i("RequestWrapper", "request" + request + "\n " + requestBodyToString(request));
			Response execute = MainApplication.client.newCall(request).execute();
			responseString = execute.body() != null ? execute.body().string() : "";
			sendWebServiceError(responseString, requestBodyToString(request), url);
			Log.i("RequestWrapper", " responseString Replies add-discussion " + responseString);
			// No authorisation check is made on the customer path; the caller receives the parsed
			// item as is.
			item = MainApplication.gson.fromJson(responseString, AddReplyBookingDiscussion.class);
			if (responseString.isEmpty()) {
				ShowErrorMessageServerDown();
				return null;
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
		return item;
	}




    /**
     * Posts a customer message on a booking discussion, either text or audio. Blocks on the
     * network, so it must run off the Android main thread. Returns null when the body is empty,
     * and also when the parse or the call throws.
     */
    public static AddDiscussionResponse addDiscussionCustomer(int id ,int customerID, String accessToken,
                                                              BookingDiscussionResultObject bookingDiscussion, JSONArray filesPath, String type, JSONArray audioPath) {
        String responseString="";
        String urlAddAnswerRequest = FULL_PATH + "add-discussion";
        AddDiscussionResponse addDiscussionResponse = null;
        try {

            // Fixed flags sent with every customer discussion post. "new_number_format" and "s3"
            // go as the literal "1", as in the other endpoints here.
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("id", id+"")
                    .add("type", type)
                    .add("user_role", "customer")
                    .add("access_token", accessToken)
                    .add("customer_id", customerID+"")
                    .add("os","android")
                    .add("s3", "1")
                    .add("new_number_format", "1");

            // A null audioPath selects a text post. Any non-null array, even an empty one, selects
            // an audio post and the text message is not sent.
            if (audioPath == null) {
                // String concatenation turns a null result into the literal text "null", so the
                // field is always present.
                formBuilder.add("discussion", ""+ CustomerUtils.fixRequestObjects(bookingDiscussion.getUser_message()));
                // The array is sent as its JSON text, e.g. ["a.jpg","b.jpg"]. A null filesPath is
                // sent as the text "null".
                formBuilder.add("files_path", ""+filesPath);
            }
            else {
                // An audio post still sends a discussion field, filled with a single space rather
                // than the user's text.
                formBuilder.add("discussion", " ");
                formBuilder.add("is_audio", "1");
                // Audio files travel in the same files_path field as attachments; is_audio tells
                // the two apart.
                formBuilder.add("files_path", "" + audioPath);
            }

            FormBody body = formBuilder.build();
            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();
            // The logged line holds the access token in plain text, since it is part of the form
            // body.
            Log.i("RequestWrapper", "request "+ request +"\n "+requestBodyToString(request));
            // execute() is synchronous and throws IOException on network failure. The outer catch
            // records that and the method returns null.
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                // A response body can be read only once. Every later step uses this string, never
                // the Response.
                responseString = response.body().string();

            }

            // Reports the raw response together with the request body and URL, before any parsing.
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);


            Log.i("RequestWrapper", " responseString: Customer add-discussion" + responseString);

            // Parsing runs before the empty check. Gson yields null for an empty string, so an
            // empty body falls through to the return below rather than throwing.
            addDiscussionResponse = MainApplication.gson.fromJson(responseString, AddDiscussionResponse.class);
            // An empty body is treated as the server being down. The user sees that message and
            // the caller gets null.
            if(responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;

            }

        } catch (Exception ex) {
            // Every failure, including a malformed JSON body, is recorded and swallowed. The
            // caller sees only null.
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return addDiscussionResponse;
    }


    /**
     * Deletes a discussion entry. The caller fills the builder with the entry's fields, and this
     * method appends the token and flags. Builders only append, so passing the same builder twice
     * would send duplicate fields.
     */
    public static DeleteDiscussionResponse deleteDiscussion(FormBody.Builder formBuilder) {
        String responseString = "";
        String urlAddAnswerRequest = FULL_PATH + "delete-discussion";
        DeleteDiscussionResponse deleteDiscussionResponse=null;
        try {
            // Throws NullPointerException when no user is logged in. The catch turns that into a
            // null return without any dialog.
            formBuilder.add("access_token", MainApplication.getLoginUser().getAccess_token());
            formBuilder.add("os", "android").add("s3","1");
            FormBody body = formBuilder.build();
            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            Log.i("RequestWrapper", "Request: " + request +"\n "+requestBodyToString(request));
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);
            // The body is normalised before parsing. An empty or unparsable result reaches the
            // null check below.
            responseString=Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString delete-discussion " + responseString);

            deleteDiscussionResponse = MainApplication.gson.fromJson(responseString, DeleteDiscussionResponse.class);
            // Null here covers an empty body. The server-down message is shown and the caller gets
            // null.
            if (deleteDiscussionResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

            // An unauthorised reply is still returned to the caller after the dialog, so callers
            // must check the flag themselves.
            if (!deleteDiscussionResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return deleteDiscussionResponse;
    }



    /**
     * Loads all discussions for the logged-in contractor. Returns null when nobody is logged in,
     * and then no message is shown.
     */
    public static DiscussionByContractorResponse getAllDiscussionByContractor() {
        String responseString = "";
        String urlAddAnswerRequest = FULL_PATH + "get-all-discussion-by-contractor";
        DiscussionByContractorResponse getAllDiscussionByContractorResponse=null;

        try {
            if(MainApplication.getLoginUser()!=null) {

                FormBody body = new FormBody.Builder()
                        .add("access_token", MainApplication.getLoginUser().getAccess_token())
                        .add("os", "android").add("s3", "1")
                        .add("new_number_format", "1")
                        .build();
                Request request = new Request.Builder()
                        .url(urlAddAnswerRequest)
                        .post(body)
                        .build();
                Log.i("RequestWrapper", "request"+ request + "\n " + requestBodyToString(request));

                // Network errors are swallowed here on purpose. responseString stays empty, and
                // the check below turns that into the server-down message instead of a crash
                // report.
                try {
                    final Response response = MainApplication.client.newCall(request).execute();
                    if (response.body() != null) {
                        responseString = response.body().string();
                    }
                    sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);

                } catch (Exception ignore) {
                }
                Log.i("RequestWrapper", "responseString get-all-discussion-by-contractor " + responseString);
                // The empty check runs before parsing, so a failed call never reaches Gson.
                if (responseString.isEmpty()) {
                    ShowErrorMessageServerDown();
                    return null;
                }


                getAllDiscussionByContractorResponse= MainApplication.gson.fromJson(responseString, DiscussionByContractorResponse.class);

                if(getAllDiscussionByContractorResponse==null) {
                    ShowErrorMessageServerDown();
                    return null;
                }

                // An unauthorised reply shows the dialog and is still returned.
                if(!getAllDiscussionByContractorResponse.isAuthrezed()) {
                    MsgWrapper.showNotAuthorizedDialog();
                }

            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return getAllDiscussionByContractorResponse;
    }


    /**
     * Tells the customer the contractor's estimated arrival for a booking. "offline" is sent as
     * given, so the caller supplies the 0 or 1 the server expects.
     */
    public static MsgResponse postContractorLocationToCustomer(int bookingId, String  msgType, String  time, int offline, boolean isBase, int visitId) {
        String responseString = "";
        String urlAddAnswerRequest = FULL_PATH + "inform-customer-contractor-location";
        MsgResponse postContractorLocationObj = null;
        try {

            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("booking_id", "" + bookingId)
                    .add("msg_type", "" + msgType)
                    .add("estimated_time_arrival", "" + time)
                    .add("offline_sms", "" + offline)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1");
            // A base booking always sends visit_id 0, whatever visitId holds. Only non-base calls
            // use visitId. For example, (isBase=false, visitId=42) sends is_base=0 and
            // visit_id=42.
            if (isBase) {
                formBuilder.add("is_base", "1");
                formBuilder.add("visit_id", "0");
            }
            else {
                formBuilder.add("is_base", "0");
                formBuilder.add("visit_id", ""+ visitId);
            }

            FormBody body = formBuilder.build();
            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "request"+ request + "\n " + requestBodyToString(request));


            // As in the discussion list, transport errors leave responseString empty and surface
            // as the server-down message rather than an exception.
            try {
                final Response response = MainApplication.client.newCall(request).execute();
                if (response.body() != null) {
                    responseString = response.body().string();
                }
                sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);

            } catch (Exception ignore) {
            }
            Log.i("RequestWrapper", "responseString inform-customer-contractor-location " + responseString);
            if (responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            // This reply has no authorisation check, unlike most endpoints in this class.
            postContractorLocationObj= MainApplication.gson.fromJson(responseString, MsgResponse.class);
            if(postContractorLocationObj==null) {
                ShowErrorMessageServerDown();
                return null;
            }

        }  catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return postContractorLocationObj;
    }


    /**
     * Saves business details from the caller's builder with the token and flags appended. The
     * builder is consumed, so a fresh one is needed per call.
     */
    public static MsgTypeResponse EditBusinessInfo(FormBody.Builder formBuilder) {
        MsgTypeResponse editBusinessInfoResponse = null;
        try {
            String responseString = "";
            String urlAddAnswerRequest = FULL_PATH + "edit-business-info";
            FormBody body = formBuilder
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3","1")
                    .add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            Log.i("RequestWrapper", "Response edit-business-info "+responseString);
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);
            // Normalised before parsing, like the other edit endpoints. An empty reply ends as
            // null through the check below.
            responseString = Utils.fixResponseObjects(responseString);


            editBusinessInfoResponse = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);
            if (editBusinessInfoResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

            if (!editBusinessInfoResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return editBusinessInfoResponse;
    }

    /**
     * Saves bank details. The form body, including the token, is written to the log.
     */
    public static MsgTypeResponse EditBankInfo(FormBody.Builder formBuilder) {
        MsgTypeResponse editBankInfoResponse=null;
        String responseString="";
        try {
            String urlAddAnswerRequest = FULL_PATH + "edit-bank-info";
            FormBody body = formBuilder
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();
            // Sends before logging, so a network failure skips the request log line entirely.
            Response response = MainApplication.client.newCall(request).execute();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            if (response.body() != null) {
                responseString = response.body().string();
            }

            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);

            Log.i("RequestWrapper", "Response edit-bank-info "+responseString);
            responseString = Utils.fixResponseObjects(responseString);
            editBankInfoResponse = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);
            if (editBankInfoResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!editBankInfoResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return editBankInfoResponse;
    }

    /**
     * Adds or edits a licence. Unlike the business and bank edits, "new_number_format" is not
     * appended here.
     */
    public static AddEditLicenceResponse addEditContractorLicence(FormBody.Builder formBuilder) {
        AddEditLicenceResponse addEditLicenceResponse = null;

        try {
            String responseString = "";
            String urlAddAnswerRequest = FULL_PATH + "add-edit-contractor-licence";
            formBuilder .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3","1");
            FormBody body = formBuilder.build();

            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                responseString = response.body().string();

            }
            Log.i("RequestWrapper", "Response add-edit-contractor-licence "+ responseString);
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);
            responseString = Utils.fixResponseObjects(responseString);

            addEditLicenceResponse = MainApplication.gson.fromJson(responseString, AddEditLicenceResponse.class);
            if (addEditLicenceResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!addEditLicenceResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return addEditLicenceResponse;
    }


    /**
     * Adds or edits an insurance record. It uses the same appended flags as the licence call,
     * without "new_number_format".
     */
    public static AddEditInsuransResponse addEditContractorInsurance(FormBody.Builder formBuilder) {
        AddEditInsuransResponse addEditInsuranceResponse = null;
        try {
            String responseString = "";
            String urlAddAnswerRequest = FULL_PATH + "add-edit-contractor-insurance";
            FormBody body = formBuilder .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3","1")
                    .build();
            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);


            Log.i("RequestWrapper", "Response add-edit-contractor-insurance "+responseString);
            responseString = Utils.fixResponseObjects(responseString);

            addEditInsuranceResponse = MainApplication.gson.fromJson(responseString, AddEditInsuransResponse.class);


            if (addEditInsuranceResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!addEditInsuranceResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return addEditInsuranceResponse;
    }



    /**
     * Deletes one licence by id. The id is sent as its decimal text, e.g. 17 becomes "17".
     */
    public static MsgTypeResponse deleteContractorLicence(int licenceId) {
        String responseString="";
        MsgTypeResponse deleteLicenceResponse=null;
        try {
            String urlAddAnswerRequest = FULL_PATH + "delete-licence";

            FormBody body = new FormBody.Builder().add("licence_id", ""+licenceId)
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3", "1")
                    .add("new_number_format","1")
                    .build();

            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            Log.i("RequestWrapper", "Response delete-licence "+responseString);
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);

            responseString = Utils.fixResponseObjects(responseString);


            deleteLicenceResponse = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);
            if (deleteLicenceResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!deleteLicenceResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return deleteLicenceResponse;
    }



    /**
     * Changes who can see a discussion entry. The caller's builder carries the entry and its
     * visibility settings.
     */
    public static MsgTypeResponse editDiscussionVisibility(FormBody.Builder formBuilder) {
        MsgTypeResponse editVisibilityResponse = null;
        String responseString = "";
        try {

            String urlAddAnswerRequest = FULL_PATH + "edit-discussion-visibility";

            FormBody body = formBuilder .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3", "1")
                    .add("new_number_format","1")
                    .build();

            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request +"\n "+requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            Log.i("RequestWrapper", "Response edit-discussion-visibility "+responseString);

            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);

            responseString = Utils.fixResponseObjects(responseString);

            editVisibilityResponse = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);
            if (editVisibilityResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!editVisibilityResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }


        }catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            }

        return editVisibilityResponse;
    }


    /**
     * Sends already-uploaded photo paths as JSON text, e.g. ["p.jpg"]. A null array is sent as
     * "null".
     */
    public static MsgTypeResponse uploadContractorPhoto(JSONArray filesPath) {
        MsgTypeResponse uploadContractorPhotoResponse = null;
        String responseString = "";
        try {

            String urlAddAnswerRequest = FULL_PATH + "upload-contractor-photo";

            FormBody body = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3", "1")
                    .add("files_path", ""+filesPath)
                    .build();

            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                responseString = response.body().string();
            }
            Log.i("RequestWrapper", "Response upload-contractor-photo "+responseString);
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);

            // Unlike most calls here, the empty body is checked before parsing and returns null at
            // once.
            if (responseString.isEmpty()) {
                sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);
                ShowErrorMessageServerDown();
                return null;
            }

            uploadContractorPhotoResponse = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);
            if (uploadContractorPhotoResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

            if (!uploadContractorPhotoResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
            // Any exception returns null here, even one thrown after a parse. The other methods
            // instead return whatever had been parsed by then.
            return null;
        }

        return uploadContractorPhotoResponse;
    }

    /**
     * Changes a complaint's status. "return_merged_visits" asks the server for the merged visit
     * list in the reply, as with the schedule calls below.
     */
    public static MsgResponse changeComplaintStatus(FormBody.Builder formBuilder) {
        MsgResponse changeComplaintStatusResponse = null;
        try {

            String responseString = "";
            String urlAddAnswerRequest = FULL_PATH + "change-complaint-status";
            FormBody body = formBuilder
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3", "1").add("new_number_format","1").add("return_merged_visits", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();

            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                responseString = response.body().string();
            }
            Log.i("RequestWrapper", "Response change-complaint-status "+responseString);
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);
            responseString = Utils.fixResponseObjects(responseString);

            changeComplaintStatusResponse = MainApplication.gson.fromJson(responseString, MsgResponse.class);
            if (changeComplaintStatusResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

            // An unauthorised reply shows the dialog and is still returned.
            if (!changeComplaintStatusResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return changeComplaintStatusResponse;
    }


    /**
     * Schedules a visit for a complaint. It uses the same appended flags as add-scheduled-visit
     * and edit-scheduled-visit, and the same response type.
     */
    public static AddEditScheduledVisitResponse addScheduleForComplaint(FormBody.Builder formBuilder) {
        AddEditScheduledVisitResponse addScheduledVisitResponse = null;
        try {
            String responseString = "";
            String urlAddAnswerRequest = FULL_PATH + "add-schedule-for-complaint";
            FormBody body = formBuilder .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3", "1").add("new_number_format","1").add("return_merged_visits", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();

            // The body text is built once for the log. The error report below builds it again from
            // the same request.
            String requestBody = requestBodyToString(request);
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBody);
            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                responseString = response.body().string();
            }

            Log.i("RequestWrapper", "Response add-schedule-for-complaint "+ responseString);
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);
            responseString = Utils.fixResponseObjects(responseString);

            addScheduledVisitResponse = MainApplication.gson.fromJson(responseString, AddEditScheduledVisitResponse.class);
            if (addScheduledVisitResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!addScheduledVisitResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return addScheduledVisitResponse;
    }

    /**
     * Adds a scheduled visit from the caller's builder. The returned response may carry the merged
     * visits requested by the flag.
     */
    public static AddEditScheduledVisitResponse addScheduledVisit(FormBody.Builder formBuilder) {
        AddEditScheduledVisitResponse addScheduledVisitResponse = null;
        try {
            String responseString = "";
            String urlAddAnswerRequest = FULL_PATH + "add-scheduled-visit";
            FormBody body = formBuilder .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3", "1").add("new_number_format","1").add("return_merged_visits", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();

            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);

            Log.i("RequestWrapper", "Response add-scheduled-visit "+responseString);
            responseString = Utils.fixResponseObjects(responseString);

            addScheduledVisitResponse = MainApplication.gson.fromJson(responseString, AddEditScheduledVisitResponse.class);
            if (addScheduledVisitResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!addScheduledVisitResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return addScheduledVisitResponse;
    }


    /**
     * Edits a scheduled visit. The caller's builder must identify the visit, because this method
     * appends only the token and flags.
     */
    public static AddEditScheduledVisitResponse editScheduledVisit(FormBody.Builder formBuilder) {
        AddEditScheduledVisitResponse editScheduledVisitResponse = null;
        try {
            String responseString = "";
            String urlAddAnswerRequest = FULL_PATH + "edit-scheduled-visit";
            FormBody body = formBuilder .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3", "1").add("new_number_format","1").add("return_merged_visits", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);

            Log.i("RequestWrapper", "Response edit-scheduled-visit "+responseString);
            responseString = Utils.fixResponseObjects(responseString);

            editScheduledVisitResponse = MainApplication.gson.fromJson(responseString, AddEditScheduledVisitResponse.class);
            if (editScheduledVisitResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!editScheduledVisitResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return editScheduledVisitResponse;
    }


    /**
     * Declines a scheduled visit. It returns null when the body is empty or unparseable. If the
     * server marks the call as not authorised, the dialog is shown but the parsed response is
     * still returned.
     */
    public static DeclineVisitResponse declineScheduledVisit(FormBody.Builder formBuilder){
        Request request;
        Response response;
        DeclineVisitResponse responseObject = null;
        try {
            String url = FULL_PATH + "decline-scheduled-visit";
            RequestBody requestBody = formBuilder
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("return_merged_visits", "1")
                    .build();

            request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            response = MainApplication.client.newCall(request).execute();
            // The request is logged only after execute() returns, so a call that throws is never
            // logged here.
            Log.i("RequestWrapper", "Request: "+ request +"\n "+ requestBodyToString(request));
            String json = "";
            if (response.body() != null) {
                json = response.body().string();
            }
            // The raw body is reported before fixResponseObjects rewrites it.
            sendWebServiceError(json,requestBodyToString(request),url);
            Log.i("RequestWrapper","response: decline-scheduled-visit "+ json);
            json =  Utils.fixResponseObjects(json);
            if(json == null || json.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            responseObject = MainApplication.gson.fromJson(json, DeclineVisitResponse.class);
            if(responseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }else if(!responseObject.getAuthrezed()){
                MsgWrapper.showNotAuthorizedDialog();
            }
            // Once no booking day for today has a pending action, location tracking is stopped.
            // This depends on sLastActivity being set.
            List<BookingMultipleDays> listToday = BookingMultipleDays.getTodayDatesWithAction();
            if(listToday == null || listToday.isEmpty()) {
                Intent serviceIntent = new Intent(MainApplication.sLastActivity, TrackingServiceNew.class);
                MainApplication.sLastActivity.stopService(serviceIntent);
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);e.printStackTrace();
        }

        return responseObject;
    }

    /**
     * Deletes the profile avatar. It has the same null and authorisation handling as
     * declineScheduledVisit, but without return_merged_visits.
     */
    public static MsgTypeResponse deleteProfileAvatar(){
        Request request;
        Response response;
        MsgTypeResponse responseObject = null;
        try {
            String url = FULL_PATH + "delete-profile-avatar";
            RequestBody requestBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            response = MainApplication.client.newCall(request).execute();
            Log.i("RequestWrapper", "Request: "+ request +"\n "+ requestBodyToString(request));
            String json = "";
            if (response.body() != null) {
                json = response.body().string();
            }
            sendWebServiceError(json,requestBodyToString(request),url);
            Log.i("RequestWrapper","response: delete-profile-avatar "+ json);
            json =  Utils.fixResponseObjects(json);
            if(json == null || json.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            responseObject = MainApplication.gson.fromJson(json, MsgTypeResponse.class);
            if(responseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }else if(!responseObject.isAuthrezed()){
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);e.printStackTrace();
        }

        return responseObject;
    }


    /**
     * Saves a booking through save-service. The caller's builder gets the shared fields appended,
     * so a caller adding the same names produces duplicate form fields. If IsSuccess is true,
     * Result comes from "Msg". If it is false, Result comes from "old_booking" and the raw "Msg"
     * object is kept for the caller. Service products are read from the whole response in both
     * cases.
     */
    public static SaveBookingOFResponse addEditDeleteBookingAndroid(FormBody.Builder formBuilder){
        Request request;
        Response response;
        SaveBookingOFResponse responseObject = null;
        try {
            String url = FULL_PATH + "save-service";

            RequestBody requestBody = formBuilder
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("return_merged_visits", "1")
                    .build();

            request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            // Here the body is rendered before execute(), so the request is logged even if the
            // call throws.
            String logRequestBody = requestBodyToString(request);

            Log.i("RequestWrapper", "Request: " + request + "\n " + logRequestBody);
            response = MainApplication.client.newCall(request).execute();
            String json = "";
            if (response.body() != null) {
                json = response.body().string();
            }
            sendWebServiceError(json, requestBodyToString(request), url);
            Log.i("RequestWrapper", " response: save-service " + json);
            json = Utils.fixResponseObjects(json);
            if(json == null || json.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }else {
                // JSONObject.getBoolean and getJSONObject throw when a key is missing. The catch
                // below then returns the object built so far, for example with only IsSuccess set.
                JSONObject jsonObject = new JSONObject(json);
                responseObject = new SaveBookingOFResponse();
                responseObject.setIsSuccess(jsonObject.getBoolean("IsSuccess"));
                if(jsonObject.getBoolean("IsSuccess")) {
                    JSONObject msgObject = jsonObject.getJSONObject("Msg");
                    responseObject.setResult(MainApplication.gson.fromJson(msgObject.toString(),
                            SaveBookingOFResponse.Result.class));
                    // This parses the full response a second time with Gson, only to pick up
                    // service_products.
                    responseObject.setService_products(MainApplication.gson.fromJson(json,SaveBookingOFResponse.class).getService_products());
                }else{
                    JSONObject msgObject = jsonObject.getJSONObject("Msg");
                    // On failure the server is expected to send the booking as it was before the
                    // edit. That is returned as Result, so the caller can restore it.
                    JSONObject lastBookingObject = jsonObject.getJSONObject("old_booking");

                    responseObject.setResult(MainApplication.gson.fromJson(lastBookingObject.toString(),
                            SaveBookingOFResponse.Result.class));


                    responseObject.setMsgObject(msgObject);
                    responseObject.setService_products(MainApplication.gson.fromJson(json,SaveBookingOFResponse.class).getService_products());

                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);e.printStackTrace();
        }

        return responseObject;
    }

    /**
     * Same contract as save-service, but without old_booking or service products. A failed save
     * only carries the "Msg" object.
     */
    public static SaveBookingOFResponse saveEditedDeletedAddressBookingAndroid(FormBody.Builder formBuilder){
        Request request;
        Response response;
        SaveBookingOFResponse responseObject = null;
        try {
            String url = FULL_PATH + "save-address-changes";

            RequestBody requestBody = formBuilder
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("return_merged_visits", "1")
                    .build();

            request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            String logRequestBody = requestBodyToString(request);

            Log.i("RequestWrapper", "Request: " + request + "\n " + logRequestBody);
            response = MainApplication.client.newCall(request).execute();
            String json = "";
            if (response.body() != null) {
                json = response.body().string();
            }
            sendWebServiceError(json, requestBodyToString(request), url);
            Log.i("RequestWrapper", " response: save-address-changes " + json);
            json = Utils.fixResponseObjects(json);
            // Parse errors are caught here, so a half-filled responseObject is still returned
            // instead of null.
            try{
                if(json == null || json.isEmpty()) {
                    ShowErrorMessageServerDown();
                    return null;
                }else {
                    JSONObject jsonObject = new JSONObject(json);
                    responseObject = new SaveBookingOFResponse();
                    responseObject.setIsSuccess(jsonObject.getBoolean("IsSuccess"));
                    if (jsonObject.getBoolean("IsSuccess")) {
                        JSONObject msgObject = jsonObject.getJSONObject("Msg");
                        responseObject.setResult(MainApplication.gson.fromJson(msgObject.toString(),
                                SaveBookingOFResponse.Result.class));
                    } else {
                        JSONObject msgObject = jsonObject.getJSONObject("Msg");
                        responseObject.setMsgObject(msgObject);
                    }
                }
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);e.printStackTrace();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);e.printStackTrace();
        }

        return responseObject;
    }

    /**
     * Sends a booking status update and returns null while offline. On success or failure it
     * mirrors the IsSuccess and "Msg" handling of save-address-changes.
     */
    public static SaveBookingOFResponse sendBookingStatus(FormBody.Builder formBuilder) {
        Request request;
        Response response;
        SaveBookingOFResponse responseObject = null;
        try {
            String url = FULL_PATH + "update-booking-status";
            // The connectivity check comes before the body is built, so no token is read and no
            // request is made when offline. "Sync DONE" is logged on this path too.
            if(!MainApplication.isConnected){
                MsgWrapper.MsgInternetIsOffline();
                Log.i("RequestWrapper","Sync DONE");
                return responseObject;
            }
            RequestBody requestBody = formBuilder
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("return_merged_visits", "1")
                    .build();

            request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            String logRequestBody = requestBodyToString(request);

            Log.i("RequestWrapper", "Request: " + request + "\n " + logRequestBody);
            response = MainApplication.client.newCall(request).execute();
            String json = "";
            if (response.body() != null) {
                json = response.body().string();
            }
            sendWebServiceError(json, requestBodyToString(request), url);
            Log.i("RequestWrapper", " response: update-booking-status " + json);
            json = Utils.fixResponseObjects(json);
            try{
                if(json == null || json.isEmpty()) {
                    ShowErrorMessageServerDown();
                    return null;
                }else {
                    JSONObject jsonObject = new JSONObject(json);
                    responseObject = new SaveBookingOFResponse();
                    responseObject.setIsSuccess(jsonObject.getBoolean("IsSuccess"));
                    if(jsonObject.getBoolean("IsSuccess")) {
                        JSONObject msgObject = jsonObject.getJSONObject("Msg");
                        responseObject.setResult(MainApplication.gson.fromJson(msgObject.toString(),
                                SaveBookingOFResponse.Result.class));
                    }else{
                        JSONObject msgObject = jsonObject.getJSONObject("Msg");
                        responseObject.setMsgObject(msgObject);
                    }
                }
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);e.printStackTrace();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);e.printStackTrace();
            // On any outer exception this returns whatever was built so far and skips the final
            // log line.
            return responseObject;
        }

        Log.i("RequestWrapper","Sync DONE");
        return responseObject;
    }

    /**
     * Adds or edits a customer contact with check_validation set. Unlike the other calls, there is
     * no authorisation check on the result.
     */
    public static AddEditCustomerContactResponse addEditCustomerContact(FormBody.Builder formBuilder){
        Request request;
        Response response;
        AddEditCustomerContactResponse responseObject = null;
        try {
            String url = FULL_PATH + "add-edit-customer-contact";

            RequestBody requestBody = formBuilder
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("check_validation", "1")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("return_merged_visits", "1")
                    .build();

            request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            response = MainApplication.client.newCall(request).execute();
            String json = "";
            if (response.body() != null) {
                json = response.body().string();
            }
            Log.i("RequestWrapper", " response: add-edit-customer-contact " + json);
            sendWebServiceError(json, requestBodyToString(request), url);
            json =  Utils.fixResponseObjects(json);
            if(json == null || json.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            responseObject = MainApplication.gson.fromJson(json, AddEditCustomerContactResponse.class);
            if(responseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);e.printStackTrace();
        }

        return responseObject;
    }

    /**
     * Deletes a contact by id. It returns null on an empty or unparseable body and shows the
     * authorisation dialog when the server rejects the token.
     */
    public static MsgTypeResponse deleteCustomerContact(int contactId){
        Request request;
        Response response;
        String json = "";
        MsgTypeResponse responseObject = null;
        try {
            String url = FULL_PATH + "delete-customer-contact";
            RequestBody requestBody = new FormBody.Builder()
                    .add("contact_id", contactId+"")
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("return_merged_visits", "1")
                    .build();

            request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            Log.i("RequestWrapper", "Request: "+ request +"\n "+ requestBodyToString(request));

            response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                json = response.body().string();
            }
            sendWebServiceError(json,requestBodyToString(request),url);
            Log.i("RequestWrapper"," response: delete-customer-contact "+ json);
            json =  Utils.fixResponseObjects(json);
            if(json == null || json.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            responseObject = MainApplication.gson.fromJson(json, MsgTypeResponse.class);
            if(responseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }
            else if(!responseObject.isAuthrezed()){
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);e.printStackTrace();
        }


        return responseObject;
    }

    /**
     * Returns the raw customer-login body instead of a parsed object. It returns null only when
     * the body is absent or empty. After an exception it returns whatever json held at that point.
     */
    public static String getCustomerLoginReturnStringResponce(String customerContact, String bookingNum){
        Request request;
        Response response = null;
        // The "" start matters: with no response body this stays empty and leads to the
        // server-down path below.
        String json = "";
        try {
            String url = FULL_PATH + "customer-login";
            RequestBody requestBody = new FormBody.Builder()
                    .add("customer_contact", customerContact)
                    .add("use_default_payment_type", "1")
                    .add("booking_num", bookingNum)
                    .add("new_version_linking_services_visit", "1")
                    .add("return_merged_visits", "1")
                    .add("company_id", Constants.COMPANY_ID)
                    .add("uuid", Utils.getUDID(MainApplication.sContext))
                    .add("appname", Utils.getAppName())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("appversion", Utils.getAppVersion()+"")
                    .add("deviceuid", Utils.getUDID(MainApplication.sContext))
                    .add("devicemodel", Utils.getDeviceModel())
                    .add("devicename", Utils.getDeviceName())
                    .add("devicetoken", SharedPreferenceConstant.getSharedPreferenceFCMRegistrationID())
                    .add("deviceversion", Utils.getDeviceAndroidVersion())
                    .add("pushbadge", "1")
                    .add("pushalert", "1")
                    .add("pushsound", "1")
                    .add("useFCM", "1")
                    .add("from_app", "1")
                    .build();

            request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            String logRequestBody = requestBodyToString(request);
            Log.i("RequestWrapper", "Request: "+ request +"\n "+ logRequestBody);
            response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                json = response.body().string();
                Log.i("RequestWrapper"," response: customer-login "+ json);
                // The body is only normalised when it exists, so the error report gets the
                // normalised text, unlike the other calls.
                json =  Utils.fixResponseObjects(json);
            }
            sendWebServiceError(json,requestBodyToString(request),url);

            try{
                if(json == null || json.isEmpty()) {
                    ShowErrorMessageServerDown();
                    return null;
                }
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);e.printStackTrace();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);e.printStackTrace();
        }


        return json;
    }

    /**
     * Stores a card for a customer using the given token rather than the logged-in user's token.
     * It returns null on an empty or unparseable body.
     */
    public static AddCustomerBillingResponse getAddCustomerBillingInfo(int customerId, String cardName, String cardNumber, String cardCVN, String expiryDate, String cardTitle, String businessName, String accessToken, String isLoggedIn, String cardType){
        Request request;
        Response response;
        String json = "";
        AddCustomerBillingResponse responseObject = null;
        try {
            String url = FULL_PATH + "add-customer-billing-info";
            RequestBody requestBody = new FormBody.Builder()
                    .add("access_token", accessToken)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("card_title", cardTitle)
                    .add("business_name", businessName)
                    .add("customer_id", customerId + "")
                    .add("card_name", cardName)
                    .add("EWAY_CARDNUMBER", cardNumber)
                    .add("EWAY_CARDCVN", cardCVN)
                    .add("expiry_date", expiryDate)
                    .add("is_logged_in", isLoggedIn)
                    .add("card_type", "" + cardType)
                    .add("user_role", "customer")
                    .add("company_id", Constants.COMPANY_ID)
                    .build();

            request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            // The body holds card data, so only the request line is logged and reported
            Log.i("RequestWrapper", "Request: "+ request);
            response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                json = response.body().string();
            }

            // Only the request line is passed to the error report, consistent with keeping card
            // fields out of logs.
            sendWebServiceError(json,request.toString(),url);
            Log.i("RequestWrapper"," response: add-customer-billing-info "+ json);
            json =  Utils.fixResponseObjects(json);
            try{
                if(json == null || json.isEmpty()) {
                    ShowErrorMessageServerDown();
                    return null;
                }else {
                    responseObject = MainApplication.gson.fromJson(json, AddCustomerBillingResponse.class);
                    if(responseObject == null){
                        ShowErrorMessageServerDown();
                        return null;
                    }
                }
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);e.printStackTrace();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);e.printStackTrace();
        }


        return responseObject;
    }





    /**
     * Reports a job status change for a visit. It returns null when there is no logged-in user or
     * token, when the body is empty, or when it cannot be parsed. Network failures are swallowed
     * and end up on the same empty-body path.
     */
    public static MsgTypeResponse getTodayScheduledVisitJobStatus(int jobStatus, boolean isBase, int visitId, int
            bookingId, String jobStatusTime, double latitude, double longitude, JSONArray answersArray, String
                                                                          Estimate_Time_To_Finish, String Estimated_Time_Arrival, int changeJobStatusToRunningLate,String timeZone) {
        // This guard runs before any form is built, so the getAccess_token() calls below cannot
        // hit a missing user here.
        if(MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getAccess_token() == null){
            return null;
        }
        Request request;
        Response response;
        String json = "";
        MsgTypeResponse responseObject = null;
        try {
            String url = FULL_PATH + "today-scheduled-visit-job-status";
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("return_merged_visits", "1")
                    .add("timezone",timeZone == null || timeZone.equalsIgnoreCase("") ? "" : timeZone)
                    .add("scheduled_visit_job_status", jobStatus + "")
                    .add("job_status_time", jobStatusTime)
                    .add("booking_id", "" + bookingId)
                    .add("lat", "" + latitude)
                    .add("lon", "" + longitude)
                    .add("answers", "" + answersArray)
                    .add("estimated_time_arrival", "" + Estimated_Time_Arrival);
            // The finish estimate is only sent for status 4. For any other status the argument is
            // ignored.
            if (jobStatus == 4)
                formBuilder.add("estimate_time_to_finish", Estimate_Time_To_Finish);
            // A base visit always reports visit_id 0 and ignores the visitId argument.
            if (isBase) {
                formBuilder.add("is_base", "1");
                formBuilder.add("visit_id", "0");
            } else {
                formBuilder.add("is_base", "0");
                formBuilder.add("visit_id", "" + visitId);
            }
            // The running-late flag is only sent when it is 0. Any other value leaves the field
            // out entirely.
            if(changeJobStatusToRunningLate == 0){
                formBuilder.add("change_job_status_to_running_late", "0");
            }

            RequestBody requestBody = formBuilder.build();

            request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            String logRequestBody = requestBodyToString(request);
            String txt = request +"\n"+ logRequestBody;
            Log.i("RequestWrapper", "Request: "+ txt);

            // The call and its error report are isolated here, so any failure leaves json as "".
            // The code below then treats that as server down and returns null.
            try{

                response = MainApplication.client.newCall(request).execute();
                if (response.body() != null) {
                    json = response.body().string();
                }
                sendWebServiceError(json,requestBodyToString(request),url);
            }catch (Exception e2){ }


            Log.i("RequestWrapper", " response: today-scheduled-visit-job-status " + json);
            json = Utils.fixResponseObjects(json);

            try{
                if(json == null || json.isEmpty()){
                    ShowErrorMessageServerDown();
                    return null;
                }
                responseObject = MainApplication.gson.fromJson(json, MsgTypeResponse.class);
                if(responseObject == null){
                    ShowErrorMessageServerDown();
                    return null;
                }
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);e.printStackTrace();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);e.printStackTrace();
        }


        return responseObject;
    }

    /**
     * Fetches one page of contractor payments. After an exception, the method returns whatever had
     * been parsed so far, which is null if parsing was never reached.
     */
    public static PaymentsToContractorResponse paymentsToContractor(int page, String fromDate) {
        String responseString = "";
        PaymentsToContractorResponse response = null;

        try {
            String url = FULL_PATH + "payments-to-contractor";

            MultipartBody.Builder paymentsToContractor = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("access_token", MainApplication.getLoginUser().getAccess_token())
                    .addFormDataPart("page_number", page + "")
                    .addFormDataPart("os", "android")
                    .addFormDataPart("s3", "1")
                    .addFormDataPart("new_number_format", "1")
                    .addFormDataPart("return_merged_visits", "1");
            // The first page is sent without a date. Later pages pass fromDate so the server can
            // continue from where the previous page ended. Page numbers of 1 or less are treated
            // as the first page.
            if(page > 1)
                paymentsToContractor.addFormDataPart("endFromDateOfThisPage", fromDate);

            MultipartBody requestBody = paymentsToContractor.build();
            Request request = new Request.Builder().url(url).post(requestBody).build();

            Log.i("RequestWrapper", "Request: " + request);
            // OkHttp lets a response body be read only once, so the string is kept in
            // responseString and reused below.
            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                responseString = responses.body().string();

            // The raw body is passed on before the emptiness check, so even empty replies reach
            // sendWebServiceError.
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", " response: payments-to-contractor " + responseString);
            // Responses are normalised by fixResponseObjects before Gson sees them. Parsing the
            // raw string directly could give a different result.
            String responseNew = Utils.fixResponseObjects(responseString);

            if (responseNew == null || responseNew.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            response = MainApplication.gson.fromJson(responseNew, PaymentsToContractorResponse.class);

            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }

            // An unauthorised reply still returns the parsed response after the dialog, so callers
            // must check getAuthrezed themselves before using the data.
            if (!response.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * When offline, no request is sent at all. The user sees the offline message and the method
     * returns null.
     */
    public static MsgProfileResponse checkCanCreateInvoiceForContractor(int bookingId) {
        String responseString = "";
        MsgProfileResponse response = null;
        String url = FULL_PATH + "check-status-to-payment";
        if (MainApplication.isConnected) {
            try {
                FormBody requestBody = new FormBody.Builder()
                        .add("os", "android")
                        .add("s3", "1")
                        .add("new_number_format", "1")
                        .add("access_token", MainApplication.getLoginUser().getAccess_token())
                        .add("booking_id", bookingId + "")
                        .add("return_merged_visits", "1")
                        .build();
                Request request = new Request.Builder().url(url).post(requestBody).build();

                // The body is read and logged only after this call returns, so a network failure
                // jumps straight to the catch block and yields null.
                Response responses = MainApplication.client.newCall(request).execute();
                Log.i("RequestWrapper", "Request: " + request);
                if (responses.body() != null)
                    responseString = responses.body().string();

                sendWebServiceError(responseString, requestBodyToString(request), url);
                Log.i("RequestWrapper", "response: check-status-to-payment " + responseString);

                // Here the emptiness check runs on the raw body, before fixResponseObjects, unlike
                // the other methods.
                if (responseString.isEmpty()) {
                    ShowErrorMessageServerDown();
                    return null;
                }
                responseString = Utils.fixResponseObjects(responseString);

                response = MainApplication.gson.fromJson(responseString, MsgProfileResponse.class);

                if (response == null) {
                    ShowErrorMessageServerDown();
                    return null;
                }

                if (!response.getAuthrezed()) {
                    MsgWrapper.showNotAuthorizedDialog();
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        } else {
            MsgWrapper.MsgInternetIsOffline();
        }

        return response;
    }


    /**
     * The caller's builder is extended in place with the device and app fields. Reusing the same
     * builder for a second call would send every field twice.
     */
    public static CustomerSignUpResponse signUpCustomer(FormBody.Builder body) {
        String responseString = "";
        CustomerSignUpResponse response = null;
        try {
            String url = FULL_PATH + "sign-up-customer";

            // uuid and deviceuid carry the same value. The push flags and devicetoken register
            // this device for FCM notifications during sign-up.
            body.add("check_validation", "1")
                    .add("company_id", Constants.COMPANY_ID)
                    .add("uuid", Utils.getUDID(MainApplication.sContext))
                    .add("appname", Utils.getAppName())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("task", "register")
                    .add("appversion", "" + Utils.getAppVersion())
                    .add("deviceuid", Utils.getUDID(MainApplication.sContext))
                    .add("devicemodel", Utils.getDeviceModel())
                    .add("devicename", Utils.getDeviceName())
                    .add("devicetoken", SharedPreferenceConstant.getSharedPreferenceFCMRegistrationID())
                    .add("deviceversion", Utils.getDeviceAndroidVersion())
                    .add("pushbadge", "1")
                    .add("pushalert", "1")
                    .add("pushsound", "1")
                    .add("useFCM", "1");

            FormBody requestBody = body.build();
            Request request = new Request.Builder().url(url).post(requestBody).build();


            // This log line prints the full request body, including the caller's form fields.
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response responses = MainApplication.client.newCall(request).execute();

            if (responses.body() != null)
                responseString = responses.body().string();

            sendWebServiceError(responseString, requestBodyToString(withoutFormField(request, "password")), url);
            Log.i("RequestWrapper", " response: sign-up-customer" + responseString);
            responseString = Utils.fixResponseObjects(responseString);

            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            response = MainApplication.gson.fromJson(responseString, CustomerSignUpResponse.class);

            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }


    /**
     * Returns the normalised response text instead of a parsed object, so parsing is left to the
     * caller. It returns null on an empty reply. After an exception, it returns whatever
     * responseString held at that point.
     */
    public static String loginCustomer(FormBody.Builder body) {
        String responseString = "";
        try {
            String url = FULL_PATH + "login-customer";

            // Like sign-up, this appends to the caller's builder, so each builder must be used for
            // only one call. user_type is always sent as customer.
            body.add("company_id", Constants.COMPANY_ID)
                    .add("use_default_payment_type", "1")
                    .add("uuid", Utils.getUDID(MainApplication.sContext))
                    .add("appname", Utils.getAppName())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("task", "register")
                    .add("appversion", "" + Utils.getAppVersion())
                    .add("deviceuid", Utils.getUDID(MainApplication.sContext))
                    .add("devicemodel", Utils.getDeviceModel())
                    .add("devicename", Utils.getDeviceName())
                    .add("devicetoken", SharedPreferenceConstant.getSharedPreferenceFCMRegistrationID())
                    .add("deviceversion", Utils.getDeviceAndroidVersion())
                    .add("pushbadge", "1")
                    .add("pushalert", "1")
                    .add("pushsound", "1")
                    .add("useFCM", "1")
                    .add("from_app", "1")
                    .add("user_type", "customer");

            FormBody requestBody = body.build();
            Request request = new Request.Builder().url(url).post(requestBody).build();

            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                responseString = responses.body().string();

            sendWebServiceError(responseString, requestBodyToString(withoutFormField(request, "password")), url);
            Log.i("RequestWrapper", " response: login-customer" + responseString);
            responseString = Utils.fixResponseObjects(responseString);

            // There is no null check here, unlike the other methods. If fixResponseObjects returns
            // null, isEmpty throws and the method falls through to the catch block.
            if (responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return responseString;
    }


    /**
     * The caller must put every field into the builder, including access_token. This method adds
     * none of its own.
     */
    public static DeleteDiscussionResponse deleteCustomerDiscussion(FormBody.Builder body) {
        DeleteDiscussionResponse response = null;
        try {
            String url = FULL_PATH + "delete-discussion";
            FormBody requestBody = body.build();
            Request request = new Request.Builder().url(url).post(requestBody).build();

            Response responses = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (responses.body() != null)
                responseString = responses.body().string();

            sendWebServiceError(responseString, requestBodyToString(request), url);


            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString delete-discussion " + responseString);


            // There is no emptiness check before parsing. Gson returns null for an empty string,
            // so an empty reply ends in the server-down message below.
            response = MainApplication.gson.fromJson(responseString, DeleteDiscussionResponse.class);

            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }


    /**
     * Fetches the contractor payment details for a single booking.
     */
    public static BookingContractorPaymentResponse getBookingContractorPayment(int bookingId) {
        String responseString = "";
        BookingContractorPaymentResponse response = null;
        try {
            String url = FULL_PATH + "booking-contractor-payment";

            FormBody requestBody = new FormBody.Builder()
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("booking_id", bookingId + "")
                    .build();
            Request request = new Request.Builder().url(url).post(requestBody).build();

            Log.i("RequestWrapper", "Request: " + request);


            // A failed call is swallowed here, not recorded. responseString stays empty, Gson then
            // yields null, and the user sees the server-down message instead of the error being
            // logged to Crashlytics.
            try {
                Response responses = MainApplication.client.newCall(request).execute();
                if (responses.body() != null)
                    responseString = responses.body().string();
                sendWebServiceError(responseString, requestBodyToString(request), url);
            } catch (Exception exception) {
                // a failed call leaves the response empty and is handled below
            }

            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString booking-contractor-payment " + responseString);

            response = MainApplication.gson.fromJson(responseString, BookingContractorPaymentResponse.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Sends the new discount for a booking and returns the updated booking.
     */
    public static EditBookingResponse updateBookingDiscount(int bookingId, double totalDiscount) {
        String responseString = "";
        EditBookingResponse response = null;
        try {
            String url = FULL_PATH + "update-booking-discount";

            // The discount is sent using Java's double-to-string conversion. For example, 10
            // becomes "10.0" and 12.5 stays "12.5", but 10000000 becomes "1.0E7".
            FormBody requestBody = new FormBody.Builder()
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("booking_id", bookingId + "")
                    .add("total_discount", totalDiscount + "")
                    .add("return_merged_visits", "1")
                    .build();
            Request request = new Request.Builder().url(url).post(requestBody).build();

            Log.i("RequestWrapper", "Request: " + request);
            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                responseString = responses.body().string();

            sendWebServiceError(responseString, requestBodyToString(request), url);

            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString update-booking-discount " + responseString);

            response = MainApplication.gson.fromJson(responseString, EditBookingResponse.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * The token is passed in by the caller rather than taken from the logged-in user, so this
     * works with a customer session. The profileId is sent as customer_id.
     */
    public static CustomerPaymentsResponse getCustomerPayments(int profileId, String accessToken, int page) {
        String responseString = "";
        CustomerPaymentsResponse response = null;
        try {
            String url = FULL_PATH + "get-customer-payments";

            FormBody requestBody = new FormBody.Builder()
                    .add("access_token", accessToken)
                    .add("customer_id", profileId + "")
                    .add("page_number", page + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request request = new Request.Builder().url(url).post(requestBody).build();
            Log.i("RequestWrapper", "Request: " + request);

            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                responseString = responses.body().string();

            Log.i("RequestWrapper", " response: get-customer-payments" + responseString);
            sendWebServiceError(responseString, requestBodyToString(request), url);
            responseString = Utils.fixResponseObjects(responseString);

            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            response = MainApplication.gson.fromJson(responseString, CustomerPaymentsResponse.class);

            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }


    /**
     * The caller supplies the filtering and paging fields. Only os and s3 are added here, so the
     * same builder must not be reused.
     */
    public static CustomerBookingsWithLastConversationResponse getCustomerBookingsWithLastConversationResponse(FormBody.Builder body) {
        CustomerBookingsWithLastConversationResponse response = null;
        try {
            String url = FULL_PATH + "get-customer-bookings-with-last-conversation";
            body.add("os", "android")
                    .add("s3", "1");

            FormBody requestBody = body.build();
            Request request = new Request.Builder().url(url).post(requestBody).build();

            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response responses = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (responses.body() != null)
                responseString = responses.body().string();

            Log.i("RequestWrapper", " response: get-customer-bookings-with-last-conversation" + responseString);
            sendWebServiceError(responseString, requestBodyToString(request), url);
            responseString = Utils.fixResponseObjects(responseString);

            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            response = MainApplication.gson.fromJson(responseString, CustomerBookingsWithLastConversationResponse.class);

            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }


    /**
     * This uses the same endpoint as getCustomerSelectProfile and getCustomerPersonalProfile. Only
     * profile_type and the class the reply is parsed into differ. The token comes from
     * CustomerUtils.accessToken.
     */
    public static CustomerProfileResponse getCustomerProfile(int customerId, String profileType) {
        String responseString = "";
        CustomerProfileResponse response = null;
        try {
            String url = FULL_PATH + "get-customer-profile";

            // profileType + "" turns a null profileType into the text "null" rather than dropping
            // the field.
            FormBody body = new FormBody.Builder()
                    .add("access_token", CustomerUtils.accessToken)
                    .add("customer_id", customerId + "")
                    .add("profile_type", profileType + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder().url(url).post(body).build();
            Log.i("RequestWrapper", "Request: " + request);
            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                responseString = responses.body().string();

            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", " response: get-customer-profile basic" + responseString);

            responseString = Utils.fixResponseObjects(responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            response = MainApplication.gson.fromJson(responseString, CustomerProfileResponse.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }


    /**
     * This uses the same request as getCustomerProfile but parses the reply into
     * CustomerSelectProfileResponse. The caller's profileType must match that shape.
     */
    public static CustomerSelectProfileResponse getCustomerSelectProfile(int customerId, String profileType) {
        String responseString = "";
        CustomerSelectProfileResponse response = null;
        try {
            String url = FULL_PATH + "get-customer-profile";

            FormBody body = new FormBody.Builder()
                    .add("access_token", CustomerUtils.accessToken)
                    .add("customer_id", customerId + "")
                    .add("profile_type", profileType + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder().url(url).post(body).build();
            Log.i("RequestWrapper", "Request: " + request);
            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                responseString = responses.body().string();

            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", " response: get-customer-profile all" + responseString);

            responseString = Utils.fixResponseObjects(responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            response = MainApplication.gson.fromJson(responseString, CustomerSelectProfileResponse.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }


    /**
     * Unlike the two methods above, the token is passed in explicitly. This method returns null
     * after any exception, never a partly handled response.
     */
    public static CustomerPersonalBusinessProfileResponse getCustomerPersonalProfile(int customerId, String accessToken, String profileType) {
        String responseString = "";
        try {
            String url = FULL_PATH + "get-customer-profile";

            FormBody body = new FormBody.Builder()
                    .add("access_token", accessToken)
                    .add("customer_id", customerId + "")
                    .add("profile_type", profileType + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder().url(url).post(body).build();
            Log.i("RequestWrapper", "Request: " + request);
            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                responseString = responses.body().string();

            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", " response: get-customer-profile personal" + responseString);

            responseString = Utils.fixResponseObjects(responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            CustomerPersonalBusinessProfileResponse response = MainApplication.gson.fromJson(responseString, CustomerPersonalBusinessProfileResponse.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            return response;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }


    /**
     * This method returns null after any exception.
     */
    public static CustomerPaymentMethodsResponse getCustomerPaymentMethods(String token, int customerId, int profileId) {
        String responseString = "";
        try {
            String url = FULL_PATH + "get-customer-payments-methods";

            FormBody.Builder requestB = new FormBody.Builder()
                    .add("access_token", token)
                    .add("customer_id", customerId + "")
                    .add("os", "android")
                    .add("s3", "1");

            // A profileId of 0 means no profile is selected, so the field is left out entirely
            // rather than sent as "0".
            if (profileId != 0)
                requestB.add("profile_id", profileId + "");

            FormBody body = requestB.build();
            Request request = new Request.Builder().url(url).post(body).build();
            Log.i("RequestWrapper", "Request: " + request);
            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                responseString = responses.body().string();

            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", " response: get-customer-payments-methods" + responseString);

            responseString = Utils.fixResponseObjects(responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            // An unauthorised reply is not checked here. The response is returned as parsed.
            CustomerPaymentMethodsResponse response = MainApplication.gson.fromJson(responseString, CustomerPaymentMethodsResponse.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }

            return response;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return null;
    }

    public static CustomerPersonalBusinessProfileResponse getCustomerBusinessProfile(
            int customerId,
            String profileType,
            int profileId
    ) {
        String sResponse = "";
        try {

            String urlCall = "get-customer-profile";

            FormBody formBody = new FormBody.Builder()
                    .add("access_token", CustomerUtils.accessToken)
                    .add("customer_id", customerId + "")
                    .add("profile_type", profileType + "")
                    .add("business_profile_id", profileId + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + " business" + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            CustomerPersonalBusinessProfileResponse wholeResponseObject = MainApplication.gson.fromJson(temp,
                    CustomerPersonalBusinessProfileResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

            return wholeResponseObject;

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return null;
    }

    public static MsgTypeResponse setDefaultPaymentMethod(
            int customerId,
            int paymentMethodId,
            int profileId
    ) {
        String sResponse = "";
        MsgTypeResponse wholeResponseObject = null;
        try {

            String urlCall = "set-default-payment-method";

            MultipartBody.Builder body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("os", "android")
                    .addFormDataPart("s3", "1")
                    .addFormDataPart("access_token", CustomerUtils.accessToken)
                    .addFormDataPart("customer_id", customerId + "")
                    .addFormDataPart("default_payment_method_id", paymentMethodId + "");

            if (profileId != -1 && profileId != 0) {
                body.addFormDataPart("business_profile_id", profileId + "");
            }

            MultipartBody formBody = body.build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    MsgTypeResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static MsgTypeResponse editPersonalCustomerProfile(
            int customerId,
            String unitNo,
            String streetNo,
            String streetName,
            String suburb,
            String postcode,
            String poBox,
            int cityId,
            String state,
            double lat,
            double lon
    ) {
        String sResponse = "";
        MsgTypeResponse wholeResponseObject = null;
        try {

            String urlCall = "edit-personal-customer-profile";

            FormBody formBody = new FormBody.Builder()
                    .add("access_token", CustomerUtils.accessToken)
                    .add("customer_id", customerId + "")
                    .add("unit_lot_number", unitNo + "")
                    .add("street_number", streetNo + "")
                    .add("street_address", streetName + "")
                    .add("suburb", suburb + "")
                    .add("postcode", postcode + "")
                    .add("po_box", poBox + "")
                    .add("city_id", cityId + "")
                    .add("state", state)
                    .add("lat", lat + "")
                    .add("lon", lon + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    MsgTypeResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static MsgTypeResponse deleteBusinessCustomerProfile(
            int customerId,
            int businessProfileId
    ) {
        String sResponse = "";
        MsgTypeResponse wholeResponseObject = null;
        try {

            String urlCall = "delete-business-customer-profile";

            FormBody formBody = new FormBody.Builder()
                    .add("access_token", CustomerUtils.accessToken)
                    .add("customer_id", customerId + "")
                    .add("id", businessProfileId + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    MsgTypeResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static MsgTypeResponse addEditBusinessCustomerProfile(
            int customerId,
            String unitNo,
            String streetNo,
            String streetName,
            String suburb,
            String postcode,
            String poBox,
            int cityId,
            String state,
            double lat,
            double lon,
            int industryTypeId,
            String businessName,
            int businessProfileId,
            String email,
            int paymentMethodId
    ) {
        String sResponse = "";
        MsgTypeResponse wholeResponseObject = null;
        try {

            String urlCall = "add-edit-business-customer-profile";

            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("access_token", CustomerUtils.accessToken)
                    .addFormDataPart("customer_id", customerId + "")
                    .addFormDataPart("unit_lot_number", unitNo + "")
                    .addFormDataPart("street_number", streetNo + "")
                    .addFormDataPart("street_address", streetName + "")
                    .addFormDataPart("suburb", suburb + "")
                    .addFormDataPart("postcode", postcode + "")
                    .addFormDataPart("po_box", poBox + "")
                    .addFormDataPart("city_id", cityId + "")
                    .addFormDataPart("state", state)
                    .addFormDataPart("lat", lat + "")
                    .addFormDataPart("lon", lon + "")
                    .addFormDataPart("business_name", businessName + "")
                    .addFormDataPart("industry_type_id", industryTypeId + "")
                    .addFormDataPart("default_payment_method_id", paymentMethodId + "")
                    .addFormDataPart("email1", email + "")
                    .addFormDataPart("os", "android")
                    .addFormDataPart("s3", "1")
                    .addFormDataPart("new_number_format", "1");

            if (businessProfileId != -1) {
                multipartBuilder.addFormDataPart("id", businessProfileId + "");
            }

            MultipartBody formBody = multipartBuilder.build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    MsgTypeResponse.class);

            if (wholeResponseObject == null){
                sendWebServiceError(temp,requestBodyToString(request),(FULL_PATH + urlCall));
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static MsgTypeResponse editBasicCustomerProfile(
            FormBody.Builder formBodyBuilder
    ) {
        String sResponse = "";
        MsgTypeResponse wholeResponseObject = null;
        try {

            String urlCall = "edit-basic-customer-profile";

            formBodyBuilder.add("os", "android");
            formBodyBuilder.add("s3", "1");
            formBodyBuilder.add("new_number_format", "1");

            FormBody formBody = formBodyBuilder.build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    MsgTypeResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static LoginResponse changePassword(String password, int customerId) {
        String sResponse = "";
        LoginResponse wholeResponseObject = null;
        try {

            String urlCall = "change-password";

            FormBody formBody = new FormBody.Builder()
                    .add("password", password)
                    .add("customer_id", customerId + "")
                    .add("os", "android")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            // The body holds the new password, so only the request line is logged
            Log.i("RequestWrapper", "Request: " + request);

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            // The error report carries the request fields without the password
            String reportedBody = "customer_id=" + customerId + "&os=android";
            sendWebServiceError(sResponse,reportedBody,(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    LoginResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static MsgTypeResponse checkVerificationCode(String code,int credentialId) {
        String sResponse = "";
        MsgTypeResponse wholeResponseObject = null;
        try {

            String urlCall = "check-verification-code";

            FormBody formBody = new FormBody.Builder()
                    .add("company_id", Constants.COMPANY_ID)
                    .add("activation_code", code)
                    .add("customer_id", credentialId + "")
                    .add("os", "android")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    MsgTypeResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static LoginResponse resetPasswordByVerification(String email) {
        String sResponse = "";
        LoginResponse wholeResponseObject = null;
        try {

            String urlCall = "reset-password";

            FormBody formBody = new FormBody.Builder()
                    .add("company_id", Constants.COMPANY_ID)
                    .add("universal_login", "1")
                    .add("email", email + "")
                    .add("byVerification", "1")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + " universal_login" + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    LoginResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return  null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static LoginResponse resetPasswordUniversalLogin(String email) {
        String sResponse = "";
        LoginResponse wholeResponseObject = null;
        try {

            String urlCall = "reset-password";

            FormBody formBody = new FormBody.Builder()
                    .add("company_id", Constants.COMPANY_ID)
                    .add("universal_login", "1")
                    .add("email", email + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + " universal_login" + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    LoginResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return  null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static MsgTypeResponse resetPasswordByAccount(String email, String userType) {
        String sResponse = "";
        MsgTypeResponse wholeResponseObject = null;
        try {

            String urlCall = "reset-password";

            FormBody formBody = new FormBody.Builder()
                    .add("user_role", userType)
                    .add("company_id", Constants.COMPANY_ID)
                    .add("email", email + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    MsgTypeResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static MsgTypeResponse resetCustomerPassword(String email) {
        String sResponse = "";
        MsgTypeResponse wholeResponseObject = null;
        try {

            String urlCall = "reset-password";

            FormBody formBody = new FormBody.Builder()
                    .add("user_role", "customer")
                    .add("company_id", Constants.COMPANY_ID)
                    .add("email", email + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    MsgTypeResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static MsgTypeResponse resetContractorPassword(String email, String companyId) {
        String sResponse = "";
        MsgTypeResponse wholeResponseObject = null;
        try {

            String urlCall = "reset-password";

            FormBody.Builder formBodyBuilder = new FormBody.Builder();

            if (!companyId.equalsIgnoreCase("")){
                formBodyBuilder.add("company_id", companyId);
            }
            formBodyBuilder.add("os", "android")
                    .add("s3", "1");

            FormBody formBody = formBodyBuilder
                    .add("email", email + "")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    MsgTypeResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static MsgTypeResponse sendBookingConfirmationAsEmail(
            String bookingId,
            String email
    ) {
        String sResponse = "";
        MsgTypeResponse wholeResponseObject = null;
        try {

            String urlCall = "send-booking-confirmation-email";

            FormBody formBody = new FormBody.Builder()
                    .add("booking_id", bookingId + "")
                    .add("email", email + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    MsgTypeResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static CustomerFaqs getAllGeneralFaqs(int page,int customerId) {
        String urlCall = "get-all-general-faqs";

        FormBody formBody = new FormBody.Builder()
                .add("access_token", CustomerUtils.accessToken)
                .add("customer_id", customerId + "")
                .add("page_number", page + "")
                .add("os", "android")
                .add("s3", "1")
                .build();

        Request request = new Request.Builder()
                .url(FULL_PATH + urlCall)
                .post(formBody)
                .build();
        Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

        Response response = null;
        CustomerFaqs wholeResponseObject = null;
        try {
            response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                String sResponse = response.body().string();
                sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
                Log.i("RequestWrapper", " response: " + urlCall + sResponse);

                String temp = Utils.fixResponseObjects(sResponse);
                if (temp == null || temp.isEmpty()){
                    ShowErrorMessageServerDown();
                    return null;
                }

                wholeResponseObject = MainApplication.gson.fromJson(temp,
                        CustomerFaqs.class);

                if (wholeResponseObject == null){
                    ShowErrorMessageServerDown();
                    return null;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }


        return wholeResponseObject;
    }


    /**
     * Posts the customer id and returns the parsed terms. It returns null after showing the
     * server-down message when the cleaned body is empty, and also when any step throws.
     */
    public static CustomerTermsAndConditionsResponse getTermsAndConditions(int customerId) {
        CustomerTermsAndConditionsResponse customerTermsAndConditionsResponse = null;
        String responseString = "";
        try {
            String apiURL = "get-terms-and-conditions";

            String url = FULL_PATH + apiURL;
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("access_token", CustomerUtils.accessToken);
            builder.add("user_role", "customer");
            builder.add("company_id", Constants.COMPANY_ID);
            builder.add("customer_id", "" + customerId);
            // Every request in this class sends os=android and s3=1, together with user_role where
            // it is set, and the backend is sent the same flags from each endpoint. Keep them when
            // adding a new call.
            builder.add("os", "android").add("s3", "1");
            FormBody body = builder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper" , "Request: "+request);

            // execute() blocks until the reply arrives and throws IOException on a network
            // failure. The catch below swallows that exception and the method returns null.
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                responseString = response.body().string();
            // This runs for every reply, before any checks, so the raw text and the request form
            // go to the error reporter even when the body is empty.
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", " response: get-terms-and-conditions" + responseString);

            // The cleaned text is parsed rather than the raw body. A null or empty result is
            // treated as a server outage.
            String fixedJsonString = Utils.fixResponseObjects(responseString);
            if (fixedJsonString == null || fixedJsonString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            // Gson returns null for an empty or blank input, so this null check covers the same
            // case a second time after cleaning.
            customerTermsAndConditionsResponse = MainApplication.gson.fromJson(fixedJsonString, CustomerTermsAndConditionsResponse.class);
            if (customerTermsAndConditionsResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return customerTermsAndConditionsResponse;
    }

    /**
     * Fetches the invoice email content for a booking. Unlike the terms call, the raw body is
     * parsed without fixResponseObjects, so only an empty string is caught before Gson.
     */
    public static EmailResponse getCustomerEmailContent(int booking_id, int customer_id) {
        String responseString = "";
        String url = FULL_PATH + "get-email-content";
        EmailResponse response = null;
        try {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("access_token", CustomerUtils.accessToken);
            builder.add("type", "invoice");
            builder.add("id", "" + booking_id);
            builder.add("user_role", "customer");
            builder.add("customer_id", "" + customer_id);
            builder.add("return_merged_visits", "1");
            builder.add("os", "android").add("s3", "1");
            FormBody formBody = builder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            // The request is logged after the call has returned. A request that throws in
            // execute() is therefore never logged.
            Response response1 = MainApplication.client.newCall(request).execute();
            Log.i("RequestWrapper" , "Request: "+request);
            if (response1.body() != null)
                responseString = response1.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper" , "response: get-email-content customer" + responseString);
            if (responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            response = MainApplication.gson.fromJson(responseString, EmailResponse.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Sends an invoice email. The subject and body go through fixRequestObjects before they are
     * posted. A null to or cc becomes the text "null" because of the "" + concatenation.
     */
    public static MsgResponse sendCustomerEmailContent(int booking_id, String to, String cc, String title, String email_body, int pdf_attachment, String attachment_full_path, int customer_id) {
        String responseString = "";
        String url = FULL_PATH + "send-email-from-app";
        MsgResponse msgTypeResponse = null;
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", CustomerUtils.accessToken)
                    .add("type", "invoice")
                    .add("id", "" + booking_id)
                    .add("to", "" + to)
                    .add("cc", "" + cc)
                    .add("subject", "" + Utils.fixRequestObjects(title))
                    .add("body", "" + Utils.fixRequestObjects(email_body))
                    .add("pdf_attachment", "" + pdf_attachment)
                    .add("attachment_full_path", attachment_full_path)
                    .add("user_role", "customer")
                    .add("customer_id", "" + customer_id)
                    .add("return_merged_visits", "1")
                    .add("os", "android").add("s3", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Response response = MainApplication.client.newCall(request).execute();
            Log.i("RequestWrapper" , "Request: "+request);
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper" , "response: send-email-from-app customer" + responseString);
            if (responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            msgTypeResponse = MainApplication.gson.fromJson(responseString, MsgResponse.class);
            if (msgTypeResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return msgTypeResponse;
    }

    /**
     * The JSONArray is sent as its JSON text, for example ["a.jpg","b.jpg"]. A null array is sent
     * as the literal string "null".
     */
    public static MsgTypeResponse uploadCustomerAvatar(JSONArray filePath, int customer_id) {
        String responseString = "";
        MsgTypeResponse uploadUserAvatarResponse = null;
        try {
            String apiURL = "upload-customer-avatar";
            String url = FULL_PATH + apiURL;
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("access_token", CustomerUtils.accessToken);
            builder.add("user_role", "customer");
            builder.add("customer_id", "" + customer_id);
            builder.add("os", "android").add("s3", "1");
            builder.add("files_path", "" + filePath);
            FormBody body = builder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper" , "Request: "+request);
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper" , "Response upload-customer-avatar " + responseString);
            if (responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            uploadUserAvatarResponse = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);
            if (uploadUserAvatarResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return uploadUserAvatarResponse;
    }

    /**
     * This is the only method here that also checks authorization. When the parsed response says
     * the caller is not authorized, the dialog is shown, but the response is still returned to the
     * caller.
     */
    public static MsgTypeResponse deleteCustomerAvatar(int customer_id) {
        String responseString = "";
        MsgTypeResponse deleteProfileResponse = null;
        try {
            String apiURL = "delete-customer-avatar";
            String url = FULL_PATH + apiURL;
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("access_token", CustomerUtils.accessToken);
            builder.add("user_role", "customer");
            builder.add("customer_id", "" + customer_id);
            builder.add("os", "android").add("s3", "1");
            FormBody body = builder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Response response = MainApplication.client.newCall(request).execute();
            Log.i("RequestWrapper" , "Request: "+request);
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper" , "response: delete-customer-avatar " + responseString);
            String fixedJsonString = Utils.fixResponseObjects(responseString);
            if (fixedJsonString == null || fixedJsonString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            deleteProfileResponse = MainApplication.gson.fromJson(fixedJsonString, MsgTypeResponse.class);
            if (deleteProfileResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            // This runs only after the null checks, so the dialog never appears for an empty or
            // unparseable reply.
            if (!deleteProfileResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return deleteProfileResponse;
    }

    /**
     * Pages through the customer's office discussion using page_number. The access token is passed
     * in rather than read from CustomerUtils. There is no empty-body check here: Gson returns null
     * for an empty string, and that null is caught below.
     */
    public static ChatWithOfficeResponse getChatsCustomerWithOffice(int customerId, String access_token, int page_number) {
        String responseString = "";
        String url = FULL_PATH + "get-customer-discussion";
        ChatWithOfficeResponse getCustomerChatsWithOfficeResponse = null;
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", access_token)
                    .add("customer_id", "" + customerId)
                    .add("user_role", "customer")
                    .add("os", "android").add("s3", "1")
                    .add("new_number_format" , "1")
                    .add("page_number", "" + page_number)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper" , "Request: "+request);
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper" , "response get-customer-discussion " + responseString);
            getCustomerChatsWithOfficeResponse = MainApplication.gson.fromJson(responseString, ChatWithOfficeResponse.class);
            if (getCustomerChatsWithOfficeResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return getCustomerChatsWithOfficeResponse;
    }


    /**
     * Posts a chat message. filePath only selects the branch and is never sent itself. Audio is
     * sent with is_audio=1 and no user_message. In both branches the attached files travel in
     * files_path as JSON text.
     */
    public static AddChatWithOfficeResponse addCustomerChat(int customerId, String access_token, ChatWithOfficeResultObject selectedMessage, JSONArray images, String filePath) {
        String responseString = "";
        String url = FULL_PATH + "add-customer-discussion";
        AddChatWithOfficeResponse addChatWithOfficeResponse = null;

        try {
            FormBody formBody;
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("user_role", "customer")
                    .add("access_token",access_token)
                    .add("customer_id", "" + customerId)
                    .add("os", "android").add("s3", "1");
            if (filePath == null) {
                // Text Message
                builder.add("user_message", ""+ CustomerUtils.fixRequestObjects(selectedMessage.getUser_message()))
                        .add("files_path","" + images);
                formBody = builder.build();
            } else {//send audio
                builder.add("is_audio", "1");
                builder.add("files_path","" + images);

                formBody = builder.build();
            }
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper" , "request "+request);

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper" , " responseString: add-customer-discussion" + responseString);
            // Parsing happens before the emptiness check. An empty body therefore parses to null,
            // the check then shows the server-down message, and the method returns null.
            addChatWithOfficeResponse = MainApplication.gson.fromJson(responseString, AddChatWithOfficeResponse.class);
            if (responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return addChatWithOfficeResponse;
    }


    /**
     * The caller builds the whole form, including the token and role fields, so none of the os/s3
     * flags are added here.
     */
    public static DeleteDiscussionResponse deleteCustomerChatWithOffice(FormBody.Builder builder) {
        DeleteDiscussionResponse deleteDiscussionResponse = null;
        try {
            String url = FULL_PATH + "delete-customer-discussion";

            // Calling build() does not consume the builder, so a caller that reuses the builder
            // after this call keeps every field it added.
            FormBody formBody = builder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            Response response = MainApplication.client.newCall(request).execute();

            String responseString = "";
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);

            Log.i("RequestWrapper" , "Request: "+request);
            String fixedJsonString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper" , "responseString delete-customer-discussion "+fixedJsonString);
            deleteDiscussionResponse = MainApplication.gson.fromJson(fixedJsonString, DeleteDiscussionResponse.class);
            if (deleteDiscussionResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return deleteDiscussionResponse;
    }

    /**
     * Only the network call is inside try, and it catches only IOException. A failure in Gson or
     * in the cleanup step propagates to the caller instead of being reported to Crashlytics.
     */
    public static CustomerGetReferralCodeResponse getReferralCodeForCustomer(int customerId, String accessToken){
        String apiURL = "generate-referral-code";

        CustomerGetReferralCodeResponse referralCodeResponse = null;

        String url = FULL_PATH + apiURL;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("access_token", accessToken);
        builder.add("customer_id", "" + customerId);
        builder.add("user_role", "customer");
        builder.add("os", "android").add("s3", "1").add("new_number_format" , "1");
        FormBody body = builder.build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Log.i("RequestWrapper" , "Request: "+request);

        String responseString = null;
        try {
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                responseString = response.body().string();
            else
                responseString = null;
            sendWebServiceError(responseString, requestBodyToString(request), url);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String fixedJsonResponse = null;
        // This line is reached after an IOException too. In that case responseString is still null
        // and the method returns null after showing the server-down message.
        fixedJsonResponse = Utils.fixResponseObjects(responseString);
        if (fixedJsonResponse == null || fixedJsonResponse.isEmpty()) {
            ShowErrorMessageServerDown();
            return null;
        }

        // No null check follows, so a blank cleaned string returns null without showing the
        // message.
        referralCodeResponse = MainApplication.gson.fromJson(fixedJsonResponse, CustomerGetReferralCodeResponse.class);

        return  referralCodeResponse;
    }


    /**
     * No access token is sent with this request. The total is formatted with Double.toString, so
     * 12.5 is sent as "12.5" and 100 as "100.0".
     */
    public static CheckReferralCodeValidityResponse CheckReferralCodeValidity(int customerId, String referral_code, double total){
        CheckReferralCodeValidityResponse checkResponse = null;
        String responseString = "";
        try {
            String url = FULL_PATH + "check-referral-code-validity";
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("referral_code", "" + referral_code);
            builder.add("total", "" + total);
            builder.add("customer_id", "" + customerId);
            builder.add("user_role", "customer");
            builder.add("os", "android").add("s3", "1").add("new_number_format" , "1");
            FormBody body = builder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper" , "Request: "+request);
            Response response =  MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);

            String fixedJsonString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper" , "responseString: check-referral-code-validity "+fixedJsonString);
            if (fixedJsonString == null || fixedJsonString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            checkResponse = MainApplication.gson.fromJson(fixedJsonString, CheckReferralCodeValidityResponse.class);
            if (checkResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return checkResponse;
    }

    /**
     * The caller supplies the full payment form. The endpoint is fixed to pay-now. The cleaned
     * body is logged here, not the raw body.
     */
    public static CustomerPayNowResponse customerPayNow(FormBody.Builder builder) {
        CustomerPayNowResponse payNowResponse = null;
        try {
            String url = FULL_PATH + "pay-now";

            FormBody formBody = builder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper" , "Request: "+request);

            Response response = MainApplication.client.newCall(request).execute();

            String responseString = "";
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);

            String fixedJsonString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper" , "responseString: pay-now "+fixedJsonString);
            if (fixedJsonString == null || fixedJsonString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            payNowResponse = MainApplication.gson.fromJson(fixedJsonString, CustomerPayNowResponse.class);

            if (payNowResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return payNowResponse;
    }


    /**
     * Removes a stored card using a caller-built form. It returns null when the reply is empty or
     * cannot be parsed.
     */
    public static CustomerDeleteCardResponse deleteCustomerCard(FormBody.Builder builder) {
        CustomerDeleteCardResponse deleteCardResponse = null;
        try {
            String url = FULL_PATH + "delete-customer-billing-info";

            FormBody formBody = builder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper" , "Request: "+request);

            Response response = MainApplication.client.newCall(request).execute();

            String responseString = "";
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);

            Log.i("RequestWrapper" , " response: delete-customer-billing-info "+responseString);
            String fixedJsonString = Utils.fixResponseObjects(responseString);
            if (fixedJsonString == null || fixedJsonString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            deleteCardResponse = MainApplication.gson.fromJson(fixedJsonString, CustomerDeleteCardResponse.class);
            if (deleteCardResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return deleteCardResponse;
    }

    /**
     * Removes the given service ids from a visit and returns the refreshed booking details.
     * visit_Id is sent as booking_id. The service ids travel as JSON text, for example [3,7].
     */
    public static CustomerGetBookingDetailsResponse deleteCustomerService(int customerId, String accessToken, int visit_Id, JSONArray serviceIds) {
        CustomerGetBookingDetailsResponse customerGetBookingDetailsResponse = null;
        String responseString = "";
        try {

            String url = FULL_PATH + "delete-service";
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("access_token","" + accessToken);
            builder.add("customer_id","" + customerId);
            builder.add("booking_id","" + visit_Id);
            builder.add("services", "" + serviceIds);
            // This flag and return_merged_visits select the reply format that
            // CustomerGetBookingDetailsResponse is parsed from.
            builder.add("new_version_linking_services_visit", "1");
            builder.add("return_merged_visits", "1");
            builder.add("os", "android").add("s3", "1").add("new_number_format", "1");
            FormBody formBody = builder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper" , "Request: "+request);

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);

            Log.i("RequestWrapper" , " response: delete-service "+responseString);
            String fixedJsonString = Utils.fixResponseObjects(responseString);
            if (fixedJsonString == null || fixedJsonString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            customerGetBookingDetailsResponse = MainApplication.gson.fromJson(fixedJsonString, CustomerGetBookingDetailsResponse.class);
            if (customerGetBookingDetailsResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return customerGetBookingDetailsResponse;
    }

    /**
     * Despite the name, this posts to add-customer-billing-info. The form built by the caller
     * decides whether a card is added or edited.
     */
    public static AddCustomerBillingResponse getEditCustomerBillingInfo(FormBody.Builder builder) {
        AddCustomerBillingResponse addCustomerPaymentCardResponse = null;
        try {
            String url = FULL_PATH + "add-customer-billing-info";

            FormBody formBody = builder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper" , "Request: "+request);

            Response response = MainApplication.client.newCall(request).execute();

            String responseString = "";
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);

            Log.i("RequestWrapper" , " response: add-customer-billing-info "+responseString);
            String fixedJsonString = Utils.fixResponseObjects(responseString);
            if (fixedJsonString == null || fixedJsonString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            addCustomerPaymentCardResponse = MainApplication.gson.fromJson(fixedJsonString, AddCustomerBillingResponse.class);
            if (addCustomerPaymentCardResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return addCustomerPaymentCardResponse;
    }

    public static MsgTypeResponse changeUserTimeZone(String timeZone, String access_token) {
        MsgTypeResponse msgTypeResponse = null;
        try {

            String url = FULL_PATH + "change-user-timezone";
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("access_token", access_token)
                    .add("timezone", Utils.fixRequestObjects(timeZone))
                    .add("os", "android").add("s3", "1");
            FormBody formBody = formBuilder.build();

            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                // The body stream can be read only once, so the text is kept in responseString for
                // the report, the log and parsing.
                responseString = response.body().string();
            }
            // The error report gets the raw server text, before fixResponseObjects rewrites it.
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", " response: change-user-timezone " + responseString);
            // The response is normalised before Gson parses it. The parse below relies on the
            // fixed text.
            responseString = Utils.fixResponseObjects(responseString);
            try {
                if (responseString != null && !responseString.isEmpty()) {

                    msgTypeResponse = MainApplication.gson.fromJson(responseString,
                            MsgTypeResponse.class);

                    // Gson returns null for an empty or whitespace-only document, so a null result
                    // is treated like a missing response.
                    if (msgTypeResponse == null) {
                        ShowErrorMessageServerDown();
                        return null;
                    } else {

                        return msgTypeResponse;
                    }

                } else {
                    ShowErrorMessageServerDown();
                    return null;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
        return msgTypeResponse;
    }


    public static CitiesApplySalesTaxResponse getAllCitiesApplySalesTax() {
        CitiesApplySalesTaxResponse citiesApplySalesTaxResponse = null;
        // With no logged-in user or token, no request is sent and null is returned, with no
        // message or flag change.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getAccess_token() != null) {

            try {

                String url = FULL_PATH + "cities-apply-sales-tax";
                FormBody.Builder formBuilder = new FormBody.Builder()
                        .add("access_token",
                                MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1");
                FormBody formBody = formBuilder.build();
                Request request = new Request.Builder().url(url).post(formBody).build();
                Log.i("RequestWrapper", "Request: " + request);
                String responseString = "";
                // Network failures are swallowed here, so responseString stays "" and control
                // reaches the empty-response branch below. That branch shows the server-down
                // message and clears the CitiesApplyTax flag.
                try {
                    Response response = MainApplication.client.newCall(request).execute();
                    if (response.body() != null) {
                        responseString = response.body().string();
                    }
                    sendWebServiceError(responseString, requestBodyToString(request), url);
                } catch (Exception e) {

                }
                Log.i("RequestWrapper", " response: cities-apply-sales-tax " + responseString);
                responseString = Utils.fixResponseObjects(responseString);
                try {
                    if (responseString != null && !responseString.isEmpty()) {

                        citiesApplySalesTaxResponse = MainApplication.gson.fromJson(responseString,
                                CitiesApplySalesTaxResponse.class);

                        if (citiesApplySalesTaxResponse == null) {
                            ShowErrorMessageServerDown();
                            SharedPreferenceConstant.setSharedPreferenceWebService("CitiesApplyTax", false);
                            return null;
                        } else {

                            return citiesApplySalesTaxResponse;
                        }

                    } else {
                        ShowErrorMessageServerDown();
                        SharedPreferenceConstant.setSharedPreferenceWebService("CitiesApplyTax", false);
                        return null;
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

            } catch (Exception e) {

                FirebaseCrashlytics.getInstance().recordException(e);
                // Only failures outside the inner blocks reach this catch, and they clear the
                // SYNCED flag rather than CitiesApplyTax.
                SharedPreferenceConstant.setSharedPreferenceWebService("SYNCED", false);
                e.printStackTrace();
            }
        }
        return citiesApplySalesTaxResponse;
    }

    // This method to get customer details from API
    public static CustomerDetailsResponse getCustomerDetails(String access_token, String customer_id, String user_role) {
        // There is no empty check and no server-down message here. An empty or unparsable body
        // simply yields null.
        CustomerDetailsResponse customerDetailsResponse = null;
        try {

            String url = FULL_PATH + "get-customer-details";
            FormBody formBody = new FormBody.Builder().add("access_token",
                    access_token).add("user_role", user_role)
                    .add("customer_id", customer_id)
                    .add("os", "android").add("s3", "1")
                    .add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                // The body text is read once and reused for the report, the log and parsing.
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", "Response get-customer-details " + responseString);
            String responseAfterFix = Utils.fixResponseObjects(responseString);
            // The parse uses the fixed text, not responseString, which stays raw for the report
            // sent above.
            customerDetailsResponse = MainApplication.gson.fromJson(responseAfterFix,
                    CustomerDetailsResponse.class);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return customerDetailsResponse;
    }

    // This method to post Add payment from API
    public static AddCustomerBillingResponse postCustomerGateWayAddPayment(FormBody.Builder formBuilder) {
        AddCustomerBillingResponse addCustomerBillingResponse = null;
        try {

            String url = FULL_PATH + "add-customer-billing-info-gateway";
            FormBody formBody = formBuilder.build();
            // The body was already built on the line above, so these fields are added only to the
            // builder and are not in formBody.
            formBuilder.add("os", "android").add("s3", "1");
            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", " response: add-customer-billing-info-gateway " + responseString);
            responseString = Utils.fixResponseObjects(responseString);

            try {
                if (responseString != null && !responseString.isEmpty()) {

                    addCustomerBillingResponse = MainApplication.gson.fromJson(responseString, AddCustomerBillingResponse.class);

                    if (addCustomerBillingResponse == null) {

                        ShowErrorMessageServerDown();
                        return null;
                    } else {
                        return addCustomerBillingResponse;
                    }


                } else {
                    ShowErrorMessageServerDown();
                    return null;
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return addCustomerBillingResponse;
    }

    public static ContractorOutStandingPayments getContractorOutStandingPayments() {
        ContractorOutStandingPayments contractorOutStandingPayments = null;
        try {
            String url = FULL_PATH + "get-contractor-outStanding-payments";
            // getLoginUser() is dereferenced without a check. With no logged-in user the
            // NullPointerException lands in the outer catch and null is returned.
            FormBody formBody = new FormBody.Builder().add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1").build();
            Request request = new Request.Builder().url(url).post(formBody).build();

            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }

            sendWebServiceError(responseString, requestBodyToString(request), url);

            Log.i("RequestWrapper", "Response get-contractor-outStanding-payments " + responseString);
            String responseAfterFix = Utils.fixResponseObjects(responseString);

            // These three outstanding-payment calls report nothing to Crashlytics and show no
            // server-down message. Failures only yield null.
            try {
                if (responseAfterFix != null && !responseAfterFix.isEmpty()) {

                    contractorOutStandingPayments = MainApplication.gson.fromJson(responseAfterFix,
                            ContractorOutStandingPayments.class);

                    if (contractorOutStandingPayments == null) {

                        return null;
                    }

                } else {
                    return null;
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contractorOutStandingPayments;
    }


    public static ContractorOutStandingPayments getContractorOutStandingFuturePayments() {
        ContractorOutStandingPayments contractorOutStandingPayments = null;
        try {
            String url = FULL_PATH + "get-contractor-outStanding-payments";
            // Same endpoint as getContractorOutStandingPayments. The "future" field is the only
            // thing that selects the future list.
            FormBody formBody = new FormBody.Builder().add("future", "1").add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1").build();
            Request request = new Request.Builder().url(url).post(formBody).build();

            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }

            sendWebServiceError(responseString, requestBodyToString(request), url);

            Log.i("RequestWrapper", "Response get-contractor-outStanding-payments future" + responseString);
            String responseAfterFix = Utils.fixResponseObjects(responseString);

            try {
                if (responseAfterFix != null && !responseAfterFix.isEmpty()) {

                    contractorOutStandingPayments = MainApplication.gson.fromJson(responseAfterFix,
                            ContractorOutStandingPayments.class);

                    if (contractorOutStandingPayments == null) {

                        return null;
                    }

                } else {
                    return null;
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contractorOutStandingPayments;
    }

    public static ContractorOutStandingPayments getContractorOutStandingNextWeekPayments() {
        ContractorOutStandingPayments contractorOutStandingPayments = null;
        try {
            String url = FULL_PATH + "get-contractor-outStanding-payments";
            // Same endpoint again. The "next_week" field selects the next-week list.
            FormBody formBody = new FormBody.Builder().add("access_token", MainApplication.getLoginUser().getAccess_token()).add("next_week", "1").add("os", "android").add("s3", "1").add("new_number_format", "1").build();
            Request request = new Request.Builder().url(url).post(formBody).build();

            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }

            Log.i("RequestWrapper", "Response get-contractor-outStanding-payments next week" + responseString);
            sendWebServiceError(responseString, requestBodyToString(request), url);
            String responseAfterFix = Utils.fixResponseObjects(responseString);

            try {
                if (responseAfterFix != null && !responseAfterFix.isEmpty()) {

                    contractorOutStandingPayments = MainApplication.gson.fromJson(responseAfterFix,
                            ContractorOutStandingPayments.class);

                    if (contractorOutStandingPayments == null) {

                        return null;
                    }

                } else {
                    return null;
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contractorOutStandingPayments;
    }


    public static PaymentTerms getPaymentTerms(String access_token) {
        String url = FULL_PATH + "get-payment-terms";
        PaymentTerms paymentTerms = null;
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", access_token)
                    .add("os", "android")
                    .add("s3", "1")
                    .build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request);

            Response response = MainApplication.client.newCall(request).execute();
            String outcome = "";
            if (response.body() != null) {
                outcome = response.body().string();
            }

            sendWebServiceError(outcome, requestBodyToString(request), url);

            Log.i("RequestWrapper", "response get-payment-terms " + outcome);
            // Parsed from the raw text without fixResponseObjects, unlike the customer and payment
            // calls.
            paymentTerms = MainApplication.gson.fromJson(outcome, PaymentTerms.class);
            if (paymentTerms == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paymentTerms;
    }

    public static CancellationPolicy getCancellationPolicy(String access_token) {
        String url = FULL_PATH + "get-cancelation-policy";
        CancellationPolicy object = null;
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", access_token)
                    .add("os", "android")
                    .add("s3", "1")
                    .build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request);

            Response response = MainApplication.client.newCall(request).execute();
            String outcome = "";
            if (response.body() != null) {
                outcome = response.body().string();
            }
            sendWebServiceError(outcome, requestBodyToString(request), url);
            Log.i("RequestWrapper", "response get-cancelation-policy " + outcome);
            // Parsed from the raw text without fixResponseObjects. A null result shows the
            // server-down message.
            object = MainApplication.gson.fromJson(outcome, CancellationPolicy.class);
            if (object == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    public static MsgResponse notifyAdminContractorLateForJob(String access_token, int booking_id, int current_visit_id, int isBase) {


        String responseString = "";
        String url = FULL_PATH + "fieldworker-running-late";
        MsgResponse msgResponse = null;
        try {
            // The int ids are sent as decimal strings, e.g. booking_id 42 becomes "42".
            FormBody formBody = new FormBody.Builder().add("access_token", access_token)
                    .add("booking_id", booking_id + "").add("visit_id", current_visit_id + "").add("is_base", isBase + "").add("return_merged_visits", "1").add("os", "android").add("s3", "1")
                    .build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request);

            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", "response fieldworker-running-late " + responseString);

            msgResponse = MainApplication.gson.fromJson(responseString, MsgResponse.class);
            // A null parse shows the message but does not return early. The method returns null
            // either way.
            if (msgResponse == null) {
                ShowErrorMessageServerDown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msgResponse;
    }

    /**
     * Synchronized on the class, so only one price count runs at a time across threads. A second
     * caller blocks until the first response is parsed.
     */
    public synchronized static CustomerAttributesPricesResponse countServiceAndAttributesPrices(FormBody.Builder formBuilder) {
        String url = FULL_PATH + "count-service-and-attributes-prices";
        CustomerAttributesPricesResponse customerAttributesPricesResponse = null;
        try {
            // The caller's builder is modified in place. FormBody.Builder appends fields, so
            // reusing the same builder for a second call sends company_id, os, s3 and
            // new_number_format twice.
            formBuilder.add("company_id", Constants.COMPANY_ID).add("os", "android").add("s3", "1").add("new_number_format", "1");
            FormBody formBody = formBuilder.build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            String requestLogString = request.toString();


            Log.i("RequestWrapper", "Request: " + requestLogString);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", "response count-service-and-attributes-prices " + responseString);
            // An empty body returns null without the server-down message, unlike the null-parse
            // case below.
            if (responseString.isEmpty()) {
                return null;
            } else {
                customerAttributesPricesResponse = MainApplication.gson.fromJson(responseString, CustomerAttributesPricesResponse.class);
                if (customerAttributesPricesResponse == null) {
                    ShowErrorMessageServerDown();
                    return null;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return customerAttributesPricesResponse;
    }

    /**
     * Serialises the request body a second time for the error report. It catches OutOfMemoryError
     * as well as exceptions, so building the report never throws and returns a fixed text instead.
     * A request without a body, such as a GET, yields an empty string.
     */
    private static String requestBodyToString(Request request) {
        try {
            Buffer buffer = new Buffer();
            if (request.body() != null)
                request.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (OutOfMemoryError | Exception e) {
            return "Failed to read request body*********** by Alex";
        }
    }

    public static SearchCustomerResponse searchForCustomer(String access_token, String customer_like) {
        SearchCustomerResponse searchCustomerResponse = null;
        try {


            String url = FULL_PATH + "customer-search";
            FormBody formBody = new FormBody.Builder().add("access_token",
                    access_token).add("customer-like", customer_like)
                    .add("os", "android").add("s3", "1").add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            // The response is fixed before it is logged here, so the log shows the normalised
            // text. In other methods the log shows the raw text.
            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString customer-search " + responseString);
            searchCustomerResponse = MainApplication.gson.fromJson(responseString, SearchCustomerResponse.class);
            if (searchCustomerResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return searchCustomerResponse;
    }

    public static SearchCustomerResponse addCustomer(FormBody.Builder formBuilder) {
        SearchCustomerResponse searchCustomerResponse = null;
        try {

            String url = FULL_PATH + "add-customer";

            // Appends the client fields to the caller's builder before building. Reusing that
            // builder later repeats these fields.
            FormBody formBody = formBuilder.add("os", "android").add("s3", "1").add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString add-customer " + responseString);
            searchCustomerResponse = MainApplication.gson.fromJson(responseString, SearchCustomerResponse.class);
            if (searchCustomerResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return searchCustomerResponse;
    }

    public static SearchCustomerResponse editCustomer(FormBody.Builder formBuilder) {
        SearchCustomerResponse searchCustomerResponse = null;
        try {

            String url = FULL_PATH + "edit-customer";

            // Appends the client fields to the caller's builder before building. Reusing that
            // builder later repeats these fields.
            FormBody formBody = formBuilder.add("os", "android").add("s3", "1").add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString edit-customer " + responseString);
            searchCustomerResponse = MainApplication.gson.fromJson(responseString, SearchCustomerResponse.class);
            if (searchCustomerResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return searchCustomerResponse;
    }

    /**
     * Sends a GET with the credentials in the query string and returns the raw response text, not
     * parsed JSON. It returns null when the body is missing or empty, or when the call fails.
     */
    public static String updateContractorSignature() {
        String responseString = null;
        String url = null;
        try {
            url = FULL_PATH + "update-contractor-signature";
            String requestUrl;
            HttpUrl.Builder httpBuider = null;
            try {
                // HttpUrl.Builder percent-encodes each query value. Any failure here, including a
                // URL that does not parse, switches to the concatenated form below.
                httpBuider = HttpUrl.parse(url).newBuilder();
                httpBuider.addQueryParameter("access_token", MainApplication.getLoginUser()
                        .getAccess_token());
                httpBuider.addQueryParameter("company_id", MainApplication.getLoginUser()
                        .getCompany_id() + "");
                httpBuider.addQueryParameter("os", "android").addQueryParameter("s3", "1");
                requestUrl = httpBuider.build().toString();
            } catch (Exception e) {
                // Fall back to a hand-built query string
                requestUrl = url + "?access_token="
                        + MainApplication.getLoginUser().getAccess_token()
                        + "&company_id="
                        + Constants.COMPANY_ID;
                e.printStackTrace();

            }

            Request request = new Request.Builder().url(requestUrl).get().build();
            // Only the base URL is logged, so the query string with the access token is not
            // written to the log.
            Log.i("RequestWrapper", "Request: " + request.method() + " " + url);
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
                Log.i("RequestWrapper", "responseString update-contractor-signature " + responseString);
            }

            // The error report is sent only for an empty or missing body. Since this is a GET,
            // requestBodyToString adds an empty string.
            if (responseString != null && !responseString.isEmpty()) {
                return responseString;
            } else {
                sendWebServiceError(responseString, requestBodyToString(request), url);
                ShowErrorMessageServerDown();
                return null;
            }


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * Sends a form POST to the contractor or customer path, chosen by isContractor. Returns the
     * parsed reply, or null when the body is empty, Gson yields null, or any exception is thrown;
     * the first two cases also show the server-down message.
     */
    public static CategoriesServicesResponse getServicesCategories(FormBody.Builder params, boolean isContractor) {
        String path = "";
        if (isContractor)
            path = FULL_PATH + "contractor/get-categories-list";
        else
            path = FULL_PATH + "customer/get-categories-list";
        try {
            // Adds return_all_service to the caller's builder before building, so the same builder
            // passed twice carries the field twice.
            FormBody body = params.add("return_all_service", "1").build();

            Request request = new Request.Builder().url(path).post(body).build();

            Response response = MainApplication.client.newCall(request).execute();
            Log.i("RequestWrapper", "Request " + "getContractorServicesCategories" + " " + request + "\n " + requestBodyToString(request));
            String response_str = "";
            // ResponseBody.string() can be read only once, so the text is kept in response_str and
            // reused for the error report, the fix-up and parsing.
            if (response.body() != null)
                response_str = response.body().string();

            // The raw reply is reported before Utils.fixResponseObjects changes it, so the report
            // matches what the server sent.
            sendWebServiceError(response_str, requestBodyToString(request), path);

            response_str = Utils.fixResponseObjects(response_str);
            Log.i("RequestWrapper", "Response: " + "get-categories-list" + " " + response_str);
            CategoriesServicesResponse categoryResponse = null;
            // fixResponseObjects may return null, so both null and empty are checked before
            // parsing.
            if (response_str == null || response_str.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            categoryResponse = MainApplication.gson.fromJson(response_str, CategoriesServicesResponse.class);
            if (categoryResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            return categoryResponse;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same flow as getServicesCategories, but the caller's builder is sent unchanged.
     */
    public static ServicesByCategoryIDResponse getServicesByCategoryID(FormBody.Builder params, boolean isContractor) {
        String path = "";
        if (isContractor)
            path = FULL_PATH + "contractor/get-services-by-category-id";
        else
            path = FULL_PATH + "customer/get-services-by-category-id";
        try {
            FormBody body = params.build();

            Request request = new Request.Builder().url(path).post(body).build();

            Response response = MainApplication.client.newCall(request).execute();
            Log.i("RequestWrapper", "Request " + "getServicesByCategoryID" + " " + request + "\n " + requestBodyToString(request));
            String response_str = "";
            if (response.body() != null)
                response_str = response.body().string();
            sendWebServiceError(response_str, requestBodyToString(request), path);
            response_str = Utils.fixResponseObjects(response_str);
            Log.i("RequestWrapper", "Response: " + "get-services-by-category-id" + " " + response_str);
            ServicesByCategoryIDResponse categoryResponse= null;
            if (response_str == null || response_str.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            categoryResponse = MainApplication.gson.fromJson(response_str, ServicesByCategoryIDResponse.class);
            if (categoryResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            return categoryResponse;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same flow as getServicesCategories, posting the caller's builder unchanged to
     * get-service-details.
     */
    public static ServicesDetailsResponse getServicesDetails(FormBody.Builder params, boolean isContractor) {
        String path = "";
        if (isContractor)
            path = FULL_PATH + "contractor/get-service-details";
        else
            path = FULL_PATH + "customer/get-service-details";
        try {
            FormBody body = params.build();

            Request request = new Request.Builder().url(path).post(body).build();

            Response response = MainApplication.client.newCall(request).execute();
            Log.i("RequestWrapper", "Request " + "getServicesDetails" + " " + request + "\n " + requestBodyToString(request));
            String response_str = "";
            if (response.body() != null)
                response_str = response.body().string();
            sendWebServiceError(response_str, requestBodyToString(request), path);
            response_str = Utils.fixResponseObjects(response_str);
            Log.i("RequestWrapper", "Response: " + "get-service-details" + " " + response_str);
            ServicesDetailsResponse categoryResponse= null;
            if (response_str == null || response_str.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            categoryResponse = MainApplication.gson.fromJson(response_str, ServicesDetailsResponse.class);
            if (categoryResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            return categoryResponse;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    public static ServiceRatesResponse getServiceRates(int serviceId, String state, int contractorSelectedCityId, String suburbName, String postCode) {
        ServiceRatesResponse getServiceRatesResponse = null;
        String returnStr = "";
        try {
            String path = FULL_PATH + "service-rates";
            FormBody.Builder formBuilder = new FormBody.Builder();
            // The "" + prefix turns each value into a String; a null state, suburb or postcode is
            // sent as the text "null".
            formBuilder.add("service_id", "" + serviceId);
            formBuilder.add("state", "" + state);
            formBuilder.add("city_id", "" + contractorSelectedCityId);
            formBuilder.add("suburb", "" + suburbName);
            formBuilder.add("postcode", "" + postCode);
            formBuilder.add("os", "android");
            formBuilder.add("s3", "1");

            FormBody body = formBuilder.build();
            Request request = new Request.Builder().url(path).post(body).build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                returnStr = response.body().string();
            sendWebServiceError(returnStr, requestBodyToString(request), path);
            returnStr = Utils.fixResponseObjects(returnStr);
            Log.i("RequestWrapper", "get-rate-for-service: " + "get-rate-for-service" + " " + returnStr);
            // No server-down message for this call
            if (returnStr == null || returnStr.isEmpty()) {
                return null;
            }
            getServiceRatesResponse = MainApplication.gson.fromJson(returnStr, ServiceRatesResponse.class);
            if (getServiceRatesResponse == null) {
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return getServiceRatesResponse;
    }

    /**
     * Fetches one page of customer notifications with get_booking_data fixed at 0; returns null on
     * an empty or unparsable reply after the server-down message.
     */
    public static NotificationResponse getCustomerNotificationByPageNumber(int customerId, String accessToken, int pageNumber) {
        String path = FULL_PATH + "customer-notifications";
        String returnStr = "";
        NotificationResponse notificationCustomerResponse = null;
        try {

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("access_token", accessToken);
            formBuilder.add("page_number", "" + pageNumber);
            formBuilder.add("customer_id", "" + customerId);
            formBuilder.add("get_booking_data", "0");
            formBuilder.add("os", "android");
            formBuilder.add("s3", "1");

            FormBody body = formBuilder.build();
            Request request = new Request.Builder().url(path).post(body).build();
            // Any exception from the call or from reading the body is swallowed here, so returnStr
            // stays empty and the empty check below shows the server-down message instead of
            // reaching the Crashlytics handler.
            try {
                Response response = MainApplication.client.newCall(request).execute();
                Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
                if (response.body() != null)
                    returnStr = response.body().string();
                sendWebServiceError(returnStr, requestBodyToString(request), path);
            } catch (Exception e) {
            }
            // This call skips Utils.fixResponseObjects, so the raw body goes straight to Gson.
            Log.i("RequestWrapper", "Response: " + "customer-notifications" + "   " + returnStr);
            // returnStr starts as "" and is never set to null on this path, so isEmpty() alone is
            // enough here.
            if (returnStr.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            notificationCustomerResponse = MainApplication.gson.fromJson(returnStr, NotificationResponse.class);
            if (notificationCustomerResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            return notificationCustomerResponse;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return notificationCustomerResponse;
    }

    /**
     * Returns null after the server-down message when the reply is empty or parses to null.
     */
    public static FileAttachmentResponse getFileAttachment(int bookingId, String accessToken) {
        String path = FULL_PATH + "contractor/get-booking-attachments";
        String returnStr = "";
        FileAttachmentResponse fileAttachmentResponse = null;
        try {

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("access_token", accessToken);
            formBuilder.add("booking_id", "" + bookingId);
            formBuilder.add("os", "android");
            formBuilder.add("s3", "1");

            FormBody body = formBuilder.build();
            Request request = new Request.Builder().url(path).post(body).build();
            // Failures in the call or the body read are swallowed, leaving returnStr empty so the
            // server-down branch below handles them.
            try {
                Response response = MainApplication.client.newCall(request).execute();
                Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
                if (response.body() != null)
                    returnStr = response.body().string();
                sendWebServiceError(returnStr, requestBodyToString(request), path);
            } catch (Exception e) {
            }
            // As in the notifications call, the body is parsed without Utils.fixResponseObjects.
            Log.i("RequestWrapper", "Response: " + "contractor/get-booking-attachments" + "   " + returnStr);
            if (returnStr.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            fileAttachmentResponse = MainApplication.gson.fromJson(returnStr, FileAttachmentResponse.class);
            if (fileAttachmentResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            } else {
                boolean isAuthrezed = fileAttachmentResponse.getAuthrezed();
                if (!isAuthrezed) {
                    MsgWrapper.showNotAuthorizedDialog();
                }
                return fileAttachmentResponse;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return fileAttachmentResponse;
    }

    /**
     * Uses the access token of the logged-in user from MainApplication; a missing login user
     * throws and is handled by the catch, returning null with no message.
     */
    public static MsgTypeResponse editBio(String bioText) {
        String path = FULL_PATH + "edit-bio";
        String returnStr = "";
        MsgTypeResponse editBioResponse = null;
        try {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("bio_text", "" + bioText);
            formBuilder.add("access_token", MainApplication.getLoginUser().getAccess_token());
            formBuilder.add("os", "android");
            formBuilder.add("s3", "1");

            FormBody body = formBuilder.build();
            Request request = new Request.Builder().url(path).post(body).build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                returnStr = response.body().string();
            sendWebServiceError(returnStr, requestBodyToString(request), path);
            // Logs the reply before Utils.fixResponseObjects, so the log shows the raw text.
            Log.i("RequestWrapper", " response: " + "edit-bio" + returnStr);
            returnStr = Utils.fixResponseObjects(returnStr);
            if (returnStr == null || returnStr.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            editBioResponse = MainApplication.gson.fromJson(returnStr, MsgTypeResponse.class);
            if (editBioResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            return editBioResponse;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return editBioResponse;
    }

    /**
     * isNew is sent as customer_id and bookingId as property_id, so callers must pass the values
     * the server expects under those form names.
     */
    public static CustomerProperties getCustomerPropertyFields(String param, String accessToken, int isNew, int propertyId, int bookingId) {
        String path = FULL_PATH + "get-customer-property-fields";
        String returnStr = "";
        CustomerProperties response = null;
        try {

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("os", "android");
            formBuilder.add("s3", "1");
            formBuilder.add("new_number_format", "1");
            formBuilder.add("access_token", accessToken);
            formBuilder.add("user_role", param);
            formBuilder.add("customer_id", "" + isNew);
            formBuilder.add("customer_property_id", "" + propertyId);
            formBuilder.add("property_id", "" + bookingId);

            FormBody body = formBuilder.build();
            Request request = new Request.Builder().url(path).post(body).build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                returnStr = responses.body().string();
            Log.i("RequestWrapper", " response: " + "get-customer-property-fields" + returnStr);
            sendWebServiceError(returnStr, requestBodyToString(request), path);
            returnStr = Utils.fixResponseObjects(returnStr);
            if (returnStr == null || returnStr.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            response = MainApplication.gson.fromJson(returnStr, CustomerProperties.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            return response;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    public static CompanyCustomerPropertiesResponse getCompanyCustomerProperties(String accessToken, int isNew, String param) {
        String path = FULL_PATH + "get-company-customer-properties";
        String returnStr = "";
        CompanyCustomerPropertiesResponse response = null;
        try {

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("os", "android");
            formBuilder.add("s3", "1");
            formBuilder.add("new_number_format", "1");
            formBuilder.add("user_role", param);
            formBuilder.add("customer_id", "" + isNew);
            // Same switch as in getCustomerProperties: -1 sends company_id and no access_token.
            if (isNew == -1) {
                formBuilder.add("company_id", Constants.COMPANY_ID);
            } else {
                formBuilder.add("access_token", "" + accessToken);
            }
            FormBody body = formBuilder.build();
            Request request = new Request.Builder().url(path).post(body).build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                returnStr = responses.body().string();
            sendWebServiceError(returnStr, requestBodyToString(request), path);
            Log.i("RequestWrapper", " response: " + "get-company-customer-properties" + returnStr);
            returnStr = Utils.fixResponseObjects(returnStr);
            if (returnStr == null || returnStr.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            response = MainApplication.gson.fromJson(returnStr, CompanyCustomerPropertiesResponse.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            return response;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Posts with is_new set from propertyId and property_id from bookingId; there is no
     * customer_property_id, unlike savePropertyFieldsEdit.
     */
    public static MsgTypeResponse savePropertyFields(String accessToken, String param, int isNew, int propertyId, int bookingId, String data) {
        String path = FULL_PATH + "save-property-fields";
        String returnStr = "";
        MsgTypeResponse response = null;
        try {

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("os", "android");
            formBuilder.add("s3", "1");
            formBuilder.add("new_number_format", "1");
            formBuilder.add("access_token", accessToken);
            formBuilder.add("user_role", param);
            formBuilder.add("customer_id", "" + isNew);
            formBuilder.add("is_new", "" + propertyId);
            formBuilder.add("property_id", "" + bookingId);
            formBuilder.add("data", "" + data);
            formBuilder.add("return_merged_visits", "1");


            FormBody body = formBuilder.build();
            Request request = new Request.Builder().url(path).post(body).build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                returnStr = responses.body().string();
            sendWebServiceError(returnStr, requestBodyToString(request), path);
            Log.i("RequestWrapper", " response: " + "save-property-fields" + returnStr);
            returnStr = Utils.fixResponseObjects(returnStr);
            if (returnStr == null || returnStr.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            response = MainApplication.gson.fromJson(returnStr, MsgTypeResponse.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            return response;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Same endpoint as savePropertyFields, with customer_property_id added for the entry being
     * edited.
     */
    public static MsgTypeResponse savePropertyFieldsEdit(String param, String accessToken, int isNew, int propertyId, int bookingId, int customerPropertyId, String data) {
        String path = FULL_PATH + "save-property-fields";
        String returnStr = "";
        MsgTypeResponse response = null;
        try {

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("os", "android");
            formBuilder.add("s3", "1");
            formBuilder.add("new_number_format", "1");
            formBuilder.add("access_token", accessToken);
            formBuilder.add("user_role", param);
            formBuilder.add("customer_id", "" + isNew);
            formBuilder.add("is_new", "" + propertyId);
            formBuilder.add("property_id", "" + bookingId);
            formBuilder.add("customer_property_id", "" + customerPropertyId);
            formBuilder.add("data", "" + data);
            formBuilder.add("return_merged_visits", "1");


            FormBody body = formBuilder.build();
            Request request = new Request.Builder().url(path).post(body).build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                returnStr = responses.body().string();
            sendWebServiceError(returnStr, requestBodyToString(request), path);
            Log.i("RequestWrapper", " response: " + "save-property-fields Edit" + returnStr);
            returnStr = Utils.fixResponseObjects(returnStr);
            if (returnStr == null || returnStr.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            response = MainApplication.gson.fromJson(returnStr, MsgTypeResponse.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            return response;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * user_role is always "customer"; propertyId goes out as customer_id and bookingId as
     * customer_property_id.
     */
    public static MsgTypeResponse deleteCustomerProperty(String accessToken, int propertyId, int bookingId) {
        String path = FULL_PATH + "delete-customer-property";
        String returnStr = "";
        MsgTypeResponse response = null;
        try {

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("os", "android");
            formBuilder.add("s3", "1");
            formBuilder.add("new_number_format", "1");
            formBuilder.add("access_token", accessToken);
            formBuilder.add("user_role", "customer");
            formBuilder.add("customer_id", "" + propertyId);
            formBuilder.add("customer_property_id", "" + bookingId);
            formBuilder.add("return_merged_visits", "1");


            FormBody body = formBuilder.build();
            Request request = new Request.Builder().url(path).post(body).build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                returnStr = responses.body().string();
            sendWebServiceError(returnStr, requestBodyToString(request), path);
            Log.i("RequestWrapper", " response: " + "delete-customer-property" + returnStr);
            returnStr = Utils.fixResponseObjects(returnStr);
            if (returnStr == null || returnStr.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            response = MainApplication.gson.fromJson(returnStr, MsgTypeResponse.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            return response;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    public static GetCustomerProperties getCustomerProperties(String param, String accessToken, int isNew, int bookingId) {
        String path = FULL_PATH + "customer/get-customer-properties";
        String returnStr = "";
        GetCustomerProperties response = null;
        try {

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("os", "android");
            formBuilder.add("s3", "1");
            formBuilder.add("new_number_format", "1");
            formBuilder.add("customer_id", "" + isNew);
            formBuilder.add("user_role", param);
            // An isNew of -1 sends company_id from Constants in place of access_token; any other
            // value sends the token, with a null token sent as the text "null".
            if (isNew == -1) {
                formBuilder.add("company_id", Constants.COMPANY_ID);
            } else {
                formBuilder.add("access_token", "" + accessToken);
            }

            // A bookingId of 0 sends an empty booking_id value rather than "0".
            if (bookingId == 0)
                formBuilder.add("booking_id", "");
            else
                formBuilder.add("booking_id", "" + bookingId);

            FormBody body = formBuilder.build();
            Request request = new Request.Builder().url(path).post(body).build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            // Network and read errors are swallowed here; returnStr stays "" and the empty check
            // below reports the server as down.
            try {
                Response responses = MainApplication.client.newCall(request).execute();
                if (responses.body() != null)
                    returnStr = responses.body().string();
                sendWebServiceError(returnStr, requestBodyToString(request), path);
            } catch (Exception e) {
            }

            Log.i("RequestWrapper", " response: " + "customer/get-customer-properties" + returnStr);
            returnStr = Utils.fixResponseObjects(returnStr);
            if (returnStr == null || returnStr.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            response = MainApplication.gson.fromJson(returnStr, GetCustomerProperties.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            return response;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    public static MsgTypeResponse updateBookingCustomerProperties(String accessToken, String param, int isNew, JSONArray propertyId) {
        String path = FULL_PATH + "update-booking-customer-properties";
        String returnStr = "";
        MsgTypeResponse response = null;
        try {

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("os", "android");
            formBuilder.add("s3", "1");
            formBuilder.add("new_number_format", "1");
            formBuilder.add("access_token", "" + accessToken);
            formBuilder.add("user_role", param);
            // isNew is sent as booking_id.
            formBuilder.add("booking_id", "" + isNew);
            // The JSONArray is sent as its JSON text in one form field; a null array throws here
            // and the method returns null through the catch.
            formBuilder.add("customer_property_ids", propertyId.toString());
            formBuilder.add("return_merged_visits", "1");


            FormBody body = formBuilder.build();
            Request request = new Request.Builder().url(path).post(body).build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                returnStr = responses.body().string();
            sendWebServiceError(returnStr, requestBodyToString(request), path);
            Log.i("RequestWrapper", " response: " + "update-booking-customer-properties" + returnStr);
            returnStr = Utils.fixResponseObjects(returnStr);
            if (returnStr == null || returnStr.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            response = MainApplication.gson.fromJson(returnStr, MsgTypeResponse.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            return response;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Uses the logged-in user's token; if there is no login user the catch returns null with no
     * message.
     */
    public static MsgTypeResponse deleteCustomer(int customerId) {
        String path = FULL_PATH + "contractor/delete-customer";
        String returnStr = "";
        MsgTypeResponse response = null;
        try {

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("os", "android");
            formBuilder.add("s3", "1");
            formBuilder.add("new_number_format", "1");
            formBuilder.add("access_token", MainApplication.getLoginUser().getAccess_token());
            formBuilder.add("customer_id", "" + customerId);
            formBuilder.add("return_merged_visits", "1");


            FormBody body = formBuilder.build();
            Request request = new Request.Builder().url(path).post(body).build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                returnStr = responses.body().string();
            sendWebServiceError(returnStr, requestBodyToString(request), path);
            Log.i("RequestWrapper", " response: " + "delete-customer" + returnStr);
            returnStr = Utils.fixResponseObjects(returnStr);
            if (returnStr == null || returnStr.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            response = MainApplication.gson.fromJson(returnStr, MsgTypeResponse.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            return response;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }


    //POST /get-company-business-address-customer-guest
    public static CompanyBusinessAddress getCompanyBusinessAddressCustomerGuest() {
        CompanyBusinessAddress companyBusinessAddress = null;
        try {
            String url = FULL_PATH + "get-company-business-address-customer-guest";

            // This guest call sends no access token and identifies the company only by
            // Constants.COMPANY_ID, so it works before anyone logs in.
            FormBody formBody = new FormBody.Builder()
                    .add("os", "android")
                    .add("s3", "1")
                    .add("company_id", Constants.COMPANY_ID)
                    .build();

            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            // execute() is synchronous and blocks the calling thread until the reply arrives, so
            // this and every other method in the class has to be called off the Android main
            // thread.
            Response response = MainApplication.client.newCall(request).execute();

            String mMessage = "";
            if (response.body() != null) {
                // string() reads the whole body, and an OkHttp body can only be consumed once.
                // Read it only here and reuse mMessage everywhere after this point.
                mMessage = response.body().string();
            }
            // The raw reply goes to sendWebServiceError before any parsing, even when it is empty,
            // so server errors are reported whether or not parsing later succeeds.
            sendWebServiceError(mMessage, requestBodyToString(request), url);

            Log.i("RequestWrapper", " response: get-company-business-address-customer-guest" + mMessage);
            // The reply passes through Utils.fixResponseObjects before Gson sees it. This is the
            // only method here with that step and with no empty-body check, so an empty reply
            // simply yields null.
            mMessage = Utils.fixResponseObjects(mMessage);
            companyBusinessAddress = MainApplication.gson.fromJson(mMessage, CompanyBusinessAddress.class);
        } catch (Exception e) {
            // Unlike the other methods, this one also reports the exception to Crashlytics, so
            // failures of this guest call show up in crash reports.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return companyBusinessAddress;
    }


    //POST /get-faqs
    public static CustomerFaqs getServiceFAQs(int mServiceId) {

        CustomerFaqs customerFaqs;
        String mMessage = "";
        String url = FULL_PATH + "get-faqs";

        try {
            FormBody formBody = new FormBody.Builder()
                    .add("service_id", mServiceId + "")
                    .add("as_array", "1")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
                Log.i("RequestWrapper", "response get-faqs " + mMessage);
            }
            sendWebServiceError(mMessage, requestBodyToString(request), url);

            // This method checks the parsed object rather than the raw string. That catches both
            // an empty body and a literal JSON null, and either one shows the server-down message.
            customerFaqs = MainApplication.gson.fromJson(mMessage, CustomerFaqs.class);
            if (customerFaqs == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            return customerFaqs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    //POST /confirm-attendance
    public static MsgResponse confirmAttendance(int bookingsId, int visitId, int isBase) {
        String mMessage = "";
        String url = FULL_PATH + "confirm-attendance";

        MsgResponse msgResponse;

        try {
            FormBody formBody = new FormBody.Builder()
                    .add("booking_id", bookingsId + "")
                    .add("visit_id", visitId + "")
                    .add("is_base", isBase + "")
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("return_merged_visits", "1")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(request), url);

            Log.i("RequestWrapper", "response " + "confirm-attendance" + " " + mMessage);
            // Parsing runs before the empty check. Gson returns null for "", so the empty reply is
            // still turned into null below, but only after the server-down message has been shown.
            msgResponse = MainApplication.gson.fromJson(mMessage, MsgResponse.class);
            // The empty check runs after sendWebServiceError, so an empty body is reported first
            // and only then turned into the server-down message.
            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            return msgResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    //GET /contractor/contractor-agreements
    public static ContractorAgreementsResponse getContractorAgreementsById(int contractorAgreementsId) {
        ContractorAgreementsResponse contractorAgreementsResponse;
        String mMessage = "";
        try {

            // HttpUrl.Builder encodes the query values, so token and id values are escaped without
            // extra handling.
            HttpUrl url = new HttpUrl.Builder()
                    .scheme(PROTOCOL)
                    .host(SITE)
                    .addPathSegment("webservice")
                    .addPathSegment("contractor")
                    .addPathSegment(("contractor-agreements"))
                    .addQueryParameter("access_token", MainApplication.getLoginUser().getAccess_token())
                    .addQueryParameter("agreement_id", contractorAgreementsId + "")
                    .addQueryParameter("os", "android")
                    .addQueryParameter("s3", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(request), url.toString());


            // Any non-empty body, including an error payload, goes on to be parsed. Only a
            // completely empty body is treated as the server being down.
            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "response contractor-agreements by id" + mMessage);

            contractorAgreementsResponse = MainApplication.gson.fromJson(mMessage, ContractorAgreementsResponse.class);
            return contractorAgreementsResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //GET /email-estimate
    public static TypeMsgResponse sendEstimateEmail(int estimateId, int customerId, int selectedcustomerContactId) {
        TypeMsgResponse typeMsgResponse;
        String mMessage = "";
        try {
            HttpUrl url;

            // A contact id of -1 means that no contact was picked. The two builders differ only in
            // whether customer_contact_id is sent.
            if (selectedcustomerContactId != -1) {
                url = new HttpUrl.Builder()
                        .scheme(PROTOCOL)
                        .host(SITE)
                        .addPathSegment("webservice")
                        .addPathSegment("contractor")
                        .addPathSegment(("email-estimate"))
                        .addQueryParameter("access_token", MainApplication.getLoginUser().getAccess_token())
                        .addQueryParameter("return_email_details", "1")
                        .addQueryParameter("id", "" + estimateId)
                        .addQueryParameter("customer_id", "" + customerId)
                        .addQueryParameter("customer_contact_id", "" + selectedcustomerContactId) // left out when the contact id is -1
                        .addQueryParameter("os", "android")
                        .addQueryParameter("s3", "1")
                        .build();
            } else {
                url = new HttpUrl.Builder()
                        .scheme(PROTOCOL)
                        .host(SITE)
                        .addPathSegment("webservice")
                        .addPathSegment("contractor")
                        .addPathSegment(("email-estimate"))
                        .addQueryParameter("access_token", MainApplication.getLoginUser().getAccess_token())
                        .addQueryParameter("return_email_details", "1")
                        .addQueryParameter("id", "" + estimateId)
                        .addQueryParameter("customer_id", "" + customerId)
                        .addQueryParameter("os", "android")
                        .addQueryParameter("s3", "1")
                        .build();
            }


            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(request), url.toString());


            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "response email-estimate" + mMessage);

            typeMsgResponse = MainApplication.gson.fromJson(mMessage, TypeMsgResponse.class);
            return typeMsgResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //POST /send-form-to-customer
    public static EmailResponse sendFormToCustomer(FormBody.Builder formbody) {

        EmailResponse emailResponse;
        String mMessage = "";
        String url = FULL_PATH + "send-form-to-customer";

        try {
            // The caller's builder is extended in place and then built. The caller's own fields
            // come first and these shared fields are appended after them. Passing the same builder
            // in twice would send each shared field twice.
            FormBody request = formbody
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();
            Request requestOBX = new Request.Builder()
                    .url(url)
                    .post(request)
                    .build();
            Log.i("RequestWrapper", "Request: " + requestOBX + "\n " + requestBodyToString(requestOBX));
            Response response = MainApplication.client.newCall(requestOBX).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(requestOBX), url);


            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "response " + "send-form-to-customer" + mMessage);

            emailResponse = MainApplication.gson.fromJson(mMessage, EmailResponse.class);
            return emailResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //POST /send-booking-confirmation-email
    public static EmailResponse sendBookingPreview(FormBody.Builder formbody) {

        EmailResponse emailResponse;
        String mMessage = "";
        String url = FULL_PATH + "send-booking-confirmation-email";

        try {
            // The caller's builder is mutated here in the same way as in sendFormToCustomer, so a
            // fresh builder is needed for each call.
            FormBody request = formbody
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request requestOBX = new Request.Builder()
                    .url(url)
                    .post(request)
                    .build();
            Log.i("RequestWrapper", "Request: " + requestOBX + "\n " + requestBodyToString(requestOBX));
            Response response = MainApplication.client.newCall(requestOBX).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(requestOBX), url);


            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "response " + "send-booking-confirmation-email" + mMessage);

            emailResponse = MainApplication.gson.fromJson(mMessage, EmailResponse.class);
            return emailResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //POST /confirm-repeated-booking-dates
    public static MsgResponse confirmRepeatedBookingDates(FormBody.Builder formbody) {

        MsgResponse msgResponse;

        String mMessage = "";
        String url = FULL_PATH + "confirm-repeated-booking-dates";

        try {
            // No access_token is added here, so the caller's builder has to carry one if the
            // endpoint needs it.
            FormBody request = formbody
                    .add("return_merged_visits", "1")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();
            Request requestOBX = new Request.Builder()
                    .url(url)
                    .post(request)
                    .build();
            Log.i("RequestWrapper", "Request: " + requestOBX + "\n " + requestBodyToString(requestOBX));
            Response response = MainApplication.client.newCall(requestOBX).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(requestOBX), url);

            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "confirm-repeated-booking-dates" + mMessage);

            msgResponse = MainApplication.gson.fromJson(mMessage, MsgResponse.class);
            return msgResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //POST /get-repeated-booking-dates
    public static RepeatedBookingDatesResponse getRepeatedBookingDates(FormBody.Builder formbody) {

        RepeatedBookingDatesResponse repeatedBookingDatesResponse;
        String mMessage = "";
        String url = FULL_PATH + "get-repeated-booking-dates";

        try {
            // No access_token is added here either, so the caller supplies every identifying
            // field, including any token.
            FormBody request = formbody
                    .add("return_merged_visits", "1")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request requestOBX = new Request.Builder()
                    .url(url)
                    .post(request)
                    .build();
            Log.i("RequestWrapper", "Request: " + requestOBX + "\n " + requestBodyToString(requestOBX));
            Response response = MainApplication.client.newCall(requestOBX).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(requestOBX), url);


            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "get-repeated-booking-dates" + mMessage);

            repeatedBookingDatesResponse = MainApplication.gson.fromJson(mMessage, RepeatedBookingDatesResponse.class);
            return repeatedBookingDatesResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //POST /get-booking-visit-timeline
    public static VisitRouteTimeLineResponse getBookingVisitRouteTimeLine(FormBody.Builder formbody) {

        VisitRouteTimeLineResponse visitRouteTimeLineResponse;
        String mMessage = "";
        String url = FULL_PATH + "get-booking-visit-timeline";

        try {
            // Only os and s3 are appended. The contractor and customer timeline methods send the
            // same request and differ only in who builds the builder.
            FormBody request = formbody
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request requestOBX = new Request.Builder()
                    .url(url)
                    .post(request)
                    .build();
            Log.i("RequestWrapper", "Request: " + requestOBX + "\n " + requestBodyToString(requestOBX));
            Response response = MainApplication.client.newCall(requestOBX).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(requestOBX), url);

            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "response " + "get-booking-visit-timeline" + mMessage);

            visitRouteTimeLineResponse = MainApplication.gson.fromJson(mMessage, VisitRouteTimeLineResponse.class);
            return visitRouteTimeLineResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //POST /get-booking-visit-timeline
    public static VisitRouteTimeLineResponse getBookingVisitRouteTimeLineForCustomer(FormBody.Builder formbody) {

        VisitRouteTimeLineResponse visitRouteTimeLineResponse;
        String mMessage = "";
        String url = FULL_PATH + "get-booking-visit-timeline";

        try {
            // Same endpoint and appended fields as getBookingVisitRouteTimeLine, so the caller's
            // builder decides whether this acts as the customer view.
            FormBody request = formbody
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request requestOBX = new Request.Builder()
                    .url(url)
                    .post(request)
                    .build();
            Log.i("RequestWrapper", "Request: " + requestOBX + "\n " + requestBodyToString(requestOBX));
            Response response = MainApplication.client.newCall(requestOBX).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(requestOBX), url);

            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "response " + "get-booking-visit-timeline" + mMessage);

            visitRouteTimeLineResponse = MainApplication.gson.fromJson(mMessage, VisitRouteTimeLineResponse.class);
            return visitRouteTimeLineResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }




    //GET /company/get-flags
    public static GetFlagsResponse getAppFlags() {

        // The URL is built outside the try, so a failure while reading the login user's access
        // token escapes this method instead of producing null.
        HttpUrl url = new HttpUrl.Builder()
                .scheme(PROTOCOL)
                .host(SITE)
                .addPathSegment("webservice")
                .addPathSegment("company")
                .addPathSegment(("get-flags"))
                .addQueryParameter("os", "android")
                .addQueryParameter("s3", "1")
                .addQueryParameter("access_token", MainApplication.getLoginUser().getAccess_token())
                .build();
        try {
            String mMessage = "";
            GetFlagsResponse getFlagsResponse;
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            Log.i("RequestWrapper", "Request: " + request);


            try {
                Response response = MainApplication.client.newCall(request).execute();
                if (response.body() != null) {
                    mMessage = response.body().string();
                }
                sendWebServiceError(mMessage, requestBodyToString(request), url.toString());
            } catch (Exception ex) {
            }
            Log.i("RequestWrapper", "response " + "company/get-flags" + mMessage);

            // The inner catch swallows network failures and leaves mMessage as "". Gson turns an
            // empty string into null, so a failed call comes back as null without the server-down
            // message that the other methods show.
            getFlagsResponse = MainApplication.gson.fromJson(mMessage, GetFlagsResponse.class);
            return getFlagsResponse;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //POST /customer/get-company-custom-fields
    public static CustomerCustomAttributesResponse getCompanyCustomerCustomField(String accessToken) {

        String mMessage = "";
        String url = FULL_PATH + "customer/get-company-custom-fields";

        CustomerCustomAttributesResponse customerCustomAttributesResponse;

        try {
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", accessToken)
                    .add("user_role", "customer")
                    .add("company_id", Constants.COMPANY_ID)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(request), url);


            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "customer/get-company-custom-fields" + mMessage);

            customerCustomAttributesResponse = MainApplication.gson.fromJson(mMessage, CustomerCustomAttributesResponse.class);
            // If Gson yields null for a body such as a literal null, this call throws. The catch
            // then returns null instead of showing the dialog.
            if (!customerCustomAttributesResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
            return customerCustomAttributesResponse;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    //POST /customer/get-company-custom-fields
    public static CustomerCustomAttributesResponse getCompanyCustomerCustomField() {
        String mMessage = "";
        String url = FULL_PATH + "customer/get-company-custom-fields";
        CustomerCustomAttributesResponse customerCustomAttributesResponse;

        try {
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("user_role", "contractor")
                    .add("company_id", Constants.COMPANY_ID)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(request), url);


            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "customer/get-company-custom-fields" + mMessage);

            customerCustomAttributesResponse = MainApplication.gson.fromJson(mMessage, CustomerCustomAttributesResponse.class);
            if (!customerCustomAttributesResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
            return customerCustomAttributesResponse;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //POST /customer/get-company-custom-fields
    public static CustomerCustomAttributesResponse getCompanyFieldworkerCustomField() {

        String mMessage = "";
        String url = FULL_PATH + "customer/get-company-custom-fields";

        CustomerCustomAttributesResponse customerCustomAttributesResponse;
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("user_role", "contractor")
                    .add("item_type", "user")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("company_id", Constants.COMPANY_ID)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(request), url);


            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "customer/get-company-custom-fields" + mMessage);

            customerCustomAttributesResponse = MainApplication.gson.fromJson(mMessage, CustomerCustomAttributesResponse.class);
            if (!customerCustomAttributesResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
            return customerCustomAttributesResponse;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //POST /contractor/get-repeated-bookings
    public static JobRequestRepeatedBookingsResponse getRepeatedBookings(int bookingId) {

        JobRequestRepeatedBookingsResponse repeatedBookingsResponse;

        String mMessage = "";
        String url = FULL_PATH + "contractor/get-repeated-bookings";

        try {
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("booking_id", bookingId + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(request), url);


            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "get-repeated-bookings" + mMessage);

            repeatedBookingsResponse = MainApplication.gson.fromJson(mMessage, JobRequestRepeatedBookingsResponse.class);
            // The not-authorised dialog is shown, but the response is still returned, so callers
            // receive the unauthorised object as well.
            if (!repeatedBookingsResponse.getAuthorized()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
            return repeatedBookingsResponse;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    //POST /customer/save-customer-custom-fields
    public static MsgTypeResponse getCompanyFieldworkerCustomFields(FormBody.Builder formbody) {

        MsgTypeResponse msgTypeResponse;
        String mMessage = "";
        String url = FULL_PATH + "customer/save-customer-custom-fields";

        try {
            // Despite the name, this posts to save-customer-custom-fields. The caller's builder
            // must already hold the access token and the field values.
            FormBody requestBody = formbody
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request requestOBX = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + requestOBX + "\n " + requestBodyToString(requestOBX));
            Response response = MainApplication.client.newCall(requestOBX).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
            }

            sendWebServiceError(mMessage, requestBodyToString(requestOBX), url);


            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "customer/save-customer-custom-fields" + mMessage);

            msgTypeResponse = MainApplication.gson.fromJson(mMessage, MsgTypeResponse.class);

            // An unauthorised reply still reaches the caller after the dialog, and a null parse
            // result throws here and ends as null.
            if (!msgTypeResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
            return msgTypeResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static MsgTypeResponse deleteCustomerAddress (String access_token, int customer_id, int customer_address_id) {
        MsgTypeResponse response = null;
        String res = "";
        String methodName = "customer/delete-customer-address";
        String path = FULL_PATH + methodName;
        try {
            FormBody.Builder build = new FormBody.Builder()
                    .add("access_token", access_token)
                    .add("customer_id", customer_id+"")
                    .add("customer_address_id", customer_address_id+"")
                    .add("os", "android");
            FormBody formBody = build.build();
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + describeRequestBody(request));
            Response r = client.newCall(request).execute();
            if (r.body() != null) {
                res = r.body().string();
            }
            // The error report runs before the empty check, so an empty reply is both reported and
            // shown as a server-down message. It is passed the masked parameter text, never the
            // raw body.
            sendWebServiceError(res, describeRequestBody(request), path);

            if (res.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", methodName + res);
            response = gson.fromJson(res, MsgTypeResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    public static MsgTypeResponse getCustomerAddress(String access_token, int customer_id, int exclude_profile_addresses) {
        MsgTypeResponse response = null;
        String res = "";
        String methodName = "customer/get-customer-address";
        String path = FULL_PATH + methodName;
        try {
            FormBody.Builder build = new FormBody.Builder()
                    .add("access_token", access_token)
                    .add("customer_id", customer_id+"")
                    .add("exclude_profile_addresses", exclude_profile_addresses+"")
                    .add("os", "android");
            FormBody formBody = build.build();
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + describeRequestBody(request));
            Response r = client.newCall(request).execute();
            if (r.body() != null) {
                res = r.body().string();
            }
            sendWebServiceError(res, describeRequestBody(request), path);

            if (res.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", methodName + res);
            response = gson.fromJson(res, MsgTypeResponse.class);
            // If the JSON is "null", gson returns null and this line throws. The catch then
            // returns null and no dialog is shown.
            if (!response.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    public static MsgTypeResponse saveCustomerAddress (String access_token, int customer_id,
                                                       int customer_address_id, String markerLabel, String addressDetails,
                                                       String unitLotNumber, String postcode, String state,
                                                       String streetAddress, String streetNumber, String suburb,
                                                       int cityId, String lat, String lng) {
        MsgTypeResponse response = null;
        String res = "";
        String methodName = "customer/save-customer-address";
        String path = FULL_PATH + methodName;
        try {
            FormBody.Builder build = new FormBody.Builder()
                    .add("access_token", access_token)
                    .add("customer_id", customer_id+"")
                    .add("address_details", addressDetails)
                    .add("unit_lot_number", unitLotNumber)
                    .add("postcode", postcode)
                    .add("state", state)
                    .add("street_address", streetAddress)
                    .add("street_number", streetNumber)
                    .add("suburb", suburb)
                    .add("city_id", cityId+"")
                    .add("lat", lat)
                    .add("lon", lng)
                    .add("os", "android");

            // Zero means a new address: customer_address_id is left out so the server creates a
            // record instead of updating one.
            if (customer_address_id != 0) {
                build.add("customer_address_id", customer_address_id+"");
            }

            // These two marker values come from the UI and are sent to the server as a blank
            // label, not as their own text. A null markerLabel throws here, and the shared catch
            // then makes the method return null.
            if (markerLabel.equalsIgnoreCase("add_saved_addresses") || markerLabel.equalsIgnoreCase("edit_saved_addresses")) {
                build.add("marker_label", "");
            } else {
                build.add("marker_label", markerLabel);
            }

            FormBody formBody = build.build();
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + describeRequestBody(request));
            Response r = client.newCall(request).execute();
            if (r.body() != null) {
                res = r.body().string();
            }
            sendWebServiceError(res, describeRequestBody(request), path);

            if (res.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", methodName + res);
            response = gson.fromJson(res, MsgTypeResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    public static AdminMapResponse getAdminMapInfo(FormBody.Builder builder) {
        AdminMapResponse response = null;
        String methodName = "office-user/get-map-info";
        String path = FULL_PATH + methodName;
        try {
            FormBody formBody = builder
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + describeRequestBody(request));
            Response r = client.newCall(request).execute();
            String res = "";
            if (r.body() != null) {
                res = r.body().string();
            }
            sendWebServiceError(res, describeRequestBody(request), path);

            if (res.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", methodName + res);
            response = gson.fromJson(res, AdminMapResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    public static DeleteScheduledVisitResponse deleteScheduledVisit(FormBody.Builder builder) {
        DeleteScheduledVisitResponse response = null;
        try {
            String methodName = "delete-scheduled-visit";
            String path = FULL_PATH + methodName;
            FormBody formBody = builder
                    .add("access_token", getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("return_merged_visits", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            // The request is logged after it has been executed, so a call that throws here is
            // never logged.
            Response r = client.newCall(request).execute();
            Log.i("RequestWrapper", "Request: " + request + "\n " + describeRequestBody(request));
            String res = "";
            if (r.body() != null) {
                res = r.body().string();
            }
            sendWebServiceError(res, describeRequestBody(request), path);
            Log.i("RequestWrapper", "response: " + methodName + res);
            // The response is passed through fixResponseObjects before parsing, and that result
            // may be null, so it is checked for null as well as for empty.
            res = Utils.fixResponseObjects(res);
            if (res == null || res.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            response = gson.fromJson(res, DeleteScheduledVisitResponse.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!response.getAuthorized()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
            // Once a visit is deleted, location tracking stops if no visit today still has a
            // pending action. sLastActivity must not be null here, or the stop is lost to the
            // catch block.
            List<BookingMultipleDays> visitsWithAction = BookingMultipleDays.getTodayDatesWithAction();
            if (visitsWithAction == null || visitsWithAction.isEmpty()) {
                Intent locationServiceIntent = new Intent(sLastActivity, TrackingServiceNew.class);
                sLastActivity.stopService(locationServiceIntent);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    public static MsgResponse disconnectGcal() {
        MsgResponse response = null;
        try {
            String methodName = "disconnect-gcal";
            String path = FULL_PATH + methodName;
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", getLoginUser().getAccess_token())
                    .add("clear_events", "1")
                    .add("os", "android")
                    .build();

            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + describeRequestBody(request));
            Response r = client.newCall(request).execute();
            String res = "";
            if (r.body() != null)
                res = r.body().string();

            sendWebServiceError(res, describeRequestBody(request), path);
            Log.i("RequestWrapper", "Response: disconnect-gcal   " + res);
            if (res.isEmpty()) {
                return null;
            }
            response = gson.fromJson(res, MsgResponse.class);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    public static MsgResponse sendGcalAuthorizationEmail() {
        MsgResponse response = null;
        try {
            String methodName = "send-gcal-authorization-email";
            String path = FULL_PATH + methodName;
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", getLoginUser().getAccess_token())
                    .add("os", "android")
                    .build();
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + describeRequestBody(request));
            Response r = client.newCall(request).execute();
            String res = "";
            if (r.body() != null)
                res = r.body().string();

            sendWebServiceError(res, describeRequestBody(request), path);
            Log.i("RequestWrapper", "Response: send-gcal-authorization-email   " + res);
            if (res.isEmpty()) {
                return null;
            }
            response = gson.fromJson(res, MsgResponse.class);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    public static CheckCustomerExistenceResponse checkCustomerExistence(String email, String mobile) {
        CheckCustomerExistenceResponse response = null;
        try {
            String methodName = "check-customer-existence";
            String path = FULL_PATH + methodName;
            FormBody formBody = new FormBody.Builder()
                    .add("email", email)
                    .add("mobile", mobile)
                    .add("company_id", COMPANY_ID)
                    .add("os", "android")
                    .build();
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            // There is no access_token in this form, so the body is logged through
            // requestBodyToString and not through the masking helper.
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response r = client.newCall(request).execute();
            String res = "";
            if (r.body() != null)
                res = r.body().string();

            sendWebServiceError(res, requestBodyToString(request), path);
            Log.i("RequestWrapper", "Response: " + methodName + "  " + res);
            if (res.isEmpty()) {
                return null;
            }
            response = gson.fromJson(res, CheckCustomerExistenceResponse.class);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    public static void getContractorSubworker() {
        try {
            String methodName = "contractor/get-contractor-subworker";
            String path = FULL_PATH + methodName;
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", getLoginUser().getAccess_token())
                    .add("os", "android")
                    .build();

            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + describeRequestBody(request));
            Response r = client.newCall(request).execute();
            String res = "";
            if (r.body() != null)
                res = r.body().string();

            sendWebServiceError(res, describeRequestBody(request), path);
            Log.i("RequestWrapper", "Response: get-counts   " + res);

            // The fixed response is never parsed or returned, so this call only triggers the
            // request and any error report.
            res = Utils.fixResponseObjects(res);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public static BookingStatusCountResponse getCountsByStatus(String access_token, String typeID) {
        BookingStatusCountResponse response = null;
        try {
            String methodName = "get-counts";
            String path = FULL_PATH + methodName;
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", access_token)
                    .add("type", "status")
                    .add("type_id", typeID)
                    .add("user_role", "customer")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + describeRequestBody(request));
            Response r = client.newCall(request).execute();
            String res = "";
            if (r.body() != null)
                res = r.body().string();

            sendWebServiceError(res, describeRequestBody(request), path);
            Log.i("RequestWrapper", "Response: get-counts   " + res);
            res = Utils.fixResponseObjects(res);
            if (res == null || res.isEmpty()) {
                return null;
            }
            response = gson.fromJson(res, BookingStatusCountResponse.class);
            if (response == null) {
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    public static CompanyTipSettings getCompanyTipValues(String access_token, int customer_id, String user_role) {
        CompanyTipSettings response = null;
        try {
            String methodName = "get-company-tip-setting-values";
            String path = FULL_PATH + methodName;
            FormBody.Builder builder = new FormBody.Builder()
                    .add("access_token", access_token)
                    .add("company_id", COMPANY_ID)
                    .add("user_role", user_role)
                    .add("os", "android");
            // customer_id is sent only for the customer role. For any other role the server gets
            // no customer id at all.
            if (user_role.equalsIgnoreCase("customer")) {
                builder.add("customer_id", +customer_id + "");
            }
            FormBody formBody = builder.build();
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + describeRequestBody(request));
            Response r = client.newCall(request).execute();
            String res = "";
            if (r.body() != null)
                res = r.body().string();
            sendWebServiceError(res, describeRequestBody(request), path);
            Log.i("RequestWrapper", "Response: " + methodName + "  " + res);
            res = Utils.fixResponseObjects(res);
            if (res == null || res.isEmpty()) {
                return null;
            }
            response = gson.fromJson(res, CompanyTipSettings.class);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Returns the raw response text, not parsed JSON. It returns null when there is no body, when
     * the body is empty, or when an exception is thrown before the body is read. This endpoint
     * uses a fixed URL instead of FULL_PATH and never calls sendWebServiceError.
     */
    public static String getTwilioAccessToken(String access_token, int customer_id, String user_role) {
        String res = null;
        try {
            FormBody.Builder builder = new FormBody.Builder()
                    .add("access_token", access_token)
                    .add("app_name", Utils.getAppName())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("receive_calls", "1");

            // For the customer role, user_role and customer_id are added; for other roles both are
            // left out.
            if (user_role.equalsIgnoreCase("customer")) {
                builder.add("user_role", "customer");
                builder.add("customer_id", customer_id+"");
            }

            FormBody formBody = builder.build();
            String path = FULL_PATH + "twilio-access-token";
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + describeRequestBody(request));
            Response r = client.newCall(request).execute();
            if (r.body() != null) {
                res = r.body().string();
                Log.i("RequestWrapper", "response: twilio-access-token  \n" + res);
            } else {
                return null;
            }

            if (res.isEmpty()) {
                return null;
            }
            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * This uses the same endpoint as verifyNumbers, but takes the company id as an argument and
     * adds return_full_number=1.
     */
    public static MsgResponse getFullNumbers (JSONArray numbersArray, String company_id) {
        MsgResponse response = null;
        String res = "";
        String methodName = "customer/verify-numbers-webservice";
        String path = FULL_PATH + methodName;
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("numbers", numbersArray+"")
                    .add("company_id", company_id)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("return_full_number", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response r = client.newCall(request).execute();
            if (r.body() != null) {
                res = r.body().string();
            }
            sendWebServiceError(res, requestBodyToString(request), path);
            if (res.isEmpty()) {
                return null;
            }
            Log.i("RequestWrapper", "verify-numbers" + res);
            response = gson.fromJson(res, MsgResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;

    }

    public static MsgResponse verifyNumbers(JSONArray numbersArray) {
        MsgResponse response = null;
        String res = "";
        String methodName = "customer/verify-numbers-webservice";
        String path = FULL_PATH + methodName;
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("numbers", numbersArray+"")
                    .add("company_id", COMPANY_ID)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(path)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response r = client.newCall(request).execute();
            if (r.body() != null) {
                res = r.body().string();
            }
            sendWebServiceError(res, requestBodyToString(request), path);
            if (res.isEmpty()) {
                return null;
            }
            Log.i("RequestWrapper", "verify-numbers" + res);
            response = gson.fromJson(res, MsgResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;

    }


    /**
     * Uploads each path or URI to Amplify Storage and calls onSuccess(fileKeys) once, when the
     * count of stored keys equals the count of inputs. A failed upload, or a path that can't be
     * opened, calls onFailed(). An empty list calls onSuccess() at once.
     */
    public static void uploadInputStream(Context context, ArrayList<String> selectedImagesUrl, String type,
                                          String folder, boolean isEditProfile, OnUploadCallBack onUploadCallBack) {
        try {
            if(!selectedImagesUrl.isEmpty()) {
                final ArrayList<String> fileKeys = new ArrayList<>();
                InputStream exampleInputStream;
                String s3FileName, path;

                for (int i = 0; i < selectedImagesUrl.size(); i++) {
                    // A random name, so that files uploaded in the same millisecond keep a key each.
                    s3FileName = UUID.randomUUID() + "." + type;
                    if (!isEditProfile) {
                        path = folder + s3FileName;
                    } else {
                        Calendar cal = Calendar.getInstance();
                        Date date = new Date();
                        cal.setTime(date);
                        String year = cal.get(Calendar.YEAR) + "";
                        NumberFormat decimalFormat = new DecimalFormat("00");
                        // Calendar.MONTH counts from zero, so 1 is added. For example, March gives
                        // 2 + 1 = 3, formatted as "03", and a path such as folder + "2024/03/07/"
                        // + name.
                        String month = decimalFormat.format(cal.get(Calendar.MONTH) + 1);
                        String day = decimalFormat.format(cal.get(Calendar.DAY_OF_MONTH));
                        path = folder + year + "/" + month + "/" + day + "/" + s3FileName;
                    }

                    // From API 29 on, URIs are read through the ContentResolver. Audio attachments
                    // and the camera's photos are plain file paths (no scheme), so they are read
                    // with a FileInputStream.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !folder.equals(AUDIO_ATTACHMENT) && Uri.parse(selectedImagesUrl.get(i)).getScheme() != null) {
                        exampleInputStream = context.getContentResolver().openInputStream(Uri.parse(selectedImagesUrl.get(i)));
                    } else {
                        File file = new File(selectedImagesUrl.get(i));
                        exampleInputStream = new DataInputStream(new FileInputStream(file));
                    }

                    // openInputStream may return null; that file is then skipped, so the key count
                    // never reaches the input count and the callback is never called.
                    if (exampleInputStream != null) {
                        Amplify.Storage.uploadInputStream(
                                path,
                                exampleInputStream,
                                result -> {
                                    Log.i("MyAmplifyApp", "Successfully uploaded: " + result.getKey());
                                    fileKeys.add(result.getKey());
                                    // The callbacks are asynchronous, so fileKeys fills in the
                                    // order uploads finish, which may not match the input order.
                                    if (fileKeys.size() == selectedImagesUrl.size()){
                                        Log.i("MyAmplifyApp", "accept: finish all files");
                                        onUploadCallBack.onSuccess(fileKeys);
                                    }
                                },
                                storageFailure -> {
                                    Log.e("MyAmplifyApp", "Upload failed", storageFailure);
                                    onUploadCallBack.onFailed();
                                }
                        );
                    }
                }
            }else {
                onUploadCallBack.onSuccess();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            onUploadCallBack.onFailed();
        }
    }


    /**
     * Builds the log text for a request with every access_token value masked as "***". Both the
     * raw and the URL-encoded form of the token are replaced, because the body string can hold
     * either one. If the token contained characters that encoding changes, masking only the raw
     * value would leave the encoded one visible. Each call builds its own copy of the text, so
     * nothing shared is changed.
     */
    private static String describeRequestBody(Request request) {
        String text = requestBodyToString(request);
        if (text != null && request.body() instanceof FormBody) {
            FormBody form = (FormBody) request.body();
            for (int i = 0; i < form.size(); i++) {
                if ("access_token".equals(form.name(i))) {
                    String value = form.value(i);
                    String encoded = form.encodedValue(i);
                    // An empty token is skipped because String.replace with an empty target would
                    // put "***" between every character.
                    if (value != null && !value.isEmpty()) {
                        text = text.replace(value, "***");
                    }
                    if (encoded != null && !encoded.isEmpty()) {
                        text = text.replace(encoded, "***");
                    }
                }
            }
        }
        return text;
    }

    /**
     * Reports a reply that is neither a JSON object nor a JSON array, including an empty or null
     * reply, by posting it with the request parameters to the send-error-email endpoint. The post
     * runs on a new thread because the callers are already blocking on their own call, and a
     * second synchronous round trip would slow every failed call. Any failure in the report is
     * only printed, so a broken report never reaches the caller.
     */
    public static void sendWebServiceError(String finalUrlTemp, String paramTxt, String subjectRequest) {

        if (!isJSONValid(finalUrlTemp)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        StringBuilder body = new StringBuilder();

                        // The failed reply text is sent as it is, so its length is limited only by
                        // what the server returned.
                        if (finalUrlTemp != null) {
                            body.append("\n\n\n Body by Dev:         ").append(finalUrlTemp);
                        } else {
                            body.append("Body by Dev: the response null");
                        }

                        body.append("\n\n\n").append("Parameters by Dev:          ").append(paramTxt).append("\n\n");

                        FormBody formBody = new FormBody.Builder()
                                .add("current_version", "" + Utils.getAppVersion())
                                .add("app_name", Utils.getAppName())
                                .add("body", body.toString())
                                .add("subject", "" + subjectRequest)
                                .add("os", "android")
                                .add("new_number_format", "1")
                                .build();
                        Request request = new Request.Builder()
                                .url(FULL_PATH + "send-error-email")
                                .post(formBody)
                                .build();
                        Response r = client.newCall(request).execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

     /**
      * Returns true when the text parses as either a JSONObject or a JSONArray, and false
      * otherwise. A null or empty string fails both parses and counts as invalid, so
      * sendWebServiceError reports it.
      */
     public static boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }


}
