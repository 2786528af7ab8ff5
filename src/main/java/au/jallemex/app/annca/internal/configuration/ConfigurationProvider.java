package au.jallemex.app.annca.internal.configuration;

/**
 * The settings a camera controller reads from the screen that hosts it.
 */
public interface ConfigurationProvider {

    int getMediaQuality();

    int getCameraFace();

    int getFlashMode();

    /**
     * The file the photo goes to, or null to let the controller make one.
     */
    String getOutputPath();
}
