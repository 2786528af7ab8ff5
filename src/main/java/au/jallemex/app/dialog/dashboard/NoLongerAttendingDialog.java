/*
 * Reuses the navigate layout as a yes/no prompt for marking a booking as no longer attended. The
 * address row is hidden and the title, message and button text are replaced. Confirm opens
 * TodayProcessNotAttendingDialog with the booking's multiple-days record, the dashboard activity
 * and a callback. In that callback only the status overload of onSuccess acts, by stopping the
 * lock screen. setData supplies both fields, and onStart closes a dialog whose booking is missing.
 */
package au.jallemex.app.dialog.dashboard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.dialog.TodayProcessNotAttendingDialog;
import au.jallemex.app.interfaces.GeneralCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NoLongerAttendingDialog extends DialogFragment {
    private BookingDashboard bookingDashboard;
    /**
     * Not used here except to pass it to TodayProcessNotAttendingDialog.
     */
    private ContractorDashBoardNew contractorDashBoardNew;

    public NoLongerAttendingDialog() {

    }


    public static DialogFragment getInstance(ContractorDashBoardNew contractorDashBoardNew, BookingDashboard bookingDashboard) {
        NoLongerAttendingDialog noLongerAttendingDialog = new NoLongerAttendingDialog();
        noLongerAttendingDialog.setData(contractorDashBoardNew, bookingDashboard);
        return noLongerAttendingDialog;
    }

    public void setData(ContractorDashBoardNew contractorDashBoardNew, BookingDashboard bookingDashboard) {
        this.contractorDashBoardNew = contractorDashBoardNew;
        this.bookingDashboard = bookingDashboard;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A recreated instance has no booking to act on, so it is closed rather than left with a
        // Confirm button that cannot work.
        if (bookingDashboard == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // Same layout as NavigateDialog; what differs is set through the view IDs below.
        View view = getActivity().getLayoutInflater().inflate(R.layout.navigate_layout, null);


        TextView tv_navigate = (TextView) view.findViewById(R.id.tv_navigate);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);

        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_msg = view.findViewById(R.id.tv_msg);

        LinearLayout ll_address = view.findViewById(R.id.ll_address);
        // The address block is not needed for this prompt.
        ll_address.setVisibility(View.GONE);

        tv_navigate.setVisibility(View.VISIBLE);

        try {
            // With no booking or no booking inside it, the status passed is "", so the colour is
            // still chosen.
            tv_navigate.setTextColor(AllowedBookingStatus.getColorByStatus((bookingDashboard != null && bookingDashboard.getBooking() != null) ? bookingDashboard.getBooking().getStatus() : ""));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Strings come from the last recorded activity rather than from this fragment's context.
        tv_navigate.setText(MainApplication.sLastActivity.getString(R.string.confirm));
        tv_msg.setText(MainApplication.sLastActivity.getString(R.string.no_longer_attending_message));
        tv_title.setText(MainApplication.sLastActivity.getString(R.string.no_longer_attending));

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        tv_navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If bookingDashboard is null this throws NullPointerException. The catch
                    // below records it, and the dialog is still dismissed.
                    DialogFragment todayProcessNotAttendingDialog = TodayProcessNotAttendingDialog.getInstance(contractorDashBoardNew, bookingDashboard.getBookingMultipleDays(), new GeneralCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onSuccess(int status) {
                            NotificationUtils.stopLockScreen(true);
                        }


                        @Override
                        public void onFailed() {

                        }
                    });
                    // Shown on the last recorded activity's fragment manager, so it does not
                    // depend on this dialog, which is dismissed right after.
                    todayProcessNotAttendingDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "TodayProcessNotAttendingDialog");
                } catch (Exception e) {
                    // Reporting is wrapped in its own try so that a failure inside Crashlytics
                    // cannot stop the dismissal below.
                    try {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ignore);
                    }
                }
                // Runs on every path, whether or not the next dialog opened.
                dismissAllowingStateLoss();
            }
        });
        // Unlike NavigateDialog, this prompt can be cancelled by touching outside it.
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

}
