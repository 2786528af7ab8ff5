/*
 * Shows a dialog where the user enters why a scheduled visit cannot start, then marks that visit
 * with the unable-to-start status. When the visit is the base one, the parent booking is marked as
 * well. getInstance passes the booking, visit and callback in through setData before the dialog is
 * shown, and the submit click in onCreateDialog leads to convertUnableToStartJob. If
 * MainApplication reports a connection, editVisitOnline sends the visit edit on a worker thread
 * and, once that succeeds, sends the job status on a second thread; otherwise editVisitOffline
 * stores the status locally and marks the booking unsynced. Both paths call the callback with the
 * booking id, stop the tracking service when no visits for today still need an action, and dismiss
 * the dialog.
 */
package au.jallemex.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.bookingDetails.AddEditScheduledVisitResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.service.TrackingServiceNew;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.nlopez.smartlocation.SmartLocation;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import okhttp3.FormBody;

import org.json.JSONArray;

/**
 * The booking, visit and callback live only in fields filled by setData, so they must be set
 * before the dialog is shown; the view fields are assigned in onCreateDialog and later changed
 * from UI-thread runnables posted by the worker threads.
 */
public class UnableToStartJobDialog extends DialogFragment {

    /**
     * Creates the dialog and stores the three inputs through setData; the callback may be null,
     * because every call to it is guarded by a null check.
     */
    public static UnableToStartJobDialog getInstance(Booking booking, BookingMultipleDays bookingMultipleDays, GeneralCallback generalCallback) {
        UnableToStartJobDialog unableToStartJobDialog = new UnableToStartJobDialog();
        unableToStartJobDialog.setData(booking, bookingMultipleDays, generalCallback);
        return unableToStartJobDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the dialog opens and makes the window background
        // transparent, so only the inflated layout's own background shows.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private BookingMultipleDays bookingMultipleDays;
    Booking booking;
    private ProgressBar pb_load;
    private TextView tv_submit, tv_cancel;
    private GeneralCallback generalCallback;

    /**
     * Overwrites all three fields; with a null bookingMultipleDays, convertUnableToStartJob skips
     * every update and request.
     */
    public void setData(final Booking booking,
                        final BookingMultipleDays bookingMultipleDays, final GeneralCallback generalCallback) {
        this.booking = booking;
        this.bookingMultipleDays = bookingMultipleDays;
        this.generalCallback = generalCallback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Builds a plain Dialog around the inflated layout instead of relying on onCreateView, so
        // the window feature, gravity and size below are set by hand.
        View view = View.inflate(getActivity(), R.layout.unable_to_start_dialog, null);

        TextInputLayout til_ed_why = (TextInputLayout) view.findViewById(R.id.til_ed_why);
        TextInputEditText ed_why = (TextInputEditText) view.findViewById(R.id.ed_why);
        tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        tv_submit = (TextView) view.findViewById(R.id.tv_submit);
        pb_load = (ProgressBar) view.findViewById(R.id.pb_load);
        final Dialog dialog = new Dialog(getActivity());
        // A touch outside does not close the dialog, so the reason box cannot be lost by a stray
        // tap.
        dialog.setCanceledOnTouchOutside(false);
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // getText may return null; in that case the click does nothing at all.
                    if (ed_why.getText() != null) {
                        String why = ed_why.getText().toString();
                        // The reason must be at least 8 characters, as the message says.
                        // Whitespace counts toward the length.
                        if (!why.equalsIgnoreCase("") && why.toCharArray().length >= 8) {
                            // Clears any error left by an earlier attempt that was too short.
                            til_ed_why.setError("");
                            til_ed_why.setErrorEnabled(false);

                            Log.i("UnableToStartDialog", "ed_why = " + why);

                            // Cancel is disabled and the submit button is swapped for the progress
                            // ring while the update runs; each failure path below turns cancel
                            // back on and restores the button. Example: "Car broke" has 9
                            // characters and is sent, while "no show" has 7 and gets the error
                            // instead.
                            tv_cancel.setEnabled(false);
                            MsgWrapper.showRingProgress(pb_load, tv_submit);
                            Utils.hideMyKeyboard(v);
                            convertUnableToStartJob(why);
                        } else {
                            // Too short or empty: the request is not made and the layout shows the
                            // minimum-length message.
                            til_ed_why.setErrorEnabled(true);
                            til_ed_why.setError(getString(R.string.at_least_8_char));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Cancel only dismisses the dialog; no status is changed and the callback is not called.
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // requestFeature must run before content is set on the window, which is why it comes ahead
        // of setContentView.
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // The width fills the screen and the height wraps the content; this is applied after the
        // content view is set.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * Applies the new status to the in-memory objects first, then persists or sends them. A base
     * visit also copies the status, visited state and comments onto the booking, while any other
     * visit changes only itself. Exceptions are recorded to Crashlytics and are not rethrown.
     */
    private void convertUnableToStartJob(String extra_comments) {

        try {
            if (bookingMultipleDays != null) {
                // job status 8 and visited state 4 mark the visit as unable to start
                if (bookingMultipleDays.is_base()) {
                    booking.setScheduled_visit_job_status(8);
                    booking.setIs_visited(4);
                    booking.setJob_extra_comments(extra_comments);
                    bookingMultipleDays.setScheduled_visit_job_status(8);
                    bookingMultipleDays.setIs_visited(4);
                    bookingMultipleDays.setExtra_comments(extra_comments);
                } else {
                    bookingMultipleDays.setScheduled_visit_job_status(8);
                    bookingMultipleDays.setIs_visited(4);
                    bookingMultipleDays.setExtra_comments(extra_comments);
                }
                // The connectivity flag is read once here, and it alone decides between the server
                // request and the local save.
                if (MainApplication.isConnected) {
                    editVisitOnline(bookingMultipleDays, extra_comments);
                } else {
                    editVisitOffline(bookingMultipleDays);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Saves a job status record for the visit and booking with the current time, then marks the
     * booking unsynced and stores both the visit and the booking. Finally it shows an offline
     * notice whose OK button finishes the flow the same way a successful online update does.
     */
    private void editVisitOffline(final BookingMultipleDays bookingMulitpleDays) {
        // getLastLocation returns null when no fix is cached, and then the record is saved with
        // 0.0 for both latitude and longitude.
        Location location = SmartLocation.with(MainApplication.sLastActivity).location().getLastLocation();
        if (location != null) {
            BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus
                    (8, bookingMulitpleDays.is_base(), bookingMulitpleDays.getId(), booking.getId(),
                            new Date(), location.getLatitude(), location.getLongitude(), null, null, 1);
        } else {
            BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus
                    (8, bookingMulitpleDays.is_base(), bookingMulitpleDays.getId(), booking.getId(),
                            new Date(), 0.0, 0.0, null, null, 1);
        }
        // The unsynced flag is set before updateBooking, so the stored booking carries it.
        booking.setSyncStatus(false);
        BookingMultipleDays.createOrupdateDate(bookingMulitpleDays);
        booking.updateBooking();
        try {
            // The notice is built on MainApplication.sLastActivity rather than on this fragment's
            // activity and cannot be cancelled, so OK is the only way to close it and run the
            // steps below.
            AlertDialog.Builder oldAlert = new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setTitle(MainApplication.sLastActivity.getString(R.string.Offline_mode_title))
                    .setMessage(MainApplication.sLastActivity.getString(R.string.Offline_mode_booking))
                    .setCancelable(false)
                    .setPositiveButton(MainApplication.sLastActivity.getString(R.string.ok_), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (generalCallback != null) {
                                    generalCallback.onSuccess(booking.getId());
                                }
                                // The tracking service is stopped only when
                                // getTodayDatesWithAction returns null or an empty list, meaning
                                // no visit today still needs an action.
                                List<BookingMultipleDays> dates = BookingMultipleDays.getTodayDatesWithAction();
                                if (dates == null || dates.isEmpty()) {
                                    Intent intent = new Intent(MainApplication.sLastActivity, TrackingServiceNew.class);
                                    MainApplication.sLastActivity.stopService(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Runs after the try block, so the dialog closes even if the callback
                            // or the service check throws.
                            dismiss();
                        }
                    });
            oldAlert.show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Runs on a new thread because RequestWrapper.editScheduledVisit returns its response directly
     * and so blocks until the server answers. Every change to the views is posted back through
     * sLastActivity's UI thread.
     */
    private void editVisitOnline(final BookingMultipleDays bookingMulitpleDays, final String extra_comments) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FormBody.Builder formBodyBuilder = new FormBody.Builder();
                    // The start and end of the visit are each split into a date string and a time
                    // string using the send formatters.
                    String start_date = Utils.sdfDateToSend.format(bookingMulitpleDays.getDateStart());
                    String start_time = Utils.sdfTimeSecToSend.format(bookingMulitpleDays.getDateStart());
                    String end_date = Utils.sdfDateToSend.format(bookingMulitpleDays.getDateEnd());
                    String end_time = Utils.sdfTimeSecToSend.format(bookingMulitpleDays.getDateEnd());

                    Log.i("sssssssss", "addVisit: start_date " + start_date + "      " + start_time);
                    Log.i("sssssssss", "addVisit: end_date " + end_date + "      " + end_time);

                    // For virtual bookings, the local formatters are given the booking's timezone
                    // and the four strings are formatted again. The values sent are then
                    // wall-clock times in that zone, so an instant near midnight can fall on a
                    // different date than in the first formatting.
                    if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
                        Utils.sdfDateToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                        Utils.sdfTimeSecToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                        start_date = Utils.sdfDateToSendLocal.format(bookingMulitpleDays.getDateStart());
                        start_time = Utils.sdfTimeSecToSendLocal.format(bookingMulitpleDays.getDateStart());
                        end_date = Utils.sdfDateToSendLocal.format(bookingMulitpleDays.getDateEnd());
                        end_time = Utils.sdfTimeSecToSendLocal.format(bookingMulitpleDays.getDateEnd());

                        Log.i("sssssssss", "addVisit:converted start_date " + start_date + "      " + start_time);
                        Log.i("sssssssss", "addVisit:converted end_date " + end_date + "      " + end_time);
                    }
                    // The form carries the booking id, both date-time pairs, the timezone, the
                    // visited state set earlier, the service id, the clone value and the notify
                    // case that labels this edit as unable to start.
                    formBodyBuilder.add("booking_id", "" + booking.getId());
                    formBodyBuilder.add("start_date", start_date);
                    formBodyBuilder.add("start_time", start_time);
                    formBodyBuilder.add("end_date", end_date);
                    formBodyBuilder.add("end_time", end_time);
                    formBodyBuilder.add("timezone", booking.getTimezone());
                    formBodyBuilder.add("is_visited", bookingMulitpleDays.getIs_visited() + "");
                    formBodyBuilder.add("service_id", bookingMulitpleDays.getService_id() + "");
                    formBodyBuilder.add("clone", bookingMulitpleDays.getClone() + "");
                    formBodyBuilder.add("notify_case", "unable_to_start");
                    formBodyBuilder.add("extra_comments", Utils.fixRequestObjects("" + extra_comments));
                    // A base visit is identified by is_base=1 alone; any other visit also sends
                    // its own id as visit_id.
                    if (bookingMulitpleDays.is_base()) {
                        formBodyBuilder.add("is_base", "1");
                    } else {
                        formBodyBuilder.add("is_base", "0");
                        formBodyBuilder.add("visit_id", bookingMulitpleDays.getId() + "");
                    }
                    final AddEditScheduledVisitResponse addEditScheduledVisitResponse = RequestWrapper.editScheduledVisit(formBodyBuilder);
                    // The result is handled only when a response exists and is authorized;
                    // anything else goes to the generic server-error branch below.
                    if (null != addEditScheduledVisitResponse && addEditScheduledVisitResponse.isAuthrezed()) {
                        if (null != MainApplication.sLastActivity) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // success goes on to send the job status, and error shows
                                        // the server's message; no other response type changes the
                                        // UI.
                                        switch (addEditScheduledVisitResponse.getType()) {
                                            case success: {
                                                // The job status request also blocks, so it runs on
                                                // its own thread instead of the UI thread this
                                                // switch runs on.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Location location =
                                                                SmartLocation.with(MainApplication.sLastActivity).location().getLastLocation();
                                                        // The status time is the moment of this request, not
                                                        // the moment the user pressed submit.
                                                        Date date = new Date();
                                                        String job_status_time = Utils.sdfDateTimeToSend.format(date);
                                                        Log.i("mmmm", "getTodayScheduledVisitJobStatus: job_status_time " + job_status_time);
                                                        // timezone stays empty for other business types; for
                                                        // virtual bookings it holds the booking's zone, and
                                                        // job_status_time is reformatted in that zone so the
                                                        // time and zone sent agree.
                                                        String timezone = "";
                                                        if (booking.getBusiness_type() == Booking.BusinessType.virtual) {
                                                            timezone = booking.getTimezone();
                                                            Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(timezone));
                                                            job_status_time = Utils.sdfDateTimeToSendLocal.format(date);
                                                            Log.i("mmmm", "getTodayScheduledVisitJobStatus:converted job_status_time "
                                                                    + job_status_time);
                                                        }
                                                        MsgTypeResponse msgTypeResponse = null;
                                                        // Both calls are the same except for the
                                                        // coordinates: the last known location when there is
                                                        // one, and 0.0 for both otherwise.
                                                        if (location != null) {
                                                            msgTypeResponse =
                                                                    RequestWrapper.getTodayScheduledVisitJobStatus(8,
                                                                            bookingMulitpleDays.is_base(), bookingMulitpleDays.getId(), booking.getId(), job_status_time,
                                                                            location.getLatitude(), location.getLongitude(),
                                                                            new JSONArray(),
                                                                            null,
                                                                            null,
                                                                            1, timezone);
                                                        } else {
                                                            msgTypeResponse =
                                                                    RequestWrapper.getTodayScheduledVisitJobStatus(8,
                                                                            bookingMulitpleDays.is_base(), bookingMulitpleDays.getId(),
                                                                            booking.getId(), job_status_time, 0.0, 0.0, new JSONArray(),
                                                                            null,
                                                                            null,
                                                                            1, timezone);
                                                        }
                                                        if (null != MainApplication.sLastActivity) {
                                                            // A final copy is needed so the UI runnable can
                                                            // capture the response, since msgTypeResponse is
                                                            // assigned in two branches.
                                                            MsgTypeResponse finalMsgTypeResponse = msgTypeResponse;
                                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // A null response or type restores the submit button
                                                                    // and re-enables cancel.
                                                                    if (null != finalMsgTypeResponse && null != finalMsgTypeResponse.getType()) {
                                                                        switch (finalMsgTypeResponse.getType()) {
                                                                            case success: {
                                                                                // The bookings returned by the server are saved
                                                                                // locally before the callback runs, so the callback
                                                                                // sees the updated data.
                                                                                Booking.saveBookings(finalMsgTypeResponse.getBooking().getResult());

                                                                                // Same ending as the offline OK button: notify the
                                                                                // caller with the booking id, and stop tracking when
                                                                                // no visits for today need an action.
                                                                                try {
                                                                                    if (generalCallback != null) {
                                                                                        generalCallback.onSuccess(booking.getId());
                                                                                    }
                                                                                    List<BookingMultipleDays> dates = BookingMultipleDays.getTodayDatesWithAction();
                                                                                    if (dates == null || dates.isEmpty()) {
                                                                                        Intent intent1 = new Intent(MainApplication.sLastActivity, TrackingServiceNew.class);
                                                                                        MainApplication.sLastActivity.stopService(intent1);
                                                                                    }
                                                                                } catch (Exception e) {
                                                                                    e.printStackTrace();
                                                                                }

                                                                                // Dismissed only after the status request succeeds;
                                                                                // the visit edit alone does not close the dialog.
                                                                                dismiss();
                                                                                break;
                                                                            }
                                                                            // On a status error the dialog stays open with the
                                                                            // server's message shown and the controls restored,
                                                                            // so the user can submit again or cancel.
                                                                            case error: {
                                                                                MsgWrapper.dismissRingProgress(pb_load, tv_submit);
                                                                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Error),
                                                                                        finalMsgTypeResponse.getMsg());

                                                                                tv_cancel.setEnabled(true);
                                                                                break;
                                                                            }
                                                                        }
                                                                    } else {
                                                                        MsgWrapper.dismissRingProgress(pb_load, tv_submit);
                                                                        tv_cancel.setEnabled(true);
                                                                    }
                                                                }
                                                            });
                                                        }

                                                    }
                                                }).start();

                                                break;
                                            }
                                            // The visit edit was rejected: the job status is not
                                            // sent, the server's message is shown, and the user
                                            // can retry or cancel.
                                            case error: {
                                                MsgWrapper.dismissRingProgress(pb_load, tv_submit);
                                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Error),
                                                        addEditScheduledVisitResponse.getMsg());

                                                tv_cancel.setEnabled(true);
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }
                    } else {
                        // Covers a null or unauthorized response with the generic server-error
                        // message; re-enabling cancel is posted to the UI thread because this code
                        // runs on the worker thread.
                        MsgWrapper.MsgServerErrors();
                        MsgWrapper.dismissRingProgress(pb_load, tv_submit);
                        if (null != MainApplication.sLastActivity) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv_cancel.setEnabled(true);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any exception while building or sending the edit ends here: the submit
                    // button is restored and cancel is re-enabled so the user is not stuck.
                    e.printStackTrace();
                    MsgWrapper.dismissRingProgress(pb_load, tv_submit);
                    if (null != MainApplication.sLastActivity) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_cancel.setEnabled(true);
                            }
                        });
                    }
                }
            }
        }).start();
    }
}
