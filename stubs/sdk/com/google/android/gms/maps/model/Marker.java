// Stand-in for Google Play services Maps (not served by any registry here): a marker on the map,
// shown by the view that GoogleMap made for it.
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final View view;
    private final LatLng position;
    private final String title;
    private String snippet;

    /** Stand-in only, called by GoogleMap.addMarker. */
    public Marker(GoogleMap map, View view, MarkerOptions options) {
        this.map = map;
        this.view = view;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setVisible(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void remove() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
