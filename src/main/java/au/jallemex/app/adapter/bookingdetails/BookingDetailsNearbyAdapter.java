/*
 * Turns each BookingDashboard in the list passed to the constructor into one page of a horizontal
 * pager, showing the booking's status, customer, date and times, price or share, distance and
 * first service. instantiateItemObject inflates a row, fills it with the help of setPadding and
 * setSlideUPDate, wires its clicks through setBookingAction and adds the view to the container;
 * destroyItemObject removes that same view again. Tapping a page opens the booking details screen.
 * Tapping "show more" opens a popup listing every service over a dimmed window: applyDim runs just
 * before the popup is shown and clearDim runs from its dismiss listener, so the two stay paired.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.entities.WrappViewPager.ObjectAtPositionPagerAdapter;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BookingDetailsNearbyAdapter extends ObjectAtPositionPagerAdapter {

    public static Timer timer;
    public static TimerTask task;
    private Activity mActivity;
    /**
     * Only the reference is stored, so getCount and setPadding always read the caller's current
     * contents of this list.
     */
    private  List<BookingDashboard> bookingDashboardList;


    public BookingDetailsNearbyAdapter(Activity mActivity, List<BookingDashboard> bookingDashboardList) {
        this.mActivity = mActivity;
        this.bookingDashboardList=bookingDashboardList;

    }

    @Override
    public int getCount() {
        return bookingDashboardList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object returned by instantiateItemObject is the inflated page view itself, so a view
        // matches only when it is that same instance.
        return view.equals(object);
    }

    @Override
    public void destroyItemObject(ViewGroup container, int position,
                                  Object object) {
        // The cast relies on the object being the inflated row, whose root must be a LinearLayout;
        // any other root type throws ClassCastException here.
        container.removeView((LinearLayout) object);
    }



    @Override
    public Object instantiateItemObject(ViewGroup container, int position) {

        // The activity's inflater is preferred; if it is unavailable, the view is inflated from
        // the application context instead.
        LayoutInflater lIFA = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = null;
        if(lIFA!=null){
            // The container is passed only so the root's layout params are resolved against it;
            // attachToRoot is false because addView near the end of this method does the
            // attaching.
            itemView = lIFA.inflate(R.layout.row_nearby_booking_view, container, false);
        }else{
            // This fallback passes no root, so the view is attached only by the later addView.
            itemView = View.inflate(MainApplication.getContext(), R.layout.row_nearby_booking_view, null);
        }

        // The position must lie in 0..size-1 of the list, which getCount guarantees for a pager
        // driven by this adapter.
        final BookingDashboard selectedBookingDashboard = bookingDashboardList.get(position);
        LinearLayout cvBookingDetails = (LinearLayout) itemView.findViewById(R.id.row_dashboard_cvBookingDetails);
        TextView tv_status = (TextView) itemView.findViewById(R.id.tv_status);
        TextView tv_bookings_date = (TextView) itemView.findViewById(R.id.tv_bookings_date);
        TextView tv_start_date = (TextView) itemView.findViewById(R.id.tv_start_date);

        final TextView tv_visit = (TextView) itemView.findViewById(R.id.tv_visit);
        TextView tv_end_date = (TextView) itemView.findViewById(R.id.tv_end_date);
        TextView tv_booking_num = (TextView) itemView.findViewById(R.id.tv_booking_num);
        TextView tv_address = (TextView) itemView.findViewById(R.id.tv_address);
        TextView tv_distance = (TextView) itemView.findViewById(R.id.tv_distance);
        TextView tv_price = (TextView) itemView.findViewById(R.id.tv_price);
        ViewGroup llPrice = (ViewGroup) itemView.findViewById(R.id.row_bottom_bar_booking_list_llPrice);
        ViewGroup ll_points = (ViewGroup) itemView.findViewById(R.id.ll_points);
        View view_side = itemView.findViewById(R.id.view_side);
        TextView tv_service = (TextView) itemView.findViewById(R.id.tv_services);
        TextView tv_show_more = (TextView) itemView.findViewById(R.id.tv_show_more);
        final View bottom_vSeparator = itemView.findViewById(R.id.row_bottom_bar_booking_list_vSeparator);
        final LinearLayout ll_slide_up = (LinearLayout) itemView.findViewById(R.id.ll_slide_up);
        final TextView tv_list_service = (TextView) itemView.findViewById(R.id.tv_list_service);
        final TextView tv_price_symbol = (TextView) itemView.findViewById(R.id.tv_price_symbol);
        final ViewGroup ll_address = (ViewGroup) itemView.findViewById(R.id.ll_address);
        final ViewGroup ll_distance = (ViewGroup) itemView.findViewById(R.id.ll_distance);


        tv_price_symbol.setText(Utils.setCurrency());

        // this is the code to set padding according to horizontal slide list of booking
         setPadding(position, cvBookingDetails);

        // this is the code to fill date into Slide Up
        setSlideUPDate(selectedBookingDashboard, tv_list_service);


        // INVISIBLE rather than GONE keeps the slide-up panel's layout space, and its on-screen
        // rectangle is later used as the anchor for the services popup.
        ll_slide_up.setVisibility(View.INVISIBLE);
        String strStatus = selectedBookingDashboard.getBooking().getStatus();

        Utils.setAddress(selectedBookingDashboard.getBooking(), ll_address, tv_address, false);

        tv_status.setText(Utils.capitalizeEachWord(strStatus));



        tv_bookings_date.setText(Utils.getDateFormat(false).format(selectedBookingDashboard.getStart_date()));

        // Commercial customers (type compared case-insensitively with a string resource) show the
        // business name, others show first and last name; with no customer the text keeps its
        // inflated value.
        if (selectedBookingDashboard.getBooking().getCustomer()!=null && selectedBookingDashboard.getBooking().getCustomer().getCustomer_type()!= null && selectedBookingDashboard.getBooking().getCustomer().getCustomer_type().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.commercial))) {
            tv_booking_num.setText(selectedBookingDashboard.getBooking().getCustomer().getBusiness_name());
        }
        else if (selectedBookingDashboard.getBooking().getCustomer()!=null){
            tv_booking_num.setText(selectedBookingDashboard.getBooking().getCustomer().getFirst_name1() + " " + selectedBookingDashboard.getBooking().getCustomer().getLast_name1());
        }


        // The billing-info flag takes precedence over the share flag, and free bookings hide the
        // price under both. For example, with only the share flag set, a paid booking with share 0
        // hides the price, while a share of 45.5 is shown as formatted by Utils.precision.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
            if (!selectedBookingDashboard.getBooking().getIs_free()) {
                llPrice.setVisibility(View.VISIBLE);
                tv_price.setText(Utils.precision.format(selectedBookingDashboard.getBooking().getQoute()));
            } else {
                llPrice.setVisibility(View.GONE);
            }
        }else if (MainApplication.getLoginUser()!=null && MainApplication.getLoginUser().isShow_fieldworker_share()){
            if (!selectedBookingDashboard.getBooking().getIs_free()) {
                if(selectedBookingDashboard.getBooking().getmContractor_share() != 0) {
                    llPrice.setVisibility(View.VISIBLE);
                    tv_price.setText(Utils.precision.format(selectedBookingDashboard.getBooking().getmContractor_share()));
                }
                else /*Hide ContractorShare price field until price is set for specific booking*/
                    llPrice.setVisibility(View.GONE);
            } else {
                llPrice.setVisibility(View.GONE);
            }
        }
        else {
            llPrice.setVisibility(View.GONE);
        }

        // If anything here throws, the trace is printed and the remaining views keep whatever
        // visibility and text they already had.
        try {
            // Bookings whose status matches the "to schedule" string (case-insensitively) hide the
            // times, the points row and the visit counter.
            if (selectedBookingDashboard.getBooking() != null && selectedBookingDashboard.getBooking().getStatus() != null && !selectedBookingDashboard.getBooking().getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_statustabs_to_schedule))) {
                tv_start_date.setVisibility(View.VISIBLE);
                tv_end_date.setVisibility(View.VISIBLE);
                ll_points.setVisibility(View.VISIBLE);
                // The formatted time has its AM/PM marker lowercased, so for example "9:30 AM"
                // becomes "9:30 am".
                tv_start_date.setText(Utils.getTimeFormat().format(selectedBookingDashboard.getStart_date()).replace("AM","am").replace("PM","pm"));
                tv_end_date.setText(Utils.getTimeFormat().format(selectedBookingDashboard.getEnd_date()).replace("AM","am").replace("PM","pm"));
                Utils.setSpan(tv_start_date,tv_end_date);

                int counterCount = selectedBookingDashboard.getCountVisit();
                // The visit counter is shown only when the booking has at least one multiple-day
                // entry.
                if (selectedBookingDashboard.getBooking().getBookingMultipleDays().size() > 0) {
                    tv_visit.setText(Utils.fromHtml(Utils.getCountVisit( counterCount)));
                    tv_visit.setVisibility(View.VISIBLE);
                } else {
                    tv_visit.setVisibility(View.GONE);
                }
            } else {
                tv_start_date.setVisibility(View.GONE);
                tv_end_date.setVisibility(View.GONE);
                ll_points.setVisibility(View.GONE);
                tv_visit.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Virtual bookings hide the distance row; every other business type, including a null one,
        // shows the formatted distance followed by the unit.
        if (selectedBookingDashboard.getBooking().getBusiness_type() !=null &&
                selectedBookingDashboard.getBooking().getBusiness_type() == Booking.BusinessType.virtual){
            ll_distance.setVisibility(View.GONE);
        }
        else {
            ll_distance.setVisibility(View.VISIBLE);
            tv_distance.setText(Utils.precision.format(selectedBookingDashboard.getBooking().getBooking_distance()) + Utils.getDistanceUnit());
        }

        // set status color
        try {
            // The same status colour tints the side bar, the status text, the visit badge, the
            // date badge and the "show more" text; any exception, such as a missing background,
            // skips the tints that come after it.
            int statusColor = AllowedBookingStatus.getColorByStatus(strStatus);
            view_side.getBackground().setColorFilter(statusColor, PorterDuff.Mode.SRC_ATOP);
            tv_status.setTextColor(statusColor);
            tv_visit.getBackground().setColorFilter(statusColor, PorterDuff.Mode.SRC_ATOP);
            tv_bookings_date.getBackground().setColorFilter(statusColor, PorterDuff.Mode.SRC_ATOP);
            tv_show_more.setTextColor(statusColor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the first service is written here; the counter keeps running but adds no text. For
        // example, services A and B give "1. A", and the full list is reached through "show more".
        String jobStr = "";
        int jobCount = 1;
        for (BookingService service : selectedBookingDashboard.getBooking().getBookingService()) {
            if (jobCount == 1) {
                jobStr = jobStr.concat(jobCount + ". " + service.getService_name());
            }
            jobCount++;
        }

        // "Show more" appears only when there are at least two services.
        if (selectedBookingDashboard.getBooking().getBookingService()!=null && selectedBookingDashboard.getBooking().getBookingService().size()>1){
            tv_show_more.setVisibility(View.VISIBLE);
        }else{
            tv_show_more.setVisibility(View.GONE);
        }

        tv_service.setText(jobStr);
        Utils.WrappedContentStyle(tv_service);
        // Click handlers are wired before the page is added, so the page is interactive as soon as
        // it is attached.
        setBookingAction(selectedBookingDashboard, itemView, tv_show_more, bottom_vSeparator, ll_slide_up);
        container.addView(itemView);
        return itemView;
    }

    // on click of booking row, it will navigate to the Booking Details
    private void setBookingAction(final BookingDashboard selectedBookingDashboard, View container, TextView show_more, View bottom_vSeparator, LinearLayout ll_slide_up) {
        // Tapping anywhere on the page starts the details activity from
        // MainApplication.sLastActivity and passes the booking id under the "bookingID" extra.
        container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // go to booking details activity
                Intent intent = new Intent(v.getContext(), BookingDetailesActivityNew.class);
                intent.putExtra("bookingID", selectedBookingDashboard.getBooking().getId());
                MainApplication.sLastActivity.startActivity(intent);
            }
        });


        show_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The popup takes its width from the separator's measured width, which is 0 if the
                // separator has not been laid out yet.
                int clickedViewWidth = (int) bottom_vSeparator.getMeasuredWidth();

                LayoutInflater lIFA = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View inflatedView = null;
                if(lIFA!=null){
                    // The view is inflated with no parent, so the root's XML layout params are
                    // dropped; the popup's explicit width and height below take their place.
                    inflatedView = lIFA.inflate(R.layout.row_popup_booking_service,
                            null);
                }else{
                    inflatedView = View.inflate(MainApplication.getContext(), R.layout.row_popup_booking_service, null);
                }

                // The slide-up animation is attached to the view so that it plays when the popup
                // first draws it.
                Animation slide_up_animation = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up_dialog);
                inflatedView.setAnimation(slide_up_animation);

                TextView tv_show_less = (TextView) inflatedView.findViewById(R.id.tv_show_less);
                TextView tv_services = (TextView) inflatedView.findViewById(R.id.tv_services);

                int statusColor;
                try {
                    // The status is upper-cased here before its colour is looked up, whereas the
                    // page passes the status unchanged; a failure only leaves the "show less" text
                    // uncoloured.
                    statusColor = AllowedBookingStatus.getColorByStatus(selectedBookingDashboard.getBooking().getStatus().toUpperCase());
                    tv_show_less.setTextColor(statusColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                tv_services.setText(getServicesName(selectedBookingDashboard));
                Utils.WrappedContentStyle(tv_services);

                // The popup is made focusable and given a background drawable, which lets it take
                // key input and be closed by touching outside it.
                final PopupWindow popUp = new PopupWindow(mActivity);
                popUp.setContentView(inflatedView);
                popUp.setWidth(clickedViewWidth);
                popUp.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                popUp.setFocusable(true);
                popUp.setBackgroundDrawable(new BitmapDrawable(MainApplication.getContext().getResources()));
                // The dim is added just before the popup is shown and removed only by the dismiss
                // listener, so each open is matched by exactly one clear.


                Rect location = Utils.locateView(ll_slide_up);
                // If the slide-up view cannot be located, the popup is never shown and no dim
                // is applied.
                if (location != null) {
                    applyDim(0.3f);
                    // The popup's top-left corner is placed at the top-left of the slide-up
                    // panel's rectangle.
                    popUp.showAtLocation(inflatedView, Gravity.START | Gravity.TOP, location.left, location.top);
                }

                final View finalInflatedView = inflatedView;
                tv_show_less.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "Show less" slides the content down by its own height over 500 ms;
                        // fillAfter holds it at the end position until onAnimationEnd dismisses
                        // the popup.
                        final TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, finalInflatedView.getHeight());
                        translateAnimation.setDuration(500);
                        translateAnimation.setFillAfter(true);
                        popUp.getContentView().startAnimation(translateAnimation);
                        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                popUp.dismiss();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                    }
                });

                // Any dismissal, whether from "show less", an outside touch or the back key,
                // reaches this listener and removes the dim.
                popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        clearDim();
                    }
                });

            }
        });

    }

    /**
     * Builds a numbered, newline-separated list of every service name; for example, Clean and
     * Repair give "1. Clean\n2. Repair", and an empty service list gives "".
     */
    private String getServicesName(BookingDashboard selectedBookingDashboard) {
        int jobCount;
        String jobStr = "";
        jobCount = 1;
        for (BookingService service : selectedBookingDashboard.getBooking().getBookingService()) {
            if (jobCount == 1) {
                jobStr = jobStr.concat(jobCount + ". " + service.getService_name());
            } else {
                jobStr = jobStr.concat("\n" + jobCount + ". " + service.getService_name());
            }
            jobCount++;
        }
        return jobStr;
    }

    // this method will show dim after click on services textview to expand services
    private void applyDim(float dimAmount) {
        // The dim goes on the root view of the activity's decor view, so it covers the whole
        // window underneath the popup.
        ViewGroup viewGroup = (ViewGroup) mActivity.getWindow().getDecorView().getRootView();
        // On API 18 and above, a black drawable is added to the root view's overlay; below that,
        // the window's dimAmount is set to 0.3 instead.
        if (Build.VERSION.SDK_INT >= 18) {
            Drawable dim = new ColorDrawable(Color.BLACK);
            // The bounds take the root's size at this moment; the drawable is not resized if the
            // window changes while it is shown.
            dim.setBounds(0, 0, viewGroup.getWidth(), viewGroup.getHeight());
            // With 0.3 the alpha is 255 × 0.3 = 76.5, which is truncated to 76.
            dim.setAlpha((int) (255 * dimAmount));

            ViewGroupOverlay overlay = viewGroup.getOverlay();
            overlay.add(dim);
        } else {
            WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
            params.dimAmount = 0.3f;
            mActivity.getWindow().setAttributes(params);
        }
    }

    private void clearDim() {
        ViewGroup viewGroup = (ViewGroup) mActivity.getWindow().getDecorView().getRootView();
        if (Build.VERSION.SDK_INT >= 18) {
            ViewGroupOverlay overlay = viewGroup.getOverlay();
            // clear() removes every drawable in the root's overlay, not just the one applyDim
            // added.
            overlay.clear();
        } else {
            WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
            // Below API 18, a dimAmount of 1.0 is written back to the window.
            params.dimAmount = 1.0f;
            mActivity.getWindow().setAttributes(params);
        }
    }

    /**
     * Fills the hidden slide-up text with the same numbered, newline-separated format that
     * getServicesName produces.
     */
    private void setSlideUPDate(BookingDashboard selectedBookingDashboard, TextView tv_list_service) {
        int jobCount;
        String jobStr = "";
        jobCount = 1;
        for (BookingService service : selectedBookingDashboard.getBooking().getBookingService()) {
            if (jobCount == 1) {
                jobStr = jobStr.concat(jobCount + ". " + service.getService_name());
            } else {
                jobStr = jobStr.concat("\n" + jobCount + ". " + service.getService_name());
            }
            jobCount++;
        }
        tv_list_service.setText(jobStr);
        Utils.WrappedContentStyle(tv_list_service);
    }

    private void setPadding(int position, LinearLayout imageView) {

        // Dimensions are converted from dp to pixels with the display density; at density 2.0, for
        // example, 32 dp becomes 64 px and 5 dp becomes 10 px.
        int ExtraPadding  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, MainApplication.getContext().getResources().getDisplayMetrics());
        int ExtraSmallPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, MainApplication.getContext().getResources().getDisplayMetrics());
        int SmallPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, MainApplication.getContext().getResources().getDisplayMetrics());

        // Inner edges get 32 dp and outer edges 5 dp, with no top or bottom padding. With three
        // pages, page 0 gets 5/32, page 1 gets 32/32 and page 2 gets 32/5 (left/right); a single
        // page gets 5/5.
        if (bookingDashboardList.size()>1 ){
            if (position == 0) {
                imageView.setPadding(ExtraSmallPadding, SmallPadding, ExtraPadding, SmallPadding);
            } else if (position == bookingDashboardList.size() - 1) {
                imageView.setPadding(ExtraPadding, SmallPadding, ExtraSmallPadding, SmallPadding);
            } else {
                imageView.setPadding(ExtraPadding, SmallPadding, ExtraPadding, SmallPadding);
            }
        }else {imageView.setPadding(ExtraSmallPadding, SmallPadding, ExtraSmallPadding, SmallPadding);}
    }
}
