/*
 * Tests RoutesActivity against FeedServer's routeList answer. It covers the rows, the ad view
 * appended to the layout, the offline message, filtering by the search box, and a tap leading into
 * the route's directions.
 */
package com.landetia.bus.rtctracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RoutesActivityTest extends RiderTestBase {

    private static RoutesActivity openRoutes() throws InterruptedException {
        // Waits for the list's adapter, so the routes have loaded when it returns.
        return open(RoutesActivity.class, new Intent(RuntimeEnvironment.getApplication(), RoutesActivity.class), R.id.listRoutesAll);
    }

    @Test
    public void listsTheRoutesOfTheFeed() throws Exception {
        RoutesActivity routes = openRoutes();
        // Each row is the route tag followed by its title inside "( " and " )", in the feed's
        // order.
        assertEquals(List.of("15( 15 - Evans )", "2( 2 - Mill St )"), rows(routes, R.id.listRoutesAll));
    }

    @Test
    public void addsAnAdViewToTheScreen() throws Exception {
        LinearLayout mainLayout = openRoutes().findViewById(R.id.mainLayout);
        assertTrue(mainLayout.getChildAt(mainLayout.getChildCount() - 1) instanceof AdLayout);
    }

    @Test
    public void withoutNetworkHidesTheListAndSaysSo() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen shows its message instead of the list; list id 0 below
        // skips the adapter wait.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RoutesActivity routes = open(RoutesActivity.class, new Intent(RuntimeEnvironment.getApplication(), RoutesActivity.class), 0);

        assertEquals(View.GONE, routes.findViewById(R.id.listRoutesAll).getVisibility());
        assertEquals("No connection to internet detected, please restart the application with network connectivity",
                ((TextView) routes.findViewById(R.id.tvListRoutesTitle)).getText().toString());
    }

    @Test
    public void typingInTheSearchBoxFiltersTheRows() throws Exception {
        RoutesActivity routes = openRoutes();
        EditText search = routes.findViewById(R.id.routeFilter);
        ListView list = routes.findViewById(R.id.listRoutesAll);

        // Filtering takes effect only after the main looper runs, hence the wait. "Evans" matches
        // only route 15's row.
        search.setText("Evans");
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(List.of("15( 15 - Evans )"), rows(routes, R.id.listRoutesAll));

        // Clearing the text brings both routes back.
        search.setText("");
        waitUntil(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void tappingARouteListsItsDirections() throws Exception {
        RoutesActivity routes = openRoutes();
        // The tap must pass the route tag, not the row text, as routeNum.
        Intent next = tapRow(routes, R.id.listRoutesAll, 0);
        assertEquals("15", next.getStringExtra("routeNum"));

        DirectionsActivity directions = open(DirectionsActivity.class, next, R.id.listRoutesAll);
        // Rows show the directions' titles, not their names.
        assertEquals(List.of("Veterans Transportation Center", "Downtown Reno"), rows(directions, R.id.listRoutesAll));
    }
}
