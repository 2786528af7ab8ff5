package au.jallemex.app.api;
import android.util.Log;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.DeleteDiscussionResponse;
import au.jallemex.app.api.respone.EmailResponse;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.customer.AddChatWithOfficeResponse;
import au.jallemex.app.api.respone.customer.AddCustomerBillingResponse;
import au.jallemex.app.api.respone.customer.ChatWithOfficeResponse;
import au.jallemex.app.api.respone.customer.ChatWithOfficeResultObject;
import au.jallemex.app.api.respone.customer.CheckReferralCodeValidityResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.response.CustomerDeleteCardResponse;
import au.jallemex.customer.response.CustomerGetBookingDetailsResponse;
import au.jallemex.customer.response.CustomerGetReferralCodeResponse;
import au.jallemex.customer.response.CustomerPayNowResponse;
import au.jallemex.customer.response.CustomerTermsAndConditionsResponse;
import au.jallemex.customer.utils.CustomerUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * Client for the customer-side web service. Every method runs a blocking OkHttp call through
 * MainApplication.client, so it must be called off the main thread. Each method returns the parsed
 * response object or null; null means an empty or unparseable reply, or a caught exception.
 */
public class RequestWrapper {

    /**
     * Built once when the class loads. Every endpoint name is appended directly after the trailing
     * slash, so endpoint strings must not start with a slash.
     */
    public static String FULL_PATH = String.format("%s://%s/%s/", PROTOCOL, "portal.backend.example", "webservice");


    /**
     * Posts the customer id and returns the parsed terms. It returns null after showing the
     * server-down message when the cleaned body is empty, and also when any step throws.
     */
    public static CustomerTermsAndConditionsResponse getTermsAndConditions(int customerId) {
        CustomerTermsAndConditionsResponse customerTermsAndConditionsResponse = null;
        String responseString = "";
        try {
            String apiURL = "get-terms-and-conditions";

            String url = FULL_PATH + apiURL;
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("access_token", CustomerUtils.accessToken);
            builder.add("user_role", "customer");
            builder.add("company_id", Constants.COMPANY_ID);
            builder.add("customer_id", "" + customerId);
            // Every request in this class sends os=android and s3=1, together with user_role where
            // it is set, and the backend is sent the same flags from each endpoint. Keep them when
            // adding a new call.
            builder.add("os", "android").add("s3", "1");
            FormBody body = builder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper" , "Request: "+request);

            // execute() blocks until the reply arrives and throws IOException on a network
            // failure. The catch below swallows that exception and the method returns null.
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                responseString = response.body().string();
            // This runs for every reply, before any checks, so the raw text and the request form
            // go to the error reporter even when the body is empty.
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", " response: get-terms-and-conditions" + responseString);

            // The cleaned text is parsed rather than the raw body. A null or empty result is
            // treated as a server outage.
            String fixedJsonString = Utils.fixResponseObjects(responseString);
            if (fixedJsonString == null || fixedJsonString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            // Gson returns null for an empty or blank input, so this null check covers the same
            // case a second time after cleaning.
            customerTermsAndConditionsResponse = MainApplication.gson.fromJson(fixedJsonString, CustomerTermsAndConditionsResponse.class);
            if (customerTermsAndConditionsResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return customerTermsAndConditionsResponse;
    }

    /**
     * Fetches the invoice email content for a booking. Unlike the terms call, the raw body is
     * parsed without fixResponseObjects, so only an empty string is caught before Gson.
     */
    public static EmailResponse getCustomerEmailContent(int booking_id, int customer_id) {
        String responseString = "";
        String url = FULL_PATH + "get-email-content";
        EmailResponse response = null;
        try {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("access_token", CustomerUtils.accessToken);
            builder.add("type", "invoice");
            builder.add("id", "" + booking_id);
            builder.add("user_role", "customer");
            builder.add("customer_id", "" + customer_id);
            builder.add("return_merged_visits", "1");
            builder.add("os", "android").add("s3", "1");
            FormBody formBody = builder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            // The request is logged after the call has returned. A request that throws in
            // execute() is therefore never logged.
            Response response1 = MainApplication.client.newCall(request).execute();
            Log.i("RequestWrapper" , "Request: "+request);
            if (response1.body() != null)
                responseString = response1.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper" , "response: get-email-content customer" + responseString);
            if (responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            response = MainApplication.gson.fromJson(responseString, EmailResponse.class);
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
     * Sends an invoice email. The subject and body go through fixRequestObjects before they are
     * posted. A null to or cc becomes the text "null" because of the "" + concatenation.
     */
    public static MsgResponse sendCustomerEmailContent(int booking_id, String to, String cc, String title, String email_body, int pdf_attachment, String attachment_full_path, int customer_id) {
        String responseString = "";
        String url = FULL_PATH + "send-email-from-app";
        MsgResponse msgTypeResponse = null;
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", CustomerUtils.accessToken)
                    .add("type", "invoice")
                    .add("id", "" + booking_id)
                    .add("to", "" + to)
                    .add("cc", "" + cc)
                    .add("subject", "" + Utils.fixRequestObjects(title))
                    .add("body", "" + Utils.fixRequestObjects(email_body))
                    .add("pdf_attachment", "" + pdf_attachment)
                    .add("attachment_full_path", attachment_full_path)
                    .add("user_role", "customer")
                    .add("customer_id", "" + customer_id)
                    .add("return_merged_visits", "1")
                    .add("os", "android").add("s3", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Response response = MainApplication.client.newCall(request).execute();
            Log.i("RequestWrapper" , "Request: "+request);
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper" , "response: send-email-from-app customer" + responseString);
            if (responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            msgTypeResponse = MainApplication.gson.fromJson(responseString, MsgResponse.class);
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

    /**
     * The JSONArray is sent as its JSON text, for example ["a.jpg","b.jpg"]. A null array is sent
     * as the literal string "null".
     */
    public static MsgTypeResponse uploadCustomerAvatar(JSONArray filePath, int customer_id) {
        String responseString = "";
        MsgTypeResponse uploadUserAvatarResponse = null;
        try {
            String apiURL = "upload-customer-avatar";
            String url = FULL_PATH + apiURL;
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("access_token", CustomerUtils.accessToken);
            builder.add("user_role", "customer");
            builder.add("customer_id", "" + customer_id);
            builder.add("os", "android").add("s3", "1");
            builder.add("files_path", "" + filePath);
            FormBody body = builder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper" , "Request: "+request);
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper" , "Response upload-customer-avatar " + responseString);
            if (responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            uploadUserAvatarResponse = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);
            if (uploadUserAvatarResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return uploadUserAvatarResponse;
    }

    /**
     * This is the only method here that also checks authorization. When the parsed response says
     * the caller is not authorized, the dialog is shown, but the response is still returned to the
     * caller.
     */
    public static MsgTypeResponse deleteCustomerAvatar(int customer_id) {
        String responseString = "";
        MsgTypeResponse deleteProfileResponse = null;
        try {
            String apiURL = "delete-customer-avatar";
            String url = FULL_PATH + apiURL;
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("access_token", CustomerUtils.accessToken);
            builder.add("user_role", "customer");
            builder.add("customer_id", "" + customer_id);
            builder.add("os", "android").add("s3", "1");
            FormBody body = builder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Response response = MainApplication.client.newCall(request).execute();
            Log.i("RequestWrapper" , "Request: "+request);
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper" , "response: delete-customer-avatar " + responseString);
            String fixedJsonString = Utils.fixResponseObjects(responseString);
            if (fixedJsonString == null || fixedJsonString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            deleteProfileResponse = MainApplication.gson.fromJson(fixedJsonString, MsgTypeResponse.class);
            if (deleteProfileResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            // This runs only after the null checks, so the dialog never appears for an empty or
            // unparseable reply.
            if (!deleteProfileResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return deleteProfileResponse;
    }

    /**
     * Pages through the customer's office discussion using page_number. The access token is passed
     * in rather than read from CustomerUtils. There is no empty-body check here: Gson returns null
     * for an empty string, and that null is caught below.
     */
    public static ChatWithOfficeResponse getChatsCustomerWithOffice(int customerId, String access_token, int page_number) {
        String responseString = "";
        String url = FULL_PATH + "get-customer-discussion";
        ChatWithOfficeResponse getCustomerChatsWithOfficeResponse = null;
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", access_token)
                    .add("customer_id", "" + customerId)
                    .add("user_role", "customer")
                    .add("os", "android").add("s3", "1")
                    .add("new_number_format" , "1")
                    .add("page_number", "" + page_number)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper" , "Request: "+request);
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper" , "response get-customer-discussion " + responseString);
            getCustomerChatsWithOfficeResponse = MainApplication.gson.fromJson(responseString, ChatWithOfficeResponse.class);
            if (getCustomerChatsWithOfficeResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return getCustomerChatsWithOfficeResponse;
    }


    /**
     * Posts a chat message. filePath only selects the branch and is never sent itself. Audio is
     * sent with is_audio=1 and no user_message. In both branches the attached files travel in
     * files_path as JSON text.
     */
    public static AddChatWithOfficeResponse addCustomerChat(int customerId, String access_token, ChatWithOfficeResultObject selectedMessage, JSONArray images, String filePath) {
        String responseString = "";
        String url = FULL_PATH + "add-customer-discussion";
        AddChatWithOfficeResponse addChatWithOfficeResponse = null;

        try {
            FormBody formBody;
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("user_role", "customer")
                    .add("access_token",access_token)
                    .add("customer_id", "" + customerId)
                    .add("os", "android").add("s3", "1");
            if (filePath == null) {
                // Text Message
                builder.add("user_message", ""+ CustomerUtils.fixRequestObjects(selectedMessage.getUser_message()))
                        .add("files_path","" + images);
                formBody = builder.build();
            } else {//send audio
                builder.add("is_audio", "1");
                builder.add("files_path","" + images);

                formBody = builder.build();
            }
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper" , "request "+request);

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper" , " responseString: add-customer-discussion" + responseString);
            // Parsing happens before the emptiness check. An empty body therefore parses to null,
            // the check then shows the server-down message, and the method returns null.
            addChatWithOfficeResponse = MainApplication.gson.fromJson(responseString, AddChatWithOfficeResponse.class);
            if (responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return addChatWithOfficeResponse;
    }


    /**
     * The caller builds the whole form, including the token and role fields, so none of the os/s3
     * flags are added here.
     */
    public static DeleteDiscussionResponse deleteCustomerChatWithOffice(FormBody.Builder builder) {
        DeleteDiscussionResponse deleteDiscussionResponse = null;
        try {
            String url = FULL_PATH + "delete-customer-discussion";

            // Calling build() does not consume the builder, so a caller that reuses the builder
            // after this call keeps every field it added.
            FormBody formBody = builder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            Response response = MainApplication.client.newCall(request).execute();

            String responseString = "";
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);

            Log.i("RequestWrapper" , "Request: "+request);
            String fixedJsonString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper" , "responseString delete-customer-discussion "+fixedJsonString);
            deleteDiscussionResponse = MainApplication.gson.fromJson(fixedJsonString, DeleteDiscussionResponse.class);
            if (deleteDiscussionResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return deleteDiscussionResponse;
    }

    /**
     * Only the network call is inside try, and it catches only IOException. A failure in Gson or
     * in the cleanup step propagates to the caller instead of being reported to Crashlytics.
     */
    public static CustomerGetReferralCodeResponse getReferralCodeForCustomer(int customerId, String accessToken){
        String apiURL = "generate-referral-code";

        CustomerGetReferralCodeResponse referralCodeResponse = null;

        String url = FULL_PATH + apiURL;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("access_token", accessToken);
        builder.add("customer_id", "" + customerId);
        builder.add("user_role", "customer");
        builder.add("os", "android").add("s3", "1").add("new_number_format" , "1");
        FormBody body = builder.build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Log.i("RequestWrapper" , "Request: "+request);

        String responseString = null;
        try {
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                responseString = response.body().string();
            else
                responseString = null;
            sendWebServiceError(responseString, requestBodyToString(request), url);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String fixedJsonResponse = null;
        // This line is reached after an IOException too. In that case responseString is still null
        // and the method returns null after showing the server-down message.
        fixedJsonResponse = Utils.fixResponseObjects(responseString);
        if (fixedJsonResponse == null || fixedJsonResponse.isEmpty()) {
            ShowErrorMessageServerDown();
            return null;
        }

        // No null check follows, so a blank cleaned string returns null without showing the
        // message.
        referralCodeResponse = MainApplication.gson.fromJson(fixedJsonResponse, CustomerGetReferralCodeResponse.class);

        return  referralCodeResponse;
    }


    /**
     * No access token is sent with this request. The total is formatted with Double.toString, so
     * 12.5 is sent as "12.5" and 100 as "100.0".
     */
    public static CheckReferralCodeValidityResponse CheckReferralCodeValidity(int customerId, String referral_code, double total){
        CheckReferralCodeValidityResponse checkResponse = null;
        String responseString = "";
        try {
            String url = FULL_PATH + "check-referral-code-validity";
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("referral_code", "" + referral_code);
            builder.add("total", "" + total);
            builder.add("customer_id", "" + customerId);
            builder.add("user_role", "customer");
            builder.add("os", "android").add("s3", "1").add("new_number_format" , "1");
            FormBody body = builder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper" , "Request: "+request);
            Response response =  MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);

            String fixedJsonString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper" , "responseString: check-referral-code-validity "+fixedJsonString);
            if (fixedJsonString == null || fixedJsonString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            checkResponse = MainApplication.gson.fromJson(fixedJsonString, CheckReferralCodeValidityResponse.class);
            if (checkResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return checkResponse;
    }

    /**
     * The caller supplies the full payment form. The endpoint is fixed to pay-now. The cleaned
     * body is logged here, not the raw body.
     */
    public static CustomerPayNowResponse customerPayNow(FormBody.Builder builder) {
        CustomerPayNowResponse payNowResponse = null;
        try {
            String url = FULL_PATH + "pay-now";

            FormBody formBody = builder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper" , "Request: "+request);

            Response response = MainApplication.client.newCall(request).execute();

            String responseString = "";
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);

            String fixedJsonString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper" , "responseString: pay-now "+fixedJsonString);
            if (fixedJsonString == null || fixedJsonString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            payNowResponse = MainApplication.gson.fromJson(fixedJsonString, CustomerPayNowResponse.class);

            if (payNowResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return payNowResponse;
    }


    /**
     * Removes a stored card using a caller-built form. It returns null when the reply is empty or
     * cannot be parsed.
     */
    public static CustomerDeleteCardResponse deleteCustomerCard(FormBody.Builder builder) {
        CustomerDeleteCardResponse deleteCardResponse = null;
        try {
            String url = FULL_PATH + "delete-customer-billing-info";

            FormBody formBody = builder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper" , "Request: "+request);

            Response response = MainApplication.client.newCall(request).execute();

            String responseString = "";
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);

            Log.i("RequestWrapper" , " response: delete-customer-billing-info "+responseString);
            String fixedJsonString = Utils.fixResponseObjects(responseString);
            if (fixedJsonString == null || fixedJsonString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            deleteCardResponse = MainApplication.gson.fromJson(fixedJsonString, CustomerDeleteCardResponse.class);
            if (deleteCardResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return deleteCardResponse;
    }

    /**
     * Removes the given service ids from a visit and returns the refreshed booking details.
     * visit_Id is sent as booking_id. The service ids travel as JSON text, for example [3,7].
     */
    public static CustomerGetBookingDetailsResponse deleteCustomerService(int customerId, String accessToken, int visit_Id, JSONArray serviceIds) {
        CustomerGetBookingDetailsResponse customerGetBookingDetailsResponse = null;
        String responseString = "";
        try {

            String url = FULL_PATH + "delete-service";
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("access_token","" + accessToken);
            builder.add("customer_id","" + customerId);
            builder.add("booking_id","" + visit_Id);
            builder.add("services", "" + serviceIds);
            // This flag and return_merged_visits select the reply format that
            // CustomerGetBookingDetailsResponse is parsed from.
            builder.add("new_version_linking_services_visit", "1");
            builder.add("return_merged_visits", "1");
            builder.add("os", "android").add("s3", "1").add("new_number_format", "1");
            FormBody formBody = builder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper" , "Request: "+request);

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);

            Log.i("RequestWrapper" , " response: delete-service "+responseString);
            String fixedJsonString = Utils.fixResponseObjects(responseString);
            if (fixedJsonString == null || fixedJsonString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            customerGetBookingDetailsResponse = MainApplication.gson.fromJson(fixedJsonString, CustomerGetBookingDetailsResponse.class);
            if (customerGetBookingDetailsResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return customerGetBookingDetailsResponse;
    }

    /**
     * Despite the name, this posts to add-customer-billing-info. The form built by the caller
     * decides whether a card is added or edited.
     */
    public static AddCustomerBillingResponse getEditCustomerBillingInfo(FormBody.Builder builder) {
        AddCustomerBillingResponse addCustomerPaymentCardResponse = null;
        try {
            String url = FULL_PATH + "add-customer-billing-info";

            FormBody formBody = builder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper" , "Request: "+request);

            Response response = MainApplication.client.newCall(request).execute();

            String responseString = "";
            if (response.body() != null)
                responseString = response.body().string();
            sendWebServiceError(responseString, requestBodyToString(request), url);

            Log.i("RequestWrapper" , " response: add-customer-billing-info "+responseString);
            String fixedJsonString = Utils.fixResponseObjects(responseString);
            if (fixedJsonString == null || fixedJsonString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            addCustomerPaymentCardResponse = MainApplication.gson.fromJson(fixedJsonString, AddCustomerBillingResponse.class);
            if (addCustomerPaymentCardResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return addCustomerPaymentCardResponse;
    }

}
