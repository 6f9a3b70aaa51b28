package talveno.minecraft;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * An elevation grid read from an ESRI ASCII grid (.asc) file, as supplied by Elvis.
 * <p>
 * The header holds ncols, nrows, xllcorner (or xllcenter), yllcorner (or yllcenter), cellsize and an
 * optional NODATA_value, with keys in any case and any order. The values follow as nrows rows of
 * ncols numbers, north to south, separated by any whitespace.
 * <p>
 * Corners and cell size are whole metres: the header values are parsed as doubles and rounded,
 * and a cell size that is not a whole number of metres is refused.
 * Cells holding the NODATA value read as 0, which is what {@link ElvisWorldGenerator} treats as no
 * data, but they are remembered as missing so resampling leaves them out.
 */
public class ArcAsciiFile {

    private final int numberOfColumns;
    private final int numberOfRows;
    private final int xllcorner;
    private final int yllcorner;
    private final int cellSize;
    /** Elevations as [column][row], row 0 the northern row. */
    private final double[][] data;
    /** Same shape as data, true where the file had NODATA; null when no cell is missing. */
    private final boolean[][] missing;

    private ArcAsciiFile(int numberOfColumns, int numberOfRows, int xllcorner, int yllcorner, int cellSize,
            double[][] data, boolean[][] missing) {
        this.numberOfColumns = numberOfColumns;
        this.numberOfRows = numberOfRows;
        this.xllcorner = xllcorner;
        this.yllcorner = yllcorner;
        this.cellSize = cellSize;
        this.data = data;
        this.missing = missing;
    }

    /**
     * Reads the whole file.
     *
     * @throws IOException if the file cannot be read, a required header value is missing, or there
     *                     are fewer values than ncols times nrows
     */
    public static ArcAsciiFile readArcFile(File file) throws IOException {
        try (Tokenizer tokenizer = new Tokenizer(file)) {
            Header header = readHeader(tokenizer, file);
            int columns = header.columns(file);
            int rows = header.rows(file);
            int xllcorner = header.xllcorner(file);
            int yllcorner = header.yllcorner(file);
            int cellSize = header.cellSize(file);
            double[][] data = new double[columns][rows];
            boolean[][] missing = null;
            String token = header.firstValue;
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    if (token == null) {
                        token = tokenizer.next();
                    }
                    if (token == null) {
                        throw new IOException("Expected " + ((long) columns * rows) + " values in " + file
                                + " but the file ends at row " + row + ", column " + column);
                    }
                    double value = parse(token, file);
                    token = null;
                    if (header.hasNoData && value == header.noData) {
                        if (missing == null) {
                            missing = new boolean[columns][rows];
                        }
                        missing[column][row] = true;
                        value = 0;
                    }
                    data[column][row] = value;
                }
            }
            return new ArcAsciiFile(columns, rows, xllcorner, yllcorner, cellSize, data, missing);
        }
    }

    /**
     * Reads only the header, and returns the cell size in whole metres.
     */
    public static int readArcFileCellSize(File file) throws IOException {
        try (Tokenizer tokenizer = new Tokenizer(file)) {
            return readHeader(tokenizer, file).cellSize(file);
        }
    }

    /**
     * Resamples the grid to a coarser cell size. Each new cell is the mean of the old cells whose
     * centres fall inside it, leaving out NODATA cells; a new cell with no such cells is NODATA. The
     * mean rather than a single sample is used so every elevation measured counts and one noisy
     * cell cannot decide a block, at the cost of softening the sharpest peaks and gullies a little.
     * <p>
     * The lower-left corner stays where it is. When the new size does not divide the tile, the
     * eastern column and the northern row of the result cover only part of a new cell.
     *
     * @param newCellSize in metres, no smaller than the file's cell size; the file itself is returned
     *                    when it is the same
     */
    public static ArcAsciiFile changeCellSize(ArcAsciiFile file, int newCellSize) {
        if (newCellSize < file.cellSize) {
            throw new IllegalArgumentException(
                    "Can only resample to a coarser cell size: " + file.cellSize + " to " + newCellSize);
        }
        if (newCellSize == file.cellSize) {
            return file;
        }
        int oldSize = file.cellSize;
        int columns = (int) Math.ceil((double) file.numberOfColumns * oldSize / newCellSize);
        int rows = (int) Math.ceil((double) file.numberOfRows * oldSize / newCellSize);

        // Each old cell goes to the new cell holding its centre. Columns count from the west edge;
        // rows are placed by height above the southern edge, then flipped so row 0 is north.
        int[] newColumn = new int[file.numberOfColumns];
        for (int column = 0; column < file.numberOfColumns; column++) {
            newColumn[column] = (int) ((column + 0.5) * oldSize / newCellSize);
        }
        int[] newRow = new int[file.numberOfRows];
        for (int row = 0; row < file.numberOfRows; row++) {
            double centreAboveSouthEdge = (file.numberOfRows - row - 0.5) * oldSize;
            newRow[row] = rows - 1 - (int) (centreAboveSouthEdge / newCellSize);
        }

        double[][] sums = new double[columns][rows];
        int[][] counts = new int[columns][rows];
        for (int column = 0; column < file.numberOfColumns; column++) {
            double[] oldColumn = file.data[column];
            double[] sumColumn = sums[newColumn[column]];
            int[] countColumn = counts[newColumn[column]];
            for (int row = 0; row < file.numberOfRows; row++) {
                if (file.missing != null && file.missing[column][row]) {
                    continue;
                }
                sumColumn[newRow[row]] += oldColumn[row];
                countColumn[newRow[row]]++;
            }
        }

        boolean[][] missing = null;
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                if (counts[column][row] > 0) {
                    sums[column][row] /= counts[column][row];
                } else {
                    if (missing == null) {
                        missing = new boolean[columns][rows];
                    }
                    missing[column][row] = true;
                }
            }
        }
        return new ArcAsciiFile(columns, rows, file.xllcorner, file.yllcorner, newCellSize, sums, missing);
    }

    /**
     * Resamples a 1 m grid to 2 m, each new cell the mean of the four it covers; the same as
     * {@code changeCellSize(file, 2)}.
     */
    public static ArcAsciiFile oneMetreToTwoMetre(ArcAsciiFile file) {
        return changeCellSize(file, 2);
    }

    public int getNumberOfColumns() {
        return numberOfColumns;
    }

    /** Easting of the western edge, in metres. */
    public int getXllcorner() {
        return xllcorner;
    }

    /** Northing of the southern edge, in metres. */
    public int getYllcorner() {
        return yllcorner;
    }

    public int getCellSize() {
        return cellSize;
    }

    /**
     * Elevations as [column][row], column 0 the western column and row 0 the northern row. NODATA
     * cells are 0. This is the grid itself, not a copy.
     */
    public double[][] getData() {
        return data;
    }

    private static Header readHeader(Tokenizer tokenizer, File file) throws IOException {
        Header header = new Header();
        while (true) {
            String token = tokenizer.next();
            if (token == null) {
                // A header with no values after it; readArcFile reports the missing values.
                return header;
            }
            if (!Character.isLetter(token.charAt(0))) {
                header.firstValue = token;
                return header;
            }
            String key = token.toLowerCase(Locale.ROOT);
            String value = tokenizer.next();
            if (value == null) {
                throw new IOException("No value for " + token + " in " + file);
            }
            double number = parse(value, file);
            switch (key) {
                case "ncols":
                    header.ncols = number;
                    break;
                case "nrows":
                    header.nrows = number;
                    break;
                case "xllcorner":
                    header.xll = number;
                    header.xllIsCentre = false;
                    break;
                case "xllcenter":
                    header.xll = number;
                    header.xllIsCentre = true;
                    break;
                case "yllcorner":
                    header.yll = number;
                    header.yllIsCentre = false;
                    break;
                case "yllcenter":
                    header.yll = number;
                    header.yllIsCentre = true;
                    break;
                case "cellsize":
                    header.cellSize = number;
                    break;
                case "nodata_value":
                    header.noData = number;
                    header.hasNoData = true;
                    break;
                default:
                    // Other keys (such as byteorder in some writers) do not matter here.
                    break;
            }
        }
    }

    private static double parse(String token, File file) throws IOException {
        try {
            return Double.parseDouble(token);
        } catch (NumberFormatException e) {
            throw new IOException("Not a number: \"" + token + "\" in " + file, e);
        }
    }

    /** The header values as read; NaN until seen. */
    private static class Header {
        double ncols = Double.NaN;
        double nrows = Double.NaN;
        double xll = Double.NaN;
        double yll = Double.NaN;
        boolean xllIsCentre;
        boolean yllIsCentre;
        double cellSize = Double.NaN;
        double noData;
        boolean hasNoData;
        /** The first grid value, already taken from the tokenizer; null if there is none. */
        String firstValue;

        int columns(File file) throws IOException {
            return count(ncols, "ncols", file);
        }

        int rows(File file) throws IOException {
            return count(nrows, "nrows", file);
        }

        private int count(double value, String key, File file) throws IOException {
            if (Double.isNaN(value)) {
                throw new IOException("No " + key + " in the header of " + file);
            }
            if (value < 1) {
                throw new IOException(key + " must be positive in " + file);
            }
            return (int) Math.round(value);
        }

        int cellSize(File file) throws IOException {
            if (Double.isNaN(cellSize)) {
                throw new IOException("No cellsize in the header of " + file);
            }
            // Rounding only takes up float noise such as 2.0000001; a 0.5 m or 2.5 m grid would be
            // placed wrongly, so it is refused.
            long rounded = Math.round(cellSize);
            if (rounded < 1 || Math.abs(cellSize - rounded) > 0.001) {
                throw new IOException("Only whole-metre cell sizes are supported: " + cellSize + " in " + file);
            }
            return (int) rounded;
        }

        int xllcorner(File file) throws IOException {
            return corner(xll, xllIsCentre, "xllcorner", file);
        }

        int yllcorner(File file) throws IOException {
            return corner(yll, yllIsCentre, "yllcorner", file);
        }

        private int corner(double value, boolean isCentre, String key, File file) throws IOException {
            if (Double.isNaN(value)) {
                throw new IOException("No " + key + " in the header of " + file);
            }
            // A centre is half a cell in from the corner.
            double corner = isCentre ? value - cellSize(file) / 2.0 : value;
            return (int) Math.round(corner);
        }
    }

    /**
     * Splits a file into whitespace-separated tokens without building a string per line, so a
     * 2000 by 2000 grid reads quickly.
     */
    private static class Tokenizer implements AutoCloseable {
        private final Reader reader;
        private final char[] buffer = new char[1 << 16];
        private int length;
        private int position;
        private final StringBuilder token = new StringBuilder(32);

        Tokenizer(File file) throws IOException {
            reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1);
        }

        /** The next token, or null at the end of the file. */
        String next() throws IOException {
            int c = read();
            while (c >= 0 && c <= ' ') {
                c = read();
            }
            if (c < 0) {
                return null;
            }
            token.setLength(0);
            while (c > ' ') {
                token.append((char) c);
                c = read();
            }
            return token.toString();
        }

        private int read() throws IOException {
            if (position == length) {
                length = reader.read(buffer, 0, buffer.length);
                position = 0;
                if (length <= 0) {
                    length = 0;
                    return -1;
                }
            }
            return buffer[position++];
        }

        @Override
        public void close() throws IOException {
            reader.close();
        }
    }
}
