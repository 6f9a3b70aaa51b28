/*
 * Answers height lookups from one-degree tiles keyed by the floored latitude and longitude. It
 * tries the in-memory tile cache first, then the disk cache, and copies disk results into memory.
 * Downloads go to a background fetcher built from the URL generator and the disk cache, and a tile
 * is queued only while the disk cache has nothing for it. Listeners added here are handed to that
 * fetcher.
 */
package talveno.osm.elevationsrtm;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevation.ElevationsListener;

public class ElevationServiceSRTM implements ElevationService {
    private MemoryElevationSRTMTileCache ramCache;
    private FileSRTMCache diskCache;
    private BackgroundSRTMElevationFetcher fetchQueue;
    private ElevationZipFetcher.URLStringGenerator urlStringGenerator;

    public ElevationServiceSRTM(MemoryElevationSRTMTileCache ramCache, FileSRTMCache diskCache, ElevationZipFetcher.URLStringGenerator urlStringGenerator) {
        this.ramCache = ramCache;
        this.diskCache = diskCache;
        this.urlStringGenerator = urlStringGenerator;
        final ElevationZipFetcher elevationFetcher = new ElevationZipFetcher(urlStringGenerator);
        fetchQueue = new BackgroundSRTMElevationFetcher(elevationFetcher, diskCache);
    }

    @Override
    public String getName() {
        return urlStringGenerator.getClass().getName();
    }

    public void addElevationDownloadListener(ElevationsListener elevationsListener) {
        fetchQueue.addElevationDownloadListener(elevationsListener);
    }


    @Override
    public int getElevation(Coordinate coordinate) {
        ElevationBlock block = findElevationBlock(coordinate);
        if (block != null) {
            return block.getElevation(coordinate);
        } else {
            // -1 means neither memory nor disk has a block for this tile.
            return -1;
        }
    }

    public FileSRTMCache getDiskCache() {
        return diskCache;
    }

    public ElevationBlock findElevationBlock(Coordinate coordinate) {
        TilePoint tileNumber = calculateTileNumber(coordinate);
        ElevationBlock result = ramCache.getElevationBlock(tileNumber);
        // On a memory miss the disk result is handed to addTile even when it is null, and it is
        // returned as is.
        if (result == null) {
            result = diskCache.get(tileNumber);
            ramCache.addTile(tileNumber, result);
        }
        return result;
    }


    private TilePoint calculateTileNumber(Coordinate coordinate) {
        // Math.floor rather than a plain cast, so southern and western values round down: latitude
        // -32.4 gives tile -33 where (int) would give -32, and -32.0 stays -32.
        return new TilePoint((int) Math.floor(coordinate.getLatitude()), (int) Math.floor(coordinate.getLongitude()));
    }

    public void queueTileDownload(TilePoint tilePoint) {
        if (diskCache.get(tilePoint) == null) {
            fetchQueue.queueDownload(tilePoint);
        }
    }


    public void queueAreaDownload(Coordinate coordinate) {
        TilePoint tile = calculateTileNumber(coordinate);
        if (diskCache.get(tile) == null) {
            fetchQueue.queueDownload(tile);
        }
    }

    @Override
    public void queueAreaDownload(GeoRectangle bounds) {
        // start on whole degrees so every tile touched by the bounds is visited
        double lowerX = Math.floor(bounds.getLongitude());
        // The upper ends are not floored and the loops use <=, so longitudes 150.3 to 152.0 visit
        // x = 150, 151 and 152, including the tile whose corner the bound only touches.
        double upperX = bounds.getMaxX();
        double lowerY = Math.floor(bounds.getLatitude());
        double upperY = bounds.getMaxY();

        for (double x = lowerX; x <= upperX; x = x + 1.0) {
            for (double y = lowerY; y <= upperY; y = y + 1.0) {
                // y is latitude and x is longitude here, matching calculateTileNumber.
                TilePoint tilePoint = calculateTileNumber(new CoordinateImpl(y, x));
                if (diskCache.get(tilePoint) == null) {
                    fetchQueue.queueDownload(tilePoint);
                }
            }

        }
    }


    @Override
    public int getElevation(Location location) {
        // The cast picks the Coordinate overload.
        return getElevation((Coordinate) location);
    }

    public int getTileSizeInPoints() {
        return diskCache.getRowSizeInPoints();
    }
}
