/*
 * Centred dialog showing a picture with a title and a description. getInstance stores the three
 * strings in fields through setData, and onCreateDialog builds its own Dialog on the last
 * activity, loading the picture with Picasso and filling the two texts. The data is held only in
 * fields, not in fragment arguments, so setData must run before the dialog is created. The cancel
 * text and a tap outside both close it.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.app.MainApplication;

import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

public class AreaSizeInfoDialog extends DialogFragment {
    private String imagePath, quantityTitle, quantityDescription;

    public static DialogFragment getInstance(String image, String quantityTitle, String description) {
        AreaSizeInfoDialog dialog = new AreaSizeInfoDialog();
        dialog.setData(image, quantityTitle, description);
        return dialog;
    }

    public void setData(String imagePath, String quantityTitle, String quantityDescription) {
        this.imagePath = imagePath;
        this.quantityTitle = quantityTitle;
        this.quantityDescription = quantityDescription;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // getDialog() is non-null here because the dialog is created before onCreateView runs.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With no layout given to the constructor the base call returns null, so all content comes
        // from the window set in onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        View rootView = MainApplication.sLastActivity.getLayoutInflater().inflate(R.layout.customer_dialog_area_size, null);

        TextView tv_cancel = (TextView) rootView.findViewById(R.id.tv_cancel);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.iv_image);
        TextView tv_quantity_title = (TextView) rootView.findViewById(R.id.tv_quantity_title);
        TextView tv_quantity_description = (TextView) rootView.findViewById(R.id.tv_quantity_description);

        // default_photo shows until the image has loaded.
        Picasso.get().load(imagePath).placeholder(R.drawable.default_photo).into(imageView);

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismissAllowingStateLoss lets the close go through even after the activity has
                // saved its state.
                dismissAllowingStateLoss();
            }
        });
        tv_quantity_title.setText(quantityTitle);
        tv_quantity_description.setText(quantityDescription);

        // A tap outside the window cancels the dialog as well as the cancel text.
        dialog.setCanceledOnTouchOutside(true);

        if (dialog.getWindow() != null) {
            // requestFeature must run before setContentView below, or the window throws.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // position
        dialog.getWindow().setGravity(Gravity.CENTER);

        dialog.getWindow().setContentView(rootView);
        // Full screen width, height of the content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }
}
