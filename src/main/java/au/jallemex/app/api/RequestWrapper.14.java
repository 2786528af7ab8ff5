package au.jallemex.app.api;
import android.util.Log;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.DeleteDiscussionResponse;
import au.jallemex.app.api.respone.EditBookingResponse;
import au.jallemex.app.api.respone.PaymentsToContractorResponse;
import au.jallemex.app.api.respone.bookingDetails.BookingContractorPaymentResponse;
import au.jallemex.app.api.respone.customer.CustomerBookingsWithLastConversationResponse;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethodsResponse;
import au.jallemex.app.api.respone.customer.CustomerPaymentsResponse;
import au.jallemex.app.api.respone.customer.CustomerSignUpResponse;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.response.CustomerPersonalBusinessProfileResponse;
import au.jallemex.customer.response.CustomerSelectProfileResponse;
import au.jallemex.customer.response.customerproperties.CustomerProfileResponse;
import au.jallemex.customer.utils.CustomerUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Every method here runs its request synchronously with execute(), so callers must invoke them off
 * the Android main thread. Each method returns null on failure and reports problems through
 * dialogs or Crashlytics rather than throwing.
 */
public class RequestWrapper {

    /**
     * Endpoint names are appended directly to this value, so it must keep its trailing slash.
     */
    public static String FULL_PATH = PROTOCOL + "://" + "backend.example" + "/" + "webservice" + "/";

    /**
     * Fetches one page of contractor payments. After an exception, the method returns whatever had
     * been parsed so far, which is null if parsing was never reached.
     */
    public static PaymentsToContractorResponse paymentsToContractor(int page, String fromDate) {
        String responseString = "";
        PaymentsToContractorResponse response = null;

        try {
            String url = FULL_PATH + "payments-to-contractor";

            MultipartBody.Builder paymentsToContractor = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("access_token", MainApplication.getLoginUser().getAccess_token())
                    .addFormDataPart("page_number", page + "")
                    .addFormDataPart("os", "android")
                    .addFormDataPart("s3", "1")
                    .addFormDataPart("new_number_format", "1")
                    .addFormDataPart("return_merged_visits", "1");
            // The first page is sent without a date. Later pages pass fromDate so the server can
            // continue from where the previous page ended. Page numbers of 1 or less are treated
            // as the first page.
            if(page > 1)
                paymentsToContractor.addFormDataPart("endFromDateOfThisPage", fromDate);

            MultipartBody requestBody = paymentsToContractor.build();
            Request request = new Request.Builder().url(url).post(requestBody).build();

            Log.i("RequestWrapper", "Request: " + request);
            // OkHttp lets a response body be read only once, so the string is kept in
            // responseString and reused below.
            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                responseString = responses.body().string();

            // The raw body is passed on before the emptiness check, so even empty replies reach
            // sendWebServiceError.
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", " response: payments-to-contractor " + responseString);
            // Responses are normalised by fixResponseObjects before Gson sees them. Parsing the
            // raw string directly could give a different result.
            String responseNew = Utils.fixResponseObjects(responseString);

            if (responseNew == null || responseNew.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            response = MainApplication.gson.fromJson(responseNew, PaymentsToContractorResponse.class);

            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }

            // An unauthorised reply still returns the parsed response after the dialog, so callers
            // must check getAuthrezed themselves before using the data.
            if (!response.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * When offline, no request is sent at all. The user sees the offline message and the method
     * returns null.
     */
    public static MsgProfileResponse checkCanCreateInvoiceForContractor(int bookingId) {
        String responseString = "";
        MsgProfileResponse response = null;
        String url = FULL_PATH + "check-status-to-payment";
        if (MainApplication.isConnected) {
            try {
                FormBody requestBody = new FormBody.Builder()
                        .add("os", "android")
                        .add("s3", "1")
                        .add("new_number_format", "1")
                        .add("access_token", MainApplication.getLoginUser().getAccess_token())
                        .add("booking_id", bookingId + "")
                        .add("return_merged_visits", "1")
                        .build();
                Request request = new Request.Builder().url(url).post(requestBody).build();

                // The body is read and logged only after this call returns, so a network failure
                // jumps straight to the catch block and yields null.
                Response responses = MainApplication.client.newCall(request).execute();
                Log.i("RequestWrapper", "Request: " + request);
                if (responses.body() != null)
                    responseString = responses.body().string();

                sendWebServiceError(responseString, requestBodyToString(request), url);
                Log.i("RequestWrapper", "response: check-status-to-payment " + responseString);

                // Here the emptiness check runs on the raw body, before fixResponseObjects, unlike
                // the other methods.
                if (responseString.isEmpty()) {
                    ShowErrorMessageServerDown();
                    return null;
                }
                responseString = Utils.fixResponseObjects(responseString);

                response = MainApplication.gson.fromJson(responseString, MsgProfileResponse.class);

                if (response == null) {
                    ShowErrorMessageServerDown();
                    return null;
                }

                if (!response.getAuthrezed()) {
                    MsgWrapper.showNotAuthorizedDialog();
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        } else {
            MsgWrapper.MsgInternetIsOffline();
        }

        return response;
    }


    /**
     * The caller's builder is extended in place with the device and app fields. Reusing the same
     * builder for a second call would send every field twice.
     */
    public static CustomerSignUpResponse signUpCustomer(FormBody.Builder body) {
        String responseString = "";
        CustomerSignUpResponse response = null;
        try {
            String url = FULL_PATH + "sign-up-customer";

            // uuid and deviceuid carry the same value. The push flags and devicetoken register
            // this device for FCM notifications during sign-up.
            body.add("check_validation", "1")
                    .add("company_id", Constants.COMPANY_ID)
                    .add("uuid", Utils.getUDID(MainApplication.sContext))
                    .add("appname", Utils.getAppName())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("task", "register")
                    .add("appversion", "" + Utils.getAppVersion())
                    .add("deviceuid", Utils.getUDID(MainApplication.sContext))
                    .add("devicemodel", Utils.getDeviceModel())
                    .add("devicename", Utils.getDeviceName())
                    .add("devicetoken", SharedPreferenceConstant.getSharedPreferenceFCMRegistrationID())
                    .add("deviceversion", Utils.getDeviceAndroidVersion())
                    .add("pushbadge", "1")
                    .add("pushalert", "1")
                    .add("pushsound", "1")
                    .add("useFCM", "1");

            FormBody requestBody = body.build();
            Request request = new Request.Builder().url(url).post(requestBody).build();


            // This log line prints the full request body, including the caller's form fields.
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response responses = MainApplication.client.newCall(request).execute();

            if (responses.body() != null)
                responseString = responses.body().string();

            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", " response: sign-up-customer" + responseString);
            responseString = Utils.fixResponseObjects(responseString);

            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            response = MainApplication.gson.fromJson(responseString, CustomerSignUpResponse.class);

            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }


    /**
     * Returns the normalised response text instead of a parsed object, so parsing is left to the
     * caller. It returns null on an empty reply. After an exception, it returns whatever
     * responseString held at that point.
     */
    public static String loginCustomer(FormBody.Builder body) {
        String responseString = "";
        try {
            String url = FULL_PATH + "login-customer";

            // Like sign-up, this appends to the caller's builder, so each builder must be used for
            // only one call. user_type is always sent as customer.
            body.add("company_id", Constants.COMPANY_ID)
                    .add("use_default_payment_type", "1")
                    .add("uuid", Utils.getUDID(MainApplication.sContext))
                    .add("appname", Utils.getAppName())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("task", "register")
                    .add("appversion", "" + Utils.getAppVersion())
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
                    .add("user_type", "customer");

            FormBody requestBody = body.build();
            Request request = new Request.Builder().url(url).post(requestBody).build();

            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                responseString = responses.body().string();

            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", " response: login-customer" + responseString);
            responseString = Utils.fixResponseObjects(responseString);

            // There is no null check here, unlike the other methods. If fixResponseObjects returns
            // null, isEmpty throws and the method falls through to the catch block.
            if (responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return responseString;
    }


    /**
     * The caller must put every field into the builder, including access_token. This method adds
     * none of its own.
     */
    public static DeleteDiscussionResponse deleteCustomerDiscussion(FormBody.Builder body) {
        DeleteDiscussionResponse response = null;
        try {
            String url = FULL_PATH + "delete-discussion";
            FormBody requestBody = body.build();
            Request request = new Request.Builder().url(url).post(requestBody).build();

            Response responses = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (responses.body() != null)
                responseString = responses.body().string();

            sendWebServiceError(responseString, requestBodyToString(request), url);


            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString delete-discussion " + responseString);


            // There is no emptiness check before parsing. Gson returns null for an empty string,
            // so an empty reply ends in the server-down message below.
            response = MainApplication.gson.fromJson(responseString, DeleteDiscussionResponse.class);

            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }


    /**
     * Fetches the contractor payment details for a single booking.
     */
    public static BookingContractorPaymentResponse getBookingContractorPayment(int bookingId) {
        String responseString = "";
        BookingContractorPaymentResponse response = null;
        try {
            String url = FULL_PATH + "booking-contractor-payment";

            FormBody requestBody = new FormBody.Builder()
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("booking_id", bookingId + "")
                    .build();
            Request request = new Request.Builder().url(url).post(requestBody).build();

            Log.i("RequestWrapper", "Request: " + request);


            // A failed call is swallowed here, not recorded. responseString stays empty, Gson then
            // yields null, and the user sees the server-down message instead of the error being
            // logged to Crashlytics.
            try {
                Response responses = MainApplication.client.newCall(request).execute();
                if (responses.body() != null)
                    responseString = responses.body().string();
                sendWebServiceError(responseString, requestBodyToString(request), url);
            } catch (Exception exception) {
                // a failed call leaves the response empty and is handled below
            }

            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString booking-contractor-payment " + responseString);

            response = MainApplication.gson.fromJson(responseString, BookingContractorPaymentResponse.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Sends the new discount for a booking and returns the updated booking.
     */
    public static EditBookingResponse updateBookingDiscount(int bookingId, double totalDiscount) {
        String responseString = "";
        EditBookingResponse response = null;
        try {
            String url = FULL_PATH + "update-booking-discount";

            // The discount is sent using Java's double-to-string conversion. For example, 10
            // becomes "10.0" and 12.5 stays "12.5", but 10000000 becomes "1.0E7".
            FormBody requestBody = new FormBody.Builder()
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("booking_id", bookingId + "")
                    .add("total_discount", totalDiscount + "")
                    .add("return_merged_visits", "1")
                    .build();
            Request request = new Request.Builder().url(url).post(requestBody).build();

            Log.i("RequestWrapper", "Request: " + request);
            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                responseString = responses.body().string();

            sendWebServiceError(responseString, requestBodyToString(request), url);

            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString update-booking-discount " + responseString);

            response = MainApplication.gson.fromJson(responseString, EditBookingResponse.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * The token is passed in by the caller rather than taken from the logged-in user, so this
     * works with a customer session. The profileId is sent as customer_id.
     */
    public static CustomerPaymentsResponse getCustomerPayments(int profileId, String accessToken, int page) {
        String responseString = "";
        CustomerPaymentsResponse response = null;
        try {
            String url = FULL_PATH + "get-customer-payments";

            FormBody requestBody = new FormBody.Builder()
                    .add("access_token", accessToken)
                    .add("customer_id", profileId + "")
                    .add("page_number", page + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request request = new Request.Builder().url(url).post(requestBody).build();
            Log.i("RequestWrapper", "Request: " + request);

            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                responseString = responses.body().string();

            Log.i("RequestWrapper", " response: get-customer-payments" + responseString);
            sendWebServiceError(responseString, requestBodyToString(request), url);
            responseString = Utils.fixResponseObjects(responseString);

            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            response = MainApplication.gson.fromJson(responseString, CustomerPaymentsResponse.class);

            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }


    /**
     * The caller supplies the filtering and paging fields. Only os and s3 are added here, so the
     * same builder must not be reused.
     */
    public static CustomerBookingsWithLastConversationResponse getCustomerBookingsWithLastConversationResponse(FormBody.Builder body) {
        CustomerBookingsWithLastConversationResponse response = null;
        try {
            String url = FULL_PATH + "get-customer-bookings-with-last-conversation";
            body.add("os", "android")
                    .add("s3", "1");

            FormBody requestBody = body.build();
            Request request = new Request.Builder().url(url).post(requestBody).build();

            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response responses = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (responses.body() != null)
                responseString = responses.body().string();

            Log.i("RequestWrapper", " response: get-customer-bookings-with-last-conversation" + responseString);
            sendWebServiceError(responseString, requestBodyToString(request), url);
            responseString = Utils.fixResponseObjects(responseString);

            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            response = MainApplication.gson.fromJson(responseString, CustomerBookingsWithLastConversationResponse.class);

            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }


    /**
     * This uses the same endpoint as getCustomerSelectProfile and getCustomerPersonalProfile. Only
     * profile_type and the class the reply is parsed into differ. The token comes from
     * CustomerUtils.accessToken.
     */
    public static CustomerProfileResponse getCustomerProfile(int customerId, String profileType) {
        String responseString = "";
        CustomerProfileResponse response = null;
        try {
            String url = FULL_PATH + "get-customer-profile";

            // profileType + "" turns a null profileType into the text "null" rather than dropping
            // the field.
            FormBody body = new FormBody.Builder()
                    .add("access_token", CustomerUtils.accessToken)
                    .add("customer_id", customerId + "")
                    .add("profile_type", profileType + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder().url(url).post(body).build();
            Log.i("RequestWrapper", "Request: " + request);
            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                responseString = responses.body().string();

            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", " response: get-customer-profile basic" + responseString);

            responseString = Utils.fixResponseObjects(responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            response = MainApplication.gson.fromJson(responseString, CustomerProfileResponse.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }


    /**
     * This uses the same request as getCustomerProfile but parses the reply into
     * CustomerSelectProfileResponse. The caller's profileType must match that shape.
     */
    public static CustomerSelectProfileResponse getCustomerSelectProfile(int customerId, String profileType) {
        String responseString = "";
        CustomerSelectProfileResponse response = null;
        try {
            String url = FULL_PATH + "get-customer-profile";

            FormBody body = new FormBody.Builder()
                    .add("access_token", CustomerUtils.accessToken)
                    .add("customer_id", customerId + "")
                    .add("profile_type", profileType + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder().url(url).post(body).build();
            Log.i("RequestWrapper", "Request: " + request);
            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                responseString = responses.body().string();

            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", " response: get-customer-profile all" + responseString);

            responseString = Utils.fixResponseObjects(responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            response = MainApplication.gson.fromJson(responseString, CustomerSelectProfileResponse.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return response;
    }


    /**
     * Unlike the two methods above, the token is passed in explicitly. This method returns null
     * after any exception, never a partly handled response.
     */
    public static CustomerPersonalBusinessProfileResponse getCustomerPersonalProfile(int customerId, String accessToken, String profileType) {
        String responseString = "";
        try {
            String url = FULL_PATH + "get-customer-profile";

            FormBody body = new FormBody.Builder()
                    .add("access_token", accessToken)
                    .add("customer_id", customerId + "")
                    .add("profile_type", profileType + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder().url(url).post(body).build();
            Log.i("RequestWrapper", "Request: " + request);
            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                responseString = responses.body().string();

            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", " response: get-customer-profile personal" + responseString);

            responseString = Utils.fixResponseObjects(responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            CustomerPersonalBusinessProfileResponse response = MainApplication.gson.fromJson(responseString, CustomerPersonalBusinessProfileResponse.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            return response;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }


    /**
     * This method returns null after any exception.
     */
    public static CustomerPaymentMethodsResponse getCustomerPaymentMethods(String token, int customerId, int profileId) {
        String responseString = "";
        try {
            String url = FULL_PATH + "get-customer-payments-methods";

            FormBody.Builder requestB = new FormBody.Builder()
                    .add("access_token", token)
                    .add("customer_id", customerId + "")
                    .add("os", "android")
                    .add("s3", "1");

            // A profileId of 0 means no profile is selected, so the field is left out entirely
            // rather than sent as "0".
            if (profileId != 0)
                requestB.add("profile_id", profileId + "");

            FormBody body = requestB.build();
            Request request = new Request.Builder().url(url).post(body).build();
            Log.i("RequestWrapper", "Request: " + request);
            Response responses = MainApplication.client.newCall(request).execute();
            if (responses.body() != null)
                responseString = responses.body().string();

            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", " response: get-customer-payments-methods" + responseString);

            responseString = Utils.fixResponseObjects(responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            // An unauthorised reply is not checked here. The response is returned as parsed.
            CustomerPaymentMethodsResponse response = MainApplication.gson.fromJson(responseString, CustomerPaymentMethodsResponse.class);
            if (response == null) {
                ShowErrorMessageServerDown();
                return null;
            }

            return response;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return null;
    }


}
