/*
 * Binds the services tab of the profile screen as a single RecyclerView that mixes section
 * headers, working-hour day rows, an operational-area link row, service rows with an availability
 * switch, and a footer. The types list gives each position's row kind, and mDataset holds the
 * matching object at the same index, which bind casts according to that kind. Flipping a service
 * switch starts a background thread that sends an enable or disable request through
 * RequestWrapper. While the request runs, the row shows a spinner and is flagged in
 * sparseEnableDisableArray; afterwards the thread updates the stored ServiceAvailabilityItem,
 * profile completeness and the list, or puts the switch back. Working-hour rows and the header's
 * add control open DialogWorkingHours with the owning fragment as its target.
 */
package au.jallemex.app.adapter.profileAdapters;

import android.content.Intent;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.activity.profile.OperationalAreaActivity;
import au.jallemex.app.activity.profile.ProfileActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.ServicesAvailabilityAddDeleteResponse;
import au.jallemex.app.api.respone.WorkingHoursResult;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ServiceAvailabilityItem;
import au.jallemex.app.dialog.DialogWorkingHours;
import au.jallemex.app.fragment.profilefragments.WorkingHourContractorServicesFragment;
import au.jallemex.app.models.WorkingHour;
import au.jallemex.app.singleton.ProfileSignelton;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Every UI change made from a worker thread here goes through
 * MainApplication.sLastActivity.runOnUiThread. When that activity is null, those updates are
 * skipped, but the network call itself still runs.
 */
public class ServicesTabRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Set only in the success branches of the two request methods, to the singleton's current
     * ProfileResponse, so that the new completeness value can be written into its user profile
     * object.
     */
    private ProfileResponse profileResponse;
    /**
     * Row-kind codes as stored in types and returned by getItemViewType. Any code not listed here,
     * for example 3, falls through to the last branch of both onCreateViewHolder and
     * onBindViewHolder and is drawn as a greyed text row.
     */
    private final int VIEW_TOP = 0;
    private final int VIEW_WORKING_HOUR = 1;
    private final int VIEW_SERVICES = 2;
    private final int VIEW_FOOTER = 4;
    private final int VIEW_OPERATIONAL_AREA = 5;
    /**
     * Passed with setTargetFragment when DialogWorkingHours is shown, so the dialog can report
     * back to the fragment under this code.
     */
    private final int REQUEST_WORKING_HOURS_CODE = 123;

    /**
     * Maps an adapter position to true while an enable or disable request for that row is running.
     * Keys that were never set read as false, so a fresh row binds without the spinner. Entries
     * are written only on the UI thread, through the posted tasks in showRingProgress and
     * clearInFlight.
     */
    private SparseBooleanArray sparseEnableDisableArray = new SparseBooleanArray();
    /**
     * One row-kind code per position. Its size is the item count, so mDataset must hold an object
     * of the matching class at each of the same indices.
     */
    private List<Integer> types;
    /**
     * Objects for each row: String for headers, the operational-area row and greyed rows;
     * WorkingHoursResult for day rows; ServiceAvailabilityItem for service rows. The disable
     * success path removes and appends entries in this list directly.
     */
    private List<Serializable> mDataset;
    /**
     * Handed to DialogWorkingHours along with mDataset each time the dialog opens.
     */
    private ArrayList<WorkingHoursResult> sortedWorkingHoursList;
    /**
     * Emptied and refilled from the local service store after a successful enable, then given to
     * the fragment's addAllItemsToList to rebuild the rows.
     */
    private ArrayList<Serializable> sortedServicesList;
    /**
     * Rebuilt on every bind of a service row. Each holder keeps its own copy in checkListener,
     * which the revert code uses to reattach the listener.
     */
    private CompoundButton.OnCheckedChangeListener checkServiceListener;

    /**
     * Target of the working-hours dialog, source of the working_hours string, and receiver of the
     * refreshed service list after an enable.
     */
    private WorkingHourContractorServicesFragment fragment;

    /**
     * Keeps references to the lists passed in rather than copies, so the caller and this adapter
     * see the same contents.
     */
    public ServicesTabRecyclerViewAdapter(List<Serializable> myDataset,
                                          List<Integer> types,
                                          ArrayList<WorkingHoursResult> sortedWorkingHoursList,
                                          ArrayList<Serializable> sortedServicesList,
                                          WorkingHourContractorServicesFragment fragment) {
        mDataset = myDataset;
        this.fragment = fragment;
        this.types = types;
        this.sortedWorkingHoursList = sortedWorkingHoursList;
        this.sortedServicesList = sortedServicesList;

    }

    /**
     * Returns the stored code unchanged, so the values in types must be one of the constants above
     * or the fallback code.
     */
    @Override
    public int getItemViewType(int position) {
        return types.get(position);
    }

    /**
     * Picks a layout and holder class per row kind. Inflation uses MainApplication.sLastActivity
     * as the context, not the parent view's context, with attachToRoot set to false so the
     * RecyclerView can attach the view itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == VIEW_TOP) {
            View view;
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_recyclerview_services_tab_top, parent, false);
            holder = new TopViewHolder(view);
        } else if (viewType == VIEW_WORKING_HOUR) {
            View view;
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.list_item_working_hours, parent, false);
            holder = new WorkingHourViewHolder(view);
        } else if (viewType == VIEW_OPERATIONAL_AREA) {
            View view;
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.list_item_select_operational_area, parent, false);
            holder = new SelectOperationalAreaViewHolder(view);
        } else if (viewType == VIEW_SERVICES) {
            View view;
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.list_item_services_available, parent, false);
            holder = new ServicesViewHolder(view);
        } else if (viewType == VIEW_FOOTER) {
            View view;
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.footer, parent, false);
            holder = new FooterViewHolder(view);
        } else {
            // Fallback rows reuse the working-hours layout; onBindViewHolder then hides the hours
            // text and greys the day text.
            View view;
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.list_item_working_hours, parent, false);
            holder = new WorkingHourViewHolder(view);
        }
        return holder;
    }

    /**
     * Dispatches on types.get(position) and casts both the holder and the mDataset entry to the
     * classes that onCreateViewHolder pairs with that code.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (types.get(position) == VIEW_TOP) {
            // The add-working-hour control is shown only on the header whose text matches the
            // working_hours string, ignoring case. Every other header hides it, which also clears
            // the state a recycled holder may carry.
            if (((String) mDataset.get(position)).equalsIgnoreCase(fragment.getString(R.string.working_hours))) {
                ((TopViewHolder) holder).llAddWorkingHour.setVisibility(View.VISIBLE);
                ((TopViewHolder) holder).llAddWorkingHour.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The two null arguments mark this as adding a new entry. The day-row
                            // click passes its WorkingHoursResult in the third argument instead.
                            DialogWorkingHours dialog = DialogWorkingHours.newInstance(sortedWorkingHoursList, mDataset, null, null);
                            // The dialog result goes to the fragment, not to this adapter, under
                            // REQUEST_WORKING_HOURS_CODE.
                            dialog.setTargetFragment(fragment, REQUEST_WORKING_HOURS_CODE);
                            dialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "");
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failure to open the dialog is reported to Crashlytics and does not
                            // crash the app; the tap then does nothing.
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            } else {
                ((TopViewHolder) holder).llAddWorkingHour.setVisibility(View.GONE);
            }
            ((TopViewHolder) holder).tvTitle.setText((String) mDataset.get(position));
        } else if (types.get(position) == VIEW_WORKING_HOUR) {
            ((WorkingHourViewHolder) holder).v_item_line.setVisibility(View.VISIBLE);
            // The line under the row is shown again here because fallback rows hide it and holders
            // are recycled between the two row kinds.
            WorkingHoursResult workingHoursResult = (WorkingHoursResult) mDataset.get(position);

            StringBuilder timeString = new StringBuilder();
            try {
                // Adds one line per time slot, formatted as start, dash, end with
                // Utils.sdfTime12Hours and then lowercased, so three slots give three lines. If an
                // exception is thrown partway, the slots added so far stay and the rest are
                // dropped.
                for (WorkingHour workingHourTime : workingHoursResult.getWorkingHourList()) {
                    timeString.append(Utils.sdfTime12Hours.format(workingHourTime.getStart_time()).toLowerCase());
                    timeString.append(" - ");
                    timeString.append(Utils.sdfTime12Hours.format(workingHourTime.getEnd_time()).toLowerCase());
                    timeString.append("\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            ((WorkingHourViewHolder) holder).tvDay.setText(workingHoursResult.getDay());
            ((WorkingHourViewHolder) holder).tvHours.setText(timeString);
            ((WorkingHourViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The position is read when the click happens, not when the row was bound,
                        // so a row that has since moved still opens the right day. If the row has
                        // been removed, the lookup fails and the exception is recorded instead of
                        // opening the dialog.
                        int adapterPosition = holder.getAdapterPosition();
                        WorkingHoursResult workingHoursResult = (WorkingHoursResult) mDataset.get(adapterPosition);

                        DialogWorkingHours dialog = DialogWorkingHours.newInstance(sortedWorkingHoursList, mDataset, workingHoursResult, null);
                        dialog.setTargetFragment(fragment, REQUEST_WORKING_HOURS_CODE);
                        dialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        } else if (types.get(position) == VIEW_OPERATIONAL_AREA) {
            // The row text comes from mDataset. Tapping anywhere on the row starts
            // OperationalAreaActivity from the row's own context.
            String itemValue = (String) mDataset.get(position);
            ((SelectOperationalAreaViewHolder) holder).tvText.setText(itemValue);
            ((SelectOperationalAreaViewHolder) holder).view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(((SelectOperationalAreaViewHolder) holder).view.getContext(), OperationalAreaActivity.class);
                    ((SelectOperationalAreaViewHolder) holder).view.getContext().startActivity(intent);
                }
            });
        } else if (types.get(position) == VIEW_SERVICES) {
            // Rebinding during a request, for example after scrolling, brings back the spinner and
            // the disabled switch from the in-flight map instead of from the recycled holder.
            if (sparseEnableDisableArray.get(position)) {
                ((ServicesViewHolder) holder).ll_select.setVisibility(View.VISIBLE);
                ((ServicesViewHolder) holder).switchAvailability.setEnabled(false);
            } else {
                ((ServicesViewHolder) holder).ll_select.setVisibility(View.GONE);
                ((ServicesViewHolder) holder).switchAvailability.setEnabled(true);
            }

            // The role checks run after the in-flight block, so the enabled state they set wins.
            // General fieldworkers and users who may not edit services see no switch; only users
            // allowed to edit services get a visible, enabled switch. The listener is then removed
            // before setChecked, so restoring the stored is_contractor_service value on a recycled
            // holder does not fire the previous row's listener or send a request.
            if (ProfileSignelton.INSTANCE.getProfileResponse().isGeneralFieldworker()) {
                ((ServicesViewHolder) holder).switchAvailability.setEnabled(false);
                ((ServicesViewHolder) holder).switchAvailability.setVisibility(View.GONE);
            } else if (ProfileSignelton.INSTANCE.getProfileResponse().getAllow_fieldworker_edit_services()) {
                ((ServicesViewHolder) holder).switchAvailability.setEnabled(true);
                ((ServicesViewHolder) holder).switchAvailability.setVisibility(View.VISIBLE);
            } else {
                ((ServicesViewHolder) holder).switchAvailability.setEnabled(false);
                ((ServicesViewHolder) holder).switchAvailability.setVisibility(View.GONE);
            }
            ((ServicesViewHolder) holder).service.setText(((ServiceAvailabilityItem) mDataset.get(position)).getName());
            ((ServicesViewHolder) holder).switchAvailability.setOnCheckedChangeListener(null);
            ((ServicesViewHolder) holder).switchAvailability.setChecked(((ServiceAvailabilityItem) mDataset.get(position)).is_contractor_service());

            // The listener captures this bind's position and holder. The request methods therefore
            // act on the mDataset entry at that position as it stands when the switch is flipped.
            checkServiceListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // When MainApplication.isConnected is false, no request is made; the user sees
                    // a short No_Internet_Connection snackbar and the switch is flipped back.
                    if (MainApplication.isConnected) {
                        // Programmatic resets detach this listener first, so turning the switch on
                        // sends an enable request and turning it off sends a disable request.
                        if (isChecked) {
                            postEnableUnAvailableService((ServiceAvailabilityItem) mDataset.get(position), ((ServicesViewHolder) holder), position);
                        } else {
                            postDisableAvailableService((ServiceAvailabilityItem) mDataset.get(position), ((ServicesViewHolder) holder), position);
                        }
                    } else {
                        try {
                            // The snackbar is anchored to the first child of the activity's
                            // content view. The try block stops a missing activity or content view
                            // from breaking the toggle handling.
                            ViewGroup viewGroup = (ViewGroup) MainApplication.sLastActivity.findViewById(android.R.id.content);
                            viewGroup = (ViewGroup) viewGroup.getChildAt(0);
                            if (viewGroup != null) {
                                Snackbar.make(viewGroup, MainApplication.sLastActivity.getString(R.string.No_Internet_Connection), Snackbar.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Offline: revert the toggle to its previous state
                        if (isChecked)
                            ((ServicesViewHolder) holder).switchAvailability.setChecked(false);
                        else
                            ((ServicesViewHolder) holder).switchAvailability.setChecked(true);
                    }
                }
            };

            ((ServicesViewHolder) holder).checkListener = checkServiceListener;
            ((ServicesViewHolder) holder).switchAvailability.setOnCheckedChangeListener(checkServiceListener);

        } else if (types.get(position) == VIEW_FOOTER) {
            ((FooterViewHolder) holder).v_shadow.setVisibility(View.VISIBLE);

        } else {
            ((WorkingHourViewHolder) holder).tvHours.setVisibility(View.GONE);
            ((WorkingHourViewHolder) holder).tvDay.setText((String) mDataset.get(position));
            ((WorkingHourViewHolder) holder).tvDay.setTextColor(Color.parseColor("#cccccc"));
            ((WorkingHourViewHolder) holder).v_item_line.setVisibility(View.GONE);
        }
    }


    /**
     * Disables a service the contractor currently offers. The network call runs on a new thread,
     * and every view change is posted to the UI thread. On error or a null response, the switch is
     * set back to checked; on success, the item is stored as not offered and moved to the end of
     * the list.
     */
    private void postDisableAvailableService(final ServiceAvailabilityItem service,
                                             final ServicesViewHolder holder,
                                             final int position) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The spinner and in-flight flag are set from a posted UI task, so the flag
                    // becomes true only after the main thread runs it. The clears below are posted
                    // the same way, so they run after it.
                    showRingProgress(holder.ll_select, holder.switchAvailability, position);
                    // A blocking call, which is why it runs on this worker thread. A null return
                    // is handled as a failed request and offers a retry.
                    final ServicesAvailabilityAddDeleteResponse disablingResponse = RequestWrapper.postContractorServices((service.getId()));
                    if (disablingResponse != null) {
                        switch (disablingResponse.getType()) {
                            // The server rejected the request. The flag and spinner are cleared,
                            // then the row is redrawn and the switch is set back to checked, and
                            // the server's message is shown in a long snackbar.
                            case error: {
                                clearInFlight(position);
                                dismissRingProgress(holder.ll_select, holder.switchAvailability);
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            try {
                                                ServiceAvailabilityItem serviceItem = (ServiceAvailabilityItem) mDataset.get(position);
                                                // Redraws the row with the unchanged item as the
                                                // payload.
                                                notifyItemChanged(position, serviceItem);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // The listener is removed while the switch is put back
                                            // to checked, so the reset does not trigger another
                                            // disable request. It is then reattached from
                                            // holder.checkListener so that later taps still work.
                                            holder.switchAvailability.setOnCheckedChangeListener(null);
                                            holder.switchAvailability.setChecked(true);
                                            holder.switchAvailability.setOnCheckedChangeListener(holder.checkListener);
                                            try {
                                                ViewGroup viewGroup = (ViewGroup) MainApplication.sLastActivity.findViewById(android.R.id.content);
                                                viewGroup = (ViewGroup) viewGroup.getChildAt(0);
                                                if (viewGroup != null) {
                                                    Snackbar.make(viewGroup, disablingResponse.getMsg(), Snackbar.LENGTH_LONG).show();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                            break;
                            case success: {
                                clearInFlight(position);
                                // The new completeness value from the response is stored in the
                                // shared profile. ProfileActivity reads it when setCompleteness is
                                // called on the UI thread below.
                                profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
                                if (profileResponse.getUserProfileObject() != null) {
                                    profileResponse.getUserProfileObject().setProfileCompleteness(disablingResponse.getProfile_completeness());
                                }
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (MainApplication.sLastActivity instanceof ProfileActivity) {
                                                    ((ProfileActivity) MainApplication.sLastActivity).setCompleteness();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                // A new item with the same id and name and is_contractor_service
                                // set to false is saved to the local store. That item, not the one
                                // passed in, is what goes into the list.
                                ServiceAvailabilityItem serviceAvailabilityItem = new ServiceAvailabilityItem();
                                serviceAvailabilityItem.setId(service.getId());
                                serviceAvailabilityItem.setName(service.getName());
                                serviceAvailabilityItem.setIs_contractor_service(false);
                                serviceAvailabilityItem.save();
                                dismissRingProgress(holder.ll_select, holder.switchAvailability);
                                final ServiceAvailabilityItem disabledItem = serviceAvailabilityItem;
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Finds the first service entry with a matching id,
                                            // removes it, then appends the disabled item at the
                                            // end. For example, in rows [header, A, B, C],
                                            // disabling A gives [header, B, C, A'], so a disabled
                                            // service moves to the bottom of the list.
                                            for (int i = 0; i < mDataset.size(); i++) {
                                                if (mDataset.get(i) instanceof ServiceAvailabilityItem) {
                                                    if (((ServiceAvailabilityItem) mDataset.get(i)).getId() == service.getId()) {
                                                        mDataset.remove(i);
                                                        break;
                                                    }
                                                }
                                            }
                                            // mDataset is changed on the UI thread right before
                                            // notifyDataSetChanged.
                                            mDataset.add(disabledItem);
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                            break;
                        }
                    } else {
                        // A null response is handled as a failure: the switch is set back to
                        // checked, and the snackbar offers a retry.
                        clearInFlight(position);
                        dismissRingProgress(holder.ll_select, holder.switchAvailability);
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        ServiceAvailabilityItem serviceItem = (ServiceAvailabilityItem) mDataset.get(position);
                                        notifyItemChanged(position, serviceItem);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    holder.switchAvailability.setOnCheckedChangeListener(null);
                                    holder.switchAvailability.setChecked(true);
                                    holder.switchAvailability.setOnCheckedChangeListener(holder.checkListener);
                                    try {
                                        ViewGroup viewGroup = (ViewGroup) MainApplication.sLastActivity.findViewById(android.R.id.content);
                                        viewGroup = (ViewGroup) viewGroup.getChildAt(0);
                                        if (viewGroup != null) {
                                            Snackbar.make(viewGroup, MainApplication.sLastActivity.getString(R.string.failed_to_disable_the_service), Snackbar.LENGTH_SHORT).setAction(MainApplication.sLastActivity.getString(R.string.retry), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Retry calls this method again with the same
                                                    // service, holder and position, which starts a new
                                                    // thread and shows the spinner again.
                                                    postDisableAvailableService(service, holder, position);
                                                }
                                            }).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the request or its handling is recorded. The row is then
                    // redrawn from its stored item through showRequestFailed.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    clearInFlight(position);
                    dismissRingProgress(holder.ll_select, holder.switchAvailability);
                    showRequestFailed(position);
                }
                // This runs once the try block ends or its exception has been caught, so the flag
                // and spinner are also cleared after a success.
                clearInFlight(position);
                dismissRingProgress(holder.ll_select, holder.switchAvailability);
            }
        });
        thread.start();
    }

    /**
     * Called from the worker thread before the request. The spinner, the disabled switch and the
     * in-flight flag are all set in one posted task, so they change together on the UI thread.
     */
    private void showRingProgress(final View ll_select, final View vEnable, final int position) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_select != null)
                            ll_select.setVisibility(View.VISIBLE);
                        if (vEnable != null)
                            vEnable.setEnabled(false);
                        sparseEnableDisableArray.put(position, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Hides the spinner and enables the switch again, except for general fieldworkers, whose
     * switch stays disabled. It does not touch the in-flight flag; clearInFlight clears that
     * separately.
     */
    private void dismissRingProgress(final View ll_select, final View vEnable) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_select != null)
                            ll_select.setVisibility(View.GONE);
                        if (vEnable != null && !ProfileSignelton.INSTANCE.getProfileResponse().isGeneralFieldworker())
                            vEnable.setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Redraws the row from its stored item, which resets the switch, and tells the user the request
     * failed.
     */
    private void showRequestFailed(final int position) {
        // Both request methods call this from their catch block, so the same
        // failed_to_disable_the_service message appears whether the failed request was an enable
        // or a disable.
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Redraws the row with no payload, so onBindViewHolder sets the switch
                        // from the stored item's is_contractor_service value and undoes the user's
                        // flip.
                        notifyItemChanged(position);
                        ViewGroup viewGroup = (ViewGroup) MainApplication.sLastActivity.findViewById(android.R.id.content);
                        viewGroup = (ViewGroup) viewGroup.getChildAt(0);
                        if (viewGroup != null) {
                            Snackbar.make(viewGroup, R.string.failed_to_disable_the_service, Snackbar.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Clears the in-flight flag for the position on the UI thread.
     */
    private void clearInFlight(final int position) {
        // Posting the reset keeps it in order behind the set in showRingProgress, which was posted
        // earlier. This way a true flag is never written after the reset.
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sparseEnableDisableArray.put(position, false);
                }
            });
        }
    }

    /**
     * Enables a service for the contractor on a worker thread. On success, the contractor-services
     * table and the service list are rebuilt from stored data. On error or a null response, the
     * switch is set back to unchecked.
     */
    private void postEnableUnAvailableService(final ServiceAvailabilityItem service,
                                              final ServicesViewHolder holder,
                                              final int position) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    showRingProgress(holder.ll_select, holder.switchAvailability, position);
                    // A blocking call, as in the disable path. A null return offers a retry
                    // through the snackbar below.
                    final ServicesAvailabilityAddDeleteResponse enableResponse = RequestWrapper.sendAvailabilityData(service.getId());
                    if (enableResponse != null) {
                        switch (enableResponse.getType()) {
                            case error: {
                                // The server rejected the request. The flag and spinner are
                                // cleared, then the row is redrawn, the switch is set back to
                                // unchecked, and the server's message is shown.
                                clearInFlight(position);
                                dismissRingProgress(holder.ll_select, holder.switchAvailability);
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                ServiceAvailabilityItem serviceItem = (ServiceAvailabilityItem) mDataset.get(position);
                                                notifyItemChanged(position, serviceItem);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Error on enable: the switch is reverted to unchecked,
                                            // with the listener detached so no request is sent.
                                            holder.switchAvailability.setOnCheckedChangeListener(null);
                                            holder.switchAvailability.setChecked(false);
                                            holder.switchAvailability.setOnCheckedChangeListener(holder.checkListener);
                                            try {
                                                ViewGroup viewGroup = (ViewGroup) MainApplication.sLastActivity.findViewById(android.R.id.content);
                                                viewGroup = (ViewGroup) viewGroup.getChildAt(0);
                                                if (viewGroup != null) {
                                                    Snackbar.make(viewGroup, enableResponse.getMsg(), Snackbar.LENGTH_SHORT).show();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }

                            }
                            break;
                            case success: {
                                clearInFlight(position);
                                // As in the disable path, the completeness value from the response
                                // is written into the shared profile. setCompleteness is then
                                // called on ProfileActivity from the UI task below.
                                profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
                                if (profileResponse.getUserProfileObject() != null) {
                                    profileResponse.getUserProfileObject().setProfileCompleteness(enableResponse.getProfile_completeness());
                                }
                                // Stores the service as offered under the same id and name before
                                // the local lists are rebuilt.
                                ServiceAvailabilityItem serviceAvailabilityItem = new ServiceAvailabilityItem();
                                serviceAvailabilityItem.setId(service.getId());
                                serviceAvailabilityItem.setName(service.getName());
                                serviceAvailabilityItem.setIs_contractor_service(true);
                                serviceAvailabilityItem.save();
                                List<ServiceAvailabilityItem> serviceAvailabilityItems;
                                // Deletes every row in the contractor services table, then
                                // HelloActivity.saveContractorServices fills it again. The reload
                                // below therefore reads the refreshed data.
                                MainApplication.contractorServicesDao.deleteBuilder().delete();
                                HelloActivity.saveContractorServices();
                                // Users who may edit services get every service sorted by active
                                // state; other users get only active services. These are the same
                                // permissions the switch visibility uses.
                                if (ProfileSignelton.INSTANCE.getProfileResponse().getAllow_fieldworker_edit_services()) {
                                    serviceAvailabilityItems = ServiceAvailabilityItem.getAllServicesSortedByActive();
                                } else {
                                    serviceAvailabilityItems = ServiceAvailabilityItem.getActiveServices();
                                }
                                // When the reload returns null or an empty list, service
                                // availability data is saved again through HelloActivity and the
                                // same query is repeated. The second result is used as it is.
                                if (serviceAvailabilityItems != null && !serviceAvailabilityItems.isEmpty()) {
                                    sortedServicesList.clear();
                                    sortedServicesList.addAll(serviceAvailabilityItems);
                                } else {
                                    HelloActivity.saveServiceAvailabilityData();
                                    serviceAvailabilityItems = ProfileSignelton.INSTANCE.getProfileResponse().getAllow_fieldworker_edit_services() ? ServiceAvailabilityItem.getAllServicesSortedByActive() : ServiceAvailabilityItem.getActiveServices();
                                    sortedServicesList.clear();
                                    sortedServicesList.addAll(serviceAvailabilityItems);
                                }
                                dismissRingProgress(holder.ll_select, holder.switchAvailability);
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The fragment rebuilds its rows from the refreshed
                                                // list, and then the whole adapter is redrawn on the
                                                // UI thread.
                                                fragment.addAllItemsToList(sortedServicesList);
                                                notifyDataSetChanged();
                                                if (MainApplication.sLastActivity instanceof ProfileActivity) {
                                                    ((ProfileActivity) MainApplication.sLastActivity).setCompleteness();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                            break;
                        }
                    } else {
                        // A null response is handled as a failure: the switch is set back to
                        // unchecked, and the snackbar offers a retry.
                        clearInFlight(position);
                        dismissRingProgress(holder.ll_select, holder.switchAvailability);
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        ServiceAvailabilityItem serviceItem = (ServiceAvailabilityItem) mDataset.get(position);
                                        notifyItemChanged(position, serviceItem);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    holder.switchAvailability.setOnCheckedChangeListener(null);
                                    holder.switchAvailability.setChecked(false);
                                    holder.switchAvailability.setOnCheckedChangeListener(holder.checkListener);
                                    try {
                                        ViewGroup viewGroup = (ViewGroup) MainApplication.sLastActivity.findViewById(android.R.id.content);
                                        viewGroup = (ViewGroup) viewGroup.getChildAt(0);
                                        if (viewGroup != null) {
                                            Snackbar.make(viewGroup, R.string.failed_to_disable_the_service, Snackbar.LENGTH_SHORT)
                                                    .setAction(R.string.retry, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // Retry calls this method again with the same
                                                            // service, holder and position, starting a new
                                                            // request thread.
                                                            postEnableUnAvailableService(service, holder, position);
                                                        }
                                                    }).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any exception is recorded, and the row is redrawn from its stored item
                    // through showRequestFailed, which resets the switch.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    clearInFlight(position);
                    dismissRingProgress(holder.ll_select, holder.switchAvailability);
                    showRequestFailed(position);
                }
                // Runs after the try block or its catch, so every completed run, including a
                // success, ends by clearing the flag and the spinner.
                clearInFlight(position);
                dismissRingProgress(holder.ll_select, holder.switchAvailability);
            }
        });
        thread.start();
    }



    /**
     * Holds the service name, the availability switch, the spinner container and the listener
     * currently attached to that switch.
     */
    private class ServicesViewHolder extends RecyclerView.ViewHolder {
        private TextView service;
        /**
         * A copy of the listener set in onBindViewHolder. The request threads use it to reattach
         * the listener after setting the switch with the listener removed.
         */
        private CompoundButton.OnCheckedChangeListener checkListener;
        private SwitchCompat switchAvailability;
        private ViewGroup ll_select;


        /**
         * Sets the switch from the same role checks as bind, so a new row is already in the right
         * state before it is first bound. Any exception from the profile lookup is printed, and
         * the switch keeps its layout defaults.
         */
        private ServicesViewHolder(View itemView) {
            super(itemView);
            service = (TextView) itemView.findViewById(R.id.txtNotificationsSetting);
            switchAvailability = (SwitchCompat) itemView.findViewById(R.id.switch1);
            ll_select = (ViewGroup) itemView.findViewById(R.id.ll_select);
            try {
                if (ProfileSignelton.INSTANCE.getProfileResponse().isGeneralFieldworker()) {
                    switchAvailability.setEnabled(false);
                    switchAvailability.setVisibility(View.GONE);
                } else if (ProfileSignelton.INSTANCE.getProfileResponse().getAllow_fieldworker_edit_services()) {
                    switchAvailability.setVisibility(View.VISIBLE);
                    switchAvailability.setEnabled(true);
                } else {
                    switchAvailability.setVisibility(View.GONE);
                    switchAvailability.setEnabled(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The operational-area row keeps its root view, which serves as both the click target and the
     * context for starting the activity.
     */
    private class SelectOperationalAreaViewHolder extends RecyclerView.ViewHolder {

        private TextView tvText;
        private View view;

        private SelectOperationalAreaViewHolder(View itemView) {
            super(itemView);
            tvText = itemView.findViewById(R.id.tv_text);
            view = itemView;

        }
    }

    private class WorkingHourViewHolder extends RecyclerView.ViewHolder {
        private TextView tvDay;
        private TextView tvHours;
        /**
         * The divider under a day row. It is shown for working-hour rows and hidden for greyed
         * fallback rows.
         */
        View v_item_line;

        private WorkingHourViewHolder(View itemView) {
            super(itemView);
            tvDay = (TextView) itemView.findViewById(R.id.tv_day);
            tvHours = (TextView) itemView.findViewById(R.id.tv_hours);
            v_item_line = itemView.findViewById(R.id.v_item_line);
        }
    }

    /**
     * Section header with its title and the add-working-hour control. The control is shown only on
     * the working-hours header.
     */
    private class TopViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTitle;
        private ViewGroup llAddWorkingHour;

        private TopViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.row_recyclerview_services_tab_top_tvTitle);
            llAddWorkingHour = (ViewGroup) itemView.findViewById(R.id.row_recyclerview_services_tab_top_llAddWorkingHour);
        }
    }

    /**
     * The footer only turns its shadow view on; it has no data of its own.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {

        private View v_shadow;

        private FooterViewHolder(View view) {
            super(view);
            v_shadow = view.findViewById(R.id.v_shadow);
        }
    }

    /**
     * The count comes from types, not from mDataset, so every position below types.size() must
     * have an entry in mDataset as well.
     */
    @Override
    public int getItemCount() {
        return types.size();
    }
}
