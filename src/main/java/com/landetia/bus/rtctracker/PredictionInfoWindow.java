/*
 * Fills a marker's info window for the route map. getInfoWindow returns null, so getInfoContents
 * supplies the contents: it inflates a new layout on every call and copies the marker's title and
 * snippet into its two text views.
 */
package com.landetia.bus.rtctracker;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * The route map's info window: the marker's title over its whole snippet, which for a stop holds
 * one prediction a line.
 */
public class PredictionInfoWindow implements GoogleMap.InfoWindowAdapter {

    private final LayoutInflater inflater;

    public PredictionInfoWindow(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    // null keeps the map's own window frame around getInfoContents
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Inflated with no parent, so nothing here attaches it to a view tree.
        View view = inflater.inflate(R.layout.prediction_info_window, null);
        ((TextView) view.findViewById(R.id.infoTitle)).setText(marker.getTitle());
        ((TextView) view.findViewById(R.id.infoSnippet)).setText(marker.getSnippet());
        return view;
    }
}
