package au.jallemex.app.entities;

import java.io.Serializable;

/**
 * One image picked to be uploaded for a booking: the file, the booking and service it belongs to,
 * its image type, the form question it answers, and the comment typed for it. It is Serializable
 * so lists of them can be passed between screens as intent extras.
 */
public class ImageRequestObjectBookingDetails implements Serializable {

    private String imageFile;
    private String bookingId;
    private String ext;
    private String date;
    private String imageType;
    private String imageTypeName;
    private String service;
    private String serviceName;
    private String question_id;
    private String comment;

    public ImageRequestObjectBookingDetails() {
    }

    public String getImageFile() {
        return imageFile;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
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

    public void setImageTypeName(String imageTypeName) {
        this.imageTypeName = imageTypeName;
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

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(String question_id) {
        this.question_id = question_id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
