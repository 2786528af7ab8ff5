/*
 * Holds a Gson-deserialised pricing reply: an authorisation flag, a top-level total_price string
 * and a nested Result with service price, discounts, tax, time and totals. Result also carries a
 * list of AttributesPricesApp entries, each pairing an attribute id and display type with a list
 * of Values (value id and price), plus one PriceAttributes block. Every class here only stores
 * fields; none computes anything, so totals and discounts are used exactly as sent. Getters return
 * the stored references, so a caller that edits a returned list changes this object.
 */
package au.jallemex.customer.response;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.ContractorAttribute;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CustomerAttributesPricesResponse {


    private String total_price;

    public String getTotal_price() {
        return total_price;
    }

    public void setTotal_price(String total_price) {
        this.total_price = total_price;
    }


    /**
     * Gson reads this flag through the named adapter class instead of its default boolean
     * handling. If the key is missing, the primitive stays false.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private boolean authrezed;

    /**
     * This is null when the reply has no result object, so every read through getResult needs a
     * null check.
     */
    @SerializedName("result")
    private Result result;



    public boolean isAuthrezed() {
        return authrezed;
    }

    public void setAuthrezed(boolean authrezed) {
        this.authrezed = authrezed;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }



    /**
     * Amounts here mix String fields (service_price, discount) with double fields. A missing
     * numeric key therefore reads as 0, while a missing text key reads as null.
     */
    public class Result {

        @SerializedName("service_price")
        private String service_price;

        @SerializedName("service_discount")
        private double service_discount;

        @SerializedName("total")
        private double total;



        @SerializedName("total_discount")
        private double total_discount;

        /**
         * A plain int code that this class gives no meaning to; it is 0 when absent.
         */
        @SerializedName("service_discount_type")
        private int service_discount_type;

        @SerializedName("price_before_discount")
        private double price_before_discount;

        /**
         * This is text, unlike the double service_discount, so the caller must parse it before
         * doing arithmetic.
         */
        @SerializedName("discount")
        private String discount;
        @SerializedName("service_tax")
        private double service_tax;

        @SerializedName("service_time")
        private double service_time;




        public String getDiscount() {
            return discount;
        }

        public void setDiscount(String discount) {
            this.discount = discount;
        }

        public int getService_discount_type() {
            return service_discount_type;
        }

        public void setService_discount_type(int service_discount_type) {
            this.service_discount_type = service_discount_type;
        }

        public double getTotal_discount() {
            return total_discount;
        }

        public void setTotal_discount(double total_discount) {
            this.total_discount = total_discount;
        }

        public double getPrice_before_discount() {
            return price_before_discount;
        }

        public void setPrice_before_discount(double price_before_discount) {
            this.price_before_discount = price_before_discount;
        }





        public double getService_discount() {
            return service_discount;
        }

        public void setService_discount(double service_discount) {
            this.service_discount = service_discount;
        }

        public double getService_tax() {
            return service_tax;
        }

        public void setService_tax(double service_tax) {
            this.service_tax = service_tax;
        }

        public String getService_price() {
            return service_price;
        }

        public void setService_price(String service_price) {
            this.service_price = service_price;
        }

        public ArrayList<AttributesPricesApp> getAttributes_prices_app() {
            return attributes_prices_app;
        }

        public void setAttributes_prices_app(ArrayList<AttributesPricesApp> attributes_prices_app) {
            this.attributes_prices_app = attributes_prices_app;
        }

        /**
         * List of per-attribute price breakdowns; it is null rather than empty when the key is
         * missing.
         */
        @SerializedName("attributes_prices_app")
        private ArrayList<AttributesPricesApp> attributes_prices_app;

        /**
         * A single object under price_attributes, not a list like attributes_prices_app.
         */
        @SerializedName("price_attributes")
        private PriceAttributes price_attributes;

        public PriceAttributes getPrice_attributes() {
            return price_attributes;
        }

        public void setPrice_attributes(PriceAttributes price_attributes) {
            this.price_attributes = price_attributes;
        }

        /**
         * Setting total does not touch price_before_discount or total_discount, and nothing
         * recomputes one from the others.
         */
        public void setTotal(double total) {
            this.total = total;
        }

        public double getTotal() {
            return total;
        }

        public double getService_time() {
            return service_time;
        }

        public void setService_time(double service_time) {
            this.service_time = service_time;
        }
    }

    /**
     * One attribute's entry: its id, its display type and its priced values.
     */
    public class AttributesPricesApp {

        @SerializedName("attribute_id")
        private int attribute_id;

        @SerializedName("values")
        private ArrayList<Values> values;

        /**
         * The JSON key is type while the field has another name, so only the annotation binds
         * them. Renaming the key here breaks the mapping.
         */
        @SerializedName("type")
        private ContractorAttribute.ViewTypeContractor viewTypeContractor;

        public int getAttribute_id() {
            return attribute_id;
        }

        public void setAttribute_id(int attribute_id) {
            this.attribute_id = attribute_id;
        }


        public ContractorAttribute.ViewTypeContractor getViewTypeContractor() {
            return viewTypeContractor;
        }

        public void setViewTypeContractor(ContractorAttribute.ViewTypeContractor viewTypeContractor) {
            this.viewTypeContractor = viewTypeContractor;
        }

        public ArrayList<Values> getValues() {
            return values;
        }

        public void setValues(ArrayList<Values> values) {
            this.values = values;
        }



    }

    /**
     * The value id and the price are both kept as text, so a price such as "12.50" must be parsed
     * by the caller.
     */
    public class Values{

        @SerializedName("attribute_value_id")
        private String attribute_value_id;
        @SerializedName("price")
        private String price;

        public String getAttribute_value_id() {
            return attribute_value_id;
        }

        public void setAttribute_value_id(String attribute_value_id) {
            this.attribute_value_id = attribute_value_id;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }
    }
    /**
     * Uses the same key names as Result (discount, service_discount, service_discount_type), but
     * here service_discount is a String rather than a double. The two blocks can't be read
     * interchangeably.
     */
    public class PriceAttributes {
        @SerializedName("extra_charge")
        private String extra_charge;
        @SerializedName("discount")
        private String discount;
        @SerializedName("quantity")
        private String quantity;
        @SerializedName("price")
        private String price;
        @SerializedName("service_discount")
        private String service_discount;
        /**
         * The only numeric field in this block; it defaults to 0 when absent.
         */
        @SerializedName("service_discount_type")
        private int service_discount_type;

        public String getService_discount() {
            return service_discount;
        }

        public void setService_discount(String service_discount) {
            this.service_discount = service_discount;
        }

        public int getService_discount_type() {
            return service_discount_type;
        }

        public void setService_discount_type(int service_discount_type) {
            this.service_discount_type = service_discount_type;
        }

        public String getExtra_charge() {
            return extra_charge;
        }

        public void setExtra_charge(String extra_charge) {
            this.extra_charge = extra_charge;
        }

        public String getDiscount() {
            return discount;
        }

        public void setDiscount(String discount) {
            this.discount = discount;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getQuantity() {
            return quantity;
        }

        public void setQuantity(String quantity) {
            this.quantity = quantity;
        }
    }

}
