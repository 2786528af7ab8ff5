/*
 * Drives a five-item vertical stepper for profile setup: item 2 opens the
 * ConfirmServicesProfileDialog, item 3 the WorkingHoursProfileDialog, and item 4 starts
 * SignNewContractActivity. onCreate binds the items, sets item 2 to state 1 and then runs
 * checkConfirmServiceStep. On a worker thread, that method loads service availability data when
 * the local list is null or empty, then reports the result through onConfirmServiceStep. That
 * callback runs on the UI thread and either advances or holds item 2; when the logged-in user's
 * contractor step is 5, it also advances item 3. showProgress and dismissProgress swap a button
 * for its progress bar from any thread.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.WorkingHoursResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ServiceAvailabilityItem;
import au.jallemex.app.dialog.setupprofile.ConfirmServicesProfileDialog;
import au.jallemex.app.dialog.setupprofile.WorkingHoursProfileDialog;
import au.jallemex.app.interfaces.OnChangeSetupProfileStepper;

import moe.feng.common.stepperview.VerticalStepperItemView;

public class SetupProfileActivity extends BaseActivity implements OnChangeSetupProfileStepper {
    /**
     * Holds stepper_0 to stepper_4 by index. The rest of the code reaches items 2 and 3 by fixed
     * index, so the array order must match the layout IDs.
     */
    private VerticalStepperItemView[] mSteppers = new VerticalStepperItemView[5];
    Button btn_confirm_services_2, btn_working_hours_3, btn_sign_contract_4;
    ProgressBar pb_confirm_service, pb_working_hours;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView adds content, or Android throws. It
        // and the fullscreen flag are both set ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_steup_profile);

        mSteppers[0] = findViewById(R.id.stepper_0);
        mSteppers[1] = findViewById(R.id.stepper_1);
        mSteppers[2] = findViewById(R.id.stepper_2);
        mSteppers[3] = findViewById(R.id.stepper_3);
        mSteppers[4] = findViewById(R.id.stepper_4);

        btn_confirm_services_2 = findViewById(R.id.btn_confirm_services_2);
        pb_confirm_service = findViewById(R.id.pb_confirm_service);
        btn_working_hours_3 = findViewById(R.id.btn_working_hours_3);
        pb_working_hours = findViewById(R.id.pb_working_hours);
        btn_sign_contract_4 = findViewById(R.id.btn_sign_contract_4);
        // Links the items in array order, so that nextStep on one item can move on to the
        // following item.
        VerticalStepperItemView.bindSteppers(mSteppers);

        // Item 2 must be in state 1 before checkConfirmServiceStep runs below, because that check
        // does nothing for any other state.
        mSteppers[2].setState(1);

        btn_confirm_services_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The dialog is shown on MainApplication.sLastActivity's fragment manager, not
                    // this activity's. Any exception while showing is printed and dropped, so the
                    // tap then has no effect.
                    new ConfirmServicesProfileDialog().show(MainApplication.sLastActivity.getSupportFragmentManager(), "ConfirmServicesProfileDialog");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        checkConfirmServiceStep();
        btn_working_hours_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    DialogFragment dialogFragment = new WorkingHoursProfileDialog();
                    // Skips showing the dialog once this activity is finishing.
                    if (!SetupProfileActivity.this.isFinishing()) {
                        dialogFragment.show(MainApplication.sLastActivity.getSupportFragmentManager(), "ConfirmServicesProfileDialog");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        btn_sign_contract_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SetupProfileActivity.this, SignNewContractActivity.class);
                startActivity(intent);
            }
        });
    }

    private void checkWorkingHoursStep() {
        if (mSteppers[3].getState() == 1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    showProgress(pb_working_hours, btn_working_hours_3);
                    WorkingHoursResponse workingHoursResponse = RequestWrapper.getWorkingHours();
                    if (workingHoursResponse != null && workingHoursResponse.getWorkingHoureResult() != null
                            && !workingHoursResponse.getWorkingHoureResult().isEmpty()) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSteppers[3].nextStep();
                            }
                        });
                    }
                    dismissProgress(pb_working_hours, btn_working_hours_3);
                }
            }).start();
        }
    }

    /**
     * Reads the local service list on a worker thread. Only when the list is null or empty does it
     * first fetch and store availability data, which blocks the worker, with the button swapped
     * for its progress bar meanwhile. Both branches end by passing isAvailableService to
     * onConfirmServiceStep, which moves itself to the UI thread.
     */
    private void checkConfirmServiceStep() {
        if (mSteppers[2].getState() == 1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (ServiceAvailabilityItem.getAllServicesSortedByActive() == null || ServiceAvailabilityItem.getAllServicesSortedByActive().isEmpty()) {
                        showProgress(pb_confirm_service, btn_confirm_services_2);
                        HelloActivity.saveServiceAvailabilityData();
                        dismissProgress(pb_confirm_service, btn_confirm_services_2);
                        onConfirmServiceStep(ServiceAvailabilityItem.isAvailableService());
                    } else {
                        onConfirmServiceStep(ServiceAvailabilityItem.isAvailableService());
                    }
                }
            }).start();
        }
    }

    /**
     * Posts to the UI thread so worker threads can call it. The button is set to GONE, so it takes
     * no space while the bar shows.
     */
    private void showProgress(ProgressBar pb_ok, Button btn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_ok.setVisibility(View.VISIBLE);
                btn.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reverse of showProgress, also posted to the UI thread: the bar hides and the button returns.
     */
    private void dismissProgress(ProgressBar pb_ok, Button btn) {
        SetupProfileActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_ok.setVisibility(View.GONE);
                btn.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onConfirmServiceStep(boolean isAvailableServices) {
        SetupProfileActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAvailableServices) {
                    mSteppers[2].nextStep();
                } else {
                    mSteppers[2].setState(1);
                }
                // The login user is checked for null first, so a missing user just skips the
                // working-hours advance.
                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getContractor_step() == 5) {
                    onConfirmWorkingHours();
                }
            }
        });
    }

    @Override
    public void onConfirmWorkingHours() {
        SetupProfileActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSteppers[3].nextStep();
            }
        });
    }
}
