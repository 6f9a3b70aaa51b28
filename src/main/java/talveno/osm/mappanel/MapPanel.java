/*
 * Swing panel that shows a slippy-tile map whose view is fixed by a NavigationLocation holding the
 * top-left corner and the zoom level. Panning, zooming and centring all compute a new top-left
 * corner and pass it to setNavigationLocation, which repaints and notifies navigation listeners.
 * Each named map source wraps a SlippyTileSource with its own cache subdirectory, plus a
 * TilePainter and an opacity. paintOrder selects which sources are painted, bottom layer first,
 * and every loop over it skips names with no registered source. Finished downloads trigger
 * repaints, and the fetch queue favours tiles near the current zoom and the view centre.
 */
package talveno.osm.mappanel;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.slippymaps.BingSatelliteInternetTileFetcher;
import talveno.osm.slippymaps.InternetSlippyTileFetcher;
import talveno.osm.slippymaps.SlippyTileDownloadListener;
import talveno.osm.slippymaps.SlippyTileNumber;
import talveno.osm.slippymaps.SlippyTileSource;
import talveno.osm.slippymaps.StringPatternInternetTileFetcher;

/**
 * Class for rendering map tiles on a Swing panel.
 *
 */
public class MapPanel extends JPanel
{
    /**
     * Upper limit for changeZoom, and the first zoom that scrollToBoundingBox tries before working
     * downwards.
     */
    static final int MAX_ZOOM = 18;
    /**
     * Handed to every SlippyTileSource created by getTileSource as its in-memory tile cache size.
     */
    private static final int RAM_CACHE_SIZE_IN_TILES = 200;
    public static final String MAPNAME_MAPNIK = "Mapnik";
    public static final String MAPNAME_CYCLEMAP = "Cyclemap";
    public static final String MAPNAME_BING_SATELLITE = "BingSatellite";
    private static final boolean printFrameRate=false;

    /**
     * Top-left corner of the visible area plus zoom, not the centre; getBoundingBox and the
     * centring code rely on this.
     */
    private NavigationLocation navigationLocation;
    private Map<String, MapSource> mapSources;
    private List<MapPanelPainter> mapPanelPainters; // objects in the order they have been added
    private List<MapPanelMouseListener> mapPanelMouseListeners;
    private TileGeometry tileGeometry;
    private List<NavigationListener> navigationListeners;
    private List<TileDownloadListener> tileDownloadListeners;
    /**
     * Stays null until setHighlightedAreas is called, and calculateHighlightedArea treats null as
     * no highlighting.
     */
    private List<GeoRectangle> highlightedAreas;
    private File tileCacheLocation;
    /**
     * Names of the sources to paint, bottom layer first; a name with no entry in mapSources is
     * ignored when painting, refreshing and listing sources.
     */
    private List<String> paintOrder;
    private List<Long> paintTimes = new LinkedList<>();

    public MapPanel(NavigationLocation navigationLocation, File tileCacheLocation)
    {
        // The tile cache directory must already exist, because getTileSource only creates
        // subdirectories inside it.
        if (!tileCacheLocation.isDirectory())
        {
            throw new IllegalArgumentException("Not a directory: " + tileCacheLocation);
        }
        this.tileCacheLocation = tileCacheLocation;
        navigationListeners = new ArrayList<>();
        tileDownloadListeners = new ArrayList<>();
        tileGeometry = new TileGeometry();
        mapPanelPainters = new ArrayList<>();
        // A copy-on-write list lets listeners be added while mouse events are being dispatched,
        // without a ConcurrentModificationException.
        mapPanelMouseListeners = new CopyOnWriteArrayList<>();
        mapSources = new HashMap<>();
        // By default only the built-in street map is painted, and any later sources stay hidden
        // until the paint order names them.
        paintOrder = Arrays.asList(MAPNAME_MAPNIK);
        SlippyTileSource mapnikTileSource = getTileSource(tileCacheLocation, "slippytiles", new InternetSlippyTileFetcher("http://tile.openstreetmap.org"), 17);
        addTileSource(MAPNAME_MAPNIK, mapnikTileSource);
        // Assigned after the default source is built; this works because the fetch-priority
        // comparator reads the field at compare time, not at construction.
        this.navigationLocation = navigationLocation;
        // One listener handles both press and drag, because the drag offset is measured from the
        // point and location recorded on press.
        PanMouseListener panMouseListener = new PanMouseListener(this);
        addMouseListener(panMouseListener);
        addMouseMotionListener(panMouseListener);
        addMouseWheelListener(new ZoomMouseWheelListener(this));
        // Separate adapter that turns pixel positions into coordinates for MapPanelMouseListeners,
        // independent of the panning listener.
        MouseAdapter mouseAdapter = new PanelMouseAdapter();
        addMouseMotionListener(mouseAdapter);
        addMouseListener(mouseAdapter);
    }

    public void addCustomMapSource(String sourceName, SlippyTileSource tileSource)
    {
        addTileSource(sourceName, tileSource);
    }

    public void addCustomMapSource(String sourceName, String urlPattern)
    {
        addCustomMapSource(sourceName, urlPattern, 17);
    }

    /**
     * The source name also serves as its cache subdirectory, so two custom sources never share
     * cached tiles unless they share a name.
     */
    public void addCustomMapSource(String sourceName, String urlPattern, int maximumZoom)
    {
        addTileSource(sourceName, getTileSource(tileCacheLocation, sourceName, new StringPatternInternetTileFetcher(urlPattern), maximumZoom));
    }

    public void enableCycleMap(String apiKey)
    {
        SlippyTileSource cyclemapTileSource = getTileSource(tileCacheLocation,
                "cyclemaptiles",
                new InternetSlippyTileFetcher("http://tile.thunderforest.com/cycle", "?apikey=" + apiKey),
                17);
        addTileSource(MAPNAME_CYCLEMAP, cyclemapTileSource);
    }

    public void enableBingSatelliteMap(String apiKey)
    {
        SlippyTileSource bingTileSource = getTileSource(tileCacheLocation, "satellitetiles", new BingSatelliteInternetTileFetcher(apiKey), 17);
        addTileSource(MAPNAME_BING_SATELLITE, bingTileSource);
    }

    /**
     * Registering a name that already exists replaces the old entry in mapSources.
     */
    private void addTileSource(String name, SlippyTileSource slippyTileSource)
    {
        slippyTileSource.setListener(new SlippyTileDownloadListener()
        {
            @Override
            public void tileDownloaded(SlippyTileNumber tile)
            {
                // Repaint on every finished tile so it appears without further user input;
                // failures only notify listeners, since nothing new can be drawn.
                repaint();
                for (TileDownloadListener tileDownloadListener : tileDownloadListeners)
                {
                    tileDownloadListener.tileDownloaded(tile);
                }
            }

            @Override
            public void downloadFailed(SlippyTileNumber tile)
            {
                for (TileDownloadListener tileDownloadListener : tileDownloadListeners)
                {
                    tileDownloadListener.downloadFailed(tile);
                }
            }
        });
        slippyTileSource.setName(name);
        mapSources.put(name, new MapSource(slippyTileSource, name));
    }

    private SlippyTileSource getTileSource(File tileCacheLocation, String tileSubdirectory, InternetSlippyTileFetcher slippyTileFetcher,
                                           int maximumZoom)
    {
        File mapTilesDirectory = new File(tileCacheLocation, tileSubdirectory);
        // The result of mkdir is not checked.
        if (!mapTilesDirectory.isDirectory())
        {
            mapTilesDirectory.mkdir();
        }
        return new SlippyTileSource(mapTilesDirectory, RAM_CACHE_SIZE_IN_TILES, slippyTileFetcher, getTileFetchPriority(), maximumZoom);
    }

    /**
     * Orders queued tile fetches by how far their zoom is from the current zoom, then by distance
     * from the view centre. Example with current zoom 10: tiles at 12 and 9 give 2 - 1 = 1, so
     * zoom 9 comes first. Tiles at 9 and 11 are both one step away (difference 0), so the lower
     * zoom, 9, wins. Tiles at the same zoom are ordered by the distance in metres from the tile
     * centre to the map centre.
     */
    private Comparator<SlippyTileNumber> getTileFetchPriority()
    {
        return new Comparator<SlippyTileNumber>()
                {
                    @Override
                    public int compare(SlippyTileNumber o1, SlippyTileNumber o2)
                    {
                        // Copied once so both zoom distances in this comparison use the same
                        // location.
                        NavigationLocation location = navigationLocation;
                        if (o1.getZoom() != o2.getZoom())
                        {
                            int difference = Math.abs(o1.getZoom() - location.getZoom()) - Math.abs(o2.getZoom() - location.getZoom());
                            if (difference != 0)
                            {
                                return difference;
                            }
                            return o1.getZoom() - o2.getZoom(); // ambiguous
                        }
                        Coordinate mapCentre = getCentreCoordinate();
                        double distance1 = o1.getBounds().asGeoRectangle().getCentreCoordinate().distanceInMetres(mapCentre);
                        double distance2 = o2.getBounds().asGeoRectangle().getCentreCoordinate().distanceInMetres(mapCentre);
                        return (int) (distance1 - distance2);
                    }
                };
    }

    /**
     * Every navigation change, including panning, zooming and centring, goes through here so that
     * listeners and the display stay in step.
     */
    public void setNavigationLocation(NavigationLocation navigationLocation)
    {
        this.navigationLocation = navigationLocation;
        repaint();
        notifyNavigationListeners();
    }

    /**
     * Scrolls the map such that the given coordinate is in the centre of the map.
     *
     * @param coordinate to put in the centre
     * @param zoom       desired zoom level
     */
    public void scrollToCentreCoordinate(Coordinate coordinate, int zoom)
    {
        // A location is built at the target zoom only to measure how many degrees the panel spans
        // at that zoom.
        NavigationLocation targetLocation = new NavigationLocation(coordinate.getLatitude(), coordinate.getLongitude(), zoom);
        double viewWidthInDegrees = TileGeometry.xPixelsToDegreesLongitude(targetLocation, getWidth());
        double viewHeightInDegrees = TileGeometry.yPixelsToDegreesLatitude(targetLocation, getHeight());
        // Moves the top-left corner half a view up and half a view left of the target. Example: a
        // view 2° wide and 1° high centred on (50, 10) gets its top-left corner at (50.5, 9).
        NavigationLocation actual = new NavigationLocation(coordinate.getLatitude() + viewHeightInDegrees / 2, coordinate.getLongitude() - viewWidthInDegrees / 2, zoom);
        setNavigationLocation(actual);
    }

    private void notifyNavigationListeners()
    {
        for (NavigationListener navigationListener : navigationListeners)
        {
            navigationListener.locationChanged(navigationLocation);
        }
    }

    public NavigationLocation getNavigationLocation()
    {
        return navigationLocation;
    }

    /**
     * Makes the map easily distinguishable from other areas in the given coordinates until {@link #setHighlightedAreas} is called again
     *
     * @param areas The areas to highlight. Pass an empty list to remove highlighting
     */
    public void setHighlightedAreas(List<GeoRectangle> areas)
    {
        // Copies the list so later changes by the caller have no effect. An empty list leaves
        // calculateHighlightedArea with a null result, which removes highlighting. A null argument
        // throws from the ArrayList constructor.
        highlightedAreas = new ArrayList<>(areas);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        // Works on a copy of the graphics so clip changes never reach Swing's shared Graphics
        // object.
        Graphics2D g2 = (Graphics2D) g.create();
        Shape originalClip = g2.getClip();
        Area highlightedArea = calculateHighlightedArea();
        if (highlightedArea != null)
        {
            // First pass draws only inside the highlighted region, at each source's full opacity.
            g2.clip(highlightedArea);
        }
        for (String mapSourceName : paintOrder)
        {
            MapSource mapSource = mapSources.get(mapSourceName);
            if (mapSource == null)
            {
                continue;
            }
            mapSource.tilePainter.paintMap(navigationLocation, g2, getWidth(), getHeight(), mapSource.opacity);
        }
        if (highlightedArea != null)
        {
            // Second pass covers everything outside the highlight at half opacity, so a source at
            // 1.0 is drawn at 0.5 there. The first pass did not draw in this region, so nothing is
            // painted twice.
            Area outside = new Area(originalClip);
            outside.subtract(highlightedArea);
            g2.setClip(outside);
            for (String mapSourceName : paintOrder)
            {
                MapSource mapSource = mapSources.get(mapSourceName);
                if (mapSource == null)
                {
                    continue;
                }
                mapSource.tilePainter.paintMap(navigationLocation, g2, getWidth(), getHeight(), mapSource.opacity / 2);
            }
            // The original clip is restored so overlay painters can draw across the whole panel.
            g2.setClip(originalClip);
        }
        // Overlay painters draw after all tile layers, each on its own graphics copy, so a
        // painter's transform or clip changes cannot affect the next one.
        for (MapPanelPainter mapPanelPainter : mapPanelPainters)
        {
            Graphics2D painterGraphics = (Graphics2D) g2.create();
            mapPanelPainter.paintOnMap(painterGraphics, this);
            painterGraphics.dispose();
        }
        g2.dispose();
    }

    /**
     * Counts paint timestamps within 2000 ms of the newest one, then trims older entries from the
     * list. The list must be non-empty, because the newest entry is read first.
     */
    private int calculateFrameRate()
    {
        long currentTime = paintTimes.get(paintTimes.size()-1);
        int paints = 0;
        int cutoff = 2000; // consider the last few seconds
        for (int i=paintTimes.size()-1;i>=0;i--)
        {
            if (currentTime - paintTimes.get(i) > cutoff)
            {
                paintTimes.subList(0, i).clear();
                break;
            }
            paints++;
        }
        return paints;
    }

    /**
     * Converts each geographic rectangle to a pixel rectangle and unions them into one Area. The
     * top-left corner comes from (maxY, longitude), the width from the top-right corner and the
     * height from the bottom-left corner. Returns null when there are no areas.
     */
    private Area calculateHighlightedArea()
    {
        if (highlightedAreas == null)
        {
            return null;
        }
        Area result = null;
        for (GeoRectangle bounds : highlightedAreas)
        {
            Point topLeft = getPixelPoint(new CoordinateImpl(bounds.getMaxY(), bounds.getLongitude()));
            Point topRight = getPixelPoint(new CoordinateImpl(bounds.getMaxY(), bounds.getMaxX()));
            Point bottomLeft = getPixelPoint(new CoordinateImpl(bounds.getLatitude(), bounds.getLongitude()));
            Rectangle rectangle = new Rectangle(topLeft.getX(), topLeft.getY(), topRight.getX() - topLeft.getX(), bottomLeft.getY() - topLeft.getY());
            Area area = new Area(rectangle);
            if (result==null)
            {
                result=area;
            }
            else
            {
                result.add(area);
            }
        }
        return result;
    }

    /**
     * Returns the visible area as a GeoRectangle whose latitude is the bottom edge (top latitude
     * minus view height) and whose longitude is the left edge.
     */
    public GeoRectangle getBoundingBox()
    {
        double viewWidthInDegrees = TileGeometry.xPixelsToDegreesLongitude(navigationLocation, getWidth());
        double viewHeightInDegrees = TileGeometry.yPixelsToDegreesLatitude(navigationLocation, getHeight());
        return new GeoRectangle(navigationLocation.getLat() - viewHeightInDegrees, navigationLocation.getLng(), viewWidthInDegrees, viewHeightInDegrees);
    }

    /**
     * Maps a panel pixel to a coordinate by adding the pixel offset, converted to degrees, to the
     * top-left corner: latitude decreases downwards and longitude increases to the right. Pixels
     * outside the panel throw an exception. A result outside legal latitude or longitude, for
     * example past the map edge at low zoom, returns null.
     */
    public Coordinate getCoordinate(int xPixel, int yPixel)
    {
        if (xPixel < 0 || xPixel >= getWidth())
        {
            throw new IllegalArgumentException("xPixel must be between 0 and width-1 (" + (getWidth() - 1) + "). value=" + xPixel);
        }
        if (yPixel < 0 || yPixel >= getHeight())
        {
            throw new IllegalArgumentException("yPixel must be between 0 and height-1 (" + (getHeight() - 1) + "). value=" + yPixel);
        }
        double lngAdjust = TileGeometry.xPixelsToDegreesLongitude(navigationLocation, xPixel);
        double latAdjust = TileGeometry.yPixelsToDegreesLatitude(navigationLocation, yPixel);
        double latitude = navigationLocation.getLat() - latAdjust;
        double longitude = navigationLocation.getLng() + lngAdjust;
        if (!CoordinateImpl.isLegalCoordinate(latitude, longitude))
        {
            return null;
        }
        return new CoordinateImpl(latitude, longitude);
    }

    public Point getPixelPoint(Coordinate coordinate)
    {
        return tileGeometry.getPoint(navigationLocation, coordinate.getLongitude(), coordinate.getLatitude());
    }

    public void addPainter(MapPanelPainter mapPanelPainter)
    {
        mapPanelPainters.add(mapPanelPainter);
    }

    public void addMapPanelMouseListener(MapPanelMouseListener mapPanelMouseListener)
    {
        mapPanelMouseListeners.add(mapPanelMouseListener);
    }

    public void addNavigationListener(NavigationListener navigationListener)
    {
        navigationListeners.add(navigationListener);
    }

    public void addTileDownloadListener(TileDownloadListener tileDownloadListener)
    {
        tileDownloadListeners.add(tileDownloadListener);
    }

    /**
     * Both ends are projected against the current top-left location, so the line follows the map
     * as it pans and zooms.
     */
    public void drawLine(Graphics2D g2, Coordinate start, Coordinate end)
    {
        Point startPoint = tileGeometry.getPoint(navigationLocation, start.getLongitude(), start.getLatitude());
        Point endPoint = tileGeometry.getPoint(navigationLocation, end.getLongitude(), end.getLatitude());
        g2.drawLine(startPoint.getX(), startPoint.getY(), endPoint.getX(), endPoint.getY());
    }

    public void drawImage(Graphics2D g2, BufferedImage image, Coordinate coordinate)
    {
        Point point = tileGeometry.getPoint(navigationLocation, coordinate.getLongitude(), coordinate.getLatitude());
        // Offsets by half the image size so the image is centred on the coordinate rather than
        // hanging from it.
        g2.drawImage(image, point.getX() - image.getWidth() / 2, point.getY() - image.getHeight() / 2, null);
    }

    /**
     * Searches from MAX_ZOOM down to 1 for the deepest zoom at which the panel, measured in tiles,
     * spans more degrees than the rectangle in both directions. Tile size is read at the
     * rectangle's own latitude and longitude. Example: a panel exactly two tiles wide covers 2 ×
     * tileWidth degrees. If no zoom fits, the location is left unchanged, because zoom 0 is never
     * tried.
     */
    public void scrollToBoundingBox(GeoRectangle geoRectangle)
    {
        double numberOfTilesWide = (double) getWidth() / TileGeometry.TILE_WIDTH;
        double numberOfTilesHigh = (double) getHeight() / TileGeometry.TILE_HEIGHT;
        for (int zoom = MAX_ZOOM; zoom > 0; zoom--)
        {
            SlippyTileNumber.BoundingBox bounds = SlippyTileNumber.getSlippyTileFromLatLng(geoRectangle.getLatitude(), geoRectangle.getLongitude(), zoom).getBounds();
            double tileWidth = bounds.getWidth();
            double totalWidth = tileWidth * numberOfTilesWide;
            double tileHeight = bounds.getHeight();
            double totalHeight = tileHeight * numberOfTilesHigh;
            if (totalWidth > geoRectangle.getWidth() && totalHeight > geoRectangle.getHeight())
            {
                // this zoom will fit the map
                double longitude = geoRectangle.getLongitude() - (totalWidth - geoRectangle.getWidth()) / 2;
                double latitude = geoRectangle.getMaxY() + (totalHeight - geoRectangle.getHeight()) / 2;
                setNavigationLocation(new NavigationLocation(latitude, longitude, zoom));
                break;
            }
        }
    }

    public Coordinate getCentreCoordinate()
    {
        return getBoundingBox().getCentreCoordinate();
    }

    public void displaySatelliteMap()
    {
        setMapEnabled(MAPNAME_BING_SATELLITE);
    }

    /**
     * Asks every painted source to reload the tiles that cover the current view.
     */
    public void refreshMaps()
    {
        List<SlippyTileNumber> tiles = tileGeometry.getTiles(getNavigationLocation(), getWidth(), getHeight());
        for (String mapSourceName : paintOrder)
        {
            MapSource mapSource = mapSources.get(mapSourceName);
            if (mapSource == null)
            {
                continue;
            }
            mapSource.tileSource.refreshTiles(tiles);
        }
    }

    /**
     * Clamps the new zoom to 0..MAX_ZOOM; for example, zooming out at 0 stays at 0. The current
     * view centre is measured before the change. A new top-left corner is then derived from the
     * view size at the new zoom, so the centre stays fixed.
     */
    private void changeZoom(int amount)
    {
        NavigationLocation navigationLocation = getNavigationLocation();
        int newZoom = navigationLocation.getZoom() + amount;
        newZoom = Math.min(newZoom, MapPanel.MAX_ZOOM);
        newZoom = Math.max(newZoom, 0); // don't zoom below 0

        // now scroll position
        NavigationLocation zoomedLocation = new NavigationLocation(navigationLocation.getLat(), navigationLocation.getLng(), newZoom);
        double viewWidthInDegrees = TileGeometry.xPixelsToDegreesLongitude(zoomedLocation, getWidth());
        double viewHeightInDegrees = TileGeometry.yPixelsToDegreesLatitude(zoomedLocation, getHeight());
        Coordinate centreCoordinate = getCentreCoordinate();
        NavigationLocation newLocation = new NavigationLocation(centreCoordinate.getLatitude() + viewHeightInDegrees / 2, centreCoordinate.getLongitude() - viewWidthInDegrees / 2, newZoom);

        setNavigationLocation(newLocation);
    }

    public void zoomIn()
    {
        changeZoom(1);
    }

    public void zoomOut()
    {
        changeZoom(-1);
    }

    public void displayCycleMap()
    {
        setMapEnabled(MAPNAME_CYCLEMAP);
    }

    /**
     * Replaces the paint order with just this map and resets its opacity to 1. For an unregistered
     * name no source is painted, but the order is still replaced.
     */
    private void setMapEnabled(String mapname)
    {
        paintOrder = Arrays.asList(mapname);
        MapSource source = mapSources.get(mapname);
        if (source != null)
        {
            source.opacity = 1.0f;
        }
    }

    /**
     * Changes which maps are displayed and the paint order.
     *
     * @param mapNames The map names, bottom map layer first. See {@link #MAPNAME_BING_SATELLITE}
     */
    public void setMapPaintOrder(List<String> mapNames)
    {
        // Copies the names, so later edits to the caller's list do not change the layers being
        // painted.
        paintOrder = new CopyOnWriteArrayList<>(mapNames);
    }

    /**
     * Changes the opacity of a map being displayed
     * @param mapname One of:
     * {@link #MAPNAME_BING_SATELLITE}
     * {@link #MAPNAME_CYCLEMAP}
     * {@link #MAPNAME_MAPNIK}
     * @param opacity 0 is invisible, 1 is fully opaque.
     */
    public void setMapOpacity(String mapname, float opacity)
    {
        MapSource mapSource = mapSources.get(mapname);
        if (mapSource != null)
        {
            mapSource.opacity = opacity;
        }
    }

    public void displayDefaultMap()
    {
        setMapEnabled(MAPNAME_MAPNIK);
    }

    /**
     * Displays the given map with no other map displayed
     *
     * @param mapName one of {@link #MAPNAME_BING_SATELLITE}, {@link #MAPNAME_CYCLEMAP}, {@link #MAPNAME_MAPNIK}
     */
    public void displayMap(String mapName)
    {
        setMapEnabled(mapName);
    }

    /**
     * Draws the four edges in turn, clockwise from the top-left corner.
     */
    public void drawRectangle(Graphics2D g2, GeoRectangle rectangle)
    {
        drawLine(g2, rectangle.getTopLeft(), rectangle.getTopRight());
        drawLine(g2, rectangle.getTopRight(), rectangle.getBottomRight());
        drawLine(g2, rectangle.getBottomRight(), rectangle.getBottomLeft());
        drawLine(g2, rectangle.getBottomLeft(), rectangle.getTopLeft());
    }

    /**
     * Returns the sources in paint order, bottom layer first, leaving out names with no registered
     * source.
     */
    public Collection<SlippyTileSource> getEnabledTileSources()
    {
        Collection<SlippyTileSource> result = new ArrayList<>();
        for (String key : paintOrder)
        {
            MapSource mapSource = mapSources.get(key);
            if (mapSource == null)
            {
                continue;
            }
            result.add(mapSource.tileSource);
        }
        return result;
    }

    /**
     * Groups a tile source with its painter and its current opacity under one name.
     */
    private static class MapSource
    {
        String name;
        SlippyTileSource tileSource;
        TilePainter tilePainter;
        float opacity;

        private MapSource(SlippyTileSource tileSource, String name)
        {
            this.tileSource = tileSource;
            this.name = name;
            this.opacity = 1.0f;
            // The painter is tied to this source and to the shared tile size, so each layer draws
            // from its own cache.
            tilePainter = new TilePainter(TileGeometry.TILE_WIDTH, TileGeometry.TILE_HEIGHT, tileSource);
        }
    }

    private class PanelMouseAdapter extends MouseAdapter
    {
        /**
         * Coordinates outside the legal range come back as null from getCoordinate and are not
         * forwarded to listeners.
         */
        public void mouseMoved(MouseEvent e)
        {
            Coordinate coordinate = getCoordinate(e.getX(), e.getY());
            if (coordinate == null)
            {
                return;
            }
            for (MapPanelMouseListener mapPanelMouseListener : mapPanelMouseListeners)
            {
                mapPanelMouseListener.mouseMoved(coordinate.getLatitude(), coordinate.getLongitude(), e);
            }
        }

        public void mouseClicked(MouseEvent e)
        {
            Coordinate coordinate = getCoordinate(e.getX(), e.getY());
            if (coordinate == null)
            {
                return;
            }
            for (MapPanelMouseListener mapPanelMouseListener : mapPanelMouseListeners)
            {
                mapPanelMouseListener.mouseClicked(coordinate.getLatitude(), coordinate.getLongitude(), e);
            }
        }

        public void mousePressed(MouseEvent e)
        {
            Coordinate coordinate = getCoordinate(e.getX(), e.getY());
            if (coordinate == null)
            {
                return;
            }
            for (MapPanelMouseListener mapPanelMouseListener : mapPanelMouseListeners)
            {
                mapPanelMouseListener.mousePressed(coordinate.getLatitude(), coordinate.getLongitude(), e);
            }
        }
    }
}
