/*
 * Describes, for Gson, the JSON shape of a profile reply and holds the decoded result. The result
 * is made of a user record, a role record, contractor details, several lists of contractor
 * records, two custom field collections and a set of flags. Each field gets its JSON key from a
 * string constant or a literal through @SerializedName, so Java field names can differ from the
 * keys they read. Numeric flags are routed through NumberToBooleanAdapter, timestamps through
 * TimestampToDate and coordinates through StringToDoubleAdapter. The three nested classes are
 * decoded in the same pass as the outer object and are reached through its getters. Apart from the
 * empty-string fallbacks in UserProfileObject's contact getters, every method only reads or writes
 * one field.
 */
package au.jallemex.app.api.respone.profile;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.adapters.StringToDoubleAdapter;
import au.jallemex.app.api.adapters.TimestampToDate;
import au.jallemex.app.db.table.CustomerCustomField;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A fresh instance starts with every decoded reference field null and gcal_status false. Gson
 * writes only the keys present in the reply, so any object, list or Boolean getter here can return
 * null and callers must check before dereferencing or unboxing.
 */
public class ProfileResponse {

    private final String JOSN_AUTHREZED = "authrezed";
    private final String JOSN_SHOW_EMPLOYEE_SECTION_IN_APP = "show_employee_section_in_app";
    private final String JOSN_USER = "user";
    private final String JOSN_ROLE = "role";
    private final String JOSN_IS_GENERAL_FIELDWORKER = "is_general_fieldworker";
    private final String JOSN_HAS_CUSTOM_FIELDS = "has_custom_fields";
    private final String JOSN_ALLOW_FIELDWORKER_EDIT_SERVICES = "allow_fieldworker_edit_services";
    private final String JOSN_CONTRACTORINFO = "contractorInfo";
    private final String JOSN_CONTRACTOROWNER = "contractorOwner";
    private final String JOSN_CONTRACTOREMPLOYEE = "contractorEmployee";
    private final String JOSN_DECLARATIONOFCHEMICALS = "declarationOfChemicals";
    private final String JOSN_DECLARATIONOFEQUIPMENT = "declarationOfEquipment";
    private final String JOSN_DeclarationOfOtherApparatus = "declarationOfOtherApparatus";
    private final String JOSN_CONTRACTORVEHICLE = "contractorVehicle";
    private final String JOSN_CONTRACTORINSURANCE = "contractorInsurance";
    private final String JOSN_CONTRACTOR_LICENCE = "contractorLicence";
    private final String JOSN_CONTRACTOR_AGREEMENTS = "contractorAgreements";
    private final String JOSN_CONTRACTOR_GCAL_STATUS = "gcal_status";


    /**
     * Nested object under the key user, decoded into UserProfileObject; the field stays null when
     * the key is absent or its value is JSON null.
     */
    @SerializedName(JOSN_USER)
    private UserProfileObject userProfileObject;

    /**
     * Decoded into RoleObject. Its role_id and role_name come from this nested object and are held
     * apart from the role_id and role_name fields in UserProfileObject; nothing here keeps the two
     * pairs in agreement.
     */
    @SerializedName(JOSN_ROLE)
    private RoleObject roleObject;

    /**
     * Boxed Boolean rather than boolean, so a missing key leaves null and callers can tell a value
     * that was not sent from false. The raw value is converted by NumberToBooleanAdapter instead
     * of Gson's default boolean handling.
     */
    @SerializedName(JOSN_AUTHREZED)
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean authrezed;

    @SerializedName(JOSN_CONTRACTORINFO)
    private ContractorInfoObject contractorInfo;

    /**
     * Declared as ArrayList, so Gson builds an ArrayList for the JSON array and the getter exposes
     * that concrete type. The getter returns the stored list itself, so any change a caller makes
     * to it is seen by every later reader of this response.
     */
    @SerializedName(JOSN_CONTRACTOROWNER)
    private ArrayList<ContractorOwnerResponse> contractorOwner;

    @SerializedName(JOSN_CONTRACTOREMPLOYEE)
    private ArrayList<ContractorEmployeeResponse> contractorEmployee;

    @SerializedName(JOSN_DECLARATIONOFCHEMICALS)
    private ArrayList<DeclarationOfChemicalsResponse> declarationOfChemicals;

    @SerializedName(JOSN_DECLARATIONOFEQUIPMENT)
    private ArrayList<DeclarationOfEquipmentResponse> declarationOfEquipment;


    /**
     * The key is the camelCase string declarationOfOtherApparatus; the constant's mixed-case Java
     * name plays no part in matching.
     */
    @SerializedName(JOSN_DeclarationOfOtherApparatus)
    private ArrayList<DeclarationOfOtherApparatusResponse> declarationOfOtherApparatus;

    @SerializedName(JOSN_CONTRACTORVEHICLE)
    private ArrayList<ContractorVehicleResponse> contractorVehicle;

    /**
     * Declared as List rather than ArrayList, so the concrete list class is left to Gson. Code
     * that needs ArrayList-specific methods has to copy the elements into a new ArrayList first.
     */
    @SerializedName(JOSN_CONTRACTORINSURANCE)
    private List<ContractorInsuranceResponse> contractorInsurance;

    @SerializedName(JOSN_CONTRACTOR_LICENCE)
    private List<ContractorLicenceResponse> contractorLicence;

    /**
     * Stored separately from the custom_fields collection below. Nothing in this class ties the
     * two together, so a true flag can arrive with a null or empty collection, and the reverse is
     * also possible.
     */
    @SerializedName(JOSN_HAS_CUSTOM_FIELDS)
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean hasCustomFields;

    @SerializedName(JOSN_IS_GENERAL_FIELDWORKER)
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean isGeneralFieldworker;

    @SerializedName(JOSN_SHOW_EMPLOYEE_SECTION_IN_APP)
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean show_employee_section_in_app;

    @SerializedName(JOSN_ALLOW_FIELDWORKER_EDIT_SERVICES)
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean allow_fieldworker_edit_services;

    /**
     * The key is given as a literal rather than a constant. Elements are decoded straight into
     * CustomerCustomField from the db.table package, so the reply's element objects must fit that
     * type's field names and Gson mapping.
     */
    @SerializedName("custom_fields")
    private Collection<CustomerCustomField> custom_fields;

    @SerializedName("company_custom_fields")
    private Collection<CustomerCustomField> company_custom_fields;

    @SerializedName(JOSN_CONTRACTOR_AGREEMENTS)
    private List<ContractorAgreements> contractorAgreements;

    /**
     * Primitive boolean, unlike the other flags, which are boxed. If gcal_status is missing the
     * field keeps Java's default false, so an absent key and an explicit false look the same to
     * callers.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(JOSN_CONTRACTOR_GCAL_STATUS)
    private boolean gcal_status;

    public boolean isGcal_status() {
        return gcal_status;
    }

    public void setGcal_status(boolean gcal_status) {
        this.gcal_status = gcal_status;
    }

    public Collection<CustomerCustomField> getCompany_custom_fields() {
        return company_custom_fields;
    }

    public void setCompany_custom_fields(Collection<CustomerCustomField> company_custom_fields) {
        this.company_custom_fields = company_custom_fields;
    }

    public Collection<CustomerCustomField> getCustom_fields() {
        return custom_fields;
    }

    public void setCustom_fields(Collection<CustomerCustomField> custom_fields) {
        this.custom_fields = custom_fields;
    }

    public List<ContractorAgreements> getContractorAgreements() {
        return contractorAgreements;
    }

    public void setContractorAgreements(List<ContractorAgreements> contractorAgreements) {
        this.contractorAgreements = contractorAgreements;
    }

    public Boolean getAllow_fieldworker_edit_services() {
        return allow_fieldworker_edit_services;
    }

    public void setAllow_fieldworker_edit_services(Boolean allow_fieldworker_edit_services) {
        this.allow_fieldworker_edit_services = allow_fieldworker_edit_services;
    }

    public Boolean getShow_employee_section_in_app() {
        return show_employee_section_in_app;
    }

    public void setShow_employee_section_in_app(Boolean show_employee_section_in_app) {
        this.show_employee_section_in_app = show_employee_section_in_app;
    }

    /**
     * Named in the is form but returns a boxed Boolean, which is null when the key was absent.
     * Unboxing that null, as in if (response.isGeneralFieldworker()), throws NullPointerException;
     * Boolean.TRUE.equals(response.isGeneralFieldworker()) treats null as false instead.
     */
    public Boolean isGeneralFieldworker() {
        return isGeneralFieldworker;
    }

    public void setIsGeneralFieldworker(Boolean isGeneralFieldworker) {
        this.isGeneralFieldworker = isGeneralFieldworker;
    }

    public Boolean getHasCustomFields() {
        return hasCustomFields;
    }

    public void setHasCustomFields(Boolean hasCustomFields) {
        this.hasCustomFields = hasCustomFields;
    }

    public List<ContractorLicenceResponse> getContractorLicence() {
        return contractorLicence;
    }

    public void setContractorLicence(List<ContractorLicenceResponse> contractorLicence) {
        this.contractorLicence = contractorLicence;
    }

    public Boolean getAuthrezed() {
        return authrezed;
    }

    public void setAuthrezed(Boolean authrezed) {
        this.authrezed = authrezed;
    }

    public UserProfileObject getUserProfileObject() {
        return userProfileObject;
    }

    public void setUserProfileObject(UserProfileObject userProfileObject) {
        this.userProfileObject = userProfileObject;
    }

    public RoleObject getRoleObject() {
        return roleObject;
    }

    public void setRoleObject(RoleObject roleObject) {
        this.roleObject = roleObject;
    }

    public ContractorInfoObject getContractorInfo() {
        return contractorInfo;
    }

    public void setContractorInfo(ContractorInfoObject contractorInfo) {
        this.contractorInfo = contractorInfo;
    }

    /**
     * Returns the same ArrayList instance Gson created, or null when contractorOwner was absent;
     * the other list getters below behave the same way.
     */
    public ArrayList<ContractorOwnerResponse> getContractorOwner() {
        return contractorOwner;
    }

    public void setContractorOwner(ArrayList<ContractorOwnerResponse> contractorOwner) {
        this.contractorOwner = contractorOwner;
    }

    public ArrayList<ContractorEmployeeResponse> getContractorEmployee() {
        return contractorEmployee;
    }

    public void setContractorEmployee(ArrayList<ContractorEmployeeResponse> contractorEmployee) {
        this.contractorEmployee = contractorEmployee;
    }

    public ArrayList<DeclarationOfChemicalsResponse> getDeclarationOfChemicals() {
        return declarationOfChemicals;
    }
    public void setDeclarationOfChemicals(ArrayList<DeclarationOfChemicalsResponse> declarationOfChemicals) {
        this.declarationOfChemicals = declarationOfChemicals;
    }

    public ArrayList<DeclarationOfEquipmentResponse> getDeclarationOfEquipment() {
        return declarationOfEquipment;
    }

    public void setDeclarationOfEquipment(ArrayList<DeclarationOfEquipmentResponse> declarationOfEquipment) {
        this.declarationOfEquipment = declarationOfEquipment;
    }

    public ArrayList<DeclarationOfOtherApparatusResponse> getDeclarationOfOtherApparatus() {
        return declarationOfOtherApparatus;
    }

    public void setDeclarationOfOtherApparatus(ArrayList<DeclarationOfOtherApparatusResponse> declarationOfOtherApparatus) {
        this.declarationOfOtherApparatus = declarationOfOtherApparatus;
    }

    public ArrayList<ContractorVehicleResponse> getContractorVehicle() {
        return contractorVehicle;
    }

    public void setContractorVehicle(ArrayList<ContractorVehicleResponse> contractorVehicle) {
        this.contractorVehicle = contractorVehicle;
    }

    public List<ContractorInsuranceResponse> getContractorInsurance() {
        return contractorInsurance;
    }

    public void setContractorInsurance(List<ContractorInsuranceResponse> contractorInsurance) {
        this.contractorInsurance = contractorInsurance;
    }

    /**
     * Non-static inner class for the record under the user key. Its int, float and double fields
     * default to 0 when their keys are missing, while the String, Boolean, Date and Integer fields
     * default to null.
     */
    public class UserProfileObject {

        private final String JOSN_USER_ID = "user_id";
        private final String JOSN_USERNAME = "username";
        private final String JOSN_ROLE_ID = "role_id";
        private final String JOSN_CITY_ID = "city_id";
        private final String JOSN_UNIT_LOT_NUMBER = "unit_lot_number";
        private final String JOSN_STREET_NUMBER = "street_number";
        private final String JOSN_STREET_ADDRESS = "street_address";
        private final String JOSN_SUBURB = "suburb";
        private final String JOSN_STATE = "state";
        private final String JOSN_POSTCODE = "postcode";
        private final String JOSN_PO_BOX = "po_box";
        private final String JOSN_CREATED = "created";
        private final String JOSN_PASSWORD = "password";
        private final String JOSN_AVATAR = "avatar";
        private final String JOSN_EMAIL1 = "email1";
        private final String JOSN_EMAIL2 = "email2";
        private final String JOSN_EMAIL3 = "email3";
        private final String JOSN_SYSTEM_EMAIL = "system_email";
        /**
         * The Java field phone1 reads the key phone1updated, not phone1; phone2, phone3 and
         * mobile1 to mobile3 follow the same pattern. A reply that carries only a key named phone1
         * therefore leaves this field null, and getPhone1 returns an empty string.
         */
        private final String JOSN_PHONE1 = "phone1updated";
        private final String JOSN_PHONE2 = "phone2updated";
        private final String JOSN_PHONE3 = "phone3updated";
        private final String JOSN_MOBILE1 = "mobile1updated";
        private final String JOSN_MOBILE2 = "mobile2updated";
        private final String JOSN_MOBILE3 = "mobile3updated";
        private final String JOSN_FAX = "fax";
        private final String JOSN_EMERGENCY_PHONE = "emergency_phone";
        private final String JOSN_IS_DELETED = "is_deleted";
        private final String JOSN_TEMP_EMAIL = "temp_email";
        private final String JOSN_USER_CODE = "user_code";
        private final String JOSN_DISPLAY_NAME = "display_name";
        private final String JOSN_ACTIVE = "active";
        private final String JOSN_PROFILE_PIC = "profile_pic";
        private final String JOSN_CITY_NAME = "city_name";
        private final String JOSN_COUNTRY_NAME = "country_name";
        private final String JOSN_ROLE_NAME = "role_name";
        private final String JOSN_CONTRACTOR_RATE = "contractorRate";
        private final String JOSN_LAT = "lat";
        private final String JOSN_LON = "lon";
        private final String JOSN_PROFILE_COMPLETENESS = "profile_completeness";

        /**
         * The key user_id is stored in the field id as an int. A missing key reads as 0, which
         * cannot be told apart from an id that really is 0.
         */
        @SerializedName(JOSN_USER_ID)
        private int id;

        @SerializedName(JOSN_USERNAME)
        private String username;

        /**
         * Stored as float. A decimal with more than about seven significant digits is rounded when
         * it is decoded, for example 1234567.89 becomes 1234567.9.
         */
        @SerializedName(JOSN_CONTRACTOR_RATE)
        private float contractorRate;

        @SerializedName(JOSN_ROLE_ID)
        private int role_id;

        @SerializedName(JOSN_CITY_ID)
        private int city_id;

        @SerializedName(JOSN_UNIT_LOT_NUMBER)
        private String unit_lot_number;

        @SerializedName(JOSN_STREET_NUMBER)
        private String street_number;

        @SerializedName(JOSN_STREET_ADDRESS)
        private String street_address;

        @SerializedName(JOSN_SUBURB)
        private String suburb;

        @SerializedName(JOSN_STATE)
        private String state;

        @SerializedName(JOSN_POSTCODE)
        private String postcode;

        @SerializedName(JOSN_PO_BOX)
        private String po_box;

        /**
         * Converted by TimestampToDate into a Date; the field stays null when the key is absent.
         */
        @SerializedName(JOSN_CREATED)
        @JsonAdapter(TimestampToDate.class)
        private Date created;

        @SerializedName(JOSN_PASSWORD)
        private String password;

        @SerializedName(JOSN_AVATAR)
        private String avatar;

        @SerializedName(JOSN_EMAIL1)
        private String email1;

        @SerializedName(JOSN_EMAIL2)
        private String email2;

        @SerializedName(JOSN_EMAIL3)
        private String email3;

        @SerializedName(JOSN_SYSTEM_EMAIL)
        private String system_email;

        @SerializedName(JOSN_PHONE1)
        private String phone1;

        @SerializedName(JOSN_PHONE2)
        private String phone2;

        @SerializedName(JOSN_PHONE3)
        private String phone3;

        @SerializedName(JOSN_MOBILE1)
        private String mobile1;

        @SerializedName(JOSN_MOBILE2)
        private String mobile2;

        @SerializedName(JOSN_MOBILE3)
        private String mobile3;

        @SerializedName(JOSN_FAX)
        private String fax;

        @SerializedName(JOSN_EMERGENCY_PHONE)
        private String emergency_phone;

        /**
         * Boxed Boolean converted by NumberToBooleanAdapter; it is null when the key is absent, so
         * unboxing it directly can throw.
         */
        @SerializedName(JOSN_IS_DELETED)
        @JsonAdapter(NumberToBooleanAdapter.class)
        private Boolean is_deleted;

        @SerializedName(JOSN_TEMP_EMAIL)
        private String temp_email;

        @SerializedName(JOSN_USER_CODE)
        private String user_code;

        @SerializedName(JOSN_DISPLAY_NAME)
        private String display_name;

        /**
         * Held as a String with no adapter, unlike is_deleted, so callers compare the received
         * text rather than test a boolean.
         */
        @SerializedName(JOSN_ACTIVE)
        private String active;

        @SerializedName(JOSN_PROFILE_PIC)
        private String profile_pic;

        @SerializedName(JOSN_CITY_NAME)
        private String city_name;

        @SerializedName(JOSN_COUNTRY_NAME)
        private String country_name;

        @SerializedName(JOSN_ROLE_NAME)
        private String role_name;

        /**
         * Primitive double read through StringToDoubleAdapter. A missing key leaves 0.0, which is
         * also a valid coordinate, so a 0.0, 0.0 pair cannot be told apart from an absent
         * location. The same applies to lon.
         */
        @SerializedName(JOSN_LAT)
        @JsonAdapter(StringToDoubleAdapter.class)
        private double lat;

        @SerializedName(JOSN_LON)
        @JsonAdapter(StringToDoubleAdapter.class)
        private double lon;

        /**
         * Boxed Integer, unlike the int fields above, so a missing key gives null rather than 0
         * and callers can tell the two cases apart.
         */
        @SerializedName(JOSN_PROFILE_COMPLETENESS)
        private Integer profileCompleteness;

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLon() {
            return lon;
        }

        public void setLon(double lon) {
            this.lon = lon;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public float getContractorRate() {
            return contractorRate;
        }

        public void setContractorRate(float contractorRate) {
            this.contractorRate = contractorRate;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public int getRole_id() {
            return role_id;
        }

        public void setRole_id(int role_id) {
            this.role_id = role_id;
        }

        public int getCity_id() {
            return city_id;
        }

        public void setCity_id(int city_id) {
            this.city_id = city_id;
        }

        public String getUnit_lot_number() {
            return unit_lot_number;
        }

        public void setUnit_lot_number(String unit_lot_number) {
            this.unit_lot_number = unit_lot_number;
        }

        public String getStreet_number() {
            return street_number;
        }

        public void setStreet_number(String street_number) {
            this.street_number = street_number;
        }

        public String getStreet_address() {
            return street_address;
        }

        public void setStreet_address(String street_address) {
            this.street_address = street_address;
        }

        public String getSuburb() {
            return suburb;
        }

        public void setSuburb(String suburb) {
            this.suburb = suburb;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getPostcode() {
            return postcode;
        }

        public void setPostcode(String postcode) {
            this.postcode = postcode;
        }

        public String getPo_box() {
            return po_box;
        }

        public void setPo_box(String po_box) {
            this.po_box = po_box;
        }

        public Date getCreated() {
            return created;
        }

        public void setCreated(Date created) {
            this.created = created;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        /**
         * Returns an empty string instead of null, so callers can call length() or compare the
         * result without a null check. For example, an absent key gives "" and "a@b" gives "a@b".
         * The same fallback is used by the email2, email3, system_email, phone, mobile, fax and
         * emergency_phone getters, but not by temp_email or the name and address getters.
         */
        public String getEmail1() {
            return email1 == null ? "" : email1;
        }

        /**
         * Stores null exactly as given; only the getter replaces null with an empty string, so the
         * field itself can still be null.
         */
        public void setEmail1(String email1) {
            this.email1 = email1;
        }

        public String getEmail2() {
            return email2 == null ? "" : email2;
        }

        public void setEmail2(String email2) {
            this.email2 = email2;
        }

        public String getEmail3() {
            return email3 == null ? "" : email3;
        }

        public void setEmail3(String email3) {
            this.email3 = email3;
        }

        public String getSystem_email() {
            return system_email == null ? "" : system_email;
        }

        public void setSystem_email(String system_email) {
            this.system_email = system_email;
        }

        public String getPhone1() {
            return phone1 == null ? "" : phone1;
        }

        public void setPhone1(String phone1) {
            this.phone1 = phone1;
        }

        public String getPhone2() {
            return phone2 == null ? "" : phone2;
        }

        public void setPhone2(String phone2) {
            this.phone2 = phone2;
        }

        public String getPhone3() {
            return phone3 == null ? "" : phone3;
        }

        public void setPhone3(String phone3) {
            this.phone3 = phone3;
        }

        public String getMobile1() {
            return mobile1 == null ? "" : mobile1;
        }

        public void setMobile1(String mobile1) {
            this.mobile1 = mobile1;
        }

        public String getMobile2() {
            return mobile2 == null ? "" : mobile2;
        }

        public void setMobile2(String mobile2) {
            this.mobile2 = mobile2;
        }

        public String getMobile3() {
            return mobile3 == null ? "" : mobile3;
        }

        public void setMobile3(String mobile3) {
            this.mobile3 = mobile3;
        }

        public String getFax() {
            return fax == null ? "" : fax;
        }

        public void setFax(String fax) {
            this.fax = fax;
        }

        public String getEmergency_phone() {
            return emergency_phone == null ? "" : emergency_phone;
        }

        public void setEmergency_phone(String emergency_phone) {
            this.emergency_phone = emergency_phone;
        }

        /**
         * Returns the boxed value, which is null when is_deleted was absent.
         */
        public Boolean getIs_deleted() {
            return is_deleted;
        }

        public void setIs_deleted(Boolean is_deleted) {
            this.is_deleted = is_deleted;
        }

        /**
         * No empty-string fallback here, unlike the email getters above, so this may return null.
         */
        public String getTemp_email() {
            return temp_email;
        }

        public void setTemp_email(String temp_email) {
            this.temp_email = temp_email;
        }

        public String getUser_code() {
            return user_code;
        }

        public void setUser_code(String user_code) {
            this.user_code = user_code;
        }

        public String getDisplay_name() {
            return display_name;
        }

        public void setDisplay_name(String display_name) {
            this.display_name = display_name;
        }

        public String getActive() {
            return active;
        }

        public void setActive(String active) {
            this.active = active;
        }

        public String getProfile_pic() {
            return profile_pic;
        }

        public void setProfile_pic(String profile_pic) {
            this.profile_pic = profile_pic;
        }

        public String getCity_name() {
            return city_name;
        }

        public void setCity_name(String city_name) {
            this.city_name = city_name;
        }

        public String getCountry_name() {
            return country_name;
        }

        public void setCountry_name(String country_name) {
            this.country_name = country_name;
        }

        public String getRole_name() {
            return role_name;
        }

        public void setRole_name(String role_name) {
            this.role_name = role_name;
        }

        public Integer getProfileCompleteness() {
            return profileCompleteness;
        }

        public void setProfileCompleteness(Integer profileCompleteness) {
            this.profileCompleteness = profileCompleteness;
        }
    }

    /**
     * Holds the record under the role key. The role_id field is an int, so it reads 0 when absent.
     * The is_core field passes through NumberToBooleanAdapter and stays null when absent.
     */
    private class RoleObject {
        private final String JSON_ROLE_ID = "role_id";
        private final String JSON_ROLE_NAME = "role_name";
        private final String JSON_IS_CORE = "is_core";
        private final String JSON_DEFAULTE_PAGE = "default_page";
        private final String JSON_VIEW_ROLE_NAME = "view_role_name";

        @SerializedName(JSON_ROLE_ID)
        private int role_id;

        @SerializedName(JSON_ROLE_NAME)
        private String role_name;

        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName(JSON_IS_CORE)
        private Boolean is_core;

        @SerializedName(JSON_DEFAULTE_PAGE)
        private String default_page;

        @SerializedName(JSON_VIEW_ROLE_NAME)
        private String view_role_name;

        public int getRole_id() {
            return role_id;
        }

        public void setRole_id(int role_id) {
            this.role_id = role_id;
        }

        public String getRole_name() {
            return role_name;
        }

        public void setRole_name(String role_name) {
            this.role_name = role_name;
        }

        public Boolean getIs_core() {
            return is_core;
        }

        public void setIs_core(Boolean is_core) {
            this.is_core = is_core;
        }

        public String getDefault_page() {
            return default_page;
        }

        public void setDefault_page(String default_page) {
            this.default_page = default_page;
        }

        public String getView_role_name() {
            return view_role_name;
        }

        public void setView_role_name(String view_role_name) {
            this.view_role_name = view_role_name;
        }
    }

    /**
     * Holds the contractor details from the contractorInfo key: business identifiers, bank details
     * and licence data. Four Date fields are converted by TimestampToDate and gst by
     * NumberToBooleanAdapter. The id field reads contractor_info_id, which is a different key from
     * contractor_id.
     */
    public class ContractorInfoObject implements Serializable {
        private final String JSON_CONTRACTOR_INFO_ID = "contractor_info_id";
        private final String JSON_BUSINESS_NAME = "business_name";
        private final String JSON_ACN = "acn";
        private final String JSON_ABN = "abn";
        private final String JSON_TFN = "tfn";
        private final String JSON_GST = "gst";
        /**
         * This constant holds the key gst_date_registered and is bound to the gst_data_regestered
         * field below; the getter and setter keep the field's spelling.
         */
        private final String JSON_GST_DATA_REGISTERED = "gst_date_registered";
        private final String JSON_DRIVERES_LICENCE_NUMBER = "drivers_licence_number";
        private final String JSON_DRIVERES_LICENSE_EXPIRY = "drivers_licence_expiry";
        private final String JSON_DRIVERES_LICENSE_ATTACHMENT = "drivers_licence_attachment";
        private final String JSON_CONTRACTOR_ID = "contractor_id";
        private final String JSON_BOND_TO_TO_WITHHELD = "bond_to_be_withheld";
        private final String JSON_COMMISSION = "commission";
        private final String JSON_PROFILE_PIC = "profile_pic";
        private final String JSON_INSURANCE_TYPE = "insurance_type";
        private final String JSON_DRIVER_LICENCE_TYPE = "driver_licence_type";
        private final String JSON_BANK_NAME = "bank_name";
        private final String JSON_ACCOUNT_NAME = "account_name";
        private final String JSON_BSB = "bsb";
        private final String JSON_ACCOUNT_NUMBER = "account_number";
        private final String JSON_STATUS_TEXT = "status_text";
        private final String JSON_STATUS = "status";
        private final String JSON_ADDITIONAL_INFO = "additional_info";
        private final String JSON_TRADE_LICENCE_CLASS = "trade_license_class";
        private final String JSON_TRADE_LICENCE_EXPIRY = "trade_license_expiry";
        private final String JSON_TRADE_LICENCE_NUMBER = "trade_license_number";
        private final String JSON_TRADE_LICENSE_START = "trade_license_start";

        @SerializedName(JSON_CONTRACTOR_INFO_ID)
        private int id;

        @SerializedName(JSON_BUSINESS_NAME)
        private String business_name;

        @SerializedName(JSON_ACN)
        private String acn;

        @SerializedName(JSON_ABN)
        private String abn;

        @SerializedName(JSON_TFN)
        private String tfn;

        /**
         * Primitive boolean, so a missing gst key leaves false, the same as an explicit false.
         */
        @SerializedName(JSON_GST)
        @JsonAdapter(NumberToBooleanAdapter.class)
        private boolean gst;

        @SerializedName(JSON_GST_DATA_REGISTERED)
        @JsonAdapter(TimestampToDate.class)
        private Date gst_data_regestered;

        /**
         * The key drivers_licence_number feeds the field driver_licence_nymber, and its getter and
         * setter use that field's spelling.
         */
        @SerializedName(JSON_DRIVERES_LICENCE_NUMBER)
        private String driver_licence_nymber;

        @SerializedName(JSON_CONTRACTOR_ID)
        private int contractor_id;

        /**
         * Reads bond_to_be_withheld into an int. A JSON number with a fractional part, such as
         * 12.5, makes Gson's int parsing throw and fails the whole decode. The commission field
         * below has the same rule.
         */
        @SerializedName(JSON_BOND_TO_TO_WITHHELD)
        private int bond_to_withheld;

        @SerializedName(JSON_COMMISSION)
        private int commission;

        @SerializedName(JSON_PROFILE_PIC)
        private String profile_pic;

        @SerializedName(JSON_INSURANCE_TYPE)
        private String insurance_type;

        @SerializedName(JSON_DRIVER_LICENCE_TYPE)
        private String driver_licence_type;

        /**
         * This expiry date is bound here, after driver_licence_type, and is converted by
         * TimestampToDate like the other dates; it is null when absent.
         */
        @SerializedName(JSON_DRIVERES_LICENSE_EXPIRY)
        @JsonAdapter(TimestampToDate.class)
        private Date driver_licence_expiry;

        @SerializedName(JSON_BANK_NAME)
        private String bank_name;

        @SerializedName(JSON_ACCOUNT_NAME)
        private String acount_name;

        /**
         * Held as a String, so a value such as "012345" keeps its leading zero, which a numeric
         * type would drop. The account_number field below is also a String.
         */
        @SerializedName(JSON_BSB)
        private String bsb;

        @SerializedName(JSON_ACCOUNT_NUMBER)
        private String account_number;

        @SerializedName(JSON_STATUS_TEXT)
        private String status_text;

        @SerializedName(JSON_STATUS)
        private String status;

        @SerializedName(JSON_ADDITIONAL_INFO)
        private String additional_info;

        @SerializedName(JSON_TRADE_LICENCE_CLASS)
        private String trade_license_class;

        @SerializedName(JSON_TRADE_LICENCE_EXPIRY)
        @JsonAdapter(TimestampToDate.class)
        private Date trade_license_expiry;

        @SerializedName(JSON_TRADE_LICENCE_NUMBER)
        private String trade_license_number;

        @SerializedName(JSON_TRADE_LICENSE_START)
        @JsonAdapter(TimestampToDate.class)
        private Date trade_license_start;

        /**
         * Package-private, unlike the fields around it, so code in this package can reach the list
         * without the getter. Gson still decodes it from the drivers_licence_attachment key.
         */
        @SerializedName(JSON_DRIVERES_LICENSE_ATTACHMENT)
        ArrayList<ImagesResponse> driver_licence_attachment;

        public String getAdditional_info() {
            return additional_info;
        }

        public void setAdditional_info(String additional_info) {
            this.additional_info = additional_info;
        }

        public String getTrade_license_number() {
            return trade_license_number;
        }

        public void setTrade_license_number(String trade_license_number) {
            this.trade_license_number = trade_license_number;
        }

        public String getTrade_license_class() {
            return trade_license_class;
        }

        public void setTrade_license_class(String trade_license_class) {
            this.trade_license_class = trade_license_class;
        }

        public Date getTrade_license_expiry() {
            return trade_license_expiry;
        }

        public void setTrade_license_expiry(Date trade_license_expiry) {
            this.trade_license_expiry = trade_license_expiry;
        }

        public Date getTrade_license_start() {
            return trade_license_start;
        }

        public void setTrade_license_start(Date trade_license_start) {
            this.trade_license_start = trade_license_start;
        }

        public String getBank_name() {
            return bank_name;
        }

        public void setBank_name(String bank_name) {
            this.bank_name = bank_name;
        }

        public String getAcount_name() {
            return acount_name;
        }

        public void setAcount_name(String acount_name) {
            this.acount_name = acount_name;
        }

        public String getBsb() {
            return bsb;
        }

        public void setBsb(String bsb) {
            this.bsb = bsb;
        }

        public String getAccount_number() {
            return account_number;
        }

        public void setAccount_number(String account_number) {
            this.account_number = account_number;
        }

        public String getInsurance_type() {
            return insurance_type;
        }

        public void setInsurance_type(String insurance_type) {
            this.insurance_type = insurance_type;
        }

        public String getDriver_licence_type() {
            return driver_licence_type;
        }

        public void setDriver_licence_type(String driver_licence_type) {
            this.driver_licence_type = driver_licence_type;
        }

        public Date getDriver_licence_expiry() {
            return driver_licence_expiry;
        }

        public void setDriver_licence_expiry(Date driver_licence_expiry) {
            this.driver_licence_expiry = driver_licence_expiry;
        }

        public String getStatus_text() {
            return status_text;
        }

        public void setStatus_text(String status_text) {
            this.status_text = status_text;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        /**
         * This accessor pair uses camelCase names while the field keeps business_name, so
         * bean-style tools see the property as businessName.
         */
        public String getBusinessName() {
            return business_name;
        }

        public void setBusinessName(String business_name) {
            this.business_name = business_name;
        }

        public String getAcn() {
            return acn;
        }

        public void setAcn(String acn) {
            this.acn = acn;
        }

        public String getAbn() {
            return abn;
        }

        public void setAbn(String abn) {
            this.abn = abn;
        }

        public String getTfn() {
            return tfn;
        }

        public void setTfn(String tfn) {
            this.tfn = tfn;
        }

        /**
         * Returns false both for an explicit false and when the gst key was absent.
         */
        public boolean getGst() {
            return gst;
        }

        public void setGst(boolean gst) {
            this.gst = gst;
        }

        public Date getGst_data_regestered() {
            return gst_data_regestered;
        }

        public void setGst_data_regestered(Date gst_data_regestered) {
            this.gst_data_regestered = gst_data_regestered;
        }

        public String getDriver_licence_nymber() {
            return driver_licence_nymber;
        }

        public void setDriver_licence_nymber(String driver_licence_nymber) {
            this.driver_licence_nymber = driver_licence_nymber;
        }

        /**
         * Returns the stored list itself, or null when the key was absent, so changes a caller
         * makes to it are visible through this object.
         */
        public ArrayList<ImagesResponse> getDriver_licence_attachment() {
            return driver_licence_attachment;
        }

        public void setDriver_licence_attachment(ArrayList<ImagesResponse> driver_licence_attachment) {
            this.driver_licence_attachment = driver_licence_attachment;
        }

        public int getContractor_id() {
            return contractor_id;
        }

        public void setContractor_id(int contractor_id) {
            this.contractor_id = contractor_id;
        }

        /**
         * Returns the int exactly as decoded, with 0 when bond_to_be_withheld was absent.
         */
        public int getBond_to_withheld() {
            return bond_to_withheld;
        }

        public void setBond_to_withheld(int bond_to_withheld) {
            this.bond_to_withheld = bond_to_withheld;
        }

        public int getCommission() {
            return commission;
        }

        public void setCommission(int commission) {
            this.commission = commission;
        }

        public String getProfile_pic() {
            return profile_pic;
        }

        public void setProfile_pic(String profile_pic) {
            this.profile_pic = profile_pic;
        }
    }
}
