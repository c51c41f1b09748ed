/*
 * Where searches start from; names travel through intents as strings.
 */
package com.lornebex.couponsherpa.local;

public enum LocationSearchType {
    Location, Zip
}
