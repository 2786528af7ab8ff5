/*
 * Shows the dashboard's blocking reminder dialogs for bookings and visits that still need an
 * update from the contractor. updateNeeded is the entry point. It returns at once unless the
 * logged-in user has the show-update-needed flag set to true. It then takes the first past visit
 * that needs an update and builds a prompt whose buttons depend on the visit's job status. If no
 * such visit exists, it falls back to showAwaitingUpdateDialog. Both methods inflate
 * update_needed_layout on MainApplication.sLastActivity's UI thread, and a set of boolean fields
 * shared between them allows only one prompt at a time.
 */
package au.jallemex.app.activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.dialog.NeedMoreTimeDialog;
import au.jallemex.app.dialog.TodayProcessNotAttendingDialog;
import au.jallemex.app.dialog.UnableToStartJobDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.FinishJobStatusBookingDetailsDialog;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.receiver.StartJobAlarmReceiver;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ContractorDashBoardNew extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, AddNextScheduleVisitCallBack {

    /**
     * Log tag used by showAwaitingUpdateDialog; updateNeeded logs under literal tags instead.
     */
    private String TAG = ContractorDashBoardNew.class.getSimpleName();
    /**
     * Only read in the show check at the end of updateNeeded, where true means the update-needed
     * prompt is built but never shown.
     */
    private boolean isTimeZoneDialogShow = false;
    /**
     * Set just before the update-needed dialog is shown. It is cleared by that dialog's buttons,
     * by fragment callbacks and by the catch block, so a second update-needed prompt cannot be
     * stacked on an open one.
     */
    private boolean isUpdateNeedDialogShow = false;
    /**
     * Read by both show checks, so while it is true neither the awaiting-update prompt nor the
     * update-needed prompt is displayed.
     */
    private boolean isAlarmShow = false;
    /**
     * Set when the awaiting-update dialog is shown and cleared only by its update button. While it
     * is true, updateNeeded will not call showAwaitingUpdateDialog and that method's own show
     * check refuses a second dialog.
     */
    private boolean isShowAwaitingUpdateDialog = false;
    /**
     * Position in the awaiting-update list of the next booking to offer. It only grows and is
     * never reset here, so a booking skipped for having an action today stays skipped for the
     * lifetime of this activity instance.
     */
    int indexOfAwaitingUpdateBookingsWithoutTodayProcess = 0;

    /**
     * Finds the first awaiting-update booking, from the saved index onward, that has no action
     * today, and shows a non-cancelable prompt for it. For example, with three bookings where the
     * first two already have today actions, the index moves 0, 1, 2 across recursive calls and the
     * third booking is shown. All failures are caught and only printed.
     */
    private void showAwaitingUpdateDialog() {
        try {
            // The list is queried again on every call, including each recursive call, so the index
            // is applied to a fresh result each time.
            List<Booking> bookingsAwaitingUpdate = Booking.getBookingsAwaitingUpdate();
            final Booking booking;
            // An empty or null list, or an index at or past the end (index 2 with a list of size
            // 2), leaves booking null, and nothing is shown.
            if (bookingsAwaitingUpdate == null || bookingsAwaitingUpdate.size() == 0
                    || bookingsAwaitingUpdate.size() <= indexOfAwaitingUpdateBookingsWithoutTodayProcess) {
                booking = null;
            } else {
                booking = bookingsAwaitingUpdate.get(indexOfAwaitingUpdateBookingsWithoutTodayProcess);
            }

            // sLastActivity serves as both the dialog's context and the thread to post to, so
            // without it there is nothing to show on.
            if (MainApplication.sLastActivity != null && booking != null) {
                // Bookings that already have an action today are skipped in favour of the next one
                if (!BookingMultipleDays.getTodayDatesWithAction(booking.getId()).isEmpty()) {
                    indexOfAwaitingUpdateBookingsWithoutTodayProcess++;
                    Log.i(TAG, " indexOfAwaitingUpdateBookingsWithoutTodayProcess = " + indexOfAwaitingUpdateBookingsWithoutTodayProcess);

                    // The recursion always ends: each step raises the index by one, and once the
                    // index reaches the list size the booking is null and the method stops.
                    showAwaitingUpdateDialog();
                } else {
                    // Android requires dialogs and their views to be created on the main thread,
                    // so the whole build is posted to the activity's UI thread.
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // With cancelation and outside taps disabled, the update button is
                                // the only way to close this prompt.
                                final Dialog dialog = new Dialog(MainApplication.sLastActivity);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setCancelable(false);
                                if (dialog.getWindow() != null)
                                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                // requestFeature has to run before setContentView, otherwise
                                // Android throws; this is why the window setup comes first.
                                dialog.setContentView(R.layout.update_needed_layout);
                                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                                LinearLayout ll_booking_num = dialog.findViewById(R.id.ll_booking_num);
                                LinearLayout ll_address = dialog.findViewById(R.id.ll_address);
                                LinearLayout ll_customer = dialog.findViewById(R.id.ll_customer);
                                LinearLayout ll_booking_date = dialog.findViewById(R.id.ll_booking_date);
                                LinearLayout ll_booking_time = dialog.findViewById(R.id.ll_booking_time);

                                TextView tv_title = dialog.findViewById(R.id.tv_title);
                                TextView tv_customer = dialog.findViewById(R.id.tv_customer);
                                TextView tv_address = dialog.findViewById(R.id.tv_booking_address);
                                TextView tv_booking_num = dialog.findViewById(R.id.tv_booking_num);
                                TextView tv_msg = dialog.findViewById(R.id.tv_msg);
                                TextView tv_yes = dialog.findViewById(R.id.tv_yes);
                                TextView tv_no = dialog.findViewById(R.id.tv_no);

                                // The layout is shared with updateNeeded, so the rows this prompt
                                // does not use (booking number, date, time and the negative
                                // button) are hidden explicitly.
                                ll_customer.setVisibility(View.VISIBLE);
                                ll_address.setVisibility(View.VISIBLE);
                                ll_booking_num.setVisibility(View.GONE);
                                ll_booking_time.setVisibility(View.GONE);
                                ll_booking_date.setVisibility(View.GONE);
                                tv_no.setVisibility(View.GONE);

                                // The title combines the update-required text with the booking
                                // number, for example "<update_required> - 1234".
                                tv_title.setText(getString(R.string.update_required) + " - " + booking.getBooking_num());
                                tv_booking_num.setText(booking.getBooking_num());
                                tv_msg.setText(getString(R.string.edit_denied_awaiting_update));
                                tv_yes.setText(getString(R.string.update_booking));

                                Utils.setAddress(booking, ll_address, tv_address, true);
                                tv_customer.setText(booking.getCustomer().getName());

                                // The status-colour lookup is guarded on its own, so a missing
                                // colour keeps the button's default colour instead of cancelling
                                // the whole dialog.
                                try {
                                    tv_yes.setTextColor(AllowedBookingStatus.getColorByStatus(booking.getStatus()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Clears the flag before leaving, so a later call can offer the
                                // next booking. It then opens the booking details screen with the
                                // booking id under the "bookingID" extra.
                                tv_yes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        isShowAwaitingUpdateDialog = false;
                                        Intent intent = new Intent(MainApplication.sLastActivity, BookingDetailesActivityNew.class);
                                        intent.putExtra("bookingID", booking.getId());
                                        MainApplication.sLastActivity.startActivity(intent);
                                        dialog.dismiss();
                                    }
                                });

                                // Shows only while the current activity is this dashboard, no
                                // awaiting-update prompt is already up and no alarm is showing, so
                                // the prompt does not appear over other screens.
                                if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ContractorDashBoardNew
                                        && !dialog.isShowing()
                                        && !isShowAwaitingUpdateDialog && !isAlarmShow) {
                                    Log.i(TAG, "showAwaitingUpdateDialog: ");
                                    // The flag is set before show so that any call arriving while
                                    // this dialog is open is refused by the check above.
                                    if (!isFinishing()) {
                                        isShowAwaitingUpdateDialog = true;
                                        dialog.show();
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a prompt for the first past visit that still needs an update. The buttons depend on
     * the visit's scheduled job status and on whether the booking is at a business address or
     * virtual. Outcomes go to a finish-job dialog, a need-more-time dialog, a not-attending
     * dialog, an unable-to-start dialog or the start-job screen. Successful callbacks dismiss the
     * prompt and call onResume to refresh the dashboard.
     */
    public void updateNeeded() {
        try {
            Log.i("updateNeeded", "updateNeeded Called");
            // A null flag counts as false. This early return touches no state, so the
            // awaiting-update fallback is skipped as well.
            if (MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getShow_update_needed_in_app() == null ||
                    !MainApplication.getLoginUser().getShow_update_needed_in_app()) {
                return;
            }

            // Only element 0 of the returned visits is used; the rest wait for a later call.
            List<BookingMultipleDays> bookingNeededUpdate = BookingMultipleDays.getPastVisitsNeededUpdate();
            final BookingMultipleDays visitLastDay;
            if (!bookingNeededUpdate.isEmpty()) {
                visitLastDay = bookingNeededUpdate.get(0);
                Log.i("visitLastDay", "size : " + bookingNeededUpdate.size() + " visitLastDay is visit: " + visitLastDay.getIs_visited() + " visit_job_status: " + visitLastDay.getScheduled_visit_job_status());
            } else {
                visitLastDay = null;
                // The awaiting-update prompt is only a fallback for when no past visit needs an
                // update, and is skipped while it is already showing.
                if (!isShowAwaitingUpdateDialog)
                    showAwaitingUpdateDialog();
            }

            // Also reached after the fallback above, because visitLastDay is null on that path.
            if (visitLastDay == null || MainApplication.sLastActivity == null) {
                return;
            }

            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Despite its name, calendarStart holds the visit's end time. If the visit
                        // ends at 17:00 and it is now 16:00, isFutureLastBooking is true and the
                        // prompt can be cancelled; after 17:00 it cannot.
                        Calendar calendarStart = Calendar.getInstance();
                        Calendar calendarNow = Calendar.getInstance();
                        calendarStart.setTime(visitLastDay.getDateEnd());
                        calendarNow.setTime(new Date());
                        boolean isFutureLastBooking = calendarNow.before(calendarStart);

                        final Booking booking = visitLastDay.getBooking();
                        final Dialog dialog = new Dialog(MainApplication.sLastActivity);
                        // A visit that has not yet ended gives a prompt that can be dismissed; an
                        // overdue one gives a blocking prompt.
                        dialog.setCanceledOnTouchOutside(isFutureLastBooking);
                        dialog.setCancelable(isFutureLastBooking);
                        if (dialog.getWindow() != null)
                            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.setContentView(R.layout.update_needed_layout);
                        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                        LinearLayout ll_booking_num = dialog.findViewById(R.id.ll_booking_num);
                        LinearLayout ll_address = dialog.findViewById(R.id.ll_address);
                        LinearLayout ll_customer = dialog.findViewById(R.id.ll_customer);
                        ViewGroup ll_before_visit_started = dialog.findViewById(R.id.ll_before_visit_started);
                        ViewGroup ll_after_visit_started = dialog.findViewById(R.id.ll_after_visit_started);
                        // Both button groups start hidden, and exactly one is made visible by the
                        // status branches below.
                        ll_after_visit_started.setVisibility(View.GONE);
                        ll_before_visit_started.setVisibility(View.GONE);

                        TextView tv_title = dialog.findViewById(R.id.tv_title);
                        TextView tv_customer = dialog.findViewById(R.id.tv_customer);
                        TextView tv_address = dialog.findViewById(R.id.tv_booking_address);
                        TextView tv_booking_num = dialog.findViewById(R.id.tv_booking_num);
                        TextView tv_booking_start_date = dialog.findViewById(R.id.booking_start_date);
                        TextView tv_booking_start_time = dialog.findViewById(R.id.booking_start_time);
                        TextView tv_yes = dialog.findViewById(R.id.tv_yes);
                        TextView tv_no = dialog.findViewById(R.id.tv_no);
                        TextView tv_dismiss = dialog.findViewById(R.id.tv_dismiss);
                        TextView completed_my_work_for_this = dialog.findViewById(R.id.completed_my_work_for_this);
                        TextView yes_still_need_more_time = dialog.findViewById(R.id.yes_still_need_more_time);
                        TextView tv_msg = dialog.findViewById(R.id.tv_msg);

                        // The title takes the form "<update_needed> - booking number"; only the
                        // customer and address rows are shown.
                        tv_title.setText(getString(R.string.update_needed) + " - " + booking.getBooking_num());
                        ll_customer.setVisibility(View.VISIBLE);
                        ll_address.setVisibility(View.VISIBLE);
                        ll_booking_num.setVisibility(View.GONE);

                        tv_booking_num.setText(booking.getBooking_num());
                        Utils.setAddress(booking, ll_address, tv_address, true);
                        tv_customer.setText(booking.getCustomer().getName());

                        // Builds a start-end range such as "9:00 AM - 11:00 AM" and lowercases any
                        // AM/PM markers to "9:00 am - 11:00 am". The date row shows only the start
                        // date.
                        String strTime = Utils.getTimeFormat().format(visitLastDay.getDateStart()) + " - " + Utils.getTimeFormat().format(visitLastDay.getDateEnd());
                        strTime = strTime.replace("AM", "am").replace("PM", "pm");
                        tv_booking_start_date.setText(Utils.getDateFormat(false).format(visitLastDay.getDateStart()));
                        tv_booking_start_time.setText(strTime);

                        // One colour is applied to both positive buttons, whichever branch ends up
                        // visible. A failed lookup leaves the default colours.
                        try {
                            int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
                            tv_yes.setTextColor(color);
                            completed_my_work_for_this.setTextColor(color);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Only closes this dialog. Its visibility is set only in the second
                        // branch; elsewhere it keeps the layout's setting.
                        tv_dismiss.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        // Status 4: the visit was started and is still running
                        if (visitLastDay.getScheduled_visit_job_status() == 4) {
                            tv_msg.setText(getString(R.string.still_in_job));
                            ll_before_visit_started.setVisibility(View.GONE);
                            ll_after_visit_started.setVisibility(View.VISIBLE);
                            yes_still_need_more_time.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // The need-more-time dialog gets the booking and visit
                                        // ids, the start and end formatted with
                                        // sdfDateTime12hours, and the is_base flag. Only
                                        // onSuccess(int) reacts: it clears the flag, closes this
                                        // prompt and reloads through onResume.
                                        NeedMoreTimeDialog needMoreTimeDialog = NeedMoreTimeDialog.getInstance(booking.getId(), visitLastDay.getId(),
                                                Utils.sdfDateTime12hours.format(visitLastDay.getDateStart()), Utils.sdfDateTime12hours.format(visitLastDay.getDateEnd()),
                                                visitLastDay.is_base(), new GeneralCallback() {
                                                    @Override
                                                    public void onSuccess(int id) {
                                                        isUpdateNeedDialogShow = false;
                                                        dialog.dismiss();
                                                        onResume();
                                                    }

                                                    @Override
                                                    public void onFailed() {
                                                    }

                                                    @Override
                                                    public void onSuccess() {
                                                    }
                                                });

                                        if (!isFinishing())
                                            needMoreTimeDialog.show(getSupportFragmentManager(), MainApplication.sLastActivity.getResources().getString(R.string.extend_end_time));
                                        // The flag is cleared as soon as the fragment is shown,
                                        // while this prompt itself stays open until the fragment
                                        // reports success.
                                        isUpdateNeedDialogShow = false;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });

                            completed_my_work_for_this.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Looks up the saved invoice-status transitions for this
                                    // booking. When the device is offline and none are cached, the
                                    // finish dialog would have no status to offer, so an offline
                                    // message is shown instead.
                                    final List<BookingStatus> bookingStatusList = BookingStatus.getBookingStatusByName(Booking.ConvertStatus.invoice, booking.getStatus(), booking.getId());

                                    if (!MainApplication.isConnected && (bookingStatusList == null || bookingStatusList.isEmpty())) {
                                        MsgWrapper.MsgInternetIsOfflineBookingStatus(ContractorDashBoardNew.this);
                                    } else if (visitLastDay != null) {
                                        try {
                                            DialogFragment finishJobStatusDialog = FinishJobStatusBookingDetailsDialog.getInstance(booking, visitLastDay, false, false);
                                            if (!isFinishing())
                                                finishJobStatusDialog.show(getSupportFragmentManager(), "FinishJobStatusDialog");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                    // Whichever path was taken, the prompt closes and the flag is
                                    // cleared, so the finish dialog or offline message is left on
                                    // its own.
                                    isUpdateNeedDialogShow = false;
                                    dialog.dismiss();
                                }
                            });
                        } else if (visitLastDay.getScheduled_visit_job_status() != 3 && booking.getBusiness_address() == 0 && booking.getBusiness_type() != Booking.BusinessType.virtual) {

                            ll_after_visit_started.setVisibility(View.GONE);
                            ll_before_visit_started.setVisibility(View.VISIBLE);

                            // The dismiss button appears only when the visit has not yet ended,
                            // which matches the cancelability set above.
                            if (isFutureLastBooking) {
                                tv_dismiss.setVisibility(View.VISIBLE);
                            } else {
                                tv_dismiss.setVisibility(View.GONE);
                            }

                            // The missed option first asks for confirmation. Yes opens the
                            // not-attending dialog; No closes only the confirmation and leaves
                            // this prompt open.
                            tv_no.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        AlertDialog confirmDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                                .setMessage(getString(R.string.confirm_missed))
                                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int which) {
                                                        try {
                                                            // On success the prompt closes and the dashboard
                                                            // reloads. On failure the dashboard reloads but this
                                                            // prompt stays open.
                                                            DialogFragment todayProcessDialog = TodayProcessNotAttendingDialog.getInstance(ContractorDashBoardNew.this, visitLastDay, new GeneralCallback() {
                                                                @Override
                                                                public void onSuccess(int id) {
                                                                    dialog.dismiss();
                                                                    onResume();
                                                                }

                                                                @Override
                                                                public void onFailed() {
                                                                    onResume();
                                                                }

                                                                @Override
                                                                public void onSuccess() {
                                                                }

                                                            });

                                                            if (!isFinishing())
                                                                todayProcessDialog.show(getSupportFragmentManager(), "TodayProcessNotAttendingDialog");
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            FirebaseCrashlytics.getInstance().recordException(e);
                                                        }

                                                    }
                                                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int id) {
                                                        // Clears the flag even though the prompt underneath
                                                        // stays visible.
                                                        isUpdateNeedDialogShow = false;
                                                        dialogInterface.dismiss();
                                                    }
                                                }).create();
                                        if (!isFinishing())
                                            confirmDialog.show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                    // Runs right after the confirmation is shown, before the user
                                    // answers it.
                                    isUpdateNeedDialogShow = false;
                                }
                            });

                            // Opens the start-job screen for this booking and visit, with
                            // force_finish set to true and request code 2, then closes the prompt
                            // whether or not the launch succeeded.
                            tv_yes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Intent intent = new Intent(ContractorDashBoardNew.this, StartJobBookingDetailsActivity.class);
                                        intent.putExtra("booking_id", booking.getId());
                                        intent.putExtra("booking_multi_id", visitLastDay.getId());
                                        intent.putExtra("is_base", visitLastDay.is_base());
                                        intent.putExtra("force_finish", true);
                                        startActivityForResult(intent, 2);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                    isUpdateNeedDialogShow = false;
                                    dialog.dismiss();
                                }
                            });

                        } else {

                            // This branch covers status 3, and any other visit at a
                            // business-address or virtual booking. Its message, yes and no texts
                            // are replaced to ask whether the job was started.
                            ll_after_visit_started.setVisibility(View.GONE);
                            ll_before_visit_started.setVisibility(View.VISIBLE);
                            tv_msg.setText(MainApplication.sLastActivity.getString(R.string.was_job_started));
                            tv_yes.setText(MainApplication.sLastActivity.getString(R.string.yes_started));
                            tv_no.setText(MainApplication.sLastActivity.getString(R.string.unable_start_job));

                            // The unable-to-start option opens UnableToStartJobDialog; the inner
                            // try reports to Crashlytics before the outer one is reached.
                            tv_no.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Log.i("tv_unable_to_start", "tv_unable_to_start");
                                        try {
                                            // On success the start alarm and notification for the
                                            // returned id are stopped, then the prompt closes and
                                            // the dashboard reloads. Failure keeps the prompt
                                            // open.
                                            UnableToStartJobDialog unableToStartJobDialog = UnableToStartJobDialog.getInstance(booking, visitLastDay, new GeneralCallback() {
                                                @Override
                                                public void onSuccess(int id) {
                                                    StartJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), id);
                                                    dialog.dismiss();
                                                    onResume();
                                                }

                                                @Override
                                                public void onFailed() {
                                                }

                                                @Override
                                                public void onSuccess() {
                                                }
                                            });

                                            if (!isFinishing())
                                                unableToStartJobDialog.show(getSupportFragmentManager(), MainApplication.sLastActivity.getResources().getString(R.string.unable_start_job));
                                            isUpdateNeedDialogShow = false;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                    // Clears the flag on every path, including when building the
                                    // fragment threw.
                                    isUpdateNeedDialogShow = false;
                                }
                            });

                            // Same launch as the positive button in the second branch: the
                            // start-job screen with force_finish set to true and request code 2.
                            tv_yes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Intent intent = new Intent(ContractorDashBoardNew.this, StartJobBookingDetailsActivity.class);
                                        intent.putExtra("booking_id", booking.getId());
                                        intent.putExtra("booking_multi_id", visitLastDay.getId());
                                        intent.putExtra("is_base", visitLastDay.is_base());
                                        intent.putExtra("force_finish", true);
                                        startActivityForResult(intent, 2);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                    isUpdateNeedDialogShow = false;
                                    dialog.dismiss();
                                }
                            });

                        }

                        // The prompt is shown only while no time-zone, update-needed or alarm
                        // dialog is up and the activity is not finishing. Otherwise the built
                        // dialog is dropped.
                        if (MainApplication.sLastActivity != null && !isTimeZoneDialogShow && !isUpdateNeedDialogShow && !isAlarmShow && !isFinishing()) {
                            isUpdateNeedDialogShow = true;
                            dialog.show();
                        }
                    } catch (Exception e) {
                        // Resetting the flag here means a failed build does not block every later
                        // prompt.
                        isUpdateNeedDialogShow = false;
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });

        } catch (Exception e) {
            // This catch covers only the query and the posting. Failures inside the posted
            // runnable are handled by its own catch.
            e.printStackTrace();
        }
    }

}
