package com.landetia.bus.rtctracker;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Holds the agency settings and default-preference helpers used by the activities.
 */
public class TransitApplication extends Application {

	// Preference key for the area
	public static final String AREA = "area";
	
	private static TransitApplication app = null;
	
	private SharedPreferences mSettings;

    // The routes that RoutesActivity lists, and the stops of the direction that StopsActivity lists
    public ArrayList<String> routeList = new ArrayList<String>();
    public ArrayList<BusStopMarker> stopMarkers = new ArrayList<BusStopMarker>();
    private final PreferenceListener mPreferenceListener = new PreferenceListener();
    
    public TransitApplication(){}
    
    /**
     * app is set when the system starts the application (see onCreate); before that, a plain
     * instance with no context is made here.
     */
    public static TransitApplication getApplication() {
    	if(app == null){
    	app = new TransitApplication();
    	}
    	return app;
    }
    
    /**
     * The running application's context.
     */
    public static Context getContext(){
    	return app.getApplicationContext();
    }
    
    @Override
    public void onCreate(){
    	super.onCreate();
    	app = this;
    	mSettings = PreferenceManager.getDefaultSharedPreferences(this);
    	mSettings.registerOnSharedPreferenceChangeListener(mPreferenceListener);
    }
    
    @Override
    public void onTerminate(){
    	super.onTerminate();
    	mSettings.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
    }
    
    public static void putPref(String ref, String value, Context context){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString(ref, value);
    	// commit writes synchronously and returns only after the write.
    	editor.commit();
    }
    
    public static String getPref(String ref, Context context){
    	SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
    	// Returns null when ref has never been stored.
    	return preferences.getString(ref, null);
    	
    }
    private class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        public PreferenceListener() {}

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        }
    }
	// ============= Membership based on Premium & Ad Display flags =====================================//
	private boolean isPurchased;
	private String adUnitId;

    public void setAdunitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}
	
	public String getAdunitId() {
		return adUnitId;
	}
	
	
	public boolean isPurchased() {

		return isPurchased;
	}
	
	public void setPurchased(boolean isPurchased) {
		this.isPurchased = isPurchased;
	}

	// ============= ENDS: Membership based on Premium & Ad Display flags =====================================//
	
    
	// ============= Universal Values Across Venues of Application =====================================//

	
    // Ad Unit Id Loading
    public static String getAmazonAdunitId(){
    	return "YOUR_AMAZON_AD_UNIT_ID";
    }
    
    public static String getAgency(){
    		return "reno";
    }
    
    public static String getPreferenceFileName() {
    	// For agency "reno" this gives "renoPrefile". Changing the agency changes the file, so
    	// favorites saved under the old name are no longer read.
    	return getAgency() + "Prefile";
    }
}
