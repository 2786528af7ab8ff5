/*
 * Shows a full-screen dialog in which one product line of a booking's service is added, edited or
 * removed, then hands the result to whichever of the two service activities opened it. A factory
 * method stores the service, the edit flag, the product being edited and the products already
 * booked; onCreateDialog then builds the form, fills the product picker and, when an editable
 * product was given, preloads its values. Picking a product in SearchProductsDialog calls back
 * onSelectProducts, which switches between the catalog form and the custom form through is_custom
 * and sets up the tax spinner. Each edit to quantity, price, markup, discount or a type spinner
 * reruns calculateProductCost, which refreshes the shared total and tax fields that saveProduct
 * later copies into a BookingServiceProducts record.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.AddServiceActivity;
import au.jallemex.app.activity.bookingDetails.EditServiceActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ServicesProducts;
import au.jallemex.app.db.table.ServicesTaxRate;
import au.jallemex.app.interfaces.OnSelectProducts;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnSelectProducts so that SearchProductsDialog, which is given this instance, can
 * report the chosen product straight back to onSelectProducts.
 */
public class AddProductDialog extends DialogFragment implements OnSelectProducts  {
    private final String TAG = AddProductDialog.class.getSimpleName();
    private ContractorServices contractorService;
    /**
     * Entries offered in the product search: the service's catalog products not yet on the
     * booking, plus a custom entry at index 0 when billing info is shown. setProductEditableData
     * appends the product being edited to it.
     */
    private List<ServicesProducts> serviceProducts = new ArrayList<>();
    private Spinner spProductDiscountType ;
    private TextInputLayout tilQuantity ;
    private TextInputLayout tilDiscount ;
    private Spinner sp_product_markup_type ;
    private TextView tv_product_selected ;
    /**
     * Stays null until a product is picked or preloaded; calculateProductCost does nothing while
     * it is null, so early spinner and watcher events are harmless.
     */
    private ServicesProducts selectedServicesProduct ;
    private ArrayList<String> productDiscountTypeList = new ArrayList<>();
    private ArrayList<String> productMarkupTypeList = new ArrayList<>();
    private ArrayAdapter<String> productDiscountTypeArrayAdapter;
    private ArrayAdapter<String> productMarkupTypeArrayAdapter;
    private EditText etQuantity;
    private EditText etUnitPrice;
    private EditText etMarkup;
    private EditText etDiscount;
    private EditText edTotalProduct;
    /**
     * Line total before discount, rewritten by each calculateProductCost run. It is null before
     * the first run, and isDiscountOverTotal then treats it as 0.
     */
    private Double productTotalWithoutDiscount;
    /**
     * Catalog line total after discount; the custom branch never writes it.
     */
    private Double productSubTotalPrice;
    /**
     * Only one of these two references is set, according to which setData overload ran;
     * saveProduct and removeProduct notify whichever is non-null, checking this one first.
     */
    private AddServiceActivity addServiceActivity = null;
    private EditServiceActivity editServiceActivity = null;
    /**
     * When true, the Cancel button becomes Remove and the product picker is disabled, so an edited
     * line keeps its product.
     */
    boolean isEdit = false;
    private LinearLayout llProductDetails ;
    private LinearLayout llDiscountHint ;
    private BookingServiceProducts bookingServiceProductEditable;

    private LinearLayout llCustomProductDetails ;

    private EditText etCustomDescription ;
    private EditText etCustomCost ;
    private EditText etCustomMarkup;
    private Spinner sp_custom_markup_type ;
    private EditText edCustomTotalProduct ;
    private ArrayAdapter<String> productCustomeMarkupTypeArrayAdapter ;
    /**
     * Discount as a currency amount after calculateProductCost (a percentage is converted using
     * the total), but saveProduct overwrites it with the number typed in the discount field.
     */
    private Double discount=0.0 ;
    private ScrollView scrollView;
    private ViewGroup ll_sub_total;
    private ViewGroup ll_discount;
    private ViewGroup ll_markup;
    private ViewGroup ll_cost_markup;
    TextInputLayout til_unit_price ;
    private Spinner spServiceTax;
    private ViewGroup ll_service_tax;
    private ViewGroup ll_custom_service_tax;
    private Spinner spServiceTaxCustom;
    /**
     * Shared backing list for both tax spinners; each prepare method clears and reloads it, and
     * the selection listeners index into it by position.
     */
    private List<ServicesTaxRate> servicesTaxRateList = new ArrayList<>();
    /**
     * Starts as an empty ServicesTaxRate and is replaced when the service's own rate is found in
     * the list or the user picks a rate.
     */
    private ServicesTaxRate selectedServiceTaxRate = new ServicesTaxRate();
    private ArrayAdapter<ServicesTaxRate> servicesTaxRateArrayAdapter;
    /**
     * Most recent tax amount. It is written only when the service is for products, reset to 0 when
     * the rate with id -2 is chosen, and copied into the saved record as the product tax.
     */
    private double serviceTax =0D ;
    /**
     * Mode of the form: -1 while nothing is chosen, 0 for a catalog product, 1 for the custom
     * entry. saveProduct acts only on 0 or 1, and isQuantityNotZero checks only in mode 0.
     */
    int is_custom = -1;
    /**
     * Handed back unchanged to the activity's saveNewEditAddedProducts and removeProducts calls.
     */
    int selectedProductPosition ;
    /**
     * Lines already on the booking; getAllServiceProducts leaves out any catalog product whose
     * copy product id matches one of their product ids.
     */
    ArrayList<BookingServiceProducts>  bookingServiceProductsArrayList ;


    /**
     * Accepts any Activity, but setData keeps it only when it is an EditServiceActivity; otherwise
     * neither activity reference is set and save or remove just dismisses.
     */
    public static DialogFragment getInstance(Activity activity, ContractorServices contractorService,boolean isEdit, BookingServiceProducts bookingServiceProductEditable,ArrayList<BookingServiceProducts> bookingServiceProductsArrayList,int selectedProductId) {
        AddProductDialog addJobServicesDialog =new AddProductDialog();
        addJobServicesDialog.setData(activity, contractorService,isEdit, bookingServiceProductEditable,bookingServiceProductsArrayList,selectedProductId);
        return addJobServicesDialog ;
    }
    /**
     * Chosen by overload resolution when the caller's static type is AddServiceActivity, so the
     * add-service screen receives the callbacks.
     */
    public static DialogFragment getInstance(AddServiceActivity addServiceActivity, ContractorServices contractorServices,boolean isEdit, BookingServiceProducts bookingServiceProductEditable,ArrayList<BookingServiceProducts> bookingServiceProductsArrayList,int selectedProductId) {
        AddProductDialog productDialog =new AddProductDialog();
        productDialog.setData(addServiceActivity, contractorServices,isEdit, bookingServiceProductEditable,bookingServiceProductsArrayList,selectedProductId);
        return productDialog ;
    }

    /**
     * Must run before the dialog is built, because onCreateDialog reads every field stored here.
     * The activity is kept only through the EditServiceActivity cast.
     */
    public void setData(Activity activity, ContractorServices contractorService,boolean isEdit, BookingServiceProducts bookingServiceProductEditable,ArrayList<BookingServiceProducts> bookingServiceProductsArrayList,int selectedProductId) {
        if (activity instanceof EditServiceActivity){
            editServiceActivity = (EditServiceActivity) activity;
        }
        this.contractorService = contractorService;
        this.isEdit = isEdit ;
        this.bookingServiceProductEditable = bookingServiceProductEditable ;
        this.bookingServiceProductsArrayList = bookingServiceProductsArrayList ;
        this.selectedProductPosition = selectedProductId ;
    }

    /**
     * Same as the other overload, except that it always keeps the given AddServiceActivity as the
     * callback target.
     */
    public void setData(AddServiceActivity addServiceActivity, ContractorServices contractorService,boolean isEdit, BookingServiceProducts bookingServiceProductEditable,ArrayList<BookingServiceProducts> bookingServiceProductsArrayList,int selectedProductId) {
        this.addServiceActivity = addServiceActivity;
        this.contractorService = contractorService;
        this.isEdit = isEdit ;
        this.bookingServiceProductEditable = bookingServiceProductEditable ;
        this.selectedProductPosition = selectedProductId ;
        this.bookingServiceProductsArrayList = bookingServiceProductsArrayList ;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    /**
     * getDialog() is usable here because DialogFragment creates the dialog in onCreateDialog
     * before it asks for the view.
     */
    @SuppressLint("ResourceAsColor")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        /*Keep the keyboard hidden*/
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // Transparent window background, so only the inflated layout's own background shows around
        // the form.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the whole form by hand. It wires a listener on each input, fills the spinner lists
     * and the product list, preloads an edited line, then wraps the view in a plain Dialog sized
     * to fill the screen.
     */
    @SuppressLint("ResourceType")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        /*Main View*/
        View view = View.inflate(getActivity(), R.layout.activity_add_service_product, null);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.my_toolbar);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        tv_product_selected = view.findViewById(R.id.tv_product_selected);
        spProductDiscountType = (Spinner) view.findViewById(R.id.sp_product_discount_type);
        sp_product_markup_type = view.findViewById(R.id.sp_product_markup_type);
        etQuantity = view.findViewById(R.id.et_quantity);
        etUnitPrice = view.findViewById(R.id.et_unit_price);
        etMarkup = view.findViewById(R.id.et_markup);
        etDiscount = view.findViewById(R.id.et_discount);
        llProductDetails = view.findViewById(R.id.ll_product_details);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        edTotalProduct = view.findViewById(R.id.ed_total_product);
        tilQuantity = view.findViewById(R.id.til_quantity);
        tilDiscount = view.findViewById(R.id.til_discount);
        llDiscountHint = view.findViewById(R.id.ll_discount_hint);

        /*Custom Product*/
        llCustomProductDetails = view.findViewById(R.id.ll_custom_product_details);
        etCustomDescription = view.findViewById(R.id.et_custom_description);
        etCustomCost = view.findViewById(R.id.et_custom_cost);
        etCustomMarkup = view.findViewById(R.id.et_custom_markup);
        sp_custom_markup_type = view.findViewById(R.id.sp_custom_markup_type);
        edCustomTotalProduct = view.findViewById(R.id.ed_custom_total_product);
        ll_cost_markup = (ViewGroup) view.findViewById(R.id.ll_cost_markup);
        ll_sub_total = (ViewGroup) view.findViewById(R.id.ll_sub_total);
        ll_discount = (ViewGroup) view.findViewById(R.id.ll_discount);
        ll_markup = (ViewGroup) view.findViewById(R.id.ll_markup);
        til_unit_price = view.findViewById(R.id.til_unit_price);
        spServiceTax = view.findViewById(R.id.sp_service_tax);
        spServiceTaxCustom = view.findViewById(R.id.sp_service_tax_custom);
        ll_service_tax = (ViewGroup) view.findViewById(R.id.ll_service_tax);
        ll_custom_service_tax = (ViewGroup) view.findViewById(R.id.ll_custom_service_tax);

        /*Main View*/

        /*Toolbar*/
        if (Build.VERSION.SDK_INT>=21){
            toolbar.setElevation(2f);
        }
        LinearLayout llActionBarFinishJobAddService = view.findViewById(R.id.action_bar_finish_job_add_service);

        ViewGroup llActionBarFinishJob = view.findViewById(R.id.action_bar_finish_job);

        TextView tvSave = view.findViewById(R.id.tv_save);

        TextView tvBackAddService = view.findViewById(R.id.tv_back_add_service);
        RelativeLayout llBackAddService = view.findViewById(R.id.ll_back_add_service);

        // The layout carries two action bars; this dialog shows only the add-service one with Save
        // and back controls.
        llActionBarFinishJob.setVisibility(View.GONE);
        llActionBarFinishJobAddService.setVisibility(View.VISIBLE);

        /*Toolbar*/

        llCustomProductDetails.setVisibility(View.GONE);
        // Both detail sections stay hidden until onSelectProducts reveals the one matching the
        // chosen product.
        llProductDetails.setVisibility(View.GONE);


        /*Products*/
        getAllProductDiscountType();
        // The type lists must be filled before the adapters below wrap them, and the product list
        // must exist before setProductEditableData appends to it and searches it.
        getAllProductMarkupType();
        getAllServiceProducts();

        /*Product Selection*/
        tv_product_selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the search over serviceProducts through the fragment manager of
                // MainApplication.sLastActivity; the pick comes back through onSelectProducts.
                SearchProductsDialog.newInstance(serviceProducts,AddProductDialog.this).show(MainApplication.sLastActivity.getSupportFragmentManager(), "SelectCityDialog");
            }
        });
        /*Products Spinners*/
        productDiscountTypeArrayAdapter = new ArrayAdapter<String>
                (MainApplication.sLastActivity, R.layout.row_service_spinner, R.id.tv_title, productDiscountTypeList) {
            // These adapter overrides only delegate to ArrayAdapter, so each spinner row is the
            // stock title row from row_service_spinner.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            @Override
            public int getCount() {
                return super.getCount();
            }
        };
        productDiscountTypeArrayAdapter.setDropDownViewResource(R.layout.row_service_spinner_dropdown);
        spProductDiscountType.setAdapter(productDiscountTypeArrayAdapter);
        // Switching between "%" and the currency symbol changes how the discount is applied, so
        // the totals are recomputed; calls made before a product is chosen return without effect.
        spProductDiscountType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                calculateProductCost();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        productMarkupTypeArrayAdapter = new ArrayAdapter<String>
                (MainApplication.sLastActivity, R.layout.row_service_spinner, R.id.tv_title, productMarkupTypeList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            @Override
            public int getCount() {
                return super.getCount();
            }
        };
        productMarkupTypeArrayAdapter.setDropDownViewResource(R.layout.row_service_spinner_dropdown);
        sp_product_markup_type.setAdapter(productMarkupTypeArrayAdapter);

        // Changing the markup type switches between percentage markup and a flat amount added to
        // the line.
        sp_product_markup_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                calculateProductCost();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Each markup edit recomputes the catalog totals and tax.
        etMarkup.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                calculateProductCost();
            }
        });

        // Each quantity edit recomputes; a blank field counts as 0, which the Save check then
        // rejects.
        etQuantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                calculateProductCost();
            }
        });

        etDiscount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // A blank entry or a lone "." counts as a discount of 0. A discount larger than the
            // total before discount shows the hint and skips recalculation. The Save handler rejects the
            // form while that hint is visible.
            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    double discount = 0d ;
                    if (!editable.toString().trim().equalsIgnoreCase("") && !editable.toString().trim().equalsIgnoreCase(".")){
                        // Any parse failure drops into the catch, which prints it and leaves the
                        // hint as it was.
                        discount = Utils.tokenizeNumber(editable.toString().trim());
                    }
                    double price = edTotalProduct.getText().toString().isEmpty() ? Utils.tokenizeNumber("0") :Utils.tokenizeNumber(edTotalProduct.getText().toString().replace(",",""));
                    // For example, with a pre-discount total of 200 and type "%", a discount of
                    // 150 means 300 off, so the hint shows; a flat discount of 150 is under 200,
                    // so it does not.
                    if (isDiscountOverTotal(discount)){
                        llDiscountHint.setVisibility(View.VISIBLE);
                    }else {
                        llDiscountHint.setVisibility(View.GONE);
                        calculateProductCost();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Unit price edits, including those made by setProduct and the edit preload, rerun the
        // calculation.
        etUnitPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    calculateProductCost();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


        // Runs whenever calculateProductCost writes the total, so the discount hint is rechecked
        // against the new total. It does not call calculateProductCost, which writes this same
        // field, so it cannot feed back into itself.
        edTotalProduct.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    double price = 0d ;
                    if (!editable.toString().trim().equalsIgnoreCase("") && !editable.toString().trim().isEmpty()){
                        price = Utils.tokenizeNumber(editable.toString().trim());
                    }
                    // Commas are stripped before parsing, so grouped input such as "1,000" reads
                    // as 1000.
                    double discount = etDiscount.getText().toString().isEmpty() ? Utils.tokenizeNumber("0") :Utils.tokenizeNumber(etDiscount.getText().toString().replace(",",""));
                    if (isDiscountOverTotal(discount)){
                        llDiscountHint.setVisibility(View.VISIBLE);
                    }else {
                        llDiscountHint.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        /*Custom Product*/
        etCustomCost.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // For the custom entry the cost field is the whole line amount, so each edit
            // recomputes the custom total.
            @Override
            public void afterTextChanged(Editable editable) {
                calculateProductCost();
            }
        });

        etCustomMarkup.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                calculateProductCost();
            }
        });

        // Reuses productMarkupTypeList, so the custom markup spinner has the same "%" and currency
        // entries as the catalog one.
        productCustomeMarkupTypeArrayAdapter = new ArrayAdapter<String>
                (MainApplication.sLastActivity, R.layout.row_service_spinner, R.id.tv_title, productMarkupTypeList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            @Override
            public int getCount() {
                return super.getCount();
            }
        };
        productCustomeMarkupTypeArrayAdapter.setDropDownViewResource(R.layout.row_service_spinner_dropdown);
        sp_custom_markup_type.setAdapter(productCustomeMarkupTypeArrayAdapter);
        sp_custom_markup_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                calculateProductCost();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        /*Save*/
        tvSave.setOnClickListener(new View.OnClickListener() {
            // Checks run in this order: a product name is shown, a catalog quantity is above zero,
            // and the discount hint is hidden. Only then is the line saved; each failure shows a
            // Snackbar over the scroll view.
            @Override
            public void onClick(View view) {
                try {
                    Utils.hideMyKeyboard(view);
                    if (isProductNotSelected()){
                        Snackbar.make(scrollView, MainApplication.sLastActivity.getResources().getString(R.string.please_select_product), Snackbar.LENGTH_LONG).show();
                    }else if (isQuantityNotZero()){
                        Snackbar.make(scrollView, MainApplication.sLastActivity.getResources().getString(R.string.size_required), Snackbar.LENGTH_LONG).show();
                    }else if (llDiscountHint.getVisibility()==View.VISIBLE){
                        Snackbar.make(scrollView, MainApplication.sLastActivity.getResources().getString(R.string.discount_error), Snackbar.LENGTH_LONG).show();
                    }else {
                        saveProduct();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The back arrow hides the keyboard and closes the dialog without saving.
        llBackAddService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed(view);
            }
        });

        // Runs after every listener is attached, so the setText and setSelection calls during the
        // preload also trigger recalculation.
        if (bookingServiceProductEditable!=null){
            setProductEditableData();
        }
        // Edit mode turns Cancel into Remove and locks the product picker; add mode keeps the
        // picker active.
        if (isEdit){
            tvCancel.setText(MainApplication.sLastActivity.getResources().getString(R.string.remove));
            tv_product_selected.setEnabled(false);
            tvBackAddService.setText(MainApplication.sLastActivity.getResources().getString(R.string.edit_product));
        }else {
            tv_product_selected.setEnabled(true);
            tvCancel.setText(MainApplication.sLastActivity.getResources().getString(R.string.cancel));
            tvBackAddService.setText(MainApplication.sLastActivity.getResources().getString(R.string.add_products));
        }
        // In edit mode this button removes the line from the booking; otherwise it only closes the
        // dialog.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isEdit) {
                    removeProduct();
                }else {
                    onBackPressed(view);
                }
            }
        });

        /*Toolbar*/

        Dialog dialog = new Dialog(MainApplication.sLastActivity) {
            // The hardware back key also hides the keyboard before the dialog is cancelled.
            public void onBackPressed() {
                Utils.hideMyKeyboard(scrollView);
                super.onBackPressed();
            }
        };

        // A touch outside the window cancels the dialog without saving.
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            // requestFeature has to come before setContentView, otherwise the window rejects the
            // request once content exists.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);

        // Set after the content so the window fills the screen instead of wrapping the form.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    /*DialogFragment*/
    private void onBackPressed(View view) {
        // Shared exit path for the back arrow and Cancel in add mode.
        Utils.hideMyKeyboard(view);
        dismiss();
    }



    /*Product*/
    private void getAllServiceProducts() {
        // Builds the picker list. For example, with catalog products 5, 7 and 9 and product 7
        // already booked, the list becomes 5 and 9, and with billing info shown the custom entry
        // is put in front of them.
        try {
            List<ServicesProducts> serviceProductsList = ServicesProducts.getServiceProducts(contractorService);
            List<ServicesProducts> newAllServicesProducts = new ArrayList<>();

            if (serviceProductsList != null) {
                for (int i = 0; i < serviceProductsList.size(); i++) {
                    boolean isAlreadyBook = false;
                    if (bookingServiceProductsArrayList != null) {
                        for (int j = 0; j < bookingServiceProductsArrayList.size(); j++) {
                            // A match only sets the flag; the loop still runs through the rest of
                            // the booked list before deciding.
                            if (bookingServiceProductsArrayList.get(j).getProductID() == serviceProductsList.get(i).getCopy_product_id()) {
                                isAlreadyBook = true;
                            }
                        }
                    }
                    if (!isAlreadyBook) {
                        newAllServicesProducts.add(serviceProductsList.get(i));
                    }
                }
            }

            serviceProducts.addAll(newAllServicesProducts);

            /*Custom product*/
            if (MainApplication.getLoginUser()!=null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()){
                ServicesProducts servicesProducts1 = new ServicesProducts();
                servicesProducts1.setM_id("-2");
                servicesProducts1.setCopy_id(-2);
                servicesProducts1.setProduct(getString(R.string.custom_product));
                // Inserted at index 0 so the custom entry heads the search list.
                serviceProducts.add(0, servicesProducts1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the catalog form from the product: its markup, name and unit cost (formatted with
     * precision5). The unit price write fires its watcher, which recalculates.
     */
    private void setProduct(ServicesProducts product) {
        try {
            if (product != null) {
                etMarkup.setText(String.format("%s", product.getMarkup()));
                tv_product_selected.setText(product.getProduct());
                etUnitPrice.setText(Utils.precision5.format(product.getProductCost()));
            }
            hidePrice();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides every price-related row when the logged-in user may not see billing info; when no user
     * is logged in, nothing is hidden.
     */
    private void hidePrice() {
        try {
            if (MainApplication.getLoginUser()!=null && !MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()){
                ll_cost_markup.setVisibility(View.GONE);
                ll_sub_total.setVisibility(View.GONE);
                ll_discount.setVisibility(View.GONE);
                ll_markup.setVisibility(View.GONE);
                til_unit_price.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Works on the pre-discount total and reads the discount type from the catalog spinner: a "%"
     * discount is turned into an amount first, and only an amount strictly above the total counts
     * as over.
     */
    private boolean isDiscountOverTotal(double discount) {
        double total = productTotalWithoutDiscount == null ? 0d : productTotalWithoutDiscount;
        double amount = spProductDiscountType.getSelectedItem().toString().equals("%") ? total * discount / 100 : discount;
        return amount > total;
    }

    /*Products*/
    private void getAllProductDiscountType() {

        // Index 0 is "%" and index 1 the currency symbol; setProductEditableData finds entries
        // with indexOf, and saveProduct stores any entry that is not "%" as "$".
        try {
            String currency = Utils.setCurrency().toString();
            productDiscountTypeList.add("%");
            productDiscountTypeList.add(currency);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same two entries in the same order as the discount types; this list also backs the custom
     * markup spinner.
     */
    private void getAllProductMarkupType() {
        try {
            String currency = Utils.setCurrency().toString();
            productMarkupTypeList.add("%");
            productMarkupTypeList.add(currency);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes whichever form is active. Custom: total = cost × (1 + markup/100) for "%", or
     * cost + markup. Catalog: total = quantity × unitPrice × (1 + markup/100) for "%", or quantity
     * × unitPrice + markup, then discount is total × entered/100 for "%" or the entered amount,
     * and subtotal = total − discount.
     */
    private void calculateProductCost() {
        try {
                if (selectedServicesProduct != null){

                    // For a service with id 14 the custom marker compares as "-2-14";
                    // onSelectProducts uses the same format.
                    String  customProductId = String.format(Locale.US,"%s-%d", "-2",contractorService.getService_id());
                    if (selectedServicesProduct.getM_id().equalsIgnoreCase(customProductId)){
                        // In this branch the variable named quantity holds the custom cost, and
                        // the line quantity is fixed at 1.
                        double quantity = Utils.tokenizeNumber(etCustomCost.getText().toString().equals("") || etCustomCost.getText().toString().isEmpty() ? "0" : etCustomCost.getText().toString().replace(",","")) ;
                        double markup =Utils.tokenizeNumber(etCustomMarkup.getText().toString().equals("") || etCustomMarkup.getText().toString().isEmpty() ? "0" : etCustomMarkup.getText().toString().replace(",","")) ;
                        if (sp_custom_markup_type.getSelectedItem().toString().equals("%")) {
                            /*Quantity*Unit Price*Markup*/
                            productTotalWithoutDiscount = (quantity * 1 * (1 + markup / 100));
                        } else {
                            // For example, a custom cost of 80 with a flat markup of 5 gives 85.
                            productTotalWithoutDiscount = (quantity * 1) + markup;
                        }
                        // Tax is only refreshed for services flagged for products; otherwise
                        // serviceTax keeps its previous value.
                        if (contractorService.isFor_products()){
                            serviceTax = calculateServiceTax(productTotalWithoutDiscount);
                        }
                        // Math.abs drops the sign, so the field shows the total's magnitude
                        // formatted with Utils.precision.
                        edCustomTotalProduct.setText(Utils.precision.format(Math.abs(productTotalWithoutDiscount)));
                    }else {
                        double quantity = Utils.tokenizeNumber(etQuantity.getText().toString().equals("") || etQuantity.getText().toString().isEmpty() ? "0" : etQuantity.getText().toString().replace(",","")) ;
                        double markup =Utils.tokenizeNumber(etMarkup.getText().toString().equals("") || etMarkup.getText().toString().isEmpty() ? "0" : etMarkup.getText().toString().replace(",","")) ;
                        double unitPrice = Utils.tokenizeNumber(etUnitPrice.getText().toString().equals("") || etUnitPrice.getText().toString().isEmpty() ? "0" : etUnitPrice.getText().toString().replace(",","")) ;
                        if (sp_product_markup_type.getSelectedItem().toString().equals("%")) {
                            /*Quantity*Unit Price*Markup*/
                            productTotalWithoutDiscount = (quantity * (unitPrice * (1 + markup / 100)));
                        } else {
                            // For example, quantity 2 and unit price 50 give 110 with a 10 "%"
                            // markup, or 110 with a flat markup of 10.
                            productTotalWithoutDiscount = (quantity * unitPrice) + markup;
                        }
                        // The choice between percentage and flat discount follows the discount
                        // type spinner, not the markup type.
                        if (spProductDiscountType.getSelectedItem().toString().equals("%")) {
                            /*(Quantity*Unit Price*Markup)*Discount*/
                            discount = productTotalWithoutDiscount * Utils.tokenizeNumber(etQuantity.getText().toString().equals("") || etDiscount.getText().toString().isEmpty() ? "0" : etDiscount.getText().toString().replace(",",""))/100;
                        } else {
                            /*(Quantity*Unit Price*Markup)-Discount*/
                            discount = Utils.tokenizeNumber(etQuantity.getText().toString().equals("") || etDiscount.getText().toString().isEmpty() ? "0" : etDiscount.getText().toString().replace(",",""));
                        }
                        // Continuing the example, a total of 110 with a 10 "%" discount gives 11
                        // off and a subtotal of 99.
                        productSubTotalPrice = productTotalWithoutDiscount - discount;

                        if (contractorService.isFor_products()){
                            // Catalog tax is taken on the discounted subtotal, while custom tax is
                            // taken on the total, since the custom form has no discount.
                            serviceTax = calculateServiceTax(productSubTotalPrice);
                        }

                        // This write fires the total watcher, which rechecks the discount hint
                        // against the new pre-discount total.
                        edTotalProduct.setText(Utils.precision.format(Math.abs(productSubTotalPrice)));
                    }
                }

        }catch (Exception e){

            // Any failure, such as an unparsable field, is logged and leaves the displayed totals
            // as they were.
            Log.i("TAG", "    "+e.getMessage());
        }
    }

    /**
     * Copies the active form into a new BookingServiceProducts record and hands it to the calling
     * activity with isEdit and the position. When is_custom is -1, nothing is saved and the dialog
     * stays open.
     */
    private void saveProduct() {
        try {
            BookingServiceProducts bookingServiceProduct = new BookingServiceProducts();
            if (is_custom==0){
                // Stores the discount exactly as typed (a percentage or an amount), together with
                // its type, not the computed currency amount.
                discount = Utils.tokenizeNumber(etDiscount.getText().toString().equals("") || etDiscount.getText().toString().isEmpty() ? "0" : etDiscount.getText().toString().replace(",",""));
                // No blank fallback here; the Save handler has already required a quantity above
                // zero.
                bookingServiceProduct.setQuantity(Utils.tokenizeNumber(etQuantity.getText().toString().replace(",","")));
                bookingServiceProduct.setDiscount(discount);
                bookingServiceProduct.setProduct(selectedServicesProduct.getProduct());
                // Any non-percentage type is stored as "$", whatever currency symbol the spinner
                // showed.
                bookingServiceProduct.setDiscountType(spProductDiscountType.getSelectedItem().toString().equals("%") ? "%" : "$");
                // The subtotal is read back from the displayed total, so it carries the precision
                // formatting and the dropped sign from calculateProductCost.
                bookingServiceProduct.setSubTotal(Utils.tokenizeNumber(edTotalProduct.getText().toString().replace(",","")));
                bookingServiceProduct.setMarkup(Utils.tokenizeNumber(etMarkup.getText().toString().replace(",","")));
                bookingServiceProduct.setMarkup_type(sp_product_markup_type.getSelectedItem().toString().equals("%") ? "%" : "$");
                bookingServiceProduct.setProductCost(Utils.tokenizeNumber(etUnitPrice.getText().toString().replace(",","")));
                bookingServiceProduct.setIs_custom(0);
                bookingServiceProduct.setProductID(selectedServicesProduct.getCopy_product_id());
                // Tax fields are filled only for product-taxed services, from the rate in use and
                // the last computed serviceTax.
                if (contractorService.isFor_products()){
                    bookingServiceProduct.setTax_rate_id(selectedServiceTaxRate.getTaxRateId());
                    bookingServiceProduct.setTax_rate_value(selectedServiceTaxRate.getTaxRateValue());
                    bookingServiceProduct.setProduct_tax(serviceTax);
                }
                // The add-service screen wins when both references are somehow set; the dialog
                // closes once the record is handed over.
                if (addServiceActivity!=null){
                    addServiceActivity.saveNewEditAddedProducts(bookingServiceProduct,isEdit,selectedProductPosition);
                }else if (editServiceActivity!=null){
                    editServiceActivity.saveNewEditAddedProducts(bookingServiceProduct,isEdit,selectedProductPosition);
                }
                dismiss();
            }else if (is_custom==1){
                // A custom line is saved as quantity 1 with no discount, using the description as
                // its product name.
                bookingServiceProduct.setIs_custom(1);
                bookingServiceProduct.setProduct(etCustomDescription.getText().toString());
                bookingServiceProduct.setQuantity(1d);
                bookingServiceProduct.setDiscount(0d);
                bookingServiceProduct.setDiscountType("%");
                // The custom subtotal also comes from the displayed total field rather than a
                // fresh calculation.
                bookingServiceProduct.setSubTotal(Utils.tokenizeNumber(edCustomTotalProduct.getText().toString().replace(",","")));
                bookingServiceProduct.setProductCost(Utils.tokenizeNumber(etCustomCost.getText().toString().equals("") || etCustomCost.getText().toString().isEmpty() ? "0" : etCustomCost.getText().toString().replace(",","")));
                bookingServiceProduct.setMarkup(Utils.tokenizeNumber(etCustomMarkup.getText().toString().equals("") || etCustomMarkup.getText().toString().isEmpty() ? "0" : etCustomMarkup.getText().toString().replace(",","")));
                bookingServiceProduct.setMarkup_type(sp_custom_markup_type.getSelectedItem().toString().equals("%") ? "%" : "$");
                if (contractorService.isFor_products()){
                    bookingServiceProduct.setTax_rate_id(selectedServiceTaxRate.getTaxRateId());
                    bookingServiceProduct.setTax_rate_value(selectedServiceTaxRate.getTaxRateValue());
                    bookingServiceProduct.setProduct_tax(serviceTax);
                }
                if (addServiceActivity!=null){
                    addServiceActivity.saveNewEditAddedProducts(bookingServiceProduct,isEdit,selectedProductPosition);
                }else if (editServiceActivity!=null){
                    editServiceActivity.saveNewEditAddedProducts(bookingServiceProduct,isEdit,selectedProductPosition);
                }
                dismiss();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the logged-in user's prices include tax, the tax is carved out of the price as price −
     * price / (1 + rate/100); otherwise it is added on top as price × rate/100. Both use
     * selectedServiceTaxRate.
     */
    private double calculateServiceTax(double price){
        double serviceTax = 0d;
        if (MainApplication.getLoginUser()!=null && MainApplication.getLoginUser().isInclude_tax()){
            double totalWithTax = price;
            double subTotalWithOutTax = totalWithTax / (1 + ((selectedServiceTaxRate.getTaxRateValue()/100)));
            serviceTax = totalWithTax - subTotalWithOutTax;
        }else {
            double totalWithOutTax = price;
            serviceTax = totalWithOutTax * ((selectedServiceTaxRate.getTaxRateValue()/100));
        }
        return serviceTax ;
    }

    /**
     * Hands the originally edited record and its position to the calling activity, then closes the
     * dialog whether or not an activity reference was set.
     */
    private void removeProduct() {
        try {
            if (addServiceActivity!=null){
                addServiceActivity.removeProducts(bookingServiceProductEditable,selectedProductPosition);
            }else if (editServiceActivity!=null){
                editServiceActivity.removeProducts(bookingServiceProductEditable,selectedProductPosition);
            }
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A product counts as selected once its name is in the label, which setProduct,
     * onSelectProducts and the preload fill in.
     */
    public boolean isProductNotSelected() {
        if (tv_product_selected.getText().toString().trim().equalsIgnoreCase("")) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressLint("SetTextI18n")
    private void setProductEditableData() {
        try {
            if (bookingServiceProductEditable != null) {
                if (bookingServiceProductEditable.getIs_custom() == 1) {
                    ServicesProducts customService = new ServicesProducts();
                    customService.setDescription(bookingServiceProductEditable.getProduct());
                    customService.setProduct(bookingServiceProductEditable.getProduct());
                    customService.setMarkup(bookingServiceProductEditable.getMarkup());
                    customService.setSubTotal(bookingServiceProductEditable.getSubTotal());
                    customService.setProductCost(bookingServiceProductEditable.getProductCost());
                    customService.setM_id("-2");
                    customService.setCopy_id(-2);
                    serviceProducts.add(customService);
                    // The custom entry just added is the one selected.
                    onSelectProducts(customService);
                }else {
                    // The catalog key is the product id and service id joined by a dash, for
                    // example product 5 in service 14 gives "5-14".
                    ServicesProducts servicesProduct = ServicesProducts.getServiceProductByID(String.format(Locale.US,"%s-%d", bookingServiceProductEditable.getProductID(),contractorService.getService_id()));
                    if (servicesProduct != null){
                        // Appended because getAllServiceProducts left out every booked product,
                        // including this one.
                        serviceProducts.add(servicesProduct);
                    }

                    // Selects the first entry with a matching copy product id, which fills the
                    // form with catalog values before the edit values are applied.
                    for (int i = 0; i < serviceProducts.size(); i++) {
                        if (serviceProducts.get(i).getCopy_product_id() == bookingServiceProductEditable.getProductID()) {
                            onSelectProducts(serviceProducts.get(i));
                            break;
                        }
                    }
                }

            }

            // Only edit mode restores the saved numbers; otherwise the form keeps the values the
            // product selection filled in.
            if (isEdit && bookingServiceProductEditable != null) {
                if (bookingServiceProductEditable.getIs_custom() == 1) {
                    etCustomDescription.setText(bookingServiceProductEditable.getProduct());
                    etCustomMarkup.setText(String.format("%s", Utils.precision5.format(bookingServiceProductEditable.getMarkup())));
                    edCustomTotalProduct.setText(String.format("%s",Utils.precision5.format(bookingServiceProductEditable.getSubTotal())));
                    etCustomCost.setText(String.format("%s", Utils.precision5.format(bookingServiceProductEditable.getProductCost())));
                    // A stored "%" maps to "%", anything else to the current currency symbol, so
                    // indexOf finds index 0 or 1 in the markup list.
                    String discountType = !bookingServiceProductEditable.getMarkup_type().equalsIgnoreCase("%") ? Utils.setCurrency().toString() : "%";
                    sp_custom_markup_type.setSelection(productMarkupTypeList.indexOf(discountType));

                    // Restores the saved tax rate on the custom tax spinner by matching ids in the
                    // list that prepareCustomServiceProductTax just loaded.
                    ServicesTaxRate servicesTaxRate = ServicesTaxRate.getServicesTaxRatesValueById(bookingServiceProductEditable.getTax_rate_id());
                    if (servicesTaxRate!=null){
                        for (int i = 0; i < servicesTaxRateList.size(); i++) {
                            if (servicesTaxRate.getTaxRateId().compareTo(servicesTaxRateList.get(i).getTaxRateId()) == 0) {
                                spServiceTaxCustom.setSelection(i);
                                selectedServiceTaxRate = servicesTaxRateList.get(i);
                                break;
                            }
                        }
                    }
                } else {
                    // Writing the quantity fires its watcher and recomputes against the currently
                    // selected product.
                    etQuantity.setText(String.format("%s", bookingServiceProductEditable.getQuantity()));
                    // The saved discount type is mapped the same way: "%" stays, anything else
                    // becomes the currency symbol.
                    String discountType = bookingServiceProductEditable.getDiscountType().equalsIgnoreCase("%") ? "%" : Utils.setCurrency().toString();
                    spProductDiscountType.setSelection(productDiscountTypeList.indexOf(discountType));
                    String markupType = !bookingServiceProductEditable.getMarkup_type().equalsIgnoreCase("%") ? Utils.setCurrency().toString() : "%";
                    sp_product_markup_type.setSelection(productMarkupTypeList.indexOf(markupType));
                    ServicesProducts seProduct = null;
                    for (int i = 0; i < serviceProducts.size(); i++) {
                        if (serviceProducts.get(i).getCopy_product_id() == bookingServiceProductEditable.getProductID()) {
                            seProduct = serviceProducts.get(i);
                            break;
                        }
                    }

                    // Reselecting runs setProduct again, which writes the catalog markup and cost,
                    // so the saved values must be written after this call to replace them.
                    if (seProduct != null) {
                        onSelectProducts(seProduct);
                    }
                    etMarkup.setText(String.format("%s", Utils.precision5.format(bookingServiceProductEditable.getMarkup())));
                    // The saved subtotal shown here is recomputed right after, because the unit
                    // price write below reruns calculateProductCost on the restored inputs.
                    edTotalProduct.setText(String.format("%s", Utils.precision5.format(bookingServiceProductEditable.getSubTotal())));
                    etDiscount.setText(String.format("%s", Utils.precision5.format(bookingServiceProductEditable.getDiscount())));
                    etUnitPrice.setText(String.format("%s", Utils.precision5.format(bookingServiceProductEditable.getProductCost())));

                    // Restores the saved tax rate on the catalog tax spinner, falling back to the
                    // rate chosen by prepareServiceProductTax when no match is found.
                    ServicesTaxRate servicesTaxRate = ServicesTaxRate.getServicesTaxRatesValueById(bookingServiceProductEditable.getTax_rate_id());
                    if (servicesTaxRate!=null){
                        for (int i = 0; i < servicesTaxRateList.size(); i++) {
                            if (servicesTaxRate.getTaxRateId().compareTo(servicesTaxRateList.get(i).getTaxRateId()) == 0) {
                                spServiceTax.setSelection(i);
                                selectedServiceTaxRate = servicesTaxRateList.get(i);
                                break;
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Applies only to catalog products. It returns true when the quantity is blank, unparsable,
     * zero or negative, and sets an error that repeats any entered text; for custom or no product
     * it returns false.
     */
    public boolean isQuantityNotZero() {
        try {
            if (is_custom==0){
                double qty=0d;
                try {
                    if (!etQuantity.getText().toString().equalsIgnoreCase("")){
                        // A parse failure is caught here, leaving qty at 0, so the field is
                        // treated as invalid.
                        qty = Utils.tokenizeNumber(etQuantity.getText().toString().replace(",",""));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                if (qty <= 0) {
                    if (etQuantity.getText().toString().equalsIgnoreCase("")) {
                        etQuantity.setError(MainApplication.sLastActivity.getString(R.string.size_required));
                    } else {
                        etQuantity.setError(MainApplication.sLastActivity.getString(R.string.size_required) + " " + etQuantity.getText().toString());
                    }
                    tilQuantity.setErrorEnabled(true);
                    return true;
                } else {
                    tilQuantity.setErrorEnabled(false);
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Stores the pick, attaches the service to it, and sets the form mode from its id:
     * "-1-<service id>" hides both forms, "-2-<service id>" shows the custom form, and anything
     * else shows the catalog form.
     */
    @Override
    public void onSelectProducts(ServicesProducts servicesProduct) {
        this.selectedServicesProduct = servicesProduct;
        // The product receives the service reference before any pricing runs.
        this.selectedServicesProduct.setContractorServices(contractorService);

        String  emptyProductId = String.format(Locale.US,"%s-%d", "-1",contractorService.getService_id());
        String  customProductId = String.format(Locale.US,"%s-%d", "-2",contractorService.getService_id());
        // The empty marker resets the mode to -1 so Save does nothing until a real product is
        // picked.
        if (selectedServicesProduct.getM_id().equalsIgnoreCase(emptyProductId)){
            llCustomProductDetails.setVisibility(View.GONE);
            llProductDetails.setVisibility(View.GONE);
            is_custom = -1 ;
        }else if (selectedServicesProduct.getM_id().equalsIgnoreCase(customProductId)){
            llCustomProductDetails.setVisibility(View.VISIBLE);
            llProductDetails.setVisibility(View.GONE);
            tv_product_selected.setText(servicesProduct.getProduct());
            is_custom = 1;
            // The custom tax row appears only for product-taxed services, and its rates are
            // reloaded on each selection.
            if (contractorService.isFor_products()){
                ll_custom_service_tax.setVisibility(View.VISIBLE);
                prepareCustomServiceProductTax();
            }else {
                ll_custom_service_tax.setVisibility(View.GONE);
            }
        }else {
            llCustomProductDetails.setVisibility(View.GONE);
            llProductDetails.setVisibility(View.VISIBLE);
            // setProduct fills the fields and calculateProductCost runs before is_custom and the
            // tax rate are set, so this first calculation uses whatever rate was selected before.
            setProduct(selectedServicesProduct);
            calculateProductCost();
            is_custom = 0;
            if (contractorService.isFor_products()){
                ll_service_tax.setVisibility(View.VISIBLE);
                prepareServiceProductTax();
            }else {
                ll_service_tax.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reloads every tax rate, preselects the service's own rate (or position 0 when none matches),
     * and binds a new adapter and listener to the catalog tax spinner.
     */
    private void prepareServiceProductTax() {
        try {
            // The list is shared with the custom tax spinner, so reloading it here changes what
            // both adapters show.
            if (!servicesTaxRateList.isEmpty()){
                servicesTaxRateList.clear();
            }
            servicesTaxRateList.addAll(ServicesTaxRate.getServicesTaxRates());
            int servicePosition = 0;
            ServicesTaxRate servicesTaxRate = ServicesTaxRate.getServicesTaxRatesValueById(contractorService.getTax_rate_id());
            if (servicesTaxRate!=null){
                for (int i = 0; i < servicesTaxRateList.size(); i++) {
                    if (servicesTaxRate.getTaxRateId().compareTo(servicesTaxRateList.get(i).getTaxRateId()) == 0) {
                        servicePosition = i ;
                        selectedServiceTaxRate = servicesTaxRateList.get(i);
                        break;
                    }
                }
            }

            servicesTaxRateArrayAdapter = new ArrayAdapter<ServicesTaxRate>
                    (MainApplication.sLastActivity, R.layout.row_service_spinner, R.id.tv_title, servicesTaxRateList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return super.getView(position, convertView, parent);
                }

                @Override
                public int getCount() {
                    return super.getCount();
                }

                @Override
                public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    return super.getDropDownView(position, convertView, parent);
                }
            };
            servicesTaxRateArrayAdapter.setDropDownViewResource(R.layout.row_service_spinner_dropdown);
            spServiceTax.setAdapter(servicesTaxRateArrayAdapter);
            // Selection is set before the listener is attached; the listener may still fire for it
            // during layout.
            spServiceTax.setSelection(servicePosition);
            spServiceTax.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Utils.hideMyKeyboard(view);
                    selectedServiceTaxRate = servicesTaxRateList.get(position);
                    Log.i(TAG, "Services TaxRateId " + selectedServiceTaxRate.getTaxRateId()+" - Services TaxRateName "+selectedServiceTaxRate.getName());
                    // A rate id of -2 is treated as the empty rate, which zeroes the tax without
                    // rerunning the calculation; any other rate recomputes the totals and tax.
                    if (selectedServiceTaxRate.getTaxRateId() == Integer.parseInt("-2")){
                        Log.i(TAG, "Empty service tax rate");
                        serviceTax = 0D;
                    }else {
                        calculateProductCost();
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same as prepareServiceProductTax, but bound to the custom form's tax spinner; both share
     * servicesTaxRateList and selectedServiceTaxRate.
     */
    private void prepareCustomServiceProductTax() {
        try {
            if (!servicesTaxRateList.isEmpty()){
                servicesTaxRateList.clear();
            }
            servicesTaxRateList.addAll(ServicesTaxRate.getServicesTaxRates());
            int servicePosition = 0;
            ServicesTaxRate servicesTaxRate = ServicesTaxRate.getServicesTaxRatesValueById(contractorService.getTax_rate_id());
            if (servicesTaxRate!=null){
                for (int i = 0; i < servicesTaxRateList.size(); i++) {
                    if (servicesTaxRate.getTaxRateId().compareTo(servicesTaxRateList.get(i).getTaxRateId()) == 0) {
                        servicePosition = i ;
                        selectedServiceTaxRate = servicesTaxRateList.get(i);
                        break;
                    }
                }
            }

            servicesTaxRateArrayAdapter = new ArrayAdapter<ServicesTaxRate>
                    (MainApplication.sLastActivity, R.layout.row_service_spinner, R.id.tv_title, servicesTaxRateList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return super.getView(position, convertView, parent);
                }

                @Override
                public int getCount() {
                    return super.getCount();
                }

                @Override
                public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    return super.getDropDownView(position, convertView, parent);
                }
            };
            servicesTaxRateArrayAdapter.setDropDownViewResource(R.layout.row_service_spinner_dropdown);
            spServiceTaxCustom.setAdapter(servicesTaxRateArrayAdapter);
            spServiceTaxCustom.setSelection(servicePosition);
            spServiceTaxCustom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Utils.hideMyKeyboard(view);
                    selectedServiceTaxRate = servicesTaxRateList.get(position);
                    Log.i(TAG, "Services TaxRateId " + selectedServiceTaxRate.getTaxRateId()+" - Services TaxRateName "+selectedServiceTaxRate.getName());
                    // As on the catalog spinner, rate id -2 clears the tax and any other rate
                    // recomputes the custom total and tax.
                    if (selectedServiceTaxRate.getTaxRateId() == Integer.parseInt("-2")){
                        Log.i(TAG, "Empty service tax rate");
                        serviceTax = 0D;
                    }else {
                        calculateProductCost();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void setEmptyProduct() {

    }


    private boolean checkData() {
        return true;

    }
}
