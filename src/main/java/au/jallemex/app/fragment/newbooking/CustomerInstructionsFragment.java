/*
 * Runs the photo step of the new-booking flow: the customer takes or picks photos, gives each a
 * service and tag, and the photos are uploaded before the booking activity moves to the next or
 * previous step. setData builds the grid from temp image paths stored on
 * Utils.newBookingServicesList and registers the fragment as the next/prev listener of
 * MakeBookingActivity. onActivityResult adds picked photos, applies details from the detail
 * screen, or deletes a photo. A next or prev click checks the details and then calls saveData.
 * saveData compresses and uploads each entry of imgList not yet marked uploaded, registers it with
 * newBookingUploadPhoto on a worker thread, and lets onUploadFinished count completions and
 * navigate. imgList holds photos added here or loaded by setImage; imgListForDisplay holds what
 * the grid shows, including photos rebuilt from temp paths.
 */
package au.jallemex.app.fragment.newbooking;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.MakeBookingActivity;
import au.jallemex.app.adapter.newbooking.AddPhotoNewBookingGridViewAdapter;
import au.jallemex.app.annca.Annca;
import au.jallemex.app.annca.internal.configuration.AnncaConfiguration;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetBookingImagesResponse;
import au.jallemex.app.api.respone.newbooking.GetUploadedImageResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.interfaces.IOnNextClickListener;
import au.jallemex.app.interfaces.IOnPrevClickListener;
import au.jallemex.app.interfaces.OnUploadCallBack;
import au.jallemex.app.view.WrapGridView;
import au.jallemex.customer.db.ImagesNewBooking;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomerInstructionsFragment extends Fragment implements IOnNextClickListener, IOnPrevClickListener {

    /**
     * Grid of photo thumbnails; its adapter always wraps imgListForDisplay.
     */
    WrapGridView gv_photos;
    public AddPhotoNewBookingGridViewAdapter mAdapter;
    /**
     * Source list for validation and upload: checkDetails and saveData only look at these entries,
     * and saveData sends those whose is_upload flag is false.
     */
    public ArrayList<ImagesNewBooking> imgList = new ArrayList<ImagesNewBooking>();
    /**
     * List shown in the grid; besides imgList entries it holds entries rebuilt in setData from
     * already uploaded temp paths, which never enter imgList.
     */
    public ArrayList<ImagesNewBooking> imgListForDisplay = new ArrayList<ImagesNewBooking>();
    public boolean isDeleted = false;
    public ProgressBar  pb_upload_photo;
    /**
     * Compared with the result code, not the request code, in onActivityResult to recognise a
     * result from the photo detail screen.
     */
    final int REQUEST_INSTRUCTION = 123;
    RelativeLayout rl_upload_photos;
    private View view;
    /**
     * Set when saveData starts and cleared once every pending upload has reported back; while set,
     * next and prev clicks only show a please-wait message.
     */
    public boolean isUploading = false;

    /**
     * Both flags come from the CUSTOMER_SETTING preferences; when both are true, Next is refused
     * until at least one photo is shown.
     */
    boolean isUpload_image_forms;
    boolean isUpload_image_mandatory;
    private TextView tv_upload_text_note;

    /**
     * Completion counter and failure flag for the current save, reset at the start of saveData and
     * changed only under synchronized(this).
     */
    int count_uploaded = 0;
    private boolean uploadFailed = false;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public CustomerInstructionsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field so setData can look up child views when it is called again from refresh.
        view = inflater.inflate(R.layout.customer_activity_instructions, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setData();
    }

    /**
     * Binds the views, reads the customer settings, wires the camera button and rebuilds the
     * display list from the temp image paths of every booking service; any exception is logged and
     * recorded, leaving the screen partly set up.
     */
    private void setData() {
        try {
            pb_upload_photo = (ProgressBar) view.findViewById(R.id.pb_upload_photo);
            rl_upload_photos = (RelativeLayout) view.findViewById(R.id.rl_upload_photos);
            gv_photos = (WrapGridView) view.findViewById(R.id.gv_photos);
            tv_upload_text_note = (TextView) view.findViewById(R.id.tv_upload_text_note);

            // setNestedScrollingEnabled exists only from API 21, so older devices skip the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                gv_photos.setNestedScrollingEnabled(false);
            }

            // The keys are read exactly as written here, including the capital U in the mandatory
            // key, so they must match the keys used when the settings were stored.
            SharedPreferences preferences = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
            isUpload_image_forms = preferences.getBoolean("upload_image_forms", false);
            isUpload_image_mandatory = preferences.getBoolean("Upload_image_mandatory", false);

            String upload_text_note = preferences.getString("upload_text_note", "");

            // Registration makes the booking activity pass its next/prev clicks to onNextClick and
            // onPrevClick below; when another activity is current, no listener is set.
            if(MainApplication.sLastActivity instanceof MakeBookingActivity) {
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnNextClickListener(this);
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnPrevClickListener(this);
            }

            rl_upload_photos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Devices without a camera get a message instead of a permission request.
                    if (MainApplication.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        requestForCameraPermission();
                    } else {
                        MsgWrapper.MsgDeviceNotSupportCamera();
                    }
                }
            });

            // An empty or missing note hides the text view instead of leaving a blank gap.
            if (upload_text_note != null && !upload_text_note.isEmpty()) {
                tv_upload_text_note.setVisibility(View.VISIBLE);
                tv_upload_text_note.setText(upload_text_note);
            } else {
                tv_upload_text_note.setVisibility(View.GONE);
            }

            // Cleared first so that repeated calls through refresh do not add the same temp paths
            // twice.
            imgListForDisplay.clear();
            for(NewBookingServices newBookingServices : Utils.newBookingServicesList) {
                // saveData appends a photo's path here after a successful upload, so every entry
                // rebuilt from these paths is marked uploaded and will not be sent again.
                ArrayList<String> tempImagesPath = newBookingServices.getTempImagesPath();

                if(tempImagesPath != null && !tempImagesPath.isEmpty()) {
                    for(int i = 0; i < tempImagesPath.size();i++) {
                        ImagesNewBooking imagesNewBooking = new ImagesNewBooking();
                        imagesNewBooking.setImage_Path(tempImagesPath.get(i));
                        imagesNewBooking.setImage_uri(Uri.parse(new File(tempImagesPath.get(i)).toString()));
                        imagesNewBooking.setIs_upload(true);
                        imgListForDisplay.add(imagesNewBooking);
                    }
                }
            }

            // When nothing was rebuilt no new adapter is set; an earlier adapter still wraps the
            // now empty list.
            if (imgListForDisplay != null && !imgListForDisplay.isEmpty()) {
                mAdapter = new AddPhotoNewBookingGridViewAdapter(this, imgListForDisplay);
                gv_photos.setAdapter(mAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Handles three kinds of result: new photos from the camera or picker, a deletion from the
     * detail screen, or new service, tag and comment details for one photo from the detail screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // A camera or picker result is recognised by the fromMultiselect extra or by result
            // code 999; it brings a single path in file_path_arg or a list of paths in images.
            if (data != null && (data.getBooleanExtra("fromMultiselect", false) || resultCode == 999)) {
                String path = data.getStringExtra("file_path_arg");

                ImagesNewBooking imagesNewBooking;

                if (path != null && path.length() > 0) {
                    imagesNewBooking = new ImagesNewBooking();
                    imagesNewBooking.setImage_Path(path);
                    imagesNewBooking.setImage_uri(Uri.parse((path)));

                    // A new photo copies the service, tag, comment and names of the first entry in
                    // imgList when that entry has a non-empty tag id; for example, if the first
                    // photo has tag 5 and service 12, the new one starts with tag 5 and service
                    // 12.
                    if (imgList != null && !imgList.isEmpty()) {
                        ImagesNewBooking lastImg = imgList.get(0);
                        if (lastImg.getTag_id() != null && !lastImg.getTag_id().equalsIgnoreCase("")) {
                            imagesNewBooking.setService_id(lastImg.getService_id());
                            imagesNewBooking.setTag_id(lastImg.getTag_id());
                            imagesNewBooking.setComment(lastImg.getComment());
                            imagesNewBooking.setServices_name(lastImg.getServices_name());
                            imagesNewBooking.setType_name(lastImg.getType_name());
                        }
                    }

                    if (imgList == null) {
                        imgList = new ArrayList<>();
                    }
                    // The same object goes into both lists, so later edits to it show in the grid
                    // without copying.
                    imgList.add(imagesNewBooking);

                    imgListForDisplay.add(imagesNewBooking);
                } else {
                    ArrayList<String> updateUriList = data.getStringArrayListExtra("images");
                    if (updateUriList != null && updateUriList.size() > 0) {
                        for (int i = 0; i < updateUriList.size(); i++) {
                            // Each path in the list gets the same treatment as the single-path
                            // case above, including copying details from the first entry of
                            // imgList.
                            imagesNewBooking = new ImagesNewBooking();
                            String filePath = updateUriList.get(i);

                            imagesNewBooking.setImage_Path(filePath);
                            imagesNewBooking.setImage_uri(Uri.parse(new File(filePath).toString()));

                            if (imgList != null && !imgList.isEmpty()) {
                                ImagesNewBooking lastImg = imgList.get(0);
                                if (lastImg.getTag_id() != null && !lastImg.getTag_id().equalsIgnoreCase("")) {
                                    imagesNewBooking.setService_id(lastImg.getService_id());
                                    imagesNewBooking.setTag_id(lastImg.getTag_id());
                                    imagesNewBooking.setComment(lastImg.getComment());
                                    imagesNewBooking.setServices_name(lastImg.getServices_name());
                                    imagesNewBooking.setType_name(lastImg.getType_name());
                                }
                            }

                            if (imgList == null) {
                                imgList = new ArrayList<>();
                            }
                            imgList.add(imagesNewBooking);
                            imgListForDisplay.add(imagesNewBooking);
                        }
                    }
                }

                // A new adapter is built instead of notifying, because none exists yet when the
                // grid started out empty.
                mAdapter = new AddPhotoNewBookingGridViewAdapter(this, imgListForDisplay);
                gv_photos.setAdapter(mAdapter);
            } else if (resultCode == REQUEST_INSTRUCTION) {
                // The detail screen reports either a deletion, identified by img_path, or the full
                // set of new details for one photo, identified by image_path.
                boolean is_deleted = data.getBooleanExtra("is_deleted", false);
                String img_path = data.getStringExtra("img_path");

                if (is_deleted) {

                    deleteImages(img_path);

                    // The adapter already wraps imgListForDisplay, so notifying it is enough to
                    // drop the removed thumbnail.
                    mAdapter.notifyDataSetChanged();
                } else {
                    String service_id = data.getStringExtra("service_id");
                    String tag_id = data.getStringExtra("tag_id");
                    String comment = data.getStringExtra("comment");
                    String img_uri = data.getStringExtra("image_uri");
                    String image_path = data.getStringExtra("image_path");

                    String img_type_name = data.getStringExtra("img_type_name");
                    String img_service_name = data.getStringExtra("img_service_name");

                    ImagesNewBooking imagesNewBooking = new ImagesNewBooking();
                    imagesNewBooking.setService_id(service_id);
                    imagesNewBooking.setTag_id(tag_id);
                    imagesNewBooking.setComment(comment);
                    imagesNewBooking.setImage_uri(Uri.parse((img_uri)));
                    imagesNewBooking.setImage_Path(image_path);
                    imagesNewBooking.setServices_name(img_service_name);
                    imagesNewBooking.setType_name(img_type_name);

                    // The replacement entry takes the place of the entry with the same path in
                    // both lists.
                    setSelectImageOnList(imagesNewBooking);

                    // Apply the chosen details to images that have none yet
                    for (int i = 0; i < imgList.size(); i++) {
                        ImagesNewBooking imgModel = imgList.get(i);
                        // Java binds && before ||, so an entry qualifies when its tag id is null,
                        // or when its tag id is empty and it is not marked uploaded.
                        if (imgModel.getTag_id() == null || imgModel.getTag_id().equalsIgnoreCase("") && !imgModel.is_upload()) {
                            imgModel.setService_id(service_id);
                            imgModel.setTag_id(tag_id);
                            imgModel.setComment(comment);
                            imgModel.setServices_name(img_service_name);
                            imgModel.setType_name(img_type_name);
                            imgList.set(i, imgModel);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
            // Passed on to the superclass after this fragment has handled the result.
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Removes at most one entry from each list, the first whose path matches ignoring case; with
     * two entries of the same path, one stays in each list.
     */
    private void deleteImages(String img_path) {
        for (int i = 0; i < imgList.size(); i++) {
            if (imgList.get(i).getImage_Path().equalsIgnoreCase(img_path)) {
                imgList.remove(i);
                break;
            }
        }

        for (int j = 0; j < imgListForDisplay.size(); j++) {
            if (imgListForDisplay.get(j).getImage_Path().equalsIgnoreCase(img_path)) {
                imgListForDisplay.remove(j);
                break;
            }
        }
    }

    /**
     * Replaces the first entry with a matching path, ignoring case, in each list with the given
     * object, so both lists share it afterwards; a path found in neither list changes nothing.
     */
    private void setSelectImageOnList(ImagesNewBooking item) {
        if (imgList != null && !imgList.isEmpty()) {
            for (int i = 0; i < imgList.size(); i++) {
                if (item.getImage_Path().equalsIgnoreCase(imgList.get(i).getImage_Path())) {
                    imgList.set(i, item);
                    break;
                }
            }
        }

        if (imgListForDisplay != null && !imgListForDisplay.isEmpty()) {
            for (int j = 0; j < imgListForDisplay.size(); j++) {
                if (item.getImage_Path().equalsIgnoreCase(imgListForDisplay.get(j).getImage_Path())) {
                    imgListForDisplay.set(j, item);
                    break;
                }
            }
        }
    }

    /**
     * On API 23 and later camera and storage access is granted at run time, so the camera opens
     * only once all three permissions are held; otherwise the request is made and the answer
     * arrives in onRequestPermissionsResult.
     */
    public void requestForCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] cameraAndStoragePermissionArray = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (!CheckAndRequestPermission.hasPermissions(MainApplication.sLastActivity, cameraAndStoragePermissionArray)) {
                CheckAndRequestPermission.requestCameraAndStoragePermissionFromFragment(this);
            } else {
                launch();
            }
        } else {
            launch();
        }
    }

    /**
     * Opens the Annca camera only when the device is connected and camera permission is granted;
     * the number of photos already in imgList is passed as the selected image size, for example 3
     * when three photos were added, and the result comes back through onActivityResult.
     */
    private void launch() {
        try {
            if (MainApplication.isConnected) {
                AnncaConfiguration.Builder builder = new AnncaConfiguration.Builder(this, 368);
                builder.setMediaAction(101);
                builder.setMediaResultBehaviour(1);
                int imageSize = imgList.size();
                builder.setSelectedImageSize(imageSize);
                if (ActivityCompat.checkSelfPermission(MainApplication.sLastActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    new Annca(builder.build(), false, false).launchCamera();
                }
            } else {
                MsgWrapper.MsgNoInternetConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Request code 8 is handled here: one granted result opens the camera; otherwise, if the user
     * chose never to be asked again, a dialog points to the app settings. Other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 8: {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launch();
                } else {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, getActivity())) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(getActivity(), MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_camera_and_storage_access_click_on_setting));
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
     * Posted through runOnUiThread because the upload path calls these from worker threads;
     * nothing happens when no activity is recorded.
     */
    private void showProgress() {
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (pb_upload_photo != null) {
                                pb_upload_photo.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissProgress() {
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (pb_upload_photo != null) {
                                pb_upload_photo.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when there is no connection; isUploading stays false, so the user can try
     * again. Otherwise it uploads every pending entry and navigates once all have reported back,
     * or at once when no entry is pending or the list is empty.
     */
    public void saveData(MakeBookingActivity activity, boolean isNext_Click) {
        if (MainApplication.isConnected) {
            try {
                isUploading = true;
                showProgress();
                if (imgList != null && !imgList.isEmpty()) {
                    // pendingUploads is counted before any upload starts, so the target stays
                    // fixed while callbacks mark entries uploaded; with four entries, one already
                    // uploaded, navigation waits for three reports.
                    count_uploaded = 0;
                    uploadFailed = false;
                    final int pendingUploads = countPendingUploads();
                    for (int i = 0; i < imgList.size(); i++) {
                        int index;

                        if (!imgList.get(i).is_upload()) {
                            index = i;

                            // The compressed file replaces the entry's path, so later path matches
                            // in deleteImages and setSelectImageOnList use the compressed path.
                            String compressedImagePath = CustomerUtils.compressImage(this.imgList.get(index).getImage_Path(), MainApplication.getContext());
                            this.imgList.get(index).setImage_Path(compressedImagePath);

                            ArrayList<String> fileNames = new ArrayList<>();
                            fileNames.add(imgList.get(index).getImage_Path());
                            ImagesNewBooking image = imgList.get(index);
                            // The upload callback runs later, so it reads the image through the
                            // captured reference "image" rather than the list.
                            RequestWrapper.uploadInputStream(MainApplication.getContext(), fileNames, "jpg", Constants.IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
                                @Override
                                public void onSuccess(ArrayList<String> file_paths) {
                                    new Thread(new Runnable() {
                                        public void run() {
                                            try {
                                                // A service id that does not parse as an integer
                                                // throws here and is counted as a failed upload in
                                                // the catch block.
                                                GetUploadedImageResponse response = RequestWrapper.newBookingUploadPhoto(Integer.parseInt(image.getService_id()), file_paths, image.getTag_id());
                                                synchronized (CustomerInstructionsFragment.this) {
                                                for (NewBookingServices item : Utils.newBookingServicesList) {
                                                    // Each booking service whose id matches the response
                                                    // gets the server file list and the local path;
                                                    // setData later rebuilds uploaded photos from that
                                                    // path.
                                                    if (response != null && response.getService_id() == item.getServiceID()) {
                                                        item.setServerImagesPath(response.getFiles());
                                                        item.getTempImagesPath().add(image.getImage_Path());
                                                    }
                                                }
                                                image.setIs_upload(true);
                                                }
                                                // The counter is reset at the start of each save.
                                                // Navigation continues only when every upload of
                                                // this save has finished. Progress stays visible
                                                // until then.
                                                onUploadFinished(activity, isNext_Click, pendingUploads, true);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                // Counted as a failure only when the entry is not
                                                // yet marked uploaded, so an exception after the
                                                // entry was marked does not report the same upload
                                                // twice.
                                                if (!image.is_upload()) {
                                                    onUploadFinished(activity, isNext_Click, pendingUploads, false);
                                                }
                                            }
                                        }
                                    }).start();
                                }

                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onFailed() {
                                    onUploadFinished(activity, isNext_Click, pendingUploads, false);
                                }
                            });
                        } else {
                            // When no entry needs uploading, the last list entry triggers
                            // navigation straight away.
                            if(i == imgList.size() - 1 && pendingUploads == 0) {
                                isUploading = false;
                                dismissProgress();
                                if(isNext_Click) {
                                    activity.onNextClick(true);
                                }else {
                                    activity.onPrevClick(true);
                                }
                            }
                        }
                    }
                } else {
                    // With no photos in imgList there is nothing to upload, so the step moves on
                    // at once.
                    isUploading = false;
                    dismissProgress();

                    if(isNext_Click) {
                        activity.onNextClick(true);
                    }else {
                        activity.onPrevClick(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Counts entries whose is_upload flag is false; 0 means saveData will navigate when it reaches
     * the last entry.
     */
    private int countPendingUploads() {
        int pending = 0;
        for (ImagesNewBooking img : imgList) {
            if (!img.is_upload()) {
                pending++;
            }
        }
        return pending;
    }

    /**
     * Under the lock it counts one finished upload, records a failure, and reads both results; the
     * UI work runs outside the lock. When the count equals pendingUploads the progress bar is
     * hidden; after any failure the user stays on this step and can save again, which resets the
     * counters. With three pending uploads where one failed, the third report ends the save
     * without navigating.
     */
    private void onUploadFinished(MakeBookingActivity activity, boolean isNext_Click, int pendingUploads, boolean uploaded) {
        boolean allFinished;
        boolean failed;
        synchronized (this) {
            count_uploaded++;
            if (!uploaded) {
                uploadFailed = true;
            }
            allFinished = count_uploaded == pendingUploads;
            failed = uploadFailed;
        }
        if (allFinished) {
            isUploading = false;
            dismissProgress();
            if (failed) {
                return;
            }
            if(isNext_Click) {
                activity.onNextClick(true);
            }else {
                activity.onPrevClick(true);
            }
        }
    }

    /**
     * Returns true for an empty list, or when every entry has a non-empty tag id and service id;
     * one incomplete entry among many makes it false.
     */
    private boolean checkDetails(ArrayList<ImagesNewBooking> imgList) {
        boolean isDone;
        if (imgList.size() > 0) {
            isDone = true;
            for (int i = 0; i < imgList.size(); i++) {
                if (imgList.get(i).getTag_id() == null || imgList.get(i).getTag_id().length() <= 0 || imgList.get(i).getService_id() == null || imgList.get(i).getService_id().length() <= 0) {
                    isDone = false;
                }
            }
        } else {
            isDone = true;
        }
        return isDone;
    }

    /**
     * True only for an empty list.
     */
    private boolean isImageEmpty(ArrayList<ImagesNewBooking> imgList) {
        boolean isDone = false;
        if (imgList.size() > 0) {
            isDone = false;
        } else {
            isDone = true;
        }
        return isDone;
    }

    /**
     * When photos are mandatory, an empty grid blocks Next with a message; otherwise an empty grid
     * moves on at once. A non-empty grid requires complete details on imgList, then no upload in
     * progress, before saveData runs with Next as the direction.
     */
    @Override
    public void onNextClick(MakeBookingActivity activity) {
        if(isUpload_image_forms && isUpload_image_mandatory) {
            if(isImageEmpty(imgListForDisplay)) {
                Snackbar.make(gv_photos, MainApplication.sLastActivity.getString(R.string.photo_add_mandatory), Snackbar.LENGTH_LONG).show();
            }else {
                if(checkDetails(imgList)) {
                    if(isUploading) {
                        Snackbar.make(gv_photos, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();
                    }else {
                        saveData(activity, true);
                    }
                } else {
                    Snackbar.make(gv_photos, MainApplication.sLastActivity.getString(R.string.photo_add_details_dialog), Snackbar.LENGTH_LONG).show();
                }
            }
        }else {
            if(isImageEmpty(imgListForDisplay)) {
                activity.onNextClick(true);
            }else {
                if(checkDetails(imgList)) {
                    if(isUploading) {
                        Snackbar.make(gv_photos, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();
                    }else {
                        saveData(activity, true);
                    }
                } else {
                    Snackbar.make(gv_photos, MainApplication.sLastActivity.getString(R.string.photo_add_details_dialog), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    public void getImages(Booking booking) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
            }
        });
        thread.start();
    }

    /**
     * Replaces both lists with the booking's images from the server when the response is
     * authorised and has at least one image; entries whose thumbnail path equals "0" are skipped.
     * Each kept image is marked uploaded so saveData does not send it again, and the same object
     * goes into both lists.
     */
    public void setImage(GetBookingImagesResponse response) {
        try {
            if (response != null) {
                if (response.getAuthrezed()) {
                    if (response.getResult() != null) {
                        List<Image> imagesList = response.getResult();
                        if (imagesList != null && !imagesList.isEmpty()) {
                            imgList.clear();
                            imgListForDisplay.clear();
                            for (int i = 0; i < imagesList.size(); i++) {
                                Image img = imagesList.get(i);
                                img.setBooking(Utils.booking);

                                if (!img.getThumbnailPath().equals(
                                        "0")) {
                                    ImagesNewBooking images = new ImagesNewBooking();
                                    images.setComment(img.getImageComment());
                                    images.setImage_Path(img.getImagePath());
                                    images.setIs_upload(true);
                                    // Service and tag ids are stored as strings because
                                    // checkDetails and the upload code read them as strings.
                                    images.setService_id(String.valueOf(img.getService()));
                                    images.setTag_id(String.valueOf(img.getTag()));
                                    imgList.add(images);
                                    imgListForDisplay.add(images);
                                }
                            }

                            if (imgList != null && !imgList.isEmpty()) {
                                // The adapter here shows imgListForDisplay, which mirrors imgList.
                                mAdapter = new AddPhotoNewBookingGridViewAdapter(this, imgListForDisplay);
                                gv_photos.setAdapter(mAdapter);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Re-runs setData, for example after the booking services change, rebuilding the display list
     * from their temp paths.
     */
    public void refresh() {
        try {
            setData();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Same checks as Next without the mandatory-photo rule: an empty grid goes back at once;
     * otherwise complete details and no running upload are needed before saveData runs with Prev
     * as the direction.
     */
    @Override
    public void onPrevClick(MakeBookingActivity activity) {
        if(isImageEmpty(imgListForDisplay)) {
            activity.onPrevClick(true);
        }else {
            if(checkDetails(imgList)) {
                if(isUploading) {
                    Snackbar.make(gv_photos, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();
                }else {
                    saveData(activity, false);
                }
            } else {
                Snackbar.make(gv_photos, MainApplication.sLastActivity.getString(R.string.photo_add_details_dialog), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The no-argument variants of the listener interfaces always return true here.
     */
    @Override
    public boolean onNextClick() {
        return true;
    }

    @Override
    public boolean onPrevClick() {
        return true;
    }
}
