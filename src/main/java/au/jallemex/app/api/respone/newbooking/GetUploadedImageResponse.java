/*
 * Holds the files listed for one service in a parsed reply: the service id and the file strings
 * under "files".
 */
package au.jallemex.app.api.respone.newbooking;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetUploadedImageResponse {
    @SerializedName("service_id")
    private int service_id;
    /**
     * Null when the key is absent; an empty JSON array gives an empty list.
     */
    @SerializedName("files")
    private ArrayList<String> files;

    public int getService_id() {
        return service_id;
    }

    public ArrayList<String> getFiles() {
        return files;
    }
}
