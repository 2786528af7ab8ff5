package au.jallemex.app.api;
import android.content.Intent;
import android.util.Log;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.SaveBookingOFResponse;
import au.jallemex.app.api.respone.bookingDetails.AddEditCustomerContactResponse;
import au.jallemex.app.api.respone.bookingDetails.DeclineVisitResponse;
import au.jallemex.app.api.respone.customer.AddCustomerBillingResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.service.TrackingServiceNew;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestWrapper {

    /**
     * Endpoint names are appended directly to this base, so it must keep its trailing slash.
     * PROTOCOL is resolved elsewhere.
     */
    public static String FULL_PATH = String.format("%s://%s/%s/", PROTOCOL, "admin.example", "webservice");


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

}
