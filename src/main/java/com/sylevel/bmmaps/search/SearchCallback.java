/*
 * Reports a search outcome: either a location with an optional payload, or a message with an
 * optional cause.
 */
package com.sylevel.bmmaps.search;

import com.google.android.gms.maps.model.LatLng;

public interface SearchCallback {

	public void onSuccess(LatLng location, Object data);
	public void onError(String message, Throwable e);
}
