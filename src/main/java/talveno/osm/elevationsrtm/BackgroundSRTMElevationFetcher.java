package talveno.osm.elevationsrtm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import talveno.osm.GeoRectangle;
import talveno.osm.elevation.ElevationsListener;

/**
 * Downloads queued tiles one at a time on a daemon thread, unzips each into the disk cache and
 * then tells the listeners. A tile is queued at most once for the life of the fetcher, even if its
 * download failed. Errors are printed and the thread moves on to the next tile.
 */
public class BackgroundSRTMElevationFetcher {
    private final ElevationZipFetcher fetcher;
    private final FileSRTMCache diskCache;
    private final BlockingQueue<TilePoint> queue = new LinkedBlockingQueue<>();
    private final Set<TilePoint> queued = ConcurrentHashMap.newKeySet();
    private final List<ElevationsListener> listeners = new CopyOnWriteArrayList<>();

    public BackgroundSRTMElevationFetcher(ElevationZipFetcher fetcher, FileSRTMCache diskCache) {
        this.fetcher = fetcher;
        this.diskCache = diskCache;
        Thread thread = new Thread(this::fetchQueuedTiles, "SRTM fetcher");
        thread.setDaemon(true);
        thread.start();
    }

    public void queueDownload(TilePoint tilePoint) {
        if (queued.add(tilePoint)) {
            queue.add(tilePoint);
        }
    }

    public void addElevationDownloadListener(ElevationsListener listener) {
        listeners.add(listener);
    }

    private void fetchQueuedTiles() {
        while (true) {
            TilePoint tilePoint;
            try {
                tilePoint = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                byte[] zip = fetcher.getZippedElevationFile(tilePoint);
                // null: the URL generator has no source for this tile
                if (zip != null) {
                    diskCache.addTile(tilePoint, unzipHgt(zip));
                    GeoRectangle area = new GeoRectangle(tilePoint.getLatitude(), tilePoint.getLongitude(), 1, 1);
                    for (ElevationsListener listener : listeners) {
                        listener.elevationsDownloaded(area);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static byte[] unzipHgt(byte[] zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.getName().endsWith(".hgt")) {
                    return in.readAllBytes();
                }
            }
        }
        throw new IOException("No .hgt entry in the downloaded zip");
    }
}
