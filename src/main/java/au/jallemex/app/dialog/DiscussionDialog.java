/*
 * Shows a bottom sheet with copy and delete actions for one discussion message, which is either a
 * booking complaint message or a contractor message. A getInstance overload stores the message and
 * flags through setData, and onCreateView then shows the rows the flags allow and wires them up.
 * Copy puts the decoded message text on the clipboard, and delete opens a confirmation dialog from
 * MyDialog; both close the sheet afterwards. The isContractor flag decides which of the two
 * message fields is read, so it must match the overload that was used.
 */
package au.jallemex.app.dialog;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorDiscussion;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class DiscussionDialog extends BottomSheetDialogFragment {
    private BookingDiscussionResultObject discussionResultObject;
    private ContractorDiscussion contractorDiscussion;
    /**
     * isDeleteShown controls the delete row, imageFlag and isAudio hide the copy row, and
     * isContractor chooses between contractorDiscussion and discussionResultObject.
     */
    private boolean isDeleteShown, imageFlag, isContractor, isAudio = false;


    /**
     * Data is set on the instance, not in arguments, so it exists only on this instance and not on
     * one the framework recreates.
     */
    public static BottomSheetDialogFragment getInstance(BookingDiscussionResultObject discussionResultObject, boolean isDeleteShown, boolean imageFlag, boolean isContractor) {
        DiscussionDialog discussionDialog = new DiscussionDialog();
        discussionDialog.setData(discussionResultObject, isDeleteShown, imageFlag, isContractor);
        return discussionDialog;
    }

    public static BottomSheetDialogFragment getInstance(ContractorDiscussion discussionResultObject, boolean isDeleteShown, boolean imageFlag, boolean isContractor) {
        DiscussionDialog discussionDialog = new DiscussionDialog();
        discussionDialog.setData(discussionResultObject, isDeleteShown, imageFlag, isContractor);
        return discussionDialog;
    }

    public static BottomSheetDialogFragment getInstance(ContractorDiscussion discussionResultObject, boolean isDeleteShown, boolean imageFlag, boolean isContractor, boolean isAudio) {
        DiscussionDialog discussionDialog = new DiscussionDialog();
        discussionDialog.setData(discussionResultObject, isDeleteShown, imageFlag, isContractor, isAudio);
        return discussionDialog;
    }

    /**
     * The booking overload leaves contractorDiscussion unset and forces isAudio to false.
     */
    public void setData(BookingDiscussionResultObject discussionResultObject, boolean isDeleteShown, boolean imageFlag, boolean isContractor) {
        this.discussionResultObject = discussionResultObject;
        this.isDeleteShown = isDeleteShown;
        this.imageFlag = imageFlag;
        this.isContractor = isContractor;
        this.isAudio = false;
    }

    /**
     * Same as the five-argument overload below with isAudio false.
     */
    public void setData(ContractorDiscussion discussionResultObject, boolean isDeleteShown, boolean imageFlag, boolean isContractor) {
        this.contractorDiscussion = discussionResultObject;
        this.isDeleteShown = isDeleteShown;
        this.imageFlag = imageFlag;
        this.isContractor = isContractor;
        this.isAudio = false;
    }

    public void setData(ContractorDiscussion discussionResultObject, boolean isDeleteShown, boolean imageFlag, boolean isContractor, boolean isAudio) {
        this.contractorDiscussion = discussionResultObject;
        this.isDeleteShown = isDeleteShown;
        this.imageFlag = imageFlag;
        this.isContractor = isContractor;
        this.isAudio = isAudio;
    }


    /**
     * Both onAttach overrides only call through to the superclass.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The message fields are not kept across recreation, so a restored sheet closes itself.
        if (savedInstanceState != null && discussionResultObject == null && contractorDiscussion == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.discussion_popup_layout, container, false);
        LinearLayout copyLayout = view.findViewById(R.id.ll_copy);
        LinearLayout deleteLayout = view.findViewById(R.id.ll_delete);
        if (isDeleteShown) {
            deleteLayout.setVisibility(View.VISIBLE);
        } else {
            deleteLayout.setVisibility(View.GONE);
        }

        // Audio and image messages have no text to copy, so the copy row is hidden for them.
        if (isAudio || imageFlag) {
            copyLayout.setVisibility(View.GONE);
        } else {
            copyLayout.setVisibility(View.VISIBLE);
        }

        copyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads contractorDiscussion when isContractor is set and discussionResultObject
                // otherwise; whichever field the chosen overload did not set is null here. The
                // text goes through Utils.decodeRequestObjects before it is copied, with a null
                // clip label.
                if (isContractor) {
                    ClipboardManager clipboard = (ClipboardManager) MainApplication.sLastActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(null, Utils.decodeRequestObjects(contractorDiscussion.getUser_message()));
                        clipboard.setPrimaryClip(clip);
                    }
                } else {
                    ClipboardManager clipboard = (ClipboardManager) MainApplication.sLastActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(null, Utils.decodeRequestObjects(discussionResultObject.getUser_message()));
                        clipboard.setPrimaryClip(clip);
                    }
                }

                // The sheet closes after copying whether or not a clipboard service was available.
                dismissAllowingStateLoss();

            }
        });

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, the no-connection message is shown instead of the confirmation.
                // The confirmation gets the discussion type that matches the source, the message
                // and imageFlag, and it is shown on the last activity's fragment manager under the
                // tag "Confirm".
                if (isContractor) {
                    if (MainApplication.isConnected) {
                        try {
                            MyDialog.newInstanceOFDialogDiscussionConfirmDelete(Utils.DiscussionType.contractor, contractorDiscussion, imageFlag).show(MainApplication.sLastActivity.getSupportFragmentManager(), "Confirm");
                        } catch (Exception e) {
                            // A failure while building or showing the confirmation is printed and
                            // reported to Crashlytics instead of crashing the app.
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                } else {
                    if (MainApplication.isConnected) {
                        try {
                            MyDialog.newInstanceOFDialogDiscussionConfirmDelete(Utils.DiscussionType.complaint, discussionResultObject, imageFlag).show(MainApplication.sLastActivity.getSupportFragmentManager(), "Confirm");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
                // The sheet closes in every case, including when offline or after a failed show.
                dismissAllowingStateLoss();
            }
        });
        return view;

    }
}
