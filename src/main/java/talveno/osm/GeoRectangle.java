package talveno.osm;

/**
 * A rectangle in degrees. The latitude and longitude are its south-west (bottom-left) corner; width
 * is degrees of longitude eastwards and height degrees of latitude northwards.
 */
public class GeoRectangle {
	private final double latitude;
	private final double longitude;
	private final double width;
	private final double height;

	public GeoRectangle(double latitude, double longitude, double width, double height) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.width = width;
		this.height = height;
	}

	/**
	 * The smallest rectangle holding both coordinates, in whichever corners they lie.
	 */
	public static GeoRectangle getBoundingBox(Coordinate first, Coordinate second) {
		double south = Math.min(first.getLatitude(), second.getLatitude());
		double west = Math.min(first.getLongitude(), second.getLongitude());
		return new GeoRectangle(south, west, Math.abs(first.getLongitude() - second.getLongitude()),
				Math.abs(first.getLatitude() - second.getLatitude()));
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	/** The east edge. */
	public double getMaxX() {
		return longitude + width;
	}

	/** The north edge. */
	public double getMaxY() {
		return latitude + height;
	}

	public Coordinate getCentreCoordinate() {
		return new CoordinateImpl(latitude + height / 2, longitude + width / 2);
	}

	public Coordinate getTopLeft() {
		return new CoordinateImpl(getMaxY(), longitude);
	}

	public Coordinate getTopRight() {
		return new CoordinateImpl(getMaxY(), getMaxX());
	}

	public Coordinate getBottomRight() {
		return new CoordinateImpl(latitude, getMaxX());
	}

	public Coordinate getBottomLeft() {
		return new CoordinateImpl(latitude, longitude);
	}
}
