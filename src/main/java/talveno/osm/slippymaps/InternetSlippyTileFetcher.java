package talveno.osm.slippymaps;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches tiles over HTTP from a server laid out as base/zoom/x/y.png. The connection comes from
 * {@link URL#openConnection()}, so the JVM's standard proxy settings (http.proxyHost, ...) apply.
 * Subclasses with other layouts override {@link #getTileUrl}.
 */
public class InternetSlippyTileFetcher {

	private static final String USER_AGENT = "talveno-map-panel/1.0 (Java)";

	private static final int CONNECT_TIMEOUT_MILLIS = 10000;

	private static final int READ_TIMEOUT_MILLIS = 30000;

	private final String baseUrl;

	private final String suffix;

	public InternetSlippyTileFetcher(String baseUrl) {
		this(baseUrl, "");
	}

	/**
	 * @param baseUrl the server address without a trailing slash
	 * @param suffix appended after ".png", such as "?apikey=KEY"
	 */
	public InternetSlippyTileFetcher(String baseUrl, String suffix) {
		this.baseUrl = baseUrl;
		this.suffix = suffix;
	}

	/**
	 * The address of the tile: baseUrl/zoom/x/y.png followed by the suffix.
	 */
	protected String getTileUrl(SlippyTileNumber tile) {
		return baseUrl + "/" + tile.getZoom() + "/" + tile.getX() + "/" + tile.getY() + ".png" + suffix;
	}

	/**
	 * Downloads the tile's bytes as the server sent them.
	 * @throws IOException on a network error or a timeout
	 */
	public byte[] fetchTile(SlippyTileNumber tile) throws IOException {
		URLConnection connection = new URL(getTileUrl(tile)).openConnection();
		connection.setRequestProperty("User-Agent", USER_AGENT);
		connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
		connection.setReadTimeout(READ_TIMEOUT_MILLIS);
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
