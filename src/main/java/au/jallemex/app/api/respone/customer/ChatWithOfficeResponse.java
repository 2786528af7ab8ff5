/*
 * Gson target that holds the "result" list of ChatWithOfficeResultObject messages, null when the
 * key is absent.
 */
package au.jallemex.app.api.respone.customer;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ChatWithOfficeResponse {
    @SerializedName("result")
    private ArrayList<ChatWithOfficeResultObject> result;

    public ArrayList<ChatWithOfficeResultObject> getResult() {
        return result;
    }
}
