/*
 * Drives the check-out of one booking visit as a three-step wizard in a single frame: a
 * finish-time step, a services-and-products step, and an optional after-photo and questions step.
 * isFinishTime tracks the step; the Next button moves forward and onBackPressed moves back. On
 * finishing, doneProcess checks required questions and status rules, the photo and time checks may
 * save photos or offer to change a time-charged quantity, saveToDatabase writes the visit and
 * booking locally, and checkOutAndFinishJob records the check-out and then either posts through
 * sendToServer or queues everything offline. The booking, the visit, the chosen Status and the
 * isSaving flag are shared between the UI thread and several worker threads, and afterInject must
 * run before afterViews because the views read what it loads.
 */
package au.jallemex.app.activity.bookingDetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.SaveBookingOFResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllPropertyType;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.QuestionForms;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.app.db.table.ServicesProducts;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.app.dialog.General_dialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddEditNoteDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.FailedJobBookingDetailsDialog;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.fragment.bookingdetials.finishJob.FinishTimeBookingDetailsFragment;
import au.jallemex.app.fragment.bookingdetials.finishJob.ServicesBookingDetailsFragment;
import au.jallemex.app.fragment.bookingdetials.startJob.BeforePhotoBookingDetailsFragment;
import au.jallemex.app.interfaces.DialogAction;
import au.jallemex.app.interfaces.FinishJobCallBack;
import au.jallemex.app.interfaces.GeneralCallbackString;
import au.jallemex.app.interfaces.callOutFeeCallBack;
import au.jallemex.app.models.ImageRequestObject;
import au.jallemex.app.receiver.FinishJobAlarmReceiver;
import au.jallemex.app.service.GPSTracker;
import au.jallemex.app.service.TrackingServiceNew;
import au.jallemex.app.service.UploadImageService;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for the wizard fragments through FinishJobCallBack, for the dialog
 * callback okLister through DialogAction, and for the call-out fee entry through
 * callOutFeeCallBack. Fragments also reach into it through its public fields, such as the question
 * lists and the Next button.
 */
public class FinishJobBookingDetailsActivity extends BaseActivity implements FinishJobCallBack, DialogAction, callOutFeeCallBack {

    /**
     * Log tag for the attribute and property type lookups near the end of the class.
     */
    private static final String TAG = "FinishJobActivity";

    /**
     * Shared action button. Its label switches between next and done depending on the step, its
     * click advances the wizard according to isFinishTime, and MsgWrapper swaps it with pb_save
     * while a post to the server runs.
     */
    public TextView tvNext;
    public TextView tv_calculate;
    public TextView tv_save;
    View v_show_tool_bar;
    private LinearLayout action_bar_finish_job_add_service;
    private ViewGroup action_bar_finish_job;
    private TextView tv_step_one, tv_step_two, tv_step_three;
    View view_three;
    RelativeLayout llBack, ll_back_add_service;
    ProgressBar pb_save, pb_add_save;
    /**
     * Status chosen for this finish. It is first taken from the launch extra "Status" and later
     * replaced by the spinner selection. It drives the colours, which questions are loaded, which
     * branch doneProcess takes, and the upper-cased status that saveToDatabase writes to the
     * booking.
     */
    String Status = "";

    FrameLayout snackbar;
    private FinishTimeBookingDetailsFragment finishTimeFragment;
    private ServicesBookingDetailsFragment servicesFragment;
    /**
     * Third step, built with is_before false. It is created in afterViews only when check-out
     * photos are on or questions exist; otherwise openAfterPhotoFragment creates it on demand.
     * Because of this, many methods test it for null before use.
     */
    private BeforePhotoBookingDetailsFragment afterPhotoFragment;

    /**
     * Copy of the launch status, assigned together with Status in afterInject.
     */
    String selectedStatusFromDialog;
    private String onSiteClientName;
    /**
     * Status spinner. The validation paths call setSelection(index) on it to put back the status
     * the screen opened with after rejecting a choice.
     */
    Spinner statusSpinner;

    /**
     * GST value read from the services step when the user leaves it. Together with isGSTUpdated,
     * it is handed back through setDataServicesAndProductsAndGST whenever step two is shown again,
     * so a GST edit survives moving between steps, and saveToDatabase stores it as the booking's
     * VAT percentage.
     */
    private float gst;
    /**
     * Note captured from the finish-time step, or from AddEditNoteDialog when that step's note was
     * empty. saveToDatabase stores it as the booking's why field.
     */
    private String note;
    /**
     * booking_id and booking_multi_id come from the launch intent and are -1 when absent. is_base
     * picks the visit lookup in BookingMultipleDays.getByID. index is the spinner position of the
     * opening status and is used to revert rejected selections.
     */
    int booking_id, booking_multi_id, index;
    boolean is_base;

    /**
     * finishTime comes from the finish-time step. It becomes the visit's finish and status time,
     * the check-out time, and the end point for visits counted from their start in the time check.
     * startCalendar and endCalendar are the proposed next visit and are used only when
     * saveToDatabase creates a follow-up visit.
     */
    private Calendar finishTime, startCalendar, endCalendar;
    /**
     * Launch flag. When false, checkTotalServiceVisitsTimeWithActualVisitTime skips the
     * actual-versus-reserved time dialog and saves straight away.
     */
    boolean showDiffrentTimePopUp;
    private boolean isGSTUpdated;
    private BookingMultipleDays bookingMultipleDays;
    private Booking booking;
    /**
     * Services removed in the services step. They are only deleted from the database at the start
     * of saveToDatabase, so leaving the screen before saving keeps them stored.
     */
    private ArrayList<BookingService> bookingServiceDeletedArrayList = new ArrayList<>();
    /**
     * Request code for EditServiceActivity. onActivityResult acts on it only together with
     * RESULT_OK.
     */
    private static final int EDIT_SERVICE_REQUEST_CODE = 3001;
    /**
     * True while a post to the server is in flight. sendToServer returns at once while it is set,
     * and both back actions show please-wait instead of moving. It is set on the worker thread and
     * cleared by the reply handlers, the status report thread and okLister.
     */
    boolean isSaving = false;
    /**
     * Launch flag force_finish. When true, the user cannot leave from the first step, either by
     * the toolbar back button or by the system back button.
     */
    boolean forceFinish = false;
    /**
     * Step ids stored in isFinishTime. ADD_SERVICE_FRAGMENT and EDIT_SERVICE_FRAGMENT are only
     * read by onBackPressed; no method in this class assigns them.
     */
    final int FINISH_TIME_FRAGMENT = 1,
            SERVICE_PRODUCT_FRAGMENT = 2,
            ADD_SERVICE_FRAGMENT = 3,
            EDIT_SERVICE_FRAGMENT = 4,
            UPLOAD_PHOTO_FRAGMENT = 5;
    /**
     * Current step. The Next handler and onBackPressed switch on it, and only
     * openFinishTimeFragment, openServicesFragment and openAfterPhotoFragment change it.
     */
    private int isFinishTime = FINISH_TIME_FRAGMENT;
    /**
     * Check-out questions for the current Status and the visit's service, refilled on a worker
     * thread by prepareFormsWithQuestions. A non-empty list turns on the third step even when
     * check-out photos are off.
     */
    public ArrayList<UpdateBookingQuestions> mQuestions = new ArrayList<>();
    /**
     * Saved answers from the booking, keyed by question id. If two saved answers share a question
     * id, the later one replaces the earlier one in this map.
     */
    public HashMap<Integer, UpdateBookingAnswer> updateBookingAnswerHashMap = new HashMap<>();
    /**
     * Flat copy of the map's values. It is cleared and refilled after every put, so once the loop
     * ends it holds exactly the map's values.
     */
    public List<UpdateBookingAnswer> updateBookingAnswerList = new ArrayList<>();
    /**
     * Ids of mandatory questions, stored as strings; question 42 is stored as "42". Both this list
     * and requirePhotos are rebuilt from mQuestions, and doneProcess only goes on to save when
     * both are empty.
     */
    public ArrayList<String> mandatoryQuestions = new ArrayList<>();
    public ArrayList<String> requirePhotos = new ArrayList<>();
    Toolbar my_toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the view lookups below, and every view must be bound
        // before afterViews attaches listeners to it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_job);

        my_toolbar = findViewById(R.id.my_toolbar);
        v_show_tool_bar = findViewById(R.id.v_show_tool_bar);
        pb_save = findViewById(R.id.pb_save);
        snackbar = findViewById(R.id.snakbar);
        llBack = findViewById(R.id.ll_back);
        ll_back_add_service = findViewById(R.id.ll_back_add_service);
        action_bar_finish_job_add_service = findViewById(R.id.action_bar_finish_job_add_service);
        action_bar_finish_job = findViewById(R.id.action_bar_finish_job);
        tvNext = findViewById(R.id.tv_next);
        tv_save = findViewById(R.id.tv_save);
        tv_calculate = findViewById(R.id.tv_calculate);
        pb_add_save = findViewById(R.id.pb_add_save);
        tv_step_one = findViewById(R.id.tv_step_one);
        tv_step_two = findViewById(R.id.tv_step_two);
        tv_step_three = findViewById(R.id.tv_step_three);
        view_three = findViewById(R.id.view_three);

        // Installs the toolbar as the action bar before afterViews gives it the status colour.
        setSupportActionBar(my_toolbar);
        Utils.setHardwareAcceleratedON(getWindow());
        // Reads the extras and loads the booking and visit. It must run first because afterViews
        // reads booking, bookingMultipleDays and Status.
        afterInject();
        // afterInject has already finished a screen whose booking is not stored.
        if (booking != null)
            afterViews();
    }

    /**
     * Reads the launch extras and loads the booking and the visit. An id that is not supplied
     * defaults to -1. When no booking is found the activity calls finish(), and onCreate skips
     * afterViews, which dereferences booking.
     */
    public void afterInject() {
        // Any exception while reading extras or loading is only printed, so onCreate goes on with
        // whatever fields were already set.
        try {
            if (getIntent() != null) {
                Status = getIntent().getStringExtra("Status");
                selectedStatusFromDialog = Status;
                booking_id = getIntent().getIntExtra("booking_id", -1);
                booking_multi_id = getIntent().getIntExtra("booking_multi_id", -1);
                is_base = getIntent().getBooleanExtra("is_base", false);
                showDiffrentTimePopUp = getIntent().getBooleanExtra("showDiffrentTimePopUp", false);
                forceFinish = getIntent().getBooleanExtra("force_finish", false);
            }

            // The visit is looked up only when the booking exists. bookingMultipleDays can stay
            // null, and several methods then fall back to service id 0.
            booking = Booking.getByID(booking_id);
            if (booking != null) {
                // get booking date from database
                bookingMultipleDays = BookingMultipleDays.getByID(booking_multi_id, is_base, booking_id);
            }

            // finish() only schedules the close. onCreate still returns normally, which is why it
            // checks booking again before building views.
            if (booking == null) {
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the screen: it colours the bars for Status, fills the status spinner, starts loading
     * check-out questions, prepares the step fragments, opens step one and wires the buttons. Next
     * copies each step's values into fields before leaving that step, so later steps and
     * saveToDatabase can read them after the fragment is replaced.
     */
    public void afterViews() {
        // The toolbar colour comes from the status, and the status bar gets a darker shade from
        // Utils.changeStatusBarColor. The window flags are only set from Lollipop on, where
        // setStatusBarColor exists.
        int baseColor = AllowedBookingStatus.getColorByStatus(Status);
        my_toolbar.setBackgroundColor(baseColor);
        int dark = Utils.changeStatusBarColor(baseColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(dark);
        }

        // Setting the adapter and selection may trigger onItemSelected for the opening status,
        // which runs checkValidationAndSave on that same status.
        setStatusSpinner();
        action_bar_finish_job_add_service.setVisibility(View.GONE);
        action_bar_finish_job.setVisibility(View.VISIBLE);
        action_bar_finish_job.setBackgroundColor(baseColor);

        //Load questions and answers from cache
        prepareFormsWithQuestions(null);

        // The finish-time fragment is created once and reused for the whole screen. Its arguments
        // carry the status, the booking id and the visit id.
        finishTimeFragment = new FinishTimeBookingDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("Status", Status);
        bundle.putInt("booking_id", booking.getId());
        bundle.putInt("visit_id", booking_multi_id);
        finishTimeFragment.setArguments(bundle);

        // Same rule as in openServicesFragment and the Next handler: a third step exists when
        // check-out photos are on for the logged-in user or questions are present.
        if (MainApplication.getLoginUser().isUpload_photos_check_out() || !mQuestions.isEmpty()) {
            afterPhotoFragment = new BeforePhotoBookingDetailsFragment();
            Bundle afterPhotoBundle = new Bundle();
            afterPhotoBundle.putInt("booking_id", booking.getId());
            afterPhotoBundle.putString("status", Status);
            afterPhotoBundle.putBoolean("is_before", false);
            // Without a loaded visit, the service id falls back to 0.
            afterPhotoBundle.putInt("service_id", (bookingMultipleDays != null) ? bookingMultipleDays.getService_id() : 0);
            afterPhotoFragment.setArguments(afterPhotoBundle);
        }
        // Sets the third step indicator's visibility. Passing false means this call never
        // navigates and never pushes questions to the fragment.
        checkPhotoQuestionPage(mQuestions, false);
        // openFinishTimeFragment also builds a fresh services fragment, so every return to step
        // one gives step two a new instance built from the stored booking.
        openFinishTimeFragment();

        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);
                // Back is refused while a save runs or when the finish is forced. Otherwise the
                // activity closes without saving.
                if (isSaving) {
                    Snackbar.make(my_toolbar, getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();
                } else if (forceFinish) {
                    Snackbar.make(my_toolbar, getString(R.string.all_steps_required), Snackbar.LENGTH_LONG).show();
                } else
                    finish();
            }
        });

        ll_back_add_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning from the add-service bar restores the main toolbar area and reopens
                // step two.
                v_show_tool_bar.setVisibility(View.VISIBLE);
                Utils.hideMyKeyboard(v);
                openServicesFragment();

            }
        });

        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save button only resets the Next label to next.
                if (tvNext != null)
                    tvNext.setText(getString(R.string.next).toUpperCase());
            }
        });

        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);
                // Each Next press completes the step currently shown.
                switch (isFinishTime) {
                    case FINISH_TIME_FRAGMENT:
                        //save data
                        note = finishTimeFragment.saveNote();
                        onSiteClientName = finishTimeFragment.saveOnSiteClientName();
                        finishTime = finishTimeFragment.saveFinishTime();
                        startCalendar = finishTimeFragment.saveNewStartTime();
                        endCalendar = finishTimeFragment.saveNewEndTime();

                        openServicesFragment();
                        break;
                    case SERVICE_PRODUCT_FRAGMENT:
                        // GST values are read before leaving step two so that onBackPressed and
                        // saveToDatabase can use them.
                        gst = servicesFragment.getGSTValue();
                        isGSTUpdated = servicesFragment.isGSTUpdated();

                        // With photos off and no questions there is no third step, so Next on step
                        // two finishes directly.
                        if (MainApplication.getLoginUser().isUpload_photos_check_out() || !mQuestions.isEmpty()) {
                            openAfterPhotoFragment();
                        } else
                            doneProcess();

                        break;
                    case UPLOAD_PHOTO_FRAGMENT:
                        doneProcess();
                        break;
                }
            }
        });
    }

    /**
     * Marks one step indicator as current by disabling all three and then enabling only the chosen
     * one. A missing view is caught and printed.
     */
    private void selectSteps(TextView selectedStep) {
        try {
            tv_step_one.setEnabled(false);
            tv_step_two.setEnabled(false);
            tv_step_three.setEnabled(false);
            selectedStep.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the third step indicator using the photos-or-questions rule. The work is
     * posted to the UI thread because prepareFormsWithQuestions calls this from a worker thread.
     * After a spinner change, having no third step sends the user back to step one, while an
     * existing third step receives the new question list.
     */
    private void checkPhotoQuestionPage(ArrayList<UpdateBookingQuestions> questions, boolean isFromSpinnerSelect) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!MainApplication.getLoginUser().isUpload_photos_check_out() &&
                            questions.isEmpty()
                    ) {
                        view_three.setVisibility(View.GONE);
                        tv_step_three.setVisibility(View.GONE);
                        if (isFromSpinnerSelect)
                            openFinishTimeFragment();
                    } else {
                        view_three.setVisibility(View.VISIBLE);
                        tv_step_three.setVisibility(View.VISIBLE);
                        if (isFromSpinnerSelect && afterPhotoFragment != null) {
                            afterPhotoFragment.setQuestion(questions);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Final validation before saving. When no mandatory or photo-required question ids remain, the
     * path depends on Status. Completed is refused while
     * getFutureDatesForCompletedVisitIsDeclinedOrAttended returns any visit. Failed hands over to
     * FailedJobBookingDetailsDialog. Any other status asks for a note when the finish-time note is
     * empty. The completed and other-status paths continue in
     * checkUploadPhotosAndTotalServiceVisitsTime.
     */
    private void doneProcess() {
        try {
            // Any id left in either list blocks finishing. In that case the question list is
            // redrawn so required items can show, and the required-fields message appears.
            if (mandatoryQuestions.isEmpty() && requirePhotos.isEmpty()) {
                if (Status.equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_completed))) {
                    // A non-empty result here refuses the completed status with a dialog.
                    // checkFutureVisitIsDeclinedOrAttended uses the same query in the same sense.
                    if (BookingMultipleDays.getFutureDatesForCompletedVisitIsDeclinedOrAttended(booking.getId()).isEmpty()) {
                        checkUploadPhotosAndTotalServiceVisitsTime();
                    } else {
                        try {
                            // The dialog is built on MainApplication.sLastActivity, not on this
                            // activity.
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                            builder.setTitle(getString(R.string.edit_denied));
                            builder.setMessage(getString(R.string.completed_job_must_not_have_future_visit));
                            builder.setCancelable(true);
                            builder.setPositiveButton(R.string.ok_, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                } else if (Status.equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_failed))) {
                    try {
                        FailedJobBookingDetailsDialog.getInstance().show(getSupportFragmentManager(), "job failed");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    // When the note is empty, the note dialog opens. Saving a note puts it in both
                    // the note field and the finish-time step. Cancelling continues without a
                    // note. Both outcomes reach the photo and time checks.
                    if (finishTimeFragment.saveNote().equalsIgnoreCase("")) {
                        try {
                            AddEditNoteDialog addEditNoteDialog = AddEditNoteDialog.getInstance(booking, new GeneralCallbackString() {
                                @Override
                                public void onSuccess(String result) {
                                    note = result;
                                    finishTimeFragment.setNote(result);
                                    checkUploadPhotosAndTotalServiceVisitsTime();
                                }

                                @Override
                                public void onFail() {
                                    checkUploadPhotosAndTotalServiceVisitsTime();
                                }
                            });
                            addEditNoteDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "AddNote");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } else {
                        checkUploadPhotosAndTotalServiceVisitsTime();
                    }
                }
            } else {
                if (afterPhotoFragment != null && afterPhotoFragment.updateBookingQuestionsAdapter != null)
                    afterPhotoFragment.updateBookingQuestionsAdapter.notifyDataSetChanged();
                Snackbar.make(my_toolbar, getResources().getString(R.string.required_fields), Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads check-out questions for the current Status and the visit's service on a new thread,
     * merges the booking's saved answers into updateBookingAnswerHashMap, and rebuilds the
     * mandatory and photo lists. It then calls onQuestionFinish on that same worker thread, which
     * is why the callback in prepareDataAndViewsAccordingToSelectedStatus posts to the UI thread.
     * A null callback is allowed.
     */
    public void prepareFormsWithQuestions(OnQuestionFinish onQuestionFinish) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cleared first so that a status change does not keep the questions of the
                    // previous status.
                    mQuestions.clear();
                    // Without a visit the service id list stays empty, and the filter receives no
                    // service id.
                    ArrayList<Integer> servicesID = new ArrayList<>();
                    if (bookingMultipleDays != null)
                        servicesID.add(bookingMultipleDays.getService_id());

                    // Filters by the check-out stage, the current status and the service list.
                    ArrayList<UpdateBookingQuestions> mT = QuestionForms.getFilteredQuestions("Check out", Status, servicesID);
                    mQuestions.addAll(mT);
                    if (booking != null && booking.getUpdateBookingAnswers() != null && !booking.getUpdateBookingAnswers().isEmpty()) {
                        for (UpdateBookingAnswer question_answers : booking.getUpdateBookingAnswers()) {
                            if (question_answers != null) {
                                // Copies answer_text into the answers field of each saved answer
                                // before it goes into the map.
                                question_answers.setAnswers(question_answers.getAnswer_text());
                                updateBookingAnswerHashMap.put(question_answers.getQuestion_id(), question_answers);
                                updateBookingAnswerList.clear();
                                updateBookingAnswerList.addAll(updateBookingAnswerHashMap.values());
                            }
                        }
                    }
                    // Must run after mQuestions is refilled, because it scans that list.
                    checkMandatoryQuestionsAndRequirePhotos();
                    if (onQuestionFinish != null) onQuestionFinish.onQuestionFinish(mQuestions);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Rebuilds both id lists from mQuestions. A null or empty question list leaves both lists
     * empty, which lets doneProcess pass.
     */
    private void checkMandatoryQuestionsAndRequirePhotos() {
        try {
            mandatoryQuestions.clear();
            requirePhotos.clear();
            if (mQuestions != null && mQuestions.isEmpty() == false) {
                for (int i = 0; i < mQuestions.size(); i++) {
                    UpdateBookingQuestions question = mQuestions.get(i);
                    if (question.getMandatory())
                        mandatoryQuestions.add(question.getId() + "");
                    if (question.getRequire_photos())
                        requirePhotos.add(question.getId() + "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Photo check before the time check. When isUpload_photos_check_out and
     * isType_upload_photos_check_out are both set and the shared image list is empty, it stops
     * with a message. Otherwise, if photos are on, it saves them through the third-step fragment
     * and continues only when saveImages returns true; if that fragment is null, nothing more
     * happens. With photos off, it goes straight to the time check.
     */
    private void checkUploadPhotosAndTotalServiceVisitsTime() {
        try {
            if (MainApplication.getLoginUser().isUpload_photos_check_out() &&
                    MainApplication.getLoginUser().isType_upload_photos_check_out() &&
                    isImageEmpty(BeforePhotoBookingDetailsFragment.imgList)) {
                Snackbar snackbar = Snackbar.make(my_toolbar, getResources().getString(R.string.photo_add_mandatory), Snackbar.LENGTH_LONG);
                snackbar.show();
            } else if (MainApplication.getLoginUser().isUpload_photos_check_out()) {
                if (afterPhotoFragment != null) {
                    boolean isSaved = afterPhotoFragment.saveImages();
                    if (isSaved) {
                        checkTotalServiceVisitsTimeWithActualVisitTime();
                    }
                }
            } else {
                checkTotalServiceVisitsTimeWithActualVisitTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a list of size zero counts as having no images.
     */
    private boolean isImageEmpty(ArrayList<ImageRequestObject> imgList) {
        return imgList.size() <= 0;
    }

    /**
     * Shows step one. It also builds a new services fragment from the booking, visit and status,
     * so step two starts from that instance the next time it opens. replaceFragment can pop back
     * to an existing finish-time entry instead of adding another one.
     */
    public void openFinishTimeFragment() {
        try {
            servicesFragment = new ServicesBookingDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("booking_id", booking_id);
            bundle.putInt("booking_multi_id", booking_multi_id);
            bundle.putBoolean("is_base", is_base);
            bundle.putString("Status", Status);
            servicesFragment.setArguments(bundle);

            selectSteps(tv_step_one);
            tvNext.setText(getString(R.string.next).toUpperCase());
            // The step id changes here, so the next Next press reads step one's values.
            isFinishTime = FINISH_TIME_FRAGMENT;
            replaceFragment(finishTimeFragment);
            finishTimeFragment.setColors(Status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows step two. It recolours the bars for the current Status, marks step two as current,
     * labels Next as done when there is no third step and as next otherwise, and restores the main
     * action bar in place of the add-service bar.
     */
    public void openServicesFragment() {
        try {

            int baseColor = AllowedBookingStatus.getColorByStatus(Status);
            my_toolbar.setBackgroundColor(baseColor);
            int dark = Utils.changeStatusBarColor(baseColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(dark);
            }

            selectSteps(tv_step_two);
            if (!MainApplication.getLoginUser().isUpload_photos_check_out() &&
                    mQuestions.isEmpty()
            ) {
                tvNext.setText(getString(R.string.done).toUpperCase());
            } else {
                tvNext.setText(getString(R.string.next).toUpperCase());
            }
            isFinishTime = SERVICE_PRODUCT_FRAGMENT;
            v_show_tool_bar.setVisibility(View.VISIBLE);
            action_bar_finish_job_add_service.setVisibility(View.GONE);
            action_bar_finish_job.setVisibility(View.VISIBLE);
            // Colour is applied after the replace, on the instance held in servicesFragment.
            replaceFragment(servicesFragment);
            servicesFragment.setColor(Status);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows step three with Next labelled done. If afterViews did not create the photo fragment,
     * it is created here with the same arguments afterViews would use.
     */
    public void openAfterPhotoFragment() {
        try {
            selectSteps(tv_step_three);
            tvNext.setText(getString(R.string.done).toUpperCase());
            isFinishTime = UPLOAD_PHOTO_FRAGMENT;
            if (afterPhotoFragment == null) {
                afterPhotoFragment = new BeforePhotoBookingDetailsFragment();
                Bundle afterPhotoBundle = new Bundle();
                afterPhotoBundle.putInt("booking_id", booking.getId());
                afterPhotoBundle.putString("status", Status);
                afterPhotoBundle.putBoolean("is_before", false);
                afterPhotoBundle.putInt("service_id", (bookingMultipleDays != null) ? bookingMultipleDays.getService_id() : 0);
                afterPhotoFragment.setArguments(afterPhotoBundle);
            }
            replaceFragment(afterPhotoFragment);
            afterPhotoFragment.setColors(Status);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Navigates to a fragment, using its class name as both the tag and the back stack name. If an
     * entry with that name is on the back stack, popBackStackImmediate with flags 0 removes
     * everything above it and shows it again. If not, and no fragment has that tag, the frame
     * content is replaced and a back stack entry is added. For example, going step one, step two,
     * step one pops the step-two entry instead of stacking a second step-one entry.
     */
    public void replaceFragment(Fragment fragment) {
        try {
            String backStateName = fragment.getClass().getName();
            FragmentManager manager = getSupportFragmentManager();
            boolean fragmentPopped = manager.popBackStackImmediate(backStateName, 0);
            if (!fragmentPopped && manager.findFragmentByTag(backStateName) == null) {
                FragmentTransaction ft = manager.beginTransaction();
                ft.replace(R.id.frame_finish_job, fragment, backStateName);
                ft.addToBackStack(backStateName);
                // commitAllowingStateLoss lets the change go through even after the activity's
                // state was saved, but such a change is not restored if the activity is recreated.
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            if (isSaving)
                Snackbar.make(my_toolbar, getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();
            else {
                switch (isFinishTime) {
                    case FINISH_TIME_FRAGMENT: {
                        if (forceFinish) {
                            Snackbar.make(my_toolbar, getString(R.string.all_steps_required), Snackbar.LENGTH_LONG).show();
                        } else
                            finish();
                    }
                    break;
                    case SERVICE_PRODUCT_FRAGMENT: {
                        // Going back from step two restores the finish-time step's state and note,
                        // and stores GST in the fields and on the services fragment before step
                        // one replaces it.
                        finishTimeFragment.setOnBackPress();
                        finishTimeFragment.setNote(note);

                        gst = servicesFragment.getGSTValue();
                        isGSTUpdated = servicesFragment.isGSTUpdated();
                        servicesFragment.setDataServicesAndProductsAndGST(gst, isGSTUpdated);
                        openFinishTimeFragment();
                    }
                    break;
                    // The add, edit and photo steps all return to step two with the stored GST
                    // values.
                    case ADD_SERVICE_FRAGMENT:
                    case EDIT_SERVICE_FRAGMENT:
                    case UPLOAD_PHOTO_FRAGMENT:
                        servicesFragment.setDataServicesAndProductsAndGST(gst, isGSTUpdated);
                        openServicesFragment();

                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3) {
            // if request is cancelled, the result arrays are empty.
            if (grantResults.length >= 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                checkOutAndFinishJob();
                if (!Utils.isMyServiceRunning(TrackingServiceNew.class)) {
                    Intent intent = new Intent(this, TrackingServiceNew.class);
                    startService(intent);
                }
            } else {
                if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                    CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this,
                            MainApplication.sLastActivity
                                    .getString(R.string.msgWrapper_grant_location_access_click_on_setting));
                }
            }
        } else if (requestCode == 8) {
            if (CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                if (CheckAndRequestPermission.isNeverAskSelected(permissions, MainApplication.sLastActivity)) {
                    CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(MainApplication.sLastActivity,
                            MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_camera_and_storage_access_click_on_setting));
                }
            }
        }
    }

    @Override
    public void openEditServices(BookingService bookingService, List<BookingService> bookingServices) {
        try {
            if (bookingServices != null) {
                servicesFragment.bookingServices.clear();
                servicesFragment.bookingServices.addAll(bookingServices);
            }

            // call action edit
            Intent intent = new Intent(this, EditServiceActivity.class);
            intent.putExtra("bookingID", booking_id);
            intent.putExtra("bookingServiceID", bookingService.getId());
            intent.putExtra("isFromTodayProcess", true);
            startActivityForResult(intent, EDIT_SERVICE_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void openAddServices(List<BookingService> bookingServices) {

    }

    /**
     * Writes the finish locally, then starts the check-out. It deletes the services removed in
     * step two and attaches step two's list to the booking. It marks the visit as visited with job
     * status 5, the finish time and the location, and for a base visit copies those values onto
     * the booking. For an in-progress status with no future visit, it adds one follow-up visit. It
     * then stores GST, the note, the upper-cased status and grouped tax, saves the booking, and
     * either shows the awaiting-update alert or goes on to checkOutAndFinishJob.
     */
    public void saveToDatabase(GPSTracker gps, BookingService bookingServiceCheckedExceededTime) {
        try {
            for (int i = 0; i < bookingServiceDeletedArrayList.size(); i++) {
                BookingService.delete(bookingServiceDeletedArrayList.get(i));
            }

            // An empty list from step two does not clear the booking's services; the booking keeps
            // its current set.
            if (servicesFragment.bookingServices != null && !servicesFragment.bookingServices.isEmpty()) {
                booking.setBookingServices(servicesFragment.bookingServices);
            }
            // A non-base visit only updates its own row. A base visit also copies the same fields
            // onto the booking, which updateBooking saves further down.
            if (!bookingMultipleDays.is_base()) {
                bookingMultipleDays.setOnsite_client_name(onSiteClientName);
                bookingMultipleDays.setIs_visited(1);
                bookingMultipleDays.setScheduled_visit_job_status(5);
                bookingMultipleDays.setJob_status_time(finishTime.getTime());
                bookingMultipleDays.setVisit_latitude(gps.getLatitude());
                bookingMultipleDays.setVisit_longitude(gps.getLongitude());
                bookingMultipleDays.setJob_finish_time(finishTime.getTime());
                BookingMultipleDays.createOrupdateDate(bookingMultipleDays);
            } else {
                bookingMultipleDays.setOnsite_client_name(onSiteClientName);
                bookingMultipleDays.setIs_visited(1);
                bookingMultipleDays.setScheduled_visit_job_status(5);
                bookingMultipleDays.setJob_status_time(finishTime.getTime());
                bookingMultipleDays.setJob_finish_time(finishTime.getTime());
                bookingMultipleDays.setVisit_latitude(gps.getLatitude());
                bookingMultipleDays.setVisit_longitude(gps.getLongitude());
                BookingMultipleDays.createOrupdateDate(bookingMultipleDays);

                booking.setOnsite_client_name(onSiteClientName);
                booking.setIs_visited(1);
                booking.setScheduled_visit_job_status(5);
                booking.setJob_status_time(finishTime.getTime());
                booking.setJob_finish_time(finishTime.getTime());

            }

            // A follow-up visit is created only when the job stays in progress and no future visit
            // exists, so the booking keeps at least one upcoming visit.
            boolean checkFutureVisit = checkHaveFutureVisits();
            if (checkFutureVisit == false && Status.equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_in_progress))) {
                // create new booking date for new dates

                if (startCalendar == null) {
                    // When no start was chosen, the follow-up defaults to this time tomorrow and
                    // lasts three hours.
                    startCalendar = Calendar.getInstance();
                    startCalendar.add(Calendar.DATE, 1);
                    endCalendar.setTime(startCalendar.getTime());
                    endCalendar.add(Calendar.HOUR_OF_DAY, 3);
                    if (endCalendar.get(Calendar.HOUR_OF_DAY) < startCalendar.get(Calendar.HOUR_OF_DAY) && endCalendar.get(Calendar.DATE) == startCalendar.get(Calendar.DATE))
                        endCalendar.add(Calendar.DATE, 1);
                } else {
                    // A chosen end that is earlier in the day than the start, on the same day of
                    // the month, moves to the next day. Example: start 22:00 and end 02:00 on the
                    // 10th becomes end 02:00 on the 11th.
                    if (endCalendar.get(Calendar.HOUR_OF_DAY) < startCalendar.get(Calendar.HOUR_OF_DAY) && endCalendar.get(Calendar.DATE) == startCalendar.get(Calendar.DATE))
                        endCalendar.add(Calendar.DATE, 1);
                }
                // The local id comes from the clock. Masking with 0xFFFFFFF keeps the low 28 bits,
                // so the id always lies between 0 and 268435455 and is a non-negative int.
                int id = (int) (System.currentTimeMillis() & 0xFFFFFFFL);
                BookingMultipleDays bookingMultipleDays1 = new BookingMultipleDays();
                bookingMultipleDays1.setBooking(booking);
                bookingMultipleDays1.setId(id);
                bookingMultipleDays1.setDateStart(startCalendar.getTime());
                bookingMultipleDays1.setDateEnd(endCalendar.getTime());
                // The new visit is unvisited (is_visited 2), has job status 0, and is flagged as
                // new and added offline. sendToServer sends its is_new flag in BookingDates. It
                // takes its service, clone and timezone from the current visit and the booking.
                bookingMultipleDays1.setIs_visited(2);
                bookingMultipleDays1.setScheduled_visit_job_status(0);
                bookingMultipleDays1.setis_new(true);
                bookingMultipleDays1.setOnsite_client_name("");
                bookingMultipleDays1.setExtra_comments("");
                bookingMultipleDays1.setService_id((bookingMultipleDays != null) ? bookingMultipleDays.getService_id() : 0);
                bookingMultipleDays1.setClone((bookingMultipleDays != null) ? bookingMultipleDays.getClone() : 0);
                bookingMultipleDays1.setContractor_id((MainApplication.getLoginUser() != null) ? MainApplication.getLoginUser().getUser_id() : 0);
                bookingMultipleDays1.setVisit_confirmed(false);
                bookingMultipleDays1.setNotify_admins("0");
                bookingMultipleDays1.setIs_added_offline(true);
                bookingMultipleDays1.setTimezone(booking.getTimezone());

                BookingMultipleDays.createOrupdateDate(bookingMultipleDays1);
            }

            // These values are set on the in-memory booking and saved by updateBooking.
            // sendToServer later reads them back through getBookingsNotSync.
            booking.setVat_percentage(gst);
            booking.setWhy(note);
            booking.setStatus(Status.toUpperCase());
            // Tax grouping runs on the booking before it is saved, so the saved row includes its
            // result.
            EditServiceActivity.groupTax(booking, booking.getId());
            booking.updateBooking();

            // Set only when the time dialog ran, in which case the Yes button may have changed its
            // quantity.
            if (bookingServiceCheckedExceededTime != null)
                bookingServiceCheckedExceededTime.update();

            // The awaiting-update status ends here with an alert; there is no check-out and no
            // post to the server.
            if (booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_awaiting_update))) {
                MsgWrapper.MsgshowCheckOutDialog(getString(R.string.Alert), getString(R.string.msgshowCheckOutDialog));

            } else {
                // From Android M on, location is a runtime permission. If it is missing, a grant
                // handled in onRequestPermissionsResult continues the check-out.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!CheckAndRequestPermission.hasLocationPermission()) {
                        CheckAndRequestPermission.requestLocationPermission(this);
                    } else {
                        checkOutAndFinishJob();
                    }
                } else {
                    checkOutAndFinishJob();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * True when getFutureVisitsByDateTime returns any visit for this booking.
     */
    private boolean checkHaveFutureVisits() {

        List<BookingMultipleDays> futureVisits = BookingMultipleDays.getFutureVisitsByDateTime(booking.getId());
        return !futureVisits.isEmpty();
    }

    @Override
    public void backFromAddEditService() {
        openServicesFragment();
    }

    /**
     * Builds the booking's full JSON from the stored, not-yet-synced copy, posts it on a new
     * thread, and passes the reply to onPostExecuteFromServer. It returns at once while isSaving
     * is true. The payload covers the booking header, each non-base visit, and each service with
     * its attributes and products. Dates for virtual bookings use the booking's timezone; all
     * others use the default formatters.
     */
    public void sendToServer(GPSTracker gps) {
        if (isSaving == true)
            return;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    isSaving = true;
                    // Progress spinners replace the Next and Done buttons. Each outcome branch in
                    // onPostExecuteFromServer dismisses them again.
                    MsgWrapper.showRingProgress(pb_save, tvNext);
                    if (afterPhotoFragment != null)
                        MsgWrapper.showRingProgress(afterPhotoFragment.pb_done, afterPhotoFragment.tv_done);
                    // The booking is read back from the database rather than taken from memory, so
                    // the payload matches what saveToDatabase stored.
                    Booking booking_send = Booking.getBookingsNotSync(MainApplication.getLoginUser(), booking_id);
                    if (booking_send == null)
                        return;

                    JSONObject jsonStr = new JSONObject();
                    JSONArray servicesJsonArray = new JSONArray();

                    // a JSON failure still sends whatever was built so far
                    try {
                        jsonStr.put("business_type", booking_send.getBusiness_type());
                        jsonStr.put("street_address", Utils.fixRequestObjects(booking_send.getStreet_address()));
                        jsonStr.put("street_number", booking_send.getStreet_number());
                        jsonStr.put("suburb", Utils.fixRequestObjects(booking_send.getSuburb()));
                        jsonStr.put("unit_lot_number", booking_send.getUnit_lot_number());
                        jsonStr.put("accept_status", booking_send.getAccept_status());
                        jsonStr.put("booking_address", booking_send.getBooking_address());
                        jsonStr.put("booking_distance", booking_send.getBooking_distance());
                        jsonStr.put("booking_num", booking_send.getBooking_num());
                        jsonStr.put("convert_status", booking_send.getConvert_status());
                        jsonStr.put("created", booking_send.getCreated());
                        jsonStr.put("customer_id", booking_send.getCustomer().getId());
                        jsonStr.put("description", Utils.fixRequestObjects(booking_send.getDescription()));
                        jsonStr.put("gst", booking_send.getGst());
                        jsonStr.put("id", booking_send.getId());
                        jsonStr.put("is_change", booking_send.getIs_change());
                        jsonStr.put("call_out_fee", booking_send.getCall_out_fee());
                        jsonStr.put("service_id", booking_send.getServiceId());
                        jsonStr.put("clone", booking_send.getClone());

                        // When job times are missing, the start falls back to the booking start
                        // and the finish to the booking end. Booking start and end use the 24-hour
                        // format; job times use the send format.
                        String booking_start_time = Utils.sdfDateTime24hours.format(booking_send.getBooking_start()),
                                booking_end_time = Utils.sdfDateTime24hours.format(booking_send.getBooking_end()),
                                job_start_time = (booking_send.getJob_start_time() == null) ? Utils.sdfDateTimeToSend.format(booking_send.getBooking_start()) :
                                        Utils.sdfDateTimeToSend.format(booking_send.getJob_start_time()),
                                job_finish_time = (booking_send.getJob_finish_time() == null) ? Utils.sdfDateTimeToSend.format(booking_send.getBooking_end()) :
                                        Utils.sdfDateTimeToSend.format(booking_send.getJob_finish_time());
                        // Virtual bookings are sent in the booking's own timezone by setting the
                        // shared Local formatters to it before formatting.
                        if (booking_send.getBusiness_type() != null
                                && booking_send.getBusiness_type() == Booking.BusinessType.virtual
                        ) {
                            Utils.sdfDateTime24hoursLocal.setTimeZone(TimeZone.getTimeZone(booking_send.getTimezone()));
                            Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(booking_send.getTimezone()));
                            booking_start_time = Utils.sdfDateTime24hoursLocal.format(booking_send.getBooking_start());
                            booking_end_time = Utils.sdfDateTime24hoursLocal.format(booking_send.getBooking_end());
                            job_start_time = (booking_send.getJob_start_time() == null) ? Utils.sdfDateTimeToSendLocal.format(booking_send.getBooking_start()) :
                                    Utils.sdfDateTimeToSendLocal.format(booking_send.getJob_start_time());
                            job_finish_time = (booking_send.getJob_finish_time() == null) ? Utils.sdfDateTimeToSendLocal.format(booking_send.getBooking_end()) :
                                    Utils.sdfDateTimeToSendLocal.format(booking_send.getJob_finish_time());
                        }
                        jsonStr.put("booking_start", booking_start_time);
                        jsonStr.put("booking_end", booking_end_time);
                        jsonStr.put("timezone", booking_send.getTimezone());
                        jsonStr.put("job_start_time", job_start_time);
                        jsonStr.put("job_finish_time", job_finish_time);
                        jsonStr.put("estimate_time_to_arrive", booking_send.getEstimate_time_to_arrive());
                        jsonStr.put("estimate_time_to_finish", booking_send.getEstimate_time_to_finish());
                        jsonStr.put("gst_percentage", booking_send.getVat_percentage());
                        // A null name stays null; any other name is trimmed before the Utils
                        // string call.
                        String editedOnSiteClient = (booking_send.getOnsite_client_name() == null) ? booking_send.getOnsite_client_name() : booking_send.getOnsite_client_name().trim();
                        jsonStr.put("onsite_client_name", Utils.fixRequestObjects(editedOnSiteClient));
                        String editedExtraComments = (booking_send.getJob_extra_comments() == null) ? booking_send.getJob_extra_comments() : booking_send.getJob_extra_comments().trim();
                        jsonStr.put("extra_comment", Utils.fixRequestObjects(editedExtraComments));
                        jsonStr.put("is_visited", booking_send.getIs_visited());
                        // The top-level products entry is always an empty array; products are sent
                        // per service below.
                        jsonStr.put("products", new JSONArray());
                        jsonStr.put("original_booking_id", booking_send.getId());
                        jsonStr.put("po_box", booking_send.getPo_box());
                        jsonStr.put("postcode", booking_send.getPostcode());
                        jsonStr.put("qoute", booking_send.getQoute());
                        jsonStr.put("state", booking_send.getState());
                        jsonStr.put("city_id", booking_send.getCityID());
                        jsonStr.put("satisfactionc", "");
                        getPropertyTypeID(booking_send.getProperty_type());
                        jsonStr.put("property_type", Utils.fixRequestObjects(getPropertyTypeID(booking_send.getProperty_type())));
                        // The status name is turned into an id through BookingStatus before
                        // sending.
                        jsonStr.put("status", getStatusID(booking_send.getStatus()));
                        jsonStr.put("sub_total", booking_send.getSub_total());
                        jsonStr.put("total_discount", booking_send.getTotal_discount());
                        String editedWhy = (booking_send.getWhy() == null) ? booking_send.getWhy() : booking_send.getWhy().trim();
                        jsonStr.put("why", Utils.fixRequestObjects(editedWhy));

                        // This local collection hides the bookingMultipleDays field inside the try
                        // block.
                        Collection<BookingMultipleDays> bookingMultipleDays = booking_send.getBookingMultipleDays();
                        JSONArray jsonBookingDateArray = new JSONArray();
                        if (bookingMultipleDays != null) {
                            if (bookingMultipleDays.size() > 0)
                                for (BookingMultipleDays bd : bookingMultipleDays) {
                                    // Base visits are skipped; only separate visit rows go into
                                    // BookingDates.
                                    if (!bd.is_base()) {
                                        JSONObject jsonObjectDates = new JSONObject();
                                        jsonObjectDates.put("id", bd.getId());
                                        jsonObjectDates.put("booking_id", bd.getBooking().getId());
                                        jsonObjectDates.put("is_deleted", bd.is_deleted());
                                        // Each visit uses the same defaults as the header: job
                                        // times fall back to the visit's planned start and end.
                                        String business_start_from = Utils.sdfDateTime24hours.format(bd.getDateStart()),
                                                business_end_from = Utils.sdfDateTime24hours.format(bd.getDateEnd()),
                                                job_start_from = (bd.getJob_start_time() != null) ? Utils.sdfDateTimeToSend.format(bd.getJob_start_time()) :
                                                        Utils.sdfDateTimeToSend.format(bd.getDateStart()),
                                                job_finish_from = (bd.getJob_finish_time() != null) ? Utils.sdfDateTimeToSend.format(bd.getJob_finish_time()) :
                                                        Utils.sdfDateTimeToSend.format(bd.getDateEnd());
                                        if (booking_send.getBusiness_type() != null
                                                && booking_send.getBusiness_type() == Booking.BusinessType.virtual
                                        ) {
                                            Utils.sdfDateTime24hoursLocal.setTimeZone(TimeZone.getTimeZone(booking_send.getTimezone()));
                                            Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(booking_send.getTimezone()));
                                            business_start_from = Utils.sdfDateTime24hoursLocal.format(bd.getDateStart());
                                            business_end_from = Utils.sdfDateTime24hoursLocal.format(bd.getDateEnd());
                                            job_start_from = (bd.getJob_start_time() != null) ? Utils.sdfDateTimeToSendLocal.format(bd.getJob_start_time()) :
                                                    Utils.sdfDateTimeToSendLocal.format(bd.getDateStart());
                                            job_finish_from = (bd.getJob_finish_time() != null) ? Utils.sdfDateTimeToSendLocal.format(bd.getJob_finish_time()) :
                                                    Utils.sdfDateTimeToSendLocal.format(bd.getDateEnd());
                                        }
                                        jsonObjectDates.put("booking_start", business_start_from);
                                        jsonObjectDates.put("booking_end", business_end_from);
                                        jsonObjectDates.put("timezone", booking_send.getTimezone());
                                        jsonObjectDates.put("is_visited", bd.getIs_visited());
                                        jsonObjectDates.put("service_id", bd.getService_id());
                                        jsonObjectDates.put("clone", bd.getClone());

                                        String e_onSiteClient = (bd.getOnsite_client_name() == null) ? bd.getOnsite_client_name() : bd.getOnsite_client_name().trim();
                                        jsonObjectDates.put("onsite_client_name", Utils.fixRequestObjects(e_onSiteClient));
                                        jsonObjectDates.put("job_start_time", job_start_from);
                                        jsonObjectDates.put("job_finish_time", job_finish_from);
                                        jsonObjectDates.put("estimate_time_to_arrive", bd.getEstimate_time_to_arrive());
                                        jsonObjectDates.put("estimate_time_to_finish", bd.getEstimate_time_to_finish());
                                        String e_extraComment = (bd.getExtra_comments() == null) ? bd.getExtra_comments() : bd.getExtra_comments().trim();
                                        jsonObjectDates.put("extra_comments", Utils.fixRequestObjects(e_extraComment));
                                        jsonObjectDates.put("is_new", bd.is_new());
                                        jsonObjectDates.put("products", new JSONArray());
                                        jsonBookingDateArray.put(jsonObjectDates);
                                    }
                                }
                        }
                        jsonStr.put("BookingDates", jsonBookingDateArray);


                        Collection<BookingService> bookingServices = booking_send.getBookingService();
                        // freeBooking starts as true and becomes false at the first service whose
                        // is_free is false. With no services, the booking is sent as free. For
                        // example, one free service and one paid service give "false".
                        boolean freeBooking = true;
                        if (bookingServices != null) {
                            if (bookingServices.size() > 0)

                                for (BookingService bookingService : bookingServices) {
                                    if (freeBooking == true && bookingService.getIs_free() == false)
                                        freeBooking = false;

                                    JSONObject jsonObjectService = new JSONObject();
                                    jsonObjectService.put("booking_id", bookingService.getBooking().getId());
                                    jsonObjectService.put("service_id", bookingService.getServiceID());
                                    jsonObjectService.put("contractor_id", bookingService.getContractor_id());
                                    // This flag is sent as the string "1" or "0".
                                    jsonObjectService.put("edited_offline", (bookingService.isEdited_offline()) ? "1" : "0");
                                    // Service time falls back to the estimated hours when it is
                                    // zero or less. For example, 0 sends the estimate and 2.5
                                    // sends "2.5".
                                    if (bookingService.getService_time() > 0)
                                        jsonObjectService.put("service_time", Utils.fixRequestObjects("" + bookingService.getService_time()));
                                    else
                                        jsonObjectService.put("service_time", Utils.fixRequestObjects("" + bookingService.getEstimate_hours()));
                                    jsonObjectService.put("clone", bookingService.getClone());
                                    jsonObjectService.put("id", bookingService.getId());
                                    jsonObjectService.put("is_accepted", bookingService.getIs_accepted());
                                    jsonObjectService.put("is_rejected", bookingService.getIs_rejected());
                                    jsonObjectService.put("min_price", bookingService.getMin_price());
                                    jsonObjectService.put("original_booking_id", bookingService.getBooking().getId());
                                    jsonObjectService.put("original_contractor_service_booking_id", bookingService.getId());
                                    jsonObjectService.put("price_equassion", "");
                                    jsonObjectService.put("quantity", bookingService.getQuantity());
                                    jsonObjectService.put("service_rate", bookingService.getServiceRateID());
                                    jsonObjectService.put("technician", Utils.fixRequestObjects(bookingService.getTechnician()));
                                    jsonObjectService.put("total", bookingService.getTotal());
                                    jsonObjectService.put("unit_price", bookingService.getUnit_price());
                                    jsonObjectService.put("consider_min_price", bookingService.getConsider_min_price());
                                    jsonObjectService.put("tax_rate_id", bookingService.getTax_rate_id());
                                    jsonObjectService.put("tax_value", bookingService.getTax_rate_value());

                                    Collection<ServiceAttribute> serviceAttributes = bookingService.getServiceAttributes();
                                    JSONArray jsonArrayAttributes = new JSONArray();
                                    if (serviceAttributes != null) {
                                        if (serviceAttributes.size() > 0)
                                            for (ServiceAttribute attribute : serviceAttributes) {
                                                JSONObject jsonObjectAttributes = new JSONObject();
                                                String nameForUI = attribute.getServiceAttrubuteName();
                                                String attriID = attribute.getId();
                                                int attriATID = attribute.getAttributeID();
                                                // Each attribute is encoded according to its
                                                // contractor view type. Types not listed reach
                                                // default, whose continue skips adding them to the
                                                // attributes array.
                                                switch (attribute.getViewTypeContractor()) {
                                                    case textView:
                                                    case multiselect:
                                                    case set:
                                                        jsonObjectAttributes.put("attribute_id", attriATID);
                                                        // Multi-value types store a JSON array of value_id
                                                        // and cost objects. It is split into parallel
                                                        // value_id and cost arrays, skipping entries with an
                                                        // empty value_id. Example:
                                                        // [{"value_id":"7","cost":"3"},{"value_id":"","cost":"1"}]
                                                        // gives value_id [7] and cost ["3"].
                                                        String multiValue = getAttribueValue(attriID);
                                                        JSONArray valueIds = new JSONArray();
                                                        JSONArray costs = new JSONArray();
                                                        if (multiValue == null || multiValue.equalsIgnoreCase("")) {
                                                            jsonObjectAttributes.put("value_id", valueIds);
                                                            jsonObjectAttributes.put("cost", costs);
                                                        } else {
                                                            try {
                                                                JSONArray jsonArray = new JSONArray(multiValue);
                                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                                    JSONObject jsonOb = jsonArray.getJSONObject(i);
                                                                    if (jsonOb != null) {
                                                                        String value_id = jsonOb.getString("value_id");
                                                                        if (value_id != null && !value_id.equalsIgnoreCase("")) {
                                                                            // A value_id that is not a number makes parseInt
                                                                            // throw. The catch records the exception, and the
                                                                            // attribute is still added with only its
                                                                            // attribute_id.
                                                                            valueIds.put(Integer.parseInt(value_id));
                                                                            costs.put(jsonOb.getString("cost"));
                                                                        }
                                                                    }
                                                                }
                                                                jsonObjectAttributes.put("value_id", valueIds);
                                                                jsonObjectAttributes.put("cost", costs);
                                                            } catch (Exception e) {
                                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        break;
                                                    case dropdown:
                                                    case Enum:
                                                        // Single-choice types send the id and cost of the
                                                        // chosen value as single values.
                                                        jsonObjectAttributes.put("attribute_id", attriATID);
                                                        jsonObjectAttributes.put("value_id", Utils.fixRequestObjects(getAttribueValueID(attriID)));
                                                        jsonObjectAttributes.put("cost", Utils.fixRequestObjects(getAttributeValueCost(attriID)));
                                                        break;
                                                    case text_input:
                                                        // The attribute is matched by its display name
                                                        // against untranslatable strings, so renaming those
                                                        // attributes changes what is sent.
                                                        if (nameForUI.equalsIgnoreCase(getString(R.string.untranslatable_price))
                                                                ||
                                                                nameForUI.equalsIgnoreCase(getString(R.string.untranslatable_quantity))
                                                        ) {
                                                            // price and quantity are not sent as attributes
                                                            continue;
                                                        } else {
                                                            jsonObjectAttributes.put("attribute_id", attriATID);
                                                            jsonObjectAttributes.put("value_id", Utils.fixRequestObjects(getAttribueValue(attriID)));
                                                            jsonObjectAttributes.put("cost", Utils.fixRequestObjects(getAttributeValueCost(attriID)));
                                                        }
                                                        break;
                                                    case checkbox:
                                                    case date:
                                                    case time:
                                                    case long_text:
                                                        // Free-form types send the stored value itself as
                                                        // value_id, whereas dropdown and Enum send the
                                                        // value's id.
                                                        jsonObjectAttributes.put("attribute_id", attriATID);
                                                        jsonObjectAttributes.put("value_id", Utils.fixRequestObjects(getAttribueValue(attriID)));
                                                        jsonObjectAttributes.put("cost", Utils.fixRequestObjects(getAttributeValueCost(attriID)));
                                                        break;
                                                    default:
                                                        continue;
                                                }
                                                jsonArrayAttributes.put(jsonObjectAttributes);
                                            }
                                    }

                                    Collection<BookingServiceProducts> bookingServiceProducts = bookingService.getBookingServiceProducts();
                                    JSONArray jsonServiceProductsArray = new JSONArray();
                                    if (bookingServiceProducts != null) {
                                        if (bookingServiceProducts.size() > 0)
                                            for (BookingServiceProducts bookingServiceProduct : bookingServiceProducts) {
                                                JSONObject jsonObjectServiceProducts = new JSONObject();
                                                // Custom products (is_custom 1) send only their
                                                // name. Catalogue products (is_custom 0) send id,
                                                // quantity as ltr, and discount. Any other is_custom
                                                // value gets neither set, only the shared fields
                                                // below.
                                                if (bookingServiceProduct.getIs_custom() == 1) {
                                                    jsonObjectServiceProducts.put("product", bookingServiceProduct.getProduct());
                                                } else if (bookingServiceProduct.getIs_custom() == 0) {
                                                    jsonObjectServiceProducts.put("product_id", (bookingServiceProduct.getProductID()));
                                                    jsonObjectServiceProducts.put("ltr", (bookingServiceProduct.getQuantity()));
                                                    jsonObjectServiceProducts.put("discount", bookingServiceProduct.getDiscount());
                                                    jsonObjectServiceProducts.put("discount_type", bookingServiceProduct.getDiscountType());
                                                }
                                                jsonObjectServiceProducts.put("sub_total", bookingServiceProduct.getSubTotal());
                                                jsonObjectServiceProducts.put("is_custom", bookingServiceProduct.getIs_custom());
                                                jsonObjectServiceProducts.put("markup", bookingServiceProduct.getMarkup());
                                                jsonObjectServiceProducts.put("markup_type", bookingServiceProduct.getMarkup_type());
                                                jsonObjectServiceProducts.put("product_cost", bookingServiceProduct.getProductCost());
                                                // Per-product tax is only sent when the service is
                                                // flagged for products.
                                                if (bookingService.isFor_products()) {
                                                    jsonObjectServiceProducts.put("tax_rate_id", bookingServiceProduct.getTax_rate_id());
                                                    jsonObjectServiceProducts.put("tax_rate", bookingServiceProduct.getTax_rate_value());
                                                }
                                                jsonServiceProductsArray.put(jsonObjectServiceProducts);
                                            }
                                    }

                                    jsonObjectService.put("attributes", jsonArrayAttributes);
                                    jsonObjectService.put("products", jsonServiceProductsArray);
                                    servicesJsonArray.put(jsonObjectService);

                                }
                        }
                        // is_free is sent as the string "true" or "false".
                        jsonStr.put("is_free", freeBooking + "");

                        jsonStr.put("services", servicesJsonArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Blocking network call on this worker thread. A null reply is handled in
                    // onPostExecuteFromServer as a server error.
                    final SaveBookingOFResponse saveBookingOFResponse = RequestWrapper.postSaveBookingAndroid(jsonStr, booking_send.getId());
                    onPostExecuteFromServer(saveBookingOFResponse, gps);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();


    }

    /**
     * Applies the server reply on the UI thread. Success saves the returned bookings and products,
     * reports the visit status, and shows the result dialog. A rejection drops the locally flagged
     * services, saves whatever bookings came back, and lists the server messages. Offline queues
     * the visit status and the answers for the sync and shows the offline dialog. A null reply is
     * treated as a server error but still reports the visit status.
     */
    public void onPostExecuteFromServer(final SaveBookingOFResponse saveBookingOFResponse, GPSTracker gps) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (saveBookingOFResponse != null) {
                        SaveBookingOFResponse.Result bookingResponse = saveBookingOFResponse.getResult();
                        // isConnected is read after the post has returned, so a connection lost
                        // during the post sends the flow to the offline branch even when a reply
                        // arrived.
                        if (MainApplication.isConnected) {
                            if (saveBookingOFResponse.getIsSuccess() != null && saveBookingOFResponse.getIsSuccess()) {
                                if (bookingResponse != null) {
                                    ArrayList<Booking> bookings = bookingResponse.getBookings();
                                    if (bookings != null && bookings.size() > 0) {
                                        Booking.saveBookings(bookings);
                                    }
                                }
                                // The visit status and answers are reported on a separate thread,
                                // which also clears isSaving when it ends.
                                sendDoneTodayScheduledVisitJobStatus(gps);

                                if (saveBookingOFResponse.getService_products() != null && !saveBookingOFResponse.getService_products().isEmpty()) {
                                    for (SaveBookingOFResponse.ServiceProductsSaveBooking serviceProductsSaveBooking : saveBookingOFResponse.getService_products()) {
                                        if (serviceProductsSaveBooking.getProducts() != null && serviceProductsSaveBooking.getProducts().isEmpty() == false) {
                                            for (ServicesProducts products : serviceProductsSaveBooking.getProducts()) {
                                                products.setContractorServices(ContractorServices.getContractorServiceByServicesId(serviceProductsSaveBooking.getService_id()
                                                ));
                                                // The local product id joins the copy id and the
                                                // service id; copy 12 under service 3 becomes
                                                // "12-3", so the same copy id under two services
                                                // gets distinct ids.
                                                products.setM_id(products.getCopy_id() + "-" + serviceProductsSaveBooking.getService_id());
                                                products.setCopy_product_id(products.getCopy_id());
                                                products.save();
                                            }
                                        }
                                    }
                                }

                                try {
                                    v_show_tool_bar.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Bundle bundle = new Bundle();
                                                bundle.putBoolean("isSuccess", true);
                                                bundle.putBoolean("isBooking", true);
                                                bundle.putString("type", getString(R.string.Success));
                                                // The success message depends on whether the
                                                // in-memory booking's status is completed.
                                                if ((booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_completed)))) {
                                                    bundle.putString("message", getString(R.string.successfully_completed_job));
                                                } else {
                                                    bundle.putString("message", getString(R.string.successfully_update_job));
                                                }
                                                General_dialog dialog = new General_dialog();
                                                dialog.show(getSupportFragmentManager(), "checkout");
                                                dialog.setArguments(bundle);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }
                                isSaving = false;
                                MsgWrapper.dismissRingProgress(pb_save, tvNext);
                                if (afterPhotoFragment != null)
                                    MsgWrapper.dismissRingProgress(afterPhotoFragment.pb_done, afterPhotoFragment.tv_done);
                            } else {
                                // On rejection, the services this delete call flags for the
                                // booking are removed before any returned bookings are saved.
                                BookingService.deleteServicesByFlagAndBookingID(booking.getId());
                                if (bookingResponse != null) {
                                    ArrayList<Booking> bookings = bookingResponse.getBookings();
                                    if (bookings != null && bookings.size() > 0) {
                                        Booking.saveBookings(bookings);
                                    }
                                }
                                if (saveBookingOFResponse.getMsgObject() != null) {
                                    JSONObject jsonObject = saveBookingOFResponse.getMsgObject();
                                    // Server messages are listed one per line as "-key:value"; for
                                    // example, {"date":"invalid"} becomes "-date:invalid".
                                    Iterator<String> keys = jsonObject.keys();
                                    StringBuilder messageBuilder = new StringBuilder();
                                    try {
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            String value = jsonObject.getString(key);
                                            messageBuilder.append("-");
                                            messageBuilder.append(key);
                                            messageBuilder.append(":");
                                            messageBuilder.append(value);
                                            messageBuilder.append("\n");
                                        }
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                    MsgWrapper.MsgshowErrorDialog(getString(R.string.Unsuccessful), messageBuilder.toString());
                                }
                                isSaving = false;
                                MsgWrapper.dismissRingProgress(pb_save, tvNext);
                                if (afterPhotoFragment != null)
                                    MsgWrapper.dismissRingProgress(afterPhotoFragment.pb_done, afterPhotoFragment.tv_done);
                            }
                        } else {
                            try {
                                // The connection dropped during the post: the visit status and the
                                // answers are queued for the sync, as checkOutAndFinishJob queues
                                // them offline.
                                BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(
                                        5, bookingMultipleDays.is_base(),
                                        bookingMultipleDays.getId(), booking_id, new Date(), gps.getLatitude(),
                                        gps.getLongitude(), null, null, 1);
                                if (afterPhotoFragment != null)
                                    afterPhotoFragment.saveAnswerOffline();
                                isSaving = false;
                                MsgWrapper.dismissRingProgress(pb_save, tvNext);
                                if (afterPhotoFragment != null)
                                    MsgWrapper.dismissRingProgress(afterPhotoFragment.pb_done, afterPhotoFragment.tv_done);

                                Bundle bundle = new Bundle();
                                bundle.putBoolean("isOffline", true);
                                bundle.putBoolean("isBooking", true);
                                bundle.putString("type", getString(R.string.Offline_mode_title));
                                bundle.putString("message", getString(R.string.Offline_mode));
                                General_dialog dialog = new General_dialog();
                                dialog.show(getSupportFragmentManager(), "checkout");
                                dialog.setArguments(bundle);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                        }
                    } else {
                        sendDoneTodayScheduledVisitJobStatus(gps);
                        isSaving = false;
                        MsgWrapper.dismissRingProgress(pb_save, tvNext);
                        if (afterPhotoFragment != null)
                            MsgWrapper.dismissRingProgress(afterPhotoFragment.pb_done, afterPhotoFragment.tv_done);

                        BookingService.deleteServicesByFlagAndBookingID(booking.getId());
                        try {
                            // The generic server error is posted through tvNext, so it runs after
                            // the progress views have been restored.
                            tvNext.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        MsgWrapper.MsgServerErrors();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        } catch (Exception e) {
                            // If posting fails, the status report and the progress reset run
                            // again.
                            sendDoneTodayScheduledVisitJobStatus(gps);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                            isSaving = false;
                            MsgWrapper.dismissRingProgress(pb_save, tvNext);
                            if (afterPhotoFragment != null)
                                MsgWrapper.dismissRingProgress(afterPhotoFragment.pb_done, afterPhotoFragment.tv_done);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Looks up the stored value id of a service attribute by the attribute's row id; used for
     * dropdown and Enum attributes.
     */
    private String getAttribueValueID(String id) {
        String result = ServiceAttributeValue.getServiceAtrributeValueID(id);
        Log.i(TAG, "ServiceAttribute Value id is " + result);
        return result;
    }


    /**
     * Returns what ServiceAttributeValue.getServiceAtrributeID gives for the attribute row id.
     * sendToServer parses it as a JSON array for multi-value types and sends it directly for
     * free-form types.
     */
    private String getAttribueValue(String id) {
        String result = ServiceAttributeValue.getServiceAtrributeID(id);
        Log.i(TAG, "ServiceAttribute id is " + result);
        return result;
    }

    /**
     * Cost stored for an attribute's selected value, sent next to value_id.
     */
    private String getAttributeValueCost(String id) {
        String result = ServiceAttributeValue.getServiceAttributeValueCostByAttributeId(id);
        Log.i(TAG, "ServiceAttribute id is " + result);

        return result;
    }

    /**
     * Turns the booking's property type name into its id for the payload.
     */
    private String getPropertyTypeID(String type) {
        String result = AllPropertyType.getPropertyTypeID(type);
        Log.i(TAG, "PropertyTypeID id is " + result);

        return result;
    }

    /**
     * Turns a status name into its id through BookingStatus.
     */
    private String getStatusID(String status) {
        return BookingStatus.getStatusID(status);
    }

    @Override
    public void okLister() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("booking_id", booking_id);
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, returnIntent);
        } else {
            getParent().setResult(Activity.RESULT_OK, returnIntent);
        }
        isSaving = false;
        MsgWrapper.dismissRingProgress(pb_save, tvNext);
        if (afterPhotoFragment != null)
            MsgWrapper.dismissRingProgress(afterPhotoFragment.pb_done, afterPhotoFragment.tv_done);
        finish();
    }

    @Override
    public void deleteService(BookingService bookingService) {
        try {
            bookingServiceDeletedArrayList.add(bookingService);
            if (servicesFragment.bookingServices != null && !servicesFragment.bookingServices.isEmpty()) {
                for (int i = 0; i < servicesFragment.bookingServices.size(); i++) {
                    if (servicesFragment.bookingServices.get(i).getId() == bookingService.getId()) {
                        servicesFragment.bookingServices.remove(i);
                        break;
                    }
                }
            }
            servicesFragment.setDataServicesAndProductsAndGST(gst, isGSTUpdated);
            openServicesFragment();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Records the check-out, then hands the booking to the server or the offline queue. It needs a
     * location fix; without one it asks the user to enable GPS and returns. With a fix, it stops
     * tracking when no visit today has a pending action, cancels this booking's finish alarm, and
     * builds a check-out record with the time, the location and the distance from the booking's
     * location.
     */
    private void checkOutAndFinishJob() {
        try {


            GPSTracker gps = new GPSTracker(this);
            if (gps.canGetLocation()) {
                double latitude = gps.getLatitude();
                double longitude = gps.getLongitude();
                double distanceInMeters = BookingAttendancee.getDistance(latitude, longitude, booking.getLat(), booking.getLon());

                // Tracking stops only when getTodayDatesWithAction returns null or an empty list.
                List<BookingMultipleDays> todayDates = BookingMultipleDays.getTodayDatesWithAction();
                if (todayDates == null || todayDates.isEmpty())
                    stopService(new Intent(this, TrackingServiceNew.class));

                FinishJobAlarmReceiver.stopAlarmAndNotification(this, booking_id);

                // finishTime from step one is the check-out time; the current time is used only
                // when finishTime is null.
                Date currentDateTime = Calendar.getInstance().getTime();
                if (finishTime != null)
                    currentDateTime = finishTime.getTime();
                BookingAttendancee bookingattendance = new BookingAttendancee();
                bookingattendance.setBooking(booking.getId());
                bookingattendance.setUser(MainApplication.getLoginUser().getUser_id());
                bookingattendance.setCheckCase(BookingAttendancee.CHECK_OUT);
                bookingattendance.setCheck_out_time(currentDateTime);
                bookingattendance.setCheck_out_lat(latitude);
                bookingattendance.setCheck_out_lon(longitude);
                bookingattendance.setCheck_out_distance(distanceInMeters);
                bookingattendance.setIs_auto_checkin_checkout(0);
                bookingattendance.setIs_base(bookingMultipleDays.is_base());
                bookingattendance.setVisit_id(booking_multi_id);

                // When online, the record is marked as synced and posted on a new thread without
                // being saved locally. When offline, it is saved with is_synced 0.
                if (MainApplication.isConnected) {
                    bookingattendance.setIs_synced(1);
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String checkOutTime = Utils.sdfDateTimeToSend.format(bookingattendance.getCheck_out_time());
                            Log.i("mmmm", "check_out_time " + checkOutTime);
                            if (booking.getBusiness_type() == Booking.BusinessType.virtual) {

                                // For virtual bookings, the check-out time is formatted in the
                                // booking's timezone.
                                Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                                checkOutTime = Utils.sdfDateTimeToSendLocal.format(bookingattendance.getCheck_out_time());
                                Log.i("mmmm", "converted check_out_time " + checkOutTime);
                            }
                            RequestWrapper.postCheckOut(bookingattendance, checkOutTime);
                        }
                    });
                    thread.start();

                } else {
                    bookingattendance.setIs_synced(0);
                    bookingattendance.save();
                }
                // isConnected is read again. When online, the booking goes to sendToServer. When
                // offline, visit status 5 and the answers are queued and the offline dialog opens.
                if (MainApplication.isConnected) {
                    sendToServer(gps);
                } else {
                    BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(
                            5, bookingMultipleDays.is_base(),
                            bookingMultipleDays.getId(), booking_id, new Date(), gps.getLatitude(),
                            gps.getLongitude(), null, null, 1);

                    if (afterPhotoFragment != null)
                        afterPhotoFragment.saveAnswerOffline();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("isOffline", true);
                                bundle.putBoolean("isBooking", true);
                                bundle.putString("type", getString(R.string.Offline_mode_title));
                                bundle.putString("message", getString(R.string.Offline_mode_booking));
                                General_dialog dialog = new General_dialog();
                                dialog.show(getSupportFragmentManager(), "checkout");
                                dialog.setArguments(bundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    });

                }


            } else {
                // Without a location nothing is saved or sent; only the GPS prompt appears.
                gps.enablingGPS();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EDIT_SERVICE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Without a bookingServiceId extra the id is 0, so no entry is replaced unless a
                // service has id 0; the redraw still happens.
                int bookingSerivceID = data.getIntExtra("bookingServiceId", 0);
                BookingService editBookingService = BookingService.getBookingServiceByID(bookingSerivceID);
                if (servicesFragment.bookingServices != null && !servicesFragment.bookingServices.isEmpty()) {
                    for (int i = 0; i < servicesFragment.bookingServices.size(); i++) {
                        if (servicesFragment.bookingServices.get(i).getId() == bookingSerivceID) {
                            servicesFragment.bookingServices.remove(i);
                            // The entry is removed and re-added at the same index so the list
                            // keeps its order.
                            servicesFragment.bookingServices.add(i, editBookingService);
                            break;
                        }
                    }
                }
            }
            servicesFragment.setDataServicesAndProductsAndGST(gst, isGSTUpdated);
            servicesFragment.afterViews();
        } else if (resultCode == 999) {
            afterPhotoFragment.onActivityResult(368, Activity.RESULT_OK, data);
        } else if (resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("fromMultiselect", false)) {
            afterPhotoFragment.onActivityResult(368, Activity.RESULT_OK, data);
        } else if (requestCode == 200) {
            afterPhotoFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fills the status spinner with the statuses getBookingStatusByName returns for the booking's
     * stored status. It selects the entry matching Status, or position 0 when none match, and
     * keeps that position in index for reverts. Choosing an item replaces Status and runs
     * checkValidationAndSave.
     */
    public void setStatusSpinner() {
        Spinner spinner_status_booking = statusSpinner = findViewById(R.id.sp_status);
        try {
            // A new drawable made from the background's constant state is tinted white and set as
            // the background. When there is no constant state, the background is set to null.
            Drawable background = null;
            if (spinner_status_booking.getBackground() != null && spinner_status_booking.getBackground().getConstantState() != null) {
                background = spinner_status_booking.getBackground().getConstantState().newDrawable();
                background.setColorFilter(ContextCompat.getColor(this, R.color.color_white), PorterDuff.Mode.SRC_ATOP);
            }
            spinner_status_booking.setBackground(background);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            final List<BookingStatus> bookingStatuses;
            if (booking != null && booking.getStatus() != null) {
                bookingStatuses = BookingStatus.getBookingStatusByName(Booking.ConvertStatus.invoice, booking.getStatus(), booking.getId());

                index = 0;
                for (int i = 0; i < bookingStatuses.size(); i++) {
                    if (bookingStatuses.get(i).getBookingStatus().equalsIgnoreCase(Status)) {
                        index = i;
                        break;
                    }
                }

                ArrayAdapter<BookingStatus> custom_status_adapter = new ArrayAdapter<>(this, R.layout.row_status_spinner, R.id.tv_title, bookingStatuses);
                custom_status_adapter.setDropDownViewResource(R.layout.row_status_spinner_dropdown);
                spinner_status_booking.setAdapter(custom_status_adapter);

                spinner_status_booking.setSelection(index);
                spinner_status_booking.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Status changes as soon as an item is chosen, before validation runs. A
                        // refusal calls setSelection(index), which can fire this listener again
                        // with the opening status.
                        Status = bookingStatuses.get(position).getBookingStatus();
                        checkValidationAndSave(Status);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reports visit status 5 on a new thread, with the location, the current time and the question
     * answers. On success, it updates the visit locally (and the booking too for a base visit),
     * replaces this booking's stored answers with the server's, and starts the question image
     * upload. On an error reply or no reply, it shows try-again. In both cases it clears isSaving
     * and the progress views at the end.
     */
    private void sendDoneTodayScheduledVisitJobStatus(GPSTracker gps) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Answers come from the photo fragment; without that fragment an empty array
                    // is sent.
                    JSONArray questionsJsonArray = (afterPhotoFragment != null) ? afterPhotoFragment.sendAnswerOnline() : new JSONArray();
                    Date currentFormattedDate = Calendar.getInstance().getTime();
                    String currentDate = Utils.sdfDateTimeToSend.format(currentFormattedDate);
                    // The timezone is sent empty except for virtual bookings, whose time is also
                    // formatted in the booking's timezone.
                    String bookingTimezone = "";
                    Log.i("mmmm", "getTodayScheduledVisitJobStatus: job_status_time " + currentDate);
                    if (booking.getBusiness_type() == Booking.BusinessType.virtual) {
                        bookingTimezone = booking.getTimezone();
                        Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(bookingTimezone));
                        currentDate = Utils.sdfDateTimeToSendLocal.format(currentFormattedDate);
                        Log.i("mmmm", "getTodayScheduledVisitJobStatus:converted job_status_time " + currentDate);
                    }

                    // Same status, visit, booking and location arguments as the offline queue call
                    // in checkOutAndFinishJob, plus the answers and the timezone.
                    MsgTypeResponse model = RequestWrapper.getTodayScheduledVisitJobStatus(5, bookingMultipleDays.is_base(), bookingMultipleDays.getId(), booking_id, currentDate,
                            gps.getLatitude(), gps.getLongitude(), questionsJsonArray, null, null, 1, bookingTimezone);
                    if (model != null) {
                        switch (model.getType()) {
                            case success:
                                // As in saveToDatabase, a base visit also updates the booking row.
                                if (bookingMultipleDays.is_base()) {
                                    Booking.updateTodayScheduledVisitJobStatus(5, booking_id, currentFormattedDate);
                                    BookingMultipleDays.updateTodayScheduledVisitJobStatus(5, bookingMultipleDays.getId(), currentFormattedDate, booking_id, bookingMultipleDays.is_base());
                                } else {
                                    BookingMultipleDays.updateTodayScheduledVisitJobStatus(5, bookingMultipleDays.getId(), currentFormattedDate, booking_id, bookingMultipleDays.is_base());
                                }
                                saveAnswer(model);
                                sendQuestionImages();
                                break;
                            case error:
                                // This runs on the worker thread, so the message is posted to the
                                // UI thread of the last activity.
                                if (MainApplication.sLastActivity != null)
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            try {
                                                Snackbar.make(my_toolbar, getString(R.string.please_try_again_later), Snackbar.LENGTH_LONG).show();

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                break;
                            default:
                                break;

                        }
                    } else {
                        if (MainApplication.sLastActivity != null)
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        Snackbar.make(my_toolbar, getString(R.string.please_try_again_later), Snackbar.LENGTH_LONG).show();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                    }
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tvNext);
                    if (afterPhotoFragment != null)
                        MsgWrapper.dismissRingProgress(afterPhotoFragment.pb_done, afterPhotoFragment.tv_done);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    @Override
    public void setCallOutFee(int call_out_fee) {
        booking.setCall_out_fee(call_out_fee);
        if (call_out_fee == 0)
            booking.setCall_out_fee(0.0);
        checkTotalServiceVisitsTimeWithActualVisitTime();
    }

    /**
     * Replaces this booking's stored answers with those in the first booking of the server reply.
     * It returns without deleting when the reply has no booking or no answer collection, so local
     * answers are only dropped when the reply includes such a collection. An empty collection
     * still deletes them.
     */
    private void saveAnswer(MsgTypeResponse model) {
        try {
            if (model.getBooking() == null || model.getBooking().getResult() == null || model.getBooking().getResult().isEmpty()
                    || ((Booking) model.getBooking().getResult().get(0)).getUpdateBookingAnswers() == null)
                return;
            //delete questions answer of this booking id
            UpdateBookingAnswer.delete(booking_id);
            Collection<UpdateBookingAnswer> newUpdateBookingAnswers = ((Booking) model.getBooking().getResult().get(0)).getUpdateBookingAnswers();

            if (newUpdateBookingAnswers != null) {
                if (newUpdateBookingAnswers.size() > 0)
                    for (UpdateBookingAnswer updateBookingAnswer : newUpdateBookingAnswers) {
                        // Each answer is linked to this screen's booking before it is saved.
                        updateBookingAnswer.setBooking(booking);
                        updateBookingAnswer.save();
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Collects every attachment of every check-out question into one upload list, each entry
     * tagged with the booking id, the question id and its compressed file, and starts
     * UploadImageService once with it. Nothing starts when there are no questions or no
     * attachments. Example: two questions with 2 and 1 attachments give three entries.
     */
    private void sendQuestionImages() {
        try {
            ArrayList<ImageRequestObjectBookingDetails> queImagesList = new ArrayList<>();

            if (mQuestions == null || mQuestions.isEmpty())
                return;


            for (int i = 0; i < mQuestions.size(); i++) {
                UpdateBookingQuestions question = mQuestions.get(i);
                if (question != null && question.getAnswer_attachment() != null && !question.getAnswer_attachment().isEmpty()) {
                    for (int childIndex = 0; childIndex < question.getAnswer_attachment().size(); childIndex++) {
                        ImageRequestObjectBookingDetails image = new ImageRequestObjectBookingDetails();
                        image.setBookingId(String.valueOf(booking_id));
                        image.setQuestion_id(String.valueOf(question.getId()));
                        image.setImageFile(((AnswerAttachment) question.getAnswer_attachment().get(childIndex)).getCompressed_file());
                        queImagesList.add(image);
                    }
                }
            }
            if (queImagesList.isEmpty() == false) {
                Intent serviceIntent = new Intent(this, UploadImageService.class);
                serviceIntent.putExtra("imgList", queImagesList);
                // The booking id is parsed back from the first entry; every entry carries the same
                // id.
                serviceIntent.putExtra("bookingID", Utils.ParseInteger(queImagesList.get(0).getBookingId()));
                serviceIntent.putExtra("UploadImageLocation", 10);
                MainApplication.sLastActivity.startService(serviceIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for prepareFormsWithQuestions. It is called on that method's worker thread with the
     * mQuestions list object itself.
     */
    public interface OnQuestionFinish {
        public void onQuestionFinish(ArrayList<UpdateBookingQuestions> mQuestions);
    }

    /**
     * Last check before saving. It needs a location fix and a loaded visit. Unless
     * showDiffrentTimePopUp is set and the visit's service is charged by time, it saves at once.
     * Otherwise it totals actual and reserved time over this service's visits. If the totals
     * differ in whole minutes, it asks whether to set the service quantity to the actual time in
     * the service's price unit, and either answer saves when the dialog closes.
     */
    public void checkTotalServiceVisitsTimeWithActualVisitTime() {
        try {
            GPSTracker gps = new GPSTracker(this);
            if (gps.canGetLocation() == false) {
                gps.enablingGPS();
                return;
            }
            if (bookingMultipleDays == null)
                return;
            // The service is found by the booking, the visit's service id and the clone.
            final BookingService bookingService = BookingService.getServiceByServiceIDAndClone(booking_id, bookingMultipleDays.getService_id(), bookingMultipleDays.getClone());

            if (showDiffrentTimePopUp == false || bookingService == null || bookingService.getChargeBY() != ContractorServices.ChargeBY.time) {//show pop up only if charge by time and coming from check out otherwise save and leave

                saveToDatabase(gps, null);
                return;
            }
            try {
                long totalActualVisitTime = 0, totalReservedVisitTime = 0;
                // Visits with job status 4 count from their job start, or their status time, up to
                // this screen's finishTime. Visits with is_visited 1 count from their job start to
                // their job finish, or their planned end. Both kinds count their planned end minus
                // planned start as reserved time; every other visit adds zero.
                List<BookingMultipleDays> bookingMultipleDaysList = BookingMultipleDays.getMultipleDaysForService(booking_id, bookingMultipleDays.getService_id(), bookingMultipleDays.getClone());
                if (bookingMultipleDaysList != null && bookingMultipleDaysList.size() > 0)
                    for (BookingMultipleDays visit : bookingMultipleDaysList) {
                        long currentVisitActualTime = 0, currentVisitReservedTime = 0;
                        if (visit != null && visit.getScheduled_visit_job_status() == 4) {
                            currentVisitActualTime = finishTime.getTimeInMillis() - ((visit.getJob_start_time() != null) ? visit.getJob_start_time().getTime() : visit.getJob_status_time().getTime());
                            currentVisitReservedTime = visit.getDateEnd().getTime() - visit.getDateStart().getTime();

                        } else if (visit != null && visit.getIs_visited() == 1) {

                            // Visited rows without a job start time are left out of both totals.
                            if (visit.getJob_start_time() == null)
                                continue;
                            currentVisitActualTime = ((visit.getJob_finish_time() != null) ? visit.getJob_finish_time().getTime() : visit.getDateEnd().getTime()) - ((visit.getJob_start_time() != null) ? visit.getJob_start_time().getTime() : visit.getDateStart().getTime());
                            currentVisitReservedTime = visit.getDateEnd().getTime() - visit.getDateStart().getTime();
                        }
                        totalActualVisitTime += currentVisitActualTime;
                        totalReservedVisitTime += currentVisitReservedTime;

                    }
                // Milliseconds are turned into whole minutes by truncation; for example, 5,430,000
                // ms gives 90 minutes.
                long totalActualTimeMinutes = totalActualVisitTime / 60 / 1000;
                long totalReservedTimeMinutes = (totalReservedVisitTime / 1000 / 60);

                final double getTotalActualTime = getTotalActualTime(bookingService, totalActualTimeMinutes);
                // Split for display: for example, 5,400,000 ms gives 1 hour and 30 minutes, shown
                // as 1:30.
                long totalActualMinutes = totalActualVisitTime / 60 / 1000 % 60;
                long totalReservedMinutes = totalReservedVisitTime / 1000 / 60 % 60;

                long totalActualHours = totalActualVisitTime / 60 / 60 / 1000;
                long totalReservedHours = totalReservedVisitTime / 60 / 60 / 1000;
                // Equal minute totals skip the dialog. Less and more only change the wording.
                if (totalActualTimeMinutes < totalReservedTimeMinutes) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                    builder.setTitle(getString(R.string.service_visit_time));
                    builder.setMessage(getString(R.string.total_actual_time_spent_on_attended_service_visits) + " " + totalActualHours + ":" + Utils.decimalFormatTwoDigit.format((long) totalActualMinutes)
                            + " " + getString(R.string.which_is_less_than_the_total_reserved_time_for_these_visits_which_is) + " (" + totalReservedHours + ":" + Utils.decimalFormatTwoDigit.format((long) totalReservedMinutes) + ")" + getString(R.string.do_you_want_to_change_it));
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes sets the quantity to the actual time in price units, formatted
                            // by precision5. saveToDatabase saves the change through update() on
                            // the service it receives.
                            bookingService.setQuantity(Utils.precision5.format(getTotalActualTime));
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    // The save runs when the dialog is dismissed, so both Yes and No lead to
                    // saveToDatabase. The dialog cannot be cancelled, so one of the two buttons
                    // must be chosen.
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            saveToDatabase(gps, bookingService);
                        }
                    });
                    alert.setCancelable(false);
                    if (isFinishing() == false)
                        alert.show();
                } else if (totalActualTimeMinutes > totalReservedTimeMinutes) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                    builder.setTitle(getString(R.string.service_visit_time));
                    builder.setMessage(getString(R.string.total_actual_time_spent_on_attended_service_visits) + " " + totalActualHours + ":" + Utils.decimalFormatTwoDigit.format((long) totalActualMinutes) +
                            " " + getString(R.string.which_is_more_than_the_total_reserved_time_for_these_visits_which_is) + " (" + totalReservedHours + ":" + Utils.decimalFormatTwoDigit.format((long) totalReservedMinutes) + ")" + getString(R.string.do_you_want_to_change_it));
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            bookingService.setQuantity(Utils.precision5.format(getTotalActualTime));
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            saveToDatabase(gps, bookingService);
                        }
                    });
                    alert.setCancelable(false);
                    if (isFinishing() == false)
                        alert.show();
                } else {
                    saveToDatabase(gps, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts minutes into units of the service's unit_price attribute. It takes the hours per
     * unit from the unit name, then divides the minutes by those hours times 60. Examples for 90
     * minutes: Hour gives 1.5, 15 Min gives 6, Day gives 0.0625. An unlisted name sets the hours
     * per unit to zero.
     */
    private double getTotalActualTime(BookingService bookingService, long totalActualTimeMinutes) {
        double total_hours = 1;
        String attributeName_v;
        attributeName_v = ServiceAttributeValue.getServiceAttributeIDByName("unit_price", bookingService.getId());

        switch (attributeName_v) {
            case "Min":
                total_hours = 1 / 60.0;
                break;
            case "Hour(s)":
            case "Hour":
                total_hours = 1;
                break;
            case "Day":
                total_hours = 24;
                break;
            case "Week":
                total_hours = 7 * 24;
                break;
            case "Month":
                total_hours = 30 * 24;
                break;
            case "Year":
                total_hours = 365 * 24;
                break;
            case "Fortnight":
                total_hours = 14 * 24;
                break;
            case "15 Min":
                total_hours = 15 / 60.0;
                break;
            case "30 Min":
                total_hours = 30 / 60.0;
                break;
            default:
                total_hours = 0;
                break;
        }

        return (totalActualTimeMinutes) / (total_hours * 60);
    }

    /**
     * Validates a status chosen in the spinner. For a booking converted to an invoice: completed
     * goes through the completed checks; cancelled is accepted; failed is refused when payments
     * exist and the stored status is completed or in progress; to-do is refused when a visit was
     * attended; any other status must allow invoices, and tentative and to-schedule ask for
     * confirmation first. Without an invoice, only to-do and completed are checked. Refusals reset
     * the spinner to index and show the reason; accepted choices go to
     * prepareDataAndViewsAccordingToSelectedStatus.
     */
    private void checkValidationAndSave(String status) {
        try {
            // The invoice branch applies only when an invoice object exists and convert_status is
            // invoice.
            if (booking.getInvoices() != null && booking.getConvert_status() != null && booking.getConvert_status() == Booking.ConvertStatus.invoice) {
                if (status.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_completed))) {
                    checkValidationForCompletedStatus(status);
                } else if (status.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_cancelled))) {
                    prepareDataAndViewsAccordingToSelectedStatus(status);
                } else if (status.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_failed))) {
                    if ((booking.getInvoices() != null && booking.getInvoices().getPayments() != null && !booking.getInvoices().getPayments().isEmpty()
                    ) &&
                            (booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_completed))
                            || booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_in_progress)))
                    ) {
                        statusSpinner.setSelection(index);
                        MsgWrapper.MsgShowValidationDialog(getString(R.string.cannot_change_due_to_payment_on_booking));
                    } else {
                        prepareDataAndViewsAccordingToSelectedStatus(status);
                    }
                } else if (status.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_to_do))) {
                    boolean isAttendedVisit = BookingMultipleDays.getAttendantVisitTodayProcess(booking.getId());

                    if (isAttendedVisit) {
                        statusSpinner.setSelection(index);
                        MsgWrapper.MsgShowValidationDialog(getString(R.string.cannot_change_todo_with_attended_visits));
                    } else {
                        prepareDataAndViewsAccordingToSelectedStatus(status);
                    }
                } else {
                    BookingStatus status_model = null;
                    status_model = BookingStatus.getBookingStatusByName(status);
                    if (status_model != null && status_model.isCan_have_invoice()) {
                        if (status.equalsIgnoreCase(getString(R.string.untranslatable_statustabs_tentative)) || status.equalsIgnoreCase(getString(R.string.untranslatable_statustabs_to_schedule))) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                            builder.setMessage(getString(R.string.cannot_convert_to_cancelled_with_valid_invoice));
                            builder.setCancelable(true);
                            builder.setPositiveButton(
                                    Utils.capitalize(getString(R.string.continues)),

                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            prepareDataAndViewsAccordingToSelectedStatus(status);
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();

                        } else {
                            prepareDataAndViewsAccordingToSelectedStatus(status);
                        }
                    } else {
                        statusSpinner.setSelection(index);
                        MsgWrapper.MsgShowValidationDialog(getString(R.string.cannot_change_to_this_booking_status));
                    }
                }
            } else {
                if (status.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_to_do))) {
                    boolean isAttendedVisit = BookingMultipleDays.getAttendantVisitTodayProcess(booking.getId());

                    if (isAttendedVisit) {
                        statusSpinner.setSelection(index);
                        MsgWrapper.MsgShowValidationDialog(getString(R.string.cannot_change_todo_with_attended_visits));
                    } else {
                        prepareDataAndViewsAccordingToSelectedStatus(status);
                    }
                } else if (status.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_completed))) {
                    checkValidationForCompletedStatus(status);
                } else {
                    prepareDataAndViewsAccordingToSelectedStatus(status);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies an accepted status. It recolours the bars and reloads the questions for that status;
     * the callback updates the third step indicator and may return to step one. It then passes the
     * status and colours to each step fragment that exists.
     */
    private void prepareDataAndViewsAccordingToSelectedStatus(String selectedStatus) {
        try {
            int baseColor = AllowedBookingStatus.getColorByStatus(selectedStatus);
            my_toolbar.setBackgroundColor(baseColor);
            int dark = Utils.changeStatusBarColor(baseColor);
            action_bar_finish_job.setBackgroundColor(baseColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(dark);
            }
            prepareFormsWithQuestions(new OnQuestionFinish() {
                @Override
                public void onQuestionFinish(ArrayList<UpdateBookingQuestions> mQuestions) {
                    checkPhotoQuestionPage(mQuestions, true);
                }
            });


            if (afterPhotoFragment != null) {
                // The photo fragment's own Status field is set directly.
                afterPhotoFragment.Status = selectedStatus;
                afterPhotoFragment.setColors(selectedStatus);
            }
            if (finishTimeFragment != null) {
                finishTimeFragment.setColors(selectedStatus);
            }
            if (servicesFragment != null) {
                servicesFragment.setColor(selectedStatus);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Completed is accepted only when getFutureDatesForCompletedVisitIsDeclinedOrAttended returns
     * nothing and an attended visit exists. Each failed check resets the spinner and shows its own
     * message.
     */
    private void checkValidationForCompletedStatus(String status) {
        try {


            boolean isFutureVisitDeclined = checkFutureVisitIsDeclinedOrAttended();
            if (isFutureVisitDeclined == false) {
                statusSpinner.setSelection(index);
                MsgWrapper.MsgShowValidationDialog(getString(R.string.completed_status_change_error));
            } else {
                boolean isAttendedVisit = checkHaveAttendantVisit();
                if (isAttendedVisit == false) {
                    statusSpinner.setSelection(index);
                    MsgWrapper.MsgShowValidationDialog(getString(R.string.completed_status_change_error_NO_Site_Attendance));
                } else {
                    prepareDataAndViewsAccordingToSelectedStatus(status);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when that query's list is empty, which allows completion; doneProcess applies
     * the same check.
     */
    private boolean checkFutureVisitIsDeclinedOrAttended(){
        // Check if future visits are declined or attended
       List<BookingMultipleDays> hasFutureVisitDeclinedsORAttended = BookingMultipleDays.getFutureDatesForCompletedVisitIsDeclinedOrAttended(booking.getId());
        return hasFutureVisitDeclinedsORAttended.isEmpty();
    }

    /**
     * Tells whether the booking has an attended visit, using getAttendantVisitTodayProcess.
     */
    private boolean checkHaveAttendantVisit() {
        return BookingMultipleDays.getAttendantVisitTodayProcess(booking.getId());

    }

}
