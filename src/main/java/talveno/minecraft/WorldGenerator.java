/*
 * Writes a Minecraft world for a geographic rectangle. It creates a level with a spawn point on
 * the ground, then fills one column per metre cell with sandstone topped by dirt at a scaled SRTM
 * elevation. OSM streets from one cached tile are then drawn as single blocks at surface height,
 * and the world is saved. The elevation conversion throws IllegalStateException when elevation
 * data is missing or the result falls outside 0 to 255, which stops generation. main prints corner
 * round-trips through the coordinate system before generating one area.
 */
package talveno.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.morbz.minecraft.blocks.DirtBlock;
import net.morbz.minecraft.blocks.IBlock;
import net.morbz.minecraft.blocks.SandstoneBlock;
import net.morbz.minecraft.blocks.SimpleBlock;
import net.morbz.minecraft.blocks.StoneBlock;
import net.morbz.minecraft.level.FlatGenerator;
import net.morbz.minecraft.level.GameType;
import net.morbz.minecraft.level.IGenerator;
import net.morbz.minecraft.level.Level;
import net.morbz.minecraft.world.World;

import org.jgrapht.Graph;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevationsrtm.ElevationServiceSRTM;
import talveno.osm.elevationsrtm.FileSRTMCache;
import talveno.osm.elevationsrtm.MemoryElevationSRTMTileCache;
import talveno.osm.mapfetch.FileOSMTileCache;
import talveno.osm.mapfetch.MapBuilder;
import talveno.osm.mappanel.Point;
import talveno.osm.slippymaps.SlippyTileNumber;

public class WorldGenerator {

    /**
     * Backed by an in-memory tile cache of 10 tiles and a file cache in the given directory. The
     * third argument is a lambda that returns null for every tile point.
     */
    private ElevationService elevationService;
    private FileOSMTileCache osmTileCache;
    /**
     * Subtracted from the raw elevation before halving, so a raw elevation equal to this value
     * maps to block height 0.
     */
    private int baseElevation;

    public WorldGenerator(String elevationStorageDirectory, String osmTileCacheDirectory, int baseElevation) {

        elevationService = new ElevationServiceSRTM(new MemoryElevationSRTMTileCache(10),
                new FileSRTMCache(new File(elevationStorageDirectory), 3601), tilePoint -> null);

        this.baseElevation = baseElevation;

        osmTileCache = new FileOSMTileCache(new File(osmTileCacheDirectory));
    }

    /**
     * The order matters. The base world already needs elevation for the spawn point, and terrain
     * is built before streets so that each street block replaces the dirt block at the same
     * height.
     */
    public void generateWorld(String name, GeoRectangle area) {

        CoordinateSystem coordinateSystem = new CoordinateSystem(area);
        World world = createBaseWorld(name, coordinateSystem);
        createTerrain(coordinateSystem, world);

        // The graph comes from a single zoom-10 tile chosen from the area's latitude and
        // longitude. Streets outside the area are filtered point by point in addStreet.
        Graph<Location, Street> graph = createGraph(area);

        for (Street street : graph.edgeSet()) {
            addStreet(world, street, coordinateSystem);
        }

        try {
            // A failed save is only printed and not rethrown, so the caller gets no signal that it
            // failed.
            world.save();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each tag is checked with its own if, but no two checks match the same tag. Tags not listed,
     * such as footway, leave block null and are skipped.
     */
    private void addStreet(World world, Street street, CoordinateSystem coordinateSystem) {
        System.out.println("Checking " + street.getName() + " (" + street.getHighwayTag() + ")");
        String highwayTag = street.getHighwayTag();
        
        IBlock block = null;
        if (highwayTag.equals("residential")) {
            block = StoneBlock.STONE;
        }
        if (highwayTag.equals("tertiary")) {
            block = StoneBlock.STONE;
        }
        if (highwayTag.equals("secondary")) {
            block = StoneBlock.STONE;
        }
        if (highwayTag.equals("service")) {
            block = SimpleBlock.OBSIDIAN;
        }
        if (highwayTag.equals("path")) {
            block = SimpleBlock.CLAY;
        }
        if (highwayTag.equals("stream") || highwayTag.equals("river")) {
            block = SimpleBlock.WATER;
        }
        if (highwayTag.equals("track")) {
            block = SandstoneBlock.NORMAL;
        }
        
        if (block != null) {
            
            // A location outside the coordinate system resets lastCoordinate, so no segment is
            // drawn across the map edge; the street resumes from the next inside point. Same-cell
            // pairs keep the older start point.
            Coordinate lastCoordinate = null;
            for (Location location : street.getAllLocations()) {
                if (!coordinateSystem.contains(location)) {
                    // off the map
                    lastCoordinate = null;
                    continue;
                }

                if (lastCoordinate == null) {
                    lastCoordinate = location;
                    continue;
                }

                System.out.println("Processing " + street);

                Point start = coordinateSystem.getPoint(lastCoordinate);
                Point end = coordinateSystem.getPoint(location);
                if (end.equals(start)) {
                    continue;
                }

                // The points returned exclude both segment ends, so the cells at the street nodes
                // are set only if another segment's samples land on them.
                List<Point> pointsBetween = getPointsBetween(start.getX(), start.getY(), end.getX(), end.getY());
                for (Point point : pointsBetween) {

                    // Converts the point back to a coordinate so that elevation is sampled at the
                    // block's own cell, not interpolated between nodes.
                    Coordinate coordinate = coordinateSystem.getCoordinate(point);
                    int minecraftElevation = getMinecraftElevation(coordinate);
                    // The map point's y becomes the world's z axis, and elevation becomes the
                    // world's y.
                    world.setBlock(point.getX(), minecraftElevation, point.getY(), block);
                }

                lastCoordinate = location;
            }
        }
    }

    /**
     * Example: with baseElevation 520, a raw 700 gives 90. A raw 500 gives -10 and throws. A raw
     * 519 gives -1/2, which integer division truncates to 0, so it passes. A negative raw value is
     * treated as missing.
     */
    private int getMinecraftElevation(Coordinate coordinate) {
        int rawElevation = elevationService.getElevation(coordinate);
        if (rawElevation < 0) {
            throw new IllegalStateException("Elevation not found");
        }

        int elevation = (rawElevation - baseElevation) / 2;
        if (elevation > 255) {
            throw new IllegalStateException("Elevation too high: " + elevation);
        }
        if (elevation < 0) {
            throw new IllegalStateException("Elevation too low: " + elevation);
        }
        return elevation;
    }

    /**
     * Draws no points when x1 == x2.
     */
    private List<Point> getPointsBetween(int x1, int y1, int x2, int y2) {

        if (x2 == x1) {
            return new ArrayList<>(); // not supported.. return empty list
        }

        // work out equation
        double m = (double) (y2 - y1) / (x2 - x1);
        double c = y1 - m * x1;

        // iterate over geography
        int numOfPoints = (int) Math.sqrt(Math.abs(x1 - x2) * Math.abs(x1 - x2) + Math.abs(y1 - y2) * Math.abs(y1 - y2));
        List<Point> result = new ArrayList<>();
        double increment = (double) (x2 - x1) / numOfPoints;
        // The sign of increment sets the direction of travel, and the strict comparison stops
        // before x2. For example, (4,0) to (0,0) has an increment of -1 and yields (3,0), (2,0)
        // and (1,0), with neither end included.
        for (double i = x1 + increment; increment > 0 ? i < x2 : i > x2; i += increment) {
            int x = (int) i;
            int y = (int) (m * i + c);
            Point newPoint = new Point(x, y);
            result.add(newPoint);
        }

        return result;
    }

    private Graph<Location, Street> createGraph(GeoRectangle area) {
        MapBuilder mapBuilder = new MapBuilder();

        SlippyTileNumber tile = SlippyTileNumber.getSlippyTileFromLatLng(area.getLatitude(),
                area.getLongitude(), 10);

        mapBuilder.addToGraph(osmTileCache.getOSMDataAsStream(tile));

        return mapBuilder.createCompletedGraph();
    }

    private void createTerrain(CoordinateSystem coordinateSystem, World world) {
        // Each metre of the area's width and height becomes one block column, with map x as world
        // x and map y as world z.
        for (int x = 0; x < coordinateSystem.getWidthInMetres(); x++) {
            for (int y = 0; y < coordinateSystem.getHeightInMetres(); y++) {
                Coordinate coordinate = coordinateSystem.getCoordinate(new Point(x, y));
                int elevation = getMinecraftElevation(coordinate);

                // Fills heights 0 to elevation inclusive, so each column holds elevation+1 blocks,
                // and dirt sits only on the top one.
                for (int z = 0; z <= elevation; z++) {
                    world.setBlock(x, z, y, z == elevation ? DirtBlock.DIRT : SandstoneBlock.NORMAL);
                }
            }
            // Prints progress once per x column.
            System.out.println("x=" + x);
        }
    }

    private World createBaseWorld(String name, CoordinateSystem coordinateSystem) {
        IGenerator generator = new FlatGenerator();
        Level level = new Level(name, generator);

        level.setGameType(GameType.CREATIVE);
        level.setAllowCommands(true);

        // The spawn is placed at the centre cell, using integer halves of the width and height.
        Point spawnPoint = new Point(coordinateSystem.getWidthInMetres() / 2,
                coordinateSystem.getHeightInMetres() / 2);
        Coordinate spawnCoordinate = coordinateSystem.getCoordinate(spawnPoint);
        int elevation = getMinecraftElevation(spawnCoordinate);

        // The spawn is set two blocks above the ground at the centre.
        level.setSpawnPoint(spawnPoint.getX(), elevation + 2, spawnPoint.getY());

        return new World(level);
    }

    public static void main(String[] args) {
        WorldGenerator worldGenerator = new WorldGenerator("C:\\Users\\jdoe\\Downloads\\AdventureRoutePlannerMaps\\AdventurePlannerData\\ElevationDataSRTM1",
                "C:\\Users\\jdoe\\Downloads\\AdventureRoutePlannerMaps\\AdventurePlannerData\\MapCache\\osmdata",
                520);
        GeoRectangle rectangle = new GeoRectangle(-34.0461, 151.0356, 0.0144, 0.0109);

        GeoRectangle wombeyan = new GeoRectangle(-34.306, 149.988, 0.01, 0.01);

        CoordinateSystem coordinateSystem = new CoordinateSystem(wombeyan);
        System.out.println("Width=" + coordinateSystem.getWidthInMetres());
        System.out.println("Height=" + coordinateSystem.getHeightInMetres());

        Coordinate topLeft = coordinateSystem.getCoordinate(new Point(0, 0));
        System.out.println("Top Left=" + topLeft);
        Point topLeftPoint = coordinateSystem.getPoint(topLeft);
        System.out.println("Convert back = " + topLeftPoint);

        // The corner points use the full width and height, one beyond the last column that
        // createTerrain fills.
        Coordinate topRight = coordinateSystem.getCoordinate(new Point(coordinateSystem.getWidthInMetres(), 0));
        System.out.println("Top Right=" + topRight);
        Point topRightPoint = coordinateSystem.getPoint(topRight);
        System.out.println("Convert back = " + topRightPoint);

        Coordinate bottomRight = coordinateSystem.getCoordinate(new Point(coordinateSystem.getWidthInMetres(),
                coordinateSystem.getHeightInMetres()));
        System.out.println("Bottom Right=" + bottomRight);
        Point bottomRightPoint = coordinateSystem.getPoint(bottomRight);
        System.out.println("Convert back = " + bottomRightPoint);

        // The area's width and height are printed first, and both go into the nested loop in
        // createTerrain.
        worldGenerator.generateWorld("Wombeyan", wombeyan);
    }

}
