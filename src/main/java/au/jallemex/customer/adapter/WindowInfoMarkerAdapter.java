/*
 * Provides a custom Google Maps info window. One view is inflated in the constructor and reused
 * for every marker, and its ListView is filled by an InfoItemAdapter over the ArrayList of strings
 * stored as the marker's tag. Because getInfoWindow always returns that view, the map uses it as
 * the whole window and getInfoContents is not consulted.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import au.jallemex.app.app.MainApplication;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import dk.waxing.app.R;

import java.util.ArrayList;

public class WindowInfoMarkerAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * The same view instance is returned for every marker, so each render overwrites what was
     * shown for the last one.
     */
    private final View myMarkerView;
    private Context context;
    private TextView tvIcon;

    public WindowInfoMarkerAdapter(Context context) {
        this.context = context;
        myMarkerView = View.inflate(MainApplication.getContext(), R.layout.customer_marker_window_info, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        render(marker, myMarkerView);
        return myMarkerView;
    }

    private void render(Marker marker, View view) {

        ListView listViewInfo = (ListView) view.findViewById(R.id.ListItems);
        // The tag is cast without a type check. A null tag leaves the ListView with the adapter
        // set for an earlier marker.
        ArrayList<String> infoList = (ArrayList<String>) marker.getTag();
        if (infoList != null) {
            InfoItemAdapter adapter = new InfoItemAdapter(context, infoList);
            listViewInfo.setAdapter(adapter);
        }
    }

    public void setImageIcon(String icon) {
        tvIcon.setText(icon);
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Returning null here has no effect, since getInfoWindow already supplies the full window.
        return null;
    }
}
