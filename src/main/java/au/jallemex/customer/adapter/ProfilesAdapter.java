/*
 * Shows a list of profile rows in which the first row always opens the personal profile and every
 * later row opens a business profile for editing. The list holds integers, and for each row after
 * the first the integer at that position is sent as the business profile id. Each click checks
 * MainApplication.isConnected before starting CustomerPersonalBusinessProfileActivity for a
 * result. When there is no connection it shows a no-connection message instead.
 */
package au.jallemex.customer.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.CustomerPersonalBusinessProfileActivity;
import au.jallemex.customer.utils.CustomerUtils;

import dk.waxing.app.R;

import java.util.ArrayList;

public class ProfilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Request code for opening the personal profile, under which the result returns to the hosting
     * activity's onActivityResult.
     */
    public static int REQUEST_CUSTOMER_PERSONAL_PROFILE_ACTIVITY = 3000;

    /**
     * Request code for editing a business profile, kept distinct from the personal one so the two
     * results can be told apart.
     */
    public static int REQUEST_EDIT_BUSINESS_PROFILE = 666;

    /**
     * One entry per row; the value at index 0 is never read, because that row is always the
     * personal profile.
     */
    private ArrayList<Integer> profiles;

    Activity activity;

    public ProfilesAdapter(ArrayList<Integer> profiles, Activity activity) {
        this.profiles = profiles;
        this.activity = activity;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.customer_item_profiles, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int listPosition) {
        // The position is read from the holder and captured by the listeners below, so a click
        // uses the position as of this bind.
        final int position = holder.getAdapterPosition();
        final ItemViewHolder mHolder = (ItemViewHolder) holder;
        if (position == 0) {
            //as first item in profile list is always personal profile
            mHolder.tv_profile_name.setText(activity.getString(R.string.personal_profile));
            mHolder.rl_add_profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled at once so a quick second tap cannot start the activity twice; the
                    // offline branch re-enables it so the user can retry.
                    mHolder.rl_add_profile.setEnabled(false);
                    if (MainApplication.isConnected) {
                        Intent personalProfileActivityIntent = new Intent(activity, CustomerPersonalBusinessProfileActivity.class);
                        activity.startActivityForResult(personalProfileActivityIntent, REQUEST_CUSTOMER_PERSONAL_PROFILE_ACTIVITY);
                        CustomerUtils.enableClick(mHolder.rl_add_profile);
                    } else {
                        mHolder.rl_add_profile.setEnabled(true);
                        MsgWrapper.MsgNoInternetConnection();
                    }

                }
            });
        } else {
            mHolder.tv_profile_name.setText(activity.getString(R.string.business_profile));
            mHolder.rl_add_profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //OPEN BUSINESS ACTIVITY TO EDIT PROFILE
                    mHolder.rl_add_profile.setEnabled(false);
                    if (MainApplication.isConnected) {
                        Intent businessProfileActivity = new Intent(activity, CustomerPersonalBusinessProfileActivity.class);
                        businessProfileActivity.putExtra("isEditBusinessProfile", true);
                        // The extras open the activity in edit mode for this id; e.g. with
                        // profiles [0, 42], tapping row 1 sends 42.
                        businessProfileActivity.putExtra("business_profile_id", profiles.get(position));
                        activity.startActivityForResult(businessProfileActivity, REQUEST_EDIT_BUSINESS_PROFILE);
                        CustomerUtils.enableClick(mHolder.rl_add_profile);
                    } else {
                        mHolder.rl_add_profile.setEnabled(true);
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        // One row per entry, so an empty list shows no rows at all, not even the personal profile.
        return profiles.size();
    }


    private class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tv_profile_name;
        RelativeLayout rl_add_profile;


        private ItemViewHolder(View itemView) {
            super(itemView);
            tv_profile_name = (TextView) itemView.findViewById(R.id.tv_profile_name);
            rl_add_profile = (RelativeLayout) itemView.findViewById(R.id.rl_add_profile);

        }

    }
}
