/*
 * Shows a bottom sheet listing a customer's home phone and up to three mobile numbers taken from
 * the fragment arguments, and calls whichever row is tapped. Each row's tap records its choice in
 * the isMobile flags and then follows one decision. If the logged-in user uses a Twilio account
 * and the app is connected, it opens ClientActivity with the number and the customer and item
 * details. If the user is not on Twilio, it opens the system dialer. When microphone permission is
 * missing, a request is sent instead, and onRequestPermissionsResult later replays the saved
 * choice. With fewer than two numbers, the only row is clicked automatically and the sheet closes.
 */
package au.jallemex.app.dialog;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.twilio.ClientActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class CallToCustomerDialog extends BottomSheetDialogFragment {
    /**
     * Filled from the arguments in onCreate. A null or empty number hides its row in
     * showCustomerNumber.
     */
    private String phone1, mobile1, mobile2, mobile3;
    private int customer_id, customer_contact_id;
    private String customer_Name, customer_avatar;
    private TelephonyManager tm;
    private int item_id;
    private String item_type;

    /**
     * Records which mobile row was tapped last, so the permission callback can call the same
     * number. All false means the home phone row.
     */
    private boolean isMobile1, isMobile2, isMobile3 = false;
    private ViewGroup ll_mobile1, ll_mobile2, ll_mobile3;
    private LinearLayout ll_phone;
    private TextView tv_mobile1, tv_mobile2, tv_mobile3, tv_phone;
    /**
     * Number of visible rows, counted in showCustomerNumber. A value below 2 makes the sheet call
     * the single number itself and close.
     */
    int count = 0;
    /**
     * Last visible row found while scanning in the order home, mobile1, mobile2, mobile3. With
     * exactly one number it is that number's row.
     */
    private ViewGroup ll_temp;
    /**
     * Set when a permission request is sent, so the single-number case closes after the result.
     */
    private boolean permissionRequested;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the numbers stay null, so every row is hidden, and the ids stay 0.
        if (getArguments() != null) {
            phone1 = getArguments().getString("phone1");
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

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = View.inflate(getActivity(), R.layout.dialog_call_company, null);
        // Read by openCallIntent. When it is null, a dialer tap does nothing.
        tm = (TelephonyManager) MainApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);


        TextView tv_title = view.findViewById(R.id.tv_title);
        tv_phone = view.findViewById(R.id.tv_phone);
        ll_mobile1 = view.findViewById(R.id.ll_mobile1);
        ll_mobile2 = view.findViewById(R.id.ll_mobile2);
        ll_mobile3 = view.findViewById(R.id.ll_mobile3);
        tv_mobile1 = view.findViewById(R.id.tv_mobile1);
        tv_mobile2 = view.findViewById(R.id.tv_mobile2);
        tv_mobile3 = view.findViewById(R.id.tv_mobile3);
        ll_phone = view.findViewById(R.id.ll_phone);
        // The title is the R.string.call text, a space, then the customer name. A null name prints
        // as "null".
        tv_title.setText(String.format("%s %s", getResources().getString(R.string.call), customer_Name));
        ll_mobile1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this row's flag is set, so a permission result arriving after this tap
                // redials mobile1.
                isMobile1 = true;
                isMobile2 = false;
                isMobile3 = false;
                makeCall(view, mobile1);
            }
        });
        ll_mobile2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isMobile1 = false;
                isMobile2 = true;
                isMobile3 = false;
                makeCall(view, mobile2);
            }
        });
        ll_mobile3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isMobile1 = false;
                isMobile2 = false;
                isMobile3 = true;
                makeCall(view, mobile3);
            }
        });
        ll_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing every flag is how the permission callback knows the home number was
                // chosen.
                isMobile1 = false;
                isMobile2 = false;
                isMobile3 = false;
                // The account flag is a nullable object. Null counts as not using Twilio and falls
                // through to the dialer.
                if (MainApplication.getLoginUser().is_use_twilio_account() != null &&
                        MainApplication.getLoginUser().is_use_twilio_account()) {
                    if (MainApplication.isConnected) {
                        // Below API 23 there are no runtime permissions, so ClientActivity is
                        // started at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The home row checks call and microphone permission, while the mobile
                            // rows in makeCall check only RECORD_AUDIO. Both send the same
                            // request.
                            if (!CheckAndRequestPermission.hasCallAndMicPermission(getActivity())) {
                                permissionRequested = true;
                                CheckAndRequestPermission.requestCallAndMicPermissionFromDialog(CallToCustomerDialog.this);
                            } else {
                                // Built on MainApplication.sLastActivity rather than this
                                // fragment. It carries call_place 1, the number, and the customer
                                // and item ids.
                                Intent intent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                                intent.putExtra("call_place", 1);
                                intent.putExtra("phoneNumber", phone1);
                                intent.putExtra("customer_id", customer_id);
                                intent.putExtra("customer_contact_id", customer_contact_id);
                                intent.putExtra("customer_Name", customer_Name);
                                intent.putExtra("customer_avatar", customer_avatar);
                                intent.putExtra("item_id", item_id);
                                intent.putExtra("item_type", item_type);
                                startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                            intent.putExtra("call_place", 1);
                            intent.putExtra("phoneNumber", phone1);
                            intent.putExtra("customer_id", customer_id);
                            intent.putExtra("customer_contact_id", customer_contact_id);
                            intent.putExtra("customer_Name", customer_Name);
                            intent.putExtra("customer_avatar", customer_avatar);
                            intent.putExtra("item_id", item_id);
                            intent.putExtra("item_type", item_type);
                            startActivity(intent);
                        }
                    } else {
                        // A Twilio user who is offline gets this dialog and is not sent to the
                        // dialer.
                        MsgWrapper.showCallToCompanyDialog(getContext());
                    }
                } else openCallIntent(view, Uri.parse("tel:" + phone1));
            }
        });

        // Must come after the listeners are set, because it may performClick a row.
        showCustomerNumber();

        return view;
    }

    private void showCustomerNumber() {
        // Each present number makes its row visible, adds 1 to count and becomes ll_temp. For
        // example, home and mobile2 set gives count 2 and ll_temp = ll_mobile2.
        if (phone1 != null && !phone1.equalsIgnoreCase("")) {
            ll_phone.setVisibility(View.VISIBLE);
            // Only the home row gets its label set here. The mobile rows keep their layout text.
            tv_phone.setText(getResources().getString(R.string.home));
            count++;
            ll_temp = ll_phone;
        } else ll_phone.setVisibility(View.GONE);
        if (mobile1 != null && !mobile1.equalsIgnoreCase("")) {
            ll_mobile1.setVisibility(View.VISIBLE);
            count++;
            ll_temp = ll_mobile1;
        } else ll_mobile1.setVisibility(View.GONE);
        if (mobile2 != null && !mobile2.equalsIgnoreCase("")) {
            ll_mobile2.setVisibility(View.VISIBLE);
            count++;
            ll_temp = ll_mobile2;
        } else ll_mobile2.setVisibility(View.GONE);
        if (mobile3 != null && !mobile3.equalsIgnoreCase("")) {
            ll_mobile3.setVisibility(View.VISIBLE);
            count++;
            ll_temp = ll_mobile3;
        } else ll_mobile3.setVisibility(View.GONE);

        // With a single number there is nothing to choose: call it directly and close, after the
        // permission result when a request was sent
        if (count < 2) {
            // Example: only mobile2 is set, so count is 1 and ll_temp is ll_mobile2. The click
            // sets isMobile2 and runs makeCall with mobile2. With no numbers at all, nothing is
            // clicked and the sheet just closes.
            if (ll_temp != null)
                ll_temp.performClick();
            if (!permissionRequested)
                dismissAllowingStateLoss();
        }
    }

    /**
     * Same decision as the home row, for the number passed in.
     */
    private void makeCall(View view, String mobile) {
        if (MainApplication.getLoginUser().is_use_twilio_account() != null &&
                MainApplication.getLoginUser().is_use_twilio_account()) {
            if (MainApplication.isConnected) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Only the microphone is checked before placing a Twilio call to a mobile.
                    String[] permissionRecordAudio = {Manifest.permission.RECORD_AUDIO};
                    if (!CheckAndRequestPermission.hasPermissions(getActivity(), permissionRecordAudio)) {
                        permissionRequested = true;
                        CheckAndRequestPermission.requestCallAndMicPermissionFromDialog(this);
                    } else {
                        Intent intent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                        intent.putExtra("call_place", 1);
                        intent.putExtra("phoneNumber", mobile);
                        intent.putExtra("customer_id", customer_id);
                        intent.putExtra("customer_contact_id", customer_contact_id);
                        intent.putExtra("customer_Name", customer_Name);
                        intent.putExtra("customer_avatar", customer_avatar);
                        intent.putExtra("item_id", item_id);
                        intent.putExtra("item_type", item_type);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                    intent.putExtra("call_place", 1);
                    intent.putExtra("phoneNumber", mobile);
                    intent.putExtra("customer_id", customer_id);
                    intent.putExtra("customer_contact_id", customer_contact_id);
                    intent.putExtra("customer_Name", customer_Name);
                    intent.putExtra("customer_avatar", customer_avatar);
                    intent.putExtra("item_id", item_id);
                    intent.putExtra("item_type", item_type);
                    startActivity(intent);
                }
            } else {
                MsgWrapper.showCallToCompanyDialog(getContext());
            }
        } else openCallIntent(view, Uri.parse("tel:" + mobile));
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call. Devices
     * whose phone type is PHONE_TYPE_NONE get a not-supported message instead.
     */
    private void openCallIntent(View view, Uri number) {
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                MsgWrapper.MsgDeviceNotSupportCall();
            } else {
                // The selection flags are cleared only when the dialer actually opens. A Twilio
                // launch leaves them set until the next tap sets them again.
                isMobile1 = false;
                isMobile2 = false;
                isMobile3 = false;
                Log.i("CallToCustomerDialog", "parse number is " + number.toString());
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, number);
                view.getContext().startActivity(dialIntent);
            }
        }
    }

    /**
     * Used only when the permission callback replays a mobile choice. The extras match the direct
     * launches above.
     */
    private void openTwilioIntent(String mobile) {
        Intent intent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
        intent.putExtra("call_place", 1);
        intent.putExtra("phoneNumber", mobile);
        intent.putExtra("customer_id", customer_id);
        intent.putExtra("customer_contact_id", customer_contact_id);
        intent.putExtra("customer_Name", customer_Name);
        intent.putExtra("customer_avatar", customer_avatar);
        intent.putExtra("item_id", item_id);
        intent.putExtra("item_type", item_type);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 10 is handled. Any other code is ignored, and the sheet is not
        // dismissed.
        switch (requestCode) {
            case 10:
                // When the grant results pass isFoundPermissionDenied's check, the choice saved in
                // the flags is replayed through Twilio or the dialer.
                if (!CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    if (MainApplication.getLoginUser().is_use_twilio_account() != null &&
                            MainApplication.getLoginUser().is_use_twilio_account()) {
                        // The mobile flags are checked in fixed order 1, 2, 3. Each tap sets only
                        // its own flag, so the latest tap wins. phone1 is
                        // used when none are set.
                        if (isMobile1) {
                            openTwilioIntent(mobile1);
                        } else if (isMobile2) {
                            openTwilioIntent(mobile2);
                        } else if (isMobile3) {
                            openTwilioIntent(mobile3);
                        } else {
                            Intent intent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                            intent.putExtra("call_place", 1);
                            intent.putExtra("phoneNumber", phone1);
                            intent.putExtra("customer_id", customer_id);
                            intent.putExtra("customer_contact_id", customer_contact_id);
                            intent.putExtra("customer_Name", customer_Name);
                            intent.putExtra("customer_avatar", customer_avatar);
                            intent.putExtra("item_id", item_id);
                            intent.putExtra("item_type", item_type);
                            startActivity(intent);
                        }
                    } else {
                        // The view of each row is passed only so openCallIntent can take a context
                        // from it.
                        if (isMobile1)
                            openCallIntent(ll_mobile1, Uri.parse("tel:" + mobile1));
                        else if (isMobile2)
                            openCallIntent(ll_mobile2, Uri.parse("tel:" + mobile2));
                        else if (isMobile3)
                            openCallIntent(ll_mobile3, Uri.parse("tel:" + mobile3));
                        else
                            openCallIntent(ll_phone, Uri.parse("tel:" + phone1));
                    }
                } else {
                    // On denial, a settings prompt is shown only when isNeverAskSelected reports
                    // it. Otherwise nothing more happens.
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, getActivity())) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(getActivity(), MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_call_phone_and_microphone_access_click_on_setting));
                    }
                }
                // Closes the single-number sheet whatever the result. showCustomerNumber kept it
                // open while the request was pending.
                if (count < 2)
                    dismissAllowingStateLoss();
                break;
            default:
                break;
        }
    }
}
