/*
 * Checks that GPXReader turns a GPX file into Locations for the points of its first track only.
 * The file starts with a byte-order mark, and the point of the second trk must be left out.
 */
package talveno.minecraft;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import talveno.osm.Location;

public class GPXReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsThePointsOfTheFirstTrackOnly() throws Exception {
        // A byte-order mark before the declaration, as some GPS units write.
        File gpx = TestGrids.write(folder.newFile("walk.gpx"), "\uFEFF<?xml version=\"1.0\"?>"
                + "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>"
                + "<trkpt lat=\"-33.1\" lon=\"150.1\"><time>2024-05-01T10:00:00Z</time></trkpt>"
                + "<trkpt lat=\"-33.2\" lon=\"150.2\"/>"
                + "<trkpt lat=\"-33.3\" lon=\"150.3\"><time>2024-05-01T10:02:05Z</time></trkpt>"
                + "</trkseg></trk><trk><trkseg><trkpt lat=\"-34\" lon=\"151\"/></trkseg></trk></gpx>");
        // The file holds four trkpt elements, three in the first track and one in the second, so a
        // size of 3 shows the second track was skipped.
        List<Location> points = GPXReader.getCoordinatesFromGPX(gpx);
        assertEquals(3, points.size());
        assertEquals(-33.3, points.get(2).getLatitude(), 0);
        assertEquals(150.3, points.get(2).getLongitude(), 0);
        // The third point carries ID "2", its zero-based place in the track, even though the point
        // before it has no time element.
        assertEquals("2", points.get(2).getOpenStreetMapID());
    }
}
