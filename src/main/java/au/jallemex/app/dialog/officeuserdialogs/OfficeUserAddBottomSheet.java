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
 * Bottom sheet of the office portal's "add" actions. Each row reports its position to the callback
 * (1 inquiry, 2 booking, 3 estimate, 4 complaint, 5 customer) and closes the sheet; the host opens
 * the matching portal page.
 */
public class OfficeUserAddBottomSheet extends BottomSheetDialogFragment {

    private OfficeUserCallback officeUserCallback;

    /**
     * The callback goes into a plain field, not arguments, so a sheet the system recreates has no
     * callback and its rows only close it.
     */
    public static OfficeUserAddBottomSheet getInstanceOFOfficeUserAddBottomSheet(OfficeUserCallback officeUserCallback) {
        OfficeUserAddBottomSheet f = new OfficeUserAddBottomSheet();
        f.officeUserCallback = officeUserCallback;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View view = inflater.inflate(R.layout.office_user_add_bottom_sheet, container, false);
        LinearLayout llAddInquiry = view.findViewById(R.id.llAddInquiry);
        LinearLayout llAddBooking = view.findViewById(R.id.llAddBooking);
        LinearLayout llAddEstimate = view.findViewById(R.id.llAddEstimate);
        LinearLayout llAddComplaint = view.findViewById(R.id.llAddComplaint);
        LinearLayout llAddCustomer = view.findViewById(R.id.llAddCustomer);

        llAddInquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(1, "inquiry");
            }
        });
        llAddBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(2, "booking");
            }
        });
        llAddEstimate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(3, "estimate");
            }
        });
        llAddComplaint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(4, "complaint");
            }
        });
        llAddCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(5, "customer");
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
