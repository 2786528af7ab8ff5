/*
 * Shows a bottom sheet of email actions for one item, passes the tapped action to a
 * SendEmailCallback, then closes itself. A caller builds it through newInstance, which stores the
 * email type, the forms flag and the callback in plain fields. onCreateView reads those fields to
 * decide which rows are visible and wires each row to one callback method followed by dismiss. The
 * values live only in memory, so onCreate closes a sheet that the system restores without them.
 */
package au.jallemex.app.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.SendEmailCallback;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class EmailOptionsBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * Compared case-insensitively with "estimate". Any other value leaves the preview-booking row
     * as the layout defines it.
     */
    private String email_type;
    private SendEmailCallback sendEmailCallback;
    /**
     * True shows the email-forms row and false hides it; it is applied on every view creation.
     */
    private boolean is_show_email_forms;

    /**
     * The arguments are not put into a Bundle, so only this instance holds them.
     */
    public static EmailOptionsBottomSheetDialog newInstance(String email_type, boolean _is_show_email_forms, SendEmailCallback sendEmailCallback) {
        EmailOptionsBottomSheetDialog f = new EmailOptionsBottomSheetDialog();
        f.setData(email_type, _is_show_email_forms, sendEmailCallback);
        return f;
    }

    public void setData(String email_type, boolean _is_show_email_forms, SendEmailCallback sendEmailCallback) {
        this.email_type = email_type;
        this.sendEmailCallback = sendEmailCallback;
        this.is_show_email_forms = _is_show_email_forms;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The type and callback are not kept across recreation, so a restored sheet closes itself.
        if (savedInstanceState != null && sendEmailCallback == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Inflated without a parent; each action row below is looked up by id in this view.
        View view = View.inflate(getActivity(), R.layout.send_email_options_dialog, null);
        LinearLayout llEmailInvoice = view.findViewById(R.id.llEmailInvoice);
        LinearLayout llPreviewBooking = view.findViewById(R.id.llPreviewBooking);
        LinearLayout llEmail_Estimate = view.findViewById(R.id.llEmail_Estimate);
        LinearLayout llEmail_Photos = view.findViewById(R.id.llEmail_Photos);
        LinearLayout llEmail_forms = view.findViewById(R.id.llEmail_forms);


        // The estimate row's visibility is set only when a user is logged in and that user's
        // mobile-send-estimate flag is on. Otherwise the row keeps whatever visibility the layout
        // gives it, even for an estimate.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isMobile_send_estimate_flag())
        {
            // A null email_type counts as not an estimate, here and below.
            if ("estimate".equalsIgnoreCase(email_type)) {
                llEmail_Estimate.setVisibility(View.VISIBLE);
            } else {
                llEmail_Estimate.setVisibility(View.GONE);
            }
        }

        if (is_show_email_forms) {
            llEmail_forms.setVisibility(View.VISIBLE);
        } else {
            llEmail_forms.setVisibility(View.GONE);
        }

        // For an estimate the preview-booking row is hidden. For any other type this code leaves
        // its visibility untouched.
        if ("estimate".equalsIgnoreCase(email_type)) {
            llPreviewBooking.setVisibility(View.GONE);
        }

        // The invoice and preview-booking rows share one callback method and are told apart by its
        // boolean: true for the invoice row, false for preview booking.
        llEmailInvoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each row calls the callback before dismiss(), so the action is handed over while
                // the sheet is still attached.
                sendEmailCallback.sendInvoicePreviewBookingEmail(true);
                dismiss();
            }
        });
        llPreviewBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmailCallback.sendInvoicePreviewBookingEmail(false);
                dismiss();
            }
        });
        llEmail_Estimate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmailCallback.sendEstimateEmail();
                dismiss();
            }
        });
        llEmail_Photos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmailCallback.sendJobPhotos();
                dismiss();
            }
        });
        llEmail_forms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmailCallback.sendEmailForms();
                dismiss();
            }
        });

        return view;
    }
}
