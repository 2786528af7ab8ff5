/*
 * Google Maps info window adapter that draws one shared view for any tapped marker, filling it
 * from the Contractors object stored as the marker's tag. Contractor markers get an avatar, name,
 * distance and star rating, while other markers show only the name. The avatar loads
 * asynchronously through Picasso, and MarkerCallback then reopens the window. The map shows an
 * info window as a static snapshot, so reopening it is what makes the loaded image appear.
 */
package au.jallemex.office.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.view.RoundedTransformation;
import au.jallemex.office.response.Contractors;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

public class WindowInfoBookingMarkerAdapter implements GoogleMap.InfoWindowAdapter {

    private Context context;
    /**
     * Inflated once in the constructor and reused for every marker, so each render must reset
     * every child's visibility and content.
     */
    private final View myMarkerView;

    public WindowInfoBookingMarkerAdapter(Context context) {
        this.context = context;
        myMarkerView = View.inflate(MainApplication.getContext(), R.layout.office_booking_marker_window_info, null);
    }


    /**
     * A non-null result here makes this view the whole window, frame included, so getInfoContents
     * is never consulted.
     */
    @Override
    public View getInfoWindow(Marker marker) {

        render(marker, myMarkerView);
        return myMarkerView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    private void render(Marker marker, View view) {
        ImageView imgAvater = view.findViewById(R.id.img_avatar);
        TextView txvContractorName = view.findViewById(R.id.tv_contractor_name);
        RatingBar ratingBar = view.findViewById(R.id.rb_contractor_rating);
        TextView tvDistance = view.findViewById(R.id.tv_distance);
        // The tag must be a Contractors instance, or the cast throws. A null tag skips all
        // updates, leaving whatever the previously rendered marker wrote.
        Contractors contractors = (Contractors) marker.getTag();
        if (contractors != null) {
            if (contractors.isContractor()) {
                imgAvater.setVisibility(View.VISIBLE);
                txvContractorName.setVisibility(View.VISIBLE);
                ratingBar.setVisibility(View.VISIBLE);
                tvDistance.setVisibility(View.VISIBLE);
                // The load runs asynchronously, showing the placeholder first and the same
                // drawable on failure. The marker is handed to the callback so the window can be
                // redrawn once the image arrives.
                Picasso.get()
                        .load(Utils.getLink(RequestWrapper.FILE_PATH, contractors.getContractor_avatar()))
                        .placeholder(R.drawable.ic_user_avatar)
                        .error(R.drawable.ic_user_avatar)
                        .transform(new RoundedTransformation(100, 0))
                        .into(imgAvater, new MarkerCallback(marker));
                txvContractorName.setText(contractors.getContractor_name());
                tvDistance.setText(contractors.getContractor_distance());
                // The rate string must parse as a float, for example "4.5" for four and a half
                // stars; non-numeric text throws NumberFormatException and null throws
                // NullPointerException.
                ratingBar.setRating(Float.parseFloat(contractors.getContractor_rate()));
            } else {
                // Non-contractor markers hide the avatar, rating and distance and keep only the
                // name visible.
                imgAvater.setVisibility(View.GONE);
                txvContractorName.setVisibility(View.VISIBLE);
                ratingBar.setVisibility(View.GONE);
                tvDistance.setVisibility(View.GONE);
                txvContractorName.setText(contractors.getContractor_name());
            }
        }

    }

    /**
     * Static nested class, so it holds only the marker and no reference to the adapter.
     */
    static class MarkerCallback implements Callback {
        Marker marker;

        MarkerCallback(Marker marker) {
            this.marker = marker;
        }

        @Override
        public void onSuccess() {
            // Only a window still on screen is refreshed. Hiding and showing it makes the map call
            // getInfoWindow again, and the new snapshot then includes the loaded avatar.
            if (marker != null && marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
                marker.showInfoWindow();
            }
        }

        @Override
        public void onError(Exception e) {
            // On failure it only logs, and the error drawable set on the request stays in place.
            Log.e(this.getClass().getSimpleName(), "Error loading thumbnail!");
        }
    }
}
