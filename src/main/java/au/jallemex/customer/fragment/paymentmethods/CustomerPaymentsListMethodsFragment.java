/*
 * Lists a customer's saved payment methods inside the booking flow and lets the user open a dialog
 * to add one. setData does most of the work. It reads the customer id, token, gateway id and page
 * message from the CUSTOMER_SETTING preferences. It then fills mDataset from the hosting
 * MakeBookingActivity's newBookingPaymentMethods, skipping deleted entries, and binds a
 * PaymentMethodAdapter over that same list. onViewCreated calls it with false and onResume with
 * true; the true path fetches from the server in the background only when the activity's list is
 * empty. The public update, select and delete methods change or redraw the list afterwards, and
 * the activity's previous and next arrows follow whether the list has entries.
 */
package au.jallemex.customer.fragment.paymentmethods;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.CustomerAddBillingInfoDataResponse;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethod;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethodsResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.adapter.PaymentMethodAdapter;
import au.jallemex.customer.dialog.AddPaymentMethodsDialog;
import au.jallemex.customer.interfaces.IOnBackPressedFragment;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Implements IOnBackPressedFragment so MakeBookingActivity can route back presses here once
 * onViewCreated registers it with setOnBackPressedFragment.
 */
public class CustomerPaymentsListMethodsFragment extends Fragment implements IOnBackPressedFragment {

    /**
     * Root view from onCreateView; setData looks up its child views from it on every run, so it
     * must be set before setData is called.
     */
    View						view;
    RecyclerView 				rv_payments_method;
    ViewGroup					rlProgress;
    RelativeLayout				rl_add_payment_methods;
    TextView					tvPaymentMethodMessage;
    String paymentMethodsMessage;
    private PaymentMethodAdapter 						mAdapter;
    private String publicApiKey;
    int gateway_payment_id;
    private int 						customer_id;
    /**
     * Shared by reference with every PaymentMethodAdapter built here, so clearing or adding to it
     * and then calling notifyDataSetChanged updates the shown rows; it holds CustomerPaymentMethod
     * and CustomerAddBillingInfoDataResponse items.
     */
    private ArrayList<Serializable> 		mDataset=new ArrayList<>();
    /**
     * Stays empty unless the customer is logged in as account or booking, and is passed as is to
     * the payment methods request.
     */
    String accessToken = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching to the container, since the fragment manager adds the
        // returned view itself.
        view = inflater.inflate(R.layout.customer_fragment_payments_list_methods, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Registers for back presses and shows the back arrow only when the last activity is
        // MakeBookingActivity.
        if (MainApplication.sLastActivity instanceof MakeBookingActivity)
        {
            ((MakeBookingActivity)MainApplication.sLastActivity).setOnBackPressedFragment(this);
            ((MakeBookingActivity)MainApplication.sLastActivity).showPrevArrow();
        }

        // Fills the list from the activity's cached methods only; onResume follows with
        // setData(true), which may reach the server.
        setData(false);
    }


    // isServer: load the payment methods from the server when the booking has none cached yet
    private void setData(boolean isServer)
    {
        // Child views are looked up again on every call, so the repeated calls from onResume and
        // refresh rebind the same widgets.
        rl_add_payment_methods=(RelativeLayout)view.findViewById(R.id.rl_add_payment_methods);
        rv_payments_method=(RecyclerView) view.findViewById(R.id.rv_payments_method);
        rlProgress = (ViewGroup) view.findViewById(R.id.customer_fragment_payment_method_rlProgress);
        tvPaymentMethodMessage = view.findViewById(R.id.payment_method_message);


        // Logged-in customers take their id and access code from preferences, defaulting to 0 and
        // empty when never stored; otherwise the id comes from CustomerUtils.response and the
        // token keeps its previous value.
        if (CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.getContext()) || CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsBooking(MainApplication.getContext()))
        {
            SharedPreferences clickSharedPrefs = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Activity.MODE_PRIVATE);
            customer_id =clickSharedPrefs.getInt("customer_id", 0);
            accessToken = clickSharedPrefs.getString("access_code", "");
        }
        else
        {
            customer_id = CustomerUtils.response.getCustomerId();
        }

        SharedPreferences clickSharedPrefs = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Activity.MODE_PRIVATE);
        publicApiKey=clickSharedPrefs.getString("publicAPIKey","");

        gateway_payment_id =clickSharedPrefs.getInt("gateway_payment_id",0);
        // The page message defaults to empty, and only a non-empty value replaces the text set in
        // the layout.
        paymentMethodsMessage =clickSharedPrefs.getString("new_payment_methods_page_message","");

        if(paymentMethodsMessage != null) {
            if (!paymentMethodsMessage.equalsIgnoreCase("")) {
                tvPaymentMethodMessage.setText(paymentMethodsMessage);
            }
        }

        // For gateway ids 7 and 10 the add row is hidden and the rest of this method is skipped,
        // so no list is filled, no adapter is set and the arrows are left as they are.
        if (gateway_payment_id ==7 ||  gateway_payment_id ==10)
        {
            rl_add_payment_methods.setVisibility(View.GONE);
        }
        else
        {
            // Cleared first so each call rebuilds the list instead of appending to the entries of
            // the previous call.
            mDataset.clear();

            if(isServer)
            {
                if(getActivity() != null && getActivity() instanceof MakeBookingActivity)
                {
                    // A server request is made only when the activity has no cached methods; its
                    // results arrive later on the UI thread, after this method has already bound
                    // the still empty list.
                    if(((MakeBookingActivity)getActivity()).newBookingPaymentMethods.size()<=0)
                    {
                        getPaymentMethod();
                    }
                    else
                    {

                        if(getActivity() != null && getActivity() instanceof MakeBookingActivity)
                        {
                            if(((MakeBookingActivity)getActivity()).newBookingPaymentMethods.size()>0)
                            {
                                int count =((MakeBookingActivity)getActivity()).newBookingPaymentMethods.size();

                                // Keeps entries of either type whose deleted flag is false and
                                // drops everything else. For example, a cache of method A (not
                                // deleted) and billing info B (deleted) leaves mDataset holding
                                // only A.
                                for (int i=0;i<count;i++)
                                {
                                    if((((MakeBookingActivity)getActivity()).newBookingPaymentMethods.get(i) instanceof CustomerPaymentMethod) && !((CustomerPaymentMethod)(((MakeBookingActivity)getActivity()).newBookingPaymentMethods.get(i))).getIsDeleted())
                                    {
                                        mDataset.add( ((MakeBookingActivity)getActivity()).newBookingPaymentMethods.get(i));
                                    }
                                    else  if((((MakeBookingActivity)getActivity()).newBookingPaymentMethods.get(i) instanceof CustomerAddBillingInfoDataResponse) && !((CustomerAddBillingInfoDataResponse)(((MakeBookingActivity)getActivity()).newBookingPaymentMethods.get(i))).getIsDeleted())
                                    {
                                        mDataset.add( ((MakeBookingActivity)getActivity()).newBookingPaymentMethods.get(i));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if(getActivity() != null && getActivity() instanceof MakeBookingActivity)
            {
                if(((MakeBookingActivity)getActivity()).newBookingPaymentMethods.size()>0)
                {
                    int count =((MakeBookingActivity)getActivity()).newBookingPaymentMethods.size();

                    for (int i=0;i<count;i++)
                    {
                        if(((MakeBookingActivity)getActivity()).newBookingPaymentMethods.get(i) instanceof CustomerPaymentMethod &&  !((CustomerPaymentMethod)(((MakeBookingActivity)getActivity()).newBookingPaymentMethods.get(i))).getIsDeleted())
                        {
                            mDataset.add( ((MakeBookingActivity)getActivity()).newBookingPaymentMethods.get(i));
                        }
                        else if(((MakeBookingActivity)getActivity()).newBookingPaymentMethods.get(i) instanceof CustomerAddBillingInfoDataResponse &&  !((CustomerAddBillingInfoDataResponse)(((MakeBookingActivity)getActivity()).newBookingPaymentMethods.get(i))).getIsDeleted())
                        {
                            mDataset.add( ((MakeBookingActivity)getActivity()).newBookingPaymentMethods.get(i));
                        }
                    }
                }
            }

            // Turns on AppCompat's loading of vector drawables from resources, which applies
            // app-wide.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            CustomerUtils.setHardwareAcceleratedON(getActivity().getWindow());

            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            rv_payments_method.setLayoutManager(mLayoutManager);

            // A fresh adapter is built over mDataset on each call and replaces any earlier one on
            // the RecyclerView.
            mAdapter = new PaymentMethodAdapter(mDataset, getActivity());
            rv_payments_method.setAdapter(mAdapter);

            rl_add_payment_methods.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Errors while opening either dialog are printed and reported to Crashlytics
                    // instead of escaping the click handler.
                    try
                    {
                        // A gateway id of 0, which is also the preference default, shows an error
                        // dialog instead of opening AddPaymentMethodsDialog.
                        if (gateway_payment_id ==0)
                        {
                            MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.company_did_not_have_eway_account));
                        }
                        else
                        {
                            DialogFragment dialogOnFailure = new AddPaymentMethodsDialog();
                            // Shown on the last activity's fragment manager rather than through
                            // this fragment's own host.
                            dialogOnFailure.show(MainApplication.sLastActivity.getSupportFragmentManager(), "AddPaymentMethodsDialog");

                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });

            try
            {
                // Arrows change only while the activity reports this payment methods fragment as
                // current; next is shown only when at least one method is listed, otherwise it is
                // hidden.
                if (MainApplication.sLastActivity instanceof MakeBookingActivity && ((MakeBookingActivity)MainApplication.sLastActivity).checkIfCurrentFragmentInstanceOfCustomerPaymentMethodsFragment()) {
                    ((MakeBookingActivity)MainApplication.sLastActivity).showPrevArrow();
                    if (mDataset.size() > 0) {
                        ((MakeBookingActivity)MainApplication.sLastActivity).showNextArrow();
                    }else {
                        ((MakeBookingActivity)MainApplication.sLastActivity).hideNextArrow();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Copies every entry of the activity's newBookingPaymentMethods into mDataset, without the
     * deleted filter setData applies, then binds a new adapter over the list. The activity check
     * also covers a detached fragment, since getActivity then returns null.
     */
    public void updatePaymentMethodList()
    {
        try
        {
            if(getActivity() != null && getActivity() instanceof MakeBookingActivity)
            {
                mDataset.clear();
                mDataset.addAll(((MakeBookingActivity)getActivity()).newBookingPaymentMethods);
                // The old adapter is notified first, then replaced by a new one built over the
                // same list.
                mAdapter.notifyDataSetChanged();

                mAdapter = new PaymentMethodAdapter(mDataset, getActivity());
                rv_payments_method.setAdapter(mAdapter);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Only asks the current adapter to redraw from mDataset, which is left as it is; nothing
     * happens when the fragment is detached.
     */
    public void selectedPaymentMethodList()
    {
        try
        {
            if(getActivity() != null && getActivity() instanceof MakeBookingActivity)
            {
                mAdapter.notifyDataSetChanged();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Removes the first entry of either type whose id equals the given id; an id that matches
     * nothing leaves the list unchanged. The activity's own cached list is not changed here.
     */
    public void deletePaymentMethodList(int id)
    {
        try
        {
                for (int i=0;i<mDataset.size();i++)
                {
                    if(mDataset.get(i) instanceof CustomerPaymentMethod)
                    {
                        if(((CustomerPaymentMethod)mDataset.get(i)).getId() ==id)
                        {
                            // Breaking right after the removal keeps the loop from reading shifted
                            // indices; for example, with ids [3, 8, 5] and id 8 the list becomes
                            // [3, 5] and the loop stops.
                            mDataset.remove(i);
                            break;
                        }
                    }
                    else if(mDataset.get(i) instanceof CustomerAddBillingInfoDataResponse)
                    {
                        if(((CustomerAddBillingInfoDataResponse)mDataset.get(i)).getId() ==id)
                        {
                            mDataset.remove(i);
                            break;
                        }
                    }
                }

                // A new adapter is bound only while attached, because its constructor takes the
                // activity.
                if(getActivity() != null)
                {
                    mAdapter = new PaymentMethodAdapter(mDataset, getActivity());
                    rv_payments_method.setAdapter(mAdapter);
                }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try
        {
            // Reloads with the server flag, which fetches only if the activity's cache is empty.
            setData(true);

            // The first cast runs before the instanceof checks, so any other type of last activity
            // throws and lands in the catch block with no arrow changes. Next is shown when the
            // activity's cache, rather than mDataset, is non-empty.
            if (((MakeBookingActivity)MainApplication.sLastActivity).checkIfCurrentFragmentInstanceOfCustomerPaymentMethodsFragment() && getActivity() != null && getActivity() instanceof MakeBookingActivity && ((MakeBookingActivity)getActivity()).newBookingPaymentMethods.size()>0 && MainApplication.sLastActivity instanceof MakeBookingActivity)
            {
                ((MakeBookingActivity) MainApplication.sLastActivity).showNextArrow();
                ((MakeBookingActivity) MainApplication.sLastActivity).showPrevArrow();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onBackPressedFragment() {

        try
        {
            // Back on this screen finishes the last activity when it is MakeBookingActivity; for
            // any other activity nothing happens.
            if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                MainApplication.sLastActivity.finish();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Public entry that rebuilds the list with the server flag set, the same path onResume takes.
     */
    public void refresh()
    {
        setData(true);
    }

    /**
     * Loads the customer's payment methods on a new background thread when MainApplication reports
     * a connection; otherwise nothing happens and no progress is shown. Every view change is
     * posted to the last activity's UI thread. The success, empty, unauthorized and failed-request
     * paths each post a step that shows the list again and hides the progress.
     */
    private void getPaymentMethod()
    {
        if(MainApplication.isConnected)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {
                                try {
                                    // Hides the list and shows progress before the request starts;
                                    // this is posted because views may only be touched on the UI
                                    // thread.
                                    rv_payments_method.setVisibility(View.GONE);
                                    rlProgress.setVisibility(View.VISIBLE);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        });

                        // Runs the blocking request on this background thread with the stored
                        // token and customer id; a null or unauthorized result skips to restoring
                        // the views.
                        final CustomerPaymentMethodsResponse customerProfile = RequestWrapper.getCustomerPaymentMethods(accessToken, customer_id, 0);
                        if(customerProfile !=null && customerProfile.isAuthorized())
                        {
                            if(customerProfile.getCustomer_payment_methods()!=null)
                            {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run() {
                                        try
                                        {
                                            for (int i=0;i<customerProfile.getCustomer_payment_methods().size();i++)
                                            {
                                                // Each non-deleted method is appended to the
                                                // activity's cache with no duplicate check, so a
                                                // later setData can fill from that cache instead of
                                                // calling the server again.
                                                if(getActivity() != null && getActivity() instanceof MakeBookingActivity && !customerProfile.getCustomer_payment_methods().get(i).getIsDeleted())
                                                {
                                                    ((MakeBookingActivity)getActivity()).newBookingPaymentMethods.add(customerProfile.getCustomer_payment_methods().get(i));

                                                }

                                                // Only CustomerPaymentMethod entries are compared by
                                                // id, so a billing info entry with the same id does
                                                // not block the add. For example, with mDataset
                                                // holding method 5 and a response of methods 5 and
                                                // 6, only 6 is added.
                                                boolean exist = false;
                                                for (int j=0;j<mDataset.size();j++)
                                                {
                                                    if(mDataset.get(j) instanceof  CustomerPaymentMethod && ((CustomerPaymentMethod) mDataset.get(j)).getId() == customerProfile.getCustomer_payment_methods().get(i).getId())
                                                    {
                                                        exist = true;
                                                        break;
                                                    }
                                                }

                                                if(!exist && !customerProfile.getCustomer_payment_methods().get(i).getIsDeleted())
                                                    mDataset.add(customerProfile.getCustomer_payment_methods().get(i));
                                            }

                                            // The adapter already wraps mDataset, so notifying it
                                            // is enough to show the new rows.
                                            mAdapter.notifyDataSetChanged();

                                            // Shows the next arrow once the list has entries,
                                            // without the current-fragment check setData applies.
                                            if(mDataset.size() > 0 && MainApplication.sLastActivity instanceof MakeBookingActivity)
                                            {
                                                ((MakeBookingActivity) MainApplication.sLastActivity).showNextArrow();
                                            }

                                            rv_payments_method.setVisibility(View.VISIBLE);
                                            rlProgress.setVisibility(View.GONE);
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                            }
                            else if(MainApplication.sLastActivity != null)
                            {
                                // A successful response with no method list only restores the
                                // views and adds nothing.
                                MainApplication.sLastActivity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try {
                                            rv_payments_method.setVisibility(View.VISIBLE);
                                            rlProgress.setVisibility(View.GONE);
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                            }
                        }
                        else if(MainApplication.sLastActivity != null)
                        {
                            // A null or unauthorized response restores the views and adds nothing.
                            MainApplication.sLastActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try {
                                        rv_payments_method.setVisibility(View.VISIBLE);
                                        rlProgress.setVisibility(View.GONE);
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }
                    }
                    catch (Exception e)   {
                        // A failed request is printed but not reported to Crashlytics, unlike the
                        // UI steps; the views are restored only if a last activity is still
                        // recorded.
                        if(MainApplication.sLastActivity != null)
                        {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try {
                                        rv_payments_method.setVisibility(View.VISIBLE);
                                        rlProgress.setVisibility(View.GONE);
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

}
