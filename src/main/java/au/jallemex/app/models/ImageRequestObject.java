/*
 * Holds one photo's details with no logic of its own. Each field starts null and is filled through
 * its setter as the photo is prepared, then read back through the getters. Every value is kept as
 * text except the Uri, including the date.
 */
package au.jallemex.app.models;

import android.net.Uri;

/**
 * One photo taken before a job starts, waiting to be uploaded: the file and its uri, the booking
 * and service it belongs to, and its image type.
 */
public class ImageRequestObject {

    /**
     * The file name and the Uri of the same photo are set separately, and nothing here keeps them
     * in step.
     */
    private String imageFile;
    private Uri uri;
    private String bookingId;
    private String ext;
    private String date;
    /**
     * imageType and service hold ids as text, and imageTypeName and serviceName their display
     * names. The names have no setter here, so the setters never fill them.
     */
    private String imageType;
    private String imageTypeName;
    private String service;
    private String serviceName;
    private String comment;

    public ImageRequestObject() {
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getBookingId() {
        return bookingId;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getImageType() {
        return imageType;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    public String getImageTypeName() {
        return imageTypeName;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getComment() {
        return comment;
    }
}
