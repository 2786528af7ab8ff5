/*
 * Map markers get a custom info window by refilling one view, inflated once in the constructor.
 * Each getInfoWindow call writes the marker's text into that same view and returns it.
 */
package au.jallemex.app.adapter;

import android.view.View;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Info window of a booking or address marker: the marker's title, with its snippet on a second
 * line when it has one.
 */
public class WindowInfoMarkerAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * One view reused for every marker; each call overwrites the previous marker's text.
     */
    private final View myMarkerView;

    public WindowInfoMarkerAdapter() {
        myMarkerView = View.inflate(MainApplication.getContext(), R.layout.marker_window_info_title, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        TextView tvTitle = myMarkerView.findViewById(R.id.tv_marker_title);
        TextView tvSnippet = myMarkerView.findViewById(R.id.tv_marker_snippet);
        tvTitle.setText(marker.getTitle());
        // A null, empty or whitespace-only snippet hides the second line, so only the title shows.
        if (marker.getSnippet() != null && !marker.getSnippet().trim().isEmpty()) {
            tvSnippet.setVisibility(View.VISIBLE);
            tvSnippet.setText(marker.getSnippet());
        } else {
            tvSnippet.setVisibility(View.GONE);
        }
        return myMarkerView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Google Maps asks for contents only when getInfoWindow returns null, which it never does
        // here.
        return null;
    }
}
