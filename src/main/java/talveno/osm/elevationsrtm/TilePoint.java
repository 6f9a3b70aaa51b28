/*
 * Immutable key for one SRTM tile, holding the whole-degree latitude and longitude of its
 * south-west corner, with value equality for use in hash sets and maps, and its text form taken
 * from ElevationZipFetcher.
 */
package talveno.osm.elevationsrtm;

/**
 * Names an SRTM tile by its south-west corner in whole degrees; S35E149 is (-35, 149).
 */
public class TilePoint {
    private final int latitude;
    private final int longitude;

    public TilePoint(int latitude, int longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getLatitude() {
        return latitude;
    }

    public int getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TilePoint && ((TilePoint) o).latitude == latitude && ((TilePoint) o).longitude == longitude;
    }

    @Override
    public int hashCode() {
        // Different tiles can share a hash, such as (0, 31) and (1, 0), which both give 31; equals
        // still tells them apart.
        return 31 * latitude + longitude;
    }

    @Override
    public String toString() {
        return ElevationZipFetcher.getCoordinateString(this);
    }
}
