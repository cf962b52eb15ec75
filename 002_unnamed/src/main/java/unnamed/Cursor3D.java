/*
 * Keeps a 3D cursor point for a view panel and moves it on request, firing
 * PROPAGATE_CURSOR3D_CHANGE through the owning ApplicationState after each move. Each move mutates
 * one point object, so the reference from getPosition stays current. Moves that depend on the
 * camera do nothing until setTarget has accepted a panel with a camera. createGraphics builds a
 * separate Java 3D subgraph: a translucent sphere at a tip joined by a line to the cursor
 * position, styled from values loaded from settings.
 */
package unnamed;

import tuples.Point3;

import java.awt.Color;
import java.util.ArrayList;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Sphere;

public class Cursor3D {
 /**
  * These defaults are replaced by loadSettings in the constructor, because field initializers run
  * before the constructor body.
  */
 private tuples.Col3f highlightColor = new tuples.Col3f(1.0f, 0.9529412f, 0.60784316f);
 private tuples.Col3f color = new tuples.Col3f(0.0f, 1.0f, 0.0f);

 public void setColor(Color color) {
  if (color != null) {
   this.color.set(color.getRed(), color.getGreen(), color.getBlue());
  }
 }
 private double shininess = 64;
 private double transparency = 0.6f;
 private double radius = 0.02f;
 private double lineWidth = 2.0d;
 private tuples.Points.Point3d position = new tuples.Points.Point3d(0.0, 0.0, -1.0);
 private ApplicationState owner;
 private BaseViewPanel target = null;

 protected ArrayList<EmbeddedPanel> items = new ArrayList<EmbeddedPanel>();

 public tuples.Points.Point3d getPosition() {
  return position;
 }

 public double getDistance() {
  // Precondition: setTarget must already have accepted a panel, because target is read here
  // without a null check.
  return GeometryUtil.distance((Point3) position, (Point3) target.getCamera().getPosition(null));
 }

 public BaseViewPanel getTarget() {
  return target;
 }

 public Cursor3D(ApplicationState owner) {
  this.owner = owner;
  PropertyMap settings = this.owner.getSettings();
  loadSettings(settings);
  if (Logger2.getDefault() == null) {
   CursorHolder.setRegistry(new Logger2[3]);
  }
 }

 private void loadSettings(PropertyMap settings) {
  // The two colours are taken from settings with no fallback, while each double passes its current
  // field value as the second argument.
  highlightColor = settings.get(strings[1], tuples.Col3f.class);
  color = settings.get(strings[8], tuples.Col3f.class);
  shininess = settings.getDouble(strings[9], shininess);
  transparency = settings.getDouble(strings[5], transparency);
  radius = settings.getDouble(strings[6], radius);
  lineWidth = settings.getDouble(strings[13], lineWidth);
 }

 public void setTarget(BaseViewPanel target) {
  // Null targets and targets without a camera are ignored, so once a target is set it is never
  // reset to null.
  if (this.target != target) {
   if (target != null && target.getCamera() != null) {
    this.target = target;
   }
  }
 }

 public void setPosition(tuples.Points.Point3d point, ProjectInfo2 info) {
  if (point == null)
   return;
  setPosition(point.x, point.y, point.z, info);
 }

 public void setPosition(double x, double y, double z, final ProjectInfo2 information) {
  // The transformed result is copied into the existing position object instead of replacing it.
  tuples.Points.Point3d newPosition = ProjectInfo2.transform(x, y, z, information);
  position.set(newPosition);
  owner.fireEvent(EventType.PROPAGATE_CURSOR3D_CHANGE, null);
 }

 public void setDirection(tuples.Vectors.Vector3d vector, ProjectInfo2 information) {
  if (target == null)
   return;
  if (target.getCamera() == null)
   return;
  tuples.Vectors.Vector3d direction = null;
  try {
   direction = new tuples.Vectors.Vector3d(vector);
   direction = ProjectInfo2.transform(direction, information);
   direction.normalize();
   tuples.Points.Point3d eye = target.getCamera().getPosition(null);
   // horizontal plane through the current cursor height
   tuples.Points.Point3d center = new tuples.Points.Point3d(0.0d, position.y, 0.0d);
   tuples.Vectors.Vector3d up = new tuples.Vectors.Vector3d(0.0d, 1.0d, 0.0d);

   // Intersects the line from the eye along the normalized direction with that plane, so the
   // cursor keeps its height; for example, eye (0,2,0) looking along (0,-1,1) onto height 0 lands
   // at (0,0,2).
   tuples.Points.Point3d p2 = GeometryUtil.intersectLinePlane(center, up, eye, direction);
   // A null intersection leaves the position unchanged and fires no event.
   if (p2 != null) {
    position.set(p2);
    owner.fireEvent(EventType.PROPAGATE_CURSOR3D_CHANGE, null);
   }
  } catch (Exception ex) {
   // Any failure is written out as debug diagnostics and swallowed, so the caller sees neither an
   // exception nor an event.
   Log.logger.debug(Log.stackTraceOf(ex));
   Log.logger.debug(strings[4]);
   Log.logger.debug(strings[12] + vector);
   Log.logger.debug(direction == null ? strings[11] : strings[14] + direction);
   Log.logger.debug(position == null ? strings[7] : strings[3] + position);
   if (target.getCamera() == null) {
    Log.logger.debug(strings[0]);
   } else if (target.getCamera().getPosition(null) == null) {
    Log.logger.debug(strings[10]);
   } else {
    Log.logger.debug(strings[2] + target.getCamera().getPosition(null));
   }
   if (ex.getMessage() != null)
    Log.logger.error(ex.getMessage());
  }
 }

 public void adjustDistance(double delta) {
  if (target == null)
   return;

  tuples.Points.Point3d center = target.getCamera().getPosition(null);
  // Slides the cursor along the camera-to-cursor line: with the camera at the origin, cursor
  // (0,0,-1) and delta 0.5, the new length is 1.5 and the position becomes (0,0,-1.5); a negative
  // new length puts it on the opposite side of the camera.
  double length = GeometryUtil.distance((Point3) position, (Point3) center);
  double newLength = length + delta;
  tuples.Vectors.Vector3d vector = new tuples.Vectors.Vector3d(position.x - center.x, position.y - center.y, position.z - center.z);
  vector.normalize();
  position.set(center.x + newLength * vector.x, center.y + newLength * vector.y, center.z + newLength * vector.z);

  owner.fireEvent(EventType.PROPAGATE_CURSOR3D_CHANGE, null);
 }

 public void setDistance(double distance) {
  if (target == null)
   return;
  tuples.Points.Point3d center = target.getCamera().getPosition(null);

  // Only the bearing from camera to cursor is kept, so the cursor ends exactly distance units from
  // the camera along that bearing.
  tuples.Vectors.Vector3d vector = new tuples.Vectors.Vector3d(position.x - center.x, position.y - center.y, position.z - center.z);
  vector.normalize();
  position.set(center.x + distance * vector.x, center.y + distance * vector.y, center.z + distance * vector.z);
  owner.fireEvent(EventType.PROPAGATE_CURSOR3D_CHANGE, null);
 }

 public void setPositionAndDirection(tuples.Points.Point3d point, ProjectInfo2 info1, tuples.Vectors.Vector3d direction, ProjectInfo2 info2,
   boolean isPan, boolean isRotate) {
  // The point is used only when both flags are set; otherwise only the direction is applied, and
  // the other pair of arguments is ignored.
  if (isPan && isRotate) {
   setPosition(point, info1);
  } else {
   setDirection(direction, info2);
  }
 }

 public BranchGroup createGraphics(Color awtColor, tuples.Points.Point3d cursorPosition,
   tuples.Points.Point3d tip) {
  // The converted colour is used only for the line, not the sphere.
  tuples.Col3f color = new tuples.Col3f(awtColor);
  return createGraphics(color, cursorPosition, tip);
 }

 public BranchGroup createGraphics(tuples.Col3f color, tuples.Points.Point3d cursorPosition,
   tuples.Points.Point3d tip) {
  BranchGroup bg = new BranchGroup();

  // Excludes the whole cursor subgraph from picking, so it does not get in the way of picks on the
  // scene.
  bg.setPickable(false);

  Transform3D transform1 = new Transform3D();
  transform1.setTranslation(new tuples.Vectors.Vector3d(tip));

  TransformGroup tg1 = new TransformGroup(transform1);
  // Lets the sphere's translation be rewritten after the group is live.
  tg1.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

  Appearance appearance = new Appearance();
  Material mat = new Material();

  // The sphere takes the highlight colour from settings, while the line takes the color argument,
  // which shadows the field.
  mat.setAmbientColor(highlightColor);
  mat.setEmissiveColor(0f, 0f, 0f);
  mat.setDiffuseColor(highlightColor);
  mat.setSpecularColor(highlightColor);
  mat.setShininess((float) shininess);

  Logger2[] registry = CursorHolder.getRegistry();

  appearance.setMaterial(mat);

  TransparencyAttributes transparencyAttr = new TransparencyAttributes();
  transparencyAttr.setTransparencyMode(TransparencyAttributes.BLENDED);
  transparencyAttr.setTransparency((float) transparency);
  appearance.setTransparencyAttributes(transparencyAttr);

  Sphere sphere = new Sphere((float) radius, 1, 20, appearance);

  tg1.addChild(sphere);
  bg.addChild(tg1);

  {
   ArrayList<tuples.Points.Point3d> points = new ArrayList<tuples.Points.Point3d>();
   points.add(tip);
   points.add(cursorPosition);

   Appearance lineAppearance = new Appearance();
   LineAttributes line = new LineAttributes((float) lineWidth, LineAttributes.PATTERN_SOLID, true);
   lineAppearance.setLineAttributes(line);
   // Both appearances share one TransparencyAttributes object, so a later change to it affects the
   // sphere and the line together.
   lineAppearance.setTransparencyAttributes(transparencyAttr); // share transparency attributes

   bg.addChild(ConeFactory.createLine(points, false, color, (float) radius, lineAppearance, false));
  }

  if (registry == null) {
   Logger2.setName("");
  }
  return bg;
 }

 /**
  * Filled once by the static block below and read by fixed index for settings keys and log
  * messages.
  */
 private static final String[] strings;

 // decodes the string table
 static {
  // Decodes a packed table in chunks: each chunk's length comes from the character after the
  // previous chunk, each character is XORed with cipher ^ mask, where mask cycles through seven
  // constants by index, and the results are interned and stored in order.
  String[] values = new String[15];
  int top = 0;
  String string = "";
  int length = "".length();
  char delimiter = (char) 28;
  int position = -1;
  outer:
  while (true) {
   int cipher = 61;
   position++;
   String stringChunk = string.substring(position, position + delimiter);
   int localPosition = -1;
   while (true) {
    char[] charArray = stringChunk.toCharArray();
    int i = 0;
    do {
     int mask;
     switch (i % 7) {
      case 0:
       mask = 117;
       break;
      case 1:
       mask = 87;
       break;
      case 2:
       mask = 51;
       break;
      case 3:
       mask = 48;
       break;
      case 4:
       mask = 123;
       break;
      case 5:
       mask = 10;
       break;
      default:
       mask = 10;
       break;
     }
     charArray[i] = (char) (charArray[i] ^ (cipher ^ mask));
     i++;
    } while (i < charArray.length);
    String value = new String(charArray).intern();
    switch (localPosition) {
     case 0:
      values[top++] = value;
      if ((position += delimiter) < length) {
       delimiter = string.charAt(position);
       break;
      }
      // The table is published only after the second source is used up, which also ends the outer
      // loop.
      strings = values;
      break outer;
     default:
      values[top++] = value;
      if ((position += delimiter) < length) {
       delimiter = string.charAt(position);
       continue outer;
      }
      // When the first source is used up, the loop restarts on a second one with a new starting
      // length, and later chunks use cipher 57 instead of 61.
      string = "";
      length = "".length();
      delimiter = (char) 22;
      position = -1;
      break;
    }
    cipher = 57;
    position++;
    stringChunk = string.substring(position, position + delimiter);
    localPosition = 0;
   }
  }
 }
}
