/*
 * Full-screen host for the camera: it hides the action bar, adds CameraFragment once, and ends
 * with a result when the fragment calls back. Either returnPhotoUri overload packs its result into
 * an intent, a single Uri as the intent data or a list of strings under the "images" extra. It
 * then sets RESULT_OK on this activity or on its parent, and finishes. returnError shows an error
 * dialog instead, and the dialog's okLister callback finishes without a result.
 */
package au.jallemex.app.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import au.jallemex.app.R;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.dialog.General_dialog;
import au.jallemex.app.interfaces.DialogAction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class CameraActivity extends BaseActivity implements DialogAction {

    public static final String TAG = "CameraActivity";
    private final int REQUEST_CAMERA = 0;
    int SelectedImageSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(R.style.squarecamera__CameraFullScreenTheme);
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        SelectedImageSize = getIntent().getIntExtra("selectedImagesSize", 0);
        setContentView(R.layout.squarecamera__activity_camera);

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would place a second camera fragment in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                                                                   CameraFragment.newInstance(),
                                                                   CameraFragment.TAG).commit();
        }
    }

    public void returnPhotoUri(Uri uri) {
        Intent data = new Intent();
        data.setData(uri);
        // getParent() is non-null only when this activity is embedded in another one, and then the
        // result has to be set on that outer activity.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, data);
        } else {
            getParent().setResult(Activity.RESULT_OK, data);
        }

        finish();
    }

    public void returnPhotoUri(ArrayList<String> uri) {
        Intent data = new Intent();
        data.putStringArrayListExtra("images", uri);
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, data);
        } else {
            getParent().setResult(Activity.RESULT_OK, data);
        }

        finish();
    }

    public void returnError() {
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isError", true);
            bundle.putBoolean("isMsgWrapper", true);
            bundle.putString("type", getResources().getString(R.string.Error));
            bundle.putString("message", getResources().getString(R.string.cant_open_camera));
            General_dialog dialogInfo = new General_dialog();
            dialogInfo.show(getSupportFragmentManager(), "camera");
            dialogInfo.setArguments(bundle);
        } catch (Exception e) {
            // Errors while building or showing the dialog are printed and reported to Crashlytics,
            // and the activity stays open.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void onCancel(View view) {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Finishing without setResult here leaves the caller with RESULT_CANCELED unless a result was
     * set earlier.
     */
    @Override
    public void okLister() {
        finish();
    }
}
