/*
 * Lists a customer's profiles in a selection dialog and, when one is tapped, records it on the
 * shared new-booking object in CustomerUtils. The constructor reads the customer id and access
 * code from the CUSTOMER_SETTING preferences. Each bound row gets a click listener that checks
 * connectivity and then branches on the profile type. Personal profiles are applied at once, while
 * business profiles are fetched on a new thread through RequestWrapper and applied there. A
 * selection that passes the connectivity check ends in dismissRingProgress, which runs on the UI
 * thread of MainApplication.sLastActivity, hides the row's progress view, dismisses the dialog and
 * calls the callback.
 */
package au.jallemex.customer.adapter;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.customer.dialog.SelectProfileDialog;
import au.jallemex.customer.response.CustomerPersonalBusinessProfileResponse;
import au.jallemex.customer.response.CustomerSelectProfileResponse;
import au.jallemex.customer.utils.CustomerUtils;

import com.joanzapata.iconify.widget.IconTextView;

import dk.waxing.app.R;

import java.util.ArrayList;

public class SelectProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<CustomerSelectProfileResponse.SelectProfileObject> profiles;
    private AppCompatActivity activity;
    /**
     * Both values are read once in the constructor; customer_id is -1 when no id is stored.
     */
    private int customer_id;
    private String access_token;
    /**
     * dismissRingProgress dismisses this dialog and then fires generalCallback, which may be null,
     * when a selection finishes.
     */
    private SelectProfileDialog dialog;
    private GeneralCallback generalCallback;


    public SelectProfileAdapter(ArrayList<CustomerSelectProfileResponse.SelectProfileObject> profiles, AppCompatActivity activity, SelectProfileDialog dialog, GeneralCallback generalCallback) {
        this.profiles = profiles;
        this.activity = activity;
        this.dialog = dialog;
        this.generalCallback = generalCallback;

        // Mode 0 is Context.MODE_PRIVATE; missing keys fall back to -1 and an empty string.
        SharedPreferences customer_settings = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", 0);
        customer_id = customer_settings.getInt("customer_id", -1);
        access_token = customer_settings.getString("access_code", "");

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view  = LayoutInflater.from(activity).inflate(R.layout.customer_item_select_profile, parent, false);

        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        // The position is captured when the row is bound and reused later by the click listener,
        // so a tap acts on the profile this row was bound to.
        final int position = holder.getAdapterPosition();
        final ItemViewHolder mHolder = (ItemViewHolder) holder;

        mHolder.rl_add_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is disabled first so that a second tap cannot start another selection
                // while this one runs; when offline it is re-enabled at once.
                mHolder.rl_add_profile.setEnabled(false);
                if (MainApplication.isConnected) {
                    // A personal profile sets the contact type and closes the dialog here. A business
                    // profile loads its details on a worker thread and sets the contact type there.
                    if (profiles.get(position).getProfileType().equalsIgnoreCase("Personal")) {
                        CustomerUtils.newBooking.setContactType(activity.getString(R.string.residential));
                        dismissRingProgress(mHolder.ll_select);
                    } else {
                        getBusinessProfile(String.valueOf(profiles.get(position).getProfileId()), mHolder.ll_select);
                    }

                    // This runs right after the branch, so for a business profile the fetch may
                    // still be in progress on its own thread at this point.
                    CustomerUtils.enableClick(mHolder.rl_add_profile);

                } else {
                    mHolder.rl_add_profile.setEnabled(true);
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });

        // With exactly one profile there is nothing to choose, so the row selects itself while it
        // is being bound and its text and icon are never filled in. For example, a single personal
        // profile sets the residential contact type and the dialog is dismissed straight away.
        if (getItemCount() == 1) {
            mHolder.rl_add_profile.performClick();
        } else {
            try {
                // Billing details and billing address are hidden
                mHolder.tv_profile_address.setVisibility(View.GONE);
                mHolder.tv_profile_card.setVisibility(View.GONE);
                // The comparison ignores case, as the click handler's does, so any type other than
                // personal gets the work icon.
                if (profiles.get(position).getProfileType().equalsIgnoreCase("personal")) {
                    mHolder.itvIcon.setText(activity.getString(R.string.md_person));
                } else {
                    mHolder.itvIcon.setText(activity.getString(R.string.md_work));
                }
                mHolder.tv_profile_name.setText(profiles.get(position).getProfileType());
                mHolder.tv_profile_email.setText(profiles.get(position).getProfileEmail());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    /**
     * The child views are looked up in field initialisers, which run after super(itemView) has set
     * itemView.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tv_profile_name = itemView.findViewById(R.id.tv_profile_name);
        TextView tv_profile_email = itemView.findViewById(R.id.tv_profile_email);
        TextView tv_profile_card = itemView.findViewById(R.id.tv_profile_card);
        RelativeLayout rl_add_profile = itemView.findViewById(R.id.rl_add_profile);
        TextView tv_profile_address = itemView.findViewById(R.id.tv_profile_address);
        IconTextView itvIcon = itemView.findViewById(R.id.customer_item_select_profile_itvIcon);
        ViewGroup ll_select = itemView.findViewById(R.id.ll_select);
        private ItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Starts a worker thread that shows the progress view and requests the business profile by
     * customer id and parsed profile id. On an authorised response it copies the business name,
     * industry type, commercial contact type, profile id and address into the new booking.
     * Integer.parseInt throws on a non-numeric id; that exception and any other one is caught and
     * still leads to dismissRingProgress, so the dialog closes whether or not the fetch succeeded.
     */
    private void getBusinessProfile(final String id, final ViewGroup ll_select){
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showRingProgress(ll_select);

                        CustomerPersonalBusinessProfileResponse customerBusinessProfile = RequestWrapper.getCustomerBusinessProfile(customer_id, "business", Integer.parseInt(id));
                        if (customerBusinessProfile != null && customerBusinessProfile.getAuthrezed()) {
                            CustomerPersonalBusinessProfileResponse.PersonalProfile basicProfile = customerBusinessProfile.getBasicProfile();
                            // When the response is authorised but has no basic profile, the dialog
                            // is still dismissed.
                            if (basicProfile != null) {
                                CustomerUtils.newBooking.setBusinessName(basicProfile.getBusiness_name());
                                CustomerUtils.newBooking.setPropertyTypeID(String.valueOf(basicProfile.getIndustry_type_id()));
                                CustomerUtils.newBooking.setContactType(MainApplication.sLastActivity.getString(R.string.commercial));
                                CustomerUtils.newBooking.setProfile_id(basicProfile.getId());
                                CustomerUtils.setNewBookingCustomerAddress(basicProfile.getUnit_lot_number(), basicProfile.getPostcode(), basicProfile.getStreet_address(), basicProfile.getStreet_number(), basicProfile.getSuburb());
                            }
                            dismissRingProgress(ll_select);
                        } else {
                            dismissRingProgress(ll_select);
                        }
                    } catch (Exception e) {
                        dismissRingProgress(ll_select);
                        e.printStackTrace();
                    }

                }
            }).start();
        } else {
            dismissRingProgress(ll_select);
            MsgWrapper.showAlertDialog(activity.getString(R.string.No_Connection), activity.getString(R.string.check_internet_connection_and_click_try_again), activity);
        }
    }

    /**
     * This is posted to sLastActivity's UI thread because it is called from the worker thread; if
     * sLastActivity is null, nothing is shown.
     */
    private void showRingProgress(final View ll_select) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_select != null){
                            ll_select.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Hides the progress view, dismisses the dialog and fires the callback, in that order, on the
     * UI thread. When sLastActivity is null the whole step is skipped, so the dialog stays open
     * and the callback never runs.
     */
    private void dismissRingProgress(final View ll_select) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_select != null) {
                            ll_select.setVisibility(View.GONE);
                        }
                        dialog.dismiss();
                        if (generalCallback != null){
                            generalCallback.onSuccess();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
