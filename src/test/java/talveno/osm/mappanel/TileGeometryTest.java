/*
 * Tests TileGeometry at one fixed location at zoom 17: one test checks that a known tile is among
 * those listed for a 1024 by 600 viewport, and the other only runs getPaintPoint on that same
 * tile.
 */
package talveno.osm.mappanel;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import talveno.osm.slippymaps.SlippyTileNumber;

public class TileGeometryTest {

	public static final int VIEWPORT_WIDTH = 1024;
	public static final int VIEWPORT_HEIGHT = 600;
	
	@Test
	public void testTilesAtLoftus() throws Exception {
		
		TileGeometry tileGeometry = new TileGeometry();

		// centred on loftus
		NavigationLocation navigationLocation = new NavigationLocation(-34.0436, 151.048, 17);
		// getTiles loops x from 0 to 1024/256 = 4 and y from 0 to 600/256 = 2, both inclusive, so
		// it returns 5 by 3 = 15 tiles, starting at the tile that holds the location.
		List<SlippyTileNumber> tileNumbers = tileGeometry.getTiles(navigationLocation, VIEWPORT_WIDTH, VIEWPORT_HEIGHT);
		
		SlippyTileNumber sampleTile = new SlippyTileNumber(120530, 78732, 17);
		
		System.out.println(tileNumbers.get(0));
		
		Assert.assertTrue(tileNumbers.contains(sampleTile));
	}
	
	@Test
	public void testPixelLocation() {
		TileGeometry tileGeometry = new TileGeometry();
		
		// centred on loftus
		NavigationLocation navigationLocation = new NavigationLocation(-34.0436, 151.048, 17);
		SlippyTileNumber testTile = new SlippyTileNumber(120530, 78732, 17);
		tileGeometry.getPaintPoint(navigationLocation, testTile);
	}
	
	
}
