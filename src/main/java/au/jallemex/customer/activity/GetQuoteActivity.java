package au.jallemex.customer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.Utils.ActivityBridge;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.CategoriesServicesResponse;
import au.jallemex.app.api.respone.ServicesDetailsResponse;
import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.api.respone.newbooking.NewBookingResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.app.db.table.ServicesTaxRate;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.customer.adapter.AttributeServiceAdapter;
import au.jallemex.customer.customeviewpager.UltraViewPager;
import au.jallemex.customer.dialog.ReturningOrNewCustomerDialog;
import au.jallemex.customer.fragment.AttributeEstimateFragment;
import au.jallemex.customer.fragment.NewAttributeFragment;
import au.jallemex.customer.interfaces.GetPriceValues;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetQuoteActivity extends CustomerBaseActivity implements ViewPager.OnPageChangeListener {

    LinearLayout ll_back;
    ImageView iv_image;
    /**
     * Totals on the estimate page, the Save and Book now buttons, the service title, and tv_price,
     * the running price under the pager, which is written only through setPrice and the price
     * progress helpers.
     */
    public TextView tv_sub_total, tv_GST, tv_gst_label, tv_estimate_total, tv_save, tv_book_now, tv_title, tv_price;
    /**
     * GST and subtotal are written on the executor thread by a successful price answer, just
     * before its callback runs, and showQuotePrice's callback formats them for the estimate
     * totals.
     */
    public double GST, subtotal, total;
    public FloatingActionButton fb_next, fb_prev;
    /**
     * The pager's page list: one entry per attribute page, in the order the attribute builders
     * return them, followed by the string "estimate" as the last page; the adapter is built over
     * this list.
     */
    public List<Serializable> pages = new ArrayList<>();
    /**
     * pg_bar_pages is the page progress bar with a maximum of 100, pb_loading_booking shows during
     * the edit-booking load, and the other three stand in for the price text, Book now and Save
     * while their requests run.
     */
    public ProgressBar pg_bar_pages, pb_loading_booking, pb_price, pb_book_now, pb_save;
    private AttributeServiceAdapter adapter;
    /**
     * Read once from the CUSTOMER_SETTING preferences in onCreate and used to format prices and
     * the tax label.
     */
    public String currency_symbol, vatName;
    public float vatValue;
    public boolean include_tax;
    public UltraViewPager view_pager;
    RelativeLayout rl_quote_price;
    ViewGroup rl_toolbar_details, rl_book_now;
    /**
     * Set only when the launch intent carries no bridge bundle; it supplies booking_id, the
     * booking id sent with price requests when it is above 0, and the services rebuilt by
     * setServicesToNewObject.
     */
    public Booking booking;
    /**
     * The service being quoted. It starts as a new object on the add paths or comes from the
     * bundle on the edit paths, and is replaced by the stored object when an unfinished quote is
     * resumed or by the rebuilt service in the edit-booking load, so code holding the old
     * reference no longer sees the quoted service.
     */
    public NewBookingServices bookingService;

    /**
     * Last priced subtotal: the server's total plus the subtotals of any products on the service;
     * written on the executor thread and formatted for the price label.
     */
    double sub_total;
    /**
     * Editable attributes sent for pricing and saving. Next, back and cost updates refill it from
     * serviceAttributeHashMap, so the map holds the current values and this list follows them in
     * the map's iteration order rather than page order.
     */
    public List<ContractorAttribute> attributesForSaving = new ArrayList<>();
    /**
     * Hidden, customer-hidden and special attributes (discount, discount type, description, and on
     * some paths quantity or extra charge) that get no page but are still sent with the service;
     * the editable ones are appended to it before a booking.
     */
    public List<ContractorAttribute> attributesListFinal = new ArrayList<>();
    /**
     * Handed to the service each time it is saved or booked.
     */
    public ArrayList<Integer> showInEstimateAttributeIds = new ArrayList<>();
    /**
     * Editable attributes keyed by attribute id. Two attributes with the same id keep only the
     * later one. The attribute builders clear and refill it from the saved attribute list before
     * they check definitions against it, so that order must be kept.
     */
    public HashMap<Integer, ContractorAttribute> serviceAttributeHashMap = new HashMap<>();
    /**
     * position is the current page index. isAddEdit picks the flow: 0 adds a new service, 1 and 4
     * edit a service already in the shared list, 2 edits a saved booking loaded from the server,
     * and 3 builds no pages in onCreate and is handled only by bookNow. editAddNewService 3 takes
     * the add path whatever isAddEdit holds. serviceIndex is the list slot an edit replaces, and
     * bookingServiceId picks the booking service to edit in flow 2.
     */
    public int position = 0, isAddEdit, editAddNewService, serviceIndex, bookingServiceId;
    /**
     * Next moves on only while isPriceFinishedCalculated is true; otherwise Next asks for a price
     * and showCostOnInputTextCase sets it back to true when the answer arrives.
     */
    public boolean isEditFromEstimateFragment = false, isPriceFinishedCalculated = true;
    /**
     * booking_id stays empty unless a booking came with the intent; tempTotalPrice keeps the last
     * formatted total, or empty when the answer had none.
     */
    public String booking_id = "", tempTotalPrice = "";
    ContractorServices service;
    /**
     * Set to true by the thread in getServicesCategories once a non-empty category list arrives.
     */
    boolean isServicesCategoriesReturned = false;
    /**
     * Only its size is read here: it counts the attribute pages, so the progress bar share and the
     * Next limit both depend on it.
     */
    public HashMap<String, ArrayList<ContractorAttribute>> groupAttributesListHashMap = new HashMap<>();

    /**
     * A pool of one thread, so price requests and the edit-booking load run strictly in the order
     * they were handed over and never overlap.
     */
    ExecutorService executor;
    /**
     * Holds the edit-booking load. It is handed to the executor with submit, which calls its run
     * method on the pool thread, so it waits behind any price request already queued.
     */
    Thread editBookingThread;


    /**
     * Sets up the views, reads the launch extras and settings, builds the pages for the chosen
     * flow and wires the arrows; the price label starts at the service's minimum price.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_get_quote);
        ll_back = findViewById(R.id.ll_back);
        rl_quote_price = findViewById(R.id.rl_quote_price);
        tv_sub_total = findViewById(R.id.tv_sub_total);
        tv_GST = findViewById(R.id.tv_GST);
        tv_gst_label = findViewById(R.id.tv_gst_label);
        tv_estimate_total = findViewById(R.id.tv_estimate_total);
        tv_save = findViewById(R.id.tv_save);
        tv_book_now = findViewById(R.id.tv_book_now);
        rl_book_now = findViewById(R.id.rl_book_now);
        tv_price = findViewById(R.id.tv_price);
        tv_title = findViewById(R.id.tv_title);
        iv_image = findViewById(R.id.iv_image);
        fb_next = findViewById(R.id.fb_next);
        fb_prev = findViewById(R.id.fb_prev);
        pg_bar_pages = findViewById(R.id.pg_bar_pages);
        view_pager = findViewById(R.id.view_pager);
        rl_toolbar_details = findViewById(R.id.rl_toolbar_details);
        pb_loading_booking = findViewById(R.id.pb_loading_booking);
        pb_price = findViewById(R.id.pb_price);
        pb_book_now = findViewById(R.id.pb_book_now);
        pb_save = findViewById(R.id.pb_save);
        // With one thread a later price request can never finish before an earlier one, so the
        // shared totals are written in request order.
        executor =  Executors.newFixedThreadPool(1);

        Intent intent = getIntent();
        if (intent != null) {
            try {
                ActivityBridge bridge = new ActivityBridge(this);
                // The bridge returns a bundle when the caller passed data through it; a null
                // bundle means the caller used plain intent extras instead.
                Bundle bundle = bridge.getData(getIntent());
                if (bundle != null) {
                    // The bundle path carries the service definition for adding and the existing
                    // booking service for editing, never a booking, so booking_id stays empty
                    // there.
                    service = bundle.getParcelable("service");
                    isAddEdit = bundle.getInt("isAddEdit", 0);
                    editAddNewService = bundle.getInt("editAddNewService", 0);
                    bookingService = bundle.getParcelable("bookingService");
                    serviceIndex = bundle.getInt("serviceIndex", 0);
                } else {
                    // The plain-extras path carries a whole booking and the id of the booking
                    // service within it, which is what the edit-booking flow needs.
                    booking = getIntent().getParcelableExtra("booking");
                    isAddEdit = getIntent().getIntExtra("isAddEdit", 0);
                    editAddNewService = getIntent().getIntExtra("editAddNewService", 0);
                    serviceIndex = getIntent().getIntExtra("serviceIndex", 0);
                    bookingServiceId = getIntent().getIntExtra("bookingServiceId", 0);
                }
                if (booking != null)
                    booking_id = String.valueOf(booking.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        CustomerUtils.setHardwareAcceleratedON(getWindow());

        // Missing keys give an empty currency symbol and VAT name, a VAT rate of 0 and prices that
        // exclude tax.
        SharedPreferences pref_setting = getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        currency_symbol = pref_setting.getString("currency_symbol", "");
        vatName = pref_setting.getString("vat_name", "");
        vatValue = pref_setting.getFloat("vat_value", 0);
        include_tax = pref_setting.getBoolean("include_tax", false);

        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // From Lollipop on, the toolbar details get a 24dp top margin, turned into pixels by the
        // screen density; at a density of 3 that is 72 pixels. Older versions get no margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            CustomerUtils.setMarginTop((ViewGroup.MarginLayoutParams) rl_toolbar_details.getLayoutParams(), margin);
        } else {
            CustomerUtils.setMarginTop((ViewGroup.MarginLayoutParams) rl_toolbar_details.getLayoutParams(), 0);
        }

        // editAddNewService 3 is handled exactly like flow 0, whatever isAddEdit holds.
        if (editAddNewService == 3) {
            bookingService = new NewBookingServices();
            // This call may swap bookingService for a resumed unfinished quote, so the adapter
            // below must be built after it to receive the object actually being quoted.
            List<ContractorAttribute> attributes = getContractorAttributesIFAdd();

            pages.addAll(attributes);
            // The "estimate" entry always goes last, so the estimate page follows every attribute
            // page.
            pages.add("estimate");
            adapter = new AttributeServiceAdapter(getSupportFragmentManager(), this, pages, bookingService);
            setPagerAdapter();

        } else {
            // Values of isAddEdit other than 0, 1, 2 and 4 build no pages and no adapter here.
            switch (isAddEdit) {
                case 0:
                    bookingService = new NewBookingServices();
                    List<ContractorAttribute> attributes = getContractorAttributesIFAdd();

                    pages.addAll(attributes);
                    pages.add("estimate");
                    adapter = new AttributeServiceAdapter(getSupportFragmentManager(), this, pages, bookingService);
                    setPagerAdapter();

                    break;
                case 1:
                case 4:
                    // In flows 1 and 4 bookingService came from the bridge bundle together with
                    // its saved attributes.
                    tv_title.setText(bookingService.getServiceName());
                    List<ContractorAttribute> attributes2 = getContractorAttributesIFEdit();

                    pages.addAll(attributes2);
                    pages.add("estimate");
                    adapter = new AttributeServiceAdapter(getSupportFragmentManager(), this, pages, bookingService);
                    setPagerAdapter();

                    break;
                case 2:
                    // Flow 2 has no service yet; setServicesToNewObject loads the booking's
                    // services on the executor and builds the pages and adapter later on the main
                    // thread.
                    setServicesToNewObject();
                    break;
            }
        }

        view_pager.setOnPageChangeListener(this);

        fb_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CustomerUtils.hideMyKeyboard(v);
                    // The first page has no previous one; the quote totals are hidden in every
                    // case, even when the pager does not move.
                    if (position != 0) {
                        view_pager.setCurrentItem(position - 1);
                    }
                    hideQuotePrice();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);

                    e.printStackTrace();
                }
            }
        });

        fb_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CustomerUtils.hideMyKeyboard(v);
                    // A typed size is stored when its field loses focus, so the page gives it up
                    // before Next reads the attributes.
                    view_pager.clearFocus();
                    // While a price is still pending Next does not move; it requests a price
                    // instead, and a tap after the answer arrives moves on.
                    if (isPriceFinishedCalculated) {
                        // Refilled from the map so the list holds the values just typed, including
                        // one stored when focus was cleared above.
                        attributesForSaving.clear();
                        attributesForSaving.addAll(serviceAttributeHashMap.values());
                        if (position != groupAttributesListHashMap.size() + 1) {
                            view_pager.setCurrentItem(position + 1);
                        }
                        // On the add paths the first Next puts the service into the shared list
                        // once and records its slot in UnfinishedQuote under its service id, so
                        // leaving and reopening the quote resumes it. With two services already in
                        // the list the new one lands at index 2 and its id maps to 2; later taps
                        // find the entry and add nothing.
                        if (isAddEdit == 0 || editAddNewService == 3) {
                            if (CustomerUtils.UnfinishedQuote.get(service.getService_id()) == null) {
                                bookingService.setServiceAttributeList(attributesForSaving);
                                int locationOfUnfinishedQuote = CustomerUtils.newBookingServicesList.size();
                                CustomerUtils.newBookingServicesList.add(bookingService);
                                CustomerUtils.UnfinishedQuote.put(service.getService_id(), locationOfUnfinishedQuote);
                            }
                        }
                    } else {
                        // The price uses the current attributesForSaving; the answer's attribute
                        // costs are applied on the main thread, which also frees Next to move on
                        // the following tap.
                        getPrice(bookingService, attributesForSaving, new GetPriceValues() {
                            @Override
                            public void getPriceValues(final CustomerAttributesPricesResponse priceValues) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showCostOnInputTextCase(priceValues);
                                    }
                                });
                            }
                        });
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);

                    e.printStackTrace();
                }

            }
        });

        // Initial state for page 0: no back arrow and the first step of the progress bar.
        showHidePrevArrows();
        setProgressBar(position);
        // In flow 2 bookingService is null at this point unless the bundle carried one, so the
        // label is left for the first price answer; otherwise it shows the minimum price with the
        // currency symbol.
        if (bookingService != null) {
            setPrice(CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision5.format(bookingService.getMinPrice()));
        }
    }

    /**
     * Attaches the adapter the caller has just built over pages; the maximum of 100 matches the
     * percentages setProgressBar computes. A failure is only logged and leaves the pager without
     * pages.
     */
    private void setPagerAdapter() {
        try {
            pg_bar_pages.setMax(100);
            view_pager.setAdapter(adapter);
            view_pager.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL);
            view_pager.setOffscreenPageLimit(0);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }

    /**
     * Builds the pages for a new quote and returns the visible attributes in definition order. It
     * first copies the service definition's fields into bookingService; if UnfinishedQuote holds
     * an entry for this service id, it swaps bookingService for the stored one and sorts its saved
     * attributes into attributesListFinal or into the editable map and attributesForSaving. It
     * then walks the definition's attributes, returning visible ones as pages and, on a fresh
     * quote only, adding hidden and special ones to attributesListFinal. Any exception ends that
     * work, is logged, and the attributes gathered so far are returned; the header image is loaded
     * afterwards in every case.
     */
    private List<ContractorAttribute> getContractorAttributesIFAdd() {
        List<ContractorAttribute> attributes = new ArrayList<>();
        try {
            // Adding shows a save-for-later label, while the edit paths show a plain save label.
            tv_save.setText(R.string.save_for_later);
            tv_title.setText(service.getContractor_service_name());
            bookingService.setCountable(service.isCountable());
            bookingService.setImagesPath(service.getImages());
            bookingService.setEstimate_hours(service.getEstimate_hours());
            bookingService.setServiceName(service.getContractor_service_name());
            bookingService.setServiceID(service.getService_id());
            bookingService.setMinPrice(service.getContractor_service_min_price());
            bookingService.setServicesObject(service);
            bookingService.setChargeBY(service.getCharge_by());
            bookingService.setQuantityImageCompressed(service.getQuantityImageCompressed());
            bookingService.setQuantityTitle(service.getQuantityTitle());
            bookingService.setQuantityDescription(service.getQuantityDescription());
            bookingService.setUnitLabel(service.getUnitLabel());
            bookingService.setCategoryID(service.getCategory_id());
            bookingService.setIs_free(service.getIs_free());
            bookingService.setAllow_recurring(service.isAllow_recurring());

            // A new tax rate object is filled from the definition's rate; a definition without a
            // rate throws here, which ends the attribute handling through the catch below.
            ServicesTaxRate servicesTaxRate = new ServicesTaxRate();
            servicesTaxRate.setTaxRateId(service.getTax_rate().getTaxRateId());
            servicesTaxRate.setTaxRateValue(service.getTax_rate().getTaxRateValue());
            servicesTaxRate.setName(service.getTax_rate().getName());
            bookingService.setTaxRate(servicesTaxRate);


            // A one-off service always prices a size of 1.
            if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                bookingService.setSize(1);
            }

            // The first image of the definition becomes the service image.
            if (service.getImages() != null && !service.getImages().isEmpty()) {
                bookingService.setServiceImage(service.getImages().get(0));
            }

            bookingService.setPrice_equation(service.getContractor_price_equasion());
            // The fresh service is given attributesForSaving itself as its attribute list.
            bookingService.setServiceAttributeList(attributesForSaving);

            // A non-null value is the index of this service's unfinished quote in the shared list.
            Integer locationOfUnfinishedQuote = CustomerUtils.UnfinishedQuote.get(service.getService_id());
            if (locationOfUnfinishedQuote != null) {
                // From here bookingService is the stored object, and the fields copied above stay
                // on the discarded new one.
                bookingService = CustomerUtils.newBookingServicesList.get(locationOfUnfinishedQuote);
                if (bookingService.getServiceAttributeList() != null) {
                    List<ContractorAttribute> temp = new ArrayList<>();
                    if (!bookingService.getServiceAttributeList().isEmpty()) {
                        for (ContractorAttribute attribute : bookingService.getServiceAttributeList()) {
                            // indexOf returns the first matching element's position, so the order
                            // follows the saved list.
                            int i = bookingService.getServiceAttributeList().indexOf(attribute);
                            attribute.setOrder(i);
                            // Deleted attributes are skipped entirely and end up in neither list.
                            if (!attribute.is_deleted()) {
                                // Deleted list values are dropped and the others keep their order.
                                if (attribute.getContractorAttributeListValue() != null && !attribute.getContractorAttributeListValue().isEmpty()) {
                                    ArrayList<ContractorAttributeListValue> tempContractorAttributeList = new ArrayList<>();
                                    for (ContractorAttributeListValue contractorAttributeListValue : attribute.getContractorAttributeListValue()) {
                                        if (!contractorAttributeListValue.is_deleted()) {
                                            tempContractorAttributeList.add(contractorAttributeListValue);
                                        }
                                    }
                                    attribute.setContractorAttributeListValue(tempContractorAttributeList);
                                }
                                // A hidden unit_price sets both unit labels from its default; a
                                // default of "hour" gives a price unit of "per hour" and a size
                                // unit of "hour".
                                if (attribute.is_hidden()) {
                                    attributesListFinal.add(attribute);
                                    if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("unit_price")) {
                                        bookingService.setPriceUnit("per " + attribute.getContractor_attribute_default_value());
                                        bookingService.setSizeUnit(attribute.getContractor_attribute_default_value());

                                    }
                                } else {
                                    // Customer-hidden attributes never get a page but may still
                                    // set the unit labels and the discount type.
                                    if (attribute.isIs_hidden_customer()) {
                                        if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("unit_price")) {
                                            bookingService.setPriceUnit("per " + attribute.getContractor_attribute_default_value());
                                            bookingService.setSizeUnit(attribute.getContractor_attribute_default_value());

                                        }
                                        if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.service_discount_type_variable_name))) {
                                            if (attribute.getContractorAttributeListValue() != null && !attribute.getContractorAttributeListValue().isEmpty()) {
                                                for (ContractorAttributeListValue contractorAttributeListValue : attribute.getContractorAttributeListValue()) {
                                                    // The discount type default holds a value id; an
                                                    // empty or non-numeric default matches no value.
                                                    if (!contractorAttributeListValue.is_deleted() && String.valueOf(contractorAttributeListValue.getAttribute_value_id()).equals(attribute.getContractor_attribute_default_value())) {
                                                        // The first matching value sets the discount type
                                                        // text and id; with no match both keep their earlier
                                                        // values.
                                                        bookingService.setDiscount_type(contractorAttributeListValue.getAttribute_value());
                                                        bookingService.setDiscount_id(contractorAttributeListValue.getAttribute_value_id());
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        attributesListFinal.add(attribute);
                                    } else {
                                        // Visible attributes are sorted by type, and text inputs
                                        // also by variable name, into the hidden list or the
                                        // editable list.
                                        switch (attribute.getContractor_attribute_type()) {
                                            case text_input:
                                                // The discount is reset to 0 and then parsed from
                                                // the default; a default such as "10%" makes
                                                // parseDouble throw, which ends the attribute
                                                // handling through the catch.
                                                if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.service_discount_variable_name))) {

                                                    bookingService.setDiscount(0);
                                                    bookingService.setDiscount_variable_name(attribute.getContractor_attribute_variable_name());
                                                    if (attribute.getContractor_attribute_default_value() != null && !attribute.getContractor_attribute_default_value().equals("")) {
                                                        double price = Double.parseDouble(attribute.getContractor_attribute_default_value());
                                                        bookingService.setDiscount(price);
                                                    }
                                                    attributesListFinal.add(attribute);

                                                } else if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("price")) {
                                                    bookingService.setPrice_variable_name(attribute.getContractor_attribute_variable_name());
                                                    bookingService.setPrice(0);
                                                    String stringPrice = attribute.getContractor_attribute_default_value();
                                                    if (stringPrice != null && !stringPrice.isEmpty()) {
                                                        double price = CustomerUtils.tokenizeNumber(stringPrice);
                                                        bookingService.setPrice(price);
                                                    }
                                                } else if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("quantity")) {
                                                    if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                                        attribute.setContractor_attribute_default_value("1");
                                                        ArrayList<ServiceRates> serviceRates = (ArrayList<ServiceRates>) bookingService.getServicesObject().getServiceRates();
                                                        if (serviceRates == null || serviceRates.isEmpty()) {
                                                            attributesListFinal.add(attribute);
                                                        } else {
                                                            temp.add(attribute);
                                                        }
                                                    } else {
                                                        temp.add(attribute);
                                                    }

                                                } else if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.extra_charge_variable_name))) {

                                                    // A free service drops the extra charge attribute;
                                                    // otherwise its default becomes the default extra
                                                    // charge and it stays editable.
                                                    if (!bookingService.getIs_free()) {
                                                        String temp2 = attribute.getContractor_attribute_default_value();
                                                        if (temp2 != null && !temp2.isEmpty()) {
                                                            double price = Utils.tokenizeNumber(temp2);
                                                            bookingService.setDefaultExtraCharge(price);
                                                        }
                                                        temp.add(attribute);
                                                    }

                                                } else {
                                                    temp.add(attribute);
                                                }
                                                break;
                                            case dropdown:
                                                if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.service_discount_type_variable_name))) {
                                                    if (attribute.getContractorAttributeListValue() != null && !attribute.getContractorAttributeListValue().isEmpty()) {
                                                        for (ContractorAttributeListValue contractorAttributeListValue : attribute.getContractorAttributeListValue()) {
                                                            if (!contractorAttributeListValue.is_deleted() && String.valueOf(contractorAttributeListValue.getAttribute_value_id()).equals(attribute.getContractor_attribute_default_value())) {
                                                                bookingService.setDiscount_type(contractorAttributeListValue.getAttribute_value());
                                                                bookingService.setDiscount_id(contractorAttributeListValue.getAttribute_value_id());
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    attributesListFinal.add(attribute);
                                                } else {
                                                    temp.add(attribute);
                                                }
                                                break;
                                            // Any default other than "1", compared ignoring case,
                                            // becomes "0", so "true" reads as unchecked; a null
                                            // default stays null.
                                            case checkbox:
                                                if (attribute.getContractor_attribute_default_value() != null && !attribute.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
                                                    attribute.setContractor_attribute_default_value("0");
                                                }
                                                temp.add(attribute);
                                                break;
                                            // A long text named Description is kept hidden. Other
                                            // long text attributes are also returned as pages
                                            // here, which is why the definition pass below skips
                                            // long text already in the map.
                                            case long_text:
                                                if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("Description")) {
                                                    attributesListFinal.add(attribute);
                                                } else {
                                                    temp.add(attribute);
                                                    attributes.add(attribute);
                                                }

                                                break;
                                            default:
                                                temp.add(attribute);
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The editable map and attributesForSaving are rebuilt from the sorted saved
                    // attributes; a later attribute with the same id replaces an earlier one in
                    // the map.
                    serviceAttributeHashMap.clear();
                    for (ContractorAttribute attribute : temp) {
                        serviceAttributeHashMap.put(attribute.getAttribute_id(), attribute);
                    }
                    attributesForSaving.clear();
                    attributesForSaving.addAll(temp);
                }


            }
            // Second pass, over the definition's attributes, producing the pages.
            if (service.getContractor_attribute() != null && !service.getContractor_attribute().isEmpty()) {

                int i = 0;
                for (ContractorAttribute attribute : service.getContractor_attribute()) {
                    // The order counts every definition, deleted ones included, because the
                    // counter moves before the deleted check; after one deleted attribute the
                    // third one gets order 2.
                    attribute.setOrder(i);
                    i++;
                    if (attribute.is_deleted()) {
                        continue;
                    }
                    if (attribute.getContractorAttributeListValue() != null && !attribute.getContractorAttributeListValue().isEmpty()) {
                        ArrayList<ContractorAttributeListValue> tempContractorAttributeList = new ArrayList<>();
                        for (ContractorAttributeListValue contractorAttributeListValue : attribute.getContractorAttributeListValue()) {
                            if (!contractorAttributeListValue.is_deleted()) {
                                tempContractorAttributeList.add(contractorAttributeListValue);
                            }
                        }
                        attribute.setContractorAttributeListValue(tempContractorAttributeList);
                    }
                    // When a quote is resumed, hidden and special attributes were already restored
                    // from the saved list above, so they are added to attributesListFinal only on
                    // a fresh quote.
                    if (attribute.is_hidden()) {
                        if (locationOfUnfinishedQuote == null) {
                            attributesListFinal.add(attribute);
                            if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("unit_price")) {
                                bookingService.setPriceUnit("per " + attribute.getContractor_attribute_default_value());
                                bookingService.setSizeUnit(attribute.getContractor_attribute_default_value());
                            }
                        }
                    } else {
                        if (attribute.isIs_hidden_customer()) {
                            if (locationOfUnfinishedQuote == null) {

                                if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("unit_price")) {
                                    bookingService.setPriceUnit("per " + attribute.getContractor_attribute_default_value());
                                    bookingService.setSizeUnit(attribute.getContractor_attribute_default_value());

                                }
                                if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.service_discount_type_variable_name))) {
                                    if (attribute.getContractorAttributeListValue() != null && !attribute.getContractorAttributeListValue().isEmpty()) {
                                        for (ContractorAttributeListValue contractorAttributeListValue : attribute.getContractorAttributeListValue()) {
                                            if (!contractorAttributeListValue.is_deleted() && String.valueOf(contractorAttributeListValue.getAttribute_value_id()).equals(attribute.getContractor_attribute_default_value())) {
                                                bookingService.setDiscount_type(contractorAttributeListValue.getAttribute_value());
                                                bookingService.setDiscount_id(contractorAttributeListValue.getAttribute_value_id());
                                                break;
                                            }
                                        }
                                    }
                                }
                                attributesListFinal.add(attribute);
                            }
                        } else {
                            switch (attribute.getContractor_attribute_type()) {
                                case text_input:
                                    if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.service_discount_variable_name))) {
                                        if (locationOfUnfinishedQuote == null) {
                                            bookingService.setDiscount(0);
                                            bookingService.setDiscount_variable_name(attribute.getContractor_attribute_variable_name());
                                            if (attribute.getContractor_attribute_default_value() != null && !attribute.getContractor_attribute_default_value().equals("")) {
                                                double price = Double.parseDouble(attribute.getContractor_attribute_default_value());
                                                bookingService.setDiscount(price);
                                            }
                                            attributesListFinal.add(attribute);
                                        }
                                    } else if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("price")) {
                                        if (locationOfUnfinishedQuote == null) {
                                            bookingService.setPrice_variable_name(attribute.getContractor_attribute_variable_name());
                                            bookingService.setPrice(0);
                                            String stringPrice = attribute.getContractor_attribute_default_value();
                                            if (stringPrice != null && !stringPrice.isEmpty()) {
                                                double price = CustomerUtils.tokenizeNumber(stringPrice);
                                                bookingService.setPrice(price);
                                            }
                                        }

                                    } else if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("quantity")) {
                                        // Quantity pages follow the same rule as above: a one-off
                                        // service shows it only when it has rates.
                                        if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                            attribute.setContractor_attribute_default_value("1");
                                            ArrayList<ServiceRates> serviceRates = (ArrayList<ServiceRates>) bookingService.getServicesObject().getServiceRates();
                                            if (serviceRates == null || serviceRates.isEmpty()) {
                                                if (locationOfUnfinishedQuote == null) {
                                                    attributesListFinal.add(attribute);
                                                }
                                            } else {
                                                attributes.add(attribute);
                                            }
                                        } else {
                                            attributes.add(attribute);
                                        }
                                    } else if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.extra_charge_variable_name))) {

                                        // Unlike a resumed quote, a fresh quote keeps the extra
                                        // charge with the hidden attributes rather than as a page.
                                        if (!bookingService.getIs_free()) {
                                            String temp2 = attribute.getContractor_attribute_default_value();
                                            if (temp2 != null && !temp2.isEmpty()) {
                                                double price = Utils.tokenizeNumber(temp2);
                                                bookingService.setDefaultExtraCharge(price);
                                            }
                                            if (locationOfUnfinishedQuote == null) {
                                                attributesListFinal.add(attribute);
                                            }
                                        }
                                    } else {
                                        attributes.add(attribute);
                                    }

                                    break;
                                case dropdown:
                                    // The discount type comes from the definition's default here,
                                    // and the attribute gets no page.
                                    if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.service_discount_type_variable_name))) {
                                        if (attribute.getContractorAttributeListValue() != null && !attribute.getContractorAttributeListValue().isEmpty()) {
                                            for (ContractorAttributeListValue contractorAttributeListValue : attribute.getContractorAttributeListValue()) {
                                                if (!contractorAttributeListValue.is_deleted() && String.valueOf(contractorAttributeListValue.getAttribute_value_id()).equals(attribute.getContractor_attribute_default_value())) {
                                                    bookingService.setDiscount_type(contractorAttributeListValue.getAttribute_value());
                                                    bookingService.setDiscount_id(contractorAttributeListValue.getAttribute_value_id());
                                                    break;
                                                }
                                            }
                                        }
                                        if (locationOfUnfinishedQuote == null) {
                                            attributesListFinal.add(attribute);
                                        }

                                    } else {
                                        attributes.add(attribute);
                                    }
                                    break;
                                case checkbox:
                                    if (attribute.getContractor_attribute_default_value() != null && !attribute.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
                                        attribute.setContractor_attribute_default_value("0");
                                    }
                                    attributes.add(attribute);
                                    break;
                                case long_text:
                                    if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("Description")) {
                                        if (locationOfUnfinishedQuote == null) {
                                            attributesListFinal.add(attribute);
                                        }
                                    } else if (!serviceAttributeHashMap.containsKey(attribute.getAttribute_id())) {
                                        attributes.add(attribute);
                                    }
                                    break;
                                default:
                                    attributes.add(attribute);
                                    break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }

        // The header image uses the definition's first image and is loaded even when the attribute
        // handling above failed.
        try {
            if (service != null) {
                if (service.getImages() != null && !service.getImages().isEmpty()) {

                    List<String> images = service.getImages();
                    if (images != null && images.size() > 0) {
                        // The address is the server's protocol and site joined with the stored
                        // path; whitespace becomes %20, so "a b.jpg" is requested as "a%20b.jpg".
                        // The gradient shows while loading and on error.
                        String imagePath = RequestWrapper.PROTOCOL_PATH + RequestWrapper.SITE;
                        String tv_main_imagePath = Utils.getLink(imagePath, images.get(0));

                        String encodeImage = tv_main_imagePath.replaceAll("\\s", "%20");
                        Picasso.get()
                                .load(encodeImage)
                                .placeholder(R.drawable.gradient_primary_color)
                                .error(R.drawable.gradient_primary_color)
                                .into(iv_image);
                    } else {
                        Picasso.get()
                                .load(R.drawable.gradient_primary_color)
                                .placeholder(R.drawable.gradient_primary_color)
                                .error(R.drawable.gradient_primary_color)
                                .into(iv_image);
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
        return attributes;
    }

    /**
     * Builds the pages for editing a service already in the shared list and returns them in
     * definition order. The service's saved attributes are sorted much as for a resumed quote:
     * hidden, customer-hidden and special ones go to attributesListFinal, editable ones to
     * serviceAttributeHashMap and attributesForSaving. The pages are then taken from the service
     * definition, each visible attribute shown only when the map holds its id, except quantity,
     * which follows the charge rule alone. A service without a definition object yields no pages.
     */
    private List<ContractorAttribute> getContractorAttributesIFEdit() {

        List<ContractorAttribute> attributes = new ArrayList<>();
        try {
            // Edits show a plain save label.
            tv_save.setText(R.string.save);

            tv_title.setText(bookingService.getServiceName());

            if (bookingService.getServiceAttributeList() != null) {
                List<ContractorAttribute> temp = new ArrayList<>();
                if (!bookingService.getServiceAttributeList().isEmpty()) {
                    for (ContractorAttribute attribute : bookingService.getServiceAttributeList()) {
                        int i = bookingService.getServiceAttributeList().indexOf(attribute);
                        attribute.setOrder(i);
                        if (!attribute.is_deleted()) {
                            if (attribute.getContractorAttributeListValue() != null && !attribute.getContractorAttributeListValue().isEmpty()) {
                                ArrayList<ContractorAttributeListValue> tempContractorAttributeList = new ArrayList<>();
                                for (ContractorAttributeListValue contractorAttributeListValue : attribute.getContractorAttributeListValue()) {
                                    if (!contractorAttributeListValue.is_deleted()) {
                                        tempContractorAttributeList.add(contractorAttributeListValue);
                                    }
                                }
                                attribute.setContractorAttributeListValue(tempContractorAttributeList);
                            }
                            if (attribute.is_hidden()) {
                                attributesListFinal.add(attribute);
                                if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("unit_price")) {
                                    bookingService.setPriceUnit("per " + attribute.getContractor_attribute_default_value());
                                    bookingService.setSizeUnit(attribute.getContractor_attribute_default_value());
                                }
                            } else {
                                // Unlike the add path, customer-hidden attributes here only set
                                // the unit labels; the discount type is not read from them.
                                if (attribute.isIs_hidden_customer()) {
                                    attributesListFinal.add(attribute);
                                    if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("unit_price")) {
                                        bookingService.setPriceUnit("per " + attribute.getContractor_attribute_default_value());
                                        bookingService.setSizeUnit(attribute.getContractor_attribute_default_value());
                                    }
                                } else {
                                    switch (attribute.getContractor_attribute_type()) {
                                        case text_input:
                                            if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.service_discount_variable_name))) {
                                                bookingService.setDiscount(0);
                                                bookingService.setDiscount_variable_name(attribute.getContractor_attribute_variable_name());
                                                if (attribute.getContractor_attribute_default_value() != null && !attribute.getContractor_attribute_default_value().equals("")) {
                                                    double price = Double.parseDouble(attribute.getContractor_attribute_default_value());
                                                    bookingService.setDiscount(price);
                                                }
                                                attributesListFinal.add(attribute);

                                            } else if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("price")) {
                                                bookingService.setPrice_variable_name(attribute.getContractor_attribute_variable_name());
                                                bookingService.setPrice(0);
                                                String stringPrice = attribute.getContractor_attribute_default_value();
                                                if (stringPrice != null && !stringPrice.isEmpty()) {
                                                    double price = CustomerUtils.tokenizeNumber(stringPrice);
                                                    bookingService.setPrice(price);
                                                }
                                            } else if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("quantity")) {
                                                if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                                    attribute.setContractor_attribute_default_value("1");
                                                    ArrayList<ServiceRates> serviceRates = (ArrayList<ServiceRates>) bookingService.getServicesObject().getServiceRates();
                                                    if (serviceRates == null || serviceRates.isEmpty()) {
                                                        attributesListFinal.add(attribute);
                                                    } else {
                                                        temp.add(attribute);
                                                    }
                                                } else {
                                                    temp.add(attribute);
                                                }

                                            } else if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.extra_charge_variable_name))) {
                                                // On this path a non-free service keeps its extra
                                                // charge as an editable attribute, and a free one
                                                // drops it.
                                                if (!bookingService.getIs_free()) {
                                                    String temp2 = attribute.getContractor_attribute_default_value();
                                                    if (temp2 != null && !temp2.isEmpty()) {
                                                        double price = Utils.tokenizeNumber(temp2);
                                                        bookingService.setDefaultExtraCharge(price);
                                                    }
                                                    temp.add(attribute);
                                                }
                                            } else {
                                                temp.add(attribute);
                                            }
                                            break;
                                        case dropdown:
                                            if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.service_discount_type_variable_name))) {
                                                if (attribute.getContractorAttributeListValue() != null && !attribute.getContractorAttributeListValue().isEmpty()) {
                                                    for (ContractorAttributeListValue contractorAttributeListValue : attribute.getContractorAttributeListValue()) {
                                                        if (!contractorAttributeListValue.is_deleted() && String.valueOf(contractorAttributeListValue.getAttribute_value_id()).equals(attribute.getContractor_attribute_default_value())) {
                                                            bookingService.setDiscount_type(contractorAttributeListValue.getAttribute_value());
                                                            bookingService.setDiscount_id(contractorAttributeListValue.getAttribute_value_id());
                                                            break;
                                                        }
                                                    }
                                                }
                                                attributesListFinal.add(attribute);
                                            } else {
                                                temp.add(attribute);
                                            }
                                            break;
                                        case checkbox:
                                            if (attribute.getContractor_attribute_default_value() != null && !attribute.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
                                                attribute.setContractor_attribute_default_value("0");
                                            }
                                            temp.add(attribute);
                                            break;
                                        case long_text:
                                            if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("Description")) {
                                                attributesListFinal.add(attribute);
                                            } else {
                                                temp.add(attribute);
                                            }
                                            break;
                                        default:
                                            temp.add(attribute);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Rebuilt only when the service has a saved list; otherwise the map keeps what it
                // held, which on a new screen is nothing.
                serviceAttributeHashMap.clear();
                for (ContractorAttribute attribute : temp) {
                    serviceAttributeHashMap.put(attribute.getAttribute_id(), attribute);
                }
                attributesForSaving.clear();
                attributesForSaving.addAll(temp);
            }

            // The image stored on the booking service is used; an empty or missing one shows the
            // gradient.
            if (bookingService.getServiceImage() != null && !bookingService.getServiceImage().equalsIgnoreCase("")) {
                String imagePath = RequestWrapper.PROTOCOL_PATH + RequestWrapper.SITE;
                String tv_main_imagePath = Utils.getLink(imagePath, bookingService.getServiceImage());

                String encodeImage = tv_main_imagePath.replaceAll("\\s", "%20");
                Picasso.get()
                        .load(encodeImage)
                        .placeholder(R.drawable.gradient_primary_color)
                        .error(R.drawable.gradient_primary_color)
                        .into(iv_image);
            } else {
                Picasso.get()
                        .load(R.drawable.gradient_primary_color)
                        .placeholder(R.drawable.gradient_primary_color)
                        .error(R.drawable.gradient_primary_color)
                        .into(iv_image);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }

        // The definition decides the page order, while the saved map decides which visible
        // attributes still apply.
        if (bookingService != null) {
            if (bookingService.getServicesObject() != null) {
                if (bookingService.getServicesObject().getContractor_attribute() != null && !bookingService.getServicesObject().getContractor_attribute().isEmpty()) {

                    int i = 0;
                    for (ContractorAttribute attribute : bookingService.getServicesObject().getContractor_attribute()) {
                        attribute.setOrder(i);
                        i++;
                        // Hidden and customer-hidden definitions never become pages.
                        if (attribute.is_hidden() || attribute.isIs_hidden_customer()) {
                            //Hidden attributes are not displayed
                        } else {
                            switch (attribute.getContractor_attribute_type()) {
                                case text_input:
                                    // Quantity is shown for services not charged one-off, and for
                                    // one-off services only when rates exist, whether or not the
                                    // map holds it.
                                    if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("quantity")) {
                                        if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                            attribute.setContractor_attribute_default_value("1");
                                            ArrayList<ServiceRates> serviceRates = (ArrayList<ServiceRates>) bookingService.getServicesObject().getServiceRates();
                                            if (serviceRates != null && !serviceRates.isEmpty()) {
                                                attributes.add(attribute);
                                            }
                                        } else {
                                            attributes.add(attribute);
                                        }
                                    } else if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.service_discount_variable_name))
                                            || attribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.untranslatable_discount))
                                            || attribute.getContractor_attribute_variable_name().equalsIgnoreCase("price")
                                            || attribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.extra_charge_variable_name))) {
                                        //Not displayed
                                    } else {
                                        // Discount, price and extra charge inputs never get pages;
                                        // other text inputs are shown only when a saved editable
                                        // attribute has the same id.
                                        if (serviceAttributeHashMap.containsKey(attribute.getAttribute_id())) {
                                            attributes.add(attribute);
                                        }
                                    }
                                    break;
                                case checkbox:
                                    // Checkbox defaults are normalised the same way as when the
                                    // saved list was sorted.
                                    if (attribute.getContractor_attribute_default_value() != null && !attribute.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
                                        attribute.setContractor_attribute_default_value("0");
                                    }
                                    if (serviceAttributeHashMap.containsKey(attribute.getAttribute_id())) {
                                        attributes.add(attribute);
                                    }
                                    break;
                                case long_text:
                                    if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("Description")) {
                                        //Not displayed
                                    } else {
                                        if (serviceAttributeHashMap.containsKey(attribute.getAttribute_id())) {
                                            attributes.add(attribute);
                                        }
                                    }
                                    break;
                                default:
                                    if (serviceAttributeHashMap.containsKey(attribute.getAttribute_id())) {
                                        attributes.add(attribute);
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        }
        return attributes;
    }

    /**
     * Does the work of the edit builder for a service rebuilt from a saved booking by
     * setServicesToNewObject. Because those attributes are freshly built, deleted flags are not
     * checked and list values are not filtered; dropdowns have no discount-type case and are all
     * editable; and a non-free service's extra charge goes to attributesListFinal instead of a
     * page. It runs on the main thread after the load and returns the pages in definition order.
     */
    private List<ContractorAttribute> getContractorAttributesIFEditBooking() {

        List<ContractorAttribute> attributes = new ArrayList<>();
        try {
            tv_save.setText(R.string.save);

            tv_title.setText(bookingService.getServiceName());

            if (bookingService.getServiceAttributeList() != null) {
                List<ContractorAttribute> temp = new ArrayList<>();
                if (!bookingService.getServiceAttributeList().isEmpty()) {
                    for (ContractorAttribute attribute : bookingService.getServiceAttributeList()) {
                        int i = bookingService.getServiceAttributeList().indexOf(attribute);
                        attribute.setOrder(i);
                        if (attribute.is_hidden()) {
                            attributesListFinal.add(attribute);
                            if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("unit_price")) {
                                bookingService.setPriceUnit("per " + attribute.getContractor_attribute_default_value());
                                bookingService.setSizeUnit(attribute.getContractor_attribute_default_value());
                            }
                        } else {
                            if (attribute.isIs_hidden_customer()) {
                                attributesListFinal.add(attribute);
                                if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("unit_price")) {
                                    bookingService.setPriceUnit("per " + attribute.getContractor_attribute_default_value());
                                    bookingService.setSizeUnit(attribute.getContractor_attribute_default_value());
                                }
                            } else {
                                switch (attribute.getContractor_attribute_type()) {
                                    case text_input:
                                        if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.service_discount_variable_name))) {
                                            bookingService.setDiscount(0);
                                            bookingService.setDiscount_variable_name(attribute.getContractor_attribute_variable_name());
                                            if (attribute.getContractor_attribute_default_value() != null && !attribute.getContractor_attribute_default_value().equals("")) {
                                                double price = Double.parseDouble(attribute.getContractor_attribute_default_value());
                                                bookingService.setDiscount(price);
                                            }
                                            attributesListFinal.add(attribute);

                                        } else if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("price")) {
                                            bookingService.setPrice_variable_name(attribute.getContractor_attribute_variable_name());
                                            bookingService.setPrice(0);
                                            String stringPrice = attribute.getContractor_attribute_default_value();
                                            if (stringPrice != null && !stringPrice.isEmpty()) {
                                                double price = CustomerUtils.tokenizeNumber(stringPrice);
                                                bookingService.setPrice(price);
                                            }
                                        } else if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("quantity")) {
                                            if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                                attribute.setContractor_attribute_default_value("1");
                                                ArrayList<ServiceRates> serviceRates = (ArrayList<ServiceRates>) bookingService.getServicesObject().getServiceRates();
                                                if (serviceRates == null || serviceRates.isEmpty()) {
                                                    attributesListFinal.add(attribute);
                                                } else {
                                                    temp.add(attribute);
                                                }
                                            } else {
                                                temp.add(attribute);
                                            }

                                        } else if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.extra_charge_variable_name))) {
                                            if (!bookingService.getIs_free()) {
                                                String temp2 = attribute.getContractor_attribute_default_value();
                                                if (temp2 != null && !temp2.isEmpty()) {
                                                    double price = Utils.tokenizeNumber(temp2);
                                                    bookingService.setDefaultExtraCharge(price);
                                                }
                                                // Here a non-free service's extra charge is kept
                                                // hidden, not offered as a page.
                                                attributesListFinal.add(attribute);
                                            }
                                        } else {
                                            temp.add(attribute);
                                        }
                                        break;
                                    case checkbox:
                                        if (attribute.getContractor_attribute_default_value() != null && !attribute.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
                                            attribute.setContractor_attribute_default_value("0");
                                        }
                                        temp.add(attribute);
                                        break;
                                    case long_text:
                                        if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("Description")) {
                                            attributesListFinal.add(attribute);
                                        } else {
                                            temp.add(attribute);
                                        }
                                        break;
                                    default:
                                        temp.add(attribute);
                                        break;
                                }
                            }
                        }
                    }
                }
                serviceAttributeHashMap.clear();
                for (ContractorAttribute attribute : temp) {
                    serviceAttributeHashMap.put(attribute.getAttribute_id(), attribute);
                }
                attributesForSaving.clear();
                attributesForSaving.addAll(temp);
            }

            if (bookingService.getServiceImage() != null && !bookingService.getServiceImage().equalsIgnoreCase("")) {
                String imagePath = RequestWrapper.PROTOCOL_PATH + RequestWrapper.SITE;
                String tv_main_imagePath = Utils.getLink(imagePath, bookingService.getServiceImage());

                String encodeImage = tv_main_imagePath.replaceAll("\\s", "%20");
                Picasso.get()
                        .load(encodeImage)
                        .placeholder(R.drawable.gradient_primary_color)
                        .error(R.drawable.gradient_primary_color)
                        .into(iv_image);
            } else {
                Picasso.get()
                        .load(R.drawable.gradient_primary_color)
                        .placeholder(R.drawable.gradient_primary_color)
                        .error(R.drawable.gradient_primary_color)
                        .into(iv_image);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }

        if (bookingService != null) {
            if (bookingService.getServicesObject() != null) {
                if (bookingService.getServicesObject().getContractor_attribute() != null && !bookingService.getServicesObject().getContractor_attribute().isEmpty()) {

                    int i = 0;
                    for (ContractorAttribute attribute : bookingService.getServicesObject().getContractor_attribute()) {
                        attribute.setOrder(i);
                        i++;
                        if (attribute.is_hidden() || attribute.isIs_hidden_customer()) {
                            //Hidden attributes are not displayed
                        } else {
                            switch (attribute.getContractor_attribute_type()) {
                                case text_input:
                                    if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("quantity")) {
                                        if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                            attribute.setContractor_attribute_default_value("1");
                                            ArrayList<ServiceRates> serviceRates = (ArrayList<ServiceRates>) bookingService.getServicesObject().getServiceRates();
                                            if (serviceRates != null && !serviceRates.isEmpty()) {
                                                attributes.add(attribute);
                                            }
                                        } else {
                                            attributes.add(attribute);
                                        }
                                    } else if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.service_discount_variable_name))
                                            || attribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.untranslatable_discount))
                                            || attribute.getContractor_attribute_variable_name().equalsIgnoreCase("price")
                                            || attribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.extra_charge_variable_name))) {
                                        //Not displayed
                                    } else {
                                        if (serviceAttributeHashMap.containsKey(attribute.getAttribute_id())) {
                                            attributes.add(attribute);
                                        }
                                    }
                                    break;
                                case checkbox:
                                    if (attribute.getContractor_attribute_default_value() != null && !attribute.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
                                        attribute.setContractor_attribute_default_value("0");
                                    }
                                    if (serviceAttributeHashMap.containsKey(attribute.getAttribute_id())) {
                                        attributes.add(attribute);
                                    }
                                    break;
                                case long_text:
                                    if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase("Description")) {
                                        //Not displayed
                                    } else {
                                        if (serviceAttributeHashMap.containsKey(attribute.getAttribute_id())) {
                                            attributes.add(attribute);
                                        }
                                    }
                                    break;
                                default:
                                    if (serviceAttributeHashMap.containsKey(attribute.getAttribute_id())) {
                                        attributes.add(attribute);
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        }
        return attributes;
    }

    /**
     * The back arrow is hidden on the first page and shown on every other; onPageSelected hides it
     * again on the estimate page.
     */
    private void showHidePrevArrows() {
        try {
            if (position == 0) {
                fb_prev.setVisibility(View.GONE);
            } else {
                fb_prev.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }

    private void setProgressBar(int pageNumber) {
        try {
            // Each page's share of 100, counting the estimate page; with no attribute groups the
            // share is 100, so the first page fills the bar.
            float progressPerPage = 100f / (groupAttributesListHashMap.size() + 1);//+1 for estimate fragment
            int progressPerPage2 = (int) progressPerPage;

            // When the share is not a whole number it is rounded up, so the last page reaches at
            // least the bar's maximum. With 2 groups the share is 33.33, which is cut to 33 and is
            // bumped to 34, so page 2 gives 102. ProgressBar clamps that to 100.
            if (progressPerPage - progressPerPage2 != 0) {
                progressPerPage2++;
            }
            // The bar grows by one share per page; with 3 groups the share is 25 and page 1 shows
            // 50.
            int progress = progressPerPage2 * (pageNumber + 1);

            pg_bar_pages.setProgress(progress);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Keeps position in step with the pager, then updates progress and arrows and refreshes the
     * page now shown.
     */
    @Override
    public void onPageSelected(int position) {
        try {
            this.position = position;
            setProgressBar(position);
            showHidePrevArrows();
            // A page that is not an attribute page is taken to be the estimate page; a null
            // fragment makes the refresh call throw, which is only logged.
            if (adapter.getFragment(position) instanceof NewAttributeFragment) {
                ((NewAttributeFragment) adapter.getFragment(position)).refresh();
            } else {
                // Hides the back arrow on the estimate page; it must come after
                // showHidePrevArrows, which would otherwise show it again.
                fb_prev.setVisibility(View.GONE);
                AttributeEstimateFragment fragment = (AttributeEstimateFragment) adapter.getFragment(position);
                fragment.refresh();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void showNextArrow() {
        try {
            fb_next.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }

    /**
     * INVISIBLE keeps the arrow's space in the layout, unlike GONE, so nothing shifts when it
     * returns.
     */
    public void hideNextArrow() {
        try {
            fb_next.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }

    public void hideQuotePrice() {
        try {
            rl_quote_price.setVisibility(View.GONE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }

    /**
     * Shows the estimate totals. The estimate total, GST and subtotal texts are set by the price
     * callback, from the price that answer holds.
     */
    public void showQuotePrice() {
        try {
            rl_quote_price.setVisibility(View.VISIBLE);
            // The estimate page has no page after it, so Next is hidden.
            hideNextArrow();
            // The price is asked again for the current attributes; until the answer arrives the
            // totals keep their earlier text.
            getPrice(bookingService, attributesForSaving, new GetPriceValues() {
                @Override
                public void getPriceValues(final CustomerAttributesPricesResponse priceValues) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_estimate_total.setText(priceValues.getTotal_price());
                            // GST and subtotal were written from this answer just before the
                            // callback ran.
                            String gst = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision5.format(GST);
                            String sub_total = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision5.format(subtotal);
                            tv_GST.setText(gst);
                            tv_sub_total.setText(sub_total);
                            findViewById(R.id.tv_quote_sub_total_label).setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
            // The label shows the VAT name and the whole-number rate: "GST" with 10 gives "GST
            // (10%)", and a rate of 12.5 shows as 12 because the cast drops the fraction.
            String vatName_value = vatName + " (" + (int) vatValue + "%)";

            tv_gst_label.setText(vatName_value);


            // A new listener replaces the old one each time the estimate page is shown.
            tv_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    try {
                        // Disabled at once so a second tap cannot save twice; on failure the catch
                        // below enables it again.
                        tv_save.setEnabled(false);
                        // The edited attributes are added to a copy of the hidden ones, and the
                        // result becomes the full attribute list sent for this service.
                        List<ContractorAttribute> attributesToSave = new ArrayList<>(attributesListFinal);
                        attributesToSave.addAll(attributesForSaving);
                        bookingService.setServiceAttributeList(attributesToSave);
                        bookingService.setShowInEstimateAttributeIds(showInEstimateAttributeIds);
                        // Adding: a service with no unfinished-quote entry is appended now; one
                        // that Next already appended stays where it is and only loses its entry,
                        // so bookNow will not later remove it as unfinished.
                        if (isAddEdit == 0) {

                            if (CustomerUtils.UnfinishedQuote.get(service.getService_id()) == null) {
                                CustomerUtils.newBookingServicesList.add(bookingService);
                            } else {
                                CustomerUtils.UnfinishedQuote.remove(service.getService_id());

                            }


                            // A customer logged in with an account gets the estimate saved on the
                            // server; a guest just returns to the previous screen with RESULT_OK.
                            if (CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.getContext())) {

                                // The request runs off the main thread; the progress swap and the
                                // result are posted back from inside.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {


                                        showBookNowProgress(tv_save, pb_save);
                                        FormBody.Builder builder = saveEstimate(isAddEdit);
                                        NewBookingResponse response = RequestWrapper.createEstimateByCustomer(builder);
                                        handlingSaveEstimateResponse(response, false);
                                    }
                                }).start();
                            } else {
                                finishActivity();
                            }

                        } else if (isAddEdit == 1) {
                            // Editing: the entry at serviceIndex is replaced in place so the other
                            // services keep their positions; [A, B, C] with index 1 becomes [A,
                            // new, C]. The estimate is then saved again.
                            CustomerUtils.newBookingServicesList.remove(serviceIndex);
                            CustomerUtils.newBookingServicesList.add(serviceIndex, bookingService);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {


                                    showBookNowProgress(tv_save, pb_save);
                                    FormBody.Builder builder = saveEstimate(isAddEdit);
                                    NewBookingResponse response = RequestWrapper.createEstimateByCustomer(builder);
                                    handlingSaveEstimateResponse(response, false);
                                }
                            }).start();
                        } else if (isAddEdit == 4) {
                            // Flow 4 replaces the entry locally and closes without a request.
                            CustomerUtils.newBookingServicesList.remove(serviceIndex);
                            CustomerUtils.newBookingServicesList.add(serviceIndex, bookingService);
                            finishActivity();
                        } else if (isAddEdit == 2) {
                            // Flow 2 replaces the entry, runs checkUnfinished, and continues to
                            // booking, which opens MakeBookingActivity.
                            CustomerUtils.newBookingServicesList.remove(serviceIndex);
                            CustomerUtils.newBookingServicesList.add(serviceIndex, bookingService);
                            checkUnfinished();
                            bookNow(isAddEdit);
                        }
                        CustomerUtils.enableClick(tv_save);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                        tv_save.setEnabled(true);
                    }
                }


            });

            // Book now is offered only when adding a service.
            if (isAddEdit != 0 && editAddNewService != 3) {
                rl_book_now.setVisibility(View.GONE);
            } else {
                rl_book_now.setVisibility(View.VISIBLE);
            }

            tv_book_now.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     tv_book_now.setEnabled(false);
                    // Once the flag on AllServicesActivity says the returning-or-new dialog was
                    // shown, booking goes straight ahead.
                    if (AllServicesActivity.isShownReturningOrNewCustomerDialog) {
                        bookingService.setShowInEstimateAttributeIds(showInEstimateAttributeIds);
                        // The editable attributes are appended to attributesListFinal itself,
                        // which then becomes the service's attribute list.
                        attributesListFinal.addAll(attributesForSaving);
                        bookingService.setServiceAttributeList(attributesListFinal);
                        checkUnfinished();
                        bookNow(isAddEdit);
                    } else {
                        // A guest outside flow 2 is first asked through the dialog, shown on
                        // MainApplication.sLastActivity's fragment manager; the service is not
                        // booked on this tap.
                        if (!CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount
                                (MainApplication.sLastActivity) && isAddEdit != 2 && MainApplication.sLastActivity != null) {
                            try {
                                ReturningOrNewCustomerDialog.newInstance
                                        (isAddEdit, true).show
                                        (MainApplication.sLastActivity.getSupportFragmentManager(),
                                                "ReturningOrNew");
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        } else {
                            // Customers with an account, flow 2, or no last activity book
                            // directly.
                            bookingService.setShowInEstimateAttributeIds(showInEstimateAttributeIds);
                            attributesListFinal.addAll(attributesForSaving);
                            bookingService.setServiceAttributeList(attributesListFinal);
                            checkUnfinished();
                            bookNow(isAddEdit);
                        }
                    }
                    CustomerUtils.enableClick(tv_book_now);
                }

            });
        } catch (Exception e) {
             // A failure while setting up the page is logged and Book now is enabled again.
             tv_book_now.setEnabled(true);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Builds the request that saves the shared services as an estimate. It stores the service list
     * on newBooking, then writes a booking JSON with the estimate id when it applies, the
     * customer's property ids, one object per service with its prices, tax, clone number and
     * attributes, and the booking address; the JSON goes into the form as booking_object together
     * with the session fields. It returns null when the list is empty or a JSON step throws.
     */
    public static FormBody.Builder saveEstimate(int isAddEdit) {
        ArrayList<NewBookingServices> bookingServices;
        bookingServices = new ArrayList<>();
        if (CustomerUtils.newBookingServicesList != null) {
            // A new list holding the same service objects is stored, so later adds or removals in
            // the shared list do not reach this request.
            bookingServices.addAll(CustomerUtils.newBookingServicesList);
        }
        CustomerUtils.newBooking.setNewBookingServices(bookingServices);

        JSONObject bookingObject = new JSONObject();
        try {
            JSONArray servicesArrays = new JSONArray();

            List<NewBookingServices> newBookingServices = CustomerUtils.newBooking.getNewBookingServices();

            // An edit always sends the current estimate id. Otherwise it is sent only when there
            // is more than one service or the last service was deleted, so saving the first
            // service of a new quote creates a new estimate.
            if (isAddEdit == 1) {
                bookingObject.put("booking_id", CustomerUtils.newBooking.getEstimate_id());
            } else {
                if ((newBookingServices != null && newBookingServices.size() > 1) || CustomerUtils.newBooking.isDeleteLastService()) {
                    bookingObject.put("booking_id", CustomerUtils.newBooking.getEstimate_id());
                }
            }

            // Property ids go only to customers who are not guests, and not when properties are
            // saved from an unfinished quote.
            if (!CustomerUtils.newBooking.isIs_guest_user() && !CustomerUtils.newBooking.isSave_customer_property_from_unfinished_quote()) {
                JSONArray customer_propertyIds = new JSONArray();

                if (CustomerUtils.newBooking.getCustomerProperities() != null && !CustomerUtils.newBooking.getCustomerProperities().isEmpty()) {

                    // Every value of every selected property adds its property id as a string,
                    // giving one flat array.
                    for (int i = 0; i < CustomerUtils.newBooking.getCustomerProperities().size(); i++) {

                        if (CustomerUtils.newBooking.getCustomerProperities().get(
                                i).getValues() != null && !CustomerUtils.newBooking.getCustomerProperities().get(
                                i).getValues().isEmpty()) {
                            for (int j = 0; j < CustomerUtils.newBooking.getCustomerProperities().get(
                                    i).getValues().size(); j++) {
                                String customer_property_ids = String.valueOf(CustomerUtils.newBooking.
                                        getCustomerProperities().get(i).getValues().get(j).getCustomer_property_id());
                                customer_propertyIds.put(customer_property_ids);
                            }
                        }
                    }
                }
                bookingObject.put("customer_property_ids", customer_propertyIds);
            }
            boolean isFree = true;
            // Counts repeats of each service id: the first copy gets clone 0 and each further copy
            // one more, so services with ids [5, 7, 5, 5] get clones 0, 0, 1, 2.
            HashMap<Integer, Integer> serviceCloneHashMap = new HashMap<>();
            if (newBookingServices != null && newBookingServices.size() > 0) {
                for (int i = 0; i < newBookingServices.size(); i++) {
                    int clone = 0;
                    Integer integer = serviceCloneHashMap.get(newBookingServices.get(i).getServiceID());
                    if (integer == null) {
                        serviceCloneHashMap.put(newBookingServices.get(i).getServiceID(), 0);
                    } else {
                        clone = serviceCloneHashMap.get(newBookingServices.get(i).getServiceID()) + 1;
                        serviceCloneHashMap.put(newBookingServices.get(i).getServiceID(), clone);
                    }

                    // isFree stays true only when every service is free.
                    if (!newBookingServices.get(i).getIs_free()) {
                        isFree = false;
                    }
                    JSONObject servicesObject = new JSONObject();
                    servicesObject.put("service_id", CustomerUtils.fixRequestObjects("" + newBookingServices.get(i).getServiceID()));
                    servicesObject.put("is_free", CustomerUtils.fixRequestObjects("" + newBookingServices.get(i).getIs_free()));
                    // Quantity and unit price come from the temp values that the last price answer
                    // wrote, not from the service's size and price fields.
                    servicesObject.put("quantity", Utils.fixRequestObjects("" + newBookingServices.get(i).getTempSize()));
                    servicesObject.put("service_rate", CustomerUtils.fixRequestObjects("" + newBookingServices.get(i).getSelectedServiceRateID()));
                    servicesObject.put("unit_price", Utils.fixRequestObjects("" + newBookingServices.get(i).getTempPrice()));
                    servicesObject.put("min_price", CustomerUtils.fixRequestObjects("" + newBookingServices.get(i).getMinPrice()));
                    servicesObject.put("service_time", CustomerUtils.fixRequestObjects("" + newBookingServices.get(i).getEstimate_hours()));
                    servicesObject.put("tax_rate_id", CustomerUtils.fixRequestObjects("" + newBookingServices.get(i).getTaxRate().getTaxRateId()));
                    servicesObject.put("tax_value", CustomerUtils.fixRequestObjects("" + newBookingServices.get(i).getTaxRate().getTaxRateValue()));
                    servicesObject.put("clone", clone);
                    JSONArray attributeValueArray = new JSONArray();

                    List<ContractorAttribute> attributeList = newBookingServices.get(i).getServiceAttributeList();


                    if (attributeList != null && attributeList.size() > 0) {
                        for (ContractorAttribute attribute : attributeList) {
                            JSONObject jsonAttribute;
                            jsonAttribute = new JSONObject();
                            // A single-value attribute sends one value id and cost; with several
                            // list values the last one wins, so values [3, 8] send 8. With no
                            // values both fields are empty strings.
                            switch (attribute.getContractor_attribute_type()) {
                                case dropdown:
                                case Enum:

                                    jsonAttribute.put("attribute_id", CustomerUtils.fixRequestObjects("" + attribute.getAttribute_id()));
                                    Collection<ContractorAttributeListValue> contractorAttributesValues3 = attribute.getContractorAttributeListValue();
                                    if (contractorAttributesValues3 != null && !contractorAttributesValues3.isEmpty()) {
                                        for (ContractorAttributeListValue contractorAttributeListValue : contractorAttributesValues3) {
                                            jsonAttribute.put("value_id", CustomerUtils.fixRequestObjects("" + contractorAttributeListValue.getAttribute_value_id()));
                                            jsonAttribute.put("cost", (contractorAttributeListValue.getCost()));
                                        }
                                    } else {
                                        jsonAttribute.put("value_id", "");
                                        jsonAttribute.put("cost", "");

                                    }
                                    break;

                                // Multi-value attributes send parallel arrays of every value id
                                // and its cost, in list order.
                                case multiselect:
                                case set:
                                    Collection<ContractorAttributeListValue> contractorAttributesValues4 = attribute.getContractorAttributeListValue();


                                    jsonAttribute.put("attribute_id", CustomerUtils.fixRequestObjects("" + attribute.getAttribute_id()));

                                    JSONArray multiValuesArrray = new JSONArray();
                                    JSONArray multiCostArrray = new JSONArray();

                                    if (contractorAttributesValues4 != null && !contractorAttributesValues4.isEmpty()) {

                                        for (ContractorAttributeListValue contractorAttributeListValue : contractorAttributesValues4) {
                                            multiValuesArrray.put(contractorAttributeListValue.getAttribute_value_id());
                                            multiCostArrray.put(contractorAttributeListValue.getCost());
                                        }

                                    }
                                    jsonAttribute.put("value_id", multiValuesArrray);
                                    jsonAttribute.put("cost", multiCostArrray);
                                    break;

                                // Other types send the default value as the value and the
                                // attribute's own cost.
                                default:
                                    jsonAttribute.put("attribute_id", CustomerUtils.fixRequestObjects("" + attribute.getAttribute_id()));
                                    jsonAttribute.put("value_id", CustomerUtils.fixRequestObjects("" + attribute.getContractor_attribute_default_value()));
                                    jsonAttribute.put("cost", Utils.fixRequestObjects("" + attribute.getCost()));
                                    break;
                            }
                            attributeValueArray.put(jsonAttribute);
                        }
                    }
                    servicesObject.put("attributes", attributeValueArray);
                    servicesArrays.put(servicesObject);
                }
                bookingObject.putOpt("services", servicesArrays);

                SharedPreferences pref_setting = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
                // -1 is the default for a missing key and means no stored customer, so no id is
                // sent in the JSON.
                int customer_id = pref_setting.getInt("customer_id", -1);
                String access_code = pref_setting.getString("access_code", "");
                if (customer_id != -1) {
                    bookingObject.put("customer_id", customer_id + "");
                }

                // The booking address is sent exactly as stored on newBooking.
                bookingObject.put("customer-postcode", CustomerUtils.newBooking.getBookingPostCode());
                bookingObject.put("suburb", CustomerUtils.newBooking.getBookingSubUrb());
                bookingObject.put("customer_unitLotNumber", CustomerUtils.newBooking.getBookingUnitNumber());
                bookingObject.put("street_number", CustomerUtils.newBooking.getBookingStreetNumber());
                bookingObject.put("street_name", CustomerUtils.newBooking.getBookingStreetName());
                bookingObject.put("city_id", CustomerUtils.newBooking.getBookingCityId());
                bookingObject.put("state", CustomerUtils.newBooking.getBookingState());
                bookingObject.put("city_name", CustomerUtils.newBooking.getBookingCity());
                bookingObject.put("lat", CustomerUtils.newBooking.getBookingLatitude());
                bookingObject.put("lon", CustomerUtils.newBooking.getBookingLongitude());
                bookingObject.put("address_details", CustomerUtils.newBooking.getBookingExtraDetails());
                bookingObject.put("company_id", Constants.COMPANY_ID);
                bookingObject.put("address_id", CustomerUtils.newBooking.getAddressID());

                FormBody.Builder builder = new FormBody.Builder();
                // The whole booking goes as one JSON string in a single form field.
                builder.add("booking_object", bookingObject.toString());

                // A session token from newBooking is preferred, sent with its customer id;
                // otherwise the stored access code goes with the stored customer id, and with
                // neither no session fields are added.
                if (CustomerUtils.newBooking.getAccessToken() != null) {
                    builder.add("access_token", CustomerUtils.newBooking.getAccessToken());
                    builder.add("customer_id", CustomerUtils.newBooking.getCustomer_id() + "");
                } else {
                    if (access_code != null && !access_code.equalsIgnoreCase("")) {
                        builder.add("access_token", access_code);
                        builder.add("customer_id", customer_id + "");
                    }
                }

                // Recorded for the booking screens that follow.
                CustomerUtils.newBooking.setFree(isFree);

                return builder;
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
        // Reached when the service list is empty or a JSON step failed.
        return null;
    }

    /**
     * A service with no unfinished-quote entry is appended on the add paths; the edit flows
     * already have it in the list. A service with an entry is already in the list at that index,
     * so only the entry is removed, which keeps bookNow from deleting it.
     */
    public void checkUnfinished() {
        if (CustomerUtils.UnfinishedQuote.get(bookingService.getServiceID()) == null) {
            if (isAddEdit == 0 || editAddNewService == 3) {
                bookingService.setShowInEstimateAttributeIds(showInEstimateAttributeIds);
                CustomerUtils.newBookingServicesList.add(bookingService);
            }
        } else {
            CustomerUtils.UnfinishedQuote.remove(bookingService.getServiceID());
        }
    }

    /**
     * Removes every remaining unfinished quote and then opens the booking screen, or saves the
     * estimate first.
     */
    private void bookNow(int isAddEdit) {
        try {
            // Every stored unfinished-quote index is removed from the shared list before booking,
            // from the highest down so a removal does not shift the others. An index is removed
            // only if it is still within the list size.
            List<Integer> locations = new ArrayList<>();
            Iterator it = CustomerUtils.UnfinishedQuote.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                // Each entry is printed as service id and list index.
                System.out.println(pair.getKey() + " = " + pair.getValue());
                locations.add((Integer) pair.getValue());
            }
            Collections.sort(locations, Collections.reverseOrder());
            for (int locationOfUnfinishedQuote : locations) {
                if (locationOfUnfinishedQuote < CustomerUtils.newBookingServicesList.size()) {
                    CustomerUtils.newBookingServicesList.remove(locationOfUnfinishedQuote);
                }
            }
            CustomerUtils.UnfinishedQuote.clear();
            // Flows 2 and 3 go straight to MakeBookingActivity; only flow 2 passes its flow number
            // along, and only flow 3 closes this screen.
            if (isAddEdit == 2 || isAddEdit == 3) {
                Intent intent = new Intent(MainApplication.sLastActivity, MakeBookingActivity.class);
                if (isAddEdit == 2) {
                    intent.putExtra("isAddEdit", isAddEdit);
                }
                startActivity(intent);
                if (isAddEdit != 2) {
                    finishActivity();
                }
            } else {
                // The other flows save the estimate on a new thread and open MakeBookingActivity
                // only after a successful answer.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        showBookNowProgress(tv_book_now, pb_book_now);

                        FormBody.Builder builder = saveEstimate(isAddEdit);
                        NewBookingResponse response = (RequestWrapper.createEstimateByCustomer(builder));
                        handlingSaveEstimateResponse(response, true);

                    }
                }).start();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Called from worker threads, so the swap is posted to the main thread; the parameters hide
     * the fields of the same names, which lets one helper serve both Save and Book now.
     */
    private void showBookNowProgress(TextView tv_book_now, ProgressBar pb_book_now) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_book_now.setEnabled(false);
                pb_book_now.setVisibility(View.VISIBLE);
                tv_book_now.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reverses the swap and enables the button again.
     */
    private void dismissBookNowProgress(TextView tv_book_now, ProgressBar pb_book_now) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_book_now.setEnabled(true);
                pb_book_now.setVisibility(View.GONE);
                tv_book_now.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Saves the estimate on a new thread and treats the answer as a booking, opening
     * MakeBookingActivity on success; unlike bookNow it leaves the unfinished quotes in place.
     */
    public void saveEstimateAndGoToMakeBookingActivity() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                showBookNowProgress(tv_book_now, pb_book_now);

                FormBody.Builder builder = saveEstimate(isAddEdit);
                NewBookingResponse response = (RequestWrapper.createEstimateByCustomer(builder));
                handlingSaveEstimateResponse(response, true);
            }
        }).start();


    }

    /**
     * Handles a save answer on the worker thread that sent it. An error answer shows its message;
     * a success stores the estimate id and session, forgets the stored unfinished quote, and on
     * the main thread opens MakeBookingActivity when booking and closes this screen with
     * RESULT_OK. The matching spinner is dismissed at the end on every path.
     */
    private void handlingSaveEstimateResponse(NewBookingResponse response, final boolean isBookNow) {

        if (response != null) {
            if (response.getType() != null) {
                switch (response.getType()) {
                    case error:
                        if (isBookNow) {
                            // On an error the spinner is dismissed here and again at the end,
                            // which has no further effect.
                            dismissBookNowProgress(tv_book_now, pb_book_now);
                        } else {
                            dismissBookNowProgress(tv_save, pb_save);
                        }
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), response.getMessage() + "");
                        // On an error the service added for this save is removed from the shared
                        // list, so a retry does not append it twice. An edited saved estimate
                        // keeps its entry in place.
                        if (isAddEdit != 1) {
                            // remove with an object takes out the first entry equal to this
                            // service.
                            CustomerUtils.newBookingServicesList.remove(bookingService);
                        }
                        break;
                    case success:
                        // Later saves send this id as booking_id, so they update the same
                        // estimate.
                        CustomerUtils.newBooking.setEstimate_id(response.getBooking_id());

                        // A token is stored only when the answer has a non-empty one, so an
                        // earlier session is otherwise kept.
                        if (response.getAccessToken() != null && !response.getAccessToken().equalsIgnoreCase("")) {
                            CustomerUtils.newBooking.setAccessToken(response.getAccessToken());
                            CustomerUtils.newBooking.setCustomer_id(response.getCustomer_id());
                        }
                        //save customer id
                        CustomerSharedPreferenceConstant.setSharedPreferenceCustomerId(GetQuoteActivity.this, response.getCustomer_id());
                        CustomerUtils.newBooking.setFrom_unfinished_quote(false);
                        // The temporary unfinished quote kept in preferences is cleared because
                        // the estimate now exists on the server.
                        CustomerSharedPreferenceConstant.clearTempUnFinishedQuote(GetQuoteActivity.this);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Booking opens MakeBookingActivity with the flow number before
                                // this screen closes; a plain save only closes it.
                                if (isBookNow) {
                                    Intent intentMakeBooking = new Intent(MainApplication.sLastActivity, MakeBookingActivity.class);
                                    intentMakeBooking.putExtra("isAddEdit", isAddEdit);
                                    startActivity(intentMakeBooking);
                                }
                                finishActivity();
                            }
                        });
                        break;
                    default:
                        break;
                }
            } else {
                // An answer without a type counts as a failure: the service is taken back out of
                // the list, unless a saved estimate is being edited, and a general message is
                // shown.
                if (isAddEdit != 1) {
                    CustomerUtils.newBookingServicesList.remove(bookingService);
                }
                MsgWrapper.MsgWrongFromServer();
            }
        } else {
            // No response, e.g. a network failure, is handled as a response without a type.
            if (isAddEdit != 1) {
                CustomerUtils.newBookingServicesList.remove(bookingService);
            }
            MsgWrapper.MsgWrongFromServer();
        }
        if (isBookNow) {
            dismissBookNowProgress(tv_book_now, pb_book_now);
        } else {
            dismissBookNowProgress(tv_save, pb_save);
        }
    }

    /**
     * Converts attributes into the JSON array a price request sends: one object per attribute with
     * its id and chosen value, shaped by type as in saveEstimate but without costs. A null or
     * empty list gives an empty array, and a failure part-way is logged and returns the objects
     * built so far.
     */
    public synchronized JSONArray attributesObject(List<ContractorAttribute> attributesForSaving) {
        JSONArray attributesArray = new JSONArray();

        if (attributesForSaving != null) {
            if (attributesForSaving.size() > 0) {
                try {
                    JSONObject attribute;
                    for (ContractorAttribute att : attributesForSaving) {
                        attribute = new JSONObject();
                        switch (att.getContractor_attribute_type()) {
                            case dropdown:
                            case Enum:
                                attribute.put("attribute_id", CustomerUtils.fixRequestObjects("" + att.getAttribute_id()));
                                Collection<ContractorAttributeListValue> contractorAttributesValues3 = att.getContractorAttributeListValue();
                                if (contractorAttributesValues3 != null && !contractorAttributesValues3.isEmpty()) {
                                    for (ContractorAttributeListValue contractorAttributeListValue : contractorAttributesValues3) {
                                        // With several list values the last one's id is sent.
                                        attribute.put("value_id", CustomerUtils.fixRequestObjects("" + contractorAttributeListValue.getAttribute_value_id()));
                                    }
                                } else {
                                    attribute.put("value_id", "");
                                }
                                break;

                            case multiselect:
                            case set:
                                Collection<ContractorAttributeListValue> contractorAttributesValues4 = att.getContractorAttributeListValue();

                                attribute.put("attribute_id", CustomerUtils.fixRequestObjects("" + att.getAttribute_id()));

                                JSONArray multiValuesArrray = new JSONArray();

                                if (contractorAttributesValues4 != null && !contractorAttributesValues4.isEmpty()) {

                                    for (ContractorAttributeListValue contractorAttributeListValue : contractorAttributesValues4) {
                                        multiValuesArrray.put(contractorAttributeListValue.getAttribute_value_id());

                                    }

                                }
                                attribute.put("value_id", multiValuesArrray);
                                break;

                            default:
                                attribute.put("attribute_id", CustomerUtils.fixRequestObjects("" + att.getAttribute_id()));
                                attribute.put("value_id", CustomerUtils.fixRequestObjects("" + att.getContractor_attribute_default_value()));
                                break;
                        }
                        attributesArray.put(attribute);
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);

                    e.printStackTrace();
                }
            }
        }

        return attributesArray;
    }

    /**
     * While a price is pending the spinner replaces the price text and Next turns grey.
     */
    public void showPriceProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    pb_price.setVisibility(View.VISIBLE);
                    tv_price.setVisibility(View.INVISIBLE);
                    fb_next.setBackgroundTintList(ContextCompat.getColorStateList(GetQuoteActivity.this, R.color.color_gray_ddd));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);

                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Ends the pending state without new text, so the label keeps the last price; it is posted
     * through sLastActivity's runOnUiThread, which runs on the same main thread as this screen.
     */
    public void hidePriceProgressError() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    pb_price.setVisibility(View.INVISIBLE);
                    tv_price.setVisibility(View.VISIBLE);
                    fb_next.setBackgroundTintList(ContextCompat.getColorStateList(GetQuoteActivity.this, R.color.colorPrimary));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);

                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the given text as the price and restores Next's colour; nothing happens when there is
     * no last activity to post through.
     */
    public synchronized void setPrice(final String totalPrice2) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        pb_price.setVisibility(View.INVISIBLE);
                        tv_price.setVisibility(View.VISIBLE);
                        tv_price.setText(totalPrice2);
                        fb_next.setBackgroundTintList(ContextCompat.getColorStateList(GetQuoteActivity.this, R.color.colorPrimary));
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);

                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The price request runs on the single-thread executor, one request at a time. The returned
     * string is formatted from sub_total as it stands when this method returns, while the request
     * updates sub_total later.
     */
    public synchronized String getPrice(final NewBookingServices bookingService, final List<ContractorAttribute> attributesForSaving, final GetPriceValues getPriceValues) {
        // The list is copied on the calling thread, so changes the page makes while the request
        // waits in the queue do not alter what is sent.
        final List<ContractorAttribute> attributesSnapshot = attributesForSaving != null ? new ArrayList<>(attributesForSaving) : null;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    showPriceProgress();
                    // Offline, no request is made, the spinner is hidden and the callback is not
                    // called.
                    if (MainApplication.isConnected) {
                        SharedPreferences pref_setting = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
                        int customer_id = pref_setting.getInt("customer_id", -1);
                        // A session token on newBooking means its own customer id replaces the
                        // stored one.
                        if (CustomerUtils.newBooking.getAccessToken() != null) {
                            customer_id = CustomerUtils.newBooking.getCustomer_id();
                        }
                        String booking_id_new = "";
                        // An existing booking's id is sent only when it is above 0; otherwise the
                        // field is empty.
                        if (booking != null && booking.getId() > 0) {
                            booking_id_new = booking.getId() + "";
                        }

                        final JSONArray attributesArray = attributesObject(attributesSnapshot);

                        // Asks for a price that respects the minimum price, with none of the unit
                        // price, extra charge or discount marked as changed by hand.
                        final FormBody.Builder builder = new FormBody.Builder()
                                .add("booking_id", booking_id_new + "")
                                .add("service_id", bookingService.getServiceID() + "")
                                .add("clone", bookingService.getClone() + "")
                                .add("rate_id", bookingService.getSelectedServiceRateID() + "")
                                .add("quantity", bookingService.getSize() + "")
                                .add("unit_price", bookingService.getPrice() + "")
                                .add("consider_min_price", 1 + "")
                                .add("is_unit_price_changed", 0 + "")
                                .add("is_extra_charge_changed", 0 + "")
                                .add("is_discount_changed", 0 + "")
                                .add("is_discount_type_changed", 0 + "")
                                .add("tax_rate_id", bookingService.getTaxRate() != null ? bookingService.getTaxRate().getTaxRateId() + "" : "")
                                .add("tax_value", bookingService.getTaxRate() != null ? bookingService.getTaxRate().getTaxRateValue() + "" : "")
                                .add("city_id", CustomerUtils.newBooking.getBookingCityId() + "")
                                .add("state", CustomerUtils.newBooking.getBookingState() + "")
                                .add("suburb", CustomerUtils.newBooking.getBookingSubUrb() + "")
                                .add("postcode", CustomerUtils.newBooking.getBookingPostCode() + "")
                                .add("attributes", attributesArray + "")
                                .add("new_booking_from_customer", "1");
                        // Both -1, the missing-key default, and 0 leave the customer out of the
                        // request.
                        if (customer_id != -1 && customer_id != 0) {
                            builder.add("customer_id", customer_id + "");//if user logged in.
                        }

                        CustomerAttributesPricesResponse response = RequestWrapper.countServiceAndAttributesPrices(builder);

                        // A missing or unauthorised answer only hides the spinner; the callback is
                        // not called, so isPriceFinishedCalculated is not set back.
                        if (response != null && response.isAuthrezed()) {

                            sub_total = response.getResult().getTotal();
                            double serviceTax = response.getResult().getService_tax();


                            double otherPrices = 0;
                            //other prices
                            if (bookingService.getBookingServiceProducts() != null && bookingService.getBookingServiceProducts().size() > 0) {
                                for (BookingServiceProducts selectedProduct : bookingService.getBookingServiceProducts()) {
                                    otherPrices += selectedProduct.getSubTotal();
                                }
                            }

                            // Product subtotals are added on top: a server total of 100 with
                            // products of 15 and 5 gives 120.
                            sub_total = sub_total + otherPrices;

                            // When prices include tax the total is the subtotal; otherwise the
                            // service tax is added, so 120 with a tax of 12 gives 132.
                            if (include_tax) {
                                bookingService.setTotal(sub_total);
                            } else {
                                bookingService.setTotal(sub_total + serviceTax);
                            }

                            bookingService.setSubTotal(sub_total);
                            // The formatted total replaces whatever total text the answer carried,
                            // and is what the estimate page shows.
                            response.setTotal_price(Utils.fromHtml(currency_symbol) + Utils.precision5.format(bookingService.getTotal()));
                            if (response.getTotal_price() != null) {
                                tempTotalPrice = response.getTotal_price();
                            } else {
                                tempTotalPrice = "";
                            }
                            // The tax is stored on the service's own rate object, which
                            // saveEstimate later reads.
                            bookingService.getTaxRate().setService_tax(serviceTax);
                            GST = serviceTax;
                            subtotal = sub_total;

                            if (response.getResult() != null) {
                                double totalDiscount = response.getResult().getTotal_discount();
                                double price = 0;
                                double quantity = 0;
                                double extraCharge = 0;
                                // Without price attributes the temp price, quantity and extra
                                // charge are 0; these temp values are what saveEstimate later
                                // sends.
                                if (response.getResult().getPrice_attributes() != null) {
                                    price = Utils.tokenizeNumber(
                                            response.getResult().getPrice_attributes().getPrice());
                                    quantity = Utils.tokenizeNumber(
                                            response.getResult().getPrice_attributes().getQuantity());
                                    extraCharge = Utils.tokenizeNumber(response.getResult().getPrice_attributes().getExtra_charge());
                                }
                                bookingService.setEstimate_hours(response.getResult().getService_time());
                                bookingService.setTempPrice(price);
                                bookingService.setTempTotalDiscount(totalDiscount);
                                bookingService.setTempSize(quantity);
                                bookingService.setTempExtraCharge(extraCharge);
                            }

                            // The callback runs on this executor thread, before the price label is
                            // updated, so callers post their view work to the main thread.
                            if (getPriceValues != null) {
                                getPriceValues.getPriceValues(response);
                            }

                            // The label shows the subtotal, not the taxed total.
                            setPrice(CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision5.format(sub_total));
                        } else
                            hidePriceProgressError();
                    } else {
                        hidePriceProgressError();
                    }
                } catch (Exception e) {
                    // Any failure, such as a missing part of the answer, hides the spinner and is
                    // logged.
                    hidePriceProgressError();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

            }
        });

        return CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision5.format(sub_total);
    }

    /**
     * Leaving flow 2 resets the booking built for the customer. The editable attributes are merged
     * into attributesListFinal and set on the service, so an entry of this service already in the
     * shared list keeps what was entered, and the screen closes with the default cancelled result.
     */
    @Override
    public void onBackPressed() {
        try {
            if (isAddEdit == 2 && editAddNewService != 3) {
                CustomerUtils.resetCompleteBookingWithCustomer();
            }
            CustomerUtils.hideMyKeyboard(view_pager);
            attributesForSaving.clear();
            attributesForSaving.addAll(serviceAttributeHashMap.values());
            attributesListFinal.addAll(attributesForSaving);

            if (bookingService != null) {
                bookingService.setServiceAttributeList(attributesListFinal);
            }
            finish();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }

    /**
     * Returns a new list value with the listed fields copied; any field not listed keeps the new
     * object's default.
     */
    public ContractorAttributeListValue getAttributeListValue(ContractorAttributeListValue attributeListValue) {
        ContractorAttributeListValue contractorAttributeListValue = new ContractorAttributeListValue();
        contractorAttributeListValue.setAttribute_id(attributeListValue.getAttribute_id());
        contractorAttributeListValue.setAttribute_value_id(attributeListValue.getAttribute_value_id());
        contractorAttributeListValue.setAttribute_value(attributeListValue.getAttribute_value());
        contractorAttributeListValue.setImages(attributeListValue.getImages());
        contractorAttributeListValue.setExtra_info(attributeListValue.getExtra_info());
        contractorAttributeListValue.setUnit_price(attributeListValue.getUnit_price());
        contractorAttributeListValue.setAdditional_time(attributeListValue.getAdditional_time());
        contractorAttributeListValue.setCost(attributeListValue.getCost());
        contractorAttributeListValue.setDependency(attributeListValue.getDependency());
        return contractorAttributeListValue;
    }

    /**
     * Returns a new attribute with the listed fields copied; its list values are never set, so the
     * copy keeps the new object's default for them.
     */
    public ContractorAttribute getCopyOFAttribute(ContractorAttribute attribute) {
        ContractorAttribute contractorAttribute = new ContractorAttribute();
        contractorAttribute.setAttribute_id(attribute.getAttribute_id());
        contractorAttribute.setContractor_attribute_default_value(attribute.getContractor_attribute_default_value());
        contractorAttribute.setContractor_attribute_name(attribute.getContractor_attribute_name());
        contractorAttribute.setContractor_attribute_type(attribute.getContractor_attribute_type());
        contractorAttribute.setContractor_attribute_type_id(attribute.getContractor_attribute_type_id());
        contractorAttribute.setContractor_attribute_variable_name(attribute.getContractor_attribute_variable_name());
        contractorAttribute.setContractor_company_id(attribute.getContractor_company_id());
        contractorAttribute.setContractor_extra_info(attribute.getContractor_extra_info());
        contractorAttribute.setContractor_is_list(attribute.getContractor_is_list());
        contractorAttribute.setContractor_is_price_attribute(attribute.getContractor_is_price_attribute());
        contractorAttribute.setContractor_is_readonly(attribute.getContractor_is_readonly());
        contractorAttribute.setContractorServices(attribute.getContractorServices());
        contractorAttribute.setDefaultImage(attribute.getDefaultImage());
        contractorAttribute.setDefaultImageCompressed(attribute.getDefaultImageCompressed());
        contractorAttribute.setDefaultImageLarge(attribute.getDefaultImageLarge());
        contractorAttribute.setId(attribute.getId());
        contractorAttribute.setIs_hidden(attribute.is_hidden());
        contractorAttribute.setIs_hidden_customer(attribute.isIs_hidden_customer());
        contractorAttribute.setService_id(attribute.getService_id());
        contractorAttribute.setCost(attribute.getCost());
        contractorAttribute.setOrder(attribute.getOrder());
        contractorAttribute.setIsMandatory(attribute.getIsMandatory());
        contractorAttribute.setNew(attribute.isNew());
        contractorAttribute.setMax(attribute.getMax());
        contractorAttribute.setMin(attribute.getMin());
        contractorAttribute.setTitle(attribute.getTitle());
        contractorAttribute.setPosition_in_pager(attribute.getPosition_in_pager());
        return contractorAttribute;
    }

    /**
     * Loads a saved booking into the shared state for flow 2. It empties the service list, copies
     * the booking's addresses and selected properties into newBooking, shows the loading spinner,
     * and queues the load on the executor. The load fetches the company's categories, storing its
     * flags and attachment paths, then the details of the booking's services, and rebuilds one
     * NewBookingServices per booking service into the shared list, taking the one whose id equals
     * bookingServiceId as bookingService. The pages are built on the main thread at the end, only
     * when such a service is set.
     */
    public void setServicesToNewObject() {
        if (CustomerUtils.newBookingServicesList != null) {
            // The old list is emptied before being replaced, so any screen still holding it sees
            // it empty.
            CustomerUtils.newBookingServicesList.clear();
        }
        CustomerUtils.newBookingServicesList = new ArrayList<>();

        // Addresses are copied into a new list only when the booking has some; otherwise
        // newBooking keeps its earlier addresses.
        if (booking.getAddresses() != null && !booking.getAddresses().isEmpty()) {
            ArrayList customersAddresses = new ArrayList<>(booking.getAddresses());
            CustomerUtils.newBooking.setBookingAddresses(customersAddresses);
        }
        // Old selected properties are cleared first, so a booking without properties leaves none
        // selected.
        if (CustomerUtils.newBooking.getBookingSelectedProperties() != null) {
            CustomerUtils.newBooking.getBookingSelectedProperties().clear();
        }

        if (booking.getSelectedProperties() != null && !booking.getSelectedProperties().isEmpty()) {

            CustomerUtils.newBooking.setBookingSelectedProperties(new ArrayList<>(booking.getSelectedProperties()));
        }
        showProgressBar();

        editBookingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    FormBody.Builder builder = new FormBody.Builder();
                    // The first request asks for the company's categories in the booking's area.
                    builder.add("company_id", Constants.COMPANY_ID);
                    builder.add("city_id", CustomerUtils.newBooking.getBookingCityId() + "");
                    builder.add("state", CustomerUtils.newBooking.getBookingState() + "");
                    builder.add("suburb", CustomerUtils.newBooking.getBookingSubUrb() + "");
                    builder.add("postCode", CustomerUtils.newBooking.getBookingPostCode() + "");
                    builder.add("os", "android").add("s3", "1");

                    CategoriesServicesResponse categoriesServicesResponse = RequestWrapper.getServicesCategories(builder, false);
                    if (categoriesServicesResponse != null) {
                        boolean isShowProperties = categoriesServicesResponse.isShow_property_type();
                        boolean isUploadFormImages = categoriesServicesResponse.isUpload_image_forms();
                        boolean isUploadImagesMandatory = categoriesServicesResponse.isUploadImageMandatory();
                        boolean isNewServiceViewDisplayType = categoriesServicesResponse.isNewServiceViewDisplayType();
                        boolean showSearchIconInServiceList = categoriesServicesResponse.isShowSearchIconInServiceList();
                        boolean isIncludeTax = categoriesServicesResponse.isInclude_tax();
                        boolean isViewPaymentForm = categoriesServicesResponse.isView_payment_form();
                        boolean isShowFreeParking = categoriesServicesResponse.isShow_free_parking();
                        String address_label = categoriesServicesResponse.getAddress_label();
                        String second_address_label = categoriesServicesResponse.getSecond_address_label();
                        boolean enable_second_address = categoriesServicesResponse.isEnable_second_address();
                        String third_address_label = categoriesServicesResponse.getThird_address_label();
                        boolean enable_three_addresses = categoriesServicesResponse.isEnable_third_address();
                        boolean enable_multi_quotes = categoriesServicesResponse.isMultiple_bookings();
                        boolean at_least_one_property_required = categoriesServicesResponse.isAt_least_one_property_required();
                        boolean isShowCustomerPortalCustomisedForms = categoriesServicesResponse.isShow_customer_forms();
                        String defaultNoteText = categoriesServicesResponse.getUpload_text_note();
                        // Each attachment path replaces the global one only when the answer has a
                        // non-empty value; empty ones keep the earlier path.
                        if (categoriesServicesResponse.getAttachments_path() != null && !categoriesServicesResponse.getAttachments_path().equalsIgnoreCase("")) {
                            RequestWrapper.FILES_SERVER_PATH = categoriesServicesResponse.getAttachments_path();
                        }

                        if (categoriesServicesResponse.getImage_attachment() != null && !categoriesServicesResponse.getImage_attachment().equalsIgnoreCase("")) {
                            Constants.IMAGE_ATTACHMENT = categoriesServicesResponse.getImage_attachment();
                        }

                        if (categoriesServicesResponse.getCompany_image_attachment() != null && !categoriesServicesResponse.getCompany_image_attachment().equalsIgnoreCase("")) {
                            Constants.COMPANY_IMAGE_ATTACHMENT = categoriesServicesResponse.getCompany_image_attachment();
                        }

                        if (categoriesServicesResponse.getAudio_attachment() != null && !categoriesServicesResponse.getAudio_attachment().equalsIgnoreCase("")) {
                            Constants.AUDIO_ATTACHMENT = categoriesServicesResponse.getAudio_attachment();
                        }

                        if (categoriesServicesResponse.getFiles_attachment() != null && !categoriesServicesResponse.getFiles_attachment().equalsIgnoreCase("")) {
                            Constants.FILES_ATTACHMENT = categoriesServicesResponse.getFiles_attachment();
                        }

                        if (categoriesServicesResponse.getUser_attachment() != null && !categoriesServicesResponse.getUser_attachment().equalsIgnoreCase("")) {
                            Constants.USER_ATTACHMENT = categoriesServicesResponse.getUser_attachment();
                        }

                        if (categoriesServicesResponse.getCustomers_pic_attachment() != null && !categoriesServicesResponse.getCustomers_pic_attachment().equalsIgnoreCase("")) {
                            Constants.CUSTOMERS_PIC_ATTACHMENT = categoriesServicesResponse.getCustomers_pic_attachment();
                        }
                        // The paths and flags are saved to preferences through the last activity.
                        CustomerSharedPreferenceConstant.setSharedPreferenceAttachmentPaths(MainApplication.sLastActivity);

                        CustomerSharedPreferenceConstant.setSharedPreferenceCompanyFlags(MainApplication.sLastActivity, isShowProperties, isUploadFormImages, isUploadImagesMandatory, isNewServiceViewDisplayType, showSearchIconInServiceList, isIncludeTax, isViewPaymentForm, isShowFreeParking, address_label, second_address_label, enable_second_address, third_address_label, enable_three_addresses, enable_multi_quotes, at_least_one_property_required, isShowCustomerPortalCustomisedForms, defaultNoteText);

                        // The details request runs only when at least one category came back;
                        // otherwise no services are rebuilt.
                        if (categoriesServicesResponse.getCategories() != null && !categoriesServicesResponse.getCategories().isEmpty()) {
                            JSONArray selectedServices = new JSONArray();
                            // The ids of all booking services go out as one JSON array, e.g.
                            // [5,7].
                            for (BookingService bookingService : booking.getBookingService()) {

                                selectedServices.put(bookingService.getServiceID());
                            }

                            builder = new FormBody.Builder();
                            builder.add("company_id", Constants.COMPANY_ID);

                            builder.add("service_id", selectedServices + "");
                            builder.add("city_id", CustomerUtils.newBooking.getBookingCityId() + "");
                            builder.add("state", CustomerUtils.newBooking.getBookingState() + "");
                            builder.add("suburb", CustomerUtils.newBooking.getBookingSubUrb() + "");
                            builder.add("postCode", CustomerUtils.newBooking.getBookingPostCode() + "");
                            builder.add("os", "android").add("s3", "1");

                            ServicesDetailsResponse servicesDetailsResponse = RequestWrapper.getServicesDetails(builder, false);
                            if (servicesDetailsResponse != null) {
                                if (servicesDetailsResponse.getService() != null) {
                                    List<ContractorServices> services = servicesDetailsResponse.getService();
                                    for (BookingService bookingService : booking.getBookingService()) {

                                        // One new service per booking service, in booking order.
                                        NewBookingServices services1 = new NewBookingServices();
                                        services1.setCountable(bookingService.isCountable());
                                        services1.setChargeBY(bookingService.getChargeBY());
                                        services1.setClone(bookingService.getClone());
                                        // A stored value of 1 turns the minimum-price rule on; any
                                        // other value turns it off.
                                        services1.setConsiderMinPrice(bookingService.getConsider_min_price() == 1);
                                        services1.setIs_free(bookingService.getIs_free());
                                        services1.setAllow_recurring(bookingService.isAllow_recurring());

                                        // Convert unit price to double (remove the comma)
                                        double unit_price_new = Utils.tokenizeNumber(bookingService.getUnit_price().replace(",", ""));
                                        services1.setPrice(unit_price_new);

                                        // Convert quantity to double (remove the comma)
                                        double quantity_new = Utils.tokenizeNumber(bookingService.getQuantity().replace(",", ""));
                                        services1.setSizeUnit("");

                                        services1.setPriceUnit("");

                                        services1.setServiceName(bookingService.getService_name());
                                        services1.setServiceID(bookingService.getServiceID());
                                        services1.setSelectedServiceRateID(bookingService.getServiceRateID());

                                        ServicesTaxRate servicesTaxRate = new ServicesTaxRate();

                                        servicesTaxRate.setTaxRateId(bookingService.getTax_rate_id());
                                        servicesTaxRate.setTaxRateValue(bookingService.getTax_rate_value());
                                        servicesTaxRate.setService_tax(bookingService.getService_tax());

                                        services1.setTaxRate(servicesTaxRate);
                                        // The size is set only from a non-empty quantity, while
                                        // the temp size below is set either way.
                                        if (!bookingService.getQuantity().isEmpty() && bookingService.getQuantity().length() > 0) {
                                            services1.setSize(quantity_new);
                                        }
                                        // The booking total is narrowed to float for the subtotal
                                        // and the starting total, so a total of 0.1 becomes about
                                        // 0.10000000149 as a double.
                                        services1.setSubTotal(bookingService.getTotal().floatValue());
                                        double total = bookingService.getTotal().floatValue();
                                        services1.setMinPrice(bookingService.getMin_price());
                                        // When the minimum price applies and the total is at or
                                        // below it, the minimum is used.
                                        if (services1.isConsiderMinPrice() && total <= services1.getMinPrice()) {
                                            total = services1.getMinPrice();
                                        }
                                        // Unless prices already include tax, adds VAT as a
                                        // percentage of the total. A total of 200 with a VAT of
                                        // 10 becomes 220.
                                        if (!include_tax) {
                                            total = total + ((vatValue / 100) * total);
                                        }

                                        services1.setTotal(total);
                                        services1.setPrice_variable_name(bookingService.getUnit_price_variable_name());
                                        services1.setQuantity_variable_name(bookingService.getQuantity_variable_name());
                                        services1.setPrice_equation(bookingService.getPriceEquation());

                                        // A positive service time is preferred to the estimate
                                        // hours; when the booking service has no saved attributes,
                                        // both are replaced below by the definition's estimate
                                        // hours.
                                        if (bookingService.getService_time() > 0) {
                                            services1.setEstimate_hours(bookingService.getService_time());
                                        } else {
                                            services1.setEstimate_hours(bookingService.getEstimate_hours());
                                        }
                                        services1.setTempPrice(unit_price_new);
                                        services1.setTempSize(quantity_new);

                                        List<ContractorAttribute> attributeList = new ArrayList<>();

                                        // Without saved attributes only the definition's quantity
                                        // texts, labels and object are copied, and no attribute
                                        // list is set.
                                        if (bookingService.getServiceAttributes() == null) {
                                            for (int i = 0; i < services.size(); i++) {
                                                if (services.get(i).getService_id() == bookingService.getServiceID()) {
                                                    ContractorServices contractorServices = services.get(i);
                                                    services1.setQuantityImageCompressed(contractorServices.getQuantityImageCompressed());
                                                    services1.setQuantityTitle(contractorServices.getQuantityTitle());
                                                    services1.setQuantityDescription(contractorServices.getQuantityDescription());
                                                    services1.setUnitLabel(contractorServices.getUnitLabel());
                                                    services1.setServicesObject(contractorServices);
                                                    services1.setEstimate_hours(contractorServices.getEstimate_hours());
                                                    break;
                                                }
                                            }
                                        } else {

                                            // Each saved attribute becomes a new attribute,
                                            // completed from the matching definition below.
                                            for (ServiceAttribute serviceAttribute : bookingService.getServiceAttributes()) {
                                                ContractorAttribute contractorAttribute = new ContractorAttribute();
                                                contractorAttribute.setIs_hidden(serviceAttribute.is_hidden());
                                                contractorAttribute.setAttribute_id(serviceAttribute.getAttributeID());
                                                contractorAttribute.setService_id(bookingService.getServiceID());
                                                contractorAttribute.setContractor_attribute_name(serviceAttribute.getServiceAttrubuteName());
                                                contractorAttribute.setContractor_attribute_variable_name(serviceAttribute.getServiceAttributeVariableName());
                                                contractorAttribute.setContractor_attribute_type(serviceAttribute.getViewTypeContractor());
                                                contractorAttribute.setIs_hidden_customer(serviceAttribute.isIs_hidden_customer());


                                                // Looks up the definition of this service by id; the
                                                // first match is used.
                                                for (int i = 0; i < services.size(); i++) {
                                                    if (services.get(i).getService_id() == bookingService.getServiceID()) {
                                                        ContractorServices contractorServices = services.get(i);
                                                        services1.setQuantityImageCompressed(contractorServices.getQuantityImageCompressed());
                                                        services1.setQuantityTitle(contractorServices.getQuantityTitle());
                                                        services1.setQuantityDescription(contractorServices.getQuantityDescription());
                                                        services1.setUnitLabel(contractorServices.getUnitLabel());
                                                        services1.setServicesObject(contractorServices);
                                                        services1.setCountable(contractorServices.isCountable());
                                                        Collection<ContractorAttribute> attributes = contractorServices.getContractor_attribute();

                                                        // Every definition attribute is scanned, so the
                                                        // discount, unit labels and price are set from the
                                                        // definition once per saved attribute, each time
                                                        // with the same result.
                                                        for (ContractorAttribute contractorAttribute2 : attributes) {
                                                            if (contractorAttribute2.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.service_discount_variable_name))) {
                                                                if (contractorAttribute2.getContractor_attribute_default_value() != null && contractorAttribute2.getContractor_attribute_default_value().length() > 0) {
                                                                    services1.setDiscount(Double.parseDouble(contractorAttribute2.getContractor_attribute_default_value()));
                                                                }
                                                                services1.setDiscount_variable_name(contractorAttribute2.getContractor_attribute_variable_name());
                                                            }
                                                            // Here the unit labels take the trimmed default
                                                            // without the "per " prefix the other paths add.
                                                            if (contractorAttribute2.getContractor_attribute_variable_name().equalsIgnoreCase("unit_price") && contractorAttribute2.getContractor_attribute_default_value() != null && contractorAttribute2.getContractor_attribute_default_value().length() > 0) {
                                                                services1.setPriceUnit(contractorAttribute2.getContractor_attribute_default_value().trim());
                                                                services1.setSizeUnit(contractorAttribute2.getContractor_attribute_default_value().trim());
                                                            }
                                                            if (contractorAttribute2.getContractor_attribute_variable_name().equalsIgnoreCase("price")) {
                                                                // An empty or blank price default gives a price of
                                                                // 0.
                                                                if (!contractorAttribute2.getContractor_attribute_default_value().trim().isEmpty()) {
                                                                    services1.setPrice(Double.valueOf(contractorAttribute2.getContractor_attribute_default_value()));
                                                                } else {
                                                                    services1.setPrice(0);
                                                                }
                                                            }
                                                            // The matching definition supplies the flags,
                                                            // default value, cost and limits; the order is set
                                                            // to i, the definition's index in the services list.
                                                            if (contractorAttribute2.getAttribute_id() == serviceAttribute.getAttributeID()) {
                                                                contractorAttribute.setIs_hidden(serviceAttribute.is_hidden());
                                                                contractorAttribute.setIs_hidden_customer(serviceAttribute.isIs_hidden_customer());
                                                                contractorAttribute.setContractor_attribute_type_id(contractorAttribute2.getContractor_attribute_type_id());
                                                                contractorAttribute.setContractor_is_list(contractorAttribute2.getContractor_is_list());
                                                                contractorAttribute.setContractor_is_readonly(contractorAttribute2.getContractor_is_readonly());
                                                                contractorAttribute.setContractor_is_price_attribute(contractorAttribute2.getContractor_is_price_attribute());
                                                                contractorAttribute.setContractor_extra_info(contractorAttribute2.getContractor_extra_info());
                                                                contractorAttribute.setContractor_attribute_variable_name(contractorAttribute2.getContractor_attribute_variable_name());
                                                                contractorAttribute.setContractor_company_id(contractorAttribute2.getContractor_company_id());
                                                                contractorAttribute.setContractorServices(contractorAttribute2.getContractorServices());
                                                                contractorAttribute.setContractor_attribute_default_value(contractorAttribute2.getContractor_attribute_default_value());
                                                                contractorAttribute.setCost(contractorAttribute2.getCost());
                                                                contractorAttribute.setOrder(i);
                                                                contractorAttribute.setIsMandatory(contractorAttribute2.getIsMandatory());
                                                                contractorAttribute.setNew(contractorAttribute2.isNew());
                                                                contractorAttribute.setMax(contractorAttribute2.getMax());
                                                                contractorAttribute.setMin(contractorAttribute2.getMin());
                                                                contractorAttribute.setTitle(contractorAttribute2.getTitle());
                                                            }
                                                        }

                                                        break;
                                                    }
                                                }

                                                // The saved values become the list values of the new
                                                // attribute.
                                                List<ContractorAttributeListValue> contractorAttributeListValues = new ArrayList<>();

                                                if (serviceAttribute.getServiceAttributeValues() != null && !serviceAttribute.getServiceAttributeValues().isEmpty()) {
                                                    int j = 0;
                                                    for (ServiceAttributeValue serviceAttributeValue : serviceAttribute.getServiceAttributeValues()) {
                                                        ContractorAttributeListValue contractorAttributeListValue = new ContractorAttributeListValue();
                                                        contractorAttributeListValue.setAttribute_id(serviceAttribute.getAttributeID());
                                                        contractorAttributeListValue.setCost(serviceAttributeValue.getCost());
                                                        // With exactly one saved value its cost is also the
                                                        // attribute's cost.
                                                        if (serviceAttribute.getServiceAttributeValues().size() == 1) {
                                                            contractorAttribute.setCost(serviceAttributeValue.getCost());
                                                        }
                                                        // Only the first value, and only when its text is
                                                        // present, becomes the default: its value id for
                                                        // dropdown and Enum, its text for other types.
                                                        if (serviceAttributeValue.getValue() != null) {
                                                            contractorAttributeListValue.setAttribute_value(serviceAttributeValue.getValue());
                                                            if (j == 0) {//SET FIRST VALUUE IN DEFAULT VALUES
                                                                if (serviceAttribute.getViewTypeContractor() == ContractorAttribute.ViewTypeContractor.dropdown || serviceAttribute.getViewTypeContractor() == ContractorAttribute.ViewTypeContractor.Enum) {
                                                                    contractorAttribute.setContractor_attribute_default_value(serviceAttributeValue.getAttributeValueID());
                                                                } else {
                                                                    contractorAttribute.setContractor_attribute_default_value(serviceAttributeValue.getValue());
                                                                }
                                                            }
                                                        }
                                                        try {
                                                            // An id that is not a whole number is left unset and
                                                            // the error is only printed.
                                                            if (serviceAttributeValue.getAttributeValueID() != null && serviceAttributeValue.getAttributeValueID().length() > 0) {
                                                                contractorAttributeListValue.setAttribute_value_id(Integer.parseInt(serviceAttributeValue.getAttributeValueID()));
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        // Each value is linked back to its new attribute.
                                                        contractorAttributeListValue.setContractor_type_attribute(contractorAttribute);
                                                        contractorAttributeListValues.add(contractorAttributeListValue);
                                                        j++;
                                                    }
                                                }
                                                contractorAttribute.setContractorAttributeListValue(contractorAttributeListValues);
                                                attributeList.add(contractorAttribute);
                                                services1.setServiceAttributeList(attributeList);
                                            }
                                        }

                                        if (bookingService.getBookingServiceProducts() != null && bookingService.getBookingServiceProducts().size() > 0) {
                                            services1.setBookingServiceProducts((ArrayList<BookingServiceProducts>) bookingService.getBookingServiceProducts());
                                        }

                                        // The service to edit is the one with the booking service
                                        // id given at launch; if none matches, bookingService
                                        // keeps its earlier value.
                                        if (bookingService.getId() == bookingServiceId) {
                                            GetQuoteActivity.this.bookingService = new NewBookingServices();
                                            GetQuoteActivity.this.bookingService = services1;
                                        }
                                        // Every rebuilt service is added to the shared list, the
                                        // edited one included.
                                        CustomerUtils.newBookingServicesList.add(services1);
                                    }
                                }
                            }
                        }
                    }
                    // The spinner is dismissed once the load reaches this point, whether or not
                    // anything was found.
                    dismissProgressBar();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Pages are built only when a service to edit is set; the
                                // attribute builder also sets the title and the Save label.
                                if (tv_title != null && bookingService != null) {
                                    tv_title.setText(bookingService.getServiceName());

                                    List<ContractorAttribute> attributes = getContractorAttributesIFEditBooking();
                                    pages.addAll(attributes);
                                    pages.add("estimate");
                                    adapter = new AttributeServiceAdapter(getSupportFragmentManager(), GetQuoteActivity.this, pages, bookingService);
                                    setPagerAdapter();
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);

                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);

                    e.printStackTrace();
                }
            }
        });

        // Queued behind any pending price request on the single executor thread.
        executor.submit(editBookingThread);

    }

    /**
     * Applies the per-attribute prices of a price answer to the page now shown. For each priced
     * attribute whose id is on that page and whose type is text_input or long_text, each returned
     * value's price is written as the cost of the editable attribute with that id,
     * attributesForSaving is refilled from the map and the page redraws its costs; with several
     * values the last price stays. It then marks the price as done so the next tap on Next moves
     * on.
     */
    public void showCostOnInputTextCase(CustomerAttributesPricesResponse response) {
        if (view_pager != null && adapter != null) {
            // The page is the one shown when the answer is applied, not the one shown when the
            // price was asked.
            int position = view_pager.getCurrentItem();
            if (adapter.getFragment(position) != null) {
                if (adapter.getFragment(position) instanceof NewAttributeFragment) {
                    if (response.getResult() != null) {
                        ArrayList<CustomerAttributesPricesResponse.AttributesPricesApp> attributesPricesApps = response.getResult().getAttributes_prices_app();
                        for (int i = 0; i < attributesPricesApps.size(); i++) {

                            ArrayList<ContractorAttribute> attributes = ((NewAttributeFragment) adapter.getFragment(position)).contractorAttributes;
                            for (int j = 0; j < attributes.size(); j++) {
                                ContractorAttribute attribute = attributes.get(j);
                                if (attribute.getAttribute_id() == attributesPricesApps.get(i).getAttribute_id()) {

                                    ArrayList<CustomerAttributesPricesResponse.Values> values2 = attributesPricesApps.get(i).getValues();
                                    switch (attributesPricesApps.get(i).getViewTypeContractor()) {
                                        case text_input:
                                            for (int w = 0; w < values2.size(); w++) {
                                                ContractorAttribute attribute2 = serviceAttributeHashMap.get(attribute.getAttribute_id());
                                                attribute2.setCost(values2.get(w).getPrice());
                                                serviceAttributeHashMap.put(attribute.getAttribute_id(), attribute2);
                                                attributesForSaving.clear();
                                                attributesForSaving.addAll(serviceAttributeHashMap.values());

                                                ((NewAttributeFragment) adapter.getFragment(position)).refreshCostInputText();
                                            }
                                            break;

                                        case long_text:
                                            for (int w = 0; w < values2.size(); w++) {
                                                ContractorAttribute attribute2 = serviceAttributeHashMap.get(attribute.getAttribute_id());
                                                attribute2.setCost(values2.get(w).getPrice());
                                                serviceAttributeHashMap.put(attribute.getAttribute_id(), attribute2);
                                                attributesForSaving.clear();
                                                attributesForSaving.addAll(serviceAttributeHashMap.values());

                                                ((NewAttributeFragment) adapter.getFragment(position)).refreshCostInputText();
                                            }
                                            break;

                                        default:
                                            // do nothing
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Set even when the page is not an attribute page or nothing matched.
        isPriceFinishedCalculated = true;
    }

    /**
     * Closes with RESULT_OK and an empty intent, set on the parent activity when this one is
     * embedded in one.
     */
    public void finishActivity() {
        Intent intent = new Intent();

        if (getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Posted through the last activity; does nothing when there is none.
     */
    private void showProgressBar() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {


                        pb_loading_booking.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void dismissProgressBar() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {


                        pb_loading_booking.setVisibility(View.GONE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * shutdownNow interrupts the running task and drops queued ones, such as a waiting price
     * request or the edit-booking load.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdownNow();
    }

    /**
     * Both buttons are switched on the main thread, so callers may use it from any thread.
     */
    public void disableSaveAndBookNowButton() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                tv_book_now.setEnabled(false);
                tv_save.setEnabled(false);
            }
        });
    }

    public void enableSaveAndBookNowButton() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_book_now.setEnabled(true);
                tv_save.setEnabled(true);
            }
        });
    }

    /**
     * Fetches the company's categories with only the company id and stores its flags and
     * attachment paths as the edit-booking load does. The flag is reset to false and the thread
     * started, and the method returns the flag's value at that moment without waiting for the
     * thread; the field becomes true once the thread receives a non-empty category list.
     */
    public boolean getServicesCategories() {
        isServicesCategoriesReturned = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("company_id", Constants.COMPANY_ID);
                    builder.add("os", "android").add("s3", "1");

                    CategoriesServicesResponse categoriesServicesResponse = RequestWrapper.getServicesCategories(builder, false);
                    if (categoriesServicesResponse != null) {
                        boolean isShowProperties = categoriesServicesResponse.isShow_property_type();
                        boolean isUploadFormImages = categoriesServicesResponse.isUpload_image_forms();
                        boolean isUploadImagesMandatory = categoriesServicesResponse.isUploadImageMandatory();
                        boolean isNewServiceViewDisplayType = categoriesServicesResponse.isNewServiceViewDisplayType();
                        boolean showSearchIconInServiceList = categoriesServicesResponse.isShowSearchIconInServiceList();
                        boolean isIncludeTax = categoriesServicesResponse.isInclude_tax();
                        boolean isViewPaymentForm = categoriesServicesResponse.isView_payment_form();
                        boolean isShowFreeParking = categoriesServicesResponse.isShow_free_parking();
                        String address_label = categoriesServicesResponse.getAddress_label();
                        String second_address_label = categoriesServicesResponse.getSecond_address_label();
                        boolean enable_second_address = categoriesServicesResponse.isEnable_second_address();
                        String third_address_label = categoriesServicesResponse.getThird_address_label();
                        boolean enable_three_addresses = categoriesServicesResponse.isEnable_third_address();
                        boolean enable_multi_quotes = categoriesServicesResponse.isMultiple_bookings();
                        boolean at_least_one_property_required = categoriesServicesResponse.isAt_least_one_property_required();
                        boolean isShowCustomerPortalCustomisedForms = categoriesServicesResponse.isShow_customer_forms();
                        String defaultNoteText = categoriesServicesResponse.getUpload_text_note();
                        if (categoriesServicesResponse.getAttachments_path() != null && !categoriesServicesResponse.getAttachments_path().equalsIgnoreCase("")) {
                            RequestWrapper.FILES_SERVER_PATH = categoriesServicesResponse.getAttachments_path();
                        }

                        if (categoriesServicesResponse.getImage_attachment() != null && !categoriesServicesResponse.getImage_attachment().equalsIgnoreCase("")) {
                            Constants.IMAGE_ATTACHMENT = categoriesServicesResponse.getImage_attachment();
                        }

                        if (categoriesServicesResponse.getCompany_image_attachment() != null && !categoriesServicesResponse.getCompany_image_attachment().equalsIgnoreCase("")) {
                            Constants.COMPANY_IMAGE_ATTACHMENT = categoriesServicesResponse.getCompany_image_attachment();
                        }

                        if (categoriesServicesResponse.getAudio_attachment() != null && !categoriesServicesResponse.getAudio_attachment().equalsIgnoreCase("")) {
                            Constants.AUDIO_ATTACHMENT = categoriesServicesResponse.getAudio_attachment();
                        }

                        if (categoriesServicesResponse.getFiles_attachment() != null && !categoriesServicesResponse.getFiles_attachment().equalsIgnoreCase("")) {
                            Constants.FILES_ATTACHMENT = categoriesServicesResponse.getFiles_attachment();
                        }

                        if (categoriesServicesResponse.getUser_attachment() != null && !categoriesServicesResponse.getUser_attachment().equalsIgnoreCase("")) {
                            Constants.USER_ATTACHMENT = categoriesServicesResponse.getUser_attachment();
                        }

                        if (categoriesServicesResponse.getCustomers_pic_attachment() != null && !categoriesServicesResponse.getCustomers_pic_attachment().equalsIgnoreCase("")) {
                            Constants.CUSTOMERS_PIC_ATTACHMENT = categoriesServicesResponse.getCustomers_pic_attachment();
                        }
                        CustomerSharedPreferenceConstant.setSharedPreferenceAttachmentPaths(MainApplication.sLastActivity);
                        CustomerSharedPreferenceConstant.setSharedPreferenceCompanyFlags(MainApplication.sLastActivity, isShowProperties, isUploadFormImages, isUploadImagesMandatory, isNewServiceViewDisplayType, showSearchIconInServiceList, isIncludeTax, isViewPaymentForm, isShowFreeParking, address_label, second_address_label, enable_second_address, third_address_label, enable_three_addresses, enable_multi_quotes, at_least_one_property_required, isShowCustomerPortalCustomisedForms, defaultNoteText);

                        if (categoriesServicesResponse.getCategories() != null && !categoriesServicesResponse.getCategories().isEmpty()) {
                            isServicesCategoriesReturned = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }).start();
        return isServicesCategoriesReturned;
    }
}
