package com.landetia.bus.rtctracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/* 
 * Checking stop predictions i.e. stoptimes by pulling the following xml file
 * http://webservices.nextbus.com/service/publicXMLFeed?command=predictions&a=reno&stopId=1&routeTag=50
 */

public class StopTimesActivity extends Activity {

    private AdLayout mAdLayout;

    String routeNum;
    int stopId;
    String stopTitle;
    ArrayList<String> predictionList;

    Button add_to_favorites;
    Button remove_from_favorites;

    SharedPreferences preferences; // Holds the favorites (stop title is the key, & stopid, route tag are values stored)
    SharedPreferences.Editor editor; // This serves to edit the favorites list

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stoptimes);

        // This needs all three extras, as StopsActivity puts them. getInt returns 0 when "stop" is
        // missing or was not put as an int.
        routeNum = getIntent().getExtras().getString("routeNum");
        stopId = getIntent().getExtras().getInt("stop");
        stopTitle = getIntent().getExtras().getString("stopTitle");

        // Setting the title of the page
        setTitle(stopTitle);

        // The list must exist before the task starts, because the parser appends to it from the
        // background thread.
        predictionList = new ArrayList<String>();

        // Get a reference to the Stop Times List View
        ListView lvStopTimesAll = findViewById(R.id.listStopTimessAll);
        lvStopTimesAll.setScrollbarFadingEnabled(false);
        
		// Checking for Network Connectivity
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // The fetch starts only with a connected network. Otherwise the list is hidden and the
        // title shows the message.
        if (networkInfo != null && networkInfo.isConnected()) {
            new GetPredictionsTask().execute("");
        }
        else {
            TextView tvTitle = findViewById(R.id.tvListRoutesTitle);
            lvStopTimesAll.setVisibility(View.GONE);
            tvTitle.setText("No connection to internet detected, please restart the application with " +
                    "network connectivity");
        }



        // Initialize variables related to the favorites preferences
        preferences = getSharedPreferences(TransitApplication.getPreferenceFileName(), Context.MODE_PRIVATE);
        // One editor is kept for the activity's lifetime and shared by add and remove.
        editor = preferences.edit();

        add_to_favorites = findViewById(R.id.add_to_favorites);
        add_to_favorites.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddToFavorites();
            }
        });

        remove_from_favorites = findViewById(R.id.remove_from_favorites);
        remove_from_favorites.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoveFromFavorites();
            }
        });

        // Add the Ad to the StopTimeActivity main screen
        AddAdView();


    }



    // ############## START OF Ads #####################//

	private void AddAdView() {
	 
		AdRegistration.setAppKey(TransitApplication.getAmazonAdunitId());
	    
	    // Build an AdLayout to display the ad
        mAdLayout = new AdLayout(this);
	    
	    LinearLayout layout = findViewById(R.id.mainLayout);
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	    		LinearLayout.LayoutParams.MATCH_PARENT,
	    		LinearLayout.LayoutParams.MATCH_PARENT);
	    layout.addView(mAdLayout, lp);
	    
        AdTargetingOptions adOptions = new AdTargetingOptions();
        
      
        mAdLayout.loadAd(adOptions);
	}
	


    
    @Override
    public void onDestroy()
    {
        if (mAdLayout != null)
        {
            mAdLayout.destroy();
        }
        super.onDestroy();
    }


 // ############## END OF Ads #####################//

	
	private InputStream OpenHttpConnection(String urlString)
		    throws IOException
		    {
		        // Returns null, not a stream, for any response other than 200. Any failure while
		        // connecting is rethrown as an IOException naming the URL.
		        InputStream in = null;
		        int response = -1;

		        // Create a URL for url String
		        URL url = new URL(urlString); 
		        URLConnection conn = url.openConnection(); // Open a connection to that String URL
		                 
		        if (!(conn instanceof HttpURLConnection))                     
		            throw new IOException("Connection is not HTTP");
		        
		        try
		        {
		            HttpURLConnection httpConn = (HttpURLConnection) conn; 
		            httpConn.setInstanceFollowRedirects(true);      
		            httpConn.setRequestMethod("GET");
		            httpConn.connect(); 
		            response = httpConn.getResponseCode();                 
		            if (response == HttpURLConnection.HTTP_OK) {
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
	
	
	// Fills predictionList and returns the predictions as a single text
	private String StopPredictionPullParser(String rte, int sid) throws XmlPullParserException, IOException {
		// Each call appends to predictionList without clearing it. An IOException is logged and
		// the predictions parsed so far are kept. Parse and number errors go to the caller.
		String strPredictions = "";
		
		// The interior of the <predictions> tag will have the following pattern that
		// can be used for effective parsing
		
		/*
		<predictions agencyTitle="Reno/Sparks Area" routeTitle="15 - Evans" routeTag="15"
	     stopTitle="Wells Av / 13th St" stopTag="1523">
	<direction title="Downtown Reno">
			<prediction epochTime="1384632524325" seconds="1084" minutes="18" isDeparture="false" 
						dirTag="15_0_var2" vehicle="3231" block="15_2" tripTag="1319555"/>
			<prediction epochTime="1384633444325" seconds="2004" minutes="33" isDeparture="false" 
						dirTag="15_0_var2" vehicle="3230" block="15_5" tripTag="1319547"/>
			<prediction epochTime="1384634104325" seconds="2664" minutes="44" isDeparture="false" 
						dirTag="15_0_var2" vehicle="3234" block="15_1" tripTag="1319556"/>
							</direction>
	<direction title="Veterans Transportation Center">
			<prediction epochTime="1384632295507" seconds="855" minutes="14" isDeparture="false" 
				dirTag="15_0_var1" vehicle="3220" block="150" tripTag="1319570"/>
			<prediction epochTime="1384633135507" seconds="1695" minutes="28" isDeparture="false" 
				dirTag="15_0_var1" vehicle="3228" block="150" tripTag="1319570"/>
			<prediction epochTime="1384633975507" seconds="2535" minutes="42" isDeparture="false" 
				dirTag="15_0_var1" vehicle="3219" block="150" tripTag="1319570"/>
							</direction>
				</predictions>	
		 
		 */


        try {
     	
     	// For agency "reno", sid 1 and rte "50", this gives ...&a=reno&stopId=1&routeTag=50.
     	String predictionsUrl = "http://webservices.nextbus.com/service/publicXMLFeed?command=predictions&a="+ 
     						TransitApplication.getAgency() +"&stopId=" + sid +"&routeTag="+rte;
     	// Open http Connection to URL
     	InputStream in = OpenHttpConnection(predictionsUrl);
     	
     		
     XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
     XmlPullParser xpp = factory.newPullParser();
     
     xpp.setInput( in, null);
     
     int evtType = xpp.getEventType();
  					 
 	while (evtType != XmlPullParser.END_DOCUMENT) { 
		
		if(evtType==XmlPullParser.START_TAG) {
 			String tag=xpp.getName();
 			
 			if (tag.equals("predictions")) {
 				
 				Log.d("TestAsync", "Found a <predictions> tag");
 				
 				// A <predictions> element with this attribute is passed over without reading its
 				// children.
 				String dirTitleBecauseNoPredictionsCheck = xpp.getAttributeValue(null, "dirTitleBecauseNoPredictions");
 				if (dirTitleBecauseNoPredictionsCheck != null) {
 					Log.d("TestAsync", "Encountered dirTitleBecauseNoPredictions");
 					// The parser is advanced here because continue skips the next() at the bottom
 					// of the loop; without it the same tag would be seen again forever.
 					evtType = xpp.next();

 					continue;
 				} else { Log.d("TestAsync", "Passed dirTitleBecauseNoPredictions check"); }
 				
 				// Skip to the first <prediction> inside each <direction>; a stop served in two
 				// directions has one <direction> for each.
 				xpp.nextTag();
				do {
				xpp.nextTag();
				
 				// The loop ends at the first tag not named prediction, which is the closing
 				// </direction>.
 				while (xpp.getName().equals("prediction")){
 					Log.d("TestingAsync", "Inside a prediction");
					// A missing or non-numeric epochTime throws NumberFormatException. The catch
					// below does not handle it, so doInBackground does.
					long tmpEpoch = Long.parseLong(xpp.getAttributeValue(null, "epochTime"));
					String minutes = xpp.getAttributeValue(null, "minutes");
                    String tmpBranch = xpp.getAttributeValue(null, "branch");
                    if (tmpBranch == null) tmpBranch = ""; else tmpBranch = " - Direction: " + tmpBranch;

					// A 12-hour clock in the device's default time zone, so a prediction at 14:05
					// shows as "02:05 PM".
					String normalDate = new SimpleDateFormat("hh:mm a").format(new Date(tmpEpoch));

					// The text result has no space before "minutes" and wraps each entry in
					// brackets. The list entry below reads "02:05 PM - 18 minutes".
					strPredictions += "[" + normalDate + tmpBranch + " - "  + minutes + "minutes ]"+"\n";

                    predictionList.add(normalDate + tmpBranch + " - " + minutes + " minutes");
 							 					
					// A self-closing <prediction/> still reports its END_TAG. The second nextTag
					// moves on to the next <prediction> or to </direction>.
					if (xpp.nextTag() == XmlPullParser.END_TAG) {
						xpp.nextTag();
					}
 				}
				} while (xpp.nextTag() == XmlPullParser.START_TAG && xpp.getName().equals("direction"));
 			}

 		}

 		evtType=xpp.next();
 	}
 	in.close();
    }
    catch (IOException e) {
	Log.d("RouteMapActivity", e.getLocalizedMessage());
 }

    // The placeholder is used when no prediction was read, including after an early IOException.
    if (strPredictions.isEmpty())
        strPredictions = "Predictions not available!";
    return strPredictions;
}


    /**
     * Nothing happens if stopTitle is already a key, so an existing favorite keeps its old route
     * even when this stop is reached from another route.
     */
    private void AddToFavorites() {
        // Add to Favorites if the stoptimes is not already part of favorites list
        if (!preferences.contains(stopTitle)) { // key is the bus stop name, value is a string set
            Set<String> attributes = new HashSet<String>();
            // The set is unordered, so each value names what it holds.
            attributes.add("stopId=" + stopId);
            attributes.add("routeTag=" + routeNum);
            editor.putStringSet(stopTitle, attributes);
            // commit writes to disk synchronously on the UI thread.
            editor.commit();
        }
    }


    private void RemoveFromFavorites() {
        // Remove from Favorites if the stoptimes is already part of favorites list
        if (preferences.contains(stopTitle)) {
            editor.remove(stopTitle);
            editor.commit();
        }
    }





    //------------ Async Task for stop predictions ---------------------//

    /* Pulls the stop predictions in the background and shows them in the list */
    private class GetPredictionsTask extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... strings) {
            try {
                // The return value is dropped; onPostExecute shows predictionList instead.
                StopPredictionPullParser(routeNum, stopId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
                /* Get list of stop times */
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(StopTimesActivity.this, android.R.layout.simple_list_item_1, predictionList);
                ListView lvStopTimesAll = findViewById(R.id.listStopTimessAll);
                lvStopTimesAll.setAdapter(adapter);
        }
    }

}
