/*
 * Plain Gson model of one currency record, mapping six JSON keys (id, name, acronym, symbol,
 * unicode and the currency_fontAwsome key) to read-only getters. A key absent from the JSON leaves
 * its String field null and currency_id at 0, so callers cannot tell a missing id from an id of
 * zero.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

public class Currency {
    @SerializedName("currency_id")
    private int currency_id;
    @SerializedName("currency_name")
    private String currency_name;
    @SerializedName("currency_acronym")
    private String currency_acronym;
    @SerializedName("currency_symbol")
    private String currency_symbol;
    @SerializedName("currency_unicode")
    private String currency_unicode;
    @SerializedName("currency_fontAwsome")
    private String currency_fontAwsome;

    public int getCurrency_id() {
        return currency_id;
    }

    public String getCurrency_name() {
        return currency_name;
    }

    public String getCurrency_acronym() {
        return currency_acronym;
    }

    public String getCurrency_symbol() {
        return currency_symbol;
    }

    public String getCurrency_unicode() {
        return currency_unicode;
    }

    public String getCurrency_fontAwsome() {
        return currency_fontAwsome;
    }
}
