package talveno.osm;

/**
 * An immutable coordinate.
 */
public class CoordinateImpl implements Coordinate {
	private final double latitude;
	private final double longitude;

	public CoordinateImpl(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Latitude -90 to 90 and longitude -180 to 180, bounds included.
	 */
	public static boolean isLegalCoordinate(double latitude, double longitude) {
		return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	/**
	 * "lat,lng", the form the coordinate text fields read back.
	 */
	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}
