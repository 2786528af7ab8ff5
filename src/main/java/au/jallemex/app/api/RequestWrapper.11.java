package au.jallemex.app.api;
import android.util.Log;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.AddContractorDiscussion;
import au.jallemex.app.api.respone.AddDiscussionResponse;
import au.jallemex.app.api.respone.AddReplyBookingDiscussion;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.api.respone.ContractorDiscussionResponse;
import au.jallemex.app.api.respone.DateSettingResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorDiscussion;
import au.jallemex.customer.utils.CustomerUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

public class RequestWrapper {
	/**
	 * Every endpoint URL is this base plus a bare path segment, so the base must keep its trailing
	 * slash.
	 */
	public static String FULL_PATH = String.format("%s://%s/%s/", RequestWrapper.PROTOCOL, "admin.backend.example", "webservice");

	/**
	 * Marks a discussion's comments as seen. The request is fire-and-forget: nothing is returned,
	 * and failures are only recorded and shown as a server-down message.
	 */
	public static void changeCommentSeenFlag(String type, String discussion_id) {
		try {

			// With no logged-in user or no token, no request is sent and nothing is reported.
			if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getAccess_token() != null) {

				String url = null;
				FormBody formBody = null;

				url = FULL_PATH + "change-comment-seen-flag";
				formBody = new FormBody.Builder()
						.add("access_token", MainApplication.getLoginUser().getAccess_token())
						.add("os", "android")
						.add("s3", "1").add("discussion_id", discussion_id)
						.add("type", type)
						.build();

				Request request = new Request.Builder().url(url).post(formBody).build();

				// execute() blocks until the server answers, so this and every other method here
				// must run off the Android main thread or the platform throws
				// NetworkOnMainThreadException.
				Response execute = MainApplication.client.newCall(request).execute();
				Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
				// A response body can be read only once, so it is read into a string here and only
				// that string is used afterwards.
				String responseString = execute.body() != null ? execute.body().string() : "";
				responseString = Utils.fixResponseObjects(responseString);
				Log.i("RequestWrapper", "Response: change-comment-seen-flag " + responseString);
				if (responseString == null || responseString.isEmpty()) {
					ShowErrorMessageServerDown();
				}
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the company's date/time format settings. Returns null when there is no session, the
	 * body is empty, parsing gives null, or anything throws.
	 */
	public static DateSettingResponse getDateTimeSettings() {
		if (MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getAccess_token() == null) {
			return null;
		}

		String url = FULL_PATH + "get-settings-date-time-format";
		FormBody formBody = null;
		try {

			formBody = new FormBody.Builder()
					.add("access_token", MainApplication.getLoginUser().getAccess_token())
					.add("os", "android")
					.add("s3", "1")
					.add("new_number_format", "1")
					.add("company_id", Constants.COMPANY_ID)
					.build();
			Request request = new Request.Builder().url(url).post(formBody).build();

			String responseString = "";
			// Network failures are swallowed here so that responseString stays "" and the empty
			// check below turns them into the server-down message instead of the outer catch.
			try {
				Response execute = MainApplication.client.newCall(request).execute();
				Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
				responseString = execute.body() != null ? execute.body().string() : "";
				// The body is passed to sendWebServiceError before fixResponseObjects rewrites it,
				// so any reported error carries the server's raw text.
				sendWebServiceError(responseString, requestBodyToString(request), url);
			} catch (Exception e) {

			}

			responseString = Utils.fixResponseObjects(responseString);
			Log.i("RequestWrapper", "Response: get-settings-date-time-format " + responseString);
			if (responseString == null || responseString.isEmpty()) {
				ShowErrorMessageServerDown();
				return null;
			}

			DateSettingResponse dateSettingResponse = MainApplication.gson.fromJson(responseString, DateSettingResponse.class);

			if (dateSettingResponse == null) {
				ShowErrorMessageServerDown();
				return null;
			}

			return dateSettingResponse;


		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Loads one page of a discussion for the logged-in user. The id/type pair selects the
	 * discussion and page_number is sent as decimal text.
	 */
	public static BookingDiscussionResponse getDiscussionBookingByPageNumber(int id, String type, int page_number) {

		BookingDiscussionResponse item = null;

		String url = FULL_PATH + "get-all-discussion";
		FormBody formBody = null;

		try {
			formBody = new FormBody.Builder()
					.add("access_token", MainApplication.getLoginUser().getAccess_token())
					.add("id", "" + id)
					.add("type", type)
					.add("os", "android")
					.add("s3", "1")
					.add("new_number_format", "1")
					.add("page_number", "" + page_number)
					.build();
			Request request = new Request.Builder().url(url).post(formBody).build();

			String responseString = "";
			// A failed call leaves responseString as "". Gson returns null for empty input, so the
			// null check below shows the server-down message.
			try {
				Response execute = MainApplication.client.newCall(request).execute();
				Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
				responseString = execute.body() != null ? execute.body().string() : "";
				sendWebServiceError(responseString, requestBodyToString(request), url);
			} catch (Exception e) {

			}

			// Unlike the settings call, this body is parsed without fixResponseObjects.
			Log.i("RequestWrapper", "response: get-all-discussion " + responseString);

			item = MainApplication.gson.fromJson(responseString, BookingDiscussionResponse.class);

			if (item == null) {
				ShowErrorMessageServerDown();
				return null;
			}

			// An unauthorised result still reaches the caller after the dialog is shown, so
			// callers must check the flag themselves.
			if (!item.getAuthrezed()) {
				MsgWrapper.showNotAuthorizedDialog();
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * Posts a comment on an image of a booking. "" + user_message sends the text "null" rather
	 * than failing when the message is null.
	 */
	public static AddDiscussionResponse postDiscussionBooking(int booking_id, String user_message, String discussion_type, int image_id) {
		String url = null;
		FormBody formBody = null;
		url = FULL_PATH + "add-discussion";
		AddDiscussionResponse item = null;

		try {
			FormBody.Builder formBuilder = new FormBody.Builder()
					.add("access_token", MainApplication.getLoginUser().getAccess_token())
					.add("id", "" + booking_id)
					.add("image_id", "" + image_id)
					.add("type", discussion_type)
					.add("discussion", Utils.fixRequestObjects("" + user_message))
					.add("os", "android")
					.add("s3", "1")
					.add("new_number_format", "1");

			formBody = formBuilder.build();

			Request request = new Request.Builder()
					.url(url)
					.post(formBody)
					.build();

			// Here a network failure reaches the outer catch and the method returns null without
			// showing the server-down message.
			Response execute = MainApplication.client.newCall(request).execute();
			Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
			String responseString = execute.body() != null ? execute.body().string() : "";
			sendWebServiceError(responseString, requestBodyToString(request), url);
			Log.i("RequestWrapper", "response:  add-discussion " + responseString);

			item = MainApplication.gson.fromJson(responseString, AddDiscussionResponse.class);

			if (item == null) {
				ShowErrorMessageServerDown();
				return null;
			}

			if (!item.getAuthrezed()) {
				MsgWrapper.showNotAuthorizedDialog();
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Adds a contractor discussion message. A non-null files_paths_audio makes this an audio post:
	 * is_audio is set, the audio list goes under files_path, and user_message is not sent at all.
	 */
	public static AddContractorDiscussion addContractorDiscussion(ContractorDiscussion item, JSONArray files_path, JSONArray files_paths_audio) {
		String url = null;
		FormBody formBody = null;
		AddContractorDiscussion addContractorDiscussion = null;

		url = FULL_PATH + "add-contractor-discussion";
		try {
			FormBody.Builder formBuilder = new FormBody.Builder();
			formBuilder.add("access_token", MainApplication.getLoginUser().getAccess_token());

			formBuilder.add("os", "android")
					.add("s3", "1")
					.add("new_number_format", "1");


			String responseString = "";

			if (files_paths_audio == null) {
				formBuilder
						.add("user_message", "" + Utils.fixRequestObjects(item.getUser_message()))
						.add("files_path", "" + files_path);
			} else {
				formBuilder.add("is_audio", "1").add("files_path", "" + files_paths_audio);
			}
			formBody = formBuilder.build();
			Request request = new Request.Builder().url(url).post(formBody).build();

			Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
			Response execute = MainApplication.client.newCall(request).execute();
			responseString = execute.body() != null ? execute.body().string() : "";
			sendWebServiceError(responseString, requestBodyToString(request), url);
			responseString = Utils.fixResponseObjects(responseString);
			Log.i("RequestWrapper", " responseString add-contractor-discussion " + responseString);
			// Parsing happens before the empty check, and Gson gives null for "", so for an empty
			// body the empty check below returns first and the flag check is never reached on a
			// null object.
			addContractorDiscussion = MainApplication.gson.fromJson(responseString, AddContractorDiscussion.class);

			if (responseString == null || responseString.isEmpty()) {
				ShowErrorMessageServerDown();
				return null;
			}

			// An exception thrown here, for example from a parse error, is recorded and the method
			// then returns whatever was assigned, which may be null.
			if (!addContractorDiscussion.getAuthrezed()) {
				MsgWrapper.showNotAuthorizedDialog();
			}


		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
		return addContractorDiscussion;
	}

	/**
	 * Replies to a contractor discussion as a multipart form rather than a URL-encoded one. The
	 * files_path argument is not added to the request.
	 */
	public static AddContractorDiscussion addReplayContractorDiscussion(String user_message, ArrayList<String> files_path, String parent_id) {
		String url = null;
		AddContractorDiscussion addContractorDiscussion = null;
		url = FULL_PATH + "add-contractor-discussion";
		try {
			MultipartBody.Builder formBuilder = new MultipartBody.Builder()
					.setType(MultipartBody.FORM);
			formBuilder.addFormDataPart("access_token", MainApplication.getLoginUser().getAccess_token());

			String os = "android";
			formBuilder.addFormDataPart("os", os)
					.addFormDataPart("s3", "1")
					.addFormDataPart("new_number_format", "1")
			;

			// parent_id links the reply to its thread. addFormDataPart requires a non-null value,
			// so a null parent_id throws and ends in the catch with a null result.
			formBuilder.addFormDataPart("parent_id", parent_id);

			formBuilder.addFormDataPart("user_message", "" + Utils.fixRequestObjects(user_message));

			MultipartBody formBody = formBuilder.build();

			Request request = new Request.Builder().url(url).post(formBody).build();
			Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
			Response execute = MainApplication.client.newCall(request).execute();
			String responseString = execute.body() != null ? execute.body().string() : "";
			sendWebServiceError(responseString, requestBodyToString(request), url);
			responseString = Utils.fixResponseObjects(responseString);
			Log.i("RequestWrapper", " responseString add-contractor-discussion reply" + responseString);
			addContractorDiscussion = MainApplication.gson.fromJson(responseString, AddContractorDiscussion.class);

			if (responseString == null || responseString.isEmpty()) {
				ShowErrorMessageServerDown();
				return null;
			}

			if (!addContractorDiscussion.getAuthrezed()) {
				MsgWrapper.showNotAuthorizedDialog();
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
		return addContractorDiscussion;
	}

	/**
	 * Loads the discussion attached to an image for the logged-in user. Unlike the page variant,
	 * no new_number_format or page_number is sent.
	 */
	public static BookingDiscussionResponse getAllImageDiscussion(int id, String type) {
		BookingDiscussionResponse bookingDiscussionResponse = null;
		String url = null;
		url = FULL_PATH + "get-all-image-discussion";
		FormBody formBody = null;

		try {
			formBody = new FormBody.Builder()
					.add("access_token", MainApplication.getLoginUser().getAccess_token())
					.add("id", "" + id)
					.add("type", type)
					.add("os", "android")
					.add("s3", "1").build();

			Request request = new Request.Builder().url(url).post(formBody).build();
			Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
			Response execute = MainApplication.client.newCall(request).execute();
			String responseString = execute.body() != null ? execute.body().string() : "";
			sendWebServiceError(responseString, requestBodyToString(request), url);
			Log.i("RequestWrapper", "response: get-all-image-discussion " + responseString);
			bookingDiscussionResponse = MainApplication.gson.fromJson(responseString, BookingDiscussionResponse.class);

			if (bookingDiscussionResponse == null) {
				ShowErrorMessageServerDown();
				return null;
			}

			if (!bookingDiscussionResponse.getAuthrezed()) {
				MsgWrapper.showNotAuthorizedDialog();
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}

		return bookingDiscussionResponse;
	}

	/**
	 * Customer-side image discussion. It uses the caller's token and customer_id with
	 * user_role=customer rather than the logged-in user, and it shows no unauthorised dialog.
	 */
	public static BookingDiscussionResponse getAllImageDiscussionCustomer(int id, String type, int customer_id, String access_token) {
		BookingDiscussionResponse item = null;
		String url = null;
		FormBody formBody = null;

		url = FULL_PATH + "get-all-image-discussion";
		try {
			formBody = new FormBody.Builder()
					.add("access_token", access_token)
					.add("os", "android")
					.add("s3", "1")
					.add("customer_id", "" + customer_id)
					.add("user_role", "customer")
					.add("id", "" + id)
					.add("type", type)
					.build();

			Request request = new Request.Builder().url(url).post(formBody).build();
			Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
			Response execute = MainApplication.client.newCall(request).execute();
			String responseString = execute.body() != null ? execute.body().string() : "";
			sendWebServiceError(responseString, requestBodyToString(request), url);
			Log.i("RequestWrapper", "response: get-all-image-discussion " + responseString);
			item = MainApplication.gson.fromJson(responseString, BookingDiscussionResponse.class);

			if (item == null) {
				ShowErrorMessageServerDown();
				return null;
			}


		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * The form and request are built outside the try, so a null argument that the builder rejects
	 * propagates to the caller instead of being recorded.
	 */
	public static BookingDiscussionResponse getDiscussionBookingCustomer(int booking_id, int customer_id, String access_token, String type, int page_number) {
		String url = null;
		FormBody formBody = null;

		url = FULL_PATH + "get-all-discussion";
		formBody = new FormBody.Builder()
				.add("access_token", access_token)
				.add("customer_id", "" + customer_id)
				.add("user_role", "customer")
				.add("os", "android")
				.add("s3", "1")
				.add("new_number_format", "1")
				.add("id", "" + booking_id)
				.add("type", type)
				.add("page_number", "" + page_number)
				.build();


		Request request = new Request.Builder().url(url).post(formBody).build();
		Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
		String responseString = null;
		BookingDiscussionResponse item = null;
		try {
			Response execute = MainApplication.client.newCall(request).execute();
			// A missing body returns null quietly, with no server-down message.
			if (execute.body() != null) {
				responseString = execute.body().string();
				sendWebServiceError(responseString, requestBodyToString(request), url);
				Log.i("RequestWrapper", "response get-all-discussion " + responseString);
			} else {
				return item;
			}

			item = MainApplication.gson.fromJson(responseString, BookingDiscussionResponse.class);
			if (item == null) {
				ShowErrorMessageServerDown();
				return null;
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			// Failures here are recorded and return null without a stack trace or a server-down
			// message.
			return null;
		}

		return item;
	}

	/**
	 * Customer comment on a booking image. responseString starts as "", so a missing body is
	 * parsed as empty and yields null plus the server-down message.
	 */
	public static AddDiscussionResponse postImageDiscussionBookingCustomer(int booking_id, String user_message, String discussion_type, int image_id, int customer_id, String access_token) {
		String responseString = "";
		String url = null;
		FormBody formBody = null;
		AddDiscussionResponse item = null;

		url = FULL_PATH + "add-discussion";
		try {
			FormBody.Builder formBuilder = new FormBody.Builder()
					.add("access_token", access_token)
					.add("customer_id", "" + customer_id)
					.add("user_role", "customer")
					.add("id", "" + booking_id)
					.add("image_id", "" + image_id)
					.add("discussion", Utils.fixRequestObjects(user_message))
					.add("type", discussion_type)
					.add("os", "android")
					.add("s3", "1")
					.add("new_number_format", "1");

			formBody = formBuilder.build();

			Request request = new Request.Builder()
					.url(url)
					.post(formBody)
					.build();

			Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
			Response execute = MainApplication.client.newCall(request).execute();
			if (execute.body() != null) {
				responseString = execute.body().string();
			}
			sendWebServiceError(responseString, requestBodyToString(request), url);
			Log.i("RequestWrapper", "response: customer add-discussion " + responseString);

			item = MainApplication.gson.fromJson(responseString, AddDiscussionResponse.class);

			if (item == null) {
				ShowErrorMessageServerDown();
				return null;
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * Loads one page of the contractor's discussion list. Each failure path clears the
	 * "ContractorDiscussion" web-service preference, so other code can tell that the last fetch
	 * did not succeed.
	 */
	public static ContractorDiscussionResponse getAllContractorDiscussionsByPageNumber(int page_number) {
		ContractorDiscussionResponse item = null;
		String jsonString = "";
		String url = null;
		FormBody formBody = null;
		try {
			url = FULL_PATH + "contractor-discussion-for-mobile";

			formBody = new FormBody.Builder()
					.add("access_token", MainApplication.getLoginUser().getAccess_token())
					.add("os", "android")
					.add("s3", "1")
					.add("new_number_format", "1")
					.add("page_number", "" + page_number)
					.build();
			Request request = new Request.Builder().url(url).post(formBody).build();

			Log.i("RequestWrapper", "Request: " + request + "\n " + requestBodyToString(request));
			// Swallowed so that an unreachable server falls into the jsonString.isEmpty() branch
			// and clears the preference.
			try {
				Response response = MainApplication.client.newCall(request).execute();
				jsonString = response.body() != null ? response.body().string() : "";
				sendWebServiceError(jsonString, requestBodyToString(request), url);
			} catch (Exception e) {
				// Do nothing
			}

			Log.i("RequestWrapper", "\n responseString: contractor-discussion-for-mobile " + jsonString);

			// This check comes before parsing, so an empty body never reaches Gson.
			if (jsonString.isEmpty()) {
				SharedPreferenceConstant.setSharedPreferenceWebService("ContractorDiscussion", false);
				ShowErrorMessageServerDown();
				return null;
			}
			item = MainApplication.gson.fromJson(jsonString, ContractorDiscussionResponse.class);
			if (item == null) {
				SharedPreferenceConstant.setSharedPreferenceWebService("ContractorDiscussion", false);
				ShowErrorMessageServerDown();
				return null;
			}

			if (!item.getAuthrezed()) {
				MsgWrapper.showNotAuthorizedDialog();
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
			SharedPreferenceConstant.setSharedPreferenceWebService("ContractorDiscussion", false);
		}
		return item;
	}

	/**
	 * Adds a booking discussion entry, which may be text or audio. When files_paths_audio is
	 * non-null, the text message is omitted and the audio list is sent as files_path.
	 */
	public static AddDiscussionResponse addDiscussion(int id, String type, BookingDiscussionResultObject booking_discussion_result, JSONArray files_path, JSONArray files_paths_audio) {

		AddDiscussionResponse restResponse = null;

		String responseString = "";
		String url = null;
		FormBody formBody = null;

		url = FULL_PATH + "add-discussion";

		try {
			FormBody.Builder formBuilder = new FormBody.Builder()
					.add("access_token", MainApplication.getLoginUser().getAccess_token())
					.add("id", "" + id)
					.add("type", "" + type)
					.add("notify_customer", "" + booking_discussion_result.isNotifyCustomer())
					.add("os", "android")
					.add("s3", "1")
					.add("new_number_format", "1");

			if (files_paths_audio == null) {
				formBuilder.add("discussion", "" + Utils.fixRequestObjects(booking_discussion_result.getUser_message()))
						.add("files_path", "" + files_path);
			} else {
				formBuilder.add("is_audio", "1");
				formBuilder.add("files_path", "" + files_paths_audio);
			}

			formBody = formBuilder.build();
			Request request = new Request.Builder()
					.url(url)
					.post(formBody)
					.build();

			Log.i("RequestWrapper", "Request " + request + "\n " + requestBodyToString(request));
			try {
				Response execute = MainApplication.client.newCall(request).execute();
				responseString = execute.body() != null ? execute.body().string() : "";
				sendWebServiceError(responseString, requestBodyToString(request), url);
			} catch (Exception e) {

			}

			Log.i("RequestWrapper", " responseString add-discussion " + responseString);
			// Gson returns null for "", but the empty check below returns before restResponse is
			// dereferenced.
			restResponse = MainApplication.gson.fromJson(responseString, AddDiscussionResponse.class);

			if (responseString.isEmpty()) {
				ShowErrorMessageServerDown();
				return null;
			}

			if (!restResponse.getAuthrezed()) {
				MsgWrapper.showNotAuthorizedDialog();
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
		return restResponse;
	}

	/**
	 * Reply by the logged-in user to a booking discussion thread. notify_customer is always "1"
	 * here.
	 */
	public static AddReplyBookingDiscussion addReplyDiscussion(int booking_id, String parent_id, String discussion_type, String message_reply) {
		AddReplyBookingDiscussion item = null;
		String responseString = "";
		String url = null;
		FormBody formBody = null;
		url = FULL_PATH + "add-discussion";

		try {
			FormBody.Builder formBuilder = new FormBody.Builder()
					.add("access_token", MainApplication.getLoginUser().getAccess_token())
					.add("id", "" + booking_id)
					.add("parent_id", parent_id)
					.add("type", "" + discussion_type)
					.add("notify_customer", "1")
					.add("discussion", Utils.fixRequestObjects("" + message_reply))
					.add("os", "android")
					.add("s3", "1")
					.add("new_number_format", "1");

			formBody = formBuilder.build();
			Request request = new Request.Builder()
					.url(url)
					.post(formBody)
					.build();
			Log.i("RequestWrapper", "request" + request + "\n " + requestBodyToString(request));
			Response execute = MainApplication.client.newCall(request).execute();
			responseString = execute.body() != null ? execute.body().string() : "";
			sendWebServiceError(responseString, requestBodyToString(request), url);
			Log.i("RequestWrapper", " responseString Replies add-discussion " + responseString);
			// The parse runs before the empty check; an empty body gives a null item, and the
			// method returns null before the flag is read.
			item = MainApplication.gson.fromJson(responseString, AddReplyBookingDiscussion.class);

			if (responseString.isEmpty()) {
				ShowErrorMessageServerDown();
				return null;
			}

			if (!item.getAuthrezed()) {
				MsgWrapper.showNotAuthorizedDialog();
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Customer overload of the reply. The message passes through CustomerUtils.fixRequestObjects
	 * instead of Utils, and a null parent_id is sent as the text "null".
	 */
	public static AddReplyBookingDiscussion addReplyDiscussion(String access_token, int customer_id, int booking_id, String parent_id, String discussion_type, String message_reply) {
		AddReplyBookingDiscussion item = null;

		String responseString = "";
		String url = null;
		FormBody formBody = null;

		url = FULL_PATH + "add-discussion";

		try {
			FormBody.Builder formBuilder = new FormBody.Builder()
					.add("user_role", "customer")
					.add("access_token", access_token)
					.add("customer_id", "" + customer_id)
					.add("id", "" + booking_id)
					.add("parent_id", "" + parent_id)
					.add("type", "" + discussion_type)
					.add("notify_customer", "1")
					.add("discussion", CustomerUtils.fixRequestObjects("" + message_reply))
					.add("os", "android")
					.add("s3", "1")
					.add("new_number_format", "1");

			formBody = formBuilder.build();
			Request request = new Request.Builder()
					.url(url)
					.post(formBody)
					.build();

			Log.i("RequestWrapper", "request" + request + "\n " + requestBodyToString(request));
			Response execute = MainApplication.client.newCall(request).execute();
			responseString = execute.body() != null ? execute.body().string() : "";
			sendWebServiceError(responseString, requestBodyToString(request), url);
			Log.i("RequestWrapper", " responseString Replies add-discussion " + responseString);
			// No authorisation check is made on the customer path; the caller receives the parsed
			// item as is.
			item = MainApplication.gson.fromJson(responseString, AddReplyBookingDiscussion.class);
			if (responseString.isEmpty()) {
				ShowErrorMessageServerDown();
				return null;
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
		return item;
	}
}
