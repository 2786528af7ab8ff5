/*
 * Builds a centred dialog whose list is backed by allServices and fills that list from a worker
 * thread. onCreateDialog inflates the layout, binds the adapter to the still empty list and starts
 * loadServices. The worker reads the stored services, downloads them once when none are stored and
 * the app is online, and posts the result to the UI thread of MainApplication.sLastActivity. Done,
 * back or a touch outside all end in onDismiss, which reports to the stepper taken in onCreate.
 */
package au.jallemex.app.dialog.setupprofile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.adapter.setupprofile.ConfirmServicesProfileAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ServiceAvailabilityItem;
import au.jallemex.app.interfaces.OnChangeSetupProfileStepper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Step 2 of the profile setup: lists every service, active ones first, each with the switch of
 * ConfirmServicesProfileAdapter, which enables or disables it on the server. When the dialog
 * closes, the stepper is told whether any service is now offered.
 */
public class ConfirmServicesProfileDialog extends DialogFragment {

    private RecyclerView rv_services;
    private ProgressBar pb_loading;
    private TextView tv_no_services;
    /**
     * Given to the adapter's constructor; the dialog changes it only in place, with clear and
     * addAll on the UI thread followed by notifyDataSetChanged.
     */
    private final List<ServiceAvailabilityItem> allServices = new ArrayList<>();
    private ConfirmServicesProfileAdapter confirmServicesProfileAdapter;
    /**
     * Stays null when the host activity does not implement the interface, and then onDismiss
     * reports nothing.
     */
    private OnChangeSetupProfileStepper onChangeSetupProfileStepper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof OnChangeSetupProfileStepper) {
            onChangeSetupProfileStepper = (OnChangeSetupProfileStepper) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        View view = View.inflate(getActivity(), R.layout.dialog_confirm_services_profile, null);
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_done = view.findViewById(R.id.tv_done);
        tv_no_services = view.findViewById(R.id.tv_no_services);
        pb_loading = view.findViewById(R.id.pb_loading);
        rv_services = view.findViewById(R.id.rv_services);

        tv_title.setText(R.string.services_availability);
        tv_no_services.setText(R.string.setup_profile_no_services);
        tv_no_services.setVisibility(View.GONE);
        tv_done.setText(R.string.done);

        rv_services.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
        confirmServicesProfileAdapter = new ConfirmServicesProfileAdapter(allServices);
        rv_services.setAdapter(confirmServicesProfileAdapter);

        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() leads to onDismiss, so Done ends in the same stepper report as a touch
                // outside or back.
                ConfirmServicesProfileDialog.this.dismiss();
            }
        });

        // Called only after pb_loading, tv_no_services and the adapter are bound, because the
        // worker and its UI post use all three.
        loadServices();

        dialog.setCanceledOnTouchOutside(true);
        // requestFeature must come before setContentView on the window; called after content is
        // set, it throws.
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * Reads the stored services; when none are stored yet they are downloaded first.
     */
    private void loadServices() {
        pb_loading.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ServiceAvailabilityItem> services = null;
                try {
                    services = ServiceAvailabilityItem.getAllServicesSortedByActive();
                    // Downloads only when nothing is stored and MainApplication.isConnected is
                    // true; offline with an empty store, the list stays empty and the hint shows.
                    if ((services == null || services.isEmpty()) && MainApplication.isConnected) {
                        // saveServiceAvailabilityData runs here, on the worker thread, and the
                        // services are read again once it returns.
                        HelloActivity.saveServiceAvailabilityData();
                        services = ServiceAvailabilityItem.getAllServicesSortedByActive();
                    }
                } catch (Exception e) {
                    // On failure services keeps its last value: if the first read returned an
                    // empty list and the download then throws, that empty list is shown.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                // A final copy, since the anonymous Runnable can only capture effectively final
                // locals and services is reassigned above.
                final List<ServiceAvailabilityItem> loadedServices = services;
                // Without a recorded activity nothing is posted, so the progress bar stays
                // visible.
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pb_loading.setVisibility(View.GONE);
                            allServices.clear();
                            if (loadedServices != null) {
                                allServices.addAll(loadedServices);
                            }
                            // Example: a store with no services gives zero items, so the hint
                            // becomes visible over an empty list.
                            tv_no_services.setVisibility(allServices.isEmpty() ? View.VISIBLE : View.GONE);
                            confirmServicesProfileAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * However the dialog is closed, the stepper moves on only when at least one service is
     * active.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Copied into a final local so the worker's Runnable can capture it.
        final OnChangeSetupProfileStepper stepper = onChangeSetupProfileStepper;
        if (stepper != null) {
            // isAvailableService runs on a new worker thread, and onConfirmServiceStep is called
            // on that same thread, not the UI thread; an exception skips the call and is only
            // recorded.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        stepper.onConfirmServiceStep(ServiceAvailabilityItem.isAvailableService());
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
