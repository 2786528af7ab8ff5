/*
 * Shows a confirmation dialog that records a contractor's arrival for one visit day of a booking.
 * Confirming checks location permission and location services, then sends the status update to the
 * server on a background thread when MainApplication reports a connection, or stores it locally
 * otherwise. Both paths stamp status 3 with the GPS position and the current time, stop the
 * arrival alarm, re-arm the start-job alarm, call the caller's GeneralCallback and dismiss. A
 * server call that returns nothing usable falls back to the local path. The booking, visit day and
 * callback come from fields filled by setData, and all views and dialogs are built on
 * MainApplication.sLastActivity.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.SmsJobStatus;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.receiver.ArrivedJobAlarmReceiver;
import au.jallemex.app.service.GPSTracker;
import au.jallemex.app.service.TrackingServiceNew;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.nlopez.smartlocation.SmartLocation;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;

/**
 * The booking, visit day, callback and tracker live only in fields set by setData. A fragment the
 * system recreates with its no-argument constructor therefore has them null, and the confirm
 * handler then only dismisses.
 */
public class ArrivingNowBookingDetailsDialog extends DialogFragment {
    private Booking booking;
    private BookingMultipleDays visitDay;
    /**
     * These views are fields because the background thread in changeVisitOnline toggles them after
     * the request returns.
     */
    private ProgressBar progressBar3;
    private TextView tv_confirm, tv_cancel;
    /**
     * Created in setData and read for latitude and longitude whenever the arrival is saved, both
     * online and offline.
     */
    private GPSTracker gps;

    private GeneralCallback generalCallback;

    /**
     * setData has to run before the dialog is shown, so callers should use this factory rather
     * than the constructor. Nothing is put in the fragment arguments.
     */
    public static DialogFragment getInstance(Booking booking, BookingMultipleDays visitDay, GeneralCallback generalCallback) {
        DialogFragment dialog = new ArrivingNowBookingDetailsDialog();
        ((ArrivingNowBookingDetailsDialog) dialog).setData(booking, visitDay, generalCallback);
        return dialog;
    }

    public void setData(Booking booking, BookingMultipleDays visitDay, GeneralCallback generalCallback) {
        this.booking = booking;
        this.visitDay = visitDay;
        this.generalCallback = generalCallback;
        // The tracker is built on the last activity at setData time, before this fragment is
        // attached.
        gps = new GPSTracker(MainApplication.sLastActivity);
    }

    @Override
    public void onAttach(@NonNull @NotNull Activity activity) {
        super.onAttach(activity);
    }

    @Nullable
    @org.jetbrains.annotations.Nullable
    @Override
    public View onCreateView(@NonNull @NotNull LayoutInflater inflater, @Nullable @org.jetbrains.annotations.Nullable ViewGroup container, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        // getDialog() here is the Dialog returned from onCreateDialog. Its window background is
        // cleared so only the inflated layout is drawn.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        // The dialog and its inflater use MainApplication.sLastActivity, not getActivity(), so
        // they depend on that static being set when the dialog is created.
        final Dialog dialog = new Dialog(MainApplication.sLastActivity);
        LayoutInflater inflater = MainApplication.sLastActivity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.navigate_layout, null);
        tv_confirm = view.findViewById(R.id.tv_navigate);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_msg = view.findViewById(R.id.tv_msg);
        LinearLayout ll_address = view.findViewById(R.id.ll_address);
        progressBar3 = view.findViewById(R.id.progressBar3);
        // The layout has an address row that this dialog hides. The progress bar stays hidden
        // until an online request starts.
        ll_address.setVisibility(View.GONE);
        progressBar3.setVisibility(View.GONE);
        tv_confirm.setVisibility(View.VISIBLE);
        try {
            // The confirm text takes the colour of the booking's status. The catch also absorbs
            // the failure when booking is null after recreation.
            int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
            tv_confirm.setTextColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
        tv_confirm.setText(MainApplication.sLastActivity.getString(R.string.confirm));
        tv_msg.setText(MainApplication.sLastActivity.getString(R.string.arriving_now_message));
        tv_title.setText(MainApplication.sLastActivity.getString(R.string.arriving_now));

        // Cancelling saves nothing and only closes the dialog.
        tv_cancel.setOnClickListener(v -> dismissAllowingStateLoss());

        tv_confirm.setOnClickListener(v -> {
            // Guards the recreated-fragment case, where setData never ran.
            if (booking == null || visitDay == null || gps == null) {
                dismissAllowingStateLoss();
                return;
            }
            // After asking for permission the handler returns without saving anything. The user
            // must tap confirm again once permission is granted.
            if (!CheckAndRequestPermission.hasLocationPermission()) {
                CheckAndRequestPermission.requestLocationPermission(getActivity());
                return;
            }
            // If location services are off, a fresh GPSTracker prompts to enable them. The handler
            // returns, so confirm has to be tapped again.
            if (!SmartLocation.with(tv_confirm.getContext()).location().state().locationServicesEnabled()) {
                new GPSTracker(tv_confirm.getContext()).enablingGPS();
                return;
            }
            if (MainApplication.isConnected) {
                // Cancel stays disabled while the request is in flight. Each outcome of
                // changeVisitOnline re-enables it.
                tv_cancel.setEnabled(false);
                changeVisitOnline();
            } else {
                // true marks a genuine lack of connection, so the offline path also queues an SMS
                // job and shows the no-internet snackbar.
                changeVisitOfflineErrorAction(true);
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            // requestFeature must be called before setContentView, or Android throws.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setContentView(view);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    /**
     * Records the arrival locally. noInternet is true when the device was offline at confirm time
     * and false when an online request returned nothing usable.
     */
    private void changeVisitOfflineErrorAction(boolean noInternet) {
        Date date = Calendar.getInstance().getTime();
        // Saves a pending job-status row with the same positional values the online request sends:
        // status 3, base flag, visit and booking ids, time, GPS position, null, 12-hour time text
        // and 1.
        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(
                3,
                visitDay.is_base(),
                visitDay.getId(),
                booking.getId(),
                date,
                gps.getLatitude(),
                gps.getLongitude(),
                null,
                Utils.sdfTime12Hours.format(date),
                1
        );
        // For a base visit day the booking itself also takes status 3 and the time, in memory.
        // Both branches write the visit day's status, time and coordinates and persist it with
        // createOrupdateDate.
        if (visitDay.is_base()) {
            visitDay.setScheduled_visit_job_status(3);
            visitDay.setJob_status_time(new Date());
            booking.setScheduled_visit_job_status(3);
            booking.setJob_status_time(new Date());
            visitDay.setVisit_latitude(gps.getLatitude());
            visitDay.setVisit_longitude(gps.getLongitude());
            BookingMultipleDays.createOrupdateDate(visitDay);
        } else {
            visitDay.setScheduled_visit_job_status(3);
            visitDay.setJob_status_time(new Date());
            visitDay.setVisit_latitude(gps.getLatitude());
            visitDay.setVisit_longitude(gps.getLongitude());
            BookingMultipleDays.createOrupdateDate(visitDay);
        }
        // The booking is marked for the next sync. Only the offline path queues an "arrived" SMS
        // job and tells the user there is no connection.
        booking.updateBooking();
        if (noInternet) {
            SmsJobStatus.saveSmsJobStatus(booking.getId(), Calendar.getInstance().getTime(), "arrived", visitDay.is_base(), visitDay.getId());
            if (MainApplication.sLastActivity instanceof BookingDetailesActivityNew)
                Snackbar.make(((BookingDetailesActivityNew) MainApplication.sLastActivity).viewPager, MainApplication.sLastActivity.getString(R.string.No_Internet_Connection), Snackbar.LENGTH_LONG).show();
        }
        // Stops the arrival alarm for this booking and re-arms the start-job alarm, exactly as the
        // online success path does.
        ArrivedJobAlarmReceiver.stopAlarmAndNotification(MainApplication.sLastActivity, booking.getId());
        ContractorDashBoardNew.prepareStartJobAlarm();
        // The callback runs before dismissal so the caller can refresh while the fragment still
        // exists.
        if (generalCallback != null)
            generalCallback.onSuccess();
        dismissAllowingStateLoss();
    }

    /**
     * Starts TrackingServiceNew if it is not already running, swaps the confirm button for the
     * progress bar, then sends the arrival on a new thread.
     */
    private void changeVisitOnline() {
        if (MainApplication.sLastActivity != null) {
            if (!Utils.isMyServiceRunning(TrackingServiceNew.class))
                MainApplication.sLastActivity.startService(new Intent(MainApplication.sLastActivity, TrackingServiceNew.class));
            MainApplication.sLastActivity.runOnUiThread(() -> {
                progressBar3.setVisibility(View.VISIBLE);
                tv_confirm.setVisibility(View.GONE);
            });
        }
        // RequestWrapper returns its response directly, so the call runs off the main thread.
        // Every UI change afterwards is posted back with runOnUiThread.
        new Thread(() -> {
            // A single timestamp feeds the server date-time text, the 12-hour time text and the
            // local table updates, so they all agree.
            final Date date = Calendar.getInstance().getTime();
            MsgTypeResponse msgTypeResponse = RequestWrapper.getTodayScheduledVisitJobStatus(3,
                    visitDay.is_base(),
                    visitDay.getId(),
                    booking.getId(),
                    Utils.sdfDateTimeToSend.format(date),
                    gps.getLatitude(),
                    gps.getLongitude(),
                    new JSONArray(),
                    null, Utils.sdfTime12Hours.format(date),
                    1,
                    "");
            // A null response, or one with no type, falls through to the else branch and saves
            // offline with noInternet false. In that case no SMS job is queued and no snackbar is
            // shown.
            if (msgTypeResponse != null && msgTypeResponse.getType() != null) {
                switch (msgTypeResponse.getType()) {
                    case success:
                        // This customer notification is sent only after the status update succeeds;
                        // it decides between a snackbar, a log entry or a manual SMS prompt.
                        MsgResponse msgResponse = RequestWrapper.postContractorLocationToCustomer(
                                booking.getId(),
                                "arrived",
                                Utils.sdfTime12Hours.format(date),
                                0,
                                visitDay.is_base(),
                                visitDay.getId()
                        );
                        // As in the offline path, a base visit day also updates the booking table;
                        // otherwise only the visit-day table changes.
                        if (visitDay.is_base()) {
                            Booking.updateTodayScheduledVisitJobStatus(3, booking.getId(), date);
                            BookingMultipleDays.updateTodayScheduledVisitJobStatus(3, visitDay.getId(), date, booking.getId(), visitDay.is_base());
                        } else {
                            BookingMultipleDays.updateTodayScheduledVisitJobStatus(3, visitDay.getId(), date, booking.getId(), visitDay.is_base());
                        }
                        ArrivedJobAlarmReceiver.stopAlarmAndNotification(MainApplication.sLastActivity, booking.getId());
                        ContractorDashBoardNew.prepareStartJobAlarm();
                        if (MainApplication.sLastActivity != null) {
                            // Progress is hidden and the callback is fired before the notify
                            // result is examined. The callback therefore runs whatever the
                            // notification outcome.
                            MainApplication.sLastActivity.runOnUiThread(() -> {
                                try {
                                    progressBar3.setVisibility(View.GONE);
                                    tv_confirm.setVisibility(View.VISIBLE);
                                    if (generalCallback != null)
                                        generalCallback.onSuccess();
                                    if (msgResponse != null && msgResponse.getMsg() != null) {
                                        // Three outcomes follow. "success" shows a snackbar,
                                        // "error" only logs, and any other message opens an SMS
                                        // prompt when the server supplied a text, otherwise a
                                        // failure snackbar.
                                        if (msgResponse.getMsg().equalsIgnoreCase("success")) {
                                            if (MainApplication.sLastActivity instanceof BookingDetailesActivityNew)
                                                Snackbar.make(((BookingDetailesActivityNew) MainApplication.sLastActivity).viewPager, MainApplication.sLastActivity.getString(R.string.customer_successfully_notified), Snackbar.LENGTH_LONG).show();

                                        } else if (msgResponse.getMsg().equalsIgnoreCase("error")) {
                                            Log.i("sms", "updated, no need for sms end time passed");
                                        } else {
                                            if (msgResponse.getSms() != null) {
                                                // On the UI thread, runOnUiThread runs this
                                                // immediately, so the prompt is built before the
                                                // dismissAllowingStateLoss below, while the fragment
                                                // is still attached for getString.
                                                showNotifyCustomerDialog(msgResponse.getSms(), msgResponse.getMobile1_formatted());
                                            } else {
                                                if (MainApplication.sLastActivity instanceof BookingDetailesActivityNew)
                                                    Snackbar.make(((BookingDetailesActivityNew) MainApplication.sLastActivity).viewPager, MainApplication.sLastActivity.getString(R.string.failed_notify_customer), Snackbar.LENGTH_LONG).show();
                                            }
                                        }
                                    } else {
                                        if (MainApplication.sLastActivity instanceof BookingDetailesActivityNew)
                                            Snackbar.make(((BookingDetailesActivityNew) MainApplication.sLastActivity).viewPager, MainApplication.sLastActivity.getString(R.string.failed_notify_customer), Snackbar.LENGTH_LONG).show();
                                    }
                                    // The dialog is dismissed before cancel is re-enabled. A null
                                    // msgResponse still reaches here after the failure snackbar.
                                    dismissAllowingStateLoss();
                                    tv_cancel.setEnabled(true);
                                } catch (Exception e) {
                                    // Exceptions in this UI block are reported to Crashlytics as
                                    // well as printed.
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }
                            });
                        }
                        break;
                    // On a server error the dialog stays open with its buttons restored, so the
                    // user can retry. Nothing is saved locally.
                    case error:
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(() -> {
                                try {
                                    progressBar3.setVisibility(View.GONE);
                                    tv_confirm.setVisibility(View.VISIBLE);
                                    tv_cancel.setEnabled(true);
                                    if (MainApplication.sLastActivity instanceof BookingDetailesActivityNew)
                                        Snackbar.make(((BookingDetailesActivityNew) MainApplication.sLastActivity).viewPager, MainApplication.sLastActivity.getString(R.string.please_try_again_later), Snackbar.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                        break;
                }
            } else {
                // Restores the buttons and then takes the offline path, which saves locally, fires
                // the callback and dismisses.
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(() -> {
                        try {
                            tv_cancel.setEnabled(true);
                            progressBar3.setVisibility(View.GONE);
                            tv_confirm.setVisibility(View.VISIBLE);
                            changeVisitOfflineErrorAction(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Offers to open the phone's SMS app with the server-supplied text addressed to the customer's
     * formatted mobile number. Nothing is sent unless the user presses send there.
     */
    private void showNotifyCustomerDialog(String sms, String mobile1_formatted) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(() -> {
                try {
                    new AlertDialog.Builder(MainApplication.sLastActivity)
                            .setTitle(getString(R.string.notify_customer_sms))
                            .setMessage(getString(R.string.notify_customer_sms_msg))
                            .setPositiveButton(getString(R.string.send_capital), (dialog, which) -> {
                                try {
                                    // ACTION_SENDTO with an smsto: URI targets messaging apps, and
                                    // the sms_body extra pre-fills the text.
                                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobile1_formatted));
                                    smsIntent.putExtra("sms_body", sms);
                                    MainApplication.sLastActivity.startActivity(smsIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A failure to start the SMS activity is reported to
                                    // Crashlytics instead of crashing.
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                            .create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            });
        }
    }
}
