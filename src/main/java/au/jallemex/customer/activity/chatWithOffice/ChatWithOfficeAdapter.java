/*
 * Binds a list of chat messages between the customer and the office into RecyclerView rows. Each
 * row is styled as the customer's own message (end-aligned, blue bubble, white text) or another
 * user's (start-aligned, grey, with avatar and name), and shows text, an audio player with a
 * waveform, or a photo grid. All rows share one MediaPlayer, one Handler and one progress
 * runnable. playAudio records in prevPosition which row is loaded, restores the previous row's
 * controls when another row is tapped, and the runnable polls the player every 100 ms to move that
 * row's waveform and timer. Audio files that are not yet on the device are downloaded through
 * DownloadAudioFileFromServer, gated by storage permission on API 23 and later. Unsent rows offer
 * retry, which rebuilds the message and hands it to the hosting ChatWithOfficeActivity, and
 * cancel, which drops it from the list.
 */
package au.jallemex.customer.activity.chatWithOffice;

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

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.ConnectionDetector;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.UtilityPlayer;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingDiscussionImageResultObject;
import au.jallemex.app.api.respone.ReplyDiscussionResponse;
import au.jallemex.app.api.respone.customer.ChatWithOfficeResultObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.view.CircleTransform;
import au.jallemex.customer.adapter.CustomerDiscussionPhotoAdapter;
import au.jallemex.customer.adapter.ReplyDiscussionViewHolder;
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

public class ChatWithOfficeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ReplyDiscussionViewHolder adapter;
    DisplayMetrics metrics;
    /**
     * One player for the whole list, so only one audio message can be loaded at a time; playAudio
     * resets it whenever a different row is played.
     */
    public MediaPlayer mp;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * adapter; the progress runnable runs there.
     */
    public Handler mHandler;
    /**
     * The single progress updater; updateProgressBar swaps its player, wave view and timer
     * targets, and onStartTracking compares its wave view with a row's own to decide whether that
     * row may seek.
     */
    public UpdateTimerTaskRunnable mUpdateTimeTask;
    private Context context;
    /**
     * Messages whose user id equals this value are drawn as the customer's own.
     */
    private int customerID;
    /**
     * Stored as passed in, not copied; retry and cancel remove entries from this same list.
     */
    private List<ChatWithOfficeResultObject> bookingDiscussionList;
    /**
     * When true, the date label is shown and the bubble margins shrink.
     */
    private boolean isSwipeLeft;
    private UtilityPlayer utilityPlayer;
    /**
     * True only between a successful prepare() and completion or a switch to another row.
     */
    private boolean isMediaPlayerPrepared = false;
    /**
     * Adapter position of the row currently loaded into mp, or -1 when none is; it is reset to -1
     * when loading fails, so the next tap loads the file again.
     */
    private int prevPosition = -1;
    /**
     * Only the first audio row bound checks for and asks for the storage permission; later rows
     * call setupPlayer directly.
     */
    private boolean isFirstAudioFile = true;

    /**
     * Builds the shared player, timer helper and handler. The updater starts with null wave and
     * timer targets, and updateProgressBar fills them in the same call that schedules it.
     */
    ChatWithOfficeAdapter(Context context, List<ChatWithOfficeResultObject> bookingDiscussionList, int customerID, String jobID, boolean isSwipeLeft) {
        this.context = context;
        this.bookingDiscussionList = bookingDiscussionList;
        this.customerID = customerID;
        this.isSwipeLeft = isSwipeLeft;
        mp = new MediaPlayer();
        utilityPlayer = new UtilityPlayer();
        mHandler = new Handler();
        mUpdateTimeTask = new UpdateTimerTaskRunnable(mp, null, null);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the static last activity, not the parent's context, so
        // MainApplication.sLastActivity must be non-null whenever a row is created.
        View itemView = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_list_item_contractor_discussion, parent, false);
        // A single row type serves every message; getItemViewType always returns 0.
        return new DetailsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // The index comes from getAdapterPosition, not the position argument, and the same index
        // is used for the list lookup, the previous-sender check and the play click handler.
        int index = viewHolder.getAdapterPosition();

        DetailsViewHolder vHolder = (DetailsViewHolder) viewHolder;
        metrics = new DisplayMetrics();
        MainApplication.sLastActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);


        // These params are changed in place and then handed back with setLayoutParams in each
        // branch. The cast requires the bubble's parent to be a LinearLayout.
        final LinearLayout.LayoutParams llCurrentUserBubble = (LinearLayout.LayoutParams) vHolder.llCurrentUserBubble.getLayoutParams();
        // The whole bind is guarded; any exception is sent to Crashlytics and the row stays as far
        // as it was bound.
        try {

            final ChatWithOfficeResultObject discussionResultObject = bookingDiscussionList.get(index);

            //date
            long unixTime = discussionResultObject.getCreated().getTime();
            // A one-element array lets the anonymous listeners below read a flag that is set later
            // in this method, since captured locals must be effectively final.
            final boolean[] imageFlag = {false};

            // Rows are recycled, so these views are reset to hidden on every bind.
            vHolder.llOtherUser.setVisibility(View.GONE);
            vHolder.tvCurrentUserVisibility.setVisibility(View.GONE);
            vHolder.tvCurrentUserEditVisibility.setVisibility(View.GONE);

            // Customer's own message: end-aligned, blue styling, white text and controls, no
            // avatar or name.
            if (discussionResultObject.getUser_id() == customerID) {
                vHolder.txtCurrentUserUsername.setVisibility(View.GONE);
                vHolder.txtLoginUserComment.setBackgroundResource(R.drawable.customer_comment_bubble);
                vHolder.rlPlayerContainer.setBackgroundResource(R.drawable.rounded_edit_text_blue);
                vHolder.tvTimer.setTextColor(ContextCompat.getColor(context, R.color.white));
                vHolder.audioWaveView.setWaveColor(ContextCompat.getColor(context, R.color.white));
                vHolder.btnPlay.setTextColor(ContextCompat.getColor(context, R.color.white));
                vHolder.uploadProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
                llCurrentUserBubble.gravity = Gravity.END;

                // With no swipe, the date is hidden and the margins are 48dp start and 16dp end;
                // when swiped, the date shows and the margins become 32dp start and 0 end.
                if (!isSwipeLeft) {
                    vHolder.tvCurrentUserDate.setVisibility(View.GONE);
                    llCurrentUserBubble.setMargins((int) CustomerUtils.dpToPx(48), 0, (int) CustomerUtils.dpToPx(16), 0);
                } else {
                    vHolder.tvCurrentUserDate.setVisibility(View.VISIBLE);
                    llCurrentUserBubble.setMargins((int) CustomerUtils.dpToPx(32), 0, 0, 0);
                }

                vHolder.llCurrentUserBubble.setLayoutParams(llCurrentUserBubble);

                // Only the top row, and only when it is the customer's own, gets 16dp start
                // padding and 8dp top and bottom padding.
                if (index == 0) {
                    vHolder.llParentMessageContainer.setPadding((int) CustomerUtils.dpToPx(16), (int) CustomerUtils.dpToPx(8), (int) CustomerUtils.dpToPx(0), (int) CustomerUtils.dpToPx(8));
                }

                vHolder.llRelayContainer.setGravity(Gravity.END);
                vHolder.txtLoginUserComment.setTextColor(ContextCompat.getColor(context, R.color.white));
                vHolder.otherUserAvatar.setVisibility(View.GONE);
                // A 180-degree turn about the Y axis mirrors the photo grid so its cells fill from
                // the right; the office branch sets it back to 0 because views are reused.
                vHolder.gvLoginUserPhoto.setRotationY(180);
                vHolder.llCurrentUserBubbleText.setGravity(Gravity.END);

                // Retry and player gravity are changed on the existing params objects and take
                // effect when the layout next runs.
                LinearLayout.LayoutParams retryLayout = (LinearLayout.LayoutParams) vHolder.llRetry.getLayoutParams();
                retryLayout.gravity = Gravity.END;

                LinearLayout.LayoutParams playerContainer = (LinearLayout.LayoutParams) vHolder.rlPlayerContainer.getLayoutParams();
                playerContainer.gravity = Gravity.END;
            } else {
                // Message from another user: start-aligned, grey bubble and controls, with name
                // and avatar unless grouped with the message before it.
                vHolder.txtCurrentUserUsername.setText(discussionResultObject.getUsername());
                vHolder.txtLoginUserComment.setBackgroundResource(R.drawable.office_comment_bubble);
                vHolder.rlPlayerContainer.setBackgroundResource(R.drawable.rounded_edit_text);
                vHolder.tvTimer.setTextColor(ContextCompat.getColor(context, R.color.color_gray_666));
                vHolder.audioWaveView.setWaveColor(ContextCompat.getColor(context, R.color.color_gray_666));
                vHolder.btnPlay.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                vHolder.uploadProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                llCurrentUserBubble.gravity = Gravity.START;
                vHolder.llCurrentUserBubbleText.setGravity(Gravity.START);


                // When swiped, the date shows and the margins are all 0; otherwise the date is
                // hidden and 56dp of end margin keeps the bubble off the far edge.
                if (isSwipeLeft) {
                    vHolder.tvCurrentUserDate.setVisibility(View.VISIBLE);
                    llCurrentUserBubble.setMargins(0, 0, 0, 0);
                } else {
                    vHolder.tvCurrentUserDate.setVisibility(View.GONE);
                    llCurrentUserBubble.setMargins(0, 0, (int) CustomerUtils.dpToPx(56), 0);
                    vHolder.llCurrentUserBubble.setLayoutParams(llCurrentUserBubble);
                }
                vHolder.llCurrentUserBubble.setLayoutParams(llCurrentUserBubble);

                vHolder.llRelayContainer.setGravity(Gravity.START);

                LinearLayout.LayoutParams retryLayout = (LinearLayout.LayoutParams) vHolder.llRetry.getLayoutParams();
                retryLayout.gravity = Gravity.START;

                LinearLayout.LayoutParams playerContainer = (LinearLayout.LayoutParams) vHolder.rlPlayerContainer.getLayoutParams();
                playerContainer.gravity = Gravity.START;

                vHolder.txtLoginUserComment.setTextColor(ContextCompat.getColor(context, R.color.color_gray_666));
                // Consecutive messages from one sender are grouped. For example, if rows 3 and 4
                // both come from user 12, row 4 hides the name and makes the avatar INVISIBLE,
                // which keeps its space so the bubbles stay aligned.
                if (bookingDiscussionList != null && bookingDiscussionList.size() > 0
                        && index > 0 && bookingDiscussionList.get(index - 1).getUser_id() == discussionResultObject.getUser_id()) {
                    vHolder.otherUserAvatar.setVisibility(View.INVISIBLE);
                    vHolder.txtCurrentUserUsername.setVisibility(View.GONE);
                } else {
                    vHolder.otherUserAvatar.setVisibility(View.VISIBLE);
                    vHolder.txtCurrentUserUsername.setVisibility(View.VISIBLE);
                }
                vHolder.gvLoginUserPhoto.setRotationY(0);
            }

            //check is audio or text message
            if (discussionResultObject.getIsAudio().equals("1")) {
                vHolder.rlPlayerContainer.setVisibility(View.VISIBLE);
                vHolder.txtLoginUserComment.setVisibility(View.GONE);
                // The waveform ignores touches until playAudio enables it for the playing row.
                vHolder.audioWaveView.setEnabled(false);

                // While the message is still uploading, a spinner replaces the play button.
                if (!discussionResultObject.isUploading()) {
                    vHolder.btnPlay.setVisibility(View.VISIBLE);
                    vHolder.uploadProgress.setVisibility(View.GONE);

                    // A download helper is made on each bind from the file URL, this row's index
                    // and the activity's list view, so the adapter's context must be a
                    // ChatWithOfficeActivity.
                    DownloadAudioFileFromServer download = new DownloadAudioFileFromServer(context, Utils.getLink(RequestWrapper.PROTOCOL_PATH, discussionResultObject.getAudioFile()), customerID, index, ((ChatWithOfficeActivity) context).bookingDiscussionList);

                    if (isFirstAudioFile) {
                        isFirstAudioFile = false;
                        // On API 23 and later, if storage access is missing, a request is made
                        // with code 2 and this row's player is not set up on this bind.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            if (!CheckAndRequestPermission.hasPermissions(context, PERMISSIONS)) {
                                ActivityCompat.requestPermissions(((ChatWithOfficeActivity) context), PERMISSIONS, 2);
                            } else {
                                setupPlayer(mp, vHolder.audioWaveView, vHolder.tvTimer, download, vHolder.uploadProgress);
                            }
                        } else {
                            setupPlayer(mp, vHolder.audioWaveView, vHolder.tvTimer, download, vHolder.uploadProgress);
                        }
                    } else {
                        setupPlayer(mp, vHolder.audioWaveView, vHolder.tvTimer, download, vHolder.uploadProgress);
                    }

                    // The play button is reset to the play glyph and enabled on the UI thread
                    // whenever an audio row is bound.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                vHolder.btnPlay.setText(context.getResources().getString(R.string.ic_play));
                                vHolder.btnPlay.setEnabled(true);
                                vHolder.audioWaveView.setEnabled(false);
                            }
                        });
                    }
                    vHolder.btnPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps are ignored while the spinner shows, which covers both an
                            // upload and a download in progress.
                            if (vHolder.uploadProgress.getVisibility() != View.VISIBLE) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    if (!CheckAndRequestPermission.hasPermissions(context, PERMISSIONS)) {
                                        ActivityCompat.requestPermissions(((ChatWithOfficeActivity) context), PERMISSIONS, 2);
                                    } else {
                                        // The permission is checked again on each tap, because it
                                        // may have been refused when the row was bound.
                                        playAudio(mp, vHolder.btnPlay, vHolder.audioWaveView, vHolder.tvTimer, index, vHolder.uploadProgress, download);
                                    }
                                } else {
                                    playAudio(mp, vHolder.btnPlay, vHolder.audioWaveView, vHolder.tvTimer, index, vHolder.uploadProgress, download);
                                }
                            }
                        }
                    });
                } else {
                    vHolder.btnPlay.setVisibility(View.INVISIBLE);
                    vHolder.uploadProgress.setVisibility(View.VISIBLE);
                }
            } else {
                // The text is decoded by CustomerUtils.decodeRequestObjects before it is shown. A
                // message that is blank after trimming, such as a photo-only post, hides the
                // bubble.
                vHolder.txtLoginUserComment.setText(CustomerUtils.decodeRequestObjects(discussionResultObject.getUser_message()));
                vHolder.rlPlayerContainer.setVisibility(View.GONE);
                if (CustomerUtils.decodeRequestObjects(discussionResultObject.getUser_message()).trim().equalsIgnoreCase("")) {
                    vHolder.txtLoginUserComment.setVisibility(View.GONE);
                } else {
                    vHolder.txtLoginUserComment.setVisibility(View.VISIBLE);
                }
            }

            vHolder.tvCurrentUserDate.setText(CustomerUtils.getTimeMessages(unixTime));

            // The avatar loads as a circle; the default user icon shows while it loads and if the
            // load fails.
            Picasso.get()
                    .load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, discussionResultObject.getAvatar()))
                    .placeholder(R.drawable.ic_user_avatar)
                    .error(R.drawable.ic_user_avatar)
                    .transform(new CircleTransform())
                    .into(vHolder.otherUserAvatar);

            // The grid adapter receives new objects that carry only the thumbnail path and whether
            // the author is the customer.
            if (discussionResultObject.getImages() != null
                    && !(discussionResultObject.getImages().size() == 0)) {
                imageFlag[0] = true;
                ArrayList<BookingDiscussionImageResultObject> images = new ArrayList<>();

                for (int i = 0; i < discussionResultObject.getImages().size(); i++) {
                    BookingDiscussionImageResultObject image = new BookingDiscussionImageResultObject();
                    image.setThumbnail_path(discussionResultObject.getImages().get(i).getThumbnail_path());
                    if (discussionResultObject.getUser_id() == customerID) {
                        image.setCustomer(true);
                    } else {
                        image.setCustomer(false);
                    }
                    images.add(image);
                }

                CustomerDiscussionPhotoAdapter adapter = new CustomerDiscussionPhotoAdapter(images);
                vHolder.gvLoginUserPhoto.setAdapter(adapter);
                vHolder.gvLoginUserPhoto.setVisibility(View.VISIBLE);
            } else {
                imageFlag[0] = false;
                // An empty adapter clears photos left over from the row that this view showed
                // before.
                vHolder.gvLoginUserPhoto.setAdapter(new CustomerDiscussionPhotoAdapter(new ArrayList<BookingDiscussionImageResultObject>()));
            }

            // A long press opens the discussion dialog with own-message flags and whether the
            // message has images; returning true consumes the press, so the item click below does
            // not fire.
            vHolder.gvLoginUserPhoto.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (discussionResultObject.getUser_id() == customerID) {
                            DiscussionDialog.getInstance(discussionResultObject, true, imageFlag[0], true).show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                        } else {
                            DiscussionDialog.getInstance(discussionResultObject, false, imageFlag[0], false).show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    return true;
                }
            });

            // A tap opens the full-size viewer at the tapped index, with the large image list
            // under "images" and the index under "CurrentPossition"; with no images, an empty list
            // is passed.
            vHolder.gvLoginUserPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    try {
                        ArrayList<String> largeImages = new ArrayList<>();
                        if (discussionResultObject.getImages() != null
                                && !(discussionResultObject.getImages().size() == 0)) {
                            largeImages = discussionResultObject.getLargeimages();
                        }
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("images", largeImages);
                        bundle.putInt("CurrentPossition", pos);

                        DialogViewImageDiscussion viewImageFragment = new DialogViewImageDiscussion();
                        viewImageFragment.setArguments(bundle);
                        viewImageFragment.show(MainApplication.sLastActivity.getSupportFragmentManager(), "imageView");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });

            // Returning false leaves this long press unconsumed, unlike the photo grid's handler,
            // which returns true.
            vHolder.txtLoginUserComment.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        if (discussionResultObject.getUser_id() == customerID) {
                            DiscussionDialog.getInstance(discussionResultObject, true, imageFlag[0], true).show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                        } else {
                            DiscussionDialog.getInstance(discussionResultObject, false, imageFlag[0], false).show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    return false;
                }
            });

            // Same dialog as the text bubble, opened from a long press on the audio player.
            vHolder.rlPlayerContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        if (discussionResultObject.getUser_id() == customerID) {
                            DiscussionDialog.getInstance(discussionResultObject, true, imageFlag[0], true).show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                        } else {
                            DiscussionDialog.getInstance(discussionResultObject, false, imageFlag[0], false).show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    return false;
                }
            });

            // Messages the server has not accepted show the retry and cancel row.
            if (!discussionResultObject.isRequestSend()) {
                vHolder.llRetry.setVisibility(View.VISIBLE);
                vHolder.tvCurrentUserEditVisibility.setVisibility(View.GONE);
            } else {
                vHolder.llRetry.setVisibility(View.GONE);
            }

            // Retry runs only when there is a connection. It copies every listed field into a
            // fresh object and temporarily swaps the activity's staged images for this message's
            // saved temporary images so sendData sends those. It removes the failed row, then
            // appends the images that were staged before the retry and re-enables posting if any
            // remain.
            vHolder.tvRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ConnectionDetector.isConnectingToInternet()) {
                        if (context != null) {
                            ChatWithOfficeResultObject resultObject = new ChatWithOfficeResultObject();
                            resultObject.setAudioFile(discussionResultObject.getAudioFile());
                            resultObject.setIsAudio(discussionResultObject.getIsAudio());
                            resultObject.setAvatar(discussionResultObject.getAvatar());
                            resultObject.setCreated(discussionResultObject.getCreated());
                            resultObject.setDiscussion_id(discussionResultObject.getDiscussion_id());
                            resultObject.setImages(discussionResultObject.getImages());
                            resultObject.setNotifyCustomer(discussionResultObject.isNotifyCustomer());
                            resultObject.setUser_message(discussionResultObject.getUser_message());
                            resultObject.setUploading(discussionResultObject.isUploading());
                            resultObject.setUser_id(discussionResultObject.getUser_id());
                            resultObject.setUser_name(discussionResultObject.getUser_name());
                            resultObject.setUser_role_id(discussionResultObject.getUser_role_id());
                            resultObject.setUsername(discussionResultObject.getUsername());
                            resultObject.setRequestSend(discussionResultObject.isRequestSend());

                            List<String> currentImages = new ArrayList<>();
                            if (context != null && context instanceof ChatWithOfficeActivity) {
                                if (((ChatWithOfficeActivity) context).imagePaths != null) {
                                    currentImages.addAll(((ChatWithOfficeActivity) context).imagePaths);
                                    ((ChatWithOfficeActivity) context).imagePaths.clear();
                                    ((ChatWithOfficeActivity) context).imagePaths.addAll(discussionResultObject.getTempImageList());
                                }
                                // The failed entry is removed before the copy is shown and sent,
                                // so the list does not hold both at once.
                                bookingDiscussionList.remove(discussionResultObject);
                                notifyDataSetChanged();

                                ((ChatWithOfficeActivity) context).showInViewToSend(resultObject);
                                ((ChatWithOfficeActivity) context).sendData(resultObject);

                                ((ChatWithOfficeActivity) context).imagePaths.addAll(currentImages);

                                if (((ChatWithOfficeActivity) context).imagePaths.size() > 0) {
                                    ((ChatWithOfficeActivity) context).post.setEnabled(true);
                                }

                            }
                        }
                    } else {
                        // Without a connection the row is left as it is and a no-internet message
                        // is shown.
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });

            // Cancel drops the unsent message and redraws the whole list.
            vHolder.tvCanceled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bookingDiscussionList.remove(discussionResultObject);
                    notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return bookingDiscussionList != null ? bookingDiscussionList.size() : 0;
    }

    /**
     * Returns a new list in reverse order, so [a, b, c] gives [c, b, a]; a null input gives an
     * empty list.
     */
    private List<ReplyDiscussionResponse> reverseList(List<ReplyDiscussionResponse> replyDiscussionResponses) {
        List<ReplyDiscussionResponse> newList = new ArrayList<>();
        if (replyDiscussionResponses != null) {
            for (int i = replyDiscussionResponses.size() - 1; i >= 0; i--) {
                newList.add(replyDiscussionResponses.get(i));
            }
        }
        return newList;
    }

    /**
     * If the file is already on the device, its bytes are read to draw the waveform and its length
     * is shown; otherwise a download starts, but only when storage permission allows it.
     */
    private void setupPlayer(final MediaPlayer mp, final AudioWaveView audioWaveView, final TextView tvTime, final DownloadAudioFileFromServer download, final ProgressBar uploadProgress) {

        if (download.searchAboutFile()) {
            try {
                byte[] inputData;
                // try-with-resources closes the stream even when the read fails.
                try (InputStream iStream = context.getContentResolver().openInputStream(Uri.fromFile(new File(download.getLocalFilePath())))) {
                    inputData = ((ChatWithOfficeActivity) context).toByteArray(iStream);
                }

                uploadProgress.setVisibility(View.GONE);
                tvTime.setVisibility(View.VISIBLE);
                // The duration comes from the activity's audio recorder reading the local file,
                // and milliSecondsToTimer formats it.
                tvTime.setText(String.format("%s", utilityPlayer.milliSecondsToTimer(((ChatWithOfficeActivity) context).audioRecorder.getAudioLength(download.getLocalFilePath()))));

                if (inputData != null) {
                    // The waveform is drawn from the raw file bytes and set back to zero progress
                    // once sampling finishes.
                    audioWaveView.setRawData(inputData, new OnSamplingListener() {
                        @Override
                        public void onComplete() {
                            audioWaveView.setProgress(0f);
                        }
                    });

                    audioWaveView.setOnProgressListener(new OnProgressListener() {
                        @Override
                        public void onProgressChanged(float progress, boolean fromUser) {
                        }

                        @Override
                        public void onStartTracking(float progress) {
                            // Seeking is allowed only when the updater is bound to this wave view,
                            // that is, when this row is the one loaded into mp.
                            if (mp != null && mUpdateTimeTask.audioWaveView == audioWaveView) {
                                int totalDuration = mp.getDuration();
                                // The seek target is computed from the touched progress
                                // value, before it is applied to the wave view.
                                int currentPosition = utilityPlayer.progressToTimer((int) progress, totalDuration);

                                mp.seekTo(currentPosition);
                                audioWaveView.setProgress(progress);
                                tvTime.setText(utilityPlayer.milliSecondsToTimer(mp.getCurrentPosition()));
                            }
                        }

                        @Override
                        public void onStopTracking(float progress) {

                        }
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            // Without permission, the spinner is hidden and the timer is made INVISIBLE, keeping
            // its space. With permission, the spinner shows until the download ends, which also
            // blocks play taps.
            String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!CheckAndRequestPermission.hasPermissions(context, PERMISSIONS)) {
                    uploadProgress.setVisibility(View.GONE);
                    tvTime.setVisibility(View.INVISIBLE);
                } else {
                    uploadProgress.setVisibility(View.VISIBLE);
                    tvTime.setVisibility(View.GONE);
                    download.download();
                }
            } else {
                uploadProgress.setVisibility(View.VISIBLE);
                tvTime.setVisibility(View.GONE);
                download.download();
            }
        }
    }

    /**
     * The updater is posted 100 ms ahead and retargeted right after, so its first run already uses
     * the new player, wave view and timer.
     */
    private void updateProgressBar(MediaPlayer mp, AudioWaveView audioWaveView, TextView tvTime) {
        mHandler.postDelayed(mUpdateTimeTask, 100);
        mUpdateTimeTask.tvTime = tvTime;
        mUpdateTimeTask.audioWaveView = audioWaveView;
        mUpdateTimeTask.mp = mp;
    }

    /**
     * Tapping a different row loads that row's local file and starts it from the beginning.
     * Tapping the row that is already loaded toggles between pause and resume.
     */
    private void playAudio(MediaPlayer mp, TextView btnPlay, AudioWaveView audioWaveView, TextView tvTime, int position, ProgressBar uploadProgress, DownloadAudioFileFromServer download) {
        if (prevPosition != position) {
            isMediaPlayerPrepared = false;
        }
        // Nothing plays while a spinner is visible on this row.
        if (uploadProgress.getVisibility() == View.GONE) {
            try {
                if (prevPosition != position) {
                    // The bounds check matters because retry or cancel may have shortened the list
                    // since prevPosition was set.
                    if (prevPosition != -1 && prevPosition < bookingDiscussionList.size()) {
                        // This helper exists only to find the previous row's local file path so
                        // its full duration can be shown again.
                        DownloadAudioFileFromServer downloadLater = new DownloadAudioFileFromServer(context, Utils.getLink(RequestWrapper.PROTOCOL_PATH, bookingDiscussionList.get(prevPosition).getAudioFile()), customerID, prevPosition, ((ChatWithOfficeActivity) context).bookingDiscussionList);
                        // findViewHolderForAdapterPosition returns null when the previous row is
                        // off screen; in that case there is nothing to restore, and its next bind
                        // resets it anyway.
                        if (((ChatWithOfficeActivity) context).bookingDiscussionList.findViewHolderForAdapterPosition(prevPosition) != null && ((DetailsViewHolder) ((ChatWithOfficeActivity) context).bookingDiscussionList.findViewHolderForAdapterPosition(prevPosition)).tvTimer != null && ((DetailsViewHolder) ((ChatWithOfficeActivity) context).bookingDiscussionList.findViewHolderForAdapterPosition(prevPosition)).btnPlay != null && ((DetailsViewHolder) ((ChatWithOfficeActivity) context).bookingDiscussionList.findViewHolderForAdapterPosition(prevPosition)).audioWaveView != null) {
                            ((DetailsViewHolder) ((ChatWithOfficeActivity) context).bookingDiscussionList.findViewHolderForAdapterPosition(prevPosition)).tvTimer.setText(String.format("%s", utilityPlayer.milliSecondsToTimer(((ChatWithOfficeActivity) context).audioRecorder.getAudioLength(downloadLater.getLocalFilePath()))));
                            ((DetailsViewHolder) ((ChatWithOfficeActivity) context).bookingDiscussionList.findViewHolderForAdapterPosition(prevPosition)).btnPlay.setText(context.getResources().getString(R.string.ic_play));
                            ((DetailsViewHolder) ((ChatWithOfficeActivity) context).bookingDiscussionList.findViewHolderForAdapterPosition(prevPosition)).audioWaveView.setProgress(0f);
                            ((DetailsViewHolder) ((ChatWithOfficeActivity) context).bookingDiscussionList.findViewHolderForAdapterPosition(prevPosition)).uploadProgress.setVisibility(View.GONE);
                            ((DetailsViewHolder) ((ChatWithOfficeActivity) context).bookingDiscussionList.findViewHolderForAdapterPosition(prevPosition)).tvTimer.setVisibility(View.VISIBLE);
                        }
                    }
                    // The updater is stopped before the player is reset, so it cannot read the
                    // player during the switch.
                    mHandler.removeCallbacks(mUpdateTimeTask);
                    prevPosition = position;
                    // reset() returns the player to the idle state, the only state in which
                    // setDataSource is allowed; prepare() then blocks the calling thread until the
                    // file is ready.
                    mp.reset();
                    mp.setDataSource(download.getLocalFilePath());
                    mp.prepare();
                    isMediaPlayerPrepared = true;
                    audioWaveView.setEnabled(true);
                    audioWaveView.setProgress(0f);
                    mp.start();
                    btnPlay.setText(context.getResources().getString(R.string.ic_pause));
                    updateProgressBar(mp, audioWaveView, tvTime);
                } else {
                    // Pausing leaves the updater posted, so it keeps redrawing the paused position
                    // until completion or a row switch removes it.
                    if (mp.isPlaying()) {
                        mp.pause();
                        btnPlay.setText(context.getResources().getString(R.string.ic_play));
                    } else {
                        mp.start();
                        btnPlay.setText(context.getResources().getString(R.string.ic_pause));
                        updateProgressBar(mp, audioWaveView, tvTime);
                    }
                }
            } catch (FileNotFoundException e) {
                // Clearing prevPosition makes the next tap on any row go through the full load
                // path again.
                prevPosition = -1;
                e.printStackTrace();
            } catch (IOException e) {
                prevPosition = -1;
                e.printStackTrace();
            }
        }
        // Set on every tap, so the most recently tapped row receives the completion callback. The
        // updater is removed when playback ends.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mHandler.removeCallbacks(mUpdateTimeTask);
                btnPlay.setText(context.getResources().getString(R.string.ic_play));
                btnPlay.setText(context.getResources().getString(R.string.ic_play));
                audioWaveView.setProgress(0f);
                isMediaPlayerPrepared = false;
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Reads the shared player's duration and position, converts them with getProgressPercentage,
     * and pushes the result to the bound waveform and timer. It then re-posts itself every 100 ms
     * until removeCallbacks stops it.
     */
    class UpdateTimerTaskRunnable implements Runnable {
        /**
         * Both durations are last-read values in milliseconds, refreshed at the start of each run.
         */
        long totalDuration;
        long currentDuration;
        MediaPlayer mp;
        AudioWaveView audioWaveView;
        TextView tvTime;

        private UpdateTimerTaskRunnable(MediaPlayer mp, AudioWaveView audioWaveView, TextView tvTime) {
            this.mp = mp;
            this.audioWaveView = audioWaveView;
            this.tvTime = tvTime;
        }

        public void run() {
            try {
                totalDuration = mp.getDuration();
                currentDuration = mp.getCurrentPosition();

                // The cast drops any fractional part before the value reaches the wave view.
                int progress = (int) (utilityPlayer.getProgressPercentage(currentDuration, totalDuration));
                audioWaveView.setProgress(progress);
                tvTime.setText(utilityPlayer.milliSecondsToTimer(mp.getCurrentPosition()));
                // Running this thread after 100 milliseconds
                mHandler.postDelayed(this, 100);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up every view of a message row once, when the row is created, so bind only reads
     * fields.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {


        /**
         * Declared as a RelativeLayout, but bind casts its params to LinearLayout.LayoutParams.
         */
        private RelativeLayout llCurrentUserBubble;
        private LinearLayout llOtherUser;
        private TextView txtLoginUserComment, tvCurrentUserDate, tvCurrentUserVisibility, tvCurrentUserEditVisibility;
        private ImageView otherUserAvatar;
        private GridView gvLoginUserPhoto;
        private TextView txtCurrentUserUsername;
        private RecyclerView lvReplyLoginUser;
        private LinearLayout llRelayContainer;
        private LinearLayout llParentMessageContainer;
        private LinearLayout llCurrentUserBubbleText;

        /**
         * The player container and retry row also have their params cast to
         * LinearLayout.LayoutParams in bind, so each must sit inside a LinearLayout.
         */
        private LinearLayout rlPlayerContainer;
        private TextView btnPlay;
        private ProgressBar uploadProgress;
        private AudioWaveView audioWaveView;
        private TextView tvTimer;

        private LinearLayout llRetry;
        private TextView tvRetry, tvCanceled;


        /**
         * Some lookups cast explicitly and others rely on the generic return type of findViewById;
         * both give the same view objects.
         */
        private DetailsViewHolder(View itemView) {
            super(itemView);
            llCurrentUserBubble = (RelativeLayout) itemView.findViewById(R.id.ll_current_user_bubble);
            llOtherUser = (LinearLayout) itemView.findViewById(R.id.ll_other_user);

            txtLoginUserComment = (TextView) itemView.findViewById(R.id.txt_current_user_comment);
            tvCurrentUserDate = (TextView) itemView.findViewById(R.id.tv_current_user_date);
            tvCurrentUserVisibility = (TextView) itemView.findViewById(R.id.tv_current_user_visibility);
            tvCurrentUserEditVisibility = (TextView) itemView.findViewById(R.id.tv_current_user_edit_visibility);
            otherUserAvatar = (ImageView) itemView.findViewById(R.id.imv_current_user_avatar);
            gvLoginUserPhoto = (GridView) itemView.findViewById(R.id.gv_current_user_photo);
            txtCurrentUserUsername = (TextView) itemView.findViewById(R.id.txt_current_user_username);
            lvReplyLoginUser = (RecyclerView) itemView.findViewById(R.id.lv_current_user_reply);
            llRelayContainer = (LinearLayout) itemView.findViewById(R.id.ll_relay_container);
            llParentMessageContainer = (LinearLayout) itemView.findViewById(R.id.ll_parent_message_container);
            llCurrentUserBubbleText = (LinearLayout) itemView.findViewById(R.id.ll_current_user_bubble_text);

            rlPlayerContainer = (LinearLayout) itemView.findViewById(R.id.rl_player_container);
            btnPlay = itemView.findViewById(R.id.btnPlay);
            uploadProgress = itemView.findViewById(R.id.uploadProgress);
            audioWaveView = itemView.findViewById(R.id.audioWaveView);
            tvTimer = itemView.findViewById(R.id.tv_timer);

            llRetry = itemView.findViewById(R.id.ll_retry);
            tvRetry = itemView.findViewById(R.id.ta_retry);
            tvCanceled = itemView.findViewById(R.id.ta_canceled);
        }

    }
}
