/*
 * Collects a contractor's reasons for declining a booking or a visit, shows them as a paged
 * questionnaire, and sends them to the server. One of the getInstance/setData pairs fixes the type
 * and the callbacks or views that exist. onCreateDialog builds the first question from the locally
 * stored reject questions and restores earlier answers. Next and Previous then add or remove
 * question rows. On submit, validation and saveRejectedOptionData find the answer widgets again by
 * computed view IDs, replace the stored answers for the booking, and call sendOnline. sendOnline
 * picks the network path from type. That path runs on a background thread and returns to the UI
 * through MainApplication.sLastActivity.
 */
package au.jallemex.app.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AcceptStatusResponse;
import au.jallemex.app.api.respone.GeAlltRejectedQuestionsResponse;
import au.jallemex.app.api.respone.bookingDetails.DeclineVisitResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.RejectQuestions;
import au.jallemex.app.db.table.RejectedAnswers;
import au.jallemex.app.db.table.RejectedOptions;
import au.jallemex.app.db.table.RejectedQuestionsComments;
import au.jallemex.app.interfaces.AlarmCallback;
import au.jallemex.app.interfaces.OnDismissListenerRejectQuestionsDialog;
import au.jallemex.app.interfaces.RejectQuestionsCallBack;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

import static au.jallemex.app.Utils.Utils.MessageType.success;
import static au.jallemex.app.Utils.Utils.fixRequestObjects;
import static au.jallemex.app.app.MainApplication.isConnected;

/**
 * The dialog holds all its state in plain fields filled by setData, so a getInstance overload must
 * run before the dialog is shown.
 */
public class RejectedQuestionsDialog extends DialogFragment {
    /**
     * Values for type: they choose the title in onCreateDialog and the send path in sendOnline.
     * Only the first setData overload sets IS_FROM_DASHBOARD; the others take type from the
     * caller.
     */
    public static final int IS_FROM_DASHBOARD = 0;
    public static final int IS_FROM_BOOKING_DETAILS = 1;
    public static final int IS_FROM_NOTIFICATION = 2;
    public static final int IS_DECLINE_VISIT = 3;
    public static final int IS_MESSED_VISIT = 4;
    public static final int IS_JOB_REQUEST = 5;
    /**
     * Root view inflated in onCreateDialog; validation and saveRejectedOptionData look up answer
     * widgets inside it by their computed IDs.
     */
    private View view;
    /**
     * Questions read from the local RejectQuestions table, in display order; getQustionAndAnswer
     * reads rows from it by index.
     */
    private List<RejectQuestions> rejectQuestionsList;
    /**
     * llAnswers is repointed to the answer container of the question row being built, so the
     * prepare methods add their widgets to that row.
     */
    private LinearLayout llRejectedQuestions, llAnswers, llRejectedComment, ll_accept_reject, ll_accept,
            ll_pb_canceled, ll_root_view;
    private TextView txtNext, txtPrevious, btnSubmit, tvQuestionNumber;
    /**
     * Array copy of rejectQuestionsList, or an empty array when the list is null; its length is
     * the "of N" in the counter and the bound for paging.
     */
    private RejectQuestions[] values;
    /**
     * position is the one-based number shown in the counter (index + 1); bookingID keys the local
     * answer tables and the booking_id form field.
     */
    private int position, bookingID;
    /**
     * editRejectedOthers is one shared field for the text of any "other" option;
     * editRejectedComment is the general comment sent with every path.
     */
    private EditText editRejectedOthers, editRejectedComment;
    private TextView tv_decline;
    private LinearLayout llRejectedOthers;
    /**
     * Set in onAttach when the host implements RejectQuestionsCallBack; otherwise stays null and
     * the listener calls are skipped.
     */
    private RejectQuestionsCallBack listener;
    private ContractorDashBoardNew mActivity;
    /**
     * Gathers one line per missing answer during validation; the submit handler shows it in the
     * error dialog and then replaces it with a new builder.
     */
    private StringBuilder reqString = new StringBuilder();
    private ProgressBar pb_load;
    /**
     * Zero-based index of the latest question row. Rows stay on screen as the user moves forward,
     * so it is also the child position of the newest row in llRejectedQuestions.
     */
    private int index = 0;
    private Booking booking;
    private BookingMultipleDays bookingMultipleDays;
    int type;
    private TextInputLayout til_rejected_others;
    /**
     * Services passed on to the listener or to getAcceptAndReject; null when the chosen overload
     * does not supply it.
     */
    private JSONArray parameterServicesToReject = null;
    private ScrollView scrollView;
    /**
     * Called from onDismiss; set only by the visit overload.
     */
    private OnDismissListenerRejectQuestionsDialog onDismissListener;
    /**
     * Refreshed after a job request or a successful visit decline; when non-null it also adds
     * is_prev_day_alarm to the visit form.
     */
    private AlarmCallback generalCallback;

    /**
     * Dashboard entry point: sendOnline hands the activity and the passed accept/decline views to
     * sendDeclineBooking, then closes the dialog.
     */
    public static DialogFragment getInstance(ContractorDashBoardNew mActivity, Booking booking, JSONArray parameterServicesToReject, TextView tv_decline, LinearLayout ll_accept_reject, LinearLayout ll_accept, LinearLayout ll_pb_canceled, TextView view, LinearLayout layout) {
        DialogFragment dialogFragment = new RejectedQuestionsDialog();
        ((RejectedQuestionsDialog) dialogFragment).setData(mActivity, booking, parameterServicesToReject, tv_decline, ll_accept_reject, ll_accept, ll_pb_canceled, view, layout);
        return dialogFragment;
    }

    /**
     * Entry point for booking details or notification use; the caller's type decides which send
     * path runs.
     */
    public static DialogFragment getInstance(Booking booking, JSONArray parameterServicesToReject, int type) {
        DialogFragment dialogFragment = new RejectedQuestionsDialog();
        ((RejectedQuestionsDialog) dialogFragment).setData(booking, parameterServicesToReject, type);
        return dialogFragment;
    }

    /**
     * Entry point for declining or marking a visit as missed; bookingMultipleDays supplies the
     * visit id and the is_base flag for the form.
     */
    public static DialogFragment getInstance(Booking booking, BookingMultipleDays bookingMultipleDays, int type, OnDismissListenerRejectQuestionsDialog listener, AlarmCallback generalCallback) {
        DialogFragment dialogFragment = new RejectedQuestionsDialog();
        ((RejectedQuestionsDialog) dialogFragment).setData(booking, bookingMultipleDays, type, listener, generalCallback);
        return dialogFragment;
    }

    /**
     * Entry point with a callback and no services array, used by the job request path, which calls
     * generalCallback on success.
     */
    public static DialogFragment getInstance(Booking booking, int type, AlarmCallback generalCallback) {
        DialogFragment dialogFragment = new RejectedQuestionsDialog();
        ((RejectedQuestionsDialog) dialogFragment).setData(booking, type, generalCallback);
        return dialogFragment;
    }

    /**
     * Every overload reads booking.getId(), so booking must not be null.
     */
    public void setData(ContractorDashBoardNew mActivity, Booking booking, JSONArray parameterServicesToReject, TextView tv_decline, LinearLayout ll_accept_reject, LinearLayout ll_accept, LinearLayout ll_pb_canceled, TextView view, LinearLayout layout) {
        this.parameterServicesToReject = parameterServicesToReject;
        this.booking = booking;
        this.bookingID = booking.getId();
        this.tv_decline = tv_decline;
        this.ll_accept_reject = ll_accept_reject;
        this.ll_accept = ll_accept;
        this.ll_pb_canceled = ll_pb_canceled;
        this.mActivity = mActivity;
        this.type = IS_FROM_DASHBOARD;
    }

    public void setData(Booking booking, JSONArray parameterServicesToReject, int type) {
        this.bookingID = booking.getId();
        this.booking = booking;
        this.parameterServicesToReject = parameterServicesToReject;
        this.type = type;
    }

    public void setData(Booking booking, BookingMultipleDays bookingMultipleDays, int type, OnDismissListenerRejectQuestionsDialog listener, AlarmCallback generalCallback) {
        this.bookingID = booking.getId();
        this.booking = booking;
        this.bookingMultipleDays = bookingMultipleDays;
        this.type = type;
        this.onDismissListener = listener;
        this.generalCallback = generalCallback;
    }

    public void setData(Booking booking, int type, AlarmCallback generalCallback) {
        this.bookingID = booking.getId();
        this.booking = booking;
        this.type = type;
        this.generalCallback = generalCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The soft keyboard starts hidden, and a transparent window background lets the inflated
     * layout's own background and corners show.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built on MainApplication.sLastActivity, while the content view is inflated
        // with getActivity().
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        view = View.inflate(getActivity(), R.layout.dialog_rejected_questions_booking_details, null);

        tvQuestionNumber = view.findViewById(R.id.QuestionNumber);
        llRejectedQuestions = view.findViewById(R.id.llRejectedQuestions);
        llRejectedComment = view.findViewById(R.id.llRejectedComment);
        btnSubmit = view.findViewById(R.id.submitBotton);
        pb_load = view.findViewById(R.id.pb_load);
        txtNext = view.findViewById(R.id.txtNext);
        TextView tv_title = view.findViewById(R.id.tv_title);
        txtPrevious = view.findViewById(R.id.txtPrevious);
        editRejectedOthers = view.findViewById(R.id.editRejectedOthers);
        editRejectedComment = view.findViewById(R.id.editRejectedComment);
        llRejectedOthers = view.findViewById(R.id.llRejectedOthers);
        til_rejected_others = view.findViewById(R.id.til_rejected_others);
        scrollView = view.findViewById(R.id.scrollView);
        ll_root_view = view.findViewById(R.id.ll_root_view);

        // Submit starts in the booking's full status colour; getQustionAndAnswer dims it again
        // while questions remain.
        setBookingColorEnableDisable(true);


        // Restores the general comment saved earlier for this booking; only the first stored entry
        // is used.
        List<RejectedQuestionsComments> objects = RejectedQuestionsComments.getRejectedCommentByBookingID(bookingID);
        if (objects != null && !objects.isEmpty()) {
            editRejectedComment.setText(objects.get(0).getComment());
        }

        // Any press or release on the scroll area hides the keyboard; returning false lets the
        // scroll view still handle the touch.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN ||
                        event.getAction() == MotionEvent.ACTION_UP) {
                    Utils.hideMyKeyboard(v);
                }
                return false;
            }
        });


        // Both visit types get the visit title; every other type gets the booking title.
        if (type == IS_DECLINE_VISIT || type == IS_MESSED_VISIT) {
            tv_title.setText(R.string.decline_visit);
        } else {
            tv_title.setText(R.string.decline_booking);
        }

        rejectQuestionsList = RejectQuestions.getRejectQuestionsList();
        // A null list becomes an empty array, which sends construction into the comment-only
        // branch further down.
        values = rejectQuestionsList != null ? rejectQuestionsList.toArray(new RejectQuestions[rejectQuestionsList.size()]) : new RejectQuestions[0];

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // validation returns true when something is missing, so this branch runs only when
                // every required answer is present.
                if (!validation()) {

                    Utils.hideMyKeyboard(v);

                    // The progress ring replaces the button until the chosen send path dismisses
                    // it.
                    MsgWrapper.showRingProgress(pb_load, btnSubmit);

                    // Saves the answers locally and then calls sendOnline, which starts the type's
                    // network request.
                    saveRejectedOptionData();

                    // For notifications, the services are also sent through getAcceptAndReject.
                    // That thread runs alongside the one started by sendOnline, and both dismiss
                    // the dialog when done.
                    if (type == IS_FROM_NOTIFICATION && parameterServicesToReject != null && parameterServicesToReject.length() > 0) {
                        getAcceptAndReject(parameterServicesToReject);
                    }

                } else {
                    // The message lists the collected missing fields; clearing reqString
                    // afterwards keeps the next attempt from repeating old lines.
                    MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.Error), getResources().getString(R.string.there_are_required_fields) + "\n" + reqString);
                    reqString = new StringBuilder();
                }

            }
        });

        txtNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Moves forward and appends the next question below the earlier ones. With three
                // questions, the counter goes from "1 of 3" at index 0 to "2 of 3" at index 1; at
                // index 2 getQustionAndAnswer turns off Next and turns on Submit.
                index++;
                position = index + 1;
                getQustionAndAnswer(index);
                // The counter label is built by joining string resources, so any spacing must come
                // from those resources.
                String string = getResources().getString(R.string.question) + position + getResources().getString(R.string.of) + values.length;
                tvQuestionNumber.setText(string);
            }
        });


        txtPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Going back removes the newest row at child position index. When index equals
                // values.length, no row was added for it, so only the counter moves back.
                if (index != 0) {
                    if (index == values.length) {
                        index--;
                        position = index + 1;
                        txtNext.setEnabled(true);
                        String string = getResources().getString(R.string.question) + position + getResources().getString(R.string.of) + values.length;
                        tvQuestionNumber.setText(string);
                    } else {
                        llRejectedQuestions.removeViewAt(index);
                        index--;
                        position = index + 1;
                        txtNext.setEnabled(true);
                        String string = getResources().getString(R.string.question) + position + getResources().getString(R.string.of) + values.length;
                        tvQuestionNumber.setText(string);
                    }

                    // Previous is disabled on the first question, which keeps index from going
                    // below zero.
                    if (index == 0) {
                        txtPrevious.setEnabled(false);
                    } else {
                        txtPrevious.setEnabled(true);
                    }

                }
            }
        });

        // With questions, the first row is built and the window fills the screen so rows can grow
        // inside the scroll view.
        if (rejectQuestionsList != null && !rejectQuestionsList.isEmpty()) {
            getQustionAndAnswer(index);
            position = index + 1;
            String string = getResources().getString(R.string.question) + position + getResources().getString(R.string.of) + values.length;
            tvQuestionNumber.setText(string);

            // requestFeature has to be called before setContentView, or the window throws.
            if (dialog.getWindow() != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setContentView(view);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } else {
            // Without questions, only the comment section shows, paging controls are hidden,
            // Submit is enabled at once, and the window wraps its content.
            llRejectedComment.setVisibility(View.VISIBLE);
            tvQuestionNumber.setVisibility(View.GONE);
            txtNext.setVisibility(View.GONE);
            txtPrevious.setVisibility(View.GONE);

            LinearLayout.LayoutParams lla = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll_root_view.setLayoutParams(lla);


            btnSubmit.setEnabled(true);

            if (dialog.getWindow() != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setContentView(view);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // Touching outside cancels the dialog, which still runs onDismiss.
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        return dialog;
    }


    /**
     * Builds the row for question in: a checkbox per option for multiple questions, one text box
     * for text questions, nothing for star questions. It then updates the paging and submit
     * controls, and must run after onCreateDialog has bound the views.
     */
    public void getQustionAndAnswer(int in) {
        // When in equals values.length, no row is built and only the button states change.
        if (in != values.length) {
            RejectQuestions object = rejectQuestionsList.get(in);
            View view_question = View.inflate(getActivity(), R.layout.row_rejected_questions_booking_details, null);
            TextView txtQuestion = view_question.findViewById(R.id.txtRejectQuestion);
            // Must be assigned before the prepare methods run, since they add their views to
            // whatever llAnswers points at.
            llAnswers = view_question.findViewById(R.id.llAnswers);

            txtQuestion.setText(object.getQuestion_text());

            // Options come from the local table for this question; a null result means no options,
            // so no checkboxes are added.
            List<RejectedOptions> opts = RejectedOptions.getRejectedOptions(object.getId());
            RejectedOptions[] options = opts != null ? opts.toArray(new RejectedOptions[opts.size()]) : new RejectedOptions[0];


            for (RejectedOptions option : options) {
                if (object.getQuestion_type() != null) {
                    switch (object.getQuestion_type()) {
                        case multiple:
                            // An "other" option with a saved answer for this booking fills the
                            // shared others field and shows it.
                            if (option.getOption().trim().equalsIgnoreCase("other")) {
                                List<RejectedAnswers> lst = RejectedAnswers.getRejectedAnswersByBookingID(bookingID, object.getId(), option.getId());
                                if (lst != null && !lst.isEmpty()) {
                                    editRejectedOthers.setText(lst.get(0).getOthers());
                                    llRejectedOthers.setVisibility(View.VISIBLE);
                                }
                            }

                            // Runs once per option. It fills the shared others field with the
                            // first non-empty "others" text saved for this booking, from any
                            // question.
                            List<RejectedAnswers> answers = RejectedAnswers.getAllRejectedAnswersByBookingID(bookingID);
                            if (answers != null && !answers.isEmpty()) {
                                for (RejectedAnswers answer : answers) {
                                    if (answer.getOthers() != null && !answer.getOthers().equalsIgnoreCase("")) {
                                        editRejectedOthers.setText(answer.getOthers());
                                        break;
                                    }
                                }
                            }
                            // Adds the checkbox for this option to the current row.
                            prepareRejectedMultipleChoics(object.getId(), option);
                            break;
                        case star:
                            break;
                    }
                }
            }

            // Text questions get one text box, whatever options they have.
            if (object.getQuestion_type() != null) {
                switch (object.getQuestion_type()) {
                    case text:
                        prepareRejectedText(object.getId());
                        break;
                    case star:
                        break;
                }
            }

            // The new row is appended, so earlier questions stay visible above it.
            llRejectedQuestions.addView(view_question);
        }

        // Previous is enabled on every row except the first.
        if (in == 0) {
            txtPrevious.setEnabled(false);
        } else {
            txtPrevious.setEnabled(true);
        }

        // Example with 3 questions: in 0 or 1 takes the last branch (Submit off and dimmed); in 2
        // takes the middle branch (Next off, Submit on, full colour). The last branch leaves Next
        // as it was; the Previous handler enables it again.
        if (in > values.length) {
            txtNext.setEnabled(false);
            btnSubmit.setEnabled(false);

            setBookingColorEnableDisable(false);
        } else if (in == values.length - 1) {
            txtNext.setEnabled(false);
            btnSubmit.setEnabled(true);

            setBookingColorEnableDisable(true);
        } else if (in < values.length) {
            btnSubmit.setEnabled(false);

            setBookingColorEnableDisable(false);
        }

        // Posted so the scroll runs after the new row has been laid out, which brings the newest
        // question into view.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * The submit text colour comes from the booking status; when disabled it is the same colour at
     * alpha 50 of 255. Any exception is only printed, leaving the colour unchanged.
     */
    private void setBookingColorEnableDisable(boolean isEnable) {
        try {
            int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());

            if (isEnable) {
                btnSubmit.setTextColor(color);
            } else {
                btnSubmit.setTextColor(ColorUtils.setAlphaComponent(color, 50));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one checkbox for an option. Its view ID is option id + question id + 1000 (question 7,
     * option 12 gives 1019), and validation and saving rebuild the same sum to find it.
     */
    private void prepareRejectedMultipleChoics(int id, RejectedOptions object) {
        View view = View.inflate(getActivity(), R.layout.row_rejected_answers_booking_details, null);


        LinearLayout llCheckBoxAnswer = view.findViewById(R.id.llCheckBoxAnswer);
        CheckBox switchAnswer = view.findViewById(R.id.switchAnswer);

        llCheckBoxAnswer.setVisibility(View.VISIBLE);
        switchAnswer.setText(object.getOption());
        switchAnswer.setId(object.getId() + id + 1000);


        // The box starts checked when an answer is stored for this booking, question and option.
        List<RejectedAnswers> lst = RejectedAnswers.getRejectedAnswersByBookingID(bookingID, id, object.getId());

        if (lst != null && !lst.isEmpty()) {
            switchAnswer.setChecked(true);
        }


        // Checking or unchecking the box whose text matches the other string resource shows or
        // hides the shared others field.
        switchAnswer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton bt, boolean b) {
                if (b) {
                    if (switchAnswer.getText().toString().toLowerCase().trim().
                            equalsIgnoreCase(getResources().getString(R.string.other))) {
                        llRejectedOthers.setVisibility(View.VISIBLE);
                    }
                } else if (switchAnswer.getText().toString().toLowerCase().trim().
                        equalsIgnoreCase(getResources().getString(R.string.other))) {
                    llRejectedOthers.setVisibility(View.GONE);

                }
            }
        });


        llAnswers.addView(view);
    }


    /**
     * Adds a text answer box for question id. The EditText takes the question id as its view ID
     * and its TextInputLayout takes id * 5 (question 4 gives 4 and 20), which validation and
     * saving use to find them.
     */
    private void prepareRejectedText(int id) {
        View view = View.inflate(getActivity(), R.layout.row_rejected_answers_booking_details, null);

        LinearLayout llEditTextAnswer = view.findViewById(R.id.llEditTextAnswer);
        // This local shadows the general comment field of the same name; only the row's own box is
        // changed here.
        EditText editRejectedComment = view.findViewById(R.id.editRejectedComment);
        TextInputLayout til_RejectedComment = view.findViewById(R.id.til_RejectedComment);

        llEditTextAnswer.setVisibility(View.VISIBLE);
        editRejectedComment.setId(id);
        til_RejectedComment.setId(id * 5);


        // Restores the first stored text answer for this booking and question.
        List<RejectedAnswers> rls = RejectedAnswers.getRejectedAnswersByBookingID(bookingID, id);

        if (rls != null && !rls.isEmpty()) {
            editRejectedComment.setText(rls.get(0).getAnswers());
        }

        llAnswers.addView(view);
    }

    /**
     * Returns true when at least one required answer is missing, and sets field errors and
     * reqString lines as it goes. It reads widgets for every question, so every row must exist.
     * Submit is enabled only on the last question or when there are no questions.
     */
    public boolean validation() {
        boolean flag = false;

        for (RejectQuestions object : values) {
            List<RejectedOptions> opts = RejectedOptions.getRejectedOptions(object.getId());
            RejectedOptions[] options = opts != null ? opts.toArray(new RejectedOptions[opts.size()]) : new RejectedOptions[0];
            boolean isMultiSelected = false;
            for (RejectedOptions option : options) {
                if (object.getQuestion_type() != null) {
                    switch (object.getQuestion_type()) {
                        case multiple:
                            // Rebuilds the checkbox ID from prepareRejectedMultipleChoics.
                            CheckBox switchAnswer = view.findViewById(object.getId() + option.getId() + 1000);

                            if (switchAnswer.isChecked()) {
                                isMultiSelected = true;
                                if (switchAnswer.getText().toString().toLowerCase().trim().
                                        equalsIgnoreCase(getResources().getString(R.string.other))) {

                                    // A checked "other" with empty text marks the shared field and
                                    // adds a comment line to reqString.
                                    if (editRejectedOthers.getText().toString().equalsIgnoreCase("")) {
                                        flag = true;
                                        til_rejected_others.setError(getResources().getString(R.string.must_enter_comment));
                                        reqString.append(" - ");
                                        reqString.append(MainApplication.sLastActivity.getString(R.string.comment));
                                        reqString.append(" \n");
                                    } else {
                                        til_rejected_others.setErrorEnabled(false);
                                    }
                                }
                            }
                            break;
                        case star:
                            break;
                    }
                }
            }

            // A multiple-choice question with no checked box is reported by its question text.
            if (object.getQuestion_type() != null) {
                if (object.getQuestion_type() == RejectQuestions.RejectQuestionsType.multiple &&
                        !isMultiSelected) {
                    flag = true;
                    reqString.append(" - ");
                    reqString.append(object.getQuestion_text());
                    reqString.append("\n");
                }
            }

            EditText editRejectedComment;
            TextInputLayout til_RejectedComment;
            if (object.getQuestion_type() != null) {
                switch (object.getQuestion_type()) {

                    case text:
                        // Finds the text box and its layout by the question id and id * 5 IDs set
                        // in prepareRejectedText.
                        editRejectedComment = view.findViewById(object.getId());
                        til_RejectedComment = view.findViewById(object.getId() * 5);
                        if (editRejectedComment.getText().toString().equalsIgnoreCase("")) {
                            flag = true;
                            til_RejectedComment.setError(getResources().getString(R.string.must_enter_comment));
                            reqString.append(" - ");
                            reqString.append(object.getQuestion_text());
                            reqString.append("\n");
                        } else {
                            til_RejectedComment.setErrorEnabled(false);
                        }
                        break;
                    case star:
                        break;
                }
            }

        }
        // The result stays false only when no question added a missing entry.
        return flag;
    }


    /**
     * Deletes every stored answer for this booking, then saves one record per checked option and
     * per non-empty text answer. One RejectedAnswers instance is refilled and saved each time; how
     * save treats a reused instance is up to RejectedAnswers.
     */
    public void saveRejectedOptionData() {
        RejectedAnswers answer = new RejectedAnswers();

        // Deleting first means unchecked options and cleared texts from an earlier attempt do not
        // stay stored.
        RejectedAnswers.delete(bookingID);

        answer.setBooking(booking);
        answer.setBooking_id(booking.getId());
        for (RejectQuestions object : values) {

            answer.setQuestion_id(object.getId());

            List<RejectedOptions> opts = RejectedOptions.getRejectedOptions(object.getId());
            RejectedOptions[] options = opts != null ? opts.toArray(new RejectedOptions[opts.size()]) : new RejectedOptions[0];

            for (RejectedOptions option : options) {
                // For a checked option, strAnswers is its id as text; strOther holds the shared
                // others text only for the "other" option.
                String strAnswers = "", strOther = "";


                if (object.getQuestion_type() != null) {
                    switch (object.getQuestion_type()) {

                        case multiple:
                            strAnswers = "";
                            CheckBox switchAnswer = view.findViewById(object.getId() + option.getId() + 1000);
                            if (switchAnswer.isChecked()) {
                                strAnswers = "" + option.getId();
                                if (switchAnswer.getText().toString().toLowerCase().trim().
                                        equalsIgnoreCase(getResources().getString(R.string.other))) {
                                    strOther = editRejectedOthers.getText().toString();
                                } else {
                                    strOther = "";
                                }

                                answer.setOthers(strOther);
                                answer.setAnswers(strAnswers);

                                // Each saved answer carries the logged-in user's id.
                                answer.setUser_id(MainApplication.getLoginUser().getUser_id());


                                answer.save();
                            }
                            break;
                        case star:
                            break;
                    }
                }
            }

            // For text questions the typed text is the answer with empty others; an empty box
            // saves nothing.
            String strAnswers, strOther;
            EditText editRejectedComment;

            if (object.getQuestion_type() != null) {
                switch (object.getQuestion_type()) {

                    case text:
                        strAnswers = "";
                        strOther = "";
                        editRejectedComment = view.findViewById(object.getId());
                        strAnswers = editRejectedComment.getText().toString();

                        if (!strAnswers.equalsIgnoreCase("")) {
                            answer.setOthers(strOther);
                            answer.setAnswers(strAnswers);

                            answer.setUser_id(MainApplication.getLoginUser().getUser_id());


                            answer.save();
                        }
                        break;
                    case star:
                        break;
                }
            }

        }
        // Sending happens after the local save because every send path reads the answers back from
        // the local table.
        sendOnline();
    }

    /**
     * Each path sends the general comment. The dashboard path hands everything to the activity and
     * closes at once. Declined visits send is_visited 3, missed visits send 0. The other paths run
     * background requests that close the dialog themselves.
     */
    public void sendOnline() {
        String comment;
        switch (type) {
            case IS_FROM_BOOKING_DETAILS:
            case IS_FROM_NOTIFICATION:
                comment = editRejectedComment.getText().toString();
                sendFromBookingDetails(comment);
                break;
            case IS_FROM_DASHBOARD:
                comment = editRejectedComment.getText().toString();
                mActivity.sendDeclineBooking(booking, parameterServicesToReject, tv_decline, ll_accept_reject
                        , ll_accept, ll_pb_canceled, comment);
                MsgWrapper.dismissRingProgress(pb_load, btnSubmit);
                dismissAllowingStateLoss();
                break;
            case IS_DECLINE_VISIT:
                comment = editRejectedComment.getText().toString();
                sendOnlineVisit(comment, 3);
                break;
            case IS_MESSED_VISIT:
                comment = editRejectedComment.getText().toString();
                sendOnlineVisit(comment, 0);
                break;
            case IS_JOB_REQUEST:
                comment = editRejectedComment.getText().toString();
                sendFromBookingDetailsJobRequest(comment);
                break;
        }
    }

    /**
     * On a background thread, reads this booking's saved answers into a JSON array of question_id,
     * booking_id, comment and answer, posts it with the booking id and comment, and stores any
     * bookings returned. Afterwards, success or not, the progress ring goes and the dialog closes
     * on the UI thread.
     */
    private void sendFromBookingDetails(String comment) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    JSONArray jArray = new JSONArray();

                    List<RejectedAnswers> list = RejectedAnswers.getAllRejectedAnswersByBookingID(bookingID);
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("question_id", list.get(i).getQuestion_id());
                            jsonObject.put("booking_id", list.get(i).getBooking().getId());
                            jsonObject.put("comment", fixRequestObjects(list.get(i).getOthers()));
                            jsonObject.put("answer", fixRequestObjects(list.get(i).getAnswers()));

                            jArray.put(jsonObject);
                        }
                    }

                    FormBody.Builder formBody = new FormBody.Builder();
                    formBody.add("booking_id", "" + bookingID);
                    formBody.add("answers", jArray.toString());
                    formBody.add("comment", "" + comment);

                    // Offline, only the no-connection message shows; the dialog still closes
                    // below.
                    if (isConnected) {
                        GeAlltRejectedQuestionsResponse response = RequestWrapper.answerRejectQuestions(formBody);

                        if (response != null && response.getResultAllBookingObject() != null) {

                            ArrayList<Booking> list_Booking = response.getResultAllBookingObject().getBookings();
                            if (list_Booking != null && list_Booking.size() > 0) {
                                Booking.saveBookings(list_Booking);
                            }
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }


                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                // UI work needs a current activity; when there is none, the progress ring and
                // dialog are left as they are.
                if (MainApplication.sLastActivity != null) {

                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                MsgWrapper.dismissRingProgress(pb_load, btnSubmit);

                                // Only the booking details type tells the host which services were
                                // rejected.
                                if (type == IS_FROM_BOOKING_DETAILS && listener != null) {
                                    listener.rejectServices(parameterServicesToReject);
                                }
                                dismissAllowingStateLoss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same request as sendFromBookingDetails, but the dialog closes only when the response holds a
     * booking result. Otherwise sent stays false and only the progress ring is removed, leaving
     * the dialog open for another try.
     */
    private void sendFromBookingDetailsJobRequest(String comment) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;
                try {

                    JSONArray jArray = new JSONArray();

                    List<RejectedAnswers> list = RejectedAnswers.getAllRejectedAnswersByBookingID(bookingID);
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("question_id", list.get(i).getQuestion_id());
                            jsonObject.put("booking_id", list.get(i).getBooking().getId());
                            jsonObject.put("comment", fixRequestObjects(list.get(i).getOthers()));
                            jsonObject.put("answer", fixRequestObjects(list.get(i).getAnswers()));

                            jArray.put(jsonObject);
                        }
                    }

                    FormBody.Builder formBody = new FormBody.Builder();
                    formBody.add("booking_id", "" + bookingID);
                    formBody.add("answers", jArray.toString());
                    formBody.add("comment", "" + comment);
                    if (isConnected) {
                        GeAlltRejectedQuestionsResponse response = RequestWrapper.answerRejectQuestions(formBody);

                        if (response != null && response.getResultAllBookingObject() != null) {
                            sent = true;

                            if (MainApplication.sLastActivity != null) {

                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    public void run() {

                                        MsgWrapper.dismissRingProgress(pb_load, btnSubmit);

                                        // generalCallback is called without a null check, so this
                                        // path needs an overload that supplies one.
                                        generalCallback.refresh("", success);

                                        dismissAllowingStateLoss();
                                    }
                                });
                            }

                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                if (!sent && MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            MsgWrapper.dismissRingProgress(pb_load, btnSubmit);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Shows the rejected-answers message and closes the dialog on the UI thread;
     * getAcceptAndReject calls it when its request throws.
     */
    public void showMsg() {
        if (MainApplication.sLastActivity != null) {

            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        MsgWrapper.MsgRejectedAnswers();

                        dismissAllowingStateLoss();

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Posts the services list and booking id to the accept endpoint on a background thread, and
     * stores returned bookings when the response is authorised. It then removes the progress ring
     * and closes the dialog; on an exception, showMsg reports and closes instead.
     */
    public void getAcceptAndReject(JSONArray jsonArr) {

        new Thread(new Runnable() {
            public void run() {
                try {
                    AcceptStatusResponse response = null;
                    response = RequestWrapper.getAcceptBooking(jsonArr, bookingID);

                    if (response != null) {
                        if (response.getAuthrezed()) {
                            AcceptStatusResponse.ResultObject object_obj = response.getResultObject();

                            if (object_obj != null) {
                                ArrayList<Booking> list_Booking = object_obj.getBookings();
                                if (list_Booking != null && list_Booking.size() > 0) {
                                    Booking.saveBookings(list_Booking);
                                }
                            }
                        }
                    }

                    MsgWrapper.dismissRingProgress(pb_load, btnSubmit);
                    dismissAllowingStateLoss();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MsgWrapper.dismissRingProgress(pb_load, btnSubmit);

                    showMsg();
                }
                MsgWrapper.dismissRingProgress(pb_load, btnSubmit);
            }
        }).start();
    }

    /**
     * Posts the saved answers for a visit decision; is_visited is 3 for declined and 0 for missed.
     * For a visit with id 42 that is not the base, the form gets is_base 0 and visit_id 42; a base
     * visit gets only is_base 1.
     */
    public void sendOnlineVisit(String comment, final int is_visited) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                DeclineVisitResponse declineVisitResponse = null;
                try {
                    JSONArray jArray = new JSONArray();

                    List<RejectedAnswers> list = RejectedAnswers.getAllRejectedAnswersByBookingID(bookingID);
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("question_id", list.get(i).getQuestion_id());
                            jsonObject.put("comment", fixRequestObjects(list.get(i).getOthers()));
                            jsonObject.put("answer", fixRequestObjects(list.get(i).getAnswers()));

                            jArray.put(jsonObject);
                        }
                    }

                    FormBody.Builder formBody = new FormBody.Builder();
                    formBody.add("booking_id", "" + bookingID);
                    formBody.add("answers", jArray.toString());
                    formBody.add("comment", "" + comment);
                    formBody.add("is_visited", "" + is_visited);


                    // Any generalCallback marks the request as coming from the previous-day alarm.
                    if (generalCallback != null) {
                        formBody.add("is_prev_day_alarm", "1");
                    }

                    if (bookingMultipleDays != null) {
                        if (bookingMultipleDays.is_base()) {
                            formBody.add("is_base", "1");
                        } else {
                            formBody.add("is_base", "0");
                            formBody.add("visit_id", "" + bookingMultipleDays.getId());
                        }
                    }

                    if (isConnected) {
                        declineVisitResponse = RequestWrapper.declineScheduledVisit(formBody);

                        if (declineVisitResponse != null) {

                            // Returned bookings are stored whether or not the response is
                            // authorised.
                            if (declineVisitResponse.getAuthrezed()) {

                                ArrayList<Booking> list_Booking = declineVisitResponse.
                                        getResultAllBookingObject().getBookings();
                                if (list_Booking != null && list_Booking.size() > 0) {
                                    Booking.saveBookings(list_Booking);
                                }
                            } else {
                                ArrayList<Booking> list_Booking = declineVisitResponse.
                                        getResultAllBookingObject().getBookings();
                                if (list_Booking != null && list_Booking.size() > 0) {
                                    Booking.saveBookings(list_Booking);
                                }
                            }

                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }


                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MsgWrapper.dismissRingProgress(pb_load, btnSubmit);

                }

                if (MainApplication.sLastActivity != null) {

                    // Copied into a local so the UI Runnable can read the response.
                    DeclineVisitResponse declineVisitResponseTemp = declineVisitResponse;
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                MsgWrapper.dismissRingProgress(pb_load, btnSubmit);

                                // Only authorised responses change the UI. On success the host
                                // hears about the visit and the dialog closes; on error the
                                // message shows and the dialog stays open.
                                if (declineVisitResponseTemp != null && declineVisitResponseTemp.getAuthrezed()) {
                                    switch (declineVisitResponseTemp.getType()) {
                                        case success:
                                            if (listener != null) {
                                                if (type == IS_DECLINE_VISIT) {
                                                    // bookingMultipleDays must be set when a listener
                                                    // exists, since its id identifies the visit.
                                                    listener.declineVisit(bookingMultipleDays.getId());
                                                } else {
                                                    listener.missedVisit(bookingMultipleDays.getId());
                                                }
                                            }

                                            if (generalCallback != null) {
                                                generalCallback.refresh(declineVisitResponseTemp.getMsg(),
                                                        declineVisitResponseTemp.getType());
                                            }
                                            dismissAllowingStateLoss();

                                            break;
                                        case error:
                                            MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), declineVisitResponseTemp.getMsg());

                                            break;
                                    }
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Older Activity callback; both overloads take the host as listener when it implements
     * RejectQuestionsCallBack.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof RejectQuestionsCallBack) {
            listener = (RejectQuestionsCallBack) activity;
        }
    }

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RejectQuestionsCallBack) {
            listener = (RejectQuestionsCallBack) context;
        }
    }

    /**
     * The dismiss listener is told only when the current activity is the dashboard or the booking
     * details screen.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if (onDismissListener != null) {
            if (MainApplication.sLastActivity instanceof ContractorDashBoardNew ||
                    MainApplication.sLastActivity instanceof BookingDetailesActivityNew) {
                onDismissListener.onDismiss(this);
            }
        }
    }
}
