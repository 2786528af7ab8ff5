/*
 * The factory puts the parent id and the list position into the arguments bundle, and onCreate
 * reads them back into fields. onCreateDialog builds the view and enables Send only for non-blank
 * text. On a tap while online, it posts the reply on a worker thread and then goes back to the
 * main thread to close the dialog and notify the host. onAttach sets the callback; when it stays
 * null, the reply is still sent but nothing is refreshed.
 */
package au.jallemex.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AddContractorDiscussion;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.ReplyDiscussionCallBack;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

/**
 * Full-screen dialog for replying to a message of the contractor's own discussion with the office.
 * The reply goes to add-contractor-discussion under the parent message, and the host activity,
 * which must implement ReplyDiscussionCallBack, gets the new reply with the parent's position.
 */
public class DialogReplyContractorDiscussion extends DialogFragment {
    public ReplyDiscussionCallBack callback;
    private String parent_id;
    private int item_position;

    public DialogReplyContractorDiscussion() {
    }

    /**
     * The values travel in the arguments because the framework re-creates fragments through the
     * no-argument constructor and restores their arguments, not their fields.
     */
    public static DialogReplyContractorDiscussion getInstanceOFDialogReplyDiscussion(String parent_id, int item_position) {
        DialogReplyContractorDiscussion reply_discussion = new DialogReplyContractorDiscussion();
        Bundle bundle = new Bundle();
        bundle.putString("parent_id", parent_id);
        bundle.putInt("item_position", item_position);
        reply_discussion.setArguments(bundle);
        return reply_discussion;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            parent_id = getArguments().getString("parent_id");
            // If the key is missing, getInt returns 0, so the callback would refer to the first
            // list item.
            item_position = getArguments().getInt("item_position");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());

        View rootView = View.inflate(getActivity(), R.layout.dialog_reply_discussion, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final TextView tv_send_reply = rootView.findViewById(R.id.tca_send_reply);
        final EditText ed_reply = rootView.findViewById(R.id.ed_reply);
        TextView ta_back = rootView.findViewById(R.id.ta_back);
        final ProgressBar pb_send = rootView.findViewById(R.id.pb_send);

        // Focusing the field together with SOFT_INPUT_STATE_VISIBLE opens the keyboard as soon as
        // the dialog appears.
        ed_reply.requestFocus();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // Send stays disabled until the reply holds something other than whitespace.
        tv_send_reply.setEnabled(false);
        tv_send_reply.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_ddd));

        ed_reply.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only this check trims. For example, "   " keeps Send disabled, but " ok " is
                // sent with its spaces, because the click handler reads the text as typed.
                if (editable.toString().trim().length() == 0) {
                    tv_send_reply.setEnabled(false);
                    tv_send_reply.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_ddd));
                } else {
                    tv_send_reply.setEnabled(true);
                    tv_send_reply.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                }
            }
        });

        tv_send_reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Utils.hideMyKeyboard(v);
                // When offline, no request is made, a no-internet message is shown, and the dialog
                // stays open with its text.
                if (MainApplication.isConnected) {
                    // The text is read here on the UI thread, before the worker thread starts.
                    final String reply = ed_reply.getText().toString();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MsgWrapper.showRingProgress(pb_send, tv_send_reply);
                                // The empty list means the reply carries no attachments. The call
                                // runs on this worker thread, and the result is acted on only when
                                // it is authorised and typed as success.
                                AddContractorDiscussion addContractorDiscussion = RequestWrapper.addReplayContractorDiscussion(reply, new ArrayList<String>(), parent_id);
                                // The dialog closes only on success; otherwise the text stays for
                                // another try.
                                if (addContractorDiscussion != null && addContractorDiscussion.getAuthrezed() && addContractorDiscussion.getType() == Utils.MessageType.success) {
                                    // Dismissing the dialog and calling the host both touch the
                                    // UI, so they are posted to the main looper.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            if (callback != null && addContractorDiscussion.getContractorDiscussion() != null)
                                                callback.RefreshReplyDiscussion(addContractorDiscussion.getContractorDiscussion(), item_position);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // Any exception is only logged and recorded, so the dialog stays
                                // open and the user can retry.
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                            // This line is reached after success, after failure and after an
                            // exception alike, so the progress indicator is always cleared.
                            MsgWrapper.dismissRingProgress(pb_send, tv_send_reply);
                        }
                    }).start();
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });

        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);
                dialog.dismiss();
            }
        });

        // Android requires window features to be requested before content is set, so this call has
        // to come before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.dialog_round_image_view));
        // The rounded background is set first, then the window is stretched to fill the screen in
        // both directions.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads check the host the same way, so the callback is set whichever
        // one the framework calls.
        if (context instanceof ReplyDiscussionCallBack) {
            callback = (ReplyDiscussionCallBack) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ReplyDiscussionCallBack) {
            callback = (ReplyDiscussionCallBack) activity;
        }
    }
}
