/*
 * Holds the booking being built as a mutable bean whose accessors store and return each value as
 * given, with no checks, copies or derived values. Screens fill it in step by step and read it
 * back later, so whatever one setter stores is what a later getter returns. Collection fields are
 * handed out by reference, so adding to a returned list, map or JSON array changes this object
 * directly. Some fields have only a getter or only a setter, and those with no initializer start
 * as null, 0 or false. There is no reset method, so starting over means making a new instance.
 */
package au.jallemex.app.entities;

import au.jallemex.app.api.respone.CustomerProperities;
import au.jallemex.app.api.respone.ServicePackage;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingSelectedProperties;
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.customer.entities.NewCustomerProperty;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Everything chosen so far for the booking (or invoice or estimate) being made, held in
 * Utils.newBooking on the contractor side and CustomerUtils.newBooking on the customer side while
 * the user goes through the booking screens: who it is for, where, which services, when, and the
 * answers to the forms. A fresh object is a new booking: no visit (-2) and no day picked from the
 * calendar (-1).
 */
public class NewBooking {

    /**
     * Where the job is done; the name is what the web service expects, e.g. "fixed_mobile".
     */
    public enum WorkType {
        /**
         * There are seven constants, one for each mix of the three places, rather than a set of
         * flags, so name() yields the whole string in one step. Enum.valueOf throws
         * IllegalArgumentException for any string that is not one of these seven names.
         */
        fixed, mobile, virtual, fixed_mobile, fixed_virtual, mobile_virtual, fixed_mobile_virtual
    }

    /**
     * This is a plain string rather than an enum, so nothing here checks what is stored. A fresh
     * object reads "booking" until setIsBookingInvoiceEstimate replaces it, and any caller
     * comparing against it has to match the spelling exactly.
     */
    private String isBookingInvoiceEstimate = "booking";
    /**
     * This field has no initializer, so getWork_type returns null until a type is set. A switch on
     * the returned value throws NullPointerException in that state.
     */
    private WorkType work_type;
    private boolean mobileOrFixedSelected;
    private String accessToken;
    private int booking_id;
    /**
     * No method here puts -2 back, so once setVisit_id has stored a value it stays until it is
     * overwritten; to get the default again, make a new instance.
     */
    private int visit_id = -2;
    /**
     * This id is a String, unlike the int booking_id and customer_id, so it can be null, and on a
     * fresh object it is null.
     */
    private String estimate_id;
    private int customer_id;
    /**
     * Boxed Integer, so it can hold null and does on a fresh object. It only has a setter here.
     */
    private Integer profile_id;
    private String user_role;
    /**
     * This field has a setter but no getter in this class, so it is only stored.
     */
    private Customer customer;
    private boolean is_guest_user;
    private boolean free;
    private boolean from_unfinished_quote;
    private boolean save_customer_property_from_unfinished_quote;
    private boolean deleteLastService;
    private boolean arriveContactFragment;
    /**
     * The person on the booking has up to three mobiles, three phones and three emails, each in
     * its own numbered field. The slots are independent, so slot 3 can be filled while slots 1 and
     * 2 stay null.
     */
    private String contactType;
    private String businessName;
    private String propertyTypeID;
    private String personTitle;
    private String firstName;
    private String lastName;
    private String mobile1;
    private String mobile2;
    private String mobile3;
    private String phone1;
    private String phone2;
    private String phone3;
    private String email1;
    private String email2;
    private String email3;
    /**
     * This address group is kept apart from the booking* fields below, and nothing here copies
     * values between the two, so setting one group leaves the other as it was.
     */
    private String unitNumber;
    private String streetNumber;
    private String streetName;
    private String subUrb;
    /**
     * state and cityID have setters but no getters here.
     */
    private String state;
    private String postCode;
    private int cityID;
    private String countryCode;
    private String countryName;
    private String timezone;
    /**
     * lat and lon have setters but no getters, and they start at 0.0. They are not the same fields
     * as bookingLatitude and bookingLongitude.
     */
    private double lat;
    private double lon;
    /**
     * This flag has a setter but no getter in this class.
     */
    private boolean as_booking_address;
    /**
     * This flag has no setter and no initializer, so isSecondAddress returns false on every
     * instance.
     */
    private boolean secondAddress;
    /**
     * The fields prefixed s repeat the shape of the unprefixed contact fields. sPersonTitle has a
     * getter but no setter, so getsPersonTitle returns null.
     */
    private String sPersonTitle;
    private String sFirstName;
    private String sLastName;
    private String sMobile1;
    private String sMobile2;
    private String sMobile3;
    private String sPhone1;
    private String sPhone2;
    private String sPhone3;
    private String sEmail1;
    private String sEmail2;
    private String sEmail3;
    /**
     * This flag has no setter, so isAdditionalAddress returns false on every instance.
     */
    private boolean additionalAddress;
    /**
     * The fields prefixed ss have the same shape again. ssPersonTitle has a getter but no setter,
     * so getSsPersonTitle returns null.
     */
    private String ssPersonTitle;
    private String ssFirstName;
    private String ssLastName;
    private String ssMobile1;
    private String ssMobile2;
    private String ssMobile3;
    private String ssPhone1;
    private String ssPhone2;
    private String ssPhone3;
    private String ssEmail1;
    private String ssEmail2;
    private String ssEmail3;
    private boolean addressSelected;
    private boolean selectPropertyAddress;
    /**
     * Boxed Integer, null on a fresh object. A caller that assigns getAddressID() to an int before
     * one is set gets a NullPointerException from unboxing.
     */
    private Integer addressID;
    /**
     * bookingStreet is kept alongside bookingStreetNumber and bookingStreetName, and nothing here
     * builds one from the others or keeps them in step.
     */
    private String bookingStreet;
    private String bookingUnitNumber;
    private String bookingStreetNumber;
    private String bookingStreetName;
    private String bookingSubUrb;
    private String bookingState;
    private String bookingPostCode;
    private int bookingCityId;
    private String bookingCity;
    private String bookingCountryCode;
    private String bookingExtraDetails;
    /**
     * Both coordinates start at 0.0, and nothing records whether they have been set, so an unset
     * location cannot be told apart from a stored 0.0, 0.0.
     */
    private double bookingLatitude;
    private double bookingLongitude;
    private String bookingPropertyTypeId;
    /**
     * This field is written by setPropertyType, not by a method named after the field, so that is
     * the call that pairs with getBookingPropertyType.
     */
    private String bookingPropertyType;
    private List<BookingAddress> bookingAddresses;
    private boolean is_free_parking;
    /**
     * These lists have no initializer, so their getters return null until a setter stores one. The
     * answer collections further down start empty instead.
     */
    private ArrayList<CustomerProperities> customerProperities;
    private ArrayList<NewCustomerProperty> newCustomerProperty;
    private ArrayList<BookingSelectedProperties> bookingSelectedProperties;
    private ArrayList<NewBookingServices> newBookingServices;
    private ServicePackage servicePackage;
    /**
     * The getter returns this same Date object, so calling a mutator such as setTime on the
     * returned value changes the stored expiry as well.
     */
    private Date package_expiry_date;
    /**
     * The JSON arrays start empty, so their getters return a non-null array unless a setter has
     * stored null. Values put on a returned array land in this object.
     */
    private JSONArray package_start_dates = new JSONArray();
    private JSONArray package_end_dates = new JSONArray();
    private JSONArray repeatedDates = new JSONArray();
    private boolean showRecurEvery;
    private long dateSelectFromCalendar = -1;
    /**
     * startTime and endTime start at 0, and nothing here checks that endTime comes after
     * startTime.
     */
    private long startTime;
    private long endTime;
    private boolean decide_later;
    /**
     * This starts as "" rather than null, so it can be read without a null check until
     * setInstructions_note stores null.
     */
    private String instructions_note = "";
    /**
     * In a HashMap each key holds one entry, so putting a second answer under an existing key
     * replaces the first. This map and the list on the next line are separate, and nothing here
     * keeps them in step.
     */
    private HashMap<Integer, UpdateBookingAnswer> updateBookingAnswerHashMap = new HashMap<>();
    private ArrayList<UpdateBookingAnswer> updateBookingAnswerList = new ArrayList<>();
    /**
     * This collection has no setter; callers fill the list returned by getAnswerAttachments.
     */
    private ArrayList<AnswerAttachment> answerAttachments = new ArrayList<>();
    /**
     * This starts at 0 until a payment method id is stored.
     */
    private int selected_payment_method_id;
    /**
     * referral_code and referral_code_discount have getters but no setters, so they return null
     * and 0.0 on every instance.
     */
    private String referral_code;
    private double referral_code_discount;

    /**
     * All defaults come from the field initializers; this constructor adds nothing to them.
     */
    public NewBooking() {
    }

    public String getIsBookingInvoiceEstimate() {
        return isBookingInvoiceEstimate;
    }

    public void setIsBookingInvoiceEstimate(String isBookingInvoiceEstimate) {
        this.isBookingInvoiceEstimate = isBookingInvoiceEstimate;
    }

    public WorkType getWork_type() {
        return work_type;
    }

    public void setWork_type(WorkType work_type) {
        this.work_type = work_type;
    }

    public boolean isMobileOrFixedSelected() {
        return mobileOrFixedSelected;
    }

    public void setMobileOrFixedSelected(boolean mobileOrFixedSelected) {
        this.mobileOrFixedSelected = mobileOrFixedSelected;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public int getBooking_id() {
        return booking_id;
    }

    public void setBooking_id(int booking_id) {
        this.booking_id = booking_id;
    }

    public int getVisit_id() {
        return visit_id;
    }

    public void setVisit_id(int visit_id) {
        this.visit_id = visit_id;
    }

    public String getEstimate_id() {
        return estimate_id;
    }

    public void setEstimate_id(String estimate_id) {
        this.estimate_id = estimate_id;
    }

    public int getCustomer_id() {
        return customer_id;
    }

    public void setCustomer_id(int customer_id) {
        this.customer_id = customer_id;
    }

    public void setProfile_id(Integer profile_id) {
        this.profile_id = profile_id;
    }

    public void setUser_role(String user_role) {
        this.user_role = user_role;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public boolean isIs_guest_user() {
        return is_guest_user;
    }

    public void setIs_guest_user(boolean is_guest_user) {
        this.is_guest_user = is_guest_user;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public boolean isFrom_unfinished_quote() {
        return from_unfinished_quote;
    }

    public void setFrom_unfinished_quote(boolean from_unfinished_quote) {
        this.from_unfinished_quote = from_unfinished_quote;
    }

    public boolean isSave_customer_property_from_unfinished_quote() {
        return save_customer_property_from_unfinished_quote;
    }

    public void setSave_customer_property_from_unfinished_quote(boolean save_customer_property_from_unfinished_quote) {
        this.save_customer_property_from_unfinished_quote = save_customer_property_from_unfinished_quote;
    }

    public boolean isDeleteLastService() {
        return deleteLastService;
    }

    public void setDeleteLastService(boolean deleteLastService) {
        this.deleteLastService = deleteLastService;
    }

    public boolean isArriveContactFragment() {
        return arriveContactFragment;
    }

    public void setArriveContactFragment(boolean arriveContactFragment) {
        this.arriveContactFragment = arriveContactFragment;
    }

    public String getContactType() {
        return contactType;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getPropertyTypeID() {
        return propertyTypeID;
    }

    public void setPropertyTypeID(String propertyTypeID) {
        this.propertyTypeID = propertyTypeID;
    }

    public String getPersonTitle() {
        return personTitle;
    }

    public void setPersonTitle(String personTitle) {
        this.personTitle = personTitle;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMobile1() {
        return mobile1;
    }

    public void setMobile1(String mobile1) {
        this.mobile1 = mobile1;
    }

    public String getMobile2() {
        return mobile2;
    }

    public void setMobile2(String mobile2) {
        this.mobile2 = mobile2;
    }

    public String getMobile3() {
        return mobile3;
    }

    public void setMobile3(String mobile3) {
        this.mobile3 = mobile3;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getPhone3() {
        return phone3;
    }

    public void setPhone3(String phone3) {
        this.phone3 = phone3;
    }

    public String getEmail1() {
        return email1;
    }

    public void setEmail1(String email1) {
        this.email1 = email1;
    }

    public String getEmail2() {
        return email2;
    }

    public void setEmail2(String email2) {
        this.email2 = email2;
    }

    public String getEmail3() {
        return email3;
    }

    public void setEmail3(String email3) {
        this.email3 = email3;
    }

    public String getUnitNumber() {
        return unitNumber;
    }

    public void setUnitNumber(String unitNumber) {
        this.unitNumber = unitNumber;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getSubUrb() {
        return subUrb;
    }

    public void setSubUrb(String subUrb) {
        this.subUrb = subUrb;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public void setCityID(int cityID) {
        this.cityID = cityID;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setAs_booking_address(boolean as_booking_address) {
        this.as_booking_address = as_booking_address;
    }

    public boolean isSecondAddress() {
        return secondAddress;
    }

    public String getsPersonTitle() {
        return sPersonTitle;
    }

    public String getsFirstName() {
        return sFirstName;
    }

    public void setsFirstName(String sFirstName) {
        this.sFirstName = sFirstName;
    }

    public String getsLastName() {
        return sLastName;
    }

    public void setsLastName(String sLastName) {
        this.sLastName = sLastName;
    }

    public String getsMobile1() {
        return sMobile1;
    }

    public void setsMobile1(String sMobile1) {
        this.sMobile1 = sMobile1;
    }

    public String getsMobile2() {
        return sMobile2;
    }

    public void setsMobile2(String sMobile2) {
        this.sMobile2 = sMobile2;
    }

    public String getsMobile3() {
        return sMobile3;
    }

    public void setsMobile3(String sMobile3) {
        this.sMobile3 = sMobile3;
    }

    public String getsPhone1() {
        return sPhone1;
    }

    public void setsPhone1(String sPhone1) {
        this.sPhone1 = sPhone1;
    }

    public String getsPhone2() {
        return sPhone2;
    }

    public void setsPhone2(String sPhone2) {
        this.sPhone2 = sPhone2;
    }

    public String getsPhone3() {
        return sPhone3;
    }

    public void setsPhone3(String sPhone3) {
        this.sPhone3 = sPhone3;
    }

    public String getsEmail1() {
        return sEmail1;
    }

    public void setsEmail1(String sEmail1) {
        this.sEmail1 = sEmail1;
    }

    public String getsEmail2() {
        return sEmail2;
    }

    public void setsEmail2(String sEmail2) {
        this.sEmail2 = sEmail2;
    }

    public String getsEmail3() {
        return sEmail3;
    }

    public void setsEmail3(String sEmail3) {
        this.sEmail3 = sEmail3;
    }

    public boolean isAdditionalAddress() {
        return additionalAddress;
    }

    public String getSsPersonTitle() {
        return ssPersonTitle;
    }

    public String getSsFirstName() {
        return ssFirstName;
    }

    public void setSsFirstName(String ssFirstName) {
        this.ssFirstName = ssFirstName;
    }

    public String getSsLastName() {
        return ssLastName;
    }

    public void setSsLastName(String ssLastName) {
        this.ssLastName = ssLastName;
    }

    public String getSsMobile1() {
        return ssMobile1;
    }

    public void setSsMobile1(String ssMobile1) {
        this.ssMobile1 = ssMobile1;
    }

    public String getSsMobile2() {
        return ssMobile2;
    }

    public void setSsMobile2(String ssMobile2) {
        this.ssMobile2 = ssMobile2;
    }

    public String getSsMobile3() {
        return ssMobile3;
    }

    public void setSsMobile3(String ssMobile3) {
        this.ssMobile3 = ssMobile3;
    }

    public String getSsPhone1() {
        return ssPhone1;
    }

    public void setSsPhone1(String ssPhone1) {
        this.ssPhone1 = ssPhone1;
    }

    public String getSsPhone2() {
        return ssPhone2;
    }

    public void setSsPhone2(String ssPhone2) {
        this.ssPhone2 = ssPhone2;
    }

    public String getSsPhone3() {
        return ssPhone3;
    }

    public void setSsPhone3(String ssPhone3) {
        this.ssPhone3 = ssPhone3;
    }

    public String getSsEmail1() {
        return ssEmail1;
    }

    public void setSsEmail1(String ssEmail1) {
        this.ssEmail1 = ssEmail1;
    }

    public String getSsEmail2() {
        return ssEmail2;
    }

    public void setSsEmail2(String ssEmail2) {
        this.ssEmail2 = ssEmail2;
    }

    public String getSsEmail3() {
        return ssEmail3;
    }

    public void setSsEmail3(String ssEmail3) {
        this.ssEmail3 = ssEmail3;
    }

    public boolean isAddressSelected() {
        return addressSelected;
    }

    public void setAddressSelected(boolean addressSelected) {
        this.addressSelected = addressSelected;
    }

    public boolean isSelectPropertyAddress() {
        return selectPropertyAddress;
    }

    public void setSelectPropertyAddress(boolean selectPropertyAddress) {
        this.selectPropertyAddress = selectPropertyAddress;
    }

    public Integer getAddressID() {
        return addressID;
    }

    public void setAddressID(Integer addressID) {
        this.addressID = addressID;
    }

    public String getBookingStreet() {
        return bookingStreet;
    }

    public void setBookingStreet(String bookingStreet) {
        this.bookingStreet = bookingStreet;
    }

    public String getBookingUnitNumber() {
        return bookingUnitNumber;
    }

    public void setBookingUnitNumber(String bookingUnitNumber) {
        this.bookingUnitNumber = bookingUnitNumber;
    }

    public String getBookingStreetNumber() {
        return bookingStreetNumber;
    }

    public void setBookingStreetNumber(String bookingStreetNumber) {
        this.bookingStreetNumber = bookingStreetNumber;
    }

    public String getBookingStreetName() {
        return bookingStreetName;
    }

    public void setBookingStreetName(String bookingStreetName) {
        this.bookingStreetName = bookingStreetName;
    }

    public String getBookingSubUrb() {
        return bookingSubUrb;
    }

    public void setBookingSubUrb(String bookingSubUrb) {
        this.bookingSubUrb = bookingSubUrb;
    }

    public String getBookingState() {
        return bookingState;
    }

    public void setBookingState(String bookingState) {
        this.bookingState = bookingState;
    }

    public String getBookingPostCode() {
        return bookingPostCode;
    }

    public void setBookingPostCode(String bookingPostCode) {
        this.bookingPostCode = bookingPostCode;
    }

    public int getBookingCityId() {
        return bookingCityId;
    }

    public void setBookingCityId(int bookingCityId) {
        this.bookingCityId = bookingCityId;
    }

    public String getBookingCity() {
        return bookingCity;
    }

    public void setBookingCity(String bookingCity) {
        this.bookingCity = bookingCity;
    }

    public String getBookingCountryCode() {
        return bookingCountryCode;
    }

    public void setBookingCountryCode(String bookingCountryCode) {
        this.bookingCountryCode = bookingCountryCode;
    }

    public String getBookingExtraDetails() {
        return bookingExtraDetails;
    }

    public void setBookingExtraDetails(String bookingExtraDetails) {
        this.bookingExtraDetails = bookingExtraDetails;
    }

    public double getBookingLatitude() {
        return bookingLatitude;
    }

    public void setBookingLatitude(double bookingLatitude) {
        this.bookingLatitude = bookingLatitude;
    }

    public double getBookingLongitude() {
        return bookingLongitude;
    }

    public void setBookingLongitude(double bookingLongitude) {
        this.bookingLongitude = bookingLongitude;
    }

    public String getBookingPropertyTypeId() {
        return bookingPropertyTypeId;
    }

    public void setBookingPropertyTypeId(String bookingPropertyTypeId) {
        this.bookingPropertyTypeId = bookingPropertyTypeId;
    }

    public String getBookingPropertyType() {
        return bookingPropertyType;
    }

    /**
     * The name does not match the field it writes, bookingPropertyType, so a search for a setter
     * named after the field will not find this one.
     */
    public void setPropertyType(String propertyType) {
        this.bookingPropertyType = propertyType;
    }

    public List<BookingAddress> getBookingAddresses() {
        return bookingAddresses;
    }

    public void setBookingAddresses(List<BookingAddress> bookingAddresses) {
        this.bookingAddresses = bookingAddresses;
    }

    /**
     * The getter is named after the field itself, not in the isX form used by most boolean getters
     * in this class.
     */
    public boolean is_free_parking() {
        return is_free_parking;
    }

    public void setIs_free_parking(boolean is_free_parking) {
        this.is_free_parking = is_free_parking;
    }

    public ArrayList<CustomerProperities> getCustomerProperities() {
        return customerProperities;
    }

    public void setCustomerProperities(ArrayList<CustomerProperities> customerProperities) {
        this.customerProperities = customerProperities;
    }

    public ArrayList<NewCustomerProperty> getNewCustomerProperty() {
        return newCustomerProperty;
    }

    public void setNewCustomerProperty(ArrayList<NewCustomerProperty> newCustomerProperty) {
        this.newCustomerProperty = newCustomerProperty;
    }

    public ArrayList<BookingSelectedProperties> getBookingSelectedProperties() {
        return bookingSelectedProperties;
    }

    public void setBookingSelectedProperties(ArrayList<BookingSelectedProperties> bookingSelectedProperties) {
        this.bookingSelectedProperties = bookingSelectedProperties;
    }

    public ArrayList<NewBookingServices> getNewBookingServices() {
        return newBookingServices;
    }

    /**
     * The list reference is stored, not copied, so later changes to the caller's list show up here
     * and the other way round.
     */
    public void setNewBookingServices(ArrayList<NewBookingServices> newBookingServices) {
        this.newBookingServices = newBookingServices;
    }

    public ServicePackage getServicePackage() {
        return servicePackage;
    }

    public void setServicePackage(ServicePackage servicePackage) {
        this.servicePackage = servicePackage;
    }

    public Date getPackage_expiry_date() {
        return package_expiry_date;
    }

    public void setPackage_expiry_date(Date package_expiry_date) {
        this.package_expiry_date = package_expiry_date;
    }

    public JSONArray getPackage_start_dates() {
        return package_start_dates;
    }

    public void setPackage_start_dates(JSONArray package_start_dates) {
        this.package_start_dates = package_start_dates;
    }

    public JSONArray getPackage_end_dates() {
        return package_end_dates;
    }

    public void setPackage_end_dates(JSONArray package_end_dates) {
        this.package_end_dates = package_end_dates;
    }

    public JSONArray getRepeatedDates() {
        return repeatedDates;
    }

    public void setRepeatedDates(JSONArray repeatedDates) {
        this.repeatedDates = repeatedDates;
    }

    public boolean isShowRecurEvery() {
        return showRecurEvery;
    }

    public void setShowRecurEvery(boolean showRecurEvery) {
        this.showRecurEvery = showRecurEvery;
    }

    public long getDateSelectFromCalendar() {
        return dateSelectFromCalendar;
    }

    /**
     * Storing -1 here brings this field back to its fresh-object value.
     */
    public void setDateSelectFromCalendar(long dateSelectFromCalendar) {
        this.dateSelectFromCalendar = dateSelectFromCalendar;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean isDecide_later() {
        return decide_later;
    }

    public void setDecide_later(boolean decide_later) {
        this.decide_later = decide_later;
    }

    public String getInstructions_note() {
        return instructions_note;
    }

    /**
     * Passing null replaces the "" default, so getInstructions_note can return null after that.
     */
    public void setInstructions_note(String instructions_note) {
        this.instructions_note = instructions_note;
    }

    /**
     * There is no setter for this map or the two lists below it; the returned objects are the live
     * ones, and callers add to them in place.
     */
    public HashMap<Integer, UpdateBookingAnswer> getUpdateBookingAnswerHashMap() {
        return updateBookingAnswerHashMap;
    }

    public ArrayList<UpdateBookingAnswer> getUpdateBookingAnswerList() {
        return updateBookingAnswerList;
    }

    public ArrayList<AnswerAttachment> getAnswerAttachments() {
        return answerAttachments;
    }

    public int getSelected_payment_method_id() {
        return selected_payment_method_id;
    }

    public void setSelected_payment_method_id(int selected_payment_method_id) {
        this.selected_payment_method_id = selected_payment_method_id;
    }

    public String getReferral_code() {
        return referral_code;
    }

    public double getReferral_code_discount() {
        return referral_code_discount;
    }
}
