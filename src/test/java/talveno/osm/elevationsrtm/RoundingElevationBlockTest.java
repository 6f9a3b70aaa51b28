/*
 * Checks index mapping in RoundedElevationBlock, which uses a finer grid over the same tile,
 * loaded as in the plain block test. The asserts show three fine steps per raw cell, with the
 * whole degree 151 at index 1 rather than 0. Latitude -32 falls on the last row, and the east edge
 * 152 is rejected.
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

public class RoundingElevationBlockTest {
    /**
     * Static, but reassigned by the constructor, which JUnit 4 runs for each test method, so the
     * file is reloaded per test.
     */
    private static RoundedElevationBlock roundingElevationBlock;
    int cellSize = 1200;
    /**
     * (1200 + 1) * 3 - 1 = 3602 points per side, so the last index is 3601.
     */
    int explodedSize = (cellSize + 1) * 3 - 1;
    private double oneCell = 1.0 / cellSize;

    public RoundingElevationBlockTest() {
        File resourcesDirectory = new File("src/test/resources");
        File elevationFile = new File(resourcesDirectory, "S33E150.hgt");
        byte[] data;
        try (FileInputStream elevationStream = new FileInputStream(elevationFile)) {
            data = ByteStreams.toByteArray(elevationStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        ElevationBlock elevationBlock = new ElevationBlock(data, new TilePoint(-32, 151), cellSize + 1);
        roundingElevationBlock = new RoundedElevationBlock(elevationBlock);
    }

    @Test
    public void testWholeNumber() {
        // The whole degree 151, the tile's western edge, maps to index 1, not 0.
        assertEquals(1, roundingElevationBlock.calculateIndex(151));
    }

    @Test
    public void testBottomLeft() {
        RoundedElevationBlock.Point bottomLeft = roundingElevationBlock.getIndex(new CoordinateImpl(-32, 151));
        Assert.assertTrue(bottomLeft.x == 1);
        Assert.assertTrue(bottomLeft.y == explodedSize - 1);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testNextTile() {
        // As in the plain block, longitude 152 belongs to the next tile.
        roundingElevationBlock.getIndex(new CoordinateImpl(-32, 152));
    }

    @Test
    public void testAlmostBottomRight() {
        RoundedElevationBlock.Point oneOver = roundingElevationBlock.getIndex(new CoordinateImpl(-32, 152 - oneCell / 100));
        assertEquals(explodedSize - 1, oneOver.x);
        assertEquals(explodedSize - 1, oneOver.y);
    }

    @Test
    public void testPastHalfMinus() {
        RoundedElevationBlock.Point oneOver = roundingElevationBlock.getIndex(new CoordinateImpl(-32, 152 - oneCell / 2 - oneCell / 100));
        // Being 0.51 of a cell short of 152 falls two fine steps back from the last index, at
        // 3599.
        assertEquals(explodedSize - 3, oneOver.x);
        assertEquals(explodedSize - 1, oneOver.y);
    }

    @Test
    public void testOneOver() {
        RoundedElevationBlock.Point oneOver = roundingElevationBlock.getIndex(new CoordinateImpl(-32, 151 + oneCell));
        assertEquals(4, oneOver.x);
        assertEquals(explodedSize - 1, oneOver.y);
    }

    @Test
    public void testAlmostHalfOver() {
        RoundedElevationBlock.Point oneOver = roundingElevationBlock.getIndex(new CoordinateImpl(-32, 151 + oneCell / 2 - oneCell / 100));
        // Just under half a cell past 151 gives 2, just over gives 3, and a full cell gives 4 = 1
        // + 3.
        assertEquals(2, oneOver.x);
        assertEquals(explodedSize - 1, oneOver.y);
    }

    @Test
    public void test() {
        RoundedElevationBlock.Point oneOver = roundingElevationBlock.getIndex(new CoordinateImpl(-32, 151 + oneCell / 2 - oneCell / 100));
        assertEquals(2, oneOver.x);
        assertEquals(explodedSize - 1, oneOver.y);
    }

    @Test
    public void testPastHalfOver() {
        RoundedElevationBlock.Point oneOver = roundingElevationBlock.getIndex(new CoordinateImpl(-32, 151 + oneCell / 2 + oneCell / 100));
        assertEquals(3, oneOver.x);
        assertEquals(explodedSize - 1, oneOver.y);
    }
}
