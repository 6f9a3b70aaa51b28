package talveno.minecraft;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntBinaryOperator;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

/**
 * Writes small input files for the tests, and reads saved worlds back.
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

    /** The blocks of column x, z of a saved world as "id:data", from height 0 up to its highest block. */
    static List<String> column(File world, int x, int z) throws IOException {
        byte[] region = Files.readAllBytes(new File(world, "region/r." + (x >> 9) + "." + (z >> 9) + ".mca").toPath());
        ByteBuffer buffer = ByteBuffer.wrap(region);
        int start = 4096 * (buffer.getInt(4 * ((x >> 4 & 31) + 32 * (z >> 4 & 31))) >>> 8);
        CompoundBinaryTag chunk = BinaryTagIO.reader().read(new ByteArrayInputStream(region, start + 5,
                buffer.getInt(start) - 1), BinaryTagIO.Compression.ZLIB);
        String[] column = new String[256];
        Arrays.fill(column, "0:0");
        for (BinaryTag tag : chunk.getCompound("Level").getList("Sections")) {
            CompoundBinaryTag section = (CompoundBinaryTag) tag;
            byte[] blocks = section.getByteArray("Blocks");
            byte[] data = section.getByteArray("Data");
            for (int y = 0; y < 16; y++) {
                int i = y << 8 | (z & 15) << 4 | (x & 15);
                column[section.getByte("Y") * 16 + y] = (blocks[i] & 255) + ":" + (data[i >> 1] >> (i & 1) * 4 & 15);
            }
        }
        int top = 255;
        while (top > 0 && column[top].equals("0:0")) {
            top--;
        }
        return Arrays.asList(column).subList(0, top + 1);
    }

    /** The highest block of column x, z of a saved world, as "id:data". */
    static String topBlock(File world, int x, int z) throws IOException {
        List<String> column = column(world, x, z);
        return column.get(column.size() - 1);
    }
}
