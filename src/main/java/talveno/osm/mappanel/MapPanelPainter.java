package talveno.osm.mappanel;

import java.awt.Graphics2D;

/**
 * Paints above the map layers; see {@link MapPanel#addPainter}.
 */
public interface MapPanelPainter {
	void paintOnMap(Graphics2D g2, MapPanel mapPanel);
}
