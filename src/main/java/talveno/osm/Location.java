package talveno.osm;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An OSM node or GPX track point, and a vertex of the street graph. Equality follows the OpenStreetMap
 * id, since a roundabout vertex is moved after it has been used as a key.
 */
public class Location implements Coordinate {
	private double latitude;
	private double longitude;
	private String id;
	private Map<String, String> tags;

	public Location(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getOpenStreetMapID() {
		return id;
	}

	public void addTag(String key, String value) {
		if (tags == null) {
			tags = new HashMap<>();
		}
		tags.put(key, value);
	}

	/**
	 * Distance in metres.
	 */
	public double distance(Location other) {
		return distanceInMetres(other);
	}

	/**
	 * Longitude first.
	 */
	public void setLocation(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Location && Objects.equals(id, ((Location) o).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return id + " (" + latitude + "," + longitude + ")";
	}
}
