/*
 * Feeds MapBuilder a small OSM document and one custom street, then checks the completed directed
 * graph. It checks which nodes become vertices, that two-way streets give an edge each way and
 * one-way streets give one, and that an edge's weight is its length in metres with locations
 * listed from its source. A named way without a highway tag must be kept apart from the edges. A
 * fresh builder and graph are made before each test.
 */
package talveno.osm.mapfetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jgrapht.graph.DirectedWeightedPseudograph;
import org.junit.Before;
import org.junit.Test;

import talveno.osm.Location;
import talveno.osm.Street;

/**
 * Streets A (1-2-3) and B (3-4-5) meet at node 3; C (5-10) and the one-way D (12-20) reach
 * roundabout 200 (10-11-12-13-10); park 300 has a name only; custom street 900 runs 20-41-40.
 * Nodes are 0.001 degrees of latitude (111.19 m) apart along each street.
 */
public class MapBuilderTest {

	/**
	 * Each way lists its nd refs before its tags. The roundabout and the park repeat their first
	 * node at the end to close the ring.
	 */
	private static final String OSM = "<osm>"
			+ node(1, 0, 0) + node(2, 1, 0) + node(3, 2, 0) + node(4, 3, 0) + node(5, 4, 0)
			+ node(10, 5, 0) + node(11, 6, 1) + node(12, 7, 0) + node(13, 6, -1) + node(20, 8, 0)
			+ node(30, 0, 5) + node(31, 1, 5) + node(32, 1, 6)
			+ way(100, "<tag k='highway' v='residential'/><tag k='name' v='A Street'/>", 1, 2, 3)
			+ way(101, "<tag k='highway' v='residential'/>", 3, 4, 5)
			+ way(102, "<tag k='highway' v='residential'/>", 5, 10)
			+ way(200, "<tag k='highway' v='tertiary'/><tag k='junction' v='roundabout'/>", 10, 11, 12, 13, 10)
			+ way(103, "<tag k='highway' v='residential'/><tag k='oneway' v='yes'/>", 12, 20)
			+ way(300, "<tag k='leisure' v='park'/><tag k='name' v='Hyde Park'/>", 30, 31, 32, 30)
			+ "</osm>";

	private static final double STEP_METRES = 111.19;

	private MapBuilder builder;

	private DirectedWeightedPseudograph<Location, Street> graph;

	@Before
	public void build() {
		builder = new MapBuilder();
		builder.addToGraph(new ByteArrayInputStream(OSM.getBytes(StandardCharsets.UTF_8)));
		// The custom street starts at node 20, the free end of one-way street D, so it joins the
		// graph there; nodes 41 and 40 appear only in this street.
		builder.addCustomStreet(new CustomStreet("900", Arrays.asList(location(20, 8, 0), location(41, 9, 0), location(40, 10, 0))));
		graph = builder.createCompletedGraph();
	}

	@Test
	public void verticesAreWayEndsJunctionsAndOneVertexPerRoundabout() {
		// Street ends 1 and 40, shared nodes 3, 5 and 20, and the roundabout become vertices; the
		// roundabout is one vertex with its way id negated, -200.
		for (String id : new String[] { "1", "3", "5", "-200", "20", "40" }) {
			assertTrue(id, graph.containsVertex(location(id)));
		}
		// Inner points 2, 4 and 41, and every node of the roundabout, are not vertices of their
		// own.
		for (String id : new String[] { "2", "4", "41", "10", "11", "12", "13" }) {
			assertFalse(id, graph.containsVertex(location(id)));
		}
	}

	@Test
	public void streetsRunBothWaysUnlessOneway() {
		assertEquals(1, graph.getAllEdges(location("3"), location("1")).size());
		assertEquals(1, graph.getAllEdges(location("5"), location("-200")).size());
		assertEquals(1, graph.getAllEdges(location("-200"), location("20")).size());
		// D runs only from the roundabout to 20, the order of its node list 12 to 20.
		assertTrue(graph.getAllEdges(location("20"), location("-200")).isEmpty());
		assertEquals(1, graph.getAllEdges(location("40"), location("20")).size());
		// Streets A, B, C and 900 give 2 edges each and one-way D gives 1, for 9 in all, with no
		// edge inside the roundabout.
		assertEquals(9, graph.edgeSet().size());
	}

	@Test
	public void edgeWeightIsLengthAndLocationsRunStartToEnd() {
		Street forward = graph.getEdge(location("1"), location("3"));
		// Two steps of 0.001 degrees of latitude make about 222.4 m, allowed half a metre of
		// slack.
		assertEquals(2 * STEP_METRES, graph.getEdgeWeight(forward), 0.5);
		assertEquals(Arrays.asList("1", "2", "3"), ids(forward.getAllLocations()));
		// The reverse edge lists the same nodes backwards, so its locations run from its source to
		// its target.
		assertEquals(Arrays.asList("3", "2", "1"), ids(graph.getEdge(location("3"), location("1")).getAllLocations()));
	}

	@Test
	public void namedNonHighwayWayIsKeptOutOfTheEdges() {
		Collection<Street> nonGraphWays = builder.getNonGraphWays();
		// Only park 300 qualifies, because it has a name but no highway tag.
		assertEquals(1, nonGraphWays.size());
		Street park = nonGraphWays.iterator().next();
		assertEquals("Hyde Park", park.getName());
		// The closed ring keeps its repeated first node at the end.
		assertEquals(Arrays.asList("30", "31", "32", "30"), ids(park.getAllLocations()));
		assertFalse(graph.containsVertex(location("31")));
	}

	private static String node(int id, int north, int east) {
		// Each unit north or east adds 0.001 degrees to the base point -33.87, 151.2.
		return "<node id='" + id + "' lat='" + (-33.87 + north * 0.001) + "' lon='" + (151.2 + east * 0.001) + "'/>";
	}

	private static String way(int id, String tags, int... refs) {
		StringBuilder way = new StringBuilder("<way id='" + id + "'>");
		for (int ref : refs) {
			way.append("<nd ref='").append(ref).append("'/>");
		}
		return way.append(tags).append("</way>").toString();
	}

	/**
	 * Gives a real position as well as an id, on the same grid as the node helper.
	 */
	private static Location location(int id, int north, int east) {
		Location location = new Location(-33.87 + north * 0.001, 151.2 + east * 0.001);
		location.setID(String.valueOf(id));
		return location;
	}

	/** Vertices are equal by id alone. */
	private static Location location(String id) {
		Location location = new Location(0, 0);
		location.setID(id);
		return location;
	}

	private static List<String> ids(List<Location> locations) {
		return locations.stream().map(Location::getOpenStreetMapID).collect(Collectors.toList());
	}
}
