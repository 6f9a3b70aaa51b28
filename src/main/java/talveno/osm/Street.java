package talveno.osm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jgrapht.graph.DefaultWeightedEdge;

/**
 * A street segment: an edge of the street graph between two vertices, or, for GPX routes and named
 * non-highway ways, a standalone street with its own start and end. Equality is identity, so the graph
 * keeps equal-valued edges apart.
 */
public class Street extends DefaultWeightedEdge {
	private String id;
	private String name;
	private String highwayTag;
	private String surfaceTag;
	private int lengthInMetres;
	private Map<String, String> tags;
	private Location middleLocation;
	private List<Location> streetNodes = new ArrayList<>();
	private Location startLocation;
	private Location endLocation;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHighwayTag() {
		return highwayTag;
	}

	public void setHighwayTag(String highwayTag) {
		this.highwayTag = highwayTag;
	}

	public void setSurfaceTag(String surfaceTag) {
		this.surfaceTag = surfaceTag;
	}

	public void setLengthInMetres(int lengthInMetres) {
		this.lengthInMetres = lengthInMetres;
	}

	public void setTags(Map<String, String> tags) {
		this.tags = tags;
	}

	public void setMiddleLocation(Location middleLocation) {
		this.middleLocation = middleLocation;
	}

	/**
	 * The nodes between start and end. The list is copied, as callers reuse theirs.
	 */
	public void setStreetNodes(List<Location> streetNodes) {
		this.streetNodes = new ArrayList<>(streetNodes);
	}

	public void setStreetNodesReverse(List<Location> streetNodes) {
		setStreetNodes(streetNodes);
		Collections.reverse(this.streetNodes);
	}

	/**
	 * For streets outside a graph; a graph edge takes its ends from the graph.
	 */
	public void setStartAndEndLocation(Location startLocation, Location endLocation) {
		this.startLocation = startLocation;
		this.endLocation = endLocation;
	}

	public Location getStart() {
		return startLocation != null ? startLocation : (Location) getSource();
	}

	public Location getEnd() {
		return endLocation != null ? endLocation : (Location) getTarget();
	}

	/**
	 * Start, the street nodes, then end.
	 */
	public List<Location> getAllLocations() {
		List<Location> result = new ArrayList<>();
		result.add(getStart());
		result.addAll(streetNodes);
		result.add(getEnd());
		return result;
	}

	/**
	 * Copies everything but the ends and the street nodes, for the edge running the other way.
	 */
	public void copyValues(Street other) {
		id = other.id;
		name = other.name;
		highwayTag = other.highwayTag;
		surfaceTag = other.surfaceTag;
		lengthInMetres = other.lengthInMetres;
		tags = other.tags;
		middleLocation = other.middleLocation;
	}

	@Override
	public String toString() {
		return "Street " + id + " " + name + " (" + highwayTag + ", " + lengthInMetres + " m) " + getStart() + " -> " + getEnd();
	}
}
