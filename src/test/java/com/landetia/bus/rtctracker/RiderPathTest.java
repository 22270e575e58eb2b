/*
 * Walks route 15 through DirectionsActivity, StopsActivity and StopTimesActivity the way a rider
 * taps. Each step opens the intent the previous tap started and waits for its list, with
 * FeedServer answering at the fixed NOW. The expected times come from FeedServer's schedule
 * arithmetic, so they hold only for that clock and its data file.
 */
package com.landetia.bus.rtctracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Route 15 from its directions to a stop's arrival times and favorites, tapped as a rider does. */
public class RiderPathTest extends RiderTestBase {

    /**
     * Depends on the directions tap having filled the application's stopMarkers list before
     * StopsActivity is built.
     */
    private static StopsActivity openStops(int direction) throws InterruptedException {
        Intent routeNum = new Intent(RuntimeEnvironment.getApplication(), DirectionsActivity.class).putExtra("routeNum", "15");
        DirectionsActivity directions = open(DirectionsActivity.class, routeNum, R.id.listRoutesAll);
        return open(StopsActivity.class, tapRow(directions, R.id.listRoutesAll, direction), R.id.listRoutesAll);
    }

    /**
     * Returns the StopTimesActivity intent unopened, so a test can change conditions, such as the
     * network, before that screen starts.
     */
    private static Intent tapStop(int direction, int stop) throws InterruptedException {
        return tapRow(openStops(direction), R.id.listRoutesAll, stop);
    }

    @Test
    public void tappingADirectionListsItsStopsInOrder() throws Exception {
        assertEquals(List.of("Wells Av / 13th St", "Evans Av / 9th St"), rows(openStops(0), R.id.listRoutesAll));
        assertEquals(List.of("Evans Av / McCarran Blvd", "Meadowwood Mall"), rows(openStops(1), R.id.listRoutesAll));
    }

    @Test
    public void tappingAStopShowsItsArrivalTimes() throws Exception {
        StopTimesActivity times = open(StopTimesActivity.class, tapStop(0, 1), R.id.listStopTimessAll);

        // Worked for stop index 1 with a 15-minute headway: NOW minus the 2-minute offset is
        // 10:05:30, so the next departure from the first stop is 10:15, arriving 10:17. That
        // arrival is 570 seconds away, which gives 9 minutes.
        assertEquals("Evans Av / 9th St", times.getTitle().toString());
        // Buses leave the first stop every 15 minutes and reach this one 2 minutes later
        assertEquals(List.of(prediction("10:17", 9), prediction("10:32", 24), prediction("10:47", 39)), rows(times, R.id.listStopTimessAll));
    }

    @Test
    public void aStopServedInTwoDirectionsShowsTheArrivalsOfBoth() throws Exception {
        // Opened straight from an intent, bypassing the lists. Route 2's stop 2001 is in two
        // directions, and its arrivals come grouped by direction in the feed's order, not merged
        // by time: 30 minutes apart for the first direction, 20 for the second.
        Intent stop = new Intent(RuntimeEnvironment.getApplication(), StopTimesActivity.class)
                .putExtra("routeNum", "2").putExtra("stop", 2001).putExtra("stopTitle", "Mill St / Kietzke Ln");
        StopTimesActivity times = open(StopTimesActivity.class, stop, R.id.listStopTimessAll);

        assertEquals(List.of(prediction("10:30", 22), prediction("11:00", 52), prediction("11:30", 82),
                prediction("10:22", 14), prediction("10:42", 34), prediction("11:02", 54)), rows(times, R.id.listStopTimessAll));
    }

    @Test
    public void aStopWithoutServiceShowsNoArrivals() throws Exception {
        // Direction 1 of route 15 has no service, so the feed answers without predictions; the
        // screen must still stay open, with an empty list.
        StopTimesActivity times = open(StopTimesActivity.class, tapStop(1, 0), R.id.listStopTimessAll);

        assertEquals(List.of(), rows(times, R.id.listStopTimessAll));
        assertFalse(times.isFinishing());
    }

    @Test
    public void favoritesAreAddedAndRemoved() throws Exception {
        StopTimesActivity times = open(StopTimesActivity.class, tapStop(0, 0), R.id.listStopTimessAll);
        // Each favorite is a string set keyed by the stop's title.
        SharedPreferences favorites = RuntimeEnvironment.getApplication().getSharedPreferences("renoPrefile", 0);

        times.findViewById(R.id.add_to_favorites).performClick();
        assertEquals(Set.of("stopId=1523", "routeTag=15"), favorites.getStringSet("Wells Av / 13th St", null));

        times.findViewById(R.id.remove_from_favorites).performClick();
        assertFalse(favorites.contains("Wells Av / 13th St"));
    }

    @Test
    public void withoutNetworkStopTimesHidesTheListAndSaysSo() throws Exception {
        // The intent is made while the network is still up, since reaching it needs the directions
        // and stops to load.
        Intent stop = tapStop(0, 0);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // List id 0 makes open return without waiting for an adapter.
        StopTimesActivity times = open(StopTimesActivity.class, stop, 0);

        assertEquals(View.GONE, times.findViewById(R.id.listStopTimessAll).getVisibility());
        assertTrue(((TextView) times.findViewById(R.id.tvListRoutesTitle)).getText().toString()
                .startsWith("No connection to internet detected"));
    }
}
