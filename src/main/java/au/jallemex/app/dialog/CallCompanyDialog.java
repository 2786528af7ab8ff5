/*
 * Shows a bottom sheet with the logged-in user's company mobile numbers 1 to 3 and its landline,
 * hiding each row whose number is null or blank, and starts a call when a row is tapped. When
 * callOption is "twilio" (case ignored) and the app is connected, the tap opens ClientActivity.
 * When it is "twilio" but the app is offline, the tap shows a call-to-company message, and for any
 * other option it opens the system dialer. callOption is set through setData and survives
 * recreation through the saved-state bundle written in onSaveInstanceState and read back in
 * onCreate. The four tap handlers share one TelephonyManager and differ only in the number and
 * contact extras they send.
 */
package au.jallemex.app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.twilio.ClientActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

@SuppressLint("ValidFragment")
public class CallCompanyDialog extends BottomSheetDialogFragment {

    Activity activity;

    /**
     * Builds the sheet and sets its fields directly; of these, only callOption is restored from
     * the fragment's saved state.
     */
    public static CallCompanyDialog getInstance(Activity activity, String callOption) {
        CallCompanyDialog bookingDialog = new CallCompanyDialog();
        bookingDialog.setData(activity, callOption);
        return bookingDialog;
    }

    /**
     * Call route: "twilio" selects the in-app call screen, while any other value or null selects
     * the system dialer.
     */
    String callOption;

    public void setData(Activity activity, String callOption) {
        this.activity = activity;
        this.callOption = callOption;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh instance setData has already set callOption, so only a recreated instance,
        // where it is null, takes the saved value; the key must match the one written in
        // onSaveInstanceState.
        if (savedInstanceState != null && callOption == null) {
            callOption = savedInstanceState.getString("call_option");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("call_option", callOption);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the keyboard hidden on open and makes the window background transparent, so only
        // the inflated layout draws.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        @SuppressLint("InflateParams") View view = View.inflate(getActivity(), R.layout.dialog_call_company, null);

        LinearLayout ll_mobile1 = view.findViewById(R.id.ll_mobile1);
        LinearLayout ll_mobile2 = view.findViewById(R.id.ll_mobile2);
        LinearLayout ll_mobile3 = view.findViewById(R.id.ll_mobile3);
        LinearLayout ll_phone = view.findViewById(R.id.ll_phone);
        TextView tv_mobile1 = view.findViewById(R.id.tv_mobile1);
        TextView tv_mobile2 = view.findViewById(R.id.tv_mobile2);
        TextView tv_mobile3 = view.findViewById(R.id.tv_mobile3);
        TextView tv_phone = view.findViewById(R.id.tv_phone);
        // Looked up once and captured by all four handlers; if it is null, taps outside the twilio
        // path do nothing.
        TelephonyManager telephonyManager = (TelephonyManager) MainApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);

        // getLoginUser must be non-null here and in every handler. A number of only spaces counts
        // as blank and hides its row. The shown text is reformatted, while calls use the raw
        // stored number.
        if (MainApplication.getLoginUser().getCompany_mobile1() != null && !MainApplication.getLoginUser().getCompany_mobile1().trim().equalsIgnoreCase("")) {
            tv_mobile1.setText(Utils.fixViewMobilePhoneNumberString(MainApplication.getLoginUser().getCompany_mobile1()));
        } else {
            ll_mobile1.setVisibility(View.GONE);
        }
        if (MainApplication.getLoginUser().getCompany_mobile2() != null && !MainApplication.getLoginUser().getCompany_mobile2().trim().equalsIgnoreCase("")) {
            tv_mobile2.setText(Utils.fixViewMobilePhoneNumberString(MainApplication.getLoginUser().getCompany_mobile2()));
        } else {
            ll_mobile2.setVisibility(View.GONE);
        }
        if (MainApplication.getLoginUser().getCompany_mobile3() != null && !MainApplication.getLoginUser().getCompany_mobile3().trim().equalsIgnoreCase("")) {
            tv_mobile3.setText(Utils.fixViewMobilePhoneNumberString(MainApplication.getLoginUser().getCompany_mobile3()));
        } else {
            ll_mobile3.setVisibility(View.GONE);
        }
        if (MainApplication.getLoginUser().getCompany_phone1() != null && !MainApplication.getLoginUser().getCompany_phone1().trim().equalsIgnoreCase("")) {
            tv_phone.setText(Utils.fixViewMobilePhoneNumberString(MainApplication.getLoginUser().getCompany_phone1()));
        } else {
            ll_phone.setVisibility(View.GONE);
        }

        ll_mobile1.setOnClickListener(v -> {
            // On the twilio path the intent uses MainApplication.sLastActivity as its context and
            // tags the call with callee_contact_id 1 for this first mobile, item_type office and
            // item_id 0.
            if (callOption != null && callOption.equalsIgnoreCase("twilio")) {
                if (MainApplication.isConnected) {
                    Intent mIntent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                    mIntent.putExtra("call_place", 0);
                    mIntent.putExtra("phoneNumber", MainApplication.getLoginUser().getCompany_mobile1());
                    mIntent.putExtra("callee_contact_id", 1);
                    mIntent.putExtra("customer_Name", MainApplication.getLoginUser().getCompany_name());
                    mIntent.putExtra("customer_avatar", MainApplication.getLoginUser().getCompany_logo());
                    mIntent.putExtra("item_id", 0);
                    mIntent.putExtra("item_type", "office");
                    // Launched through the fragment, which must still be attached when the row is
                    // tapped.
                    startActivity(mIntent);
                } else {
                    // When offline on the twilio path no call is attempted; only the message
                    // dialog appears.
                    MsgWrapper.showCallToCompanyDialog(getContext());
                }
            } else {
                if (telephonyManager != null) {
                    // PHONE_TYPE_NONE means the device has no telephony radio, so a not-supported
                    // message replaces the dialer.
                    if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                        MsgWrapper.MsgDeviceNotSupportCall();
                    } else {
                        // ACTION_DIAL only opens the dialer with the number filled in; the user
                        // still presses call, so no call permission is needed.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + MainApplication.getLoginUser().getCompany_mobile1()));
                        v.getContext().startActivity(intent);
                    }
                }
            }
        });
        // Same flow as the first row, with company mobile 2 and callee_contact_id 2.
        ll_mobile2.setOnClickListener(v -> {
            if (callOption != null && callOption.equalsIgnoreCase("twilio")) {
                if (MainApplication.isConnected) {
                    Intent mIntent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                    mIntent.putExtra("call_place", 0);
                    mIntent.putExtra("phoneNumber", MainApplication.getLoginUser().getCompany_mobile2());
                    mIntent.putExtra("callee_contact_id", 2);
                    mIntent.putExtra("customer_Name", MainApplication.getLoginUser().getCompany_name());
                    mIntent.putExtra("customer_avatar", MainApplication.getLoginUser().getCompany_logo());
                    mIntent.putExtra("item_id", 0);
                    mIntent.putExtra("item_type", "office");
                    startActivity(mIntent);
                } else {
                    MsgWrapper.showCallToCompanyDialog(getContext());
                }
            } else {
                if (telephonyManager != null) {
                    if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                        MsgWrapper.MsgDeviceNotSupportCall();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + MainApplication.getLoginUser().getCompany_mobile2()));
                        v.getContext().startActivity(intent);
                    }
                }
            }
        });
        // Same flow again for company mobile 3, tagged with callee_contact_id 3.
        ll_mobile3.setOnClickListener(v -> {
            if (callOption != null && callOption.equalsIgnoreCase("twilio")) {
                if (MainApplication.isConnected) {
                    Intent mIntent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                    mIntent.putExtra("call_place", 0);
                    mIntent.putExtra("phoneNumber", MainApplication.getLoginUser().getCompany_mobile3());
                    mIntent.putExtra("callee_contact_id", 3);
                    mIntent.putExtra("customer_Name", MainApplication.getLoginUser().getCompany_name());
                    mIntent.putExtra("customer_avatar", MainApplication.getLoginUser().getCompany_logo());
                    mIntent.putExtra("item_id", 0);
                    mIntent.putExtra("item_type", "office");
                    startActivity(mIntent);
                } else {
                    MsgWrapper.showCallToCompanyDialog(getContext());
                }
            } else {
                if (telephonyManager != null) {
                    if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                        MsgWrapper.MsgDeviceNotSupportCall();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + MainApplication.getLoginUser().getCompany_mobile3()));
                        v.getContext().startActivity(intent);
                    }
                }
            }
        });
        // Landline row: unlike the three mobile rows, its twilio intent carries no
        // callee_contact_id extra; the other extras match.
        ll_phone.setOnClickListener(v -> {
            if (callOption != null && callOption.equalsIgnoreCase("twilio")) {
                if (MainApplication.isConnected) {
                    Intent mIntent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                    mIntent.putExtra("call_place", 0);
                    mIntent.putExtra("phoneNumber", MainApplication.getLoginUser().getCompany_phone1());
                    mIntent.putExtra("customer_Name", MainApplication.getLoginUser().getCompany_name());
                    mIntent.putExtra("customer_avatar", MainApplication.getLoginUser().getCompany_logo());
                    mIntent.putExtra("item_id", 0);
                    mIntent.putExtra("item_type", "office");
                    startActivity(mIntent);
                } else {
                    MsgWrapper.showCallToCompanyDialog(getContext());
                }
            } else {
                if (telephonyManager != null) {
                    if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                        MsgWrapper.MsgDeviceNotSupportCall();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + MainApplication.getLoginUser().getCompany_phone1()));
                        v.getContext().startActivity(intent);
                    }
                }
            }
        });
        // Returned as the sheet's content; BottomSheetDialogFragment places it inside its sheet
        // dialog.
        return view;
    }
}
