/*
 * Checks that a translator built from an MGA zone 56 projection file turns a grid point on the
 * zone's central meridian into a known latitude.
 */
package talveno.minecraft;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import talveno.osm.Coordinate;
import talveno.osm.mappanel.Point;

public class CoordinateTranslatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CoordinateTranslator mga56() throws Exception {
        return new CoordinateTranslator(TestGrids.write(folder.newFile("a.prj"), TestGrids.MGA56_PRJ));
    }

    @Test
    public void centralMeridianPointGivesKnownLatitude() throws Exception {
        // 3,750,000 m south of the false northing, on the zone 56 central meridian (153 E).
        Coordinate gps = mga56().convertAscToGps(new Point(500000, 6250000));
        // A latitude tolerance of 0.0005 degrees is roughly 55 m; the longitude must match to 1e-9
        // because easting 500000 lies on the meridian.
        assertEquals(-33.8904, gps.getLatitude(), 0.0005);
        assertEquals(153.0, gps.getLongitude(), 1e-9);
    }
}
