/*
 * Tests ElvisWorldGenerator on small grids built from formulas: the folder validation messages,
 * how two 2 m tiles are placed in one array, the preview colour for negative heights, round trips
 * between Minecraft blocks and GPS, world generation with a hand-built LAS point cloud, and OSM
 * ways and GPX tracks laid onto the grid. Network requests go through StandIn, which points the
 * JVM's HTTP proxy at a local port that is either closed or served; each test clears the proxy in
 * a finally block.
 */
package talveno.minecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.morbz.minecraft.world.World;

import standin.StandIn;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.mappanel.Point;

public class ElvisWorldGeneratorTest {

    /**
     * Easting and northing in metres of tile A's south-west corner, in the projection of
     * MGA56_PRJ.
     */
    private static final int EAST = 300000;
    private static final int NORTH = 6250000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** 40 by 40 tiles of 2 m cells, B corner to corner north-east of A; base + 2 column + row. */
    private File twoTiles() throws Exception {
        File tiles = folder.newFolder("tiles");
        // Cell values of 100 + 2c + r, with r counted from the north row, let each assertion name
        // its source cell; B's values start at 300.
        TestGrids.writeAsc(new File(tiles, "a.asc"), EAST, NORTH, 2, 40, 40, (c, r) -> 100 + 2 * c + r);
        // B's corner lies 80 m, one 40-cell tile of 2 m, east and north of A's corner, so the two
        // tiles meet only at a corner.
        TestGrids.writeAsc(new File(tiles, "b.asc"), EAST + 80, NORTH + 80, 2, 40, 40, (c, r) -> 300 + 2 * c + r);
        TestGrids.write(new File(tiles, "tiles.prj"), TestGrids.MGA56_PRJ);
        return tiles;
    }

    private String validate(File directory) {
        // With false, mixed cell sizes stay an error; the mixed-size test shows that true accepts
        // them.
        return ElvisWorldGenerator.validateDirectoryWithFiles(directory, false);
    }

    @Test
    public void missingFolderIsReported() {
        assertTrue(validate(new File(folder.getRoot(), "x")).contains("does not exist"));
    }

    @Test
    public void fileIsNotAFolder() throws Exception {
        assertTrue(validate(folder.newFile()).contains("is not a directory"));
    }

    @Test
    public void folderWithoutAscFilesIsReported() throws Exception {
        assertTrue(validate(folder.newFolder()).contains("No files with extension \".asc\""));
    }

    @Test
    public void mixedCellSizesAreReportedUnlessOneMetreBecomesTwo() throws Exception {
        File tiles = folder.newFolder();
        TestGrids.writeAsc(new File(tiles, "a.asc"), 0, 0, 1, 2, 2, (c, r) -> 1);
        // a has 1 m cells and b has 2 m cells, so only the call with true returns null, meaning no
        // error.
        TestGrids.writeAsc(new File(tiles, "b.asc"), 2, 0, 2, 1, 1, (c, r) -> 1);
        assertTrue(validate(tiles).contains("different cell sizes"));
        assertNull(ElvisWorldGenerator.validateDirectoryWithFiles(tiles, true));
    }

    @Test
    public void tilesArePlacedByTheirCornersWithNorthAtRowZero() throws Exception {
        double[][] data = new ElvisWorldGenerator(twoTiles(), false, -1).getData();
        // The two tiles span 160 m in each direction, which is 80 cells of 2 m.
        assertEquals(80, data.length);
        assertEquals(80, data[0].length);
        // A is the south-west quarter, B the north-east; the other quarters are empty.
        assertEquals(100 + 78, data[39][40], 0);
        // Indices are [x][y] with y growing south: above, A's north-east cell (c 39, r 0) lands at
        // (39, 40); here, A's south-west cell (c 0, r 39) lands at (0, 79); next, B's north-east
        // cell lands at (79, 0).
        assertEquals(100 + 39, data[0][79], 0);
        assertEquals(300 + 78, data[79][0], 0);
        assertEquals(0, data[0][0], 0);
    }

    @Test
    public void previewColoursElevationsBelowZeroAsTheLowest() throws Exception {
        File tiles = folder.newFolder();
        TestGrids.writeAsc(new File(tiles, "coast.asc"), EAST, NORTH, 2, 20, 20, (c, r) -> c + r == 0 ? -3 : 50 + c);
        // Only column 0, row 0, which is the tile's north-west cell and pixel (0, 0), is below
        // zero, at -3.
        assertEquals(Color.BLUE.getRGB(), new ElvisWorldGenerator(tiles, false, -1).createImage().getRGB(0, 0));
    }

    @Test
    public void minecraftToGpsAndBackIsTheSameBlock() throws Exception {
        ElvisWorldGenerator generator = new ElvisWorldGenerator(twoTiles(), false, -1);
        Coordinate northWest = generator.translateMinecraftCoordinateToGPS(0, 0);
        Coordinate southEast = generator.translateMinecraftCoordinateToGPS(79, 79);
        // Minecraft x grows east and the second coordinate grows south, so block (0, 0) is
        // north-west of (79, 79).
        assertTrue(northWest.getLatitude() > southEast.getLatitude());
        assertTrue(northWest.getLongitude() < southEast.getLongitude());
        for (Point point : new Point[] {new Point(0, 0), new Point(17, 63), new Point(79, 79)}) {
            Coordinate gps = generator.translateMinecraftCoordinateToGPS(point.getX(), point.getY());
            assertEquals(point, generator.translateGPSToMinecraftCoordinate(gps));
        }
        // About a third of a 2 m cell south-east of block (17,63)'s north-west corner is inside that block.
        Coordinate corner = generator.translateMinecraftCoordinateToGPS(17, 63);
        // 0.000006 degrees of latitude is about 0.67 m, and 0.0000072 degrees of longitude near 34
        // degrees south is about the same.
        Coordinate inside = new CoordinateImpl(corner.getLatitude() - 0.000006, corner.getLongitude() + 0.0000072);
        assertEquals(new Point(17, 63), generator.translateGPSToMinecraftCoordinate(inside));
    }

    @Test
    public void createWorldSavesLevelAndRegions() throws Exception {
        File tiles = twoTiles();
        // Over tile A: ground (at the maximum x and y, which the generator skips), a tree 61 m
        // above the ground, a building and water; a tree west of the grid is left out.
        writeLas(new File(tiles, "a.las"), new double[] {EAST + 79, NORTH + 79, 180, 2},
                new double[] {EAST + 21, NORTH + 41, 200, 5}, new double[] {EAST + 50, NORTH + 30, 190, 6},
                new double[] {EAST + 30, NORTH + 60, 140, 9}, new double[] {EAST - 20, NORTH + 41, 200, 5});
        File saved = createAndSave(tiles);
        // The tree at cell (10,59): a log trunk under its leaves; the building and the water on top.
        List<String> tree = TestGrids.column(saved, 10, 59);
        // For cell (10, 59), x is 21 / 2 rounded down, and y is A's row (80 - 41) / 2 = 19 plus
        // B's 40 rows; the ground there is 100 + 20 + 19 = 139, so the tree at 200 is 61 m up.
        // Block 18 is leaves and block 17 is a log.
        assertEquals("18:4", tree.get(tree.size() - 1));
        assertEquals("17:0", tree.get(tree.size() - 2));
        // The building lands at (50 / 2, 40 + (80 - 30) / 2) = (25, 65), and the water at (30 / 2,
        // 40 + (80 - 60) / 2) = (15, 50); block 5 is planks and block 9 is water.
        assertEquals("5:4", TestGrids.topBlock(saved, 25, 65));
        assertEquals("9:0", TestGrids.topBlock(saved, 15, 50));
    }

    @Test
    public void unreadablePointCloudLeavesTheTerrain() throws Exception {
        File tiles = twoTiles();
        // A .las that cannot be opened: here a folder of that name.
        new File(tiles, "broken.las").mkdir();
        // The terrain without trees: a half-block surface (brick slab) where the test above has water.
        assertEquals("44:4", TestGrids.topBlock(createAndSave(tiles), 15, 50));
    }

    /** Generates and saves the world "Test"; Overpass is reached through a closed local port, so no OSM features. */
    private File createAndSave(File tiles) throws Exception {
        // Requests through the proxy fail at once on the closed port; stop runs in finally so the
        // proxy settings do not remain for later tests.
        StandIn.startClosed();
        World world;
        try {
            world = new ElvisWorldGenerator(tiles, false, -1).createWorld("Test");
        } finally {
            StandIn.stop();
        }
        File saves = folder.newFolder("saves");
        // The world is written to saves/Test, the folder that the column and topBlock helpers
        // read.
        world.save(saves);
        return new File(saves, "Test");
    }

    @Test
    public void osmWaysAndGpxTracksAreLaidOnTheGrid() throws Exception {
        File tiles = twoTiles();
        ElvisWorldGenerator generator = new ElvisWorldGenerator(tiles, false, -1);
        // Both ends lie on row 10, so the residential way crosses the grid west to east through
        // (40, 10).
        Coordinate west = generator.translateMinecraftCoordinateToGPS(10, 10);
        Coordinate east = generator.translateMinecraftCoordinateToGPS(70, 10);
        File osm = TestGrids.write(folder.newFile("area.osm"), "<osm version=\"0.6\">"
                + "<node id=\"1\" lat=\"" + west.getLatitude() + "\" lon=\"" + west.getLongitude() + "\"/>"
                + "<node id=\"2\" lat=\"" + east.getLatitude() + "\" lon=\"" + east.getLongitude() + "\"/>"
                + "<way id=\"3\"><nd ref=\"1\"/><nd ref=\"2\"/><tag k=\"highway\" v=\"residential\"/>"
                + "<tag k=\"name\" v=\"Mont\u00e9e du Ch\u00e2teau\"/></way></osm>");
        // The GPX track does the same along row 70, through (40, 70).
        Coordinate start = generator.translateMinecraftCoordinateToGPS(10, 70);
        Coordinate end = generator.translateMinecraftCoordinateToGPS(70, 70);
        TestGrids.write(new File(tiles, "walk.gpx"), "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>"
                + "<trkpt lat=\"" + start.getLatitude() + "\" lon=\"" + start.getLongitude() + "\"/>"
                + "<trkpt lat=\"" + end.getLatitude() + "\" lon=\"" + end.getLongitude() + "\"/></trkseg></trk></gpx>");
        // StandIn serves the OSM file, with the temporary root as its height folder, through the
        // proxy until stop runs in finally.
        StandIn.start(osm, folder.getRoot());
        HighwayType[][] blocks;
        try {
            blocks = new OSMFeatureAdder(generator).addOsmFeatures(tiles);
        } finally {
            StandIn.stop();
        }
        // A residential highway counts as a paved road; the cell between the two lines, (40, 40),
        // has no type.
        assertSame(HighwayType.PAVED_ROAD, blocks[40][10]);
        assertSame(HighwayType.GPS, blocks[40][70]);
        assertNull(blocks[40][40]);
    }

    /** Writes a LAS 1.2 file, point format 0, scale 0.01, of {x, y, z, classification} points. */
    private static void writeLas(File file, double[]... points) throws Exception {
        // The layout is a 227-byte header followed by 20-byte point records, as LAS 1.2 point
        // format 0 has; the buffer starts zeroed, so the point format and the coordinate offsets
        // stay 0.
        ByteBuffer las = ByteBuffer.allocate(227 + 20 * points.length).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets 24 and 25 hold version 1.2, 94 the header size, 96 where the points start, 105
        // the record length, 107 the point count and 111 the count of first returns.
        las.put("LASF".getBytes("US-ASCII")).put(24, (byte) 1).put(25, (byte) 2).putShort(94, (short) 227)
                .putInt(96, 227).putShort(105, (short) 20).putInt(107, points.length).putInt(111, points.length);
        for (int a = 0; a < 3; a++) {
            // For each axis a (x, y, z), the scale goes at 131 and the maximum and minimum at 179
            // and 187, plus 16 per axis; the seeds ensure the first point replaces them.
            las.putDouble(131 + 8 * a, 0.01).putDouble(179 + 16 * a, -1e9).putDouble(187 + 16 * a, 1e9);
            for (int i = 0; i < points.length; i++) {
                // Coordinates are stored in hundredths: NORTH + 80 m becomes 625,008,000, which
                // still fits in an int.
                las.putInt(227 + 20 * i + 4 * a, (int) Math.round(points[i][a] / 0.01));
                las.putDouble(179 + 16 * a, Math.max(las.getDouble(179 + 16 * a), points[i][a]));
                las.putDouble(187 + 16 * a, Math.min(las.getDouble(187 + 16 * a), points[i][a]));
                // Byte 14 set to 0x09 means return 1 of 1; byte 15 holds the classification: 2
                // ground, 5 high vegetation, 6 building, 9 water.
                las.put(227 + 20 * i + 14, (byte) 0x09).put(227 + 20 * i + 15, (byte) points[i][3]);
            }
        }
        Files.write(file.toPath(), las.array());
    }
}
