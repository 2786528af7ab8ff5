/*
 * Shows one booking's scheduled visit days in a list with pull-to-refresh. The booking comes from
 * the hosting BookingDetailesActivityNew when it has one, else it is loaded by the id given to
 * newInstance. The days are read from BookingMultipleDays by booking id in onViewCreated and
 * refreshSchedule, or taken from the booking itself and sorted by start date in refreshBooking. A
 * pull runs a sync off the main thread, then hands the reloaded booking to the host callback and
 * stops the spinner. checkIfBookingNull guards each lifecycle step, and when no booking can be
 * found the host activity is finished.
 */
package au.jallemex.app.fragment.bookingdetials;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.adapter.bookingdetails.BookingDetailsScheduleVisitAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.interfaces.BookingDetailsAddEditActionsCallBack;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ScheduleFragment extends Fragment {
    View rootView;
    RecyclerView recyclerView ;
    Booking booking;
    /**
     * Set only through setData, and used as the database fallback whenever booking is null.
     */
    Integer booking_id;
    /**
     * The adapter holds this same list, so every reload clears and refills it in place; that is
     * why notifyDataSetChanged alone is enough in refreshSchedule.
     */
    ArrayList<BookingMultipleDays> bookingMultipleDaysList= new ArrayList<>();
    BookingDetailsScheduleVisitAdapter bookingDetailsScheduleVisitAdapter;
    SwipeRefreshLayout srl_schedule_fragment;
    private BookingDetailsAddEditActionsCallBack bookingDetailsCallBack;

    public void setData( Integer id) {
        this.booking_id = id;
    }

    public static ScheduleFragment newInstance(Integer id) {
        ScheduleFragment f = new ScheduleFragment();
        f.setData(id);
        return f;
    }

    BookingDetailesActivityNew bookingDetailesActivityNew;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null host stays null here, but a host of any other Activity type makes this cast
        // throw.
        bookingDetailesActivityNew = (BookingDetailesActivityNew) getActivity();
        if (bookingDetailesActivityNew != null) {
            booking = bookingDetailesActivityNew.booking;
            // The host's booking field may still be null, so the booking is read from the database
            // by the stored id.
            if (booking == null) {
                booking = Booking.getByID(booking_id);
            }
        } else {
            booking = Booking.getByID(booking_id);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set only when the host implements the callback; without it a pull still syncs and stops
        // the spinner but passes no booking anywhere.
        if (context instanceof BookingDetailsAddEditActionsCallBack) {
            bookingDetailsCallBack = (BookingDetailsAddEditActionsCallBack) context;

        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_schedule,container,false);
        recyclerView = rootView.findViewById(R.id.rv_list_schedule_visit);
        srl_schedule_fragment = rootView.findViewById(R.id.srl_schedule_fragment);
        // When no booking is found the host is finished, but a view must still be returned, so
        // both branches return rootView.
        if (checkIfBookingNull()) {
            if (getActivity() != null)
                getActivity().finish();
            return rootView;
        }
        return rootView;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (checkIfBookingNull()) {
            if (getActivity() != null)
                getActivity().finish();
        } else {
            // Clearing first keeps a second onViewCreated on the same instance from showing every
            // day twice.
            bookingMultipleDaysList.clear();
            bookingMultipleDaysList.addAll(BookingMultipleDays.getAllDateByBooking(booking.getId()));
            // The adapter is built on a later turn of the main looper, so until then
            // bookingDetailsScheduleVisitAdapter is null, which refreshSchedule checks for.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    bookingDetailsScheduleVisitAdapter = new BookingDetailsScheduleVisitAdapter(
                            bookingMultipleDaysList, booking, getActivity());
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    recyclerView.setAdapter(bookingDetailsScheduleVisitAdapter);
                }
            });

            // The spinner colours follow the booking's status.
            srl_schedule_fragment.setColorSchemeColors(AllowedBookingStatus.getColorByStatus(booking != null ? booking.getStatus() : ""));
            srl_schedule_fragment.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
        }
    }

    /**
     * Lets the host push a changed booking; a null argument with booking_id set makes
     * checkIfBookingNull reload it from the database. The days are re-read by id, and the existing
     * adapter is reused when there is one.
     */
    public void refreshSchedule(Booking updatedBooking) {
        this.booking = updatedBooking;
        if (checkIfBookingNull()) {
            if (getActivity() != null)
                getActivity().finish();
        } else {
            bookingMultipleDaysList.clear();
            bookingMultipleDaysList.addAll(BookingMultipleDays.getAllDateByBooking(this.booking.getId()));
            if(bookingDetailsScheduleVisitAdapter != null){
                bookingDetailsScheduleVisitAdapter.notifyDataSetChanged();
            }else{
                bookingDetailsScheduleVisitAdapter = new BookingDetailsScheduleVisitAdapter(bookingMultipleDaysList,this.booking,getActivity());
                if(recyclerView != null){
                    recyclerView.setAdapter(bookingDetailsScheduleVisitAdapter);
                }
            }
        }

    }

    void refresh() {
        updatedData();
    }

    /**
     * Touches a view, so it must run on the UI thread, as updatedData arranges.
     */
    void onLoadComplete() {
        srl_schedule_fragment.setRefreshing(false);
    }

    /**
     * Syncs data in the background, then reloads the booking on the UI thread.
     */
    public void updatedData() {
        Thread mThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Any exception is logged to Crashlytics and the thread goes on, so the reload
                    // and spinner stop still happen after a failed sync.
                    Utils.getSyncData();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                // UI work is posted through MainApplication.sLastActivity, not this fragment's
                // activity; when that is null the spinner keeps spinning.
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if(bookingDetailsCallBack != null)
                                bookingDetailsCallBack.refreshBooking(Booking.getByID(booking.getId()));
                            onLoadComplete();
                        }
                    });
                }
            }
        });
        mThread.start();
    }

    /**
     * Unlike refreshSchedule, takes the days from the booking object, sorts them by ascending
     * getDateStart and always builds a new adapter. Before the view exists recyclerView is null
     * and only the field is replaced.
     */
    public void refreshBooking(Booking booking) {
        this.booking = booking;
        try {
            if (checkIfBookingNull()) {
                if (getActivity() != null)
                    getActivity().finish();
            } else {
                if (recyclerView != null) {
                    bookingMultipleDaysList.clear();
                    bookingMultipleDaysList.addAll(this.booking.getBookingMultipleDays());
                    Collections.sort(bookingMultipleDaysList, new Comparator<BookingMultipleDays>() {
                        @Override
                        public int compare(BookingMultipleDays bookingMultipleDays1, BookingMultipleDays bookingMultipleDays2) {
                            // A null getDateStart on the first item throws here; the surrounding
                            // catch prints it and tells the adapter shown that the list changed.
                            return bookingMultipleDays1.getDateStart().compareTo(bookingMultipleDays2.getDateStart());
                        }
                    });
                    bookingDetailsScheduleVisitAdapter = new BookingDetailsScheduleVisitAdapter(
                           bookingMultipleDaysList, this.booking, getActivity());
                    recyclerView.setAdapter(bookingDetailsScheduleVisitAdapter);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            if (bookingDetailsScheduleVisitAdapter != null) {
                bookingDetailsScheduleVisitAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Returns true when no booking can be had. Booking set: false, with no read. Booking null, id
     * set: reload by id and return true only if that is still null, leaving the finish to the
     * caller. Both null: open the dashboard, finish the host here and return true.
     */
    private boolean checkIfBookingNull() {
        if (this.booking == null) {
            if (booking_id != null) {
                this.booking = Booking.getByID(booking_id);
                if (this.booking == null) {
                    return true;
                }
            } else {
                // The isFinishing check keeps the dashboard from being started again while the
                // host is already closing.
                if (getActivity() != null && !getActivity().isFinishing())
                    startActivity(new Intent(getContext(), ContractorDashBoardNew.class));
                if (getActivity() != null)
                    getActivity().finish();
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; with booking already set it returns false without a database read.
        if (checkIfBookingNull()) {
            if (getActivity() != null)
                getActivity().finish();
        }
    }
}
