package au.jallemex.app.api;
import android.util.Log;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.AcceptStatusResponse;
import au.jallemex.app.api.respone.BookingAttendanceResultResponse;
import au.jallemex.app.api.respone.BookingStatusCountResponse;
import au.jallemex.app.api.respone.EditInvoiceNumResposne;
import au.jallemex.app.api.respone.GetAllUnavailablesResponse;
import au.jallemex.app.api.respone.GetUnavailableResponse;
import au.jallemex.app.api.respone.NotificationResponse;
import au.jallemex.app.api.respone.ServicesAvailabilityAddDeleteResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.Unavailable;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.Calendar;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * Web service calls for bookings, notifications, unavailable times, contractor services,
 * check-in/out and invoice numbers.
 */
public class RequestWrapper {

    public static String FULL_PATH = String.format("%s://%s/%s/", PROTOCOL, "admin.backend.example", "webservice");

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

            } catch (Exception e) {
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // This method always returns null, even after a successful call; callers cannot use the
        // return value to tell success from failure.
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
}
