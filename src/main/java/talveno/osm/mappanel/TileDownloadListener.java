package talveno.osm.mappanel;

import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * Told when a map tile of any of the panel's sources has been downloaded or could not be.
 */
public interface TileDownloadListener {
	void tileDownloaded(SlippyTileNumber tile);

	void downloadFailed(SlippyTileNumber tile);
}
