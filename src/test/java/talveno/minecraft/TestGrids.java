package talveno.minecraft;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.IntBinaryOperator;

/**
 * Writes small input files for the tests.
 */
final class TestGrids {

    /** ESRI WKT of GDA94 / MGA zone 56, as in an Elvis .prj. */
    static final String MGA56_PRJ = "PROJCS[\"GDA_1994_MGA_Zone_56\",GEOGCS[\"GCS_GDA_1994\","
            + "DATUM[\"D_GDA_1994\",SPHEROID[\"GRS_1980\",6378137.0,298.257222101]],PRIMEM[\"Greenwich\",0.0],"
            + "UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],"
            + "PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"False_Northing\",10000000.0],"
            + "PARAMETER[\"Central_Meridian\",153.0],PARAMETER[\"Scale_Factor\",0.9996],"
            + "PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]";

    private TestGrids() {
    }

    /** Writes a grid with NODATA_value -9999; value gives each cell from (column, row), row 0 north. */
    static File writeAsc(File file, int xll, int yll, int cellSize, int columns, int rows,
            IntBinaryOperator value) throws IOException {
        StringBuilder text = new StringBuilder("ncols " + columns + "\nnrows " + rows + "\nxllcorner " + xll
                + "\nyllcorner " + yll + "\ncellsize " + cellSize + "\nNODATA_value -9999\n");
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                text.append(value.applyAsInt(column, row)).append(column + 1 < columns ? " " : "\n");
            }
        }
        return write(file, text.toString());
    }

    static File write(File file, String text) throws IOException {
        Files.writeString(file.toPath(), text);
        return file;
    }
}
