/*
 * Shows a bottom sheet that lets the user replace or remove a customer's profile photo. Taking a
 * photo opens the in-app camera and choosing from the library opens the system image picker, each
 * after a runtime permission check on API 23 and later. Both results come back through
 * onActivityResult, go to CustomerCropImageActivity, and the cropped image reaches uploadAvatar.
 * uploadAvatar notifies the host listener, closes the sheet and starts UploadImageService.
 * Removing asks for confirmation, calls the delete request on a background thread and posts the
 * outcome back to the UI thread. The host activity becomes the listener in onAttach, and
 * customer_id survives recreation through the saved-state Bundle.
 */
package au.jallemex.customer.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.annca.Annca;
import au.jallemex.app.annca.internal.configuration.AnncaConfiguration;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.service.UploadImageService;
import au.jallemex.customer.cropimage.CustomerCropImageActivity;
import au.jallemex.customer.interfaces.OnRefreshCustomerProfileListener;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

public class UpdateCustomerAvatarDialog extends BottomSheetDialogFragment{
        LinearLayout ll_container;
        /**
         * Request codes checked in onActivityResult: openGallery launches with REQUEST_LIBRARY,
         * and a REQUEST_CAMERA result is uploaded directly only when it returns result code 888
         * with the image under "result".
         */
        public static final int REQUEST_CAMERA = 0;
        public static final int REQUEST_LIBRARY = 1;

        /**
         * Both the camera path (code 368) and the library path launch the crop screen with this
         * code; on its return the result code decides how the image is read, RESULT_OK from
         * getData() or 888 from the "result" extra.
         */
        public static final int REQUEST_CROP_IMAGE = 777;

        /**
         * Assigned in onAttach only when the host implements the interface, otherwise left null;
         * uploadAvatar and a successful deletion call it.
         */
        OnRefreshCustomerProfileListener onRefreshCustomerProfileListener;
        View view;
        /**
         * Written to the saved-state Bundle in onSaveInstanceState and read back in onCreate, so it
         * survives recreation of the fragment.
         */
        int customer_id;

        /**
         * customer_id is set on the field, not in the arguments, so after recreation only
         * onSaveInstanceState and onCreate keep it.
         */
        public static UpdateCustomerAvatarDialog newInstance(int customer_id){
                UpdateCustomerAvatarDialog fragment = new UpdateCustomerAvatarDialog();
                fragment.setData(customer_id);
                return fragment;
        }

        public void setData( int customer_id){
                this.customer_id = customer_id;
        }


        /**
         * Takes the host as the refresh listener only when it implements the interface; any
         * exception here goes to Crashlytics and the log instead of stopping the attach.
         */
        @Override
        public void onAttach(@NonNull Context context) {
                super.onAttach(context);
                if(context != null){
                        try {
                                if (context instanceof OnRefreshCustomerProfileListener)
                                        onRefreshCustomerProfileListener = (OnRefreshCustomerProfileListener) context;
                        } catch(Exception e){
                                FirebaseCrashlytics.getInstance().recordException(e);
                                Log.e("Exception", "you must implement refresh method");
                        }
                }
        }

        /**
         * Same check for the Activity overload, so the listener is found whichever overload the
         * framework calls.
         */
        @Override
        public void onAttach(@NonNull Activity activity) {
                super.onAttach(activity);
                if(activity != null){
                        try {
                                if (activity instanceof OnRefreshCustomerProfileListener)
                                        onRefreshCustomerProfileListener = (OnRefreshCustomerProfileListener) activity;
                        } catch(Exception e){
                                FirebaseCrashlytics.getInstance().recordException(e);
                                Log.e("Exception", "you must implement refresh method");
                        }
                }
        }

        /**
         * The override skips super and saves only customer_id, so nothing else of the sheet's state
         * is saved for recreation.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
                outState.putInt("customer_id", customer_id);
        }

        /**
         * Hides the soft keyboard, makes the window background transparent so the layout's own
         * rounded shape shows, then wires the three rows: take photo, pick from library and
         * remove.
         */
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
                if (getDialog().getWindow() != null)
                        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0)); //transparent bottom radius

                // The layout is inflated with the last activity's inflater rather than the one
                // passed in, so it takes that activity's context and theme.
                LayoutInflater layoutInflater = MainApplication.sLastActivity.getLayoutInflater();
                view = layoutInflater.inflate(R.layout.profile_image_popup_layout, container, false);

                LinearLayout ll_takePhoto = view.findViewById(R.id.ll_takePhoto);
                LinearLayout ll_from_library = view.findViewById(R.id.ll_from_library);
                LinearLayout ll_remove = view.findViewById(R.id.ll_remove);
                ll_container = view.findViewById(R.id.ll_container);

                // The camera path first needs the device to report a camera. On API 23+ it then
                // needs CAMERA plus both storage permissions; if any is missing the permission
                // sheet is shown and onRequestPermissionsResult continues the flow.
                ll_takePhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                //check hasSystemFeature camera or not
                                if (MainApplication.sLastActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                                        // Below API 23 permissions are granted at install time, so
                                        // the camera opens directly.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                String[] permission = new String[]{
                                                        Manifest.permission.CAMERA,
                                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                };
                                                if (!CheckAndRequestPermission.hasPermissions(MainApplication.sLastActivity, permission)) {
                                                        CheckAndRequestPermission.requestCameraAndStoragePermissionSheetDialog(UpdateCustomerAvatarDialog.this);
                                                } else {
                                                        openCamera();
                                                }
                                        } else {
                                                openCamera();
                                        }
                                } else {
                                        // Without a camera feature the user only gets a message,
                                        // and the sheet stays open.
                                        MsgWrapper.MsgDeviceNotSupportCamera();
                                }
                        }
                });

                // The library path follows the same pattern but needs only the two storage
                // permissions.
                ll_from_library.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        String[] permission = new String[]{
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        };
                                        if (!CheckAndRequestPermission.hasPermissions(MainApplication.sLastActivity, permission)) {
                                                CheckAndRequestPermission.requestStoragePermissionSheetDialog(UpdateCustomerAvatarDialog.this);
                                        } else {
                                                openGallery();
                                        }
                                } else {
                                        openGallery();
                                }
                        }
                });

                // The confirmation dialog is built on the last activity, not on this sheet, so
                // dismissing the sheet right after does not close it. The confirm handler still
                // uses this fragment object's customer_id and listener.
                ll_remove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                deleteAvatarDialog();
                                dismissAllowingStateLoss();
                        }
                });

                return view;
        }

        /**
         * The default given to getInt is the current field value, so without a saved key the id
         * set by newInstance stays.
         */
        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                if (savedInstanceState != null)
                        customer_id = savedInstanceState.getInt("customer_id", customer_id);
        }

        /**
         * Callable from any thread: the long toast is posted through the last activity, and the
         * message is dropped if there is no activity.
         */
        private void showMessageOnUiThread(final String msg){
                final Activity activity = MainApplication.sLastActivity;
                if(activity != null){
                        activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                                }
                        });
                }
        }

        /**
         * Builds the remove-photo confirmation. Confirm runs
         * RequestWrapper.deleteCustomerAvatar(customer_id) on a new thread. On success it clears
         * the stored avatar, calls onDeleteAvatar and closes the dialog on the UI thread. An error
         * response shows its message, and a null response or exception shows a fixed text. Cancel
         * only closes the dialog.
         */
        private void deleteAvatarDialog(){

                try {
                        final AlertDialog deleteAvatarDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(getResources().getString(R.string.remove_photo))
                                .setMessage(getResources().getString(R.string.remove_photo_disc))
                                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                                // A plain thread keeps the request off the UI
                                                // thread; every UI change afterwards goes through
                                                // runOnUiThread.
                                                new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                                try{
                                                                        MsgTypeResponse response = RequestWrapper.deleteCustomerAvatar(customer_id);
                                                                        if (response != null) {
                                                                                // Only success and error are handled; any other
                                                                                // response type ends silently with the dialog still
                                                                                // open.
                                                                                switch (response.getType()) {
                                                                                        case success:
                                                                                                // If no activity is current when the request
                                                                                                // finishes, the successful deletion is not shown in
                                                                                                // the UI, though the server call already happened.
                                                                                                if(MainApplication.sLastActivity!=null){

                                                                                                        MainApplication.sLastActivity.runOnUiThread(  new Runnable() {
                                                                                                                @Override
                                                                                                                public void run() {
                                                                                                                        CustomerSharedPreferenceConstant.setSharedPreferenceCustomerAvatar(MainApplication.sLastActivity, "");
                                                                                                                        onRefreshCustomerProfileListener.onDeleteAvatar();
                                                                                                                        dialog.dismiss();
                                                                                                                }
                                                                                                        } );
                                                                                                }
                                                                                                break;
                                                                                        // This runs on the background thread, so the
                                                                                        // message is posted back to the UI thread.
                                                                                        case error:
                                                                                                showMessageOnUiThread(response.getMsg());
                                                                                                break;
                                                                                }
                                                                        } else {
                                                                                // A null response is reported with the same text as
                                                                                // a thrown exception.
                                                                                showMessageOnUiThread("Error in removing photo");
                                                                        }
                                                                }catch( Exception e){
                                                                        e.printStackTrace();
                                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                                        showMessageOnUiThread("Error in removing photo");
                                                                }
                                                        }
                                                } ).start();


                                        }
                                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){

                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                        }
                                }).create();
                        // Button colours are set in onShow because AlertDialog.getButton returns
                        // the buttons only once the dialog has been shown.
                        deleteAvatarDialog.setOnShowListener(new DialogInterface.OnShowListener(){
                                @Override
                                public void onShow(DialogInterface dialogInterface) {
                                        deleteAvatarDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                                        deleteAvatarDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                                }
                        });
                        deleteAvatarDialog.show();
                }catch(Exception e){
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                }

        }


        /**
         * ACTION_PICK on external images returns the chosen content Uri in data.getData(), handled
         * under REQUEST_LIBRARY.
         */
        public void openGallery(){
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(photoPickerIntent, REQUEST_LIBRARY);
        }

        /**
         * Opens the in-app camera with request code 368, which onActivityResult matches. The sheet
         * stays open to receive the photo; uploadAvatar closes it.
         */
        public void openCamera(){
                // The builder values 101 and 1 are passed as they stand to the camera
                // configuration.
                AnncaConfiguration.Builder builder = new AnncaConfiguration.Builder(this, 368);
                builder.setMediaAction(101);
                builder.setMediaResultBehaviour(1);
                // The camera launches only when CAMERA is granted; otherwise the call does nothing
                // and shows no message.
                if (ActivityCompat.checkSelfPermission(MainApplication.sLastActivity,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        new Annca(builder.build(), false, true).launchCamera();
                }
        }

        /**
         * Code 2 follows the storage request from the library row and code 8 the
         * camera-and-storage request from the photo row. A grant reopens the matching picker. A
         * denial opens a settings prompt only when isNeverAskSelected reports it; otherwise
         * nothing happens.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                switch (requestCode){
                        case 2:
                                if (CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                                        if (CheckAndRequestPermission.isNeverAskSelected(permissions, getActivity())) {
                                                CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(getActivity(), MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_storage_access_click_on_setting) );
                                        }
                                } else {
                                        openGallery();
                                }
                                break;
                        case 8:
                                // For code 8 an empty grantResults, as from an interrupted
                                // request, counts as a denial, so the camera does not open.
                                if (grantResults.length > 0 && !CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                                        openCamera();
                                } else {
                                        if (CheckAndRequestPermission.isNeverAskSelected(permissions, getActivity())) {
                                                CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(getActivity(), MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_camera_and_storage_access_click_on_setting) );
                                        }
                                }
                                break;

                }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Result from the in-app camera (code 368). The chosen file path is read from
                // "file_path_arg" and sent to the crop screen. This block does not return, but 368
                // matches none of the checks below.
                if (resultCode == Activity.RESULT_OK) {
                        if (requestCode == 368) {
                                if (data == null) {
                                        return;
                                }
                                String filePath = data.getStringExtra("file_path_arg");
                                if (filePath != null && filePath.length() > 0) {
                                        Intent intent = new Intent(MainApplication.sLastActivity, CustomerCropImageActivity.class);
                                        // Uri.parse(...).toString() gives back the text it was
                                        // given, so the crop screen receives the path unchanged.
                                        intent.putExtra("uri", Uri.parse(filePath).toString());
                                        startActivityForResult(intent, REQUEST_CROP_IMAGE);
                                }
                        }
                }

                // A REQUEST_CAMERA result is uploaded without cropping, but only with result code
                // 888 and a non-null extras bundle.
                if(requestCode == REQUEST_CAMERA){
                        if(resultCode == 888){
                                Bundle bundle = data.getExtras();
                                if(bundle != null) {
                                        String imageUri = bundle.getString("result");
                                        uploadAvatar(imageUri);
                                }
                        }
                } else if(requestCode == REQUEST_LIBRARY){
                        // The picked image is never uploaded directly; it always goes through the
                        // crop screen first.
                        if(data != null){
                                Uri imageUri = data.getData();
                                if(imageUri != null){
                                        try {
                                                Intent intent = new Intent(MainApplication.sLastActivity, CustomerCropImageActivity.class);
                                                intent.putExtra("uri", imageUri.toString());
                                                // Only the library launch sets isLibrary, which
                                                // tells the crop screen where the image came from;
                                                // the camera launch leaves it unset.
                                                intent.putExtra("isLibrary", true);
                                                startActivityForResult(intent, REQUEST_CROP_IMAGE);

                                        } catch (Exception e) {
                                                Toast.makeText(getContext(), "Error in saving photo", Toast.LENGTH_LONG).show();
                                        }
                                }
                        }
                } else if(requestCode == REQUEST_CROP_IMAGE){
                        if(resultCode == Activity.RESULT_OK){
                                // A library image's crop returns its data with RESULT_OK. A null
                                // intent would throw here.
                                Uri uri = data.getData();
                                if(uri != null){
                                        uploadAvatar(uri.toString());
                                }

                        } else if(resultCode == 888){
                                // A camera photo's crop returns its path as "result" with 888.
                                uploadAvatar(data.getStringExtra("result"));
                        }
                }

        }

        /**
         * Runs only while MainApplication.isConnected is true; offline the call does nothing and
         * the sheet stays open. The host gets the local path first so it can show the new photo at
         * once. The sheet is closed before the service starts. The intent and startService use the
         * last activity rather than this fragment, so they still work after dismissal. Any
         * exception is only recorded.
         */
        public void uploadAvatar(String path){
                try{
                        if(MainApplication.isConnected){
                                onRefreshCustomerProfileListener.onRefreshAvatarProfile( path );
                                dismissAllowingStateLoss();
                                Intent wrapUploadImage = new Intent(MainApplication.sLastActivity, UploadImageService.class);
                                wrapUploadImage.putExtra("image_uri", path);
                                wrapUploadImage.putExtra("customer_id", customer_id);
                                // The upload service receives the image path, the customer id and
                                // the location value 9 as extras.
                                wrapUploadImage.putExtra("UploadImageLocation", 9);
                                MainApplication.sLastActivity.startService(wrapUploadImage);
                        }
                }catch(Exception e){
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                }

        }

}
