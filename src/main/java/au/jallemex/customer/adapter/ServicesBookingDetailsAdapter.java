/*
 * Shows the services of one booking as numbered rows. Each row gets a details line (quantity, unit
 * label, stored total, estimated duration, visible attribute values, product names) and a price
 * computed from quantity, unit price, extra charge and products, floored at a minimum price.
 * Tapping edit fills the shared CustomerUtils.newBooking and opens GetQuoteActivity; business
 * bookings first fetch the business profile on a worker thread. Tapping remove opens a
 * multi-choice dialog and deletes the ticked services on a worker thread. On success the rows are
 * dropped locally, and the server response is handed to the hosting details activity through
 * refreshView.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.customer.activity.GetQuoteActivity;
import au.jallemex.customer.activity.NotTodayBookingDetailsActivity;
import au.jallemex.customer.activity.TodayBookingDetailsActivity;
import au.jallemex.customer.dialog.CustomerMissingAddressForNewBookingDialog;
import au.jallemex.customer.response.CustomerGetBookingDetailsResponse;
import au.jallemex.customer.response.CustomerPersonalBusinessProfileResponse;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static au.jallemex.app.Utils.MsgWrapper.MsgNoInternetConnection;
import static au.jallemex.app.Utils.MsgWrapper.MsgshowErrorDialog;
import static au.jallemex.app.Utils.MsgWrapper.dismissDialog;
import static au.jallemex.app.Utils.MsgWrapper.dismissRingProgress;
import static au.jallemex.app.Utils.MsgWrapper.showAlertDialog;
import static au.jallemex.app.Utils.MsgWrapper.showRingProgress;
import static au.jallemex.app.app.MainApplication.isConnected;
import static au.jallemex.customer.utils.CustomerSharedPreferenceConstant.getSharedPreferenceCustomerCurrencySymbol;
import static au.jallemex.customer.utils.CustomerUtils.accessToken;
import static au.jallemex.customer.utils.CustomerUtils.newBooking;
import static au.jallemex.customer.utils.CustomerUtils.round2;

/**
 * Has a single view type, so onBindViewHolder can cast every holder to
 * BookingOverviewServiceItemHolder.
 */
public class ServicesBookingDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list reference is kept as is, so the removeAll after a successful delete also
     * changes the list the caller passed in.
     */
    private List<BookingService> mDataSet;
    private Context context;
    /**
     * Read once in the constructor and passed through CustomerUtils.fromHtml wherever it is shown;
     * later preference changes are not picked up.
     */
    private String currency_symbol;
    private Booking booking;
    /**
     * When true every row shows its edit/remove bar; when false the bar is hidden and neither
     * click handler can be reached.
     */
    private boolean isEditRemove;
    /**
     * Copied into newBooking.setVisit_id before GetQuoteActivity is started or the missing-address
     * dialog is shown.
     */
    private int visit_id;

    public ServicesBookingDetailsAdapter(List<BookingService> mBookingServices, Context context, Booking booking, boolean isEditRemove, int visit_id) {
        mDataSet = mBookingServices;
        this.context = context;
        currency_symbol = getSharedPreferenceCustomerCurrencySymbol(context);
        this.booking = booking;
        this.isEditRemove = isEditRemove;
        this.visit_id = visit_id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves attaching the row to the RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.customer_item_services_details, parent, false);
        return new BookingOverviewServiceItemHolder(view);
    }

    /**
     * Builds a row's text and price, then installs fresh edit and remove listeners that capture
     * this bind's position. After a delete, notifyDataSetChanged rebinds every row, so the
     * captured positions match the shrunken list again.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // get data from your itemsList at this position
        // replace the contents of the view with that itemsList
        BookingOverviewServiceItemHolder myHolder = (BookingOverviewServiceItemHolder) holder;


        // Numbering is 1-based: position 0 with name "Cleaning" shows "1. Cleaning".
        myHolder.tv_service_name.setText((position + 1) + ". " + mDataSet.get(position).getService_name());

        // The divider is only managed for free bookings, where the last row hides it. For paid
        // bookings vw_line keeps whatever visibility the layout gives it.
        if (booking.getIs_free()) {
            if ((mDataSet.size() - 1) == position) {
                myHolder.vw_line.setVisibility(View.GONE);
            } else {
                myHolder.vw_line.setVisibility(View.VISIBLE);
            }
        }

        // Commas are stripped from the quantity before parsing, so "1,250" reaches
        // Utils.tokenizeNumber as "1250". The unit price gets no such stripping.
        double quantity = Utils.tokenizeNumber(mDataSet.get(position).getQuantity().replace(",", ""));
        double unitPrice = Utils.tokenizeNumber(mDataSet.get(position).getUnit_price());

        StringBuilder attributes = new StringBuilder();
        StringBuilder details = new StringBuilder();
        StringBuilder products = new StringBuilder();

        // Set only by a shown text_input attribute whose variable name matches
        // extra_charge_variable_name; if several match, the last one wins.
        double extraCharge = 0;
        double totalOfProducts = 0;
        double total = 0;

        // Filled only from an attribute that is skipped for display (see the skip test below). It
        // is printed after the quantity, as in "2 hours".
        String UnitPriceLabel = "";

        if (isEditRemove) {
            myHolder.ll_edit_remove.setVisibility(View.VISIBLE);
        } else {
            myHolder.ll_edit_remove.setVisibility(View.GONE);
        }


        // Hides remove on this row when the booking has one service or none.
        checkServiceListSize(myHolder.tv_remove);

        if (mDataSet.get(position).getServiceAttributes() != null) {
            // The attributes are copied into a new ArrayList before iterating.
            ArrayList<ServiceAttribute> serviceAttributes = new ArrayList<>(mDataSet.get(position).getServiceAttributes());

            for (int j = 0; j < serviceAttributes.size(); j++) {
                ServiceAttribute serviceAttribute = serviceAttributes.get(j);

                String ServiceAttributeVariableName = serviceAttribute.getServiceAttributeVariableName();

                String ServiceAttrubuteName = serviceAttribute.getServiceAttrubuteName();

                // Each value of each attribute is handled on its own, so a multi-valued attribute
                // can add several entries.
                for (ServiceAttributeValue attributeValue : serviceAttribute.getServiceAttributeValues()) {
                    String value = attributeValue.getValue();

                    // Price, quantity and description attributes, and any attribute hidden in
                    // general or hidden from customers, never reach the details text. Inside this
                    // skip branch the unit price variable is still read for its label, so that
                    // attribute is only captured when it also meets this skip test.
                    if (ServiceAttributeVariableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_price)) || ServiceAttributeVariableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_quantity)) || ServiceAttributeVariableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_description)) || serviceAttribute.is_hidden() || serviceAttribute.isIs_hidden_customer()) {

                        if (ServiceAttributeVariableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.unit_price_variable_name))) {
                            // Example: " hours " becomes "hours"; a null or empty value clears the
                            // label.
                            UnitPriceLabel = (value != null && !value.equalsIgnoreCase("")) ? value.trim() : "";
                        }

                        continue;
                    }

                    // Every case prefixes its text with ", ", so the finished attributes string
                    // starts with a separator and can be appended straight after the duration.
                    switch (serviceAttribute.getViewTypeContractor()) {
                        case text_input: {
                            // Blank values and the exact texts "0" and "0.00" are dropped. A value
                            // such as "0.0" still shows, because only those two spellings are
                            // compared.
                            if (value != null && value.trim().length() > 0 && !value.trim().equalsIgnoreCase("0") && !value.trim().equalsIgnoreCase("0.00")) {
                                attributes.append(", ");
                                attributes.append(value);

                                if (ServiceAttributeVariableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.extra_charge_variable_name))) {
                                    // The same shown text is parsed as the extra charge that is
                                    // added into this row's total.
                                    extraCharge = Utils.tokenizeNumber(value);
                                }

                            }
                        }
                        break;

                        case multiselect:
                        // Multiselect and set values are appended as stored, skipping only null or
                        // empty ones; any exception is logged to Crashlytics and the row carries
                        // on.
                        case set: {
                            try {
                                if (attributeValue.getValue() != null && !attributeValue.getValue().equalsIgnoreCase("")) {
                                    attributes.append(", ");
                                    attributes.append(attributeValue.getValue());
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                        }
                        break;

                        case checkbox: {
                            // For a checkbox the attribute's name is shown, not its value, and
                            // only when the value is exactly "1" and the name is not blank.
                            if (value != null && value.equalsIgnoreCase("1") && ServiceAttrubuteName.trim().length() > 0) {
                                attributes.append(", ");
                                attributes.append(ServiceAttrubuteName);
                            }
                        }
                        break;

                        case Enum:
                        case dropdown: {
                            if (value != null && value.trim().length() > 0) {
                                attributes.append(", ");
                                attributes.append(value);
                            }
                        }
                        break;

                        case long_text: {
                            if (value != null && value.trim().length() > 0) {
                                // The HTML is rendered to plain text first, so markup with no
                                // visible text, such as "<p></p>", adds nothing.
                                if (!CustomerUtils.fromHtml(value).toString().trim().equalsIgnoreCase("")) {
                                    attributes.append(", ");
                                    attributes.append(CustomerUtils.fromHtml(value).toString());
                                }
                            }
                        }
                        break;

                        default: {
                            if (value != null && value.trim().length() > 0) {
                                attributes.append(", ");
                                attributes.append(value);
                            }
                        }
                        break;
                    }
                }
            }
        }


        // Despite its name, currencySymbol holds the service's stored total with the currency
        // symbol, wrapped as " (total symbol) ". It stays empty for free services, so their
        // details carry no amount.
        String currencySymbol = "";
        if (!mDataSet.get(position).getIs_free()) {
            currencySymbol = " (" + CustomerUtils.precision4.format(mDataSet.get(position).getTotal()) + " " + CustomerUtils.fromHtml(currency_symbol) + ") ";
        }


        // Three layouts: one-off services, and services with zero or negative quantity, show
        // amount then duration; services with a positive quantity put "quantity label" in front of
        // them.
        if (mDataSet.get(position).getChargeBY() == ContractorServices.ChargeBY.one_off) {
            details.append(currencySymbol);
            // A positive service_time takes priority; otherwise estimate_hours is formatted.
            if (mDataSet.get(position).getService_time() > 0) {
                details.append(estDuration(mDataSet.get(position).getService_time()));
            } else {
                details.append(estDuration(mDataSet.get(position).getEstimate_hours()));
            }
        } else if (quantity > 0) {
            if (mDataSet.get(position).getChargeBY() == ContractorServices.ChargeBY.time) {
                if (mDataSet.get(position).isCountable()) {
                    // Countable time-based quantities are cast to int, which truncates: 2.7 shows
                    // as "2".
                    details.append(String.valueOf((int) quantity));
                } else {
                    details.append(CustomerUtils.precision4.format(quantity));
                }
            } else {
                details.append(CustomerUtils.precision4.format(quantity));
            }

            details.append(" ");
            details.append(UnitPriceLabel);
            details.append(currencySymbol);
            if (mDataSet.get(position).getService_time() > 0) {
                details.append(estDuration(mDataSet.get(position).getService_time()));
            } else {
                details.append(estDuration(mDataSet.get(position).getEstimate_hours()));
            }
        } else {
            details.append(currencySymbol);
            if (mDataSet.get(position).getService_time() > 0) {
                details.append(estDuration(mDataSet.get(position).getService_time()));
            } else {
                details.append(estDuration(mDataSet.get(position).getEstimate_hours()));
            }
        }

        // Attributes go after the duration and product names after the attributes, each joined by
        // the leading ", ".
        details.append(attributes);

        if (mDataSet.get(position).getBookingServiceProducts() != null && mDataSet.get(position).getBookingServiceProducts().size() > 0) {
            for (BookingServiceProducts product : mDataSet.get(position).getBookingServiceProducts()) {
                // Each product's subtotal is summed for the row price while its name is appended
                // to the details.
                totalOfProducts = totalOfProducts + product.getSubTotal();
                products.append(", ").append(product.getProduct());
            }
            details.append(products);
        }

        // Example: quantity 2, unit price 30, extra charge 5 and products 10 give (2*30+5)+10 =
        // 75. This computed total is what tv_price shows; the figure in the details text is the
        // stored getTotal.
        total = (quantity * unitPrice + extraCharge) + totalOfProducts;


        // The minimum price applies only when consider_min_price is 1. Example: computed 40 with
        // minimum 50 shows 50; a total equal to the minimum is replaced by the same value.
        if (total <= mDataSet.get(position).getMin_price() && mDataSet.get(position).getConsider_min_price() == 1) {
            total = mDataSet.get(position).getMin_price();
        }


        String mBookingPrice = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(total);

        // Free services show an empty price field, even though the total was still computed.
        if (!mDataSet.get(position).getIs_free()) {
            myHolder.tv_price.setText(mBookingPrice);
        } else {
            myHolder.tv_price.setText("");
        }
        myHolder.tv_service_details.setText(details);

        BookingOverviewServiceItemHolder mHolder = myHolder;
        myHolder.tv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so repeated taps cannot launch twice. It is re-enabled by
                // CustomerUtils.enableClick on the personal-profile path and after a successful
                // profile fetch, and directly when offline.
                mHolder.tv_edit.setEnabled(false);
                if (isConnected) {
                    // A business profile id of 0 sends the booking straight to editing; any other
                    // id takes the profile-fetch path in getBusinessProfile.
                    if (booking.getBusinessProfileId() == 0) {
                        // Editing needs a non-blank state and a non-zero city id; otherwise the
                        // missing-address dialog collects them first.
                        if (booking.getState() != null && !booking.getState().trim().isEmpty() && booking.getCityID() != 0) {
                            Intent intent = new Intent(MainApplication.sLastActivity, GetQuoteActivity.class);
                            intent.putExtra("booking", (Parcelable) booking);
                            intent.putExtra("bookingServiceId", mDataSet.get(position).getId());
                            intent.putExtra("serviceIndex", position);
                            // isAddEdit 2 goes with bookingServiceId and serviceIndex, naming the
                            // service being edited.
                            intent.putExtra("isAddEdit", 2);

                            if (booking.getBusinessProfileId() > 0)
                                newBooking.setProfile_id(booking.getBusinessProfileId());

                            // newBooking is shared static state, so it is filled before
                            // GetQuoteActivity starts and reads it.
                            newBooking.setBooking_id(booking.getId());
                            newBooking.setVisit_id(visit_id);

                            CustomerUtils.setBookingWithCustomerData(booking);

                            // Started from MainApplication.sLastActivity with request code 100, so
                            // that activity receives the result, not this adapter.
                            MainApplication.sLastActivity.startActivityForResult(intent, 100);
                        } else {
                            // Gets mode 2 plus the booking, service id, position and visit id, the
                            // same data the edit intent carries.
                            CustomerMissingAddressForNewBookingDialog.getInstance(null, 0, 0, null, 2,
                                    booking, mDataSet.get(position).getId(), position, visit_id, "")
                                    .show(MainApplication.sLastActivity.getSupportFragmentManager(), "MissingAddressForNewBookingDialog");
                        }
                        CustomerUtils.enableClick(mHolder.tv_edit);
                    } else {
                        // The id is passed as a string and parsed back to an int inside
                        // getBusinessProfile.
                        getBusinessProfile(booking.getBusinessProfileId() + "", position, mHolder);
                    }
                } else {

                    mHolder.tv_edit.setEnabled(true);
                    MsgNoInternetConnection();
                }
            }
        });

        myHolder.tv_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Created fresh on each tap and shared by the tick listener, the Remove button
                    // and the delete thread.
                    ArrayList<BookingService> selectedBookingServiceList = new ArrayList<>();
                    ArrayList<String> serviceNames = new ArrayList<String>();

                    int i = 0;
                    while (i < mDataSet.size()) {
                        serviceNames.add(mDataSet.get(i).getService_name());
                        i++;
                    }

                    // Dialog rows follow mDataSet order, so the "which" index in the tick listener
                    // indexes mDataSet directly.
                    String[] itemArray = serviceNames.toArray(new String[0]);
                    // Every row starts unticked, which matches the empty selection list.
                    boolean[] itemChecks = new boolean[itemArray.length];
                    for (int j = 0; j < itemChecks.length; j++)
                        itemChecks[j] = false;

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(MainApplication.sLastActivity.getString(R.string.delete_service_edit));
                    builder.setMultiChoiceItems(itemArray, itemChecks, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                            // at least one service must stay on the booking
                            if (isChecked) {
                                // The size is checked before the new tick is added. With 3
                                // services and 2 already ticked, the size is 2 == 3-1, so ticking
                                // the third disables Remove.
                                if (selectedBookingServiceList.size() == (mDataSet.size() - 1)) {
                                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_999));
                                } else {
                                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                                }
                                // The BookingService object itself is stored, so removeAll on
                                // success drops exactly these entries from mDataSet.
                                selectedBookingServiceList.add(mDataSet.get(which));
                            } else {
                                if (selectedBookingServiceList.size() == (mDataSet.size() - 1)) {
                                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_999));
                                } else {
                                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                                }
                                // List.remove(Object) drops the first matching entry, the object
                                // added when this row was ticked.
                                selectedBookingServiceList.remove(mDataSet.get(which));
                            }
                        }
                    });

                    builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface nMainDialog, int id) {

                            // The connection flag is read when Remove is pressed, not when the
                            // dialog opened.
                            if (isConnected) {
                                if (selectedBookingServiceList.size() > 0) {
                                    // The delete request is a blocking network call, so it runs on
                                    // a new thread; UI work for the success case is posted back
                                    // with runOnUiThread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissDialog();
                                            // Shows the progress indicator of the row whose remove
                                            // was tapped while the request runs.
                                            showRingProgress(mHolder.pb_remove, mHolder.tv_remove);
                                            // Sends the customer id, access token, booking id and
                                            // the {service_id, clone} array built from the ticked
                                            // services.
                                            CustomerGetBookingDetailsResponse response = RequestWrapper.deleteCustomerService(booking.getCustomer().getId(), accessToken, booking.getId(), getListSelectedServicesDeleteJSON(selectedBookingServiceList));
                                            if (response != null) {
                                                switch (response.getType()) {
                                                    // Adapter data and notifications must change on the
                                                    // UI thread, hence the posted runnable.
                                                    case success: {
                                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    // On success, the services ticked in the dialog are
                                                                    // dropped locally. The hosting activity then
                                                                    // refreshes itself from the server response.
                                                                    mDataSet.removeAll(selectedBookingServiceList);
                                                                    // Every row is rebound, so the numbering and remove
                                                                    // visibility stay correct.
                                                                    notifyDataSetChanged();
                                                                    // Uses the tapped row's tv_remove, which may now
                                                                    // need hiding if one service is left.
                                                                    checkServiceListSize(myHolder.tv_remove);
                                                                    dismissRingProgress(mHolder.pb_remove, mHolder.tv_remove);
                                                                    refreshView(response);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                                }
                                                            }
                                                        });
                                                    }
                                                    break;
                                                    // On error nothing is removed locally; the response
                                                    // still goes to the hosting activity through
                                                    // refreshView.
                                                    case error: {
                                                        try {
                                                            dismissDialog();
                                                            dismissRingProgress(mHolder.pb_remove, mHolder.tv_remove);
                                                            refreshView(response);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            FirebaseCrashlytics.getInstance().recordException(e);
                                                        }
                                                    }
                                                    break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            // Runs on every path, including a null response, where
                                            // it is the only cleanup. On success it can run before
                                            // the posted UI runnable.
                                            dismissRingProgress(mHolder.pb_remove, mHolder.tv_remove);
                                        }
                                    }).start();
                                } else {
                                    // Reached when Remove is pressed with nothing ticked.
                                    MsgshowErrorDialog(MainApplication.getContext().getResources().getString(R.string.Error), MainApplication.getContext().getResources().getString(R.string.service_required));
                                }
                            } else {
                                MsgNoInternetConnection();
                            }
                            // The chooser closes whatever the outcome; the delete carries on in
                            // its thread.
                            nMainDialog.dismiss();
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });


                    // The dialog is created, not shown, so the show listener can style buttons
                    // that only exist once it appears.
                    AlertDialog dialog = builder.create();

                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog_listener) {
                            // The font is loaded from assets each time the dialog appears.
                            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");

                            Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveBtn.setTextSize(14);
                            positiveBtn.setTypeface(typeface);
                            positiveBtn.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));

                            Button bNeutral = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            bNeutral.setTextSize(14);
                            bNeutral.setTypeface(typeface);
                            bNeutral.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_333));

                            // The selection list is new for each dialog and still empty here, so
                            // Remove starts disabled.
                            if (selectedBookingServiceList.size() <= 0) {
                                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_999));
                            } else {
                                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                            }
                        }
                    });
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Turns decimal hours into text. Example 1.5: "1.50" splits into "1" and "50", 50*0.6 = 30
     * minutes, giving "1:30" plus utils_h. For 2.0 the minutes are 0 and are left out, giving "2"
     * plus utils_h. Zero hours go through twoDigitString and end with utils_min. If anything
     * throws, the text built so far is returned, which can be empty.
     */
    private String estDuration(double serviceTime) {
        StringBuilder estText = new StringBuilder();
        try {
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
            // Locale.US fixes the decimal separator as a dot, which the split below depends on;
            // "#0.00" always yields two fraction digits.
            DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
            String[] parseString = df.format(serviceTime).split("\\.");

            if (parseString[1] != null && parseString[1].length() > 0) {
                // The two digits are hundredths of an hour; times 0.6 turns them into minutes,
                // e.g. 25 becomes 15.
                double minuteDouble = Integer.parseInt(parseString[1]) * 0.6;
                // Only the text before the first dot of round2's result is used, so fractional
                // minutes are dropped.
                String[] minute = round2(minuteDouble).toString().split("\\.");

                if (Integer.parseInt(parseString[0]) == 0) {
                    estText.append(CustomerUtils.twoDigitString(Integer.parseInt(parseString[0])));
                } else {
                    estText.append(Integer.parseInt(parseString[0]));
                }

                if (minute[0] != null && minute[0].length() > 0 && !minute[0].equalsIgnoreCase("0")) {
                    estText.append(":").append(CustomerUtils.twoDigitString(Integer.parseInt(minute[0])));
                }

                if (Integer.parseInt(parseString[0]) == 0) {
                    estText.append(context.getString(R.string.utils_min));
                } else {
                    estText.append(context.getString(R.string.utils_h));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return estText.toString();
    }

    /**
     * Only the two booking-details activities are refreshed; for any other last activity nothing
     * happens. The type test is on sLastActivity but the cast is on context, so the adapter must
     * be built with that same activity.
     */
    private void refreshView(CustomerGetBookingDetailsResponse response) {
        if (MainApplication.sLastActivity instanceof NotTodayBookingDetailsActivity) {
            ((NotTodayBookingDetailsActivity) context).refreshDeleteService(response);
        } else if (MainApplication.sLastActivity instanceof TodayBookingDetailsActivity) {
            ((TodayBookingDetailsActivity) context).refreshDeleteService(response);
        }
    }

    /**
     * Builds one {service_id, clone} object per ticked service, in tick order. An entry whose put
     * throws JSONException is logged and left out of the array.
     */
    private JSONArray getListSelectedServicesDeleteJSON(ArrayList<BookingService> selectedBookingServiceList) {
        JSONArray serviceDetailJsonArray = new JSONArray();
        for (int i = 0; i < selectedBookingServiceList.size(); i++) {
            JSONObject bookingServiceJson = new JSONObject();

            try {
                bookingServiceJson.put("service_id", selectedBookingServiceList.get(i).getServiceID());
                bookingServiceJson.put("clone", selectedBookingServiceList.get(i).getClone());
                serviceDetailJsonArray.put(bookingServiceJson);
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        return serviceDetailJsonArray;
    }

    /**
     * A list of one or zero services hides remove, so the last service cannot be offered for
     * deletion from its own row.
     */
    private void checkServiceListSize(TextView mTVRemove) {
        if (mDataSet.size() <= 1) {
            mTVRemove.setVisibility(View.GONE);
        } else {
            mTVRemove.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Holds the row's views once so each bind can skip findViewById; pb_edit and pb_remove are the
     * progress indicators for the two actions.
     */
    private class BookingOverviewServiceItemHolder extends RecyclerView.ViewHolder {
        TextView tv_service_name, tv_price, tv_service_details, tv_edit, tv_remove;
        LinearLayout ll_edit_remove;
        ProgressBar pb_edit, pb_remove;
        View vw_line;

        private BookingOverviewServiceItemHolder(View itemView) {
            super(itemView);
            tv_service_name = itemView.findViewById(R.id.tv_service_name);
            tv_price = itemView.findViewById(R.id.tv_price);
            tv_service_details = itemView.findViewById(R.id.tv_service_details);
            tv_remove = itemView.findViewById(R.id.tv_remove);
            tv_edit = itemView.findViewById(R.id.tv_edit);
            ll_edit_remove = itemView.findViewById(R.id.ll_edit_remove);
            pb_remove = itemView.findViewById(R.id.pb_remove);
            pb_edit = itemView.findViewById(R.id.pb_edit);
            vw_line = itemView.findViewById(R.id.vw_line);
        }
    }

    /**
     * Fetches the business profile on a worker thread, then fills newBooking like the
     * personal-profile path, adding the business name and the industry type id as the property
     * type before opening GetQuoteActivity for this position's service.
     */
    private void getBusinessProfile(String businessProfileIdLink, int position, BookingOverviewServiceItemHolder myHolder) {
        if (isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showRingProgress(myHolder.pb_edit, myHolder.tv_edit);
                        // Parses the id string back to an int; a NumberFormatException lands in
                        // the catch below, which shows the server-error alert.
                        CustomerPersonalBusinessProfileResponse response = RequestWrapper.getCustomerBusinessProfile(booking.getCustomer().getId(), "business", Integer.parseInt(businessProfileIdLink));
                        // Editing continues only when a response arrives and is marked authorized;
                        // a null or unauthorized response shows the server-error alert.
                        if (response != null && response.getAuthrezed()) {
                            CustomerPersonalBusinessProfileResponse.PersonalProfile customerBasicProfile = response.getBasicProfile();

                            if (customerBasicProfile != null) {
                                dismissRingProgress(myHolder.pb_edit, myHolder.tv_edit);

                                if (booking.getBusinessProfileId() > 0)
                                    newBooking.setProfile_id(booking.getBusinessProfileId());
                                newBooking.setBooking_id(booking.getId());
                                newBooking.setVisit_id(visit_id);

                                CustomerUtils.setBookingWithCustomerData(booking);

                                // Business name and property type are set after
                                // setBookingWithCustomerData, so the profile values are what
                                // newBooking holds when GetQuoteActivity starts.
                                newBooking.setBusinessName(customerBasicProfile.getBusiness_name());
                                newBooking.setPropertyTypeID(String.valueOf(customerBasicProfile.getIndustry_type_id()));

                                Intent intent = new Intent(MainApplication.sLastActivity, GetQuoteActivity.class);
                                intent.putExtra("booking", (Parcelable) booking);
                                intent.putExtra("bookingServiceId", mDataSet.get(position).getId());
                                intent.putExtra("serviceIndex", position);
                                intent.putExtra("isAddEdit", 2);
                                // Same request code 100 as the personal-profile path, so the
                                // hosting activity handles both results alike.
                                MainApplication.sLastActivity.startActivityForResult(intent, 100);
                                CustomerUtils.enableClick(myHolder.tv_edit);

                            }
                        } else {
                            dismissRingProgress(myHolder.pb_edit, myHolder.tv_edit);
                            showAlertDialog(MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later), MainApplication.sLastActivity);
                        }
                    } catch (Exception e) {
                        dismissRingProgress(myHolder.pb_edit, myHolder.tv_edit);
                        showAlertDialog(MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later), MainApplication.sLastActivity);
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            // With no connection no request is made; the progress indicator is cleared and a
            // connection alert is shown.
            dismissRingProgress(myHolder.pb_edit, myHolder.tv_edit);
            showAlertDialog(MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again), MainApplication.sLastActivity);
        }
    }
}
