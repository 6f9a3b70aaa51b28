package talveno.minecraft;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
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
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            Map<String, Double> header = new HashMap<>();
            String line = readHeader(reader, header);
            int columns = whole(header, "ncols");
            int rows = whole(header, "nrows");
            double noData = header.getOrDefault("nodata_value", Double.NaN);
            double[][] data = new double[columns][rows];
            int i = 0;
            while (line != null) {
                for (String token : line.trim().split("\\s+")) {
                    if (!token.isEmpty() && i < columns * rows) {
                        double value = Double.parseDouble(token);
                        data[i % columns][i / columns] = value == noData ? 0 : value;
                        i++;
                    }
                }
                line = reader.readLine();
            }
            return new ArcAsciiFile(whole(header, "xllcorner"), whole(header, "yllcorner"),
                    whole(header, "cellsize"), data);
        }
    }

    /** Reads only the header and returns the cell size. */
    public static int readArcFileCellSize(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            Map<String, Double> header = new HashMap<>();
            readHeader(reader, header);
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

    /** Reads the header keys (in lower case) and values, and returns the first line of the grid. */
    private static String readHeader(BufferedReader reader, Map<String, Double> header) throws IOException {
        String line = reader.readLine();
        while (line != null && Character.isLetter(line.trim().charAt(0))) {
            String[] keyValue = line.trim().split("\\s+");
            header.put(keyValue[0].toLowerCase(Locale.ROOT), Double.parseDouble(keyValue[1]));
            line = reader.readLine();
        }
        return line;
    }

    private static int whole(Map<String, Double> header, String key) {
        return (int) Math.round(header.get(key));
    }
}
