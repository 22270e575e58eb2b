/*
 * Tests RouteMapActivity through what it draws. Markers are read as the visible TextView children
 * of the map fragment's view: stops by their red GradientDrawable icon, buses by a BitmapDrawable.
 * The info window is read through its infoTitle and infoSnippet views. Most tests open the map
 * from route 15's directions screen and wait until both stopsLoaded and vehiclesLoaded are true
 * before looking.
 */
package com.landetia.bus.rtctracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** Route 15's map, opened from its directions screen and used by tapping markers and menu items. */
public class RouteMapActivityTest extends RiderTestBase {
    /**
     * Route 15's stops in direction order: the first two belong to direction 0 and the last two to
     * direction 1.
     */
    private static final List<String> STOPS =
            List.of("Wells Av / 13th St", "Evans Av / 9th St", "Evans Av / McCarran Blvd", "Meadowwood Mall");
    /**
     * Vehicle titles in the order the feed lists them, which the bus-update test checks.
     */
    private static final List<String> VEHICLES = List.of("Vehicle ID#3231", "Vehicle ID#3230", "Vehicle ID#3234");

    /** Taps the map button of route 15's directions screen and returns the intent it started. */
    private static Intent tapMapButton() throws InterruptedException {
        // Goes through the directions screen, so the map intent is the one its button builds,
        // carrying routeNum.
        Intent routeNum = new Intent(RuntimeEnvironment.getApplication(), DirectionsActivity.class).putExtra("routeNum", "15");
        DirectionsActivity directions = open(DirectionsActivity.class, routeNum, R.id.listRoutesAll);
        directions.findViewById(R.id.showRouteMap).performClick();
        return shadowOf(directions).getNextStartedActivity();
    }

    private static RouteMapActivity openLoadedMap() throws InterruptedException {
        RouteMapActivity map = open(RouteMapActivity.class, tapMapButton(), 0);
        waitUntil(() -> map.stopsLoaded && map.vehiclesLoaded);
        return map;
    }

    private static MapFragment mapFragment(RouteMapActivity map) {
        return (MapFragment) map.getFragmentManager().findFragmentById(R.id.gmMap);
    }

    /** The markers that the map shows, by title. */
    private static Map<String, TextView> visibleMarkers(RouteMapActivity map) {
        // Insertion order follows the view's children. A repeated title keeps only the last
        // marker, and markers that are not VISIBLE are left out, which is how hidden stops drop
        // out of stopsShown.
        Map<String, TextView> markers = new LinkedHashMap<>();
        ViewGroup mapView = (ViewGroup) mapFragment(map).getView();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            View child = mapView.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
                markers.put(((TextView) child).getText().toString(), (TextView) child);
            }
        }
        return markers;
    }

    private static String infoWindowText(RouteMapActivity map, int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    @Test
    public void theMapButtonOpensTheRouteMap() throws Exception {
        RouteMapActivity map = open(RouteMapActivity.class, tapMapButton(), 0);
        assertTrue(map.getTitle().toString().endsWith(" - Route #15"));
    }

    @Test
    public void showsTheStopsAndBusesAndFitsTheCameraToTheStops() throws Exception {
        RouteMapActivity map = openLoadedMap();
        Map<String, TextView> markers = visibleMarkers(map);

        Set<String> all = new HashSet<>(STOPS);
        all.addAll(VEHICLES);
        // Set equality, so the four stops and the three buses must all be shown and nothing else.
        assertEquals(all, markers.keySet());
        for (String stop : STOPS) {
            // Index 0 is the left compound drawable, where the marker's icon sits.
            GradientDrawable icon = (GradientDrawable) markers.get(stop).getCompoundDrawables()[0];
            assertEquals(Color.RED, icon.getColor().getDefaultColor());
        }
        for (String vehicle : VEHICLES) {
            assertTrue(markers.get(vehicle).getCompoundDrawables()[0] instanceof BitmapDrawable);
        }
        // Headings 350 (near 360), -4 (none) and 100; the last bus is not predictable
        assertEquals(Map.of("Vehicle ID#3231", "Current direction: North",
                        "Vehicle ID#3230", "Current direction: unavailable",
                        "Vehicle ID#3234", "Current direction: East - vehicle currently unpredictable"),
                map.vehicleMarkers.stream().collect(Collectors.toMap(v -> v.getMarker().getTitle(), v -> v.getMarker().getSnippet())));

        // Every stop must lie within the camera bounds, inclusive at the edges; how tightly they
        // fit is not checked.
        LatLngBounds camera = mapFragment(map).getMap().getCameraBounds();
        for (BusStopMarker stop : map.stopMarkers) {
            LatLng at = stop.getStopLocation();
            assertTrue(stop.getStopTitle(), camera.southwest.latitude <= at.latitude && at.latitude <= camera.northeast.latitude
                    && camera.southwest.longitude <= at.longitude && at.longitude <= camera.northeast.longitude);
        }
    }

    @Test
    public void tappingAStopShowsItsPredictions() throws Exception {
        RouteMapActivity map = openLoadedMap();

        // The window shows a placeholder at once, then the predictions once their fetch returns.
        visibleMarkers(map).get("Evans Av / 9th St").performClick();
        assertEquals("Loading predictions...", infoWindowText(map, R.id.infoSnippet));
        waitUntil(() -> !infoWindowText(map, R.id.infoSnippet).startsWith("Loading"));
        assertEquals("Evans Av / 9th St", infoWindowText(map, R.id.infoTitle));
        // Each prediction is bracketed and followed by a newline, so three arrivals end with a
        // trailing newline. The times match RiderPathTest's worked 10:17 for the same stop.
        assertEquals("[" + prediction("10:17", 9) + "]\n[" + prediction("10:32", 24) + "]\n[" + prediction("10:47", 39) + "]\n",
                infoWindowText(map, R.id.infoSnippet));

        // Its direction has no service
        visibleMarkers(map).get("Meadowwood Mall").performClick();
        waitUntil(() -> !infoWindowText(map, R.id.infoSnippet).startsWith("Loading"));
        // Meadowwood Mall's only direction has headway 0, so FeedServer answers with no prediction
        // elements.
        assertEquals("Predictions not available!", infoWindowText(map, R.id.infoSnippet));
    }

    @Test
    public void aStopServedInTwoDirectionsShowsThePredictionsOfBoth() throws Exception {
        // Opened directly for route 2, with no directions screen; only stopsLoaded is awaited, as
        // the test taps a stop and no bus.
        Intent routeNum = new Intent(RuntimeEnvironment.getApplication(), RouteMapActivity.class).putExtra("routeNum", "2");
        RouteMapActivity map = open(RouteMapActivity.class, routeNum, 0);
        waitUntil(() -> map.stopsLoaded);

        visibleMarkers(map).get("Mill St / Kietzke Ln").performClick();
        waitUntil(() -> !infoWindowText(map, R.id.infoSnippet).startsWith("Loading"));
        // Three predictions come from each of the stop's two directions. split drops the trailing
        // empty string, so the count is 6 lines, not 7.
        assertEquals(6, infoWindowText(map, R.id.infoSnippet).split("\n").length);
    }

    @Test
    public void anUnknownRouteStillFinishesLoading() throws Exception {
        Intent routeNum = new Intent(RuntimeEnvironment.getApplication(), RouteMapActivity.class).putExtra("routeNum", "99");
        // FeedServer answers route 99 with an Error element; both flags must still turn true, with
        // no stops added.
        RouteMapActivity map = open(RouteMapActivity.class, routeNum, 0);

        waitUntil(() -> map.stopsLoaded && map.vehiclesLoaded);
        assertTrue(map.stopMarkers.isEmpty());
    }

    @Test
    public void theMenuShowsDirectionsAllStopsAndUpdatesBuses() throws Exception {
        // Built with create() only and a RoboMenu, so the menu callbacks are called by hand while
        // loading is still under way.
        RouteMapActivity map = Robolectric.buildActivity(RouteMapActivity.class, tapMapButton()).create().get();
        Menu menu = new RoboMenu(map);
        map.onCreateOptionsMenu(menu);
        map.onPrepareOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertEquals("Loading...", menu.getItem(0).getTitle());
        assertFalse(menu.getItem(0).isEnabled());

        waitUntil(() -> map.stopsLoaded && map.vehiclesLoaded);
        // invalidateOptionsMenu has the menu made and prepared again
        map.onCreateOptionsMenu(menu);
        map.onPrepareOptionsMenu(menu);
        // Direction items come first, by direction name in feed order, then the two fixed items.
        assertEquals(List.of("Show direction: Outbound", "Show direction: Inbound", "Show all stops", "Update bus locations"),
                List.of(menu.getItem(0).getTitle(), menu.getItem(1).getTitle(), menu.getItem(2).getTitle(), menu.getItem(3).getTitle()));

        // Item 1 shows only the Inbound direction's stops; item 2 brings all four back.
        map.onOptionsItemSelected(menu.getItem(1));
        assertEquals(Set.of("Evans Av / McCarran Blvd", "Meadowwood Mall"), stopsShown(map));
        map.onOptionsItemSelected(menu.getItem(2));
        assertEquals(Set.copyOf(STOPS), stopsShown(map));

        // Updating removes the bus markers at once. The wait below works only because selection
        // clears vehiclesLoaded before returning; otherwise it would pass immediately.
        map.onOptionsItemSelected(menu.getItem(3));
        assertFalse(visibleMarkers(map).containsKey("Vehicle ID#3231"));
        waitUntil(() -> map.vehiclesLoaded);
        // A list, so the buses must reappear in the feed's order.
        assertEquals(List.copyOf(VEHICLES), visibleMarkers(map).keySet().stream()
                .filter(title -> title.startsWith("Vehicle")).collect(Collectors.toList()));
    }

    private static Set<String> stopsShown(RouteMapActivity map) {
        return visibleMarkers(map).keySet().stream().filter(STOPS::contains).collect(Collectors.toSet());
    }
}
