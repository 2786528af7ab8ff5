/*
 * Lists the services chosen for a new booking from the shared Utils.newBookingServicesList.
 * newInstance copies currency, VAT and date/time settings from the logged-in user into fields
 * exposed through getters, and the fragment passes itself to the adapter. setViewWithData runs on
 * view creation and again on every resume. Each run sets the Next arrow, binds a fresh adapter to
 * the shared list, registers the fragment as the host's next-click listener and refreshes the
 * total. When Next fires, onNextClick copies the list into Utils.newBooking.
 */
package au.jallemex.app.fragment.newbooking;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.MakeBookingActivity;
import au.jallemex.app.adapter.newbooking.ConfirmServiceAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.interfaces.IOnNextClickListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class ConfirmServicesFragment extends Fragment implements IOnNextClickListener {

    /**
     * These settings are copied only in newInstance. A fragment made through the empty constructor
     * alone, as the framework does when it recreates fragments, keeps them null and vatValue at 0.
     */
    private String currency_symbol;
    private String vatName;
    private double vatValue;
    private String date_format;
    private String time_format;
    /**
     * After setViewWithData this holds the same list object as Utils.newBookingServicesList, not a
     * copy.
     */
    private ArrayList<NewBookingServices> mDataSet = new ArrayList<>();
    private RecyclerView rv_confirm_services;
    private TextView tvNoServices;
    private TextView btn_add_more_service;
    private View viewLayout;

    public ConfirmServicesFragment() {

    }


    public static ConfirmServicesFragment newInstance(Context mContext) {

        ConfirmServicesFragment frag = new ConfirmServicesFragment();
        frag.setData(mContext);
        return frag;
    }

    private void setData(Context context) {
        currency_symbol = MainApplication.getLoginUser().getCurrency_symbol();
        vatName = MainApplication.getLoginUser().getVatName();
        vatValue = MainApplication.getLoginUser().getVatValue();
        date_format = MainApplication.getLoginUser().getDate_format();
        time_format = MainApplication.getLoginUser().getTime_format();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.customer_fragment_confirm_services, container, false);
        viewLayout = view;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setViewWithData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running again on resume rebuilds the adapter, so changes made to the shared list while
        // the fragment was away are shown.
        setViewWithData();
    }

    private void setViewWithData() {
        if (getActivity() != null) {
            // The host must be MakeBookingActivity because the cast is unchecked. Arrows change
            // only when this fragment is the host's current one, so an inactive instance leaves
            // another step's arrows alone.
            if (((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfConfirmServicesFragment()) {
                // An empty service list hides Next, so the flow cannot advance without at least
                // one service.
                if (Utils.newBookingServicesList.size() == 0) {
                    ((MakeBookingActivity) getActivity()).hideNextArrow();
                } else {
                    ((MakeBookingActivity) getActivity()).showNextArrow();
                }
            }
        }

        rv_confirm_services = viewLayout.findViewById(R.id.rv_confirm_services);
        btn_add_more_service = viewLayout.findViewById(R.id.btn_add_more_service);
        tvNoServices = viewLayout.findViewById(R.id.customer_fragment_confirm_services_tvNoServices);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                RecyclerView.VERTICAL, false);
        rv_confirm_services.setLayoutManager(layoutManager);

        mDataSet = Utils.newBookingServicesList;
        ConfirmServiceAdapter defaultServiceAdapter = new ConfirmServiceAdapter(mDataSet, this);
        rv_confirm_services.setAdapter(defaultServiceAdapter);
        rv_confirm_services.setNestedScrollingEnabled(false);

        // When connected, Add more finishes the host activity and returns to the screen beneath
        // it. Offline, the button is re-enabled and the no-internet message is shown.
        btn_add_more_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_add_more_service.setEnabled(false);
                try {
                    if (MainApplication.isConnected) {
                        btn_add_more_service.setEnabled(false);
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                        btn_add_more_service.setEnabled(true);
                    } else {
                        btn_add_more_service.setEnabled(true);
                        MsgWrapper.MsgNoInternetConnection();
                    }
                } catch (Exception e) {
                    btn_add_more_service.setEnabled(true);
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                Utils.enableClick(btn_add_more_service);
            }
        });

        // The fragment registers for Next only while it is the current fragment, so the host's
        // single listener points at the visible step.
        if (MainApplication.sLastActivity instanceof MakeBookingActivity && MainApplication.sLastActivity != null && ((MakeBookingActivity) MainApplication.sLastActivity).checkIfCurrentFragmentInstanceOfConfirmServicesFragment()) {
            ((MakeBookingActivity) MainApplication.sLastActivity).setOnNextClickListener(this);
        }

        if (getActivity() != null)
            ((MakeBookingActivity) getActivity()).refreshTotal();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The overload that takes the activity does nothing; the host's next click is handled by the
     * no-argument version.
     */
    @Override
    public void onNextClick(MakeBookingActivity makeBookingActivity) {

    }

    /**
     * Copies the shared list into a new ArrayList, so later additions to or removals from the
     * shared list do not change the booking's list. It always returns true, so nothing here blocks
     * advancing.
     */
    @Override
    public boolean onNextClick() {

        ArrayList<NewBookingServices> orderServices = new ArrayList<>();
        if (Utils.newBookingServicesList != null) {
            orderServices.addAll(Utils.newBookingServicesList);
        }
        Utils.newBooking.setNewBookingServices(orderServices);

        return true;
    }

    /**
     * Handles only the empty case: it hides the list, shows the no-services text and hides Next. A
     * non-empty list does not restore visibility here, and the views must already be bound by
     * setViewWithData.
     */
    public void checkListSize() {
        if (Utils.newBookingServicesList.size() == 0) {
            rv_confirm_services.setVisibility(View.GONE);
            tvNoServices.setVisibility(View.VISIBLE);
            if (getActivity() != null && getActivity() instanceof MakeBookingActivity)
                ((MakeBookingActivity) getActivity()).hideNextArrow();
        }
    }

    public String getCurrency_symbol() {
        return currency_symbol;
    }

    public void setCurrency_symbol(String currency_symbol) {
        this.currency_symbol = currency_symbol;
    }

    public String getVatName() {
        return vatName;
    }

    public void setVatName(String vatName) {
        this.vatName = vatName;
    }

    public double getVatValue() {
        return vatValue;
    }

    public void setVatValue(double vatValue) {
        this.vatValue = vatValue;
    }

    public String getDate_format() {
        return date_format;
    }

    public void setDate_format(String date_format) {
        this.date_format = date_format;
    }

    public String getTime_format() {
        return time_format;
    }

    public void setTime_format(String time_format) {
        this.time_format = time_format;
    }

    /**
     * Re-runs the full setup, including a new adapter, listener registration and the total
     * refresh, rather than only notifying the adapter.
     */
    public void refresh() {
        this.setViewWithData();
    }





}
