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
import au.jallemex.app.receiver.AcceptDeclineServicesAlarmReceiver;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet that puts off the accept-or-decline reminder: the current notification is cleared,
 * the reminder is set again 15, 30 or 60 minutes from now, and the alarm dialog closes.
 */
public class AcceptDeclineServiceRemindMeLaterSheetDialog extends BottomSheetDialogFragment {

    private int booking_id;
    private AcceptDeclineServicesAlarmDialog acceptDeclineServicesAlarmDialog;

    public static AcceptDeclineServiceRemindMeLaterSheetDialog newInstance(int booking_id, AcceptDeclineServicesAlarmDialog acceptDeclineServicesAlarmDialog) {
        AcceptDeclineServiceRemindMeLaterSheetDialog dialog = new AcceptDeclineServiceRemindMeLaterSheetDialog();
        dialog.setData(booking_id, acceptDeclineServicesAlarmDialog);
        return dialog;
    }

    public void setData(int booking_id, AcceptDeclineServicesAlarmDialog acceptDeclineServicesAlarmDialog) {
        this.booking_id = booking_id;
        this.acceptDeclineServicesAlarmDialog = acceptDeclineServicesAlarmDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.remind_me_later_sheet, container, false);
        TextView tv_remind_15 = view.findViewById(R.id.tv_remind_15);
        TextView tv_remind_30 = view.findViewById(R.id.tv_remind_30);
        TextView tv_remind_60 = view.findViewById(R.id.tv_remind_60);
        TextView tv_remind_cancel = view.findViewById(R.id.tv_remind_cancel);
        tv_remind_cancel.setText(R.string.cancel);

        tv_remind_15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    private void remindMeLater(int minutes) {
        AcceptDeclineServicesAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), booking_id, false);
        new AcceptDeclineServicesAlarmReceiver().setAlarm(MainApplication.getContext(), minutes, booking_id);
        if (acceptDeclineServicesAlarmDialog != null) {
            acceptDeclineServicesAlarmDialog.dismissAllowingStateLoss();
        }
        dismissAllowingStateLoss();
    }
}
