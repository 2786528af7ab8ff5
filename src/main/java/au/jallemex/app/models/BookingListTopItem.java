package au.jallemex.app.models;

/**
 * A summary row shown above the bookings of a list: a status, how many bookings have it and the
 * colour it is drawn in. The status "header" marks the list's header row.
 */
public class BookingListTopItem {

    private String status;
    private String statusCount;
    private int color;

    public BookingListTopItem() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusCount() {
        return statusCount;
    }

    public void setStatusCount(String statusCount) {
        this.statusCount = statusCount;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
