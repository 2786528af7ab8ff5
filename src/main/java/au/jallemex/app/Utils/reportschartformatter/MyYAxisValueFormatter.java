/*
 * Formats chart Y-axis labels as the string from Utils.setCurrency() followed by the value with
 * grouped digits and one decimal place, the same pattern the value-label formatter uses.
 */
package au.jallemex.app.Utils.reportschartformatter;

import au.jallemex.app.Utils.Utils;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

public class MyYAxisValueFormatter implements YAxisValueFormatter {

    private DecimalFormat mFormat;

    public MyYAxisValueFormatter() {
        // For example, 2500f is shown as "2,500.0" after the currency prefix, and -3.25f as "-3.2"
        // because DecimalFormat rounds half-even by default.
        mFormat = new DecimalFormat("###,###,###,##0.0");
    }

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        return Utils.setCurrency()+ mFormat.format(value);
    }
}
