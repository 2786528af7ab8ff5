package au.jallemex.app.adapter.newbooking;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.newbooking.SelectCityDialog;
import au.jallemex.customer.interfaces.OnSelectCity;
import au.jallemex.customer.response.CustomerSearchCitiesResponse;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

/**
 * Lists the cities found by a search and reports the one the user taps.
 */

public class SelectCityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<CustomerSearchCitiesResponse.City> cityResultList;
    private OnSelectCity onSelectCity;
    private SelectCityDialog dialog;

    /**
     * initializer constructor of SelectCityAdapter
     *
     * @param dialog         dialog that shows the list
     * @param onSelectCity   callback for the chosen city
     * @param cityResultList list of cities to show
     */
    public SelectCityAdapter(SelectCityDialog dialog, OnSelectCity onSelectCity, ArrayList<CustomerSearchCitiesResponse.City> cityResultList) {
        this.cityResultList = cityResultList;
        this.dialog = dialog;
        this.onSelectCity = onSelectCity;
    }

    /**
     * create ViewHolder for every city row
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated from the last activity held by the application, not from the
        // parent's context.
        View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.item_select_city, parent, false);
        return new DetailsViewHolder(view);
    }

    /**
     * binding the city name and its click action, or showing the empty state
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The index is read from the holder rather than the position argument, and the click
        // handler captures it once at bind time.
        final int item = holder.getAbsoluteAdapterPosition();
        DetailsViewHolder holder1 = (DetailsViewHolder) holder;
        try {
            // An empty or null list shows the dialog's no-data state instead of a city name.
            if (cityResultList != null && !cityResultList.isEmpty()) {
                holder1.tv_city.setText(cityResultList.get(item).getCity_name());
                holder1.tv_city.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The callback runs first, then the keyboard is hidden and the dialog
                            // dismissed, so the chosen city is delivered before the dialog closes.
                            onSelectCity.onSelectCity(cityResultList.get(item));
                            Utils.hideMyKeyboard(view);
                            dialog.dismiss();
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                dialog.showNoData();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * getting the total cities
     *
     * @return the size of the cityResultList
     */
    @Override
    public int getItemCount() {
        // Returns zero rows for an empty list, so onBindViewHolder is not called for it.
        return cityResultList.size();
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id is not stable across changes to the list.
        return position;
    }

    // ViewHolder class which holds the city name of a row
    private class DetailsViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_city;

        private DetailsViewHolder(final View view) {
            super(view);
            tv_city = view.findViewById(R.id.tv_city);
        }
    }
}
