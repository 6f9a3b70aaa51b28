package talveno.minecraft;

import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An elevation grid read from an ESRI ASCII grid (.asc) file, as supplied by Elvis. NODATA cells read as 0.
 */
public class ArcAsciiFile {

    private final int xllcorner;
    private final int yllcorner;
    private final int cellSize;
    private final double[][] data;

    private ArcAsciiFile(int xllcorner, int yllcorner, int cellSize, double[][] data) {
        this.xllcorner = xllcorner;
        this.yllcorner = yllcorner;
        this.cellSize = cellSize;
        this.data = data;
    }

    public static ArcAsciiFile readArcFile(File file) throws IOException {
        try (Tokenizer in = new Tokenizer(file)) {
            Map<String, Double> header = new HashMap<>();
            String token = readHeader(in, header);
            int columns = whole(header, "ncols");
            int rows = whole(header, "nrows");
            double noData = header.getOrDefault("nodata_value", Double.NaN);
            double[][] data = new double[columns][rows];
            for (int i = 0; i < columns * rows; i++) {
                if (i > 0) {
                    token = in.next();
                }
                double value = Double.parseDouble(token);
                data[i % columns][i / columns] = value == noData ? 0 : value;
            }
            return new ArcAsciiFile(whole(header, "xllcorner"), whole(header, "yllcorner"),
                    whole(header, "cellsize"), data);
        }
    }

    /** Reads only the header and returns the cell size. */
    public static int readArcFileCellSize(File file) throws IOException {
        try (Tokenizer in = new Tokenizer(file)) {
            Map<String, Double> header = new HashMap<>();
            readHeader(in, header);
            return whole(header, "cellsize");
        }
    }

    /**
     * Resamples to a coarser cell size, keeping the lower-left corner. Each new cell is the mean of the old
     * cells whose centres fall in it, leaving out cells that are 0 (no data).
     */
    public static ArcAsciiFile changeCellSize(ArcAsciiFile file, int newCellSize) {
        int oldColumns = file.data.length;
        int oldRows = file.data[0].length;
        int columns = (int) Math.ceil((double) oldColumns * file.cellSize / newCellSize);
        int rows = (int) Math.ceil((double) oldRows * file.cellSize / newCellSize);
        double[][] sums = new double[columns][rows];
        int[][] counts = new int[columns][rows];
        for (int column = 0; column < oldColumns; column++) {
            int newColumn = (int) ((column + 0.5) * file.cellSize / newCellSize);
            for (int row = 0; row < oldRows; row++) {
                // Rows are placed by height above the southern edge, row 0 being north.
                int newRow = rows - 1 - (int) ((oldRows - row - 0.5) * file.cellSize / newCellSize);
                double value = file.data[column][row];
                if (value != 0) {
                    sums[newColumn][newRow] += value;
                    counts[newColumn][newRow]++;
                }
            }
        }
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                if (counts[column][row] > 0) {
                    sums[column][row] /= counts[column][row];
                }
            }
        }
        return new ArcAsciiFile(file.xllcorner, file.yllcorner, newCellSize, sums);
    }

    public static ArcAsciiFile oneMetreToTwoMetre(ArcAsciiFile file) {
        return changeCellSize(file, 2);
    }

    public int getNumberOfColumns() {
        return data.length;
    }

    public int getXllcorner() {
        return xllcorner;
    }

    public int getYllcorner() {
        return yllcorner;
    }

    public int getCellSize() {
        return cellSize;
    }

    /** Elevations as [column][row], row 0 the northern row. */
    public double[][] getData() {
        return data;
    }

    /** Reads the header keys (in lower case) and values, and returns the first grid value. */
    private static String readHeader(Tokenizer in, Map<String, Double> header) throws IOException {
        String token = in.next();
        while (Character.isLetter(token.charAt(0))) {
            header.put(token.toLowerCase(Locale.ROOT), Double.parseDouble(in.next()));
            token = in.next();
        }
        return token;
    }

    private static int whole(Map<String, Double> header, String key) {
        return (int) Math.round(header.get(key));
    }

    /** Splits a file into whitespace-separated tokens quickly, without reading it line by line. */
    private static class Tokenizer implements AutoCloseable {
        private final Reader reader;
        private final char[] buffer = new char[1 << 16];
        private int length;
        private int position;
        private final StringBuilder token = new StringBuilder();

        Tokenizer(File file) throws IOException {
            reader = new FileReader(file, StandardCharsets.ISO_8859_1);
        }

        /** The next token; EOFException at the end of the file. */
        String next() throws IOException {
            token.setLength(0);
            for (int c = read(); c >= 0; c = read()) {
                if (c > ' ') {
                    token.append((char) c);
                } else if (token.length() > 0) {
                    break;
                }
            }
            if (token.length() == 0) {
                throw new EOFException();
            }
            return token.toString();
        }

        private int read() throws IOException {
            if (position == length) {
                length = Math.max(reader.read(buffer), 0);
                position = 0;
                if (length == 0) {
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
