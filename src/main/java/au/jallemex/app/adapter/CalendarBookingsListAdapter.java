/*
 * Shows one calendar day's entries in a RecyclerView: a fixed header row at position 0, then one
 * row per item of bookingUnavailableList, drawn as a booking card, an estimate card or an
 * unavailable-time card. getItemViewType picks the row kind from each item's isBooking and
 * isEstimate flags, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills
 * it, always reading list item position - 1 because the header takes the first position. The list
 * and the date are held by reference and shared by every row and click listener. The date feeds
 * the header's two buttons and the unavailable update dialog. Layouts are inflated, strings read
 * and activities started through MainApplication.sLastActivity, while context is used only for
 * colour lookups.
 */
package au.jallemex.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.EstimatesDetailesActivity;
import au.jallemex.app.activity.newbooking.SearchOrCreateCustomerActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceIdsWithClone;
import au.jallemex.app.db.table.Estimate;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.dialog.MyDialog;
import au.jallemex.app.interfaces.BookingUnavailable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class CalendarBookingsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes. The value 1, returned for items that are neither bookings nor estimates, is
     * the unavailable-row type and reaches the final else branch in onCreateViewHolder.
     */
    private final int BOOKING_TYPE = 0, ESTIMATE_TYPE = 2, TOP_VIEW_TYPE = 4;
    private Context context;
    /**
     * Items in display order, each shown one adapter position later than its list index because of
     * the header row.
     */
    private List<BookingUnavailable> bookingUnavailableList;
    /**
     * The calendar day this list shows; the header's add-unavailable and make-booking buttons and
     * the unavailable update dialog all read it when clicked.
     */
    private Date date;

    public CalendarBookingsListAdapter(Context ctx, List<BookingUnavailable> bookingUnavailableList, Date date) {
        this.context = ctx;
        this.bookingUnavailableList = bookingUnavailableList;
        this.date = date;
    }

    @Override
    public int getItemCount() {
        // One extra position for the header, so an empty list still yields a count of 1 and the
        // header with its buttons is shown.
        return bookingUnavailableList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header. For other positions the item is at position - 1, so
        // position 3 reads item 2. isBooking is checked before isEstimate, so an item reporting
        // both is drawn as a booking.
        if (position == 0) {
            return TOP_VIEW_TYPE;
        } else if (bookingUnavailableList.get(position - 1).isBooking()) {
            return BOOKING_TYPE;
        } else if (bookingUnavailableList.get(position - 1).isEstimate()) {
            return ESTIMATE_TYPE;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View rowView;
        // Every layout is inflated through the activity in MainApplication.sLastActivity rather
        // than the parent's context, so each row is inflated with that activity's theme.
        if (viewType == TOP_VIEW_TYPE) {
            rowView = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_recyclerview_top, parent, false);
            holder = new TopViewHolder(rowView);
        } else if (viewType == BOOKING_TYPE) {
            rowView = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_bottom_bar_booking_list, parent, false);
            holder = new BookingsViewHolder(rowView);
        } else if (viewType == ESTIMATE_TYPE) {
            rowView = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.list_item_estimate, parent, false);
            holder = new EstimatesViewHolder(rowView);
        } else {
            rowView = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.view_item_unavailable, parent, false);
            holder = new UnavailableViewHolder(rowView);
        }
        return holder;


    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch is on the holder's class, which matches the view type because
        // onCreateViewHolder creates exactly one holder class per type.
        if (holder instanceof TopViewHolder) {
            TopViewHolder view = (TopViewHolder) holder;
            // Listeners are set again on every bind. They read the date field when clicked rather
            // than when bound.
            view.unavailable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Opens the dialog for adding unavailable time on this date. Any exception
                        // is printed and recorded to Crashlytics, so a failed show leaves the
                        // screen as it was instead of crashing.
                        MyDialog.newInstanceOFUnavailableDialog(date).show(MainApplication.sLastActivity.getSupportFragmentManager(), "UnavailableDialog");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
            view.tv_make_booking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A booking may be made when the date gives the same text as now under
                        // Utils.sdfDateFormat, or when it is later than now. For example, midnight
                        // at the start of today fails after() but passes the text check, while any
                        // time yesterday fails both and shows the snackbar instead.
                        if (Utils.sdfDateFormat.format(date).equals(Utils.sdfDateFormat.format(new Date())) || date.after(new Date())) {
                            Intent intent;
                            intent = new Intent(MainApplication.sLastActivity, SearchOrCreateCustomerActivity.class);
                            // The extras carry the flow kind as the string "booking" and the
                            // chosen calendar date as milliseconds since the epoch.
                            intent.putExtra("isBookingInvoiceEstimate", "booking");
                            intent.putExtra("dateSelectFromCalendar", date.getTime());
                            MainApplication.sLastActivity.startActivity(intent);
                        } else
                            MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.could_not_add_a_booking_for_a_past_date));

                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        } else if (holder instanceof BookingsViewHolder) {
            try {
                // The last adapter position gets 24dp of bottom padding below the final card.
                // Other positions set it back to zero because a recycled holder may still carry
                // the extra padding from an earlier bind.
                if (position == getItemCount() - 1) {
                    ((BookingsViewHolder) holder).ll_main_section.setPadding((int) Utils.dpToPx(8), 0, (int) Utils.dpToPx(8), (int) Utils.dpToPx(24));
                } else {
                    ((BookingsViewHolder) holder).ll_main_section.setPadding((int) Utils.dpToPx(8), 0, (int) Utils.dpToPx(8), 0);
                }
                // The cast holds when items reporting isBooking are BookingDashboard instances;
                // otherwise the ClassCastException is caught by the outer catch, and the row keeps
                // what a recycled holder last showed.
                BookingDashboard bookingDashboard = (BookingDashboard) bookingUnavailableList.get(position - 1);
                ((BookingsViewHolder) holder).llHeader.setVisibility(View.GONE);
                ((BookingsViewHolder) holder).cvBookingDetails.setVisibility(View.VISIBLE);
                ((BookingsViewHolder) holder).cvBookingDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(MainApplication.sLastActivity, BookingDetailesActivityNew.class);
                        intent.putExtra("bookingID", bookingDashboard.getBooking().getId());
                        MainApplication.sLastActivity.startActivity(intent);
                    }
                });
                //commercial customers show the business name, others the contact person's name
                try {
                    // This check compares against a localized string resource, so it depends on
                    // the server value matching the current locale's text. A null customer reaches
                    // the else branch and throws there. The surrounding catch then clears the name
                    // text.
                    if (bookingDashboard.getBooking().getCustomer() != null && bookingDashboard.getBooking().getCustomer().getCustomer_type() != null && bookingDashboard.getBooking().getCustomer().getCustomer_type().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.commercial))) {
                        ((BookingsViewHolder) holder).tvBookingNum.setText(bookingDashboard.getBooking().getCustomer().getBusiness_name());
                    } else {
                        String name = bookingDashboard.getBooking().getCustomer().getFirst_name1() + " " + bookingDashboard.getBooking().getCustomer().getLast_name1();
                        ((BookingsViewHolder) holder).tvBookingNum.setText(name);
                    }
                } catch (Exception e) {
                    ((BookingsViewHolder) holder).tvBookingNum.setText("");
                    e.printStackTrace();
                }
                ((BookingsViewHolder) holder).taCurrency.setText(Utils.setCurrency());
                // The status colour from AllowedBookingStatus tints the side strip and the visit
                // badge background with SRC_ATOP, and colours the status and accept texts. Any
                // exception in this block is printed and the rest of the row still binds.
                try {//status text and colours
                    String unique_status = bookingDashboard.getBooking().getStatus();
                    int statuscolor = AllowedBookingStatus.getColorByStatus(unique_status);
                    ((BookingsViewHolder) holder).viewSide.getBackground().setColorFilter(statuscolor, PorterDuff.Mode.SRC_ATOP);
                    ((BookingsViewHolder) holder).tvStatus.setTextColor(statuscolor);
                    ((BookingsViewHolder) holder).tvAccept.setTextColor(statuscolor);
                    ((BookingsViewHolder) holder).tvVisit.getBackground().setColorFilter(statuscolor, PorterDuff.Mode.SRC_ATOP);
                    ((BookingsViewHolder) holder).tvStatus.setText(Utils.capitalizeEachWord(unique_status));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //no need to show date and time when booking status = to_schedule
                if (bookingDashboard.getBookingDashboard().getBooking() != null && bookingDashboard.getBookingDashboard().getBooking().getStatus() != null && !bookingDashboard.getBookingDashboard().getBooking().getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_statustabs_to_schedule))) {
                    ((BookingsViewHolder) holder).tvStartDate.setVisibility(View.VISIBLE);
                    ((BookingsViewHolder) holder).tvEndDate.setVisibility(View.VISIBLE);
                    ((BookingsViewHolder) holder).rl_points.setVisibility(View.VISIBLE);
                    ((BookingsViewHolder) holder).tvStartDate.setText(Utils.getTimeFormat().format(bookingDashboard.getStart_date()));
                    ((BookingsViewHolder) holder).tvEndDate.setText(Utils.getTimeFormat().format(bookingDashboard.getEnd_date()));
                    // Reached only when the nested booking and its status are non-null and the
                    // status is not to_schedule; a null booking or status takes the else branch
                    // and hides the times, the same as to_schedule. Start and end are formatted as
                    // times only, with Utils.getTimeFormat.
                    Utils.setSpan(((BookingsViewHolder) holder).tvStartDate, ((BookingsViewHolder) holder).tvEndDate);
                    int visitCount = bookingDashboard.getCountVisit();
                    // The visit badge appears only when the booking has at least one multiple-days
                    // entry. Its text comes from the dashboard's visit count through
                    // Utils.getCountVisit and is rendered as HTML. Bookings with no such entries
                    // hide it.
                    if (bookingDashboard.getBooking().getBookingMultipleDays().size() > 0) {
                        ((BookingsViewHolder) holder).tvVisit.setText(Utils.fromHtml(Utils.getCountVisit(visitCount)));
                        ((BookingsViewHolder) holder).tvVisit.setVisibility(View.VISIBLE);
                    } else {
                        ((BookingsViewHolder) holder).tvVisit.setVisibility(View.GONE);
                    }

                } else {
                    ((BookingsViewHolder) holder).tvStartDate.setVisibility(View.GONE);
                    ((BookingsViewHolder) holder).tvEndDate.setVisibility(View.GONE);
                    ((BookingsViewHolder) holder).rl_points.setVisibility(View.GONE);
                    ((BookingsViewHolder) holder).tvVisit.setVisibility(View.GONE);
                }
                // Price display: the billing-info permission is checked first, the
                // fieldworker-share permission only when it is off, and with neither permission or
                // no logged-in user the price is hidden. Free bookings hide the price under both
                // permissions.
                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                    if (!bookingDashboard.getBooking().getIs_free()) {
                        ((BookingsViewHolder) holder).llPrice.setVisibility(View.VISIBLE);
                        // Synced bookings show the stored quote as it is; unsynced ones may
                        // replace it with the minimum price below.
                        if (bookingDashboard.getBooking().isSyncStatus()) {
                            ((BookingsViewHolder) holder).tvPrice.setText(Utils.precision.format(bookingDashboard.getBooking().getQoute()));
                        } else {
                            double getTotal = bookingDashboard.getBooking().getQoute();
                            // The minimum price wins when the subtotal is at or below it and the
                            // booking is set to consider it. For example, subtotal 40 with minimum
                            // 50 shows 50 whatever the quote is, subtotal 50 also shows 50, and
                            // subtotal 60 shows the quote.
                            if (bookingDashboard.getBooking().getSub_total() <= bookingDashboard.getBooking().getMinPrice() && bookingDashboard.getBooking().getConsiderMinPrice()) {
                                getTotal = bookingDashboard.getBooking().getMinPrice();
                            }
                            ((BookingsViewHolder) holder).tvPrice.setText(Utils.precision.format(getTotal));
                        }
                    } else {
                        ((BookingsViewHolder) holder).llPrice.setVisibility(View.GONE);
                    }
                } else if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_fieldworker_share()) {
                    if (!bookingDashboard.getBooking().getIs_free()) {
                        // A contractor share of exactly zero hides the price row rather than
                        // showing 0.
                        if (bookingDashboard.getBooking().getmContractor_share() != 0) {
                            ((BookingsViewHolder) holder).llPrice.setVisibility(View.VISIBLE);
                            ((BookingsViewHolder) holder).tvPrice.setText(Utils.precision.format(bookingDashboard.getBooking().getmContractor_share()));
                        } else {
                            ((BookingsViewHolder) holder).llPrice.setVisibility(View.GONE);
                        }
                    } else {
                        ((BookingsViewHolder) holder).llPrice.setVisibility(View.GONE);
                    }
                } else {
                    ((BookingsViewHolder) holder).llPrice.setVisibility(View.GONE);
                }
                //address and distance
                if (bookingDashboard.getBooking().getBusiness_type() != null && bookingDashboard.getBooking().getBusiness_type() == Booking.BusinessType.virtual) {
                    ((BookingsViewHolder) holder).ll_distance.setVisibility(View.GONE);
                    ((BookingsViewHolder) holder).tvAddress.setText(MainApplication.sLastActivity.getString(R.string.virtual_meeting));
                } else {
                    ((BookingsViewHolder) holder).ll_distance.setVisibility(View.VISIBLE);
                    ((BookingsViewHolder) holder).tvDistance.setText(Utils.precision.format(bookingDashboard.getBooking().getBooking_distance()) + Utils.getDistanceUnit());
                    // Reached for bookings that are not virtual; virtual ones show a fixed meeting
                    // label and hide the distance. The builder collects one block per address in
                    // the collection's iteration order, with the distance formatted by
                    // Utils.precision and suffixed with Utils.getDistanceUnit.
                    SpannableStringBuilder multiAddress = new SpannableStringBuilder();
                    // One-based counter: 1 marks the first address, whose label gets no leading
                    // newline, and the list size marks the last, whose address gets no trailing
                    // newline.
                    int j = 1;
                    // Copied to a list to know its size for the last-address check while
                    // iterating.
                    List<BookingAddress> mListAddress = new ArrayList<>(bookingDashboard.getBooking().getAddresses());
                    for (BookingAddress address : mListAddress) {
                        SpannableString marklabel, fullAddress;
                        // Utils.addressRules chooses between the full street, suburb and postcode
                        // and the suburb and postcode alone. It depends only on the booking, so
                        // every address of the row gets the same choice.
                        if (Utils.addressRules(bookingDashboard.getBooking())) {
                            if (j != 1) {
                                // Labels after the first start with a newline, and every address
                                // but the last ends with one, which leaves a blank line between
                                // entries. Two addresses labelled A and B give "A\n<first>\n" then
                                // "\nB\n<second>".
                                marklabel = new SpannableString("\n" + address.getMarker_label() + "\n");
                            } else {
                                marklabel = new SpannableString(address.getMarker_label() + "\n");
                            }
                            if (j == mListAddress.size()) {
                                fullAddress = new SpannableString(address.getStreet_address() + " " + address.getSuburb() + " " + address.getPostcode());
                            } else {
                                fullAddress = new SpannableString(address.getStreet_address() + " " + address.getSuburb() + " " + address.getPostcode() + "\n");
                            }
                        } else {
                            if (j != 1)
                                marklabel = new SpannableString("\n" + address.getMarker_label() + "\n");
                            else
                                marklabel = new SpannableString(address.getMarker_label() + "\n");
                            // Same layout as above, but only suburb and postcode are shown.
                            if (j == mListAddress.size())
                                fullAddress = new SpannableString(address.getSuburb() + " " + address.getPostcode());
                            else
                                fullAddress = new SpannableString(address.getSuburb() + " " + address.getPostcode() + "\n");
                        }
                        // The bold span runs from 0 to label length + 1. For the first label that
                        // covers the label and its trailing newline, and for later ones the
                        // leading newline and the label, so the whole label is bold either way.
                        marklabel.setSpan(new StyleSpan(Typeface.BOLD), 0, address.getMarker_label().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Labels are appended only when non-empty and when the booking has more
                        // than one address. A single address shows only its address text.
                        if (!address.getMarker_label().equalsIgnoreCase("") && mListAddress.size() > 1) {
                            multiAddress.append(marklabel);
                        }
                        multiAddress.append(fullAddress);
                        j++;
                    }

                    ((BookingsViewHolder) holder).tvAddress.setText(multiAddress, TextView.BufferType.SPANNABLE);
                }
                ((BookingsViewHolder) holder).tvAccept.setOnClickListener(new View.OnClickListener() {

                    // The accept text opens the same booking details screen as tapping the card,
                    // with the same "bookingID" extra.
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(MainApplication.sLastActivity, BookingDetailesActivityNew.class);
                        intent.putExtra("bookingID", bookingDashboard.getBooking().getId());
                        MainApplication.sLastActivity.startActivity(intent);
                    }
                });
                // The services panel lists every service. The accept panel replaces it only while
                // no service has been accepted or rejected and the booking qualifies below.
                Collection<BookingService> bookingServices = bookingDashboard.getBooking().getBookingService();
                // With no services both the services panel and the accept panel are hidden.
                if (bookingServices.size() > 0) {
                    SpannableStringBuilder allServices = new SpannableStringBuilder();
                    int i = 1;
                    // Stays true only while every service so far is neither accepted nor rejected.
                    // One accepted or rejected service makes it false for the rest of the loop.
                    boolean flag = true;
                    for (BookingService bookingService : bookingServices) {
                        //we have to show pending request if service is not accepted or rejected
                        if (bookingService.getIs_accepted() || bookingService.getIs_rejected())
                            flag = false;
                        String str;
                        // Services are numbered from 1, each after the first on a new line, as "1.
                        // A\n2. B".
                        if (i != 1) {
                            str = "\n" + i + ". " + bookingService.getService_name();
                        } else {
                            str = i + ". " + bookingService.getService_name();
                        }
                        SpannableString spannableString = new SpannableString(str);
                        boolean is_visit_service_flag = false;
                        // A service is bolded when both its service id and clone value match an
                        // entry in this dashboard's multiple-days record. With no record or no
                        // clone list, nothing is bolded.
                        if (bookingDashboard.getBookingMultipleDays() != null && bookingDashboard.getBookingMultipleDays().getBookingServiceIdsWithClones() != null) {
                            List<BookingServiceIdsWithClone> bookingServiceIdsWithClones = new ArrayList<>(bookingDashboard.getBookingMultipleDays().getBookingServiceIdsWithClones());
                            if (!bookingServiceIdsWithClones.isEmpty()) {
                                // Stops at the first matching entry, since one match is enough to
                                // bold the line.
                                for (int z = 0; z < bookingServiceIdsWithClones.size(); z++) {
                                    if (bookingService.getServiceID() == bookingServiceIdsWithClones.get(z).getService_id() && bookingService.getClone() == bookingServiceIdsWithClones.get(z).getClone()) {
                                        is_visit_service_flag = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (is_visit_service_flag) {
                            // The bold span covers the whole line, including the leading newline
                            // for services after the first.
                            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        allServices.append(spannableString);
                        i++;
                    }
                    // check whether the service list contains only pending requests, meaning no service is rejected or accepted
                    if (flag) {
                        // Both calendars are cut to midnight in the device time zone, so the
                        // comparison is by calendar day. A start later today equals today and
                        // passes, while any start yesterday fails. Dividing by 1000 turns
                        // milliseconds into seconds without changing the order.
                        Calendar today = Calendar.getInstance();
                        today.set(Calendar.MILLISECOND, 0);
                        today.set(Calendar.SECOND, 0);
                        today.set(Calendar.MINUTE, 0);
                        today.set(Calendar.HOUR_OF_DAY, 0);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(bookingDashboard.getStart_date());
                        calendar.set(Calendar.MILLISECOND, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        long todate = today.getTimeInMillis() / 1000;
                        long startDate = calendar.getTimeInMillis() / 1000;
                        if (startDate >= todate && !bookingDashboard.getBooking().getIs_change()) {
                            //accept or decline is only available if the booking date is today or in the future
                            //and the booking has not been changed
                            ((BookingsViewHolder) holder).rlServices.setVisibility(View.GONE);
                            ((BookingsViewHolder) holder).rlAccept.setVisibility(View.VISIBLE);
                        } else {
                            ((BookingsViewHolder) holder).tvBookingService.setText(allServices, TextView.BufferType.SPANNABLE);
                            ((BookingsViewHolder) holder).rlServices.setVisibility(View.VISIBLE);
                            ((BookingsViewHolder) holder).rlAccept.setVisibility(View.GONE);
                        }
                    } else {
                        ((BookingsViewHolder) holder).tvBookingService.setText(allServices, TextView.BufferType.SPANNABLE);
                        ((BookingsViewHolder) holder).rlServices.setVisibility(View.VISIBLE);
                        ((BookingsViewHolder) holder).rlAccept.setVisibility(View.GONE);
                    }
                } else {
                    ((BookingsViewHolder) holder).rlServices.setVisibility(View.GONE);
                    ((BookingsViewHolder) holder).rlAccept.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (holder instanceof EstimatesViewHolder) {
            try {
                // Same padding rule as the booking rows: extra bottom space only at the last
                // adapter position, reset to zero elsewhere for recycled holders.
                if (position == getItemCount() - 1) {
                    ((EstimatesViewHolder) holder).llMainSection.setPadding((int) Utils.dpToPx(8), 0, (int) Utils.dpToPx(8), (int) Utils.dpToPx(24));
                } else {
                    ((EstimatesViewHolder) holder).llMainSection.setPadding(Utils.dp2pxInt(8), 0, Utils.dp2pxInt(8), 0);
                }
                // The cast holds when items reporting isEstimate are Estimate instances; otherwise
                // the outer catch prints the exception and the row keeps what a recycled holder
                // last showed.
                Estimate estimate = (Estimate) bookingUnavailableList.get(position - 1);
                ((EstimatesViewHolder) holder).tvEstimateNumber.setText(estimate.getEstimate_number());
                // The booking number and price are set only when a linked booking with a number
                // exists. Otherwise both are cleared.
                if (estimate.getBooking() != null && estimate.getBooking().getBooking_num() != null) {
                    ((EstimatesViewHolder) holder).txt_booking_number_Item.setText(estimate.getBooking().getBooking_num());
                    ((EstimatesViewHolder) holder).tvEstimatePrice.setText(Utils.precision.format(estimate.getBooking().getQoute()));
                } else {
                    ((EstimatesViewHolder) holder).txt_booking_number_Item.setText("");
                    ((EstimatesViewHolder) holder).tvEstimatePrice.setText("");
                }
                ((EstimatesViewHolder) holder).llEstimate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the estimate opens its details screen with the estimate id under
                        // the key "estimateID".
                        Intent intent = new Intent(MainApplication.sLastActivity, EstimatesDetailesActivity.class);
                        intent.putExtra("estimateID", estimate.getId());
                        MainApplication.sLastActivity.startActivity(intent);
                    }
                });

                ((EstimatesViewHolder) holder).tvEstimateCreated.setText(estimate.getCreated() != null ? Utils.sdfDateFormat.format(estimate.getCreated()) : "");
                // The type text is the enum constant's name through string concatenation, and the
                // unknown constant shows as empty. A null type leaves the view's text as it was.
                if (estimate.getEstimate_type() != null) {
                    String estimateTypeString = "" + estimate.getEstimate_type();
                    if (estimate.getEstimate_type() == Estimate.EstimateType.unknown) {
                        estimateTypeString = "";
                    }
                    ((EstimatesViewHolder) holder).tvEstimateType.setText(estimateTypeString);
                }
                ((EstimatesViewHolder) holder).taCurrency.setText(Utils.setCurrency());
                // Only the booking and draft types set a text colour and side-strip tint. Any
                // other type, or null, keeps the colours the view already had.
                if (estimate.getEstimate_type() != null) {
                    if (estimate.getEstimate_type() == Estimate.EstimateType.booking) {
                        ((EstimatesViewHolder) holder).tvEstimateType.setTextColor(ContextCompat.getColor(context, R.color.estimatestupebooking));
                        ((EstimatesViewHolder) holder).viewSide.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.estimatestupebooking), PorterDuff.Mode.SRC_ATOP);
                    } else if (estimate.getEstimate_type() == Estimate.EstimateType.draft) {
                        ((EstimatesViewHolder) holder).tvEstimateType.setTextColor(ContextCompat.getColor(context, R.color.estimatestupedraft));
                        ((EstimatesViewHolder) holder).viewSide.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.estimatestupedraft), PorterDuff.Mode.SRC_ATOP);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            // Same padding rule as the other rows. This branch has no surrounding try, so
            // exceptions from binding here are not caught in this method.
            if (position == getItemCount() - 1) {
                ((UnavailableViewHolder) holder).ll_main_section.setPadding((int) Utils.dpToPx(8), 0, (int) Utils.dpToPx(8), (int) Utils.dpToPx(24));
            } else {
                ((UnavailableViewHolder) holder).ll_main_section.setPadding((int) Utils.dpToPx(8), 0, (int) Utils.dpToPx(8), 0);
            }

            // Items that are neither bookings nor estimates reach this branch through type 1, so
            // the cast holds when every such item is an Unavailable.
            final Unavailable unavailable = (Unavailable) bookingUnavailableList.get(position - 1);
            // The click listeners look the item up again by this index when clicked, so they act
            // on whatever the list holds at that index at that moment.
            final int index = (position - 1);
            ((UnavailableViewHolder) holder).tvUnavailableStart.setText(Utils.getTimeFormat().format(unavailable.getStartDate()));
            ((UnavailableViewHolder) holder).tvUnavailableEnd.setText(Utils.getTimeFormat().format(unavailable.getEndDate()));
            ((UnavailableViewHolder) holder).tvUnavailableTitle.setText(unavailable.getTitle());
            ((UnavailableViewHolder) holder).viewSide.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.color_gray_9e), PorterDuff.Mode.SRC_ATOP);
            ((UnavailableViewHolder) holder).tvUnavailableUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The update dialog receives the unavailable item and the calendar date.
                        // Exceptions are recorded to Crashlytics and printed.
                        MyDialog.newInstanceOFUpdateUnavailableDialog((Unavailable) bookingUnavailableList.get(index), date).show(MainApplication.sLastActivity.getSupportFragmentManager(), "updateUnavailable");
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
            ((UnavailableViewHolder) holder).tvUnavailableDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The delete confirmation receives only the item, not the date.
                        MyDialog.newInstanceOFDialogConfirmDeleteUnavailable((Unavailable) bookingUnavailableList.get(index)).show(MainApplication.sLastActivity.getSupportFragmentManager(), "delete");
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Holds the views of an unavailable-time row; each view is looked up once per inflated row and
     * reused on every bind.
     */
    private class UnavailableViewHolder extends RecyclerView.ViewHolder {
        TextView tvUnavailableStart, tvUnavailableEnd, tvUnavailableTitle, tvUnavailablePostcode, tvUnavailableUpdate, tvUnavailableDelete;
        View viewSide;
        LinearLayout ll_main_section;

        private UnavailableViewHolder(View itemView) {
            super(itemView);
            ll_main_section = (LinearLayout) itemView.findViewById(R.id.ll_main_section);
            tvUnavailableStart = (TextView) itemView.findViewById(R.id.unavailable_start);
            tvUnavailableEnd = (TextView) itemView.findViewById(R.id.unavailable_end);
            tvUnavailableTitle = (TextView) itemView.findViewById(R.id.unavailable_title);
            tvUnavailablePostcode = (TextView) itemView.findViewById(R.id.unavailable_postcode);
            tvUnavailableUpdate = (TextView) itemView.findViewById(R.id.unavailable_update);
            tvUnavailableDelete = (TextView) itemView.findViewById(R.id.unavailable_delete);
            viewSide = itemView.findViewById(R.id.list_item_viewSide);
        }
    }

    /**
     * Holds the views of an estimate row. The side strip is tinted by estimate type during
     * binding.
     */
    private class EstimatesViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout llEstimate;
        TextView tvEstimateNumber, tvEstimatePrice, tvEstimateCreated, tvEstimateType, txt_booking_number_Item;
        View convertView, viewSide;
        TextView taCurrency;
        LinearLayout llMainSection;

        private EstimatesViewHolder(View itemView) {
            super(itemView);
            // Keeps the row's root view, which is also the holder's itemView.
            this.convertView = itemView;
            llEstimate = (RelativeLayout) itemView.findViewById(R.id.ll_estimate);
            tvEstimateNumber = (TextView) itemView.findViewById(R.id.txt_estimate_number_Item);
            tvEstimatePrice = (TextView) itemView.findViewById(R.id.txt_estimate_price);
            tvEstimateCreated = (TextView) itemView.findViewById(R.id.txt_estimate_created_item);
            tvEstimateType = (TextView) itemView.findViewById(R.id.txt_estimate_type_item);
            txt_booking_number_Item = itemView.findViewById(R.id.txt_booking_number_Item);
            llMainSection = itemView.findViewById(R.id.ll_main_section);
            viewSide = itemView.findViewById(R.id.list_item_viewSide);
            taCurrency = itemView.findViewById(R.id.ta_currency);
        }
    }

    /**
     * Holds the views of a booking row. The bind step toggles the header, services, accept, price,
     * time and distance groups between visible and gone.
     */
    private class BookingsViewHolder extends RecyclerView.ViewHolder {
        ViewGroup llHeader, rlAccept, rlServices, llPrice, rl_points, ll_main_section;
        ViewGroup ll_distance;
        TextView tvStatus, tvStartDate, tvEndDate, tvAddress, tvAccept, tvDecline;
        TextView tvBookingNum, tvDistance, tvPrice, tvVisit, tvBookingService;
        View viewSide;
        CardView cvBookingDetails;
        TextView taCurrency;

        private BookingsViewHolder(View convertView) {
            super(convertView);
            ll_main_section = (ViewGroup) convertView.findViewById(R.id.ll_main_section);
            llHeader = (ViewGroup) convertView.findViewById(R.id.row_bottom_bar_booking_list_llHeader);
            tvStatus = (TextView) convertView.findViewById(R.id.row_bottom_bar_booking_list_tvregularStatus);
            tvStartDate = (TextView) convertView.findViewById(R.id.row_bottom_bar_booking_list_tvregularStartDate);
            rl_points = (ViewGroup) convertView.findViewById(R.id.rl_points);
            tvVisit = (TextView) convertView.findViewById(R.id.row_bottom_bar_booking_list_tvregularVisit);
            tvEndDate = (TextView) convertView.findViewById(R.id.row_bottom_bar_booking_list_tvregularEndDate);
            tvBookingNum = (TextView) convertView.findViewById(R.id.row_bottom_bar_booking_list_tvregularBookingNum);
            tvAddress = (TextView) convertView.findViewById(R.id.row_bottom_bar_booking_list_tvregularAddress);
            tvDistance = (TextView) convertView.findViewById(R.id.row_bottom_bar_booking_list_tvregularDistance);
            tvPrice = (TextView) convertView.findViewById(R.id.row_bottom_bar_booking_list_tvregularPrice);
            tvBookingService = (TextView) convertView.findViewById(R.id.row_bottom_bar_booking_list_tvBookingServices);
            rlServices = (ViewGroup) convertView.findViewById(R.id.row_bottom_bar_booking_list_rlServices);
            viewSide = convertView.findViewById(R.id.row_bottom_bar_booking_list_viewSide);
            rlAccept = (ViewGroup) convertView.findViewById(R.id.row_bottom_bar_booking_list_rlAccept);
            tvAccept = (TextView) convertView.findViewById(R.id.row_bottom_bar_booking_list_mtvAccept);
            tvDecline = (TextView) convertView.findViewById(R.id.row_bottom_bar_booking_list_mtvDecline);
            cvBookingDetails = (CardView) convertView.findViewById(R.id.row_bottom_bar_booking_list_cvBookingDetails);
            // itemView is the view passed to super, so this looks in the same row as the
            // convertView lookups around it.
            taCurrency = (TextView) itemView.findViewById(R.id.ta_currency);
            llPrice = (ViewGroup) convertView.findViewById(R.id.row_bottom_bar_booking_list_llPrice);
            ll_distance = (ViewGroup) convertView.findViewById(R.id.ll_distance);
        }
    }

    /**
     * Holds the header row's two buttons: one for adding unavailable time, one for making a
     * booking.
     */
    private class TopViewHolder extends RecyclerView.ViewHolder {
        public TextView unavailable, tv_make_booking;
        LinearLayout ll_main_section;

        private TopViewHolder(View itemView) {
            super(itemView);

            unavailable = (TextView) itemView.findViewById(R.id.unavailable);
            tv_make_booking = itemView.findViewById(R.id.tv_make_booking);
            ll_main_section = itemView.findViewById(R.id.ll_main_section);

            // The make-booking button's visibility is set once when the holder is created, from
            // the logged-in user's permission. Binding does not check it again, and with no
            // logged-in user the button is hidden.
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isAllow_fieldworker_add_booking()) {
                tv_make_booking.setVisibility(View.VISIBLE);
            } else {
                tv_make_booking.setVisibility(View.GONE);
            }
        }
    }
}
