/*
 * Wraps Android runtime-permission checks and requests for microphone, camera, storage and
 * location, in forms for an Activity, a Fragment, a DialogFragment or a bottom sheet. The has…
 * methods ask the platform whether a permission is granted and turn any exception into false. The
 * request… methods start the system prompt with a request code, and the answer comes back to the
 * onRequestPermissionsResult of whichever Activity or Fragment made the request. After a denial,
 * isFoundPermissionDenied and isNeverAskSelected read the result and rationale state, and
 * requestPermissionWithSettingsActionDialog offers the app's system settings page.
 */
package au.jallemex.app.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class CheckAndRequestPermission {
    /**
     * Request codes passed to the platform and returned with each result. Their values are all
     * different, and the location variants below use 333 and 444, so a result handler can tell
     * requests apart by code alone.
     */
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
    public static final int MY_PERMISSIONS_REQUEST_STORAGE = 2;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 3;
    public static final int MY_PERMISSIONS_REQUEST_SETTING = 6;
    public static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO_AND_STORAGE = 7;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA_AND_STORAGE = 8;
    public static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 9;
    public static final int MY_PERMISSIONS_RECORD_AUDIO = 5;
    public static final int MY_PERMISSIONS_REQUEST_CALL_AND_MIC = 10;

    /**
     * Checks only RECORD_AUDIO, the same test as hasRecordAudioPermission. Any exception from the
     * check is logged and gives false.
     */
    public static boolean hasCallAndMicPermission(Activity fragment) {
        try {
            int result = ActivityCompat.checkSelfPermission(fragment, Manifest.permission.RECORD_AUDIO);
            if (result == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Asks for RECORD_AUDIO only, under code 10. A null activity does nothing.
     */
    public static void requestCallAndMicPermission(Activity fragment) {
        if (fragment != null) {
            ActivityCompat.requestPermissions(fragment, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_CALL_AND_MIC);
        }
    }

    /**
     * Requests through the fragment, so the result goes to the bottom sheet's own
     * onRequestPermissionsResult rather than to its host activity's.
     */
    public static void requestCallAndMicPermissionFromDialog(BottomSheetDialogFragment fragment) {
        fragment.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_CALL_AND_MIC);
    }

    public static boolean hasRecordAudioPermission(Activity fragment) {
        try {
            int result = ActivityCompat.checkSelfPermission(fragment, Manifest.permission.RECORD_AUDIO);
            if (result == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses code 9, so the handler must match MY_PERMISSIONS_REQUEST_RECORD_AUDIO, not
     * MY_PERMISSIONS_RECORD_AUDIO (5).
     */
    public static void requestMicrophonePermission(Activity activity) {
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
        }
    }

    public static boolean hasCameraPermission(Activity activity) {
        try {
            int checkCallPhonePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
            if (checkCallPhonePermission == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Takes no argument and checks against MainApplication.sLastActivity, so its answer depends on
     * an activity having been recorded there. A failed check is logged and gives false.
     */
    public static boolean hasCameraPermissionFromFragment() {
        try {
            if (ContextCompat.checkSelfPermission(MainApplication.sLastActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when either fine or coarse location is granted, so coarse alone counts: fine denied and
     * coarse granted gives true. The context is MainApplication.sLastActivity, and any exception
     * gives false.
     */
    public static boolean hasLocationPermission() {
        try {
            if (ContextCompat.checkSelfPermission(MainApplication.sLastActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(MainApplication.sLastActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Asks for fine and coarse together under code 3. The next two methods ask for the same pair
     * under 333 and 444, so the caller's handler can tell the three requests apart.
     */
    public static void requestLocationPermission(Activity activity) {
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
        }
    }

    public static void requestLocationPermissionLeaveNow(Activity activity) {
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 333);
        }
    }
    public static void requestLocationPermissionRunningLate(Activity activity) {
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 444);
        }
    }

    /**
     * Fragment form: the result is delivered to the fragment's onRequestPermissionsResult under
     * code 3.
     */
    public static void requestLocationPermissionFromFragment(Fragment fragment) {
        if (fragment != null)
            fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
    }

    public static void requestCameraPermissionFromFragment(Fragment fragment) {
        if (fragment != null)
            fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
    }

    public static void requestCameraPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
    }

    /**
     * Asks for camera plus read and write storage in one prompt under code 8. The grantResults
     * array comes back in this same order.
     */
    public static void requestCameraAndStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CAMERA_AND_STORAGE);
    }

    public static void requestCameraAndStoragePermissionSheetDialog(BottomSheetDialogFragment fragment) {
        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CAMERA_AND_STORAGE);
    }

    /**
     * Nothing is requested below Android 6, where runtime prompts do not exist.
     */
    public static void requestCameraAndStoragePermissionFromDialogFragment(DialogFragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            fragment.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CAMERA_AND_STORAGE);
    }

    public static void requestCameraAndStoragePermissionFromFragment(Fragment fragment) {
        if (fragment != null)
            fragment.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CAMERA_AND_STORAGE);
    }

    public static void requestStoragePermissionSheetDialog(BottomSheetDialogFragment fragment) {
        fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORAGE);
    }

    /**
     * Calls the platform Activity.requestPermissions directly rather than ActivityCompat, which is
     * why it is guarded by the Android 6 check. Below that version nothing happens.
     */
    public static void requestStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORAGE);
        }
    }

    public static void requestStoragePermissionFromDialogFragment(DialogFragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORAGE);
        }
    }

    /**
     * Returns false as soon as one permission is not granted, for example CAMERA granted and
     * RECORD_AUDIO denied gives false. It returns true without checking below Android 6, when
     * context or permissions is null, or when no permissions are given. An exception gives false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
                for (String permission : permissions) {
                    if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Shows a dialog whose Settings button opens this app's system details page. The dialog is
     * built on MainApplication.sLastActivity and its UI thread, so it can be called from any
     * thread, and it does nothing if no activity is recorded. The package name and
     * startActivityForResult come from the activity argument, whose onActivityResult then gets
     * code 6, so that argument must be non-null when Settings is tapped.
     */
    public static void requestPermissionWithSettingsActionDialog(final Activity activity, final String msg) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(MainApplication.sLastActivity)
                            .setTitle(MainApplication.sLastActivity.getResources().getString(R.string.permission_is_denied))
                            .setMessage(msg)
                            .setCancelable(true)
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                                    activity.startActivityForResult(intent, MY_PERMISSIONS_REQUEST_SETTING);
                                }
                            })
                            .setIcon(R.drawable.ic_notification)
                            .show();
                }
            });
    }

    /**
     * Returns true when some requested permission is denied and the platform says no rationale
     * should be shown, as after "don't ask again" or before any request. Once flag turns false it
     * stays false. Example: CAMERA denied with rationale true, then STORAGE denied with rationale
     * false, makes flag true and then false, so the result is true. All granted, empty input or
     * any exception gives false.
     */
    public static boolean isNeverAskSelected(String[] permissions, Activity activity) {
        try {
            boolean flag = true;
            for (String per : permissions) {
                if (ActivityCompat.checkSelfPermission(activity, per) != PackageManager.PERMISSION_GRANTED) {
                    if (flag) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, per))
                            flag = true;
                        else
                            flag = false;
                    }
                }
            }
            return !flag;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when any entry is not PERMISSION_GRANTED. An empty array gives false, and an exception
     * such as a null array is logged and gives false.
     */
    public static boolean isFoundPermissionDenied(int grantResults[]) {
        try {
            boolean flag = false;
            for (int g : grantResults) {
                if (g != PackageManager.PERMISSION_GRANTED)
                    flag = true;
            }
            return flag;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
