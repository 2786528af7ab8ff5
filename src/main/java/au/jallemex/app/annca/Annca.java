/*
 * Starts a camera screen for a result, picking Camera2Activity when CameraHelper.hasCamera2
 * reports support and Camera1Activity otherwise. The constructors only store an AnncaConfiguration
 * plus two flags, and launchCamera does all the work. It copies the configuration values and flags
 * into Intent extras, then starts the screen from the configured fragment if there is one, else
 * from the activity. The result therefore returns to that host's onActivityResult under the
 * configured request code.
 */
package au.jallemex.app.annca;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import au.jallemex.app.annca.internal.configuration.AnncaConfiguration;
import au.jallemex.app.annca.internal.ui.camera.Camera1Activity;
import au.jallemex.app.annca.internal.ui.camera2.Camera2Activity;
import au.jallemex.app.annca.internal.utils.CameraHelper;

public class Annca {

    private AnncaConfiguration anncaConfiguration;

    /**
     * Both flags stay false unless the four-argument constructor sets them, and they are forwarded
     * as the "isFromCustomer" and "isFromProfile" extras.
     */
    private boolean isFromCustomer = false;
    private boolean isFromProfile = false;

    /**
     * Creates an instance with a default configuration for the given activity.
     */
    public Annca(Activity activity, int requestCode) {
        this.anncaConfiguration = new AnncaConfiguration.Builder(activity, requestCode).build();
    }

    /**
     * Creates an instance with a default configuration for the given Fragment.
     */
    public Annca(Fragment fragment, int requestCode) {
        this.anncaConfiguration = new AnncaConfiguration.Builder(fragment, requestCode).build();
    }

    public Annca(AnncaConfiguration anncaConfiguration){
        this.anncaConfiguration = anncaConfiguration;
    }

    /**
     * The flag parameters come in the order profile then customer, which is the reverse of the
     * field order above.
     */
    public Annca(AnncaConfiguration anncaConfiguration, boolean isFromProfile,  boolean isFromCustomer){
        this.anncaConfiguration = anncaConfiguration;
        this.isFromCustomer = isFromCustomer;
        this.isFromProfile = isFromProfile;
    }

    public void launchCamera() {

        // With no configuration, or with neither an activity nor a fragment set, the call returns
        // without starting anything.
        if (anncaConfiguration != null && (anncaConfiguration.getActivity() != null || anncaConfiguration.getFragment() != null)) {

            Intent intent;

            // The camera check always receives getActivity(), even when only a fragment is
            // configured.
            if (CameraHelper.hasCamera2(anncaConfiguration.getActivity())) {

                // A configured fragment takes precedence over the activity, both for the Intent
                // context here and for the start call at the end.
                if (anncaConfiguration.getFragment() != null) {
                    intent = new Intent(anncaConfiguration.getFragment().getContext(), Camera2Activity.class);
                } else {
                    intent = new Intent(anncaConfiguration.getActivity(), Camera2Activity.class);
                }
            } else {

                if (anncaConfiguration.getFragment() != null) {
                    intent = new Intent(anncaConfiguration.getFragment().getContext(), Camera1Activity.class);
                } else {
                    intent = new Intent(anncaConfiguration.getActivity(), Camera1Activity.class);
                }
            }

            // These extras are added on every launch, whatever their values.
            intent.putExtra("io.memfis19.annca.request_code", anncaConfiguration.getRequestCode());
            intent.putExtra("io.memfis19.annca.camera_face", anncaConfiguration.getCameraFace());
            intent.putExtra("io.memfis19.annca.camera_video_file_path", anncaConfiguration.getOutPutFilePath());
            intent.putExtra("io.memfis19.annca.media_result_behaviour", anncaConfiguration.getMediaResultBehaviour());
            intent.putExtra("isFromCustomer", isFromCustomer);
            intent.putExtra("isFromProfile", isFromProfile);
            intent.putExtra("selectedImagesSize", anncaConfiguration.getSelectedImageSize());
            intent.putExtra("QuestionsId", anncaConfiguration.getQuestions_id());
            intent.putExtra("QuestionsPosition", anncaConfiguration.getQuestions_position());

            // Each of these optional values is added only when positive, so a zero or negative
            // value leaves its extra absent from the Intent.
            if (anncaConfiguration.getMediaAction() > 0) {
                intent.putExtra("io.memfis19.annca.media_action", anncaConfiguration.getMediaAction());
            }

            if (anncaConfiguration.getMediaQuality() > 0) {
                intent.putExtra("io.memfis19.annca.camera_media_quality", anncaConfiguration.getMediaQuality());
            }

            if (anncaConfiguration.getVideoDuration() > 0) {
                intent.putExtra("io.memfis19.annca.video_duration", anncaConfiguration.getVideoDuration());
            }

            if (anncaConfiguration.getVideoFileSize() > 0) {
                intent.putExtra("io.memfis19.annca.camera_video_file_size", anncaConfiguration.getVideoFileSize());
            }

            if (anncaConfiguration.getMinimumVideoDuration() > 0) {
                intent.putExtra("io.memfis19.annca.minimum.video_duration", anncaConfiguration.getMinimumVideoDuration());
            }

            // Flash mode is added unconditionally, unlike the numeric options above.
            intent.putExtra("io.memfis19.annca.camera_flash_mode", anncaConfiguration.getFlashMode());

            // Starting from the fragment delivers the result to the fragment rather than its
            // activity; the request code matches the one already put in the extras.
            if (anncaConfiguration.getFragment() != null) {
                anncaConfiguration.getFragment().startActivityForResult(intent, anncaConfiguration.getRequestCode());
            } else {
                anncaConfiguration.getActivity().startActivityForResult(intent, anncaConfiguration.getRequestCode());
            }
        }
    }

}
