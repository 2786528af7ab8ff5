/*
 * Bottom sheet with the same three contact rows, mobile, phone and email, that hands a new blank
 * ContactDetail of the chosen type to the host activity through the OnAddContact callback. The
 * listener is taken from the context or activity in onAttach, so the host needs to implement
 * OnAddContact; each click then builds the contact, calls onAddContact and closes the sheet.
 * Unlike CustomerAddContactDialog, no target fragment or Intent is involved.
 */
package au.jallemex.customer.dialog;

import android.app.Activity;
import android.content.Context;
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
import au.jallemex.customer.interfaces.OnAddContact;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import dk.waxing.app.R;

public class CustomerAddProfileContactsDialog extends BottomSheetDialogFragment
{
    /**
     * Host callback assigned in onAttach and used by every row click.
     */
    private OnAddContact mListener;

    public CustomerAddProfileContactsDialog()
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

        View view = MainApplication.sLastActivity.getLayoutInflater().inflate(R.layout.customer_add_contact_dialog, container, false);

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
                // The three rows build identical ContactDetail values apart from the type, so
                // changing these defaults means changing all three calls.
                mListener.onAddContact(new ContactDetail(ContactDetail.Type.MOBILE, 10, true, "", 0, "", false));
                // Closes only after the callback returns, so the listener runs while the sheet is
                // still attached.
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
                mListener.onAddContact(new ContactDetail(ContactDetail.Type.PHONE, 10, true, "", 0, "", false));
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
                mListener.onAddContact(new ContactDetail(ContactDetail.Type.EMAIL, 10, true, "", 0, "", false));
                dismissAllowingStateLoss();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // If the host does not implement OnAddContact, the ClassCastException is caught and
        // printed, and mListener keeps its previous value.
        try
        {
            mListener = (OnAddContact) context;
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * In androidx, super.onAttach(context) calls this overload with the host activity, so the
     * listener is assigned twice from the same host.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mListener = (OnAddContact) activity;
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }
    }
}
