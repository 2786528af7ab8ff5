/*
 * Runs a customer's discussion thread for one booking: it loads messages in pages, and lets the
 * user post text, photos or a held-to-record voice note. onCreate binds views, reads booking and
 * token extras and wires listeners. getFirstValue fetches page 1 on a worker thread, and
 * onPostFirstValue fills allDiscussionBooking, reversed so that sends append at the end and
 * getValue prepends older pages. A post is built as a BookingDiscussionResultObject and shown as
 * pending by showInViewToSend. sendData then posts text directly, or hands audio and photos to
 * UploadImageService. Worker threads reach views through runOnUiThread, and goBack releases
 * players and returns a result.
 */
package au.jallemex.customer.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import au.jallemex.app.Utils.ConnectionDetector;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.DiscussionImagesListAdapter;
import au.jallemex.app.adapter.ImageItemUploadInsuranceAdapter;
import au.jallemex.app.annca.Annca;
import au.jallemex.app.annca.internal.configuration.AnncaConfiguration;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AddDiscussionResponse;
import au.jallemex.app.api.respone.AddReplyBookingDiscussion;
import au.jallemex.app.api.respone.BookingDiscussionImageResultObject;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.api.respone.ReplyDiscussionResponse;
import au.jallemex.app.api.respone.customer.ChatWithOfficeResultObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.ContractorDiscussion;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.fontawesome.TextAwesome;
import au.jallemex.app.interfaces.ReplyDiscussionCallBack;
import au.jallemex.app.service.UploadImageService;
import au.jallemex.customer.adapter.CustomerLocalPhotoViewAdapter;
import au.jallemex.customer.adapter.DiscussionViewAdapter;
import au.jallemex.customer.dialog.DialogCallContractor;
import au.jallemex.app.entities.VoiceRecorder;
import au.jallemex.customer.interfaces.DiscussionDeletable;
import au.jallemex.customer.interfaces.FinishDownloadListener;
import au.jallemex.customer.response.CustomerGetBookingDetailsResponse;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.customer.utils.CustomerUtils;
import au.jallemex.app.Utils.DownloadAudioFileFromServer;
import au.jallemex.app.Utils.OnSwipeTouchListener;
import au.jallemex.app.Utils.UtilityPlayer;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

import rm.com.audiowave.AudioWaveView;
import rm.com.audiowave.OnProgressListener;
import rm.com.audiowave.OnSamplingListener;

public class DiscussionBookingActivity extends CustomerBaseActivity implements DiscussionDeletable, ReplyDiscussionCallBack, FinishDownloadListener {
    /**
     * Bubble margins in dp, converted with CustomerUtils.dpToPx by getSwipeLeft and getSwipeRight.
     * A row's current margin is compared against these values to tell a customer bubble (16 right)
     * from a contractor bubble (56 right), and to pick the margins for the revealed-time layout
     * (32 or 0 left).
     */
    final int DEFAULT_MARGIN_RIGHT_CUSTOMER_BUBBLE = 16;
    final int DEFAULT_MARGIN_RIGHT_CONTRACTOR_BUBBLE = 56;
    final int DEFAULT_MARGIN_LEFT_CUSTOMER_BUBBLE_WITH_TIME_AVAILABILITY = 32;
    final int DEFAULT_MARGIN_LEFT_CONTRACTOR_BUBBLE_WITH_TIME_AVAILABILITY = 0;

    /**
     * Sample rate in Hz, passed together with mono 16-bit PCM to AudioRecord.getMinBufferSize in
     * onCreate to fill bufferSize.
     */
    private static final int RECORDER_SAMPLERATE = 44100;
    ImageView img_error_icon;
    TextView tv_error_msg;
    TextView tv_error_description;
    Button btn_try_again;
    Toolbar my_toolbar;
    public EditText edComment;
    LinearLayout llAddComments;
    /**
     * Becomes true once onPostFirstValue has run. goBack reports an empty thread as size 0 to the
     * chat list only after this, so a screen left before the first load returns no summary for an
     * empty thread.
     */
    private boolean isResultReturned;
    ProgressBar pbLoad;
    public LinearLayout llNoData;
    public LinearLayout llRemove;
    public TextView tvParticipantsNames;
    /**
     * Adapter for the horizontal participants strip, built over list (avatar strings) by
     * onPostFirstValue and by getValue for page 1.
     */
    public DiscussionImagesListAdapter adapter;
    public RecyclerView bookingDiscussionList;
    public RecyclerView recyclerView;
    /**
     * Request code matched in onActivityResult for a camera result carrying either a data URI or
     * an images list; the in-app camera from launch() returns under its own code instead.
     */
    final int REQUEST_CAMERA = 0;
    public ImageView tcaCamera;
    public TextView post;
    LinearLayout llBokNumContainer;
    public String businessName;
    public String userName;
    public int booking_id;
    int customer_id;
    String access_token;
    /**
     * Read from the intent. When true, goBack returns a summary of the last message to the caller,
     * and the booking-number header opens booking details instead of closing the screen.
     */
    public boolean isFromChat = false;
    /**
     * Holds only the most recently fetched page. The scroll listener asks for another page only
     * while this page had at least 15 items, so a short page ends pagination.
     */
    public List<BookingDiscussionResultObject> allDiscussionBookingTemp = new ArrayList<>();
    /**
     * Backs easyAdapter. Sent or failed messages are appended at the end and older pages are
     * inserted at index 0, so the last index is where the view scrolls after a send.
     */
    public List<BookingDiscussionResultObject> allDiscussionBooking = new ArrayList<>();
    /**
     * Collects the summary objects that goBack places in the result bundle under
     * ReturnUpdatedList.
     */
    ArrayList<Serializable> ReturnUpdatedList = new ArrayList<Serializable>();
    /**
     * Local photo paths chosen for the next message; the camera button stops at 4 entries.
     * sendData takes the current list and installs a fresh one, so photos picked while an upload
     * runs belong to the next message.
     */
    public ArrayList<String> imagePaths = new ArrayList<String>();
    TextView txtComment;
    TextAwesome taCanceled;
    TextAwesome taRetry;

    LinearLayout llCommentToSend;
    LinearLayout llProgressBar;
    LinearLayout llRetry;

    public GridView gvPhotoToSend;
    public GridView gvPhotoToView;

    /**
     * The message most recently composed. The retry button resends this same object and the cancel
     * button blanks its text; each new post or audio upload replaces it.
     */
    BookingDiscussionResultObject discussion = new BookingDiscussionResultObject();
    LinearLayout llBubble;
    public View vDivider;
    public TextView txtMic;
    LinearLayout llUploadAudioContainer;
    public TextView txtPhone;
    public TextView ta_back;
    public TextView tv_arrow;
    View shadow;

    Booking booking;
    /**
     * Avatar strings shown in the participants strip. An empty entry is added when a message is
     * sent into a thread that had no participants, so the strip is not left blank.
     */
    public ArrayList<String> list = new ArrayList<>();

    /**
     * Swipe state set by the list's touch listener; isSwipeLeft means the send times are revealed.
     * The scroll listener reapplies getSwipeLeft or getSwipeRight from these flags to rows as they
     * come into view.
     */
    boolean isSwipeRight = false;
    private boolean isUpdated = false;
    /**
     * While true, the mic button ignores touches. sendData clears it after a direct text post
     * finishes, on both the success and the error path.
     */
    boolean uploadingAudio = false;

    boolean isSwipeLeft;
    public DiscussionViewAdapter easyAdapter;
    String booking_num;
    String booking_status;
    String booking_address;
    String customer_name;
    /**
     * Set after a successful send, a reply or a delete, and placed in the RESULT_OK intent under
     * isDiscussionSend.
     */
    public boolean isDiscussionSend;
    /**
     * From the intent. When true, goBack starts MenuItemsActivity in a new, cleared task.
     */
    public boolean isFromUploadImageService;
    String discussion_id;

    /**
     * Copied into each message built by the post and audio-upload handlers.
     */
    int notifyCustomer;
    int bufferSize;


    byte[] data = null;

    TextView tvPlayTest;
    TextView tvRecordingTime;
    /**
     * Whole seconds recorded, incremented on the UI thread by recordTimerRunnable. stop() keeps
     * the clip only when this is above 0; playback completion and stop() reset it.
     */
    int secs = 0;
    /**
     * Scheduler created per recording in start(). stop() acts only while it exists and is not shut
     * down, so a release without a started recording does not stop the recorder.
     */
    ScheduledExecutorService recordTimer;

    /**
     * Created with the activity on the main thread, so the UpdateTimerTaskRunnable posts run there
     * and may touch views.
     */
    private Handler mHandler = new Handler();

    String usersName = "";
    /**
     * Toggled by taps too short to record: stop() alternately shows the helper text and the empty
     * waveform strip.
     */
    boolean isShowHelper = true;

    public RelativeLayout rl_audio_send_container;
    AudioWaveView audio_wave_send;
    AudioWaveView waveThroughRecording;
    TextView tvCancelRecordingTest;
    RelativeLayout rlThroughRecording;
    RelativeLayout rlTypeMessageContainer;
    LinearLayout llHelperText;
    public PulsatorLayout pulsator;
    /**
     * Size of the recording waveform, captured by a one-shot layout listener in the mic handler
     * and passed to VoiceRecorder.startVoiceRecording.
     */
    int waveViewHeight;
    int waveViewWidth;
    /**
     * True while the preview player is released or not yet prepared for a clip.
     * UpdateTimerTaskRunnable stops rescheduling itself once it sees true, which ends the 100 ms
     * progress loop.
     */
    boolean mpIsReleased = true;
    TextView tv_audio_send_timer;
    LinearLayout llCameraContainer;
    ViewGroup ll_error;
    ViewGroup rlChatContainer;
    private UpdateTimerTaskRunnable mUpdateTimeTask;
    /**
     * Formats milliseconds as timer text and converts between waveform progress and playback
     * position.
     */
    private UtilityPlayer utilityPlayer;

    ProgressBar pbLoadDiscussion;

    public VoiceRecorder audioRecorder;
    LinearLayout ll_loading_placeholders;
    ShimmerFrameLayout mShimmerViewContainer;
    /**
     * Preview player for the recorded clip. It is created in onCreate and replaced by setupPlayer
     * after each kept recording. The upload and cancel handlers and releaseMediaPlayerObject
     * release it and set it to null.
     */
    private MediaPlayer mp;
    /**
     * Last touch Y; together with previousX, the list's touch listener uses it to measure movement
     * between successive events.
     */
    private float previousY = 0;
    AudioManager localAudioManager;

    /**
     * Collapses the pending-message area, leaves the progress row visible and hides retry. It
     * posts to the UI thread, so worker threads such as getUpdatedValue can call it.
     */
    public void HideLinearLayoutCommentToSend() {
        DiscussionBookingActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llCommentToSend.setVisibility(View.GONE);
                llProgressBar.setVisibility(View.VISIBLE);
                llRetry.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called after a text message is delivered. It hides only the text bubble, and keeps the
     * progress row visible while an audio clip or pending photos are still shown, because those go
     * through UploadImageService and finish later.
     */
    public void HideTextCommentToSend() {
        DiscussionBookingActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llBubble.setVisibility(View.GONE);
                if ((rl_audio_send_container != null
                        && rl_audio_send_container.getVisibility() == View.VISIBLE)
                        || (gvPhotoToSend != null && gvPhotoToSend.getAdapter().getCount() > 0)
                ) {
                    llProgressBar.setVisibility(View.VISIBLE);
                } else {
                    llProgressBar.setVisibility(View.GONE);
                }
                llRetry.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the pending-message area with its progress row and no retry button. Used before a
     * send, and when onCreate finds uploads still recorded in UploadedImage.
     */
    public void ShowLinearLayoutCommentToSend() {
        DiscussionBookingActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llCommentToSend.setVisibility(View.VISIBLE);
                llProgressBar.setVisibility(View.VISIBLE);
                llRetry.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns a new list in reverse order and leaves the input untouched. For example [a, b, c]
     * becomes [c, b, a]; an empty list gives an empty list.
     */
    private List<BookingDiscussionResultObject> reverseList(List<BookingDiscussionResultObject> a) {
        List<BookingDiscussionResultObject> temp = new ArrayList<BookingDiscussionResultObject>();
        for (int i = a.size() - 1; i >= 0; i--) {
            temp.add(a.get(i));
        }
        return temp;
    }

    /**
     * Refetches page 1 on a worker thread and replaces allDiscussionBooking with the reversed
     * result, treating a null result as empty; the names are refreshed too. The pending area is
     * collapsed after the attempt, whether or not the request succeeded.
     */
    public void getUpdatedValue() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    BookingDiscussionResponse AllDiscussionBookingResponseTemp = null;
                    AllDiscussionBookingResponseTemp = RequestWrapper.getDiscussionBookingCustomer(booking_id, customer_id, access_token, "booking", 1);
                    if (AllDiscussionBookingResponseTemp != null) {
                        allDiscussionBooking = AllDiscussionBookingResponseTemp.getResult();
                        userName = AllDiscussionBookingResponseTemp.getUsername();
                        businessName = AllDiscussionBookingResponseTemp.getBusiness_name();
                        if (allDiscussionBooking == null) {
                            allDiscussionBooking = new ArrayList<>();
                        }
                        allDiscussionBooking = reverseList(allDiscussionBooking);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                HideLinearLayoutCommentToSend();
            }
        }).start();
    }


    /**
     * Sends one composed message on a worker thread. Audio or photo messages are handed to
     * UploadImageService together with the booking context. Text-only messages are posted directly
     * through RequestWrapper.addDiscussionCustomer, and the reply decides whether the message is
     * appended to the thread or shown for retry.
     */
    public void sendData(final BookingDiscussionResultObject discussion) {
        // The current photo list is captured for the worker and a fresh list is installed before
        // the thread starts, so photos picked during the upload are not sent with this message.
        final ArrayList<String> imagePaths = this.imagePaths;
        this.imagePaths = new ArrayList<String>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if ((discussion.getIsAudio() != null && discussion.getIsAudio().equals("1")) ||
                            (imagePaths != null && imagePaths.size() > 0)) {

                        // The service receives what it needs to post without this activity:
                        // booking and customer identifiers, the token, the message object and, for
                        // audio, the recording path.
                        Intent intent = new Intent(DiscussionBookingActivity.this, UploadImageService.class);
                        intent.putExtra("discussion", discussion);
                        intent.putExtra("bookingID", booking_id);
                        intent.putExtra("booking_num", booking_num);
                        intent.putExtra("customer_id", customer_id);
                        intent.putExtra("access_token", access_token);
                        intent.putExtra("customer_name", customer_name);
                        intent.putExtra("discussion_id", discussion_id);
                        intent.putExtra("booking_status", booking_status);
                        intent.putExtra("booking_address", booking_address);
                        intent.putExtra("type", "booking");

                        if (discussion.getIsAudio() != null && discussion.getIsAudio().equals("1")) {
                            intent.putExtra("audioPath", audioRecorder.getRecordingName());
                        }
                        // A separate list is passed to the service; it is empty when this message
                        // has no photos.
                        ArrayList<String> imagePathsTemp = new ArrayList<>();
                        if (imagePaths != null && imagePaths.size() > 0) {
                            imagePathsTemp.addAll(imagePaths);
                        }
                        intent.putExtra("imagePaths", imagePathsTemp);
                        intent.putExtra("UploadImageLocation", 7);
                        // Started from MainApplication.sLastActivity, which onCreate and onResume
                        // set to this activity.
                        MainApplication.sLastActivity.startService(intent);
                    } else {
                        // Synchronous network call on this worker thread. An empty JSONArray is
                        // passed for the images because this path carries no photos.
                        AddDiscussionResponse AddDiscussionResponseTemp = RequestWrapper.addDiscussionCustomer(booking_id, customer_id, access_token, discussion, new JSONArray(), "booking"
                                , null);
                        if (AddDiscussionResponseTemp != null) {

                            switch (AddDiscussionResponseTemp.getType()) {
                                case success:
                                    // If the posted message is audio, the local recording is
                                    // deleted once the server accepts it.
                                    if (discussion.getIsAudio().equals("1")) {
                                        if (audioRecorder != null) {
                                            audioRecorder.deleteRecording();
                                        }
                                    }

                                    if (AddDiscussionResponseTemp.getDiscussion() != null) {

                                        userName = AddDiscussionResponseTemp.getDiscussion().getUsername();
                                        businessName = AddDiscussionResponseTemp.getDiscussion().getBusiness_name();

                                        isDiscussionSend = true;
                                        // List and view changes run on the UI thread, and the
                                        // server's copy of the message is appended rather than the
                                        // local object.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                allDiscussionBooking.add(AddDiscussionResponseTemp.getDiscussion());
                                                // When the participants strip is still empty, one
                                                // empty entry and the customer's name fill it, so
                                                // the first message has a visible participant.
                                                if (list.size() == 0) {
                                                    list.add("");
                                                    adapter.notifyDataSetChanged();
                                                    tvParticipantsNames.setText(customer_name);
                                                }
                                                easyAdapter.notifyDataSetChanged();
                                                if (allDiscussionBooking != null && allDiscussionBooking.size() != 0) {
                                                    llNoData.setVisibility(View.GONE);
                                                    llRemove.setVisibility(View.GONE);
                                                    txtPhone.setVisibility(View.VISIBLE);
                                                    ta_back.setVisibility(View.VISIBLE);
                                                    tv_arrow.setVisibility(View.VISIBLE);
                                                    bookingDiscussionList.setVisibility(View.VISIBLE);
                                                    // Scrolls to the appended message at the last index.
                                                    bookingDiscussionList.getLayoutManager().scrollToPosition(allDiscussionBooking.size() - 1);
                                                } else {
                                                    llNoData.setVisibility(View.VISIBLE);
                                                    llRemove.setVisibility(View.VISIBLE);
                                                    ta_back.setVisibility(View.GONE);
                                                    tv_arrow.setVisibility(View.GONE);
                                                    bookingDiscussionList.setVisibility(View.GONE);
                                                }

                                                // Hides the delivered text bubble; the progress row
                                                // stays if audio or photos are still pending.
                                                HideTextCommentToSend();
                                            }
                                        });
                                    }
                                    break;

                                // A server rejection or a null reply shows the message as unsent
                                // with retry. -6 is passed as the errorNumber that the
                                // UploadedImage cleanup uses.
                                case error:
                                    ShowLinearLayoutRetryCommentToSend(discussion, new ArrayList<>(), booking_id, -6);
                                    break;
                            }
                        } else {
                            ShowLinearLayoutRetryCommentToSend(discussion, new ArrayList<>(), booking_id, -6);
                        }
                        // Reached after the switch or the null branch; an exception goes to the
                        // catch below without reaching this line.
                        uploadingAudio = false;
                    }

                } catch (Exception e) {
                    // Any exception, such as a network failure, is logged and the message is shown
                    // for retry.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    ShowLinearLayoutRetryCommentToSend(discussion, new ArrayList<>(), booking_id, -6);
                }
            }
        }).start();
    }

    /**
     * Clears the composer after a post. The text is cleared before the photo grid is replaced, so
     * the TextWatcher still sees the old photos and may enable post. The explicit settings that
     * follow put the button and the mic back into the empty state.
     */
    public void restAddComment() {
        gvPhotoToView.setVisibility(View.GONE);
        edComment.setText("");
        ImageItemUploadInsuranceAdapter adapter = new ImageItemUploadInsuranceAdapter(DiscussionBookingActivity.this, new ArrayList<String>());
        gvPhotoToView.setAdapter(adapter);
        post.setEnabled(false);
        txtMic.setEnabled(true);
        txtMic.setVisibility(View.VISIBLE);
        pulsator.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the composer on the UI thread. Post stays enabled only if the preview grid still
     * holds photos; the text is cleared and the pending photo grid is emptied.
     */
    public void restComment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gvPhotoToView != null && gvPhotoToView.getAdapter() != null
                        && gvPhotoToView.getAdapter().getCount() > 0) {
                    post.setEnabled(true);
                } else {
                    post.setEnabled(false);
                }
                edComment.setText("");
                CustomerLocalPhotoViewAdapter adapter = new CustomerLocalPhotoViewAdapter(new ArrayList<>());
                gvPhotoToSend.setAdapter(adapter);
            }
        });
    }

    /**
     * Shows a message in the pending area before it is sent. It must run on the UI thread and
     * before sendData, because it reads imagePaths, which sendData replaces.
     */
    public void showInViewToSend(BookingDiscussionResultObject discussion) {
        ShowLinearLayoutCommentToSend();
        txtComment.setText(discussion.getUser_message());
        // Photos already pending from an earlier message are kept, and this message's photos are
        // added after them. For example a grid of [p1] and imagePaths [p2, p3] gives [p1, p2, p3].
        ArrayList<String> list = new ArrayList<>();
        if (gvPhotoToSend != null && gvPhotoToSend.getAdapter() != null
                && gvPhotoToSend.getAdapter().getCount() != 0) {
            for (int i = 0; i < gvPhotoToSend.getAdapter().getCount(); i++) {
                list.add(gvPhotoToSend.getAdapter().getItem(i).toString());
            }
        }
        list.addAll(imagePaths);
        CustomerLocalPhotoViewAdapter adapter = new CustomerLocalPhotoViewAdapter(list);
        gvPhotoToSend.setAdapter(adapter);
        // A blank message hides the text bubble, such as the single space the post handler uses
        // for photo-only posts; a null message shows it.
        if (discussion.getUser_message() != null && discussion.getUser_message().trim().equalsIgnoreCase("")) {
            llBubble.setVisibility(View.GONE);
        } else {
            llBubble.setVisibility(View.VISIBLE);
        }

        // Audio messages show the clip container instead of a bubble. The whole recording is read
        // into memory to draw its waveform. If reading fails, the waveform is left as it was and
        // the duration label is still set.
        if (discussion.getIsAudio() != null && discussion.getIsAudio().equalsIgnoreCase("1")) {
            llBubble.setVisibility(View.GONE);
            rl_audio_send_container.setVisibility(View.VISIBLE);

            byte[] length = null;
            try (InputStream inputStream = getContentResolver().openInputStream(Uri.fromFile(new File(audioRecorder.getRecordingName())))) {
                length = toByteArray(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            tv_audio_send_timer.setText(String.format("%s", utilityPlayer.milliSecondsToTimer(audioRecorder.getAudioLength(audioRecorder.getRecordingName()))));
            if (length != null) {
                audio_wave_send.setRawData(length);
            }
        }
    }

    /**
     * Shows the retry button and hides progress, without touching the message list.
     */
    public void ShowLinearLayoutRetryCommentToSend() {
        DiscussionBookingActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llRetry.setVisibility(View.VISIBLE);
                llProgressBar.setVisibility(View.GONE);
            }
        });
    }

    public void ShowLinearLayoutRetryCommentToSend(BookingDiscussionResultObject discussion, ArrayList<String> imagePathsTemp, int bookingRetry, int errorNumber) {
        DiscussionBookingActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (discussion != null) {
                    discussion.setRequestSend(false);
                    discussion.setTempImageList(imagePathsTemp);

                    ArrayList<BookingDiscussionImageResultObject> bookingDiscussionImageResultObjects = new ArrayList<>();
                    if (imagePathsTemp != null && imagePathsTemp.size() > 0) {
                        for (int i = 0; i < imagePathsTemp.size(); i++) {
                            BookingDiscussionImageResultObject bookingDiscussionImageResultObject = new BookingDiscussionImageResultObject();
                            bookingDiscussionImageResultObject.setThumbnail_path("file://" + imagePathsTemp.get(i));
                            bookingDiscussionImageResultObject.setLarge_path("file://" + imagePathsTemp.get(i));
                            bookingDiscussionImageResultObject.setOriginal_path("file://" + imagePathsTemp.get(i));
                            bookingDiscussionImageResultObject.setCompressed_path("file://" + imagePathsTemp.get(i));
                            bookingDiscussionImageResultObjects.add(bookingDiscussionImageResultObject);
                        }
                    }
                    discussion.setImages(bookingDiscussionImageResultObjects);


                    // contains relies on BookingDiscussionResultObject.equals, so a retried object
                    // already in the list is not added twice.
                    if (!allDiscussionBooking.contains(discussion)) {
                        allDiscussionBooking.add(discussion);
                    }
                    userName = discussion.getUsername();
                    businessName = discussion.getBusiness_name();

                    if (list.size() == 0) {
                        list.add("");
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        tvParticipantsNames.setText(customer_name);
                    }
                    if (easyAdapter != null) {
                        easyAdapter.notifyDataSetChanged();
                    }

                    if (allDiscussionBooking != null && allDiscussionBooking.size() != 0) {
                        llNoData.setVisibility(View.GONE);
                        llRemove.setVisibility(View.GONE);
                        txtPhone.setVisibility(View.VISIBLE);
                        ta_back.setVisibility(View.VISIBLE);
                        tv_arrow.setVisibility(View.VISIBLE);
                        bookingDiscussionList.setVisibility(View.VISIBLE);
                        if (bookingDiscussionList != null) {
                            bookingDiscussionList.getLayoutManager().scrollToPosition(allDiscussionBooking.size() - 1);
                        }
                    } else {
                        llNoData.setVisibility(View.VISIBLE);
                        bookingDiscussionList.setVisibility(View.GONE);
                        llRemove.setVisibility(View.VISIBLE);
                        ta_back.setVisibility(View.GONE);
                        tv_arrow.setVisibility(View.GONE);
                    }
                    // This local list shadows the avatar field and holds the pending grid's paths.
                    // For example a grid of [p1, p2] with failed [p1] becomes [p2], and the area
                    // stays open.
                    ArrayList<String> list = new ArrayList<>();
                    if (gvPhotoToSend.getAdapter() != null && gvPhotoToSend.getAdapter().getCount() != 0) {
                        for (int i = 0; i < gvPhotoToSend.getAdapter().getCount(); i++) {
                            list.add(gvPhotoToSend.getAdapter().getItem(i).toString());
                        }
                    }
                    if (list.size() > 0 && imagePathsTemp != null && imagePathsTemp.size() > 0) {
                        list.removeAll(imagePathsTemp);
                        CustomerLocalPhotoViewAdapter adapter = new CustomerLocalPhotoViewAdapter(list);
                        gvPhotoToSend.setAdapter(adapter);
                    }

                    UploadedImage.deleteUploadedImagesByObjectID(bookingRetry, errorNumber);
                    // Audio uploads still recorded for this booking carry flag "1"; with none
                    // left, the audio container is hidden.
                    List<UploadedImage> uploadedImageList = UploadedImage.getSpecificUploadedFiles(bookingRetry, "1");
                    if (uploadedImageList != null && uploadedImageList.size() <= 0) {
                        rl_audio_send_container.setVisibility(View.GONE);
                    }

                    // The pending area is collapsed and the composer reset only when neither
                    // pending photos nor audio uploads remain.
                    if (list.size() <= 0 && (uploadedImageList != null && uploadedImageList.size() <= 0)) {
                        HideLinearLayoutCommentToSend();
                        restComment();
                        if (discussion.getIsAudio().equals("1")) {
                            rl_audio_send_container.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Binds views and reads the booking context from the intent. It then prepares audio and list
     * components, wires every listener, and starts the first fetch or shows the offline view.
     * Finally it restores pending uploads recorded in UploadedImage for this booking.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_discussion_booking);
        // Lets vector drawables from resources load on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        CustomerUtils.setHardwareAcceleratedON(getWindow());
        bookingDiscussionList = findViewById(R.id.list);
        llAddComments = findViewById(R.id.llAddComments);
        llBokNumContainer = (LinearLayout) findViewById(R.id.ll_bok_num_container);
        pbLoad = findViewById(R.id.activity_discussion_booking_pbLoad);
        pbLoadDiscussion = findViewById(R.id.activity_discussion_booking_pbLoadDiscussion);
        tvParticipantsNames = findViewById(R.id.activity_discussion_booking_tvParticipantsNames);
        edComment = findViewById(R.id.ed_comment);
        tcaCamera = findViewById(R.id.tca_camera);
        post = findViewById(R.id.post);


        llNoData = findViewById(R.id.ll_no_data);
        my_toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        taRetry = (TextAwesome) findViewById(R.id.ta_retry);
        taCanceled = (TextAwesome) findViewById(R.id.ta_canceled);
        llCommentToSend = (LinearLayout) findViewById(R.id.ll_comment_to_send);
        txtComment = (TextView) findViewById(R.id.txt_comment);
        llRetry = (LinearLayout) findViewById(R.id.ll_retry);
        llProgressBar = (LinearLayout) findViewById(R.id.ll_progressBar);

        gvPhotoToSend = (GridView) findViewById(R.id.gv_photo_to_send);
        gvPhotoToView = findViewById(R.id.gv_photo_to_view);

        llBubble = (LinearLayout) findViewById(R.id.ll_bubble);
        recyclerView = (RecyclerView) findViewById(R.id.rvDiscusstionParticipants);
        vDivider = (View) findViewById(R.id.activity_discussion_booking_vDivider);
        txtMic = (TextView) findViewById(R.id.txt_mic);
        llRemove = findViewById(R.id.ll_remove);
        txtPhone = (TextView) findViewById(R.id.txtPhone);
        ta_back = (TextView) findViewById(R.id.ta_back);
        tv_arrow = (TextView) findViewById(R.id.tv_arrow);
        shadow = findViewById(R.id.shadow);
        rlThroughRecording = (RelativeLayout) findViewById(R.id.rl_through_recording);
        tvRecordingTime = (TextView) findViewById(R.id.tv_recording_time_text);
        waveThroughRecording = (AudioWaveView) findViewById(R.id.wave_through_recording);
        rlTypeMessageContainer = (RelativeLayout) findViewById(R.id.rl_type_message_container);
        pulsator = (PulsatorLayout) findViewById(R.id.pulsator);
        tvPlayTest = (TextView) findViewById(R.id.tv_play_test);
        tvCancelRecordingTest = (TextView) findViewById(R.id.tv_cancel_recording_test);
        llHelperText = (LinearLayout) findViewById(R.id.ll_helper_text);
        llCameraContainer = (LinearLayout) findViewById(R.id.ll_camera_container);

        llUploadAudioContainer = (LinearLayout) findViewById(R.id.ll_upload_audio_container);
        rl_audio_send_container = (RelativeLayout) findViewById(R.id.rl_audio_send_container);
        audio_wave_send = (AudioWaveView) findViewById(R.id.audio_wave_send);
        tv_audio_send_timer = (TextView) findViewById(R.id.tv_audio_send_timer);
        ll_error = findViewById(R.id.ll_error);
        rlChatContainer = findViewById(R.id.rldiscussionContainer);
        img_error_icon = findViewById(R.id.img_error_icon);
        tv_error_msg = findViewById(R.id.tv_error_msg);
        tv_error_description = findViewById(R.id.tv_error_description);
        btn_try_again = findViewById(R.id.btn_try_again);
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container);
        ll_loading_placeholders = findViewById(R.id.ll_loading_placeholders);

            // Extras are read inside a try, so a malformed extra leaves the remaining fields at
            // their defaults: 0 for the ids, and null for the strings and the booking.
            if (getIntent() != null) {
                try {
                    booking = (Booking) getIntent().getParcelableExtra("booking");

                    access_token = getIntent().getStringExtra("access_token");
                    customer_id = getIntent().getIntExtra("customer_id", 0);
                    booking_id = getIntent().getIntExtra("booking_id", 0);
                    booking_num = getIntent().getStringExtra("booking_num");
                    booking_address = getIntent().getStringExtra("booking_address");
                    booking_status = getIntent().getStringExtra("booking_status");
                    customer_name = getIntent().getStringExtra("customer_name");
                    discussion_id = getIntent().getStringExtra("discussion_id");
                    isFromChat = getIntent().getBooleanExtra("isFromChat", false);

                    isFromUploadImageService = getIntent().getBooleanExtra("isFromUploadImageService", false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            setSupportActionBar(my_toolbar);
            // Upload records already finished for this booking are purged before the screen
            // restores the pending ones further below.
            UploadedImage.deleteFinishedUploadedImagesButNotRefresh(booking_id);
            localAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (localAudioManager != null) {
                localAudioManager.setParameters("noise_suppression=auto");
            }
            // Minimum capture buffer for 44100 Hz mono 16-bit PCM.
            bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // The recorder draws into waveThroughRecording while capturing.
            audioRecorder = new VoiceRecorder(waveThroughRecording, DiscussionBookingActivity.this);
            utilityPlayer = new UtilityPlayer();
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            bookingDiscussionList.setHasFixedSize(true);
            bookingDiscussionList.setLayoutManager(linearLayoutManager);
            // Runs three steps on each scroll. The header shadow hides when the first row is fully
            // visible. The current swipe state is reapplied, because getSwipeLeft and
            // getSwipeRight only change rows attached at the time. Reaching the top loads the next
            // older page.
            bookingDiscussionList.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int firstVisibleItemPosition = ((LinearLayoutManager) bookingDiscussionList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    if (firstVisibleItemPosition == 0) {
                        shadow.setVisibility(View.GONE);
                    } else {
                        shadow.setVisibility(View.VISIBLE);
                    }

                    if (isSwipeLeft) {
                        getSwipeLeft();
                    } else if (isSwipeRight) {
                        getSwipeRight();
                    } else {
                        getSwipeRight();
                    }

                    ///Scrolling up
                    int firstVisiblePosition = ((LinearLayoutManager) bookingDiscussionList.getLayoutManager()).findFirstVisibleItemPosition();
                    // Another page is requested only if the last page had at least 15 items, the
                    // first row is visible, no load is running and the device is online. For
                    // example, a page 1 of 20 items lets page 2 load; if page 2 returns 10,
                    // further scrolling stops here.
                    if (allDiscussionBookingTemp.size() >= 15 && (firstVisiblePosition == 0) && !loading && MainApplication.isConnected) {
                        pbLoad.setVisibility(View.VISIBLE);
                        pageNum = pageNum + 1;
                        loading = true;
                        getValue(pageNum);
                    }
                }
            });
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(linearLayoutManager1);
            TextView tv_bok_num = (TextView) findViewById(R.id.tv_bok_num);
            ViewGroup bookingActivityActionbar = findViewById(R.id.bookingActivityActionbar);


            tv_bok_num.setText(booking_num);
            ta_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
            if (bookingActivityActionbar != null) {
                bookingActivityActionbar.setBackgroundResource(R.color.colorPrimary);
            }
            my_toolbar.setBackgroundResource(R.color.colorPrimary);
            HideLinearLayoutCommentToSend();

            // Camera button. It needs a camera feature, fewer than 4 chosen photos, and on Android
            // 6 and later camera and storage permissions. Otherwise a request or a message is
            // shown instead of launching.
            tcaCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.hideMyKeyboard(v);
                    if (DiscussionBookingActivity.this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        if (imagePaths.size() < 4) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                String[] permissions = new String[]{
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                if (!CheckAndRequestPermission.hasPermissions(DiscussionBookingActivity.this, permissions)) {
                                    CheckAndRequestPermission.requestCameraAndStoragePermission(DiscussionBookingActivity.this);
                                } else {
                                    launch();
                                }
                            } else {
                                launch();
                            }
                        } else {
                            Utils.showMaximumPhotoDialog(DiscussionBookingActivity.this, 4);
                        }
                    } else {
                        MsgWrapper.MsgDeviceNotSupportCamera();
                    }
                }
            });


            post.setEnabled(false);
            txtMic.setEnabled(true);
            txtMic.setVisibility(View.VISIBLE);
            pulsator.setVisibility(View.VISIBLE);
            // Keeps the send button and mic in step with the composer. Any non-blank text enables
            // post and hides the mic, at 14sp. Blank text enables post only when the preview grid
            // has photos; otherwise it restores the mic at 12sp.
            edComment.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Each edit scrolls the thread to its last row.
                    if (bookingDiscussionList != null && easyAdapter != null && easyAdapter.getItemCount() > 0) {
                        bookingDiscussionList.scrollToPosition(easyAdapter.getItemCount() - 1);
                    }

                    if (!s.toString().trim().equalsIgnoreCase("")) {
                        post.setEnabled(true);
                        pulsator.setVisibility(View.GONE);
                        txtMic.setVisibility(View.GONE);
                        edComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    } else {
                        if (gvPhotoToView.getAdapter() != null) {
                            if (gvPhotoToView.getAdapter().getCount() == 0) {
                                post.setEnabled(false);
                                txtMic.setEnabled(true);
                                pulsator.setVisibility(View.VISIBLE);
                                txtMic.setVisibility(View.VISIBLE);
                                edComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            } else {
                                post.setEnabled(true);
                                pulsator.setVisibility(View.GONE);
                                txtMic.setVisibility(View.GONE);
                                edComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                tcaCamera.setVisibility(View.VISIBLE);
                            }
                        } else {
                            post.setEnabled(false);
                            txtMic.setEnabled(true);
                            pulsator.setVisibility(View.VISIBLE);
                            txtMic.setVisibility(View.VISIBLE);
                            edComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        }
                    }
                }
            });
            // Builds a text or photo message and sends it, online only. The order matters:
            // restAddComment clears the composer, showInViewToSend reads imagePaths into the
            // pending grid, and sendData then takes imagePaths and replaces it.
            post.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.hideMyKeyboard(v);
                    if (MainApplication.isConnected) {
                        // When this is the first message in an empty thread, the empty-state views
                        // give way to the thread header controls.
                        if (allDiscussionBooking == null || allDiscussionBooking.size() == 0) {
                            llNoData.setVisibility(View.GONE);
                            llRemove.setVisibility(View.GONE);
                            txtPhone.setVisibility(View.VISIBLE);
                            ta_back.setVisibility(View.VISIBLE);
                            tv_arrow.setVisibility(View.VISIBLE);
                        }

                        discussion = new BookingDiscussionResultObject();
                        discussion.setBusiness_name(businessName);
                        discussion.setUsername(userName);
                        discussion.setUser_id(customer_id);
                        discussion.setIsAudio("0");
                        // Empty text becomes a single space. showInViewToSend trims it and hides
                        // the bubble, so a photo-only post shows just its photos.
                        if (edComment.getText().toString().equalsIgnoreCase("")) {
                            discussion.setUser_message(" ");
                        } else {
                            discussion.setUser_message(edComment.getText().toString());
                        }
                        discussion.setNotifyCustomer(notifyCustomer);
                        discussion.setAvatar("");
                        discussion.setIsAudio("0");
                        discussion.setCreated(new Date());
                        // Photo paths are rebuilt from the preview grid's adapter, which is what
                        // the user sees, not from the earlier contents of imagePaths.
                        imagePaths = new ArrayList<>();
                        imagePaths.clear();
                        if (gvPhotoToView.getAdapter() != null && gvPhotoToView.getAdapter().getCount() != 0) {
                            for (int i = 0; i < gvPhotoToView.getAdapter().getCount(); i++) {
                                imagePaths.add(gvPhotoToView.getAdapter().getItem(i).toString());
                            }
                        }
                        // With no text and no photo there is nothing to send: the error dialog
                        // appears and the composer is left as it is.
                        if (edComment.getText().toString().equalsIgnoreCase("") && imagePaths.isEmpty()) {
                            MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error),
                                    MainApplication.sLastActivity.getString(R.string.please_enter_comment));
                        } else {
                            restAddComment();
                            showInViewToSend(discussion);
                            sendData(discussion);
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
            llRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });

            // Sends the recorded clip. It stops and releases the preview player and restores the
            // composer. It then builds an audio message that carries the recording path and is
            // marked uploading, and passes it to showInViewToSend and to sendData, which routes
            // audio to UploadImageService.
            llUploadAudioContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.hideMyKeyboard(v);
                    if (MainApplication.isConnected) {
                        if (allDiscussionBooking == null || allDiscussionBooking.size() == 0) {
                            llNoData.setVisibility(View.GONE);
                            llRemove.setVisibility(View.GONE);
                            txtPhone.setVisibility(View.VISIBLE);
                            ta_back.setVisibility(View.VISIBLE);
                            tv_arrow.setVisibility(View.VISIBLE);
                        }

                        mp.stop();
                        mp.release();
                        mp = null;
                        mpIsReleased = true;
                        mHandler.removeCallbacks(mUpdateTimeTask);
                        recordTimer = null;
                        llAddComments.setVisibility(View.VISIBLE);
                        tvPlayTest.setText(getResources().getString(R.string.ic_play));
                        tvPlayTest.setVisibility(View.GONE);
                        rlTypeMessageContainer.setVisibility(View.VISIBLE);
                        rlThroughRecording.setVisibility(View.GONE);
                        tvRecordingTime.setText(R.string.time_zero);
                        llCameraContainer.setVisibility(View.VISIBLE);
                        txtMic.setVisibility(View.VISIBLE);
                        txtMic.setEnabled(true);
                        pulsator.setVisibility(View.VISIBLE);
                        tvCancelRecordingTest.setVisibility(View.GONE);
                        llUploadAudioContainer.setVisibility(View.GONE);
                        txtMic.setText(R.string.ic_mic);

                        discussion = new BookingDiscussionResultObject();
                        discussion.setBusiness_name(businessName);
                        discussion.setUsername(userName);
                        discussion.setUser_id(customer_id);
                        discussion.setIsAudio("1");
                        discussion.setNotifyCustomer(notifyCustomer);
                        discussion.setAvatar("");
                        discussion.setCreated(new Date());
                        discussion.setUploading(true);
                        discussion.setAudioFile(audioRecorder.getRecordingName());
                        showInViewToSend(discussion);
                        sendData(discussion);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
            // Set before the fetch, because showErrorView, sendData and the message dialogs reach
            // the UI through MainApplication.sLastActivity.
            MainApplication.sLastActivity = this;
            if (MainApplication.isConnected) {
                getFirstValue();
            } else {
                showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null),
                        MainApplication.sLastActivity.getString(R.string.No_Connection),
                        MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
            }
            // Retry re-shows the discussion object held in the field in the pending area, then
            // resends that same object; only when connected.
            taRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ConnectionDetector.isConnectingToInternet()) {
                        showInViewToSend(discussion);
                        sendData(discussion);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
            // Cancel drops the chosen photos and blanks the held message's text, then collapses
            // the pending area and re-enables the mic. The object itself stays in discussion.
            taCanceled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (imagePaths != null) {
                        imagePaths.clear();
                    }
                    discussion.setBusiness_name(businessName);
                    discussion.setUsername(userName);
                    discussion.setUser_message("");
                    discussion.setAvatar("");
                    discussion.setCreated(new Date());
                    txtMic.setEnabled(true);
                    HideLinearLayoutCommentToSend();
                }
            });
            // Horizontal swipes over the list reveal or hide send times. A move counts once its
            // horizontal change since the last event exceeds 7 pixels and exceeds the vertical
            // change. A finger moving left reveals; moving right while revealed hides; lifting the
            // finger always hides. For example, previous x 300 and new x 290 with a 2 pixel
            // vertical change give deltaX 10, a left swipe. Returning false lets the list still
            // scroll.
            bookingDiscussionList.setOnTouchListener(new OnSwipeTouchListener(this) {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event != null) {
                        float deltaY = previousY - event.getY();
                        float deltaX = previousX - event.getX();
                        if (event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(deltaX) > 7) {
                            if (deltaX > 0 && !isSwipeLeft && Math.abs(deltaX) > Math.abs(deltaY)) {
                                isSwipeLeft = true;
                                isSwipeRight = false;
                                getSwipeLeft();
                            } else if (deltaX < 0 && isSwipeLeft && Math.abs(deltaX) > Math.abs(deltaY)) {
                                getSwipeRight();
                                isSwipeLeft = false;
                                isSwipeRight = true;
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (isSwipeLeft) {
                                getSwipeRight();
                                isSwipeLeft = false;
                                isSwipeRight = false;
                            }
                        }
                        previousX = event.getX();
                        previousY = event.getY();
                    }
                    return false;
                }
            });

            // Press-and-hold recording. Each touch registers a layout listener that removes itself
            // after the next layout and stores the waveform size. Touches do nothing while audio
            // is uploading or the device is offline. On press, recording starts; on Android 6 and
            // later, missing permissions are requested with code 7 instead, and the mic is
            // disabled until the answer arrives. Release or cancel stops recording only when the
            // permissions are held.
            txtMic.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    CustomerUtils.hideMyKeyboard(txtMic);
                    waveThroughRecording.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // gets called after layout has been done
                                    waveThroughRecording.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    waveViewWidth = waveThroughRecording.getWidth();
                                    waveViewHeight = waveThroughRecording.getHeight();
                                }
                            });
                    if (!uploadingAudio && MainApplication.isConnected) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            isDownPress = true;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                String[] permissions = new String[]{
                                        Manifest.permission.RECORD_AUDIO,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                if (!CheckAndRequestPermission.hasPermissions(DiscussionBookingActivity.this, permissions)) {
                                    ActivityCompat.requestPermissions(DiscussionBookingActivity.this, permissions, 7);
                                    txtMic.setEnabled(false);
                                } else {
                                    start();
                                }
                            } else {
                                start();
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            isDownPress = false;
                            String[] permissions = new String[]{
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            if (CheckAndRequestPermission.hasPermissions(DiscussionBookingActivity.this, permissions)) {
                                stop();
                            }
                        }
                        // The event is also passed to the view's own handling, and true is
                        // returned so no other listener receives it.
                        v.onTouchEvent(event);
                    }
                    return true;
                }
            });
            // Initial player, so the play button has an instance before any recording; setupPlayer
            // replaces it after a kept recording.
            mp = new MediaPlayer();
            // Toggles preview playback. Starting schedules the 100 ms progress loop, plus a
            // completion listener that resets the play icon, the waveform position and secs.
            tvPlayTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mp.isPlaying()) {
                        mp.pause();
                        tvPlayTest.setText(getResources().getString(R.string.ic_play));
                    } else {
                        mp.start();
                        tvPlayTest.setText(getResources().getString(R.string.ic_pause));
                        updateProgressBar();
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                tvPlayTest.setText(getResources().getString(R.string.ic_play));
                                waveThroughRecording.setProgress(0);
                                secs = 0;
                            }
                        });
                    }
                }
            });

            // Discards the recorded clip. It deletes the file, releases the preview player and
            // stops its progress loop, then restores the typing composer and the mic.
            tvCancelRecordingTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (audioRecorder != null) {
                        audioRecorder.deleteRecording();
                    }
                    mp.stop();
                    mp.release();
                    mp = null;
                    mpIsReleased = true;
                    mHandler.removeCallbacks(mUpdateTimeTask);
                    recordTimer = null;
                    llAddComments.setVisibility(View.VISIBLE);
                    tvPlayTest.setText(getResources().getString(R.string.ic_play));
                    tvPlayTest.setVisibility(View.GONE);
                    rlTypeMessageContainer.setVisibility(View.VISIBLE);
                    rlThroughRecording.setVisibility(View.GONE);
                    tvRecordingTime.setText(R.string.time_zero);
                    llCameraContainer.setVisibility(View.VISIBLE);
                    txtMic.setVisibility(View.VISIBLE);
                    txtMic.setEnabled(true);
                    pulsator.setVisibility(View.VISIBLE);
                    tvCancelRecordingTest.setVisibility(View.GONE);
                    llUploadAudioContainer.setVisibility(View.GONE);
                    txtMic.setText(R.string.ic_mic);
                }
            });
            // The booking-number header opens booking details when the screen came from the chat
            // list; otherwise it closes the screen.
            llBokNumContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isFromChat) {
                        goToBookingDetails();
                    } else {
                        finish();
                    }
                }
            });

            // Opens the call dialog with the loaded booking and its service, or with nulls when
            // the booking has not been loaded yet; getBookingDetailsObject fills booking later.
            txtPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (booking != null) {
                            DialogCallContractor.getInstance(booking, booking.getBookingService(), true, booking_id).show(getSupportFragmentManager(), "callContractor");
                        } else {
                            DialogCallContractor.getInstance(null, null, true, booking_id).show(getSupportFragmentManager(), "callContractor");

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Uploads still recorded for this booking are restored into the pending area, flag "1"
            // for audio and "0" for photos. A message sent before the screen was reopened
            // therefore appears as in progress.
            List<UploadedImage> audioLists = UploadedImage.getSpecificUploadedFiles(booking_id, "1");
            List<UploadedImage> imageLists = UploadedImage.getSpecificUploadedFiles(booking_id, "0");

            if (imageLists != null && imageLists.size() > 0) {
                ArrayList<String> imageList = new ArrayList<>();

                for (UploadedImage uploadedImage : imageLists) {
                    imageList.add(uploadedImage.getImagePath());
                }

                ShowLinearLayoutCommentToSend();
                CustomerLocalPhotoViewAdapter adapter = new CustomerLocalPhotoViewAdapter(imageList);
                gvPhotoToSend.setAdapter(adapter);
                llBubble.setVisibility(View.GONE);

            }
            if (audioLists != null && audioLists.size() > 0) {
                ShowLinearLayoutCommentToSend();
                rl_audio_send_container.setVisibility(View.VISIBLE);
            }
    }

    /**
     * True while getValue is loading an older page; it blocks further page requests from the
     * scroll listener.
     */
    private boolean loading;
    /**
     * Last page requested. Page 1 comes from getFirstValue, and a failed getValue rolls this back
     * so the same page is tried again.
     */
    private int pageNum = 1;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the first page on a worker thread. The UI first switches to the chat container with
     * shimmer placeholders. A null response or an exception then shows the server error view,
     * whose retry calls this method again.
     */
    public void getFirstValue() // Value For First Fetching Data From Server..............
    {
        new Thread(new Runnable() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ll_error.setVisibility(View.GONE);
                        rlChatContainer.setVisibility(View.VISIBLE);

                        mShimmerViewContainer.startShimmerAnimation();
                        ll_loading_placeholders.setVisibility(View.VISIBLE);
                        pbLoad.setVisibility(View.GONE);
                    }
                });

                try {
                    BookingDiscussionResponse AllDiscussionBookingResponse = RequestWrapper.getDiscussionBookingCustomer(booking_id, customer_id, access_token, "booking", 1);
                    if (AllDiscussionBookingResponse != null) {
                        onPostFirstValue(AllDiscussionBookingResponse);
                    } else {
                        showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null),
                                MainApplication.sLastActivity.getString(R.string.Server_error),
                                MainApplication.sLastActivity.getString(R.string.try_again_later));
                    }
                } catch (Exception e) {
                    showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null),
                            MainApplication.sLastActivity.getString(R.string.Server_error),
                            MainApplication.sLastActivity.getString(R.string.try_again_later));
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }).start();
    }


    /**
     * Fills the screen from the first page, on the UI thread. Participants become the avatar list
     * and a comma-joined name line; for example users A and B give "A, B". The page is appended to
     * allDiscussionBooking and the whole list reversed, so any leftover items would be reordered;
     * onResume clears the list before calling getFirstValue again. A new DiscussionViewAdapter is
     * attached and the view scrolls to the last row.
     */
    public void onPostFirstValue(final BookingDiscussionResponse AllDiscussionBookingResponse) {


        DiscussionBookingActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    isResultReturned = true;

                    mShimmerViewContainer.useDefaults();

                    ll_loading_placeholders.setVisibility(View.GONE);
                    if (AllDiscussionBookingResponse != null) {
                        for (int i = 0; i < AllDiscussionBookingResponse.getConversation_users().size(); i++) {
                            list.add(AllDiscussionBookingResponse.getConversation_users().get(i).getAvatar());
                            // When the first participant's username is null, the line stays empty
                            // and the next participant starts it.
                            if (usersName != null) {
                                if (usersName.length() > 0) {
                                    usersName = String.format("%s, %s", usersName, AllDiscussionBookingResponse.getConversation_users().get(i).getUsername());
                                } else {
                                    if (AllDiscussionBookingResponse.getConversation_users().get(i).getUsername() != null) {
                                        usersName = AllDiscussionBookingResponse.getConversation_users().get(i).getUsername();
                                    } else {
                                        usersName = "";
                                    }
                                }
                            }
                        }

                        tvParticipantsNames.setText(usersName);
                        adapter = new DiscussionImagesListAdapter(list, DiscussionBookingActivity.this);
                        recyclerView.setAdapter(adapter);
                        allDiscussionBookingTemp = AllDiscussionBookingResponse.getResult();
                        if (allDiscussionBookingTemp == null) {
                            allDiscussionBookingTemp = new ArrayList<>();
                        }
                        allDiscussionBooking.addAll(allDiscussionBookingTemp);
                        allDiscussionBooking = reverseList(allDiscussionBooking);
                        userName = AllDiscussionBookingResponse.getUsername();
                        businessName = AllDiscussionBookingResponse.getBusiness_name();
                        easyAdapter = new DiscussionViewAdapter(DiscussionBookingActivity.this, allDiscussionBooking, customer_id, booking_id, booking_status, access_token, isSwipeLeft);
                        bookingDiscussionList.setAdapter(easyAdapter);
                        if (allDiscussionBooking != null && allDiscussionBooking.size() != 0) {
                            llNoData.setVisibility(View.GONE);
                            llRemove.setVisibility(View.GONE);
                            txtPhone.setVisibility(View.VISIBLE);
                            ta_back.setVisibility(View.VISIBLE);
                            tv_arrow.setVisibility(View.VISIBLE);
                            bookingDiscussionList.setVisibility(View.VISIBLE);
                            bookingDiscussionList.getLayoutManager().scrollToPosition(allDiscussionBooking.size() - 1);
                        } else {
                            llNoData.setVisibility(View.VISIBLE);
                            llRemove.setVisibility(View.VISIBLE);
                            ta_back.setVisibility(View.GONE);
                            tv_arrow.setVisibility(View.GONE);
                            bookingDiscussionList.setVisibility(View.GONE);
                        }
                    } else {
                        showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null),
                                MainApplication.sLastActivity.getString(R.string.Server_error),
                                MainApplication.sLastActivity.getString(R.string.try_again_later));
                    }
                } catch (Exception e) {
                    showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null),
                            MainApplication.sLastActivity.getString(R.string.Server_error),
                            MainApplication.sLastActivity.getString(R.string.try_again_later));
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // Runs after both success and failure: when the booking or its customer is missing
                // and the device is online, the details are fetched in the background.
                if (MainApplication.isConnected) {
                    if (booking == null || booking.getCustomer() == null) {
                        getBookingDetailsObject();
                    }
                }
            }
        });
    }

    // Loads the given page of older messages and prepends it to the list
    public void getValue(final int page)
    {
        // Runs the request on a worker thread; for page 1 it also rebuilds the participant names
        // with a StringBuilder. After the reversed page is inserted, a new adapter is attached and
        // the view scrolls to the index equal to the number inserted, which is the row that was at
        // the top before. For example, 15 inserted rows scroll to index 15. On failure pageNum
        // goes back to page - 1 and loading is cleared, so the next scroll to the top retries.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    BookingDiscussionResponse AllDiscussionBookingResponse = RequestWrapper.getDiscussionBookingCustomer(booking_id, customer_id, access_token, "booking", page);
                    if (AllDiscussionBookingResponse != null) {
                        if (page == 1) {
                            StringBuilder usersName = new StringBuilder();
                            for (int i = 0; i < AllDiscussionBookingResponse.getConversation_users().size(); i++) {
                                list.add(AllDiscussionBookingResponse.getConversation_users().get(i).getAvatar());
                                if (usersName.length() > 0) {
                                    usersName.append(", ").append(AllDiscussionBookingResponse.getConversation_users().get(i).getUsername());
                                } else {
                                    if (AllDiscussionBookingResponse.getConversation_users().get(i).getUsername() != null) {
                                        usersName = new StringBuilder(AllDiscussionBookingResponse.getConversation_users().get(i).getUsername());
                                    } else {
                                        usersName = new StringBuilder();
                                    }
                                }
                            }
                            DiscussionBookingActivity.this.usersName = usersName.toString();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tvParticipantsNames.setText(DiscussionBookingActivity.this.usersName);
                                    adapter = new DiscussionImagesListAdapter(list, DiscussionBookingActivity.this);
                                    recyclerView.setAdapter(adapter);
                                }
                            });

                        }

                        // The previous page's items were already copied into allDiscussionBooking
                        // by addAll, so clearing that list object does not change the thread.
                        allDiscussionBookingTemp.clear();
                        allDiscussionBookingTemp = AllDiscussionBookingResponse.getResult();
                        if (allDiscussionBookingTemp == null) {
                            allDiscussionBookingTemp = new ArrayList<>();
                        }
                        allDiscussionBookingTemp = reverseList(allDiscussionBookingTemp);


                        userName = AllDiscussionBookingResponse.getUsername();
                        businessName = AllDiscussionBookingResponse.getBusiness_name();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loading = false;
                                allDiscussionBooking.addAll(0, allDiscussionBookingTemp);
                                easyAdapter = new DiscussionViewAdapter(DiscussionBookingActivity.this, allDiscussionBooking, customer_id, booking_id, booking_status, access_token, isSwipeLeft);
                                bookingDiscussionList.setAdapter(easyAdapter);
                                if (allDiscussionBooking != null && allDiscussionBooking.size() != 0) {
                                    llNoData.setVisibility(View.GONE);
                                    llRemove.setVisibility(View.GONE);
                                    txtPhone.setVisibility(View.VISIBLE);
                                    ta_back.setVisibility(View.VISIBLE);
                                    tv_arrow.setVisibility(View.VISIBLE);
                                    bookingDiscussionList.setVisibility(View.VISIBLE);
                                    if (allDiscussionBookingTemp != null && allDiscussionBookingTemp.size() > 0) {
                                        bookingDiscussionList.getLayoutManager().scrollToPosition(allDiscussionBookingTemp.size());
                                    } else {
                                        bookingDiscussionList.getLayoutManager().scrollToPosition(0);
                                    }
                                } else {
                                    llNoData.setVisibility(View.VISIBLE);
                                    llRemove.setVisibility(View.VISIBLE);
                                    ta_back.setVisibility(View.GONE);
                                    tv_arrow.setVisibility(View.GONE);
                                    bookingDiscussionList.setVisibility(View.GONE);
                                }
                                pbLoad.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pbLoad.setVisibility(View.GONE);
                                pageNum = page - 1;
                                loading = false;
                            }
                        });
                        // A null response also shows the generic server error message.
                        MsgWrapper.MsgServerErrors();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pbLoad.setVisibility(View.GONE);
                            pageNum = page - 1;
                            loading = false;
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Removes a message, matched by equals, on the UI thread. It then refreshes the adapter and
     * switches between the thread and the empty-state views.
     */
    public void deleteFromTheList(final BookingDiscussionResultObject bookingDiscussionResult) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (allDiscussionBooking != null) {
                    allDiscussionBooking.remove(bookingDiscussionResult);
                }
                easyAdapter.notifyDataSetChanged();
                if (allDiscussionBooking != null && !allDiscussionBooking.isEmpty()) {
                    bookingDiscussionList.setVisibility(View.VISIBLE);
                    llNoData.setVisibility(View.GONE);
                    llRemove.setVisibility(View.GONE);
                    txtPhone.setVisibility(View.VISIBLE);
                    ta_back.setVisibility(View.VISIBLE);
                    tv_arrow.setVisibility(View.VISIBLE);
                } else {
                    bookingDiscussionList.setVisibility(View.GONE);
                    llNoData.setVisibility(View.VISIBLE);
                    llRemove.setVisibility(View.VISIBLE);
                    ta_back.setVisibility(View.GONE);
                    tv_arrow.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Deletes the locally cached copy of a message's audio for this booking. The name is the text
     * after the last slash of the audio path, so "/a/b/clip.m4a" gives "clip.m4a". A path without
     * a slash is used whole, because lastIndexOf returns -1.
     */
    public void deleteFromFolder(final BookingDiscussionResultObject bookingDiscussionResult) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String audioName = bookingDiscussionResult.getAudioFile().substring(bookingDiscussionResult.getAudioFile().lastIndexOf("/") + 1);
                DownloadAudioFileFromServer.deleteSpecificFile(booking_id, audioName, DiscussionBookingActivity.this);
            }
        });
    }

    /**
     * Does nothing here; replies arrive through the AddReplyBookingDiscussion overload.
     */
    @Override
    public void RefreshReplyDiscussion(BookingDiscussionResponse responseObject) {

    }

    /**
     * Does nothing here; contractor-side replies are not shown on this screen.
     */
    @Override
    public void RefreshReplyDiscussion(ContractorDiscussion responseObject, int item_position) {

    }

    /**
     * Adds a reply posted from a list row. The reply goes to the front of the message's replies,
     * and the list is created when it is null. The adapter is then refreshed or created on the UI
     * thread, and the view scrolls to the message. The caller gets RESULT_OK with
     * isDiscussionSend. An out-of-range item_position or other exception is logged and the rest is
     * skipped.
     */
    @Override
    public void RefreshReplyDiscussion(final AddReplyBookingDiscussion addResultObject, final int item_position) {
        if (addResultObject != null) {
            try {
                if (allDiscussionBooking.get(item_position).getReplies() == null) {
                    ArrayList<ReplyDiscussionResponse> replies = new ArrayList<>();
                    replies.add(addResultObject.getReplyDiscussionResponse());
                    allDiscussionBooking.get(item_position).setReplies(replies);
                } else {
                    allDiscussionBooking.get(item_position).getReplies().add(0, addResultObject.getReplyDiscussionResponse());
                }
                userName = addResultObject.getReplyDiscussionResponse().getUsername();
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (easyAdapter != null) {
                                easyAdapter.notifyDataSetChanged();
                            } else {
                                easyAdapter = new DiscussionViewAdapter(DiscussionBookingActivity.this, allDiscussionBooking, customer_id, booking_id, booking_status, access_token, isSwipeLeft);
                                bookingDiscussionList.setAdapter(easyAdapter);
                            }
                            if (allDiscussionBooking != null && allDiscussionBooking.size() != 0) {
                                llNoData.setVisibility(View.GONE);
                                llRemove.setVisibility(View.GONE);
                                txtPhone.setVisibility(View.VISIBLE);
                                ta_back.setVisibility(View.VISIBLE);
                                tv_arrow.setVisibility(View.VISIBLE);
                                bookingDiscussionList.setVisibility(View.VISIBLE);
                                // Posting the scroll lets the list lay out the refreshed data
                                // first.
                                bookingDiscussionList.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        bookingDiscussionList.getLayoutManager().scrollToPosition(item_position);
                                    }
                                });
                            } else {
                                llNoData.setVisibility(View.VISIBLE);
                                llRemove.setVisibility(View.VISIBLE);
                                ta_back.setVisibility(View.GONE);
                                tv_arrow.setVisibility(View.GONE);
                                bookingDiscussionList.setVisibility(View.GONE);
                            }
                        }
                    });
                }


                isDiscussionSend = true;
                Intent intent = new Intent();
                intent.putExtra("isDiscussionSend", isDiscussionSend);
                MainApplication.sLastActivity.setResult(RESULT_OK, intent);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the in-app camera. The 368 given to the builder is the request code later handled in
     * onActivityResult. The count of photos already in the preview grid is passed as the selected
     * image size.
     */
    private void launch() {
        AnncaConfiguration.Builder builder = new AnncaConfiguration.Builder(this, 368);
        builder.setMediaAction(101);
        builder.setMediaResultBehaviour(1);
        int sizeCount = gvPhotoToView != null && gvPhotoToView.getAdapter() != null ? gvPhotoToView.getAdapter().getCount() : 0;
        builder.setSelectedImageSize(sizeCount);
        new Annca(builder.build(), false, false).launchCamera();
    }


    /**
     * Handles results from returning screens. Camera results append one path or an images list to
     * imagePaths. The preview grid then gets a new adapter over a copy, so later changes to
     * imagePaths don't reach the grid until it is rebuilt; post is enabled and the mic hidden.
     * Code 6 only refreshes the thread list.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                if (resultCode == RESULT_OK) {
                    if (data.getData() != null) {
                        String mPath = data.getData().getPath();
                        imagePaths.add(mPath);
                        ArrayList<String> images = new ArrayList<>();
                        if (imagePaths != null) {
                            images.addAll(imagePaths);
                        }
                        ImageItemUploadInsuranceAdapter adapterImage = new ImageItemUploadInsuranceAdapter(DiscussionBookingActivity.this, images);
                        gvPhotoToView.setAdapter(adapterImage);
                        gvPhotoToView.setVisibility(View.VISIBLE);
                        post.setVisibility(View.VISIBLE);
                        post.setEnabled(true);
                        txtMic.setVisibility(View.GONE);
                        pulsator.setVisibility(View.GONE);
                    } else {
                        ArrayList<String> b = data.getStringArrayListExtra("images");
                        if (b != null) {
                            imagePaths.addAll(b);
                        }
                        ArrayList<String> images = new ArrayList<>();
                        if (imagePaths != null) {
                            images.addAll(imagePaths);
                        }
                        ImageItemUploadInsuranceAdapter adapterImage = new ImageItemUploadInsuranceAdapter(DiscussionBookingActivity.this, images);
                        gvPhotoToView.setAdapter(adapterImage);
                        gvPhotoToView.setVisibility(View.VISIBLE);
                        post.setVisibility(View.VISIBLE);
                        post.setEnabled(true);
                        txtMic.setVisibility(View.GONE);
                        pulsator.setVisibility(View.GONE);
                    }
                }
                break;
            case 6:
                if (easyAdapter != null) {
                    easyAdapter.notifyDataSetChanged();
                }
                break;
            case 368:
                // Result of the camera launched in launch()
                if (data != null) {
                    // A single captured file arrives as file_path_arg; otherwise an images list is
                    // read.
                    String filePath = data.getStringExtra("file_path_arg");
                    if (filePath != null && filePath.length() > 0) {
                        imagePaths.add(filePath);
                    } else {
                        ArrayList<String> b = data.getStringArrayListExtra("images");
                        if (b != null && b.size() > 0) {
                            imagePaths.addAll(b);
                        }
                    }
                    ArrayList<String> images = new ArrayList<>();
                    if (imagePaths != null) {
                        images.addAll(imagePaths);
                    }
                    ImageItemUploadInsuranceAdapter adapterImage = new ImageItemUploadInsuranceAdapter(DiscussionBookingActivity.this, images);
                    gvPhotoToView.setAdapter(adapterImage);
                    gvPhotoToView.setVisibility(View.VISIBLE);
                    post.setVisibility(View.VISIBLE);
                    post.setEnabled(true);
                    txtMic.setVisibility(View.GONE);
                    pulsator.setVisibility(View.GONE);
                }

                    break;
                default:
                    break;
        }


    }

    /**
     * Handles permission answers. Code 7 is the microphone request from the mic handler: the mic
     * is re-enabled, but recording starts only on the next press. Code 8 launches the camera once
     * granted, and code 2 refreshes the thread list. For each code, a denial with never-ask
     * selected opens a dialog pointing to settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 7:
                txtMic.setEnabled(true);
                if (CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this,
                                MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_microphone_access_click_on_setting));
                    }
                }
                break;
            case 8:
                if (CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this,
                                MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_camera_and_storage_access_click_on_setting));
                    }
                } else {
                    launch();
                }
                break;
            case 2:
                if (CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this,
                                MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_storage_access_click_on_setting));
                    }
                } else {
                    easyAdapter.notifyDataSetChanged();
                }
                break;

        }
    }
    /**
     * Last touch X, used by the list's swipe detection.
     */
    private float previousX;

    /**
     * Removes a message deleted from its row. It resets the adapter's pre-position to -1, drops
     * the message from the list, and deletes cached audio for audio messages. It then returns
     * RESULT_OK with isDiscussionSend.
     */
    @Override
    public void Delete(BookingDiscussionResultObject bookingDiscussionResult) {
        ((DiscussionViewAdapter) bookingDiscussionList.getAdapter()).setPrePosition(-1);
        deleteFromTheList(bookingDiscussionResult);
        if (bookingDiscussionResult.getIsAudio().equals("1")) {
            deleteFromFolder(bookingDiscussionResult);
        }
        isDiscussionSend = true;
        Intent intent = new Intent();
        intent.putExtra("isDiscussionSend", isDiscussionSend);
        setResult(RESULT_OK, intent);
    }

    /**
     * Office chat messages are not shown here, so this does nothing.
     */
    @Override
    public void Delete(ChatWithOfficeResultObject discussionResult) {

    }

    /**
     * Back goes through goBack, so the players are released and the result is set.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Reveals send times on the rows currently attached. getChildAt returns null past the attached
     * children, so the loop over the adapter's count skips the rest. A row whose time is hidden is
     * shifted: a right margin of 16dp (customer) becomes left 32dp, and a right margin of 56dp
     * (contractor) becomes all zero. The left values set here are the ones getSwipeRight tests.
     */
    public void getSwipeLeft() {
        if (bookingDiscussionList != null && bookingDiscussionList.getAdapter() != null) {
            for (int i = 0; i < bookingDiscussionList.getAdapter().getItemCount(); i++) {
                if (bookingDiscussionList != null && bookingDiscussionList.getChildAt(i) != null) {
                    TextView tv_current_user_date = (TextView) bookingDiscussionList.getChildAt(i).findViewById(R.id.tv_current_user_date);
                    RelativeLayout ll_current_user_bubble = (RelativeLayout) bookingDiscussionList.getChildAt(i).findViewById(R.id.ll_current_user_bubble);
                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) ll_current_user_bubble.getLayoutParams();
                    if (tv_current_user_date.getVisibility() == View.GONE) {
                        if (param.rightMargin == CustomerUtils.dpToPx(DEFAULT_MARGIN_RIGHT_CUSTOMER_BUBBLE)) {
                            param.setMargins((int) CustomerUtils.dpToPx(DEFAULT_MARGIN_LEFT_CUSTOMER_BUBBLE_WITH_TIME_AVAILABILITY), 0, 0, 0);
                        } else if (param.rightMargin == CustomerUtils.dpToPx(DEFAULT_MARGIN_RIGHT_CONTRACTOR_BUBBLE)) {
                            param.setMargins(0, 0, 0, 0);
                        }
                        ll_current_user_bubble.setLayoutParams(param);
                    }
                    tv_current_user_date.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Hides send times again on attached rows. Left 32dp becomes left 48dp and right 16dp; left 0
     * becomes right 56dp. These right margins are what getSwipeLeft looks for, so the two methods
     * can alternate on the same rows.
     */
    public void getSwipeRight() {
        if (bookingDiscussionList != null && bookingDiscussionList.getAdapter() != null) {
            for (int i = 0; i < bookingDiscussionList.getAdapter().getItemCount(); i++) {
                if (bookingDiscussionList != null && bookingDiscussionList.getChildAt(i) != null) {
                    TextView tv_current_user_date = (TextView) bookingDiscussionList.getChildAt(i).findViewById(R.id.tv_current_user_date);
                    RelativeLayout ll_current_user_bubble = (RelativeLayout) bookingDiscussionList.getChildAt(i).findViewById(R.id.ll_current_user_bubble);
                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) ll_current_user_bubble.getLayoutParams();

                    if (tv_current_user_date.getVisibility() == View.VISIBLE) {
                        if (param.leftMargin == CustomerUtils.dpToPx(DEFAULT_MARGIN_LEFT_CUSTOMER_BUBBLE_WITH_TIME_AVAILABILITY)) {
                            param.setMargins((int) CustomerUtils.dpToPx(48), 0, (int) CustomerUtils.dpToPx(16), 0);
                        } else if (param.leftMargin == CustomerUtils.dpToPx(DEFAULT_MARGIN_LEFT_CONTRACTOR_BUBBLE_WITH_TIME_AVAILABILITY)) {
                            param.setMargins(0, 0, (int) CustomerUtils.dpToPx(DEFAULT_MARGIN_RIGHT_CONTRACTOR_BUBBLE), 0);
                        }
                    }
                    ll_current_user_bubble.setLayoutParams(param);
                    tv_current_user_date.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * True while the mic is pressed. The delayed reset after a short tap leaves the recording
     * strip alone if the user is pressing again.
     */
    private boolean isDownPress;

    /**
     * Begins a recording when CustomerUtils.getAvailableMemorySpace reports more than 5242880. It
     * schedules the seconds counter every second, starting after one second, and animates the
     * waveform progress from 0 to 100 over one second. It then starts the recorder with the
     * measured waveform size, clears the waveform, swaps the composer for the recording strip, and
     * starts the pulse and a vibration. With too little space only an error dialog appears.
     */
    private void start() {
        if (CustomerUtils.getAvailableMemorySpace(true) > 5242880) {
            recordTimer = Executors.newSingleThreadScheduledExecutor();
            recordTimer.scheduleAtFixedRate(recordTimerRunnable, 1, 1, TimeUnit.SECONDS);
            ObjectAnimator animator = ObjectAnimator.ofFloat(waveThroughRecording, "progress", 0f, 100f);
            animator.setDuration(1000);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
            audioRecorder.startVoiceRecording(waveViewWidth, waveViewHeight);
            byte[] a = {};
            waveThroughRecording.setRawData(a);
            rlThroughRecording.setVisibility(View.VISIBLE);
            rlTypeMessageContainer.setVisibility(View.GONE);
            llCameraContainer.setVisibility(View.GONE);
            if (llHelperText.getVisibility() == View.VISIBLE) {
                llHelperText.setVisibility(View.GONE);
            }
            txtMic.setText(R.string.ic_mic_fill);
            pulsatorStart();
            vibrate();
        } else {
            MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.cannot_record),
                    getString(R.string.there_is_not_enough_free_space_on_the_device));
        }

    }

    /**
     * Pulse around the mic: three rings over 2000 ms.
     */
    private void pulsatorStart() {
        pulsator.setColor(ContextCompat.getColor(this, R.color.color_gray_27));
        pulsator.setCount(3);
        pulsator.setDuration(2000);
        pulsator.setInterpolator(3);
        pulsator.start();
    }

    /**
     * Ends a press. A recording of at least one counted second is kept: the recorder stops and the
     * play, cancel and upload controls appear, with play disabled until setupPlayer prepares the
     * clip. Shorter presses discard the file and alternate between the helper text and the empty
     * strip; three seconds later the typing composer returns unless the mic is pressed again. For
     * example, release after 0.6 s leaves secs 0 and discards; after 1.2 s secs is 1 and the clip
     * is kept.
     */
    private void stop() {
        // Runs only when start() began a recording whose timer is still running.
        if (recordTimer != null && !recordTimer.isShutdown()) {
            if (recordTimer != null) {
                recordTimer.shutdown();
            }
            if (secs > 0) {
                tvRecordingTime.setText(R.string.time_zero);
                audioRecorder.stopVoiceRecording();
                tvCancelRecordingTest.setVisibility(View.VISIBLE);
                llUploadAudioContainer.setVisibility(View.VISIBLE);
                tvPlayTest.setVisibility(View.VISIBLE);
                txtMic.setVisibility(View.GONE);
                pulsator.setVisibility(View.GONE);
                tvPlayTest.setEnabled(false);
                setupPlayer();
            } else {
                audioRecorder.stopVoiceRecording();
                audioRecorder.deleteRecording();
                if (!isShowHelper) {
                    llHelperText.setVisibility(View.GONE);
                    byte[] a = {};
                    waveThroughRecording.setRawData(a);
                    rlThroughRecording.setVisibility(View.VISIBLE);
                    txtMic.setText(R.string.ic_mic);
                    isShowHelper = true;
                } else {

                    rlThroughRecording.setVisibility(View.GONE);
                    llHelperText.setVisibility(View.VISIBLE);
                    txtMic.setText(R.string.ic_mic_fill);
                    isShowHelper = false;
                }
                // Waits on its own thread so the UI thread is not blocked, then applies the reset
                // on the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isShowHelper = true;
                                if (!isDownPress) {
                                    llHelperText.setVisibility(View.GONE);
                                    rlTypeMessageContainer.setVisibility(View.VISIBLE);
                                    rlThroughRecording.setVisibility(View.GONE);
                                    tvCancelRecordingTest.setVisibility(View.GONE);
                                    llUploadAudioContainer.setVisibility(View.GONE);
                                    txtMic.setVisibility(View.VISIBLE);
                                    pulsator.setVisibility(View.VISIBLE);
                                    tvPlayTest.setVisibility(View.GONE);
                                    llCameraContainer.setVisibility(View.VISIBLE);
                                    txtMic.setText(R.string.ic_mic);
                                    isShowHelper = true;
                                }
                            }
                        });
                    }
                }.start();
            }

            pulsator.stop();
            secs = 0;
            vibrate();
        }

    }

    /**
     * Buzzes for 200 ms at record start and stop. A missing vibrator service is skipped, and any
     * exception is logged.
     */
    private void vibrate() {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(200);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    //Media Player
    private void setupPlayer() {
        // Prepares the kept clip for preview. mpIsReleased is cleared first so the progress loop
        // will run; the old player is released and a new one prepared synchronously from the
        // recording path. If prepare throws, the UI block is skipped and play stays disabled, as
        // stop() left it. Otherwise the file is read to draw the waveform, the duration is shown
        // and play enabled; touching the waveform seeks.
        mpIsReleased = false;
        if (mp != null)
            mp.release();
        mp = new MediaPlayer();
        mp.reset();
        try {
            mp.setDataSource(audioRecorder.getRecordingName());
            mp.prepare();
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        byte[] length = null;
                        try (InputStream inputStream = getContentResolver().openInputStream(Uri.fromFile(new File(audioRecorder.getRecordingName())))) {
                            length = toByteArray(inputStream);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        tvRecordingTime.setText(String.format("%s", utilityPlayer.milliSecondsToTimer(audioRecorder.getAudioLength(audioRecorder.getRecordingName()))));
                        tvPlayTest.setEnabled(true);
                        tvPlayTest.setText(getResources().getString(R.string.ic_play));
                        if (length != null) {
                            waveThroughRecording.setRawData(length, new OnSamplingListener() {
                                @Override
                                public void onComplete() {
                                    waveThroughRecording.setProgress(0);
                                }
                            });
                            waveThroughRecording.setOnProgressListener(new OnProgressListener() {
                                @Override
                                public void onStartTracking(float progress) {
                                    if (mp != null) {
                                        int totalDuration = mp.getDuration();
                                        // Seeks using the touched progress, converted to
                                        // milliseconds over the whole duration.
                                        int currentPosition = utilityPlayer.progressToTimer((int) progress, totalDuration);
                                        // forward or backward to certain seconds
                                        mp.seekTo(currentPosition);
                                        waveThroughRecording.setProgress(progress);
                                        tvRecordingTime.setText(utilityPlayer.milliSecondsToTimer(mp.getCurrentPosition()));
                                    }
                                }

                                @Override
                                public void onStopTracking(float progress) {

                                }

                                @Override
                                public void onProgressChanged(float progress, boolean fromUser) {

                                }
                            });

                        }

                    }
                });
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    public byte[] toByteArray(InputStream in) throws IOException {

        // Reads the whole stream into memory in 1024-byte chunks until read returns -1. For
        // example, a 2500-byte file takes reads of 1024, 1024 and 452 bytes. The input stream is
        // not closed here; callers use try-with-resources.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while (len != -1) {

            len = in.read(buffer);
            if (len != -1) {
                os.write(buffer, 0, len);
            }
        }
        os.close();
        return os.toByteArray();
    }

    //region  UpdateTimerTask
    private void updateProgressBar() {
        // Binds a progress task to the current player and runs it first after 100 ms; the task
        // then reposts itself every 100 ms.
        mUpdateTimeTask = new UpdateTimerTaskRunnable(mp, waveThroughRecording);
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Runs on the recordTimer thread once a second, and moves the counter and the mm:ss label to
     * the UI thread. For example, secs 75 shows 01:15.
     */
    Runnable recordTimerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            secs++;
                            @SuppressLint("DefaultLocale") String asText = String.format("%s:%s",
                                    String.format(Locale.getDefault(), "%02d", secs / 60),
                                    String.format(Locale.getDefault(), "%02d", secs % 60));
                            tvRecordingTime.setText(asText);


                        }
                    });
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    };

    /**
     * Progress loop for the preview player, run on mHandler. Each run reads position and duration,
     * updates the time label and the waveform progress, and reposts itself after 100 ms while
     * mpIsReleased is false. An exception from the player is logged, and since no repost happens
     * the loop ends.
     */
    private class UpdateTimerTaskRunnable implements Runnable {
        long totalDuration;
        long currentDuration;
        MediaPlayer mp;
        AudioWaveView audioWaveView;

        private UpdateTimerTaskRunnable(MediaPlayer mp, AudioWaveView audioWaveView) {
            this.mp = mp;
            this.audioWaveView = audioWaveView;
        }

        @Override
        public void run() {

            try {
                //Get current duration of mp
                if (!mpIsReleased) {
                    totalDuration = mp.getDuration();
                    currentDuration = mp.getCurrentPosition();
                    // Display the current playback time
                    tvRecordingTime.setText(utilityPlayer.milliSecondsToTimer(mp.getCurrentPosition()));
                    // Calculate the playback progress percentage
                    int progress = (utilityPlayer.getProgressPercentage(currentDuration, totalDuration));
                    // Update the wave progress
                    waveThroughRecording.setProgress(progress);
                    // Run again after 100 milliseconds
                    mHandler.postDelayed(this, 100);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    //endregion
    // region GoBack()
    private void goBack() {
        // Leaves the screen, releasing players and timers first. When opened from the chat list,
        // the result describes the thread. An empty thread after a completed load returns size 0
        // with the booking fields. Otherwise, when the last message's id is null or differs from
        // the discussion_id the screen was opened with, that message is returned with the list
        // size. For example, opened with id 12 and a last message of 15, the thread counts as
        // updated.
        releaseMediaPlayerObject();

        if (isFromChat) {
            Intent intent = new Intent();
            if (allDiscussionBooking != null) {
                if (allDiscussionBooking.isEmpty()) {
                    if (isResultReturned) {
                        isUpdated = true;
                        intent.putExtra("size", 0);
                        BookingDiscussionResultObject BookingDiscussionResultTemp = new BookingDiscussionResultObject();
                        BookingDiscussionResultTemp.setSizeForChatList(0);
                        BookingDiscussionResultTemp.setBokAddressForChatList(booking_address);
                        BookingDiscussionResultTemp.setBokNumForChatList(booking_num);
                        BookingDiscussionResultTemp.setBokIDForChatList(booking_id);
                        BookingDiscussionResultTemp.setUpdatedForChatList(isUpdated);
                        intent.putExtra("lastDiscussionObject", BookingDiscussionResultTemp);
                        ReturnUpdatedList.add(BookingDiscussionResultTemp);
                        Bundle mBundle = new Bundle();
                        mBundle.putSerializable("ReturnUpdatedList", ReturnUpdatedList);
                        intent.putExtras(mBundle);
                    } else {
                        isUpdated = false;
                    }
                } else {
                    if (allDiscussionBooking.get(allDiscussionBooking.size() - 1) == null ||
                            allDiscussionBooking.get(allDiscussionBooking.size() - 1).getDiscussion_id() == null ||
                            !allDiscussionBooking.get(allDiscussionBooking.size() - 1).getDiscussion_id().equalsIgnoreCase(discussion_id)) {
                        isUpdated = true;
                        intent.putExtra("size", allDiscussionBooking.size());
                        BookingDiscussionResultObject BookingDiscussionResultTemp = allDiscussionBooking.get(allDiscussionBooking.size() - 1);
                        BookingDiscussionResultTemp.setSizeForChatList(allDiscussionBooking.size());
                        BookingDiscussionResultTemp.setBokAddressForChatList(booking_address);
                        BookingDiscussionResultTemp.setBokNumForChatList(booking_num);
                        BookingDiscussionResultTemp.setBokIDForChatList(booking_id);
                        BookingDiscussionResultTemp.setUpdatedForChatList(isUpdated);
                        intent.putExtra("lastDiscussionObject", BookingDiscussionResultTemp);
                        ReturnUpdatedList.add(BookingDiscussionResultTemp);
                        Bundle mBundle = new Bundle();
                        mBundle.putSerializable("ReturnUpdatedList", ReturnUpdatedList);
                        intent.putExtras(mBundle);
                    }
                }

                intent.putExtra("isUpdated", isUpdated);
                if (isUpdated) {
                    intent.putExtra("booking_id", booking_id);
                    intent.putExtra("booking_num", booking_num);
                    intent.putExtra("booking_address", booking_address);
                    intent.putExtra("discussion_id", discussion_id);
                }
            }
            setResult(1, intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            finish();
        }

        // This check runs whether or not the chat branch ran; screens opened from the upload
        // service restart MenuItemsActivity in a cleared task.
        if (isFromUploadImageService) {
            Intent intent = new Intent(this, MenuItemsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            finish();
        }
    }

    /**
     * Stops the preview player and its progress loop, clears the record timer reference, and
     * releases the list adapter's player and handler. Setting mpIsReleased makes any progress task
     * already queued stop reposting. The timer is only dereferenced here; onDestroy shuts it down
     * before calling this.
     */
    private void releaseMediaPlayerObject() {

        if (mHandler != null && mUpdateTimeTask != null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }

        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.release();
            mp = null;
        }
        mpIsReleased = true;

        recordTimer = null;

        if (easyAdapter != null && easyAdapter.mp != null) {
            if (easyAdapter.mp.isPlaying()) {
                easyAdapter.mp.stop();
            }
            easyAdapter.mp.release();
            easyAdapter.mp = null;
        }

        if (easyAdapter != null && easyAdapter.mHandler != null && easyAdapter.mUpdateTimeTask != null) {
            easyAdapter.mHandler.removeCallbacks(easyAdapter.mUpdateTimeTask);
            easyAdapter.mHandler = null;
        }
    }
    //endregion

    public void goToBookingDetails() {
        // Opens the booking view for this booking.
        Intent intent = new Intent(this, MenuItemsAsBookingActivity.class);
        intent.putExtra("isBookingView", true);
        intent.putExtra("booking_id", booking_id);
        startActivity(intent);
    }

    public void getBookingDetailsObject() {
        // Fetches full booking details in the background, using credentials read from the
        // CUSTOMER_SETTING preferences rather than the intent's token. The first result is stored
        // in booking for the call dialog. When offline, the empty response object is checked
        // instead. Failures, including an empty result list, are logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CustomerGetBookingDetailsResponse customerGetBookingDetailsResponse = new CustomerGetBookingDetailsResponse();
                    if (MainApplication.isConnected) {
                        SharedPreferences sharedpreferences = getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
                        String access_code = sharedpreferences.getString("access_code", "");
                        int customer_id = sharedpreferences.getInt("customer_id", 0);
                        customerGetBookingDetailsResponse = RequestWrapper.getCustomerBookingDetails(booking_id + "", access_code, String.valueOf(customer_id));
                    }
                    if (customerGetBookingDetailsResponse != null && customerGetBookingDetailsResponse.getResult() != null
                            && customerGetBookingDetailsResponse.getResult().getResult() != null) {
                        booking = customerGetBookingDetailsResponse.getResult().getResult().get(0);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * A finished audio download redraws only its own row.
     */
    @Override
    public void refreshAfterFinishDownload(String string, int item_position) {
        if (string.equals("success")) {
            bookingDiscussionList.getAdapter().notifyItemChanged(item_position);
        }
    }

    /**
     * Deletes the temp_<booking_id> audio folder under external storage each time the screen
     * pauses; for booking 42 the folder name ends in temp_42.
     */
    @Override
    protected void onPause() {
        super.onPause();
        String tempLocation = Environment.getExternalStorageDirectory().getPath() + "/" + MainApplication.getContext().getResources().getString(R.string.folder_app_name) + "/" + MainApplication.getContext().getResources().getString(R.string.folder_audio) + "/temp_" + booking_id;
        File file2 = new File(tempLocation);
        DownloadAudioFileFromServer.deleteRecursive(file2);
    }

    /**
     * Shows the error panel with its icon and texts on the UI thread of
     * MainApplication.sLastActivity, hiding the chat and stopping the placeholders. Try again
     * calls getFirstValue only when connected.
     */
    private void showErrorView(final Drawable root, final String error_title, final String error_description) {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ll_error.setVisibility(View.VISIBLE);
                    rlChatContainer.setVisibility(View.GONE);

                    mShimmerViewContainer.useDefaults();
                    ll_loading_placeholders.setVisibility(View.GONE);
                    pbLoad.setVisibility(View.GONE);

                    img_error_icon.setImageDrawable(root);
                    tv_error_msg.setText(error_title);
                    tv_error_description.setText(error_description);

                    btn_try_again.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (MainApplication.isConnected) {
                                getFirstValue();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Handles upload records for this booking that are not yet refreshed into the screen. The
     * thread is fetched again from scratch if online, finished photos are removed from the pending
     * grid, and those records are cleared. The pending area is collapsed when no photo or audio
     * remains. For example, a grid [p1, p2] with p1 uploaded becomes [p2].
     */
    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.sLastActivity = this;

        List<UploadedImage> uploadedImages = UploadedImage.getUploadedObjectNotRefresh(booking_id);

        if (uploadedImages != null && uploadedImages.size() > 0) {
            if (MainApplication.isConnected) {
                // Clearing first is needed because onPostFirstValue appends the new page and
                // reverses the whole list.
                allDiscussionBooking.clear();
                usersName = "";
                list.clear();
                businessName = "";
                getFirstValue();
            }
            ArrayList<String> imagePathTemp = new ArrayList<>();
            ArrayList<String> imagePathUpdated = new ArrayList<>();
            if (gvPhotoToSend.getAdapter() != null && gvPhotoToSend.getAdapter().getCount() != 0) {
                for (int i = 0; i < gvPhotoToSend.getAdapter().getCount(); i++) {
                    imagePathTemp.add(gvPhotoToSend.getAdapter().getItem(i).toString());
                }
            }
            for (int i = 0; i < uploadedImages.size(); i++) {
                if (uploadedImages.get(i).getIsAudio().equals("0")) {
                    imagePathUpdated.add(uploadedImages.get(i).getImagePath());
                }
            }

            if (imagePathTemp.size() > 0 && imagePathUpdated.size() > 0) {
                imagePathTemp.removeAll(imagePathUpdated);
                gvPhotoToSend.setAdapter(new CustomerLocalPhotoViewAdapter(imagePathTemp));
            }
            UploadedImage.deleteUploadedImagesNotRefresh(booking_id, 1);
            List<UploadedImage> uploadedImageList = UploadedImage.getSpecificUploadedFiles(booking_id, "1");
            if (uploadedImageList != null && uploadedImageList.size() <= 0) {
                rl_audio_send_container.setVisibility(View.GONE);
            }

            if (imagePathTemp.size() <= 0 && (uploadedImageList != null && uploadedImageList.size() <= 0)) {
                HideLinearLayoutCommentToSend();
                restComment();
            }
        }
    }

    /**
     * Shuts down the record timer, releases the players, and purges finished upload records for
     * this booking.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (recordTimer != null) {
            recordTimer.shutdown();
        }
        releaseMediaPlayerObject();
        UploadedImage.deleteFinishedUploadedImagesButNotRefresh(booking_id);
    }
}
