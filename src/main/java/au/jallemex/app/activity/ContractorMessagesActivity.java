/*
 * Shows the logged-in contractor's message thread and lets them post text with up to four photos,
 * or a held-to-record voice note. History comes either as a serialized first page in the intent or
 * from paged server requests; each page is reversed and older pages are inserted at the top as the
 * user scrolls up. Sends with attachments go to UploadImageService, while plain text is posted
 * directly on a worker thread. A pending area mirrors what is in flight and becomes a retry row on
 * failure. Background work returns to the UI thread through MainApplication.sLastActivity.
 */
package au.jallemex.app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.DownloadAudioFileFromServer;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.UtilityPlayer;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.ContractorMessagesAdapter;
import au.jallemex.app.adapter.DiscussionImagesListAdapter;
import au.jallemex.app.adapter.ImageItemUploadInsuranceAdapter;
import au.jallemex.app.adapter.LocalPhotoViewAdapter;
import au.jallemex.app.annca.Annca;
import au.jallemex.app.annca.internal.configuration.AnncaConfiguration;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AddContractorDiscussion;
import au.jallemex.app.api.respone.AddReplyBookingDiscussion;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.api.respone.ContractorDiscussionResponse;
import au.jallemex.app.api.respone.DeleteDiscussionResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorDiscussion;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.dialog.CallCompanyDialog;
import au.jallemex.app.dialog.DialogDiscussionConfirmDelete;
import au.jallemex.app.dialog.General_dialog;
import au.jallemex.app.entities.AudioRecorder;
import au.jallemex.app.fontawesome.TextAwesome;
import au.jallemex.app.fontawesome.TextCustomeAwesome;
import au.jallemex.app.interfaces.DialogAction;
import au.jallemex.app.interfaces.DiscussionDeletable;
import au.jallemex.app.interfaces.IEndlessRecyclerView;
import au.jallemex.app.interfaces.ReplyDiscussionCallBack;
import au.jallemex.app.service.UploadImageService;
import au.jallemex.app.twilio.ClientActivity;
import au.jallemex.app.view.CircleTransform;
import au.jallemex.app.view.recordAudio.RecordVisualizerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;
import com.squareup.picasso.Picasso;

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

import okhttp3.FormBody;

import org.json.JSONArray;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

import rm.com.audiowave.AudioWaveView;
import rm.com.audiowave.OnProgressListener;
import rm.com.audiowave.OnSamplingListener;

/**
 * Serves as the delete, reply-refresh and dialog callback target for its adapter and dialogs. Only
 * the contractor-discussion overloads do work here; the booking overloads are empty.
 */
public class ContractorMessagesActivity extends BaseActivity implements DialogAction, DiscussionDeletable, ReplyDiscussionCallBack {

    public static boolean isRecording;
    /**
     * Set to true only after a text-only post succeeds. It is returned to the caller through
     * setResult under the "isDiscussionSend" extra, both there and in onResume.
     */
    public boolean isDiscussionSend = false;
    public ContractorMessagesAdapter contractorMessagesAdapter;
    public DiscussionImagesListAdapter discussionImagesListAdapter;
    public GridView gvPhotoToSend;
    public GridView gvPhotoToView;
    public EditText edComment;
    public TextView post;
    public TextView audioSendButton;
    public PulsatorLayout pulsator;
    public RelativeLayout rl_audio_send_container;
    public LinearLayout llNoData;
    public RecyclerView listDiscussion;
    /**
     * The list the thread adapter shows, oldest entry first. onPostFirstValue replaces it with a
     * new reversed instance, which is why the adapter is rebuilt there whenever the list has 15
     * items or fewer. Sends, failed sends and deletes append to it or remove from it before
     * notifying the adapter.
     */
    public ArrayList<ContractorDiscussion> ContractorDiscussionsList = new ArrayList<>();
    /**
     * Holds the page most recently received from the server, in the order it was used. Its size
     * decides whether scrolling up requests another page, and where the view scrolls back to after
     * older items are prepended.
     */
    ArrayList<ContractorDiscussion> ContractorDiscussionsListTemp = new ArrayList<>();
    /**
     * Paths of the photos attached to the message being composed. onActivityResult appends to it,
     * the post button rebuilds it from the photo grid, and sendContractorDiscussion reads it later
     * on a worker thread.
     */
    public ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Avatar paths of the conversation participants, backing the horizontal participants list. A
     * successful or failed send adds the current user's avatar when the list is still empty.
     */
    public ArrayList<String> list = new ArrayList<>();
    public TextView tvParticipantsNames;
    /**
     * Owns the current voice recording. getRecordingName is the file path used for test playback,
     * for drawing the waveform and for the upload.
     */
    public AudioRecorder mAudioRecorder;
    /**
     * When true, leaving with back restarts ContractorDashBoardNew in a cleared task instead of
     * only finishing this screen.
     */
    public boolean isFromUploadImageService = false;
    RecyclerView rvParticipants;
    LinearLayout llAddComments;
    ProgressBar pbLoad;
    ProgressBar pbLoadDiscussion;
    LinearLayout ll_loading_placeholders;
    TextView txtComment;
    LinearLayout llBubble;
    LinearLayout llHelperText;
    ShimmerFrameLayout mShimmerViewContainer;
    IconTextView taCallCompany;
    TextAwesome taRetry;
    TextAwesome taCanceled;
    TextCustomeAwesome tcaCamera;
    TextView tvCancelTest;
    TextView tvTestPlayTimer;
    TextCustomeAwesome tvPlayTest;
    TextView tv_audio_send_timer;
    AudioWaveView audio_wave_send;
    TextView tvUploadAudio;
    AudioWaveView testPlayVisualizer;
    Toolbar myToolbar;
    LinearLayout testView;
    RecordVisualizerView recordVisualizer;
    /**
     * Draft for text posts, replaced by a new object on each post. The retry button resends this
     * same object, and cancel replaces it with a blank message from the current user.
     */
    ContractorDiscussion contractorDiscussion = new ContractorDiscussion();
    /**
     * Comma-joined participant names built while a first page loads. onResume swaps in a new
     * builder before reloading, and onPostFirstValue before it builds the names, so names are not
     * appended a second time.
     */
    StringBuilder usersName = new StringBuilder();
    /**
     * Initial wave bytes. SetupWave overwrites this field with the full contents of the recorded
     * file before passing it to the test-play wave view.
     */
    byte[] soundBytes = {0, 0, 20, 25, 30, 35, 40, 35, 30, 40, 45, 30, 25, 20, 10, 10, 30, 40, 50, 55, 45, 50, 60, 40, 30, 20, 10, 0, 0, 40, 55, 50, 50, 30, 25, 20};
    /**
     * First page passed in the intent. When non-null, setFirstValue shows it without a network
     * request; onResume sets it to null to force a reload from the server.
     */
    private ContractorDiscussionResponse aContractorDiscussionResponse;
    /**
     * True while a finger is down on the mic button. The delayed helper-hide in stop checks it, so
     * the input row does not reappear while the user is pressing again.
     */
    private boolean isDownPress = false;
    /**
     * While true, the mic button ignores touches. sendContractorDiscussion sets it at the start of
     * its worker and clears it after either send path completes.
     */
    boolean uploadingAudio = false;
    LinearLayout llProgressBar;
    LinearLayout llRetry;
    LinearLayout llCommentToSend;
    MediaRecorder mr;
    ScheduledExecutorService playTimer;
    /**
     * Single-thread scheduler that runs recordTimerRunnable once per second, starting one second
     * after start(). It is shut down in stop.
     */
    ScheduledExecutorService recordTimer;
    String audioPath;
    /**
     * Seconds recorded so far, changed only on the UI thread by the timer. stop treats secs > 0 as
     * a take worth keeping and then resets it to 0; playback completion also resets it.
     */
    int secs = 0;
    private Handler handler;
    private UpdateTimerTaskRunnable mUpdateTimeTask;
    /**
     * Runs on the recordTimer thread but posts its work to the UI thread, so secs and
     * tvRecordTimer are only touched there.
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
                            // Formats minutes and seconds with two digits each. For example, secs
                            // 75 gives 75/60 = 1 and 75%60 = 15, so the timer shows "01:15".
                            String timerString = String.format(Locale.getDefault(), "%02d", secs / 60) + ":" + String.format(Locale.getDefault(), "%02d", secs % 60);
                            tvRecordTimer.setText(timerString);
                        }
                    });
                }
            } catch (Exception e) {
                // Catching here matters because a scheduleAtFixedRate task that throws has all
                // later runs suppressed, which would freeze the timer.
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    };
    int count = 0;
    boolean visualizerCompleted = false;
    private MediaPlayer mp;
    private Handler mHandler = new Handler();
    private UtilityPlayer utilityPlayer;
    /**
     * Guards UpdateTimerTaskRunnable from querying a released player. It is set to true before
     * every release and set to false only in setupMediaPlayer.
     */
    boolean mpIsReleased = true;
    private LinearLayout recordPanel;
    private TextView tvRecordTimer;
    /**
     * Toggles on each too-short press of the mic. The first quick tap shows the hold-to-record
     * helper, and a second tap within three seconds hides it again. The delayed thread in stop
     * resets it to true.
     */
    boolean isShowHelper = true;

    /**
     * The order of steps matters. Views are bound first, afterInject reads the intent extras, and
     * only then does afterViews start setFirstValue, which reads aContractorDiscussionResponse.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contractor_messages);

        pbLoad = findViewById(R.id.activity_contractor_discussion_pbLoad);
        pbLoadDiscussion = findViewById(R.id.activity_contractor_discussion_pbLoadDiscussion);
        listDiscussion = (RecyclerView) findViewById(R.id.list_discussion);
        rvParticipants = (RecyclerView) findViewById(R.id.activity_contractor_discussion_rvParticipants);
        tvParticipantsNames = (TextView) findViewById(R.id.activity_contractor_discussion_tvParticipantsNames);
        llAddComments = (LinearLayout) findViewById(R.id.llAddComments);
        llNoData = findViewById(R.id.ll_no_data);
        llCommentToSend = findViewById(R.id.ll_comment_to_send);
        txtComment = findViewById(R.id.txt_comment);
        llRetry = findViewById(R.id.ll_retry);
        llProgressBar = findViewById(R.id.ll_progressBar);
        gvPhotoToSend = (GridView) findViewById(R.id.gv_photo_to_send);
        taRetry = findViewById(R.id.ta_retry);
        taCanceled = findViewById(R.id.ta_canceled);
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        testView = findViewById(R.id.test_view);
        edComment = findViewById(R.id.ed_comment);
        tcaCamera = findViewById(R.id.tca_camera);
        gvPhotoToView = (GridView) findViewById(R.id.gv_photo_to_view);
        post = findViewById(R.id.post);
        testPlayVisualizer = findViewById(R.id.test_play_visualizer);
        tvCancelTest = findViewById(R.id.tv_cancel_test);
        tvPlayTest = findViewById(R.id.tv_play_test);
        tvTestPlayTimer = findViewById(R.id.tv_test_play_timer);
        tvUploadAudio = findViewById(R.id.tv_upload_audio);
        llBubble = (LinearLayout) findViewById(R.id.ll_bubble);
        llHelperText = (LinearLayout) findViewById(R.id.ll_helper_text);
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container);
        ll_loading_placeholders = findViewById(R.id.ll_loading_placeholders);
        rl_audio_send_container = findViewById(R.id.rl_audio_send_container);
        audio_wave_send = findViewById(R.id.audio_wave_send);
        tv_audio_send_timer = (TextView) findViewById(R.id.tv_audio_send_timer);
        pulsator = (PulsatorLayout) findViewById(R.id.pulsator);
        recordPanel = (LinearLayout) findViewById(R.id.record_panel);
        tvRecordTimer = (TextView) findViewById(R.id.tv_recording_timer);
        audioSendButton = findViewById(R.id.record_button);
        recordVisualizer = (RecordVisualizerView) findViewById(R.id.record_visualizer);
        utilityPlayer = new UtilityPlayer();
        // The recorder is given the record visualizer. The cancel and upload paths later clear its
        // temporary amplitudes through getVisualizer.
        mAudioRecorder = new AudioRecorder(recordVisualizer);
        afterInject();
        afterViews();
    }

    /**
     * If reading an extra throws, the fields keep their defaults of false and null. With a null
     * response, setFirstValue falls back to fetching page 1 from the server.
     */
    public void afterInject() {
        try {
            isFromUploadImageService = getIntent().getBooleanExtra("isFromUploadImageService", false);
            aContractorDiscussionResponse = (ContractorDiscussionResponse) getIntent().getSerializableExtra("Discussion");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void afterViews() {
        Utils.setHardwareAcceleratedON(getWindow());
        getCustomActionBar();
        HideLinearLayoutCommentToSend();
        // Finished upload rows for this user are cleared before the pending rows are read below.
        // That way only uploads still in progress refill the pending area.
        UploadedImage.deleteFinishedUploadedImagesButNotRefresh(MainApplication.getLoginUser().getUser_id());
        setFirstValue();

        rvParticipants.setHasFixedSize(true);
        LinearLayoutManager horizontalLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvParticipants.setLayoutManager(horizontalLinearLayoutManager);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listDiscussion.setHasFixedSize(true);
        listDiscussion.setLayoutManager(linearLayoutManager);
        // IEndlessRecyclerView calls onLoadMore with its page counter, and the next page is
        // requested only if the last page received had at least 15 entries. For example, if page 1
        // returns 15 items, page 2 is requested; if page 2 returns 7, no further request is made.
        listDiscussion.addOnScrollListener(new IEndlessRecyclerView(linearLayoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount, RecyclerView view) {
                if (ContractorDiscussionsListTemp.size() >= 15) {
                    pbLoad.setVisibility(View.VISIBLE);
                    getValue(current_page + 1);
                }
            }
        });
        tcaCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(edComment);
                // A grid with no adapter counts as zero photos. With 3 already attached the camera
                // still opens for a fourth, but at 4 the maximum-photo dialog appears instead.
                int count = gvPhotoToView != null && gvPhotoToView.getAdapter() != null ? gvPhotoToView.getAdapter().getCount() : 0;
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    if (count < 4)
                        requestForCameraPermission();
                    else {
                        Utils.showMaximumPhotoDialog(ContractorMessagesActivity.this, 4);
                    }
                } else {
                    MsgWrapper.MsgDeviceNotSupportCamera();
                }
            }
        });

        // Chooses between the send button and the mic. Non-blank text always shows send. Blank
        // text shows send only if photos are attached; otherwise it shows the mic and pulsator,
        // and a grid with no adapter counts as no photos.
        edComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The text is trimmed first, so whitespace-only input is treated as empty.
                if (!s.toString().trim().equalsIgnoreCase("")) {
                    post.setVisibility(View.VISIBLE);
                    audioSendButton.setVisibility(View.GONE);
                    pulsator.setVisibility(View.GONE);
                    gvPhotoToView.setVisibility(View.VISIBLE);
                } else {
                    if (gvPhotoToView.getAdapter() != null) {
                        if (gvPhotoToView.getAdapter().getCount() == 0) {
                            gvPhotoToView.setVisibility(View.GONE);
                            post.setVisibility(View.GONE);
                            audioSendButton.setVisibility(View.VISIBLE);
                            pulsator.setVisibility(View.VISIBLE);
                        } else {
                            post.setVisibility(View.VISIBLE);
                            pulsator.setVisibility(View.GONE);
                            audioSendButton.setVisibility(View.GONE);
                            tcaCamera.setVisibility(View.VISIBLE);
                        }
                    } else {
                        gvPhotoToView.setVisibility(View.GONE);
                        post.setVisibility(View.GONE);
                        audioSendButton.setVisibility(View.VISIBLE);
                        pulsator.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(edComment);
                // Nothing is sent when offline; the draft and the attached photos stay as they
                // are.
                if (MainApplication.isConnected) {
                    contractorDiscussion = new ContractorDiscussion();
                    contractorDiscussion.setAvatar(MainApplication.getLoginUser().getAvatar());
                    contractorDiscussion.setUsername(MainApplication.getLoginUser().getUsername());
                    contractorDiscussion.setContractor_id(MainApplication.getLoginUser().getUser_id());
                    // Blank text is stored as a single space. showInViewToSend later trims it to
                    // empty and hides the text bubble for a photo-only message.
                    if (edComment.getText().toString().trim().equalsIgnoreCase(""))
                        contractorDiscussion.setUser_message(" ");
                    else
                        contractorDiscussion.setUser_message(edComment.getText().toString());
                    contractorDiscussion.setCreated(new Date());
                    contractorDiscussion.setIsAudio("0");
                    imagePaths = new ArrayList<>();
                    imagePaths.clear();
                    // Copies the attached paths out of the grid adapter. This must happen before
                    // restAddComment swaps the grid to an empty adapter, which would leave nothing
                    // to copy.
                    if (gvPhotoToView.getAdapter() != null && gvPhotoToView.getAdapter().getCount() != 0)
                        for (int i = 0; i < gvPhotoToView.getAdapter().getCount(); i++) {
                            imagePaths.add(gvPhotoToView.getAdapter().getItem(i).toString());
                        }
                    // restAddComment resets the input row. showInViewToSend then shows the pending
                    // copy, and sendContractorDiscussion starts the network work on its own
                    // thread.
                    restAddComment();
                    showInViewToSend(contractorDiscussion);
                    sendContractorDiscussion(contractorDiscussion);
                } else
                    MsgWrapper.MsgNoInternetConnection();
            }
        });

        // Resends the same draft object. imagePaths still holds the last attachments unless cancel
        // has cleared them.
        taRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApplication.isConnected) {
                    ContractorDiscussionsList.remove(contractorDiscussion);
                    if (contractorMessagesAdapter != null)
                        contractorMessagesAdapter.notifyDataSetChanged();
                    showInViewToSend(contractorDiscussion);
                    sendContractorDiscussion(contractorDiscussion);
                } else
                    MsgWrapper.MsgInternetIsOffline();
            }
        });

        // Drops the pending attachments and resets the draft to a blank message from the current
        // user, then hides the pending area. Nothing is sent to the server.
        taCanceled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imagePaths != null) {
                    imagePaths.clear();
                }
                contractorDiscussion = new ContractorDiscussion();
                contractorDiscussion.setAvatar(MainApplication.getLoginUser().getAvatar());
                contractorDiscussion.setUsername(MainApplication.getLoginUser().getUsername());
                contractorDiscussion.setContractor_id(MainApplication.getLoginUser().getUser_id());
                contractorDiscussion.setUser_message("");
                contractorDiscussion.setCreated(new Date());
                HideLinearLayoutCommentToSend();
            }
        });

        // Touches are ignored while uploadingAudio is set or the device is offline. On DOWN, if
        // permissions are missing they are requested with code 7 and the button is disabled until
        // onRequestPermissionsResult re-enables it. On UP or CANCEL, stop runs only when
        // permissions are held, so a press that never started a recording does not stop one.
        audioSendButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.hideMyKeyboard(audioSendButton);
                if (!uploadingAudio && MainApplication.isConnected) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isDownPress = true;
                        // Below Android M, permissions are granted at install, so recording starts
                        // immediately.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String[] PERMISSIONS = {
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            };
                            if (!CheckAndRequestPermission.hasPermissions(ContractorMessagesActivity.this, PERMISSIONS)) {
                                ActivityCompat.requestPermissions(ContractorMessagesActivity.this, PERMISSIONS, 7);
                                audioSendButton.setEnabled(false);
                            } else {
                                doGrantedProcess();
                            }
                        } else {
                            doGrantedProcess();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        isDownPress = false;
                        String[] rec = {
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        };
                        if (CheckAndRequestPermission.hasPermissions(ContractorMessagesActivity.this, rec)) {
                            stop();
                        }
                    }
                    // The event is passed on to the view's own handling. Returning true consumes
                    // every event, including those ignored while uploading or offline.
                    v.onTouchEvent(event);
                }
                return true;
            }
        });

        // This player is replaced by setupMediaPlayer after each kept recording. The cancel and
        // upload buttons release it and set it to null.
        mp = new MediaPlayer();
        handler = new Handler();

        // Toggles between pause and play. Each start schedules progress updates again, and the
        // completion listener resets secs and shows the full duration as the timer text.
        tvPlayTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mp.isPlaying()) {
                    mp.pause();
                    tvPlayTest.setText(getResources().getString(R.string.ic_play));
                } else {
                    visualizerCompleted = false;
                    mp.start();
                    tvPlayTest.setText(getResources().getString(R.string.ic_pause));
                    updateProgressBar();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            secs = 0;
                            resetTestVisualizer();

                            String timer = "" + utilityPlayer.milliSecondsToTimer(mp.getDuration());
                            tvTestPlayTimer.setText(timer);
                            tvPlayTest.setText(getResources().getString(R.string.ic_play));

                        }
                    });
                }
            }
        });

        // Discards the take. Progress updates are removed and mpIsReleased is set before the
        // player is released, so a pending update task cannot query a released player.
        tvCancelTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAudioRecorder != null)
                    mAudioRecorder.deleteRecording();
                handler.removeCallbacks(mUpdateTimeTask);
                mpIsReleased = true;
                mp.stop();
                mp.release();
                mp = null;
                playTimer = null;
                testView.setVisibility(View.GONE);
                llAddComments.setVisibility(View.VISIBLE);
                tvPlayTest.setText(getResources().getString(R.string.ic_play));
                resetTestVisualizer();

                mAudioRecorder.getVisualizer().getTempAmplitudes().clear();
                audioSendButton.setText(R.string.ic_mic);
            }
        });

        // Tears down the test player the same way as cancel, but keeps the recording file. It then
        // builds an audio discussion, isAudio "1", whose audio file is the recorder's path, and
        // shows and sends it.
        tvUploadAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(mUpdateTimeTask);
                mpIsReleased = true;
                mp.stop();
                mp.release();
                mp = null;
                playTimer = null;
                testView.setVisibility(View.GONE);
                llAddComments.setVisibility(View.VISIBLE);
                tvPlayTest.setText(getResources().getString(R.string.ic_play));
                resetTestVisualizer();
                mAudioRecorder.getVisualizer().getTempAmplitudes().clear();
                ContractorDiscussion aContractorDiscussion = new ContractorDiscussion();
                aContractorDiscussion.setIsAudio("1");
                aContractorDiscussion.setUser_id(MainApplication.getLoginUser().getUser_id());
                aContractorDiscussion.setCreated(new Date());
                aContractorDiscussion.setUploading(true);
                aContractorDiscussion.setAudioFile(mAudioRecorder.getRecordingName());
                showInViewToSend(aContractorDiscussion);
                sendContractorDiscussion(aContractorDiscussion);
            }
        });

        // Restores uploads still running from an earlier visit. Rows flagged "1" are audio and
        // rows flagged "0" are images. Pending images fill the pending grid with the text bubble
        // hidden, and pending audio shows the audio container.
        List<au.jallemex.app.db.table.UploadedImage> audioUploadingList = UploadedImage.getSpecificUploadedFiles(MainApplication.getLoginUser().getUser_id(), "1");
        List<au.jallemex.app.db.table.UploadedImage> imagesUploadingList = UploadedImage.getSpecificUploadedFiles(MainApplication.getLoginUser().getUser_id(), "0");
        if (imagesUploadingList != null && imagesUploadingList.size() > 0) {
            ArrayList<String> imageListTemp = new ArrayList<>();
            for (au.jallemex.app.db.table.UploadedImage aImage : imagesUploadingList) {
                imageListTemp.add(aImage.getImagePath());
            }
            ShowLinearLayoutCommentToSend();
            LocalPhotoViewAdapter localPhotoViewAdapter = new LocalPhotoViewAdapter(imageListTemp);
            gvPhotoToSend.setAdapter(localPhotoViewAdapter);
            llBubble.setVisibility(View.GONE);
        }
        if (audioUploadingList != null && audioUploadingList.size() > 0) {
            ShowLinearLayoutCommentToSend();
            rl_audio_send_container.setVisibility(View.VISIBLE);
        }
    }

    private void doGrantedProcess() {
        start();
    }

    /**
     * Fire-and-forget request on its own thread; failures are only printed. It runs on every page
     * load.
     */
    public void markAllContractorCommentsAsSeen() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    RequestWrapper.markAllContractorCommentsAsSeen();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Merges the photos already shown in the pending grid with imagePaths, so several in-flight
     * sends accumulate. For example, a grid showing [a.jpg] plus imagePaths [b.jpg] becomes
     * [a.jpg, b.jpg]. The text bubble is hidden for blank text.
     */
    public void showInViewToSend(ContractorDiscussion temp) {
        ShowLinearLayoutCommentToSend();
        txtComment.setText(temp.getUser_message());
        ArrayList<String> imagePathTemp = new ArrayList<>();
        if (gvPhotoToSend != null && gvPhotoToSend.getAdapter() != null && gvPhotoToSend.getAdapter().getCount() != 0)
            for (int i = 0; i < gvPhotoToSend.getAdapter().getCount(); i++) {
                imagePathTemp.add(gvPhotoToSend.getAdapter().getItem(i).toString());
            }
        imagePathTemp.addAll(imagePaths);
        LocalPhotoViewAdapter localPhotoViewAdapter = new LocalPhotoViewAdapter(imagePathTemp);
        gvPhotoToSend.setAdapter(localPhotoViewAdapter);
        // A null message keeps the bubble visible; audio messages have no text and hide it again
        // in the branch below.
        if (temp.getUser_message() != null && temp.getUser_message().trim().equalsIgnoreCase(""))
            llBubble.setVisibility(View.GONE);
        else
            llBubble.setVisibility(View.VISIBLE);

        // Both callers set isAudio first, to "0" for text and "1" for voice. This branch reads the
        // whole recording into memory to draw its wave and shows its length.
        if (temp.getIsAudio().equals("1")) {
            llBubble.setVisibility(View.GONE);
            rl_audio_send_container.setVisibility(View.VISIBLE);

            byte[] mDrawSoundBytes = null;
            try (InputStream soundStream = this.getContentResolver().openInputStream(Uri.fromFile(new File(mAudioRecorder.getRecordingName())))) {
                mDrawSoundBytes = this.toByteArray(soundStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            tv_audio_send_timer.setText(String.format("%s", utilityPlayer.milliSecondsToTimer(mAudioRecorder.getAudioLength(mAudioRecorder.getRecordingName()))));
            if (mDrawSoundBytes != null)
                audio_wave_send.setRawData(
                        mDrawSoundBytes
                );
        }
    }

    /**
     * Runs on a new thread. If the item is audio or photos are attached, everything is handed to
     * UploadImageService and this method does not wait for the result. Otherwise the text is
     * posted synchronously, and the result drives either the retry row or the thread refresh.
     */
    public void sendContractorDiscussion(final ContractorDiscussion temp) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    uploadingAudio = true;
                    // imagePaths is the shared field read at run time, not a copy taken when the
                    // method was called.
                    if ((temp.getIsAudio() != null && temp.getIsAudio().equals("1")) || (imagePaths != null && imagePaths.size() > 0)) {
                        Intent i = new Intent(MainApplication.sLastActivity, UploadImageService.class);
                        i.putExtra("discussion", temp);
                        i.putExtra("contractorID", MainApplication.getLoginUser().getUser_id());
                        i.putExtra("type", "contractorDiscussion");
                        if (temp.getIsAudio() != null && temp.getIsAudio().equals("1"))
                            i.putExtra("audioPath", mAudioRecorder.getRecordingName());
                        ArrayList<String> imagesTemp = new ArrayList<>();
                        if (imagePaths != null)
                            if (imagePaths.size() > 0)
                                imagesTemp.addAll(imagePaths);
                        // The service gets its own copy of the paths, so later changes to
                        // imagePaths do not reach it.
                        i.putExtra("imagePaths", imagesTemp);
                        i.putExtra("UploadImageLocation", 5);
                        MainApplication.sLastActivity.startService(i);
                    } else {
                        AddContractorDiscussion addContractorDiscussion = RequestWrapper.addContractorDiscussion(temp, new JSONArray(), null);
                        if (addContractorDiscussion != null && addContractorDiscussion.getAuthrezed())
                            switch (addContractorDiscussion.getType()) {
                                case error:
                                    // Passes an empty image list, so the retry row removes no
                                    // photos from the pending grid. -3 is the same request number
                                    // used in the catch below.
                                    ShowLinearLayoutRetryCommentToSend(temp, new ArrayList<String>(), MainApplication.getLoginUser().getUser_id(), -3);
                                    break;
                                case success:
                                    try {
                                        if (temp.getIsAudio().equals("1")) {
                                            mAudioRecorder.deleteRecording();
                                        }
                                        // The list is changed inside the posted UI task, right
                                        // before the adapter is notified.
                                        final ContractorDiscussion sentDiscussion = addContractorDiscussion.getContractorDiscussion();
                                        if (MainApplication.sLastActivity != null)
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    try {
                                                        ContractorDiscussionsList.add(sentDiscussion);
                                                        // When the thread had no participants yet, the
                                                        // current user's own avatar and name are shown.
                                                        if (list.size() == 0) {
                                                            list.add(MainApplication.getLoginUser().getAvatar());
                                                            discussionImagesListAdapter.notifyDataSetChanged();
                                                            tvParticipantsNames.setText(MainApplication.getLoginUser().getUsername());
                                                        }

                                                        if (!ContractorDiscussionsList.isEmpty()) {
                                                            listDiscussion.setVisibility(View.VISIBLE);
                                                            llNoData.setVisibility(View.GONE);
                                                            contractorMessagesAdapter.notifyDataSetChanged();
                                                            listDiscussion.smoothScrollToPosition(contractorMessagesAdapter.getItemCount());
                                                        } else {
                                                            listDiscussion.setVisibility(View.GONE);
                                                            llNoData.setVisibility(View.VISIBLE);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        // After a successful post the pending area is hidden and
                                        // RESULT_OK is set with isDiscussionSend true for the
                                        // calling screen.
                                        isDiscussionSend = true;
                                        HideLinearLayoutCommentToSend();
                                        Intent hello = new Intent();
                                        hello.putExtra("isDiscussionSend", isDiscussionSend);
                                        ContractorMessagesActivity.this.setResult(Activity.RESULT_OK, hello);
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                        else {
                            MsgWrapper.MsgWrongFromServer();
                            ShowLinearLayoutRetryCommentToSend(temp, new ArrayList<String>(), MainApplication.getLoginUser().getUser_id(), -3);
                        }
                    }
                    uploadingAudio = false;
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    uploadingAudio = false;
                    // Any exception, including a failure to start the service, turns the item into
                    // a retry row for the current user.
                    ShowLinearLayoutRetryCommentToSend(temp, new ArrayList<String>(), MainApplication.getLoginUser().getUser_id(), -3);
                }
            }
        }).start();
    }

    /**
     * Safe to call from worker threads because the change is posted to the UI thread. It hides the
     * pending container and the retry controls.
     */
    public void HideLinearLayoutCommentToSend() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        llCommentToSend.setVisibility(View.GONE);
                        llProgressBar.setVisibility(View.VISIBLE);
                        llRetry.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            });
    }

    /**
     * Shows the pending container with its progress indicator and hides the retry controls, posted
     * to the UI thread.
     */
    public void ShowLinearLayoutCommentToSend() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        llCommentToSend.setVisibility(View.VISIBLE);
                        llProgressBar.setVisibility(View.VISIBLE);
                        llRetry.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    public void ShowLinearLayoutRetryCommentToSend(final ContractorDiscussion tempDiscussionObject, final ArrayList<String> tempImageList, final int tempContractorID, final int tempRequestNumber) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (tempDiscussionObject != null) {
                            tempDiscussionObject.setRequestSend(false);
                            tempDiscussionObject.setTempImageList(tempImageList);
                            ArrayList<ContractorDiscussion.ContractorDiscussionImageResultObject> imageResultObjects = new ArrayList<>();
                            if (tempImageList != null && tempImageList.size() > 0)
                                for (int i = 0; i < tempImageList.size(); i++) {
                                    ContractorDiscussion.ContractorDiscussionImageResultObject imageResultObject = new ContractorDiscussion.ContractorDiscussionImageResultObject();
                                    imageResultObject.setThumbnail_path("file://" + tempImageList.get(i));
                                    imageResultObject.setLargeImg_path("file://" + tempImageList.get(i));
                                    imageResultObjects.add(imageResultObject);
                                }
                            tempDiscussionObject.setImages(imageResultObjects);
                            ContractorDiscussionsList.add(tempDiscussionObject);
                            if (list.size() == 0) {
                                list.add(MainApplication.getLoginUser().getAvatar());
                                if (discussionImagesListAdapter != null)
                                    discussionImagesListAdapter.notifyDataSetChanged();
                                tvParticipantsNames.setText(MainApplication.getLoginUser().getUsername());
                            }

                            if (!ContractorDiscussionsList.isEmpty()) {
                                listDiscussion.setVisibility(View.VISIBLE);
                                llNoData.setVisibility(View.GONE);
                                if (contractorMessagesAdapter != null)
                                    contractorMessagesAdapter.notifyDataSetChanged();
                                if (listDiscussion != null && contractorMessagesAdapter != null)
                                    listDiscussion.smoothScrollToPosition(contractorMessagesAdapter.getItemCount());
                            } else {
                                listDiscussion.setVisibility(View.GONE);
                                llNoData.setVisibility(View.VISIBLE);
                            }


                            ArrayList<String> imagePathTemp = new ArrayList<>();
                            if (gvPhotoToSend.getAdapter() != null && gvPhotoToSend.getAdapter().getCount() != 0)
                                for (int i = 0; i < gvPhotoToSend.getAdapter().getCount(); i++) {
                                    imagePathTemp.add(gvPhotoToSend.getAdapter().getItem(i).toString());
                                }
                            // Only the failed item's photos are removed. With a pending grid of
                            // [a, b] and a failed list of [a], the grid keeps [b] and the area
                            // stays open.
                            if (imagePathTemp.size() > 0) {
                                if (tempImageList != null && tempImageList.size() > 0) {
                                    imagePathTemp.removeAll(tempImageList);
                                    LocalPhotoViewAdapter localPhotoViewAdapter = new LocalPhotoViewAdapter(imagePathTemp);
                                    gvPhotoToSend.setAdapter(localPhotoViewAdapter);
                                }
                            }
                            // Drops the upload rows stored for this contractor under the given
                            // request number before counting the audio rows that remain.
                            UploadedImage.deleteUploadedImagesByObjectID(tempContractorID, tempRequestNumber);

                            List<UploadedImage> audioUploadingList = UploadedImage.getSpecificUploadedFiles(tempContractorID, "1");
                            if (audioUploadingList != null) {
                                if (audioUploadingList.size() <= 0) {
                                    rl_audio_send_container.setVisibility(View.GONE);
                                }
                            }
                            // Clears the input only when neither pending photos nor pending audio
                            // rows are left.
                            if (imagePathTemp.size() <= 0) {
                                if (audioUploadingList != null) {
                                    if (audioUploadingList.size() <= 0) {
                                        HideLinearLayoutCommentToSend();
                                        restComment();
                                        if (tempDiscussionObject.getIsAudio().equals("1"))
                                            rl_audio_send_container.setVisibility(View.GONE);
                                    }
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
     * Sets the toolbar as the action bar and fills in the company name and logo. Picasso draws the
     * logo as a circle and uses the avatar drawable both while loading and on error.
     */
    private void getCustomActionBar() {
        setSupportActionBar(myToolbar);
        taCallCompany = (IconTextView) findViewById(R.id.ta_call_company);
        ImageView imCompanyLogo = (ImageView) findViewById(R.id.im_company_logo);
        TextView tvCompanyName = (TextView) findViewById(R.id.tv_company_name);
        TextView taMenu = findViewById(R.id.ta_menu);
        try {
            // Selecting the TextView lets a marquee-ellipsized company name scroll.
            tvCompanyName.setSelected(true);
            tvCompanyName.setText(MainApplication.getLoginUser().getCompany_trading_name());
            Picasso.get()
                    .load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, MainApplication.getLoginUser().getCompany_logo()))
                    .placeholder(R.drawable.ic_user_avatar)
                    .error(R.drawable.ic_user_avatar)
                    .transform(new CircleTransform())
                    .into(imCompanyLogo);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // On Android M and above the call options open only once call and microphone permissions
        // are held; otherwise those permissions are requested.
        taCallCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!CheckAndRequestPermission.hasCallAndMicPermission(ContractorMessagesActivity.this))
                            CheckAndRequestPermission.requestCallAndMicPermission(ContractorMessagesActivity.this);
                        else
                            showCallOptionDialog();
                    } else
                        showCallOptionDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
        // The menu icon acts as back, which also releases players and may restart the dashboard.
        if (taMenu != null)
            taMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
    }

    /**
     * With is_use_twilio_account true, a dialog offers an in-app call through ClientActivity or a
     * regular dial. Without it, the regular dial is used directly. Every branch falls back to
     * CallCompanyDialog when getTwilio_number is null or empty.
     */
    private void showCallOptionDialog() {
        // The flag is a Boolean, so null counts as false.
        if (MainApplication.getLoginUser().is_use_twilio_account() != null && MainApplication.getLoginUser().is_use_twilio_account()) {
            new AlertDialog.Builder(ContractorMessagesActivity.this)
                    .setMessage(getString(R.string.how_to_call))
                    .setPositiveButton(getString(R.string.twilio_call), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (MainApplication.getLoginUser().getTwilio_number() != null && !MainApplication.getLoginUser().getTwilio_number().equalsIgnoreCase("")) {
                                    Intent intent2 = new Intent(ContractorMessagesActivity.this, ClientActivity.class);
                                    intent2.putExtra("call_place", 0);
                                    intent2.putExtra("phoneNumber", MainApplication.getLoginUser().getTwilio_number());
                                    intent2.putExtra("callee_contact_id", 1);
                                    intent2.putExtra("customer_Name", MainApplication.getLoginUser().getCompany_name());
                                    intent2.putExtra("customer_avatar", MainApplication.getLoginUser().getCompany_logo());
                                    intent2.putExtra("item_id", 0);
                                    intent2.putExtra("item_type", "office");
                                    startActivity(intent2);
                                } else {
                                    CallCompanyDialog dialog1 = CallCompanyDialog.getInstance(ContractorMessagesActivity.this, "twilio");
                                    dialog1.show(getSupportFragmentManager(), "CALLCOMPANY");
                                }
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.regular_call), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                TelephonyManager telephonyManager = (TelephonyManager) MainApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                                if (telephonyManager != null) {
                                    int phoneType = telephonyManager.getPhoneType();
                                    switch (phoneType) {
                                        // Devices with no telephony radio get a not-supported
                                        // message instead of the dialer.
                                        case (TelephonyManager.PHONE_TYPE_NONE):
                                            MsgWrapper.MsgDeviceNotSupportCall();
                                            break;
                                        default:
                                            if (MainApplication.getLoginUser().getTwilio_number() != null && !MainApplication.getLoginUser().getTwilio_number().equalsIgnoreCase("")) {
                                                // ACTION_DIAL only opens the dialer with the number
                                                // filled in; the user still places the call.
                                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + MainApplication.getLoginUser().getTwilio_number()));
                                                startActivity(intent);
                                            } else {
                                                CallCompanyDialog dialog1 = CallCompanyDialog.getInstance(ContractorMessagesActivity.this, "regular");
                                                dialog1.show(getSupportFragmentManager(), "CALLCOMPANY");
                                            }
                                    }
                                }
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    })
                    .create().show();
        } else {
            if (MainApplication.getLoginUser().getTwilio_number() != null && !MainApplication.getLoginUser().getTwilio_number().equalsIgnoreCase("")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + MainApplication.getLoginUser().getTwilio_number()));
                startActivity(intent);
            } else {
                CallCompanyDialog dialog1 = CallCompanyDialog.getInstance(ContractorMessagesActivity.this, "regular");
                dialog1.show(getSupportFragmentManager(), "CALLCOMPANY");
            }
        }
    }

    /**
     * Code 7 comes from the mic button. It only re-enables the button, so a grant does not start
     * recording and the user must press again. For code 8, a grant opens the camera. For codes 2
     * and 10, a grant refreshes the thread or shows the call dialog. When a denial was marked
     * never-ask, a settings dialog explains the missing access.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(ContractorMessagesActivity.this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_storage_access_click_on_setting));
                    }
                } else {
                    contractorMessagesAdapter.notifyDataSetChanged();
                }
                break;
            case 10: {
                if (!CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    // Posting to the toolbar defers the dialog to a later UI pass, and isFinishing
                    // keeps it from being shown while the activity is closing.
                    myToolbar.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                CallCompanyDialog dialog = new CallCompanyDialog();
                                if (!isFinishing())
                                    dialog.show(getSupportFragmentManager(), "CALLCOMPANY");
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    });
                } else {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(ContractorMessagesActivity.this, getString(R.string.msgWrapper_grant_call_phone_and_microphone_access_click_on_setting));
                    }
                }
            }
            break;
            case 7: {
                audioSendButton.setEnabled(true);
                if (CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(ContractorMessagesActivity.this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_microphone_access_click_on_setting));
                    }
                }
            }
            break;
            case 8: {
                if (CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(ContractorMessagesActivity.this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_camera_and_storage_access_click_on_setting));
                    }
                } else {
                    launch();
                }
            }
            break;
        }
    }

    /**
     * Runs on the UI thread. It hides the loading placeholders, builds the participant avatars and
     * names, reverses the received page and scrolls to its last item, in place of what an earlier
     * load of page 1 showed. A null or unauthorized
     * response only hides the placeholders.
     */
    public void onPostFirstValue(final ContractorDiscussionResponse aContractorDiscussionResponse) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        mShimmerViewContainer.useDefaults();
                        ll_loading_placeholders.setVisibility(View.GONE);
                        ContractorDiscussionsListTemp.clear();
                        if (aContractorDiscussionResponse != null)
                            if (aContractorDiscussionResponse.getAuthrezed()) {
                                // Page 1 replaces what an earlier load of it showed, as onCreate's
                                // and onResume's loads may both land.
                                list.clear();
                                usersName = new StringBuilder();
                                ContractorDiscussionsList.clear();
                                // Names are joined with ", ". For example, users "Ann" and "Bo"
                                // produce "Ann, Bo". A null first name appends nothing, but later
                                // names are appended unchecked.
                                for (int i = 0; i < aContractorDiscussionResponse.getConversation_users().size(); i++) {
                                    list.add(aContractorDiscussionResponse.getConversation_users().get(i).getAvatar());
                                    if (usersName != null)
                                        if (usersName != null && usersName.length() > 0) {
                                            usersName.append(", ");
                                            usersName.append(aContractorDiscussionResponse.getConversation_users().get(i).getUsername());
                                        } else if (aContractorDiscussionResponse.getConversation_users().get(i).getUsername() != null)
                                            usersName.append(aContractorDiscussionResponse.getConversation_users().get(i).getUsername());
                                        else
                                            usersName.append("");
                                }
                                tvParticipantsNames.setText(usersName);
                                discussionImagesListAdapter = new DiscussionImagesListAdapter(list, ContractorMessagesActivity.this);
                                rvParticipants.setAdapter(discussionImagesListAdapter);

                                ContractorDiscussionsListTemp = aContractorDiscussionResponse.getContractorDiscussions();
                                ContractorDiscussionsList.addAll(ContractorDiscussionsListTemp);
                                // reverseList returns a new list, so the item the server sent
                                // first ends up last, which is where the initial scroll lands.
                                ContractorDiscussionsList = reverseList(ContractorDiscussionsList);
                                // Above 15 items, an existing adapter is only notified. Otherwise
                                // a new adapter is bound to the new list instance.
                                if (ContractorDiscussionsList.size() > 15) {
                                    if (contractorMessagesAdapter != null)
                                        contractorMessagesAdapter.notifyDataSetChanged();
                                } else {
                                    contractorMessagesAdapter = new ContractorMessagesAdapter(ContractorMessagesActivity.this, ContractorDiscussionsList);
                                    listDiscussion.setAdapter(contractorMessagesAdapter);
                                }


                                if (ContractorDiscussionsList != null && ContractorDiscussionsList.size() != 0) {
                                    llNoData.setVisibility(View.GONE);
                                    listDiscussion.setVisibility(View.VISIBLE);
                                    listDiscussion.getLayoutManager().scrollToPosition(ContractorDiscussionsList.size() - 1);
                                } else {
                                    llNoData.setVisibility(View.VISIBLE);
                                    listDiscussion.setVisibility(View.GONE);
                                }

                            }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Runs on its own thread. A response from the intent is shown without a request. Otherwise,
     * when online, the shimmer placeholders are shown, page 1 is fetched synchronously and the
     * result is passed to onPostFirstValue. Offline, only a message is shown.
     */
    public void setFirstValue() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    markAllContractorCommentsAsSeen();
                    if (aContractorDiscussionResponse != null)
                        onPostFirstValue(aContractorDiscussionResponse);
                    else if (MainApplication.isConnected) {
                        if (MainApplication.sLastActivity != null)
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The views may not be bound yet, so the shimmer is
                                        // skipped when either is null.
                                        if (mShimmerViewContainer == null || ll_loading_placeholders == null)
                                            return;
                                        mShimmerViewContainer.startShimmerAnimation();
                                        ll_loading_placeholders.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        ContractorDiscussionResponse aContractorDiscussionResponse = RequestWrapper.getAllContractorDiscussionsByPageNumber(1);
                        onPostFirstValue(aContractorDiscussionResponse);
                    } else
                        MsgWrapper.MsgNoInternetConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Loads a page on a worker thread; onLoadMore asks for current_page + 1. Page 1 also rebuilds
     * the participant names and avatars. Each page is reversed and inserted at index 0, so older
     * messages sit above the ones already shown.
     */
    public void getValue(final int page) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    markAllContractorCommentsAsSeen();
                    if (MainApplication.isConnected) {
                        // Cleared before the request, so during the call onLoadMore sees a size
                        // below 15 and does not queue another page.
                        ContractorDiscussionsListTemp.clear();
                        final ContractorDiscussionResponse aContractorDiscussionResponse = RequestWrapper.getAllContractorDiscussionsByPageNumber(page);
                        if (aContractorDiscussionResponse != null && aContractorDiscussionResponse.getAuthrezed()) {
                            if (page == 1) {
                                for (int i = 0; i < aContractorDiscussionResponse.getConversation_users().size(); i++) {
                                    list.add(aContractorDiscussionResponse.getConversation_users().get(i).getAvatar());
                                    if (usersName != null)
                                        if (usersName != null && usersName.length() > 0) {
                                            usersName.append(", ");
                                            usersName.append(aContractorDiscussionResponse.getConversation_users().get(i).getUsername());
                                        } else if (aContractorDiscussionResponse.getConversation_users().get(i).getUsername() != null)
                                            usersName.append(aContractorDiscussionResponse.getConversation_users().get(i).getUsername());
                                        else
                                            usersName.append("");
                                }
                                if (MainApplication.sLastActivity != null)
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                tvParticipantsNames.setText(usersName);
                                                discussionImagesListAdapter = new DiscussionImagesListAdapter(list, ContractorMessagesActivity.this);
                                                rvParticipants.setAdapter(discussionImagesListAdapter);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                            }
                            ContractorDiscussionsListTemp = aContractorDiscussionResponse.getContractorDiscussions();
                            ContractorDiscussionsListTemp = reverseList(ContractorDiscussionsListTemp);
                            // For example, with 15 messages shown and page 2 returning 15 older
                            // ones, the list grows to 30 with the new items at positions 0 to 14.
                            final ArrayList<ContractorDiscussion> olderPage = ContractorDiscussionsListTemp;
                            if (MainApplication.sLastActivity != null)
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ContractorDiscussionsList.addAll(0, olderPage);
                                            if (ContractorDiscussionsList.size() > 15) {
                                                contractorMessagesAdapter.notifyDataSetChanged();
                                            } else {
                                                contractorMessagesAdapter = new ContractorMessagesAdapter(ContractorMessagesActivity.this, ContractorDiscussionsList);
                                                listDiscussion.setAdapter(contractorMessagesAdapter);
                                            }
                                            if (ContractorDiscussionsList != null && ContractorDiscussionsList.size() != 0) {
                                                llNoData.setVisibility(View.GONE);
                                                listDiscussion.setVisibility(View.VISIBLE);
                                                // Scrolling to the size of the new page keeps the
                                                // previously top message in view, position 15 in the
                                                // example above. The scroll is posted so it runs
                                                // after the adapter change is laid out.
                                                if (ContractorDiscussionsListTemp != null && ContractorDiscussionsListTemp.size() > 0)
                                                    listDiscussion.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (contractorMessagesAdapter != null)
                                                                listDiscussion.getLayoutManager().scrollToPosition(ContractorDiscussionsListTemp.size());
                                                        }
                                                    });
                                                else
                                                    listDiscussion.getLayoutManager().scrollToPosition(0);
                                            } else {
                                                llNoData.setVisibility(View.VISIBLE);
                                                listDiscussion.setVisibility(View.GONE);
                                            }
                                            // The loading indicator turned on by onLoadMore is
                                            // hidden after a successful page.
                                            pbLoad.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                        } else
                            hideLoadMore(true);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                        hideLoadMore(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void hideLoadMore(final boolean showError) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pbLoad.setVisibility(View.GONE);
                if (showError)
                    showServerError();
            }
        });
    }

    /**
     * Shows General_dialog with an error title and a try-again-later message passed through its
     * arguments bundle.
     */
    private void showServerError() {
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isError", true);
            bundle.putString("type", getString(R.string.Error));
            bundle.putString("message", getString(R.string.try_again_later));

            General_dialog aDialog = new General_dialog();
            aDialog.show(getSupportFragmentManager(), "isError");
            aDialog.setArguments(bundle);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * DialogAction callback; closing the dialog finishes this screen.
     */
    @Override
    public void okLister() {
        finish();
    }

    /**
     * Called by the delete confirmation dialog with the item to remove.
     */
    @Override
    public void Delete(ContractorDiscussion Discussion, DialogDiscussionConfirmDelete dialog) {
        deleteDiscussion(Discussion, dialog);
    }

    /**
     * Restores the dialog's OK button and hides its spinner. The finally block dismisses the
     * dialog even if updating those views throws.
     */
    private void dismissRingProgress(final DialogDiscussionConfirmDelete dialog) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (dialog != null) {
                            dialog.tvOk.setVisibility(View.VISIBLE);
                            dialog.pb_confirm.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (dialog != null)
                            dialog.dismiss();
                    }
                }
            });
    }

    /**
     * Shows the dialog's ring progress on the calling thread, then posts type and discussion_id on
     * a worker thread. On success it removes the item and, for audio, its local file. Otherwise it
     * shows an error. The dialog is always dismissed.
     */
    public void deleteDiscussion(final ContractorDiscussion contractorDiscussion, final DialogDiscussionConfirmDelete dialog) {
        MsgWrapper.showRingProgress(dialog.pb_confirm, dialog.tvOk);
        new Thread(new Runnable() {
            public void run() {
                try {
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("type", "" + Utils.DiscussionType.contractor);
                    builder.add("discussion_id", contractorDiscussion.getDiscussion_id() + "");
                    DeleteDiscussionResponse deleteDiscussionResponse = RequestWrapper.deleteDiscussion(builder);
                    if (deleteDiscussionResponse != null && deleteDiscussionResponse.getAuthrezed() && deleteDiscussionResponse.getResult()) {
                        ((ContractorMessagesAdapter) listDiscussion.getAdapter()).prevPosition = -1;
                        deleteFromTheList(contractorDiscussion);
                        if (contractorDiscussion.getIsAudio().equals("1"))
                            deleteFromFolder(contractorDiscussion);
                    } else
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.failed_to_delete_comment));

                    dismissRingProgress(dialog);
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissRingProgress(dialog);
                }
            }
        }).start();
    }

    public void deleteFromFolder(final ContractorDiscussion contractorDiscussion) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Keeps only the text after the last "/". For example, "dir/sub/note1"
                        // becomes "note1", which is then deleted from this user's audio folder.
                        String audioFileName = contractorDiscussion.getAudioFile().substring(contractorDiscussion.getAudioFile().lastIndexOf("/") + 1);
                        DownloadAudioFileFromServer.deleteSpecificFile(MainApplication.getLoginUser().getUser_id(), audioFileName, ContractorMessagesActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Removes the item by equality on the UI thread and switches between the thread and the
     * no-data view.
     */
    public void deleteFromTheList(final ContractorDiscussion contractorDiscussion) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        ContractorDiscussionsList.remove(contractorDiscussion);
                        contractorMessagesAdapter.notifyDataSetChanged();
                        if (!ContractorDiscussionsList.isEmpty()) {
                            listDiscussion.setVisibility(View.VISIBLE);
                            llNoData.setVisibility(View.GONE);
                        } else {
                            listDiscussion.setVisibility(View.GONE);
                            llNoData.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * The timer's first tick comes one second after start, so secs counts whole seconds held.
     * Recording then starts, the input row is hidden, the record panel and filled mic icon appear,
     * the pulse starts and the device vibrates.
     */
    private void start() {

        recordTimer = Executors.newSingleThreadScheduledExecutor();
        recordTimer.scheduleAtFixedRate(recordTimerRunnable, 1, 1, TimeUnit.SECONDS);

        mAudioRecorder.startRecording(this);
        llHelperText.setVisibility(View.GONE);
        llAddComments.setVisibility(View.GONE);
        recordPanel.setVisibility(View.VISIBLE);
        audioSendButton.setText(R.string.ic_mic_fill);
        pulsatorStart();
        vibrate();
    }

    /**
     * Three pulse rings, each cycle lasting 2000 ms.
     */
    private void pulsatorStart() {
        pulsator.setColor(ContextCompat.getColor(this, R.color.color_gray_27));
        pulsator.setCount(3);
        pulsator.setDuration(2000);
        pulsator.setInterpolator(3);
        pulsator.start();
    }

    private void stop() {
        if (recordTimer != null) {
            recordTimer.shutdown();
        }
        recordPanel.setVisibility(View.INVISIBLE);
        // The full stop sequence runs only when getAvailableMemorySpace(true) reports more than 5 *
        // 1024 * 1024 = 5,242,880; otherwise the take is stopped and discarded.
        if (Utils.getAvailableMemorySpace(true) > (5 * 1024 * 1024)) {
            // At least one timer tick means the take is kept. The test-play panel opens with play
            // disabled until setupMediaPlayer has prepared the file.
            if (secs > 0) {
                mAudioRecorder.stopRecording();
                llHelperText.setVisibility(View.GONE);
                testView.setVisibility(View.VISIBLE);
                audioPath = mAudioRecorder.getRecordingName();
                tvPlayTest.setEnabled(false);
                setupMediaPlayer();
                tvRecordTimer.setText(R.string.time_zero);
            } else {
                mAudioRecorder.stopRecording();
                mAudioRecorder.deleteRecording();
                if (!isShowHelper) {
                    llHelperText.setVisibility(View.GONE);
                    llAddComments.setVisibility(View.VISIBLE);
                    audioSendButton.setText(R.string.ic_mic);
                    isShowHelper = true;
                } else {
                    llHelperText.setVisibility(View.VISIBLE);
                    llAddComments.setVisibility(View.GONE);
                    audioSendButton.setText(R.string.ic_mic_fill);
                    isShowHelper = false;
                }
                // After 3000 ms the helper text is hidden and the input row returns, unless the
                // finger is down again. isShowHelper is reset either way.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        ContractorMessagesActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isShowHelper = true;
                                if (!isDownPress) {
                                    llHelperText.setVisibility(View.GONE);
                                    llAddComments.setVisibility(View.VISIBLE);
                                    audioSendButton.setText(R.string.ic_mic);
                                    isShowHelper = true;
                                }
                            }
                        });
                    }
                }.start();
            }
        } else {
            mAudioRecorder.stopRecording();
            mAudioRecorder.deleteRecording();
            llAddComments.setVisibility(View.VISIBLE);
            audioSendButton.setText(R.string.ic_mic);
            tvRecordTimer.setText(R.string.time_zero);
        }
        // Runs for kept and discarded takes alike, so the next recording starts counting from
        // zero.
        pulsator.stop();
        secs = 0;
        vibrate();
    }

    /**
     * A 200 ms buzz marks both the start and the end of a recording.
     */
    private void vibrate() {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null)
                vibrator.vibrate(200);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * setText("") fires the TextWatcher while the old photo grid is still attached, so the watcher
     * can leave the send button visible. The visibility calls after it set the mic state
     * regardless, and the grid then gets an empty adapter.
     */
    public void restAddComment() {
        edComment.setText("");
        gvPhotoToView.setVisibility(View.GONE);
        post.setVisibility(View.GONE);
        audioSendButton.setVisibility(View.VISIBLE);
        audioSendButton.setText(R.string.ic_mic);
        pulsator.setVisibility(View.VISIBLE);
        ImageItemUploadInsuranceAdapter imageItemUploadInsuranceAdapter = new ImageItemUploadInsuranceAdapter(this, new ArrayList<String>());
        gvPhotoToView.setAdapter(imageItemUploadInsuranceAdapter);
    }

    /**
     * Posted to the UI thread. It resets the mic, clears the text and empties the pending photo
     * grid.
     */
    public void restComment() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        audioSendButton.setVisibility(View.VISIBLE);
                        audioSendButton.setText(R.string.ic_mic);
                        pulsator.setVisibility(View.VISIBLE);
                        edComment.setText("");
                        LocalPhotoViewAdapter localPhotoViewAdapter = new LocalPhotoViewAdapter(new ArrayList<String>());
                        gvPhotoToSend.setAdapter(localPhotoViewAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

    }

    /**
     * mpIsReleased is cleared first so progress updates may run. The wave is drawn on another
     * thread while setDataSource and prepare run on the calling thread, then the duration is shown
     * and play is enabled.
     */
    private void setupMediaPlayer() {
        mpIsReleased = false;
        if (mp != null)
            mp.release();
        mp = new MediaPlayer();
        mp.reset();
        try {
            SetupWave(audioPath);
            mp.setDataSource(audioPath);
            mp.prepare();
            if (MainApplication.sLastActivity != null)
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        String timer = "" + utilityPlayer.milliSecondsToTimer(mp.getDuration());
                        tvTestPlayTimer.setText(timer);
                        tvPlayTest.setEnabled(true);
                        tvPlayTest.setText(getResources().getString(R.string.ic_play));
                    }
                });

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Inserts the reply at the front of its parent's replies, creating the list when it is null.
     * After refreshing, it scrolls to the parent once layout has run. A bad item_position throws
     * and is recorded, and no UI change follows.
     */
    @Override
    public void RefreshReplyDiscussion(final ContractorDiscussion aDiscussionAddReply, final int item_position) {
        try {
            if (ContractorDiscussionsList.get(item_position).getReplies() == null) {
                ArrayList<ContractorDiscussion> tempDiscussionAddReplies = new ArrayList<>();
                tempDiscussionAddReplies.add(aDiscussionAddReply);
                ContractorDiscussionsList.get(item_position).setReplies(tempDiscussionAddReplies);
            } else
                ContractorDiscussionsList.get(item_position).getReplies().add(0, aDiscussionAddReply);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (contractorMessagesAdapter != null)
                        contractorMessagesAdapter.notifyDataSetChanged();
                    else {
                        contractorMessagesAdapter = new ContractorMessagesAdapter(ContractorMessagesActivity.this, ContractorDiscussionsList);
                        listDiscussion.setAdapter(contractorMessagesAdapter);
                    }
                    if (ContractorDiscussionsList != null && ContractorDiscussionsList.size() != 0) {
                        llNoData.setVisibility(View.GONE);
                        listDiscussion.setVisibility(View.VISIBLE);

                        listDiscussion.post(new Runnable() {
                            @Override
                            public void run() {
                                listDiscussion.getLayoutManager().scrollToPosition(item_position);
                            }
                        });
                    } else {
                        llNoData.setVisibility(View.VISIBLE);
                        listDiscussion.setVisibility(View.GONE);
                    }

                }
            });

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole recording into soundBytes on a worker thread, then sets it on the wave view
     * and resets progress to 0 once sampling completes. Dragging the wave seeks the current player
     * and restarts progress updates; releasing stops them.
     */
    private void SetupWave(final String path) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    try (InputStream inoutStreamTemp = ContractorMessagesActivity.this.getContentResolver().openInputStream(Uri.fromFile(new File(path)))) {
                        soundBytes = toByteArray(inoutStreamTemp);
                    }
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            testPlayVisualizer.setRawData(soundBytes, new OnSamplingListener() {
                                @Override
                                public void onComplete() {
                                    testPlayVisualizer.setProgress(0);
                                }
                            });
                            testPlayVisualizer.setOnProgressListener(new OnProgressListener() {
                                @Override
                                public void onStartTracking(float v) {
                                    // remove message Handler from updating progress bar
                                    handler.removeCallbacks(mUpdateTimeTask);

                                    int totalDuration = mp.getDuration();
                                    // progressToTimer turns the wave's progress into a position in
                                    // milliseconds based on the player's total duration.
                                    int currentPosition = utilityPlayer.progressToTimer((int) v, totalDuration);

                                    // forward or backward to certain seconds
                                    mp.seekTo(currentPosition);

                                    // update timer progress again
                                    updateProgressBar();
                                }

                                @Override
                                public void onProgressChanged(float v, boolean b) {

                                }

                                @Override
                                public void onStopTracking(float v) {
                                    // remove message Handler from updating progress bar
                                    handler.removeCallbacks(mUpdateTimeTask);
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. For example, a 2500-byte file
     * takes reads of 1024, 1024 and 452 bytes.
     */
    public byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;

        // read bytes from the input stream and store them in buffer
        while ((len = in.read(buffer)) != -1) {
            // write bytes from the buffer into output stream
            os.write(buffer, 0, len);
        }
        os.close();
        return os.toByteArray();
    }

    private void resetTestVisualizer() {
    }

    /**
     * Binds a new task to the current player and wave view and runs it after 100 ms; the task then
     * reposts itself every 50 ms. mUpdateTimeTask is the handle that the cancel, upload, seek and
     * release paths pass to removeCallbacks.
     */
    private void updateProgressBar() {
        mUpdateTimeTask = new UpdateTimerTaskRunnable(mp, testPlayVisualizer);
        handler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Below Android M the camera opens directly. Above it, the camera opens only when camera and
     * storage permissions are already held; otherwise they are requested.
     */
    public void requestForCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!CheckAndRequestPermission.hasPermissions(ContractorMessagesActivity.this, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                CheckAndRequestPermission.requestCameraAndStoragePermission(ContractorMessagesActivity.this);
            else
                launch();
        } else
            launch();
    }

    /**
     * Returns a new list and leaves the input untouched. For example, [a, b, c] becomes [c, b, a],
     * and an empty list gives an empty list.
     */
    private ArrayList<ContractorDiscussion> reverseList(ArrayList<ContractorDiscussion> ContractorDiscussionsListTemp) {
        ArrayList<ContractorDiscussion> reverseList = new ArrayList<>();

        for (int i = ContractorDiscussionsListTemp.size() - 1; i >= 0; i--) {
            reverseList.add(ContractorDiscussionsListTemp.get(i));
        }
        return reverseList;
    }

    private void launch() {
        // Request code 368 is the one onActivityResult handles to collect the captured photos.
        AnncaConfiguration.Builder photo = new AnncaConfiguration.Builder(this, 368);
        photo.setMediaAction(101);
        photo.setMediaResultBehaviour(1);
        boolean isAllowMultiVideo = false;
        // Passes how many photos are already attached, using 0 when the grid has no adapter.
        int selectedImagesCount = gvPhotoToView != null && gvPhotoToView.getAdapter() != null ? gvPhotoToView.getAdapter().getCount() : 0;
        photo.setSelectedImageSize(selectedImagesCount);

        new Annca(photo.build(), false, isAllowMultiVideo).launchCamera();
    }

    @Override
    public void RefreshReplyDiscussion(BookingDiscussionResponse objectaBookingDiscussionResponse) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Code 6 only refreshes the thread adapter.
            case 6:
                if (contractorMessagesAdapter != null)
                    contractorMessagesAdapter.notifyDataSetChanged();
                break;
            case 368: {
                // resultCode is not checked, so only a null intent skips this block. A single
                // file_path_arg takes priority over an "images" list.
                if (intent != null) {
                    imagePaths = new ArrayList<>();
                    if (gvPhotoToView.getAdapter() != null)
                        for (int i = 0; i < gvPhotoToView.getAdapter().getCount(); i++)
                            imagePaths.add(gvPhotoToView.getAdapter().getItem(i).toString());
                    String firstImage = intent.getStringExtra("file_path_arg");
                    if (firstImage != null && firstImage.length() > 0) {
                        imagePaths.add(firstImage);
                    } else {
                        ArrayList<String> images = intent.getStringArrayListExtra("images");
                        if (images != null && images.size() > 0)
                            imagePaths.addAll(images);
                    }
                    // The grid gets a copy, so later edits to imagePaths do not change what the
                    // adapter shows. Showing the grid switches the input to send mode.
                    ArrayList<String> tempImages = new ArrayList<>();
                    tempImages.addAll(imagePaths);
                    ImageItemUploadInsuranceAdapter imageItemUploadInsuranceAdapter = new ImageItemUploadInsuranceAdapter(ContractorMessagesActivity.this, tempImages);
                    gvPhotoToView.setAdapter(imageItemUploadInsuranceAdapter);

                    post.setVisibility(View.VISIBLE);
                    post.setEnabled(true);
                    audioSendButton.setVisibility(View.GONE);
                    pulsator.setVisibility(View.GONE);
                    gvPhotoToView.setVisibility(View.VISIBLE);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        String folderName = getString(R.string.folder_audio);
        // Deletes this user's temporary audio folder on every pause, including when the camera
        // opens. For example, a user id of 42 gives <external storage>/<app folder>/<audio
        // folder>/temp_42.
        String fullPath = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.folder_app_name) + "/" + folderName + "/temp_" + MainApplication.getLoginUser().getUser_id();
        DownloadAudioFileFromServer.deleteRecursive(new File(fullPath));
    }

    @Override
    public void onBackPressed() {
        // Releases this screen's test player and the adapter's player. It then restarts the
        // dashboard in a cleared task when opened from the upload service, or otherwise just
        // finishes.
        super.onBackPressed();
        releaseMediaPlayerObject();
        if (isFromUploadImageService) {
            Intent intent = new Intent(ContractorMessagesActivity.this, ContractorDashBoardNew.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else
            finish();
    }

    /**
     * Progress updates are removed before each player is released. The adapter's player and
     * handler are torn down the same way.
     */
    private void releaseMediaPlayerObject() {
        if (handler != null && mUpdateTimeTask != null)
            handler.removeCallbacks(mUpdateTimeTask);
        if (mp != null) {
            if (mp.isPlaying())
                mp.stop();
            mp.release();
            mp = null;
        }
        mpIsReleased = true;
        recordTimer = null;
        if (contractorMessagesAdapter != null && contractorMessagesAdapter.mp != null) {
            if (contractorMessagesAdapter.mp.isPlaying())
                contractorMessagesAdapter.mp.stop();
            contractorMessagesAdapter.mp.release();
            contractorMessagesAdapter.mp = null;
        }
        if (contractorMessagesAdapter != null && contractorMessagesAdapter.mHandler != null && contractorMessagesAdapter.mUpdateTimeTask != null) {
            contractorMessagesAdapter.mHandler.removeCallbacks(contractorMessagesAdapter.mUpdateTimeTask);
            contractorMessagesAdapter.mHandler = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows that have not been refreshed yet trigger a reload. When online, the thread, names
        // and participants are reset and page 1 is fetched again from the server. Finished images
        // are then removed from the pending grid, and the pending area closes once nothing
        // remains.
        List<au.jallemex.app.db.table.UploadedImage> UploadedImages = UploadedImage.getUploadedObjectNotRefresh(MainApplication.getLoginUser().getUser_id());
        if (UploadedImages != null && UploadedImages.size() > 0) {
            if (MainApplication.isConnected) {
                ContractorDiscussionsList.clear();
                usersName = new StringBuilder();
                list.clear();
                aContractorDiscussionResponse = null;
                Intent hello = new Intent();
                hello.putExtra("isDiscussionSend", isDiscussionSend);
                ContractorMessagesActivity.this.setResult(Activity.RESULT_OK, hello);
                setFirstValue();
            }

            ArrayList<String> imageListTemp = new ArrayList<>();
            ArrayList<String> imageListTemp2 = new ArrayList<>();
            if (gvPhotoToSend.getAdapter() != null && gvPhotoToSend.getAdapter().getCount() != 0)
                for (int i = 0; i < gvPhotoToSend.getAdapter().getCount(); i++) {
                    imageListTemp.add(gvPhotoToSend.getAdapter().getItem(i).toString());
                }

            for (int i = 0; i < UploadedImages.size(); i++) {
                if (UploadedImages.get(i).getIsAudio().equals("0"))
                    imageListTemp2.add(UploadedImages.get(i).getImagePath());
            }

            // For example, a pending grid of [a, b] with a finished row for a keeps [b].
            if (imageListTemp.size() > 0 && imageListTemp2.size() > 0) {
                imageListTemp.removeAll(imageListTemp2);
                LocalPhotoViewAdapter localPhotoViewAdapter = new LocalPhotoViewAdapter(imageListTemp);
                gvPhotoToSend.setAdapter(localPhotoViewAdapter);
            }
            // Deletes the rows just handled for this user, with 1 as the second argument.
            UploadedImage.deleteUploadedImagesNotRefresh(MainApplication.getLoginUser().getUser_id(), 1);
            List<UploadedImage> audioUploadingList = UploadedImage.getSpecificUploadedFiles(MainApplication.getLoginUser().getUser_id(), "1");
            if (audioUploadingList != null) {
                if (audioUploadingList.size() <= 0) {
                    rl_audio_send_container.setVisibility(View.GONE);
                }
            }
            if (imageListTemp.size() <= 0) {
                if (audioUploadingList != null) {
                    if (audioUploadingList.size() <= 0) {
                        HideLinearLayoutCommentToSend();
                        restComment();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears finished upload rows once more as the screen is destroyed.
        UploadedImage.deleteFinishedUploadedImagesButNotRefresh(MainApplication.getLoginUser().getUser_id());
    }

    /**
     * The booking-discussion delete does nothing on this screen.
     */
    @Override
    public void Delete(BookingDiscussionResultObject booking_discussion, DialogDiscussionConfirmDelete dialog) {

    }

    /**
     * The booking reply refresh does nothing on this screen.
     */
    @Override
    public void RefreshReplyDiscussion(final AddReplyBookingDiscussion aDiscussionAddReply, int item_position) {

    }

    /**
     * Moves the test-play timer text and wave progress forward while the player is active. It
     * holds the player it was created with and stops reposting once the outer mpIsReleased is
     * true.
     */
    private class UpdateTimerTaskRunnable implements Runnable {

        MediaPlayer mp;

        AudioWaveView audioWaveView;
        long totalDuration;
        long currentDuration;

        private UpdateTimerTaskRunnable(MediaPlayer mp, AudioWaveView audioWaveView) {
            this.mp = mp;
            this.audioWaveView = audioWaveView;
        }

        @Override
        public void run() {
            // After release this run does nothing and schedules no further run, which ends the
            // update loop.
            if (!mpIsReleased) {
                totalDuration = mp.getDuration();
                currentDuration = mp.getCurrentPosition();

                // Displaying time completed playing
                String currentTime = "" + utilityPlayer.milliSecondsToTimer(mp.getCurrentPosition());
                tvTestPlayTimer.setText(currentTime);

                // Updating progress bar
                int progress = (int) (utilityPlayer.getProgressPercentage(currentDuration, totalDuration));
                testPlayVisualizer.setProgress(progress);

                // Running this thread again after 50 milliseconds
                handler.postDelayed(this, 50);
            }
        }
    }
}
