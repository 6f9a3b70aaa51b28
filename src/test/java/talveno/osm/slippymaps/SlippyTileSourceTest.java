/*
 * Runs the JDK HttpServer on a free local port, serving one green PNG at /5/3/7.png and 404 for
 * every other path. A SlippyTileSource points at it through a {z}/{x}/{y} URL pattern, with its
 * cache in the temporary folder. Listener events go onto a blocking queue, so each test can wait
 * for the background download. A missing tile first gives null, then a downloaded event, a stored
 * file and a readable image; a 404 gives a failed event.
 */
package talveno.osm.slippymaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Background downloads from a local HTTP server that has tile 5/3/7 only.
 */
public class SlippyTileSourceTest {

	/**
	 * x 3, y 7, zoom 5; its string form is zoom/x/y, as in 5/3/7.
	 */
	private static final SlippyTileNumber SERVED = new SlippyTileNumber(3, 7, 5);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;

	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	private SlippyTileSource source;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back for the URL pattern.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().equals("/5/3/7.png") ? png(Color.GREEN) : new byte[0];
			// A length of -1 tells HttpServer to send no response body, so the 404 goes out empty.
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String pattern = "http://127.0.0.1:" + server.getAddress().getPort() + "/{z}/{x}/{y}.png";
		// The comparator orders queued tiles by zoom.
		source = new SlippyTileSource(folder.getRoot(), 10, new StringPatternInternetTileFetcher(pattern),
				Comparator.comparingInt(SlippyTileNumber::getZoom), 17);
		source.setListener(new SlippyTileDownloadListener() {
			public void tileDownloaded(SlippyTileNumber tile) {
				events.add("downloaded " + tile);
			}

			public void downloadFailed(SlippyTileNumber tile) {
				events.add("failed " + tile);
			}
		});
	}

	@After
	public void stopServer() {
		// Stops the server at once, with no delay for open exchanges.
		server.stop(0);
	}

	@Test
	public void missingTileIsDownloadedAndStored() throws Exception {
		// The first request finds no image and starts a download in the background.
		assertNull(source.getTileImage(SERVED));
		// poll waits up to 10 seconds and gives null on timeout, which fails the comparison.
		assertEquals("downloaded 5/3/7", events.poll(10, TimeUnit.SECONDS));
		// The downloaded tile is stored as zoom/x/y.png under the cache root.
		assertTrue(new File(folder.getRoot(), "5/3/7.png").isFile());
		assertTrue(source.hasImage(SERVED));
		assertEquals(Color.GREEN.getRGB(), source.getTileImage(SERVED).getRGB(0, 0));
	}

	@Test
	public void httpErrorIsReportedAsFailure() throws Exception {
		// x 4 is not served, so the server answers 404.
		assertNull(source.getTileImage(new SlippyTileNumber(4, 7, 5)));
		assertEquals("failed 5/4/7", events.poll(10, TimeUnit.SECONDS));
	}

	private static byte[] png(Color colour) throws java.io.IOException {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, 256, 256);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
