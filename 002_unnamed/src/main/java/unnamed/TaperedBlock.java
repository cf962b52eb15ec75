package unnamed;

import tuples.Vectors.Vector3d;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

import rv3D.NotNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.vecmath.Tuple3f;

public class TaperedBlock extends SceneItem {
   public static final int TYPE_ID = 3418;
   private static final int ALT_TYPE_CODE = 7;
   public static final double MIN_DIMENSION = 1.0E-3D;
   public static final byte LARGE_SIZE = 12;
   public static final byte SMALL_SIZE = 8;
   private boolean enabled = true;
   private float xTop = 0.0F;
   private float yTop = 0.0F;
   private float xBottom = 0.0F;
   private float yBottom = 0.0F;
   private float xOffset = 0.0F;
   private float yOffset = 0.0F;
   private float height = 0.0F;
   protected float boundingRadius;
   private static final String[] STRINGS;

   public void setXBottom(double value) {
      this.xBottom = (float)value;
   }

   public void setYBottom(double value) {
      this.yBottom = (float)value;
   }

   public void setXTop(double value) {
      this.xTop = (float)value;
   }

   public void setYTop(double value) {
      this.yTop = (float)value;
   }

   public void setHeight(double value) {
      this.height = (float)value;
   }

   public void setXOffset(double value) {
      this.xOffset = (float)value;
   }

   public void setYOffset(double value) {
      this.yOffset = (float)value;
   }

   public void setXBottomScaled(double value, boolean scaled) {
      this.setXBottom(value / (double)(scaled ? 1.0F : this.getScale()));
   }

   public void setYBottomScaled(double value, boolean scaled) {
      this.setYBottom(value / (double)(scaled ? 1.0F : this.getScale()));
   }

   public void setXTopScaled(double value, boolean scaled) {
      this.setXTop(value / (double)(scaled ? 1.0F : this.getScale()));
   }

   public void setYTopScaled(double value, boolean scaled) {
      this.setYTop(value / (double)(scaled ? 1.0F : this.getScale()));
   }

   public void setHeightScaled(double value, boolean scaled) {
      this.setHeight(value / (double)(scaled ? 1.0F : this.getScale()));
   }

   public void setXOffsetScaled(double value, boolean scaled) {
      this.setXOffset(value / (double)(scaled ? 1.0F : this.getScale()));
   }

   public void setYOffsetScaled(double value, boolean scaled) {
      this.setYOffset(value / (double)(scaled ? 1.0F : this.getScale()));
   }

   public float getXBottom(boolean scaled) {
      return this.xBottom * (scaled?1.0F:this.getScale());
   }

   public float getYBottom(boolean scaled) {
      return this.yBottom * (scaled?1.0F:this.getScale());
   }

   public float getXTop(boolean scaled) {
      return this.xTop * (scaled?1.0F:this.getScale());
   }

   public float getYTop(boolean scaled) {
      return this.yTop * (scaled?1.0F:this.getScale());
   }

   public float getHeight(boolean scaled) {
      return this.height * (scaled?1.0F:this.getScale());
   }

   public float getXOffset(boolean scaled) {
      return this.xOffset * (scaled?1.0F:this.getScale());
   }

   public float getYOffset(boolean scaled) {
      return this.yOffset * (scaled?1.0F:this.getScale());
   }

   @Override
   public int getControlPointCount() {
      return 0;
   }

   @Override
   public Point3f getControlPoint(int which, boolean findOuterCorner) {
      return null;
   }

   @Override
   public void regenerate() {
      this.rebuild(true);
   }

   public void rebuild(boolean recalc) {
      this.updateBounds();
      this.refresh(true);
   }

   public TaperedBlock() {
   }

   public TaperedBlock(ApplicationState world, Project2 parent) {
      super(world, parent);
      this.setId(0L, false);
      this.initDefaults();
   }

   @Override
   public void initialize(ApplicationState world, Project2 parent) {
      super.initialize(world, parent);
      this.initDefaults();
   }

   @Override
   public void initDefaults() {
      this.setLocked(false);
   }

   @Override
   public void updateBounds() {
      Mat4f t = this.getTransform();
      if (t == null) {
         return;
      } else {
         this.height = (float)Math.max(0.001D, (double)this.height);
         this.xBottom = (float)Math.max(0.001D, (double)this.xBottom);
         this.yBottom = (float)Math.max(0.001D, (double)this.yBottom);
         this.xTop = (float)Math.max(0.001D, (double)this.xTop);
         this.yTop = (float)Math.max(0.001D, (double)this.yTop);
         List<Point3f> bottom = this.cornerPoints(0);
         List<Point3f> top = this.cornerPoints(1);
         this.localBounds = new SceneBox();
         this.worldBounds = new SceneBox();
         List<Point2d> points = new ArrayList<>();
         if (bottom != null) {
            Iterator<Point3f> bottomIterator = bottom.iterator();

            while(bottomIterator.hasNext()) {
               Point3f corner = bottomIterator.next();
               this.localBounds.add(corner);
               Point3f transformed = new Point3f(corner);
               t.transform(transformed);
               this.worldBounds.add(transformed);
               points.add(new Point2d(transformed.x, transformed.z));
            }
         }

         if (top != null) {
            Iterator<Point3f> topIterator = top.iterator();

            while(topIterator.hasNext()) {
               Point3f corner = topIterator.next();
               this.localBounds.add(corner);
               Point3f transformed = new Point3f(corner);
               t.transform(transformed);
               this.worldBounds.add(transformed);
               points.add(new Point2d(transformed.x, transformed.z));
            }
         }

         if (this.worldBounds.isValid()) {
            this.boundingRadius = 1.1F * this.getScale() * (float)Math.min(this.localBounds.getSizeX(), Math.max(this.localBounds.getSizeY(), this.localBounds.getSizeZ()));
         }

         this.onBoundsChanged();
      }
   }

   private List<Point3f> cornerPoints(int faceIdx) {
      float minX = -this.xOffset / 2.0F;
      float minY = -this.yOffset / 2.0F;
      float minZ = -this.height / 2.0F;
      float maxX = this.xOffset / 2.0F;
      float maxY = this.yOffset / 2.0F;
      float maxZ = this.height / 2.0F;
      return algo.primitives.RvRectangleCalculator.createRectangle_Point3f(faceIdx == 0?new Point3f(minX, minY, minZ):new Point3f(maxX, maxY, maxZ), faceIdx == 0?this.xBottom:this.xTop, faceIdx == 0?this.yBottom:this.yTop, GeometryUtil.xAxis(), GeometryUtil.yAxis());
   }

   @Override
   public Stream<Setting> getSettings() {
      return Stream.concat(super.getSettings(), Stream.of(DimensionKey.values()));
   }

   @Override
   public Object getValue(Setting key) {
      DimensionKey dimKey = key.as(DimensionKey.class);
      if (dimKey == null) {
         return super.getValue(key);
      } else {
         switch(dimKey) {
         case X_BOTTOM:
            return LocaleManager.toLength(this.getXBottom(false));
         case Y_BOTTOM:
            return LocaleManager.toLength(this.getYBottom(false));
         case X_TOP:
            return LocaleManager.toLength(this.getXTop(false));
         case Y_TOP:
            return LocaleManager.toLength(this.getYTop(false));
         case X_OFFSET:
            return LocaleManager.toLength(this.getXOffset(false));
         case Y_OFFSET:
            return LocaleManager.toLength(this.getYOffset(false));
         case HEIGHT:
            return LocaleManager.toLength(this.getHeight(false));
         default:
            Log2.Logger2.error(STRINGS[55] + this.getClass().getSimpleName() + STRINGS[22] + key + "");
            return null;
         }
      }
   }

   @Override
   public boolean setValue(Setting key, Object value, boolean doNotify) {
      DimensionKey dimKey = key.as(DimensionKey.class);
      if (dimKey == null) {
         return super.setValue(key, value, doNotify);
      } else {
         boolean userInput = false;
         Object oldValue = this.getValue(key);
         if (value instanceof Quantity && ((Quantity)value).isKind(QuantityKind.LENGTH)) {
            Quantity q = (Quantity)value;
            switch(dimKey) {
            case X_BOTTOM:
               this.setXBottomScaled(q.to(LengthUnit.METRE).doubleValue(), userInput);
               break;
            case Y_BOTTOM:
               this.setYBottomScaled(q.to(LengthUnit.METRE).doubleValue(), userInput);
               break;
            case X_TOP:
               this.setXTopScaled(q.to(LengthUnit.METRE).doubleValue(), userInput);
               break;
            case Y_TOP:
               this.setYTopScaled(q.to(LengthUnit.METRE).doubleValue(), userInput);
               break;
            case X_OFFSET:
               this.setXOffsetScaled(q.to(LengthUnit.METRE).doubleValue(), userInput);
               break;
            case Y_OFFSET:
               this.setYOffsetScaled(q.to(LengthUnit.METRE).doubleValue(), userInput);
               break;
            case HEIGHT:
               this.setHeightScaled(q.to(LengthUnit.METRE).doubleValue(), userInput);
               break;
            default:
               Log2.Logger2.error(STRINGS[56] + this.getClass().getSimpleName() + STRINGS[24] + key + "");
               return false;
            }

            this.fireValueChanged(key, oldValue, true, doNotify, doNotify);
            return true;
         } else {
            Log2.Logger2.error(STRINGS[56] + this.getClass().getSimpleName() + STRINGS[14] + key + "");
            return false;
         }
      }
   }

   @Override
   public Object createGeometry() {
      List<Point3f> bottomCorners = this.cornerPoints(0);
      List<Point3f> topCorners = this.cornerPoints(1);
      List<Object> geom = new ArrayList<>();
      if (this.xBottom > 0.001D && this.yBottom > 0.001D) {
         geom.add(util.graphics.RvGeometryManager.getTriangulatedPolygon(bottomCorners, true));
      }

      if (this.xTop > 0.001D && this.yTop > 0.001D) {
         geom.add(util.graphics.RvGeometryManager.getTriangulatedPolygon(topCorners, false));
      }

      int numQuads = 0;
      Vector3d[] faceNormalVecs = new Vector3d[4];
      boolean[] isQuad = new boolean[4];
      Vector3d unset = GeometryUtil.axisX();

      for(int side = 0; side < 4; ++side) {
         List<Point3f> vertexPoints = new ArrayList<>();
         vertexPoints.add(bottomCorners.get(side));
         vertexPoints.add(bottomCorners.get((side + 1) % 4));
         vertexPoints.add(topCorners.get((side + 1) % 4));
         vertexPoints.add(topCorners.get(side));
         Vector3d normal = Polygons.normal(vertexPoints);
         if (normal != null) {
            normal.negate();
         }

         faceNormalVecs[side] = normal != null?new Vector3d(normal):unset;
         isQuad[side] = faceNormalVecs[side] != null;
         numQuads += isQuad[side]?1:0;
      }

      Point3f[] corners = new Point3f[8];

      for(int index = 0; index < 4; ++index) {
         Point3f corner = bottomCorners.get(index);
         corners[index] = new Point3f(corner.x, corner.y, corner.z);
      }

      for(int index = 0; index < 4; ++index) {
         Point3f corner = topCorners.get(index);
         corners[4 + index] = new Point3f(corner.x, corner.y, corner.z);
      }

      IndexedTriangleArray sides = new IndexedTriangleArray(corners.length, GeometryArray.COORDINATES | GeometryArray.NORMALS, 3 * (2 * numQuads));
      sides.setCoordinates(0, corners);
      sides.setNormals(0, java.util.Arrays.stream(faceNormalVecs).map(org.jogamp.vecmath.Vector3f::new).toArray(org.jogamp.vecmath.Vector3f[]::new));
      int vertexIndex = 0;

      for(int side = 0; side < 4; ++side) {
         if (isQuad[side]) {
            sides.setCoordinateIndex(vertexIndex, side);
            sides.setNormalIndex(vertexIndex++, side);
            sides.setCoordinateIndex(vertexIndex, side + 4);
            sides.setNormalIndex(vertexIndex++, side);
            sides.setCoordinateIndex(vertexIndex, (side + 1) % 4);
            sides.setNormalIndex(vertexIndex++, side);
            sides.setCoordinateIndex(vertexIndex, 4 + (side + 1) % 4);
            sides.setNormalIndex(vertexIndex++, side);
            sides.setCoordinateIndex(vertexIndex, (side + 1) % 4);
            sides.setNormalIndex(vertexIndex++, side);
            sides.setCoordinateIndex(vertexIndex, side + 4);
            sides.setNormalIndex(vertexIndex++, side);
         }
      }

      geom.add(sides);
      return geom;
   }

   @Override
   public void parseLines(List<String> parts, ConflictChecker version) {
      this.xBottom = this.yBottom = this.xTop = this.yTop = this.height = this.xOffset = this.yOffset = 0.0F;
      this.enabled = true;
      Mat4f matrix = new Mat4f();
      matrix.setIdentity();
      Iterator<String> lines = parts.iterator();

      while(lines.hasNext()) {
         String s = lines.next();
         String[] kvp = s.split(STRINGS[5]);
         String key = kvp[0];
         String val = "";
         if (kvp.length == 2) {
            val = kvp[1];
         }

         if (key.equals(STRINGS[49]) || key.equals(STRINGS[28]) || key.equals(STRINGS[36]) || key.equals(STRINGS[39])) {
            util.geom.RvMatrixTransformation.feedMatrix(kvp, matrix);
         } else if (key.equals(STRINGS[43])) {
            this.xBottom = Float.parseFloat(val.trim());
         } else if (key.equals(STRINGS[45])) {
            this.yBottom = Float.parseFloat(val.trim());
            this.xTop = Float.parseFloat(val.trim());
         } else if (key.equals(STRINGS[0])) {
            this.xTop = Float.parseFloat(val.trim());
         } else if (key.equals(STRINGS[1])) {
            this.yTop = Float.parseFloat(val.trim());
            this.height = Float.parseFloat(val.trim());
         } else if (key.equals(STRINGS[52])) {
            this.height = Float.parseFloat(val.trim());
         } else if (key.equals(STRINGS[21])) {
            this.xOffset = Float.parseFloat(val.trim());
         } else if (key.equals(STRINGS[25])) {
            this.yOffset = Float.parseFloat(val.trim());
         } else if (key.equals(STRINGS[18])) {
            if (Integer.parseInt(val.trim()) == 0) {
               this.setEnabled(false, false, false);
            }
         }
      }

      this.setTransform(matrix);
      this.updateBounds();
      this.refresh(true);
   }

   @Override
   public List<String> writeLines() {
      List<String> parts = util.geom.RvMatrixTransformation.getMatrixDescriptionAsList(this.getTransform());
      parts.add(STRINGS[40] + this.xBottom);
      parts.add(STRINGS[12] + this.yBottom);
      parts.add(STRINGS[7] + this.xTop);
      parts.add(STRINGS[34] + this.yTop);
      parts.add(STRINGS[44] + this.height);
      parts.add(STRINGS[23] + this.xOffset);
      parts.add(STRINGS[57] + this.yOffset);
      if (!this.enabled) {
         parts.add(STRINGS[27]);
      }

      return parts;
   }

   @Override
   public void cleanUp() {
   }

   @Override
   public boolean canApply(Edit edit, Filter dontUse) {
      return edit == null || !edit.isReadOnly();
   }

   @Override
   public void setVisible(boolean show) {
      this.visible = show;
   }

   @Override
   public double distanceTo(double worldX, double worldY, double worldZ) {
      if (!this.isActive()) {
         return 1.0E10D;
      } else {
         Point3f samplePoint = new Point3f((float)worldX, (float)worldY, (float)worldZ);
         this.getInverseTransform().transform(samplePoint);
         float minX = -this.xOffset / 2.0F;
         float minY = -this.yOffset / 2.0F;
         float minZ = -this.height / 2.0F;
         float maxX = this.xOffset / 2.0F;
         float maxY = this.yOffset / 2.0F;
         float maxZ = this.height / 2.0F;
         if (samplePoint.z - minZ < 0.0D || samplePoint.z - minZ > (double)this.height) {
            if (samplePoint.z - minZ < 0.0D) {
               return (double)this.getScale() * Math.sqrt(RectGeometry.distanceSquared(samplePoint.x, samplePoint.y, minX, minY, this.xBottom, this.yBottom) + (samplePoint.z - minZ) * (samplePoint.z - minZ));
            }

            return (double)this.getScale() * Math.sqrt(RectGeometry.distanceSquared(samplePoint.x, samplePoint.y, maxX, maxY, this.xTop, this.yTop) + (samplePoint.z - maxZ) * (samplePoint.z - maxZ));
         } else {
            double t = (samplePoint.z - minZ) / (double)this.height;
            double interpolatedWidth = (double)this.xBottom + t * (double)(this.xTop - this.xBottom);
            double interpolatedDepth = (double)this.yBottom + t * (double)(this.yTop - this.yBottom);
            return (double)this.getScale() * Math.sqrt(RectGeometry.distanceSquared(samplePoint.x, samplePoint.y, (double)minX + t * (double)(maxX - minX), (double)minY + t * (double)(maxY - minY), interpolatedWidth, interpolatedDepth));
         }
      }
   }

   @Override
   public boolean contains(double x, double y, double z) {
      if (!this.isActive()) {
         return false;
      } else {
         Point3f samplePoint = new Point3f((float)x, (float)y, (float)z);
         this.getInverseTransform().transform(samplePoint);
         float minX = -this.xOffset / 2.0F;
         float minY = -this.yOffset / 2.0F;
         float minZ = -this.height / 2.0F;
         float maxX = this.xOffset / 2.0F;
         float maxY = this.yOffset / 2.0F;
         float maxZ = this.height / 2.0F;
         if (!(samplePoint.z - minZ < 0.0D) && !(samplePoint.z - minZ > (double)this.height)) {
            double t = (samplePoint.z - minZ) / (double)this.height;
            double interpolatedWidth = (double)this.xBottom + t * (double)(this.xTop - this.xBottom);
            double interpolatedDepth = (double)this.yBottom + t * (double)(this.yTop - this.yBottom);
            return RectGeometry.contains(samplePoint.x, samplePoint.y, (double)minX + t * (double)(maxX - minX), (double)minY + t * (double)(maxY - minY), interpolatedWidth, interpolatedDepth);
         } else {
            return false;
         }
      }
   }

   @Override
   public String getTypeName() {
      return STRINGS[50];
   }

   @Override
   public String getDisplayName() {
      return this.getTypeName();
   }

   @Override
   public int getCornerCount() {
      return 8;
   }

   @Override
   public int getEdgeCount() {
      return 12;
   }

   @Override
   public int getVertexCount() {
      return 8;
   }

   @Override
   public int getTriangleCount() {
      return 12;
   }

   @Override
   public int getTypeId() {
      return TYPE_ID;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public void setEnabled(boolean flag, boolean fitResults, boolean notify) {
      if (this.enabled != flag) {
         this.enabled = flag;
         this.markDirty();
         if (fitResults) {
            this.requestUpdate(ChangeKind.RECALCULATE_SHAPE, false);
         }

         if (notify) {
            this.fireChanged(false);
         }

      }
   }

   public void setNamedDimension(double length, boolean updateAccordingly, String dimension) {
      if (dimension.equals(STRINGS[35])) {
         this.xBottom = (float)Math.max(0.001D, Math.abs(length));
      } else if (dimension.equals(STRINGS[13])) {
         this.yBottom = (float)Math.max(0.001D, Math.abs(length));
      } else if (dimension.equals(STRINGS[29])) {
         this.xTop = (float)Math.max(0.001D, Math.abs(length));
      } else if (dimension.equals(STRINGS[42])) {
         this.yTop = (float)Math.max(0.001D, Math.abs(length));
      } else if (dimension.equals(STRINGS[30])) {
         this.height = (float)Math.max(0.001D, Math.abs(length));
      } else if (dimension.equals(STRINGS[38])) {
         this.xOffset = (float)Math.max(0.001D, Math.abs(length));
      } else if (dimension.equals(STRINGS[20])) {
         this.yOffset = (float)Math.max(0.001D, Math.abs(length));
      }

      this.updateBounds();
      this.markDirty();
      if (updateAccordingly) {
         this.fireChanged(false);
         this.requestUpdate(ChangeKind.RECALCULATE_SHAPE, false);
      }

   }

   @Override
   public Map<Setting, String> getSettingLabels() {
      Map repr = super.getSettingLabels();
      repr.put(DimensionKey.X_BOTTOM, LocalizedMessage.get(STRINGS[26], new Object[0]));
      repr.put(DimensionKey.Y_BOTTOM, LocalizedMessage.get(STRINGS[32], new Object[0]));
      repr.put(DimensionKey.X_TOP, LocalizedMessage.get(STRINGS[54], new Object[0]));
      repr.put(DimensionKey.Y_TOP, LocalizedMessage.get(STRINGS[9], new Object[0]));
      repr.put(DimensionKey.HEIGHT, LocalizedMessage.get(STRINGS[19], new Object[0]));
      repr.put(DimensionKey.X_OFFSET, LocalizedMessage.get(STRINGS[47], new Object[0]));
      repr.put(DimensionKey.Y_OFFSET, LocalizedMessage.get(STRINGS[16], new Object[0]));
      return repr;
   }

   @Override
   public Map<Setting, String> getSettingGroups() {
      Map repr = super.getSettingGroups();
      this.addCommonSettings(repr);
      this.addSetting(DimensionKey.X_BOTTOM, repr);
      this.addSetting(DimensionKey.Y_BOTTOM, repr);
      this.addSetting(DimensionKey.X_TOP, repr);
      this.addSetting(DimensionKey.Y_TOP, repr);
      this.addSetting(DimensionKey.HEIGHT, repr);
      this.addSetting(DimensionKey.X_OFFSET, repr);
      this.addSetting(DimensionKey.Y_OFFSET, repr);
      return repr;
   }

   @Override
   public int getExportVersion() {
      return 1;
   }

   @Override
   public List<String> getExportParameters() {
      double w = this.getXBottom(false) * 1000.0F;
      double l = this.getYBottom(false) * 1000.0F;
      double tw = this.getXTop(false) * 1000.0F;
      double td = this.getYTop(false) * 1000.0F;
      double ew = this.getXOffset(false) * 1000.0F;
      double ed = this.getYOffset(false) * 1000.0F;
      double h = this.getHeight(false) * 1000.0F;
      List<String> parts = new ArrayList<>();
      String widthText = String.format(Locale.US, STRINGS[3], w);
      String lengthText = String.format(Locale.US, STRINGS[6], l);
      String topWidthText = String.format(Locale.US, STRINGS[6], tw);
      String topLengthText = String.format(Locale.US, STRINGS[6], td);
      parts.add(STRINGS[15] + widthText + STRINGS[37] + lengthText + STRINGS[4] + topWidthText + STRINGS[4] + topLengthText);
      String xOffsetText = String.format(Locale.US, STRINGS[6], ew);
      String yOffsetText = String.format(Locale.US, STRINGS[6], ed);
      String heightText = String.format(Locale.US, STRINGS[6], h);
      parts.add(STRINGS[46] + xOffsetText + STRINGS[4] + yOffsetText + STRINGS[4] + heightText);
      return parts;
   }

   @Override
   protected Mat4f createDefaultTransform() {
      return CoordinateFactory.defaultTransform();
   }

   @Override
   public List<String> toScript(Mat4d transformation, String materialName, String id) {
      List<String> parts = new ArrayList<>();
      String idAppendage = id != null?" " + id:"";
      parts.add(STRINGS[48] + idAppendage);
      if (!Lists.isEmpty(this.getLayers())) {
         String layers = formatLayers(this.getLayers());
         parts.add(STRINGS[53] + layers + "");
      }

      materialName = this.formatMaterial(this.getCenter(), transformation, null);
      parts.add(STRINGS[2] + materialName);
      String matrix = this.formatMatrix(transformation);
      parts.add(STRINGS[51] + matrix);
      String value = ReportWriter.formatScaledDouble(this.getXBottom(false), transformation);
      parts.add(STRINGS[41] + value);
      value = ReportWriter.formatScaledDouble(this.getYBottom(false), transformation);
      parts.add(STRINGS[10] + value);
      value = ReportWriter.formatScaledDouble(this.getXTop(false), transformation);
      parts.add(STRINGS[17] + value);
      value = ReportWriter.formatScaledDouble(this.getYTop(false), transformation);
      parts.add(STRINGS[11] + value);
      value = ReportWriter.formatScaledDouble(this.getHeight(false), transformation);
      parts.add(STRINGS[31] + value);
      value = ReportWriter.formatScaledDouble(this.getXOffset(false), transformation);
      parts.add(STRINGS[33] + value);
      value = ReportWriter.formatScaledDouble(this.getYOffset(false), transformation);
      parts.add(STRINGS[8] + value);
      return parts;
   }

   @Override
   public void writeData(@NotNull DataWriter writer) {
      try {
         DataOutputStream stream = writer.getStream();
         util.geom.RvMatrixTransformation.writeBinary(this.getTransform(), stream, writer.getVersion(), writer.getFormat());
         stream.writeFloat(this.xBottom);
         stream.writeFloat(this.yBottom);
         stream.writeFloat(this.xTop);
         stream.writeFloat(this.yTop);
         stream.writeFloat(this.height);
         stream.writeFloat(this.xOffset);
         stream.writeFloat(this.yOffset);
         stream.writeBoolean(this.enabled);
      } catch (Exception ex) {
         Log2.Logger2.error(Log2.format(ex));
      }

   }

   @Override
   public boolean readData(DataInputStream input, String materialName, String layers) {
      try {
         Mat4f matrix = util.geom.RvMatrixTransformation.readBinary(input, false);
         this.setTransform(matrix);
         this.xBottom = input.readFloat();
         this.yBottom = input.readFloat();
         this.xTop = input.readFloat();
         this.yTop = input.readFloat();
         this.height = input.readFloat();
         this.xOffset = input.readFloat();
         this.yOffset = input.readFloat();
         this.enabled = input.readBoolean();
         this.updateBounds();
         this.refresh(true);
         return true;
      } catch (Exception ex) {
         Log2.Logger2.debug(Log2.format(ex));
         return false;
      }
   }

   @Override
   public Mesh buildMesh(boolean allowDoubleSided, boolean useData3, double changeThresholdPlaneTolerance, int backstopStyle, double relaxBackstopAbovePercentage, boolean cut, boolean avoidExtractionInDeepGaps) {
      List<Point3f> bottomCorners = this.cornerPoints(0);
      List<Point3f> topCorners = this.cornerPoints(1);
      Vector3d[] faceNormalVecs = new Vector3d[6];
      boolean[] isQuad = new boolean[4];
      Vector3d unset = GeometryUtil.axisX();
      int numQuads = 0;

      for(int j = 0; j < 4; ++j) {
         List<Point3f> vertexPoints = new ArrayList<>();
         vertexPoints.add(bottomCorners.get(j));
         vertexPoints.add(bottomCorners.get((j + 1) % 4));
         vertexPoints.add(topCorners.get((j + 1) % 4));
         vertexPoints.add(topCorners.get(j));
         Vector3d normal = Polygons.normal(vertexPoints);
         if (normal != null) {
            normal.negate();
         }

         faceNormalVecs[j] = normal != null?new Vector3d(normal):unset;
         isQuad[j] = faceNormalVecs[j] != null;
         numQuads += isQuad[j]?1:0;
      }

      Vector3d bottomNormal = Polygons.normal(bottomCorners);
      Vector3d topNormal = Polygons.normal(Polygons.reversed(topCorners, 0));
      faceNormalVecs[4] = new Vector3d(topNormal);
      faceNormalVecs[5] = new Vector3d(bottomNormal);
      Point3d[] vertices = new Point3d[8];

      for(int index = 0; index < 4; ++index) {
         vertices[index] = new Point3d((Tuple3f)bottomCorners.get(index));
         vertices[4 + index] = new Point3d((Tuple3f)topCorners.get(index));
      }

      Mesh mesh = new Mesh(null);
      mesh.vertices = vertices;
      mesh.axes = java.util.Arrays.stream(faceNormalVecs).map(tuples.Vectors.Vector3f::new).toArray(tuples.Vectors.Vector3f[]::new);
      mesh.paths = new ArrayList<>();
      MeshGroup segment = new MeshGroup("");
      mesh.paths.add(segment);

      int k;
      Step s;
      for(k = 0; k < 4; ++k) {
         if (isQuad[k]) {
            s = new Step();
            segment.addItem(s);
            s.addVertex(k);
            s.addNormal(k);
            s.addVertex(k + 4);
            s.addNormal(k);
            s.addVertex((k + 1) % 4);
            s.addNormal(k);
            s = new Step();
            segment.addItem(s);
            s.addVertex(4 + (k + 1) % 4);
            s.addNormal(k);
            s.addVertex((k + 1) % 4);
            s.addNormal(k);
            s.addVertex(k + 4);
            s.addNormal(k);
         }
      }

      if (this.xBottom > 0.001D && this.yBottom > 0.001D) {
         s = new Step();
         segment.addItem(s);

         for(k = 0; k < 4; ++k) {
            s.addVertex(k);
            s.addNormal(5);
         }
      }

      if (this.xTop > 0.001D && this.yTop > 0.001D) {
         s = new Step();
         segment.addItem(s);

         for(k = 0; k < 4; ++k) {
            s.addVertex(7 - k);
            s.addNormal(4);
         }
      }

      mesh.finish();
      mesh.setTransform(new Mat4d(this.getTransform()));
      return mesh;
   }

   @Override
   public boolean isSolid() {
      return true;
   }

   @Override
   public float getBoundingRadius() {
      return this.boundingRadius;
   }

   @Override
   public int getParameterCount() {
      return 7;
   }

   @Override
   public boolean writeParameters(ByteBuffer buff) {
      buff.putFloat(this.xOffset).putFloat(this.yOffset).putFloat(this.height);
      buff.putFloat(this.xBottom).putFloat(this.yBottom);
      buff.putFloat(this.xTop).putFloat(this.yTop);
      return true;
   }

   @Override
   public boolean isGroup() {
      return false;
   }

   // Decodes the string table.
   static {
      String[] decoded = new String[58];
      int count = 0;
      String encoded = "";
      int length = "".length();
      char chunkLength = '\u0006';
      int offset = -1;

      outer:
      while(true) {
         int key = 58;
         offset++;
         String chunk = encoded.substring(offset, offset + chunkLength);
         int mode = -1;

         while(true) {
            int currentMode = mode;
            char[] chars = chunk.toCharArray();
            int charCount = chars.length;
            int index = 0;
            int limit = charCount;
            char[] buffer = chars;
            int currentKey = key;
            int checking;
            if (charCount <= 1) {
               checking = 0;
            } else {
               checking = 1;
            }

            while(true) {
               if (checking != 0) {
                  if (limit <= index) {
                     String value = new String(buffer).intern();
                     switch(currentMode) {
                        case 0:
                           decoded[count++] = value;
                           if ((offset += chunkLength) < length) {
                              chunkLength = encoded.charAt(offset);
                              break;
                           }

                           STRINGS = decoded;
                           break outer;
                        default:
                           decoded[count++] = value;
                           if ((offset += chunkLength) < length) {
                              chunkLength = encoded.charAt(offset);
                              continue outer;
                           }

                           encoded = "";
                           length = "".length();
                           chunkLength = '\n';
                           offset = -1;
                           break;
                     }

                     key = 39;
                     offset++;
                     chunk = encoded.substring(offset, offset + chunkLength);
                     mode = 0;
                     break;
                  }

                  checking = 0;
                  continue;
               }

               int xorKey = currentKey;
               char[] target = buffer;
               int position = index;

               while(true) {
                  char ch = target[position];
                  int mask;
                  switch(index % 7) {
                     case 0:
                        mask = 126;
                        break;
                     case 1:
                        mask = 118;
                        break;
                     case 2:
                        mask = 64;
                        break;
                     case 3:
                        mask = 73;
                        break;
                     case 4:
                        mask = 119;
                        break;
                     case 5:
                        mask = 44;
                        break;
                     default:
                        mask = 124;
                  }

                  target[position] = (char)(ch ^ (xorKey ^ mask));
                  index++;
                  if (currentKey != 0) {
                     checking = 1;
                     break;
                  }

                  xorKey = currentKey;
                  target = buffer;
                  position = currentKey;
               }
            }
         }
      }
   }

   /** The dimensions of the block, all lengths. */
   public enum DimensionKey implements Setting<Object> {
      X_BOTTOM, Y_BOTTOM, X_TOP, Y_TOP, HEIGHT, X_OFFSET, Y_OFFSET;

      @Override
      public ColumnKind getKind() {
         return ColumnKind.LENGTH;
      }
   }
}
