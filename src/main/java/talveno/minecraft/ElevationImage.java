/*
 * Renders a 2-D elevation grid as a smaller color image by sampling every tenth point in each
 * direction. The maximum and smallest non-negative values are found once, and getColor colors each
 * sample by where it falls between them.
 */
package talveno.minecraft;

import java.awt.Color;
import java.awt.image.BufferedImage;

public class ElevationImage {
  public BufferedImage createImage(double[][] data) {
	  int scale = 10;
	  int maxElevation = (int)getMaxElevation(data);
	  int minElevation = (int)getMinElevation(data);
	   System.out.println("MinElevation=" + minElevation + 
			   "MaxElevation = " + maxElevation);
	   BufferedImage result = 
			   new BufferedImage(data.length/scale,data[0].length/scale,
					   		BufferedImage.TYPE_INT_ARGB);
	   // Each pixel takes one sample, not an average: with 25 rows the width is 2, so x=20 maps to
	   // column 2, which the check below skips.
	   for(int x=0;x<data.length;x+=scale) {
		   for(int y=0;y<data[x].length;y+=scale) {
			   int xx = x/scale;
			   int yy = y/scale;
			   if(xx >= 0 && xx < result.getWidth() &&
			      yy >=0 && yy < result.getHeight()) {
				   result.setRGB(x/scale, y/scale, 
					   getColor(data[x][y], minElevation, maxElevation));
		   }
	   }
   }
   return result;
  }
  private double getMaxElevation(double[][] data) {
	  // Starting at zero keeps the maximum at zero or above, even for all-negative data.
	  double result = 0.0;
	  for(double[] d : data) {
		  for(double value : d) {
			  result = Math.max(result,value);
		  }
	  }
	  return result;
  }
  /**
   * Maps an elevation linearly onto a blue - green - red ramp
   * between the given minimum and maximum elevation.
   * 
   * @param elevation
   * @param minElevation
   * @param maxElevation
   * @return the ARGB color value
   */
  private int getColor(double elevation, int minElevation, int maxElevation) {
	  elevation = Math.floor(elevation);
	  elevation = Math.max(elevation, minElevation);
	  double intensity = 
		   (elevation - minElevation) /  
	       (maxElevation - (double)minElevation);
	  // With intensity 0.25 this is 127, giving red 0, green 127 and blue 128; with 0.75 it is
	  // 383, giving red 127, green 128 and blue 0.
	  int rawValue = (int)(intensity * 511);
	  int red = Math.max(rawValue - 256,0);
	  int greenMax = Math.min(255 - red, 255);
	  int green = Math.min(greenMax, rawValue);
	  int blueMax = Math.min(255-(red + green), 255);
	  int blue = Math.max(blueMax, 0);
	  return 
			  new Color(red,green,blue,255).getRGB();
  }
  private double getMinElevation(double[][] data) {
	  double result = Double.MAX_VALUE;
	  for(double[] d : data) {
		  for(double value : d) {
			  // Negative values never set the lower bound; getColor raises them to it.
			  if(value >= 0) {result = Math.min(result,value);}
		  }
	  }
	  return result;
  }
  
}
