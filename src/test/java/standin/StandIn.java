package standin;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Runs the stand-in server inside the test's JVM and points the JVM's proxy settings at it, as the
 * README's start commands do.
 */
public final class StandIn {

    private StandIn() {
    }

    /**
     * @return the server's port, for callers that hand a URL in directly
     */
    public static int start(File osmFile, File hgtFolder) throws Exception {
        int port = freePort();
        Thread server = new Thread(() -> {
            try {
                StandInServer.main(new String[] {Integer.toString(port), osmFile.getPath(), hgtFolder.getPath()});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.setDaemon(true);
        server.start();
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        useProxy(port);
        return port;
    }

    /** Points the proxy settings at a local port that nothing listens on, so every request fails at once. */
    public static void startClosed() throws IOException {
        useProxy(freePort());
    }

    private static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    private static void useProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }

    /** Clears the proxy settings; the server thread ends with the JVM. */
    public static void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
