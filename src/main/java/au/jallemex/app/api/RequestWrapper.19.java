package au.jallemex.app.api;

import android.util.Log;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.ContractorAgreementsResponse;
import au.jallemex.app.api.respone.CustomerCustomAttributesResponse;
import au.jallemex.app.api.respone.EmailResponse;
import au.jallemex.app.api.respone.GetFlagsResponse;
import au.jallemex.app.api.respone.JobRequestRepeatedBookingsResponse;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.RepeatedBookingDatesResponse;
import au.jallemex.app.api.respone.TypeMsgResponse;
import au.jallemex.app.api.respone.bookingDetails.VisitRouteTimeLineResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.response.CompanyBusinessAddress;
import au.jallemex.customer.response.CustomerFaqs;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

// Static helpers that build and send web service calls to the admin site, read the reply,
// log it and parse it into response objects.
public class RequestWrapper {
    public static String PROTOCOL = "https";
    public static String SITE = "admin.fieldservice.example";
    /**
     * FULL_PATH repeats the host as a literal instead of reading SITE, so a change to SITE alone
     * moves the GET calls built with HttpUrl but not the POST calls built on FULL_PATH. PROTOCOL
     * must stay declared above this line, because static fields are initialised in source order.
     */
    public static String FULL_PATH = String.format("%s://%s/%s/", PROTOCOL, "admin.fieldservice.example", "webservice");


    //POST /get-company-business-address-customer-guest
    public static CompanyBusinessAddress getCompanyBusinessAddressCustomerGuest() {
        CompanyBusinessAddress companyBusinessAddress = null;
        try {
            String url = FULL_PATH + "get-company-business-address-customer-guest";

            // This guest call sends no access token and identifies the company only by
            // Constants.COMPANY_ID, so it works before anyone logs in.
            FormBody formBody = new FormBody.Builder()
                    .add("os", "android")
                    .add("s3", "1")
                    .add("company_id", Constants.COMPANY_ID)
                    .build();

            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            // execute() is synchronous and blocks the calling thread until the reply arrives, so
            // this and every other method in the class has to be called off the Android main
            // thread.
            Response response = MainApplication.client.newCall(request).execute();

            String mMessage = "";
            if (response.body() != null) {
                // string() reads the whole body, and an OkHttp body can only be consumed once.
                // Read it only here and reuse mMessage everywhere after this point.
                mMessage = response.body().string();
            }
            // The raw reply goes to sendWebServiceError before any parsing, even when it is empty,
            // so server errors are reported whether or not parsing later succeeds.
            sendWebServiceError(mMessage, requestBodyToString(request), url);

            Log.i("RequestWrapper", " response: get-company-business-address-customer-guest" + mMessage);
            // The reply passes through Utils.fixResponseObjects before Gson sees it. This is the
            // only method here with that step and with no empty-body check, so an empty reply
            // simply yields null.
            mMessage = Utils.fixResponseObjects(mMessage);
            companyBusinessAddress = MainApplication.gson.fromJson(mMessage, CompanyBusinessAddress.class);
        } catch (Exception e) {
            // Unlike the other methods, this one also reports the exception to Crashlytics, so
            // failures of this guest call show up in crash reports.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return companyBusinessAddress;
    }


    //POST /get-faqs
    public static CustomerFaqs getServiceFAQs(int mServiceId) {

        CustomerFaqs customerFaqs;
        String mMessage = "";
        String url = FULL_PATH + "get-faqs";

        try {
            FormBody formBody = new FormBody.Builder()
                    .add("service_id", mServiceId + "")
                    .add("as_array", "1")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
                Log.i("RequestWrapper", "response get-faqs " + mMessage);
            }
            sendWebServiceError(mMessage, requestBodyToString(request), url);

            // This method checks the parsed object rather than the raw string. That catches both
            // an empty body and a literal JSON null, and either one shows the server-down message.
            customerFaqs = MainApplication.gson.fromJson(mMessage, CustomerFaqs.class);
            if (customerFaqs == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            return customerFaqs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    //POST /confirm-attendance
    public static MsgResponse confirmAttendance(int bookingsId, int visitId, int isBase) {
        String mMessage = "";
        String url = FULL_PATH + "confirm-attendance";

        MsgResponse msgResponse;

        try {
            FormBody formBody = new FormBody.Builder()
                    .add("booking_id", bookingsId + "")
                    .add("visit_id", visitId + "")
                    .add("is_base", isBase + "")
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("return_merged_visits", "1")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(request), url);

            Log.i("RequestWrapper", "response " + "confirm-attendance" + " " + mMessage);
            // Parsing runs before the empty check. Gson returns null for "", so the empty reply is
            // still turned into null below, but only after the server-down message has been shown.
            msgResponse = MainApplication.gson.fromJson(mMessage, MsgResponse.class);
            // The empty check runs after sendWebServiceError, so an empty body is reported first
            // and only then turned into the server-down message.
            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            return msgResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    //GET /contractor/contractor-agreements
    public static ContractorAgreementsResponse getContractorAgreementsById(int contractorAgreementsId) {
        ContractorAgreementsResponse contractorAgreementsResponse;
        String mMessage = "";
        try {

            // HttpUrl.Builder encodes the query values, so token and id values are escaped without
            // extra handling.
            HttpUrl url = new HttpUrl.Builder()
                    .scheme(PROTOCOL)
                    .host(SITE)
                    .addPathSegment("webservice")
                    .addPathSegment("contractor")
                    .addPathSegment(("contractor-agreements"))
                    .addQueryParameter("access_token", MainApplication.getLoginUser().getAccess_token())
                    .addQueryParameter("agreement_id", contractorAgreementsId + "")
                    .addQueryParameter("os", "android")
                    .addQueryParameter("s3", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(request), url.toString());


            // Any non-empty body, including an error payload, goes on to be parsed. Only a
            // completely empty body is treated as the server being down.
            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "response contractor-agreements by id" + mMessage);

            contractorAgreementsResponse = MainApplication.gson.fromJson(mMessage, ContractorAgreementsResponse.class);
            return contractorAgreementsResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //GET /email-estimate
    public static TypeMsgResponse sendEstimateEmail(int estimateId, int customerId, int selectedcustomerContactId) {
        TypeMsgResponse typeMsgResponse;
        String mMessage = "";
        try {
            HttpUrl url;

            // A contact id of -1 means that no contact was picked. The two builders differ only in
            // whether customer_contact_id is sent.
            if (selectedcustomerContactId != -1) {
                url = new HttpUrl.Builder()
                        .scheme(PROTOCOL)
                        .host(SITE)
                        .addPathSegment("webservice")
                        .addPathSegment("contractor")
                        .addPathSegment(("email-estimate"))
                        .addQueryParameter("access_token", MainApplication.getLoginUser().getAccess_token())
                        .addQueryParameter("return_email_details", "1")
                        .addQueryParameter("id", "" + estimateId)
                        .addQueryParameter("customer_id", "" + customerId)
                        .addQueryParameter("customer_contact_id", "" + selectedcustomerContactId) // left out when the contact id is -1
                        .addQueryParameter("os", "android")
                        .addQueryParameter("s3", "1")
                        .build();
            } else {
                url = new HttpUrl.Builder()
                        .scheme(PROTOCOL)
                        .host(SITE)
                        .addPathSegment("webservice")
                        .addPathSegment("contractor")
                        .addPathSegment(("email-estimate"))
                        .addQueryParameter("access_token", MainApplication.getLoginUser().getAccess_token())
                        .addQueryParameter("return_email_details", "1")
                        .addQueryParameter("id", "" + estimateId)
                        .addQueryParameter("customer_id", "" + customerId)
                        .addQueryParameter("os", "android")
                        .addQueryParameter("s3", "1")
                        .build();
            }


            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(request), url.toString());


            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "response email-estimate" + mMessage);

            typeMsgResponse = MainApplication.gson.fromJson(mMessage, TypeMsgResponse.class);
            return typeMsgResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //POST /send-form-to-customer
    public static EmailResponse sendFormToCustomer(FormBody.Builder formbody) {

        EmailResponse emailResponse;
        String mMessage = "";
        String url = FULL_PATH + "send-form-to-customer";

        try {
            // The caller's builder is extended in place and then built. The caller's own fields
            // come first and these shared fields are appended after them. Passing the same builder
            // in twice would send each shared field twice.
            FormBody request = formbody
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();
            Request requestOBX = new Request.Builder()
                    .url(url)
                    .post(request)
                    .build();
            Log.i("RequestWrapper", "Request: " + requestOBX + "\n " + requestBodyToString(requestOBX));
            Response response = MainApplication.client.newCall(requestOBX).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(requestOBX), url);


            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "response " + "send-form-to-customer" + mMessage);

            emailResponse = MainApplication.gson.fromJson(mMessage, EmailResponse.class);
            return emailResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //POST /send-booking-confirmation-email
    public static EmailResponse sendBookingPreview(FormBody.Builder formbody) {

        EmailResponse emailResponse;
        String mMessage = "";
        String url = FULL_PATH + "send-booking-confirmation-email";

        try {
            // The caller's builder is mutated here in the same way as in sendFormToCustomer, so a
            // fresh builder is needed for each call.
            FormBody request = formbody
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request requestOBX = new Request.Builder()
                    .url(url)
                    .post(request)
                    .build();
            Log.i("RequestWrapper", "Request: " + requestOBX + "\n " + requestBodyToString(requestOBX));
            Response response = MainApplication.client.newCall(requestOBX).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(requestOBX), url);


            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "response " + "send-booking-confirmation-email" + mMessage);

            emailResponse = MainApplication.gson.fromJson(mMessage, EmailResponse.class);
            return emailResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //POST /confirm-repeated-booking-dates
    public static MsgResponse confirmRepeatedBookingDates(FormBody.Builder formbody) {

        MsgResponse msgResponse;

        String mMessage = "";
        String url = FULL_PATH + "confirm-repeated-booking-dates";

        try {
            // No access_token is added here, so the caller's builder has to carry one if the
            // endpoint needs it.
            FormBody request = formbody
                    .add("return_merged_visits", "1")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();
            Request requestOBX = new Request.Builder()
                    .url(url)
                    .post(request)
                    .build();
            Log.i("RequestWrapper", "Request: " + requestOBX + "\n " + requestBodyToString(requestOBX));
            Response response = MainApplication.client.newCall(requestOBX).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(requestOBX), url);

            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "confirm-repeated-booking-dates" + mMessage);

            msgResponse = MainApplication.gson.fromJson(mMessage, MsgResponse.class);
            return msgResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //POST /get-repeated-booking-dates
    public static RepeatedBookingDatesResponse getRepeatedBookingDates(FormBody.Builder formbody) {

        RepeatedBookingDatesResponse repeatedBookingDatesResponse;
        String mMessage = "";
        String url = FULL_PATH + "get-repeated-booking-dates";

        try {
            // No access_token is added here either, so the caller supplies every identifying
            // field, including any token.
            FormBody request = formbody
                    .add("return_merged_visits", "1")
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request requestOBX = new Request.Builder()
                    .url(url)
                    .post(request)
                    .build();
            Log.i("RequestWrapper", "Request: " + requestOBX + "\n " + requestBodyToString(requestOBX));
            Response response = MainApplication.client.newCall(requestOBX).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(requestOBX), url);


            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "get-repeated-booking-dates" + mMessage);

            repeatedBookingDatesResponse = MainApplication.gson.fromJson(mMessage, RepeatedBookingDatesResponse.class);
            return repeatedBookingDatesResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //POST /get-booking-visit-timeline
    public static VisitRouteTimeLineResponse getBookingVisitRouteTimeLine(FormBody.Builder formbody) {

        VisitRouteTimeLineResponse visitRouteTimeLineResponse;
        String mMessage = "";
        String url = FULL_PATH + "get-booking-visit-timeline";

        try {
            // Only os and s3 are appended. The contractor and customer timeline methods send the
            // same request and differ only in who builds the builder.
            FormBody request = formbody
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request requestOBX = new Request.Builder()
                    .url(url)
                    .post(request)
                    .build();
            Log.i("RequestWrapper", "Request: " + requestOBX + "\n " + requestBodyToString(requestOBX));
            Response response = MainApplication.client.newCall(requestOBX).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(requestOBX), url);

            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "response " + "get-booking-visit-timeline" + mMessage);

            visitRouteTimeLineResponse = MainApplication.gson.fromJson(mMessage, VisitRouteTimeLineResponse.class);
            return visitRouteTimeLineResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //POST /get-booking-visit-timeline
    public static VisitRouteTimeLineResponse getBookingVisitRouteTimeLineForCustomer(FormBody.Builder formbody) {

        VisitRouteTimeLineResponse visitRouteTimeLineResponse;
        String mMessage = "";
        String url = FULL_PATH + "get-booking-visit-timeline";

        try {
            // Same endpoint and appended fields as getBookingVisitRouteTimeLine, so the caller's
            // builder decides whether this acts as the customer view.
            FormBody request = formbody
                    .add("os", "android")
                    .add("s3", "1")
                    .build();

            Request requestOBX = new Request.Builder()
                    .url(url)
                    .post(request)
                    .build();
            Log.i("RequestWrapper", "Request: " + requestOBX + "\n " + requestBodyToString(requestOBX));
            Response response = MainApplication.client.newCall(requestOBX).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(requestOBX), url);

            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "response " + "get-booking-visit-timeline" + mMessage);

            visitRouteTimeLineResponse = MainApplication.gson.fromJson(mMessage, VisitRouteTimeLineResponse.class);
            return visitRouteTimeLineResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }




    //GET /company/get-flags
    public static GetFlagsResponse getAppFlags() {

        // The URL is built outside the try, so a failure while reading the login user's access
        // token escapes this method instead of producing null.
        HttpUrl url = new HttpUrl.Builder()
                .scheme(PROTOCOL)
                .host(SITE)
                .addPathSegment("webservice")
                .addPathSegment("company")
                .addPathSegment(("get-flags"))
                .addQueryParameter("os", "android")
                .addQueryParameter("s3", "1")
                .addQueryParameter("access_token", MainApplication.getLoginUser().getAccess_token())
                .build();
        try {
            String mMessage = "";
            GetFlagsResponse getFlagsResponse;
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            Log.i("RequestWrapper", "Request: " + request);


            try {
                Response response = MainApplication.client.newCall(request).execute();
                if (response.body() != null) {
                    mMessage = response.body().string();
                }
                sendWebServiceError(mMessage, requestBodyToString(request), url.toString());
            } catch (Exception ex) {
            }
            Log.i("RequestWrapper", "response " + "company/get-flags" + mMessage);

            // The inner catch swallows network failures and leaves mMessage as "". Gson turns an
            // empty string into null, so a failed call comes back as null without the server-down
            // message that the other methods show.
            getFlagsResponse = MainApplication.gson.fromJson(mMessage, GetFlagsResponse.class);
            return getFlagsResponse;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //POST /customer/get-company-custom-fields
    public static CustomerCustomAttributesResponse getCompanyCustomerCustomField(String accessToken) {

        String mMessage = "";
        String url = FULL_PATH + "customer/get-company-custom-fields";

        CustomerCustomAttributesResponse customerCustomAttributesResponse;

        try {
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", accessToken)
                    .add("user_role", "customer")
                    .add("company_id", Constants.COMPANY_ID)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(request), url);


            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "customer/get-company-custom-fields" + mMessage);

            customerCustomAttributesResponse = MainApplication.gson.fromJson(mMessage, CustomerCustomAttributesResponse.class);
            // If Gson yields null for a body such as a literal null, this call throws. The catch
            // then returns null instead of showing the dialog.
            if (!customerCustomAttributesResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
            return customerCustomAttributesResponse;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    //POST /customer/get-company-custom-fields
    public static CustomerCustomAttributesResponse getCompanyCustomerCustomField() {
        String mMessage = "";
        String url = FULL_PATH + "customer/get-company-custom-fields";
        CustomerCustomAttributesResponse customerCustomAttributesResponse;

        try {
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("user_role", "contractor")
                    .add("company_id", Constants.COMPANY_ID)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(request), url);


            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "customer/get-company-custom-fields" + mMessage);

            customerCustomAttributesResponse = MainApplication.gson.fromJson(mMessage, CustomerCustomAttributesResponse.class);
            if (!customerCustomAttributesResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
            return customerCustomAttributesResponse;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //POST /customer/get-company-custom-fields
    public static CustomerCustomAttributesResponse getCompanyFieldworkerCustomField() {

        String mMessage = "";
        String url = FULL_PATH + "customer/get-company-custom-fields";

        CustomerCustomAttributesResponse customerCustomAttributesResponse;
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("user_role", "contractor")
                    .add("item_type", "user")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("company_id", Constants.COMPANY_ID)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(request), url);


            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "customer/get-company-custom-fields" + mMessage);

            customerCustomAttributesResponse = MainApplication.gson.fromJson(mMessage, CustomerCustomAttributesResponse.class);
            if (!customerCustomAttributesResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
            return customerCustomAttributesResponse;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    //POST /contractor/get-repeated-bookings
    public static JobRequestRepeatedBookingsResponse getRepeatedBookings(int bookingId) {

        JobRequestRepeatedBookingsResponse repeatedBookingsResponse;

        String mMessage = "";
        String url = FULL_PATH + "contractor/get-repeated-bookings";

        try {
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("booking_id", bookingId + "")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                mMessage = response.body().string();
            }
            sendWebServiceError(mMessage, requestBodyToString(request), url);


            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "get-repeated-bookings" + mMessage);

            repeatedBookingsResponse = MainApplication.gson.fromJson(mMessage, JobRequestRepeatedBookingsResponse.class);
            // The not-authorised dialog is shown, but the response is still returned, so callers
            // receive the unauthorised object as well.
            if (!repeatedBookingsResponse.getAuthorized()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
            return repeatedBookingsResponse;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    //POST /customer/save-customer-custom-fields
    public static MsgTypeResponse getCompanyFieldworkerCustomFields(FormBody.Builder formbody) {

        MsgTypeResponse msgTypeResponse;
        String mMessage = "";
        String url = FULL_PATH + "customer/save-customer-custom-fields";

        try {
            // Despite the name, this posts to save-customer-custom-fields. The caller's builder
            // must already hold the access token and the field values.
            FormBody requestBody = formbody
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request requestOBX = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            Log.i("RequestWrapper", "Request: " + requestOBX + "\n " + requestBodyToString(requestOBX));
            Response response = MainApplication.client.newCall(requestOBX).execute();
            if (response.body() != null) {
                mMessage = response.body().string();
            }

            sendWebServiceError(mMessage, requestBodyToString(requestOBX), url);


            if (mMessage.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            Log.i("RequestWrapper", "customer/save-customer-custom-fields" + mMessage);

            msgTypeResponse = MainApplication.gson.fromJson(mMessage, MsgTypeResponse.class);

            // An unauthorised reply still reaches the caller after the dialog, and a null parse
            // result throws here and ends as null.
            if (!msgTypeResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
            return msgTypeResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
