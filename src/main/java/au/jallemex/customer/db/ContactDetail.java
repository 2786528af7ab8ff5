/*
 * Holds one contact entry for editing: its category, an integer key, a visibility flag, the value
 * text, a numeric detail type and a country code, plus an error flag and a message. The
 * constructor sets everything except the message, which stays null until setMsg. Every getter and
 * setter reads or writes its field directly, with no checks.
 */
package au.jallemex.customer.db;

public class ContactDetail {
    /**
     * The only constructor always overwrites this default with its isError argument.
     */
    private boolean isError = false;
    private String msg;

    public ContactDetail(Type type, int key, boolean visibility, String value, int detailType, String country_code, boolean isError) {
        this.type = type;
        this.key = key;
        this.visibilty = visibility;
        this.value = value;
        this.detailType = detailType;
        this.country_code = country_code;
        this.isError = isError;
    }

    /**
     * Category of the entry; it is stored apart from the int detailType, and nothing here keeps
     * the two consistent.
     */
    public enum Type {
        MOBILE,
        PHONE,
        EMAIL,
        SECONDARY_CONTACT,
        ADDITIONAL_CONTACT
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean error) {
        isError = error;
    }

    public void setKey(int key) {
        this.key = key;
    }

    private int key;
    private Type type;
    private boolean visibilty;

    public int getKey() {
        return key;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setVisibilty(boolean visibilty) {
        this.visibilty = visibilty;
    }

    public boolean getVisibilty() {
        return visibilty;
    }

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getDetailType() {
        return detailType;
    }

    public void setDetailType(int detailType) {
        this.detailType = detailType;
    }

    private int detailType;

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    private String country_code;
}
