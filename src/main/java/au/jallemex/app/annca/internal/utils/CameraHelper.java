package au.jallemex.app.annca.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.os.Environment;
import android.util.Size;
import android.view.Surface;

import au.jallemex.app.annca.internal.configuration.AnncaConfiguration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Camera lookups shared by the camera screens and their controllers.
 */
public final class CameraHelper {

    private CameraHelper() {
    }

    /**
     * True when the device has a camera that the camera2 API drives fully, i.e. above the LEGACY
     * hardware level. Without a context the answer is false.
     */
    public static boolean hasCamera2(Context context) {
        if (context == null) {
            return false;
        }
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                return false;
            }
            String[] idList = manager.getCameraIdList();
            if (idList.length == 0) {
                return false;
            }
            for (String id : idList) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return false;
                }
            }
            return true;
        } catch (CameraAccessException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static CamcorderProfile getCamcorderProfile(int mediaQuality, String cameraId) {
        if (cameraId == null) {
            return null;
        }
        try {
            return getCamcorderProfile(mediaQuality, Integer.parseInt(cameraId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The recording profile of the camera for a media quality, falling back to the nearest lower
     * profile the camera has; null when it has none.
     */
    public static CamcorderProfile getCamcorderProfile(int mediaQuality, int cameraId) {
        int[] wanted;
        switch (mediaQuality) {
            case AnncaConfiguration.MEDIA_QUALITY_HIGHEST:
                wanted = new int[]{CamcorderProfile.QUALITY_HIGH};
                break;
            case AnncaConfiguration.MEDIA_QUALITY_HIGH:
                wanted = new int[]{CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_HIGH};
                break;
            case AnncaConfiguration.MEDIA_QUALITY_MEDIUM:
                wanted = new int[]{CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_HIGH};
                break;
            case AnncaConfiguration.MEDIA_QUALITY_LOW:
                wanted = new int[]{CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_LOW};
                break;
            default:
                wanted = new int[]{CamcorderProfile.QUALITY_LOW};
                break;
        }
        try {
            for (int quality : wanted) {
                if (CamcorderProfile.hasProfile(cameraId, quality)) {
                    return CamcorderProfile.get(cameraId, quality);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Seconds of video of this profile that fit in the file size (bytes); 0 without a profile or
     * a size limit.
     */
    public static double calculateApproximateVideoDuration(CamcorderProfile camcorderProfile, long maxFileSize) {
        if (camcorderProfile == null || maxFileSize <= 0) {
            return 0;
        }
        long bitRate = (long) camcorderProfile.videoBitRate + camcorderProfile.audioBitRate;
        if (bitRate <= 0) {
            return 0;
        }
        return maxFileSize * 8.0 / bitRate;
    }

    /**
     * Picks from the sizes by quality: the largest for the highest, the smallest for the lowest,
     * the others spread between them by area.
     */
    public static Size getPictureSizeForQuality(List<Size> sizes, int mediaQuality) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        List<Size> sorted = new ArrayList<>(sizes);
        Collections.sort(sorted, new Comparator<Size>() {
            @Override
            public int compare(Size a, Size b) {
                return Long.compare((long) b.getWidth() * b.getHeight(), (long) a.getWidth() * a.getHeight());
            }
        });
        int last = sorted.size() - 1;
        switch (mediaQuality) {
            case AnncaConfiguration.MEDIA_QUALITY_LOWEST:
                return sorted.get(last);
            case AnncaConfiguration.MEDIA_QUALITY_LOW:
                return sorted.get(last * 3 / 4);
            case AnncaConfiguration.MEDIA_QUALITY_MEDIUM:
                return sorted.get(last / 2);
            case AnncaConfiguration.MEDIA_QUALITY_HIGH:
                return sorted.get(last / 4);
            default:
                return sorted.get(0);
        }
    }

    /**
     * The given path, or a new time-stamped JPEG file in the app's pictures folder.
     */
    public static File getOutputMediaFile(Context context, String outputPath) {
        if (outputPath != null && outputPath.length() > 0) {
            return new File(outputPath);
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, "IMG_" + timeStamp + ".jpg");
    }

    /**
     * How far the screen is turned from its natural orientation: 0, 90, 180 or 270.
     */
    public static int getDisplayRotationDegrees(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
