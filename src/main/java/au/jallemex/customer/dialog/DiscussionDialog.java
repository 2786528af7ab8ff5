/*
 * Shows a bottom sheet of actions for one chat message, offering copy and, when allowed, delete.
 * The message is either a booking discussion entry or an office chat entry. A caller builds the
 * sheet through one of the two getInstance overloads, whose setData stores the message and flags
 * and sets isOffice to choose which message field each later step reads. onCreateView closes the
 * sheet when no message is held, shows copy only for a message that decodes to non-blank text, and
 * shows delete according to isDeleteShown. Copy writes the decoded text to the clipboard; delete
 * lets an online customer open a confirmation dialog on the last activity, and both taps close the
 * sheet.
 */
package au.jallemex.customer.dialog;

import android.annotation.SuppressLint;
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

import au.jallemex.app.Utils.ConnectionDetector;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.api.respone.customer.ChatWithOfficeResultObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

@SuppressLint("ValidFragment")
public class DiscussionDialog extends BottomSheetDialogFragment {
    /**
     * Message for the booking path; it is read only while isOffice is false.
     */
    private BookingDiscussionResultObject discussionResultObject;
    /**
     * Controls only whether the delete row is visible; the delete handler itself checks
     * isCustomer, not this flag.
     */
    private boolean isDeleteShown;
    /**
     * Set by whichever setData ran last: false for the booking overload and true for the office
     * one. Neither setter clears the other message field, so this flag, not a null test, decides
     * which message is used.
     */
    private boolean isOffice;
    /**
     * Passed unchanged to the delete confirmation dialog.
     */
    private boolean imageFlag;
    /**
     * Gates the delete action; when it is false, tapping delete only closes the sheet.
     */
    private boolean isCustomer;
    /**
     * Message for the office path; it is read only while isOffice is true.
     */
    private ChatWithOfficeResultObject chatWithOfficeResultObject;

    public DiscussionDialog() {
    }

    /**
     * Data is passed through setters rather than arguments, so after the system recreates the
     * fragment the message objects are null and onCreateView closes the sheet.
     */
    public static BottomSheetDialogFragment getInstance(BookingDiscussionResultObject bookingDiscussionResultObject, boolean isDeleteShown, boolean imageFlag, boolean isCustomer) {
        DiscussionDialog fragment = new DiscussionDialog();
        fragment.setData(bookingDiscussionResultObject, isDeleteShown, imageFlag, isCustomer);
        return fragment;
    }

    public void setData(BookingDiscussionResultObject discussionResultObject, boolean isDeleteShown, boolean imageFlag, boolean isCustomer) {
        this.discussionResultObject = discussionResultObject;
        this.isDeleteShown = isDeleteShown;
        this.imageFlag = imageFlag;
        this.isCustomer = isCustomer;
        this.isOffice = false;
    }

    public static BottomSheetDialogFragment getInstance(ChatWithOfficeResultObject chatWithOfficeResultObject, boolean isDeleteShown, boolean imageFlag, boolean isCustomer) {
        DiscussionDialog fragment = new DiscussionDialog();
        fragment.setData(chatWithOfficeResultObject, isDeleteShown, imageFlag, isCustomer);
        return fragment;
    }

    public void setData(ChatWithOfficeResultObject chatWithOfficeResultObject, boolean isDeleteShown, boolean imageFlag, boolean isCustomer) {
        this.chatWithOfficeResultObject = chatWithOfficeResultObject;
        this.isDeleteShown = isDeleteShown;
        this.imageFlag = imageFlag;
        this.isCustomer = isCustomer;
        this.isOffice = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both fields are null after the system recreates the fragment, because setData never ran;
        // returning no view keeps the code below from dereferencing either message.
        if (discussionResultObject == null && chatWithOfficeResultObject == null) {
            dismissAllowingStateLoss();
            return null;
        }
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // A transparent window background lets the layout's own shape show instead of the default
        // sheet background.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View root = inflater.inflate(R.layout.discussion_popup_layout, container, false);
        LinearLayout llCopy = root.findViewById(R.id.ll_copy);
        LinearLayout llDelete = root.findViewById(R.id.ll_delete);
        if (isDeleteShown) {
            llDelete.setVisibility(View.VISIBLE);
        } else {
            llDelete.setVisibility(View.GONE);
        }

        if (isOffice) {
            // The copy row appears only if the message decodes to something other than whitespace.
            // For example, a message decoding to "  " trims to "", matches "" and hides the row. A
            // null message hides the row without being decoded.
            if (chatWithOfficeResultObject.getUser_message() != null && !(CustomerUtils.decodeRequestObjects(chatWithOfficeResultObject.getUser_message()).trim()).equalsIgnoreCase("")) {
                llCopy.setVisibility(View.VISIBLE);
            } else {
                llCopy.setVisibility(View.GONE);
            }
        } else {
            if (discussionResultObject.getUser_message() != null && !(CustomerUtils.decodeRequestObjects(discussionResultObject.getUser_message()).trim()).equalsIgnoreCase("")) {
                llCopy.setVisibility(View.VISIBLE);
            } else {
                llCopy.setVisibility(View.GONE);
            }
        }


        llCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isOffice) {
                    // The clipboard comes from the application's last recorded activity rather
                    // than this fragment's context. If the service is null, nothing is copied, but
                    // the sheet still closes.
                    ClipboardManager clipboard = (ClipboardManager) MainApplication.sLastActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        // The copied text is decoded with Utils.decodeRequestObjects, while the
                        // visibility check above used CustomerUtils.decodeRequestObjects.
                        ClipData clip = ClipData.newPlainText(null, Utils.decodeRequestObjects(chatWithOfficeResultObject.getUser_message()));
                        clipboard.setPrimaryClip(clip);
                    }
                } else {
                    ClipboardManager clipboard = (ClipboardManager) MainApplication.sLastActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(null, Utils.decodeRequestObjects(discussionResultObject.getUser_message()));
                        clipboard.setPrimaryClip(clip);
                    }
                }
                dismissAllowingStateLoss();
            }
        });

        llDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isCustomer) {
                    // Both the application's connection flag and a live connectivity check must
                    // pass; otherwise a no-connection message is shown and no confirmation opens.
                    if (MainApplication.isConnected && ConnectionDetector.isConnectingToInternet()) {
                        try {
                            if (isOffice) {
                                // Office messages go to the confirmation as customer_discussion
                                // type, and booking messages below use the booking type. The
                                // confirmation is shown on the last activity's fragment manager,
                                // so dismissing this sheet right afterwards does not remove it.
                                DialogDiscussionConfirmDelete
                                        .newInstance(Utils.DiscussionType.customer_discussion, chatWithOfficeResultObject, imageFlag)
                                        .show(MainApplication.sLastActivity.getSupportFragmentManager(), "Confirm");
                            } else {
                                DialogDiscussionConfirmDelete
                                        .newInstance(Utils.DiscussionType.booking, discussionResultObject, imageFlag)
                                        .show(MainApplication.sLastActivity.getSupportFragmentManager(), "Confirm");
                            }
                        } catch (Exception e) {
                            // Any failure while showing the confirmation is printed and reported
                            // to Crashlytics, and the sheet still closes below.
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
                // This runs on every delete tap, whether or not a confirmation was opened, so the
                // sheet never stays open after the tap.
                dismissAllowingStateLoss();
            }
        });

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


}
