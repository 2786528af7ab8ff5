/*
 * Lets the user add, edit or delete a contractor licence (driver or trade) with its photos,
 * starting from a licence passed in the intent or blank when "isNew" is set. onCreate fills the
 * form and two date pickers, and a spinner switches which fields show. Saving uploads only the
 * newly taken photos, then posts the form on a background thread and returns to the UI thread for
 * the result. Deleting works the same way after a confirm dialog. Each success updates profile
 * completeness on the shared ProfileResponse and finishes with result code 1 (new), 3 (deleted) or
 * 2 (edited).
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
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.profileAdapters.AddLicencePhotoGridViewAdapter;
import au.jallemex.app.annca.Annca;
import au.jallemex.app.annca.internal.configuration.AnncaConfiguration;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.profile.AddEditLicenceResponse;
import au.jallemex.app.api.respone.profile.Attachments;
import au.jallemex.app.api.respone.profile.ContractorLicenceResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.DialogAction;
import au.jallemex.app.interfaces.OnUploadCallBack;
import au.jallemex.app.singleton.ProfileSignelton;
import au.jallemex.app.view.LabelledSpinner;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.FormBody;

import org.json.JSONArray;

public class UpdateLicenceActivity extends BaseActivity implements View.OnClickListener, DialogAction {

    /**
     * ll_add_photos opens the camera and is made visible for either licence type;
     * rlActivityUpdateLicence anchors the snackbars that show server errors.
     */
    RelativeLayout rlActivityUpdateLicence, ll_add_photos;
    private RelativeLayout rlStartDateContainer;
    private TextInputLayout tilLicenceType, tilLicenceNumber, tilLicenceClass;

    private TextView tvSave, tvDeleteLicence, tvStartDate;
    /**
     * Public so the grid adapter and callers can reach it; it shares the attachments and
     * imagesPath lists below and must be notified after any change to them.
     */
    public AddLicencePhotoGridViewAdapter mAdapter;
    ProfileResponse profileResponse;
    private ContractorLicenceResponse licenceObject;
    /**
     * isSaving is set while a save or delete request is running, and onBackPressed checks it to
     * stop the user leaving; isDeleted picks result code 3 in okLister; isNew picks result code 1
     * and leaves out the "id" field when saving.
     */
    private boolean isSaving, isNew, isDeleted;

    private EditText etLicenceType;
    private EditText etLicenceNumber;
    private EditText etLicenceClass;
    /**
     * Set only by the spinner callback and read by sendData to decide whether trade or driver
     * fields are posted.
     */
    private String selectedLicenceType;
    /**
     * Filled in onCreate in the order driver, trade, so spinner position 0 is driver and 1 is
     * trade, which the setSelection calls depend on.
     */
    private ArrayList<String> licenceType = new ArrayList<>();

    /**
     * imagesPath holds every photo shown in the grid, with server photos first and newly taken
     * ones after them; oldImagesPath and newImagesPath split it into those two parts, so a grid
     * position p maps to oldImagesPath[p] when p is less than the old count, and otherwise to
     * newImagesPath[p - old count].
     */
    private ArrayList<String> imagesPath = new ArrayList<>();
    private ArrayList<String> oldImagesPath = new ArrayList<>();
    private ArrayList<String> newImagesPath = new ArrayList<>();
    /**
     * Holds only the server attachments loaded in onCreate, so its indexes line up with the first
     * oldImagesPath.size() entries of imagesPath; camera results never add to it.
     */
    public ArrayList<Attachments> attachments = new ArrayList<>();
    public ArrayList<Uri> mUrls = new ArrayList<>();
    private TextView tvExpiryDate;
    /**
     * expiryCal and startCal are the real dates that are posted; the TextViews only show them
     * formatted with sdfDateProfile, and the date pickers change these Calendars in place.
     */
    private Calendar expiryCal;
    private Calendar startCal;
    /**
     * dobDialogEn edits expiryCal and dobDialogRx edits startCal; both are built once in onCreate,
     * starting at the date the Calendar held then.
     */
    DatePickerDialog dobDialogEn, dobDialogRx;
    ProgressBar pb_delete, pb_save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_licence);
        // The shared profile is updated in place after a successful save or delete so other
        // screens see the new completeness value.
        profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
        licenceType.add(getString(R.string.driver_licence));
        licenceType.add(getString(R.string.trade_licence));
        pb_delete = findViewById(R.id.pb_delete);
        pb_save = findViewById(R.id.pb_save);
        etLicenceNumber = findViewById(R.id.et_licence_number);
        etLicenceType = findViewById(R.id.et_licence_type);
        etLicenceClass = findViewById(R.id.ed_licence_class);
        LabelledSpinner sp_licence_type = findViewById(R.id.sp_licence_type);
        tilLicenceType = findViewById(R.id.til_licence_type);
        tilLicenceNumber = findViewById(R.id.til_licence_number);
        tilLicenceClass = findViewById(R.id.til_licence_class);
        tvExpiryDate = findViewById(R.id.tv_expiry_date);
        tvStartDate = findViewById(R.id.tv_start_date);
        tvSave = findViewById(R.id.tv_save);
        tvDeleteLicence = findViewById(R.id.tv_delete_licence);
        rlActivityUpdateLicence = findViewById(R.id.rl_activity_update_licence);
        ll_add_photos = findViewById(R.id.ll_add_photos);
        RelativeLayout rlExpiryDateContainer = findViewById(R.id.rl_expiry_date_container);
        rlStartDateContainer = findViewById(R.id.rl_start_date_container);
        GridView gvImages = findViewById(R.id.gv_images);
        TextView tvTitle = findViewById(R.id.tv_title);
        // Posted through runOnUiThread, so Save and Delete are enabled once the current UI work is
        // done.
        changeSubmitButtonState(true);
        if (getIntent() != null) {
            isNew = getIntent().getBooleanExtra("isNew", false);
            licenceObject = (ContractorLicenceResponse) getIntent().getSerializableExtra("licenceObject");
        }

        // A new licence gets an expiry one year from today and a start date of today as defaults.
        // The Delete button is hidden because there is nothing on the server to delete yet.
        if (isNew) {
            tvTitle.setText(R.string.add_licence);
            tvDeleteLicence.setVisibility(View.GONE);
            expiryCal = Calendar.getInstance();
            expiryCal.add(Calendar.YEAR, 1);
            tvExpiryDate.setText(Utils.sdfDateProfile.format(expiryCal.getTime()));
            tvStartDate.setText(Utils.sdfDateProfile.format(Calendar.getInstance().getTime()));

        }
        if (!isNew && licenceObject != null) {

            // Server paths that are not absolute URLs are rebuilt from the text after "uploads/"
            // with PHOTO_PROFILE_PATH as prefix; full URLs are kept as they are. Every path goes
            // into imagesPath and oldImagesPath, and every attachment object into attachments, so
            // the old part of the grid stays index-aligned.
            if (licenceObject.getLicenceAttachments() != null && licenceObject.getLicenceAttachments().size() > 0) {
                String path;
                for (int i = 0; i < licenceObject.getLicenceAttachments().size(); i++) {
                    if (!licenceObject.getLicenceAttachments().get(i).getPath().startsWith("http") && !licenceObject.getLicenceAttachments().get(i).getPath().startsWith("https")) {
                        String[] str = licenceObject.getLicenceAttachments().get(i).getPath().split("uploads/");
                        path = RequestWrapper.PHOTO_PROFILE_PATH + str[1];
                    } else {
                        path = licenceObject.getLicenceAttachments().get(i).getPath();
                    }
                    imagesPath.add(path);
                    oldImagesPath.add(path);
                    mUrls.add(Uri.parse(path));
                    attachments.add(licenceObject.getLicenceAttachments().get(i));
                }
            }
            if (licenceObject.getType().equalsIgnoreCase("driver")) {
                etLicenceType.setText(licenceObject.getLicenceType());
            }
            etLicenceNumber.setText(licenceObject.getLicenceNumber());

            expiryCal = Calendar.getInstance();
            // Only a trade licence has a start date, so startCal stays null here for driver
            // licences and gets its default of today further down.
            if (licenceObject.getType().equalsIgnoreCase("trade")) {
                startCal = Calendar.getInstance();
                startCal.setTime(licenceObject.getLicenceStart());
                etLicenceClass.setText(licenceObject.getLicenceType());
                tvStartDate.setText(Utils.sdfDateProfile.format(startCal.getTime()));
            }
            expiryCal.setTime(licenceObject.getLicenceExpiry());
            tvExpiryDate.setText(Utils.sdfDateProfile.format(expiryCal.getTime()));
        }
        // The adapter gets this activity as a callback, presumably so that removing a photo can
        // reach updateGridView or updateGridViewAndRemoveFromList and keep the lists in step.
        mAdapter = new AddLicencePhotoGridViewAdapter(this, attachments, imagesPath, this);
        gvImages.setAdapter(mAdapter);

        // expiryCal is still null when the activity is not new but no licence object came with the
        // intent; the date picker below needs a Calendar to take its starting year, month and day
        // from.
        if (expiryCal == null) {
            expiryCal = Calendar.getInstance();
        }

        // DatePicker gives a zero-based month, the same as Calendar.MONTH, so the values go into
        // the Calendar unchanged.
        dobDialogEn = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                expiryCal.set(Calendar.YEAR, i);
                expiryCal.set(Calendar.MONTH, i1);
                expiryCal.set(Calendar.DATE, i2);
                tvExpiryDate.setText(Utils.sdfDateProfile.format(expiryCal.getTime()));

            }
        }, expiryCal.get(Calendar.YEAR), expiryCal.get(Calendar.MONTH), expiryCal.get(Calendar.DAY_OF_MONTH));

        // Today is the fallback for new licences and for driver licences, which have no start date
        // of their own.
        if (startCal == null) {
            startCal = Calendar.getInstance();
        }
        dobDialogRx = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                startCal.set(Calendar.YEAR, i);
                startCal.set(Calendar.MONTH, i1);
                startCal.set(Calendar.DATE, i2);
                tvStartDate.setText(Utils.sdfDateProfile.format(startCal.getTime()));

            }
        }, startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DAY_OF_MONTH));
        findViewById(R.id.tv_back).setOnClickListener(this);
        tvSave.setOnClickListener(this);
        rlExpiryDateContainer.setOnClickListener(this);
        rlStartDateContainer.setOnClickListener(this);
        ll_add_photos.setOnClickListener(this);
        tvDeleteLicence.setOnClickListener(this);
        sp_licence_type.setItemsArray(licenceType);
        // Choosing trade shows the start date and licence class and hides licence type; choosing
        // driver does the reverse. isValid later checks only the fields that are visible, so this
        // visibility decides which fields are required.
        sp_licence_type.setOnItemChosenListener(new LabelledSpinner.OnItemChosenListener() {
            @Override
            public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                selectedLicenceType = licenceType.get(position);
                if (selectedLicenceType.equalsIgnoreCase(getString(R.string.trade_licence))) {
                    rlStartDateContainer.setVisibility(View.VISIBLE);
                    tilLicenceClass.setVisibility(View.VISIBLE);
                    tilLicenceType.setVisibility(View.GONE);
                    ll_add_photos.setVisibility(View.VISIBLE);
                } else if (selectedLicenceType.equalsIgnoreCase(getString(R.string.driver_licence))) {
                    rlStartDateContainer.setVisibility(View.GONE);
                    tilLicenceClass.setVisibility(View.GONE);
                    tilLicenceType.setVisibility(View.VISIBLE);
                    ll_add_photos.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

            }
        });
        // Selecting a position triggers onItemChosen, which sets selectedLicenceType and the field
        // visibility; a new licence starts as driver at position 0.
        if (!isNew) {
            if (licenceObject.getType().equalsIgnoreCase("driver")) {
                sp_licence_type.setSelection(0);
            } else {
                sp_licence_type.setSelection(1);
            }
        } else {
            sp_licence_type.setSelection(0);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                onBackPressed();
                break;

            // Saving uploads only newImagesPath; photos already on the server are not uploaded
            // again. Both success callbacks lead to sendData, and the no-argument one sends an
            // empty path list. On failure the buttons, isSaving flag and progress ring are reset
            // so the user can try again.
            case R.id.tv_save:
                Utils.hideMyKeyboard(view);
                if (MainApplication.isConnected) {
                    if (isValid()) {
                        changeSubmitButtonState(false);
                        isSaving = true;
                        MsgWrapper.showRingProgress(pb_save, tvSave);
                        RequestWrapper.uploadInputStream(this, newImagesPath, "jpg", Constants.FILES_ATTACHMENT, true, new OnUploadCallBack() {
                            @Override
                            public void onSuccess(ArrayList<String> file_paths) {
                                sendData(file_paths);
                            }

                            @Override
                            public void onSuccess() {
                                sendData(new ArrayList<String>());
                            }

                            @Override
                            public void onFailed() {
                                changeSubmitButtonState(true);
                                isSaving = false;
                                MsgWrapper.dismissRingProgress(pb_save, tvSave);
                            }
                        });
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                break;
            case R.id.tv_delete_licence:
                Utils.hideMyKeyboard(view);
                if (MainApplication.isConnected) {
                    try {
                        // The dialog is built on MainApplication.sLastActivity and not on this
                        // activity; the positive button runs deleteData and then closes the
                        // dialog.
                        String Delete_licence = MainApplication.sLastActivity.getResources().getString(R.string.Delete_licence);

                        final AlertDialog deleteDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(MainApplication.sLastActivity.getString(R.string.Confirm))
                                .setMessage(Delete_licence)
                                .setPositiveButton(MainApplication.sLastActivity.getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteData();
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        // Button colours can only be set after the dialog is shown, because
                        // getButton has no buttons to return before then.
                        deleteDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface arg0) {
                                deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                                deleteDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                            }
                        });
                        deleteDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                break;
            case R.id.rl_expiry_date_container:
                Utils.hideMyKeyboard(view);
                // Clears any "required" error left on the date field by isValid before the picker
                // opens.
                tvExpiryDate.setError(null);
                dobDialogEn.show();
                break;
            case R.id.rl_start_date_container:
                Utils.hideMyKeyboard(view);
                tvStartDate.setError(null);
                dobDialogRx.show();
                break;
            case R.id.ll_add_photos:
                Utils.hideMyKeyboard(view);
                if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    // No more than 4 new photos can be added in one visit; the count covers only
                    // photos taken in this screen, not the licence's existing attachments.
                    if (newImagesPath.size() < 4) {
                        requestForCameraPermission();
                    } else
                        Utils.showMaximumPhotoDialog(UpdateLicenceActivity.this, 4);
                } else {
                    MsgWrapper.MsgDeviceNotSupportCamera();
                }
                break;
        }

    }

    /**
     * Builds the form on a worker thread so the network call in addEditContractorLicence stays off
     * the UI thread, then handles the response on the UI thread. Uploaded paths are sent as JSON
     * array text, for example two paths a and b give files_path = ["a","b"]. Expiry is always
     * sent, and the type-specific fields depend on selectedLicenceType. Every error path resets
     * isSaving, the progress ring and the buttons.
     */
    public void sendData(final ArrayList<String> file_paths) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i("MyAmplifyApp", file_paths.size() + "");
                    final AddEditLicenceResponse addEditLicenceResponse;
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < file_paths.size(); i++) {
                        jsonArray.put(file_paths.get(i));
                    }
                    FormBody.Builder params = new FormBody.Builder()
                            .add("drivers_licence_expiry", Utils.sdfDateToSend.format(expiryCal.getTime()))
                            .add("drivers_licence_number", "" + etLicenceNumber.getText().toString())
                            .add("files_path", "" + jsonArray);

                    // If selectedLicenceType matches neither string, no type field is added and
                    // only expiry, number and files are posted.
                    if (selectedLicenceType.equalsIgnoreCase(getString(R.string.trade_licence))) {
                        params.add("type", "trade");
                        params.add("start_date", Utils.sdfDateToSend.format(startCal.getTime()));
                        params.add("licence_class", "" + etLicenceClass.getText().toString());
                    } else if (selectedLicenceType.equalsIgnoreCase(getString(R.string.driver_licence))) {
                        params.add("type", "driver");
                        params.add("driver_licence_type", "" + etLicenceType.getText().toString());
                    }
                    // The id is what makes the request an edit of an existing licence; a new
                    // licence is posted without one.
                    if (!isNew) {
                        params.add("id", "" + licenceObject.getId());
                    }
                    try {
                        addEditLicenceResponse = RequestWrapper.addEditContractorLicence(params);
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A null response skips both branches but still falls through
                                    // to the reset below, so the screen is never left stuck in the
                                    // saving state.
                                    if (addEditLicenceResponse != null) {
                                        switch (addEditLicenceResponse.getType()) {
                                            case error:
                                                MsgWrapper.showSnackBar(rlActivityUpdateLicence, addEditLicenceResponse.getMsg());
                                                break;
                                            case success:
                                                // The server's copy of the licence replaces the
                                                // local one so okLister returns the saved version.
                                                // Utils.deleteImages runs only after a success,
                                                // before the activity finishes.
                                                licenceObject = addEditLicenceResponse.getResultLicenceObject();
                                                if (profileResponse.getUserProfileObject() != null) {
                                                    profileResponse.getUserProfileObject().setProfileCompleteness(addEditLicenceResponse.getProfile_completeness());
                                                }
                                                Utils.deleteImages();
                                                okLister(addEditLicenceResponse.getMsg());
                                                break;
                                        }
                                    }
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
                        e.printStackTrace();
                        changeSubmitButtonState(true);
                        isSaving = false;
                        MsgWrapper.dismissRingProgress(pb_save, tvSave);
                    }
                }
            }).start();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            changeSubmitButtonState(true);
            isSaving = false;
            MsgWrapper.dismissRingProgress(pb_save, tvSave);
        }
    }

    /**
     * Works like sendData but for deletion: it shows the progress ring on the Delete button,
     * disables both buttons, and calls deleteContractorLicence with the current licence id on a
     * worker thread. On success isDeleted is set before okLister so that it returns result code 3.
     */
    public void deleteData() {
        try {
            isSaving = true;
            MsgWrapper.showRingProgress(pb_delete, tvDeleteLicence);
            changeSubmitButtonState(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final MsgTypeResponse addEditLicenceResponse;
                    try {
                        // Runs on the worker thread; the result is handed to the UI thread through
                        // runOnUiThread because the snackbar, progress ring and finish all touch
                        // views.
                        addEditLicenceResponse = RequestWrapper.deleteContractorLicence(licenceObject.getId());
                        UpdateLicenceActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (addEditLicenceResponse != null) {
                                        switch (addEditLicenceResponse.getType()) {
                                            case error:
                                                MsgWrapper.showSnackBar(rlActivityUpdateLicence, addEditLicenceResponse.getMsg());
                                                break;
                                            case success:
                                                isDeleted = true;
                                                if (profileResponse.getUserProfileObject() != null) {
                                                    profileResponse.getUserProfileObject().setProfileCompleteness(addEditLicenceResponse.getProfile_completeness());
                                                }
                                                okLister(addEditLicenceResponse.getMsg());
                                                break;
                                        }
                                    }
                                    isSaving = false;
                                    MsgWrapper.dismissRingProgress(pb_delete, tvDeleteLicence);
                                    changeSubmitButtonState(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    changeSubmitButtonState(true);
                                    isSaving = false;
                                    MsgWrapper.dismissRingProgress(pb_delete, tvDeleteLicence);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        changeSubmitButtonState(true);
                        isSaving = false;
                        MsgWrapper.dismissRingProgress(pb_delete, tvDeleteLicence);
                    }
                }
            }).start();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            changeSubmitButtonState(true);
            isSaving = false;
            MsgWrapper.dismissRingProgress(pb_delete, tvDeleteLicence);
        }
    }


    public static final int CAMERA_REQUEST_CODE = 368;


    /**
     * The camera can return one path in "file_path_arg" or a list in "images"; either way the
     * paths are appended to mUrls, imagesPath and newImagesPath, so they land after the old
     * photos, which keeps the old/new index split. The grid is refreshed whatever the request
     * code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CAMERA_REQUEST_CODE) {
            if (data != null) {
                String file_path = data.getStringExtra("file_path_arg");
                if (file_path != null && file_path.length() > 0) {
                    mUrls.add(Uri.parse(file_path));
                    imagesPath.add(file_path);
                    newImagesPath.add(file_path);

                } else {
                    ArrayList<String> imagePaths = data.getStringArrayListExtra("images");
                    if (imagePaths != null && imagePaths.size() > 0) {
                        for (int i = 0; i < imagePaths.size(); i++) {
                            Uri uri = Uri.parse(imagePaths.get(i));
                            String imageUrl = imagePaths.get(i);
                            mUrls.add(uri);
                            imagesPath.add(imageUrl);
                            newImagesPath.add(imageUrl);
                        }
                    }
                }
            }
        }
        mAdapter.notifyDataSetChanged();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Removes the photo at grid position position from every list. Example: with 2 old and 3 new
     * photos, position 3 removes newImagesPath[1], position 1 removes oldImagesPath[1]. The bounds
     * checks skip lists that are shorter; attachments only ever holds old photos, so a position
     * past the old photos usually finds nothing to remove there.
     */
    public void updateGridView(int position) {

        if (position >= oldImagesPath.size() && position - oldImagesPath.size() < newImagesPath.size()) {
            newImagesPath.remove(position - oldImagesPath.size());
        } else if (position < oldImagesPath.size()) {
            oldImagesPath.remove(position);
        }
        if (position < mUrls.size())
            mUrls.remove(position);
        if (position < imagesPath.size())
            imagesPath.remove(position);
        if (position < attachments.size())
            attachments.remove(position);

        mAdapter.notifyDataSetChanged();

    }

    /**
     * Used when a server attachment is removed: it first removes the attachment with the matching
     * id from licenceObject, then replaces this licence in the shared profile with the changed
     * object and saves the profile back to the singleton, and finally removes the grid entry in
     * the same way as updateGridView.
     */
    public void updateGridViewAndRemoveFromList(final int position, int attachment_id) {
        for (int i = 0; i < licenceObject.getLicenceAttachments().size(); i++) {
            Attachments attachment = licenceObject.getLicenceAttachments().get(i);
            if (attachment.getAttachment_id() == attachment_id) {
                licenceObject.getLicenceAttachments().remove(attachment);
                break;
            }
        }
        for (int i = 0; i < profileResponse.getContractorLicence().size(); i++) {
            if (profileResponse.getContractorLicence().get(i).getId() == licenceObject.getId()) {
                profileResponse.getContractorLicence().set(i, licenceObject);
                ProfileSignelton.INSTANCE.setProfileResponse(profileResponse);
                break;
            }
        }

        // The grid refresh goes through runOnUiThread because this method may be called from a
        // non-UI thread; any index error is logged and reported instead of being thrown.
        try {
            if (position >= oldImagesPath.size() && position - oldImagesPath.size() < newImagesPath.size()) {
                newImagesPath.remove(position - oldImagesPath.size());
            } else if (position < oldImagesPath.size()) {
                oldImagesPath.remove(position);
            }
            if (position < mUrls.size())
                mUrls.remove(position);
            if (position < imagesPath.size())
                imagesPath.remove(position);
            if (position < attachments.size())
                attachments.remove(position);
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * The camera opens only when all three camera and storage permissions are held; otherwise they
     * are requested, and onRequestPermissionsResult opens the camera once they are granted. The
     * current new-photo count is passed to the camera builder through setSelectedImageSize.
     */
    public void requestForCameraPermission() {
        final String[] PERMISSIONS_ = {
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        if (!CheckAndRequestPermission.hasPermissions(MainApplication.sLastActivity, PERMISSIONS_)) {
            CheckAndRequestPermission.requestCameraAndStoragePermission(this);
        } else {
            final AnncaConfiguration.Builder builder = new AnncaConfiguration.Builder(this, CAMERA_REQUEST_CODE);
            builder.setMediaAction(101);
            builder.setMediaResultBehaviour(1);
            builder.setSelectedImageSize(newImagesPath.size());
            new Annca(builder.build(), false, false).launchCamera();
        }

    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request code 8 is the case handled here: if every permission is granted the camera
            // opens with the same setup as in requestForCameraPermission. If any is denied and
            // "never ask again" was chosen, a dialog points the user to the app settings. Other
            // codes go to the superclass.
            case 8: {

                if (grantResults.length > 0 && !CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {

                    final AnncaConfiguration.Builder builder = new AnncaConfiguration.Builder(this, CAMERA_REQUEST_CODE);
                    builder.setMediaAction(101);
                    builder.setMediaResultBehaviour(1);
                    builder.setSelectedImageSize(newImagesPath.size());
                    new Annca(builder.build(), false, false).launchCamera();

                } else {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_camera_and_storage_access_click_on_setting));
                    }
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Returns the licence and server message to the caller and finishes. The result code tells it
     * what happened: 1 for an added licence, 3 for a deleted one, 2 for an edit. isNew is checked
     * before isDeleted, but a new licence has no Delete button, so the two do not overlap. The
     * photo lists are cleared before finish.
     */
    public void okLister(String msg) {
        if (isNew) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("licenceObject", licenceObject);
            returnIntent.putExtra("msg", msg);
            setResult(1, returnIntent);
            imagesPath.clear();
            attachments.clear();
            oldImagesPath.clear();
            newImagesPath.clear();
            mUrls.clear();
            finish();
        } else if (isDeleted) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("licenceObject", licenceObject);
            returnIntent.putExtra("msg", msg);
            setResult(3, returnIntent);
            imagesPath.clear();
            oldImagesPath.clear();
            attachments.clear();
            newImagesPath.clear();
            mUrls.clear();
            finish();
        } else {

            Intent returnIntent = new Intent();
            returnIntent.putExtra("licenceObject", licenceObject);
            returnIntent.putExtra("msg", msg);
            setResult(2, returnIntent);
            imagesPath.clear();
            attachments.clear();
            newImagesPath.clear();
            mUrls.clear();
            finish();
        }
    }

    /**
     * Same result-code choice as okLister(String), but with no "msg" extra; it comes from the
     * DialogAction interface.
     */
    @Override
    public void okLister() {

        if (isNew) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("licenceObject", licenceObject);
            setResult(1, returnIntent);
            imagesPath.clear();
            attachments.clear();
            oldImagesPath.clear();
            newImagesPath.clear();
            mUrls.clear();
            finish();
        } else if (isDeleted) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("licenceObject", licenceObject);
            setResult(3, returnIntent);
            imagesPath.clear();
            oldImagesPath.clear();
            attachments.clear();
            newImagesPath.clear();
            mUrls.clear();
            finish();
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("licenceObject", licenceObject);
            setResult(2, returnIntent);
            imagesPath.clear();
            attachments.clear();
            newImagesPath.clear();
            mUrls.clear();
            finish();
        }
    }

    /**
     * Every field is checked on each call instead of stopping at the first error, so all missing
     * fields are marked at once. Licence type, licence class and start date are required only
     * while they are visible, which the spinner decides. A field that passes has its error
     * cleared.
     */
    private boolean isValid() {
        boolean isValid = true;
        if (etLicenceNumber.getText().toString().equalsIgnoreCase("")) {
            isValid = false;
            tilLicenceNumber.setError(getString(R.string.required));
        } else {
            tilLicenceNumber.setErrorEnabled(false);
        }
        if (tilLicenceType.getVisibility() == View.VISIBLE && etLicenceType.getText().toString().equalsIgnoreCase("")) {
            isValid = false;
            tilLicenceType.setError(getString(R.string.required));
        } else {
            tilLicenceType.setErrorEnabled(false);
        }
        if (tilLicenceClass.getVisibility() == View.VISIBLE && etLicenceClass.getText().toString().equalsIgnoreCase("")) {
            isValid = false;
            tilLicenceClass.setError(getString(R.string.required));
        } else {
            tilLicenceClass.setErrorEnabled(false);
        }
        // The date TextViews are filled in onCreate and by the pickers, so these checks fail only
        // if that text ends up empty.
        if (tvExpiryDate.getText().toString().equalsIgnoreCase("")) {
            isValid = false;
            tvExpiryDate.setError(getString(R.string.required));
        } else {
            tvExpiryDate.setError(null);
        }
        if (rlStartDateContainer.getVisibility() == View.VISIBLE && tvStartDate.getText().toString().equalsIgnoreCase("")) {
            isValid = false;
            tvStartDate.setError(getString(R.string.required));
        } else {
            tvStartDate.setError(null);
        }
        return isValid;
    }

    /**
     * Goes through runOnUiThread so the worker threads in sendData and deleteData can call it
     * directly. Save and Delete are always enabled or disabled together, so neither can start
     * while the other request runs.
     */
    public void changeSubmitButtonState(final boolean isEnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvDeleteLicence.setEnabled(isEnable);
                tvSave.setEnabled(isEnable);
            }
        });
    }

    /**
     * While a save or delete is running, leaving is blocked and a "please wait" snackbar is shown,
     * so the response callbacks do not act on a finished activity. Otherwise the keyboard is
     * hidden and the activity finishes with no result set.
     */
    @Override
    public void onBackPressed() {
        if (isSaving) {
            MsgWrapper.showSnackBar(rlActivityUpdateLicence, getString(R.string.please_wait));
        } else {
            Utils.hideMyKeyboard(tvSave);
            finish();
        }
    }
}
