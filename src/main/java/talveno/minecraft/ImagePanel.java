package talveno.minecraft;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

import javax.swing.JPanel;

import org.imgscalr.Scalr;

/**
 * Panel that holds the map. Responsible for scaling and zooming.
 */
public class ImagePanel extends JPanel {

    // Exponent step (base 2) applied per zoom level
    private static final double ZOOM_RATE = 0.25;

    // The original image (no zoom)
    private BufferedImage image;
    // Current image being displayed
    private BufferedImage displayImage;
    private ZoomModel zoomModel = new ZoomModel();

    public BufferedImage getImage() {
        return image;
    }

    /**
     * Zoom level has been updated
     *
     */
    public void zoomChanged() {
        // Drop the cached scaled image so updateSize rebuilds it at the new zoom level.
        displayImage = null;
        updateSize();
        repaint();
    }

    public ZoomModel getZoomModel() {
        return zoomModel;
    }

    /**
     * A new image has been received. Update the size of the panel.
     *
     * @param newimage the image we want to view
     */
    public void setImage(BufferedImage newimage) {
        // Only a different image object clears the cache. Passing the same image again keeps the
        // scaled copy but still resizes and repaints.
        if (newimage != image) {
            image = newimage;
            displayImage = null;
        }
        updateSize();
        repaint();
    }

    /**
     * Updates the size of the panel based on the size of the image and zoom
     * level
     */
    private void updateSize() {

        // Zoom level 0 while zoomed shows the image at its native size, so no scaled copy is
        // needed.
        if (zoomModel.isZoomed() && zoomModel.getZoomLevel() == 0 && image != null) {
            setSize(image.getWidth(null), image.getHeight(null));
            setPreferredSize(new Dimension(image.getWidth(null),
                    image.getHeight(null)));

        } else if (zoomModel.isZoomed() && zoomModel.getZoomLevel() != 0 && image != null) {
            // From here on displayImage is non-null, which the size calls below rely on.
            if (displayImage == null) {
                updateDisplayImage();
            }
            setSize(displayImage.getWidth(null), displayImage.getHeight(null));
            setPreferredSize(new Dimension(displayImage.getWidth(null),
                    displayImage.getHeight(null)));
        } else {
            // Auto-fit mode, and also the case with no image: the panel takes its parent's size,
            // so a parent must be set before this runs.
            setSize(new Dimension(getParent().getWidth(), getParent().getHeight()));
            setPreferredSize(new Dimension(getParent().getWidth(), getParent().getHeight()));
        }
    }

    /**
     * Creates a version of the image scaled to the current zoom level
     */
    private void updateDisplayImage() {
        // Each zoom level scales by 2^0.25, so four levels double the size: level 4 gives a ratio
        // of 2 and level -4 gives 0.5.
        double ratio = Math.pow(2, ZOOM_RATE * zoomModel.getZoomLevel());
        displayImage = Scalr.resize(image, (int)(image.getWidth() * ratio), (int)(image.getHeight() * ratio), new BufferedImageOp[0]);
    }

    /**
     * Paints the map. Called when repaint() is called.
     */
    @Override
    public void paint(Graphics g) {

        Graphics2D g2 = (Graphics2D) g;
        g2.setBackground(getBackground());
        g2.clearRect(0, 0, getWidth(), getHeight());

        if (image == null) {
            return;
        }

        // This divides by the image dimensions, so it must run after the null check above. It also
        // runs in zoomed mode, where the result is then discarded.
        double sizeRatio = this.calculateSizeRatio();

        if (zoomModel.isZoomed()) {
            sizeRatio = 1; // Zooming always overrides auto-resize 
        }

        int imageDisplayWidth = (int) (image.getWidth(null) * sizeRatio);
        int imageDisplayHeight = (int) (image.getHeight(null) * sizeRatio);

        // In zoomed mode the scaled copy's size is what gets centred.
        if (zoomModel.isZoomed() && displayImage != null) {
            imageDisplayWidth = displayImage.getWidth();
            imageDisplayHeight = displayImage.getHeight();
        }

        // Calculate position of image (to centre it).
        int xPosition = Math.max(0, this.getWidth() / 2 - imageDisplayWidth / 2);
        // Positions are clamped at 0, so an image larger than the panel is anchored at the
        // top-left instead of being shifted off-screen.
        int yPosition = Math.max(0, this.getHeight() / 2 - imageDisplayHeight / 2);

        // Draw the image to the panel
        if (zoomModel.isZoomed()) {
            if (zoomModel.getZoomLevel() == 0) {
                g2.drawImage(image, xPosition, yPosition, null);
            } else {
                g2.drawImage(displayImage, xPosition, yPosition, null);
            }
        } else {

            // Rescale to fit the panel
            if (displayImage == null || displayImage.getWidth() != imageDisplayWidth) {
                // Only the width is compared. The fitted copy is rebuilt when the fitted width
                // changes, for example after the panel is resized or after leaving zoomed mode.
                displayImage = Scalr.resize(image, imageDisplayWidth, imageDisplayHeight, new BufferedImageOp[0]);
            }

            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.drawImage(displayImage, xPosition, yPosition, null);
        }

    }

    /**
     * Determined the amount of scaling that will be applied to the map image.
     * When resized to fit panel, this is how much bigger/smaller the image will
     * be (uses a ratio)
     *
     * @return the amount of scaling
     */
    private double calculateSizeRatio() {

        // Panel-to-image ratio on each axis. The smaller one keeps the whole image visible at its
        // aspect: a 1600x800 image in an 800x600 panel gives 0.5 and 0.75, so 0.5.
        double horizontalRatio = (double) this.getWidth() / image.getWidth(null);
        double verticalRatio = (double) this.getHeight() / image.getHeight(null);

        return Math.min(horizontalRatio, verticalRatio);

    }

}
