package au.jallemex.app.api;

import android.util.Log;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.response.CustomerFaqs;
import au.jallemex.customer.response.CustomerPersonalBusinessProfileResponse;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

/*
 * Wraps the HTTP calls to the web service.
 * Each method builds a request, sends it, logs the reply, and parses it into a response type.
 */
public class RequestWrapper {

    public static String FULL_PATH = String.format("%s://%s/%s/", RequestWrapper.PROTOCOL, "portal.example", "webservice");

    public static CustomerPersonalBusinessProfileResponse getCustomerBusinessProfile(
            int customerId,
            String profileType,
            int profileId
    ) {
        String sResponse = "";
        try {

            String urlCall = "get-customer-profile";

            FormBody formBody = new FormBody.Builder()
                    .add("access_token", CustomerUtils.accessToken)
                    .add("customer_id", customerId + "")
                    .add("profile_type", profileType + "")
                    .add("business_profile_id", profileId + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + " business" + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            CustomerPersonalBusinessProfileResponse wholeResponseObject = MainApplication.gson.fromJson(temp,
                    CustomerPersonalBusinessProfileResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

            return wholeResponseObject;

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return null;
    }

    public static MsgTypeResponse setDefaultPaymentMethod(
            int customerId,
            int paymentMethodId,
            int profileId
    ) {
        String sResponse = "";
        MsgTypeResponse wholeResponseObject = null;
        try {

            String urlCall = "set-default-payment-method";

            MultipartBody.Builder body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("os", "android")
                    .addFormDataPart("s3", "1")
                    .addFormDataPart("access_token", CustomerUtils.accessToken)
                    .addFormDataPart("customer_id", customerId + "")
                    .addFormDataPart("default_payment_method_id", paymentMethodId + "");

            if (profileId != -1 && profileId != 0) {
                body.addFormDataPart("business_profile_id", profileId + "");
            }

            MultipartBody formBody = body.build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    MsgTypeResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static MsgTypeResponse editPersonalCustomerProfile(
            int customerId,
            String unitNo,
            String streetNo,
            String streetName,
            String suburb,
            String postcode,
            String poBox,
            int cityId,
            String state,
            double lat,
            double lon
    ) {
        String sResponse = "";
        MsgTypeResponse wholeResponseObject = null;
        try {

            String urlCall = "edit-personal-customer-profile";

            FormBody formBody = new FormBody.Builder()
                    .add("access_token", CustomerUtils.accessToken)
                    .add("customer_id", customerId + "")
                    .add("unit_lot_number", unitNo + "")
                    .add("street_number", streetNo + "")
                    .add("street_address", streetName + "")
                    .add("suburb", suburb + "")
                    .add("postcode", postcode + "")
                    .add("po_box", poBox + "")
                    .add("city_id", cityId + "")
                    .add("state", state)
                    .add("lat", lat + "")
                    .add("lon", lon + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    MsgTypeResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static MsgTypeResponse deleteBusinessCustomerProfile(
            int customerId,
            int businessProfileId
    ) {
        String sResponse = "";
        MsgTypeResponse wholeResponseObject = null;
        try {

            String urlCall = "delete-business-customer-profile";

            FormBody formBody = new FormBody.Builder()
                    .add("access_token", CustomerUtils.accessToken)
                    .add("customer_id", customerId + "")
                    .add("id", businessProfileId + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    MsgTypeResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static MsgTypeResponse addEditBusinessCustomerProfile(
            int customerId,
            String unitNo,
            String streetNo,
            String streetName,
            String suburb,
            String postcode,
            String poBox,
            int cityId,
            String state,
            double lat,
            double lon,
            int industryTypeId,
            String businessName,
            int businessProfileId,
            String email,
            int paymentMethodId
    ) {
        String sResponse = "";
        MsgTypeResponse wholeResponseObject = null;
        try {

            String urlCall = "add-edit-business-customer-profile";

            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("access_token", CustomerUtils.accessToken)
                    .addFormDataPart("customer_id", customerId + "")
                    .addFormDataPart("unit_lot_number", unitNo + "")
                    .addFormDataPart("street_number", streetNo + "")
                    .addFormDataPart("street_address", streetName + "")
                    .addFormDataPart("suburb", suburb + "")
                    .addFormDataPart("postcode", postcode + "")
                    .addFormDataPart("po_box", poBox + "")
                    .addFormDataPart("city_id", cityId + "")
                    .addFormDataPart("state", state)
                    .addFormDataPart("lat", lat + "")
                    .addFormDataPart("lon", lon + "")
                    .addFormDataPart("business_name", businessName + "")
                    .addFormDataPart("industry_type_id", industryTypeId + "")
                    .addFormDataPart("default_payment_method_id", paymentMethodId + "")
                    .addFormDataPart("email1", email + "")
                    .addFormDataPart("os", "android")
                    .addFormDataPart("s3", "1")
                    .addFormDataPart("new_number_format", "1");

            if (businessProfileId != -1) {
                multipartBuilder.addFormDataPart("id", businessProfileId + "");
            }

            MultipartBody formBody = multipartBuilder.build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    MsgTypeResponse.class);

            if (wholeResponseObject == null){
                sendWebServiceError(temp,requestBodyToString(request),(FULL_PATH + urlCall));
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static MsgTypeResponse editBasicCustomerProfile(
            FormBody.Builder formBodyBuilder
    ) {
        String sResponse = "";
        MsgTypeResponse wholeResponseObject = null;
        try {

            String urlCall = "edit-basic-customer-profile";

            formBodyBuilder.add("os", "android");
            formBodyBuilder.add("s3", "1");
            formBodyBuilder.add("new_number_format", "1");

            FormBody formBody = formBodyBuilder.build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    MsgTypeResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static LoginResponse changePassword(String password, int customerId) {
        String sResponse = "";
        LoginResponse wholeResponseObject = null;
        try {

            String urlCall = "change-password";

            FormBody formBody = new FormBody.Builder()
                    .add("password", password)
                    .add("customer_id", customerId + "")
                    .add("os", "android")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            // The body holds the new password, so only the request line is logged
            Log.i("RequestWrapper", "Request: " + request);

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            // The error report carries the request fields without the password
            String reportedBody = "customer_id=" + customerId + "&os=android";
            sendWebServiceError(sResponse,reportedBody,(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    LoginResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static MsgTypeResponse checkVerificationCode(String code,int credentialId) {
        String sResponse = "";
        MsgTypeResponse wholeResponseObject = null;
        try {

            String urlCall = "check-verification-code";

            FormBody formBody = new FormBody.Builder()
                    .add("company_id", Constants.COMPANY_ID)
                    .add("activation_code", code)
                    .add("customer_id", credentialId + "")
                    .add("os", "android")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    MsgTypeResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static LoginResponse resetPasswordByVerification(String email) {
        String sResponse = "";
        LoginResponse wholeResponseObject = null;
        try {

            String urlCall = "reset-password";

            FormBody formBody = new FormBody.Builder()
                    .add("company_id", Constants.COMPANY_ID)
                    .add("universal_login", "1")
                    .add("email", email + "")
                    .add("byVerification", "1")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + " universal_login" + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    LoginResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return  null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static LoginResponse resetPasswordUniversalLogin(String email) {
        String sResponse = "";
        LoginResponse wholeResponseObject = null;
        try {

            String urlCall = "reset-password";

            FormBody formBody = new FormBody.Builder()
                    .add("company_id", Constants.COMPANY_ID)
                    .add("universal_login", "1")
                    .add("email", email + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + " universal_login" + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    LoginResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return  null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static MsgTypeResponse resetPasswordByAccount(String email, String userType) {
        String sResponse = "";
        MsgTypeResponse wholeResponseObject = null;
        try {

            String urlCall = "reset-password";

            FormBody formBody = new FormBody.Builder()
                    .add("user_role", userType)
                    .add("company_id", Constants.COMPANY_ID)
                    .add("email", email + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    MsgTypeResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static MsgTypeResponse resetCustomerPassword(String email) {
        String sResponse = "";
        MsgTypeResponse wholeResponseObject = null;
        try {

            String urlCall = "reset-password";

            FormBody formBody = new FormBody.Builder()
                    .add("user_role", "customer")
                    .add("company_id", Constants.COMPANY_ID)
                    .add("email", email + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    MsgTypeResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static MsgTypeResponse resetContractorPassword(String email, String companyId) {
        String sResponse = "";
        MsgTypeResponse wholeResponseObject = null;
        try {

            String urlCall = "reset-password";

            FormBody.Builder formBodyBuilder = new FormBody.Builder();

            if (!companyId.equalsIgnoreCase("")){
                formBodyBuilder.add("company_id", companyId);
            }
            formBodyBuilder.add("os", "android")
                    .add("s3", "1");

            FormBody formBody = formBodyBuilder
                    .add("email", email + "")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    MsgTypeResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static MsgTypeResponse sendBookingConfirmationAsEmail(
            String bookingId,
            String email
    ) {
        String sResponse = "";
        MsgTypeResponse wholeResponseObject = null;
        try {

            String urlCall = "send-booking-confirmation-email";

            FormBody formBody = new FormBody.Builder()
                    .add("booking_id", bookingId + "")
                    .add("email", email + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(FULL_PATH + urlCall)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                sResponse = response.body().string();
            }
            sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
            Log.i("RequestWrapper", " response: " + urlCall + sResponse);

            String temp = Utils.fixResponseObjects(sResponse);
            if (temp == null || temp.isEmpty()){
                ShowErrorMessageServerDown();
                return null;
            }

            wholeResponseObject = MainApplication.gson.fromJson(temp,
                    MsgTypeResponse.class);

            if (wholeResponseObject == null){
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return wholeResponseObject;
    }

    public static CustomerFaqs getAllGeneralFaqs(int page,int customerId) {
        String urlCall = "get-all-general-faqs";

        FormBody formBody = new FormBody.Builder()
                .add("access_token", CustomerUtils.accessToken)
                .add("customer_id", customerId + "")
                .add("page_number", page + "")
                .add("os", "android")
                .add("s3", "1")
                .build();

        Request request = new Request.Builder()
                .url(FULL_PATH + urlCall)
                .post(formBody)
                .build();
        Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

        Response response = null;
        CustomerFaqs wholeResponseObject = null;
        try {
            response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                String sResponse = response.body().string();
                sendWebServiceError(sResponse,requestBodyToString(request),(FULL_PATH + urlCall));
                Log.i("RequestWrapper", " response: " + urlCall + sResponse);

                String temp = Utils.fixResponseObjects(sResponse);
                if (temp == null || temp.isEmpty()){
                    ShowErrorMessageServerDown();
                    return null;
                }

                wholeResponseObject = MainApplication.gson.fromJson(temp,
                        CustomerFaqs.class);

                if (wholeResponseObject == null){
                    ShowErrorMessageServerDown();
                    return null;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }


        return wholeResponseObject;
    }

}
