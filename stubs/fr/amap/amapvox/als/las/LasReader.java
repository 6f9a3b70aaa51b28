// Stand-in for the LAS file reader of the fr.amap.amapvox.als.las library, written for this
// project from its callers. It hands on to laszip4j.
package fr.amap.amapvox.als.las;

import com.github.mreutegg.laszip4j.LASHeader;
import com.github.mreutegg.laszip4j.LASPoint;
import com.github.mreutegg.laszip4j.LASReader;
import java.io.File;
import java.io.UncheckedIOException;
import java.util.Iterator;

/**
 * Reads a LAS file; iterating it yields the points, and it may be iterated more than once.
 */
public class LasReader implements Iterable<PointDataRecordFormat> {

    private LASReader reader;

    private LasHeader header;

    /** laszip4j gives the whole classification byte; formats 0 to 5 keep flags in its top 3 bits. */
    private int classificationMask;

    /** Opens the file and reads its header once (laszip4j rereads the file on each getHeader). */
    public void open(File file) throws Exception {
        reader = new LASReader(file);
        LASHeader lasHeader;
        try {
            lasHeader = reader.getHeader();
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
        header = new LasHeader(lasHeader);
        classificationMask = lasHeader.getPointDataRecordFormat() < 6 ? 0x1F : 0xFF;
    }

    public LasHeader getHeader() {
        return header;
    }

    @Override
    public Iterator<PointDataRecordFormat> iterator() {
        Iterator<LASPoint> points = reader.getPoints().iterator();
        return new Iterator<PointDataRecordFormat>() {
            @Override
            public boolean hasNext() {
                return points.hasNext();
            }

            @Override
            public PointDataRecordFormat next() {
                LASPoint p = points.next();
                return new PointDataRecordFormat(p.getX(), p.getY(), p.getZ(),
                        p.getClassification() & classificationMask);
            }
        };
    }
}
