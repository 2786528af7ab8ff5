/*
 * Lets staff read and post the discussion thread attached to a booking, estimate or invoice,
 * including replies, photo attachments and press-and-hold voice notes. onCreate binds views,
 * afterInject resolves the record from intent extras, and afterViews then wires every listener, so
 * that order must hold. getFirstValue and getValue fetch pages on worker threads and merge them
 * into allDiscussion, the oldest-first list behind DiscussionViewAdapter, and they route UI work
 * through MainApplication.sLastActivity.runOnUiThread. Text-only posts go straight through
 * RequestWrapper.addDiscussion, while posts with photos or audio are handed to UploadImageService,
 * and onResume reconciles their pending UploadedImage rows.
 */
package au.jallemex.app.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.ConnectionDetector;
import au.jallemex.app.Utils.DownloadAudioFileFromServer;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.UtilityPlayer;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.DiscussionImagesListAdapter;
import au.jallemex.app.adapter.DiscussionViewAdapter;
import au.jallemex.app.adapter.ImageItemUploadInsuranceAdapter;
import au.jallemex.app.adapter.LocalPhotoViewAdapter;
import au.jallemex.app.annca.Annca;
import au.jallemex.app.annca.internal.configuration.AnncaConfiguration;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AddDiscussionResponse;
import au.jallemex.app.api.respone.AddReplyBookingDiscussion;
import au.jallemex.app.api.respone.BookingDiscussionImageResultObject;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.api.respone.DeleteDiscussionResponse;
import au.jallemex.app.api.respone.ReplyDiscussionResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.ContractorDiscussion;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.db.table.Estimate;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.dialog.CallToCustomerDialog;
import au.jallemex.app.dialog.DialogDiscussionConfirmDelete;
import au.jallemex.app.dialog.SmsToCustomerFromDiscussion;
import au.jallemex.app.entities.CustomWrapSpinnerAdapter;
import au.jallemex.app.entities.VoiceRecorder;
import au.jallemex.app.fontawesome.TextAwesome;
import au.jallemex.app.fontawesome.TextCustomeAwesome;
import au.jallemex.app.interfaces.DiscussionDeletable;
import au.jallemex.app.interfaces.IEndlessRecyclerView;
import au.jallemex.app.interfaces.ReplyDiscussionCallBack;
import au.jallemex.app.service.UploadImageService;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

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

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import okhttp3.FormBody;

import org.json.JSONArray;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

import rm.com.audiowave.AudioWaveView;
import rm.com.audiowave.OnProgressListener;
import rm.com.audiowave.OnSamplingListener;

/**
 * Implements DiscussionDeletable so a delete confirmation can hand the chosen entry and its
 * DialogDiscussionConfirmDelete back to this screen. Implements ReplyDiscussionCallBack so a
 * posted reply is merged into allDiscussion. Only the BookingDiscussionResultObject and
 * AddReplyBookingDiscussion overloads do any work here.
 */
public class DiscussionBookingActivity extends BaseActivity implements DiscussionDeletable, ReplyDiscussionCallBack {

    public RecyclerView lv_discussion;
    public EditText edComment;
    public TextView tvParticipantsNames;
    public int bookingID;
    /**
     * Primary key of the booking, estimate or invoice named by type, or -1 when the extra is
     * absent. It keys every RequestWrapper call, UploadedImage query and temp audio folder in this
     * screen.
     */
    public int type_id;
    /**
     * The last page received from the server. Its size decides whether scrolling up asks for
     * another page: fewer than 15 items is read as the final page.
     */
    public List<BookingDiscussionResultObject> allDiscussionTemp = new ArrayList<>();
    /**
     * Oldest-first list shown by easyAdapter. Server pages arrive newest-first and are reversed
     * before they are merged. Page loads, sends and deletes change it inside runOnUiThread blocks,
     * while RefreshReplyDiscussion changes an entry on the calling thread.
     */
    public List<BookingDiscussionResultObject> allDiscussion = new ArrayList<>();
    public Spinner spVisibility;
    public TextView post;
    public GridView gvPhotoToSend, gvPhotoToView;
    RecyclerView recyclerView;
    BookingDiscussionResponse allDiscussionResponse;
    ProgressBar pbLoad, pbLoadDiscussion;
    LinearLayout llAddComments;
    TextCustomeAwesome tcaCamera;
    Toolbar my_toolbar;
    TextAwesome taCanceled, taRetry;
    /**
     * Read from the isFromUploadImageService extra. When it is true, onBackPressed opens
     * ContractorDashBoardNew instead of returning a result to the caller.
     */
    public boolean isFromUploadImageService = false;
    /**
     * Photo paths attached to the message being posted. The post button fills it from
     * gvPhotoToView before the composer is reset. sendData reads it later on its worker thread to
     * choose between the upload service and a direct request.
     */
    public ArrayList<String> imagePaths = new ArrayList<>();
    public LinearLayout llNoData;
    TextView txtTitle, txtComment;
    LinearLayout llCommentToSend, llProgressBar, llRetry, llBubble;
    TextView tvRecordingTime;
    /**
     * Adapter over allDiscussion. It is rebuilt whenever a page loads, so code must not keep an
     * older instance and expect it to still be attached to lv_discussion.
     */
    public DiscussionViewAdapter easyAdapter;
    /**
     * Author details copied into each locally built discussion so the pending bubble and the list
     * entry carry them. They are refreshed from every page response and every successful send.
     */
    public String businessName, userName;
    /**
     * A single recorder whose getRecordingName path is reused for preview playback, the waveform,
     * the pending bubble and the service upload, so all of these read the same recording.
     */
    public VoiceRecorder audioRecorder;
    AudioWaveView audioWaveBeforeSend, audio_wave_send;
    public RelativeLayout rl_audio_send_container;
    public TextView recordButton;
    public View vDivider;
    public PulsatorLayout pulsator;
    TextView tvCancelRecording, tvUploadAudio, tvPlayTest, tv_audio_send_timer;
    private UtilityPlayer utilityPlayer;
    int count = 0;
    LinearLayout llHelperText, llchatVoiceField;
    /**
     * The outgoing message. A fresh object is built for each post or audio upload. Retry resends
     * this same object, and cancel rewrites its fields.
     */
    BookingDiscussionResultObject discussion = new BookingDiscussionResultObject();
    public DiscussionImagesListAdapter adapter;
    /**
     * Spinner position: 0 for staff only and 1 for staff and customer, matching the order the
     * items are added in afterViews. A value of 1 makes a successful text post offer an SMS to the
     * customer.
     */
    int notifyCustomer = 0;
    /**
     * Participant avatars shown by adapter in the horizontal strip. When it is still empty after a
     * local send, the logged-in user's avatar is added so the strip has an entry.
     */
    public ArrayList<String> list = new ArrayList<>();

    ShimmerFrameLayout mShimmerViewContainer;
    LinearLayout ll_loading_placeholders;
    TextView ta_back, tv_bok_num;
    IconTextView tv_call;
    Booking booking;
    ViewGroup bookingActivityActionbar;


    /**
     * Comma-separated participant names shown in tvParticipantsNames. onResume replaces it before
     * a reload so names are not appended a second time.
     */
    StringBuilder usersName = new StringBuilder();
    /**
     * Returned to the caller as the isDiscussionSend extra. It is set after a successful post,
     * delete or reply.
     */
    public boolean isDiscussionSend = false;
    /**
     * Per-second executor that drives recordTimerRunnable while the record button is held. start
     * creates a new one on each press, and stop shuts it down.
     */
    ScheduledExecutorService recordTimer;
    /**
     * Whole seconds recorded so far, incremented on the UI thread. stop treats 0 as a tap too
     * short to keep, because the timer's first tick comes one second after start.
     */
    int secs = 0;

    byte[] data = null;
    /**
     * Alternates the hint shown by short taps on the record button. The three-second reset thread
     * in stop sets it back to true.
     */
    boolean isShowHelper = true;
    private MediaPlayer mp;
    /**
     * False only between setupPlayer and a release. UpdateTimerTaskRunnable stops rescheduling
     * itself once this is true.
     */
    boolean mpIsReleased = true;
    /**
     * While this is true, touches on the record button are consumed without starting or stopping a
     * recording.
     */
    boolean uploadingAudio = false;
    /**
     * Created while the activity is constructed on the main thread, so the progress task posted to
     * it also runs on the main thread.
     */
    private Handler mHandler = new Handler();

    private UpdateTimerTaskRunnable mUpdateTimeTask;

    Estimate estimate;
    AllowedBookingStatus allowedBookingStatus;
    Invoice invoice;
    /**
     * Defaults to booking, but afterInject overwrites it from the type extra. The value is sent
     * with each request and also picks the toolbar colour.
     */
    private String type = "booking";
    private String type_num;
    /**
     * Status of the underlying booking, even when the screen shows an estimate or invoice. It is
     * passed to DiscussionViewAdapter and used for the booking colour.
     */
    private String booking_status;

    /**
     * True while a finger is on the record button. The delayed helper reset in stop leaves the UI
     * alone if a new press has started.
     */
    private boolean isDownPress = false;


    /**
     * Every view field must be bound before afterInject and afterViews run, because afterViews
     * attaches listeners to these views and setColor paints the toolbar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussion_booking);
        spVisibility = findViewById(R.id.activity_discussion_booking_spVisibility);


        lv_discussion = findViewById(R.id.list);
        llAddComments = findViewById(R.id.llAddComments);

        pbLoad = findViewById(R.id.activity_discussion_booking_pbLoad);
        pbLoadDiscussion = findViewById(R.id.activity_discussion_booking_pbLoadDiscussion);

        tvParticipantsNames = findViewById(R.id.activity_discussion_booking_tvParticipantsNames);
        edComment = findViewById(R.id.ed_comment);
        tcaCamera = findViewById(R.id.tca_camera);
        post = findViewById(R.id.post);
        llNoData = findViewById(R.id.ll_no_data);
        my_toolbar = findViewById(R.id.my_toolbar);

        taRetry = findViewById(R.id.ta_retry);
        taCanceled = findViewById(R.id.ta_canceled);

        llCommentToSend = findViewById(R.id.ll_comment_to_send);
        txtComment = findViewById(R.id.txt_comment);
        llRetry = findViewById(R.id.ll_retry);
        llProgressBar = findViewById(R.id.ll_progressBar);
        gvPhotoToSend = findViewById(R.id.gv_photo_to_send);
        gvPhotoToView = findViewById(R.id.gv_photo_to_view);
        txtTitle = findViewById(R.id.txtTitle);
        llBubble = findViewById(R.id.ll_bubble);
        recyclerView = findViewById(R.id.rvDiscusstionParticipants);
        vDivider = findViewById(R.id.activity_discussion_booking_vDivider);
        tvUploadAudio = findViewById(R.id.tv_upload_audio);

        tvRecordingTime = findViewById(R.id.tv_recording_time);
        audioWaveBeforeSend = findViewById(R.id.audio_wave_before_send);
        tvPlayTest = findViewById(R.id.tv_play_test);
        tvCancelRecording = findViewById(R.id.tv_cancel_recording);

        pulsator = findViewById(R.id.pulsator);
        recordButton = findViewById(R.id.record_button);
        llHelperText = findViewById(R.id.ll_helper_text);
        llchatVoiceField = findViewById(R.id.chat_voice_field);

        rl_audio_send_container = findViewById(R.id.rl_audio_send_container);
        audio_wave_send = findViewById(R.id.audio_wave_send);
        tv_audio_send_timer = findViewById(R.id.tv_audio_send_timer);

        mShimmerViewContainer = findViewById(R.id.shimmer_view_container);
        ll_loading_placeholders = findViewById(R.id.ll_loading_placeholders);

        ta_back = findViewById(R.id.ta_back);
        tv_bok_num = findViewById(R.id.tv_cmp_num);
        tv_call = findViewById(R.id.tv_call);
        bookingActivityActionbar = findViewById(R.id.bookingActivityActionbar);


        // afterInject must come first: afterViews and setColor read the type, booking and
        // booking_status values that it sets.
        afterInject();
        afterViews();


    }

    public void afterInject() {
        // The extras may be missing even when an intent exists. In that case getStringExtra yields
        // null for type and getIntExtra falls back to -1.
        if (getIntent() != null) {
            type = getIntent().getStringExtra("type");
            type_id = getIntent().getIntExtra("type_id", -1);
            isFromUploadImageService = getIntent().getBooleanExtra("isFromUploadImageService", false);
            try {
                // Optional preloaded first page. When it is present, getFirstValue shows it
                // without a network call. If the parcel read fails, the failure is logged and the
                // screen fetches page 1 instead.
                allDiscussionResponse = getIntent().getParcelableExtra("Discussion");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

        // Resolves the linked booking, its display number and its status for each supported type.
        // A missing record calls finish(), which only schedules the close, so afterViews still
        // runs with booking and type_num left null. A type outside the three cases also leaves
        // them null.
        switch (type) {
            case "booking":
                booking = Booking.getByID(type_id);
                if (booking != null) {
                    type_num = booking.getBooking_num();
                    booking_status = booking.getStatus();
                } else {
                    finish();
                }
                break;
            case "estimate":
                estimate = Estimate.getEstimateByID(type_id);
                if (estimate != null) {
                    type_num = estimate.getEstimate_number();
                    // Estimates and invoices show the status of their parent booking. booking is
                    // reloaded by that parent's id, so calling, SMS and navigation use the same
                    // booking as on a booking thread.
                    booking_status = estimate.getBooking().getStatus();
                    booking = Booking.getByID(estimate.getBooking().getId());
                } else {
                    finish();
                }

                break;
            case "invoice":
                invoice = Invoice.getInvoiceByID(type_id);
                if (invoice != null) {
                    type_num = invoice.getInvoice_number();
                    booking_status = invoice.getBooking().getStatus();
                    booking = Booking.getByID(invoice.getBooking().getId());

                } else {
                    finish();
                }
                break;
        }
    }

    public void afterViews() {
        setSupportActionBar(my_toolbar);
        try {
            // type_num is null when the record was not found. The try keeps a failure here from
            // stopping the rest of the setup.
            tv_bok_num.setText(type_num);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            // Asks the audio hardware for automatic noise suppression before any recording. If
            // getSystemService returns null, the request is skipped.
            audioManager.setParameters("noise_suppression=auto");
        }

        // The recorder draws into audioWaveBeforeSend while recording, and the same view later
        // shows the preview waveform.
        audioRecorder = new VoiceRecorder(audioWaveBeforeSend, this);
        utilityPlayer = new UtilityPlayer();


        // Runs before the pending-upload queries at the end of this method, so those queries see
        // only the UploadedImage rows left after this call.
        UploadedImage.deleteFinishedUploadedImagesButNotRefresh(type_id);


        final LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        lv_discussion.setHasFixedSize(true);
        lv_discussion.setLayoutManager(manager);
        // A full page is 15 items, so another page is requested only when the last fetched page
        // was full. Example: after page 1 returns 15 items, onLoadMore reporting current_page 1
        // asks for page 2; if page 2 returns 9 items, the next call does nothing.
        lv_discussion.addOnScrollListener(new IEndlessRecyclerView(manager) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount, RecyclerView view) {
                if (allDiscussionTemp.size() >= 15) {
                    // The spinner shown here is hidden again by the UI block in getValue once the
                    // page has been merged.
                    pbLoad.setVisibility(View.VISIBLE);
                    getValue(current_page + 1);
                }
            }
        });
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The item order sets the meaning of notifyCustomer: index 0 is visible to staff and index
        // 1 is visible to staff and customer.
        List<String> spinnerArray = new ArrayList<>();
        spinnerArray.add(getString(R.string.visible_to_staff));
        spinnerArray.add(getString(R.string.visible_to_staff_and_customer));
        CustomWrapSpinnerAdapter adapter = new CustomWrapSpinnerAdapter(
                DiscussionBookingActivity.this, R.layout.simple_spinner_item, spinnerArray);

        spVisibility.setAdapter(adapter);
        spVisibility.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The position is stored as-is and copied into each outgoing discussion by the
                // post and audio upload handlers.
                notifyCustomer = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Calling is allowed only when a booking is loaded and the logged-in user is assigned a
        // service on it. Otherwise a snackbar explains that the booking cannot be edited.
        tv_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A booking that is not in the local store is treated as not editable.
                if (booking != null && BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId())) {
                    // The customer counts as reachable when the booking has a business address id,
                    // is a virtual business, or passes Utils.addressRules. Otherwise a dialog says
                    // the customer is not connected.
                    if ((booking != null && booking.getBusiness_address() != 0 || booking != null && booking.getBusiness_type() == Booking.BusinessType.virtual)
                            || Utils.addressRules(booking)) {
                        // On Android 6 and later, call and microphone permission is checked first.
                        // When it is missing, this tap only requests it, and a later grant under
                        // request code 10 calls getCustomerContact.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!CheckAndRequestPermission.hasCallAndMicPermission(DiscussionBookingActivity.this)) {
                                CheckAndRequestPermission.requestCallAndMicPermission(DiscussionBookingActivity.this);
                            } else {
                                getCustomerContact();
                            }
                        } else {
                            getCustomerContact();
                        }

                    } else {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(DiscussionBookingActivity.this);
                        builder.setMessage(R.string.customer_not_connected);
                        builder.setPositiveButton(getString(R.string.close).toUpperCase(), new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                } else {
                    MsgWrapper.showSnackBar(view, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                }
            }
        });
        setColor();
        HideLinearLayoutCommentToSend();
        // Counts the photos already attached in gvPhotoToView and allows a capture only while
        // fewer than 4 are attached. At 4, the maximum-photo dialog is shown instead, and devices
        // without a camera get a message.
        tcaCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideMyKeyboard(view);
                int selectionSize = 0;
                if (gvPhotoToView != null && gvPhotoToView.getAdapter() != null) {
                    selectionSize = gvPhotoToView.getAdapter().getCount();
                }

                if (DiscussionBookingActivity.this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    if (selectionSize < 4) {
                        requestForCameraPermission();
                    } else {
                        Utils.showMaximumPhotoDialog(DiscussionBookingActivity.this, 4);
                    }
                } else {
                    MsgWrapper.MsgDeviceNotSupportCamera();
                }

            }


        });


        // The composer starts in mic mode with the post button hidden. The text watcher and
        // onActivityResult swap between the two as content appears.
        post.setEnabled(false);
        post.setVisibility(View.GONE);

        recordButton.setEnabled(true);
        recordButton.setVisibility(View.VISIBLE);
        pulsator.setVisibility(View.VISIBLE);

        // Closing the keyboard always hides the visibility spinner. Opening it shows a hidden
        // spinner, and if the spinner was already showing while the comment is empty, it is
        // hidden.
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (!isOpen) {
                    spVisibility.setVisibility(View.GONE);
                } else {
                    if (spVisibility.getVisibility() == (View.GONE)) {
                        spVisibility.setVisibility(View.VISIBLE);
                    } else {
                        if (edComment.getText().toString().length() <= 0) {
                            spVisibility.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

        edComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The text is trimmed, so whitespace-only input counts as empty and keeps the mic
                // button available.
                String text = editable.toString().trim();
                if (!text.equalsIgnoreCase("")) {
                    post.setEnabled(true);
                    post.setVisibility(View.VISIBLE);

                    recordButton.setEnabled(false);
                    pulsator.setVisibility(View.GONE);
                    recordButton.setVisibility(View.GONE);
                } else {
                    // With empty text, the post button stays only if photos are attached. In that
                    // case the mic stays hidden, so a photo post is not mixed with a recording.
                    if (gvPhotoToView.getAdapter() != null) {
                        if (gvPhotoToView.getAdapter().getCount() == 0) {
                            gvPhotoToView.setVisibility(View.GONE);
                            post.setVisibility(View.GONE);
                            recordButton.setVisibility(View.VISIBLE);
                            recordButton.setEnabled(true);
                            pulsator.setVisibility(View.VISIBLE);
                        } else {
                            post.setVisibility(View.VISIBLE);

                            pulsator.setVisibility(View.GONE);
                            recordButton.setVisibility(View.GONE);
                            recordButton.setEnabled(true);
                            tcaCamera.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // No photo adapter yet means nothing is attached, so the composer returns
                        // to mic mode.
                        gvPhotoToView.setVisibility(View.GONE);
                        post.setVisibility(View.GONE);
                        recordButton.setVisibility(View.VISIBLE);
                        recordButton.setEnabled(true);
                        pulsator.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideMyKeyboard(view);

                // Offline taps only show a message and leave the typed text and photos in place.
                if (MainApplication.isConnected) {
                    discussion = new BookingDiscussionResultObject();
                    // On an empty thread, the empty-state view is hidden right away and the
                    // divider shown before the message is sent.
                    if (allDiscussion == null || allDiscussion.size() == 0) {
                        llNoData.setVisibility(View.GONE);

                        vDivider.setVisibility(View.VISIBLE);
                    }
                    discussion.setBusiness_name(businessName);
                    discussion.setUsername(userName);
                    // A photo-only post carries a single space as its message. showInViewToSend
                    // trims it and hides the text bubble.
                    if (edComment.getText().toString().equalsIgnoreCase("")) {
                        discussion.setUser_message(" ");
                    } else {
                        discussion.setUser_message(edComment.getText().toString());
                    }
                    discussion.setNotifyCustomer(notifyCustomer);
                    discussion.setAvatar(MainApplication.getLoginUser().getAvatar());
                    discussion.setCreated(new Date());
                    discussion.setIsAudio("0");
                    // A new list for each post, filled from the grid before restAddComment
                    // replaces the grid's adapter with an empty one.
                    imagePaths = new ArrayList<>();
                    imagePaths.clear();

                    if (gvPhotoToView.getAdapter() != null && gvPhotoToView.getAdapter().getCount() != 0) {
                        for (int i = 0; i < gvPhotoToView.getAdapter().getCount(); i++) {
                            imagePaths.add(gvPhotoToView.getAdapter().getItem(i).toString());
                        }
                    }
                    // Validates the raw text and the collected photos together. Example: no text
                    // with two photos passes, while no text and no photos shows an error.
                    if (edComment.getText().toString().equalsIgnoreCase("") && imagePaths.isEmpty()) {
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.please_enter_comment));
                    } else {
                        // The order matters. The composer is reset first, the pending area then
                        // shows the message with its photos, and sendData starts the worker that
                        // reads imagePaths.
                        restAddComment();
                        showInViewToSend(discussion);
                        sendData(discussion);
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });
        // Registered before the first load, because every UI update posted from the worker threads
        // goes through sLastActivity, and those updates are skipped while it is null.
        MainApplication.sLastActivity = this;
        getFirstValue();

        // Retry resends the last outgoing discussion as it stands. When offline, it only shows a
        // message.
        taRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ConnectionDetector.isConnectingToInternet()) {
                    showInViewToSend(discussion);
                    sendData(discussion);

                } else {
                    MsgWrapper.MsgInternetIsOffline();
                }
            }
        });

        // Cancel drops the queued photo paths and blanks the outgoing discussion while keeping it
        // as the retry target. It then re-enables recording and collapses the pending area.
        taCanceled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imagePaths != null) {
                    imagePaths.clear();
                }
                discussion.setBusiness_name(businessName);
                discussion.setUsername(userName);
                discussion.setUser_message("");
                discussion.setAvatar(MainApplication.getLoginUser().getAvatar());
                discussion.setCreated(new Date());

                recordButton.setEnabled(true);
                HideLinearLayoutCommentToSend();
            }
        });

        // Press-and-hold recording. Each touch event registers a one-shot layout listener that
        // stores the waveform's size for start().
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Utils.hideMyKeyboard(recordButton);
                audioWaveBeforeSend.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            // Wait that the view is properly sized
                            @Override
                            public void onGlobalLayout() {
                                audioWaveBeforeSend.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                // Stored for start(), which passes them to the recorder. They stay
                                // 0 until a layout pass has run after a touch.
                                waveViewWidth = audioWaveBeforeSend.getWidth();
                                waveViewHeight = audioWaveBeforeSend.getHeight();
                            }
                        }
                );
                // Touches are ignored while offline or while uploadingAudio is set, but the
                // listener still returns true, so the view consumes them.
                if (!uploadingAudio && MainApplication.isConnected) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isDownPress = true;


                        // Recording needs microphone and storage access on Android 6 and later.
                        // Without it, permission is requested with code 7 and the button is
                        // disabled until the result arrives, so the user has to press again.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String[] perms = new String[]{
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            if (!CheckAndRequestPermission.hasPermissions(DiscussionBookingActivity.this, perms)) {
                                ActivityCompat.requestPermissions(DiscussionBookingActivity.this, perms, 7);
                                recordButton.setEnabled(false);
                            } else {
                                start();
                            }
                        } else {
                            start();
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_UP ||
                            event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // Release or cancel calls stop only when the permissions are held, so
                        // lifting the finger after a press that only asked for permission does not
                        // end a recording that never began.
                        isDownPress = false;
                        String[] perms = new String[]{
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (CheckAndRequestPermission.hasPermissions(DiscussionBookingActivity.this, perms)) {
                            stop();
                        }
                    }
                    // The event is also passed to the view's own touch handling, even though this
                    // listener reports it as consumed.
                    v.onTouchEvent(event);
                }
                return true;
            }

        });


        // Placeholder player. setupPlayer replaces it with one prepared on the recording, and the
        // cancel and upload handlers release it and leave mp null.
        mp = new MediaPlayer();
        // Play/pause toggle for the recording preview. Each resume starts a new 100 ms progress
        // task, and completion resets the icon, the wave progress and secs.
        tvPlayTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mp.isPlaying()) {
                    mp.pause();
                    // Changing button image to play button
                    tvPlayTest.setText(getResources().getString(R.string.ic_play));
                } else {
                    // Resume playback
                    mp.start();
                    // Changing button image to pause button
                    tvPlayTest.setText(getResources().getString(R.string.ic_pause));

                    // Updating progress bar
                    updateProgressBar();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            tvPlayTest.setText(getResources().getString(R.string.ic_play));
                            audioWaveBeforeSend.setProgress(0);
                            secs = 0;
                        }
                    });

                }
            }
        });

        // Discards the recording and returns the composer to text mode. mp is left null, and the
        // preview button is hidden here, so only setupPlayer makes playback possible again.
        tvCancelRecording.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (audioRecorder != null)
                    audioRecorder.deleteRecording();

                mp.stop();
                mp.release();
                mp = null;
                mpIsReleased = true;
                // Removing the callback and setting mpIsReleased keep the progress task from
                // touching the released player.
                mHandler.removeCallbacks(mUpdateTimeTask);
                recordTimer = null;

                llAddComments.setVisibility(View.VISIBLE);
                tvPlayTest.setText(getResources().getString(R.string.ic_play));
                tvPlayTest.setVisibility(View.GONE);
                edComment.setVisibility(View.VISIBLE);
                llchatVoiceField.setVisibility(View.GONE);
                tvRecordingTime.setText(R.string.time_zero);
                tcaCamera.setVisibility(View.VISIBLE);
                recordButton.setVisibility(View.VISIBLE);
                pulsator.setVisibility(View.VISIBLE);
                tvCancelRecording.setVisibility(View.GONE);
                tvUploadAudio.setVisibility(View.GONE);
                recordButton.setText(R.string.ic_mic);


            }
        });

        // Tears down the preview the same way cancel does but keeps the recording file. It then
        // posts the recording as an audio discussion, which sendData sends through the upload
        // service path.
        tvUploadAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);

                if (MainApplication.isConnected) {
                    discussion = new BookingDiscussionResultObject();
                    if (allDiscussion == null || allDiscussion.size() == 0) {
                        llNoData.setVisibility(View.GONE);

                        vDivider.setVisibility(View.VISIBLE);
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
                    edComment.setVisibility(View.VISIBLE);
                    llchatVoiceField.setVisibility(View.GONE);
                    tvRecordingTime.setText(R.string.time_zero);
                    tcaCamera.setVisibility(View.VISIBLE);
                    recordButton.setVisibility(View.VISIBLE);
                    pulsator.setVisibility(View.VISIBLE);
                    tvCancelRecording.setVisibility(View.GONE);
                    tvUploadAudio.setVisibility(View.GONE);
                    recordButton.setText(R.string.ic_mic);


                    discussion.setBusiness_name(businessName);
                    discussion.setUsername(userName);
                    // isAudio is the string 1 for voice notes and 0 for text or photo posts.
                    // sendData, showInViewToSend and ShowLinearLayoutRetryCommentToSend test this
                    // value.
                    discussion.setIsAudio("1");

                    discussion.setNotifyCustomer(notifyCustomer);
                    discussion.setAvatar(MainApplication.getLoginUser().getAvatar());
                    discussion.setCreated(new Date());
                    discussion.setUploading(true);
                    // The recording's path travels with the discussion, and sendData also passes
                    // it to the service as the audioPath extra.
                    discussion.setAudioFile(audioRecorder.getRecordingName());

                    showInViewToSend(discussion);
                    sendData(discussion);
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });


        // Restores the pending area for uploads left from an earlier visit. Rows flagged 1 are
        // audio and rows flagged 0 are images, the same flags onResume reads.
        List<UploadedImage> audioFilesNotUploaded = UploadedImage.getSpecificUploadedFiles(type_id, "1");
        List<UploadedImage> imagesNotUploadedToView = UploadedImage.getSpecificUploadedFiles(type_id, "0");

        if (imagesNotUploadedToView != null && imagesNotUploadedToView.size() > 0) {
            ArrayList<String> imagesPaths = new ArrayList<>();
            for (UploadedImage uploadedImage : imagesNotUploadedToView) {
                imagesPaths.add(uploadedImage.getImagePath());
            }
            ShowLinearLayoutCommentToSend();
            // Pending photos are listed, but the text bubble is hidden because only their file
            // paths are known here.
            LocalPhotoViewAdapter gvLocalPhotoViewViewAdapter = new LocalPhotoViewAdapter(imagesPaths);
            gvPhotoToSend.setAdapter(gvLocalPhotoViewViewAdapter);
            llBubble.setVisibility(View.GONE);
        }

        if (audioFilesNotUploaded != null && audioFilesNotUploaded.size() > 0) {
            ShowLinearLayoutCommentToSend();
            rl_audio_send_container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses one colour for the toolbar, the optional action bar and, through
     * Utils.changeStatusBarColor, the status bar. It starts from colorPrimary and keeps that
     * colour whenever no case matches.
     */
    private void setColor() {

        int bookingNewColor = ContextCompat.getColor(this, R.color.colorPrimary);

        switch (type) {
            case "booking":
                try {
                    // A failed status lookup is logged, and the primary colour stays in place.
                    bookingNewColor = AllowedBookingStatus.getColorByStatus(booking_status);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "estimate":
                // If estimate failed to load, finish() was called, but this code still runs.
                if (estimate != null && estimate.getEstimate_type() != null) {
                    switch (estimate.getEstimate_type()) {
                        case draft:
                            bookingNewColor = ContextCompat.getColor(this, R.color.estimatestupedraft);
                            break;
                        case booking:
                            bookingNewColor = ContextCompat.getColor(this, R.color.estimatestupebooking);
                            break;
                    }
                }
                break;
            case "invoice":
                try {
                    // invoice is null if its record was not found. The surrounding try then leaves
                    // the default colour in place.
                    if (invoice.getInvoice_type() != null) {
                        switch (invoice.getInvoice_type()) {
                            case draft:
                                bookingNewColor = ContextCompat.getColor(DiscussionBookingActivity.this, R.color.invoice_draft);
                                break;
                            case open:
                                bookingNewColor = ContextCompat.getColor(DiscussionBookingActivity.this, R.color.invoice_open);
                                break;
                            case closed:
                                bookingNewColor = ContextCompat.getColor(DiscussionBookingActivity.this, R.color.invoice_closed);
                                break;
                            case _void:
                                bookingNewColor = ContextCompat.getColor(DiscussionBookingActivity.this, R.color.invoice_void_invoice);
                                break;
                            case overdue:
                                bookingNewColor = ContextCompat.getColor(DiscussionBookingActivity.this, R.color.invoice_overdue);
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        int changeBookingRelatedColor = Utils.changeStatusBarColor(bookingNewColor);
        // The status bar colour can only be set on Android 5 and later. Translucency must be
        // cleared and system bar backgrounds enabled before the colour takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(changeBookingRelatedColor);
        }

        if (bookingActivityActionbar != null)
            bookingActivityActionbar.setBackgroundColor(bookingNewColor);
        my_toolbar.setBackgroundColor(bookingNewColor);


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_booking_messages, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Opens the details of the resolved booking. For estimates and invoices, this is the
        // parent booking loaded in afterInject.
        if (id == R.id.go_to_booking) {

            Intent intent = new Intent(DiscussionBookingActivity.this, BookingDetailesActivityNew.class);
            intent.putExtra("bookingID", booking.getId());
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /***
     * Get customer contact and combined it with customer phone numbers
     */
    private void getCustomerContact() {
        // Builds two parallel lists where index i of customerNames labels index i of
        // customerContacts. The customer's own numbers become a synthetic contact at index 0,
        // ahead of the saved contacts. Example: saved contacts A and B give names [customer, A, B]
        // and contacts [customer, A, B], so tapping row 2 opens B.
        try {
            ArrayList<String> customerNames = new ArrayList<>();
            ArrayList<CustomerContact> customerContacts = null;
            if (booking.getCustomer() != null) {
                if (booking.getCustomer().getCustomerContacts() != null) {
                    customerContacts = new ArrayList<>(booking.getCustomer().getCustomerContacts());
                    for (CustomerContact contact : customerContacts) {
                        customerNames.add(contact.getFirst_name() + " " + contact.getLast_name());
                    }
                } else {
                    customerContacts = new ArrayList<>();
                }

                /**
                 * Add customer Phone Number
                 */
                CustomerContact contact = new CustomerContact();
                contact.setFirst_name(booking.getCustomer().getFirst_name1());
                contact.setLast_name(booking.getCustomer().getLast_name1());
                contact.setPhone1(booking.getCustomer().getPhone1());
                contact.setMobile1(booking.getCustomer().getMobile1());
                contact.setMobile2(booking.getCustomer().getMobile2());
                contact.setMobile3(booking.getCustomer().getMobile3());
                // The id -1 marks the customer's own numbers. openCallCustomerDialog checks it to
                // pick the customer avatar and to send customer_contact_id -1.
                contact.setId(-1);

                customerContacts.add(0, contact);

                customerNames.add(0, booking.getCustomer().getName());

            }

            // A customer with no saved contacts is opened straight away. Any other count of names
            // shows a chooser.
            if (customerNames.size() == 1) {
                if (customerContacts != null) {
                    openCallCustomerDialog(customerContacts.get(0));
                }
            } else {
                final ArrayList<CustomerContact> finalCustomerContacts = customerContacts;
                // The chooser is built on sLastActivity, which afterViews sets to this screen.
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainApplication.sLastActivity);
                builderSingle.setTitle(getString(R.string.select_customer));

                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(MainApplication.sLastActivity, R.layout.simple_selectable_list_item, customerNames);
                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finalCustomerContacts != null) {
                            openCallCustomerDialog(finalCustomerContacts.get(which));
                        }

                        dialog.dismiss();
                    }
                });
                builderSingle.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /***
     * Open Selected customer phone number in a dialog
     */
    private void openCallCustomerDialog(CustomerContact contact) {
        // Passes every number of the chosen contact, plus the customer and booking ids, to
        // CallToCustomerDialog. item_type is the literal booking for estimates and invoices too,
        // because booking holds their parent.
        try {
            Bundle arguments = new Bundle();
            arguments.putString("phone1", contact.getPhone1());
            arguments.putString("mobile1", contact.getMobile1());
            arguments.putString("mobile2", contact.getMobile2());
            arguments.putString("mobile3", contact.getMobile3());
            arguments.putInt("customer_id", booking.getCustomer().getId());
            arguments.putString("customer_Name", contact.getFirst_name() + " " + contact.getLast_name());
            if (contact.getId() == -1) {
                arguments.putInt("customer_contact_id", -1);
                arguments.putString("customer_avatar", booking.getCustomer().getCustomer_avatar());
            } else {
                arguments.putInt("customer_contact_id", contact.getId());
                arguments.putString("customer_avatar", "");
            }

            arguments.putInt("item_id", booking.getId());
            arguments.putString("item_type", "booking");

            CallToCustomerDialog callToCustomerDialog = new CallToCustomerDialog();
            callToCustomerDialog.setArguments(arguments);
            callToCustomerDialog.show(getSupportFragmentManager(), "callToCustomerDialog");


        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Resets the composer after a post is queued: it clears the text and photos, hides the post
     * button and the spinner, and brings back the mic.
     */
    public void restAddComment() {
        gvPhotoToView.setVisibility(View.GONE);
        edComment.setText("");
        ImageItemUploadInsuranceAdapter gvViewAdapter = new ImageItemUploadInsuranceAdapter(this, new ArrayList<String>());
        gvPhotoToView.setAdapter(gvViewAdapter);
        post.setEnabled(false);
        post.setVisibility(View.GONE);
        spVisibility.setVisibility(View.GONE);
        recordButton.setEnabled(true);
        recordButton.setVisibility(View.VISIBLE);
        pulsator.setVisibility(View.VISIBLE);

    }

    /**
     * Resets the comment box and empties the pending photo grid. It runs through sLastActivity, so
     * it can be called from any thread. The post button stays enabled only if gvPhotoToView still
     * has photos.
     */
    public void restComment() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (gvPhotoToView != null && gvPhotoToView.getAdapter() != null && gvPhotoToView.getAdapter().getCount() > 0) {
                            post.setEnabled(true);
                        } else {
                            post.setEnabled(false);
                        }
                        spVisibility.setVisibility(View.GONE);
                        edComment.setText("");
                        LocalPhotoViewAdapter gvLocalPhotoViewViewAdapter = new LocalPhotoViewAdapter(new ArrayList<String>());
                        gvPhotoToSend.setAdapter(gvLocalPhotoViewViewAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Fills the pending area with the outgoing message. Photos already waiting in gvPhotoToSend
     * are kept and imagePaths is appended, so two queued posts show both sets of photos.
     */
    public void showInViewToSend(BookingDiscussionResultObject discussion) {
        ShowLinearLayoutCommentToSend();
        txtComment.setText(discussion.getUser_message());

        ArrayList<String> tempImageLst = new ArrayList<>();

        if (gvPhotoToSend != null && gvPhotoToSend.getAdapter() != null && gvPhotoToSend.getAdapter().getCount() != 0) {
            for (int i = 0; i < gvPhotoToSend.getAdapter().getCount(); i++) {
                tempImageLst.add(gvPhotoToSend.getAdapter().getItem(i).toString());
            }
        }
        tempImageLst.addAll(imagePaths);

        LocalPhotoViewAdapter gvLocalPhotoViewAdapter = new LocalPhotoViewAdapter(tempImageLst);
        gvPhotoToSend.setAdapter(gvLocalPhotoViewAdapter);

        // Blank messages, including the single space of a photo-only post, show no text bubble.
        if (discussion.getUser_message() != null && discussion.getUser_message().trim().equalsIgnoreCase("")) {
            llBubble.setVisibility(View.GONE);
        } else {
            llBubble.setVisibility(View.VISIBLE);
        }

        // Audio entries replace the text bubble with a waveform built from the whole recording
        // file, plus its duration.
        if (discussion.getIsAudio().equals("1")) {
            llBubble.setVisibility(View.GONE);
            rl_audio_send_container.setVisibility(View.VISIBLE);

            byte[] inputData = null;
            // Reads the full file into memory. An IOException leaves inputData null, and the
            // waveform then keeps its previous data.
            try (InputStream iStream = getContentResolver().openInputStream(Uri.fromFile(new File(audioRecorder.getRecordingName())))) {
                inputData = toByteArray(iStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // using a built in  function we get audio time length
            tv_audio_send_timer.setText(String.format("%s", utilityPlayer.milliSecondsToTimer(audioRecorder.getAudioLength(audioRecorder.getRecordingName()))));
            if (inputData != null) {
                audio_wave_send.setRawData(inputData);
            }

        }

    }


    /**
     * Collapses the pending area and resets the progress and retry views inside it. It runs
     * through sLastActivity, so worker threads may call it.
     */
    public void HideLinearLayoutCommentToSend() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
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

    }

    /**
     * After a direct text post succeeds, only the text bubble goes away. The progress indicator
     * stays while an audio clip or photos are still pending.
     */
    public void HideTextCommentToSend() {
        if (MainApplication.sLastActivity != null) {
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
                    }
                }
            });
        }

    }

    /**
     * Opens the pending area with its progress indicator showing and retry hidden.
     */
    public void ShowLinearLayoutCommentToSend() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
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

    }

    public void ShowLinearLayoutRetryCommentToSend(final BookingDiscussionResultObject bookingDiscussionResultObject, final ArrayList<String> tempImageList, final int tempTypeID, final int tempRequestNumber) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (bookingDiscussionResultObject != null) {
                            bookingDiscussionResultObject.setRequestSend(false);
                            bookingDiscussionResultObject.setTempImageList(tempImageList);
                            ArrayList<BookingDiscussionImageResultObject> images = new ArrayList<>();

                            if (tempImageList != null && tempImageList.size() > 0) {
                                for (int i = 0; i < tempImageList.size(); i++) {
                                    BookingDiscussionImageResultObject bookingDiscussionImageResultObject = new BookingDiscussionImageResultObject();
                                    // The same local URI fills all four image sizes, so whichever
                                    // size the adapter reads points at the local file.
                                    bookingDiscussionImageResultObject.setThumbnail_path("file://" + tempImageList.get(i));
                                    bookingDiscussionImageResultObject.setLarge_path("file://" + tempImageList.get(i));
                                    bookingDiscussionImageResultObject.setOriginal_path("file://" + tempImageList.get(i));
                                    bookingDiscussionImageResultObject.setCompressed_path("file://" + tempImageList.get(i));
                                    images.add(bookingDiscussionImageResultObject);
                                }
                            }
                            bookingDiscussionResultObject.setImages(images);

                            allDiscussion.add(bookingDiscussionResultObject);
                            userName = bookingDiscussionResultObject.getUsername();
                            businessName = bookingDiscussionResultObject.getBusiness_name();


                            // A thread with no participants yet gets the logged-in user's avatar
                            // and name, so the strip and title have an entry after the first
                            // message.
                            if (list.size() == 0) {
                                list.add(MainApplication.getLoginUser().getAvatar());
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                tvParticipantsNames.setText(MainApplication.getLoginUser().getUsername());
                                vDivider.setVisibility(View.VISIBLE);
                            }

                            if (easyAdapter != null)
                                easyAdapter.notifyDataSetChanged();

                            if (allDiscussion != null && allDiscussion.size() != 0) {
                                llNoData.setVisibility(View.GONE);
                                vDivider.setVisibility(View.VISIBLE);
                                lv_discussion.setVisibility(View.VISIBLE);
                                if (lv_discussion.getLayoutManager() != null) {
                                    lv_discussion.getLayoutManager().scrollToPosition(allDiscussion.size() - 1);
                                }
                            } else {
                                llNoData.setVisibility(View.VISIBLE);
                                vDivider.setVisibility(View.GONE);
                                lv_discussion.setVisibility(View.GONE);
                            }

                            /*GridView*/
                            ArrayList<String> tempImageLstToSend = new ArrayList<>();
                            if (gvPhotoToSend.getAdapter() != null && gvPhotoToSend.getAdapter().getCount() != 0) {
                                for (int i = 0; i < gvPhotoToSend.getAdapter().getCount(); i++) {
                                    tempImageLstToSend.add(gvPhotoToSend.getAdapter().getItem(i).toString());
                                }
                            }

                            if (tempImageLstToSend.size() > 0) {
                                if (tempImageList != null && tempImageList.size() > 0) {
                                    // Removes only the paths that belonged to this entry, and
                                    // other pending photos stay in the grid. With the empty list
                                    // that sendData passes, the grid is left unchanged.
                                    tempImageLstToSend.removeAll(tempImageList);
                                    LocalPhotoViewAdapter gvLocalPhotoViewViewAdapter = new LocalPhotoViewAdapter(tempImageLstToSend);
                                    gvPhotoToSend.setAdapter(gvLocalPhotoViewViewAdapter);
                                }
                            }
                            // Clears the UploadedImage rows stored under this type id and request
                            // number.
                            UploadedImage.deleteUploadedImagesByObjectID(tempTypeID, tempRequestNumber);

                            /*Audio*/

                            List<UploadedImage> audioFilesNotUploaded = UploadedImage.getSpecificUploadedFiles(tempTypeID, "1");
                            // Hides the audio preview only when the query succeeded and found no
                            // pending audio rows. A null result leaves the preview visible.
                            if (audioFilesNotUploaded != null && audioFilesNotUploaded.size() <= 0) {
                                rl_audio_send_container.setVisibility(View.GONE);
                            }


                            /*Hide*/
                            if (tempImageLstToSend.size() <= 0 && audioFilesNotUploaded != null && audioFilesNotUploaded.size() <= 0) {
                                HideLinearLayoutCommentToSend();
                                restComment();

                                if (bookingDiscussionResultObject.getIsAudio().equals("1")) {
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

    }

    /**
     * Request 368 is the capture flow started by launch(). Newly returned paths are appended to
     * the photos already in gvPhotoToView, and the composer switches to post mode. Request 6 only
     * refreshes the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 368 && data != null) {
            imagePaths = new ArrayList<>();
            if (gvPhotoToView.getAdapter() != null) {
                for (int i = 0; i < gvPhotoToView.getAdapter().getCount(); i++) {
                    imagePaths.add(gvPhotoToView.getAdapter().getItem(i).toString());
                }
            }
            // A single captured file arrives as file_path_arg; otherwise the images list is read.
            // Example: two photos already attached plus one capture give three paths.
            String fileLocation = data.getStringExtra("file_path_arg");
            if (fileLocation != null && fileLocation.length() > 0) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Decoding with inJustDecodeBounds reads only the image header into o, without
                // allocating pixels.
                o.inJustDecodeBounds = true;
                final File file = new File(fileLocation);
                BitmapFactory.decodeFile(file.getAbsolutePath(), o);
                imagePaths.add(fileLocation);
            } else {
                if (data.getStringArrayListExtra("images") != null) {
                    ArrayList<String> mediaLists = data.getStringArrayListExtra("images");
                    if (mediaLists != null && mediaLists.size() > 0) {
                        imagePaths.addAll(mediaLists);
                    }
                }
            }
            // The adapter gets its own copy, so later changes to imagePaths do not alter the grid.
            ArrayList<String> temp = new ArrayList<>(imagePaths);
            ImageItemUploadInsuranceAdapter gvViewAdapter = new ImageItemUploadInsuranceAdapter(this, temp);
            gvPhotoToView.setAdapter(gvViewAdapter);
            gvPhotoToView.setVisibility(View.VISIBLE);
            post.setVisibility(View.VISIBLE);
            post.setEnabled(true);
            post.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            spVisibility.setVisibility(View.VISIBLE);

            // Recording is blocked while photos are attached.
            recordButton.setEnabled(false);
            recordButton.setVisibility(View.GONE);
            pulsator.setVisibility(View.GONE);

        } else if (requestCode == 6) {
            if (easyAdapter != null)
                easyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies page 1, from the intent parcel or the network, on the UI thread. It stops the
     * shimmer, builds the participant strip and names, reverses the page to oldest-first, rebuilds
     * easyAdapter and scrolls to the newest entry. A null response only hides the placeholders.
     */
    public void onPostFirstValue(final BookingDiscussionResponse allDiscussionResponseObject) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mShimmerViewContainer.useDefaults();
                        ll_loading_placeholders.setVisibility(View.GONE);


                        if (allDiscussionResponseObject != null) {

                            for (int i = 0; i < allDiscussionResponseObject.getConversation_users().size(); i++) {
                                list.add(allDiscussionResponseObject.getConversation_users().get(i).getAvatar());
                                // Names are joined with a comma and a space. A null first name
                                // resets the builder, so the next non-null name starts the text.
                                // Example: [null, A, B] becomes A, B.
                                if (usersName.length() > 0) {
                                    usersName.append(", ");

                                    usersName.append(allDiscussionResponseObject.getConversation_users().get(i).getUsername());
                                } else {
                                    if (allDiscussionResponseObject.getConversation_users().get(i).getUsername() != null) {
                                        usersName.append(allDiscussionResponseObject.getConversation_users().get(i).getUsername());
                                    } else {
                                        usersName = new StringBuilder();
                                    }
                                }
                            }
                            tvParticipantsNames.setText(usersName);

                            adapter = new DiscussionImagesListAdapter(list, DiscussionBookingActivity.this);
                            recyclerView.setAdapter(adapter);

                            allDiscussionTemp = allDiscussionResponseObject.getResult();
                            // The page is appended and the whole list is then replaced by a
                            // reversed copy. Example: server order [c, b, a] becomes [a, b, c],
                            // with the newest last. onResume clears the list before a reload.
                            allDiscussion.addAll(allDiscussionTemp);
                            allDiscussion = reverseList(allDiscussion);

                            userName = allDiscussionResponseObject.getUsername();
                            businessName = allDiscussionResponseObject.getBusiness_name();
                            if (allDiscussionTemp == null) {
                                allDiscussionTemp = new ArrayList<>();
                            }


                            // A fresh adapter is built on each load. It receives type_id,
                            // booking_status and type so its entries can act on the right record.
                            easyAdapter = new DiscussionViewAdapter(DiscussionBookingActivity.this, allDiscussion, type_id, booking_status, type);
                            lv_discussion.setAdapter(easyAdapter);


                            if (allDiscussion != null && allDiscussion.size() != 0) {
                                llNoData.setVisibility(View.GONE);
                                vDivider.setVisibility(View.VISIBLE);
                                lv_discussion.setVisibility(View.VISIBLE);
                                if (lv_discussion.getLayoutManager() != null) {
                                    // Scrolls to the last index, which holds the newest message
                                    // after the reversal.
                                    lv_discussion.getLayoutManager().scrollToPosition(allDiscussion.size() - 1);

                                }
                            } else {
                                llNoData.setVisibility(View.VISIBLE);
                                vDivider.setVisibility(View.GONE);
                                lv_discussion.setVisibility(View.GONE);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Runs on a new thread because RequestWrapper blocks. A parcelled first page skips the
     * network; otherwise the shimmer placeholders show while page 1 loads, and a null response
     * leaves them on screen.
     */
    public void getFirstValue() {
        Thread mThread = new Thread() {
            @Override
            public void run() {
                try {
                    if (allDiscussionResponse != null) {
                        onPostFirstValue(allDiscussionResponse);
                    } else {

                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mShimmerViewContainer.startShimmerAnimation();
                                        ll_loading_placeholders.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        BookingDiscussionResponse response = RequestWrapper.getDiscussionBookingByPageNumber(type_id, type, 1);
                        if (response != null) {
                            onPostFirstValue(response);
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mThread.start();
    }

    /**
     * Fetches one page on a worker thread. Page 1 also adds participants, and every page is
     * reversed and inserted at the front of allDiscussion.
     */
    public void getValue(final int page) {
        Thread mThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Cleared on the worker thread before the request. onLoadMore reads this list
                    // to decide whether to page further.
                    allDiscussionTemp.clear();

                    BookingDiscussionResponse response = RequestWrapper.getDiscussionBookingByPageNumber(type_id, type, page);
                    if (response != null) {
                        if (page == 1) {
                            // Participants are taken only from page 1, so later pages do not
                            // append avatars and names again.
                            for (int i = 0; i < response.getConversation_users().size(); i++) {
                                list.add(response.getConversation_users().get(i).getAvatar());
                                if (usersName.length() > 0) {
                                    usersName.append(", ");
                                    usersName.append(response.getConversation_users().get(i).getUsername());
                                } else {
                                    if (response.getConversation_users().get(i).getUsername() != null) {
                                        usersName.append(response.getConversation_users().get(i).getUsername());
                                    } else {
                                        usersName = new StringBuilder();
                                    }
                                }
                            }
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            tvParticipantsNames.setText(usersName);
                                            adapter = new DiscussionImagesListAdapter(list, DiscussionBookingActivity.this);
                                            recyclerView.setAdapter(adapter);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                        allDiscussionTemp = response.getResult();
                        allDiscussionTemp = reverseList(allDiscussionTemp);
                        // A copy is captured for the UI block, because allDiscussionTemp may be
                        // cleared or replaced by the next getValue before that block runs.
                        final List<BookingDiscussionResultObject> olderPage = new ArrayList<>(allDiscussionTemp);
                        userName = response.getUsername();
                        businessName = response.getBusiness_name();

                        if (allDiscussionTemp == null) {
                            allDiscussionTemp = new ArrayList<>();
                        }

                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Older messages go in front. Example: with 20 shown and
                                        // 15 fetched, the list grows to 35 and the previous first
                                        // message moves to index 15.
                                        allDiscussion.addAll(0, olderPage);
                                        easyAdapter = new DiscussionViewAdapter(DiscussionBookingActivity.this, allDiscussion, type_id, booking_status, type);
                                        lv_discussion.setAdapter(easyAdapter);
                                        if (allDiscussion != null && allDiscussion.size() != 0) {
                                            llNoData.setVisibility(View.GONE);
                                            vDivider.setVisibility(View.VISIBLE);
                                            lv_discussion.setVisibility(View.VISIBLE);
                                            if (lv_discussion.getLayoutManager() != null) {
                                                if (allDiscussionTemp != null && allDiscussionTemp.size() > 0) {
                                                    // Scrolling to the fetched page's size keeps the
                                                    // message that was at the top in view, instead of
                                                    // jumping to the oldest message.
                                                    lv_discussion.getLayoutManager().scrollToPosition(allDiscussionTemp.size());
                                                } else {
                                                    lv_discussion.getLayoutManager().scrollToPosition(0);
                                                }
                                            }
                                        } else {
                                            vDivider.setVisibility(View.GONE);
                                            llNoData.setVisibility(View.VISIBLE);
                                            lv_discussion.setVisibility(View.GONE);
                                        }
                                        pbLoad.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        };
        mThread.start();
    }

    /**
     * Returns a new list in reverse order and leaves the input untouched. A null input throws, and
     * the callers' try blocks catch it.
     */
    private List<BookingDiscussionResultObject> reverseList(List<BookingDiscussionResultObject> lst) {
        List<BookingDiscussionResultObject> reverseList = new ArrayList<>();
        for (int i = lst.size() - 1; i >= 0; i--) {
            reverseList.add(lst.get(i));
        }
        return reverseList;
    }

    /**
     * Posts on a worker thread. Audio, or any photo in imagePaths, goes to UploadImageService
     * together with the discussion, ids and paths. Text alone goes through
     * RequestWrapper.addDiscussion here.
     */
    public void sendData(final BookingDiscussionResultObject mDiscussion) {
        Thread mThread = new Thread() {
            @Override
            public void run() {
                try {
                    // imagePaths is read when the thread runs, not when sendData was called.
                    if ((mDiscussion.getIsAudio() != null && mDiscussion.getIsAudio().equals("1")) || (imagePaths != null && imagePaths.size() > 0)) {
                        Intent intent = new Intent(MainApplication.sLastActivity, UploadImageService.class);
                        intent.putExtra("discussion", mDiscussion);
                        intent.putExtra("type_id", type_id);
                        intent.putExtra("type", type);
                        if (mDiscussion.getIsAudio() != null && mDiscussion.getIsAudio().equals("1")) {
                            intent.putExtra("audioPath", audioRecorder.getRecordingName());
                        }
                        ArrayList<String> pathList = new ArrayList<>();
                        if (imagePaths != null && imagePaths.size() > 0) {
                            pathList.addAll(imagePaths);
                        }
                        // The path list is always attached, so an audio-only post sends an empty
                        // list.
                        intent.putExtra("imagePaths", pathList);
                        intent.putExtra("UploadImageLocation", 4);
                        MainApplication.sLastActivity.startService(intent);

                    } else {
                        // A blocking request on this worker thread. A text-only post passes an
                        // empty JSONArray and null as the last two arguments.
                        AddDiscussionResponse response = RequestWrapper.addDiscussion(type_id, type, mDiscussion, new JSONArray(), null);

                        if (response != null) {
                            // On success, the server's copy of the message is appended. An error,
                            // a null response or an exception hands the entry to
                            // ShowLinearLayoutRetryCommentToSend with no images and request number
                            // -4.
                            switch (response.getType()) {
                                case success:
                                    if (mDiscussion.getIsAudio().equals("1") && audioRecorder != null) {
                                        audioRecorder.deleteRecording();
                                    }
                                    if (response.getDiscussion() != null) {
                                        final BookingDiscussionResultObject sentDiscussion = response.getDiscussion();
                                        userName = response.getDiscussion().getUsername();
                                        businessName = response.getDiscussion().getBusiness_name();
                                        isDiscussionSend = true;
                                        Intent intent = new Intent();
                                        intent.putExtra("isDiscussionSend", isDiscussionSend);
                                        // The result is set before the UI update, so the caller
                                        // learns about the post even if the screen closes first.
                                        setResult(RESULT_OK, intent);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // The object returned by the server is appended, not
                                                    // the local one, so the list holds what the server
                                                    // returned.
                                                    allDiscussion.add(sentDiscussion);

                                                    if (list.size() == 0) {
                                                        list.add(MainApplication.getLoginUser().getAvatar());
                                                        adapter.notifyDataSetChanged();
                                                        tvParticipantsNames.setText(MainApplication.getLoginUser().getUsername());
                                                        vDivider.setVisibility(View.VISIBLE);
                                                    }
                                                    easyAdapter.notifyDataSetChanged();
                                                    if (allDiscussion != null && allDiscussion.size() != 0) {
                                                        llNoData.setVisibility(View.GONE);
                                                        vDivider.setVisibility(View.VISIBLE);
                                                        lv_discussion.setVisibility(View.VISIBLE);
                                                        if (lv_discussion.getLayoutManager() != null) {
                                                            lv_discussion.getLayoutManager().scrollToPosition(allDiscussion.size() - 1);
                                                        }
                                                    } else {
                                                        llNoData.setVisibility(View.VISIBLE);
                                                        vDivider.setVisibility(View.GONE);
                                                        lv_discussion.setVisibility(View.GONE);
                                                    }
                                                    HideTextCommentToSend();

                                                    // Offers an SMS only when the message was visible to
                                                    // the customer (spinner position 1) and not blank.
                                                    // It also requires the customer to have a non-zero
                                                    // id and a mobile number.
                                                    if (notifyCustomer == 1 && mDiscussion.getUser_message() != null && !mDiscussion.getUser_message().trim().equalsIgnoreCase("")) {
                                                        DiscussionBookingActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    if (booking != null && booking.getCustomer() != null) {
                                                                        int customerID = booking.getCustomer().getId();
                                                                        String customerMobile = booking.getCustomer().getMobile1();
                                                                        if (customerID != 0 && customerMobile != null && !customerMobile.equalsIgnoreCase("")) {
                                                                            // The SMS is linked to the loaded booking.
                                                                            SmsToCustomerFromDiscussion.newInstance(booking.getId(), customerID, customerMobile, mDiscussion.getUser_message()).show(getSupportFragmentManager(), "SmsToCustomerFromDiscussion");
                                                                        }
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                                }
                                                            }
                                                        });
                                                    }


                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });

                                    }
                                    break;
                                case error:
                                    ShowLinearLayoutRetryCommentToSend(mDiscussion, new ArrayList<String>(), type_id, -4);
                                    break;
                            }
                        } else {
                            ShowLinearLayoutRetryCommentToSend(mDiscussion, new ArrayList<String>(), type_id, -4);
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    ShowLinearLayoutRetryCommentToSend(mDiscussion, new ArrayList<String>(), type_id, -4);
                }
            }

        };
        mThread.start();
    }

    private void showSendSmsDialog() {
        if (MainApplication.getLoginUser().is_use_twilio_account() != null) {
            MainApplication.getLoginUser().is_use_twilio_account().booleanValue();
        }
    }

    /**
     * Forwarded from the delete confirmation. The dialog is passed along so its progress ring and
     * dismissal can follow the request's outcome.
     */
    @Override
    public void Delete(BookingDiscussionResultObject mBookingDiscussion, DialogDiscussionConfirmDelete mDialogDiscussionConfirmDelete) {
        deleteDiscussion(mBookingDiscussion, mDialogDiscussionConfirmDelete);
    }

    @Override
    public void Delete(ContractorDiscussion mBookingDiscussion, DialogDiscussionConfirmDelete mDialogDiscussionConfirmDelete) {

    }

    /**
     * Deletes on a worker thread. The request sends type and discussion_id, and only an
     * authorised, successful result removes the entry locally; audio entries also lose their
     * downloaded file. The confirm dialog closes on both success and failure.
     */
    public void deleteDiscussion(final BookingDiscussionResultObject mBookingDiscussion, final DialogDiscussionConfirmDelete mDialogDiscussionConfirmDelete) {
        Thread mThread = new Thread() {
            @Override
            public void run() {
                try {

                    MsgWrapper.showRingProgress(mDialogDiscussionConfirmDelete.pb_confirm, mDialogDiscussionConfirmDelete.tvOk);
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("type", type + "");
                    formBuilder.add("discussion_id", mBookingDiscussion.getDiscussion_id() + "");
                    DeleteDiscussionResponse deleteDiscussionResponse = RequestWrapper.deleteDiscussion(formBuilder);
                    // Both flags must be true. A null response or either flag false shows the
                    // failure dialog and keeps the entry.
                    if (deleteDiscussionResponse != null && deleteDiscussionResponse.getAuthrezed() && deleteDiscussionResponse.getResult()) {
                        if (lv_discussion.getAdapter() != null) {
                            ((DiscussionViewAdapter) lv_discussion.getAdapter()).prevPosition = -1;
                        }

                        deleteFromTheList(mBookingDiscussion);
                        if (mBookingDiscussion.getIsAudio().equals("1")) {
                            deleteFromFolder(mBookingDiscussion);
                        }
                        isDiscussionSend = true;
                    } else {
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.failed_to_delete_comment));
                    }
                    dismissRingProgress(mDialogDiscussionConfirmDelete);

                } catch (Exception e) {
                    e.printStackTrace();
                    dismissRingProgress(mDialogDiscussionConfirmDelete);
                }
            }
        };
        mThread.start();
    }

    /**
     * Restores the OK button and hides the progress ring, then dismisses in finally, so the dialog
     * closes even if restoring the views throws.
     */
    private void dismissRingProgress(final DialogDiscussionConfirmDelete mDialogDiscussionConfirmDelete) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mDialogDiscussionConfirmDelete != null) {
                            mDialogDiscussionConfirmDelete.tvOk.setVisibility(View.VISIBLE);
                            mDialogDiscussionConfirmDelete.pb_confirm.setVisibility(View.GONE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (mDialogDiscussionConfirmDelete != null) {
                            mDialogDiscussionConfirmDelete.dismiss();
                        }

                    }
                }
            });
        }
    }

    /**
     * Removes the entry using equals on the object passed in, then switches between the list and
     * the empty-state view.
     */
    public void deleteFromTheList(final BookingDiscussionResultObject mBookingDiscussion) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (allDiscussion != null) {
                            allDiscussion.remove(mBookingDiscussion);
                        }
                        easyAdapter.notifyDataSetChanged();
                        if (allDiscussion == null || allDiscussion.isEmpty()) {
                            lv_discussion.setVisibility(View.GONE);
                            llNoData.setVisibility(View.VISIBLE);
                            vDivider.setVisibility(View.GONE);
                        } else {
                            lv_discussion.setVisibility(View.VISIBLE);
                            llNoData.setVisibility(View.GONE);
                            vDivider.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Keeps only the text after the last '/' of the audio file value. Example: dir/clip.m4a gives
     * clip.m4a, which is then deleted for this type id.
     */
    public void deleteFromFolder(final BookingDiscussionResultObject mBookingDiscussion) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String strNameWithExtension = mBookingDiscussion.getAudioFile().substring(mBookingDiscussion.getAudioFile().lastIndexOf("/") + 1);
                        DownloadAudioFileFromServer.deleteSpecificFile(type_id, strNameWithExtension, DiscussionBookingActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * item_position indexes allDiscussion. The reply is inserted at index 0 of that entry's
     * replies, and the list is created on the first reply. The entry is changed on the calling
     * thread, and only the adapter refresh and scroll go to the UI thread.
     */
    @Override
    public void RefreshReplyDiscussion(final AddReplyBookingDiscussion mAddReplyBookingDiscussion, final int item_position) {
        if (mAddReplyBookingDiscussion != null) {
            try {
                if (allDiscussion.get(item_position).getReplies() == null) {
                    ArrayList<ReplyDiscussionResponse> replies = new ArrayList<>();
                    replies.add(mAddReplyBookingDiscussion.getReplyDiscussionResponse());
                    allDiscussion.get(item_position).setReplies(replies);
                } else {
                    allDiscussion.get(item_position).getReplies().add(0, mAddReplyBookingDiscussion.getReplyDiscussionResponse());
                }
                userName = mAddReplyBookingDiscussion.getReplyDiscussionResponse().getUsername();
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (easyAdapter != null) {
                                easyAdapter.notifyDataSetChanged();
                            } else {
                                easyAdapter = new DiscussionViewAdapter(DiscussionBookingActivity.this, allDiscussion, type_id, booking_status, type);
                                lv_discussion.setAdapter(easyAdapter);
                            }
                            if (allDiscussion != null && allDiscussion.size() != 0) {
                                llNoData.setVisibility(View.GONE);
                                vDivider.setVisibility(View.VISIBLE);
                                lv_discussion.setVisibility(View.VISIBLE);
                                // Scrolls after the refresh has been laid out, so the replied-to
                                // entry stays in view.
                                lv_discussion.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (lv_discussion.getLayoutManager() != null) {
                                            lv_discussion.getLayoutManager().scrollToPosition(item_position);
                                        }
                                    }
                                });
                            } else {
                                llNoData.setVisibility(View.VISIBLE);
                                vDivider.setVisibility(View.GONE);
                                lv_discussion.setVisibility(View.GONE);
                            }

                        }
                    });
                }
                // Reports the change to the caller. The result is set on sLastActivity, which
                // afterViews set to this screen.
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

    @Override
    public void RefreshReplyDiscussion(BookingDiscussionResponse bookingDiscussionResponse) {

    }

    @Override
    public void RefreshReplyDiscussion(ContractorDiscussion mBookingDiscussion, int Position) {

    }

    /**
     * Camera and both storage permissions are needed on Android 6 and later. When they are held,
     * or on older versions, launch opens the capture flow directly.
     */
    public void requestForCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!CheckAndRequestPermission.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                CheckAndRequestPermission.requestCameraAndStoragePermission(this);
            } else {
                launch();
            }
        } else {
            launch();
        }
    }

    /**
     * Starts the capture flow with request code 368, which onActivityResult handles, and passes
     * the number of photos already attached as the selected size.
     */
    private void launch() {
        int selectionSize = 0;
        if (gvPhotoToView != null && gvPhotoToView.getAdapter() != null) {
            selectionSize = gvPhotoToView.getAdapter().getCount();
        }
        AnncaConfiguration.Builder photo = new AnncaConfiguration.Builder(DiscussionBookingActivity.this, 368);
        photo.setMediaAction(101);
        photo.setMediaResultBehaviour(1);
        photo.setSelectedImageSize(selectionSize);
        new Annca(photo.build(), false, false).launchCamera();
    }

    /**
     * Routes permission results by request code: 2 refreshes the list, 8 opens the camera, 10
     * reopens the contact chooser and 7 re-enables the record button. On a denial where never ask
     * again was chosen, a dialog points the user to settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (!CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    easyAdapter.notifyDataSetChanged();
                } else {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, DiscussionBookingActivity.this)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(DiscussionBookingActivity.this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_storage_access_click_on_setting));
                    }
                }
                break;
            case 8:
                if (!CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    launch();
                } else {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, DiscussionBookingActivity.this)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(DiscussionBookingActivity.this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_camera_and_storage_access_click_on_setting));
                    }
                }
                break;
            case 10:
                if (!CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    // Posted to the toolbar, so the chooser opens on a later pass of the UI thread
                    // after this callback returns.
                    my_toolbar.post(new Runnable() {
                        public void run() {
                            DiscussionBookingActivity.this.getCustomerContact();
                        }
                    });
                } else {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, DiscussionBookingActivity.this)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(DiscussionBookingActivity.this, getString(R.string.msgWrapper_grant_call_phone_and_microphone_access_click_on_setting));
                    }
                }
                break;

            case 7:
                // Re-enabled whatever the outcome, because the press that asked for permission did
                // not start a recording; the user has to press again.
                recordButton.setEnabled(true);
                if (CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, DiscussionBookingActivity.this)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(DiscussionBookingActivity.this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_microphone_access_click_on_setting));
                    }
                }
                break;

        }


    }

    /**
     * A 200 ms vibration on start and stop. A missing vibrator is skipped, and errors are only
     * logged.
     */
    private void vibrate() {
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(200);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Releases any earlier player and prepares a new one synchronously on the recording file. On
     * the UI thread it then shows the duration, enables play and loads the waveform, whose drag
     * listener seeks the player.
     */
    private void setupPlayer() {
        // Cleared before the new player exists, so UpdateTimerTaskRunnable may run against it.
        mpIsReleased = false;
        if (mp != null) {
            mp.release();
        }
        mp = new MediaPlayer();
        mp.reset();
        try {

            mp.setDataSource(audioRecorder.getRecordingName());
            mp.prepare();
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    public void run() {

                        //converting input stream data to byte
                        byte[] inputData = null;
                        try (InputStream iStream = getContentResolver().openInputStream(Uri.fromFile(new File(audioRecorder.getRecordingName())))) {
                            inputData = toByteArray(iStream);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        tvRecordingTime.setText(String.format("%s", utilityPlayer.milliSecondsToTimer(audioRecorder.getAudioLength(audioRecorder.getRecordingName()))));
                        tvPlayTest.setEnabled(true);
                        tvPlayTest.setText(getResources().getString(R.string.ic_play));

                        if (inputData != null) {
                            audioWaveBeforeSend.setRawData(inputData, new OnSamplingListener() {
                                @Override
                                public void onComplete() {
                                    audioWaveBeforeSend.setProgress(0f);
                                }
                            });
                            audioWaveBeforeSend.setOnProgressListener(new OnProgressListener() {
                                @Override
                                public void onStartTracking(float v) {

                                    if (mp != null) {
                                        // Converts the drag position into a time within the
                                        // player's duration through utilityPlayer.progressToTimer,
                                        // then seeks to that time.
                                        int duration = mp.getDuration();
                                        // current duration in milliseconds
                                        int currentPosition = utilityPlayer.progressToTimer((int) v, duration);
                                        // forward or backward to certain seconds
                                        mp.seekTo(currentPosition);
                                        // update timer progress again
                                        audioWaveBeforeSend.setProgress(v);

                                        tvRecordingTime.setText(utilityPlayer.milliSecondsToTimer(mp.getCurrentPosition()));
                                    }
                                }

                                @Override
                                public void onProgressChanged(float v, boolean b) {

                                }

                                @Override
                                public void onStopTracking(float v) {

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

    /**
     * Starts the 100 ms progress loop for the current mp. A new task is created each time playback
     * resumes.
     */
    private void updateProgressBar() {
        mUpdateTimeTask = new UpdateTimerTaskRunnable(mp, audioWaveBeforeSend);
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Polls the player every 100 ms and updates the time label and the waveform. It stops
     * rescheduling once mpIsReleased is true or an exception is thrown.
     */
    private class UpdateTimerTaskRunnable implements Runnable {

        MediaPlayer mp;
        AudioWaveView audioWaveView;
        long totalDuration, currentDuration;

        private UpdateTimerTaskRunnable(MediaPlayer mp, AudioWaveView audioWaveView) {
            this.mp = mp;
            this.audioWaveView = audioWaveView;
        }

        @Override
        public void run() {

            try {
                if (!mpIsReleased) {
                    totalDuration = mp.getDuration();
                    currentDuration = mp.getCurrentPosition();
                    tvRecordingTime.setText(utilityPlayer.milliSecondsToTimer(mp.getCurrentPosition()));
                    // Progress comes from utilityPlayer.getProgressPercentage of the current and
                    // total durations and is passed to the waveform as a float.
                    int progress = utilityPlayer.getProgressPercentage(currentDuration, totalDuration);
                    audioWaveBeforeSend.setProgress((float) progress);
                    // Reposts itself while the player is live.
                    mHandler.postDelayed(this, 100);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the stream into memory up to 1024 bytes at a time until read returns -1, and leaves
     * closing the input to the caller. Example: a 2500-byte file can be read as 1024, 1024 and 452
     * bytes.
     */
    public byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n = 0;
        while (n != -1) {
            n = input.read(buffer);
            if (n != -1) {
                output.write(buffer, 0, n);
            }
        }
        output.close();
        return output.toByteArray();
    }

    /**
     * Runs once a second on the executor thread and hands the count to the UI thread. The text is
     * mm:ss from whole seconds, so 75 seconds shows 01:15.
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
                            String res = String.format(Locale.getDefault(), "%02d", secs / 60) + ":"
                                    + String.format(Locale.getDefault(), "%02d", secs % 60);
                            tvRecordingTime.setText(res);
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
     * Size of audioWaveBeforeSend, captured by the record button's layout listener and passed to
     * the recorder. Both stay 0 until that listener has run.
     */
    int waveViewWidth;
    int waveViewHeight;

    /**
     * Begins a recording with a new per-second timer whose first tick comes after one second, and
     * a one-second sweep of the wave's progress from 0 to 100. It then starts the recorder,
     * switches the composer to the voice field and fills the mic icon.
     */
    private void start() {

        recordTimer = Executors.newSingleThreadScheduledExecutor();
        recordTimer.scheduleAtFixedRate(recordTimerRunnable, 1, 1, TimeUnit.SECONDS);

        ObjectAnimator animation = ObjectAnimator.ofFloat(audioWaveBeforeSend, "progress",
                0f, 100f);
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
        audioRecorder.startVoiceRecording(waveViewWidth, waveViewHeight);

        // Clears the waveform so the new recording starts blank.
        audioWaveBeforeSend.setRawData(new byte[0]);

        llchatVoiceField.setVisibility(View.VISIBLE);
        edComment.setVisibility(View.GONE);
        tcaCamera.setVisibility(View.GONE);
        post.setVisibility(View.GONE);
        tvUploadAudio.setVisibility(View.GONE);
        tvCancelRecording.setVisibility(View.GONE);
        tvPlayTest.setVisibility(View.GONE);

        if (llHelperText.getVisibility() == View.VISIBLE) {
            llHelperText.setVisibility(View.GONE);
        }
        recordButton.setText(R.string.ic_mic_fill);
        pulsatorStart();
        vibrate();
    }

    /**
     * Ends a press. If the timer ticked at least once, the recording is kept and the preview
     * controls appear; otherwise the file is deleted and a short-press hint is toggled.
     */
    private void stop() {

        if (recordTimer != null) {
            recordTimer.shutdown();
        }

        // secs greater than 0 means the button was held for at least one second.
        if (secs > 0) {
            tvRecordingTime.setText(R.string.time_zero);
            audioRecorder.stopVoiceRecording();
            tvCancelRecording.setVisibility(View.VISIBLE);
            tvUploadAudio.setVisibility(View.VISIBLE);

            tvPlayTest.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.GONE);
            pulsator.setVisibility(View.GONE);
            tvPlayTest.setEnabled(false);
            setupPlayer();
        } else {
            audioRecorder.stopVoiceRecording();
            audioRecorder.deleteRecording();

            // Short taps alternate. The first shows the hint and clears isShowHelper, and a second
            // tap within three seconds hides the hint and shows an empty voice field.
            if (!isShowHelper) {
                llHelperText.setVisibility(View.GONE);
                audioWaveBeforeSend.setRawData(new byte[0]);
                llchatVoiceField.setVisibility(View.VISIBLE);
                recordButton.setText(R.string.ic_mic);
                isShowHelper = true;
            } else {
                llchatVoiceField.setVisibility(View.GONE);

                llHelperText.setVisibility(View.VISIBLE);
                recordButton.setText(R.string.ic_mic_fill);

                isShowHelper = false;
            }

            // After three seconds the composer returns to text mode, unless the user is pressing
            // again.
            Thread aThread = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    DiscussionBookingActivity.this.runOnUiThread(new Runnable() {
                        public void run() {

                            isShowHelper = true;

                            if (!isDownPress) {
                                llHelperText.setVisibility(View.GONE);

                                edComment.setVisibility(View.VISIBLE);
                                llchatVoiceField.setVisibility(View.GONE);
                                tvCancelRecording.setVisibility(View.GONE);
                                tvUploadAudio.setVisibility(View.GONE);
                                recordButton.setVisibility(View.VISIBLE);
                                pulsator.setVisibility(View.VISIBLE);
                                tvPlayTest.setVisibility(View.GONE);
                                tcaCamera.setVisibility(View.VISIBLE);
                                recordButton.setText(R.string.ic_mic);
                                isShowHelper = true;
                            }
                        }
                    });

                }
            };

            aThread.start();


        }

        // The counter is reset after the branch above, which needs the old value.
        pulsator.stop();
        secs = 0;
        vibrate();
    }

    /**
     * Starts the ring animation around the mic during a recording, with three rings on a 2000 ms
     * cycle; stop() ends it.
     */
    private void pulsatorStart() {
        // The color resource is resolved before it is passed.
        pulsator.setColor(ContextCompat.getColor(this, R.color.color_gray_27));
        pulsator.setCount(3);
        pulsator.setDuration(2000);
        pulsator.setInterpolator(3);
        pulsator.start();
    }

    /**
     * Each pause deletes this record's temporary audio folder, named temp_ plus type_id, under the
     * app's audio folder in external storage.
     */
    @Override
    protected void onPause() {
        super.onPause();
        String folderTemp = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.folder_app_name) + "/" + getString(R.string.folder_audio) + "/temp_" + type_id;
        File fileTemp = new File(folderTemp);
        au.jallemex.app.Utils.DownloadAudioFileFromServer.deleteRecursive(fileTemp);
    }

    @Override
    public void onBackPressed() {
        // Players are released first, so neither this screen's preview nor the adapter's audio
        // keeps playing after the screen closes.
        releaseMediaPlayerObject();
        if (isFromUploadImageService) {
            Intent intent = new Intent(this, ContractorDashBoardNew.class);
            startActivity(intent);
            finish();
        } else {
            Intent mIntent = new Intent();
            // Returns whether anything was posted, deleted or replied to while the screen was
            // open.
            mIntent.putExtra("isDiscussionSend", isDiscussionSend);
            setResult(RESULT_OK, mIntent);
            finish();
        }
    }

    /**
     * Stops and releases both the preview player and the adapter's player, and removes both
     * progress tasks. Setting mpIsReleased ends the preview task as a second guard beside
     * removeCallbacks.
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

    /**
     * When UploadedImage rows for this record are present, reloads page 1 while connected, strips
     * uploaded photos from the pending grid, deletes those rows, and closes the pending area if
     * nothing is left.
     */
    @Override
    protected void onResume() {
        super.onResume();
        List<UploadedImage> uploadedImages = UploadedImage.getUploadedObjectNotRefresh(type_id);
        if (uploadedImages != null && uploadedImages.size() > 0) {
            if (MainApplication.isConnected) {
                // State is reset before getFirstValue so the reload does not append to the old
                // list, names and avatars. Clearing allDiscussionResponse makes the reload fetch
                // from the network.
                allDiscussion.clear();
                usersName = new StringBuilder();
                list.clear();
                businessName = "";
                allDiscussionResponse = null;
                Intent mIntent = new Intent();
                mIntent.putExtra("isDiscussionSend", isDiscussionSend);
                setResult(RESULT_OK, mIntent);
                getFirstValue();
            }
            ArrayList<String> mTempImageLst = new ArrayList<>();
            ArrayList<String> mImageLstNotUplaoded = new ArrayList<>();
            if (gvPhotoToSend.getAdapter() != null && gvPhotoToSend.getAdapter().getCount() != 0) {
                for (int i = 0; i < gvPhotoToSend.getAdapter().getCount(); i++) {
                    mTempImageLst.add(gvPhotoToSend.getAdapter().getItem(i).toString());
                }
            }
            for (int i = 0; i < uploadedImages.size(); i++) {
                // Only image rows, flagged 0, are matched against the grid; audio is checked
                // separately below.
                if (uploadedImages.get(i).getIsAudio().equals("0"))
                    mImageLstNotUplaoded.add(uploadedImages.get(i).getImagePath());
            }
            if (mTempImageLst.size() > 0 && mImageLstNotUplaoded.size() > 0) {
                mTempImageLst.removeAll(mImageLstNotUplaoded);
                LocalPhotoViewAdapter gvLocalPhotoViewViewAdapter = new LocalPhotoViewAdapter(mTempImageLst);
                gvPhotoToSend.setAdapter(gvLocalPhotoViewViewAdapter);
            }
            UploadedImage.deleteUploadedImagesNotRefresh(type_id, 1);

            List<UploadedImage> audio_wave_send = UploadedImage.getSpecificUploadedFiles(type_id, "1");
            if (audio_wave_send != null && audio_wave_send.size() <= 0) {
                rl_audio_send_container.setVisibility(View.GONE);
            }


            if (mTempImageLst.size() <= 0 && audio_wave_send != null && audio_wave_send.size() <= 0) {
                HideLinearLayoutCommentToSend();
                restComment();
            }
        }
    }

    /**
     * Makes the same UploadedImage cleanup call for this record that afterViews makes on entry.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        UploadedImage.deleteFinishedUploadedImagesButNotRefresh(type_id);
    }
}
