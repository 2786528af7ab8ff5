package au.jallemex.app.activity.bookingDetails;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import au.jallemex.app.R;
import au.jallemex.app.adapter.bookingdetails.ServiceProductsAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ServiceAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a service to a booking: the user picks one of his contractor services, fills in its
 * attributes, quantity, price and products (the form of EditServiceActivity), may ask the server
 * for the recommended price, and saves. The new service is stored locally flagged as new and then
 * sent with the booking's other services to save-service; the server's bookings replace the local
 * copy. The result carries "bookingId" for the caller to reload the booking.
 */
public class AddServiceActivity extends EditServiceActivity {
    private List<ContractorServices> contractorServiceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            bookingID = getIntent().getIntExtra("bookingId", 0);
        }
        booking = Booking.getByID(bookingID);
        // A service that is not saved yet has nothing to delete.
        tv_delete.setVisibility(View.GONE);

        // The first entry (id -1) asks the user to choose; the others are the contractor's services
        // for the booking's kind of address.
        ContractorServices chooseService = new ContractorServices();
        chooseService.setId(-1);
        chooseService.setContractor_service_name(getString(R.string.please_choose_service_first));
        contractorServiceList.add(chooseService);
        if (booking != null) {
            contractorServiceList.addAll(ContractorServices.getContractorServices(booking.getBusiness_type()));
        }
        selectedContractorService = chooseService;
        ArrayAdapter<ContractorServices> servicesArrayAdapter = new ArrayAdapter<>(this, R.layout.row_service_spinner_action_bar, R.id.tv_title, contractorServiceList);
        servicesArrayAdapter.setDropDownViewResource(R.layout.row_service_spinner_dropdown);
        sp_services.setAdapter(servicesArrayAdapter);
        sp_services.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedContractorService = contractorServiceList.get(position);
                bookingServiceProductsArrayList.clear();
                serviceProductsAdapter.notifyDataSetChanged();
                if (selectedContractorService.getId() == -1) {
                    bookingService = null;
                    ll_service_without_product.setVisibility(View.GONE);
                    tv_calculate.setVisibility(View.GONE);
                } else {
                    bookingService = createBookingService(selectedContractorService);
                    setService(bookingService);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ll_service_without_product.setVisibility(View.GONE);
        tv_calculate.setVisibility(View.GONE);

        serviceProductsAdapter = new ServiceProductsAdapter(this, bookingServiceProductsArrayList, selectedContractorService);
        rv_products.setAdapter(serviceProductsAdapter);
    }

    /**
     * A new, unsaved booking service for the chosen contractor service, assigned to and accepted
     * by the logged user. Its clone number follows the highest one the booking already has for
     * that service, so the same service can be added twice. Quantity and unit price start from
     * the service's quantity and price attribute defaults.
     */
    private BookingService createBookingService(ContractorServices contractorService) {
        BookingService newService = new BookingService();
        newService.setId(unique_id);
        newService.setIsNewService(true);
        newService.setBooking(booking);
        newService.setServiceID(contractorService.getService_id());
        newService.setService_name(contractorService.getContractor_service_name());
        newService.setChargeBY(contractorService.getCharge_by());
        newService.setFor_products(contractorService.isFor_products());
        newService.setIs_free(contractorService.getIs_free());
        newService.setIs_custom(contractorService.isIs_custom());
        newService.setAllow_recurring(contractorService.isAllow_recurring());
        newService.setMin_price(contractorService.getContractor_service_min_price());
        newService.setConsider_min_price(1);
        newService.setPriceEquation(contractorService.getContractor_price_equasion());
        newService.setEstimate_hours(contractorService.getEstimate_hours());
        newService.setServiceManual(contractorService.getServiceManual());
        if (contractorService.getTax_rate_id() != null) {
            newService.setTax_rate_id(contractorService.getTax_rate_id());
        }
        newService.setContractor_id(MainApplication.getLoginUser().getUser_id());
        newService.setIs_accepted(true);
        newService.setIs_rejected(false);
        int clone = 0;
        try {
            String maxClone = BookingService.getMaxClone(booking.getId(), contractorService.getService_id());
            if (maxClone != null && !maxClone.trim().equalsIgnoreCase("")) {
                clone = Integer.parseInt(maxClone.trim()) + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        newService.setClone(clone);
        String quantity = "1";
        String unitPrice = "0";
        if (contractorService.getContractor_attribute() != null) {
            for (ContractorAttribute contractorAttribute : contractorService.getContractor_attribute()) {
                String defaultValue = contractorAttribute.getContractor_attribute_default_value();
                if (defaultValue == null || defaultValue.trim().equalsIgnoreCase("")) {
                    continue;
                }
                if (getString(R.string.untranslatable_quantity).equalsIgnoreCase(contractorAttribute.getContractor_attribute_variable_name())) {
                    quantity = defaultValue;
                } else if (getString(R.string.untranslatable_price).equalsIgnoreCase(contractorAttribute.getContractor_attribute_variable_name())) {
                    unitPrice = defaultValue;
                }
            }
        }
        newService.setQuantity(quantity);
        newService.setUnit_price(unitPrice);
        newService.setTotal(0f);
        newService.setServiceAttributes(new ArrayList<ServiceAttribute>());
        newService.setBookingServiceProducts(new ArrayList<BookingServiceProducts>());
        return newService;
    }

    /**
     * The new service joins the end of the booking's services (all of them, not only the logged
     * user's); the edit form's save then puts the form into it, and a second save replaces it.
     */
    @Override
    public BookingService saveEditServices(Booking booking) {
        List<BookingService> bookingServices = new ArrayList<>();
        if (booking.getBookingService() != null) {
            for (BookingService service : booking.getBookingService()) {
                if (bookingService == null || service.getId() != bookingService.getId()) {
                    bookingServices.add(service);
                }
            }
        }
        if (bookingService != null) {
            bookingServices.add(bookingService);
        }
        serviceList.clear();
        serviceList.addAll(bookingServices);
        return super.saveEditServices(booking);
    }
}
