/*
 * Shows the transit agency's routes in a searchable list. onCreate checks for a network connection
 * and either starts GetRoutesTask or hides the list and shows a message. On a background thread,
 * the task fetches the route-list XML through OpenHttpConnection and parses it in
 * RouteListPullParser, storing the result in the shared TransitApplication.routeList. Back on the
 * UI thread, onPostExecute builds the adapter, hooks the search box to the adapter's filter, and
 * opens DirectionsActivity with the tapped route's tag. An ad banner is added on every create and
 * released in onDestroy.
 */
package com.landetia.bus.rtctracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.DefaultAdListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;


public class RoutesActivity extends Activity {


    /**
     * Assigned only in onPostExecute, so it stays null until a route download has finished.
     */
    EditText routeFilter;

    /**
     * Created in onPostExecute and shared with the text watcher, which filters it on each
     * keystroke.
     */
    ArrayAdapter<String> adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routes);

        // Get a reference to the Routes List View
        ListView lvRoutesAll = findViewById(R.id.listRoutesAll);
        lvRoutesAll.setScrollbarFadingEnabled(false);
        lvRoutesAll.setTextFilterEnabled(true);


        // First check for Network Connectivity
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when no network is active, so it is checked before
        // isConnected.
        if (networkInfo != null && networkInfo.isConnected()) {
            // Pulling the routes of the agency
            new GetRoutesTask().execute("");
        }
        else {
            // In the offline branch the task never runs, so adapter, routeFilter and the click
            // handler are never set up for this screen.
            TextView tvTitle = findViewById(R.id.tvListRoutesTitle);
            lvRoutesAll.setVisibility(View.GONE);
            tvTitle.setText("No connection to internet detected, please restart the application with " +
                    "network connectivity");
        }
        
        // Runs whether or not a connection was found.
        AddAdView();


    }


 // ############## START OF Ads #####################//

    
    AdLayout mAdLayout;
    private static final String APP_KEY = "YOUR_APP_KEY";

	
	/**
	 * Registers the app key, builds the ad view, adds it to mainLayout filling both dimensions,
	 * then requests an ad. The listener is attached before loadAd so the outcome of this load
	 * reaches SampleAdListener.
	 */
	private void AddAdView() {
	    AdRegistration.enableLogging(true);
	    AdRegistration.setAppKey(TransitApplication.getAmazonAdunitId());
	    
	    // Build an AdLayout to display the ad
        mAdLayout = new AdLayout(this);
        mAdLayout.setListener(new SampleAdListener());
	    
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
        // Guards the case where the activity is destroyed before AddAdView has assigned the
        // layout.
        if (mAdLayout != null)
        {
            mAdLayout.destroy();
        }    
        super.onDestroy();
    }
    

    /**
     * Only logs the ad lifecycle events; it does not change the layout when a load fails.
     */
    class SampleAdListener extends DefaultAdListener
    {
        @Override
        public void onAdLoaded(final Ad ad, final AdProperties adProperties)
        {
            Log.i(LOG_TAG, adProperties.getAdType().toString() + " ad loaded successfully.");
        }

        @Override
        public void onAdFailedToLoad(final Ad ad, final AdError error)
        {
            Log.w(LOG_TAG, "Ad failed to load. Code: " + error.getCode() + ", Message: " + error.getMessage());
        }

        @Override
        public void onAdExpanded(final Ad ad)
        {
            Log.i(LOG_TAG, "Ad expanded.");
        }

        @Override
        public void onAdCollapsed(final Ad ad)
        {
            Log.i(LOG_TAG, "Ad collapsed.");
        }
    }
	
    
    /**
     * Static, so the listener above can use it even though it is declared later in the class.
     */
    private static final String LOG_TAG = "SimpleAdSample";
    

 // ############## END OF Ads #####################//
	
	
	private InputStream OpenHttpConnection(String urlString) 
		    throws IOException
		    {
		        // Stays null unless the server answers HTTP 200, so a status such as 404 returns
		        // null rather than throwing.
		        InputStream in = null;
		        int response = -1;
		               
		        URL url = new URL(urlString); 
		        URLConnection conn = url.openConnection();
		                 
		        // A URL whose connection is not HTTP is rejected here, before the try, with its
		        // own message.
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
		            // Any failure while connecting or reading the status is logged, then rethrown
		            // as an IOException naming the URL.
		            Log.d("Networking", ex.getLocalizedMessage());
		            throw new IOException("Error connecting to URL: " + urlString);            
		        }
		        return in;         
		    }
	
	
 /**
  * Collects one display string per route element in document order. An IOException is caught
  * below, so the caller gets whatever was gathered so far, possibly an empty list;
  * XmlPullParserException is not caught and reaches the caller.
  */
 private ArrayList<String> RouteListPullParser() throws XmlPullParserException,IOException
 {
 	ArrayList<String> routeListStr = new ArrayList<String>();
   InputStream in = null;
    try{
     	String routeListUrl = "http://webservices.nextbus.com/service/publicXMLFeed?command=routeList&a="+ TransitApplication.getAgency();
     	
     	in= OpenHttpConnection(routeListUrl);
     XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
     XmlPullParser xpp = factory.newPullParser();
     // A null encoding lets the parser detect it from the stream.
     xpp.setInput( in, null);
     
     int evtType = xpp.getEventType();
  					 
 	// Walks every parser event; only start tags named route add an entry, and nested or other tags
 	// are ignored.
 	while (evtType != XmlPullParser.END_DOCUMENT) { 
		if(evtType==XmlPullParser.START_TAG) {
 			String tag=xpp.getName();
 			if (tag.equals("route"))
 			{
 	            // Missing attributes come back null and would be appended as the text "null".
 	            String routeTag = xpp.getAttributeValue(null, "tag");
 	            String routeTitle = xpp.getAttributeValue(null, "title");
 	           
 	           // Each entry reads "tag( title )"
 	           StringBuilder sbTmp = new StringBuilder();
 		       sbTmp.append(routeTag); sbTmp.append("( "); sbTmp.append(routeTitle); sbTmp.append(" )");
 		       routeListStr.add(sbTmp.toString());
 			}
 		}
     
 		evtType=xpp.next();
 	}   	
 	// Reached only when parsing completes; the stream is not closed on the exception path.
 	in.close();
    }
    catch (IOException e) {
	Log.d("ListRoutesActivity", e.getLocalizedMessage());
 }
    return routeListStr;
 }
	
	
	//------------ Async Tasks ---------------------//


	
    private class GetRoutesTask extends AsyncTask<String, Void, String> {
    	
       
        @Override
        protected String doInBackground(String... strings) {
        	try {
        		// Replaces the shared list only if parsing returns. On an exception the assignment
        		// is skipped and the previous contents remain.
        		TransitApplication.getApplication().routeList = RouteListPullParser();
			} catch (Exception e) {
				e.printStackTrace();
			}
            
            return "";
    }
        
        @Override
        protected void onPostExecute(String result) {
        		// Runs on the UI thread after doInBackground. The adapter wraps the same list
        		// object stored in the application.
        		adapter = new ArrayAdapter<String>(RoutesActivity.this, android.R.layout.simple_list_item_1, TransitApplication.getApplication().routeList);
        		ListView lvRoutesAll = findViewById(R.id.listRoutesAll);
        		lvRoutesAll.setAdapter(adapter);
        		
        		
        		// Enable the user to search for any RTC route
                routeFilter = findViewById(R.id.routeFilter);
        		// The watcher feeds each edit straight into the adapter's filter, so the list
        		// narrows as the user types.
        		routeFilter.addTextChangedListener(new TextWatcher(){
        			@Override
        			public void afterTextChanged(Editable s) {
        			}
        			@Override
        			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        			}
        			@Override
        			public void onTextChanged(CharSequence s, int start, int before, int count) {
        				// Filtering runs asynchronously and then republishes the adapter's visible
        				// rows.
        				adapter.getFilter().filter(s.toString());
        			}
        		});

        		
        		
        		lvRoutesAll.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        			@Override
        			public void onItemClick(AdapterView<?> parent, View viewClicked,
        					int position, long rowId) {
        				// Each row is a TextView because the adapter uses simple_list_item_1.
        				TextView clickedView = (TextView) viewClicked;
        				String clickedRoute = clickedView.getText().toString();
        				// The tag is recovered from the row text, not from the position, so it
        				// also works on a filtered list. For example, "15( 15 - Evans )" gives
        				// "15". A row with no "(" would make indexOf return -1 and substring
        				// throw.
        				String tmpRouteNum = clickedRoute.substring(0, clickedRoute.indexOf("("));

        				Intent routestopsIntent = new Intent(RoutesActivity.this, DirectionsActivity.class);
        				routestopsIntent.putExtra("routeNum", tmpRouteNum);
        				startActivity(routestopsIntent);
        			}
        		}
        				);
        }
    }
    
}
