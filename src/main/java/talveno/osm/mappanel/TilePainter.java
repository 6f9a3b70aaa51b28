package talveno.osm.mappanel;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import talveno.osm.Coordinate;
import talveno.osm.slippymaps.SlippyTileNumber;
import talveno.osm.slippymaps.SlippyTileSource;

/**
 * Paints map tiles in the given geometry.
 * 
 */
public class TilePainter {

	private TileGeometry tileGeometry;

	// yes, I realise that tileWidth and tileHeight are encapsulated by TileGeometry, but to avoid a dependency on its
	// state, TilePainter read them on construction
	private int tileWidth;

	private int tileHeight;

	private SlippyTileSource tileSource;

	public TilePainter(int tileWidth, int tileHeight, SlippyTileSource tileSource) {
		super();
		
		// A zero size would divide by zero in the grid loops, which compute viewport / tileWidth.
		if (tileWidth <= 0) {
			throw new IllegalArgumentException("tileWidth must be greater than 0: " + tileWidth);
		}
		if (tileHeight <= 0) {
			throw new IllegalArgumentException("tileHeight must be greater than 0: " + tileHeight);
		}
		if (tileSource == null) {
			throw new NullPointerException("tilesources is null");
		}
		
		this.tileSource = tileSource;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;

		tileGeometry = new TileGeometry();
	}


	/**
	 * Paint into the given graphics object the map at the given location.
	 * @param location The location to display
	 * @param g The graphics object to paint with
	 * @param viewportWidth The width of the visible window
	 * @param viewportHeight The height of the visible window
	 * @param transparency The amount of alpha colour to paint the map with
	 */
	public void paintMap(NavigationLocation location, Graphics2D g, int viewportWidth, int viewportHeight, float transparency) {

		// Saved here and restored at the end, so the caller's Graphics2D keeps its composite after
		// painting.
		Composite originalComposite = g.getComposite();
		// apply alpha blending if transparency is set to anything other than 1f
		if (transparency < 1f) {
			// AlphaComposite rejects alpha outside 0..1, so a negative transparency throws here.
			// Values of 1 or more paint opaque.
			Composite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency);
			g.setComposite(composite);
		}
		
		SlippyTileNumber topLeftTile = TileGeometry.getSlippyTileFromNavigationLocation(location);
		// missing tiles are covered by upsized tiles from the next zoom level out, which are painted first and then
		// overpainted by the tiles at the requested zoom level that are available.
		
		Set<SlippyTileNumber> requiredTiles = getRequiredTiles(topLeftTile, viewportWidth, viewportHeight);
		// to do it efficiently, we first divide the requiredTiles into those missing and those we need to load 

		List<SlippyTileNumber> missingTiles = new ArrayList<SlippyTileNumber>();
		for (SlippyTileNumber tile : requiredTiles) {
			if (!tileSource.hasImage(tile)) {
				missingTiles.add(tile);
			}
		}
		// A set, because neighbouring missing tiles can share one parent tile and it only needs
		// painting once.
		Set<SlippyTileNumber> upsizedTiles = new HashSet<SlippyTileNumber>();
		for (SlippyTileNumber tile : missingTiles) {
			upsizedTiles.add(getUpsizedTile(tile));
		}
		// paint the upsized tiles first; zoom 0 has no zoom level further out
		if (location.getZoom() > 0) {
			paintTiles(location, g, viewportWidth, viewportHeight, 2, upsizedTiles);
		}
		// paint the tiles we actually need
		paintTiles(location, g, viewportWidth, viewportHeight, 1, requiredTiles);
		
		g.setComposite(originalComposite);
	}


	/**
	 * Paint the tiles at the given scale 
	 * @param location
	 * @param g
	 * @param viewportWidth
	 * @param viewportHeight
	 * @param scale
	 * @param tilesToPaint
	 */
	private void paintTiles(NavigationLocation location, Graphics2D g, int viewportWidth, int viewportHeight, int scale, Set<SlippyTileNumber> tilesToPaint) {

		// this works differently to a composite zoom, as we generate a new location at the relevant zoom level. This way the
		// maths continues to be okay.
		int zoom = location.getZoom() - scale + 1;
		// Scale 1 keeps the zoom, and scale 2 goes one level out, where a tile spans twice the
		// pixels. Only scales of 2^(levels out) line up, so scale 4 would need zoom - 2.
		NavigationLocation effectiveLocation = new NavigationLocation(location.getLat(), location.getLng(), zoom);

		SlippyTileNumber effectiveTopLeftTile = TileGeometry.getSlippyTileFromNavigationLocation(effectiveLocation);

		// The offset is computed at the effective zoom, then multiplied up to screen pixels. For
		// example, -100 at zoom z-1 becomes -200.
		Point effectiveOffset = tileGeometry.getPaintPoint(effectiveLocation, effectiveTopLeftTile);
		effectiveOffset = new Point(effectiveOffset.getX() * scale, effectiveOffset.getY() * scale);
				
		// Integer division, plus 1, plus an inclusive bound. For 1024 wide at scale 1 this gives x
		// = 0..5, and at scale 2 it gives x = 0..3.
		for (int x = 0; x <= (viewportWidth / (tileWidth * scale)) + 1; x++) {
			for (int y = 0; y <= (viewportHeight / (tileHeight * scale)) + 1; y++) {

				if (!SlippyTileNumber.isLegalTileNumber(effectiveTopLeftTile.getX() + x, effectiveTopLeftTile.getY() + y, zoom)) {
					continue;
				}
				SlippyTileNumber tileNumber = new SlippyTileNumber(effectiveTopLeftTile.getX() + x, effectiveTopLeftTile.getY() + y, zoom);
				// The grid walks every position but only paints tiles in the set. Missing tiles in
				// requiredTiles drop out below when the source returns null, leaving the upsized
				// layer visible.
				if (!tilesToPaint.contains(tileNumber)) {
					continue;
				};
				Rectangle paintRectangle = new Rectangle(x * tileWidth * scale + effectiveOffset.getX(), y * tileHeight * scale + effectiveOffset.getY(), tileWidth
						* scale, tileHeight * scale);
				
				// A null clip means the whole area is drawable. Tiles outside the clip are skipped
				// before their image is fetched.
				boolean intersectsClip = g.getClip() == null || g.getClip().intersects(paintRectangle);
				if (!intersectsClip) {
					continue;
				}
				
				if (!tileSource.isLegalTileCoordinate(tileNumber)) {
					continue;
				}
				BufferedImage image = tileSource.getTileImage(tileNumber);
				if (image == null) {
					// no image available for this tile
					continue;
				}

				// Width and height stretch the image, so at scale 2 a 256-pixel tile fills 512
				// pixels.
				g.drawImage(image, paintRectangle.x, paintRectangle.y, paintRectangle.width, paintRectangle.height, null);
			}
		}
	}
	
	/**
	 * Returns the tile that is the "best upsize" for the given tile
	 * @param tile
	 * @return
	 */
	private SlippyTileNumber getUpsizedTile(SlippyTileNumber tile) {
		// the easy thing to do is to find the tile that the centre of this one falls into
		Coordinate centreCoordinate = tile.getBounds().asGeoRectangle().getCentreCoordinate();
		return SlippyTileNumber.getSlippyTileFromLatLng(centreCoordinate.getLatitude(), centreCoordinate.getLongitude(), tile.getZoom() - 1);
	}
	
	/**
	 * This must walk the same grid as paintTiles at scale 1. A tile outside that grid would never
	 * be painted.
	 */
	private Set<SlippyTileNumber> getRequiredTiles(SlippyTileNumber topLeftTile, int viewportWidth, int viewportHeight) {
		Set<SlippyTileNumber> result = new HashSet<SlippyTileNumber>();
		
		for (int x = 0; x <= (viewportWidth / tileWidth) + 1; x++) {
			for (int y = 0; y <= (viewportHeight / tileHeight) + 1; y++) {

				if (!SlippyTileNumber.isLegalTileNumber(topLeftTile.getX() + x, topLeftTile.getY() + y, topLeftTile.getZoom())) {
					continue;
				}
				SlippyTileNumber tileNumber = new SlippyTileNumber(topLeftTile.getX() + x, topLeftTile.getY() + y, topLeftTile.getZoom());
				
				result.add(tileNumber);
			}
		}
		return result;
	}	
}
