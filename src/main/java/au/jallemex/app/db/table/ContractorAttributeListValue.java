package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.respone.ServicePackage;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One choice of a list attribute (dropdown, set, multiselect) of a contractor's service, read from
 * the attribute's "attribute_values" array. toString gives the value's text, so spinner adapters
 * show it.
 */
@DatabaseTable(tableName = "contractorAttributeListValue")
public class ContractorAttributeListValue implements Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_CONTRACTOR_ATTRIBUTE_ID = "contractor_attribute_id";
    public static final String KEY_ATTRIBUTE_VALUE_ID = "attribute_value_id";
    public static final String KEY_ATTRIBUTE_ID = "attribute_id";
    public static final String KEY_ATTRIBUTE_VALUE = "attribute_value";
    public static final String KEY_COST = "cost";
    public static final String KEY_EXTRA_INFO = "extra_info";
    public static final String KEY_UNIT_PRICE = "unit_price";
    public static final String KEY_ADDITIONAL_TIME = "additional_time";
    public static final String KEY_IMAGES = "images";
    public static final String KEY_DEPENDENCY = "dependency";
    public static final String KEY_IS_CANCEL_OTHERS = "is_cancel_others";
    public static final String KEY_IS_DELETED = "is_deleted";
    private static final String JSON_SERVICE_PACKAGES = "service_packages";

    /**
     * "<service attribute id>_<attribute_value_id>", set with the attribute. The same list value
     * can belong to the attribute of several services, so its own id alone would let the last
     * service saved take it from the others.
     */
    @DatabaseField(columnName = KEY_ID, id = true)
    private String id;

    @DatabaseField(columnName = KEY_CONTRACTOR_ATTRIBUTE_ID, foreign = true)
    private ContractorAttribute contractor_type_attribute;

    @SerializedName(KEY_ATTRIBUTE_VALUE_ID)
    @DatabaseField(columnName = KEY_ATTRIBUTE_VALUE_ID)
    private int attribute_value_id;

    @SerializedName(KEY_ATTRIBUTE_ID)
    @DatabaseField(columnName = KEY_ATTRIBUTE_ID)
    private int attribute_id;

    @SerializedName(KEY_ATTRIBUTE_VALUE)
    @DatabaseField(columnName = KEY_ATTRIBUTE_VALUE)
    private String attribute_value;

    @SerializedName(KEY_COST)
    @DatabaseField(columnName = KEY_COST)
    private String cost;

    @SerializedName(KEY_EXTRA_INFO)
    @DatabaseField(columnName = KEY_EXTRA_INFO)
    private String extra_info;

    @SerializedName(KEY_UNIT_PRICE)
    @DatabaseField(columnName = KEY_UNIT_PRICE)
    private String unit_price;

    @SerializedName(KEY_ADDITIONAL_TIME)
    @DatabaseField(columnName = KEY_ADDITIONAL_TIME)
    private String additional_time;

    /**
     * Links of the pictures of the choice, relative to the site.
     */
    @SerializedName(KEY_IMAGES)
    @DatabaseField(columnName = KEY_IMAGES, dataType = DataType.SERIALIZABLE)
    private ArrayList<String> images;

    /**
     * Ids of the attributes shown only while this choice is selected. The list has no column; it
     * is stored as the comma separated dependencyString.
     */
    @SerializedName(KEY_DEPENDENCY)
    private ArrayList<Integer> dependency;

    @DatabaseField(columnName = KEY_DEPENDENCY)
    private String dependencyString;

    /**
     * 1 when choosing this value clears the other choices of a multiselect.
     */
    @SerializedName(KEY_IS_CANCEL_OTHERS)
    @DatabaseField(columnName = KEY_IS_CANCEL_OTHERS)
    private int is_cancel_others;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(KEY_IS_DELETED)
    @DatabaseField(columnName = KEY_IS_DELETED)
    private boolean is_deleted;

    @SerializedName(JSON_SERVICE_PACKAGES)
    private ArrayList<ServicePackage> service_packages;

    public ContractorAttributeListValue() {
    }

    public ContractorAttribute getContractor_type_attribute() {
        return contractor_type_attribute;
    }

    public void setContractor_type_attribute(ContractorAttribute contractor_type_attribute) {
        this.contractor_type_attribute = contractor_type_attribute;
        if (contractor_type_attribute != null)
            id = contractor_type_attribute.getId() + "_" + attribute_value_id;
    }

    public int getAttribute_value_id() {
        return attribute_value_id;
    }

    public void setAttribute_value_id(int attribute_value_id) {
        this.attribute_value_id = attribute_value_id;
    }

    public int getAttribute_id() {
        return attribute_id;
    }

    public void setAttribute_id(int attribute_id) {
        this.attribute_id = attribute_id;
    }

    public String getAttribute_value() {
        return attribute_value;
    }

    public void setAttribute_value(String attribute_value) {
        this.attribute_value = attribute_value;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getExtra_info() {
        return extra_info;
    }

    public void setExtra_info(String extra_info) {
        this.extra_info = extra_info;
    }

    public String getUnit_price() {
        return unit_price;
    }

    public void setUnit_price(String unit_price) {
        this.unit_price = unit_price;
    }

    public String getAdditional_time() {
        return additional_time;
    }

    public void setAdditional_time(String additional_time) {
        this.additional_time = additional_time;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    /**
     * For a row read back from the table, the list is rebuilt from dependencyString.
     */
    public ArrayList<Integer> getDependency() {
        if (dependency == null && dependencyString != null && !dependencyString.isEmpty()) {
            dependency = new ArrayList<>();
            for (String attributeId : dependencyString.split(",")) {
                dependency.add(Integer.parseInt(attributeId.trim()));
            }
        }
        return dependency;
    }

    public void setDependency(ArrayList<Integer> dependency) {
        this.dependency = dependency;
    }

    public String getDependencyString() {
        return dependencyString;
    }

    /**
     * Stores the dependency list as text, for example [4, 9] as "4,9"; no list gives an empty
     * string.
     */
    public void setDependencyString() {
        StringBuilder builder = new StringBuilder();
        if (dependency != null) {
            for (Integer attributeId : dependency) {
                if (builder.length() > 0)
                    builder.append(",");
                builder.append(attributeId);
            }
        }
        dependencyString = builder.toString();
    }

    public int getIs_cancel_others() {
        return is_cancel_others;
    }

    public boolean is_deleted() {
        return is_deleted;
    }

    public ArrayList<ServicePackage> getService_packages() {
        return service_packages;
    }

    @Override
    public String toString() {
        return attribute_value;
    }
}
