/*
 * Lets the user collect photos for one booking, tag them, and hand them back to the calling
 * screen. The booking id comes from the launching intent. Photos arrive in onActivityResult from
 * the camera component, which launch starts with request code 368, and are appended to the static
 * mUrls and imgList lists that the grid adapter is given. Saving requires every photo to have a
 * type and a service. When any is missing, a dialog applies one tag, one service and one note to
 * all photos. Saved photos are uploaded at once when MainApplication.isConnected, otherwise stored
 * as ImageOffline rows, and imgList is returned as the result.
 */
package au.jallemex.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.ImageBookingDetailsUtils;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.bookingdetails.AddPhotoGridViewBookingDetailsAdapter;
import au.jallemex.app.annca.Annca;
import au.jallemex.app.annca.internal.configuration.AnncaConfiguration;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.ImageOffline;
import au.jallemex.app.db.table.ImageTag;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.view.LabelledSpinner;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class AddImageBookingDetails extends BaseActivity {

    /**
     * Holds -1 when the intent has no "booking_id" extra, because that is the default passed to
     * getIntExtra. The value is copied into each photo object and into the adapter.
     */
    int booking_id;

    /**
     * Read by setDialog to build the service list, so it must be loaded before the details dialog
     * opens.
     */
    Booking booking;

    public boolean isFirst;

    RelativeLayout llBack;

    TextView tvBack;

    Toolbar myToolbar;

    ViewGroup rlLoading;

    LinearLayout llSaveImages;

    GridView rvPhotos;

    /**
     * These stay empty until a spinner choice callback runs. The dialog's save button copies them
     * into every photo, and checkDetails rejects empty type or service ids, so saving without a
     * choice fails again.
     */
    String selectedTypeID = "";
    String selectedServiceID = "";
    String selectedTypeName = "";
    String selectedServiceName = "";

    public static AddPhotoGridViewBookingDetailsAdapter mAdapter;
    /**
     * These are static, so they outlive a single activity instance. afterViews clears them on
     * every create so photos from an earlier visit do not reappear.
     */
    public static ArrayList<Uri> mUrls = new ArrayList<>();

    public static ArrayList<ImageRequestObjectBookingDetails> imgList = new ArrayList<>();
    public static boolean isDeleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_image_booking_details);

        rvPhotos = findViewById(R.id.activity_add_image_booking_details_gvPhotos);
        llSaveImages = findViewById(R.id.llAddPayment);
        myToolbar = findViewById(R.id.my_toolbar);
        rlLoading = findViewById(R.id.activirty_add_image_booking_details_rlLoading);
        llBack = findViewById(R.id.llBack);
        tvBack = findViewById(R.id.tv_back);

        setSupportActionBar(myToolbar);
        if (getIntent() != null) {
            try {
                // All three reads share one try block. If Booking.getByID throws, booking stays
                // null and isFirst keeps its false default.
                booking_id = getIntent().getIntExtra("booking_id", -1);
                booking = Booking.getByID(booking_id);
                isFirst = getIntent().getBooleanExtra("isFirst", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        afterViews();
    }

    public void afterViews() {
        tvBack.setText(getString(R.string.add_photo));

        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        llSaveImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen stays open when saveImages returns false, so the user can fill in the
                // missing details in the dialog it shows.
                if (saveImages()) {
                    returnPhotos();
                }
            }
        });

        // Clears lists that may still hold entries from a previous instance of this screen.
        imgList.clear();
        mUrls.clear();
        // mUrls starts with a null entry ahead of the photo URIs, so its size is the photo count
        // plus one. The limit check in onRequestPermissionsResult counts this entry.
        mUrls.add(null);
        mAdapter = new AddPhotoGridViewBookingDetailsAdapter(this, mUrls, 4, booking_id, rlLoading);
        rvPhotos.setAdapter(mAdapter);
    }

    private boolean checkDetails(ArrayList<ImageRequestObjectBookingDetails> imgList) {

        boolean allRequirementFilled = true;
        // An empty list passes. Saving with no photos therefore returns true and sends back an
        // empty list.
        if (imgList.size() > 0) {
            for (int i = 0; i < imgList.size(); i++) {
                if (imgList.get(i).getImageType() == null || imgList.get(i).getImageType().length() <= 0
                        || imgList.get(i).getService() == null || imgList.get(i).getService().length() <= 0)
                    allRequirementFilled = false;
            }
        }

        return allRequirementFilled;
    }

    public boolean saveImages() {
        if (checkDetails(imgList)) {
            // Only when every photo has a type and a service does the method either upload or
            // store the photos. In both cases it returns true, and the caller then finishes the
            // screen.
            if (MainApplication.isConnected) {
                new ImageBookingDetailsUtils(imgList, AddImageBookingDetails.this).doFileUpload();
            } else { //save images to DB to be upload when phone is connected to network
                for (int i = 0; i < imgList.size(); i++) {
                    ImageOffline offline = new ImageOffline();
                    offline.setImagePath(imgList.get(i).getImageFile());
                    offline.setComment(imgList.get(i).getComment());
                    // A value that does not parse is logged, and the row is still saved with only
                    // the fields set before the failure. For example, a non-numeric service id
                    // leaves both the service and the tag unset.
                    try {
                        offline.setBooking(Integer.parseInt(imgList.get(i).getBookingId()));
                        offline.setService(Integer.parseInt(imgList.get(i).getService()));
                        offline.setTag(Integer.parseInt(imgList.get(i).getImageType()));
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    offline.save();
                }
            }
            return true;
        } else {
            showImageDetailsDialog();
            Snackbar.make(rvPhotos, getString(R.string.photo_add_details_dialog), Snackbar.LENGTH_LONG)
                    .show();
            return false;
        }
    }

    private void launch() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // Request code 368 is the one onActivityResult accepts. The current photo count is
            // passed to the camera component through setSelectedImageSize.
            AnncaConfiguration.Builder builder = new AnncaConfiguration.Builder(this, 368);
            builder.setMediaAction(101);
            builder.setMediaResultBehaviour(1);
            builder.setSelectedImageSize(imgList.size());
            new Annca(builder.build(), false, false).launchCamera();
        } else {
            MsgWrapper.MsgDeviceNotSupportCamera();
        }
    }

    private void showImageDetailsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_full_image_details);

        ProgressBar pbPhotoType = dialog.findViewById(R.id.dialog_full_image_dialog_pb_photo_type);
        TextView tvCancel = dialog.findViewById(R.id.dialog_full_image_details_tvCancel);
        LabelledSpinner spService = dialog.findViewById(R.id.dialog_full_image_dialog_spService);
        TextView tvSave = dialog.findViewById(R.id.dialog_full_image_details_tvSave);
        AppCompatEditText tietNotes = dialog.findViewById(R.id.dialog_full_image_dialog_tietNotes);
        LabelledSpinner spPhotoType = dialog.findViewById(R.id.dialog_full_image_dialog_spPhotoType);

        // Cached tags fill the dialog at once. Otherwise they are fetched first when online, and
        // the dialog is dismissed when offline.
        List<ImageTag> tags = ImageTag.getTags();
        if (tags != null && !tags.isEmpty()) {
            setDialog(tags, spPhotoType, spService, tietNotes, tvCancel, tvSave, dialog);
        } else {
            if (MainApplication.isConnected) {
                // The fetch runs off the main thread. Each view change inside it is posted back to
                // the UI thread by showRingProgress, setDialog and dismissRingProgress.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // While tags load, the type spinner is hidden behind a progress bar and
                        // save is disabled, so the dialog cannot be saved before its lists exist.
                        showRingProgress(pbPhotoType, spPhotoType, tvSave);
                        RequestWrapper.saveImageTagsForImagesDetails();
                        setDialog(ImageTag.getTags(), spPhotoType, spService, tietNotes, tvCancel, tvSave, dialog);
                        dismissRingProgress(pbPhotoType, spPhotoType, tvSave);
                    }
                }).start();
            } else {
                MsgWrapper.MsgInternetIsOfflineImageTag();
                // With no connection and no cached tags, the dialog cannot be filled, so it is
                // dismissed. The method then returns, so dialog.show() below is not reached.
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog.isShowing())
                                dialog.dismiss();
                        }
                    });
                }
                return;
            }
        }

        // In the online fetch case this line runs right after the thread starts. The dialog
        // therefore appears at once, showing progress until setDialog fills it.
        dialog.show();
    }

    private void setDialog(List<ImageTag> tags, LabelledSpinner spPhotoType, LabelledSpinner spService, AppCompatEditText tietNotes, TextView tvCancel, TextView tvSave, Dialog dialog) {

        // Posted to the UI thread because showImageDetailsDialog also calls this from its worker
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //====================== IMAGE TAGS ==========================

                final ArrayList<String> photoTypes = new ArrayList<>();

                // A null tag list leaves this array empty. The type spinner then gets no items and
                // no listener, and selectedTypeID stays as it was.
                ImageTag[] imageTags = new ImageTag[0];
                if (tags != null) {
                    imageTags = tags.toArray(new ImageTag[tags.size()]);
                }

                if (imageTags != null && imageTags.length > 0) {
                    for (ImageTag photoType : imageTags) {
                        photoTypes.add(String.valueOf(photoType.getIamgeTagName()));
                    }

                    spPhotoType.setItemsArray(photoTypes);

                    // photoTypes and finalImageTag are built in the same order, so a spinner
                    // position indexes both lists.
                    final ImageTag[] finalImageTag = imageTags;

                    spPhotoType.setOnItemChosenListener(new LabelledSpinner.OnItemChosenListener() {
                        @Override
                        public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                            selectedTypeID = String.valueOf(finalImageTag[position].getActualImageTagId());
                            selectedTypeName = String.valueOf(photoTypes.get(position));
                        }

                        @Override
                        public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

                        }
                    });
                }

                BookingService[] serviceArr = new BookingService[0];
                // The booking's services are copied before Utils.removeDuplication runs on them,
                // and serviceArr keeps the resulting order, so spinner positions match serviceArr
                // indices.
                List<BookingService> servicesArr = new ArrayList<>(booking.getBookingService());
                Utils.removeDuplication(servicesArr);
                if (!servicesArr.isEmpty()) {
                    serviceArr = servicesArr.toArray(new BookingService[servicesArr.size()]);
                }

                final ArrayList<String> serviceTypes = new ArrayList<>();
                if (serviceArr != null) {
                    if (serviceArr.length > 0) {
                        for (BookingService photoTypeService : serviceArr) {
                            serviceTypes.add(String.valueOf(photoTypeService.getService_name()));
                        }
                    }
                }
                spService.setItemsArray(serviceTypes);

                final BookingService[] finalServices = serviceArr;
                spService.setOnItemChosenListener(new LabelledSpinner.OnItemChosenListener() {
                    @Override
                    public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                        if (finalServices != null)
                            selectedServiceID = String.valueOf(finalServices[position].getServiceID());
                        selectedServiceName = String.valueOf(serviceTypes.get(position));
                    }

                    @Override
                    public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

                    }
                });

                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Save overwrites the comment, type and service of every photo in imgList with one
                // shared set of values. Individual choices made earlier are lost.
                tvSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String notes;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            notes = Objects.requireNonNull(tietNotes.getText()).toString();
                        } else {
                            notes = tietNotes.getText().toString();
                        }

                        for (int i = 0; i < imgList.size(); i++) {
                            imgList.get(i).setComment(notes);
                            imgList.get(i).setImageType(selectedTypeID);
                            imgList.get(i).setImageTypeName(selectedTypeName);
                            imgList.get(i).setService(selectedServiceID);
                            imgList.get(i).setServiceName(selectedServiceName);
                        }
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * tvSubmit is the view swapped out for the progress bar. The work is posted through
     * MainApplication.sLastActivity, which onResume sets, and nothing happens when that is null.
     */
    public void showRingProgress(ProgressBar pb_loading, final View tvSubmit, final TextView tvSave) {
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tvSubmit.setVisibility(View.GONE);
                            pb_loading.setVisibility(View.VISIBLE);
                            if (tvSave != null) {
                                tvSave.setEnabled(false);
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Reverses showRingProgress by showing tvSubmit again, hiding the progress bar and re-enabling
     * save.
     */
    public void dismissRingProgress(ProgressBar pb_loading, final View tvSubmit, final TextView tvSave) {
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tvSubmit.setVisibility(View.VISIBLE);
                            pb_loading.setVisibility(View.GONE);
                            if (tvSave != null) {
                                tvSave.setEnabled(true);
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // The camera launches only when exactly one result came back and it was granted. A
            // denial marked never-ask sends the user to a settings dialog. Any other denial does
            // nothing.
            case 1: {
                if (grantResults.length == 1
                        && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
                    launch();
                } else if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                    CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_camera_access_click_on_setting));
                }
                break;
            }
            case 8: {
                // When every permission is granted, the flow continues to the camera-permission
                // check, which may lead to the request 1 branch above.
                if (grantResults.length > 0
                        && !CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    // mUrls counts the leading null entry. With null plus four photos its size is
                    // 5, so the limit alert is shown instead of the camera, matching the "4" in
                    // the message.
                    if (mUrls.size() < 5) {
                        requestForCameraPermission();
                    } else {
                        new AlertDialog.Builder(this)
                                .setMessage(getString(R.string.maximum_number_of_photos) + "4" + getString(R.string.reached))
                                .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                } else {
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The loading overlay, which the adapter also receives, is hidden for any result,
        // including other request codes.
        rlLoading.setVisibility(View.GONE);
        if (requestCode == 368 && data != null) {
            String filePath = data.getStringExtra("file_path_arg");
            // A single captured file comes in "file_path_arg". Otherwise the "images" list extra
            // is read, and each entry is handled the same way.
            if (filePath != null && filePath.length() > 0) {
                ImageRequestObjectBookingDetails obj = new ImageRequestObjectBookingDetails();
                String name = filePath.substring(filePath.lastIndexOf("/") + 1);
                // The extension is the text after the last dot of the file name. "/a/b/IMG_1.jpg"
                // gives the name "IMG_1.jpg" and the extension "jpg". A name with no dot yields
                // the whole name, because lastIndexOf returns -1.
                String ext = name.substring(name.lastIndexOf(".") + 1, name.length());
                obj.setImageFile(filePath);
                obj.setBookingId(String.valueOf(booking_id));
                obj.setExt(ext);
                obj.setDate(Utils.sdfTimeImageFormat.format(new Date()));
                // Each photo is added to mUrls and imgList together, so the two lists stay in
                // step, with mUrls one position ahead because of its null entry.
                mUrls.add(Uri.parse(filePath));
                imgList.add(obj);

            } else {
                ArrayList<String> images = data.getStringArrayListExtra("images");
                if (images != null && images.size() > 0) {
                    for (int i = 0; i < images.size(); i++) {
                        ImageRequestObjectBookingDetails obj = new ImageRequestObjectBookingDetails();
                        String img = images.get(i);
                        String name = img.substring(img.lastIndexOf("/") + 1);
                        String ext = name.substring(name.lastIndexOf(".") + 1, name.length());
                        obj.setImageFile(img);
                        obj.setBookingId(String.valueOf(booking_id));
                        obj.setExt(ext);
                        obj.setDate(Utils.sdfTimeImageFormat.format(new Date()));
                        Uri uri = Uri.parse(img);
                        mUrls.add(uri);
                        imgList.add(obj);
                    }
                }
            }

        }
        // Refreshes the grid after any result so that new entries in the shared mUrls list are
        // shown.
        mAdapter.notifyDataSetChanged();

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void requestForCameraPermission() {
        // The camera launches directly when permission is already held. Otherwise the permission
        // is requested, and the request code 1 case in onRequestPermissionsResult calls launch
        // once it is granted.
        if (!CheckAndRequestPermission.hasCameraPermission(this))
            CheckAndRequestPermission.requestCameraPermission(this);
        else
            launch();
    }

    public void returnPhotos() {
        Intent intent = new Intent();
        intent.putExtra("images", imgList);
        // When this screen is embedded in a parent activity, the result is set on the parent,
        // because that parent is the one returning to the caller.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here so that showRingProgress, dismissRingProgress and the offline dialog
        // dismissal post their work to this activity.
        MainApplication.sLastActivity = this;
    }
}
