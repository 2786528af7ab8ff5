/*
 * Formats chart value labels as the string returned by Utils.setCurrency(), followed by the value
 * with digit grouping and one decimal place.
 */
package au.jallemex.app.Utils.reportschartformatter;

import au.jallemex.app.Utils.Utils;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class MyValueFormatter implements ValueFormatter {

    private DecimalFormat mFormat;

    public MyValueFormatter() {
        // The pattern always shows at least one integer digit and exactly one decimal. In an
        // English locale 1234.56f becomes "1,234.6" and 0.04f becomes "0.0".
        mFormat = new DecimalFormat("###,###,###,##0.0");
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return Utils.setCurrency() +mFormat.format(value)+ ">";
    }
}
