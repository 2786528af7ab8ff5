package au.jallemex.app.api;
import android.util.Log;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.EditPaymentResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.profile.AddApparatusResponse;
import au.jallemex.app.api.respone.profile.AddChemicalsResponse;
import au.jallemex.app.api.respone.profile.AddVehicleResponse;
import au.jallemex.app.api.respone.profile.ContractorVehicleResponse;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * Helper class making API calls to the backend
 */
public class RequestWrapper {

    public static String FULL_PATH = String.format("%s://%s/%s/", RequestWrapper.PROTOCOL, "admin.backend.example",
            "webservice");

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
}
