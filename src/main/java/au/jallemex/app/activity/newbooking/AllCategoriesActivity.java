/*
 * Shows the service categories a contractor can book for a new booking, driven by the address and
 * work type held in the shared Utils.newBooking object. onCreate reads the launch extras, wires
 * the views and calls getServicesCategories. That method runs the blocking request on a worker
 * thread and posts each UI change back to the main thread. The reply leads to one of four
 * outcomes: the apologies panel, a server-error dialog, a direct jump to AllServicesActivity, or
 * the category list with an "all services" header. Tapping the address bar lets the user change
 * the booking location, and every path that changes it ends in setAddressBar so the bar matches
 * Utils.newBooking.
 */
package au.jallemex.app.activity.newbooking;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.newbooking.CategoryListAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.CategoriesServicesResponse;
import au.jallemex.app.api.respone.CustomerProperities;
import au.jallemex.app.api.respone.CustomerProperitiesValues;
import au.jallemex.app.api.respone.GetCustomerProperties;
import au.jallemex.app.api.respone.newbooking.SearchCustomerResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.ContractorServicesCategories;
import au.jallemex.app.dialog.SelectCustomerPropertiesDialog;
import au.jallemex.app.dialog.newbooking.EditDeleteCustomerDialog;
import au.jallemex.app.entities.NewBooking;
import au.jallemex.app.interfaces.DialogAction;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;
import au.jallemex.customer.activity.ViewAreasAndRequestActivity;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import okhttp3.FormBody;

/**
 * Implements DialogAction so the server-error dialog's dismiss button can route to okLister and
 * close this screen.
 */
public class AllCategoriesActivity extends BaseActivity implements DialogAction {

    public static int EDIT_CUSTOMER_DIALOG_REQUEST_FROM_ALL_CATEGORIES = 240;
    /**
     * Launch flags that are passed on unchanged to AllServicesActivity; isBrowseService also picks
     * which apologies message is shown.
     */
    public int isAddEdit;
    public boolean isBrowseService;
    /**
     * Number of business addresses passed in by the caller; a value of exactly 1 makes the address
     * bar do nothing in the non-mobile case.
     */
    int addressSize = 0;
    /**
     * The adapter is built over this list, so it is cleared and refilled in place on the main
     * thread rather than replaced.
     */
    public ArrayList<ContractorServicesCategories> categoriesList = new ArrayList<>();
    private CategoryListAdapter categoryListAdapter;
    private RecyclerView rvCategoryList;
    private ViewGroup ll_loading;
    private ViewGroup ll_apologies;
    private TextView tv_apologies_msg;
    private TextView tv_view_area;
    private TextView tv_leave_request;
    private TextView tv_address_bar;
    private ShimmerFrameLayout shimmer_view_container;
    private ViewGroup ll_address;
    private ProgressBar pb_progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_categories);
        Utils.setHardwareAcceleratedON(getWindow());
        // When an extra is missing, its getter returns the supplied default, so the screen falls
        // back to 0, false and 0.
        if (getIntent() != null) {
            isAddEdit = getIntent().getIntExtra("isAddEdit", 0);
            isBrowseService = getIntent().getBooleanExtra("isBrowseService", false);
            addressSize = getIntent().getIntExtra("addressSize", 0);
        }

        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));

        rvCategoryList = findViewById(R.id.rv_category_list);
        ll_loading = findViewById(R.id.ll_loading);
        ll_apologies = findViewById(R.id.ll_apologies);
        tv_apologies_msg = findViewById(R.id.tv_apologies_msg);
        tv_view_area = findViewById(R.id.tv_view_area);
        tv_leave_request = findViewById(R.id.tv_leave_request);
        tv_leave_request.setVisibility(View.GONE);
        tv_address_bar = findViewById(R.id.tv_address_bar);
        shimmer_view_container = findViewById(R.id.shimmer_view_container);
        ll_address = findViewById(R.id.ll_address);
        pb_progress = findViewById(R.id.pb_progress);
        NavigationView navigationView = findViewById(R.id.nav_view);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // This screen uses a back arrow rather than the side menu, so the navigation view is
        // hidden and the drawer is locked closed so it cannot be swiped open.
        navigationView.setVisibility(View.GONE);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        ImageView iv_back = findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        // Must run after ll_address has been looked up, because it replaces that view's layout
        // params.
        marginStartAddress();
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Gives the RecyclerView an adapter over the still-empty list and a blank header before
        // any data arrives; getServicesCategories later swaps in a new adapter with the real
        // header.
        categoryListAdapter = new CategoryListAdapter(categoriesList, new ContractorServicesCategories(), this);
        rvCategoryList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rvCategoryList.setAdapter(categoryListAdapter);
        // Without a connection no request is made, so the list stays empty and only the
        // no-connection message is shown.
        if (MainApplication.isConnected) {
            getServicesCategories();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }

        // The branches are tested in order: a booking that selects a property address opens the
        // property picker, a mobile or fixed booking opens the customer editor, and anything else
        // opens the business-address picker.
        tv_address_bar.setOnClickListener(v -> {
            if (Utils.newBooking.isSelectPropertyAddress()) {
                // getCustomerProperties blocks on the network, so it runs on a new thread; every
                // view change inside is posted back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (MainApplication.isConnected) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pb_progress.setVisibility(View.VISIBLE);
                                }
                            });
                            // Fetches the properties of the customer held in Utils.response,
                            // passing the "contractor" role and the logged-in user's access token.
                            GetCustomerProperties getCustomerProperties = RequestWrapper.getCustomerProperties(
                                    "contractor",
                                    MainApplication.getLoginUser().getAccess_token(),
                                    Utils.response.getCustomerId(),
                                    0);

                            // If the reply is null, unsuccessful or has no properties, no dialog
                            // opens and only the progress bar is hidden further down.
                            if (getCustomerProperties != null && getCustomerProperties.isSuccess()) {
                                if (getCustomerProperties.getCustomerProperities() != null && !getCustomerProperties.getCustomerProperities().isEmpty()) {
                                    // ids of the property values already selected for this booking
                                    ArrayList<Integer> integerArrayList_id = new ArrayList<>();
                                    if (Utils.newBooking.getCustomerProperities() != null && !Utils.newBooking.getCustomerProperities().isEmpty()) {
                                        for (int p = 0; p < Utils.newBooking.getCustomerProperities().size(); p++) {
                                            if (Utils.newBooking.getCustomerProperities().get(p).getValues() != null && !Utils.newBooking.getCustomerProperities().get(p).getValues().isEmpty()) {
                                                for (int v = 0; v < Utils.newBooking.getCustomerProperities().get(p).getValues().size(); v++) {
                                                    integerArrayList_id.add(Utils.newBooking.getCustomerProperities().get(p).getValues().get(v).getCustomer_property_id());
                                                }
                                            }
                                        }
                                    }
                                    // Builds new CustomerProperities objects for the dialog
                                    // instead of handing it the response objects. A value is
                                    // pre-checked when its customer_property_id is among the ids
                                    // already on the booking. For example, with ids 5 and 9 on the
                                    // booking and a property whose values are 5 and 7, value 5
                                    // starts checked and value 7 does not.
                                    ArrayList<CustomerProperities> customerProperitiesArrayList = new ArrayList<>();
                                    if (getCustomerProperties.getCustomerProperities() != null && !getCustomerProperties.getCustomerProperities().isEmpty()) {
                                        for (int i = 0; i < getCustomerProperties.getCustomerProperities().size(); i++) {
                                            CustomerProperities customerProperities = new CustomerProperities();
                                            customerProperities.setProperty_name(getCustomerProperties.getCustomerProperities().get(i).getProperty_name());
                                            customerProperities.setProperty_id(getCustomerProperties.getCustomerProperities().get(i).getProperty_id());
                                            customerProperities.setValues(new ArrayList<>());
                                            if (getCustomerProperties.getCustomerProperities().get(i).getValues() != null && !getCustomerProperties.getCustomerProperities().get(i).getValues().isEmpty()) {
                                                for (int j = 0; j < getCustomerProperties.getCustomerProperities().get(i).getValues().size(); j++) {
                                                    CustomerProperitiesValues customerProperitiesValues = new CustomerProperitiesValues();
                                                    if (integerArrayList_id.contains(getCustomerProperties.getCustomerProperities().get(i).getValues().get(j).getCustomer_property_id())) {
                                                        customerProperitiesValues.setChecked(true);
                                                    } else {
                                                        customerProperitiesValues.setChecked(false);
                                                    }
                                                    customerProperitiesValues.setCustomer_property_id(getCustomerProperties.getCustomerProperities().get(i).getValues().get(j).getCustomer_property_id());
                                                    customerProperitiesValues.setCustomer_property_name(getCustomerProperties.getCustomerProperities().get(i).getValues().get(j).getCustomer_property_name());
                                                    // Extra details are copied only when they are
                                                    // non-blank; whitespace-only text is left as the new
                                                    // object's default.
                                                    if (getCustomerProperties.getCustomerProperities().get(i).getValues().get(j).getValue_extra_details() != null &&
                                                            !getCustomerProperties.getCustomerProperities().get(i).getValues().get(j).getValue_extra_details().trim().equalsIgnoreCase("")) {
                                                        customerProperitiesValues.setValue_extra_details(getCustomerProperties.getCustomerProperities().get(i).getValues().get(j).getValue_extra_details());
                                                    }
                                                    customerProperities.getValues().add(customerProperitiesValues);
                                                }
                                            }
                                            customerProperitiesArrayList.add(customerProperities);
                                        }
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // When the user saves in the dialog, onSuccess
                                                // re-renders the address bar. The booking-details
                                                // callbacks are left empty because this screen only
                                                // needs the save result.
                                                DialogFragment selectCustomerPropertiesDialog
                                                        = SelectCustomerPropertiesDialog.getInstance(true, 0,
                                                        Utils.response.getCustomerId(),
                                                        customerProperitiesArrayList,
                                                        new OnSaveCustomerProperties() {
                                                            @Override
                                                            public void onSuccess() {
                                                                setAddressBar();
                                                            }

                                                            @Override
                                                            public void onEditFromBookingDetails(int customerPropertyId, String customerPropertyName, int customerPropertyValueId, int bookingId) {
                                                            }

                                                            @Override
                                                            public void onSuccessFromBooking(Booking booking) {
                                                            }
                                                        });
                                                // The request can finish after the user has left, so
                                                // the dialog is not shown once the activity is
                                                // finishing.
                                                if (!isFinishing()) {
                                                    selectCustomerPropertiesDialog.show(getSupportFragmentManager(), "SelectCustomerPropertiesDialog");
                                                }

                                            } catch (Exception npe) {
                                                npe.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(npe);
                                            }
                                        }
                                    });
                                }
                            }
                            // Runs whether or not a dialog was shown, so the spinner started above
                            // is always hidden once a reply has been handled.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pb_progress.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    }
                }).start();

            } else if (Utils.newBooking.isMobileOrFixedSelected()) {
                Intent intent = new Intent(this, CreateCustomerActivity.class);
                intent.putExtra("isEdit", true);
                intent.putExtra("customer_id", Utils.response.getCustomerId());
                startActivityForResult(intent, EditDeleteCustomerDialog.EDIT_CUSTOMER_DIALOG_REQUEST);
            } else if (!Utils.newBooking.isMobileOrFixedSelected()) {
                // With exactly one business address there is nothing to pick, so the tap is
                // ignored. Otherwise the picker opens and this screen finishes, so the user does
                // not come back to a stale list.
                if (addressSize != 1) {
                    Intent intent = new Intent(this, SelectBusinessAddressActivity.class);
                    startActivity(intent);
                    finish();
                }
            } else {
                Intent intent = new Intent(this, CreateCustomerActivity.class);
                intent.putExtra("isEdit", true);
                intent.putExtra("customer_id", Utils.response.getCustomerId());
                startActivityForResult(intent, EditDeleteCustomerDialog.EDIT_CUSTOMER_DIALOG_REQUEST);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the customer editor is handled. A missing "customer" extra or
        // null data makes the first setter throw before anything is written, and the exception is
        // recorded, leaving the booking unchanged.
        if (resultCode == RESULT_OK && requestCode == EditDeleteCustomerDialog.EDIT_CUSTOMER_DIALOG_REQUEST) {
            try {
                SearchCustomerResponse.SearchCustomer customer = (SearchCustomerResponse.SearchCustomer) data.getSerializableExtra("customer");

                // Copies the edited customer's address, city id and coordinates onto the shared
                // booking, so later screens and the next category request use the new location.
                Utils.newBooking.setBookingUnitNumber(customer.getUnitLotNumber());
                Utils.newBooking.setBookingStreetNumber(customer.getStreetNumber());
                Utils.newBooking.setBookingStreetName(customer.getStreetAddress());
                Utils.newBooking.setBookingSubUrb(customer.getSuburb());
                Utils.newBooking.setBookingPostCode(customer.getPostcode());
                Utils.newBooking.setBookingState(customer.getState());
                Utils.newBooking.setBookingCity(customer.getCityName());
                Utils.newBooking.setBookingCityId(customer.getCityId());
                Utils.newBooking.setBookingLatitude(customer.getLat());
                Utils.newBooking.setBookingLongitude(customer.getLon());
                // Joins street number, street, state, city and postcode with spaces and skips null
                // parts; unit number and suburb are not included. For example "12", "King St",
                // "NSW", "Sydney", "2000" gives "12 King St NSW Sydney 2000".
                StringBuilder builder = new StringBuilder();
                if (customer.getStreetNumber() != null) {
                    builder.append(customer.getStreetNumber()).append(" ");
                }
                if (customer.getStreetAddress() != null) {
                    builder.append(customer.getStreetAddress()).append(" ");
                }
                if (customer.getState() != null) {
                    builder.append(customer.getState()).append(" ");
                }
                if (customer.getCityName() != null) {
                    builder.append(customer.getCityName()).append(" ");
                }
                if (customer.getPostcode() != null) {
                    builder.append(customer.getPostcode());
                }
                // setAddressBar shows a non-empty booking street in place of number plus street
                // name, so this combined text is what the bar shows next.
                Utils.newBooking.setBookingStreet(builder.toString());
                setAddressBar();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

    }

    /**
     * Replaces any layout params from XML with wrap-width, full-height RelativeLayout params that
     * have a 45dp start margin. Any relative rules set in the layout are therefore dropped.
     */
    private void marginStartAddress() {
        ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((RelativeLayout.LayoutParams) layoutParams).setMarginStart(Utils.dp2pxInt(45));
        ll_address.setLayoutParams(layoutParams);
    }
    /**
     * Shows the current address at once on the calling thread, then fetches categories on a worker
     * thread because RequestWrapper blocks. Each outcome leads to exactly one of: the apologies
     * panel, a server-error dialog, AllServicesActivity, or the filled list.
     */
    public void getServicesCategories() {
        setAddressBar();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // UI work is posted through MainApplication.sLastActivity; if that is null,
                    // the loading shimmer is simply not started.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ll_apologies.setVisibility(View.GONE);
                                    ll_loading.setVisibility(View.VISIBLE);
                                    rvCategoryList.setVisibility(View.GONE);
                                    shimmer_view_container.startShimmerAnimation();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    shimmer_view_container.useDefaults();
                                }
                            }
                        });
                    }
                    // Categories depend on a state and a city id, so a blank state or a city id of
                    // 0 goes straight to the apologies panel without a request.
                    if (Utils.newBooking.getBookingState() == null || Utils.newBooking.getBookingState().trim().isEmpty() || Utils.newBooking.getBookingCityId() == 0) {
                        apologiesDialog();
                    } else {
                        // The form carries the login token, device id, company id and the
                        // booking's location fields and work type. The values are read from
                        // Utils.newBooking at this moment, so location changes must be made before
                        // this runs.
                        FormBody.Builder formBuilder = new FormBody.Builder();
                        formBuilder.add("access_token", MainApplication.getLoginUser().getAccess_token());
                        formBuilder.add("deviceuid", Utils.getUDID(MainApplication.getContext()));
                        formBuilder.add("company_id", Constants.COMPANY_ID);
                        formBuilder.add("city_id", "" + Utils.newBooking.getBookingCityId());
                        formBuilder.add("state", "" + Utils.newBooking.getBookingState());
                        formBuilder.add("suburb", "" + Utils.newBooking.getBookingSubUrb());
                        formBuilder.add("postCode", "" + Utils.newBooking.getBookingPostCode());
                        formBuilder.add("work_type", "" + Utils.newBooking.getWork_type());

                        formBuilder.add("os", "android").add("s3", "1");
                        CategoriesServicesResponse contractorServicesCategoriesResponse = RequestWrapper.getServicesCategories(formBuilder, true);

                        // An error-typed reply means no service at this location and shows the
                        // apologies panel; a null reply falls through to the server-error dialog
                        // below.
                        if (contractorServicesCategoriesResponse != null && contractorServicesCategoriesResponse.getType() != null && contractorServicesCategoriesResponse.getType() == Utils.MessageType.error) {
                            apologiesDialog();
                        } else if (contractorServicesCategoriesResponse != null) {

                            final boolean isPropertyType;
                            isPropertyType = contractorServicesCategoriesResponse.isShow_property_type();

                            final boolean isUploadImage;
                            isUploadImage = contractorServicesCategoriesResponse.isUpload_image_forms();

                            final boolean isUploadImageMandatory;
                            isUploadImageMandatory = contractorServicesCategoriesResponse.isUploadImageMandatory();

                            final boolean isIncludeTex;
                            isIncludeTex = contractorServicesCategoriesResponse.isInclude_tax();

                            final boolean isShowFreeParking;
                            isShowFreeParking = contractorServicesCategoriesResponse.isShow_free_parking();

                            final String uploadText = contractorServicesCategoriesResponse.getUpload_text_note();

                            final boolean isShowCustomerForm = contractorServicesCategoriesResponse.isShow_customer_forms();

                            // The company flags from the reply are stored in shared preferences
                            // before the categories are examined, so they are saved even when the
                            // apologies panel follows.
                            SharedPreferenceConstant.setSharedPreferenceCompanyFlags(MainApplication.sLastActivity,
                                    isPropertyType, isUploadImage, isUploadImageMandatory, isIncludeTex, isShowFreeParking, uploadText, isShowCustomerForm);

                            // An empty list shows apologies, one or two entries skip straight to
                            // the services screen, and a longer list fills this screen.
                            if (contractorServicesCategoriesResponse.getCategories() != null && contractorServicesCategoriesResponse.getCategories().isEmpty()) {
                                apologiesDialog();
                            } else if (contractorServicesCategoriesResponse.getCategories() != null && contractorServicesCategoriesResponse.getCategories().size() <= 2) {
                                // first entry is the "all services" category; move it to the end and open the services screen directly
                                ContractorServicesCategories contractorServicesCategories = contractorServicesCategoriesResponse.getCategories().get(0);
                                contractorServicesCategories.setCategory_name(getString(R.string.all_services));
                                contractorServicesCategoriesResponse.getCategories().remove(0);
                                contractorServicesCategoriesResponse.getCategories().add(contractorServicesCategories);
                                Intent intent = new Intent(AllCategoriesActivity.this, AllServicesActivity.class);
                                intent.putExtra("isBrowseService", isBrowseService);
                                intent.putExtra("isAddEdit", isAddEdit);
                                intent.putExtra("categoryList", contractorServicesCategoriesResponse.getCategories());
                                intent.putExtra("selectedCategoryID", contractorServicesCategoriesResponse.getCategories().get(0).getCategory_id());
                                intent.putExtra("selectedPosition", 0);
                                // finish() removes this screen from the back stack, so Back from
                                // the services screen skips the category list.
                                startActivity(intent);
                                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                finish();
                            } else {
                                // For three or more entries, the first one becomes a separate
                                // header passed to the adapter and is taken out of the list. For
                                // example [All, A, B] gives the list [A, B] with All as the
                                // header.
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            setAddressBar();
                                            rvCategoryList.setVisibility(View.VISIBLE);
                                            ll_loading.setVisibility(View.GONE);
                                            ll_apologies.setVisibility(View.GONE);
                                            // The reply object is captured from the worker thread
                                            // but only read and copied into categoriesList here on
                                            // the main thread, so the adapter's list is never
                                            // changed off the main thread.
                                            ContractorServicesCategories contractorServicesCategories = contractorServicesCategoriesResponse.getCategories().get(0);
                                            contractorServicesCategories.setCategory_name(getString(R.string.all_services));
                                            categoriesList.clear();
                                            categoriesList.addAll(contractorServicesCategoriesResponse.getCategories());
                                            categoriesList.remove(0);
                                            categoryListAdapter = new CategoryListAdapter(categoriesList, contractorServicesCategories, AllCategoriesActivity.this);
                                            rvCategoryList.setAdapter(categoryListAdapter);
                                            shimmer_view_container.useDefaults();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                            }
                        } else {
                            // A null reply shows a dialog that cannot be cancelled; its only
                            // button calls okLister, which closes this screen.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(AllCategoriesActivity.this);
                                        alertDialog.setTitle(getString(R.string.Error));
                                        alertDialog.setMessage(getString(R.string.Server_error));
                                        alertDialog.setPositiveButton(MainApplication.sLastActivity.getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                okLister();
                                            }
                                        });
                                        alertDialog.setCancelable(false);
                                        AlertDialog alert = alertDialog.create();
                                        // The request can outlive the activity, so the alert is
                                        // skipped once the activity is finishing.
                                        if (!isFinishing()) {
                                            alert.show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }).start();
    }

    /**
     * Despite its name, this shows an inline panel in place of the list and loading views. It also
     * binds the two links that send the user to ViewAreasAndRequestActivity.
     */
    private void apologiesDialog() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ll_apologies.setVisibility(View.VISIBLE);
                        ll_loading.setVisibility(View.GONE);
                        rvCategoryList.setVisibility(View.GONE);
                        shimmer_view_container.useDefaults();
                        // Browsing users get a message about their location; booking users get the
                        // general one.
                        if (isBrowseService) {
                            tv_apologies_msg.setText(R.string.apologies_msg_you_location);
                        } else {
                            tv_apologies_msg.setText(R.string.apologies_msg);
                        }
                        tv_view_area.setText(R.string.view_area_small);
                        // Opens the operational-area page. Utils.resetBooking is called before
                        // leaving, so the shared booking state is not carried into that screen.
                        tv_view_area.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (MainApplication.isConnected) {
                                    Intent webViewIntent = new Intent(AllCategoriesActivity.this,
                                            ViewAreasAndRequestActivity.class);
                                    webViewIntent.putExtra("url", "operational area");
                                    webViewIntent.putExtra("fromContractor", true);
                                    Utils.resetBooking();
                                    startActivity(webViewIntent);
                                } else {
                                    MsgWrapper.MsgNoInternetConnection();
                                }
                            }
                        });
                        // Same as the area link but without extras, so ViewAreasAndRequestActivity
                        // opens with its default content; the booking is reset the same way.
                        tv_leave_request.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (MainApplication.isConnected) {
                                    Intent webViewIntent = new Intent(AllCategoriesActivity.this,
                                            ViewAreasAndRequestActivity.class);
                                    Utils.resetBooking();
                                    startActivity(webViewIntent);
                                } else {
                                    MsgWrapper.MsgNoInternetConnection();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    /**
     * Renders the booking location into the address bar and is called again after every location
     * change. Any exception is only printed, leaving the previous text in place.
     */
    public void setAddressBar() {
        try {

            // Virtual bookings have no physical address, so a fixed label is shown instead.
            if(Utils.newBooking.getWork_type() != null && Utils.newBooking.getWork_type() == NewBooking.WorkType.virtual){
                tv_address_bar.setText(R.string.virtual_meeting);
            } else {
                // Concatenating a null part gives the text "null", so number null and name "King
                // St" produce "null King St". A non-empty booking street takes priority over this
                // pair.
                String street = Utils.newBooking.getBookingStreetNumber() + " " + Utils.newBooking.getBookingStreetName();
                street = Utils.newBooking.getBookingStreet() != null && !Utils.newBooking.getBookingStreet().equalsIgnoreCase("") ? Utils.newBooking.getBookingStreet() : street;

                // Strips those "null" pieces, so the example above becomes " King St" and a wholly
                // empty address becomes blank.
                street = street.replace("null", "");

                // A blank result shows the current-location label; anything else is passed through
                // Utils.decodeRequestObjects before display.
                if (street == null || street.trim().equalsIgnoreCase("")) {
                    tv_address_bar.setText(R.string.current_location);
                } else {
                    tv_address_bar.setText(Utils.decodeRequestObjects(street));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * DialogAction callback used by the server-error dialog's dismiss button; it simply closes the
     * screen.
     */
    @Override
    public void okLister() {
        finish();
    }
}
