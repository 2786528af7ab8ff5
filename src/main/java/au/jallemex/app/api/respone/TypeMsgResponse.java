/*
 * Gson target that reads its "result" key into EmailResponse's nested ResultObject type.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

public class TypeMsgResponse {
    @SerializedName("result")
    private EmailResponse.ResultObject resultObject;

    public EmailResponse.ResultObject getResultObject() {
        return resultObject;
    }
}
