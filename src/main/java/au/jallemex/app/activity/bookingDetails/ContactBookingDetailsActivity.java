/*
 * Shows the contact details of a booking's customer, or of one of that customer's contacts, and
 * launches calls, SMS, e-mails, signature capture and edits for them. onCreate binds the views and
 * reads the booking, customer and contact ids from the Intent. afterInject then loads the records
 * from the local database, and afterViews wires the edit button and click handlers before
 * showCustomerInfo fills the info rows. The fields booking, customer and customerContact are
 * shared by every handler, and a customer_contact_id of -1 selects the customer rather than a
 * contact. Server calls run on new threads, and view updates are mostly posted back with
 * runOnUiThread.
 */
package au.jallemex.app.activity.bookingDetails;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.AcceptAndRejectHandler;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.CustomersSignature;
import au.jallemex.app.activity.SendEmailActivity;
import au.jallemex.app.adapter.bookingdetails.CustomerPropertiesEditContactBookingDetailsAdapter;
import au.jallemex.customer.adapter.ProfileCustomerCustomFieldAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.CustomerProperities;
import au.jallemex.app.api.respone.EmailResponse;
import au.jallemex.app.api.respone.GetCustomerProperties;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.TypeMsgResponse;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.dialog.CallToCustomerDialog;
import au.jallemex.app.dialog.DialogAccessRequestConfirm;
import au.jallemex.app.dialog.EmailOptionsBottomSheetDialog;
import au.jallemex.app.dialog.SMSToCustomerDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.ChangeStatusBookingDetailsDialog;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.interfaces.OnAcceptServices;
import au.jallemex.app.interfaces.SendEmailCallback;
import au.jallemex.app.interfaces.UpdateAction;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.util.ArrayList;

import okhttp3.FormBody;

/**
 * Handles its own clicks for signature, e-mail, call, SMS and back through the single onClick
 * switch; the edit button gets a separate listener chosen in afterViews.
 */
public class ContactBookingDetailsActivity extends BaseActivity implements View.OnClickListener {
     /**
      * Views bound by findViewById in onCreate; they stay null until then, so nothing that touches
      * them may run before setContentView and the binding block.
      */
     TextView tvCustomerName;
     TextView tvCall;
     TextView tvSMS;
     TextView tvEmail;
     ProgressBar pb_email;
     TextView tvSignature;
     ProgressBar pb_signature;
     TextView tvLabelEmail;
     TextView tvLabelSignature;
     Toolbar myToolbar;
     TextView tv_back;
     TextView tv_edit;
     ImageView iv_customer_avatar;
     RecyclerView rv_customer_custom_field;
     TextView tv_business_name;
     ViewGroup top_view;
     TextView tvCustomerNameInfo;
    private ViewGroup llCustomerInfo;
    private TextView tvAddress;
    private TextView tvBusinessNameInfo;
    private TextView tvEmail1;
    private TextView tvEmail2;
    private TextView tvEmail3;
    private TextView tv_mobile1;
    private TextView tv_mobile2;
    private TextView tv_mobile3;
    private TextView tv_phone;
    private ViewGroup ll_business_name;
    private ViewGroup llEmail1;
    private ViewGroup llEmail2;
    private ViewGroup llEmail3;
    private ViewGroup ll_phone;
    private ViewGroup ll_mobile1;
    private ViewGroup ll_mobile2;
    private ViewGroup ll_mobile3;
    private ViewGroup llAddress;
    private ViewGroup ll_name_info;
    /**
     * The properties list lives inside rl_properties, which setCustomerPropertiesAndCustomField
     * shows before the request and setCustomerProperties hides again when nothing usable comes
     * back; pb_load_properties is hidden only on a non-empty result.
     */
    RecyclerView rv_customer_properties;
    ViewGroup rl_properties;
     ProgressBar pb_load_properties;
     /**
      * Starts true and is cleared whenever a block of real content is shown: the info block in
      * showCustomerInfo, properties in setCustomerProperties and custom fields in
      * setCustomerCustomField. changeViewToFull(true) stretches top_view to fill its parent, so
      * the stretch happens only if none of those blocks appeared.
      */
     boolean changeViewToFull =true;
     /**
      * Kind handed to the e-mail options sheet: "booking" by default, switched to "estimate" in
      * afterViews when the booking status matches the quoted status string, ignoring case.
      */
     String email_type = "booking";
    /**
     * Receives onActivityResult calls for request code 368, but only when it holds a
     * ChangeStatusBookingDetailsDialog.
     */
    DialogFragment changeStatusDialogFragment;
    /**
     * Ids from the launching Intent, -1 when the extra is absent. The test customer_contact_id ==
     * -1 is used throughout to choose the customer path over the contact path.
     */
    int booking_id;
    int customer_id;
    int customer_contact_id;
    /**
     * Records loaded in afterInject; booking may later be replaced by checkCanCreateInvoice and by
     * the accept-services callbacks, and customer or customerContact by refreshBookingContacts.
     */
    private Booking booking;
    private Customer customer;
    private CustomerContact customerContact;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before every findViewById below, otherwise each lookup returns
        // null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);
        tvCustomerName = findViewById(R.id.tv_customer_name);
        tvCall = findViewById(R.id.tv_call);
        tvSMS = findViewById(R.id.tv_sms);
        tvEmail = findViewById(R.id.tv_email);
        pb_email = findViewById(R.id.pb_email);
        tvSignature = findViewById(R.id.tv_signature);
        pb_signature = findViewById(R.id.pb_signature);
        tvLabelEmail = findViewById(R.id.tv_label_email);
        tvLabelSignature = findViewById(R.id.tv_label_signature);
        myToolbar = findViewById(R.id.tb_contact);
        tv_back = findViewById(R.id.tv_back);
        tv_edit = findViewById(R.id.tv_edit);
        iv_customer_avatar = findViewById(R.id.iv_customer_avatar);
        tv_business_name = findViewById(R.id.tv_business_name);
        rv_customer_custom_field = findViewById(R.id.rv_customer_custom_field);
        top_view = findViewById(R.id.top_view);
        tvCustomerNameInfo = findViewById(R.id.tvCustomerNameInfo);
        ll_phone = findViewById(R.id.ll_phone);
        llAddress = findViewById(R.id.llAddress);
        ll_name_info = findViewById(R.id.ll_name_info);
        ll_business_name = findViewById(R.id.ll_business_name);
        llEmail1 = findViewById(R.id.llEmail1);
        llEmail2 = findViewById(R.id.llEmail2);
        llEmail3 = findViewById(R.id.llEmail3);
        ll_mobile1 = findViewById(R.id.ll_mobile1);
        ll_mobile2 = findViewById(R.id.ll_mobile2);
        ll_mobile3 = findViewById(R.id.ll_mobile3);
        tv_mobile1 = findViewById(R.id.tv_mobile1);
        tv_mobile2 = findViewById(R.id.tv_mobile2);
        tv_mobile3 = findViewById(R.id.tv_mobile3);
        tv_phone = findViewById(R.id.tv_phone);
        tvEmail1 = findViewById(R.id.tvEmail1);
        tvEmail2 = findViewById(R.id.tvEmail2);
        tvEmail3 = findViewById(R.id.tvEmail3);
        tvAddress = findViewById(R.id.tvAddress);
        tvBusinessNameInfo = findViewById(R.id.tvBusinessNameInfo);
        llCustomerInfo = findViewById(R.id.llCustomerInfo);
        rv_customer_properties = findViewById(R.id.rv_customer_properties);
        rl_properties = findViewById(R.id.rl_properties);
        pb_load_properties = findViewById(R.id.pb_load_properties);
        // getIntExtra falls back to -1 for a missing extra, which afterInject then treats as "no
        // booking" and the rest of the class as "no contact".
        if (getIntent() != null) {
            try {
                booking_id = getIntent().getIntExtra("booking_id", -1);
                customer_id = getIntent().getIntExtra("customer_id", -1);
                customer_contact_id = getIntent().getIntExtra("customer_contact_id", -1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // afterInject fills booking, customer and customerContact, which afterViews reads straight
        // away, so the two calls must stay in this order and after the view binding.
        afterInject();
        afterViews();
    }


    /**
     * Repeats the load check on every resume, so if either record is still missing, for example
     * after returning from another screen, the user is sent to the dashboard again and this screen
     * closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (booking == null || customer == null) {
          startActivity(new Intent(this,ContractorDashBoardNew.class));
            finish();
        }
    }

    public void afterInject() {
        try {
            // A booking id of 0 or -1 skips the lookup and leaves booking null, so the null test
            // below sends the user to the dashboard.
            if (booking_id > 0) {
                booking = Booking.getByID(booking_id);
            }
            customer = Customer.getCustomerByID(customer_id);
            // Both records are required: if either is null the dashboard opens and finish() is
            // called, but finish() only schedules the close, so onCreate still continues into
            // afterViews. Otherwise the contact is looked up; whether that yields null for an id
            // of -1 depends on getCustomerContactByID, and showCustomerInfo later uses its
            // nullness to decide whether properties are loaded.
            if(booking == null || customer == null){
                startActivity(new Intent(this,ContractorDashBoardNew.class));
                finish();
            }
            else
                customerContact = CustomerContact.getCustomerContactByID(customer_contact_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void afterViews() {
        // The toolbar becomes the action bar before any other view state is set.
        setSupportActionBar(myToolbar);
        try {
            // A null booking or a null status throws here and is caught, leaving email_type as
            // "booking".
            if (booking.getStatus().equalsIgnoreCase(getString(R.string.untranslatable_statustabs_quoted)))
                email_type = "estimate";
        } catch (Exception e) {
            e.printStackTrace();
        }
            // Two mirrored branches follow. The customer branch reads customer and launches the
            // editor with request code 2, while the contact branch reads customerContact and uses
            // request code 1, which onActivityResult treats as a possible deletion.
            if (customer_contact_id == -1) {
                // The edit button shows only when the record's user_role equals "contractor",
                // ignoring case; otherwise it is hidden and gets no listener.
                if (customer != null && customer.getUser_role() != null && customer.getUser_role().equalsIgnoreCase("contractor")) {
                    tv_edit.setVisibility(View.VISIBLE);
                    tv_edit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The edit click runs three gates in order. A service of the booking
                            // must be assigned to the logged user, the services must be accepted,
                            // and Utils.editRulesNew must allow editing. Failing the first shows a
                            // job-requests snackbar, failing the second offers to accept the
                            // services, and failing the third asks for access when online or shows
                            // an offline message.
                            if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId()))
                            {
                                if (BookingService.canEditBookingIfServicesIsAccepted(booking.getId())) {

                                    if (Utils.editRulesNew(booking)) { // === Edit rules

                                        Intent intent = new Intent(ContactBookingDetailsActivity.this, EditContactBookingDetailsActivity.class);
                                        intent.putExtra("booking_id", booking.getId());
                                        intent.putExtra("customer_id", customer.getId());
                                        intent.putExtra("customer_contact_id", customer_contact_id);
                                        // Request code 2 marks a customer edit, whose result only
                                        // refreshes the displayed record by the returned
                                        // contact_id.
                                        startActivityForResult(intent, 2);
                                    } else {
                                        // An access request needs a connection; the confirm dialog
                                        // receives the booking id in its arguments.
                                        if (MainApplication.isConnected) {
                                            try {
                                                DialogAccessRequestConfirm dialogAccessRequestConfirm = new DialogAccessRequestConfirm();
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("booking_id", booking.getId());
                                                dialogAccessRequestConfirm.setArguments(bundle);
                                                dialogAccessRequestConfirm.show(getSupportFragmentManager(), "AccessRequestConfirm");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        } else
                                            MsgWrapper.MsgInternetIsOfflineRequestAccess();

                                    }
                                }
                                else {
                                    try {
                                        // The snackbar stays 4000 ms instead of the LENGTH_LONG
                                        // default, and its text view is allowed up to three lines
                                        // for the longer message.
                                        Snackbar snackbar = Snackbar.make(view, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), Snackbar.LENGTH_LONG).setDuration(4000);
                                        TextView tv_snackbar =  snackbar.getView().findViewById(R.id.snackbar_text);
                                        tv_snackbar.setMaxLines(3);
                                        snackbar.setAction(R.string.accept, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    // The Accept action hands the booking id to
                                                    // AcceptAndRejectHandler. On success the booking is
                                                    // reloaded from the database on the UI thread of
                                                    // MainApplication.sLastActivity, so the next edit
                                                    // click checks the updated services; nothing is
                                                    // reloaded if sLastActivity is null.
                                                    AcceptAndRejectHandler acceptAndRejectHandler = new AcceptAndRejectHandler(booking.getId(), MainApplication.sLastActivity);
                                                    acceptAndRejectHandler.acceptTheRejectedServices(new OnAcceptServices() {
                                                        @Override
                                                        public void onSuccess() {
                                                            if (MainApplication.sLastActivity != null) {
                                                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        booking = Booking.getByID(booking.getId());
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
                                        // The action text is coloured by the booking status, with
                                        // "" passed when booking is null.
                                        snackbar.setActionTextColor(AllowedBookingStatus.getColorByStatus(booking != null ? booking.getStatus() : ""));
                                        snackbar.show();
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            }
                            else
                                MsgWrapper.showSnackBar(view,getString(R.string.bookings_in_job_requests_can_not_be_edited));

                        }
                    });
                } else
                    tv_edit.setVisibility(View.GONE);
                if (customer != null) {
                    String name;
                    // Utils.addressRules decides how much of the name is shown: when it returns
                    // true a first name X and last name Y produce "X Y", otherwise only "X". The
                    // same rule is repeated for contacts and in refreshBookingContacts.
                    if (Utils.addressRules(booking))
                        name = customer.getFirst_name1() + " " + customer.getLast_name1();
                    else name = customer.getFirst_name1();
                    tvCustomerName.setText(name);
                    // The business name line is shown only for a customer_type equal to the
                    // commercial string; a null type hides it.
                    if (customer.getCustomer_type() != null && customer.getCustomer_type().equalsIgnoreCase(getString(R.string.commercial))) {
                        tv_business_name.setVisibility(View.VISIBLE);
                        tv_business_name.setText(customer.getBusiness_name());
                    } else
                        tv_business_name.setVisibility(View.GONE);
                }
            } else {
                // Contact branch: the same gates as above, but the ids come from customerContact
                // and its owning customer, and any exception from this block is caught and
                // printed.
                try {
                    if (customerContact != null && customerContact.getUser_role() != null && customerContact.getUser_role().equalsIgnoreCase("contractor")) {
                        tv_edit.setVisibility(View.VISIBLE);
                        tv_edit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId()))
                                {
                                    if (BookingService.canEditBookingIfServicesIsAccepted(booking.getId())) {
                                        if (Utils.editRulesNew(booking)) { // === Edit rules
                                            Intent intent = new Intent(ContactBookingDetailsActivity.this, EditContactBookingDetailsActivity.class);
                                            intent.putExtra("booking_id", booking.getId());
                                            // The editor gets the contact's owning customer id,
                                            // not the customer_id field, together with the
                                            // contact's own id.
                                            intent.putExtra("customer_id", customerContact.getCustomer().getId());
                                            intent.putExtra("customer_contact_id", customerContact.getId());
                                            // Request code 1 marks a contact edit;
                                            // onActivityResult closes this screen if the result
                                            // says the contact was deleted.
                                            startActivityForResult(intent, 1);
                                        } else {
                                            if (MainApplication.isConnected) {
                                                try {
                                                    DialogAccessRequestConfirm dialogAccessRequestConfirm = new DialogAccessRequestConfirm();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putInt("booking_id", booking.getId());
                                                    dialogAccessRequestConfirm.setArguments(bundle);
                                                    dialogAccessRequestConfirm.show(getSupportFragmentManager(), "AccessRequestConfirm");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            } else
                                                MsgWrapper.MsgInternetIsOfflineRequestAccess();
                                        }

                                    }
                                    else {
                                        try {
                                            Snackbar snackbar = Snackbar.make(view, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), Snackbar.LENGTH_LONG).setDuration(4000);
                                            TextView tv_snackbar =  snackbar.getView().findViewById(R.id.snackbar_text);
                                            tv_snackbar.setMaxLines(3);
                                            snackbar.setAction(R.string.accept, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    try {
                                                        AcceptAndRejectHandler acceptAndRejectHandler = new AcceptAndRejectHandler(booking.getId(),MainApplication.sLastActivity);
                                                        acceptAndRejectHandler.acceptTheRejectedServices(new OnAcceptServices() {
                                                            @Override
                                                            public void onSuccess() {
                                                                if (MainApplication.sLastActivity != null) {
                                                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            booking = Booking.getByID(booking.getId());
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        });
                                                    }
                                                    catch (Exception e){
                                                        e.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                    }
                                                }
                                            });
                                            snackbar.setActionTextColor(AllowedBookingStatus.getColorByStatus(booking != null ? booking.getStatus() : ""));
                                            snackbar.show();
                                        }
                                        catch (Exception e){
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                }
                                else
                                    MsgWrapper.showSnackBar(view,getString(R.string.bookings_in_job_requests_can_not_be_edited));
                            }
                        });
                    } else
                        tv_edit.setVisibility(View.GONE);
                    // No business name line is set in this branch; the contact's name follows the
                    // same addressRules choice as the customer's.
                    if (customerContact != null) {
                        String name;
                        if (Utils.addressRules(booking))
                            name = customerContact.getFirst_name() + " " + customerContact.getLast_name();
                        else name = customerContact.getFirst_name();
                        tvCustomerName.setText(name);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        // Both branches share these handlers; onClick tells the views apart by id.
        tvSignature.setOnClickListener(this);
        tvEmail.setOnClickListener(this);
        tvCall.setOnClickListener(this);
        tvSMS.setOnClickListener(this);
        tv_back.setOnClickListener(this);
        // Both lists stack items vertically and have nested scrolling turned off, so they don't
        // run their own nested scroll inside the parent; the custom field list is also made
        // non-focusable.
        rv_customer_custom_field.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rv_customer_custom_field.setNestedScrollingEnabled(false);
        rv_customer_custom_field.setFocusable(false);
        rv_customer_custom_field.requestFocus();
        rv_customer_properties.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rv_customer_properties.setNestedScrollingEnabled(false);
        // Custom fields belong to the customer, so the list is hidden whenever a contact record is
        // held.
        if(customerContact != null)
            rv_customer_custom_field.setVisibility(View.GONE);
        // Called last, once the records and listeners are ready, because it fills the info rows
        // and may start the background load of properties and custom fields.
        showCustomerInfo();
    }

    /**
     * Called from the worker thread in setCustomerPropertiesAndCustomField, so all view work is
     * posted with runOnUiThread. A non-empty field list is shown through a
     * ProfileCustomerCustomFieldAdapter over a new ArrayList and clears changeViewToFull. An empty
     * or null list hides the view and applies the current flag, which stretches top_view only if
     * no other block cleared it.
     */
    private void setCustomerCustomField(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(customer.getCustom_fields() != null && !customer.getCustom_fields().isEmpty()){
                       rv_customer_custom_field.setVisibility(View.VISIBLE);
                        ProfileCustomerCustomFieldAdapter customerCustomFieldAdapter = new ProfileCustomerCustomFieldAdapter(new ArrayList<>(customer.getCustom_fields()), ContactBookingDetailsActivity.this, false);
                        rv_customer_custom_field.setAdapter(customerCustomFieldAdapter);
                        // changeViewToFull(false) leaves the layout untouched; the cleared flag is
                        // what later calls rely on.
                        changeViewToFull = false;
                        changeViewToFull(changeViewToFull);
                    }
                    else {
                        rv_customer_custom_field.setVisibility(View.GONE);
                        changeViewToFull(changeViewToFull);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Runs on a new thread because RequestWrapper.getCustomerProperties blocks. Properties are
     * requested only when online, a logged user exists and that user has properties; custom fields
     * are applied in every case that doesn't throw. Both results are posted with runOnUiThread in
     * that order, so the main thread applies the properties first and their change to
     * changeViewToFull is visible when the custom field step decides on the layout.
     */
    public void setCustomerPropertiesAndCustomField(){
        Thread thread =new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(MainApplication.isConnected && MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isHas_properties())
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    // The container becomes visible before the request returns, so
                                    // its progress bar can show while loading.
                                    rl_properties.setVisibility(View.VISIBLE);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                        // The request uses the "contractor" role, the logged user's access token,
                        // the id of the currently loaded customer and 0 as the last argument.
                        final GetCustomerProperties customerProperties = RequestWrapper.getCustomerProperties("contractor", MainApplication.getLoginUser().getAccess_token(), customer.getId(), 0);
                        setCustomerProperties(customerProperties);
                    }
                    // Not gated by the connection check, so custom fields held on the customer
                    // record are shown even offline.
                    setCustomerCustomField();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    thread.start();
    }

    /**
     * Flattens the server result into two parallel lists for the adapter: list holds the items,
     * integers their view types, and both grow together at every step. A property P with values v1
     * and v2 gives list [P, v1, v2] and types [VIEW_MAIN_PROPERTIES, VIEW_DATA_PROPERTIES,
     * VIEW_DATA_PROPERTIES]; a property without values adds only its main row.
     */
    private void setCustomerProperties(GetCustomerProperties customerProperties) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    // A null, unsuccessful or empty response hides the whole properties area
                    // instead of showing an empty list.
                    if(customerProperties != null && customerProperties.isSuccess() && customerProperties.getCustomerProperities() != null && !customerProperties.getCustomerProperities().isEmpty()) {
                        try {
                            pb_load_properties.setVisibility(View.GONE);
                            // Properties count as content, so top_view is no longer stretched once
                            // they are shown.
                            changeViewToFull = false;
                            ArrayList<Serializable> list = new ArrayList<>();
                            ArrayList<Integer> integers = new ArrayList<>();
                            for (int a = 0; a < customerProperties.getCustomerProperities().size(); a++) {
                                CustomerProperities customerProperitiesorginal = customerProperties.getCustomerProperities().get(a);
                                list.add(customerProperitiesorginal);
                                integers.add(CustomerPropertiesEditContactBookingDetailsAdapter.VIEW_MAIN_PROPERTIES);
                                //get values
                                if (customerProperitiesorginal != null && customerProperitiesorginal.getValues() != null && !customerProperitiesorginal.getValues().isEmpty()) {
                                    for (int b = 0; b < customerProperitiesorginal.getValues().size(); b++) {
                                        // Each value is stamped with its parent's property_id
                                        // before it is added, tying the data row to the property
                                        // row above it.
                                        customerProperitiesorginal.getValues().get(b).setProperty_id(customerProperitiesorginal.getProperty_id());
                                        list.add(customerProperitiesorginal.getValues().get(b));
                                        integers.add(CustomerPropertiesEditContactBookingDetailsAdapter.VIEW_DATA_PROPERTIES);
                                    }
                                }
                            }
                            // The adapter receives the customer_id field from the Intent and null
                            // as its fourth argument.
                            CustomerPropertiesEditContactBookingDetailsAdapter customerPropertiesEditContactBookingDetailsAdapter = new CustomerPropertiesEditContactBookingDetailsAdapter(list, integers, customer_id, null, ContactBookingDetailsActivity.this);
                            rv_customer_properties.setAdapter(customerPropertiesEditContactBookingDetailsAdapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        // This body already runs on the UI thread, where Activity.runOnUiThread
                        // runs the action at once, so these nested posts hide rl_properties
                        // immediately.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    rl_properties.setVisibility(View.GONE);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
                catch (Exception e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                rl_properties.setVisibility(View.GONE);
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Dispatches the contact action buttons. Signature, SMS, call and e-mail each first require a
     * service of the booking assigned to the logged user, checked through BookingService; a failed
     * check shows the job-requests snackbar anchored to the name view. Back needs no check.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_signature:
                // The signature flow needs a connection. With an invoice already on the booking
                // the signature screen opens at once; otherwise checkCanCreateInvoice with type 1
                // asks the server first and opens the same screen on success.
                if (MainApplication.isConnected) {
                    if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId()))
                    {
                        if (booking.getInvoices() != null) {
                            Intent intent = new Intent(this, CustomersSignature.class);
                            // The name sent along is the first plus last name of whichever record
                            // is active, regardless of addressRules.
                            if (customer_contact_id == -1)
                                intent.putExtra("customerName", customer.getFirst_name1() + " " + customer.getLast_name1());
                            else
                                intent.putExtra("customerName", customerContact.getFirst_name() + " " + customerContact.getLast_name());
                            intent.putExtra("bookingId", booking_id);
                            intent.putExtra("customerContactId", customer_contact_id);
                            intent.putExtra("customerId", customer_id);
                            startActivity(intent);
                        } else
                            checkCanCreateInvoice(1,pb_signature,tvSignature);
                    }
                    else
                        MsgWrapper.showSnackBar(tvCustomerName,getString(R.string.bookings_in_job_requests_can_not_be_edited));

                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                break;
            case R.id.tv_sms:
                // SMS is blocked with a "customer not connected" dialog only when all three hold:
                // the booking has business address 0, its business type is not virtual, and
                // Utils.addressRules returns false. The break inside exits this switch case, so
                // the SMS dialog does not open.
                if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId()))
                {
                if (booking == null || booking.getBusiness_address() == 0) {
                    if (booking == null || booking.getBusiness_type() != Booking.BusinessType.virtual) {
                        if (!Utils.addressRules(booking)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(R.string.customer_not_connected);
                            builder.setPositiveButton(getString(R.string.close).toUpperCase(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();

                            break;
                        }
                    }
                }
                    try {
                        // Arguments for the SMS dialog are the active record's phone, three
                        // mobiles, display name and avatar. For a contact the customer_id is still
                        // the owning customer's and the avatar is an empty string; item_id and
                        // item_type describe this booking on both paths.
                        Bundle bundle = new Bundle();
                        if (customer_contact_id == -1) {
                            bundle.putString("phone1", customer.getPhone1());
                            bundle.putString("mobile1", customer.getMobile1());
                            bundle.putString("mobile2", customer.getMobile2());
                            bundle.putString("mobile3", customer.getMobile3());
                            bundle.putInt("customer_id", customer.getId());
                            bundle.putInt("customer_contact_id", -1);
                            bundle.putString("customer_Name", customer.getName());
                            bundle.putString("customer_avatar", customer.getCustomer_avatar());

                        } else {
                            bundle.putString("phone1", customerContact.getPhone1());
                            bundle.putString("mobile1", customerContact.getMobile1());
                            bundle.putString("mobile2", customerContact.getMobile2());
                            bundle.putString("mobile3", customerContact.getMobile3());
                            bundle.putInt("customer_id", customer.getId());
                            bundle.putInt("customer_contact_id", customerContact.getId());
                            bundle.putString("customer_Name", customerContact.getFirst_name() + " " + customerContact.getLast_name());
                            bundle.putString("customer_avatar", "");
                        }
                        bundle.putInt("item_id", booking_id);
                        bundle.putString("item_type", "booking");
                        SMSToCustomerDialog SMSToCustomerDialog = new SMSToCustomerDialog();
                        SMSToCustomerDialog.setArguments(bundle);
                        SMSToCustomerDialog.show(getSupportFragmentManager(), "smsToCustomerDialog");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);

                    }
                }
                else
                    MsgWrapper.showSnackBar(tvCustomerName,getString(R.string.bookings_in_job_requests_can_not_be_edited));
                break;
            case R.id.tv_call:
                // The call flow uses the same gates and the same argument keys as SMS, but opens
                // CallToCustomerDialog.
                if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId()))
                {
                    if (booking == null || booking.getBusiness_address() == 0) {
                        if (booking == null || booking.getBusiness_type() != Booking.BusinessType.virtual) {
                            if (!Utils.addressRules(booking)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setMessage(R.string.customer_not_connected);
                                builder.setPositiveButton(getString(R.string.close).toUpperCase(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                                break;
                            }
                        }
                    }

                        try {
                            Bundle bundle = new Bundle();
                            if (customer_contact_id == -1) {
                                bundle.putString("phone1", customer.getPhone1());
                                bundle.putString("mobile1", customer.getMobile1());
                                bundle.putString("mobile2", customer.getMobile2());
                                bundle.putString("mobile3", customer.getMobile3());
                                bundle.putInt("customer_id", customer.getId());
                                bundle.putInt("customer_contact_id", -1);
                                bundle.putString("customer_Name", customer.getName());
                                bundle.putString("customer_avatar", customer.getCustomer_avatar());

                            } else {
                                bundle.putString("phone1", customerContact.getPhone1());
                                bundle.putString("mobile1", customerContact.getMobile1());
                                bundle.putString("mobile2", customerContact.getMobile2());
                                bundle.putString("mobile3", customerContact.getMobile3());
                                bundle.putInt("customer_id", customer.getId());
                                bundle.putInt("customer_contact_id", customerContact.getId());
                                bundle.putString("customer_Name", customerContact.getFirst_name() + " " + customerContact.getLast_name());
                                bundle.putString("customer_avatar", "");
                            }
                            bundle.putInt("item_id", booking_id);
                            bundle.putString("item_type", "booking");
                            CallToCustomerDialog CallToCustomerDialog = new CallToCustomerDialog();
                            CallToCustomerDialog.setArguments(bundle);
                            CallToCustomerDialog.show(getSupportFragmentManager(), "callToCustomerDialog");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);

                        }
                }
                else
                    MsgWrapper.showSnackBar(tvCustomerName,getString(R.string.bookings_in_job_requests_can_not_be_edited));
                break;
            case R.id.tv_back:
                // Closing returns RESULT_OK to the caller after hiding the keyboard.
                Utils.hideMyKeyboard(v);
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.tv_email:
                 // hasAnswers is true only when the booking has a non-empty list of update
                 // answers; it and email_type are handed to the bottom sheet, whose callbacks
                 // below run the chosen action.
                 boolean hasAnswers = false;
                if(booking.getUpdateBookingAnswers() != null && !booking.getUpdateBookingAnswers().isEmpty())
                    hasAnswers = true;
                if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId()))
                {
                    final EmailOptionsBottomSheetDialog optionsBottomSheetDialog = EmailOptionsBottomSheetDialog.newInstance(email_type,hasAnswers, new SendEmailCallback() {
                        @Override
                        public void sendInvoicePreviewBookingEmail(boolean isInvoice) {
                            // Invoice e-mail: with an invoice on the booking, a merged invoice id
                            // of 0 fetches the e-mail content, while a non-zero id shows a "part
                            // of merged invoice" snackbar instead; without an invoice,
                            // checkCanCreateInvoice with type 0 asks the server first. The
                            // non-invoice choice sends a booking preview.
                            if (isInvoice) {
                                try {
                                    if (MainApplication.isConnected) {
                                        if (booking.getInvoices() != null) {
                                           if (booking.getInvoices().getMerged_invoice_id() == 0) {
                                               getEmailContent(customerContact,pb_email,tvEmail);
                                           } else {
                                               MsgWrapper.showSnackBar(tvEmail, MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
                                           }
                                        }
                                        else
                                            checkCanCreateInvoice(0,pb_email,tvEmail);
                                    } else {
                                        MsgWrapper.MsgNoInternetConnection();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.i("ContactDetailsActivity", "send preview booking email");
                                if (MainApplication.isConnected) {
                                    sendBookingPreview();
                                } else {
                                    MsgWrapper.MsgNoInternetConnection();
                                }
                            }
                        }

                        @Override
                        public void sendEstimateEmail() {
                            if (MainApplication.isConnected) {
                                sendEstimateEmailToUser();
                            } else {
                                MsgWrapper.MsgNoInternetConnection();
                            }
                        }

                        @Override
                        public void sendJobPhotos() {
                            if (MainApplication.isConnected) {
                                // Job photos go to the first e-mail address of the active record,
                                // named with its first and last name.
                                Intent intent = new Intent(ContactBookingDetailsActivity.this, SendEmailPhotosOfJobsActivity.class);
                                intent.putExtra("booking_id", booking_id);
                                if (customer_contact_id == -1) {
                                    intent.putExtra("to_emails", customer.getEmail1());
                                    intent.putExtra("to_name", customer.getFirst_name1() + " " + customer.getLast_name1());

                                } else {
                                    intent.putExtra("to_emails", customerContact.getEmail1());
                                    intent.putExtra("to_name", customerContact.getFirst_name() + " " + customerContact.getLast_name());
                                }
                                startActivity(intent);
                            } else
                                MsgWrapper.MsgNoInternetConnection();
                        }

                            @Override
                            public void sendEmailForms() {
                                if (MainApplication.isConnected) {
                                    sendForms();
                                } else {
                                    MsgWrapper.MsgNoInternetConnection();
                                }
                            }

                        });
                optionsBottomSheetDialog.show(getSupportFragmentManager(), "send_email");


                }
                else
                    MsgWrapper.showSnackBar(tvCustomerName,getString(R.string.bookings_in_job_requests_can_not_be_edited));

                break;
        }
    }


    /**
     * Shows the ring before the thread starts, then asks the server for the estimate e-mail of the
     * booking's estimate, passing the customer id and the contact id or -1. A response with a
     * result object opens SendEmailActivity filled with the server's attachment, body, subject and
     * cc.
     */
    private void sendEstimateEmailToUser() {

        MsgWrapper.showRingProgress(pb_email, tvEmail);
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (booking.getEstimates() != null) {
                        TypeMsgResponse typeMsgResponse = RequestWrapper.sendEstimateEmail(booking.getEstimates().getId(), customer.getId(), customer_contact_id != -1 ? customerContact.getId() : -1);

                        if (typeMsgResponse != null && typeMsgResponse.getResultObject() != null) {
                            Intent intent = new Intent(ContactBookingDetailsActivity.this, SendEmailActivity.class);
                            intent.putExtra("estimate_id", booking.getEstimates().getId());
                            intent.putExtra("path", typeMsgResponse.getResultObject().getAttachment());
                            intent.putExtra("fullPath", typeMsgResponse.getResultObject().getAttachment_full_path());
                            intent.putExtra("body", typeMsgResponse.getResultObject().getBody());
                            intent.putExtra("subject", typeMsgResponse.getResultObject().getSubject());
                            intent.putExtra("type", "estimate");
                            intent.putExtra("cc", typeMsgResponse.getResultObject().getCc());
                            //put the first email only

                            if (customer_contact_id != -1) {
                                // The recipient differs by path: a contact gets its own first
                                // e-mail, while a customer gets the "to" value the server
                                // returned.
                                intent.putExtra("to", customerContact.getEmail1());
                                intent.putExtra("toName", customerContact.getFirst_name() + " " + customerContact.getLast_name());
                            } else {
                                intent.putExtra("to", typeMsgResponse.getResultObject().getTo());
                                intent.putExtra("toName", customer.getFirst_name1() + " " + customer.getLast_name1());
                            }

                            startActivity(intent);
                        }
                        // Reached with or without a usable response, so the ring ends whenever an
                        // estimate exists, even if no screen was opened.
                        MsgWrapper.dismissRingProgress(pb_email, tvEmail);
                    }
                    else{
                        // Without an estimate the snackbar and the dismissal of the ring are
                        // posted to the UI thread together.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MsgWrapper.showSnackBar(myToolbar,getString(R.string.no_estimate_for_this_booking));
                                MsgWrapper.dismissRingProgress(pb_email, tvEmail);
                            }
                        });
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MsgWrapper.dismissRingProgress(pb_email, tvEmail);
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }


    /**
     * Asks the server to prepare a forms e-mail for this booking and, with return_email_details
     * set to 1, to return the e-mail content, which then opens SendEmailActivity with type
     * "forms". The customer_contact_id field is added only on the contact path.
     */
    private void sendForms() {
        MsgWrapper.showRingProgress(pb_email, tvEmail);
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("booking_id", "" + booking_id);
                    formBuilder.add("return_email_details", "1");
                    formBuilder.add("customer_id", "" + customer.getId());
                    if (customer_contact_id != -1)
                        formBuilder.add("customer_contact_id", "" + customerContact.getId());


                     EmailResponse emailResponse = RequestWrapper.sendFormToCustomer(formBuilder);

                    if (emailResponse != null && emailResponse.getResultObject() != null) {
                        Intent intent = new Intent(ContactBookingDetailsActivity.this, SendEmailActivity.class);
                        intent.putExtra("booking_id", booking.getId());
                        intent.putExtra("path", emailResponse.getResultObject().getAttachment());
                        intent.putExtra("fullPath", emailResponse.getResultObject().getAttachment_full_path());
                        intent.putExtra("body", emailResponse.getResultObject().getBody());
                        intent.putExtra("subject", emailResponse.getResultObject().getSubject());
                        intent.putExtra("type", "forms");
                        intent.putExtra("cc", emailResponse.getResultObject().getCc());
                        //put the first email only

                        if (customer_contact_id != -1) {
                            intent.putExtra("to", customerContact.getEmail1());
                            intent.putExtra("toName", customerContact.getFirst_name() + " " + customerContact.getLast_name());
                        } else {
                            intent.putExtra("to", emailResponse.getResultObject().getTo());
                            intent.putExtra("toName", customer.getFirst_name1() + " " + customer.getLast_name1());
                        }

                        startActivity(intent);
                    }
                    // The ring is dismissed whether or not a result object came back; a null
                    // response opens nothing.
                    MsgWrapper.dismissRingProgress(pb_email, tvEmail);


                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MsgWrapper.dismissRingProgress(pb_email, tvEmail);
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Requests a booking preview e-mail (custom_preview 1, return_email_details 1) for this
     * booking and customer, plus the contact on the contact path. The ring is shown from inside
     * the worker thread, unlike the other senders here.
     */
    private void sendBookingPreview() {
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MsgWrapper.showRingProgress(pb_email, tvEmail);
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("custom_preview", "1");
                    builder.add("booking_id", "" + booking_id);
                    builder.add("return_email_details", "1");
                    builder.add("customer_id", "" + customer.getId());
                    if (customer_contact_id != -1)
                        builder.add("customer_contact_id", "" + customerContact.getId());

                    EmailResponse emailResponse = RequestWrapper.sendBookingPreview(builder);

                    // An error-typed response takes precedence: its message, if any, is shown in
                    // an error dialog and no e-mail screen opens. Only a non-error response with a
                    // result object opens SendEmailActivity with type "booking".
                    if (emailResponse != null && emailResponse.getType() == Utils.MessageType.error) {
                        if (emailResponse.getMsg() != null)
                            MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.Error), emailResponse.getMsg());
                    } else  if (emailResponse != null && emailResponse.getResultObject() != null) {

                            Intent intent = new Intent(ContactBookingDetailsActivity.this, SendEmailActivity.class);
                            intent.putExtra("booking_id", booking.getId());
                            intent.putExtra("path", emailResponse.getResultObject().getAttachment());
                            intent.putExtra("fullPath", emailResponse.getResultObject().getAttachment_full_path());
                            intent.putExtra("body", emailResponse.getResultObject().getBody());
                            intent.putExtra("subject", emailResponse.getResultObject().getSubject());
                            intent.putExtra("type", "booking");
                            intent.putExtra("cc", emailResponse.getResultObject().getCc());
                            //put the first email only

                            if (customer_contact_id != -1) {
                                intent.putExtra("to", customerContact.getEmail1());
                                intent.putExtra("toName", customerContact.getFirst_name() + " " + customerContact.getLast_name());
                            } else {
                                intent.putExtra("to", emailResponse.getResultObject().getTo());
                                intent.putExtra("toName", customer.getFirst_name1() + " " + customer.getLast_name1());
                            }

                            startActivity(intent);


                    }

                    // Reached on every path that did not throw; the catch below dismisses the ring
                    // otherwise.
                    MsgWrapper.dismissRingProgress(pb_email, tvEmail);

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MsgWrapper.dismissRingProgress(pb_email, tvEmail);
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }


    /**
     * The customerContact parameter shadows the field, and both callers pass the field. The
     * progress views are parameters so checkCanCreateInvoice can keep using the views it started
     * with. The content is fetched for booking.getInvoices(), so the booking must carry an invoice
     * before this runs.
     */
    public void getEmailContent(final CustomerContact customerContact,ProgressBar pb_email, TextView tvEmail) {
        MsgWrapper.showRingProgress(pb_email,tvEmail);
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("type", "invoice");
                    formBuilder.add("id", "" + booking.getInvoices().getId());
                    formBuilder.add("customer_id", "" + customer.getId());
                    if(customer_contact_id != -1)
                        formBuilder.add("customer_contact_id", "" + customerContact.getId());

                    EmailResponse emailResponse = RequestWrapper.getEmailContent(formBuilder);
                    // Only authorised responses are handled. The ring is dismissed on every
                    // result.
                    if (emailResponse != null && emailResponse.getAuthrezed()) {
                        // A message in an authorised response is treated as an error and shown
                        // instead of the e-mail, even when a result object is also present.
                        if (emailResponse.getMsg() != null) {
                            MsgWrapper.dismissRingProgress( pb_email,tvEmail);
                            MsgWrapper.MsgshowErrorDialog("Error", emailResponse.getMsg());

                        } else if (emailResponse.getResultObject() != null) {
                            MsgWrapper.dismissRingProgress(pb_email,tvEmail);
                            EmailResponse.ResultObject resultObject = emailResponse.getResultObject();
                            //put the first email only
                            String email = resultObject.getTo();
                            String subject = resultObject.getSubject();
                            String body = resultObject.getBody();
                            String full_path = resultObject.getAttachment_full_path();
                            String attachment = resultObject.getAttachment();
                            String cc = resultObject.getCc();

                            // When the logged user may see billing info as a field worker, the
                            // prepared e-mail opens in SendEmailActivity for review, addressed to
                            // the server's "to" value and named after the active record; otherwise
                            // it is sent directly through SendEmailWithAttachment without a review
                            // screen.
                            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                                if(customer_contact_id == -1 ){
                                    Intent intent = new Intent(ContactBookingDetailsActivity.this, SendEmailActivity.class);
                                    intent.putExtra("invoiceID", booking.getInvoices().getId());
                                    intent.putExtra("path", attachment);
                                    intent.putExtra("fullPath", full_path);
                                    intent.putExtra("to", email);
                                    intent.putExtra("cc", cc);
                                    intent.putExtra("body", body);
                                    intent.putExtra("subject", subject);
                                    intent.putExtra("toName", customer.getFirst_name1() + " " + customer.getLast_name1());
                                    intent.putExtra("type", "invoice");

                                    startActivity(intent);
                                }
                                else {
                                    Intent intent = new Intent(ContactBookingDetailsActivity.this, SendEmailActivity.class);
                                    intent.putExtra("invoiceID", booking.getInvoices().getId());
                                    intent.putExtra("path", attachment);
                                    intent.putExtra("fullPath", full_path);
                                    intent.putExtra("to", email);
                                    intent.putExtra("cc", cc);
                                    intent.putExtra("body", body);
                                    intent.putExtra("subject", subject);
                                    intent.putExtra("toName", customerContact.getFirst_name() + " " + customerContact.getLast_name());
                                    intent.putExtra("type", "invoice");

                                    startActivity(intent);
                                }

                            } else {
                                // The direct send passes the full attachment path, not the short
                                // attachment value that the review screen also receives.
                                SendEmailWithAttachment(booking.getInvoices().getId(), full_path, email,cc, body, subject);
                            }

                        }
                    }
                    MsgWrapper.dismissRingProgress(pb_email,tvEmail);



                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MsgWrapper.dismissRingProgress(pb_email,tvEmail);
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Sends an invoice e-mail straight away on a new thread. The to, cc and attachment path fields
     * are added only when non-null, subject and body go through Utils.fixRequestObjects first, and
     * pdf_attachment is always 1. The response produces a snackbar on the toolbar only when its
     * authorised flag and message are both present.
     */
    public void SendEmailWithAttachment(final int invoiceID, final String attachment_full_path, final String email, final String cc, final String body, final String subject) {
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FormBody.Builder builder = new FormBody.Builder();

                    builder.add("type", "invoice");
                    builder.add("id", "" + invoiceID);
                    if (email != null)
                        builder.add("to", email);
                    if (cc != null)
                        builder.add("cc", cc);
                    builder.add("subject", "" + Utils.fixRequestObjects(subject));
                    builder.add("body", "" + Utils.fixRequestObjects(body));
                    builder.add("pdf_attachment", "1");
                    if (attachment_full_path != null)
                        builder.add("attachment_full_path", attachment_full_path);


                    MsgResponse emailContentResponse = RequestWrapper.sendEmailContent(builder);
                    if (emailContentResponse != null && emailContentResponse.getAuthrezed() != null && emailContentResponse.getMsg() != null) {
                        MsgWrapper.showSnackBar(myToolbar, emailContentResponse.getMsg());
                    }

        } catch (JsonSyntaxException e) {
            // JSON parse failures are only recorded, without printing the stack trace.
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
});
        t.start();

    }

    /**
     * Result extras default to contact_id 0 and isDelete false when no data comes back. Code 1 is
     * the contact editor: RESULT_OK is passed up, to the parent activity when embedded, then this
     * screen closes on deletion or refreshes on a non-zero id. Code 2 is the customer editor and
     * only refreshes; code 368 is forwarded to the status dialog. A contact_id of 0 refreshes
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean isDelete = false;
        int contact_id = 0;
        if(data != null){
            contact_id = data.getIntExtra("contact_id",0);
            isDelete = data.getBooleanExtra("isDelete",false);
        }
        if (requestCode == 1) {
            if (getParent() == null) {
                setResult(RESULT_OK);
            }
            else
                getParent().setResult(RESULT_OK);
            if(isDelete)
                finish();
            else if (contact_id != 0)
            refreshBookingContacts(contact_id);
        }
        else if(requestCode == 2){
            if (contact_id != 0)
                refreshBookingContacts(contact_id);
        }
        else if (requestCode == 368) {
            if (changeStatusDialogFragment != null && changeStatusDialogFragment instanceof ChangeStatusBookingDetailsDialog ) {
                changeStatusDialogFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        // super is called for every request code, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reloads the active record by the id the editor returned and updates the header name with the
     * addressRules choice. On the customer path it also restarts the properties and custom field
     * load for the reloaded customer, while the customer_id field keeps its Intent value. A lookup
     * that returns null leaves that field null and the header unchanged.
     */
    public void refreshBookingContacts(int contact_id) {
        if (customer_contact_id == -1) {
            customer = Customer.getCustomerByID(contact_id);
            if(customer != null){
                String name;
                if (Utils.addressRules(booking)) {
                    name = customer.getFirst_name1() + " " + customer.getLast_name1();
                }
                else {
                    name = customer.getFirst_name1();
                }
                tvCustomerName.setText(name);
                setCustomerPropertiesAndCustomField();
            }
        } else {
            customerContact = CustomerContact.getCustomerContactByID(contact_id);
            if(customerContact != null){
                String name;
                if (Utils.addressRules(booking))
                    name = customerContact.getFirst_name() + " " + customerContact.getLast_name();
                else  name = customerContact.getFirst_name();

                tvCustomerName.setText(name);
            }
        }
    }

    /**
     * Asks the server whether an invoice can be created before an invoice e-mail (type 0) or a
     * signature (type 1). A booking whose status is the awaiting-update string skips the request
     * and shows an update-required dialog that opens ChangeStatusBookingDetailsDialog. Otherwise
     * the ring is shown on the passed views and the check runs on a new thread.
     */
    public void checkCanCreateInvoice(final int type, final ProgressBar pb_loading, final TextView tv_load) {
        if (!booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_awaiting_update))) {
            MsgWrapper.showRingProgress(pb_loading, tv_load);
            final Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MsgProfileResponse msgProfileResponse = RequestWrapper.checkCanCreateInvoiceForContractor(booking.getId());
                        if (msgProfileResponse != null) {
                            // Only the error and success types have cases. An error dismisses the
                            // ring and shows the server message, unless a re-check finds the held
                            // booking now awaiting update, in which case the update-required
                            // dialog is offered instead.
                            switch (msgProfileResponse.getType()) {
                                case error:
                                    try {
                                        MsgWrapper.dismissRingProgress(pb_loading, tv_load);
                                        if (!booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_awaiting_update))) {
                                            MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.Error), msgProfileResponse.getMsg());

                                        }
                                        else {
                                            MsgWrapper.updateRequiredDialog(new UpdateAction() {
                                                @Override
                                                public void onUpdate(DialogInterface dialogInterface) {
                                                    dialogInterface.dismiss();
                                                    try {
                                                        if (MainApplication.sLastActivity != null) {
                                                            // The callbacks are empty, so a finished status
                                                            // change is not acted on here.
                                                            ChangeStatusBookingDetailsDialog.getInstance(booking.getId(), false, new GeneralCallback() {
                                                                @Override
                                                                public void onFailed() {

                                                                }

                                                                @Override
                                                                public void onSuccess() {

                                                                }

                                                                @Override
                                                                public void onSuccess(int booking_id) {

                                                                }
                                                            }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "ChangeStatusDialog");
                                                        }
                                                    } catch (Exception e) {
                                                        dialogInterface.dismiss();
                                                        e.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                    }

                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                        MsgWrapper.dismissRingProgress(pb_loading, tv_load);
                                    }
                                    break;
                                case success:
                                    // On success the first returned booking replaces the field and
                                    // is saved locally, so later clicks use the server's version.
                                    // A null or empty list only dismisses the ring.
                                    if (msgProfileResponse.getResultAllBookingObject().getBookings() != null && !msgProfileResponse.getResultAllBookingObject().getBookings().isEmpty()) {
                                        booking = msgProfileResponse.getResultAllBookingObject().getBookings().get(0);
                                        booking.save();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                switch (type) {

                                                    // Type 0 keeps the ring running into
                                                    // getEmailContent, which shows it again on the same
                                                    // views and dismisses it when done; a merged invoice
                                                    // ends the ring with a snackbar instead.
                                                    case 0:
                                                        try {
                                                            if(booking.getInvoices().getMerged_invoice_id() == 0){
                                                                getEmailContent(customerContact,pb_loading,tv_load);
                                                            } else {
                                                                MsgWrapper.dismissRingProgress(pb_loading, tv_load);
                                                                MsgWrapper.showSnackBar(tvEmail, MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
                                                            }
                                                        }catch (Exception e){
                                                            e.printStackTrace();
                                                        }
                                                        break;
                                                    // Type 1 ends the ring and opens the signature
                                                    // screen with the same extras as the direct
                                                    // signature path in onClick.
                                                    case 1:
                                                        MsgWrapper.dismissRingProgress(pb_loading, tv_load);
                                                        Intent intent = new Intent(ContactBookingDetailsActivity.this, CustomersSignature.class);
                                                        if (customer_contact_id == -1)
                                                            intent.putExtra("customerName", customer.getFirst_name1() + " " + customer.getLast_name1());
                                                        else
                                                            intent.putExtra("customerName", customerContact.getFirst_name() + " " + customerContact.getLast_name());
                                                        intent.putExtra("bookingId", booking_id);
                                                        intent.putExtra("customerContactId", customer_contact_id);
                                                        intent.putExtra("customerId", customer_id);
                                                        startActivity(intent);
                                                        break;
                                                }
                                            }
                                        });
                                    } else {
                                        MsgWrapper.dismissRingProgress(pb_loading, tv_load);
                                    }
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, including a null result object on success, ends the ring
                        // and shows the generic server error message.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        MsgWrapper.dismissRingProgress(pb_loading, tv_load);
                        MsgWrapper.MsgWrongFromServer();
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        }
        else {
            // The same update-required dialog as in the error case above, shown without contacting
            // the server.
            MsgWrapper.updateRequiredDialog(new UpdateAction() {
                @Override
                public void onUpdate(DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                    try {
                        if (MainApplication.sLastActivity != null) {
                            ChangeStatusBookingDetailsDialog.getInstance(booking.getId(), false, new GeneralCallback() {
                                @Override
                                public void onFailed() {

                                }

                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onSuccess(int booking_id) {

                                }
                            }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "ChangeStatusDialog");
                        }
                    } catch (Exception e) {
                        dialogInterface.dismiss();
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                }
            });
        }
    }

    /**
     * Fills the info block from the active record. The block is hidden unless the record's
     * user_role is "contractor" or the logged user may see customer numbers; when shown it clears
     * changeViewToFull. Each name, e-mail, mobile and phone row is shown only when its value is
     * non-null and not empty, e.g. a null email2 hides llEmail2. Phone numbers are reformatted
     * with Utils.fixViewMobilePhoneNumberString.
     */
    public void showCustomerInfo()
    {
        try {
            boolean isContractor = false;
            if (customer_contact_id == -1) {
                if (customer != null && customer.getUser_role() != null && customer.getUser_role().equalsIgnoreCase("contractor"))
                    isContractor = true;
            } else if (customerContact != null && customerContact.getUser_role() != null &&customerContact.getUser_role().equalsIgnoreCase("contractor"))
                isContractor = true;
            if( !isContractor && !MainApplication.getLoginUser().isShow_customer_number())
                llCustomerInfo.setVisibility(View.GONE);
            else {
                changeViewToFull = false;
                llCustomerInfo.setVisibility(View.VISIBLE);
            // Defaults are empty strings, so a missing record hides every row below instead of
            // failing.
            String mobile1 = "";
            String mobile2 = "";
            String mobile3 = "";
            String email1 = "";
            String email2 = "";
            String email3 = "";
            String phone = "";
            String name = "";
                if (customer_contact_id == -1) {
                    if (customer != null) {
                        mobile1 = customer.getMobile1();
                        mobile2 = customer.getMobile2();
                        mobile3 = customer.getMobile3();
                        email1 = customer.getEmail1();
                        email2 = customer.getEmail2();
                        email3 = customer.getEmail3();
                        phone = customer.getPhone1();
                        name = customer.getName();
                    }
                } else {
                    if (customerContact != null) {
                        mobile1 = customerContact.getMobile1();
                        mobile2 = customerContact.getMobile2();
                        mobile3 = customerContact.getMobile3();
                        email1 = customerContact.getEmail1();
                        email2 = customerContact.getEmail2();
                        email3 = customerContact.getEmail3();
                        phone = customerContact.getPhone1();
                        name = customerContact.getFirst_name() + " " + customerContact.getLast_name();
                    }

                }
                // The address and business name come from the customer on both paths, including
                // the contact path.
                if (customer != null) {
                        tvAddress.setText(customer.getAddress() );
                        if (customer.getBusiness_name() != null && !customer.getBusiness_name().equalsIgnoreCase("")) {
                            ll_business_name.setVisibility(View.VISIBLE);
                            tvBusinessNameInfo.setText(customer.getBusiness_name());
                        } else {
                            ll_business_name.setVisibility(View.GONE);
                        }
                }

            if (name != null && !name.equalsIgnoreCase("")) {
                ll_name_info.setVisibility(View.VISIBLE);
                tvCustomerNameInfo.setText(name);
            } else {
                ll_name_info.setVisibility(View.GONE);
            }

            if (email1 != null && !email1.equalsIgnoreCase("")) {
                llEmail1.setVisibility(View.VISIBLE);
                tvEmail1.setText(email1);
            } else {
                llEmail1.setVisibility(View.GONE);
            }

            if (email2 != null && !email2.equalsIgnoreCase("")) {
                llEmail2.setVisibility(View.VISIBLE);
                tvEmail2.setText(email2);
            } else {
                llEmail2.setVisibility(View.GONE);
            }

            if (email3 != null && !email3.equalsIgnoreCase("")) {
                llEmail3.setVisibility(View.VISIBLE);
                tvEmail3.setText(email3);
            } else {
                llEmail3.setVisibility(View.GONE);
            }
            if (mobile1 != null && !mobile1.equalsIgnoreCase("")) {
                ll_mobile1.setVisibility(View.VISIBLE);
                tv_mobile1.setText(Utils.fixViewMobilePhoneNumberString(mobile1));
            } else {
                ll_mobile1.setVisibility(View.GONE);
            }

            if (mobile2 != null && !mobile2.equalsIgnoreCase("")) {
                ll_mobile2.setVisibility(View.VISIBLE);
                tv_mobile2.setText(Utils.fixViewMobilePhoneNumberString(mobile2));
            } else {
                ll_mobile2.setVisibility(View.GONE);
            }

            if (mobile3 != null && !mobile3.equalsIgnoreCase("")) {
                ll_mobile3.setVisibility(View.VISIBLE);
                tv_mobile3.setText(Utils.fixViewMobilePhoneNumberString(mobile3));
            } else {
                ll_mobile3.setVisibility(View.GONE);
            }

            if (phone != null && !phone.equalsIgnoreCase("")) {
                ll_phone.setVisibility(View.VISIBLE);
                tv_phone.setText(Utils.fixViewMobilePhoneNumberString(phone));
            } else {
                ll_phone.setVisibility(View.GONE);

            }
            }
            // Properties and custom fields are loaded only when no contact record is held, and
            // that load decides the layout itself. With a contact the layout is decided now from
            // the current flag: a contact whose info block is hidden leaves the flag true and
            // top_view is stretched.
            if(customerContact == null)
                setCustomerPropertiesAndCustomField();
            else
                changeViewToFull(changeViewToFull);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Only a true argument acts: top_view gets new RelativeLayout params matching its parent in
     * both directions, which replaces any rules or margins it had. A false argument leaves the
     * layout as it is, so nothing here undoes an earlier stretch.
     */
    private void changeViewToFull(boolean fullScreen){
        if(fullScreen){
            try{
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                top_view.setLayoutParams(params);
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
    }
}
