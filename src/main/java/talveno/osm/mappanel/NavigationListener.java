package talveno.osm.mappanel;

/**
 * Told when the map panel pans or zooms.
 */
public interface NavigationListener {
	void locationChanged(NavigationLocation navigationLocation);
}
