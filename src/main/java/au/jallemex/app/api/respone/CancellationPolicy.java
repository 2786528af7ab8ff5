/*
 * Gson model holding the policy text from the "cancelation_policy" key, null when that key is
 * absent.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

public class CancellationPolicy {
    @SerializedName("cancelation_policy")
    private String cancelation_policy;

    public String getCancelation_policy() {
        return cancelation_policy;
    }
}
