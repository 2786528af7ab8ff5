/*
 * Lists the products added to a booking service, with quantity and, when the logged-in user may
 * see billing, subtotal and tax. The constructor used decides what a tap does. With an add or edit
 * service screen, tapping a row opens AddProductDialog with that product, the shared list and the
 * row's position, so the dialog can work on the entry in place; the third constructor sets no
 * screen, and then a tap opens no dialog. Strings and the fragment manager come from
 * MainApplication.sLastActivity, so that activity must be the current screen whenever rows are
 * bound or tapped.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.AddServiceActivity;
import au.jallemex.app.activity.bookingDetails.EditServiceActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddProductDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class ServiceProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<BookingServiceProducts> bookingServicesProductsArrayList;
    /**
     * The service the products belong to. When it is null a tap only logs; its for_products flag
     * decides whether tax is shown.
     */
    public ContractorServices contractorService;
    /**
     * At most one of these two hosts is set, by the matching constructor.
     */
    private AddServiceActivity addServiceActivity = null;
    private EditServiceActivity editServiceActivity = null;

    public ServiceProductsAdapter(AddServiceActivity addServiceActivity,
                                  ArrayList<BookingServiceProducts> bookingServicesProductsArrayList,
                                  ContractorServices contractorService) {
        this.bookingServicesProductsArrayList = bookingServicesProductsArrayList;
        this.addServiceActivity = addServiceActivity;
        this.contractorService = contractorService;
    }

    public ServiceProductsAdapter(EditServiceActivity editServiceActivity,
                                  ArrayList<BookingServiceProducts> bookingServicesProductsArrayList,
                                  ContractorServices contractorService) {
        this.bookingServicesProductsArrayList = bookingServicesProductsArrayList;
        this.editServiceActivity = editServiceActivity;
        this.contractorService = contractorService;
    }

    /**
     * Display-only form: no host is set, so tapping a row opens no dialog.
     */
    public ServiceProductsAdapter(ArrayList<BookingServiceProducts> bookingServicesProductsArrayList,
                                  ContractorServices contractorService) {
        this.bookingServicesProductsArrayList = bookingServicesProductsArrayList;
        this.contractorService = contractorService;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the last shown activity as context instead of the parent's context.
        View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_recycleview_products_bookingservices, parent, false);
        return new ServiceProductsListHolder(view);
    }

    /* sets data in item */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int pos) {
        // The position is read from the holder and captured for the dialog below.
        int index = holder.getAdapterPosition();
        ServiceProductsAdapter.ServiceProductsListHolder itemHolder = (ServiceProductsAdapter.ServiceProductsListHolder) holder;
        final BookingServiceProducts BookingServiceProduct = bookingServicesProductsArrayList.get(index);
        itemHolder.tv_product_name.setText(BookingServiceProduct.getProduct());
        // The quantity uses the same shared precision format as the money fields.
        itemHolder.tv_product_quantity.setText(String.format("%s", Utils.precision.format(BookingServiceProduct.getQuantity())));

        // Billing fields are hidden only when a user is logged in and is not allowed to see
        // billing. Otherwise the total is shown, and whether tax is shown depends on the service.
        if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
            itemHolder.tv_product_total.setVisibility(View.GONE);
            itemHolder.tv_product_tax_amount.setVisibility(View.GONE);
            itemHolder.tv_product_tax_rate.setVisibility(View.GONE);
        } else {
            itemHolder.tv_product_total.setVisibility(View.VISIBLE);
            // The currency symbol is HTML-decoded and then placed before the formatted subtotal.
            String strPrice = Utils.fromHtml(MainApplication.getLoginUser().getCurrency_symbol()) + Utils.precision.format(BookingServiceProduct.getSubTotal());
            itemHolder.tv_product_total.setText(strPrice);

            // Tax views are made visible only for a service that covers products; otherwise their
            // visibility stays as it was before.
            if (contractorService != null && contractorService.isFor_products()) {
                itemHolder.tv_product_tax_amount.setVisibility(View.VISIBLE);
                itemHolder.tv_product_tax_rate.setVisibility(View.VISIBLE);

                // The label reads as tax included or as a tax amount, depending on the user's
                // include_tax setting, and then gets the rate: a rate of 10 gives the label
                // followed by "(10%)".
                String taxExcludeIncludeStr = MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isInclude_tax() ? MainApplication.sLastActivity.getString(R.string.include_tax) :
                        MainApplication.sLastActivity.getString(R.string.tax_amount);
                itemHolder.tv_product_tax_rate.setText(taxExcludeIncludeStr + "(" + BookingServiceProduct.getTax_rate_value() + "%)");

                // The amount shown is the product's tax, formatted like the total.
                String unitPriceStr = Utils.fromHtml(MainApplication.getLoginUser().getCurrency_symbol()) + Utils.precision.format(BookingServiceProduct.getProduct_tax());
                itemHolder.tv_product_tax_amount.setText(unitPriceStr);
            }
        }

        itemHolder.ll_products.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (contractorService == null) {
                        Log.i("tejvkdsvk", "Please select service");
                    } else {
                        // The add screen is checked first; the dialog receives the product, the
                        // list it belongs to and the position captured at bind time.
                        if (addServiceActivity != null) {
                            AddProductDialog.getInstance(addServiceActivity, contractorService, true, BookingServiceProduct, bookingServicesProductsArrayList, index).show(MainApplication.sLastActivity.getSupportFragmentManager(), "test");
                        } else if (editServiceActivity != null) {
                            AddProductDialog.getInstance(editServiceActivity, contractorService, true, BookingServiceProduct, bookingServicesProductsArrayList, index).show(MainApplication.sLastActivity.getSupportFragmentManager(), "test");
                        }
                    }
                } catch (Exception e) {
                    // A failure while opening the dialog is printed and sent to Crashlytics, and
                    // the tap does not crash.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return bookingServicesProductsArrayList.size();
    }

    private class ServiceProductsListHolder extends RecyclerView.ViewHolder {
        private TextView tv_product_name, tv_product_quantity, tv_product_total, tv_product_tax_rate, tv_product_tax_amount;
        private LinearLayout ll_products;

        private ServiceProductsListHolder(View view) {
            super(view);
            tv_product_name = view.findViewById(R.id.tv_product_name);
            tv_product_quantity = view.findViewById(R.id.tv_product_quantity);
            tv_product_total = view.findViewById(R.id.tv_product_total);
            tv_product_tax_rate = view.findViewById(R.id.tv_product_tax_rate);
            tv_product_tax_amount = view.findViewById(R.id.tv_product_tax_amount);
            ll_products = view.findViewById(R.id.ll_products);
        }
    }
}
