/*
 * Fetches a route's configuration from the feed on a background task and lists its directions for
 * the rider to pick. onCreate reads the routeNum extra, wires the map button and starts
 * GetDirectionsTask. Its doInBackground runs DirectionListPullParser, which fills directionTitles
 * and directionStops, and onPostExecute then binds the titles to the list on the main thread. A
 * tap copies the chosen direction's stops into the application's shared stopMarkers list before
 * starting StopsActivity.
 */
package com.landetia.bus.rtctracker;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Lists the directions of the route given in "routeNum". Tapping one puts its stops in the shared
 * stopMarkers list and opens StopsActivity; the map button opens RouteMapActivity for the route.
 */
public class DirectionsActivity extends Activity {

    String routeNum;
    // Titles of the route's directions, and each direction's stops in the feed's order
    ArrayList<String> directionTitles = new ArrayList<String>();
    /**
     * Both lists gain an entry together at each direction start tag, so index i in directionTitles
     * and in directionStops always describes the same direction; the list tap depends on that
     * pairing.
     */
    ArrayList<ArrayList<BusStopMarker>> directionStops = new ArrayList<ArrayList<BusStopMarker>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directions);

        // The starting intent must carry extras: getExtras() returns null otherwise, and this line
        // throws before the map button is wired.
        routeNum = getIntent().getExtras().getString("routeNum");

        Button showRouteMap = findViewById(R.id.showRouteMap);
        showRouteMap.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mapIntent = new Intent(DirectionsActivity.this, RouteMapActivity.class);
                mapIntent.putExtra("routeNum", routeNum);
                startActivity(mapIntent);
            }
        });

        new GetDirectionsTask().execute("");
    }

    /**
     * Reads the route's stops (those with a stopId) and then each direction's stop tags. An
     * IOException is logged and what was read so far is kept.
     */
    private void DirectionListPullParser(String rte) throws XmlPullParserException {
        // Route-level stops by tag; direction entries carry only a tag and are resolved through
        // this map. A repeated tag keeps the last stop read.
        HashMap<String, BusStopMarker> stopsByTag = new HashMap<String, BusStopMarker>();
        ArrayList<BusStopMarker> currentStops = null;
        String currentDirection = null;
        try (InputStream in = new URL("http://webservices.nextbus.com/service/publicXMLFeed?command=routeConfig&a="
                + TransitApplication.getAgency() + "&r=" + rte + "&terse").openStream()) {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(in, null);

            int evtType = xpp.getEventType();
            while (evtType != XmlPullParser.END_DOCUMENT) {
                // Direction entries can be resolved only because the feed lists the route's own
                // stops before its directions. A direction stop whose tag has not been seen yet
                // finds nothing in stopsByTag and is dropped.
                if (evtType == XmlPullParser.START_TAG && xpp.getName().equals("direction")) {
                    // The markers get the direction's name attribute, while the list shows its
                    // title attribute.
                    currentDirection = xpp.getAttributeValue(null, "name");
                    currentStops = new ArrayList<BusStopMarker>();
                    directionTitles.add(xpp.getAttributeValue(null, "title"));
                    directionStops.add(currentStops);
                }
                else if (evtType == XmlPullParser.END_TAG && xpp.getName().equals("direction")) {
                    // null marks being outside any direction, which is how the stop branch below
                    // tells a route stop from a direction stop.
                    currentStops = null;
                }
                else if (evtType == XmlPullParser.START_TAG && xpp.getName().equals("stop")) {
                    String tag = xpp.getAttributeValue(null, "tag");
                    String stopId = xpp.getAttributeValue(null, "stopId");
                    BusStopMarker stop = stopsByTag.get(tag);
                    // A stop outside a direction counts only with a stopId. A malformed stopId, or
                    // a missing or malformed lat or lon, throws a runtime exception that escapes
                    // this method and is swallowed in doInBackground, keeping the directions read
                    // so far.
                    if (currentStops == null && stopId != null) {
                        // A stop of the route: its place, title and id
                        stopsByTag.put(tag, new BusStopMarker(Integer.parseInt(stopId), tag,
                                xpp.getAttributeValue(null, "title"),
                                new LatLng(Double.parseDouble(xpp.getAttributeValue(null, "lat")),
                                        Double.parseDouble(xpp.getAttributeValue(null, "lon"))), ""));
                    }
                    else if (currentStops != null && stop != null) {
                        // A stop of the direction, named by its tag only
                        currentStops.add(new BusStopMarker(stop.getStopId(), tag, stop.getStopTitle(),
                                stop.getStopLocation(), currentDirection));
                    }
                }
                evtType = xpp.next();
            }
        }
        catch (IOException e) {
            Log.d("DirectionsActivity", e.getLocalizedMessage());
        }
    }

    private class GetDirectionsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // Catching every exception lets the task finish normally, so onPostExecute still binds
            // whatever directions were read, an empty list when none were.
            try {
                DirectionListPullParser(routeNum);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            ListView lvDirections = findViewById(R.id.listRoutesAll);
            lvDirections.setAdapter(new ArrayAdapter<String>(DirectionsActivity.this,
                    android.R.layout.simple_list_item_1, directionTitles));
            lvDirections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long rowId) {
                    // The shared list is cleared and refilled in place rather than replaced, so
                    // any holder of the same list object sees only the tapped direction's stops.
                    ArrayList<BusStopMarker> stopMarkers = TransitApplication.getApplication().stopMarkers;
                    stopMarkers.clear();
                    stopMarkers.addAll(directionStops.get(position));

                    Intent stopsIntent = new Intent(DirectionsActivity.this, StopsActivity.class);
                    stopsIntent.putExtra("routeNum", routeNum);
                    stopsIntent.putExtra("direction", directionTitles.get(position));
                    startActivity(stopsIntent);
                }
            });
        }
    }
}
