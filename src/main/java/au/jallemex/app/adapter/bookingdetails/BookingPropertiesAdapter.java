/*
 * Shows a booking's customer properties as one flat RecyclerView list in which each
 * CustomerProperities entry is a group header and the CustomerProperitiesValues entries after it
 * are that group's values. A header bound with no value after it shows a "no ..." card. Its add
 * link runs connectivity, assignment, service-acceptance and edit-rule checks, in that order,
 * before opening the property selection dialog. Value rows open a view dialog, and an edit
 * reported back replaces that entry in the shared list in place. Strings, colors and fragment
 * managers all come from MainApplication.sLastActivity rather than from the activity passed in.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.AcceptAndRejectHandler;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.api.respone.CustomerProperities;
import au.jallemex.app.api.respone.CustomerProperitiesValues;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.dialog.DialogAccessRequestConfirm;
import au.jallemex.app.dialog.SelectCustomerPropertiesFieldsDialog;
import au.jallemex.app.dialog.newbooking.ViewPropertiesDialog;
import au.jallemex.app.interfaces.OnAcceptServices;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BookingPropertiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    Activity activity;
    /**
     * Order is the layout: each header must come right before its own values, because binding a
     * header looks only at the next entry to decide whether the group is empty. Value edits
     * replace entries in this same list object.
     */
    private ArrayList<Serializable> propertiesWithValues;
    /**
     * View type returned for CustomerProperities entries; every other entry gets ITEM_TYPE.
     */
    private final int HEADER_TYPE = 0;
    private final int ITEM_TYPE = 1;
    private int booking_id;
    private boolean is_edit_user_role;
    private int customer_id;
    private boolean isFromContractor;
    private List<String> properities_ids;
    private OnSaveCustomerProperties onSave;
    /**
     * Text color for each header's add link, worked out once from the booking status code given to
     * the constructor.
     */
    private int color;

    /**
     * The status code is used only to work out the color here; the other arguments are stored for
     * the click handlers that bind later.
     */
    public BookingPropertiesAdapter(Activity activity, ArrayList<Serializable> propertiesWithValues, int customer_id, int booking_id, boolean is_edit_user_role, String statusCode, boolean isFromContractor, List<String> properities_ids, OnSaveCustomerProperties onSave) {
        this.activity=activity;
        this.propertiesWithValues=propertiesWithValues;
        this.booking_id=booking_id;
        this.customer_id=customer_id;
        this.isFromContractor=isFromContractor;
        this.properities_ids=properities_ids;
        this.onSave=onSave;
        color = AllowedBookingStatus.getColorByStatus(statusCode);

    }

    /**
     * The type depends only on the runtime class of the entry, so the order of the list alone
     * decides where headers appear.
     */
    @Override
    public int getItemViewType(int position) {

        if (propertiesWithValues.get(position) instanceof CustomerProperities) {
            return HEADER_TYPE;
        } else {
            return ITEM_TYPE;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        // Both the item type and any unexpected type inflate the value row layout, so a view
        // holder is always returned.
        RecyclerView.ViewHolder viewHolder = null;
        if(viewType == HEADER_TYPE){
            View view= LayoutInflater.from(activity).inflate(R.layout.row_bookingdetails_heder_properites,viewGroup,false);
            viewHolder=new HeaderViewHolder(view);
        }else if(viewType == ITEM_TYPE){
            View view= LayoutInflater.from(activity).inflate(R.layout.row_bookingdetails_properties,viewGroup,false);
            viewHolder=new DetailsViewHolder(view);
        }else {
            View view= LayoutInflater.from(activity).inflate(R.layout.row_bookingdetails_properties,viewGroup,false);
            viewHolder=new DetailsViewHolder(view);
        }
        return viewHolder;

    }

    /**
     * Headers get a name, an empty-group card and an add-link click handler; value rows get their
     * text and, for a real booking, a click handler that opens the view dialog.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (getItemViewType(position) == HEADER_TYPE) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            CustomerProperities customerProperities = (CustomerProperities) propertiesWithValues.get(position);

            headerViewHolder.tv_properties_name.setText(customerProperities.getProperty_name());
            // The bounds check comes before get(position+1). With the list [H1, V1, H2] of size 3,
            // H1 at 0 sees V1 next and hides the card, while H2 at 2 fails 3 < 3 and shows "no
            // H2".
            if((position+1) < propertiesWithValues.size()){
                // The card is reset to hidden before the next entry is checked, so a recycled
                // holder does not keep a card shown for an earlier header.
                headerViewHolder.cv_no_booking_properties.setVisibility(View.GONE);
                //next filed is header properties
                if(propertiesWithValues.get(position+1) instanceof CustomerProperities){
                    headerViewHolder.cv_no_booking_properties.setVisibility(View.VISIBLE);
                    // The message is the "no" string resource, a space, then the group's name.
                    String templateProperties = MainApplication.sLastActivity.getString(R.string.no)+" " + customerProperities.getProperty_name();
                    headerViewHolder.tv_no_properities_field.setText(templateProperties);

                }else {
                    headerViewHolder.cv_no_booking_properties.setVisibility(View.GONE);
                }

            }else {
                headerViewHolder.cv_no_booking_properties.setVisibility(View.VISIBLE);
                String templateProperties = MainApplication.sLastActivity.getString(R.string.no)+" " + customerProperities.getProperty_name();
                headerViewHolder.tv_no_properities_field.setText(templateProperties);
            }

            // Setting the color is wrapped so that a failure there does not stop the rest of the
            // header from binding.
            try {
                headerViewHolder.tv_add_properties_name.setTextColor(color);
            }catch (Exception p){
                p.printStackTrace();
            }

            // Each check below returns early with a message, so the selection dialog opens only
            // when every check passes.
            headerViewHolder.tv_add_properties_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(MainApplication.isConnected){

                        // Editing is refused when the logged-in user's assignment on this
                        // booking's services does not allow it.
                        if(!BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking_id)){
                            MsgWrapper.showSnackBar(v,MainApplication.sLastActivity.getString(R.string.bookings_in_job_requests_can_not_be_edited));
                            return;
                        }
                        // When the services are not yet accepted, a snackbar offers an Accept
                        // action instead of going on to the edit.
                        if(!BookingService.canEditBookingIfServicesIsAccepted(booking_id)){
                            try {

                                // setDuration(4000) replaces LENGTH_LONG, so the bar stays for
                                // 4000 ms.
                                Snackbar snackbar = Snackbar.make(v,MainApplication.sLastActivity.getString(R.string.services_must_be_accepted),Snackbar.LENGTH_LONG).setDuration(4000);
                                // The snackbar's own text view is looked up so the longer message
                                // can wrap to three lines.
                                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                textView.setMaxLines(3);
                                snackbar.setAction(R.string.accept, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {

                                            // After the rejected services are accepted, the
                                            // booking is reloaded from the database and handed to
                                            // the details screen; the user must tap the add link
                                            // again to edit.
                                            new AcceptAndRejectHandler(booking_id, MainApplication.sLastActivity).acceptTheRejectedServices(new OnAcceptServices() {
                                                @Override
                                                public void onSuccess() {
                                                    if (MainApplication.sLastActivity != null) {
                                                        // The refresh runs through runOnUiThread because it
                                                        // updates the details screen's views. It is skipped
                                                        // when there is no current activity or that activity
                                                        // is not the booking details screen.
                                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Booking booking = Booking.getByID(booking_id);
                                                                if(MainApplication.sLastActivity instanceof BookingDetailesActivityNew){
                                                                    ((BookingDetailesActivityNew)MainApplication.sLastActivity).refreshBooking(booking);

                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });

                                        }catch (Exception e){
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);

                                        }

                                    }
                                });
                                snackbar.setActionTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                                snackbar.show();
                                // Both this return and the one after the catch end the click, so a
                                // failed snackbar never falls through to the edit path.
                                return;
                            }catch (Exception p ) {
                                p.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(p);
                            }
                            return;
                        }

                        Booking booking = Booking.getByID(booking_id);
                        // When the edit rules refuse the booking, the user is offered an access
                        // request instead of the selection dialog.
                        if(!Utils.editRulesNew(booking)){
                            if((MainApplication.isConnected)){
                                try {
                                    DialogAccessRequestConfirm dialogAccessRequestConfirm =
                                            new DialogAccessRequestConfirm();
                                    Bundle bundle = new Bundle();
                                    // The confirm dialog gets the booking id under the
                                    // "booking_id" key.
                                    bundle.putInt("booking_id", booking.getId());
                                    dialogAccessRequestConfirm.setArguments(bundle);
                                    dialogAccessRequestConfirm.show( MainApplication.sLastActivity.getSupportFragmentManager(),"AccessRequestConfirm");
                                }catch (Exception e){
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }else {
                                MsgWrapper.MsgInternetIsOfflineRequestAccess();
                            }

                            return;
                        }

                        // The dialog receives the current header and the property id list. Of its
                        // callbacks, only onSuccessFromBooking does anything: it forwards the
                        // saved booking to the adapter's own listener, when one was given.
                        DialogFragment dialogFragment = SelectCustomerPropertiesFieldsDialog.newInstance(isFromContractor, true, booking_id, customer_id, properities_ids, customerProperities, null, new OnSaveCustomerProperties() {
                            @Override
                            public void onEditFromBookingDetails(int customer_property_id, String customer_property_name, int property_id,int position) {

                            }

                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onSuccessFromBooking(Booking booking) {

                                if (onSave != null) {
                                    onSave.onSuccessFromBooking(booking);
                                }

                            }
                        });

                        // The dialog is not shown when there is no current activity or that
                        // activity is finishing.
                        if (MainApplication.sLastActivity != null && !MainApplication.sLastActivity.isFinishing()) {
                            FragmentManager fm = MainApplication.sLastActivity.getSupportFragmentManager();
                            // Looking up the shared tag keeps repeated taps from stacking a second
                            // selection dialog on top of one that is already added.
                            Fragment prev = fm.findFragmentByTag("SelectCustomerPropertiesFieldsDialog");
                            if (prev != null) {
                                if (prev.isAdded()) {
                                    return;
                                }
                            }

                            if ((prev == null) && !dialogFragment.isAdded() && !dialogFragment.isVisible()) {
                                // Pending fragment transactions are run before show is called, so
                                // the manager is up to date when the new dialog is added.
                                fm.executePendingTransactions();
                                dialogFragment.show(fm, "SelectCustomerPropertiesFieldsDialog");
                            }
                        }

                    }else {
                        MsgWrapper.MsgNoInternetConnection();
                    }



                }
            });


        } else {
            // Casts and binding are wrapped; a failure is printed and sent to Crashlytics, leaving
            // the row unbound instead of crashing the list.
            try {
                DetailsViewHolder detailsViewHolder = (DetailsViewHolder) holder;
                CustomerProperitiesValues customerProperitiesValues = (CustomerProperitiesValues) propertiesWithValues.get(position);

                detailsViewHolder.tv_properties_value.setText(customerProperitiesValues.getCustomer_property_name());

                // With booking_id 0 no click handler is attached here, so the value rows cannot
                // open the view dialog.
                if(booking_id!=0){
                    detailsViewHolder.ll_properties_value.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(MainApplication.isConnected){

                                // The dialog gets the value's ids, name and adapter position, and
                                // reports an edit back through onEditFromBookingDetails; its other
                                // two callbacks do nothing.
                                ViewPropertiesDialog.getInstance(true, customerProperitiesValues.getCustomer_property_id(), customerProperitiesValues.getCustomer_property_name(), booking_id, customer_id, customerProperitiesValues.getProperty_id(), position, new OnSaveCustomerProperties() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onSuccessFromBooking(Booking booking) {

                                    }

                                    @Override
                                    public void onEditFromBookingDetails(int customer_property_id, String customer_property_name,int property_id, int position) {
                                        // The replacement entry copies the ids and name the dialog
                                        // returned and is always unchecked.
                                        CustomerProperitiesValues customerProperities = new CustomerProperitiesValues();
                                        customerProperities.setCustomer_property_id(customer_property_id);
                                        customerProperities.setCustomer_property_name(customer_property_name);
                                        customerProperities.setChecked(false);
                                        customerProperities.setProperty_id(property_id);

                                        // Removing and then inserting at the same index swaps one
                                        // entry without changing the list size, so header and
                                        // group positions stay the same. notifyDataSetChanged then
                                        // rebinds every row.
                                        propertiesWithValues.remove(position);
                                        propertiesWithValues.add(position,customerProperities);
                                        notifyDataSetChanged();

                                    }
                                }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "AddPropertiesDialog");

                            }else {
                                MsgWrapper.MsgNoInternetConnection();
                            }
                        }
                    });
                }
            }catch (Exception e){
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        }

    }

    @Override
    public int getItemCount() {
        // Headers and values are both rows, so the count is the whole mixed list.
        return propertiesWithValues.size();
    }

    /**
     * Holds the views of one group header row.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder{
        private TextView tv_properties_name, tv_add_properties_name,tv_no_properities_field;
        private ProgressBar pb_add_properties;
        /**
         * The card that says a group has no values; binding shows or hides it.
         */
        private ViewGroup cv_no_booking_properties;


        private HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_properties_name = (TextView) itemView.findViewById(R.id.tv_properties_name);
            tv_add_properties_name = (TextView) itemView.findViewById(R.id.tv_add_properties_name);
            pb_add_properties = (ProgressBar) itemView.findViewById(R.id.pb_add_properties);
            cv_no_booking_properties = (ViewGroup) itemView.findViewById(R.id.cv_no_booking_properties);
            tv_no_properities_field = (TextView) itemView.findViewById(R.id.tv_no_properities_field);
        }
    }

    /**
     * Holds the views of one property value row.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder{
        private TextView tv_properties_value;
        /**
         * The clickable container of a value row; it opens the view dialog when the booking id is
         * not 0.
         */
        private ViewGroup ll_properties_value;


        private DetailsViewHolder(@NonNull View itemView) {
            super(itemView);
            ll_properties_value = (ViewGroup) itemView.findViewById(R.id.ll_properties_value);
            tv_properties_value = (TextView) itemView.findViewById(R.id.tv_properties_value);
        }
    }

}
