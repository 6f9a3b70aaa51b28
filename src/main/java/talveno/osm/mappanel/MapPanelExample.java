package talveno.osm.mappanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;

/**
 * Shows a MapPanel over Sydney with a highlighted, outlined area. Usage:
 * {@code MapPanelExample TILE_CACHE_FOLDER [URL_PATTERN]}, where the pattern, such as
 * http://127.0.0.1:8080/{z}/{x}/{y}.png, replaces the default map.
 */
public class MapPanelExample
{
    private static final String CUSTOM_MAP_NAME = "Custom";

    public static void main(String[] args)
    {
        if (args.length < 1)
        {
            System.err.println("Usage: MapPanelExample TILE_CACHE_FOLDER [URL_PATTERN]");
            System.exit(1);
        }
        File tileCache = new File(args[0]);
        if (!tileCache.isDirectory() && !tileCache.mkdirs())
        {
            System.err.println("Cannot create " + tileCache);
            System.exit(1);
        }
        String urlPattern = args.length > 1 ? args[1] : null;
        SwingUtilities.invokeLater(() -> show(tileCache, urlPattern));
    }

    private static void show(File tileCache, String urlPattern)
    {
        CoordinateImpl sydney = new CoordinateImpl(-33.8688, 151.2093);
        MapPanel mapPanel = new MapPanel(new NavigationLocation(sydney.getLatitude(), sydney.getLongitude(), 12), tileCache);
        if (urlPattern != null)
        {
            mapPanel.addCustomMapSource(CUSTOM_MAP_NAME, urlPattern);
            mapPanel.setMapPaintOrder(Arrays.asList(CUSTOM_MAP_NAME));
        }
        // The harbour around the city centre stays bright; the rest of the map is faded.
        GeoRectangle harbour = new GeoRectangle(-33.88, 151.17, 0.08, 0.04);
        mapPanel.setHighlightedAreas(Collections.singletonList(harbour));
        mapPanel.addPainter((g2, panel) ->
        {
            g2.setColor(Color.RED);
            g2.setStroke(new BasicStroke(3));
            panel.drawRectangle(g2, harbour);
        });
        JFrame frame = new JFrame("Map panel example");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(mapPanel);
        frame.setSize(1024, 768);
        frame.setVisible(true);
        // Needs the panel's laid-out size, so only after the frame is shown.
        mapPanel.scrollToCentreCoordinate(sydney, 12);
    }
}
