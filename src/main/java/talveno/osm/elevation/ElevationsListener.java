package talveno.osm.elevation;

import talveno.osm.GeoRectangle;

/**
 * Told when elevation data for an area has been downloaded and stored, so that its elevations can now
 * be looked up.
 */
public interface ElevationsListener {
    void elevationsDownloaded(GeoRectangle area);
}
