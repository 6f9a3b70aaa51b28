/*
 * Tests ElevationServiceSRTM with a tiny 11 x 11 S35E149 tile whose heights follow 600 + 30x + 3y.
 * In the first test the tile is downloaded from a local server started by StandIn, after a first
 * query gives -1. In the second, the smoothed service reads a tile already in the cache folder.
 * Each service pairs a two-tile memory cache with a file cache in the temporary folder, read with
 * the same row size as the tile.
 */
package talveno.osm.elevationsrtm;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandIn;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ElevationServiceSRTMTest {
    /** 11 points a row: one point every 0.1 degree. */
    private static final int ROW_SIZE = 11;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** S35E149 with 600 + 30x + 3y metres at column x, row y. */
    private static byte[] hgt() {
        // Two bytes per big-endian short, row after row from the north edge, so y counts
        // southward.
        ByteBuffer buffer = ByteBuffer.allocate(2 * ROW_SIZE * ROW_SIZE);
        for (int y = 0; y < ROW_SIZE; y++) {
            for (int x = 0; x < ROW_SIZE; x++) {
                buffer.putShort((short) (600 + 30 * x + 3 * y));
            }
        }
        return buffer.array();
    }

    private ElevationServiceSRTM service(ElevationZipFetcher.URLStringGenerator urls) {
        // A memory cache of 2 tiles, backed by files in the temporary root that are read as
        // 11-point rows.
        return new ElevationServiceSRTM(new MemoryElevationSRTMTileCache(2), new FileSRTMCache(folder.getRoot(), ROW_SIZE), urls);
    }

    @Test
    public void downloadsMissingTile() throws Exception {
        File served = folder.newFolder("served");
        Files.write(new File(served, "S35E149.hgt").toPath(), hgt());
        File osm = folder.newFile("empty.osm");
        Files.writeString(osm.toPath(), "<osm/>");
        // StandIn.start returns the port it listens on, which the URLs below use.
        String base = "http://127.0.0.1:" + StandIn.start(osm, served) + "/";
        try {
            ElevationServiceSRTM service = service(tile -> base + ElevationZipFetcher.getCoordinateString(tile) + ".hgt.zip");
            CompletableFuture<GeoRectangle> told = new CompletableFuture<>();
            // The listener completes the future with the downloaded area, letting the test wait
            // for the background download.
            service.addElevationDownloadListener(told::complete);
            // Before any download the tile is neither in memory nor on disk, and the service
            // answers -1.
            assertEquals(-1, service.getElevation(new CoordinateImpl(-34.5, 149.3)));

            // This box, latitude -34.6 to -34.4 and longitude 149.2 to 149.4, lies wholly inside
            // S35E149.
            service.queueAreaDownload(new GeoRectangle(-34.6, 149.2, 0.2, 0.2));
            GeoRectangle area = told.get(10, TimeUnit.SECONDS);
            // The reported area is the whole one-degree tile, with its corner at -35, 149.
            assertEquals(-35, area.getLatitude(), 0);
            assertEquals(149, area.getLongitude(), 0);
            assertTrue(new File(folder.getRoot(), "S35E149.hgt").exists());
            // -34.5 is 0.5 degrees south of the tile's north edge, so row 5; 149.3 is column 3;
            // 600 + 30 * 3 + 3 * 5 = 705.
            assertEquals(705, service.getElevation(new CoordinateImpl(-34.5, 149.3)));
        } finally {
            StandIn.stop();
        }
    }

    @Test
    public void smoothedServiceInterpolatesBetweenRawPoints() throws IOException {
        Files.write(new File(folder.getRoot(), "S35E149.hgt").toPath(), hgt());
        // The URL generator gives no address for any tile, so only the file already written to the
        // folder can supply heights.
        ElevationServiceSmoothedSRTM smoothed = new ElevationServiceSmoothedSRTM(service(tilePoint -> null));
        // On a raw sample point the smoothed value equals the raw one.
        assertEquals(705, smoothed.getElevation(new CoordinateImpl(-34.5, 149.3)));
        // a third of a cell east and south of column 3, row 5: 705 + 30 / 3 + 3 / 3
        assertEquals(716, smoothed.getElevation(new CoordinateImpl(-34.5 - 0.1 / 3, 149.3 + 0.1 / 3)));
    }
}
