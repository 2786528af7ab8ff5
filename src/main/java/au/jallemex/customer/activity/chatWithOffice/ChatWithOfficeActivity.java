/*
 * Runs a customer's chat with the office. On creation it reads the intent extras, wires the view
 * listeners and loads page 1 of messages on a worker thread, then loads older pages as the list
 * reaches its top. A text-only message goes straight to RequestWrapper.addCustomerChat. Photos and
 * voice notes go to UploadImageService, whose progress is read back from UploadedImage rows of
 * type 8 in afterViews and onResume. Most background results reach the screen through
 * MainApplication.sLastActivity.runOnUiThread, so afterViews and onResume point that field at this
 * activity. A horizontal swipe on the list shows or hides each visible bubble's date by changing
 * its margins.
 */
package au.jallemex.customer.activity.chatWithOffice;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import au.jallemex.app.api.respone.BookingDiscussionImageResultObject;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.api.respone.customer.AddChatWithOfficeResponse;
import au.jallemex.app.api.respone.customer.ChatWithOfficeResponse;
import au.jallemex.app.api.respone.customer.ChatWithOfficeResultObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.fontawesome.TextAwesome;
import au.jallemex.app.service.UploadImageService;
import au.jallemex.app.view.CircleTransform;
import au.jallemex.customer.activity.CustomerBaseActivity;
import au.jallemex.customer.activity.MenuItemsActivity;
import au.jallemex.customer.adapter.CustomerLocalPhotoViewAdapter;
import au.jallemex.customer.dialog.CallCompanyDialog;
import au.jallemex.app.entities.VoiceRecorder;
import au.jallemex.customer.interfaces.DiscussionDeletable;
import au.jallemex.customer.interfaces.FinishDownloadListener;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.customer.utils.CustomerUtils;
import au.jallemex.app.Utils.DownloadAudioFileFromServer;
import au.jallemex.app.Utils.OnSwipeTouchListener;
import au.jallemex.app.Utils.UtilityPlayer;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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

/**
 * Adapters report deletions through the two Delete overloads and finished audio downloads through
 * refreshAfterFinishDownload. Only the ChatWithOfficeResultObject overload of Delete acts.
 */
public class ChatWithOfficeActivity extends CustomerBaseActivity implements DiscussionDeletable, FinishDownloadListener {
    /**
     * Sample rate in hertz. afterViews passes it, with mono 16-bit PCM, to
     * AudioRecord.getMinBufferSize to fill bufferSize; VoiceRecorder is not given this value.
     */
    private static final int RECORDER_SAMPLERATE = 44100;
    /**
     * Holds the page fetched last. After the first load it is the server result in server order;
     * getValue stores its page already reversed. The scroll listener asks for another page only
     * while this list holds at least 15 items.
     */
    public List<ChatWithOfficeResultObject> allDiscussionBookingTemp = new ArrayList<>();
    /**
     * Backing list of easyAdapter, in the reverse of the server's order. getValue inserts older
     * pages at index 0 and sent or failed messages are appended, so every change is followed by a
     * notify or a new adapter on the UI thread.
     */
    public List<ChatWithOfficeResultObject> allDiscussionBooking = new ArrayList<>();
    /**
     * Taken from the intent, 0 when the extra is missing. It goes with every chat request and
     * upload intent and names the temp audio folder that onPause deletes.
     */
    int customer_id;
    public RecyclerView bookingDiscussionList;
    public EditText edComment;
    public LinearLayout llNoData;
    public RelativeLayout rl_audio_send_container;
    public GridView gvPhotoToSend, gvPhotoToView;
    public TextView txtMic;
    public LinearLayout llRemove;
    TextView tv_company_name;
    public TextView txtPhone;
    public TextView ta_back;
    RecyclerView recyclerView;
    public DiscussionImagesListAdapter adapter;
    public TextView tvParticipantsNames;
    String customer_name = "";
    /**
     * When true, goBack opens MenuItemsActivity before finishing instead of just finishing with
     * the slide animation.
     */
    public boolean isFromUploadImageService = false;
    /**
     * Swipe state set by the list's touch listener. While isSwipeLeft holds, each scroll calls
     * getSwipeLeft again so rows bound during the scroll also show their dates; in every other
     * state the scroll hides them.
     */
    boolean isSwipeLeft = false;
    boolean isSwipeRight = false;
    ViewGroup rlChatContainer;
    ProgressBar pbLoad, pbLoadDiscussion;
    String access_token;
    String mobile;
    String phone;
    public VoiceRecorder audioRecorder;
    AudioWaveView waveThroughRecording, audio_wave_send;
    /**
     * Size of waveThroughRecording, read by a one-shot global layout listener added on each mic
     * touch and passed to startVoiceRecording. It stays 0 until that listener has fired once.
     */
    int waveViewWidth;
    int waveViewHeight;
    TextView tvRecordingTime, tv_error_msg, tv_error_description;
    public ChatWithOfficeAdapter easyAdapter;
    TextAwesome taRetry, taCanceled;
    /**
     * While true, the mic touch listener ignores every event. sendData sets it back to false after
     * a direct request finishes.
     */
    boolean uploadingAudio = false;
    int bufferSize = 0;
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL on the mic. The delayed reset in
     * stop() leaves the input row alone while it is true.
     */
    private boolean isDownPress = false;
    Toolbar my_toolbar;
    View vDivider, shadow;
    ImageView im_company_logo;
    RelativeLayout rlTypeMessageContainer;
    LinearLayout llHelperText, llBubble, llCameraContainer, llUploadAudioContainer;
    public PulsatorLayout pulsator;
    TextView txtComment, tv_audio_send_timer;
    LinearLayout llRetry, llProgressBar, llCommentToSend, llAddComments;
    RelativeLayout rlThroughRecording;
    ViewGroup ll_error;
    ImageView img_error_icon;
    Button btn_try_again;
    ShimmerFrameLayout mShimmerViewContainer;
    LinearLayout ll_loading_placeholders;
    String company_name;
    String company_avatar;
    ImageView tcaCamera;
    public TextView post;
    /**
     * Photo paths attached to the next message; the camera button allows at most 4. post replaces
     * it with the paths read from gvPhotoToView, and sendData copies it into the upload intent.
     */
    public ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * The message built last by post or the audio send button. The retry icon sends this same
     * object again, and the cancel icon blanks its text.
     */
    ChatWithOfficeResultObject discussion = new ChatWithOfficeResultObject();
    /**
     * Copied into every outgoing message by both send buttons.
     */
    int notifyCustomer = 0;
    /**
     * Single-thread scheduler that runs recordTimerRunnable once a second while the mic is held.
     * stop() and releaseMediaPlayerObject shut it down; start() makes a new one for each
     * recording.
     */
    ScheduledExecutorService recordTimer;
    /**
     * Items of the horizontal participants list. The first sent or failed message adds one empty
     * entry so the header row appears with customer_name.
     */
    public ArrayList<String> list = new ArrayList<>();
    String usersName = "";
    final int REQUEST_CAMERA = 0;
    final int REQUEST_CAMERA_PERMISSION = 2;
    public boolean isDiscussionSend = false;
    /**
     * Last touch point seen by the list's swipe listener; each event's delta is measured against
     * it.
     */
    private float previousX = 0, previousY = 0;
    /**
     * Bubble margins in dp. getSwipeLeft and getSwipeRight tell a customer bubble from an office
     * bubble only by comparing its current margins, in pixels, with these values, so layouts must
     * use the same numbers.
     */
    final int DEFAULT_MARGIN_RIGHT_CUSTOMER_BUBBLE = 16;
    final int DEFAULT_MARGIN_RIGHT_CONTRACTOR_BUBBLE = 56;
    final int DEFAULT_MARGIN_LEFT_CUSTOMER_BUBBLE_WITH_TIME_AVAILABILITY = 32;
    final int DEFAULT_MARGIN_LEFT_CONTRACTOR_BUBBLE_WITH_TIME_AVAILABILITY = 0;
    /**
     * Whole seconds counted by recordTimerRunnable while recording. stop() keeps the recording
     * only when it is above 0, and stop() and playback completion reset it.
     */
    int secs = 0;
    /**
     * Alternates on each too-short press: true shows the helper text, false shows the empty wave.
     * The delayed reset in stop() sets it back to true.
     */
    boolean isShowHelper = true;
    private UtilityPlayer utilityPlayer;
    AudioManager localAudioManager;
    private MediaPlayer mp;
    /**
     * UpdateTimerTaskRunnable keeps rescheduling itself only while this is false. setupPlayer
     * clears it; cancel, send and release set it.
     */
    boolean mpIsReleased = true;
    private UpdateTimerTaskRunnable mUpdateTimeTask;
    /**
     * Runs on the recordTimer thread, so the counter and label change inside a runnable posted to
     * the UI thread. Example: at secs 74 the next tick shows "01:15".
     */
    Runnable recordTimerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (MainApplication.sLastActivity != null)
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // display the elapsed recording time
                            secs++;
                            String timer = String.format(Locale.getDefault(), "%02d", (secs / 60)) + ":" + String.format(Locale.getDefault(), "%02d", secs % 60);
                            tvRecordingTime.setText(timer);
                        }
                    });
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    };
    TextView tvPlayTest;
    TextView tvCancelRecordingTest;
    /**
     * Last page number requested. The first load asks for page 1 and the scroll listener asks for
     * the pages after it.
     */
    private int pageNum = 1;
    /**
     * True while a getValue request is in flight, so further scrolls to the top do not start a
     * second request.
     */
    private boolean loading = false;

    /**
     * Returns a new list in reverse order and leaves the argument unchanged, for example [a, b, c]
     * gives [c, b, a]. A null argument throws NullPointerException at list.size().
     */
    private List<ChatWithOfficeResultObject> reverseList(List<ChatWithOfficeResultObject> list) {
        List<ChatWithOfficeResultObject> reverse = new ArrayList<>(list.size());
        for (int i = (list.size() - 1); i >= 0; --i) {
            reverse.add(list.get(i));
        }
        return reverse;
    }


    /**
     * Handler built with the no-argument constructor on the thread that creates the activity. It
     * runs the 100 ms playback progress updates.
     */
    private Handler mHandler = new Handler();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Views are bound and the extras read before afterViews, because afterViews uses both. It also
     * clears UploadedImage rows of type 8 with the same call that onResume and onDestroy make.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.customer_activity_chat_office);
        bookingDiscussionList = (RecyclerView) findViewById(R.id.list);
        llAddComments = (LinearLayout) findViewById(R.id.llAddComments);
        pbLoad = (ProgressBar) findViewById(R.id.activity_discussion_booking_pbLoad);
        pbLoadDiscussion = (ProgressBar) findViewById(R.id.activity_discussion_booking_pbLoadDiscussion);
        tvParticipantsNames = (TextView) findViewById(R.id.activity_discussion_booking_tvParticipantsNames);
        edComment = (EditText) findViewById(R.id.ed_comment);
        tcaCamera = (ImageView) findViewById(R.id.tca_camera);
        post = (TextView) findViewById(R.id.post);
        llNoData = (LinearLayout) findViewById(R.id.ll_no_data);
        my_toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        taRetry = (TextAwesome) findViewById(R.id.ta_retry);
        taCanceled = (TextAwesome) findViewById(R.id.ta_canceled);
        llCommentToSend = (LinearLayout) findViewById(R.id.ll_comment_to_send);
        txtComment = (TextView) findViewById(R.id.txt_comment);
        llRetry = (LinearLayout) findViewById(R.id.ll_retry);
        llProgressBar = (LinearLayout) findViewById(R.id.ll_progressBar);
        gvPhotoToSend = (GridView) findViewById(R.id.gv_photo_to_send);
        gvPhotoToView = (GridView) findViewById(R.id.gv_photo_to_view);
        llBubble = (LinearLayout) findViewById(R.id.ll_bubble);
        recyclerView = (RecyclerView) findViewById(R.id.rvDiscusstionParticipants);
        vDivider = (View) findViewById(R.id.activity_discussion_booking_vDivider);
        txtMic = (TextView) findViewById(R.id.txt_mic);
        llRemove = (LinearLayout) findViewById(R.id.ll_remove);
        txtPhone = (TextView) findViewById(R.id.txtPhone);
        ta_back = (TextView) findViewById(R.id.ta_back);
        shadow = (View) findViewById(R.id.shadow);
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
        im_company_logo = (ImageView) findViewById(R.id.im_company_logo);
        tv_company_name = (TextView) findViewById(R.id.tv_company_name);
        rl_audio_send_container = (RelativeLayout) findViewById(R.id.rl_audio_send_container);
        audio_wave_send = (AudioWaveView) findViewById(R.id.audio_wave_send);
        tv_audio_send_timer = (TextView) findViewById(R.id.tv_audio_send_timer);
        ll_error = (ViewGroup) findViewById(R.id.ll_error);
        rlChatContainer = (ViewGroup) findViewById(R.id.rlChatContainer);
        img_error_icon = (ImageView) findViewById(R.id.img_error_icon);
        tv_error_msg = (TextView) findViewById(R.id.tv_error_msg);
        tv_error_description = (TextView) findViewById(R.id.tv_error_description);
        btn_try_again = (Button) findViewById(R.id.btn_try_again);
        mShimmerViewContainer = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container);
        ll_loading_placeholders = (LinearLayout) findViewById(R.id.ll_loading_placeholders);
        setSupportActionBar(my_toolbar);
        // A missing string extra leaves its field null, customer_id falls back to 0 and
        // isFromUploadImageService to false.
        if (getIntent() != null) {
            try {
                access_token = getIntent().getStringExtra("access_token");
                customer_id = getIntent().getIntExtra("customer_id", 0);
                mobile = getIntent().getStringExtra("mobile");
                phone = getIntent().getStringExtra("phone");
                company_name = getIntent().getStringExtra("company_name");
                company_avatar = getIntent().getStringExtra("company_avatar");
                customer_name = getIntent().getStringExtra("customer_name");
                isFromUploadImageService = getIntent().getBooleanExtra("isFromUploadImageService", false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Lets vector drawables load from resources on older platform versions through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        CustomerUtils.setHardwareAcceleratedON(getWindow());
        UploadedImage.deleteUploadedImagesNotRefreshByType(8, 1);

        afterViews();

    }

    /**
     * Wires every listener, makes this activity sLastActivity, loads the first page or shows the
     * no-connection view, and finally restores the pending-message area from upload rows that the
     * service has not finished.
     */
    public void afterViews() {
        // Loads the company avatar cropped to a circle. The default avatar shows both while
        // loading and when the load fails.
        Picasso.get().
                load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, company_avatar))
                .placeholder(R.drawable.ic_user_avatar)
                .error(R.drawable.ic_user_avatar)
                .transform(new CircleTransform()).into(im_company_logo);
        tv_company_name.setText(company_name);
        txtPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCallCustomerDialog();
            }
        });

        localAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (localAudioManager != null) {
            // Audio platform parameter string asking for automatic noise suppression during
            // recording; it is applied only when the AudioManager service exists.
            localAudioManager.setParameters("noise_suppression=auto");
        }

        bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The recorder draws its live waveform into waveThroughRecording and takes this activity
        // as its context.
        audioRecorder = new VoiceRecorder(waveThroughRecording, this);
        utilityPlayer = new UtilityPlayer();


        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        bookingDiscussionList.setHasFixedSize(true);
        bookingDiscussionList.setLayoutManager(layoutManager);

        // Runs on every scroll. It shows the top shadow unless row 0 is fully visible, applies the
        // swipe state again to rows that just appeared, and starts paging when the first row comes
        // into view.
        bookingDiscussionList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Here it is - the current position of the recyclerview
                int position = ((LinearLayoutManager) bookingDiscussionList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                if (position == 0) {
                    shadow.setVisibility(View.GONE);
                } else {
                    shadow.setVisibility(View.VISIBLE);
                }
                // Both the swipe-right state and the neutral state hide dates, so dates stay
                // visible only during a left swipe.
                if (isSwipeLeft) {
                    getSwipeLeft();
                } else if (isSwipeRight) {
                    getSwipeRight();
                } else {
                    getSwipeRight();
                }

                // load the next page when scrolled up to the top
                int lastVisibleItem = ((LinearLayoutManager) bookingDiscussionList.getLayoutManager()).findFirstVisibleItemPosition();
                // Example: the last page gave 15 messages and row 0 is now visible, so with no
                // request in flight and a connection, pageNum goes from 1 to 2 and page 2 is
                // fetched. A page shorter than 15 stops any further paging.
                if (allDiscussionBookingTemp.size() >= 15 && (lastVisibleItem == 0)) {
                    if (!loading && MainApplication.isConnected) {
                        pbLoad.setVisibility(View.VISIBLE);
                        // pageNum goes up before the request is made. If no response comes back,
                        // getValue steps it back and clears loading, so a later scroll asks again.
                        pageNum++;
                        loading = true;
                        getValue(pageNum);
                    }

                }
            }
        });

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager horizontalLayoutManagaer
                = new LinearLayoutManager(ChatWithOfficeActivity.this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(horizontalLayoutManagaer);


        ViewGroup group = (ViewGroup) findViewById(R.id.bookingActivityActionbar);
        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        // The action bar container may be missing from the layout, so it is recolored only when
        // found.
        if (group != null) {
            // change to primary color
            group.setBackgroundResource(R.color.colorPrimary);
        }

        // change to primary color
        my_toolbar.setBackgroundResource(R.color.colorPrimary);

        // Starts with the pending-message bubble hidden, until a send or an unfinished upload
        // shows it.
        HideLinearLayoutCommentToSend();

        // Opens the in-app camera when the device has one. It checks the 4-photo limit and, on API
        // 23 and above, the camera and storage permissions first.
        tcaCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideMyKeyboard(view);

                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    // Paths left from a message already sent are dropped when no photo is attached.
                    if (gvPhotoToView.getAdapter() == null || gvPhotoToView.getAdapter().getCount() == 0) {
                        imagePaths = new ArrayList<>();
                    }

                    // Example: with 3 photos attached the camera opens and launch() passes it the
                    // count of 3; with 4 a dialog reports the maximum.
                    if (imagePaths.size() < 4) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            if (!CheckAndRequestPermission.hasPermissions(ChatWithOfficeActivity.this, PERMISSIONS)) {
                                CheckAndRequestPermission.requestCameraAndStoragePermission(ChatWithOfficeActivity.this);
                            } else {
                                launch();
                            }
                        } else {
                            launch();
                        }
                    } else {
                        Utils.showMaximumPhotoDialog(ChatWithOfficeActivity.this, 4);
                    }
                } else {
                    MsgWrapper.MsgDeviceNotSupportCamera();
                }
            }
        });

        // Initial composer state: nothing to post, so send is disabled and the mic with its pulse
        // ring is shown.
        post.setEnabled(false);
        txtMic.setEnabled(true);
        txtMic.setVisibility(View.VISIBLE);
        pulsator.setVisibility(View.VISIBLE);
        // Keeps the send button and the mic mutually exclusive. Text that is not blank, or
        // attached photos, enable send, hide the mic and use 14sp; an empty composer with no
        // photos brings the mic back at 12sp.
        edComment.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Every edit scrolls the chat to its last message so it stays in view above the
                // keyboard.
                if (bookingDiscussionList != null) {
                    if (easyAdapter != null) {
                        if (easyAdapter.getItemCount() > 0) {
                            bookingDiscussionList.scrollToPosition(easyAdapter.getItemCount() - 1);
                        }
                    }
                }

                if (!s.toString().trim().equalsIgnoreCase("")) {
                    post.setEnabled(true);
                    txtMic.setEnabled(false);
                    pulsator.setVisibility(View.GONE);
                    txtMic.setVisibility(View.GONE);
                    edComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                } else {
                    // Blank text still allows sending while gvPhotoToView holds photos, as a
                    // photo-only message.
                    if (gvPhotoToView.getAdapter() != null) {
                        if (gvPhotoToView.getAdapter().getCount() == 0) {
                            post.setEnabled(false);
                            txtMic.setEnabled(true);
                            pulsator.setVisibility(View.VISIBLE);
                            txtMic.setVisibility(View.VISIBLE);
                            edComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        } else {
                            post.setEnabled(true);
                            txtMic.setEnabled(false);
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

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });


        // Builds a text or photo message, shows it as pending and sends it. With an empty list it
        // first swaps the empty-state views for the chat header views.
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideMyKeyboard(view);
                if (MainApplication.isConnected) {

                    if (allDiscussionBooking == null || allDiscussionBooking.size() == 0) {
                        llNoData.setVisibility(View.GONE);
                        llRemove.setVisibility(View.GONE);
                        txtPhone.setVisibility(View.VISIBLE);
                        ta_back.setVisibility(View.VISIBLE);
                    }


                    discussion = new ChatWithOfficeResultObject();
                    discussion.setUser_id(customer_id);
                    // An empty text is stored as a single space. showInViewToSend trims it back to
                    // empty and hides the text bubble for a photo-only message.
                    if (edComment.getText().toString().equalsIgnoreCase("")) {
                        discussion.setUser_message(" ");
                    } else {
                        discussion.setUser_message(edComment.getText().toString());
                    }
                    discussion.setNotifyCustomer(notifyCustomer);
                    discussion.setAvatar("");
                    discussion.setIsAudio("0");
                    discussion.setCreated(new Date());


                    // Rebuilds imagePaths from the grid's adapter items, so the photos sent are
                    // the ones shown at the moment of the tap.
                    imagePaths = new ArrayList<>();
                    imagePaths.clear();
                    if (gvPhotoToView.getAdapter() == null || gvPhotoToView.getAdapter().getCount() == 0) {
                    } else {
                        for (int i = 0; i < gvPhotoToView.getAdapter().getCount(); i++) {
                            imagePaths.add(gvPhotoToView.getAdapter().getItem(i).toString());
                        }
                    }


                    // Reached only when there is neither text nor a photo; the message then stays
                    // unsent and an error dialog is shown.
                    if (edComment.getText().toString().equalsIgnoreCase("") && imagePaths.isEmpty()) {
                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), MainApplication.sLastActivity.getString(R.string.please_enter_comment));
                    } else {
                        // restAddComment empties the composer after the text and photo paths have
                        // already been copied into discussion and imagePaths. showInViewToSend
                        // then draws the pending bubble from them before sendData reads imagePaths
                        // on its own thread.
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
            public void onClick(View view) {
                goBack();
            }
        });

        // Sends the recorded voice note. The preview player made by setupPlayer is stopped and
        // released, its progress updates removed, and the composer put back before the message is
        // built.
        llUploadAudioContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Utils.hideMyKeyboard(view);
                if (MainApplication.isConnected) {

                    if (allDiscussionBooking == null || allDiscussionBooking.size() == 0) {
                        llNoData.setVisibility(View.GONE);
                        llRemove.setVisibility(View.GONE);
                        txtPhone.setVisibility(View.VISIBLE);
                        ta_back.setVisibility(View.VISIBLE);
                    }

                    mp.stop();
                    mp.release();
                    mp = null;
                    mpIsReleased = true;
                    mHandler.removeCallbacks(mUpdateTimeTask);
                    recordTimer = null;

                    llAddComments.setVisibility(View.VISIBLE);
                    tvPlayTest.setText(getString(R.string.ic_play));
                    tvPlayTest.setVisibility(View.GONE);
                    rlTypeMessageContainer.setVisibility(View.VISIBLE);
                    rlThroughRecording.setVisibility(View.GONE);
                    tvRecordingTime.setText(R.string.time_zero);
                    llCameraContainer.setVisibility(View.VISIBLE);
                    txtMic.setVisibility(View.VISIBLE);
                    pulsator.setVisibility(View.VISIBLE);
                    tvCancelRecordingTest.setVisibility(View.GONE);
                    llUploadAudioContainer.setVisibility(View.GONE);
                    txtMic.setText(R.string.ic_mic);

                    // An audio message carries the recording's file path and is marked as
                    // uploading. imagePaths is emptied so that sendData passes only the audio to
                    // the service.
                    discussion = new ChatWithOfficeResultObject();
                    discussion.setUser_id(customer_id);
                    discussion.setIsAudio("1");
                    discussion.setNotifyCustomer(notifyCustomer);
                    discussion.setAvatar("");
                    discussion.setCreated(new Date());
                    discussion.setUploading(true);
                    discussion.setAudioFile(audioRecorder.getRecordingName());

                    imagePaths = new ArrayList<>();
                    showInViewToSend(discussion);
                    sendData(discussion);


                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }

            }
        });


        // Must be set before loading, because getFirstValue and onPostFirstValue post their UI
        // work through sLastActivity.
        MainApplication.sLastActivity = this;

        /*For load first value*/
        if (MainApplication.isConnected) {
            getFirstValue();
        } else {
            showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null)
                    , MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
        }

        // Sends the last built message again, with whatever imagePaths holds now, after checking
        // the connection directly.
        taRetry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ConnectionDetector.isConnectingToInternet()) {
                    showInViewToSend(discussion);
                    sendData(discussion);
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }

            }
        });
        // Drops the pending message: the photo paths are cleared, the message text blanked and the
        // pending bubble hidden. The mic is enabled again.
        taCanceled.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (imagePaths != null) {
                    imagePaths.clear();
                }

                discussion.setUser_message("");
                discussion.setAvatar("");
                discussion.setCreated(new Date());
                txtMic.setEnabled(true);
                HideLinearLayoutCommentToSend();
            }
        });

        // Tracks horizontal drags on the chat list to show dates while swiping left. It returns
        // false so the list still handles the same events for scrolling.
        bookingDiscussionList.setOnTouchListener(new OnSwipeTouchListener(this) {
            public boolean onTouch(View view, MotionEvent event) {
                if (event != null) {
                    float deltaX, deltaY;

                    // get the difference between where
                    // the screen was touched last, and where
                    // it was currently touched.
                    deltaY = previousY - event.getY();
                    deltaX = previousX - event.getX();
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Example: the previous X was 300 and this event is at 290, so deltaX is
                        // 10. That is over 7 pixels and leftward, and if the vertical change is
                        // under 10 the dates are shown.
                        if (Math.abs(deltaX) > 7) {
                            // move left
                            if (deltaX > 0 && !isSwipeLeft) {
                                // if the move is much greater in the horizontal
                                // axis than the vertical, we consider this is a
                                // horizontal move by the user
                                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                                    isSwipeLeft = true;
                                    isSwipeRight = false;
                                    getSwipeLeft();
                                }
                            }
                            // move right
                            else if (deltaX < 0 && isSwipeLeft) {
                                // if the move is much greater in the horizontal
                                // axis than the vertical, we consider this is a
                                // horizontal move by the user
                                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                                    getSwipeRight();
                                    isSwipeLeft = false;
                                    isSwipeRight = true;
                                }
                            }
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (isSwipeLeft) {
                            getSwipeRight();
                            isSwipeLeft = false;
                            isSwipeRight = false;
                        }
                    }
                    // save the current touch location
                    // for the next touch event.
                    previousX = event.getX();
                    previousY = event.getY();
                }
                return false;
            }
        });


        // Recording is hold-to-talk. Press starts it and release or cancel stops it, after
        // permissions and a connection are checked; every event is consumed by returning true.
        txtMic.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                CustomerUtils.hideMyKeyboard(txtMic);
                // The wave view's size is read after the next layout pass, and the listener
                // removes itself so it fires only once per touch.
                waveThroughRecording.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        waveThroughRecording.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        waveViewWidth = waveThroughRecording.getWidth();
                        waveViewHeight = waveThroughRecording.getHeight();
                    }
                });

                if (!uploadingAudio && MainApplication.isConnected) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isDownPress = true;

                        // request the missing permissions; the result is handled in onRequestPermissionsResult
                        if (Build.VERSION.SDK_INT >= 23) {
                            String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            if (!CheckAndRequestPermission.hasPermissions(ChatWithOfficeActivity.this, PERMISSIONS)) {
                                // Request code 7 is handled in onRequestPermissionsResult. The mic
                                // stays disabled until that answer arrives, and the user must
                                // press again after granting.
                                ActivityCompat.requestPermissions(ChatWithOfficeActivity.this, PERMISSIONS, 7);
                                txtMic.setEnabled(false);
                            } else {
                                start();
                            }
                        } else {
                            start();
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_UP ||
                            event.getAction() == MotionEvent.ACTION_CANCEL) {
                        isDownPress = false;

                        // The stop runs only if the permissions are held, so releasing the button
                        // after a permission prompt does nothing.
                        String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (CheckAndRequestPermission.hasPermissions(ChatWithOfficeActivity.this, PERMISSIONS)) {
                            stop();
                        }
                    }

                    // The view still gets the event for its own pressed state only while recording
                    // is allowed. The listener consumes the event either way.
                    v.onTouchEvent(event);
                }


                return true;
            }
        });


        // First player instance; setupPlayer replaces it with one prepared on the recording.
        mp = new MediaPlayer();
        // Toggles preview playback. Each start posts a new progress updater, and the completion
        // listener resets the icon, the wave progress and secs.
        tvPlayTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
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
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
        // Discards the recorded voice note: the file is deleted, the player stopped and released,
        // and the composer restored as on a send, so mpIsReleased stops the progress updater.
        tvCancelRecordingTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (audioRecorder != null) {
                        audioRecorder.deleteRecording();
                    }
                    mp.stop();
                    mp.release();
                    mp = null;

                    // for pause/play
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
                    pulsator.setVisibility(View.VISIBLE);
                    tvCancelRecordingTest.setVisibility(View.GONE);
                    llUploadAudioContainer.setVisibility(View.GONE);
                    txtMic.setText(R.string.ic_mic);

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });


        // for show uploading progress from service
        List<UploadedImage> imageList = UploadedImage.getSpecificUploadedFilesByType(8, "1");
        List<UploadedImage> objList = UploadedImage.getSpecificUploadedFilesByType(8, "0");
        if (objList != null && objList.size() > 0) {
            ArrayList<String> newList = new ArrayList<>();
            for (UploadedImage uploadedImage : objList) {
                newList.add(uploadedImage.getImagePath());
            }
            this.ShowLinearLayoutCommentToSend();
            CustomerLocalPhotoViewAdapter imageItemUploadInsuranceAdapterList = new CustomerLocalPhotoViewAdapter(newList);
            gvPhotoToSend.setAdapter(imageItemUploadInsuranceAdapterList);
            llBubble.setVisibility(View.GONE);
        }

        // for show uploading audio progress from service
        if (imageList != null && imageList.size() > 0) {
            this.ShowLinearLayoutCommentToSend();
            rl_audio_send_container.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Posts through sLastActivity so worker threads can call it. It hides the whole pending area,
     * including its progress and retry views.
     */
    public void HideLinearLayoutCommentToSend() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        llCommentToSend.setVisibility(View.GONE);
                        llProgressBar.setVisibility(View.GONE);
                        llRetry.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
    }

    /**
     * Hides only the text bubble after a successful send. The progress indicator stays while an
     * audio upload is shown or pending photos remain in gvPhotoToSend.
     */
    public void HideTextCommentToSend() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        llBubble.setVisibility(View.GONE);
                        if ((rl_audio_send_container != null && rl_audio_send_container.getVisibility() == View.VISIBLE) || (gvPhotoToSend != null && gvPhotoToSend.getAdapter().getCount() > 0)) {
                            llProgressBar.setVisibility(View.VISIBLE);
                        } else {
                            llProgressBar.setVisibility(View.GONE);
                        }
                        llRetry.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                }
            });

    }

    /**
     * Shows the pending area with its progress indicator and no retry, posted to the UI thread so
     * any thread may call it.
     */
    public void ShowLinearLayoutCommentToSend() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        llCommentToSend.setVisibility(View.VISIBLE);
                        llProgressBar.setVisibility(View.VISIBLE);
                        llRetry.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
    }

    /**
     * Runs on a new thread. Audio, or any photo in imagePaths, goes to UploadImageService together
     * with everything the service needs to post and reopen this chat. A text-only message is sent
     * here with a blocking request, and its outcome is shown on the UI thread.
     */
    public void sendData(ChatWithOfficeResultObject discussion) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if((discussion.getIsAudio() != null && discussion.getIsAudio().equals("1")) || (imagePaths != null && imagePaths.size() > 0))
                    {
                        // audio and images are sent through the upload service
                        Intent intent = new Intent(MainApplication.sLastActivity, UploadImageService.class);
                        intent.putExtra("discussion", discussion);
                        intent.putExtra("customer_id", customer_id);
                        intent.putExtra("access_token", access_token);
                        intent.putExtra("mobile", mobile);
                        intent.putExtra("phone", phone);
                        intent.putExtra("customer_name", customer_name);
                        intent.putExtra("company_name", company_name);
                        intent.putExtra("company_avatar", company_avatar);
                        intent.putExtra("type", "booking");

                        if (discussion.getIsAudio() != null && discussion.getIsAudio().equals("1")) {
                            intent.putExtra("audioPath", audioRecorder.getRecordingName());
                        }

                        // The service gets its own copy of the paths, so later changes to
                        // imagePaths do not reach the intent. An empty list is sent when there are
                        // no photos.
                        ArrayList<String> tempImagePaths = new ArrayList<>();
                        if (imagePaths != null && imagePaths.size() > 0) {
                            tempImagePaths.addAll(imagePaths);
                        }
                        intent.putExtra("imagePaths", tempImagePaths);
                        // Location 8 is the same type this activity uses for every UploadedImage
                        // query, which links the service's progress rows to this screen.
                        intent.putExtra("UploadImageLocation", 8);
                        MainApplication.sLastActivity.startService(intent);
                    }else{
                        // A text message is sent with an empty image array. A null response and an
                        // error type both lead to the retry state.
                        AddChatWithOfficeResponse cacr = RequestWrapper.addCustomerChat(customer_id, access_token, discussion, new JSONArray(), null);
                        if (cacr != null) {
                            switch (cacr.getType()) {
                                case success:
                                    if (discussion.getIsAudio().equals("1")) {
                                        if (audioRecorder != null) {
                                            audioRecorder.deleteRecording();
                                        }
                                    }
                                    if (cacr.getDiscussion() != null) {
                                        isDiscussionSend = true;
                                        // The server's copy of the message is appended on the UI
                                        // thread, because the list backs easyAdapter; the chat
                                        // then scrolls to it.
                                        if (MainApplication.sLastActivity != null)
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        allDiscussionBooking.add(cacr.getDiscussion());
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
                                                            bookingDiscussionList.setVisibility(View.VISIBLE);
                                                            bookingDiscussionList.getLayoutManager().scrollToPosition(allDiscussionBooking.size() - 1);
                                                        } else {
                                                            llNoData.setVisibility(View.VISIBLE);
                                                            llRemove.setVisibility(View.VISIBLE);
                                                            ta_back.setVisibility(View.GONE);
                                                            bookingDiscussionList.setVisibility(View.GONE);
                                                        }
                                                        HideTextCommentToSend();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                    }
                                                }
                                            });
                                    }

                                    break;
                                case error:
                                    // The failed message goes into the list as a local retry item.
                                    // The empty path list and -7 select no pending photos and no
                                    // upload rows.
                                    ShowLinearLayoutRetryCommentToSend(discussion, new ArrayList<String>(), -7);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            ShowLinearLayoutRetryCommentToSend(discussion, new ArrayList<String>(), -7);

                        }
                        // Cleared only on the direct request path; the service path returns before
                        // reaching it.
                        uploadingAudio = false;
                    }
                } catch (Exception exc) {
                    FirebaseCrashlytics.getInstance().recordException(exc);
                    exc.printStackTrace();
                    ShowLinearLayoutRetryCommentToSend(discussion, new ArrayList<String>(), -7);
                }

            }
        });
        thread.start();
    }

    /**
     * Shows CallCompanyDialog with the office phone and mobile from the intent under the keys
     * "phone1" and "mobile1"; a failure only prints its stack trace.
     */
    private void openCallCustomerDialog() {
        try {
            String phone1 = phone;
            String mobile1 = mobile;

            Bundle args = new Bundle();
            args.putString("phone1", phone1);
            args.putString("mobile1", mobile1);
            CallCompanyDialog callToCustomerDialog = new CallCompanyDialog();
            callToCustomerDialog.setArguments(args);
            callToCustomerDialog.show(getSupportFragmentManager(), "callToCustomerDialog");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Called on the UI thread from the post click. It empties the composer and puts an empty
     * adapter on gvPhotoToView, so the next camera tap starts a new imagePaths list and the mic
     * returns.
     */
    public void restAddComment() {
        try {
            gvPhotoToView.setVisibility(View.GONE);
            edComment.setText("");
            ImageItemUploadInsuranceAdapter imageItemUploadInsuranceAdapterList = new ImageItemUploadInsuranceAdapter(this, new ArrayList<String>());
            gvPhotoToView.setAdapter(imageItemUploadInsuranceAdapterList);
            post.setEnabled(false);
            txtMic.setEnabled(true);
            txtMic.setVisibility(View.VISIBLE);
            pulsator.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Empties the text field and the pending photo grid on the UI thread. Send stays enabled only
     * while gvPhotoToView still holds photos.
     */
    public void restComment() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (gvPhotoToView != null) {
                            if (gvPhotoToView.getAdapter() != null && gvPhotoToView.getAdapter().getCount() > 0) {
                                post.setEnabled(true);
                            } else {
                                post.setEnabled(false);
                            }
                        } else {
                            post.setEnabled(false);
                        }
                        edComment.setText("");

                        CustomerLocalPhotoViewAdapter imageItemUploadInsuranceAdapterList = new CustomerLocalPhotoViewAdapter(new ArrayList<String>());
                        gvPhotoToSend.setAdapter(imageItemUploadInsuranceAdapterList);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
    }

    /**
     * Draws the pending bubble for a message about to be sent. Its photo grid is the photos
     * already pending plus imagePaths, the text bubble shows unless the text is blank, and an
     * audio message shows its waveform and duration instead.
     */
    public void showInViewToSend(ChatWithOfficeResultObject cacr) {
        try {
            ShowLinearLayoutCommentToSend();
            txtComment.setText(cacr.getUser_message());

            ArrayList<String> newList = new ArrayList<>();
            if (gvPhotoToSend != null) {
                if (gvPhotoToSend.getAdapter() == null || gvPhotoToSend.getAdapter().getCount() == 0) {
                } else {
                    for (int i = 0; i < gvPhotoToSend.getAdapter().getCount(); i++) {
                        newList.add(gvPhotoToSend.getAdapter().getItem(i).toString());
                    }
                }
            }

            newList.addAll(imagePaths);
            CustomerLocalPhotoViewAdapter imageItemUploadInsuranceAdapterList = new CustomerLocalPhotoViewAdapter(newList);
            gvPhotoToSend.setAdapter(imageItemUploadInsuranceAdapterList);

            // check if has text message
            if (cacr.getUser_message() != null && cacr.getUser_message().trim().equalsIgnoreCase("")) {
                llBubble.setVisibility(View.GONE);
            } else {
                llBubble.setVisibility(View.VISIBLE);
            }

            // check if has audio
            if (cacr.getIsAudio() != null && cacr.getIsAudio().equalsIgnoreCase("1")) {
                llBubble.setVisibility(View.GONE);
                rl_audio_send_container.setVisibility(View.VISIBLE);

                byte[] rawAudioData = null;
                // The whole recording is read into memory for the waveform, and try-with-resources
                // closes the stream. An IOException leaves rawAudioData null, so the waveform is
                // not set.
                try (InputStream in = getContentResolver().openInputStream(Uri.fromFile(new File(audioRecorder.getRecordingName())))) {
                    rawAudioData = toByteArray(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                tv_audio_send_timer.setText(String.format("%s", utilityPlayer.milliSecondsToTimer(audioRecorder.getAudioLength(audioRecorder.getRecordingName()))));

                if (rawAudioData != null) {

                    audio_wave_send.setRawData(rawAudioData);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Switches the pending area from progress to the retry controls without touching the message
     * list.
     */
    public void ShowLinearLayoutRetryCommentToSend() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        llRetry.setVisibility(View.VISIBLE);
                        llProgressBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
    }

    public void ShowLinearLayoutRetryCommentToSend(final ChatWithOfficeResultObject discussionObject, final ArrayList<String> tempImageList, final int tempRequestNumber) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (discussionObject != null) {

                            discussionObject.setRequestSend(false);
                            discussionObject.setTempImageList(tempImageList);
                            // create image list
                            ArrayList<BookingDiscussionImageResultObject> tmpList = new ArrayList<>();
                            if (tempImageList != null && tempImageList.size() > 0) {
                                for (int i = 0; i < tempImageList.size(); i++) {
                                    BookingDiscussionImageResultObject temp = new BookingDiscussionImageResultObject();
                                    temp.setThumbnail_path("file://" + tempImageList.get(i));
                                    temp.setLarge_path("file://" + tempImageList.get(i));
                                    temp.setOriginal_path("file://" + tempImageList.get(i));
                                    temp.setCompressed_path("file://" + tempImageList.get(i));
                                    tmpList.add(temp);
                                }
                            }
                            discussionObject.setImages(tmpList);

                            allDiscussionBooking.add(discussionObject);

                            if (list.size() == 0) {
                                list.add("");
                                if(adapter != null) {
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
                                bookingDiscussionList.setVisibility(View.VISIBLE);
                                if (bookingDiscussionList != null) {
                                    bookingDiscussionList.getLayoutManager().scrollToPosition(allDiscussionBooking.size() - 1);
                                }
                            } else {
                                llNoData.setVisibility(View.VISIBLE);
                                bookingDiscussionList.setVisibility(View.GONE);
                                llRemove.setVisibility(View.VISIBLE);
                                ta_back.setVisibility(View.GONE);
                            }

                            ArrayList<String> newList = new ArrayList<>();
                            if (gvPhotoToSend.getAdapter() == null || gvPhotoToSend.getAdapter().getCount() == 0) {
                            } else {
                                for (int i = 0; i < gvPhotoToSend.getAdapter().getCount(); i++) {
                                    newList.add(gvPhotoToSend.getAdapter().getItem(i).toString());
                                }
                            }
                            // check if there is still more images than the one already save in db
                            // so we know which images need to be remove from gvPhotoToSend
                            if (newList.size() > 0 && tempImageList != null && tempImageList.size() > 0) {
                                newList.removeAll(tempImageList);
                                CustomerLocalPhotoViewAdapter imageItemUploadInsuranceAdapterList = new CustomerLocalPhotoViewAdapter(newList);
                                gvPhotoToSend.setAdapter(imageItemUploadInsuranceAdapterList);
                            }

                            // for show uploading progress from service
                            UploadedImage.deleteUploadedImagesByObjectType(8, tempRequestNumber);
                            List<UploadedImage> imageList = UploadedImage.getSpecificUploadedFilesByType(8, "1");
                            if (imageList != null && imageList.size() <= 0) {
                                rl_audio_send_container.setVisibility(View.GONE);
                            }

                            // With no pending photos and no audio rows left, the pending area is
                            // hidden and the composer's grids are reset.
                            if (newList.size() <= 0 && (imageList != null && imageList.size() <= 0)) {
                                HideLinearLayoutCommentToSend();
                                restComment();
                                if(discussionObject.getIsAudio().equals("1"))
                                {
                                    rl_audio_send_container.setVisibility(View.GONE);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

    }

    /**
     * Handles photos returned by a camera or picker. Each path adds to imagePaths, and the grid
     * gets a new adapter over a copy of the list, so later edits to imagePaths do not change the
     * displayed data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                if (resultCode == RESULT_OK) {

                    // A single captured image comes back as a URI whose path is used directly;
                    // otherwise a list of paths is expected under "images".
                    if (data.getData() != null) {
                        String path = data.getData().getPath();
                        imagePaths.add(path);
                        ArrayList<String> newList = new ArrayList<>();
                        if (imagePaths != null) {
                            newList.addAll(imagePaths);
                        }
                        ImageItemUploadInsuranceAdapter imageItemUploadInsuranceAdapterList = new ImageItemUploadInsuranceAdapter(this, newList);
                        gvPhotoToView.setAdapter(imageItemUploadInsuranceAdapterList);
                        gvPhotoToView.setVisibility(View.VISIBLE);
                        post.setEnabled(true);
                        txtMic.setEnabled(false);
                        txtMic.setVisibility(View.GONE);
                        pulsator.setVisibility(View.GONE);
                    } else {
                        ArrayList<String> newList = data.getStringArrayListExtra("images");
                        imagePaths.addAll(newList);
                        ArrayList<String> newList2 = new ArrayList<>();
                        if (imagePaths != null) {
                            newList2.addAll(imagePaths);
                        }
                        ImageItemUploadInsuranceAdapter imageItemUploadInsuranceAdapterList = new ImageItemUploadInsuranceAdapter(this, newList2);
                        gvPhotoToView.setAdapter(imageItemUploadInsuranceAdapterList);
                        gvPhotoToView.setVisibility(View.VISIBLE);
                        post.setEnabled(true);
                        txtMic.setEnabled(false);
                        txtMic.setVisibility(View.GONE);
                        pulsator.setVisibility(View.GONE);
                    }
                }
                break;
            // Result of the camera started by launch(), which builds its configuration with this
            // request code. It returns one path under "file_path_arg" or a list under "images".
            case 368:
                if (data != null) {
                    String PATH_RESULT = data.getStringExtra("file_path_arg");
                    if (PATH_RESULT != null && PATH_RESULT.length() > 0) {
                        imagePaths.add(PATH_RESULT);
                    } else {
                        ArrayList<String> newList = data.getStringArrayListExtra("images");
                        if (newList != null && newList.size() > 0) {
                            imagePaths.addAll(newList);
                        }
                    }

                    ArrayList<String> newList2 = new ArrayList<>();
                    if (imagePaths != null) {
                        newList2.addAll(imagePaths);
                    }
                    ImageItemUploadInsuranceAdapter imageItemUploadInsuranceAdapterList = new ImageItemUploadInsuranceAdapter(this, newList2);
                    gvPhotoToView.setAdapter(imageItemUploadInsuranceAdapterList);
                    gvPhotoToView.setVisibility(View.VISIBLE);
                    post.setEnabled(true);
                    txtMic.setEnabled(false);
                    txtMic.setVisibility(View.GONE);
                    pulsator.setVisibility(View.GONE);
                }
                break;

            // Request code 6 only redraws the chat list.
            case 6:
                if (easyAdapter != null) {
                    easyAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the UI thread with the page-1 result. It stops the placeholders, builds both
     * adapters and shows either the chat or the empty state. A null response or any exception
     * shows the server error view.
     */
    public void onPostFirstValue(ChatWithOfficeResponse ccrParameter) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mShimmerViewContainer.useDefaults();
                        ll_loading_placeholders.setVisibility(View.GONE);

                        if (ccrParameter != null) {
                            tvParticipantsNames.setText(usersName);
                            adapter = new DiscussionImagesListAdapter(list, ChatWithOfficeActivity.this);
                            recyclerView.setAdapter(adapter);

                            // Example: a result of [m3, m2, m1] becomes [m1, m2, m3] in
                            // allDiscussionBooking, and the list scrolls to index 2, the last
                            // item.
                            allDiscussionBookingTemp = ccrParameter.getResult();
                            allDiscussionBooking.addAll(allDiscussionBookingTemp);
                            allDiscussionBooking = reverseList(allDiscussionBooking);

                            if (allDiscussionBookingTemp == null) {
                                allDiscussionBookingTemp = new ArrayList<ChatWithOfficeResultObject>();
                            }

                            // A new adapter is built on the reassigned list, because reverseList
                            // returned a new object and an old adapter would still point at the
                            // old list.
                            easyAdapter = new ChatWithOfficeAdapter(ChatWithOfficeActivity.this, allDiscussionBooking, customer_id, access_token, isSwipeLeft);
                            bookingDiscussionList.setAdapter(easyAdapter);

                            if (allDiscussionBooking != null && allDiscussionBooking.size() != 0) {
                                llNoData.setVisibility(View.GONE);
                                llRemove.setVisibility(View.GONE);
                                txtPhone.setVisibility(View.VISIBLE);
                                ta_back.setVisibility(View.VISIBLE);
                                bookingDiscussionList.setVisibility(View.VISIBLE);
                                bookingDiscussionList.getLayoutManager().scrollToPosition(allDiscussionBooking.size() - 1);
                            } else {
                                llNoData.setVisibility(View.VISIBLE);
                                llRemove.setVisibility(View.VISIBLE);
                                ta_back.setVisibility(View.GONE);
                                bookingDiscussionList.setVisibility(View.GONE);
                            }
                        } else {
                            showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null)
                                    , MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                        }

                    } catch (Exception e) {
                        showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null)
                                , MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    /**
     * Shows the loading placeholders on the UI thread, then fetches page 1 on a new thread and
     * passes the response, possibly null, to onPostFirstValue.
     */
    public void getFirstValue() {

        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // start placeholders shadow
                    mShimmerViewContainer.startShimmerAnimation();
                    ll_loading_placeholders.setVisibility(View.VISIBLE);
                    rlChatContainer.setVisibility(View.VISIBLE);
                    ll_error.setVisibility(View.GONE);
                }
            });
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The first load always asks for page 1. The scroll listener starts later pages
                // from pageNum, which the onResume reload resets to 1.
                ChatWithOfficeResponse ccrParameter = RequestWrapper.getChatsCustomerWithOffice(customer_id, access_token, 1);
                onPostFirstValue(ccrParameter);
            }
        });
        thread.start();


    }

    /**
     * Fetches an older page on a new thread and inserts it, reversed, at the start of the list on
     * the UI thread. A null response shows a server error and sets pageNum back so the same page
     * can be asked for again.
     */
    public void getValue(final int page) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The temp list is emptied before the request, so a failed request also stops
                    // further paging, since its size drops below 15.
                    allDiscussionBookingTemp.clear();
                    ChatWithOfficeResponse ccrParameter = RequestWrapper.getChatsCustomerWithOffice(customer_id, access_token, page);
                    if (ccrParameter != null) {
                        allDiscussionBookingTemp = ccrParameter.getResult();
                        allDiscussionBookingTemp = reverseList(allDiscussionBookingTemp);

                        // This null check comes after reverseList has already used the
                        // result, so a null result throws before it is reached and ends in the
                        // outer catch.
                        if (allDiscussionBookingTemp == null) {
                            allDiscussionBookingTemp = new ArrayList<>();
                        }

                        if (MainApplication.sLastActivity != null)
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        loading = false;
                                        // A new adapter replaces the old one after the insert, and
                                        // the list then scrolls so the earlier first message stays
                                        // in place.
                                        allDiscussionBooking.addAll(0, allDiscussionBookingTemp);
                                        easyAdapter = new ChatWithOfficeAdapter(ChatWithOfficeActivity.this, allDiscussionBooking, customer_id, access_token, isSwipeLeft);
                                        bookingDiscussionList.setAdapter(easyAdapter);
                                        if (allDiscussionBooking != null && allDiscussionBooking.size() != 0) {
                                            llNoData.setVisibility(View.GONE);
                                            llRemove.setVisibility(View.GONE);
                                            txtPhone.setVisibility(View.VISIBLE);
                                            ta_back.setVisibility(View.VISIBLE);
                                            bookingDiscussionList.setVisibility(View.VISIBLE);
                                            // Example: 15 older messages were inserted, so
                                            // position 15 is the message that was at the top
                                            // before; an empty page scrolls to 0.
                                            if (allDiscussionBookingTemp != null && allDiscussionBookingTemp.size() > 0) {
                                                bookingDiscussionList.getLayoutManager().scrollToPosition(allDiscussionBookingTemp.size());
                                            } else {
                                                bookingDiscussionList.getLayoutManager().scrollToPosition(0);
                                            }

                                        } else {
                                            llNoData.setVisibility(View.VISIBLE);
                                            llRemove.setVisibility(View.VISIBLE);
                                            ta_back.setVisibility(View.GONE);
                                            bookingDiscussionList.setVisibility(View.GONE);
                                        }
                                        pbLoad.setVisibility(View.GONE);


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        MsgWrapper.MsgServerErrors();
                                    }

                                }
                            });
                    } else {
                        MsgWrapper.MsgServerErrors();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pageNum = page - 1;
                                loading = false;
                                pbLoad.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

            }
        });
        thread.start();

    }

    /**
     * Removes the message by equals on the UI thread and switches between the chat and the empty
     * state when the last one goes.
     */
    public void deleteFromTheList(final ChatWithOfficeResultObject discussion) {

        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (allDiscussionBooking != null) {
                            allDiscussionBooking.remove(discussion);
                        }
                        easyAdapter.notifyDataSetChanged();

                        if (allDiscussionBooking == null || allDiscussionBooking.isEmpty()) {
                            bookingDiscussionList.setVisibility(View.GONE);
                            llNoData.setVisibility(View.VISIBLE);
                            llRemove.setVisibility(View.VISIBLE);
                            ta_back.setVisibility(View.GONE);
                        } else {
                            bookingDiscussionList.setVisibility(View.VISIBLE);
                            llNoData.setVisibility(View.GONE);
                            llRemove.setVisibility(View.GONE);
                            txtPhone.setVisibility(View.VISIBLE);
                            ta_back.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });

    }

    /**
     * Opens the camera if the permission is already granted. Otherwise it explains first when the
     * system asks for a rationale, or requests it directly under REQUEST_CAMERA_PERMISSION.
     */
    public void requestForCameraPermission() {
        final String permission = Manifest.permission.CAMERA;
        if (ContextCompat.checkSelfPermission(ChatWithOfficeActivity.this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(ChatWithOfficeActivity.this,
                    permission)) {
                //show dialog
                showPermissionRationaleDialog(MainApplication.sLastActivity.getString(R.string.you_need_to_grant_access_camera_permission), permission);
            } else {
                requestForPermission(permission);
            }
        } else {
            launch();
        }
    }

    /**
     * OK asks for the permission again; Cancel only closes the dialog.
     */
    private void showPermissionRationaleDialog(final String message, final String permission) {
        new AlertDialog.Builder(ChatWithOfficeActivity.this)
                .setMessage(message)
                .setPositiveButton(MainApplication.sLastActivity.getString(R.string.ok_), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestForPermission(permission);
                    }
                })
                .setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    private void requestForPermission(final String permission) {
        ActivityCompat.requestPermissions(ChatWithOfficeActivity.this, new String[]{permission}, REQUEST_CAMERA_PERMISSION);
    }

    /**
     * Starts the in-app camera with request code 368, which onActivityResult handles. It passes
     * the number of photos already in gvPhotoToView, 0 when the grid has no adapter.
     */
    private void launch() {
        AnncaConfiguration.Builder bulider = new AnncaConfiguration.Builder(this, 368);

        bulider.setMediaAction(101);
        bulider.setMediaResultBehaviour(1);

        if (gvPhotoToView != null) {
            bulider.setSelectedImageSize(gvPhotoToView.getAdapter() != null ? gvPhotoToView.getAdapter().getCount() : 0);
        } else {
            bulider.setSelectedImageSize(0);
        }

        Annca annca = new Annca(bulider.build(), false, false);
        annca.launchCamera();

    }

    /**
     * Request code 7 comes from the mic; REQUEST_CAMERA_PERMISSION and 8 concern the camera. A
     * denial marked never-ask-again opens a dialog that leads to the app's settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION: {
                if (CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                        String msg = MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_storage_access_click_on_setting);
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this, msg);
                    }
                } else {
                    // On a camera grant under REQUEST_CAMERA_PERMISSION only the chat list is
                    // redrawn; the user opens the camera again.
                    easyAdapter.notifyDataSetChanged();
                }
                break;
            }
            case 7: {
                // The mic disabled during the request is enabled again, whatever the answer.
                txtMic.setEnabled(true);
                if (CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                        String msg = MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_microphone_access_click_on_setting);
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this, msg);
                    }
                }
                break;
            }
            case 8: {
                if (!CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    // Under code 8 a grant opens the camera at once.
                    launch();
                } else {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {

                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_camera_and_storage_access_click_on_setting));
                    }

                }
                break;

            }

        }
    }

    /**
     * Called by the adapter when a message is deleted. The message leaves the list, an audio
     * message also loses its local file, and RESULT_OK with isDiscussionSend true is set for
     * whoever started this activity.
     */
    @Override
    public void Delete(ChatWithOfficeResultObject object) {
        deleteFromTheList(object);

        //check if the comment is by audio
        //if yes then delete from folder where it save
        if (object.getIsAudio().equals("1")) {
            deleteFromFolder(object);
        }
        isDiscussionSend = true;
        Intent intent = new Intent();
        intent.putExtra("isDiscussionSend", isDiscussionSend);
        setResult(RESULT_OK, intent);
    }

    //to override the back press event
    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void Delete(BookingDiscussionResultObject object) {

    }

    /**
     * Deletes the local copy of an audio message. Only the name after the last slash is passed,
     * for example "a/b/c.wav" gives "c.wav", together with customer_id; any failure only prints
     * its stack trace.
     */
    public void deleteFromFolder(final ChatWithOfficeResultObject discussion) {

        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String c = discussion.getAudioFile().substring(discussion.getAudioFile().lastIndexOf("/") + 1);
                        DownloadAudioFileFromServer.deleteSpecificFile(customer_id, c, ChatWithOfficeActivity.this);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

    }

    /**
     * Shows the date of each attached row. getChildAt returns only the rows now on screen, so the
     * loop skips the rest of the adapter's range as null. Margins move only on rows whose date was
     * hidden, so repeated calls leave them unchanged.
     */
    public void getSwipeLeft() {
        try {
            for (int i = 0; i < bookingDiscussionList.getAdapter().getItemCount(); i++) {
                if (bookingDiscussionList != null && bookingDiscussionList.getChildAt(i) != null) {
                    TextView tv_current_user_date = (TextView) bookingDiscussionList.getChildAt(i).findViewById(R.id.tv_current_user_date);
                    RelativeLayout ll_current_user_bubble = (RelativeLayout) bookingDiscussionList.getChildAt(i).findViewById(R.id.ll_current_user_bubble);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll_current_user_bubble.getLayoutParams();

                    // to show date/time
                    if (tv_current_user_date.getVisibility() == View.GONE) {
                        // Margins are in pixels, so the dp values are converted before comparing.
                        // A customer bubble has a right margin of 16dp and gets a left margin of
                        // 32dp; an office bubble at 56dp gets left 0.
                        if (params.rightMargin == CustomerUtils.dpToPx(DEFAULT_MARGIN_RIGHT_CUSTOMER_BUBBLE)) { // this is message from customer
                            params.setMargins((int) CustomerUtils.dpToPx(DEFAULT_MARGIN_LEFT_CUSTOMER_BUBBLE_WITH_TIME_AVAILABILITY), 0, 0, 0);
                        } else if (params.rightMargin == CustomerUtils.dpToPx(DEFAULT_MARGIN_RIGHT_CONTRACTOR_BUBBLE)) { // this is message from office
                            params.setMargins(DEFAULT_MARGIN_LEFT_CONTRACTOR_BUBBLE_WITH_TIME_AVAILABILITY, 0, 0, 0);
                        }
                        ll_current_user_bubble.setLayoutParams(params);
                    }
                    tv_current_user_date.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Undoes getSwipeLeft on each visible row. A customer bubble at left 32dp returns to left 48dp
     * and right 16dp; an office bubble at left 0 returns to right 56dp.
     */
    public void getSwipeRight() {
        try {
            for (int i = 0; i < bookingDiscussionList.getAdapter().getItemCount(); i++) {
                if (bookingDiscussionList != null && bookingDiscussionList.getChildAt(i) != null) {
                    TextView tv_current_user_date = (TextView) bookingDiscussionList.getChildAt(i).findViewById(R.id.tv_current_user_date);
                    RelativeLayout ll_current_user_bubble = (RelativeLayout) bookingDiscussionList.getChildAt(i).findViewById(R.id.ll_current_user_bubble);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll_current_user_bubble.getLayoutParams();

                    // to hide date/time
                    if (tv_current_user_date.getVisibility() == View.VISIBLE) {
                        if (params.leftMargin == CustomerUtils.dpToPx(DEFAULT_MARGIN_LEFT_CUSTOMER_BUBBLE_WITH_TIME_AVAILABILITY)) { // this is message from customer
                            params.setMargins((int) CustomerUtils.dpToPx(48), 0, (int) CustomerUtils.dpToPx(DEFAULT_MARGIN_RIGHT_CUSTOMER_BUBBLE), 0);
                        } else if (params.leftMargin == CustomerUtils.dpToPx(DEFAULT_MARGIN_LEFT_CONTRACTOR_BUBBLE_WITH_TIME_AVAILABILITY)) { // this is message from office
                            params.setMargins(0, 0, (int) CustomerUtils.dpToPx(DEFAULT_MARGIN_RIGHT_CONTRACTOR_BUBBLE), 0);
                        }
                    }
                    ll_current_user_bubble.setLayoutParams(params);
                    tv_current_user_date.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Starts a recording only with more than 5 MB free (5 * 1024 * 1024 = 5,242,880 bytes);
     * otherwise the press does nothing. The seconds timer fires first after one second, and the
     * wave progress animates from 0 to 100 over 1000 ms.
     */
    private void start() {
        try {
            //check if there is available space on external storage
            if (CustomerUtils.getAvailableMemorySpace(true) > 5 * 1024 * 1024) {
                recordTimer = Executors.newSingleThreadScheduledExecutor();
                recordTimer.scheduleAtFixedRate(recordTimerRunnable, 1, 1, TimeUnit.SECONDS);
                //start progress
                ObjectAnimator animation = ObjectAnimator.ofFloat(waveThroughRecording, "progress", 0f, 100f);
                animation.setDuration(1000);
                animation.setInterpolator(new LinearInterpolator());
                animation.start();
                // The recorder gets the wave size measured on this touch, which is 0 if the layout
                // listener has not fired yet.
                audioRecorder.startVoiceRecording(waveViewWidth, waveViewHeight);
                byte[] rawAudioData = new byte[0];
                waveThroughRecording.setRawData(rawAudioData);

                rlThroughRecording.setVisibility(View.VISIBLE);
                rlTypeMessageContainer.setVisibility(View.GONE);
                llCameraContainer.setVisibility(View.GONE);

                //set helper to invisible after start recording
                if (llHelperText.getVisibility() == View.VISIBLE) {
                    llHelperText.setVisibility(View.GONE);
                }

                txtMic.setText(R.string.ic_mic_fill);
                pulsatorStart();
                vibrate();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Three gray rings pulse over 2000 ms around the mic while recording.
     */
    private void pulsatorStart() {
        try {
            pulsator.setColor(ContextCompat.getColor(this, R.color.color_gray_27));
            pulsator.setCount(3);
            pulsator.setDuration(2000);
            pulsator.setInterpolator(3);
            pulsator.start();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Ends the recording under the same free-space check as start(). A recording with at least one
     * counted second is kept for preview; a shorter one is deleted, and the helper text or the
     * empty wave shows for 3 seconds.
     */
    private void stop() {
        try {
            //check if there is available space on external storage
            if (CustomerUtils.getAvailableMemorySpace(true) > 5 * 1024 * 1024) {

                if (recordTimer != null) {
                    recordTimer.shutdown();
                }

                // Example: released after 1.4 seconds, secs is 1, so the preview controls appear;
                // released after 0.6 seconds, secs is 0, so the file is deleted.
                if (secs > 0) {
                    tvRecordingTime.setText(R.string.time_zero);
                    audioRecorder.stopVoiceRecording();

                    tvCancelRecordingTest.setVisibility(View.VISIBLE);
                    llUploadAudioContainer.setVisibility(View.VISIBLE);
                    // for play the recording
                    tvPlayTest.setVisibility(View.VISIBLE);
                    txtMic.setVisibility(View.GONE);
                    pulsator.setVisibility(View.GONE);
                    tvPlayTest.setEnabled(false);
                    setupPlayer();
                } else {

                    audioRecorder.stopVoiceRecording();
                    audioRecorder.deleteRecording();

                    // Hide waves or texts
                    if (isShowHelper == true) {
                        rlThroughRecording.setVisibility(View.GONE);
                        llHelperText.setVisibility(View.VISIBLE);
                        txtMic.setText(R.string.ic_mic_fill);
                        isShowHelper = false;
                    } else {
                        llHelperText.setVisibility(View.GONE);
                        byte[] rawAudioData = new byte[0];
                        waveThroughRecording.setRawData(rawAudioData);
                        rlThroughRecording.setVisibility(View.VISIBLE);
                        txtMic.setText(R.string.ic_mic);
                        isShowHelper = true;
                    }

                    // Then hide both
                    final Thread thread = new Thread() {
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
                                    try {
                                        isShowHelper = true;

                                        // only while the button is not pressed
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
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }
                    };
                    thread.start();
                }

                // Runs on both paths: the pulse stops, the counter resets for the next recording
                // and the phone vibrates.
                pulsator.stop();
                secs = 0;
                vibrate();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Vibrates for 200 ms as feedback at the start and end of a recording; a missing vibrator
     * service is skipped.
     */
    private void vibrate() {
        try {
            Vibrator vibe = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibe != null) {
                vibe.vibrate(200);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Replaces the player with one prepared, synchronously, on the recording file, and clears
     * mpIsReleased so progress updates can run. On the UI thread it loads the file into the wave
     * view and shows the duration, enables play, and makes the wave a seek bar.
     */
    private void setupPlayer() {
        mpIsReleased = false;
        if (mp != null)
            mp.release();
        mp = new MediaPlayer();
        mp.reset();

        try {
            mp.setDataSource(audioRecorder.getRecordingName());
            mp.prepare();
            if (MainApplication.sLastActivity != null)
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        byte[] rawAudioData = null;
                        try (InputStream in = getContentResolver().openInputStream(Uri.fromFile(new File(audioRecorder.getRecordingName())))) {
                            rawAudioData = toByteArray(in);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        tvRecordingTime.setText(String.format("%s", utilityPlayer.milliSecondsToTimer(audioRecorder.getAudioLength(audioRecorder.getRecordingName()))));
                        tvPlayTest.setEnabled(true);
                        tvPlayTest.setText(getResources().getString(R.string.ic_play));
                        if (rawAudioData != null) {
                            // The progress is reset only after the wave has finished sampling the
                            // new data, so the preview starts at 0.
                            waveThroughRecording.setRawData(rawAudioData, new OnSamplingListener() {
                                public void onComplete() {
                                    waveThroughRecording.setProgress(0);
                                }
                            });
                            //seekbar
                            waveThroughRecording.setOnProgressListener(new OnProgressListener() {
                                @Override
                                public void onProgressChanged(float v, boolean b) {
                                }

                                @Override
                                public void onStartTracking(float v) {
                                    // seek the player to the touched position
                                    if (mp != null) {
                                        int totalDuration = mp.getDuration();

                                        // The seek position comes from the touched progress v, and
                                        // the wave then moves to v.
                                        int currentPosition = utilityPlayer.progressToTimer((int) v, totalDuration);
                                        mp.seekTo(currentPosition);
                                        waveThroughRecording.setProgress(v);
                                        tvRecordingTime.setText(utilityPlayer.milliSecondsToTimer(mp.getCurrentPosition()));
                                    }

                                }

                                @Override
                                public void onStopTracking(float v) {
                                }
                            });
                        }
                    }
                });

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }


    }

    // to update the timer
    private void updateProgressBar() {
        try {
            mUpdateTimeTask = new UpdateTimerTaskRunnable(mp, waveThroughRecording);
            mHandler.postDelayed(mUpdateTimeTask, 100);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // This is the task responsible to automate the progress bar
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
                if (mpIsReleased != true) {
                    totalDuration = mp.getDuration();
                    currentDuration = mp.getCurrentPosition();
                    tvRecordingTime.setText(utilityPlayer.milliSecondsToTimer(mp.getCurrentPosition()));
                    // Updating progress bar
                    int progress = (int) (utilityPlayer.getProgressPercentage(currentDuration, totalDuration));
                    waveThroughRecording.setProgress(progress);
                    mHandler.postDelayed(this, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Reads the stream fully in 1024-byte chunks. The first pass writes 0 bytes, and each later
     * pass writes the previous chunk before reading. Example: a 2500-byte file reads 1024, 1024,
     * 452, then -1. The input stream is left for the caller to close.
     */
    public byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while (len != -1) {
            os.write(buffer, 0, len);
            len = in.read(buffer);
        }
        os.close();
        return os.toByteArray();
    }


    /**
     * Releases every player first so audio does not play after leaving. A chat opened from the
     * upload service opens MenuItemsActivity, since there may be no screen underneath it.
     */
    private void goBack() {
        releaseMediaPlayerObject();
        if (isFromUploadImageService) {
            Intent i = new Intent(this, MenuItemsActivity.class);
            startActivity(i);
            finish();
        } else {
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            finish();
        }
    }

    /**
     * Stops the preview player, the record timer and the adapter's own player and progress updates
     * through its public fields, ignoring any failure. Setting mpIsReleased stops a pending
     * progress tick that was already running.
     */
    private void releaseMediaPlayerObject() {
        try {


            if (mHandler != null && mUpdateTimeTask != null)
                mHandler.removeCallbacks(mUpdateTimeTask);

            //release player
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.stop();
                }
                mp.release();
                mp = null;
            }
            mpIsReleased = true;
            if (recordTimer != null) {
                recordTimer.shutdown();
            }
            recordTimer = null;
            if(easyAdapter != null) {
                if (easyAdapter.mp != null) {
                    if (easyAdapter.mp.isPlaying()) {
                        easyAdapter.mp.stop();
                    }
                    easyAdapter.mp.release();
                    easyAdapter.mp = null;
                }
                if (easyAdapter != null && (easyAdapter.mHandler != null) && (easyAdapter.mUpdateTimeTask != null)) {
                    easyAdapter.mHandler.removeCallbacks(easyAdapter.mUpdateTimeTask);
                    easyAdapter.mHandler = null;
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Only a "success" status redraws the row at that position, so the downloaded audio shows as
     * available.
     */
    @Override
    public void refreshAfterFinishDownload(String status, int position) {
        if (status.equals("success")) {
            bookingDiscussionList.getAdapter().notifyItemChanged(position);
        }
    }

    /**
     * Deletes the temp audio folder of this customer on every pause, for example ".../temp_42" for
     * customer 42, under the app folder on external storage.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // delete all the file in the folder
        File fileOrDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/" + MainApplication.getContext().getResources().getString(R.string.folder_app_name) + "/" + MainApplication.getContext().getResources().getString(R.string.folder_audio) + "/temp_" + customer_id);
        DownloadAudioFileFromServer.deleteRecursive(fileOrDirectory);
    }

    /**
     * Replaces the chat with an error panel on the UI thread. Try again reloads page 1 only when
     * connected; otherwise the tap does nothing.
     */
    private void showErrorView(final Drawable icon_error, final String msg, final String msg_description) {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ll_error.setVisibility(View.VISIBLE);
                    rlChatContainer.setVisibility(View.GONE);
                    img_error_icon.setImageDrawable(icon_error);
                    tv_error_msg.setText(msg);
                    tv_error_description.setText(msg_description);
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
     * Makes this activity sLastActivity again. When upload rows of type 8 are reported, it reloads
     * from page 1 with pageNum, the participants and the list reset, removes uploaded photos from
     * the pending grid and hides whatever is no longer pending.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.sLastActivity = this;

        // for show uploading progress from background service
        List<UploadedImage> imageList = UploadedImage.getUploadedObjectNotRefreshByType(8);
        if (imageList != null && imageList.size() > 0) {
            if (MainApplication.isConnected) {
                allDiscussionBooking.clear();
                pageNum = 1;
                usersName = "";
                list.clear();
                getFirstValue();
            }
            // get all the images that is uploading on the gridview
            ArrayList<String> newList = new ArrayList<>();
            ArrayList<String> listTemp = new ArrayList<>();
            if (gvPhotoToSend.getAdapter() == null || gvPhotoToSend.getAdapter().getCount() == 0) {

            } else {
                for (int i = 0; i < gvPhotoToSend.getAdapter().getCount(); i++) {
                    newList.add(gvPhotoToSend.getAdapter().getItem(i).toString());
                }
            }

            // get all the image that already upload and save in db
            for (int i = 0; i < imageList.size(); i++) {
                // Only photo rows, those with isAudio "0", count as uploaded paths to remove from
                // the grid.
                if (imageList.get(i).getIsAudio().equals("0")) {
                    listTemp.add(imageList.get(i).getImagePath());
                }
            }
            // check if there is still more images than the one already save in db
            // so we know which images need to be remove from gvPhotoToSend
            if (newList.size() > 0 && listTemp.size() > 0) {
                newList.removeAll(listTemp);
                CustomerLocalPhotoViewAdapter imageItemUploadInsuranceAdapterList = new CustomerLocalPhotoViewAdapter(newList);
                gvPhotoToSend.setAdapter(imageItemUploadInsuranceAdapterList);
            }

            // for show uploading progress from service
            UploadedImage.deleteUploadedImagesNotRefreshByType(8, 1);
            List<UploadedImage> imageList2 = UploadedImage.getSpecificUploadedFilesByType(8, "1");
            if (imageList2 != null && imageList2.size() <= 0) {
                rl_audio_send_container.setVisibility(View.GONE);
            }
            if (newList.size() <= 0 && (imageList2 != null && imageList2.size() <= 0)) {
                HideLinearLayoutCommentToSend();
                restComment();
            }
        }

    }

    /**
     * Clears this activity's type 8 upload rows, so a later open does not show stale pending
     * uploads.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        UploadedImage.deleteUploadedImagesNotRefreshByType(8, 1);
    }
}
