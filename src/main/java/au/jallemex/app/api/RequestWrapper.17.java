package au.jallemex.app.api;
import android.util.Log;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.CancellationPolicy;
import au.jallemex.app.api.respone.CitiesApplySalesTaxResponse;
import au.jallemex.app.api.respone.ContractorOutStandingPayments;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.PaymentTerms;
import au.jallemex.app.api.respone.customer.AddCustomerBillingResponse;
import au.jallemex.app.api.respone.customer.CustomerDetailsResponse;
import au.jallemex.app.api.respone.newbooking.SearchCustomerResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

/**
 * Blocking HTTP calls to the portal web service. Each method runs OkHttp's synchronous execute(),
 * so callers must stay off the Android main thread, which rejects network calls. Every method
 * returns null, never throws, when the call, the body or the JSON fails.
 */
public class RequestWrapper {

    /**
     * Base URL that every endpoint name is appended to after the trailing slash, e.g.
     * "change-user-timezone" gives ".../webservice/change-user-timezone". It is public and not
     * final, so a reassignment changes the target of every later call.
     */
    public static String FULL_PATH = String.format("%s://%s/%s/", RequestWrapper.PROTOCOL, "portal.example",
            "webservice");

    public static MsgTypeResponse changeUserTimeZone(String timeZone, String access_token) {
        MsgTypeResponse msgTypeResponse = null;
        try {

            String url = FULL_PATH + "change-user-timezone";
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("access_token", access_token)
                    .add("timezone", Utils.fixRequestObjects(timeZone))
                    .add("os", "android").add("s3", "1");
            FormBody formBody = formBuilder.build();

            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                // The body stream can be read only once, so the text is kept in responseString for
                // the report, the log and parsing.
                responseString = response.body().string();
            }
            // The error report gets the raw server text, before fixResponseObjects rewrites it.
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", " response: change-user-timezone " + responseString);
            // The response is normalised before Gson parses it. The parse below relies on the
            // fixed text.
            responseString = Utils.fixResponseObjects(responseString);
            try {
                if (responseString != null && !responseString.isEmpty()) {

                    msgTypeResponse = MainApplication.gson.fromJson(responseString,
                            MsgTypeResponse.class);

                    // Gson returns null for an empty or whitespace-only document, so a null result
                    // is treated like a missing response.
                    if (msgTypeResponse == null) {
                        ShowErrorMessageServerDown();
                        return null;
                    } else {

                        return msgTypeResponse;
                    }

                } else {
                    ShowErrorMessageServerDown();
                    return null;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
        return msgTypeResponse;
    }


    public static CitiesApplySalesTaxResponse getAllCitiesApplySalesTax() {
        CitiesApplySalesTaxResponse citiesApplySalesTaxResponse = null;
        // With no logged-in user or token, no request is sent and null is returned, with no
        // message or flag change.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getAccess_token() != null) {

            try {

                String url = FULL_PATH + "cities-apply-sales-tax";
                FormBody.Builder formBuilder = new FormBody.Builder()
                        .add("access_token",
                                MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1");
                FormBody formBody = formBuilder.build();
                Request request = new Request.Builder().url(url).post(formBody).build();
                Log.i("RequestWrapper", "Request: " + request);
                String responseString = "";
                // Network failures are swallowed here, so responseString stays "" and control
                // reaches the empty-response branch below. That branch shows the server-down
                // message and clears the CitiesApplyTax flag.
                try {
                    Response response = MainApplication.client.newCall(request).execute();
                    if (response.body() != null) {
                        responseString = response.body().string();
                    }
                    sendWebServiceError(responseString, requestBodyToString(request), url);
                } catch (Exception e) {

                }
                Log.i("RequestWrapper", " response: cities-apply-sales-tax " + responseString);
                responseString = Utils.fixResponseObjects(responseString);
                try {
                    if (responseString != null && !responseString.isEmpty()) {

                        citiesApplySalesTaxResponse = MainApplication.gson.fromJson(responseString,
                                CitiesApplySalesTaxResponse.class);

                        if (citiesApplySalesTaxResponse == null) {
                            ShowErrorMessageServerDown();
                            SharedPreferenceConstant.setSharedPreferenceWebService("CitiesApplyTax", false);
                            return null;
                        } else {

                            return citiesApplySalesTaxResponse;
                        }

                    } else {
                        ShowErrorMessageServerDown();
                        SharedPreferenceConstant.setSharedPreferenceWebService("CitiesApplyTax", false);
                        return null;
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

            } catch (Exception e) {

                FirebaseCrashlytics.getInstance().recordException(e);
                // Only failures outside the inner blocks reach this catch, and they clear the
                // SYNCED flag rather than CitiesApplyTax.
                SharedPreferenceConstant.setSharedPreferenceWebService("SYNCED", false);
                e.printStackTrace();
            }
        }
        return citiesApplySalesTaxResponse;
    }

    // This method to get customer details from API
    public static CustomerDetailsResponse getCustomerDetails(String access_token, String customer_id, String user_role) {
        // There is no empty check and no server-down message here. An empty or unparsable body
        // simply yields null.
        CustomerDetailsResponse customerDetailsResponse = null;
        try {

            String url = FULL_PATH + "get-customer-details";
            FormBody formBody = new FormBody.Builder().add("access_token",
                    access_token).add("user_role", user_role)
                    .add("customer_id", customer_id)
                    .add("os", "android").add("s3", "1")
                    .add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                // The body text is read once and reused for the report, the log and parsing.
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", "Response get-customer-details " + responseString);
            String responseAfterFix = Utils.fixResponseObjects(responseString);
            // The parse uses the fixed text, not responseString, which stays raw for the report
            // sent above.
            customerDetailsResponse = MainApplication.gson.fromJson(responseAfterFix,
                    CustomerDetailsResponse.class);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return customerDetailsResponse;
    }

    // This method to post Add payment from API
    public static AddCustomerBillingResponse postCustomerGateWayAddPayment(FormBody.Builder formBuilder) {
        AddCustomerBillingResponse addCustomerBillingResponse = null;
        try {

            String url = FULL_PATH + "add-customer-billing-info-gateway";
            FormBody formBody = formBuilder.build();
            // The body was already built on the line above, so these fields are added only to the
            // builder and are not in formBody.
            formBuilder.add("os", "android").add("s3", "1");
            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", " response: add-customer-billing-info-gateway " + responseString);
            responseString = Utils.fixResponseObjects(responseString);

            try {
                if (responseString != null && !responseString.isEmpty()) {

                    addCustomerBillingResponse = MainApplication.gson.fromJson(responseString, AddCustomerBillingResponse.class);

                    if (addCustomerBillingResponse == null) {

                        ShowErrorMessageServerDown();
                        return null;
                    } else {
                        return addCustomerBillingResponse;
                    }


                } else {
                    ShowErrorMessageServerDown();
                    return null;
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return addCustomerBillingResponse;
    }

    public static ContractorOutStandingPayments getContractorOutStandingPayments() {
        ContractorOutStandingPayments contractorOutStandingPayments = null;
        try {
            String url = FULL_PATH + "get-contractor-outStanding-payments";
            // getLoginUser() is dereferenced without a check. With no logged-in user the
            // NullPointerException lands in the outer catch and null is returned.
            FormBody formBody = new FormBody.Builder().add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1").build();
            Request request = new Request.Builder().url(url).post(formBody).build();

            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }

            sendWebServiceError(responseString, requestBodyToString(request), url);

            Log.i("RequestWrapper", "Response get-contractor-outStanding-payments " + responseString);
            String responseAfterFix = Utils.fixResponseObjects(responseString);

            // These three outstanding-payment calls report nothing to Crashlytics and show no
            // server-down message. Failures only yield null.
            try {
                if (responseAfterFix != null && !responseAfterFix.isEmpty()) {

                    contractorOutStandingPayments = MainApplication.gson.fromJson(responseAfterFix,
                            ContractorOutStandingPayments.class);

                    if (contractorOutStandingPayments == null) {

                        return null;
                    }

                } else {
                    return null;
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contractorOutStandingPayments;
    }


    public static ContractorOutStandingPayments getContractorOutStandingFuturePayments() {
        ContractorOutStandingPayments contractorOutStandingPayments = null;
        try {
            String url = FULL_PATH + "get-contractor-outStanding-payments";
            // Same endpoint as getContractorOutStandingPayments. The "future" field is the only
            // thing that selects the future list.
            FormBody formBody = new FormBody.Builder().add("future", "1").add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1").build();
            Request request = new Request.Builder().url(url).post(formBody).build();

            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }

            sendWebServiceError(responseString, requestBodyToString(request), url);

            Log.i("RequestWrapper", "Response get-contractor-outStanding-payments future" + responseString);
            String responseAfterFix = Utils.fixResponseObjects(responseString);

            try {
                if (responseAfterFix != null && !responseAfterFix.isEmpty()) {

                    contractorOutStandingPayments = MainApplication.gson.fromJson(responseAfterFix,
                            ContractorOutStandingPayments.class);

                    if (contractorOutStandingPayments == null) {

                        return null;
                    }

                } else {
                    return null;
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contractorOutStandingPayments;
    }

    public static ContractorOutStandingPayments getContractorOutStandingNextWeekPayments() {
        ContractorOutStandingPayments contractorOutStandingPayments = null;
        try {
            String url = FULL_PATH + "get-contractor-outStanding-payments";
            // Same endpoint again. The "next_week" field selects the next-week list.
            FormBody formBody = new FormBody.Builder().add("access_token", MainApplication.getLoginUser().getAccess_token()).add("next_week", "1").add("os", "android").add("s3", "1").add("new_number_format", "1").build();
            Request request = new Request.Builder().url(url).post(formBody).build();

            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }

            Log.i("RequestWrapper", "Response get-contractor-outStanding-payments next week" + responseString);
            sendWebServiceError(responseString, requestBodyToString(request), url);
            String responseAfterFix = Utils.fixResponseObjects(responseString);

            try {
                if (responseAfterFix != null && !responseAfterFix.isEmpty()) {

                    contractorOutStandingPayments = MainApplication.gson.fromJson(responseAfterFix,
                            ContractorOutStandingPayments.class);

                    if (contractorOutStandingPayments == null) {

                        return null;
                    }

                } else {
                    return null;
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contractorOutStandingPayments;
    }


    public static PaymentTerms getPaymentTerms(String access_token) {
        String url = FULL_PATH + "get-payment-terms";
        PaymentTerms paymentTerms = null;
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", access_token)
                    .add("os", "android")
                    .add("s3", "1")
                    .build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request);

            Response response = MainApplication.client.newCall(request).execute();
            String outcome = "";
            if (response.body() != null) {
                outcome = response.body().string();
            }

            sendWebServiceError(outcome, requestBodyToString(request), url);

            Log.i("RequestWrapper", "response get-payment-terms " + outcome);
            // Parsed from the raw text without fixResponseObjects, unlike the customer and payment
            // calls.
            paymentTerms = MainApplication.gson.fromJson(outcome, PaymentTerms.class);
            if (paymentTerms == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paymentTerms;
    }

    public static CancellationPolicy getCancellationPolicy(String access_token) {
        String url = FULL_PATH + "get-cancelation-policy";
        CancellationPolicy object = null;
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", access_token)
                    .add("os", "android")
                    .add("s3", "1")
                    .build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request);

            Response response = MainApplication.client.newCall(request).execute();
            String outcome = "";
            if (response.body() != null) {
                outcome = response.body().string();
            }
            sendWebServiceError(outcome, requestBodyToString(request), url);
            Log.i("RequestWrapper", "response get-cancelation-policy " + outcome);
            // Parsed from the raw text without fixResponseObjects. A null result shows the
            // server-down message.
            object = MainApplication.gson.fromJson(outcome, CancellationPolicy.class);
            if (object == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    public static MsgResponse notifyAdminContractorLateForJob(String access_token, int booking_id, int current_visit_id, int isBase) {


        String responseString = "";
        String url = FULL_PATH + "fieldworker-running-late";
        MsgResponse msgResponse = null;
        try {
            // The int ids are sent as decimal strings, e.g. booking_id 42 becomes "42".
            FormBody formBody = new FormBody.Builder().add("access_token", access_token)
                    .add("booking_id", booking_id + "").add("visit_id", current_visit_id + "").add("is_base", isBase + "").add("return_merged_visits", "1").add("os", "android").add("s3", "1")
                    .build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request);

            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", "response fieldworker-running-late " + responseString);

            msgResponse = MainApplication.gson.fromJson(responseString, MsgResponse.class);
            // A null parse shows the message but does not return early. The method returns null
            // either way.
            if (msgResponse == null) {
                ShowErrorMessageServerDown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msgResponse;
    }

    /**
     * Synchronized on the class, so only one price count runs at a time across threads. A second
     * caller blocks until the first response is parsed.
     */
    public synchronized static CustomerAttributesPricesResponse countServiceAndAttributesPrices(FormBody.Builder formBuilder) {
        String url = FULL_PATH + "count-service-and-attributes-prices";
        CustomerAttributesPricesResponse customerAttributesPricesResponse = null;
        try {
            // The caller's builder is modified in place. FormBody.Builder appends fields, so
            // reusing the same builder for a second call sends company_id, os, s3 and
            // new_number_format twice.
            formBuilder.add("company_id", Constants.COMPANY_ID).add("os", "android").add("s3", "1").add("new_number_format", "1");
            FormBody formBody = formBuilder.build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            String requestLogString = request.toString();


            Log.i("RequestWrapper", "Request: " + requestLogString);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", "response count-service-and-attributes-prices " + responseString);
            // An empty body returns null without the server-down message, unlike the null-parse
            // case below.
            if (responseString.isEmpty()) {
                return null;
            } else {
                customerAttributesPricesResponse = MainApplication.gson.fromJson(responseString, CustomerAttributesPricesResponse.class);
                if (customerAttributesPricesResponse == null) {
                    ShowErrorMessageServerDown();
                    return null;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return customerAttributesPricesResponse;
    }

    /**
     * Serialises the request body a second time for the error report. It catches OutOfMemoryError
     * as well as exceptions, so building the report never throws and returns a fixed text instead.
     * A request without a body, such as a GET, yields an empty string.
     */
    private static String requestBodyToString(Request request) {
        try {
            Buffer buffer = new Buffer();
            if (request.body() != null)
                request.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (OutOfMemoryError | Exception e) {
            return "Failed to read request body*********** by Alex";
        }
    }

    public static SearchCustomerResponse searchForCustomer(String access_token, String customer_like) {
        SearchCustomerResponse searchCustomerResponse = null;
        try {


            String url = FULL_PATH + "customer-search";
            FormBody formBody = new FormBody.Builder().add("access_token",
                    access_token).add("customer-like", customer_like)
                    .add("os", "android").add("s3", "1").add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            // The response is fixed before it is logged here, so the log shows the normalised
            // text. In other methods the log shows the raw text.
            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString customer-search " + responseString);
            searchCustomerResponse = MainApplication.gson.fromJson(responseString, SearchCustomerResponse.class);
            if (searchCustomerResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return searchCustomerResponse;
    }

    public static SearchCustomerResponse addCustomer(FormBody.Builder formBuilder) {
        SearchCustomerResponse searchCustomerResponse = null;
        try {

            String url = FULL_PATH + "add-customer";

            // Appends the client fields to the caller's builder before building. Reusing that
            // builder later repeats these fields.
            FormBody formBody = formBuilder.add("os", "android").add("s3", "1").add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString add-customer " + responseString);
            searchCustomerResponse = MainApplication.gson.fromJson(responseString, SearchCustomerResponse.class);
            if (searchCustomerResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return searchCustomerResponse;
    }

    public static SearchCustomerResponse editCustomer(FormBody.Builder formBuilder) {
        SearchCustomerResponse searchCustomerResponse = null;
        try {

            String url = FULL_PATH + "edit-customer";

            // Appends the client fields to the caller's builder before building. Reusing that
            // builder later repeats these fields.
            FormBody formBody = formBuilder.add("os", "android").add("s3", "1").add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString edit-customer " + responseString);
            searchCustomerResponse = MainApplication.gson.fromJson(responseString, SearchCustomerResponse.class);
            if (searchCustomerResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return searchCustomerResponse;
    }

    /**
     * Sends a GET with the credentials in the query string and returns the raw response text, not
     * parsed JSON. It returns null when the body is missing or empty, or when the call fails.
     */
    public static String updateContractorSignature() {
        String responseString = null;
        String url = null;
        try {
            url = FULL_PATH + "update-contractor-signature";
            String requestUrl;
            HttpUrl.Builder httpBuider = null;
            try {
                // HttpUrl.Builder percent-encodes each query value. Any failure here, including a
                // URL that does not parse, switches to the concatenated form below.
                httpBuider = HttpUrl.parse(url).newBuilder();
                httpBuider.addQueryParameter("access_token", MainApplication.getLoginUser()
                        .getAccess_token());
                httpBuider.addQueryParameter("company_id", MainApplication.getLoginUser()
                        .getCompany_id() + "");
                httpBuider.addQueryParameter("os", "android").addQueryParameter("s3", "1");
                requestUrl = httpBuider.build().toString();
            } catch (Exception e) {
                // Fall back to a hand-built query string
                requestUrl = url + "?access_token="
                        + MainApplication.getLoginUser().getAccess_token()
                        + "&company_id="
                        + Constants.COMPANY_ID;
                e.printStackTrace();

            }

            Request request = new Request.Builder().url(requestUrl).get().build();
            // Only the base URL is logged, so the query string with the access token is not
            // written to the log.
            Log.i("RequestWrapper", "Request: " + request.method() + " " + url);
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
                Log.i("RequestWrapper", "responseString update-contractor-signature " + responseString);
            }

            // The error report is sent only for an empty or missing body. Since this is a GET,
            // requestBodyToString adds an empty string.
            if (responseString != null && !responseString.isEmpty()) {
                return responseString;
            } else {
                sendWebServiceError(responseString, requestBodyToString(request), url);
                ShowErrorMessageServerDown();
                return null;
            }


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return responseString;
    }
}
