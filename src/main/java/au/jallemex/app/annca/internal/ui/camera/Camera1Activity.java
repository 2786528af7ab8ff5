/*
 * Camera screen built on BaseAnncaActivity with Integer camera ids. It gives the base class a
 * Camera1Controller, builds the video and photo quality choices, and relays results from child
 * activities back to whoever started this screen. Both option builders reach the camera through
 * getCameraController(), so they depend on createCameraController having already run.
 * onActivityResult copies selected extras into a new Intent, sets the result and finishes, and
 * then still hands the call to the base class.
 */
package au.jallemex.app.annca.internal.ui.camera;

import android.app.Activity;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.net.Uri;

import au.jallemex.app.activity.MultiPhotoSelectActivity;
import au.jallemex.app.annca.internal.configuration.ConfigurationProvider;
import au.jallemex.app.annca.internal.controller.CameraController;
import au.jallemex.app.annca.internal.controller.impl.Camera1Controller;
import au.jallemex.app.annca.internal.controller.view.CameraView;
import au.jallemex.app.annca.internal.ui.BaseAnncaActivity;
import au.jallemex.app.annca.internal.ui.model.PhotoQualityOption;
import au.jallemex.app.annca.internal.ui.model.VideoQualityOption;
import au.jallemex.app.annca.internal.utils.CameraHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Integer type argument is the camera id type that Camera1Controller works with and that
 * getCurrentCameraId returns.
 */
public class Camera1Activity extends BaseAnncaActivity<Integer> {


    @Override
    public CameraController<Integer> createCameraController(CameraView cameraView,
                                                            ConfigurationProvider configurationProvider) {
        // The base class calls this factory, and the object returned here is what
        // getCameraController() later yields.
        return new Camera1Controller(cameraView, configurationProvider);
    }

    @Override
    protected CharSequence[] getVideoQualityOptions() {
        // Entries go into the array in insertion order: an optional entry for code 10, then 13, 12
        // and 11.
        final List<VideoQualityOption> qualities = new ArrayList<>();
        // The code-10 entry is added only when a positive minimum duration is set, and it carries
        // that minimum instead of a computed estimate. With a minimum of 0 the list has three
        // entries; otherwise it has four.
        if(getMinimumVideoDuration() > 0){
            qualities.add(new VideoQualityOption(10,
                    CameraHelper.getCamcorderProfile(
                            10, getCameraController().getCurrentCameraId()),
                    getMinimumVideoDuration()));
        }
        CamcorderProfile camcorderProfile = CameraHelper.getCamcorderProfile(
                13, getCameraController().getCurrentCameraId());
        // The estimate comes from CameraHelper, using this camera's profile and the file size
        // limit from getVideoFileSize().
        final double approximateVideoDuration =
                CameraHelper.calculateApproximateVideoDuration(camcorderProfile, getVideoFileSize());

        qualities.add(new VideoQualityOption(13, camcorderProfile, approximateVideoDuration));

        // The same variable is reused for each profile, so each fetch must stay directly before
        // the add that uses it.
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

        // toArray fills the list into this CharSequence array, so each VideoQualityOption must be
        // storable as a CharSequence.
        final CharSequence[] options = new CharSequence[qualities.size()];
        qualities.toArray(options);
        return options;
    }

    @Override
    protected CharSequence[] getPhotoQualityOptions() {
        // Four photo choices are always produced, in the order 14, 13, 12, 15, each paired with
        // the size the camera manager reports for that code.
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
 * These keys are read from the child's result and written back under the same names.
 */
private static final String RESPONSE_CODE_ARG = "response_code_arg";
    private static final String FILE_PATH_ARG = "file_path_arg";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK results are routed by request code. Other result codes are handled only for
        // the 777/888 pair below.
        if (resultCode == Activity.RESULT_OK) {
           if (requestCode == 1001)
            {
                // If the child leaves an extra out, the defaults apply: response code -1,
                // QuestionsId 0, QuestionsPosition -1 and a null file path.
                int responseCode = data.getIntExtra(RESPONSE_CODE_ARG, -1);
                String filePath = data.getStringExtra(FILE_PATH_ARG);

                int QuestionsId=data.getIntExtra("QuestionsId", 0);
                int QuestionsPosition=data.getIntExtra("QuestionsPosition", -1);

                Intent startIntent=new Intent();
                startIntent.putExtra(RESPONSE_CODE_ARG, responseCode)
                        .putExtra(FILE_PATH_ARG, filePath)
                        .putExtra("QuestionsId",QuestionsId)
                        .putExtra("QuestionsPosition",QuestionsPosition);
                // This branch replies with result code 999 rather than RESULT_OK, so the caller
                // must check for 999 to read these extras.
                int RESULT_OK_FROM_ANN_CNC=999;
                setResult(RESULT_OK_FROM_ANN_CNC, startIntent);
                finish();
            }
          else if(requestCode == MultiPhotoSelectActivity.REQUESTCODE_FOR_MULTIPHOTOSELECTACTIVITY){
                // A data Uri is forwarded as the reply's data, with no extras.
                if (data.getData() != null) {
                    Uri path = data.getData();
                    Intent intent = new Intent();
                    intent.setData(path);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
                else {
                    // Without a Uri, the image list, the question ids and the fromMultiselect flag
                    // (default false) are copied over.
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
            else if(requestCode == 10 && data != null) {
                if (data.getData() == null) {
                    ArrayList<String> fileNameLists = data.getStringArrayListExtra("images");
                    Intent startIntent=new Intent();
                    startIntent.putStringArrayListExtra("images", fileNameLists);
                    setResult(Activity.RESULT_OK, startIntent);
                    finish();
                } else {
                    Uri path = data.getData();
                    Intent intent = new Intent();
                    // Only the Uri's path string is sent, under FILE_PATH_ARG, rather than the Uri
                    // itself as data.
                    intent.putExtra(FILE_PATH_ARG, path.getPath());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        }
        else if(requestCode == 777 && resultCode == 888)
        {
            // Pass result from result activity to prev activity
            String  fontpath = data.getExtras().getString("result");
            // The "result" string is sent again with the same code 888, passing it one more step
            // back.
            Intent intent1=new Intent();
            intent1.putExtra("result",fontpath);
            getActivity().setResult(888, intent1);
            getActivity().finish();

        }

        // This runs after every branch, including those that already called finish(), so the base
        // class still receives each result.
        super.onActivityResult(requestCode, resultCode, data);
    }


}
