/*
 * Holds one attribute of a contractor service, mapped both to the ORMLite table
 * contractorAttribute and to Gson JSON keys, so a parsed server object can be saved and read back
 * as the same type. Fields with @DatabaseField persist; fields that carry only @SerializedName
 * (images, is_hidden_customer) or no annotation (originals, selected values, requiredError,
 * position_in_pager) exist only on the in-memory object. Several getters replace a null field with
 * a default and store it, so reading a value can change what a later save writes. Static helpers
 * look rows up through MainApplication.contractorAttributeDao and order lists by the order column.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@DatabaseTable(tableName = "contractorAttribute")
public class ContractorAttribute implements Serializable {

    private final String KEY_CONTRACTOR_SERVICE_ATTRIBUTE_ID = "_id";
    private final String KEY_CONTRACTOR_ATTRIBUTE_ID = "attribute_id";
    private final String KEY_CONTRACTOR_ATTRIBUTE_DEFAULT_VALUE = "default_value";
    private final String KEY_CONTRACTOR_IS_READONLY = "is_readonly";
    private final String KEY_CONTRACTOR_ATTRIBUTE_NAME = "attribute_name";
    private final String KEY_CONTRACTOR_ATTRIBUTE_TYPE_ID = "attribute_type_id";
    /**
     * Static because the static query helpers use it, and a static method cannot refer to an
     * instance field even when it is a constant.
     */
    private static final String KEY_CONTRACTOR_ATTRIBUTE_VARIABLE_NAME = "attribute_variable_name";
    private final String KEY_CONTRACTOR_EXTRA_INFO = "extra_info";
    private final String KEY_CONTRACTOR_IS_PRICE_ATTRIBUTE = "is_price_attribute";
    private final String KEY_CONTRACTOR_COMPANY_ID = "company_id";
    private final String KEY_CONTRACTOR_ATTRIBUTE_TYPE = "attribute_type";
    private final String KEY_CONTRACTOR_IS_LIST = "is_list";
    private final String KEY_CONTRACTOR_IS_HIDDEN = "is_hidden";
    private final String KEY_CONTRACTOR_IS_DELETED = "is_deleted";
    /**
     * Static for the same reason: the static helpers filter on this column.
     */
    private static final String KEY_CONTRACTOR_SERVICE_ID = "service_id";
    /**
     * Static copy of the foreign-key column name used by contractorServices.
     */
    private static final String KEY_CONTRACTOR_SERVICE_IDD = "contractor_service_id";
    private final String KEY_CONTRACTOR_COST = "cost";
    private final String KEY_CONTRACTOR_IS_Mandatory = "mandatory";
    private final String KEY_CONTRACTOR_IS_NEW = "is_new";
    private final String KEY_CONTRACTOR_MIN = "min";
    private final String KEY_CONTRACTOR_MAX = "max";
    private final String KEY_CONTRACTOR_TITLE = "title";
    private final String KEY_CONTRACTOR_GROUP_ID = "group_id";
    private final String KEY_CONTRACTOR_SERVICE_GROUP_ID = "service_group_id";
    private final String KEY_CONTRACTOR_IS_DEPENDENT = "is_dependent";
    private final String KEY_CONTRACTOR_ORDER = "order";

    private final String JSON_CONTRACTOR_SERVICE_ID = "service_id";
    private static final String JSON_CONTRACTOR_SERVICE_IDD = "contractor_service_id";

    /**
     * The JSON id key differs from the table column: JSON service_attribute_id fills the field
     * stored in column _id.
     */
    private final String JSON_CONTRACTOR_SERVICE_ATTRIBUTE_ID = "service_attribute_id";

    private final String JSON_CONTRACTOR_ATTRIBUTE_ID = "attribute_id";
    private final String JSON_CONTRACTOR_ATTRIBUTE_DEFAULT_VALUE = "default_value";
    private final String JSON_CONTRACTOR_IS_READONLY = "is_readonly";
    private final String JSON_CONTRACTOR_ATTRIBUTE_NAME = "attribute_name";
    private final String JSON_CONTRACTOR_ATTRIBUTE_TYPE_ID = "attribute_type_id";
    private final String JSON_CONTRACTOR_ATTRIBUTE_VARIABLE_NAME = "attribute_variable_name";
    private final String JSON_CONTRACTOR_EXTRA_INFO = "extra_info";
    private final String JSON_CONTRACTOR_IS_PRICE_ATTRIBUTE = "is_price_attribute";
    private final String JSON_CONTRACTOR_COMPANY_ID = "company_id";
    private final String JSON_CONTRACTOR_ATTRIBUTE_TYPE = "attribute_type";
    private final String JSON_CONTRACTOR_IS_LIST = "is_list";
    private final String JSON_CONTRACTOR_DEFUALT_IMAGE = "defualt_image";
    private final String JSON_CONTRACTOR_DEFUALT_IMAGE_LARGE = "defualt_image_large";
    private final String JSON_CONTRACTOR_DEFUALT_IMAGE_COMPRESSED = "defualt_image_compressed";
    private final String JSON_CONTRACTOR_IS_HIDDEN = "is_hidden";
    private final String JSON_CONTRACTOR_IS_DELETED = "is_deleted";
    private final String JSON_CONTRACTOR_IS_HIDDEN_CUSTOMER = "is_hidden_customer";
    private final String JSON_CONTRACTOR_IS_Mandatory = "mandatory";
    private final String JSON_CONTRACTOR_IS_NEW = "is_new";
    private final String JSON_CONTRACTOR_MIN = "min";
    private final String JSON_CONTRACTOR_MAX = "max";
    private final String JSON_CONTRACTOR_TITLE = "title";
    private final String JSON_CONTRACTOR_GROUP_ID = "group_id";
    private final String JSON_CONTRACTOR_SERVICE_GROUP_ID = "service_group_id";
    private final String JSON_CONTRACTOR_IS_DEPENDENT = "is_dependent";

    /**
     * Primary key with id = true rather than a generated id, so the value must come from JSON or a
     * setter before a row is created; Integer lets it be null until then.
     */
    @DatabaseField(id = true, columnName = KEY_CONTRACTOR_SERVICE_ATTRIBUTE_ID)
    @SerializedName("service_attribute_id")
    private Integer id;

    @DatabaseField(columnName = KEY_CONTRACTOR_ATTRIBUTE_ID)
    @SerializedName("attribute_id")
    private int attribute_id;

    @DatabaseField(columnName = KEY_CONTRACTOR_ATTRIBUTE_DEFAULT_VALUE)
    @SerializedName("default_value")
    private String contractor_attribute_default_value;

    /**
     * No column or JSON key names it explicitly, so it is never persisted and only changes through
     * its setter.
     */
    private String contractor_attribute_default_value_Original;


    /**
     * Read from JSON through NumberToBooleanAdapter rather than Gson's default Boolean handling; a
     * Boolean object, so it stays null when neither JSON nor a row supplies it.
     */
    @DatabaseField(columnName = KEY_CONTRACTOR_IS_READONLY)
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("is_readonly")
    private Boolean contractor_is_readonly;

    @DatabaseField(columnName = KEY_CONTRACTOR_ATTRIBUTE_NAME)
    @SerializedName("attribute_name")
    private String contractor_attribute_name;

    @DatabaseField(columnName = KEY_CONTRACTOR_ATTRIBUTE_TYPE_ID)
    @SerializedName("attribute_type_id")
    private int contractor_attribute_type_id;

    @SerializedName("extra_info")
    @DatabaseField(columnName = KEY_CONTRACTOR_EXTRA_INFO)
    private String contractor_extra_info;

    @DatabaseField(columnName = KEY_CONTRACTOR_ATTRIBUTE_VARIABLE_NAME)
    @SerializedName("attribute_variable_name")
    private String contractor_attribute_variable_name;

    @SerializedName("is_price_attribute")
    @DatabaseField(columnName = KEY_CONTRACTOR_IS_PRICE_ATTRIBUTE)
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean contractor_is_price_attribute;

    @DatabaseField(columnName = KEY_CONTRACTOR_COMPANY_ID)
    @SerializedName("company_id")
    private int contractor_company_id;

    /**
     * Both ORMLite and Gson match this enum by constant name, so the stored and received text must
     * equal one of the ViewTypeContractor names exactly.
     */
    @DatabaseField(columnName = KEY_CONTRACTOR_ATTRIBUTE_TYPE)
    @SerializedName("attribute_type")
    private ViewTypeContractor contractor_attribute_type;

    @DatabaseField(columnName = KEY_CONTRACTOR_IS_LIST)
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("is_list")
    private Boolean contractor_is_list;

    /**
     * The three image paths are JSON-only; an object loaded from the table has them all null.
     */
    @SerializedName("defualt_image")
    private String defaultImage;

    @SerializedName("defualt_image_large")
    private String defaultImageLarge;

    @SerializedName("defualt_image_compressed")
    private String defaultImageCompressed;

    /**
     * Column filtered on by getUnitContractorAttribute and getPriceContractorAttribute.
     */
    @DatabaseField(columnName = KEY_CONTRACTOR_SERVICE_ID)
    @SerializedName("service_id")
    private int service_id;


    /**
     * As a foreign field ORMLite stores only the ContractorServices id in column
     * contractor_service_id; on load the referenced object carries that id and no other values,
     * since no auto-refresh is configured.
     */
    @DatabaseField(columnName = KEY_CONTRACTOR_SERVICE_IDD, foreign = true)
    private ContractorServices contractorServices;

    /**
     * Lazy foreign collection: when loaded from the table, items are queried each time it is
     * iterated, which needs ContractorAttributeListValue to hold a foreign field back to this
     * class. When parsed from JSON, Gson fills it from attribute_values with an ordinary
     * collection instead.
     */
    @ForeignCollectionField(eager = false)
    @SerializedName("attribute_values")
    private Collection<ContractorAttributeListValue> contractorAttributeListValue;

    /**
     * Neither selection collection is persisted; their getters create an empty ArrayList on first
     * read.
     */
    private Collection<ContractorAttributeListValue> contractorAttributeSelectedListValue;
    private Collection<ContractorAttributeListValue> contractorAttributeSelectedListValueOriginal;

    /**
     * In-memory flag only, false until setRequiredError is called.
     */
    private boolean requiredError = false;

    public int getPosition_in_pager() {
        return position_in_pager;
    }

    public void setPosition_in_pager(int position_in_pager) {
        this.position_in_pager = position_in_pager;
    }

    /**
     * Not persisted or named for JSON, so it is 0 until setPosition_in_pager is called.
     */
    private int position_in_pager;

    @DatabaseField(columnName = KEY_CONTRACTOR_SERVICE_GROUP_ID)
    @SerializedName("service_group_id")
    private int service_group_id;
    public int getService_group_id() {
        return service_group_id;
    }

    public void setService_group_id(int service_group_id) {
        this.service_group_id = service_group_id;
    }
    @DatabaseField(columnName = KEY_CONTRACTOR_GROUP_ID)
    @SerializedName("group_id")
    private int group_id;

    public int getGroup_id() {
        return group_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    @DatabaseField(columnName = KEY_CONTRACTOR_IS_DEPENDENT)
    @SerializedName("is_dependent")
    private int is_dependent;
    public int getIs_dependent() {
        return is_dependent;
    }

    public void setIs_dependent(int is_dependent) {
        this.is_dependent = is_dependent;
    }


    @DatabaseField(columnName = KEY_CONTRACTOR_IS_Mandatory)
    @SerializedName("mandatory")
    private int isMandatory;
    public int getIsMandatory() {
        return isMandatory;
    }

    public void setIsMandatory(int isMandatory) {
        this.isMandatory = isMandatory;
    }


    @DatabaseField(columnName = KEY_CONTRACTOR_ORDER)
    private int order;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }


    /**
     * Starts as "" on every new object and keeps it unless JSON or a row supplies another value.
     */
    @DatabaseField(columnName = KEY_CONTRACTOR_COST)
    private String cost = "";

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public boolean isIs_hidden_customer() {
        return is_hidden_customer;
    }

    public void setIs_hidden_customer(boolean is_hidden_customer) {
        this.is_hidden_customer = is_hidden_customer;
    }

    /**
     * JSON-only flag with no column, so an object reloaded from the table reads false here.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("is_hidden_customer")
    private boolean is_hidden_customer;

    @DatabaseField(columnName = KEY_CONTRACTOR_IS_HIDDEN)
    @SerializedName("is_hidden")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean is_hidden;

    public boolean is_hidden() {
        return is_hidden;
    }

    public void setIs_hidden(boolean is_hidden) {
        this.is_hidden = is_hidden;
    }

    /**
     * Stores 0 into id when it is null, so after this call a save uses 0 as the primary key rather
     * than leaving it unset.
     */
    public int getId() {
        if (id == null)
            id = 0;
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAttribute_id() {
        return attribute_id;
    }

    public void setAttribute_id(int attribute_id) {
        this.attribute_id = attribute_id;
    }

    /**
     * Writes "" back into the field on null, so a later save stores "" instead of NULL.
     */
    public String getContractor_attribute_default_value() {
        if (contractor_attribute_default_value == null) {
            contractor_attribute_default_value = "";
        }
        return contractor_attribute_default_value;
    }


    public void setContractor_attribute_default_value(String contractor_attribute_default_value) {

        this.contractor_attribute_default_value = contractor_attribute_default_value;
    }

    public Boolean getContractor_is_readonly() {
        return contractor_is_readonly;
    }

    public void setContractor_is_readonly(Boolean contractor_is_readonly) {
        this.contractor_is_readonly = contractor_is_readonly;
    }

    /**
     * Same null-to-"" replacement as the default value, also kept in the field.
     */
    public String getContractor_attribute_name() {
        if (contractor_attribute_name == null) {
            contractor_attribute_name = "";
        }
        return contractor_attribute_name;
    }

    public void setContractor_attribute_name(String contractor_attribute_name) {
        this.contractor_attribute_name = contractor_attribute_name;
    }

    public int getContractor_attribute_type_id() {
        return contractor_attribute_type_id;
    }

    public void setContractor_attribute_type_id(int contractor_attribute_type_id) {
        this.contractor_attribute_type_id = contractor_attribute_type_id;
    }

    public String getContractor_extra_info() {
        // an empty rich-text paragraph counts as no extra info
        if ("<p><br></p>".equalsIgnoreCase(contractor_extra_info)) {
            return "";
        } else {
            // Any other value, including null, is returned unchanged; the match ignores case, so
            // "<P><BR></P>" also becomes "".
            return contractor_extra_info;
        }
    }

    public void setContractor_extra_info(String contractor_extra_info) {
        this.contractor_extra_info = contractor_extra_info;
    }

    /**
     * Null becomes "" and is stored, so a later save writes "" to the column the static helpers
     * search.
     */
    public String getContractor_attribute_variable_name() {
        if (contractor_attribute_variable_name == null) {
            contractor_attribute_variable_name = "";
        }
        return contractor_attribute_variable_name;
    }

    public void setContractor_attribute_variable_name(String contractor_attribute_variable_name) {
        this.contractor_attribute_variable_name = contractor_attribute_variable_name;
    }

    public Boolean getContractor_is_price_attribute() {
        return contractor_is_price_attribute;
    }

    public void setContractor_is_price_attribute(Boolean contractor_is_price_attribute) {
        this.contractor_is_price_attribute = contractor_is_price_attribute;
    }

    public int getContractor_company_id() {
        return contractor_company_id;
    }

    public void setContractor_company_id(int contractor_company_id) {
        this.contractor_company_id = contractor_company_id;
    }

    /**
     * Gson yields null for a name that matches no constant, and a missing value is null too; both
     * read as unknown here, and unknown is then kept in the field and saved.
     */
    public ViewTypeContractor getContractor_attribute_type() {
        if (contractor_attribute_type == null) {
            contractor_attribute_type = ViewTypeContractor.unknown;
        }

        return contractor_attribute_type;
    }

    public void setContractor_attribute_type(ViewTypeContractor contractor_attribute_type) {
        this.contractor_attribute_type = contractor_attribute_type;
    }

    public Boolean getContractor_is_list() {
        return contractor_is_list;
    }

    public void setContractor_is_list(Boolean contractor_is_list) {
        this.contractor_is_list = contractor_is_list;
    }

    public int getService_id() {
        return service_id;
    }

    public void setService_id(int service_id) {
        this.service_id = service_id;
    }

    public ContractorServices getContractorServices() {
        return contractorServices;
    }

    public void setContractorServices(ContractorServices contractorServices) {
        this.contractorServices = contractorServices;
    }

    public Collection<ContractorAttributeListValue> getContractorAttributeListValue() {
        return contractorAttributeListValue;
    }

    public void setContractorAttributeListValue(Collection<ContractorAttributeListValue> contractorAttributeListValue) {
        this.contractorAttributeListValue = contractorAttributeListValue;
    }

    public String getDefaultImageCompressed() {
        return defaultImageCompressed;
    }

    public void setDefaultImageCompressed(String defaultImageCompressed) {
        this.defaultImageCompressed = defaultImageCompressed;
    }

    public String getDefaultImageLarge() {
        return defaultImageLarge;
    }

    public void setDefaultImageLarge(String defaultImageLarge) {
        this.defaultImageLarge = defaultImageLarge;
    }

    public String getDefaultImage() {
        return defaultImage;
    }

    public void setDefaultImage(String defaultImage) {
        this.defaultImage = defaultImage;
    }

    public boolean is_deleted() {
        return is_deleted;
    }

    public void set_deleted(boolean is_deleted) {
        this.is_deleted = is_deleted;
    }

    @DatabaseField(columnName = KEY_CONTRACTOR_IS_DELETED)
    @SerializedName("is_deleted")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean is_deleted;

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    @DatabaseField(columnName = KEY_CONTRACTOR_IS_NEW)
    @SerializedName("is_new")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean isNew;

    /**
     * Returns 0 in place of null and keeps it, so a saved row then has min 0 rather than NULL.
     */
    public Integer getMin() {
        if (min == null)
            min = 0;
        return min;
    }

    public void setMin(Integer min) {
        this.min = min;
    }

    @DatabaseField(columnName = KEY_CONTRACTOR_MIN)
    @SerializedName("min")
    private Integer min;

    /**
     * Same as getMin: a missing max becomes 0 and is kept.
     */
    public Integer getMax() {
        if (max == null)
            max = 0;
        return max;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    @DatabaseField(columnName = KEY_CONTRACTOR_MAX)
    @SerializedName("max")
    private Integer max;

    @DatabaseField(columnName = KEY_CONTRACTOR_TITLE)
    @SerializedName("title")
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Locale.US keeps the number in ASCII digits; attribute_id 12 with name "Width" gives "12
        // : Width", and the raw field is used, so a null name prints as "null".
        return String.format(Locale.US, "%d : %s", attribute_id, contractor_attribute_name);
    }

    /**
     * Returns the first row whose service_id equals serviceId and whose variable name is exactly
     * "unit_price"; queryForFirst gives null when none match.
     */
    public static ContractorAttribute getUnitContractorAttribute(int serviceId) {
        try {
            QueryBuilder<ContractorAttribute, Integer> queryBuilder =
                    MainApplication.contractorAttributeDao.queryBuilder();
            queryBuilder.where().eq(KEY_CONTRACTOR_SERVICE_ID, serviceId).and().eq(KEY_CONTRACTOR_ATTRIBUTE_VARIABLE_NAME, "unit_price");
            ContractorAttribute contractorAttribute = queryBuilder.queryForFirst();
            return contractorAttribute;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup with the exact name "price"; a row named "unit_price" does not match here.
     */
    public static ContractorAttribute getPriceContractorAttribute(int serviceId) {
        try {
            QueryBuilder<ContractorAttribute, Integer> queryBuilder =
                    MainApplication.contractorAttributeDao.queryBuilder();
            queryBuilder.where().eq(KEY_CONTRACTOR_SERVICE_ID, serviceId).and().eq(KEY_CONTRACTOR_ATTRIBUTE_VARIABLE_NAME, "price");
            ContractorAttribute contractorAttribute = queryBuilder.queryForFirst();
            return contractorAttribute;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sorts the given list in place and returns the same instance; the generic T lets a caller
     * keep its concrete list type. A null list or null element throws NullPointerException.
     */
    public static <T extends List<ContractorAttribute>> T sortedAttributes(T contractorAttributes) {
        Collections.sort(contractorAttributes, new Comparator<ContractorAttribute>() {
            @Override
            public int compare(ContractorAttribute o1, ContractorAttribute o2) {
                // Explicit comparisons avoid the int overflow that o1.getOrder() - o2.getOrder()
                // would hit for values far apart. Collections.sort is stable, so orders [3, 1, 3]
                // become [1, 3, 3] with the two 3s in their input order.
                if (o1.getOrder() < o2.getOrder()) {
                    return -1;
                } else if (o1.getOrder() > o2.getOrder()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        return contractorAttributes;
    }

    /**
     * Creates and stores an empty ArrayList on first read, so items a caller adds to the returned
     * collection stay on this object.
     */
    public Collection<ContractorAttributeListValue> getContractorAttributeSelectedListValueOriginal() {

        if (contractorAttributeSelectedListValueOriginal == null) {
            contractorAttributeSelectedListValueOriginal = new ArrayList<>();
        }
        return contractorAttributeSelectedListValueOriginal;
    }

    public void setContractorAttributeSelectedListValueOriginal(Collection<ContractorAttributeListValue> contractorAttributeSelectedListValueOriginal) {
        this.contractorAttributeSelectedListValueOriginal = contractorAttributeSelectedListValueOriginal;
    }

    /**
     * The constant names are the exact text matched from JSON and stored in the attribute_type
     * column, so renaming or re-casing one (such as Enum or String) stops existing values from
     * matching it; unknown is the fallback getContractor_attribute_type substitutes.
     */
    public enum ViewTypeContractor implements Serializable {
        textView,
        text_input,
        long_text,
        dropdown,
        checkbox,
        date,
        time,
        set,
        multiselect,
        Enum,
        String,
        Number,
        List,
        matrix_dim,
        unknown
    }

    /**
     * Returns the field as is, so it stays null until the setter is called.
     */
    public String getContractor_attribute_default_value_Original() {
        return contractor_attribute_default_value_Original;
    }

    public void setContractor_attribute_default_value_Original(String contractor_attribute_default_value_Original) {
        this.contractor_attribute_default_value_Original = contractor_attribute_default_value_Original;
    }

    /**
     * Same lazy empty ArrayList as the original selection; a collection passed to the setter
     * replaces it, and setting null brings back a fresh empty list on the next read.
     */
    public Collection<ContractorAttributeListValue> getContractorAttributeSelectedListValue() {
        if (contractorAttributeSelectedListValue == null) {
            contractorAttributeSelectedListValue = new ArrayList<>();
        }
        return contractorAttributeSelectedListValue;
    }

    public void setContractorAttributeSelectedListValue(Collection<ContractorAttributeListValue> contractorAttributeSelectedListValue) {
        this.contractorAttributeSelectedListValue = contractorAttributeSelectedListValue;
    }

    /**
     * Only this object's flag; nothing shown here sets it apart from setRequiredError.
     */
    public boolean isRequiredError() {
        return requiredError;
    }

    public void setRequiredError(boolean requiredError) {
        this.requiredError = requiredError;
    }

}
