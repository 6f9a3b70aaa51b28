package talveno.minecraft;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.mappanel.Point;

/**
 * Lays a grid of one point per metre over an area: (0,0) is the north-west corner, x grows east
 * and y grows south. This is a local equirectangular approximation, with the metres per degree of
 * longitude taken at the area's centre latitude.
 */
public class CoordinateSystem {
    /** Metres per degree of latitude, and of longitude at the equator. */
    private static final double METRES_PER_DEGREE = Math.toRadians(Coordinate.EARTH_RADIUS_IN_METRES);

    private final GeoRectangle area;
    private final double metresPerDegreeLongitude;

    public CoordinateSystem(GeoRectangle area) {
        this.area = area;
        metresPerDegreeLongitude = METRES_PER_DEGREE * Math.cos(Math.toRadians(area.getCentreCoordinate().getLatitude()));
    }

    /**
     * Whole metres, rounded down, so every x below the width lies inside the area.
     */
    public int getWidthInMetres() {
        return (int) (area.getWidth() * metresPerDegreeLongitude);
    }

    /**
     * Whole metres, rounded down, so every y below the height lies inside the area.
     */
    public int getHeightInMetres() {
        return (int) (area.getHeight() * METRES_PER_DEGREE);
    }

    public Coordinate getCoordinate(Point point) {
        return new CoordinateImpl(area.getMaxY() - point.getY() / METRES_PER_DEGREE,
                area.getLongitude() + point.getX() / metresPerDegreeLongitude);
    }

    /**
     * The nearest point to the coordinate; the inverse of getCoordinate.
     */
    public Point getPoint(Coordinate coordinate) {
        return new Point((int) Math.round((coordinate.getLongitude() - area.getLongitude()) * metresPerDegreeLongitude),
                (int) Math.round((area.getMaxY() - coordinate.getLatitude()) * METRES_PER_DEGREE));
    }

    /**
     * True when the location is inside the area, edges included.
     */
    public boolean contains(Location location) {
        return location.getLatitude() >= area.getLatitude() && location.getLatitude() <= area.getMaxY()
                && location.getLongitude() >= area.getLongitude() && location.getLongitude() <= area.getMaxX();
    }
}
