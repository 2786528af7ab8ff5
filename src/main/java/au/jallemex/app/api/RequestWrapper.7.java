package au.jallemex.app.api;
import android.location.Address;
import android.util.Log;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.GetCountriesResponse;
import au.jallemex.app.api.respone.GetTagsResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.customer.CustomerRatingResponse;
import au.jallemex.app.api.respone.profile.AddChemicalsResponse;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ImageTag;
import au.jallemex.app.models.RatingObject;
import au.jallemex.customer.response.CustomerCityResponse;
import au.jallemex.customer.response.CustomerSearchCitiesResponse;
import au.jallemex.customer.response.CustomerStatesResponse;
import au.jallemex.customer.utils.CustomerUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

// Static helpers that post form requests to the admin web service, log each request and reply,
// and parse the returned JSON.
public class RequestWrapper {
    /**
     * Every endpoint URL below is this base plus a path segment, so the base must end with "/".
     */
    public static String FULL_PATH = PROTOCOL + "://" + "portal.example" + "/" + "webservice" + "/";

    /**
     * This sends an "edit" of the contractor's chemicals for the given record id. It returns the
     * parsed reply, or null on an empty or unparsable reply or on any exception. A reply that is
     * not authorized still comes back, after the not-authorized dialog is shown.
     */
    public static AddChemicalsResponse editContractorChemicals(String chemicals , int id) {
        String responseString = null, url = FULL_PATH + "add-contractor-chemicals";

        AddChemicalsResponse getTagsResponse = null;
        try {
            FormBody.Builder b = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("chemicals", "" + chemicals)
                    .add("type", "edit")
                    .add("id", "" + id)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1");
            RequestBody body = b.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            Response response = MainApplication.client.newCall(request).execute();
            Log.i("RequestWrapper", "Request: " + request);
            if (response.body() != null) {
                responseString = response.body().string();
            } else {
                responseString = "";
            }
            // The raw reply and the request body are passed on before the cleanup below alters the
            // text.
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", "Response add-contractor-chemicals " + responseString);
            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString add-contractor-chemicals " + responseString);
            getTagsResponse = MainApplication.gson.fromJson(responseString, AddChemicalsResponse.class);
            if (getTagsResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            // The dialog is shown, but the unauthorized response is still returned so the caller
            // can read its fields.
            if (!getTagsResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();

        }
        return getTagsResponse;
    }

    /**
     * The caller supplies the changed address and contact fields. This method appends the token
     * and the validation flag to that same builder, so each builder must be used for only one
     * call.
     */
    public static MsgProfileResponse editAddressAndContact(FormBody.Builder b) {
        MsgProfileResponse msgProfileResponse = null;
        try {
            String url = FULL_PATH + "change-contractor-account";
            RequestBody body = b
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("check_validation", "1")
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString = "";
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            responseString = Utils.fixResponseObjects(responseString);

            msgProfileResponse = MainApplication.gson.fromJson(responseString, MsgProfileResponse.class);
            Log.i("RequestWrapper", "response : change-contractor-account " + responseString);

            // gson gives null for an empty reply, which is how an empty body ends up as the
            // server-down message here.
            if (msgProfileResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return msgProfileResponse;
    }
    /**
     * This sends the coordinates as plain decimal text, for example -33.86 and 151.2, and returns
     * the city lookup or null.
     */
    public static CustomerCityResponse getAddressFromCoordinate(LatLng latLng) {
        String responseString = "", url;
        CustomerCityResponse customerCityResponse = null;
        try {

            url = FULL_PATH + "get-address-from-coordinate";

            RequestBody body = new FormBody.Builder()
                    .add("lat", "" + latLng.latitude)
                    .add("lng", "" + latLng.longitude)
                    .add("company_id", "" + Constants.COMPANY_ID)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", "responseString : get-address-from-coordinate " + responseString);
            responseString = Utils.fixResponseObjects(responseString);
            // The check follows fixResponseObjects, so a reply it reduces to nothing also counts
            // as server-down.
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            customerCityResponse = MainApplication.gson.fromJson(responseString, CustomerCityResponse.class);
            if (customerCityResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        }
         catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return customerCityResponse;
    }
    /**
     * This sends the geocoder's address parts. Missing parts become the text "null" through the ""
     * concatenation. The postal code is sent both as "city2" and as "post_code", and the empty
     * city_state fields are sent as blanks.
     */
    public static CustomerCityResponse getCity(Address address) {
        String responseString = "", url;
        CustomerCityResponse customerCityResponse = null;
        try {

            url = FULL_PATH + "get-city";

            RequestBody body = new FormBody.Builder()
                    .add("country", "" + address.getCountryName())
                    .add("city1", "" + address.getLocality())
                    .add("city2", "" + address.getPostalCode())
                    .add("city3", "" + address.getSubLocality())
                    .add("city_state1", "")
                    .add("city_state2", "" + address.getAdminArea())
                    .add("city_state3", "")
                    .add("city_state4", "")
                    .add("city_state5", "")
                    .add("city_state6", "")
                    .add("post_code", "" + address.getPostalCode())
                    .add("company_id", "" + Constants.COMPANY_ID)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            // The call is wrapped in its own try so that a failed request only leaves
            // responseString empty. The empty check below then turns that into the server-down
            // message and a null return, and nothing is sent to Crashlytics.
            try {
                Response response = MainApplication.client.newCall(request).execute();
                if (response.body() != null) {
                    responseString = response.body().string();
                }
                sendWebServiceError(responseString, requestBodyToString(request), url);
            } catch (Exception ignored) {

            }
            Log.i("RequestWrapper", "responseString : get-city " + responseString);
            responseString = Utils.fixResponseObjects(responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            customerCityResponse = MainApplication.gson.fromJson(responseString, CustomerCityResponse.class);
            if (customerCityResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        }
         catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return customerCityResponse;
    }
    /**
     * This returns the states for a country, or null. An empty accessToken makes an anonymous
     * lookup.
     */
    public static CustomerStatesResponse getCountryStates(String countryCode,String accessToken) {
        String responseString = "", url;
        CustomerStatesResponse customerStatesResponse = null;
        try {

            url = FULL_PATH + "country-states";
            FormBody.Builder b = new FormBody.Builder();
            // The token and the availability flag are sent only when a non-empty token is given. A
            // null accessToken throws here and is caught, which gives a null result.
            if(!accessToken.equalsIgnoreCase("")){
                b.add("access_token", "" + accessToken);
                b.add("contractor_availability", "1");
            }
            b.add("country_code", countryCode)
                    .add("company_id", Constants.COMPANY_ID)
                    .add("os", "android")
                    .add("s3", "1");

            RequestBody body = b.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", "responseString : country-states " + responseString);
            responseString = Utils.fixResponseObjects(responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            customerStatesResponse = MainApplication.gson.fromJson(responseString, CustomerStatesResponse.class);
            if (customerStatesResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return customerStatesResponse;
    }
    /**
     * The returned cities are filtered by name, country and state. Null arguments are sent as the
     * text "null".
     */
    public static CustomerSearchCitiesResponse getSearchCities(String cityName, String countryCode, String state,boolean isCustomer) {
        String responseString = "", url;
        CustomerSearchCitiesResponse customerSearchCitiesResponse = null;
        try {

            url = FULL_PATH + "search-cities";
            FormBody.Builder b = new FormBody.Builder();
            // Only the customer path sends a token, and it is read from the logged-in user. If no
            // user is logged in this throws and the method returns null.
            if(isCustomer){
                b.add("access_token", MainApplication.getLoginUser().getAccess_token());
                b.add("contractor_availability", "1");
            }
            b.add("city_name", "" + cityName)
                    .add("country_code", "" + countryCode)
                    .add("state", "" + state)
                    .add("company_id", "" + Constants.COMPANY_ID)
                    .add("os", "android")
                    .add("s3", "1");

            RequestBody body = b.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", "responseString : search-cities " + responseString);
            responseString = Utils.fixResponseObjects(responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            customerSearchCitiesResponse = MainApplication.gson.fromJson(responseString, CustomerSearchCitiesResponse.class);
            if (customerSearchCitiesResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        }
         catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return customerSearchCitiesResponse;
    }
    /**
     * The states are looked up by numeric country id. This call sends no token or company id.
     */
    public static GetCountriesResponse getState(int id) {
        String responseString = "", url;
        GetCountriesResponse getCountriesResponse = null;
        try {

            url = FULL_PATH + "get-state";
            RequestBody body = new FormBody.Builder()
                    .add("country_id", "" + id)
                    .add("os", "android")
                    .add("s3", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", "responseString : get-state " + responseString);
            responseString = Utils.fixResponseObjects(responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            getCountriesResponse = MainApplication.gson.fromJson(responseString, GetCountriesResponse.class);
            if (getCountriesResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        }
         catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return getCountriesResponse;
    }

    /**
     * The state is added directly, so a null state throws inside FormBody and the method returns
     * null.
     */
    public static GetCountriesResponse getCities(int id, String state) {
        String responseString = "", url;
        GetCountriesResponse getCountriesResponse = null;
        try {

            url = FULL_PATH + "get-cities";
            RequestBody body = new FormBody.Builder()
                    .add("country_id", "" + id)
                    .add("state", state)
                    .add("os", "android")
                    .add("s3", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", "responseString : get-cities " + responseString);

            responseString = Utils.fixResponseObjects(responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            getCountriesResponse = MainApplication.gson.fromJson(responseString, GetCountriesResponse.class);
            if (getCountriesResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return getCountriesResponse;
    }


    /**
     * The caller's builder carries the status fields, and the token is appended here. The method
     * returns null when no user is logged in or the reply is empty.
     */
    public static MsgProfileResponse changeContractorStatus(FormBody.Builder b) {
        MsgProfileResponse logMsgResponse = null;
        // This returns null without a request when there is no logged-in user or no token. That
        // keeps the "access_token" add below from being handed a null value.
        if(MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getAccess_token() == null){
            return logMsgResponse;
        }
        String url = FULL_PATH + "change-contractor-status";
        try {
            // This repeats the check above, so it is always true when reached.
            if( MainApplication.getLoginUser() != null){
                RequestBody body = b.add("access_token", MainApplication.getLoginUser().getAccess_token())
                        .add("os", "android")
                        .add("s3", "1")
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                Log.i("RequestWrapper", "Request: " + request);

                String responseString = "";
                // Network and read failures are swallowed here, leaving responseString as "".
                // Control then falls through to the empty-response check, so a dead connection
                // shows the server-down message instead of being recorded as an exception.
                try {
                    Response response = MainApplication.client.newCall(request).execute();
                    if (response.body() != null) {
                        responseString = response.body().string();
                    }
                    sendWebServiceError(responseString, requestBodyToString(request), url);
                } catch (Exception ignored) {

                }
                responseString = Utils.fixResponseObjects(responseString);
                Log.i("RequestWrapper", "responseString change-contractor-status \n" + responseString);

                // The reply is parsed before the empty check, so an empty or null reply reaches
                // gson first. Only a non-empty reply that parses to an object is returned, and a
                // parse failure is caught below and yields null.
                logMsgResponse = MainApplication.gson.fromJson(
                        responseString, MsgProfileResponse.class);
                if (responseString == null || responseString.isEmpty()) {
                    ShowErrorMessageServerDown();
                    return null;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return logMsgResponse;
    }
    /**
     * This deletes the contractor insurance record with the given id. The response is returned
     * even when it is not authorized, after the dialog is shown.
     */
    public static MsgTypeResponse deleteInsurance(int id) {
        MsgTypeResponse msgTypeResponse = null;
        try {

            String url = FULL_PATH + "delete-contractor-insurance";
            RequestBody body = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("id", "" + id)
                    .add("os", "android")
                    .add("s3", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            String responseString;
            if (response.body() != null) {
                responseString = response.body().string();
            } else {
                responseString = "";
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            responseString = Utils.fixResponseObjects(responseString);
            msgTypeResponse = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);
            if (msgTypeResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!msgTypeResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
            Log.i("RequestWrapper", "response delete-contractor-insurance " + responseString);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return msgTypeResponse;
    }



    /**
     * The caller builds the whole body, including any token. This method returns the raw
     * cleaned-up JSON string and does no parsing. It returns null when the reply has no body or
     * the call fails.
     */
    public static String postAddEditContractorOwnerEmployee(RequestBody body) {
        String responseString = null, url = FULL_PATH + "add-edit-contractor-owner-employee";
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            // The error report and the cleanup run only when a body exists, so a bodiless reply
            // returns null rather than "".
            if (response.body() != null) {
                responseString = response.body().string();
                sendWebServiceError(responseString, requestBodyToString(request), url);
                responseString = Utils.fixResponseObjects(responseString);
                Log.i("RequestWrapper", "responseString: add-edit-contractor-owner-employee " + responseString);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return responseString;
    }

    /**
     * This fetches the image tags for either a customer or a company. It returns the tag list, or
     * null on any failure.
     */
    public static List<ImageTag> saveImageTagsCustomer(int customerID,boolean isCustomer) {
        List<ImageTag> imageTagList = null;
        try {
            String url = FULL_PATH + "get-image-tags";

            FormBody.Builder b = new FormBody.Builder();
           String responseString = "";
            // Customer callers authenticate with the shared customer token and role. Other callers
            // send only the company id, without os or s3.
            if(isCustomer){
                b.add("access_token", CustomerUtils.accessToken);
                b.add("customer_id", ""+customerID);
                b.add("os", "android")
                        .add("s3", "1");
                b.add("user_role", "customer");
            }else{
                b.add("company_id", Constants.COMPANY_ID);
            }

            b.add("updated_tags", "1");
            RequestBody body = b.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            Log.i("RequestWrapper", "Request: " + request);

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            Log.i("RequestWrapper", "saveImageTagsCustomer: get-image-tags " + responseString);

            // An empty reply shows the server-down message but does not return. The parse below
            // may then yield null, and the getImageTags call throws and is caught, so the method
            // returns null.
            if (responseString.isEmpty()) {
                ShowErrorMessageServerDown();
            }
            GetTagsResponse getTagsResponse = MainApplication.gson.fromJson(
                    responseString, GetTagsResponse.class);

            imageTagList = getTagsResponse.getImageTags();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return imageTagList;
    }

    /**
     * This fetches the rating forms for a customer. The user_role value is sent as given and must
     * not be null.
     */
    public static CustomerRatingResponse getCustomerForms(int customerID, String accessToken,String user_role) {
        String responseString = "", url;
        CustomerRatingResponse customerRatingResponse = null;
        try {

            url = FULL_PATH + "get-customer-forms";
            RequestBody body = new FormBody.Builder()
                    .add("access_token", accessToken)
                    .add("customer_id", "" + customerID)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("user_role", user_role)
                    .add("company_id", Constants.COMPANY_ID)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "response: get-customer-forms " + responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            customerRatingResponse = MainApplication.gson.fromJson(responseString, CustomerRatingResponse.class);
            if (customerRatingResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        }
     catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return customerRatingResponse;
    }
    /**
     * comment_id is sent as "item_id", in the customer role.
     */
    public static CustomerRatingResponse getCustomerRate(int comment_id , int customerID,String accessToken) {
        String responseString = "", url;
        CustomerRatingResponse getCommentResponse = null;
        try {

            url = FULL_PATH + "get-customer-rate";
            RequestBody body = new FormBody.Builder()
                    .add("item_id", "" + comment_id)
                    .add("access_token", accessToken)
                    .add("customer_id", "" + customerID)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1")
                    .add("user_role", "customer")
                    .add("company_id", Constants.COMPANY_ID)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request);
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            responseString = Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "response: get-customer-rate " + responseString);
            if (responseString == null || responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }
            getCommentResponse = MainApplication.gson.fromJson(responseString, CustomerRatingResponse.class);
            if (getCommentResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
        }
         catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return getCommentResponse;
    }

    /**
     * Each rating becomes {"tag_id":…,"rate":…} in a JSON array. For example, two ratings give
     * "[{"tag_id":3,"rate":5},{"tag_id":4,"rate":2}]".
     */
    public static MsgTypeResponse saveCustomerRate(List<RatingObject> rateObject ,int visitID, int contractorID , int customerID,String comment,String accessToken , JSONArray forms) {
        String responseString = "", url;
        MsgTypeResponse getCommentResponse = null;
        try {

            url = FULL_PATH + "save-customer-rate";
            JSONArray jsonArr = new JSONArray();
            for (RatingObject received : rateObject) {
                JSONObject json = new JSONObject();
                json.put("tag_id", received.getTag_id());
                json.put("rate", received.getRate());
                jsonArr.put(json);
            }


            RequestBody body = new FormBody.Builder()
                    .add("access_token", accessToken)
                    .add("user_role", "customer")
                    .add("os","android")
                    .add("s3","1")
                    .add("new_number_format", "1")
                    .add("item_id", "" + visitID)
                    .add("contractor_id", "" + contractorID)
                    .add("customer_id", "" + customerID)
                    .add("comment", comment)
                    .add("rating_tags", "" + jsonArr.toString())
                    .add("answers", "" + forms)
                    .add("return_merged_visits", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "request: " + request);

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString, requestBodyToString(request), url);
            responseString = Utils.fixResponseObjects(responseString);
            // No null or authorization check is done here, so an empty reply returns null to the
            // caller without showing the server-down message.
            getCommentResponse = MainApplication.gson.fromJson(responseString,
                    MsgTypeResponse.class);
            Log.i("RequestWrapper", "response : save-customer-rate " + responseString);
        }
         catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return getCommentResponse;
    }

}
