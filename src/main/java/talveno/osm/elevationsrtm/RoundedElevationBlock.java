package talveno.osm.elevationsrtm;

import talveno.osm.Coordinate;

/**
 * Smooths an ElevationBlock: each raw point becomes three positions (raw point i sits at position
 * 3i + 1), and a position between raw points takes a value interpolated between the neighbouring
 * raw points, west to east and north to south, rather than the nearest one.
 */
public class RoundedElevationBlock {
    private final ElevationBlock block;

    public RoundedElevationBlock(ElevationBlock block) {
        this.block = block;
    }

    /**
     * The position nearest a longitude: round(3 * cells east of the tile's west edge + 1).
     */
    public int calculateIndex(double longitude) {
        return toIndex(block.getCellsEast(longitude));
    }

    /**
     * The position nearest the coordinate; y is counted from the north edge like x from the west.
     */
    public Point getIndex(Coordinate coordinate) {
        return new Point(calculateIndex(coordinate.getLongitude()), toIndex(block.getCellsSouth(coordinate.getLatitude())));
    }

    /**
     * The height in metres at the position nearest the coordinate, interpolated bilinearly between
     * the four raw points around it. Positions before the first raw point take its value.
     */
    public int getElevation(Coordinate coordinate) {
        Point index = getIndex(coordinate);
        int last = block.getRowSizeInPoints() - 1;
        double x = Math.max(0, (index.x - 1) / 3.0);
        double y = Math.max(0, (index.y - 1) / 3.0);
        int x0 = Math.min((int) x, last - 1);
        int y0 = Math.min((int) y, last - 1);
        double fx = x - x0;
        double fy = y - y0;
        double north = block.getElevation(x0, y0) * (1 - fx) + block.getElevation(x0 + 1, y0) * fx;
        double south = block.getElevation(x0, y0 + 1) * (1 - fx) + block.getElevation(x0 + 1, y0 + 1) * fx;
        return (int) Math.round(north * (1 - fy) + south * fy);
    }

    private static int toIndex(double cells) {
        return (int) Math.round(3 * cells + 1);
    }

    /**
     * A column (x) and row (y) of positions.
     */
    public static class Point {
        public int x;
        public int y;

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
