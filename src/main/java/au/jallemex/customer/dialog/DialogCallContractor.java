/*
 * Shows a bottom sheet of call rows: one for the company (left out when opened for chat) and one
 * for each technician found among a booking's services. Rows are built straight away from data
 * passed to setBookingService, which getInstance calls before the sheet is shown. When no booking
 * was passed, getBookingDetailsThenCall fetches it on a background thread and builds the rows on
 * the UI thread. Tapping a row starts an in-app call through ClientActivity when the twilio
 * preference is on and the app is connected, asking for the microphone first on API 23 and up;
 * otherwise it opens the system dialler. The preference values, the grouping map, tm and bookingID
 * are shared by the builders and click handlers.
 */
package au.jallemex.customer.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.twilio.ClientActivity;
import au.jallemex.customer.response.CustomerGetBookingDetailsResponse;
import au.jallemex.app.Utils.CheckAndRequestPermission;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogCallContractor extends BottomSheetDialogFragment {
    String                         accessToken;
    Booking                        booking;
    TelephonyManager               tm;
    TextView                       tvTitle;
    String                         company_name;
    String                         company_mobile1;
    String                         company_logo = "";
    ArrayList<String>              TechnicalList;
    LinearLayout                   item;
    ProgressBar                    pbLoadingBooking;
    boolean                        isChat;
    /**
     * Collects every service to be grouped. Both setBookingService and the fetch path add to it,
     * so it is filled once per shown sheet.
     */
    List<BookingService>           tempListBookingServices = new ArrayList<>();
    /**
     * Maps each getTechnician() value to that technician's services. It is a HashMap, so rows come
     * out in hash order, not in the order the services arrived.
     */
    Map<String, List<BookingService>> ServicesGroupByContractor;
    /**
     * Sent as item_id for contractor calls and used as the id for the details request when no
     * booking was passed in.
     */
    int                            bookingID;
    boolean                        is_use_twilio_account;
    private boolean                show_contractor_name;

    /**
     * Reads the company details and the call and name flags from preferences; if that read throws,
     * the fields keep their defaults and grouping still runs. tempBookingService must be non-null
     * when booking is non-null, because addAll would throw on null. Example: services with
     * technicians A, B, A give two map entries, with A holding two services. A HashMap also allows
     * a null key, so services with no technician form one group of their own.
     */
    public void setBookingService(Booking booking, Collection<BookingService> tempBookingService, boolean isChat, int bookingIdPar) {
        this.booking = booking;
        this.bookingID = bookingIdPar;
        this.isChat = isChat;
        try {
            SharedPreferences pref = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
            accessToken = pref.getString("access_code", "");
            company_name = pref.getString("company_name", "");
            company_mobile1 = pref.getString("mobile1updated", "");
            is_use_twilio_account = pref.getBoolean("use_twilio_account", false);
            company_logo = pref.getString("company_LOGO", "");
            accessToken = pref.getString("access_code", "");
            show_contractor_name = pref.getBoolean("show_contractor_name", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (booking != null) {
            tempListBookingServices.addAll(tempBookingService);
            TechnicalList = new ArrayList<>();
            ServicesGroupByContractor = new HashMap<>();
            for (BookingService bookingService : tempListBookingServices) {
                // A list is created only just before its first add, so every list in the map has
                // at least one element. That is why the row builders can call get(0) safely.
                if (!ServicesGroupByContractor.containsKey(bookingService.getTechnician())) {
                    ServicesGroupByContractor.put(bookingService.getTechnician(), new ArrayList<BookingService>());
                }
                ServicesGroupByContractor.get(bookingService.getTechnician()).add(bookingService);
            }
        }
    }

    /**
     * The fields must be set before the sheet is shown, because onCreateView reads booking, isChat
     * and the grouping map.
     */
    public static DialogCallContractor getInstance(Booking booking, Collection<BookingService> tempBookingService, boolean isChat, int bookingId) {
        DialogCallContractor dialogCallContractor = new DialogCallContractor();

        dialogCallContractor.setBookingService(booking, tempBookingService, isChat, bookingId);

        return dialogCallContractor;
    }

    @SuppressLint("MissingPermission")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow()
                   .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Inflates with the last activity's inflater, not the inflater passed in.
        View view = MainApplication.sLastActivity.getLayoutInflater()
                                                 .inflate(R.layout.customer_dialog_call, container, false);
        item = view.findViewById(R.id.rootLinear);
        tvTitle = view.findViewById(R.id.tv_title);
        pbLoadingBooking = view.findViewById(R.id.pb_loading_booking);
        // Clears any children the layout brings with it, so the sheet ends up with only the rows
        // added below.
        item.removeAllViews();
        // With a booking, the rows are built at once and the spinner is hidden. Without one, the
        // views are left for getBookingDetailsThenCall, which toggles them itself.
        if (booking != null) {
            tvTitle.setVisibility(View.VISIBLE);
            pbLoadingBooking.setVisibility(View.GONE);
            item.setVisibility(View.VISIBLE);
            if (!isChat) {
                setCallCompany(item);
            }
            // A 1-based counter for each group, used in the label when names are hidden. The
            // second entry visited is labelled with 2.
            int i = 0;
            for (Map.Entry<String, List<BookingService>> entry : ServicesGroupByContractor.entrySet()) {
                i++;
                setCallContractor(item, entry, i);
            }

        } else {
            getBookingDetailsThenCall();
        }

        return view;
    }

    @SuppressLint("MissingPermission")
    private void setCallContractor(LinearLayout item, final Map.Entry<String, List<BookingService>> entry, int i) {
        final View viewSearch = MainApplication.sLastActivity.getLayoutInflater()
                                                              .inflate(R.layout.customer_contact_contractor_item, (ViewGroup) MainApplication.sLastActivity.findViewById(R.id.ll_customer_contact_contractor_item));
        try {
            TextView tvContractorName = viewSearch.findViewById(R.id.tvContractorName);
            // Assigned here as well as in setCallCompany. The click handler only needs tm to be
            // set by some row.
            tm = (TelephonyManager) MainApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);

            // With the flag on, the label is the call string followed by the first service's first
            // name. With it off, the label is the call string, the field-worker string and the row
            // counter.
            if (show_contractor_name) {
                tvContractorName.setText(MainApplication.sLastActivity.getString(R.string.call) + " " + entry.getValue()
                                                                                                            .get(0)
                                                                                                            .getFirst_name());
            } else {
                tvContractorName.setText(MainApplication.sLastActivity.getString(R.string.call) + " " + getString(R.string.fieldworker) + " " + i);
            }
            viewSearch.setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void onClick(View view) {
                    // Three outcomes. An in-app call needs both the twilio preference and a
                    // connection. With the preference on but no connection, a dialog is shown
                    // instead. With the preference off, the dialler is used.
                    if (is_use_twilio_account) {
                        if (MainApplication.isConnected) {
                            // From API 23 the microphone permission is granted at run time. If it
                            // is missing, only the request is made and no call starts;
                            // onRequestPermissionsResult does not retry, so the user has to tap
                            // the row again.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};

                                //If permission is not granted then request for permission else if permission is already granted start twilio calling
                                if (!CheckAndRequestPermission.hasPermissions(getActivity(), permissions)) {
                                    CheckAndRequestPermission.requestCallAndMicPermissionFromDialog(DialogCallContractor.this);
                                } else {
                                    Intent intent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                                    // The extras tell ClientActivity what is being called.
                                    // call_place is 2 here and 3 for the company row, and the item
                                    // is this booking.
                                    intent.putExtra("call_place", 2);
                                    intent.putExtra("phoneNumber", entry.getValue()
                                                                        .get(0)
                                                                        .getContractor_mobile());
                                    intent.putExtra("contractor_id", entry.getValue()
                                                                          .get(0)
                                                                          .getContractor_id());
                                    intent.putExtra("customer_Name", entry.getValue()
                                                                          .get(0)
                                                                          .getFirst_name());
                                    intent.putExtra("customer_avatar", entry.getValue()
                                                                            .get(0)
                                                                            .getContractor_avatar());
                                    intent.putExtra("item_id", bookingID);
                                    intent.putExtra("item_type", "booking");

                                    startActivity(intent);
                                }
                            } else {
                                // Below API 23 the permission is granted at install time, so the
                                // call starts with no check.
                                Intent intent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                                intent.putExtra("call_place", 2);
                                intent.putExtra("phoneNumber", entry.getValue()
                                                                    .get(0)
                                                                    .getContractor_mobile());
                                intent.putExtra("contractor_id", entry.getValue()
                                                                      .get(0)
                                                                      .getContractor_id());
                                intent.putExtra("customer_Name", entry.getValue()
                                                                      .get(0)
                                                                      .getFirst_name());
                                intent.putExtra("customer_avatar", entry.getValue()
                                                                        .get(0)
                                                                        .getContractor_avatar());
                                intent.putExtra("item_id", bookingID);
                                intent.putExtra("item_type", "booking");

                                startActivity(intent);
                            }
                        } else {
                            MsgWrapper.showCallToCompanyFromCustomerDialog(getContext());
                        }
                    } else if (tm != null) {
                        // PHONE_TYPE_NONE means the device has no phone radio, so a message is
                        // shown in place of the dialler.
                        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            MsgWrapper.MsgDeviceNotSupportCall();
                        } else {
                            // ACTION_DIAL only opens the dialler with the number filled in. The
                            // user still has to press call, and no call permission is needed.
                            Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + entry.getValue()
                                                                                                 .get(0)
                                                                                                 .getContractor_mobile()));
                            view.getContext()
                                .startActivity(dial);
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance()
                               .recordException(e);
        }
        item.addView(viewSearch);
    }

    @SuppressLint("MissingPermission")
    private void setCallCompany(LinearLayout item) {
        final View viewSearch = MainApplication.sLastActivity.getLayoutInflater()
                                                              .inflate(R.layout.customer_contact_contractor_item, (ViewGroup) MainApplication.sLastActivity.findViewById(R.id.ll_customer_contact_contractor_item));
        try {
            TextView tvContractorName = viewSearch.findViewById(R.id.tvContractorName);
            // The company row sets tm itself, so it can dial even when no contractor row is built.
            tm = (TelephonyManager) MainApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            tvContractorName.setText(MainApplication.sLastActivity.getString(R.string.call) + " " + company_name);

            viewSearch.setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void onClick(View view) {
                    if (is_use_twilio_account) {
                        if (MainApplication.isConnected) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};

                                //If permission is not granted then request for permission else if permission is already granted start twilio calling
                                if (!CheckAndRequestPermission.hasPermissions(getActivity(), permissions)) {
                                    CheckAndRequestPermission.requestCallAndMicPermissionFromDialog(DialogCallContractor.this);
                                } else {
                                    Intent intent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                                    intent.putExtra("call_place", 3);
                                    intent.putExtra("customer_Name", company_name);
                                    intent.putExtra("customer_avatar", company_logo);
                                    intent.putExtra("phoneNumber", company_mobile1);
                                    // Company calls carry item id 0 and type office instead of a
                                    // booking id.
                                    intent.putExtra("item_id", 0);
                                    intent.putExtra("item_type", "office");

                                    startActivity(intent);
                                }
                            } else {
                                Intent intent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                                intent.putExtra("call_place", 3);
                                intent.putExtra("customer_Name", company_name);
                                intent.putExtra("customer_avatar", company_logo);
                                intent.putExtra("phoneNumber", company_mobile1);
                                intent.putExtra("item_id", 0);
                                intent.putExtra("item_type", "office");

                                startActivity(intent);
                            }
                        } else {
                            MsgWrapper.showCallToCompanyFromCustomerDialog(getContext());
                        }
                    } else if (tm != null) {
                        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            MsgWrapper.MsgDeviceNotSupportCall();
                        } else {
                            Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + company_mobile1));
                            view.getContext()
                                .startActivity(dial);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance()
                               .recordException(e);
        }
        item.addView(viewSearch);
    }

    //twilio
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 9 is handled. A grant does nothing here, and the call is started by
        // the next tap.
        if (requestCode == 9) {

            //Check whether any permission was denied.
            boolean isPermissionDenied = CheckAndRequestPermission.isFoundPermissionDenied(grantResults);

            //If permission is denied never ask again then open setting option dialog.
            if (isPermissionDenied) {
                // The settings dialog is shown only when a permission was denied with the
                // never-ask choice selected. A plain denial shows nothing, so the next tap asks
                // again.
                if (CheckAndRequestPermission.isNeverAskSelected(permissions, getActivity())) {
                    CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(getActivity(), MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_call_phone_and_microphone_access_click_on_setting));
                }
            }
        }
    }

    /**
     * Must run after onCreateView has found pbLoadingBooking and item, since both are used at
     * once. With no connection, the sheet is closed and an alert shown instead of making the
     * request.
     */
    public void getBookingDetailsThenCall() {
        if (!MainApplication.isConnected) {
            dismissAllowingStateLoss();
            MsgWrapper.showAlertDialog(getString(R.string.No_Connection), getString(R.string.check_internet_connection_and_click_try_again), getActivity());
            return;
        }
        pbLoadingBooking.setVisibility(View.VISIBLE);
        item.setVisibility(View.GONE);
        Thread t = new Thread(new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                try {
                    // The token and customer id are read again here from the last activity's
                    // preferences. The fields set in setBookingService are not used for the
                    // request.
                    SharedPreferences pref = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
                    String access_token = pref.getString("access_code", "");
                    int customerId = pref.getInt("customer_id", 0);
                    CustomerGetBookingDetailsResponse customerGetJobs = RequestWrapper.getCustomerBookingDetails(bookingID + "", access_token, String.valueOf(customerId));

                    if (customerGetJobs != null && customerGetJobs.getResult() != null && customerGetJobs.getResult()
                                                                                                          .getResult() != null && !customerGetJobs.getResult()
                                                                                                                                                  .getResult()
                                                                                                                                                  .isEmpty()) {
                        // Only the first booking in the result is used. An empty result list
                        // takes the error branch below.
                        final Booking booking = customerGetJobs.getResult()
                                                               .getResult()
                                                               .get(0);
                        // If the fragment has been detached by the time the response arrives, the
                        // result is dropped and no rows are built.
                        if (getActivity() != null) {
                            // The map and the views are changed on the UI thread, because this run
                            // method is on a worker thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pbLoadingBooking.setVisibility(View.GONE);
                                    item.setVisibility(View.VISIBLE);
                                    // Grouping repeats setBookingService's loop. This path runs
                                    // only when booking was null, so the list and map start empty.
                                    tempListBookingServices.addAll(booking.getBookingService());
                                    TechnicalList = new ArrayList<>();
                                    ServicesGroupByContractor = new HashMap<>();
                                    for (BookingService bookingService : tempListBookingServices) {
                                        if (!ServicesGroupByContractor.containsKey(bookingService.getTechnician())) {
                                            ServicesGroupByContractor.put(bookingService.getTechnician(), new ArrayList<BookingService>());
                                        }
                                        ServicesGroupByContractor.get(bookingService.getTechnician()).add(bookingService);
                                    }

                                    if (!isChat) {
                                        setCallCompany(item);
                                    }
                                    int i2 = 0;
                                    for (Map.Entry<String, List<BookingService>> entry : ServicesGroupByContractor.entrySet()) {
                                        i2++;
                                        setCallContractor(item, entry, i2);
                                    }
                                }
                            });
                        }
                    } else {
                        // A missing or empty result closes the sheet and shows a generic error.
                        dismissAllowingStateLoss();
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.please_try_again_later));
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance()
                                       .recordException(ex);
                    ex.printStackTrace();
                }
            }
        });
        t.start();
    }
}
