package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.BookingService;

import java.util.List;

/**
 * Lets the services list of the finish-job screen open the add and edit service pages and report
 * back from them.
 */
public interface FinishJobCallBack {
    void openEditServices(BookingService bookingService, List<BookingService> bookingServices);
    void openAddServices(List<BookingService> bookingServices);
    void backFromAddEditService();
    void deleteService(BookingService bookingService);
}
