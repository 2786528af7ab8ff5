package au.jallemex.app.api;
import android.util.Log;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.CategoriesServicesResponse;
import au.jallemex.app.api.respone.FileAttachmentResponse;
import au.jallemex.app.api.respone.GetCustomerProperties;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.NotificationResponse;
import au.jallemex.app.api.respone.ServiceRatesResponse;
import au.jallemex.app.api.respone.ServicesByCategoryIDResponse;
import au.jallemex.app.api.respone.ServicesDetailsResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.response.customerproperties.CompanyCustomerPropertiesResponse;
import au.jallemex.customer.response.customerproperties.CustomerProperties;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

public class RequestWrapper {

    /**
     * Base URL with a trailing slash; each endpoint path is appended straight after it, so paths
     * must not start with a slash.
     */
    public static String FULL_PATH = String.format("%s://%s/%s/", RequestWrapper.PROTOCOL, "api.server.example", "webservice");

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



}
