/*
 * Lists the services picked so far for a booking, taken from the static list
 * CustomerUtils.newBookingServicesList, and offers a button to go back and add more. newInstance
 * copies customer settings from SharedPreferences into fields exposed by getters and setters.
 * setViewWithData runs on view creation, on every resume and on refresh. It toggles the host's
 * next arrow, rebinds the adapter, wires the button, registers this fragment for next clicks and
 * asks the host to recompute the total. checkListSize switches to the empty state and clears the
 * booking's package once the list is empty.
 */
package au.jallemex.customer.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.customer.activity.AllCategoriesActivity;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.adapter.ConfirmServiceAdapter;
import au.jallemex.customer.interfaces.IOnNextClickListener;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;

public class ConfirmServicesFragment extends Fragment implements IOnNextClickListener {

    /**
     * Filled once by setData from the CUSTOMER_SETTING preferences, with empty strings as defaults
     * when a key is missing.
     */
    private String currency_symbol, vatName, date_format, time_format, publicAPIKey;
    private double vatValue;
    private TextView btn_add_more_service, tvNoServices;
    View viewLayout;
    private RecyclerView rv_confirm_services;
    /**
     * Starts as its own empty list, but setViewWithData points it at the shared static list, so
     * both names then refer to one object.
     */
    ArrayList<NewBookingServices> mDataSet = new ArrayList<>();

    public static ConfirmServicesFragment newInstance(Context context) {
        ConfirmServicesFragment frm = new ConfirmServicesFragment();
        frm.setData(context);
        return frm;
    }

    /**
     * Reads the settings at construction time, so later changes to the preferences do not reach an
     * existing instance; vat_value is stored as a float and widened to double, defaulting to 0.
     */
    private void setData(Context context) {
        SharedPreferences prfs = context.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        currency_symbol = prfs.getString("currency_symbol", "");
        vatName = prfs.getString("vat_name", "");
        vatValue = prfs.getFloat("vat_value", 0);
        publicAPIKey = prfs.getString("publicAPIKey", "");
        date_format = prfs.getString("date_format", "");
        time_format = prfs.getString("time_format", "");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewLayout = inflater.inflate(R.layout.customer_fragment_confirm_services, container, false);
        return viewLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setViewWithData();
    }

    @Override
    public void onResume() {
        super.onResume();
        setViewWithData();
    }

    private void setViewWithData() {
        // getActivity() is cast without a check, so the host must be a MakeBookingActivity; the
        // arrow is hidden for an empty list and shown otherwise, and only while this fragment is
        // the activity's current one.
        if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfConfirmServicesFragment()) {
            if (CustomerUtils.newBookingServicesList.size() == 0) {
                ((MakeBookingActivity) getActivity()).hideNextArrow();
            } else {
                ((MakeBookingActivity) getActivity()).showNextArrow();
            }
        }
        rv_confirm_services = viewLayout.findViewById(R.id.rv_confirm_services);
        btn_add_more_service = viewLayout.findViewById(R.id.btn_add_more_service);
        tvNoServices = viewLayout.findViewById(R.id.customer_fragment_confirm_services_tvNoServices);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rv_confirm_services.setLayoutManager(linearLayoutManager);
        rv_confirm_services.setNestedScrollingEnabled(false);
        // No copy is made: the adapter works on the same list that CustomerUtils holds for the
        // booking.
        mDataSet = CustomerUtils.newBookingServicesList;
        // A fresh adapter on each call makes a return via onResume show the list's current
        // contents.
        ConfirmServiceAdapter adapter = new ConfirmServiceAdapter(mDataSet, this);
        rv_confirm_services.setAdapter(adapter);

        // Each call installs a new listener that replaces the one set before.
        btn_add_more_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //added to avoid multiple click
                btn_add_more_service.setEnabled(false);
                try {
                    if (MainApplication.isConnected) {
                        btn_add_more_service.setEnabled(false);
                        // When isAddEdit is 2, AllCategoriesActivity is opened with the same flag
                        // before this activity closes; any other value only finishes the activity.
                        if (MakeBookingActivity.isAddEdit == 2) {
                            Intent intent = new Intent(MainApplication.sLastActivity, AllCategoriesActivity.class);
                            intent.putExtra("isAddEdit", 2);
                            startActivity(intent);
                            getActivity().finish();
                        } else {
                            getActivity().finish();
                        }
                        btn_add_more_service.setEnabled(true);

                    } else {
                        // Offline, the button is enabled again so the user can retry after the
                        // no-connection message.
                        btn_add_more_service.setEnabled(true);
                        MsgWrapper.MsgNoInternetConnection();
                    }

                } catch (Exception ex) {
                    // Any exception here, such as getActivity() being null, re-enables the button
                    // and is reported to Crashlytics instead of crashing.
                    btn_add_more_service.setEnabled(true);
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                CustomerUtils.enableClick(btn_add_more_service);
            }
        });
        // Registration goes through MainApplication.sLastActivity rather than getActivity(), and
        // only when that activity is a MakeBookingActivity with this fragment current.
        if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
            if (((MakeBookingActivity) MainApplication.sLastActivity).checkIfCurrentFragmentInstanceOfConfirmServicesFragment())
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnNextClickListener(this);
        }

        // Runs after the adapter is bound, so the host recomputes the total from the current list.
        if (getActivity() != null) {
            ((MakeBookingActivity) getActivity()).refreshTotal();
        }

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Has no effect while the shared list still holds items.
     */
    public void checkListSize() {
        if (CustomerUtils.newBookingServicesList.size() == 0) {
            // The booking gets a new empty list instead of keeping its old service list.
            CustomerUtils.newBooking.setNewBookingServices(new ArrayList<>());

            rv_confirm_services.setVisibility(View.GONE);
            tvNoServices.setVisibility(View.VISIBLE);
            if (getActivity() != null && getActivity() instanceof MakeBookingActivity) {
                ((MakeBookingActivity) getActivity()).hideNextArrow();
            }

            // Because && binds tighter than ||, this reads as (package set and services null) or
            // services empty. Right after the empty list is set, the second part can hold by
            // itself, and then the package is cleared.
            if (CustomerUtils.newBooking.getServicePackage() != null && CustomerUtils.newBooking.getNewBookingServices() == null
                    || CustomerUtils.newBooking.getNewBookingServices().isEmpty())
                CustomerUtils.newBooking.setServicePackage(null);
        }
    }


    /**
     * These accessors expose the preference snapshot; the setters change only this fragment's
     * copy, not the stored preferences.
     */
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

    public String getPublicAPIKey() {
        return publicAPIKey;
    }

    public void setPublicAPIKey(String publicAPIKey) {
        this.publicAPIKey = publicAPIKey;
    }

    /**
     * Has an empty body, so this overload does nothing.
     */
    @Override
    public void onNextClick(MakeBookingActivity makeBookingActivity) {

    }

    /**
     * Returns true on every call; this fragment adds no check of its own.
     */
    @Override
    public boolean onNextClick() {
        return true;
    }


    /**
     * Re-runs the full setup, including finding the views again, creating a new adapter and
     * recomputing the host's total.
     */
    public void refresh() {
        setViewWithData();
    }
}
