/*
 * Builds one list row per booking service for a booking-details screen and wires a tap on the
 * row's details area to an edit flow. Each row shows the service's visit dates, its size or
 * quantity, an acceptance indicator, the contractor's name, its attribute rows, product extras and
 * service manual. The tap handler runs a chain of checks on assignment, contractor, acceptance,
 * edit rules and awaiting-update status, and each failed check ends in its own dialog, snackbar or
 * access request; passing them all starts EditServiceActivity for a result. When no contractor
 * services are stored locally it reloads them on a worker thread, showing a progress view, and
 * then checks ownership again on the UI thread. The description's expanded state is kept on each
 * BookingService item, so the "View More"/"View Less" toggle in setSpanClick survives row
 * rebuilds, and much of the code reads strings and the current screen through the shared
 * MainApplication.sLastActivity.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.AcceptAndRejectHandler;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SimpleSpanBuilder;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.activity.bookingDetails.EditServiceActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceIdsWithClone;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.app.dialog.DialogAccessRequestConfirm;
import au.jallemex.app.entities.MySpannable;
import au.jallemex.app.interfaces.OnAcceptServices;
import au.jallemex.app.interfaces.UpdateAction;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter over the booking-service list given to the constructor. The list reference is
 * stored as is, so later changes to that list show up on the next getView or click.
 */
public class BookingDetailsServicesListAdapter extends BaseAdapter {
    private final Activity activity;
    private final Fragment fragment;
    /**
     * Request code for starting EditServiceActivity. The result is delivered to the activity
     * passed to the constructor under this code, not to the fragment.
     */
    private final static int EDIT_SERVICE_REQUEST_CODE = 3001;

    /**
     * Rows and click callbacks look items up here by position at the moment they run, so a click
     * uses whatever item sits at that index when it happens.
     */
    private ArrayList<BookingService> bookingService;

    /**
     * The fragment is used only for its fragment manager, to show the access-request dialog. The
     * activity inflates rows, resolves resources and starts the edit screen.
     */
    public BookingDetailsServicesListAdapter(Fragment fragment, Activity activity, ArrayList<BookingService> bookingService) {
        this.activity = activity;
        this.bookingService = bookingService;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return bookingService.size();
    }

    @Override
    public Object getItem(int position) {
        return bookingService.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the booking service's own id, so the id follows the service and not its position in
        // the list.
        return bookingService.get(position).getId();
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused. Listeners and
        // attribute rows added further down therefore never carry over from another position.
        View view = LayoutInflater.from(activity).inflate(R.layout.row_recycleview_booking_services, parent, false);

        // ll_edit acts as the progress view shown while contractor services reload. ll_details is
        // the tappable area, which is disabled during that reload.
        ViewGroup ll_edit = view.findViewById(R.id.ll_edit);
        ViewGroup ll_details = view.findViewById(R.id.ll_details);

        ll_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Outermost gate. If this check on the booking fails, the only outcome is the
                // snackbar at the bottom saying that job-request bookings cannot be edited.
                if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(bookingService.get(position).getBooking().getId())) {
                    // The service must belong to the logged-in contractor. A service of another
                    // contractor gets the "edit denied" dialog further down.
                    if (bookingService.get(position).getContractor_id() == MainApplication.getLoginUser().getUser_id()) {

                        // If this check fails, the else branch shows a snackbar with an Accept
                        // action and does not open any edit screen.
                        if (BookingService.canEditBookingIfServicesIsAccepted(bookingService.get(position).getBooking().getId())) {
                            // When editRulesNew rejects the booking, the user is offered an access
                            // request instead, and only while online.
                            if (Utils.editRulesNew(bookingService.get(position).getBooking())) {

                                // A booking whose status matches the awaiting-update string and
                                // that has no today dates with action goes to the change-status
                                // dialog instead of editing. The status is compared
                                // case-insensitively.
                                if (bookingService.get(position).getBooking().getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_awaiting_update)) && BookingMultipleDays.getTodayDatesWithAction(bookingService.get(position).getBooking().getId()).isEmpty()) {
                                    MsgWrapper.updateRequiredDialog(new UpdateAction() {
                                        @Override
                                        public void onUpdate(DialogInterface dialog) {
                                            dialog.dismiss();
                                            // The cast inside this try throws if the last activity
                                            // is not a BookingDetailesActivityNew. The catch
                                            // dismisses the dialog and records the exception to
                                            // Crashlytics.
                                            try {
                                                if (MainApplication.sLastActivity != null) {
                                                    ((BookingDetailesActivityNew) MainApplication.sLastActivity).openChangeStatusBookingDetailsDialog();
                                                }
                                            } catch (Exception e) {
                                                dialog.dismiss();
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    });
                                } else {

                                    //check if service is belongs to logged user
                                    if (ContractorServices.getContractorServicesCount(MainApplication.getLoginUser()) != 0) {
                                        // A non-zero count means contractor services are cached
                                        // locally, so ownership can be checked at once without a
                                        // reload.
                                        try {
                                            // A non-null lookup by service id counts as ownership.
                                            // The edit screen then receives the booking id and the
                                            // booking-service id as extras.
                                            if (ContractorServices.getByID(bookingService.get(position).getServiceID()) != null) {
                                                Intent intent = new Intent(activity, EditServiceActivity.class);
                                                intent.putExtra("bookingID", bookingService.get(position).getBooking().getId());
                                                intent.putExtra("bookingServiceID", bookingService.get(position).getId());
                                                activity.startActivityForResult(intent, EDIT_SERVICE_REQUEST_CODE);
                                            } else {
                                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.edit_denied), MainApplication.sLastActivity.getString(R.string.sorry_this_service_no_longer_belongs_to_you));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    } else {
                                        // With no cached contractor services, they are fetched
                                        // first and ownership is checked afterwards. When offline,
                                        // only the offline message is shown.
                                        if (MainApplication.isConnected) {
                                            showProgress(ll_edit, ll_details);
                                            // The fetch runs on a plain thread. dismissProgress
                                            // and the recheck both post runnables to the UI thread
                                            // from here, in that order, so the progress view is
                                            // hidden before the edit screen or the error dialog
                                            // appears.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    HelloActivity.saveContractorServices();
                                                    dismissProgress(ll_edit, ll_details);

                                                    // If no activity is current when the fetch ends, the
                                                    // recheck is skipped. dismissProgress makes the same
                                                    // null check.
                                                    if (MainApplication.sLastActivity != null) {
                                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    // This is the same ownership test and start of the
                                                                    // edit screen as above, now run against the freshly
                                                                    // saved contractor services.
                                                                    if (ContractorServices.getByID(bookingService.get(position).getServiceID()) != null) {
                                                                        Intent intent = new Intent(activity, EditServiceActivity.class);
                                                                        intent.putExtra("bookingID", bookingService.get(position).getBooking().getId());
                                                                        intent.putExtra("bookingServiceID", bookingService.get(position).getId());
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
                                            }).start();

                                        } else {
                                            MsgWrapper.MsgInternetIsOfflineBookingService();
                                        }
                                    }

                                }
                            } else {
                                // The dialog gets the booking id under "booking_id". If the
                                // fragment has no fragment manager, nothing is shown and no
                                // message is given.
                                if (MainApplication.isConnected) {
                                    try {
                                        DialogAccessRequestConfirm requestConfirm = new DialogAccessRequestConfirm();
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("booking_id", bookingService.get(position).getBooking().getId());
                                        requestConfirm.setArguments(bundle);
                                        if (fragment.getFragmentManager() != null) {
                                            requestConfirm.show(fragment.getFragmentManager(), "AccessRequestConfirm");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                } else {
                                    MsgWrapper.MsgInternetIsOfflineRequestAccess();
                                }
                            }
                        } else {
                            try {
                                // The duration is overridden to 4000 ms. Max lines is raised to 3
                                // so the longer message is not cut at the default line limit.
                                Snackbar snackbar = Snackbar.make(v, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), Snackbar.LENGTH_LONG).setDuration(4000);
                                TextView snackTextView = snackbar.getView().findViewById(R.id.snackbar_text);
                                snackTextView.setMaxLines(3);
                                snackbar.setAction(R.string.accept, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // The Accept action accepts the booking's rejected
                                            // services. On success the booking is read again by id
                                            // on the UI thread and passed to refreshBooking, but
                                            // only when the current screen is a
                                            // BookingDetailesActivityNew.
                                            AcceptAndRejectHandler acceptAndRejectHandler = new AcceptAndRejectHandler(bookingService.get(position).getBooking().getId(), MainApplication.sLastActivity);
                                            acceptAndRejectHandler.acceptTheRejectedServices(new OnAcceptServices() {
                                                @Override
                                                public void onSuccess() {
                                                    if (MainApplication.sLastActivity != null) {
                                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Booking booking = Booking.getByID(bookingService.get(position).getBooking().getId());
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

                                // The action colour follows the booking status colour. An empty
                                // string is passed when the booking is null.
                                snackbar.setActionTextColor(AllowedBookingStatus.getColorByStatus(bookingService.get(position).getBooking() != null ? bookingService.get(position).getBooking().getStatus() : ""));
                                snackbar.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    } else {
                        // This is reached when the service's contractor id differs from the
                        // logged-in user's id.
                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.edit_denied), MainApplication.sLastActivity.getString(R.string.edit_denied_service_other_contractor));
                    }
                } else {
                    // This is reached when the outermost assignment check fails.
                    MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.bookings_in_job_requests_can_not_be_edited));
                }
            }
        });

        TextView txtViewServiceName = (TextView) view.findViewById(R.id.tv_service_name);

        TextView tv_size_label = (TextView) view.findViewById(R.id.tv_size_label);
        TextView tv_size_value = (TextView) view.findViewById(R.id.tv_size_value);

        TextView tv_product_extras_label = (TextView) view.findViewById(R.id.tv_product_extras_label);
        TextView tv_product_extras_value = (TextView) view.findViewById(R.id.tv_product_extras_value);


        TextView tv_contractor_label = (TextView) view.findViewById(R.id.tv_contractor_label);
        TextView tv_contractor_value = (TextView) view.findViewById(R.id.tv_contractor_value);

        TextView tv_servic_desc_label = (TextView) view.findViewById(R.id.tv_servic_desc_label);
        TextView tv_service_desc = (TextView) view.findViewById(R.id.tv_service_desc);

        LinearLayout llAttribute = (LinearLayout) view.findViewById(R.id.ll_attribute);
        LinearLayout ll_size = (LinearLayout) view.findViewById(R.id.ll_size);
        LinearLayout ll_service_visit_dates = (LinearLayout) view.findViewById(R.id.ll_service_visit_dates);
        TextView tv_visit_date = (TextView) view.findViewById(R.id.tv_visit_date);
        TextView tv_visit_time = (TextView) view.findViewById(R.id.tv_visit_time);

        TextView tv_service_manual_lable = (TextView) view.findViewById(R.id.tv_service_manual_label);
        TextView tv_service_manual = (TextView) view.findViewById(R.id.tv_service_manual);

        try {
            SimpleSpanBuilder spanBuilderDate = new SimpleSpanBuilder();
            SimpleSpanBuilder spanBuilderTime = new SimpleSpanBuilder();


            // Visit dates are filled only when the booking, its multiple days and its status all
            // exist and the status is not the to-schedule tab string. Any exception in this block
            // leaves the date views as the layout defines them.
            if (bookingService != null && bookingService.get(position) != null && bookingService.get(position).getBooking() != null && bookingService.get(position).getBooking().getBookingMultipleDays() != null && bookingService.get(position).getBooking().getStatus() != null && !bookingService.get(position).getBooking().getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_statustabs_to_schedule))) {

                // A day counts for this row when one of its entries matches both the service id
                // and the clone number. Example: service 12 with clone 1, listed on two days,
                // yields two date lines and two time lines.
                for (BookingMultipleDays multipleDay : bookingService.get(position).getBooking().getBookingMultipleDays()) {

                    if (multipleDay.getBookingServiceIdsWithClones() != null && !multipleDay.getBookingServiceIdsWithClones().isEmpty()) {

                        boolean isFound = false;

                        for (BookingServiceIdsWithClone bookingServiceIdsWithClone : multipleDay.getBookingServiceIdsWithClones()) {

                            if (bookingServiceIdsWithClone != null && bookingServiceIdsWithClone.getService_id() == bookingService.get(position).getServiceID() && bookingServiceIdsWithClone.getClone() == bookingService.get(position).getClone()) {
                                isFound = true;
                                break;
                            }
                        }

                        // Each matched day with a start date appends the date to one builder and
                        // "start - end" to the other, in grey at 90% size. Both builders get a
                        // newline each time, so dates and times stay line-aligned, with a trailing
                        // newline after the last one.
                        if (isFound) {

                            ll_service_visit_dates.setVisibility(View.VISIBLE);

                            if (multipleDay.getDateStart() != null) {
                                spanBuilderDate.append(Utils.getDateFormat(false).format(multipleDay.getDateStart()));
                                String __time = Utils.getTimeFormat().format(multipleDay.getDateStart()) + " - " + Utils.getTimeFormat().format(multipleDay.getDateEnd());
                                spanBuilderTime.append(__time, new ForegroundColorSpan(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_999)), new RelativeSizeSpan(0.9f));
                                spanBuilderDate.append("\n");
                                spanBuilderTime.append("\n");
                            }
                        }
                    }

                }
                // These texts are set only inside the status check. Otherwise the date and time
                // views keep their layout text.
                tv_visit_date.setText(spanBuilderDate.build());
                tv_visit_time.setText(spanBuilderTime.build());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        // These attribute values drive both the description block and the attribute rows built
        // further down.
        final List<ServiceAttributeValue> serviceAttributeValueList = ServiceAttribute.getValuesByService(bookingService.get(position));

        // The unit comes from the "unit_price" attribute of this booking service. When that is
        // blank, the unit parsed out of the quantity string is used instead.
        String unit = ServiceAttributeValue.getServiceAttributeIDByName("unit_price", bookingService.get(position).getId());
        double sizeValue = Utils.tokenizeNumber(bookingService.get(position).getQuantity());
        if (unit.trim().equalsIgnoreCase("")) {
            unit = Utils.getUnitFromPriceQuantity(bookingService.get(position).getQuantity()).trim();
        }


        try {

            // A one-off charge hides the whole size block. Time-based charges are labelled "time
            // required" and all other charge types "Quantity".
            if (bookingService.get(position).getChargeBY() == ContractorServices.ChargeBY.one_off) {
                tv_size_label.setVisibility(View.GONE);
                tv_size_value.setVisibility(View.GONE);
                ll_size.setVisibility(View.GONE);
                tv_size_label.setText(MainApplication.sLastActivity.getString(R.string.service_rate));
            } else if (bookingService.get(position).getChargeBY() == ContractorServices.ChargeBY.time) {
                ll_size.setVisibility(View.VISIBLE);
                tv_size_label.setVisibility(View.VISIBLE);
                tv_size_value.setVisibility(View.VISIBLE);
                tv_size_label.setText(MainApplication.sLastActivity.getString(R.string.time_required));
            } else {
                ll_size.setVisibility(View.VISIBLE);
                tv_size_label.setVisibility(View.VISIBLE);
                tv_size_value.setVisibility(View.VISIBLE);
                tv_size_label.setText(MainApplication.sLastActivity.getString(R.string.Quantity));
            }
            // The value text is set for every charge type, even when hidden, as the number
            // formatted with Utils.precision, a space and the unit.
            tv_size_value.setText(Utils.precision.format(sizeValue) + " " + unit);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The service name is built first, and any status indicator is appended straight after it
        // with no separator.
        SpannableStringBuilder spannable = new SpannableStringBuilder();

        if (bookingService.get(position) != null && bookingService.get(position).getService_name() != null) {
            spannable.append(bookingService.get(position).getService_name());
        }


        // The acceptance indicator is shown only when the same assignment check used by the click
        // gate passes.
        if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(bookingService.get(position).getBooking().getId())) {


            int startIndex = 0;
            String indicator = "";

            // The size is an absolute pixel size taken from dimens_12, so the indicator does not
            // scale with the name's text size.
            int textSize = activity.getResources().getDimensionPixelSize(R.dimen.dimens_12);
            // Neither flag set gives "unknown" in blue, accepted only gives green and rejected
            // only gives red. When both flags are true, none of the branches match and no
            // indicator is added.
            if (!bookingService.get(position).getIs_accepted() && !bookingService.get(position).getIs_rejected()) {
                indicator = activity.getString(R.string.unknown);
                int color = ContextCompat.getColor(activity, R.color.customer_onBoarding_blue_color);

                SpannableString unknown = new SpannableString(indicator);
                unknown.setSpan(new AbsoluteSizeSpan(textSize), startIndex, indicator.length(), 0);
                unknown.setSpan(new ForegroundColorSpan(color), startIndex, indicator.length(), 0);
                spannable.append(unknown);


            } else if (!bookingService.get(position).getIs_rejected() && bookingService.get(position).getIs_accepted()) {
                indicator = activity.getString(R.string.accepted);
                int color = ContextCompat.getColor(activity, R.color.customer_onBoarding_Green_color);

                SpannableString accepted = new SpannableString(indicator);
                accepted.setSpan(new AbsoluteSizeSpan(textSize), startIndex, accepted.length(), 0);
                accepted.setSpan(new ForegroundColorSpan(color), startIndex, indicator.length(), 0);

                spannable.append(accepted);


            } else if (bookingService.get(position).getIs_rejected() && !bookingService.get(position).getIs_accepted()) {

                indicator = activity.getString(R.string.declined);
                int color = ContextCompat.getColor(activity, R.color.customer_onBoarding_Red_color);


                SpannableString declined = new SpannableString(indicator);
                declined.setSpan(new AbsoluteSizeSpan(textSize), startIndex, declined.length(), 0);
                declined.setSpan(new ForegroundColorSpan(color), startIndex, indicator.length(), 0);

                spannable.append(declined);

            }

        }


        // The SPANNABLE buffer type keeps the indicator's size and colour spans on the text.
        txtViewServiceName.setText(spannable, TextView.BufferType.SPANNABLE);

        // The contractor line is hidden only for the logged-in user's own services. With no
        // logged-in user it is always shown.
        if (MainApplication.getLoginUser() != null && bookingService.get(position).getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
            tv_contractor_label.setVisibility(View.GONE);
            tv_contractor_value.setVisibility(View.GONE);
        } else {
            tv_contractor_label.setVisibility(View.VISIBLE);
            tv_contractor_value.setVisibility(View.VISIBLE);
            // The display name is preferred and gets a trailing period. Then the first name is
            // used, and "_" when both are null or empty.
            if (bookingService.get(position).getDisplay_name() != null && !bookingService.get(position).getDisplay_name().equalsIgnoreCase("")) {
                tv_contractor_value.setText(bookingService.get(position).getDisplay_name() + ".");
            } else if (bookingService.get(position).getFirst_name() != null && !bookingService.get(position).getFirst_name().equalsIgnoreCase("")) {
                tv_contractor_value.setText(bookingService.get(position).getFirst_name());
            } else {
                tv_contractor_value.setText("_");
            }
        }


        // Attributes with no service attribute, with a null variable name, or marked hidden are
        // skipped entirely.
        if (serviceAttributeValueList != null && serviceAttributeValueList.size() > 0) {
            for (ServiceAttributeValue list_value : serviceAttributeValueList) {

                if (list_value.getService_attribute() != null) {

                    String serviceAttributeVariableName = list_value.getService_attribute().getServiceAttributeVariableName();
                    String serviceAttrubuteName = list_value.getService_attribute().getServiceAttrubuteName();
                    if (serviceAttributeVariableName != null && !list_value.getService_attribute().is_hidden()) {

                        // The attribute whose variable name is "Description", compared
                        // case-insensitively, fills the description view instead of adding an
                        // attribute row.
                        if (serviceAttributeVariableName.equalsIgnoreCase("Description")) {
                            if (list_value.getValue() != null && !list_value.getValue().trim().equalsIgnoreCase("")) {


                                String descriptionText = Utils.fromHtml(list_value.getValue()).toString().trim();

                                // HTML is turned into plain text, and then each non-overlapping
                                // pair of newlines becomes one. For example, three newlines in a
                                // row become two.
                                tv_service_desc.setText(descriptionText.trim().replaceAll("\n" + "\n", "\n"));
                                // The full, untruncated text is kept in the tag, because expanding
                                // in setSpanClick rebuilds the text from the tag.
                                tv_service_desc.setTag(tv_service_desc.getText().toString());

                                // The label is held in a one-element array so the posted runnable
                                // below can read it from inside the anonymous class.
                                final String[] viewMoreViewLess = {""};

                                // Items already expanded show every line with " View Less"
                                // appended, and a clickable span is put on that label.
                                if (bookingService.get(position).isExpand()) {
                                    tv_service_desc.setMaxLines(Integer.MAX_VALUE);
                                    tv_service_desc.setEllipsize(null);
                                    viewMoreViewLess[0] = "View Less";
                                    tv_service_desc.setText(tv_service_desc.getText() + " " + viewMoreViewLess[0]);

                                    tv_service_desc.setMovementMethod(LinkMovementMethod.getInstance());
                                    setSpanClick(position, tv_service_desc, viewMoreViewLess[0]);

                                } else {
                                    // Collapsed items are limited to three lines, and the link is
                                    // added only after layout, since line offsets are not known
                                    // before.
                                    tv_service_desc.setMaxLines(3);
                                    viewMoreViewLess[0] = "View More";
                                    // Truncate to three lines once laid out and append the "View More" link
                                    tv_service_desc.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // getLayout can be null if the view has not been
                                                // laid out yet. The resulting exception is caught
                                                // and the text stays as set.
                                                int lineCount = tv_service_desc.getLayout().getLineCount();
                                                if (lineCount > 3) {
                                                    // lineEnd is the character offset where the third
                                                    // line ends. Example: with the 9-character "View
                                                    // More", 13 characters are cut, so a lineEnd of 120
                                                    // keeps 107 characters plus "... View More", which
                                                    // is 120 again.
                                                    int lineEnd = tv_service_desc.getLayout().getLineEnd(2);

                                                    String newString;
                                                    // When the third line ends within 13 characters of
                                                    // the start, the full text is kept. setSpanClick
                                                    // then adds a link only if the text already contains
                                                    // the label. Descriptions of three lines or fewer
                                                    // get no link at all.
                                                    if (viewMoreViewLess[0].length() + 4 >= lineEnd) {
                                                        newString = tv_service_desc.getText().toString();
                                                    } else {
                                                        newString = tv_service_desc.getText().subSequence(0, lineEnd - (viewMoreViewLess[0].length() + 4)) + "... " + viewMoreViewLess[0];
                                                    }
                                                    tv_service_desc.setText(newString);

                                                    tv_service_desc.setMovementMethod(LinkMovementMethod.getInstance());
                                                    setSpanClick(position, tv_service_desc, viewMoreViewLess[0]);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });


                                }


                                // The label and text are shown only for a non-blank description
                                // and hidden otherwise.
                                tv_servic_desc_label.setVisibility(View.VISIBLE);
                                tv_service_desc.setVisibility(View.VISIBLE);
                            } else {
                                tv_servic_desc_label.setVisibility(View.GONE);
                                tv_service_desc.setVisibility(View.GONE);
                            }
                        } else if (list_value.getService_attribute().getViewTypeContractor() == ContractorAttribute.ViewTypeContractor.checkbox) {

                            // Checkbox attributes always add a row. It reads "yes" only when the
                            // value is exactly "1", compared case-insensitively, and "no" for any
                            // other value, including null.
                            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // Inflating with a null parent means the row root's layout_ attributes
                            // are not applied. llAttribute supplies its default layout params when
                            // the row is added.
                            View pn = inflater.inflate(R.layout.row_view_service_info_attribute_new, null);

                            TextView txtviewTitle = (TextView) pn.findViewById(R.id.txtViewattribute_name);
                            TextView textViewValue = getViewAttributeValue(pn);

                            if (list_value.getValue() != null && list_value.getValue().equalsIgnoreCase("1")) {
                                textViewValue.setText(R.string.yes);
                            } else {
                                textViewValue.setText(R.string.no);
                            }


                            txtviewTitle.setText(serviceAttrubuteName);
                            llAttribute.addView(pn);

                        } else if (list_value.getService_attribute().getViewTypeContractor() == ContractorAttribute.ViewTypeContractor.set || list_value.getService_attribute().getViewTypeContractor() == ContractorAttribute.ViewTypeContractor.multiselect) {
                            // Set and multiselect values are parsed as a JSON array of objects,
                            // and each non-empty "value" is joined with newlines. Example:
                            // [{"value":"Red"},{"value":"Blue"}] gives "Red\nBlue".
                            StringBuilder sb = new StringBuilder();
                            JSONArray jsonArr;
                            try {
                                if (list_value.getValue() != null) {
                                    if (!list_value.getValue().equalsIgnoreCase("")) {

                                        String myList = list_value.getValue();
                                        jsonArr = new JSONArray(myList);
                                        for (int j = 0; j < jsonArr.length(); j++) {
                                            JSONObject jSONObject = jsonArr.getJSONObject(j);
                                            try {
                                                String attributevalue = jSONObject.getString("value");
                                                if (attributevalue != null && !attributevalue.equalsIgnoreCase("")) {
                                                    sb.append(attributevalue);
                                                    // The newline is skipped only after the last index.
                                                    // An empty last entry therefore leaves the newline
                                                    // added after the entry before it.
                                                    if (j != jsonArr.length() - 1) {
                                                        sb.append("\n");
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // An object without a "value" key is logged and
                                                // skipped, and the remaining entries are still read.
                                                Log.i("BookingDetailsService", " No value for value");
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // Invalid JSON stops parsing. The text built so far is kept, and
                                // the row is added only if that text is not empty.
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }

                            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View pn = inflater.inflate(R.layout.row_view_service_info_attribute_new, null);

                            TextView tv_title = pn.findViewById(R.id.txtViewattribute_name);
                            TextView textViewValue = getViewAttributeValue(pn);

                            tv_title.setText(serviceAttrubuteName);
                            textViewValue.setText(sb);

                            if (!sb.toString().equalsIgnoreCase("")) {

                                llAttribute.addView(pn);
                            }


                        } else if (list_value.getService_attribute().getViewTypeContractor() == ContractorAttribute.ViewTypeContractor.long_text) {

                            // Long-text values are turned from HTML into trimmed plain text. The
                            // row is added only when that text is not blank.
                            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View pn = inflater.inflate(R.layout.row_view_service_info_attribute_new, null);

                            TextView txtviewTitle = (TextView) pn.findViewById(R.id.txtViewattribute_name);
                            TextView textViewValue = getViewAttributeValue(pn);


                            if (list_value.getValue() != null) {
                                textViewValue.setText(Utils.fromHtml(list_value.getValue()).toString().trim());
                            }

                            txtviewTitle.setText(serviceAttrubuteName);


                            if (list_value.getValue() != null && !Utils.fromHtml(list_value.getValue()).toString().trim().equalsIgnoreCase("")) {
                                llAttribute.addView(pn);
                            }

                        } else if (list_value.getValue() != null && !list_value.getValue().equals("") && !list_value.getService_attribute().getServiceAttributeVariableName().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.extra_charge_variable_name)) && !list_value.getService_attribute().getServiceAttributeVariableName().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_variable_name)) && !list_value.getService_attribute().getServiceAttributeVariableName().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_type_variable_name))) {
                            // Any other attribute type gets a row when its value is non-empty and
                            // its variable name is not the extra-charge, discount or discount-type
                            // name.
                            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View pn = inflater.inflate(R.layout.row_view_service_info_attribute_new, null);

                            TextView txt_view_name = (TextView) pn.findViewById(R.id.txtViewattribute_name);
                            TextView tv_value = (TextView) getViewAttributeValue(pn);

                            tv_value.setText(list_value.getValue());
                            txt_view_name.setText(serviceAttrubuteName);

                            // Values of exactly "0" or "0.00", after trimming, are hidden. Other
                            // zero spellings, such as "0.0", still add a row.
                            if (!list_value.getValue().trim().equalsIgnoreCase("0") && !list_value.getValue().trim().equalsIgnoreCase("0.00")) {
                                if (!list_value.getValue().trim().equalsIgnoreCase("")) {
                                    llAttribute.addView(pn);
                                }
                            }
                        }
                    }
                }
            }
        }


        try {
            BookingService service = bookingService.get(position);

            // Product names are trimmed and joined with ", ". An entry that is null or empty adds
            // an empty slot after the first item, so ["Oil", null, "Filter"] gives "Oil, ,
            // Filter", while [null, "Oil"] gives just "Oil".
            if (service.getBookingServiceProducts() != null && !service.getBookingServiceProducts().isEmpty()) {

                tv_product_extras_value.setVisibility(View.VISIBLE);
                tv_product_extras_label.setVisibility(View.VISIBLE);

                StringBuilder sb = new StringBuilder();

                for (BookingServiceProducts bookingServiceProduct : service.getBookingServiceProducts()) {
                    String product = "";
                    if (bookingServiceProduct != null && bookingServiceProduct.getProduct() != null && !bookingServiceProduct.getProduct().isEmpty() && !bookingServiceProduct.getProduct().equalsIgnoreCase("")) {

                        product = bookingServiceProduct.getProduct().trim();
                    }
                    if (sb.length() == 0) {
                        sb.append(product);
                    } else {
                        sb.append(", ").append(product);
                    }
                }
                tv_product_extras_value.setText(sb);
            } else {
                tv_product_extras_value.setVisibility(View.GONE);
                tv_product_extras_label.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // The service manual is turned from HTML into plain text and shown with its label only
            // when the raw value is not blank.
            if (bookingService.get(position) != null && bookingService.get(position).getServiceManual() != null && !bookingService.get(position).getServiceManual().trim().equalsIgnoreCase("")) {
                tv_service_manual.setText(Utils.fromHtml(bookingService.get(position).getServiceManual()).toString().trim());
                tv_service_manual.setVisibility(View.VISIBLE);
                tv_service_manual_lable.setVisibility(View.VISIBLE);
            } else {
                tv_service_manual.setVisibility(View.GONE);
                tv_service_manual_lable.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        return view;
    }

    /**
     * Returns the value view of an inflated attribute row, next to its name view
     * txtViewattribute_name.
     */
    private TextView getViewAttributeValue(View childView) {
        return (TextView) childView.findViewById(R.id.txtViewattribute_value);
    }

    /**
     * Rebuilds the description as a plain SpannableStringBuilder from the current text, which
     * drops any earlier spans, and puts one clickable span, coloured by booking status, over the
     * first occurrence of the label. If the description itself contains the label text earlier on,
     * that earlier spot gets the link. The text is reset even when the label is missing.
     */
    private void setSpanClick(final int position, final TextView tv_service_desc, final String viewMoreViewLess) {
        String mText = tv_service_desc.getText().toString();
        SpannableStringBuilder ss = new SpannableStringBuilder(tv_service_desc.getText().toString());
        if (mText.contains(viewMoreViewLess)) {
            ss.setSpan(new MySpannable(AllowedBookingStatus.getColorByStatus(bookingService.get(position).getBooking() != null ? bookingService.get(position).getBooking().getStatus() : "")) {
                @Override
                public void onClick(View widget) {
                    // Expanding reads the full description kept in the view's tag, appends
                    // " View Less" to it and attaches a new click span to that link.
                    if (!bookingService.get(position).isExpand()) {
                        // The expand flag is stored on the item, so a later getView for this
                        // position shows the same state.
                        bookingService.get(position).setExpand(true);
                        tv_service_desc.setMaxLines(Integer.MAX_VALUE);
                        tv_service_desc.setEllipsize(null);
                        String expandedText = tv_service_desc.getTag() + " " + "View Less";
                        tv_service_desc.setText(expandedText);
                        tv_service_desc.setMovementMethod(LinkMovementMethod.getInstance());
                        setSpanClick(position, tv_service_desc, "View Less");
                        tv_service_desc.invalidate();

                    } else {
                        // Collapsing clears the flag and limits the view to three lines again.
                        // Once laid out, the text is cut with the same 13-character arithmetic as
                        // in getView, using the fixed "View More" label.
                        bookingService.get(position).setExpand(false);
                        tv_service_desc.setMaxLines(3);
                        tv_service_desc.post(new Runnable() {
                            @Override
                            public void run() {
                                // Unlike getView, this runnable has no try block around reading
                                // the layout.
                                int lineCount = tv_service_desc.getLayout().getLineCount();
                                if (lineCount > 3) {
                                    // The text here is the expanded text with " View Less" at the
                                    // end. Cutting at the third line normally removes that label
                                    // before "... View More" is appended.
                                    int lineEnd = tv_service_desc.getLayout().getLineEnd(2);

                                    String newString;
                                    if ("View More".length() + 4 >= lineEnd) {
                                        newString = tv_service_desc.getText().toString();
                                    } else {
                                        newString = tv_service_desc.getText().subSequence(0, lineEnd - ("View More".length() + 4)) + "... " + "View More";
                                    }
                                    tv_service_desc.setText(newString);
                                    tv_service_desc.setMovementMethod(LinkMovementMethod.getInstance());
                                    setSpanClick(position, tv_service_desc, "View More");
                                    tv_service_desc.invalidate();
                                }
                            }
                        });
                    }
                }
            }, mText.indexOf(viewMoreViewLess), mText.indexOf(viewMoreViewLess) + viewMoreViewLess.length(), 0);
        }
        tv_service_desc.setText(ss);

    }

    /**
     * Posts to the UI thread so it can be called from any thread. It shows the progress view and
     * disables the details area, so further taps do not start another reload.
     */
    private void showProgress(final ViewGroup viewGroup, final ViewGroup ll_details) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (viewGroup != null) {
                            viewGroup.setVisibility(View.VISIBLE);
                        }

                        if (ll_details != null) {
                            ll_details.setEnabled(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Undoes showProgress by hiding the progress view and enabling taps again. It is posted to the
     * UI thread because it is called from the worker thread, and it does nothing when no activity
     * is current.
     */
    private void dismissProgress(final ViewGroup viewGroup, final ViewGroup ll_details) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (viewGroup != null) {
                            viewGroup.setVisibility(View.GONE);
                        }
                        if (ll_details != null) {
                            ll_details.setEnabled(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
