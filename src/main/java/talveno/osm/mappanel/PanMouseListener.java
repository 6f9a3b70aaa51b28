package talveno.osm.mappanel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A mouse listener which pans the map
 */
class PanMouseListener extends MouseAdapter implements MouseMotionListener, MouseListener
{
    private NavigationLocation startLocation; // once dragged, the new location is calculated from this and the difference between current and pressedPoint
    private java.awt.Point pressedPoint;
    private MapPanel mapPanel;

    public PanMouseListener(MapPanel mapPanel)
    {
        this.mapPanel = mapPanel;
    }

    /**
     * Each drag offsets the location captured at press time, not the previous drag, so rounding
     * does not accumulate. Offsets are truncated to whole pixels.
     */
    @Override
    public void mouseDragged(MouseEvent e)
    {
        if (pressedPoint==null)
        {
            // screen has been dragged onto
            return;
        }
        int xPan = (int) (e.getPoint().getX() - pressedPoint.getX());
        int yPan = (int) (e.getPoint().getY() - pressedPoint.getY());
        NavigationLocation newLocation = TileGeometry.translateNavigation(startLocation, xPan, yPan);
        mapPanel.setNavigationLocation(newLocation);
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        // Stored together with the starting location; every drag is measured from this point.
        pressedPoint = e.getPoint();
        startLocation = getCurrentLocation();
    }

    private NavigationLocation getCurrentLocation()
    {
        return mapPanel.getNavigationLocation();
    }
}
