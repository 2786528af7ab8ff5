/*
 * Binds each contractor discussion into a row with sender label, avatar, date, text or voice
 * player, image grid, nested replies and a retry bar. onBindViewHolder fills the row and wires
 * listeners that open dialogs, resend or drop messages, and start playback. Voice rows go through
 * setupPlayer, which draws the waveform from a local copy of the audio or starts a download, and
 * then through playAudio, which hands the player from row to row. updateProgressBar points the
 * single UpdateTimerTaskRunnable at the playing row, and the runnable reposts itself on mHandler
 * every 100 ms to move the waveform and timer. Every removal calls updatePrevPositionForRemoval
 * before the list shrinks, so prevPosition keeps matching the playing row.
 */
package au.jallemex.app.adapter;

import android.Manifest;
import android.content.Context;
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
import au.jallemex.app.activity.ContractorMessagesActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorDiscussion;
import au.jallemex.app.dialog.DialogReplyContractorDiscussion;
import au.jallemex.customer.dialog.DialogViewImageDiscussion;
import au.jallemex.app.dialog.DiscussionDialog;
import au.jallemex.app.entities.CustomWrapLinearLayoutManager;
import au.jallemex.app.entities.VoiceRecorder;
import au.jallemex.app.fontawesome.TextCustomeAwesome;
import au.jallemex.app.view.CircleTransform;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import rm.com.audiowave.AudioWaveView;
import rm.com.audiowave.OnProgressListener;
import rm.com.audiowave.OnSamplingListener;

/**
 * Adapter for the contractor discussion list. A single MediaPlayer is shared by all rows, and
 * prevPosition records which row currently owns it (-1 means no row currently owns it).
 */
public class ContractorMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Converts between milliseconds, progress percentages and timer text for the waveform and the
     * timer labels.
     */
    public UtilityPlayer utilityPlayer;
    public MediaPlayer mp;
    public int prevPosition = -1;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the adapter;
     * all progress ticks run there.
     */
    public Handler mHandler;
    /**
     * One runnable is reused for every row; updateProgressBar swaps its player, waveform and timer
     * fields instead of creating a new task.
     */
    public UpdateTimerTaskRunnable mUpdateTimeTask;
    private Context context;
    private final LayoutInflater mLayoutInflater;
    /**
     * Recomputed on every bind by the image branches below and passed to DiscussionDialog as one
     * of its flags.
     */
    private boolean imageFlag = false;
    /**
     * Holds the reversed replies of the row bound most recently; the nested adapter below is built
     * from it.
     */
    private List<ContractorDiscussion> replyDiscussionList;
    /**
     * The adapter removes items from this list directly in the retry and cancel handlers, so the
     * caller's list shrinks as well.
     */
    private ArrayList<ContractorDiscussion> contractorDiscussionList;
    /**
     * Ensures only the first ready voice row bound by this adapter asks for storage permission
     * during binding; later rows go straight to setupPlayer, which does its own permission check.
     */
    private boolean isFirstAudioFile = true;

    public ContractorMessagesAdapter(Context context, ArrayList<ContractorDiscussion> contractorDiscussionList) {
        this.context = context;
        this.contractorDiscussionList = contractorDiscussionList;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every voice row plays through this player; playAudio resets it and loads a new data
        // source whenever a different row is tapped.
        mp = new MediaPlayer();
        utilityPlayer = new UtilityPlayer();
        mHandler = new Handler();
        // The waveform and timer start as null and stay unset until updateProgressBar assigns
        // them, so a tick before then throws inside run, is caught, and does not reschedule.
        mUpdateTimeTask = new UpdateTimerTaskRunnable(mp, null, null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout; the branches in onBindViewHolder show or hide its
        // sections for audio, text, images, replies and retry.
        View viewDiscussion = mLayoutInflater.inflate(R.layout.list_item_contractor_discussion_new, parent, false);
        return new ContractorMessagesViewHolder(viewDiscussion);
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes each row its own view type, so RecyclerView only hands a
        // holder to a row at the same position index.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int i) {
        final ContractorMessagesViewHolder holder = (ContractorMessagesViewHolder) holder1;
        // The position comes from the holder, not from the parameter, and is captured by the
        // listeners below for the reply dialog, the download and playback.
        final int position = holder.getAdapterPosition();

        try {
            // Any exception while binding, such as a null field on the item, is caught at the end
            // of the method and reported to Crashlytics, leaving the row partly bound.
            final ContractorDiscussion contractorDiscussion = contractorDiscussionList.get(position);
            long created = contractorDiscussion.getCreated().getTime();
            imageFlag = false;
            holder.llVisibility.setVisibility(View.GONE);

            // Rows posted by the logged-in user show the localized "you" label; other rows show
            // the sender's username.
            if (contractorDiscussion.getUser_id() == MainApplication.getLoginUser().getUser_id()) {
                holder.txtCurrentUserUsername.setText(R.string.you);
            } else {
                holder.txtCurrentUserUsername.setText(contractorDiscussion.getUsername());
            }

            holder.btnCurrentUserReply.setVisibility(View.VISIBLE);
            holder.btnCurrentUserReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The dialog gets the discussion id and this row's position, and is shown
                        // on the fragment manager of the most recent activity held by
                        // MainApplication.
                        DialogReplyContractorDiscussion.getInstanceOFDialogReplyDiscussion(contractorDiscussion.getDiscussion_id(), position).show(MainApplication.sLastActivity.getSupportFragmentManager(), "reply_discussion");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
            // Picasso shows the default avatar while loading and on error, and crops the result to
            // a circle.
            Picasso.get().load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, contractorDiscussion.getAvatar())).placeholder(R.drawable.ic_user_avatar).error(R.drawable.ic_user_avatar).transform(new CircleTransform()).into(holder.currentUserAvatar);
            holder.txtLoginUserDate.setText(Utils.getTimeMessages(created));
            holder.txtLoginUserComment.setText(Utils.decodeRequestObjects(contractorDiscussion.getUser_message()));

            // A voice message is flagged by the string "1"; for it the player container replaces
            // the text bubble.
            if (contractorDiscussion.getIsAudio().equals("1")) {
                holder.rlContainer.setVisibility(View.VISIBLE);
                holder.llLoginUserBubble.setVisibility(View.GONE);
                // Play and seeking stay disabled until the runnable posted below re-enables the
                // button.
                holder.btnPlay.setEnabled(false);
                holder.audioWaveView.setEnabled(false);
                // While the item is still uploading there is no server file yet, so the spinner is
                // shown instead of the play button.
                if (!contractorDiscussion.isUploading()) {
                    holder.btnPlay.setVisibility(View.VISIBLE);
                    holder.uploadProgress.setVisibility(View.GONE);
                    // The download helper gets the server link, the login user id, this position
                    // and the activity's RecyclerView; setupPlayer and playAudio both use it to
                    // find the local copy of the file.
                    final DownloadAudioFileFromServer downloadAudioFileFromServer = new DownloadAudioFileFromServer(context, Utils.getLink(RequestWrapper.PROTOCOL_PATH, contractorDiscussion.getAudioFile()), MainApplication.getLoginUser().getUser_id(), position, ((ContractorMessagesActivity) context).listDiscussion);
                    // For the first voice row only, a missing storage permission triggers a
                    // request with code 2 instead of setup; the row then stays without a waveform
                    // until it is bound again.
                    if (isFirstAudioFile) {
                        isFirstAudioFile = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            if (!CheckAndRequestPermission.hasPermissions(context, PERMISSIONS)) {
                                ActivityCompat.requestPermissions((ContractorMessagesActivity) context, PERMISSIONS, 2);
                            } else {
                                setupPlayer(mp, holder.audioWaveView, holder.tvTimer, downloadAudioFileFromServer, holder.uploadProgress);
                            }
                        } else {
                            setupPlayer(mp, holder.audioWaveView, holder.tvTimer, downloadAudioFileFromServer, holder.uploadProgress);
                        }
                    } else {
                        setupPlayer(mp, holder.audioWaveView, holder.tvTimer, downloadAudioFileFromServer, holder.uploadProgress);
                    }
                    // Activity.runOnUiThread runs at once when already on the UI thread, so during
                    // a normal bind the button is enabled right away with the play icon.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                holder.btnPlay.setText(context.getResources().getString(R.string.ic_play));
                                holder.btnPlay.setEnabled(true);
                                holder.audioWaveView.setEnabled(false);
                            }
                        });
                    }

                    holder.btnPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A visible spinner means the file is still downloading or uploading,
                            // so taps are ignored until it hides.
                            if (holder.uploadProgress.getVisibility() != View.VISIBLE) {
                                // Permission is checked again at tap time because it may have been
                                // refused when the row was bound.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    if (!CheckAndRequestPermission.hasPermissions(context, PERMISSIONS))
                                        ActivityCompat.requestPermissions((ContractorMessagesActivity) context, PERMISSIONS, 2);
                                    else
                                        playAudio(mp, holder.btnPlay, holder.audioWaveView, holder.tvTimer, position, holder.uploadProgress, downloadAudioFileFromServer);
                                } else
                                    playAudio(mp, holder.btnPlay, holder.audioWaveView, holder.tvTimer, position, holder.uploadProgress, downloadAudioFileFromServer);
                            }
                        }
                    });
                } else {
                    // INVISIBLE rather than GONE keeps the button's space so the layout does not
                    // shift while the spinner shows.
                    holder.btnPlay.setVisibility(View.INVISIBLE);
                    holder.uploadProgress.setVisibility(View.VISIBLE);
                }
            } else {
                holder.rlContainer.setVisibility(View.GONE);
                // Non-audio rows show the text bubble only when the decoded message is not blank;
                // an image-only post hides it.
                holder.txtLoginUserComment.setText(Utils.decodeRequestObjects(contractorDiscussion.getUser_message()));
                if (Utils.decodeRequestObjects(contractorDiscussion.getUser_message()).trim().equalsIgnoreCase(""))
                    holder.llLoginUserBubble.setVisibility(View.GONE);
                else
                    holder.llLoginUserBubble.setVisibility(View.VISIBLE);
            }

            // A list of images takes priority; otherwise a single thumbnail path is used;
            // otherwise the grid is hidden.
            if (contractorDiscussion.getImages() != null && contractorDiscussion.getImages().size() != 0) {
                imageFlag = true;
                ArrayList<String> images = new ArrayList<>();
                for (int j = 0; j < contractorDiscussion.getImages().size(); j++) {
                    images.add(contractorDiscussion.getImages().get(j).getThumbnail_path());
                }
                holder.gvLoginUserPhoto.setVisibility(View.VISIBLE);
                // The grid adapter receives thumbnail paths only; full-size paths are looked up
                // again when a cell is tapped.
                holder.gvLoginUserPhoto.setAdapter(new DiscussionPhotoRecyclerViewAdapter(images));
            } else if (contractorDiscussion.getThumbnail_path() != null && !contractorDiscussion.getThumbnail_path().isEmpty()) {
                imageFlag = true;
                ArrayList<String> list = new ArrayList<>();
                list.add(contractorDiscussion.getThumbnail_path());
                holder.gvLoginUserPhoto.setVisibility(View.VISIBLE);
                holder.gvLoginUserPhoto.setAdapter(new DiscussionPhotoRecyclerViewAdapter(list));
            } else {
                imageFlag = false;
                holder.gvLoginUserPhoto.setVisibility(View.GONE);
                // An empty adapter is still set so a holder reused for this position does not keep
                // thumbnails from an earlier bind.
                holder.gvLoginUserPhoto.setAdapter(new DiscussionPhotoRecyclerViewAdapter(new ArrayList<String>()));
            }

            holder.gvLoginUserPhoto.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The discussion dialog opens from a long press on the grid only for posts
                    // with no text; returning true consumes the press either way.
                    if (Utils.decodeRequestObjects(contractorDiscussion.getUser_message()).trim().equalsIgnoreCase(""))
                        try {
                            DiscussionDialog.getInstance(contractorDiscussion, true, imageFlag, true, true).show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    return true;
                }
            });

            holder.gvLoginUserPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        ArrayList<String> imageList;
                        // The tapped cell index is passed to the viewer together with the
                        // large-image list, so multi-image posts open at the tapped picture;
                        // single-image posts get a one-item list.
                        if (contractorDiscussion.getImages() != null && contractorDiscussion.getImages().size() != 0) {
                            imageList = contractorDiscussion.getLargeimages();
                        } else {
                            imageList = new ArrayList<String>();
                            imageList.add(contractorDiscussion.getLargeImg_path());
                        }
                        DialogViewImageDiscussion.newInstance(position, imageList).show(MainApplication.sLastActivity.getSupportFragmentManager(), "imageView");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });

            holder.llLoginUser.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        // The second dialog argument is true only for the logged-in user's own
                        // posts; voice posts always pass false as the image flag.
                        if (contractorDiscussion.getIsAudio().equals("1")) {
                            if (contractorDiscussion.getUser_id() == MainApplication.getLoginUser().getUser_id()) {
                                DiscussionDialog.getInstance(contractorDiscussion, true, false, true, true).show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                            } else {
                                DiscussionDialog.getInstance(contractorDiscussion, false, false, true, true).show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                            }
                        } else {
                            // Posts with no text use the five-argument dialog with imageFlag;
                            // posts with text use the four-argument form.
                            if (Utils.decodeRequestObjects(contractorDiscussion.getUser_message()).trim().equalsIgnoreCase("")) {
                                if (contractorDiscussion.getUser_id() == MainApplication.getLoginUser().getUser_id()) {
                                    DiscussionDialog.getInstance(contractorDiscussion, true, imageFlag, true, true).show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                                } else {
                                    DiscussionDialog.getInstance(contractorDiscussion, false, imageFlag, true, true).show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                                }
                            } else {
                                if (contractorDiscussion.getUser_id() == MainApplication.getLoginUser().getUser_id()) {
                                    DiscussionDialog.getInstance(contractorDiscussion, true, false, true).show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                                } else {
                                    DiscussionDialog.getInstance(contractorDiscussion, false, false, true).show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    // Returning false leaves the long press unconsumed, so Android can still
                    // deliver the click below on release and toggle the date.
                    return false;
                }
            });
            holder.llLoginUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the bubble toggles the date line between VISIBLE and GONE.
                    if (holder.txtLoginUserDate.getVisibility() == View.VISIBLE) {
                        holder.txtLoginUserDate.setVisibility(View.GONE);
                    } else {
                        holder.txtLoginUserDate.setVisibility(View.VISIBLE);
                    }
                }
            });

            replyDiscussionList = contractorDiscussion.getReplies();
            // reverseList always returns a new list, never null, so the null check below only
            // guards that contract; an item without replies yields an empty list and hides the
            // nested view.
            replyDiscussionList = reverseList(replyDiscussionList);
            if (replyDiscussionList == null || replyDiscussionList.isEmpty()) {
                holder.lvReplyLoginUser.setVisibility(View.GONE);
            } else {
                holder.lvReplyLoginUser.setVisibility(View.VISIBLE);
                // The nested list gets its own wrap-content vertical layout manager on each bind
                // before its adapter is set.
                CustomWrapLinearLayoutManager customWrapLinearLayoutManager = new CustomWrapLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
                holder.lvReplyLoginUser.setLayoutManager(customWrapLinearLayoutManager);
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The reply adapter is given the parent discussion id and this row's
                            // position along with the reversed replies.
                            ReplyContractorDiscussionAdapter replyDiscussionAdapter
                                    = new ReplyContractorDiscussionAdapter(replyDiscussionList,
                                    contractorDiscussion.getDiscussion_id(), position);
                            holder.lvReplyLoginUser.setAdapter(replyDiscussionAdapter);
                            replyDiscussionAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
            // An item whose request was not sent shows the retry bar and hides the reply button;
            // once sent, the reverse.
            if (!contractorDiscussion.isRequestSend()) {
                holder.llRetry.setVisibility(View.VISIBLE);
                holder.btnCurrentUserReply.setVisibility(View.GONE);
            } else {
                holder.llRetry.setVisibility(View.GONE);
                holder.btnCurrentUserReply.setVisibility(View.VISIBLE);
            }
            holder.tvRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a connection nothing changes and only the offline message is shown.
                    if (ConnectionDetector.isConnectingToInternet()) {
                        if (context != null) {
                            // The field-by-field copy becomes the new outgoing item, carrying the
                            // same id, content, temp images and send state.
                            ContractorDiscussion cd = new ContractorDiscussion();
                            cd.setAudioFile(contractorDiscussion.getAudioFile());
                            cd.setIsAudio(contractorDiscussion.getIsAudio());
                            cd.setAvatar(contractorDiscussion.getAvatar());
                            cd.setCreated(contractorDiscussion.getCreated());
                            cd.setDiscussion_id(contractorDiscussion.getDiscussion_id());
                            cd.setImages(contractorDiscussion.getImages());
                            cd.setUser_message(contractorDiscussion.getUser_message());
                            cd.setReplies(contractorDiscussion.getReplies());
                            cd.setThumbnail_path(contractorDiscussion.getThumbnail_path());
                            cd.setUploading(contractorDiscussion.isUploading());
                            cd.setUser_id(contractorDiscussion.getUser_id());
                            cd.setUsername(contractorDiscussion.getUsername());
                            cd.setTempImageList(contractorDiscussion.getTempImageList());
                            cd.setRequestSend(contractorDiscussion.isRequestSend());

                            // The activity's pending image paths are saved aside and replaced with
                            // this item's temp images, so the resend works with this post's images
                            // rather than whatever the user was composing.
                            List<String> imagePaths = new ArrayList<>();
                            imagePaths.addAll(((ContractorMessagesActivity) context).imagePaths);
                            ((ContractorMessagesActivity) context).imagePaths.clear();
                            ((ContractorMessagesActivity) context).imagePaths.addAll(cd.getTempImageList());
                            // prevPosition is adjusted before removal because indexOf must find
                            // the item while it is still in the list.
                            updatePrevPositionForRemoval(contractorDiscussionList.indexOf(contractorDiscussion));
                            contractorDiscussionList.remove(contractorDiscussion);
                            // A full refresh is used after removal, so every visible row is bound
                            // again.
                            ContractorMessagesAdapter.this.notifyDataSetChanged();
                            ((ContractorMessagesActivity) context).showInViewToSend(cd);
                            ((ContractorMessagesActivity) context).sendContractorDiscussion(cd);
                            ((ContractorMessagesActivity) context).imagePaths.addAll(imagePaths);
                            // After the resend the saved paths are appended back, and posting is
                            // re-enabled when any paths remain.
                            if (((ContractorMessagesActivity) context).imagePaths.size() > 0)
                                ((ContractorMessagesActivity) context).post.setEnabled(true);
                        }
                    } else
                        MsgWrapper.MsgInternetIsOffline();
                }
            });
            holder.tvCanceled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel drops the unsent item with the same playing-row bookkeeping as retry,
                    // but sends nothing.
                    updatePrevPositionForRemoval(contractorDiscussionList.indexOf(contractorDiscussion));
                    contractorDiscussionList.remove(contractorDiscussion);
                    ContractorMessagesAdapter.this.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            // Errors in binding are only logged and recorded, never rethrown, so one bad item does
            // not stop the list from drawing.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Reads the stream in 1024-byte chunks until read returns -1 and returns all bytes read; an
     * empty stream gives an empty array. The caller owns and closes the input stream.
     */
    public byte[] toByteArray(InputStream in) throws IOException {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while (len != -1) {
            len = in.read(buffer);
            if (len != -1)
                os.write(buffer, 0, len);
        }
        os.close();
        return os.toByteArray();
    }

    /**
     * Builds a new list in reverse order, for example replies [a, b, c] become [c, b, a]; a null
     * input returns an empty list.
     */
    private List<ContractorDiscussion> reverseList(List<ContractorDiscussion> myList) {
        List<ContractorDiscussion> invertedList = new ArrayList<>();
        if (myList != null) {
            for (int i = myList.size() - 1; i >= 0; i--) {
                invertedList.add(myList.get(i));
            }
        }
        return invertedList;
    }

    /**
     * Keeps prevPosition on the same item after a removal; with prevPosition 5, removing 5 gives
     * -1, removing 2 gives 4, removing 7 leaves 5, and -1 from a failed indexOf leaves it
     * unchanged.
     */
    private void updatePrevPositionForRemoval(int removedPosition) {
        if (removedPosition == prevPosition) {
            prevPosition = -1;
        } else if (removedPosition >= 0 && removedPosition < prevPosition) {
            prevPosition--;
        }
    }

    @Override
    public int getItemCount() {
        return contractorDiscussionList.size();
    }

    /**
     * Ticks the playing row's waveform and timer from the shared player. Its fields are
     * package-visible because updateProgressBar repoints them and setupPlayer compares
     * audioWaveView to tell which row is bound.
     */
    public class UpdateTimerTaskRunnable implements Runnable {
        MediaPlayer mp;
        TextView tvTime;
        AudioWaveView audioWaveView;
        long totalDuration;
        long currentDuration;


        private UpdateTimerTaskRunnable(MediaPlayer mp, AudioWaveView audioWaveView, TextView tvTime) {
            this.mp = mp;
            this.audioWaveView = audioWaveView;
            this.tvTime = tvTime;
        }

        @Override
        public void run() {
            try {
                // Both durations are in milliseconds; getProgressPercentage turns them into the
                // waveform's progress, e.g. 15000 of 60000 ms should give 25.
                totalDuration = mp.getDuration();
                currentDuration = mp.getCurrentPosition();
                int progress = utilityPlayer.getProgressPercentage(currentDuration, totalDuration);
                audioWaveView.setProgress(progress);
                tvTime.setText(utilityPlayer.milliSecondsToTimer(mp.getCurrentPosition()));
                // Reposting only after the updates succeed means an exception ends the loop;
                // otherwise it runs until removeCallbacks is called on mHandler.
                mHandler.postDelayed(this, 100);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up each row's views once when the holder is created, so binding only sets values and
     * listeners.
     */
    private class ContractorMessagesViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llLoginUser;
        LinearLayout llLoginUserBubble;
        TextView txtLoginUserDate;
        TextView txtLoginUserComment;
        ImageView currentUserAvatar;
        GridView gvLoginUserPhoto;
        TextView txtCurrentUserUsername;
        RecyclerView lvReplyLoginUser;
        TextCustomeAwesome btnPlay;
        AudioWaveView audioWaveView;
        TextView tvTimer;
        RelativeLayout rlContainer;
        ProgressBar uploadProgress;
        TextView btnCurrentUserReply;
        /**
         * Hidden at the start of every bind and never shown again by this adapter.
         */
        ViewGroup llVisibility;
        /**
         * Container for the retry and cancel controls shown while the item's request is not sent.
         */
        private LinearLayout llRetry;
        private TextView tvCanceled, tvRetry;

        private ContractorMessagesViewHolder(View view) {
            super(view);

            llLoginUser = view.findViewById(R.id.ll_current_user);
            llLoginUserBubble = view.findViewById(R.id.ll_current_user_bubble);
            txtLoginUserDate = view.findViewById(R.id.tv_current_user_date);
            txtLoginUserComment = view.findViewById(R.id.txt_current_user_comment);
            currentUserAvatar = view.findViewById(R.id.imv_current_user_avatar);
            gvLoginUserPhoto = view.findViewById(R.id.gv_current_user_photo);
            txtCurrentUserUsername = view.findViewById(R.id.txt_current_user_username);
            audioWaveView = view.findViewById(R.id.audioWaveView);
            btnPlay = view.findViewById(R.id.btnPlay);
            tvTimer = view.findViewById(R.id.tv_timer);
            rlContainer = view.findViewById(R.id.rl_player_container);
            uploadProgress = view.findViewById(R.id.uploadProgress);
            btnCurrentUserReply = view.findViewById(R.id.btn_current_user_reply);
            llVisibility = view.findViewById(R.id.llVisibility);
            lvReplyLoginUser = view.findViewById(R.id.lv_current_user_reply);
            llRetry = view.findViewById(R.id.ll_retry);
            tvRetry = view.findViewById(R.id.ta_retry);
            tvCanceled = view.findViewById(R.id.ta_canceled);
        }
    }

    /**
     * Prepares a voice row without starting playback: with a local copy it draws the waveform and
     * total length, otherwise it may start a download.
     */
    private void setupPlayer(MediaPlayer mp, AudioWaveView audioWaveView, TextView tvTime, DownloadAudioFileFromServer downloadAudioFileFromServer, ProgressBar uploadProgress) {
        if (downloadAudioFileFromServer.searchAboutFile()) {
            try {
                // The whole local file is read into memory because AudioWaveView samples the raw
                // bytes to draw the wave.
                InputStream is = context.getContentResolver().openInputStream(Uri.fromFile(new File(downloadAudioFileFromServer.getLocalFilePath())));
                VoiceRecorder voiceRecorder = new VoiceRecorder(audioWaveView);
                byte[] data = ((ContractorMessagesActivity) context).toByteArray(is);
                is.close();
                uploadProgress.setVisibility(View.GONE);
                tvTime.setVisibility(View.VISIBLE);
                // The timer first shows the total clip length, taken from the local file rather
                // than from the player.
                tvTime.setText(String.format("%s", utilityPlayer.milliSecondsToTimer(voiceRecorder.getAudioLength(downloadAudioFileFromServer.getLocalFilePath()))));
                if (data != null) {
                    audioWaveView.setRawData(data, new OnSamplingListener() {
                        @Override
                        public void onComplete() {
                            // Once sampling finishes the wave is drawn with no progress, so a row
                            // that is not playing starts empty.
                            audioWaveView.setProgress(0);
                        }
                    });
                    audioWaveView.setOnProgressListener(new OnProgressListener() {
                        @Override
                        public void onStartTracking(float v) {
                            // Dragging the wave seeks only when the shared runnable is bound to
                            // this waveform, i.e. this row owns the player; on other rows the drag
                            // does nothing.
                            if (mp != null && mUpdateTimeTask.audioWaveView == audioWaveView) {
                                int totalDuration = mp.getDuration();
                                // The drag value is converted to a time in the clip; for example
                                // 50 on a 60000 ms clip should seek to about 30000 ms.
                                int seekPosition = utilityPlayer.progressToTimer((int) v, totalDuration);
                                mp.seekTo(seekPosition);
                                audioWaveView.setProgress(v);
                                tvTime.setText(utilityPlayer.milliSecondsToTimer(mp.getCurrentPosition()));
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
            // With storage permission refused, no download starts and both spinner and timer are
            // hidden, leaving only the disabled-looking play button.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (!CheckAndRequestPermission.hasPermissions(context, PERMISSIONS)) {
                    uploadProgress.setVisibility(View.GONE);
                    tvTime.setVisibility(View.INVISIBLE);
                } else {
                    uploadProgress.setVisibility(View.VISIBLE);
                    tvTime.setVisibility(View.GONE);
                    // The spinner stays visible while downloading, which also makes the play
                    // handler ignore taps on this row.
                    downloadAudioFileFromServer.download();
                }
            } else {
                uploadProgress.setVisibility(View.VISIBLE);
                tvTime.setVisibility(View.GONE);
                downloadAudioFileFromServer.download();
            }
        }
    }

    /**
     * Posts the runnable before assigning its fields; this works because the post runs later on
     * mHandler's looper, after this method returns, when called on that same thread.
     */
    private void updateProgressBar(MediaPlayer mp, AudioWaveView audioWaveView, TextView textView) {
        mHandler.postDelayed(mUpdateTimeTask, 100);
        mUpdateTimeTask.tvTime = textView;
        mUpdateTimeTask.audioWaveView = audioWaveView;
        mUpdateTimeTask.mp = mp;
    }

    /**
     * Same row: toggles pause and resume. Different row: resets the old row's controls, loads this
     * row's local file into the player and starts it. Any tap also replaces the completion
     * listener with one for this row.
     */
    private void playAudio(MediaPlayer mp, TextView mPlay, AudioWaveView audioWaveView, TextView tvTime, int position, ProgressBar progressBar, DownloadAudioFileFromServer downloadAudioFileFromServer) {
        // The row must have its local file ready, shown by a GONE spinner; otherwise only the
        // completion listener is updated.
        if (progressBar.getVisibility() == View.GONE) {
            try {
                // Pausing leaves the player on its current position, so the next tap on the same
                // row resumes from there.
                if (prevPosition == position) {
                    if (mp.isPlaying()) {
                        mp.pause();
                        mPlay.setText(context.getResources().getString(R.string.ic_play));
                    } else {
                        mp.start();
                        mPlay.setText(context.getResources().getString(R.string.ic_pause));
                        updateProgressBar(mp, audioWaveView, tvTime);
                    }
                } else {
                    // The old row is restored only when its holder is currently attached; an
                    // off-screen row is redrawn by its next bind instead.
                    if (prevPosition != -1) {
                        DownloadAudioFileFromServer d = new DownloadAudioFileFromServer(context, Utils.getLink(RequestWrapper.PROTOCOL_PATH, contractorDiscussionList.get(prevPosition).getAudioFile()), MainApplication.getLoginUser().getUser_id(), prevPosition, ((ContractorMessagesActivity) context).listDiscussion);
                        // The old row's clip length is read from its local file so its timer goes
                        // back to showing the total length.
                        VoiceRecorder voiceRecorder = new VoiceRecorder(audioWaveView);
                        if (((ContractorMessagesActivity) context).listDiscussion.findViewHolderForAdapterPosition(prevPosition) != null)
                            if (((ContractorMessagesViewHolder) ((ContractorMessagesActivity) context).listDiscussion.findViewHolderForAdapterPosition(prevPosition)).tvTimer != null)
                                if (((ContractorMessagesViewHolder) ((ContractorMessagesActivity) context).listDiscussion.findViewHolderForAdapterPosition(prevPosition)).btnPlay != null)
                                    if (((ContractorMessagesViewHolder) ((ContractorMessagesActivity) context).listDiscussion.findViewHolderForAdapterPosition(prevPosition)).audioWaveView != null) {
                                        ((ContractorMessagesViewHolder) ((ContractorMessagesActivity) context).listDiscussion.findViewHolderForAdapterPosition(prevPosition)).tvTimer.setText(String.format("%s", utilityPlayer.milliSecondsToTimer(voiceRecorder.getAudioLength(d.getLocalFilePath()))));
                                        ((ContractorMessagesViewHolder) ((ContractorMessagesActivity) context).listDiscussion.findViewHolderForAdapterPosition(prevPosition)).btnPlay.setText(context.getResources().getString(R.string.ic_play));
                                        ((ContractorMessagesViewHolder) ((ContractorMessagesActivity) context).listDiscussion.findViewHolderForAdapterPosition(prevPosition)).audioWaveView.setProgress(0);
                                        ((ContractorMessagesViewHolder) ((ContractorMessagesActivity) context).listDiscussion.findViewHolderForAdapterPosition(prevPosition)).uploadProgress.setVisibility(View.GONE);
                                        ((ContractorMessagesViewHolder) ((ContractorMessagesActivity) context).listDiscussion.findViewHolderForAdapterPosition(prevPosition)).tvTimer.setVisibility(View.VISIBLE);
                                    }
                    }
                    // The tick loop is stopped before the player is reset so it does not read a
                    // player that is being reloaded.
                    mHandler.removeCallbacks(mUpdateTimeTask);
                    // prevPosition is cleared while the new source is loaded, so if setDataSource
                    // or prepare throws, no row is marked as owning the player.
                    prevPosition = -1;
                    mp.reset();
                    mp.setDataSource(downloadAudioFileFromServer.getLocalFilePath());
                    // Prepares synchronously on the calling thread, which is allowed here because
                    // the source is a local file path.
                    mp.prepare();
                    // Ownership is recorded only after a successful prepare; the waveform is
                    // enabled so dragging can seek.
                    prevPosition = position;
                    audioWaveView.setEnabled(true);
                    audioWaveView.setProgress(0);
                    mp.start();
                    mPlay.setText(context.getResources().getString(R.string.ic_pause));
                    updateProgressBar(mp, audioWaveView, tvTime);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // On completion the tick loop stops and the row shows the play icon with an empty wave;
        // prevPosition is kept, so the next tap on this row takes the same-row branch and calls
        // start again.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mHandler.removeCallbacks(mUpdateTimeTask);
                mPlay.setText(context.getResources().getString(R.string.ic_play));
                mPlay.setText(context.getResources().getString(R.string.ic_play));
                audioWaveView.setProgress(0);
            }
        });
    }
}
