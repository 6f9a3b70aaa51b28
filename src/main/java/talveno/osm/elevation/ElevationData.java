/*
 * Pairs a node id with an integer elevation; equality and hashing look only at the id, so two
 * instances with the same id but different elevations are equal and share one slot as set members
 * or map keys.
 */
package talveno.osm.elevation;

public class ElevationData {
    private String nodeid;
    private int elevation;

    public ElevationData(String nodeid, int elevation) {
        this.nodeid = nodeid;
        this.elevation = elevation;
    }

    public String getNodeID() {
        return nodeid;
    }

    public int getElevation() {
        return elevation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ElevationData)) {
            return false;
        }

        ElevationData that = (ElevationData) o;

        return nodeid.equals(that.nodeid);

    }

    @Override
    public int hashCode() {
        return nodeid.hashCode();
    }

    public String toString() {

        return "id=" + nodeid + " elevation = " + elevation;
    }
}
