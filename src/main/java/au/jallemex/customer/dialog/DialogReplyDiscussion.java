/*
 * Shows a full-screen dialog where the user types a reply to a discussion and sends it on a
 * background thread. The factory stores the reply target in the arguments, and onCreate reads it
 * back into fields. onCreateDialog builds the view and enables Send only for non-blank text. When
 * the last activity is ComplaintMessagesActivity, Send posts the reply with the type "complaint";
 * otherwise it uses "booking". Only a success response dismisses the dialog and hands the response
 * and item_position to the host's callback, on the main thread.
 */
package au.jallemex.customer.dialog;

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

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ComplaintMessagesActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AddReplyBookingDiscussion;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.ReplyDiscussionCallBack;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

public class DialogReplyDiscussion extends DialogFragment
{
    /**
     * Set in onAttach only when the host implements ReplyDiscussionCallBack; otherwise it stays
     * null and a successful send will throw; that exception is caught and logged on the UI thread.
     */
    public ReplyDiscussionCallBack callback;
    /**
     * Sent as the id argument of addReplyDiscussion; reset from the "id" argument in onCreate.
     */
    int id;
    private ProgressBar pb_send;

    /*
     *  id is required to add a discussion reply
     *  parent_id is required to add a discussion reply
     *  item_position is at which position of discussion this dialog is opened
     *  these all parameters are required to redraw view when any new reply is added
     */
    private String parent_id;
    /**
     * Passed back unchanged with the response, so the host can tell which entry the reply belongs
     * to.
     */
    private int item_position;
    /**
     * Passed as the first argument of addReplyDiscussion; the factory fills it from its
     * customerData parameter.
     */
    private String access_Token;
    /**
     * Written into the arguments bundle, so it is restored with the other values after the
     * fragment is recreated.
     */
    private int customerID;
    /**
     * Kept as a field because the send threads pass it to the progress helpers alongside pb_send.
     */
    private TextView tcaSendReply;
    /**
     * setData does not take this flag, so it stays false until onCreate reads the
     * "isCustomerMessage" argument.
     */
    private boolean isCustomerMessage;

    /**
     * customerData is stored both as the access token argument and as a field; customerID is
     * stored the same way.
     */
    public static DialogReplyDiscussion getInstanceOFDialogReplyDiscussion(String customerData, int customerID
            , int id, String parent_id, int item_position,boolean isCustomerMessage)
    {
        DialogReplyDiscussion messageDialog = new DialogReplyDiscussion();

        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putString("parent_id", parent_id);
        bundle.putInt("item_position", item_position);
        bundle.putString("access_Token", customerData);
        bundle.putBoolean("isCustomerMessage",isCustomerMessage);
        bundle.putInt("customerID", customerID);

        messageDialog.setArguments(bundle);

        // Fields are set directly so they hold values before onCreate runs; onCreate then
        // overwrites them from the bundle.
        messageDialog.setData(customerData,customerID,id,parent_id,item_position);


        return messageDialog;
    }

    /**
     * Copies five of the factory values; the values are read again from the arguments in onCreate.
     */
    private void setData(String customerData, int customerID, int id, String parent_id, int item_position)
    {
        this.id= id;
        this.parent_id = parent_id;
        this.item_position = item_position;
        this.customerID = customerID;
        this.access_Token = customerData;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep what setData left, or their defaults. If a key is
        // missing, getInt yields 0 and getString yields null.
        if (getArguments() != null)
        {
            id = getArguments().getInt("id");
            parent_id = getArguments().getString("parent_id");
            item_position = getArguments().getInt("item_position");
            access_Token = getArguments().getString("access_Token");
            isCustomerMessage = getArguments().getBoolean("isCustomerMessage");
            customerID = getArguments().getInt("customerID");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Returns the superclass view; the visible content comes from onCreateDialog instead.
        return super.onCreateView(inflater, container, savedInstanceState);

    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        View ratingView =  View.inflate(getActivity(), R.layout.dialog_reply_discussion, null);
        ratingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        tcaSendReply = ratingView.findViewById(R.id.tca_send_reply);
        EditText edReply = ratingView.findViewById(R.id.ed_reply);
        TextView ta_back = ratingView.findViewById(R.id.ta_back);
        pb_send = ratingView.findViewById(R.id.pb_send);

        // Focus on the reply box together with SOFT_INPUT_STATE_VISIBLE opens the keyboard as soon
        // as the dialog shows.
        edReply.requestFocus();
        if(dialog.getWindow()!=null)
        {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // Send starts disabled and gray because the box is empty; the watcher below takes over
        // from the first edit.
        tcaSendReply.setEnabled(false);
        tcaSendReply.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity,R.color.color_gray_ddd));

        edReply.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Checks the trimmed text: "   " trims to "" and keeps Send disabled, while " hi "
                // becomes "hi" and enables it. Both conditions are true for exactly the same
                // input.
                if(editable.toString().trim().equalsIgnoreCase("") || editable.toString().trim().length() ==0)
                {
                    tcaSendReply.setEnabled(false);
                    tcaSendReply.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity,R.color.color_gray_ddd));
                }else {
                    tcaSendReply.setEnabled(true);
                    tcaSendReply.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity,R.color.colorPrimary));
                }
            }
        });

        tcaSendReply.setOnClickListener(view ->
        {
            // Connectivity is read once per click. When offline, only the no-internet message
            // shows, and no thread or request starts.
            if (MainApplication.isConnected)
            {
                if(MainApplication.sLastActivity instanceof ComplaintMessagesActivity)
                {
                    // The network call runs off the main thread; the progress calls made from
                    // this thread rely on MsgWrapper handling that itself, and dismiss and the
                    // callback are posted to the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AddReplyBookingDiscussion bookingDiscussion;
                                // Progress is shown from the worker thread, before the request is
                                // made.
                                MsgWrapper.showRingProgress(pb_send, tcaSendReply);

                                // The text is read here, on the worker thread, and sent untrimmed;
                                // only the type string "complaint" sets this branch apart.
                                bookingDiscussion = RequestWrapper.addReplyDiscussion(access_Token, customerID, id, parent_id, "complaint", edReply.getText().toString());
                                // A null response or any type other than success posts nothing, so
                                // the dialog stays open with its text. Control still reaches the
                                // keyboard and progress steps below.
                                if (bookingDiscussion != null) {
                                    switch (bookingDiscussion.getType()) {
                                        case success:
                                            // Dismiss and the callback touch the UI, so they are
                                            // posted to the main looper and run in that order. If
                                            // callback is null, the exception is recorded and the
                                            // dialog is already dismissed.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        dialog.dismiss();
                                                        callback.RefreshReplyDiscussion(bookingDiscussion, item_position);
                                                    } catch (Exception e) {
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                            // On success the progress is dismissed here and again
                                            // after the catch block, so this path calls it twice.
                                            MsgWrapper.dismissRingProgress(pb_send, tcaSendReply);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                            {
                                // This bare block runs after the try/catch on every path: success,
                                // non-success, null response, or a caught exception.
                                Utils.hideMyKeyboard(view);
                            }

                            // Runs on every path, so the progress ring ends even when the request
                            // throws.
                            MsgWrapper.dismissRingProgress(pb_send, tcaSendReply);
                        }
                    }).start();
                }else
                {
                    // Same flow as the complaint branch, used for any other last activity.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try
                            {

                                AddReplyBookingDiscussion bookingDiscussion;
                                MsgWrapper.showRingProgress(pb_send, tcaSendReply);

                                // Identical to the complaint request except for the type string
                                // "booking".
                                bookingDiscussion = RequestWrapper.addReplyDiscussion(access_Token , customerID, id, parent_id, "booking", edReply.getText().toString());
                                if (bookingDiscussion != null)
                                {
                                    switch (bookingDiscussion.getType())
                                    {
                                        case success:

                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        dialog.dismiss();
                                                        callback.RefreshReplyDiscussion(bookingDiscussion, item_position);
                                                    } catch (Exception e) {
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                            MsgWrapper.dismissRingProgress(pb_send,tcaSendReply);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }catch (Exception e)
                            {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                            {
                                Utils.hideMyKeyboard(view);
                            }

                            MsgWrapper.dismissRingProgress(pb_send, tcaSendReply);
                        }
                    }).start();
                }
            }
            else
            {
                MsgWrapper.MsgNoInternetConnection();
            }

        });

        ta_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Back hides the keyboard and closes the dialog without sending anything or
                // calling the callback.
                Utils.hideMyKeyboard(view);
                dialog.dismiss();
            }
        });

        // The no-title feature has to be requested before setContentView; Android throws if a
        // window feature is requested after content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ratingView);
        // Uses the application context for the rounded background drawable.
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.dialog_round_image_view));
        // Set after the content so the dialog window fills the screen in both directions.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public void onAttach(Context context) {

        // A failed cast only prints the stack trace, leaving callback as it was.
        super.onAttach(context);
        try
        {
            callback = (ReplyDiscussionCallBack) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity)
    {
        // This older overload does the same cast with the Activity; when both overloads run, they
        // assign the same host object.
        super.onAttach(activity);
        try
        {
            callback = (ReplyDiscussionCallBack) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
}
