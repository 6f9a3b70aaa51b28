package talveno.osm;

/**
 * A point on the earth's surface in degrees latitude and longitude (WGS84).
 */
public interface Coordinate {

	/** Mean earth radius used for distances. */
	double EARTH_RADIUS_IN_METRES = 6371000;

	double getLatitude();

	double getLongitude();

	/**
	 * Great-circle (haversine) distance to the other coordinate.
	 */
	default double distanceInMetres(Coordinate other) {
		double lat1 = Math.toRadians(getLatitude());
		double lat2 = Math.toRadians(other.getLatitude());
		double sinLat = Math.sin((lat2 - lat1) / 2);
		double sinLng = Math.sin(Math.toRadians(other.getLongitude() - getLongitude()) / 2);
		double a = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLng * sinLng;
		return 2 * EARTH_RADIUS_IN_METRES * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
