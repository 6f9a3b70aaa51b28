/*
 * Stand-in, for this machine only, for the servers the project calls but cannot reach here:
 * the Overpass API, the OSM API 0.6 map call, the slippy-map tile servers and an SRTM download
 * site. It is not a rebuilt tile renderer or OSM server: map data is cut from one local OSM XML
 * file, tiles are plain labelled squares, and .hgt.zip files are zipped from a local folder.
 */
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Minimal HTTP server answering Overpass/OSM API map queries, tile requests and .hgt.zip
 * downloads. Usage: {@code java standin.StandInServer PORT OSM_XML_FILE HGT_FOLDER}.
 */
public class StandInServer {

    /** An OSM element: its attributes in file order, its tags and (for ways) its node refs. */
    static class Element {
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<String[]> tags = new ArrayList<>();
        final List<Long> refs = new ArrayList<>();
        long id;
        double lat;
        double lon;
    }

    /**
     * Only the first node(...) box of an Overpass query is used, read as south,west,north,east;
     * the rest of the query (filters, recursion, output settings) is ignored, whereas the real
     * Overpass API evaluates the whole query. A query with no such box, or a box without exactly
     * four numbers, gets a 404.
     */
    private static final Pattern OVERPASS_BOX = Pattern.compile("node\\(([^)]*)\\)");
    private static final Pattern QUADKEY = Pattern.compile("[a-z]?([0-3]+)");

    private final Map<Long, Element> nodes = new LinkedHashMap<>();
    private final List<Element> ways = new ArrayList<>();
    private final Path hgtFolder;

    StandInServer(Path osmFile, Path hgtFolder) throws Exception {
        this.hgtFolder = hgtFolder;
        readOsm(osmFile);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(args[0]);
        StandInServer server = new StandInServer(Paths.get(args[1]), Paths.get(args[2]));
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Stand-in server on 127.0.0.1:" + port + " with " + server.nodes.size()
                + " nodes, " + server.ways.size() + " ways");
        while (true) {
            Socket client = socket.accept();
            new Thread(() -> server.handle(client)).start();
        }
    }

    /** Reads nodes and ways (with their tags and node refs) from the OSM XML file. */
    private void readOsm(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(in);
            Element current = null;
            while (r.hasNext()) {
                if (r.next() != XMLStreamConstants.START_ELEMENT) {
                    continue;
                }
                String name = r.getLocalName();
                if (name.equals("node") || name.equals("way")) {
                    current = new Element();
                    for (int i = 0; i < r.getAttributeCount(); i++) {
                        current.attrs.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
                    }
                    current.id = Long.parseLong(current.attrs.get("id"));
                    if (name.equals("node")) {
                        current.lat = Double.parseDouble(current.attrs.get("lat"));
                        current.lon = Double.parseDouble(current.attrs.get("lon"));
                        nodes.put(current.id, current);
                    } else {
                        ways.add(current);
                    }
                } else if (name.equals("relation")) {
                    // Relations are dropped here, and any tag or nd after a relation start is
                    // skipped until the next node or way. So no response ever holds relations,
                    // unlike the OSM API map call, which also returns the relations touching the
                    // area.
                    current = null;
                } else if (name.equals("tag") && current != null) {
                    current.tags.add(new String[] {r.getAttributeValue(null, "k"), r.getAttributeValue(null, "v")});
                } else if (name.equals("nd") && current != null) {
                    current.refs.add(Long.parseLong(r.getAttributeValue(null, "ref")));
                }
            }
        }
    }

    /** Serves one connection: reads the request line and headers, answers, closes. */
    private void handle(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            String line;
            // Request headers are read only to reach the end of the request and are otherwise
            // ignored. Every answer is sent with Connection: close.
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // headers are ignored
            }
            String[] parts = requestLine.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            if (target.startsWith("http://") || target.startsWith("https://")) {
                int slash = target.indexOf('/', target.indexOf("//") + 2);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> params = parseQuery(q < 0 ? "" : target.substring(q + 1));
            int status = 200;
            String type;
            byte[] body;
            if (path.endsWith(".hgt.zip")) {
                type = "application/zip";
                body = hgtZip(path.substring(path.lastIndexOf('/') + 1, path.length() - ".hgt.zip".length()));
            } else if (path.endsWith("/interpreter") && params.containsKey("data")) {
                type = "application/osm3s+xml";
                Matcher m = OVERPASS_BOX.matcher(params.get("data"));
                double[] b = m.find() ? numbers(m.group(1)) : null;
                body = b == null ? null : osmXml(b[0], b[1], b[2], b[3]);
            } else if (path.endsWith("/map") && params.containsKey("bbox")) {
                type = "text/xml; charset=utf-8";
                // The map call's bbox comes as west,south,east,north and is reordered below. No
                // area or node limit is enforced here, whereas the OSM API refuses boxes that are
                // too large.
                double[] b = numbers(params.get("bbox"));
                body = osmXml(b[1], b[0], b[3], b[2]);
            } else {
                type = "image/png";
                String label = tileLabel(path);
                body = label == null ? null : tile(label);
            }
            if (body == null) {
                status = 404;
                type = "text/plain";
                body = "Not found\n".getBytes(StandardCharsets.US_ASCII);
            }
            String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
                    + "Content-Type: " + type + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n";
            OutputStream out = client.getOutputStream();
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            System.out.println(requestLine + " -> " + status + " (" + body.length + " bytes)");
        } catch (Exception e) {
            System.out.println("Error: " + e);
        }
    }

    /** Splits a query string into percent-decoded parameters. */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static double[] numbers(String commaSeparated) {
        String[] s = commaSeparated.split(",");
        double[] d = new double[s.length];
        for (int i = 0; i < s.length; i++) {
            d[i] = Double.parseDouble(s[i].trim());
        }
        return d.length == 4 ? d : null;
    }

    /** OSM XML for the box: nodes inside it, ways touching it, and all nodes of those ways. */
    private byte[] osmXml(double south, double west, double north, double east) {
        Set<Long> keep = new HashSet<>();
        for (Element n : nodes.values()) {
            if (n.lat >= south && n.lat <= north && n.lon >= west && n.lon <= east) {
                keep.add(n.id);
            }
        }
        List<Element> keptWays = new ArrayList<>();
        for (Element w : ways) {
            if (w.refs.stream().anyMatch(keep::contains)) {
                keptWays.add(w);
            }
        }
        for (Element w : keptWays) {
            keep.addAll(w.refs);
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // Only nodes and ways are written, with no bounds element, while the OSM API map call
        // starts its answer with the requested bounds.
        sb.append("<osm version=\"0.6\" generator=\"stand-in\">\n");
        for (Element n : nodes.values()) {
            if (keep.contains(n.id)) {
                appendElement(sb, "node", n);
            }
        }
        for (Element w : keptWays) {
            appendElement(sb, "way", w);
        }
        sb.append("</osm>\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void appendElement(StringBuilder sb, String name, Element e) {
        sb.append("  <").append(name);
        e.attrs.forEach((k, v) -> sb.append(' ').append(k).append("=\"").append(escape(v)).append('"'));
        if (e.tags.isEmpty() && e.refs.isEmpty()) {
            sb.append("/>\n");
            return;
        }
        sb.append(">\n");
        for (long ref : e.refs) {
            sb.append("    <nd ref=\"").append(ref).append("\"/>\n");
        }
        for (String[] t : e.tags) {
            sb.append("    <tag k=\"").append(escape(t[0])).append("\" v=\"").append(escape(t[1])).append("\"/>\n");
        }
        sb.append("  </").append(name).append(">\n");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("\n", "&#10;");
    }

    /** Label for a tile path (z/x/y or a quadkey), or null if the path is not a tile request. */
    private static String tileLabel(String path) {
        String p = path.replaceAll("\\.(png|jpe?g)$", "");
        String[] seg = p.split("/");
        int n = seg.length;
        if (n >= 3 && seg[n - 3].matches("\\d+") && seg[n - 2].matches("\\d+") && seg[n - 1].matches("\\d+")) {
            return seg[n - 3] + "/" + seg[n - 2] + "/" + seg[n - 1];
        }
        Matcher m = QUADKEY.matcher(n > 0 ? seg[n - 1] : "");
        if (m.matches()) {
            return "quadkey " + m.group(1);
        }
        return null;
    }

    /** A 256 x 256 PNG with a light background, a border and the label. */
    private static byte[] tile(String label) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(235, 235, 225));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.GRAY);
        g.setStroke(new BasicStroke(2));
        g.drawRect(1, 1, 253, 253);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        g.drawString(label, 10, 132);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A zip holding NAME.hgt from the HGT folder, or null if there is no such file. */
    private byte[] hgtZip(String name) throws IOException {
        Path file = hgtFolder.resolve(name + ".hgt");
        if (name.isEmpty() || !Files.isRegularFile(file)) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out); InputStream in = new FileInputStream(file.toFile())) {
            zip.putNextEntry(new ZipEntry(name + ".hgt"));
            in.transferTo(zip);
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
