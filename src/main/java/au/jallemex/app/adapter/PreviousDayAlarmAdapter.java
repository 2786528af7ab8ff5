/*
 * Shows booking days in a ViewPager, one card per BookingMultipleDays entry, and lets the field
 * worker confirm or decline attendance for each day. instantiateItem inflates and fills a page,
 * then setAcceptAction and setBookingAction attach click handlers that capture that page's
 * position and views. Confirming calls RequestWrapper.confirmAttendance on a background thread.
 * The result is posted to the UI thread of MainApplication.sLastActivity, which updates the
 * buttons and labels and, on success, stores the visit as confirmed. Declining opens
 * CancellationPolicyDialog, and its callback updates the same views. Each of these actions first
 * checks MainApplication.isConnected and shows an offline message instead when it is false.
 */
package au.jallemex.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.dialog.dashboard.CancellationPolicyDialog;
import au.jallemex.app.interfaces.AlarmCallback;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PreviousDayAlarmAdapter extends PagerAdapter {
    private Activity activity;
    private List<BookingMultipleDays> tomorrowAndFutureBookings;
    /**
     * These flags belong to the adapter, so all pages share them. is_attendant_enable is cleared
     * after a failed confirmation. is_not_attendant_enable decides whether that failure also
     * disables the decline button.
     */
    private boolean is_not_attendant_enable = true;
    private boolean is_attendant_enable = true;
    public static Timer timer;
    public static TimerTask task;

    /**
     * A null activity falls back to MainApplication.sLastActivity. The list is kept by reference,
     * so later changes to it affect getCount and the lookups by position.
     */
    public PreviousDayAlarmAdapter(ContractorDashBoardNew activity, List<BookingMultipleDays> todaysBookings) {
        this.activity = activity;
        this.tomorrowAndFutureBookings = todaysBookings;
        if (activity == null)
            this.activity = MainApplication.sLastActivity;
    }

    @Override
    public int getCount() {
        // The list must not be null, because its size is read directly.
        return tomorrowAndFutureBookings.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page is keyed by its own root view, because instantiateItem returns the view it added.
        // View does not override equals, so this is an identity check.
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is cast to LinearLayout, so the layout's root must be one or this throws
        // ClassCastException.
        container.removeView((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The container is passed as parent so that the root's layout params resolve. attachToRoot
        // is false because addView at the end of this method attaches the page.
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        if (layoutInflater != null) {
            view = layoutInflater.inflate(R.layout.row_previous_day_job_alarm, container, false);
        } else {
            // This fallback passes no parent, so the row is attached only by the later addView.
            view = (View.inflate(MainApplication.getContext(), R.layout.row_previous_day_job_alarm, null));
        }
        // The page binds the entry at its own position. The listeners set up below capture this
        // position and these views, not copies of the data.
        final BookingMultipleDays selectedBookingDashboard = tomorrowAndFutureBookings.get(position);
        LinearLayout desc = (LinearLayout) view.findViewById(R.id.row_dashboard_cvBookingDetails);
        final TextView tvStatus = (TextView) view.findViewById(R.id.tv_status);
        TextView tvStartDate = (TextView) view.findViewById(R.id.tv_start_date);
        TextView tvVisit = (TextView) view.findViewById(R.id.tv_visit);
        TextView tvEndDate = (TextView) view.findViewById(R.id.tv_end_date);
        final TextView tvbookingNum = (TextView) view.findViewById(R.id.tv_booking_num);
        TextView tvAddress = (TextView) view.findViewById(R.id.tv_address);
        TextView tvDistance = (TextView) view.findViewById(R.id.tv_distance);
        TextView tvPrice = (TextView) view.findViewById(R.id.tv_price);
        ViewGroup llPrice = (ViewGroup) view.findViewById(R.id.ll_price);
        final TextView tvAttending = (TextView) view.findViewById(R.id.tv_attending);
        final TextView tvNotAttending = (TextView) view.findViewById(R.id.tv_not_attending);
        final TextView tvBookingsAttending = (TextView) view.findViewById(R.id.tv_bookings_attending);
        final TextView tvBookingsNotAttending = (TextView) view.findViewById(R.id.tv_bookings_not_attending);
        View viewSide = view.findViewById(R.id.view_side);
        ViewGroup llPbAttending = (ViewGroup) view.findViewById(R.id.ll_pb_attending);
        final TextView tvServices = (TextView) view.findViewById(R.id.tv_services);
        final TextView tvShowMore = (TextView) view.findViewById(R.id.tv_show_more);
        View viewBookingSeparator = view.findViewById(R.id.row_bottom_bar_booking_list_vSeparator);
        LinearLayout llSlideUp = (LinearLayout) view.findViewById(R.id.ll_slide_up);
        TextView tvSlideUpDate = (TextView) view.findViewById(R.id.tv_list_service);
        TextView tvPriceSymbol = (TextView) view.findViewById(R.id.tv_price_symbol);
        ViewGroup llAddress = (ViewGroup) view.findViewById(R.id.ll_address);
        ViewGroup llDistance = (ViewGroup) view.findViewById(R.id.ll_distance);
        ViewGroup llPoints = (ViewGroup) view.findViewById(R.id.ll_points);

        // The currency symbol sits in its own view next to the price number.
        tvPriceSymbol.setText(Utils.setCurrency());

        // setPadding chooses horizontal padding from where this page sits among all pages.
        setPadding(position, desc);

        // The slide-up panel gets the full numbered service list but starts hidden. The card
        // itself shows only the first service.
        setSlideUPDate(selectedBookingDashboard, tvSlideUpDate);
        llSlideUp.setVisibility(View.GONE);
        // The raw status is kept here because it is reused for the colour lookup further down.
        String status = selectedBookingDashboard.getBooking().getStatus();

        Utils.setAddress(selectedBookingDashboard.getBooking(), llAddress, tvAddress, false);

        tvStatus.setText(Utils.capitalizeEachWord(status));

        // Commercial customers show the business name, and everyone else shows first and last
        // name. A booking with no customer leaves the name unset.
        if (selectedBookingDashboard.getBooking().getCustomer() != null && selectedBookingDashboard.getBooking().getCustomer().getCustomer_type() != null && selectedBookingDashboard.getBooking().getCustomer().getCustomer_type().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.commercial)))
            tvbookingNum.setText(selectedBookingDashboard.getBooking().getCustomer().getBusiness_name());
        else if (selectedBookingDashboard.getBooking().getCustomer() != null)
            tvbookingNum.setText(selectedBookingDashboard.getBooking().getCustomer().getFirst_name1() + " " + selectedBookingDashboard.getBooking().getCustomer().getLast_name1());

        // The price row appears only when a user is logged in and that user may see billing info.
        // Otherwise the row is hidden.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
            llPrice.setVisibility(View.VISIBLE);
            tvPrice.setText(Utils.precision.format(selectedBookingDashboard.getBooking().getQoute()));
        } else
            llPrice.setVisibility(View.GONE);
        try {
            // A null status, or one equal to the to-schedule string (ignoring case), means the day
            // has no time slot yet. In that case the times, the points row and the visit count are
            // all hidden.
            if (selectedBookingDashboard.getBooking().getStatus() == null || selectedBookingDashboard.getBooking().getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_statustabs_to_schedule))) {
                tvStartDate.setVisibility(View.GONE);
                tvEndDate.setVisibility(View.GONE);
                llPoints.setVisibility(View.GONE);
                tvVisit.setVisibility(View.GONE);
            } else {
                tvStartDate.setVisibility(View.VISIBLE);
                tvEndDate.setVisibility(View.VISIBLE);
                llPoints.setVisibility(View.VISIBLE);

                // The AM and PM markers are lower-cased after formatting, so for example 09:30 AM
                // becomes 09:30 am. Formats without these markers pass through unchanged.
                tvStartDate.setText(Utils.getTimeFormat().format(selectedBookingDashboard.getDateStart()).replace("AM", "am").replace("PM", "pm"));
                tvEndDate.setText(Utils.getTimeFormat().format(selectedBookingDashboard.getDateEnd()).replace("AM", "am").replace("PM", "pm"));

                Utils.setSpan(tvStartDate, tvEndDate);
                int visit = selectedBookingDashboard.getCountVisit();
                // The visit-count badge is shown only when the booking has at least one entry in
                // its multiple-days list. Its text is built from this day's visit count and
                // rendered as HTML.
                if (selectedBookingDashboard.getBooking().getBookingMultipleDays().size() > 0) {
                    tvVisit.setText(Utils.fromHtml(Utils.getCountVisit(visit)));
                    tvVisit.setVisibility(View.VISIBLE);
                } else
                    tvVisit.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any exception in this block is only printed, and the views keep whatever visibility
            // and text were set before it.
            e.printStackTrace();
        }

        // Virtual bookings have no travel distance, so their distance row is hidden. Every other
        // type shows the booking distance followed by the distance unit.
        if (selectedBookingDashboard.getBooking().getBusiness_type() != null && selectedBookingDashboard.getBooking().getBusiness_type() == Booking.BusinessType.virtual)
            llDistance.setVisibility(View.GONE);
        else {
            llDistance.setVisibility(View.VISIBLE);
            tvDistance.setText(Utils.precision.format(selectedBookingDashboard.getBooking().getBooking_distance()) + Utils.getDistanceUnit());
        }
        try {

            // The status colour tints the side bar, the status text, the visit badge and the
            // show-more link. SRC_ATOP keeps each drawable's shape and replaces its colour. If one
            // step fails, for example because a view has no background, the remaining tints are
            // skipped and the error is only printed.
            int color = AllowedBookingStatus.getColorByStatus(status);
            viewSide.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            tvStatus.setTextColor(color);
            tvVisit.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            tvShowMore.setTextColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // i counts services so that only the first one is written. A null service list writes none.
        int i = 1;
        // This stays empty when the booking has no services, and the services view then shows
        // blank text.
        String service_names = "";

        // Only the first service is shown on the card; the rest are behind "show more"
        if (selectedBookingDashboard.getBooking().getBookingService() != null)
        for (BookingService service : selectedBookingDashboard.getBooking().getBookingService()) {
            if (i == 1) {
                service_names = service_names.concat(i + ". " + service.getService_name());
            }
            i++;
        }

        // Show-more appears only when there are two or more services. For example, with three
        // services the card shows "1. " and the first name, while the slide-up panel holds all
        // three.
        if (selectedBookingDashboard.getBooking().getBookingService() != null && selectedBookingDashboard.getBooking().getBookingService().size() > 1)
            tvShowMore.setVisibility(View.VISIBLE);
        else
            tvShowMore.setVisibility(View.GONE);
        tvServices.setText(service_names);
        // WrappedContentStyle is applied after the text is set so the style sees the final
        // content.
        Utils.WrappedContentStyle(tvServices);
        // Both attendance buttons are wired with this page's position and views, so the request
        // handlers can update exactly this card.
        setAcceptAction(position, tvAttending, tvNotAttending, tvBookingsAttending, tvBookingsNotAttending, llPbAttending);
        setBookingAction(selectedBookingDashboard, view, tvShowMore, viewBookingSeparator, llSlideUp);
        // PagerAdapter does not attach pages itself, so the page must be added to the container
        // here before it is returned as its own key.
        container.addView(view);
        return view;
    }

    /**
     * Tapping anywhere on the page opens the booking details screen and passes the booking's id as
     * bookingID. The intent is built from the tapped view's context but started from
     * sLastActivity.
     */
    private void setBookingAction(final BookingMultipleDays selectedBookingDashboard, final View view, final TextView tvShowMore, final View viewBookingSeparator, final LinearLayout llSlideUp) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent p_intent = new Intent(v.getContext(), BookingDetailesActivityNew.class);
                p_intent.putExtra("bookingID", selectedBookingDashboard.getBooking().getId());
                MainApplication.sLastActivity.startActivity(p_intent);
            }
        });
    }


    /**
     * Confirms attendance for the day at position. While the request runs, the attending button is
     * swapped for the spinner and decline is disabled, so decline cannot be tapped mid-request.
     */
    private void sendAttendantBooking(final View anchor, final int position, final TextView tv_attending, final TextView tv_not_attending, final TextView tv_bookings_attending, final TextView tv_bookings_not_attending, final ViewGroup ll_pb_attending) {
        if (MainApplication.isConnected) {
            tv_attending.setVisibility(View.GONE);
            ll_pb_attending.setVisibility(View.VISIBLE);
            tv_not_attending.setEnabled(false);
            // The network call runs on a new thread because Android rejects network I/O on the
            // main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int sheduleID = 0;
                    // 1 for the base booking day, 0 for an extra scheduled day
                    int isBase = 0;
                    // A base day is sent with schedule id 0 and isBase 1. An extra scheduled day
                    // is sent with its own id and isBase 0.
                    if (tomorrowAndFutureBookings.get(position).is_base())
                        isBase = 1;
                    else
                        sheduleID = tomorrowAndFutureBookings.get(position).getId();

                    // The booking id always comes from the parent Booking, even for an extra
                    // scheduled day.
                    final MsgResponse attendanceResponse = RequestWrapper.confirmAttendance(tomorrowAndFutureBookings.get(position).getBooking().getId(), sheduleID, isBase);
                    Log.i("response ", "response = " + attendanceResponse);
                    // The result is posted back through sLastActivity's UI thread because views
                    // may only be changed on the main thread.
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null response, or one with no type, counts as a failed request and
                            // goes to the retry branch below.
                            if (attendanceResponse != null && attendanceResponse.getType() != null) {
                                switch (attendanceResponse.getType()) {
                                    case success:
                                        try {
                                            tv_attending.setVisibility(View.VISIBLE);
                                            ll_pb_attending.setVisibility(View.GONE);
                                            tv_not_attending.setEnabled(true);
                                            tv_bookings_attending.setVisibility(View.VISIBLE);
                                            tv_bookings_not_attending.setVisibility(View.GONE);
                                            // The success message comes from the server response
                                            // and is anchored to the attending button.
                                            Snackbar snackbar = Snackbar.make(tv_attending, attendanceResponse.getMsg(), Snackbar.LENGTH_LONG);
                                            snackbar.setAction(R.string.dismiss, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                }
                                            });
                                            snackbar.setActionTextColor(ContextCompat.getColor(MainApplication.sContext, R.color.colorPrimary));
                                            snackbar.show();
                                            // After a success, both buttons stay disabled, so the
                                            // visit cannot be confirmed or declined again from
                                            // this page.
                                            tv_not_attending.setEnabled(false);
                                            tv_attending.setEnabled(false);
                                            BookingMultipleDays bookingMultipleDays = tomorrowAndFutureBookings.get(position);
                                            // The confirmed flag is set on the same list entry and
                                            // written to local storage through createOrupdateDate,
                                            // so it lasts beyond this view.
                                            bookingMultipleDays.setVisit_confirmed(true);
                                            BookingMultipleDays.createOrupdateDate(bookingMultipleDays);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    // On error, not-attending is disabled only if it was already
                                    // marked unavailable. The spinner is hidden and the attending
                                    // button shown again, disabled.
                                    case error:
                                        try {
                                            tv_attending.setVisibility(View.VISIBLE);
                                            ll_pb_attending.setVisibility(View.GONE);
                                            tv_not_attending.setEnabled(true);
                                            Snackbar snackbar = Snackbar.make(anchor, attendanceResponse.getMsg(), Snackbar.LENGTH_LONG);
                                            snackbar.show();
                                            tv_attending.setEnabled(false);
                                            // This is shared adapter state, so one failed
                                            // confirmation marks attending as disabled for every
                                            // page.
                                            is_attendant_enable = false;
                                            if (!is_not_attendant_enable)
                                                tv_not_attending.setEnabled(false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                }
                            } else try {
                                // The spinner is hidden and decline is enabled again, so the
                                // worker is not left waiting on a request that produced no result.
                                tv_attending.setVisibility(View.VISIBLE);
                                ll_pb_attending.setVisibility(View.GONE);
                                tv_not_attending.setEnabled(true);
                                Snackbar snackbar = Snackbar.make(anchor, MainApplication.sLastActivity.getString(R.string.try_again_later), Snackbar.LENGTH_LONG);
                                snackbar.setAction(R.string.retry, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Retry calls this method again with the same anchor,
                                        // position and views. The connectivity check, spinner and
                                        // disabled state are applied again before the new request.
                                        sendAttendantBooking(anchor, position, tv_attending, tv_not_attending, tv_bookings_attending, tv_bookings_not_attending, ll_pb_attending);
                                    }
                                });
                                snackbar.setActionTextColor(ContextCompat.getColor(MainApplication.sContext, R.color.colorPrimary));
                                snackbar.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }).start();
        } else MsgWrapper.MsgInternetIsOfflineAccept();
    }

    /**
     * Declining makes no request here. CancellationPolicyDialog handles this day and reports back
     * through refresh with a message and a type. The spinner is never shown on this path.
     */
    private void sendNotAttendantBooking(final View anchor, final int position, final TextView tv_attending, final TextView tv_not_attending, final TextView tv_bookings_attending, final TextView tv_bookings_not_attending, ViewGroup ll_pb_attending) {
        if (MainApplication.isConnected) {
            CancellationPolicyDialog dialog = CancellationPolicyDialog.getInstance(tomorrowAndFutureBookings.get(position), new AlarmCallback() {
                @Override
                public void refresh(final String msg, final Utils.MessageType messageType) {
                    // refresh may be called from any thread, so the view changes are sent to the
                    // main thread through runOnUiThread. If the caller is already on that thread,
                    // they run straight away.
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch (messageType) {
                                case success:
                                    try {
                                        // The success text is the app's own job-declined string,
                                        // not the message the dialog passed in.
                                        Snackbar snackbar = Snackbar.make(anchor, MainApplication.sLastActivity.getResources().getString(R.string.job_has_decline), Snackbar.LENGTH_LONG);
                                        snackbar.setAction(R.string.dismiss, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        });
                                        snackbar.setActionTextColor(ContextCompat.getColor(MainApplication.sContext, R.color.colorPrimary));
                                        snackbar.show();
                                        // On success the not-attending label replaces the
                                        // attending one, and both buttons are disabled, so the day
                                        // cannot be confirmed afterwards.
                                        tv_not_attending.setVisibility(View.VISIBLE);
                                        tv_bookings_not_attending.setVisibility(View.VISIBLE);
                                        tv_bookings_attending.setVisibility(View.GONE);
                                        tv_not_attending.setEnabled(false);
                                        tv_attending.setEnabled(false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case error:
                                    try {
                                        // On error only the dialog's message is shown, and both
                                        // buttons keep their current state so the worker can try
                                        // again.
                                        Snackbar snackbar = Snackbar.make(anchor, msg, Snackbar.LENGTH_LONG);
                                        snackbar.show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                        }
                    });
                }
            });
            // The tag lets the fragment manager tell this dialog instance apart from others.
            dialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "CancellationPolicyDialog");
        } else
            MsgWrapper.MsgInternetIsOfflineAccept();
    }

    /**
     * The tapped button becomes the anchor view for any Snackbar shown by the request that
     * follows.
     */
    private void setAcceptAction(final int position, final TextView tv_attending, final TextView tv_not_attending, final TextView tv_bookings_attending, final TextView tv_bookings_not_attending, final ViewGroup ll_pb_attending) {
        tv_not_attending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                sendNotAttendantBooking(v, position, tv_attending, tv_not_attending, tv_bookings_attending, tv_bookings_not_attending, ll_pb_attending);
            }
        });
        tv_attending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                sendAttendantBooking(v, position, tv_attending, tv_not_attending, tv_bookings_attending, tv_bookings_not_attending, ll_pb_attending);
            }
        });
    }

    private void applyDim(float dimAmount) {
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Drawable dim = new ColorDrawable(Color.BLACK);
            dim.setBounds(0, 0, parent.getWidth(), parent.getHeight());
            dim.setAlpha((int) (255 * dimAmount));

            ViewGroupOverlay overlay = parent.getOverlay();
            overlay.add(dim);
        } else {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.dimAmount = 0.3f;
            activity.getWindow().setAttributes(lp);
        }
    }

    private void clearDim() {
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ViewGroupOverlay overlay = parent.getOverlay();
            overlay.clear();
        } else {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.dimAmount = 1.0f;
            activity.getWindow().setAttributes(lp);
        }
    }

    private String getServicesName(BookingMultipleDays selectedBookingDashboard) {
        String service_names = "";
        int i = 1;
        for (BookingService service : selectedBookingDashboard.getBooking().getBookingService()) {
            if (i == 1) {
                service_names = service_names.concat(i + ". " + service.getService_name());
            } else {
                service_names = service_names.concat("\n" + i + ". " + service.getService_name());
            }
            i++;
        }
        return service_names;
    }

    /**
     * Joins the services into a numbered list with one per line. For example, two services give
     * "1. " and the first name, then a line break, then "2. " and the second name. A null list
     * leaves the text empty.
     */
    private void setSlideUPDate(BookingMultipleDays selectedBookingDashboard, TextView tvListService) {
        String service_names = "";
        int i = 1;
        if (selectedBookingDashboard.getBooking().getBookingService() != null)
        for (BookingService service : selectedBookingDashboard.getBooking().getBookingService()) {
            if (i == 1) {
                service_names = service_names.concat(i + ". " + service.getService_name());
            } else {
                service_names = service_names.concat("\n" + i + ". " + service.getService_name());
            }
            i++;
        }
        tvListService.setText(service_names);
        // The style is applied after the text is set so that it works on the final list.
        Utils.WrappedContentStyle(tvListService);
    }

    /**
     * Side pages get a narrow 5dp outer edge and a wide 32dp inner edge, and middle pages get 32dp
     * on both sides. With three pages, page 0 gets left 5dp and right 32dp, page 1 gets 32dp on
     * both sides, and page 2 gets left 32dp and right 5dp. A single page gets 5dp on both sides.
     */
    private void setPadding(int position, LinearLayout desc) {
        final DisplayMetrics displayMetrics = MainApplication.getContext().getResources().getDisplayMetrics();
        // applyDimension turns dp into pixels for the screen density, so at density 2.0 this gives
        // 64px and the next line gives 10px. The int cast truncates any fraction.
        int paddingDpSides = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, displayMetrics);
        int paddingDpMiddle = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
        if (tomorrowAndFutureBookings.size() > 1) {
            if (position == 0)
                desc.setPadding(paddingDpMiddle, 0, paddingDpSides, 0);
            else if (position == tomorrowAndFutureBookings.size() - 1)
                desc.setPadding(paddingDpSides, 0, paddingDpMiddle, 0);
            else
                desc.setPadding(paddingDpSides, 0, paddingDpSides, 0);
        } else
            desc.setPadding(paddingDpMiddle, 0, paddingDpMiddle, 0);
    }
}
