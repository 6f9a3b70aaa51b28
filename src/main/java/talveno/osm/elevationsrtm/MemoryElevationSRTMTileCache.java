package talveno.osm.elevationsrtm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps up to maximumTiles elevation blocks in memory, dropping the least recently used.
 */
public class MemoryElevationSRTMTileCache {
    private final Map<TilePoint, ElevationBlock> tiles;

    public MemoryElevationSRTMTileCache(int maximumTiles) {
        tiles = new LinkedHashMap<TilePoint, ElevationBlock>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<TilePoint, ElevationBlock> eldest) {
                return size() > maximumTiles;
            }
        };
    }

    /**
     * Returns null when the tile is not held.
     */
    public synchronized ElevationBlock getElevationBlock(TilePoint tilePoint) {
        return tiles.get(tilePoint);
    }

    /**
     * A null block (no tile on disk) stores nothing.
     */
    public synchronized void addTile(TilePoint tilePoint, ElevationBlock block) {
        if (block != null) {
            tiles.put(tilePoint, block);
        }
    }
}
