/*
 * Declares one callback that receives a new Location on each change.
 */
package com.calretro.busquerysystem.service;

import android.location.Location;

public interface ICallbackService {
	void onLocationChange(Location location);
}
