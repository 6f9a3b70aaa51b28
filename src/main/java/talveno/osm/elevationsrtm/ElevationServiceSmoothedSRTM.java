/*
 * Serves smoothed heights by wrapping the plain SRTM service. Each raw block that service returns
 * gets a RoundedElevationBlock, built on first use and cached in a map keyed by that raw block,
 * and lookups are answered from the wrapper. Area downloads pass straight through.
 */
package talveno.osm.elevationsrtm;

import java.util.HashMap;
import java.util.Map;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.elevation.ElevationService;

public class ElevationServiceSmoothedSRTM implements ElevationService {
    private Map<ElevationBlock, RoundedElevationBlock> blocks = new HashMap();
    private ElevationServiceSRTM elevationServiceSRTM;

    public ElevationServiceSmoothedSRTM(ElevationServiceSRTM elevationServiceSRTM) {
        this.elevationServiceSRTM = elevationServiceSRTM;
    }

    @Override
    public int getElevation(Coordinate coordinate) {
        ElevationBlock elevationBlock = elevationServiceSRTM.findElevationBlock(coordinate);
        if (elevationBlock == null) {
            return -1;
        } else {
            // The key relies on ElevationBlock's own equals and hashCode; entries are never
            // removed, so wrappers stay for the life of this service.
            RoundedElevationBlock roundedBlock = blocks.get(elevationBlock);
            if (roundedBlock == null) {
                roundedBlock = new RoundedElevationBlock(elevationBlock);
                blocks.put(elevationBlock, roundedBlock);
            }
            return roundedBlock.getElevation(coordinate);
        }
    }

    @Override
    public int getElevation(Location location) {
        return getElevation((Coordinate) location);
    }

    @Override
    public void queueAreaDownload(GeoRectangle bounds) {
        elevationServiceSRTM.queueAreaDownload(bounds);
    }

    @Override
    public String getName() {
        return "Smoothed Elevation SRTM";
    }
}
