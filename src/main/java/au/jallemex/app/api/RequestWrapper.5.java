package au.jallemex.app.api;
import android.util.Log;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.AddPaymentResponse;
import au.jallemex.app.api.respone.CallOutFeeResponse;
import au.jallemex.app.api.respone.EmailResponse;
import au.jallemex.app.api.respone.GetTagsResponse;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.NotificationSeenReadResponse;
import au.jallemex.app.api.respone.ServiceAvailabilityResponse;
import au.jallemex.app.api.respone.ServicesAvailabilityAddDeleteResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ImageTag;
import au.jallemex.app.db.table.User;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class RequestWrapper {

    /**
     * Every endpoint URL is this base plus a path with no leading slash, e.g. FULL_PATH +
     * "get-services" ends in "/webservice/get-services".
     */
    public static String FULL_PATH =String.format("%s://%s/%s/", PROTOCOL, "admin.service-host.example", "webservice");

   /**
    * Fetches the call-out fee for the logged-in user. Returns null when no user is logged in, the
    * user has no access token, the body is empty, or parsing fails. It blocks on the network, so
    * call it off the main thread.
    */
   public static CallOutFeeResponse getCallOutFee() {
       User user = MainApplication.getLoginUser();
       CallOutFeeResponse vList = null;
       if (user != null) {
           // The user is looked up again here and in the form body instead of reusing the local
           // variable. A logout between the lookups can therefore throw, and the outer catch
           // records that throw.
           if (MainApplication.getLoginUser().getAccess_token() != null) {
               try {
                   String path = "get-call-out-fee";
                   String url = FULL_PATH + path;
                   FormBody.Builder formBody = new FormBody.Builder()
                           .add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1");
// Only these two lookup calls send company_id. The other endpoints in this class omit it.
formBody.add("company_id",Constants.COMPANY_ID);

                   Request request = new Request.Builder()
                           .url(url)
                           .post(formBody.build())
                           .build();

                   String responseBody = "";
                   try {
                       // If the call or body read throws here, the exception is dropped and
                       // responseBody stays "". The empty check below then shows the server-down
                       // message and returns null instead of reaching Crashlytics.
                       Response response = MainApplication.client.newCall(request).execute();

                       Log.i("RequestWrapper", "Request: " + request);
                       if (response.body() != null)
                           responseBody = response.body().string();
                       Log.i("RequestWrapper", "response: get-call-out-fee " + responseBody);
                       String requestParameter = requestBodyToString(request);
                       sendWebServiceError(responseBody, requestParameter, url);
                   } catch (Exception e) {
                   }
                   // The cleanup runs after the inner try, so it also sees the "" left by a failed
                   // call. The null check on the next branch covers whatever it returns.
                   responseBody = Utils.fixResponseObjects(responseBody);
                   Log.i("response call-out-fee", "" + responseBody);
                   // An empty body here means a failed call or an empty response. Both paths show
                   // the server-down message and return null.
                   if (responseBody != null && !responseBody.isEmpty()) {
                       vList = MainApplication.gson.fromJson(responseBody, CallOutFeeResponse.class);
                       if (vList == null) {
                           ShowErrorMessageServerDown();
                       } else {
                           // A parsed response that is not authorized is still returned after the
                           // dialog. Callers get the object and must check it themselves.
                           if (!vList.getAuthrezed()) {
                               MsgWrapper.showNotAuthorizedDialog();
                           }
                       }
                   } else {
                       ShowErrorMessageServerDown();
                       return null;
                   }
               } catch (Exception e) {
                   FirebaseCrashlytics.getInstance().recordException(e);
                   e.printStackTrace();
               }
           }
       }
       return vList;

}
    /**
     * Fetches all services for the logged-in user. Every failure path stores false under
     * "ServiceAvailabilityData", so the saved flag tracks whether the last fetch failed. Nothing
     * here ever writes true.
     */
    public static ServiceAvailabilityResponse getAllServicesAvailability() {
        User user = MainApplication.getLoginUser();
        ServiceAvailabilityResponse vList = null;
        if (user != null) {
            if (MainApplication.getLoginUser().getAccess_token() != null) {
                try {
                    String path = "get-services";
                    String url = FULL_PATH + path;
                    FormBody.Builder formBody = new FormBody.Builder()
                            .add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1");
formBody.add("company_id",Constants.COMPANY_ID);
                    Request request = new Request.Builder()
                            .url(url)
                            .post(formBody.build())
                            .build();

                    String responseBody = "";
                    try {
                        // As in getCallOutFee, a throw here is dropped and leaves an empty body.
                        // That leads to the server-down message and a false flag.
                        Response response = MainApplication.client.newCall(request).execute();

                        Log.i("RequestWrapper", "Request: " + request);
                        if (response.body() != null)
                            responseBody = response.body().string();
                        Log.i("RequestWrapper", "response: get-services " + responseBody);
                        String requestParameter = requestBodyToString(request);
                        sendWebServiceError(responseBody, requestParameter, url);
                    } catch (Exception e) {
                    }
                    responseBody = Utils.fixResponseObjects(responseBody);
                    if (responseBody != null && !responseBody.isEmpty()) {
                        vList = MainApplication.gson.fromJson(responseBody, ServiceAvailabilityResponse.class);
                        if (vList == null) {
                            ShowErrorMessageServerDown();
                            SharedPreferenceConstant.setSharedPreferenceWebService("ServiceAvailabilityData", false);
                            return null;
                        } else {
                            if (!vList.getAuthrezed()) {
                                MsgWrapper.showNotAuthorizedDialog();
                            }
                        }
                    } else {
                        ShowErrorMessageServerDown();
                        SharedPreferenceConstant.setSharedPreferenceWebService("ServiceAvailabilityData", false);
                        return null;
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    SharedPreferenceConstant.setSharedPreferenceWebService("ServiceAvailabilityData", false);
                }
            }
        }
        return vList;

    }

    /**
     * Posts one service id for the logged-in user. When offline it shows the offline message and
     * returns null without making a request. No user or token check is made, so a missing user
     * throws into the catch and also yields null.
     */
    public static ServicesAvailabilityAddDeleteResponse sendAvailabilityData(int serviceId) {
        String responseBody = "";
        ServicesAvailabilityAddDeleteResponse vList = null;
        try {
            String path = "contractor-service-cities-availablitiy";
            String url = FULL_PATH + path;
            if (MainApplication.isConnected) {
                FormBody.Builder formBody = new FormBody.Builder()
                        .add("access_token", MainApplication.getLoginUser().getAccess_token()).add("service_id", serviceId + "").add("os", "android").add("s3", "1").add("new_number_format", "1");

                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody.build())
                        .build();


                Log.i("RequestWrapper", "Request: " + request);
                // This call is not wrapped in an inner try. Network failures go straight to the
                // outer catch, which records them to Crashlytics without showing a server-down
                // message.
                Response response = MainApplication.client.newCall(request).execute();

                if (response.body() != null)
                    responseBody = response.body().string();
                Log.i("RequestWrapper", "response: contractor-service-cities-availablitiy " + responseBody);
                String requestParameter = requestBodyToString(request);
                sendWebServiceError(responseBody, requestParameter, url);

                responseBody = Utils.fixResponseObjects(responseBody);
                if (responseBody != null && !responseBody.isEmpty()) {
                    vList = MainApplication.gson.fromJson(responseBody, ServicesAvailabilityAddDeleteResponse.class);
                    if (vList == null) {
                        ShowErrorMessageServerDown();
                        return null;
                    } else {
                        if (!vList.getAuthrezed()) {
                            MsgWrapper.showNotAuthorizedDialog();
                        }
                    }

                } else {
                    ShowErrorMessageServerDown();
                    return null;
                }
            } else {
                MsgWrapper.MsgInternetIsOffline();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
        return vList;
    }
    /**
     * The caller builds the form body, and this method appends the token and the common flags.
     * Reusing the same builder in a second call adds those fields a second time.
     */
    public static EmailResponse getEmailContent(FormBody.Builder formBody) {
        String path = "get-email-content";
        String url = FULL_PATH + path;
        EmailResponse customerInfoResponse = null;
        if (MainApplication.isConnected) {
            try {
                formBody.add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1");

                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody.build())
                        .build();

                Response response = MainApplication.client.newCall(request).execute();
                Log.i("RequestWrapper", "Request: " + request);

                String responseBody = "";
                if (response.body() != null)
                    responseBody = response.body().string();
                Log.i("RequestWrapper", "response: get-email-content " + responseBody);

                String requestParameter = requestBodyToString(request);
                sendWebServiceError(responseBody, requestParameter, url);

                // The body is parsed as is, with no Utils.fixResponseObjects step, unlike the
                // lookup methods above.
                if (responseBody != null && !responseBody.isEmpty()) {
                    customerInfoResponse = MainApplication.gson.fromJson(responseBody, EmailResponse.class);
                    if (customerInfoResponse == null) {
                        ShowErrorMessageServerDown();
                        return null;
                    } else {
                        if (!customerInfoResponse.getAuthrezed()) {
                            MsgWrapper.showNotAuthorizedDialog();
                        }
                    }
                } else {
                    ShowErrorMessageServerDown();
                    return null;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                e.printStackTrace();
            }
        } else {
            MsgWrapper.MsgInternetIsOffline();
        }
        return customerInfoResponse;
    }
    /**
     * Same flow as getEmailContent: offline shows the message and returns null, and an empty or
     * unparseable body shows the server-down message and returns null.
     */
    public static MsgResponse emailPhotosToCustomer(FormBody.Builder formBody) {
        String path = "contractor/email-photos-to-customer";
        String url = FULL_PATH + path;
        MsgResponse responceMsg = null;
        if (MainApplication.isConnected) {
            try {
                formBody.add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1");

                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody.build())
                        .build();

                Log.i("RequestWrapper", "Request: " + request);

                Response response = MainApplication.client.newCall(request).execute();

                String responseBody = "";
                if (response.body() != null)
                    responseBody = response.body().string();
                Log.i("RequestWrapper", "response: contractor/email-photos-to-customer " + responseBody);

                String requestParameter = requestBodyToString(request);
                sendWebServiceError(responseBody, requestParameter, url);
                if (responseBody != null && !responseBody.isEmpty()) {
                    responceMsg = MainApplication.gson.fromJson(responseBody, MsgResponse.class);
                    if (responceMsg == null) {
                        ShowErrorMessageServerDown();
                        return null;
                    } else {
                        if (!responceMsg.getAuthrezed()) {
                            MsgWrapper.showNotAuthorizedDialog();
                        }
                    }
                } else {
                    ShowErrorMessageServerDown();
                    return null;
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                e.printStackTrace();

            }
        } else {
            MsgWrapper.MsgInternetIsOffline();
        }
        return responceMsg;
    }

    /**
     * Same flow as emailPhotosToCustomer, posting to the SMS endpoint. The builder is supplied by
     * the caller and gets the token and flags appended.
     */
    public static MsgResponse sendSMSToCustomer(FormBody.Builder formBody) {
        String path = "contractor/send-sms-to-customer";
        String url = FULL_PATH + path;
        MsgResponse responceMsg = null;
        if (MainApplication.isConnected) {
            try {
                formBody.add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1");

                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody.build())
                        .build();


                Log.i("RequestWrapper", "Request: " + request);
                Response response = MainApplication.client.newCall(request).execute();

                String responseBody = "";
                if (response.body() != null)
                    responseBody = response.body().string();
                Log.i("RequestWrapper", "response: contractor/send-sms-to-customer " + responseBody);
                String requestParameter = requestBodyToString(request);
                sendWebServiceError(responseBody, requestParameter, url);
                if (responseBody != null && !responseBody.isEmpty()) {
                    responceMsg = MainApplication.gson.fromJson(responseBody, MsgResponse.class);
                    if (responceMsg == null) {
                        ShowErrorMessageServerDown();
                        return null;
                    } else {
                        if (!responceMsg.getAuthrezed()) {
                            MsgWrapper.showNotAuthorizedDialog();
                        }
                    }
                } else {
                    ShowErrorMessageServerDown();
                    return null;
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                e.printStackTrace();

            }
        } else {
            MsgWrapper.MsgInternetIsOffline();
        }
        return responceMsg;

    }
    /**
     * Same flow as getEmailContent, but the reply is read as a MsgResponse.
     */
    public static MsgResponse sendEmailContent(FormBody.Builder formBody) {
        String path = "send-email-from-app";
        String url = FULL_PATH + path;
        MsgResponse responceMsg = null;
        if (MainApplication.isConnected) {
            try {
                formBody.add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1");

                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody.build())
                        .build();


                Log.i("RequestWrapper", "Request: " + request);
                Response response = MainApplication.client.newCall(request).execute();

                String responseBody = "";
                if (response.body() != null)
                    responseBody = response.body().string();
                Log.i("RequestWrapper", "response: send-email-from-app " + responseBody);
                String requestParameter = requestBodyToString(request);
                sendWebServiceError(responseBody, requestParameter, url);
                if (responseBody != null && !responseBody.isEmpty()) {
                    responceMsg = MainApplication.gson.fromJson(responseBody, MsgResponse.class);
                    if (responceMsg == null) {
                        ShowErrorMessageServerDown();
                        return null;
                    } else {
                        if (!responceMsg.getAuthrezed()) {
                            MsgWrapper.showNotAuthorizedDialog();
                        }
                    }
                } else {
                    ShowErrorMessageServerDown();
                    return null;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                e.printStackTrace();
            }
        } else {
            MsgWrapper.MsgInternetIsOffline();
        }
        return responceMsg;
    }
    /**
     * This is the only request here that sends no access_token, so it works without a logged-in
     * user. It also skips the authorization dialog. When offline it uses the no-connection message
     * instead of the offline one.
     */
    public static MsgResponse sendEmailToCompany(FormBody.Builder formBody) {
        String path = "send-email-to-company-enquiries-email";
        String url = FULL_PATH + path;
        MsgResponse responceMsg = null;
        if (MainApplication.isConnected) {
            try {
                formBody.add("os", "android").add("s3", "1").add("new_number_format", "1");

                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody.build())
                        .build();


                Log.i("RequestWrapper", "Request: " + request);
                Response response = MainApplication.client.newCall(request).execute();

                String responseBody = "";
                if (response.body() != null)
                    responseBody = response.body().string();
                Log.i("RequestWrapper", "response: send-email-to-company-enquiries-email " + responseBody);

                String requestParameter = requestBodyToString(request);
                sendWebServiceError(responseBody, requestParameter, url);
                if (responseBody != null && !responseBody.isEmpty()) {
                    responceMsg = MainApplication.gson.fromJson(responseBody, MsgResponse.class);
                    if (responceMsg == null) {
                        ShowErrorMessageServerDown();
                        return null;
                    }
                } else {
                    ShowErrorMessageServerDown();
                    return null;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                e.printStackTrace();
            }

        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
        return responceMsg;
    }

    /**
     * Synchronized on the class, so concurrent read updates are sent one at a time. It is the only
     * synchronized method here. It makes no connectivity check and never shows the server-down
     * message, so failures only return null.
     */
    public synchronized static NotificationSeenReadResponse sendReadNotification(FormBody.Builder formBody) {
        NotificationSeenReadResponse vList = null;
        try {
            String path = "ios-update-notification-read";
            String url = FULL_PATH + path;

            formBody.add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1");

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody.build())
                    .build();


            Log.i("RequestWrapper", "Request: " + request);
            String responseBody = "";
            try {
                Response response = MainApplication.client.newCall(request).execute();
                if (response.body() != null)
                    responseBody = response.body().string();
                String requestParameter = requestBodyToString(request);
                sendWebServiceError(responseBody, requestParameter, url);
            } catch (Exception e) {
            }
            // This log runs even after a failed call, then showing an empty body.
            Log.i("RequestWrapper", "response: ios-update-notification-read   " + responseBody);
            responseBody = Utils.fixResponseObjects(responseBody);
            if (responseBody != null && !responseBody.isEmpty()) {
                vList = MainApplication.gson.fromJson(responseBody, NotificationSeenReadResponse.class);
                if (vList == null) {
                    return null;
                } else {
                    if (!vList.getAuthrezed()) {
                        MsgWrapper.showNotAuthorizedDialog();
                    }
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
        return vList;
    }
    /**
     * Unlike the read variant, this is not synchronized and never calls sendWebServiceError.
     * Failures return null with no user-facing message.
     */
    public static NotificationSeenReadResponse sendSeenNotification() {
        NotificationSeenReadResponse vList = null;
        try {
            String path = "ios-update-notification-seen";
            String url = FULL_PATH + path;

            FormBody.Builder formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1");

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody.build())
                    .build();


            Log.i("RequestWrapper", "Request: " + request);
            String responseBody = "";
            try {
                Response response = MainApplication.client.newCall(request).execute();
                if (response.body() != null)
                    responseBody = response.body().string();
                Log.i("RequestWrapper", "response: ios-update-notification-seen  " + responseBody);
            } catch (Exception e) {
            }
            responseBody = Utils.fixResponseObjects(responseBody);
            if (responseBody != null && !responseBody.isEmpty()) {
                vList = MainApplication.gson.fromJson(responseBody, NotificationSeenReadResponse.class);
                if (vList == null) {
                    return null;
                } else {
                    if (!vList.getAuthrezed()) {
                        MsgWrapper.showNotAuthorizedDialog();
                    }
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
        return vList;
    }

    /**
     * Downloads image tags and saves each one as a new ImageTag row. A call with no user or token
     * does nothing, leaving the "image-tags" flag untouched.
     */
    public static void saveImageTags() {
        try {
            if (MainApplication.getLoginUser() != null) {
                if (MainApplication.getLoginUser().getAccess_token() != null) {
                    String path = "get-image-tags";
                    String url = FULL_PATH + path;


                    FormBody.Builder formBody = new FormBody.Builder()
                            .add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1").add("updated_tags", "1");

                    Request request = new Request.Builder()
                            .url(url)
                            .post(formBody.build())
                            .build();


                    String responseBody = "";
                    try {
                        Response response = MainApplication.client.newCall(request).execute();
                        if (response.body() != null)
                            responseBody = response.body().string();
                        Log.i("RequestWrapper", "response: get-image-tags " + responseBody);

                        String requestParameter = requestBodyToString(request);
                        sendWebServiceError(responseBody, requestParameter, url);
                    } catch (Exception e) {
                    }

                    // The body is parsed without the fixResponseObjects cleanup used by the lookup
                    // methods.
                    if (responseBody != null && !responseBody.isEmpty()) {
                        GetTagsResponse vList = MainApplication.gson.fromJson(responseBody, GetTagsResponse.class);
                        // A parsed reply without a tag list writes neither flag value, so a
                        // previous true can remain.
                        if (vList != null && vList.getImageTags() != null) {

                            List<ImageTag> imageTagList = vList.getImageTags();
                            for (int i = 0; i < imageTagList.size(); i++) {
                                // A fresh ImageTag is built and saved for every entry instead of
                                // saving the parsed object. Calling this twice saves the list
                                // twice unless save() merges on the tag id.
                                ImageTag imageTag = new ImageTag();
                                imageTag.setActualImageTagId(imageTagList.get(i).getActualImageTagId());
                                imageTag.setIamgeTagName(imageTagList.get(i).getIamgeTagName());
                                imageTag.save();
                            }
                            SharedPreferenceConstant.setSharedPreferenceWebService("image-tags", true);
                        }
                    } else {
                        ShowErrorMessageServerDown();
                        SharedPreferenceConstant.setSharedPreferenceWebService("image-tags", false);
                    }
                }
            }

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
            SharedPreferenceConstant.setSharedPreferenceWebService("image-tags", false);
        }
    }
    /**
     * Same download as saveImageTags, but with no login check. The call is not wrapped in an inner
     * try, so a missing user or network error goes to the catch, which stores false.
     */
    public static void saveImageTagsForImagesDetails() {
        try {
            String path = "get-image-tags";
            String url = FULL_PATH + path;


            FormBody.Builder formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token()).add("updated_tags", "1").add("os", "android").add("s3", "1").add("new_number_format", "1");

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody.build())
                    .build();


            Response response = MainApplication.client.newCall(request).execute();
            String responseBody = "";
            if (response.body() != null)
                responseBody = response.body().string();
            Log.i("RequestWrapper", "response: get-image-tags " + responseBody);
            String requestParameter = requestBodyToString(request);
            sendWebServiceError(responseBody, requestParameter, url);

            if (responseBody != null && !responseBody.isEmpty()) {
                GetTagsResponse vList = MainApplication.gson.fromJson(responseBody, GetTagsResponse.class);
                // Only the response object is checked. A reply with no tag list makes size()
                // throw, and the catch then stores false.
                if (vList!= null) {

                    List<ImageTag> imageTagList = vList.getImageTags();
                    for (int i = 0; i < imageTagList.size(); i++) {
                        ImageTag imageTag = new ImageTag();
                        imageTag.setActualImageTagId(imageTagList.get(i).getActualImageTagId());
                        imageTag.setIamgeTagName(imageTagList.get(i).getIamgeTagName());
                        imageTag.save();
                    }
                    SharedPreferenceConstant.setSharedPreferenceWebService("image-tags", true);
                }
            } else {
                ShowErrorMessageServerDown();
                SharedPreferenceConstant.setSharedPreferenceWebService("image-tags", false);
            }
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
            SharedPreferenceConstant.setSharedPreferenceWebService("image-tags", false);
        }
    }
    /**
     * Deletes one refund of a booking; both ids are sent as decimal strings.
     * return_merged_visits=1 is always sent. Any exception, including a missing login, is recorded
     * and returns null.
     */
    public static AddPaymentResponse removeRefunds(int booking_id, int refund_id) {
        String responseBody = "";
        AddPaymentResponse vList = null;
        try {
            String path = "delete-refund";
            String url = FULL_PATH + path;
            FormBody.Builder formBody = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token()).add("os", "android").add("s3", "1").add("new_number_format", "1").add("id", refund_id + "").add("booking_id", booking_id + "").add("return_merged_visits", "1");

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody.build())
                    .build();


            Response response = MainApplication.client.newCall(request).execute();
            // The request is logged only after execute() returns, so a failed call leaves no
            // request line in the log.
            Log.i("RequestWrapper", "Request: " + request);
            if (response.body() != null)
                responseBody = response.body().string();
            Log.i("RequestWrapper", "response: delete-refund " + responseBody);
            String requestParameter = requestBodyToString(request);
            sendWebServiceError(responseBody, requestParameter, url);
            if (responseBody != null && !responseBody.isEmpty()) {
                vList = MainApplication.gson.fromJson(responseBody, AddPaymentResponse.class);
                if (vList == null) {
                    ShowErrorMessageServerDown();
                    return null;
                } else {
                    if (!vList.getAuthrezed()) {
                        MsgWrapper.showNotAuthorizedDialog();
                    }
                }

            } else {
                ShowErrorMessageServerDown();
                return null;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
        return vList;
    }

}
