/*
 * Holds one product line of a booked service: Gson fills it from JSON through the @SerializedName
 * keys, and ORMLite stores it in the bookingServiceProducts table through the DAO on
 * MainApplication. Most JSON keys equal the column names; the quantity is the one exception, read
 * from "ltr" but stored under "quantity". The row points at its booked service through the
 * booking_service_id foreign column. save inserts or updates by the generated id, and delete
 * removes the row matching the object's id.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * A product used on a booked service, read from the service's "service_products" array with the
 * keys the app sends when it saves the service. A catalogue product names its ServicesProducts
 * copy through productID; a custom product (is_custom 1) only has a name.
 */
@DatabaseTable(tableName = "bookingServiceProducts")
public class BookingServiceProducts implements Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_BOOKING_SERVICE_ID = "booking_service_id";
    private static final String KEY_PRODUCT = "product";
    private static final String KEY_PRODUCT_ID = "product_id";
    private static final String KEY_QUANTITY = "quantity";
    /**
     * The JSON name of the quantity, which differs from its column name KEY_QUANTITY.
     */
    private static final String JSON_QUANTITY = "ltr";
    private static final String KEY_DISCOUNT = "discount";
    private static final String KEY_DISCOUNT_TYPE = "discount_type";
    private static final String KEY_SUB_TOTAL = "sub_total";
    private static final String KEY_IS_CUSTOM = "is_custom";
    private static final String KEY_MARKUP = "markup";
    private static final String KEY_MARKUP_TYPE = "markup_type";
    private static final String KEY_PRODUCT_COST = "product_cost";
    private static final String KEY_TAX_RATE_ID = "tax_rate_id";
    private static final String KEY_TAX_RATE_VALUE = "tax_rate";
    private static final String KEY_PRODUCT_TAX = "product_tax";

    /**
     * Assigned by the database on the first create; until then it is null and createOrUpdate
     * inserts.
     */
    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    /**
     * The booked service; Booking.save and EditServiceActivity point each product at it before
     * saving.
     */
    @DatabaseField(columnName = KEY_BOOKING_SERVICE_ID, foreign = true)
    private BookingService bookingService;

    /**
     * The product's display name, and the only name a custom product has.
     */
    @SerializedName(KEY_PRODUCT)
    @DatabaseField(columnName = KEY_PRODUCT)
    private String product;

    /**
     * As an int, a missing JSON key reads as 0.
     */
    @SerializedName(KEY_PRODUCT_ID)
    @DatabaseField(columnName = KEY_PRODUCT_ID)
    private int productID;

    /**
     * Read from the JSON key "ltr" but written to the "quantity" column.
     */
    @SerializedName(JSON_QUANTITY)
    @DatabaseField(columnName = KEY_QUANTITY)
    private double quantity;

    /**
     * Its meaning, amount or percentage, comes from discountType; this class applies neither.
     */
    @SerializedName(KEY_DISCOUNT)
    @DatabaseField(columnName = KEY_DISCOUNT)
    private double discount;

    /**
     * "%" for a percentage, "$" for an amount.
     */
    @SerializedName(KEY_DISCOUNT_TYPE)
    @DatabaseField(columnName = KEY_DISCOUNT_TYPE)
    private String discountType;

    /**
     * Kept as received or set; nothing in this class recomputes it from quantity, discount or
     * markup.
     */
    @SerializedName(KEY_SUB_TOTAL)
    @DatabaseField(columnName = KEY_SUB_TOTAL)
    private double subTotal;

    /**
     * An int flag rather than a boolean, kept as the JSON carries it; 1 marks a custom product.
     */
    @SerializedName(KEY_IS_CUSTOM)
    @DatabaseField(columnName = KEY_IS_CUSTOM)
    private int is_custom;

    /**
     * Read together with markup_type; no price is worked out here.
     */
    @SerializedName(KEY_MARKUP)
    @DatabaseField(columnName = KEY_MARKUP)
    private double markup;

    /**
     * "%" for a percentage, "$" for an amount.
     */
    @SerializedName(KEY_MARKUP_TYPE)
    @DatabaseField(columnName = KEY_MARKUP_TYPE)
    private String markup_type;

    /**
     * Stored as given, with no link to the catalogue product's current price.
     */
    @SerializedName(KEY_PRODUCT_COST)
    @DatabaseField(columnName = KEY_PRODUCT_COST)
    private double productCost;

    /**
     * The id of the tax rate used, kept beside the rate itself.
     */
    @SerializedName(KEY_TAX_RATE_ID)
    @DatabaseField(columnName = KEY_TAX_RATE_ID)
    private int tax_rate_id;

    /**
     * The rate value, stored under the JSON and column name "tax_rate".
     */
    @SerializedName(KEY_TAX_RATE_VALUE)
    @DatabaseField(columnName = KEY_TAX_RATE_VALUE)
    private double tax_rate_value;

    /**
     * The tax amount as given; it is not derived here from tax_rate_value.
     */
    @SerializedName(KEY_PRODUCT_TAX)
    @DatabaseField(columnName = KEY_PRODUCT_TAX)
    private double product_tax;

    /**
     * ORMLite needs a no-argument constructor to build rows read back from the table.
     */
    public BookingServiceProducts() {
    }

    public BookingService getBookingService() {
        return bookingService;
    }

    public void setBookingService(BookingService bookingService) {
        this.bookingService = bookingService;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public int getProductID() {
        return productID;
    }

    public void setProductID(int productID) {
        this.productID = productID;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    public int getIs_custom() {
        return is_custom;
    }

    public void setIs_custom(int is_custom) {
        this.is_custom = is_custom;
    }

    public double getMarkup() {
        return markup;
    }

    public void setMarkup(double markup) {
        this.markup = markup;
    }

    public String getMarkup_type() {
        return markup_type;
    }

    public void setMarkup_type(String markup_type) {
        this.markup_type = markup_type;
    }

    public double getProductCost() {
        return productCost;
    }

    public void setProductCost(double productCost) {
        this.productCost = productCost;
    }

    public int getTax_rate_id() {
        return tax_rate_id;
    }

    public void setTax_rate_id(int tax_rate_id) {
        this.tax_rate_id = tax_rate_id;
    }

    public double getTax_rate_value() {
        return tax_rate_value;
    }

    public void setTax_rate_value(double tax_rate_value) {
        this.tax_rate_value = tax_rate_value;
    }

    public double getProduct_tax() {
        return product_tax;
    }

    public void setProduct_tax(double product_tax) {
        this.product_tax = product_tax;
    }

    /**
     * createOrUpdate inserts when id is null and otherwise updates that row; an SQLException is
     * only printed.
     */
    public void save() {
        try {
            MainApplication.bookingServiceProductsDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void delete(BookingServiceProducts bookingServiceProducts) {
        try {
            // Deletes by the object's id, so only the row this object was saved as or read from is
            // removed.
            MainApplication.bookingServiceProductsDao.delete(bookingServiceProducts);
        } catch (Exception e) {
            // Failures are recorded to Crashlytics and printed; the caller is not told.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
