/*
 * Checks how ElevationBlock maps a coordinate to a grid index, using a real height file from test
 * resources as the tile whose floor corner is (-32, 151). The asserts show x counting columns from
 * the western edge and y counting rows with latitude -32 on the last row. Longitude rounds to the
 * nearest column at the half-cell mark.
 */
package talveno.osm.elevationsrtm;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

import talveno.osm.CoordinateImpl;

import static org.junit.Assert.assertEquals;

public class ElevationBlockTest {
    private ElevationBlock elevationBlock;
    /**
     * 1200 intervals per degree give 1201 points per row, which is why cellSize + 1 is passed to
     * the block; oneCell is one interval in degrees.
     */
    int cellSize = 1200;
    private double oneCell = 1.0 / cellSize;

    public ElevationBlockTest() {
        File resourcesDirectory = new File("src/test/resources");
        File elevationFile = new File(resourcesDirectory, "S33E150.hgt");
        byte[] data;
        try (FileInputStream elevationStream = new FileInputStream(elevationFile)) {
            data = ByteStreams.toByteArray(elevationStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        elevationBlock = new ElevationBlock(data, new TilePoint(-32, 151), cellSize + 1);
    }

    @Test
    public void testBottomLeft() {
        ElevationBlock.Point bottomLeft = elevationBlock.getIndex(new CoordinateImpl(-32, 151));
        Assert.assertTrue(bottomLeft.x == 0);
        Assert.assertTrue(bottomLeft.y == cellSize);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testNextTile() {
        // Longitude 152 is the next tile's edge and is rejected, even though a 1201-point row has
        // a column near it.
        elevationBlock.getIndex(new CoordinateImpl(-32, 152));
    }

    @Test
    public void testAlmostBottomRight() {
        ElevationBlock.Point oneOver = elevationBlock.getIndex(new CoordinateImpl(-32, 152 - oneCell / 100));
        assertEquals(cellSize, oneOver.x);
        assertEquals(cellSize, oneOver.y);
    }

    @Test
    public void testPastHalfMinus() {
        // Being 0.51 of a cell short of 152 is nearer column 1199 than 1200.
        ElevationBlock.Point oneOver = elevationBlock.getIndex(new CoordinateImpl(-32, 152 - oneCell / 2 - oneCell / 100));
        assertEquals(cellSize - 1, oneOver.x);
        assertEquals(cellSize, oneOver.y);
    }

    @Test
    public void testOneOver() {
        ElevationBlock.Point oneOver = elevationBlock.getIndex(new CoordinateImpl(-32, 151 + oneCell));
        assertEquals(1, oneOver.x);
        assertEquals(cellSize, oneOver.y);
    }

    @Test
    public void testAlmostHalfOver() {
        ElevationBlock.Point oneOver = elevationBlock.getIndex(new CoordinateImpl(-32, 151 + oneCell / 2 - oneCell / 100));
        assertEquals(0, oneOver.x);
        assertEquals(cellSize, oneOver.y);
    }

    @Test
    public void test() {
        ElevationBlock.Point oneOver = elevationBlock.getIndex(new CoordinateImpl(-32, 151 + oneCell / 2 - oneCell / 100));
        assertEquals(0, oneOver.x);
        assertEquals(cellSize, oneOver.y);
    }

    @Test
    public void testPastHalfOver() {
        // 0.51 of a cell past 151 rounds up to column 1; at 0.49 it stays at 0.
        ElevationBlock.Point oneOver = elevationBlock.getIndex(new CoordinateImpl(-32, 151 + oneCell / 2 + oneCell / 100));
        assertEquals(1, oneOver.x);
        assertEquals(cellSize, oneOver.y);
    }

}
