/*
 * Gson model for discussions fetched by contractor, whose list sits one level deep: JSON shaped as
 * {authrezed, result: {result: [...]}} is reached through getResult().getResult().
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DiscussionByContractorResponse {
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private boolean authrezed;
    @SerializedName("result")
    private ResultObject result;

    public boolean isAuthrezed() {
        return authrezed;
    }

    public ResultObject getResult() {
        return result;
    }

    public class ResultObject {
        @SerializedName("result")
        private List<DiscussionByContractorObjectResult> result;

        public List<DiscussionByContractorObjectResult> getResult() {
            return result;
        }
    }
}
