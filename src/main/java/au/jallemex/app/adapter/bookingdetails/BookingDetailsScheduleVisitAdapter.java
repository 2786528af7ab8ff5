/*
 * Binds a booking's list of scheduled visits to RecyclerView rows and adds one footer row after
 * the last visit. onBindViewHolder picks each row's state label, colour and extra panels from the
 * visit's is_visited value and end time, then sets a click listener. Every row click goes through
 * showActionDialogOnVisitClicked, which opens either the edit/decline dialog or the update-needed
 * dialog built in updateNeeded. The footer either schedules the booking or adds a next visit,
 * depending on the booking status and the user's edit rights. Strings, inflation, dialogs and
 * activity starts all go through the shared MainApplication.sLastActivity, so it must be a live
 * activity whenever rows are bound or clicked.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SimpleSpanBuilder;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivity;
import au.jallemex.app.activity.bookingDetails.VisitRouteTimelineDetailsActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingMultipleDaysNotMergedWithMainDate;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.db.table.RejectQuestions;
import au.jallemex.app.db.table.RejectedOptions;
import au.jallemex.app.db.table.RejectedVisitAnswers;
import au.jallemex.app.db.table.RejectedVisitComments;
import au.jallemex.app.dialog.DialogAccessRequestConfirm;
import au.jallemex.app.dialog.NeedMoreTimeDialog;
import au.jallemex.app.dialog.TodayProcessNotAttendingDialog;
import au.jallemex.app.dialog.UnableToStartJobDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddNextScheduleVisitDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.ChangeDateTimeScheduleDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.EditDeclineScheduleDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.FinishJobStatusBookingDetailsDialog;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.interfaces.UpdateAction;
import au.jallemex.app.receiver.StartJobAlarmReceiver;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The adapter holds the visit list, the booking and the host activity passed to its constructor.
 * Dialogs and activity starts use MainApplication.sLastActivity, not the stored activity; the
 * stored activity is only handed on to EditDeclineScheduleDialog.
 */
public class BookingDetailsScheduleVisitAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder and
     * onBindViewHolder. The footer is 0 and a visit row is 1.
     */
    private final int FOOTER_TYPE = 0;
    private final int ITEM_TYPE = 1;

    /**
     * The constructor stores the caller's list reference without copying it. Row positions index
     * straight into this list, and click listeners keep the position they were bound with.
     */
    private ArrayList<BookingMultipleDays> bookingMultipleDaysList;
    private Booking booking;
    private Activity activity;
    /**
     * Set only when the host activity is a BookingDetailesActivityNew. The dialog callbacks in
     * updateNeeded use it to refresh, or to report a missed or failed visit. When it is null they
     * stop the visit's alarm and notification through StartJobAlarmReceiver instead.
     */
    private BookingDetailesActivityNew bookingDetailesActivityNew = null;

    public BookingDetailsScheduleVisitAdapter(ArrayList<BookingMultipleDays> vistitList, Booking booking, Activity activity) {
        this.bookingMultipleDaysList = vistitList;
        this.booking = booking;
        this.activity = activity;

        if (activity instanceof BookingDetailesActivityNew) {
            bookingDetailesActivityNew = ((BookingDetailesActivityNew) activity);
        }
    }

    /**
     * The footer sits one past the last visit. With 3 visits, getItemCount is 4: positions 0 to 2
     * are visit rows and position 3 (== size) is the footer. An empty list gives only the footer
     * at position 0.
     */
    @Override
    public int getItemViewType(int position) {
        if (bookingMultipleDaysList.size() == (position)) {
            return FOOTER_TYPE;
        } else {
            return ITEM_TYPE;
        }
    }

    /**
     * Inflates from MainApplication.sLastActivity rather than from the parent's context. Any view
     * type other than the two known codes falls back to the visit row layout, so the method never
     * returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == ITEM_TYPE) {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_recycleview_booking_multi_visit, parent, false);
            viewHolder = new BookingDetailsScheduleVisitHolder(v);
        } else if (viewType == FOOTER_TYPE) {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_footer_schedule_visit, parent, false);
            viewHolder = new BookingDetailsScheduleVisitFooterHolder(v);
        } else {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_recycleview_booking_multi_visit, parent, false);
            viewHolder = new BookingDetailsScheduleVisitHolder(v);
        }
        return viewHolder;
    }

    /**
     * For a visit row, this fills the date and time, the optional service list and the state
     * panel, then sets the row's click listener through one of the set...Visit methods. For the
     * footer, it sets the text colour, the label and the click action from the booking status.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == ITEM_TYPE) {

            BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder = (BookingDetailsScheduleVisitHolder) holder;
            // A booking whose status matches the to-schedule string hides the whole visit body.
            // The footer then offers "schedule booking" instead of "add next visit".
            if (this.booking != null && this.booking.getStatus() != null && this.booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_statustabs_to_schedule))) {
                bookingDetailsScheduleVisitHolder.rl_visits.setVisibility(View.GONE);
            } else {
                bookingDetailsScheduleVisitHolder.rl_visits.setVisibility(View.VISIBLE);
                // The date uses Utils.getDateFormat(false). The time range is built next and
                // passed to setTimeAtCustomer, which may append a zone ID and then writes it to
                // tvCheckInOutTime.
                bookingDetailsScheduleVisitHolder.tvScheduleDate.setText(Utils.getDateFormat(false).format(bookingMultipleDaysList.get(position).getDateStart()));
                // The all-day flag is set to false on the visit object in the list before it is
                // read. The check below therefore takes the time-range branch, and the list item
                // keeps the changed flag.
                bookingMultipleDaysList.get(position).setIs_all_day(false);
                StringBuilder stringBuilder = new StringBuilder();
                if (bookingMultipleDaysList.get(position).isIs_all_day()) {
                    stringBuilder.append("");
                } else {
                    stringBuilder.append(Utils.getTimeFormat().format(bookingMultipleDaysList.get(position).getDateStart())).append(" - ").append(Utils.getTimeFormat().format(bookingMultipleDaysList.get(position).getDateEnd()));
                }

                setTimeAtCustomer(bookingMultipleDaysList.get(position), stringBuilder, bookingDetailsScheduleVisitHolder);


                // Service names are rebuilt only when the visit carries a non-blank id list.
                // Otherwise tvServiceName is cleared in this bind.
                if (bookingMultipleDaysList.get(position) != null && bookingMultipleDaysList.get(position).getOriginal_visit_ids_string() != null && !bookingMultipleDaysList.get(position).getOriginal_visit_ids_string().equalsIgnoreCase("")) {

                    // The visit's id string is split on commas, so "12,15" gives ["12","15"].
                    // Integer.valueOf below throws NumberFormatException for a non-numeric piece;
                    // nothing in this method catches it.
                    ArrayList<String> originalArrayListIDs = new ArrayList<>(Arrays.asList(bookingMultipleDaysList.get(position).getOriginal_visit_ids_string().split(",")));

                    SimpleSpanBuilder ssb = new SimpleSpanBuilder();

                    ssb.append(MainApplication.sLastActivity.getString(R.string.service_name)).append("\n");

                    // Holds "serviceID_clone" keys already written, so each service and clone pair
                    // is listed once. Example: ids 12 and 15 both resolve to service 7, clone 0;
                    // the key "7_0" is added on the first and blocks the second.
                    ArrayList<String> serviceIDList = new ArrayList<>();
                    for (int i = 0; i < originalArrayListIDs.size(); i++) {
                        // Each id is looked up together with the booking id. A missing visit
                        // record or a missing service is skipped without adding a line.
                        BookingMultipleDaysNotMergedWithMainDate bookingMultipleDaysNotMergedWithMainDate = BookingMultipleDaysNotMergedWithMainDate.getByID(Integer.valueOf(originalArrayListIDs.get(i)), booking.getId());
                        if (bookingMultipleDaysNotMergedWithMainDate != null) {
                            BookingService bookingService = BookingService.getServiceByServiceIDAndClone(booking.getId(), bookingMultipleDaysNotMergedWithMainDate.getService_id(), bookingMultipleDaysNotMergedWithMainDate.getClone());
                            if (bookingService != null) {
                                if (!(serviceIDList.contains(bookingService.getServiceID() + "_" + bookingService.getClone()))) {
                                    ssb.append(bookingService.getService_name(), new ForegroundColorSpan(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_999)), new RelativeSizeSpan(0.9f));
                                    ssb.append("\n");
                                    serviceIDList.add(bookingService.getServiceID() + "_" + bookingService.getClone());
                                }
                            }
                        }
                    }
                    // The text is the service_name heading plus one grey, 0.9-size line per
                    // distinct service. If no lookup succeeds, only the heading is shown.
                    bookingDetailsScheduleVisitHolder.tvServiceName.setText(ssb.build());

                } else {
                    bookingDetailsScheduleVisitHolder.tvServiceName.setText("");
                }


                // Value 3 goes to the decline view, 4 to failed, 1 to attended and 0 to missed.
                // Any other value is decided by comparing the current time with the visit's end
                // time.
                if (bookingMultipleDaysList.get(position).getIs_visited() == 3) {
                    setDeclineVisit(position, bookingDetailsScheduleVisitHolder);
                } else if (bookingMultipleDaysList.get(position).getIs_visited() == 4) {
                    setFailedVisit(position, bookingDetailsScheduleVisitHolder);
                } else if (bookingMultipleDaysList.get(position).getIs_visited() == 1) {
                    setAttendantVisit(position, bookingDetailsScheduleVisitHolder);
                } else if (bookingMultipleDaysList.get(position).getIs_visited() == 0) {
                    setMissedVisit(position, bookingDetailsScheduleVisitHolder);
                } else {
                    // Example: a visit ending at 10:00 with the current time 10:05 has a later
                    // current time, so it is shown as needing an update. At 09:55 the same visit
                    // is shown as upcoming.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(bookingMultipleDaysList.get(position).getDateEnd());
                    if (Calendar.getInstance().getTimeInMillis() > calendar.getTimeInMillis()) {
                        setNeededUpdatedVisit(position, bookingDetailsScheduleVisitHolder);
                    } else {
                        setUpcommingVisit(position, bookingDetailsScheduleVisitHolder);
                    }
                }
            }
        } else {
            BookingDetailsScheduleVisitFooterHolder bookingDetailsScheduleVisitFooterHolder = (BookingDetailsScheduleVisitFooterHolder) holder;

            try {
                // Any exception from the colour lookup, such as a null booking, is printed and
                // ignored. The footer text then keeps its previous colour.
                @ColorInt int colorByStatus = AllowedBookingStatus.getColorByStatus(this.booking.getStatus());
                bookingDetailsScheduleVisitFooterHolder.addScheduleVisit.setTextColor(colorByStatus);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.booking != null && this.booking.getStatus() != null && this.booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_statustabs_to_schedule))) {

                // In the to-schedule case the label is "+ " followed by the schedule_booking
                // string.
                bookingDetailsScheduleVisitFooterHolder.addScheduleVisit.setText("+ " + MainApplication.sLastActivity.getString(R.string.schedule_booking));

                bookingDetailsScheduleVisitFooterHolder.addScheduleVisit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The footer's position equals the list size, so position - 1 is the last
                        // visit. With 3 visits, the footer at 3 passes index 2. With an empty
                        // list, the index -1 makes get throw inside scheduleBookingAction's try,
                        // and nothing opens.
                        scheduleBookingAction(position - 1);
                    }
                });

            } else {
                bookingDetailsScheduleVisitFooterHolder.addScheduleVisit.setText(MainApplication.sLastActivity.getString(R.string.add_schedule_next_visit));
                bookingDetailsScheduleVisitFooterHolder.addScheduleVisit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // allowed only if the booking is neither completed nor failed
                        boolean statues_completed_confirmed = !(booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_completed)) || booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_failed)));
                        if (statues_completed_confirmed) {
                            // The checks run in order: the status is neither completed nor failed,
                            // one of the booking's services is assigned to the logged-in user,
                            // then Utils.editRulesNew. Each failed check shows its own message or
                            // access request instead of the add-visit dialog.
                            if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId())) {
                                if (Utils.editRulesNew(booking)) {
                                    // A booking awaiting update with no visits for today that need
                                    // action first shows the update-required dialog. Its update
                                    // action casts sLastActivity to BookingDetailesActivityNew; a
                                    // failed cast is caught and recorded.
                                    if (booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_awaiting_update)) && BookingMultipleDays.getTodayDatesWithAction(booking.getId()).isEmpty()) {
                                        MsgWrapper.updateRequiredDialog(new UpdateAction() {
                                            @Override
                                            public void onUpdate(DialogInterface dialog) {
                                                dialog.dismiss();
                                                try {
                                                    if (null != MainApplication.sLastActivity) {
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
                                        try {
                                            // The add-visit dialog receives the booking and is
                                            // shown under the tag "add_next_visit". Exceptions
                                            // while showing it are recorded to Crashlytics.
                                            AddNextScheduleVisitDialog.newInstance(booking).show(MainApplication.sLastActivity.getSupportFragmentManager(), "add_next_visit");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }

                                } else {
                                    // Without edit rights, an online user gets the access-request
                                    // dialog with "booking_id" in its arguments. An offline user
                                    // gets only an offline message.
                                    if (MainApplication.isConnected) {
                                        try {
                                            DialogAccessRequestConfirm dialogFragment = new DialogAccessRequestConfirm();
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("booking_id", booking.getId());
                                            dialogFragment.setArguments(bundle);
                                            dialogFragment.show(MainApplication.sLastActivity.getSupportFragmentManager(), "AccessRequestConfirm");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    } else {
                                        MsgWrapper.MsgInternetIsOfflineRequestAccess();
                                    }
                                }

                            } else {
                                // The user has no service on this booking assigned to them, so
                                // editing is refused with a snackbar on the clicked view.
                                MsgWrapper.showSnackBar(view, MainApplication.sLastActivity.getString(R.string.bookings_in_job_requests_can_not_be_edited));
                            }
                        } else {
                            // Completed or failed bookings never reach the add-visit dialog.
                            MsgWrapper.showSnackBar(view, MainApplication.sLastActivity.getString(R.string.not_allowed_to_add_visit));
                        }

                    }
                });

            }
        }
    }

    /**
     * Missed state: red label and the answer panel shown. The row's reject answers are loaded by
     * setAnswerRejectView, and any extra comments appear under the tell_why_hint heading.
     */
    private void setMissedVisit(final int position, BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder) {
        // Each state method sets these shared views again, because a recycled holder still carries
        // the visibility from its previous state.
        bookingDetailsScheduleVisitHolder.ivRouteDetails.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.ll_product_details.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setText(R.string.missed);
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_material_red_500));
        bookingDetailsScheduleVisitHolder.llAnswerQuestionsView.setVisibility(View.VISIBLE);

        // set answer and reject
        setAnswerRejectView(bookingMultipleDaysList.get(position), bookingDetailsScheduleVisitHolder);

        // Comments that are null or blank after trimming hide the client-name line. Otherwise the
        // product-details block is shown again to hold the decoded comment text.
        if (bookingMultipleDaysList.get(position).getExtra_comments() != null && !bookingMultipleDaysList.get(position).getExtra_comments().trim().equalsIgnoreCase("")) {
            bookingDetailsScheduleVisitHolder.ll_product_details.setVisibility(View.VISIBLE);
            bookingDetailsScheduleVisitHolder.tv_on_site_client_name.setVisibility(View.VISIBLE);
            SimpleSpanBuilder ssb = new SimpleSpanBuilder();
            ssb.append(MainApplication.sLastActivity.getString(R.string.tell_why_hint)).append("\n");
            ssb.append(Utils.decodeRequestObjects("" + bookingMultipleDaysList.get(position).getExtra_comments()), new ForegroundColorSpan(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_999)), new RelativeSizeSpan(0.9f));
            bookingDetailsScheduleVisitHolder.tv_on_site_client_name.setText(ssb.build());

        } else {
            bookingDetailsScheduleVisitHolder.tv_on_site_client_name.setVisibility(View.GONE);
        }

        // The click opens the edit/decline dialog. Both flags are false, so it is not treated as
        // needing an update or as upcoming.
        bookingDetailsScheduleVisitHolder.bookingdetailsScheduleVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionDialogOnVisitClicked(position, false, false);
            }
        });

    }

    /**
     * Shown when is_visited has none of the handled values and the end time has passed. The click
     * passes isNeededUpdate = true, so showActionDialogOnVisitClicked opens updateNeeded instead
     * of the edit dialog.
     */
    private void setNeededUpdatedVisit(final int pos, BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder) {
        bookingDetailsScheduleVisitHolder.ivRouteDetails.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.ll_product_details.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setText(R.string.unknown_visit);
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_material_orange_500));
        bookingDetailsScheduleVisitHolder.llAnswerQuestionsView.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.bookingdetailsScheduleVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionDialogOnVisitClicked(pos, true, false);
            }
        });
    }

    /**
     * Shown when is_visited has none of the handled values and the end time is still ahead. The
     * click passes isUpcoming = true through to EditDeclineScheduleDialog.
     */
    private void setUpcommingVisit(final int position, BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder) {
        bookingDetailsScheduleVisitHolder.ivRouteDetails.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.ll_product_details.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.llAnswerQuestionsView.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setText(R.string.upcoming);
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_material_light_blue_500));

        bookingDetailsScheduleVisitHolder.bookingdetailsScheduleVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionDialogOnVisitClicked(position, false, true);
            }
        });
    }

    /**
     * Not-attending state (is_visited 3): red label with the reject answers and comments from
     * setAnswerRejectView. Its extra_comments are not shown here.
     */
    private void setDeclineVisit(final int position, BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder) {
        bookingDetailsScheduleVisitHolder.ivRouteDetails.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.ll_product_details.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setText(R.string.not_attending);
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_material_red_500));
        bookingDetailsScheduleVisitHolder.llAnswerQuestionsView.setVisibility(View.VISIBLE);

        // set answer and reject
        setAnswerRejectView(bookingMultipleDaysList.get(position), bookingDetailsScheduleVisitHolder);

        bookingDetailsScheduleVisitHolder.bookingdetailsScheduleVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionDialogOnVisitClicked(position, false, false);
            }
        });
    }

    /**
     * Failed state (is_visited 4): red label and the answer panel hidden. Any extra comments
     * appear under the why_unable_to_start heading.
     */
    private void setFailedVisit(final int position, BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder) {
        bookingDetailsScheduleVisitHolder.ivRouteDetails.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.ll_product_details.setVisibility(View.GONE);

        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setText(R.string.failed);
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_material_red_500));
        bookingDetailsScheduleVisitHolder.llAnswerQuestionsView.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.bookingdetailsScheduleVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionDialogOnVisitClicked(position, false, false);
            }
        });

        // Same blank check as the missed state. A non-blank comment is decoded with
        // Utils.decodeRequestObjects before display.
        if (bookingMultipleDaysList.get(position).getExtra_comments() != null && !bookingMultipleDaysList.get(position).getExtra_comments().trim().equalsIgnoreCase("")) {
            bookingDetailsScheduleVisitHolder.ll_product_details.setVisibility(View.VISIBLE);
            bookingDetailsScheduleVisitHolder.tv_on_site_client_name.setVisibility(View.VISIBLE);
            SimpleSpanBuilder ssb = new SimpleSpanBuilder();
            ssb.append(MainApplication.sLastActivity.getString(R.string.why_unable_to_start)).append("\n");
            ssb.append(Utils.decodeRequestObjects("" + bookingMultipleDaysList.get(position).getExtra_comments()), new ForegroundColorSpan(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_999)), new RelativeSizeSpan(0.9f));
            bookingDetailsScheduleVisitHolder.tv_on_site_client_name.setText(ssb.build());

        } else {
            bookingDetailsScheduleVisitHolder.tv_on_site_client_name.setVisibility(View.GONE);
        }

    }

    /**
     * Attended state (is_visited 1): green label, product details shown, and an optional on-site
     * client name. The route icon opens the visit's route timeline.
     */
    private void setAttendantVisit(final int position, BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder) {
        bookingDetailsScheduleVisitHolder.ll_product_details.setVisibility(View.VISIBLE);

        // This checks the business type of the booking attached to the visit itself, not the
        // adapter's booking. The route icon is hidden only when that attached booking is present
        // and virtual.
        if (bookingMultipleDaysList.get(position).getBooking() != null && bookingMultipleDaysList.get(position).getBooking().getBusiness_type() == Booking.BusinessType.virtual) {
            bookingDetailsScheduleVisitHolder.ivRouteDetails.setVisibility(View.GONE);
        } else {
            bookingDetailsScheduleVisitHolder.ivRouteDetails.setVisibility(View.VISIBLE);
        }
        // The client name is shown as given, without decoding, and only when it is non-blank after
        // trimming.
        if (bookingMultipleDaysList.get(position).getOnsite_client_name() != null && !bookingMultipleDaysList.get(position).getOnsite_client_name().trim().equalsIgnoreCase("")) {
            bookingDetailsScheduleVisitHolder.tv_on_site_client_name.setVisibility(View.VISIBLE);
            SimpleSpanBuilder ssb = new SimpleSpanBuilder();
            ssb.append(MainApplication.sLastActivity.getString(R.string.onsite_client_name)).append("\n");
            ssb.append("" + bookingMultipleDaysList.get(position).getOnsite_client_name(), new ForegroundColorSpan(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_999)), new RelativeSizeSpan(0.9f));
            bookingDetailsScheduleVisitHolder.tv_on_site_client_name.setText(ssb.build());

        } else {
            bookingDetailsScheduleVisitHolder.tv_on_site_client_name.setVisibility(View.GONE);
        }

        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setText(R.string.attended);
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_material_green_400));
        bookingDetailsScheduleVisitHolder.llAnswerQuestionsView.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.bookingdetailsScheduleVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionDialogOnVisitClicked(position, false, false);
            }
        });

        // The route screen receives the booking id, the visit id and whether the visit is the base
        // date. Its listener is set only in this state, while the icon is hidden in every other
        // state.
        bookingDetailsScheduleVisitHolder.ivRouteDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainApplication.sLastActivity, VisitRouteTimelineDetailsActivity.class);
                intent.putExtra("booking_id", booking.getId());
                intent.putExtra("visit_id", bookingMultipleDaysList.get(position).getId());
                intent.putExtra("is_base", bookingMultipleDaysList.get(position).is_base());
                MainApplication.sLastActivity.startActivity(intent);
            }
        });

    }

    /**
     * For virtual bookings, the device zone ID is appended to the local time range. A second line
     * shows the same start and end in the booking's own timezone, using the logged-in user's date
     * and time patterns in Locale.US. Other bookings hide that line.
     */
    private void setTimeAtCustomer(BookingMultipleDays bookingMultipleDays, StringBuilder stringBuilder, BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder) {
        if (this.booking.getBusiness_type() != null && this.booking.getBusiness_type() == Booking.BusinessType.virtual) {
            stringBuilder.append(" (").append(TimeZone.getDefault().getID()).append(")");
            bookingDetailsScheduleVisitHolder.ll_local_time_for_customer.setVisibility(View.VISIBLE);
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown
            // booking timezone shows customer times in GMT.
            TimeZone timeZone = TimeZone.getTimeZone(this.booking.getTimezone());
            StringBuilder stringBuilderCustomer = new StringBuilder();
            SimpleDateFormat mSdfDateFormat = new SimpleDateFormat(MainApplication.loginUser.getDate_format(), Locale.US);
            SimpleDateFormat mSdfTimeFormat = new SimpleDateFormat(MainApplication.loginUser.getTime_format(), Locale.US);
            mSdfDateFormat.setTimeZone(timeZone);
            mSdfTimeFormat.setTimeZone(timeZone);
            String sdate = mSdfDateFormat.format(bookingMultipleDays.getDateStart().getTime());
            String timeStart = mSdfTimeFormat.format(bookingMultipleDays.getDateStart().getTime());
            String timeEnd = mSdfTimeFormat.format(bookingMultipleDays.getDateEnd().getTime());

            // The customer-zone date is written above the times only when it differs from
            // MainApplication.sdfDateFormat's string for the same start. So the date appears only
            // when the customer's day differs from the date that format shows.
            if (!(sdate.equalsIgnoreCase(MainApplication.sdfDateFormat.format(bookingMultipleDays.getDateStart().getTime())))) {
                stringBuilderCustomer.append(sdate).append("\n");
            }
            // The customer line ends with the booking zone's ID in brackets, after the start and
            // end times.
            stringBuilderCustomer.append(timeStart).append(" - ").append(timeEnd).append(" ").append("(").append(timeZone.getID()).append(")");
            bookingDetailsScheduleVisitHolder.tv_time_at_customer.setText(stringBuilderCustomer);
        } else {
            bookingDetailsScheduleVisitHolder.ll_local_time_for_customer.setVisibility(View.GONE);
        }
        // Runs for both business types; in the virtual case the text includes the appended zone
        // ID.
        bookingDetailsScheduleVisitHolder.tvCheckInOutTime.setText(stringBuilder);
    }

    /**
     * One extra slot for the footer, which getItemViewType places at index size.
     */
    @Override
    public int getItemCount() {
        return bookingMultipleDaysList.size() + 1;
    }

    /**
     * Views of one visit row. The answer-grouping fields are reused across binds and reset by
     * setAnswerRejectView.
     */
    private class BookingDetailsScheduleVisitHolder extends RecyclerView.ViewHolder {
        TextView tvScheduleDate;
        ImageView ivRouteDetails;
        TextView tvCheckInOutTime;
        TextView tvScheduleDateState;
        CardView bookingdetailsScheduleVisit;

        LinearLayout llAnswerQuestions;
        LinearLayout llAnswerQuestionsView;
        LinearLayout llAnswerQuestionsOthers;

        TextView txtOthersValue;
        LinearLayout ll_product_details;
        public RejectQuestions[] values;
        TextView tv_on_site_client_name;
        TextView tvServiceName;
        TextView tv_time_at_customer;
        LinearLayout ll_local_time_for_customer;
        ViewGroup rl_visits;

        /**
         * Maps a multiple-choice question id to all of its answers for the visit being bound, in
         * the order they were read.
         */
        SparseArray<List<RejectedVisitAnswers>> optionAnswer = new SparseArray<List<RejectedVisitAnswers>>();
        /**
         * Collects the second and later answers of each multiple-choice question, so they can be
         * removed from the row list and each question is drawn once.
         */
        List<RejectedVisitAnswers> indexList = new ArrayList<RejectedVisitAnswers>();

        /**
         * These three fields are reassigned for each answer row inflated in setAnswerRejectView.
         * After a bind they point at the views of the last row built.
         */
        LinearLayout llAnswer;
        TextView txtRejectQuestion;
        TextView txtAnswers;

        /**
         * Looks up every view once per holder; all later binds reuse these references.
         */
        private BookingDetailsScheduleVisitHolder(View v) {
            super(v);
            tvScheduleDate = (TextView) v.findViewById(R.id.tv_schedule_date);
            ivRouteDetails = (ImageView) v.findViewById(R.id.iv_route_details);
            tvCheckInOutTime = (TextView) v.findViewById(R.id.tv_checkin_out_time);
            tvScheduleDateState = (TextView) v.findViewById(R.id.tv_schedule_date_state);
            bookingdetailsScheduleVisit = (CardView) v.findViewById(R.id.row_bookingdetails_schedulevisit);
            llAnswerQuestions = (LinearLayout) v.findViewById(R.id.ll_answer_questions);
            llAnswerQuestionsView = (LinearLayout) v.findViewById(R.id.ll_answer_questions_view);
            llAnswerQuestionsOthers = (LinearLayout) v.findViewById(R.id.ll_answer_questions_others);
            txtOthersValue = (TextView) v.findViewById(R.id.txt_others_value);
            ll_product_details = (LinearLayout) v.findViewById(R.id.ll_product_details);
            tv_on_site_client_name = (TextView) v.findViewById(R.id.tv_on_site_client_name);
            tvServiceName = (TextView) v.findViewById(R.id.tv_service_name);
            tv_time_at_customer = (TextView) v.findViewById(R.id.tv_time_at_customer);
            ll_local_time_for_customer = (LinearLayout) v.findViewById(R.id.ll_local_time_for_customer);
            rl_visits = (ViewGroup) v.findViewById(R.id.rl_visits);
        }
    }

    /**
     * The footer holds only the add/schedule text, whose label, colour and click are set in
     * onBindViewHolder.
     */
    private class BookingDetailsScheduleVisitFooterHolder extends RecyclerView.ViewHolder {
        private TextView addScheduleVisit;

        private BookingDetailsScheduleVisitFooterHolder(View v) {
            super(v);
            addScheduleVisit = (TextView) v.findViewById(R.id.add_schedule_visit);
        }
    }

    /**
     * Builds the reject question and answer rows and the free comment for a visit. It shows
     * llAnswerQuestionsView when either kind of data exists, and hides that view when there are no
     * answers and no comment.
     */
    private void setAnswerRejectView(BookingMultipleDays bookingMultipleDays, BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder) {

        // The holder may be recycled from another visit, so the grouping state from the previous
        // bind must be cleared before regrouping.
        bookingDetailsScheduleVisitHolder.optionAnswer.clear();
        bookingDetailsScheduleVisitHolder.indexList.clear();

        // Removes the previous bind's question rows so that they do not pile up under the new
        // ones.
        if (bookingDetailsScheduleVisitHolder.llAnswerQuestions.getChildCount() != 0)
            bookingDetailsScheduleVisitHolder.llAnswerQuestions.removeAllViews();

        // Add Question Answer

        // Check Base or Weekly Visit
        List<RejectedVisitAnswers> rejectedVisitAnswers;
        // Base visits read answers by booking id; other visits read them by their own date id. The
        // comments below use the same split.
        if (bookingMultipleDays.is_base()) {
            rejectedVisitAnswers = RejectedVisitAnswers.getAllRejectedAnswersBase(booking.getId());
        } else {
            rejectedVisitAnswers = RejectedVisitAnswers.getAllRejectedAnswersByDateID(bookingMultipleDays.getId());
        }

        if (rejectedVisitAnswers != null && rejectedVisitAnswers.size() != 0) {

            bookingDetailsScheduleVisitHolder.llAnswerQuestionsView.setVisibility(View.VISIBLE);

            // group multiple-choice answers by question; the first answer of each question stays in the list as its row
            for (int i = 0; i < rejectedVisitAnswers.size(); i++) {
                RejectedVisitAnswers rejectedVisitAnswers1 = rejectedVisitAnswers.get(i);
                RejectQuestions.RejectQuestionsType rejectedQuestionsTypeByQuestionsID = RejectQuestions.getRejectedQuestionsTypeByQuestionsID(rejectedVisitAnswers1.getQuestion_id());
                if (rejectedQuestionsTypeByQuestionsID != null) {
                    switch (rejectedQuestionsTypeByQuestionsID) {
                        case multiple:
                            // Example: answers A1 and A2 for multiple-choice question 5, and A3
                            // for text question 7. A1 finds no list, so a new [A1] is put. A2
                            // finds [A1], is added to indexList, and the list becomes [A1, A2]. A3
                            // falls to default and is left alone.
                            List<RejectedVisitAnswers> answers = bookingDetailsScheduleVisitHolder.optionAnswer.get(rejectedVisitAnswers1.getQuestion_id());
                            if (answers == null) {
                                answers = new ArrayList<RejectedVisitAnswers>();
                            } else
                                bookingDetailsScheduleVisitHolder.indexList.add(rejectedVisitAnswers1);

                            answers.add(rejectedVisitAnswers1);

                            bookingDetailsScheduleVisitHolder.optionAnswer.put(rejectedVisitAnswers1.getQuestion_id(), answers);
                            break;
                        default:
                            break;
                    }
                }
            }

            // Continuing the example, removing indexList drops A2, leaving rows for A1 and A3.
            // A1's row then draws both A1 and A2 from optionAnswer.
            rejectedVisitAnswers.removeAll(bookingDetailsScheduleVisitHolder.indexList);
            for (RejectedVisitAnswers reAns : rejectedVisitAnswers) {
                // Each remaining answer gets one question row. The question text comes from a
                // lookup by question id.
                View viewRejectReason = View.inflate(MainApplication.sLastActivity, R.layout.row_answer_question, null);
                bookingDetailsScheduleVisitHolder.llAnswer = (LinearLayout) viewRejectReason.findViewById(R.id.llAnswerAnswer);
                bookingDetailsScheduleVisitHolder.txtRejectQuestion = (TextView) viewRejectReason.findViewById(R.id.txtRejectQuestion);
                String questionName = RejectQuestions.getListRejectedQuestionsByQuestionsID(reAns.getQuestion_id());
                bookingDetailsScheduleVisitHolder.txtRejectQuestion.setText(questionName);

                RejectQuestions.RejectQuestionsType rejectedQuestionsTypeByQuestionsID = RejectQuestions.getRejectedQuestionsTypeByQuestionsID(reAns.getQuestion_id());
                // Answers whose question type lookup returns null add no row at all. Known types
                // other than text and multiple add the question with no answer lines.
                if (rejectedQuestionsTypeByQuestionsID != null) {
                    switch (rejectedQuestionsTypeByQuestionsID) {
                        case text: {
                            // A text question shows its single decoded answer, and the "others"
                            // area is hidden.
                            View vewAnswer = View.inflate(MainApplication.getContext(), R.layout.row_answer_answers, null);
                            LinearLayout llAnswersOthers = vewAnswer.findViewById(R.id.ll_answer_questions_others);

                            bookingDetailsScheduleVisitHolder.txtAnswers = (TextView) vewAnswer.findViewById(R.id.txtAnsweAnswers);
                            bookingDetailsScheduleVisitHolder.txtAnswers.setText(Utils.decodeRequestObjects(reAns.getAnswers()));
                            bookingDetailsScheduleVisitHolder.llAnswer.addView(vewAnswer);
                            llAnswersOthers.setVisibility(View.GONE);

                            break;
                        }
                        case multiple:

                            // This list is never null here. The grouping loop put a list for every
                            // multiple-choice question id that appears, and the row's own answer
                            // is always the first entry in it.
                            List<RejectedVisitAnswers> groupAnswers = bookingDetailsScheduleVisitHolder.optionAnswer.get(reAns.getQuestion_id());
                            for (RejectedVisitAnswers rejectedVisitAnswers2 : groupAnswers) {
                                View vewAnswer = View.inflate(MainApplication.getContext(), R.layout.row_answer_answers, null);
                                LinearLayout llAnswersOthers = vewAnswer.findViewById(R.id.ll_answer_questions_others);
                                TextView txtOthersValue = vewAnswer.findViewById(R.id.txt_others_value);
                                bookingDetailsScheduleVisitHolder.txtAnswers = (TextView) vewAnswer.findViewById(R.id.txtAnsweAnswers);

                                // The option id is looked up as a string. Both branches show the
                                // option name and the optional "others" text. Only when the name
                                // is null or equals "other" after trim and lower-casing is the
                                // others text decoded before display.
                                String optionsName = RejectedOptions.getListRejectedOptionsByOptionsID("" + rejectedVisitAnswers2.getAnswers());
                                if (optionsName != null && !optionsName.toLowerCase().trim().equalsIgnoreCase("other")) {
                                    bookingDetailsScheduleVisitHolder.txtAnswers.setText(optionsName);
                                    bookingDetailsScheduleVisitHolder.llAnswer.addView(vewAnswer);
                                    if ((rejectedVisitAnswers2.getOthers() != null) && !(rejectedVisitAnswers2.getOthers().trim().equalsIgnoreCase(""))) {
                                        llAnswersOthers.setVisibility(View.VISIBLE);
                                        txtOthersValue.setText(rejectedVisitAnswers2.getOthers());
                                    } else {
                                        llAnswersOthers.setVisibility(View.GONE);
                                    }
                                } else {
                                    bookingDetailsScheduleVisitHolder.txtAnswers.setText(optionsName);
                                    bookingDetailsScheduleVisitHolder.llAnswer.addView(vewAnswer);
                                    if ((rejectedVisitAnswers2.getOthers() != null) && !(rejectedVisitAnswers2.getOthers().trim().equalsIgnoreCase(""))) {
                                        llAnswersOthers.setVisibility(View.VISIBLE);
                                        txtOthersValue.setText(Utils.decodeRequestObjects(rejectedVisitAnswers2.getOthers()));
                                    } else {
                                        llAnswersOthers.setVisibility(View.GONE);
                                    }
                                }
                            }

                            break;
                        default:
                            break;
                    }
                    // The question row is attached only when its question type is known, after all
                    // its answer lines have been added.
                    bookingDetailsScheduleVisitHolder.llAnswerQuestions.addView(viewRejectReason);
                }
            }
        } else {
            bookingDetailsScheduleVisitHolder.llAnswerQuestionsView.setVisibility(View.GONE);
        }


        // Base visits look up comments by booking id alone; other visits add their own id.
        List<RejectedVisitComments> rejectedVisitComments;
        if (bookingMultipleDays.is_base()) {
            rejectedVisitComments = RejectedVisitComments.getRejectedCommentByBookingID(booking.getId());
        } else {
            rejectedVisitComments = RejectedVisitComments.getRejectedCommentByBookingID(booking.getId(), bookingMultipleDays.getId());
        }

        // Only the first comment in the list is shown. When it is non-blank it also forces
        // llAnswerQuestionsView visible, even if there were no answers.
        if (rejectedVisitComments != null && !rejectedVisitComments.isEmpty() && !rejectedVisitComments.get(0).getComment().trim().equalsIgnoreCase("")) {
            bookingDetailsScheduleVisitHolder.txtOthersValue.setText(rejectedVisitComments.get(0).getComment());
            bookingDetailsScheduleVisitHolder.llAnswerQuestionsView.setVisibility(View.VISIBLE);
            bookingDetailsScheduleVisitHolder.llAnswerQuestionsOthers.setVisibility(View.VISIBLE);
        } else {
            bookingDetailsScheduleVisitHolder.llAnswerQuestionsOthers.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a non-cancelable dialog asking what happened on a visit whose end time has passed. It
     * shows one of three button sets, chosen from the visit's scheduled job status and the
     * booking's address and business type.
     */
    private void updateNeeded(final Booking booking, final BookingMultipleDays bookingMultipleDays) {


        // Nothing happens when there is no logged-in user or when the user's today-process flag is
        // off.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isActivate_today_process()) {
            try {


                // The dialog cannot be cancelled by touch or back, so it closes only through the
                // dismiss calls in the button handlers and callbacks.
                final Dialog dialog = new Dialog(MainApplication.sLastActivity);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);

                if (dialog.getWindow() != null) {
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                }
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.update_needed_layout);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final TextView tvBookingStartDate = dialog.findViewById(R.id.booking_start_date);
                TextView tvBookingStartTime = dialog.findViewById(R.id.booking_start_time);
                TextView tvYes = dialog.findViewById(R.id.tv_yes);
                TextView tvNo = dialog.findViewById(R.id.tv_no);
                ProgressBar progressBar = dialog.findViewById(R.id.pb_no);
                ViewGroup ll_before_visit_started = dialog.findViewById(R.id.ll_before_visit_started);
                ViewGroup ll_after_visit_started = dialog.findViewById(R.id.ll_after_visit_started);
                TextView completed_my_work_for_this = dialog.findViewById(R.id.completed_my_work_for_this);
                TextView still_need_more_time = dialog.findViewById(R.id.yes_still_need_more_time);
                TextView tv_msg = dialog.findViewById(R.id.tv_msg);

                // Both sections start hidden; exactly one of the branches below makes its own
                // section visible.
                ll_after_visit_started.setVisibility(View.GONE);
                ll_before_visit_started.setVisibility(View.GONE);

                String dateStartEndTimeUpdate;
                dateStartEndTimeUpdate = Utils.getTimeFormat().format(bookingMultipleDays.getDateStart());
                dateStartEndTimeUpdate += " - " + Utils.getTimeFormat().format(bookingMultipleDays.getDateEnd());
                // The 12-hour markers are lower-cased, so "9:00 AM - 10:30 AM" becomes "9:00 am -
                // 10:30 am".
                dateStartEndTimeUpdate = dateStartEndTimeUpdate.replace("AM", "am").replace("PM", "pm");

                tvBookingStartDate.setText(Utils.getDateFormat(true).format(bookingMultipleDays.getDateStart()));
                tvBookingStartTime.setText(dateStartEndTimeUpdate);

                try {
                    // Colour lookup failures are printed and ignored, leaving the default button
                    // colours.
                    @ColorInt int colorByStatus = AllowedBookingStatus.getColorByStatus(booking.getStatus());
                    tvYes.setTextColor(colorByStatus);
                    completed_my_work_for_this.setTextColor(colorByStatus);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Job status 4 shows the after-started section, with "need more time" and
                // "completed my work" actions, under the still_in_job message.
                if (bookingMultipleDays.getScheduled_visit_job_status() == 4) {
                    tv_msg.setText(MainApplication.sLastActivity.getString(R.string.still_in_job));
                    ll_after_visit_started.setVisibility(View.VISIBLE);
                    ll_before_visit_started.setVisibility(View.GONE);
                    still_need_more_time.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {

                                // The extension dialog gets the booking and visit ids, the start
                                // and end formatted with Utils.sdfDateTime12hours, and the base
                                // flag.
                                NeedMoreTimeDialog needMoreTimeDialog = NeedMoreTimeDialog.getInstance(booking.getId(), bookingMultipleDays.getId(), Utils.sdfDateTime12hours.format(bookingMultipleDays.getDateStart()), Utils.sdfDateTime12hours.format(bookingMultipleDays.getDateEnd()), bookingMultipleDays.is_base(), new GeneralCallback() {
                                    @Override
                                    public void onSuccess() {

                                    }


                                    @Override
                                    public void onFailed() {

                                    }

                                    // Only this callback acts: it closes the update dialog and
                                    // refreshes the host screen when the host is
                                    // BookingDetailesActivityNew. The other two callbacks leave
                                    // the update dialog open.
                                    @Override
                                    public void onSuccess(int i) {
                                        dialog.dismiss();
                                        if (bookingDetailesActivityNew != null)
                                            bookingDetailesActivityNew.refreshBookingDetails();
                                    }


                                });
                                needMoreTimeDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), MainApplication.sLastActivity.getResources().getString(R.string.extend_end_time));

                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                        }
                    });
                    completed_my_work_for_this.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (bookingMultipleDays != null) {

                                    List<BookingStatus> bookingStatuses = null;
                                    // Loads the booking's stored statuses for the invoice
                                    // conversion from the current status.
                                    bookingStatuses = BookingStatus.getBookingStatusByName(Booking.ConvertStatus.invoice, booking.getStatus(), booking.getId());

                                    // Offline with no stored statuses shows an offline message.
                                    // Otherwise the finish-job dialog opens, whether online or
                                    // offline with stored statuses.
                                    if (!MainApplication.isConnected && (bookingStatuses == null || bookingStatuses.isEmpty())) {
                                        MsgWrapper.MsgInternetIsOfflineBookingStatus(MainApplication.sLastActivity);
                                    } else {

                                        try {

                                            FinishJobStatusBookingDetailsDialog.getInstance(booking, bookingMultipleDays, false, false).show(MainApplication.sLastActivity.getSupportFragmentManager(), "FinishJobStatusDialog");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }


                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            // The update dialog closes after the click in every case, including
                            // the offline message and caught exceptions.
                            dialog.dismiss();
                        }
                    });
                } else if (bookingMultipleDays.getScheduled_visit_job_status() != 3 && booking.getBusiness_address() == 0 && booking.getBusiness_type() != Booking.BusinessType.virtual) {
                    // This branch runs when the job status is not 3, business_address is 0 and the
                    // booking is not virtual. It shows the before-started section with the
                    // layout's own texts.
                    ll_after_visit_started.setVisibility(View.GONE);
                    ll_before_visit_started.setVisibility(View.VISIBLE);
                    tvYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Starts the job screen with force_finish set and request code 1.
                                // The result goes to whatever activity sLastActivity is.
                                Intent intent = new Intent(MainApplication.sLastActivity, StartJobBookingDetailsActivity.class);
                                intent.putExtra("booking_id", booking.getId());
                                intent.putExtra("booking_multi_id", bookingMultipleDays.getId());
                                intent.putExtra("is_base", bookingMultipleDays.is_base());
                                intent.putExtra("force_finish", true);
                                MainApplication.sLastActivity.startActivityForResult(intent, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }


                            dialog.dismiss();
                        }
                    });
                    tvNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // "No" first asks for confirmation that the visit was missed. Only
                            // "yes" in that confirmation opens the not-attending dialog.
                            new AlertDialog.Builder(MainApplication.sLastActivity)
                                    .setMessage(MainApplication.sLastActivity.getString(R.string.confirm_missed))
                                    .setPositiveButton(MainApplication.sLastActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            try {

                                                // The not-attending dialog gets the visit and a
                                                // callback. Only onSuccess(int) acts; the other two
                                                // callbacks leave the update dialog open.
                                                TodayProcessNotAttendingDialog todayProcessNotAttendingDialog = TodayProcessNotAttendingDialog.getInstance(MainApplication.sLastActivity, bookingMultipleDays, new GeneralCallback() {
                                                    @Override
                                                    public void onSuccess() {

                                                    }

                                                    @Override
                                                    public void onFailed() {

                                                    }

                                                    @Override
                                                    public void onSuccess(int i) {
                                                        // The host activity records the missed visit when it
                                                        // is BookingDetailesActivityNew. Otherwise only the
                                                        // alarm and notification for the id returned by the
                                                        // callback are stopped.
                                                        if (bookingDetailesActivityNew != null)
                                                            bookingDetailesActivityNew.missedVisit(i);
                                                        else
                                                            StartJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), i);
                                                        dialog.dismiss();
                                                    }


                                                });
                                                todayProcessNotAttendingDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "TodayProcessNotAttendingDialog");

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }

                                    })
                                    .setNegativeButton(MainApplication.sLastActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
                                        // This dismisses only the confirmation; the update dialog
                                        // stays open.
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    });
                } else {
                    // The remaining case covers job status 3, a non-zero business_address, or a
                    // virtual booking. It reuses the before-started section with the texts changed
                    // to "was the job started" and "unable to start".
                    ll_after_visit_started.setVisibility(View.GONE);
                    ll_before_visit_started.setVisibility(View.VISIBLE);
                    tv_msg.setText(MainApplication.sLastActivity.getString(R.string.was_job_started));
                    tvYes.setText(MainApplication.sLastActivity.getString(R.string.yes_started));
                    tvNo.setText(MainApplication.sLastActivity.getString(R.string.unable_start_job));
                    tvNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Log.i("tv_unable_to_start", "tv_unable_to_start");
                                try {
                                    // The unable-to-start dialog gets the booking, the visit and a
                                    // callback. Only onSuccess(int) acts, by reporting a failed
                                    // visit or stopping the alarm, then closing the update dialog.
                                    UnableToStartJobDialog unableToStartJobDialog = UnableToStartJobDialog.getInstance(booking, bookingMultipleDays, new GeneralCallback() {
                                        @Override
                                        public void onSuccess() {

                                        }

                                        @Override
                                        public void onFailed() {

                                        }

                                        @Override
                                        public void onSuccess(int i) {
                                            if (bookingDetailesActivityNew != null)
                                                bookingDetailesActivityNew.failedVisit(i);
                                            else
                                                StartJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), i);
                                            dialog.dismiss();
                                        }


                                    });
                                    unableToStartJobDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), MainApplication.sLastActivity.getResources().getString(R.string.unable_start_job));

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    });
                    // "Yes, started" launches the same job screen with the same extras as in the
                    // previous branch.
                    tvYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(MainApplication.sLastActivity, StartJobBookingDetailsActivity.class);
                                intent.putExtra("booking_id", booking.getId());
                                intent.putExtra("booking_multi_id", bookingMultipleDays.getId());
                                intent.putExtra("is_base", bookingMultipleDays.is_base());
                                intent.putExtra("force_finish", true);
                                MainApplication.sLastActivity.startActivityForResult(intent, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }


                            dialog.dismiss();
                        }
                    });

                }

                // Shown only after every listener is set; any exception before this point skips
                // the dialog and is recorded.
                dialog.show();

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the date/time dialog for the visit at pos, passing its id, its base flag and the
     * booking id. Any exception, including an out-of-range pos, is printed and nothing is shown.
     */
    private void scheduleBookingAction(int pos) {
        try {
            ChangeDateTimeScheduleDetailsDialog changeDateTimeScheduleDetailsDialog = ChangeDateTimeScheduleDetailsDialog.newInstance(bookingMultipleDaysList.get(pos).getId(), bookingMultipleDaysList.get(pos).is_base(), booking.getId());
            changeDateTimeScheduleDetailsDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "change_date_time");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Every visit row click passes through here. A visit belonging to another contractor is
     * refused, a booking that needs its status updated first is sent to the update-required
     * dialog, and otherwise the flags choose between updateNeeded and the edit/decline dialog.
     */
    private void showActionDialogOnVisitClicked(int position, boolean isNeededUpdate, boolean isUpcoming) {
        // The logged-in user's id must equal the visit's contractor id; a missing login user also
        // gets the edit-denied dialog.
        if (MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getUser_id() != bookingMultipleDaysList.get(position).getContractor_id()) {
            MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.edit_denied), MainApplication.sLastActivity.getString(R.string.edit_denied_visit_other_contractor));
        } else {
            // Same awaiting-update rule as the footer: the status matches awaiting_update and no
            // visit for today needs action.
            if (this.booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_awaiting_update)) && BookingMultipleDays.getTodayDatesWithAction(booking.getId()).isEmpty()) {
                MsgWrapper.updateRequiredDialog(new UpdateAction() {
                    @Override
                    public void onUpdate(DialogInterface dialog) {
                        dialog.dismiss();
                        try {
                            if (null != MainApplication.sLastActivity) {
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
                try {
                    // Only rows in the needs-update state pass isNeededUpdate = true. Every other
                    // state opens EditDeclineScheduleDialog, which receives isUpcoming.
                    if (isNeededUpdate) {
                        updateNeeded(booking, bookingMultipleDaysList.get(position));
                    } else {
                        EditDeclineScheduleDialog.newInstance(bookingMultipleDaysList.get(position), booking, activity, isUpcoming).show(MainApplication.sLastActivity.getSupportFragmentManager(), "edit_decline");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

    }
}
