/*
 * Binds each discussion message of a booking or complaint screen into a RecyclerView row, with its
 * text, photos, a voice clip player, nested replies, and controls to reply, change visibility,
 * retry a failed send or cancel it. onBindViewHolder fills the row from bookingDiscussionList, and
 * each tap handler opens a dialog or calls back into the hosting activity cast from context. All
 * audio rows share one MediaPlayer: setupPlayer prepares a row's waveform or starts a download
 * when a row is bound, and playAudio loads, pauses or resumes the clip when its button is tapped.
 * While a clip plays, UpdateTimerTaskRunnable reposts itself on mHandler every 100 ms to move the
 * wave and timer of the row in prevPosition, until a row switch or completion removes it.
 * Visibility edits go through editVisibilityDialog, a confirm dialog, then
 * sendEditDiscussionVisibility on a worker thread.
 */
package au.jallemex.app.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.ConnectionDetector;
import au.jallemex.app.Utils.DownloadAudioFileFromServer;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.UtilityPlayer;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ComplaintMessagesActivity;
import au.jallemex.app.activity.DiscussionBookingActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingDiscussionImageResultObject;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.ReplyDiscussionResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.DialogReplyDiscussion;
import au.jallemex.customer.dialog.DialogViewImageDiscussion;
import au.jallemex.app.dialog.DiscussionDialog;
import au.jallemex.app.entities.VoiceRecorder;
import au.jallemex.app.view.CircleTransform;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

import rm.com.audiowave.AudioWaveView;
import rm.com.audiowave.OnProgressListener;
import rm.com.audiowave.OnSamplingListener;

/**
 * Every row uses view type 0 and one layout held by DetailsViewHolder, so each row can hold text,
 * photos, audio and replies at once and hides the parts a message lacks.
 */
public class DiscussionViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used as a plain Context and also cast to Activity, ComplaintMessagesActivity or
     * DiscussionBookingActivity; discussionList() casts to DiscussionBookingActivity whenever it
     * is not a ComplaintMessagesActivity, so audio rows need one of those two hosts.
     */
    private Context context;
    /**
     * The constructor keeps the caller's list reference, so the retry and cancel handlers that
     * remove items here change the caller's list as well.
     */
    private List<BookingDiscussionResultObject> bookingDiscussionList;
    /**
     * Reassigned on every bind with the reversed replies of the row being bound, and read again by
     * the Runnable that builds that row's reply adapter.
     */
    private List<ReplyDiscussionResponse> replyDiscussionList;
    /**
     * Holds the reply adapter created by the most recent bind that had replies.
     */
    public ReplyDiscussionViewHolder adapter;
    /**
     * Passed unchanged to DownloadAudioFileFromServer, DialogReplyDiscussion and
     * ReplyDiscussionViewHolder.
     */
    private int id;
    /**
     * Compared case-insensitively with "closed"; on the complaint screen a closed status hides
     * reply and edit-visibility controls on every row.
     */
    private String status;
    /**
     * Sent as the "type" form field outside the complaint screen, and passed to the reply dialog
     * and reply adapter.
     */
    private String type;
    /**
     * Value sent as new_visibility when the staff-and-customer option is confirmed; it is also the
     * value option 1 is compared with.
     */
    private final int VISIBILITY_ALL = 3;
    /**
     * A message whose visibility equals this value gets the staff-only label and option 0 checked;
     * any other value gets the staff-and-customer label and option 1.
     */
    private final int VISIBILITY_OFFICE_CONTRACTOR = 2;
    /**
     * Starts null and is set only by editVisibilityDialog; sendEditDiscussionVisibility dismisses
     * it, so that dialog must have been built first.
     */
    private AlertDialog alertDialog = null;
    /**
     * Stays true until the first bound audio row that is not uploading; only that bind requests
     * storage permission instead of calling setupPlayer when permission is missing.
     */
    private boolean isFirstAudioFile;
    /**
     * One player for every audio row; playAudio resets and reloads it whenever a row other than
     * prevPosition is tapped.
     */
    public MediaPlayer mp;
    public UtilityPlayer utilityPlayer;
    /**
     * Adapter position of the row last loaded into mp; -1 means none, and it returns to -1 after a
     * load fails with IOException.
     */
    public int prevPosition = -1;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that built
     * the adapter.
     */
    public Handler mHandler;
    /**
     * A single runnable reused for every row; updateProgressBar points its mp, wave and timer
     * fields at the row being played.
     */
    public UpdateTimerTaskRunnable mUpdateTimeTask;


    /**
     * The runnable starts with null views, and only gets a wave view and timer once
     * updateProgressBar assigns them.
     */
    public DiscussionViewAdapter(Context context, List<BookingDiscussionResultObject> results, int id, String status, String type) {
        this.isFirstAudioFile = true;
        this.context = context;
        this.bookingDiscussionList = results;
        this.id = id;
        this.status = status;
        this.type = type;
        mp = new MediaPlayer();
        utilityPlayer = new UtilityPlayer();
        mHandler = new Handler();
        mUpdateTimeTask = new UpdateTimerTaskRunnable(mp,null,null);
    }

    /**
     * Always 0, so onCreateViewHolder ignores viewType and builds the same holder for every row.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater comes from MainApplication.sLastActivity rather than from parent's context.
        LayoutInflater layoutInflater = LayoutInflater.from(MainApplication.sLastActivity);
        return new DetailsViewHolder(layoutInflater.inflate(R.layout.list_item_contractor_discussion_new, parent, false));
    }

    /**
     * Everything runs inside one try, so any exception while binding is recorded to Crashlytics
     * and the row is left as far as it got instead of crashing the list.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final DetailsViewHolder detailsViewHolder = (DetailsViewHolder) holder;

        try {
            final BookingDiscussionResultObject discussionResultObject = bookingDiscussionList.get(position);
            // The position is stored on the message so the retry handler can copy it through
            // getPosition into the resent copy.
            discussionResultObject.setPosition(position);
            // ts is passed to Utils.getTimeMessages below to fill the date label.
            long ts = discussionResultObject.getCreated().getTime();

            // A one-element array lets the anonymous listeners below read the flag; the image
            // section sets it true when the message has a photo list or a single thumbnail.
            final boolean[] imageFlag = {false};
            // The other-user block is hidden for every row, so each message is drawn in the
            // current-user layout.
            detailsViewHolder.llOtherUser.setVisibility(View.GONE);

            // User ids are compared with ==; only the logged-in user's own messages show the
            // edit-visibility control and the "you" name, others show getUsername().
            if (discussionResultObject.getUser_id() == MainApplication.getLoginUser().getUser_id()) {

                detailsViewHolder.tvCurrentUserEditVisibility.setVisibility(View.VISIBLE);
                detailsViewHolder.tvCurrentUserEditVisibility.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editVisibilityDialog(discussionResultObject, detailsViewHolder);
                    }
                });

                detailsViewHolder.txtCurrentUserUsername.setText(context.getString(R.string.you));
            } else {
                detailsViewHolder.tvCurrentUserEditVisibility.setVisibility(View.GONE);

                detailsViewHolder.txtCurrentUserUsername.setText(discussionResultObject.getUsername());
            }

            // A message is audio only when getIsAudio() equals "1"; audio rows show the player and
            // hide the text bubble.
            if(discussionResultObject.getIsAudio().equals("1")) {
                detailsViewHolder.rlPlayerContainer.setVisibility(View.VISIBLE);
                detailsViewHolder.llCurrentUserBubble.setVisibility(View.GONE);
                // Play and wave start disabled; the UI-thread block below enables the button, and
                // the wave is enabled only once playAudio loads the clip.
                detailsViewHolder.btnPlay.setEnabled(false);
                detailsViewHolder.audioWaveView.setEnabled(false);

                // In the uploading branch no player setup or click listener is attached; the row
                // only shows the spinner.
                if(!discussionResultObject.isUploading()) {
                    detailsViewHolder.btnPlay.setVisibility(View.VISIBLE);
                    detailsViewHolder.uploadProgress.setVisibility(View.GONE);

                    // A new downloader is made on every bind from the full link to the audio file,
                    // the id, this position and the list view returned by discussionList().
                    DownloadAudioFileFromServer dw = new DownloadAudioFileFromServer(context,
                                                  Utils.getLink(RequestWrapper.PROTOCOL_PATH, discussionResultObject.getAudioFile()),
                                                                      id, position, discussionList());

                    // On API 23 and up, the first audio bind asks for read and write storage with
                    // request code 2 when either is missing and skips setupPlayer; later binds
                    // call setupPlayer, which checks permission itself before downloading.
                    if (isFirstAudioFile) {
                        isFirstAudioFile = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String[] permission = new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            };
                            if (!CheckAndRequestPermission.hasPermissions(context, permission)) {
                                ActivityCompat.requestPermissions(((Activity)context), permission, 2);
                            }else {
                                setupPlayer(mp, detailsViewHolder.audioWaveView, detailsViewHolder.tvTimer , dw, detailsViewHolder.btnPlay, detailsViewHolder.uploadProgress);
                            }
                        } else {
                            setupPlayer(mp, detailsViewHolder.audioWaveView, detailsViewHolder.tvTimer, dw, detailsViewHolder.btnPlay, detailsViewHolder.uploadProgress);
                        }
                    } else
                        setupPlayer(mp, detailsViewHolder.audioWaveView, detailsViewHolder.tvTimer, dw, detailsViewHolder.btnPlay, detailsViewHolder.uploadProgress);

                    // Runs on the UI thread of sLastActivity to show the play icon and enable the
                    // button; the wave stays disabled until playback starts.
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

                    // A tap does nothing while the spinner is visible; on API 23 and up each tap
                    // checks storage permission again and requests it instead of playing when it
                    // is missing.
                    detailsViewHolder.btnPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // playAudio then demands the spinner be GONE, a stricter test than
                            // this one, which also lets INVISIBLE through.
                            if(detailsViewHolder.uploadProgress.getVisibility() != View.VISIBLE) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    String[] permission = new String[]{
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    };
                                    if (!CheckAndRequestPermission.hasPermissions(context, permission)) {
                                        ActivityCompat.requestPermissions(((Activity)context), permission, 2);
                                    }else
                                        playAudio(mp, detailsViewHolder.btnPlay, detailsViewHolder.audioWaveView, detailsViewHolder.tvTimer, position, detailsViewHolder.uploadProgress, dw);
                                } else
                                    playAudio(mp, detailsViewHolder.btnPlay, detailsViewHolder.audioWaveView, detailsViewHolder.tvTimer, position, detailsViewHolder.uploadProgress, dw);

                            }
                        }
                    });
                }else {
                    // INVISIBLE keeps the play button's space in the layout while the spinner
                    // stands in for it.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                detailsViewHolder.btnPlay.setVisibility(View.INVISIBLE);
                                detailsViewHolder.uploadProgress.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }else {
                // Text rows hide the player and show the bubble only when the decoded message is
                // non-blank after trimming, so a photo-only message has no empty bubble.
                detailsViewHolder.rlPlayerContainer.setVisibility(View.GONE);



                if (Utils.decodeRequestObjects(discussionResultObject.getUser_message()).trim().equalsIgnoreCase(""))
                    detailsViewHolder.llCurrentUserBubble.setVisibility(View.GONE);
                else
                    detailsViewHolder.llCurrentUserBubble.setVisibility(View.VISIBLE);
            }

            // Labels follow the rule stated with the constants: 2 gives staff only, every other
            // value gives staff and customer.
            if (discussionResultObject.getVisibility() == VISIBILITY_OFFICE_CONTRACTOR) {
                detailsViewHolder.tvCurrentUserVisibility.setText(context.getString(R.string.visible_to_staff));
            } else {
                detailsViewHolder.tvCurrentUserVisibility.setText(context.getString(R.string.visible_to_staff_and_customer));
            }


            // The decoded text is set on audio rows too, where the bubble is hidden.
            detailsViewHolder.txtLoginUserComment.setText(Utils.decodeRequestObjects(discussionResultObject.getUser_message()));
            detailsViewHolder.tvCurrentUserDate.setText(Utils.getTimeMessages(ts));
            // Opens the reply dialog for this discussion; a failure, such as sLastActivity being
            // null when its fragment manager is asked for, is caught and recorded.
            detailsViewHolder.btnCurrentUserReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        DialogReplyDiscussion.getInstanceOFDialogReplyDiscussion
                                (id, discussionResultObject.getDiscussion_id(), position, type).show(MainApplication.sLastActivity.getSupportFragmentManager(), "reply_discussion");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
            // Picasso shows the avatar as a circle, with the default avatar drawable while loading
            // and on error.
            Picasso.get()
                    .load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, discussionResultObject.getAvatar()))
                    .placeholder(R.drawable.ic_user_avatar)
                    .error(R.drawable.ic_user_avatar)
                    .transform(new CircleTransform())
                    .into(detailsViewHolder.otherUserAvatar);

            // Photo sources in order: the thumbnails of getImages() when that list is non-empty,
            // else the single getThumbnail_path(), else an empty grid adapter.
            if (discussionResultObject.getImages() != null && discussionResultObject.getImages().size() != 0) {
                imageFlag[0] = true;
                ArrayList<String> images = new ArrayList<>();
                for (int i = 0; i < discussionResultObject.getImages().size(); i++) {
                    // Each element of getImages() is cast to BookingDiscussionImageResultObject to
                    // read its thumbnail path.
                    images.add(((BookingDiscussionImageResultObject) discussionResultObject.getImages().get(i)).getThumbnail_path());
                }
                detailsViewHolder.gvLoginUserPhoto.setAdapter(new DiscussionPhotoRecyclerViewAdapter(images));
                detailsViewHolder.gvLoginUserPhoto.setVisibility(View.VISIBLE);
            } else if (discussionResultObject.getThumbnail_path() != null && !discussionResultObject.getThumbnail_path().isEmpty()) {
                imageFlag[0] = true;
                ArrayList<String> images = new ArrayList<>();
                images.add(discussionResultObject.getThumbnail_path());
                detailsViewHolder.gvLoginUserPhoto.setAdapter(new DiscussionPhotoRecyclerViewAdapter(images));
                detailsViewHolder.gvLoginUserPhoto.setVisibility(View.VISIBLE);
            } else {
                imageFlag[0] = false;
                detailsViewHolder.gvLoginUserPhoto.setAdapter(new DiscussionPhotoRecyclerViewAdapter(new ArrayList<String>()));
            }

            // Long press on a photo opens DiscussionDialog with the owner flag true only for the
            // user's own messages, plus the photo flag; returning true consumes the press.
            detailsViewHolder.gvLoginUserPhoto.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (discussionResultObject.getUser_id() == MainApplication.getLoginUser().getUser_id()) {

                            DiscussionDialog.getInstance(discussionResultObject, true, imageFlag[0], false).show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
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

            // Here position is the tapped grid cell, which shadows the row position; the viewer
            // opens on that index.
            detailsViewHolder.gvLoginUserPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        ArrayList<String> listLargePhotos;
                        // The large-photo list follows the same rule as the thumbnails:
                        // getLargeimages() for a non-empty images list, else a list holding only
                        // getLarge_path().
                        if (discussionResultObject.getImages() != null && discussionResultObject.getImages().size() != 0) {
                            listLargePhotos = discussionResultObject.getLargeimages();
                        } else {
                            listLargePhotos = new ArrayList<>();
                            listLargePhotos.add(discussionResultObject.getLarge_path());
                        }
                        DialogViewImageDiscussion.newInstance(position, listLargePhotos).show(MainApplication.sLastActivity.getSupportFragmentManager(), "imageView");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });

            // Long press on the player opens the same DiscussionDialog as the photos.
            detailsViewHolder.rlPlayerContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        if (discussionResultObject.getUser_id() == MainApplication.getLoginUser().getUser_id()) {

                            DiscussionDialog.getInstance(discussionResultObject, true, imageFlag[0], false).show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                        } else {
                            DiscussionDialog.getInstance(discussionResultObject, false, imageFlag[0], false).show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    // Returning false leaves the long press unconsumed, unlike the photo grid
                    // handler.
                    return false;
                }
            });

            // Long press on the text opens the same DiscussionDialog, with the owner flag set from
            // the same user id test.
            detailsViewHolder.txtLoginUserComment.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        if (discussionResultObject.getUser_id() == MainApplication.getLoginUser().getUser_id()) {

                            DiscussionDialog.getInstance(discussionResultObject, true, imageFlag[0], false).show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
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

            // The new ArrayList is replaced right away; reverseList never returns null, so the
            // loop below and the later null check always see a list.
            replyDiscussionList = new ArrayList<>();
            replyDiscussionList = discussionResultObject.getReplies();
            replyDiscussionList = reverseList(replyDiscussionList);

            // A single reply from a user whose role is "customer" hides the edit-visibility
            // control, even on the user's own message.
            for (ReplyDiscussionResponse replyDiscussion : replyDiscussionList) {
                if (replyDiscussion.getUser_role().equalsIgnoreCase("customer")) {
                    detailsViewHolder.tvCurrentUserEditVisibility.setVisibility(View.GONE);
                    break;
                }
            }

            // With one or more replies, the nested list gets a vertical LinearLayoutManager and a
            // new reply adapter; with none it is hidden.
            if (replyDiscussionList != null && !replyDiscussionList.isEmpty()) {
                detailsViewHolder.lvReplyLoginUser.setVisibility(View.VISIBLE);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
                detailsViewHolder.lvReplyLoginUser.setLayoutManager(linearLayoutManager);
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // ReplyDiscussionViewHolder is used as the nested list's adapter; when
                            // sLastActivity is null the list is made visible but no adapter is
                            // set.
                            adapter = new ReplyDiscussionViewHolder(replyDiscussionList, context, id, position, discussionResultObject.getDiscussion_id(), type);
                            detailsViewHolder.lvReplyLoginUser.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            } else {
                detailsViewHolder.lvReplyLoginUser.setVisibility(View.GONE);
            }

            // A message not yet sent shows Retry and Cancel and hides reply and edit; this runs
            // after the owner and customer checks, so it overrides the edit control set there.
            if(!discussionResultObject.isRequestSend()) {
                detailsViewHolder.llRetry.setVisibility(View.VISIBLE);
                detailsViewHolder.btnCurrentUserReply.setVisibility(View.GONE);
                detailsViewHolder.tvCurrentUserEditVisibility.setVisibility(View.GONE);
            }else {
                detailsViewHolder.llRetry.setVisibility(View.GONE);
                detailsViewHolder.btnCurrentUserReply.setVisibility(View.VISIBLE);
            }

            // A closed complaint hides reply and edit on every row, whatever the earlier steps
            // set.
            if (MainApplication.sLastActivity instanceof ComplaintMessagesActivity && status.equalsIgnoreCase("closed")) {
                detailsViewHolder.btnCurrentUserReply.setVisibility(View.GONE);
                detailsViewHolder.tvCurrentUserEditVisibility.setVisibility(View.GONE);
            }

            // Retry needs a connection; without one it only shows the no-internet message and the
            // row stays as it is.
            detailsViewHolder.tvRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ConnectionDetector.isConnectingToInternet()) {
                        if (context != null) {
                            // The copy takes only the fields set one by one below; every other
                            // field of temp keeps the value a new BookingDiscussionResultObject
                            // starts with.
                            BookingDiscussionResultObject temp = new BookingDiscussionResultObject();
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

                            // The activity's pending image paths are saved, swapped for this
                            // message's temp images while the copy is shown and sent, then
                            // appended to whatever imagePaths holds once sendData returns.
                            ArrayList<String> savePath = new ArrayList<>();

                            if (context != null && context instanceof DiscussionBookingActivity) {
                                savePath.addAll(((DiscussionBookingActivity) context).imagePaths);
                                ((DiscussionBookingActivity) context).imagePaths.clear();
                                ((DiscussionBookingActivity) context).imagePaths.addAll(discussionResultObject.getTempImageList());
                                // The failed row is removed and the whole list refreshed before
                                // the copy is shown again, so the message does not appear twice.
                                bookingDiscussionList.remove(discussionResultObject);
                                notifyDataSetChanged();

                                ((DiscussionBookingActivity)context).showInViewToSend(temp);
                                ((DiscussionBookingActivity)context).sendData(temp);

                                ((DiscussionBookingActivity) context).imagePaths.addAll(savePath);
                                // Post is re-enabled when any image paths remain after the
                                // restore; otherwise its state is left to the activity.
                                if (((DiscussionBookingActivity) context).imagePaths.size() > 0)
                                    ((DiscussionBookingActivity) context).post.setEnabled(true);

                            } else if (context != null && context instanceof ComplaintMessagesActivity) {
                                // The complaint screen follows the same save, swap and restore
                                // order, but sends with saveData.
                                savePath.addAll(((ComplaintMessagesActivity) context).imagePaths);
                                ((ComplaintMessagesActivity) context).imagePaths.clear();
                                ((ComplaintMessagesActivity) context).imagePaths.addAll(discussionResultObject.getTempImageList());
                                // The failed message is removed before showInViewToSend adds the
                                // copy, as on the booking screen.
                                bookingDiscussionList.remove(discussionResultObject);
                                notifyDataSetChanged();

                                ((ComplaintMessagesActivity)context).showInViewToSend(temp);
                                ((ComplaintMessagesActivity)context).saveData(temp);

                                ((ComplaintMessagesActivity) context).imagePaths.addAll(savePath);
                                // Post is re-enabled only when image paths remain after the
                                // restore.
                                if (((ComplaintMessagesActivity) context).imagePaths.size() > 0)
                                    ((ComplaintMessagesActivity) context).post.setEnabled(true);

                            }
                        }
                    } else
                        MsgWrapper.MsgNoInternetConnection();
                }
            });

            // Cancel drops the unsent message from the list and redraws the whole list.
            detailsViewHolder.tvCanceled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bookingDiscussionList.remove(discussionResultObject);
                    notifyDataSetChanged();
                }
            });

        } catch (Exception e) {
            // Any exception thrown while binding ends up here.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Sends the new visibility on a worker thread and, on success, updates the message and its
     * label on the UI thread; without a connection it only shows the no-internet message, and the
     * single-choice dialog stays open.
     */
    private void sendEditDiscussionVisibility(final BookingDiscussionResultObject discussionResultObject, final DetailsViewHolder discussionViewHolder, final int visibility) {
        if (MainApplication.isConnected == true) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The single-choice dialog is closed on the UI thread before the request
                    // starts.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alertDialog.dismiss();
                            }
                        });
                    }

                    // A ring progress replaces the edit control while the request runs;
                    // dismissRingProgress at the end restores it whether or not the request
                    // succeeded.
                    MsgWrapper.showRingProgress(discussionViewHolder.pb_edit_visibility, discussionViewHolder.tvCurrentUserEditVisibility);

                    FormBody.Builder formBody = new FormBody.Builder();
                    // The discussion id, the type and the visibility are sent as strings through
                    // the "" + value concatenation.
                    formBody.add("discussion_id", "" + discussionResultObject.getDiscussion_id());
                    // On the complaint screen the type is always "complaint"; elsewhere it is the
                    // adapter's type field.
                    if(MainApplication.sLastActivity instanceof ComplaintMessagesActivity)
                        formBody.add("type", "complaint");
                    else
                        formBody.add("type", "" + type);
                    // For example, choosing staff only sends new_visibility "2".
                    formBody.add("new_visibility", "" + visibility);

                    // The request is made on the worker thread this method started.
                    MsgTypeResponse msgType = RequestWrapper.editDiscussionVisibility(formBody);
                    // Success requires a non-null response whose type equals
                    // Utils.MessageType.success; any other result leaves the message and its label
                    // unchanged.
                    if (msgType != null && msgType.getType() != null
                            && msgType.getType().equals(Utils.MessageType.success)) {
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The label is worked out from the visibility argument, so it
                                    // matches the value just saved on the message.
                                    String textVisibility = (visibility == VISIBILITY_OFFICE_CONTRACTOR ? context.getString(R.string.visible_to_staff) : context.getString(R.string.visible_to_staff_and_customer));
                                    discussionResultObject.setVisibility(visibility);
                                    discussionViewHolder.tvCurrentUserVisibility.setText(textVisibility);
                                }
                            });
                        }
                    }
                    MsgWrapper.dismissRingProgress(discussionViewHolder.pb_edit_visibility, discussionViewHolder.tvCurrentUserEditVisibility);
                }
            }).start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Shows a two-option single-choice dialog; option 0 maps to visibility 2 and option 1 to
     * visibility 3, with the current one checked.
     */
    private void editVisibilityDialog(final BookingDiscussionResultObject discussionResultObject, final DetailsViewHolder discussionViewHolder) {
        // The option order must match the case indexes in the click handler below.
        String[] options = {"Visible to Staff", "Visible to Staff and Customer"};

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainApplication.sLastActivity);
        // The checked index is 0 only when visibility equals 2; any other value, such as 1, checks
        // option 1.
        alertDialogBuilder.setSingleChoiceItems(options, ((discussionResultObject.getVisibility() == VISIBILITY_OFFICE_CONTRACTOR ? 0 : 1)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tapping the option that is already saved does nothing; tapping the other opens a
                // confirm dialog whose Edit button calls sendEditDiscussionVisibility.
                switch (which) {
                    case 0:
                        // Case 0 compares with 2 and case 1 with 3, so a message with visibility 1
                        // has option 1 checked, yet tapping it still asks to confirm a change to
                        // 3.
                        if (discussionResultObject.getVisibility() != VISIBILITY_OFFICE_CONTRACTOR) {
                            try {
                                String message = context.getString(R.string.change_visibility_of_message);
                                AlertDialog dialog2 = new AlertDialog.Builder(MainApplication.sLastActivity)
                                        .setTitle(MainApplication.sLastActivity.getString(R.string.Confirm))
                                        .setMessage(message)
                                        .setPositiveButton(MainApplication.getContext().getString(R.string.edit), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog2, int whichButton) {
                                                sendEditDiscussionVisibility(discussionResultObject, discussionViewHolder, VISIBILITY_OFFICE_CONTRACTOR);
                                                dialog2.dismiss();
                                            }
                                        })
                                        .setNegativeButton(MainApplication.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog3, int whichButton) {
                                                dialog3.dismiss();
                                            }
                                        })
                                        .show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                        break;
                    case 1:
                        // Only a message already at 3 skips the confirmation for this option.
                        if (discussionResultObject.getVisibility() != VISIBILITY_ALL) {
                            try {
                                String message = context.getString(R.string.change_visibility_of_message);
                                AlertDialog dialog2 = new AlertDialog.Builder(MainApplication.sLastActivity)
                                        .setTitle(MainApplication.sLastActivity.getString(R.string.Confirm))
                                        .setMessage(message)
                                        .setPositiveButton(MainApplication.sLastActivity.getString(R.string.edit), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog2, int whichButton) {
                                                sendEditDiscussionVisibility(discussionResultObject, discussionViewHolder, VISIBILITY_ALL);
                                                dialog2.dismiss();
                                            }
                                        })
                                        .setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog3, int whichButton) {
                                                dialog3.dismiss();
                                            }
                                        })
                                        .show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                        break;
                }
            }
        });

        // Kept in the field so sendEditDiscussionVisibility can dismiss it after the change is
        // confirmed.
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 rows rather than an exception.
        return bookingDiscussionList != null ? bookingDiscussionList.size() : 0;
    }


    /** The list this adapter fills, in the complaint messages screen or the booking discussion screen. */
    private RecyclerView discussionList() {
        return context instanceof ComplaintMessagesActivity ? ((ComplaintMessagesActivity)context).complaintDiscussionList : ((DiscussionBookingActivity)context).lv_discussion;
    }

    /**
     * Returns a new list in reverse order, leaving the input untouched; for example [r1, r2, r3]
     * gives [r3, r2, r1], and null gives an empty list.
     */
    private List<ReplyDiscussionResponse> reverseList(List<ReplyDiscussionResponse> replyDiscussionList) {

        List<ReplyDiscussionResponse> temp = new ArrayList<>();
        if (replyDiscussionList != null) {
            for (int i = replyDiscussionList.size() - 1; i >= 0; i--) {
                temp.add(replyDiscussionList.get(i));
            }
        }
        return temp;
    }

    /**
     * Holds every view a row can need, since all rows share one layout.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout llCurrentUserBubble;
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

        private RelativeLayout rlPlayerContainer;
        private ProgressBar uploadProgress;
        private TextView btnPlay;
        private AudioWaveView audioWaveView;
        private TextView tvTimer;

        private ProgressBar pb_edit_visibility;

        private LinearLayout llRetry;
        private TextView tvRetry;
        private TextView tvCanceled;

        /**
         * Each view is looked up once per holder; later binds only change text, visibility and
         * listeners.
         */
        private DetailsViewHolder(View v) {
            super(v);
            llCurrentUserBubble = (LinearLayout) v.findViewById(R.id.ll_current_user_bubble);
            llOtherUser = (LinearLayout) v.findViewById(R.id.ll_other_user);
            txtLoginUserComment = (TextView) v.findViewById(R.id.txt_current_user_comment);
            tvCurrentUserDate = (TextView) v.findViewById(R.id.tv_current_user_date);
            btnCurrentUserReply = (TextView) v.findViewById(R.id.btn_current_user_reply);
            tvCurrentUserVisibility = (TextView) v.findViewById(R.id.tv_current_user_visibility);
            tvCurrentUserEditVisibility = (TextView) v.findViewById(R.id.tv_current_user_edit_visibility);
            otherUserAvatar = (ImageView) v.findViewById(R.id.imv_current_user_avatar);
            gvLoginUserPhoto = (GridView) v.findViewById(R.id.gv_current_user_photo);
            txtCurrentUserUsername = (TextView) v.findViewById(R.id.txt_current_user_username);
            lvReplyLoginUser = (RecyclerView) v.findViewById(R.id.lv_current_user_reply);

            rlPlayerContainer = (RelativeLayout) v.findViewById(R.id.rl_player_container);
            uploadProgress = (ProgressBar) v.findViewById(R.id.uploadProgress);
            btnPlay = (TextView) v.findViewById(R.id.btnPlay);
            audioWaveView = (AudioWaveView) v.findViewById(R.id.audioWaveView);
            tvTimer = (TextView) v.findViewById(R.id.tv_timer);

            pb_edit_visibility = (ProgressBar) v.findViewById(R.id.pb_edit_visibility);

            llRetry = (LinearLayout) v.findViewById(R.id.ll_retry);
            tvRetry = (TextView) v.findViewById(R.id.ta_retry);
            tvCanceled = (TextView) v.findViewById(R.id.ta_canceled);
        }
    }

    /**
     * When searchAboutFile() reports true, the clip at getLocalFilePath() is read in full to draw
     * its waveform and show its length; otherwise a download is started, on API 23 and up only
     * when storage permission is granted.
     */
    private void setupPlayer(MediaPlayer mp,
                             final AudioWaveView audioWaveView,
                             final TextView tvTime,
                             DownloadAudioFileFromServer dw,
                             TextView btnPlay,
                             ProgressBar uploadProgress) {
        // The mp parameter shadows the field; the seek listener below uses this parameter.
        if(dw.searchAboutFile()) {
            try {
                ContentResolver cr = context.getContentResolver();
                File file = new File(dw.getLocalFilePath());
                // The local file is opened as a file URI through the ContentResolver, and the
                // finally block closes the stream even when reading throws.
                InputStream in = cr.openInputStream(Uri.fromFile(file));

                byte[] audioWavesData;
                try {
                    // The whole file is held in memory as the waveform's raw data.
                    audioWavesData = Utils.toByteArray(in);
                } finally {
                    in.close();
                }

                // A readable local file is enough to show and enable play and hide the spinner.
                btnPlay.setVisibility(View.VISIBLE);
                btnPlay.setEnabled(true);
                uploadProgress.setVisibility(View.GONE);
                tvTime.setVisibility(View.VISIBLE);

                // The timer shows the clip's full length from VoiceRecorder.getAudioLength,
                // formatted by milliSecondsToTimer.
                tvTime.setText(String.format("%s", utilityPlayer.milliSecondsToTimer(new VoiceRecorder().getAudioLength(dw.getLocalFilePath()))));

                if (audioWavesData != null) {
                    // Once sampling ends the wave is moved back to the start.
                    audioWaveView.setRawData(audioWavesData, new OnSamplingListener() {
                        @Override
                        public void onComplete() {
                            audioWaveView.setProgress(0);
                        }
                    });
                    // Only onStartTracking acts, so a touch seeks once where it lands and dragging
                    // is not followed.
                    audioWaveView.setOnProgressListener(new OnProgressListener() {
                        @Override
                        public void onProgressChanged(float v, boolean b) {

                        }

                        @Override
                        public void onStartTracking(float progress) {
                            // Touches seek only on the wave view the progress runnable targets,
                            // meaning the row last played; waves of other rows ignore them.
                            if (mp != null && mUpdateTimeTask.audioWaveView == audioWaveView) {
                                int totalDuration = mp.getDuration();
                                // Seeks to the touched progress passed to this call, then applies it
                                // to the view. For example, with progress 50 and a 60000 ms clip,
                                // progressToTimer gives the seek target.
                                int currentPosition = utilityPlayer.progressToTimer((int) progress, totalDuration);
                                mp.seekTo(currentPosition);
                                audioWaveView.setProgress(progress);
                                tvTime.setText(utilityPlayer.milliSecondsToTimer(mp.getCurrentPosition()));
                            }
                        }

                        @Override
                        public void onStopTracking(float v) {

                        }
                    });
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            // With no local file on API 23 and up, missing permission hides the spinner and leaves
            // the timer invisible, and nothing is downloaded in this call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permission = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                if (!CheckAndRequestPermission.hasPermissions(context, permission)) {
                    uploadProgress.setVisibility(View.GONE);
                    tvTime.setVisibility(View.INVISIBLE);
                } else {
                    // With permission, the spinner shows while download() runs; a row whose
                    // spinner is visible cannot start playback.
                    uploadProgress.setVisibility(View.VISIBLE);
                    tvTime.setVisibility(View.GONE);
                    dw.download();
                }
            }else {
                uploadProgress.setVisibility(View.VISIBLE);
                tvTime.setVisibility(View.GONE);
                dw.download();
            }
        }
    }

    /**
     * Posts the shared runnable 100 ms ahead and points it at this row's player, wave and timer;
     * the delay leaves time for the assignments that follow the post.
     */
    private void updateProgressBar(MediaPlayer mp, AudioWaveView audioWaveView, TextView tvTime) {
        mHandler.postDelayed(mUpdateTimeTask, 100);

        mUpdateTimeTask.tvTime = tvTime;
        mUpdateTimeTask.audioWaveView = audioWaveView;
        mUpdateTimeTask.mp = mp;
    }

    /**
     * Each run reads the player's duration and position, sets the wave and timer, then reposts
     * itself 100 ms later until removeCallbacks stops it; an exception skips the repost, so the
     * loop ends after recording it.
     */
    public class UpdateTimerTaskRunnable implements Runnable {

        long totalDuration;
        long currentDuration;
        MediaPlayer mp;
        AudioWaveView audioWaveView;
        TextView tvTime;

        /**
         * Private, so only this adapter creates it; the constructor makes the one instance, first
         * with null views.
         */
        private UpdateTimerTaskRunnable(MediaPlayer mp,
                                        AudioWaveView audioWaveView,
                                        TextView tvTime) {
            this.mp = mp;
            this.audioWaveView = audioWaveView;
            this.tvTime = tvTime;
        }

        @Override
        public void run() {
            try {
                // Both values come from the player in milliseconds.
                totalDuration = mp.getDuration();
                currentDuration = mp.getCurrentPosition();
                // The percentage from getProgressPercentage is cast to int, dropping any fraction
                // before it goes to the wave.
                int progress = (int) utilityPlayer.getProgressPercentage(currentDuration, totalDuration);
                audioWaveView.setProgress(progress);
                tvTime.setText(utilityPlayer.milliSecondsToTimer(mp.getCurrentPosition()));

                // Running this thread after 100 milliseconds
                mHandler.postDelayed(this, 100);
            }catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays only when the spinner is GONE; tapping a new row stops the loop, resets the previous
     * row's views, loads this clip and starts it, while tapping the same row toggles pause and
     * resume.
     */
    private void playAudio(MediaPlayer mp, TextView btnPlay, AudioWaveView audioWaveView, TextView tvTime, int position, ProgressBar uploadProgress, DownloadAudioFileFromServer dw) {
        // The completion listener below is still replaced when the spinner blocks playback.
        if (uploadProgress.getVisibility() == View.GONE) {
            try {
                // A different row from prevPosition means mp holds another clip or none, so it
                // must be reloaded.
                if(prevPosition != position) {
                    // The size test covers rows removed by retry or cancel since the last play,
                    // which can leave prevPosition past the end.
                    if(prevPosition != -1 && prevPosition < bookingDiscussionList.size()) {
                        // dw2 is built only to find the previous clip's local path for its length.
                        DownloadAudioFileFromServer dw2 = new DownloadAudioFileFromServer(context,
                                Utils.getLink(RequestWrapper.PROTOCOL_PATH, bookingDiscussionList.get(prevPosition).getAudioFile()),
                                id, prevPosition, discussionList());

                        // findViewHolderForAdapterPosition gives null when the previous row is off
                        // screen; then there are no views to reset.
                        DetailsViewHolder viewHolder = (DetailsViewHolder)discussionList().findViewHolderForAdapterPosition(prevPosition);
                        if(viewHolder != null) {
                            if (viewHolder.tvTimer != null && viewHolder.btnPlay != null && viewHolder.audioWaveView != null) {
                                // The previous row goes back to its full length, play icon, an
                                // empty wave and a hidden spinner.
                                viewHolder.tvTimer.setText(String.format("%s", utilityPlayer.milliSecondsToTimer(new VoiceRecorder().getAudioLength(dw2.getLocalFilePath()))));
                                viewHolder.btnPlay.setText(context.getResources().getString(R.string.ic_play));
                                viewHolder.audioWaveView.setProgress(0);
                                viewHolder.uploadProgress.setVisibility(View.GONE);
                                viewHolder.tvTimer.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // The loop is stopped before mp and its target views change, so it does not
                    // keep moving the old row's wave.
                    mHandler.removeCallbacks(mUpdateTimeTask);

                    // Set before loading; if loading throws IOException the catch sets it back to
                    // -1, so the next tap on any row loads again.
                    prevPosition = position;

                    // reset returns the shared player to idle, which setDataSource needs after
                    // earlier use.
                    mp.reset();
                    mp.setDataSource(dw.getLocalFilePath());
                    // prepare runs synchronously on the calling thread before playback starts.
                    mp.prepare();
                    audioWaveView.setEnabled(true);

                    audioWaveView.setProgress(0);
                    mp.start();
                    btnPlay.setText(context.getResources().getString(R.string.ic_pause));
                    updateProgressBar(mp, audioWaveView, tvTime);
                } else {

                    // Same row: a playing clip is paused and the play icon shown, a paused one
                    // resumes and restarts the progress loop.
                    if (mp.isPlaying()) {
                        mp.pause();
                        btnPlay.setText(context.getResources().getString(R.string.ic_play));
                    } else {
                        mp.start();
                        btnPlay.setText(context.getResources().getString(R.string.ic_pause));
                        updateProgressBar(mp, audioWaveView, tvTime);
                    }
                }
            } catch (IOException e) {
                // After a failed load no row counts as loaded, so the next tap takes the load path
                // again.
                prevPosition = -1;
                e.printStackTrace();
            }
        }
        // The listener is set again on every tap and captures this row's views. The last tapped
        // row is the one reset when playback ends, and the progress loop is stopped there.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mHandler.removeCallbacks(mUpdateTimeTask);
                btnPlay.setText(context.getResources().getString(R.string.ic_play));
                audioWaveView.setProgress(0);
                audioWaveView.setEnabled(false);
            }
        });
    }
}
