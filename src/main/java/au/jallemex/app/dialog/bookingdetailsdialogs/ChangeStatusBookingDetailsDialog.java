/*
 * Shows a full-screen dialog that moves one booking to another status, checks that move against
 * the booking's visits, invoice and payments, and saves it either to the server or to the local
 * database for later sync. onCreateDialog wires the views and starts getBookingStatus, which loads
 * the allowed statuses on a worker thread and fills the single-choice list. Picking an item runs
 * setSelectedStatusExtraInfo, which applies checkValidationAndSave and then prepareForms to load
 * that status's question form. Confirm sends through sendBookingStatus when
 * MainApplication.isConnected is true and through saveChangeStatusOffline otherwise. The selected
 * status, the question and answer collections and the mandatory and photo lists are shared fields
 * that these steps read and rewrite in that order, and results reach the host through
 * GeneralCallback and BookingDetailsAddEditActionsCallBack.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.activity.bookingDetails.EditServiceActivity;
import au.jallemex.app.adapter.bookingdetails.UpdateBookingQuestionsAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.SaveBookingOFResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.db.table.ImageOffline;
import au.jallemex.app.db.table.QuestionForms;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.fontawesome.TextCustomeAwesome;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import au.jallemex.app.interfaces.BookingDetailsAddEditActionsCallBack;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.receiver.AwaitingUpdateBookingAlarmReceiver;
import au.jallemex.app.service.UploadImageService;

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.FormBody;

import org.json.JSONObject;

/**
 * DialogFragment that builds its own Dialog in onCreateDialog instead of a fragment view, and
 * implements AddNextScheduleVisitCallBack with empty handlers.
 */
public class ChangeStatusBookingDetailsDialog extends DialogFragment implements AddNextScheduleVisitCallBack {


    /**
     * Booking being edited, loaded by id in setData; it is null when no row matches, which most
     * paths check, and it is reloaded from the database after a successful server save.
     */
    private Booking booking;
    /**
     * Status the booking had when the dialog opened; after a save it is compared with the
     * awaiting-update status to decide whether to report onSuccess and stop that booking's alarm.
     */
    private String previousStatus;
    private ExpandableHeightListView lv_status;
    /**
     * Status currently chosen; set by list clicks and by the save-as-in-progress choice, and
     * re-read from the checked list position right before sending or saving.
     */
    private BookingStatus bookingStatus;
    private TextView tv_status_error, tv_add_schedule_visit, tv_fee, tv_to_follow_date, tv_confirm;
    private LinearLayout ll_why_status, ll_fee, ll_to_follow, ll_to_follow_date;
    private EditText et_why;
    private ProgressBar progress_bar;
    private SwitchCompat swt_fee;
    private SwitchCompat swt_is_to_follow;

    /**
     * When false, back press and the cancel button show a snackbar instead of closing, and
     * setCancelable(false) is applied in onCreateView.
     */
    private boolean isCancellable;

    private TextInputLayout til_why;
    private GeneralCallback generalCallback;

    /**
     * Follow-up date for on-hold and quoted statuses; it starts at the current time, the date
     * picker changes only its year, month and day, and it is reset to now whenever the follow
     * switch is turned off.
     */
    private Calendar toFollowCal = Calendar.getInstance();
    /**
     * Questions of the form for the selected status; refilled by prepareForms on a worker thread,
     * then replaced with a copy, shown by the adapter and scanned for attachments when saving.
     */
    public ArrayList<UpdateBookingQuestions> questions = new ArrayList<>();
    /**
     * Saved answers keyed by question id, so a second answer for the same question replaces the
     * first; its values are copied into updateBookingAnswerList.
     */
    public HashMap<Integer, UpdateBookingAnswer> updateBookingAnswerHashMap = new HashMap<>();
    /**
     * Answers sent to the server as the answers field, and written to the local answer table when
     * saving offline.
     */
    public List<UpdateBookingAnswer> updateBookingAnswerList = new ArrayList<>();
    /**
     * Ids, as strings, of mandatory questions in the current form; confirm refuses to save while
     * this list or requirePhotos is non-empty.
     */
    public ArrayList<String> mandatoryQuestions = new ArrayList<>();
    /**
     * Ids, as strings, of questions that require photos; rebuilt together with mandatoryQuestions.
     */
    public ArrayList<String> requirePhotos = new ArrayList<>();
    /**
     * Host callback set in onAttach only when the context implements it; when null, the refresh
     * after a save is skipped.
     */
    private BookingDetailsAddEditActionsCallBack actionsCallBack;
    /**
     * Request code matched in onActivityResult to accept images picked for a question's answer.
     */
    private static final int UPDATE_BOOKING_QUESTION_IMAGES_REQUEST_CODE = 368;
    /**
     * Statuses shown in the list in adapter order, so a list position indexes straight into this
     * array; null until the worker in getBookingStatus posts its result.
     */
    BookingStatus[] values;
    /**
     * Index of the in-progress entry in values, used by the save-as-in-progress choice; stays 0
     * when no entry matches.
     */
    int inProgressPosition = 0;
    /**
     * Number of form loads started by status picks that have not finished yet; confirm waits for
     * it to reach zero. formsLock lets only one form load rebuild the shared collections at a time.
     */
    private final AtomicInteger pendingForms = new AtomicInteger();
    private final ReentrantLock formsLock = new ReentrantLock();


    /**
     * Creates the dialog and passes the booking id, cancel rule and callback straight to setData,
     * so the booking is looked up at once on the calling thread.
     */
    public static DialogFragment getInstance(int bookingID, boolean isCancellable, GeneralCallback generalCallback) {
        ChangeStatusBookingDetailsDialog dialog = new ChangeStatusBookingDetailsDialog();
        dialog.setData(bookingID, isCancellable, generalCallback);
        return dialog;
    }

    /**
     * Loads the booking by id and stores the cancel rule and callback; it must run before
     * onCreateDialog, which reads all three.
     */
    public void setData(int bookingID, boolean isCancellable, GeneralCallback generalCallback) {
        booking = Booking.getByID(bookingID);
        this.isCancellable = isCancellable;
        this.generalCallback = generalCallback;
    }

    /**
     * Text color for an enabled confirm button; it starts as the primary color and is then
     * replaced by the color for the booking's current status, while blocked states use a copy with
     * alpha 50.
     */
    private int color;
    private RecyclerView rvQuestion;
    /**
     * Adapter for the question form; created only when the form has questions, and
     * saveAnswerOffline writes answers only when it exists.
     */
    private UpdateBookingQuestionsAdapter updateBookingQuestionsAdapter;


    /**
     * Keeps the host as the refresh callback only if it implements
     * BookingDetailsAddEditActionsCallBack; no other context type is stored.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof BookingDetailsAddEditActionsCallBack) {
            actionsCallBack = (BookingDetailsAddEditActionsCallBack) context;
        }
    }

    /**
     * Adjusts the window built by onCreateDialog: the soft keyboard stays hidden on open and the
     * background is transparent so only the layout's own shapes show; the content itself comes
     * from onCreateDialog.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Applied here, once the dialog exists, so the fragment's cancel flag matches
        // isCancellable.
        setCancelable(isCancellable);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the dialog on MainApplication.sLastActivity rather than the fragment's context, finds
     * all views, installs the listeners for the follow switch, status list, date picker, cancel,
     * confirm and add-visit actions, and starts loading statuses.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final LayoutInflater inflater = MainApplication.sLastActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_change_status_layout, null);
        // Back press follows the same rule as the cancel button: it closes only when isCancellable
        // is true, otherwise it explains why editing is denied.
        Dialog dialog = new Dialog(MainApplication.sLastActivity) {
            @Override
            public void onBackPressed() {

                if (isCancellable)
                    dismiss();
                else
                    MsgWrapper.showSnackBar(view, getString(R.string.edit_denied_awaiting_update));
            }
        };

        progress_bar = view.findViewById(R.id.progress_bar);
        lv_status = view.findViewById(R.id.lv_status);
        tv_confirm = view.findViewById(R.id.tv_confirm);
        tv_status_error = view.findViewById(R.id.tv_status_error);
        tv_add_schedule_visit = view.findViewById(R.id.tv_add_schedule_visit);
        TextCustomeAwesome tv_cancel = view.findViewById(R.id.tv_cancel);
        ll_why_status = view.findViewById(R.id.ll_why_status);
        ll_fee = view.findViewById(R.id.ll_fee);
        tv_fee = view.findViewById(R.id.tv_fee);
        ll_to_follow = view.findViewById(R.id.ll_to_follow);
        ll_to_follow_date = view.findViewById(R.id.ll_to_follow_date);
        til_why = view.findViewById(R.id.til_why);
        tv_to_follow_date = view.findViewById(R.id.tv_to_follow_date);
        et_why = view.findViewById(R.id.et_why);
        swt_fee = view.findViewById(R.id.swt_fee);
        swt_is_to_follow = view.findViewById(R.id.swt_is_to_follow);
        rvQuestion = view.findViewById(R.id.rvQuestion);
        // The question list stays hidden until setForms finds at least one question for a chosen
        // status, and confirm stays gray and disabled until the status list loads.
        rvQuestion.setVisibility(View.GONE);
        tv_confirm.setEnabled(false);
        tv_confirm.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_d6));

        // Matches the date row to the switch's initial state from the layout; when off, the
        // follow-up date is reset to now.
        if (swt_is_to_follow.isChecked())
            ll_to_follow_date.setVisibility(View.VISIBLE);

        else {
            ll_to_follow_date.setVisibility(View.GONE);
            toFollowCal = Calendar.getInstance();

        }
        // Turning follow-up on shows the date row; turning it off hides the row and discards any
        // picked date by resetting toFollowCal to now.
        swt_is_to_follow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked)
                    ll_to_follow_date.setVisibility(View.VISIBLE);
                else {
                    ll_to_follow_date.setVisibility(View.GONE);
                    toFollowCal = Calendar.getInstance();
                }
            }
        });

        // Keeps the opening status before any change, because the confirm handler later overwrites
        // the booking's own status.
        if (booking != null && booking.getStatus() != null)
            previousStatus = booking.getStatus();

        color = ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary);
        // Starts the background status load; its UI step reads color only when it runs on the UI
        // thread, after the assignment below.
        getBookingStatus();

        // Overwrites the primary color set above, so enabled confirm text uses the color of the
        // booking's current status.
        color = AllowedBookingStatus.getColorByStatus(booking != null ? booking.getStatus() : "");

        lv_status.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View component, int position, long id) {

                // The clicked position indexes values directly because the adapter was built from
                // that array in the same order; the reason hint then names the chosen status.
                bookingStatus = values[position];
                til_why.setHint(getString(R.string.why) + " " + Utils.capitalizeEachWord(bookingStatus.toString() + "?"));
                ll_why_status.setVisibility(View.VISIBLE);
                setSelectedStatusExtraInfo(bookingStatus);
            }
        });

        // Opens a date picker preset to the current follow-up date; a failure to show it is logged
        // to Crashlytics and otherwise ignored.
        ll_to_follow_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(MainApplication.sLastActivity, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            // Only the date fields change, so the time of day stays whatever
                            // toFollowCal held, by default the moment it was created.
                            toFollowCal.set(Calendar.YEAR, year);
                            toFollowCal.set(Calendar.MONTH, month);
                            toFollowCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            tv_to_follow_date.setText(Utils.getDateFormat(false).format(toFollowCal.getTime()));
                        }
                    }, toFollowCal.get(Calendar.YEAR), toFollowCal.get(Calendar.MONTH), toFollowCal.get(Calendar.DAY_OF_MONTH));

                    datePickerDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        // Cancel closes with dismissAllowingStateLoss, which does not throw when the host has
        // already saved its state; when not cancellable it explains instead.
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isCancellable)
                    dismissAllowingStateLoss();
                else
                    MsgWrapper.showSnackBar(v, getString(R.string.edit_denied_awaiting_update));
            }
        });

        /**
         * Save Changing Booking Status And Send It To Server.
         */
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: a non-empty reason when the reason field is visible, a
                // booking and status with positive ids, then empty mandatory and photo lists; only
                // then does the connection flag choose the online send or the offline save.
                Utils.hideMyKeyboard(v);

                try {
                    // Moving focus to the root view takes it off the reason field before
                    // validating.
                    view.setFocusableInTouchMode(true);
                    view.setFocusable(true);
                    view.requestFocus();

                    // The reason field is hidden after statuses load; when it is visible, an empty
                    // reason shows a required error instead of saving.
                    if (til_why.getVisibility() == View.VISIBLE) {
                        if (!et_why.getText().toString().equalsIgnoreCase("")) {

                            // The status name comes from the list's checked item and is written
                            // onto the in-memory booking; both save methods later re-read the
                            // selection from values.
                            String status = lv_status.getAdapter().getItem(lv_status.getCheckedItemPosition()).toString();
                            booking.setStatus(status);
                            til_why.setErrorEnabled(false);

                            if (booking != null && booking.getId() > 0 && bookingStatus != null && bookingStatus.getBookingStatusId() > 0) {
                                // Any mandatory or photo-required question in the current form
                                // keeps these lists non-empty and blocks the save; both lists are
                                // public and the question adapter is given this dialog.
                                if (pendingForms.get() == 0 && mandatoryQuestions.isEmpty() && requirePhotos.isEmpty()) {
                                    if (MainApplication.isConnected) {

                                        sendBookingStatus();
                                    } else {
                                        saveChangeStatusOffline();
                                    }
                                } else {
                                    MsgWrapper.showSnackBar(v, getResources().getString(R.string.required_fields));
                                }
                            }
                        } else {
                            til_why.setError(getResources().getString(R.string.required));
                        }
                    } else {

                        // Without a reason field the same id and question checks apply; a missing
                        // booking or status shows the select-a-status prompt, while pending
                        // questions show the required-fields message.
                        if (booking != null && bookingStatus != null && booking.getId() > 0 && bookingStatus != null && bookingStatus.getBookingStatusId() > 0)

                            if (pendingForms.get() == 0 && mandatoryQuestions.isEmpty() && requirePhotos.isEmpty()) {
                                if (MainApplication.isConnected) {

                                    sendBookingStatus();
                                } else {
                                    saveChangeStatusOffline();
                                }
                            } else {
                                MsgWrapper.showSnackBar(v, getResources().getString(R.string.required_fields));
                            }
                        else
                            MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.please_select_booking_status_to_convert) + " ");
                    }
                } catch (Exception e) {
                    // Any exception during validation or saving is reported to the caller as a
                    // failure.
                    if (generalCallback != null) {
                        generalCallback.onFailed();
                    }
                    e.printStackTrace();
                }
            }
        });

        // Lets the user add a next visit when a status needs one; success clears the error and
        // enables confirm, while failure hides the error and falls back to saving the change
        // offline.
        tv_add_schedule_visit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    AddNextScheduleVisitDialog.newInstance(booking, new GeneralCallback() {
                        @Override
                        public void onSuccess() {
                            tv_status_error.setVisibility(View.GONE);
                            tv_add_schedule_visit.setVisibility(View.GONE);
                            tv_confirm.setEnabled(true);
                            tv_confirm.setTextColor(color);
                        }

                        @Override
                        public void onFailed() {
                            tv_status_error.setVisibility(View.GONE);
                            tv_add_schedule_visit.setVisibility(View.GONE);
                            saveChangeStatusOffline();
                        }

                        @Override
                        public void onSuccess(int scheduleID) {

                        }
                    }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "add_next_visit");

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        // requestFeature must be called before content is set on the window, so the title is
        // removed before setContentView below.
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // Full-screen size lets the transparent background cover the screen around the layout.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    /**
     * Shows the spinner, then on a worker thread reads the statuses allowed for the booking's
     * convert status, current status and id. If none are found it refreshes the stored statuses
     * through HelloActivity.saveBookingStatus and reads again. The UI thread then builds values
     * and the single-choice list, enables confirm and hides the reason, fee and follow-up rows.
     * Nothing is loaded when booking is null.
     */
    private void getBookingStatus() {

        progress_bar.setVisibility(View.VISIBLE);
        lv_status.setVisibility(View.GONE);
        ll_why_status.setVisibility(View.GONE);

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (booking != null) {
                        List<BookingStatus> bookingStatusList = BookingStatus.getBookingStatusByName(booking.getConvert_status(), booking.getStatus(), booking.getId());
                        if (bookingStatusList == null || bookingStatusList.isEmpty()) {
                            HelloActivity.saveBookingStatus();
                            bookingStatusList = BookingStatus.getBookingStatusByName(booking.getConvert_status(), booking.getStatus(), booking.getId());
                        }

                        if (MainApplication.sLastActivity != null) {

                            // Copied into an effectively final local so the UI runnable can
                            // capture it.
                            List<BookingStatus> finalBookingStatusName = bookingStatusList;
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        progress_bar.setVisibility(View.GONE);
                                        lv_status.setVisibility(View.VISIBLE);
                                        ll_why_status.setVisibility(View.GONE);

                                        tv_confirm.setEnabled(true);
                                        tv_confirm.setTextColor(color);
                                        // A null list becomes an empty array, so after this point
                                        // values is never null and the list simply shows no
                                        // entries.
                                        values = finalBookingStatusName != null ? finalBookingStatusName.toArray(new BookingStatus[0]) : new BookingStatus[]{};
                                        // Stops at the first status whose name matches the
                                        // in-progress label, ignoring case; if that status is the
                                        // second entry, inProgressPosition becomes 1.
                                        for (int i = 0; i < values.length; i++) {
                                            if (values[i].getBookingStatus().equalsIgnoreCase(getString(R.string.statustabs_inprocess))) {
                                                inProgressPosition = i;
                                                break;
                                            }
                                        }
                                        // The adapter shows each status through its toString, in
                                        // the same order as values.
                                        ArrayAdapter<BookingStatus> adapter = new ArrayAdapter<BookingStatus>(MainApplication.sLastActivity,
                                                R.layout.simple_list_item_single_choice, R.id.text1, values);
                                        // Single-choice mode makes getCheckedItemPosition return
                                        // the selected row, which both save methods use to index
                                        // values.
                                        lv_status.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                                        lv_status.setAdapter(adapter);
                                        lv_status.setExpanded(true);

                                        til_why.setHint(getString(R.string.why) + "?");
                                        ll_why_status.setVisibility(View.VISIBLE);

                                        // Reason, fee and follow-up rows stay hidden until a
                                        // status is picked; checkValidationAndSave then shows the
                                        // rows that status needs.
                                        til_why.setVisibility(View.GONE);
                                        ll_fee.setVisibility(View.GONE);
                                        ll_to_follow.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {


                                    dismissAllowingStateLoss();
                                }
                            });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs on every status pick. Confirm is enabled first so checkValidationAndSave can disable it
     * for a blocked status; the answer and requirement collections are then cleared so
     * prepareForms rebuilds them for the new status instead of adding to the previous one.
     */
    private void setSelectedStatusExtraInfo(BookingStatus bookingStatus) {

        tv_confirm.setEnabled(true);
        tv_confirm.setTextColor(color);
        checkValidationAndSave(bookingStatus.getBookingStatus());

        formsLock.lock();
        updateBookingAnswerList.clear();
        requirePhotos.clear();
        mandatoryQuestions.clear();
        updateBookingAnswerHashMap.clear();
        formsLock.unlock();
        pendingForms.incrementAndGet();
        prepareForms();
    }

    /**
     * Sets the fee, follow-up, error and add-visit rows and the confirm state for the picked
     * status, and shows validation dialogs for blocked moves. The rules differ by whether the
     * booking has been converted to an invoice. Any exception is printed and leaves the UI as it
     * was.
     */
    private void checkValidationAndSave(String selectedStatus) {

        try {
            // Invoice rules apply only when the booking has invoices and its convert status is
            // invoice; every other booking uses the lighter rules in the outer else branch.
            if (booking.getInvoices() != null && booking.getConvert_status() != null
                    && booking.getConvert_status() == Booking.ConvertStatus.invoice) {
                if (selectedStatus.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_completed))) {

                    checkValidationForCompletedStatus();
                } else if (selectedStatus.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_cancelled))) {

                    // Cancelled shows the fee switch labelled as a cancellation fee; the user's
                    // fee is charged only if that switch is on when saving.
                    ll_fee.setVisibility(View.VISIBLE);
                    ll_to_follow.setVisibility(View.GONE);
                    tv_status_error.setVisibility(View.GONE);
                    tv_add_schedule_visit.setVisibility(View.GONE);
                    tv_fee.setText(getString(R.string.cancellation_fees));
                } else if (selectedStatus.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_failed))) {

                    ll_fee.setVisibility(View.VISIBLE);
                    ll_to_follow.setVisibility(View.GONE);
                    tv_status_error.setVisibility(View.GONE);
                    tv_add_schedule_visit.setVisibility(View.GONE);

                    tv_fee.setText(getString(R.string.Call_Out_Fees));
                    // Failed is blocked when the invoice has at least one payment and the booking
                    // is currently completed or in progress; confirm is then dimmed and the reason
                    // is shown both inline and in a validation dialog.
                    if (booking.getInvoices() != null && booking.getInvoices().getPayments() != null &&
                            !booking.getInvoices().getPayments().isEmpty() && (booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_completed)) ||
                            booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_in_progress)))) {
                        tv_confirm.setEnabled(false);
                        // Alpha 50 out of 255 dims the enabled color to mark confirm as
                        // unavailable.
                        tv_confirm.setTextColor(ColorUtils.setAlphaComponent(color, 50));
                        tv_status_error.setVisibility(View.VISIBLE);
                        tv_status_error.setText(R.string.cannot_change_due_to_payment_on_booking);
                        MsgWrapper.MsgShowValidationDialog(getString(R.string.cannot_change_due_to_payment_on_booking));
                    }
                } else if (selectedStatus.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_in_progress))) {

                    ll_fee.setVisibility(View.GONE);
                    ll_to_follow.setVisibility(View.GONE);
                    // In progress needs at least one future visit; without one, confirm is
                    // disabled and the add-visit action is offered, whose success re-enables
                    // confirm.
                    if (!checkHaveFutureVisits()) {
                        tv_confirm.setEnabled(false);
                        tv_confirm.setTextColor(ColorUtils.setAlphaComponent(color, 50));
                        tv_status_error.setVisibility(View.VISIBLE);
                        tv_add_schedule_visit.setVisibility(View.VISIBLE);
                        tv_status_error.setText(R.string.in_progress_status_change_error);
                    } else {
                        tv_status_error.setVisibility(View.GONE);
                        tv_add_schedule_visit.setVisibility(View.GONE);
                    }
                } else if (selectedStatus.equalsIgnoreCase(getResources().getString(R.string.statustabs_onhold))) {

                    // On hold shows the follow-up switch and the current follow-up date; in this
                    // branch quoted falls through to the generic can-have-invoice check below.
                    ll_fee.setVisibility(View.GONE);
                    ll_to_follow.setVisibility(View.VISIBLE);
                    tv_to_follow_date.setText(Utils.getDateFormat(false).format(toFollowCal.getTime()));

                    tv_status_error.setVisibility(View.GONE);
                    tv_add_schedule_visit.setVisibility(View.GONE);
                } else if (selectedStatus.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_to_do))) {

                    ll_to_follow.setVisibility(View.GONE);
                    ll_fee.setVisibility(View.GONE);
                    tv_add_schedule_visit.setVisibility(View.GONE);
                    // To do needs a future to-do date; with none it is blocked and the add-visit
                    // action is offered. With a future date it is still blocked when a visit is
                    // being attended today, and otherwise confirm stays enabled.
                    if (BookingMultipleDays.getFutureDatesForToDo(booking.getId()).isEmpty()) {
                        tv_confirm.setEnabled(false);
                        tv_confirm.setTextColor(ColorUtils.setAlphaComponent(color, 50));
                        tv_status_error.setVisibility(View.VISIBLE);
                        tv_status_error.setText(getString(R.string.cannot_change_todo_with_all_past_visits));
                        MsgWrapper.MsgShowValidationDialog(getString(R.string.cannot_change_todo_with_all_past_visits));
                        tv_add_schedule_visit.setVisibility(View.VISIBLE);
                    } else if (BookingMultipleDays.getAttendantVisitTodayProcess(booking.getId())) {
                        tv_confirm.setEnabled(false);
                        tv_confirm.setTextColor(ColorUtils.setAlphaComponent(color, 50));
                        tv_status_error.setVisibility(View.VISIBLE);
                        tv_status_error.setText(getString(R.string.cannot_change_todo_with_attended_visits));
                        MsgWrapper.MsgShowValidationDialog(getString(R.string.cannot_change_todo_with_attended_visits));
                    } else {
                        tv_status_error.setVisibility(View.GONE);
                    }
                } else {
                    // Any other status is looked up by name; on an invoiced booking only a status
                    // that can have an invoice is allowed, and the rest are refused with a
                    // validation dialog.
                    BookingStatus bookingStatus = BookingStatus.getBookingStatusByName(selectedStatus);
                    if (bookingStatus != null && bookingStatus.isCan_have_invoice()) {
                        // Tentative and to-schedule are allowed but first show a warning; its
                        // Continue button only hides the extra rows, and confirm stays enabled
                        // whichever way the warning is closed.
                        if (selectedStatus.equalsIgnoreCase(getString(R.string.untranslatable_statustabs_tentative)) ||
                                selectedStatus.equalsIgnoreCase(getString(R.string.untranslatable_statustabs_to_schedule))) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                            builder.setMessage(getString(R.string.cannot_convert_to_cancelled_with_valid_invoice));
                            builder.setCancelable(true);
                            builder.setPositiveButton(Utils.capitalize(getString(R.string.continues)),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            ll_fee.setVisibility(View.GONE);
                                            ll_to_follow.setVisibility(View.GONE);
                                            tv_status_error.setVisibility(View.GONE);
                                            tv_add_schedule_visit.setVisibility(View.GONE);
                                        }
                                    });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        } else {
                            ll_fee.setVisibility(View.GONE);
                            ll_to_follow.setVisibility(View.GONE);
                            tv_status_error.setVisibility(View.GONE);
                            tv_add_schedule_visit.setVisibility(View.GONE);
                        }
                    } else {
                        tv_add_schedule_visit.setVisibility(View.GONE);
                        tv_confirm.setEnabled(false);
                        tv_confirm.setTextColor(ColorUtils.setAlphaComponent(color, 50));
                        tv_status_error.setVisibility(View.VISIBLE);
                        tv_status_error.setText(R.string.cannot_change_to_this_booking_status);
                        MsgWrapper.MsgShowValidationDialog(getString(R.string.cannot_change_to_this_booking_status));
                    }
                }
            } else {

                // For a booking without an invoice, to do, completed and in progress use the same
                // visit checks as above, while failed and cancelled only show the fee switch with
                // no payment check, and quoted also shows the follow-up row.
                if (selectedStatus.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_to_do))) {

                    ll_to_follow.setVisibility(View.GONE);
                    ll_fee.setVisibility(View.GONE);
                    tv_add_schedule_visit.setVisibility(View.GONE);
                    if (BookingMultipleDays.getFutureDatesForToDo(booking.getId()).isEmpty()) {
                        tv_confirm.setEnabled(false);
                        tv_confirm.setTextColor(ColorUtils.setAlphaComponent(color, 50));
                        tv_status_error.setVisibility(View.VISIBLE);
                        tv_status_error.setText(getString(R.string.cannot_change_todo_with_all_past_visits));
                        MsgWrapper.MsgShowValidationDialog(getString(R.string.cannot_change_todo_with_all_past_visits));
                        tv_add_schedule_visit.setVisibility(View.VISIBLE);
                    } else if (BookingMultipleDays.getAttendantVisitTodayProcess(booking.getId())) {
                        tv_confirm.setEnabled(false);
                        tv_confirm.setTextColor(ColorUtils.setAlphaComponent(color, 50));
                        tv_status_error.setVisibility(View.VISIBLE);
                        tv_status_error.setText(getString(R.string.cannot_change_todo_with_attended_visits));
                        MsgWrapper.MsgShowValidationDialog(getString(R.string.cannot_change_todo_with_attended_visits));
                    } else {
                        tv_status_error.setVisibility(View.GONE);
                    }
                } else if (selectedStatus.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_completed))) {

                    checkValidationForCompletedStatus();
                } else if (selectedStatus.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_in_progress))) {

                    ll_fee.setVisibility(View.GONE);
                    ll_to_follow.setVisibility(View.GONE);
                    if (!checkHaveFutureVisits()) {
                        tv_confirm.setEnabled(false);
                        tv_confirm.setTextColor(ColorUtils.setAlphaComponent(color, 50));
                        tv_status_error.setVisibility(View.VISIBLE);
                        tv_add_schedule_visit.setVisibility(View.VISIBLE);
                        tv_status_error.setText(R.string.in_progress_status_change_error);
                    } else {
                        tv_status_error.setVisibility(View.GONE);
                        tv_add_schedule_visit.setVisibility(View.GONE);
                    }
                } else if (selectedStatus.equalsIgnoreCase(getResources().getString(R.string.statustabs_quoted))
                        || selectedStatus.equalsIgnoreCase(getResources().getString(R.string.statustabs_onhold))) {
                    ll_fee.setVisibility(View.GONE);
                    ll_to_follow.setVisibility(View.VISIBLE);
                    tv_to_follow_date.setText(Utils.getDateFormat(false).format(toFollowCal.getTime()));

                    tv_status_error.setVisibility(View.GONE);
                    tv_add_schedule_visit.setVisibility(View.GONE);
                } else if (selectedStatus.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_failed))) {
                    ll_fee.setVisibility(View.VISIBLE);
                    ll_to_follow.setVisibility(View.GONE);
                    tv_status_error.setVisibility(View.GONE);
                    tv_add_schedule_visit.setVisibility(View.GONE);
                    tv_fee.setText(getString(R.string.Call_Out_Fees));
                } else if (selectedStatus.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_cancelled))) {
                    ll_fee.setVisibility(View.VISIBLE);
                    ll_to_follow.setVisibility(View.GONE);
                    tv_status_error.setVisibility(View.GONE);
                    tv_add_schedule_visit.setVisibility(View.GONE);
                    tv_fee.setText(getString(R.string.cancellation_fees));
                } else {

                    // Any remaining status needs no extra input, so all optional rows are hidden.
                    ll_fee.setVisibility(View.GONE);
                    ll_to_follow.setVisibility(View.GONE);
                    tv_status_error.setVisibility(View.GONE);
                    tv_add_schedule_visit.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a worker thread, loads the question form for the selected status and the booking's
     * services, merges saved answers, recomputes the mandatory and photo lists and then posts the
     * form through setForms. It reads bookingStatus, so it must run after a status is chosen.
     */
    private void prepareForms() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                formsLock.lock();
                try {
                    /**
                     * Prepare Forms
                     */

                    ArrayList<Integer> serviceIdList = new ArrayList<>();
                    // Service ids narrow the form to questions for services on this booking; an empty
                    // list is passed when the booking has no services.
                    if (booking != null && (booking.getBookingService() != null && !booking.getBookingService().isEmpty())) {
                        for (BookingService bookingService : booking.getBookingService()) {
                            serviceIdList.add(bookingService.getServiceID());
                        }
                    }

                    questions.clear();
                    // Questions are filtered by the change-status form name, the selected status name
                    // and the service ids.
                    questions.addAll(QuestionForms.getFilteredQuestions("Change Status", bookingStatus.getBookingStatus(), serviceIdList));
                    if (booking != null && booking.getUpdateBookingAnswers() != null && !booking.getUpdateBookingAnswers().isEmpty()) {
                        for (UpdateBookingAnswer updateBookingAnswer : booking.getUpdateBookingAnswers()) {
                            if (updateBookingAnswer != null) {
                                // Copies answer_text into the answers field so getAnswers, which
                                // saveAnswerOffline copies, returns the stored text.
                                updateBookingAnswer.setAnswers(updateBookingAnswer.getAnswer_text());
                                // Keyed by question id: two saved answers for question 7 leave only
                                // the later one in the map.
                                updateBookingAnswerHashMap.put(updateBookingAnswer.getQuestion_id(), updateBookingAnswer);
                                // The list is rebuilt from the map on every pass, so after the loop it
                                // holds exactly one answer per question, in the map's iteration order.
                                updateBookingAnswerList.clear();
                                updateBookingAnswerList.addAll(updateBookingAnswerHashMap.values());
                            }
                        }
                    }

                    // Requirement ids are computed from the full question list before it is replaced
                    // by a copy that holds the same elements.
                    checkMandatoryQuestionsAndRequirePhotos();
                    questions = insertUploadImageForQuestion(questions);

                    setForms();
                } finally {
                    pendingForms.decrementAndGet();
                    formsLock.unlock();
                }
            }
        }).start();
    }

    /**
     * Posts to the UI thread: shows a vertical list of the questions through a new adapter that is
     * given this dialog, or hides the list when the form is empty.
     */
    private void setForms() {

        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!questions.isEmpty()) {

                        rvQuestion.setVisibility(View.VISIBLE);
                        rvQuestion.setHasFixedSize(true);
                        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                        rvQuestion.setLayoutManager(layoutManager);
                        rvQuestion.setNestedScrollingEnabled(false);
                        updateBookingQuestionsAdapter = new UpdateBookingQuestionsAdapter(getActivity(), ChangeStatusBookingDetailsDialog.this, questions);
                        rvQuestion.setAdapter(updateBookingQuestionsAdapter);

                    } else {
                        rvQuestion.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Returns a new list holding the same question objects; null or empty input gives an empty
     * list, so questions is never null afterward.
     */
    private ArrayList<UpdateBookingQuestions> insertUploadImageForQuestion(ArrayList<UpdateBookingQuestions> questionsBookingDetails) {

        ArrayList<UpdateBookingQuestions> _questions = new ArrayList<>();
        if (questionsBookingDetails != null && !questionsBookingDetails.isEmpty()) {
            _questions.addAll(questionsBookingDetails);
        }
        return _questions;
    }

    /**
     * Rebuilds both requirement lists from the current questions; a question that is mandatory and
     * needs photos appears in both, and ids are stored as strings, so question 42 is added as
     * "42".
     */
    private void checkMandatoryQuestionsAndRequirePhotos() {

        mandatoryQuestions.clear();
        requirePhotos.clear();
        if (questions != null && !questions.isEmpty()) {
            for (int i = 0; i < questions.size(); i++) {
                UpdateBookingQuestions question = questions.get(i);
                if (question.getMandatory()) {
                    mandatoryQuestions.add(question.getId() + "");
                }
                if (question.getRequire_photos()) {
                    requirePhotos.add(question.getId() + "");
                }
            }
        }

    }

    /**
     * Collects one upload entry per attachment of every question, each tagged with the booking id
     * and question id, and starts UploadImageService with the whole list; nothing starts when
     * there are no attachments. It runs only after a successful server save.
     */
    private void sendQuestionImages() {

        try {
            if (questions != null && !questions.isEmpty()) {

                ArrayList<ImageRequestObjectBookingDetails> imageLists = new ArrayList<>();
                for (int i = 0; i < questions.size(); i++) {
                    UpdateBookingQuestions question = questions.get(i);
                    if (question != null && question.getAnswer_attachment() != null && !question.getAnswer_attachment().isEmpty()) {
                        for (int k = 0; k < question.getAnswer_attachment().size(); k++) {
                            ImageRequestObjectBookingDetails imageRequestObjectBookingDetails = new ImageRequestObjectBookingDetails();
                            imageRequestObjectBookingDetails.setBookingId(String.valueOf(booking.getId()));
                            imageRequestObjectBookingDetails.setQuestion_id(String.valueOf(question.getId()));
                            imageRequestObjectBookingDetails.setImageFile(question.getAnswer_attachment().get(k).getCompressed_file());
                            imageLists.add(imageRequestObjectBookingDetails);
                        }
                    }
                }
                if (!imageLists.isEmpty()) {
                    Intent uploadImages = new Intent(MainApplication.sLastActivity, UploadImageService.class);
                    uploadImages.putExtra("imgList", imageLists);
                    // Every entry carries this booking's id, so the first entry's id stands for
                    // the whole batch.
                    uploadImages.putExtra("bookingID", Utils.ParseInteger(imageLists.get(0).getBookingId()));
                    uploadImages.putExtra("UploadImageLocation", 10);
                    MainApplication.sLastActivity.startService(uploadImages);

                }
            }
        } catch (Exception e) {
            if (generalCallback != null) {
                generalCallback.onFailed();
            }
            e.printStackTrace();
        }
    }

    /**
     * Prepares the selected status, the call out or cancellation fee, the follow-up date and the answers
     * and sends them to the server.
     */
    private void sendBookingStatus() {

        try {
            Utils.hideMyKeyboard(et_why);

            // Confirm is hidden and disabled while the request runs so it cannot be sent twice;
            // the UI callback restores it.
            progress_bar.setVisibility(View.VISIBLE);
            tv_confirm.setVisibility(View.GONE);
            tv_confirm.setEnabled(false);
            tv_confirm.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_d6));

            // Re-reads the selection from the list; with no row checked the position is -1,
            // indexing throws, and the outer catch reports onFailed.
            bookingStatus = values[lv_status.getCheckedItemPosition()];

            // Fees default to 0 and take the logged-in user's configured fee only when the fee
            // switch is on: failed uses the call-out fee and cancelled the cancellation fee.
            double callOutFee = 0, cancellation_fee = 0;
            if (swt_fee.isChecked() && MainApplication.getLoginUser() != null) {
                if (bookingStatus.getBookingStatus().equalsIgnoreCase(getResources().getString(R.string.status_tabs_failed))) {

                    callOutFee = MainApplication.getLoginUser().getCallOutFee();
                } else if (bookingStatus.getBookingStatus().equalsIgnoreCase(getResources().getString(R.string.booking_stauts_captial_letters_cancelled))) {

                    cancellation_fee = MainApplication.getLoginUser().getCancellation_fee();
                }
            }

            // The follow-up flag is 1 only for on hold or quoted with the follow switch on;
            // otherwise the flag stays 0 and the date stays empty.
            int isToFollow = 0;
            String toFollowDate = "";
            if ((bookingStatus.getBookingStatus().equalsIgnoreCase(getResources().getString(R.string.statustabs_onhold))
                    || bookingStatus.getBookingStatus().equalsIgnoreCase(getResources().getString(R.string.statustabs_quoted)))
                    && swt_is_to_follow.isChecked()) {
                isToFollow = 1;
                toFollowDate = Utils.sdfDateTimeToSend.format(toFollowCal.getTime());
            }

            // Widget values are read here on the UI thread and copied into effectively final
            // locals for the worker thread.
            String why = et_why.getText().toString();
            double finalCallOutFee = callOutFee;
            double finalCancellation_fee = cancellation_fee;
            int finalIsToFollow = isToFollow;
            String finalToFollowDate = toFollowDate;
            new Thread(new Runnable() {
                @Override
                public void run() {

                    FormBody.Builder bodyBuilder = new FormBody.Builder();

                    // The form always carries the booking id, the status id and the reason; fee
                    // and follow-up fields are added only for the statuses that use them. Doubles
                    // become text such as 50.0, so a call-out fee of 50 is sent as 50.0.
                    bodyBuilder.add("booking_id", booking.getId() + "");
                    bodyBuilder.add("bookingStatus", bookingStatus.getBookingStatusId() + "");
                    bodyBuilder.add("why", why + "");

                    if (bookingStatus.getBookingStatus().equalsIgnoreCase(getResources().getString(R.string.status_tabs_failed))) {

                        bodyBuilder.add("call_out_fee", finalCallOutFee + "");
                    }

                    if (bookingStatus.getBookingStatus().equalsIgnoreCase(getResources().getString(R.string.booking_stauts_captial_letters_cancelled))) {
                        bodyBuilder.add("cancellation_fee", finalCancellation_fee + "");
                    }

                    // For on hold and quoted both follow-up fields are always sent; with the
                    // switch off they go as is_to_follow 0 and an empty date.
                    if (bookingStatus.getBookingStatus().equalsIgnoreCase(getResources().getString(R.string.statustabs_onhold))
                            || bookingStatus.getBookingStatus().equalsIgnoreCase(getResources().getString(R.string.statustabs_quoted))) {
                        bodyBuilder.add("is_to_follow", finalIsToFollow + "");
                        bodyBuilder.add("to_follow", finalToFollowDate + "");
                    }

                    // Answers are serialized by Utils.getAnswersToSave from
                    // updateBookingAnswerList, and the request itself runs on this worker thread.
                    bodyBuilder.add("answers", Utils.getAnswersToSave(updateBookingAnswerList) + "");
                    SaveBookingOFResponse saveBookingOFResponse = RequestWrapper.sendBookingStatus(bodyBuilder);


                    // The reply is handled only while an activity is current; confirm is restored
                    // before the outcome is checked.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    progress_bar.setVisibility(View.GONE);
                                    tv_confirm.setVisibility(View.VISIBLE);
                                    tv_confirm.setEnabled(true);
                                    tv_confirm.setTextColor(color);
                                    if (saveBookingOFResponse != null) {

                                        SaveBookingOFResponse.Result result = saveBookingOFResponse.getResult();
                                        // Success stores any bookings returned by the server,
                                        // starts the question image upload, reloads the booking
                                        // from the database so the host is refreshed with saved
                                        // data, and shows a confirmation.
                                        if (saveBookingOFResponse.getIsSuccess() != null && saveBookingOFResponse.getIsSuccess()) {

                                            if (result != null) {
                                                ArrayList<Booking> bookingsList = result.getBookings();
                                                if (bookingsList != null && bookingsList.size() > 0) {

                                                    Booking.saveBookings(bookingsList);
                                                }
                                            }

                                            sendQuestionImages();

                                            booking = Booking.getByID(booking.getId());

                                            try {

                                                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainApplication.sLastActivity);
                                                builder.setTitle(R.string.Success);
                                                builder.setMessage(R.string.saved_booking);
                                                builder.setPositiveButton(R.string.Ok,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog,
                                                                                int which) {

                                                                // OK closes both dialogs and refreshes the host;
                                                                // only when the booking was awaiting update does it
                                                                // report onSuccess and stop that booking's alarm and
                                                                // notification, and for any other opening status
                                                                // generalCallback is not called.
                                                                dialog.dismiss();
                                                                dismissAllowingStateLoss();
                                                                if (actionsCallBack != null)
                                                                    actionsCallBack.refreshBooking(booking);

                                                                if (previousStatus.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_awaiting_update))) {
                                                                    if (generalCallback != null) {
                                                                        generalCallback.onSuccess();
                                                                        if (MainApplication.sLastActivity != null && booking != null) {
                                                                            AwaitingUpdateBookingAlarmReceiver.stopAlarmAndNotification(MainApplication.sLastActivity, booking.getId());
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        });
                                                androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                                                alertDialog.show();
                                            } catch (Exception e) {

                                                if (generalCallback != null) {
                                                    generalCallback.onFailed();
                                                }
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                e.printStackTrace();
                                            }
                                        } else {

                                            BookingService.deleteServicesByFlagAndBookingID(booking.getId()); // if status is unsuccessful remove the services in DB
                                            if (saveBookingOFResponse.getMsgObject() != null) {
                                                // Server errors arrive as a JSON object; each key
                                                // becomes one line, so {"why":"required"} is shown
                                                // as -why:required followed by a newline.
                                                StringBuilder msg = new StringBuilder();
                                                JSONObject jObject = saveBookingOFResponse.getMsgObject();

                                                Iterator<String> keys = jObject.keys();
                                                try {
                                                    while (keys.hasNext()) {
                                                        String key = keys.next();
                                                        String val = jObject.getString(key);
                                                        msg.append("-" + key + ":").append(val + "\n");
                                                    }
                                                } catch (Exception e) {
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                    e.printStackTrace();
                                                }

                                                try {

                                                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainApplication.sLastActivity);
                                                    builder.setTitle(R.string.Unsuccessful);
                                                    builder.setMessage(msg);
                                                    builder.setPositiveButton(R.string.Ok,
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog,
                                                                                    int which) {

                                                                    dialog.dismiss();
                                                                    // onFailed is reported only when the booking was
                                                                    // awaiting update, mirroring the success path.
                                                                    if (generalCallback != null && previousStatus.equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_awaiting_update))) {

                                                                        generalCallback.onFailed();
                                                                    }
                                                                }
                                                            });
                                                    androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                                                    alertDialog.show();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            }
                                        }
                                    } else if (generalCallback != null) {
                                        generalCallback.onFailed();
                                    }
                                } catch (Exception e) {

                                    if (generalCallback != null) {
                                        generalCallback.onFailed();
                                    }
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception e) {
            if (generalCallback != null) {
                generalCallback.onFailed();
            }
            e.printStackTrace();
        }
    }

    /**
     * Applies the change to the local booking instead of the server: it sets status, reason, fees
     * and follow-up, flags the booking as unsynced with a pending status change, stores answers
     * and image paths, and updates the row. It then shows the offline-mode dialog, whose OK
     * handling matches the online success path.
     */
    private void saveChangeStatusOffline() {

        try {
            Utils.hideMyKeyboard(et_why);

            progress_bar.setVisibility(View.VISIBLE);
            tv_confirm.setVisibility(View.GONE);
            tv_confirm.setEnabled(false);
            tv_confirm.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_d6));

            // As in sendBookingStatus, the selection is re-read from the list and a fee applies
            // only with the fee switch on.
            bookingStatus = values[lv_status.getCheckedItemPosition()];
            double callOutFee = 0, cancellation_fee = 0;
            if (swt_fee.isChecked() && MainApplication.getLoginUser() != null) {
                if (bookingStatus.getBookingStatus().equalsIgnoreCase(getResources().getString(R.string.status_tabs_failed))) {

                    callOutFee = MainApplication.getLoginUser().getCallOutFee();
                } else if (bookingStatus.getBookingStatus().equalsIgnoreCase(getResources().getString(R.string.booking_stauts_captial_letters_cancelled))) {

                    cancellation_fee = MainApplication.getLoginUser().getCancellation_fee();
                }
            }

            // Unlike the online path, the follow-up flag is kept as a boolean and stored on the
            // booking.
            boolean isToFollow = (bookingStatus.getBookingStatus().equalsIgnoreCase(getResources().getString(R.string.statustabs_onhold))
                    || bookingStatus.getBookingStatus().equalsIgnoreCase(getResources().getString(R.string.statustabs_quoted)))
                    && swt_is_to_follow.isChecked();

            String why = et_why.getText().toString();
            double finalCallOutFee = callOutFee;
            double finalCancellation_fee = cancellation_fee;
            boolean finalIsToFollow = isToFollow;

            booking.setStatus(bookingStatus.getBookingStatus());
            booking.setWhy(why);

            // Only one fee is kept: failed sets the call-out fee and clears the cancellation fee,
            // cancelled does the reverse, and other statuses leave both as they were.
            if (bookingStatus.getBookingStatus().equalsIgnoreCase(getResources().getString(R.string.status_tabs_failed))) {

                booking.setCall_out_fee(finalCallOutFee);
                booking.setCancellation_fee(0);
            }

            if (bookingStatus.getBookingStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_cancelled))) {
                booking.setCancellation_fee(finalCancellation_fee);
                booking.setCall_out_fee(0);
            }

            if (bookingStatus.getBookingStatus().equalsIgnoreCase(getResources().getString(R.string.statustabs_onhold))
                    || bookingStatus.getBookingStatus().equalsIgnoreCase(getResources().getString(R.string.statustabs_quoted))) {
                // The follow-up date is stored for on hold and quoted even with the switch off, in
                // which case is_to_follow is false and the date is the reset current time.
                booking.setTo_follow(toFollowCal.getTime());
                booking.setIs_to_follow(finalIsToFollow);
            }

            // These two flags mark the booking as changed locally and not yet synced.
            booking.setSyncStatus(false);
            booking.setChange_status(true);

            // Service tax grouping runs only while offline; this method is also reached while
            // online through the add-visit failure path, where the grouping is skipped.
            if (!MainApplication.isConnected) {
                EditServiceActivity.groupTax(booking, booking.getId());
            }
            // Answers and image paths are written before the booking row is updated.
            saveAnswerOffline();

            Booking.updateBooking(booking);

            // Confirm is restored here, or in the catch below when saving fails.
            progress_bar.setVisibility(View.GONE);
            tv_confirm.setVisibility(View.VISIBLE);
            tv_confirm.setEnabled(true);
            tv_confirm.setTextColor(color);
        } catch (Exception e) {
            try {
                if (generalCallback != null) {
                    generalCallback.onFailed();
                }
                e.printStackTrace();
            } catch (Exception e1) {
                if (generalCallback != null) {
                    generalCallback.onFailed();
                }
                e1.printStackTrace();
                return;
            }
            progress_bar.setVisibility(View.GONE);
            tv_confirm.setVisibility(View.VISIBLE);
            tv_confirm.setEnabled(true);
            tv_confirm.setTextColor(color);
            return;
        }

        // the offline dialog is shown only when saving the change succeeded
        try {

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainApplication.sLastActivity);
            builder.setTitle(MainApplication.sLastActivity.getString(R.string.Offline_mode_title));
            builder.setMessage(MainApplication.sLastActivity.getString(R.string.Offline_mode));
            builder.setPositiveButton(MainApplication.sLastActivity.getString(R.string.Ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {

                            try {
                                dialog.dismiss();
                                // OK handling matches the online success path: close both dialogs,
                                // refresh the host, and for an awaiting-update booking report
                                // onSuccess and stop its alarm.
                                dismissAllowingStateLoss();

                                if (actionsCallBack != null)
                                    actionsCallBack.refreshBooking(booking);

                                if (previousStatus.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_awaiting_update))) {
                                    if (generalCallback != null) {
                                        generalCallback.onSuccess();
                                        if (MainApplication.sLastActivity != null && booking != null) {
                                            AwaitingUpdateBookingAlarmReceiver.stopAlarmAndNotification(MainApplication.sLastActivity, booking.getId());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                if (generalCallback != null) {
                                    generalCallback.onFailed();
                                }
                                e.printStackTrace();
                            }
                        }
                    });
            androidx.appcompat.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            if (generalCallback != null) {
                generalCallback.onFailed();
            }
            e.printStackTrace();
        }
    }

    /**
     * Replaces all stored answers for this booking with fresh copies of updateBookingAnswerList,
     * then stores the question image paths. Nothing is written when no question adapter was
     * created or there are no answers.
     */
    private void saveAnswerOffline() {

        try {
            if (updateBookingQuestionsAdapter != null && updateBookingAnswerList != null && !updateBookingAnswerList.isEmpty()) {
                // Deleting first means repeated offline saves do not pile up duplicate answers for
                // the booking.
                UpdateBookingAnswer.delete(booking.getId());
                for (int i = 0; i < updateBookingAnswerList.size(); i++) {
                    UpdateBookingAnswer updateBookingAnswer = new UpdateBookingAnswer();
                    // Ids come from the current time plus the answer's index, masked to the low
                    // 28 bits, a non-negative value that fits in an int; 0x12345678 would keep 0x2345678.
                    updateBookingAnswer.setId((int) ((System.currentTimeMillis() + i) & 0xFFFFFFFL));
                    updateBookingAnswer.setAnswers(updateBookingAnswerList.get(i).getAnswers());
                    updateBookingAnswer.setBooking(booking);
                    updateBookingAnswer.setQuestion_id(updateBookingAnswerList.get(i).getQuestion_id());
                    updateBookingAnswer.setQuestion_type(updateBookingAnswerList.get(i).getQuestion_type());
                    updateBookingAnswer.save();
                }
                // Image paths are stored only on this branch, so with no answers the attachments
                // are not saved.
                saveImagesAnswerOffline(questions);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    /**
     * Adds one ImageOffline row per attachment with its compressed file path, booking id and
     * question id; existing rows are not removed first.
     */
    private void saveImagesAnswerOffline(ArrayList<UpdateBookingQuestions> questions) {

        if (questions != null && !questions.isEmpty()) {
            for (int i = 0; i < questions.size(); i++) {
                UpdateBookingQuestions question = questions.get(i);
                if (question != null && question.getAnswer_attachment() != null && !question.getAnswer_attachment().isEmpty()) {

                    for (int k = 0; k < question.getAnswer_attachment().size(); k++) {

                        ImageOffline imageOffline = new ImageOffline();
                        imageOffline.setImagePath(question.getAnswer_attachment().get(k).getCompressed_file());
                        imageOffline.setBooking(booking.getId());
                        imageOffline.setQuestion_id(question.getId());
                        imageOffline.save();
                    }
                }
            }
        }
    }


    /**
     * Schedule refresh callbacks from the interface take no action in this dialog.
     */
    @Override
    public void refreshSchedule(Booking booking) {

    }

    @Override
    public void refreshSchedule(BookingMultipleDays bookingMultipleDays, Booking booking, boolean isDelete) {

    }


    /**
     * Adds images returned for a question to that question's attachments and redraws the form. A
     * list of images takes priority over a single file path, and a result without a question id is
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("sssss", "onActivityResult: " + requestCode + "****" + resultCode);
        if (requestCode == UPDATE_BOOKING_QUESTION_IMAGES_REQUEST_CODE) {

            if (data != null) {

                int questionId = data.getIntExtra("QuestionsId", 0);
                // Position defaults to -1 when missing; questions.get(-1) then throws
                // IndexOutOfBoundsException, which is caught so the result is dropped.
                int questionPosition = data.getIntExtra("QuestionsPosition", -1);

                String file_path = data.getStringExtra("file_path_arg");
                ArrayList<String> imagesList = data.getStringArrayListExtra("images");
                if (questionId != 0) {

                    try {

                        if (questions != null && !questions.isEmpty()) {
                            UpdateBookingQuestions question = questions.get(questionPosition);
                            if (question != null) {

                                ArrayList<AnswerAttachment> answerAttachmentArrayList = new ArrayList<>();
                                if (imagesList != null && imagesList.size() > 0) {
                                    for (int i = 0; i < imagesList.size(); i++) {

                                        AnswerAttachment answerAttachment = new AnswerAttachment();
                                        answerAttachment.setCompressed_file(imagesList.get(i));
                                        // Each attachment is tagged with the question id as its
                                        // answer id.
                                        answerAttachment.setAnswer_id(questionId);
                                        answerAttachmentArrayList.add(answerAttachment);
                                    }
                                    // New attachments are appended, so images from earlier picks
                                    // are kept.
                                    question.getAnswer_attachment().addAll(answerAttachmentArrayList);
                                } else {
                                    if (file_path != null && file_path.length() > 0) {

                                        AnswerAttachment answerAttachment = new AnswerAttachment();
                                        answerAttachment.setCompressed_file(file_path);
                                        answerAttachment.setAnswer_id(questionId);
                                        answerAttachmentArrayList.add(answerAttachment);
                                        question.getAnswer_attachment().addAll(answerAttachmentArrayList);
                                    }
                                }
                                if (updateBookingQuestionsAdapter != null) {

                                    updateBookingQuestionsAdapter.notifyDataSetChanged();
                                }

                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        // The superclass is called for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when getFutureVisitsByDateTime returns at least one visit for the booking; in progress
     * is allowed only then.
     */
    private boolean checkHaveFutureVisits() {

        return !BookingMultipleDays.getFutureVisitsByDateTime(booking.getId()).isEmpty();
    }

    /**
     * Returns true when getFutureDatesForCompletedVisitIsDeclinedOrAttended finds nothing for this
     * booking; completed is then checked only for site attendance.
     */
    private boolean checkFutureVisitIsDeclinedOrAttended() {
        return BookingMultipleDays.getFutureDatesForCompletedVisitIsDeclinedOrAttended(booking.getId()).isEmpty();
    }

    /**
     * True when getAttendantVisitTodayProcess reports an attended visit for the booking; completed
     * requires it when no future visits block it.
     */
    private boolean checkHaveAttendantVisit() {
        return BookingMultipleDays.getAttendantVisitTodayProcess(booking.getId());
    }

    /**
     * Validates a move to completed. If checkFutureVisitIsDeclinedOrAttended returns false,
     * confirm is disabled and a modal offers to switch to in progress or to pick another status;
     * otherwise completed is allowed only when the booking has an attended visit.
     */
    private void checkValidationForCompletedStatus() {

        ll_fee.setVisibility(View.GONE);
        ll_to_follow.setVisibility(View.GONE);
        tv_add_schedule_visit.setVisibility(View.GONE);
        if (!checkFutureVisitIsDeclinedOrAttended()) {
            tv_confirm.setEnabled(false);
            tv_confirm.setTextColor(ColorUtils.setAlphaComponent(color, 50));
            tv_status_error.setVisibility(View.VISIBLE);
            tv_status_error.setText(R.string.completed_status_change_error);

            try {
                // The modal ignores back presses and outside taps, so one of its buttons must be
                // used to leave it.
                final Dialog dialog = new Dialog(MainApplication.sLastActivity);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                if (dialog.getWindow() != null)
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.completed_status_with_future_visit);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                TextView tvSaveAsInProgress = (TextView) dialog.findViewById(R.id.tvSaveAsInProgress);
                TextView tvNoSaveCompleteStatus = (TextView) dialog.findViewById(R.id.tvNoSaveCompleteStatus);
                // The remove-future-visit option is hidden here, although its click handler below
                // is still set.
                tvNoSaveCompleteStatus.setVisibility(View.GONE);
                TextView tvCancelSelectAnotherStatus = (TextView) dialog.findViewById(R.id.tvCancelSelectAnotherStatus);

                tvSaveAsInProgress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        try {
                            // Switches to the in-progress entry found by getBookingStatus, reruns
                            // the in-progress checks and form load, then checks that row so the
                            // save methods read it from the list.
                            bookingStatus = values[inProgressPosition];
                            til_why.setHint(getString(R.string.why) + " " + Utils.capitalizeEachWord(bookingStatus.toString() + "?"));
                            ll_why_status.setVisibility(View.VISIBLE);
                            setSelectedStatusExtraInfo(bookingStatus);
                            lv_status.setItemChecked(inProgressPosition, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                });

                tvNoSaveCompleteStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Needs more than one visit on the booking; each listed visit is checked
                        // against the other visits of the same service and clone.
                        if (booking != null && booking.getBookingMultipleDays().size() > 1) {
                            String serviceName = "";
                            // stays false unless every checked visit's service has other visits left
                            boolean canDelete = false;
                            List<BookingMultipleDays> futureList = BookingMultipleDays.getFutureDatesForCompletedVisitIsDeclinedOrAttended(booking.getId());
                            for (BookingMultipleDays bookingMultipleDays : futureList) {
                                try {
                                    List<BookingMultipleDays> multipleDays = BookingMultipleDays.getMultipleDaysForService(booking.getId(),
                                            bookingMultipleDays.getService_id(), bookingMultipleDays.getClone());
                                    if (multipleDays != null && multipleDays.size() > 1) {
                                        canDelete = true;
                                        continue;
                                    }
                                    canDelete = false;
                                    BookingService bookingService = BookingService.getServiceByServiceIDAndClone(booking.getId(), bookingMultipleDays.getService_id(), bookingMultipleDays.getClone());
                                    if (bookingService != null)
                                        serviceName = bookingService.getService_name();

                                    break;

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (!canDelete) {
                                String msg = getString(R.string.cannot_delete_service_future_visit);
                                // When a blocking service is named, every occurrence of the word
                                // service in the message becomes the quoted name followed by
                                // service, so for a service named Grout it reads "Grout" service.
                                MsgWrapper.MsgShowValidationDialog(!serviceName.equalsIgnoreCase("") ? getString(R.string.cannot_delete_service_future_visit).replace("service", "\"" + serviceName + "\" service") : msg);
                            } else {

                                tv_status_error.setVisibility(View.GONE);
                                tv_confirm.setEnabled(true);
                                tv_confirm.setTextColor(color);

                                dialog.dismiss();
                            }
                        } else {
                            MsgWrapper.MsgShowValidationDialog(getString(R.string.cannot_delete_visit));
                        }
                    }
                });
                // Clears the extra rows and the question list and unchecks the status list;
                // confirm stays disabled until another status is picked.
                tvCancelSelectAnotherStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ll_fee.setVisibility(View.GONE);
                        ll_to_follow.setVisibility(View.GONE);
                        tv_status_error.setVisibility(View.GONE);
                        tv_add_schedule_visit.setVisibility(View.GONE);
                        tv_status_error.setVisibility(View.GONE);
                        rvQuestion.setVisibility(View.GONE);
                        // Setting position -1 as checked clears the previously checked row in
                        // single-choice mode.
                        lv_status.setItemChecked(-1, true);
                        dialog.dismiss();
                    }
                });
                // Shown only while an activity is current.
                if (MainApplication.sLastActivity != null)
                    dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            // With no blocking future visits, completed still requires an attended visit; without
            // one, confirm is disabled with the no-site-attendance error.
            if (!checkHaveAttendantVisit()) {

                tv_confirm.setEnabled(false);
                tv_confirm.setTextColor(ColorUtils.setAlphaComponent(color, 50));
                tv_status_error.setVisibility(View.VISIBLE);
                tv_status_error.setText(R.string.completed_status_change_error_NO_Site_Attendance);
            } else {
                tv_add_schedule_visit.setVisibility(View.GONE);
                tv_status_error.setVisibility(View.GONE);
            }
        }
    }
}
