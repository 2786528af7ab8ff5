package au.jallemex.app.db.table;

import com.google.gson.annotations.SerializedName;

/**
 * A suggested tip from the company's tip settings: tip_value is an amount ("amount_only") or a
 * percentage of the payment ("percent_only"). tip_amount holds the tip worked out for the
 * payment, or the amount typed by the user with an empty type.
 */
public class CompanyTipValues {

    @SerializedName("tip_type")
    private String tip_type;

    @SerializedName("tip_value")
    private double tip_value;

    @SerializedName("tip_amount")
    private double tip_amount;

    public CompanyTipValues() {
    }

    public String getTip_type() {
        return tip_type;
    }

    public void setTip_type(String tip_type) {
        this.tip_type = tip_type;
    }

    public double getTip_value() {
        return tip_value;
    }

    public double getTip_amount() {
        return tip_amount;
    }

    public void setTip_amount(double tip_amount) {
        this.tip_amount = tip_amount;
    }
}
