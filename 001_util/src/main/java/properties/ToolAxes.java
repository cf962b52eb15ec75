/*
 * Keeps a two-point line tool: setPivot starts a segment and clears the second point, setPoint2
 * sets its end once a pivot exists, and each then calls update, which rewrites the two vertices of
 * one line shape. The shape is built with a unit segment along X in the axis colour, and its
 * coordinates are later overwritten in place. drawOverlay marks each known point with a white
 * circle.
 */
package properties;

import app.appstate.RvAppState;

import java.awt.Color;
import java.awt.Graphics2D;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Shape3D;

import tuples.Col3f;
import tuples.Points;

import util.geom.RvCartesianSystem;
import util.graphics.RvUtilJava2D;
import util.graphics.RvUtilModel3D;

import view.gen.RvPanel;
import view.gen.RvScenegraphHelper;

/**
 * Axis manipulator: draws a line segment between a pivot and a second point.
 */
public class ToolAxes extends AbstractTool {
	//	----------------	FIELDS	----------------
	private Col3f m_color;
	private Points.Point3d m_ptPivot;
	private Points.Point3d m_ptPoint2;
	//	----------------	CONSTRUCTORS	----------------
	/**	Base Constructor	*/
	public ToolAxes(RvCartesianSystem.AxisIndex eAxis) {
		// Any axis other than U, V or W makes construction fail.
		if (!setAxis(eAxis))
			throw new IllegalArgumentException("UVW!!");
	}
	
	/** Sets the axis colour without modifying any existing geometry; returns false for an axis other than U, V or W	*/
	public boolean setAxis(RvCartesianSystem.AxisIndex eAxis) {
		switch (eAxis) {
			case U:
				m_color = new Col3f(Color.RED);
				break;
			case V:
				m_color = new Col3f(Color.GREEN);
				break;
			case W:
				m_color = new Col3f(Color.BLUE);
				break;
			default:
				// White is stored even on failure, so a rejected axis still replaces the previous
				// colour.
				m_color = new Col3f(Color.WHITE);
				return false;
		}
		return true;
	}
	@Override protected void clearInternalFields() {
		m_ptPivot = null;
		m_ptPoint2 = null;
	}
	//	---------------- JAVA3D	----------------
	@Override protected BranchGroup createBGImpl() {
		//	sub-component : line
		Appearance app = new Appearance();
		app.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
		
		LineAttributes att = new LineAttributes();
		att.setLineWidth(2.0f);
		app.setLineAttributes(att);
		
		// These are placeholder coordinates; updateBG overwrites both vertices once pivot and
		// second point exist.
		LineArray lArray = RvUtilModel3D.getSegment(0,0,0, 1,0,0, m_color);
		Shape3D shpAxis = new Shape3D(lArray,app);
		// updateBG reads this geometry and writes its coordinates after creation, which needs
		// these capabilities.
		shpAxis.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shpAxis.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shpAxis.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		shpAxis.setPickable(false);
		
		//	assemble
		BranchGroup bgNew = RvScenegraphHelper.createBG("AXIS MANIPULATOR BRANCHGROUP", false);
		bgNew.addChild(shpAxis);
		return bgNew;
	}
	
	@Override protected void updateBG(BranchGroup bg) {
		updateBG(bg, m_ptPivot, m_ptPoint2);
	}
	private void updateBG(BranchGroup bg, Points.Point3d ptA, Points.Point3d ptB) {
		// With only a pivot set, the line keeps its earlier coordinates.
		if (ptA == null || ptB == null)		return;
	
		// Relies on the shape being child 0, as added in createBGImpl.
		Shape3D shpAxis = (Shape3D)bg.getChild(0);
		LineArray lArray = (LineArray)shpAxis.getGeometry();
		
		lArray.setCoordinate(0, ptA);
		lArray.setCoordinate(1, ptB);
	}
	
	//	----------------	MODIFIERS	----------------
	public void setPivot(Points.Point3d pt) {
		// A null pivot means none is set since construction or the last clearInternalFields, so
		// only that first pivot calls attach.
		if (m_ptPivot == null)		attach();
		
		m_ptPivot = new Points.Point3d(pt);
		m_ptPoint2 = null;
		update();
	}
	public void setPoint2(Points.Point3d pt) {
		// A second point without a pivot is ignored.
		if (m_ptPivot == null)		return;
		
		m_ptPoint2 = new Points.Point3d(pt);
		update();
	}
	
	//	----------------	OVERRIDES	----------------
	@Override public boolean drawOverlay(Graphics2D graphics, RvAppState.FrameType type, RvPanel panel) {
		if (m_ptPoint2 != null)
			RvUtilJava2D.drawCircleVertex(
					m_ptPoint2.x, m_ptPoint2.y, m_ptPoint2.z, 10, 
					panel.canvas(), graphics, Color.WHITE,
					null, true, false, null);
		if (m_ptPivot != null)
			RvUtilJava2D.drawCircleVertex(
					m_ptPivot.x, m_ptPivot.y, m_ptPivot.z, 10, 
					panel.canvas(), graphics, Color.WHITE,
					null, true, false, null);
		
		return false;
	}
	
	@Override public boolean isActive(RvPanel panel) {
		// Active in every panel.
		return true;
	}
}
