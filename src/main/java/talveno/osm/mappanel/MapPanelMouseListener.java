package talveno.osm.mappanel;

import java.awt.event.MouseEvent;

/**
 * Mouse events on the map, with the coordinate under the mouse.
 */
public interface MapPanelMouseListener {
	void mouseMoved(double lat, double lng, MouseEvent e);

	void mouseClicked(double lat, double lng, MouseEvent e);

	void mousePressed(double lat, double lng, MouseEvent e);
}
