package au.jallemex.app.api;
import android.util.Log;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.api.respone.GetAllPropertyTypeResponse;
import au.jallemex.app.api.respone.customer.AddEditNewCustomerResponse;
import au.jallemex.app.api.respone.newbooking.GetUnavailablesForDate;
import au.jallemex.app.api.respone.newbooking.NewBookingResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.NewBooking;
import au.jallemex.customer.utils.CustomerUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestWrapper {

    public static String FULL_PATH = String.format("%s://%s/%s/", RequestWrapper.PROTOCOL, "backend.example", "webservice");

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
}
