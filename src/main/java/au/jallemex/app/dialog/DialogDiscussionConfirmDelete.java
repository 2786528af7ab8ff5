/*
 * Shows a confirm dialog for deleting a discussion entry and hands the delete itself to the host
 * activity. setDialogInfo stores the discussion type, an image flag and the entry, which is cast
 * to BookingDiscussionResultObject or ContractorDiscussion according to the type. The image flag
 * adds a warning before the prompt text. Tapping Delete passes the stored entry and this dialog to
 * the host's DiscussionDeletable.Delete, which can reach the public OK button and progress bar
 * through the dialog. This class does not dismiss itself on that path; Cancel, or a tap when no
 * type was set, closes it.
 */
package au.jallemex.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.db.table.ContractorDiscussion;
import au.jallemex.app.interfaces.DiscussionDeletable;

public class DialogDiscussionConfirmDelete extends DialogFragment {
    private BookingDiscussionResultObject discussion;
    private ContractorDiscussion contractorDiscussion ;
    /**
     * Public so that the DiscussionDeletable receiving this dialog can reach the OK button and the
     * progress bar.
     */
    public TextView tvOk;
    public ProgressBar pb_confirm;
    private DiscussionDeletable deleteListener;
    Utils.DiscussionType type;
    private boolean imageFlag;

    public DialogDiscussionConfirmDelete() {

    }

    /**
     * Must be called before Delete is tapped. type must not be null, because switching on a null
     * enum throws NullPointerException, and discussion must match the type or the cast throws
     * ClassCastException. Types not listed leave both entry fields unchanged.
     */
    public void setDialogInfo(Utils.DiscussionType type, Object discussion,boolean imageFlag) {
        this.type = type;
        this.imageFlag = imageFlag;
        switch (type){
            case complaint:
            case booking:
            case invoice:
            case estimate:
                this.discussion = (BookingDiscussionResultObject) discussion;
                break;
            case contractor:
                this.contractorDiscussion = (ContractorDiscussion) discussion;
                break;
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = View.inflate(getActivity(), R.layout.general_confirm_dialog, null);
        TextView head = rootView.findViewById(R.id.Title);
        TextView subTitle = rootView.findViewById(R.id.subTitle);

        TextView tvCancel = rootView.findViewById(R.id.No);
        tvOk = rootView.findViewById(R.id.Yes);
        pb_confirm = rootView.findViewById(R.id.progressBar3);

        head.setText(getResources().getString(R.string.Confirm));
        tvOk.setText(R.string.delete);
        String deleteMessage = getResources().getString(R.string.Delete_item);
        // With imageFlag set, the prompt reads as the image warning, a space, and then the normal
        // delete text.
        if(imageFlag){
            deleteMessage = getResources().getString(R.string.this_comment_contains_image)+" "+deleteMessage;
        }
        subTitle.setText(deleteMessage);

        final Dialog mDialog = new Dialog(getActivity());
        mDialog.setCanceledOnTouchOutside(false);
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        mDialog.getWindow().setGravity(Gravity.CENTER);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null type means setDialogInfo never ran on this instance, for example after
                // the fragment was recreated, so there is nothing to delete and the dialog just
                // closes.
                if (type == null) {
                    dismissAllowingStateLoss();
                    return;
                }
                // Only the field that matches the type is passed on; anything after that,
                // including closing the dialog, is left to the listener.
                switch (type){
                    case complaint:
                    case booking:
                    case invoice:
                    case estimate:
                        deleteListener.Delete(discussion,DialogDiscussionConfirmDelete.this);
                        break;
                    case contractor:
                        deleteListener.Delete(contractorDiscussion,DialogDiscussionConfirmDelete.this);
                        break;
                }
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });


        mDialog.getWindow().setContentView(rootView);
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mDialog.show();
        return mDialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Because of the instanceof check, a host that does not implement DiscussionDeletable
        // leaves deleteListener null instead of throwing here.
        if (context instanceof DiscussionDeletable) {
            deleteListener = (DiscussionDeletable) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DiscussionDeletable) {
            deleteListener = (DiscussionDeletable) activity;
        }
    }
}
