// Stand-in for the point record class of the fr.amap.amapvox.als.las reader, written for this
// project from its callers.
package fr.amap.amapvox.als.las;

/**
 * One LAS point: the raw stored X, Y, Z integers and the ASPRS classification.
 */
public class PointDataRecordFormat {

    private final int x;

    private final int y;

    private final int z;

    private final int classification;

    PointDataRecordFormat(int x, int y, int z, int classification) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.classification = classification;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public int getClassification() {
        return classification;
    }
}
