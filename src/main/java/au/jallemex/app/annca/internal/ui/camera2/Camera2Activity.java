/*
 * Camera screen built on BaseAnncaActivity with String camera ids, backed by a Camera2Controller.
 * It supplies the base class with video and photo quality choices taken from the current camera,
 * and it forwards results from child activities back to its own caller. The option builders call
 * getCameraController(), so the controller from createCameraController must already exist. Each
 * handled result builds a new Intent with copied extras, calls setResult and finish, and then
 * passes the call on to the base class.
 */
package au.jallemex.app.annca.internal.ui.camera2;

import android.app.Activity;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.net.Uri;

import au.jallemex.app.activity.MultiPhotoSelectActivity;
import au.jallemex.app.annca.internal.configuration.ConfigurationProvider;
import au.jallemex.app.annca.internal.controller.CameraController;
import au.jallemex.app.annca.internal.controller.impl.Camera2Controller;
import au.jallemex.app.annca.internal.controller.view.CameraView;
import au.jallemex.app.annca.internal.ui.BaseAnncaActivity;
import au.jallemex.app.annca.internal.ui.model.PhotoQualityOption;
import au.jallemex.app.annca.internal.ui.model.VideoQualityOption;
import au.jallemex.app.annca.internal.utils.CameraHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The String type argument matches the camera id type Camera2Controller uses and
 * getCurrentCameraId returns.
 */
public class Camera2Activity extends BaseAnncaActivity<String> {
    @Override
    public CameraController<String> createCameraController(CameraView cameraView,
                                                           ConfigurationProvider configurationProvider) {

        // The base class keeps the returned controller and hands it back through
        // getCameraController().
        return new Camera2Controller(cameraView, configurationProvider);
    }

    @Override
    protected CharSequence[] getVideoQualityOptions() {
        // The resulting array holds an optional code-10 entry first, followed by codes 13, 12 and
        // 11 in that order.
        final List<VideoQualityOption> qualities = new ArrayList<>();
        // The code-10 entry appears only for a positive minimum duration, and it uses that minimum
        // as its duration. A minimum of 0 gives three entries; any positive value gives four.
        if(getMinimumVideoDuration() > 0){
            qualities.add(new VideoQualityOption(10,
                    CameraHelper.getCamcorderProfile(10,
                            getCameraController().getCurrentCameraId()),
                    getMinimumVideoDuration()));
        }
        CamcorderProfile camcorderProfile = CameraHelper.getCamcorderProfile(
                13, getCameraController().getCurrentCameraId());
        // CameraHelper derives the estimate from this camera's profile and the size limit returned
        // by getVideoFileSize().
        final double approximateVideoDuration =
                CameraHelper.calculateApproximateVideoDuration(camcorderProfile, getVideoFileSize());

        qualities.add(new VideoQualityOption(13, camcorderProfile, approximateVideoDuration));

        // The profile variable is overwritten for each code, so each option must be added before
        // the next fetch.
        camcorderProfile = CameraHelper.getCamcorderProfile(
                12, getCameraController().getCurrentCameraId());
        final double secondApproximateVideoDuration = CameraHelper
                .calculateApproximateVideoDuration(camcorderProfile, getVideoFileSize());
        qualities.add(new VideoQualityOption(12, camcorderProfile, secondApproximateVideoDuration));

        camcorderProfile = CameraHelper.getCamcorderProfile(
                11, getCameraController().getCurrentCameraId());
        final double thirdApproximateVideoDuration = CameraHelper
                .calculateApproximateVideoDuration(camcorderProfile, getVideoFileSize());
        qualities.add(new VideoQualityOption(11, camcorderProfile, thirdApproximateVideoDuration));

        // Copying into a CharSequence array requires each VideoQualityOption to be storable as a
        // CharSequence.
        final CharSequence[] options = new CharSequence[qualities.size()];
        qualities.toArray(options);
        return options;
    }

    @Override
    protected CharSequence[] getPhotoQualityOptions() {
        // Exactly four photo choices, in the order 14, 13, 12, 15, each holding the size the
        // camera manager gives for that code.
        final List<PhotoQualityOption> photoSize = new ArrayList<>();

        photoSize.add(new PhotoQualityOption(14,
                getCameraController().getCameraManager().getPhotoSizeForQuality(14)));
        photoSize.add(new PhotoQualityOption(13,
                getCameraController().getCameraManager().getPhotoSizeForQuality(13)));
        photoSize.add(new PhotoQualityOption(12,
                getCameraController().getCameraManager().getPhotoSizeForQuality(12)));
        photoSize.add(new PhotoQualityOption(15,
                getCameraController().getCameraManager().getPhotoSizeForQuality(15)));

        final CharSequence[] options = new CharSequence[photoSize.size()];
        photoSize.toArray(options);
        return options;
    }


    /**
     * These keys name the extras that are read from child results and written into the replies.
     */
    private static final String RESPONSE_CODE_ARG = "response_code_arg";
    private static final String FILE_PATH_ARG = "file_path_arg";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are sorted by request code here. The 777/888 pair is the one
        // other case handled.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001)
            {
                // Missing extras fall back to response code -1, QuestionsId 0, QuestionsPosition
                // -1 and a null path.
                int responseCode = data.getIntExtra(RESPONSE_CODE_ARG, -1);
                String filePath = data.getStringExtra(FILE_PATH_ARG);

                int QuestionsId=data.getIntExtra("QuestionsId", 0);
                int QuestionsPosition=data.getIntExtra("QuestionsPosition", -1);

                Intent startIntent=new Intent();
                startIntent.putExtra(RESPONSE_CODE_ARG, responseCode)
                        .putExtra(FILE_PATH_ARG, filePath)
                        .putExtra("QuestionsId",QuestionsId)
                        .putExtra("QuestionsPosition",QuestionsPosition);
                // The reply uses result code 999 instead of RESULT_OK, so the caller must check
                // for 999 to read these extras.
                int RESULT_OK_FROM_ANN_CNC=999;
                setResult(RESULT_OK_FROM_ANN_CNC, startIntent);
                finish();
            }
            else if(requestCode == MultiPhotoSelectActivity.REQUESTCODE_FOR_MULTIPHOTOSELECTACTIVITY)
            {
                // If the child returned a Uri, only that Uri is passed on, as the reply's data.
                if (data.getData() != null) {
                    Uri path = data.getData();
                    Intent intent = new Intent();
                    intent.setData(path);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                } else {
                    // Otherwise the image list, question ids and fromMultiselect flag (default
                    // false) are carried into the reply.
                    ArrayList<String> fileNameLists = data.getStringArrayListExtra("images");
                    int QuestionsId=data.getIntExtra("QuestionsId", 0);
                    int QuestionsPosition=data.getIntExtra("QuestionsPosition", -1);

                    Intent startIntent=new Intent();
                    startIntent.putStringArrayListExtra("images",fileNameLists);
                    startIntent.putExtra("fromMultiselect",data.getBooleanExtra("fromMultiselect",false));
                    startIntent.putExtra("QuestionsId",QuestionsId);
                    startIntent.putExtra("QuestionsPosition",QuestionsPosition);
                    setResult(Activity.RESULT_OK, startIntent);
                    finish();
                }
            }
            else if(requestCode == 10 && data != null)
            {
                if (data.getData() == null) {
                    ArrayList<String> fileNameLists = data.getStringArrayListExtra("images");

                    Intent startIntent=new Intent();
                    startIntent.putStringArrayListExtra("images",fileNameLists);
                    setResult(Activity.RESULT_OK, startIntent);
                    finish();
                } else {
                    Uri path = data.getData();

                    Intent startIntent=new Intent();
                    // The Uri's path string goes under FILE_PATH_ARG instead of being set as data.
                    startIntent.putExtra(FILE_PATH_ARG, path.getPath());
                    setResult(Activity.RESULT_OK, startIntent);
                    finish();
                }
            }

        }
        else if(requestCode == 777 && resultCode == 888)
        {
            // Pass result from result activity to prev activity
            String  fontpath = data.getExtras().getString("result");
            // The string under "result" is forwarded unchanged with result code 888 to the
            // previous screen.
            Intent intent1=new Intent();
            intent1.putExtra("result",fontpath);
            getActivity().setResult(888, intent1);
            getActivity().finish();

        }

        // This is reached on every path, even after finish(), so the base class handles each
        // result as well.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
