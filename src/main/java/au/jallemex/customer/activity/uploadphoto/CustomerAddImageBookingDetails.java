/*
 * Collects photos for a booking and returns them to the calling activity. Two static lists move in
 * step: mUrls feeds the grid adapter and starts with a null placeholder, while imgList holds one
 * upload descriptor per photo. afterViews resets both lists, and onActivityResult appends to them
 * from the camera library (CAPTURE_MEDIA) or from request 0, which delivers either one URI or an
 * "images" path list. The add button uploads through ImageBookingDetailsUtils and returns imgList
 * as the "images" extra with RESULT_OK, provided every photo has an image type and a service. In
 * complaint mode that button is hidden, and the back press returns the photos after the same
 * check.
 */
package au.jallemex.customer.activity.uploadphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.webkit.MimeTypeMap;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.Utils.ImageBookingDetailsUtils;
import au.jallemex.app.annca.Annca;
import au.jallemex.app.annca.internal.configuration.AnncaConfiguration;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.customer.activity.CustomerBaseActivity;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.snackbar.Snackbar;

import dk.waxing.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

public class CustomerAddImageBookingDetails extends CustomerBaseActivity {

    GridView rvPhotos;
    /**
     * Static; onActivityResult calls notifyDataSetChanged on it, so afterViews must have created
     * it before any result arrives.
     */
    public static CustomerAddPhotoGridViewBookingDetailsAdapter mAdapter;
    /**
     * Request code for results whose data holds either a single URI in getData or a string list
     * under "images".
     */
    final int REQUEST_CAMERA = 0;
    public String accessToken;
    public int customer_id;
    int booking_id;
    public int visit_id;
    /**
     * Static and overwritten on every onCreate; it hides the add button and changes what back
     * does.
     */
    public static boolean isComplaint;
    public boolean isFirst;
    /**
     * Index 0 is always the null placeholder, so the photo count is size minus one; with 4 photos
     * the size is 5, and the check in onRequestPermissionsResult shows the limit dialog.
     */
    public static ArrayList<Uri> mUrls = new ArrayList<Uri>();
    /**
     * Appended together with mUrls in every branch of onActivityResult, so element i here matches
     * element i+1 there.
     */
    public static ArrayList<ImageRequestObjectBookingDetails> imgList = new ArrayList<ImageRequestObjectBookingDetails>();
    public static boolean isDeleted = false;
    public Booking booking;
    Toolbar myToolbar;
    ViewGroup rlLoading;
    RelativeLayout llBack;
    TextView tvBack;
    /**
     * Intent key that carries the path of a single captured file back from the camera library.
     */
    private static final String FILE_PATH_ARG = "file_path_arg";
    private static final int CAPTURE_MEDIA = 368;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_image_booking_details);
        rvPhotos = (GridView) findViewById(R.id.activity_add_image_booking_details_gvPhotos);
        myToolbar = findViewById(R.id.my_toolbar);
        rlLoading = findViewById(R.id.activirty_add_image_booking_details_rlLoading);
        setSupportActionBar(myToolbar);

        llBack = findViewById(R.id.llBack);
        tvBack = findViewById(R.id.tv_back);
        if (getIntent() != null) {
            try {
                // Absent extras default to 0 or false, and accessToken becomes null; a failing
                // read is only printed, and the screen still opens.
                booking_id = getIntent().getIntExtra("booking_id", 0);
                isFirst = getIntent().getBooleanExtra("isFirst", false);
                accessToken = getIntent().getStringExtra("accessToken");
                customer_id = getIntent().getIntExtra("customer_id", 0);
                visit_id = getIntent().getIntExtra("visit_id", 0);
                isComplaint = getIntent().getBooleanExtra("isComplaint", false);

                booking = getIntent().getParcelableExtra("booking");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        afterViews();
    }

    public void afterViews() {

        // The string is resolved through MainApplication.sLastActivity, which this activity sets
        // to itself only in onResume.
        tvBack.setText(MainApplication.sLastActivity.getString(R.string.add_photo));
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        final LinearLayout llAddPayment = findViewById(R.id.llAddPayment);
        if (isComplaint) {
            llAddPayment.setVisibility(View.GONE);
        } else {
            llAddPayment.setVisibility(View.VISIBLE);
        }
        llAddPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Photos are returned only when saveImages reports that the details are complete
                // and the device is connected.
                if (saveImages()) {
                    returnPhotos();
                }
            }
        });
        // Clearing the static lists drops photos left by an earlier instance; the null entry is
        // the placeholder cell at grid position 0.
        imgList.clear();

        mUrls.clear();
        mUrls.add(null);

        mAdapter = new CustomerAddPhotoGridViewBookingDetailsAdapter(CustomerAddImageBookingDetails.this, mUrls, 4, booking_id, rlLoading, booking);
        rvPhotos.setAdapter(mAdapter);

    }

    /**
     * An empty list passes; otherwise the first photo with a null or empty image type or service
     * makes the whole check fail.
     */
    private boolean checkDetails(ArrayList<ImageRequestObjectBookingDetails> img) {
        if (img.size() > 0) {
            for (int i = 0; i < img.size(); i++) {
                if (img.get(i).getImageType() == null || img.get(i).getImageType().length() <= 0) {
                    return false;
                }
                if (img.get(i).getService() == null || img.get(i).getService().length() <= 0) {
                    return false;
                }
            }
        }

        return true;

    }

    public boolean saveImages() {
        if (checkDetails(imgList)) {
            if (MainApplication.isConnected) {
                ImageBookingDetailsUtils imageHandler = new ImageBookingDetailsUtils(imgList, CustomerAddImageBookingDetails.this);
                // The upload is started and saveImages returns true straight away; completion is
                // not awaited before returnPhotos finishes the activity.
                imageHandler.doFileUploadCustomer(accessToken, customer_id, booking, visit_id);
                return true;
            } else
                Snackbar.make(rvPhotos, MainApplication.sLastActivity.getString(R.string.No_Internet_Connection), Snackbar.LENGTH_LONG).show();
        } else {
            Snackbar.make(rvPhotos, MainApplication.sLastActivity.getString(R.string.photo_add_details_dialog), Snackbar.LENGTH_LONG).show();
        }
        return false;
    }

    private void launch() {
        // CAPTURE_MEDIA routes the result back to onActivityResult; the current imgList size is
        // passed to the builder as the selected-image count.
        AnncaConfiguration.Builder builder = new AnncaConfiguration.Builder(CustomerAddImageBookingDetails.this, CAPTURE_MEDIA);
        builder.setMediaAction(101);
        builder.setMediaResultBehaviour(1);
        builder.setSelectedImageSize(imgList.size());
        new Annca(builder.build(), false, false).launchCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 8: {
                // All permissions must be granted; then a new capture is allowed only while mUrls
                // holds fewer than 5 entries (placeholder plus up to 4 photos).
                if (grantResults.length > 0 && !CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    if (mUrls.size() < 5) {
                        requestForCameraPermission();
                    } else {
                        new AlertDialog.Builder(CustomerAddImageBookingDetails.this)
                                .setMessage(getString(R.string.maximum_number_of_photos) + "4" + getString(R.string.reached))
                                .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }

                } else if (CheckAndRequestPermission.isNeverAskSelected(permissions,CustomerAddImageBookingDetails.this)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(CustomerAddImageBookingDetails.this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_camera_and_storage_access_click_on_setting));
                }
                break;
            }
            case 1: {
                // Counts as granted only when exactly one result came back and it is
                // PERMISSION_GRANTED.
                boolean granted = (grantResults.length == 1 && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    launch();
                } else if (CheckAndRequestPermission.isNeverAskSelected(permissions,CustomerAddImageBookingDetails.this)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(CustomerAddImageBookingDetails.this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_camera_access_click_on_setting));
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A single capture arrives as a path under FILE_PATH_ARG; otherwise a list of paths is
        // read from "images".
        if (requestCode == CAPTURE_MEDIA && data != null) {

            String fileImagePath = data.getStringExtra(FILE_PATH_ARG);

            if (fileImagePath != null && fileImagePath.length() > 0) {
                ImageRequestObjectBookingDetails img = new ImageRequestObjectBookingDetails();
                // For "/x/IMG_1.jpg" the filename is "IMG_1.jpg" and ext is "jpg"; a name without
                // a dot gives lastIndexOf -1, so ext becomes the whole filename.
                String filename = fileImagePath.substring(fileImagePath.lastIndexOf("/") + 1);
                String ext = filename.substring(filename.lastIndexOf(".") + 1, filename.length());

                img.setImageFile(fileImagePath);
                img.setBookingId(String.valueOf(booking_id));
                img.setExt(ext);
                img.setDate(CustomerUtils.sdfTimeImageFormat.format(new Date()));
                mUrls.add(Uri.parse(fileImagePath));
                imgList.add(img);

            } else {

                // A missing or empty list adds nothing here, and the adapter is still notified
                // below.
                ArrayList<String> mArrRes = data.getStringArrayListExtra("images");

                if (mArrRes != null && mArrRes.size() > 0) {
                    for (int i = 0; i < mArrRes.size(); i++) {
                        ImageRequestObjectBookingDetails img = new ImageRequestObjectBookingDetails();
                        String path = mArrRes.get(i);
                        String filename = path.substring(path.lastIndexOf("/") + 1);
                        String ext = filename.substring(filename.lastIndexOf(".") + 1, filename.length());

                        img.setImageFile(path);
                        img.setBookingId(String.valueOf(booking_id));
                        img.setExt(ext);
                        img.setDate(CustomerUtils.sdfTimeImageFormat.format(new Date()));
                        Uri uri = Uri.parse(path);
                        mUrls.add(uri);
                        imgList.add(img);

                    }
                }

            }

        }

        // Request 0 delivers either one URI in getData or a path list under "images".
        if (requestCode == REQUEST_CAMERA && data != null) {
            if (data.getData() != null) {
                Uri mGalleryUri = data.getData();
                rlLoading.setVisibility(View.VISIBLE);
                ImageRequestObjectBookingDetails img = new ImageRequestObjectBookingDetails();
                // A content URI is copied to a file in the cache directory so the upload can read it.
                String path = getGalleryFilePath(mGalleryUri);
                String filename = path.substring(path.lastIndexOf("/") + 1);
                String ext = filename.substring(filename.lastIndexOf(".") + 1, filename.length());

                img.setImageFile(path);
                img.setBookingId(String.valueOf(booking_id));
                img.setExt(ext);
                img.setDate(CustomerUtils.sdfTimeImageFormat.format(new Date()));
                mUrls.add(mGalleryUri);
                imgList.add(img);

            } else {
                rlLoading.setVisibility(View.VISIBLE);
                ArrayList<String> mArrRes = data.getStringArrayListExtra("images");
                // Unlike the CAPTURE_MEDIA branch, the list is used without a null or size check.
                for (int i = 0; i < mArrRes.size(); i++) {
                    ImageRequestObjectBookingDetails img = new ImageRequestObjectBookingDetails();
                    String path = mArrRes.get(i);
                    String filename = path.substring(path.lastIndexOf("/") + 1);
                    String ext = filename.substring(filename.lastIndexOf(".") + 1, filename.length());

                    img.setImageFile(path);
                    img.setBookingId(String.valueOf(booking_id));
                    img.setExt(ext);
                    img.setDate(CustomerUtils.sdfTimeImageFormat.format(new Date()));
                    Uri uri = Uri.parse(path);
                    mUrls.add(uri);
                    imgList.add(img);
                }

            }

        }

        // Runs for every request code, so the grid refreshes even after unrelated results.
        mAdapter.notifyDataSetChanged();
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Non-content URIs return their path directly; content URIs are copied to
     * "gallery_<millis>[.ext]" in the cache directory, and a null stream or any exception falls
     * back to uri.getPath().
     */
    private String getGalleryFilePath(Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            // An unknown MIME type gives a null extension, so the cache file gets no extension and
            // the ext derived in onActivityResult becomes the whole filename.
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
            File file = new File(getCacheDir(), "gallery_" + System.currentTimeMillis() + (ext != null ? "." + ext : ""));
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return uri.getPath();
            }
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    // Copies in 8192-byte chunks until read returns -1; the nested finally blocks
                    // close the output and then the input even if the copy throws.
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return uri.getPath();
        }
    }

    /**
     * Launches the camera at once when the permission is already held; otherwise the answer comes
     * back through onRequestPermissionsResult.
     */
    public void requestForCameraPermission() {
        if (!CheckAndRequestPermission.hasCameraPermission(this)) {
            CheckAndRequestPermission.requestCameraPermission(this);
        } else {
            launch();
        }
    }

    public void returnPhotos() {

        Intent intent = new Intent();
        intent.putExtra("images", imgList);
        // When this activity is embedded in a parent, the result is set on the parent so it
        // reaches the original caller.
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
        // Lets the string lookups and Snackbar texts elsewhere in this activity resolve through
        // this activity.
        MainApplication.sLastActivity = this;

    }

    @Override
    public void onBackPressed() {
        // In complaint mode back returns the photos only when every photo has its details;
        // otherwise it stays open and shows a Snackbar.
        if (isComplaint) {
            if (checkDetails(imgList)) {
                returnPhotos();
            } else {
                Snackbar.make(rvPhotos, MainApplication.sLastActivity.getString(R.string.photo_add_details_dialog), Snackbar.LENGTH_LONG).show();
            }

        } else {
            // Outside complaint mode back closes without setting a result, so the caller gets
            // RESULT_CANCELED and no photos.
            finish();
        }
    }
}
