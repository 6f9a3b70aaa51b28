/*
 * Paints MapPanel into off-screen images after writing solid-colour 256-pixel PNG tiles under
 * slippytiles/zoom/x/y.png in the panel's cache folder. When every needed tile is present, the
 * whole 512-pixel view comes out red. When only tiles one zoom up are present, the view must be
 * filled from them scaled up, while the missing tiles are fetched through a closed port and fail.
 * At zoom 0 a wheel step leaves the zoom at 0.
 */
package talveno.osm.mappanel;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandIn;
import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * Paints a headless MapPanel whose tiles are already in the cache folder.
 */
public class MapPanelPaintTest {

	private static final int SIZE = 512;

	private static final int ZOOM = 12;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void paintsCachedTiles() throws Exception {
		MapPanel panel = newPanel();
		SlippyTileNumber topLeft = TileGeometry.getSlippyTileFromNavigationLocation(panel.getNavigationLocation());
		// SIZE / 256 + 1 is 3, and writeTiles' inclusive loops write 4 x 4 tiles from the top-left
		// one, more than the view needs when it starts mid-tile.
		writeTiles(topLeft.getX(), topLeft.getY(), ZOOM, SIZE / 256 + 1, Color.RED);
		assertAllPixels(paint(panel), Color.RED);
	}

	@Test(timeout = 20000)
	public void paintsParentZoomScaledUpWhenTilesAreMissing() throws Exception {
		// The missing tiles are fetched through a closed local port instead of the internet.
		StandIn.startClosed();
		try {
			MapPanel panel = newPanel();
			Set<SlippyTileNumber> failed = ConcurrentHashMap.newKeySet();
			panel.addTileDownloadListener(new TileDownloadListener() {
				@Override
				public void tileDownloaded(SlippyTileNumber tile) {
				}

				@Override
				public void downloadFailed(SlippyTileNumber tile) {
					failed.add(tile);
				}
			});
			SlippyTileNumber topLeft = TileGeometry.getSlippyTileFromNavigationLocation(panel.getNavigationLocation());
			// At zoom 11 the tile indexes are halved; SIZE / 512 + 1 is 2, giving 3 x 3 parent
			// tiles, each covering 512 view pixels once scaled up.
			writeTiles(topLeft.getX() / 2, topLeft.getY() / 2, ZOOM - 1, SIZE / 512 + 1, Color.BLUE);
			assertAllPixels(paint(panel), Color.BLUE);
			// The properties stay until the queued downloads have all failed.
			int heard = -1;
			// Waits until at least one failure has arrived and none came in during the last 300
			// ms.
			while (failed.isEmpty() || heard != failed.size()) {
				heard = failed.size();
				Thread.sleep(300);
			}
		} finally {
			StandIn.stop();
		}
	}

	@Test
	public void zoomZeroPaintsAndWheelingOutStaysThere() throws Exception {
		// The view's top-left corner at latitude 85, longitude -180, zoom 0.
		MapPanel panel = new MapPanel(new NavigationLocation(85, -180, 0), folder.getRoot());
		panel.setSize(SIZE, SIZE);
		// With count 0 the inclusive loops write only tile 0/0/0.
		writeTiles(0, 0, 0, 0, Color.RED);
		// A wheel rotation of 1 at pixel (10, 10), sent straight to the panel's first wheel
		// listener; the zoom must stay at 0.
		panel.getMouseWheelListeners()[0].mouseWheelMoved(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10,
				0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
		assertEquals(0, panel.getNavigationLocation().getZoom());
		// The zoom-0 tile is still drawn after the wheel event.
		assertEquals(Color.RED.getRGB(), paint(panel).getRGB(10, 10));
	}

	/**
	 * The view's top-left corner is the middle of a tile, so it spans parts of three tiles each way.
	 */
	private MapPanel newPanel() {
		SlippyTileNumber tile = SlippyTileNumber.getSlippyTileFromLatLng(-33.87, 151.21, ZOOM);
		// tile2lat of y and y + 1 give the tile's north and south edges, and their mean is its
		// middle.
		double lat = (SlippyTileNumber.tile2lat(tile.getY(), ZOOM) + SlippyTileNumber.tile2lat(tile.getY() + 1, ZOOM)) / 2;
		double lng = (SlippyTileNumber.tile2lon(tile.getX(), ZOOM) + SlippyTileNumber.tile2lon(tile.getX() + 1, ZOOM)) / 2;
		MapPanel panel = new MapPanel(new NavigationLocation(lat, lng, ZOOM), folder.getRoot());
		panel.setSize(SIZE, SIZE);
		return panel;
	}

	private void writeTiles(int firstX, int firstY, int zoom, int count, Color colour) throws Exception {
		BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = tile.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, 256, 256);
		g.dispose();
		// Both bounds are inclusive, so count + 1 tiles are written each way.
		for (int x = firstX; x <= firstX + count; x++) {
			for (int y = firstY; y <= firstY + count; y++) {
				File file = new File(folder.getRoot(), "slippytiles/" + zoom + "/" + x + "/" + y + ".png");
				// Creates the zoom and x folders if they are absent.
				file.getParentFile().mkdirs();
				ImageIO.write(tile, "png", file);
			}
		}
	}

	private BufferedImage paint(MapPanel panel) {
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		panel.paint(g);
		g.dispose();
		return image;
	}

	/**
	 * Demands an exact RGB match at every pixel, and names the first pixel that differs.
	 */
	private void assertAllPixels(BufferedImage image, Color colour) {
		for (int x = 0; x < SIZE; x++) {
			for (int y = 0; y < SIZE; y++) {
				assertEquals("pixel " + x + "," + y, colour.getRGB(), image.getRGB(x, y));
			}
		}
	}
}
