package au.jallemex.app.api.respone.customer;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.ContractorServices;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A rate category of a one-off service (for example "Standard" or "Weekend"), read from the
 * service's "service_rates" array and from the service-rates call. It is stored with the
 * contractor's services in the "serviceRates" table. toString gives the title, so spinner
 * adapters show it.
 */
@DatabaseTable(tableName = "serviceRates")
public class ServiceRates implements Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_CONTRACTOR_SERVICE_ID = "contractor_service_id";
    public static final String KEY_RATE_TITLE = "rate_title";
    public static final String KEY_IS_PUBLIC = "is_public";
    private static final String JSON_ID = "id";

    @SerializedName(JSON_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    private int id;

    @DatabaseField(columnName = KEY_CONTRACTOR_SERVICE_ID, foreign = true)
    private ContractorServices contractorServices;

    @SerializedName(KEY_RATE_TITLE)
    @DatabaseField(columnName = KEY_RATE_TITLE)
    private String rateTitle;

    /**
     * Public rates are offered to everyone; the others only when the booking already uses them.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(KEY_IS_PUBLIC)
    @DatabaseField(columnName = KEY_IS_PUBLIC)
    private boolean is_public;

    public ServiceRates() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ContractorServices getContractorServices() {
        return contractorServices;
    }

    public void setContractorServices(ContractorServices contractorServices) {
        this.contractorServices = contractorServices;
    }

    public String getRateTitle() {
        return rateTitle;
    }

    public void setRateTitle(String rateTitle) {
        this.rateTitle = rateTitle;
    }

    public void save() {
        try {
            MainApplication.serviceRatesDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored rates that editing the booked service may offer: the public rates of its
     * contractor service and the rate it uses now. An empty list when the service or its
     * contractor service is not stored.
     */
    public static List<ServiceRates> getPublicRateInEdit(int bookingServiceId, int serviceRateId) {
        List<ServiceRates> serviceRates = new ArrayList<>();
        try {
            BookingService bookingService = BookingService.getBookingServiceByID(bookingServiceId);
            if (bookingService == null)
                return serviceRates;
            ContractorServices contractorServices = ContractorServices.getContractorServiceByServicesId(bookingService.getServiceID());
            if (contractorServices == null)
                return serviceRates;
            QueryBuilder<ServiceRates, Integer> queryBuilder = MainApplication.serviceRatesDao.queryBuilder();
            Where<ServiceRates, Integer> where = queryBuilder.where();
            where.and(where.eq(KEY_CONTRACTOR_SERVICE_ID, contractorServices.getId()),
                    where.or(where.eq(KEY_IS_PUBLIC, true), where.eq(KEY_ID, serviceRateId)));
            queryBuilder.orderBy(KEY_ID, true);
            serviceRates = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return serviceRates;
    }

    @Override
    public String toString() {
        return rateTitle;
    }
}
