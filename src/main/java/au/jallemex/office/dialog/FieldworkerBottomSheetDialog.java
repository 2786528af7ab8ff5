/*
 * Bottom sheet showing one booking from a MapBookings object: coloured status, number, price with
 * currency symbol, customer name, address and a list of visit dates and times. Tapping the booking
 * number or the customer name, or choosing an item from the actions popup, builds a relative path
 * such as "booking/view/<id>" and passes it to the onFieldworkerActionClicked callback. The
 * booking, activity, callback and layout manager live only in instance fields set by setData, not
 * in fragment arguments, so setData, normally through newInstance, must run before onCreateView.
 */
package au.jallemex.office.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.Utils;
import au.jallemex.office.activity.OfficeMapActivity;
import au.jallemex.office.adapter.BookingDateTimeOnMapAdapter;
import au.jallemex.office.response.MapBookings;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import dk.waxing.app.R;

public class FieldworkerBottomSheetDialog extends BottomSheetDialogFragment {

        private RecyclerView rvBookingDateTime;
        MapBookings mapBookings;
        Activity activity;
        OfficeMapActivity.onFieldworkerActionClicked onFieldworkerActionClicked;
        private BookingDateTimeOnMapAdapter bookingDateTimeOnMapAdapter;

        public FieldworkerBottomSheetDialog() {
        }

        /**
         * Preferred factory: builds the fragment with the empty constructor and fills its fields
         * through setData in one step.
         */
        public static FieldworkerBottomSheetDialog newInstance(MapBookings mapBookings, Activity activity, OfficeMapActivity.onFieldworkerActionClicked onFieldworkerActionClicked) {
            FieldworkerBottomSheetDialog f = new FieldworkerBottomSheetDialog();
            f.setData(mapBookings, activity, onFieldworkerActionClicked);
            return f;
        }

        public void setData(MapBookings mapBookings, Activity activity, OfficeMapActivity.onFieldworkerActionClicked onFieldworkerActionClicked) {
            this.mapBookings = mapBookings;
            this.activity = activity;
            this.onFieldworkerActionClicked = onFieldworkerActionClicked;
            // The layout manager is created here rather than in onCreateView, which only installs
            // it, so a sheet shown without setData has no llm.
            llm = new LinearLayoutManager(getActivity());
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * Declared after the lifecycle methods but set in setData and read in onCreateView.
         */
        private LinearLayoutManager llm;


        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            if (getDialog().getWindow()!=null) {
                // Keeps the soft keyboard hidden when the sheet opens.
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }



            // Clears the window's own background so only the inflated layout's background is
            // drawn.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            View view = inflater.inflate(R.layout.fieldworker_bottom_sheet_dialog, container, false);
            final TextView tvBookingStatus = view.findViewById(R.id.tvBookingStatus);
            final TextView tvBookingNum = view.findViewById(R.id.tvBookingNum);
            final NestedScrollView nestedScrollView = view.findViewById(R.id.container);
            rvBookingDateTime = (RecyclerView) view.findViewById(R.id.rvBookingDateTime);
            final TextView tvBookingPrice = view.findViewById(R.id.tvBookingPrice);
            final TextView taCurrency = view.findViewById(R.id.ta_currency);
            final TextView tvBookingCustomerName = view.findViewById(R.id.tvBookingCustomerName);
            final TextView tvBookingAddress = view.findViewById(R.id.tvBookingAddress);
            final LinearLayout llActions = view.findViewById(R.id.llActions);


            // Any exception stops the remaining setters in this block. Setting the status colour
            // last means a bad colour string such as "orange-ish" still leaves all texts filled.
            // Color.parseColor accepts forms like "#FF9800" and throws IllegalArgumentException
            // otherwise.
            try {
                tvBookingStatus .setText(mapBookings.getBooking_status());
                tvBookingNum.setText(mapBookings.getBooking_num());
                tvBookingPrice.setText(mapBookings.getBooking_price());
                tvBookingCustomerName.setText(mapBookings.getCustomer_name());
                tvBookingAddress.setText(mapBookings.getBooking_address());
                taCurrency.setText(mapBookings.getCurrency_symbol());
                tvBookingStatus.setTextColor(Color.parseColor(mapBookings.getBooking_status_color()));
           } catch (Exception e) {e.printStackTrace();}

            rvBookingDateTime.setLayoutManager(llm);
            // Only on versions below Lollipop, touching the list asks the enclosing
            // NestedScrollView not to intercept, so the list can scroll inside it. The listener
            // also hides the keyboard. Returning false lets the RecyclerView still handle the
            // event itself.
            if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.LOLLIPOP) {
                rvBookingDateTime.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        nestedScrollView.requestDisallowInterceptTouchEvent(true);
                        Utils.hideMyKeyboard(view);

                        return false;
                    }
                });
            }
            // The visits list from the booking is handed straight to the adapter, which reads it
            // on each bind.
            bookingDateTimeOnMapAdapter = new BookingDateTimeOnMapAdapter(activity,mapBookings.getMerged_visits());
            rvBookingDateTime.setAdapter(bookingDateTimeOnMapAdapter);

            tvBookingNum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A booking id of 42 gives "booking/view/42". The callback receives only this
                    // relative path and decides what to open.
                    String url = "booking/view/" + mapBookings.getBooking_id();
                    onFieldworkerActionClicked.onItemClicked(url);
                }
            });

            tvBookingCustomerName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the customer id rather than the booking id, for example
                    // "customer/view/7".
                    String url = "customer/view/" + mapBookings.getCustomer_id();
                    onFieldworkerActionClicked.onItemClicked(url);
                }
            });

            llActions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is anchored to the actions row and built from the activity given
                    // in setData.
                    PopupMenu popup = new PopupMenu(activity, llActions);
                    //inflating menu from xml resource
                    popup.getMenuInflater().inflate(R.menu.office_map_fieldworker_poupup_menu, popup.getMenu());
                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Each of the three menu items sends a path of the form
                            // "booking/<action>/<booking id>". Any other item id sends nothing.
                            switch (item.getItemId()) {
                                case R.id.view_booking:
                                    String url = "booking/view/" + mapBookings.getBooking_id();
                                    onFieldworkerActionClicked.onItemClicked(url);
                                    break;
                                case R.id.edit_booking:
                                    url = "booking/edit/" + mapBookings.getBooking_id();
                                    onFieldworkerActionClicked.onItemClicked(url);
                                    break;
                                case R.id.delete_booking:
                                    url = "booking/delete/" + mapBookings.getBooking_id();
                                    onFieldworkerActionClicked.onItemClicked(url);
                                    break;
                            }
                            return false;
                        }
                    });
                    //displaying the popup
                    popup.show();
                }
            });



            return view;
        }
    }
