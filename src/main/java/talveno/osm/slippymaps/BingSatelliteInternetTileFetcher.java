package talveno.osm.slippymaps;

/**
 * Fetches Bing aerial tiles, which are addressed by quadkey rather than by zoom, x and y.
 */
public class BingSatelliteInternetTileFetcher extends InternetSlippyTileFetcher {

	private static final String BASE_URL = "http://ecn.t0.tiles.virtualearth.net/tiles";

	private final String apiKey;

	public BingSatelliteInternetTileFetcher(String apiKey) {
		super(BASE_URL);
		this.apiKey = apiKey;
	}

	@Override
	protected String getTileUrl(SlippyTileNumber tile) {
		return BASE_URL + "/a" + getQuadKey(tile) + ".jpeg?g=1&key=" + apiKey;
	}

	/**
	 * One digit per zoom level, most significant level first: 1 for the x bit, plus 2 for the y
	 * bit. Tile x=3, y=5 at zoom 3 gives "213".
	 */
	static String getQuadKey(SlippyTileNumber tile) {
		StringBuilder quadKey = new StringBuilder();
		for (int level = tile.getZoom(); level > 0; level--) {
			int mask = 1 << (level - 1);
			int digit = 0;
			if ((tile.getX() & mask) != 0) {
				digit += 1;
			}
			if ((tile.getY() & mask) != 0) {
				digit += 2;
			}
			quadKey.append(digit);
		}
		return quadKey.toString();
	}
}
