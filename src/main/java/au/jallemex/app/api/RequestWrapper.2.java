package au.jallemex.app.api;

import android.util.Log;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.AcceptRejectNotAssignedBookingResponse;
import au.jallemex.app.api.respone.AddPaymentResponse;
import au.jallemex.app.api.respone.FormsQuestionResponse;
import au.jallemex.app.api.respone.GetAllPropertyTypeResponse;
import au.jallemex.app.api.respone.GetBookingStatusResponse;
import au.jallemex.app.api.respone.PaymentTypesResponse;
import au.jallemex.app.api.respone.SaveBookingOFResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestWrapper {

    /**
     * Every endpoint URL is this base plus a path segment, giving PROTOCOL +
     * "://backend.example/webservice/update-sync" for the sync call. The trailing slash is
     * required because callers append bare names.
     */
    public static String FULL_PATH = String.format("%s://%s/%s/", RequestWrapper.PROTOCOL, "backend.example", "webservice");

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

}
