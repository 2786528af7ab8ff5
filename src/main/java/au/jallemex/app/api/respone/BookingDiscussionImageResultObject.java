/*
 * Holds the thumbnail, compressed, large and original paths of one discussion image, read by Gson
 * from their JSON keys, plus a customer flag.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Serializable so that it can travel inside BookingDiscussionResultObject, whose images list holds
 * these.
 */
public class BookingDiscussionImageResultObject implements Serializable {
    @SerializedName("thumbnail_path")
    private String thumbnail_path;
    @SerializedName("compressed_path")
    private String compressed_path;
    @SerializedName("large_path")
    private String large_path;
    @SerializedName("original_path")
    private String original_path;
    private boolean customer;

    public String getThumbnail_path() {
        return thumbnail_path;
    }

    public void setThumbnail_path(String thumbnail_path) {
        this.thumbnail_path = thumbnail_path;
    }

    public void setCompressed_path(String compressed_path) {
        this.compressed_path = compressed_path;
    }

    public void setLarge_path(String large_path) {
        this.large_path = large_path;
    }

    public void setOriginal_path(String original_path) {
        this.original_path = original_path;
    }

    public boolean isCustomer() {
        return customer;
    }

    public void setCustomer(boolean customer) {
        this.customer = customer;
    }
}
