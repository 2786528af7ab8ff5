/*
 * Runs the photo and instructions step of a booking flow. The customer adds photos through a
 * camera screen and sets service and tag details for each on a detail screen; both results come
 * back through onActivityResult. When the user moves next or back, each image not yet uploaded is
 * compressed, uploaded and linked to its service on background threads. Once every upload in that
 * pass has finished with none failing, the notes, parking choice and uploaded image ids are
 * posted, and the activity is told to move. imgList holds the photos picked here, while
 * imgListForDisplay also holds images restored from the shared service list and feeds the grid.
 * count_uploaded and uploadFailed are guarded by this fragment's lock, and isUploading and
 * isSaving stop a second save from overlapping a running one.
 */
package au.jallemex.customer.fragment;

import android.Manifest;
import android.app.Activity;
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

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.annca.Annca;
import au.jallemex.app.annca.internal.configuration.AnncaConfiguration;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.newbooking.GetUploadedImageResponse;
import au.jallemex.app.api.respone.newbooking.NewBookingResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.interfaces.OnUploadCallBack;
import au.jallemex.app.view.WrapGridView;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.adapter.AddPhotoNewBookingGridViewAdapter;
import au.jallemex.customer.db.ImagesNewBooking;
import au.jallemex.customer.interfaces.IOnNextClickListener;
import au.jallemex.customer.interfaces.IOnPrevClickListener;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.io.File;
import java.util.ArrayList;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerInstructionsFragment extends Fragment implements IOnNextClickListener, IOnPrevClickListener {

    /**
     * Photos picked while this fragment is in use. These are the only images uploaded, counted as
     * pending and checked for details; images restored in setData never enter this list.
     */
    public ArrayList<ImagesNewBooking> imgList = new ArrayList<>();
    /**
     * Everything the grid shows: restored images, which are marked uploaded, plus each newly
     * picked image. Picked images are the same objects as in imgList, so changing a field on one
     * shows in both.
     */
    public ArrayList<ImagesNewBooking> imgListForDisplay = new ArrayList<>();
    public boolean isDeleted = false;
    public AddPhotoNewBookingGridViewAdapter mAdapter;
    public ProgressBar pb_upload_photo;
    /**
     * True while an upload pass runs. onNextClick and onPrevClick show a wait message instead of
     * starting another pass; onUploadFinished or the direct-save threads clear it.
     */
    public boolean isUploading = false;
    /**
     * Set around the blocking booking-save request, so a second call during it shows a wait
     * message instead of posting twice.
     */
    public boolean isSaving = false;
    /**
     * Request code for the image-detail screen; onActivityResult treats a result with this code as
     * a delete or as edited details.
     */
    final int REQUEST_INSTRUCTION = 123;
    RelativeLayout rl_upload_photos;
    WrapGridView gv_photos;
    ViewGroup ll_progress;
    int gateway_payment_id;
    boolean view_payment_form;
    private View view;
    private TextView tv_upload_text_note;
    /**
     * Number of uploads in the current pass that have finished, whether they succeeded or failed.
     * saveData resets it, and onUploadFinished compares it with the pending count taken at the
     * start of the pass.
     */
    int count_uploaded = 0;
    /**
     * Stays set for the rest of a pass once any upload fails, so the instruction save is skipped
     * even if the other uploads succeed.
     */
    private boolean uploadFailed = false;

    public CustomerInstructionsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.customer_activity_instructions, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setData reads its views from the layout that onCreateView inflated and stored, so it can
        // only run once inflation is done.
        setData();
    }

    /**
     * Binds the views, reads the CUSTOMER_SETTING preferences, registers this fragment for the
     * activity's next and previous buttons, and rebuilds the display list from the temp image
     * paths held on each booking service. refresh calls it again, which is why the display list is
     * cleared first; imgList is left as it is. Any exception is printed and reported, and the
     * remaining steps of the method are skipped.
     */
    private void setData() {
        try {
            pb_upload_photo = view.findViewById(R.id.pb_upload_photo);
            rl_upload_photos = view.findViewById(R.id.rl_upload_photos);
            gv_photos = view.findViewById(R.id.gv_photos);
            ll_progress = view.findViewById(R.id.ll_progress);
            tv_upload_text_note = view.findViewById(R.id.tv_upload_text_note);
            // setNestedScrollingEnabled exists on View only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                gv_photos.setNestedScrollingEnabled(false);
            }
            SharedPreferences sharedPreferences = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Activity.MODE_PRIVATE);
            gateway_payment_id = sharedPreferences.getInt("gateway_payment_id", 0);
            view_payment_form = sharedPreferences.getBoolean("view_payment_form", false);
            String uploadTextNote = sharedPreferences.getString("upload_text_note", "");
            // This registration is how the activity's next and previous buttons reach onNextClick
            // and onPrevClick below. It happens only when the last activity is a
            // MakeBookingActivity.
            if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnNextClickListener(this);
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnPrevClickListener(this);
            }

            rl_upload_photos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A device with no camera feature gets a message and never reaches the
                    // permission request.
                    if (MainApplication.getContext().getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_CAMERA)) {
                        requestForCameraPermission();
                    } else {
                        MsgWrapper.MsgDeviceNotSupportCamera();
                    }
                }
            });

            if (uploadTextNote != null && !uploadTextNote.isEmpty()) {
                tv_upload_text_note.setVisibility(View.VISIBLE);
                tv_upload_text_note.setText(uploadTextNote);
            } else {
                tv_upload_text_note.setVisibility(View.GONE);
            }

            // Without this clear, each refresh would add the restored images to the grid again.
            imgListForDisplay.clear();
            for (NewBookingServices newBookingServices : CustomerUtils.newBookingServicesList) {
                ArrayList<String> tempImagesPath = newBookingServices.getTempImagesPath();
                if (tempImagesPath != null && !tempImagesPath.isEmpty()) {
                    for (int j = 0; j < tempImagesPath.size(); j++) {
                        ImagesNewBooking imagesNewBooking = new ImagesNewBooking();
                        imagesNewBooking.setImage_Path(tempImagesPath.get(j));
                        // The Uri is built from the plain file path string rather than from a file
                        // Uri.
                        imagesNewBooking.setImage_uri(Uri.parse(new File(tempImagesPath.get(j)).toString()));
                        // These images were uploaded in an earlier pass, so they are marked
                        // uploaded. They go only to the display list, so saveData and
                        // countPendingUploads never see them.
                        imagesNewBooking.setIs_upload(true);
                        imgListForDisplay.add(imagesNewBooking);
                    }
                }
            }

            // With nothing to show, the grid keeps whatever adapter it had, and mAdapter is not
            // replaced.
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
     * Handles two results. One comes from the camera screen opened by launch, with a single path
     * or a list of paths; the new images are added to both lists and the grid gets a new adapter.
     * The other comes from the image-detail screen and either deletes one image or applies edited
     * details. Exceptions are printed and reported instead of being thrown.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            // 368 is the request code that launch gives the camera builder. A non-empty
            // file_path_arg means one capture; otherwise the "images" list extra is read.
            if (requestCode == 368 && data != null) {
                String file_path_arg = data.getStringExtra("file_path_arg");

                if (file_path_arg != null && file_path_arg.length() > 0) {
                    ImagesNewBooking imagesNewBooking = new ImagesNewBooking();
                    imagesNewBooking.setImage_Path(file_path_arg);
                    imagesNewBooking.setImage_uri(Uri.parse(file_path_arg));
                    // A new image takes its service, tag, comment and names from the first entry
                    // of imgList when that entry has a non-empty tag id. For example, if the first
                    // photo has tag "5" and service "12", a new capture gets "5" and "12" too,
                    // while an untagged first photo gives nothing.
                    if (imgList != null && !imgList.isEmpty()) {
                        ImagesNewBooking imgListData = imgList.get(0);
                        if (imgListData.getTag_id() != null && !imgListData.getTag_id().equalsIgnoreCase("")) {
                            imagesNewBooking.setService_id(imgListData.getService_id());
                            imagesNewBooking.setTag_id(imgListData.getTag_id());
                            imagesNewBooking.setComment(imgListData.getComment());
                            imagesNewBooking.setServices_name(imgListData.getServices_name());
                            imagesNewBooking.setType_name(imgListData.getType_name());

                        }
                    }
                    if (imgList == null) {
                        imgList = new ArrayList<>();
                    }

                    // The same object goes into both lists, so later edits through either list
                    // show in the grid.
                    imgList.add(imagesNewBooking);
                    imgListForDisplay.add(imagesNewBooking);
                } else {

                    // Several images selected at once
                    ArrayList<String> parcelableArrayListExtra = data.getStringArrayListExtra("images");
                    // An empty or absent list adds nothing, but the adapter below is still
                    // rebuilt.
                    if (parcelableArrayListExtra != null && parcelableArrayListExtra.size() > 0) {
                        for (int i = 0; i < parcelableArrayListExtra.size(); i++) {
                            ImagesNewBooking imagesNewBooking = new ImagesNewBooking();
                            String path = parcelableArrayListExtra.get(i);
                            imagesNewBooking.setImage_Path(path);
                            imagesNewBooking.setImage_uri(Uri.parse(new File(path).toString()));
                            if (imgList != null && !imgList.isEmpty()) {
                                ImagesNewBooking imgListData = imgList.get(0);
                                if (imgListData.getTag_id() != null && !imgListData.getTag_id().equalsIgnoreCase("")) {
                                    imagesNewBooking.setService_id(imgListData.getService_id());
                                    imagesNewBooking.setTag_id(imgListData.getTag_id());
                                    imagesNewBooking.setComment(imgListData.getComment());
                                    imagesNewBooking.setServices_name(imgListData.getServices_name());
                                    imagesNewBooking.setType_name(imgListData.getType_name());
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

                // A new adapter is set after each camera result, whichever branch ran, so mAdapter
                // exists for the later notifyDataSetChanged calls.
                mAdapter = new AddPhotoNewBookingGridViewAdapter(this, imgListForDisplay);
                gv_photos.setAdapter(mAdapter);
            } else if (requestCode == REQUEST_INSTRUCTION) {
                boolean is_deleted = data.getBooleanExtra("is_deleted", false);
                String selected_file_path = data.getStringExtra("img_path");

                if (is_deleted) {
                    // Deletes the first entry with that path from each list, then redraws the
                    // grid.
                    deleteImages(selected_file_path);
                    mAdapter.notifyDataSetChanged();
                } else {
                    String service_id = data.getStringExtra("service_id");
                    String tag_id = data.getStringExtra("tag_id");
                    String comment = data.getStringExtra("comment");
                    String image_uri = data.getStringExtra("image_uri");
                    String image_path = data.getStringExtra("image_path");
                    String type_name = data.getStringExtra("img_type_name");
                    String service_name = data.getStringExtra("img_service_name");

                    ImagesNewBooking imagesNewBooking = new ImagesNewBooking();
                    imagesNewBooking.setService_id(service_id);
                    imagesNewBooking.setTag_id(tag_id);
                    imagesNewBooking.setComment(comment);
                    imagesNewBooking.setImage_uri(Uri.parse(image_uri));
                    imagesNewBooking.setImage_Path(image_path);
                    imagesNewBooking.setServices_name(service_name);
                    imagesNewBooking.setType_name(type_name);

                    // Puts a new object with the edited details in place of the entry with the
                    // same path in both lists.
                    setSelectImageOnList(imagesNewBooking);

                    // Then the same details go to other entries in imgList. Because && binds
                    // tighter than ||, an entry matches when its tag id is null, or when its tag
                    // id is empty and the image is not yet uploaded. For example, an entry with a
                    // null tag gets the details whatever its upload flag.
                    for (int i = 0; i < imgList.size(); i++) {
                        ImagesNewBooking imgListData = imgList.get(i);
                        if (imgListData.getTag_id() == null
                                || imgListData.getTag_id().equalsIgnoreCase("") && !imgListData.is_upload()) {
                            imgListData.setService_id(service_id);
                            imgListData.setTag_id(tag_id);
                            imgListData.setComment(comment);
                            imgListData.setServices_name(service_name);
                            imgListData.setType_name(type_name);
                            imgList.set(i, imgListData);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
            // The superclass is called for every request code, after either branch has run.
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Removes only the first match in each list, comparing paths without regard to case. A path
     * that is not in a list leaves that list unchanged. Each entry's image path must be non-null,
     * since equalsIgnoreCase is called on it.
     */
    private void deleteImages(String selectedImagePath) {
        for (int i = 0; i < imgList.size(); i++) {
            if (imgList.get(i).getImage_Path().equalsIgnoreCase(selectedImagePath)) {
                imgList.remove(i);
                break;
            }
        }
        for (int i = 0; i < imgListForDisplay.size(); i++) {
            if (imgListForDisplay.get(i).getImage_Path().equalsIgnoreCase(selectedImagePath)) {
                imgListForDisplay.remove(i);
                break;
            }
        }
    }

    /**
     * In each list, replaces the first entry whose path matches the new object's path, ignoring
     * case. If no entry matches, nothing is added.
     */
    private void setSelectImageOnList(ImagesNewBooking imagesNewBooking) {
        if (imgList != null && !imgList.isEmpty()) {
            for (int i = 0; i < imgList.size(); i++) {

                if (imagesNewBooking.getImage_Path().equalsIgnoreCase(imgList.get(i).getImage_Path())) {

                    imgList.set(i, imagesNewBooking);
                    break;
                }

            }
        }
        if (imgListForDisplay != null && !imgListForDisplay.isEmpty()) {
            for (int i = 0; i < imgListForDisplay.size(); i++) {
                if (imagesNewBooking.getImage_Path().equalsIgnoreCase(imgListForDisplay.get(i).getImage_Path())) {
                    imgListForDisplay.set(i, imagesNewBooking);
                    break;
                }
            }
        }
    }

    public void requestForCameraPermission() {
        // Runtime permissions exist from API 23. When camera or storage access is missing, the
        // request is raised from this fragment so its result reaches onRequestPermissionsResult
        // here; otherwise, and on older versions, the camera opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

            if (!CheckAndRequestPermission.hasPermissions(MainApplication.sLastActivity, permissions)) {
                CheckAndRequestPermission.requestCameraAndStoragePermissionFromFragment(this);
            } else {
                launch();
            }
        } else {
            launch();
        }
    }

    /**
     * Opens the camera screen only when the app is online and camera permission is granted.
     * Request code 368 sends the result back to onActivityResult, and the current imgList size is
     * passed as the number of images already selected. Without camera permission the method
     * returns with no message.
     */
    private void launch() {
        try {
            if (MainApplication.isConnected) {
                AnncaConfiguration.Builder anncaBuilder = new AnncaConfiguration.Builder(this, 368);
                anncaBuilder.setMediaAction(101);
                anncaBuilder.setMediaResultBehaviour(1);
                anncaBuilder.setSelectedImageSize(imgList.size());

                if (ActivityCompat.checkSelfPermission(MainApplication.sLastActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    Annca annca = new Annca(anncaBuilder.build(), false, false);
                    annca.launchCamera();
                }

            } else {
                MsgWrapper.MsgNoInternetConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only request code 8 is handled here; any other code goes to the superclass.
            case 8:
                // Counts as granted only when exactly one result came back and it is a grant. For
                // example, three results all granted still count as not granted.
                boolean granted = grantResults.length == 1 && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    // Granted. Launch camera
                    launch();
                } else {
                    // A refusal only leads to the settings dialog when the user chose not to be
                    // asked again; otherwise nothing is shown.
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, getActivity())) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(getActivity(), MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_camera_and_storage_access_click_on_setting));
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    // Show  progress bar
    private void showProgress() {
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (pb_upload_photo != null)
                                pb_upload_photo.setVisibility(View.VISIBLE);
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

    // Dismiss progress bar
    private void dismissProgress() {
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (pb_upload_photo != null)
                                pb_upload_photo.setVisibility(View.GONE);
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

    // Upload the pending images, then save the instruction data
    public void saveData(final MakeBookingActivity activity, final boolean isNext) {
        if (MainApplication.isConnected) {
            final JSONArray jsonArray = new JSONArray();
            try {
                isUploading = true;
                showProgress();
                if (imgList != null && !imgList.isEmpty()) {
                    count_uploaded = 0;
                    uploadFailed = false;
                    // Counted before the loop, so the total stays fixed even while callbacks mark
                    // images uploaded during the loop.
                    final int pendingUploads = countPendingUploads();
                    for (int i = 0; i < imgList.size(); i++) {
                        if (!imgList.get(i).is_upload()) {
                            // Compression runs on the calling thread before each upload. The
                            // stored path is replaced with the compressed file, so the upload and
                            // the service's temp paths both use the compressed file.
                            String compress_image = CustomerUtils.compressImage(imgList.get(i).getImage_Path(), MainApplication.getContext());
                            imgList.get(i).setImage_Path(compress_image);
                            ArrayList<String> images = new ArrayList<>();
                            images.add(imgList.get(i).getImage_Path());
                            // The index is captured for the callbacks, so imgList must keep the
                            // same order until they run.
                            final int position = i;
                            RequestWrapper.uploadInputStream(MainApplication.getContext(), images, "jpg", Constants.IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
                                @Override
                                public void onSuccess(final ArrayList<String> file_paths) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // This runs on a new thread because the upload-photo
                                                // request is made synchronously here. The service id
                                                // is parsed as an int, so a null or non-numeric id
                                                // throws, and the catch below counts the upload as
                                                // failed.
                                                GetUploadedImageResponse getUploadedImageResponse = RequestWrapper.newBookingUploadPhoto(Integer.parseInt(imgList.get(position).getService_id()), file_paths, imgList.get(position).getTag_id());
                                                synchronized (CustomerInstructionsFragment.this) {
                                                for (NewBookingServices newBookingServices : CustomerUtils.newBookingServicesList) {
                                                    // Only the booking service whose id matches the
                                                    // response is updated. Its server image list is
                                                    // replaced by the returned files, the local path is
                                                    // added to its temp paths so setData later shows it
                                                    // as uploaded, and the first returned file id is
                                                    // added. For example, service 12 returning files
                                                    // ["a"] adds {"image_id":"a","service_id":"12"}.
                                                    if (getUploadedImageResponse != null && getUploadedImageResponse.getService_id() == newBookingServices.getServiceID()) {
                                                        newBookingServices.setServerImagesPath(getUploadedImageResponse.getFiles());
                                                        newBookingServices.getTempImagesPath().add(imgList.get(position).getImage_Path());
                                                        JSONObject jsonObject = new JSONObject();
                                                        jsonObject.put("image_id", getUploadedImageResponse.getFiles().get(0));
                                                        jsonObject.put("service_id", "" + newBookingServices.getServiceID());
                                                        jsonArray.put(jsonObject);
                                                    }
                                                }
                                                // The image is marked uploaded even when the
                                                // response is null or matches no service, so it is
                                                // not sent again in a later pass.
                                                imgList.get(position).setIs_upload(true);
                                                }
                                                // The counter is reset at the start of each save.
                                                // The instruction save runs once every upload of
                                                // this save has finished.
                                                onUploadFinished(activity, jsonArray, isNext, pendingUploads, true);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                // Counted as failed only if the image was not
                                                // already marked uploaded, so an exception after
                                                // that mark does not add a second finish for the
                                                // same upload.
                                                if (!imgList.get(position).is_upload()) {
                                                    onUploadFinished(activity, jsonArray, isNext, pendingUploads, false);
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
                                    // A failed upload still counts as finished, so the pass can
                                    // end, and it stops the instruction save.
                                    onUploadFinished(activity, jsonArray, isNext, pendingUploads, false);
                                }
                            });
                        } else {
                            // When nothing was pending, an already-uploaded image at the last index
                            // starts the save directly, for example a refresh after all images were
                            // uploaded.
                            if (i == imgList.size() - 1 && pendingUploads == 0) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        saveInstructionDataToServer(activity, jsonArray, isNext);
                                        isUploading = false;
                                        dismissProgress();
                                    }
                                }).start();
                            }
                        }
                    }
                } else {
                    // No picked images means no uploads, so the save runs at once with an empty
                    // array. It runs on a new thread because the save request blocks.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            saveInstructionDataToServer(activity, jsonArray, isNext);
                            isUploading = false;
                            dismissProgress();
                        }
                    }).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Counts the images in imgList whose upload flag is false; 0 for an empty list.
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
     * Called once for each finished upload, from callback threads. The counter and the failure
     * flag are changed under the lock, while the save and cleanup run outside it on the thread of
     * the last upload to finish. For example, with 3 pending, the first two calls do nothing and
     * the third triggers. If any of the three failed, no save is made, but the flags and the
     * progress bar are still cleared so the user can try again.
     */
    private void onUploadFinished(MakeBookingActivity activity, JSONArray jsonArray, boolean isNext, int pendingUploads, boolean uploaded) {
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
            if (!failed) {
                saveInstructionDataToServer(activity, jsonArray, isNext);
            }
            isUploading = false;
            dismissProgress();
        }
    }

    /**
     * Check details on list of images or add some images
     * @param imgList Array list of images
     * @return Return true if details available
     */
    private boolean checkDetails(ArrayList<ImagesNewBooking> imgList) {
        boolean isValid = true;
        if (imgList.size() > 0) {
            for (int i = 0; i < imgList.size(); i++) {
                if (imgList.get(i).getTag_id() == null || imgList.get(i).getTag_id().length() <= 0 || imgList.get(i).getService_id() == null || imgList.get(i).getService_id().length() <= 0) {
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    /***
     * Check images list are empty or not
     * @param listForDisplay
     * @return
     */
    private boolean isImageEmpty(ArrayList<ImagesNewBooking> listForDisplay) {
        // True when the list has no images.
        return listForDisplay.size() > 0 ? false : true;
    }

    @Override
    public boolean onNextClick() {
        return true;
    }

    @Override
    public void onNextClick(final MakeBookingActivity activity) {
        SharedPreferences sharedPreferences = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Activity.MODE_PRIVATE);
        boolean upload_image_forms = sharedPreferences.getBoolean("upload_image_forms", false);
        boolean upload_image_mandatory = sharedPreferences.getBoolean("Upload_image_mandatory", false);
        // Check for image must be add?
        if (upload_image_forms && upload_image_mandatory && isImageEmpty(imgListForDisplay)) {
            Snackbar.make(gv_photos, MainApplication.sLastActivity.getString(R.string.photo_add_mandatory), Snackbar.LENGTH_LONG).show();
            // No images no details save data
        } else if (isImageEmpty(imgListForDisplay)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveInstructionDataToServer(activity, new JSONArray(), true);
                }
            }).start();
            // Check for image details
        } else if (checkDetails(imgList)) {
            // A save is refused while an upload pass is running. The flag is cleared once every
            // upload of the pass has finished or failed.
            if (isUploading) {
                Snackbar.make(gv_photos, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();
            } else {
                saveData(activity, true);
            }

        } else {
            Snackbar.make(gv_photos, MainApplication.sLastActivity.getString(R.string.photo_add_details_dialog), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Save instruction data to server
     * @param activity
     * @param jsonImages
     * @param isNext
     */
    private void saveInstructionDataToServer(final MakeBookingActivity activity, JSONArray jsonImages, final boolean isNext) {
        // For these isAddEdit values, nothing is posted and the step simply moves on.
        if (MakeBookingActivity.isAddEdit == 2 || MakeBookingActivity.isAddEdit == 3) {
            onNext(activity, isNext);
        } else {
            // isSaving is cleared right after the request returns, so a save can follow once this
            // one ends, even if the request failed.
            if (!isSaving) {
                showFullProgress();
                isSaving = true;
                String free_parking = CustomerUtils.newBooking.is_free_parking() ? "Yes" : "No";

                FormBody.Builder formBody = new FormBody.Builder();
                // booking_images is the JSON array text, for example
                // [{"image_id":"a","service_id":"12"}], or "[]" when no images were uploaded.
                formBody.add("opcode", "4")
                        .add("booking_id", "" + CustomerUtils.newBooking.getEstimate_id())
                        .add("free_parking", free_parking)
                        .add("notes", CustomerUtils.newBooking.getInstructions_note())
                        .add("booking_images", jsonImages.toString());

                // Blocks until the server answers, which is why every caller runs this method off
                // the main thread.
                NewBookingResponse newBookingResponse = RequestWrapper.saveBookingDataByCustomer(formBody);
                isSaving = false;

                // Success 1 moves on and 0 shows a server error. A null response or any other
                // value only hides the progress view, and the user stays on this step.
                if (newBookingResponse != null) {
                    switch (newBookingResponse.getSuccess()) {
                        case 0:
                            MsgWrapper.MsgWrongFromServer();
                            break;
                        case 1:
                            onNext(activity, isNext);
                            break;
                    }
                }
                dismissFullProgress();
            } else {
                Snackbar.make(view, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Call on next or prev according to list
     * @param activity
     * @param isNext
     */
    private void onNext(final MakeBookingActivity activity, final boolean isNext) {
        // Nothing happens with a null activity. The navigation call is posted to the UI thread
        // because this runs on background threads.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isNext) {
                        activity.onNextClick(true);
                    } else {
                        activity.onPrevClick(true);
                    }
                }
            });
        }
    }

    /**
     * Refresh data
     */
    public void refresh() {
        try {
            setData();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // Show progress bar
    private void showFullProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_progress != null)
                            ll_progress.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    // Dismiss progress bar
    private void dismissFullProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_progress != null) {
                            ll_progress.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public boolean onPrevClick() {
        return true;
    }

    @Override
    public void onPrevClick(final MakeBookingActivity activity) {
        if (isImageEmpty(imgListForDisplay)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveInstructionDataToServer(activity, new JSONArray(), false);
                }
            }).start();
        } else if (checkDetails(imgList)) {
            if (isUploading) {
                Snackbar.make(gv_photos, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();
            } else {
                saveData(activity, false);
            }

        } else {
            Snackbar.make(gv_photos, MainApplication.sLastActivity.getString(R.string.photo_add_details_dialog), Snackbar.LENGTH_LONG).show();
        }
    }

}
