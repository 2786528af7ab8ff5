/*
 * Captures a customer's signature drawn on a SignatureView, saves it as a JPEG, uploads the file,
 * and then sends the returned paths to the server together with the booking, customer and contact
 * ids. The save button requires a connection and, on API 23 and later, storage permissions; when
 * these are missing it requests them, and a grant with request code 2 calls sendData. sendData
 * works on background threads while isSaving blocks the back button. Its failure branches
 * re-enable the button and dismiss the progress ring, while success opens a General_dialog whose
 * OK (okLister) finishes the activity.
 */
package au.jallemex.app.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.General_dialog;
import au.jallemex.app.interfaces.DialogAction;
import au.jallemex.app.interfaces.OnUploadCallBack;

import com.f1reking.signatureview.SignatureView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class CustomersSignature extends BaseActivity implements DialogAction {
    private SignatureView signatureView;
    TextView tvCustomerName, btnSave, tvReset;
    /**
     * Each id is -1 when its intent extra is absent and is passed to the signature request
     * unchanged.
     */
    int customerContactId = 0, bookingId = 0, customerId = 0;
    String customerName;
    Toolbar toolbar;
    ProgressBar pb_save;
    /**
     * True from the start of sendData until an outcome resets it; written from background threads
     * and read by onBackPressed.
     */
    boolean isSaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customers_signature);

        customerContactId = getIntent().getIntExtra("customerContactId", -1);
        bookingId = getIntent().getIntExtra("bookingId", -1);
        customerId = getIntent().getIntExtra("customerId", -1);

        pb_save = findViewById(R.id.pb_save);
        signatureView = findViewById(R.id.signature_view);
        tvCustomerName = findViewById(R.id.customerName);
        btnSave = findViewById(R.id.btn_save);
        tvReset = findViewById(R.id.tv_reset);

        customerName = getIntent().getStringExtra("customerName");

        toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // The toolbar layout must contain ta_back. Routing it through onBackPressed applies the
        // same saving guard as the system back key.
        TextView back = toolbar.findViewById(R.id.ta_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (customerName != null) {
            tvCustomerName.setText(customerName);
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked first, so no permission prompt appears while offline.
                if (MainApplication.isConnected) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String[] params = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // Permissions are checked against MainApplication.sLastActivity but
                        // requested from this activity; the grant comes back through
                        // onRequestPermissionsResult.
                        if (!CheckAndRequestPermission.hasPermissions(MainApplication.sLastActivity, params)) {
                            CheckAndRequestPermission.requestStoragePermission(CustomersSignature.this);
                        } else {
                            sendData();
                        }
                    } else {
                        sendData();
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });

        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });

    }

    /**
     * Builds <external storage>/<folder_app_name>/Images/<current millis>.jpg, creating both
     * folders if missing, e.g. ".../Images/12345.jpg" for 12345 ms. It is used only below Android
     * Q.
     */
    private String getFilename() {
        File file = new File(Environment.getExternalStorageDirectory().getPath(), getString(R.string.folder_app_name));
        if (!file.exists()) {
            file.mkdirs();
        }

        file = new File(file.getPath(), "Images");
        if (!file.exists()) {
            file.mkdirs();
        }

        String uriSting = (file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");
        return uriSting;

    }


    /**
     * Saves and uploads the current drawing on a new thread. Each stage reports through the
     * progress ring, the save button state and isSaving.
     */
    private void sendData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Set before any work so that back navigation is refused for the whole save
                    // and upload.
                    isSaving = true;
                    MsgWrapper.showRingProgress(pb_save, btnSave);

                    changeSubmitButtonState(false);
                    FileOutputStream fos = null;
                    String image_path = "";

                    View view = signatureView;

                    view.buildDrawingCache(true);
                    // The drawing cache is copied into a new RGB_565 bitmap (no alpha channel), so
                    // the bitmap stays valid after destroyDrawingCache.
                    Bitmap bitmap = view.getDrawingCache(true).copy(Bitmap.Config.RGB_565, false);
                    view.destroyDrawingCache();

                    // Android Q and later write through MediaStore as a JPEG under Pictures/<app
                    // folder>/Images. Older versions write a JPEG file directly. The upload label
                    // is "jpg" in both cases.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            String folderLocation = Environment.DIRECTORY_PICTURES + File.separator + getString(R.string.folder_app_name) + File.separator + "Images";

                            // Locale.US keeps the digits ASCII. The display name has second
                            // resolution, in the form year_month_day_hour_minute_second.jpg.
                            String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());

                            ContentResolver resolver = CustomersSignature.this.getContentResolver();
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DISPLAY_NAME, timeStamp + ".jpg");
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderLocation);
                            // IS_PENDING 1 keeps the new entry hidden from other apps until it is
                            // cleared after the bitmap is written.
                            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                            Uri imageCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI; //Allow only images
                            Uri uri = resolver.insert(imageCollection, values);
                            OutputStream outputStream = null;
                            if (uri != null) {
                                outputStream = resolver.openOutputStream(uri);
                                if (bitmap != null) {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                }
                                values.put(MediaStore.MediaColumns.IS_PENDING, false);
                                resolver.update(uri, values, null, null);

                                // On Q and later the content URI string, not a file path, is what
                                // is handed to the upload.
                                image_path = uri.toString();

                                if (outputStream != null) {
                                    outputStream.close();
                                    outputStream.flush();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Rethrown so that the outer catch resets the button, flag and
                            // progress ring.
                            throw e;
                        }
                    } else {
                        try {
                            image_path = getFilename();
                            // A failure to open the file is rethrown below, and the finally block
                            // still flushes and closes any stream that was opened.
                            fos = new FileOutputStream(image_path);
                            if (bitmap != null) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw e;
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.flush();
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    try {
                        ArrayList<String> path = new ArrayList<>();
                        // The upload API takes a list; here it always holds exactly one path.
                        path.add(image_path);

                        // onSuccess() does nothing and onFailed() resets the screen so the user
                        // can retry. Only the file-path callback continues the flow.
                        RequestWrapper.uploadInputStream(MainApplication.getContext(), path, "jpg", Constants.CUSTOMERS_PIC_ATTACHMENT, false, new OnUploadCallBack() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFailed() {
                                changeSubmitButtonState(true);
                                isSaving = false;
                                MsgWrapper.dismissRingProgress(pb_save, btnSave);
                            }

                            @Override
                            public void onSuccess(ArrayList<String> file_paths) {
                                // The signature request runs on its own new thread rather than on
                                // whatever thread delivered the callback.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i("MyAmplifyApp", "" + file_paths.size());
                                        JSONArray jsonArray = new JSONArray();
                                        // Copies the uploaded paths into a JSON array in the order
                                        // received.
                                        for (int i = 0; i < file_paths.size(); i++) {
                                            jsonArray.put(file_paths.get(i));
                                        }

                                        // Sends the ids and path array; the response type selects
                                        // the error or success branch below.
                                        MsgProfileResponse wrapperFields = RequestWrapper.uploadCustomerSignatureImage(bookingId, customerId, customerContactId, jsonArray);

                                        if (wrapperFields != null && wrapperFields.getType() != null)
                                            switch (wrapperFields.getType()) {
                                                case error: {
                                                    changeSubmitButtonState(true);
                                                    isSaving = false;
                                                    MsgWrapper.dismissRingProgress(pb_save, btnSave);

                                                    String msg = "" + wrapperFields.getMsg();
                                                    MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), msg);
                                                    break;
                                                }

                                                case success: {
                                                    // The save button stays disabled on success, so the
                                                    // same signature cannot be submitted twice before
                                                    // the dialog closes the screen.
                                                    isSaving = false;
                                                    MsgWrapper.dismissRingProgress(pb_save, btnSave);

                                                    String msg = "" + wrapperFields.getMsg();
                                                    showSuccessDialog(msg);

                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        else {
                                            // A null response or null type re-enables the button
                                            // so the user can retry, as the error case above
                                            // does.
                                            changeSubmitButtonState(true);
                                            isSaving = false;
                                            MsgWrapper.dismissRingProgress(pb_save, btnSave);
                                        }
                                    }
                                }).start();
                            }
                        });
                    } catch (Exception e) {
                        // Catches failures thrown while starting the upload call and reports them
                        // to Crashlytics.
                        changeSubmitButtonState(true);
                        isSaving = false;
                        MsgWrapper.dismissRingProgress(pb_save, btnSave);

                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    // Reached by save failures, including the exceptions rethrown from either
                    // file-writing branch.
                    changeSubmitButtonState(true);
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, btnSave);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread. It shows a General_dialog flagged as a successful customer signature
     * with the server message, tagged "checkout", and then calls Utils.deleteImages. Failures are
     * reported to Crashlytics.
     */
    private void showSuccessDialog(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isCustomerSignature", true);

                    bundle.putBoolean("isSuccess", true);
                    bundle.putString("message", msg);

                    General_dialog general_dialog = new General_dialog();
                    general_dialog.setArguments(bundle);
                    general_dialog.show(getSupportFragmentManager(), "checkout");

                    Utils.deleteImages();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Posts the enable change to the UI thread because every caller in sendData runs on a
     * background thread.
     */
    private void changeSubmitButtonState(final boolean isEnable) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnSave.setEnabled(isEnable);
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only request code 2 is handled. A grant retries sendData directly. A denial with
            // "never ask" checked offers a settings dialog, and any other denial does nothing.
            case 2: {
                if (CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_storage_access_click_on_setting));
                    }
                } else {
                    sendData();
                }
            }
        }
    }

    /**
     * DialogAction callback from the dialog's OK; closes the signature screen.
     */
    @Override
    public void okLister() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // While saving, back only shows a short "please wait" Snackbar anchored to the save button
        // instead of leaving.
        if (!isSaving) {
            finish();
        } else {
            Snackbar snackbar = Snackbar.make(btnSave, getString(R.string.please_wait), Snackbar.LENGTH_SHORT);
            snackbar.show();
        }
    }
}
