/*
 * Serializable value object for a store's position, id, chain name and radius, built with
 * chainable setters that return this. Equality tolerates tiny coordinate differences and can also
 * match a UserLocation by coordinates alone.
 */
package com.nortafen.m2m.internal.data;

import java.io.Serializable;

public class StoreLocation implements Serializable {
    private static final long serialVersionUID = 20180330202700L;

    private Double latitude;
    private Double longitude;
    private Long locationId ;
    private String chainName;
    private Integer radius;

    /**
     * Starts at coordinates 0,0 with location id -1 and radius 0, so on a new instance the
     * unboxing getters and hashCode have non-null values to work with.
     */
    public StoreLocation() {
        latitude = 0.0;
        longitude = 0.0;

        locationId=-1l;
        chainName=null;
        radius=0;
    }


    public StoreLocation setRadius(int radius) {
        this.radius = radius;
        return this;
    }

    public StoreLocation setLatitude(Double latitude) {
        this.latitude = latitude;
        return this;
    }

    public StoreLocation setLocationId(Long locationId) {
        this.locationId = locationId;
        return this;
    }

    public StoreLocation setChainName(String chainName) {
        this.chainName = chainName;
        return this;
    }

    public String getChainName() {
        return chainName;
    }

    public StoreLocation setLongitude(Double longitude) {
        this.longitude = longitude;
        return this;
    }

    public Double getLatitude() {
        return latitude;
    }

    public long getLocationId() {
        return locationId;
    }

    public Double getLongitude() {
        return longitude;
    }
    public int getRadius() {
        return radius;
    }
    /**
     * Coordinates match when each differs by less than 0.000001 degrees, e.g. latitude 40.0000005
     * against 40.0 differs by 0.0000005 and passes. A UserLocation needs only matching
     * coordinates; another StoreLocation must also have the same radius and location id, which are
     * unboxed and compared as primitives.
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
            if (longitude!= null && Math.abs(longitude2 - longitude)<0.000001 && latitude != null && Math.abs(latitude2 - latitude)<0.000001 ){
                return true;
            }
        }
        else if (obj instanceof StoreLocation)
        {
            StoreLocation ulobj = (StoreLocation)obj;
            if (longitude!= null && ulobj.getLongitude() != null && Math.abs(ulobj.getLongitude() - longitude)<0.000001 && latitude !=null && Math.abs(ulobj.getLatitude()- latitude)<0.000001 && radius==ulobj.getRadius()&& locationId==ulobj.getLocationId()){
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Combines the hash codes of longitude, latitude, radius and location id with XOR; chain
        // name plays no part.
        return longitude.hashCode() ^ latitude.hashCode() ^radius.hashCode()^locationId.hashCode();
    }

    @Override
    public String toString()
    {
        // Produces a JSON-like string for logs, with latitude and longitude joined into one quoted
        // latLon value.
        return    "storeLocation:{" +
                "locationId:" +locationId+      "," +
                "chainName:\"" +chainName+      "\"," +
                "latLon:\"" +latitude+ ","+longitude+      "\"," +
                "radius:"+radius+
                "}"
                ;
    }
}
