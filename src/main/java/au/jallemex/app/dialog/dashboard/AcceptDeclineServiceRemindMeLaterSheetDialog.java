/*
 * Keeps the parent sheet and its three delay buttons, replacing only what a button does. Here the
 * reminder is the accept-or-decline one, keyed by booking id alone, and the dialog closed
 * afterwards is the accept-decline alarm dialog.
 */
package au.jallemex.app.dialog.dashboard;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.receiver.AcceptDeclineServicesAlarmReceiver;

/**
 * Bottom sheet that puts off the accept-or-decline reminder: the current notification is cleared,
 * the reminder is set again 15, 30 or 60 minutes from now, and the alarm dialog closes.
 */
public class AcceptDeclineServiceRemindMeLaterSheetDialog extends RemindMeLaterSheetDialog {

    /**
     * A field of its own, since the parent's booking and visit ids are private and stay unset on
     * this path.
     */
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

    @Override
    protected void remindMeLater(int minutes) {
        // The current notification and alarm for this booking are stopped before the new alarm is
        // set, so only the delayed one is left.
        AcceptDeclineServicesAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), booking_id, false);
        new AcceptDeclineServicesAlarmReceiver().setAlarm(MainApplication.getContext(), minutes, booking_id);
        // The alarm dialog is optional; when it is null only this sheet closes.
        if (acceptDeclineServicesAlarmDialog != null) {
            acceptDeclineServicesAlarmDialog.dismissAllowingStateLoss();
        }
        dismissAllowingStateLoss();
    }
}
