package talveno.osm.slippymaps;

/**
 * Told by a {@link SlippyTileSource} when a background download has finished or failed.
 */
public interface SlippyTileDownloadListener {
	void tileDownloaded(SlippyTileNumber tile);

	void downloadFailed(SlippyTileNumber tile);
}
