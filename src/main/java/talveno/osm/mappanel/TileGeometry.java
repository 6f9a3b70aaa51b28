package talveno.osm.mappanel;

import java.util.ArrayList;
import java.util.List;

import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * Converts between latitude/longitude, slippy tile numbers and pixel offsets for 256x256 tiles.
 * The NavigationLocation passed in is the top-left of the view, and pixel y grows downwards.
 */
public class TileGeometry {

	public static final int TILE_WIDTH = 256;
	public static final int TILE_HEIGHT = 256;
	
	/**
	 * Returns the tiles which intersect with the given geometry
	 * @param navigationLocation
	 * @param viewportWidthInPixels
	 * @param viewportHeightInPixels
	 * @return
	 */
	public List<SlippyTileNumber> getTiles(NavigationLocation navigationLocation, int viewportWidthInPixels, int viewportHeightInPixels) {
		
		List<SlippyTileNumber> result = new ArrayList<SlippyTileNumber>();
		
		SlippyTileNumber topLeftTile = getSlippyTileFromNavigationLocation(navigationLocation);
		
		// Integer division. A 1024x600 viewport gives 4 and 2, and the inclusive loops below then
		// yield 5 columns by 3 rows, which is 15 tiles.
		int xWidth = viewportWidthInPixels / TILE_WIDTH;
		int yWidth = viewportHeightInPixels / TILE_HEIGHT;
		
		// note the "=" in the for loops. this is so that when a tile is "barely" visible partway through, we actually include it. 
		for (int x = 0; x <= xWidth; x++) {
			for (int y = 0; y <= yWidth; y++) {
				// Tile numbers are not checked against the zoom's legal range here, so near the
				// map edge the list can hold numbers past it.
				SlippyTileNumber newTile = new SlippyTileNumber(topLeftTile.getX() + x, topLeftTile.getY() + y, topLeftTile.getZoom());
				result.add(newTile);
			}
		}
		return result;
	}

	/**
	 * Returns the point at which to paint the given tile number.
	 * @param navigationLocation The navigation location of the top left of the screen
	 * @param slippyTileNumber The tile to be positioned
	 * @return The location at which to paint the tile
	 */
	public Point getPaintPoint(NavigationLocation navigationLocation, SlippyTileNumber slippyTileNumber) {
		double topLeftLng = SlippyTileNumber.tile2lon(slippyTileNumber.getX(), slippyTileNumber.getZoom());
		double xOffset = topLeftLng - navigationLocation.getLng();
		// I think the slippyTileNumber bounds sizes are all the same, so we shouldn't need to recalculate every time here. Not sure.
		double tileWidth = slippyTileNumber.getBounds().getWidth();
		// Offset in whole tiles, scaled to pixels and truncated toward zero. A location half a
		// tile east of the tile's west edge gives -0.5 tiles, which is -128 pixels.
		int xOffsetPixels = (int) ((xOffset / tileWidth) * TILE_WIDTH);
		
		double topLeftLat = SlippyTileNumber.tile2lat(slippyTileNumber.getY(), slippyTileNumber.getZoom());
		double yOffset = topLeftLat - navigationLocation.getLat();
		double tileHeight = slippyTileNumber.getBounds().getHeight();
		// Degrees are treated as linear within one tile's bounds. A location a quarter tile below
		// the tile's top edge gives 64, which becomes -64 after the negation.
		int yOffsetPixels = (int) ((yOffset / tileHeight) * TILE_HEIGHT);

		// need to negate as swing Y coordinates work differently to longitude/latitude
		return new Point(xOffsetPixels, -yOffsetPixels);
	}

	/**
	 * Translate the given navigation by the given number of pixels in height and width
	 * @param currentLocation
	 * @param deltaX
	 * @param deltaY
	 * @return a new NavigationLocation
	 */
	public static NavigationLocation translateNavigation(NavigationLocation currentLocation, int deltaX, int deltaY) {

		// Pixel deltas are scaled by the degree size of the tile under the current location, at
		// its zoom.
		double deltaLng = xPixelsToDegreesLongitude(currentLocation, deltaX);
		double deltaLat = yPixelsToDegreesLatitude(currentLocation, deltaY);

		// A positive deltaX moves the location west, so the map content follows the drag to the
		// right.
		double newLng = currentLocation.getLng() - deltaLng;
		// clamp the longitude to the legal range
		newLng = Math.max(newLng, -180.0);
		newLng = Math.min(newLng, 180.0);

		// + here, as going up the screen means increasing latitude (setting it nearer the north pole)
		double newLat = currentLocation.getLat() + deltaLat;
		newLat = Math.max(newLat, -90.0);
		newLat = Math.min(newLat, 90.0);

		return new NavigationLocation(newLat, newLng, currentLocation.getZoom());
	}

	/**
	 * Returns the x,y pixels for the given longitude and latitude
	 * @param currentLocation
	 * @return
	 */
	public Point getPoint(NavigationLocation currentLocation, double lng, double lat) {
		SlippyTileNumber slippyTileNumber = getSlippyTileFromNavigationLocation(currentLocation);
		
		return getPoint(currentLocation, slippyTileNumber, lng, lat);
	}

	/**
	 * Pixel position relative to currentLocation, scaled by the given tile's size. A point half a
	 * tile east gives x = 128, and points south give positive y.
	 */
	public Point getPoint(NavigationLocation currentLocation, SlippyTileNumber slippyTileNumber, double lng, double lat) {
		
		double xTiles = (lng - currentLocation.getLng()) / slippyTileNumber.getBounds().getWidth();
		double yTiles = (currentLocation.getLat() - lat) / slippyTileNumber.getBounds().getHeight();

		// The cast truncates toward zero, so anything less than one pixel to either side of the
		// origin maps to 0.
		int x = (int) (xTiles * TILE_WIDTH);
		int y = (int) (yTiles * TILE_HEIGHT);

		return new Point(x, y);
	}
	
	/**
	 * Converts pixels to degrees longitude for the given map viewing geometry
	 * @param location
	 * @param xPixels
	 * @return
	 */
	public static double xPixelsToDegreesLongitude(NavigationLocation location, int xPixels) {
		SlippyTileNumber tileNumber = getSlippyTileFromNavigationLocation(location);
		// 256 pixels equal exactly one tile's width in degrees at the location's zoom.
		return (tileNumber.getBounds().getWidth() * xPixels) / TILE_WIDTH;
	}

	/**
	 * Converts pixels to degrees latitude for the given map viewing geometry
	 * @param location
	 * @param yPixels
	 * @return
	 */
	public static double yPixelsToDegreesLatitude(NavigationLocation location, int yPixels) {
		SlippyTileNumber tileNumber = getSlippyTileFromNavigationLocation(location);
		return (tileNumber.getBounds().getHeight() * yPixels) / TILE_HEIGHT;
	}
	
	public static SlippyTileNumber getSlippyTileFromNavigationLocation(NavigationLocation navigationLocation) {
		return SlippyTileNumber.getSlippyTileFromLatLng(navigationLocation.getLat(), navigationLocation.getLng(), navigationLocation.getZoom());
	}
}
