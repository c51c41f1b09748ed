package com.lornebex.couponsherpa.model;

import java.util.Comparator;

/**
 * Comparator class to order LocalStore objects by distance from user
 * (nearest first)
 */

public class DistanceComparator implements Comparator<LocalStore> {

	/**
	 * Ascending by getDistance(), so the nearest store sorts first.
	 */
	@Override
	public int compare(LocalStore one, LocalStore two) {
		// order by distance, nearest to farthest
		return one.getDistance().compareTo(two.getDistance());
	}

}
