// Stand-in for the LAS header class of the fr.amap.amapvox.als.las reader, written for this
// project from its callers. Values are copied from laszip4j's header.
package fr.amap.amapvox.als.las;

import com.github.mreutegg.laszip4j.LASHeader;

/**
 * The header values of a LAS file: maxima, offsets and scale factors.
 */
public class LasHeader {

    private final LASHeader header;

    LasHeader(LASHeader header) {
        this.header = header;
    }

    public double getMaxX() {
        return header.getMaxX();
    }

    public double getMaxY() {
        return header.getMaxY();
    }

    public double getMaxZ() {
        return header.getMaxZ();
    }

    public double getxOffset() {
        return header.getXOffset();
    }

    public double getyOffset() {
        return header.getYOffset();
    }

    public double getzOffset() {
        return header.getZOffset();
    }

    public double getxScaleFactor() {
        return header.getXScaleFactor();
    }

    public double getyScaleFactor() {
        return header.getYScaleFactor();
    }

    public double getzScaleFactor() {
        return header.getZScaleFactor();
    }
}
