/*
 * Starts StandIn once for the whole class with an OSM document of 150 nodes stepping north along
 * longitude 150.05 from -34, two nodes far to the north, and a named track from the last inside
 * node to one outside. It then queries the box through the Overpass and OSM API downloaders. The
 * Overpass tests check that the box comes back with the nodes its ways reach, that the non-ASCII
 * name survives, that progress is reported once, and that a cancelled download gives null. The API
 * test also sends the XML through FileOSMTileCache and builds a graph from the cached copy.
 */
package talveno.osm.mapfetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandIn;
import talveno.osm.GeoRectangle;
import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * The downloaders, through the stand-in server, over 150 nodes inside the box (-34, 150) to (-33.9, 150.1)
 * and one outside it; way 1 runs from inside to outside.
 */
public class OSMDownloadTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Latitude -34 to -33.9 and longitude 150 to 150.1. Node 150 sits at -33.925, still inside.
	 */
	private static final GeoRectangle BOX = new GeoRectangle(-34, 150, 0.1, 0.1);

	@BeforeClass
	public static void startStandIn() throws Exception {
		StringBuilder osm = new StringBuilder("<osm version=\"0.6\">\n");
		for (int id = 1; id <= 150; id++) {
			osm.append("<node id=\"" + id + "\" lat=\"" + (-34 + id * 0.0005) + "\" lon=\"150.05\"/>\n");
		}
		// Node 999 is outside but used by way 1, so it must come back. Node 998 is outside and
		// used by nothing, so it must not.
		osm.append("<node id=\"999\" lat=\"-33.5\" lon=\"150.05\"/>\n<node id=\"998\" lat=\"-33.4\" lon=\"150.05\"/>\n");
		// The accented name checks that the text survives download and decoding.
		osm.append("<way id=\"1\"><nd ref=\"150\"/><nd ref=\"999\"/><tag k=\"highway\" v=\"track\"/>"
				+ "<tag k=\"name\" v=\"Mont\u00e9e du Ch\u00e2teau\"/></way>\n</osm>\n");
		File file = folder.newFile("area.osm");
		Files.writeString(file.toPath(), osm);
		// StandIn stays up for every test and is stopped once after them all.
		StandIn.start(file, folder.getRoot());
	}

	@AfterClass
	public static void stopStandIn() {
		StandIn.stop();
	}

	@Test
	public void overpassGivesTheBoxWithTheNodesOfItsWaysAndReportsProgress() throws Exception {
		OSMOverpassMapDownloader downloader = new OSMOverpassMapDownloader(10000);
		List<Double> progress = new ArrayList<>();
		downloader.setProgressListener(progress::add);
		String xml = downloader.getXML(BOX);
		assertTrue(xml.contains("id=\"150\"") && xml.contains("id=\"999\"") && xml.contains("<way id=\"1\""));
		assertTrue(xml.contains("Mont\u00e9e du Ch\u00e2teau"));
		assertFalse(xml.contains("id=\"998\""));
		assertEquals(1, progress.size());
		// Exactly one progress value, greater than 0 and at most 50.
		assertTrue(progress.get(0) > 0 && progress.get(0) <= 50);
	}

	@Test
	public void cancelledOverpassDownloadGivesNull() throws Exception {
		OSMOverpassMapDownloader downloader = new OSMOverpassMapDownloader(10000);
		// A checker that always reports cancelled makes getXML give null instead of data.
		downloader.setCancelChecker(() -> true);
		assertNull(downloader.getXML(BOX));
	}

	@Test
	public void osmApiDownloadIsCachedPerTile() throws Exception {
		String xml = new OpenStreetMapTileDownloader(10000).getXML(BOX);
		assertTrue(xml.contains("id=\"1\"") && xml.contains("id=\"999\"") && !xml.contains("id=\"998\""));
		assertTrue(xml.contains("Mont\u00e9e du Ch\u00e2teau"));
		FileOSMTileCache cache = new FileOSMTileCache(folder.newFolder("tiles"));
		// The zoom-10 tile holding the box's middle, used here only as the cache key.
		SlippyTileNumber tile = SlippyTileNumber.getSlippyTileFromLatLng(-33.95, 150.05, 10);
		// The new tiles folder starts empty.
		assertFalse(cache.hasTile(tile));
		cache.addTile(tile, xml);
		assertTrue(cache.hasTile(tile));
		assertEquals(xml, cache.getOSMData(tile));
		MapBuilder builder = new MapBuilder();
		builder.addToGraph(cache.getOSMDataAsStream(tile));
		// Way 1 becomes one street stored as an edge each way, so half the edge count is 1.
		assertEquals(1, builder.createCompletedGraph().edgeSet().size() / 2);
	}
}
