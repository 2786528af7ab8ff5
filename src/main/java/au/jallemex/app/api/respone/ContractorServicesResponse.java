/*
 * Holds a response listing a contractor's services together with tax rates, categories, a message
 * type and text, an authorization flag, a date-time format and two product settings. Gson fills
 * the fields from their keys; the service list comes from "result" and the format from
 * "dateTime_format". getDate_format supplies and stores a default DateTimeFormat when the key was
 * absent, just as the matching getter in CategoriesServicesResponse does.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ContractorServicesCategories;
import au.jallemex.app.db.table.ServicesTaxRate;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ContractorServicesResponse implements Serializable {
    @SerializedName("result")
    private ArrayList<ContractorServices> contractorServices;
    @SerializedName("tax_rates")
    private ArrayList<ServicesTaxRate> taxRates;
    @SerializedName("categories")
    private ArrayList<ContractorServicesCategories> categories;
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("msg")
    private String msg;
    /**
     * Read through NumberToBooleanAdapter; getAuthrezed returns it boxed, and setAuthrezed(null)
     * throws NullPointerException on unboxing.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private boolean authrezed;
    @SerializedName("dateTime_format")
    private DateTimeFormat date_format;
    /**
     * Mapped from "product_required" and "product_visibility" as plain ints; each is 0 when its
     * key is missing.
     */
    @SerializedName("product_required")
    private int productRequired;
    @SerializedName("product_visibility")
    private int productVisibility;


    public Utils.MessageType getType() {
        return type;
    }

    public void setType(Utils.MessageType type) {
        this.type = type;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Boolean getAuthrezed() {
        return authrezed;
    }

    public void setAuthrezed(Boolean authrezed) {
        this.authrezed = authrezed;
    }

    public ArrayList<ContractorServicesCategories> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<ContractorServicesCategories> categories) {
        this.categories = categories;
    }

    public ArrayList<ServicesTaxRate> getTaxRates() {
        return taxRates;
    }

    public void setTaxRates(ArrayList<ServicesTaxRate> taxRates) {
        this.taxRates = taxRates;
    }

    public ArrayList<ContractorServices> getContractorServices() {
        return contractorServices;
    }

    public void setContractorServices(ArrayList<ContractorServices> contractorServices) {
        this.contractorServices = contractorServices;
    }

    /**
     * A new DateTimeFormat is made only on the first call that finds the field null, and later
     * calls return that same instance.
     */
    public DateTimeFormat getDate_format() {
        if (date_format==null)
            date_format=new DateTimeFormat();
        return date_format;
    }

    public void setDate_format(DateTimeFormat date_format) {
        this.date_format = date_format;
    }

    public int getProductRequired() {
        return productRequired;
    }

    public int getProductVisibility() {
        return productVisibility;
    }

    public void setProductRequired(int productRequired) {
        this.productRequired = productRequired;
    }

    public void setProductVisibility(int productVisibility) {
        this.productVisibility = productVisibility;
    }
}
