package au.jallemex.app.fragment.profilefragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.activity.profile.ProfileActivity;
import au.jallemex.app.adapter.profileAdapters.ServicesTabRecyclerViewAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.WorkingHoursResponse;
import au.jallemex.app.api.respone.WorkingHoursResult;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ServiceAvailabilityItem;
import au.jallemex.app.singleton.ProfileSignelton;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The profile's services tab: the working hours per week day (tap a day or add one through
 * DialogWorkingHours), the link to the operational areas, and the services the field worker
 * offers, each with its on/off switch (ServicesTabRecyclerViewAdapter). Working hours come from
 * get-working-hours, services from the stored service availability.
 */
public class WorkingHourContractorServicesFragment extends Fragment {

    private final int VIEW_TOP = 0;
    private final int VIEW_WORKING_HOUR = 1;
    private final int VIEW_SERVICES = 2;
    private final int VIEW_DAY_OFF = 3;
    private final int VIEW_FOOTER = 4;
    private final int VIEW_OPERATIONAL_AREA = 5;
    private final int REQUEST_WORKING_HOURS_CODE = 123;

    private RecyclerView rvServices;
    private ProgressBar pbServices;
    private ServicesTabRecyclerViewAdapter adapter;
    /**
     * Shared with the adapter, which reads a row's type and data at the same index.
     */
    private final List<Serializable> dataSet = new ArrayList<>();
    private final List<Integer> types = new ArrayList<>();
    private final ArrayList<WorkingHoursResult> sortedWorkingHoursList = new ArrayList<>();
    private final ArrayList<Serializable> sortedServicesList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_working_hour_contractor_services, container, false);
        rvServices = view.findViewById(R.id.rv_services);
        pbServices = view.findViewById(R.id.pb_services);
        rvServices.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvServices.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (!ProfileActivity.shouldScroll && recyclerView.getLayoutManager() != null) {
                    recyclerView.getLayoutManager().scrollToPosition(0);
                }
            }
        });
        adapter = new ServicesTabRecyclerViewAdapter(dataSet, types, sortedWorkingHoursList, sortedServicesList, this);
        rvServices.setAdapter(adapter);
        loadData();
        return view;
    }

    /**
     * Off the UI thread: the working hours from the server when online, and the stored services
     * (downloaded first when none are stored).
     */
    private void loadData() {
        pbServices.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<WorkingHoursResult> workingHours = new ArrayList<>();
                final ArrayList<Serializable> services = new ArrayList<>();
                try {
                    if (MainApplication.isConnected) {
                        WorkingHoursResponse response = RequestWrapper.getWorkingHours();
                        if (response != null && response.getWorkingHoureResult() != null) {
                            workingHours.addAll(response.getWorkingHoureResult());
                        }
                    }
                    List<ServiceAvailabilityItem> items = getServices();
                    if ((items == null || items.isEmpty()) && MainApplication.isConnected) {
                        HelloActivity.saveServiceAvailabilityData();
                        items = getServices();
                    }
                    if (items != null) {
                        services.addAll(items);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) {
                            return;
                        }
                        pbServices.setVisibility(View.GONE);
                        setWorkingHours(workingHours);
                        sortedServicesList.clear();
                        sortedServicesList.addAll(services);
                        addAllItemsToList(sortedServicesList);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * When the field worker may edit his services all are listed, active ones first; otherwise
     * only the active ones.
     */
    private List<ServiceAvailabilityItem> getServices() {
        if (ProfileSignelton.INSTANCE.getProfileResponse() != null
                && Boolean.TRUE.equals(ProfileSignelton.INSTANCE.getProfileResponse().getAllow_fieldworker_edit_services())) {
            return ServiceAvailabilityItem.getAllServicesSortedByActive();
        }
        return ServiceAvailabilityItem.getActiveServices();
    }

    /**
     * Keeps the days in week order, Sunday first, as DialogWorkingHours lists them.
     */
    private void setWorkingHours(List<WorkingHoursResult> workingHours) {
        sortedWorkingHoursList.clear();
        for (String day : weekDays()) {
            for (WorkingHoursResult result : workingHours) {
                if (day.equalsIgnoreCase(result.getDay())) {
                    sortedWorkingHoursList.add(result);
                }
            }
        }
    }

    private String[] weekDays() {
        return new String[]{getString(R.string.sunday), getString(R.string.monday), getString(R.string.tuesday),
                getString(R.string.wednesday), getString(R.string.thursday), getString(R.string.friday), getString(R.string.saturday)};
    }

    /**
     * Rebuilds every row: the working hours title, the days with hours, then the days without
     * (greyed) and the operational areas link, each section closed by a footer, and last the
     * given services (the adapter moves a service switched off to the end of the list). The days
     * with hours come right after the title, which DialogWorkingHours relies on to tell whether a
     * free day is left.
     */
    public void addAllItemsToList(ArrayList<Serializable> services) {
        dataSet.clear();
        types.clear();

        add(getString(R.string.working_hours), VIEW_TOP);
        for (WorkingHoursResult result : sortedWorkingHoursList) {
            add(result, VIEW_WORKING_HOUR);
        }
        for (String day : weekDays()) {
            boolean found = false;
            for (WorkingHoursResult result : sortedWorkingHoursList) {
                if (day.equalsIgnoreCase(result.getDay())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                add(day, VIEW_DAY_OFF);
            }
        }
        add("", VIEW_FOOTER);

        add(getString(R.string.operational_area), VIEW_TOP);
        add(getString(R.string.view_area), VIEW_OPERATIONAL_AREA);
        add("", VIEW_FOOTER);

        add(getString(R.string.services_availability), VIEW_TOP);
        if (services != null) {
            for (Serializable service : services) {
                add(service, VIEW_SERVICES);
            }
        }
    }

    private void add(Serializable item, int type) {
        dataSet.add(item);
        types.add(type);
    }

    /**
     * DialogWorkingHours hands back the contractor's whole working-hours list after an add
     * (result 1) or an edit (result 2).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_WORKING_HOURS_CODE && (resultCode == 1 || resultCode == 2) && data != null) {
            try {
                @SuppressWarnings("unchecked")
                ArrayList<WorkingHoursResult> workingHours = (ArrayList<WorkingHoursResult>) data.getSerializableExtra("workingHours");
                if (workingHours != null) {
                    setWorkingHours(workingHours);
                    addAllItemsToList(sortedServicesList);
                    adapter.notifyDataSetChanged();
                }
                if (getActivity() instanceof ProfileActivity) {
                    ((ProfileActivity) getActivity()).setCompleteness();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }
}
