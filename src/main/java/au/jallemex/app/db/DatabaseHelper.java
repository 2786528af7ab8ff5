/*
 * Manages the app's local SQLite database file through OrmLite, under a fixed file name and schema
 * version. On first creation it builds a table for each of 64 entity classes. On a version change
 * it drops those same 64 tables and builds them again. No rows are carried over, so raising
 * DB_VERSION empties the local database the next time it is opened. A failure in either phase is
 * only printed, and onUpgrade always goes on to call onCreate afterwards.
 */
package au.jallemex.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllNotification;
import au.jallemex.app.db.table.AllPropertyType;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.AssignBookingNotification;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingContractorPayment;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingDifferentTaxRate;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingMultipleDaysNotMergedWithMainDate;
import au.jallemex.app.db.table.BookingSelectedProperties;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceIdsWithClone;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.db.table.BookingStatusCount;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.BusinessAddress;
import au.jallemex.app.db.table.CitiesApplySalesTax;
import au.jallemex.app.db.table.Complaint;
import au.jallemex.app.db.table.ComplaintType;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ContractorServicesCategories;
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.db.table.CustomerCustomField;
import au.jallemex.app.db.table.CustomerCustomFieldValues;
import au.jallemex.app.db.table.Estimate;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.db.table.ImageOffline;
import au.jallemex.app.db.table.ImageTag;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.db.table.PaymentType;
import au.jallemex.app.db.table.Payments;
import au.jallemex.app.db.table.QuestionForms;
import au.jallemex.app.db.table.Refunds;
import au.jallemex.app.db.table.RejectQuestions;
import au.jallemex.app.db.table.RejectedAnswers;
import au.jallemex.app.db.table.RejectedOptions;
import au.jallemex.app.db.table.RejectedQuestionsComments;
import au.jallemex.app.db.table.RejectedVisitAnswers;
import au.jallemex.app.db.table.RejectedVisitComments;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.app.db.table.ServiceAvailabilityItem;
import au.jallemex.app.db.table.ServiceCities;
import au.jallemex.app.db.table.ServicesProducts;
import au.jallemex.app.db.table.ServicesTaxRate;
import au.jallemex.app.db.table.Setting;
import au.jallemex.app.db.table.SmsJobStatus;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingOptions;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.db.table.User;
import au.jallemex.app.db.table.Weather;
import au.jallemex.customer.db.CustomerPlaceHistory;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Android calls onCreate when the file has no schema yet and onUpgrade when the stored version is
 * lower than the one passed to the constructor.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Name of the database file in the app's database directory. Changing it makes the helper
     * start a new empty database and leave the old file where it is.
     */
    private static final String DB_NAME = "waxing.sqlite";
    private static final String TAG = DatabaseHelper.class
            .getSimpleName();
    /**
     * Schema version passed to the open helper. It must rise whenever an entity gains or loses
     * columns or a table is added, because existing installs only rebuild their tables through
     * onUpgrade.
     */
    private static final Integer DB_VERSION = 7;

    public DatabaseHelper(Context context) {

        // The null argument selects the default cursor factory.
        super(context, DB_NAME, null,
                Integer.valueOf(DB_VERSION));
        // Runs on each construction, after the superclass constructor. The database itself is
        // opened later, on first access, and that is when onCreate or onUpgrade fire.
        MainApplication.setDatabaseTimeZone();
    }

    /**
     * Called once for a new database file and again at the end of onUpgrade. createTable issues a
     * plain create, so it fails when the table already exists.
     */
    @Override
    public void onCreate(SQLiteDatabase database,
                         ConnectionSource connectionSource) {

        // One try covers all 64 calls, so the first SQLException stops every later table from
        // being created, and the error is only printed.
        try {

            // Each call derives the columns from the annotated fields of its class. A new entity
            // needs a line here and a matching drop in onUpgrade, otherwise an upgrade fails when
            // it recreates that table.
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Customer.class);
            TableUtils.createTable(connectionSource, Booking.class);
            TableUtils.createTable(connectionSource, BookingService.class);
            TableUtils.createTable(connectionSource, ServiceAttribute.class);
            TableUtils.createTable(connectionSource, ServiceAttributeValue.class);
            TableUtils.createTable(connectionSource, Estimate.class);
            TableUtils.createTable(connectionSource, Invoice.class);
            TableUtils.createTable(connectionSource, AllowedBookingStatus.class);
            TableUtils.createTable(connectionSource, BookingStatus.class);
            TableUtils.createTable(connectionSource, AllPropertyType.class);
            TableUtils.createTable(connectionSource, BookingMultipleDays.class);
            TableUtils.createTable(connectionSource, AllNotification.class);
            TableUtils.createTable(connectionSource, ContractorServices.class);
            TableUtils.createTable(connectionSource, ContractorAttribute.class);
            TableUtils.createTable(connectionSource, ContractorAttributeListValue.class);
            TableUtils.createTable(connectionSource, BookingStatusCount.class);
            TableUtils.createTable(connectionSource, BookingAttendancee.class);
            TableUtils.createTable(connectionSource, Payments.class);
            // Unavailable, Booking, BookingDashboard and Estimate back the query methods that
            // Controller merges into its booking lists.
            TableUtils.createTable(connectionSource, Unavailable.class);
            TableUtils.createTable(connectionSource, PaymentType.class);
            TableUtils.createTable(connectionSource, Complaint.class);
            TableUtils.createTable(connectionSource, ComplaintType.class);
            TableUtils.createTable(connectionSource, RejectQuestions.class);
            TableUtils.createTable(connectionSource, RejectedOptions.class);
            TableUtils.createTable(connectionSource, RejectedAnswers.class);
            TableUtils.createTable(connectionSource, Image.class);
            TableUtils.createTable(connectionSource, ImageTag.class);
            TableUtils.createTable(connectionSource, ImageOffline.class);
            TableUtils.createTable(connectionSource, Refunds.class);
            TableUtils.createTable(connectionSource, Weather.class);
            TableUtils.createTable(connectionSource, BookingDashboard.class);
            TableUtils.createTable(connectionSource, CustomerContact.class);
            TableUtils.createTable(connectionSource, ServiceAvailabilityItem.class);
            TableUtils.createTable(connectionSource, RejectedVisitAnswers.class);
            TableUtils.createTable(connectionSource, ServiceCities.class);
            // ServiceRates comes from the API response package and CustomerPlaceHistory from the
            // customer package, yet both are mapped to tables here like the db.table classes.
            TableUtils.createTable(connectionSource, ServiceRates.class);
            TableUtils.createTable(connectionSource, CustomerPlaceHistory.class);
            TableUtils.createTable(connectionSource, RejectedQuestionsComments.class);
            TableUtils.createTable(connectionSource, RejectedVisitComments.class);
            TableUtils.createTable(connectionSource, BookingContractorPayment.class);
            TableUtils.createTable(connectionSource, CitiesApplySalesTax.class);
            TableUtils.createTable(connectionSource, UploadedImage.class);
            TableUtils.createTable(connectionSource, SmsJobStatus.class);
            TableUtils.createTable(connectionSource, AssignBookingNotification.class);
            TableUtils.createTable(connectionSource, ContractorServicesCategories.class);
            TableUtils.createTable(connectionSource, ServicesProducts.class);
            TableUtils.createTable(connectionSource, BookingServiceProducts.class);
            TableUtils.createTable(connectionSource, Setting.class);
            TableUtils.createTable(connectionSource, ServicesTaxRate.class);
            TableUtils.createTable(connectionSource, UpdateBookingQuestions.class);
            TableUtils.createTable(connectionSource, UpdateBookingOptions.class);
            TableUtils.createTable(connectionSource, UpdateBookingAnswer.class);
            TableUtils.createTable(connectionSource, QuestionForms.class);
            TableUtils.createTable(connectionSource, AnswerAttachment.class);
            TableUtils.createTable(connectionSource, BookingAddress.class);
            TableUtils.createTable(connectionSource, BusinessAddress.class);
            TableUtils.createTable(connectionSource, BookingSelectedProperties.class);
            TableUtils.createTable(connectionSource, BookingDifferentTaxRate.class);
            TableUtils.createTable(connectionSource, BookingTodayScheduledVisitJobStatus.class);
            TableUtils.createTable(connectionSource, CustomerCustomField.class);
            TableUtils.createTable(connectionSource, CustomerCustomFieldValues.class);
            TableUtils.createTable(connectionSource, BookingMultipleDaysNotMergedWithMainDate.class);
            TableUtils.createTable(connectionSource, BookingServiceIdsWithClone.class);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * oldVersion and newVersion are ignored, so every upgrade drops and rebuilds the same set of
     * tables. For example, going from 6 to 7 and going from 3 to 7 both lose all local rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database,
                          ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {

            // The true flag makes dropTable ignore errors, so a table that an older schema never
            // had does not end the sequence.
            TableUtils.dropTable(connectionSource, User.class, true);
            TableUtils.dropTable(connectionSource, Customer.class, true);
            TableUtils.dropTable(connectionSource, Booking.class, true);
            TableUtils.dropTable(connectionSource, BookingService.class, true);
            TableUtils.dropTable(connectionSource, ServiceAttribute.class, true);
            TableUtils.dropTable(connectionSource, ServiceAttributeValue.class, true);
            TableUtils.dropTable(connectionSource, Estimate.class, true);
            TableUtils.dropTable(connectionSource, Invoice.class, true);
            TableUtils.dropTable(connectionSource, AllowedBookingStatus.class, true);
            TableUtils.dropTable(connectionSource, BookingStatus.class, true);
            TableUtils.dropTable(connectionSource, AllPropertyType.class, true);
            TableUtils.dropTable(connectionSource, BookingMultipleDays.class, true);
            TableUtils.dropTable(connectionSource, AllNotification.class, true);
            TableUtils.dropTable(connectionSource, ContractorServices.class, true);
            TableUtils.dropTable(connectionSource, ContractorAttribute.class, true);
            TableUtils.dropTable(connectionSource, ContractorAttributeListValue.class, true);
            TableUtils.dropTable(connectionSource, BookingStatusCount.class, true);
            TableUtils.dropTable(connectionSource, BookingAttendancee.class, true);
            TableUtils.dropTable(connectionSource, Payments.class, true);
            TableUtils.dropTable(connectionSource, Unavailable.class, true);
            TableUtils.dropTable(connectionSource, PaymentType.class, true);
            TableUtils.dropTable(connectionSource, Complaint.class, true);
            TableUtils.dropTable(connectionSource, ComplaintType.class, true);
            TableUtils.dropTable(connectionSource, RejectQuestions.class, true);
            TableUtils.dropTable(connectionSource, RejectedOptions.class, true);
            TableUtils.dropTable(connectionSource, RejectedAnswers.class, true);
            // The drop list names every created table once, though not always in creation order;
            // here ImageOffline is dropped before Image.
            TableUtils.dropTable(connectionSource, ImageOffline.class, true);
            TableUtils.dropTable(connectionSource, Image.class, true);
            TableUtils.dropTable(connectionSource, ImageTag.class, true);
            TableUtils.dropTable(connectionSource, Refunds.class, true);
            TableUtils.dropTable(connectionSource, Weather.class, true);
            TableUtils.dropTable(connectionSource, BookingDashboard.class, true);
            TableUtils.dropTable(connectionSource, CustomerContact.class, true);

            TableUtils.dropTable(connectionSource, ServiceAvailabilityItem.class, true);
            TableUtils.dropTable(connectionSource, RejectedVisitAnswers.class, true);
            TableUtils.dropTable(connectionSource, ServiceCities.class, true);
            TableUtils.dropTable(connectionSource, ServiceRates.class, true);
            TableUtils.dropTable(connectionSource, CustomerPlaceHistory.class, true);
            TableUtils.dropTable(connectionSource, RejectedQuestionsComments.class, true);
            TableUtils.dropTable(connectionSource, RejectedVisitComments.class, true);
            TableUtils.dropTable(connectionSource, BookingContractorPayment.class, true);
            TableUtils.dropTable(connectionSource, CitiesApplySalesTax.class, true);
            TableUtils.dropTable(connectionSource, UploadedImage.class, true);
            TableUtils.dropTable(connectionSource, AssignBookingNotification.class, true);
            TableUtils.dropTable(connectionSource, ContractorServicesCategories.class, true);
            TableUtils.dropTable(connectionSource, ServicesTaxRate.class, true);
            TableUtils.dropTable(connectionSource, ServicesProducts.class, true);
            TableUtils.dropTable(connectionSource, BookingServiceProducts.class, true);

            TableUtils.dropTable(connectionSource, Setting.class, true);
            TableUtils.dropTable(connectionSource, SmsJobStatus.class, true);
            TableUtils.dropTable(connectionSource, UpdateBookingQuestions.class, true);
            TableUtils.dropTable(connectionSource, UpdateBookingOptions.class, true);
            TableUtils.dropTable(connectionSource, UpdateBookingAnswer.class, true);
            TableUtils.dropTable(connectionSource, QuestionForms.class, true);
            TableUtils.dropTable(connectionSource, AnswerAttachment.class, true);
            TableUtils.dropTable(connectionSource, BookingAddress.class, true);
            TableUtils.dropTable(connectionSource, BusinessAddress.class, true);
            TableUtils.dropTable(connectionSource, BookingSelectedProperties.class, true);
            TableUtils.dropTable(connectionSource, BookingDifferentTaxRate.class, true);
            TableUtils.dropTable(connectionSource, BookingTodayScheduledVisitJobStatus.class, true);
            TableUtils.dropTable(connectionSource, CustomerCustomField.class, true);
            TableUtils.dropTable(connectionSource, CustomerCustomFieldValues.class, true);
            TableUtils.dropTable(connectionSource, BookingMultipleDaysNotMergedWithMainDate.class, true);
            TableUtils.dropTable(connectionSource, BookingServiceIdsWithClone.class, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // This call sits outside the try, so the tables are rebuilt even after a failed drop. It
        // is the only path by which an existing install gets the new schema.
        onCreate(database, connectionSource);

    }
}
