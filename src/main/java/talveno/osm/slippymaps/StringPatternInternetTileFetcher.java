package talveno.osm.slippymaps;

/**
 * Fetches tiles from an address built from a pattern. The placeholders are replaced by the tile's
 * numbers wherever they occur:
 * <ul>
 * <li>{@code {z}} the zoom</li>
 * <li>{@code {x}} the column, growing east</li>
 * <li>{@code {y}} the row, growing south</li>
 * </ul>
 * For example "http://127.0.0.1:8080/{z}/{x}/{y}.png" gives "http://127.0.0.1:8080/12/3768/2457.png".
 */
public class StringPatternInternetTileFetcher extends InternetSlippyTileFetcher {

	private final String urlPattern;

	public StringPatternInternetTileFetcher(String urlPattern) {
		super(urlPattern);
		this.urlPattern = urlPattern;
	}

	@Override
	protected String getTileUrl(SlippyTileNumber tile) {
		return urlPattern.replace("{z}", String.valueOf(tile.getZoom()))
				.replace("{x}", String.valueOf(tile.getX()))
				.replace("{y}", String.valueOf(tile.getY()));
	}
}
