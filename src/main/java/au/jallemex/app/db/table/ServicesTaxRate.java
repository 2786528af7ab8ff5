package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A tax rate of the company, as sent with the contractor's services ("tax_rates"). toString gives
 * the name, so spinner adapters show it. service_tax is only a working total and is not stored.
 */
@DatabaseTable(tableName = "servicesTaxRate")
public class ServicesTaxRate implements Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_VALUE = "value";
    public static final String KEY_COMPANY_ID = "company_id";
    private static final String JSON_ID = "id";

    @SerializedName(JSON_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    private Integer taxRateId;

    @SerializedName(KEY_NAME)
    @DatabaseField(columnName = KEY_NAME)
    private String name;

    /**
     * The rate in percent.
     */
    @SerializedName(KEY_VALUE)
    @DatabaseField(columnName = KEY_VALUE)
    private double taxRateValue;

    @SerializedName(KEY_COMPANY_ID)
    @DatabaseField(columnName = KEY_COMPANY_ID)
    private int company_id;

    private double service_tax;

    public ServicesTaxRate() {
    }

    public Integer getTaxRateId() {
        return taxRateId;
    }

    public void setTaxRateId(Integer taxRateId) {
        this.taxRateId = taxRateId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getTaxRateValue() {
        return taxRateValue;
    }

    public void setTaxRateValue(double taxRateValue) {
        this.taxRateValue = taxRateValue;
    }

    public int getCompany_id() {
        return company_id;
    }

    public void setCompany_id(int company_id) {
        this.company_id = company_id;
    }

    public double getService_tax() {
        return service_tax;
    }

    public void setService_tax(double service_tax) {
        this.service_tax = service_tax;
    }

    public void save() {
        try {
            MainApplication.servicesTaxRatesDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every stored rate in id order; an empty list when the query fails.
     */
    public static List<ServicesTaxRate> getServicesTaxRates() {
        List<ServicesTaxRate> servicesTaxRates = new ArrayList<>();
        try {
            QueryBuilder<ServicesTaxRate, Integer> queryBuilder = MainApplication.servicesTaxRatesDao.queryBuilder();
            queryBuilder.orderBy(KEY_ID, true);
            servicesTaxRates = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return servicesTaxRates;
    }

    /**
     * The rate with this id, or null for a null id, no match or an error.
     */
    public static ServicesTaxRate getServicesTaxRatesValueById(Integer taxRateId) {
        if (taxRateId == null)
            return null;
        try {
            return MainApplication.servicesTaxRatesDao.queryBuilder().where().eq(KEY_ID, taxRateId).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
