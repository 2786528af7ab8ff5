/*
 * Maps a company service category between the categories JSON, which Gson reads through the
 * SerializedName keys, and the contractorServicesCategories table, which ORMLite writes through
 * the DatabaseField columns. save() is the only write path and goes through
 * MainApplication.contractorServicesCategoriesDao.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.api.respone.ServiceCategoryObject;
import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A service category of the company, sent with the contractor's services and by the categories
 * calls. The services of a category come only with the JSON and are not stored.
 */
@DatabaseTable(tableName = "contractorServicesCategories")
public class ContractorServicesCategories implements Serializable {
    /**
     * Primary key column. Gson fills the same field from the JSON key category_id, so the server's
     * id becomes the row id and saving the same category twice updates one row.
     */
    public static final String KEY_CATEGORY_ID = "_id";
    private static final String JSON_CATEGORY_ID = "category_id";
    private static final String KEY_CATEGORY_NAME = "category_name";
    private static final String KEY_CATEGORY_IMAGE_COMPRESSED = "category_image_compressed";
    private static final String KEY_DESCRIPTION = "description";
    private static final String JSON_SERVICES = "services";

    @SerializedName(JSON_CATEGORY_ID)
    @DatabaseField(columnName = KEY_CATEGORY_ID, id = true)
    private int category_id;

    @SerializedName(KEY_CATEGORY_NAME)
    @DatabaseField(columnName = KEY_CATEGORY_NAME)
    private String category_name;

    /**
     * Link of the category picture, relative to the file path of the site.
     */
    @SerializedName(KEY_CATEGORY_IMAGE_COMPRESSED)
    @DatabaseField(columnName = KEY_CATEGORY_IMAGE_COMPRESSED)
    private String category_image_compressed;

    @SerializedName(KEY_DESCRIPTION)
    @DatabaseField(columnName = KEY_DESCRIPTION)
    private String description;

    /**
     * Has no DatabaseField, so a category read back from the table returns null from
     * getServices(). Only an instance parsed from JSON carries services.
     */
    @SerializedName(JSON_SERVICES)
    private ArrayList<ServiceCategoryObject> services;

    public ContractorServicesCategories() {
    }

    public int getCategory_id() {
        return category_id;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getCategory_image_compressed() {
        return category_image_compressed;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<ServiceCategoryObject> getServices() {
        return services;
    }

    /**
     * createOrUpdate inserts when no row has this category id and updates that row otherwise. An
     * SQL error is only printed, so the caller gets no sign that the save failed.
     */
    public void save() {
        try {
            MainApplication.contractorServicesCategoriesDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
