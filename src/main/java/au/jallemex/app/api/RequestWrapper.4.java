package au.jallemex.app.api;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.ComplaintTypesRespones;
import au.jallemex.app.api.respone.DeleteUnavailableResponse;
import au.jallemex.app.api.respone.EditPaymentResponse;
import au.jallemex.app.api.respone.GeAlltRejectedQuestionsResponse;
import au.jallemex.app.api.respone.RegisterMobileResponse;
import au.jallemex.app.api.respone.RejectQuestionsResposne;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Unavailable;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.Calendar;
import java.util.Date;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Static helpers that each build one form POST, run it synchronously on the shared client and
 * parse the JSON reply. Every call blocks on network I/O, so none may run on the main thread; only
 * postUpdateUnavailable starts its own thread.
 */
public class RequestWrapper {
    /**
     * Base URL every webservice endpoint name is appended to, so each endpoint string must not
     * start with a slash. The format always yields a trailing slash after "webservice".
     */
    public static String FULL_PATH = String.format("%s://%s/%s/", PROTOCOL, "admin.service-portal.example", "webservice");


    /**
     * Base URL for payment endpoints, built the same way from PROTOCOL and SITE, so the host can
     * differ from FULL_PATH.
     */
    public static String FULL_PATH_PAYMENT = String.format("%s://%s/%s/",PROTOCOL,SITE,"payment");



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
}
