/*
 * Hosts a two-page ViewPager for the booking flow: page 0 lists the customer's saved payment
 * methods and page 1 is an add-method form chosen by the gateway id read from the
 * "CUSTOMER_SETTING" preferences. The gateway key and id are loaded by newInstance or onCreate,
 * and setData then builds the pages, the adapter and a page listener that refreshes each page as
 * it is selected. The fragment registers itself with MakeBookingActivity as its next, previous and
 * back handler and shows or hides the activity's arrows depending on the page and on whether any
 * payment methods exist. Public methods let the activity submit or check the form on page 1, or
 * refresh, select or delete entries in the list on page 0 and then clear the form.
 */
package au.jallemex.customer.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.adapter.PaymentMethodsViewPagerAdapter;
import au.jallemex.customer.fragment.paymentgatewaysmethods.AddPaymentMethodAuthorizeNetFragment;
import au.jallemex.customer.fragment.paymentgatewaysmethods.AddPaymentMethodStripeFragment;
import au.jallemex.customer.fragment.paymentgatewaysmethods.AddPaymentMethodWePayFragment;
import au.jallemex.customer.fragment.paymentgatewaysmethods.AddPaymentMethodWebViewFragment;
import au.jallemex.customer.fragment.paymentmethods.CustomerPaymentsListMethodsFragment;
import au.jallemex.customer.interfaces.IOnBackPressedFragment;
import au.jallemex.customer.interfaces.IOnNextClickListener;
import au.jallemex.customer.interfaces.IOnPrevClickListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method that reaches the form looks it up at adapter index 1 and the list at index 0, so
 * the order in which setData adds pages must stay list first, form second.
 */
public class CustomerPaymentMethodsFragment extends Fragment implements IOnNextClickListener, IOnPrevClickListener, IOnBackPressedFragment {
    private View view;
    public ViewPager vp_payment_methods;
    public PaymentMethodsViewPagerAdapter paymentMethodsViewPagerAdapter;
    SharedPreferences preferences;
    /**
     * Page fragments handed to the adapter; filled only once, on the first setData(true) call
     * while the list is empty.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private String publicAPIKey;
    int gateway_payment_id;
    /**
     * Last offset reported by onPageScrolled, read when a scroll starts settling to tell a real
     * swipe from a page that is already at rest.
     */
    float pagePositionOffset = 0;
    MakeBookingActivity makeBookingActivity;
    /**
     * Index of the selected page, updated in onPageSelected; it stays 0 until the user or code
     * first changes the page.
     */
    public int position = 0;

    /**
     * Reads the gateway key and id from preferences at creation. These values are not saved in the
     * fragment's arguments, so a fragment recreated by the system reads them again in onCreate.
     */
    public static CustomerPaymentMethodsFragment newInstance(Context context) {
        CustomerPaymentMethodsFragment fragment = new CustomerPaymentMethodsFragment();
        fragment.setPublicAPIKey(context);
        return fragment;
    }

    /**
     * Missing keys fall back to an empty key and id 0; id 0 matches no specific branch in setData,
     * so the web-view form is chosen.
     */
    private void setPublicAPIKey(Context context){
        SharedPreferences preferences = context.getSharedPreferences("CUSTOMER_SETTING", 0);
        publicAPIKey = preferences.getString("publicAPIKey", "");
        gateway_payment_id = preferences.getInt("gateway_payment_id", 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws if the host is not a MakeBookingActivity; the scroll listener relies on
        // this reference being set.
        makeBookingActivity = (MakeBookingActivity) getActivity();
        // newInstance always leaves the key non-null, so a null key here means the fragment was
        // created without it and the preferences are read again from the host.
        if (publicAPIKey == null)
            setPublicAPIKey(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view =  inflater.inflate(R.layout.customer_fragment_payment_methods, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A false refresh adds no pages, so the pager gets an adapter over an empty list until
        // refresh() later calls setData(true).
        setData(false);
    }

    private void setData(boolean refresh){
        try {
            preferences = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", 0);
            vp_payment_methods = view.findViewById(R.id.vp_payment_methods);
            // The isEmpty check stops repeated refreshes from appending a second set of pages.
            if(refresh&&fragments.isEmpty()) {
                fragments.add(new CustomerPaymentsListMethodsFragment());

                try {
                    // Ids 3, 5, 6 and 8 each pick a dedicated form; any other id, including the
                    // default 0, gets the web-view form. A failure here is only printed, leaving
                    // the list page as the sole page.
                    if(gateway_payment_id==3)
                        fragments.add(AddCardFragment.newInstance(publicAPIKey, true));
                    else if(gateway_payment_id==5)
                        fragments.add(AddPaymentMethodStripeFragment.newInstance(publicAPIKey, true));
                    else if(gateway_payment_id==6)
                        fragments.add(AddPaymentMethodWePayFragment.newInstance(publicAPIKey, true));
                    else if(gateway_payment_id==8)
                        fragments.add(AddPaymentMethodAuthorizeNetFragment.newInstance(publicAPIKey, true));
                    else fragments.add(AddPaymentMethodWebViewFragment.newInstance(true));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            // A new adapter is built on every call over the same fragments list, replacing the
            // previous one on the pager.
            paymentMethodsViewPagerAdapter = new PaymentMethodsViewPagerAdapter(getFragmentManager(), fragments);
            vp_payment_methods.setAdapter(paymentMethodsViewPagerAdapter);
            if ((gateway_payment_id != 7)||(gateway_payment_id != 10)) {
                vp_payment_methods.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    // Page holds the item the pager is settling to, read only inside
                    // onPageScrollStateChanged.
                    private int Page = -1;

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        pagePositionOffset = positionOffset;
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Keeps the outer position field in step so
                        // checkIfCurrentFragmentInstanceOfCustomerCreditCardFragment tests the
                        // visible page.
                        CustomerPaymentMethodsFragment.this.position = position;
                        // The chain tries each page type in turn and calls refresh on the one that
                        // matches, so a newly shown page reloads its contents.
                        if (paymentMethodsViewPagerAdapter.getFragment(position) instanceof CustomerPaymentsListMethodsFragment)
                            ((CustomerPaymentsListMethodsFragment) paymentMethodsViewPagerAdapter.getFragment(position)).refresh();
                        else if (paymentMethodsViewPagerAdapter.getFragment(position) instanceof AddCardFragment)
                            ((AddCardFragment) paymentMethodsViewPagerAdapter.getFragment(position)).refresh();
                        else if (paymentMethodsViewPagerAdapter.getFragment(position) instanceof AddPaymentMethodStripeFragment)
                            ((AddPaymentMethodStripeFragment) paymentMethodsViewPagerAdapter.getFragment(position)).refresh();
                        else if (paymentMethodsViewPagerAdapter.getFragment(position) instanceof AddPaymentMethodWePayFragment)
                            ((AddPaymentMethodWePayFragment) paymentMethodsViewPagerAdapter.getFragment(position)).refresh();
                        else if (paymentMethodsViewPagerAdapter.getFragment(position) instanceof AddPaymentMethodAuthorizeNetFragment)
                            ((AddPaymentMethodAuthorizeNetFragment) paymentMethodsViewPagerAdapter.getFragment(position)).refresh();
                        else if (paymentMethodsViewPagerAdapter.getFragment(position) instanceof AddPaymentMethodWebViewFragment)
                            ((AddPaymentMethodWebViewFragment) paymentMethodsViewPagerAdapter.getFragment(position)).refresh();
                        // The form page hides both arrows; any other page shows them again only
                        // when the activity already holds at least one payment method.
                        if (position == 1) {
                            if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                                ((MakeBookingActivity) MainApplication.sLastActivity).hidePrevArrow();
                                ((MakeBookingActivity) MainApplication.sLastActivity).hideNextArrow();
                            }
                        } else {
                            if (getActivity() != null && getActivity() instanceof MakeBookingActivity && ((MakeBookingActivity) getActivity()).newBookingPaymentMethods.size() > 0) {
                                if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                                    ((MakeBookingActivity) MainApplication.sLastActivity).showNextArrow();
                                    ((MakeBookingActivity) MainApplication.sLastActivity).showPrevArrow();
                                }
                            }
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // Runs when a swipe is released and the pager animates to its target, so
                        // getCurrentItem already gives the destination page.
                        if (state == ViewPager.SCROLL_STATE_SETTLING) {
                            Page = vp_payment_methods.getCurrentItem();
                            // Example: releasing a swipe towards page 1 with offset 0.4 switches
                            // the toolbar, while settling on page 0, or on page 1 with offset 0,
                            // sets the progress bar to 5 instead.
                            if (Page == 1 && pagePositionOffset != 0)
                                makeBookingActivity.changeToolbarOnPayment();
                            else makeBookingActivity.setProgressBar(5);
                        }
                    }
                });
            }

            // Registers this fragment as the activity's next, previous and back handler each time
            // the pages are set up, so the activity forwards those events here.
            if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnNextClickListener(this);
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnPrevClickListener(this);
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnBackPressedFragment(this);
                ((MakeBookingActivity) MainApplication.sLastActivity).showPrevArrow();
            }

            // On the list page the next arrow is shown when payment methods exist; with none, it
            // is hidden except for gateway ids 7 and 10, where it stays visible.
            if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                if (getActivity() != null && getActivity() instanceof MakeBookingActivity && ((MakeBookingActivity) getActivity()).newBookingPaymentMethods.size() > 0) {
                    if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                        ((MakeBookingActivity) MainApplication.sLastActivity).showNextArrow();
                    }
                } else {
                    if(!((gateway_payment_id == 7)||(gateway_payment_id == 10))) {
                        if (MainApplication.sLastActivity instanceof MakeBookingActivity)
                            ((MakeBookingActivity) MainApplication.sLastActivity).hideNextArrow();
                    }else {
                        if (MainApplication.sLastActivity instanceof MakeBookingActivity)
                            ((MakeBookingActivity) MainApplication.sLastActivity).showNextArrow();
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public boolean onNextClick() {
        // Returns true and does nothing else; the overload taking the activity has an empty body.
        return true;
    }

    @Override
    public void onNextClick(MakeBookingActivity makeBookingActivity) {

    }

    @Override
    public boolean onPrevClick() {
        // Returns true and does nothing else, mirroring onNextClick.
        return true;
    }

    @Override
    public void onPrevClick(MakeBookingActivity makeBookingActivity) {

    }

    public void refresh() {
        // Public entry point that fills the pages on first use and rebuilds the adapter and arrow
        // state on later calls.
        setData(true);
    }

    public void openPaymentMethods(int position) {
        // Expects setData to have run first, since the pager field is assigned there.
        vp_payment_methods.setCurrentItem(position);
    }

    /**
     * Sends the form on page 1 for ids 3, 5, 6 and 8 and does nothing for other ids; any
     * exception, such as a page-1 type that does not match the id, is only printed.
     */
    public void addNewCreditCard(ProgressBar progress, TextView btn){
        try {
            if(gateway_payment_id == 3) {
                ((AddCardFragment) paymentMethodsViewPagerAdapter.getFragment(1)).sendCreditCardInfo(progress, btn);
            } else if(gateway_payment_id == 5){
                ((AddPaymentMethodStripeFragment) paymentMethodsViewPagerAdapter.getFragment(1)).sendPaymentMethodInfo(progress, btn);
            } else if(gateway_payment_id == 6){
                ((AddPaymentMethodWePayFragment) paymentMethodsViewPagerAdapter.getFragment(1)).sendPaymentMethodInfo(progress, btn);
            } else if(gateway_payment_id == 8){
                ((AddPaymentMethodAuthorizeNetFragment) paymentMethodsViewPagerAdapter.getFragment(1)).sendPaymentMethodInfo(progress, btn);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Any id other than 5, 6 or 8 is treated as an AddCardFragment. This method has no try/catch,
     * so a failed cast or lookup reaches the caller.
     */
    public boolean checkNewCreditCardData(){
        if(gateway_payment_id == 5)
            return ((AddPaymentMethodStripeFragment) paymentMethodsViewPagerAdapter.getFragment(1)).checkData();
        else if(gateway_payment_id == 6)
            return ((AddPaymentMethodWePayFragment) paymentMethodsViewPagerAdapter.getFragment(1)).checkData();
        else if(gateway_payment_id == 8)
            return ((AddPaymentMethodAuthorizeNetFragment) paymentMethodsViewPagerAdapter.getFragment(1)).checkData();
        else return ((AddCardFragment) paymentMethodsViewPagerAdapter.getFragment(1)).checkData();
    }

    /**
     * Moves back to the list page before asking it to reload, then clears the form so the next
     * visit to page 1 starts empty.
     */
    public void updatePaymentMethodList(){
        try {
            vp_payment_methods.setCurrentItem(0);
            ((CustomerPaymentsListMethodsFragment) paymentMethodsViewPagerAdapter.getFragment(0)).updatePaymentMethodList();
            // The inner try keeps a form-reset failure from skipping the showNextArrow call below.
            try {
                if (gateway_payment_id == 3)
                    ((AddCardFragment) paymentMethodsViewPagerAdapter.getFragment(1)).resetAllField();
                else if (gateway_payment_id == 5)
                    ((AddPaymentMethodStripeFragment) paymentMethodsViewPagerAdapter.getFragment(1)).resetAllField();
                else if (gateway_payment_id == 6)
                    ((AddPaymentMethodWePayFragment) paymentMethodsViewPagerAdapter.getFragment(1)).resetAllField();
                else if (gateway_payment_id == 8)
                    ((AddPaymentMethodAuthorizeNetFragment) paymentMethodsViewPagerAdapter.getFragment(1)).resetAllField();
            } catch (Exception e){
                e.printStackTrace();
            }
            if (MainApplication.sLastActivity instanceof MakeBookingActivity)
                ((MakeBookingActivity) MainApplication.sLastActivity).showNextArrow();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Same steps as updatePaymentMethodList, except that the list page is asked to apply the
     * selected method instead of reloading.
     */
    public void selectedPaymentMethodList(){
        try {
            vp_payment_methods.setCurrentItem(0);
            ((CustomerPaymentsListMethodsFragment) paymentMethodsViewPagerAdapter.getFragment(0)).selectedPaymentMethodList();
            try {
                if (gateway_payment_id == 3)
                    ((AddCardFragment) paymentMethodsViewPagerAdapter.getFragment(1)).resetAllField();
                else if (gateway_payment_id == 5)
                    ((AddPaymentMethodStripeFragment) paymentMethodsViewPagerAdapter.getFragment(1)).resetAllField();
                else if (gateway_payment_id == 6)
                    ((AddPaymentMethodWePayFragment) paymentMethodsViewPagerAdapter.getFragment(1)).resetAllField();
                else if (gateway_payment_id == 8)
                    ((AddPaymentMethodAuthorizeNetFragment) paymentMethodsViewPagerAdapter.getFragment(1)).resetAllField();
            } catch (Exception e){
                e.printStackTrace();
            }
            if (MainApplication.sLastActivity instanceof MakeBookingActivity)
                ((MakeBookingActivity) MainApplication.sLastActivity).showNextArrow();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Same steps as updatePaymentMethodList, passing cardId through to the list page so it removes
     * that entry.
     */
    public void deletePaymentMethodList(int cardId) {
        try {
            vp_payment_methods.setCurrentItem(0);
            ((CustomerPaymentsListMethodsFragment) paymentMethodsViewPagerAdapter.getFragment(0)).deletePaymentMethodList(cardId);
            try {
                if (gateway_payment_id == 3)
                    ((AddCardFragment) paymentMethodsViewPagerAdapter.getFragment(1)).resetAllField();
                else if (gateway_payment_id == 5)
                    ((AddPaymentMethodStripeFragment) paymentMethodsViewPagerAdapter.getFragment(1)).resetAllField();
                else if (gateway_payment_id == 6)
                    ((AddPaymentMethodWePayFragment) paymentMethodsViewPagerAdapter.getFragment(1)).resetAllField();
                else if (gateway_payment_id == 8)
                    ((AddPaymentMethodAuthorizeNetFragment) paymentMethodsViewPagerAdapter.getFragment(1)).resetAllField();
            } catch (Exception e){
                e.printStackTrace();
            }
            if (MainApplication.sLastActivity instanceof MakeBookingActivity)
                ((MakeBookingActivity) MainApplication.sLastActivity).showNextArrow();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onBackPressedFragment() {
        try {
            // Back on the form page returns to the list and restores both arrows only if payment
            // methods exist; on the list page it finishes the activity held in
            // MainApplication.sLastActivity.
            if(vp_payment_methods.getCurrentItem() == 1) {
                vp_payment_methods.setCurrentItem(0);
                if (getActivity() != null && getActivity() instanceof MakeBookingActivity && ((MakeBookingActivity) getActivity()).newBookingPaymentMethods.size() > 0) {
                    if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                        ((MakeBookingActivity) MainApplication.sLastActivity).showNextArrow();
                        ((MakeBookingActivity) MainApplication.sLastActivity).showPrevArrow();
                    }
                }
            } else MainApplication.sLastActivity.finish();
        } catch (Exception  e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public boolean checkIfCurrentFragmentInstanceOfCustomerCreditCardFragment() {
        // True only for the four dedicated form types; the list page and the web-view form give
        // false.
        return ((paymentMethodsViewPagerAdapter.getFragment(position))instanceof AddCardFragment||
                (paymentMethodsViewPagerAdapter.getFragment(position))instanceof AddPaymentMethodStripeFragment||
                (paymentMethodsViewPagerAdapter.getFragment(position))instanceof AddPaymentMethodWePayFragment||
                (paymentMethodsViewPagerAdapter.getFragment(position))instanceof AddPaymentMethodAuthorizeNetFragment);
    }
}
