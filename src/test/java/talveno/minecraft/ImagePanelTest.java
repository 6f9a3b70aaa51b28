/*
 * Checks that ImagePanel fits its image again when the panel grows. A red 100 x 100 image is
 * painted into a 100-pixel frame, the panel is resized to 200 x 200, and a pixel of the larger
 * painted frame must still be red.
 */
package talveno.minecraft;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.junit.Test;

public class ImagePanelTest {

    @Test
    public void fittedImageFollowsThePanelSize() {
        BufferedImage red = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = red.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 100, 100);
        g.dispose();
        // With a null layout the parent never lays out the panel, so only the later setSize call
        // changes its size.
        JPanel parent = new JPanel(null);
        parent.setSize(100, 100);
        ImagePanel panel = new ImagePanel();
        parent.add(panel);
        panel.setImage(red);
        // The first paint, at the old size, lets the panel make its fitted copy before the size
        // changes.
        paint(panel, 100);
        // Grown to 200 x 200, the fitted copy is scaled again and fills the panel.
        panel.setSize(200, 200);
        assertEquals(Color.RED.getRGB(), paint(panel, 200).getRGB(10, 10));
    }

    /**
     * Paints the panel into a fresh square RGB image of the given side, so pixels can be read back
     * without a screen.
     */
    private static BufferedImage paint(ImagePanel panel, int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        panel.paint(g);
        g.dispose();
        return image;
    }
}
