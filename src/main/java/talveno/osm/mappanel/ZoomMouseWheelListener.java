package talveno.osm.mappanel;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import talveno.osm.Coordinate;

/**
 * Adds zooming capability to a map panel. Listens to the mouse wheel and converts
 * a scrolling of the mouse wheel to a zoom operation. 
 *
 */
class ZoomMouseWheelListener implements MouseWheelListener {

	/**
	 * The virtual zoom ratio. 1 would mean the tiles would zoom an entire integer every mouse wheel rotation. 2 would mean 
	 * the zoom would be 0.5
	 */
	private static final int RATIO = 1;

	private MapPanel mapPanel;
	
	/**
	 * The zoom used for calculations in this class. Divide by RATIO to get real zoom values
	 */
	private int virtualZoom;
	

	public ZoomMouseWheelListener(MapPanel mapPanel) {
		super();
		this.mapPanel = mapPanel;
		virtualZoom = this.mapPanel.getNavigationLocation().getZoom() * RATIO;
	}	
	
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {

		// Only the sign counts, and each event is one step. A negative rotation zooms in, while
		// zero or positive zooms out.
		int difference = e.getWheelRotation() < 0 ? 1 : -1; 
		
		// so that if the actual zoom was changed elsewhere in the application and our zoom no longer makes sense, we can
		// use the set zoom as the virtual zoom instead.
		int currentZoom = mapPanel.getNavigationLocation().getZoom();
		if (currentZoom != virtualZoom / RATIO) {
			virtualZoom = currentZoom * RATIO;
		}

		virtualZoom = virtualZoom + difference;
		// With RATIO at 1 the remainder is always 0, so every event changes the zoom.
		if (virtualZoom % RATIO != 0) {
			// we're between native zoom levels
			return;
		}
		
		NavigationLocation navigationLocation = mapPanel.getNavigationLocation();
  		
		int newZoom = virtualZoom / RATIO;
		// keep the zoom between 0 and the maximum
		if (newZoom > MapPanel.MAX_ZOOM || newZoom < 0) {
			return;
		}
		
  		Coordinate centreCoordinate = mapPanel.getCoordinate(e.getX(), e.getY());
  		// The wheel event is ignored when the mouse point has no coordinate.
  		if (centreCoordinate == null) {
  			return;
	 	}
	
  		// set the new coordinate to be centred on the mouse coordinates, and the new zoom level
  		// we need to do this by setting the top-left coordinate while factoring in the total width and height in coordinate values at the 
  		// new zoom level
	
		NavigationLocation zoomedLocation = new NavigationLocation(navigationLocation.getLat(), navigationLocation.getLng(), newZoom);
		// The view size in degrees is measured at the new zoom.
		double viewWidthInDegrees = TileGeometry.xPixelsToDegreesLongitude(zoomedLocation, mapPanel.getWidth());
		double viewHeightInDegrees = TileGeometry.yPixelsToDegreesLatitude(zoomedLocation, mapPanel.getHeight());
	
		// The top-left is set half the view north and half the view west of the mouse coordinate,
		// which puts that coordinate at the centre. With a view 0.02° wide, the left edge lands
		// 0.01° west.
		NavigationLocation newLocation = new NavigationLocation(centreCoordinate.getLatitude() + viewHeightInDegrees / 2, centreCoordinate.getLongitude() - viewWidthInDegrees / 2, newZoom);
		mapPanel.setNavigationLocation(newLocation);
	}

}
