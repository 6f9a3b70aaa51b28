package talveno.minecraft;

import java.util.Arrays;

/**
 * Finds the area around a point that stays at or above an elevation, e.g. the part of a hill
 * within its prominence of the summit.
 * <p>
 * Cells are joined 4-connected: to the cells left, right, above and below, not diagonally. The
 * fill keeps its own stack rather than recursing, since grids run to millions of cells.
 */
public class AreaCalculator {

    private boolean[][] inArea;

    /**
     * Marks every cell joined to (x, y) through cells whose elevation is at or above the minimum.
     * The grid is taken to be rectangular.
     *
     * @param data             elevations as [x][y]
     * @param minimumElevation the lowest elevation counted, inclusive
     * @return the number of cells in the area; 0 if (x, y) is outside the grid or below the
     *         minimum
     */
    public int findArea(int x, int y, double[][] data, double minimumElevation) {
        int width = data.length;
        int height = width == 0 ? 0 : data[0].length;
        inArea = new boolean[width][height];
        if (x < 0 || x >= width || y < 0 || y >= height || !(data[x][y] >= minimumElevation)) {
            return 0;
        }

        // Cells are marked when pushed, so each enters the stack at most once. A cell is stored
        // as x * height + y.
        int[] stack = new int[1024];
        int size = 0;
        stack[size++] = x * height + y;
        inArea[x][y] = true;
        int count = 0;
        int[] dx = {1, -1, 0, 0};
        int[] dy = {0, 0, 1, -1};
        while (size > 0) {
            int cell = stack[--size];
            int cellX = cell / height;
            int cellY = cell % height;
            count++;
            for (int i = 0; i < 4; i++) {
                int nextX = cellX + dx[i];
                int nextY = cellY + dy[i];
                if (nextX < 0 || nextX >= width || nextY < 0 || nextY >= height || inArea[nextX][nextY]
                        || !(data[nextX][nextY] >= minimumElevation)) {
                    continue;
                }
                inArea[nextX][nextY] = true;
                if (size == stack.length) {
                    stack = Arrays.copyOf(stack, stack.length * 2);
                }
                stack[size++] = nextX * height + nextY;
            }
        }
        return count;
    }

    /**
     * The cells of the last area found, as [x][y], the same shape as its data; null before
     * {@link #findArea} is called.
     */
    public boolean[][] getInArea() {
        return inArea;
    }
}
