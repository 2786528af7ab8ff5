/*
 * Runs queued photo, audio and avatar uploads in a foreground IntentService and writes the results
 * back into whichever chat or profile screen MainApplication.sLastActivity holds. onStartCommand
 * counts each request in remainFiles, picks the screen the progress notification should open, and
 * saves pending rows in UploadedImage. The base class then hands the intents one at a time to
 * onHandleIntent, which dispatches on the UploadImageLocation extra. Each upload method compresses
 * files, sends them through RequestWrapper.uploadInputStream, and in the upload callback calls the
 * matching API on a new thread. Every finished request lowers remainFiles through
 * updateNotificationMessage, which stops the service at zero.
 */
package au.jallemex.app.service;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.BottomBarMessagesActivity;
import au.jallemex.app.activity.ComplaintMessagesActivity;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.ContractorMessagesActivity;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.activity.profile.ProfileActivity;
import au.jallemex.app.adapter.LocalPhotoViewAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AddContractorDiscussion;
import au.jallemex.app.api.respone.AddDiscussionResponse;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.customer.AddChatWithOfficeResponse;
import au.jallemex.app.api.respone.customer.ChatWithOfficeResultObject;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Complaint;
import au.jallemex.app.db.table.ContractorDiscussion;
import au.jallemex.app.db.table.Estimate;
import au.jallemex.app.db.table.ImageOffline;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.dialog.SmsToCustomerFromDiscussion;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.interfaces.OnUploadCallBack;
import au.jallemex.customer.activity.CustomerProfileActivity;
import au.jallemex.customer.activity.DiscussionBookingActivity;
import au.jallemex.customer.activity.LoginWithBookingNumber;
import au.jallemex.customer.activity.MenuItemsActivity;
import au.jallemex.customer.activity.NotTodayBookingDetailsActivity;
import au.jallemex.customer.activity.TodayBookingDetailsActivity;
import au.jallemex.customer.activity.chatWithOffice.ChatWithOfficeActivity;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

/**
 * State is kept in instance fields that three kinds of thread touch: the main thread in
 * onStartCommand, the IntentService worker in onHandleIntent, and the threads each upload callback
 * starts. So fields such as remainFiles, requestNumber, imagePaths, discussion and
 * notificationIntent hold whatever the most recent writer stored. The post-execute methods read
 * these fields to rebuild UI state and retry data, rather than taking the values as parameters.
 */
public class UploadImageService extends IntentService {
    /**
     * Log tag, written only by onDestroy.
     */
    public static String TAG = "UploadImageService";
    /**
     * Wraps notificationIntent. Every PendingIntent here is made with request code 0 and
     * FLAG_UPDATE_CURRENT, so a new one replaces the extras of the one before instead of adding a
     * second pending intent.
     */
    PendingIntent contentIntent;
    /**
     * The screen the notification opens. showUploadedPage rewrites it on every call, and the
     * upload methods read it right after that call to build contentIntent.
     */
    Intent notificationIntent;
    /**
     * One builder serves every notification update. addNotification creates it, then the content
     * text, big-text style and content intent are changed on it in place and rebuilt into
     * notification each time.
     */
    NotificationCompat.Builder builder;
    /**
     * Used only to cancel the upload notification once remainFiles reaches zero.
     */
    NotificationManager manager;
    /**
     * The same ID goes to every startForeground call and to cancel, so each update replaces the
     * one progress notification instead of posting another.
     */
    private int UPLOAD_IMAGE_NOTIFY_ID = 150;
    /**
     * Counts successful per-item uploads in the booking-details, customer-booking-details and
     * answer-image flows. The worker threads increment it, and the answer-image methods reset it
     * at the start of each batch.
     */
    private int count;
    /**
     * Last notification built from builder; startForeground reposts it under
     * UPLOAD_IMAGE_NOTIFY_ID.
     */
    Notification notification = null;
    /**
     * Overwritten with the UploadImageLocation extra by onHandleIntent, saveUploadedImage and
     * showUploadedPage. A missing extra gives 0, which matches no case in any of the three
     * switches.
     */
    int mUploadImageLocation = 0;
    /**
     * Original, uncompressed file paths of the discussion request being handled. The post-execute
     * methods copy them into tempImageList, remove them from the photo grid on success, and pass
     * them to retry on failure.
     */
    ArrayList<String> imagePaths;
    /**
     * Message being sent for complaint (location 3) and booking (locations 4 and 7) discussions.
     * It is the serializable "discussion" extra, and the reply handlers copy its fields into retry
     * objects.
     */
    BookingDiscussionResultObject discussion;
    /**
     * Server reply to addDiscussion or addDiscussionCustomer. A worker thread writes it, and the
     * post-execute method on that same thread reads it right after.
     */
    AddDiscussionResponse allDiscussionResponse;
    /**
     * Complaint being posted to. It is compared with the front ComplaintMessagesActivity's
     * complaintID to decide whether to update that screen or only flag the stored rows.
     */
    int complaintID;
    /**
     * Discussion type string for location 4. onPostExecuteUploadImageFromBookingDiscussion
     * switches on it ("booking", "estimate", "invoice") to find the customer for the SMS prompt.
     */
    String type;
    /**
     * Front complaint screen captured on the reply thread, so the runnables posted to its UI
     * thread can reach it.
     */
    ComplaintMessagesActivity complaintMessagesActivity;
    /**
     * Counts intents taken by onHandleIntent, incremented before dispatch. Together with the
     * object ID it is passed to UploadedImage lookups and deletions and to the retry methods,
     * while saveUploadedImage stores the startId of onStartCommand as each row's request number.
     */
    int requestNumber = 0;
    /**
     * Set in onStartCommand whenever the queue already held requests. When it is false and more
     * than one request is pending, showUploadedPage points the notification at a home or dashboard
     * screen instead of one conversation.
     */
    boolean isRequestSameType = true;
    /**
     * Location of the request that was queued while nothing else was pending. Later requests are
     * compared against it.
     */
    int previousRequestType = 0;
    /**
     * type_id of that first request when its location was 4.
     */
    int previousBookingID = 0;
    /**
     * complaintID of that first request when its location was 3.
     */
    int previousComplaintID = 0;
    /**
     * bookingID of that first request when its location was 7.
     */
    int previousCustomerBookingID = 0;

    /**
     * Snapshot of imagePaths taken when a reply arrives. On success the UI runnables remove these
     * paths from the pending-photo grid; on error they go to the retry layout.
     */
    ArrayList<String> tempImageList;
    /**
     * Holds type_id for location 4 and bookingID for location 7. The post-execute methods compare
     * it with the front screen's type_id or booking_id to check that the reply belongs to the
     * conversation on screen.
     */
    int DiscussionBookingID;
    /**
     * Contractor the message is addressed to. It is stored as the object ID of location-5 rows and
     * used to delete or flag them later.
     */
    int contractorID  = 0;
    /**
     * Contractor message being sent; its fields are copied into the retry object when the server
     * reports an error.
     */
    ContractorDiscussion aContractorDiscussion;
    /**
     * Server reply to addContractorDiscussion, read by
     * onPostExecuteUploadImageFromContractorDiscussion on the same thread that wrote it.
     */
    AddContractorDiscussion addContractorDiscussion;
    /**
     * Local recording path from the "audioPath" extra, uploaded as a one-item list when the
     * discussion is flagged as audio.
     */
    String audioPath ;
    /**
     * Set to 1 at the start of each contractor booking-details batch and to 0 by the first photo
     * call that takes it. It is passed as the last argument of contractorUploadPhotoNew, so the
     * first call of the batch carries 1 and later calls carry 0.
     */
    int notifyCount = 1;
    /**
     * Same pattern as notifyCount, for customerUploadPhotoNew in the customer booking-details
     * flow.
     */
    int notifyCountCustomer = 1;
    /**
     * Customer credentials taken from the request extras for the customer discussion and office
     * chat calls.
     */
    String access_token;
    /**
     * Customer identity for the customer discussion, office chat and avatar calls, read from the
     * request's "customer_id" extra.
     */
    int customer_id;


    /**
     * Reply from addCustomerChat, read by onPostExecuteUploadImageFromCustomerOfficeDiscussion.
     */
    AddChatWithOfficeResponse officeDiscussionResponse;
    /**
     * Office chat message being sent; its fields are copied into the retry object on error.
     */
    ChatWithOfficeResultObject officeDiscussion;
    /**
     * Shown as the participant name when the customer or office chat screen had no participants
     * listed yet.
     */
    String customer_name;
    /**
     * Booking from the "bookingID" extra. The start/finish-job answer flow uses it to delete the
     * offline image copies of answered questions.
     */
    int bookingID;


    /**
     * IntentService queues incoming intents and runs them one at a time on its single worker
     * thread, calling onHandleIntent for each.
     */
    public UploadImageService() {
        super("");
    }


    @Override
    public void onCreate() {
        // The notification is built and the service is promoted to foreground in onCreate, before
        // the first intent reaches onHandleIntent, so progress shows from the first request on.
        super.onCreate();
        addNotification();
        startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the locale LocaleManager.setLocale applies, so the strings
        // this service reads through getResources, such as sending_images, come from that context.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    /**
     * Requests accepted but not yet finished. onStartCommand adds 1 for each non-null intent, and
     * each request subtracts 1 when it ends in success, error or exception. Zero stops the service
     * in updateNotificationMessage. Example: three sends queued quickly give 3 and the text "(3)";
     * after the first reply, 2 and "(2)".
     */
    int remainFiles = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is neither counted nor stored, but it is still passed to the base class
        // below.
        if (intent != null) {
            // Incremented before showUploadedPage so that call already sees this request in the
            // pending count.
            synchronized (this) {
                ++remainFiles;
            }

            // A count of 1 after the increment means nothing else was pending, so this request
            // becomes the reference the next ones are compared with. Example: location 4 with
            // type_id 12 stores previousRequestType 4 and previousBookingID 12.
            if (remainFiles <= 1) {
                previousRequestType = intent.getIntExtra("UploadImageLocation", 0);
                if (intent.getIntExtra("UploadImageLocation",0) == 4) {
                    previousBookingID = intent.getIntExtra("type_id",0);
                } else if (intent.getIntExtra("UploadImageLocation",0) == 3) {
                    previousComplaintID = intent.getIntExtra("complaintID",0);
                } else if (intent.getIntExtra("UploadImageLocation",0) == 7) {
                    previousCustomerBookingID = intent.getIntExtra("bookingID",0);
                }
            } else {
                // Later requests are compared only with that first request, and isRequestSameType
                // keeps the latest result. Example: with the first request at location 4 and
                // type_id 12, another location 4 request with type_id 12 gives true, type_id 15
                // gives false, and a location 1 request falls to the last branch and gives false.
                if (intent.getIntExtra("UploadImageLocation", 0) == 4) {
                    isRequestSameType = (previousRequestType == intent.getIntExtra("UploadImageLocation", 0) && previousBookingID == intent.getIntExtra("type_id",0)) ? true : false;
                } else if (intent.getIntExtra("UploadImageLocation", 0) == 3) {
                    isRequestSameType = (previousRequestType == intent.getIntExtra("UploadImageLocation", 0) && previousComplaintID == intent.getIntExtra("complaintID",0)) ? true : false;
                } else if (intent.getIntExtra("UploadImageLocation", 0) == 7) {
                    isRequestSameType = (previousRequestType == intent.getIntExtra("UploadImageLocation", 0) && previousCustomerBookingID == intent.getIntExtra("bookingID",0)) ? true : false;
                } else {
                    // For locations without a stored ID only the location is compared, so two
                    // profile uploads count as the same kind of request.
                    isRequestSameType = (previousRequestType == intent.getIntExtra("UploadImageLocation", 0)) ? true : false;
                }
            }
            // Order matters: the notification target is chosen from the updated count first, then
            // the pending rows are stored with this startId, and only then is the intent queued
            // for the worker.
            showUploadedPage(intent);
            saveUploadedImage(intent,startId);
        }
        // The base class queues the intent for onHandleIntent on its worker thread and supplies
        // the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread. Each branch reads its extras, starts the
        // upload, and makes the API call inside the upload callback on a new thread.
        if (null != intent) {
            // Incremented before dispatch, so every method and reply handler for this intent sees
            // this intent's number.
            requestNumber++;
            mUploadImageLocation = intent.getIntExtra("UploadImageLocation",0);
            // The location picks the flow: 1 contractor booking photos, 2 contractor profile
            // photo, 3 complaint message, 4 booking discussion, 5 contractor message, 6 customer
            // booking photos, 7 customer booking discussion, 8 office chat, 9 customer avatar, 10
            // answer images from the job screen, 11 answer images from customer rating.
            switch (mUploadImageLocation) {
                case 1:
                    uploadImageFromBookingDetails(intent);
                    break;
                case 2:
                    uploadImageFromProfile(intent);
                    break;
                case 3:
                    uploadImageFromComplaint(intent);
                    break;
                case 4:
                    uploadImageFromBookingDiscussion(intent);
                    break;
                case 5:
                    uploadImageFromContractorDiscussion(intent);
                    break;
                case 6:
                    uploadImageFromCustomerBookingDetails(intent);
                    break;
                case 7:
                    uploadImageFromCustomerBookingDiscussion(intent);
                    break;

                case 8:
                    uploadImageFromCustomerOfficeDiscussion(intent);
                    break;

                case 9:
                    uploadImageFromCustomerProfile(intent);
                    break;

                case 10:

                    uploadAnswerImagesFromStartFinishJob(intent);

                    break;

                case 11:
                    uploadAnswerImagesFromRateInCustomer(intent);

                    break;


                // A missing extra (0) and any value outside 1 to 11 land here, and no upload is
                // started.
                default:
                    break;
            }
        }
    }
    /**
     * Builds the ongoing progress notification that onCreate promotes to foreground. It uses the
     * system upload icon, the launcher bitmap as large icon, the channel from
     * NotificationUtils.createNotificationChannel and maximum priority. setProgress with
     * indeterminate true shows a moving bar, and ongoing with no auto-cancel keeps the
     * notification until updateNotificationMessage cancels it.
     */
    private void addNotification() {
        final Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        builder = new NotificationCompat.Builder(this, NotificationUtils.createNotificationChannel(UploadImageService.this))
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setLargeIcon(icon)
                .setContentText(getResources().getString(R.string.sending_images) + "")
                .setContentTitle(MainApplication.getContext().getResources().getString(R.string.app_name) + " ")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getResources().getString(R.string.sending_images) + ""))
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(false)
                .setProgress(100, 15, true)
                .setOngoing(true);
        notification = builder.build();
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }


    /**
     * Refreshes or tears down the notification after remainFiles changes. Example: remainFiles 2
     * shows "(2)" before the sending text and reposts with startForeground; remainFiles 0 cancels
     * the notification, leaves foreground and calls stopSelf. A negative count matches neither
     * branch, and the notification stays as it was.
     */
    private void updateNotificationMessage() {
        if (remainFiles >= 1) {
            // The count prefix goes into both the collapsed text and the big-text style, so the
            // expanded view shows the same number.
            builder.setContentText("(" + remainFiles + ")" + getResources().getString(R.string.sending_images));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText("(" + remainFiles + ")" + getResources().getString(R.string.sending_images)));
            notification = builder.build();
            // Reposting through startForeground with the same ID replaces the visible notification
            // and keeps the service in foreground.
            startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);
        }
        if (remainFiles == 0) {
            manager.cancel(UPLOAD_IMAGE_NOTIFY_ID);
            stopForeground(true);
            // stopSelf is called once no requests remain, which ends the service and leads to
            // onDestroy's cleanup.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Cleanup when the service ends: UploadedImage.delete() runs first, then
        // Utils.deleteImages(). Exceptions from the second call are printed and reported to
        // Crashlytics so destruction still finishes.
        UploadedImage.delete();
        try {
            Utils.deleteImages();
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // Leaves foreground and removes the notification, then calls super.onDestroy last.
        stopForeground(true);
        stopSelf();
        Log.i(TAG, "onDestroyyyyyyyyyyyyy");
        super.onDestroy();
    }

    /**
     * Stores one UploadedImage row per picked file, plus one row for a recording, for the
     * discussion locations 3, 4, 5, 7 and 8. Each row holds object type equal to the location, an
     * object ID, the message text, the file path, the audio flag, and startId as request number.
     * Other locations store nothing. The reply handlers later delete these rows on success or set
     * isUploaded 1 when the screen has closed.
     */
    public void saveUploadedImage(Intent intent,int startId) {
        mUploadImageLocation = intent.getIntExtra("UploadImageLocation",0);
        UploadedImage uploadedImageObject = null;
        switch (mUploadImageLocation) {
            case 3:

                // The open complaint screen's pending list is cleared only when it shows the same
                // complaint as this request, since the service now owns those paths.
                if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ComplaintMessagesActivity) {
                    if (intent.getIntExtra("complaintID",0) == ((ComplaintMessagesActivity) MainApplication.sLastActivity).complaintID) {
                        ((ComplaintMessagesActivity) MainApplication.sLastActivity).imagePaths.clear();
                    }
                }
                ArrayList<String> tempImagePaths = intent.getStringArrayListExtra("imagePaths");
                // One row per image, each carrying the full message text. Complaint rows always
                // store isAudio "0", and no audio row is added for this location.
                for (int i = 0; i < tempImagePaths.size(); ++i)
                {
                    uploadedImageObject = new UploadedImage();
                    uploadedImageObject.setObjectType(3);
                    uploadedImageObject.setObjectID(intent.getIntExtra("complaintID",0));
                    // The "discussion" extra is read as a BookingDiscussionResultObject for
                    // complaints too, and its user message is copied onto each row.
                    uploadedImageObject.setObjectMessage(((BookingDiscussionResultObject) intent.getSerializableExtra("discussion")).getUser_message());
                    uploadedImageObject.setImagePath(tempImagePaths.get(i));
                    uploadedImageObject.setRequestNumber(startId);
                    uploadedImageObject.setIsAudio("0");
                    uploadedImageObject.save();
                }
                break;
            case 4:
                // The contractor booking discussion screen's pending list is cleared only when its
                // type_id matches this request's.
                if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof au.jallemex.app.activity.DiscussionBookingActivity) {
                    if (intent.getIntExtra("type_id",0) == ((au.jallemex.app.activity.DiscussionBookingActivity) MainApplication.sLastActivity).type_id) {
                        ((au.jallemex.app.activity.DiscussionBookingActivity) MainApplication.sLastActivity).imagePaths.clear();
                    }
                }



                BookingDiscussionResultObject bookingDiscussionResultObject =  (BookingDiscussionResultObject) intent.getSerializableExtra("discussion");
                ArrayList<String> tempBookingImagePaths = intent.getStringArrayListExtra("imagePaths");
                // Image rows copy the discussion's audio flag, so every row of an audio message
                // carries "1".
                for (int i = 0; i < tempBookingImagePaths.size(); ++i)
                {
                    uploadedImageObject = new UploadedImage();
                    uploadedImageObject.setObjectType(4);
                    uploadedImageObject.setObjectID(intent.getIntExtra("type_id",0));
                    uploadedImageObject.setObjectMessage(((BookingDiscussionResultObject) intent.getSerializableExtra("discussion")).getUser_message());
                    uploadedImageObject.setImagePath(tempBookingImagePaths.get(i));
                    uploadedImageObject.setIsAudio(bookingDiscussionResultObject.getIsAudio());
                    uploadedImageObject.setRequestNumber(startId);
                    uploadedImageObject.save();
                }
                // An audio message adds one more row whose path is the recording and whose message
                // is empty. Example: two photos plus a recording with startId 5 give three rows
                // for this type_id, all with request number 5.
                if(bookingDiscussionResultObject.getIsAudio().trim().equals("1")){
                        uploadedImageObject = new UploadedImage();
                        uploadedImageObject.setObjectType(4);
                        uploadedImageObject.setObjectID(intent.getIntExtra("type_id",0));
                        uploadedImageObject.setObjectMessage("");
                        uploadedImageObject.setImagePath(bookingDiscussionResultObject.getAudioFile());
                        uploadedImageObject.setIsAudio(bookingDiscussionResultObject.getIsAudio());
                        uploadedImageObject.setRequestNumber(startId);
                        uploadedImageObject.save();
                }
                break;
            case 5:
                // The contractor messages screen's pending list is cleared whenever that screen is
                // in front, without comparing the contractor ID.
                if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ContractorMessagesActivity) {
                    ((ContractorMessagesActivity) MainApplication.sLastActivity).imagePaths.clear();
                }
                  // Location 5 sends a ContractorDiscussion, so the "discussion" extra is read as
                  // that type here.
                  ContractorDiscussion discussionObject =  (ContractorDiscussion) intent.getSerializableExtra("discussion");
                ArrayList<String> contractorTempImagePaths = intent.getStringArrayListExtra("imagePaths");
                for (int i = 0; i < contractorTempImagePaths.size(); ++i)
                {
                    uploadedImageObject = new UploadedImage();
                    uploadedImageObject.setObjectType(5);
                    // Rows are keyed by contractorID, which the contractor reply handler uses to
                    // delete or flag them.
                    uploadedImageObject.setObjectID(intent.getIntExtra("contractorID",0));
                    uploadedImageObject.setObjectMessage(discussionObject.getUser_message());
                    uploadedImageObject.setImagePath(contractorTempImagePaths.get(i));
                    uploadedImageObject.setIsAudio(discussionObject.getIsAudio());
                    uploadedImageObject.setRequestNumber(startId);
                    uploadedImageObject.save();
                }

                // As in location 4, an audio message adds one row for the recording with an empty
                // message.
                if(discussionObject.getIsAudio().trim().equals("1")){
                        uploadedImageObject = new UploadedImage();
                        uploadedImageObject.setObjectType(5);
                        uploadedImageObject.setObjectID(intent.getIntExtra("contractorID",0));
                        uploadedImageObject.setObjectMessage("");
                        uploadedImageObject.setImagePath(discussionObject.getAudioFile());
                        uploadedImageObject.setIsAudio(discussionObject.getIsAudio());
                        uploadedImageObject.setRequestNumber(startId);
                        uploadedImageObject.save();
                }
                break;

            case 7:
                // The customer booking discussion screen's pending list is cleared only when its
                // booking_id matches this request's bookingID.
                if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof DiscussionBookingActivity) {
                    if (intent.getIntExtra("bookingID",0) == ((DiscussionBookingActivity) MainApplication.sLastActivity).booking_id) {
                        ((DiscussionBookingActivity) MainApplication.sLastActivity).imagePaths.clear();
                    }
                }
                BookingDiscussionResultObject custBookDiscussion =  (BookingDiscussionResultObject) intent.getSerializableExtra("discussion");
                ArrayList<String> custTempBookImagePaths = intent.getStringArrayListExtra("imagePaths");
                for (int i = 0; i < custTempBookImagePaths.size(); ++i)
                {
                    uploadedImageObject = new UploadedImage();
                    uploadedImageObject.setObjectType(7);
                    // Customer booking discussion rows are keyed by bookingID, matching
                    // DiscussionBookingID in the reply handler.
                    uploadedImageObject.setObjectID(intent.getIntExtra("bookingID",0));
                    uploadedImageObject.setObjectMessage(((BookingDiscussionResultObject) intent.getSerializableExtra("discussion")).getUser_message());
                    uploadedImageObject.setImagePath(custTempBookImagePaths.get(i));
                    uploadedImageObject.setIsAudio(custBookDiscussion.getIsAudio());
                    uploadedImageObject.setRequestNumber(startId);
                    uploadedImageObject.save();
                }


                // An audio message adds one row for the recording, keyed the same way.
                if(custBookDiscussion.getIsAudio().trim().equals("1")){

                    uploadedImageObject = new UploadedImage();
                    uploadedImageObject.setObjectType(7);
                    uploadedImageObject.setObjectID(intent.getIntExtra("bookingID",0));
                    uploadedImageObject.setObjectMessage("");
                    uploadedImageObject.setImagePath(custBookDiscussion.getAudioFile());
                    uploadedImageObject.setIsAudio(custBookDiscussion.getIsAudio());
                    uploadedImageObject.setRequestNumber(startId);
                    uploadedImageObject.save();

                }
                break;

            case 8:
                // The office chat screen's pending list is cleared whenever that screen is in
                // front.
                if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ChatWithOfficeActivity) {
                    ((ChatWithOfficeActivity) MainApplication.sLastActivity).imagePaths.clear();
                }
                ChatWithOfficeResultObject custOfficeDiscussion =  (ChatWithOfficeResultObject) intent.getSerializableExtra("discussion");
                ArrayList<String> custTempOfficeImagePaths = intent.getStringArrayListExtra("imagePaths");
                for (int i = 0; i < custTempOfficeImagePaths.size(); ++i)
                {
                    uploadedImageObject = new UploadedImage();
                    uploadedImageObject.setObjectType(8);
                    // All office chat rows get the same fixed object ID, -10, so the office reply
                    // handler finds and deletes them by object type 8 rather than by ID.
                    uploadedImageObject.setObjectID(-10);
                    uploadedImageObject.setObjectMessage(((ChatWithOfficeResultObject) intent.getSerializableExtra("discussion")).getUser_message());
                    uploadedImageObject.setImagePath(custTempOfficeImagePaths.get(i));
                    uploadedImageObject.setIsAudio(custOfficeDiscussion.getIsAudio());
                    uploadedImageObject.setRequestNumber(startId);
                    uploadedImageObject.save();
                }


                // An audio message adds one row for the recording under the same fixed ID.
                if(custOfficeDiscussion.getIsAudio().trim().equals("1")){

                    uploadedImageObject = new UploadedImage();
                    uploadedImageObject.setObjectType(8);
                    uploadedImageObject.setObjectID(-10);
                    uploadedImageObject.setObjectMessage("");
                    uploadedImageObject.setImagePath(custOfficeDiscussion.getAudioFile());
                    uploadedImageObject.setIsAudio(custOfficeDiscussion.getIsAudio());
                    uploadedImageObject.setRequestNumber(startId);
                    uploadedImageObject.save();

                }
                break;
        }

    }

    /**
     * Chooses notificationIntent for the request, then refreshes the notification text and content
     * intent when more than one request is pending. It runs twice per request: on the main thread
     * from onStartCommand when the request is queued, and again from the upload method on the
     * worker when the request is handled. The target therefore reflects the most recent call.
     */
    public void showUploadedPage(Intent intent) {
        mUploadImageLocation = intent.getIntExtra("UploadImageLocation",0);
        // Read once for the cases that open booking details by "bookingID" (1, 10 and 11); cases
        // that use other keys ignore it.
        int bookingId = intent.getIntExtra("bookingID", 0);
        switch (mUploadImageLocation) {
            case 3:
                ArrayList<String> imagePaths = intent.getStringArrayListExtra("imagePaths");
                BookingDiscussionResultObject discussion = (BookingDiscussionResultObject) intent.getSerializableExtra("discussion");
                String type = intent.getStringExtra("type");
                int complaintID = intent.getIntExtra("complaintID", 0);
                // With several pending requests of mixed targets, opening the notification clears
                // the task and starts the contractor dashboard instead of one complaint.
                if (remainFiles > 1 && !isRequestSameType) {
                    notificationIntent = new Intent(this, ContractorDashBoardNew.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    // Otherwise the complaint thread is opened directly with
                    // isFromUploadImageService set, for the same complaint this request posts to.
                    notificationIntent = new Intent(this, ComplaintMessagesActivity.class);
                    notificationIntent.putExtra("complaintID", complaintID);
                    notificationIntent.putExtra("isFromUploadImageService", true);
                }
                break;
            case 4:
                ArrayList<String> imagePathsbooking = intent.getStringArrayListExtra("imagePaths");
                BookingDiscussionResultObject discussionbook = (BookingDiscussionResultObject) intent.getSerializableExtra("discussion");
                int type_id = intent.getIntExtra("type_id", 0);
                String typebook = intent.getStringExtra("type");
                // Same choice for contractor booking discussions. The single-target intent also
                // carries the message object and image paths, so the screen can show what is being
                // sent.
                if (remainFiles > 1 && !isRequestSameType) {
                    notificationIntent = new Intent(this, ContractorDashBoardNew.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    notificationIntent = new Intent(this, au.jallemex.app.activity.DiscussionBookingActivity.class);
                    notificationIntent.putExtra("type", typebook);
                    notificationIntent.putExtra("type_id", type_id);
                    notificationIntent.putExtra("isFromUploadImageService", true);
                    notificationIntent.putExtra("discussionObjectFromService", discussionbook);
                    notificationIntent.putExtra("imagePaths", imagePathsbooking);
                }
                break;
            case 5:
                ArrayList<String> imagePathscontractor = intent.getStringArrayListExtra("imagePaths");
                ContractorDiscussion discussionContractor = (ContractorDiscussion) intent.getSerializableExtra("discussion");

                if (remainFiles > 1 && !isRequestSameType) {
                    notificationIntent = new Intent(this, ContractorDashBoardNew.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    // Contractor messages open without an ID extra; only isFromUploadImageService
                    // is added.
                    notificationIntent = new Intent(this, ContractorMessagesActivity.class);
                    notificationIntent.putExtra("isFromUploadImageService", true);
                }

                break;

            case 6:

                // Customer home depends on how the customer signed in: MenuItemsActivity for an
                // account login, otherwise LoginWithBookingNumber with from_login set.
                if (remainFiles > 1 && !isRequestSameType) {
                    boolean isAccountLogin = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(this);
                    if(isAccountLogin ) {
                        notificationIntent = new Intent(this, MenuItemsActivity.class);
                    }else{
                        notificationIntent = new Intent(this, LoginWithBookingNumber.class);
                        notificationIntent.putExtra("from_login", true);
                    }
                    // Task-clearing flags are added only on API levels above M.
                    if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                } else {
                    int visiteID = intent.getIntExtra("visit_id", 0);
                    // The "booking" extra is read as a Parcelable Booking, and its start time
                    // decides which details screen opens.
                    Booking choosenBooking = intent.getParcelableExtra("booking");

                    Date mDate = choosenBooking.getBooking_start();

                    // Both calendars are cut to midnight so only the calendar day is compared.
                    // Example: a booking starting at 14:30 today and a current time of 09:05 both
                    // become 00:00:00.000 of the same day, their millis match, and
                    // TodayBookingDetailsActivity opens; a booking tomorrow opens
                    // NotTodayBookingDetailsActivity.
                    Calendar choosenDate = Calendar.getInstance();
                    choosenDate.setTime(mDate);
                    choosenDate.set(Calendar.HOUR_OF_DAY, 0);
                    choosenDate.set(Calendar.MINUTE, 0);
                    choosenDate.set(Calendar.SECOND, 0);
                    choosenDate.set(Calendar.MILLISECOND, 0);

                    Calendar today = Calendar.getInstance();
                    today.set(Calendar.HOUR_OF_DAY, 0);
                    today.set(Calendar.MINUTE, 0);
                    today.set(Calendar.SECOND, 0);
                    today.set(Calendar.MILLISECOND, 0);

                    boolean isToday = false;
                    if (choosenDate.getTimeInMillis() == today.getTimeInMillis()) {
                        isToday = true;
                    }
                    if (isToday) {
                        notificationIntent = new Intent(this, TodayBookingDetailsActivity.class);
                        // The today screen gets booking_id, visit_id and isFromUploadImageService.
                        notificationIntent.putExtra("booking_id", choosenBooking.getId());
                        notificationIntent.putExtra("booking_num", choosenBooking.getBooking_num());
                        notificationIntent.putExtra("booking_status", choosenBooking.getStatus());
                        notificationIntent.putExtra("visit_id", visiteID);
                        notificationIntent.putExtra("isFromUploadImageService", true);
                    } else {
                        // The other-day screen gets booking_id and isFromUploadImageService,
                        // without visit_id.
                        notificationIntent = new Intent(this, NotTodayBookingDetailsActivity.class);
                        notificationIntent.putExtra("booking_id", choosenBooking.getId());
                        notificationIntent.putExtra("booking_num", choosenBooking.getBooking_num());
                        notificationIntent.putExtra("booking_status", choosenBooking.getStatus());
                        notificationIntent.putExtra("isFromUploadImageService", true);
                    }
                }

                break;

            case 7:
                ArrayList<String> custBookImage = intent.getStringArrayListExtra("imagePaths");
                BookingDiscussionResultObject discussionBook = (BookingDiscussionResultObject) intent.getSerializableExtra("discussion");
                int custBookigID = intent.getIntExtra("bookingID", 0);


                // Mixed customer booking discussions fall back to the customer menu with
                // task-clearing flags.
                if (remainFiles > 1 && !isRequestSameType) {
                    notificationIntent = new Intent(this, MenuItemsActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    // Customer ID and the stored "access_code" are read from the CUSTOMER_SETTING
                    // preferences and handed to the discussion screen as customer_id and
                    // access_token.
                    SharedPreferences preferences = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
                 int customer_id = preferences.getInt("customer_id", 0);
                 String auth_token = preferences.getString("access_code", "");

                    // The rest of the booking context (number, discussion ID, status, address) is
                    // copied from this request's extras so the screen can reopen the same thread.
                    notificationIntent = new Intent(this, DiscussionBookingActivity.class);
                    notificationIntent.putExtra("booking_id", custBookigID);
                    notificationIntent.putExtra("booking_num", intent.getStringExtra("booking_num"));
                    notificationIntent.putExtra("customer_id", customer_id);
                    notificationIntent.putExtra("access_token", auth_token);
                    notificationIntent.putExtra("discussion_id", intent.getStringExtra("discussion_id"));
                    notificationIntent.putExtra("booking_status", intent.getStringExtra("booking_status"));
                    notificationIntent.putExtra("booking_address", intent.getStringExtra("booking_address"));
                    notificationIntent.putExtra("isFromUploadImageService", true);
                }
                break;
            case 1:
                // Contractor booking photos open BookingDetailesActivityNew for the request's
                // bookingID, or the dashboard when mixed requests are pending.
                if (remainFiles > 1 && !isRequestSameType) {
                    notificationIntent = new Intent(this, ContractorDashBoardNew.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    notificationIntent = new Intent(this, BookingDetailesActivityNew.class);
                    notificationIntent.putExtra("bookingID", bookingId);
                }
                break;
            case 2:
                // Contractor profile photo opens ProfileActivity, or the dashboard when mixed
                // requests are pending.
                if (remainFiles > 1 && !isRequestSameType) {
                    notificationIntent = new Intent(this, ContractorDashBoardNew.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    notificationIntent = new Intent(this, ProfileActivity.class);
                }
                break;


            case 8:

                ArrayList<String> office_imagePathscontractor = intent.getStringArrayListExtra("imagePaths");
                ChatWithOfficeResultObject discussionOffice = (ChatWithOfficeResultObject) intent.getSerializableExtra("discussion");

                // Office chat falls back to the customer menu when mixed requests are pending; no
                // task flags are set on this branch.
                if (remainFiles > 1 && !isRequestSameType) {
                    notificationIntent = new Intent(this, MenuItemsActivity.class);
                } else {
                    // The office chat screen is rebuilt from the request's customer, token,
                    // contact and company extras.
                    notificationIntent = new Intent(this, ChatWithOfficeActivity.class);
                    notificationIntent.putExtra("customer_id",intent.getIntExtra("customer_id",0));
                    notificationIntent.putExtra("access_token",intent.getStringExtra("access_token"));
                    notificationIntent.putExtra("mobile",intent.getStringExtra("mobile"));
                    notificationIntent.putExtra("phone",intent.getStringExtra("phone"));
                    notificationIntent.putExtra("company_name",intent.getStringExtra("company_name"));
                    notificationIntent.putExtra("company_avatar",intent.getStringExtra("company_avatar"));
                    notificationIntent.putExtra("isFromUploadImageService", true);
                }
                break;

            case 9:
                // Read once before the branch because both paths depend on it: a customer who did
                // not sign in with an account always gets the login screen.
                boolean isAccountLogin = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(this);

                if (remainFiles > 1 && !isRequestSameType) {
                    if(isAccountLogin){
                        notificationIntent = new Intent(this, MenuItemsActivity.class);
                    }else{
                        notificationIntent = new Intent(this, LoginWithBookingNumber.class);
                        notificationIntent.putExtra("from_login", true);
                    }
                } else {
                if(isAccountLogin){
                    notificationIntent = new Intent(this, CustomerProfileActivity.class);
                }else{
                    notificationIntent = new Intent(this, LoginWithBookingNumber.class);
                    notificationIntent.putExtra("from_login", true);
                }

                }
                break;

            case 10:

                // Answer images from the job screen open the same booking details screen as
                // location 1.
                if (remainFiles > 1 && !isRequestSameType) {
                    notificationIntent = new Intent(this, ContractorDashBoardNew.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    notificationIntent = new Intent(this, BookingDetailesActivityNew.class);
                    notificationIntent.putExtra("bookingID", bookingId);
                }
                break;


            case 11:

                // Answer images from customer rating follow the location 6 fallback, and open
                // TodayBookingDetailsActivity for the booking otherwise.
                if (remainFiles > 1 && !isRequestSameType) {
                    boolean isAccountLogin1 = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(this);
                    if(isAccountLogin1 ) {
                        notificationIntent = new Intent(this, MenuItemsActivity.class);
                    }else{
                        notificationIntent = new Intent(this, LoginWithBookingNumber.class);
                        notificationIntent.putExtra("from_login", true);
                    }
                    if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                } else {
                    notificationIntent = new Intent(this, TodayBookingDetailsActivity.class);
                    notificationIntent.putExtra("booking_id", bookingId);
                    notificationIntent.putExtra("isFromUploadImageService", true);
                }
                break;

        }
        // With a single request pending, only notificationIntent changes here; the upload methods
        // build contentIntent themselves right after calling this method.
        if (remainFiles > 1) {
            builder.setContentText("(" + remainFiles + ")" + getResources().getString(R.string.sending_images));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText("(" + remainFiles + ")" + getResources().getString(R.string.sending_images)));
            // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of the earlier
            // PendingIntent, so tapping the notification opens the latest target.
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            notification = builder.build();
            startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);
        }
    }

/*
    ************************************************************************************
    Upload Answer Images
            ************************************************************************************
*/

    private void uploadAnswerImagesFromRateInCustomer(Intent intent) {

        // Uploads one image per answered question from the customer rating flow. Each item is
        // compressed, uploaded as COMPANY_IMAGE_ATTACHMENT, then linked to its question through
        // imageUploadQuestionsCustomer on a new thread.
        bookingID = intent.getIntExtra("bookingID", 0);
        count = 0;
         // These locals hide the fields of the same name; the callbacks below capture these
         // values.
         String access_token = intent.getStringExtra("access_token");
         int customer_id = intent.getIntExtra("customer_id", 0);
         boolean from_make_booking = intent.getBooleanExtra("from_make_booking", false);
        showUploadedPage(intent);
        // When the request comes from the booking-creation flow, no new content intent is set, and
        // the notification keeps the one it already had.
        if(!from_make_booking) {
            contentIntent = PendingIntent.getActivity(UploadImageService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
        }
        notification = builder.build();
        startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);

        ArrayList<ImageRequestObjectBookingDetails> imgList = (ArrayList<ImageRequestObjectBookingDetails>) intent.getSerializableExtra("imgList");
        final AtomicInteger uploadedCount = new AtomicInteger();

        // A missing "imgList" extra skips all uploads and the completion check below.
        if (imgList != null) {
            for(int i = 0; i < imgList.size(); ++i){

                // Each item gets its own one-element path list and its own upload, so a failure
                // affects only that question.
                ArrayList<String> imagePaths = new ArrayList();
                imagePaths.add(CustomerUtils.compressImage(imgList.get(i).getImageFile(),UploadImageService.this));

                try{



                    // A final copy of the loop index is needed for the anonymous callback and
                    // thread to read this item.
                    int finalI = i;
                    RequestWrapper.uploadInputStream(UploadImageService.this, imagePaths, "jpg", Constants.COMPANY_IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
                        @Override
                        public void onSuccess(ArrayList<String> file_paths) {
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {


                                        // Links the uploaded file paths to the item's booking and
                                        // question using the customer's token and ID.
                                        MsgTypeResponse msgTypeResponse = RequestWrapper.imageUploadQuestionsCustomer(imgList.get(finalI).getBookingId(), imgList.get(finalI).getQuestion_id(), file_paths,access_token,customer_id);
                                        if (null != msgTypeResponse && msgTypeResponse.getType() != null) {
                                            switch (msgTypeResponse.getType()) {
                                                case success:
                                                    // remainFiles is released for this request once
                                                    // every item has succeeded.
                                                    count++;
                                                    if (uploadedCount.incrementAndGet() == imgList.size()) {
                                                        --remainFiles;
                                                        updateNotificationMessage();
                                                    }
                                                    break;
                                                case error:
                                                    // A server error ends this request: remainFiles
                                                    // drops and the notification updates or the service
                                                    // stops.
                                                    --remainFiles;
                                                    updateNotificationMessage();
                                                    break;
                                            }
                                        } else {
                                            // A null reply or a reply without a type is handled
                                            // like an error.
                                            --remainFiles;
                                            updateNotificationMessage();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        --remainFiles;
                                        updateNotificationMessage();
                                    }

                                }
                            });
                            t.start();
                        }

                        @Override
                        public void onFailed() {

                        }

                        @Override
                        public void onSuccess() {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception while starting an item's upload releases remainFiles at once.
                    --remainFiles;
                    updateNotificationMessage();
                }
            }
        }
        try {
            // remainFiles drops here only for an empty list; otherwise the upload threads release it.
            if (imgList != null && imgList.isEmpty()) {
                --remainFiles;
                updateNotificationMessage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uploads answer images from the job start/finish screen, one question per item, through
     * imageUploadQuestions. On success the returned attachment is saved locally, or added to the
     * booking being created when from_make_booking is set, and for an existing booking the
     * question's offline copies are deleted.
     */
    private void uploadAnswerImagesFromStartFinishJob(Intent intent) {

        bookingID = intent.getIntExtra("bookingID", 0);
        count = 0;
        boolean from_make_booking = intent.getBooleanExtra("from_make_booking", false);
        showUploadedPage(intent);


        // Unlike the rating flow, this method sets the content intent whether or not the request
        // comes from booking creation.
        contentIntent = PendingIntent.getActivity(UploadImageService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        notification = builder.build();
        startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);

        ArrayList<ImageRequestObjectBookingDetails> imgList = (ArrayList<ImageRequestObjectBookingDetails>) intent.getSerializableExtra("imgList");
        // Filled by the worker threads with the question ID of each successful upload; read after
        // the loop to delete offline copies.
        ArrayList<Integer> questionsIds = new ArrayList<>();
        final int answerBookingID = bookingID;
        final AtomicInteger uploadedCount = new AtomicInteger();
        if (imgList != null) {
            for(int i = 0; i < imgList.size(); ++i){

                ArrayList<String> imagePaths = new ArrayList();
                imagePaths.add(CustomerUtils.compressImage(imgList.get(i).getImageFile(),UploadImageService.this));

                try{



                    int finalI = i;
                    RequestWrapper.uploadInputStream(UploadImageService.this, imagePaths, "jpg", Constants.COMPANY_IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
                        @Override
                        public void onSuccess(ArrayList<String> file_paths) {
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        MsgTypeResponse msgTypeResponse = RequestWrapper.imageUploadQuestions(imgList.get(finalI).getBookingId(), imgList.get(finalI).getQuestion_id(), file_paths);
                                        if (null != msgTypeResponse && msgTypeResponse.getType() != null) {
                                            switch (msgTypeResponse.getType()) {
                                                case success:
                                                    try {
                                                        // For an existing booking the reply's
                                                        // answer_attachment is saved as an AnswerAttachment
                                                        // row (ID, compressed file, answer ID), and the
                                                        // question is recorded for offline cleanup.
                                                        if (!from_make_booking) {
                                                            if (msgTypeResponse.getAnswer_attachment() != null) {
                                                                AnswerAttachment answerAttachment = new AnswerAttachment();
                                                                answerAttachment.setId(msgTypeResponse.getAnswer_attachment().getAttachment_id());
                                                                answerAttachment.setCompressed_file(msgTypeResponse.getAnswer_attachment().getCompressed_file());
                                                                answerAttachment.setAnswer_id(msgTypeResponse.getAnswer_attachment().getAnswer_id());
                                                                answerAttachment.save();
                                                            }
                                                            if(imgList.get(finalI).getQuestion_id() != null){
                                                                // Question IDs arrive as strings and are parsed to
                                                                // int; a parse failure goes to the catch below.
                                                                questionsIds.add(Integer.parseInt(imgList.get(finalI).getQuestion_id()));
                                                                ImageOffline.DeleteImagesByBookingAndQuestion(answerBookingID, Integer.parseInt(imgList.get(finalI).getQuestion_id()));
                                                            }



                                                        } else {
                                                            // For a booking being created nothing is saved yet:
                                                            // the attachment ID, with the question ID in the
                                                            // answer ID slot, goes into Utils.newBooking's
                                                            // answer attachment list.
                                                            AnswerAttachment answerAttachment = new AnswerAttachment();
                                                            answerAttachment.setId(msgTypeResponse.getAnswer_attachment().getAttachment_id());
                                                            answerAttachment.setAnswer_id(msgTypeResponse.getAnswer_attachment().getQuestion_id());
                                                            Utils.newBooking.getAnswerAttachments().add(answerAttachment);
                                                        }

                                                        count++;
                                                        if (uploadedCount.incrementAndGet() == imgList.size()) {
                                                            --remainFiles;
                                                            updateNotificationMessage();
                                                        }

                                                    } catch (Exception e) {
                                                        // Failures while handling a successful reply release
                                                        // remainFiles; the notification is refreshed by the
                                                        // next call to updateNotificationMessage.
                                                        --remainFiles;
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                                case error:
                                                    --remainFiles;
                                                    updateNotificationMessage();
                                                    break;
                                            }
                                        } else {
                                            --remainFiles;
                                            updateNotificationMessage();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        --remainFiles;
                                        updateNotificationMessage();
                                    }

                                }
                            });
                            t.start();
                        }

                        @Override
                        public void onFailed() {

                        }

                        @Override
                        public void onSuccess() {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    --remainFiles;
                    updateNotificationMessage();
                }
            }
        }
        try {
            // Same completion rule as the rating flow: remainFiles drops here only for an empty
            // list; otherwise the upload threads release it.
            if (imgList != null && imgList.isEmpty()) {
                --remainFiles;
                updateNotificationMessage();
            }
            // Offline images are removed per question for this booking, only for existing bookings
            // and only for the IDs questionsIds holds when this check runs.
            if(!from_make_booking ) {
                if(!questionsIds.isEmpty()){
                    for(int i = 0 ; i < questionsIds.size() ; i++) {
                        ImageOffline.DeleteImagesByBookingAndQuestion(bookingID, questionsIds.get(i));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /*
    ************************************************************************************
    Upload Image For Booking Details
            ************************************************************************************
    */


    private void uploadImageFromBookingDetails(Intent intent) {

        // Uploads contractor photos for a booking, one upload per item. Each returned path is
        // registered through contractorUploadPhotoNew together with the item's service, image type
        // and comment.
        bookingID = intent.getIntExtra("bookingID", 0);
        showUploadedPage(intent);


        contentIntent = PendingIntent.getActivity(UploadImageService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        notification = builder.build();
        startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);
        // Reset to 1 at the start of every batch, so the batch's first photo calls carry 1 again.
        notifyCount = 1;
        final AtomicInteger uploadedCount = new AtomicInteger();

        ArrayList<ImageRequestObjectBookingDetails> imgList = (ArrayList<ImageRequestObjectBookingDetails>) intent.getSerializableExtra("imgList");
        if (imgList != null) {
            for(int i = 0; i < imgList.size(); ++i){
               // Each item is compressed to a separate file before upload; the original path stays
               // in the item.
               ArrayList<String> imagePaths = new ArrayList();
               imagePaths.add(CustomerUtils.compressImage(imgList.get(i).getImageFile(),UploadImageService.this));
               try{



                int finalI = i;
                // Photos go up as IMAGE_ATTACHMENT with the same boolean flag the other attachment
                // uploads use.
                RequestWrapper.uploadInputStream(UploadImageService.this, imagePaths, "jpg", Constants.IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
                    @Override
                    public void onSuccess(ArrayList<String> file_paths) {
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int notify;
                                synchronized (UploadImageService.this) {
                                    notify = notifyCount;
                                    notifyCount = 0;
                                }
                                // Service and image type are turned into strings by concatenation
                                // with an empty prefix before the call.
                                boolean isUploadedPhoto = RequestWrapper.contractorUploadPhotoNew(imgList.get(finalI).getBookingId(), "" + imgList.get(finalI).getService(), "" + imgList.get(finalI).getImageType(), imgList.get(finalI).getComment(), file_paths, notify);
                                // Only a true result counts toward count; remainFiles drops once
                                // every item of this batch has been registered.
                                if (isUploadedPhoto) {
                                    ++count;
                                    if (uploadedCount.incrementAndGet() == imgList.size()) {
                                        synchronized (UploadImageService.this) {
                                            --remainFiles;
                                            updateNotificationMessage();
                                        }
                                    }
                                }

                            }
                        });
                        t.start();
                    }

                    @Override
                    public void onFailed() {

                    }

                    @Override
                    public void onSuccess() {

                    }
                });
               } catch (Exception e) {
                   e.printStackTrace();
                   --remainFiles;
                   updateNotificationMessage();
               }
            }
        }

            // remainFiles drops here only for an empty list; otherwise the upload threads release it.
            if (imgList != null && imgList.isEmpty()) {
                --remainFiles;
                updateNotificationMessage();
            }
    }


    /*
    ************************************************************************************
    Upload Image For Profile
            ************************************************************************************
    */


    private void uploadImageFromProfile(Intent intent) {

        // Uploads a new contractor avatar. Any exception before or during setup is reported to
        // Crashlytics and releases remainFiles.
        try {
            showUploadedPage(intent);

            contentIntent = PendingIntent.getActivity(UploadImageService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);

            notification = builder.build();
            startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);
            String uri = intent.getStringExtra("image_uri");
            // The image is compressed first; the original uri is kept for refreshing the profile
            // screen.
            String compressedFile = CustomerUtils.compressImage(uri, UploadImageService.this);
            ArrayList<String> imagePaths = new ArrayList();
            imagePaths.add(compressedFile);


            // The avatar goes up as USER_ATTACHMENT with the boolean flag set to false, unlike the
            // attachment uploads.
            RequestWrapper.uploadInputStream(UploadImageService.this, imagePaths, "jpg", Constants.USER_ATTACHMENT, false, new OnUploadCallBack() {
                @Override
                public void onSuccess(ArrayList<String> file_paths) {

                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.i("MyAmplifyApp", "" + file_paths.size());

                                // The returned paths are packed into a JSON array for
                                // uploadContractorPhoto.
                                JSONArray newjson = new JSONArray();
                                for (int i = 0; i < file_paths.size(); i++) {
                                    newjson.put(file_paths.get(i));
                                }

                                MsgTypeResponse msgTypeResponse = RequestWrapper.uploadContractorPhoto(newjson);

                                // The reply must be non-null, authorized and typed; anything else
                                // releases remainFiles through the else branch.
                                if (null != msgTypeResponse && msgTypeResponse.isAuthrezed() && msgTypeResponse.getType() != null) {
                                    switch (msgTypeResponse.getType()) {
                                        case success:
                                            // The front ProfileActivity, if any, redraws its
                                            // avatar from the local uri on its UI thread.
                                            if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ProfileActivity) {
                                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ((ProfileActivity) MainApplication.sLastActivity).refreshImageProfile(uri);
                                                    }
                                                });
                                            }
                                            // Profile data is saved again after the server accepts
                                            // the photo, before the request is counted as done.
                                            HelloActivity.saveProfileData();
                                            --remainFiles;
                                            updateNotificationMessage();
                                            break;
                                        case error:
                                            --remainFiles;
                                            updateNotificationMessage();
                                            break;
                                    }
                                } else {
                                    --remainFiles;
                                    updateNotificationMessage();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                --remainFiles;
                                updateNotificationMessage();
                            }

                        }
                    });
                    t.start();
                }

                @Override
                public void onFailed() {

                }

                @Override
                public void onSuccess() {

                }
            });
        } catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            --remainFiles;
            updateNotificationMessage();
            e.printStackTrace();
        }
    }


    /*
    ************************************************************************************
    Upload Image For Complaint Details
            ************************************************************************************
    */

    private void uploadImageFromComplaint(Intent intent) {

        // Posts a complaint message with photos. The original paths, message and complaint ID go
        // into fields, the photos are compressed and uploaded, addDiscussion posts the message on
        // a new thread, and the reply is reconciled with the open complaint screen. Unlike the
        // other discussion flows, the reply handling is inline here.
        imagePaths = intent.getStringArrayListExtra("imagePaths");
        discussion = (BookingDiscussionResultObject) intent.getSerializableExtra("discussion");
        // A local type is used here; the field type keeps its value from other flows.
        String type = intent.getStringExtra("type");
        complaintID = intent.getIntExtra("complaintID", 0);
        // The worker waits below for this message's reply to be handled, on the main thread too,
        // so the next intent does not overwrite the fields above while the reply handler and the
        // screen updates it posts still read them.
        final CountDownLatch replied = new CountDownLatch(1);
        final Handler main = new Handler(Looper.getMainLooper());
        showUploadedPage(intent);


        contentIntent = PendingIntent.getActivity(UploadImageService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        notification = builder.build();
        startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);


        // Compressed copies are uploaded, while imagePaths keeps the originals the screen knows,
        // so grid matching uses the original paths.
        ArrayList<String> imagePathss = new ArrayList();
        for (int i = 0; i < imagePaths.size(); i++) {
            imagePathss.add(CustomerUtils.compressImage(imagePaths.get(i), UploadImageService.this));
        }

        // Each photo that fails reports on its own; only the first ends the request.
        final AtomicInteger failures = new AtomicInteger();
        RequestWrapper.uploadInputStream(UploadImageService.this, imagePathss, "jpg", Constants.IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
            @Override
            public void onSuccess(ArrayList<String> file_paths) {

                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("MyAmplifyApp", "" + file_paths.size());

                        JSONArray newjson = new JSONArray();
                        for (int i = 0; i < file_paths.size(); i++) {
                            newjson.put(file_paths.get(i));
                        }
                        // Images go as the JSON array and the audio argument is null, since
                        // complaints send no recording.
                        allDiscussionResponse = RequestWrapper.addDiscussion(complaintID, type, discussion, newjson, null);
                        // The screen is touched only when it shows this complaint; otherwise the
                        // else branch flags the stored rows.
                        if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ComplaintMessagesActivity
                                && complaintID == ((ComplaintMessagesActivity) MainApplication.sLastActivity).complaintID) {
                                complaintMessagesActivity = (ComplaintMessagesActivity) MainApplication.sLastActivity;

                                if (allDiscussionResponse != null && allDiscussionResponse.getType() != null) {

                                    switch (allDiscussionResponse.getType()) {
                                        case success:
                                            // requestNumber and complaintID are copied into finals
                                            // because the UI runnables run later, after the fields
                                            // may hold another request's values.
                                            final int requestNumberComplaint = requestNumber ;
                                            tempImageList =  new ArrayList<>();
                                            tempImageList.addAll(imagePaths);

                                            final int tempComplaintID = complaintID ;
                                            if (allDiscussionResponse.getDiscussion() != null) {
                                                // The new message is added to the activity's list on
                                                // this thread before the UI thread is asked to
                                                // refresh the adapter.
                                                complaintMessagesActivity.allDiscussionBooking.add(allDiscussionResponse.getDiscussion());
                                                complaintMessagesActivity.userName = allDiscussionResponse.getDiscussion().getUsername();
                                                complaintMessagesActivity.businessName = allDiscussionResponse.getDiscussion().getBusiness_name();
                                                complaintMessagesActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        if (null != complaintMessagesActivity && null != complaintMessagesActivity.complaintDiscussionAdapter) {
                                                            complaintMessagesActivity.complaintDiscussionAdapter.notifyDataSetChanged();
                                                            // Scrolling is posted to the list so it runs after
                                                            // the adapter change is laid out, then jumps to the
                                                            // last message.
                                                            complaintMessagesActivity.complaintDiscussionList.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    complaintMessagesActivity.complaintDiscussionList.getLayoutManager().scrollToPosition(complaintMessagesActivity.allDiscussionBooking.size() - 1);
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }

                                            complaintMessagesActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The grid's current paths are rebuilt and the sent
                                                    // ones removed. Example: grid holds a, b and c, and
                                                    // this request sent a and b, so the grid is reset to
                                                    // c alone.
                                                    ArrayList<String> imagePathsTemp = new ArrayList<>();
                                                    if (complaintMessagesActivity.gvPhotoToSend.getAdapter() != null && complaintMessagesActivity.gvPhotoToSend.getAdapter().getCount() != 0) {
                                                        for (int i = 0; i < complaintMessagesActivity.gvPhotoToSend.getAdapter().getCount(); ++i) {
                                                            imagePathsTemp.add(complaintMessagesActivity.gvPhotoToSend.getAdapter().getItem(i).toString());
                                                        }
                                                    }
                                                    if(imagePathsTemp.size() > 0 && tempImageList != null && tempImageList.size() > 0){
                                                        for(String pathToRemove : tempImageList){
                                                            imagePathsTemp.remove(pathToRemove);
                                                        }
                                                        complaintMessagesActivity.gvPhotoToSend.setAdapter(new LocalPhotoViewAdapter(imagePathsTemp));
                                                    }
                                                    // With no photos left to send, the compose area is
                                                    // hidden and the comment reset.
                                                    if(imagePathsTemp.size() <= 0){
                                                        complaintMessagesActivity.HideLinearLayoutCommentToSend();
                                                        complaintMessagesActivity.restComment();
                                                    }
                                                    // The stored rows for this complaint and request
                                                    // number are deleted, since the message is now on
                                                    // the server.
                                                    UploadedImage.deleteUploadedImagesByObjectID(tempComplaintID,requestNumberComplaint);

                                                    // The SMS prompt appears only when the message asked
                                                    // to notify the customer and has non-blank text.
                                                    if (null != discussion && discussion.isNotifyCustomer() == 1 && null != discussion.getUser_message() && !discussion.getUser_message().trim().equalsIgnoreCase("")) {
                                                        try {
                                                            Complaint complaint = Complaint.getComplaintByID(complaintID);
                                                            // The customer comes from the complaint's booking;
                                                            // the dialog opens only for a non-zero customer ID
                                                            // and a non-empty mobile number.
                                                            if (null != complaint && null != complaint.getBooking() && null != complaint.getBooking().getCustomer()) {
                                                                int customer_id = complaint.getBooking().getCustomer().getId();
                                                                String mobile1 = complaint.getBooking().getCustomer().getMobile1();
                                                                if (customer_id != 0 && mobile1 != null && !mobile1.equalsIgnoreCase("")) {
                                                                    SmsToCustomerFromDiscussion.newInstance(complaint.getBooking().getId(), customer_id, mobile1, discussion.getUser_message())
                                                                            .show(MainApplication.sLastActivity.getSupportFragmentManager(), "SmsToCustomerFromDiscussion");
                                                                }
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            FirebaseCrashlytics.getInstance().recordException(e);
                                                        }
                                                    }
                                                }
                                            });
                                            break;
                                        case error:
                                            // On a server error a fresh copy of the message is
                                            // built with the sent paths attached, so the retry
                                            // layout gets its own object.
                                            tempImageList =  new ArrayList<>();
                                            tempImageList.addAll(imagePaths);
                                            final BookingDiscussionResultObject  tempBookingDiscussionObject = new BookingDiscussionResultObject();
                                            tempBookingDiscussionObject.setAudioFile(discussion.getAudioFile());
                                            tempBookingDiscussionObject.setIsAudio(discussion.getIsAudio());


                                            tempBookingDiscussionObject.setAvatar(discussion.getAvatar());
                                            tempBookingDiscussionObject.setBokAddressForChatList(discussion.getBokAddressForChatList());
                                            tempBookingDiscussionObject.setBokNumForChatList(discussion.getBokNumForChatList());
                                            tempBookingDiscussionObject.setBusiness_name(discussion.getBusiness_name());
                                            tempBookingDiscussionObject.setCreated(discussion.getCreated());
                                            tempBookingDiscussionObject.setDiscussion_id(discussion.getDiscussion_id());

                                            tempBookingDiscussionObject.setImages(discussion.getImages());
                                            tempBookingDiscussionObject.setLarge_path(discussion.getLarge_path());
                                            tempBookingDiscussionObject.setNotifyCustomer(discussion.isNotifyCustomer());

                                            tempBookingDiscussionObject.setUser_message(discussion.getUser_message());
                                            tempBookingDiscussionObject.setPosition(discussion.getPosition());
                                            tempBookingDiscussionObject.setReplies(discussion.getReplies());
                                            tempBookingDiscussionObject.setThumbnail_path(discussion.getThumbnail_path());
                                            tempBookingDiscussionObject.setUploading(discussion.isUploading());
                                            tempBookingDiscussionObject.setUser_id(discussion.getUser_id());
                                            tempBookingDiscussionObject.setUser_name(discussion.getUser_name());
                                            tempBookingDiscussionObject.setUser_role_id(discussion.getUser_role_id());
                                            tempBookingDiscussionObject.setUsername(discussion.getUsername());
                                            tempBookingDiscussionObject.setTempImageList(tempImageList);
                                            final int tempComplaintDiscussionID = complaintID ;
                                            // Final copies of the ID and request number travel
                                            // with the retry so a resend can find the same stored
                                            // rows.
                                            final int tempDiscussionRequestNumber = requestNumber ;

                                            complaintMessagesActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    complaintMessagesActivity.ShowLinearLayoutRetryCommentToSend(tempBookingDiscussionObject,tempImageList,tempComplaintDiscussionID,tempDiscussionRequestNumber);
                                                }
                                            });

                                            break;
                                    }
                                }else{
                                    // A null or untyped reply shows retry with the original
                                    // message object and current field values.
                                    complaintMessagesActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            discussion.setTempImageList(imagePaths);
                                            complaintMessagesActivity.ShowLinearLayoutRetryCommentToSend(discussion,imagePaths,complaintID,requestNumber);
                                        }
                                    });
                                }



                        }else {
                            // With the complaint screen closed, this request's rows are kept and
                            // flagged with isUploaded 1 instead of deleted.
                            List<UploadedImage> uploadedImageList =  UploadedImage.getUploadedObject(complaintID,requestNumber);
                            if(uploadedImageList != null){
                                for (int i = 0; i < uploadedImageList.size(); ++i) {
                                    uploadedImageList.get(i).setIsUploaded(1);
                                    uploadedImageList.get(i).save();
                                }
                            }
                        }
                        // remainFiles drops once per reply, whatever branch ran above.
                        synchronized (UploadImageService.this) {
                            --remainFiles;
                            updateNotificationMessage();
                        }
                        main.post(replied::countDown);
                    }
                });
                t.start();
            }

            @Override
            public void onFailed() {
                // A failed upload shows retry on the complaint's screen, as a missing reply does.
                if (failures.incrementAndGet() == 1) {
                    if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ComplaintMessagesActivity
                            && complaintID == ((ComplaintMessagesActivity) MainApplication.sLastActivity).complaintID) {
                        discussion.setTempImageList(imagePaths);
                        ((ComplaintMessagesActivity) MainApplication.sLastActivity).ShowLinearLayoutRetryCommentToSend(discussion, imagePaths, complaintID, requestNumber);
                    }
                    synchronized (UploadImageService.this) {
                        --remainFiles;
                        updateNotificationMessage();
                    }
                    main.post(replied::countDown);
                }
            }

            @Override
            public void onSuccess() {

            }
        });
        try {
            replied.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /*
    ************************************************************************************
    Upload Image For Booking Discussion
            ************************************************************************************
    */


    private void onPostExecuteUploadImageFromBookingDiscussion() {

        // Handles the reply to a contractor booking discussion post on the thread that made the
        // call. If the open DiscussionBookingActivity shows the same type_id, it updates the
        // screen (success) or shows retry (error or no reply). Otherwise it informs a front
        // BottomBarMessagesActivity and flags the stored rows as uploaded. remainFiles drops once
        // at the end in every case.
        if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof au.jallemex.app.activity.DiscussionBookingActivity
                && DiscussionBookingID == ((au.jallemex.app.activity.DiscussionBookingActivity) MainApplication.sLastActivity).type_id) {
                final au.jallemex.app.activity.DiscussionBookingActivity discussionBookingActivity = (au.jallemex.app.activity.DiscussionBookingActivity) MainApplication.sLastActivity;

                if (allDiscussionResponse != null && allDiscussionResponse.getType() != null) {
                    switch (allDiscussionResponse.getType()) {
                        case success:
                            // The sent paths and a field-by-field copy of the message are taken
                            // first, because UI runnables and retries use them after the shared
                            // fields may have changed.
                            tempImageList = new ArrayList<>();
                            tempImageList.addAll(imagePaths);

                            final BookingDiscussionResultObject  tempDiscussionObject = new BookingDiscussionResultObject();
                            tempDiscussionObject.setAudioFile(discussion.getAudioFile());
                            tempDiscussionObject.setIsAudio(discussion.getIsAudio());

                            tempDiscussionObject.setAvatar(discussion.getAvatar());
                            tempDiscussionObject.setBokAddressForChatList(discussion.getBokAddressForChatList());
                            tempDiscussionObject.setBokNumForChatList(discussion.getBokNumForChatList());
                            tempDiscussionObject.setBusiness_name(discussion.getBusiness_name());
                            tempDiscussionObject.setCreated(discussion.getCreated());
                            tempDiscussionObject.setDiscussion_id(discussion.getDiscussion_id());

                            tempDiscussionObject.setImages(discussion.getImages());
                            tempDiscussionObject.setLarge_path(discussion.getLarge_path());
                            tempDiscussionObject.setNotifyCustomer(discussion.isNotifyCustomer());

                            tempDiscussionObject.setUser_message(discussion.getUser_message());
                            tempDiscussionObject.setPosition(discussion.getPosition());
                            tempDiscussionObject.setReplies(discussion.getReplies());
                            tempDiscussionObject.setThumbnail_path(discussion.getThumbnail_path());
                            tempDiscussionObject.setUploading(discussion.isUploading());
                            tempDiscussionObject.setUser_id(discussion.getUser_id());
                            tempDiscussionObject.setUser_name(discussion.getUser_name());
                            tempDiscussionObject.setUser_role_id(discussion.getUser_role_id());
                            tempDiscussionObject.setUsername(discussion.getUsername());
                            tempDiscussionObject.setTempImageList(tempImageList);
                            // Booking ID and request number are frozen for the UI runnable that
                            // deletes this request's rows.
                            final int tempBookingID = DiscussionBookingID;
                            final int tempRequestNumber = requestNumber;
                            //delete files if recorded audio has been sent
                            if(tempDiscussionObject.getIsAudio().equals("1")){
                                if(discussionBookingActivity.audioRecorder != null){
                                    discussionBookingActivity.audioRecorder.deleteRecording(tempDiscussionObject.getAudioFile());
                                }
                            }

                            if (allDiscussionResponse.getDiscussion() != null) {
                                // The returned discussion is appended, the header names come from
                                // it, and isDiscussionSend is set before the UI refresh is posted.
                                discussionBookingActivity.allDiscussion.add(allDiscussionResponse.getDiscussion());
                                discussionBookingActivity.userName = allDiscussionResponse.getDiscussion().getUsername();
                                discussionBookingActivity.businessName = allDiscussionResponse.getDiscussion().getBusiness_name();
                                discussionBookingActivity.isDiscussionSend = true;
                                discussionBookingActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // When no participants were shown yet, the logged-in
                                        // user's avatar and name are added, since this user has
                                        // now posted.
                                        if (discussionBookingActivity.list.size() == 0) {
                                            discussionBookingActivity.list.add(MainApplication.getLoginUser().getAvatar());
                                            if (discussionBookingActivity.adapter != null) {
                                                discussionBookingActivity.adapter.notifyDataSetChanged();
                                            }
                                            discussionBookingActivity.tvParticipantsNames.setText(MainApplication.getLoginUser().getUsername());
                                            discussionBookingActivity.vDivider.setVisibility(View.VISIBLE);

                                        }

                                        if (discussionBookingActivity.easyAdapter != null) {
                                            discussionBookingActivity.easyAdapter.notifyDataSetChanged();
                                        }

                                        // With messages present the empty placeholder hides and
                                        // the list scrolls to the newest entry; an empty list
                                        // shows the placeholder instead.
                                        if (null == discussionBookingActivity.allDiscussion || discussionBookingActivity.allDiscussion.size() == 0) {
                                            discussionBookingActivity.llNoData.setVisibility(View.VISIBLE);
                                            discussionBookingActivity.vDivider.setVisibility(View.GONE);
                                            discussionBookingActivity.lv_discussion.setVisibility(View.GONE);
                                        } else {
                                            discussionBookingActivity.llNoData.setVisibility(View.GONE);
                                            discussionBookingActivity.vDivider.setVisibility(View.VISIBLE);
                                            discussionBookingActivity.lv_discussion.setVisibility(View.VISIBLE);
                                            if (discussionBookingActivity.lv_discussion != null) {
                                                discussionBookingActivity.lv_discussion.getLayoutManager().scrollToPosition(discussionBookingActivity.allDiscussion.size() - 1);
                                            }
                                        }

                                        ArrayList<String> imagePathsTemp = new ArrayList<>();

                                        if (discussionBookingActivity.gvPhotoToSend.getAdapter() != null && discussionBookingActivity.gvPhotoToSend.getAdapter().getCount() != 0) {
                                            for (int i = 0; i < discussionBookingActivity.gvPhotoToSend.getAdapter().getCount(); ++i) {
                                                imagePathsTemp.add(discussionBookingActivity.gvPhotoToSend.getAdapter().getItem(i).toString());
                                            }
                                        }

                                        if(imagePathsTemp.size() > 0 && tempImageList != null && tempImageList.size() > 0){
                                            // removeAll drops every occurrence of each sent path,
                                            // leaving only photos the user picked after this
                                            // message started sending.
                                            imagePathsTemp.removeAll(tempImageList);
                                            discussionBookingActivity.gvPhotoToSend.setAdapter(new LocalPhotoViewAdapter(imagePathsTemp));
                                        }
                                        UploadedImage.deleteUploadedImagesByObjectID(tempBookingID,tempRequestNumber);
                                        // Rows still stored for this booking with audio flag "1"
                                        // mean another recording is pending; when there are none,
                                        // the recording panel hides.
                                        List<UploadedImage> audioExist = UploadedImage.getSpecificUploadedFiles(tempBookingID, "1");
                                        if(audioExist != null && audioExist.size() <= 0){
                                            discussionBookingActivity.rl_audio_send_container.setVisibility(View.GONE);
                                        }
                                        // The compose area resets only when no photos and no
                                        // pending recordings remain.
                                        if(imagePathsTemp.size() <= 0 && audioExist != null && audioExist.size() <= 0){
                                            discussionBookingActivity.HideLinearLayoutCommentToSend();
                                            discussionBookingActivity.restComment();
                                            if(tempDiscussionObject.getIsAudio().equals("1")) {
                                                discussionBookingActivity.rl_audio_send_container.setVisibility(View.GONE);
                                            }
                                        }


                                        discussionBookingActivity.isDiscussionSend = true;
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("isDiscussionSend", true);
                                        // RESULT_OK with isDiscussionSend tells the calling screen
                                        // that a message was posted while this activity was open.
                                        discussionBookingActivity.setResult(Activity.RESULT_OK, returnIntent);
                                        if (null != discussion && discussion.isNotifyCustomer() == 1 && null != discussion.getUser_message() && !discussion.getUser_message().trim().equalsIgnoreCase("")) {
                                            try {
                                                int customer_id = 0;
                                                String mobile1 = "";
                                                int bookingId = 0;

                                                // The customer is found through the discussion type:
                                                // a booking directly, or the booking behind an
                                                // estimate or invoice, all looked up by the same ID.
                                                // Any other type leaves bookingId at 0, and no SMS
                                                // dialog opens.
                                                switch (type) {
                                                    case "booking": {
                                                        Booking booking = Booking.getByID(tempBookingID);
                                                        if (null != booking && null != booking.getCustomer()) {
                                                            bookingId = booking.getId();
                                                            customer_id = booking.getCustomer().getId();
                                                            mobile1 = booking.getCustomer().getMobile1();
                                                        }
                                                        break;
                                                    }
                                                    case "estimate": {
                                                        Estimate estimate = Estimate.getEstimateByID(tempBookingID);
                                                        if (null != estimate && null != estimate.getBooking() && null != estimate.getBooking().getCustomer()) {
                                                            bookingId = estimate.getBooking().getId();
                                                            customer_id = estimate.getBooking().getCustomer().getId();
                                                            mobile1 = estimate.getBooking().getCustomer().getMobile1();
                                                        }
                                                        break;
                                                    }
                                                    case "invoice": {
                                                        Invoice invoice = Invoice.getInvoiceByID(tempBookingID);
                                                        if (null != invoice && null != invoice.getBooking() && null != invoice.getBooking().getCustomer()) {
                                                            bookingId = invoice.getBooking().getId();
                                                            customer_id = invoice.getBooking().getCustomer().getId();
                                                            mobile1 = invoice.getBooking().getCustomer().getMobile1();
                                                        }
                                                        break;
                                                    }
                                                }

                                                // The SMS dialog opens only when booking, customer
                                                // and mobile number were all found.
                                                if (bookingId != 0 && customer_id != 0 && mobile1 != null && !mobile1.equalsIgnoreCase("")) {


                                                    SmsToCustomerFromDiscussion
                                                            .newInstance(bookingId, customer_id, mobile1, discussion.getUser_message())
                                                            .show(MainApplication.sLastActivity.getSupportFragmentManager(), "SmsToCustomerFromDiscussion");
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }

                                    }
                                });

                            }
                            break;
                        case error:
                            // On a server error a standalone copy of the message with the sent
                            // paths is handed to the retry layout with the booking ID and request
                            // number.
                            tempImageList = new ArrayList<>();
                            tempImageList.addAll(imagePaths);
                            final BookingDiscussionResultObject  tempBookingDiscussionObject = new BookingDiscussionResultObject();
                            tempBookingDiscussionObject.setAudioFile(discussion.getAudioFile());
                            tempBookingDiscussionObject.setIsAudio(discussion.getIsAudio());

                            tempBookingDiscussionObject.setAvatar(discussion.getAvatar());
                            tempBookingDiscussionObject.setBokAddressForChatList(discussion.getBokAddressForChatList());
                            tempBookingDiscussionObject.setBokNumForChatList(discussion.getBokNumForChatList());
                            tempBookingDiscussionObject.setBusiness_name(discussion.getBusiness_name());
                            tempBookingDiscussionObject.setCreated(discussion.getCreated());
                            tempBookingDiscussionObject.setDiscussion_id(discussion.getDiscussion_id());

                            tempBookingDiscussionObject.setImages(discussion.getImages());
                            tempBookingDiscussionObject.setLarge_path(discussion.getLarge_path());
                            tempBookingDiscussionObject.setNotifyCustomer(discussion.isNotifyCustomer());

                            tempBookingDiscussionObject.setUser_message(discussion.getUser_message());
                            tempBookingDiscussionObject.setPosition(discussion.getPosition());
                            tempBookingDiscussionObject.setReplies(discussion.getReplies());
                            tempBookingDiscussionObject.setThumbnail_path(discussion.getThumbnail_path());
                            tempBookingDiscussionObject.setUploading(discussion.isUploading());
                            tempBookingDiscussionObject.setUser_id(discussion.getUser_id());
                            tempBookingDiscussionObject.setUser_name(discussion.getUser_name());
                            tempBookingDiscussionObject.setUser_role_id(discussion.getUser_role_id());
                            tempBookingDiscussionObject.setUsername(discussion.getUsername());
                            tempBookingDiscussionObject.setTempImageList(tempImageList);
                            final int tempBookingDiscussionID = DiscussionBookingID;
                            final int tempDiscussionRequestNumber = requestNumber;
                            discussionBookingActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    discussionBookingActivity.ShowLinearLayoutRetryCommentToSend(tempBookingDiscussionObject,tempImageList,tempBookingDiscussionID,tempDiscussionRequestNumber);
                                }
                            });

                            break;
                    }

                }else{
                    // A null or untyped reply shows retry with the shared message object itself.
                    discussionBookingActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            discussion.setTempImageList(imagePaths);
                            discussionBookingActivity.ShowLinearLayoutRetryCommentToSend(discussion,imagePaths,DiscussionBookingID,requestNumber);
                        }
                    });
                }

        }else{
                // When the message list screen is in front instead, it gets the same
                // isDiscussionSend result through a direct onActivityResult call so it can
                // refresh.
                if(MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof BottomBarMessagesActivity){
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("isDiscussionSend", true);
                    ((BottomBarMessagesActivity)MainApplication.sLastActivity).onActivityResult(0,Activity.RESULT_OK,returnIntent);
                }
                // The stored rows for this booking and request number are kept and flagged with
                // isUploaded 1.
                List<UploadedImage> uploadedImageList =  UploadedImage.getUploadedObject(DiscussionBookingID,requestNumber);
                if(uploadedImageList != null){
                    for (int i = 0; i < uploadedImageList.size(); ++i) {
                        uploadedImageList.get(i).setIsUploaded(1);
                        uploadedImageList.get(i).save();
                    }
                }

        }
        // One decrement per handled reply; at zero the service stops.
        --remainFiles;
        updateNotificationMessage();
        }
    private void uploadImageFromBookingDiscussion(Intent intent) {
        // Sends a contractor booking discussion message, either a recording or photos. Fields are
        // filled from the extras first, because onPostExecuteUploadImageFromBookingDiscussion
        // reads them instead of taking parameters.
        try{
            imagePaths = intent.getStringArrayListExtra("imagePaths");
            discussion = (BookingDiscussionResultObject) intent.getSerializableExtra("discussion");
            type = intent.getStringExtra("type");
            DiscussionBookingID = intent.getIntExtra("type_id", 0);
            // The worker waits below for this message's reply to be handled, on the main thread
            // too, so the next intent does not overwrite the fields above while the reply handler
            // and the screen updates it posts still read them.
            final CountDownLatch replied = new CountDownLatch(1);
            final Handler main = new Handler(Looper.getMainLooper());
            showUploadedPage(intent);


            contentIntent = PendingIntent.getActivity(UploadImageService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);

            notification = builder.build();
            startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);

            ArrayList<String> imagePathss = new ArrayList();
            // An audio flag of "1" sends only the recording; the image branch runs otherwise.
            if(discussion.getIsAudio() != null && discussion.getIsAudio().equals("1")){

                audioPath = intent.getStringExtra("audioPath");

                ArrayList<String> tempAudioPath = new ArrayList();
                tempAudioPath.add(audioPath);

                // The recording is uploaded uncompressed as an mp3 AUDIO_ATTACHMENT.
                RequestWrapper.uploadInputStream(UploadImageService.this, tempAudioPath, "mp3", Constants.AUDIO_ATTACHMENT, true, new OnUploadCallBack() {

                    @Override
                    public void onSuccess(ArrayList<String> file_paths) {

                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("MyAmplifyApp", "" + file_paths.size());

                                JSONArray newjson = new JSONArray();
                                for (int i = 0; i < file_paths.size(); i++) {
                                    newjson.put(file_paths.get(i));
                                }
                                // For a recording the images argument is an empty JSON array and
                                // the uploaded audio paths go in the last argument.
                                allDiscussionResponse = RequestWrapper.addDiscussion(DiscussionBookingID, type, discussion, new JSONArray(), newjson);
                                onPostExecuteUploadImageFromBookingDiscussion();
                                main.post(replied::countDown);
                            }
                        });
                        t.start();

                    }

                    @Override
                    public void onFailed() {
                        allDiscussionResponse = null;
                        onPostExecuteUploadImageFromBookingDiscussion();
                        main.post(replied::countDown);
                    }

                    @Override
                    public void onSuccess() {

                    }
                });


            }else{

                // Photos are compressed one by one into a separate list, leaving imagePaths as the
                // originals.
                for (int i = 0; i < imagePaths.size(); i++) {
                    imagePathss.add(CustomerUtils.compressImage(imagePaths.get(i), UploadImageService.this));
                }
                // Each photo that fails reports on its own; only the first ends the request.
                final AtomicInteger failures = new AtomicInteger();

                RequestWrapper.uploadInputStream(UploadImageService.this, imagePathss, "jpg", Constants.IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
                    @Override
                    public void onSuccess(ArrayList<String> file_paths) {



                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("MyAmplifyApp", "" + file_paths.size());

                                JSONArray newjson = new JSONArray();
                                for (int i = 0; i < file_paths.size(); i++) {
                                    newjson.put(file_paths.get(i));
                                }

                                // For photos the uploaded paths go in the images argument and the
                                // audio argument is null.
                                allDiscussionResponse = RequestWrapper.addDiscussion(DiscussionBookingID, type, discussion, newjson, null);

                                onPostExecuteUploadImageFromBookingDiscussion();
                                main.post(replied::countDown);

                            }
                        });
                        t.start();
                    }

                    @Override
                    public void onFailed() {
                        if (failures.incrementAndGet() == 1) {
                            allDiscussionResponse = null;
                            onPostExecuteUploadImageFromBookingDiscussion();
                            main.post(replied::countDown);
                        }
                    }

                    @Override
                    public void onSuccess() {

                    }
                });
            }
            replied.await();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            // If setup fails while the discussion screen is in front, retry is shown with the
            // original message, and the request is still counted as finished.
            if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof au.jallemex.app.activity.DiscussionBookingActivity) {
                discussion.setTempImageList(imagePaths);
                ((au.jallemex.app.activity.DiscussionBookingActivity)MainApplication.sLastActivity).ShowLinearLayoutRetryCommentToSend(discussion,imagePaths,DiscussionBookingID, requestNumber);
            }
            --remainFiles;
            updateNotificationMessage();
        }

    }


    /*
    ************************************************************************************
    Upload Image For Contractor Discussion
            ************************************************************************************
    */



    private void onPostExecuteUploadImageFromContractorDiscussion() {
        // Handles the reply to a contractor-to-contractor message on the calling thread. Any front
        // ContractorMessagesActivity is updated, without comparing contractor IDs. An unauthorized
        // or missing reply shows retry plus a server-error message; a closed screen leads to the
        // BottomBarMessagesActivity result and flagged rows.
        if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ContractorMessagesActivity) {
            final ContractorMessagesActivity contractorDiscussionActivity = (ContractorMessagesActivity) MainApplication.sLastActivity;
            // Success and error branches need a non-null, authorized and typed reply.
            if (addContractorDiscussion != null && addContractorDiscussion.getAuthrezed() && addContractorDiscussion.getType() != null) {
                switch (addContractorDiscussion.getType()) {
                    case success:
                        try {
                            // Contractor ID and request number are frozen for the UI runnable that
                            // deletes this request's rows.
                            final int tempContractorID = contractorID ;
                            final int tempRequestNumber = requestNumber ;

                             tempImageList = new ArrayList<>();
                            tempImageList.addAll(imagePaths);

                            // A field-by-field copy of the message with the sent paths is made;
                            // the success path uses it to delete the recording and check the audio
                            // flag.
                            final ContractorDiscussion tempDiscussionObject = new ContractorDiscussion();
                            tempDiscussionObject.setAudioFile(aContractorDiscussion.getAudioFile());
                            tempDiscussionObject.setIsAudio(aContractorDiscussion.getIsAudio());
                            tempDiscussionObject.setAvatar(aContractorDiscussion.getAvatar());
                            tempDiscussionObject.setCreated(aContractorDiscussion.getCreated());
                            tempDiscussionObject.setDiscussion_id(aContractorDiscussion.getDiscussion_id());

                            tempDiscussionObject.setImages(aContractorDiscussion.getImages());
                            tempDiscussionObject.setUser_message(aContractorDiscussion.getUser_message());
                            tempDiscussionObject.setReplies(aContractorDiscussion.getReplies());
                            tempDiscussionObject.setThumbnail_path(aContractorDiscussion.getThumbnail_path());
                            tempDiscussionObject.setUploading(aContractorDiscussion.isUploading());
                            tempDiscussionObject.setUser_id(aContractorDiscussion.getUser_id());
                            tempDiscussionObject.setUsername(aContractorDiscussion.getUsername());
                            tempDiscussionObject.setTempImageList(tempImageList);

                            //delete files if recorded audio has been sent
                            if(tempDiscussionObject.getIsAudio().equals("1")){
                                if(contractorDiscussionActivity.mAudioRecorder != null){
                                    contractorDiscussionActivity.mAudioRecorder.deleteRecording(tempDiscussionObject.getAudioFile());
                                }
                            }

                            // The returned message is appended on this thread, before the UI
                            // refresh is posted.
                            contractorDiscussionActivity.ContractorDiscussionsList.add(addContractorDiscussion.getContractorDiscussion());

                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // When no participants were shown yet, the logged-in
                                        // user's avatar and name are added.
                                        if (contractorDiscussionActivity.list.size() == 0) {

                                            contractorDiscussionActivity.list.add(MainApplication.getLoginUser().getAvatar());

                                            if (contractorDiscussionActivity.discussionImagesListAdapter != null) {
                                                contractorDiscussionActivity.discussionImagesListAdapter.notifyDataSetChanged();
                                            }
                                            contractorDiscussionActivity.tvParticipantsNames.setText(MainApplication.getLoginUser().getUsername());
                                        }

                                        // With messages present the list shows and scrolls
                                        // smoothly to the adapter's item count; otherwise the
                                        // empty placeholder shows.
                                        if (!contractorDiscussionActivity.ContractorDiscussionsList.isEmpty()) {
                                            contractorDiscussionActivity.listDiscussion.setVisibility(View.VISIBLE);
                                            contractorDiscussionActivity.llNoData.setVisibility(View.GONE);
                                            if (contractorDiscussionActivity.contractorMessagesAdapter != null) {
                                                contractorDiscussionActivity.contractorMessagesAdapter.notifyDataSetChanged();
                                            }
                                            if (contractorDiscussionActivity.listDiscussion != null && contractorDiscussionActivity.contractorMessagesAdapter != null) {
                                                contractorDiscussionActivity.listDiscussion.smoothScrollToPosition(contractorDiscussionActivity.contractorMessagesAdapter.getItemCount());
                                            }
                                        } else {
                                            contractorDiscussionActivity.listDiscussion.setVisibility(View.GONE);
                                            contractorDiscussionActivity.llNoData.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }

                            contractorDiscussionActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<String> imagePathsTemp = new ArrayList<>();

                                    if (contractorDiscussionActivity.gvPhotoToSend.getAdapter() != null && contractorDiscussionActivity.gvPhotoToSend.getAdapter().getCount() != 0) {
                                        for (int i = 0; i < contractorDiscussionActivity.gvPhotoToSend.getAdapter().getCount(); ++i) {
                                            imagePathsTemp.add(contractorDiscussionActivity.gvPhotoToSend.getAdapter().getItem(i).toString());
                                        }
                                    }
                                    if(imagePathsTemp.size() > 0 && tempImageList != null && tempImageList.size() > 0){
                                        // Photos sent by this request leave the pending grid;
                                        // photos picked later stay.
                                        imagePathsTemp.removeAll(tempImageList);
                                        contractorDiscussionActivity.gvPhotoToSend.setAdapter(new LocalPhotoViewAdapter(imagePathsTemp));
                                    }
                                    UploadedImage.deleteUploadedImagesByObjectID(tempContractorID,tempRequestNumber);
                                    // Pending rows with audio flag "1" for this contractor decide
                                    // whether the recording panel stays visible.
                                    List<UploadedImage> audioExist = UploadedImage.getSpecificUploadedFiles(tempContractorID, "1");
                                    if(audioExist != null && audioExist.size() <= 0){
                                        contractorDiscussionActivity.rl_audio_send_container.setVisibility(View.GONE);
                                    }
                                    if(imagePathsTemp.size() <= 0 && audioExist != null && audioExist.size() <= 0){
                                        contractorDiscussionActivity.HideLinearLayoutCommentToSend();
                                        contractorDiscussionActivity.restComment();
                                        if(tempDiscussionObject.getIsAudio().equals("1")) {
                                            contractorDiscussionActivity.rl_audio_send_container.setVisibility(View.GONE);
                                        }
                                    }

                                    // RESULT_OK with isDiscussionSend lets the calling screen
                                    // refresh.
                                    contractorDiscussionActivity.isDiscussionSend = true;
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("isDiscussionSend", contractorDiscussionActivity.isDiscussionSend);
                                    contractorDiscussionActivity.setResult(Activity.RESULT_OK, returnIntent);

                                }
                            });


                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                        break;
                    case error:
                        // On a server error a copy of the message with the sent paths goes to the
                        // retry layout with the contractor ID and request number.
                        tempImageList = new ArrayList<>();
                        tempImageList.addAll(imagePaths);
                        final ContractorDiscussion tempDiscussionObject = new ContractorDiscussion();
                        tempDiscussionObject.setAudioFile(aContractorDiscussion.getAudioFile());
                        tempDiscussionObject.setIsAudio(aContractorDiscussion.getIsAudio());
                        tempDiscussionObject.setAvatar(aContractorDiscussion.getAvatar());
                        tempDiscussionObject.setCreated(aContractorDiscussion.getCreated());
                        tempDiscussionObject.setDiscussion_id(aContractorDiscussion.getDiscussion_id());

                        tempDiscussionObject.setImages(aContractorDiscussion.getImages());
                        tempDiscussionObject.setUser_message(aContractorDiscussion.getUser_message());
                        tempDiscussionObject.setReplies(aContractorDiscussion.getReplies());
                        tempDiscussionObject.setThumbnail_path(aContractorDiscussion.getThumbnail_path());
                        tempDiscussionObject.setUploading(aContractorDiscussion.isUploading());
                        tempDiscussionObject.setUser_id(aContractorDiscussion.getUser_id());
                        tempDiscussionObject.setUsername(aContractorDiscussion.getUsername());
                        tempDiscussionObject.setTempImageList(tempImageList);
                        final int tempContractorDiscussionID = contractorID ;
                        final int tempContractorDiscussionRequestNumber = requestNumber ;

                        contractorDiscussionActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                contractorDiscussionActivity.ShowLinearLayoutRetryCommentToSend(tempDiscussionObject,tempImageList,tempContractorDiscussionID,tempContractorDiscussionRequestNumber);
                            }
                        });
                        break;
                }
            } else {
                // A missing or unauthorized reply shows retry with the original message and a
                // generic wrong-response message from MsgWrapper.
                contractorDiscussionActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aContractorDiscussion.setTempImageList(imagePaths);
                        contractorDiscussionActivity.ShowLinearLayoutRetryCommentToSend(aContractorDiscussion,imagePaths,contractorID,requestNumber);
                    }
                });

                MsgWrapper.MsgWrongFromServer();
            }
        }else{
            // With the contractor screen closed, a front BottomBarMessagesActivity gets the
            // isDiscussionSend result directly.
            if(MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof BottomBarMessagesActivity){
                Intent returnIntent = new Intent();
                returnIntent.putExtra("isDiscussionSend", true);
                ((BottomBarMessagesActivity)MainApplication.sLastActivity).onActivityResult(0,Activity.RESULT_OK,returnIntent);
            }
            // The stored rows for this contractor and request number are kept and flagged with
            // isUploaded 1.
            List<UploadedImage> uploadedImageList =  UploadedImage.getUploadedObject(contractorID,requestNumber);
            if(uploadedImageList != null){
                for (int i = 0; i < uploadedImageList.size(); ++i) {
                    uploadedImageList.get(i).setIsUploaded(1);
                    uploadedImageList.get(i).save();
                }
            }

        }
        // One decrement per reply, whatever branch ran.
        --remainFiles;
        updateNotificationMessage();
        }
    private void uploadImageFromContractorDiscussion(Intent intent) {
        // Sends a contractor-to-contractor message, a recording or photos, through
        // addContractorDiscussion. Fields are set from the extras first because the post-execute
        // method reads them.
        try {
            imagePaths = intent.getStringArrayListExtra("imagePaths");
            contractorID = intent.getIntExtra("contractorID", 0);
            aContractorDiscussion = (ContractorDiscussion) intent.getSerializableExtra("discussion");
            type = intent.getStringExtra("type");
            // The worker waits below for this message's reply to be handled, on the main thread
            // too, so the next intent does not overwrite the fields above while the reply handler
            // and the screen updates it posts still read them.
            final CountDownLatch replied = new CountDownLatch(1);
            final Handler main = new Handler(Looper.getMainLooper());
            showUploadedPage(intent);
            contentIntent = PendingIntent.getActivity(UploadImageService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            notification = builder.build();
            startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);
            ArrayList<String> imagePathss = new ArrayList();

            // An audio flag of "1" sends only the recording as an mp3 AUDIO_ATTACHMENT.
            if(aContractorDiscussion.getIsAudio() != null && aContractorDiscussion.getIsAudio().equals("1")){

                audioPath = intent.getStringExtra("audioPath");

                ArrayList<String> tempAudioPath = new ArrayList();
                tempAudioPath.add(audioPath);

                RequestWrapper.uploadInputStream(UploadImageService.this, tempAudioPath, "mp3", Constants.AUDIO_ATTACHMENT, true, new OnUploadCallBack() {

                    @Override
                    public void onSuccess(ArrayList<String> file_paths) {

                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("MyAmplifyApp", "" + file_paths.size());

                                JSONArray newjson = new JSONArray();
                                for (int i = 0; i < file_paths.size(); i++) {
                                    newjson.put(file_paths.get(i));
                                }

                                // For a recording the images argument is an empty JSON array and
                                // the audio paths go last.
                                addContractorDiscussion = RequestWrapper.addContractorDiscussion(aContractorDiscussion, new JSONArray(), newjson);
                                onPostExecuteUploadImageFromContractorDiscussion();
                                main.post(replied::countDown);

                            }
                        });
                        t.start();
                    }

                    @Override
                    public void onFailed() {
                        addContractorDiscussion = null;
                        onPostExecuteUploadImageFromContractorDiscussion();
                        main.post(replied::countDown);
                    }

                    @Override
                    public void onSuccess() {

                    }
                });

            }else{
                // Photos are compressed into a separate list; imagePaths keeps the originals for
                // grid matching and retry.
                for (int i = 0; i < imagePaths.size(); i++) {
                    imagePathss.add(CustomerUtils.compressImage(imagePaths.get(i), UploadImageService.this));
                }


                // Each photo that fails reports on its own; only the first ends the request.
                final AtomicInteger failures = new AtomicInteger();
                RequestWrapper.uploadInputStream(UploadImageService.this, imagePathss, "jpg", Constants.IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
                    @Override
                    public void onSuccess(ArrayList<String> file_paths) {

                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("MyAmplifyApp", "" + file_paths.size());

                                JSONArray newjson = new JSONArray();
                                for (int i = 0; i < file_paths.size(); i++) {
                                    newjson.put(file_paths.get(i));
                                }
                                // For photos the uploaded paths go in the images argument and the
                                // audio argument is null.
                                addContractorDiscussion = RequestWrapper.addContractorDiscussion(aContractorDiscussion, newjson, null);
                                onPostExecuteUploadImageFromContractorDiscussion();
                                main.post(replied::countDown);
                            }
                        });
                        t.start();



                    }

                    @Override
                    public void onFailed() {
                        if (failures.incrementAndGet() == 1) {
                            addContractorDiscussion = null;
                            onPostExecuteUploadImageFromContractorDiscussion();
                            main.post(replied::countDown);
                        }
                    }

                    @Override
                    public void onSuccess() {

                    }
                });
            }
            replied.await();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            // If setup fails while the contractor screen is in front, retry is shown with the
            // original message; the request still counts as finished.
            if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ContractorMessagesActivity) {
                aContractorDiscussion.setTempImageList(imagePaths);
                ((ContractorMessagesActivity)MainApplication.sLastActivity).ShowLinearLayoutRetryCommentToSend(aContractorDiscussion,imagePaths,contractorID,requestNumber);
            }
            --remainFiles;
            updateNotificationMessage();
        }
    }


    /*
    ************************************************************************************
    Upload Image For Customer Booking Details
            ************************************************************************************
    */


    private void uploadImageFromCustomerBookingDetails(Intent intent) {

       // Uploads customer photos for a booking, one upload per item, and registers each through
       // customerUploadPhotoNew with the customer's token and ID.
       showUploadedPage(intent);


        contentIntent = PendingIntent.getActivity(UploadImageService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        notification = builder.build();
        startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);
        // Reset to 1 at the start of each batch, so the batch's first calls carry 1.
        notifyCountCustomer = 1;
        final AtomicInteger uploadedCount = new AtomicInteger();

        ArrayList<ImageRequestObjectBookingDetails> imgListcustomer = (ArrayList<ImageRequestObjectBookingDetails>) intent.getSerializableExtra("imgList");
        // Unlike the discussion flows, the token extra here is named "accessToken".
        String accessToken = intent.getStringExtra("accessToken");
        int customer_id = intent.getIntExtra("customer_id", 0);
        if (imgListcustomer != null) {
            // An empty list starts no uploads, and the check below then releases remainFiles.
            if(!imgListcustomer.isEmpty()){
                for(int i = 0; i < imgListcustomer.size(); ++i){
                    ArrayList<String> imagePathss = new ArrayList();
                    imagePathss.add(CustomerUtils.compressImage(imgListcustomer.get(i).getImageFile(),UploadImageService.this));
                    try{



                        int finalI = i;
                        RequestWrapper.uploadInputStream(UploadImageService.this, imagePathss, "jpg", Constants.IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
                            @Override
                            public void onSuccess(ArrayList<String> file_paths) {
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                       int notify;
                                       synchronized (UploadImageService.this) {
                                           notify = notifyCountCustomer;
                                           notifyCountCustomer = 0;
                                       }
                                       // Service and image type are turned into strings before the
                                       // call; only the batch's first call takes notifyCountCustomer's 1.
                                       boolean isUploadedPhotoCustomer = RequestWrapper.customerUploadPhotoNew(imgListcustomer.get(finalI).getBookingId(), "" + imgListcustomer.get(finalI).getService(), "" + imgListcustomer.get(finalI).getImageType(), imgListcustomer.get(finalI).getComment(), file_paths,accessToken,customer_id,notify);
                                        if (isUploadedPhotoCustomer) {
                                            ++count;
                                            if (uploadedCount.incrementAndGet() == imgListcustomer.size()) {
                                                synchronized (UploadImageService.this) {
                                                    --remainFiles;
                                                    updateNotificationMessage();
                                                }
                                            }
                                        }

                                    }
                                });
                                t.start();
                            }

                            @Override
                            public void onFailed() {

                            }

                            @Override
                            public void onSuccess() {

                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        --remainFiles;
                        updateNotificationMessage();
                    }
                }
            }
        }

        // remainFiles drops here only for an empty list; otherwise the upload threads release it.
        if (imgListcustomer != null && imgListcustomer.isEmpty()) {
            --remainFiles;
            updateNotificationMessage();
        }
    }


    /*
    ************************************************************************************
    Upload Image For Customer Booking Discussion
            ************************************************************************************
    */


    private void onPostExecuteUploadImageFromCustomerBookingDiscussion() {

        // Handles the reply to a customer booking discussion post. The screen is updated only when
        // the open customer DiscussionBookingActivity shows the same booking_id. Otherwise the
        // stored rows are flagged, with no message-list notification as in the contractor flow.
        if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof DiscussionBookingActivity
                && DiscussionBookingID == ((DiscussionBookingActivity) MainApplication.sLastActivity).booking_id) {
                final DiscussionBookingActivity discussionBookingActivity = (DiscussionBookingActivity) MainApplication.sLastActivity;
                if (allDiscussionResponse != null && allDiscussionResponse.getType() != null) {
                    switch (allDiscussionResponse.getType()) {
                        case success:
                            // A copy of the sent paths and a field-by-field copy of the message
                            // are taken before the UI work is posted.
                            tempImageList = new ArrayList<>();
                            tempImageList.addAll(imagePaths);

                            final BookingDiscussionResultObject  tempDiscussionObject = new BookingDiscussionResultObject();
                            tempDiscussionObject.setAudioFile(discussion.getAudioFile());
                            tempDiscussionObject.setIsAudio(discussion.getIsAudio());

                            tempDiscussionObject.setAvatar(discussion.getAvatar());
                            tempDiscussionObject.setBokAddressForChatList(discussion.getBokAddressForChatList());
                            tempDiscussionObject.setBokNumForChatList(discussion.getBokNumForChatList());
                            tempDiscussionObject.setBusiness_name(discussion.getBusiness_name());
                            tempDiscussionObject.setCreated(discussion.getCreated());
                            tempDiscussionObject.setDiscussion_id(discussion.getDiscussion_id());

                            tempDiscussionObject.setImages(discussion.getImages());
                            tempDiscussionObject.setLarge_path(discussion.getLarge_path());
                            tempDiscussionObject.setNotifyCustomer(discussion.isNotifyCustomer());

                            tempDiscussionObject.setUser_message(discussion.getUser_message());
                            tempDiscussionObject.setPosition(discussion.getPosition());
                            tempDiscussionObject.setReplies(discussion.getReplies());
                            tempDiscussionObject.setThumbnail_path(discussion.getThumbnail_path());
                            tempDiscussionObject.setUploading(discussion.isUploading());
                            tempDiscussionObject.setUser_id(discussion.getUser_id());
                            tempDiscussionObject.setUser_name(discussion.getUser_name());
                            tempDiscussionObject.setUser_role_id(discussion.getUser_role_id());
                            tempDiscussionObject.setUsername(discussion.getUsername());
                            tempDiscussionObject.setTempImageList(tempImageList);
                            // Booking ID and request number are frozen for the runnable that
                            // deletes this request's rows.
                            final int tempBookingID = DiscussionBookingID;
                            final int tempRequestNumber = requestNumber;
                            //delete files if recorded audio has been sent
                            if(tempDiscussionObject.getIsAudio().equals("1")){
                                if(discussionBookingActivity.audioRecorder != null){
                                    discussionBookingActivity.audioRecorder.deleteRecording(tempDiscussionObject.getAudioFile());
                                }
                            }
                            if (allDiscussionResponse.getDiscussion() != null) {
                                // The returned discussion is appended and the header names copied
                                // from it before the refresh is posted.
                                discussionBookingActivity.allDiscussionBooking.add(allDiscussionResponse.getDiscussion());
                                discussionBookingActivity.userName = allDiscussionResponse.getDiscussion().getUsername();
                                discussionBookingActivity.businessName = allDiscussionResponse.getDiscussion().getBusiness_name();
                                discussionBookingActivity.isDiscussionSend = true;
                                discussionBookingActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (discussionBookingActivity.list.size() == 0) {
                                            // With no participants listed yet, a placeholder entry
                                            // is added and the header shows customer_name from the
                                            // request.
                                            discussionBookingActivity.list.add("");
                                            if (discussionBookingActivity.adapter != null) {
                                                discussionBookingActivity.adapter.notifyDataSetChanged();
                                            }
                                            discussionBookingActivity.tvParticipantsNames.setText(customer_name);

                                        }

                                        if (discussionBookingActivity.easyAdapter != null) {
                                            discussionBookingActivity.easyAdapter.notifyDataSetChanged();
                                        }

                                        // An empty list shows the no-data and remove views and
                                        // hides the phone, back, arrow and list views; otherwise
                                        // the reverse, and the list scrolls to the newest message.
                                        if (null == discussionBookingActivity.allDiscussionBooking || discussionBookingActivity.allDiscussionBooking.size() == 0) {
                                            discussionBookingActivity.llNoData.setVisibility(View.VISIBLE);
                                            discussionBookingActivity.llRemove.setVisibility(View.VISIBLE);
                                            discussionBookingActivity.txtPhone.setVisibility(View.GONE);
                                            discussionBookingActivity.ta_back.setVisibility(View.GONE);
                                            discussionBookingActivity.tv_arrow.setVisibility(View.GONE);
                                            discussionBookingActivity.bookingDiscussionList.setVisibility(View.GONE);
                                        } else {
                                            discussionBookingActivity.llNoData.setVisibility(View.GONE);
                                            discussionBookingActivity.llRemove.setVisibility(View.GONE);
                                            discussionBookingActivity.txtPhone.setVisibility(View.VISIBLE);
                                            discussionBookingActivity.ta_back.setVisibility(View.VISIBLE);
                                            discussionBookingActivity.tv_arrow.setVisibility(View.VISIBLE);
                                            discussionBookingActivity.bookingDiscussionList.setVisibility(View.VISIBLE);
                                            if (discussionBookingActivity.bookingDiscussionList != null) {
                                                discussionBookingActivity.bookingDiscussionList.getLayoutManager().scrollToPosition(discussionBookingActivity.allDiscussionBooking.size() - 1);
                                            }
                                        }
                                        ArrayList<String> imagePathsTemp = new ArrayList<>();

                                        if (discussionBookingActivity.gvPhotoToSend.getAdapter() != null && discussionBookingActivity.gvPhotoToSend.getAdapter().getCount() != 0) {
                                            for (int i = 0; i < discussionBookingActivity.gvPhotoToSend.getAdapter().getCount(); ++i) {
                                                imagePathsTemp.add(discussionBookingActivity.gvPhotoToSend.getAdapter().getItem(i).toString());
                                            }
                                        }

                                        if(imagePathsTemp.size() > 0 && tempImageList != null && tempImageList.size() > 0){
                                            // Photos sent by this request leave the pending grid,
                                            // and the grid is rebuilt from what remains.
                                            imagePathsTemp.removeAll(tempImageList);
                                            discussionBookingActivity.gvPhotoToSend.setAdapter(new LocalPhotoViewAdapter(imagePathsTemp));
                                        }
                                        UploadedImage.deleteUploadedImagesByObjectID(tempBookingID,tempRequestNumber);
                                        // Pending rows with audio flag "1" for this booking decide
                                        // whether the recording panel hides.
                                        List<UploadedImage> audioExist = UploadedImage.getSpecificUploadedFiles(tempBookingID, "1");
                                        if(audioExist != null && audioExist.size() <= 0){
                                            discussionBookingActivity.rl_audio_send_container.setVisibility(View.GONE);
                                        }
                                        // The compose area resets only when no photos and no
                                        // pending recordings remain.
                                        if(imagePathsTemp.size() <= 0 && audioExist != null && audioExist.size() <= 0){
                                            discussionBookingActivity.HideLinearLayoutCommentToSend();
                                            discussionBookingActivity.restComment();
                                            if(tempDiscussionObject.getIsAudio().equals("1")) {
                                                discussionBookingActivity.rl_audio_send_container.setVisibility(View.GONE);
                                            }
                                        }

                                    }
                                });
                            }
                            break;
                        case error:

                            // On a server error a copy of the message with the sent paths goes to
                            // retry with the booking ID and request number.
                            tempImageList = new ArrayList<>();
                            tempImageList.addAll(imagePaths);
                            final BookingDiscussionResultObject  tempBookingDiscussionObject = new BookingDiscussionResultObject();
                            tempBookingDiscussionObject.setAudioFile(discussion.getAudioFile());
                            tempBookingDiscussionObject.setIsAudio(discussion.getIsAudio());

                            tempBookingDiscussionObject.setAvatar(discussion.getAvatar());
                            tempBookingDiscussionObject.setBokAddressForChatList(discussion.getBokAddressForChatList());
                            tempBookingDiscussionObject.setBokNumForChatList(discussion.getBokNumForChatList());
                            tempBookingDiscussionObject.setBusiness_name(discussion.getBusiness_name());
                            tempBookingDiscussionObject.setCreated(discussion.getCreated());
                            tempBookingDiscussionObject.setDiscussion_id(discussion.getDiscussion_id());

                            tempBookingDiscussionObject.setImages(discussion.getImages());
                            tempBookingDiscussionObject.setLarge_path(discussion.getLarge_path());
                            tempBookingDiscussionObject.setNotifyCustomer(discussion.isNotifyCustomer());

                            tempBookingDiscussionObject.setUser_message(discussion.getUser_message());
                            tempBookingDiscussionObject.setPosition(discussion.getPosition());
                            tempBookingDiscussionObject.setReplies(discussion.getReplies());
                            tempBookingDiscussionObject.setThumbnail_path(discussion.getThumbnail_path());
                            tempBookingDiscussionObject.setUploading(discussion.isUploading());
                            tempBookingDiscussionObject.setUser_id(discussion.getUser_id());
                            tempBookingDiscussionObject.setUser_name(discussion.getUser_name());
                            tempBookingDiscussionObject.setUser_role_id(discussion.getUser_role_id());
                            tempBookingDiscussionObject.setUsername(discussion.getUsername());
                            tempBookingDiscussionObject.setTempImageList(tempImageList);
                            final int tempBookingDiscussionID = DiscussionBookingID;
                            final int tempDiscussionRequestNumber = requestNumber;
                            discussionBookingActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    discussionBookingActivity.ShowLinearLayoutRetryCommentToSend(tempBookingDiscussionObject,tempImageList,tempBookingDiscussionID,tempDiscussionRequestNumber);
                                }
                            });

                            break;
                    }

                }else{
                    // A null or untyped reply shows retry with the shared message object.
                    discussionBookingActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            discussion.setTempImageList(imagePaths);
                            discussionBookingActivity.ShowLinearLayoutRetryCommentToSend(discussion,imagePaths,DiscussionBookingID,requestNumber);
                        }
                    });
                }



        }else{
                // With the screen closed, the stored rows for this booking and request number are
                // flagged with isUploaded 1.
                List<UploadedImage> uploadedImageList =  UploadedImage.getUploadedObject(DiscussionBookingID,requestNumber);
                if(uploadedImageList != null){
                    for (int i = 0; i < uploadedImageList.size(); ++i) {
                        uploadedImageList.get(i).setIsUploaded(1);
                        uploadedImageList.get(i).save();
                    }
                }

        }
        // One decrement per reply, whatever branch ran.
        --remainFiles;
        updateNotificationMessage();

    }
    private void uploadImageFromCustomerBookingDiscussion(Intent intent) {
       // Sends a customer booking discussion message. Booking ID, customer ID, token and name come
       // from the extras into fields that the post-execute method reads.
       try {
            imagePaths = intent.getStringArrayListExtra("imagePaths");
            discussion = (BookingDiscussionResultObject) intent.getSerializableExtra("discussion");
            type = intent.getStringExtra("type");
            DiscussionBookingID = intent.getIntExtra("bookingID", 0);
            customer_id = intent.getIntExtra("customer_id", 0);
            access_token = intent.getStringExtra("access_token");
            customer_name = intent.getStringExtra("customer_name");
            // The worker waits below for this message's reply to be handled, on the main thread
            // too, so the next intent does not overwrite the fields above while the reply handler
            // and the screen updates it posts still read them.
            final CountDownLatch replied = new CountDownLatch(1);
            final Handler main = new Handler(Looper.getMainLooper());
            showUploadedPage(intent);


            contentIntent = PendingIntent.getActivity(UploadImageService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);

           notification = builder.build();
          startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);

           ArrayList<String> imagePathss = new ArrayList();
           // An audio flag of "1" sends only the recording as an mp3 AUDIO_ATTACHMENT.
           if(discussion.getIsAudio() != null && discussion.getIsAudio().equals("1")){

               audioPath = intent.getStringExtra("audioPath");

               ArrayList<String> tempAudioPath = new ArrayList();
               tempAudioPath.add(audioPath);

               RequestWrapper.uploadInputStream(UploadImageService.this, tempAudioPath, "mp3", Constants.AUDIO_ATTACHMENT, true, new OnUploadCallBack() {

                   @Override
                   public void onSuccess(ArrayList<String> file_paths) {

                       Thread t = new Thread(new Runnable() {
                           @Override
                           public void run() {
                               Log.i("MyAmplifyApp", "" + file_paths.size());

                               JSONArray newjson = new JSONArray();
                               for (int i = 0; i < file_paths.size(); i++) {
                                   newjson.put(file_paths.get(i));
                               }
                               // The post always uses the "booking" type. For a recording the
                               // images argument is an empty array and the audio paths go last.
                               allDiscussionResponse = RequestWrapper.addDiscussionCustomer(DiscussionBookingID,customer_id,access_token,discussion, new JSONArray(), "booking", newjson);
                               onPostExecuteUploadImageFromCustomerBookingDiscussion();
                               main.post(replied::countDown);
                           }
                       });
                       t.start();

                   }

                   @Override
                   public void onFailed() {
                       allDiscussionResponse = null;
                       onPostExecuteUploadImageFromCustomerBookingDiscussion();
                       main.post(replied::countDown);
                   }

                   @Override
                   public void onSuccess() {

                   }
               });


           }else{

               // Photos are compressed into a separate list; imagePaths keeps the originals.
               for (int i = 0; i < imagePaths.size(); i++) {
                   imagePathss.add(CustomerUtils.compressImage(imagePaths.get(i), UploadImageService.this));
               }

               // Each photo that fails reports on its own; only the first ends the request.
               final AtomicInteger failures = new AtomicInteger();
               RequestWrapper.uploadInputStream(UploadImageService.this, imagePathss, "jpg", Constants.IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
                   @Override
                   public void onSuccess(ArrayList<String> file_paths) {



                       Thread t = new Thread(new Runnable() {
                           @Override
                           public void run() {
                               Log.i("MyAmplifyApp", "" + file_paths.size());

                               JSONArray newjson = new JSONArray();
                               for (int i = 0; i < file_paths.size(); i++) {
                                   newjson.put(file_paths.get(i));
                               }

                               // For photos the uploaded paths go in the images argument and the
                               // audio argument is null.
                               allDiscussionResponse = RequestWrapper.addDiscussionCustomer(DiscussionBookingID,customer_id,access_token,discussion, newjson, "booking", null);

                               onPostExecuteUploadImageFromCustomerBookingDiscussion();
                               main.post(replied::countDown);

                           }
                       });
                       t.start();
                   }

                   @Override
                   public void onFailed() {
                       if (failures.incrementAndGet() == 1) {
                           allDiscussionResponse = null;
                           onPostExecuteUploadImageFromCustomerBookingDiscussion();
                           main.post(replied::countDown);
                       }
                   }

                   @Override
                   public void onSuccess() {

                   }
               });
           }
           replied.await();
       } catch (Exception e) {
           FirebaseCrashlytics.getInstance().recordException(e);
           e.printStackTrace();
           // If setup fails while the customer discussion screen is in front, retry is shown with
           // the original message; the request still counts as finished.
           if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof DiscussionBookingActivity) {
               discussion.setTempImageList(imagePaths);
               ((DiscussionBookingActivity)MainApplication.sLastActivity).ShowLinearLayoutRetryCommentToSend(discussion,imagePaths,DiscussionBookingID, requestNumber);
           }
           --remainFiles;
           updateNotificationMessage();
       }

    }

    /*
     *
     * Upload Images From Customer Office Discussions
     * **
     *
     * */



    private void onPostExecuteUploadImageFromCustomerOfficeDiscussion() {

        // Handles the reply to a customer-to-office chat post. Any open ChatWithOfficeActivity is
        // updated, since office chat has no per-conversation ID. Stored rows are found by object
        // type 8, because saveUploadedImage gives them all the same ID.
        if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ChatWithOfficeActivity) {

                final ChatWithOfficeActivity discussionBookingActivity = (ChatWithOfficeActivity) MainApplication.sLastActivity;
                if (officeDiscussionResponse != null && officeDiscussionResponse.getType() != null) {
                    switch (officeDiscussionResponse.getType()) {
                        case success:
                            // A copy of the sent paths and a field-by-field copy of the message
                            // are taken before the UI work is posted.
                            tempImageList = new ArrayList<>();
                            tempImageList.addAll(imagePaths);

                            final ChatWithOfficeResultObject  tempDiscussionObject = new ChatWithOfficeResultObject();
                            tempDiscussionObject.setAudioFile(officeDiscussion.getAudioFile());
                            tempDiscussionObject.setIsAudio(officeDiscussion.getIsAudio());

                            tempDiscussionObject.setAvatar(officeDiscussion.getAvatar());
                            tempDiscussionObject.setCreated(officeDiscussion.getCreated());
                            tempDiscussionObject.setDiscussion_id(officeDiscussion.getDiscussion_id());
                            tempDiscussionObject.setImages(officeDiscussion.getImages());
                            tempDiscussionObject.setNotifyCustomer(officeDiscussion.isNotifyCustomer());
                            tempDiscussionObject.setUser_message(officeDiscussion.getUser_message());
                            tempDiscussionObject.setUploading(officeDiscussion.isUploading());
                            tempDiscussionObject.setUser_id(officeDiscussion.getUser_id());
                            tempDiscussionObject.setUser_name(officeDiscussion.getUser_name());
                            tempDiscussionObject.setUser_role_id(officeDiscussion.getUser_role_id());
                            tempDiscussionObject.setUsername(officeDiscussion.getUsername());
                            tempDiscussionObject.setTempImageList(tempImageList);
                            // Only the request number is frozen, since rows are deleted by type
                            // and request number.
                            final int tempRequestNumber = requestNumber;
                            //delete files if recorded audio has been sent
                            if(tempDiscussionObject.getIsAudio().equals("1")){
                                if(discussionBookingActivity.audioRecorder != null){
                                    discussionBookingActivity.audioRecorder.deleteRecording(tempDiscussionObject.getAudioFile());
                                }
                            }
                            if (officeDiscussionResponse.getDiscussion() != null) {
                                // The returned message is appended and isDiscussionSend set before
                                // the refresh is posted; no header names are copied here.
                                discussionBookingActivity.allDiscussionBooking.add(officeDiscussionResponse.getDiscussion());
                                discussionBookingActivity.isDiscussionSend = true;
                                discussionBookingActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // With no participants listed yet, a placeholder entry is
                                        // added and customer_name is shown.
                                        if (discussionBookingActivity.list.size() == 0) {
                                            discussionBookingActivity.list.add("");
                                            if (discussionBookingActivity.adapter != null) {
                                                discussionBookingActivity.adapter.notifyDataSetChanged();
                                            }
                                            discussionBookingActivity.tvParticipantsNames.setText(customer_name);

                                        }

                                        if (discussionBookingActivity.easyAdapter != null) {
                                            discussionBookingActivity.easyAdapter.notifyDataSetChanged();
                                        }

                                        // An empty list shows the no-data and remove views;
                                        // otherwise the phone, back and list views show and the
                                        // list scrolls to the newest message.
                                        if (null == discussionBookingActivity.allDiscussionBooking || discussionBookingActivity.allDiscussionBooking.size() == 0) {
                                            discussionBookingActivity.llNoData.setVisibility(View.VISIBLE);
                                            discussionBookingActivity.llRemove.setVisibility(View.VISIBLE);
                                            discussionBookingActivity.txtPhone.setVisibility(View.GONE);
                                            discussionBookingActivity.ta_back.setVisibility(View.GONE);
                                            discussionBookingActivity.bookingDiscussionList.setVisibility(View.GONE);
                                        } else {
                                            discussionBookingActivity.llNoData.setVisibility(View.GONE);
                                            discussionBookingActivity.llRemove.setVisibility(View.GONE);
                                            discussionBookingActivity.txtPhone.setVisibility(View.VISIBLE);
                                            discussionBookingActivity.ta_back.setVisibility(View.VISIBLE);
                                            discussionBookingActivity.bookingDiscussionList.setVisibility(View.VISIBLE);
                                            if (discussionBookingActivity.bookingDiscussionList != null) {
                                                discussionBookingActivity.bookingDiscussionList.getLayoutManager().scrollToPosition(discussionBookingActivity.allDiscussionBooking.size() - 1);
                                            }
                                        }
                                        ArrayList<String> imagePathsTemp = new ArrayList<>();

                                        if (discussionBookingActivity.gvPhotoToSend.getAdapter() != null && discussionBookingActivity.gvPhotoToSend.getAdapter().getCount() != 0) {
                                            for (int i = 0; i < discussionBookingActivity.gvPhotoToSend.getAdapter().getCount(); ++i) {
                                                imagePathsTemp.add(discussionBookingActivity.gvPhotoToSend.getAdapter().getItem(i).toString());
                                            }
                                        }

                                        if(imagePathsTemp.size() > 0 && tempImageList != null && tempImageList.size() > 0){
                                            // Photos sent by this request leave the pending grid.
                                            imagePathsTemp.removeAll(tempImageList);
                                            discussionBookingActivity.gvPhotoToSend.setAdapter(new LocalPhotoViewAdapter(imagePathsTemp));
                                        }
                                        // Rows are deleted by object type 8 and request number, so
                                        // this request's office rows go and those of other pending
                                        // requests stay.
                                        UploadedImage.deleteUploadedImagesByObjectType(8,tempRequestNumber);
                                        // Pending office rows flagged as audio decide whether the
                                        // recording panel hides.
                                        List<UploadedImage> audioExist = UploadedImage.getSpecificUploadedFilesByType(8, "1");
                                        if(audioExist != null && audioExist.size() <= 0){
                                            discussionBookingActivity.rl_audio_send_container.setVisibility(View.GONE);
                                        }
                                        if(imagePathsTemp.size() <= 0 && audioExist != null && audioExist.size() <= 0){
                                            discussionBookingActivity.HideLinearLayoutCommentToSend();
                                            discussionBookingActivity.restComment();
                                            if(tempDiscussionObject.getIsAudio().equals("1")) {
                                                discussionBookingActivity.rl_audio_send_container.setVisibility(View.GONE);
                                            }
                                        }

                                    }
                                });
                            }
                            break;
                        case error:

                            // On a server error a copy of the message with the sent paths goes to
                            // the retry layout, which takes no object ID for office chat.
                            tempImageList = new ArrayList<>();
                            tempImageList.addAll(imagePaths);
                            final ChatWithOfficeResultObject  tempOfficeDiscussionObject = new ChatWithOfficeResultObject();
                            tempOfficeDiscussionObject.setAudioFile(officeDiscussion.getAudioFile());
                            tempOfficeDiscussionObject.setIsAudio(officeDiscussion.getIsAudio());

                            tempOfficeDiscussionObject.setAvatar(officeDiscussion.getAvatar());
                            tempOfficeDiscussionObject.setCreated(officeDiscussion.getCreated());
                            tempOfficeDiscussionObject.setDiscussion_id(officeDiscussion.getDiscussion_id());
                            tempOfficeDiscussionObject.setImages(officeDiscussion.getImages());
                            tempOfficeDiscussionObject.setNotifyCustomer(officeDiscussion.isNotifyCustomer());
                            tempOfficeDiscussionObject.setUser_message(officeDiscussion.getUser_message());
                            tempOfficeDiscussionObject.setUploading(officeDiscussion.isUploading());
                            tempOfficeDiscussionObject.setUser_id(officeDiscussion.getUser_id());
                            tempOfficeDiscussionObject.setUser_name(officeDiscussion.getUser_name());
                            tempOfficeDiscussionObject.setUser_role_id(officeDiscussion.getUser_role_id());
                            tempOfficeDiscussionObject.setUsername(officeDiscussion.getUsername());
                            tempOfficeDiscussionObject.setTempImageList(tempImageList);
                            final int tempDiscussionRequestNumber = requestNumber;
                            discussionBookingActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    discussionBookingActivity.ShowLinearLayoutRetryCommentToSend(tempOfficeDiscussionObject,tempImageList,tempDiscussionRequestNumber);
                                }
                            });

                            break;
                    }

                }else{
                    // A null or untyped reply shows retry with the shared message object.
                    discussionBookingActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            officeDiscussion.setTempImageList(imagePaths);
                            discussionBookingActivity.ShowLinearLayoutRetryCommentToSend(officeDiscussion,imagePaths,requestNumber);
                        }
                    });
                }



        }else{
            // With the office screen closed, this request's office rows are flagged with
            // isUploaded 1, found by type 8.
            List<UploadedImage> uploadedImageList =  UploadedImage.getUploadedObjectByType(8,requestNumber);
            if(uploadedImageList != null){
                for (int i = 0; i < uploadedImageList.size(); ++i) {
                    uploadedImageList.get(i).setIsUploaded(1);
                    uploadedImageList.get(i).save();
                }
            }

        }
        // One decrement per reply, whatever branch ran.
        --remainFiles;
        updateNotificationMessage();
    }

    private void uploadImageFromCustomerOfficeDiscussion(Intent intent) {
        // Sends a customer message to the office through addCustomerChat. Fields are filled from
        // the extras because the post-execute method reads them.
        try {
            imagePaths = intent.getStringArrayListExtra("imagePaths");
            officeDiscussion = (ChatWithOfficeResultObject) intent.getSerializableExtra("discussion");
            type = intent.getStringExtra("type");
            customer_name = intent.getStringExtra("customer_name");
            customer_id = intent.getIntExtra("customer_id", 0);
            access_token = intent.getStringExtra("access_token");
            // The worker waits below for this message's reply to be handled, on the main thread
            // too, so the next intent does not overwrite the fields above while the reply handler
            // and the screen updates it posts still read them.
            final CountDownLatch replied = new CountDownLatch(1);
            final Handler main = new Handler(Looper.getMainLooper());
            showUploadedPage(intent);
            contentIntent = PendingIntent.getActivity(UploadImageService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            notification = builder.build();
            startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);
            ArrayList<String> imagePathss = new ArrayList();

            // An audio flag of "1" sends only the recording as an mp3 AUDIO_ATTACHMENT.
            if(officeDiscussion.getIsAudio() != null && officeDiscussion.getIsAudio().equals("1")){

                audioPath = intent.getStringExtra("audioPath");

                ArrayList<String> tempAudioPath = new ArrayList();
                tempAudioPath.add(audioPath);

                RequestWrapper.uploadInputStream(UploadImageService.this, tempAudioPath, "mp3", Constants.AUDIO_ATTACHMENT, true, new OnUploadCallBack() {

                    @Override
                    public void onSuccess(ArrayList<String> file_paths) {

                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("MyAmplifyApp", "" + file_paths.size());

                                JSONArray newjson = new JSONArray();
                                for (int i = 0; i < file_paths.size(); i++) {
                                    newjson.put(file_paths.get(i));
                                }

                                // For a recording the uploaded paths go in the fourth argument,
                                // and the local audioPath is passed last.
                                officeDiscussionResponse = RequestWrapper.addCustomerChat(customer_id, access_token, officeDiscussion, newjson, audioPath);
                                onPostExecuteUploadImageFromCustomerOfficeDiscussion();
                                main.post(replied::countDown);

                            }
                        });
                        t.start();
                    }

                    @Override
                    public void onFailed() {
                        officeDiscussionResponse = null;
                        onPostExecuteUploadImageFromCustomerOfficeDiscussion();
                        main.post(replied::countDown);
                    }

                    @Override
                    public void onSuccess() {

                    }
                });

            }else{
                // Photos are compressed into a separate list; imagePaths keeps the originals.
                for (int i = 0; i < imagePaths.size(); i++) {
                    imagePathss.add(CustomerUtils.compressImage(imagePaths.get(i), UploadImageService.this));
                }


                // Each photo that fails reports on its own; only the first ends the request.
                final AtomicInteger failures = new AtomicInteger();
                RequestWrapper.uploadInputStream(UploadImageService.this, imagePathss, "jpg", Constants.IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
                    @Override
                    public void onSuccess(ArrayList<String> file_paths) {

                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("MyAmplifyApp", "" + file_paths.size());

                                JSONArray newjson = new JSONArray();
                                for (int i = 0; i < file_paths.size(); i++) {
                                    newjson.put(file_paths.get(i));
                                }
                                // For photos the uploaded paths go in the fourth argument and the
                                // last argument is null.
                                officeDiscussionResponse = RequestWrapper.addCustomerChat(customer_id, access_token, officeDiscussion, newjson, null);
                                onPostExecuteUploadImageFromCustomerOfficeDiscussion();
                                main.post(replied::countDown);
                            }
                        });
                        t.start();



                    }

                    @Override
                    public void onFailed() {
                        if (failures.incrementAndGet() == 1) {
                            officeDiscussionResponse = null;
                            onPostExecuteUploadImageFromCustomerOfficeDiscussion();
                            main.post(replied::countDown);
                        }
                    }

                    @Override
                    public void onSuccess() {

                    }
                });
            }
            replied.await();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            // If setup fails while the office screen is in front, retry is shown with the original
            // message; the request still counts as finished.
            if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ChatWithOfficeActivity) {
                officeDiscussion.setTempImageList(imagePaths);
                ((ChatWithOfficeActivity)MainApplication.sLastActivity).ShowLinearLayoutRetryCommentToSend(officeDiscussion,imagePaths,requestNumber);
            }
            --remainFiles;
            updateNotificationMessage();
        }
    }

/*
    ************************************************************************************
    Upload Image For Customer Profile
    ************************************************************************************
    */


private void uploadImageFromCustomerProfile(Intent intent) {

    // Uploads a new customer avatar and sends the returned path to uploadCustomerAvatar. Setup
    // exceptions are reported to Crashlytics and release remainFiles.
    try {
        showUploadedPage(intent);
        contentIntent = PendingIntent.getActivity(UploadImageService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        notification = builder.build();
        startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);
        String uri = intent.getStringExtra("image_uri");
        // customer_id is written to the field so the upload thread can read it for the avatar
        // call.
        customer_id = intent.getIntExtra("customer_id",0);
        String compressedFile = CustomerUtils.compressImage(uri, UploadImageService.this);
        ArrayList<String> imagePaths = new ArrayList();
        imagePaths.add(compressedFile);

        // The avatar goes up as USER_ATTACHMENT with the boolean flag set to false, as in the
        // contractor profile flow.
        RequestWrapper.uploadInputStream(UploadImageService.this, imagePaths, "jpg", Constants.USER_ATTACHMENT, false, new OnUploadCallBack() {
            @Override
            public void onSuccess(ArrayList<String> file_paths) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray newjson = new JSONArray();
                            for (int i = 0; i < file_paths.size(); i++) {
                                newjson.put(file_paths.get(i));
                            }
                            MsgTypeResponse msgTypeResponse = RequestWrapper.uploadCustomerAvatar(newjson,customer_id);
                            // The reply must be non-null, authorized and typed; anything else
                            // releases remainFiles through the else branch.
                            if (null != msgTypeResponse && msgTypeResponse.isAuthrezed() && msgTypeResponse.getType() != null) {
                                switch (msgTypeResponse.getType()) {
                                    case success:
                                        // The returned URL is saved as the customer avatar
                                        // preference only when CustomerProfileActivity is in
                                        // front, using that activity as the context.
                                        if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof CustomerProfileActivity) {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    CustomerSharedPreferenceConstant.setSharedPreferenceCustomerAvatar(MainApplication.sLastActivity, msgTypeResponse.getUrl());
                                                }
                                            });
                                        }
                                        // Success, error, missing reply and exceptions each
                                        // release remainFiles exactly once for this request.
                                        --remainFiles;
                                        updateNotificationMessage();
                                        break;
                                    case error:
                                        --remainFiles;
                                        updateNotificationMessage();
                                        break;
                                }
                            } else {
                                --remainFiles;
                                updateNotificationMessage();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            --remainFiles;
                            updateNotificationMessage();
                        }
                    }
                });
                t.start();
            }

            @Override
            public void onFailed() {

            }

            @Override
            public void onSuccess() {

            }
        });
    } catch (Exception e){
        FirebaseCrashlytics.getInstance().recordException(e);
        --remainFiles;
        updateNotificationMessage();
        e.printStackTrace();
    }
}

}
