/*
 * Gson model of a message type and a nested result holding a tax rate and the company's tip
 * values.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.db.table.CompanyTipValues;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CompanyTipSettings {
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("result")
    private ResultObject result;

    public Utils.MessageType getType() {
        return type;
    }

    public ResultObject getResult() {
        return result;
    }

    public class ResultObject {
        /**
         * A primitive double, so a missing rate reads as 0.0, not null.
         */
        @SerializedName("tax_rate_value")
        private double tax_rate_value;
        /**
         * Null, not an empty list, when the key is absent.
         */
        @SerializedName("company_tip_values")
        private ArrayList<CompanyTipValues> company_tip_values;

        public double getTax_rate_value() {
            return tax_rate_value;
        }

        public ArrayList<CompanyTipValues> getCompany_tip_values() {
            return company_tip_values;
        }
    }
}
