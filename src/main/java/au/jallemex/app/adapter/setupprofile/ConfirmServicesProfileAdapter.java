/*
 * Shows each service as a row with its name and a switch, and turns a switch change into an enable
 * or disable request run on a new background thread. While a request for a row is running, that
 * row's position is marked in a shared SparseBooleanArray, so a rebind keeps the progress view
 * shown and the switch disabled. Replies arrive on the worker thread, and view changes, list
 * changes and notify calls are posted to the UI thread through MainApplication.sLastActivity. On
 * success the stored item is saved and the list is updated; on an error, a null reply or an
 * exception the row is rebound or reset and a snackbar is shown.
 */
package au.jallemex.app.adapter.setupprofile;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.ServicesAvailabilityAddDeleteResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ServiceAvailabilityItem;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

public class ConfirmServicesProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, so the success paths clear, refill or edit the caller's own list; its
     * order sets the row positions.
     */
    private List<ServiceAvailabilityItem> allServices;
    /**
     * Replaced on every bind, so this field refers to the listener of the row bound last; each
     * holder keeps its own copy in checkListener.
     */
    private CompoundButton.OnCheckedChangeListener checkServiceListener;
    /**
     * Keyed by adapter position; true while a request for that row is running. Absent keys read as
     * false, so rows never toggled show no progress.
     */
    private SparseBooleanArray sparseEnableDisableArray = new SparseBooleanArray();

    /**
     * Holds the views of one row and the listener last attached to its switch.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_service_name;
        private SwitchCompat sw_service;
        private ViewGroup ll_progress;
        /**
         * Kept so the background callbacks can detach the listener, set the switch and attach the
         * same listener again without sending a new request.
         */
        private CompoundButton.OnCheckedChangeListener checkListener;

        private DetailsViewHolder(View view) {
            super(view);
            this.tv_service_name = (TextView) view.findViewById(R.id.tv_service_name);
            this.sw_service = (SwitchCompat) view.findViewById(R.id.sw_service);
            this.ll_progress = (ViewGroup) view.findViewById(R.id.ll_progress);
        }
    }
    public ConfirmServicesProfileAdapter(List<ServiceAvailabilityItem> allServices) {
        this.allServices = allServices;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the last activity as context and attachToRoot false, since RecyclerView
        // adds the row view itself.
        View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_confirm_services_profile,
                parent, false);
        return new DetailsViewHolder(view);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        DetailsViewHolder holder = (DetailsViewHolder) viewHolder;
        // The item is taken at the holder's adapter position, while the position argument is what
        // the flag lookup and the listener below capture.
        final ServiceAvailabilityItem availabilityItem = allServices.get(holder.getAdapterPosition());
        // Example: if the switch at position 3 was toggled and its request has not finished,
        // get(3) is true, so a rebind while scrolling shows the progress view and keeps the switch
        // disabled; once the worker thread puts false, the next bind enables the switch again.
        if (sparseEnableDisableArray.get(position)) {
            holder.ll_progress.setVisibility(View.VISIBLE);
            holder.sw_service.setEnabled(false);
        } else {
            holder.ll_progress.setVisibility(View.GONE);
            holder.sw_service.setEnabled(true);
        }
        holder.tv_service_name.setText(availabilityItem.getName());
        // Detach the listener so that restoring the state does not trigger a request
        holder.sw_service.setOnCheckedChangeListener(null);
        // The switch shows the item's contractor flag, so a rebind after a failure brings back the
        // stored state.
        holder.sw_service.setChecked(availabilityItem.is_contractor_service());
        // A new listener per bind captures this row's item, holder and position; those captured
        // values are what the request methods receive.
        checkServiceListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (MainApplication.isConnected) {
                    // Programmatic resets detach this listener first, so turning the switch on
                    // sends an enable request and turning it off sends a disable request.
                    if (isChecked) {
                        postEnableUnAvailableService(availabilityItem, holder, position);
                    } else {
                        postDisableAvailableService(availabilityItem, holder, position);
                    }
                } else {
                    // Offline, no request is sent, and a short no-connection snackbar is shown on
                    // the row's root view.
                    Snackbar.make(holder.tv_service_name.getRootView(), MainApplication.sLastActivity.getString(R.string.No_Internet_Connection),
                            Snackbar.LENGTH_SHORT).show();
                    if (isChecked) {
                        holder.sw_service.setChecked(false);
                    } else {
                        holder.sw_service.setChecked(true);
                    }
                }
            }
        };
        holder.checkListener = checkServiceListener;
        holder.sw_service.setOnCheckedChangeListener(checkServiceListener);
    }
    /**
     * Runs the enable request for one service on a new thread. On success it saves the item as a
     * contractor service, rebuilds the contractor service table and reloads the sorted list. On an
     * error reply it unchecks the switch and shows the server message. On a null reply it unchecks
     * the switch and offers a retry that calls this method again with the same item, holder and
     * position.
     */
    private void postEnableUnAvailableService(ServiceAvailabilityItem serviceAvailabilityItem,
                                              DetailsViewHolder holder, final int position) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The in-flight flag is set before the request starts; the views are updated
                    // through a post to the UI thread.
                    showRingProgress(holder.ll_progress, holder.sw_service, position);
                    // Blocking call made on the worker thread; a null reply is handled as a
                    // failure in the else branch.
                    final ServicesAvailabilityAddDeleteResponse enableResponse = RequestWrapper.sendAvailabilityData(serviceAvailabilityItem.getId());
                    if (enableResponse != null) {
                        // Only success and error are handled; any other type leaves the switch as
                        // toggled, and only the reset after the try block runs.
                        switch (enableResponse.getType()) {
                            case success:
                                sparseEnableDisableArray.put(position, false);
                                // A fresh item with the same id and name and the contractor flag
                                // set to true is saved in place of the shown one.
                                ServiceAvailabilityItem item = new ServiceAvailabilityItem();
                                item.setId(serviceAvailabilityItem.getId());
                                item.setName(serviceAvailabilityItem.getName());
                                item.setIs_contractor_service(true);
                                item.save();

                                // A delete builder with no where clause removes every row of the
                                // contractor services table before
                                // HelloActivity.saveContractorServices is called.
                                MainApplication.contractorServicesDao.deleteBuilder().delete();
                                HelloActivity.saveContractorServices();
                                // The sorted list is read here, on the worker thread, so the UI
                                // runnable only swaps the contents.
                                List<ServiceAvailabilityItem> allServicesSortedByActive = ServiceAvailabilityItem.getAllServicesSortedByActive();
                                dismissRingProgress(holder.ll_progress, holder.sw_service);

                                if (MainApplication.sLastActivity != null) {
                                    // The list update and notifyDataSetChanged must run on the UI
                                    // thread, and this code runs on the worker thread, so they are
                                    // posted through the last activity. With no activity they are
                                    // skipped.
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A null or empty reload leaves the current rows in
                                            // place; otherwise the shared list is replaced in the
                                            // new order.
                                            if (allServicesSortedByActive != null && !allServicesSortedByActive.isEmpty()) {
                                                allServices.clear();
                                                allServices.addAll(allServicesSortedByActive);
                                            }
                                            try {
                                                notifyDataSetChanged();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                break;
                            case error:
                                // Clearing the flag before the posted notify makes the rebind hide
                                // the progress view and enable the switch.
                                sparseEnableDisableArray.put(position, false);
                                dismissRingProgress(holder.ll_progress, holder.sw_service);
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The payload is ignored because only the
                                                // two-argument onBindViewHolder is overridden, so
                                                // the row is fully rebound from the unchanged stored
                                                // item.
                                                notifyItemChanged(position, serviceAvailabilityItem);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            // The holder's own listener is reattached rather than
                                            // the shared field, since the field may by now belong
                                            // to another row.
                                            holder.sw_service.setOnCheckedChangeListener(null);
                                            holder.sw_service.setChecked(false);
                                            holder.sw_service.setOnCheckedChangeListener(holder.checkListener);
                                            Snackbar.make(holder.sw_service.getRootView(),
                                                    enableResponse.getMsg(), Snackbar.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                break;
                        }
                    } else {
                        // A null reply is treated as a failure with a retry: the switch is
                        // unchecked as above, and the snackbar action starts a new enable request
                        // for the same row.
                        sparseEnableDisableArray.put(position, false);
                        dismissRingProgress(holder.ll_progress, holder.sw_service);
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        notifyItemChanged(position, serviceAvailabilityItem);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    holder.sw_service.setOnCheckedChangeListener(null);
                                    holder.sw_service.setChecked(false);
                                    holder.sw_service.setOnCheckedChangeListener(holder.checkListener);
                                    Snackbar.make(holder.sw_service.getRootView(),
                                            R.string.failed_to_disable_the_service,
                                            Snackbar.LENGTH_SHORT)
                                            .setAction(R.string.retry, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    postEnableUnAvailableService(serviceAvailabilityItem, holder, position);
                                                }
                                            }).show();
                                }
                            });
                        }
                    }
                } catch (final Exception e) {
                    // Any exception from the request or the database calls is recorded to
                    // Crashlytics, and showRequestFailed rebinds the row from its stored item.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    sparseEnableDisableArray.put(position, false);
                    dismissRingProgress(holder.ll_progress, holder.sw_service);
                    showRequestFailed(holder.sw_service, position);
                }
                // Runs after the try or catch block on every path that reaches here, so the flag
                // ends false and a second dismiss is posted; hiding the progress and enabling the
                // switch twice has no further effect.
                sparseEnableDisableArray.put(position, false);
                dismissRingProgress(holder.ll_progress, holder.sw_service);
            }
        });
        thread.start();
    }

    /**
     * Counterpart of the enable method for turning a service off, using
     * RequestWrapper.postContractorServices. On success the stored item is saved with the
     * contractor flag false and moved to the end of the list. Error and null replies put the
     * switch back on instead of off.
     */
    private void postDisableAvailableService(ServiceAvailabilityItem ContractorServicesItem, DetailsViewHolder holder, final int position) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    showRingProgress(holder.ll_progress, holder.sw_service, position);
                    final ServicesAvailabilityAddDeleteResponse disablingResponse = RequestWrapper.postContractorServices(ContractorServicesItem.getId());
                    if (disablingResponse != null) {
                        switch (disablingResponse.getType()) {
                            case success:
                                sparseEnableDisableArray.put(position, false);
                                ServiceAvailabilityItem item = new ServiceAvailabilityItem();
                                item.setId(ContractorServicesItem.getId());
                                item.setName(ContractorServicesItem.getName());
                                item.setIs_contractor_service(false);
                                item.save();
                                dismissRingProgress(holder.ll_progress, holder.sw_service);
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Removes only the first entry with the same id and
                                            // appends the saved item. Example: with rows A, B, C,
                                            // disabling A gives B, C, A, so the disabled service
                                            // moves to the bottom.
                                            for (int i = 0; i < allServices.size(); i++) {
                                                if (allServices.get(i).getId() == ContractorServicesItem.getId()) {
                                                    allServices.remove(i);
                                                    break;
                                                }
                                            }
                                            allServices.add(item);
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                                break;
                            // On an error reply the switch is set back to on, and the server
                            // message is shown for the long duration.
                            case error:
                                sparseEnableDisableArray.put(position, false);
                                dismissRingProgress(holder.ll_progress, holder.sw_service);
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                notifyItemChanged(position, ContractorServicesItem);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            holder.sw_service.setOnCheckedChangeListener(null);
                                            holder.sw_service.setChecked(true);
                                            holder.sw_service.setOnCheckedChangeListener(holder.checkListener);
                                            Snackbar.make(holder.sw_service.getRootView(),
                                                    disablingResponse.getMsg(), Snackbar.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                break;
                        }
                    } else {
                        // A null reply offers a retry that calls this method again for the same
                        // item, holder and position.
                        sparseEnableDisableArray.put(position, false);
                        dismissRingProgress(holder.ll_progress, holder.sw_service);
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        notifyItemChanged(position, ContractorServicesItem);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    holder.sw_service.setOnCheckedChangeListener(null);
                                    holder.sw_service.setChecked(true);
                                    holder.sw_service.setOnCheckedChangeListener(holder.checkListener);
                                    Snackbar.make(holder.sw_service.getRootView(), MainApplication.sLastActivity.getString(R.string.failed_to_disable_the_service),
                                            Snackbar.LENGTH_SHORT)
                                            .setAction(MainApplication.sLastActivity.getString(R.string.retry), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    postDisableAvailableService(ContractorServicesItem, holder, position);
                                                }
                                            }).show();
                                }
                            });
                        }
                    }
                } catch (final Exception e) {
                    // Same failure handling as the enable path.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    sparseEnableDisableArray.put(position, false);
                    dismissRingProgress(holder.ll_progress, holder.sw_service);
                    showRequestFailed(holder.sw_service, position);
                }
                // Same final reset as the enable path.
                sparseEnableDisableArray.put(position, false);
                dismissRingProgress(holder.ll_progress, holder.sw_service);
            }
        });

        thread.start();

    }

    /**
     * The flag is set before the UI-thread runnable is posted, and is never set when no activity
     * is available.
     */
    private void showRingProgress(final View ll_progress, final View vEnable, final int position) {
        // Both views may be null; each is checked inside the runnable, and any exception there is
        // printed rather than thrown on the UI thread.
        if (MainApplication.sLastActivity != null) {
            sparseEnableDisableArray.put(position, true);
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_progress != null) {
                            ll_progress.setVisibility(View.VISIBLE);
                        }
                        if (vEnable != null) {
                            vEnable.setEnabled(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Only posts the view change; the in-flight flag is cleared by the callers, which do so before
     * calling this.
     */
    private void dismissRingProgress(final View ll_progress, final View vEnable) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_progress != null) {
                            ll_progress.setVisibility(View.GONE);
                        }
                        if (vEnable != null) {
                            vEnable.setEnabled(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Rebinds the row without a payload so the switch returns to the state stored in allServices,
     * then shows a short failure snackbar on the anchor's root view. Nothing is posted when no
     * activity is available.
     */
    private void showRequestFailed(final View anchor, final int position) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyItemChanged(position);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Snackbar.make(anchor.getRootView(), R.string.failed_to_disable_the_service,
                            Snackbar.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts the rows of the shared list, so it reflects the changes the success paths make on
        // the UI thread.
        return allServices.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the position itself as the id, so ids follow positions rather than services.
        return position;
    }
}
