/*
 * Holds one contractor service and maps it three ways: to the ORMLite table contractorServices, to
 * Gson JSON through the SerializedName keys, and to an Android Parcel. Instance methods write or
 * delete the row through the DAOs held on MainApplication. save() also writes the attributes,
 * their list values, the products and the rates, linking each child back to this service. Static
 * helpers query the table by service id, by location and custom flag, or by name. The Parcel
 * constructor and writeToParcel must read and write the fields in the same order.
 */
package au.jallemex.app.db.table;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import au.jallemex.app.api.adapters.DateStringSQLiteType;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.adapters.TimestampToDate;
import au.jallemex.app.api.respone.ServicePackage;
import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Implements both Serializable and Parcelable, so an instance can go into a Bundle either way.
 * Only fields with a DatabaseField annotation become table columns. The rest, such as the currency
 * symbol, description or packages, live only in JSON and the Parcel and are unset on rows read
 * back from the database.
 */
@SuppressWarnings("all")
@DatabaseTable(tableName = "contractorServices")
public class ContractorServices implements Serializable, Parcelable {
    /**
     * Public and static so other classes can read the currency key. It is also a compile-time
     * constant, which the SerializedName annotation on currency_symbol needs.
     */
    public static final String JSON_CONTRACTOR_SERVICE_CURRENCY_SYMBOL = "currency_symbol";
    private static final String JSON_SERVICE_PRODUCTS = "products";
    /**
     * These static constants are used inside DatabaseField and SerializedName annotations and in
     * the static query helpers, and annotation values must be compile-time constants. The instance
     * finals below could not serve there.
     */
    private static final String KEY_CONTRACTOR_SERVICE_ID = "_id";
    private static final String KEY_SERVICE_ID = "service_id";
    private static final String KEY_CONTRACTOR_SERVICE_NAME = "service_name";
    private static final String KEY_CONTRACTOR_SERVICE_IS_ENABLED = "is_enabled";
    private static final String KEY_CATEGORY_ID = "category_id";
    private static final String KEY_CONTRACTOR_CHARGE_BY = "charge_by";
    private static final String KEY_IS_COUNTABLE = "is_countable";
    /**
     * Android's Parcelable factory: createFromParcel hands the parcel to the protected
     * constructor, which reads fields in the order writeToParcel wrote them.
     */
    public static final Creator<ContractorServices> CREATOR = new Creator<ContractorServices>() {
        @Override
        public ContractorServices createFromParcel(Parcel in) {
            return new ContractorServices(in);
        }

        @Override
        public ContractorServices[] newArray(int size) {
            return new ContractorServices[size];
        }
    };
    /**
     * Instance constants assigned in both constructors. Any new final field here must be assigned
     * in both constructors as well, or the class will not compile.
     */
    public final String JSON_ESTIMATE_HOURS;
    public final String JSON_DEFAULT_IMAGE;
    public final String JSON_DESCRIPTION;
    public final String JSON_UNIT;
    public final String JSON_UNITS;
    public final String JSON_IMAGES;
    public final String JSON_DISCOUNT_RANGES;
    public final String JSON_CATEGORY_ID;
    private final String KEY_CONTRACTOR_ID;
    private final String KEY_CONTRACTOR_COMPANY_ID;
    private final String KEY_CONTRACTOR_SERVICE_CREATED;
    private final String KEY_CONTRACTOR_SERVICE_MIN_PRICE;
    private final String KEY_CONTRACTOR_PRICE_EQUASION;
    private final String KEY_DISCOUNT_RANGES;
    private final String KEY_SERVICE_RATES;
    private final String KEY_ESTIMATE_HOURS;
    private final String KEY_CONTRACTOR_UNIT_LABEL;
    private final String KEY_SERVICE_MANUAL;
    private final String KEY_FOR_PRODUCTS;
    private final String KEY_IS_FREE;
    private final String KEY_TAX_RATE_ID;
    private final String JSON_CONTRACTOR_SERVICE_ID;
    private final String JSON_CONTRACTOR_ID;
    private final String JSON_SERVICE_ID;
    private final String JSON_CONTRACTOR_SERVICE_NAME;
    private final String JSON_CONTRACTOR_COMPANY_ID;
    private final String JSON_CONTRACTOR_SERVICE_CREATED;
    private final String JSON_CONTRACTOR_SERVICE_MIN_PRICE;
    private final String JSON_CONTRACTOR_PRICE_EQUASION;
    private final String JSON_CONTRACTOR_CHARGE_BY;
    private final String JSON_IS_COUNTABLE;
    private final String JSON_SERVICE_RATES;
    private final String JSON_CONTRACTOR_QUANTITY_IMAGE_COMPRESSED;
    private final String JSON_CONTRACTOR_QUANTITY_TITLE;
    private final String JSON_CONTRACTOR_QUANTITY_DESCRIPTION;
    private final String JSON_CONTRACTOR_UNIT_LABEL;
    private final String JSON_SERVICE_MANUAL;
    private final String JSON_FOR_PRODUCTS;
    private final String JSON_IS_FREE;
    private final String JSON_TAX_RATE;
    private final String JSON_TAX_RATE_ID;
    private final String JSON_ALLOW_RECURRING;
    private final String JSON_SERVICE_PACKAGES;
    private final String JSON_IS_PACKAGE;
    /**
     * Gson and the table use the same name for contractor_id.
     */
    @DatabaseField(columnName = "contractor_id")
    @SerializedName("contractor_id")
    private int contractor_id;

    /**
     * Primary key stored in column _id but read from the JSON key contractor_service_id. Being an
     * Integer it can be null until assigned, and the Parcel carries it with writeValue so that
     * null survives.
     */
    @DatabaseField(columnName = KEY_CONTRACTOR_SERVICE_ID, id = true)
    @SerializedName("contractor_service_id")
    private Integer id;

    /**
     * The JSON value goes through NumberToBooleanAdapter before landing in this boolean.
     */
    @DatabaseField(columnName = "for_products")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("for_products")
    private boolean for_products;

    /**
     * JSON calls this tax_id while the column is tax_rate_id. It is boxed so an absent tax rate
     * stays null through the Parcel.
     */
    @DatabaseField(columnName = "tax_rate_id")
    @SerializedName("tax_id")
    private Integer tax_rate_id;

    /**
     * JSON-only nested object with no column, so it is null after a database read. getTax_rate
     * covers that case.
     */
    @SerializedName("tax_rate")
    private ServicesTaxRate tax_rate;

    /**
     * Service id used by most lookups below (getByID, getContractorServiceByServicesId,
     * IsContractorServiceFound, the is_enabled raw SQL). It is not the primary key, so several
     * rows may share it.
     */
    @DatabaseField(columnName = KEY_SERVICE_ID)
    @SerializedName("service_id")
    private int service_id;

    @DatabaseField(columnName = KEY_CONTRACTOR_SERVICE_NAME)
    @SerializedName("service_name")
    private String contractor_service_name;

    /**
     * No DatabaseField here, so this is not a table column. Gson still fills it from the JSON key
     * category_id by its field name, and the Parcel carries it.
     */
    private int category_id;

    @DatabaseField(columnName = "estimate_hours")
    @SerializedName("estimate_hours")
    private double estimate_hours;

    @SerializedName(JSON_CONTRACTOR_SERVICE_CURRENCY_SYMBOL)
    private String currency_symbol;

    /**
     * Free text that the location queries match with LIKE '%<business type>%', so any row whose
     * location contains the type's string form matches.
     */
    @DatabaseField(columnName = "service_location")
    @SerializedName("service_location")
    private String service_location;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "is_free")
    @SerializedName("is_free")
    private boolean is_free;

    @SerializedName("default_image")
    private String default_image;

    @SerializedName("description")
    private String description;

    @SerializedName("unit")
    private String unit;

    @SerializedName("company_id")
    @DatabaseField(columnName = "company_id")
    private int company_id;

    /**
     * JSON timestamps are converted by TimestampToDate, while the column is stored through
     * DateStringSQLiteType. In the Parcel a null date travels as -1.
     */
    @SerializedName("created")
    @JsonAdapter(TimestampToDate.class)
    @DatabaseField(columnName = "created", persisterClass = DateStringSQLiteType.class)
    private Date contractor_service_created;

    @SerializedName("min_price")
    @DatabaseField(columnName = "min_price")
    private double contractor_service_min_price;

    @DatabaseField(columnName = "price_equasion")
    @SerializedName("price_equasion")
    private String contractor_price_equasion;

    /**
     * Stored as the ChargeBY enum in the table. In the Parcel it travels as its ordinal.
     */
    @DatabaseField(columnName = KEY_CONTRACTOR_CHARGE_BY)
    @SerializedName(KEY_CONTRACTOR_CHARGE_BY)
    private ChargeBY charge_by;

    /**
     * Lazy ORMLite foreign collection. On a row read from the database, iterating it queries the
     * child table, and writeToParcel iterates it to copy the items.
     */
    @SerializedName("serviceRates")
    @ForeignCollectionField(eager = false)
    private Collection<ServiceRates> serviceRates;

    @SerializedName("units")
    private ArrayList<String> units;

    @SerializedName("attributes")
    @ForeignCollectionField(eager = false)
    private Collection<ContractorAttribute> contractor_attribute;

    /**
     * Has no SerializedName, so Gson uses the field name. It defaults to true, and the
     * constructors set it again. The static helpers read and write this column by service_id with
     * raw SQL.
     */
    @DatabaseField(columnName = KEY_CONTRACTOR_SERVICE_IS_ENABLED)
    private boolean is_enabled = true;

    /**
     * Holds the text "int" or "float", not a boolean. isCountable and setCountable translate
     * between the two.
     */
    @DatabaseField(columnName = KEY_IS_COUNTABLE)
    @SerializedName(KEY_IS_COUNTABLE)
    private String countable;

    @SerializedName("quantity_image_compressed")
    private String quantityImageCompressed;

    @SerializedName("quantity_title")
    private String quantityTitle;

    @SerializedName("quantity_description")
    private String quantityDescription;

    @DatabaseField(columnName = "unit_label")
    @SerializedName("unit_label")
    private String unitLabel;

    /**
     * Lazy foreign collection of products. save() derives each product's copy id before writing
     * it.
     */
    @SerializedName(JSON_SERVICE_PRODUCTS)
    @ForeignCollectionField(eager = false)
    private Collection<ServicesProducts> service_products;

    @DatabaseField(columnName = "service_manual")
    @SerializedName("service_manual")
    private String serviceManual;

    /**
     * Package-private, unlike the other fields, so classes in this package can reach it directly.
     */
    @SerializedName("images")
    ArrayList<String> images;

    /**
     * Stored and JSON-mapped. The list queries use it both as a filter and as the sort key.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "is_custom")
    @SerializedName("is_custom")
    private boolean is_custom;

    /**
     * JSON and Parcel only, with no column.
     */
    @SerializedName("allow_recurring")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean allow_recurring;

    @SerializedName("is_package")
    private boolean is_package;

    /**
     * JSON and Parcel only. writeToParcel sends null as an empty list, so it comes back empty
     * rather than null.
     */
    @SerializedName("service_packages")
    private ArrayList<ServicePackage> service_packages;

    public boolean getIs_package() {
        return is_package;
    }

    public void setIs_package(boolean is_package) {
        this.is_package = is_package;
    }

    public ArrayList<ServicePackage> getService_packages() {
        return service_packages;
    }

    public void setService_packages(ArrayList<ServicePackage> service_packages) {
        this.service_packages = service_packages;
    }

    public boolean isIs_custom() {
        return is_custom;
    }

    public void setIs_custom(boolean is_custom) {
        this.is_custom = is_custom;
    }

    public boolean isAllow_recurring() {
        return allow_recurring;
    }

    public void setAllow_recurring(boolean allow_recurring) {
        this.allow_recurring = allow_recurring;
    }

    public Integer getTax_rate_id() {
        return tax_rate_id;
    }

    public void setTax_rate_id(Integer tax_rate_id) {
        this.tax_rate_id = tax_rate_id;
    }

    /**
     * Never returns null: when no tax rate is set, it builds a new empty ServicesTaxRate on each
     * call without storing it. Changes made to that returned object are therefore lost.
     */
    public ServicesTaxRate getTax_rate() {
        if (tax_rate != null)
            return tax_rate;
        else
            return new ServicesTaxRate();
    }

    public void setTax_rate(ServicesTaxRate tax_rate) {
        this.tax_rate = tax_rate;
    }

    public boolean isFor_products() {
        return for_products;
    }

    public void setFor_products(boolean for_products) {
        this.for_products = for_products;
    }

    /**
     * No-argument constructor, used when Gson or ORMLite build instances. It assigns every final
     * key name, then keeps is_enabled at true.
     */
    public ContractorServices() {

        KEY_CONTRACTOR_ID = "contractor_id";
        KEY_CONTRACTOR_COMPANY_ID = "company_id";
        KEY_CONTRACTOR_SERVICE_CREATED = "created";
        KEY_CONTRACTOR_SERVICE_MIN_PRICE = "min_price";
        KEY_CONTRACTOR_PRICE_EQUASION = "price_equasion";
        KEY_DISCOUNT_RANGES = "discount_ranges";
        KEY_SERVICE_RATES = "serviceRates";
        KEY_ESTIMATE_HOURS = "estimate_hours";
        KEY_CONTRACTOR_UNIT_LABEL = "unit_label";
        KEY_SERVICE_MANUAL = "service_manual";
        KEY_FOR_PRODUCTS = "for_products";
        KEY_IS_FREE = "is_free";
        KEY_TAX_RATE_ID = "tax_rate_id";
        JSON_CONTRACTOR_SERVICE_ID = "contractor_service_id";
        JSON_CONTRACTOR_ID = "contractor_id";
        JSON_SERVICE_ID = "service_id";
        JSON_CONTRACTOR_SERVICE_NAME = "service_name";
        JSON_CONTRACTOR_COMPANY_ID = "company_id";
        JSON_CONTRACTOR_SERVICE_CREATED = "created";
        JSON_CONTRACTOR_SERVICE_MIN_PRICE = "min_price";
        JSON_CONTRACTOR_PRICE_EQUASION = "price_equasion";
        JSON_CONTRACTOR_CHARGE_BY = "charge_by";
        JSON_IS_COUNTABLE = "is_countable";
        JSON_CONTRACTOR_QUANTITY_IMAGE_COMPRESSED = "quantity_image_compressed";
        JSON_CONTRACTOR_QUANTITY_TITLE = "quantity_title";
        JSON_IS_FREE = "is_free";
        JSON_ESTIMATE_HOURS = "estimate_hours";
        JSON_DEFAULT_IMAGE = "default_image";
        JSON_DESCRIPTION = "description";
        JSON_UNIT = "unit";
        JSON_UNITS = "units";
        JSON_IMAGES = "images";
        JSON_DISCOUNT_RANGES = "discount_ranges";
        JSON_SERVICE_RATES = "serviceRates";
        JSON_CATEGORY_ID = "category_id";
        JSON_CONTRACTOR_QUANTITY_DESCRIPTION = "quantity_description";
        JSON_CONTRACTOR_UNIT_LABEL = "unit_label";
        JSON_SERVICE_MANUAL = "service_manual";
        JSON_FOR_PRODUCTS = "for_products";
        JSON_TAX_RATE = "tax_rate";
        JSON_TAX_RATE_ID = "tax_id";
        JSON_ALLOW_RECURRING = "allow_recurring";
        JSON_SERVICE_PACKAGES = "service_packages";
        JSON_IS_PACKAGE = "is_package";

        this.is_enabled = true;
    }

    /**
     * Rebuilds an instance from a Parcel. After the same key setup as the public constructor, each
     * read below must match the type and position of the write in writeToParcel. Moving, adding or
     * removing one on either side shifts every later field.
     */
    protected ContractorServices(Parcel in) {

        KEY_CONTRACTOR_ID = "contractor_id";
        KEY_CONTRACTOR_COMPANY_ID = "company_id";
        KEY_CONTRACTOR_SERVICE_CREATED = "created";
        KEY_CONTRACTOR_SERVICE_MIN_PRICE = "min_price";
        KEY_CONTRACTOR_PRICE_EQUASION = "price_equasion";
        KEY_DISCOUNT_RANGES = "discount_ranges";
        KEY_SERVICE_RATES = "serviceRates";
        KEY_ESTIMATE_HOURS = "estimate_hours";
        KEY_CONTRACTOR_UNIT_LABEL = "unit_label";
        KEY_SERVICE_MANUAL = "service_manual";
        KEY_FOR_PRODUCTS = "for_products";
        KEY_IS_FREE = "is_free";
        KEY_TAX_RATE_ID = "tax_rate_id";
        JSON_CONTRACTOR_SERVICE_ID = "contractor_service_id";
        JSON_CONTRACTOR_ID = "contractor_id";
        JSON_SERVICE_ID = "service_id";
        JSON_CONTRACTOR_SERVICE_NAME = "service_name";
        JSON_CONTRACTOR_COMPANY_ID = "company_id";
        JSON_CONTRACTOR_SERVICE_CREATED = "created";
        JSON_CONTRACTOR_SERVICE_MIN_PRICE = "min_price";
        JSON_CONTRACTOR_PRICE_EQUASION = "price_equasion";
        JSON_CONTRACTOR_CHARGE_BY = "charge_by";
        JSON_IS_COUNTABLE = "is_countable";
        JSON_CONTRACTOR_QUANTITY_IMAGE_COMPRESSED = "quantity_image_compressed";
        JSON_CONTRACTOR_QUANTITY_TITLE = "quantity_title";
        JSON_IS_FREE = "is_free";
        JSON_ESTIMATE_HOURS = "estimate_hours";
        JSON_DEFAULT_IMAGE = "default_image";
        JSON_DESCRIPTION = "description";
        JSON_UNIT = "unit";
        JSON_UNITS = "units";
        JSON_IMAGES = "images";
        JSON_DISCOUNT_RANGES = "discount_ranges";
        JSON_SERVICE_RATES = "serviceRates";
        JSON_CATEGORY_ID = "category_id";
        JSON_CONTRACTOR_QUANTITY_DESCRIPTION = "quantity_description";
        JSON_CONTRACTOR_UNIT_LABEL = "unit_label";
        JSON_SERVICE_MANUAL = "service_manual";
        JSON_FOR_PRODUCTS = "for_products";
        JSON_TAX_RATE = "tax_rate";
        JSON_TAX_RATE_ID = "tax_id";
        JSON_ALLOW_RECURRING = "allow_recurring";
        JSON_SERVICE_PACKAGES = "service_packages";
        JSON_IS_PACKAGE = "is_package";

        this.is_enabled = true;
        // First read, matching the first write, estimate_hours.
        estimate_hours = in.readDouble();
        currency_symbol = in.readString();
        service_location = in.readString();
        is_free = in.readByte() != 0;
        default_image = in.readString();
        description = in.readString();
        unit = in.readString();
        units = in.createStringArrayList();
        images = in.createStringArrayList();
        // The collection is made a concrete ArrayList so readList can fill it. The cast relies on
        // the fresh ArrayList, not on what the field held before.
        serviceRates = new ArrayList<>();
        in.readList((ArrayList<ServiceRates>) serviceRates, ServiceRates.class.getClassLoader());
        category_id = in.readInt();
        countable = in.readString();
        quantityImageCompressed = in.readString();
        quantityTitle = in.readString();
        quantityDescription = in.readString();
        unitLabel = in.readString();
        for_products = in.readByte() != 0;
        // readValue restores null as well as a number, which a plain readInt could not.
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        contractor_id = in.readInt();
        service_id = in.readInt();
        contractor_service_name = in.readString();
        company_id = in.readInt();
        // -1 is the marker writeToParcel uses for a null date, so that value restores as null.
        long tmpContractor_service_created = in.readLong();
        contractor_service_created = tmpContractor_service_created == -1 ? null : new Date(tmpContractor_service_created);
        contractor_service_min_price = in.readDouble();
        contractor_price_equasion = in.readString();
        // -1 marks a null charge_by. Any other value indexes ChargeBY.values(), so reordering the
        // enum constants changes how parcels decode. For example, with the current order, 2 reads
        // as one_off.
        int tmpCharge_by = in.readInt();
        charge_by = tmpCharge_by == -1 ? null : ChargeBY.values()[tmpCharge_by];
        contractor_attribute = new ArrayList<>();
        in.readList((ArrayList<ContractorAttribute>) contractor_attribute, ContractorAttribute.class.getClassLoader());
        is_enabled = in.readByte() != 0;
        service_products = new ArrayList<ServicesProducts>();
        in.readList((ArrayList<ServicesProducts>) service_products, ServicesProducts.class.getClassLoader());
        serviceManual = in.readString();
        // The cast assumes ServicesTaxRate is Serializable, as writeToParcel sent it with
        // writeSerializable. A null tax_rate comes back null.
        tax_rate = (ServicesTaxRate) in.readSerializable();
        tax_rate_id = (Integer) in.readValue(Integer.class.getClassLoader());
        allow_recurring = in.readByte() != 0;
        is_custom = in.readByte() != 0;
        service_packages = new ArrayList<ServicePackage>();
        in.readList((ArrayList<ServicePackage>) service_packages, ServicePackage.class.getClassLoader());
        is_package = in.readByte() != 0;
    }


    /**
     * True only when countable equals "int", ignoring case. For example "INT" gives true, while
     * "float" or null give false.
     */
    public boolean isCountable() {
        return countable != null && countable.equalsIgnoreCase("int");
    }

    /**
     * Writes the text form the database and JSON carry: true becomes "int" and false becomes
     * "float".
     */
    public void setCountable(boolean value) {
        countable = value ? "int" : "float";
    }

    public int getCategory_id() {
        return category_id;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }

    public Collection<ServiceRates> getServiceRates() {
        return serviceRates;
    }

    public void setServiceRates(Collection<ServiceRates> serviceRates) {
        this.serviceRates = serviceRates;
    }

    public ArrayList<String> getUnits() {
        return units;
    }

    public void setUnits(ArrayList<String> units) {
        this.units = units;
    }

    public boolean getIs_free() {
        return is_free;
    }

    public void setIs_free(boolean is_free) {
        this.is_free = is_free;
    }

    /**
     * Maps both null and "" to "", so callers can concatenate the symbol without a null check.
     */
    public String getCurrency_symbol() {
        if (currency_symbol == null || currency_symbol.equalsIgnoreCase(""))
            return "";

        return currency_symbol;
    }

    public void setCurrency_symbol(String currency_symbol) {
        this.currency_symbol = currency_symbol;
    }

    public double getEstimate_hours() {
        return estimate_hours;
    }

    public void setEstimate_hours(double estimate_hours) {
        this.estimate_hours = estimate_hours;
    }

    public String getDefault_image() {
        return default_image;
    }

    public void setDefault_image(String default_image) {
        this.default_image = default_image;
    }

    /**
     * Replaces a null description with "" and keeps it in the field, so later reads and
     * writeToParcel also see "".
     */
    @SuppressWarnings("ConstantConditions")
    public String getDescription() {
        if (description == null)
            description = "";

        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    public String getService_location() {
        return service_location;
    }

    public void setService_location(String service_location) {
        this.service_location = service_location;
    }

    public Collection<ServicesProducts> getService_products() {
        return service_products;
    }

    public void setService_products(Collection<ServicesProducts> service_products) {
        this.service_products = service_products;
    }

    public Boolean getIs_enabled() {
        return is_enabled;
    }

    public void setIs_enabled(Boolean is_enabled) {
        this.is_enabled = is_enabled;
    }

    /**
     * Unboxes the Integer id, so calling this on an instance with no id set throws
     * NullPointerException.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getContractor_id() {
        return contractor_id;
    }

    public void setContractor_id(int contractor_id) {
        this.contractor_id = contractor_id;
    }

    public int getService_id() {
        return service_id;
    }

    public void setService_id(int service_id) {
        this.service_id = service_id;
    }

    /**
     * Like getDescription, this stores "" in place of null. toString, in contrast, reads the field
     * directly.
     */
    @SuppressWarnings("NullableProblems")
    public String getContractor_service_name() {
        if (contractor_service_name == null)
            contractor_service_name = "";
        return contractor_service_name;
    }

    public void setContractor_service_name(String contractor_service_name) {
        this.contractor_service_name = contractor_service_name;
    }

    public int getCompany_id() {
        return company_id;
    }

    public void setCompany_id(int company_id) {
        this.company_id = company_id;
    }

    public Date getContractor_service_created() {
        return contractor_service_created;
    }

    public void setContractor_service_created(Date contractor_service_created) {
        this.contractor_service_created = contractor_service_created;
    }

    public double getContractor_service_min_price() {
        return contractor_service_min_price;
    }

    public void setContractor_service_min_price(double contractor_service_min_price) {
        this.contractor_service_min_price = contractor_service_min_price;
    }

    public String getContractor_price_equasion() {
        return contractor_price_equasion;
    }

    public void setContractor_price_equasion(String contractor_price_equasion) {
        this.contractor_price_equasion = contractor_price_equasion;
    }

    public Collection<ContractorAttribute> getContractor_attribute() {
        return contractor_attribute;
    }

    public void setContractor_attribute(Collection<ContractorAttribute> contractor_attribute) {
        this.contractor_attribute = contractor_attribute;
    }

    public String getQuantityImageCompressed() {
        return quantityImageCompressed;
    }

    public void setQuantityImageCompressed(String quantityImageCompressed) {
        this.quantityImageCompressed = quantityImageCompressed;
    }

    public String getQuantityDescription() {
        return quantityDescription;
    }

    public void setQuantityDescription(String quantityDescription) {
        this.quantityDescription = quantityDescription;
    }

    public String getQuantityTitle() {
        return quantityTitle;
    }

    public void setQuantityTitle(String quantityTitle) {
        this.quantityTitle = quantityTitle;
    }

    public String getUnitLabel() {
        return unitLabel;
    }

    public void setUnitLabel(String unitLabel) {
        this.unitLabel = unitLabel;
    }

    public String getServiceManual() {
        return serviceManual;
    }

    public void setServiceManual(String serviceManual) {
        this.serviceManual = serviceManual;
    }

    public ChargeBY getCharge_by() {
        return charge_by;
    }

    public void setCharge_by(ChargeBY charge_by) {
        this.charge_by = charge_by;

    }

    /**
     * Upserts this service first, then each child with this instance as its parent. A SQLException
     * from the service upsert or from a product or rate save ends the whole method, so the
     * remaining children are left unwritten.
     */
    public void save() {
        try {
            MainApplication.contractorServicesDao.createOrUpdate(this);
            // Attributes get their position in iteration order as their order value. Three
            // attributes get orders 0, 1 and 2.
            Collection<ContractorAttribute> attributes = getContractor_attribute();
            if (attributes != null && attributes.size() > 0) {
                int i = 0;
                for (ContractorAttribute attribute : attributes) {
                    attribute.setContractorServices(this);
                    attribute.setOrder(i);
                    saveContractorAttribute(attribute);
                    i++;
                }
            }

            // Each product's copy id is the number before the first '-' in its m_id. For example
            // "42-7" gives 42, and "15" with no dash gives 15.
            Collection<ServicesProducts> products = getService_products();
            if (products != null && products.size() > 0) {
                for (ServicesProducts product : products) {
                    product.setContractorServices(this);
                    String m_id = product.getM_id();
                    // A null m_id or a non-numeric prefix throws a runtime exception here. That
                    // exception is not a SQLException, so it leaves save() and reaches the caller.
                    String[] m_id_array = m_id.split("-");
                    int copy_product_id = Integer.parseInt(m_id_array[0]);
                    product.setCopy_product_id(copy_product_id);
                    product.save();
                }
            }

            // The local variable has the same name as the field but holds the getter's result,
            // which is the same collection.
            Collection<ServiceRates> serviceRates = getServiceRates();
            if (serviceRates != null && serviceRates.size() > 0) {
                for (ServiceRates rates : serviceRates) {
                    rates.setContractorServices(this);
                    rates.save();
                }
            }

        } catch (SQLException e) {
            // Failures are only printed. Callers get no signal and cannot tell whether the service
            // was written.
            e.printStackTrace();
        }

    }

    /**
     * Returns the number of rows ORMLite deleted, or 0 when the delete throws. The child rows
     * written by save() are not touched here.
     */
    public int delete() {
        try {
            return MainApplication.contractorServicesDao.delete(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * A failed attribute write is only printed, and its list values are then not saved.
     */
    private void saveContractorAttribute(ContractorAttribute attribute) {
        try {
            MainApplication.contractorAttributeDao.createOrUpdate(attribute);
            saveContractorAttributeListValue(attribute);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Links each list value to its attribute and upserts it. A failed write for one value is
     * printed, and the loop moves on to the next.
     */
    private void saveContractorAttributeListValue(ContractorAttribute attribute) {
        Collection<ContractorAttributeListValue> listValue = attribute.getContractorAttributeListValue();
        if (listValue != null && listValue.size() > 0) {
            for (ContractorAttributeListValue value : listValue) {
                value.setContractor_type_attribute(attribute);
                // Fills the dependency string only when it is null or empty, so a value that
                // already has one keeps it.
                if (value.getDependencyString() == null || value.getDependencyString().isEmpty())
                    value.setDependencyString();

                try {
                    MainApplication.contractorAttributeListValueDao.createOrUpdate(value);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Returns the raw name field, which can be null, unlike getContractor_service_name.
     */
    @Override
    public String toString() {
        return contractor_service_name;
    }

    /**
     * Matches the category_id column name against the given number. It returns an empty list, not
     * null, when nothing matches or when either caught exception is thrown.
     */
    public static List<ContractorServices> getContractorServicesByCategory(int serviceId) {
        List<ContractorServices> services = new ArrayList<>();
        try {
            QueryBuilder<ContractorServices, Integer> queryBuilder = MainApplication.contractorServicesDao.queryBuilder();
            queryBuilder.where().eq(KEY_CATEGORY_ID, serviceId);
            services = queryBuilder.query();
            Log.d("ContractorServices", "Query all Contractor Services" + services);
        } catch (SQLException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return services;
    }

    /**
     * Returns every custom service, plus each non-custom service whose service_id is in serviceId
     * and whose location contains the business type's string form.
     */
    public static List<ContractorServices> getContractorServicesByIds(List<Integer> serviceId, Booking.BusinessType businessType) {
        List<ContractorServices> services = new ArrayList<>();
        try {
            QueryBuilder<ContractorServices, Integer> queryBuilder = MainApplication.contractorServicesDao.queryBuilder();

            // With ORMLite's where.or and where.and, each inner clause is built as an argument
            // before the outer call combines them, giving is_custom = true OR (service_id IN list
            // AND service_location LIKE pattern).
            Where<ContractorServices, Integer> where = queryBuilder.where();
            where.or(
                    where.eq("is_custom", true),
                    where.and(
                            where.in(KEY_SERVICE_ID, serviceId),
                            where.like("service_location", "%" + businessType + "%")));


            // Ascending is false, so rows sort by is_custom descending and custom services come
            // first.
            services = queryBuilder.orderBy("is_custom", false).query();
            Log.d("ContractorServices", "Query all Contractor Services  " + queryBuilder.prepareStatementString());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return services;
    }

    /**
     * Like getContractorServicesByIds but without the id filter. The result is every row whose
     * location contains the business type's string form, or that is custom, with custom rows
     * first.
     */
    public static List<ContractorServices> getContractorServices(Booking.BusinessType businessType) {
        List<ContractorServices> services = new ArrayList<>();
        try {
            QueryBuilder<ContractorServices, Integer> queryBuilder = MainApplication.contractorServicesDao.queryBuilder();

            Where<ContractorServices, Integer> where = queryBuilder.where();
            where.like("service_location", "%" + businessType + "%").or().eq("is_custom", true);

            services = queryBuilder.orderBy("is_custom", false).query();
            Log.d("ContractorServices", "Query all Contractor Services  " + queryBuilder.prepareStatementString());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return services;
    }

    /**
     * Despite the parameter name, this filters on the category_id column and returns the first
     * match, or null when nothing matches or an exception is caught.
     */
    public static ContractorServices getContractorServiceByID(int serviceId) {

        try {
            QueryBuilder<ContractorServices, Integer> queryBuilder = MainApplication.contractorServicesDao.queryBuilder();
            queryBuilder.where().eq(KEY_CATEGORY_ID, serviceId);
            return queryBuilder.queryForFirst();

        } catch (SQLException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * First contractor service with the given service id
     */
    public static ContractorServices getContractorServiceByServicesId(int id) {

        // Returns null both when no row has the service id and when the query throws, so callers
        // cannot tell the two apart.
        try {
            QueryBuilder<ContractorServices, Integer> queryBuilder = MainApplication.contractorServicesDao.queryBuilder();
            queryBuilder.where().eq(KEY_SERVICE_ID, id);
            return queryBuilder.queryForFirst();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * newValue is placed into the SQL by its string form, so it must render as a value SQLite
     * accepts. Every row with this service_id is updated.
     */
    public static void changeIsActiveValue(Object newValue, int serviceId) {
        try {
            MainApplication.contractorServicesDao.updateRaw(
                    "UPDATE contractorServices SET is_enabled = " + newValue
                            + "  WHERE  service_id = " + serviceId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads is_enabled from the first row with this service_id. The text "1" gives true. "0", any
     * other text, no matching row, or a SQLException all give false.
     */
    public static boolean getIsActiveValue(int serviceId) {
        List<String[]> results = null;
        try {
            GenericRawResults<String[]> rawResults =
                    MainApplication.contractorServicesDao.queryRaw(
                            "select is_enabled from  contractorServices where service_id = " + serviceId);
            results = rawResults.getResults();

            if (results.size() != 0) {
                String value = results.get(0)[0];
                if (value.equals("1")) {
                    return true;
                } else if (value.equals("0")) {
                    return false;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * The Parcel stores a constant's position here, not its name, so changing the order of these
     * constants changes how existing parcels decode.
     */
    public enum ChargeBY implements Serializable {
        time, unit, one_off, unknown
    }

    /**
     * Looks up by service_id, not the primary key, and returns the first match. A null id returns
     * null without touching the database.
     */
    public static ContractorServices getByID(Integer id) {
        if (id == null)
            return null;

        try {
            return MainApplication.contractorServicesDao.queryBuilder().where().eq(KEY_SERVICE_ID, id).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Fetches all rows with this service_id and reports whether there was at least one.
     */
    public static boolean IsContractorServiceFound(int id) {
        try {
            return !MainApplication.contractorServicesDao.queryBuilder().where().eq(KEY_SERVICE_ID, id).query().isEmpty();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when the table has no rows. If the query throws, the exception goes to Crashlytics and
     * the method returns false, so an error reads as not empty.
     */
    public static boolean IsContractorServiceEmpty() {
        try {
            List<ContractorServices> contractorServices = MainApplication.contractorServicesDao.queryBuilder().query();
            return contractorServices == null || contractorServices.isEmpty();
        } catch (Exception ex) {

            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Exact match on service_name. It returns false both when no row matches and when the query
     * throws.
     */
    public static boolean IsContractorService(String contractor_service_name) {
        try {
            QueryBuilder<ContractorServices, Integer> queryBuilder = MainApplication.contractorServicesDao.queryBuilder();
            queryBuilder.where().eq(KEY_CONTRACTOR_SERVICE_NAME, contractor_service_name);
            List<ContractorServices> contractorService = queryBuilder.query();
            return contractorService != null && !contractorService.isEmpty();
        } catch (Exception ex) {

            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * A single try wraps the loop, so a runtime exception from one save(), such as a bad product
     * m_id, stops the remaining services and is sent to Crashlytics.
     */
    public static void saveContractorServices(ArrayList<ContractorServices> contractorServices) {
        try {
            for (ContractorServices contractorService : contractorServices) {
                contractorService.save();
            }
        } catch (Exception ex) {

            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

    }


    /**
     * login is only checked for null. The count covers every row in the table, and 0 is returned
     * on failure.
     */
    public static long getContractorServicesCount(User login) {
        if (login == null) {
            return 0;
        }

        long count = 0;
        try {
            count = MainApplication.contractorServicesDao.countOf();
        } catch (Exception ex) {

            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return count;

    }


    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the exact order the Parcel constructor reads them back. Each collection
     * is copied into a new list, so a null collection is sent as an empty list and returns
     * non-null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(estimate_hours);
        dest.writeString(currency_symbol);
        dest.writeString(service_location);
        dest.writeByte((byte) (is_free ? 1 : 0));
        dest.writeString(default_image);
        dest.writeString(description);
        dest.writeString(unit);
        dest.writeStringList(units);
        dest.writeStringList(images);
        // Copying a lazy ORMLite collection iterates it, which can query the child table at this
        // point.
        List<ServiceRates> tempList = new ArrayList<>();
        if (serviceRates != null)
            tempList.addAll(serviceRates);
        dest.writeList(tempList);
        dest.writeInt(category_id);
        dest.writeString(countable);
        dest.writeString(quantityImageCompressed);
        dest.writeString(quantityTitle);
        dest.writeString(quantityDescription);
        dest.writeString(unitLabel);
        dest.writeByte((byte) (for_products ? 1 : 0));
        dest.writeValue(id);
        dest.writeInt(contractor_id);
        dest.writeInt(service_id);
        dest.writeString(contractor_service_name);
        dest.writeInt(company_id);
        // A null date is written as -1L, the marker the reader turns back into null.
        dest.writeLong(contractor_service_created != null ? contractor_service_created.getTime() : -1L);
        dest.writeDouble(contractor_service_min_price);
        dest.writeString(contractor_price_equasion);
        // The enum goes in as its ordinal, or -1 for null. For example, unit is written as 1.
        dest.writeInt(charge_by == null ? -1 : charge_by.ordinal());
        List<ContractorAttribute> tempAttr = new ArrayList<>();
        if (contractor_attribute != null)
            tempAttr.addAll(contractor_attribute);
        dest.writeList(tempAttr);
        dest.writeByte((byte) (is_enabled ? 1 : 0));
        List<ServicesProducts> tempProducts = new ArrayList<>();
        if (service_products != null)
            tempProducts.addAll(service_products);
        dest.writeList(tempProducts);
        dest.writeString(serviceManual);
        dest.writeSerializable(tax_rate);
        dest.writeValue(tax_rate_id);
        dest.writeByte((byte) (allow_recurring ? 1 : 0));
        dest.writeByte((byte) (is_custom ? 1 : 0));


        // The last two writes, packages then is_package, match the last two reads in the
        // constructor.
        List<ServicePackage> tempPackage = new ArrayList<>();
        if (service_packages != null)
            tempPackage.addAll(service_packages);

        dest.writeList(tempPackage);
        dest.writeByte((byte) (is_package ? 1 : 0));

    }
}
