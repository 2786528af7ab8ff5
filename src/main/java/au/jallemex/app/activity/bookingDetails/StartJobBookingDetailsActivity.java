/*
 * Runs the check-in ("start job") flow for one booking visit in up to two steps: an
 * estimated-finish-time step and a before-photo and questions step, both shown in frame_start_job.
 * onCreate reads the intent extras and loads the Booking and its BookingMultipleDays visit. A
 * background thread then loads the "Check in" questions and any earlier answers before the
 * fragments are built. The next button collects the note and end time and checks photos and
 * required questions. doneProcess checks the location permission, and saveStartJobProcess picks
 * the online or offline save by MainApplication.isConnected. Each save marks the visit with job
 * status 4, stores the note, records a check-in BookingAttendancee and finishes with RESULT_OK.
 */
package au.jallemex.app.activity.bookingDetails;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.bookingDetails.AddEditScheduledVisitResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.QuestionForms;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.fragment.bookingdetials.startJob.BeforePhotoBookingDetailsFragment;
import au.jallemex.app.fragment.bookingdetials.startJob.EstimateTimeBookingDetailsFragment;
import au.jallemex.app.models.ImageRequestObject;
import au.jallemex.app.receiver.FinishJobAlarmReceiver;
import au.jallemex.app.receiver.StartJobAlarmReceiver;
import au.jallemex.app.service.GPSTracker;
import au.jallemex.app.service.TrackingServiceNew;
import au.jallemex.app.service.UploadImageService;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.nlopez.smartlocation.SmartLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import okhttp3.FormBody;

import org.json.JSONArray;

public class StartJobBookingDetailsActivity extends BaseActivity {

    RelativeLayout llBack;
    public TextView tvNext;
    Toolbar my_toolbar;

    ProgressBar pb_save;

    TextView step_one;
    TextView step_two;
    ViewGroup ll_steps;

    ViewGroup ll_root;
    ViewGroup rl_progress_bar;

    /**
     * Built in prepareFragment, and either may stay null. The estimate fragment exists only when a
     * visit was loaded. The photo fragment exists only when photo check-in is enabled or questions
     * exist. replaceFragment ignores a null fragment.
     */
    private EstimateTimeBookingDetailsFragment estimateTimeFragment;
    private BeforePhotoBookingDetailsFragment beforePhotoFragment;

    /**
     * All three come from the intent with defaults -1, -1 and false. booking_multi_id is also
     * written as the attendance visit_id in checkInVisit.
     */
    int booking_id;
    int booking_multi_id;
    boolean is_base;
    /**
     * Set to true when an online or offline save starts and cleared at several later points, some
     * of them on worker threads. While it is true, both back paths only show a "please wait"
     * snackbar.
     */
    boolean isSaving = false;
    /**
     * Read from the "force_finish" extra. When true, leaving from step one is refused, and
     * finishStartJobProcess skips setting the finish-job alarm.
     */
    boolean forceFinish = false;

    private Booking booking;
    private BookingMultipleDays bookingMultipleDays;
    /**
     * Taken from the estimate fragment on next and put back into it when going back from step two.
     * It is then stored as the visit and booking comments and as the attendance notes.
     */
    private String note = "";

    /**
     * Reset and recomputed on every next press from step one. When true, saveNote writes
     * calendar's time as the new visit or booking end, and the online check-in also calls
     * changeBookingTime.
     */
    boolean endTimeChanged = false;
    /**
     * Holds the end time returned by the estimate fragment. Its time is passed on as
     * estimate_time_finish, and changeBookingTime sends it as the new end. Without an estimate
     * fragment it keeps the moment the activity was created.
     */
    Calendar calendar = Calendar.getInstance();
    public String Status;

    final int ESTIMATE_TIME_FRAGMENT = 1;
    final int UPLOAD_PHOTO_FRAGMENT = 2;
    /**
     * Tracks which step is on screen, so the next button and onBackPressed know what to do.
     */
    private int isEstimate = ESTIMATE_TIME_FRAGMENT;
    /**
     * Filled on a background thread before the fragments exist. Whether it is empty, together with
     * the photo check-in setting, decides whether step two exists at all.
     */
    public ArrayList<UpdateBookingQuestions> questions = new ArrayList<>();
    /**
     * Keyed by question id, so a later answer for the same question replaces an earlier one. The
     * list below is rebuilt from the map's values after every put, so the two stay in step.
     */
    public HashMap<Integer, UpdateBookingAnswer> updateBookingAnswerHashMap = new HashMap<>();
    public List<UpdateBookingAnswer> updateBookingAnswerList = new ArrayList<>();
    /**
     * Ids, as strings, of questions flagged mandatory or needing photos. This class only clears
     * and fills them, in checkMandatoryQuestionsAndRequirePhotos. On step two, next saves only
     * while both are empty. Example: questions 5 (mandatory) and 7 (mandatory, photos) give
     * ["5","7"] and ["7"].
     */
    public ArrayList<String> mandatoryQuestions = new ArrayList<>();
    public ArrayList<String> requirePhotos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up before afterInject and afterViews because afterViews attaches
        // listeners to them and styles the toolbar.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_job);
        llBack = findViewById(R.id.ll_back);
        tvNext = findViewById(R.id.tv_next);
        my_toolbar = findViewById(R.id.my_toolbar);
        pb_save = findViewById(R.id.pb_save);
        step_one = findViewById(R.id.step_one);
        step_two = findViewById(R.id.step_two);
        ll_steps = findViewById(R.id.fragment_job_start_before_photo_ll_steps);
        ll_root = findViewById(R.id.ll_root);
        rl_progress_bar = findViewById(R.id.rl_progress_bar);
        setSupportActionBar(my_toolbar);
        afterInject();
        afterViews();
    }

    public void afterInject() {
        if (getIntent() != null) {
            try {
                booking_id = getIntent().getIntExtra("booking_id", -1);
                booking_multi_id = getIntent().getIntExtra("booking_multi_id", -1);
                is_base = getIntent().getBooleanExtra("is_base", false);
                forceFinish = getIntent().getBooleanExtra("force_finish", false);

                // The visit is looked up only when the booking exists. finish() here does not stop
                // onCreate, so afterViews still runs. The background loader later finishes again
                // for a null booking.
                booking = Booking.getByID(booking_id);
                if (booking != null) {
                    bookingMultipleDays = BookingMultipleDays.getByID(booking_multi_id, is_base, booking_id);
                }
                if (booking == null) {
                    finish();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void afterViews() {
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors onBackPressed for step one. It waits while saving, refuses when
                // forceFinish is set, and otherwise finishes. Unlike onBackPressed, it finishes
                // even from step two instead of returning to step one.
                if (isSaving)
                    Snackbar.make(my_toolbar, getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();
                else {
                    if (forceFinish)
                        Snackbar.make(my_toolbar, getString(R.string.all_steps_required), Snackbar.LENGTH_LONG).show();
                    else {
                        // mUrls is a static list on the fragment class, so it is cleared before
                        // leaving; otherwise it would carry over into the next start-job screen.
                        BeforePhotoBookingDetailsFragment.mUrls.clear();
                        finish();
                    }
                }
            }
        });
        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (isEstimate == ESTIMATE_TIME_FRAGMENT) {
                        // Cleared first so that going back and pressing next again does not keep
                        // an old "changed" state.
                        endTimeChanged = false;
                        if (estimateTimeFragment != null) {
                            note = estimateTimeFragment.saveNote();
                            calendar = estimateTimeFragment.saveEndTime();
                            // The fragment's ll_changed_time row being visible is the only signal
                            // used to tell that the user changed the end time.
                            if (estimateTimeFragment.ll_changed_time != null &&
                                    estimateTimeFragment.ll_changed_time.getVisibility() == View.VISIBLE) {
                                endTimeChanged = true;
                            }
                        }
                        // The same condition that hides the steps row: with photo check-in off and
                        // no questions there is no step two, so the job is saved at once with the
                        // current time as the start.
                        if (!MainApplication.getLoginUser().isUpload_photos_check_in() && questions.isEmpty()) {
                            doneProcess(Calendar.getInstance().getTime());
                        } else {
                            openBeforePhotoFragment();
                            selectSteps(step_two);
                        }
                    } else if (isEstimate == UPLOAD_PHOTO_FRAGMENT) {
                        // Photos are required only when the user has both photo check-in flags
                        // set. The check reads the fragment's static imgList.
                        if ((MainApplication.getLoginUser() != null) && (MainApplication.getLoginUser().isUpload_photos_check_in() && MainApplication.getLoginUser().isType_upload_photos_check_in()) && isImageEmpty(BeforePhotoBookingDetailsFragment.imgList)) {
                            Snackbar.make(view, getResources().getString(R.string.photo_add_mandatory), Snackbar.LENGTH_LONG).show();
                        } else {
                            // When isImages returns false this press does nothing further here.
                            if (beforePhotoFragment.isImages()) {
                                if (mandatoryQuestions.isEmpty() && requirePhotos.isEmpty()) {
                                    doneProcess(Calendar.getInstance().getTime());
                                } else {
                                    // Refreshing the questions adapter lets it redraw the
                                    // questions before the "required fields" snackbar explains why
                                    // the save did not happen.
                                    if (beforePhotoFragment != null && beforePhotoFragment.updateBookingQuestionsAdapter != null) {
                                        beforePhotoFragment.updateBookingQuestionsAdapter.notifyDataSetChanged();
                                    }
                                    Snackbar.make(view, getResources().getString(R.string.required_fields), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Fragment creation happens at the end of this background load, so the next button has no
        // fragment to act on until it completes.
        prepareQuestionFormsAndFragment();


        try {
            // The toolbar takes the status colour, using an empty status when there is no booking.
            // The status bar gets a darker shade, set only on Lollipop and later because
            // setStatusBarColor needs that API.
            int color = AllowedBookingStatus.getColorByStatus(booking != null ? booking.getStatus() : "");
            my_toolbar.setBackgroundColor(color);
            int darkColor = Utils.changeStatusBarColor(color);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(darkColor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread after the questions have loaded. The condition for the photo fragment
     * matches the one that decides whether step two is shown.
     */
    private void prepareFragment() {
        try {
            if (bookingMultipleDays != null) {
                estimateTimeFragment = new EstimateTimeBookingDetailsFragment();
                Bundle b = new Bundle();
                b.putInt("booking_id", booking.getId());
                b.putInt("booking_multi_id", bookingMultipleDays.getId());
                b.putBoolean("is_base", bookingMultipleDays.is_base());
                estimateTimeFragment.setArguments(b);
            }
            if (MainApplication.getLoginUser().isUpload_photos_check_in() || !questions.isEmpty()) {
                beforePhotoFragment = new BeforePhotoBookingDetailsFragment();
                Bundle bb = new Bundle();
                bb.putInt("booking_id", booking.getId());
                bb.putString("status", booking.getStatus());
                bb.putBoolean("is_before", true);
                // A service id of 0 is sent when no visit was loaded.
                bb.putInt("service_id", bookingMultipleDays != null ? bookingMultipleDays.getService_id() : 0);
                beforePhotoFragment.setArguments(bb);
            }

            // The flow always begins at the estimate step.
            openEstimateTimeFragment();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Disables both step indicators and then enables only the one passed in, so exactly one shows
     * as current.
     */
    private void selectSteps(TextView step) {
        try {
            step_one.setEnabled(false);
            step_two.setEnabled(false);
            step.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void prepareQuestionFormsAndFragment() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ll_root.setVisibility(View.GONE);
                                rl_progress_bar.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    if (booking != null) {
                        // Cleared so that a repeated load does not add the questions twice.
                        questions.clear();
                        // The service filter holds the visit's service id, or is empty when there
                        // is no visit.
                        ArrayList<Integer> services = new ArrayList<>();
                        if (bookingMultipleDays != null) {
                            services.add(bookingMultipleDays.getService_id());
                        }
                        questions.addAll(QuestionForms.getFilteredQuestions("Check in", booking.getStatus(), services));
                        if (booking != null && booking.getUpdateBookingAnswers() != null && !booking.getUpdateBookingAnswers().isEmpty()) {
                            for (UpdateBookingAnswer updateBookingAnswer : booking.getUpdateBookingAnswers()) {
                                if (updateBookingAnswer != null) {
                                    // answer_text is copied into the answers field before the
                                    // answer is stored by question id.
                                    updateBookingAnswer.setAnswers(updateBookingAnswer.getAnswer_text());
                                    updateBookingAnswerHashMap.put(updateBookingAnswer.getQuestion_id(), updateBookingAnswer);
                                    updateBookingAnswerList.clear();
                                    updateBookingAnswerList.addAll(updateBookingAnswerHashMap.values());
                                }
                            }
                        }
                        // The required-id lists are built before the fragments are created, so the
                        // first next press already sees them.
                        checkMandatoryQuestionsAndRequirePhotos();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ll_root.setVisibility(View.VISIBLE);
                                    rl_progress_bar.setVisibility(View.GONE);
                                    // prepareFragment touches views and fragment transactions, so
                                    // it is posted to the UI thread.
                                    prepareFragment();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns true for a list of size 0. A null list throws, and the caller's catch then swallows
     * the next press.
     */
    private boolean isImageEmpty(ArrayList<ImageRequestObject> imgList) {
        return imgList.size() <= 0;
    }

    private void checkMandatoryQuestionsAndRequirePhotos() {
        try {
            mandatoryQuestions.clear();
            requirePhotos.clear();
            if (questions != null && !questions.isEmpty()) {
                for (int i = 0; i < questions.size(); i++) {
                    UpdateBookingQuestions questionForms = questions.get(i);
                    if (questionForms.getMandatory()) {
                        mandatoryQuestions.add(questionForms.getId() + "");
                    }
                    if (questionForms.getRequire_photos()) {
                        requirePhotos.add("" + questionForms.getId()
                        );
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The show flag separates the two callers. saveStartJobProcess passes true, which queues an
     * offline status record and saves the answers offline. The online fallback passes false, which
     * uploads the question images instead. checkInVisit runs right after the worker starts, so it
     * does not wait for the local updates.
     */
    private void changeVisitOffline(Date start_time, GPSTracker gps, Date estimate_time_finish, boolean show) {
        isSaving = true;
        // The tracking service is started through MainApplication.sLastActivity when it is not
        // already running.
        if (!Utils.isMyServiceRunning(TrackingServiceNew.class)) {
            MainApplication.sLastActivity.startService(new Intent(MainApplication.sLastActivity, TrackingServiceNew.class));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MsgWrapper.showRingProgress(pb_save, tvNext);
                    if (beforePhotoFragment != null) {
                        MsgWrapper.showRingProgress(beforePhotoFragment.pb_done, beforePhotoFragment.tv_done);
                    }

                    // Without a visit nothing is stored, and the user sees a "try again later"
                    // message.
                    if (bookingMultipleDays != null) {
                        isSaving = false;
                        // A base visit also updates the parent Booking's status; both kinds update
                        // the visit row with status 4 and the start time.
                        if (bookingMultipleDays.is_base()) {
                            Booking.updateTodayScheduledVisitJobStatus(4, booking_id, start_time);
                            BookingMultipleDays.updateTodayScheduledVisitJobStatus(4, bookingMultipleDays.getId(), start_time, booking_id, bookingMultipleDays.is_base());
                        } else {
                            BookingMultipleDays.updateTodayScheduledVisitJobStatus(4, bookingMultipleDays.getId(), start_time, booking_id, bookingMultipleDays.is_base());
                        }
                        if (show) {
                            // The queued record keeps status 4, the GPS position and the estimated
                            // finish, with the same trailing null and 1 that the online request
                            // sends.
                            BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(4,
                                    bookingMultipleDays.is_base(), bookingMultipleDays.getId(), booking_id, start_time, gps.getLatitude(), gps.getLongitude(),
                                    estimate_time_finish, null, 1);
                            if (beforePhotoFragment != null) {
                                beforePhotoFragment.saveAnswerOffline();
                            }
                        } else {
                            sendQuestionImages();
                        }

                        // Note and times are stored before the saving flag and progress indicators
                        // are cleared below.
                        saveNote(start_time, estimate_time_finish, gps);
                    } else {
                        isSaving = false;
                        MsgWrapper.dismissRingProgress(pb_save, tvNext);
                        if (beforePhotoFragment != null) {
                            MsgWrapper.dismissRingProgress(beforePhotoFragment.pb_done, beforePhotoFragment.tv_done);
                        }
                        MsgWrapper.showSnackBar(my_toolbar, getString(R.string.please_try_again_later));

                    }
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tvNext);
                    if (beforePhotoFragment != null) {
                        MsgWrapper.dismissRingProgress(beforePhotoFragment.pb_done, beforePhotoFragment.tv_done);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        checkInVisit(gps, start_time);

    }

    /**
     * Sends status 4 with the answers from the photo fragment and both times. Success updates
     * local data and records the check-in. An error, or no usable response, falls back to
     * changeVisitOffline with show false.
     */
    private void changeVisitOnline(Date start_time, GPSTracker gps, Date estimate_time_finish) {
        isSaving = true;
        if (!Utils.isMyServiceRunning(TrackingServiceNew.class)) {
            MainApplication.sLastActivity.startService(new Intent(MainApplication.sLastActivity, TrackingServiceNew.class));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MsgWrapper.showRingProgress(pb_save, tvNext);
                    if (beforePhotoFragment != null) {
                        MsgWrapper.showRingProgress(beforePhotoFragment.pb_done, beforePhotoFragment.tv_done);
                    }

                    if (bookingMultipleDays != null) {
                        JSONArray beforePhotoFragmentArray = new JSONArray();
                        if (beforePhotoFragment != null) {
                            beforePhotoFragmentArray = beforePhotoFragment.sendAnswerOnline();
                        }
                        // Times are first formatted with the default send format. For virtual
                        // bookings they are formatted again in the booking's own timezone, and
                        // that timezone is sent as well; other bookings send an empty timezone.
                        String job_status_time = Utils.sdfDateTimeToSend.format(start_time);
                        String estimate = Utils.sdfDateTimeToSend.format(estimate_time_finish);
                        Log.i("mmmm", "getTodayScheduledVisitJobStatus: job_status_time " + job_status_time + "\n" +
                                "converted estimateTimeToFinishS " + estimate);
                        String timezone = "";
                        if (booking.getBusiness_type() == Booking.BusinessType.virtual) {
                            timezone = booking.getTimezone();
                            // setTimeZone changes the formatter object held in Utils, so the zone
                            // stays set for its later users.
                            Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                            job_status_time = Utils.sdfDateTimeToSendLocal.format(start_time);
                            estimate = Utils.sdfDateTimeToSendLocal.format(estimate_time_finish);
                            Log.i("mmmm", "getTodayScheduledVisitJobStatus:converted job_status_time " + job_status_time + "\n" +
                                    "converted estimateTimeToFinishS " + estimate);
                        }

                        MsgTypeResponse response = RequestWrapper.getTodayScheduledVisitJobStatus(4,
                                bookingMultipleDays.is_base(), bookingMultipleDays.getId(), booking_id, job_status_time, gps.getLatitude(), gps.getLongitude(),
                                beforePhotoFragmentArray, estimate, null, 1, timezone);

                        if (response != null && response.getType() != null) {
                            switch (response.getType()) {
                                case success:
                                    isSaving = false;
                                    // Same local status update as the offline path, done only
                                    // after the server accepts it.
                                    if (bookingMultipleDays.is_base()) {
                                        Booking.updateTodayScheduledVisitJobStatus(4, booking_id, start_time);
                                        BookingMultipleDays.updateTodayScheduledVisitJobStatus(4, bookingMultipleDays.getId(), start_time, booking_id, bookingMultipleDays.is_base());
                                    } else {
                                        BookingMultipleDays.updateTodayScheduledVisitJobStatus(4, bookingMultipleDays.getId(), start_time, booking_id, bookingMultipleDays.is_base());
                                    }
                                    // Replaces the stored answers for this booking with the ones
                                    // returned by the server.
                                    saveAnswer(response);
                                    // saveNote and checkInVisit are posted to sLastActivity's UI
                                    // thread. When sLastActivity is null neither of them runs.
                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                saveNote(start_time, estimate_time_finish, gps);
                                                checkInVisit(gps, start_time);
                                            }
                                        });
                                    }

                                    // The image upload is started from the worker thread, after
                                    // the UI work has been posted.
                                    sendQuestionImages();
                                    break;
                                case error:
                                    // With show false the offline path skips the queued status
                                    // record and uploads images instead. The user then also sees a
                                    // "try again later" message.
                                    changeVisitOffline(start_time, gps, calendar.getTime(), false);
                                    isSaving = false;
                                    MsgWrapper.dismissRingProgress(pb_save, tvNext);
                                    if (beforePhotoFragment != null) {
                                        MsgWrapper.dismissRingProgress(beforePhotoFragment.pb_done, beforePhotoFragment.tv_done);
                                    }
                                    MsgWrapper.showSnackBar(my_toolbar, getString(R.string.please_try_again_later));

                                    break;
                            }
                        } else {
                            // A null response or null type takes the same fallback without the
                            // message.
                            changeVisitOffline(start_time, gps, calendar.getTime(), false);
                            isSaving = false;
                            MsgWrapper.dismissRingProgress(pb_save, tvNext);
                            if (beforePhotoFragment != null) {
                                MsgWrapper.dismissRingProgress(beforePhotoFragment.pb_done, beforePhotoFragment.tv_done);
                            }
                        }

                    } else {
                        isSaving = false;
                        MsgWrapper.dismissRingProgress(pb_save, tvNext);
                        if (beforePhotoFragment != null) {
                            MsgWrapper.dismissRingProgress(beforePhotoFragment.pb_done, beforePhotoFragment.tv_done);
                        }
                        MsgWrapper.showSnackBar(my_toolbar, getString(R.string.please_try_again_later));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Turns every attachment of every question into one upload item that carries the booking and
     * question ids and the compressed file. Example: two questions with 2 and 1 attachments give 3
     * items in a single service call. Nothing is started when there are no attachments.
     */
    private void sendQuestionImages() {
        try {
            if (questions != null && !questions.isEmpty()) {
                List<ImageRequestObjectBookingDetails> imgList = new ArrayList<>();
                for (int j = 0; j < questions.size(); j++) {
                    UpdateBookingQuestions questionForms = questions.get(j);
                    if (questionForms != null && questionForms.getAnswer_attachment() != null && !questionForms.getAnswer_attachment().isEmpty()) {
                        for (int k = 0; k < questionForms.getAnswer_attachment().size(); k++) {
                            ImageRequestObjectBookingDetails img = new ImageRequestObjectBookingDetails();
                            img.setBookingId(String.valueOf(booking_id));
                            img.setQuestion_id(String.valueOf(questionForms.getId()));
                            img.setImageFile(((AnswerAttachment) questionForms.getAnswer_attachment().get(k)).getCompressed_file());
                            imgList.add(img);
                        }
                    }
                }
                if (!imgList.isEmpty()) {
                    Intent intent = new Intent(this, UploadImageService.class);
                    intent.putExtra("imgList", (Serializable) imgList);
                    // Every item carries booking_id, so the first item's id stands for the whole
                    // list.
                    intent.putExtra("bookingID", Utils.ParseInteger(imgList.get(0).getBookingId()));
                    intent.putExtra("UploadImageLocation", 10);
                    MainApplication.sLastActivity.startService(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Acts only when the first returned booking has a non-null answers collection. Stored answers
     * are deleted first, so an empty returned collection leaves none saved. Each saved answer is
     * linked to this activity's booking.
     */
    private void saveAnswer(MsgTypeResponse response) {
        try {
            if (response.getBooking() != null && response.getBooking().getResult() != null && !response.getBooking().getResult().isEmpty() &&
                    ((Booking) response.getBooking().getResult().get(0)).getUpdateBookingAnswers() != null) {
                UpdateBookingAnswer.delete(booking_id);
                Collection<UpdateBookingAnswer> updateBookingAnswers = ((Booking) response.getBooking().getResult().get(0)).getUpdateBookingAnswers();
                if (updateBookingAnswers != null && updateBookingAnswers.size() > 0) {
                    for (UpdateBookingAnswer answer : updateBookingAnswers) {
                        answer.setBooking(booking);
                        answer.save();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openEstimateTimeFragment() {
        try {
            isEstimate = ESTIMATE_TIME_FRAGMENT;
            selectSteps(step_one);
            // Without a step two the button reads "done" and the step indicators are hidden.
            // Otherwise it reads "next" and they are shown.
            if (!MainApplication.getLoginUser().isUpload_photos_check_in() && questions.isEmpty()) {
                tvNext.setText(getString(R.string.done).toUpperCase());
                ll_steps.setVisibility(View.GONE);
            } else {
                tvNext.setText(getString(R.string.next).toUpperCase());
                ll_steps.setVisibility(View.VISIBLE);
            }

            // Runs last, after the labels are set; a null estimate fragment leaves the container
            // as it is.
            replaceFragment(estimateTimeFragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openBeforePhotoFragment() {
        try {
            isEstimate = UPLOAD_PHOTO_FRAGMENT;
            // Step two is the last step, so the button reads "done".
            tvNext.setText(getString(R.string.done).toUpperCase());
            replaceFragment(beforePhotoFragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Uses the fragment's class name as both tag and back-stack name. If an entry with that name
     * is on the stack, popBackStackImmediate with flag 0 removes the entries above it and keeps
     * it. A new transaction is added only when nothing was popped and no fragment has that tag.
     * Example: going from step one to step two adds an entry, and going back pops to step one's
     * entry.
     */
    public void replaceFragment(Fragment fragment) {
        if (fragment != null) {
            try {
                FragmentManager manager = getSupportFragmentManager();
                String backStateName = fragment.getClass().getName();
                boolean fragmentPopped = manager.popBackStackImmediate(backStateName, 0);
                if (!fragmentPopped && manager.findFragmentByTag(backStateName) == null) {
                    FragmentTransaction fragmentTransaction = manager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_start_job, fragment, backStateName);
                    fragmentTransaction.addToBackStack(backStateName);
                    // commitAllowingStateLoss lets this run even after the activity state has been
                    // saved.
                    fragmentTransaction.commitAllowingStateLoss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        try {
            if (isSaving)
                Snackbar.make(my_toolbar, getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();
            else {
                // Step one leaves the screen unless forceFinish is set. Step two returns to step
                // one with the saved note put back.
                switch (isEstimate) {
                    case ESTIMATE_TIME_FRAGMENT:
                        if (forceFinish)
                            Snackbar.make(my_toolbar, getString(R.string.all_steps_required), Snackbar.LENGTH_LONG).show();
                        else {
                            BeforePhotoBookingDetailsFragment.mUrls.clear();
                            finish();
                        }
                        break;
                    case UPLOAD_PHOTO_FRAGMENT:
                        // With no estimate fragment, back on step two does nothing.
                        if (estimateTimeFragment != null) {
                            estimateTimeFragment.setNote(note);
                            openEstimateTimeFragment();
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void doneProcess(Date date) {
        try {
            // On API 23 and later a missing location permission is requested and the save stops
            // here. It then continues only from onRequestPermissionsResult, using a new Date as
            // the start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!CheckAndRequestPermission.hasLocationPermission()) {
                    CheckAndRequestPermission.requestLocationPermission(this);
                } else {
                    saveStartJobProcess(date);
                }
            } else {
                saveStartJobProcess(date);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-base visit updates only the visit row. A base visit updates the visit and also copies
     * the status, times, end and comments onto the Booking. In every case the booking is then
     * saved, through updateStartJob when connected or updateBooking otherwise.
     */
    private void saveNote(Date start_time, Date estimate_time_finish, GPSTracker gps) {
        try {
            if (bookingMultipleDays != null && !bookingMultipleDays.is_base()) {
                bookingMultipleDays.setJob_start_time(start_time);
                bookingMultipleDays.setJob_finish_time(estimate_time_finish);
                bookingMultipleDays.setExtra_comments(note);
                bookingMultipleDays.setJob_status_time(start_time);
                bookingMultipleDays.setScheduled_visit_job_status(4);
                bookingMultipleDays.setVisit_latitude(gps.getLatitude());
                bookingMultipleDays.setVisit_longitude(gps.getLongitude());
                if (endTimeChanged) {
                    bookingMultipleDays.setDateEnd(calendar.getTime());
                }
                BookingMultipleDays.createOrupdateDate(bookingMultipleDays);
            } else if (bookingMultipleDays != null && booking != null) {
                bookingMultipleDays.setScheduled_visit_job_status(4);
                bookingMultipleDays.setJob_start_time(start_time);
                bookingMultipleDays.setJob_finish_time(estimate_time_finish);
                bookingMultipleDays.setExtra_comments(note);
                bookingMultipleDays.setJob_status_time(start_time);
                bookingMultipleDays.setVisit_latitude(gps.getLatitude());
                bookingMultipleDays.setVisit_longitude(gps.getLongitude());
                if (endTimeChanged) {
                    bookingMultipleDays.setDateEnd(calendar.getTime());
                }
                BookingMultipleDays.createOrupdateDate(bookingMultipleDays);

                booking.setScheduled_visit_job_status(4);
                booking.setJob_start_time(start_time);
                booking.setJob_finish_time(estimate_time_finish);
                booking.setJob_status_time(start_time);
                if (endTimeChanged) {
                    booking.setBooking_end(calendar.getTime());
                }
                booking.setJob_extra_comments(note);
            }

            if (MainApplication.isConnected) {
                if (booking!=null)
                    booking.updateStartJob();
            } else {
                if (booking!=null)
                    booking.updateBooking();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the check-in worker thread. It sends the visit's start and calendar's time as the
     * new end, formatted in the booking timezone for virtual bookings. The response is handled on
     * sLastActivity's UI thread. A null or unauthorised response calls MsgServerErrors.
     */
    private void changeBookingTime() {
        try {

            String start_date = Utils.sdfDateToSend.format(bookingMultipleDays.getDateStart());
            String start_time = Utils.sdfTimeSecToSend.format(bookingMultipleDays.getDateStart());
            String end_date = Utils.sdfDateToSend.format(calendar.getTime());
            String end_time = Utils.sdfTimeSecToSend.format(calendar.getTime());
            Log.i("sssssssss", "addVisit: start_date " + start_date + "      " + start_time);
            Log.i("sssssssss", "addVisit: end_date " + end_date + "      " + end_time);
            if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
                Utils.sdfDateToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                Utils.sdfTimeSecToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                start_date = Utils.sdfDateToSendLocal.format(bookingMultipleDays.getDateStart());
                start_time = Utils.sdfTimeSecToSendLocal.format(bookingMultipleDays.getDateStart());
                end_date = Utils.sdfDateToSendLocal.format(calendar.getTime());
                end_time = Utils.sdfTimeSecToSendLocal.format(calendar.getTime());
                Log.i("sssssssss", "addVisit:converted start_date " + start_date + "      " + start_time);
                Log.i("sssssssss", "addVisit:converted end_date " + end_date + "      " + end_time);
            }
            FormBody.Builder params = new FormBody.Builder();
            params.add("booking_id", "" + booking.getId());
            params.add("start_date", start_date);
            params.add("start_time", start_time);
            params.add("end_date", end_date);
            params.add("end_time", end_time);
            // The booking timezone is sent whatever the business type, while the formatting above
            // uses it only for virtual bookings.
            params.add("timezone", booking.getTimezone());
            params.add("is_visited", "" + bookingMultipleDays.getIs_visited());
            params.add("service_id", "" + bookingMultipleDays.getService_id());
            params.add("clone", "" + bookingMultipleDays.getClone());
            params.add("notify_case", "extend_visit_time");
            params.add("extra_comments", Utils.fixRequestObjects("" + bookingMultipleDays.getExtra_comments()));
            // A base visit is flagged with 1 and sends no visit_id; any other visit sends its own
            // id as visit_id.
            if (bookingMultipleDays.is_base()) {
                params.add("is_base", "1");
            } else {
                params.add("is_base", "0");
                params.add("visit_id", "" + bookingMultipleDays.getId());
            }

            AddEditScheduledVisitResponse addEditScheduledVisitResponse = RequestWrapper.editScheduledVisit(params);
            if (addEditScheduledVisitResponse != null && addEditScheduledVisitResponse.isAuthrezed()) {

                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                switch (addEditScheduledVisitResponse.getType()) {
                                    case error:
                                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Error), addEditScheduledVisitResponse.getMsg() + "");
                                        break;
                                    case success:
                                        // On success the new end is also set on the in-memory
                                        // visit, and any bookings in the response are saved.
                                        bookingMultipleDays.setDateEnd(calendar.getTime());
                                        if (addEditScheduledVisitResponse.getBooking() != null &&
                                                addEditScheduledVisitResponse.getBooking().getBookings() != null &&
                                                !addEditScheduledVisitResponse.getBooking().getBookings().isEmpty()) {
                                            Booking.saveBookings(addEditScheduledVisitResponse.getBooking().getBookings());
                                        }
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    });
                }
            } else
                MsgWrapper.MsgServerErrors();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Without a loaded visit the screen just finishes. With location services off, only
     * enablingGPS is called and nothing is saved; onActivityResult retries with the current time
     * when request code 199 returns RESULT_OK.
     */
    private void saveStartJobProcess(Date date) {
        try {
            if (bookingMultipleDays != null) {
                GPSTracker gps = new GPSTracker(this);
                boolean locationServiceEnabled = SmartLocation.with(this).location().state().locationServicesEnabled();
                if (locationServiceEnabled) {
                    if (MainApplication.isConnected) {
                        // The estimated finish is read from calendar at this moment, after the
                        // next button has set it.
                        changeVisitOnline(date, gps, calendar.getTime());
                    } else {
                        changeVisitOffline(date, gps, calendar.getTime(), true);
                    }
                } else {
                    gps.enablingGPS();
                }

            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the check-in attendance from the GPS position and its distance to the booking's
     * location. Online, it is marked synced and a worker thread may update the booking time, posts
     * the check-in, posts saveImages to the UI thread and finishes. Offline, it is marked unsynced
     * and finished at once on the calling thread.
     */
    private void checkInVisit(GPSTracker gps, Date check_in_time) {
        try {
            isSaving = false;

            double check_in_lat = gps.getLatitude();
            double check_in_lon = gps.getLongitude();
            double distance = BookingAttendancee.getDistance(check_in_lat, check_in_lon, booking.getLat(), booking.getLon());
            BookingAttendancee bAttendance = new BookingAttendancee();
            bAttendance.setBooking(booking.getId());
            bAttendance.setUser(MainApplication.getLoginUser().getUser_id());
            bAttendance.setCheck_in_distance(distance);
            bAttendance.setCheck_in_lat(check_in_lat);
            bAttendance.setCheck_in_lon(check_in_lon);
            bAttendance.setNotes(note);
            bAttendance.setCheckCase(BookingAttendancee.CHECK_IN);
            bAttendance.setIs_auto_checkin_checkout(0);
            bAttendance.setIs_base(bookingMultipleDays.is_base());
            bAttendance.setVisit_id(booking_multi_id);
            bAttendance.setCheck_in_time(check_in_time);
            if (MainApplication.isConnected) {
                // The synced flag is set before postCheckIn runs, and the post's result is not
                // checked.
                bAttendance.setIs_synced(1);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (endTimeChanged) {
                            changeBookingTime();
                        }
                        String check_in_time_to_send = Utils.sdfDateTimeToSend.format(check_in_time);
                        Log.i("mmmm", "check_in_time " + check_in_time_to_send);
                        // Virtual bookings send the check-in time formatted in the booking's own
                        // timezone.
                        if (booking.getBusiness_type() == Booking.BusinessType.virtual) {
                            Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                            check_in_time_to_send = Utils.sdfDateTimeToSendLocal.format(check_in_time);
                            Log.i("mmmm", "converted job_status_time " + check_in_time_to_send);
                        }
                        RequestWrapper.postCheckIn(bAttendance, check_in_time_to_send);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (beforePhotoFragment != null) {
                                        beforePhotoFragment.saveImages();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        finishStartJobProcess(bAttendance);
                    }
                }).start();
            } else {
                bAttendance.setIs_synced(0);
                finishStartJobProcess(bAttendance);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the attendance locally and returns RESULT_OK with booking_id, to the parent activity
     * when there is one. It then stops the start-job alarm and, unless forceFinish is set, sets
     * the finish-job alarm before closing.
     */
    private void finishStartJobProcess(BookingAttendancee bAttendance) {
        try {
            bAttendance.save();
            Intent in = new Intent();
            in.putExtra("booking_id", booking_id);
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, in);
            } else {
                getParent().setResult(Activity.RESULT_OK, in);
            }

            StartJobAlarmReceiver.stopAlarmAndNotification(this, booking.getId());
            if (!forceFinish) {
                FinishJobAlarmReceiver alarm = new FinishJobAlarmReceiver();
                alarm.setAlarm(MainApplication.getContext(), true, 0, booking_id, bookingMultipleDays);
                ContractorDashBoardNew.prepareFinishJobAlarm();
            }
            Log.i("StartJobBookingDetails", "start job details ended ");
            finish();
            isSaving = false;
            MsgWrapper.dismissRingProgress(pb_save, tvNext);
            if (beforePhotoFragment != null) {
                MsgWrapper.dismissRingProgress(beforePhotoFragment.pb_done, beforePhotoFragment.tv_done);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK for request code 199 retries the save with the current time.
        if (requestCode == 199 && resultCode == RESULT_OK) {
            saveStartJobProcess(Calendar.getInstance().getTime());
        } else {
            // Picked photos are handed on to the before-photo fragment
            if (resultCode == 999 || (resultCode == RESULT_OK && data != null && data.getBooleanExtra("fromMultiselect", false))) {
                // Every forwarded result reaches the fragment under code 368 as RESULT_OK; code
                // 200 is forwarded whatever its result.
                beforePhotoFragment.onActivityResult(368, RESULT_OK, data);
            } else {
                if (requestCode == 200)
                    beforePhotoFragment.onActivityResult(368, RESULT_OK, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            switch (requestCode) {
                case 3:
                    // A granted location permission resumes the save with the current time and
                    // makes sure the tracking service runs. A denial with "never ask" offers a
                    // dialog pointing to settings.
                    if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        saveStartJobProcess(new Date());
                        if (!Utils.isMyServiceRunning(TrackingServiceNew.class)) {
                            startService(new Intent(this, TrackingServiceNew.class));
                        }
                    } else {
                        if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                            CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_location_access_click_on_setting));
                        }
                    }
                    break;
                case 8:
                    // Any denied grant under code 8 with "never ask" selected shows the camera and
                    // storage settings dialog; otherwise nothing happens.
                    if (CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                        if (CheckAndRequestPermission.isNeverAskSelected(permissions, MainApplication.sLastActivity)) {
                            CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(MainApplication.sLastActivity, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_camera_and_storage_access_click_on_setting));
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
