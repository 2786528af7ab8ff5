/*
 * Holds one image picked for a new booking: where it is (a path string and a Uri), which service
 * and tag it belongs to, a comment, the type and service names, and whether it has been uploaded.
 * Values change only through the setters, with no checks or links between them.
 */
package au.jallemex.customer.db;

import android.net.Uri;

public class ImagesNewBooking {
    /**
     * False for every new instance; only setIs_upload changes it.
     */
    private boolean is_upload = false;

    public boolean is_upload() {
        return is_upload;
    }

    public void setIs_upload(boolean is_upload) {
        this.is_upload = is_upload;
    }

    /**
     * All fields below start null until their setters run.
     */
    private String image_Path;
    private String service_id;
    private Uri image_uri;
    private String tag_id;
    private String comment;
    private String type_name;
    private String services_name;

    public String getImage_Path() {
        return image_Path;
    }

    public void setImage_Path(String image_Path) {
        this.image_Path = image_Path;
    }

    public String getService_id() {
        return service_id;
    }

    public void setService_id(String service_id) {
        this.service_id = service_id;
    }

    public Uri getImage_uri() {
        return image_uri;
    }

    public void setImage_uri(Uri image_uri) {
        this.image_uri = image_uri;
    }

    public String getTag_id() {
        return tag_id;
    }

    public void setTag_id(String tag_id) {
        this.tag_id = tag_id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getType_name() {
        return type_name;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }

    public String getServices_name() {
        return services_name;
    }

    public void setServices_name(String services_name) {
        this.services_name = services_name;
    }
}
