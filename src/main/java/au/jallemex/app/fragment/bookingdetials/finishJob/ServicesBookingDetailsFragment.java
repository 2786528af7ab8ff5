/*
 * Shows the services of one booking visit in an expandable list while a job is being finished.
 * onCreate loads the Booking and its multi-day visit record from the fragment arguments, and
 * onCreateView then has afterViews build the service list and adapter and setColor tint the
 * add-service label by status. The list is built from the visit's comma-separated original visit
 * ids, each resolved to a service and clone pair with duplicates dropped. The GST value and flag
 * are only stored by the setter and read back through the getters.
 */
package au.jallemex.app.fragment.bookingdetials.finishJob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.adapter.FinishJobServicesRecyclerViewAdapter;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingMultipleDaysNotMergedWithMainDate;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.interfaces.FinishJobCallBack;

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServicesBookingDetailsFragment extends Fragment {



    public FinishJobServicesRecyclerViewAdapter adapter;
    public List<BookingService> bookingServices;

    private String Status;
    private FinishJobCallBack listener;
    private Booking booking;
    private BookingMultipleDays bookingMultipleDays;

    private ExpandableHeightListView rv_services;


    private TextView tv_add_service;
    private ViewGroup ll_service_price;
    /**
     * Stays 0 and false until setDataServicesAndProductsAndGST is called.
     */
    float newGSTValue = 0;
    boolean isGSTUpdated = false;

    public void setDataServicesAndProductsAndGST(float newGSTValue,boolean isGSTUpdated) {
        this.newGSTValue = newGSTValue;
        this.isGSTUpdated = isGSTUpdated;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, booking stays null and afterViews builds no list.
        if (getArguments() != null) {
            Status = getArguments().getString("Status");
            int booking_id = getArguments().getInt("booking_id", -1);
            int booking_multi_id = getArguments().getInt("booking_multi_id", -1);
            boolean is_base = getArguments().getBoolean("is_base", false);
            booking = Booking.getByID(booking_id);
            if (booking!=null){
                // Looked up only when the booking exists; otherwise bookingMultipleDays stays null
                // and getBookingServiceList returns an empty list.
                bookingMultipleDays = BookingMultipleDays.getByID(booking_multi_id,is_base,booking_id);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_finish_job_services, container, false);
        rv_services = v.findViewById(R.id.rv_services);

        tv_add_service = v.findViewById(R.id.tv_add_service);
        ll_service_price = v.findViewById(R.id.ll_service_price);
        // Must run after the views are found, because afterViews uses rv_services and
        // ll_service_price.
        afterViews();
        setColor();
        return v;
    }

    public void afterViews() {
        if (booking != null) {
            try {
                this.bookingServices = getBookingServiceList();
                if (bookingServices==null||bookingServices.isEmpty()){
                    bookingServices = this.getBookingServiceList();
                }
                // The adapter gets this fragment and the listener set in onAttach, which is null
                // when the host does not implement FinishJobCallBack.
                adapter = new FinishJobServicesRecyclerViewAdapter(bookingServices, listener,this);
                rv_services.setAdapter(adapter);
                rv_services.setExpanded(true);
            } catch (Exception e) {
                e.printStackTrace();
                // Failures are printed and reported, and the price panel is still hidden below.
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        servicesPrice();

        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The same check is repeated in both onAttach overloads, so the listener is set whichever
        // one the framework calls.
        if (activity instanceof FinishJobCallBack) {
            listener = (FinishJobCallBack) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FinishJobCallBack) {
            listener = (FinishJobCallBack) context;
        }
    }

    // The service price panel is always hidden
    private void servicesPrice() {
        ll_service_price.setVisibility(View.GONE);
    }

    public List<BookingService> getBookingServiceList(){
        try{
            // The field is replaced on each call, so the returned list is the same object now
            // stored in bookingServices.
            bookingServices=new ArrayList<>();
            ArrayList<String> serviceWithClone = new ArrayList<>();
                if (bookingMultipleDays!=null){
                    if (bookingMultipleDays.getOriginal_visit_ids_string()!=null&&!bookingMultipleDays.getOriginal_visit_ids_string().equalsIgnoreCase("")){
                        // For example, "12,15,12" yields ids 12, 15 and 12. A non-numeric id makes
                        // Integer.valueOf throw, and the catch then returns the entries added so
                        // far.
                        List<String> ids = new ArrayList<>(Arrays.asList(bookingMultipleDays.getOriginal_visit_ids_string().split(",")));
                        for (int i = 0; i < ids.size(); i++) {
                            BookingMultipleDaysNotMergedWithMainDate notMergedWithMainDate = BookingMultipleDaysNotMergedWithMainDate.getByID(Integer.valueOf(ids.get(i)), booking.getId());
                            if (notMergedWithMainDate!=null){
                                BookingService bookingService = BookingService.getServiceByServiceIDAndClone(booking.getId(),notMergedWithMainDate.getService_id(),notMergedWithMainDate.getClone());
                                // The key joins service id and clone. Service 7 with clone 0 gives
                                // "7_0", so a later visit resolving to the same pair is skipped.
                                if (bookingService!=null&&!serviceWithClone.contains(bookingService.getServiceID()+"_"+bookingService.getClone())) {
                                    bookingServices.add(bookingService);
                                    serviceWithClone.add(bookingService.getServiceID() + "_" + bookingService.getClone());
                                }
                            }
                        }
                    }
                }
        }catch(Exception e){
            e.printStackTrace();
        }
        return bookingServices;
    }


    private void setColor() {
        // Status is null when no "Status" argument was given.
        int color = AllowedBookingStatus.getColorByStatus(Status);

        // The check allows calls from setColor(String) before onCreateView has found the view.
        if (tv_add_service != null) {
            tv_add_service.setTextColor(color);
        }
    }

    /**
     * Stores the new status first so the colour is taken from it.
     */
    public void setColor(final String Status) {
        this.Status = Status;
        setColor();
    }

    public float getGSTValue() {
        return newGSTValue;
    }

    public boolean isGSTUpdated(){
        return isGSTUpdated;
    }


}
