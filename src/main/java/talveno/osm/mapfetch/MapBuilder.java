package talveno.osm.mapfetch;

import com.thebuzzmedia.sjxp.XMLParser;
import com.thebuzzmedia.sjxp.rule.DefaultRule;
import com.thebuzzmedia.sjxp.rule.IRule;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jgrapht.Graph;
import org.jgrapht.graph.DirectedWeightedPseudograph;

import talveno.osm.Location;
import talveno.osm.Street;

/**
 * Collects nodes and ways from one or more OSM XML tiles, then builds a graph. Vertices are way
 * ends, nodes shared between ways, and one vertex per roundabout. Edges are street segments
 * weighted by length in metres.
 */
public class MapBuilder {
	private static final int MAXIMUM_CYCLING_PATH_LENGTH = 50;

	private static final double GRAPH_SIZE_WEIGHTING = 0.5;

	private Set<String> nodesSeen = new THashSet<>();

	/**
	 * A node referenced two or more times becomes a vertex, which splits the ways there. Nodes of
	 * ways dropped at the end of parsing are still counted.
	 */
	private Set<String> nodesSeenTwice = new THashSet<>();

	/**
	 * The first parsed instance of a node ID is kept. addCustomLocations overwrites entries.
	 */
	private Map<String, Location> nodeCache = new THashMap<>();

	private Map<String, Way> wayCache = new THashMap<>();

	/**
	 * Shares one String instance per distinct tag key or value.
	 */
	private Map<String, String> stringCache;

	/**
	 * Maps each node ID on a roundabout way to the single vertex standing in for that roundabout.
	 * Rebuilt on every createCompletedGraph call.
	 */
	private Map<String, Location> roundabouts = new THashMap<>();

	private DirectedWeightedPseudograph<Location, Street> graph;

	/**
	 * Parser state shared between the rules below. It is only valid during parseTileXML.
	 */
	private Way currentWay;

	private Location currentNode;

	private boolean skipWay;

	private static final boolean debug = false;

	private List<Street> nonGraphWays = new ArrayList<>();

	public MapBuilder() {
		stringCache = new THashMap<>();
	}

	public Collection<Location> getAllLocations() {
		return nodeCache.values();
	}

	public Collection<Street> getNonGraphWays() {
		return new ArrayList<>(nonGraphWays);
	}

	/**
	 * Parses an OSM XML file and adds it to the graph.
	 * @param inputStream The XML file as an InputStream.
	 */
	public void addToGraph(InputStream inputStream) {
		parseTileXML(inputStream);
	}

	/**
	 * Add a custom street to the OSM Map (including adding the required nodes for the street).
	 * @param customStreet The street to add.
	 */
	public void addCustomStreet(CustomStreet customStreet) {
		// The "path" tag makes the custom street a highway, so it becomes an edge, subject to
		// deleteWay.
		Way way = new Way(customStreet.getId());
		way.highwayName = "path";
		addCustomLocations(customStreet.getLocations());
		for (Location location : customStreet.getLocations()) {
			way.nodeIDs.add(location.getOpenStreetMapID());
		}
		// Only the ends are counted. They become junctions when another way also references them.
		nodeSeen(customStreet.getStartId());
		nodeSeen(customStreet.getEndId());
		wayCache.put(customStreet.getId(), way);
	}

	private void nodeSeen(final String id) {
		if (nodesSeen.contains(id)) {
			nodesSeenTwice.add(id);
		} else {
			nodesSeen.add(id);
		}
	}

	/**
	 * Gets the completed OSM map graph.
	 * @return A graph of streets, where each edge has a weight which equals the street length.
	 */
	public DirectedWeightedPseudograph<Location, Street> createCompletedGraph() {
		return createCompletedGraph(new SearchGraphParameters());
	}

	/**
	 * The graph is reused across calls. Streets already present are not added again (see
	 * addNewStreet).
	 */
	private DirectedWeightedPseudograph<Location, Street> createCompletedGraph(SearchGraphParameters searchGraphParameters) {
		if (graph == null) {
			graph = new DirectedWeightedPseudograph<Location, Street>(Street.class);
		}
		roundabouts.clear();
		nonGraphWays.clear();
		addRoundabouts(wayCache.values());
		// Snapshot taken before this call's ways are processed. addVertex ignores a vertex that is
		// already in the graph.
		Map<String, Location> existingLocations = new HashMap<>();
		for (Location location : graph.vertexSet()) {
			existingLocations.put(location.getOpenStreetMapID(), location);
		}
		for (Way way : wayCache.values()) {
			processWay(way, graph, searchGraphParameters, existingLocations);
		}
		return graph;
	}

	private void addRoundabouts(Collection<Way> ways) {
		for (Way way : ways) {
			if (way.roundabout) {
				debug("Processing roundabout " + way.wayID);
				// Synthetic vertex with ID "-" + way ID. It is placed at the way's first node.
				Location roundabout = new Location(0, 0);
				roundabout.setID("-" + way.wayID);
				boolean firstLocation = true;
				List<String> wayNodesIds = way.nodeIDs;
				// A roundabout split over several ways shares one vertex if its first or last node
				// is already mapped. Only pieces processed earlier are found.
				Location roundaboutLocation = roundabouts.get(wayNodesIds.get(0));
				if (roundaboutLocation == null) {
					roundaboutLocation = roundabouts.get(wayNodesIds.get(wayNodesIds.size() - 1));
				}
				if (roundaboutLocation != null) {
					debug("Reset roundabout to " + roundaboutLocation);
					roundabout = roundaboutLocation;
					firstLocation = false;
				}
				for (String ref : wayNodesIds) {
					// Every node of a roundabout way must be in nodeCache.
					Location nextNode = nodeCache.get(ref);
					roundabouts.put(nextNode.getOpenStreetMapID(), roundabout);
					if (firstLocation) {
						roundabout.setLocation(nextNode.getLongitude(), nextNode.getLatitude());
						firstLocation = false;
					}
				}
			}
		}
	}

	/**
	 * Walks the way's nodes, adding up length. It emits an edge at each vertex after the first.
	 */
	private void processWay(Way way, Graph<Location, Street> graph, SearchGraphParameters searchGraphParameters, Map<String, Location> existingLocations) {
		if (way.roundabout) {
			return;
		}
		debug("Processing way " + way.wayID);
		Location previousVertex = null;
		Location previousNode = null;
		double length = 0;
		int nodeNumber = 0;
		List<Location> streetNodes = new ArrayList<Location>();
		// Works out to a quarter of the search length. Example: 2000 m gives 500 m.
		int maxDistance = (int) (searchGraphParameters.getLengthInMetres() * GRAPH_SIZE_WEIGHTING * 5 / 10);
		for (String ref : way.nodeIDs) {
			debug("Processing node " + ref);
			Location nextNode = nodeCache.get(ref);
			if (nextNode == null) {
				throw new IllegalStateException("Missing node: " + ref);
			}
			streetNodes.add(nextNode);
			if (previousNode != null) {
				length += previousNode.distance(nextNode);
			}
			boolean lastNodeInWay = nodeNumber == way.nodeIDs.size() - 1;
			boolean firstNodeInWay = nodeNumber == 0;
			// Interior nodes not shared with another way only add to length and to streetNodes.
			if (!(nodesSeenTwice.contains(ref) || lastNodeInWay || firstNodeInWay)) {
				previousNode = nextNode;
				nodeNumber++;
				continue;
			}
			debug("Creating new vertex " + ref);
			//add vertex
			Location newVertex = nextNode;
			// Nodes on a roundabout are replaced by the roundabout vertex, so streets end there.
			Location roundabout = roundabouts.get(nextNode.getOpenStreetMapID());
			if (roundabout != null) {
				debug("Found roundabout " + roundabout.getOpenStreetMapID() + " for node " + nextNode);
				newVertex = roundabout;
			}
			//check it isn't too far away
			if (searchGraphParameters.getLocation() != null && searchGraphParameters.getLengthInMetres() > 0 && newVertex.distance(searchGraphParameters.getLocation()) > maxDistance) {
				//TODO may need to start from beginning if 'cut off' ends have any ways
				previousNode = nextNode;
				nodeNumber++;
				continue;
			}
			//add vertex
			if (!existingLocations.containsKey(newVertex.getOpenStreetMapID())) {
				debug("Added " + ref + " to graph");
				graph.addVertex(newVertex);
			} else {
				debug("Not adding vertex " + ref + " to map as already exists");
			}
			if (previousVertex != null || lastNodeInWay) {
				// previousVertex is null here only when earlier vertices were dropped by the
				// distance check. The way's first node is then used as the start.
				if (previousVertex == null) {
					//add first element of the Way
					previousVertex = nodeCache.get(way.nodeIDs.get(0));
					if (previousVertex == null) {
						System.out.println("Could not find vertex " + way.nodeIDs.get(0));
						continue;
					}
					if (!existingLocations.containsKey(previousVertex.getOpenStreetMapID())) {
						graph.addVertex(previousVertex);
					}
				}
				//create edge
				//maybe delete it? A dropped segment still ends here, so the next one starts at this vertex.
				// Highways become graph edges. Other named ways are kept aside with the same
				// splitting.
				if (deleteWay(way, searchGraphParameters, length)) {
					length = 0;
					streetNodes.clear();
				} else if (way.isHighway()) {
					addNewStreet(graph, way, length, streetNodes, previousVertex, newVertex, searchGraphParameters);
					length = 0;
					streetNodes.clear();
				} else if (!way.streetName.equals("")) {
					addNonGraphWay(way, length, streetNodes, previousVertex, newVertex);
					length = 0;
					streetNodes.clear();
				}
			}
			previousVertex = newVertex;
			previousNode = nextNode;
			nodeNumber++;
		}
	}

	private void addNonGraphWay(Way way, double length, List<Location> streetNodes, Location startLocation, Location endLocation) {
		Street street = new Street();
		setStreetValues(street, way, length, streetNodes, startLocation, endLocation);
		street.setStartAndEndLocation(startLocation, endLocation);
		nonGraphWays.add(street);
	}

	//	TODO way.isUnpaved() may not be the best thing to use for night leave?
	private boolean deleteWay(Way way, SearchGraphParameters searchGraphParameters, double length) {
		// Returns true to drop a segment. length is the current segment's length, not the whole
		// way's. In cycling mode, "path" segments over 50 m are dropped unless bicycle=yes or the
		// surface is grass. At night, unpaved and sunrise-sunset ways are dropped. Motorway-class
		// ways are dropped unless all highways or AtoB is requested, or the way is a cycleway
		// while cycling, or it has a sidewalk.
		if (searchGraphParameters.isCycling() && way.highwayName.equals("path") && length > MAXIMUM_CYCLING_PATH_LENGTH && !way.cyclingTag.equals("yes") && !way.surface.equals("grass")) {
			return true;
		} else if (searchGraphParameters.isNightTime() && (way.isUnpaved() || way.openingHours.equals("sunrise-sunset"))) {
			return true;
		} else if (!isMotorWayTag(way.highwayName)) {
			//it isn't a motorway
			return false;
		} else if (searchGraphParameters.isIncludeAllHighways() || searchGraphParameters.isAtoB()) {
			//it is a motorway but we want to include highways
			return false;
		} else if (searchGraphParameters.isCycling() && way.cycleway) {
			//it is a motorway, we want cycleways and it is a cycleway
			return false;
		} else if (way.footpath) {//TODO may break nightleave or not include at least one usable way
			//it is a motorway, we want pavement footways
			return false;
		} else {
			return true;
		}

	}

	private void addNewStreet(Graph<Location, Street> graph, Way way, double length, List<Location> streetNodes, Location startLocation, Location endLocation, SearchGraphParameters searchGraphParameters) {
		// Overlapping tiles and repeated graph builds can reach the same way twice. Existing edges
		// are matched by way ID.
		Set<Street> existingStreets = graph.getAllEdges(startLocation, endLocation);
		for (Street street : existingStreets) {
			if (street.getId().equals(way.wayID)) {
				//it is already in the graph - don't add it again
				debug("Not created as the Street already exists");
				return;
			}
		}
		Street newStreet = graph.addEdge(startLocation, endLocation);
		if (newStreet == null) {
			debug("Not created as adding edge failed");
			//TODO actually fix this error instead of doing this
			throw new IllegalStateException("Adding edge failed between " + startLocation + " and " + endLocation + ". This should not happen.");
		}
		//sets the middlelocation to (roughly) the middle of the street if it isn't an endpoint
		Location middleVertex = streetNodes.get(streetNodes.size() / 2);
		if (!middleVertex.equals(newStreet.getStart()) && !middleVertex.equals(newStreet.getEnd())) {
			newStreet.setMiddleLocation(middleVertex);
		}
		setStreetValues(newStreet, way, length, streetNodes, startLocation, endLocation);
		// The weight keeps the fractional metres. setLengthInMetres truncates, so 123.9 becomes
		// 123.
		graph.setEdgeWeight(newStreet, length);
		//not oneway or is a footpath or including all highways
		if (!way.oneWay || way.footpath || searchGraphParameters.isIncludeAllHighways()) {
			Street oppositeStreet = graph.addEdge(newStreet.getEnd(), newStreet.getStart());
			if (oppositeStreet != null) { //shouldn't be able to happen, but just to be safe
				oppositeStreet.copyValues(newStreet);
				oppositeStreet.setStreetNodesReverse(streetNodes);
				graph.setEdgeWeight(oppositeStreet, length);
			}
		}
	}

	private void setStreetValues(Street newStreet, Way way, double length, List<Location> streetNodes, Location startLocation, Location endLocation) {
		//don't store street nodes that are on the end of edges.
		streetNodes.remove(endLocation);
		streetNodes.remove(startLocation);
		newStreet.setName(way.streetName);
		newStreet.setHighwayTag(way.highwayName);
		newStreet.setSurfaceTag(way.surface);
		newStreet.setLengthInMetres((int) length);
		newStreet.setId(way.wayID);
		newStreet.setStreetNodes(streetNodes);
		newStreet.setTags(way.tags);
	}

	private void debug(String message) {
	}

	/**
	 * Strings default to "" so the equals checks never meet null.
	 */
	private static class Way {
		String wayID;
		String streetName;
		String highwayName;
		boolean roundabout;
		private List<String> nodeIDs;
		String surface;
		String openingHours;
		String cyclingTag;
		boolean cycleway;
		boolean footpath;
		boolean oneWay;
		Map<String, String> tags;

		public Way(String wayID) {
			this.wayID = wayID;
			nodeIDs = new ArrayList<>();
			streetName = "";
			highwayName = "";
			surface = "";
			openingHours = "";
			cyclingTag = "";
			tags = new HashMap<>();
		}

		public void addNode(String nodeID) {
			nodeIDs.add(nodeID);
		}

		public boolean isHighway() {
			return !highwayName.equals("");
		}

		public boolean isUnpaved() {
			return highwayName.equals("track") || surface.equals("unpaved") || surface.equals("dirt");
		}
	}

	private void parseTileXML(InputStream xml) {
		// Relies on id, lat, lon arriving as indices 0, 1, 2. The Location is built when lon
		// arrives. A node repeated from another tile keeps its first instance, and that instance
		// receives the repeated node's tags.
		IRule nodeRule = new DefaultRule(IRule.Type.ATTRIBUTE, "/osm/node", "id", "lat", "lon") {

			private String nodeID;

			private String lat;

			@Override
			public void handleParsedAttribute(XMLParser parser, int index, String value, Object dataHolder) {
				if (index == 0) {
					nodeID = value;
				}
				if (index == 1) {
					lat = value;
				}
				if (index == 2) {
					//check node cache
					currentNode = nodeCache.get(nodeID);
					if (currentNode != null) {
						//already exists
						return;
					}
					String lon = value;
					Location location = new Location(Double.parseDouble(lat), Double.parseDouble(lon));
					location.setID(nodeID);
					nodeCache.put(nodeID, location);
					currentNode = location;
				}
			}
		};

		IRule nodeTagsRule = new DefaultRule(IRule.Type.ATTRIBUTE, "/osm/node/tag", "k", "v") {

			private String key;

			@Override
			public void handleParsedAttribute(XMLParser parser, int index, String value, Object dataHolder) {
				value = getCachedString(value);
				if (index == 0) {
					key = value;
				}
				// created_by tags are not stored.
				if (index == 1 && !key.equals("created_by")) {
					//don't bother storing this info
					currentNode.addTag(key, value);
				}
			}
		};

		IRule wayRule = new DefaultRule(IRule.Type.ATTRIBUTE, "/osm/way", "id") {
			@Override
			public void handleParsedAttribute(XMLParser parser, int index, String value, Object dataHolder) {
				if (index == 0) {
					// A way already cached from an earlier tile is skipped entirely, including its
					// nd refs. This keeps its nodes from being counted twice in nodesSeen.
					skipWay = false;
					if (wayCache.containsKey(value)) {
						//way already exists for another tile
						currentWay = null;
						skipWay = true;
						return;
					}
					currentWay = new Way(value);
				} else {
					throw new IllegalArgumentException("index > 0: " + index);
				}
			}
		};

		IRule wayNodeRule = new DefaultRule(IRule.Type.ATTRIBUTE, "/osm/way/nd", "ref") {
			@Override
			public void handleParsedAttribute(XMLParser parser, int index, String value, Object dataHolder) {
				if (skipWay) {
					return;
				}
				if (index == 0) {
					currentWay.addNode(value);
					//add it to nodeseen
					nodeSeen(value);
				} else {
					throw new IllegalArgumentException("index > 0: " + index);
				}
			}
		};

		IRule wayTagRule = new DefaultRule(IRule.Type.ATTRIBUTE, "/osm/way/tag", "k", "v") {
			String key;

			@Override
			public void handleParsedAttribute(XMLParser parser, int index, String value, Object dataHolder) {
				if (skipWay) {
					return;
				}
				if (index > 1) {
					throw new IllegalArgumentException("index > 1: " + index);
				}
				value = getCachedString(value);
				if (index == 0) {
					key = value;
				}
				if (index == 1) {
					//fill out the tagsmap even though it may not be used later
					currentWay.tags.put(key, value);
					// When several of these keys appear, the last one read sets highwayName.
					// Waterways, ferry routes and piers are treated as highways.
					switch (key) {
						case "name":
							currentWay.streetName = value;
							break;
						case "highway":
							currentWay.highwayName = value;
							break;
						case "waterway":
							currentWay.highwayName = value;
							break;
						case "surface":
							currentWay.surface = value;
							break;
						case "opening_hours":
							currentWay.openingHours = value;
							break;
						case "cycleway":
							currentWay.cycleway = true;
							break;
						case "bicycle":
							currentWay.cyclingTag = value;
							break;
						case "junction":
							if (value.equals("roundabout")) {
								currentWay.roundabout = true;
							}
							break;
						case "oneway":
							if (value.equals("yes")) {
								currentWay.oneWay = true;
							}
							break;
						// Any value other than "no" counts as a footpath. That keeps
						// motorway-class ways and makes them two-way.
						case "sidewalk":
							if (!value.equals("no")) {
								currentWay.footpath = true;
							}
							break;
						case "route":
							if (value.equals("ferry")) {
								currentWay.highwayName = "ferry";
							}
							break;
						case "man_made":
							if (value.equals("pier")) {
								currentWay.highwayName = "pier";
							}
							break;
					}
				}
			}
		};

		IRule wayEndRule = new DefaultRule(IRule.Type.TAG, "/osm/way", "ref") {
			@Override
			public void handleTag(XMLParser parser, boolean starting, Object dataHolder) {
				// Only highways and named ways are kept. Their nd refs were already counted in
				// nodesSeen either way.
				if (!starting && !skipWay && (currentWay.isHighway() || !currentWay.streetName.equals(""))) {
					//end of way, add way to cache if it is a highway or has a name
					wayCache.put(currentWay.wayID, currentWay);
				}
			}
		};
		XMLParser parser = new XMLParser(nodeRule, nodeTagsRule, wayNodeRule, wayTagRule, wayRule, wayEndRule);
		parser.parse(xml);
	}

	private String getCachedString(String value) {
		String result = stringCache.get(value);
		if (result == null) {
			stringCache.put(value, value);
			result = value;
		}
		return result;
	}

	/**
	 * Includes primary roads as well as motorways and trunks.
	 */
	private static boolean isMotorWayTag(String highwayTagValue) {
		//these highways will not be used for cycling or by default in walking
		return highwayTagValue.equals("primary") || highwayTagValue.equals("trunk") || highwayTagValue.equals("trunk_link") || highwayTagValue.equals("motorway") || highwayTagValue.equals("motorway_link");
	}

	/**
	 * Returns the live map, which is rebuilt on each graph build.
	 */
	public Map<String, Location> getRoundaboutMap() {
		return roundabouts;
	}

	public void addCustomLocations(Collection<Location> customLocations) {
		for (Location location : customLocations) {
			nodeCache.put(location.getOpenStreetMapID(), location);
		}
	}
}
