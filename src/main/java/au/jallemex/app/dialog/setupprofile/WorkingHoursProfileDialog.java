/*
 * Builds a centred dialog around the workingHoursResults list, which both the initial fetch and
 * DialogWorkingHours replace in place on the UI thread. onCreateDialog binds the adapter and an
 * observer that keeps the empty hint in step with full refreshes, wires the add and Done buttons,
 * then starts loadWorkingHours. The fetch runs RequestWrapper.getWorkingHours on a worker thread
 * and posts the sorted result to MainApplication.sLastActivity. onDismiss reads the same list to
 * decide whether to tell the stepper taken in onCreate.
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
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.setupprofile.WorkingHoursProfileAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AddWorkingHourResponse;
import au.jallemex.app.api.respone.WorkingHoursResponse;
import au.jallemex.app.api.respone.WorkingHoursResult;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.DialogWorkingHours;
import au.jallemex.app.interfaces.OnChangeSetupProfileStepper;
import au.jallemex.app.interfaces.OnChangeWorkingHours;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Step 3 of the profile setup: the contractor's working hours per day from get-working-hours
 * (WorkingHoursProfileAdapter, a tap edits a day) and a button that adds a day through
 * DialogWorkingHours. When the dialog closes with at least one day of hours, the stepper moves on.
 */
public class WorkingHoursProfileDialog extends DialogFragment {

    private RecyclerView rv_working_hours;
    private ProgressBar pb_loading;
    private TextView tv_no_working_hours;
    private TextView tv_add_working_day;
    /**
     * The same list object goes to the adapter and to DialogWorkingHours, so it is only cleared
     * and refilled, never reassigned.
     */
    private final ArrayList<WorkingHoursResult> workingHoursResults = new ArrayList<>();
    private WorkingHoursProfileAdapter workingHoursProfileAdapter;
    /**
     * Null when the host activity does not implement the interface; onDismiss then reports
     * nothing.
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
        View view = View.inflate(getActivity(), R.layout.dialog_working_hours_profile, null);
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_done = view.findViewById(R.id.tv_done);
        tv_add_working_day = view.findViewById(R.id.tv_add_working_day);
        tv_no_working_hours = view.findViewById(R.id.tv_no_working_hours);
        pb_loading = view.findViewById(R.id.pb_loading);
        rv_working_hours = view.findViewById(R.id.rv_working_hours);

        tv_title.setText(R.string.working_hours);
        tv_no_working_hours.setText(R.string.setup_profile_no_working_hours);
        // Hidden at first; later the adapter observer, or the offline branch of loadWorkingHours,
        // shows it.
        tv_no_working_hours.setVisibility(View.GONE);
        tv_add_working_day.setText(R.string.setup_profile_add_working_day);
        tv_done.setText(R.string.done);

        rv_working_hours.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
        workingHoursProfileAdapter = new WorkingHoursProfileAdapter(workingHoursResults);
        rv_working_hours.setAdapter(workingHoursProfileAdapter);
        // The adapter refreshes itself after a day is edited; the empty hint follows it.
        workingHoursProfileAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // Only onChanged is overridden, so the hint follows notifyDataSetChanged; item-range
            // notifications go to other observer methods and leave the hint as it is.
            @Override
            public void onChanged() {
                // Example: a response with no days leaves zero items, so the hint shows; adding
                // one day hides it.
                tv_no_working_hours.setVisibility(workingHoursResults.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });

        tv_add_working_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Laid out as the profile's services tab does it: a title, then the days with
                    // hours, which DialogWorkingHours reads to hide the days already used.
                    List<Serializable> dataSet = new ArrayList<>();
                    // The title sits at index 0, so the days start at index 1 of dataSet, which
                    // holds the same elements as the live list.
                    dataSet.add(getString(R.string.working_hours));
                    dataSet.addAll(workingHoursResults);
                    DialogWorkingHours.newInstance(workingHoursResults, dataSet, null, new OnChangeWorkingHours() {
                        @Override
                        public void onSuccess(AddWorkingHourResponse response) {
                            // A null response or null result keeps the current days unchanged.
                            if (response != null && response.getWorkingHoureResult() != null) {
                                workingHoursResults.clear();
                                // Sorted with Utils.sortedWorkingHours, the same as the initial
                                // load, so the rows keep one order.
                                workingHoursResults.addAll(Utils.sortedWorkingHours(response.getWorkingHoureResult()));
                                workingHoursProfileAdapter.notifyDataSetChanged();
                            }
                        }
                    }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "DialogWorkingHours");
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() leads to onDismiss, the same as a touch outside or back.
                WorkingHoursProfileDialog.this.dismiss();
            }
        });

        loadWorkingHours();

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
     * Fetches the saved working hours off the UI thread, in week order.
     */
    private void loadWorkingHours() {
        // Offline, no request is made: the hint shows, a message appears and the list stays empty,
        // so closing the dialog does not move the stepper on.
        if (!MainApplication.isConnected) {
            tv_no_working_hours.setVisibility(View.VISIBLE);
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        MsgWrapper.showRingProgress(pb_loading, tv_add_working_day);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts empty, so a failed request or a response without result clears the
                // visible list when the post runs.
                ArrayList<WorkingHoursResult> loadedHours = new ArrayList<>();
                try {
                    WorkingHoursResponse workingHoursResponse = RequestWrapper.getWorkingHours();
                    if (workingHoursResponse != null && workingHoursResponse.getWorkingHoureResult() != null) {
                        loadedHours.addAll(Utils.sortedWorkingHours(workingHoursResponse.getWorkingHoureResult()));
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                // Without a recorded activity the list is never updated.
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Replaced on the UI thread; notifyDataSetChanged then reaches the
                            // observer, which sets the hint.
                            workingHoursResults.clear();
                            workingHoursResults.addAll(loadedHours);
                            workingHoursProfileAdapter.notifyDataSetChanged();
                        }
                    });
                }
                // Runs on the worker thread right after the post is queued, whether the fetch
                // succeeded or not.
                MsgWrapper.dismissRingProgress(pb_loading, tv_add_working_day);
            }
        }).start();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Example: a fetch that returned two days, or one day added through DialogWorkingHours,
        // makes the list non-empty and the stepper is called; closing with zero days leaves the
        // step pending.
        if (onChangeSetupProfileStepper != null && !workingHoursResults.isEmpty()) {
            onChangeSetupProfileStepper.onConfirmWorkingHours();
        }
    }
}
