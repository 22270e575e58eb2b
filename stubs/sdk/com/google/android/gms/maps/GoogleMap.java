// Stand-in for Google Play services Maps (not served by any registry here). The map renderer is not
// rebuilt: each marker is a row in a plain list, showing its title and icon; tapping a row does
// what tapping a marker does on a map, and the info window is shown above the rows.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final LinearLayout view;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private View infoWindow;
    private LatLngBounds cameraBounds;

    GoogleMap(Context context) {
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
    }

    View getView() {
        return view;
    }

    // This stand-in draws no traffic or buildings layer.
    public void setTrafficEnabled(boolean enabled) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        TextView markerView = new TextView(view.getContext());
        final Marker marker = new Marker(this, markerView, options);
        markerView.setText(options.getTitle());
        markerView.setAlpha(options.getAlpha());
        if (options.getIcon() != null) {
            markerView.setCompoundDrawablesWithIntrinsicBounds(options.getIcon().getDrawable(view.getContext()), null, null, null);
        }
        markerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, or one returning false, only the info window opens here; the
                // real map also centres the camera on the marker and shows no window for a marker
                // without a title.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
            }
        });
        view.addView(markerView);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        // Only records the bounds; the real map moves its camera, and a bounds update before the
        // map is laid out throws IllegalStateException.
        cameraBounds = update.bounds;
    }

    /** Stand-in only: the bounds that the camera was last moved to show. */
    public LatLngBounds getCameraBounds() {
        return cameraBounds;
    }

    /** Stand-in only, called by Marker.showInfoWindow: puts the adapter's view above the markers. */
    public void showInfoWindow(Marker marker) {
        if (infoWindow != null) {
            view.removeView(infoWindow);
            infoWindow = null;
        }
        if (infoWindowAdapter != null) {
            infoWindow = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindow == null) {
                infoWindow = infoWindowAdapter.getInfoContents(marker);
            }
        }
        // With no adapter, or both methods returning null, nothing shows here, where the real map
        // draws its default window with title and snippet.
        if (infoWindow != null) {
            view.addView(infoWindow, 0);
        }
    }
}
