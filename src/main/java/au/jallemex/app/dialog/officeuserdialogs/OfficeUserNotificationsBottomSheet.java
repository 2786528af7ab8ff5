package au.jallemex.app.dialog.officeuserdialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import au.jallemex.app.R;
import au.jallemex.app.interfaces.OfficeUserCallback;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet of the office portal's notification lists. Each row reports its position to the
 * callback (1 notifications, 2 SMS notifications, 3 discussion notifications) and closes the
 * sheet; the host opens the matching portal page.
 */
public class OfficeUserNotificationsBottomSheet extends BottomSheetDialogFragment {

    OfficeUserCallback officeUserCallback;

    /**
     * The callback goes into a plain field, not arguments, so a sheet the system recreates has no
     * callback and its rows only close it.
     */
    public static OfficeUserNotificationsBottomSheet getInstanceOFOfficeUserNotifications(OfficeUserCallback officeUserCallback) {
        OfficeUserNotificationsBottomSheet f = new OfficeUserNotificationsBottomSheet();
        f.officeUserCallback = officeUserCallback;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return inflateRows(inflater, container);
    }

    /**
     * The sheet's layout with each row wired to its position and action.
     */
    protected View inflateRows(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.office_user_notifications_bottom_sheet, container, false);
        setRow(view, R.id.llNotifications, 1, "notifications");
        setRow(view, R.id.llSmsNotifications, 2, "sms_notifications");
        setRow(view, R.id.llDiscussionNotifications, 3, "discussion_notifications");
        return view;
    }

    protected void setRow(View view, int rowId, final int position, final String action) {
        view.findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(position, action);
            }
        });
    }

    private void itemClicked(int position, String action) {
        if (officeUserCallback != null)
            officeUserCallback.itemClicked(position, action, "");
        dismissAllowingStateLoss();
    }
}
