/*
 * Holds one pixel's grid position, depth, color and intensity; the constructor maps x to column, y
 * to row.
 */
package algo.detection;

public class RvPixelInfo {
  public int rowIndex;
  public int colIndex;
  public double depth;
  public int color;
  public int intensity;

  public RvPixelInfo(int x, int y, double z, int couleur, int intensite) {
    colIndex = x;
    rowIndex = y;
    depth = z;
    color = couleur;
    intensity = intensite;
  }
}
