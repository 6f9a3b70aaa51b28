package talveno.osm.mapfetch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import talveno.osm.GeoRectangle;

/**
 * Downloads a tile of map data from the OpenStreetMap Overpass API.
 */
public class OSMOverpassMapDownloader {
	private int timeout;
	private Cancellable cancellable;
	private DownloadProgressListener progressListener;

	/**
	 * @param timeout Timeout to wait when attempting to read data from the OSM API
	 */
	public OSMOverpassMapDownloader(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Downloads and returns a map tile.
	 * @param rectangle The region to download the map within.
	 * @return An OpenStreetMap XML string, or null if the download was cancelled.
	 * @throws IOException when there is an IOException
	 */
	public String getXML(GeoRectangle rectangle) throws IOException {
		URL url = getMapfetchURL(rectangle.getLongitude(), rectangle.getLatitude(), rectangle.getMaxX(), rectangle.getMaxY());
		return getXML(url);
	}

	private static URL getMapfetchURL(double longitude, double latitude, double maxX, double maxY) {
		try {
			// Overpass bbox order is south, west, north, east. node(w) also fetches the nodes of
			// ways that cross the box edge; processWay throws if any node of a kept way is
			// missing.
			String bbox = latitude + "," + longitude + "," + maxY + "," + maxX;
			return new URL("http://overpass-api.de/api/interpreter?data=(node(" + bbox + ");way(" + bbox + ");node(w)->.x;);out;");
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	private String getXML(URL url) throws IOException {
		System.out.println(url);
		URLConnection connection = url.openConnection();
		ProgressTracker progress = new ProgressTracker(progressListener);
		// Only the read timeout is set, in milliseconds. 0 means no timeout.
		connection.setReadTimeout(timeout);
		// Decoded as UTF-8, the encoding OSM serves. The reader is closed however the read ends.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Cancellation is checked once per line. When cancelled, null is returned instead of
				// partial XML.
				if (cancellable != null && cancellable.isCancelled()) {
					return null;//TODO dirty hack
				}
				// readLine drops line breaks, so lines are joined without separators.
				builder.append(line);
				progress.reportProgress(line);
			}
			return builder.toString();
		}
	}

	/**
	 * Allows you to specify a cancellation object with which the MapDownloader can check
	 * if it should cancel regularly.
	 * @param cancellable The cancellable object that is used to check if the download should be cancelled.
	 */
	public void setCancelChecker(Cancellable cancellable) {
		this.cancellable = cancellable;
	}

	public void setProgressListener(DownloadProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	public interface Cancellable {
		/**
		 * Checks if the download operation should be cancelled.
		 * @return true if the download should be cancelled, false otherwise.
		 */
		boolean isCancelled();
	}

	public interface DownloadProgressListener {
		void progress(double percentage);
	}

	private static class ProgressTracker {
		private long linesDownloaded;
		private long nodeLines;
		private boolean waySectionFound;
		private DownloadProgressListener listener;

		private ProgressTracker(final DownloadProgressListener listener) {
			this.listener = listener;
		}

		/**
		 * Assumes way elements start with a two-space indent. Node lines map to 0–50%, scaled
		 * against 64000 lines. Way lines map to 50–100%, assuming as many way lines as node lines.
		 * Example: ways start at line 20000, so line 30000 reports 75%. Progress is reported every
		 * 100 lines.
		 */
		void reportProgress(String nextLine) {
			linesDownloaded++;

			if (!waySectionFound && nextLine.startsWith("  <way")) {
				waySectionFound = true;
				nodeLines = linesDownloaded;
			}

			if (linesDownloaded % 100 != 0) {
				return;}

			double progressPercentage;
			if (!waySectionFound) {
				progressPercentage = Math.min(100.0 * linesDownloaded / 64000, 50);
			} else {
				progressPercentage = Math.min(50 + (50.0 * (linesDownloaded - nodeLines) / nodeLines), 100);
			}
			if (listener != null) {
				listener.progress(progressPercentage);
			}
		}


	}

}
