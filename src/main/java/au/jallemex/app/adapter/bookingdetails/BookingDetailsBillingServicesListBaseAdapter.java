/*
 * Renders each booking service of one booking as a billing row in a list, and lets the logged-in
 * contractor edit or remove that service. getView recycles row views and calls onBindViewHolder,
 * which wires the edit and remove buttons, then builds the price breakdown from the service's
 * quantity, unit price, attributes and products. Removal goes through deleteService, which
 * confirms, updates the local database and the booking's discount, then hands off to
 * sendOnlineData to post the booking's services to the server from a worker thread. The booking
 * field is shared state that is reloaded from the database after each save and handed to whichever
 * detail activity is current so it can redraw.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.AcceptAndRejectHandler;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.EstimatesDetailesActivity;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.activity.InvoicesDetailesActivity;
import au.jallemex.app.activity.bookingDetails.EditServiceActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.SaveBookingOFResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingMultipleDaysNotMergedWithMainDate;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.app.dialog.DialogAccessRequestConfirm;
import au.jallemex.app.interfaces.OnAcceptServices;
import au.jallemex.app.interfaces.UpdateAction;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter for a list-style view; it borrows RecyclerView.ViewHolder only as a holder object stored
 * in each row's tag, so no RecyclerView machinery drives the binding.
 */
public class BookingDetailsBillingServicesListBaseAdapter extends BaseAdapter {
    /**
     * Request code passed to startActivityForResult when opening EditServiceActivity; the result
     * comes back to the hosting activity's onActivityResult, not to this adapter.
     */
    private final static int EDIT_SERVICE_REQUEST_CODE = 3001;
    /**
     * Backing list for getCount, getItem and getItemId; deleteService also reads its size to
     * refuse removing the last service.
     */
    private final ArrayList<BookingService> bookingServiceList;
    /**
     * Used only to show the access-request dialog when the edit rules deny editing.
     */
    private final FragmentManager fragmentManager;
    /**
     * Scratch buffer reused by every bind: it is cleared and refilled with the current row's
     * products, so it never holds more than one service's products at a time.
     */
    private final ArrayList<BookingServiceProducts> bookingServiceProductsArrayList = new ArrayList<>();
    /**
     * Not final because the refresh callbacks replace it with a fresh copy from the database
     * before passing it to the current detail activity.
     */
    private Booking booking;
    /**
     * Used to build and start the EditServiceActivity intent; most other UI work here goes through
     * MainApplication.sLastActivity instead.
     */
    Activity activity;

    /**
     * Takes the fragment manager from the given fragment; otherwise identical to the constructor
     * that receives a FragmentManager directly.
     */
    public BookingDetailsBillingServicesListBaseAdapter(Activity activity, Fragment fragment, ArrayList<BookingService> bookingServiceList, Booking booking) {
        this.bookingServiceList = bookingServiceList;
        this.fragmentManager = fragment.getFragmentManager();
        this.booking = booking;
        this.activity = activity;
    }

    /**
     * Variant for callers that already hold a FragmentManager, such as an activity hosting the
     * list without a fragment.
     */
    public BookingDetailsBillingServicesListBaseAdapter(Activity activity, FragmentManager fragmentManager, ArrayList<BookingService> bookingServiceList, Booking booking) {
        this.bookingServiceList = bookingServiceList;
        this.fragmentManager = fragmentManager;
        this.booking = booking;
        this.activity = activity;
    }

    /**
     * Fills one row for position i: it sets the click handlers, lists the service's products, then
     * works out the shown amounts. Listeners are reassigned on every call, so a recycled row's
     * buttons always act on the service currently bound to it. Rows for a null service only get
     * the sequence number and a hidden price section.
     */
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int i) {
        final BookingDetailsBillingServicesListHolder holder = (BookingDetailsBillingServicesListHolder) viewHolder;
        final BookingService bookingService = bookingServiceList.get(i);
        // Remove is allowed only when editing is permitted for this booking and the service
        // belongs to the logged-in contractor; each refusal shows its own message instead of
        // deleting.
        holder.tv_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First gate, shared with the edit button: a false result means the booking cannot
                // be edited here at all, and a snackbar is shown.
                if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(bookingService.getBooking().getId())) {
                    // Second gate: a service assigned to another contractor cannot be removed,
                    // even inside a booking the user may otherwise edit.
                    if (bookingService.getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
                        deleteService(v, bookingService, holder);
                    } else {
                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.edit_denied), MainApplication.sLastActivity.getString(R.string.edit_denied_service_other_contractor));
                    }
                } else {
                    MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.bookings_in_job_requests_can_not_be_edited));
                }
            }
        });
        // Edit runs a chain of checks in a fixed order: booking editable, service owned by the
        // user, services accepted, edit rules passed, then the status check, and only then opens
        // the editor. Each failing check has its own message or recovery path.
        holder.tv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(bookingService.getBooking().getId())) {
                    if (bookingService.getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
                        // When services are not yet accepted, control jumps to the snackbar branch
                        // below, which offers an accept action instead of editing.
                        if (BookingService.canEditBookingIfServicesIsAccepted(bookingService.getBooking().getId())) {
                            // When the edit rules fail, editing is replaced by an access request,
                            // shown only while online.
                            if (Utils.editRulesNew(bookingService.getBooking())) {
                                // A booking whose status matches the awaiting-update string and
                                // that has no multi-day dates with an action for today must first
                                // change status, so the editor is not opened and the user is sent
                                // to the status dialog instead.
                                if (bookingService.getBooking().getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_awaiting_update)) &&
                                        BookingMultipleDays.getTodayDatesWithAction(bookingService.getBooking().getId()).isEmpty()) {
                                    // On confirm, the cast assumes the current activity is the
                                    // booking details screen; any exception from that is caught,
                                    // recorded and the dialog dismissed.
                                    MsgWrapper.updateRequiredDialog(new UpdateAction() {
                                        @Override
                                        public void onUpdate(DialogInterface dialog) {
                                            dialog.dismiss();
                                            try {
                                                if (MainApplication.sLastActivity != null) {
                                                    ((BookingDetailesActivityNew) MainApplication.sLastActivity).openChangeStatusBookingDetailsDialog();
                                                }
                                            } catch (Exception ex) {
                                                dialog.dismiss();
                                                ex.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(ex);
                                            }
                                        }
                                    });
                                } else if (ContractorServices.getContractorServicesCount(MainApplication.getLoginUser()) != 0) {
                                    try {
                                        // The service must still be among the contractor's stored
                                        // services; a null lookup means it no longer belongs to
                                        // them and the editor stays closed.
                                        ContractorServices service = ContractorServices.getByID(bookingService.getServiceID());
                                        if (service != null) {
                                            // The editor receives the booking id and the
                                            // booking-service id as extras and reloads what it
                                            // needs from them.
                                            Intent intent = new Intent(activity, EditServiceActivity.class);
                                            intent.putExtra("bookingID", bookingService.getBooking().getId());
                                            intent.putExtra("bookingServiceID", bookingService.getId());
                                            activity.startActivityForResult(intent, EDIT_SERVICE_REQUEST_CODE);
                                        } else {
                                            MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.edit_denied), MainApplication.sLastActivity.getString(R.string.sorry_this_service_no_longer_belongs_to_you));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // With no stored contractor services, they are fetched first,
                                    // which needs a connection; offline the user only gets a
                                    // message.
                                    if (MainApplication.isConnected) {
                                        // Swaps the edit label for the ring progress while the
                                        // fetch runs.
                                        MsgWrapper.showRingProgress(holder.pb_edit, holder.tv_edit);
                                        // The fetch runs off the main thread; the lookup and the
                                        // activity start are posted back to the UI thread because
                                        // they touch views and dialogs.
                                        Thread thread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Loads the contractor's services so that the
                                                // getByID lookup below can find this service.
                                                HelloActivity.saveContractorServices();
                                                MsgWrapper.dismissRingProgress(holder.pb_edit, holder.tv_edit);
                                                // If no activity is current when the fetch ends, the
                                                // editor is simply not opened.
                                                if (MainApplication.sLastActivity != null) {
                                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                // Same ownership check as the cached path, now
                                                                // against the freshly fetched services.
                                                                ContractorServices service = ContractorServices.getByID(bookingService.getServiceID());
                                                                if (service != null) {
                                                                    Intent intent = new Intent(activity, EditServiceActivity.class);
                                                                    intent.putExtra("bookingID", bookingService.getBooking().getId());
                                                                    intent.putExtra("bookingServiceID", bookingService.getId());
                                                                    activity.startActivityForResult(intent, EDIT_SERVICE_REQUEST_CODE);
                                                                } else {
                                                                    MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.edit_denied), MainApplication.sLastActivity.getString(R.string.sorry_this_service_no_longer_belongs_to_you));
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                        // The thread is not kept or joined; its only output is the
                                        // UI work it posts.
                                        thread.start();
                                    } else {
                                        MsgWrapper.MsgInternetIsOfflineBookingService();
                                    }
                                }
                            } else {
                                // Access requests need the server, so offline the user only sees a
                                // message.
                                if (MainApplication.isConnected) {
                                    try {
                                        // The dialog learns which booking to request access for
                                        // from the booking_id argument.
                                        DialogAccessRequestConfirm dialogAccessRequestConfirm = new DialogAccessRequestConfirm();
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("booking_id", bookingService.getBooking().getId());
                                        dialogAccessRequestConfirm.setArguments(bundle);
                                        // Uses the fragment manager captured in the constructor;
                                        // failures here are recorded rather than crashing the row.
                                        dialogAccessRequestConfirm.show(fragmentManager, "AccessRequestConfirm");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                } else {
                                    MsgWrapper.MsgInternetIsOfflineRequestAccess();
                                }
                            }
                        } else {
                            // Services not yet accepted: a long snackbar explains this and offers
                            // an Accept action that accepts the booking's rejected services and
                            // then refreshes the screen.
                            try {
                                Snackbar snackbar = Snackbar.make(v, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), Snackbar.LENGTH_LONG)
                                        .setDuration(4000);
                                // Allows up to three lines so the longer explanation is not cut to
                                // the default snackbar height.
                                TextView tv = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
                                tv.setMaxLines(3);
                                // The accept action uses the adapter's booking field rather than
                                // the row's service booking, so it acts on the booking this
                                // adapter was built for.
                                snackbar.setAction(R.string.accept, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // The handler gets the current activity as its
                                            // context; onSuccess may arrive off the UI thread,
                                            // hence the runOnUiThread below.
                                            AcceptAndRejectHandler acceptAndRejectHandler = new AcceptAndRejectHandler(booking.getId(), MainApplication.sLastActivity);
                                            acceptAndRejectHandler.acceptTheRejectedServices(new OnAcceptServices() {
                                                @Override
                                                public void onSuccess() {
                                                    if (MainApplication.sLastActivity != null) {
                                                        MainApplication.sLastActivity.runOnUiThread(() -> {
                                                            // Reloads the booking so the refreshed screen shows
                                                            // the accepted services, then passes it to whichever
                                                            // of the three detail activities is current; other
                                                            // activities are left untouched.
                                                            booking = Booking.getByID(booking.getId());
                                                            if (MainApplication.sLastActivity instanceof BookingDetailesActivityNew) {
                                                                ((BookingDetailesActivityNew) (MainApplication.sLastActivity)).refreshBooking(booking);
                                                            } else if (MainApplication.sLastActivity instanceof InvoicesDetailesActivity) {
                                                                ((InvoicesDetailesActivity) MainApplication.sLastActivity).refreshBooking(booking);
                                                            } else if (MainApplication.sLastActivity instanceof EstimatesDetailesActivity) {
                                                                ((EstimatesDetailesActivity) MainApplication.sLastActivity).refreshBooking(booking);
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
                                // The action text is coloured by the booking status, with a
                                // fallback status string when the booking is null.
                                snackbar.setActionTextColor(AllowedBookingStatus.getColorByStatus(booking != null ? booking.getStatus() : ""));
                                snackbar.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    } else {
                        // Reached when the service belongs to another contractor.
                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.edit_denied), MainApplication.sLastActivity.getString(R.string.edit_denied_service_other_contractor));
                    }
                } else {
                    // Reached when the first edit gate fails.
                    MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.bookings_in_job_requests_can_not_be_edited));
                }
            }
        });
        // Clearing first stops products of the previously bound row from leaking into this one,
        // since the buffer is shared across rows.
        bookingServiceProductsArrayList.clear();
        if (bookingService != null)
            bookingServiceProductsArrayList.addAll(bookingService.getBookingServiceProducts());

        // Sum of all product subtotals for this service; it is added to the service total at the
        // end, so a product list of 0 items leaves the total unchanged.
        double productsTotal = 0;
        try {
            if (bookingServiceProductsArrayList.isEmpty()) {
                holder.ll_product.setVisibility(View.GONE);
            } else {
                holder.ll_product.setVisibility(View.VISIBLE);
                // Recycled rows may already hold product views, so they are removed before the
                // list is rebuilt.
                holder.ll_product.removeAllViews();
                for (int j = 0; j < bookingServiceProductsArrayList.size(); j++) {
                    // Accumulates while drawing; for products with subtotals 12.5 and 7.5,
                    // productsTotal ends at 20.0.
                    productsTotal += bookingServiceProductsArrayList.get(j).getSubTotal();
                    LayoutInflater inflater = (LayoutInflater) MainApplication.sLastActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.item_product, null);
                    TextView tvProductName = view.findViewById(R.id.tv_product_name);
                    TextView tvProductValue = view.findViewById(R.id.tv_product_value);
                    tvProductName.setText(bookingServiceProductsArrayList.get(j).getProduct());
                    tvProductValue.setText(Utils.setCurrency() + Utils.precision.format(bookingServiceProductsArrayList.get(j).getSubTotal()));
                    // Appends each product view at the current end, keeping products in list order
                    // at full width.
                    holder.ll_product.addView(view, holder.ll_product.getChildCount(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        } catch (Exception e) {
            // Any failure here is only printed, so productsTotal keeps whatever was summed before
            // the failure.
            e.printStackTrace();
        }

        // Positions are zero-based, so position 0 shows as "1." followed by the service name.
        String sequence_number = (i + 1) + ".";
        sequence_number += bookingService != null ? bookingService.getService_name() : "";
        holder.tv_service_name.setText(sequence_number);
        double serviceTotal = 0;
        if (bookingService != null) {
            holder.ll_price_details.setVisibility(View.VISIBLE);
            double unitPrice = 0;
            double quantity = 0;
            double min_price = 0;
            // A non-blank result is used as the unit label after the price; when blank, the unit
            // is taken from the quantity string instead.
            String unitAttributeName = ServiceAttributeValue.getServiceAttributeIDByName("unit_price", bookingService.getId());
            try {
                // Commas are stripped before parsing, so "1,250" becomes 1250. If parsing throws,
                // the value not yet parsed stays at 0, which makes the subtotal 0.
                quantity = Utils.tokenizeNumber((bookingService.getQuantity().replaceAll(",", "")));
                unitPrice = Utils.tokenizeNumber(bookingService.getUnit_price().replaceAll(",", ""));
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            }
            // One-off charges hide the quantity-times-price line and the amount; the subtotal is
            // still computed below and feeds the total.
            if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                holder.tv_quantity_price.setText("");
                holder.tv_quantity_price.setVisibility(View.GONE);
                holder.tv_amount.setVisibility(View.GONE);
            } else {
                holder.tv_quantity_price.setVisibility(View.VISIBLE);
                holder.tv_amount.setVisibility(View.VISIBLE);
                // The unit always starts with a space so it reads after the quantity; with no unit
                // anywhere it is a single space.
                String unit = unitAttributeName.trim().equalsIgnoreCase("") ? (Utils.getUnitFromPriceQuantity(bookingService.getQuantity()).trim().equalsIgnoreCase("") ? " " : " " + Utils.getUnitFromPriceQuantity(bookingService.getQuantity()).trim()) : " " + unitAttributeName.trim();
                // Only non-time charges can be countable; time charges always show the quantity
                // with decimals.
                if (bookingService.getChargeBY() != ContractorServices.ChargeBY.time) {
                    if (bookingService.isCountable()) {
                        // Countable services cast quantity to int, so 3.0 shows as "3" rather than
                        // with decimals.
                        holder.tv_quantity_price.setText(Utils.fromHtml(Utils.setCurrency() + Utils.precision.format(unitPrice) + " x " + (int) quantity + unit));
                    } else {
                        holder.tv_quantity_price.setText(Utils.fromHtml(Utils.setCurrency() + Utils.precision.format(unitPrice) + " x " + Utils.precision.format(quantity) + unit));
                    }
                } else {
                    holder.tv_quantity_price.setText(Utils.fromHtml(Utils.setCurrency() + Utils.precision.format(unitPrice) + " x " + Utils.precision.format(quantity) + unit));
                }
            }

            // Collects the display lines of visible dropdown and multi-value attributes, one per
            // line.
            String attribute = "";
            // Set from the discount-type attribute: "%" for a percentage, otherwise the currency
            // symbol; it stays empty when no such attribute is present.
            String discountUnit = "";
            // The flat discount taken from the attribute matched by variable name below, read
            // whether or not that attribute is hidden.
            double discount = 0;
            // The discount entered as a text attribute; it is treated as a percentage in the
            // display when discountUnit is "%".
            double serviceDiscount = 0;
            double extra_charge = 0;

            // The screen width in pixels is the threshold for shortening long attribute values.
            DisplayMetrics metrics = new DisplayMetrics();
            MainApplication.sLastActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;

            // Hidden by default; only a positive extra-charge attribute makes it visible again for
            // this row.
            holder.ll_extra_charge.setVisibility(View.GONE);
            for (ServiceAttribute serviceAttribute : bookingService.getServiceAttributes()) {
                // The discount attribute is read even when hidden; with several values, the loop
                // leaves discount set to the last one.
                if (serviceAttribute.getServiceAttributeVariableName().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_discount))) {
                    if (serviceAttribute.getServiceAttributeValues() != null && !serviceAttribute.getServiceAttributeValues().isEmpty()) {
                        ArrayList<ServiceAttributeValue> serviceAttributeValueArrayList = new ArrayList<>(serviceAttribute.getServiceAttributeValues());
                        for (ServiceAttributeValue serviceAttributeValue : serviceAttributeValueArrayList) {
                            discount = Utils.tokenizeNumber(serviceAttributeValue.getValue());
                        }
                    }
                }
                // Only visible attributes add display text or set the discount type, service
                // discount and extra charge.
                if (!serviceAttribute.is_hidden()) {
                    List<ServiceAttributeValue> serviceAttributeValue = new ArrayList<>(serviceAttribute.getServiceAttributeValues());
                    if (serviceAttributeValue.size() > 0) {
                        for (ServiceAttributeValue attributeValue : serviceAttributeValue) {
                            String ATTRIBUTE_VARIABLE_NAME = attributeValue.getService_attribute().getServiceAttributeVariableName();
                            switch (attributeValue.getService_attribute().getViewTypeContractor()) {
                                case Enum:
                                case dropdown:
                                    if (attributeValue.getValue() != null && !attributeValue.getValue().equalsIgnoreCase("")) {
                                        // The discount-type value is not shown as an attribute
                                        // line; it only sets discountUnit below.
                                        if (!ATTRIBUTE_VARIABLE_NAME.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_type_variable_name))) {
                                            String attributeName = attributeValue.getValue();
                                            Paint p = new Paint();
                                            p.setTextSize(holder.tv_attribute.getTextSize());
                                            // Values wider than the screen are cut to about two
                                            // lines' worth of characters. For width 1080 and text
                                            // size 40, maxlength is 54, so the first 51 characters
                                            // are kept plus an ellipsis.
                                            if (p.measureText(attributeValue.getValue()) >= width) {
                                                float maxlength = (float) width * (float) 2 / holder.tv_attribute.getTextSize();
                                                attributeName = attributeValue.getValue().subSequence(0, Math.min(((int) maxlength) - 3, attributeValue.getValue().length())) + "\u2026";
                                            }
                                            attribute = attribute.concat(attributeName + "\n");
                                        }
                                    }
                                    if (ATTRIBUTE_VARIABLE_NAME.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_type_variable_name))) {
                                        // Any value other than "%" (case-insensitive) means a
                                        // fixed discount shown in currency.
                                        if (!"%".equalsIgnoreCase(attributeValue.getValue())) {
                                            discountUnit = Utils.setCurrency().toString();
                                        } else {
                                            discountUnit = "%";
                                        }
                                    }
                                    break;
                                case multiselect:
                                case set:
                                    if (attributeValue.getValue() != null && !attributeValue.getValue().equalsIgnoreCase("")) {
                                        try {
                                            // Multi-value attributes store a JSON array of objects
                                            // whose "value" field is shown. A parse failure stops
                                            // at that item, but lines added before it remain in
                                            // attribute.
                                            JSONArray jsonDropDownValues = new JSONArray(attributeValue.getValue());
                                            for (int d = 0; d < jsonDropDownValues.length(); d++) {
                                                String attributeName = jsonDropDownValues.getJSONObject(d).getString("value");
                                                Paint p = new Paint();
                                                p.setTextSize(holder.tv_attribute.getTextSize());
                                                if (p.measureText(attributeName) >= width) {
                                                    float maxlength = (float) width * (float) 2 / holder.tv_attribute.getTextSize();
                                                    // Same shortening rule as the single-value case:
                                                    // keep maxlength minus 3 characters and add an
                                                    // ellipsis.
                                                    attributeName = attributeName.subSequence(0, ((int) maxlength) - 3) + "\u2026";
                                                }
                                                // Empty values add no blank line.
                                                if (!attributeName.isEmpty())
                                                    attribute = attribute.concat(attributeName + "\n");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                case text_input:
                                    try {
                                        if (ATTRIBUTE_VARIABLE_NAME.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_variable_name))) {
                                            // Null, empty or "0" all give a service discount of 0;
                                            // any other value is parsed.
                                            serviceDiscount = (attributeValue.getValue() != null && !attributeValue.getValue().equalsIgnoreCase("") && !attributeValue.getValue().equalsIgnoreCase("0")) ? Utils.tokenizeNumber(attributeValue.getValue()) : 0;
                                        }
                                        if (attributeValue.getService_attribute().getServiceAttributeVariableName().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.extra_charge_variable_name))) {
                                            // The extra charge is added to the total below and
                                            // shown on its own line only when it is above 0.
                                            extra_charge = Utils.tokenizeNumber(attributeValue.getValue());
                                            if (extra_charge > 0) {
                                                String strExtraCharges = Utils.setCurrency() + Utils.precision.format(extra_charge);
                                                holder.ll_extra_charge.setVisibility(View.VISIBLE);
                                                holder.tv_extra_charge.setText(strExtraCharges);
                                            } else {
                                                holder.ll_extra_charge.setVisibility(View.GONE);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            // From here the price is assembled. Example: unit price 50, quantity 2, extra charge
            // 10 and discount 5 give subTotal 100, total 110 and totalDiscount 105.
            min_price = bookingService.getMin_price();
            double subTotal = unitPrice * quantity;
            double total = subTotal + extra_charge;
            serviceTotal = total;
            double totalDiscount = total - discount;
            double minPrice = 0;
            double discountPrice = 0;
            // The amount shows the bare subtotal, without the extra charge.
            String strAttributes = Utils.setCurrency() + Utils.precision.format(subTotal);
            String strMinPrice = Utils.setCurrency() + Utils.precision.format(min_price);
            holder.tv_amount.setText(strAttributes);
            // The minimum price applies only when the service asks for it (consider_min_price 1)
            // and the total, extra charge included, does not exceed it. With min price 150 and
            // total 110, serviceTotal becomes 150 and minPrice becomes 145.
            if (total <= min_price && bookingService.getConsider_min_price() == 1) {
                minPrice = min_price - discount;
                holder.ll_min_price.setVisibility(View.VISIBLE);
                serviceTotal = min_price;
            } else {
                // Without a minimum price, minPrice is the discounted total; in the example above
                // it is 105 and serviceTotal stays 110.
                minPrice = totalDiscount;
                serviceTotal = total;
                holder.ll_min_price.setVisibility(View.GONE);
            }
            // The minimum price text is set even when its row is hidden.
            holder.tv_min_price.setText(strMinPrice);
            // Both discounts are summed; when the sum is 0 the discount row is hidden.
            discountPrice = (serviceDiscount + discount);
            if (discountPrice != 0) {
                String discountStr;
                String discountName;
                if (discountUnit.equalsIgnoreCase("%")) {
                    discountName = MainApplication.sLastActivity.getString(R.string.discount_);
                    // For a percentage, the shown discount is that percent of minPrice plus the
                    // flat discount. With minPrice 105, serviceDiscount 10 and discount 5 it shows
                    // 15.5, while setDiscount_amount receives the raw sum 15.
                    discountStr = Utils.setCurrency() + Utils.precision.format(((minPrice * serviceDiscount) / 100) + discount);
                    // The stored discount amount is what deleteService later subtracts from the
                    // booking's included discount, so binding this row sets the value removal will
                    // use.
                    bookingService.setDiscount_amount(discountPrice);
                } else {
                    discountName = MainApplication.sLastActivity.getString(R.string.discount_);
                    discountStr = Utils.setCurrency() + Utils.precision.format(discountPrice);
                    bookingService.setDiscount_amount(discountPrice);
                }
                holder.tv_discount_name.setText(discountName);
                holder.tv_discount.setText(discountStr);
                holder.ll_discount.setVisibility(View.VISIBLE);
            } else {
                holder.ll_discount.setVisibility(View.GONE);
            }
            // The final total is the service total plus products; discounts are shown but not
            // subtracted here. In the example, serviceTotal 110 plus products 20 gives 130.
            total = serviceTotal + productsTotal;
            String totalStr;
            // Free services show an empty total instead of an amount.
            if (!bookingService.getIs_free()) {
                totalStr = Utils.setCurrency() + Utils.precision.format(total);
                holder.tv_total.setText(totalStr);
            } else {
                holder.tv_total.setText("");
            }
            // Trimming drops the trailing newline added after the last attribute line; an
            // all-blank result hides the attribute row.
            holder.tv_attribute.setText(attribute.trim());
            if (attribute.trim().equalsIgnoreCase("")) {
                holder.ll_attribute.setVisibility(View.GONE);
            } else {
                holder.ll_attribute.setVisibility(View.VISIBLE);
            }
        } else {
            // A null service shows no price details and an empty total.
            holder.ll_price_details.setVisibility(View.GONE);
            holder.tv_total.setText("");
        }
    }

    /**
     * Standard view recycling: a new row is inflated only when there is no view to reuse, and the
     * holder travels in the view's tag so later calls can fetch it without looking up the child
     * views again.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecyclerView.ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(MainApplication.sLastActivity);
            convertView = inflater.inflate(R.layout.row_recycleview_billing_bookingservices, parent, false);
            holder = new BookingDetailsBillingServicesListHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RecyclerView.ViewHolder) convertView.getTag();
        }
        onBindViewHolder(holder, position);
        return convertView;
    }

    /**
     * Uses the booking service's own id as the row id.
     */
    @Override
    public long getItemId(int i) {
        return bookingServiceList.get(i).getId();
    }

    @Override
    public Object getItem(int i) {
        return bookingServiceList.get(i);
    }

    @Override
    public int getCount() {
        return bookingServiceList.size();
    }

    /**
     * Shows a confirm dialog and, on confirm, removes the service locally and then either syncs
     * with the server or tells the user the change is stored offline. A booking must keep at least
     * one service, so removal is refused when the list has one entry or fewer.
     */
    private void deleteService(View v, final BookingService bookingService,
                               final BookingDetailsBillingServicesListHolder holder) {
        // Closes any open keyboard before the dialog appears.
        Utils.hideMyKeyboard(v);
        AlertDialog confirmAlertDialog = new AlertDialog.Builder(MainApplication.sLastActivity).setTitle(R.string.Confirm)
                .setMessage(Utils.fromHtml("<font color='#666666'>" + MainApplication.sLastActivity.getString(R.string.delete_this_service) + "</font>"))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        try {
                            // The list size check is the guard that keeps at least one service; a
                            // null list also falls to the error dialog.
                            if (bookingServiceList != null && bookingServiceList.size() > 1) {
                                // The local row is deleted before the sync, so sendOnlineData,
                                // which rereads the booking, no longer includes this service.
                                BookingService.delete(bookingService);
                                // Also drops the multi-day rows tied to this service, matched by
                                // booking id, service id and clone number.
                                BookingMultipleDaysNotMergedWithMainDate.deleteByServiceIdAndClone(booking.getId(), bookingService.getServiceID(), bookingService.getClone());

                                // Takes this service's stored discount out of the booking's
                                // included discount. With 40 included and a service discount of
                                // 15, the booking keeps 25.
                                double total = booking.getDiscount_included();
                                total = total - (bookingService.getDiscount_amount());
                                booking.setDiscount_included(total);
                                // Persists the new discount before any network work so the change
                                // survives when offline.
                                booking.updateBooking();
                                // Online, the whole booking is posted; offline, a dialog is shown
                                // and the screen redraws from the local data once dismissed.
                                if (MainApplication.isConnected) {
                                    sendOnlineData(holder);
                                } else {
                                    AlertDialog.Builder offlineAlertDialog = new AlertDialog.Builder(MainApplication.sLastActivity);
                                    offlineAlertDialog.setTitle(R.string.Offline_mode_title);
                                    offlineAlertDialog.setMessage(R.string.Offline_mode);
                                    offlineAlertDialog.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            if (MainApplication.sLastActivity != null) {
                                                // Reload and refresh, as after a successful sync, so
                                                // the removed service disappears from the screen.
                                                booking = Booking.getByID(booking.getId());
                                                if (MainApplication.sLastActivity instanceof BookingDetailesActivityNew) {
                                                    ((BookingDetailesActivityNew) (MainApplication.sLastActivity)).refreshBooking(booking);
                                                } else if (MainApplication.sLastActivity instanceof InvoicesDetailesActivity) {
                                                    ((InvoicesDetailesActivity) MainApplication.sLastActivity).refreshBooking(booking);
                                                } else if (MainApplication.sLastActivity instanceof EstimatesDetailesActivity) {
                                                    ((EstimatesDetailesActivity) MainApplication.sLastActivity).refreshBooking(booking);
                                                }
                                            }
                                        }
                                    });
                                    offlineAlertDialog.create().show();
                                }
                            } else {
                                // Reached when the booking would be left without services.
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                                builder.setTitle(R.string.Error);
                                builder.setMessage(Utils.fromHtml("<font color='#666666'>" + MainApplication.sLastActivity.getString(R.string.booking_have_one_service) + "</font>"));
                                builder.setPositiveButton(R.string.ok_, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.create().show();
                            }
                        } catch (Exception e) {
                            // Failures anywhere in the delete path are recorded and printed; the
                            // dialog is already dismissed.
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                }).create();

        // The buttons can only be coloured once the dialog is shown, since AlertDialog.getButton
        // returns them only after that point.
        confirmAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                confirmAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                confirmAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
            }
        });
        confirmAlertDialog.show();
    }

    /**
     * Shows the row's delete progress, then on a worker thread rebuilds the booking's services as
     * JSON from the database, posts them with the booking fields, and handles the reply back on
     * the UI thread. The booking is reloaded and the current detail activity refreshed after the
     * user dismisses the resulting dialog.
     */
    private void sendOnlineData(BookingDetailsBillingServicesListHolder holder) {

        // The remove label is swapped for the spinner until hideProgress restores it.
        holder.pb_delete.setVisibility(View.VISIBLE);
        holder.tv_remove.setVisibility(View.GONE);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the booking from the database again so the payload reflects the local
                // deletion just made.
                Booking bookingLocal = Booking.getByID(booking.getId());

                // Stays true only when every service is free; one non-free service sets it to
                // false, and a booking with no services sends true.
                boolean is_free = true;

                // A local list that shadows the adapter field; the payload is built from the
                // database copy, not from the adapter's list.
                List<BookingService> bookingServiceList = new ArrayList<>();

                if (bookingLocal.getBookingService() != null) {
                    bookingServiceList.addAll(bookingLocal.getBookingService());
                }

                JSONArray services = new JSONArray();
                try {
                    if (bookingServiceList.size() > 0) {
                        for (BookingService bookingService : bookingServiceList) {
                            if (!bookingService.getIs_free()) {
                                is_free = false;
                            }

                            JSONObject service_data = new JSONObject();
                            // booking_id and original_booking_id carry the same value, as do id
                            // and original_contractor_service_booking_id below.
                            service_data.put("booking_id", bookingService.getBooking().getId());
                            service_data.put("service_id", bookingService.getServiceID());
                            service_data.put("contractor_id", bookingService.getContractor_id());
                            service_data.put("service_time", Utils.fixRequestObjects(bookingService.getService_time() + ""));
                            service_data.put("clone", bookingService.getClone());
                            service_data.put("id", bookingService.getId());
                            service_data.put("is_accepted", bookingService.getIs_accepted());
                            service_data.put("is_rejected", bookingService.getIs_rejected());
                            service_data.put("min_price", bookingService.getMin_price());
                            service_data.put("original_booking_id", bookingService.getBooking().getId());
                            service_data.put("original_contractor_service_booking_id", bookingService.getId());
                            service_data.put("price_equassion", "");
                            // Quantity and unit price are sent here as top-level fields, which is
                            // why the text attribute cases below skip the quantity and price
                            // attributes.
                            service_data.put("quantity", bookingService.getQuantity());
                            service_data.put("service_rate", bookingService.getServiceRateID());
                            service_data.put("unit_price", bookingService.getUnit_price());
                            service_data.put("technician", Utils.fixRequestObjects(bookingService.getTechnician()));
                            service_data.put("total", bookingService.getTotal());
                            service_data.put("consider_min_price", bookingService.getConsider_min_price());
                            service_data.put("tax_rate_id", bookingService.getTax_rate_id());
                            service_data.put("tax_value", bookingService.getTax_rate_value());

                            Collection<ServiceAttribute> attributes = bookingService.getServiceAttributes();
                            JSONArray formData_values = new JSONArray();
                            if (attributes != null && attributes.size() > 0) {
                                for (ServiceAttribute attribute : attributes) {
                                    JSONObject formData_object = new JSONObject();

                                    String ATTRIBUTE_VARIABLE_NAME = attribute.getServiceAttributeVariableName();
                                    String serviceAttributeId = attribute.getId();
                                    int ATTRIBUTE_ID = attribute.getAttributeID();

                                    // Each view type chooses how the attribute value is sent as
                                    // value_id and cost; textView attributes add nothing, and any
                                    // type not listed uses the plain value and cost.
                                    switch (attribute.getViewTypeContractor()) {
                                        case Enum:
                                        case dropdown:
                                            formData_object.put("attribute_id", ATTRIBUTE_ID);
                                            // Dropdown and enum attributes send the value id
                                            // rather than the shown text.
                                            String serviceAttValueID = getAttribueValueID(serviceAttributeId);
                                            Log.i("", "serviceAttValueID " + serviceAttValueID);
                                            formData_object.put("value_id", Utils.fixRequestObjects(serviceAttValueID));
                                            formData_object.put("cost", Utils.fixRequestObjects(getAttributeValueCost(serviceAttributeId)));
                                            formData_values.put(formData_object);
                                            break;
                                        case set:
                                        case multiselect:
                                            formData_object.put("attribute_id", ATTRIBUTE_ID);
                                            String strValue = getAttribueValue(serviceAttributeId);

                                            JSONArray checkIDs = new JSONArray();

                                            // A missing or empty stored value sends empty arrays
                                            // for both value_id and cost.
                                            if (strValue == null || strValue.equalsIgnoreCase("")) {
                                                formData_object.put("value_id", checkIDs);
                                                formData_object.put("cost", checkIDs);
                                            } else {
                                                JSONArray jsonDropDownValues = null;
                                                try {
                                                    // The stored value is a JSON array of objects
                                                    // holding value_id and cost; items with a blank
                                                    // value_id are skipped so both arrays stay aligned.
                                                    jsonDropDownValues = new JSONArray(strValue);

                                                    JSONArray arrValueID = new JSONArray();
                                                    JSONArray arrCost = new JSONArray();
                                                    for (int d = 0; d < jsonDropDownValues.length(); d++) {
                                                        JSONObject json = jsonDropDownValues.getJSONObject(d);

                                                        if (json != null) {
                                                            String value_id = json.getString("value_id");
                                                            if (value_id != null && !(value_id.equalsIgnoreCase(""))) {
                                                                // value_id is sent as an integer; a non-numeric id
                                                                // throws, and the object is still added at the end
                                                                // with only its attribute_id.
                                                                arrValueID.put(Integer.parseInt(value_id));
                                                                arrCost.put(json.getString("cost"));
                                                            }
                                                        }
                                                    }
                                                    formData_object.put("value_id", arrValueID);
                                                    formData_object.put("cost", arrCost);
                                                } catch (Exception ex) {
                                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                                    ex.printStackTrace();
                                                }
                                            }
                                            formData_values.put(formData_object);
                                            break;
                                        case checkbox:
                                            formData_object.put("attribute_id", ATTRIBUTE_ID);
                                            formData_object.put("value_id", Utils.fixRequestObjects(getAttribueValue(serviceAttributeId)));
                                            formData_object.put("cost", Utils.fixRequestObjects(getAttributeValueCost(serviceAttributeId)));
                                            formData_values.put(formData_object);
                                            break;
                                        case text_input:
                                            // Skips the quantity and price attributes, which
                                            // already travel as top-level fields.
                                            if (!ATTRIBUTE_VARIABLE_NAME.equalsIgnoreCase(MainApplication.getContext().getString(R.string.untranslatable_quantity))
                                                    && !ATTRIBUTE_VARIABLE_NAME.equalsIgnoreCase(MainApplication.getContext().getString(R.string.untranslatable_price))) {
                                                formData_object.put("attribute_id", ATTRIBUTE_ID);
                                                formData_object.put("value_id", Utils.fixRequestObjects(getAttribueValue(serviceAttributeId)));
                                                formData_object.put("cost", Utils.fixRequestObjects(getAttributeValueCost(serviceAttributeId)));
                                                formData_values.put(formData_object);
                                            }
                                            break;
                                        case long_text:
                                            if (!ATTRIBUTE_VARIABLE_NAME.equalsIgnoreCase(MainApplication.getContext().getString(R.string.untranslatable_quantity))
                                                    && !ATTRIBUTE_VARIABLE_NAME.equalsIgnoreCase(MainApplication.getContext().getString(R.string.untranslatable_price))) {
                                                formData_object.put("attribute_id", ATTRIBUTE_ID);
                                                formData_object.put("value_id", Utils.fixRequestObjects(getAttribueValue(serviceAttributeId)));
                                                formData_object.put("cost", Utils.fixRequestObjects(getAttributeValueCost(serviceAttributeId)));
                                                formData_values.put(formData_object);
                                            }
                                            break;
                                        case date:
                                            formData_object.put("attribute_id", ATTRIBUTE_ID);
                                            formData_object.put("value_id", Utils.fixRequestObjects(getAttribueValue(serviceAttributeId)));
                                            formData_object.put("cost", Utils.fixRequestObjects(getAttributeValueCost(serviceAttributeId)));
                                            formData_values.put(formData_object);
                                            break;
                                        case time:
                                            formData_object.put("attribute_id", ATTRIBUTE_ID);
                                            formData_object.put("value_id", Utils.fixRequestObjects(getAttribueValue(serviceAttributeId)));
                                            formData_object.put("cost", Utils.fixRequestObjects(getAttributeValueCost(serviceAttributeId)));
                                            formData_values.put(formData_object);
                                            break;
                                        case textView:
                                            break;
                                        default:
                                            formData_object.put("attribute_id", ATTRIBUTE_ID);
                                            formData_object.put("value_id", Utils.fixRequestObjects(getAttribueValue(serviceAttributeId)));
                                            formData_object.put("cost", Utils.fixRequestObjects(getAttributeValueCost(serviceAttributeId)));
                                            formData_values.put(formData_object);
                                            break;
                                    }
                                }
                            }

                            Collection<BookingServiceProducts> products = bookingService.getBookingServiceProducts();
                            JSONArray formData_products = new JSONArray();
                            if (products != null && products.size() > 0) {
                                for (BookingServiceProducts product : products) {
                                    JSONObject product_object = new JSONObject();
                                    // Custom products (1) send only their name; catalogue products
                                    // (0) send product id, quantity as "ltr" and discount details.
                                    // Both then send the shared cost fields.
                                    if (product.getIs_custom() == 1) {
                                        product_object.put("product", product.getProduct());
                                    } else if (product.getIs_custom() == 0) {
                                        product_object.put("product_id", product.getProductID());
                                        product_object.put("ltr", product.getQuantity());
                                        product_object.put("discount", product.getDiscount());
                                        product_object.put("discount_type", product.getDiscountType());
                                    }
                                    product_object.put("sub_total", product.getSubTotal());
                                    product_object.put("is_custom", product.getIs_custom());
                                    product_object.put("markup", product.getMarkup());
                                    product_object.put("markup_type", product.getMarkup_type());
                                    product_object.put("product_cost", product.getProductCost());
                                    // Tax fields for products are sent only when the service is
                                    // flagged for products.
                                    if (bookingService.isFor_products()) {
                                        product_object.put("tax_rate_id", product.getTax_rate_id());
                                        product_object.put("tax_rate", product.getTax_rate_value());
                                    }
                                    formData_products.put(product_object);
                                }
                            }
                            // Attributes and products are attached per service, and each finished
                            // service object goes into the services array.
                            service_data.put("attributes", formData_values);
                            service_data.put("products", formData_products);
                            services.put(service_data);
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(() -> hideProgress(holder));
                    }
                    return;
                }
                // The form carries the booking's city, total discount, id, the computed is_free
                // flag and the services array as a JSON string.
                FormBody.Builder formBuilder = new FormBody.Builder().add("city_id", booking.getCityID() + "").add("total_discount", booking.getTotal_discount() + "")
                        .add("booking_id", booking.getId() + "").add("is_free", is_free + "").add("services", services.toString());

                // The request is made directly on this worker thread and its result is awaited
                // here before any UI work.
                final SaveBookingOFResponse saveBookingOFResponse = RequestWrapper.addEditDeleteBookingAndroid(formBuilder);
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The spinner is cleared before the result is handled, whatever it is.
                            hideProgress(holder);
                            // A null response is handled in the else branch at the end: local rows
                            // are cleaned up, the offline dialog is shown, and a server error
                            // message is added.
                            if (saveBookingOFResponse != null) {
                                SaveBookingOFResponse.Result result = saveBookingOFResponse.getResult();
                                // Connectivity is checked again at reply time; a connection lost
                                // meanwhile leads to the offline dialog.
                                if (MainApplication.isConnected) {
                                    // getIsSuccess is a Boolean that may be null, which counts as
                                    // failure.
                                    if (saveBookingOFResponse.getIsSuccess() != null &&
                                            saveBookingOFResponse.getIsSuccess()) {
                                        if (result != null) {
                                            ArrayList<Booking> bookings = result.getBookings();
                                            if (bookings != null && bookings.size() > 0) {
                                                // Bookings returned by the server overwrite the
                                                // local copies, so the refresh shows the server's
                                                // view.
                                                Booking.saveBookings(bookings);
                                            }
                                        }
                                        // success
                                        try {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                                            builder.setTitle(R.string.Success);
                                            builder.setMessage(Utils.fromHtml("<font color='#666666'>" + MainApplication.sLastActivity.getString(R.string.service_deleted) + "</font>"));
                                            builder.setPositiveButton(R.string.ok_, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int arg1) {
                                                    dialog.dismiss();
                                                    if (MainApplication.sLastActivity != null) {
                                                        booking = Booking.getByID(booking.getId());
                                                        if (MainApplication.sLastActivity instanceof BookingDetailesActivityNew) {
                                                            ((BookingDetailesActivityNew) (MainApplication.sLastActivity)).refreshBooking(booking);
                                                        } else if (MainApplication.sLastActivity instanceof InvoicesDetailesActivity) {
                                                            ((InvoicesDetailesActivity) MainApplication.sLastActivity).refreshBooking(booking);
                                                        } else if (MainApplication.sLastActivity instanceof EstimatesDetailesActivity) {
                                                            ((EstimatesDetailesActivity) MainApplication.sLastActivity).refreshBooking(booking);
                                                        }
                                                    }
                                                }
                                            });
                                            builder.create().show();
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // Even on failure, returned bookings are saved so local
                                        // data matches the server.
                                        if (result != null) {
                                            ArrayList<Booking> bookings = result.getBookings();
                                            if (bookings != null && bookings.size() > 0) {
                                                Booking.saveBookings(bookings);
                                            }
                                        }
                                        // Each key of the message object becomes a line
                                        // "-key:value"; for example, one key "service" with value
                                        // "x" gives "-service:x".
                                        if (saveBookingOFResponse.getMsgObject() != null) {
                                            StringBuilder msg = new StringBuilder();
                                            // failed
                                            JSONObject bodyReject = saveBookingOFResponse.getMsgObject();
                                            Iterator<String> i = bodyReject.keys();
                                            try {
                                                while (i.hasNext()) {
                                                    String s = i.next();
                                                    String value = bodyReject.getString(s);
                                                    msg.append("-").append(s).append(":").append(value).append("\n");
                                                }
                                            } catch (Exception ex) {
                                                FirebaseCrashlytics.getInstance().recordException(ex);
                                                ex.printStackTrace();
                                            }

                                            // The failure dialog appears only when there is a
                                            // message object; without one the user sees nothing
                                            // besides the spinner ending.
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainApplication.sLastActivity);
                                            alertDialog.setTitle(R.string.Unsuccessful);
                                            alertDialog.setMessage(Utils.fromHtml("<font color='#666666'>" + msg + "</font>"));
                                            alertDialog.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    if (MainApplication.sLastActivity != null) {
                                                        booking = Booking.getByID(booking.getId());
                                                        if (MainApplication.sLastActivity instanceof BookingDetailesActivityNew) {
                                                            ((BookingDetailesActivityNew) (MainApplication.sLastActivity)).refreshBooking(booking);
                                                        } else if (MainApplication.sLastActivity instanceof InvoicesDetailesActivity) {
                                                            ((InvoicesDetailesActivity) MainApplication.sLastActivity).refreshBooking(booking);
                                                        } else if (MainApplication.sLastActivity instanceof EstimatesDetailesActivity) {
                                                            ((EstimatesDetailesActivity) MainApplication.sLastActivity).refreshBooking(booking);
                                                        }
                                                    }
                                                }
                                            });
                                            alertDialog.create().show();
                                        }
                                    }
                                } else {
                                    // Reached when the connection dropped before the reply was
                                    // handled.
                                    try {
                                        // Offline
                                        AlertDialog.Builder offlineAlertDialog = new AlertDialog.Builder(MainApplication.sLastActivity);
                                        offlineAlertDialog.setTitle(R.string.Offline_mode_title);
                                        offlineAlertDialog.setMessage(Utils.fromHtml("<font color='#666666'>" + MainApplication.sLastActivity.getString(R.string.Offline_mode) + "</font>"));
                                        offlineAlertDialog.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                if (MainApplication.sLastActivity != null) {
                                                    booking = Booking.getByID(booking.getId());
                                                    if (MainApplication.sLastActivity instanceof BookingDetailesActivityNew) {
                                                        ((BookingDetailesActivityNew) (MainApplication.sLastActivity)).refreshBooking(booking);
                                                    } else if (MainApplication.sLastActivity instanceof InvoicesDetailesActivity) {
                                                        ((InvoicesDetailesActivity) MainApplication.sLastActivity).refreshBooking(booking);
                                                    } else if (MainApplication.sLastActivity instanceof EstimatesDetailesActivity) {
                                                        ((EstimatesDetailesActivity) MainApplication.sLastActivity).refreshBooking(booking);
                                                    }
                                                }
                                            }
                                        });
                                        offlineAlertDialog.create().show();
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // Called with the booking id before the offline dialog when the
                                // server gave no response.
                                BookingService.deleteServicesByFlagAndBookingID(booking.getId());
                                try {
                                    AlertDialog.Builder offlineAlertDialog = new AlertDialog.Builder(MainApplication.sLastActivity);
                                    offlineAlertDialog.setTitle(R.string.Offline_mode_title);
                                    offlineAlertDialog.setMessage(Utils.fromHtml("<font color='#666666'>" + MainApplication.sLastActivity.getString(R.string.Offline_mode) + "</font>"));
                                    offlineAlertDialog.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            if (MainApplication.sLastActivity != null) {
                                                booking = Booking.getByID(booking.getId());
                                                if (MainApplication.sLastActivity instanceof BookingDetailesActivityNew) {
                                                    ((BookingDetailesActivityNew) (MainApplication.sLastActivity)).refreshBooking(booking);
                                                } else if (MainApplication.sLastActivity instanceof InvoicesDetailesActivity) {
                                                    ((InvoicesDetailesActivity) MainApplication.sLastActivity).refreshBooking(booking);
                                                } else if (MainApplication.sLastActivity instanceof EstimatesDetailesActivity) {
                                                    ((EstimatesDetailesActivity) MainApplication.sLastActivity).refreshBooking(booking);
                                                }
                                            }
                                        }
                                    });
                                    offlineAlertDialog.create().show();
                                    // Shown in addition to the offline dialog.
                                    MsgWrapper.MsgWrongFromServer();
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Returns the value id stored for this service attribute id, logging it; dropdown and enum
     * attributes send it as value_id.
     */
    private String getAttribueValueID(String service_atrribute_id) {
        String serviceAtrributeValueID = ServiceAttributeValue.getServiceAtrributeValueID(service_atrribute_id);
        Log.i("", "ServiceAttribute Value id is " + serviceAtrributeValueID);
        return serviceAtrributeValueID;
    }

    /**
     * Returns what ServiceAttributeValue.getServiceAtrributeID gives for this service attribute
     * id; the sync sends this as value_id for most view types and parses it as JSON for set and
     * multiselect.
     */
    private String getAttribueValue(String service_atrribute_id) {
        String serviceAtrributeValueID = ServiceAttributeValue.getServiceAtrributeID(service_atrribute_id);
        Log.i("", "ServiceAttribute id is " + serviceAtrributeValueID);
        return serviceAtrributeValueID;
    }

    /**
     * Returns the stored cost for this service attribute id, sent as cost alongside value_id.
     */
    private String getAttributeValueCost(String service_atrribute_id) {
        String serviceAtrributeValueID = ServiceAttributeValue.getServiceAttributeValueCostByAttributeId(service_atrribute_id);
        Log.i("", "ServiceAttribute id is " + serviceAtrributeValueID);
        return serviceAtrributeValueID;
    }

    /**
     * Undoes the spinner swap made at the start of sendOnlineData; errors are recorded rather than
     * thrown so the reply handling goes on.
     */
    private void hideProgress(BookingDetailsBillingServicesListHolder holder) {
        try {
            holder.pb_delete.setVisibility(View.GONE);
            holder.tv_remove.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Holds the child views of one billing row, looked up once per inflated view and reused by
     * every later bind of that view.
     */
    private class BookingDetailsBillingServicesListHolder extends RecyclerView.ViewHolder {
        private final TextView tv_remove;
        private final TextView tv_edit;
        private final TextView tv_total;
        private final TextView tv_min_price;
        private final TextView tv_service_name;
        private final TextView tv_attribute;
        private final TextView tv_discount;
        private final TextView tv_amount;
        private final TextView tv_quantity_price;
        private final ViewGroup ll_discount;
        private final ViewGroup ll_attribute;
        private final ViewGroup ll_min_price;
        private final ViewGroup ll_product;
        private final ViewGroup ll_extra_charge;
        private final TextView tv_extra_charge;
        private final ProgressBar pb_edit;
        private final ProgressBar pb_delete;
        private final ViewGroup ll_price_details;
        private final TextView tv_discount_name;

        /**
         * Looks up each child by id from the row layout; onBindViewHolder relies on all of them
         * being present.
         */
        private BookingDetailsBillingServicesListHolder(View view) {
            super(view);

            // The two progress bars take the place of the edit and remove labels while a fetch or
            // delete is running.
            pb_edit = view.findViewById(R.id.pb_edit);
            pb_delete = view.findViewById(R.id.pb_delete);
            tv_remove = view.findViewById(R.id.tv_remove);
            tv_edit = view.findViewById(R.id.tv_edit);
            tv_total = view.findViewById(R.id.tv_total);
            tv_min_price = view.findViewById(R.id.tv_min_price);
            tv_service_name = view.findViewById(R.id.tv_service_name);
            tv_attribute = view.findViewById(R.id.tv_attribute);
            tv_discount = view.findViewById(R.id.tv_discount);
            tv_amount = view.findViewById(R.id.tv_amount);
            tv_quantity_price = view.findViewById(R.id.tv_quantity_price);
            ll_discount = view.findViewById(R.id.ll_discount);
            ll_attribute = view.findViewById(R.id.ll_attribute);
            ll_min_price = view.findViewById(R.id.ll_min_price);
            ll_product = view.findViewById(R.id.ll_product);
            ll_extra_charge = view.findViewById(R.id.ll_extra_charge);
            tv_extra_charge = view.findViewById(R.id.tv_extra_charge);
            ll_price_details = view.findViewById(R.id.ll_price_details);
            tv_discount_name = view.findViewById(R.id.tv_discount_name);
        }
    }
}
