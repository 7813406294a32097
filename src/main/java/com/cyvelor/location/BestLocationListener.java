package com.cyvelor.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;
import java.util.Observable;

/**
 * Listens to the location providers, keeps the best recent fix and tells its observers when it
 * changes.
 */
public class BestLocationListener extends Observable implements LocationListener {

	/** A fix older than this is replaced by any newer one, however coarse. */
	private static final long STALE_MILLIS = 2 * 60 * 1000;
	/**
	 * Zero time and zero distance ask for every update the provider gives.
	 */
	private static final long MIN_TIME_MILLIS = 0;
	private static final float MIN_DISTANCE_METERS = 0;

	private Location mLastLocation;

	/** Starts listening to the network provider, and to GPS as well when gps is true. */
	public void register(LocationManager locationManager, boolean gps) {
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {
			// Every enabled provider is used except GPS, which is used only when gps is true.
			if (LocationManager.GPS_PROVIDER.equals(provider) && !gps) {
				continue;
			}
			// The last known fix is offered first, so observers can get a location before any
			// update arrives.
			updateLocation(locationManager.getLastKnownLocation(provider));
			locationManager.requestLocationUpdates(provider, MIN_TIME_MILLIS, MIN_DISTANCE_METERS, this);
		}
	}

	public void unregister(LocationManager locationManager) {
		// Stops the updates from every provider registered above.
		locationManager.removeUpdates(this);
	}

	public synchronized Location getLastKnownLocation() {
		return mLastLocation;
	}

	public synchronized void clearLastKnownLocation() {
		mLastLocation = null;
	}

	/** Keeps the location when it is better than the one held, and tells the observers. */
	public void updateLocation(Location location) {
		// Only the check and the store are locked; observers are told outside the lock, so a slow
		// observer does not hold it.
		synchronized (this) {
			if (!isBetter(location)) {
				return;
			}
			mLastLocation = location;
		}
		setChanged();
		notifyObservers(location);
	}

	private boolean isBetter(Location location) {
		if (location == null) {
			return false;
		}
		if (mLastLocation == null) {
			return true;
		}
		// Positive when the new fix is newer; e.g. 150000 ms newer replaces the held fix whatever
		// its accuracy.
		long age = location.getTime() - mLastLocation.getTime();
		if (age > STALE_MILLIS) {
			return true;
		}
		// A fix more than two minutes older than the held one never replaces it.
		if (age < -STALE_MILLIS) {
			return false;
		}
		if (!location.hasAccuracy() || !mLastLocation.hasAccuracy()) {
			// When either fix lacks an accuracy, the newer or equally old one wins.
			return age >= 0;
		}
		// a newer fix wins unless it is much coarser; an older one only when it is finer
		float limit = age >= 0 ? mLastLocation.getAccuracy() * 2 : mLastLocation.getAccuracy();
		// E.g. with a held fix of 20 m, a newer fix up to 40 m wins, an older one only up to 20 m.
		return location.getAccuracy() <= limit;
	}

	@Override
	public void onLocationChanged(Location location) {
		updateLocation(location);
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
}
