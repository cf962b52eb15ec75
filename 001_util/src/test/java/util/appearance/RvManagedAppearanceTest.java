package util.appearance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.RenderingErrorListener;
import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.VirtualUniverse;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import clash.ClashConfig;
import orys.view.RvElementGCGenericPanelSupportBranchGroup;
import tuples.Col3f;
import tuples.Color4f;
import tuples.Points;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.pointcloud.RvPointCloudBranchGroup;
import util.pointcloud.RvPointCloudGeometry;

class RvManagedAppearanceTest
{
  /** each program with the uniforms its callers set by name */
  private static final Map<String, String> CALLER_UNIFORMS = Map.of(
      "PointCloudWithClash", "u_fShowIntensity u_fAmplitude u_iv2FrameSize u_near u_imPlateWidthInMeters u_pointSizeInMeters"
          + " u_farPointSizeInMeters u_budgetPts u_ptSizeRatio u_decaySize u_doCircles u_adaptSize doOverrideColor overrideColor"
          + " u_hasGpuFlags u_clashThresholds01 u_clashColors u_shouldBlendClashes u_numColors u_hasNormals u_hasSegmentation",
      "PointCloud", "u_fShowIntensity u_iv2FrameSize u_near u_imPlateWidthInMeters u_pointSizeInMeters u_farPointSizeInMeters"
          + " u_budgetPts u_ptSizeRatio u_decaySize u_doCircles u_adaptSize doOverrideColor overrideColor",
      "MipmappedPov", "u_fHighTexMix u_fAmplitude u_fDoDepth u_fFOV u_iv2FrameSize u_fNearClip u_fFarClip u_fMask u_fIntensityMin"
          + " u_fIntensityMax u_fBrightness u_fContrast u_fSaturation u_fHasMaskZ u_fHasPatchColor u_fHasPatchDepth u_fShowPatchRGB",
      "PovItem", "isMasked",
      "AnnotationItem", "isMasked tex",
      "boundingRectangleDAC", "u_fDoDepth maxRangeOffset_in_meters Z_MIN_in_meters");
  /** the class the callers set, where not Float */
  private static final Map<String, Class<?>> TYPES = Map.of(
      "u_iv2FrameSize", Points.Point2i.class, "u_budgetPts", Integer.class, "u_numColors", Integer.class,
      "isMasked", Integer.class, "tex", Integer.class, "overrideColor", Color4f.class,
      "u_clashThresholds01", Float[].class, "u_clashColors", Col3f[].class);

  @Test
  @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a renderer failure leaves the frame unfinished
  void eachProgramCompilesAndLinksWithTheUniformsItsCallersSet() throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless());
    Canvas3D canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration(), true);
    canvas.setOffScreenBuffer(new ImageComponent2D(ImageComponent.FORMAT_RGBA, new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)));
    canvas.getScreen3D().setSize(64, 64);
    canvas.getScreen3D().setPhysicalScreenWidth(0.1);
    canvas.getScreen3D().setPhysicalScreenHeight(0.1);
    SimpleUniverse universe = new SimpleUniverse(canvas);
    List<String> errors = new CopyOnWriteArrayList<>();
    universe.addShaderErrorListener(e -> errors.add(e + " " + e.getDetailMessage()));
    RenderingErrorListener renderingErrors = e -> errors.add(e.toString());
    VirtualUniverse.addRenderingErrorListener(renderingErrors);
    universe.getViewingPlatform().setNominalViewingTransform();

    BranchGroup scene = new BranchGroup();
    PointArray points = new PointArray(1, GeometryArray.COORDINATES | GeometryArray.COLOR_3 | GeometryArray.VERTEX_ATTRIBUTES, 0, null, 4, new int[] {1, 1, 1, 1});
    QuadArray quad = new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2);
    quad.setCoordinates(0, new float[] {-.5f, -.5f, 0, .5f, -.5f, 0, .5f, .5f, 0, -.5f, .5f, 0});
    CALLER_UNIFORMS.forEach((program, uniforms) -> {
      RvManagedAppearance manager = RvManagedAppearance.getFor(program);
      assertTrue(manager.isShaded(), program);
      ShaderAppearance app = manager.spawnShaded(canvas);
      for (String uniform : uniforms.split(" "))
        assertNotSame(RvManagedAppearance.NULL_SETTER, manager.geUniformValueSetter(app, uniform, TYPES.getOrDefault(uniform, Float.class)), program + " " + uniform);
      if (!program.equals("PointCloudWithClash"))
        scene.addChild(new Shape3D(program.startsWith("PointCloud") ? points : quad, app));
    });
    // a clashing point as the octree shows it, and the DAC window's rectangles
    IRvMutableSpatialIndexingRecord point = new IRvMutableSpatialIndexingRecord.Default();
    point.setCoord(0, 0, .2f);
    point.setColor(0xFF0000);
    RvPointCloudBranchGroup cloud = new RvPointCloudBranchGroup(new RvPointCloudGeometry(Stream.<IRvSpatialIndexingRecord>of(point), 1, new float[] {.5f}, true, true, 0, null), false);
    cloud.setHasFlags(true, new ClashConfig(new float[] {1}, new Color[] {Color.GREEN}, false, .01f));
    cloud.setBlinkAmplitude(1); // as the 3D view does each frame when clashes do not blink
    scene.addChild(cloud);
    new RvElementGCGenericPanelSupportBranchGroup();

    universe.addBranchGraph(scene);
    // the scene goes live and the errors reach the listeners on Java3D's own threads
    for (int frame = 0; frame < 3; frame++)
    {
      canvas.renderOffScreenBuffer();
      canvas.waitForOffScreenRendering();
      Thread.sleep(300);
    }
    VirtualUniverse.removeRenderingErrorListener(renderingErrors);
    BufferedImage image = canvas.getOffScreenBuffer().getImage();
    boolean pointDrawn = Stream.of(31, 32).anyMatch(x -> Stream.of(31, 32).anyMatch(y -> (image.getRGB(x, y) & 0xFFFFFF) == 0x00FF00));
    universe.cleanup();
    assertEquals(List.of(), errors);
    assertTrue(pointDrawn, "the clashing point in the clash colour");
  }
}
