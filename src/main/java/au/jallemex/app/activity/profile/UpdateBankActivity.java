/*
 * Lets the contractor edit their bank name, account name, BSB and account number and saves them to
 * the server. onCreate fills the fields from the contractor record in the shared ProfileSignelton
 * profile. Save runs isValid, then sendBankInfo, which makes the request on a worker thread and
 * handles the reply on the UI thread. On success the shared profile is updated and the activity
 * finishes with result 1 and the server's message; back gives result 0 unless a save is running.
 */
package au.jallemex.app.activity.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.singleton.ProfileSignelton;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import okhttp3.FormBody;

public class UpdateBankActivity extends BaseActivity implements View.OnClickListener {
    EditText etBankName;
    EditText etAccountName;
    EditText etBSB;
    EditText etAccountNumber;
    TextView tvSave;
    RelativeLayout activityUpdateBank;

    TextInputLayout tilBankName;
    TextInputLayout tilAccountName;
    TextInputLayout tilBsb;
    TextInputLayout tilAccountNumber;
    ProfileResponse profileResponse;
    /**
     * Set for the whole time a save request is running, and checked by onBackPressed to keep the
     * screen open until the reply arrives.
     */
    boolean isSaving = false;
    ProgressBar pb_save;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_bank);
        // Any failure while binding views or filling fields is printed, and the screen stays up
        // with whatever was set before it.
        try {
            profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
            etBankName = findViewById(R.id.et_bank_name);
            etAccountName = findViewById(R.id.et_account_name);
            etBSB = findViewById(R.id.et_bsb);
            etAccountNumber = findViewById(R.id.et_account_number);
            tilBankName = findViewById(R.id.til_bank_name);
            tilAccountName = findViewById(R.id.til_account_name);
            tilBsb = findViewById(R.id.til_bsb);
            tilAccountNumber = findViewById(R.id.til_account_number);
            tvSave = findViewById(R.id.tv_save);
            activityUpdateBank = findViewById(R.id.activity_update_bank);
            pb_save = findViewById(R.id.pb_save);
            changeSubmitButtonState(true);

            // With no profile or no contractor record, the fields keep their layout defaults.
            if (profileResponse != null && profileResponse.getContractorInfo() != null) {
                ProfileResponse.ContractorInfoObject contractor = profileResponse.getContractorInfo();

                etBankName.setText(contractor.getBank_name());
                etAccountName.setText(contractor.getAcount_name());
                etBSB.setText(contractor.getBsb());
                etAccountNumber.setText(contractor.getAccount_number());
            }

            findViewById(R.id.tv_back).setOnClickListener(this);
            tvSave.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                onBackPressed();
                break;
            case R.id.tv_save:
                Utils.hideMyKeyboard(view);

                if (isValid()) {
                    if (MainApplication.isConnected) {
                        // Save is disabled before the request so repeated taps send only one.
                        changeSubmitButtonState(false);
                        sendBankInfo();

                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
                break;
        }
    }

    /**
     * Checks all four fields and marks each empty one, so the user sees every missing field at
     * once. An exception is printed and the result so far is returned.
     */
    private boolean isValid() {
        boolean valid = true;
        try {
            if (etAccountName.getText().toString().equalsIgnoreCase("")) {
                valid = false;
                tilAccountName.setError(getResources().getString(R.string.required));
            } else {
                tilAccountName.setErrorEnabled(false);

            }
            if (etAccountNumber.getText().toString().equalsIgnoreCase("")) {
                valid = false;
                tilAccountNumber.setError(getResources().getString(R.string.required));
            } else {
                tilAccountNumber.setErrorEnabled(false);

            }
            if (etBankName.getText().toString().equalsIgnoreCase("")) {
                valid = false;
                tilBankName.setError(getResources().getString(R.string.required));
            } else {
                tilBankName.setErrorEnabled(false);

            }
            if (etBSB.getText().toString().equalsIgnoreCase("")) {
                valid = false;
                tilBsb.setError(getResources().getString(R.string.required));
            } else {
                tilBsb.setErrorEnabled(false);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return valid;
    }


    /**
     * Snapshots the field values into the form on the UI thread before the worker starts, so the
     * request carries exactly what was validated.
     */
    private void sendBankInfo() {
        isSaving = true;
        MsgWrapper.showRingProgress(pb_save,tvSave);
        final FormBody.Builder builder = new FormBody.Builder();
        builder.add("bank_name","" + etBankName.getText().toString());
        builder.add("account_name", "" + etAccountName.getText().toString());
        builder.add("bsb", "" + etBSB.getText().toString());
        builder.add("account_number", "" + etAccountNumber.getText().toString());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MsgTypeResponse msgTypeResponse = RequestWrapper.EditBankInfo(builder);
                // The response is handled back on the UI thread, so the view and profile updates
                // below run there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // A null or unauthorized response skips straight to resetting the
                            // saving state.
                            if (null != msgTypeResponse && msgTypeResponse.isAuthrezed()) {
                                switch (msgTypeResponse.getType()) {
                                    case success:
                                        // Writes the submitted values into the shared contractor
                                        // record so other screens see them without a reload; with
                                        // no profile or contractor record this update is skipped.
                                        if (profileResponse != null && profileResponse.getContractorInfo() != null) {
                                            profileResponse.getContractorInfo().setBank_name(etBankName.getText().toString());
                                            profileResponse.getContractorInfo().setAccount_number(etAccountNumber.getText().toString());
                                            profileResponse.getContractorInfo().setAcount_name(etAccountName.getText().toString());
                                            profileResponse.getContractorInfo().setBsb(etBSB.getText().toString());
                                        }
                                        // Profile completeness is taken from the save response.
                                        if (profileResponse != null && profileResponse.getUserProfileObject() != null) {
                                            profileResponse.
                                                    getUserProfileObject().
                                                    setProfileCompleteness(msgTypeResponse.getProfile_completeness());
                                        }
                                        if (profileResponse != null && profileResponse.getContractorInfo() != null
                                                && profileResponse.getContractorInfo().getId() == 0) {
                                            profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
                                        }
                                        // Finishes with result 1 and the server's message under
                                        // the "msg" extra.
                                        okLister(msgTypeResponse.getMsg());
                                        break;
                                    case error:
                                        MsgWrapper.showSnackBar(activityUpdateBank, msgTypeResponse.getMsg());

                                        break;
                                }
                            }
                            // Runs on every non-throwing path, so the progress ring and button
                            // always return after a reply.
                            isSaving = false;
                            MsgWrapper.dismissRingProgress(pb_save,tvSave);

                            changeSubmitButtonState(true);

                        } catch (Exception ex) {
                            // The same reset as the normal path, so a throw still leaves the
                            // screen usable.
                            changeSubmitButtonState(true);

                            ex.printStackTrace();
                            isSaving = false;
                            MsgWrapper.dismissRingProgress(pb_save,tvSave);

                        }
                    }
                });
            }
        }).

                start();

    }


    /**
     * Success result for the caller: result code 1 and the message under "msg".
     */
    public void okLister(String msg) {
        Intent intent = new Intent();
        intent.putExtra("msg", msg);
        setResult(1, intent);
        finish();
    }

    /**
     * Wrapped in runOnUiThread so it can be called from any thread.
     */
    public void changeSubmitButtonState(boolean isEnail) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvSave.setEnabled(isEnail);
            }
        });
    }

    @Override
    public void onBackPressed() {

        // Back is refused with a wait message while a save is running; otherwise the keyboard is
        // hidden and the activity finishes with result 0.
        if (isSaving) {
            Snackbar.make(activityUpdateBank, getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        } else {
            Utils.hideMyKeyboard(tvSave);

            Intent intent = new Intent();
            setResult(0, intent);
            finish();
        }

    }
}
