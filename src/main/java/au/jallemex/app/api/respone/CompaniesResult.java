/*
 * Pairs a company id with its name and lets the object stand in wherever a CharSequence is taken,
 * by passing each CharSequence call on to company_name.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

public class CompaniesResult implements CharSequence{
    private final String JSON_COMPANY_ID="company_id";
    private final String JSON_COMPANY_NAME="company_name";
    @SerializedName(JSON_COMPANY_ID)
    private int company_id;
    @SerializedName(JSON_COMPANY_NAME)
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

    /**
     * length and charAt throw NullPointerException while company_name is unset, and toString then
     * returns null.
     */
    @Override
    public int length() {
        return company_name.length();
    }

    @Override
    public char charAt(int i) {
        return company_name.charAt(i);
    }

    /**
     * Returns the part of the name between the given bounds.
     */
    @Override
    public CharSequence subSequence(int i, int i1) {
        // Bounds follow String.subSequence, so an out-of-range pair throws
        // IndexOutOfBoundsException.
        return company_name.subSequence(i, i1);
    }

    @Override
    public String toString() {
        return company_name;
    }
}
