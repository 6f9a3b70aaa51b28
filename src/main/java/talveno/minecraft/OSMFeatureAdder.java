/*
 * Builds a grid the same size as the generator's data, recording which surface style covers each
 * cell. The grid corners are translated to GPS to form a bounding box. OSM data for that box is
 * downloaded, turned into a street graph, and each street's segments are rasterised into the grid
 * with a square brush. GPX tracks from a folder are painted afterwards, so they overwrite OSM
 * features in the cells they share. Cells that no feature touches stay null. The method returns
 * null when a corner cannot be translated or the download throws an IOException.
 */
package talveno.minecraft;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import nu.xom.ParsingException;

import org.jgrapht.graph.DirectedWeightedPseudograph;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.mapfetch.MapBuilder;
import talveno.osm.mapfetch.OSMOverpassMapDownloader;
import talveno.osm.mappanel.Point;

/**
 * This class is responsible for getting OpenStreetMap highways and GPX routes
 * and adding them to the terrain. This includes roads, paths, streams etc
 */
public class OSMFeatureAdder {

    /**
     * Supplies the grid size, the translations between grid and GPS in both directions, and the
     * cell size that every method here relies on.
     */
    private ElvisWorldGenerator elvisWorldGenerator;

    public OSMFeatureAdder(ElvisWorldGenerator elvisWorldGenerator) {
        this.elvisWorldGenerator = elvisWorldGenerator;
    }

    /**
     * Requires a data grid with at least one row, since it reads getData()[0]. The folder is
     * checked only after the download, so a missing folder throws IllegalArgumentException late.
     */
    public HighwayType[][] addOsmFeatures(File folderWithFiles) {

        // Get the area
        Coordinate topLeft = elvisWorldGenerator.translateMinecraftCoordinateToGPS(0, 0);
        // Uses the last index on each axis so that the box spans the whole grid.
        Coordinate bottomRight = elvisWorldGenerator.translateMinecraftCoordinateToGPS(
                elvisWorldGenerator.getData().length - 1,
                elvisWorldGenerator.getData()[0].length - 1);

        if (topLeft == null || bottomRight == null) {
            return null;
        }

        GeoRectangle boundingBox = GeoRectangle.getBoundingBox(topLeft, bottomRight);
        // Indexed [x][y] to match the data grid, and it shares its bounds.
        HighwayType[][] result = new HighwayType[elvisWorldGenerator.getData().length][elvisWorldGenerator.getData()[0].length];

        try {
            System.out.println("Downloading OSM Data");
            String xmlData = new OSMOverpassMapDownloader(60000).getXML(boundingBox);
            System.out.println(xmlData);

            MapBuilder mapBuilder = new MapBuilder();
            // The XML string is re-encoded as UTF-8 bytes because MapBuilder reads from an input
            // stream.
            mapBuilder.addToGraph(new ByteArrayInputStream(xmlData.getBytes(StandardCharsets.UTF_8)));

            DirectedWeightedPseudograph<Location, Street> graph = mapBuilder.createCompletedGraph();

            // Overlapping streets overwrite one another, so the order of the edge set decides
            // which style ends up in a shared cell.
            for (Street street : graph.edgeSet()) {
                addStreet(result, street);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Painted after the OSM streets, so GPS tracks win wherever they overlap.
        List<Street> gpxRoutes = readGPXFiles(folderWithFiles);
        for (Street street : gpxRoutes) {
            addStreet(result, street);
        }

        return result;
    }

    /**
     * Builds one street per .gpx file, tagged "gps". Files that fail to read or parse are printed
     * and skipped, and files without track points are skipped. Throws if the path is missing or is not a directory.
     */
    private List<Street> readGPXFiles(File directoryWithFiles) {
        if (!directoryWithFiles.exists()) {
            throw new IllegalArgumentException("Directory does not exist: " + directoryWithFiles);
        }

        if (!directoryWithFiles.isDirectory()) {
            throw new IllegalArgumentException("File exists, but is not a directory: " + directoryWithFiles);
        }

        // The suffix match is case-sensitive, so a file ending in ".GPX" is ignored.
        File[] files = directoryWithFiles.listFiles((File dir, String name) -> {
            return name.endsWith(".gpx");
        });

        if (files == null) {
            throw new RuntimeException("List of files is null (should not happen): " + directoryWithFiles);
        }

        List<Street> result = new ArrayList<>();

        for (File gpxFile : files) {
            try {
                List<Location> locations = GPXReader.getCoordinatesFromGPX(gpxFile);
                if (locations.isEmpty()) {
                    continue;
                }

                Street street = new Street();
                street.setStreetNodes(locations);
                // A track is treated as a single street running from its first point to its last.
                street.setStartAndEndLocation(locations.get(0), locations.get(locations.size() - 1));
                street.setHighwayTag("gps");

                result.add(street);
            } catch (IOException | ParsingException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Maps the tag to a style. Any non-empty tag not listed falls back to PAVED_ROAD, and an empty
     * tag leaves the style null, so nothing is drawn.
     */
    private void addStreet(HighwayType[][] blocks, Street street) {
        String highwayTag = street.getHighwayTag();

        HighwayType highwayType = null;

        if (highwayTag.equals("path") || highwayTag.equals("footway") || highwayTag.equals("steps")) {
            highwayType = HighwayType.WALKING_TRACK;
        } else if (highwayTag.equals("stream")) {
            highwayType = HighwayType.STREAM;
        } else if (highwayTag.equals("river")) {
            highwayType = HighwayType.RIVER;
        } else if (highwayTag.equals("track")) {
            highwayType = HighwayType.FIRETRAIL;
        } else if (highwayTag.equals("gps")) {
            highwayType = HighwayType.GPS;
        } else if (highwayTag.length() > 0) {
            highwayType = HighwayType.PAVED_ROAD;
        }

        if (highwayType != null) {

            Coordinate lastCoordinate = null;
            // Walks consecutive location pairs. When both ends land in the same cell,
            // lastCoordinate is not advanced, so the next segment is drawn from the older location
            // and short hops still add up.
            for (Location location : street.getAllLocations()) {
                if (lastCoordinate == null) {
                    lastCoordinate = location;
                    continue;
                }
                Point start = elvisWorldGenerator.translateGPSToMinecraftCoordinate(lastCoordinate);
                Point end = elvisWorldGenerator.translateGPSToMinecraftCoordinate(location);
                if (end.equals(start)) {
                    continue;
                }

                List<Point> pointsBetween = getPointsBetween(start.getX(), start.getY(), end.getX(), end.getY());
                for (Point point : pointsBetween) {
                    setSurfaceBlock(blocks, point, highwayType);
                }
                lastCoordinate = location;
            }
        }
    }

    private void setSurfaceBlock(HighwayType[][] blocks, Point point, HighwayType highwayType) {
        // Converts the width in metres into a brush size in cells. For example, 10 m at a cell
        // size of 2 gives 5.0, a ceiling of 5 and an offset of 2, so cells -2 to +2 around the
        // point are painted. With 4 m at a cell size of 3 the brush is 1.33, giving a ceiling of 2
        // and an offset of 0, so the point and the cell after it on each axis are painted.
        double brushSizeInBlocks = (double) highwayType.getWidthInMetres() / elvisWorldGenerator.getEffectiveCellSize();

        int effectiveBrushSize = (int) Math.ceil(brushSizeInBlocks);

        // Need to offset so we don't miss either side 
        int offset = (int) (brushSizeInBlocks / 2);

        for (int x = 0; x < effectiveBrushSize; x++) {
            for (int y = 0; y < effectiveBrushSize; y++) {

                int xx = point.getX() - offset + x;
                int yy = point.getY() - offset + y;

                // The brush is clipped at the grid edges, so features near the border are painted
                // only partly and no exception is thrown.
                if (xx < 0 || xx >= blocks.length || yy < 0 || yy >= blocks[xx].length) {
                    continue;
                }
                blocks[xx][yy] = highwayType;
            }
        }

    }

    /**
     * Gets all the points that are between the two geographic nodes (given in
     * the X,Y coordinates on the map)
     *
     * @param x1 node 1 x
     * @param y1 node 1 y
     * @param x2 node 2 x
     * @param y2 node 2 y
     * @return all the points on the map that lie between {x1,y1} and {x2,y2}
     */
    private List<Point> getPointsBetween(int x1, int y1, int x2, int y2) {

        // Swaps the endpoints so that x1 <= x2, which keeps the positive-step loop below working
        // for lines drawn in either direction.
        List<Point> result = new ArrayList<Point>();

        if (x2 < x1) {
            int xtemp = x2;
            int ytemp = y2;
            x2 = x1;
            y2 = y1;
            x1 = xtemp;
            y1 = ytemp;
        }

        if (x2 == x1) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                Point point = new Point(x1, y);
                result.add(point);
            }
            return result;
        }
        // Simple line rasterisation along the line equation
        result.add(new Point(x1, y1));

        // work out equation
        double m = (double) (y2 - y1) / (x2 - x1);
        // c is the y-intercept of y = m*x + c, and each sampled y is computed from it.
        double c = y1 - m * x1;

        // iterate over geography
        int numOfPoints = (int) Math.sqrt(Math.abs(x1 - x2) * Math.abs(x1 - x2) + Math.abs(y1 - y2) * Math.abs(y1 - y2));
        // The step count is the truncated Euclidean length, so the line gets about one sample per
        // unit of length. Because x2 > x1 at this point, the count is at least 1 and the division
        // is safe. For (0,0) to (3,4): m = 4/3, there are 5 steps of 0.6 in x, and the samples
        // give (0,0), (1,1), (1,2), (2,3) before (3,4).
        double increment = (double) (x2 - x1) / numOfPoints;
        // Floating-point accumulation may stop just short of x2, so the exact endpoint is appended
        // afterwards. The list can therefore contain duplicate points, which is harmless when
        // painting.
        for (double i = x1 + increment; i <= x2; i += increment) {
            int x = (int) i;
            int y = (int) (m * i + c);
            Point newPoint = new Point(x, y);
            result.add(newPoint);
        }
        result.add(new Point(x2, y2));

        return result;
    }

}
