/*
 * Reads a GPX file into a list of Location points taken from the first segment of its first track.
 * getCoordinatesFromGPX loads the file as UTF-8 text, strips any leading junk and parses it into a
 * XOM tree. It then walks each trkpt in document order. Each point becomes a Location built from
 * its lat and lon attributes, tagged with its raw time and the time elapsed since the first
 * timestamped point, with its index as its ID.
 */
package talveno.minecraft;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import talveno.osm.Location;

public class GPXReader {

    /**
     * GPX 1.1 namespace; every element lookup below matches only elements in this namespace.
     */
    private static final String GPX_NAMESPACE = "http://www.topografix.com/GPX/1/1";

    public static List<Location> getCoordinatesFromGPX(File file) throws IOException, ParsingException {
        // Only the first trk child of the root is read; any further tracks are ignored.
        return getCoordinatesFromGPXTrack(getRootElement(file).getFirstChildElement("trk", GPX_NAMESPACE));
    }

    private static Element getRootElement(File gpxFile) throws IOException, ParsingException {
        String content = Files.asCharSource(gpxFile, Charsets.UTF_8).read();
        content = content.trim().replaceFirst("^([\\W]+)<","<");
        Builder builder = new Builder();
        // The markup comes from a string rather than a URL, so no base URI is given.
        Document document = builder.build(content, null);
        return document.getRootElement();
    }

    private static List<Location> getCoordinatesFromGPXTrack(Element trackElement) {
        List<Location> result = new ArrayList<>();
        // Only the first trkseg is read, so points in later segments of the track are left out.
        Element trkseg = trackElement.getFirstChildElement("trkseg", GPX_NAMESPACE);
        Elements coordinateElements = trkseg.getChildElements("trkpt", GPX_NAMESPACE);
        // Set by the first point that carries a time; points before it get no elapsedTime tag.
        OffsetDateTime startTime = null;
        for (int i = 0; i < coordinateElements.size(); i++) {
            Element element = coordinateElements.get(i);
            double lat = Double.parseDouble(element.getAttributeValue("lat"));
            double lng = Double.parseDouble(element.getAttributeValue("lon"));
            Location location = new Location(lat, lng);
            Element timeElement = element.getFirstChildElement("time", GPX_NAMESPACE);
            if (timeElement != null) {
                String timeValue = timeElement.getValue();
                location.addTag("time", timeValue);
                if (startTime == null) {
                    startTime = parseDateTime(timeValue);
                }
                location.addTag("elapsedTime", calculateElapsedTime(startTime, timeValue));
            }
            // The ID is the point's index among all trkpt elements of the segment, counting points
            // without a time as well.
            location.setID(Integer.toString(i));
            result.add(location);
        }
        return result;
    }

    /**
     * Splits the whole seconds between start and this point into minutes and seconds without zero
     * padding: 125 s gives "2:5 mins". A point earlier than the start gives negative parts, so -65
     * s gives "-1:-5 mins".
     */
    private static String calculateElapsedTime(OffsetDateTime startTime, String timeValue) {
        OffsetDateTime endTime = parseDateTime(timeValue);
        long differenceInSeconds = ChronoUnit.SECONDS.between(startTime, endTime);
        int differenceInMinutes = (int) (differenceInSeconds / 60);
        int seconds = (int) (differenceInSeconds % 60);
        return differenceInMinutes + ":" + seconds + " mins";
    }

    /**
     * Expects ISO-8601 text with an offset or Z; other text throws DateTimeParseException.
     */
    private static OffsetDateTime parseDateTime(String timeValue) {
        return OffsetDateTime.parse(timeValue);
    }
}
