package au.jallemex.app.api;

import static au.jallemex.app.app.Constants.AUDIO_ATTACHMENT;
import static au.jallemex.app.app.Constants.COMPANY_ID;
import static au.jallemex.app.app.MainApplication.client;
import static au.jallemex.app.app.MainApplication.getLoginUser;
import static au.jallemex.app.app.MainApplication.gson;
import static au.jallemex.app.app.MainApplication.sLastActivity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.BookingStatusCountResponse;
import au.jallemex.app.api.respone.CheckCustomerExistenceResponse;
import au.jallemex.app.api.respone.CompanyTipSettings;
import au.jallemex.app.api.respone.DeleteScheduledVisitResponse;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.interfaces.OnUploadCallBack;
import au.jallemex.app.service.TrackingServiceNew;
import au.jallemex.office.response.AdminMapResponse;

import com.amplifyframework.core.Amplify;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestWrapper {
    public static String FULL_PATH = String.format("%s://%s/%s/", PROTOCOL, "admin.backend.example", "webservice");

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
            String path = "https://admin.backend.example/webservice/twilio-access-token";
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
     * count of stored keys equals the count of inputs. If any upload fails, only the failure is
     * logged and the callback never fires. An empty list calls onSuccess() at once.
     */
    public static void uploadInputStream(Context context, ArrayList<String> selectedImagesUrl, String type,
                                          String folder, boolean isEditProfile, OnUploadCallBack onUploadCallBack) {
        try {
            if(!selectedImagesUrl.isEmpty()) {
                final ArrayList<String> fileKeys = new ArrayList<>();
                InputStream exampleInputStream;
                String s3FileName, path;

                for (int i = 0; i < selectedImagesUrl.size(); i++) {
                    // The name is built from the current time in milliseconds, so two files
                    // uploaded in the same millisecond get the same key.
                    s3FileName = System.currentTimeMillis() + "." + type;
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

                    // From API 29 on, entries are content URIs read through the ContentResolver.
                    // Audio attachments are always plain file paths, so they are read with a
                    // FileInputStream.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !folder.equals(AUDIO_ATTACHMENT)) {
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
                                storageFailure -> Log.e("MyAmplifyApp", "Upload failed", storageFailure)
                        );
                    }
                }
            }else {
                onUploadCallBack.onSuccess();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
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
                                .url("https://admin.backend.example/webservice/send-error-email")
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
