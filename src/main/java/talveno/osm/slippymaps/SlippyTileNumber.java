package talveno.osm.slippymaps;

import talveno.osm.GeoRectangle;

/**
 * The x, y and zoom of a slippy-map tile: at zoom z the world is 2^z by 2^z tiles, x growing east from
 * longitude -180 and y growing south from the north edge of the Web Mercator projection.
 */
public class SlippyTileNumber {
	private final int x;
	private final int y;
	private final int zoom;

	public SlippyTileNumber(int x, int y, int zoom) {
		this.x = x;
		this.y = y;
		this.zoom = zoom;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZoom() {
		return zoom;
	}

	/**
	 * The tile holding the coordinate. Coordinates past the projection's edges give the edge tiles.
	 */
	public static SlippyTileNumber getSlippyTileFromLatLng(double lat, double lng, int zoom) {
		int tiles = 1 << zoom;
		double latRad = Math.toRadians(lat);
		int x = (int) Math.floor((lng + 180) / 360 * tiles);
		int y = (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * tiles);
		return new SlippyTileNumber(clamp(x, tiles), clamp(y, tiles), zoom);
	}

	private static int clamp(int value, int tiles) {
		return Math.max(0, Math.min(tiles - 1, value));
	}

	/** Longitude of the west edge of column x. */
	public static double tile2lon(int x, int zoom) {
		return x / (double) (1 << zoom) * 360 - 180;
	}

	/** Latitude of the north edge of row y. */
	public static double tile2lat(int y, int zoom) {
		double n = Math.PI - 2 * Math.PI * y / (1 << zoom);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	public static boolean isLegalTileNumber(int x, int y, int zoom) {
		return zoom >= 0 && zoom < 31 && x >= 0 && y >= 0 && x < (1 << zoom) && y < (1 << zoom);
	}

	public BoundingBox getBounds() {
		return new BoundingBox(tile2lat(y, zoom), tile2lat(y + 1, zoom), tile2lon(x, zoom), tile2lon(x + 1, zoom));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SlippyTileNumber)) {
			return false;
		}
		SlippyTileNumber other = (SlippyTileNumber) o;
		return x == other.x && y == other.y && zoom == other.zoom;
	}

	@Override
	public int hashCode() {
		return (31 * x + y) * 31 + zoom;
	}

	@Override
	public String toString() {
		return zoom + "/" + x + "/" + y;
	}

	/**
	 * A tile's edges in degrees.
	 */
	public static class BoundingBox {
		private final double north;
		private final double south;
		private final double west;
		private final double east;

		private BoundingBox(double north, double south, double west, double east) {
			this.north = north;
			this.south = south;
			this.west = west;
			this.east = east;
		}

		public double getWidth() {
			return east - west;
		}

		public double getHeight() {
			return north - south;
		}

		public GeoRectangle asGeoRectangle() {
			return new GeoRectangle(south, west, getWidth(), getHeight());
		}
	}
}
