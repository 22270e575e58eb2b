/*
 * Shows one transit route on a Google map from the NextBus public XML feed. The route number comes
 * from the launching intent's extras. Three AsyncTask subclasses fetch and parse the feed on a
 * background thread into the shared stopMarkers and vehicleMarkers lists, then place markers on
 * the UI thread in onPostExecute. The stop list must finish loading before the options menu can
 * offer direction filters, because onPrepareOptionsMenu builds those items from the directions the
 * stop parser recorded. Tapping a stop marker starts a prediction fetch whose text replaces that
 * marker's snippet and reopens its info window.
 */
package com.landetia.bus.rtctracker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds the map, both marker lists and the load flags that the tasks, the marker listener and the
 * menu handlers read; every map call here runs on the UI thread.
 */
public class RouteMapActivity extends Activity {
    private GoogleMap map;
    /**
     * Filled by StopListPullParser; the indices in this list are what selectedMarker and the
     * prediction task refer to.
     */
    ArrayList<BusStopMarker> stopMarkers;
    /**
     * Vehicles reuse BusStopMarker: the stop tag holds the feed's predictable flag and the stop
     * direction holds the heading in degrees.
     */
    ArrayList<BusStopMarker> vehicleMarkers;
    String routeNum;
    int selectedMarker;
    int selectedStopId;
    /**
     * Set once vehicle markers are placed; the update menu item does nothing while it is false, so
     * a menu tap never starts a second load while one is running.
     */
    boolean vehiclesLoaded;
    /**
     * Lets onPrepareOptionsMenu keep the disabled Loading... placeholder until stop directions are
     * known.
     */
    boolean stopsLoaded;
    AdLayout mAdLayout;
    final String TTC_BASEURL = "http://m.ttc.ca/Routes/";
    final String TTC_ENDURL = "/m-index.jsp";
    /**
     * Nine entries with North repeated: the heading index is round(deg / 45), which runs from 0 to
     * 8, so headings from 337.5 degrees up round to 8 and still read North.
     */
    final String [] CARDINALDIRECTIONS = {"North","Northeast","East","Southeast","South","Southwest","West","Northwest","North"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routemap);
        Intent passedIntent = getIntent();
        Bundle passedExtras = passedIntent.getExtras();
        // The route tag goes into every feed request, the title and the route page link.
        routeNum = passedExtras.getString("routeNum");
        setTitle (getTitle() + " - Route #" + routeNum);

        // Getting a reference to the map
        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.gmMap)).getMap();
        map.setTrafficEnabled(true);
        map.setBuildingsEnabled(true);
        selectedStopId = 0;
        selectedMarker = 0;
        vehiclesLoaded = false;
        stopsLoaded = false;
        // Only stop markers can match in the loop, so tapping a vehicle marker starts no fetch.
        // Returning false keeps the map's default tap handling, which shows the info window with
        // the Loading snippet while the fetch runs.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                //get actual marker
                for (int i = 0; i < stopMarkers.size();i++)
                {
                    if (marker.equals(stopMarkers.get(i).getMarker())) {
                        selectedMarker = i;
                        selectedStopId = stopMarkers.get(i).getStopId();
                        stopMarkers.get(i).getMarker().setSnippet("Loading predictions...");
                        // The task takes selectedMarker and selectedStopId when it is made, so
                        // both must be set before it.
                        new UpdateStopPrediction().execute("");
                        // Ends the loop after the first match.
                        i = stopMarkers.size();
                    }
                }

                return false;
            }

        });

        map.setInfoWindowAdapter(new PredictionInfoWindow(getLayoutInflater()));

        stopMarkers = new ArrayList<>();
        vehicleMarkers = new ArrayList<>();

        //execute async task to gather and plot bus stops
        new InitializeBusStops().execute("");
        new UpdateVehicleLocation().execute("");

        AddAdView();

    }

    /**
     * Parses the route's stops in the background, then plots them as red markers and fits the
     * camera to all of them.
     */
    private class InitializeBusStops extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            try {
                // Any exception is printed and swallowed, so onPostExecute still runs and plots
                // whatever stops were parsed before the failure.
                StopListPullParser(routeNum);
            }
            catch (Exception e){e.printStackTrace();}
            return "";
        }

        protected void onPostExecute(String result) {
            LatLng tmpPosition;
            String tmpTitle;
            Marker tmpMarker;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i = 0; i < stopMarkers.size(); i++)
            {
                tmpPosition = stopMarkers.get(i).getStopLocation();
                tmpTitle = stopMarkers.get(i).getStopTitle();
                tmpMarker = map.addMarker(new MarkerOptions()
                        .position(tmpPosition).alpha(0.8f)
                        .title(tmpTitle)
                        .icon(BitmapDescriptorFactory
                                .defaultMarker(BitmapDescriptorFactory.HUE_RED)));

                // Keeps the map marker with its stop so the click listener and menu filters can
                // find it by index.
                stopMarkers.get(i).setMarker(tmpMarker);
                builder.include(tmpMarker.getPosition());
            }
            // Requests a menu refresh; the direction items are built when onPrepareOptionsMenu
            // next runs with stopsLoaded set.
            invalidateOptionsMenu();
            // Bounds can only be built when at least one stop was included
            if (!stopMarkers.isEmpty()) {
                // 10 is the padding in pixels around the stops' bounds.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 10);
                map.moveCamera(cu);
            }
            stopsLoaded = true;
        }
    }

    /**
     * Fetches current vehicle positions in the background and plots each with the bus icon and a
     * snippet built from its heading and predictable flag.
     */
    private class UpdateVehicleLocation extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            try {
                VehicleLocPullParser(routeNum);
            }
            catch (Exception e){e.printStackTrace();}
            return "";
        }

        protected void onPostExecute(String result) {
            LatLng tmpPosition;
            String tmpTitle;
            String tmpSnippet;
            Marker tmpMarker;
            double tmpDeg;
            String tmpDir;
            for (int i = 0; i < vehicleMarkers.size(); i++)
            {
                tmpPosition = vehicleMarkers.get(i).getStopLocation();
                tmpTitle = vehicleMarkers.get(i).getStopTitle();
                tmpDeg = Double.parseDouble(vehicleMarkers.get(i).getStopDirection());
                tmpDir = "unavailable";
                if (tmpDeg >= 0) {
                    // Example: 100 degrees gives 100 / 45 = 2.22, rounded to 2, East; 350 degrees
                    // gives 7.78, rounded to 8, North. A negative heading fails the check above
                    // and shows unavailable.
                    tmpDir = CARDINALDIRECTIONS[(int) Math.round(tmpDeg % 360.0 / 45.0)];
                }
                tmpSnippet = "Current direction: " + tmpDir;
                // Any value other than the exact text true, including a missing flag, adds the
                // note.
                if (!vehicleMarkers.get(i).getStopTag().equals("true"))
                    tmpSnippet += " - vehicle currently unpredictable";
                tmpMarker = map.addMarker(new MarkerOptions()
                        .position(tmpPosition)
                        .title(tmpTitle).snippet(tmpSnippet)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.nextbus36)));

                vehicleMarkers.get(i).setMarker(tmpMarker);
            }
            vehiclesLoaded = true;
        }
    }

    /**
     * Fetches arrival predictions for one tapped stop and writes them into that stop's marker
     * snippet.
     */
    private class UpdateStopPrediction extends AsyncTask<String, Void, String> {
        // The tapped stop, kept so that a later tap doesn't change where this result goes
        final int marker = selectedMarker, stopId = selectedStopId;

        protected String doInBackground(String... urls) {
            String predictions = "";
            try {
                // Any exception leaves predictions empty, so the snippet becomes an empty string.
                predictions = StopPredictionPullParser(routeNum, stopId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return predictions;
        }

        protected void onPostExecute(String result) {
            // The result goes to the marker that was tapped.
            stopMarkers.get(marker).getMarker().setSnippet(result);
            stopMarkers.get(marker).getMarker().showInfoWindow();
        }
    }


    private void AddAdView(){
        // Register the app key with the ad service.
        AdRegistration.setAppKey(TransitApplication.getAmazonAdunitId());

        // Create the adView
         mAdLayout = new AdLayout(this);

        // Add the ad layout to the mainLayout.
        LinearLayout mainlayout = findViewById(R.id.mainLayout);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        mainlayout.addView(mAdLayout, lp);

        // Prepare the ad request
        AdTargetingOptions adOptions = new AdTargetingOptions();
        mAdLayout.loadAd(adOptions);
    }
    @Override
    public void onDestroy(){
        // mAdLayout is only set by AddAdView during onCreate.
        if (mAdLayout != null)
            mAdLayout.destroy();
        super.onDestroy();
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        // Placeholder until the stops load; onPrepareOptionsMenu replaces it.
        menu.add("Loading...");
        return true;
    }



    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!stopsLoaded)
        {
            menu.clear();
            menu.add("Loading...");
            menu.getItem(0).setEnabled(false);
            return true;
        }
        else if ((menu.size() == 0) || (menu.getItem(0).getTitle().equals("Loading..."))) {
            menu.clear();
            // Distinct direction names in first-seen order; each stop gets its direction's index
            // as its dir id, and that index becomes the menu item's id. Example: stops in
            // Eastbound, Westbound, Eastbound order get ids 0, 1, 0 and the menu gets two items
            // with ids 0 and 1.
            ArrayList<String> tmpDirs = new ArrayList<>();
            for (int i = 0; i < stopMarkers.size();i++)
            {
                String tmpStopDir = stopMarkers.get(i).getStopDirection();
                // Stops not listed under any direction keep an empty direction and get no dir id
                // here.
                if (!tmpStopDir.isEmpty()) {
                    if (!tmpDirs.contains(tmpStopDir))
                        tmpDirs.add(tmpStopDir);
                    stopMarkers.get(i).setStopDirId(tmpDirs.indexOf(tmpStopDir));
                }
            }

            for (int i = 0; i < tmpDirs.size(); i++)
                menu.add(0, i, 0, "Show direction: " + tmpDirs.get(i));

            // The group id tells onOptionsItemSelected which action to take; only in group 0 does
            // the item id carry meaning, as the direction index.
            menu.add(1,0,0,"Show all stops");
            menu.add(2,0,0,"Update bus locations");
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getGroupId())
        {
            case 0:
                for (int i = 0; i < stopMarkers.size(); i++)
                {
                    // Hides stops of other directions; a stop with a negative dir id stays visible
                    // under every filter.
                    if ((stopMarkers.get(i).getStopDirId() != item.getItemId()) && (stopMarkers.get(i).getStopDirId() >= 0))
                        stopMarkers.get(i).getMarker().setVisible(false);
                    else
                        stopMarkers.get(i).getMarker().setVisible(true);
                }
                break;
            case 1:
                for (int i = 0; i < stopMarkers.size(); i++)
                    stopMarkers.get(i).getMarker().setVisible(true);
                break;
            case 2:
                if (vehiclesLoaded)
                {
                    for (int i = 0; i < vehicleMarkers.size(); i++) {
                        vehicleMarkers.get(i).getMarker().remove();
                    }
                    // Cleared before reloading because VehicleLocPullParser appends to the list.
                    vehicleMarkers.clear();
                    vehiclesLoaded = false;
                    new UpdateVehicleLocation().execute("");
                }
                break;
            case 3:
                // Opens the route's page in the browser, built as base URL, route number and end
                // URL.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TTC_BASEURL + routeNum + TTC_ENDURL));
                startActivity(browserIntent);
                break;
        }
        // Every item is reported as handled, including ones no case matches.
        return true;
    }

    /**
     * Sends a GET that follows redirects and returns the body stream only for HTTP 200; any other
     * status returns null. A non-HTTP URL or any failure while connecting becomes an IOException.
     */
    private InputStream OpenHttpConnection(String urlString) throws IOException
    {
        InputStream in = null;
        int response;
        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        if (!(conn instanceof HttpURLConnection))
            throw new IOException("Connection is not HTTP");
        try{
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            response = httpConn.getResponseCode();
            if(response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            }
        }
        catch (Exception ex)
        {
            Log.d("Networking", ex.getLocalizedMessage());
            throw new IOException("Error connecting to URL: " + urlString);
        }
        return in;
    }

    /**
     * Builds one line per prediction from the predictions feed for this stop and route.
     * IOException is logged here, while XmlPullParserException reaches the caller.
     */
    private String StopPredictionPullParser(String stopRte, int stopId) throws XmlPullParserException,IOException
    {
        String strPredictions = "";
        // try-with-resources closes the response stream on every exit path.
        try (InputStream in = OpenHttpConnection("http://webservices.nextbus.com/service/publicXMLFeed?command=predictions&a=" + TransitApplication.getAgency() + "&stopId=" + stopId + "&routeTag=" + stopRte)) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(in, null);
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("predictions")) {
                    Log.d("TestAsync","Found a <predictions> tag");
                    // This attribute marks a predictions element that has no predictions, so it
                    // contributes nothing.
                    if (xpp.getAttributeValue(null,"dirTitleBecauseNoPredictions") != null)
                    {
                        Log.d("TestAsync", "Encountered dirTitleBecauseNoPredictions");
                    }
                    else {
                        Log.d("TestAsync", "Passed dirTitleBecauseNoPredictions check");
                        // Assumes a predictions element holds a direction element for each
                        // direction that serves the stop, each with a prediction as its first child.
                        xpp.nextTag();//dir
                        // An empty prediction element comes back as START_TAG then END_TAG, so
                        // after one prediction nextTag may land on its end tag, which the check
                        // below skips. The inner loop stops on the direction's end tag, whose name
                        // is not prediction.
                        do {
                        xpp.nextTag();//first prediction
                        while (xpp.getName().equals("prediction")) {
                            Log.d("TestingAsync", "Inside a prediction");
                            // epochTime is passed to Date, so it is read as milliseconds since the
                            // epoch.
                            long tmpEpoch = Long.parseLong(xpp.getAttributeValue(null, "epochTime"));
                            String minutes = xpp.getAttributeValue(null, "minutes");
                            String tmpBranch = xpp.getAttributeValue(null, "branch");
                            if (tmpBranch == null)
                                tmpBranch = "";
                            else tmpBranch = " - Branch " + tmpBranch;
                            // Formatted as a 12-hour time in the device's default time zone and
                            // locale.
                            String normalDate = new SimpleDateFormat("hh:mm a").format(new Date(tmpEpoch));

                            // Example: branch 7A and minutes 5 give a line like [03:15 PM - Branch
                            // 7A - 5 minutes].
                            strPredictions += "[" + normalDate + tmpBranch + " - " + minutes + " minutes]\n";

                            if (xpp.nextTag() == XmlPullParser.END_TAG)
                                xpp.nextTag();//in between predictions, we have a </prediction> tag so we should skip with an extra nextTag()
                        }
                        } while (xpp.nextTag() == XmlPullParser.START_TAG && xpp.getName().equals("direction"));
                    }
                }
                // next() resumes from wherever the inner loops left the parser.
                eventType = xpp.next();
            }
        }
        catch (IOException ex)
        {
            Log.d("RouteMapActivity",ex.getLocalizedMessage());
        }
        // An empty result, from no predictions or a logged IOException, becomes a fixed message.
        if (strPredictions.isEmpty())
            strPredictions = "Predictions not available!";
        return strPredictions;
    }

    /**
     * Appends one BusStopMarker per vehicle element to vehicleMarkers, with stop id 0, the
     * predictable flag as tag, the heading as direction, and a title built from the vehicle id.
     */
    private void VehicleLocPullParser(String vehicleStopRte) throws XmlPullParserException,IOException
    {
        // t=0 is sent as the feed's time parameter; the route tag selects the vehicles.
        try (InputStream in = OpenHttpConnection("http://webservices.nextbus.com/service/publicXMLFeed?command=vehicleLocations&a=" + TransitApplication.getAgency() + "&t=0&r=" + vehicleStopRte)) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(in, null);
            int eventType = xpp.getEventType();

            double tmpLat,tmpLong;
            String tmpDir, tmpId, tmpTag;
            LatLng tmpLoc;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("vehicle")) {
                    tmpLat = Double.parseDouble(xpp.getAttributeValue(null,"lat"));
                    tmpLong = Double.parseDouble(xpp.getAttributeValue(null, "lon"));
                    tmpDir = xpp.getAttributeValue(null,"heading");
                    tmpId = xpp.getAttributeValue(null,"id");
                    tmpTag = xpp.getAttributeValue(null,"predictable");
                    tmpLoc = new LatLng(tmpLat,tmpLong);
                    Log.d("TestingAsync", "<vehicle> attributes gathered");
                    vehicleMarkers.add(new BusStopMarker(0, tmpTag, "Vehicle ID#" + tmpId, tmpLoc, tmpDir));
                }
                eventType = xpp.next();
            }
        }
        catch (IOException ex)
        {
            Log.d("RouteMapActivity", ex.getLocalizedMessage());
        }
    }

    /**
     * Reads the terse routeConfig feed in two passes over one stream: first the stop elements
     * carrying a stopId, which are added to stopMarkers, then the direction elements, whose stop
     * children are matched to those stops by tag to set each one's direction name.
     */
    private void StopListPullParser(String stopRte) throws XmlPullParserException,IOException
    {
        try (InputStream in = OpenHttpConnection("http://webservices.nextbus.com/service/publicXMLFeed?command=routeConfig&a=" + TransitApplication.getAgency() + "&r=" + stopRte + "&terse")) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(in, null);
            int eventType = xpp.getEventType();

            String tmpTag, tmpTitle, tmpDir;
            double tmpLat, tmpLon;
            int tmpStopId;
            LatLng tmpPosition;

            // Advances to the first stop start tag, skipping the route element and its attributes. A
            // document without stops, such as an error answer, ends the search at its end.
            while(eventType != XmlPullParser.END_DOCUMENT)
            {
                eventType = xpp.next();
                if ((eventType == XmlPullParser.START_TAG) && (xpp.getName().equals("stop")))
                    break;
            }

            while ((eventType == XmlPullParser.START_TAG) && xpp.getName().equals("stop")) {
                    // Stop elements without a stopId are skipped and never reach stopMarkers.
                    if (xpp.getAttributeValue(null, "stopId") != null) {
                        tmpTag = xpp.getAttributeValue(null, "tag");
                        tmpTitle = xpp.getAttributeValue(null, "title");
                        tmpLat = Double.parseDouble(xpp.getAttributeValue(null, "lat"));
                        tmpLon = Double.parseDouble(xpp.getAttributeValue(null, "lon"));
                        tmpStopId = Integer.parseInt(xpp.getAttributeValue(null,"stopId"));
                        tmpPosition = new LatLng(tmpLat, tmpLon);
                        stopMarkers.add(new BusStopMarker(tmpStopId,tmpTag, tmpTitle, tmpPosition,""));
                    }
                    // Each stop is empty, so the first nextTag gives its end tag and the second
                    // moves to the next start tag, ending the loop when that tag is not a stop.
                    eventType = xpp.nextTag();
                    if (eventType == XmlPullParser.END_TAG)
                        eventType = xpp.nextTag();
            }

            while ((eventType == XmlPullParser.START_TAG) && (xpp.getName().equals("direction")))
            {
                tmpDir = xpp.getAttributeValue(null,"name");
                // Each direction's children are stop references that carry only a tag.
                eventType = xpp.nextTag();//first stop
                while (xpp.getName().equals("stop")) {
                    tmpTag = xpp.getAttributeValue(null,"tag");
                    for (int i = 0; i < stopMarkers.size(); i++)
                    {
                        // Only the first stop with a matching tag is updated; a stop listed under
                        // two directions keeps the name of the one parsed last.
                        if (stopMarkers.get(i).getStopTag().equals(tmpTag)) {
                            stopMarkers.get(i).setStopDirection(tmpDir);
                            i = stopMarkers.size();
                        }
                    }

                    if (xpp.nextTag() == XmlPullParser.END_TAG)
                        xpp.nextTag();//in between stops, we have a </stop> tag so we should skip with an extra nextTag()
                }
                // Moves past the direction's end tag to the next direction, or to any other tag,
                // which ends this loop.
                eventType = xpp.nextTag();
            }

            // Drains the rest of the document before the stream is closed.
            while (eventType !=XmlPullParser.END_DOCUMENT)
                eventType = xpp.next();
        }
        catch (IOException ex)
        {
            Log.d("RouteMapActivity",ex.getLocalizedMessage());
        }
    }
}
