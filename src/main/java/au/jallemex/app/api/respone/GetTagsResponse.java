/*
 * Gson wrapper mapping the result array to ImageTag rows; getImageTags returns null if the key is
 * missing.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.db.table.ImageTag;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetTagsResponse {
    @SerializedName("result")
    private List<ImageTag> imageTags;

    public List<ImageTag> getImageTags() {
        return imageTags;
    }
}
