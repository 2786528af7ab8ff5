/*
 * Lets the logged-in contractor edit their username, business name, TFN, ABN, ACN and tax
 * registration settings, then posts them to the server. onCreate fills the form from the shared
 * profile in ProfileSignelton and labels the tax section from the login user's VAT name. Tapping
 * save runs isValid, then sendBusinessInfo, which makes the request on a worker thread. On success
 * the shared profile is updated in place and the activity finishes with result 1 and the server
 * message. Back finishes with result 0 unless a save is still running; isSaving and the save
 * button's enabled state are touched from both the UI thread and that worker.
 */
package au.jallemex.app.activity.profile;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.DialogAction;
import au.jallemex.app.singleton.ProfileSignelton;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;

import okhttp3.FormBody;

public class UpdateAccountActivity extends BaseActivity implements View.OnClickListener, DialogAction {
    EditText etUsername;
    EditText etBusinessName;
    EditText etTFN;
    EditText etABN ;
    EditText etACN;
    DatePickerDialog datePickerDialogGST;

    TextInputLayout tilUsername;
    TextInputLayout tilBusinessName;
    TextInputLayout tilTFN;
    TextInputLayout tilABN ;
    TextInputLayout tilACN;
    /**
     * Contractor record read from the shared profile in onCreate; stays null when the profile has
     * none, in which case only the username is filled.
     */
    ProfileResponse.ContractorInfoObject contractor;

    TextView tvGSTDate;
    TextView tvSave;
    TextView tv_vat_name;
    TextView tv_vat_switch;
    TextView tv_vat_register;

    /**
     * Tax registration date that is shown in tvGSTDate and sent as gst_date_registered; once
     * onCreate ends it is never null, and it defaults to the current time when no saved date
     * exists.
     */
    Calendar calGST;

    ProfileResponse profileResponse;
    Switch switchGST;
    /**
     * True from the start of sendBusinessInfo until its worker ends; while set, onBackPressed
     * refuses to leave.
     */
    boolean isSaving = false;

    ViewGroup activityUpdateAccount;

    ProgressBar pb_save ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_account);
        // The same object the singleton holds, so the writes made after a successful save change
        // what other screens read.
        profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
        activityUpdateAccount = findViewById(R.id.activity_update_account);
        etUsername = findViewById(R.id.et_username);
        etBusinessName = findViewById(R.id.et_business_name);
        etTFN = findViewById(R.id.et_TFN);
        etABN = findViewById(R.id.et_ABN);
        etACN = findViewById(R.id.et_ACN);
        tvGSTDate = findViewById(R.id.tv_GST_date);
        switchGST = findViewById(R.id.switchGST);
        tilUsername = findViewById(R.id.til_username);
        tilBusinessName = findViewById(R.id.til_business_name);
        tilTFN = findViewById(R.id.til_TFN);
        tilABN = findViewById(R.id.til_ABN);
        tilACN = findViewById(R.id.til_ACN);
        tvSave = findViewById(R.id.tv_save);
        tv_vat_name = findViewById(R.id.tv_vat_name);
        tv_vat_switch = findViewById(R.id.tv_vat_switch);
        tv_vat_register = findViewById(R.id.tv_vat_register);
        pb_save = findViewById(R.id.pb_save);

        changeSubmitButtonState(true);


        tilABN.setHint(MainApplication.getLoginUser().getAbn_abbreviation());
        tilACN.setHint(MainApplication.getLoginUser().getAcn_abbreviation());
        // Case-insensitive prefix test: a VAT name of "GST" or "gst" uses the fixed GST strings,
        // while any other name, such as "VAT", is put into titles built as the Apply string, a
        // space, the name, a space and the to_invoices string.
        if (MainApplication.getLoginUser().getVatName().toLowerCase().startsWith("gst")) {
            tv_vat_name.setText(getString(R.string.gst_goods_and_services_tax));
            tv_vat_switch.setText(getString(R.string.apply_gst_to_invoices));
            tv_vat_register.setText(getString(R.string.gst_date_registered));
        } else {
            tv_vat_name.setText(MainApplication.getLoginUser().getVatName());
            String vat_apply_title = getString(R.string.Apply) + " " + MainApplication.getLoginUser().getVatName() + " " + getString(R.string.to_invoices);
            String vat_register_title = MainApplication.getLoginUser().getVatName() + " " + getString(R.string.date_registered);
            tv_vat_switch.setText(vat_apply_title);
            tv_vat_register.setText(vat_register_title);

        }


        // A failure here, such as a null user profile, is printed and skipped, which leaves the
        // form partly filled; calGST then falls back to the default below.
        try {
            ProfileResponse.UserProfileObject profileObject = profileResponse.getUserProfileObject();

            contractor = profileResponse.getContractorInfo();

            etUsername.setText(profileObject.getUsername());

            if (contractor != null) {

                etBusinessName.setText(contractor.getBusinessName());
                etTFN.setText(contractor.getTfn());
                etABN.setText(contractor.getAbn());
                etACN.setText(contractor.getAcn());
                switchGST.setChecked(contractor.getGst());
                calGST = Calendar.getInstance();
                // With no saved date, the select_date text is shown, and isValid treats that exact
                // text as a missing date.
                if (contractor.getGst_data_regestered() != null) {
                    calGST = Calendar.getInstance();
                    calGST.setTime(contractor.getGst_data_regestered());
                    tvGSTDate.setText(Utils.sdfDateProfile.format(contractor.getGst_data_regestered()));
                } else {
                    tvGSTDate.setText(R.string.select_date);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Covers both the no-contractor case and an exception thrown above, so the picker and the
        // send step always have a calendar.
        if (calGST == null)
            calGST = Calendar.getInstance();
        // The picker opens on calGST's day; i, i1 and i2 are the year, the zero-based month and
        // the day. For example, choosing the third month gives i1 = 2, which matches
        // Calendar.MONTH directly.
        datePickerDialogGST = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                calGST.set(Calendar.YEAR, i);
                calGST.set(Calendar.MONTH, i1);
                calGST.set(Calendar.DAY_OF_MONTH, i2);
                // Zeroes the time fields, so the stored Date carries only the chosen day.
                calGST.set(Calendar.HOUR_OF_DAY, 0);
                calGST.set(Calendar.MINUTE, 0);
                calGST.set(Calendar.SECOND, 0);
                calGST.set(Calendar.MILLISECOND, 0);

                tvGSTDate.setText(Utils.sdfDateProfile.format(calGST.getTime()));
            }

        }, calGST.get(Calendar.YEAR), calGST.get(Calendar.MONTH), calGST.get(Calendar.DAY_OF_MONTH));


        findViewById(R.id.rl_GST_date_container).setOnClickListener(this);
        tvSave.setOnClickListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);


    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.rl_GST_date_container:
                // Clears any "required" error that isValid set earlier on the date text.
                tvGSTDate.setError(null);
                Utils.hideMyKeyboard(tvGSTDate);
                datePickerDialogGST.show();
                break;
            case R.id.tv_back:
                onBackPressed();
                break;
            case R.id.tv_save:
                Utils.hideMyKeyboard(view);

                if (isValid()) {
                    if (MainApplication.isConnected) {
                        // Disabling the button before the request starts stops a second tap from
                        // sending a duplicate save.
                        changeSubmitButtonState(false);
                        sendBusinessInfo();
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
                break;

        }

    }


    /**
     * Builds the form from the current field values and the switch, then makes the request on a
     * new thread. Every exit path of that thread clears isSaving, hides the progress ring and
     * re-enables save.
     */
    private void sendBusinessInfo() {
        isSaving = true;
        final FormBody.Builder builder = new FormBody.Builder();
        MsgWrapper.showRingProgress(pb_save,tvSave);
        builder.add("username", "" + etUsername.getText().toString());
        builder.add("business_name", "" + etBusinessName.getText().toString());
        builder.add("tfn", "" + etTFN.getText().toString());
        builder.add("abn", "" + etABN.getText().toString());
        builder.add("acn", "" + etACN.getText().toString());
        // The switch is sent as "1" when checked and "0" when not.
        builder.add("gst", "" + (switchGST.isChecked() ? 1 : 0));
        // Always formatted from calGST, so the value sent is the day last picked or the default
        // set in onCreate.
        builder.add("gst_date_registered", "" + Utils.sdfDateProfile.format(calGST.getTime()));

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    final MsgTypeResponse msgTypeResponse = RequestWrapper.EditBusinessInfo(builder);
                    // A null or unauthorized response shows nothing here and only resets the
                    // saving state below.
                    if (null != msgTypeResponse && msgTypeResponse.isAuthrezed()) {
                        switch (msgTypeResponse.getType()) {
                            case success:
                                // Copies the submitted values into the shared profile so other
                                // screens see them without a reload; a null contractor record
                                // is skipped here and the profile is reloaded below.
                                profileResponse.getUserProfileObject().setUsername(etUsername.getText().toString());
                                if (profileResponse.getContractorInfo() != null) {
                                    profileResponse.getContractorInfo().setAbn(etABN.getText().toString());
                                    profileResponse.getContractorInfo().setAcn(etACN.getText().toString());
                                    profileResponse.getContractorInfo().setTfn(etTFN.getText().toString());
                                    profileResponse.getContractorInfo().setBusinessName(etBusinessName.getText().toString());
                                    profileResponse.getContractorInfo().setGst(switchGST.isChecked());
                                    profileResponse.getContractorInfo().setGst_data_regestered(calGST.getTime());
                                }
                                // No contractor record yet: reload the whole profile
                                if (profileResponse.getContractorInfo() == null || profileResponse.getContractorInfo().getId() == 0) {
                                    // The reloaded profile replaces the singleton's copy so later
                                    // readers get the server version.
                                    profileResponse = Utils.getProfileResponse();

                                    ProfileSignelton.INSTANCE.setProfileResponse(profileResponse);
                                }
                                // The completeness figure comes from the save response, not from
                                // the form.
                                if (profileResponse.getUserProfileObject() != null) {
                                    profileResponse.
                                            getUserProfileObject().
                                            setProfileCompleteness(msgTypeResponse.getProfile_completeness());
                                }
                                // Finishes with result 1 and passes the server message back under
                                // the "msg" extra.
                                okLister(msgTypeResponse.getMsg());


                                break;
                            case error:
                                MsgWrapper.showSnackBar(activityUpdateAccount, msgTypeResponse.getMsg());
                                break;
                        }
                    }

                    // Reached after success, after an error response and after an unauthorized or
                    // null response alike.
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save,tvSave);

                    changeSubmitButtonState(true);

                } catch (Exception ex) {

                    ex.printStackTrace();
                    changeSubmitButtonState(true);

                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save,tvSave);

                }
            }
        }).

                start();

    }


    /**
     * Checks every required field without stopping at the first failure, so all empty fields show
     * their errors at once; ACN is not checked, and text made only of spaces counts as filled.
     */
    private boolean isValid() {
        boolean valid = true;

        if (etABN.getText().toString().equalsIgnoreCase("")) {
            tilABN.setError(getResources().getString(R.string.required));
            valid = false;
        } else {
            tilABN.setErrorEnabled(false);
        }
        if (etTFN.getText().toString().equalsIgnoreCase("")) {
            tilTFN.setError(getResources().getString(R.string.required));
            valid = false;
        } else {
            tilTFN.setErrorEnabled(false);
        }
        if (etBusinessName.getText().toString().equalsIgnoreCase("")) {
            tilBusinessName.setError(getResources().getString(R.string.required));
            valid = false;
        } else {
            tilBusinessName.setErrorEnabled(false);
        }
        if (etUsername.getText().toString().equalsIgnoreCase("")) {
            tilUsername.setError(getResources().getString(R.string.required));
            valid = false;
        } else {
            tilUsername.setErrorEnabled(false);
        }
        // The date is judged by its displayed text: it is missing only while tvGSTDate still shows
        // the select_date placeholder.
        if (tvGSTDate.getText().toString().equalsIgnoreCase(getResources().getString(R.string.select_date))) {
            tvGSTDate.setError(getResources().getString(R.string.required));
            valid = false;
        } else {
            tvGSTDate.setError(null);
        }


        return valid;
    }


    /**
     * DialogAction callback: finishes with result 1 but no "msg" extra.
     */
    @Override
    public void okLister() {
        Intent intent = new Intent();
        setResult(1, intent);
        finish();
    }

    public void okLister(String msg) {
        Intent intent = new Intent();
        intent.putExtra("msg", msg);
        setResult(1, intent);
        finish();
    }


    /**
     * Posts to the UI thread, so the save worker can call this too.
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
        // While a save is running, back only shows a wait message; otherwise it finishes with
        // result 0.
        if (isSaving) {
            Snackbar.make(tvSave, getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        } else {

            Utils.hideMyKeyboard(tvSave);

            Intent intent = new Intent();
            setResult(0, intent);
            finish();
        }

    }
}
