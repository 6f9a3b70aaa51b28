package talveno.osm.mapfetch;

import talveno.osm.Location;

/**
 * What a graph is built for. The defaults keep every way: no search location or length, walking by day,
 * motorway-class ways left out.
 */
public class SearchGraphParameters {
	private int lengthInMetres;
	private Location location;
	private boolean cycling;
	private boolean nightTime;
	private boolean includeAllHighways;
	private boolean atoB;

	public int getLengthInMetres() {
		return lengthInMetres;
	}

	public Location getLocation() {
		return location;
	}

	public boolean isCycling() {
		return cycling;
	}

	public boolean isNightTime() {
		return nightTime;
	}

	public boolean isIncludeAllHighways() {
		return includeAllHighways;
	}

	public boolean isAtoB() {
		return atoB;
	}
}
