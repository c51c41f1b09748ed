/*
 * Serializable snapshot of a device position with altitude, accuracy, time, bearing and speed,
 * built from an Android Location, from another UserLocation, or with defaults. toLocation turns it
 * back into a Location. Equality looks only at latitude and longitude within a small tolerance.
 */
package com.nortafen.m2m.internal.data;

import android.location.Location;

import com.nortafen.m2m.internal.log.Log;

import java.io.Serializable;
import java.util.Date;

public class UserLocation implements Serializable {
    private static final long serialVersionUID = 20170821180213L;

    private Double longitude;
    private Double latitude;

    private Double altitude;
    private Double accuracy ;

    private Long timestamp;
    private Float bearing ;
    private Float speed ;

    private Date date ;

    /**
     * Defaults are coordinates 0,0, altitude and accuracy 100000.0, timestamp 0, and bearing and
     * speed 0; the date is the moment of construction.
     */
    public UserLocation() {
        longitude = 0.0;
        latitude = 0.0;

        altitude= 100000.0;
        accuracy= 100000.0;

        timestamp= 0L;
        bearing= 0.0f;
        speed= 0.0f;

        date = new Date();

    }

    /**
     * The defaults are set first and then replaced by every value from the Location. Accuracy is
     * widened from float to double, and the date is taken from the fix time rather than from the
     * current clock.
     */
    public UserLocation(Location l) {
        longitude = 0.0;
        latitude = 0.0;

        altitude= 100000.0;
        accuracy= 100000.0;

        timestamp= 0L;
        bearing= 0.0f;
        speed= 0.0f;

        date = new Date();

        this.longitude = l.getLongitude();
        this.latitude = l.getLatitude();
        this.accuracy = (double)l.getAccuracy();
        this.altitude = l.getAltitude();
        this.timestamp = l.getTime();
        this.bearing = l.getBearing();
        this.speed = l.getSpeed();
        this.date = new Date(l.getTime());

    }
    /**
     * With a null source the defaults stay and only a debug message is logged. Otherwise every
     * field is copied, and the Date object itself is shared with the source rather than
     * duplicated.
     */
    public UserLocation(UserLocation l) {
        longitude = 0.0;
        latitude = 0.0;

        altitude= 100000.0;
        accuracy= 100000.0;

        timestamp= 0L;
        bearing= 0.0f;
        speed= 0.0f;

        date = new Date();

        if (l != null) {
            this.longitude = l.longitude;
            this.latitude = l.latitude;
            this.altitude = l.altitude;
            this.accuracy = l.accuracy;
            this.date = l.date;
            this.timestamp = l.timestamp;
            this.speed = l.speed;
            this.bearing = l.bearing;
        }
        else
        {

            Log.warnLogger.debug("IMLOCATION", "UserLocation is null");

        }

    }

    public Double getAccuracy() {
        return accuracy;
    }

    public Double getAltitude() {
        return altitude;
    }

    public Float getBearing() {
        return bearing;
    }

    public Date getDate() {
        return date;
    }

    public Double getLatitude() {
        return latitude;
    }
    /**
     * Altitude, accuracy, time, bearing and speed are ignored; two locations are equal when
     * longitude and latitude each differ by less than 0.000001 degrees.
     */
    @Override
    public boolean equals(Object obj){
        if (obj == null)
            return false;

        if (obj instanceof UserLocation)
        {
            UserLocation ulobj = (UserLocation)obj;
            Double longitude2 = ulobj.getLongitude();
            Double latitude2 = ulobj.getLatitude();
            return longitude!= null && Math.abs(longitude2 - longitude)<0.000001 && latitude != null && Math.abs(latitude2 - latitude)<0.000001 ;
        }

        return false;
    }

    /**
     * equals compares coordinates within a tolerance, so no hash derived from the fields can
     * agree with it for every pair of equal locations; a constant keeps the contract.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    /**
     * Reverses the Location constructor under a fixed provider name. Accuracy is narrowed back to
     * float, and the date field is not carried over, so the Location's time comes from timestamp
     * alone.
     */
    public Location toLocation()
    {

        Location l =new Location("inMarket GeoFencing");
        l.setLongitude(longitude);
        l.setLatitude(latitude);

        l.setAccuracy(accuracy.floatValue());
        l.setAltitude(altitude);
        l.setTime(timestamp);
        l.setBearing(bearing);
        l.setSpeed(speed);
        return l;
    }
    public Double getLongitude() {
        return longitude;
    }

    public Float getSpeed() {
        return speed;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString()
    {
        // Produces a single-line summary for logs, with coordinates first, then accuracy, raw
        // timestamp and the date.
        return "lat/lon:"+latitude+","+longitude+";acc:"+ accuracy + ";time:"+timestamp+";datetime:"+date;
    }

}
