package talveno.minecraft;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.sis.referencing.CRS;
import org.apache.sis.referencing.CommonCRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;
import org.opengis.util.FactoryException;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.mappanel.Point;

/**
 * Converts between the easting and northing of the .asc files and GPS latitude and longitude
 * (WGS84), using the projection described by the .prj file that comes with them (ESRI WKT, e.g.
 * GDA94 / MGA zone 56).
 * <p>
 * The .prj carries no datum shift to WGS84, so GDA94 is treated as WGS84; the two differ by
 * about a metre and a half, less than a block.
 */
public class CoordinateTranslator {

    /** Easting, northing to latitude, longitude. */
    private final MathTransform toGps;
    /** Latitude, longitude to easting, northing. */
    private final MathTransform fromGps;

    /**
     * @param prj the .prj file holding the WKT of the grid's projected coordinate system
     * @throws FactoryException if the WKT cannot be parsed or no conversion to WGS84 is found
     * @throws IOException      if the file cannot be read
     */
    public CoordinateTranslator(File prj) throws FactoryException, IOException {
        String wkt = new String(Files.readAllBytes(prj.toPath()), StandardCharsets.UTF_8).trim();
        CoordinateReferenceSystem gridCrs = CRS.fromWKT(wkt);
        CoordinateReferenceSystem gps = CommonCRS.WGS84.geographic();
        toGps = CRS.findOperation(gridCrs, gps, null).getMathTransform();
        fromGps = CRS.findOperation(gps, gridCrs, null).getMathTransform();
    }

    /**
     * @param eastingNorthing x is the easting, y the northing, in metres
     */
    public Coordinate convertAscToGps(Point eastingNorthing) throws TransformException {
        double[] point = {eastingNorthing.getX(), eastingNorthing.getY()};
        toGps.transform(point, 0, point, 0, 1);
        return new CoordinateImpl(point[0], point[1]);
    }

    /**
     * @return x the easting, y the northing, each rounded to the nearest metre
     */
    public Point convertGpsToAsc(Coordinate coordinate) throws TransformException {
        double[] point = {coordinate.getLatitude(), coordinate.getLongitude()};
        fromGps.transform(point, 0, point, 0, 1);
        return new Point((int) Math.round(point[0]), (int) Math.round(point[1]));
    }
}
