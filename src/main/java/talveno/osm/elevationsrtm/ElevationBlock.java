package talveno.osm.elevationsrtm;

import talveno.osm.Coordinate;

/**
 * One SRTM .hgt tile: rowSizeInPoints x rowSizeInPoints big-endian signed 16-bit heights in
 * metres. Rows run north to south and columns west to east. The tile point is the south-west
 * corner, so the last row lies on its latitude and the first column on its longitude.
 */
public class ElevationBlock {
    private final byte[] hgt;
    private final TilePoint tilePoint;
    private final int rowSizeInPoints;

    public ElevationBlock(byte[] hgt, TilePoint tilePoint, int rowSizeInPoints) {
        this.hgt = hgt;
        this.tilePoint = tilePoint;
        this.rowSizeInPoints = rowSizeInPoints;
    }

    /**
     * The point nearest the coordinate. Throws IllegalArgumentException for a coordinate outside
     * the tile; its east and north edges belong to the neighbouring tiles.
     */
    public Point getIndex(Coordinate coordinate) {
        return new Point((int) Math.round(getCellsEast(coordinate.getLongitude())),
                (int) Math.round(getCellsSouth(coordinate.getLatitude())));
    }

    /**
     * The height in metres of the point nearest the coordinate.
     */
    public int getElevation(Coordinate coordinate) {
        Point index = getIndex(coordinate);
        return getElevation(index.x, index.y);
    }

    /**
     * The raw height in metres at column x, row y (row 0 is the north edge).
     */
    public int getElevation(int x, int y) {
        int offset = 2 * (y * rowSizeInPoints + x);
        return (short) ((hgt[offset] << 8) | (hgt[offset + 1] & 0xff));
    }

    public int getRowSizeInPoints() {
        return rowSizeInPoints;
    }

    /**
     * Cells (point spacings) from the west edge to the longitude, 0 up to but excluding
     * rowSizeInPoints - 1.
     */
    double getCellsEast(double longitude) {
        double degrees = longitude - tilePoint.getLongitude();
        if (degrees < 0 || degrees >= 1) {
            throw new IllegalArgumentException("Longitude " + longitude + " is outside tile " + tilePoint);
        }
        return degrees * (rowSizeInPoints - 1);
    }

    /**
     * Cells from the north edge down to the latitude, above 0 up to rowSizeInPoints - 1.
     */
    double getCellsSouth(double latitude) {
        double degrees = tilePoint.getLatitude() + 1 - latitude;
        if (degrees <= 0 || degrees > 1) {
            throw new IllegalArgumentException("Latitude " + latitude + " is outside tile " + tilePoint);
        }
        return degrees * (rowSizeInPoints - 1);
    }

    /**
     * A column (x) and row (y) in the tile.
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
