/*
 * Static location helpers: checking which location providers are on, picking the most accurate
 * last-known fix, shifting a fix by offsets read from a bundled asset table, converting
 * coordinates to map GeoPoints, reverse geocoding through an in-memory cache, and opening the POI
 * map screen. Every system-service and asset call goes through one context captured when the class
 * loads. getFixedLocation fills the offset map lazily on its first call. getAddress turns a
 * Location into a GeoPoint first, then looks it up in the cache, the platform geocoder and the
 * HTTP API in that order, and can post the result to a Handler.
 */
package com.cyvelor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.cyvelor.R;
import com.cyvelor.app.CyvelorApplication;
import com.cyvelor.app.GlobalParam;
import com.cyvelor.app.TourMapPOIActivity;
import com.cyvelor.io.type.LocationInfoList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

public class LocationUtils {
    private static String TAG = "LocationUtils";
    
    /**
     * Captured once in the static initializer, so the application context must be available before
     * anything first touches this class; each provider, asset and geocoder call here depends on
     * it.
     */
    private static Context mContext = null;

    static {
        mContext = CyvelorApplication.getContext();
    }

    /**
     * Per-cell correction from the asset table, stored in millionths of a degree.
     */
    static class Offset {
        public int mLatOffset;
        public int mLonOffset;
        
        public Offset(int latOffset, int lonOffset) {
            mLatOffset = latOffset;
            mLonOffset = lonOffset;
        }
    }
    /**
     * Keyed by (latE6 + 17) * (lonE6 + 19), the same formula used to store and to look up; the
     * load and the lookup must keep it identical.
     */
    public static Map<Long, Offset> mGeopointOffsetMap = Maps.newHashMap(); 
    
    
    /**
     * True when either the GPS or the network provider is enabled, so a network-only device still
     * counts as having location.
     */
    public static boolean isLocationEnabled() {
            LocationManager myLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);    
            return myLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) || myLocationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
     }

    public static boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkEnabled() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }
    
    /**
     * Adds the table offset for the fix's cell to its latitude and longitude and returns the same
     * Location object, changed in place; null comes back as null, and a cell with no table entry
     * is logged and returned unchanged.
     */
    public static Location getFixedLocation(Location location) {
        if (location == null) {
            return location;
        }
                
        // The asset is parsed only while the map is empty, so the first call pays for the read and
        // later calls reuse the map.
        if (mGeopointOffsetMap.isEmpty()) {
            try { 
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        mContext.getAssets().open("latlon_light"))); 
                String strLine; 
                int lineNum = 0; 
                int num = 0; 
                StringTokenizer tok; 
                while ((strLine = br.readLine()) != null) { 
                    lineNum++; 
                    tok = new StringTokenizer(strLine, ","); 

                    // The table columns are read as degrees and scaled by a million: 31.5 becomes
                    // 31500000.
                    long lat = 0, lon = 0, f_lat = 0, f_lon = 0; 
                    num = 0; 
                    while (tok.hasMoreTokens()) { 
                        switch (++num) { 
                        case 1: /*-------- Latitude --------*/ 
                            lat = (int) (Double.parseDouble(tok.nextToken()) * 1E6); 
                            break; 
                        case 2: /*-------- Longitude --------*/ 
                            lon =  (int) (Double.parseDouble(tok.nextToken()) * 1E6); 
                            break; 
                        case 3: /*-------- unused column --------*/ 
                        	tok.nextToken(); 
                            break; 
                        case 4: /*-------- unused column --------*/ 
                        	tok.nextToken(); 
                            break; 
                        case 5: /*-------- Latitude Offset --------*/ 
                            f_lat = (int) (Double.parseDouble(tok.nextToken()) * 1E6);; 
                            break; 
                        case 6: /*-------- Longitude Offset --------*/ 
                            f_lon = (int) (Double.parseDouble(tok.nextToken()) * 1E6);; 
                            break;
                        }
                    } 
                    
                    // Rows with fewer than six fields are not stored.
                    if(num == 6) {
                        mGeopointOffsetMap.put(((lat) + 17) * (lon + 19), new Offset((int)f_lat, (int)f_lon));
                    }
                } 
              
                br.close();
            } catch (NumberFormatException e) { 
                Log.e(TAG, e.getMessage());                
            } catch (IOException e) { 
                Log.e(TAG, e.getMessage());                
            } 
        }
        
        // The fix is cut to whole degrees before scaling: 31.87 becomes 31, then 31000000, so the
        // lookup key is (31000000 + 17) * (lonE6 + 19).
        long latE6 = (long)(location.getLatitude()) * 1000000;
        long lonE6 = (long)(location.getLongitude()) * 1000000;
        Offset offset = mGeopointOffsetMap.get((latE6 + 17) * (lonE6 + 19));
        if (offset == null) {
            Log.e(TAG, "In China, this should not happen");
        } else {
            // An offset of 5000 moves the coordinate by 5000 / 1E6 = 0.005 degrees.
            location.setLatitude(location.getLatitude() + offset.mLatOffset/1E6);
            location.setLongitude(location.getLongitude() + offset.mLonOffset/1E6);                        
        }

        return location;
    }

    /**
     * Checks the last known fix of every provider, enabled or not, and returns the one with the
     * smallest accuracy radius, or null if no provider has a fix.
     */
    public static Location getBestLastGeolocation() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getAllProviders();
        Location bestLocation = null;
        for (String provider : providers) {
            Location loc = lm.getLastKnownLocation(provider);
            if (loc == null) {
                continue;
            }
            // A smaller getAccuracy value is a tighter radius, so it replaces the current best.
            if (bestLocation == null || loc.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = loc;
            }
        }
        return bestLocation;
    }

    /**
     * Returns null for a null location or when the Google Maps library class cannot be loaded.
     */
    public static GeoPoint locationToGeoPoint(Location location) {
        GeoPoint geoPt = null;
        if(location != null) {
            try {
                // Checks that the maps library is on the device before a GeoPoint is built; if the
                // lookup throws, geoPt stays null.
                Class.forName("com.google.android.maps.GeoPoint");
                // Adding 0.5 before the int cast rounds to the nearest millionth: 31.2345678 gives
                // 31234567.8 + 0.5, which becomes 31234568.
                geoPt = new GeoPoint((int)((location.getLatitude() * 1E6) + 0.5), (int)((location.getLongitude() * 1E6) + 0.5));
            } 
            catch (Exception e) {
                
            }
        }

        return geoPt;
    }

    /**
     * Same conversion from text; a string that is not a number, or a missing maps library, gives
     * null.
     */
    public static GeoPoint locationToGeoPoint(String slat, String slon) {
        GeoPoint geoPt = null;
        try {            
            double lat = Double.parseDouble(slat);
            double lon = Double.parseDouble(slon);            
            
            try {
                Class.forName("com.google.android.maps.GeoPoint");
                geoPt = new GeoPoint((int)((lat * 1E6) + 0.5), (int)((lon * 1E6) + 0.5));
            } 
            catch (Exception e) {
                
            }
        
        }
        catch (Exception e) {
            
        }
        return geoPt;
    }

    /**
     * One cached reverse-geocoding result: the point and the address text found for it.
     */
    static class GeoPtAddress {
    	String mAddress;
    	GeoPoint mGeoPt;
    }
    /**
     * Cache that getAddress searches linearly with GeoPoint.equals, so only exact E6 matches hit.
     */
    public static List<GeoPtAddress> mGeoPtAddrList = Lists.newArrayList();
    public static String getAddress(Location location, Handler handler) {
        return getAddress(locationToGeoPoint(location), handler);
    }
           
    /**
     * Returns a cached address when one exists; otherwise asks the platform geocoder, then the
     * HTTP API if the geocoder gave nothing. A non-empty result is cached, and the result is also
     * posted to the handler if one is given.
     */
    public static String getAddress(GeoPoint geoPt, Handler handler) {

        if(geoPt == null) {
            return null;
        }
    	
		for (GeoPtAddress ga : mGeoPtAddrList) {
			if (ga.mGeoPt.equals(geoPt)) {
				return ga.mAddress;
			}
		}
		
		// Try the platform geocoder first, then fall back to the HTTP API
		String address = null;
		{
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
			double lat = geoPt.getLatitudeE6()/1E6;
			double lon = geoPt.getLongitudeE6()/1E6;
			List<Address> addrList = null;
			// With retryNum at 1 the loop runs once, so the 2-second pause before later attempts
			// is never reached.
			int retryNum = 1;
			for (int i = 0; i < retryNum; i++) {
				try {
					if (i > 0) {
						Thread.sleep(2000l);
					}
					addrList = geocoder.getFromLocation(lat, lon, 1);
					if (addrList != null && addrList.size() > 0) {
						Address addr = addrList.get(0);
						address = "";
						String addLine = null;
						// Address lines are joined with commas until getAddressLine returns null,
						// for example "Street,City,Country".
						for (int j = 0; (addLine = addr.getAddressLine(j)) != null; j++) {
							if (j > 0) {
								address += ",";
							}
							address += addLine;
						}
					}
					// Any answer that did not throw ends the retries, even an empty result list.
					break;
				} catch (IllegalArgumentException e) {
					Log.e(TAG, e.getMessage() + " " + geoPt);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage() + " " + geoPt);
				} catch (InterruptedException e) {
					Log.e(TAG, e.getMessage() + " " + geoPt);
				}
			}
			// The HTTP fallback runs only when address is still null; a geocoder result with no
			// address lines leaves an empty string, which skips the fallback and is not cached.
			if (address == null) {
			        address = CyvelorApplication.getCyvelorHttpApi().getAddressFromGoogleMapApi(lat, lon);
			}
		}
		
		// Update the geopoint-address map if we get the value
		if (address != null && !"".equals(address)) {
    		GeoPtAddress geoPtAddr = new GeoPtAddress();
    		geoPtAddr.mAddress = address;
    		geoPtAddr.mGeoPt = geoPt;
    		mGeoPtAddrList.add(geoPtAddr);			
		}
		
		if (handler != null) {
			// The message goes out even when address is null, so the receiver must handle a null
			// payload.
			handler.sendMessage(handler.obtainMessage(GlobalParam.MSG_ADDRESS_FETCHED, address));
		}
			
		return address;
    }
    
    /**
     * Opens TourMapPOIActivity with the list under "LOCATION_LIST" and the marker type under
     * "MAP_MARKER_TYPE"; a null or empty list does nothing, and a missing maps library shows a
     * short toast.
     */
    public static void showLocaionOnMap(Activity activity, LocationInfoList listInfoList, int markerType) {
        
        if(listInfoList == null || listInfoList.size() == 0) {
            return;
        }
        
        try {
            Class.forName("com.google.android.maps.MapActivity");
        } 
        catch (Exception e) {
            Toast.makeText(activity, activity.getString(R.string.err_msg_google_map_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
            
        Intent intent = new Intent(activity, TourMapPOIActivity.class);
        intent.putParcelableArrayListExtra("LOCATION_LIST", listInfoList);
        
        intent.putExtra("MAP_MARKER_TYPE", markerType);
        activity.startActivity(intent);   
    }
}
