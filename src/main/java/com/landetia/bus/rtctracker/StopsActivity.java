/*
 * Lists the stops held in TransitApplication.stopMarkers and opens StopTimesActivity for the
 * tapped stop. It passes along the route tag, the stop's display text and its stop id. The list is
 * read from the shared application object rather than fetched here, so an empty stopMarkers gives
 * an empty screen. An ad banner is added on create and destroyed with the activity.
 */
package com.landetia.bus.rtctracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;

public class StopsActivity extends Activity {

    AdLayout mAdLayout;

    String routeNum;
    String direction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stops);

        routeNum = getIntent().getExtras().getString("routeNum");
        direction = getIntent().getExtras().getString("direction");
        // Get a reference to the Stops List View
        ListView lvStopsAll = findViewById(R.id.listRoutesAll);
        lvStopsAll.setScrollbarFadingEnabled(false);

        // Each row shows the marker's toString text.
        ArrayAdapter<BusStopMarker> adapter = new ArrayAdapter<BusStopMarker>(this, android.R.layout.simple_list_item_1, TransitApplication.getApplication().stopMarkers);

        lvStopsAll.setAdapter(adapter);


        lvStopsAll.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked,
                                    int position, long rowId) {
                // The position indexes stopMarkers directly. This matches the row because the
                // adapter wraps that same list unfiltered.
                BusStopMarker stopMarker = TransitApplication.getApplication().stopMarkers.get(position);

                Intent routestopsIntent = new Intent(StopsActivity.this, StopTimesActivity.class);
				routestopsIntent.putExtra("routeNum", routeNum);
                // StopTimesActivity uses this text as its screen title and as the favorites key.
                routestopsIntent.putExtra("stopTitle", stopMarker.toString());
				// Sent under "stop", the key StopTimesActivity reads with getInt.
				routestopsIntent.putExtra("stop", stopMarker.getStopId());
				startActivity(routestopsIntent);
            }
            }
        );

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
        // mAdLayout is set only once AddAdView has run.
        if (mAdLayout != null)
        {
            mAdLayout.destroy();
        }    
        super.onDestroy();
    }
    
    


 // ############## END OF Ads #####################//

}
