/*
 * Immutable latitude, longitude and zoom triple, checked on construction; MapPanel uses it as the
 * top-left corner of its view.
 */
package talveno.osm.mappanel;

/**
 * Immutable class specifying a latitude, longitude, zoom level
 *
 */
public class NavigationLocation
{
    private final double lng;
    private final double lat;
    private final int zoom;

    public NavigationLocation(double lat, double lng, int zoom)
    {
        // Both ranges are inclusive, so ±180 and ±90 are accepted and 180.1 is rejected. Zoom has
        // no upper bound here; MapPanel clamps it itself.
        if (lng < -180 || lng > 180) // bounds are inclusive
        {
            throw new IllegalArgumentException("longitude must be between -180 && 180: " + lng);
        }
        if (lat < -90 || lat > 90)
        {
            throw new IllegalArgumentException("latitude must be between -90 && 90");
        }
        if (zoom < 0)
        {
            throw new IllegalArgumentException("zoom cannot be negative: " + zoom);
        }
        this.lng = lng;
        this.lat = lat;
        this.zoom = zoom;
    }

    public double getLng()
    {
        return lng;
    }

    public double getLat()
    {
        return lat;
    }

    public int getZoom()
    {
        return zoom;
    }

    @Override
    public String toString()
    {
        // Prints longitude before latitude, the reverse of the constructor's argument order.
        return lng+", "+lat+" zoom="+zoom;
    }
}
