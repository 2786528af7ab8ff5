package au.jallemex.app.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;

/**
 * Asks for a new invoice number, prefilled from the "inv_num" argument. Save hands the number to
 * the host activity (an EditInvNumDialogCallback), which sends it and then either closes this
 * dialog or writes the server's error into tv_error; progressBar3 replaces tv_save meanwhile.
 */
public class EditInvNumDialog extends DialogFragment {

    public ProgressBar progressBar3;
    public TextView tv_save;
    public TextView tv_error;
    private EditText et_inv_num;

    public EditInvNumDialog() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = View.inflate(getActivity(), R.layout.dialog_edit_inv_num, null);
        et_inv_num = rootView.findViewById(R.id.et_inv_num);
        tv_error = rootView.findViewById(R.id.tv_error);
        tv_save = rootView.findViewById(R.id.tv_save);
        TextView tv_cancel = rootView.findViewById(R.id.tv_cancel);
        progressBar3 = rootView.findViewById(R.id.progressBar3);

        if (getArguments() != null && getArguments().getString("inv_num") != null) {
            et_inv_num.setText(getArguments().getString("inv_num"));
            et_inv_num.setSelection(et_inv_num.getText().length());
        }
        tv_error.setVisibility(View.GONE);

        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String invoiceNum = et_inv_num.getText().toString().trim();
                // An empty number is refused here; the server checks the rest (e.g. duplicates).
                if (invoiceNum.equalsIgnoreCase("")) {
                    tv_error.setText(R.string.field_is_required);
                    tv_error.setVisibility(View.VISIBLE);
                    return;
                }
                tv_error.setVisibility(View.GONE);
                if (getActivity() instanceof EditInvNumDialogCallback) {
                    ((EditInvNumDialogCallback) getActivity()).returnInvoiceNum(invoiceNum, EditInvNumDialog.this);
                }
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final Dialog mDialog = new Dialog(getActivity());
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            mDialog.getWindow().setGravity(Gravity.CENTER);
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        mDialog.setContentView(rootView);
        return mDialog;
    }
}
