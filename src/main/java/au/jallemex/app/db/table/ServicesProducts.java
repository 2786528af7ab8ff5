/*
 * Stores the catalogue products of each contractor service and looks them up by key or by service.
 * Gson fills a product from JSON. Then setContractorServices links it to its service and rebuilds
 * m_id from copy_id and the service's service_id, so copy_id must be set before the service is.
 * save() then inserts the row, or overwrites the one under that key. getServiceProducts reads back
 * every product of one service by the service's database id.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A catalogue product offered with a contractor's service, read from the service's "products"
 * array. The key m_id is "<copy id>-<service id>", so the same product under two services is two
 * rows; copy_product_id is the copy id that booked products refer to.
 */
@DatabaseTable(tableName = "servicesProducts")
public class ServicesProducts implements Serializable {
    /**
     * Column and JSON names: m_id is the JSON key but the column is _id, and the remaining private
     * keys serve as both.
     */
    public static final String KEY_M_ID = "_id";
    public static final String KEY_CONTRACTOR_SERVICE_ID = "contractor_service_id";
    public static final String KEY_PRODUCT = "product";
    private static final String JSON_M_ID = "m_id";
    private static final String KEY_COPY_ID = "copy_id";
    private static final String KEY_COPY_PRODUCT_ID = "copy_product_id";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_MARKUP = "markup";
    private static final String KEY_PRODUCT_COST = "product_cost";
    private static final String KEY_SUB_TOTAL = "sub_total";

    @SerializedName(JSON_M_ID)
    @DatabaseField(columnName = KEY_M_ID, id = true)
    private String m_id;

    /**
     * Only the service's id is stored and loaded; without foreignAutoRefresh, the other fields of
     * a read row's ContractorServices stay unset until it is refreshed.
     */
    @DatabaseField(columnName = KEY_CONTRACTOR_SERVICE_ID, foreign = true)
    private ContractorServices contractorServices;

    @SerializedName(KEY_COPY_ID)
    @DatabaseField(columnName = KEY_COPY_ID)
    private int copy_id;

    /**
     * Set only through setCopy_product_id here, and not part of m_id.
     */
    @DatabaseField(columnName = KEY_COPY_PRODUCT_ID)
    private int copy_product_id;

    @SerializedName(KEY_PRODUCT)
    @DatabaseField(columnName = KEY_PRODUCT)
    private String product;

    @SerializedName(KEY_DESCRIPTION)
    @DatabaseField(columnName = KEY_DESCRIPTION)
    private String description;

    /**
     * The three amounts are doubles and stay 0 when the JSON leaves them out.
     */
    @SerializedName(KEY_MARKUP)
    @DatabaseField(columnName = KEY_MARKUP)
    private double markup;

    @SerializedName(KEY_PRODUCT_COST)
    @DatabaseField(columnName = KEY_PRODUCT_COST)
    private double productCost;

    @SerializedName(KEY_SUB_TOTAL)
    @DatabaseField(columnName = KEY_SUB_TOTAL)
    private double subTotal;

    public ServicesProducts() {
    }

    public String getM_id() {
        return m_id;
    }

    public void setM_id(String m_id) {
        this.m_id = m_id;
    }

    public ContractorServices getContractorServices() {
        return contractorServices;
    }

    public void setContractorServices(ContractorServices contractorServices) {
        this.contractorServices = contractorServices;
        // Example: copy_id 12 and service_id 5 give m_id "12-5". Passing null keeps the previous
        // m_id, and changing copy_id later does not update m_id until this setter runs again.
        if (contractorServices != null)
            this.m_id = copy_id + "-" + contractorServices.getService_id();
    }

    public int getCopy_id() {
        return copy_id;
    }

    public void setCopy_id(int copy_id) {
        this.copy_id = copy_id;
    }

    public int getCopy_product_id() {
        return copy_product_id;
    }

    public void setCopy_product_id(int copy_product_id) {
        this.copy_product_id = copy_product_id;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getMarkup() {
        return markup;
    }

    public void setMarkup(double markup) {
        this.markup = markup;
    }

    public double getProductCost() {
        return productCost;
    }

    public void setProductCost(double productCost) {
        this.productCost = productCost;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    public void save() {
        try {
            // Keyed by m_id, so a stored row with the same key is overwritten; failures are only
            // printed.
            MainApplication.servicesProductsDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for no match and for a query error alike.
     */
    public static ServicesProducts getServiceProductByID(String m_id) {
        try {
            // SelectArg binds m_id as a query argument instead of writing the text into the SQL.
            return MainApplication.servicesProductsDao.queryBuilder().where().eq(KEY_M_ID, new SelectArg(m_id)).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The products of the contractor's service by name; an empty list for no service or an error.
     */
    public static List<ServicesProducts> getServiceProducts(ContractorServices contractorServices) {
        List<ServicesProducts> products = new ArrayList<>();
        if (contractorServices == null)
            return products;
        try {
            QueryBuilder<ServicesProducts, Integer> queryBuilder = MainApplication.servicesProductsDao.queryBuilder();
            // Compares contractor_service_id with the service's id, the same value the foreign
            // field stores when a product is saved with this service.
            queryBuilder.where().eq(KEY_CONTRACTOR_SERVICE_ID, contractorServices.getId());
            // Products come back in ascending order of product name.
            queryBuilder.orderBy(KEY_PRODUCT, true);
            products = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return products;
    }
}
