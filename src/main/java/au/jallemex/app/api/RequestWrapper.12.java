package au.jallemex.app.api;
import android.util.Log;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.AddDiscussionResponse;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.api.respone.DeleteDiscussionResponse;
import au.jallemex.app.api.respone.DiscussionByContractorResponse;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.bookingDetails.AddEditScheduledVisitResponse;
import au.jallemex.app.api.respone.profile.AddEditInsuransResponse;
import au.jallemex.app.api.respone.profile.AddEditLicenceResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.utils.CustomerUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

public class RequestWrapper {


    public static String FULL_PATH = String.format("%s://%s/%s/", PROTOCOL, "admin.backend.example", "webservice");




    /**
     * Posts a customer message on a booking discussion, either text or audio. Blocks on the
     * network, so it must run off the Android main thread. Returns null when the body is empty,
     * and also when the parse or the call throws.
     */
    public static AddDiscussionResponse addDiscussionCustomer(int id ,int customerID, String accessToken,
                                                              BookingDiscussionResultObject bookingDiscussion, JSONArray filesPath, String type, JSONArray audioPath) {
        String responseString="";
        String urlAddAnswerRequest = FULL_PATH + "add-discussion";
        AddDiscussionResponse addDiscussionResponse = null;
        try {

            // Fixed flags sent with every customer discussion post. "new_number_format" and "s3"
            // go as the literal "1", as in the other endpoints here.
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("id", id+"")
                    .add("type", type)
                    .add("user_role", "customer")
                    .add("access_token", accessToken)
                    .add("customer_id", customerID+"")
                    .add("os","android")
                    .add("s3", "1")
                    .add("new_number_format", "1");

            // A null audioPath selects a text post. Any non-null array, even an empty one, selects
            // an audio post and the text message is not sent.
            if (audioPath == null) {
                // String concatenation turns a null result into the literal text "null", so the
                // field is always present.
                formBuilder.add("discussion", ""+ CustomerUtils.fixRequestObjects(bookingDiscussion.getUser_message()));
                // The array is sent as its JSON text, e.g. ["a.jpg","b.jpg"]. A null filesPath is
                // sent as the text "null".
                formBuilder.add("files_path", ""+filesPath);
            }
            else {
                // An audio post still sends a discussion field, filled with a single space rather
                // than the user's text.
                formBuilder.add("discussion", " ");
                formBuilder.add("is_audio", "1");
                // Audio files travel in the same files_path field as attachments; is_audio tells
                // the two apart.
                formBuilder.add("files_path", "" + audioPath);
            }

            FormBody body = formBuilder.build();
            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();
            // The logged line holds the access token in plain text, since it is part of the form
            // body.
            Log.i("RequestWrapper", "request "+ request +"\n "+requestBodyToString(request));
            // execute() is synchronous and throws IOException on network failure. The outer catch
            // records that and the method returns null.
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                // A response body can be read only once. Every later step uses this string, never
                // the Response.
                responseString = response.body().string();

            }

            // Reports the raw response together with the request body and URL, before any parsing.
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);


            Log.i("RequestWrapper", " responseString: Customer add-discussion" + responseString);

            // Parsing runs before the empty check. Gson yields null for an empty string, so an
            // empty body falls through to the return below rather than throwing.
            addDiscussionResponse = MainApplication.gson.fromJson(responseString, AddDiscussionResponse.class);
            // An empty body is treated as the server being down. The user sees that message and
            // the caller gets null.
            if(responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;

            }

        } catch (Exception ex) {
            // Every failure, including a malformed JSON body, is recorded and swallowed. The
            // caller sees only null.
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return addDiscussionResponse;
    }


    /**
     * Deletes a discussion entry. The caller fills the builder with the entry's fields, and this
     * method appends the token and flags. Builders only append, so passing the same builder twice
     * would send duplicate fields.
     */
    public static DeleteDiscussionResponse deleteDiscussion(FormBody.Builder formBuilder) {
        String responseString = "";
        String urlAddAnswerRequest = FULL_PATH + "delete-discussion";
        DeleteDiscussionResponse deleteDiscussionResponse=null;
        try {
            // Throws NullPointerException when no user is logged in. The catch turns that into a
            // null return without any dialog.
            formBuilder.add("access_token", MainApplication.getLoginUser().getAccess_token());
            formBuilder.add("os", "android").add("s3","1");
            FormBody body = formBuilder.build();
            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();

            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            Log.i("RequestWrapper", "Request: " + request +"\n "+requestBodyToString(request));
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);
            // The body is normalised before parsing. An empty or unparsable result reaches the
            // null check below.
            responseString=Utils.fixResponseObjects(responseString);
            Log.i("RequestWrapper", "responseString delete-discussion " + responseString);

            deleteDiscussionResponse = MainApplication.gson.fromJson(responseString, DeleteDiscussionResponse.class);
            // Null here covers an empty body. The server-down message is shown and the caller gets
            // null.
            if (deleteDiscussionResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

            // An unauthorised reply is still returned to the caller after the dialog, so callers
            // must check the flag themselves.
            if (!deleteDiscussionResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return deleteDiscussionResponse;
    }



    /**
     * Loads all discussions for the logged-in contractor. Returns null when nobody is logged in,
     * and then no message is shown.
     */
    public static DiscussionByContractorResponse getAllDiscussionByContractor() {
        String responseString = "";
        String urlAddAnswerRequest = FULL_PATH + "get-all-discussion-by-contractor";
        DiscussionByContractorResponse getAllDiscussionByContractorResponse=null;

        try {
            if(MainApplication.getLoginUser()!=null) {

                FormBody body = new FormBody.Builder()
                        .add("access_token", MainApplication.getLoginUser().getAccess_token())
                        .add("os", "android").add("s3", "1")
                        .add("new_number_format", "1")
                        .build();
                Request request = new Request.Builder()
                        .url(urlAddAnswerRequest)
                        .post(body)
                        .build();
                Log.i("RequestWrapper", "request"+ request + "\n " + requestBodyToString(request));

                // Network errors are swallowed here on purpose. responseString stays empty, and
                // the check below turns that into the server-down message instead of a crash
                // report.
                try {
                    final Response response = MainApplication.client.newCall(request).execute();
                    if (response.body() != null) {
                        responseString = response.body().string();
                    }
                    sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);

                } catch (Exception ignore) {
                }
                Log.i("RequestWrapper", "responseString get-all-discussion-by-contractor " + responseString);
                // The empty check runs before parsing, so a failed call never reaches Gson.
                if (responseString.isEmpty()) {
                    ShowErrorMessageServerDown();
                    return null;
                }


                getAllDiscussionByContractorResponse= MainApplication.gson.fromJson(responseString, DiscussionByContractorResponse.class);

                if(getAllDiscussionByContractorResponse==null) {
                    ShowErrorMessageServerDown();
                    return null;
                }

                // An unauthorised reply shows the dialog and is still returned.
                if(!getAllDiscussionByContractorResponse.isAuthrezed()) {
                    MsgWrapper.showNotAuthorizedDialog();
                }

            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return getAllDiscussionByContractorResponse;
    }


    /**
     * Tells the customer the contractor's estimated arrival for a booking. "offline" is sent as
     * given, so the caller supplies the 0 or 1 the server expects.
     */
    public static MsgResponse postContractorLocationToCustomer(int bookingId, String  msgType, String  time, int offline, boolean isBase, int visitId) {
        String responseString = "";
        String urlAddAnswerRequest = FULL_PATH + "inform-customer-contractor-location";
        MsgResponse postContractorLocationObj = null;
        try {

            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("booking_id", "" + bookingId)
                    .add("msg_type", "" + msgType)
                    .add("estimated_time_arrival", "" + time)
                    .add("offline_sms", "" + offline)
                    .add("os", "android")
                    .add("s3", "1")
                    .add("new_number_format", "1");
            // A base booking always sends visit_id 0, whatever visitId holds. Only non-base calls
            // use visitId. For example, (isBase=false, visitId=42) sends is_base=0 and
            // visit_id=42.
            if (isBase) {
                formBuilder.add("is_base", "1");
                formBuilder.add("visit_id", "0");
            }
            else {
                formBuilder.add("is_base", "0");
                formBuilder.add("visit_id", ""+ visitId);
            }

            FormBody body = formBuilder.build();
            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "request"+ request + "\n " + requestBodyToString(request));


            // As in the discussion list, transport errors leave responseString empty and surface
            // as the server-down message rather than an exception.
            try {
                final Response response = MainApplication.client.newCall(request).execute();
                if (response.body() != null) {
                    responseString = response.body().string();
                }
                sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);

            } catch (Exception ignore) {
            }
            Log.i("RequestWrapper", "responseString inform-customer-contractor-location " + responseString);
            if (responseString.isEmpty()) {
                ShowErrorMessageServerDown();
                return null;
            }

            // This reply has no authorisation check, unlike most endpoints in this class.
            postContractorLocationObj= MainApplication.gson.fromJson(responseString, MsgResponse.class);
            if(postContractorLocationObj==null) {
                ShowErrorMessageServerDown();
                return null;
            }

        }  catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return postContractorLocationObj;
    }


    /**
     * Saves business details from the caller's builder with the token and flags appended. The
     * builder is consumed, so a fresh one is needed per call.
     */
    public static MsgTypeResponse EditBusinessInfo(FormBody.Builder formBuilder) {
        MsgTypeResponse editBusinessInfoResponse = null;
        try {
            String responseString = "";
            String urlAddAnswerRequest = FULL_PATH + "edit-business-info";
            FormBody body = formBuilder
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3","1")
                    .add("new_number_format", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            Log.i("RequestWrapper", "Response edit-business-info "+responseString);
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);
            // Normalised before parsing, like the other edit endpoints. An empty reply ends as
            // null through the check below.
            responseString = Utils.fixResponseObjects(responseString);


            editBusinessInfoResponse = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);
            if (editBusinessInfoResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

            if (!editBusinessInfoResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return editBusinessInfoResponse;
    }

    /**
     * Saves bank details. The form body, including the token, is written to the log.
     */
    public static MsgTypeResponse EditBankInfo(FormBody.Builder formBuilder) {
        MsgTypeResponse editBankInfoResponse=null;
        String responseString="";
        try {
            String urlAddAnswerRequest = FULL_PATH + "edit-bank-info";
            FormBody body = formBuilder
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3", "1")
                    .add("new_number_format", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();
            // Sends before logging, so a network failure skips the request log line entirely.
            Response response = MainApplication.client.newCall(request).execute();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            if (response.body() != null) {
                responseString = response.body().string();
            }

            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);

            Log.i("RequestWrapper", "Response edit-bank-info "+responseString);
            responseString = Utils.fixResponseObjects(responseString);
            editBankInfoResponse = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);
            if (editBankInfoResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!editBankInfoResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return editBankInfoResponse;
    }

    /**
     * Adds or edits a licence. Unlike the business and bank edits, "new_number_format" is not
     * appended here.
     */
    public static AddEditLicenceResponse addEditContractorLicence(FormBody.Builder formBuilder) {
        AddEditLicenceResponse addEditLicenceResponse = null;

        try {
            String responseString = "";
            String urlAddAnswerRequest = FULL_PATH + "add-edit-contractor-licence";
            formBuilder .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3","1");
            FormBody body = formBuilder.build();

            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                responseString = response.body().string();

            }
            Log.i("RequestWrapper", "Response add-edit-contractor-licence "+ responseString);
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);
            responseString = Utils.fixResponseObjects(responseString);

            addEditLicenceResponse = MainApplication.gson.fromJson(responseString, AddEditLicenceResponse.class);
            if (addEditLicenceResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!addEditLicenceResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return addEditLicenceResponse;
    }


    /**
     * Adds or edits an insurance record. It uses the same appended flags as the licence call,
     * without "new_number_format".
     */
    public static AddEditInsuransResponse addEditContractorInsurance(FormBody.Builder formBuilder) {
        AddEditInsuransResponse addEditInsuranceResponse = null;
        try {
            String responseString = "";
            String urlAddAnswerRequest = FULL_PATH + "add-edit-contractor-insurance";
            FormBody body = formBuilder .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3","1")
                    .build();
            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);


            Log.i("RequestWrapper", "Response add-edit-contractor-insurance "+responseString);
            responseString = Utils.fixResponseObjects(responseString);

            addEditInsuranceResponse = MainApplication.gson.fromJson(responseString, AddEditInsuransResponse.class);


            if (addEditInsuranceResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!addEditInsuranceResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return addEditInsuranceResponse;
    }



    /**
     * Deletes one licence by id. The id is sent as its decimal text, e.g. 17 becomes "17".
     */
    public static MsgTypeResponse deleteContractorLicence(int licenceId) {
        String responseString="";
        MsgTypeResponse deleteLicenceResponse=null;
        try {
            String urlAddAnswerRequest = FULL_PATH + "delete-licence";

            FormBody body = new FormBody.Builder().add("licence_id", ""+licenceId)
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3", "1")
                    .add("new_number_format","1")
                    .build();

            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            Log.i("RequestWrapper", "Response delete-licence "+responseString);
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);

            responseString = Utils.fixResponseObjects(responseString);


            deleteLicenceResponse = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);
            if (deleteLicenceResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!deleteLicenceResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return deleteLicenceResponse;
    }



    /**
     * Changes who can see a discussion entry. The caller's builder carries the entry and its
     * visibility settings.
     */
    public static MsgTypeResponse editDiscussionVisibility(FormBody.Builder formBuilder) {
        MsgTypeResponse editVisibilityResponse = null;
        String responseString = "";
        try {

            String urlAddAnswerRequest = FULL_PATH + "edit-discussion-visibility";

            FormBody body = formBuilder .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3", "1")
                    .add("new_number_format","1")
                    .build();

            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request +"\n "+requestBodyToString(request));
            Response response = MainApplication.client.newCall(request).execute();
            if (response.body() != null) {
                responseString = response.body().string();
            }
            Log.i("RequestWrapper", "Response edit-discussion-visibility "+responseString);

            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);

            responseString = Utils.fixResponseObjects(responseString);

            editVisibilityResponse = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);
            if (editVisibilityResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!editVisibilityResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }


        }catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            }

        return editVisibilityResponse;
    }


    /**
     * Sends already-uploaded photo paths as JSON text, e.g. ["p.jpg"]. A null array is sent as
     * "null".
     */
    public static MsgTypeResponse uploadContractorPhoto(JSONArray filesPath) {
        MsgTypeResponse uploadContractorPhotoResponse = null;
        String responseString = "";
        try {

            String urlAddAnswerRequest = FULL_PATH + "upload-contractor-photo";

            FormBody body = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3", "1")
                    .add("files_path", ""+filesPath)
                    .build();

            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                responseString = response.body().string();
            }
            Log.i("RequestWrapper", "Response upload-contractor-photo "+responseString);
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);

            // Unlike most calls here, the empty body is checked before parsing and returns null at
            // once.
            if (responseString.isEmpty()) {
                sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);
                ShowErrorMessageServerDown();
                return null;
            }

            uploadContractorPhotoResponse = MainApplication.gson.fromJson(responseString, MsgTypeResponse.class);
            if (uploadContractorPhotoResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

            if (!uploadContractorPhotoResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
            // Any exception returns null here, even one thrown after a parse. The other methods
            // instead return whatever had been parsed by then.
            return null;
        }

        return uploadContractorPhotoResponse;
    }

    /**
     * Changes a complaint's status. "return_merged_visits" asks the server for the merged visit
     * list in the reply, as with the schedule calls below.
     */
    public static MsgResponse changeComplaintStatus(FormBody.Builder formBuilder) {
        MsgResponse changeComplaintStatusResponse = null;
        try {

            String responseString = "";
            String urlAddAnswerRequest = FULL_PATH + "change-complaint-status";
            FormBody body = formBuilder
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3", "1").add("new_number_format","1").add("return_merged_visits", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();

            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                responseString = response.body().string();
            }
            Log.i("RequestWrapper", "Response change-complaint-status "+responseString);
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);
            responseString = Utils.fixResponseObjects(responseString);

            changeComplaintStatusResponse = MainApplication.gson.fromJson(responseString, MsgResponse.class);
            if (changeComplaintStatusResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }

            // An unauthorised reply shows the dialog and is still returned.
            if (!changeComplaintStatusResponse.getAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return changeComplaintStatusResponse;
    }


    /**
     * Schedules a visit for a complaint. It uses the same appended flags as add-scheduled-visit
     * and edit-scheduled-visit, and the same response type.
     */
    public static AddEditScheduledVisitResponse addScheduleForComplaint(FormBody.Builder formBuilder) {
        AddEditScheduledVisitResponse addScheduledVisitResponse = null;
        try {
            String responseString = "";
            String urlAddAnswerRequest = FULL_PATH + "add-schedule-for-complaint";
            FormBody body = formBuilder .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3", "1").add("new_number_format","1").add("return_merged_visits", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();

            // The body text is built once for the log. The error report below builds it again from
            // the same request.
            String requestBody = requestBodyToString(request);
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBody);
            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                responseString = response.body().string();
            }

            Log.i("RequestWrapper", "Response add-schedule-for-complaint "+ responseString);
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);
            responseString = Utils.fixResponseObjects(responseString);

            addScheduledVisitResponse = MainApplication.gson.fromJson(responseString, AddEditScheduledVisitResponse.class);
            if (addScheduledVisitResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!addScheduledVisitResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return addScheduledVisitResponse;
    }

    /**
     * Adds a scheduled visit from the caller's builder. The returned response may carry the merged
     * visits requested by the flag.
     */
    public static AddEditScheduledVisitResponse addScheduledVisit(FormBody.Builder formBuilder) {
        AddEditScheduledVisitResponse addScheduledVisitResponse = null;
        try {
            String responseString = "";
            String urlAddAnswerRequest = FULL_PATH + "add-scheduled-visit";
            FormBody body = formBuilder .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3", "1").add("new_number_format","1").add("return_merged_visits", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();

            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);

            Log.i("RequestWrapper", "Response add-scheduled-visit "+responseString);
            responseString = Utils.fixResponseObjects(responseString);

            addScheduledVisitResponse = MainApplication.gson.fromJson(responseString, AddEditScheduledVisitResponse.class);
            if (addScheduledVisitResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!addScheduledVisitResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return addScheduledVisitResponse;
    }


    /**
     * Edits a scheduled visit. The caller's builder must identify the visit, because this method
     * appends only the token and flags.
     */
    public static AddEditScheduledVisitResponse editScheduledVisit(FormBody.Builder formBuilder) {
        AddEditScheduledVisitResponse editScheduledVisitResponse = null;
        try {
            String responseString = "";
            String urlAddAnswerRequest = FULL_PATH + "edit-scheduled-visit";
            FormBody body = formBuilder .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android").add("s3", "1").add("new_number_format","1").add("return_merged_visits", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(urlAddAnswerRequest)
                    .post(body)
                    .build();
            Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));

            Response response = MainApplication.client.newCall(request).execute();

            if (response.body() != null) {
                responseString = response.body().string();
            }
            sendWebServiceError(responseString,requestBodyToString(request),urlAddAnswerRequest);

            Log.i("RequestWrapper", "Response edit-scheduled-visit "+responseString);
            responseString = Utils.fixResponseObjects(responseString);

            editScheduledVisitResponse = MainApplication.gson.fromJson(responseString, AddEditScheduledVisitResponse.class);
            if (editScheduledVisitResponse == null) {
                ShowErrorMessageServerDown();
                return null;
            }
            if (!editScheduledVisitResponse.isAuthrezed()) {
                MsgWrapper.showNotAuthorizedDialog();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return editScheduledVisitResponse;
    }

}
