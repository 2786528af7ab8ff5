/*
 * Inflates a sheet of four text rows; the 15, 30 and 60 rows call remindMeLater with that many
 * minutes, and the cancel row only closes the sheet. remindMeLater is protected so that a subclass
 * can keep the layout and buttons and point them at a different alarm. The booking id, visit id
 * and alarm dialog are set only through setData, not kept in arguments.
 */
package au.jallemex.app.dialog.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.receiver.PreviousDayJobAlarmReceiver;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet that puts off the confirm-tomorrow's-bookings alarm: the current notification is
 * cleared, the alarm is set again 15, 30 or 60 minutes from now, and the alarm dialog closes.
 */
public class RemindMeLaterSheetDialog extends BottomSheetDialogFragment {

    /**
     * Both ids go to the new alarm; only the booking id is used to stop the current one.
     */
    private int booking_id, visit_id;
    /**
     * The alarm dialog to close once a delay is chosen; it may be null.
     */
    private PreviousDayJobAlarmDialog previousDayJobAlarmDialog;

    public static RemindMeLaterSheetDialog newInstance(int booking_id, int visit_id, PreviousDayJobAlarmDialog previousDayJobAlarmDialog) {
        RemindMeLaterSheetDialog dialog = new RemindMeLaterSheetDialog();
        dialog.setData(booking_id, visit_id, previousDayJobAlarmDialog);
        return dialog;
    }

    public void setData(int booking_id, int visit_id, PreviousDayJobAlarmDialog previousDayJobAlarmDialog) {
        this.booking_id = booking_id;
        this.visit_id = visit_id;
        this.previousDayJobAlarmDialog = previousDayJobAlarmDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.remind_me_later_sheet, container, false);
        TextView tv_remind_15 = view.findViewById(R.id.tv_remind_15);
        TextView tv_remind_30 = view.findViewById(R.id.tv_remind_30);
        TextView tv_remind_60 = view.findViewById(R.id.tv_remind_60);
        TextView tv_remind_cancel = view.findViewById(R.id.tv_remind_cancel);
        // The cancel label is set here in code rather than left to the layout.
        tv_remind_cancel.setText(R.string.cancel);

        tv_remind_15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each delay button passes its minutes to remindMeLater, which is what a subclass
                // overrides.
                remindMeLater(15);
            }
        });
        tv_remind_30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remindMeLater(30);
            }
        });
        tv_remind_60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remindMeLater(60);
            }
        });
        tv_remind_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the alarm and the alarm dialog as they are and closes only this
                // sheet.
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    protected void remindMeLater(int minutes) {
        // The pending alarm and notification for this booking are stopped first, so only the new
        // delayed one remains.
        PreviousDayJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), booking_id, false);
        // The new alarm takes the chosen minutes with both ids; the first argument is null and the
        // flag false.
        new PreviousDayJobAlarmReceiver().setAlarm(null, MainApplication.getContext(), false, minutes, booking_id, visit_id);
        if (previousDayJobAlarmDialog != null) {
            previousDayJobAlarmDialog.dismissAllowingStateLoss();
        }
        // The sheet closes last, after the alarm dialog, without throwing if the host's state was
        // already saved.
        dismissAllowingStateLoss();
    }
}
