/*
 * Shows a full-screen dialog where the user types a reply to a discussion entry and sends it to
 * the server. The factory stores the entry id, parent id, list position and discussion type in the
 * fragment arguments, and onCreate reads them back. Send stays disabled until the text has
 * non-blank content. When connected, tapping Send runs RequestWrapper.addReplyDiscussion on a
 * worker thread, using the type "complaint" when the current activity is ComplaintMessagesActivity
 * and the stored type otherwise. A successful reply closes the dialog and passes the response and
 * list position to the host's ReplyDiscussionCallBack on the main thread.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ComplaintMessagesActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AddReplyBookingDiscussion;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.ReplyDiscussionCallBack;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class DialogReplyDiscussion extends DialogFragment {
    /**
     * The host activity, set in onAttach; after a successful send it receives the reply response
     * and the list position.
     */
    public ReplyDiscussionCallBack callback;
    int id;
    private int item_position;
    private String parent_id;
    String type;

    public DialogReplyDiscussion() {
    }

    /**
     * Instances should come from this factory, because onCreate reads every value from the
     * arguments bundle and would throw NullPointerException if none were set.
     */
    public static DialogReplyDiscussion getInstanceOFDialogReplyDiscussion(int id, String parent_id, int item_position, String type) {
        DialogReplyDiscussion reply_discussion = new DialogReplyDiscussion();
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putString("parent_id", parent_id);
        bundle.putInt("item_position", item_position);
        bundle.putString("type", type);
        reply_discussion.setArguments(bundle);

        // Also sets the fields directly, though onCreate overwrites them with the same values from
        // the arguments.
        reply_discussion.setData(id, parent_id, item_position, type);
        return reply_discussion;
    }

    private void setData(int id, String parent_id, int item_position, String type) {
        this.id = id;
        this.parent_id = parent_id;
        this.item_position = item_position;
        this.type = type;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments survive fragment recreation, so reading the values from them here keeps them
        // valid after a configuration change.
        id = getArguments().getInt("id");
        parent_id = getArguments().getString("parent_id");
        item_position = getArguments().getInt("item_position");
        type = getArguments().getString("type");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returns the default view, so what the user sees is the dialog built in onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);


    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());

        View rootView = View.inflate(getActivity(), R.layout.dialog_reply_discussion, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView tv_send_reply = rootView.findViewById(R.id.tca_send_reply);
        EditText ed_reply = rootView.findViewById(R.id.ed_reply);
        TextView ta_back = rootView.findViewById(R.id.ta_back);
        ProgressBar pb_send = rootView.findViewById(R.id.pb_send);

        // Focusing the input and asking for a visible soft input state opens the keyboard as soon
        // as the dialog appears.
        ed_reply.requestFocus();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // Send starts disabled and gray because the field starts empty; the watcher below keeps
        // its enabled state and colour in step with the text.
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
                // Whitespace-only text counts as empty: "   " trims to "" and disables Send, while
                // " ok " trims to "ok" and enables it in the primary colour.
                if (editable.toString().trim().equalsIgnoreCase("") || editable.toString().trim().length() == 0) {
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
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);

                // Connectivity is checked once, at tap time. When offline, no thread starts, a
                // no-connection message is shown, and the dialog stays open with the text kept.
                if (MainApplication.isConnected) {
                    // A complaint screen always sends the type "complaint", whatever type was
                    // passed to the factory.
                    if (MainApplication.sLastActivity instanceof ComplaintMessagesActivity) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    MsgWrapper.showRingProgress(pb_send, tv_send_reply);
                                    // The reply text is read when the request starts and passed to
                                    // the request untrimmed, unlike the trimmed check that enables
                                    // Send.
                                    AddReplyBookingDiscussion addReplyBookingDiscussion = RequestWrapper.addReplyDiscussion(id, parent_id, "complaint", ed_reply.getText().toString());
                                    // A null response, or any type other than success, leaves the
                                    // dialog open with the text in place; only the progress ring
                                    // is reset below, and no error is shown.
                                    if (addReplyBookingDiscussion != null && addReplyBookingDiscussion.getType() == Utils.MessageType.success) {
                                        // The callback and dismiss are posted to the UI thread.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Dismissing before the callback means the dialog
                                                    // closes even if the callback throws, and the catch
                                                    // records that exception.
                                                    dialog.dismiss();
                                                    callback.RefreshReplyDiscussion(addReplyBookingDiscussion, item_position);
                                                } catch (Exception e) {
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        MsgWrapper.dismissRingProgress(pb_send, tv_send_reply);
                                    }
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }

                                // These steps run on every path, including after a caught
                                // exception, so the ring is reset and the keyboard hidden even
                                // when the request failed.
                                Utils.hideMyKeyboard(v);
                                MsgWrapper.dismissRingProgress(pb_send, tv_send_reply);
                            }
                        }).start();
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    MsgWrapper.showRingProgress(pb_send, tv_send_reply);
                                    // Same flow as the complaint branch, except that the request
                                    // uses the type given to the factory.
                                    AddReplyBookingDiscussion addReplyBookingDiscussion = RequestWrapper.addReplyDiscussion(id, parent_id, type, ed_reply.getText().toString());
                                    if (addReplyBookingDiscussion != null && addReplyBookingDiscussion.getType() == Utils.MessageType.success) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    dialog.dismiss();
                                                    callback.RefreshReplyDiscussion(addReplyBookingDiscussion, item_position);
                                                } catch (Exception e) {
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        MsgWrapper.dismissRingProgress(pb_send, tv_send_reply);
                                    }
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }

                                Utils.hideMyKeyboard(v);
                                MsgWrapper.dismissRingProgress(pb_send, tv_send_reply);
                            }
                        }).start();
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });

        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back hides the keyboard first, then closes the dialog without sending.
                Utils.hideMyKeyboard(v);
                dialog.dismiss();
            }
        });

        // The no-title feature must be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        // The rounded drawable replaces the default window background, and the next line makes the
        // window fill the screen.
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.dialog_round_image_view));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        // A failed cast leaves callback null, and a later successful send then throws a
        // NullPointerException. That exception is caught and logged on the UI thread.
        super.onAttach(context);
        try {
            callback = (ReplyDiscussionCallBack) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * The Activity overload does the same cast as the Context one, so callback is set whichever
     * form the framework calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (ReplyDiscussionCallBack) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
}
