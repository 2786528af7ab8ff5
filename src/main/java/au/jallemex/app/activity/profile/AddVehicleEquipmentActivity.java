/*
 * Lets the user add or edit one vehicle or one piece of equipment with up to four new photos per
 * visit, and delete an existing record. onCreate reads the mode ("type" 0 to 3), a year and the
 * record to edit from the intent extras. afterViews then builds the photo grid and calls one of
 * addVehicle, editVehicle, addEquipment or editEquipment, and each of these wires the save and
 * delete buttons. Captured photos arrive in onActivityResult and are appended to parallel path
 * lists. On save, only the new photos are uploaded. A background thread then posts the record with
 * the returned paths, and a UI-thread handler stores the reply as the activity result, updates
 * profile completeness in the shared profile and finishes. isSaving and changeSubmitButtonState
 * stop a second request or leaving the screen while a request runs.
 */
package au.jallemex.app.activity.profile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.profileAdapters.AddVehiclePhotoGridViewAdapter;
import au.jallemex.app.annca.Annca;
import au.jallemex.app.annca.internal.configuration.AnncaConfiguration;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.profile.AddEquipmentResponse;
import au.jallemex.app.api.respone.profile.AddVehicleResponse;
import au.jallemex.app.api.respone.profile.ContractorVehicleResponse;
import au.jallemex.app.api.respone.profile.DeclarationOfEquipmentResponse;
import au.jallemex.app.api.respone.profile.ImagesResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.fontawesome.TextCustomeAwesome;
import au.jallemex.app.interfaces.OnUploadCallBack;
import au.jallemex.app.singleton.ProfileSignelton;
import au.jallemex.app.view.LabelledSpinner;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;

/**
 * State lives in a few shared pieces: the mode in type, the record being edited (vehicle or
 * equipment), and four photo lists (imagesPath, oldImagesPath, newImagesPath, mUrls). These lists
 * must stay aligned by position, because grid positions are mapped back onto them when a photo is
 * removed.
 */
public class AddVehicleEquipmentActivity extends BaseActivity {
    TextCustomeAwesome tcaBack;
    TextView tvTitle, tvSave, tvAddPhoto, tvDelete;
    /**
     * Each progress ring is passed to MsgWrapper.showRingProgress and dismissRingProgress together
     * with its button, pb_delete with tvDelete and pb_save with tvSave, while a delete or save
     * request runs.
     */
    ProgressBar pb_delete, pb_save;

    ViewGroup llContainer;

    /**
     * Both stubs are inflated in afterViews whatever the mode. After inflation,
     * ViewStub.setVisibility is applied to the inflated layout, so the add and edit methods show
     * one field set and hide the other through these references.
     */
    ViewStub vsVehicleFields, vsEquipmentFields;
    /**
     * Inflated roots of the two stubs. Every field lookup in the add and edit methods goes through
     * one of them, so they must be set before those methods run.
     */
    private View viewVehicle, viewEquipment;

    // vehicle and equipment input fields
    private TextInputLayout tilRegNo, tilModel, tilColour, tilMake, tilEqName;
    private AppCompatEditText acetRegNo, acetModel, acetColour, acetMake, acetEqName;
    private LabelledSpinner lsYear;
    private TextView tvYearError;
    /**
     * Model year used on save. It starts from the "year" extra, or -1 when that extra is absent,
     * and is replaced by the spinner's choice. Save accepts only 1970 up to the current year, so
     * -1 fails validation until a year is picked.
     */
    int year;

    //images fields
    GridView gvImages;
    /**
     * Created in afterViews with the mode, attachments and imagesPath. Code that changes the photo
     * lists calls notifyDataSetChanged on it afterwards.
     */
    public AddVehiclePhotoGridViewAdapter mAdapter;
    /**
     * Every photo in grid order: existing server photos first, then new ones in the order they
     * arrived.
     */
    private ArrayList<String> imagesPath = new ArrayList<>();
    /**
     * Server photos loaded in the edit modes. Its size is the boundary between old and new grid
     * positions. For example, with 2 old photos, position 2 is the first new photo.
     */
    private ArrayList<String> oldImagesPath = new ArrayList<>();
    /**
     * Photos taken or picked on this screen. Only these are uploaded on save. In the edit modes
     * their count is also what the four-photo limit checks.
     */
    private ArrayList<String> newImagesPath = new ArrayList<>();
    /**
     * Uri form of each imagesPath entry, kept in the same order so one position removes the
     * matching entry from both lists.
     */
    public ArrayList<Uri> mUrls = new ArrayList<>();

    //objects to edit
    ContractorVehicleResponse vehicle;
    DeclarationOfEquipmentResponse equipment;
    /**
     * Profile taken from ProfileSignelton in onCreate. The success handlers write the new profile
     * completeness into its user profile object.
     */
    ProfileResponse profileResponse;


    //** types
    public static final int ADD_VEHICLE = 0;
    public static final int ADD_EQUIPMENT = 1;
    public static final int EDIT_VEHICLE = 2;
    public static final int EDIT_EQUIPMENT = 3;

    /**
     * Empty in the add modes. In the edit modes it is set to the record's attachment list before
     * the adapter is built, and it is cleared by the success handlers.
     */
    public ArrayList<ImagesResponse> attachments = new ArrayList<>();
    // the type is 0 in case of adding vehicle
    // the type is 1 in case of adding equipment
    // the type is 2 in case of update vehicle
    // the type is 3 in case of update equipment
    int type;
    /**
     * True while an equipment save or a delete is running, and while the vehicle post thread runs.
     * onBackPressed refuses to leave while it is set.
     */
    private boolean isSaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle_equipment);

        // The same profile object is later updated in place by the success handlers and, in
        // updateGridViewAndRemoveFromList, stored back into the singleton.
        profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
        tcaBack = findViewById(R.id.activity_add_vehicle_equipment_tcaBack);
        tvTitle = findViewById(R.id.activity_add_vehicle_equipment_tvTitle);
        tvSave = findViewById(R.id.activity_add_vehicle_equipment_tvSave);
        tvAddPhoto = findViewById(R.id.activity_add_vehicle_equipment_tvAddPhoto);
        tvDelete = findViewById(R.id.activity_add_vehicle_equipment_tvDelete);
        vsVehicleFields = findViewById(R.id.activity_add_vehicle_equipment_vsVehicleFields);
        vsEquipmentFields = findViewById(R.id.activity_add_vehicle_equipment_vsEquipmentFields);
        gvImages = findViewById(R.id.activity_add_vehicle_equipment_gvImages);
        llContainer = findViewById(R.id.activity_add_vehicle_equipment_llContainer);
        pb_delete = findViewById(R.id.pb_delete);
        pb_save = findViewById(R.id.pb_save);


        // The extras are read inside one try block. If a cast throws, the extras after it are not
        // read and keep their default values.
        if (getIntent() != null) {
            try {
                type = getIntent().getIntExtra("type", -1);
                year = getIntent().getIntExtra("year", -1);
                // vehicle and equipment stay null unless they were passed. The edit modes read
                // from them, while the add modes replace them with new empty objects.
                vehicle = (ContractorVehicleResponse) getIntent().getSerializableExtra("vehicle");
                equipment = (DeclarationOfEquipmentResponse) getIntent().getSerializableExtra("equipment");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Called last because it uses every view bound above and the mode read from the extras.
        afterViews();
    }

    /**
     * Sets up the screen for the current mode. For each mode it builds the adapter before calling
     * the mode method, because editVehicle and editEquipment call notifyDataSetChanged on it. It
     * also attaches the add-photo click handler, which checks the device has a camera and the
     * photo limit, then goes through requestForCameraPermission.
     */
    public void afterViews() {

        try {
            // A ViewStub can be inflated only once; a second inflate throws IllegalStateException.
            // So afterViews must run only once per activity instance.
            viewVehicle = vsVehicleFields.inflate();
            viewEquipment = vsEquipmentFields.inflate();

            Utils.hideMyKeyboard(llContainer);

            switch (type) {
                case ADD_VEHICLE:
                    mAdapter = new AddVehiclePhotoGridViewAdapter(this, attachments, imagesPath, ADD_VEHICLE, this);
                    gvImages.setAdapter(mAdapter);
                    gvImages.setFocusable(false);

                    addVehicle();
                    tvAddPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (AddVehicleEquipmentActivity.this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                                // In the add modes imagesPath holds only new photos, so it is the
                                // photo count here. With 4 photos already taken, the maximum-photo
                                // dialog appears instead of the camera.
                                if (imagesPath.size() < 4) {
                                    requestForCameraPermission();

                                } else {
                                    Utils.showMaximumPhotoDialog(AddVehicleEquipmentActivity.this, 4);
                                }
                            } else {
                                MsgWrapper.MsgDeviceNotSupportCamera();
                            }
                        }
                    });

                    break;

                case ADD_EQUIPMENT:

                    mAdapter = new AddVehiclePhotoGridViewAdapter(this, attachments, imagesPath, ADD_EQUIPMENT, this);
                    gvImages.setAdapter(mAdapter);
                    gvImages.setFocusable(false);

                    addEquipment();

                    // The equipment modes reuse the same button with equipment wording.
                    tvAddPhoto.setText(getResources().getString(R.string.equipment_add_photo_text));
                    tvAddPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (AddVehicleEquipmentActivity.this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                                if (imagesPath.size() < 4) {
                                    requestForCameraPermission();

                                } else {
                                    Utils.showMaximumPhotoDialog(AddVehicleEquipmentActivity.this, 4);
                                }
                            } else {
                                MsgWrapper.MsgDeviceNotSupportCamera();
                            }
                        }
                    });
                    break;

                case EDIT_VEHICLE:

                    // The edit modes show the record's own attachments from the extras.
                    // editVehicle then adds their resolved paths to the path lists.
                    attachments = vehicle.getAttachmentsVehicle();
                    mAdapter = new AddVehiclePhotoGridViewAdapter(this, attachments, imagesPath, EDIT_VEHICLE, this);
                    gvImages.setAdapter(mAdapter);
                    gvImages.setFocusable(false);


                    editVehicle();
                    tvAddPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (AddVehicleEquipmentActivity.this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                                // In the edit modes the limit counts only newImagesPath, so
                                // existing photos do not count toward the four. For example, 3 old
                                // and 4 new photos shows the dialog on the next tap.
                                if (newImagesPath.size() < 4) {
                                    requestForCameraPermission();

                                } else {
                                    Utils.showMaximumPhotoDialog(AddVehicleEquipmentActivity.this, 4);
                                }
                            } else {
                                MsgWrapper.MsgDeviceNotSupportCamera();
                            }
                        }
                    });

                    break;

                case EDIT_EQUIPMENT:

                    attachments = equipment.getAttachmentsEquipment();
                    mAdapter = new AddVehiclePhotoGridViewAdapter(this, attachments, imagesPath, EDIT_EQUIPMENT, this);
                    gvImages.setAdapter(mAdapter);
                    gvImages.setFocusable(false);

                    tvAddPhoto.setText(getResources().getString(R.string.equipment_add_photo_text));
                    editEquipment();
                    tvAddPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (AddVehicleEquipmentActivity.this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                                if (newImagesPath.size() < 4) {
                                    requestForCameraPermission();

                                } else {
                                    Utils.showMaximumPhotoDialog(AddVehicleEquipmentActivity.this, 4);
                                }
                            } else {
                                MsgWrapper.MsgDeviceNotSupportCamera();
                            }
                        }
                    });
                    break;
            }

            // The back arrow goes through onBackPressed, so the isSaving check also applies to it.
            tcaBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Asks for camera and both storage permissions if any is missing; the answer comes to
     * onRequestPermissionsResult. Otherwise it opens the Annca camera at once. The 368 given to
     * the builder is the same value onActivityResult checks before reading the returned paths.
     */
    public void requestForCameraPermission() {
        String permissions[] = {Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // The permission check is made against MainApplication.sLastActivity, not this activity.
        if (!CheckAndRequestPermission.hasPermissions(MainApplication.sLastActivity, permissions)) {
            CheckAndRequestPermission.requestCameraAndStoragePermission(AddVehicleEquipmentActivity.this);
        } else {
            AnncaConfiguration.Builder video = new AnncaConfiguration.Builder(this, 368);
            video.setMediaAction(101);
            video.setMediaResultBehaviour(1);
            // Passes the number of new photos so far to the camera configuration.
            video.setSelectedImageSize(newImagesPath.size());
            new Annca(video.build(), false, false).launchCamera();
        }
    }

    /**
     * For request code 8, the camera opens with the same settings as in
     * requestForCameraPermission, but only if every permission was granted and the device has a
     * camera. A denial with "never ask again" opens a dialog that points to the settings; a plain
     * denial does nothing. All other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 8: {
                // An empty grantResults array is treated as a denial, so no camera is opened for
                // it.
                if (grantResults.length > 0
                        && !CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        AnncaConfiguration.Builder video = new AnncaConfiguration.Builder(this, 368);
                        video.setMediaAction(101);
                        video.setMediaResultBehaviour(1);
                        video.setSelectedImageSize(newImagesPath.size());
                        new Annca(video.build(), false, false).launchCamera();
                    } else {
                        MsgWrapper.MsgDeviceNotSupportCamera();
                    }
                } else {
                    // This runs only when the user has blocked further prompts; a plain denial
                    // ends here without a message.
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_camera_and_storage_access_click_on_setting));
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Reads photos returned by the camera launched with 368. A single capture arrives as a
     * "file_path_arg" string; otherwise a list arrives under "images". Each path is appended to
     * mUrls, imagesPath and newImagesPath together, so the three stay aligned. For example, with 2
     * old photos a new capture lands at imagesPath[2] and newImagesPath[0].
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (requestCode == 368) {
            if (data != null) {
                String filePath = data.getStringExtra("file_path_arg");
                if (filePath != null && filePath.length() > 0) {
                    Uri fileUri = Uri.parse(filePath);
                    mUrls.add(fileUri);
                    imagesPath.add(filePath);
                    newImagesPath.add(filePath);
                } else {
                    // Used only when "file_path_arg" is missing or empty. Each entry of the list
                    // is appended in list order.
                    ArrayList<String> selectedImages = data.getStringArrayListExtra("images");
                    String path = "";
                    if (selectedImages != null && selectedImages.size() > 0) {
                        for (int i = 0; i < selectedImages.size(); i++) {
                            Uri fileUri = Uri.parse(selectedImages.get(i));
                            path = selectedImages.get(i);
                            mUrls.add(fileUri);
                            imagesPath.add(path);
                            newImagesPath.add(path);
                        }
                    }
                }
            }
        }
        // The grid is refreshed for every result, including other request codes and results with
        // no data.
        mAdapter.notifyDataSetChanged();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Prepares the vehicle form for a new record. It fills the year spinner and sets the save
     * handler. The handler validates the form, copies the fields into a new
     * ContractorVehicleResponse, uploads the new photos and then posts the vehicle through
     * doFileUpload.
     */
    private void addVehicle() {
        tvDelete.setVisibility(View.GONE);
        // A fresh record, because add mode has no vehicle extra to edit. doFileUpload posts it
        // with id 0 because type is ADD_VEHICLE.
        vehicle = new ContractorVehicleResponse();

        vsVehicleFields.setVisibility(View.VISIBLE);
        vsEquipmentFields.setVisibility(View.GONE);
        tvTitle.setText(getString(R.string.add_vehicle_title));
        tvDelete.setText(getString(R.string.delete_vehicle));

        tilRegNo = viewVehicle.findViewById(R.id.view_stub_vehicles_items_tilRegNo);
        acetRegNo = viewVehicle.findViewById(R.id.view_stub_vehicles_items_acetRegNo);
        Utils.hideMyKeyboard(acetRegNo);

        tilModel = viewVehicle.findViewById(R.id.view_stub_vehicles_items_tilModel);
        acetModel = viewVehicle.findViewById(R.id.view_stub_vehicles_items_acetModel);

        tilColour = viewVehicle.findViewById(R.id.view_stub_vehicles_items_tilColour);
        acetColour = viewVehicle.findViewById(R.id.view_stub_vehicles_items_acetColour);

        tilMake = viewVehicle.findViewById(R.id.view_stub_vehicles_items_tilMake);
        acetMake = viewVehicle.findViewById(R.id.view_stub_vehicles_items_acetMake);

        lsYear = viewVehicle.findViewById(R.id.view_stub_vehicles_items_lsYear);
        tvYearError = viewVehicle.findViewById(R.id.view_stub_vehicles_items_tvYearError);
        ArrayList<String> years = new ArrayList<>();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // Years run from the current year down to 1970, newest first. Position 0 is the current
        // year and the last position is 1970, so there are (current year − 1969) entries.
        for (int i = thisYear; i >= 1970; i--) {
            years.add(Integer.toString(i));
        }
        lsYear.setItemsArray(years);
        lsYear.setOnItemChosenListener(new LabelledSpinner.OnItemChosenListener() {
            @Override
            public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                // The chosen position is turned back into a number through the same list, so year
                // always falls inside the range that save accepts.
                year = Integer.parseInt(years.get(position));
            }

            @Override
            public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

            }
        });

        // Buttons start enabled. The save handler disables them while a request is in flight.
        changeSubmitButtonState(true);
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideMyKeyboard(view);
                if (MainApplication.isConnected) {

                    // An equalsIgnoreCase("") test is only an emptiness check. Every text field
                    // must be non-empty and year must lie between 1970 and the current year before
                    // anything is sent.
                    if (!acetRegNo.getText().toString().equalsIgnoreCase("")
                            && !acetModel.getText().toString().equalsIgnoreCase("")
                            && !acetColour.getText().toString().equalsIgnoreCase("")
                            && !acetMake.getText().toString().equalsIgnoreCase("") && year >= 1970 && year <= thisYear) {


                        vehicle.setModelYear(year);
                        vehicle.setColor(acetColour.getText().toString());
                        vehicle.setModle(acetModel.getText().toString());
                        vehicle.setMake(acetMake.getText().toString());
                        vehicle.setRegistrationNo(acetRegNo.getText().toString());

                        // Disabling both buttons before the upload stops another tap from starting
                        // a second save. The progress ring replaces the save button until a
                        // handler dismisses it.
                        changeSubmitButtonState(false);
                        MsgWrapper.showRingProgress(pb_save, tvSave);

                        // New photos are uploaded before the vehicle is posted, and the returned
                        // remote paths become its attachments. onSuccess() with no paths posts
                        // with an empty list. onFailed hides the progress ring and enables the
                        // save button again.
                        RequestWrapper.uploadInputStream(AddVehicleEquipmentActivity.this, newImagesPath, "jpg", Constants.FILES_ATTACHMENT, true, new OnUploadCallBack() {
                            @Override
                            public void onSuccess(ArrayList<String> imagePaths) {
                                doFileUpload(imagePaths);

                            }

                            @Override
                            public void onSuccess() {
                                doFileUpload(new ArrayList<>());

                            }

                            @Override
                            public void onFailed() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                        changeSubmitButtonState(true);
                                    }
                                });
                            }
                        });


                    } else {
                        // Each field is checked on its own, so every missing value shows its error
                        // at once. A field that is now filled has its earlier error cleared.
                        if (acetModel.getText().toString().equalsIgnoreCase(""))
                            tilModel.setError(getResources().getString(R.string.field_is_required));
                        else tilModel.setErrorEnabled(false);

                        if (acetMake.getText().toString().equalsIgnoreCase(""))
                            tilMake.setError(getResources().getString(R.string.field_is_required));
                        else tilMake.setErrorEnabled(false);

                        // The year has no input layout of its own, so its error is shown by making
                        // tvYearError visible and setting the error on it.
                        if (year >= 1970 && year <= thisYear) {
                            tvYearError.setVisibility(View.GONE);
                        } else {
                            tvYearError.setVisibility(View.VISIBLE);
                            tvYearError.setError(getResources().getString(R.string.field_is_required));
                        }

                        if (acetColour.getText().toString().equalsIgnoreCase(""))
                            tilColour.setError(getResources().getString(R.string.field_is_required));
                        else tilColour.setErrorEnabled(false);

                        if (acetRegNo.getText().toString().equalsIgnoreCase(""))
                            tilRegNo.setError(getResources().getString(R.string.field_is_required));
                        else tilRegNo.setErrorEnabled(false);
                    }

                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });
    }


    /**
     * Prepares the vehicle form with the record passed in: it fills the fields and the year,
     * enables delete behind a confirmation dialog, and sets a save handler like the one in add
     * mode. The record's existing photos are resolved to full links and loaded as old photos.
     */
    private void editVehicle() {
        vsVehicleFields.setVisibility(View.VISIBLE);
        vsEquipmentFields.setVisibility(View.GONE);
        tvTitle.setText(getString(R.string.edit_vehicle_title));
        tvDelete.setText(getString(R.string.delete_vehicle));

        // Delete is offered only in the edit modes; the add modes hide it.
        tvDelete.setVisibility(View.VISIBLE);
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);
                if (MainApplication.isConnected) {
                    try {
                        String message = MainApplication.sLastActivity.getResources().getString(R.string.Delete_vehicle);
                        // The dialog is built on MainApplication.sLastActivity. Only the positive
                        // button calls deleteVehicle; cancel just closes the dialog.
                        AlertDialog deleteDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(MainApplication.sLastActivity.getString(R.string.Confirm))
                                .setMessage(message)
                                .setPositiveButton(MainApplication.getContext().getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteVehicle();
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(MainApplication.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                        // Button colours are set in onShow because AlertDialog.getButton returns
                        // null until the dialog is shown.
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
            }
        });
        tilRegNo = viewVehicle.findViewById(R.id.view_stub_vehicles_items_tilRegNo);
        acetRegNo = viewVehicle.findViewById(R.id.view_stub_vehicles_items_acetRegNo);
        // The text fields are filled from the record so an unchanged save posts the same values
        // back.
        acetRegNo.setText(vehicle.getRegistrationNo());
        Utils.hideMyKeyboard(acetRegNo);

        tilModel = viewVehicle.findViewById(R.id.view_stub_vehicles_items_tilModel);
        acetModel = viewVehicle.findViewById(R.id.view_stub_vehicles_items_acetModel);
        acetModel.setText(vehicle.getModle());

        tilColour = viewVehicle.findViewById(R.id.view_stub_vehicles_items_tilColour);
        acetColour = viewVehicle.findViewById(R.id.view_stub_vehicles_items_acetColour);
        acetColour.setText(vehicle.getColor());

        tilMake = viewVehicle.findViewById(R.id.view_stub_vehicles_items_tilMake);
        acetMake = viewVehicle.findViewById(R.id.view_stub_vehicles_items_acetMake);
        acetMake.setText(vehicle.getMake());


        lsYear = viewVehicle.findViewById(R.id.view_stub_vehicles_items_lsYear);
        tvYearError = viewVehicle.findViewById(R.id.view_stub_vehicles_items_tvYearError);
        ArrayList<String> years = new ArrayList<>();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        for (int i = thisYear; i >= 1970; i--) {
            years.add(Integer.toString(i));
        }

        lsYear.setItemsArray(years);
        lsYear.setOnItemChosenListener(new LabelledSpinner.OnItemChosenListener() {
            @Override
            public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                year = Integer.parseInt(years.get(position));
            }

            @Override
            public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

            }
        });

        // Position of the stored model year in the newest-first list; indexOf gives -1 when that
        // year is not in the list.
        int index = years.indexOf(String.valueOf(vehicle.getModelYear()));
        lsYear.setSelection(index);


        // Same validation and upload flow as add mode. doFileUpload posts the record under
        // vehicle.getVehicleId() because type is not ADD_VEHICLE here.
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideMyKeyboard(view);
                if (MainApplication.isConnected) {

                    if (!acetRegNo.getText().toString().equalsIgnoreCase("")
                            && !acetModel.getText().toString().equalsIgnoreCase("")
                            && !acetColour.getText().toString().equalsIgnoreCase("")
                            && !acetMake.getText().toString().equalsIgnoreCase("") && year >= 1970 && year <= thisYear) {


                        vehicle.setModelYear(year);
                        vehicle.setColor(acetColour.getText().toString());
                        vehicle.setModle(acetModel.getText().toString());
                        vehicle.setMake(acetMake.getText().toString());
                        vehicle.setRegistrationNo(acetRegNo.getText().toString());

                        changeSubmitButtonState(false);
                        MsgWrapper.showRingProgress(pb_save, tvSave);
                        RequestWrapper.uploadInputStream(AddVehicleEquipmentActivity.this, newImagesPath, "jpg", Constants.FILES_ATTACHMENT, true, new OnUploadCallBack() {
                            @Override
                            public void onSuccess(ArrayList<String> imagePaths) {
                                doFileUpload(imagePaths);

                            }

                            @Override
                            public void onSuccess() {
                                doFileUpload(new ArrayList<>());

                            }

                            @Override
                            public void onFailed() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                        changeSubmitButtonState(true);
                                    }
                                });
                            }
                        });

                    } else {

                        // As in add mode, valid fields here clear an error set earlier.
                        if (acetModel.getText().toString().equalsIgnoreCase(""))
                            tilModel.setError(getResources().getString(R.string.field_is_required));
                        else tilModel.setErrorEnabled(false);

                        if (acetMake.getText().toString().equalsIgnoreCase(""))
                            tilMake.setError(getResources().getString(R.string.field_is_required));
                        else tilMake.setErrorEnabled(false);

                        if (year >= 1970 && year <= thisYear) {
                            tvYearError.setVisibility(View.GONE);
                        } else {
                            tvYearError.setVisibility(View.VISIBLE);
                            tvYearError.setError(getResources().getString(R.string.field_is_required));
                        }
                        if (acetColour.getText().toString().equalsIgnoreCase(""))
                            tilColour.setError(getResources().getString(R.string.field_is_required));
                        else tilColour.setErrorEnabled(false);

                        if (acetRegNo.getText().toString().equalsIgnoreCase(""))
                            tilRegNo.setError(getResources().getString(R.string.field_is_required));
                        else tilRegNo.setErrorEnabled(false);

                    }

                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });


        // Server paths starting with "http" are used unchanged. Other paths keep the text after
        // the first "uploads/", joined to PHOTO_PROFILE_PATH by Utils.getLink. For example,
        // "files/uploads/a.jpg" contributes "a.jpg". These paths go into oldImagesPath, imagesPath
        // and mUrls, but not into newImagesPath, so they are never uploaded again.
        if (vehicle.getAttachmentsVehicle().size() > 0) {
            for (int i = 0; i < vehicle.getAttachmentsVehicle().size(); i++) {
                String path = "";
                if (vehicle.getAttachmentsVehicle().get(i).getPath().startsWith("http") || vehicle.getAttachmentsVehicle().get(i).getPath().startsWith("https")) {
                    path = vehicle.getAttachmentsVehicle().get(i).getPath();
                } else {
                    String[] strings = vehicle.getAttachmentsVehicle().get(i).getPath().split("uploads/");
                    path = Utils.getLink(RequestWrapper.PHOTO_PROFILE_PATH, strings[1]);
                }
                oldImagesPath.add(path);
                imagesPath.add(path);
                mUrls.add(Uri.parse(path));
            }
        }
        // Refreshes the grid so the loaded server photos appear.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Prepares the equipment form for a new record. Only the name is required, and saving goes
     * through uploadEquipment rather than an inline upload.
     */
    private void addEquipment() {
        tvDelete.setVisibility(View.GONE);
        vsVehicleFields.setVisibility(View.GONE);
        vsEquipmentFields.setVisibility(View.VISIBLE);
        tvDelete.setText(getString(R.string.delete_equipment));

        // A fresh record. sendEquipment posts it with id 0 because type is ADD_EQUIPMENT.
        equipment = new DeclarationOfEquipmentResponse();
        tvTitle.setText(getString(R.string.add_equipment_title));
        tilEqName = viewEquipment.findViewById(R.id.view_stub_equipment_items_tilEqName);
        acetEqName = viewEquipment.findViewById(R.id.view_stub_equipment_items_acetEqName);
        Utils.hideMyKeyboard(acetEqName);
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideMyKeyboard(view);
                if (MainApplication.isConnected) {

                    // An empty name shows an error and sends nothing. A filled name clears an
                    // earlier error before the save starts.
                    if (!acetEqName.getText().toString().equalsIgnoreCase("")) {
                        tilEqName.setErrorEnabled(false);
                        equipment.setEquipment(acetEqName.getText().toString());
                        String eq = acetEqName.getText().toString();
                        // Buttons are disabled before uploadEquipment starts, so another tap
                        // cannot start a second save; its failure paths enable them again.
                        changeSubmitButtonState(false);
                        uploadEquipment(eq);
                    } else {
                        tilEqName.setError(getResources().getString(R.string.field_is_required));
                    }


                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });

    }


    /**
     * Prepares the equipment form with the record passed in: it fills the name, wires delete
     * behind a confirmation dialog and sets the same save handler as add mode. The record's
     * existing photos are loaded as old photos, with the same path rules as editVehicle.
     */
    private void editEquipment() {
        vsVehicleFields.setVisibility(View.GONE);
        vsEquipmentFields.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.edit_equipment_title));
        tvDelete.setText(getString(R.string.delete_equipment));

        tilEqName = viewEquipment.findViewById(R.id.view_stub_equipment_items_tilEqName);
        acetEqName = viewEquipment.findViewById(R.id.view_stub_equipment_items_acetEqName);
        acetEqName.setText(equipment.getEquipment());
        Utils.hideMyKeyboard(acetEqName);
        tvDelete.setVisibility(View.VISIBLE);
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);
                if (MainApplication.isConnected) {
                    try {
                        String message = MainApplication.sLastActivity.getResources().getString(R.string.Delete_equipment);
                        // Like the vehicle dialog, it is built on MainApplication.sLastActivity,
                        // and only the positive button calls deleteEquipment.
                        AlertDialog deleteDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(MainApplication.sLastActivity.getString(R.string.Confirm))
                                .setMessage(message)
                                .setPositiveButton(MainApplication.getContext().getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteEquipment();
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(MainApplication.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();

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

            }
        });
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideMyKeyboard(view);
                if (MainApplication.isConnected) {

                    if (!acetEqName.getText().toString().equalsIgnoreCase("")) {
                        tilEqName.setErrorEnabled(false);
                        equipment.setEquipment(acetEqName.getText().toString());
                        String eq = acetEqName.getText().toString();
                        changeSubmitButtonState(false);
                        // sendEquipment uses equipment.getId() here because type is
                        // EDIT_EQUIPMENT.
                        uploadEquipment(eq);
                    } else {
                        tilEqName.setError(getResources().getString(R.string.field_is_required));
                    }


                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });
        // Existing photos are resolved as in editVehicle and added only to the old-photo lists, so
        // a save uploads just the photos taken on this screen.
        if (equipment.getAttachmentsEquipment().size() > 0) {
            for (int i = 0; i < equipment.getAttachmentsEquipment().size(); i++) {
                String path = "";
                if (equipment.getAttachmentsEquipment().get(i).getPath().startsWith("http") || equipment.getAttachmentsEquipment().get(i).getPath().startsWith("https")) {
                    path = equipment.getAttachmentsEquipment().get(i).getPath();
                } else {
                    String[] strings = equipment.getAttachmentsEquipment().get(i).getPath().split("uploads/");
                    path = Utils.getLink(RequestWrapper.PHOTO_PROFILE_PATH, strings[1]);
                }
                imagesPath.add(path);
                oldImagesPath.add(path);
                mUrls.add(Uri.parse(path));
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The delete call returns its response directly, so it runs on a new thread, not the UI
     * thread. changeSubmitButtonState posts its change to the UI thread, so it is fine to call
     * here. If the request throws, the exception is only printed and onPostExecuteDeleteEquipment
     * is not reached.
     */
    public void deleteEquipment() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    changeSubmitButtonState(false);
                    isSaving = true;
                    MsgWrapper.showRingProgress(pb_delete, tvDelete);
                    MsgTypeResponse msgTypeResponse = RequestWrapper.deleteContractorEquipment(equipment.getId());
                    onPostExecuteDeleteEquipment(msgTypeResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Switches to the UI thread of MainApplication.sLastActivity; if that is null, nothing
     * happens. An error reply shows its message in a snackbar. A success reply updates profile
     * completeness and returns "type"="delete", the equipment id and the message as RESULT_OK,
     * then clears the photo lists and finishes. In every case except an exception, isSaving, the
     * ring and the buttons are reset afterwards.
     */
    public void onPostExecuteDeleteEquipment(final MsgTypeResponse msgResponse) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (msgResponse != null) {

                            switch (msgResponse.getType()) {
                                case error:
                                    MsgWrapper.showSnackBar(llContainer, msgResponse.getMsg());
                                    break;

                                case success:

                                    changeSubmitButtonState(true);
                                    if (profileResponse.getUserProfileObject() != null)
                                        profileResponse.getUserProfileObject().setProfileCompleteness(msgResponse.getProfile_completeness());

                                    // These extras are what the calling screen receives; "delete"
                                    // together with the id tells it which entry was removed.
                                    Intent intent = new Intent();
                                    intent.putExtra("type", "delete");
                                    intent.putExtra("equipmentId", equipment.getId());
                                    intent.putExtra("msg", msgResponse.getMsg());
                                    setResult(RESULT_OK, intent);
                                    imagesPath.clear();
                                    attachments.clear();
                                    newImagesPath.clear();
                                    oldImagesPath.clear();
                                    mUrls.clear();
                                    finish();

                                    break;
                                default:
                                    break;
                            }


                        }

                        // Reached after error, success and a null response alike, so the screen
                        // becomes usable again unless finish() has already closed it.
                        isSaving = false;
                        MsgWrapper.dismissRingProgress(pb_delete, tvDelete);

                        changeSubmitButtonState(true);


                    } catch (Exception e) {
                        e.printStackTrace();
                        changeSubmitButtonState(true);
                        isSaving = false;
                        MsgWrapper.dismissRingProgress(pb_delete, tvDelete);
                    }
                }
            });
        }
    }

    /**
     * Same background-thread pattern as deleteEquipment, but removes the vehicle by getVehicleId()
     * and hands the response to onPostExecuteDeleteVehicle.
     */
    public void deleteVehicle() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    changeSubmitButtonState(false);
                    isSaving = true;
                    MsgWrapper.showRingProgress(pb_delete, tvDelete);
                    MsgTypeResponse msgTypeResponse = RequestWrapper.deleteVehicle(vehicle.getVehicleId());
                    onPostExecuteDeleteVehicle(msgTypeResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Mirrors onPostExecuteDeleteEquipment. On success the result carries "vehicleId" instead of
     * "equipmentId"; on error the message is shown in a snackbar.
     */
    public void onPostExecuteDeleteVehicle(final MsgTypeResponse response) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (response != null) {

                            switch (response.getType()) {
                                case error:
                                    MsgWrapper.showSnackBar(llContainer, response.getMsg());
                                    break;

                                case success:

                                    changeSubmitButtonState(true);
                                    if (profileResponse.getUserProfileObject() != null)
                                        profileResponse.getUserProfileObject().setProfileCompleteness(response.getProfile_completeness());

                                    Intent intent = new Intent();
                                    intent.putExtra("type", "delete");
                                    intent.putExtra("vehicleId", vehicle.getVehicleId());
                                    intent.putExtra("msg", response.getMsg());
                                    setResult(RESULT_OK, intent);
                                    imagesPath.clear();
                                    attachments.clear();
                                    newImagesPath.clear();
                                    oldImagesPath.clear();
                                    mUrls.clear();
                                    finish();

                                    break;
                                default:
                                    break;
                            }


                        }

                        isSaving = false;
                        MsgWrapper.dismissRingProgress(pb_delete, tvDelete);

                        changeSubmitButtonState(true);


                    } catch (Exception e) {
                        e.printStackTrace();
                        changeSubmitButtonState(true);
                        isSaving = false;
                        MsgWrapper.dismissRingProgress(pb_delete, tvDelete);
                    }
                }
            });
        }
    }

    /**
     * Runs after the photo upload. It puts the returned remote paths, in order, into a JSONArray.
     * For example, two paths give a two-element array of strings. It then posts the equipment name
     * on a new thread, with id 0 in ADD_EQUIPMENT and equipment.getId() otherwise, and passes the
     * reply to onPostExecuteUploadEquipment.
     */
    private void sendEquipment(final ArrayList<String> file_paths, final String eq) {
        try {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Logs the number of paths being attached.
                    Log.i("MyAmplifyApp", file_paths.size() + "");
                    JSONArray attachmentsArray = new JSONArray();
                    for (int i = 0; i < file_paths.size(); i++) {
                        attachmentsArray.put(file_paths.get(i));
                    }

                    AddEquipmentResponse addEquipmentResponse;
                    if (type == ADD_EQUIPMENT) {
                        addEquipmentResponse = RequestWrapper.addEquipmentResponse(eq, 0, attachmentsArray);
                    } else {
                        addEquipmentResponse = RequestWrapper.addEquipmentResponse(eq, equipment.getId(), attachmentsArray);
                    }


                    onPostExecuteUploadEquipment(addEquipmentResponse);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Uploads newImagesPath as "jpg" files to Constants.FILES_ATTACHMENT, then hands the result to
     * sendEquipment. A success with no paths sends an empty list. A failure resets isSaving, the
     * ring and the buttons on the UI thread.
     */
    public void uploadEquipment(final String eq) {
        try {
            // Setting this first blocks leaving the screen during the upload. The catch below
            // and onFailed reset it if the upload cannot complete.
            isSaving = true;
            MsgWrapper.showRingProgress(pb_save, tvSave);
            RequestWrapper.uploadInputStream(AddVehicleEquipmentActivity.this,
                    newImagesPath,
                    "jpg",
                    Constants.FILES_ATTACHMENT,
                    true,
                    new OnUploadCallBack() {
                        @Override
                        public void onSuccess(ArrayList<String> imagePaths) {
                            sendEquipment(imagePaths, eq);

                        }

                        @Override
                        public void onSuccess() {
                            sendEquipment(new ArrayList<>(), eq);

                        }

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
        } catch (Exception e) {
            e.printStackTrace();
            changeSubmitButtonState(true);
            isSaving = false;
            MsgWrapper.dismissRingProgress(pb_save, tvSave);
        }
    }

    /**
     * Runs on the UI thread of MainApplication.sLastActivity. A null reply or one that
     * getAuthrezed rejects shows the generic server-error message. On success it updates profile
     * completeness and returns "type"="edit" for both adds and edits, with the saved equipment
     * object and the message. It then clears the photo lists, calls Utils.deleteImages and
     * finishes. An error reply shows its message. The controls are reset afterwards.
     */
    public void onPostExecuteUploadEquipment(final AddEquipmentResponse addEquipmentResponse) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (addEquipmentResponse != null && addEquipmentResponse.getAuthrezed()) {
                            switch (addEquipmentResponse.getType()) {
                                case success:

                                    if (profileResponse.getUserProfileObject() != null)
                                        profileResponse.getUserProfileObject().setProfileCompleteness(addEquipmentResponse.getProfile_completeness());

                                    Intent intent = new Intent();
                                    intent.putExtra("type", "edit");
                                    intent.putExtra("equipment", addEquipmentResponse.getResultEquipmentObject());
                                    intent.putExtra("msg", addEquipmentResponse.getMsg());
                                    setResult(RESULT_OK, intent);
                                    imagesPath.clear();
                                    attachments.clear();
                                    newImagesPath.clear();
                                    oldImagesPath.clear();
                                    mUrls.clear();
                                    Utils.deleteImages();
                                    finish();
                                    break;

                                case error:
                                    MsgWrapper.showSnackBar(llContainer, addEquipmentResponse.getMsg());
                                    break;
                            }
                        } else {
                            MsgWrapper.MsgServerErrors();
                        }
                        // Runs for success, error and rejected replies alike, so a failed save
                        // leaves the form ready to try again.
                        isSaving = false;
                        MsgWrapper.dismissRingProgress(pb_save, tvSave);
                        changeSubmitButtonState(true);
                    } catch (Exception e) {
                        changeSubmitButtonState(true);
                        e.printStackTrace();
                        isSaving = false;
                        MsgWrapper.dismissRingProgress(pb_save, tvSave);
                    }
                }
            });
        }
    }

    /**
     * Posts the vehicle after its photos were uploaded, on a new thread because
     * RequestWrapper.postVehicle returns its reply directly. The uploaded paths become a JSONArray
     * in order, and the reply goes to onPostExecuteFileUpload.
     */
    public void doFileUpload(final ArrayList<String> file_paths) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    isSaving = true;
                    Log.i("MyAmplifyApp", file_paths.size() + "");
                    JSONArray attachmentsArray = new JSONArray();
                    for (int i = 0; i < file_paths.size(); i++) {
                        attachmentsArray.put(file_paths.get(i));
                    }
                    AddVehicleResponse addVehicleResponse;
                    // Id 0 is sent for a new vehicle; any other mode sends the record's own id.
                    if (type == ADD_VEHICLE) {
                        addVehicleResponse = RequestWrapper.postVehicle(vehicle, 0, attachmentsArray);
                    } else {
                        addVehicleResponse = RequestWrapper.postVehicle(vehicle, vehicle.getVehicleId(), attachmentsArray);
                    }
                    onPostExecuteFileUpload(addVehicleResponse);
                } catch (Exception e) {
                    // If the post throws, isSaving is reset and the save button enabled again, so
                    // the user can retry.
                    e.printStackTrace();
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeSubmitButtonState(true);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same handling as onPostExecuteUploadEquipment, with "vehicle" in place of "equipment". A
     * null or rejected reply shows no message here; it only resets isSaving, the ring and the
     * buttons.
     */
    protected void onPostExecuteFileUpload(final AddVehicleResponse addVehicleResponse) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (addVehicleResponse != null && addVehicleResponse.getAuthrezed()) {
                            switch (addVehicleResponse.getType()) {
                                case success:

                                    if (profileResponse.getUserProfileObject() != null)
                                        profileResponse.getUserProfileObject().setProfileCompleteness(addVehicleResponse.getProfile_completeness());

                                    Intent intent = new Intent();
                                    intent.putExtra("type", "edit");
                                    intent.putExtra("vehicle", addVehicleResponse.getResultVehicleObject());
                                    intent.putExtra("msg", addVehicleResponse.getMsg());
                                    setResult(RESULT_OK, intent);
                                    imagesPath.clear();

                                    attachments.clear();
                                    newImagesPath.clear();
                                    oldImagesPath.clear();
                                    mUrls.clear();
                                    Utils.deleteImages();
                                    finish();
                                    break;

                                case error:
                                    MsgWrapper.showSnackBar(llContainer, addVehicleResponse.getMsg());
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
        }
    }

    /**
     * Removes the photo at grid position index. Positions at or past oldImagesPath.size() map to
     * newImagesPath[index − old count]. Every position also removes that index from mUrls and
     * imagesPath. For example, with 2 old photos and new [n0, n1], index 3 removes n1 and entry 3
     * of both lists. For an old position, oldImagesPath is left unchanged. Each removal is
     * bounds-checked, so an index out of range only skips that list.
     */
    public void updateGridView(int index) {

        try {
            if (index >= oldImagesPath.size()) {
                if ((index - oldImagesPath.size()) < newImagesPath.size())
                    newImagesPath.remove(index - oldImagesPath.size());
            }

            if (index < mUrls.size())
                mUrls.remove(index);

            if (index < imagesPath.size())
                imagesPath.remove(index);

            mAdapter.notifyDataSetChanged();
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Removes an existing server photo in the edit modes. First it removes the attachment with
     * that id from the record. It then puts the record back into the shared profile list entry
     * with the same id and stores the profile in ProfileSignelton. After that it removes grid
     * position index from the path lists. In the add modes only the list removal runs.
     */
    public void updateGridViewAndRemoveFromList(int index, int id) {


        if (type == EDIT_VEHICLE) {

            for (int i = 0; i < vehicle.getAttachmentsVehicle().size(); i++) {
                if (id == vehicle.getAttachmentsVehicle().get(i).getAttachment_id()) {
                    vehicle.getAttachmentsVehicle().remove(vehicle.getAttachmentsVehicle().get(i));
                }
            }

            // The profile entry is matched by vehicle id, and the singleton is updated right away,
            // so other screens reading ProfileSignelton see the reduced attachment list.
            for (int i = 0; i < profileResponse.getContractorVehicle().size(); i++) {
                if (profileResponse.getContractorVehicle().get(i).getVehicleId() == vehicle.getVehicleId()) {
                    profileResponse.getContractorVehicle().set(i, vehicle);
                    ProfileSignelton.INSTANCE.setProfileResponse(profileResponse);
                }
            }

        } else if (type == EDIT_EQUIPMENT) {

            for (int i = 0; i < equipment.getAttachmentsEquipment().size(); i++) {
                if (id == equipment.getAttachmentsEquipment().get(i).getAttachment_id()) {
                    equipment.getAttachmentsEquipment().remove(equipment.getAttachmentsEquipment().get(i));
                }
            }

            for (int i = 0; i < profileResponse.getDeclarationOfEquipment().size(); i++) {
                if (profileResponse.getDeclarationOfEquipment().get(i).getId() == equipment.getId()) {
                    profileResponse.getDeclarationOfEquipment().set(i, equipment);
                    ProfileSignelton.INSTANCE.setProfileResponse(profileResponse);
                }
            }
        }


        try {
            // Same position mapping as updateGridView: a position at or past the old count removes
            // newImagesPath at index minus oldImagesPath.size(). A position below the old count
            // removes that entry from oldImagesPath, so later positions still map correctly.
            if (index >= oldImagesPath.size()) {
                if ((index - oldImagesPath.size()) < newImagesPath.size())
                    newImagesPath.remove(index - oldImagesPath.size());
            } else {
                oldImagesPath.remove(index);
            }

            if (index < mUrls.size())
                mUrls.remove(index);

            if (index < imagesPath.size())
                imagesPath.remove(index);

            mAdapter.notifyDataSetChanged();
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Save and delete are always enabled or disabled together. The change is posted with
     * runOnUiThread, so the upload callbacks and the background request threads can call this
     * directly.
     */
    public void changeSubmitButtonState(final boolean isSaveEnabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                tvDelete.setEnabled(isSaveEnabled);
                tvSave.setEnabled(isSaveEnabled);
            }
        });
    }

    /**
     * While isSaving is set, it shows a please-wait snackbar and stays on the screen. Otherwise it
     * hides the keyboard and leaves normally.
     */
    @Override
    public void onBackPressed() {
        if (isSaving) {
            MsgWrapper.showSnackBar(llContainer, getString(R.string.please_wait));
        } else {
            Utils.hideMyKeyboard(llContainer);
            super.onBackPressed();
        }
    }
}
