/*
 * Draws a polyline through caller-supplied pixel points, with a dot at each point. Tapping near a
 * point toggles its selection; a selected point gets a larger dot and a value label. Tapping the
 * label of a selected point whose value is positive opens EarningsActivity for that point's date
 * range. setDataSet must be called before touches or drawing. Its lists are index-aligned, and
 * onTouchEvent repeats onDraw's label placement to hit-test labels, so the two must change
 * together.
 */
package au.jallemex.app.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.activity.EarningsActivity;
import au.jallemex.app.app.MainApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HorizontalLineChart extends View {
    /**
     * Pixel coordinates of each point, in drawing order.
     */
    ArrayList<Point> dataSet = new ArrayList<Point>();
    /**
     * Selection flag per point, at the same index as dataSet; setDataSet resets every flag to
     * false.
     */
    ArrayList<Boolean> isClicked = new ArrayList<Boolean>();
    /**
     * Label text per point; it is parsed with Float.parseFloat, so each entry must be numeric
     * text.
     */
    ArrayList<String> values = new ArrayList<String>();
    /**
     * Calendar per point, read from the end: point i uses element size-1-i.
     */
    ArrayList<Calendar> weeklyMonthlyYearlyXVals = new ArrayList<>();
    /**
     * Black text paint with 40px text, used to draw and measure labels.
     */
    Paint paint;
    Canvas canvas;

    static final String DAILY = "daily";
    static final String MONTHLY = "monthly";
    static final String FIRST_DAY = "first_day";
    static final String LAST_DAY = "last_day";
    /**
     * Intent extra keys and type values passed to EarningsActivity.
     */
    static final String TYPE = "type";

    public HorizontalLineChart(Context context) {
        super(context);
        init();
        setBackgroundColor(Color.TRANSPARENT);
    }

    public HorizontalLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        setBackgroundColor(Color.TRANSPARENT);
    }

    public HorizontalLineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        setBackgroundColor(Color.TRANSPARENT);
    }


    /**
     * The lists are stored by reference, and lookups index values and xValues by points' size, so
     * both must be at least that long.
     */
    public void setDataSet(ArrayList<Point> points, ArrayList<String> values1, ArrayList<Calendar> xValues) {
        this.isClicked = new ArrayList<Boolean>();
        this.dataSet = points;
        this.values = values1;
        this.weeklyMonthlyYearlyXVals = xValues;
        for (int i = 0; i < points.size(); i++) {
            isClicked.add(false);
        }
    }


    /**
     * Only ACTION_DOWN is handled; returning false means the rest of the gesture is not delivered
     * to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        float x = motionEvent.getX();
        float y = motionEvent.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                for (int i = 0; i < dataSet.size(); i++) {
                    float width = paint.measureText(values.get(i));
                    // Point hit box runs from x-30 to x+20 and y-30 to y+30; a hit toggles
                    // selection and redraws.
                    if (x > dataSet.get(i).x - 30 && x < dataSet.get(i).x + 20 && y > dataSet.get(i).y - 30 && y < dataSet.get(i).y + 30) {
                        if (isClicked.get(i)) {
                            isClicked.set(i, false);
                            invalidate();
                        } else {
                            isClicked.set(i, true);
                            invalidate();
                        }
                    } else {
                        // To get screen width.
                        DisplayMetrics outMetrics = new DisplayMetrics();
                        // Screen width rather than view width is used, the same as in onDraw, so
                        // hit areas line up with drawn labels.
                        MainApplication.sLastActivity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                        int screenWidth = outMetrics.widthPixels;

                        if (dataSet.get(i).x + 40 + paint.measureText(values.get(i)) > screenWidth) {
                            // Reduces to x + w/2 > screenWidth, where w is the label width; the
                            // label is then pinned to the right edge, 60px below the point.
                            if (dataSet.get(i).x - (paint.measureText(values.get(i)) / 2) + paint.measureText(values.get(i)) > screenWidth) {
                                // For example, with screenWidth 1080 and w 100 the hit range is x
                                // from 980 to 1110, and y from point.y+20 to point.y+100.
                                if (x > (screenWidth - paint.measureText(values.get(i)) - 20 + 20) && x < (screenWidth - paint.measureText(values.get(i)) - 20 + width + 50)
                                        && y > dataSet.get(i).y + 60 - 40 && y < dataSet.get(i).y + 60 + 40) {
                                    if (isClicked.get(i)) {
                                        // Only selected points with a positive value open details,
                                        // matching the only case where onDraw shows a label.
                                        if (Float.parseFloat(values.get(i)) > 0) {
                                            clickOnValue(i);
                                        }
                                    }
                                }
                            } else {
                                if (x > dataSet.get(i).x - (paint.measureText(values.get(i)) / 2) + 20 && x < dataSet.get(i).x - (paint.measureText(values.get(i)) / 2) + width + 50
                                        && y > dataSet.get(i).y + 60 - 40 && y < dataSet.get(i).y + 60 + 40) {
                                    if (isClicked.get(i)) {
                                        if (Float.parseFloat(values.get(i)) > 0) {
                                            clickOnValue(i);
                                        }
                                    }


                                }
                            }
                        } else {
                            // Label drawn right of the point: hit range is x+20 to x+w+50, within
                            // 40px above or below the point.
                            if (x > dataSet.get(i).x + 20 && x < dataSet.get(i).x + width + 50
                                    && y > dataSet.get(i).y - 40 && y < dataSet.get(i).y + 40) {
                                if (isClicked.get(i)) {
                                    if (Float.parseFloat(values.get(i)) > 0) {
                                        clickOnValue(i);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Exactly 12 points selects a whole calendar month; any other count selects one day starting
     * at the stored calendar's time.
     */
    private void clickOnValue(int position) {
        if (dataSet.size() == 12) {

            Calendar calendar = weeklyMonthlyYearlyXVals.get(dataSet.size() - 1 - position);
            // For example, February of a non-leap year gives day 1 to day 28, keeping the stored
            // time of day.
            calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            Date firstDayOfMonth = calendar.getTime();
            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            Date lastDayOfMonth = calendar.getTime();

            Intent intent = new Intent(MainApplication.sLastActivity, EarningsActivity.class);
            intent.putExtra(FIRST_DAY, firstDayOfMonth.getTime());
            intent.putExtra(LAST_DAY, lastDayOfMonth.getTime());
            intent.putExtra(TYPE, MONTHLY);
            MainApplication.sLastActivity.startActivity(intent);
        } else if (dataSet.size() > 12) {
            Calendar calendar1 = weeklyMonthlyYearlyXVals.get(dataSet.size() - 1 - position);
            Calendar calendar = (Calendar) (calendar1.clone());
            Date firstDayOfWeek = calendar.getTime();
            Calendar calendar3 = (Calendar) calendar.clone();
            // Adding 23h 59m 59s to a start at 00:00:00 gives 23:59:59 on the same day.
            calendar3.add(Calendar.HOUR_OF_DAY, 23);
            calendar3.add(Calendar.MINUTE, 59);
            calendar3.add(Calendar.SECOND, 59);
            Date lastDayOfWeek = calendar3.getTime();


            Intent intent = new Intent(MainApplication.sLastActivity, EarningsActivity.class);
            intent.putExtra(FIRST_DAY, firstDayOfWeek.getTime());
            intent.putExtra(LAST_DAY, lastDayOfWeek.getTime());
            intent.putExtra(TYPE, DAILY);
            MainApplication.sLastActivity.startActivity(intent);
        } else {
            Calendar calendar1 = weeklyMonthlyYearlyXVals.get(dataSet.size() - 1 - position);
            Date firstDayOfWeek = calendar1.getTime();

            Calendar calendar3 = (Calendar) calendar1.clone();
            calendar3.add(Calendar.HOUR_OF_DAY, 23);
            calendar3.add(Calendar.MINUTE, 59);
            calendar3.add(Calendar.SECOND, 59);
            Date lastDayOfWeek = calendar3.getTime();


            Intent intent = new Intent(MainApplication.sLastActivity, EarningsActivity.class);
            intent.putExtra(FIRST_DAY, firstDayOfWeek.getTime());
            intent.putExtra(LAST_DAY, lastDayOfWeek.getTime());
            intent.putExtra(TYPE, DAILY);
            MainApplication.sLastActivity.startActivity(intent);
        }
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.parseColor("#000000"));
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Offsets used elsewhere are fixed pixel values, so they do not scale with this text size.
        paint.setTextSize(40.0f);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas = canvas;
        setBackgroundColor(Color.TRANSPARENT);
        // This local paint shadows the field: it uses the primary colour for lines and dots, while
        // this.paint draws text.
        Paint paint = new Paint();
        Path lines = new Path();
        paint.setColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        DisplayMetrics outMetrics = new DisplayMetrics();
        MainApplication.sLastActivity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        int screenWidth = outMetrics.widthPixels;

        for (int i = 0; i < dataSet.size(); i++) {
            if (i < dataSet.size() - 1) {
                // Each pair of consecutive points is its own subpath, so n points give n-1
                // segments.
                lines.moveTo(dataSet.get(i).x, dataSet.get(i).y);
                lines.lineTo(dataSet.get(i + 1).x, dataSet.get(i + 1).y);
                lines.close();
            }
            // Selected points with positive values get a 13px dot and a label; all others get a
            // 7px dot.
            if (isClicked.get(i) && Float.parseFloat(values.get(i)) > 0) {
                canvas.drawCircle(dataSet.get(i).x, dataSet.get(i).y, 13, paint);
                // Only the value is measured, not the appended suffix, when deciding whether the
                // label fits to the right.
                if (dataSet.get(i).x + 40 + this.paint.measureText(values.get(i)) > screenWidth) {
                    if (dataSet.get(i).x - (this.paint.measureText(values.get(i)) / 2) + this.paint.measureText(values.get(i)) > screenWidth) {
                        canvas.drawText(values.get(i) + " " + getContext().getString(R.string.greater_than),
                                screenWidth - this.paint.measureText(values.get(i)) - 20,
                                dataSet.get(i).y + 60, this.paint);
                    } else {
                        canvas.drawText(values.get(i) + " " + getContext().getString(R.string.greater_than),
                                (dataSet.get(i).x - (this.paint.measureText(values.get(i)) / 2)),
                                dataSet.get(i).y + 60, this.paint);
                    }
                } else {
                    // Default placement sits 40px right of the point and 10px below its centre.
                    canvas.drawText(values.get(i) + " " + getContext().getString(R.string.greater_than),
                            dataSet.get(i).x + 40,
                            dataSet.get(i).y + 10, this.paint);
                }
            } else {
                canvas.drawCircle(dataSet.get(i).x, dataSet.get(i).y, 7, paint);

            }
        }
        // Drawn with a 5px stroke, so each two-point segment shows as a line.
        lines.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(lines, paint);
    }
}
