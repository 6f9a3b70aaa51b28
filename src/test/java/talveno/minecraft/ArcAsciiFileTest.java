/*
 * Tests ArcAsciiFile on small grids written to a temporary folder through TestGrids: how NODATA is
 * read, reading the cell size from the header alone, and the two resampling routines.
 */
package talveno.minecraft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArcAsciiFileTest {

    /**
     * Declares 3 columns by 2 rows; each test appends its own data lines.
     */
    private static final String HEADER = "ncols 3\nnrows 2\nxllcorner 0\nyllcorner 0\ncellsize 1\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File asc(String text) throws IOException {
        return TestGrids.write(folder.newFile(), text);
    }

    @Test
    public void noDataReadsAsZero() throws Exception {
        File file = asc(HEADER + "NODATA_value -9999\n-9999.0 5 5\n5 5 5\n");
        // -9999.0 matches the NODATA value -9999 as a number even though it is written as a
        // decimal, and it reads as 0.
        assertEquals(0, ArcAsciiFile.readArcFile(file).getData()[0][0], 0);
    }

    @Test
    public void cellSizeIsReadFromTheHeaderAlone() throws Exception {
        // Only one short data row follows, well short of the declared 3 by 2, so this passes only
        // if the data lines are not read.
        File file = asc(HEADER.replace("cellsize 1", "cellsize 5") + "1 2\n");
        assertEquals(5, ArcAsciiFile.readArcFileCellSize(file));
    }

    @Test
    public void oneMetreToTwoMetreAveragesBlocksLeavingOutNoData() throws Exception {
        // Each 2 by 2 block becomes one 2 m cell: (1+2+3+4)/4 = 2.5; the second block's only value
        // is 10, so NODATA is left out of the mean; the all-NODATA block gives 0.
        int[][] rows = {{1, 2, 10, -9999, -9999, -9999}, {3, 4, -9999, -9999, -9999, -9999}};
        File file = TestGrids.writeAsc(folder.newFile(), 1000, 2000, 1, 6, 2, (c, r) -> rows[r][c]);
        ArcAsciiFile two = ArcAsciiFile.oneMetreToTwoMetre(ArcAsciiFile.readArcFile(file));
        assertEquals(2, two.getCellSize());
        assertEquals(1000, two.getXllcorner());
        assertEquals(2000, two.getYllcorner());
        assertArrayEquals(new double[] {2.5, 10, 0}, new double[] {
            two.getData()[0][0], two.getData()[1][0], two.getData()[2][0]}, 0);
    }

    @Test
    public void changeCellSizeKeepsTheSouthEdgeSoThePartialRowIsNorth() throws Exception {
        // 5 rows of 2 m to 3 m: centres 1, 3, 5, 7 and 9 m above the south edge fall in new rows
        // 0, 1, 1, 2 and 3 from the south.
        File file = TestGrids.writeAsc(folder.newFile(), 0, 0, 2, 1, 5, (c, r) -> 10 * r);
        double[][] data = ArcAsciiFile.changeCellSize(ArcAsciiFile.readArcFile(file), 3).getData();
        // Written rows run north to south with values 0 to 40, so from the south the new cells are
        // 40, (30 + 20) / 2 = 25, 10 and 0, listed north first.
        assertArrayEquals(new double[] {0, 10, 25, 40}, data[0], 0);
    }
}
