/*
 * Builds the support and feedback menu screen. On view creation and on every resume it adjusts the
 * host activity's toolbar, reads customer_id from the arguments and sets click handlers. These
 * handlers open the FAQ, terms, office chat, a call dialog, the email screen or the store listing.
 * The token and company contact data come from the "CUSTOMER_SETTING" preferences and are read
 * only in newInstance. Each handler disables its view when tapped. It then either passes the view
 * to CustomerUtils.enableClick or re-enables it directly on the offline and missing-email paths.
 */
package au.jallemex.customer.fragment.menu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.CustomerSendEmailActivity;
import au.jallemex.customer.activity.FAQActivity;
import au.jallemex.customer.activity.MenuItemsActivity;
import au.jallemex.customer.activity.TermsAndConditionsActivity;
import au.jallemex.customer.activity.chatWithOffice.ChatWithOfficeActivity;
import au.jallemex.customer.dialog.CallCompanyDialog;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

public class SupportAndFeedbackFragment extends Fragment{
    /**
     * Kept as fields because their own click handlers disable and re-enable them.
     */
    private ViewGroup ll_send_email, ll_rate_app;

    MenuItemsActivity menuItemsActivity = null;
    RelativeLayout rlFAQ;
    RelativeLayout rlTermAndConditions;
    /**
     * Stays -1 until setViewWithData reads the arguments.
     */
    int customer_id = -1;
    String email;
    View viewLayout;
    String phone, mobile;
    String access_token, company_avatar, company_name;

    /**
     * customer_id goes into the arguments Bundle, which the fragment framework restores on
     * recreation. The company data is set straight on the fields instead and is not part of the
     * arguments.
     */
    public static SupportAndFeedbackFragment newInstance(Context context,int customer_id) {
        Bundle args = new Bundle();
        SupportAndFeedbackFragment supportAndFeedbackFragment = new SupportAndFeedbackFragment();
        args.putInt("customer_id", customer_id);
        supportAndFeedbackFragment.setArguments(args);
        supportAndFeedbackFragment.setCompanyData(context);
        return supportAndFeedbackFragment;
    }

    /**
     * Every missing key becomes "", so these fields are not null after this call.
     */
    private void setCompanyData(Context context){
        SharedPreferences shared = context.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        access_token = shared.getString("access_code", "");
        company_avatar = shared.getString("company_LOGO", "");
        company_name = shared.getString("company_name", "");
        mobile = shared.getString("mobile1updated", "");
        phone = shared.getString("phone1updated", "");
        email = shared.getString("email", "");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        viewLayout = inflater.inflate(R.layout.customer_fragment_support_and_feedback, container, false);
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


    /**
     * Runs from both onViewCreated and onResume, so the first display runs it twice, and each run
     * replaces the listeners set before. Everything is inside one try block, so a failure stops
     * the wiring at that point and is recorded.
     */
    private void setViewWithData(){
        try {
            // Null when onAttach found the last activity was not a MenuItemsActivity; then the
            // toolbar is left as it is.
            if (menuItemsActivity != null) {
                menuItemsActivity.findViewById(R.id.rl_search).setVisibility(View.GONE);
                ((TextView) menuItemsActivity.findViewById(R.id.tv_title)).setText(getResources().getString(R.string.my_booking_drawer_support_feedback));
                menuItemsActivity.findViewById(R.id.rl_add_chat).setVisibility(View.GONE);
                // invalidateOptionsMenu makes the activity rebuild its options menu, so the menu
                // is recreated after hideMenuFlag is cleared.
                menuItemsActivity.hideMenuFlag = false;
                menuItemsActivity.invalidateOptionsMenu();
            }
            Bundle bundle = getArguments();
            if (bundle != null) {
                // newInstance always stores this key. Bundle.getInt would give 0 if it were
                // absent.
                customer_id = bundle.getInt("customer_id");
            }

            final ViewGroup ll_call = (ViewGroup) viewLayout.findViewById(R.id.ll_call);
            ll_rate_app = (ViewGroup) viewLayout.findViewById(R.id.ll_rate_app);
            ll_send_email = (ViewGroup) viewLayout.findViewById(R.id.ll_send_email);
            ViewGroup llChatOffice = viewLayout.findViewById(R.id.ll_chat_office);
            rlFAQ = (RelativeLayout) viewLayout.findViewById(R.id.rl_faq);
            rlTermAndConditions = (RelativeLayout) viewLayout.findViewById(R.id.rl_term_and_conditions);
            rlFAQ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The view is disabled before the activity starts and then passed to
                    // CustomerUtils.enableClick.
                    rlFAQ.setEnabled(false);
                    Intent faqIntent = new Intent(getActivity(), FAQActivity.class);
                    faqIntent.putExtra("customer_id", customer_id);
                    startActivity(faqIntent);
                    CustomerUtils.enableClick(rlFAQ);
                }
            });
            rlTermAndConditions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rlTermAndConditions.setEnabled(false);
                    Intent TermAndConditionsIntent = new Intent(getActivity(), TermsAndConditionsActivity.class);
                    TermAndConditionsIntent.putExtra("customer_id", customer_id);
                    startActivity(TermAndConditionsIntent);
                    CustomerUtils.enableClick(rlTermAndConditions);
                }
            });
            llChatOffice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rlTermAndConditions.setEnabled(false);
                    Intent chatOfficeIntent = new Intent(getActivity(), ChatWithOfficeActivity.class);
                    // The chat screen receives the token, the customer id and all the company
                    // contact fields read from the preferences.
                    chatOfficeIntent.putExtra("access_token", access_token);
                    chatOfficeIntent.putExtra("customer_id", customer_id);
                    chatOfficeIntent.putExtra("mobile", mobile);
                    chatOfficeIntent.putExtra("phone", phone);
                    chatOfficeIntent.putExtra("company_name", company_name);
                    chatOfficeIntent.putExtra("company_avatar", company_avatar);
                    startActivity(chatOfficeIntent);
                    CustomerUtils.enableClick(rlTermAndConditions);
                }
            });
            ll_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog gets phone and mobile under the keys "phone1" and "mobile1" and
                    // is shown on MainApplication.sLastActivity's fragment manager. If that fails,
                    // the error is recorded and the view is still passed to enableClick.
                    ll_call.setEnabled(false);
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("phone1", phone);
                        bundle.putString("mobile1", mobile);

                        CallCompanyDialog newFragment = new CallCompanyDialog();
                        newFragment.setArguments(bundle);
                        newFragment.show(MainApplication.sLastActivity.getSupportFragmentManager(), "callToCustomerDialog");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    CustomerUtils.enableClick(ll_call);
                }
            });

            ll_rate_app.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ll_rate_app.setEnabled(false);
                    // Offline, the view is re-enabled at once and the no-internet message is
                    // shown. Online, rateApp passes the view to enableClick after starting the
                    // store.
                    if (MainApplication.isConnected) {
                        rateApp();
                    } else {
                        ll_rate_app.setEnabled(true);
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
            ll_send_email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ll_send_email.setEnabled(false);
                    if (MainApplication.isConnected) {
                        // The email screen opens only when online and when the stored address is
                        // neither null nor empty. An empty address shows an error dialog and
                        // re-enables the view.
                        if (email != null && !email.equalsIgnoreCase("")) {
                            Intent intent = new Intent(getActivity(), CustomerSendEmailActivity.class);
                            intent.putExtra("email", email);
                            intent.putExtra("customer_id", customer_id);
                            intent.putExtra("access_token", access_token);
                            startActivity(intent);
                            CustomerUtils.enableClick(ll_send_email);
                        } else {
                            ll_send_email.setEnabled(true);
                            MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), getString(R.string.email_not_found));
                        }
                    } else {
                        ll_send_email.setEnabled(true);
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });

        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast is made only when MainApplication.sLastActivity is a MenuItemsActivity.
        // Otherwise menuItemsActivity stays null and setViewWithData skips the toolbar changes.
        if (MainApplication.sLastActivity instanceof MenuItemsActivity) {
            menuItemsActivity = (MenuItemsActivity) context;
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Runs setViewWithData again, which redoes the toolbar changes and replaces every click
     * listener.
     */
    public void refresh(){
        setViewWithData();
    }

    //            rate app
    public void rateApp() {
        try {
            this.startActivity(rateIntentForUrl("market://details"));
            CustomerUtils.enableClick(ll_rate_app);
        } catch (ActivityNotFoundException e) {
            this.startActivity(rateIntentForUrl("https://play.google.com/store/apps/details"));
            CustomerUtils.enableClick(ll_rate_app);
        }
    }

    private Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, MainApplication.getContext().getPackageName())));
        // FLAG_ACTIVITY_NO_HISTORY is always set. API 21 and above also add NEW_DOCUMENT with
        // MULTIPLE_TASK, so the listing opens as its own task; older versions add MULTIPLE_TASK
        // alone.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | (Build.VERSION.SDK_INT >= 21 ? Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK : Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags(flags);
        return intent;
    }

}
