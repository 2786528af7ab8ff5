package au.jallemex.app.imagezoomcrop.cropoverlay.edge;

/**
 * The four edges of the crop window, each holding its position in the overlay's pixels. There is
 * one crop window on screen at a time, so the positions are kept here for the overlay, the photo
 * view and the screen's layout to read.
 */
public enum Edge {

    LEFT,
    TOP,
    RIGHT,
    BOTTOM;

    /**
     * Smallest width and height of the crop window, in pixels.
     */
    private static final int MIN_CROP_LENGTH_PX = 40;

    private float mCoordinate;

    public float getCoordinate() {
        return mCoordinate;
    }

    private void setCoordinate(float coordinate) {
        mCoordinate = coordinate;
    }

    public static float getWidth() {
        return Edge.RIGHT.getCoordinate() - Edge.LEFT.getCoordinate();
    }

    /**
     * Places the window as a square centred in a view of the given size, inset by the margin on
     * its shorter side, and never smaller than MIN_CROP_LENGTH_PX or larger than the view.
     */
    public static void initCropWindow(int viewWidth, int viewHeight, int margin) {
        float side = Math.min(viewWidth, viewHeight) - 2f * margin;
        side = Math.max(side, Math.min(MIN_CROP_LENGTH_PX, Math.min(viewWidth, viewHeight)));
        float left = (viewWidth - side) / 2f;
        float top = (viewHeight - side) / 2f;
        LEFT.setCoordinate(left);
        TOP.setCoordinate(top);
        RIGHT.setCoordinate(left + side);
        BOTTOM.setCoordinate(top + side);
    }
}
