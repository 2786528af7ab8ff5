/*
 * Shows a centered dialog listing each contractor who worked on a booking, so the customer can
 * pick one to rate. newInstance copies the booking's services and settings into the fragment,
 * onCreate groups those services by contractor id, and onCreateDialog builds one clickable row per
 * group. A tap starts ContractorRatingActivity from MainApplication.sLastActivity, with the
 * booking, contractor and token as extras and CONTRACTOR_RATING_ACTIVITY as the request code, then
 * closes the dialog. The shared preference show_contractor_name decides whether rows show real
 * names and avatars or numbered generic labels.
 */
package au.jallemex.customer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.view.CircleTransform;
import au.jallemex.customer.activity.ContractorRatingActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to build contractor rating dailog from customer app
 */
public class ContractorRatingListDialog extends DialogFragment
{
    Booking booking;
    private String access_token;
    /**
     * Request code passed to startActivityForResult, so the activity that receives the result can
     * match it against this value.
     */
    public static int CONTRACTOR_RATING_ACTIVITY = 1212;
    private boolean show_contractor_name;
    /**
     * Copy of the booking's services filled by setData; onCreate reads it to build the grouping,
     * so setData must run before onCreate, which newInstance ensures.
     */
    private List<BookingService> tempListBookingServices = new ArrayList<>();

    /**
     * Maps contractor id to that contractor's services in booking order; a list is only created
     * when a service is added to it, so each list has at least one entry and get(0) in
     * onCreateDialog always finds one.
     */
    private Map<Integer, List<BookingService>> ServicesGroupByContractor;
    private int service_id, status_id;

    public ContractorRatingListDialog()
    {

    }

    /**
     * Use this factory rather than the empty constructor; it stores the arguments directly on the
     * instance rather than in a Bundle.
     */
    public static ContractorRatingListDialog newInstance(Booking booking, String access_token, int service_id, int status_id)
    {
        ContractorRatingListDialog dialog = new ContractorRatingListDialog();
        dialog.setData(access_token, booking, service_id, status_id);
        return dialog;
    }

    private void setData(String access_token, Booking booking, int service_id, int status_id)
    {
        // A booking without services leaves the list empty, which gives a dialog with no rows.
        if (booking.getBookingService() != null)
        {
            tempListBookingServices.addAll(booking.getBookingService());
        }

        this.access_token = access_token;

        this.booking = booking;

        this.service_id = service_id;

        this.status_id = status_id;

        // Read once here and defaults to false, so without the saved setting rows show numbered
        // labels and the default avatar.
        show_contractor_name = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE).getBoolean("show_contractor_name", false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ServicesGroupByContractor = new HashMap<>();

        // Groups services by contractor id, e.g. services for contractors 7, 9, 7 become {7=[s1,
        // s3], 9=[s2]}.
        for (BookingService bookingService : tempListBookingServices)
        {
            if (!ServicesGroupByContractor.containsKey(bookingService.getContractor_id()))
            {
                ServicesGroupByContractor.put(bookingService.getContractor_id(), new ArrayList<>());
            }

            ServicesGroupByContractor.get(bookingService.getContractor_id()).add(bookingService);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        if (getDialog().getWindow() != null)
        {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // Remove dialog border
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The content view is set in onCreateDialog, so the inherited result is returned
        // unchanged.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {

        View view = getActivity().getLayoutInflater().inflate(R.layout.customer_contractor_dialog, (ViewGroup) getActivity().findViewById(R.id.ll_contractor_dialog));

        LinearLayout root = view.findViewById(R.id.rootLinear);
        // Clears any children the layout already has so only the generated contractor rows remain.
        root.removeAllViews();

        // Counter for the generic labels; it is incremented before use, so labels start at 1, and
        // it follows HashMap iteration order rather than booking order.
        int i = 0;
        for (Map.Entry<Integer, List<BookingService>> contractor : ServicesGroupByContractor.entrySet())
        {


            View pop_contractor = getActivity().getLayoutInflater().inflate(R.layout.customer_popup_contractor, (ViewGroup) getActivity().findViewById(R.id.ll_customer_popup_contractor));

            TextView tvContractorName = pop_contractor.findViewById(R.id.tvContractorName);
            ImageView ivContractor = pop_contractor.findViewById(R.id.ivContractor);
            ++i;
            if (show_contractor_name)
            {

                // Name and avatar come from the first service in the group; an empty or null first
                // name shows a blank label.
                if (contractor.getValue().get(0).getFirst_name() != null && !contractor.getValue().get(0).getFirst_name().equalsIgnoreCase(""))
                {
                    tvContractorName.setText(contractor.getValue().get(0).getFirst_name());
                }
                else
                {
                    tvContractorName.setText("");
                }

                // An avatar equal to the bare thumbnail folder URL, with no file name after it,
                // gets the default icon instead of a network load.
                if (contractor.getValue().get(0).getContractor_avatar().equalsIgnoreCase(RequestWrapper.SITE + "/uploads/user_pic/thumb_medium/"))
                {
                    ivContractor.setImageDrawable(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.ic_user_avatar));
                }
                else
                {
                    // Otherwise Picasso loads the full link asynchronously, resized to 60 by 60
                    // and passed through CircleTransform.
                    Picasso.get().load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, contractor.getValue().get(0).getContractor_avatar())).resize(60, 60).transform(new CircleTransform()).into(ivContractor);
                }
            }

            else
            {
                // With names hidden, each row reads as the fieldworker string plus the counter,
                // e.g. the second row gets number 2.
                tvContractorName.setText(getString(R.string.fieldworker) + " " + i);
                ivContractor.setImageDrawable(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.ic_user_avatar));
            }

            pop_contractor.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {

                        // The activity is started from MainApplication.sLastActivity, so that
                        // activity receives the result for CONTRACTOR_RATING_ACTIVITY.
                        Intent intent = new Intent(MainApplication.sLastActivity, ContractorRatingActivity.class);
                        intent.putExtra("booking_id", booking.getId()).putExtra("customer_id", booking.getCustomer().getId()).putExtra("contractor_id", contractor.getValue().get(0).getContractor_id()).putExtra("access_token", access_token)

                              .putExtra("ContractorName", contractor.getValue().get(0).getFirst_name())
                              .putExtra("ContractorAvatar", contractor.getValue().get(0).getContractor_avatar())
                              .putExtra("service_id", service_id)
                              .putExtra("status_id", status_id);

                        MainApplication.sLastActivity.startActivityForResult(intent, CONTRACTOR_RATING_ACTIVITY);

                    }
                    catch (Exception e)
                    {
                        // Failures while building or starting the intent are printed and reported
                        // to Crashlytics; the dialog still closes below.
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    // Allowing state loss lets the dialog close even if state has already been
                    // saved once the new activity starts.
                    dismissAllowingStateLoss();
                }
            });

            root.addView(pop_contractor);

        }
        Dialog dialog = new Dialog(getActivity());

        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null)
        {
            // requestFeature has to run before setContentView below, otherwise the window throws.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // Width fills the screen and height wraps the rows.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }
}
