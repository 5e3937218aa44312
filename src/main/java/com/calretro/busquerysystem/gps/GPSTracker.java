/*
 * Finds the device position from the GPS and network location providers and passes the next
 * delivered fix to an ICallbackService. Each constructor runs getLocation, which takes the
 * providers' last known fixes, keeps the newer one, and asks each enabled provider for a single
 * update with this object as listener. onLocationChanged stores the fix, removes the listener,
 * calls back and sets bReady; isReady lets callers poll until that happens or three seconds pass.
 * While setSimulatedLocation has enabled them, getLatitude and getLongitude return the simulated
 * coordinates instead.
 */
package com.calretro.busquerysystem.gps;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.calretro.busquerysystem.service.ICallbackService;

import java.util.Date;

public class GPSTracker extends Service implements LocationListener{
	 
    /**
     * System-service lookups, the settings dialog and the settings activity all go through this
     * context rather than the Service itself.
     */
    private final Context mContext;
    /**
     * May be null, in which case onLocationChanged only stores the fix and marks the tracker
     * ready.
     */
    private ICallbackService callbackService=null; //for callback
 
    // flag for GPS status
    boolean isGPSEnabled = false;
 
    // flag for network status
    boolean isNetworkEnabled = false;
 
    // flag for location availability
    boolean canGetLocation = false;
 
    Location location; // location
    double latitude; // latitude
    double longitude; // longitude
    int locationType =0; //0:GPS, 1:Network 
    
    boolean bSimulatedLocation=false;
    double simulatedLat;
    double simulatedLog;
    
 
    // The minimum distance to change Updates in meters
    private long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
 
    // The minimum time between updates in milliseconds
    private long MIN_TIME_BW_UPDATES = 0;
    
    

    // Declaring a Location Manager
    protected LocationManager locationManager;
 
    /**
     * Starts the lookup at once, so a last known fix, when one exists, is in place as soon as
     * construction returns.
     */
    public GPSTracker(Context context,ICallbackService callbackService) {
        this.mContext = context;
        this.callbackService=callbackService;
        getLocation();
    }
    public GPSTracker(Context context,ICallbackService callbackService,long MIN_TIME_BW_UPDATES,long MIN_DISTANCE_CHANGE_FOR_UPDATES) {
        this.mContext = context;
        this.callbackService=callbackService;
        this.MIN_TIME_BW_UPDATES=MIN_TIME_BW_UPDATES;
        this.MIN_DISTANCE_CHANGE_FOR_UPDATES = MIN_DISTANCE_CHANGE_FOR_UPDATES;
        getLocation();
    }
 
    /**
     * Returns the chosen fix, or the earlier value of location when neither provider has a last
     * known fix or a call throws; exceptions are printed, not rethrown.
     */
    public Location getLocation() {
    	try {
    		Location locationGPS=null;
    		Location locationNetwork=null;
    		
            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
 
            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
 
            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
 
            // With both providers off, no update is requested, yet the request time below is still
            // set, so isReady turns true only through its three-second timeout.
            if (!isGPSEnabled && !isNetworkEnabled) {
                // no provider is enabled
            } else {
                this.canGetLocation = true;
                // First get location from Network Provider
                if (isNetworkEnabled) {
                	
                	Criteria criteria = new Criteria();
                	criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                	// The coarse request here and the fine one below both report to this listener;
                	// the first delivery calls removeUpdates, which drops whatever request is
                	// still pending.
                	locationManager.requestSingleUpdate(criteria, this, null);
                	
                	
                	Log.d("Network", "Network");
                    if (locationManager != null) {
                    	locationNetwork= locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        
                    }
                }
                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled) {
                	
                	Criteria criteria = new Criteria();
                	criteria.setAccuracy(Criteria.ACCURACY_FINE);
                	locationManager.requestSingleUpdate(criteria, this, null);
                	
                	
                	Log.d("GPS Enabled", "GPS Enabled");
              		if (locationManager != null) {
              			
              			locationGPS = locationManager
                				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
              			
                	}
                }
                
                
                
                if(locationGPS!=null && locationNetwork==null){
                	location=locationGPS;
                	locationType=0; //0 is GPS
                }
                else if(locationGPS==null && locationNetwork!=null){
                	location=locationNetwork;
                	locationType=1; //1 is Network
                }
                
                // Both available: use the more recent one
                if(locationGPS!=null && locationNetwork!=null){
                	long GPSLocationTime=locationGPS.getTime();
                	long NetLocationTime=locationNetwork.getTime();
                	// Ties go to network: with GPS time 5000 and network time 5000 the difference
                	// is 0, not above 0, so the network fix wins; a GPS time of 5001 would pick
                	// GPS.
                	if(0<(GPSLocationTime-NetLocationTime) ){
                		location=locationGPS;
                		locationType=0; //0 is GPS
                	}else{
                		location=locationNetwork;
                		locationType=1; //1 is Network
                	}
                }
                        
                if( null != location ){
                    
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    
                }
            }
            
            // Starts the wait that isReady measures, and clears bReady so a fix from an earlier
            // request does not count for this one.
            requestUpdateStartTime=new Date();
            bReady=false;
            
        } catch (Exception e) {
            e.printStackTrace();
        }
 
        return location;
    }
    
    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     * */
    public void stopUsingGPS(){
        // Does nothing when getLocation never obtained a LocationManager.
        if(locationManager != null){
            locationManager.removeUpdates(GPSTracker.this);
        }       
    }
    
    /**
     * Function to get latitude
     * */
    public double getLatitude(){
    	
    	// Simulated coordinates win even over a real fix; without a fix, the stored value is
    	// returned, 0.0 if none was ever set.
    	if(bSimulatedLocation==true){
    		return simulatedLat;
    	}
    	
        // return latitude
    	if( null != location ){
    		latitude = location.getLatitude();
    	}
        return latitude;
    }
    
    /**
     * Function to get longitude
     * */
    public double getLongitude(){
    	
    	
    	if(bSimulatedLocation==true){
    		return simulatedLog;
    	}
    	
    	
        // return longitude
    	if( null != location ){
    		longitude = location.getLongitude();
    	}
        return longitude;
    }
    
    /**
     * Function to check GPS/wifi enabled
     * @return boolean
     * */
    public boolean canGetLocation() {
        // getLocation sets this true once any provider is enabled; nothing in this class sets it
        // back to false.
        return this.canGetLocation;
    }
    
    /**
     * Function to show settings alert dialog
     * On pressing Settings button will lauch Settings Options
     * */
    public void showSettingsAlert(){
        // The positive button opens the system location-source settings through mContext; the
        // negative one only dismisses the dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
      
        // Setting Dialog Title
        alertDialog.setTitle("GPS is settings");
 
        // Setting Dialog Message
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");
 
        // On pressing Settings button
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);
            }
        });
 
        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        }
        });
 
        // Showing Alert Message
        alertDialog.show();
    }
 
    
    
    @Override
    public void onLocationChanged(Location iLocation) {
    	try{
    		Log.i("onLocationChanged", "GPS OnLocationChange");
    		// A null fix leaves the earlier location in place, and the callback below still
    		// receives that earlier value, which may itself be null.
    		if (null != iLocation) {
				latitude = iLocation.getLatitude();
				longitude = iLocation.getLongitude();
				location = iLocation;
			}
			
			stopUsingGPS();
    	}catch(Exception e){
    		
    	}
    	// The callback and bReady sit outside the try, so they run even when storing the fix or
    	// removing updates throws.
    	if(this.callbackService!=null){
    		this.callbackService.onLocationChange(location);
    	}
    	this.bReady=true;
    }
 
    @Override
    public void onProviderDisabled(String provider) {
    }
 
    @Override
    public void onProviderEnabled(String provider) {
    }
 
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
 
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
    
    /**
     * 0 when the fix came from GPS or none has been chosen yet, 1 for network.
     */
    public int getLocationType() {
		return locationType;
	}
    
    /**
     * Passing false keeps the stored coordinates but sends the getters back to real fixes.
     */
    public void setSimulatedLocation(boolean bSimulatedLocation, double simulatedLat, double simulatedLog){
    	this.bSimulatedLocation=bSimulatedLocation;
    	this.simulatedLat=simulatedLat;
    	this.simulatedLog=simulatedLog;
    }
    
    /**
     * Declared after the constructors, but Java runs field initializers before any constructor
     * body, so these defaults are set before getLocation assigns the real values.
     */
    private Date requestUpdateStartTime=null;
    private boolean bReady=false;
    
    // Ready once an update arrived or 3 seconds after the request
    public boolean isReady(){
    	try{
    		// A null start time, left when getLocation threw before setting it, counts as ready,
    		// as does any exception. Example: request at 10000 ms, check at 12999 gives 2999 and
    		// false; at 13000 it gives 3000 and true.
    		if(bReady==false && requestUpdateStartTime!=null){
    			Date now=new Date();
    			long tNow=now.getTime();
    			long tRequest=requestUpdateStartTime.getTime();
    			if(3000<=(tNow-tRequest)){
    				Log.i("GPS Ready", "GPS timeout");
    				return true;
    			}else{
    				return false;
    			}
    		}else{
    			Log.i("GPS Ready", "GPS Ready");
    			return true;
    		}
    	}catch(Exception e){
    		return true;
    	}
    }
    
}
