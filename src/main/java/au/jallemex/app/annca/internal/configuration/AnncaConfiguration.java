/*
 * Holds one camera request: the activity or fragment to answer, the request code, photo options,
 * and a question id and position that are passed through to the result. Only Builder writes the
 * fields, and build returns the same instance it has been filling, so setter calls made after
 * build still change that object. Builder can set only the media action, result behaviour,
 * selected image size and the question id and position; the quality, face, flash, video limits and
 * output path keep the values given at their declarations. The controllers read quality, face,
 * flash and output path through ConfigurationProvider.
 */
package au.jallemex.app.annca.internal.configuration;

import android.app.Activity;

import androidx.fragment.app.Fragment;

/**
 * What the camera screen is asked to do, built with Builder and turned into intent extras by
 * Annca. Values that are never set keep their defaults: no media quality, duration or file size
 * limit (-1), the rear camera, automatic flash and no output path (the screen picks a file).
 */
public final class AnncaConfiguration {

    /**
     * The default mediaAction of -1 means no action until setMediaAction is called.
     */
    public static final int MEDIA_ACTION_PHOTO = 101;

    public static final int MEDIA_RESULT_BEHAVIOUR_PREVIEW = 1;

    /**
     * The controllers treat any quality of zero or less as MEDIA_QUALITY_HIGHEST, so the default
     * of -1 asks for the largest picture size.
     */
    public static final int MEDIA_QUALITY_AUTO = 10;
    public static final int MEDIA_QUALITY_LOW = 11;
    public static final int MEDIA_QUALITY_MEDIUM = 12;
    public static final int MEDIA_QUALITY_HIGH = 13;
    public static final int MEDIA_QUALITY_HIGHEST = 14;
    public static final int MEDIA_QUALITY_LOWEST = 15;

    /**
     * The controllers use the front camera only for CAMERA_FACE_FRONT; any other value selects a
     * back-facing camera.
     */
    public static final int CAMERA_FACE_FRONT = 0x6;
    public static final int CAMERA_FACE_REAR = 0x7;

    /**
     * The controllers map ON and OFF to the matching camera modes, and any other value, including
     * AUTO, to automatic flash.
     */
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;
    public static final int FLASH_MODE_AUTO = 3;

    /**
     * Set by exactly one of the two constructors, except that the fragment path sets both.
     */
    private Activity activity = null;
    private Fragment fragment = null;
    private int requestCode = -1;

    private int mediaAction = -1;
    private int mediaResultBehaviour = MEDIA_RESULT_BEHAVIOUR_PREVIEW;
    private int mediaQuality = -1;
    private int cameraFace = CAMERA_FACE_REAR;
    private int flashMode = FLASH_MODE_AUTO;
    private int videoDuration = -1;
    private long videoFileSize = -1;
    private int minimumVideoDuration = -1;
    private String outPutFilePath = null;
    /**
     * selectedImageSize starts at 0 and questions_position at -1 until Builder sets them.
     */
    private int selectedImageSize = 0;
    private int questions_id = 0;
    private int questions_position = -1;

    private AnncaConfiguration(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    private AnncaConfiguration(Fragment fragment, int requestCode) {
        this.fragment = fragment;
        // Read once here, so the fragment must already be attached when the builder is made, or
        // activity stays null.
        this.activity = fragment.getActivity();
        this.requestCode = requestCode;
    }

    public static class Builder {

        private final AnncaConfiguration anncaConfiguration;

        public Builder(Activity activity, int requestCode) {
            anncaConfiguration = new AnncaConfiguration(activity, requestCode);
        }

        public Builder(Fragment fragment, int requestCode) {
            anncaConfiguration = new AnncaConfiguration(fragment, requestCode);
        }

        public Builder setMediaAction(int mediaAction) {
            anncaConfiguration.mediaAction = mediaAction;
            return this;
        }

        public Builder setMediaResultBehaviour(int mediaResultBehaviour) {
            anncaConfiguration.mediaResultBehaviour = mediaResultBehaviour;
            return this;
        }

        public Builder setSelectedImageSize(int selectedImageSize) {
            anncaConfiguration.selectedImageSize = selectedImageSize;
            return this;
        }

        public Builder setQuestionsId(int questionsId) {
            anncaConfiguration.questions_id = questionsId;
            return this;
        }

        public Builder setQuestionsPosition(int questionsPosition) {
            anncaConfiguration.questions_position = questionsPosition;
            return this;
        }

        /**
         * Returns the same instance each time rather than a copy.
         */
        public AnncaConfiguration build() {
            return anncaConfiguration;
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getMediaAction() {
        return mediaAction;
    }

    public int getMediaResultBehaviour() {
        return mediaResultBehaviour;
    }

    public int getMediaQuality() {
        return mediaQuality;
    }

    public int getCameraFace() {
        return cameraFace;
    }

    public int getFlashMode() {
        return flashMode;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public long getVideoFileSize() {
        return videoFileSize;
    }

    public int getMinimumVideoDuration() {
        return minimumVideoDuration;
    }

    public String getOutPutFilePath() {
        return outPutFilePath;
    }

    public int getSelectedImageSize() {
        return selectedImageSize;
    }

    public int getQuestions_id() {
        return questions_id;
    }

    public int getQuestions_position() {
        return questions_position;
    }
}
