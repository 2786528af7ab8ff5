package au.jallemex.app.dialog.officeuserdialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import au.jallemex.app.R;
import au.jallemex.app.interfaces.OfficeUserCallback;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet of the office portal's notification lists. Each row reports its position to the
 * callback (1 notifications, 2 SMS notifications, 3 discussion notifications) and closes the
 * sheet; the host opens the matching portal page.
 */
public class OfficeUserNotificationsBottomSheet extends BottomSheetDialogFragment {

    private OfficeUserCallback officeUserCallback;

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
        View view = inflater.inflate(R.layout.office_user_notifications_bottom_sheet, container, false);
        LinearLayout llNotifications = view.findViewById(R.id.llNotifications);
        LinearLayout llSmsNotifications = view.findViewById(R.id.llSmsNotifications);
        LinearLayout llDiscussionNotifications = view.findViewById(R.id.llDiscussionNotifications);

        llNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(1, "notifications");
            }
        });
        llSmsNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(2, "sms_notifications");
            }
        });
        llDiscussionNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(3, "discussion_notifications");
            }
        });
        return view;
    }

    private void itemClicked(int position, String action) {
        if (officeUserCallback != null)
            officeUserCallback.itemClicked(position, action, "");
        dismissAllowingStateLoss();
    }
}
