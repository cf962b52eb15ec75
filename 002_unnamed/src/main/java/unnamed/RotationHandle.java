/*
 * Builds and drives a three-axis rotation gizmo for a Java 3D scene. buildHandles assembles a
 * scene-graph branch with one arrow-and-cone handle per enabled axis and a translucent centre
 * sphere, hiding the other handles while one is selected. While the user drags, updateTransform
 * calls intersect to find which axis cylinder the pick ray hits nearest the eye, then calls
 * createState to turn the ray's hit on that axis's plane into a signed angle and a rotation
 * matrix, which it copies into the shared HandleState. initState seeds that same state from an
 * event before dragging starts, and the static block fills the label table the other methods use
 * for tags, geometry names and appearance keys.
 */
package unnamed;

import tuples.Vectors.Vector3f;
import tuples.Col3f;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Tuple3d;

/**
 * Rotation variant of HandleBase; its instance methods override the base hooks and keep no fields
 * of their own, so all drag state lives in the HandleState passed in.
 */
public class RotationHandle extends HandleBase
{
   /**
    * Returns a detachable, pickable branch whose transform group holds the arrows and cones, while
    * the white guide segments for a selected axis go straight into the branch, outside that scaled
    * transform.
    */
   public static BranchGroup buildHandles
      (
         AxisFrame        frame,
         double          scale,
         Col3f        colorX,
         Col3f        colorY,
         Col3f        colorZ,
         boolean            bx,
         boolean            by,
         boolean            bz,
         Object           tag,
         EmbeddedPanel p3e
      )
   {
      BranchGroup handles = new BranchGroup();
      handles.setPickable(true);
      Logger2[] array = Registry3.getLayout();
      handles.setCapability(BranchGroup.ALLOW_DETACH);
      HandleState hst = HandleState.current();
      // The origin comes from the current HandleState's frame when it has one, so the handles stay
      // where a drag began; otherwise the given frame's origin is used.
      Point3f o = (hst.getFrame() == null) ? frame.origin() : hst.getFrame().origin();
      Vector3f u = frame.getU();
      Vector3f v = frame.getV();
      Vector3f w = frame.getW();
      // The frame's origin and u, v, w axes become one matrix, so each handle can be built along
      // the local y, x or z axis and still end up aligned with the frame.
      Mat4f m1 = MatUtil.fromFrame(o, u, v, w);
      Transform3D t1 = new Transform3D();
      t1.set(m1);
      // The uniform scale replaces any scale in the matrix, so every child of st is sized by the
      // same factor.
      t1.setScale(new Vector3d(scale,scale,scale));
      TransformGroup st = new TransformGroup(t1);
      // Write capabilities let children and the transform change once the branch is live.
      st.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
      st.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
      handles.addChild(st);
      String selectTag = null;
      // A selection exists?
      if (tag != null)
      {
         // The cast needs tag to be a String; any other type throws ClassCastException.
         selectTag = (String)tag;
      }
      // The center is shown while no axis handle is selected
      boolean showCenter = true; 
      double linewidth;
      HandleMode mode;
      boolean show;
      // One geometry is loaded and shared by all three arrow shapes, each of which gets its own
      // appearance.
      Object shape = ShapeFactory.loadGeometry(labels[2]);
      if (by) 
      { 
         // A matching tag marks this axis as selected: it is drawn wider, always shown, gets a
         // white guide line along v from the origin, and hides the centre sphere.
         if (labels[10].equals(selectTag)) 
         {
            mode = HandleMode.SELECTED;
            linewidth = SELECTED_WIDTH;
            show = true;
            showCenter = false;
            // Draw the line
            TransformController.drawSegment
               (handles, 
                o, 
                v, 
                AppearanceDefaults.whiteColor, 
                labels[7], 
                p3e, "");
            if (array == null) 
            {
                mode = HandleMode.UNSELECTED;
                linewidth = UNSELECTED_WIDTH;
                show = selectTag == null || (selectTag != null && selectTag
                     .equals(""));
            }
         } 
         else 
         {
            // An unselected axis is shown only when nothing is selected (null or empty tag), so
            // selecting one axis hides the others.
            mode = HandleMode.UNSELECTED;
            linewidth = UNSELECTED_WIDTH;
            show = (selectTag == null || (selectTag != null &&
                selectTag.equals("")));
         }
         if (show) 
         {
            Appearance app = EmbeddedPanel.createAppearance
               (
                  mode, 
                  labels[0], 
                  "", 
                  false, 
                  null, 
                  AppearanceDefaults.vectorToColor(colorY), 
                  p3e,
                  true);
            Shape3D arrow = ShapeFactory.createShape(shape,app);
            Transform3D transformer = new Transform3D();
            // Only the local y scale is changed, so the arrow is thinned or widened by linewidth,
            // for example to 0.2 when selected and 0.05 otherwise.
            Vector3d avec = new Vector3d(
               1, 
               linewidth,
               1);  
            transformer.setScale(avec);
            TransformGroup xform = new TransformGroup(transformer);
            xform.addChild(arrow);             
            st.addChild(xform);
            // Arrow head to get the direction.
            AxisFrame trans = new AxisFrame();
            // The cone's frame takes the y axis as its vertical axis, so the arrow head points
            // along +y in st's space.
            trans.setVerticalAxis(GeometryUtil.yAxis(), false);
            st.addChild(ConeFactory.toShape(ConeFactory.buildGeometry
                (trans, 
                1., 
                64), true, colorY, 0f, app,
                true));
         }
      } // by
      if (bx) 
      { 
         // Same selection rule as for y, with the guide line drawn along u.
         if (labels[13].equals(selectTag)) 
         {
            mode = HandleMode.SELECTED;
            linewidth = SELECTED_WIDTH;
            show = true;
            showCenter = false;
            // Draw the line
            TransformController.drawSegment
               (handles, 
                o, 
                u,
                AppearanceDefaults.whiteColor, 
                labels[5], 
                p3e, 
                "");
            if (array == null) 
            {
                mode = HandleMode.UNSELECTED;
                linewidth = UNSELECTED_WIDTH;
                show = selectTag == null || (selectTag != null && selectTag
                     .equals(""));
            }
         } 
         else 
         {
            mode = HandleMode.UNSELECTED;
            linewidth = UNSELECTED_WIDTH;
            show = selectTag == null || (selectTag != null && 
                selectTag.equals("")); 
         }
         if (show) 
         {
            Appearance app = EmbeddedPanel.createAppearance
               (
                  mode, 
                  labels[8], 
                  "", 
                  false, 
                  null, 
                  AppearanceDefaults.vectorToColor(colorX),
                  p3e, 
                  true);
            Shape3D arrow = ShapeFactory.createShape(shape,app);
            Transform3D transformer = new Transform3D();
            double d5 = Math.PI / 2d;
            // Turning by a quarter turn about z maps the shape's y direction onto the x axis line;
            // setScale then keeps this rotation and only sets the scale.
            transformer.rotZ(d5);
            Vector3d xvec = new Vector3d(
               1, 
               linewidth,
               1);  
            transformer.setScale(xvec);
            TransformGroup xform = new TransformGroup(transformer);
            xform.addChild(arrow);
            st.addChild(xform);
            // Arrow head to get direction.
            AxisFrame trans = new AxisFrame();
            // The cone for x is built along the x axis directly rather than through the arrow's
            // rotated transform.
            trans.setVerticalAxis(GeometryUtil.xAxis(), false);
            st.addChild(ConeFactory.toShape(ConeFactory.buildGeometry(trans,
               1,
               64), true, colorX, 0f, app, true));
         }
      } // bx
      if (bz) { 
         {
            // Same selection rule for z, with the guide line drawn along w.
            if (labels[11].equals(selectTag)) {
               showCenter = false;
               mode = HandleMode.SELECTED;
               show = true;
               // Draw the line
               linewidth = SELECTED_WIDTH;
               TransformController.drawSegment	
                      (handles, 
                       o, 
                       w,
                       AppearanceDefaults.whiteColor, 
                       labels[1], 
                       p3e, 
                       "");
               if (array == null) {
                  mode = HandleMode.UNSELECTED;
                  linewidth = UNSELECTED_WIDTH;
                  show = (selectTag == null || (selectTag != null && selectTag
                        .equals("")));
               }
            }
            else {	
               mode = HandleMode.UNSELECTED;
               show = (selectTag == null || (selectTag != null && selectTag
                     .equals("")));
               linewidth = UNSELECTED_WIDTH;
            }
            if (show) {	
               Appearance app = EmbeddedPanel.createAppearance
                      (
                       mode,
                       labels[8], 
                       "", 
                       false, 
                       null, 
                       AppearanceDefaults.vectorToColor(colorZ),
                       p3e, 
                       true); 
               Shape3D arrow = ShapeFactory.createShape(shape,app);
               Transform3D transformer = new Transform3D();
               double d6 = Math.PI / 2.;
               // A quarter turn about x maps +y onto +z, laying the shared arrow shape along the z
               // axis.
               transformer.rotX(d6);
               Vector3d xvec = new Vector3d(
                         1, 
                         linewidth, 
                         1);  	
               transformer.setScale(xvec);
               TransformGroup xform = new TransformGroup(transformer);
               xform.addChild(arrow);
               st.addChild(xform);
               AxisFrame trans = new AxisFrame();
               trans.setVerticalAxis(GeometryUtil.zAxis(), false);
               st.addChild(ConeFactory.toShape(ConeFactory.buildGeometry(trans,
                  1., 
                  64), true, colorZ, 0.f, app,
                  true)); 
            }
         }
      }
      // The sphere appears only when none of the enabled axes matched the selected tag.
      if (showCenter)
      { 
         mode = HandleMode.SELECTED;
         Appearance whiteAppearance = EmbeddedPanel.createAppearance(
                     mode, 
                     labels[12], 
                     "", 
                     false, 
                     null, 
                     AppearanceDefaults.whiteColor, 
                     p3e, 
                     true);
         TransparencyAttributes transAtts = new TransparencyAttributes();
         transAtts.setTransparencyMode(TransparencyAttributes.FASTEST);
         // A transparency of 0.6 keeps the arrows behind the sphere visible through it.
         transAtts.setTransparency(.6f); 
         whiteAppearance.setTransparencyAttributes(transAtts);
         Shape3D sph = new Shape3D();
         ShapeFactory.setGeometry(sph, ShapeFactory.loadGeometry(labels[14]));
         sph.setAppearance(whiteAppearance);
         Transform3D transformer = new Transform3D();
         // Scaling the sphere to 0.99 makes it slightly smaller than unit size inside st's scaled
         // space.
         Vector3d xvec = new Vector3d(
                     .99,
                     .99, 
                     .99);  	
         transformer.setScale(xvec);
         TransformGroup xform = new TransformGroup(transformer);
         xform.addChild(sph);
         st.addChild(xform);
      } 
      return handles;
   }

   /**
    * Returns the identity, with state unchanged, when the state is null or inactive, the panel is
    * null, or no handle is hit; otherwise it records the hit handle and its rotation in hst and
    * returns that rotation.
    */
   @Override
   public Mat4d updateTransform
      (
         HandleState       hst,
         EmbeddedPanel pnl,
         Point2d         myLast,
         Point2d         myNow,
         boolean               bx,
         boolean               by,
         boolean               bz
      )
   {
      Mat4d resultT = new Mat4d();
      resultT.setIdentity();
      if (hst == null || !hst.active) {
         return resultT;
      }
      if (pnl == null)
      {
         return resultT;
      }
      // The pick test uses the frame saved in the state, not the one the handles were built from,
      // so a drag keeps hitting the handles it started on.
      RowSummary summary = intersect
         (
            hst.getFrame(), 
            hst.projectInfo, 
            handleScale(pnl), 
            pnl, 
            myLast, 
            myNow,  
            bx, 
            by, 
            bz
         ); 
      if (summary == null)
      {
         return resultT;
      }
      // The tag is stored before the null checks below, so a hit with missing data still records
      // which handle was hit.
      hst.handleTag = summary.label();  
      if (summary.unit() != null && summary.low() != null)
      {
         // A fresh frame whose vertical axis is the hit axis makes createState measure the angle
         // in the plane normal to that axis.
         AxisFrame wuvFrame = new AxisFrame();
         wuvFrame.setOrigin((Tuple3d) summary.high());
         wuvFrame.setVerticalAxis(summary.unit(), false);
         PickContext pci = new PickContext(pnl, myNow, myLast, hst.projectInfo);
         Point3d pickSource = pci.source;
         Vector3d pickDirection = pci.direction;
         // Zero tolerance means the angle is not snapped to steps while dragging.
         HandleState h1 = createState
            (
               wuvFrame, 
               summary.low(), 
               pickSource, 
               pickDirection, 
               0
            );  
         // Only the drag fields are copied; hst keeps its own frame and other settings instead of
         // taking h1's.
         hst.startPoint = h1.startPoint;
         hst.currentPoint = h1.currentPoint;
         hst.translation = h1.translation;
         hst.axis = h1.axis;
         hst.angle = h1.angle;
         resultT = h1.getTransform();
      }
      hst.setTransform(resultT);
      return resultT;
   }

   /**
    * Tests the pick ray against a cylinder along each frame axis and returns the hit nearest the
    * pick source among enabled axes, or null when none is hit.
    */
   @Override
   public RowSummary intersect
      (
         AxisFrame       wuvFrame,
         ProjectInfo2 proi,
         float             f,
         EmbeddedPanel    pnl,
         Point2d            myLast,
         Point2d            myNow, 
         boolean                bx,
         boolean                by,
         boolean                bz
      )
   {
      Logger2[] logs = Registry3.getLayout(); 
      Point3f o = wuvFrame.getOrigin().toPoint3f();
      PickContext pci = new PickContext(pnl, myNow, myLast,proi);
      Point3d pickSource = pci.source;
      Point3d located = pci.nearPoint;
      // The ray's near point and a point offset by the ray vector give the segment handed to each
      // cylinder test.
      Point3d farPoint = GeometryUtil.offset(located, pci.rayVector);
      Point3d selfOrigin = new Point3d(o);
      Vector3d u = wuvFrame.getUVector();
      Vector3d v = wuvFrame.getVVector();
      Vector3d w = wuvFrame.getWVector();
      // Fixed factor 0.25 times 0.2, that is 0.05, passed to each cylinder test.
      double radfactor = 0.25 * 0.2; 
      // The selected width times the on-screen handle scale is passed with the handle scale itself
      // to each cylinder test.
      double d1 = SELECTED_WIDTH * handleScale(pnl);  
      double d2 = handleScale(pnl);
      Point3d pinwz = algo.primitives.RvAlgoCylinder.getIntersectionWithCylinder(selfOrigin, w, d2, d1,
         located, farPoint, false, radfactor);
      Point3d pinwy = algo.primitives.RvAlgoCylinder.getIntersectionWithCylinder(selfOrigin, v, d2, d1,
         located, farPoint, false, radfactor);
      Point3d pinwx = algo.primitives.RvAlgoCylinder.getIntersectionWithCylinder(selfOrigin, u, d2, d1,
         located, farPoint, false, radfactor);
      // Starting from infinity lets the first enabled hit always win; later axes replace it only
      // when strictly closer, so on a tie the order z, then y, then x decides.
      double leastdistance = Double.POSITIVE_INFINITY;
      double dst = 1;
      Point3d piw = null;
      Vector3f v1 = null;
      String handleTag = null;  
      Logger2[] array = logs;
      // Closest intersection gives handle info
      if (pinwz != null)
      {
         // A hit on a disabled axis is ignored even if it is the nearest.
         if (bz == true)
         {
            dst = GeometryUtil.distance(pickSource, pinwz);
            if (dst < leastdistance)
            {
               leastdistance = dst;
               piw = pinwz;
               v1  = wuvFrame.getW();
               handleTag = labels[9];
            }
         }	 
      }
      if (pinwy != null)
      {
         if (by == true)
         {
            dst = GeometryUtil.distance(pickSource, pinwy);
            if (dst < leastdistance)
            {
               leastdistance = dst;
               piw = pinwy;
               v1  = wuvFrame.getV();
               handleTag = labels[6];
            }
         }	 
      }
      if (pinwx != null)
      {             
         if (bx == true)
         {
            dst = GeometryUtil.distance(pickSource, pinwx);
            if (dst < leastdistance)
            {               
               leastdistance = dst;
               piw = pinwx;
               v1  = wuvFrame.getU();
               handleTag = labels[3];
            }
         }
      }
      // No enabled axis was hit, so callers such as updateTransform fall back to the identity.
      if (handleTag == null) 
      {	 
      	return null;
      }
      if (BaseViewPanel.debug)
      {
         Log.logger.debug
            (
               labels[4] +
               handleTag 
            );
      }
      // The summary carries the tag, the hit axis direction, the hit point, the frame origin and
      // the distance to the pick source.
      RowSummary summary = new RowSummary
		(
		    handleTag,
		    v1,  
		    piw,
		    selfOrigin,
		    leastdistance
		); 
       if (array == null) {
      	  Logger2.log("");
       }
       return summary;
   }  
   
   /**
    * Seeds a rotation about planeNormal through the event's position, with start and current point
    * both at that position and no translation.
    */
   @Override
   public void initState
      (
		   ConfigEvent ev,        
         Vector3d        planeNormal,
 	      double        initialAngle,
 	      HandleState       hst     
      )
   {
      hst.angle = initialAngle;
	  Point3d pw = positionOf(ev);
      // Converting to float and back to double through planeAxis can lose precision in the normal.
      Vector3f planeAxis = new Vector3f(planeNormal);
      // Now get the touchpoint and the handle axis and update the base matrix
      hst.setTransform(MatUtil.rotationAround(
                     new Vector3d(planeAxis), 
 	                  hst.angle, 
                     pw)); 
      // Start and current points are equal, so the first drag step measures from the seed point.
      hst.startPoint = pw;
      hst.currentPoint = pw;
      hst.translation = null;
      hst.axis = new Vector3d(planeAxis);
   }

   /**
    * Measures the signed angle, about the frame's w axis, between the hit point projected into the
    * UV plane and the point where the pick ray meets that plane, then builds the matching rotation
    * about w through the origin.
    */
   public static HandleState createState
      (
         AxisFrame    wuvFrame,  
         Point3d             pi, 
         Point3d    pickSource,
         Vector3d pickDirection, 
         double       tolerance  
      )
   {
      Logger2[] array = Registry3.getLayout();
      HandleState h1 = new HandleState();
      double rotangle = 0; 
      // WUV
      Point3f origin = wuvFrame.getOrigin().toPoint3f();
      Vector3f w = wuvFrame.getW();
      // Zeroing the local z of pi below projects it onto the UV plane; for example a local (1, 0,
      // 0.3) becomes (1, 0, 0).
      Point3d pj = wuvFrame.toLocal(pi);
      // pj represents the projection of pi onto the UV plane; this
      // value is used to get the base reference vector
      pj = new Point3d(wuvFrame.toWorld(pj.x,pj.y, 0));
      // Intersection of the pick ray with the plane of rotation
      Point3d stPick = GeometryUtil.intersectPlane(origin,w,pickSource,pickDirection );
      Vector3d stickv = GeometryUtil.vectorBetween(
         origin, 
         stPick);
      // t1 is the reference direction from the origin to the projected hit point, and t2 = w × t1
      // lies in the plane a quarter turn ahead of it.
      Vector3d t1 = GeometryUtil.vectorBetween(origin, pj);
      Vector3d t2 = GeometryUtil.cross(w,t1);
      // Dot products against t1 and t2 give cosine-like and sine-like parts of the ray's in-plane
      // position relative to the reference direction.
      double dcos = GeometryUtil.dot(stickv, t1);
      double dsin = GeometryUtil.dot(stickv, t2);
      // p2 is the plane hit point rebuilt from the origin and stickv, and becomes the state's
      // current point.
      Point3d p2 = GeometryUtil.offset(origin,stickv);
      // acos gives a size in [0, π]; the sign below comes from dsin, so positive dsin keeps it,
      // and zero or negative dsin makes it negative.
      rotangle = Math.acos(dcos);
      // Direction of rotation
      if (dsin > 0)
      {
         rotangle *=  1;   
      }
      else
      {
         rotangle *= -1;
      }
      // Take tolerance into account 
      if (tolerance != 0)
      {
         // Snaps to the nearest multiple of tolerance; with rotangle 0.5 and tolerance 0.2, ct is
         // 2.5, Math.round gives 3, and the angle becomes 0.6.
         double ct = rotangle  / tolerance;
         rotangle = Math.round(ct) * tolerance; 
      } 
      Mat4d m1 = MatUtil.rotation
         (
            w, 
            rotangle,
            origin
         );    
      // The start point is the projected hit, so later angles are measured from the same reference
      // direction.
      h1.startPoint = pj;
      h1.currentPoint = p2;
      h1.translation = null;
      h1.axis = new Vector3d(w);
      h1.angle = rotangle;
      h1.setTransform(m1);
      // The tag here is the same fixed label whichever axis the frame was built for;
      // updateTransform does not copy it back.
      h1.handleTag = labels[9];                                
      h1.setFrame(wuvFrame);
      if (Logger2.instance() == null) {
         Registry3.setLayout(new Logger2[2]);
      }
      return h1;
   } 
   
   /**
    * Filled once by the static block; the indices the other methods use depend on its order.
    */
   private static final String[]  labels;
   /**
    * Float literals widened to double, so each value is the nearest float, not exactly 0.05 or
    * 0.2.
    */
   private static final double UNSELECTED_WIDTH = 0.05f;
   private static final double SELECTED_WIDTH = 0.2f;

   static {
      // Fifteen slots are filled in order, the first block's chunks first and then the second
      // block's, each block using its own key.
      String[] decoded = new String[15];
      int count = 0;
      // First block: the first chunk has 7 chars, every following
      // chunk is preceded by a char holding its length
      String data = "";
      int dataLength = data.length();
      // pos starts at -1 so that the increment at the top of the loop lands on the first chunk at
      // 0 and, on later rounds, steps past the length char.
      int chunkLength = 7;
      int pos = -1;
      while (true) {
         pos++;
         // A chunk of chunkLength chars is taken from pos; for example with a first length of 7
         // the chunk is chars 0 to 6, and pos then moves to 7.
         decoded[count++] = decode(data.substring(pos, pos + chunkLength), 41);
         pos += chunkLength;
         if (pos >= dataLength) {
            break;
         }
         // The char at pos holds the next chunk's length as its numeric code; a code of 3 at index
         // 7 makes the next chunk chars 8 to 10.
         chunkLength = data.charAt(pos);
      }
      // Second block, starting with a chunk of 6 chars
      data = "";
      dataLength = data.length();
      // The second block follows the same layout, but its first chunk holds 6 chars and its chunks
      // use a different key.
      chunkLength = 6;
      pos = -1;
      while (true) {
         pos++;
         decoded[count++] = decode(data.substring(pos, pos + chunkLength), 50);
         pos += chunkLength;
         if (pos >= dataLength) {
            break;
         }
         chunkLength = data.charAt(pos);
      }
      // The array is assigned only after both loops end, so a failure in either loop stops the
      // class from initialising.
      labels = decoded;
   }

   /**
    * Expects a non-empty chunk, because the do-while touches index 0 before checking the length.
    */
   private static String decode(String chunk, int key) {
      char[] chars = chunk.toCharArray();
      int index = 0;
      do {
         int mask;
         // The per-character mask repeats every seven positions, so chars 0 and 7 share a mask.
         switch (index % 7) {
            case 0:
               mask = 9;
               break;
            case 1:
               mask = 66;
               break;
            case 2:
               mask = 127;
               break;
            case 3:
               mask = 8;
               break;
            case 4:
               mask = 4;
               break;
            case 5:
               mask = 42;
               break;
            default:
               mask = 94;
               break;
         }
         // XORing with key ^ mask is its own inverse, so applying the same key and position twice
         // restores a char.
         chars[index] = (char) (chars[index] ^ (key ^ mask));
         index++;
      } while (index < chars.length);
      // Interning makes equal results share one String instance.
      return new String(chars).intern();
   }

}
