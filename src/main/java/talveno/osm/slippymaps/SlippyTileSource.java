package talveno.osm.slippymaps;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The tiles of one map: kept in a RAM cache, on disk under tileDirectory as zoom/x/y.png, and
 * fetched in the background when neither has them. One daemon thread downloads the queued tiles
 * one at a time, always the first in fetchPriority order at the moment it picks, so a comparator
 * that reads the view's current location follows later panning and zooming.
 */
public class SlippyTileSource {

	private final File tileDirectory;

	private final InternetSlippyTileFetcher fetcher;

	private final Comparator<SlippyTileNumber> fetchPriority;

	private final int maximumZoom;

	/** Least recently used first; guarded by itself. */
	private final Map<SlippyTileNumber, BufferedImage> ramCache;

	/** Tiles waiting for or being downloaded; guarded by this. A tile is in it at most once. */
	private final Set<SlippyTileNumber> queued = new LinkedHashSet<SlippyTileNumber>();

	private final Set<SlippyTileNumber> downloading = new HashSet<SlippyTileNumber>();

	/**
	 * Tiles whose download failed. They are not queued again by getTileImage, so a missing server
	 * is not asked again on every repaint; refreshTiles retries them. Guarded by this.
	 */
	private final Set<SlippyTileNumber> failed = new HashSet<SlippyTileNumber>();

	private Thread worker;

	private volatile SlippyTileDownloadListener listener;

	private String name = "tiles";

	/**
	 * @param tileDirectory where tiles are stored, as zoom/x/y.png
	 * @param ramCacheSizeInTiles how many decoded tiles to keep in memory
	 * @param fetcher downloads missing tiles
	 * @param fetchPriority orders waiting downloads, the first being fetched next
	 * @param maximumZoom the highest zoom the server has
	 */
	public SlippyTileSource(File tileDirectory, final int ramCacheSizeInTiles, InternetSlippyTileFetcher fetcher,
			Comparator<SlippyTileNumber> fetchPriority, int maximumZoom) {
		this.tileDirectory = tileDirectory;
		this.fetcher = fetcher;
		this.fetchPriority = fetchPriority;
		this.maximumZoom = maximumZoom;
		ramCache = new LinkedHashMap<SlippyTileNumber, BufferedImage>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<SlippyTileNumber, BufferedImage> eldest) {
				return size() > ramCacheSizeInTiles;
			}
		};
	}

	/**
	 * Told on the download thread when a download finishes or fails.
	 */
	public void setListener(SlippyTileDownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * Used to name the download thread.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Whether the tile is in RAM or on disk, without loading it.
	 */
	public boolean hasImage(SlippyTileNumber tile) {
		return isInRam(tile) || getTileFile(tile).isFile();
	}

	public boolean isLegalTileCoordinate(SlippyTileNumber tile) {
		return SlippyTileNumber.isLegalTileNumber(tile.getX(), tile.getY(), tile.getZoom()) && tile.getZoom() <= maximumZoom;
	}

	/**
	 * The tile from RAM or disk. Otherwise the tile is queued for download, unless an earlier
	 * download of it failed, and null is returned; the listener hears when it arrives.
	 */
	public BufferedImage getTileImage(SlippyTileNumber tile) {
		if (!isLegalTileCoordinate(tile)) {
			return null;
		}
		synchronized (ramCache) {
			BufferedImage image = ramCache.get(tile);
			if (image != null) {
				return image;
			}
		}
		File file = getTileFile(tile);
		if (file.isFile()) {
			try {
				BufferedImage image = ImageIO.read(file);
				if (image != null) {
					putInRam(tile, image);
					return image;
				}
			} catch (IOException e) {
				// unreadable: fetch it again below
			}
		}
		synchronized (this) {
			// Checked again under the lock: a download may have finished since the look above.
			if (!failed.contains(tile) && !isInRam(tile)) {
				queue(tile);
			}
		}
		return null;
	}

	/**
	 * Downloads the legal ones of these tiles again, also those that failed before. Cached copies
	 * stay in use until the new ones replace them.
	 */
	public synchronized void refreshTiles(List<SlippyTileNumber> tiles) {
		for (SlippyTileNumber tile : tiles) {
			if (isLegalTileCoordinate(tile)) {
				failed.remove(tile);
				queue(tile);
			}
		}
	}

	private File getTileFile(SlippyTileNumber tile) {
		return new File(tileDirectory, tile.getZoom() + File.separator + tile.getX() + File.separator + tile.getY() + ".png");
	}

	private boolean isInRam(SlippyTileNumber tile) {
		synchronized (ramCache) {
			return ramCache.containsKey(tile);
		}
	}

	private void putInRam(SlippyTileNumber tile, BufferedImage image) {
		synchronized (ramCache) {
			ramCache.put(tile, image);
		}
	}

	/**
	 * Caller holds the lock. A tile being downloaded now is not queued again.
	 */
	private void queue(SlippyTileNumber tile) {
		if (downloading.contains(tile) || !queued.add(tile)) {
			return;
		}
		if (worker == null) {
			worker = new Thread(this::downloadLoop, name + " tile downloader");
			worker.setDaemon(true);
			worker.start();
		}
		notifyAll();
	}

	private synchronized SlippyTileNumber takeNext() throws InterruptedException {
		while (queued.isEmpty()) {
			wait();
		}
		// Picked afresh each time, since the priority changes as the view moves.
		SlippyTileNumber next = Collections.min(queued, fetchPriority);
		queued.remove(next);
		downloading.add(next);
		return next;
	}

	private void downloadLoop() {
		while (true) {
			SlippyTileNumber tile;
			try {
				tile = takeNext();
			} catch (InterruptedException e) {
				return;
			}
			boolean success = download(tile);
			synchronized (this) {
				downloading.remove(tile);
				if (!success) {
					failed.add(tile);
				}
			}
			SlippyTileDownloadListener currentListener = listener;
			if (currentListener != null) {
				if (success) {
					currentListener.tileDownloaded(tile);
				} else {
					currentListener.downloadFailed(tile);
				}
			}
		}
	}

	/**
	 * Stores the tile on disk, through a temporary file so readers never see half a tile, and in
	 * RAM. Bytes that are no image count as a failure.
	 */
	private boolean download(SlippyTileNumber tile) {
		try {
			byte[] bytes = fetcher.fetchTile(tile);
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
			if (image == null) {
				return false;
			}
			File file = getTileFile(tile);
			file.getParentFile().mkdirs();
			File temporary = new File(file.getParentFile(), file.getName() + ".part");
			Files.write(temporary.toPath(), bytes);
			Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			putInRam(tile, image);
			return true;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}
}
