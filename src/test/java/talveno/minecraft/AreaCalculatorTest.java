/*
 * Tests AreaCalculator's fill, which counts the cells at or above a minimum elevation that the
 * start cell reaches through shared sides, and the inArea mask it leaves behind; arrays are
 * indexed [x][y].
 */
package talveno.minecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class AreaCalculatorTest {

    @Test
    public void countsOnlyCellsJoinedSideOn() {
        // [x][y]: (0,0), (1,0) and (0,1) are joined; (1,2) touches (0,1) only at a corner.
        double[][] data = {{9, 9, 0}, {9, 0, 9}, {0, 0, 0}, {0, 0, 9}};
        AreaCalculator calculator = new AreaCalculator();
        assertEquals(3, calculator.findArea(0, 0, data, 5));
        assertTrue(calculator.getInArea()[0][1]);
        assertFalse(calculator.getInArea()[1][2]);
        // (3, 2) is 9, but its side neighbours (2, 2) and (3, 1) are 0, so it is not reached.
        assertFalse(calculator.getInArea()[3][2]);
    }

    @Test
    public void minimumElevationIsInclusive() {
        double[][] data = {{750, 750}, {749.9, 750}, {800, 750}};
        // Starting from 800 at (2, 0), every 750 is reached; only 749.9 at (1, 0) falls short,
        // which leaves 5 of the 6 cells.
        assertEquals(5, new AreaCalculator().findArea(2, 0, data, 750));
    }

    @Test
    public void startBelowTheMinimumOrOutsideIsZero() {
        double[][] data = {{1}, {9}};
        assertEquals(0, new AreaCalculator().findArea(0, 0, data, 5));
        // x = 2 is past the grid's two columns, so nothing is counted.
        assertEquals(0, new AreaCalculator().findArea(2, 0, data, 5));
    }

    @Test
    public void largeGridDoesNotOverflowTheStack() {
        double[][] data = new double[1500][1500];
        for (double[] column : data) {
            Arrays.fill(column, 100);
        }
        // All 2,250,000 cells must be counted without a StackOverflowError.
        assertEquals(1500 * 1500, new AreaCalculator().findArea(0, 0, data, 100));
    }
}
