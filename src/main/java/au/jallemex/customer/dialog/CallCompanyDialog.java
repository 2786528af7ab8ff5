/*
 * Bottom sheet that calls the company's office phone (phone1) or mobile (mobile1), both read from
 * the fragment arguments. onCreate also reads the CUSTOMER_SETTING preferences: whether calls go
 * through the in-app Twilio client, ClientActivity, plus the company name and logo passed to it. A
 * tap stores which row was chosen in isMobile. It then starts ClientActivity, shows a message when
 * MainApplication.isConnected is false, or opens the system dialer through openCallIntent. If the
 * microphone permission is missing on Android M or later it is requested, and
 * onRequestPermissionsResult replays the chosen call from isMobile.
 */
package au.jallemex.customer.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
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

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.twilio.ClientActivity;
import au.jallemex.app.Utils.CheckAndRequestPermission;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import dk.waxing.app.R;

public class CallCompanyDialog extends BottomSheetDialogFragment {
    private String phone1;// This is office number.
    private String mobile1;// This is office mobile number.

    /**
     * Kept as a field so the permission callback has a view to pass to openCallIntent.
     */
    private LinearLayout ll_phone;
    /**
     * Which row was tapped last: the mobile row sets it true, the office row and openCallIntent
     * set it false.
     */
    private boolean isMobile = false;

    /**
     * Read in onCreate with default false, which sends every tap to the system dialer.
     */
    boolean is_use_twilio_account;
    String company_name;
    String company_logo  = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both numbers stay null: the office row is then hidden, while the
        // mobile row still shows.
        if (getArguments() != null) {
            this.phone1 = getArguments().getString("phone1");
            this.mobile1 = getArguments().getString("mobile1");
        }
        // Missing keys give false and empty strings.
        SharedPreferences preferences = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        is_use_twilio_account = preferences.getBoolean("use_twilio_account", false);
        company_name = preferences.getString("company_name", "");
        company_logo = preferences.getString("company_LOGO", "");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = View.inflate(getActivity(), R.layout.dialog_call_company, null);

        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        TextView tv_phone = (TextView) view.findViewById(R.id.tv_phone);
        TextView tv_mobile1 = (TextView) view.findViewById(R.id.tv_mobile1);

        LinearLayout ll_mobile1 = (LinearLayout) view.findViewById(R.id.ll_mobile1);
        LinearLayout ll_mobile2 = (LinearLayout) view.findViewById(R.id.ll_mobile2);
        LinearLayout ll_mobile3 = (LinearLayout) view.findViewById(R.id.ll_mobile3);
        ll_phone = (LinearLayout) view.findViewById(R.id.ll_phone);

        tv_title.setText(getResources().getString(R.string.call_company));

        tv_phone.setText(getResources().getString(R.string.phone));
        tv_mobile1.setText(getResources().getString(R.string.mobile));

        // A null or empty office number hides its row; the mobile row is shown whatever mobile1
        // holds.
        if(phone1==null){
            ll_phone.setVisibility(View.GONE);
        }else if (phone1.equalsIgnoreCase("")){
            ll_phone.setVisibility(View.GONE);
        }

        // Only the first mobile row is used; the other two are always hidden.
        ll_mobile2.setVisibility(View.GONE);
        ll_mobile3.setVisibility(View.GONE);

        ll_mobile1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Set before branching so a later permission result dials this same number.
                isMobile = true;
                if(is_use_twilio_account){

                    // With Twilio on but this flag false, nothing is dialled and a message is
                    // shown instead.
                    if(MainApplication.isConnected){
                        // Below M the permission was granted at install, so the call starts
                        // directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// For Marshmallow or more version
                            String[] permissions = {android.Manifest.permission.RECORD_AUDIO};// hasPermission method will return whether the permission is granted or not.

                            if (!CheckAndRequestPermission.hasPermissions(CallCompanyDialog.this.getActivity(), permissions)) {
                                // The result arrives in onRequestPermissionsResult, which acts
                                // only on request code 9.
                                CheckAndRequestPermission.requestCallAndMicPermissionFromDialog(CallCompanyDialog.this);
                            } else {
                                // Every in-app call sends call_place 3, the company name and logo,
                                // item_id 0 and item_type office; only phoneNumber differs between
                                // the two rows.
                                Intent intent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                                intent.putExtra("call_place",3);
                                intent.putExtra("customer_Name",company_name);
                                intent.putExtra("customer_avatar",company_logo);
                                intent.putExtra("phoneNumber",mobile1);
                                intent.putExtra("item_id",0);
                                intent.putExtra("item_type","office");
                                startActivity(intent);
                            }
                        }else{
                            Intent intent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                            intent.putExtra("call_place",3);
                            intent.putExtra("customer_Name",company_name);
                            intent.putExtra("customer_avatar",company_logo);
                            intent.putExtra("phoneNumber",mobile1);
                            intent.putExtra("item_id",0);
                            intent.putExtra("item_type","office");
                            startActivity(intent);
                        }
                    }else{
                        MsgWrapper.showCallToCompanyFromCustomerDialog(getContext());
                    }
                }else {
                    // A null mobile1 becomes a bare tel: URI, so the dialer opens with no number.
                    openCallIntent(view, Uri.parse("tel:" + (mobile1 != null ? mobile1 : "")));
                }
            }
        });

        ll_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Marks the office row so a later permission result dials phone1.
                isMobile = false;
                if(is_use_twilio_account){
                    if (MainApplication.isConnected) {


                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// For Marshmallow or more version
                            String[] permissions = {android.Manifest.permission.RECORD_AUDIO};// hasPermission method will return whether the permission is granted or not.

                            if (!CheckAndRequestPermission.hasPermissions(CallCompanyDialog.this.getActivity(), permissions)) {
                                CheckAndRequestPermission.requestCallAndMicPermissionFromDialog(CallCompanyDialog.this);
                            } else {
                                Intent intent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                                intent.putExtra("call_place", 3);
                                intent.putExtra("customer_Name", company_name);
                                intent.putExtra("customer_avatar", company_logo);
                                intent.putExtra("phoneNumber", phone1);
                                intent.putExtra("item_id", 0);
                                intent.putExtra("item_type", "office");
                                startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                            intent.putExtra("call_place", 3);
                            intent.putExtra("customer_Name", company_name);
                            intent.putExtra("customer_avatar", company_logo);
                            intent.putExtra("phoneNumber", phone1);
                            intent.putExtra("item_id", 0);
                            intent.putExtra("item_type", "office");
                            startActivity(intent);
                        }
                    } else {
                        MsgWrapper.showCallToCompanyFromCustomerDialog(getContext());
                    }

                }else{
                    // phone1 is non-empty here, since its row is hidden when phone1 is null or
                    // empty.
                    openCallIntent(view, Uri.parse("tel:" + phone1));
                }
            }
        });

        return view;
    }

    /**
     * ACTION_DIAL only fills the number into the dialer, so it needs no call permission and the
     * user still places the call. A device reporting no phone type gets a not-supported message,
     * and a null TelephonyManager does nothing.
     */
    private void openCallIntent(View view, Uri uri) {
        final TelephonyManager telephonyManager = (TelephonyManager) MainApplication.sLastActivity
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                MsgWrapper.MsgDeviceNotSupportCall();
            } else {
                // Resets the choice so the office row is the default for the next permission
                // result.
                isMobile = false;
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL, uri);
                view.getContext().startActivity(phoneIntent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Results for any code other than 9 are ignored.
        switch (requestCode) {
            case 9: {
                // If request is cancelled, the result arrays are empty.
                if (!CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    // permission was granted
                    if(is_use_twilio_account){

                        // isMobile still holds the row tapped before the request, so the call goes
                        // to that row's number.
                        if(isMobile) {
                            Intent intent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                            intent.putExtra("call_place", 3);
                            intent.putExtra("customer_Name", company_name);
                            intent.putExtra("customer_avatar", company_logo);
                            intent.putExtra("phoneNumber", mobile1);
                            intent.putExtra("item_id", 0);
                            intent.putExtra("item_type", "office");
                            startActivity(intent);
                        }else{
                            Intent intent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                            intent.putExtra("call_place", 3);
                            intent.putExtra("customer_Name", company_name);
                            intent.putExtra("customer_avatar", company_logo);
                            intent.putExtra("phoneNumber", phone1);
                            intent.putExtra("item_id", 0);
                            intent.putExtra("item_type", "office");
                            startActivity(intent);
                        }
                    }else {
                        if (isMobile) {
                            // ll_phone only supplies a context for the dialer intent, for either
                            // number.
                            openCallIntent(ll_phone, Uri.parse("tel:" + mobile1));
                        } else {
                            openCallIntent(ll_phone, Uri.parse("tel:" + phone1));
                        }
                    }
                } else {
                    // A plain denial does nothing further; only when the user has chosen not to be
                    // asked again is a dialog with a settings action shown.
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, getActivity())) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(getActivity(), MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_call_phone_and_microphone_access_click_on_setting));
                    }
                }
                break;
            }
        }
    }

}
