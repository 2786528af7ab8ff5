/*
 * Runs a paged quote flow for one service: each editable attribute gets a pager page, followed by
 * a final "estimate" page, and the server prices the choices before the result is stored in the
 * shared Utils.newBookingServicesList. With isAddEdit 0 it builds a new NewBookingServices from
 * the passed service, or resumes one recorded in Utils.UnfinishedQuote. With isAddEdit 1 it
 * rebuilds the pages around the passed bookingService. The values being edited live in
 * serviceAttributeHashMap, keyed by attribute id, and are copied into attributesForSaving before
 * each price request or save. Attributes that get no page are parked in attributesListFinal and
 * merged with the edited ones when saving. getPrice posts the form on a new thread, writes the
 * server totals into the booking service and posts label updates to the main thread.
 */
package au.jallemex.app.activity.newbooking;

import android.app.Activity;
import android.content.Intent;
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

import au.jallemex.app.R;
import au.jallemex.app.Utils.ActivityBridge;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.newbooking.AttributeServiceAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ServicesTaxRate;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.fragment.newbooking.AttributeEstimateFragment;
import au.jallemex.app.fragment.newbooking.NewAttributeFragment;
import au.jallemex.app.interfaces.GetPriceValues;
import au.jallemex.customer.customeviewpager.UltraViewPager;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only onPageSelected does work among the pager callbacks; the scroll callbacks are empty.
 */
public class GetQuoteActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    public double GST;
    public ProgressBar pg_bar_pages;
    /**
     * Holds one ContractorAttribute per attribute page, followed by the single string "estimate"
     * as the last entry, and is handed to AttributeServiceAdapter as its page source.
     */
    public List<Serializable> pages = new ArrayList<>();
    public double subtotal;
    public double total;
    /**
     * Rebuilt from serviceAttributeHashMap before pricing, saving and going back. Its order
     * follows the HashMap's iteration order, not the page order.
     */
    public List<ContractorAttribute> attributesForSaving = new ArrayList<>();
    /**
     * Collects attributes that get no page: hidden ones, the long-text "Description", and a
     * one-off "quantity" when the service has no rates. Every save, book-now or back press appends
     * the current attributesForSaving to it.
     */
    public List<ContractorAttribute> attributesListFinal = new ArrayList<>();
    public FloatingActionButton fb_next, fb_prev;
    public String currency_symbol, vatName;
    public float vatValue;
    /**
     * 0 means adding a new quote and 1 means editing an existing one. bookNow also treats 2 as a
     * value that keeps this activity open.
     */
    public int isAddEdit;
    public TextView tv_save, tv_price, tv_GST, tv_sub_total, tv_gst_label, tv_estimate_total, tv_book_now, tv_title;
    public UltraViewPager view_pager;
    public ArrayList<Integer> showInEstimateAttributeIds = new ArrayList<>();
    ImageView iv_image;
    /**
     * Maps attribute id to the attribute being edited. A second attribute with the same id
     * replaces the first, so at most one entry per id is ever priced or saved.
     */
    public HashMap<Integer, ContractorAttribute> serviceAttributeHashMap = new HashMap<>();
    /**
     * position is the zero-based index of the selected pager page, updated in onPageSelected.
     * serviceIndex is where the edited service sits in Utils.newBookingServicesList.
     */
    public int position = 0, serviceIndex;
    public NewBookingServices bookingService;
    /**
     * While isPriceFinishedCalculated is false, the next button requests a price instead of moving
     * on. showCostOnInputTextCase sets it back to true.
     */
    public boolean isEditFromEstimateFragment = false, isPriceFinishedCalculated = true;
    ContractorServices service;
    LinearLayout ll_back;
    ViewGroup rl_toolbar_details;
    RelativeLayout rl_quote_price, rl_book_now;
    private AttributeServiceAdapter adapter;
    public ProgressBar pb_price;
    /**
     * Last total string built by getPrice from the server total alone, before product subtotals
     * are added.
     */
    public String tempTotalPrice = "";
    /**
     * Its size is used as the page count when setProgressBar works out the percentage for each
     * step.
     */
    public HashMap<String, ArrayList<ContractorAttribute>> groupAttributesListHashMap = new HashMap<>();
    ExecutorService executor;

    /**
     * Binds the views, reads the extras and the login user's currency and VAT settings, then
     * builds the pages for the chosen mode. The pager adapter only exists after the add or edit
     * branch below runs. Any other isAddEdit value leaves adapter null, and the later calls that
     * use it end in their own catch blocks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_get_quote);


        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        rl_quote_price = findViewById(R.id.rl_quote_price);
        tv_estimate_total = findViewById(R.id.tv_estimate_total);
        tv_save = findViewById(R.id.tv_save);
        tv_book_now = findViewById(R.id.tv_book_now);
        rl_book_now = findViewById(R.id.rl_book_now);
        tv_price = findViewById(R.id.tv_price);
        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_image = (ImageView) findViewById(R.id.iv_image);

        fb_next = (FloatingActionButton) findViewById(R.id.fb_next);
        fb_prev = (FloatingActionButton) findViewById(R.id.fb_prev);
        pg_bar_pages = (ProgressBar) findViewById(R.id.pg_bar_pages);
        view_pager = (UltraViewPager) findViewById(R.id.view_pager);
        rl_toolbar_details = (ViewGroup) findViewById(R.id.rl_toolbar_details);
        pb_price = (ProgressBar) findViewById(R.id.pb_price);
        executor = Executors.newFixedThreadPool(1);

        if (getIntent() != null) {
            try {

                // Any failure while reading the extras is swallowed. In that case service and
                // bookingService stay null and isAddEdit stays 0, so the add branch below then
                // works on a null service.
                Bundle extras = new ActivityBridge(GetQuoteActivity.this).getData(getIntent());
                if (extras != null) {
                    service = extras.getParcelable("service");
                    isAddEdit = extras.getInt("isAddEdit", 0);
                    bookingService = extras.getParcelable("bookingService");
                    serviceIndex = extras.getInt("serviceIndex", 0);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Utils.setHardwareAcceleratedON(getWindow());

        // Unlike the later checks, this read does not test the login user for null, so a logged-in
        // user is a precondition for opening the screen.
        currency_symbol = MainApplication.getLoginUser().getCurrency_symbol();


        vatName = MainApplication.getLoginUser().getVatName();
        vatValue = (float) MainApplication.getLoginUser().getVatValue();


        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 24dp is converted to pixels for the toolbar's top margin, so density 2.0 gives 48
            // pixels. Older platforms get no margin.
            int actionBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            Utils.setMarginTop((ViewGroup.MarginLayoutParams) rl_toolbar_details.getLayoutParams(), actionBarHeight);
        } else {
            Utils.setMarginTop((ViewGroup.MarginLayoutParams) rl_toolbar_details.getLayoutParams(), 0);
        }


        if (isAddEdit == 0) {
            // The fresh instance is only a starting point. getContractorAttributesIFAdd fills it
            // from the service and may replace it with a resumed unfinished quote.
            bookingService = new NewBookingServices();
            List<ContractorAttribute> newAttributeList = getContractorAttributesIFAdd();

            pages.addAll(newAttributeList);
            // The "estimate" marker must stay last so that the final page is the estimate page
            // that onPageSelected casts to AttributeEstimateFragment.
            pages.add("estimate");
            adapter = new AttributeServiceAdapter(getSupportFragmentManager(), GetQuoteActivity.this, pages, bookingService);
            setPagerAdapter();
        } else if (isAddEdit == 1) {
            // Edit mode needs the bookingService extra to be present, because its name is read
            // before anything else.
            tv_title.setText(bookingService.getServiceName());
            List<ContractorAttribute> newAttributeList = getContractorAttributesIFEdit();

            pages.addAll(newAttributeList);
            pages.add("estimate");
            adapter = new AttributeServiceAdapter(getSupportFragmentManager(), GetQuoteActivity.this, pages, bookingService);
            setPagerAdapter();
        }


        view_pager.setOnPageChangeListener(this);
        fb_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Utils.hideMyKeyboard(v);

                    // Page 0 has no earlier page. The quote price panel is hidden on every back
                    // step, including the one at page 0.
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
                    Utils.hideMyKeyboard(v);

                    // When the last price request has finished, the map is snapshotted into
                    // attributesForSaving before the page changes. The next page and any save then
                    // see the current values.
                    if (isPriceFinishedCalculated) {
                        attributesForSaving.clear();
                        attributesForSaving.addAll(serviceAttributeHashMap.values());

                        if (position != pages.size()) {
                            view_pager.setCurrentItem(position + 1);
                        }
                        // On the first forward step of a new quote, the booking service is
                        // appended to the shared list and its index is recorded under the service
                        // id. If the list already holds 2 entries, it goes in at index 2 and
                        // UnfinishedQuote maps the id to 2. The null check keeps later steps from
                        // adding it a second time.
                        if (isAddEdit == 0) {
                            if (Utils.UnfinishedQuote.get(service.getService_id()) == null) {
                                bookingService.setServiceAttributeList(attributesForSaving);
                                int posIndex = Utils.newBookingServicesList.size();
                                Utils.newBookingServicesList.add(bookingService);
                                Utils.UnfinishedQuote.put(service.getService_id(), posIndex);
                            }
                        }
                    } else {
                        // While a price is still pending, this press only asks for a fresh price
                        // and does not change page. The callback writes the per-attribute costs
                        // and sets isPriceFinishedCalculated back to true, so the next press moves
                        // forward.
                        getPrice(bookingService, attributesForSaving, new GetPriceValues() {
                            @Override
                            public void getPriceValues(CustomerAttributesPricesResponse s) {
                                showCostOnInputTextCase(s);
                            }
                        });
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
        // position is still 0 here, so the back arrow starts hidden and the progress bar shows the
        // first step.
        showHidePrevArrows();
        setProgressBar(position);
    }

    private void setPagerAdapter() {
        try {
            // A maximum of 100 matches the percentage steps that setProgressBar computes.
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
     * Copies the service's settings into bookingService, swaps in a recorded unfinished quote if
     * there is one, and then walks the service's attributes to decide which get a page. It returns
     * the page attributes in service order. A failure anywhere in the first try block, such as a
     * service without a tax rate, ends it early and returns whatever pages were collected so far.
     */
    private List<ContractorAttribute> getContractorAttributesIFAdd() {
        List<ContractorAttribute> newAttributeList = new ArrayList<>();

        try {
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
            bookingService.setService_location(service.getService_location());
            // The tax rate is copied into a new ServicesTaxRate, so the service tax that getPrice
            // later stores on the booking's tax rate does not touch the service's own object.
            ServicesTaxRate taxRate = new ServicesTaxRate();
            taxRate.setTaxRateId(service.getTax_rate().getTaxRateId());
            taxRate.setTaxRateValue(service.getTax_rate().getTaxRateValue());
            taxRate.setName(service.getTax_rate().getName());
            bookingService.setTaxRate(taxRate);

            // A one-off service always has size 1.0 and asks the server to apply the minimum
            // price, which getPrice sends as consider_min_price "1". Other charge types send "0".
            if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                bookingService.setSize(1.0);
                bookingService.setConsiderMinPrice(true);
            } else {
                bookingService.setConsiderMinPrice(false);
            }

            if (!service.getImages().isEmpty())
                bookingService.setServiceImage(service.getImages().get(0));

            bookingService.setPrice_equation(service.getContractor_price_equasion());

            // From here on, the booking service's attribute list is the same list object that the
            // next button clears and refills.
            bookingService.setServiceAttributeList(attributesForSaving);
            // Resume a quote for this service that was left unfinished
            Integer positionMap = Utils.UnfinishedQuote.get(service.getService_id());
            // When an unfinished quote for this service was recorded, bookingService becomes that
            // list entry, and the fields just set on the fresh instance are dropped. The stored
            // index must still be valid in Utils.newBookingServicesList; otherwise get throws and
            // the outer catch ends the method.
            if (positionMap != null) {
                NewBookingServices selectedUnfinishedService = Utils.newBookingServicesList.get(positionMap);
                bookingService = selectedUnfinishedService;
                if (selectedUnfinishedService.getServiceAttributeList() != null) {
                    List<ContractorAttribute> contractorAttributeList = new ArrayList<>();
                    if (!selectedUnfinishedService.getServiceAttributeList().isEmpty())
                        for (ContractorAttribute contractorAttribute :
                                selectedUnfinishedService.getServiceAttributeList()) {
                            // indexOf returns the first element equal to this one, so equal
                            // attributes in the saved list all receive the order of the first of
                            // them.
                            int position = selectedUnfinishedService.getServiceAttributeList().indexOf(contractorAttribute);
                            contractorAttribute.setOrder(position);
                            // Deleted attributes are skipped entirely. For the rest, deleted list
                            // values are filtered out into a new list that replaces the old one.
                            if (!(contractorAttribute.is_deleted())) {
                                if(contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                    ArrayList<ContractorAttributeListValue> newAttrListValues = new ArrayList<>();
                                    for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeListValue())
                                        if (!contractorAttributeListValue.is_deleted())
                                            newAttrListValues.add(contractorAttributeListValue);
                                    contractorAttribute.setContractorAttributeListValue(newAttrListValues);
                                }

                                // Hidden attributes never get a page. A hidden "unit_price" sets
                                // the unit text, so a default of "hour" gives a price unit of "per
                                // hour" and a size unit of "hour".
                                if (contractorAttribute.is_hidden()) {
                                    attributesListFinal.add(contractorAttribute);
                                    if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("unit_price")) {
                                        bookingService.setPriceUnit("per " + contractorAttribute.getContractor_attribute_default_value());
                                        bookingService.setSizeUnit(contractorAttribute.getContractor_attribute_default_value());
                                    }
                                } else {
                                    switch (contractorAttribute.getContractor_attribute_type()) {
                                        case long_text:
                                            if (contractorAttribute.getContractor_attribute_variable_name().
                                                    equalsIgnoreCase("Description")) {
                                                // The "Description" long text is kept for saving but
                                                // gets no page. Any other long text gets a page and
                                                // also goes into the rebuilt map.
                                                attributesListFinal.add(contractorAttribute);
                                            } else {
                                                contractorAttributeList.add(contractorAttribute);
                                                newAttributeList.add(contractorAttribute);
                                            }
                                            break;
                                        case text_input:
                                            if (contractorAttribute.getContractor_attribute_variable_name().
                                                    equalsIgnoreCase(getString(R.string.service_discount_variable_name))) {

                                                // The discount resets to 0.0 and is then parsed from
                                                // the default value when one is present. The
                                                // attribute is only editable when the login user may
                                                // see billing info.
                                                bookingService.setDiscount(0.0);
                                                bookingService.setDiscount_variable_name(contractorAttribute.getContractor_attribute_variable_name());

                                                if (contractorAttribute.getContractor_attribute_default_value() != null && !contractorAttribute.getContractor_attribute_default_value().equals("")) {
                                                    double temp = Utils.tokenizeNumber(contractorAttribute.getContractor_attribute_default_value());
                                                    bookingService.setDiscount(temp);
                                                }
                                                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker())
                                                    contractorAttributeList.add(contractorAttribute);
                                            } else if (contractorAttribute.getContractor_attribute_variable_name().
                                                    equalsIgnoreCase("price")) {
                                                // A blank price default becomes "0". A null default
                                                // makes trim throw; the inner catch swallows that
                                                // and processing continues.
                                                try {
                                                    if (contractorAttribute.getContractor_attribute_default_value().trim().equalsIgnoreCase("")) {
                                                        contractorAttribute.setContractor_attribute_default_value(String.valueOf(0));
                                                    }

                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                                bookingService.setPrice_variable_name(contractorAttribute.getContractor_attribute_variable_name());
                                                bookingService.setPrice(0);

                                                // A free service keeps price 0 and never shows its
                                                // price attribute. For a one-off service the price
                                                // is raised to the minimum: a default of "40" with a
                                                // minimum of 50 stores 50 as both price and default
                                                // price.
                                                if (!bookingService.getIs_free()) {
                                                    String price = contractorAttribute.getContractor_attribute_default_value();
                                                    if (price != null && !price.isEmpty()) {
                                                        bookingService.setPrice(Utils.tokenizeNumber(price));
                                                        bookingService.setDefaultPrice(Utils.tokenizeNumber(price));
                                                    }
                                                    if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off && bookingService.getPrice() < bookingService.getMinPrice()) {
                                                        bookingService.setPrice(bookingService.getMinPrice());
                                                        bookingService.setDefaultPrice(bookingService.getMinPrice());
                                                    }
                                                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker())
                                                        contractorAttributeList.add(contractorAttribute);
                                                }

                                            } else if (contractorAttribute.getContractor_attribute_variable_name().
                                                    equalsIgnoreCase("quantity")) {
                                                // A one-off quantity is forced to "1". It stays
                                                // editable only when the service offers rates;
                                                // otherwise it is kept for saving without a page.
                                                if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                                    contractorAttribute.setContractor_attribute_default_value("1");
                                                    ArrayList<ServiceRates> serviceRatesArrayList = (ArrayList<ServiceRates>) bookingService.getServicesObject().getServiceRates();
                                                    if (serviceRatesArrayList != null && !serviceRatesArrayList.isEmpty())
                                                        contractorAttributeList.add(contractorAttribute);
                                                    else
                                                        attributesListFinal.add(contractorAttribute);
                                                } else {
                                                    contractorAttributeList.add(contractorAttribute);
                                                }
                                            } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.extra_charge_variable_name))) {
                                                if (!bookingService.getIs_free()) {
                                                    String price = contractorAttribute.getContractor_attribute_default_value();
                                                    if (price != null && !price.isEmpty()) {
                                                        bookingService.setDefaultExtraCharge(Utils.tokenizeNumber(price));
                                                    }
                                                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker())
                                                        contractorAttributeList.add(contractorAttribute);
                                                }
                                            } else {
                                                contractorAttributeList.add(contractorAttribute);
                                            }
                                            break;
                                        case dropdown:
                                            // Only the discount-type dropdown of a non-free
                                            // service with list values is searched. In this pass
                                            // it is added to the map whether or not billing info
                                            // is shown.
                                            if (!bookingService.getIs_free() && contractorAttribute.getContractor_attribute_variable_name().
                                                    equalsIgnoreCase(getString(R.string.service_discount_type_variable_name))
                                                    && contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                                for (ContractorAttributeListValue obj : contractorAttribute.getContractorAttributeListValue()) {
                                                    if (!obj.is_deleted()) {
                                                        // A default value that is not an integer
                                                        // matches no list value.
                                                        int defId;
                                                        try {
                                                            // Integer.parseInt also throws NumberFormatException
                                                            // for null. The break in the catch leaves the whole
                                                            // value loop, so no discount type is set.
                                                            defId = Integer.parseInt(contractorAttribute.getContractor_attribute_default_value());
                                                        } catch (NumberFormatException e) {
                                                            break;
                                                        }
                                                        if (obj.getAttribute_value_id() == defId) {
                                                            bookingService.setDiscount_type(obj.getAttribute_value());
                                                            bookingService.setDiscount_id(obj.getAttribute_value_id());
                                                            break;
                                                        }
                                                    }
                                                }
                                                contractorAttributeList.add(contractorAttribute);
                                            } else
                                                contractorAttributeList.add(contractorAttribute);

                                            break;
                                        case checkbox:
                                            // Any default other than "1", compared without case,
                                            // becomes "0": "true" becomes "0" and "1" is kept. A
                                            // null default stays null.
                                            if (contractorAttribute.getContractor_attribute_default_value() != null
                                                    && !contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1"))
                                                contractorAttribute.setContractor_attribute_default_value("0");

                                            contractorAttributeList.add(contractorAttribute);
                                            break;
                                        default:

                                            contractorAttributeList.add(contractorAttribute);
                                    }
                                }
                            }
                        }

                    // The map and attributesForSaving are rebuilt only from the resumed quote's
                    // stored attributes, and only when that quote has a stored list.
                    serviceAttributeHashMap.clear();
                    for (ContractorAttribute c : contractorAttributeList) {
                        serviceAttributeHashMap.put(c.getAttribute_id(), c);
                    }
                    attributesForSaving.clear();
                    attributesForSaving.addAll(contractorAttributeList);
                }

            }
            // The order counter also advances for deleted attributes. If the third attribute is
            // deleted, the fourth still gets order 3.
            if (service.getContractor_attribute() != null && !service.getContractor_attribute().isEmpty()) {
                int position = 0;
                for (ContractorAttribute contractorAttribute : service.getContractor_attribute()) {
                    contractorAttribute.setOrder(position++);
                    if (!(contractorAttribute.is_deleted())) {
                        if(contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                            ArrayList<ContractorAttributeListValue> newAttrListValues = new ArrayList<>();
                            for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeListValue())
                                if (!contractorAttributeListValue.is_deleted())
                                    newAttrListValues.add(contractorAttributeListValue);
                            contractorAttribute.setContractorAttributeListValue(newAttrListValues);
                        }

                        if (contractorAttribute.is_hidden()) {
                            // When resuming, the hidden attributes were already parked by the
                            // resumed pass above, so they are not added a second time.
                            if (positionMap == null) {
                                attributesListFinal.add(contractorAttribute);
                                if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("unit_price")) {
                                    bookingService.setPriceUnit("per " + contractorAttribute.getContractor_attribute_default_value());
                                    bookingService.setSizeUnit(contractorAttribute.getContractor_attribute_default_value());
                                }
                            }
                        } else {
                            switch (contractorAttribute.getContractor_attribute_type()) {
                                case long_text:
                                    if (contractorAttribute.getContractor_attribute_variable_name().
                                            equalsIgnoreCase("Description")) {
                                        if (positionMap == null)
                                            attributesListFinal.add(contractorAttribute);
                                    } else if (!serviceAttributeHashMap.containsKey(contractorAttribute.getAttribute_id()))
                                        newAttributeList.add(contractorAttribute);
                                    break;
                                case text_input:
                                    if (contractorAttribute.getContractor_attribute_variable_name().
                                            equalsIgnoreCase(getString(R.string.service_discount_variable_name))) {
                                        // The discount is recomputed only for a fresh quote. A
                                        // resumed quote keeps the discount set by the pass above,
                                        // but the attribute still gets a page when billing info is
                                        // shown.
                                        if (positionMap == null) {
                                            bookingService.setDiscount(0.0);
                                            bookingService.setDiscount_variable_name(contractorAttribute.getContractor_attribute_variable_name());
                                            if (contractorAttribute.getContractor_attribute_default_value() != null && !contractorAttribute.getContractor_attribute_default_value().equals("")) {
                                                double temp = Utils.tokenizeNumber(contractorAttribute.getContractor_attribute_default_value());
                                                bookingService.setDiscount(temp);
                                            }
                                        }
                                        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker())
                                            newAttributeList.add(contractorAttribute);
                                    } else if (contractorAttribute.getContractor_attribute_variable_name().
                                            equalsIgnoreCase("price")) {
                                        try {
                                            if (contractorAttribute.getContractor_attribute_default_value().trim().equalsIgnoreCase("")) {
                                                contractorAttribute.setContractor_attribute_default_value(String.valueOf(0));
                                            }

                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        if (!bookingService.getIs_free()) {
                                            // The price fields are initialised only for a fresh
                                            // quote, with the same one-off minimum rule as above.
                                            // A resumed quote keeps its stored price.
                                            if (positionMap == null) {
                                                bookingService.setPrice_variable_name(contractorAttribute.getContractor_attribute_variable_name());
                                                bookingService.setPrice(0);
                                                String price = contractorAttribute.getContractor_attribute_default_value();
                                                if (price != null && !price.isEmpty()) {
                                                    bookingService.setPrice(Utils.tokenizeNumber(price));
                                                    bookingService.setDefaultPrice(Utils.tokenizeNumber(price));
                                                }
                                                if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off && bookingService.getPrice() < bookingService.getMinPrice()) {
                                                    bookingService.setPrice(bookingService.getMinPrice());
                                                    bookingService.setDefaultPrice(bookingService.getMinPrice());
                                                }
                                            }
                                            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker())
                                                newAttributeList.add(contractorAttribute);
                                        }
                                    } else if (contractorAttribute.getContractor_attribute_variable_name().
                                            equalsIgnoreCase("quantity")) {
                                        if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                            contractorAttribute.setContractor_attribute_default_value("1");
                                            ArrayList<ServiceRates> serviceRatesArrayList = (ArrayList<ServiceRates>) bookingService.getServicesObject().getServiceRates();
                                            if (serviceRatesArrayList != null && !serviceRatesArrayList.isEmpty())
                                                newAttributeList.add(contractorAttribute);
                                            else {
                                                // A one-off quantity without rates is parked only
                                                // for a fresh quote, because a resumed one was
                                                // parked by the pass above.
                                                if (positionMap == null)
                                                    attributesListFinal.add(contractorAttribute);
                                            }
                                        } else {
                                            newAttributeList.add(contractorAttribute);
                                        }
                                    } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.extra_charge_variable_name))) {
                                        if (!bookingService.getIs_free()) {
                                            String price = contractorAttribute.getContractor_attribute_default_value();
                                            if (price != null && !price.isEmpty()) {
                                                bookingService.setDefaultExtraCharge(Utils.tokenizeNumber(price));
                                            }
                                            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker())
                                                newAttributeList.add(contractorAttribute);
                                        }
                                    } else {
                                        newAttributeList.add(contractorAttribute);
                                    }
                                    break;
                                case dropdown:
                                    if (contractorAttribute.getContractor_attribute_variable_name().
                                            equalsIgnoreCase(getString(R.string.service_discount_type_variable_name))) {
                                        // In this pass the discount-type dropdown gets a page only
                                        // for a non-free service whose user may see billing info.
                                        // Other dropdowns always get a page.
                                        if (!bookingService.getIs_free()) {
                                            if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                                for (ContractorAttributeListValue obj : contractorAttribute.getContractorAttributeListValue()) {
                                                    if (!obj.is_deleted()) {
                                                        int defId;
                                                        try {
                                                            defId = Integer.parseInt(contractorAttribute.getContractor_attribute_default_value());
                                                        } catch (NumberFormatException e) {
                                                            break;
                                                        }
                                                        if (obj.getAttribute_value_id() == defId) {
                                                            bookingService.setDiscount_type(obj.getAttribute_value());
                                                            bookingService.setDiscount_id(obj.getAttribute_value_id());
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker())
                                                newAttributeList.add(contractorAttribute);
                                        }
                                    } else
                                        newAttributeList.add(contractorAttribute);

                                    break;
                                case checkbox:
                                    if (contractorAttribute.getContractor_attribute_default_value() != null
                                            && !contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1"))
                                        contractorAttribute.setContractor_attribute_default_value("0");

                                    newAttributeList.add(contractorAttribute);
                                    break;
                                default:

                                    newAttributeList.add(contractorAttribute);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        try {

            // Image loading has its own try block, so it still runs after an attribute failure
            // above. Any whitespace in the path becomes "%20": "a b.jpg" becomes "a%20b.jpg".
            // Without images, the gradient drawable is shown.
            List<String> images = service.getImages();
            if (images != null && images.size() > 0) {
                String imageUrlPath = RequestWrapper.PROTOCOL_PATH + RequestWrapper.SITE;
                String wholeUrl = Utils.getLink(imageUrlPath, images.get(0));

                String workingImageUrl = wholeUrl.replaceAll("\\s", "%20");

                Picasso.get()
                        .load(workingImageUrl)
                        .placeholder(R.drawable.gradient_primary_color) // optional
                        .error(R.drawable.gradient_primary_color)         // optional
                        .into(iv_image);
            } else {
                Picasso.get()
                        .load(R.drawable.gradient_primary_color) // optional
                        .placeholder(R.drawable.gradient_primary_color) // optional
                        .error(R.drawable.gradient_primary_color)         // optional
                        .into(iv_image);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return newAttributeList;
    }

    /**
     * Works in two passes. The first pass rebuilds serviceAttributeHashMap and attributesForSaving
     * from the booking service's stored attributes and parks the ones that get no page. The second
     * pass builds the returned page list from the attributes of the service object held by the
     * booking service. Only the second pass decides the pages.
     */
    private List<ContractorAttribute> getContractorAttributesIFEdit() {
        ArrayList<ContractorAttribute> newAttributeList = new ArrayList<>();

        try {
            tv_save.setText(R.string.save);
            tv_title.setText(bookingService.getServiceName());

            if (bookingService.getServiceAttributeList() != null) {
                List<ContractorAttribute> contractorAttributeList = new ArrayList<>();
                if (!bookingService.getServiceAttributeList().isEmpty()) {
                    int position = 0;
                    for (ContractorAttribute contractorAttribute : bookingService.getServiceAttributeList()) {
                        // indexOf assigns each stored attribute the position of the first equal
                        // element, as in the add path.
                        position = bookingService.getServiceAttributeList().indexOf(contractorAttribute);
                        contractorAttribute.setOrder(position);
                        if (!(contractorAttribute.is_deleted())) {
                            if(contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                ArrayList<ContractorAttributeListValue> newAttrListValues = new ArrayList<>();
                                for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeListValue())
                                    if (!contractorAttributeListValue.is_deleted())
                                        newAttrListValues.add(contractorAttributeListValue);

                                contractorAttribute.setContractorAttributeListValue(newAttrListValues);
                            }

                            // Same filtering as the add path. Deleted attributes are skipped,
                            // deleted list values are dropped, and hidden and "Description"
                            // attributes are parked without a page.
                            if (contractorAttribute.is_hidden()) {
                                attributesListFinal.add(contractorAttribute);
                                if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("unit_price")) {
                                    bookingService.setPriceUnit("per " + contractorAttribute.getContractor_attribute_default_value());
                                    bookingService.setSizeUnit(contractorAttribute.getContractor_attribute_default_value());
                                }
                            } else {
                                switch (contractorAttribute.getContractor_attribute_type()) {
                                    case long_text:
                                        if (contractorAttribute.getContractor_attribute_variable_name().
                                                equalsIgnoreCase("Description")) {
                                            attributesListFinal.add(contractorAttribute);
                                        } else {
                                            contractorAttributeList.add(contractorAttribute);
                                        }
                                        break;
                                    case text_input:
                                        if (contractorAttribute.getContractor_attribute_variable_name().
                                                equalsIgnoreCase(getString(R.string.service_discount_variable_name))) {
                                            // In edit mode the discount attribute always goes into
                                            // the map, whatever the billing-info setting.
                                            bookingService.setDiscount(0.0);
                                            bookingService.setDiscount_variable_name(contractorAttribute.getContractor_attribute_variable_name());

                                            if (contractorAttribute.getContractor_attribute_default_value() != null && !contractorAttribute.getContractor_attribute_default_value().equals("")) {
                                                double temp = Utils.tokenizeNumber(contractorAttribute.getContractor_attribute_default_value());
                                                bookingService.setDiscount(temp);
                                            }
                                            contractorAttributeList.add(contractorAttribute);
                                        } else if (contractorAttribute.getContractor_attribute_variable_name().
                                                equalsIgnoreCase("price")) {
                                            try {
                                                if (contractorAttribute.getContractor_attribute_default_value().trim().equalsIgnoreCase("")) {
                                                    contractorAttribute.setContractor_attribute_default_value(String.valueOf(0));
                                                }

                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            // Edit mode keeps the stored price and only records
                                            // the variable name. The attribute goes into the map
                                            // only for a non-free service whose user may see
                                            // billing info.
                                            if (!bookingService.getIs_free()) {
                                                bookingService.setPrice_variable_name(contractorAttribute.getContractor_attribute_variable_name());
                                                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker())
                                                    contractorAttributeList.add(contractorAttribute);
                                            }
                                        } else if (contractorAttribute.getContractor_attribute_variable_name().
                                                equalsIgnoreCase("quantity")) {
                                            if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                                contractorAttribute.setContractor_attribute_default_value("1");
                                                ArrayList<ServiceRates> serviceRatesArrayList = (ArrayList<ServiceRates>) bookingService.getServicesObject().getServiceRates();
                                                if (serviceRatesArrayList != null && !serviceRatesArrayList.isEmpty())
                                                    contractorAttributeList.add(contractorAttribute);
                                                else
                                                    attributesListFinal.add(contractorAttribute);
                                            } else {
                                                contractorAttributeList.add(contractorAttribute);
                                            }
                                        } else
                                            contractorAttributeList.add(contractorAttribute);

                                        break;
                                    case dropdown:
                                        if (!bookingService.getIs_free() && contractorAttribute.getContractor_attribute_variable_name().
                                                equalsIgnoreCase(getString(R.string.service_discount_type_variable_name))
                                                && contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                            for (ContractorAttributeListValue obj : contractorAttribute.getContractorAttributeListValue()) {
                                                if (!obj.is_deleted()) {
                                                    // There is no try block around this parse. A default
                                                    // that is not an integer throws to the outer catch,
                                                    // which ends the first pass before the map,
                                                    // attributesForSaving and the image are updated.
                                                    int defId = Integer.parseInt(contractorAttribute.getContractor_attribute_default_value());
                                                    if (obj.getAttribute_value_id() == defId) {
                                                        bookingService.setDiscount_type(obj.getAttribute_value());
                                                        bookingService.setDiscount_id(obj.getAttribute_value_id());
                                                        break;
                                                    }
                                                }
                                            }
                                            contractorAttributeList.add(contractorAttribute);
                                        } else
                                            contractorAttributeList.add(contractorAttribute);

                                        break;
                                    case checkbox:
                                        if (contractorAttribute.getContractor_attribute_default_value() != null
                                                && !contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1"))
                                            contractorAttribute.setContractor_attribute_default_value("0");

                                        contractorAttributeList.add(contractorAttribute);
                                        break;
                                    default:

                                        contractorAttributeList.add(contractorAttribute);
                                }
                            }
                        }
                    }
                }

                // The map is replaced with one entry per attribute id from this pass; a later
                // attribute with the same id overwrites an earlier one.
                serviceAttributeHashMap.clear();
                for (ContractorAttribute c : contractorAttributeList) {
                    serviceAttributeHashMap.put(c.getAttribute_id(), c);
                }
                attributesForSaving.clear();
                attributesForSaving.addAll(contractorAttributeList);
            }

            // A null or empty service image falls back to the gradient drawable. Whitespace in the
            // path is encoded as in the add path.
            if (bookingService.getServiceImage() != null && !bookingService.getServiceImage().equalsIgnoreCase("")) {
                String imageUrlPath = RequestWrapper.PROTOCOL_PATH + RequestWrapper.SITE;
                String wholeUrl = Utils.getLink(imageUrlPath, bookingService.getServiceImage());

                String workingImageUrl = wholeUrl.replaceAll("\\s", "%20");

                Picasso.get()
                        .load(workingImageUrl)
                        .placeholder(R.drawable.gradient_primary_color) // optional
                        .error(R.drawable.gradient_primary_color)         // optional
                        .into(iv_image);
            } else {
                Picasso.get()
                        .load(R.drawable.gradient_primary_color) // optional
                        .placeholder(R.drawable.gradient_primary_color) // optional
                        .error(R.drawable.gradient_primary_color)         // optional
                        .into(iv_image);
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        // The pages come from the service object's attributes, not from the stored ones. Hidden
        // attributes and "Description" get no page here and are not parked again, and a one-off
        // quantity without rates is dropped. Discount, extra-charge and all dropdown attributes
        // always get a page in this pass.
        if (bookingService != null && bookingService.getServicesObject() != null && bookingService.getServicesObject().getContractor_attribute() != null && !bookingService.getServicesObject().getContractor_attribute().isEmpty()) {
            int position = 0;
            for (ContractorAttribute contractorAttribute : bookingService.getServicesObject().getContractor_attribute()) {
                // The order counter advances for deleted attributes too, matching the numbering of
                // the add path.
                contractorAttribute.setOrder(position++);
                if (!(contractorAttribute.is_deleted())) {
                    if(contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                        ArrayList<ContractorAttributeListValue> newAttrListValues = new ArrayList<>();
                        for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeListValue())
                            if (!contractorAttributeListValue.is_deleted())
                                newAttrListValues.add(contractorAttributeListValue);

                        contractorAttribute.setContractorAttributeListValue(newAttrListValues);
                    }

                    if (!(contractorAttribute.is_hidden())) {
                        switch (contractorAttribute.getContractor_attribute_type()) {
                            case long_text:
                                if (!contractorAttribute.getContractor_attribute_variable_name().
                                        equalsIgnoreCase("Description")) {
                                    newAttributeList.add(contractorAttribute);
                                }
                                break;
                            case text_input:
                                if (contractorAttribute.getContractor_attribute_variable_name().
                                        equalsIgnoreCase("quantity")) {
                                    if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                        contractorAttribute.setContractor_attribute_default_value("1");
                                        ArrayList<ServiceRates> serviceRatesArrayList = (ArrayList<ServiceRates>) bookingService.getServicesObject().getServiceRates();
                                        if (serviceRatesArrayList != null && !serviceRatesArrayList.isEmpty())
                                            newAttributeList.add(contractorAttribute);
                                    } else {
                                        newAttributeList.add(contractorAttribute);
                                    }
                                } else if (contractorAttribute.getContractor_attribute_variable_name().
                                        equalsIgnoreCase("price")) {
                                    try {
                                        if (contractorAttribute.getContractor_attribute_default_value().trim().equalsIgnoreCase("")) {
                                            contractorAttribute.setContractor_attribute_default_value(String.valueOf(0));
                                        }

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    if (!bookingService.getIs_free()) {
                                        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker())
                                            newAttributeList.add(contractorAttribute);
                                    }
                                } else {

                                    newAttributeList.add(contractorAttribute);
                                }
                                break;
                            case dropdown:

                                newAttributeList.add(contractorAttribute);

                                break;
                            case checkbox:
                                if (contractorAttribute.getContractor_attribute_default_value() != null
                                        && !contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1"))
                                    contractorAttribute.setContractor_attribute_default_value("0");

                                newAttributeList.add(contractorAttribute);
                                break;
                            default:

                                newAttributeList.add(contractorAttribute);
                        }
                    }
                }
            }
        }
        return newAttributeList;
    }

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

    /**
     * Step size is 100 divided by the map size, rounded, plus one whenever the division is not
     * exact. With 4 groups, 25.0 rounds to 25, so page 2 shows 50. With 3 groups, 33.33 rounds to
     * 33 and becomes 34, so page 3 asks for 102. With 6 groups, 16.67 rounds to 17 and becomes 18.
     */
    private void setProgressBar(int pos) {

        try {
            int currentPageNumber = pos + 1;
            float avergae = 100.0f / groupAttributesListHashMap.size();
            int toUpdateIncrement = Math.round(avergae);
            if(avergae - toUpdateIncrement != 0)
                toUpdateIncrement ++;

            int totalStep = currentPageNumber * toUpdateIncrement;
            pg_bar_pages.setProgress(totalStep);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Updates position, progress and the back arrow, then refreshes the page's fragment. Any page
     * that is not a NewAttributeFragment is treated as the estimate page: its back arrow is hidden
     * even though showHidePrevArrows just showed it. A missing adapter or a failed cast ends in
     * the catch.
     */
    @Override
    public void onPageSelected(int pos) {
        try {

            this.position = pos;
            setProgressBar(pos);


            showHidePrevArrows();

            if (adapter.getFragment(pos) instanceof NewAttributeFragment) {
                NewAttributeFragment newAttributeFragment = ((NewAttributeFragment) adapter.getFragment(pos));
                newAttributeFragment.refresh();
            } else {
                fb_prev.setVisibility(View.GONE);
                ((AttributeEstimateFragment) adapter.getFragment(pos)).refresh();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void showNextArrow() {
        try {
            fb_next.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void hideNextArrow() {
        try {
            // INVISIBLE keeps the button's layout space while hiding it, so the surrounding layout
            // does not shift.
            fb_next.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Pager Listener Methods
     */
    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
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
     * Opens the quote panel, hides the next arrow and requests a fresh total. It also sets the
     * save and book-now handlers; each call replaces the handlers set by the previous call.
     * Book-now is offered only for a new quote.
     */
    public void showQuotePrice() {

        try {

            rl_quote_price.setVisibility(View.VISIBLE);
            hideNextArrow();

            // Refresh total price in estimate screen.
            getPrice(bookingService, attributesForSaving, new GetPriceValues() {
                @Override
                public void getPriceValues(CustomerAttributesPricesResponse s) {
                    // The price callback runs on the thread getPrice started, so the label change
                    // is posted to the main thread through the last activity.
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker())
                                tv_estimate_total.setText(s.getTotal_price());
                            else
                                tv_estimate_total.setText("");
                        }
                    });

                }
            });

            tv_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // The button is disabled first so a second tap cannot save twice. It is
                        // enabled again only on failure here, or through Utils.enableClick.
                        tv_save.setEnabled(false);
                        attributesListFinal.addAll(attributesForSaving);
                        bookingService.setServiceAttributeList(attributesListFinal);
                        bookingService.setShowInEstimateAttributeIds(showInEstimateAttributeIds);

                        // If no unfinished record exists, the quote is appended now. If a record
                        // exists, the next button already appended this same object, so only the
                        // record is dropped, which also keeps bookNow from removing the entry.
                        if (isAddEdit == 0) {
                            if (Utils.UnfinishedQuote.get(service.getService_id()) == null) {
                                Utils.newBookingServicesList.add(bookingService);
                            } else {
                                Utils.UnfinishedQuote.remove(service.getService_id());
                            }
                            finishActivity();


                        } else if (isAddEdit == 1) {
                            // Removing and then inserting at serviceIndex puts the edited service
                            // back at its old position without shifting the others. serviceIndex
                            // must be within the list's bounds.
                            Utils.newBookingServicesList.remove(serviceIndex);
                            Utils.newBookingServicesList.add(serviceIndex, bookingService);
                            finishActivity();

                        }
                        Utils.enableClick(tv_save);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                        tv_save.setEnabled(true);
                    }
                }
            });

            if (isAddEdit == 0) {
                rl_book_now.setVisibility(View.VISIBLE);
            } else
                rl_book_now.setVisibility(View.GONE);


            tv_book_now.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tv_book_now.setEnabled(false);
                    attributesListFinal.addAll(attributesForSaving);
                    bookingService.setServiceAttributeList(attributesListFinal);
                    bookingService.setShowInEstimateAttributeIds(showInEstimateAttributeIds);

                    // checkUnfinished must run before bookNow. It drops this service's record, so
                    // bookNow's cleanup does not remove the quote being booked.
                    checkUnfinished();

                    bookNow(isAddEdit);
                    Utils.enableClick(tv_book_now);
                }
            });
        } catch (Exception e) {
            tv_book_now.setEnabled(true);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the add-mode save. With no record, a new quote is appended, and an edited one is
     * left in place. With a record, the entry already exists, so the record is dropped.
     */
    public void checkUnfinished() {
        if (Utils.UnfinishedQuote.get(bookingService.getServiceID()) == null) {
            if (isAddEdit == 0) {
                bookingService.setShowInEstimateAttributeIds(showInEstimateAttributeIds);
                Utils.newBookingServicesList.add(bookingService);
            }
        } else {
            Utils.UnfinishedQuote.remove(bookingService.getServiceID());
        }
    }

    /**
     * Before opening the booking screen, every service still marked unfinished is removed from the
     * shared list by its stored index, and the map is then cleared. The indices are removed from
     * the highest down, so each removal leaves the lower stored indices valid.
     */
    private void bookNow(int isAddEdit) {
        try {
            List<Integer> unfinishedIndexes = new ArrayList<>();
            for (Map.Entry<Integer, Integer> unFinishedServices : Utils.UnfinishedQuote.entrySet()) {
                // Writes each service id and stored index to standard output.
                System.out.println(unFinishedServices.getKey() + " = " + unFinishedServices.getValue());
                unfinishedIndexes.add(unFinishedServices.getValue());
            }
            // With stored indices 1 and 3, removing 3 first leaves index 1 on the same entry;
            // removing 1 first would move the entry at 3 down to 2.
            Collections.sort(unfinishedIndexes, Collections.reverseOrder());
            for (int index : unfinishedIndexes) {
                // Indices beyond the current list size are skipped. Because index is a primitive
                // int, remove deletes by position rather than by matching an Integer element.
                if (index < Utils.newBookingServicesList.size())
                    Utils.newBookingServicesList.remove(index);
            }
            Utils.UnfinishedQuote.clear();
            startActivity(new Intent(MainApplication.sLastActivity, MakeBookingActivity.class));
            // With isAddEdit 2 this activity stays open under the booking screen; with any other
            // value it finishes with RESULT_OK.
            if(isAddEdit != 2)
                finishActivity();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Builds one JSON object per attribute, each with an "attribute_id" and a "value_id". If an
     * exception occurs partway through, the objects built so far are still returned, and null or
     * empty input gives an empty array.
     */
    public synchronized JSONArray attributesObject(List<ContractorAttribute> attributesList) {
        JSONArray jArray = new JSONArray();
        JSONObject json_data;
        try {

            if (attributesList != null && attributesList.size() > 0) {
                for (ContractorAttribute contractorAttribute : attributesList) {
                    json_data = new JSONObject();

                    switch (contractorAttribute.getContractor_attribute_type()) {
                        case dropdown:
                        case Enum:
                            json_data.put("attribute_id", Utils.fixRequestObjects(contractorAttribute.getAttribute_id() + ""));
                            Collection<ContractorAttributeListValue> contractorAttributeListValues = contractorAttribute.getContractorAttributeListValue();
                            if (contractorAttributeListValues != null && !contractorAttributeListValues.isEmpty()) {
                                // Each list value overwrites "value_id", so with value ids 4 and 7
                                // only 7 is sent. An empty or missing list sends an empty string.
                                for (ContractorAttributeListValue value : contractorAttributeListValues) {
                                    json_data.put("value_id", Utils.fixRequestObjects(value.getAttribute_value_id() + ""));
                                }
                            } else
                                json_data.put("value_id", "");
                            break;
                        case set:
                        case multiselect:
                            Collection<ContractorAttributeListValue> contractorAttributeListValuesMulti = contractorAttribute.getContractorAttributeListValue();
                            json_data.put("attribute_id", Utils.fixRequestObjects(contractorAttribute.getAttribute_id() + ""));
                            JSONArray jsonArray = new JSONArray();
                            // Multi-value types send every remaining value id as a JSON array,
                            // which is [] when the list is empty or null.
                            if (contractorAttributeListValuesMulti != null && !contractorAttributeListValuesMulti.isEmpty()) {
                                for (ContractorAttributeListValue value : contractorAttributeListValuesMulti) {
                                    jsonArray.put(value.getAttribute_value_id());
                                }
                            }
                            json_data.put("value_id", jsonArray);
                            break;
                        default:
                            json_data.put("attribute_id", Utils.fixRequestObjects(contractorAttribute.getAttribute_id() + ""));
                            // Other types send the default value as text; string concatenation
                            // turns a null default into "null" before it is passed on.
                            json_data.put("value_id", Utils.fixRequestObjects(contractorAttribute.getContractor_attribute_default_value() + ""));
                            break;
                    }

                    jArray.put(json_data);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return jArray;
    }

    /**
     * Called from the pricing thread, so the view changes are posted to the main thread. The gray
     * tint on the next button marks the price as pending.
     */
    public void showPriceProgress() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    pb_price.setVisibility(View.VISIBLE);
                    tv_price.setVisibility(View.INVISIBLE);
                    fb_next.setBackgroundTintList(ContextCompat.getColorStateList(GetQuoteActivity.this, R.color.color_gray_ddd));
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
            }
        });

    }

    public void hidePriceProgressError() {
        // Posting through another activity still runs on the same main thread. When billing info
        // is hidden, the price label is cleared but stays invisible.
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    pb_price.setVisibility(View.INVISIBLE);
                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker())
                        tv_price.setVisibility(View.VISIBLE);
                    else
                        tv_price.setText("");
                    fb_next.setBackgroundTintList(ContextCompat.getColorStateList(GetQuoteActivity.this, R.color.colorPrimary));
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
            }
        });
    }


    /**
     * synchronized only guards the posting. The view update itself runs later on the main thread.
     */
    public synchronized void setPrice(String price) {

        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    pb_price.setVisibility(View.INVISIBLE);
                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                        tv_price.setVisibility(View.VISIBLE);
                        tv_price.setText(price);
                    } else
                        tv_price.setText("");
                    fb_next.setBackgroundTintList(ContextCompat.getColorStateList(GetQuoteActivity.this, R.color.colorPrimary));

                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * The lock is held only while the thread is created and started, so several requests can be in
     * flight at once, and whichever finishes last writes the booking service last. The callback
     * gets the response only when the reply is present and authorised.
     */
    public synchronized void getPrice(NewBookingServices newBookingServices, List<ContractorAttribute> attributesForSaving, GetPriceValues iGetPriceValues) {

        // The copy is taken on the caller's thread, so later clears and refills of
        // attributesForSaving do not change what is sent. A null list stays null, and
        // attributesObject then sends an empty array.
        final List<ContractorAttribute> attributesSnapshot = attributesForSaving != null ? new ArrayList<>(attributesForSaving) : null;
        new Thread(new Runnable() {

            public void run() {
                try {
                    showPriceProgress();
                    if (MainApplication.isConnected) {
                        JSONArray attributeObjects = attributesObject(attributesSnapshot);

                        FormBody.Builder formData = new FormBody.Builder();

                        // The form sends an empty booking id. Quantity and unit price are the
                        // booking's current size and price; the unit price is replaced by the
                        // server's service price further down.
                        formData.add("booking_id", "");
                        formData.add("service_id", newBookingServices.getServiceID() + "");
                        formData.add("clone", newBookingServices.getClone() + "");
                        formData.add("rate_id", newBookingServices.getSelectedServiceRateID() + "");
                        formData.add("quantity", newBookingServices.getSize() + "");
                        formData.add("unit_price", newBookingServices.getPrice() + "");
                        formData.add("consider_min_price", newBookingServices.isConsiderMinPrice() ? "1" : "0");
                        formData.add("is_unit_price_changed", newBookingServices.isIs_unit_price_changed() ? "1" : "0");
                        formData.add("is_extra_charge_changed", newBookingServices.isIs_extra_charge_changed() ? "1" : "0");
                        formData.add("is_discount_changed", newBookingServices.isIs_discount_changed() ? "1" : "0");
                        formData.add("is_discount_type_changed", newBookingServices.isIs_discount_type_changed() ? "1" : "0");
                        // Without a tax rate, both tax fields are sent as empty strings.
                        formData.add("tax_rate_id", newBookingServices.getTaxRate() != null ? newBookingServices.getTaxRate().getTaxRateId() + "" : "");
                        formData.add("tax_value", newBookingServices.getTaxRate() != null ? newBookingServices.getTaxRate().getTaxRateValue() + "" : "");

                        // The location fields come from the shared Utils.newBooking; concatenation
                        // sends "null" for any missing field.
                        formData.add("city_id", Utils.newBooking.getBookingCityId() + "");
                        formData.add("state", Utils.newBooking.getBookingState() + "");
                        formData.add("suburb", Utils.newBooking.getBookingSubUrb() + "");
                        formData.add("postcode", Utils.newBooking.getBookingPostCode() + "");
                        formData.add("attributes", attributeObjects + "");

                        // The request runs synchronously on this worker thread.
                        CustomerAttributesPricesResponse data = RequestWrapper.countServiceAndAttributesPrices(formData);

                        double total = 0, subtotal_tax = 0;

                        // An unauthorised or null response clears the spinner and fires no
                        // callback.
                        if (data != null && data.isAuthrezed()) {

                            total = data.getResult().getTotal();
                            subtotal_tax = data.getResult().getService_tax();

                            // This first label uses the server total alone and is kept in
                            // tempTotalPrice before product subtotals are added.
                            data.setTotal_price(Utils.fromHtml(currency_symbol) + Utils.precision5.format(total));
                            if (data.getTotal_price() != null) {
                                tempTotalPrice = data.getTotal_price();
                            } else {
                                tempTotalPrice = "";
                            }

                            // Product subtotals are added to the server total: a total of 100 with
                            // products of 20 and 15 gives 135.
                            double totalPriceProducts = 0;
                            if (newBookingServices.getBookingServiceProducts() != null && newBookingServices.getBookingServiceProducts().size() > 0) {
                                for (BookingServiceProducts bookingServiceProducts :
                                        newBookingServices.getBookingServiceProducts()) {
                                    totalPriceProducts += bookingServiceProducts.getSubTotal();
                                }
                            }
                            total += totalPriceProducts;
                            // When prices already include tax, the total stays 135. Otherwise the
                            // service tax is added, so a tax of 13.5 gives 148.5. The subtotal is
                            // 135 either way.
                            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isInclude_tax())
                                newBookingServices.setTotal(total);
                            else
                                newBookingServices.setTotal(total + subtotal_tax);

                            newBookingServices.setSubTotal(total);
                            // A booking with no tax rate throws here; the catch then clears the
                            // spinner and no callback runs.
                            newBookingServices.getTaxRate().setService_tax(subtotal_tax);

                            if (data.getResult() != null) {

                                double total_discount, service_discount, service_price, price_before_discount, priceValue = 0, sizeValue = 0, extraChargeValue = 0;

                                total_discount = data.getResult().getTotal_discount();
                                service_discount = data.getResult().getService_discount();

                                // The server's service price replaces the booking's unit price,
                                // and its price attributes are copied into the temp fields.
                                // Missing price attributes leave the temp price, size and extra
                                // charge at 0.
                                service_price = Utils.tokenizeNumber(data.getResult().getService_price());

                                price_before_discount = data.getResult().getPrice_before_discount();

                                if (data.getResult().getPrice_attributes() != null) {
                                    priceValue = Utils.tokenizeNumber(data.getResult().getPrice_attributes().getPrice());

                                    sizeValue = Utils.tokenizeNumber(data.getResult().getPrice_attributes().getQuantity());

                                    extraChargeValue = Utils.tokenizeNumber(data.getResult().getPrice_attributes().getExtra_charge());
                                }

                                newBookingServices.setEstimate_hours(data.getResult().getService_time());
                                newBookingServices.setTempPrice(priceValue);
                                newBookingServices.setTempTotalDiscount(total_discount);
                                newBookingServices.setTempServiceDiscount(service_discount);
                                newBookingServices.setTempSize(sizeValue);
                                newBookingServices.setTempExtraCharge(extraChargeValue);

                                newBookingServices.setPrice(service_price);
                                newBookingServices.setPrice_before_discount(price_before_discount);

                            }


                            // The label is rebuilt with the product-inclusive total, so the
                            // callback and the price label show 135 in the example above while
                            // tempTotalPrice keeps the server total.
                            data.setTotal_price(Utils.fromHtml(currency_symbol) + Utils.precision5.format(total));
                            if (iGetPriceValues != null)
                                iGetPriceValues.getPriceValues(data);

                            setPrice(Utils.fromHtml(currency_symbol) + Utils.precision5.format(total));

                        } else
                            hidePriceProgressError();
                    } else
                        hidePriceProgressError();

                } catch (final Exception e) {
                    hidePriceProgressError();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The current map values are merged into the parked attributes and stored on the booking
     * service before finishing. In add mode that object may already be in the shared list from the
     * first forward step, so the change is seen there too. Unlike finishActivity, no RESULT_OK is
     * set.
     */
    @Override
    public void onBackPressed() {
        try {
            Utils.hideMyKeyboard(view_pager);
            attributesForSaving.clear();
            attributesForSaving.addAll(serviceAttributeHashMap.values());

            attributesListFinal.addAll(attributesForSaving);
            if (bookingService != null)
                bookingService.setServiceAttributeList(attributesListFinal);

            finish();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Builds a new list value from the listed fields only. Fields not set here, such as the
     * deleted flag, keep the new instance's defaults.
     */
    public ContractorAttributeListValue getAttributeListValue(ContractorAttributeListValue contractorAttributeListValue) {
        ContractorAttributeListValue attributeValue = new ContractorAttributeListValue();
        attributeValue.setAttribute_id(contractorAttributeListValue.getAttribute_id());
        attributeValue.setAttribute_value_id(contractorAttributeListValue.getAttribute_value_id());
        attributeValue.setAttribute_value(contractorAttributeListValue.getAttribute_value());
        attributeValue.setImages(contractorAttributeListValue.getImages());
        attributeValue.setExtra_info(contractorAttributeListValue.getExtra_info());
        attributeValue.setUnit_price(contractorAttributeListValue.getUnit_price());

        attributeValue.setAdditional_time(contractorAttributeListValue.getAdditional_time());
        attributeValue.setCost(contractorAttributeListValue.getCost());

        attributeValue.setDependency(contractorAttributeListValue.getDependency());

        return attributeValue;
    }

    /**
     * Builds a new attribute from the listed fields. The list values and the deleted flag are not
     * set, so the new attribute has the new instance's defaults for them.
     */
    public ContractorAttribute getCopyOFAttribute(ContractorAttribute contractorAttribute) {
        ContractorAttribute attr = new ContractorAttribute();
        attr.setAttribute_id(contractorAttribute.getAttribute_id());
        attr.setContractor_attribute_default_value(contractorAttribute.getContractor_attribute_default_value());
        attr.setContractor_attribute_name(contractorAttribute.getContractor_attribute_name());
        attr.setContractor_attribute_type(contractorAttribute.getContractor_attribute_type());
        attr.setContractor_attribute_type_id(contractorAttribute.getContractor_attribute_type_id());
        attr.setContractor_attribute_variable_name(contractorAttribute.getContractor_attribute_variable_name());
        attr.setContractor_company_id(contractorAttribute.getContractor_company_id());
        attr.setContractor_extra_info(contractorAttribute.getContractor_extra_info());
        attr.setContractor_is_list(contractorAttribute.getContractor_is_list());
        attr.setContractor_is_price_attribute(contractorAttribute.getContractor_is_price_attribute());
        attr.setContractor_is_readonly(contractorAttribute.getContractor_is_readonly());
        attr.setContractorServices(contractorAttribute.getContractorServices());
        attr.setDefaultImage(contractorAttribute.getDefaultImage());
        attr.setDefaultImageCompressed(contractorAttribute.getDefaultImageCompressed());
        attr.setDefaultImageLarge(contractorAttribute.getDefaultImageLarge());
        attr.setId(contractorAttribute.getId());
        attr.setIs_hidden(contractorAttribute.is_hidden());
        attr.setIs_hidden_customer(contractorAttribute.isIs_hidden_customer());
        attr.setService_id(contractorAttribute.getService_id());
        attr.setCost(contractorAttribute.getCost());
        attr.setOrder(contractorAttribute.getOrder());
        attr.setIsMandatory(contractorAttribute.getIsMandatory());
        attr.setNew(contractorAttribute.isNew());
        attr.setMax(contractorAttribute.getMax());
        attr.setMin(contractorAttribute.getMin());
        attr.setTitle(contractorAttribute.getTitle());
        attr.setPosition_in_pager(contractorAttribute.getPosition_in_pager());

        return attr;
    }

    public void finishActivity() {
        Intent returnIntent = new Intent();
        // When this activity is embedded in a parent activity, the result is set on the parent
        // instead.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, returnIntent);
        } else {
            getParent().setResult(Activity.RESULT_OK, returnIntent);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow stops the single-thread executor and interrupts any task it is running.
        executor.shutdownNow();
    }

    public void disableSaveAndBookNowButton(){
        // Posted to the main thread so it can be called from the pricing thread.
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_book_now.setEnabled(false);
                tv_save.setEnabled(false);
            }
        });
    }

    public void enableSaveAndBookNowButton(){
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_book_now.setEnabled(true);
                tv_save.setEnabled(true);
            }
        });
    }

    /**
     * Copies per-attribute prices from the response onto the attributes of the page that is
     * showing. For each priced attribute with a matching id on that page, only text and long-text
     * types are handled, and each value's price overwrites the cost of the map's entry, so the
     * last value wins. The flag at the end is reset even when nothing matched or an exception was
     * caught.
     */
    public void showCostOnInputTextCase(CustomerAttributesPricesResponse s) {
        try {
            if (view_pager != null && adapter != null) {
                int pos = view_pager.getCurrentItem();
                if (adapter.getFragment(pos) != null && (adapter.getFragment(pos) instanceof NewAttributeFragment) && s.getResult() != null) {
                    ArrayList<CustomerAttributesPricesResponse.AttributesPricesApp> attributesPricesList = s.getResult().getAttributes_prices_app();

                    if (attributesPricesList != null && !attributesPricesList.isEmpty()) {
                        for (int i = 0; i < attributesPricesList.size(); i++) {
                            ArrayList<ContractorAttribute> contractorAttributeList = ((NewAttributeFragment) adapter.getFragment(pos)).contractorAttributes;
                            for (int k = 0; k < contractorAttributeList.size(); k++) {
                                ContractorAttribute contractorAttribute = contractorAttributeList.get(k);
                                if (contractorAttribute != null && contractorAttribute.getAttribute_id() == attributesPricesList.get(i).getAttribute_id()) {
                                    ArrayList<CustomerAttributesPricesResponse.Values> valuesList = attributesPricesList.get(i).getValues();
                                    //Handling for Text input type
                                    switch (attributesPricesList.get(i).getViewTypeContractor()) {
                                        case long_text:
                                        case text_input:
                                            try {
                                                for (CustomerAttributesPricesResponse.Values val : valuesList) {
                                                    // The cost goes onto the map's entry rather than the
                                                    // fragment's object, because only map entries are
                                                    // copied into attributesForSaving.
                                                    ContractorAttribute activityAtt = serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());

                                                    if (activityAtt != null)
                                                        activityAtt.setCost(val.getPrice());

                                                    // Only an attribute already in the map is put
                                                    // back under this id.
                                                    if (activityAtt != null)
                                                        serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), activityAtt);
                                                    // attributesForSaving is rebuilt after each value so
                                                    // the saved list always carries the latest cost.
                                                    attributesForSaving.clear();
                                                    attributesForSaving.addAll(serviceAttributeHashMap.values());
                                                    ((NewAttributeFragment) adapter.getFragment(pos)).refreshCostInputText();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                            break;
                                    }
                                }
                            }

                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        isPriceFinishedCalculated = true;
    }
}
