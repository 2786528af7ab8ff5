/*
 * Shows a booking's discussion as chat bubbles in a RecyclerView, one row per message, each
 * showing text, an audio player or a photo grid, with its replies in a nested list and
 * retry/cancel controls while a message is unsent. Audio goes through one shared MediaPlayer and
 * one Handler-posted runnable that redraws the active row's wave and timer every 100 ms;
 * prevPosition records which row owns the player, so tapping another row resets the old row's
 * widgets first. setupPlayer loads a row's local audio file into its wave view, or starts a
 * DownloadAudioFileFromServer download when the file is absent and storage permission is held.
 * Dialogs open on MainApplication.sLastActivity's fragment manager. Audio rows and retry cast the
 * context to DiscussionBookingActivity to reach its RecyclerView, recorder, image paths and send
 * methods.
 */
package au.jallemex.customer.adapter;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.ConnectionDetector;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.UtilityPlayer;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ComplaintMessagesActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingDiscussionImageResultObject;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.api.respone.ReplyDiscussionResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.CustomWrapLinearLayoutManager;
import au.jallemex.app.view.CircleTransform;
import au.jallemex.customer.activity.DiscussionBookingActivity;
import au.jallemex.customer.dialog.DialogReplyDiscussion;
import au.jallemex.customer.dialog.DialogViewImageDiscussion;
import au.jallemex.customer.dialog.DiscussionDialog;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.customer.utils.CustomerUtils;
import au.jallemex.app.Utils.DownloadAudioFileFromServer;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import rm.com.audiowave.AudioWaveView;
import rm.com.audiowave.OnProgressListener;
import rm.com.audiowave.OnSamplingListener;

public class DiscussionViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Replaced on every bind that has replies, so it points at the reply adapter of the row bound
     * most recently, not at any fixed row.
     */
    public ReplyDiscussionViewHolder adapter;
    /**
     * Drives the progress loop. Handler() binds to the looper of the thread that builds the
     * adapter.
     */
    public Handler mHandler;
    /**
     * The one player shared by every audio row. playAudio resets and reloads it whenever a
     * different row is played.
     */
    public MediaPlayer mp;
    /**
     * Starts with null views. updateProgressBar points it at the active row before each run is
     * due.
     */
    public DiscussionViewAdapter.UpdateTimerTaskRunnable mUpdateTimeTask;
    private  Context context;
    private List<BookingDiscussionResultObject> bookingDiscussionList;
    private List<ReplyDiscussionResponse> replyDiscussionList;
    /**
     * Set on every bind to whether the bound message is the customer's. The nested reply adapter
     * reads it in the same bind.
     */
    private boolean isCustomerMessage = false;
    /**
     * Messages whose user id equals this value are drawn as the customer's own bubbles and get
     * customer-only dialog options.
     */
    private int customerID = 0;
    private String access_Token = "";
    private int bokID = 0;
    private String status = "";
    /**
     * When true, rows show their date label and use smaller side margins.
     */
    private boolean isSwipeLeft = false;
    /**
     * Adapter position of the row whose file is loaded in mp. -1 means no row, so the next tap
     * takes the load path.
     */
    private int prevPosition = -1;
    /**
     * Only the first audio row bound may trigger the storage permission request. Later rows go
     * straight to setupPlayer, which checks permission again before downloading.
     */
    private boolean isFirstAudioFile = true;
    private UtilityPlayer utilityPlayer;
    /**
     * The token, customer id and booking id are stored only to pass on to reply dialogs, reply
     * adapters and audio downloads.
     */
    public DiscussionViewAdapter(Context context, List<BookingDiscussionResultObject> bookingDiscussionList, int customerID, int bokID,  String status,
                                 String access_Token, boolean isSwipeLeft){
        this.context = context;
        this.bookingDiscussionList = bookingDiscussionList;
        this.status = status;
        this.customerID = customerID;
        this.bokID = bokID;
        this.access_Token = access_Token;
        this.isSwipeLeft = isSwipeLeft;
        mp = new MediaPlayer();
        utilityPlayer = new UtilityPlayer();
        mHandler = new Handler();
        // If this runnable ran before updateProgressBar gave it views, the setProgress call would
        // throw, and run's catch would record it and end the loop.
        mUpdateTimeTask = new UpdateTimerTaskRunnable(mp, null, null);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses one layout and switches its text, audio, photo and reply sections on or
        // off in onBindViewHolder.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the last activity instead of the stored context, so an activity must be
        // registered there before any row is created.
        View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_list_item_contractor_discussion, parent, false);
        return new DetailsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder ho, int pos) {
        // The holder's own adapter position is used and captured by every listener below. If it is
        // -1, the list lookup throws and the outer catch records it.
        final int position = ho.getAdapterPosition();

        final DetailsViewHolder detailsViewHolder = (DetailsViewHolder) ho;
        DisplayMetrics metrics = new DisplayMetrics();
        MainApplication.sLastActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // This params object is changed in place on both branches below and applied with
        // setLayoutParams.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)detailsViewHolder.llCurrentUserBubble.getLayoutParams();

        // The whole bind sits in one try. Any failure is recorded, and the row keeps whatever
        // state was set before the throw.
        try {
            final BookingDiscussionResultObject discussionResultObject = bookingDiscussionList.get(position);
            // Stamps the item with its current position, which retry later copies into the resent
            // message.
            discussionResultObject.setPosition(position);
            final long time = discussionResultObject.getCreated().getTime();
            // A one-element array lets the anonymous listeners read the photo flag, which is set
            // further down in this bind.
            final boolean[] imageFlag = {false};
            // Holders are recycled, so these sections are hidden first and re-shown only where a
            // branch below needs them.
            detailsViewHolder.llOtherUser.setVisibility(View.GONE);
            detailsViewHolder.tvCurrentUserVisibility.setVisibility(View.GONE);
            detailsViewHolder.tvCurrentUserEditVisibility.setVisibility(View.GONE);

            /** Is Customer Message */
            if (discussionResultObject.getUser_id() == customerID) {
                // Customer rows hide the sender name, use the blue bubble and white text, and
                // align the bubble, retry bar and player to the opposite side from other users'
                // rows.
                isCustomerMessage = true;
                detailsViewHolder.txtCurrentUserUsername.setVisibility(View.GONE);
                detailsViewHolder.txtLoginUserComment.setBackgroundResource(R.drawable.customer_comment_bubble);
                detailsViewHolder.rlPlayerContainer.setBackgroundResource(R.drawable.rounded_edit_text_blue);
                detailsViewHolder.tvTimer.setTextColor(ContextCompat.getColor(context, R.color.white));
                detailsViewHolder.audioWaveView.setWaveColor(ContextCompat.getColor(context, R.color.white));
                detailsViewHolder.btnPlay.setTextColor(ContextCompat.getColor(context, R.color.white));
                params.gravity = 8388613;
                // The upload spinner is tinted white to show on the blue background. Other users'
                // rows tint it with the primary colour instead.
                detailsViewHolder.uploadProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                if (isSwipeLeft) {
                    detailsViewHolder.tvCurrentUserDate.setVisibility(View.VISIBLE);
                    // dp values go through CustomerUtils.dpToPx, so the 32, 48 and 16 dp gaps
                    // scale with screen density.
                    params.setMargins((int)CustomerUtils.dpToPx(32), 0, 0, 0);
                } else {
                    detailsViewHolder.tvCurrentUserDate.setVisibility(View.GONE);
                    params.setMargins((int)CustomerUtils.dpToPx(48), 0, (int)CustomerUtils.dpToPx(16), 0);
                }
                detailsViewHolder.llCurrentUserBubble.setLayoutParams(params);
                // Only the first row's container gets this padding.
                if (position == 0) {
                    detailsViewHolder.llParentMessageContainer.setPadding((int)CustomerUtils.dpToPx(16), (int)CustomerUtils.dpToPx(8), (int)CustomerUtils.dpToPx(0), (int)CustomerUtils.dpToPx(8));
                }
                detailsViewHolder.llRelayContainer.setGravity(Gravity.END);
                detailsViewHolder.txtLoginUserComment.setTextColor(ContextCompat.getColor(context, R.color.white));
                detailsViewHolder.otherUserAvatar.setVisibility(View.GONE);
                // Customer photo grids are mirrored horizontally. The other-user branch sets the
                // rotation back to 0 because holders are reused.
                detailsViewHolder.gvLoginUserPhoto.setRotationY(180);
                detailsViewHolder.llCurrentUserBubbleText.setGravity(Gravity.END);
                LinearLayout.LayoutParams loginUserParam = (LinearLayout.LayoutParams) detailsViewHolder.llRetry.getLayoutParams();
                loginUserParam.gravity = 8388613;
                LinearLayout.LayoutParams loginUserParam2 = (LinearLayout.LayoutParams) detailsViewHolder.rlPlayerContainer.getLayoutParams();
                loginUserParam2.gravity = 8388613;
            } else {
                // Other users' rows show the sender's name, a grey bubble and start-side
                // alignment, and keep a 56 dp end margin when not swiped.
                isCustomerMessage = false;
                //Is Other User Message
                detailsViewHolder.txtCurrentUserUsername.setText(discussionResultObject.getUsername());
                detailsViewHolder.txtLoginUserComment.setBackgroundResource(R.drawable.office_comment_bubble);
                detailsViewHolder.rlPlayerContainer.setBackgroundResource(R.drawable.rounded_edit_text);
                detailsViewHolder.tvTimer.setTextColor(ContextCompat.getColor(context, R.color.color_gray_666));
                detailsViewHolder.audioWaveView.setWaveColor(ContextCompat.getColor(context, R.color.color_gray_666));
                detailsViewHolder.btnPlay.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                detailsViewHolder.uploadProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                params.gravity = Gravity.START;

                detailsViewHolder.llCurrentUserBubbleText.setGravity(Gravity.START);
                if (isSwipeLeft) {
                    detailsViewHolder.tvCurrentUserDate.setVisibility(View.VISIBLE);
                    params.setMargins(0, 0, 0, 0);
                } else {
                    detailsViewHolder.tvCurrentUserDate.setVisibility(View.GONE);
                    params.setMargins(0, 0, (int)CustomerUtils.dpToPx(56), 0);
                    detailsViewHolder.llCurrentUserBubble.setLayoutParams(params);
                }
                detailsViewHolder.llCurrentUserBubble.setLayoutParams(params);

                detailsViewHolder.llRelayContainer.setGravity(Gravity.START);
                LinearLayout.LayoutParams loginUserParam = (LinearLayout.LayoutParams) detailsViewHolder.llRetry.getLayoutParams();
                loginUserParam.gravity = 8388611;
                LinearLayout.LayoutParams loginUserParam2 = (LinearLayout.LayoutParams) detailsViewHolder.rlPlayerContainer.getLayoutParams();
                loginUserParam2.gravity = 8388611;


                detailsViewHolder.txtLoginUserComment.setTextColor(ContextCompat.getColor(context, R.color.color_gray_666));

                // Groups consecutive messages by sender. For example, if positions 3 and 4 are
                // both from user 7, row 4 hides the name and keeps the avatar's space with
                // INVISIBLE, so the bubbles stay aligned. The first row and any change of sender
                // show both.
                if (bookingDiscussionList != null && bookingDiscussionList.size() > 0 && position > 0) {
                    BookingDiscussionResultObject previousShowObject = bookingDiscussionList.get(position-1);
                    if (previousShowObject.getUser_id() == discussionResultObject.getUser_id()) {
                        detailsViewHolder.otherUserAvatar.setVisibility(View.INVISIBLE);
                        detailsViewHolder.txtCurrentUserUsername.setVisibility(View.GONE);
                    } else {
                        detailsViewHolder.otherUserAvatar.setVisibility(View.VISIBLE);
                        detailsViewHolder.txtCurrentUserUsername.setVisibility(View.VISIBLE);
                    }
                } else {
                    detailsViewHolder.otherUserAvatar.setVisibility(View.VISIBLE);
                    detailsViewHolder.txtCurrentUserUsername.setVisibility(View.VISIBLE);
                }
                detailsViewHolder.gvLoginUserPhoto.setRotationY(0);
            }
            // Only the exact string "1" marks an audio message. Any other value falls through to
            // the text branch.
            if (discussionResultObject.getIsAudio().equals("1") ){
                detailsViewHolder.rlPlayerContainer.setVisibility(View.VISIBLE);
                detailsViewHolder.txtLoginUserComment.setVisibility(View.GONE);
                // The wave stays disabled until playAudio loads this row's file, so dragging it
                // does nothing before playback.
                detailsViewHolder.audioWaveView.setEnabled(false);
                // While the audio is still uploading, the spinner takes the play button's place
                // and no player or click listener is set up.
                if (!discussionResultObject.isUploading()) {
                    detailsViewHolder.btnPlay.setVisibility(View.VISIBLE);
                    detailsViewHolder.uploadProgress.setVisibility(View.GONE);
                    // Built fresh on each bind from the server link, booking id, this position and
                    // the activity's RecyclerView. setupPlayer and the play click both reuse this
                    // instance.
                    DownloadAudioFileFromServer downloadAudioFileFromServer = new DownloadAudioFileFromServer(context, Utils.getLink(RequestWrapper.PROTOCOL_PATH, discussionResultObject.getAudioFile()), bokID, position, ((DiscussionBookingActivity)context).bookingDiscussionList);
                    if (isFirstAudioFile) {
                        isFirstAudioFile = false;
                        //Check Permission
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String[] PERMISSIONS = {
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            };

                            if (!CheckAndRequestPermission.hasPermissions(context, PERMISSIONS)) {
                                // Asks for storage access with request code 2 and skips
                                // setupPlayer for this bind, so the row shows no wave until it is
                                // bound again with permission granted.
                                ActivityCompat.requestPermissions(((DiscussionBookingActivity)context), PERMISSIONS, 2);
                            } else {
                                setupPlayer(mp, detailsViewHolder.audioWaveView, detailsViewHolder.tvTimer, downloadAudioFileFromServer, detailsViewHolder.uploadProgress);
                            }
                        } else {
                            // Before Android M these permissions are granted at install time, so
                            // no runtime check is made.
                            setupPlayer(mp, detailsViewHolder.audioWaveView, detailsViewHolder.tvTimer, downloadAudioFileFromServer, detailsViewHolder.uploadProgress);
                        }
                    } else {
                        // Rows after the first skip the permission request, because setupPlayer
                        // checks permission itself before it downloads.
                        setupPlayer(mp, detailsViewHolder.audioWaveView, detailsViewHolder.tvTimer, downloadAudioFileFromServer, detailsViewHolder.uploadProgress);
                    }
                    // Resets a recycled row to the play icon with its button enabled, since the
                    // previous occupant may have been left showing pause.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                detailsViewHolder.btnPlay.setText(context.getResources().getString(R.string.ic_play));
                                detailsViewHolder.btnPlay.setEnabled(true);
                                detailsViewHolder.audioWaveView.setEnabled(false);
                            }
                        });
                    }
                    detailsViewHolder.btnPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Taps are ignored while the spinner shows, because the file is not
                            // yet on the device.
                            if (detailsViewHolder.uploadProgress.getVisibility() != View.VISIBLE) {
                                //Check Permission
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    String[] PERMISSIONS = {
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    };

                                    if (!CheckAndRequestPermission.hasPermissions(context, PERMISSIONS)) {
                                        ActivityCompat.requestPermissions(((DiscussionBookingActivity)context), PERMISSIONS, 2);
                                    } else {
                                        // Playback runs only once both storage permissions are
                                        // held. Otherwise the tap just requests them.
                                        playAudio(mp, detailsViewHolder.btnPlay, detailsViewHolder.audioWaveView, detailsViewHolder.tvTimer, position, detailsViewHolder.uploadProgress, downloadAudioFileFromServer);
                                    }
                                } else {
                                    playAudio(mp, detailsViewHolder.btnPlay, detailsViewHolder.audioWaveView, detailsViewHolder.tvTimer, position, detailsViewHolder.uploadProgress, downloadAudioFileFromServer);
                                }
                            }
                        }
                    });
                } else {
                    detailsViewHolder.btnPlay.setVisibility(View.INVISIBLE);
                    detailsViewHolder.uploadProgress.setVisibility(View.VISIBLE);
                }
            } else {
                // Message text is passed through CustomerUtils.decodeRequestObjects before
                // display, and the same decoded value decides visibility below.
                detailsViewHolder.txtLoginUserComment.setText(CustomerUtils.decodeRequestObjects(discussionResultObject.getUser_message()));
                detailsViewHolder.rlPlayerContainer.setVisibility(View.GONE);

                // An empty or whitespace-only message, such as a photo-only post, hides the text
                // bubble entirely.
                if (CustomerUtils.decodeRequestObjects(discussionResultObject.getUser_message()).trim().equalsIgnoreCase("")) {
                    detailsViewHolder.txtLoginUserComment.setVisibility(View.GONE);
                } else{
                    detailsViewHolder.txtLoginUserComment.setVisibility(View.VISIBLE);
                }
            }
            detailsViewHolder.tvCurrentUserDate.setText(CustomerUtils.getTimeMessages(time));
            detailsViewHolder.btnCurrentUserReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The last argument tells the reply dialog whether the parent message is
                        // the customer's own.
                        DialogReplyDiscussion.getInstanceOFDialogReplyDiscussion(access_Token, customerID,
                                bokID, discussionResultObject.getDiscussion_id(), position, discussionResultObject.getUser_id() == customerID)
                                .show(MainApplication.sLastActivity.getSupportFragmentManager(), "reply_discussion");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
            // A failed or missing avatar falls back to the default user icon, and every avatar is
            // cropped to a circle.
            Picasso.get()
                    .load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, discussionResultObject.getAvatar()))
                    .placeholder(R.drawable.ic_user_avatar)
                    .error(R.drawable.ic_user_avatar)
                    .transform(new CircleTransform())
                    .into(detailsViewHolder.otherUserAvatar);

            // A message with an image list shows every thumbnail. Otherwise a lone thumbnail path
            // shows one cell. Each cell keeps only its thumbnail path and whether the customer
            // posted it.
            if (discussionResultObject.getImages() != null && discussionResultObject.getImages().size() != 0) {
                imageFlag[0] = true;
                ArrayList<BookingDiscussionImageResultObject> imageList = new ArrayList<>();
                for (int index = 0; index < discussionResultObject.getImages().size(); index++) {
                    BookingDiscussionImageResultObject temp = new BookingDiscussionImageResultObject();
                    temp.setThumbnail_path(discussionResultObject.getImages().get(index).getThumbnail_path());
                    if (discussionResultObject.getUser_id() == customerID) {
                        temp.setCustomer(true);
                    } else {
                        temp.setCustomer(false);
                    }
                    imageList.add(temp);
                }
                detailsViewHolder.gvLoginUserPhoto.setAdapter(new CustomerDiscussionPhotoAdapter(imageList));
                detailsViewHolder.gvLoginUserPhoto.setVisibility(View.VISIBLE);
            } else if (discussionResultObject.getThumbnail_path() != null && !discussionResultObject.getThumbnail_path().isEmpty()) {
                imageFlag[0] = true;
                ArrayList<BookingDiscussionImageResultObject> imageList = new ArrayList<>();
                BookingDiscussionImageResultObject temp = new BookingDiscussionImageResultObject();
                temp.setThumbnail_path(discussionResultObject.getThumbnail_path());
                if (discussionResultObject.getUser_id() == customerID) {
                    temp.setCustomer(true);
                } else {
                    temp.setCustomer(false);
                }
                imageList.add(temp);
                detailsViewHolder.gvLoginUserPhoto.setAdapter(new CustomerDiscussionPhotoAdapter(imageList));
                detailsViewHolder.gvLoginUserPhoto.setVisibility(View.VISIBLE);
            } else {
                imageFlag[0] = false;
                // An empty adapter clears thumbnails left over from a recycled row.
                detailsViewHolder.gvLoginUserPhoto.setAdapter(new CustomerDiscussionPhotoAdapter(new ArrayList<BookingDiscussionImageResultObject>()));
            }
            // Long-pressing a photo opens the message options. The customer's own messages pass
            // true for both ownership flags and others pass false, with imageFlag saying whether
            // the message carries photos.
            detailsViewHolder.gvLoginUserPhoto.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                    if (discussionResultObject.getUser_id() == customerID) {
                        try{
                            DiscussionDialog.getInstance(discussionResultObject, true,imageFlag[0], true)
                                    .show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } else {
                        try {
                            DiscussionDialog.getInstance(discussionResultObject, false,imageFlag[0], false)
                                    .show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    // Returning true consumes the long press, so the item click that opens the
                    // viewer does not also fire.
                    return true;
                }
            });

            detailsViewHolder.gvLoginUserPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {

                        // The full-size list matches the grid: multi-image messages use their
                        // large image list, and single-image messages use a one-item list of the
                        // large path. The tapped index i picks the starting image.
                        ArrayList<String> largeImage = new ArrayList<>();
                        if (discussionResultObject.getImages() != null && discussionResultObject.getImages().size() != 0) {
                            largeImage = discussionResultObject.getLargeimages();
                        } else {
                            largeImage.add(discussionResultObject.getLarge_path());
                        }

                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("images", largeImage);
                        // The key is spelled as the image viewer expects to read it.
                        bundle.putInt("CurrentPossition", i);

                        DialogViewImageDiscussion dialog = new DialogViewImageDiscussion();
                        dialog.setArguments(bundle);

                        dialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "imageView");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });

            // Text and audio bubbles open the same options dialog as photos, built from the same
            // ownership flags.
            detailsViewHolder.txtLoginUserComment.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        if(discussionResultObject.getUser_id() == customerID){
                            DiscussionDialog.getInstance(discussionResultObject,  true,imageFlag[0], true)
                                    .show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                        }
                        else {
                            DiscussionDialog.getInstance(discussionResultObject,  false,imageFlag[0], false)
                                    .show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    // Returns false, so the long press is not consumed, unlike the photo grid's
                    // handler.
                    return false;
                }
            });

            detailsViewHolder.rlPlayerContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        if(discussionResultObject.getUser_id() == customerID){
                            DiscussionDialog.getInstance(discussionResultObject, true, imageFlag[0], true)
                                    .show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                        }
                        else {
                            DiscussionDialog.getInstance(discussionResultObject, false, imageFlag[0], false)
                                    .show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    return false;
                }
            });

            // reverseList builds a new list in reverse order and returns an empty list for null
            // replies, so the loop and check below always get a list.
            replyDiscussionList = new ArrayList<>();
            replyDiscussionList = discussionResultObject.getReplies();
            replyDiscussionList = reverseList(replyDiscussionList);

            // A single reply whose role is "customer", matched case-insensitively, is enough to
            // hide the edit label.
            for (ReplyDiscussionResponse replyDiscussion : replyDiscussionList) {
                if (replyDiscussion.getUser_role().equalsIgnoreCase("customer")) {
                    detailsViewHolder.tvCurrentUserEditVisibility.setVisibility(View.GONE);
                    break;
                }
            }

            if (replyDiscussionList != null && !replyDiscussionList.isEmpty()) {
                detailsViewHolder.lvReplyLoginUser.setVisibility(View.VISIBLE);
                // Each bind sets a new layout manager and a new reply adapter on the nested list,
                // so recycled rows never keep another message's replies.
                CustomWrapLinearLayoutManager layoutManager = new CustomWrapLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
                detailsViewHolder.lvReplyLoginUser.setLayoutManager(layoutManager);
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The reply adapter gets the parent's position and discussion id so
                            // replies posted from it attach to this message.
                            adapter = new ReplyDiscussionViewHolder(replyDiscussionList, context, access_Token, customerID, bokID, position, discussionResultObject.getDiscussion_id(), isCustomerMessage);
                            detailsViewHolder.lvReplyLoginUser.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            } else {
                detailsViewHolder.lvReplyLoginUser.setVisibility(View.GONE);
            }


            //handle has retry button or not
            if (!discussionResultObject.isRequestSend()) {
                // A message not yet accepted by the server shows the retry/cancel bar and hides
                // the edit label.
                detailsViewHolder.llRetry.setVisibility(View.VISIBLE);
                detailsViewHolder.tvCurrentUserEditVisibility.setVisibility(View.GONE);
            } else {
                detailsViewHolder.llRetry.setVisibility(View.GONE);
            }

            if (MainApplication.sLastActivity instanceof ComplaintMessagesActivity ) {
                // On the complaint screen, a "closed" status in any letter case removes the reply
                // button and edit label.
                if (status.equalsIgnoreCase("closed")) {
                    detailsViewHolder.btnCurrentUserReply.setVisibility(View.GONE);
                    detailsViewHolder.tvCurrentUserEditVisibility.setVisibility(View.GONE);
                }
            }

            // Retry needs a connection. Offline it only shows the no-internet message and leaves
            // the failed row in place.
            detailsViewHolder.tvRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ConnectionDetector.isConnectingToInternet()) {
                        if (context != null) {
                            // A new object is filled field by field from the failed one. Its
                            // temporary images travel through the activity's imagePaths instead of
                            // this copy.
                            BookingDiscussionResultObject temp = new BookingDiscussionResultObject();
                            //copy the failed message
                            temp.setAudioFile(discussionResultObject.getAudioFile());
                            temp.setIsAudio(discussionResultObject.getIsAudio());
                            temp.setAvatar(discussionResultObject.getAvatar());
                            temp.setBokAddressForChatList(discussionResultObject.getBokAddressForChatList());
                            temp.setBokNumForChatList(discussionResultObject.getBokNumForChatList());
                            temp.setBusiness_name(discussionResultObject.getBusiness_name());
                            temp.setCreated(discussionResultObject.getCreated());
                            temp.setDiscussion_id(discussionResultObject.getDiscussion_id());
                            temp.setImages(discussionResultObject.getImages());
                            temp.setLarge_path(discussionResultObject.getLarge_path());
                            temp.setNotifyCustomer(discussionResultObject.isNotifyCustomer());
                            temp.setUser_message(discussionResultObject.getUser_message());
                            temp.setPosition(discussionResultObject.getPosition());
                            temp.setReplies(discussionResultObject.getReplies());
                            temp.setThumbnail_path(discussionResultObject.getThumbnail_path());
                            temp.setUploading(discussionResultObject.isUploading());
                            temp.setUser_id(discussionResultObject.getUser_id());
                            temp.setUser_name(discussionResultObject.getUser_name());
                            temp.setUser_role_id(discussionResultObject.getUser_role_id());
                            temp.setUsername(discussionResultObject.getUsername());
                            temp.setRequestSend(discussionResultObject.isRequestSend());

                            // Holds the images the user had queued for a new message, so they can
                            // be put back after the resend.
                            ArrayList<String> bitmapsPath = new ArrayList<>();
                            if (context != null && context instanceof DiscussionBookingActivity) {
                                //keep the pending image paths and send the failed message's images instead
                                if (((DiscussionBookingActivity) context).imagePaths != null) {
                                    bitmapsPath.addAll(((DiscussionBookingActivity) context).imagePaths);
                                    ((DiscussionBookingActivity) context).imagePaths.clear();
                                    ((DiscussionBookingActivity) context).imagePaths.addAll(discussionResultObject.getTempImageList());
                                }

                                //remove the failed message
                                bookingDiscussionList.remove(discussionResultObject);
                                // Removing by object rather than index needs a full rebind,
                                // because every later row's position shifts down by one.
                                notifyDataSetChanged();

                                ((DiscussionBookingActivity) context).showInViewToSend(temp);
                                ((DiscussionBookingActivity) context).sendData(temp);
                                //restore the pending image paths
                                ((DiscussionBookingActivity) context).imagePaths.addAll(bitmapsPath);

                                // Re-enables the post button when any queued image paths are left
                                // after the resend.
                                if (((DiscussionBookingActivity) context).imagePaths.size() > 0) {
                                    ((DiscussionBookingActivity) context).post.setEnabled(true);
                                }

                            }
                        }

                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });

            // Cancel only removes the unsent message from the local list and redraws.
            detailsViewHolder.tvCanceled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bookingDiscussionList.remove(discussionResultObject);
                    notifyDataSetChanged();
                }
            });
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        if (bookingDiscussionList != null) return bookingDiscussionList.size();
        else return 0;
    }




    /**
     * Caches the row's views once per holder. The "current user" names cover bubbles from both the
     * customer and other users.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout llCurrentUserBubble;
        private LinearLayout llOtherUser;
        private TextView txtLoginUserComment;
        private TextView tvCurrentUserDate;
        private TextView btnCurrentUserReply;
        private TextView tvCurrentUserVisibility;
        private TextView tvCurrentUserEditVisibility;
        private ImageView otherUserAvatar;
        private GridView gvLoginUserPhoto;
        private TextView txtCurrentUserUsername;
        private RecyclerView lvReplyLoginUser;
        private LinearLayout llRelayContainer;
        private LinearLayout llParentMessageContainer;
        private LinearLayout llCurrentUserBubbleText;

        //Audio
        private LinearLayout rlPlayerContainer;
        private TextView btnPlay;
        private ProgressBar uploadProgress;
        private AudioWaveView audioWaveView;
        private TextView tvTimer;

        //Retry
        private LinearLayout llRetry;
        private TextView tvRetry;
        private TextView tvCanceled;

        private DetailsViewHolder(View view) {
            super(view);
            llCurrentUserBubble = (RelativeLayout) view.findViewById(R.id.ll_current_user_bubble);
            llOtherUser = (LinearLayout) view.findViewById(R.id.ll_other_user);
            txtLoginUserComment = (TextView) view.findViewById(R.id.txt_current_user_comment);
            tvCurrentUserDate = (TextView) view.findViewById(R.id.tv_current_user_date);
            btnCurrentUserReply = (TextView) view.findViewById(R.id.btn_current_user_reply);
            tvCurrentUserVisibility = (TextView) view.findViewById(R.id.tv_current_user_visibility);
            tvCurrentUserEditVisibility = (TextView) view.findViewById(R.id.tv_current_user_edit_visibility);
            otherUserAvatar = (ImageView) view.findViewById(R.id.imv_current_user_avatar);
            gvLoginUserPhoto = (GridView) view.findViewById(R.id.gv_current_user_photo);
            txtCurrentUserUsername = (TextView) view.findViewById(R.id.txt_current_user_username);
            lvReplyLoginUser = (RecyclerView) view.findViewById(R.id.lv_current_user_reply);
            llRelayContainer = (LinearLayout) view.findViewById(R.id.ll_relay_container);
            llParentMessageContainer = (LinearLayout) view.findViewById(R.id.ll_parent_message_container);
            llCurrentUserBubbleText = (LinearLayout) view.findViewById(R.id.ll_current_user_bubble_text);

            //Audio
            rlPlayerContainer = (LinearLayout) view.findViewById(R.id.rl_player_container);
            btnPlay = (TextView) view.findViewById(R.id.btnPlay);
            uploadProgress = (ProgressBar) view.findViewById(R.id.uploadProgress);
            audioWaveView = (AudioWaveView) view.findViewById(R.id.audioWaveView);
            tvTimer = (TextView) view.findViewById(R.id.tv_timer);
            tvTimer = (TextView) view.findViewById(R.id.tv_timer);
            llRetry = (LinearLayout) view.findViewById(R.id.ll_retry);
            tvRetry = (TextView) view.findViewById(R.id.ta_retry);
            tvCanceled = (TextView) view.findViewById(R.id.ta_canceled);
        }
    }


    /**
     * Returns a new list in reverse order, leaving the input untouched. For example, [r1, r2, r3]
     * becomes [r3, r2, r1], and null gives an empty list.
     */
    private List<ReplyDiscussionResponse> reverseList(List<ReplyDiscussionResponse> replyDiscussionResponses) {
        List<ReplyDiscussionResponse> answer = new ArrayList<>();
        if (replyDiscussionResponses != null) {
            for (int i = replyDiscussionResponses.size() - 1; i >= 0; i--) {
                answer.add(replyDiscussionResponses.get(i));
            }
        }
        return answer;
    }

    /**
     * When the file is already stored locally, reads its bytes into the wave view, shows its
     * length and enables drag-to-seek. Otherwise it starts the download, but only if storage
     * permission is held. Read errors are only printed, leaving the row as it was.
     */
    private void setupPlayer(final MediaPlayer mp, final AudioWaveView audioWaveView, final TextView tvTimer, DownloadAudioFileFromServer downloadAudioFileFromServer, ProgressBar uploadProgress) {
        //Search about file
        boolean isFileExit = downloadAudioFileFromServer.searchAboutFile();
        if (isFileExit) {
            try {
                Uri uri = Uri.fromFile(new File(downloadAudioFileFromServer.getLocalFilePath()));
                byte[] data;
                // The stream is closed by try-with-resources even if reading it into bytes fails.
                try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                    data = ((DiscussionBookingActivity)context).toByteArray(inputStream);
                }
                uploadProgress.setVisibility(View.GONE);
                tvTimer.setVisibility(View.VISIBLE);
                // The timer first shows the clip's full length, taken from the activity's
                // recorder, until playback starts replacing it with the current position.
                tvTimer.setText(String.format("%s", utilityPlayer.milliSecondsToTimer(((DiscussionBookingActivity)context).audioRecorder.getAudioLength(downloadAudioFileFromServer.getLocalFilePath()))));
                if (data != null) {
                    audioWaveView.setRawData(data, new OnSamplingListener() {
                        @Override
                        public void onComplete() {
                            // Once sampling finishes, the wave starts at zero progress.
                            audioWaveView.setProgress(0);
                        }
                    });
                    audioWaveView.setOnProgressListener(new OnProgressListener() {
                        @Override
                        public void onStartTracking(float v) {
                            // Dragging on the wave seeks the shared player. The touched progress is
                            // converted to milliseconds against the player's total duration, so
                            // the seek only makes sense when this row's file is the one loaded.
                            if (mp != null && mUpdateTimeTask.audioWaveView == audioWaveView) {
                                // mUpdateTimeTask.audioWaveView is the active row's wave, so
                                // dragging any other row's wave leaves the player untouched.
                                int totalDuration = mp.getDuration();
                                int currentPosition = utilityPlayer.progressToTimer((int) v, totalDuration);
                                // forward or backward to certain seconds
                                mp.seekTo(currentPosition);
                                audioWaveView.setProgress(v);
                                tvTimer.setText(utilityPlayer.milliSecondsToTimer(mp.getCurrentPosition()));
                            }
                        }

                        @Override
                        public void onStopTracking(float v) {

                        }

                        @Override
                        public void onProgressChanged(float v, boolean b) {

                        }
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] PERMISSIONS = {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                // Without permission the download is not started. The spinner is hidden and the
                // timer made invisible, keeping its space.
                if (!CheckAndRequestPermission.hasPermissions(context, PERMISSIONS)) {
                    uploadProgress.setVisibility(View.GONE);
                    tvTimer.setVisibility(View.INVISIBLE);
                } else {
                    uploadProgress.setVisibility(View.VISIBLE);
                    tvTimer.setVisibility(View.GONE);
                    downloadAudioFileFromServer.download();
                }
            } else {
                uploadProgress.setVisibility(View.VISIBLE);
                tvTimer.setVisibility(View.GONE);
                downloadAudioFileFromServer.download();
            }

        }
    }
    /**
     * Each run reads the player's position and duration, has utilityPlayer turn them into a
     * percentage for the wave, writes the elapsed time, and posts itself again 100 ms later. The
     * loop stops only when its callbacks are removed or a run throws before reposting.
     */
    public class UpdateTimerTaskRunnable implements Runnable
    {
        long currentDuration;
        long totalDuration;
        MediaPlayer mp;
        AudioWaveView audioWaveView;
        TextView tvTime;

        /**
         * Private, so only this adapter creates it. It then retargets the one instance through its
         * package-visible fields.
         */
        private UpdateTimerTaskRunnable(MediaPlayer mp, AudioWaveView audioWaveView, TextView tvTime)
        {
            this.mp = mp;
            this.audioWaveView = audioWaveView;
            this.tvTime = tvTime;
        }

        public void run()
        {
            try {
                totalDuration = mp.getDuration();
                currentDuration = mp.getCurrentPosition();

                // The percentage is cut to a whole number before it is drawn on the wave.
                int progress = (int) (utilityPlayer.getProgressPercentage(currentDuration, totalDuration));

                audioWaveView.setProgress(progress);

                tvTime.setText(utilityPlayer.milliSecondsToTimer(mp.getCurrentPosition()));
                // Run again after 100 milliseconds
                mHandler.postDelayed(this, 100);

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            }
        }

    }

    /**
     * Posts first and points the runnable at this row straight after. The first run is 100 ms
     * away, so it already sees the new player and views.
     */
    private void updateProgressBar(final MediaPlayer mp, final AudioWaveView audioWaveView, final TextView tvTimer) {
        mHandler.postDelayed(mUpdateTimeTask, 100);

        mUpdateTimeTask.tvTime = tvTimer;
        mUpdateTimeTask.audioWaveView = audioWaveView;
        mUpdateTimeTask.mp = mp;
    }

    /**
     * Does nothing while the spinner shows. Tapping a new row resets the previous row's views,
     * stops the loop, loads this row's file into the shared player and starts it. Tapping the same
     * row toggles pause and resume. Either way the completion listener is then re-bound to this
     * row.
     */
    private void playAudio(MediaPlayer mp, final TextView btnPlay, final AudioWaveView audioWaveView,
                           final TextView tvTimer, final int position, final ProgressBar uploadProgress, DownloadAudioFileFromServer downloadAudioFileFromServer) {
        if (uploadProgress.getVisibility() == View.GONE) {
            try {
                if (prevPosition != position) {
                    //Switch Item Handle
                    if (prevPosition != -1 && prevPosition < bookingDiscussionList.size()) {
                        //Reset Old View
                        DownloadAudioFileFromServer olddownladAudioFileFromServer = new DownloadAudioFileFromServer(context, Utils.getLink(RequestWrapper.PROTOCOL_PATH, bookingDiscussionList.get(prevPosition).getAudioFile()), bokID, prevPosition, ((DiscussionBookingActivity)context).bookingDiscussionList);
                        // The old row can be reset only while its holder is still attached. An
                        // off-screen row gets its play icon back when it is bound again.
                        if (((DiscussionBookingActivity)context).bookingDiscussionList.findViewHolderForAdapterPosition(prevPosition) != null) {
                            if (((DetailsViewHolder) ((DiscussionBookingActivity)context).bookingDiscussionList.findViewHolderForAdapterPosition(prevPosition)).tvTimer != null) {
                                if (((DetailsViewHolder) ((DiscussionBookingActivity)context).bookingDiscussionList.findViewHolderForAdapterPosition(prevPosition)).btnPlay != null) {
                                    if (((DetailsViewHolder) ((DiscussionBookingActivity)context).bookingDiscussionList.findViewHolderForAdapterPosition(prevPosition)).audioWaveView != null) {
                                        ((DetailsViewHolder) ((DiscussionBookingActivity)context).bookingDiscussionList.findViewHolderForAdapterPosition(prevPosition)).tvTimer.setText(
                                                String.format("%s",
                                                        utilityPlayer.milliSecondsToTimer(((DiscussionBookingActivity)context).audioRecorder.getAudioLength(olddownladAudioFileFromServer.getLocalFilePath()))));
                                        ((DetailsViewHolder) ((DiscussionBookingActivity)context).bookingDiscussionList.findViewHolderForAdapterPosition(prevPosition)).btnPlay.setText(context.getResources().getString(R.string.ic_play));
                                        ((DetailsViewHolder) ((DiscussionBookingActivity)context).bookingDiscussionList.findViewHolderForAdapterPosition(prevPosition)).audioWaveView.setProgress(0);
                                        ((DetailsViewHolder) ((DiscussionBookingActivity)context).bookingDiscussionList.findViewHolderForAdapterPosition(prevPosition)).uploadProgress.setVisibility(View.GONE);
                                        ((DetailsViewHolder) ((DiscussionBookingActivity)context).bookingDiscussionList.findViewHolderForAdapterPosition(prevPosition)).tvTimer.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                    // The old row's loop must stop before the player is reused, or it would keep
                    // drawing onto the old row's wave.
                    mHandler.removeCallbacks(mUpdateTimeTask);
                    prevPosition = position;
                    // reset returns the used player to its idle state, which setDataSource
                    // requires.
                    mp.reset();
                    mp.setDataSource(downloadAudioFileFromServer.getLocalFilePath());
                    // prepare loads the file synchronously on the calling thread before start is
                    // called.
                    mp.prepare();
                    //Update UI
                    audioWaveView.setEnabled(true);
                    audioWaveView.setProgress(0);
                    mp.start();
                    btnPlay.setText(context.getResources().getString(R.string.ic_pause));
                    updateProgressBar(mp, audioWaveView, tvTimer);
                } else {
                    // Same row: pausing leaves the loop posted, and resuming posts it again
                    // through updateProgressBar.
                    if (mp.isPlaying()) {
                        mp.pause();
                        btnPlay.setText(context.getResources().getString(R.string.ic_play));
                    } else {
                        mp.start();
                        btnPlay.setText(context.getResources().getString(R.string.ic_pause));
                        updateProgressBar(mp, audioWaveView, tvTimer);
                    }
                }
            } catch (FileNotFoundException e) {
                // Clearing the position makes the next tap try the load path again, instead of
                // toggling a player that never loaded.
                prevPosition = -1;
                e.printStackTrace();
            } catch (IOException e) {
                prevPosition = -1;
                e.printStackTrace();
            }
        }

        // Replaces any earlier listener on the shared player. When playback ends it stops the loop
        // and resets this call's button and wave.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mHandler.removeCallbacks(mUpdateTimeTask);
                btnPlay.setText(context.getResources().getString(R.string.ic_play));
                btnPlay.setText(context.getResources().getString(R.string.ic_play));
                audioWaveView.setProgress(0);
            }
        });

    }

    /**
     * Lets the caller set which row is treated as loaded. Passing -1 makes the next tap on any row
     * reload the player.
     */
    public void setPrePosition(int prePosition){
        this.prevPosition = prePosition;
    }
}
