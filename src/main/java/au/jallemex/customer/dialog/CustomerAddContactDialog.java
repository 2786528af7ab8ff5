/*
 * Bottom sheet offering three contact kinds, mobile, phone and email, for a new contact. Each
 * row's click builds an Intent whose key extra is the matching ContactDetail.Type, passes it
 * straight to the target fragment's onActivityResult with the target request code and RESULT_OK,
 * then closes the sheet. The caller has to set a target fragment before showing the sheet; without
 * one the choice is dropped and the sheet just closes.
 */
package au.jallemex.customer.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.db.ContactDetail;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import dk.waxing.app.R;

public class CustomerAddContactDialog extends BottomSheetDialogFragment
{
    public CustomerAddContactDialog()
    {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        if (getDialog().getWindow() != null)
        {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        // Remove dialog border
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Inflated with the inflater of MainApplication.sLastActivity rather than the supplied
        // one; attachToRoot is false because the fragment attaches the returned view itself.
        View view = MainApplication.sLastActivity.getLayoutInflater().inflate(R.layout.customer_add_contact_dialog, container, false);

        // All three rows come from customer_add_contact_dialog, the same layout
        // CustomerAddProfileContactsDialog uses.
        ViewGroup llMobile = view.findViewById(R.id.customer_add_contact_dialog_llMobile);
        ViewGroup llPhone = view.findViewById(R.id.customer_add_contact_dialog_llPhone);
        ViewGroup llEmail = view.findViewById(R.id.customer_add_contact_dialog_llEmail);

        /**
         * Mobile layout clicked
         */
        llMobile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                /**
                 * Send key for add contact for mobile
                 */
                Intent intent = new Intent();
                // The receiver reads the chosen type back from the key extra to decide which
                // contact field to add.
                intent.putExtra("key", ContactDetail.Type.MOBILE);
                if (getTargetFragment() != null)
                {
                    // Calls onActivityResult directly and synchronously rather than through an
                    // activity result, so the target sees the request code it was registered with.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }

                // The sheet closes whether or not a target was set.
                dismissAllowingStateLoss();
            }
        });

        /**
         * Phone layout clicked
         */
        llPhone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                /**
                 * Send key for add contact for phone
                 */
                Intent intent = new Intent();
                intent.putExtra("key", ContactDetail.Type.PHONE);
                if (getTargetFragment() != null)
                {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }

                dismissAllowingStateLoss();
            }
        });

        /**
         * Email layout clicked
         */
        llEmail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                /**
                 * Send key for add contact for email
                 */
                Intent intent = new Intent();
                // Same flow as the mobile and phone rows, differing only in the type sent.
                intent.putExtra("key", ContactDetail.Type.EMAIL);
                if (getTargetFragment() != null)
                {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }

                dismissAllowingStateLoss();
            }
        });

        return view;
    }
}
