/*
 * Asks the user to confirm deleting a discussion comment, then deletes it on the server.
 * newInstance stores the discussion type and casts the object to the class that type uses. The Yes
 * button sends a form request on a background thread, to one of two endpoints chosen by the type.
 * On an authorized, successful reply, the host activity is told through DiscussionDeletable and
 * the dialog closes; any other reply shows an error. The host is picked up in onAttach only if it
 * implements that interface.
 */
package au.jallemex.customer.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.api.respone.DeleteDiscussionResponse;
import au.jallemex.app.api.respone.customer.ChatWithOfficeResultObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.interfaces.DiscussionDeletable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import okhttp3.FormBody;

public class DialogDiscussionConfirmDelete extends DialogFragment {

    private TextView                      Yes;
    private Utils.DiscussionType          type;
    private int                           customerId;
    private String                        accessToken;
    private BookingDiscussionResultObject discussion;
    private DiscussionDeletable           deleteListener;
    private ChatWithOfficeResultObject    chatWithOfficeResultObject;
    private ProgressBar                   progressBar3;
    private boolean                       imageFlag;

    public static DialogDiscussionConfirmDelete newInstance(Utils.DiscussionType discType, Object discussion, boolean imageFlag) {
        DialogDiscussionConfirmDelete dialog = new DialogDiscussionConfirmDelete();
        dialog.setDialogInfo(discType, discussion, imageFlag);
        return dialog;
    }

    /**
     * The object must match the type: a ChatWithOfficeResultObject for customer_discussion, a
     * BookingDiscussionResultObject for booking and complaint, or the cast throws
     * ClassCastException. For a type the switch does not list, neither object is stored.
     */
    public void setDialogInfo(Utils.DiscussionType discType, Object discussion, boolean imageFlag) {
        type = discType;
        this.imageFlag = imageFlag;
        switch (discType) {
        case customer_discussion:
            chatWithOfficeResultObject = (ChatWithOfficeResultObject) discussion;
            break;
        case booking:
        case complaint:
            this.discussion = (BookingDiscussionResultObject) discussion;
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow()
                       .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow()
                   .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = getActivity().getLayoutInflater()
                                 .inflate(R.layout.general_confirm_dialog, container, false);

        // Credentials are read when the view is built. If the read throws, customerId stays 0 and
        // accessToken stays null.
        try {
            SharedPreferences pref = getActivity().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
            accessToken = pref.getString("access_code", "");
            customerId = pref.getInt("customer_id", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        TextView subTitle = view.findViewById(R.id.subTitle);
        Yes = view.findViewById(R.id.Yes);
        TextView No = view.findViewById(R.id.No);
        progressBar3 = view.findViewById(R.id.progressBar3);

        // With imageFlag set, the image warning comes first, then a space, then the usual delete
        // prompt.
        String text = getResources().getString(R.string.Delete_item);
        Yes.setText(R.string.delete);
        //warn that the comment contains an image
        if (imageFlag) {
            text = getResources().getString(R.string.this_comment_contains_image) + " " + text;
        }
        subTitle.setText(text);

        No.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        Yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no type set, Yes only closes the dialog.
                if (type == null) {
                    dismissAllowingStateLoss();
                    return;
                }
                switch (type) {
                case booking:
                // Booking and complaint comments share one object field and one endpoint.
                case complaint:
                    deleteDiscussionBooking(discussion);
                    break;
                case customer_discussion:
                    deleteDiscussionChatWithOffice(chatWithOfficeResultObject);
                    break;
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof DiscussionDeletable) {
            deleteListener = (DiscussionDeletable) context;
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DiscussionDeletable) {
            deleteListener = (DiscussionDeletable) activity;
        }
    }

    /**
     * Runs the request off the UI thread. The type field is sent as the booking constant for both
     * booking and complaint comments.
     */
    public void deleteDiscussionBooking(final BookingDiscussionResultObject discussion) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MsgWrapper.showRingProgress(progressBar3, Yes);
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("type", Utils.DiscussionType.booking + "");
                    formBuilder.add("discussion_id", discussion.getDiscussion_id() + "");
                    formBuilder.add("customer_id", customerId + "");
                    formBuilder.add("access_token", accessToken);
                    formBuilder.add("user_role", "customer");
                    formBuilder.add("os", "android")
                               .add("s3", "1");
                    DeleteDiscussionResponse deleteDiscussion = RequestWrapper.deleteCustomerDiscussion(formBuilder);
                    // The result is checked only when the reply is present and authorized. A null
                    // reply and an unauthorized one both show the same failure message.
                    if (deleteDiscussion != null && deleteDiscussion.getAuthrezed()) {
                        if (deleteDiscussion.getResult()) {
                            // The host is told of the deletion before the dialog closes, so it
                            // gets the deleted object.
                            deleteListener.Delete(discussion);
                            dismissAllowingStateLoss();
                        } else {
                            MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), MainApplication.sLastActivity.getString(R.string.failed_to_delete_comment));
                        }
                    } else {
                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), MainApplication.sLastActivity.getString(R.string.failed_to_delete_comment));
                    }
                    MsgWrapper.dismissRingProgress(progressBar3, Yes);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // This call after the try also runs when the request throws, so the progress ring
                // is cleared and the button restored on every path.
                MsgWrapper.dismissRingProgress(progressBar3, Yes);
            }
        });
        t.start();
    }

    /**
     * Same flow as deleteDiscussionBooking, but it sends no type field, posts to the
     * chat-with-office endpoint, and also reports caught exceptions to Crashlytics.
     */
    public void deleteDiscussionChatWithOffice(final ChatWithOfficeResultObject discussion) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MsgWrapper.showRingProgress(progressBar3, Yes);
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("discussion_id", discussion.getDiscussion_id() + "");
                    formBuilder.add("customer_id", customerId + "");
                    formBuilder.add("access_token", accessToken);
                    formBuilder.add("user_role", "customer");
                    formBuilder.add("os", "android")
                               .add("s3", "1");
                    DeleteDiscussionResponse deleteDiscussion = RequestWrapper.deleteCustomerChatWithOffice(formBuilder);
                    if (deleteDiscussion != null && deleteDiscussion.getAuthrezed()) {
                        if (deleteDiscussion.getResult()) {
                            // The host listener receives the chat object here, not a booking
                            // discussion.
                            deleteListener.Delete(discussion);
                            dismissAllowingStateLoss();
                        } else {
                            MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), MainApplication.sLastActivity.getString(R.string.failed_to_delete_comment));
                        }
                    } else {
                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), MainApplication.sLastActivity.getString(R.string.failed_to_delete_comment));
                    }
                    MsgWrapper.dismissRingProgress(progressBar3, Yes);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance()
                                       .recordException(ex);
                }
                // Clears the progress on the exception path as well as after a normal reply.
                MsgWrapper.dismissRingProgress(progressBar3, Yes);
            }
        });
        t.start();
    }
}
