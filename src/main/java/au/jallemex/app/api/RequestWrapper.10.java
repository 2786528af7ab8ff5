package au.jallemex.app.api;
import android.util.Log;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.api.respone.GetBookingRateResponse;
import au.jallemex.app.api.respone.Location.LocationResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.RepeatBookingResponse;
import au.jallemex.app.api.respone.newbooking.GetUploadedImageResponse;
import au.jallemex.app.api.respone.profile.AddEquipmentResponse;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.utils.CustomerUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

public class RequestWrapper {

    public static String FULL_PATH = String.format("%s://%s/%s/", RequestWrapper.PROTOCOL, "api.backend.example", "webservice");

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


}
