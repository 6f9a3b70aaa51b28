package talveno.osm.mapfetch;

import java.util.ArrayList;
import java.util.List;

import talveno.osm.Location;

/**
 * A street that is not in the OSM data, such as a user's own route, added with
 * {@link MapBuilder#addCustomStreet}. Its ends join the graph where other ways share them.
 */
public class CustomStreet {
	private final String id;
	private final List<Location> locations;

	/**
	 * @param id        the way id, unique among the ways
	 * @param locations at least two, each with an id
	 */
	public CustomStreet(String id, List<Location> locations) {
		this.id = id;
		this.locations = new ArrayList<>(locations);
	}

	public String getId() {
		return id;
	}

	public List<Location> getLocations() {
		return locations;
	}

	public String getStartId() {
		return locations.get(0).getOpenStreetMapID();
	}

	public String getEndId() {
		return locations.get(locations.size() - 1).getOpenStreetMapID();
	}
}
