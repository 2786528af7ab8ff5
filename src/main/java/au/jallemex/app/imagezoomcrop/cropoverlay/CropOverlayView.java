package au.jallemex.app.imagezoomcrop.cropoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import au.jallemex.app.imagezoomcrop.cropoverlay.edge.Edge;

/**
 * Dims everything but the square crop window in the middle of the view and outlines the window
 * with a circle and a frame. The window's edges are kept in Edge; they are set from the screen
 * size as soon as the view is made, so the screen can place things by them before layout, and
 * again from the view's own size once it is laid out.
 */
public class CropOverlayView extends View {

    private static final int MARGIN_DP = 24;

    private final Paint mBackgroundPaint = new Paint();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final int mMargin;

    public CropOverlayView(Context context) {
        this(context, null);
    }

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mMargin = Math.round(MARGIN_DP * metrics.density);

        mBackgroundPaint.setColor(Color.parseColor("#B0000000"));
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * metrics.density);

        Edge.initCropWindow(metrics.widthPixels, metrics.heightPixels, mMargin);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Edge.initCropWindow(w, h, mMargin);
    }

    /**
     * The crop window in this view's pixels.
     */
    public Rect getImageBounds() {
        return new Rect((int) Edge.LEFT.getCoordinate(), (int) Edge.TOP.getCoordinate(),
                (int) Edge.RIGHT.getCoordinate(), (int) Edge.BOTTOM.getCoordinate());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF window = new RectF(Edge.LEFT.getCoordinate(), Edge.TOP.getCoordinate(),
                Edge.RIGHT.getCoordinate(), Edge.BOTTOM.getCoordinate());

        mPath.reset();
        mPath.setFillType(Path.FillType.EVEN_ODD);
        mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mPath.addRect(window, Path.Direction.CW);
        canvas.drawPath(mPath, mBackgroundPaint);

        canvas.drawRect(window, mBorderPaint);
        canvas.drawCircle(window.centerX(), window.centerY(), Edge.getWidth() / 2f, mBorderPaint);
    }
}
