package au.jallemex.app.dialog.officeuserdialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.jallemex.app.R;
import au.jallemex.app.interfaces.OfficeUserCallback;

/**
 * Bottom sheet of the office portal's "add" actions. Each row reports its position to the callback
 * (1 inquiry, 2 booking, 3 estimate, 4 complaint, 5 customer) and closes the sheet; the host opens
 * the matching portal page.
 */
public class OfficeUserAddBottomSheet extends OfficeUserNotificationsBottomSheet {

    public static OfficeUserAddBottomSheet getInstanceOFOfficeUserAddBottomSheet(OfficeUserCallback officeUserCallback) {
        OfficeUserAddBottomSheet f = new OfficeUserAddBottomSheet();
        f.officeUserCallback = officeUserCallback;
        return f;
    }

    @Override
    protected View inflateRows(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.office_user_add_bottom_sheet, container, false);
        setRow(view, R.id.llAddInquiry, 1, "inquiry");
        setRow(view, R.id.llAddBooking, 2, "booking");
        setRow(view, R.id.llAddEstimate, 3, "estimate");
        setRow(view, R.id.llAddComplaint, 4, "complaint");
        setRow(view, R.id.llAddCustomer, 5, "customer");
        return view;
    }
}
