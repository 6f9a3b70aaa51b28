package talveno.osm.elevationsrtm;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Keeps unzipped .hgt tiles in a directory, one file per tile named like S35E149.hgt. All tiles
 * have the same row size: 3601 points for SRTM1, 1201 for SRTM3.
 */
public class FileSRTMCache {
    private final File directory;
    private final int rowSizeInPoints;

    public FileSRTMCache(File directory, int rowSizeInPoints) {
        this.directory = directory;
        this.rowSizeInPoints = rowSizeInPoints;
    }

    /**
     * Returns null when the tile has no file. Read failures are rethrown unchecked.
     */
    public ElevationBlock get(TilePoint tilePoint) {
        File file = getFile(tilePoint);
        if (!file.exists()) {
            return null;
        }
        try {
            return new ElevationBlock(Files.readAllBytes(file.toPath()), tilePoint, rowSizeInPoints);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Stores a tile's .hgt bytes. They are written to a ".tmp" file first and then renamed, so a
     * reader never sees a half-written tile.
     */
    public void addTile(TilePoint tilePoint, byte[] hgt) throws IOException {
        Path temporary = new File(directory, getFile(tilePoint).getName() + ".tmp").toPath();
        Files.createDirectories(directory.toPath());
        Files.write(temporary, hgt);
        Files.move(temporary, getFile(tilePoint).toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    public int getRowSizeInPoints() {
        return rowSizeInPoints;
    }

    private File getFile(TilePoint tilePoint) {
        return new File(directory, ElevationZipFetcher.getCoordinateString(tilePoint) + ".hgt");
    }
}
