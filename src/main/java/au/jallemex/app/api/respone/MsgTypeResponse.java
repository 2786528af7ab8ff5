/*
 * Models a response body that may carry a message and type plus any of several payloads. Gson
 * fills whichever keys the body contains, and every other field keeps its Java default. Nested
 * classes model the sub-objects: ResultBooking wraps the Booking list under "booking",
 * CompaniesResult holds each "companies_result" entry, AnswerAttachment holds "answer_attachment",
 * and Result is a second type and msg pair under "result". Nothing here checks that the keys a
 * caller expects were present, so each getter can return null or zero.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.CustomerCustomField;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MsgTypeResponse {
    private final String JSON_MSG = "msg";
    private final String JSON_AUTHERZED = "authrezed";
    private final String JSON_TYPE = "type";
    //Profile completeness JSON key
    private final String JSON_PROFILE_COMPLETENESS = "profile_completeness";
    //Business profile ID JSON key
    private final String JSON_BUSINESS_PROFILE_ID = "business_profile_id";
    //contact numbers json key
    private final String JSON_CONTACT_NUMBERS = "contact_numbers";
    //url
    private final String JSON_URL = "url";
    private final String JSON_COMPANIES_RESULT = "companies_result";
    private final String JSON_ANSWER_ATTACHMENT = "answer_attachment";

    /**
     * Primitive int, so an absent customer_address_id reads as 0.
     */
    @SerializedName("customer_address_id")
    private int customer_address_id;

    public int getCustomer_address_id() {
        return customer_address_id;
    }

    public void setCustomer_address_id(int customer_address_id) {
        this.customer_address_id = customer_address_id;
    }

    @SerializedName("addresses")
    private ArrayList<BookingAddress> addresses;

    public ArrayList<BookingAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(ArrayList<BookingAddress> addresses) {
        this.addresses = addresses;
    }

    @SerializedName("value_extra_details")
    private String value_extra_details;

    public String getValue_extra_details() {
        return value_extra_details;
    }

    public void setValue_extra_details(String value_extra_details) {
        this.value_extra_details = value_extra_details;
    }

    /**
     * Server keys spelled with "vlaue" here and at customer_primary_field_vlaue must stay exactly
     * as written, because Gson matches the annotation string.
     */
    @SerializedName("customer_primary_field_address_vlaue")
    private CustomerProperitiesAddress customerProperitiesAddress;

    public CustomerProperitiesAddress getCustomerProperitiesAddress() {
        return customerProperitiesAddress;
    }

    public void setCustomerProperitiesAddress(CustomerProperitiesAddress customerProperitiesAddress) {
        this.customerProperitiesAddress = customerProperitiesAddress;
    }

    @SerializedName("custom_fields")
    private ArrayList<CustomerCustomField> customFields;

    public ArrayList<CustomerCustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(ArrayList<CustomerCustomField> customFields) {
        this.customFields = customFields;
    }

    @SerializedName("customer_property_id")
    private int customer_property_id;

    public int getCustomer_property_id() {
        return customer_property_id;
    }

    public void setCustomer_property_id(int customer_property_id) {
        this.customer_property_id = customer_property_id;
    }

    @SerializedName("customer_primary_field_vlaue")
    private String customer_primary_field_vlaue;

    public String getCustomer_primary_field_vlaue() {
        return customer_primary_field_vlaue;
    }

    public void setCustomer_primary_field_vlaue(String customer_primary_field_vlaue) {
        this.customer_primary_field_vlaue = customer_primary_field_vlaue;
    }

    @SerializedName("answer_attachment")
    private AnswerAttachment answer_attachment;

    public AnswerAttachment getAnswer_attachment() {
        return answer_attachment;
    }

    public void setAnswer_attachment(AnswerAttachment answer_attachment) {
        this.answer_attachment = answer_attachment;
    }

    /**
     * Reaching the Booking list takes two steps, getBooking().getResult(), and either step returns
     * null if its key is absent.
     */
    @SerializedName("booking")
    private ResultBooking booking;

    public ResultBooking getBooking() {
        return booking;
    }

    public void setBooking(ResultBooking booking) {
        this.booking = booking;
    }

    public class ResultBooking {
        @SerializedName("result")
        private ArrayList<Booking> result;

        public ArrayList<Booking> getResult() {
            return result;
        }

        public void setResult(ArrayList<Booking> result) {
            this.result = result;
        }
    }

    @SerializedName("companies_result")
    private ArrayList<CompaniesResult> companiesResult;

    public ArrayList<CompaniesResult> getCompaniesResult() {
        return companiesResult;
    }

    public void setCompaniesResult(ArrayList<CompaniesResult> companiesResult) {
        this.companiesResult = companiesResult;
    }

    /**
     * Delegates CharSequence methods to company_name like LoginResponse.CompanyResult, but
     * toString returns only the name. Its string view therefore matches its length and charAt. A
     * null company_name makes length and charAt throw NullPointerException.
     */
    public class CompaniesResult implements CharSequence {
        @SerializedName("company_id")
        private int company_id;
        @SerializedName("company_name")
        private String company_name;

        public int getCompany_id() {
            return company_id;
        }

        public void setCompany_id(int company_id) {
            this.company_id = company_id;
        }

        public String getCompany_name() {
            return company_name;
        }

        public void setCompany_name(String company_name) {
            this.company_name = company_name;
        }

        @Override
        public int length() {
            return this.company_name.length();
        }

        @Override
        public char charAt(int index) {
            return this.company_name.charAt(index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Returns the requested slice of the name.
            return company_name.subSequence(start, end);
        }

        @Override
        public String toString() {
            return company_name;
        }
    }

    @SerializedName("url")
    private String url;

    @SerializedName("contact_numbers")
    private ContactNumbersResponse contact_numbers;

    public ContactNumbersResponse getContact_numbers() {
        return contact_numbers;
    }

    public void setContact_numbers(ContactNumbersResponse contact_numbers) {
        this.contact_numbers = contact_numbers;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getBusiness_profile_id() {
        return business_profile_id;
    }

    public void setBusiness_profile_id(int business_profile_id) {
        this.business_profile_id = business_profile_id;
    }

    /**
     * business_profile_id and profile_completeness are primitive ints, so an absent key reads as
     * 0, indistinguishable from a sent zero.
     */
    @SerializedName("business_profile_id")
    private int business_profile_id;

    public int getProfile_completeness() {
        return profile_completeness;
    }

    public void setProfile_completeness(int profile_completeness) {
        this.profile_completeness = profile_completeness;
    }

    @SerializedName("profile_completeness")
    private int profile_completeness;

    /**
     * Uses boxed Integer ids, so an absent question_id, attachment_id or answer_id stays null,
     * unlike this class's int fields, which become 0.
     */
    public class AnswerAttachment {
        @SerializedName("question_id")
        private Integer question_id;
        @SerializedName("attachment_id")
        private Integer attachment_id;
        @SerializedName("compressed_file")
        private String compressed_file;
        @SerializedName("answer_id")
        private Integer answer_id;

        public Integer getQuestion_id() {
            return question_id;
        }

        public void setQuestion_id(Integer question_id) {
            this.question_id = question_id;
        }

        public Integer getAttachment_id() {
            return attachment_id;
        }

        public void setAttachment_id(Integer attachment_id) {
            this.attachment_id = attachment_id;
        }

        public String getCompressed_file() {
            return compressed_file;
        }

        public void setCompressed_file(String compressed_file) {
            this.compressed_file = compressed_file;
        }

        public Integer getAnswer_id() {
            return answer_id;
        }

        public void setAnswer_id(Integer answer_id) {
            this.answer_id = answer_id;
        }
    }

    /**
     * Carries the same type and msg keys as the top level, but read from inside the "result"
     * object. The two pairs are filled independently, so a body may set one, both or neither.
     */
    public class Result {

        public Utils.MessageType getType() {
            return type;
        }

        public void setType(Utils.MessageType type) {
            this.type = type;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        @SerializedName("type")
        private Utils.MessageType type;
        @SerializedName("msg")
        private String msg;
    }

    @SerializedName("type")
    private Utils.MessageType type;

    public Utils.MessageType getType() {
        return type;
    }

    public void setType(Utils.MessageType type) {
        this.type = type;
    }

    @SerializedName("msg")
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Primitive here, so an absent key reads as false with no null case, while LoginResponse keeps
     * the same key in a Boolean.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private boolean authrezed;

    public boolean isAuthrezed() {
        return authrezed;
    }

    public void setAuthrezed(boolean authrezed) {
        this.authrezed = authrezed;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * Expects "result" to be an object holding type and msg. If a body's "result" is an array or a
     * string, Gson cannot bind it to Result and parsing fails.
     */
    @SerializedName("result")
    private Result result;
}
