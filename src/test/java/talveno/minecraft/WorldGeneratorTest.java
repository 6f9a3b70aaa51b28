/*
 * Writes an SRTM1 elevation tile and an OSM tile file into temporary folders, runs WorldGenerator
 * over a tiny area, then reads the saved world back through TestGrids. A track, a stream and a
 * one-way path are laid on fixed block rows, and each must leave its own top block at x 15, while
 * a row between them keeps plain ground. The spawn height in level.dat must sit two above the
 * highest block of the spawn column. The world is saved in the working folder, so deleteWorld
 * removes it after every test.
 */
package talveno.minecraft;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.mappanel.Point;
import talveno.osm.slippymaps.SlippyTileNumber;

import static org.junit.Assert.assertEquals;

/**
 * Generates a tiny world. World.save() writes into the working folder, so the world folder is
 * looked for there and deleted afterwards.
 */
public class WorldGeneratorTest {
    private static final String NAME = "WorldGeneratorTestWorld";
    /**
     * An SRTM1 tile holds 3601 x 3601 samples, one per arc second across one degree.
     */
    private static final int ROW_SIZE = 3601;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final File world = new File(System.getProperty("user.dir"), NAME);

    @After
    public void deleteWorld() throws IOException {
        if (world.exists()) {
            try (Stream<Path> paths = Files.walk(world.toPath())) {
                // Reverse order puts each path after its children, so files are deleted before the
                // folders holding them; File.delete fails on a folder that is not empty.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @Test
    public void generatesWorldWithStreets() throws IOException {
        // A square 0.0005 degrees a side, lying inside the S35E149 tile written below.
        GeoRectangle area = new GeoRectangle(-34.306, 149.988, 0.0005, 0.0005);
        File elevation = folder.newFolder("elevation");
        File osm = folder.newFolder("osm");
        // SRTM1 tile S35E149 sloping from 600 m (north-west) to 960 m (south-east)
        ByteBuffer hgt = ByteBuffer.allocate(2 * ROW_SIZE * ROW_SIZE);
        for (int i = 0; i < ROW_SIZE * ROW_SIZE; i++) {
            // ByteBuffer writes big-endian shorts, as hgt files store them. The height rises one
            // metre per 20 steps of column plus row: sample 0 is 600, and the last sample gives
            // 600 + (3600 + 3600) / 20 = 960.
            hgt.putShort((short) (600 + (i % ROW_SIZE + i / ROW_SIZE) / 20));
        }
        Files.write(new File(elevation, "S35E149.hgt").toPath(), hgt.array());
        SlippyTileNumber tile = SlippyTileNumber.getSlippyTileFromLatLng(area.getLatitude(), area.getLongitude(), 10);
        // A track along y 10 and a stream along y 30, from x 5 to x 25; a one-way path along y 45 from x 25 to x 5
        CoordinateSystem grid = new CoordinateSystem(area);
        StringBuilder xml = new StringBuilder("<osm>");
        int id = 1;
        // Node ids run 1 to 6 in the order (5,10), (25,10), (5,30), (25,30), (5,45), (25,45). Way
        // 12 lists 6 before 5, so the one-way path runs from x 25 to x 5.
        for (int y : new int[] {10, 30, 45}) {
            for (int x : new int[] {5, 25}) {
                Coordinate node = grid.getCoordinate(new Point(x, y));
                xml.append("<node id='" + id++ + "' lat='" + node.getLatitude() + "' lon='" + node.getLongitude() + "'/>");
            }
        }
        xml.append("<way id='10'><nd ref='1'/><nd ref='2'/><tag k='highway' v='track'/></way>"
                + "<way id='11'><nd ref='3'/><nd ref='4'/><tag k='waterway' v='stream'/></way>"
                + "<way id='12'><nd ref='6'/><nd ref='5'/><tag k='highway' v='path'/><tag k='oneway' v='yes'/></way></osm>");
        Files.write(new File(osm, tile.getX() + "x" + tile.getY() + "y10.xml").toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));

        new WorldGenerator(elevation.getPath(), osm.getPath(), 520).generateWorld(NAME, area);

        // Column x 15 lies midway along all three lines, so each row shows the top block its
        // feature laid down; row 20, between track and stream, shows plain ground.
        assertEquals("24:0", TestGrids.topBlock(world, 15, 10));
        assertEquals("9:0", TestGrids.topBlock(world, 15, 30));
        assertEquals("82:0", TestGrids.topBlock(world, 15, 45));
        assertEquals("3:0", TestGrids.topBlock(world, 15, 20));
        CompoundBinaryTag level = BinaryTagIO.reader().read(new File(world, "level.dat").toPath(),
                BinaryTagIO.Compression.GZIP).getCompound("Data");
        List<String> spawn = TestGrids.column(world, level.getInt("SpawnX"), level.getInt("SpawnZ"));
        // The column list ends at its highest block, so size minus one is that block's height, and
        // SpawnY must be two above it.
        assertEquals(spawn.size() - 1 + 2, level.getInt("SpawnY"));
    }
}
