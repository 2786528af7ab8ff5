/*
 * A dialog fragment in which a contractor reports that they will no longer attend a scheduled
 * visit. It first loads the cancellation policy on a background thread and shows it in a WebView.
 * The confirm button then moves to a reason form, and submitting marks the visit with job status
 * 7, is_visited 0 and the typed reason. When online, editVisit sends the changed visit and, once
 * that succeeds, posts the job status with the last known location. When offline, the status and
 * both records are saved locally. All steps read the fields filled by setData, so getInstance must
 * run before the dialog is shown.
 */
package au.jallemex.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.CancellationPolicy;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.bookingDetails.AddEditScheduledVisitResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.interfaces.GeneralCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.nlopez.smartlocation.SmartLocation;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.TimeZone;

import okhttp3.FormBody;

import org.json.JSONArray;

/**
 * Views are looked up in onCreateDialog and the booking data comes from setData. Nothing is
 * written to a Bundle or to fragment arguments, so these fields exist only on the instance built
 * by getInstance.
 */
public class TodayProcessNotAttendingDialog extends DialogFragment {
    private Activity activity;
    private ViewGroup rl_confirm;
    private TextView tv_confirm;
    private BookingMultipleDays bookingMultipleDays;
    /**
     * Loaded by id from the visit's booking through Booking.getByID. For a base visit,
     * sendNotAttending edits this record and saves it.
     */
    private Booking booking;
    private TextView tv_title;
    private ViewGroup rl_cancellation;
    private WebView webView;
    private ProgressBar progress_bar;
    private ProgressBar pb_submit;
    private ScrollView sv_tell_why;
    private EditText ed_why;
    private TextView tv_char_num;
    /**
     * May be null; every call site checks it before calling onSuccess or onFailed.
     */
    private GeneralCallback generalCallback;

    /**
     * The activity passed here is later used to build the Dialog and to inflate its layout, so it
     * must not be null.
     */
    public static TodayProcessNotAttendingDialog getInstance(Activity activity, BookingMultipleDays bookingMultipleDays, GeneralCallback generalCallback) {
        TodayProcessNotAttendingDialog dialog = new TodayProcessNotAttendingDialog();
        dialog.setData(activity, bookingMultipleDays, generalCallback);
        return dialog;
    }

    public void setData(Activity activity, BookingMultipleDays bookingMultipleDays, GeneralCallback generalCallback) {
        this.activity = activity;
        this.bookingMultipleDays = bookingMultipleDays;
        this.generalCallback = generalCallback;
        // bookingMultipleDays and its getBooking() must both be non-null here, or this line throws
        // before the dialog exists.
        this.booking = Booking.getByID(bookingMultipleDays.getBooking().getId());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the dialog first opens, even though the reason form
        // contains an EditText.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // A transparent window background leaves only the inflated layout's own background visible
        // around the content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        // The content is placed on the dialog window in onCreateDialog, so the view returned here
        // adds nothing of its own.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Built from the stored activity rather than the fragment's context, which is why setData
        // has to have run first.
        Dialog dialog = new Dialog(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view1 = inflater.inflate(R.layout.dialog_today_process_not_attending, null);

        rl_confirm = view1.findViewById(R.id.rl_confirm);
        tv_confirm = view1.findViewById(R.id.tv_confirm);
        tv_title = view1.findViewById(R.id.tv_title);
        ImageView iv_close = view1.findViewById(R.id.iv_close);

        rl_cancellation = view1.findViewById(R.id.rl_cancellation);
        webView = view1.findViewById(R.id.webView);
        progress_bar = view1.findViewById(R.id.progress_bar);

        pb_submit = view1.findViewById(R.id.pb_submit);
        sv_tell_why = view1.findViewById(R.id.sv_tell_why);
        ed_why = view1.findViewById(R.id.ed_why);
        tv_char_num = view1.findViewById(R.id.tv_char_num);


        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The confirm button has two roles, chosen by its current label. With the i_understand
        // text it switches to the reason step; with the submit text it sends the reason.
        // nextToSubmit changes the label, and any exception is recorded to Crashlytics and
        // swallowed.
        rl_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (tv_confirm.getText().toString().equalsIgnoreCase(getString(R.string.i_understand))) {
                        nextToSubmit();
                    } else if (tv_confirm.getText().toString().equalsIgnoreCase(getString(R.string.submit))) {
                        sendNotAttending(bookingMultipleDays, ed_why.getText().toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        // When online, this fetches the policy on a background thread. When offline, it calls
        // nextToSubmit at once, so the policy step is skipped.
        getCancellationPolicy();


        ed_why.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // the reason must have at least 8 non-blank characters before it can be submitted
                if (s.toString().trim().length() < 8) {
                    rl_confirm.setEnabled(false);
                } else {
                    rl_confirm.setEnabled(true);
                }
                // The counter shows the raw length, spaces included, while the check above uses
                // the trimmed length. For example, "  abc  " shows "7 / 200" but trims to 3, so
                // the button stays disabled.
                String charsState = s.length() + " / 200";
                tv_char_num.setText(charsState);
            }
        });

        // Tapping outside the dialog cancels it without submitting anything.
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            // Android requires requestFeature to be called before any content is set, which is why
            // this comes before setContentView below.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }


        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view1);

        // Fills the screen width, while the height follows the content of whichever step is
        // visible.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    private void getCancellationPolicy() {
        // MainApplication.isConnected alone decides between the online policy fetch and going
        // straight to the reason form.
        if (MainApplication.isConnected) {
            progress_bar.setVisibility(View.VISIBLE);
            tv_title.setText(getString(R.string.cancellation_policy));


            WebSettings webSettings = webView.getSettings();
            webSettings.setDefaultFontSize(15);
            webSettings.setJavaScriptEnabled(true);

            // The request runs off the main thread. Its result is applied through
            // MainApplication.sLastActivity.runOnUiThread, because the views may only be changed
            // on the UI thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CancellationPolicy cancellationPolicy = RequestWrapper.getCancellationPolicy(MainApplication.getLoginUser().getAccess_token());

                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The confirm button is shown whatever the response, so the user
                                // can move on even after a server error.
                                rl_confirm.setVisibility(View.VISIBLE);
                                // A null response shows the server error message. A non-null
                                // response with null policy text loads nothing, but the spinner is
                                // still hidden. Empty text shows "No Cancellation Policy".
                                if (cancellationPolicy != null) {
                                    if (cancellationPolicy.getCancelation_policy() != null) {
                                        String html;
                                        if (!cancellationPolicy.getCancelation_policy().equalsIgnoreCase("")) {
                                            html = "<html><body style=\"background-color:#ffffff; color: " + "#696d6e;" + "\">" + cancellationPolicy.getCancelation_policy() + "</body></html>";
                                        } else {
                                            html = "<html><body style=\"background-color:#ffffff; color: " + "#696d6e;" + "\">" + "No Cancellation Policy" + "</body></html>";
                                        }

                                        // The HTML is passed to loadData as base64 so that
                                        // characters such as # in the inline style are not read as
                                        // URL syntax. UTF-8 is always available, so the catch only
                                        // satisfies the checked exception.
                                        byte[] postData = new byte[0];
                                        try {
                                            postData = html.getBytes("UTF-8");
                                            String base64 = Base64.encodeToString(postData, Base64.DEFAULT);
                                            webView.loadData(base64, "text/html; charset=utf-8", "base64");
                                        } catch (UnsupportedEncodingException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                } else {
                                    MsgWrapper.MsgServerErrors();
                                }
                                progress_bar.setVisibility(View.GONE);
                            }
                        });

                    } catch (Exception e) {
                        // Any failure in the fetch or in posting to the UI thread is recorded to
                        // Crashlytics.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }

                }
            });
            thread.start();
        } else {
            nextToSubmit();
        }
    }

    /**
     * Hides the policy panel and shows the reason form. The new submit label is what the confirm
     * handler checks, and the counter is reset. The button stays disabled until the text watcher
     * sees at least 8 trimmed characters.
     */
    private void nextToSubmit() {
        rl_cancellation.setVisibility(View.GONE);
        sv_tell_why.setVisibility(View.VISIBLE);
        rl_confirm.setVisibility(View.VISIBLE);
        tv_confirm.setText(getString(R.string.submit));
        tv_char_num.setText(R.string.zero_char_200);
        tv_title.setText(getString(R.string.tell_us_why));
        rl_confirm.setEnabled(false);
    }

    private void sendNotAttending(BookingMultipleDays bookingMultipleDays, String why) {

        // A null visit does nothing, leaving the button and spinner untouched.
        if (bookingMultipleDays != null) {
            try {
                // Disables the submit control and shows the ring progress so it cannot be tapped
                // twice while the request or the local save runs.
                changeSubmitButtonState(false);
                MsgWrapper.showRingProgress(pb_submit, tv_confirm);

                // A base visit also stamps status 7, is_visited 0 and the reason on the loaded
                // booking. Any other visit only changes the visit object.
                if (bookingMultipleDays.is_base()) {
                    booking.setScheduled_visit_job_status(7);
                    booking.setIs_visited(0);
                    booking.setJob_extra_comments(why);

                    bookingMultipleDays.setScheduled_visit_job_status(7);
                    bookingMultipleDays.setIs_visited(0);
                    bookingMultipleDays.setExtra_comments(why);

                } else {
                    bookingMultipleDays.setScheduled_visit_job_status(7);
                    bookingMultipleDays.setIs_visited(0);
                    bookingMultipleDays.setExtra_comments(why);
                }

                // Online, editVisit sends these values and handles the result on its own threads.
                // Offline, the change is stored locally below.
                if (MainApplication.isConnected) {

                    editVisit(bookingMultipleDays, why);

                } else {


                    // The last known location from SmartLocation is used if there is one;
                    // otherwise 0.0, 0.0 is stored as the coordinates.
                    Location locationLastLocation = SmartLocation.with(MainApplication.sLastActivity).location().getLastLocation();
                    if (locationLastLocation != null) {
                        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(7, bookingMultipleDays.is_base(),
                                bookingMultipleDays.getId(), booking.getId(), new Date(), locationLastLocation.getLatitude(),
                                locationLastLocation.getLongitude(), null, null, 1);
                    } else {
                        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(7, bookingMultipleDays.is_base(),
                                bookingMultipleDays.getId(), booking.getId(), new Date(), 0.0, 0.0, null, null, 1);
                    }


                    // The booking's sync status is set to false before the visit is created or
                    // updated and the booking is saved.
                    booking.setSyncStatus(false);
                    BookingMultipleDays.createOrupdateDate(bookingMultipleDays);
                    booking.updateBooking();

                    try {
                        // A non-cancelable alert tells the user the change was saved in offline
                        // mode. Its OK button hides the keyboard, reports the booking id to the
                        // callback and dismisses this dialog.
                        new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(MainApplication.sLastActivity.getString(R.string.Offline_mode_title))
                                .setMessage(MainApplication.sLastActivity.getString(R.string.Offline_mode_booking))
                                .setCancelable(false)
                                .setPositiveButton(MainApplication.sLastActivity.getString(R.string.ok_), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Utils.hideMyKeyboard(tv_title);
                                        if (generalCallback != null) {
                                            generalCallback.onSuccess(booking.getId());
                                        }
                                        dismiss();
                                    }
                                }).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the keyboard for the given view and opens ContractorDashBoardNew, using
     * MainApplication.sLastActivity as the intent's context.
     */
    void backToDashboard(View view) {
        Utils.hideMyKeyboard(view);
        Intent mIntent = new Intent(MainApplication.sLastActivity, ContractorDashBoardNew.class);
        startActivity(mIntent);
    }

    /**
     * Runs the whole edit request on a new thread. A successful response starts a second request
     * that posts job status 7. Every failure path restores the submit button through the UI
     * thread.
     */
    private void editVisit(BookingMultipleDays bookingMultipleDays, String why) {

        final Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Date start = bookingMultipleDays.getDateStart();
                    Date end = bookingMultipleDays.getDateEnd();

                    // By default, the start and end instants are formatted with the Utils send
                    // formatters.
                    String start_date = Utils.sdfDateToSend.format(start);
                    String start_time = Utils.sdfTimeSecToSend.format(start);
                    String end_date = Utils.sdfDateToSend.format(end);
                    String end_time = Utils.sdfTimeSecToSend.format(end);

                    Log.i("sssssssss", "addVisit: start_date " + start_date + "      " + start_time);
                    Log.i("sssssssss", "addVisit: end_date " + end_date + "      " + end_time);

                    // For a virtual business type, the dates and times are formatted again in the
                    // booking's own timezone, so the same instant goes out as the booking's local
                    // date and time.
                    if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {

                        // setTimeZone changes the shared Utils formatters themselves, so they keep
                        // this zone for any later caller until it is set again.
                        Utils.sdfDateToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                        Utils.sdfTimeSecToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));


                        start_date = Utils.sdfDateToSendLocal.format(start);
                        start_time = Utils.sdfTimeSecToSendLocal.format(start);
                        end_date = Utils.sdfDateToSendLocal.format(end);
                        end_time = Utils.sdfTimeSecToSendLocal.format(end);


                        Log.i("sssssssss", "addVisit:converted start_date " + start_date + "      " + start_time);
                        Log.i("sssssssss", "addVisit:converted end_date " + end_date + "      " + end_time);

                    }

                    // extra_comments goes through Utils.fixRequestObjects before being sent, and
                    // notify_case is always no_longer_attending for this dialog.
                    FormBody.Builder builder = new FormBody.Builder()
                            .add("booking_id", "" + booking.getId())
                            .add("start_date", start_date)
                            .add("start_time", start_time)
                            .add("end_date", end_date)
                            .add("end_time", end_time)
                            .add("timezone", booking.getTimezone())
                            .add("is_visited", "" + String.valueOf(bookingMultipleDays.getIs_visited()))
                            .add("service_id", "" + bookingMultipleDays.getService_id())
                            .add("clone", "" + bookingMultipleDays.getClone())
                            .add("extra_comments", Utils.fixRequestObjects("" + why))
                            .add("notify_case", "no_longer_attending");

                    // A base visit is sent with is_base 1 and no visit_id. Any other visit sends
                    // is_base 0 together with its own id as visit_id.
                    if (bookingMultipleDays.is_base()) {
                        builder.add("is_base", "1");
                    } else {
                        builder.add("is_base", "0");
                        builder.add("visit_id", "" + bookingMultipleDays.getId());
                    }


                    // A blocking call, which is safe here because this runs on the worker thread.
                    AddEditScheduledVisitResponse addEditScheduledVisitResponse = RequestWrapper.editScheduledVisit(builder);

                    // A null or unauthorised response falls into the else branch, which turns the
                    // submit button back on through the UI thread.
                    if (addEditScheduledVisitResponse != null && addEditScheduledVisitResponse.isAuthrezed()) {

                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        switch (addEditScheduledVisitResponse.getType()) {
                                            case success:

                                                // This switch runs on the UI thread, so the
                                                // follow-up network call needs a thread of its own.
                                                Thread thread = new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Location locationLastLocation = SmartLocation.with(MainApplication.sLastActivity).location().getLastLocation();
                                                        Date jobStatusDate = new Date();
                                                        String job_status_time = Utils.sdfDateTimeToSend.format(jobStatusDate);
                                                        Log.i("mmmm", "getTodayScheduledVisitJobStatus: job_status_time " + job_status_time);


                                                        // For non-virtual bookings, the timezone stays empty
                                                        // and the default formatter is used. Virtual
                                                        // bookings send both the booking's zone and the time
                                                        // formatted in that zone.
                                                        String timezone = "";
                                                        if (booking.getBusiness_type() == Booking.BusinessType.virtual) {
                                                            timezone = booking.getTimezone();
                                                            Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(timezone));
                                                            job_status_time = Utils.sdfDateTimeToSendLocal.format(jobStatusDate);
                                                            Log.i("mmmm", "getTodayScheduledVisitJobStatus:converted job_status_time " + job_status_time);
                                                        }

                                                        MsgTypeResponse msgTypeResponse;
                                                        // Uses the last known coordinates when available and
                                                        // 0.0, 0.0 otherwise, matching the offline save.
                                                        if (locationLastLocation != null) {
                                                            msgTypeResponse = RequestWrapper.getTodayScheduledVisitJobStatus(7, bookingMultipleDays.is_base(), bookingMultipleDays.getId(),
                                                                    booking.getId(), job_status_time, locationLastLocation.getLatitude(), locationLastLocation.getLongitude(),
                                                                    new JSONArray(), null, null, 1, timezone);
                                                        } else {
                                                            msgTypeResponse = RequestWrapper.getTodayScheduledVisitJobStatus(7, bookingMultipleDays.is_base(), bookingMultipleDays.getId(),
                                                                    booking.getId(), job_status_time, 0.0, 0.0,
                                                                    new JSONArray(), null, null, 1, timezone);
                                                        }
                                                        if (MainApplication.sLastActivity != null)
                                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    // Only success clears the progress, reports success
                                                                    // and dismisses the dialog. An error calls onFailed
                                                                    // and the dialog stays open. A null response or null
                                                                    // type leaves everything as it is.
                                                                    if (msgTypeResponse != null && msgTypeResponse.getType() != null) {
                                                                        switch (msgTypeResponse.getType()) {
                                                                            case success:
                                                                                MsgWrapper.dismissRingProgress(pb_submit, tv_confirm);
                                                                                changeSubmitButtonState(true);
                                                                                Utils.hideMyKeyboard(tv_title);
                                                                                // When the response includes bookings, the first one
                                                                                // replaces the visit's booking and all of them are
                                                                                // saved locally.
                                                                                if (msgTypeResponse.getBooking() != null && msgTypeResponse.getBooking().getResult() != null && !msgTypeResponse.getBooking().getResult().isEmpty()) {
                                                                                    bookingMultipleDays.setBooking(msgTypeResponse.getBooking().getResult().get(0));
                                                                                    Booking.saveBookings(msgTypeResponse.getBooking().getResult());
                                                                                }
                                                                                if (generalCallback != null) {
                                                                                    generalCallback.onSuccess(booking.getId());
                                                                                }
                                                                                dismiss();
                                                                                break;
                                                                            case error:
                                                                                if (generalCallback != null) {
                                                                                    generalCallback.onFailed();
                                                                                }
                                                                                break;
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                    }
                                                });

                                                thread.start();
                                                break;
                                            case error:
                                                MsgWrapper.dismissRingProgress(pb_submit, tv_confirm);
                                                changeSubmitButtonState(true);
                                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Error), addEditScheduledVisitResponse.getMsg());
                                                break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }

                    } else {
                        // A null or unauthorised edit response shows the generic server error and
                        // clears the progress.
                        MsgWrapper.MsgServerErrors();
                        MsgWrapper.dismissRingProgress(pb_submit, tv_confirm);
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    changeSubmitButtonState(true);
                                }
                            });
                        }
                    }
                } catch (final Exception e) {
                    // Any exception in the edit flow clears the progress and re-enables the
                    // button. The exception is only printed, not sent to Crashlytics.
                    MsgWrapper.dismissRingProgress(pb_submit, tv_confirm);
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                changeSubmitButtonState(true);
                            }
                        });
                    }
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }


    /**
     * Only tv_confirm is toggled here; the text watcher enables or disables rl_confirm separately.
     * When disabled, the primary color is drawn with alpha 50 of 255, about 20% opacity; when
     * enabled, it is drawn fully opaque.
     */
    private void changeSubmitButtonState(Boolean isEnabled) {
        int mColor = ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary);
        if (isEnabled == false) {
            tv_confirm.setEnabled(false);
            tv_confirm.setBackground(Utils.setBackgroundColor(ColorUtils.setAlphaComponent(mColor, 50)));
        } else {

            tv_confirm.setEnabled(true);
            tv_confirm.setBackground(Utils.setBackgroundColor(mColor));
        }
    }

}
