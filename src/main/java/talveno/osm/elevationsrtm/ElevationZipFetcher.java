/*
 * Fetches one tile's bytes over HTTP from a URL produced by a pluggable generator and reads the
 * whole response body into memory. Each request creates and closes its own HTTP client, and I/O
 * errors propagate to the caller. A static helper builds a hemisphere-lettered label for a tile.
 */
package talveno.osm.elevationsrtm;

import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ElevationZipFetcher {

    private final URLStringGenerator urlStringGenerator;

    public ElevationZipFetcher(URLStringGenerator urlStringGenerator) {
        this.urlStringGenerator = urlStringGenerator;
    }

    public byte[] getZippedElevationFile(TilePoint tilePoint) throws IOException {
        String urlString = urlStringGenerator.getUrlString(tilePoint);
        // A null URL means the generator has no source for this tile, and null is returned without
        // any network call.
        if (urlString == null) {
            return null;
        } else {
            return getZippedBlockData(urlString);
        }
    }

    public static String getCoordinateString(TilePoint tilePoint) {
        // Values of zero and above count as north or east, so tile (0, 0) gives "N0E0", and (-32,
        // 151) gives "S32E151". Numbers are not zero-padded.
        char latChar = 'N';
        if (tilePoint.getLatitude() >= 0) {
            latChar = 'N';
        } else {
            latChar = 'S';
        }

        char lngChar = 'E';
        if (tilePoint.getLongitude() >= 0) {
            lngChar = 'E';
        } else {
            lngChar = 'W';
        }
        return "" + latChar + Math.abs(tilePoint.getLatitude()) + lngChar + Math.abs(tilePoint.getLongitude());
    }

    private byte[] getZippedBlockData(String urlString) throws IOException {
        // A fresh client per call means no connections are reused between tiles.
        CloseableHttpClient httpclient = HttpClients.createDefault();
        HttpGet httpGet = new HttpGet(urlString);
        CloseableHttpResponse response = httpclient.execute(httpGet);

        byte[] result = null;
        try {
            HttpEntity entity = response.getEntity();
            InputStream inputStream = entity.getContent();
            BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);
            // ByteStreams.toByteArray reads until end of stream, so the array holds the entire
            // body.
            result = ByteStreams.toByteArray(bufferedStream);

            // ensure the response body is fully consumed
            EntityUtils.consume(entity);
        } finally {
            // The response and the client are closed even when reading fails; the IOException still
            // reaches the caller.
            response.close();
            httpclient.close();
        }
        return result;
    }

    /**
     * Implementations map a tile to its download URL; returning null makes getZippedElevationFile
     * return null.
     */
    public interface URLStringGenerator {
        String getUrlString(TilePoint tilePoint);
    }
}
