/*
 * Adds or edits one contractor insurance record. When editing, it fills the form from the shared
 * profile. The user picks a type, two dates and up to four new camera photos; saving uploads those
 * photos and then posts the form to the server. onCreate binds the views, reads the launch extras
 * and then sets up the form, so the profile and extras must be loaded before the edit path runs.
 * Save and delete run their network calls on background threads and return to the UI thread to
 * update progress views, the cached profile's completeness and the result handed back to the
 * caller.
 */
package au.jallemex.app.activity.profile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.profileAdapters.AddInsurancePhotoGridViewAdapter;
import au.jallemex.app.annca.Annca;
import au.jallemex.app.annca.internal.configuration.AnncaConfiguration;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.profile.AddEditInsuransResponse;
import au.jallemex.app.api.respone.profile.Attachments;
import au.jallemex.app.api.respone.profile.ContractorInsuranceResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.DialogAction;
import au.jallemex.app.interfaces.OnUploadCallBack;
import au.jallemex.app.singleton.ProfileSignelton;
import au.jallemex.app.view.WrapGridView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;

/**
 * Activity to update Insurance Info
 */
public class UpdateInsuranceActivity extends BaseActivity implements View.OnClickListener, DialogAction {
    TextView tvSave, lblInsuranceType, lblStartDate, lblEndDate, tvTypeError, tvStartDateError,
            tvEndDateError, tvDeleteInsurance, tvTitle, tvStartDate, tvEndDate;
    RelativeLayout llAddPhoto, rlActivityUpdateInsurance;
    WrapGridView gvImages;
    EditText etInsuranceNumber, etListedServiceCovered;

    /**
     * Chooses between add and edit. afterInject sets it from the "isNew" extra with a default of
     * true, then afterViews reads the extra again with a default of false, so the later value is
     * the one saveData and okLister see.
     */
    boolean isNew = true;
    ProgressBar pb_save, pb_delete;
    Spinner sprInsuranceType;
    public AddInsurancePhotoGridViewAdapter mAdapter;
    /**
     * Every image shown in the grid, as path strings: server images first, in attachment order,
     * then new captures appended by onActivityResult.
     */
    private ArrayList<String> imagesPath = new ArrayList<>();
    /**
     * Paths of the images that came with the record when editing. Its size is the boundary where
     * grid positions switch from server images to new captures.
     */
    private ArrayList<String> oldImagesPath = new ArrayList<>();
    /**
     * Local paths captured in this session. Only these are uploaded on save, and only their count
     * is checked against the four-photo limit.
     */
    private ArrayList<String> newImagesPath = new ArrayList<>();
    /**
     * Uri form of each entry in imagesPath, kept at the same positions so removals by grid
     * position stay aligned.
     */
    public ArrayList<Uri> mUrls = new ArrayList<>();
    /**
     * Server attachment objects for the record being edited. New captures add nothing here, so it
     * only covers the first oldImagesPath.size() positions.
     */
    public ArrayList<Attachments> attachments = new ArrayList<>();
    /**
     * Record returned by a successful save, handed back to the caller by okLister.
     */
    private ContractorInsuranceResponse insuranceResponse;
    /**
     * Record being edited: first the serialized extra, then replaced by the profile entry with a
     * matching id if afterViews finds one.
     */
    ContractorInsuranceResponse insurance;

    /**
     * Display strings for the spinner, and also the exact value sent as insurance_type. The last
     * entry is a placeholder shown as the spinner hint, so its index 3 means no type has been
     * chosen. The strings come from whatever activity MainApplication.sLastActivity holds when
     * this object is constructed.
     */
    final String[] types = {MainApplication.sLastActivity.getString(R.string.worker_compensation)
            , MainApplication.sLastActivity.getString(R.string.public_liability),
            MainApplication.sLastActivity.getString(R.string.vehicle_insurance),
            MainApplication.sLastActivity.getString(R.string.insurance_type)};

    TextInputLayout tilInsuranceNumber, tilServicesCovered;

    /**
     * Starts at the placeholder index, so requiredField rejects a save until the user picks a real
     * type.
     */
    private int selectedInsuranceTypeId = 3;

    /**
     * Id of the record to edit; -1 means none was passed, which closes the screen on the edit
     * path.
     */
    int insuranceId = -1;

    /**
     * Hold the chosen dates. The pickers write into these same objects and saveData formats them.
     * Only year, month and day are ever set, so the time-of-day part is whatever they held when
     * created or set from the record.
     */
    Calendar startCal, endCal;
    DatePickerDialog startPicker, endPicker;

    ProfileResponse profileResponse;
    /**
     * True while a save or delete request is in flight. onBackPressed refuses to close the screen
     * while it is set.
     */
    boolean isSaving = false;
    /**
     * Binds layout xml file to corresponding activity variables.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_insurance);
        // The profile must be fetched before afterViews: its edit path searches the profile's
        // insurance list, and the save and delete handlers update its completeness.
        profileResponse= ProfileSignelton.INSTANCE.getProfileResponse();
        initialize();
        afterInject();
        afterViews();

    }
    /**
     * Binds the view fields used by the form. It must run before afterViews, which attaches
     * adapters and listeners to them.
     */
    private void initialize() {
        gvImages = findViewById(R.id.activity_update_insurance_gvImages);
        etInsuranceNumber = findViewById(R.id.et_insurance_number);
        tilInsuranceNumber = findViewById(R.id.til_insurance_number);
        tilServicesCovered = findViewById(R.id.til_services_covered);
        etListedServiceCovered = findViewById(R.id.et_listed_services_covered);
        sprInsuranceType = findViewById(R.id.spr_insurance_type);
        tvStartDate = findViewById(R.id.tv_start_date);
        tvStartDateError = findViewById(R.id.activity_update_insurance_tvStartDateError);
        tvEndDateError = findViewById(R.id.activity_update_insurance_tvEndDateError);
        tvEndDate = findViewById(R.id.tv_end_date);
        lblStartDate = findViewById(R.id.lbl_start_date);
        lblEndDate = findViewById(R.id.lbl_end_date);
        lblInsuranceType = findViewById(R.id.lbl_insurance_type);
        llAddPhoto = findViewById(R.id.ll_add_photos);
        rlActivityUpdateInsurance = findViewById(R.id.rl_activity_update_insurance);
        tvTypeError = findViewById(R.id.activity_update_insurance_tvTypeError);
        tvTitle = findViewById(R.id.tv_title);
        tvDeleteInsurance = findViewById(R.id.tv_delete_insurance);
        tvSave = findViewById(R.id.tv_save);
        pb_save = findViewById(R.id.pb_save);
        pb_delete = findViewById(R.id.pb_delete);
    }
    /**
     * Allows the saved intent data to be used in the activity.
     */
    public void afterInject() {
        if (getIntent() != null) {
            try {
                // Missing extras fall back to -1, true and null. Any exception while reading them
                // is reported to Crashlytics, and the defaults or values already read are kept.
                insuranceId = getIntent().getIntExtra("insuranceId", -1);
                isNew = getIntent().getBooleanExtra("isNew", true);
                insurance = (ContractorInsuranceResponse) getIntent().getSerializableExtra("insurance");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }


    }

    /**
     * Allows settings to be changed after app has loaded layout.
     */
    public void afterViews() {
        startCal = Calendar.getInstance();
        endCal = Calendar.getInstance();
        // Created before the edit path fills the lists, which is why that path calls
        // notifyDataSetChanged afterwards.
        mAdapter = new AddInsurancePhotoGridViewAdapter(UpdateInsuranceActivity.this, attachments, imagesPath, this);
        gvImages.setAdapter(mAdapter);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(UpdateInsuranceActivity.this,
                R.layout.spr_item_form, R.id.tv_item, types) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // getCount hides the last entry, so position getCount() is the placeholder. With
                // four strings the count is 3; selecting index 3 for a new record draws an empty
                // item whose hint is the placeholder text.
                if (position == getCount()) {
                    ((TextView) v.findViewById(R.id.tv_item)).setText("");
                    ((TextView) v.findViewById(R.id.tv_item)).setHint(getItem(getCount()));
                }
                return v;
            }

            @Override
            public int getCount() {
                // Reports one fewer item than the array holds, so the placeholder never appears in
                // the dropdown list.
                return super.getCount() - 1;
            }
        };
        sprInsuranceType.setAdapter(typeAdapter);
        llAddPhoto.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        // The assignment re-reads the extra with a default of false, so a launch without it takes
        // the edit path.
        if (isNew = getIntent().getBooleanExtra("isNew", false)) {
            tvTitle.setText(getString(R.string.add_insurance));
            tvDeleteInsurance.setVisibility(View.GONE);
            // Selecting the hidden placeholder index leaves the spinner showing only its hint. The
            // start and end labels stay hidden until a date is picked.
            sprInsuranceType.setSelection(types.length - 1);
            tvStartDate.setHint(getString(R.string.start_date));
            tvEndDate.setHint(getString(R.string.end_date_));
            lblStartDate.setVisibility(View.INVISIBLE);
            lblEndDate.setVisibility(View.INVISIBLE);
            lblInsuranceType.setVisibility(View.INVISIBLE);
            // For a new record both pickers open on today's date.
            startPicker = getStartPicker(startCal);
            endPicker = getEndPicker(endCal);
        } else {
            Utils.hideMyKeyboard(etInsuranceNumber);
            if (insuranceId != -1) {
                // The profile's entry with the matching id replaces the serialized extra. If none
                // matches, the extra is kept; if both are absent, the form stays empty.
                for (ContractorInsuranceResponse insurance :profileResponse.getContractorInsurance()) {
                    if (insurance.getId() == insuranceId) {
                        this.insurance = insurance;
                        break;
                    }
                }
                if (insurance != null) {
                    etInsuranceNumber.setText(insurance.getInsurance_policy_number());
                    etListedServiceCovered.setText(insurance.getInsurance_services_coverd());
                    tvDeleteInsurance.setVisibility(View.VISIBLE);
                    tvDeleteInsurance.setOnClickListener(this);
                    tvStartDate.setText(Utils.sdfDateProfile.format(insurance.getInsurance_policy_start()));
                    tvEndDate.setText(Utils.sdfDateProfile.format(insurance.getInsurance_policy_expiry()));
                    // Compares the stored type text with the localized strings, ignoring case. If
                    // nothing matches, no selection is set here.
                    for (int i = 0; i < types.length; i++) {
                        if (insurance.getInsurance_type() != null
                                && insurance.getInsurance_type().equalsIgnoreCase(types[i])) {
                            sprInsuranceType.setSelection(i);
                            break;
                        }
                    }
                    // Each calendar is set before its picker is built, because a picker opens on
                    // its calendar's date at creation time.
                    startCal.setTime(insurance.getInsurance_policy_start());
                    startPicker = getStartPicker(startCal);
                    endCal.setTime(insurance.getInsurance_policy_expiry());
                    endPicker = getEndPicker(endCal);
                    if (insurance.getAttachments().size() > 0) {
                        for (int i = 0; i < insurance.getAttachments().size(); i++) {
                            String path;
                            // A path without an http prefix is treated as a server file path: the
                            // part after "uploads/" is appended to PHOTO_PROFILE_PATH. For
                            // example, "files/uploads/a.jpg" becomes PHOTO_PROFILE_PATH + "a.jpg".
                            // Full URLs are used as they are.
                            if (!insurance.getAttachments().get(i).getPath().startsWith("http")
                                    && !insurance.getAttachments().get(i).getPath().startsWith("https")) {
                                String img = insurance.getAttachments().get(i).getPath();
                                String[] separated = img.split("uploads/");
                                String separated2 = separated[1];
                                path = RequestWrapper.PHOTO_PROFILE_PATH + separated2;
                            } else {
                                path = insurance.getAttachments().get(i).getPath();
                            }
                            // Each server image goes into oldImagesPath, imagesPath, mUrls and
                            // attachments at the same index, which both grid-removal methods rely
                            // on.
                            oldImagesPath.add(path);
                            imagesPath.add(path);
                            mUrls.add(Uri.parse(path));
                            attachments.add(insurance.getAttachments().get(i));
                        }
                    }
                    // Needed because the lists were filled after the adapter was attached.
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                // With no id there is nothing to edit, so the screen closes.
                finish();
            }
        }

        sprInsuranceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored as is and later indexes types in saveData. Choosing a
                // real type hides the type error and shows its label.
                selectedInsuranceTypeId = position;
                if (selectedInsuranceTypeId != types.length - 1) {
                    tvTypeError.setVisibility(View.GONE);
                    lblInsuranceType.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // tv_back is looked up here rather than kept as a field. Its clicks go to onBackPressed,
        // which honours isSaving.
        findViewById(R.id.tv_back).setOnClickListener(this);

        tvStartDate.setOnClickListener(this);
        tvEndDate.setOnClickListener(this);
        // Both buttons start enabled; save and delete disable them while a request runs.
        changeSubmitButtonState(true);
    }

    /**
     * Click Listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                onBackPressed();
                break;
            case R.id.tv_start_date:
                Utils.hideMyKeyboard(v);
                startPicker.show();
                break;
            case R.id.tv_end_date:
                Utils.hideMyKeyboard(v);
                endPicker.show();
                break;
            case R.id.tv_save:
                Utils.hideMyKeyboard(v);
                // Connectivity is checked before validation, so an offline tap only shows the
                // no-connection message.
                if (MainApplication.isConnected) {
                    // On a valid form, the buttons are disabled and isSaving is set before the
                    // upload starts. This blocks repeated saves and back navigation until a
                    // callback or handler resets them.
                    if (requiredField()) {
                        changeSubmitButtonState(false);
                        isSaving = true;
                        MsgWrapper.showRingProgress(pb_save, tvSave);
                        // Only newImagesPath is uploaded; images already on the record are not
                        // resent. The callback passes the resulting paths to saveData, or an empty
                        // list through the no-argument onSuccess, so the form is posted in both
                        // cases.
                        RequestWrapper.uploadInputStream(this, newImagesPath, "jpg",
                                Constants.FILES_ATTACHMENT, true, new OnUploadCallBack() {
                                    @Override
                                    public void onSuccess(ArrayList<String> file_paths) {
                                        saveData(file_paths);
                                    }

                                    @Override
                                    public void onSuccess() {
                                        ArrayList<String> file_paths = new ArrayList<>();
                                        saveData(file_paths);

                                    }

                                    // A failed upload clears isSaving, enables both buttons again
                                    // and hides the spinner, so the user can retry or leave.
                                    @Override
                                    public void onFailed() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                isSaving = false;
                                                MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                                changeSubmitButtonState(true);
                                            }
                                        });
                                    }
                                });
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                break;
            case R.id.ll_add_photos:
                Utils.hideMyKeyboard(v);
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    // The limit of four counts only newImagesPath; server images already on the
                    // record are not counted.
                    if (newImagesPath.size() < 4) {
                        requestForCameraPermission();
                    } else {
                        Utils.showMaximumPhotoDialog(this, 4);
                    }
                } else {
                    MsgWrapper.MsgDeviceNotSupportCamera();
                }
                break;
            case R.id.tv_delete_insurance:
                Utils.hideMyKeyboard(v);

                if (MainApplication.isConnected) {
                    try {
                        // The confirmation dialog is built on MainApplication.sLastActivity. Only
                        // its positive button starts deleteInsurance.
                        String msg = MainApplication.sLastActivity.getResources().getString(R.string.Delete_insurance);
                        final AlertDialog dialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(MainApplication.sLastActivity.getString(R.string.Confirm))
                                .setMessage(msg)
                                .setPositiveButton(MainApplication.sLastActivity.getString(R.string.delete),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                // deleteInsurance only starts a thread, so the
                                                // dialog is dismissed right after.
                                                deleteInsurance();

                                                dialog.dismiss();

                                            }
                                        })
                                .setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();

                                            }
                                        }).create();
                        // Button colours are set in the show listener because an AlertDialog's
                        // buttons are only available once it is shown.
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface arg0) {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).
                                        setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).
                                        setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                            }
                        });
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                break;
        }
    }

    /**
     * Sends request to remove insurance for user
     */
    public void deleteInsurance() {
        // Mirrors the save flow: isSaving and the disabled buttons hold until the UI-thread
        // handler or a catch block resets them.
        isSaving = true;
        MsgWrapper.showRingProgress(pb_delete, tvDeleteInsurance);
        changeSubmitButtonState(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocking network call, run on this background thread; its result is handled
                    // on the UI thread.
                    final MsgTypeResponse response = RequestWrapper.deleteInsurance(insuranceId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A null or unauthorized response skips both cases and only falls
                                // through to the reset below.
                                if (response != null && response.isAuthrezed()) {
                                    switch (response.getType()) {
                                        case error:
                                            isSaving = false;
                                            MsgWrapper.dismissRingProgress(pb_delete, tvDeleteInsurance);
                                            MsgWrapper.showSnackBar(rlActivityUpdateInsurance, response.getMsg());
                                            break;
                                        case success:
                                            Intent i = new Intent();
                                            i.putExtra("insurance_id", insuranceId);
                                            i.putExtra("msg", response.getMsg());
                                            // Result code 1017, with insurance_id and msg, tells
                                            // the caller the record was deleted. The image lists
                                            // are cleared and the cached profile's completeness is
                                            // updated before finishing.
                                            setResult(1017, i);
                                            imagesPath.clear();
                                            attachments.clear();
                                            newImagesPath.clear();
                                            oldImagesPath.clear();
                                            mUrls.clear();
                                            if(profileResponse.getUserProfileObject() != null) {
                                                profileResponse.getUserProfileObject().setProfileCompleteness(response.getProfile_completeness());
                                            }
                                            finish();
                                            break;
                                    }
                                }
                                // Runs after either case and also for a null or unauthorized
                                // response, so the buttons and progress view return to idle.
                                isSaving = false;
                                MsgWrapper.dismissRingProgress(pb_delete, tvDeleteInsurance);
                                changeSubmitButtonState(true);

                            } catch (Exception e) {
                                e.printStackTrace();
                                changeSubmitButtonState(true);
                                isSaving = false;
                                MsgWrapper.dismissRingProgress(pb_delete, tvDeleteInsurance);
                            }
                        }

                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    changeSubmitButtonState(true);
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_delete, tvDeleteInsurance);
                }

            }
        }).start();

    }

    /**
     * Checks all validations before submitting data to updased profile
     */
    public boolean requiredField() {
        // All error views are cleared first, so each call shows only the errors for the current
        // input. Every check runs even after an earlier one fails, so all missing fields are
        // flagged at once.
        tvTypeError.setVisibility(View.GONE);
        tvStartDateError.setVisibility(View.GONE);
        tvEndDateError.setVisibility(View.GONE);
        tilInsuranceNumber.setError(null);
        boolean isOk = true;
        if (etInsuranceNumber != null) {
            // Only an empty number fails; spaces count as input.
            if (etInsuranceNumber.getText().toString().equalsIgnoreCase("")) {
                isOk = false;
                tilInsuranceNumber.setError(getResources().getString(R.string.field_is_required));
            }
        }
        // Index 3, the placeholder, means no type was chosen.
        if (selectedInsuranceTypeId == types.length - 1) {
            isOk = false;
            tvTypeError.setVisibility(View.VISIBLE);
        } else {
            tvTypeError.setVisibility(View.GONE);
        }
        // Date fields get text only from a picker or from the edit path, so empty text means no
        // date was chosen.
        if (tvStartDate != null && tvStartDate.getText().toString().length() == 0) {
            isOk = false;
            tvStartDateError.setVisibility(View.VISIBLE);
        } else {
            tvStartDateError.setVisibility(View.GONE);
        }
        if (tvEndDate != null && tvEndDate.getText().toString().length() == 0) {
            isOk = false;
            tvEndDateError.setVisibility(View.VISIBLE);
        } else {
            tvEndDateError.setVisibility(View.GONE);
        }
        return isOk;
    }

    /**
     * Uploads data to updated profile
     */
    public void saveData(final ArrayList<String> file_paths) {
        // Runs on a new thread because addEditContractorInsurance returns its response directly.
        // View updates are posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i("MyAmplifyApp", "" + file_paths.size());
                    // The uploaded paths are sent as one JSON array string: two paths a and b
                    // become ["a","b"], and an empty list becomes [].
                    JSONArray arr = new JSONArray();
                    for (int i = 0; i < file_paths.size(); i++) {
                        arr.put(file_paths.get(i));
                    }

                    FormBody.Builder body = new FormBody.Builder();
                    body.add("insurance_policy_number", etInsuranceNumber.getText().toString())
                            .add("insurance_policy_start", Utils.sdfDateToSend.format(startCal.getTime()))
                            .add("insurance_policy_expiry", Utils.sdfDateToSend.format(endCal.getTime()))
                            .add("insurance_listed_services_covered", etListedServiceCovered.getText().toString())
                            .add("insurance_type", types[selectedInsuranceTypeId])
                            .add("files_path", arr + "");
                    // The id field is included only when editing an existing record.
                    if (!isNew) {
                        body.add("id", String.valueOf(insuranceId));
                    }

                    final AddEditInsuransResponse addEditresponse = RequestWrapper.addEditContractorInsurance(body);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (addEditresponse != null && addEditresponse.isAuthrezed()) {
                                    switch (addEditresponse.getType()) {
                                        case error:
                                            isSaving = false;
                                            MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                            MsgWrapper.showSnackBar(rlActivityUpdateInsurance, addEditresponse.getMsg());
                                            break;
                                        case success:
                                            // The returned record is kept for okLister, which sets
                                            // the activity result and finishes. Utils.deleteImages
                                            // then runs.
                                            insuranceResponse = addEditresponse.getResultInsuranceObject();
                                            if(profileResponse.getUserProfileObject() != null) {
                                                profileResponse.getUserProfileObject().setProfileCompleteness(addEditresponse.getProfile_completeness());
                                            }
                                            okLister(addEditresponse.getMsg());
                                            Utils.deleteImages();
                                            break;
                                    }
                                }
                                // Reached after either case and for a null or unauthorized
                                // response, returning the screen to idle. On success this runs
                                // after finish has been requested.
                                isSaving = false;
                                MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                changeSubmitButtonState(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                                changeSubmitButtonState(true);
                                isSaving = false;
                                MsgWrapper.dismissRingProgress(pb_save, tvSave);
                            }
                        }


                    });
                } catch (Exception e) {
                    // Handles exceptions thrown while building the body or making the request, by
                    // re-enabling the buttons and clearing isSaving.
                    changeSubmitButtonState(true);
                    e.printStackTrace();
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                }

            }
        }).start();

    }

    /**
     * Builds a date dialog that opens on the given calendar's date. A picked date is written into
     * that same calendar, shown in tvStartDate, and reveals the start label. Only year, month and
     * day change, so the hour and minute it already held are kept.
     */
    DatePickerDialog getStartPicker(final Calendar startCal) {

        return new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                startCal.set(Calendar.YEAR, year);
                startCal.set(Calendar.MONTH, month);
                startCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                tvStartDate.setText(Utils.sdfDateProfile.format(startCal.getTime()));
                lblStartDate.setVisibility(View.VISIBLE);
            }
        }, startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Same as getStartPicker, but for the expiry date, tvEndDate and the end label.
     */
    DatePickerDialog getEndPicker(final Calendar endCal) {


        return new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                endCal.set(Calendar.YEAR, year);
                endCal.set(Calendar.MONTH, month);
                endCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                tvEndDate.setText(Utils.sdfDateProfile.format(endCal.getTime()));
                lblEndDate.setVisibility(View.VISIBLE);
            }
        }, endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH), endCal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Needs camera and both storage permissions. If any is missing, a request is made and the
     * camera only opens later from onRequestPermissionsResult. Otherwise the camera screen opens
     * with request code 368, which onActivityResult matches, and is told how many new photos are
     * already selected.
     */
    public void requestForCameraPermission() {
        String[] permissions = {Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (!CheckAndRequestPermission.hasPermissions(MainApplication.sLastActivity, permissions)) {

            CheckAndRequestPermission.requestCameraAndStoragePermission(this);
        } else {

            final AnncaConfiguration.Builder builder = new AnncaConfiguration.Builder(this, 368);
            builder.setMediaAction(101);
            builder.setMediaResultBehaviour(1);
            builder.setSelectedImageSize(newImagesPath.size());//Number of image user has selected
            new Annca(builder.build(), false, false).launchCamera();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 8:
                // Handles request code 8. A non-empty grant array with no denial opens the camera
                // just as requestForCameraPermission does. If the user chose not to be asked
                // again, a dialog points to settings; any other denial does nothing.
                if ((grantResults.length > 0) && !CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {

                    final AnncaConfiguration.Builder builder = new AnncaConfiguration.Builder(this, 368);
                    builder.setMediaAction(101);
                    builder.setMediaResultBehaviour(1);
                    builder.setSelectedImageSize(newImagesPath.size());//Number of image user has selected
                    new Annca(builder.build(), false, false).launchCamera();


                } else if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                    CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(
                            this,
                            MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_camera_and_storage_access_click_on_setting));
                }

                break;
            default:
                // Other request codes go to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Retrieves onActivityResult and determines the image that was selected and transfers it to
     * the adapter that populates the grid view on the updated profile
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 368 with data is read, and resultCode is not checked. A single
        // file_path_arg takes priority; otherwise each entry of the images list is added. New
        // paths go to mUrls, imagesPath and newImagesPath but not to attachments, so they sit
        // after the server images.
        if (requestCode == 368 && data != null) {
            String filePath = data.getStringExtra("file_path_arg");
            if (filePath != null && filePath.length() > 0) {
                Uri uri = Uri.parse(filePath);
                mUrls.add(uri);
                imagesPath.add(filePath);
                newImagesPath.add(filePath);

            } else {
                ArrayList<String> photosArray = data.getStringArrayListExtra("images");
                if (photosArray != null && photosArray.size() > 0) {
                    for (int i = 0; i < photosArray.size(); i++) {
                        Uri uri = Uri.parse(photosArray.get(i));
                        String imagePath = photosArray.get(i);
                        mUrls.add(uri);
                        imagesPath.add(imagePath);
                        newImagesPath.add(imagePath);
                    }
                }
            }
        }
        // The grid is refreshed for every result, including other request codes.
        mAdapter.notifyDataSetChanged();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Removes a grid position from the parallel lists. A position at or past oldImagesPath.size()
     * also removes newImagesPath at the position minus that size: with 2 server images, position 3
     * removes newImagesPath index 1. oldImagesPath itself is not changed here. Each other list is
     * trimmed only if it is long enough.
     */
    public void updateGridView(int position) {
        if (position >= oldImagesPath.size()) {
            newImagesPath.remove(position - oldImagesPath.size());
        }
        if (position < mUrls.size()) {
            mUrls.remove(position);
        }
        if (position < imagesPath.size()) {
            imagesPath.remove(position);
        }
        if (position < attachments.size()) {
            attachments.remove(position);
        }
        mAdapter.notifyDataSetChanged();
    }

    /*
    * Removes an image from the grid view and its attachment from the profile's insurance list
    * Position : position of image
    * imageID : attachment ID
    * */

    public void updateGridViewAndRemoveFromList(final int position, final int imageID) {

        // Removes the attachment with this id from the cached profile's copy of the record on a
        // background thread. The grid lists are updated on the calling thread at the same time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ContractorInsuranceResponse> contractorInsurance = profileResponse.getContractorInsurance();
                for (int i = 0; i < contractorInsurance.size(); i++) {
                    if (contractorInsurance.get(i).getId() == insurance.getId()) {
                        for (int j = 0; j < contractorInsurance.get(i).getAttachments().size(); j++) {
                            Attachments attachments = contractorInsurance.get(i).getAttachments().get(j);
                            if (attachments.getAttachment_id() == imageID) {
                                contractorInsurance.get(i).getAttachments().remove(attachments);
                            }
                        }
                    }
                }
                // Writes the edited list back to the profile singleton.
                profileResponse.setContractorInsurance(contractorInsurance);
            }
        }).start();
        try {
            // Same position mapping as updateGridView(): indices at or past the old-image count
            // belong to newImagesPath; a lower one leaves oldImagesPath, so later positions still
            // map correctly.
            if (position >= oldImagesPath.size()) {
                newImagesPath.remove(position - oldImagesPath.size());
            } else {
                oldImagesPath.remove(position);
            }
            if (position < mUrls.size()) {
                mUrls.remove(position);
            }
            if (position < imagesPath.size()) {
                imagesPath.remove(position);
            }
            if (position < attachments.size()) {
                attachments.remove(position);
            }
            mAdapter.notifyDataSetChanged();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Only defers to the base class.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Action taken when user selects ok
     */
    public void okLister(String msg) {
        // Called after a successful save. A new record returns RESULT_OK with the saved record and
        // the server message. An edit returns code 1018 with the record, its id and the message.
        // Both clear the image lists and finish.
        if (isNew) {
            Intent i = new Intent();
            i.putExtra("insurance", insuranceResponse);
            i.putExtra("msg", msg);
            setResult(RESULT_OK, i);
            imagesPath.clear();
            attachments.clear();
            newImagesPath.clear();
            oldImagesPath.clear();
            mUrls.clear();
            finish();
        } else {
            Intent i = new Intent();
            i.putExtra("insurance", insuranceResponse);
            i.putExtra("insurance_id", insuranceResponse.getId());
            i.putExtra("msg", msg);
            setResult(1018, i);
            imagesPath.clear();
            attachments.clear();
            newImagesPath.clear();
            oldImagesPath.clear();
            mUrls.clear();
            finish();
        }
    }

    /**
     * The DialogAction callback. It sets the same results as okLister(String), without the message
     * extra.
     */
    @Override
    public void okLister() {
        if (isNew) {
            Intent i = new Intent();
            i.putExtra("insurance", insuranceResponse);
            setResult(RESULT_OK, i);
            imagesPath.clear();
            attachments.clear();
            newImagesPath.clear();
            oldImagesPath.clear();
            mUrls.clear();
            finish();
        } else {
            Intent i = new Intent();
            i.putExtra("insurance", insuranceResponse);
            i.putExtra("insurance_id", insuranceResponse.getId());
            setResult(1018, i);
            imagesPath.clear();
            attachments.clear();
            newImagesPath.clear();
            oldImagesPath.clear();
            mUrls.clear();
            finish();
        }
    }

    /**
     * Posts to the UI thread so it can be called from background threads. It enables or disables
     * the save and delete buttons together.
     */
    public void changeSubmitButtonState(final boolean isEnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvDeleteInsurance.setEnabled(isEnable);
                tvSave.setEnabled(isEnable);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // While a request is running, back only shows a wait message, keeping the screen open to
        // receive the result.
        if (isSaving) {
            MsgWrapper.showSnackBar(rlActivityUpdateInsurance, getString(R.string.please_wait));
        } else {
            Utils.hideMyKeyboard(tvSave);
            finish();
        }

    }
}
