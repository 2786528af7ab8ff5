package au.jallemex.app.api;
import android.util.Log;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.AddWorkingHourResponse;
import au.jallemex.app.api.respone.GetBookingImagesResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.WeatherForecastResponse;
import au.jallemex.app.api.respone.WorkingHoursResponse;
import au.jallemex.app.api.respone.customer.ConfirmCustomerBookingResponse;
import au.jallemex.app.api.respone.customer.CustomerComplaintTypeResponse;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;

public class RequestWrapper {

    /**
     * Base URL shared by every endpoint; each method appends a path segment directly, so this must
     * keep its trailing slash.
     */
    public static String FULL_PATH = PROTOCOL + "://" + "admin.fieldservice.example" + "/" + "webservice" + "/";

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

}
