/*
 * Carries one service of a booking as a mutable bean whose accessors store and return values
 * unchanged, and flattens it into a Parcel. writeToParcel writes each field in a fixed order, and
 * the Parcel constructor, reached through CREATOR, reads them back in that same order, so the two
 * have to change together. Primitives and strings use the typed Parcel calls, booleans go as one
 * byte each, and the object and list fields go through writeValue and readValue with this class's
 * loader. No price or total is worked out here; each value is kept as a caller set it.
 */
package au.jallemex.app.entities;

import android.os.Parcel;
import android.os.Parcelable;

import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ServicesTaxRate;

import java.util.ArrayList;
import java.util.List;

/**
 * One service of the booking or quote being made: the service picked, its attributes, the
 * quantity and prices the server worked out for them, and the images taken for it. It is
 * Parcelable so a screen can hand it to the next one and an unfinished quote can be stored; the
 * object fields go through Parcel.writeValue, so they have to be Parcelable or Serializable.
 */
public class NewBookingServices implements Parcelable {

    private int serviceID;
    private String serviceName;
    private String serviceImage;
    private int categoryID;
    private String service_location;
    private ContractorServices servicesObject;
    private ContractorServices.ChargeBY chargeBY;
    private ServicesTaxRate taxRate;
    /**
     * Declared as a List, but Parcel.readValue gives back an ArrayList for a written List, so
     * whatever List class was stored comes back as an ArrayList after parcelling.
     */
    private List<ContractorAttribute> serviceAttributeList;
    private ArrayList<BookingServiceProducts> bookingServiceProducts;
    /**
     * This starts empty, but the setter can store null, and a null written by writeValue reads
     * back as null, so a null list survives parcelling.
     */
    private ArrayList<Integer> showInEstimateAttributeIds = new ArrayList<>();
    /**
     * This field has no initializer and only a setter, so it is null unless set. It is still
     * written to and read from the Parcel.
     */
    private ArrayList<String> imagesPath;
    /**
     * These two lists start empty, and their getters return the live lists. When the object is
     * rebuilt from a Parcel, the constructor replaces them with the lists read back.
     */
    private ArrayList<String> tempImagesPath = new ArrayList<>();
    private ArrayList<String> serverImagesPath = new ArrayList<>();
    private int selectedServiceRateID;
    private String selectedServiceRateTitle;
    private int clone;
    private boolean is_free;
    private boolean countable;
    private boolean considerMinPrice;
    private boolean allow_recurring;
    private double estimate_hours;
    /**
     * Nothing in this class works out subTotal or total from price, size, discount or minPrice.
     * Each is stored as set, so callers that change one have to update the others themselves.
     */
    private double price;
    private double defaultPrice;
    private double minPrice;
    private double price_before_discount;
    private String priceUnit;
    private double size;
    private String sizeUnit;
    private String unitLabel;
    private double subTotal;
    private double total;
    private double discount;
    private String discount_type;
    private int discount_id;
    private double defaultExtraCharge;
    /**
     * The temp values are kept apart from price, size and discount, and the is_*_changed flags
     * below are separate fields. Setting a temp value leaves its flag unchanged.
     */
    private double tempPrice;
    private double tempSize;
    private double tempExtraCharge;
    private double tempServiceDiscount;
    private double tempTotalDiscount;
    private boolean is_unit_price_changed;
    private boolean is_extra_charge_changed;
    private boolean is_discount_changed;
    private boolean is_discount_type_changed;
    private String quantityTitle;
    private String quantityDescription;
    private String quantityImageCompressed;
    /**
     * These four strings have setters but no getters; apart from parcelling, nothing in this class
     * reads them.
     */
    private String price_equation;
    private String price_variable_name;
    private String quantity_variable_name;
    private String discount_variable_name;

    /**
     * This no-argument constructor is for building an instance in code; the Parcel constructor
     * below is only reached through CREATOR.
     */
    public NewBookingServices() {
    }

    /**
     * readValue returns Object, and at run time a cast to a generic list cannot check the element
     * type, hence the suppression. A list holding the wrong element type would only fail later,
     * when one of its elements is used.
     */
    @SuppressWarnings("unchecked")
    protected NewBookingServices(Parcel in) {
        // readValue needs a class loader that can find the app's own classes to rebuild the object
        // fields; this class's loader is passed to each of those calls.
        ClassLoader loader = NewBookingServices.class.getClassLoader();
        // Each read has to match writeToParcel in position and type. If one drifts, the later
        // values land in the wrong fields or a cast fails with ClassCastException.
        serviceID = in.readInt();
        serviceName = in.readString();
        serviceImage = in.readString();
        categoryID = in.readInt();
        service_location = in.readString();
        servicesObject = (ContractorServices) in.readValue(loader);
        chargeBY = (ContractorServices.ChargeBY) in.readValue(loader);
        taxRate = (ServicesTaxRate) in.readValue(loader);
        serviceAttributeList = (List<ContractorAttribute>) in.readValue(loader);
        bookingServiceProducts = (ArrayList<BookingServiceProducts>) in.readValue(loader);
        showInEstimateAttributeIds = (ArrayList<Integer>) in.readValue(loader);
        imagesPath = (ArrayList<String>) in.readValue(loader);
        tempImagesPath = (ArrayList<String>) in.readValue(loader);
        serverImagesPath = (ArrayList<String>) in.readValue(loader);
        selectedServiceRateID = in.readInt();
        selectedServiceRateTitle = in.readString();
        clone = in.readInt();
        // Booleans come back from one byte each; writeToParcel writes 1 or 0, and any non-zero
        // byte reads as true.
        is_free = in.readByte() != 0;
        countable = in.readByte() != 0;
        considerMinPrice = in.readByte() != 0;
        allow_recurring = in.readByte() != 0;
        estimate_hours = in.readDouble();
        price = in.readDouble();
        defaultPrice = in.readDouble();
        minPrice = in.readDouble();
        price_before_discount = in.readDouble();
        priceUnit = in.readString();
        size = in.readDouble();
        sizeUnit = in.readString();
        unitLabel = in.readString();
        subTotal = in.readDouble();
        total = in.readDouble();
        discount = in.readDouble();
        discount_type = in.readString();
        discount_id = in.readInt();
        defaultExtraCharge = in.readDouble();
        tempPrice = in.readDouble();
        tempSize = in.readDouble();
        tempExtraCharge = in.readDouble();
        tempServiceDiscount = in.readDouble();
        tempTotalDiscount = in.readDouble();
        is_unit_price_changed = in.readByte() != 0;
        is_extra_charge_changed = in.readByte() != 0;
        is_discount_changed = in.readByte() != 0;
        is_discount_type_changed = in.readByte() != 0;
        quantityTitle = in.readString();
        quantityDescription = in.readString();
        quantityImageCompressed = in.readString();
        price_equation = in.readString();
        price_variable_name = in.readString();
        quantity_variable_name = in.readString();
        // This is the last value written by writeToParcel. A field added at the end of one method
        // has to be added at the end of the other too.
        discount_variable_name = in.readString();
    }

    public int getServiceID() {
        return serviceID;
    }

    public void setServiceID(int serviceID) {
        this.serviceID = serviceID;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceImage() {
        return serviceImage;
    }

    public void setServiceImage(String serviceImage) {
        this.serviceImage = serviceImage;
    }

    public int getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(int categoryID) {
        this.categoryID = categoryID;
    }

    public void setService_location(String service_location) {
        this.service_location = service_location;
    }

    public ContractorServices getServicesObject() {
        return servicesObject;
    }

    public void setServicesObject(ContractorServices servicesObject) {
        this.servicesObject = servicesObject;
    }

    public ContractorServices.ChargeBY getChargeBY() {
        return chargeBY;
    }

    public void setChargeBY(ContractorServices.ChargeBY chargeBY) {
        this.chargeBY = chargeBY;
    }

    public ServicesTaxRate getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(ServicesTaxRate taxRate) {
        this.taxRate = taxRate;
    }

    public List<ContractorAttribute> getServiceAttributeList() {
        return serviceAttributeList;
    }

    public void setServiceAttributeList(List<ContractorAttribute> serviceAttributeList) {
        this.serviceAttributeList = serviceAttributeList;
    }

    public ArrayList<BookingServiceProducts> getBookingServiceProducts() {
        return bookingServiceProducts;
    }

    public void setBookingServiceProducts(ArrayList<BookingServiceProducts> bookingServiceProducts) {
        this.bookingServiceProducts = bookingServiceProducts;
    }

    public ArrayList<Integer> getShowInEstimateAttributeIds() {
        return showInEstimateAttributeIds;
    }

    public void setShowInEstimateAttributeIds(ArrayList<Integer> showInEstimateAttributeIds) {
        this.showInEstimateAttributeIds = showInEstimateAttributeIds;
    }

    /**
     * imagesPath has a setter but no getter in this class.
     */
    public void setImagesPath(ArrayList<String> imagesPath) {
        this.imagesPath = imagesPath;
    }

    public ArrayList<String> getTempImagesPath() {
        return tempImagesPath;
    }

    public ArrayList<String> getServerImagesPath() {
        return serverImagesPath;
    }

    public void setServerImagesPath(ArrayList<String> serverImagesPath) {
        this.serverImagesPath = serverImagesPath;
    }

    public int getSelectedServiceRateID() {
        return selectedServiceRateID;
    }

    public void setSelectedServiceRateID(int selectedServiceRateID) {
        this.selectedServiceRateID = selectedServiceRateID;
    }

    public String getSelectedServiceRateTitle() {
        return selectedServiceRateTitle;
    }

    public void setSelectedServiceRateTitle(String selectedServiceRateTitle) {
        this.selectedServiceRateTitle = selectedServiceRateTitle;
    }

    public int getClone() {
        return clone;
    }

    public void setClone(int clone) {
        this.clone = clone;
    }

    /**
     * This getter uses the getX form, not the isX form used by the other boolean getters here.
     */
    public boolean getIs_free() {
        return is_free;
    }

    public void setIs_free(boolean is_free) {
        this.is_free = is_free;
    }

    public boolean isCountable() {
        return countable;
    }

    public void setCountable(boolean countable) {
        this.countable = countable;
    }

    public boolean isConsiderMinPrice() {
        return considerMinPrice;
    }

    public void setConsiderMinPrice(boolean considerMinPrice) {
        this.considerMinPrice = considerMinPrice;
    }

    public boolean isAllow_recurring() {
        return allow_recurring;
    }

    public void setAllow_recurring(boolean allow_recurring) {
        this.allow_recurring = allow_recurring;
    }

    public double getEstimate_hours() {
        return estimate_hours;
    }

    public void setEstimate_hours(double estimate_hours) {
        this.estimate_hours = estimate_hours;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getDefaultPrice() {
        return defaultPrice;
    }

    public void setDefaultPrice(double defaultPrice) {
        this.defaultPrice = defaultPrice;
    }

    public double getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(double minPrice) {
        this.minPrice = minPrice;
    }

    public double getPrice_before_discount() {
        return price_before_discount;
    }

    public void setPrice_before_discount(double price_before_discount) {
        this.price_before_discount = price_before_discount;
    }

    public void setPriceUnit(String priceUnit) {
        this.priceUnit = priceUnit;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public String getSizeUnit() {
        return sizeUnit;
    }

    public void setSizeUnit(String sizeUnit) {
        this.sizeUnit = sizeUnit;
    }

    public String getUnitLabel() {
        return unitLabel;
    }

    public void setUnitLabel(String unitLabel) {
        this.unitLabel = unitLabel;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public String getDiscount_type() {
        return discount_type;
    }

    public void setDiscount_type(String discount_type) {
        this.discount_type = discount_type;
    }

    public int getDiscount_id() {
        return discount_id;
    }

    public void setDiscount_id(int discount_id) {
        this.discount_id = discount_id;
    }

    public double getDefaultExtraCharge() {
        return defaultExtraCharge;
    }

    public void setDefaultExtraCharge(double defaultExtraCharge) {
        this.defaultExtraCharge = defaultExtraCharge;
    }

    public double getTempPrice() {
        return tempPrice;
    }

    public void setTempPrice(double tempPrice) {
        this.tempPrice = tempPrice;
    }

    public double getTempSize() {
        return tempSize;
    }

    public void setTempSize(double tempSize) {
        this.tempSize = tempSize;
    }

    public double getTempExtraCharge() {
        return tempExtraCharge;
    }

    public void setTempExtraCharge(double tempExtraCharge) {
        this.tempExtraCharge = tempExtraCharge;
    }

    public double getTempServiceDiscount() {
        return tempServiceDiscount;
    }

    public void setTempServiceDiscount(double tempServiceDiscount) {
        this.tempServiceDiscount = tempServiceDiscount;
    }

    public double getTempTotalDiscount() {
        return tempTotalDiscount;
    }

    public void setTempTotalDiscount(double tempTotalDiscount) {
        this.tempTotalDiscount = tempTotalDiscount;
    }

    public boolean isIs_unit_price_changed() {
        return is_unit_price_changed;
    }

    public void setIs_unit_price_changed(boolean is_unit_price_changed) {
        this.is_unit_price_changed = is_unit_price_changed;
    }

    public boolean isIs_extra_charge_changed() {
        return is_extra_charge_changed;
    }

    public void setIs_extra_charge_changed(boolean is_extra_charge_changed) {
        this.is_extra_charge_changed = is_extra_charge_changed;
    }

    public boolean isIs_discount_changed() {
        return is_discount_changed;
    }

    public void setIs_discount_changed(boolean is_discount_changed) {
        this.is_discount_changed = is_discount_changed;
    }

    public boolean isIs_discount_type_changed() {
        return is_discount_type_changed;
    }

    public void setIs_discount_type_changed(boolean is_discount_type_changed) {
        this.is_discount_type_changed = is_discount_type_changed;
    }

    public String getQuantityTitle() {
        return quantityTitle;
    }

    public void setQuantityTitle(String quantityTitle) {
        this.quantityTitle = quantityTitle;
    }

    public String getQuantityDescription() {
        return quantityDescription;
    }

    public void setQuantityDescription(String quantityDescription) {
        this.quantityDescription = quantityDescription;
    }

    public String getQuantityImageCompressed() {
        return quantityImageCompressed;
    }

    public void setQuantityImageCompressed(String quantityImageCompressed) {
        this.quantityImageCompressed = quantityImageCompressed;
    }

    public void setPrice_equation(String price_equation) {
        this.price_equation = price_equation;
    }

    public void setPrice_variable_name(String price_variable_name) {
        this.price_variable_name = price_variable_name;
    }

    public void setQuantity_variable_name(String quantity_variable_name) {
        this.quantity_variable_name = quantity_variable_name;
    }

    public void setDiscount_variable_name(String discount_variable_name) {
        this.discount_variable_name = discount_variable_name;
    }

    @Override
    public int describeContents() {
        // 0 says that none of the written contents holds a file descriptor.
        return 0;
    }

    /**
     * The flags argument is not read. Each field is written in the same order the Parcel
     * constructor reads it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(serviceID);
        dest.writeString(serviceName);
        dest.writeString(serviceImage);
        dest.writeInt(categoryID);
        dest.writeString(service_location);
        // writeValue writes a null marker for a null field, and readValue turns it back into null,
        // so these fields survive parcelling even when unset.
        dest.writeValue(servicesObject);
        dest.writeValue(chargeBY);
        dest.writeValue(taxRate);
        dest.writeValue(serviceAttributeList);
        dest.writeValue(bookingServiceProducts);
        dest.writeValue(showInEstimateAttributeIds);
        dest.writeValue(imagesPath);
        dest.writeValue(tempImagesPath);
        dest.writeValue(serverImagesPath);
        dest.writeInt(selectedServiceRateID);
        dest.writeString(selectedServiceRateTitle);
        dest.writeInt(clone);
        // Each boolean is written as one byte, 1 for true and 0 for false, which the constructor
        // turns back with a != 0 test.
        dest.writeByte((byte) (is_free ? 1 : 0));
        dest.writeByte((byte) (countable ? 1 : 0));
        dest.writeByte((byte) (considerMinPrice ? 1 : 0));
        dest.writeByte((byte) (allow_recurring ? 1 : 0));
        dest.writeDouble(estimate_hours);
        dest.writeDouble(price);
        dest.writeDouble(defaultPrice);
        dest.writeDouble(minPrice);
        dest.writeDouble(price_before_discount);
        dest.writeString(priceUnit);
        dest.writeDouble(size);
        dest.writeString(sizeUnit);
        dest.writeString(unitLabel);
        dest.writeDouble(subTotal);
        dest.writeDouble(total);
        dest.writeDouble(discount);
        dest.writeString(discount_type);
        dest.writeInt(discount_id);
        dest.writeDouble(defaultExtraCharge);
        dest.writeDouble(tempPrice);
        dest.writeDouble(tempSize);
        dest.writeDouble(tempExtraCharge);
        dest.writeDouble(tempServiceDiscount);
        dest.writeDouble(tempTotalDiscount);
        dest.writeByte((byte) (is_unit_price_changed ? 1 : 0));
        dest.writeByte((byte) (is_extra_charge_changed ? 1 : 0));
        dest.writeByte((byte) (is_discount_changed ? 1 : 0));
        dest.writeByte((byte) (is_discount_type_changed ? 1 : 0));
        dest.writeString(quantityTitle);
        dest.writeString(quantityDescription);
        dest.writeString(quantityImageCompressed);
        // These strings have no getters, but writing them here means they survive the trip through
        // a Parcel.
        dest.writeString(price_equation);
        dest.writeString(price_variable_name);
        dest.writeString(quantity_variable_name);
        dest.writeString(discount_variable_name);
    }

    /**
     * Android looks this field up by name when it rebuilds a Parcelable, so it has to stay public,
     * static and named CREATOR.
     */
    public static final Creator<NewBookingServices> CREATOR = new Creator<NewBookingServices>() {
        @Override
        public NewBookingServices createFromParcel(Parcel in) {
            // This hands off to the protected constructor, which reads the fields in write order.
            return new NewBookingServices(in);
        }

        @Override
        public NewBookingServices[] newArray(int size) {
            // This gives back an array of the requested size filled with nulls, which Android uses
            // when it rebuilds a typed array of these objects.
            return new NewBookingServices[size];
        }
    };
}
