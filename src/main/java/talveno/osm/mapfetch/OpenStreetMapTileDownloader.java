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
 * Downloads a tile of map data from the OpenStreetMap API.
 */
public class OpenStreetMapTileDownloader {
	private int timeout;

	/**
	 * @param timeout Timeout to wait when attempting to read data from the OSM API
	 */
	public OpenStreetMapTileDownloader(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Downloads and returns a map tile.
	 *
	 * @param rectangle The region to download the map within.
	 * @return An OpenStreetMap XML string.
	 * @throws IOException when there is an IOException
	 */
	public String getXML(GeoRectangle rectangle) throws IOException {
		// Parameter order differs from the Overpass downloader. Values are passed by name.
		URL url = getMapfetchURL(rectangle.getLatitude(), rectangle.getLongitude(), rectangle.getMaxY(), rectangle.getMaxX());
		System.out.println("URL=" + url.toString());
		return getXML(url);
	}

	private static URL getMapfetchURL(double latitude, double longitude, double maxY, double maxX) {
		try {
			// API 0.6 bbox order is min lon, min lat, max lon, max lat.
			return new URL("http://api.openstreetmap.org/api/0.6/map?bbox=" + longitude + "," + latitude + "," + maxX + "," + maxY);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	private String getXML(URL url) throws IOException {
		System.out.println(url);
		URLConnection connection = url.openConnection();
		// Only the read timeout is set, in milliseconds. 0 means no timeout.
		connection.setReadTimeout(timeout);
		// Decoded as UTF-8, the encoding OSM serves. The reader is closed however the read ends.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line breaks, so lines are joined without separators.
				builder.append(line);
			}
			return builder.toString();
		}
	}

}
