/*
 * Shows a contractor attribute's extra-info text, rendered from HTML, in a centred dialog. The
 * dialog reuses the area-size layout with its image and title hidden. getInstance stores the
 * attribute through setData, and onCreateDialog takes the text from the attribute when it is
 * present, otherwise from the saved state. onSaveInstanceState writes that text back so it
 * survives recreation, and tapping cancel or touching outside closes the dialog.
 */
package au.jallemex.customer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;

import dk.waxing.app.R;

public class ExtraInfoDialog extends DialogFragment {

    /**
     * Set only through setData, so it is null after the system recreates the dialog.
     */
    private ContractorAttribute contractorAttribute;

    public ExtraInfoDialog() {
    }

    /**
     * Bundle key under which extraInfo is saved and restored.
     */
    private static final String KEY_EXTRA_INFO = "extra_info";

    /**
     * The text actually shown; it is filled in onCreateDialog, so onSaveInstanceState saves
     * whatever was last displayed.
     */
    private String extraInfo;

    /**
     * The attribute is held in a field, not arguments, so it is null if the system recreates the
     * dialog; its extra info text is kept in the saved state instead.
     */
    public static ExtraInfoDialog getInstance(ContractorAttribute contractorAttribute) {
        ExtraInfoDialog fragment = new ExtraInfoDialog();
        fragment.setData(contractorAttribute);
        return fragment;
    }

    public void setData(ContractorAttribute contractorAttribute) {
        this.contractorAttribute = contractorAttribute;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment creates its dialog before onCreateView runs, so getDialog() already
        // returns the dialog built in onCreateDialog.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The inherited method supplies no view here; the content is the view set on the dialog
        // window in onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_EXTRA_INFO, extraInfo);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Built with the application's last recorded activity as context rather than with
        // getActivity().
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        LayoutInflater factory = MainApplication.sLastActivity.getLayoutInflater();
        final View view = factory.inflate(R.layout.customer_dialog_area_size, null);

        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        ImageView ivImage = view.findViewById(R.id.iv_image);
        TextView tvQuantityTitle = view.findViewById(R.id.tv_quantity_title);
        TextView tvQuantityDescription = view.findViewById(R.id.tv_quantity_description);

        //Hide quantity image and title
        ivImage.setVisibility(View.GONE);
        tvQuantityTitle.setVisibility(View.GONE);

        //Cancel dialog
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        //Set quantity description value
        if (contractorAttribute != null) {
            // A live attribute takes priority over saved state. For example, after recreation
            // contractorAttribute is null, so the text saved under KEY_EXTRA_INFO is used instead.
            extraInfo = contractorAttribute.getContractor_extra_info();
        } else if (savedInstanceState != null) {
            extraInfo = savedInstanceState.getString(KEY_EXTRA_INFO);
        }
        tvQuantityDescription.setText(Utils.fromHtml(extraInfo));

        dialog.setCanceledOnTouchOutside(true);

        if (dialog.getWindow() != null) {
            // requestFeature has to run before setContentView below, because Android rejects
            // window feature requests once content is set.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // The dialog takes full width, and its height wraps the text.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        return dialog;
    }
}
