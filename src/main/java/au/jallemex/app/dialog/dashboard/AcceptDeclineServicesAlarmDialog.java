/*
 * Reminds the contractor about bookings still waiting for an accept or decline answer, paging them
 * in a ViewPager through AcceptDeclineServicesAlarmAdapter. onCreate restores the booking id and
 * reminder flag from the arguments and takes the dashboard from the host activity. onCreateDialog
 * then loads the pending bookings. The adapter reports each answer through
 * OnFinishConfirmAcceptDeclineAlarm, and the callbacks drop answered bookings from a working copy.
 * When none remain, or an answer fails, they reveal the close control, disable remind-later, make
 * the dialog cancelable and stop the alarm and notification. With no pending bookings at all, the
 * alarm is stopped and the dialog dismissed at once.
 */
package au.jallemex.app.dialog.dashboard;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.adapter.AcceptDeclineServicesAlarmAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.receiver.AcceptDeclineServicesAlarmReceiver;

import java.util.ArrayList;
import java.util.List;

public class AcceptDeclineServicesAlarmDialog extends DialogFragment {
    /**
     * Kept as a field so the adapter callbacks and the click listener can reach it after
     * onCreateDialog returns.
     */
    private TextView tv_remind_me_later;
    /**
     * May be null when the host activity is not a ContractorDashBoardNew. The success callback
     * checks it before refreshing the dashboard.
     */
    private ContractorDashBoardNew contractorDashBoardNew;
    /**
     * Serves as the notification id cancelled in onCreateDialog and is passed when stopping the
     * alarm. A value of 0 means no specific booking.
     */
    private int booking_id;
    /**
     * Controls whether the remind-later button is shown. The adapter receives a separately derived
     * value.
     */
    private boolean showReminderMe;

    /**
     * The booking id and reminder flag are also kept in the arguments, and the dashboard is taken
     * from the host activity, so they survive when the system recreates the fragment.
     */
    public static AcceptDeclineServicesAlarmDialog newInstance(
            ContractorDashBoardNew contractorDashBoardNew, int booking_id, boolean showReminderMe) {
        AcceptDeclineServicesAlarmDialog dialog = new AcceptDeclineServicesAlarmDialog();
        dialog.setBookingID(contractorDashBoardNew, booking_id, showReminderMe);
        Bundle args = new Bundle();
        args.putInt("booking_id", booking_id);
        args.putBoolean("showReminderMe", showReminderMe);
        dialog.setArguments(args);
        return dialog;
    }

    private void setBookingID(ContractorDashBoardNew contractorDashBoardNew, int booking_id, boolean showReminderMe) {
        this.booking_id = booking_id;
        this.contractorDashBoardNew = contractorDashBoardNew;
        this.showReminderMe = showReminderMe;
    }

    /**
     * A public no-argument constructor is required so the framework can recreate the fragment.
     */
    public AcceptDeclineServicesAlarmDialog() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Starts non-cancelable. Only the callbacks below turn cancelling back on, after the last
        // booking is answered or an answer fails.
        setCancelable(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The current field value is the default, so a missing key keeps what newInstance set,
            // while the arguments restore it after recreation.
            booking_id = getArguments().getInt("booking_id", booking_id);
            showReminderMe = getArguments().getBoolean("showReminderMe", showReminderMe);
        }
        // On recreation the dashboard reference is lost, so it is taken from the host activity
        // when that activity has the right type.
        if (contractorDashBoardNew == null && getActivity() instanceof ContractorDashBoardNew) {
            contractorDashBoardNew = (ContractorDashBoardNew) getActivity();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.attinding_not_attending_layout, null);

        ViewPager viewPager = contentView.findViewById(R.id.vp_booking_list);
        tv_remind_me_later = contentView.findViewById(R.id.tv_remind_me_later);
        ViewGroup ll_remove = contentView.findViewById(R.id.ll_remove);
        TextView tvTitleMsg = contentView.findViewById(R.id.tv_title_msg);
        TextView tvTitle = contentView.findViewById(R.id.tv_title);
        try {
            tvTitle.setText(getString(R.string.accept_booking_reminder));
            tvTitleMsg.setText(getString(R.string.accept_booking_reminder_msg));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ll_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });
        List<Booking> bookings = Booking.getAcceptDeclineBookings();
        if (bookings != null && bookings.size() > 0) {
            // Bookings still waiting for an accept/decline answer
            List<Booking> bookingsCopy = new ArrayList<>(bookings);
            booking = bookings.get(0);
            if (booking != null) {
                boolean showReminderMe;
                // For example, booking_id 42 with the flag false makes the adapter's value true.
                // The remind-later button below still follows the field and stays hidden.
                if (this.booking_id != 0 || this.showReminderMe) {
                    showReminderMe = true;
                } else {
                    showReminderMe = false;
                }
                viewPager.setAdapter(new AcceptDeclineServicesAlarmAdapter(contractorDashBoardNew, showReminderMe, bookings,
                        new OnFinishConfirmAcceptDeclineAlarm() {
                            @Override
                            public void onSuccess(Booking booking) {
                                // Callbacks may arrive off the main thread, so list and view
                                // changes are posted to the last activity's UI thread.
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Removes the first element equal to the answered booking.
                                        // Once the copy is empty, every booking has been answered.
                                        bookingsCopy.remove(booking);
                                        if (!bookingsCopy.isEmpty()) {
                                            // While bookings remain unanswered, the close control
                                            // stays hidden and remind-later stays usable.
                                            ll_remove.setVisibility(View.GONE);
                                            tv_remind_me_later.setEnabled(true);
                                        } else {
                                            ll_remove.setVisibility(View.VISIBLE);
                                            tv_remind_me_later.setEnabled(false);
                                            dialog.setCancelable(true);
                                            AcceptDeclineServicesAlarmReceiver.stopAlarmAndNotification(contractorDashBoardNew,
                                                    booking_id, true);
                                        }
                                        // Refreshes the dashboard's selected date and pages only
                                        // when both the dashboard and its pager adapter exist.
                                        if (contractorDashBoardNew != null && contractorDashBoardNew.pagerAdapter != null) {
                                            contractorDashBoardNew.refreshSelectedDate();
                                            contractorDashBoardNew.pagerAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailed() {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A failed answer leaves the dialog in the same end state
                                        // as answering everything, but without refreshing the
                                        // dashboard.
                                        ll_remove.setVisibility(View.VISIBLE);
                                        tv_remind_me_later.setEnabled(false);
                                        dialog.setCancelable(true);
                                        AcceptDeclineServicesAlarmReceiver.stopAlarmAndNotification(contractorDashBoardNew,
                                                booking_id, true);
                                    }
                                });
                            }
                        }));

                // Turning off padding clipping and keeping three pages off-screen lets
                // neighbouring booking cards be drawn beside the current one.
                viewPager.setClipToPadding(false);
                viewPager.setOffscreenPageLimit(3);
                if (bookings.size() > 1) {

                    // The margin is minus the pixels of 64dp less those of 5dp. At density 2.0
                    // that is -(128 - 10) = -118px, so adjacent cards overlap the current one.
                    // This applies only when there is more than one booking.
                    viewPager.setPageMargin(
                            -(((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().
                                    getDisplayMetrics()) - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().
                                    getDisplayMetrics()))));
                }

                Log.i("AcceptDeclineAlarm", "AcceptDeclineServicesAlarmDialog  showReminderMe = " + this.showReminderMe);

                // Visibility follows the field, not the local value given to the adapter.
                if (this.showReminderMe) {
                    tv_remind_me_later.setVisibility(View.VISIBLE);
                } else {
                    tv_remind_me_later.setVisibility(View.GONE);
                }
                tv_remind_me_later.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes this dialog so the remind-later sheet can act on it.
                        AcceptDeclineServiceRemindMeLaterSheetDialog.newInstance(booking_id, AcceptDeclineServicesAlarmDialog.this).show(getActivity().getSupportFragmentManager(),
                                "AcceptDeclineServiceRemindMeLaterSheetDialog");
                    }
                });
            }
        } else {
            // Nothing is pending, so the alarm and notification are stopped and the dialog is
            // closed straight away.
            AcceptDeclineServicesAlarmReceiver.stopAlarmAndNotification(contractorDashBoardNew, booking_id, true);
            dismissAllowingStateLoss();
        }

        // Cancels the notification whose id equals booking_id, using the last activity as the
        // context.
        NotificationManager mNotificationManager = (NotificationManager) MainApplication.sLastActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(booking_id);
        }
        // requestFeature must run before setContentView, or the window throws.
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(contentView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * Holds the first pending booking. It is set in onCreateDialog only when the list is
     * non-empty.
     */
    Booking booking;

    /**
     * The adapter calls onSuccess with the booking whose answer went through, or onFailed when an
     * answer fails. Either may arrive off the main thread.
     */
    public interface OnFinishConfirmAcceptDeclineAlarm {
        void onSuccess(Booking booking);

        void onFailed();
    }
}
