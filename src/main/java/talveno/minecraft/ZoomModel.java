package talveno.minecraft;

/**
 * This is the model information around the current zoom level. Keeps track of
 * whether the image is zoomed in or not and the amount that it is zoomed in by.
 */
public class ZoomModel {

    // 0 is no zoom
    private int zoomLevel;
    // If this is false, the image will be auto-resized to fit the panel. If
    // it is true, the amount of zoom is given by the zoomLevel parameter
    private boolean zoomed;

    public int getZoomLevel() {
        return zoomLevel;
    }

    public boolean isZoomed() {
        return zoomed;
    }

    /**
     * Returns to auto-fit. The level is reset to 0, so a later zoom starts from native size.
     */
    public void zoomToScreen() {
        zoomed = false;
        zoomLevel = 0;
    }
}
