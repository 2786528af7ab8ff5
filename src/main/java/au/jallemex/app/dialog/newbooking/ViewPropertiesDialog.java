/*
 * Shows one customer property's fields in a full-screen dialog, fetching them from the server as
 * either a contractor or a customer. getInstance, or onCreate after the system recreates the
 * fragment, feeds setData, which settles the role and access token that getData later sends.
 * onCreateDialog builds the view, starts getData on a background thread and wires the edit button,
 * which runs a chain of booking permission checks before opening EditPropertiesDialog. The fetched
 * CustomerProperties sits in a field written by the worker thread and read on the UI thread, and
 * progress and list visibility are switched through runOnUiThread posts that run in the order they
 * are made.
 */
package au.jallemex.app.dialog.newbooking;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.AcceptAndRejectHandler;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.adapter.newbooking.CustomerPropertiesFieldsViewAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.dialog.DialogAccessRequestConfirm;
import au.jallemex.app.interfaces.OnAcceptServices;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;
import au.jallemex.customer.response.customerproperties.CustomerProperties;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

public class ViewPropertiesDialog extends DialogFragment {

    private Toolbar myToolbar;
    private ViewGroup rl_progress_bar;
    private RecyclerView rv_properties_fields;
    private TextView tv_edit;
    private TextView tv_toolbar_title;
    private IconTextView tv_back;
    /**
     * Written by the worker thread in getData and read again on the UI thread in setAdapter; it
     * stays null until a request returns a result.
     */
    private CustomerProperties customerProperties;
    private CustomerPropertiesFieldsViewAdapter propertiesFieldsAdapter;
    private String access_token;
    /**
     * booking_id drives the edit permission checks; customer_id, property_id and
     * customer_property_id go both to the field request and to EditPropertiesDialog, while pos
     * goes only to EditPropertiesDialog.
     */
    private int customer_property_id, customer_id, property_id, pos, booking_id;
    private String customer_property_name;
    private boolean isFromContractor ;
    /**
     * Holds "contractor" or "customer", chosen in setData and sent with access_token on the field
     * request.
     */
    private String user_role;
    /**
     * The edit flow checks this for null before forwarding to it.
     */
    private OnSaveCustomerProperties onSaveCustomerProperties;
    private ProgressBar pb_save;

    /**
     * Factory that stores all arguments in fields through setData and also in a Bundle, so a
     * fragment recreated by the system gets them back, all except the callback.
     */
    public static DialogFragment getInstance(boolean isFromContractor, int customer_property_id, String customer_property_name, int booking_id, int customer_id, int property_id, int pos, OnSaveCustomerProperties onSaveCustomerProperties) {
        DialogFragment frag = new ViewPropertiesDialog();
        Bundle args = new Bundle();
        args.putBoolean("isFromContractor", isFromContractor);
        args.putInt("customer_property_id", customer_property_id);
        args.putString("customer_property_name", customer_property_name);
        args.putInt("booking_id", booking_id);
        args.putInt("customer_id", customer_id);
        args.putInt("property_id", property_id);
        args.putInt("pos", pos);
        frag.setArguments(args);
        ((ViewPropertiesDialog) frag).setData(isFromContractor, customer_property_id, customer_property_name, booking_id, customer_id, property_id, pos, onSaveCustomerProperties);
        return frag;
    }

    public void setData(boolean isFromContractor, int customer_property_id, String customer_property_name, int booking_id, int customer_id, int property_id, int pos, OnSaveCustomerProperties onSaveCustomerProperties) {
        this.customer_property_id = customer_property_id;
        this.customer_property_name = customer_property_name;
        this.customer_id = customer_id;
        this.property_id = property_id;
        this.pos = pos;
        this.booking_id = booking_id;
        this.isFromContractor = isFromContractor;
        this.onSaveCustomerProperties = onSaveCustomerProperties;
        // The token source follows the role: a contractor uses the logged-in user's token, and a
        // customer uses the "access_code" entry of the "CUSTOMER_SETTING" preferences, falling
        // back to the empty default when that entry is absent.
        if(isFromContractor) {
            this.user_role = "contractor";
            this.access_token = MainApplication.getLoginUser().getAccess_token();
        }else {
            // Preferences are read through sLastActivity, so an activity must already be recorded
            // there when setData runs.
            SharedPreferences shared = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
            access_token = (shared.getString("access_code", ""));
            this.user_role = "customer";
        }
    }
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The keyboard starts hidden, and the transparent window background lets only the inflated
        // layout's own background show.
        if(getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The content view is not built here; onCreateDialog sets it directly on the dialog
        // window.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // This runs only on recreation; a fresh instance already got its fields from getInstance,
        // so here setData rebuilds them from the Bundle and recomputes role and token.
        if (savedInstanceState != null && args != null)
            setData(args.getBoolean("isFromContractor"), args.getInt("customer_property_id"), args.getString("customer_property_name"), args.getInt("booking_id"), args.getInt("customer_id"), args.getInt("property_id"), args.getInt("pos"), null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because it becomes the window content further down.
        final View view = View.inflate(getActivity(), R.layout.dialog_view_properties, null);
        myToolbar = view.findViewById(R.id.my_toolbar);
        tv_back = view.findViewById(R.id.tv_back);
        tv_toolbar_title = view.findViewById(R.id.tv_toolbar_title);
        rl_progress_bar = view.findViewById(R.id.rl_progress_bar);
        rv_properties_fields = view.findViewById(R.id.rv_properties_fields);
        tv_edit = view.findViewById(R.id.tv_edit);
        pb_save = view.findViewById(R.id.pb_save);

        // The title is left as the layout's default when no name was given.
        if(customer_property_name!= null)
            tv_toolbar_title.setText(customer_property_name);

        rv_properties_fields.setNestedScrollingEnabled(false);
        rv_properties_fields.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity, LinearLayoutManager.VERTICAL, false));
        // retrieve the values from the server
        getData();

        // The edit button is always shown, and whether editing is allowed is decided only at click
        // time.
        tv_edit.setVisibility(View.VISIBLE);
        tv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in a fixed order, each with its own message on failure:
                // connectivity, then a service of the booking assigned to the logged-in user, then
                // services accepted, then the edit rules for the stored booking. Only passing all
                // four opens EditPropertiesDialog.
                if(MainApplication.isConnected) {
                    if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking_id)) {
                        if (BookingService.canEditBookingIfServicesIsAccepted(booking_id)) {
                            Booking booking = Booking.getByID(booking_id);
                            if(Utils.editRulesNew(booking)) {
                                // Of the three callbacks, only onEditFromBookingDetails does
                                // anything: it passes the edited identifiers on to this dialog's
                                // callback and then closes this dialog.
                                EditPropertiesDialog.getInstance(true, customer_property_id, customer_property_name, customer_id,  property_id, pos, null, new OnSaveCustomerProperties() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onEditFromBookingDetails(int customer_property_id, String customer_property_name, int customer_id, int property_id) {
                                        if (onSaveCustomerProperties != null)
                                            onSaveCustomerProperties.onEditFromBookingDetails(customer_property_id, customer_property_name, customer_id, property_id);
                                        // dismissAllowingStateLoss lets the dialog close even if
                                        // the activity has already saved its state when the
                                        // callback fires, where a plain dismiss would throw.
                                        ViewPropertiesDialog.this.dismissAllowingStateLoss();
                                    }

                                    @Override
                                    public void onSuccessFromBooking(Booking booking) {

                                    }
                                }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "AddPropertiesDialog");
                            }else{
                                // When the edit rules refuse, the user is offered an access
                                // request for this booking instead, with booking_id handed over in
                                // the dialog's arguments.
                                if(MainApplication.isConnected) {
                                    try {
                                        DialogAccessRequestConfirm accessRequestDialog = new DialogAccessRequestConfirm();
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("booking_id", booking.getId());
                                        accessRequestDialog.setArguments(bundle);
                                        accessRequestDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "AccessRequestConfirm");

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                                else
                                    MsgWrapper.MsgInternetIsOfflineRequestAccess();
                            }
                        } else {
                            try {
                                // The snackbar is anchored to the dialog's root view so it appears
                                // inside the dialog; setDuration(4000) replaces the LENGTH_LONG
                                // length, and the three-line limit keeps the longer message from
                                // being cut.
                                Snackbar mSnackbar = Snackbar.make(view, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), Snackbar.LENGTH_LONG).setDuration(4000);
                                TextView snackbarTextView = mSnackbar.getView().findViewById(R.id.snackbar_text);
                                snackbarTextView.setMaxLines(3);

                                mSnackbar.setAction(R.string.accept, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // The accept action asks the handler to accept the
                                            // booking's rejected services. On success the booking
                                            // is reloaded by id on the UI thread and refreshed
                                            // only when the current activity is
                                            // BookingDetailesActivityNew; this dialog's own list
                                            // is not reloaded.
                                            AcceptAndRejectHandler acceptAndRejectHandler = new AcceptAndRejectHandler(booking_id, MainApplication.sLastActivity);
                                            acceptAndRejectHandler.acceptTheRejectedServices(new OnAcceptServices() {
                                                @Override
                                                public void onSuccess() {
                                                    if (MainApplication.sLastActivity != null) {
                                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Booking booking = Booking.getByID(booking_id);
                                                                if (MainApplication.sLastActivity instanceof BookingDetailesActivityNew) {
                                                                    ((BookingDetailesActivityNew) MainApplication.sLastActivity).refreshBooking(booking);
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }

                                    }
                                });

                                // The action text takes the app's primary color, resolved against
                                // sLastActivity.
                                mSnackbar.setActionTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                                mSnackbar.show();

                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    } else
                        MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.bookings_in_job_requests_can_not_be_edited));
                }else
                    MsgWrapper.MsgNoInternetConnection();

            }
        });
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without calling the callback.
                dismiss();
            }
        });
        // The dialog is built on sLastActivity, and a back press first hides the keyboard for the
        // root view, then does the normal cancel.
        Dialog dialog = new Dialog(MainApplication.sLastActivity){
            @Override
            public void onBackPressed() {
                Utils.hideMyKeyboard(view);
                super.onBackPressed();
            }
        };
        dialog.setCanceledOnTouchOutside(true);
        // The title feature has to be requested before setContentView, or the platform throws.
        if(dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // MATCH_PARENT in both directions, set after the content, makes the dialog fill the
        // screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    private void getData(){
        // When offline, nothing is requested and no message is shown, so the list stays empty.
        if (MainApplication.isConnected) {
            // The network call runs off the main thread, and every view change from this thread
            // goes through the runOnUiThread helpers below.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Posted before the request, so the spinner replaces the list while loading.
                    showProgress();
                    customerProperties = RequestWrapper.getCustomerPropertyFields(user_role, access_token, customer_id, customer_property_id, property_id);
                    // A null result, a null field list or an empty field list skips the adapter,
                    // and hideProgress still follows, so the spinner is taken down once the
                    // request returns.
                    if (customerProperties != null && customerProperties.getFields() != null && !customerProperties.getFields().isEmpty())
                        setAdapter();

                    // Since runOnUiThread called from this worker thread queues its tasks in
                    // order, the adapter is attached before the list is made visible again.
                    hideProgress();
                }
            }).start();
        }
    }

    private void setAdapter(){
         MainApplication.sLastActivity.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 // The condition is checked again here because the field is read a second time on
                 // the UI thread, after the worker's check.
                 if(customerProperties != null && customerProperties.getFields() != null && !customerProperties.getFields().isEmpty()) {
                     // The adapter gets true, the field list itself and this fragment.
                     propertiesFieldsAdapter = new CustomerPropertiesFieldsViewAdapter(true, customerProperties.getFields(), ViewPropertiesDialog.this);
                     rv_properties_fields.setAdapter(propertiesFieldsAdapter);
                 }
             }
         });
    }

    private void showProgress() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The spinner and the list swap, so only one of the two is visible at a time.
                rl_progress_bar.setVisibility(View.VISIBLE);
                rv_properties_fields.setVisibility(View.GONE);
            }
        });
    }

    private void hideProgress(){
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Mirror of showProgress, run whether or not the request produced fields.
                rl_progress_bar.setVisibility(View.GONE);
                rv_properties_fields.setVisibility(View.VISIBLE);
            }
        });
    }
}
