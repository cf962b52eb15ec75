package pov.panoramic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.LocSourceType;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import pov.LocImageType;
import pov.RvLocator;
import pov.RvLocatorHelper;
import pov.StationType;
import resource.RvDepthBuffer;
import resource.RvDepthBuffer.DepthBufferPointQuality;
import tuples.Matrices;
import util.images.ImageFileExt;
import util.picking.RvDepthPixel;

/**
 * Removal of the points a station sees at a grazing angle, through the OpenCL program
 * "EliminatePoints" (POCL's CPU device), on a made station.
 */
@ExtendWith(gpu.computing.ExpertOpenCL.class)
class GrazingPointsFilterTest
{
  private static final int W = 128, H = 64;
  private static final RvDepthBuffer.DepthBufferVersion VERSION = RvDepthBuffer.defaultDepthBufferFormat;
  /** distance seen at pixel (col, row) by a station 1.5 m above a floor, 3 m from a wall x = -3 */
  private static double distance(int col, int row)
  {
    double thetaX = 2 * Math.PI * (W - 1.0 - col) / W, thetaY = -Math.PI / 2 + Math.PI * (H - 1.0 - row) / H;
    double dx = -Math.cos(thetaX) * Math.cos(thetaY), dy = Math.sin(thetaY);
    double d = dy < -1e-6 ? 1.5 / -dy : 0;
    if (dx < -1e-6 && (d == 0 || 3.0 / -dx < d)) d = 3.0 / -dx;
    return d > 30 ? 0 : d;
  }

  private static DepthBufferPointQuality quality(BufferedImage depth, int col, int row)
  {
    return DepthBufferPointQuality.getEnum(depth.getRGB(col, row) >>> 24, VERSION);
  }

  @Test
  void pointsSeenAtAGrazingAngleAreFlagged(@TempDir Path dir) throws Exception
  {
    Path locFile = dir.resolve("st1.loc");
    Matrices.Mat4d mat = new Matrices.Mat4d(new double[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
    assertTrue(RvLocatorHelper.createStationLocatorFile(7, StationType.SCAN, locFile, "st1", mat, new Dimension(W, H),
        new Dimension(W, H), 4, 0, -1.0, 1, true, ".dat", "FROM RAM", 0, 1, 255, "", "", 0, "", new Date(0),
        null, LocSourceType.values()[0], "st1", VERSION, null));
    RvLocator loc = new RvLocator(locFile, null, true);
    RvPanoResourcePack pack = (RvPanoResourcePack) loc.getOrCreatePack();
    PanoLocParams params = pack.getParams();

    // the unfiltered depth buffer and black and white mask the filter starts from
    BufferedImage depth = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
    for (int row = 0; row < H; row++)
      for (int col = 0; col < W; col++)
      {
        double d = distance(col, row);
        depth.setRGB(col, row, d == 0 ? DepthBufferPointQuality.NOPOINT.getVal(VERSION) << 24
            : RvDepthPixel.createDepthPixel(d, col, row, W, H, VERSION, DepthBufferPointQuality.STANDARD));
      }
    Path depthNOF = pack.getPath().resolve(params.generateImageFileName(LocImageType.HIGH_RES_DEPTH, "_NOF", ImageFileExt.PNG));
    Path maskNOF = pack.getPath().resolve(params.generateImageFileName(LocImageType.HIGH_RES_BW_MASK, "_NOF", ImageFileExt.JPG));
    Files.createDirectories(depthNOF.getParent());
    ImageIO.write(depth, "png", depthNOF.toFile());
    ImageIO.write(new BufferedImage(W + 2 * params.imageMargin(), H, BufferedImage.TYPE_INT_RGB), "jpg", maskNOF.toFile());

    // grazing beyond 75 degrees of incidence, at any distance
    assertTrue(loc.filtrerPointsRasantsOuLimiteCouleur(true, 10f, (float) Math.tan(Math.toRadians(75)), 0f, null, VERSION, 0, 255));

    BufferedImage filtered = ImageIO.read(pack.generateImagePath(LocImageType.HIGH_RES_DEPTH, ImageFileExt.PNG).toFile());
    // the wall faced square on (col 127 looks along -x) and the floor below are kept
    assertEquals(DepthBufferPointQuality.STANDARD, quality(filtered, W - 1, H / 2 - 4));
    assertEquals(DepthBufferPointQuality.STANDARD, quality(filtered, W / 2, H - 2));
    // the floor towards +x near the horizon (7.7 m away, seen at 79 degrees off its normal) is flagged,
    // so is the wall seen almost edge on (15.5 m away, 79 degrees)
    assertEquals(DepthBufferPointQuality.SKIM, quality(filtered, W / 2 - 1, H / 2 + 3));
    assertEquals(DepthBufferPointQuality.SKIM, quality(filtered, 27, H / 2 - 4));
  }
}
