/*
 * Carries one stop's id, tag, title and position, all fixed at construction. It also holds a
 * direction name, a direction id and a map marker, which are set later through setters.
 * DirectionsActivity builds a separate instance per stop and direction. A stop served by two
 * directions therefore yields two objects with the same id, tag and position but different
 * direction names.
 */
package com.landetia.bus.rtctracker;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * A stop of a route (or, on the map, a vehicle) and the map marker that shows it. The direction id
 * stays negative until the map's menu gives the stop one.
 */
public class BusStopMarker {
    private final int stopId;
    private final String stopTag;
    private final String stopTitle;
    private final LatLng stopLocation;
    private String stopDirection;
    /**
     * Starts at -1 and changes only through setStopDirId; nothing here checks the value.
     */
    private int stopDirId = -1;
    /**
     * null until setMarker is called, so getMarker returns null for a stop not yet placed on a
     * map.
     */
    private Marker marker;

    public BusStopMarker(int stopId, String stopTag, String stopTitle, LatLng location, String direction) {
        this.stopId = stopId;
        this.stopTag = stopTag;
        this.stopTitle = stopTitle;
        this.stopLocation = location;
        this.stopDirection = direction;
    }

    public int getStopId() {
        return stopId;
    }

    public String getStopTag() {
        return stopTag;
    }

    public String getStopTitle() {
        return stopTitle;
    }

    public LatLng getStopLocation() {
        return stopLocation;
    }

    public String getStopDirection() {
        return stopDirection;
    }

    public void setStopDirection(String stopDirection) {
        this.stopDirection = stopDirection;
    }

    public int getStopDirId() {
        return stopDirId;
    }

    public void setStopDirId(int stopDirId) {
        this.stopDirId = stopDirId;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public String toString() {
        return stopTitle;
    }
}
