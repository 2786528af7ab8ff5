/*
 * Lets the logged-in contractor edit one of their services on a stored booking. They can set
 * quantity, unit price, discount, extra charge, tax rate, dynamic attributes and products, then
 * save or delete the service. onCreate loads the booking and keeps only the user's own services,
 * and choosing one runs setService, which fills the form and the three shared attribute lists.
 * Text watchers call calculation() to keep the total field current, while Calculate sends the form
 * built by prepareNewServicesForCalculation to a pricing endpoint and may open a confirm dialog,
 * with setNewPrice applying a new price. Save validates the form, has saveEditServices write the
 * service, attributes and products locally, lets groupTax recompute booking totals and per-rate
 * tax rows, and then sendOnlineData posts every service of the booking when connected. Network
 * calls run on plain threads and reach the screen again through
 * MainApplication.sLastActivity.runOnUiThread.
 */
package au.jallemex.app.activity.bookingDetails;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.AddEditServiceAdapter;
import au.jallemex.app.adapter.bookingdetails.ServiceProductsAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.SaveBookingOFResponse;
import au.jallemex.app.api.respone.ServiceRatesResponse;
import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDifferentTaxRate;
import au.jallemex.app.db.table.BookingMultipleDaysNotMergedWithMainDate;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.app.db.table.ServicesProducts;
import au.jallemex.app.db.table.ServicesTaxRate;
import au.jallemex.app.db.table.Setting;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddProductDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.DialogPriceNewConfirmApply;
import au.jallemex.customer.dialog.ExtraInfoDialog;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.objecthunter.exp4j.ExpressionBuilder;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for five views registered in onCreate (back row, add product,
 * calculate, delete and save), and onClick tells them apart by view id. Most of the shared form
 * state lives in package-private fields declared between the methods further down, which the
 * callbacks, watchers and worker threads all read and write.
 */
public class EditServiceActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "EditServiceActivity";
    private ScrollView scrollView;
    /**
     * sp_services offers the logged-in contractor's services on this booking. spServiceRate is
     * filled from a worker thread for one-off services only. spServiceTax is rebuilt from the
     * locally stored tax rates on every setService call.
     */
    protected Spinner sp_services, spServiceRate, spServiceTax;
    /**
     * bookingID and bookingServiceID come from the launching intent. bookingServiceID picks the
     * first selected service, finds the stored row that saveEditServices replaces, and is returned
     * in result intents. unique_id is derived from the clock in onCreate.
     */
    protected int bookingID, bookingServiceID, unique_id;
    /**
     * When true, the delete button is hidden, the service spinner is locked, and a successful save
     * returns RESULT_OK right after the local write, with no network send and no booking update.
     */
    private boolean isFromTodayProcess = false;
    /**
     * tv_dummy is an invisible focus sink, so focus can be taken off any EditText without handing
     * it to another input.
     */
    protected TextView tv_desc, tv_error_description, tv_calculate, tv_save, tv_delete, tv_dummy;
    private RecyclerView rv_dynamic_attributes;
    private EditText ed_desc, ed_amount_service, ed_extra_charge_service, et_tax_amount_value;
    private EditText et_quantity, et_unit_price;
    TextView tv_quantity_label, tv_quantity_error, tv_unit_price_label, tv_unit_price_error, tv_discount_label, tv_discount_error, tv_extra_charge_label, tv_extra_charge_error, tv_total_service_label, tv_total_service_error;
    LinearLayout ll_quantity, ll_unit_price;
    private Spinner sp_discount_type;
    private TextView tv_discount_type_label, tv_min_price;
    private EditText ed_discount;
    protected RecyclerView rv_products;
    protected ViewGroup ll_desc, ll_service_without_product;
    private ViewGroup ll_amount, ll_service_tax, ll_total_service, ll_extra_charge, ll_add_product, llDiscountServices, llServiceRate;
    private TextInputLayout til_amount_service;
    /**
     * The switch state decides whether calculation() raises the subtotal to the service minimum
     * price, and it is stored as consider_min_price (1 or 0) on the service.
     */
    private Switch sw_min_price;
    private RelativeLayout ll_back_add_service;
    private ProgressBar pb_save, pb_delete, pb_calculate, pb_service_rate;
    private TextView tv_add_product;
    private TextView tvServiceRateTitle;

    ServiceProductsAdapter serviceProductsAdapter;
    private Toolbar my_toolbar;
    /**
     * Loaded once in onCreate and used to show or hide the product section. isAddProductMandatory
     * reads the setting again instead of using this field.
     */
    Setting setting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_service);

        // When an extra is missing, the IDs stay at 0 and the flag stays false.
        if (getIntent() != null) {
            bookingID = getIntent().getIntExtra("bookingID", 0);
            bookingServiceID = getIntent().getIntExtra("bookingServiceID", 0);
            isFromTodayProcess = getIntent().getBooleanExtra("isFromTodayProcess", false);
        }
        // The booking is loaded once and shared by save, calculate and delete. The service list
        // below is filled only when it exists and has services.
        booking = Booking.getByID(bookingID);

        scrollView = findViewById(R.id.scrollView);
        pb_save = findViewById(R.id.pb_save);
        pb_delete = findViewById(R.id.pb_delete);

        ll_desc = findViewById(R.id.ll_desc);
        rv_dynamic_attributes = findViewById(R.id.rv_dynamic_attributes);
        tv_desc = findViewById(R.id.tv_desc);
        tv_error_description = findViewById(R.id.tv_error_description);
        ll_amount = findViewById(R.id.ll_amount);
        ll_service_tax = findViewById(R.id.ll_service_tax);
        ll_total_service = findViewById(R.id.ll_total_service);
        ll_extra_charge = findViewById(R.id.ll_extra_charge);
        llDiscountServices = findViewById(R.id.ll_discount);
        et_quantity = findViewById(R.id.et_quantity_value);
        et_unit_price = findViewById(R.id.et_unit_price_value);
        tv_quantity_label = findViewById(R.id.tv_quantity_label);
        tv_quantity_error = findViewById(R.id.tv_quantity_error);
        tv_unit_price_label = findViewById(R.id.tv_unit_price_label);
        tv_unit_price_error = findViewById(R.id.tv_unit_price_error);
        ll_quantity = findViewById(R.id.ll_quantity);
        ll_unit_price = findViewById(R.id.ll_unit_price);
        ed_discount = findViewById(R.id.et_discount_value);
        tv_discount_label = findViewById(R.id.tv_discount_label);
        tv_discount_error = findViewById(R.id.tv_discount_error);
        sp_discount_type = findViewById(R.id.sp_discount_type);
        tv_discount_type_label = findViewById(R.id.tv_discount_type_label);
        tv_extra_charge_label = findViewById(R.id.tv_extra_charge_label);
        tv_extra_charge_error = findViewById(R.id.tv_extra_charge_error);
        tv_total_service_label = findViewById(R.id.tv_total_service_label);
        tv_total_service_error = findViewById(R.id.tv_total_service_error);
        ed_extra_charge_service = findViewById(R.id.et_extra_charge_value);
        et_tax_amount_value = findViewById(R.id.et_tax_amount_value);
        ed_desc = findViewById(R.id.ed_desc);
        tv_delete = findViewById(R.id.tv_delete);
        ed_amount_service = findViewById(R.id.ed_amount_service);
        til_amount_service = findViewById(R.id.til_amount_service);
        tv_min_price = findViewById(R.id.tv_min_price);
        sw_min_price = findViewById(R.id.sw_min_price);
        tv_add_product = findViewById(R.id.tv_add_product);
        rv_products = findViewById(R.id.rv_products);
        ll_add_product = findViewById(R.id.ll_add_product);
        llServiceRate = findViewById(R.id.ll_service_rate);
        tvServiceRateTitle = findViewById(R.id.tv_service_rate_title);
        spServiceRate = findViewById(R.id.sp_service_rate);
        spServiceTax = findViewById(R.id.sp_service_tax);
        tv_calculate = findViewById(R.id.tv_calculate_button);
        pb_calculate = findViewById(R.id.pb_calculate);
        my_toolbar = findViewById(R.id.my_toolbar);
        pb_service_rate = findViewById(R.id.pb_service_rate);
        tv_save = findViewById(R.id.tv_save);
        ll_back_add_service = findViewById(R.id.ll_back_add_service);
        sp_services = findViewById(R.id.sp_services);
        tv_dummy = findViewById(R.id.tv_dummy);
        ll_service_without_product = findViewById(R.id.ll_service_without_product);
        tv_save.setOnClickListener(this);
        ll_back_add_service.setOnClickListener(this);
        tv_calculate.setOnClickListener(this);
        tv_delete.setOnClickListener(this);
        tv_add_product.setOnClickListener(this);

        // setElevation exists only from API 21, so older devices keep the toolbar flat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            my_toolbar.setElevation(2f);
        }
        // Lets AppCompat inflate vector drawables used in compound drawables and other resource
        // paths on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Utils.setHardwareAcceleratedON(getWindow());

        // The dummy view takes focus at startup so no text field is focused and the soft keyboard
        // does not open on entry.
        tv_dummy.setFocusableInTouchMode(true);
        tv_dummy.setFocusable(true);
        tv_dummy.requestFocus();
        // A touch anywhere on the scroll view clears focus and hides the keyboard. Returning false
        // leaves the touch to the ScrollView, so scrolling still works.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getCurrentFocus() != null) {
                    getCurrentFocus().clearFocus();
                }
                //focus to dummy.
                tv_dummy.requestFocus();
                Utils.hideMyKeyboard(tv_dummy);
                return false;
            }
        });
        // The int cast keeps only the low 32 bits of the millisecond clock, and Math.abs drops the
        // sign of the result.
        unique_id = Math.abs((int) Calendar.getInstance().getTimeInMillis());
        // Only services whose contractor id equals the logged-in user's id are offered. Other
        // contractors' services on the same booking are left out of the spinner but are still sent
        // by sendOnlineData, which reloads the booking from the database.
        if (booking != null && booking.getBookingService() != null && !booking.getBookingService().isEmpty()) {
            for (BookingService bookingService : booking.getBookingService()) {
                if (bookingService.getContractor_id() == MainApplication.getLoginUser().getUser_id())
                    serviceList.add(bookingService);
            }
        }
        rv_dynamic_attributes.setNestedScrollingEnabled(false);
        rv_dynamic_attributes.setLayoutManager(new LinearLayoutManager(this));
        // The adapter keeps references to these three lists. setService clears and refills them in
        // place and then notifies, so the fields must keep pointing at the same list objects.
        rv_dynamic_attributes.setAdapter(new AddEditServiceAdapter(contractorAttributesListForRecycler, allAttributes, dependantAttributes));
        // ArrayAdapter shows each BookingService through its toString() in the tv_title view of
        // the row layout.
        servicesArrayAdapter = new ArrayAdapter<>(this, R.layout.row_service_spinner_action_bar, R.id.tv_title, serviceList);
        servicesArrayAdapter.setDropDownViewResource(R.layout.row_service_spinner_dropdown);
        sp_services.setAdapter(servicesArrayAdapter);
        // Spinner reports selections during layout, after onCreate has built
        // serviceProductsAdapter. Each selection swaps in that service's products, looks up its
        // contractor service definition and rebuilds the whole form through setService.
        sp_services.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                bookingService = serviceList.get(position);
                bookingServiceProductsArrayList.clear();
                bookingServiceProductsArrayList.addAll(bookingService.getBookingServiceProducts());
                serviceProductsAdapter.notifyDataSetChanged();
                selectedContractorService = ContractorServices.getByID(bookingService.getServiceID());
                setService(bookingService);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Preselects the service whose id matches the bookingServiceID extra and sets
        // bookingService and selectedContractorService at once. If nothing matches, both stay
        // unset until the spinner's first selection callback fills them.
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).getId() == bookingServiceID) {
                sp_services.setSelection(i);
                bookingService = serviceList.get(i);
                selectedContractorService = ContractorServices.getByID(serviceList.get(i).getServiceID());
                break;
            }
        }
        // Seeds the product list so the adapter created below starts with the preselected
        // service's products. Without a matching service the list stays empty.
        bookingServiceProductsArrayList.clear();
        if (bookingService != null) {
            bookingServiceProductsArrayList.addAll(bookingService.getBookingServiceProducts());
        }

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rv_products.setLayoutManager(mLayoutManager);
        rv_products.setNestedScrollingEnabled(false);
        // The adapter shares bookingServiceProductsArrayList, so changes made here to that list
        // show up after notifyDataSetChanged.
        serviceProductsAdapter = new ServiceProductsAdapter(this, bookingServiceProductsArrayList, selectedContractorService);
        rv_products.setAdapter(serviceProductsAdapter);

        setting = Setting.getSetting();
        if (setting != null) {
            // A productVisibility of 1 shows both the add-product row and the product list. Any
            // other value hides them. Without a stored setting, the layout's own visibility is
            // kept.
            if (setting.getProductVisibility() == 1) {
                ll_add_product.setVisibility(View.VISIBLE);
                rv_products.setVisibility(View.VISIBLE);
            } else {
                ll_add_product.setVisibility(View.GONE);
                rv_products.setVisibility(View.GONE);
            }
        }
        // In the today-process flow, deleting a service and switching to another service are both
        // blocked.
        if (isFromTodayProcess) {
            tv_delete.setVisibility(View.GONE);
            sp_services.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back_add_service:
                onBackPressed();
                break;

            case R.id.tv_add_product:
                // An id of -1 on the selected contractor service is treated as "no service
                // chosen", and the user is asked to pick one before adding products.
                if (selectedContractorService.getId() == -1) {
                    MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), MainApplication.sLastActivity.getString(R.string.please_choose_service_first));
                } else {
                    tv_add_product.setError(null);
                    getProducts();
                }
                break;
            case R.id.tv_calculate_button:
                //focus to dummy.
                tv_dummy.requestFocus();
                // isQuantityNotZero returns true when the quantity is missing or not above zero,
                // and it also shows the inline error. In that case no request is sent.
                if (isQuantityNotZero()) {
                    Snackbar.make(scrollView, MainApplication.sLastActivity.getString(R.string.size_required), Snackbar.LENGTH_SHORT).show();
                    return;
                }
                if (MainApplication.isConnected) {
                    // The pricing request needs a connection. Offline, only a message is shown and
                    // the form keeps its local total.
                    getCalculation(prepareNewServicesForCalculation(booking));
                } else {
                    MsgWrapper.MsgInternetIsOfflineCalculate();
                }
                break;
            case R.id.tv_delete:
                deleteService(v);
                break;
            // Clears focus and hides the keyboard so the last typed value has gone through its
            // text watcher before validation reads the fields.
            case R.id.tv_save:
                if (getCurrentFocus() != null) {
                    getCurrentFocus().clearFocus();
                }
                //focus to dummy.
                tv_dummy.requestFocus();
                Utils.hideMyKeyboard(tv_dummy);
                // The checks run in a fixed order and the first one that fails shows its snackbar:
                // positive quantity (non-product services), at least one product (product-only
                // services), mandatory products from settings, a real service rate for one-off
                // services, then mandatory attributes.
                if (!isForProducts() && isQuantityNotZero()) {
                    Snackbar.make(scrollView, MainApplication.sLastActivity.getString(R.string.size_required), Snackbar.LENGTH_SHORT).show();
                } else if (isForProducts() && bookingServiceProductsArrayList.isEmpty()) {
                    Snackbar.make(scrollView, getString(R.string.please_add_products), Snackbar.LENGTH_SHORT).show();
                } else if (!isForProducts() && !checkIfMandatoryProductsAreAdded()) {
                    Snackbar.make(scrollView, MainApplication.sLastActivity.getString(R.string.please_add_products), Snackbar.LENGTH_SHORT).show();
                } else if (!isForProducts() && bookingService != null && bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off
                        && selectedServiceRate.getId() == -2) {
                    Snackbar.make(scrollView, MainApplication.sLastActivity.getString(R.string.select_service_rate), Snackbar.LENGTH_SHORT).show();
                } else if (!isForProducts() && checkIfAnyAttributeIsMandatory()) {
                    if (rv_dynamic_attributes.getAdapter() != null)
                        rv_dynamic_attributes.getAdapter().notifyDataSetChanged();
                    Snackbar.make(scrollView, MainApplication.sLastActivity.getString(R.string.required_fields), Snackbar.LENGTH_SHORT).show();
                } else {
                    // When this returns false, nothing is saved and the edit-denied dialog about
                    // the service city is shown instead.
                    boolean isAllowService = Utils.isAllowServices(booking);
                    if (isAllowService) {

                        try {
                            // This local variable hides the field of the same name.
                            // saveEditServices returns the field, which is null only when no
                            // service was selected, and it has already written the service rows
                            // and run groupTax.
                            BookingService bookingService = saveEditServices(booking);

                            // The today-process caller gets the booking and service ids back right
                            // after the local write. The booking row is not updated and nothing is
                            // posted from here.
                            if (isFromTodayProcess) {
                                Intent intent = new Intent();
                                intent.putExtra("bookingId", booking.getId());
                                intent.putExtra("bookingServiceId", bookingServiceID);
                                setResult(RESULT_OK, intent);
                                finish();
                                return;
                            }
                            if (bookingService != null) {
                                // Persists the subtotal, quote and discount that groupTax just set
                                // on the booking.
                                booking.updateBooking();
                                if (MainApplication.isConnected) {
                                    // sendOnlineData posts every service of the booking and
                                    // finishes the activity from its result dialogs.
                                    sendOnlineData(false);
                                } else {
                                    // Offline, the edits stay in the database with their
                                    // edited-offline flag, and pressing OK returns RESULT_OK with
                                    // both ids and closes the screen.
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainApplication.sLastActivity);
                                    alertDialog.setTitle(MainApplication.sLastActivity.getString(R.string.Offline_mode_title));
                                    alertDialog.setMessage(MainApplication.sLastActivity.getString(R.string.Offline_mode));
                                    alertDialog.setPositiveButton(MainApplication.sLastActivity.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Intent intent = new Intent();
                                            intent.putExtra("bookingId", booking.getId());
                                            intent.putExtra("bookingServiceId", bookingServiceID);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                    });
                                    alertDialog.create().show();
                                }
                            }
                        } catch (Exception e) {
                            // An exception anywhere in the save path is reported to Crashlytics,
                            // and a generic error snackbar is shown. The activity stays open with
                            // the form as typed.
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                            Snackbar.make(scrollView, getResources().getString(R.string.error), Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        MsgWrapper.showAlertDialog(MainApplication.sLastActivity.getString(R.string.edit_denied), MainApplication.sLastActivity.getString(R.string.you_do_not_provide_this_service_in_this_city), this);
                    }
                }
                break;


        }
    }


    /**
     * Holds only the logged-in contractor's services and backs sp_services. saveEditServices
     * replaces the edited entry in place and then hands the list to the booking.
     */
    protected List<BookingService> serviceList = new ArrayList<>();
    protected Booking booking;

    @Override
    public void onBackPressed() {
        Utils.hideMyKeyboard(scrollView);
        // isSavingDeleting is set by showRingProgress and cleared by hideRingProgress. While a
        // save or delete request is running, back shows "please wait" instead of leaving.
        if (isSavingDeleting) {
            Snackbar.make(scrollView, MainApplication.sLastActivity.getResources().getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        } else {
            // Leaving needs confirmation. Confirming returns RESULT_OK with the booking id only,
            // and unsaved form changes are dropped.
            AlertDialog.Builder altdial = new AlertDialog.Builder(MainApplication.sLastActivity);
            altdial.setTitle(MainApplication.sLastActivity.getString(R.string.confirm));
            altdial.setMessage(MainApplication.sLastActivity.getString(R.string.are_you_sure_you_want_to_exit));
            altdial.setPositiveButton(MainApplication.sLastActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.putExtra("bookingId", booking.getId());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            altdial.setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            altdial.create().show();
        }
    }

    /**
     * price is the unit price last parsed in setService or setNewPrice. mService_time is the
     * service time from the last pricing response. current_price is the unit price last sent to
     * the pricing endpoint, and it starts at 0.
     */
    double price, mService_time, current_price;
    /**
     * Tax for this service. calculateServiceTax keeps it up to date, a pricing response may
     * replace it, and saveEditServices stores it as service_tax.
     */
    double mServiceTax = 0;
    /**
     * Range discount taken from the attribute whose variable name matches untranslatable_discount,
     * or from the pricing response. calculation() subtracts it separately from the typed discount.
     */
    double range_discount = 0;
    /**
     * Discount amount captured at the end of setService. saveEditServices swaps it out of the
     * booking's discount_included for the new amount.
     */
    double old_discount = 0;
    /**
     * The price, quantity, discount and discount-type attributes, found by variable name in
     * setService or the discount spinner. Watchers copy the matching field text into their default
     * values so the equation and the save see what was typed.
     */
    ContractorAttribute quantityContractorAttribute, priceContractorAttribute, discountContractorAttribute, discountTypeContractorAttribute;
    /**
     * The discount type chosen in sp_discount_type. Its attribute_value_id is sent as the discount
     * type in the pricing request, and 0 is sent when none is chosen.
     */
    ContractorAttributeListValue discountTypeContractorAttributeListValue;
    ArrayAdapter<ContractorAttributeListValue> discountTypeArrayAdapter;
    /**
     * unit comes from the stored unit_price attribute value. When it is empty, quantityUnit and
     * priceUnit are read off the stored quantity text and added back on save, so a quantity field
     * of "5" with quantityUnit "m2" is stored as "5 m2".
     */
    String unit = "", quantityUnit = "", priceUnit = "";

    /**
     * The recycler list holds visible, non-dependent attributes that have no dedicated field.
     * allAttributes holds every non-deleted, non-dependent attribute, hidden ones included, and
     * dependantAttributes holds those with is_dependent set.
     */
    ArrayList<ContractorAttribute> contractorAttributesListForRecycler = new ArrayList<>();
    private ArrayList<ContractorAttribute> allAttributes = new ArrayList<>();
    ArrayList<ContractorAttribute> dependantAttributes = new ArrayList<>();


    ArrayAdapter<BookingService> servicesArrayAdapter;
    protected ContractorServices selectedContractorService;

    protected BookingService bookingService;

    /**
     * Products of the selected service. The same list object is shared with
     * serviceProductsAdapter, counted in the total and written back to the service on calculate
     * and save.
     */
    ArrayList<BookingServiceProducts> bookingServiceProductsArrayList = new ArrayList<>();


    /**
     * While status equals "Failed" (case ignored), watchers skip calculation() for non-empty
     * input. description holds the description attribute's text, and that text is what is stored
     * for it.
     */
    String status = "", description = "";

    /**
     * Rebuilds the form for one service. It resets the fields, fills pricing from the stored
     * values, turns the contractor's attribute definitions into the three shared lists and
     * dedicated fields, attaches the listeners, recalculates the total and finally applies the
     * billing-visibility rules.
     */
    protected void setService(BookingService bookingService) {
        // The lists are cleared, not replaced, because the attribute adapter holds references to
        // them.
        allAttributes.clear();
        contractorAttributesListForRecycler.clear();
        dependantAttributes.clear();
        if (bookingService != null) {
            // Zeroes the editable amounts first so values from a previously selected service do
            // not carry over into this one.
            ed_discount.setText(MainApplication.sLastActivity.getString(R.string.zero));
            et_unit_price.setText(MainApplication.sLastActivity.getString(R.string.zero));
            ed_amount_service.setText(MainApplication.sLastActivity.getString(R.string.zero));
            ed_extra_charge_service.setText(MainApplication.sLastActivity.getString(R.string.zero));
            // A product-only service hides the whole pricing block and the Calculate button and
            // skips the attribute setup below, and its total comes from calculation() at the end.
            if (bookingService.isFor_products()) {
                ll_service_without_product.setVisibility(View.GONE);
                tv_calculate.setVisibility(View.GONE);
            } else {
                ll_service_without_product.setVisibility(View.VISIBLE);
                tv_calculate.setVisibility(View.VISIBLE);
                String mMinPriceText;
                // The minimum price is shown with the user's currency symbol (HTML decoded) and
                // three-decimal formatting.
                mMinPriceText = getString(R.string.minimum_price) + " " + Utils.fromHtml(MainApplication.getLoginUser().getCurrency_symbol()) + Utils.precision3.format(bookingService.getMin_price());
                tv_min_price.setText(mMinPriceText);
                tv_unit_price_label.setText(getString(R.string.Price));
                if (selectedContractorService.getUnitLabel() != null) {
                    // A blank unit label falls back to the generic "Quantity" string.
                    String unitLabel = selectedContractorService.getUnitLabel().equalsIgnoreCase("") ? getString(R.string.Quantity) : selectedContractorService.getUnitLabel();
                    tv_quantity_label.setText(unitLabel);
                }
                tv_discount_label.setText("Discount (" + Utils.setCurrency() + ")");
                tv_total_service_label.setText("Total (" + Utils.setCurrency() + ")");

                //set price equation
                selectedContractorService.setContractor_price_equasion(bookingService.getPriceEquation());
                // Shows the stored total first. The calculation() call at the end of this method
                // replaces it with a recomputed value.
                double total = bookingService.getTotal();
                ed_amount_service.setText(Utils.precision3.format(total));
                til_amount_service.setHint(getString(R.string.amount) + " (" + Utils.setCurrency() + ")");
                tv_extra_charge_label.setText(getString(R.string.extra_charge) + " (" + Utils.setCurrency() + ")");
                //for min price switch
                if (bookingService.getConsider_min_price() == 1)
                    sw_min_price.setChecked(true);
                else
                    sw_min_price.setChecked(false);
                unit = "";
                priceUnit = "";
                quantityUnit = "";
                // Reads the stored value of the attribute named "unit_price" for this service. An
                // empty result means the units are read from the quantity text further down.
                unit = ServiceAttributeValue.getServiceAttributeIDByName("unit_price", bookingService.getId());
                // Sets the input type and a zero placeholder, which the quantity set a few steps
                // later then replaces.
                setQuantityInputType(bookingService);
                Spanned quantityString = null, priceString = null;
                double quantity = 1d;
                //for quantity
                if (selectedContractorService.getCharge_by() == ContractorServices.ChargeBY.one_off) {
                    setServiceRateView(bookingService);
                    quantityString = Utils.fromHtml((selectedContractorService.getUnitLabel() != null && !selectedContractorService.getUnitLabel().equalsIgnoreCase("")) ? selectedContractorService.getUnitLabel() : getString(R.string.select_service_rate));
                    priceString = Utils.fromHtml(getString(R.string.Price));
                } else {
                    // Quantity-based services show the quantity row and hide the rate row, and the
                    // selected rate is reset to an empty ServiceRates. Grouping commas are removed
                    // before the stored quantity is parsed.
                    ll_quantity.setVisibility(View.VISIBLE);
                    llServiceRate.setVisibility(View.GONE);
                    selectedServiceRate = new ServiceRates();
                    quantity = Utils.tokenizeNumber(bookingService.getQuantity().replace(",", ""));
                    // With no stored unit, the unit is read off the end of the stored quantity
                    // text, and the quantity label includes it in brackets when the contractor
                    // service has no unit label of its own.
                    if (unit.trim().equalsIgnoreCase("")) {

                        quantityUnit = Utils.getUnitFromPriceQuantity(bookingService.getQuantity()).trim();
                        if (selectedContractorService.getUnitLabel() != null && quantityUnit.trim().equalsIgnoreCase("")) {
                            String unitTitle = selectedContractorService.getUnitLabel().equalsIgnoreCase("") ? getString(R.string.Quantity) : selectedContractorService.getUnitLabel();
                            quantityString = Utils.fromHtml(unitTitle);
                        } else if (selectedContractorService.getUnitLabel() != null) {
                            String unitTitle = selectedContractorService.getUnitLabel().equalsIgnoreCase("") ? getString(R.string.Quantity) + " (" + quantityUnit + ")" : selectedContractorService.getUnitLabel();
                            quantityString = Utils.fromHtml(unitTitle);
                        }

                        // Inside this branch unit is empty, so the price label uses priceUnit read
                        // off the same quantity text, for example "Unit price (per m2)".
                        if (unit.trim().equalsIgnoreCase("")) {
                            priceUnit = Utils.getUnitFromPriceQuantity(bookingService.getQuantity()).trim();
                            priceString = priceUnit.trim().equalsIgnoreCase("") ? Utils.fromHtml(getString(R.string.Price)) : Utils.fromHtml(getString(R.string.unit_price_) + " (per " + priceUnit + ")");
                        } else
                            priceString = Utils.fromHtml(getString(R.string.unit_price_) + " (per " + unit + ")");
                    } else {
                        // With a stored unit, the unit label (or "Quantity (unit)") and "Unit
                        // price (per unit)" are both built from it.
                        quantityString = Utils.fromHtml(((selectedContractorService.getUnitLabel() != null && !selectedContractorService.getUnitLabel().equalsIgnoreCase("")) ? selectedContractorService.getUnitLabel() : getString(R.string.Quantity) + " (" + unit + ")"));
                        priceString = Utils.fromHtml(getString(R.string.unit_price_) + " (per " + unit + ")");
                    }

                }
                // For one-off services the quantity shown stays 1.
                et_quantity.setText(Utils.precision3.format(quantity));
                tv_quantity_label.setText(quantityString);

                // Unit price accepts decimals. Commas are stripped from the stored text before it
                // is parsed into price.
                et_unit_price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                price = Utils.tokenizeNumber(bookingService.getUnit_price().replace(",", ""));

                et_unit_price.setText(Utils.precision3.format(price));
                ll_unit_price.setVisibility(View.VISIBLE);
                tv_unit_price_label.setText(priceString);
                til_amount_service.setVisibility(View.VISIBLE);

                // Attributes are copied into a new list before sorting and are then processed in
                // sorted order. That order decides both the recycler order and which saved values
                // are copied first.
                if (selectedContractorService != null && selectedContractorService.getContractor_attribute() != null && !selectedContractorService.getContractor_attribute().isEmpty()) {
                    List<ContractorAttribute> contractorAttributeList = new ArrayList<>(selectedContractorService.getContractor_attribute());
                    contractorAttributeList = ContractorAttribute.sortedAttributes(contractorAttributeList);
                    for (ContractorAttribute contractorAttribute : contractorAttributeList) {
                        ServiceAttribute serviceAttribute = null;
                        // Finds the saved ServiceAttribute with the same attribute id. It stays
                        // null when this service never stored a value for the attribute.
                        for (ServiceAttribute sa : bookingService.getServiceAttributes()) {
                            if (sa.getAttributeID() == contractorAttribute.getAttribute_id()) {
                                serviceAttribute = sa;
                                break;
                            }
                        }
                        // Deleted attributes are skipped before any list is filled, so they are
                        // neither shown, calculated nor saved.
                        if (contractorAttribute.is_deleted())
                            continue;
                        // deleted list values are kept only when they were already selected for this service
                        if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                            ArrayList<ContractorAttributeListValue> contractorAttributeListValueArrayList = new ArrayList<>();
                            for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                                if (!contractorAttributeListValue.is_deleted())
                                    contractorAttributeListValueArrayList.add(contractorAttributeListValue);
                                else {
                                    // A saved value id that does not parse as an int is skipped.
                                    // The deleted list value is added at most once because the
                                    // loop breaks on the first match.
                                    if (serviceAttribute != null && serviceAttribute.getServiceAttributeValues() != null && !serviceAttribute.getServiceAttributeValues().isEmpty()) {
                                        int id = -100;
                                        for (ServiceAttributeValue savedValue : serviceAttribute.getServiceAttributeValues()) {
                                            try {
                                                id = Integer.parseInt(savedValue.getAttributeValueID());
                                                if (id == contractorAttributeListValue.getAttribute_value_id()) {
                                                    contractorAttributeListValueArrayList.add(contractorAttributeListValue);
                                                    break;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                    }
                                }

                            }
                            // Replaces the attribute's list values with the filtered list on the
                            // shared ContractorAttribute object, so later readers see the same
                            // filtered set.
                            contractorAttribute.setContractorAttributeListValue(contractorAttributeListValueArrayList);
                        }
                        // Restores the booking's saved values onto the definition. The price and
                        // quantity attributes get the numbers parsed above instead of their saved
                        // text.
                        if (serviceAttribute != null)
                            copyEditedValuesToContractorAttribute(contractorAttribute, serviceAttribute, quantity, price);

                        // Snapshots the restored default value and selection into the *Original
                        // fields. The snapshot is taken after the saved values have been copied
                        // in.
                        contractorAttribute.setContractor_attribute_default_value_Original(contractorAttribute.getContractor_attribute_default_value());
                        contractorAttribute.getContractorAttributeSelectedListValueOriginal().clear();
                        contractorAttribute.getContractorAttributeSelectedListValueOriginal().addAll(contractorAttribute.getContractorAttributeSelectedListValue());

                        // The attribute whose variable name matches untranslatable_discount sets
                        // range_discount. For example, a default value of "10" makes calculation()
                        // subtract 10.
                        if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.untranslatable_discount))) {
                            range_discount = Utils.tokenizeNumber(contractorAttribute.getContractor_attribute_default_value());
                        }


                        // Dependent attributes go into their own list and never get a dedicated
                        // field or a recycler row here.
                        if (contractorAttribute.getIs_dependent() == 0) {
                            allAttributes.add(contractorAttribute);
                        } else {
                            dependantAttributes.add(contractorAttribute);
                        }


                        // Hidden attributes stay in allAttributes, so they still feed the equation
                        // and are saved, but they get no view.
                        if (!contractorAttribute.is_hidden() && contractorAttribute.getIs_dependent() == 0) {

                            switch (contractorAttribute.getContractor_attribute_type()) {


                                case textView:
                                    break;


                                case long_text:
                                    // The description attribute gets the fixed description label,
                                    // with an info icon when extra info exists. Its text goes into
                                    // the description field, and ll_desc is hidden.
                                    if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getResources().getString(R.string.untranslatable_description))) {
                                        ll_desc.setVisibility(View.GONE);
                                        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                                            setTextWithExtraInfoImage(contractorAttribute, tv_desc, contractorAttribute.getContractor_attribute_name());
                                        } else {
                                            tv_desc.setText(contractorAttribute.getContractor_attribute_name());
                                        }
                                        description = contractorAttribute.getContractor_attribute_default_value();
                                    } else
                                        contractorAttributesListForRecycler.add(contractorAttribute);
                                    break;
                                case text_input:
                                    // The price attribute is tied to et_unit_price. Its default
                                    // becomes the stored unit_price text, and the unit price
                                    // watcher keeps it in step after that.
                                    if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getResources().getString(R.string.untranslatable_price))) {
                                        priceContractorAttribute = contractorAttribute;
                                        priceContractorAttribute.setContractor_attribute_default_value(bookingService.getUnit_price());
                                        if (priceContractorAttribute.getContractor_extra_info() != null && !priceContractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                                            setTextWithExtraInfoImage(priceContractorAttribute, tv_unit_price_label, tv_unit_price_label.getText().toString());
                                        }
                                        break;
                                    } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getResources().getString(R.string.untranslatable_quantity))) {
                                        quantityContractorAttribute = contractorAttribute;
                                        quantityContractorAttribute.setContractor_attribute_default_value(bookingService.getQuantity());
                                        if (quantityContractorAttribute.getContractor_extra_info() != null && !quantityContractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                                            setTextWithExtraInfoImage(quantityContractorAttribute, tv_quantity_label, tv_quantity_label.getText().toString());
                                        }
                                        break;
                                    } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getResources().getString(R.string.service_discount_variable_name))) {
                                        discountContractorAttribute = contractorAttribute;
                                        llDiscountServices.setVisibility(View.VISIBLE);
                                        ed_discount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                                        if (contractorAttribute.getContractor_attribute_default_value() != null && !contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                                            float offDiscount = 0.0f;
                                            try {
                                                offDiscount = Float.parseFloat(contractorAttribute.getContractor_attribute_default_value().replaceAll(",", ""));
                                            } catch (Exception e) {
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                e.printStackTrace();
                                            }
                                            ed_discount.setText(Utils.precision3.format(offDiscount));
                                        } else {
                                            ed_discount.setText(getString(R.string.zero));
                                        }
                                        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                                            setTextWithExtraInfoImage(contractorAttribute, tv_discount_label, getString(R.string.discount_));
                                        } else {
                                            tv_discount_label.setText(getString(R.string.discount_));
                                        }
                                        break;
                                    } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.extra_charge_variable_name))) {
                                        double extraCharge = 0;
                                        double parseDefaultValue = Utils.tokenizeNumber(contractorAttribute.getContractor_attribute_default_value());
                                        extraCharge = parseDefaultValue;
                                        ed_extra_charge_service.setText(Utils.precision3.format(extraCharge));

                                    } else {
                                        contractorAttributesListForRecycler.add(contractorAttribute);
                                    }
                                    break;

                                // Types without their own case get a generic recycler row. Because
                                // switch cases are matched by value, this default standing before
                                // the dropdown cases changes nothing.
                                default:
                                    contractorAttributesListForRecycler.add(contractorAttribute);
                                    break;
                                case Enum:
                                case dropdown:
                                    // The discount-type attribute drives sp_discount_type, with
                                    // true letting its selection recalculate the total. Any other
                                    // dropdown gets a recycler row.
                                    if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.service_discount_type_variable_name))) {
                                        setDiscountSpinner(contractorAttribute, true);
                                    } else contractorAttributesListForRecycler.add(contractorAttribute);
                                    break;


                                case multiselect:
                                case set:
                                    contractorAttributesListForRecycler.add(contractorAttribute);
                                    break;
                                case checkbox:
                                    contractorAttributesListForRecycler.add(contractorAttribute);
                                    break;
                                case date:
                                    contractorAttributesListForRecycler.add(contractorAttribute);
                                    break;
                                case time:
                                    contractorAttributesListForRecycler.add(contractorAttribute);
                                    break;
                            }
                        }


                    }
                }

                try {
                    // Toggling the minimum price switch recalculates at once unless status is
                    // "Failed".
                    sw_min_price.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (!status.equalsIgnoreCase("Failed"))
                                calculation();
                        }
                    });
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                //////////////////////////Calculate Tax//////////////
                try {
                    // Tax rates are reloaded from the database on every setService call. The saved
                    // rate is matched by comparing rate ids, and when there is no match position 0
                    // is used and selectedServiceTaxRate keeps its earlier object.
                    if (!servicesTaxRateList.isEmpty()) {
                        servicesTaxRateList.clear();
                    }
                    servicesTaxRateList.addAll(ServicesTaxRate.getServicesTaxRates());
                    int selectedPosition = 0;
                    ServicesTaxRate selectedTaxRate = ServicesTaxRate.getServicesTaxRatesValueById(bookingService.getTax_rate_id());
                    if (selectedTaxRate != null) {
                        for (int i = 0; i < servicesTaxRateList.size(); i++) {
                            if (selectedTaxRate.getTaxRateId().compareTo(servicesTaxRateList.get(i).getTaxRateId()) == 0) {
                                selectedServiceTaxRate = servicesTaxRateList.get(i);
                                selectedPosition = i;
                                break;
                            }

                        }
                    }
                    // The overrides only call super, so rows show each ServicesTaxRate's
                    // toString() text.
                    servicesTaxRateArrayAdapter = new ArrayAdapter<ServicesTaxRate>(MainApplication.sLastActivity, R.layout.row_service_spinner, R.id.tv_title, servicesTaxRateList) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            return super.getView(position, convertView, parent);
                        }

                        @Override
                        public int getCount() {
                            return super.getCount();
                        }

                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            return super.getDropDownView(position, convertView, parent);
                        }

                    };
                    servicesTaxRateArrayAdapter.setDropDownViewResource(R.layout.row_service_spinner_dropdown);
                    spServiceTax.setAdapter(servicesTaxRateArrayAdapter);
                    // The selection is set before the listener is attached. The spinner's
                    // layout-time callback then reports the chosen rate and triggers a
                    // recalculation.
                    spServiceTax.setSelection(selectedPosition);
                    spServiceTax.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            Utils.hideMyKeyboard(view);
                            selectedServiceTaxRate = servicesTaxRateList.get(position);
                            Log.i(TAG, "Services TaxRateId " + selectedServiceTaxRate.getTaxRateId() + " - Services TaxRateName " + selectedServiceTaxRate.getName());
                            // Rate id -2 clears the service tax without recalculating. Any other
                            // rate recalculates the total and the tax.
                            if (selectedServiceTaxRate.getTaxRateId() == -2) {
                                Log.i(TAG, "Empty service tax rate");
                                mServiceTax = 0;
                            } else {
                                calculation();
                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Tracks whether the user is typing in the price field. A text change while it
                    // has focus marks isPriceChange, which getCalculation uses to decide which
                    // unit price to send.
                    et_unit_price.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            unitPriceHasFocus = hasFocus;
                        }
                    });

                    et_unit_price.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Keeps the price attribute's default value in step with the field so
                            // the equation and the save see the typed price.
                            if (priceContractorAttribute != null) {
                                priceContractorAttribute.setContractor_attribute_default_value(s.toString());
                            }
                            if (unitPriceHasFocus) {
                                isPriceChange = true;
                            }
                            // Empty text recalculates even while status is "Failed". Non-empty
                            // text also hides the unit price error.
                            if (s.toString().trim().length() == 0) {
                                calculation();
                            } else if (s.toString().trim().length() > 0) {
                                tv_unit_price_error.setVisibility(View.GONE);
                                if (!status.equalsIgnoreCase("Failed"))
                                    calculation();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                try {
                    et_quantity.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Copies the typed quantity into the quantity attribute's default
                            // value, which the equation and the save read.
                            if (quantityContractorAttribute != null) {
                                quantityContractorAttribute.setContractor_attribute_default_value(s.toString());
                            }
                            if (s.toString().trim().length() == 0) {
                                calculation();
                            } else if (s.toString().trim().length() > 0) {
                                tv_quantity_error.setVisibility(View.GONE);
                                if (!status.equalsIgnoreCase("Failed"))
                                    calculation();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                try {
                    if (ed_discount != null) {
                        ed_discount.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Copies the typed discount into the discount attribute, and the
                                // recalculation below follows the same empty and "Failed" rules as
                                // the other watchers.
                                if (discountContractorAttribute != null) {
                                    discountContractorAttribute.setContractor_attribute_default_value(s.toString());
                                }
                                if (s.toString().trim().length() == 0) {
                                    calculation();
                                } else if (s.toString().trim().length() > 0) {
                                    tv_discount_error.setVisibility(View.GONE);
                                    if (!status.equalsIgnoreCase("Failed"))
                                        calculation();
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });
                    }
                    if (ed_extra_charge_service != null) {
                        ed_extra_charge_service.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Extra charge has no attribute to sync. Every edit only
                                // recalculates the total.
                                if (s.toString().trim().length() == 0) {
                                    calculation();
                                } else if (s.toString().trim().length() > 0) {
                                    if (!status.equalsIgnoreCase("Failed"))
                                        calculation();
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }

            // Recomputes the total for product-only and priced services alike, so the amount field
            // reflects the current fields and product subtotals.
            if (!status.equalsIgnoreCase("Failed")) {
                calculation();
            }
            // The adapter was set in onCreate, so normally only a refresh is needed. A new adapter
            // is created only when none is attached.
            if (rv_dynamic_attributes.getAdapter() != null)
                rv_dynamic_attributes.getAdapter().notifyDataSetChanged();
            else {
                rv_dynamic_attributes.setAdapter(new AddEditServiceAdapter(contractorAttributesListForRecycler, allAttributes, dependantAttributes));
            }
            // This is read after calculation(), which has already written discount plus
            // range_discount into the service. old_discount therefore holds the discount as
            // recomputed at load time.
            old_discount = bookingService.getDiscount_amount();
        }
        // Runs last so its hiding rules override the visibility set earlier in this method.
        hidePrice();
    }


    /**
     * Builds the discount-type spinner from the attribute's non-deleted list values. When
     * isKeepCurrentPrice is true, a new choice recalculates the total; when false, the total from
     * the pricing response is left as shown.
     */
    private void setDiscountSpinner(final ContractorAttribute contractorAttribute, final boolean isKeepCurrentPrice) {
        ArrayList<ContractorAttributeListValue> discountTypeContractorAttributeListValueArrayList = new ArrayList<>();
        if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
            for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                if (!contractorAttributeListValue.is_deleted()) {
                    // A list value named "amount" is renamed in place to the currency symbol. The
                    // rename is made on the attribute's own list value object.
                    if (contractorAttributeListValue.getAttribute_value().equalsIgnoreCase("amount"))
                        contractorAttributeListValue.setAttribute_value(Utils.setCurrency().toString());
                    discountTypeContractorAttributeListValueArrayList.add(contractorAttributeListValue);
                }
            }

        }
        int selectedPosition = 0;
        // The last entry in the selected-values collection decides the start position. indexOf
        // uses equals and gives -1 when that value is not among the filtered values.
        if (!discountTypeContractorAttributeListValueArrayList.isEmpty() && contractorAttribute.getContractorAttributeSelectedListValue() != null && !contractorAttribute.getContractorAttributeSelectedListValue().isEmpty()) {
            for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeSelectedListValue()) {
                selectedPosition = discountTypeContractorAttributeListValueArrayList.indexOf(contractorAttributeListValue);
            }
        }
        // The adapter is created empty and filled with addAll, so it works on its own copy of the
        // filtered values.
        discountTypeArrayAdapter = new ArrayAdapter<ContractorAttributeListValue>(MainApplication.sLastActivity, R.layout.row_service_spinner, R.id.tv_title) {
            @Override
            public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            @Override
            public int getCount() {
                int count = super.getCount();
                return count;
            }
        };

        discountTypeArrayAdapter.addAll(discountTypeContractorAttributeListValueArrayList);
        discountTypeArrayAdapter.setDropDownViewResource(R.layout.row_service_spinner_dropdown);
        sp_discount_type.setAdapter(discountTypeArrayAdapter);
        sp_discount_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the choice as the attribute's single selected value and remembers the
                // attribute in discountTypeContractorAttribute, which setNewPrice needs to apply
                // the type from a pricing response.
                discountTypeContractorAttributeListValue = discountTypeArrayAdapter.getItem(position);
                contractorAttribute.getContractorAttributeSelectedListValue().clear();
                contractorAttribute.getContractorAttributeSelectedListValue().add(discountTypeArrayAdapter.getItem(position));
                discountTypeContractorAttribute = contractorAttribute;
                if (isKeepCurrentPrice)
                    calculation();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Set after the listener is attached, so the preselected type is written into the
        // attribute when the spinner reports it.
        sp_discount_type.setSelection(selectedPosition);

    }

    /**
     * Fieldworkers without billing visibility get every price field hidden. Free services also
     * hide the quantity row, so nothing priced can be edited.
     */
    private void hidePrice() {
        if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
            ll_unit_price.setVisibility(View.GONE);
            tv_calculate.setVisibility(View.GONE);
            llDiscountServices.setVisibility(View.GONE);
            ll_extra_charge.setVisibility(View.GONE);
            ll_total_service.setVisibility(View.GONE);
            ll_amount.setVisibility(View.GONE);
            ll_service_tax.setVisibility(View.GONE);
            ed_discount.setVisibility(View.GONE);
            et_unit_price.setVisibility(View.GONE);
        } else {
            if (bookingService != null && bookingService.getIs_free()) {
                ll_quantity.setVisibility(View.GONE);
                ll_unit_price.setVisibility(View.GONE);
                tv_calculate.setVisibility(View.GONE);
                llDiscountServices.setVisibility(View.GONE);
                ll_extra_charge.setVisibility(View.GONE);
                ll_total_service.setVisibility(View.GONE);
                ll_amount.setVisibility(View.GONE);
                ll_service_tax.setVisibility(View.GONE);
                ed_discount.setVisibility(View.GONE);
                et_unit_price.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Time-charged and non-countable services take decimals and start at "0". Countable services
     * take signed whole numbers and start at the integer zero string.
     */
    public void setQuantityInputType(BookingService bookingService) {
        if (bookingService.getChargeBY() == ContractorServices.ChargeBY.time) {
            et_quantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            et_quantity.setText(getString(R.string.zero));
        } else {
            if (bookingService.isCountable()) {
                et_quantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                et_quantity.setText(getString(R.string.zero_int));
            } else {
                et_quantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                et_quantity.setText(getString(R.string.zero));
            }
        }
    }

    /**
     * Rate and tax lists with their adapters and current selections. selectedServiceRate's id is
     * saved as the service rate id, and selectedServiceTaxRate supplies the tax id and value for
     * calculation and save.
     */
    List<ServiceRates> serviceRatesList = new ArrayList<>();
    List<ServicesTaxRate> servicesTaxRateList = new ArrayList<>();
    ArrayAdapter<ServiceRates> serviceRatesArrayAdapter;
    ArrayAdapter<ServicesTaxRate> servicesTaxRateArrayAdapter;
    ServiceRates selectedServiceRate = new ServiceRates();
    ServicesTaxRate selectedServiceTaxRate = new ServicesTaxRate();

    /**
     * Loads the service rates on a worker thread, from the server when connected or from the
     * database otherwise. It then builds the rate spinner on the UI thread with a placeholder at
     * index 0 and preselects the stored rate.
     */
    private void setServiceRateView(BookingService bookingService) {
        // The list is cleared here on the calling thread before the worker adds the fetched rates.
        serviceRatesList.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (MainApplication.sLastActivity != null)
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The quantity and rate rows stay hidden until the rates arrive.
                            ll_quantity.setVisibility(View.GONE);
                            llServiceRate.setVisibility(View.GONE);
                        }
                    });
                if (MainApplication.isConnected) {
                    ServiceRatesResponse serviceRatesResponse = null;
                    // Rates depend on the service and the booking's state, city, suburb and
                    // postcode.
                    serviceRatesResponse = RequestWrapper.getServiceRates(selectedContractorService.getService_id(), booking.getState(), booking.getCityID(), booking.getSuburb(), booking.getPostcode());
                    if (serviceRatesResponse != null && serviceRatesResponse.getServiceRates() != null && !serviceRatesResponse.getServiceRates().isEmpty()) {
                        serviceRatesList.addAll(serviceRatesResponse.getServiceRates());
                    }
                } else {
                    // Offline, the field is pointed at the list read from the database, which may
                    // be null or empty. The UI step checks both.
                    serviceRatesList = ServiceRates.getPublicRateInEdit(bookingService.getId(), bookingService.getServiceRateID());
                }

                if (MainApplication.sLastActivity != null)
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (serviceRatesList != null && !serviceRatesList.isEmpty()) {
                                llServiceRate.setVisibility(View.VISIBLE);
                                // The placeholder row carries id -2 and the "select service rate"
                                // title. The save check rejects it for one-off services.
                                ServiceRates serviceRates = new ServiceRates();
                                serviceRates.setRateTitle(getString(R.string.select_service_rate));
                                serviceRates.setId(-2);
                                serviceRates.setContractorServices(selectedContractorService);
                                serviceRatesList.add(0, serviceRates);

                                serviceRatesArrayAdapter = new ArrayAdapter<ServiceRates>(MainApplication.sLastActivity, R.layout.row_service_spinner, R.id.tv_title, serviceRatesList) {
                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        View view = super.getView(position, convertView, parent);
                                        // In the closed spinner the placeholder shows its title as
                                        // hint text with an empty value.
                                        if (position == 0) {
                                            TextView tv = (TextView) view.findViewById(R.id.tv_title);
                                            tv.setText("");
                                            ServiceRates selectService = getItem(0);
                                            if (selectService != null)
                                                tv.setHint(selectService.getRateTitle());
                                        }
                                        return view;
                                    }

                                    @Override
                                    public int getCount() {
                                        return super.getCount();
                                    }

                                    @Override
                                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                        View v = super.getDropDownView(position, convertView, parent);
                                        if (v == null) {
                                            v = MainApplication.sLastActivity.getLayoutInflater().inflate(R.layout.row_service_spinner_dropdown, parent, false);
                                        }
                                        if (v != null)
                                            if (position == 0) {
                                                v.setVisibility(View.GONE);
                                                v.setPadding(0, (int) CustomerUtils.dpToPx(-30), 0, 0);
                                            } else {
                                                v.setVisibility(View.VISIBLE);
                                                v.setPadding(0, (int) CustomerUtils.dpToPx(8), 0, 0);
                                            }
                                        return v;
                                    }
                                };
                                serviceRatesArrayAdapter.setDropDownViewResource(R.layout.row_service_spinner_dropdown);
                                spServiceRate.setAdapter(serviceRatesArrayAdapter);
                                pb_service_rate.setVisibility(View.GONE);
                                // Preselects the stored rate by id. getIndex falls back to the
                                // placeholder at index 0 when the id is not in the list.
                                if (bookingService != null && bookingService.getServiceRateID() != 0) {
                                    int rateId = bookingService.getServiceRateID();
                                    spServiceRate.setSelection(getIndex(spServiceRate, rateId));
                                }
                                // The listener is attached after setSelection, and the spinner's
                                // layout-time callback then copies the preselected rate into
                                // selectedServiceRate.
                                spServiceRate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        selectedServiceRate = serviceRatesList.get(position);
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });

                            } else {
                                // Without any rates both rows stay hidden and the loading
                                // indicator is removed.
                                ll_quantity.setVisibility(View.GONE);
                                llServiceRate.setVisibility(View.GONE);
                                pb_service_rate.setVisibility(View.GONE);
                            }
                        }
                    });
            }
        }).start();

    }

    /**
     * Linear search by rate id over the spinner items, which must all be ServiceRates. Returns 0
     * when no item matches.
     */
    private int getIndex(Spinner spinner, int rateId) {
        int index = 0;
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((ServiceRates) spinner.getItemAtPosition(i)).getId() == rateId) {
                index = i;
                break;
            }
        }
        return index;
    }


    /**
     * Copies a service's saved values back onto the contractor's attribute definition so the form
     * shows what was stored. List types mark matching list values as selected, and value types
     * take the saved text and cost.
     */
    private void copyEditedValuesToContractorAttribute(ContractorAttribute contractorAttribute, ServiceAttribute serviceAttribute, double quantity, double unit_price) {

        switch (contractorAttribute.getContractor_attribute_type()) {
            case textView:
                break;
            case Enum:
            case dropdown:
                // Dropdown list values whose id equals a saved value id get the saved cost and
                // additional time and are added to the selection. Saved ids that do not parse are
                // skipped.
                if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                    for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                        if (serviceAttribute.getServiceAttributeValues() != null && !serviceAttribute.getServiceAttributeValues().isEmpty()) {
                            for (ServiceAttributeValue serviceAttributeValue : serviceAttribute.getServiceAttributeValues()) {
                                try {
                                    if (contractorAttributeListValue.getAttribute_value_id() == Integer.parseInt(serviceAttributeValue.getAttributeValueID())) {
                                        contractorAttributeListValue.setCost(serviceAttributeValue.getCost());
                                        contractorAttributeListValue.setAdditional_time(serviceAttributeValue.getAdditional_time());
                                        contractorAttribute.getContractorAttributeSelectedListValue().add(contractorAttributeListValue);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                }
                break;
            case text_input:
                // Price and quantity take the numbers passed in, turned into Java double text, so
                // 3 becomes "3.0" and 2.5 becomes "2.5".
                if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getResources().getString(R.string.untranslatable_price))) {
                    contractorAttribute.setContractor_attribute_default_value(unit_price + "");
                } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getResources().getString(R.string.untranslatable_quantity))) {
                    contractorAttribute.setContractor_attribute_default_value(quantity + "");
                } else {
                    // With several saved values the loop keeps the last one's value and cost.
                    if (serviceAttribute.getServiceAttributeValues() != null && !serviceAttribute.getServiceAttributeValues().isEmpty()) {
                        for (ServiceAttributeValue serviceAttributeValue : serviceAttribute.getServiceAttributeValues()) {
                            contractorAttribute.setContractor_attribute_default_value(serviceAttributeValue.getValue());
                            contractorAttribute.setCost(serviceAttributeValue.getCost());
                        }
                    }
                }
                break;
            case long_text:
                if (serviceAttribute.getServiceAttributeValues() != null && !serviceAttribute.getServiceAttributeValues().isEmpty()) {
                    for (ServiceAttributeValue serviceAttributeValue : serviceAttribute.getServiceAttributeValues()) {
                        contractorAttribute.setContractor_attribute_default_value(serviceAttributeValue.getValue());
                        contractorAttribute.setCost(serviceAttributeValue.getCost());
                    }
                }
                break;
            case checkbox:
                if (serviceAttribute.getServiceAttributeValues() != null && !serviceAttribute.getServiceAttributeValues().isEmpty()) {
                    for (ServiceAttributeValue serviceAttributeValue : serviceAttribute.getServiceAttributeValues()) {
                        contractorAttribute.setContractor_attribute_default_value(serviceAttributeValue.getValue());
                        contractorAttribute.setCost(serviceAttributeValue.getCost());
                    }
                }
                break;
            case date:
                if (serviceAttribute.getServiceAttributeValues() != null && !serviceAttribute.getServiceAttributeValues().isEmpty()) {
                    for (ServiceAttributeValue serviceAttributeValue : serviceAttribute.getServiceAttributeValues()) {
                        // An empty stored date, or the literal placeholder "date", is replaced by
                        // today formatted with sdfDayDate.
                        String date = serviceAttributeValue.getValue() + "";
                        if (date.trim().equalsIgnoreCase("") || date.trim().equalsIgnoreCase("date"))
                            date = Utils.sdfDayDate.format(new Date());
                        contractorAttribute.setContractor_attribute_default_value(date);
                        contractorAttribute.setCost(serviceAttributeValue.getCost());
                    }
                }
                break;
            case time:
                if (serviceAttribute.getServiceAttributeValues() != null && !serviceAttribute.getServiceAttributeValues().isEmpty()) {
                    for (ServiceAttributeValue serviceAttributeValue : serviceAttribute.getServiceAttributeValues()) {
                        // An empty stored time, or the literal "time", is also replaced by today's
                        // date in sdfDayDate format.
                        String time = serviceAttributeValue.getValue() + "";
                        if (time.trim().equalsIgnoreCase("") || time.trim().equalsIgnoreCase("time"))
                            time = Utils.sdfDayDate.format(new Date());
                        contractorAttribute.setContractor_attribute_default_value(time);
                        contractorAttribute.setCost(serviceAttributeValue.getCost());
                    }
                }
                break;
            case set:
            case multiselect:
                try {
                    if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                        for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                            if (serviceAttribute.getServiceAttributeValues() != null && !serviceAttribute.getServiceAttributeValues().isEmpty()) {
                                for (ServiceAttributeValue serviceAttributeValue : serviceAttribute.getServiceAttributeValues()) {
                                    if (serviceAttributeValue.getValue() != null && !serviceAttributeValue.getValue().isEmpty()) {
                                        // The saved multiselect value is a JSON array of objects,
                                        // for example [{"value":"Red","cost":"5"}]. A list value
                                        // whose text equals "Red" (case ignored) gets cost "5" and
                                        // is selected.
                                        JSONArray jsonArray = new JSONArray(serviceAttributeValue.getValue());
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject value = jsonArray.getJSONObject(i);
                                            if (value != null && !value.isNull("value")) {
                                                String id = value.getString("value");
                                                // A missing "cost" key throws JSONException, which
                                                // the catch below records, and that ends the scan
                                                // for this attribute.
                                                String cost = value.getString("cost");
                                                if (id.equalsIgnoreCase(contractorAttributeListValue.getAttribute_value())) {
                                                    contractorAttributeListValue.setCost(cost);
                                                    contractorAttribute.getContractorAttributeSelectedListValue().add(contractorAttributeListValue);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;


            default:
                if (serviceAttribute.getServiceAttributeValues() != null && !serviceAttribute.getServiceAttributeValues().isEmpty()) {
                    for (ServiceAttributeValue serviceAttributeValue : serviceAttribute.getServiceAttributeValues()) {
                        contractorAttribute.setContractor_attribute_default_value(serviceAttributeValue.getValue());
                        contractorAttribute.setCost(serviceAttributeValue.getCost());
                    }
                }
                break;

        }

    }

    /**
     * Builds the price equation text by swapping each attribute's variable name for its formatted
     * number, sets leftover names to zero and evaluates the result with exp4j. With qty at 2 and
     * rate at 15, the equation "qty*rate" becomes the two precision3-formatted numbers joined by
     * "*".
     */
    public float serviceEquationCalculation() {
        String equation = selectedContractorService.getContractor_price_equasion();
        for (ContractorAttribute contractorAttribute : allAttributes) {
            // Only attributes whose variable name occurs in the equation text are substituted. The
            // equation must be non-null.
            if (equation.contains(contractorAttribute.getContractor_attribute_variable_name())) {
                // Hidden attributes use their default value whatever their type, and an empty or
                // missing value counts as 0.
                if (contractorAttribute.is_hidden()) {
                    String defaultValue = contractorAttribute.getContractor_attribute_default_value();
                    double parsedDefaultValue = 0;
                    if (defaultValue != null && !defaultValue.equalsIgnoreCase("")) {
                        try {
                            parsedDefaultValue = Utils.tokenizeNumber(defaultValue.replace(",", ""));
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    equation = equation.replace(contractorAttribute.getContractor_attribute_variable_name(), Utils.precision3.format(parsedDefaultValue));
                } else {
                    // Types without a case here, such as multiselect, are left in the text and
                    // become zero in the cleanup pass below.
                    switch (contractorAttribute.getContractor_attribute_type()) {


                        case text_input:
                        case long_text:
                        case checkbox:
                        case time:
                        case date:
                            double parsedDefaultValue = 0;
                            String defaultValue = contractorAttribute.getContractor_attribute_default_value();
                            if (defaultValue != null && !defaultValue.equalsIgnoreCase("")) {
                                try {
                                    parsedDefaultValue = Utils.tokenizeNumber(defaultValue.replace(",", ""));
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }

                            equation = equation.replace(contractorAttribute.getContractor_attribute_variable_name(), Utils.precision3.format(parsedDefaultValue));
                            break;
                        case Enum:
                        case dropdown:
                            // The selected value's text is parsed as a number. With several
                            // selections the first replace removes the name, so later values find
                            // nothing to replace.
                            if (contractorAttribute.getContractorAttributeSelectedListValue() != null && !contractorAttribute.getContractorAttributeSelectedListValue().isEmpty()) {
                                for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeSelectedListValue()) {
                                    String defaultValueList = contractorAttributeListValue.getAttribute_value();
                                    double parsedDefaultValueList = 0;
                                    if (defaultValueList != null && !defaultValueList.equalsIgnoreCase("")) {
                                        try {
                                            parsedDefaultValueList = Utils.tokenizeNumber(defaultValueList.replace(",", ""));
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }

                                    equation = equation.replace(contractorAttribute.getContractor_attribute_variable_name(), Utils.precision3.format(parsedDefaultValueList));
                                }

                            }
                            break;
                    }
                }

            }
        }

        // any variable still left in the equation counts as zero
        try {
            for (String s : Utils.tokenize(equation)) {
                equation = equation.replace(s, "0.0");
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // The result is cast to float. A malformed expression makes exp4j throw here, out to the
        // caller.
        return (float) new ExpressionBuilder(equation).build().evaluate();
    }


    /**
     * Recomputes the total locally from the fields. With quantity 2, unit price 50, extra 10,
     * range discount 5, a 10% discount and the switch off: base 110, percent base 105, discount
     * 10.5, total 94.5 plus products. With the switch on and a minimum of 150: base 150, discount
     * 15, total 130.
     */
    public void calculation() {
        // bookingService must already be set. The watchers that call this method are attached only
        // after a service is chosen.
        double min_price = bookingService.getMin_price();
        double extraCharge = Utils.tokenizeNumber(ed_extra_charge_service.getText().toString());

        double quantity = Utils.tokenizeNumber(et_quantity.getText().toString());
        double priceUnit = Utils.tokenizeNumber(et_unit_price.getText().toString());
        double discount = Utils.tokenizeNumber(ed_discount.getText().toString());

        double totalWithoutDiscount = (quantity * priceUnit) + extraCharge;
        // totalWrangeDiscount is the base minus the range discount, and a percentage discount uses
        // it when the minimum price does not apply.
        double totalWrangeDiscount = totalWithoutDiscount - range_discount;
        // min_price becomes the base for a percentage discount
        if (sw_min_price.isChecked() && totalWithoutDiscount < min_price) {
            totalWithoutDiscount = min_price;
        } else {
            min_price = totalWrangeDiscount;
        }

        // The discount field is read as a percentage only when the selected type's text is exactly
        // "%". Otherwise it is a flat amount.
        if (sp_discount_type != null && sp_discount_type.getSelectedItem() != null && sp_discount_type.getSelectedItem().toString().equals("%")) {
            discount = min_price * discount / 100.0;
        }

        // Product subtotals are added after both discounts, so discounts never reduce product
        // costs.
        double total = totalWithoutDiscount - (range_discount + discount) + calculateProductsCost();
        mServiceTax = calculateServiceTax(total);
        ed_amount_service.setText(Utils.precision3.format(total));
        // The service's discount amount is stored as the typed discount plus the range discount,
        // and saveEditServices folds it into the booking's discount.
        bookingService.setDiscount_amount(discount + range_discount);

    }

    /**
     * Divides by the rate as a fraction: 10 at a 10% rate gives 100.
     */
    private double calcDiscountWithTax(double amount) {
        return amount / (selectedServiceTaxRate.getTaxRateValue() / 100.0);
    }

    /**
     * With tax-inclusive pricing the tax is taken out of the amount: 110 at 10% gives 110 -
     * 110/1.1 = 10. Otherwise it is added on top: 100 at 10% gives 10.
     */
    private double calculateServiceTax(double amount_service) {
        double serviceTax = 0;
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isInclude_tax()) {
            serviceTax = amount_service - (amount_service / ((selectedServiceTaxRate.getTaxRateValue() / 100.0) + 1));
        } else {
            serviceTax = amount_service * (selectedServiceTaxRate.getTaxRateValue() / 100.0);
        }
        return serviceTax;
    }

    /**
     * Sums the product subtotals. An empty list gives 0.
     */
    private double calculateProductsCost() {
        double total = 0;
        if (bookingServiceProductsArrayList != null && bookingServiceProductsArrayList.size() > 0) {
            for (int i = 0; i < bookingServiceProductsArrayList.size(); i++) {
                total += bookingServiceProductsArrayList.get(i).getSubTotal();
            }
        }
        return total;
    }

    /**
     * Returns true when any visible, mandatory attribute in allAttributes is missing a value, and
     * sets or clears each one's required-error flag on the way. Price, quantity and discount show
     * errors in their own labels instead, and checkbox and textView attributes are never required.
     */
    public boolean checkIfAnyAttributeIsMandatory() {
        boolean isThereMissingFields = false;
        if (allAttributes != null && allAttributes.size() > 0) {
            for (ContractorAttribute contractorAttribute : allAttributes) {
                if (!contractorAttribute.is_hidden() && contractorAttribute.getIsMandatory() == 1) {
                    switch (contractorAttribute.getContractor_attribute_type()) {
                        case Enum:
                        case dropdown:
                        case multiselect:
                        case set:
                            Collection<ContractorAttributeListValue> contractorAttributeListValueCollection = contractorAttribute.getContractorAttributeSelectedListValue();
                            if (contractorAttributeListValueCollection == null || contractorAttributeListValueCollection.isEmpty()) {
                                contractorAttribute.setRequiredError(true);
                                isThereMissingFields = true;
                            } else
                                contractorAttribute.setRequiredError(false);
                            break;

                        case text_input:
                            if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.untranslatable_price))) {
                                // Price counts as missing only when its field is visible and
                                // blank.
                                if (et_unit_price != null && et_unit_price.getVisibility() == View.VISIBLE && et_unit_price.getText().toString().trim().equalsIgnoreCase("")) {
                                    if (ll_unit_price != null) {
                                        isThereMissingFields = true;
                                        tv_unit_price_error.setVisibility(View.VISIBLE);
                                        tv_unit_price_error.setText(getResources().getString(R.string.required));
                                    } else
                                        contractorAttribute.setRequiredError(false);
                                } else
                                    contractorAttribute.setRequiredError(false);
                            } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.untranslatable_quantity))) {
                                // Quantity counts as missing when blank or not above zero, so "0"
                                // or "-1" fails the check.
                                if (et_quantity != null && et_quantity.getVisibility() == View.VISIBLE && (et_quantity.getText().toString().trim().equalsIgnoreCase("")
                                        || Utils.tokenizeNumber(et_quantity.getText().toString().trim()) <= 0.0)) {
                                    if (ll_quantity != null) {
                                        isThereMissingFields = true;
                                        tv_quantity_error.setVisibility(View.VISIBLE);
                                        tv_quantity_error.setText(getResources().getString(R.string.required));
                                    } else
                                        contractorAttribute.setRequiredError(false);
                                } else
                                    contractorAttribute.setRequiredError(false);
                            } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.service_discount_variable_name))) {
                                // A mandatory discount must be above zero, so an entry of 0 fails
                                // the check.
                                if (ed_discount != null && ed_discount.getVisibility() == View.VISIBLE && (ed_discount.getText().toString().trim().equalsIgnoreCase("")
                                        || Utils.tokenizeNumber(ed_discount.getText().toString().trim()) <= 0.0)) {
                                    if (tv_discount_error != null) {
                                        isThereMissingFields = true;
                                        tv_discount_error.setVisibility(View.VISIBLE);
                                        tv_discount_error.setText(getResources().getString(R.string.required));
                                    } else
                                        contractorAttribute.setRequiredError(false);
                                } else
                                    contractorAttribute.setRequiredError(false);
                            }

                            else {
                                if (contractorAttribute.getContractor_attribute_default_value() == null || contractorAttribute.getContractor_attribute_default_value().trim().isEmpty()) {
                                    isThereMissingFields = true;
                                    contractorAttribute.setRequiredError(true);
                                } else
                                    contractorAttribute.setRequiredError(false);
                            }

                            break;
                        case textView:
                        case checkbox:

                            break;

                        case long_text:
                            // Of the long-text attributes, only the description is checked, using
                            // its stored default value.
                            if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getResources().getString(R.string.untranslatable_description))) {
                                if (contractorAttribute.getContractor_attribute_default_value() == null || contractorAttribute.getContractor_attribute_default_value().trim().isEmpty()) {
                                    isThereMissingFields = true;
                                    contractorAttribute.setRequiredError(true);
                                } else
                                    contractorAttribute.setRequiredError(false);
                            }
                            break;

                        case date:
                        case time:
                            if (contractorAttribute.getContractor_attribute_default_value() == null || contractorAttribute.getContractor_attribute_default_value().trim().isEmpty()) {
                                isThereMissingFields = true;
                                contractorAttribute.setRequiredError(true);
                            } else
                                contractorAttribute.setRequiredError(false);
                            break;
                        default:
                            if (contractorAttribute.getContractor_attribute_default_value() == null || contractorAttribute.getContractor_attribute_default_value().trim().isEmpty()) {
                                isThereMissingFields = true;
                                contractorAttribute.setRequiredError(true);
                            } else
                                contractorAttribute.setRequiredError(false);
                    }
                }
            }

        }
        return isThereMissingFields;
    }


    //products
    public void saveNewEditAddedProducts(BookingServiceProducts bookingServiceProducts, boolean edit, int position) {
        // Adds a product or, when editing, replaces the one at position. The amount field is
        // adjusted by the difference instead of recomputed: amount 200 with an old subtotal of 30
        // and a new one of 45 becomes 215. Uses the precision format, not precision3.
        BookingServiceProducts oldProducts = null;
        if (edit) {
            oldProducts = bookingServiceProductsArrayList.get(position);
            bookingServiceProductsArrayList.set(position, bookingServiceProducts);
        } else {
            bookingServiceProductsArrayList.add(bookingServiceProducts);
        }
        double oldSubTotal = 0;
        if (oldProducts != null)
            oldSubTotal = oldProducts.getSubTotal();
        serviceProductsAdapter.notifyDataSetChanged();
        // An empty amount field is taken to hold nothing yet, so the new product's subtotal
        // becomes the total.
        double total = ed_amount_service.getText().toString().isEmpty() ? bookingServiceProducts.getSubTotal() :
                Utils.tokenizeNumber(ed_amount_service.getText().toString().replace(",", "")) - oldSubTotal + bookingServiceProducts.getSubTotal();
        ed_amount_service.setText(Utils.precision.format(total));
        mServiceTax = calculateServiceTax(total);

    }


    /**
     * Removes the product at pos and subtracts its subtotal from the amount field, so 215 minus a
     * 45 product gives 170, then recomputes the tax on the new amount.
     */
    public void removeProducts(BookingServiceProducts bookingServiceProducts, int pos) {
        double total = bookingServiceProducts.getSubTotal();
        bookingServiceProductsArrayList.remove(pos);
        serviceProductsAdapter.notifyDataSetChanged();
        if (!ed_amount_service.getText().toString().isEmpty())
            total = Utils.tokenizeNumber(ed_amount_service.getText().toString().replace(",", "")) - total;
        ed_amount_service.setText(Utils.precision.format(total));
        mServiceTax = calculateServiceTax(total);
    }


    /**
     * Opens the product dialog for the selected contractor service with the current product list.
     * Failures are logged and reported instead of shown.
     */
    private void getProducts() {
        try {
            if (selectedContractorService != null) {
                AddProductDialog.getInstance(this, selectedContractorService, false, null, bookingServiceProductsArrayList, -1)
                        .show(MainApplication.sLastActivity.getSupportFragmentManager(), "test");
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * True only for a chosen service that is marked as products-only. With no service chosen it is
     * false.
     */
    public boolean isForProducts() {
        return bookingService != null && bookingService.isFor_products();
    }

    //ProductVisibility AND ProductRequired from setting
    private boolean checkIfMandatoryProductsAreAdded() {
        boolean result = true;
        if (isAddProductMandatory()) {
            if (bookingServiceProductsArrayList.size() <= 0) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Products are required only when the setting has both productRequired and productVisibility
     * equal to 1.
     */
    private boolean isAddProductMandatory() {
        Setting setting = Setting.getSetting();
        boolean result = false;
        if (setting != null && setting.getProductRequired() == 1 && setting.getProductVisibility() == 1) {
            result = true;
        }
        return result;
    }

    /**
     * Returns true when the quantity is missing or not above zero, and shows "size required" with
     * the typed text added. An entry of "-2" gives the message followed by " -2".
     */
    public boolean isQuantityNotZero() {
        double quantity = 0;
        try {
            if (!et_quantity.getText().toString().equalsIgnoreCase(""))
                quantity = Utils.tokenizeNumber(et_quantity.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (quantity <= 0) {
            if (et_quantity.getText().toString().equalsIgnoreCase(""))
                tv_quantity_error.setText(getString(R.string.size_required));
            else
                tv_quantity_error.setText(getString(R.string.size_required) + " " + et_quantity.getText().toString());
            tv_quantity_error.setVisibility(View.VISIBLE);
            return true;
        } else {
            tv_quantity_error.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Posts through sLastActivity so it can be called from any thread. Save and delete stay
     * disabled while a calculation is running.
     */
    public void showRingCalculateProgress() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        tv_calculate.setVisibility(View.GONE);
                        pb_calculate.setVisibility(View.VISIBLE);
                        tv_delete.setEnabled(false);
                        tv_save.setEnabled(false);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Re-enables the buttons. It posts itself to the UI thread, so the pricing worker can call it
     * directly.
     */
    public void hideRingCalculateProgress() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        tv_calculate.setVisibility(View.VISIBLE);
                        pb_calculate.setVisibility(View.GONE);
                        tv_delete.setEnabled(true);
                        tv_save.setEnabled(true);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });

    }

    /**
     * Prepares this.bookingService for the pricing request. It writes quantity, unit price,
     * estimate hours, total, minimum-price flag, rate, attributes and products onto the service
     * without saving them, and leaves out tax and costs.
     */
    public BookingService prepareNewServicesForCalculation(Booking currentBooking) {
        // The mask keeps the low 28 bits of the clock, so the id is non-negative and at most
        // 268435455. It is increased per attribute so value ids differ within one pass.
        int uniqueId = (int) (System.currentTimeMillis() & 0xFFFFFFF);
        if (this.bookingService != null) {
            this.bookingService.setBooking(currentBooking);
            String priceUnitString = et_unit_price.getText().toString();
            // An empty price becomes "0" and is then normalised through tokenizeNumber and
            // precision3.
            priceUnitString = priceUnitString.equalsIgnoreCase("") ? "0" : priceUnitString;
            priceUnitString = Utils.precision3.format(Utils.tokenizeNumber(priceUnitString));
            if (selectedContractorService.getCharge_by() != ContractorServices.ChargeBY.one_off) {
                // With no stored unit, the units read in setService are put back. A quantity field
                // of "3" with quantityUnit "hrs" is sent as "3 hrs", and the price as the
                // formatted number plus " per " and priceUnit.
                if (unit.equalsIgnoreCase("")) {
                    if (quantityUnit != null && !quantityUnit.equalsIgnoreCase(""))
                        this.bookingService.setQuantity(et_quantity.getText().toString() + " " + quantityUnit);
                    else
                        this.bookingService.setQuantity(et_quantity.getText().toString());

                    if (priceUnit != null && !priceUnit.equalsIgnoreCase(""))
                        this.bookingService.setUnit_price(priceUnitString.trim() + " per " + priceUnit);
                    else
                        this.bookingService.setUnit_price(priceUnitString.trim());
                } else {
                    this.bookingService.setUnit_price(priceUnitString.trim());
                    this.bookingService.setQuantity(et_quantity.getText().toString());
                }
            } else {
                this.bookingService.setUnit_price(priceUnitString.trim());
                this.bookingService.setQuantity(et_quantity.getText().toString());
            }
            // Estimate hours come from the last pricing response after Calculate, from the
            // quantity for time-charged services, and otherwise stay as the service time when that
            // is above zero.
            if (isCalculateButtonClicked) {
                this.bookingService.setEstimate_hours(mService_time);
            } else if (selectedContractorService.getCharge_by() == ContractorServices.ChargeBY.time) {
                this.bookingService.setEstimate_hours(Utils.tokenizeNumber(et_quantity.getText().toString()));
            } else {
                if (bookingService.getService_time() > 0)
                    this.bookingService.setEstimate_hours(bookingService.getService_time());
            }

            try {
                // The total is parsed from the amount field after commas are removed. When parsing
                // fails, the previous total is kept and the error is reported.
                String totalString = (String.valueOf(ed_amount_service.getText().toString()).replace(",", ""));
                Float total = Float.parseFloat(totalString);
                this.bookingService.setTotal(total);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

            if (sw_min_price.isChecked())
                this.bookingService.setConsider_min_price(1);
            else this.bookingService.setConsider_min_price(0);

            // The rate id is copied as it stands, including a non-real id when no rate was picked.
            this.bookingService.setServiceRateID(selectedServiceRate.getId());


            ArrayList<ServiceAttribute> finalAttributeArrayList = new ArrayList<>();
            if (allAttributes != null && allAttributes.size() > 0) {
                for (ContractorAttribute contractorAttribute : allAttributes) {

                    // Each attribute becomes a new ServiceAttribute with one new value. Its id
                    // joins the service and attribute ids, for example "57_12".
                    ServiceAttribute serviceAttribute = new ServiceAttribute();
                    serviceAttribute.setBookingService(this.bookingService);
                    ServiceAttributeValue serviceAttributeValue = new ServiceAttributeValue();
                    serviceAttributeValue.setService_attribute(serviceAttribute);
                    serviceAttributeValue.setId(Math.abs(uniqueId++));
                    serviceAttribute.setViewTypeContractor(contractorAttribute.getContractor_attribute_type());
                    serviceAttribute.setAttributeID(contractorAttribute.getAttribute_id());
                    serviceAttribute.setId(bookingService.getId() + "_" + contractorAttribute.getAttribute_id());
                    serviceAttribute.setServiceAttrubuteName(contractorAttribute.getContractor_attribute_name());
                    serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                    serviceAttribute.setIs_hidden(contractorAttribute.is_hidden());
                    // Hidden attributes carry every list value for list types, not just the
                    // selected ones, or else their default value. They skip the type switch and
                    // are always included.
                    if (contractorAttribute.is_hidden()) {
                        ArrayList<ServiceAttributeValue> serviceAttributeValues = new ArrayList<>();
                        if (contractorAttribute.getContractor_is_list() && contractorAttribute.getContractorAttributeListValue() != null) {
                            for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                                ServiceAttributeValue serviceAttributeValueForList = new ServiceAttributeValue();
                                serviceAttributeValueForList.setValue(contractorAttributeListValue.getAttribute_value());
                                serviceAttributeValueForList.setService_attribute(serviceAttribute);
                                serviceAttributeValueForList.setId(contractorAttributeListValue.getAttribute_id());
                                serviceAttributeValues.add(serviceAttributeValueForList);
                            }
                        } else {
                            serviceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                            serviceAttributeValues.add(serviceAttributeValue);
                        }
                        serviceAttribute.setServiceAttributeValues(serviceAttributeValues);
                        finalAttributeArrayList.add(serviceAttribute);
                        continue;
                    }
                    switch (contractorAttribute.getContractor_attribute_type()) {

                        case textView:
                            break;
                        case Enum:
                        case dropdown:
                            serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                            Collection<ContractorAttributeListValue> selectedValue = contractorAttribute.getContractorAttributeSelectedListValue();
                            // For dropdowns only the first selected value is used, with its text
                            // and id.
                            if (selectedValue != null) {
                                for (ContractorAttributeListValue attributeListValue : selectedValue) {
                                    serviceAttributeValue.setValue(attributeListValue.getAttribute_value());
                                    serviceAttributeValue.setAttributeValueID(attributeListValue.getAttribute_value_id() + "");
                                    break;
                                }
                            }
                            break;

                        case long_text:
                            serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                            if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getResources().getString(R.string.untranslatable_description))) {
                                // The description is taken from the description field, not from
                                // ed_desc's text.
                                if (ed_desc != null) {
                                    serviceAttributeValue.setValue(description);
                                }
                            } else {
                                String value = contractorAttribute.getContractor_attribute_default_value() == null ? "" : contractorAttribute.getContractor_attribute_default_value();
                                serviceAttributeValue.setValue(value);
                            }
                            break;
                        case text_input:
                            // Price and quantity only record their variable names on the service
                            // and are left out of the attribute list below.
                            if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.untranslatable_price))) {
                                bookingService.setUnit_price_variable_name(contractorAttribute.getContractor_attribute_variable_name());
                            } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.untranslatable_quantity))) {
                                bookingService.setQuantity_variable_name(contractorAttribute.getContractor_attribute_variable_name());
                            } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.service_discount_variable_name))) {
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                                serviceAttributeValue.setValue(ed_discount.getText().toString());
                            } else {
                                String value = contractorAttribute.getContractor_attribute_default_value() == null ? "" : contractorAttribute.getContractor_attribute_default_value();
                                serviceAttributeValue.setValue(value);
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                            }
                            break;
                        case checkbox:
                            serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                            // Checkbox values are normalised to "1" or "0". The default value must
                            // be non-null.
                            String value = contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1") ? "1" : "0";
                            serviceAttributeValue.setValue(value);
                            break;
                        case date:
                            serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                            value = contractorAttribute.getContractor_attribute_default_value() == null ? "" : contractorAttribute.getContractor_attribute_default_value();
                            serviceAttributeValue.setValue(value);
                            break;
                        case time:
                            serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                            value = contractorAttribute.getContractor_attribute_default_value() == null ? "" : contractorAttribute.getContractor_attribute_default_value();
                            serviceAttributeValue.setValue(value);
                            break;
                        case set:
                        case multiselect:
                            serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                            Collection<ContractorAttributeListValue> mselectedValue = contractorAttribute.getContractorAttributeSelectedListValue();
                            JSONArray jsonArr = new JSONArray();
                            if (mselectedValue != null) {
                                for (ContractorAttributeListValue attributeListValue : mselectedValue) {
                                    try {
                                        JSONObject value_obj = new JSONObject();
                                        value_obj.put("value", attributeListValue.getAttribute_value());
                                        value_obj.put("value_id", attributeListValue.getAttribute_value_id());
                                        jsonArr.put(value_obj);
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // An empty multiselect leaves the value unset. Otherwise it is a JSON
                            // array of {value, value_id} objects.
                            if (jsonArr.length() > 0) {
                                serviceAttributeValue.setValue(jsonArr.toString());
                            }

                            break;

                        default:
                            serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                            value = contractorAttribute.getContractor_attribute_default_value() == null ? "" : contractorAttribute.getContractor_attribute_default_value();
                            serviceAttributeValue.setValue(value);
                            break;

                    }

                    // Price and quantity travel as service fields, so they get no attribute entry.
                    if (!contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.untranslatable_price))
                            && !contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.untranslatable_quantity))) {
                        ArrayList<ServiceAttributeValue> serviceAttributeValues = new ArrayList<>();
                        serviceAttributeValues.add(serviceAttributeValue);
                        serviceAttribute.setServiceAttributeValues(serviceAttributeValues);
                        finalAttributeArrayList.add(serviceAttribute);
                    }
                }
            }
            // Only the in-memory service is changed. Nothing is written to the database here.
            this.bookingService.setServiceAttributes(finalAttributeArrayList);
            this.bookingService.setBookingServiceProducts(bookingServiceProductsArrayList);

        }
        return this.bookingService;

    }

    /**
     * After a pricing response has been applied, isCalculateButtonClicked makes the save use
     * mService_time as estimate hours. unitPriceHasFocus and isPriceChange together mark a price
     * the user typed.
     */
    boolean isCalculateButtonClicked = false;
    boolean unitPriceHasFocus;
    boolean isPriceChange;

    /**
     * Posts the current form to the pricing endpoint on a worker thread. When the returned unit
     * price, discount, extra charge or discount type differs from what was sent, it opens
     * DialogPriceNewConfirmApply with both sets of values.
     */
    private void getCalculation(BookingService bookingService) {
        // Clears focus so no further typing counts as a user price change while the request runs.
        et_unit_price.clearFocus();
        tv_calculate.setFocusable(true);
        Utils.hideMyKeyboard(tv_calculate);
        showRingCalculateProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The booking id is sent as an empty string when there is no booking or its id
                    // is not positive.
                    String bookingID = (booking != null && booking.getId() > 0) ? booking.getId() + "" : "";
                    // Grouping commas are removed before Double.parseDouble. The catch below turns
                    // other parse failures into an error snackbar.
                    Double currentDiscount = (ed_discount != null && ed_discount.getText() != null && !ed_discount.getText().toString().trim().equalsIgnoreCase("")) ? Double.parseDouble(ed_discount.getText().toString().replace(",", "")) : 0;
                    // Quantity uses the same comma stripping and Double.parseDouble, so text that
                    // cannot be parsed ends in the error catch.
                    Double currentQuantity = (et_quantity != null && et_quantity.getText() != null && !et_quantity.getText().toString().trim().equalsIgnoreCase("")) ? Double.parseDouble(et_quantity.getText().toString().replace(",", "")) : 0;
                    Double currentExtraCharge = (ed_extra_charge_service != null && ed_extra_charge_service.getText() != null && !ed_extra_charge_service.getText().toString().trim().equalsIgnoreCase("")) ? Utils.tokenizeNumber(ed_extra_charge_service.getText().toString()) : 0;
                    // Sends 0 as the discount type until one is chosen in the spinner.
                    int currentDiscountType = (discountTypeContractorAttributeListValue != null) ? discountTypeContractorAttributeListValue.getAttribute_value_id() : 0;
                    Double currentUnitPrice = 0d;
                    // A price typed with focus is sent and remembered in current_price. Otherwise
                    // the last price sent is reused, and it is 0 until the user first edits the
                    // field.
                    if (isPriceChange) {
                        currentUnitPrice = (et_unit_price != null && et_unit_price.getText() != null && !et_unit_price.getText().toString().trim().equalsIgnoreCase("")) ? Utils.tokenizeNumber(et_unit_price.getText().toString()) : 0;
                        isPriceChange = false;
                        current_price = currentUnitPrice;
                    } else {
                        currentUnitPrice = current_price;
                    }
                    int currentMinPrice = (sw_min_price != null && sw_min_price.isChecked()) ? 1 : 0;

                    // The four change flags are always sent as "0". Attributes are serialised from
                    // the service prepared by prepareNewServicesForCalculation.
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("booking_id", bookingID)
                            .add("service_id", bookingService.getServiceID() + "")
                            .add("clone", bookingService.getClone() + "")
                            .add("rate_id", bookingService.getServiceRateID() + "")
                            .add("quantity", currentQuantity + "")
                            .add("unit_price", currentUnitPrice + "")
                            .add("consider_min_price", currentMinPrice + "")
                            .add("is_unit_price_changed", 0 + "")
                            .add("is_extra_charge_changed", 0 + "")
                            .add("is_discount_changed", 0 + "")
                            .add("is_discount_type_changed", 0 + "")
                            .add("tax_rate_id", selectedServiceTaxRate != null ? selectedServiceTaxRate.getTaxRateId() + "" : "")
                            .add("tax_value", selectedServiceTaxRate != null ? selectedServiceTaxRate.getTaxRateValue() + "" : "")
                            .add("city_id", booking.getCityID() + "")
                            .add("state", booking.getState() + "")
                            .add("suburb", booking.getSuburb() + "")
                            .add("postcode", booking.getPostcode() + "")
                            .add("attributes", Utils.attributesObject(bookingService.getServiceAttributes()) + "");

                    CustomerAttributesPricesResponse customerAttributesPricesResponse = RequestWrapper.countServiceAndAttributesPrices(builder);
                    // A null response, an unauthorised response or one without a result ends the
                    // calculation with an error snackbar.
                    if (customerAttributesPricesResponse == null || !customerAttributesPricesResponse.isAuthrezed() || customerAttributesPricesResponse.getResult() == null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideRingCalculateProgress();
                                Snackbar.make(scrollView, getResources().getString(R.string.error), Snackbar.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        if (MainApplication.sLastActivity != null) {
                            // Copied into a new local so the inner Runnable can capture it.
                            int finalCurrentDiscountType = currentDiscountType;
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Compares the server's values with those sent. Entering 50
                                    // and getting 55 back opens the dialog, while identical values
                                    // show nothing.
                                    double lastPrice = Utils.tokenizeNumber(et_unit_price.getText().toString());
                                    double newUnitPrice = Utils.tokenizeNumber(customerAttributesPricesResponse.getResult().getPrice_attributes().getPrice());
                                    double total_discount = customerAttributesPricesResponse.getResult().getService_discount();
                                    double extraCharge = Utils.tokenizeNumber(customerAttributesPricesResponse.getResult().getPrice_attributes().getExtra_charge());
                                    int serviceDiscountType = customerAttributesPricesResponse.getResult().getService_discount_type();

                                    if (newUnitPrice != lastPrice || total_discount != currentDiscount || extraCharge != currentExtraCharge || serviceDiscountType != finalCurrentDiscountType) {
                                        try {
                                            DialogPriceNewConfirmApply.newInstance(EditServiceActivity.this, customerAttributesPricesResponse,
                                                    lastPrice, currentDiscount, currentExtraCharge, finalCurrentDiscountType, 0).show(MainApplication.sLastActivity.getSupportFragmentManager(), "newUnitPrice");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }

                                }
                            });
                        }
                        // Called from the worker, which is fine because the method posts its work
                        // to the UI thread.
                        hideRingCalculateProgress();
                    }
                } catch (Exception e) {
                    // Any failure, including an unparsable discount or quantity, restores the
                    // Calculate button and shows a generic error.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideRingCalculateProgress();
                                Snackbar.make(scrollView, getResources().getString(R.string.error), Snackbar.LENGTH_SHORT).show();
                            }
                        });
                    }
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }


            }
        }).start();
    }

    /**
     * Applies a unit price and either recalculates locally or takes the whole pricing response.
     * With a price before discount of 200, a total discount of 20 and 35 in products, the amount
     * becomes 215.
     */
    public void setNewPrice(String newPrice, boolean isKeepCurrentPrice, CustomerAttributesPricesResponse customerAttributesPricesResponse) {
        try {
            if (newPrice == null)
                newPrice = "";
            price = Utils.tokenizeNumber(newPrice.replace(",", ""));

            // Setting the text fires the price watcher and so calculation(). The response branch
            // below then writes its own total over that result.
            et_unit_price.setText(Utils.precision3.format(price));

            if (isKeepCurrentPrice) {
                calculation();
            } else {
                double total_price = customerAttributesPricesResponse.getResult().getPrice_before_discount();
                String serviceDiscount = customerAttributesPricesResponse.getResult().getService_discount() + "";
                double total_discount = customerAttributesPricesResponse.getResult().getTotal_discount();
                String serviceExtraCharge = customerAttributesPricesResponse.getResult().getPrice_attributes().getExtra_charge();
                String serviceQuantity = customerAttributesPricesResponse.getResult().getPrice_attributes().getQuantity();
                int serviceDiscountType = customerAttributesPricesResponse.getResult().getService_discount_type();

                serviceExtraCharge = serviceExtraCharge.replace(",", "");

                // Takes the range discount from the response so later local calculations subtract
                // the server's value.
                range_discount = Utils.tokenizeNumber(customerAttributesPricesResponse.getResult().getDiscount());

                double discount = Utils.tokenizeNumber(serviceDiscount);

                ed_discount.setText(Utils.precision3.format(discount));

                double extraCharge = Utils.tokenizeNumber(serviceExtraCharge);
                ed_extra_charge_service.setText(Utils.precision3.format(extraCharge));
                // The server's tax replaces the locally computed one until the next calculation().
                mServiceTax = customerAttributesPricesResponse.getResult().getService_tax();

                double quantity = 0;

                serviceQuantity = serviceQuantity.replace(",", "");
                quantity = Utils.tokenizeNumber(serviceQuantity);

                et_quantity.setText(Utils.precision3.format(quantity));
                mService_time = customerAttributesPricesResponse.getResult().getService_time();
                total_price = total_price - total_discount + calculateProductsCost();
                ed_amount_service.setText(Utils.precision3.format(total_price));

                // discountTypeContractorAttribute is set by the discount spinner's selection
                // callback. Without it this line throws, the catch below records the error, and
                // the remaining steps are skipped.
                if (discountTypeContractorAttribute.getContractorAttributeListValue() != null) {
                    for (ContractorAttributeListValue contractorAttributeListValue : discountTypeContractorAttribute.getContractorAttributeListValue()) {
                        if (contractorAttributeListValue.getAttribute_value_id() == serviceDiscountType) {
                            discountTypeContractorAttribute.getContractorAttributeSelectedListValue().clear();
                            discountTypeContractorAttribute.getContractorAttributeSelectedListValue().add(contractorAttributeListValue);
                            break;
                        }
                    }
                }
                // Rebuilds the discount spinner with the response's type preselected. Because
                // isKeepCurrentPrice is false here, that selection does not recalculate and
                // overwrite the total from the response.
                setDiscountSpinner(discountTypeContractorAttribute, isKeepCurrentPrice);
                isCalculateButtonClicked = true;


                if (customerAttributesPricesResponse.getResult() != null && customerAttributesPricesResponse.getResult().getAttributes_prices_app() != null) {
                    ArrayList<CustomerAttributesPricesResponse.AttributesPricesApp> attributesPricesApps = customerAttributesPricesResponse.getResult().getAttributes_prices_app();

                    // Attribute costs from the response are matched by attribute id and applied
                    // according to the response's view type.
                    for (ContractorAttribute contractorAttribute : allAttributes) {
                        for (CustomerAttributesPricesResponse.AttributesPricesApp attributesPricesApp : attributesPricesApps) {
                            if (contractorAttribute.getAttribute_id() == attributesPricesApp.getAttribute_id()) {
                                switch (attributesPricesApp.getViewTypeContractor()) {
                                    case Enum:
                                    case dropdown:
                                        for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                                            for (CustomerAttributesPricesResponse.Values value : attributesPricesApp.getValues()) {
                                                try {
                                                    // A dropdown takes the price of its matching value
                                                    // both on the list value and as the attribute's own
                                                    // cost.
                                                    if (contractorAttributeListValue.getAttribute_value_id() == Integer.parseInt(value.getAttribute_value_id())) {
                                                        contractorAttributeListValue.setCost(value.getPrice());
                                                        contractorAttribute.setCost(value.getPrice());
                                                        break;
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                        }
                                        break;
                                    case set:
                                    case multiselect:
                                        for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                                            for (CustomerAttributesPricesResponse.Values value : attributesPricesApp.getValues()) {
                                                try {
                                                    if (contractorAttributeListValue.getAttribute_value_id() == Integer.parseInt(value.getAttribute_value_id())) {
                                                        contractorAttributeListValue.setCost(value.getPrice());
                                                        break;
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        // For multiselects the cost is kept on each list value, so
                                        // the attribute's own cost is cleared.
                                        contractorAttribute.setCost("");
                                        break;
                                    default:
                                        // Other types take the first returned value's price as the
                                        // attribute cost.
                                        if (attributesPricesApp.getValues() != null && !attributesPricesApp.getValues().isEmpty()) {
                                            contractorAttribute.setCost(attributesPricesApp.getValues().get(0).getPrice());
                                        }


                                }
                            }
                        }

                    }
                    if (rv_dynamic_attributes.getAdapter() != null)
                        rv_dynamic_attributes.getAdapter().notifyDataSetChanged();
                }
            }


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * Asks for confirmation before deleting the current service. Online, deletion goes through
     * sendOnlineData, which removes local rows only after the server succeeds. Offline, the
     * service is removed locally when the notice is dismissed.
     */
    private void deleteService(View view) {

        Utils.hideMyKeyboard(view);
        AlertDialog deshAlertDialog = null;
        AlertDialog.Builder deleteService = new AlertDialog.Builder(MainApplication.sLastActivity)
                .setTitle(getString(R.string.Confirm))
                .setMessage(Utils.fromHtml("<font color='#666666'>" + getString(R.string.delete_this_service) + "</font>"))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            // A booking must keep at least one service. The count includes every
                            // contractor's services on the booking, not just the spinner's.
                            if (bookingService == null || booking.getBookingService().size() <= 1) {
                                AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.sLastActivity).create();
                                alertDialog.setTitle(getString(R.string.Error));
                                alertDialog.setMessage(Utils.fromHtml("<font color='#666666'>" + getString(R.string.booking_have_one_service) + "</font>"));
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok_),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                alertDialog.show();
                            } else {
                                if (MainApplication.isConnected) {
                                    sendOnlineData(true);
                                } else {
                                    AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(MainApplication.sLastActivity);
                                    alertDialog2.setTitle(getString(R.string.Offline_mode_title));
                                    alertDialog2.setMessage(getString(R.string.Offline_mode));
                                    alertDialog2.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // Offline delete removes the service row and its
                                            // multiple-day entries, takes its discount out of the
                                            // booking's discount (30 minus 10 leaves 20), regroups
                                            // the tax rows and saves the booking.
                                            BookingService.delete(bookingService);
                                            BookingMultipleDaysNotMergedWithMainDate.deleteByServiceIdAndClone(booking.getId(), bookingService.getServiceID(), bookingService.getClone());
                                            double totalDiscount = booking.getDiscount_included();
                                            totalDiscount = totalDiscount - bookingService.getDiscount_amount();
                                            booking.setDiscount_included(totalDiscount);
                                            groupTax(booking, bookingID);
                                            booking.updateBooking();
                                            Intent intent = new Intent();
                                            intent.putExtra("bookingId", booking.getId());
                                            intent.putExtra("bookingServiceId", bookingServiceID);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                    });
                                    alertDialog2.create().show();

                                }

                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });
        deshAlertDialog = deleteService.create();
        final AlertDialog finalDeshAlertDialog = deshAlertDialog;
        // Button colours are set on show because AlertDialog creates its buttons only when the
        // dialog is shown.
        deshAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                finalDeshAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                finalDeshAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
            }
        });
        deshAlertDialog.show();
    }

    /**
     * True from showRingProgress until hideRingProgress runs on the UI thread. onBackPressed
     * blocks leaving while it is set.
     */
    boolean isSavingDeleting = false;

    /**
     * Runs on the UI thread before the network thread starts, so back is blocked before the
     * request begins. A delete hides its own button, and a save swaps the save button for a
     * spinner.
     */
    public void showRingProgress(boolean deleting) {
        isSavingDeleting = true;
        if (deleting) {
            pb_delete.setVisibility(View.VISIBLE);
            tv_delete.setVisibility(View.GONE);
            tv_save.setEnabled(false);
            tv_calculate.setEnabled(false);
        } else {
            tv_delete.setEnabled(false);
            tv_save.setVisibility(View.GONE);
            tv_calculate.setEnabled(false);
            pb_save.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Can be called from any thread because it posts itself. The flag is cleared inside the posted
     * block, so back stays blocked until the UI has been restored.
     */
    public void hideRingProgress(boolean deleting) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isSavingDeleting = false;
                    try {
                        if (deleting) {
                            pb_delete.setVisibility(View.GONE);
                            tv_delete.setVisibility(View.VISIBLE);
                            tv_save.setEnabled(true);
                            tv_calculate.setEnabled(true);
                        } else {
                            tv_save.setVisibility(View.VISIBLE);
                            pb_save.setVisibility(View.GONE);
                            tv_delete.setEnabled(true);
                            tv_calculate.setEnabled(true);
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * These three lookups read the database by service attribute id. sendOnlineData builds each
     * attribute's value_id and cost from them, so saveEditServices must write the rows first.
     */
    private String getAttributeValueCost(String attributeID) {
        String cost = ServiceAttributeValue.getServiceAttributeValueCostByAttributeId(attributeID);
        Log.i(TAG, "ServiceAttribute id is " + cost);
        return cost;
    }

    private String getAttributeValueID(String attributeID) {
        String attr_value = ServiceAttributeValue.getServiceAtrributeValueID(attributeID);
        Log.i(TAG, "ServiceAttribute Value id is " + attr_value);
        return attr_value;
    }

    private String getAttributeValue(String attributeID) {

        String attr = ServiceAttributeValue.getServiceAtrributeID(attributeID);
        Log.i(TAG, "ServiceAttribute id is " + attr);
        return attr;
    }

    /**
     * Writes the edited service locally. It builds attribute rows with costs, deletes the stored
     * service's old products and attributes, saves the new ones, updates the service, puts the
     * edited instance into serviceList, adjusts the booking's discount and runs groupTax.
     */
    public BookingService saveEditServices(Booking booking) {
        int uniqueId = (int) (System.currentTimeMillis() & 0xFFFFFFF);
        if (this.bookingService != null) {
            this.bookingService.setBooking(booking);
            String priceUnitString = et_unit_price.getText().toString();
            priceUnitString = priceUnitString.equalsIgnoreCase("") ? "0" : priceUnitString;
            priceUnitString = Utils.precision3.format(Utils.tokenizeNumber(priceUnitString));
            if (bookingService.getChargeBY() != ContractorServices.ChargeBY.one_off) {
                if (unit.equalsIgnoreCase("")) {
                    if (quantityUnit != null && !quantityUnit.equalsIgnoreCase(""))
                        this.bookingService.setQuantity(et_quantity.getText().toString() + " " + quantityUnit);
                    else
                        this.bookingService.setQuantity("" + et_quantity.getText().toString());
                    if (priceUnit != null && !priceUnit.equalsIgnoreCase(""))
                        this.bookingService.setUnit_price(priceUnitString + " per " + priceUnit);
                    else
                        this.bookingService.setUnit_price(priceUnitString);
                } else {
                    this.bookingService.setUnit_price(priceUnitString);
                    this.bookingService.setQuantity("" + et_quantity.getText().toString());
                }
            } else {
                this.bookingService.setUnit_price(priceUnitString);
                this.bookingService.setQuantity("" + et_quantity.getText().toString());
            }
            if (isCalculateButtonClicked) {
                this.bookingService.setEstimate_hours(mService_time);
            } else if (selectedContractorService.getCharge_by() == ContractorServices.ChargeBY.time) {
                this.bookingService.setEstimate_hours(Utils.tokenizeNumber(et_quantity.getText().toString()));
            } else {
                if (bookingService.getService_time() > 0)
                    this.bookingService.setEstimate_hours(bookingService.getService_time());
            }

            try {
                String totalString = (String.valueOf(ed_amount_service.getText().toString()).replace(",", ""));
                Float total = Float.parseFloat(totalString);
                this.bookingService.setTotal(total);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

            if (sw_min_price.isChecked())
                this.bookingService.setConsider_min_price(1);
            else this.bookingService.setConsider_min_price(0);

            this.bookingService.setServiceRateID(selectedServiceRate.getId());
            // Tax rate id, tax rate value and service tax are stored only on save. The calculation
            // preview does not send them on the service.
            this.bookingService.setTax_rate_id(selectedServiceTaxRate.getTaxRateId());
            this.bookingService.setTax_rate_value(selectedServiceTaxRate.getTaxRateValue());
            this.bookingService.setService_tax(mServiceTax);


            ArrayList<ServiceAttribute> finalAttributeArrayList = new ArrayList<>();
            if (allAttributes != null && allAttributes.size() > 0) {
                for (ContractorAttribute contractorAttribute : allAttributes) {

                    ServiceAttribute serviceAttribute = new ServiceAttribute();
                    serviceAttribute.setBookingService(this.bookingService);
                    ServiceAttributeValue serviceAttributeValue = new ServiceAttributeValue();
                    serviceAttributeValue.setService_attribute(serviceAttribute);
                    serviceAttributeValue.setId(Math.abs(uniqueId++));
                    serviceAttribute.setViewTypeContractor(contractorAttribute.getContractor_attribute_type());
                    serviceAttribute.setAttributeID(contractorAttribute.getAttribute_id());
                    serviceAttribute.setId(bookingService.getId() + "_" + contractorAttribute.getAttribute_id());
                    serviceAttribute.setServiceAttrubuteName(contractorAttribute.getContractor_attribute_name());
                    serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                    serviceAttribute.setIs_hidden(contractorAttribute.is_hidden());
                    if (contractorAttribute.is_hidden()) {
                        ArrayList<ServiceAttributeValue> serviceAttributeValues = new ArrayList<>();
                        if (contractorAttribute.getContractor_is_list() && contractorAttribute.getContractorAttributeListValue() != null) {
                            for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                                ServiceAttributeValue serviceAttributeValueForList = new ServiceAttributeValue();
                                serviceAttributeValueForList.setValue(contractorAttributeListValue.getAttribute_value());
                                serviceAttributeValueForList.setService_attribute(serviceAttribute);
                                serviceAttributeValueForList.setId(contractorAttributeListValue.getAttribute_id());
                                serviceAttributeValues.add(serviceAttributeValueForList);
                            }
                        } else {
                            serviceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                            serviceAttributeValues.add(serviceAttributeValue);
                        }
                        serviceAttribute.setServiceAttributeValues(serviceAttributeValues);
                        finalAttributeArrayList.add(serviceAttribute);
                        continue;
                    }
                    switch (contractorAttribute.getContractor_attribute_type()) {

                        case textView:
                            break;
                        case Enum:
                        case dropdown:
                            serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                            Collection<ContractorAttributeListValue> selectedValue = contractorAttribute.getContractorAttributeSelectedListValue();
                            // With several selected values the loop keeps the last one's text, id
                            // and cost. An empty selection stores a blank id and cost.
                            if (selectedValue != null && !selectedValue.isEmpty()) {
                                for (ContractorAttributeListValue attributeListValue : selectedValue) {
                                    serviceAttributeValue.setValue(attributeListValue.getAttribute_value());
                                    serviceAttributeValue.setAttributeValueID(attributeListValue.getAttribute_value_id() + "");
                                    String cost = attributeListValue.getCost();
                                    if (cost != null)
                                        serviceAttributeValue.setCost(cost);
                                    else
                                        serviceAttributeValue.setCost("");
                                }
                            } else {
                                serviceAttributeValue.setAttributeValueID("");
                                serviceAttributeValue.setCost("");
                            }
                            break;

                        case long_text:
                            serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                            if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getResources().getString(R.string.untranslatable_description))) {
                                if (ed_desc != null) {
                                    String desc = description;
                                    serviceAttributeValue.setValue(desc);
                                    String cost = contractorAttribute.getCost();
                                    if (cost != null)
                                        serviceAttributeValue.setCost(cost);
                                    else
                                        serviceAttributeValue.setCost("");
                                    // An empty description carries no cost, so a blank field does
                                    // not add to the price.
                                    if (desc.isEmpty()) {
                                        serviceAttributeValue.setCost("");
                                    }
                                }
                            } else {
                                serviceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                                String cost = contractorAttribute.getCost();
                                if (cost != null)
                                    serviceAttributeValue.setCost(cost);
                                else
                                    serviceAttributeValue.setCost("");
                                // The default value must be non-null here, and an empty value has
                                // its cost cleared.
                                if (contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
                                    serviceAttributeValue.setCost("");
                                }
                            }
                            break;
                        case text_input:
                            if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.untranslatable_price))) {
                                bookingService.setUnit_price_variable_name(contractorAttribute.getContractor_attribute_variable_name());
                            } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.untranslatable_quantity))) {
                                bookingService.setQuantity_variable_name(contractorAttribute.getContractor_attribute_variable_name());
                            } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.service_discount_variable_name))) {
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                                String discount = ed_discount.getText().toString();
                                serviceAttributeValue.setValue(discount);
                                String cost = contractorAttribute.getCost();
                                if (cost != null)
                                    serviceAttributeValue.setCost(cost);
                                else
                                    serviceAttributeValue.setCost("");
                                if (discount.isEmpty())
                                    serviceAttributeValue.setCost("");
                            } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.extra_charge_variable_name))) {
                                serviceAttributeValue.setValue(ed_extra_charge_service.getText().toString());
                            } else {
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                                serviceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                                String cost = contractorAttribute.getCost();
                                if (cost != null)
                                    serviceAttributeValue.setCost(cost);
                                else
                                    serviceAttributeValue.setCost("");
                                if (contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
                                    serviceAttributeValue.setCost("");
                                }
                            }
                            break;
                        case checkbox:
                            serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                            serviceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                            String cost = contractorAttribute.getCost();
                            if (cost != null)
                                serviceAttributeValue.setCost(cost);
                            else
                                serviceAttributeValue.setCost("");
                            if (contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
                                serviceAttributeValue.setCost("");
                            }
                            break;
                        case date:
                            serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                            serviceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                            cost = contractorAttribute.getCost();
                            if (cost != null)
                                serviceAttributeValue.setCost(cost);
                            else
                                serviceAttributeValue.setCost("");
                            if (contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
                                serviceAttributeValue.setCost("");
                            }
                            break;
                        case time:
                            serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                            serviceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                            cost = contractorAttribute.getCost();
                            if (cost != null)
                                serviceAttributeValue.setCost(cost);
                            else
                                serviceAttributeValue.setCost("");
                            if (contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
                                serviceAttributeValue.setCost("");
                            }
                            break;
                        case set:
                        case multiselect:
                            serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                            Collection<ContractorAttributeListValue> mselectedValue = contractorAttribute.getContractorAttributeSelectedListValue();
                            JSONArray jsonArr = new JSONArray();
                            if (mselectedValue != null) {
                                for (ContractorAttributeListValue attributeListValue : mselectedValue) {
                                    try {
                                        JSONObject value_obj = new JSONObject();
                                        value_obj.put("value", attributeListValue.getAttribute_value());
                                        value_obj.put("value_id", attributeListValue.getAttribute_value_id());
                                        value_obj.put("cost", attributeListValue.getCost());
                                        jsonArr.put(value_obj);
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (jsonArr.length() > 0) {
                                serviceAttributeValue.setValue(jsonArr.toString());
                                // The multiselect row's own cost is "0". The per-value costs are
                                // inside the JSON.
                                serviceAttributeValue.setCost("0");
                            }
                            break;

                        default:
                            serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                            serviceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                            cost = contractorAttribute.getCost();
                            if (cost != null)
                                serviceAttributeValue.setCost(cost);
                            else
                                serviceAttributeValue.setCost("");
                            if (contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
                                serviceAttributeValue.setCost("");
                            }
                            break;

                    }

                    // Attributes with a null variable name, and the price and quantity attributes,
                    // get no row.
                    if (contractorAttribute.getContractor_attribute_variable_name() != null &&
                            !contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.untranslatable_price))
                            && !contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.untranslatable_quantity))) {
                        ArrayList<ServiceAttributeValue> serviceAttributeValues = new ArrayList<>();
                        serviceAttributeValues.add(serviceAttributeValue);
                        serviceAttribute.setServiceAttributeValues(serviceAttributeValues);
                        finalAttributeArrayList.add(serviceAttribute);
                    }
                }
            }
            // Old products and attribute values are deleted before the new ones are saved, so
            // items removed in the form do not survive.
            BookingService oldBookingService = BookingService.getBookingServiceByID(bookingServiceID);
            if (oldBookingService != null) {
                for (BookingServiceProducts bookingServiceProducts : oldBookingService.getBookingServiceProducts()) {
                    BookingServiceProducts.delete(bookingServiceProducts);
                }
            }
            if (oldBookingService != null) {
                // ServiceAttribute.delete is called with the service id once per old attribute,
                // and each old attribute's values are removed by its own id.
                for (ServiceAttribute serviceAttribute : oldBookingService.getServiceAttributes()) {
                    ServiceAttribute.delete(oldBookingService.getId());
                    ServiceAttributeValue.deleteByAttributeId(serviceAttribute.getId());
                }
            }
            this.bookingService.setServiceAttributes(finalAttributeArrayList);
            this.bookingService.setBookingServiceProducts(bookingServiceProductsArrayList);
            // Service time is set to the estimate hours so sendOnlineData sends it as
            // service_time.
            this.bookingService.setService_time(this.bookingService.getEstimate_hours());

            // Each product is bound to this service before it is saved.
            for (BookingServiceProducts bookingServiceProducts : this.bookingService.getBookingServiceProducts()) {
                bookingServiceProducts.setBookingService(this.bookingService);
                bookingServiceProducts.save();
            }
            // Values are written before their attribute row. The values are copied to a new list
            // before the loop.
            for (ServiceAttribute serviceAttribute : this.bookingService.getServiceAttributes()) {

                List<ServiceAttributeValue> listValues = new ArrayList<>(serviceAttribute.getServiceAttributeValues());
                if (listValues.size() > 0) {
                    for (ServiceAttributeValue serviceAttributeValue : listValues) {
                        serviceAttributeValue.update();
                    }
                }
                serviceAttribute.update();
            }
            if (!MainApplication.isConnected) {
                // The edited-offline flag is set when offline. It is sent to the server as
                // "edited_offline".
                this.bookingService.setEdited_offline(true);
            }
            // Updates the service row, including the edited-offline flag when offline.
            this.bookingService.update();

            // Puts the edited instance into serviceList by id. The booking's services are then set
            // to serviceList, which holds only the logged-in contractor's services.
            for (int i = 0; i < serviceList.size(); i++) {
                if (serviceList.get(i).getId() == this.bookingService.getId()) {
                    serviceList.remove(i);
                    serviceList.add(i, this.bookingService);
                    break;
                }
            }
            booking.setBookingServices(serviceList);
            // Replaces the discount captured at load with the new amount: a booking discount of
            // 30, old 10 and new 15 gives 35.
            double totalDiscount = booking.getDiscount_included();
            totalDiscount = totalDiscount - old_discount + bookingService.getDiscount_amount();
            booking.setDiscount_included(totalDiscount);
        }
        // Runs even when no service was selected, so the booking's totals and tax rows are always
        // recomputed.
        groupTax(booking, bookingID);
        return bookingService;
    }

    /**
     * Recomputes a booking's subtotal, quote and per-rate tax rows from all its services and their
     * products. Cancelled and failed bookings are charged their fee instead. The results are set
     * on the booking and the tax rows are saved, but the booking row itself is not.
     */
    public static void groupTax(Booking booking, int actualBookingID) {
        double quote = 0;
        double subTotal = 0;
        double allBookingServicesTaxPrice = 0;

        List<BookingService> bookingServices = new ArrayList<>();
        ArrayList<ServicesTaxRate> servicesTaxRateArrayList = new ArrayList<>();
        ArrayList<Double> differentTaxIDsArray = new ArrayList<>();
        bookingServices.addAll(booking.getBookingService());
        for (BookingService bookingService : bookingServices) {
            subTotal += bookingService.getTotal();
            double serviceTax = bookingService.getService_tax();
            allBookingServicesTaxPrice += serviceTax;
            // The int cast treats rates below 1, such as 0.5, as zero, so they get no tax row.
            // Product-only services contribute their products' rates instead.
            if (!bookingService.isFor_products() && (int) bookingService.getTax_rate_value() != 0) {
                // contains compares boxed Doubles with equals, so each distinct rate value is
                // listed once.
                if (!differentTaxIDsArray.contains(bookingService.getTax_rate_value()))
                    differentTaxIDsArray.add(bookingService.getTax_rate_value());
            }
            if (bookingService.isFor_products() && bookingService.getBookingServiceProducts() != null) {
                for (BookingServiceProducts bookingServiceProducts : bookingService.getBookingServiceProducts()) {
                    if ((int) bookingServiceProducts.getTax_rate_value() != 0) {
                        if (!differentTaxIDsArray.contains(bookingServiceProducts.getTax_rate_value()))
                            differentTaxIDsArray.add(bookingServiceProducts.getTax_rate_value());
                    }
                    allBookingServicesTaxPrice += bookingServiceProducts.getProduct_tax();
                }
            }
        }
        // A cancelled booking is charged its cancellation fee. With a fee of 100 and 10% VAT,
        // inclusive pricing gives tax 9.09 and a quote of 100, while exclusive pricing gives tax
        // 10 and a quote of 110, and one tax row at the VAT rate replaces the per-rate rows.
        if (booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_cancelled))) {
            quote = (double) booking.getCancellation_fee();
            booking.setConsiderMinPrice(false);
            booking.setDiscount_included(0);
            differentTaxIDsArray.clear();
            if (quote != 0) {
                if (MainApplication.getLoginUser() != null) {
                    if (MainApplication.getLoginUser().isInclude_tax()) {
                        allBookingServicesTaxPrice = quote - quote / (MainApplication.getLoginUser().getVatValue() / 100.0 + 1.0);
                    } else {
                        allBookingServicesTaxPrice = (MainApplication.getLoginUser().getVatValue() / 100.0) * quote;
                        quote = quote + allBookingServicesTaxPrice;
                    }
                } else {
                    // With no logged-in user, the quote and tax are zeroed.
                    quote = 0;
                    allBookingServicesTaxPrice = 0;
                }
                if (MainApplication.getLoginUser() != null && (int) MainApplication.getLoginUser().getVatValue() != 0) {
                    ServicesTaxRate servicesTaxRate = new ServicesTaxRate();
                    servicesTaxRate.setTaxRateValue(MainApplication.getLoginUser().getVatValue());
                    servicesTaxRate.setService_tax(allBookingServicesTaxPrice);
                    servicesTaxRateArrayList.add(servicesTaxRate);
                }
            }
            subTotal = 0;
        } else if (booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_failed))) {
            // A failed booking is charged the call-out fee the same way, with the discount cleared
            // and the subtotal set to 0.
            quote = (double) booking.getCall_out_fee();
            booking.setConsiderMinPrice(false);
            booking.setDiscount_included(0);
            differentTaxIDsArray.clear();
            if (quote != 0) {
                if (MainApplication.getLoginUser() != null) {
                    if (MainApplication.getLoginUser().isInclude_tax()) {
                        allBookingServicesTaxPrice = quote - quote / (MainApplication.getLoginUser().getVatValue() / 100.0 + 1.0);
                    } else {
                        allBookingServicesTaxPrice = (MainApplication.getLoginUser().getVatValue() / 100.0) * quote;
                        quote = quote + allBookingServicesTaxPrice;
                    }
                } else {
                    quote = 0;
                    allBookingServicesTaxPrice = 0;
                }
                if (MainApplication.getLoginUser() != null && (int) MainApplication.getLoginUser().getVatValue() != 0) {
                    ServicesTaxRate servicesTaxRate = new ServicesTaxRate();
                    servicesTaxRate.setTaxRateValue(MainApplication.getLoginUser().getVatValue());
                    servicesTaxRate.setService_tax(allBookingServicesTaxPrice);
                    servicesTaxRateArrayList.add(servicesTaxRate);
                }
            }
            subTotal = 0;
        } else if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isInclude_tax()) {
            // With the minimum price in force, a subtotal of 80 against a minimum of 100 is raised
            // to 100. The inclusive quote is that subtotal minus the booking's discount.
            if (subTotal <= booking.getMinPrice() && booking.getConsiderMinPrice()) {
                subTotal = booking.getMinPrice();
            }
            quote = subTotal - booking.getDiscount_included();
        } else {
            if (subTotal <= booking.getMinPrice() && booking.getConsiderMinPrice()) {
                subTotal = booking.getMinPrice();
            }
            // For tax-exclusive pricing the quote is subtotal plus all service and product tax.
            // The booking's discount is not subtracted in this branch.
            quote = allBookingServicesTaxPrice + subTotal;
        }
        booking.setSub_total((float) subTotal);
        booking.setQoute((float) (quote));

        // Sums the tax for each distinct rate across services and the products of product-only
        // services. A list Double compared with == to a primitive double is unboxed and compared
        // by value.
        for (int k = 0; k < differentTaxIDsArray.size(); k++) {
            double sum_per_tax = 0;
            for (int j = 0; j < bookingServices.size(); j++) {
                if (differentTaxIDsArray.get(k) == bookingServices.get(j).getTax_rate_value()) {
                    sum_per_tax += bookingServices.get(j).getService_tax();
                }
                if (bookingServices.get(j).isFor_products() && bookingServices.get(j).getBookingServiceProducts() != null) {
                    for (BookingServiceProducts bookingServiceProducts : bookingServices.get(j).getBookingServiceProducts()) {
                        if (differentTaxIDsArray.get(k) == bookingServiceProducts.getTax_rate_value()) {
                            sum_per_tax += bookingServiceProducts.getProduct_tax();
                        }
                    }
                }
            }
            ServicesTaxRate servicesTaxRate = new ServicesTaxRate();
            servicesTaxRate.setTaxRateValue(differentTaxIDsArray.get(k));
            servicesTaxRate.setService_tax(sum_per_tax);
            servicesTaxRateArrayList.add(servicesTaxRate);
        }

        // Replaces the rate rows for actualBookingID. Each row stores the rate value as its name
        // and the summed tax as its value, so rates of 10 and 15 give two rows.
        BookingDifferentTaxRate.delete(actualBookingID);
        for (int i = 0; i < servicesTaxRateArrayList.size(); i++) {
            BookingDifferentTaxRate bookingDifferentTaxRate = new BookingDifferentTaxRate();
            bookingDifferentTaxRate.setBooking(booking);
            bookingDifferentTaxRate.setName(servicesTaxRateArrayList.get(i).getTaxRateValue());
            bookingDifferentTaxRate.setValue(servicesTaxRateArrayList.get(i).getService_tax());
            bookingDifferentTaxRate.save();
        }

    }

    /**
     * Posts every service of the booking on a worker thread (without the current one when
     * deleting), then handles success, a server error or no response on the UI thread. The booking
     * must have a non-zero id.
     */
    public void sendOnlineData(final boolean deleting) {
        if (booking != null && booking.getId() != 0) {
            showRingProgress(deleting);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reloads the booking from the database, so every contractor's services are
                    // sent with their saved rows.
                    Booking dbBooking = Booking.getByID(booking.getId());
                    List<BookingService> listBooking = new ArrayList<>();
                    if (dbBooking.getBookingService() != null)
                        listBooking.addAll(dbBooking.getBookingService());
                    if (deleting) {
                        // Breaking right after remove keeps the for-each loop from continuing over
                        // the changed list.
                        for (BookingService bookingService : listBooking) {
                            if (bookingService.getId() == EditServiceActivity.this.bookingService.getId()) {
                                listBooking.remove(bookingService);
                                break;
                            }
                        }
                    }
                    JSONArray services = new JSONArray();
                    // true only when every remaining service is free
                    boolean isFree = true;
                    try {
                        if (listBooking.size() > 0) {
                            for (BookingService bookingService : listBooking) {
                                if (!bookingService.getIs_free()) {
                                    isFree = false;
                                }
                                JSONObject service = new JSONObject();
                                service.put("booking_id", bookingService.getBooking().getId());
                                service.put("service_id", bookingService.getServiceID());
                                service.put("contractor_id", bookingService.getContractor_id());
                                service.put("edited_offline", bookingService.isEdited_offline() ? "1" : "0");
                                // A positive service time is sent as service_time. Otherwise the
                                // estimate hours are sent.
                                if (bookingService.getService_time() > 0)
                                    service.put("service_time", Utils.fixRequestObjects(bookingService.getService_time() + ""));
                                else
                                    service.put("service_time", Utils.fixRequestObjects(bookingService.getEstimate_hours() + ""));
                                service.put("clone", bookingService.getClone());
                                service.put("id", bookingService.getId());
                                service.put("is_accepted", bookingService.getIs_accepted());
                                service.put("is_rejected", bookingService.getIs_rejected());
                                service.put("min_price", bookingService.getMin_price());
                                service.put("original_booking_id", bookingService.getBooking().getId());
                                service.put("original_contractor_service_booking_id", bookingService.getId());
                                // The price equation is sent blank, and the unit price and
                                // quantity go as their stored text.
                                service.put("price_equassion", "");
                                service.put("quantity", bookingService.getQuantity());
                                service.put("service_rate", bookingService.getServiceRateID());
                                service.put("technician", Utils.fixRequestObjects(bookingService.getTechnician()));
                                service.put("total", bookingService.getTotal());
                                service.put("unit_price", bookingService.getUnit_price());
                                service.put("consider_min_price", bookingService.getConsider_min_price());
                                service.put("tax_rate_id", bookingService.getTax_rate_id());
                                service.put("tax_value", bookingService.getTax_rate_value());
                                //* Attributes...................
                                Collection<ServiceAttribute> serviceAttributeCollection = bookingService.getServiceAttributes();
                                JSONArray serviceAttributes = new JSONArray();
                                if (serviceAttributeCollection != null && serviceAttributeCollection.size() > 0) {
                                    for (ServiceAttribute serviceAttribute : serviceAttributeCollection) {
                                        JSONObject attribute = new JSONObject();
                                        String attributeVariableName = serviceAttribute.getServiceAttributeVariableName();
                                        String serviceAttributeID = serviceAttribute.getId();
                                        int attributeID = serviceAttribute.getAttributeID();
                                        // Attribute values and costs are read from the database by
                                        // service attribute id, not from the in-memory values.
                                        switch (serviceAttribute.getViewTypeContractor()) {
                                            case textView:
                                                break;
                                            case Enum:
                                            case dropdown:
                                                attribute.put("attribute_id", attributeID);
                                                String serviceAttValueID = getAttributeValueID(serviceAttributeID);
                                                Log.i(TAG, "serviceAttValueID " + serviceAttValueID);
                                                attribute.put("value_id", Utils.fixRequestObjects(serviceAttValueID));
                                                attribute.put("cost", Utils.fixRequestObjects(getAttributeValueCost(serviceAttributeID)));
                                                serviceAttributes.put(attribute);
                                                break;
                                            case text_input:
                                                // Price and quantity are left out because they
                                                // travel as service fields.
                                                if (!attributeVariableName.equalsIgnoreCase(getResources().getString(R.string.untranslatable_price))
                                                        && !attributeVariableName.equalsIgnoreCase(getResources().getString(R.string.untranslatable_quantity))) {
                                                    attribute.put("attribute_id", attributeID);
                                                    attribute.put("value_id", Utils.fixRequestObjects(getAttributeValue(serviceAttributeID)));
                                                    attribute.put("cost", Utils.fixRequestObjects(getAttributeValueCost(serviceAttributeID)));
                                                    serviceAttributes.put(attribute);
                                                }
                                                break;
                                            case long_text:
                                                if (!attributeVariableName.equalsIgnoreCase(getResources().getString(R.string.untranslatable_price))
                                                        && !attributeVariableName.equalsIgnoreCase(getResources().getString(R.string.untranslatable_quantity))) {
                                                    attribute.put("attribute_id", attributeID);
                                                    attribute.put("value_id", Utils.fixRequestObjects(getAttributeValue(serviceAttributeID)));
                                                    attribute.put("cost", Utils.fixRequestObjects(getAttributeValueCost(serviceAttributeID)));
                                                    serviceAttributes.put(attribute);
                                                }
                                                break;
                                            case checkbox:
                                                attribute.put("attribute_id", attributeID);
                                                attribute.put("value_id", Utils.fixRequestObjects(getAttributeValue(serviceAttributeID)));
                                                attribute.put("cost", Utils.fixRequestObjects(getAttributeValueCost(serviceAttributeID)));
                                                serviceAttributes.put(attribute);
                                                break;
                                            case date:
                                                attribute.put("attribute_id", attributeID);
                                                attribute.put("value_id", Utils.fixRequestObjects(getAttributeValue(serviceAttributeID)));
                                                attribute.put("cost", Utils.fixRequestObjects(getAttributeValueCost(serviceAttributeID)));
                                                serviceAttributes.put(attribute);
                                                break;
                                            case time:
                                                attribute.put("attribute_id", attributeID);
                                                attribute.put("value_id", Utils.fixRequestObjects(getAttributeValue(serviceAttributeID)));
                                                attribute.put("cost", Utils.fixRequestObjects(getAttributeValueCost(serviceAttributeID)));
                                                serviceAttributes.put(attribute);
                                                break;
                                            case set:
                                            case multiselect:
                                                attribute.put("attribute_id", attributeID);
                                                String value = getAttributeValue(serviceAttributeID);
                                                JSONArray jsonArray = new JSONArray();
                                                if (value != null && !value.equalsIgnoreCase("")) {
                                                    try {
                                                        // The stored multiselect JSON becomes two parallel
                                                        // arrays: [{"value_id":"4","cost":"5"}] gives
                                                        // value_id [4] and cost ["5"]. A parse failure
                                                        // leaves both keys off, but the attribute is still
                                                        // added.
                                                        JSONArray jsonArr = new JSONArray(value);
                                                        JSONArray jsonArr2 = new JSONArray();
                                                        JSONArray jsonArr3 = new JSONArray();

                                                        for (int i = 0; i < jsonArr.length(); i++) {
                                                            JSONObject jsonObject = jsonArr.getJSONObject(i);

                                                            if (jsonObject != null) {
                                                                String value_id = jsonObject.getString("value_id");

                                                                if (value_id != null && !value_id.equalsIgnoreCase("")) {
                                                                    int listAttributeValueID = Integer.parseInt(value_id);
                                                                    jsonArr2.put(listAttributeValueID);
                                                                    jsonArr3.put(jsonObject.getString("cost"));
                                                                }
                                                            }
                                                        }
                                                        Log.i(TAG, "jsonArr" + jsonArr2.toString());

                                                        attribute.put("value_id", jsonArr2);
                                                        attribute.put("cost", jsonArr3);
                                                    } catch (Exception e) {
                                                        try {
                                                            FirebaseCrashlytics.getInstance().recordException(e);
                                                            e.printStackTrace();
                                                        } catch (Exception f) {
                                                            FirebaseCrashlytics.getInstance().recordException(f);
                                                            f.printStackTrace();

                                                        }

                                                    }
                                                } else {

                                                    attribute.put("value_id", jsonArray);
                                                    attribute.put("cost", jsonArray);
                                                }
                                                serviceAttributes.put(attribute);
                                                break;
                                            default:
                                                attribute.put("attribute_id", attributeID);
                                                attribute.put("value_id", Utils.fixRequestObjects(getAttributeValue(serviceAttributeID)));
                                                attribute.put("cost", Utils.fixRequestObjects(getAttributeValueCost(serviceAttributeID)));
                                                serviceAttributes.put(attribute);
                                                break;
                                        }
                                    }
                                }
                                service.put("attributes", serviceAttributes);
                                /////////////////////PRODUCTS/////////////
                                Collection<BookingServiceProducts> bookingServiceProducts = bookingService.getBookingServiceProducts();
                                JSONArray services_products_array = new JSONArray();
                                if (bookingServiceProducts != null && bookingServiceProducts.size() > 0) {
                                    for (BookingServiceProducts bookingServiceProducts1 : bookingServiceProducts) {
                                        JSONObject products = new JSONObject();
                                        // Custom products send their name. Catalogue products send
                                        // product id, ltr quantity, discount and discount type.
                                        // Both kinds then get subtotal, markup and cost.
                                        if (bookingServiceProducts1.getIs_custom() == 1) {
                                            products.put("product", bookingServiceProducts1.getProduct());
                                        } else if (bookingServiceProducts1.getIs_custom() == 0) {
                                            products.put("product_id", bookingServiceProducts1.getProductID());
                                            products.put("ltr", bookingServiceProducts1.getQuantity());
                                            products.put("discount", bookingServiceProducts1.getDiscount());
                                            products.put("discount_type", bookingServiceProducts1.getDiscountType());
                                        }
                                        products.put("sub_total", bookingServiceProducts1.getSubTotal());
                                        products.put("is_custom", bookingServiceProducts1.getIs_custom());
                                        products.put("markup", bookingServiceProducts1.getMarkup());
                                        products.put("markup_type", bookingServiceProducts1.getMarkup_type());
                                        products.put("product_cost", bookingServiceProducts1.getProductCost());
                                        // Per-product tax rate is sent only for product-only
                                        // services.
                                        if (bookingService.isFor_products()) {
                                            products.put("tax_rate_id", bookingServiceProducts1.getTax_rate_id());
                                            products.put("tax_rate", bookingServiceProducts1.getTax_rate_value());
                                        }
                                        services_products_array.put(products);
                                    }
                                }//end of Products collection
                                service.put("attributes", serviceAttributes);
                                service.put("products", services_products_array);
                                services.put(service);
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    FormBody.Builder builder = new FormBody.Builder();

                    // service_id and clone identify the edited or deleted service. is_free is true
                    // when no remaining service is chargeable, including when none remain.
                    builder.add("city_id", booking.getCityID() + "")
                            .add("total_discount", booking.getTotal_discount() + "")
                            .add("booking_id", booking.getId() + "")
                            .add("services", services.toString())
                            .add("service_id", bookingService.getServiceID() + "")
                            .add("clone", bookingService.getClone() + "")
                            .add("is_free", isFree + "");
                    // This blocking call runs on the worker thread. A null result is handled as
                    // offline or a server failure.
                    SaveBookingOFResponse saveBookingOFResponse = RequestWrapper.addEditDeleteBookingAndroid(builder);
                    if (MainApplication.sLastActivity != null)
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideRingProgress(deleting);
                                if (saveBookingOFResponse != null) {

                                    SaveBookingOFResponse.Result result = saveBookingOFResponse.getResult();

                                    if (saveBookingOFResponse.getIsSuccess() != null && saveBookingOFResponse.getIsSuccess()) {
                                        // The local delete happens only after the server has
                                        // confirmed it.
                                        if (deleting) {
                                            BookingService.delete(bookingService);
                                            BookingMultipleDaysNotMergedWithMainDate.deleteByServiceIdAndClone(booking.getId(), bookingService.getServiceID(), bookingService.getClone());
                                            booking.updateBooking();
                                        }
                                        // Bookings returned by the server replace the local copies
                                        // so totals match the server.
                                        if (result != null) {
                                            ArrayList<Booking> bookings = result.getBookings();
                                            if (bookings != null && bookings.size() > 0)
                                                Booking.saveBookings(bookings);
                                        }
                                        // for products
                                        if (saveBookingOFResponse.getService_products() != null && !saveBookingOFResponse.getService_products().isEmpty()) {
                                            // Each returned product is stored against its
                                            // contractor service with m_id
                                            // "<copy_id>-<service_id>", so copy 9 on service 3
                                            // gives "9-3".
                                            for (SaveBookingOFResponse.ServiceProductsSaveBooking srevicesProductsSaveBooking : saveBookingOFResponse.getService_products()) {
                                                if (srevicesProductsSaveBooking.getProducts() != null && !srevicesProductsSaveBooking.getProducts().isEmpty()) {
                                                    for (ServicesProducts servicesProducts : srevicesProductsSaveBooking.getProducts()) {
                                                        servicesProducts.setContractorServices(ContractorServices.getContractorServiceByServicesId(srevicesProductsSaveBooking.getService_id()));
                                                        servicesProducts.setM_id(servicesProducts.getCopy_id() + "-" + srevicesProductsSaveBooking.getService_id());
                                                        servicesProducts.setCopy_product_id(servicesProducts.getCopy_id());
                                                        servicesProducts.save();
                                                    }
                                                }
                                            }
                                        }
                                        // Closing the success dialog returns RESULT_OK with both
                                        // ids and finishes the screen.
                                        try {
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainApplication.sLastActivity);
                                            alertDialog.setTitle(getString(R.string.Success));
                                            alertDialog.setMessage(deleting ? Utils.fromHtml("<font color='#666666'>" + getString(R.string.service_deleted) + "</font>") : Utils.fromHtml("<font color='#666666'>" + getString(R.string.saved_booking) + "</font>"));
                                            alertDialog.setPositiveButton(getString(R.string.ok_), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    Intent intent = new Intent();
                                                    intent.putExtra("bookingId", booking.getId());
                                                    intent.putExtra("bookingServiceId", bookingServiceID);
                                                    setResult(RESULT_OK, intent);
                                                    finish();
                                                }
                                            });
                                            alertDialog.create().show();
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // On failure the returned bookings are still saved, and
                                        // the messages are listed as "-key:value" lines. Without a
                                        // message object no dialog appears and the screen stays
                                        // open.
                                        if (result != null) {
                                            ArrayList<Booking> bookings = result.getBookings();
                                            if (bookings != null && bookings.size() > 0)
                                                Booking.saveBookings(bookings);
                                        }
                                        if (saveBookingOFResponse.getMsgObject() != null) {
                                            StringBuilder errorMsg = new StringBuilder();
                                            JSONObject msgObject = saveBookingOFResponse.getMsgObject();
                                            Iterator<String> keys = msgObject.keys();
                                            Object value = null;
                                            try {
                                                while (keys.hasNext()) {
                                                    String key = keys.next();
                                                    value = msgObject.getString(key);
                                                    errorMsg.append("-").append(key).append(":").append(value).append("\n");
                                                }

                                            } catch (Exception e) {
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                e.printStackTrace();
                                            }

                                            try {
                                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainApplication.sLastActivity);

                                                alertDialog.setTitle(getString(R.string.Unsuccessful));
                                                alertDialog.setMessage(errorMsg);
                                                alertDialog.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();

                                                    }
                                                });
                                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        Intent intent = new Intent();
                                                        intent.putExtra("bookingId", booking.getId());
                                                        intent.putExtra("bookingServiceId", bookingServiceID);
                                                        setResult(RESULT_OK, intent);
                                                        finish();
                                                    }
                                                });

                                                alertDialog.create().show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    }
                                } else {//response null
                                    // With no response, the local cleanup call runs first. The
                                    // offline notice then finishes the screen when dismissed, and
                                    // a server-error message is also shown.
                                    BookingService.deleteServicesByFlagAndBookingID(booking.getId());
                                    try {
                                        AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(MainApplication.sLastActivity);
                                        alertDialog2.setTitle(getString(R.string.Offline_mode_title));
                                        alertDialog2.setMessage(Utils.fromHtml("<font color='#666666'>" + getString(R.string.Offline_mode) + "</font>"));
                                        alertDialog2.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                            }
                                        });
                                        alertDialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                Intent intent = new Intent();
                                                intent.putExtra("bookingId", booking.getId());
                                                intent.putExtra("bookingServiceId", bookingServiceID);
                                                setResult(RESULT_OK, intent);
                                                finish();
                                            }
                                        });
                                        alertDialog2.create().show();
                                        MsgWrapper.MsgWrongFromServer();
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                }
            }).start();
        } else {
            // Without a stored booking id nothing is sent, and a server-error message is shown.
            MsgWrapper.MsgWrongFromServer();
        }
    }

    /*Add Extra Info icon to the end of the textView */
    private void setTextWithExtraInfoImage(final ContractorAttribute contractorAttribute, TextView textView, String defaultText) {
        try {
            Drawable img = ContextCompat.getDrawable(MainApplication.sLastActivity, R.drawable.ic_info_blue_24dp);
            if (img != null) {
                img.setBounds(0, 0, Utils.dp2pxInt(15), Utils.dp2pxInt(15));
            }
            // For the label "Price" the length is 5, so the icon covers index 6 of the padded text
            // and one space remains on each side of it.
            int pos = defaultText.length();
            // span to hold the extra image  (textLength+1 , textLength+2 ) to place the image beside text
            SpannableString spanText = new SpannableString(defaultText + "    ");
            spanText.setSpan(new ImageSpan(img), pos + 1, pos + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(spanText);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //show dialog for extra info
                    try {
                        ExtraInfoDialog.getInstance(contractorAttribute).show(MainApplication.sLastActivity.getSupportFragmentManager(), "ExtraInfoDialog");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


}
