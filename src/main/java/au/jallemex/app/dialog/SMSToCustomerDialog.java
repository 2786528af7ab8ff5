/*
 * Shows a bottom sheet of up to three customer mobile numbers, taken from the fragment arguments,
 * and starts an SMS to the row the user taps. Depending on an account flag of the logged-in user
 * and on connectivity, a tap opens SendSMSActivity with customer and item extras, opens the
 * call-company dialog, or opens the system SMS app with an smsto: URI. When fewer than two numbers
 * are present, the sheet taps the only row itself, if there is one, and closes at once. It reuses
 * the call-company layout with its phone row hidden.
 */
package au.jallemex.app.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.activity.SendSMSActivity;
import au.jallemex.app.app.MainApplication;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SMSToCustomerDialog extends BottomSheetDialogFragment {
    private TextView tv_mobile1, tv_mobile2, tv_mobile3;
    private ViewGroup ll_mobile1, ll_mobile2, ll_mobile3, ll_phone;
    private String mobile1, mobile2, mobile3;
    /**
     * Each flag is set by its row's tap, and openSMSIntent clears all three together.
     */
    private boolean isMobile1, isMobile2, isMobile3 = false;
    private int customer_id;
    private int customer_contact_id;
    private String customer_Name;
    private String customer_avatar;
    private int item_id;
    private String item_type;
    /**
     * The last row that showCustomerNumber found to have a number; it is the row tapped
     * automatically when there is only one.
     */
    private ViewGroup ll_temp;

    /**
     * Missing argument keys leave the strings null and the ints 0, as Bundle returns those
     * defaults.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mobile1 = getArguments().getString("mobile1");
            mobile2 = getArguments().getString("mobile2");
            mobile3 = getArguments().getString("mobile3");
            customer_id = getArguments().getInt("customer_id");
            customer_contact_id = getArguments().getInt("customer_contact_id");
            customer_Name = getArguments().getString("customer_Name");
            customer_avatar = getArguments().getString("customer_avatar");
            item_id = getArguments().getInt("item_id");
            item_type = getArguments().getString("item_type");
        }
    }

    /**
     * Unlike the other dialogs, this one returns its own inflated view, and the number rows are
     * set up before it is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (this.getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = View.inflate(getActivity(), R.layout.dialog_call_company, null);
        TextView tv_title = view.findViewById(R.id.tv_title);

        ll_mobile1 = view.findViewById(R.id.ll_mobile1);
        ll_mobile2 = view.findViewById(R.id.ll_mobile2);
        ll_mobile3 = view.findViewById(R.id.ll_mobile3);
        ll_phone = view.findViewById(R.id.ll_phone);
        // The shared layout also has a landline row, and this sheet never shows it.
        ll_phone.setVisibility(View.GONE);

        tv_mobile1 = view.findViewById(R.id.tv_mobile1);
        tv_mobile2 = view.findViewById(R.id.tv_mobile2);
        tv_mobile3 = view.findViewById(R.id.tv_mobile3);


        // Builds the title as "<send_sms> <to_small> <name>"; a null customer_Name prints as
        // "null".
        tv_title.setText(String.format("%s %s %s", getResources().getString(R.string.send_sms), getResources().getString(R.string.to_small), customer_Name));
        ll_mobile1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMobile1 = true;
                sendSMS(v, mobile1);
            }
        });

        ll_mobile2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMobile2 = true;
                sendSMS(v, mobile2);
            }
        });
        ll_mobile3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMobile3 = true;
                sendSMS(v, mobile3);
            }
        });
        showCustomerNumber();
        return view;
    }

    /**
     * Incremented by showCustomerNumber once for each non-empty number.
     */
    int count = 0;

    // With a single available number, send to it right away and close the sheet
    private void showCustomerNumber() {
        if (mobile1 != null && !mobile1.equalsIgnoreCase("")) {
            ll_mobile1.setVisibility(View.VISIBLE);
            count++;
            ll_temp = ll_mobile1;
        } else {
            ll_mobile1.setVisibility(View.GONE);
        }

        if (mobile2 != null && !mobile2.equalsIgnoreCase("")) {
            ll_mobile2.setVisibility(View.VISIBLE);
            count++;
            ll_temp = ll_mobile2;
        } else {
            ll_mobile2.setVisibility(View.GONE);
        }

        if (mobile3 != null && !mobile3.equalsIgnoreCase("")) {
            ll_mobile3.setVisibility(View.VISIBLE);
            count++;
            ll_temp = ll_mobile3;
        } else {
            ll_mobile3.setVisibility(View.GONE);
        }

        // Example: mobile1 "", mobile2 set, mobile3 null gives count 1 and ll_temp as row 2, so
        // row 2 is clicked and the sheet closes. With no numbers, ll_temp is null and the sheet
        // just closes. With two or three numbers, the sheet stays open for a choice.
        if (count < 2) {
            if (ll_temp != null) {
                ll_temp.performClick();
            }
            dismissAllowingStateLoss();
        }
    }

    /**
     * The parameter named mobile1 hides the field and holds whichever row's number was tapped. A
     * null or false account flag goes straight to the system SMS app. A true flag opens
     * SendSMSActivity when connected and the call-company dialog when offline.
     */
    private void sendSMS(View v, String mobile1) {
        if (MainApplication.getLoginUser().is_use_twilio_account() != null && MainApplication.getLoginUser().is_use_twilio_account()) {
            if (MainApplication.isConnected) {
                // The intent uses MainApplication.sLastActivity as its context but is started
                // through the fragment's own startActivity.
                Intent intent = new Intent(MainApplication.sLastActivity, SendSMSActivity.class);
                intent.putExtra("mobileNumber", mobile1);
                intent.putExtra("customer_id", customer_id);
                intent.putExtra("customer_contact_id", customer_contact_id);
                intent.putExtra("customer_Name", customer_Name);
                intent.putExtra("customer_avatar", customer_avatar);
                // The item id is passed under the "booking_id" key, with item_type alongside it.
                intent.putExtra("booking_id", item_id);
                intent.putExtra("item_type", item_type);
                startActivity(intent);
            } else {
                MsgWrapper.showCallToCompanyDialog(getContext());
            }
        } else {
            openSMSIntent(mobile1);

        }
    }

    private void openSMSIntent(String mobileNumber) {
        try {
            isMobile1 = false;
            isMobile2 = false;
            isMobile3 = false;
            // ACTION_SENDTO with an smsto: URI is handled only by messaging apps. Failures, such
            // as no app being available, are caught, printed and recorded with Crashlytics.
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobileNumber));
            MainApplication.sLastActivity.startActivity(smsIntent);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


}
