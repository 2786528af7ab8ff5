/*
 * Lists city names inside a SelectCityDialog. Tapping a name sends that City to the OnSelectCity
 * callback, hides the keyboard and dismisses the dialog. Binding and click failures are caught and
 * logged to Crashlytics rather than crashing the list.
 */
package au.jallemex.customer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.dialog.SelectCityDialog;
import au.jallemex.customer.interfaces.OnSelectCity;
import au.jallemex.customer.response.CustomerSearchCitiesResponse;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;

public class SelectCityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<CustomerSearchCitiesResponse.City> cityResultList;
    /**
     * The owning dialog, which this adapter dismisses after a pick and asks to show its empty
     * state.
     */
    SelectCityDialog dialog;
    private OnSelectCity onSelectCity;

    public SelectCityAdapter(SelectCityDialog dialog, OnSelectCity onSelectCity, ArrayList<CustomerSearchCitiesResponse.City> cityResultList) {
        this.cityResultList = cityResultList;
        this.dialog = dialog;
        this.onSelectCity = onSelectCity;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        View v = null;
        // Inflates through MainApplication.sLastActivity, so that static must hold a live
        // activity.
        v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.item_select_city, parent, false);

        return new DetailsViewHolder(v);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, final int position) {
        // Uses the holder's absolute position instead of the position argument, and the click
        // listener captures that value.
        final int item = vh.getAbsoluteAdapterPosition();
        DetailsViewHolder holder = (DetailsViewHolder) vh;
        try {
            // With a null or empty list, this bind shows the dialog's no-data state instead of a
            // name.
            if (cityResultList != null && !cityResultList.isEmpty()) {
                holder.tv_city.setText(cityResultList.get(item).getCity_name());

                holder.tv_city.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The callback runs first; if it throws, the keyboard stays up and the
                            // dialog stays open, and the error is only logged.
                            onSelectCity.onSelectCity(cityResultList.get(item));
                            CustomerUtils.hideMyKeyboard(view);
                            dialog.dismiss();
                        } catch (IndexOutOfBoundsException ex) {
                            ex.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(ex);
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

    @Override
    public long getItemId(int position) {
        // The id is the row's position, so ids follow positions rather than particular cities.
        return position;
    }

    @Override
    public int getItemCount() {
        return cityResultList.size();
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_city;

        private DetailsViewHolder(View view) {
            super(view);
            tv_city = view.findViewById(R.id.tv_city);

        }
    }
}
