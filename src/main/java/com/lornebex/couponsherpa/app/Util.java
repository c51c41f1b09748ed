/*
 * Static helpers: one logs every entry in a Bundle, and one converts a LocalStore into a map
 * LatLng.
 */
package com.lornebex.couponsherpa.app;

import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.lornebex.couponsherpa.model.LocalStore;

public class Util
{

	public static void dumpBundle(Bundle data)
	{
		for(String key : data.keySet())
		{
			Object value = data.get(key);
			
			if(value != null)
			{
				// Logs the value with its runtime class name, so entries of different types can be
				// told apart.
				MyLog.d(String.format("%1$s %2$s (%3$s)", key, value, value.getClass().getName()));
			}
			else
			{
				MyLog.d(String.format("%1$s is null", key));
			}
		}
	}

	public static LatLng latLngForLocalStore(LocalStore store)
	{
		// A null store gives a null position rather than an exception.
		LatLng position = store == null
				? null
				: new LatLng(store.getLatitude(), store.getLongitude());
		
		return position;
	}

}
