package au.jallemex.app.entities;

/**
 * One phone number of a contact as edited in the contacts list: the number, its kind and its
 * country code.
 */
public class ContactNumber {

    /**
     * Kinds of number; the list spinner shows them in this order.
     */
    public enum Type {
        MOBILE,
        PHONE,
        FAX
    }

    private String number;
    private Type type;
    private String country_code;
    private boolean isError;

    public ContactNumber(String number, Type type, String country_code, boolean isError) {
        this.number = number;
        this.type = type;
        this.country_code = country_code;
        this.isError = isError;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }
}
