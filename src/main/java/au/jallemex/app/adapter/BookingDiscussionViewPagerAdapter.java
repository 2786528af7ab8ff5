/*
 * Feeds a horizontally swiping pager of booking discussion entries, one page per list element.
 * Each page shows the poster's avatar, name and relative time plus either the message text, a grid
 * of image thumbnails, or an audio player with a waveform. All pages share one MediaPlayer, one
 * Handler and one repeating update runnable, and prevPosition remembers which page's audio is
 * loaded, so a tap on that page toggles pause and play while a tap on another page reloads the
 * player. A single isExpand flag decides whether newly built pages open with the message cut to
 * one line or in full.
 */
package au.jallemex.app.adapter;

import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.UtilityPlayer;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingDiscussionImageResultObject;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.VoiceRecorder;
import au.jallemex.app.entities.WrappViewPager.ObjectAtPositionPagerAdapter;
import au.jallemex.app.entities.WrappViewPager.WrapContentViewPager;
import au.jallemex.app.view.CircleTransform;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import rm.com.audiowave.AudioWaveView;
import rm.com.audiowave.OnProgressListener;
import rm.com.audiowave.OnSamplingListener;

/**
 * Pages are plain views: instantiateItemObject returns the inflated view as the page key, which
 * isViewFromObject compares and destroyItemObject removes.
 */
public class BookingDiscussionViewPagerAdapter extends ObjectAtPositionPagerAdapter {

    /**
     * Used for inflating and resources, and cast to BookingDetailesActivityNew in setupPlayer to
     * post the duration text, so the context passed in must be that activity.
     */
    private Context mActivity;
    public Handler mHandler;
    /**
     * The one player for every page; its data source changes only when playAudio sees a position
     * different from prevPosition.
     */
    public MediaPlayer mp;
    public UtilityPlayer utilityPlayer;

    private List<BookingDiscussionResultObject> bookingDashboardList;
    /**
     * Shared by all pages rather than kept per page: a card tap sets it, and pages instantiated
     * afterwards start expanded or collapsed to match.
     */
    private boolean isExpand = false;
    /**
     * Its expandCollapse is called after each card tap, once the tapped page's line limit has
     * changed.
     */
    private WrapContentViewPager pager;
    public UpdateTimerTaskRunnable mUpdateTimeTask;
    /**
     * Position whose audio is loaded into mp; -1 means none, so the first tap on any page prepares
     * the player.
     */
    private int prevPosition = -1;

    public BookingDiscussionViewPagerAdapter(WrapContentViewPager pager, Context activity, List<BookingDiscussionResultObject> bookingDashboardList) {
        mActivity = activity;
        this.bookingDashboardList = bookingDashboardList;
        this.pager = pager;

        mp = new MediaPlayer();
        utilityPlayer = new UtilityPlayer();
        // A Handler built with no arguments binds to the calling thread's looper, so the adapter
        // must be constructed on a looper thread; the update runnable is posted there.
        mHandler = new Handler();
        // Starts with no wave or timer; updateProgressBar fills them in before its first delayed
        // run.
        mUpdateTimeTask = new UpdateTimerTaskRunnable(mp, null, null);
    }

    @Override
    public int getCount() {
        return bookingDashboardList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals((View) object);
    }

    @Override
    public void destroyItemObject(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItemObject(ViewGroup container, int position) {

        BookingDiscussionResultObject bookingDiscussion = bookingDashboardList.get(position);

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Falls back to inflating with the application context and no parent when the system
        // inflater is unavailable.
        View viewLayout = inflater != null ? inflater.inflate(R.layout.row_booking_discussion_view_pager, container, false) :
                View.inflate(MainApplication.getContext(), R.layout.row_booking_discussion_view_pager, null);

        LinearLayout clDiscussionDetails = viewLayout.findViewById(R.id.row_discussion_cvDiscussionDetails);
        ImageView ivAvatar = viewLayout.findViewById(R.id.iv_avatar);
        TextView tvUsername = viewLayout.findViewById(R.id.tv_username);
        TextView tvCreateTime = viewLayout.findViewById(R.id.tv_create_time);
        TextView tv_discussion = viewLayout.findViewById(R.id.tv_discussion);
        RelativeLayout rl_player_container = viewLayout.findViewById(R.id.rl_player_container);
        TextView btnPlay = viewLayout.findViewById(R.id.btnPlay);
        ProgressBar uploadProgress = viewLayout.findViewById(R.id.uploadProgress);
        AudioWaveView audioWaveView = viewLayout.findViewById(R.id.audioWaveView);
        TextView tv_audio_discussion_timer = viewLayout.findViewById(R.id.tv_timer);
        GridView gv_discussion_photo = viewLayout.findViewById(R.id.gv_discussion_photo);

        // Every newly built page shows the play icon, regardless of the shared player's state.
        btnPlay.setText(mActivity.getResources().getString(R.string.ic_play));

        setPadding(position, clDiscussionDetails);

        Picasso.get()
                .load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, bookingDiscussion.getAvatar()))
                .placeholder(R.drawable.ic_user_avatar)
                .error(R.drawable.ic_user_avatar)
                .fit()
                .transform(new CircleTransform())
                .into(ivAvatar);

        View.OnClickListener playClickListener;
        btnPlay.setOnClickListener(playClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //check for already playing
                playAudio(uploadProgress, tv_audio_discussion_timer, position, btnPlay, audioWaveView, bookingDiscussion);
            }
        });

        // In the expanded branch the message text is only set by viewVisibility.
        if (isExpand) {
            tvUsername.setText(bookingDiscussion.getUsername());
            tvCreateTime.setText(". " + Utils.getTimeMessages(bookingDiscussion.getCreated().getTime()));
            tv_discussion.setMaxLines(Integer.MAX_VALUE);
            tv_discussion.setEllipsize(null);
            tv_discussion.invalidate();
            viewVisibility(tv_audio_discussion_timer, audioWaveView, gv_discussion_photo
                    , rl_player_container, tv_discussion, bookingDiscussion);
        } else {
            String date = ". " + Utils.getTimeMessages(bookingDiscussion.getCreated().getTime());
            tvUsername.setText(bookingDiscussion.getUsername());
            tvCreateTime.setText(date);

            tv_discussion.setMaxLines(1);
            tv_discussion.setEllipsize(TextUtils.TruncateAt.END);
            tv_discussion.invalidate();
            tv_discussion.setText(Utils.decodeRequestObjects(bookingDiscussion.getUser_message()));
            viewVisibility(tv_audio_discussion_timer, audioWaveView, gv_discussion_photo
                    , rl_player_container, tv_discussion, bookingDiscussion);
        }

        clDiscussionDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The decision reads this view's current line limit, not isExpand, so each card
                // toggles from its own state; the shared flag is then overwritten for pages built
                // later.
                if (tv_discussion.getMaxLines() != Integer.MAX_VALUE) {
                    isExpand = true;
                    tv_discussion.setMaxLines(Integer.MAX_VALUE);
                    tv_discussion.setEllipsize(null);
                    tv_discussion.invalidate();
                    // viewVisibility runs again on each toggle, which for an audio entry calls
                    // setupPlayer again and so downloads the file again.
                    viewVisibility(tv_audio_discussion_timer, audioWaveView, gv_discussion_photo
                            , rl_player_container, tv_discussion, bookingDiscussion);
                } else {
                    isExpand = false;
                    tv_discussion.setMaxLines(1);
                    tv_discussion.setEllipsize(TextUtils.TruncateAt.END);
                    tv_discussion.invalidate();
                    viewVisibility(tv_audio_discussion_timer, audioWaveView, gv_discussion_photo
                            , rl_player_container, tv_discussion, bookingDiscussion);
                }
                pager.expandCollapse();
            }
        });
        container.addView(viewLayout);
        return viewLayout;
    }

    /**
     * Every side gets 16dp except the right edge of pages that are not last in a multi-page list.
     * For example, with three entries positions 0 and 1 get right padding 0 and position 2 gets
     * 16dp, while a single entry gets 16dp all round.
     */
    private void setPadding(int position, LinearLayout clDiscussionDetails) {
        // Converts 16 density-independent pixels to pixels for the current screen, for example 32
        // px at a density of 2.0.
        int p16dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                MainApplication.getContext().getResources().getDisplayMetrics());
        if (bookingDashboardList.size() > 1) {
            if (position == 0) {
                clDiscussionDetails.setPadding(p16dp, p16dp, 0, p16dp);
            } else if (position == bookingDashboardList.size() - 1) {
                clDiscussionDetails.setPadding(p16dp, p16dp, p16dp, p16dp);
            } else
                clDiscussionDetails.setPadding(p16dp, p16dp, 0, p16dp);
        } else {
            clDiscussionDetails.setPadding(p16dp, p16dp, p16dp, p16dp);
        }
    }

    @Override
    public float getPageWidth(int position) {
        // Non-last pages take 93 percent of the pager width so part of the following page shows
        // beside them. With one entry, size minus one is 0, so its only page is full width.
        if (position == bookingDashboardList.size() - 1)
            return 1f;
        else
            return 0.93f;
    }

    /**
     * Chooses which of text, image grid and audio player is visible for one entry, checking the
     * audio flag first, then a non-empty images list, then a single thumbnail path, then plain
     * text. The grid always gets a new adapter, an empty one for audio and plain text, so it never
     * keeps thumbnails from an earlier call.
     */
    private void viewVisibility(TextView tv_audio_discussion_timer,
                                AudioWaveView audioWaveView, GridView discussionImage,
                                RelativeLayout rl_player_container, TextView tv_discussion,
                                BookingDiscussionResultObject bookingDiscussion) {

        // Only the string "1" marks an audio entry; any other value is treated as a text entry.
        if (bookingDiscussion.getIsAudio().equals("1")) {
            tv_discussion.setVisibility(View.GONE);
            discussionImage.setVisibility(View.GONE);
            rl_player_container.setVisibility(View.VISIBLE);

            DiscussionPhotoRecyclerViewAdapter pictureAdapter = new DiscussionPhotoRecyclerViewAdapter(new ArrayList<>());
            discussionImage.setAdapter(pictureAdapter);

            // Loads the waveform and duration on a background thread; playback itself waits for a
            // tap on the play button.
            setupPlayer(mp, bookingDiscussion, audioWaveView, tv_audio_discussion_timer);
        } else {    //text discussion
            // A non-empty images list takes precedence over thumbnail_path; the message line is
            // shown beside the images only when its decoded text is non-blank.
            if (bookingDiscussion.getImages() != null && bookingDiscussion.getImages().size() != 0) {
                rl_player_container.setVisibility(View.GONE);
                discussionImage.setVisibility(View.VISIBLE);
                ArrayList<String> imageList = new ArrayList<>();

                if (Utils.decodeRequestObjects(bookingDiscussion.getUser_message()) == null ||
                        Utils.decodeRequestObjects(bookingDiscussion.getUser_message()).trim().equals(""))
                    tv_discussion.setVisibility(View.GONE);
                else {
                    tv_discussion.setVisibility(View.VISIBLE);
                    tv_discussion.setText(Utils.decodeRequestObjects("" + bookingDiscussion.getUser_message()));
                }

                // Each image contributes its thumbnail path, in list order.
                for (int i = 0; i < bookingDiscussion.getImages().size(); i++)
                    imageList.add(((BookingDiscussionImageResultObject) bookingDiscussion.getImages().get(i)).getThumbnail_path());

                DiscussionPhotoRecyclerViewAdapter pictureAdapter = new DiscussionPhotoRecyclerViewAdapter(imageList);
                discussionImage.setAdapter(pictureAdapter);

            } else if (bookingDiscussion.getThumbnail_path() != null && !bookingDiscussion.getThumbnail_path().isEmpty()) {
                rl_player_container.setVisibility(View.GONE);
                discussionImage.setVisibility(View.VISIBLE);

                if (Utils.decodeRequestObjects(bookingDiscussion.getUser_message()) == null ||
                        Utils.decodeRequestObjects(bookingDiscussion.getUser_message()).trim().equals(""))
                    tv_discussion.setVisibility(View.GONE);
                else {
                    tv_discussion.setVisibility(View.VISIBLE);
                    tv_discussion.setText(Utils.decodeRequestObjects("" + bookingDiscussion.getUser_message()));
                }

                ArrayList<String> imageList = new ArrayList<>();
                imageList.add(bookingDiscussion.getThumbnail_path());

                DiscussionPhotoRecyclerViewAdapter pictureAdapter = new DiscussionPhotoRecyclerViewAdapter(imageList);
                discussionImage.setAdapter(pictureAdapter);
            } else {
                // Plain text entry: the message line is always shown, even when blank.
                discussionImage.setVisibility(View.GONE);
                rl_player_container.setVisibility(View.GONE);
                tv_discussion.setVisibility(View.VISIBLE);
                tv_discussion.setText("" + Utils.decodeRequestObjects("" + bookingDiscussion.getUser_message()));
                DiscussionPhotoRecyclerViewAdapter pictureAdapter = new DiscussionPhotoRecyclerViewAdapter(new ArrayList<>());
                discussionImage.setAdapter(pictureAdapter);
            }
        }
    }

    /**
     * A tap on a page other than prevPosition stops the update loop, resets the shared player,
     * points it at this entry's audio URL and prepares it asynchronously, showing a spinner until
     * onPrepared starts playback. A tap on the same page toggles pause and play without reloading.
     * For example, tapping page 2 twice pauses it, and tapping page 3 next reloads and plays from
     * the start.
     */
    private void playAudio(ProgressBar uploadProgress,
                           TextView tv_audio_discussion_timer,
                           int position,
                           TextView btnPlay,
                           AudioWaveView audioWaveView,
                           BookingDiscussionResultObject bookingDiscussion) {

        try {
            if (prevPosition != position) {
                // Removing pending updates first keeps the runnable from driving the previous
                // page's wave while the new source loads.
                mHandler.removeCallbacks(mUpdateTimeTask);
                prevPosition = position;
                uploadProgress.setVisibility(View.VISIBLE);
                tv_audio_discussion_timer.setVisibility(View.GONE);
                // reset returns the player to the idle state that setDataSource requires, whatever
                // state the previous audio left it in.
                mp.reset();
                mp.setDataSource((Utils.getLink(RequestWrapper.PROTOCOL_PATH, bookingDiscussion.getAudioFile())));
                mp.prepareAsync();
            } else {
                tv_audio_discussion_timer.setVisibility(View.VISIBLE);
                if (mp.isPlaying()) {
                    mp.pause();
                    btnPlay.setText(mActivity.getResources().getString(R.string.ic_play));
                } else {
                    mp.start();
                    btnPlay.setText(mActivity.getResources().getString(R.string.ic_pause));
                    updateProgressBar(mp, audioWaveView, tv_audio_discussion_timer);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Forgetting the position makes the next tap on this page try to prepare again instead
            // of toggling a player with no source.
            prevPosition = -1;
            uploadProgress.setVisibility(View.GONE);
        }
        // Both listeners are replaced on every tap, so they refer to the views of the page tapped
        // last; onPrepared follows only a prepareAsync, which happens only for a tap on a new
        // page.
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                audioWaveView.setEnabled(true);
                audioWaveView.setProgress(0);
                uploadProgress.setVisibility(View.GONE);
                tv_audio_discussion_timer.setVisibility(View.VISIBLE);
                mp.start();
                btnPlay.setText(mActivity.getResources().getString(R.string.ic_pause));
                updateProgressBar(mp, audioWaveView, tv_audio_discussion_timer);
            }
        });

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only the icon is reset on completion; prevPosition stays, so the next tap on the
                // same page calls start again, which plays from the beginning.
                btnPlay.setText(mActivity.getResources().getString(R.string.ic_play));
            }
        });
    }

    /**
     * Schedules the periodic update of the wave progress and the elapsed time
     */
    private void updateProgressBar(MediaPlayer mp, AudioWaveView audioWaveView, TextView tv_timer) {
        // The post is delayed 100 ms, so when called on the handler's own thread the targets
        // assigned below are in place before the runnable first runs.
        mHandler.postDelayed(mUpdateTimeTask, 100);
        mUpdateTimeTask.tvTime = tv_timer;
        mUpdateTimeTask.audioWaveView = audioWaveView;
        mUpdateTimeTask.mp = mp;
    }

    //LOADING THE AUDIO FOR EVERY LIST ITEM
    private void setupPlayer(MediaPlayer mp, BookingDiscussionResultObject discussionResultObject
            , final AudioWaveView audioWaveView, TextView tvTime) {

        // The whole audio file is read into memory on a new thread, since network reads are not
        // allowed on the main thread; every call starts another download.
        new Thread(new Runnable() {
            private byte[] samples;

            @Override
            public void run() {
                samples = null;
                try {
                    try {
                        samples = Utils.toByteArray(new URL(Utils.getLink(RequestWrapper.PROTOCOL_PATH, discussionResultObject.getAudioFile())).openStream());

                        VoiceRecorder voiceRecorder = new VoiceRecorder();
                        AudioRecord audioRecorder = voiceRecorder.getAudioRecorderObject();

                        // Estimated length in whole seconds: byte count divided by the recorder's
                        // sample rate times its encoding value, as the 8 and the /8 cancel. For
                        // example, 882000 bytes at 44100 Hz with an encoding value of 2 gives
                        // 882000 / 88200 = 10 seconds, passed on as 10000 ms. Integer division
                        // drops any fractional second.
                        long totalDuration = (samples.length) /
                                (audioRecorder.getSampleRate() * audioRecorder.getAudioFormat() * 8 / 8);

                        ((BookingDetailesActivityNew) mActivity).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread because views may only be touched there.
                                tvTime.setText("" + utilityPlayer.milliSecondsToTimer(totalDuration * 1000));
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The waveform is attached through the most recently recorded activity; when
                    // none is set, or the download failed and samples is null, the wave stays
                    // empty.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (samples != null) {
                                    // After sampling finishes, the wave is reset to the start.
                                    audioWaveView.setRawData(samples, new OnSamplingListener() {
                                        public void onComplete() {
                                            audioWaveView.setProgress(0);
                                        }
                                    });

                                    audioWaveView.setOnProgressListener(new OnProgressListener() {
                                        @Override
                                        public void onProgressChanged(float v, boolean b) {
                                        }

                                        @Override
                                        public void onStartTracking(float v) {
                                            // Seeking works only on the wave that the update
                                            // runnable currently targets, the page whose audio was
                                            // last started; touching another page's wave does
                                            // nothing.
                                            if (mp != null && mUpdateTimeTask.audioWaveView == audioWaveView) {
                                                int totalDuration = mp.getDuration();
                                                // The seek target is computed from the touched
                                                // value v, so playback jumps to the spot the user
                                                // touched on the wave.
                                                int currentDuration = utilityPlayer.progressToTimer((int) v, totalDuration);
                                                mp.seekTo(currentDuration);
                                                audioWaveView.setProgress(v);
                                                tvTime.setText("" + utilityPlayer.milliSecondsToTimer(mp.getCurrentPosition()));
                                            }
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
                    // Any other failure, including the cast of the context to
                    // BookingDetailesActivityNew, ends up here and is reported to Crashlytics; the
                    // IOException handler above only covers the download.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Periodically updates the wave progress and the elapsed time of the player
     */
    private class UpdateTimerTaskRunnable implements Runnable {

        /**
         * Retargeted by updateProgressBar on every start, so one instance serves whichever page is
         * playing; as an inner class it reaches utilityPlayer and mHandler.
         */
        MediaPlayer mp;
        AudioWaveView audioWaveView;
        TextView tvTime;

        private UpdateTimerTaskRunnable(MediaPlayer mp, AudioWaveView audioWaveView, TextView tvTime) {
            this.mp = mp;
            this.audioWaveView = audioWaveView;
            this.tvTime = tvTime;
        }

        long totalDuration, currentDuration;

        /**
         * Each run reads position and duration, converts them to a percentage for the wave and a
         * clock string for the timer, then schedules itself 100 ms later. The loop ends only
         * through removeCallbacks in playAudio or an exception, because the catch does not repost.
         */
        public void run() {
            try {
                totalDuration = mp.getDuration();
                currentDuration = mp.getCurrentPosition();
                // Updating progress bar
                int progress = utilityPlayer.getProgressPercentage(currentDuration, totalDuration);

                audioWaveView.setProgress(progress);

                tvTime.setText("" + utilityPlayer.milliSecondsToTimer(mp.getCurrentPosition()));

                // Running this again after 100 milliseconds
                mHandler.postDelayed(this, 100);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }
}
