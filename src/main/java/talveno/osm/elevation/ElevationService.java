/*
 * Declares an elevation source: height lookups by coordinate or location, queuing of area
 * downloads, and a name.
 */
package talveno.osm.elevation;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;

public interface ElevationService {
    int getElevation(Coordinate coordinate);

    int getElevation(Location location);

    void queueAreaDownload(GeoRectangle bounds);

    String getName();
}
