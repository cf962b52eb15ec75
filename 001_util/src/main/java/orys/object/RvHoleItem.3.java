package orys.object;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItemHelper;
import app.site.RvSiteStructure;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import org.jogamp.java3d.BranchGroup;
import orys.orga.RvDUS;
import orys.view.RvElementGCPanelContext;
import tuples.Points;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;

import view.gen.RvCanvas3D;



public class RvHoleItem extends RvElementGCItem
{
	public static final int classId = 3502;
	private int m_holeType = 1;
	
	private String m_srcLocatorNameFront = null;
	
	private String m_srcLocatorNameBack = null;
	
	private ArrayList<String> m_bestVisibleLocatorNamesFront = null;
	
	private ArrayList<String> m_bestVisibleLocatorNamesBack = null;


	
	private RvGenericCylinderItem m_theoricCylinder = null;
	
	private RvGenericBoxItem m_theoricBox = null;
	

	
	private boolean m_bClashDetectionProcessed = false;
	private int m_nbClashPointsInside = 0;
	
	private List<Points.Point3f> m_calculatedVerticesFront = new ArrayList<Points.Point3f>();
	
	private List<Points.Point3f> m_calculatedVerticesBack = new ArrayList<Points.Point3f>();
	private List<Points.Point3f> m_calculatedCircleFront = new ArrayList<Points.Point3f>();
	private List<Points.Point3f> m_calculatedCircleBack = new ArrayList<Points.Point3f>();
	private List<Points.Point3f> m_theoricCircleFront = new ArrayList<Points.Point3f>();
	private List<Points.Point3f> m_theoricCircleBack = new ArrayList<Points.Point3f>();
	
	private Points.Point3f m_calculatedCenterFront = null;
	private Points.Point3f m_calculatedCenterBack = null;
	private double m_calculatedRadiusFront = 0.;
	private double m_calculatedRadiusBack = 0.;
	
	private int m_pivotSideUsedForCreation = 1;
	
	private int m_sensN = 1;
	
	
	
	
	/**
	 * Builds the 3D lines for one side (1 front, 2 back) or, with display mode 2, for both sides.
	 * Theoretical circles are drawn only when RvDUS.displayTheoric is set; calculated circles are
	 * skipped when null or empty.
	 */
	private void addShapeManager_controlPanel_Fourreau(BranchGroup scene, RvCanvas3D canvas, int iSide, int displayMode)
	{		
		RvAppState.FrameType drawingType = RvAppState.FrameType.VIEW3D;
		if (canvas != null)
			if (canvas.panel() != null)
				drawingType = canvas.panel().frameType();

		String paramDrawStyle = "CALCULATED NOT COMPLIANT";
		switch (displayMode)
		{
			// Mode 2 shows both sides, so compliance is judged on the whole item rather than on
			// iSide alone.
			case 2:
				if (isAllCompliant() == 1)
					paramDrawStyle = "CALCULATED COMPLIANT";
				break;
			default:
				if (isAllCompliant(iSide) == 1)
					paramDrawStyle = "CALCULATED COMPLIANT";
				break;
		}
		
		String drawStyle = "THEORIC CONTOUR";
		boolean bOnlyIfSelectedOrHovered = false;
		boolean isSelected = belongsToCurrentSelection();
		boolean isHovered = isHoveredOrBelongsToHoveredAssembly();
		// Selected or hovered items get the highlighted theoretical style, and the theoretical
		// lines are then flagged to show only in that state.
		if (isSelected || isHovered)
		{
			drawStyle = "THEORIC CONTOUR+SELECTED";
			bOnlyIfSelectedOrHovered = true;
		}
		
		List<Points.Point3f> theoricCircle = null;
		List<Points.Point3f> calculatedCircle = null;
		List<Points.Point3f> calculatedVertices = null;
		Points.Point3f calculatedCenter = null;

		List<Points.Point3f> calculatedCircleOpposite = null;
		List<Points.Point3f> calculatedVerticesOpposite = null;
		Points.Point3f calculatedCenterOpposite = null;
		
		// Any iSide other than 1 or 2 leaves every list null, so nothing calculated is drawn.
		switch (iSide)
		{
	    	case 1:
	    	{
	    		theoricCircle = m_theoricCircleFront;
	    		calculatedCircle = m_calculatedCircleFront;
	    		calculatedVertices = m_calculatedVerticesFront;
	    		calculatedCenter = m_calculatedCenterFront;
	    		calculatedCircleOpposite = m_calculatedCircleBack;
	    		calculatedVerticesOpposite = m_calculatedVerticesBack;
	    		calculatedCenterOpposite = m_calculatedCenterBack;
	    	} break;
	    	case 2:
	    	{
	    		theoricCircle = m_theoricCircleBack;
	    		calculatedCircle = m_calculatedCircleBack;
	    		calculatedVertices = m_calculatedVerticesBack;
	    		calculatedCenter = m_calculatedCenterBack;
	    		calculatedCircleOpposite = m_calculatedCircleFront;
	    		calculatedVerticesOpposite = m_calculatedVerticesFront;
	    		calculatedCenterOpposite = m_calculatedCenterFront;
	    	} break;
		}
		
		// canvas is dereferenced here without the null check used above, so a null canvas fails at
		// this point.
		String behaviorType = getBehaviorType(canvas.panel());
				
		if (RvDUS.displayTheoric)
		{
			if (displayMode == 2)
			{
				if (m_theoricCircleFront != null)
					RvDEItemHelper.createLinesAsLineArray(scene, m_theoricCircleFront,
							getBasisColor(), drawStyle, true, false, 0.0F, bOnlyIfSelectedOrHovered, canvas, 
							isSelected, isHovered, false, behaviorType);
				
				if (m_theoricCircleBack != null)
					RvDEItemHelper.createLinesAsLineArray(scene, m_theoricCircleBack,
							getBasisColor(), drawStyle, true, false, 0.0F, bOnlyIfSelectedOrHovered, canvas, 
							isSelected, isHovered, false, behaviorType);
			}
			else if (theoricCircle != null)
				RvDEItemHelper.createLinesAsLineArray(scene, theoricCircle,
						getBasisColor(), drawStyle, true, false, 0.0F, bOnlyIfSelectedOrHovered, canvas, 
						isSelected, isHovered, false, behaviorType);
		}

		if (!RvUtil.isNullOrEmpty(calculatedCircle))
		{
			RvDEItemHelper.createLinesAsLineArray(scene, calculatedCircle,
					getBasisColor(), paramDrawStyle, true, false, 0.0F, false, canvas, 
					isSelected, isHovered, false, behaviorType);
		}
		if ((displayMode == 2) && !RvUtil.isNullOrEmpty(calculatedCircleOpposite))
		{
			RvDEItemHelper.createLinesAsLineArray(scene, calculatedCircleOpposite,
					getBasisColor(), paramDrawStyle, true, false, 0.0F, false, canvas, 
					isSelected, isHovered, false, behaviorType);
		}
		

	}
	
	
	
	
	/**
	 * Draws 2D vertex markers and measurements over the canvas when it belongs to an element
	 * panel; the base overlay is drawn in every case.
	 */
	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
	{
		RvSelectionManager.getCurrent();
		Color colSelected = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", getBasisColor(),  null, canvas);

		


		RvEditContextManager.getCurrent();
		RvElementGCPanelContext displayContext = new RvElementGCPanelContext(canvas);
		int displayMode = displayContext.displayMode;
		int displayModeUp = displayContext.displayModeUp;
		int displaySide = displayContext.displaySide;
		boolean bDoSomething =  displayContext.isElementGCPanel();
		
		if (bDoSomething)
		{

	

	
			boolean bDisplayBothSides = false;
			
			
			int selectedVertexIndex = -1;
			switch (displayMode)
			{
				case 2:
					bDisplayBothSides = true;
					break;
				default:
					selectedVertexIndex = this.selectedVertexIndex();
					break;
			}

			List<Points.Point3f> calculatedVerticesSide = null;
			int sign = 1;
			List<Points.Point3f> calculatedVerticesOpposite = null;
			int signOpposite = -1;
			Points.Point3f calculatedCenterSide = null;
			Points.Point3f calculatedCenterOpposite = null;
			double calculatedRadiusSide = 0.;
			double calculatedRadiusOpposite = 0.;
			// The sign values are set per side but not used further in this method.
			switch (displaySide)
			{
		    	case 1:
		    	{
		    		calculatedVerticesSide = m_calculatedVerticesFront;
		    		sign = -1;
		    		calculatedVerticesOpposite = m_calculatedVerticesBack;
		    		signOpposite = -sign;
		    		calculatedCenterSide = m_calculatedCenterFront;
		    		calculatedCenterOpposite = m_calculatedCenterBack;
		    		calculatedRadiusSide = m_calculatedRadiusFront;
		    		calculatedRadiusOpposite = m_calculatedRadiusBack;
		    	} break;
		    	default:
		    	{
		    		calculatedVerticesSide = m_calculatedVerticesBack;
		    		sign = 1;
		    		calculatedVerticesOpposite = m_calculatedVerticesFront;
		    		signOpposite = -sign;
		    		calculatedCenterSide = m_calculatedCenterBack;
		    		calculatedCenterOpposite = m_calculatedCenterFront;
		    		calculatedRadiusSide = m_calculatedRadiusBack;
		    		calculatedRadiusOpposite = m_calculatedRadiusFront;
		    	} break;
			}
			
			if (calculatedVerticesSide != null)
			{

				// Vertices and centers are stored in data coordinates and converted to the common
				// system before drawing.
				List<Points.Point3d> calculatedVerticesSideInCommonSys = getCopyVerticesInCommonSystem(calculatedVerticesSide);
				List<Points.Point3d> calculatedVerticesOppositeInCommonSys = getCopyVerticesInCommonSystem(calculatedVerticesOpposite);
				Points.Point3d calculatedCenterSideInCommonSys = IRvProject.data2Common(calculatedCenterSide, getRelatedProject());
				Points.Point3d calculatedCenterOppositeInCommonSys = IRvProject.data2Common(calculatedCenterOpposite, getRelatedProject());

				// Both branches compute the same side-local index, so the selected marker uses
				// that index on whichever side is shown.
				int selectedVertexSideIndex = -1;
				int selectedVertexIndexConcernedSide = concernedSide(selectedVertexIndex());
				if (selectedVertexIndexConcernedSide == displaySide)
				{
					selectedVertexSideIndex = globalVertexIndexToSideVertexIndex(selectedVertexIndex());
				}
				else
				{
					selectedVertexSideIndex = globalVertexIndexToSideVertexIndex(selectedVertexIndex());
				}
				
				for (int i = 0 ; i < calculatedVerticesSide.size() ; i++)
				{
					// The selected vertex is drawn at 12 pixels with the selected composite; all
					// others at 6.
					int overlayVertexSize = (i != selectedVertexSideIndex)?
							6
							:
							12;
					
					Composite fillComposite = (i != selectedVertexSideIndex)?
							RvDisplay3DManager.fillComposite
							:
							RvDisplay3DManager.fillCompositeSelected;

					// For hole type 2 the last vertex of the side is drawn as a square, every
					// other vertex as a circle.
					String shapeType = 
							(i == (calculatedVerticesSide.size() - 1)) && (m_holeType == 2)?
									"SQUARE"
									:
									"CIRCLE";
							
					switch (shapeType)
					{						
						default:
						case "CIRCLE":
						{
							RvUtilJava2D.drawCircleVertex(
									calculatedVerticesSideInCommonSys.get(i), overlayVertexSize, canvas, draw,
									getBasisColor(), colSelected,
									true, true, fillComposite, false);
						} break;
						case "SQUARE":
						{

							RvUtilJava2D.drawSquareVertex(calculatedVerticesSideInCommonSys.get(i), overlayVertexSize, canvas, draw,
									getBasisColor(), colSelected,
									true, true, fillComposite, false);
						} break;
						
					}
				}
				
				
				// Type 1 labels each polygon edge, the modulo closing the loop: with 4 vertices,
				// i=3 pairs with vertex 0.
				if (m_holeType == 1)
				{
					for (int i = 0 ; i < calculatedVerticesSide.size() ; i++)
					{
						RvUtilJava2D.drawDistanceInfo(
								calculatedVerticesSideInCommonSys.get(i),
								calculatedVerticesSideInCommonSys.get((i+1) % calculatedVerticesSide.size()),
								0.01, Color.white, canvas, draw);
					}
				}
				else if (calculatedCenterSide != null)
				{
					// Type 2 labels the diameter as twice the radius, e.g. radius 0.025 gives
					// 0.050 at 3 decimals.
					int nbDecimals = 3;
					int metricSystem = 0;
					String infoDiameter = RvUtil.getStringDistance(
							2. * calculatedRadiusSide,
							nbDecimals,
							metricSystem
							);
					String info = "\u00d8: " + infoDiameter;
					RvUtilJava2D.drawTextInfo(calculatedCenterSideInCommonSys,
							info, true, true, null, Color.white, 0, 0, 
							5,
							null, canvas, draw, true);
				}
				
				if (displayMode == 2)
				{
					// calculatedVerticesOpposite is read without a null check; the front and back
					// lists are final-initialised non-null unless replaced elsewhere.
					for (int i = 0 ; i < calculatedVerticesOpposite.size() ; i++)
					{
						if (i != selectedVertexSideIndex)
						{
							RvUtilJava2D.drawCircleVertex(
									calculatedVerticesOppositeInCommonSys.get(i), 6, canvas, draw,
									getBasisColor(), colSelected,
									true, true, RvDisplay3DManager.fillComposite, false);
						}
						else
						{
							RvUtilJava2D.drawCircleVertex(
									calculatedVerticesOppositeInCommonSys.get(i), 12, canvas, draw,
									getBasisColor(), colSelected,
									true, true, RvDisplay3DManager.fillCompositeSelected, false);
						}
					}
					
					
					if (m_holeType == 1)
					{
						for (int i = 0 ; i < calculatedVerticesOpposite.size() ; i++)
						{
							RvUtilJava2D.drawDistanceInfo(
									calculatedVerticesOppositeInCommonSys.get(i),
									calculatedVerticesOppositeInCommonSys.get((i+1) % calculatedVerticesOpposite.size()),
									0.01, Color.white, canvas, draw);
						}
					}
					else if (calculatedCenterOpposite != null)
					{
						int nbDecimals = 3;
						int metricSystem = 0;
						String infoDiameter = RvUtil.getStringDistance(
								2. * calculatedRadiusOpposite,
								nbDecimals,
								metricSystem
								);
						String info = "\u00d8: " + infoDiameter;
						RvUtilJava2D.drawTextInfo(calculatedCenterOppositeInCommonSys,
								info, true, true, null, Color.white, 0, 0, 5,
								null, canvas, draw, true);

					}
				}
			}
		}
		
		
		drawBaseOverlay(canvas, draw);
		
	}
	
	@Override
	public List<String> getMyInnerDescription()
	{
		List<String> lines = super.getMyInnerDescription();
		
		// Tags written here must match the case labels in
		// instantiateInnerFieldsWithThisDescription exactly, including spaces and underscores.
		lines.add("HOLE TYPE:: "  + String.valueOf(m_holeType));
		// The flag is stored as 1 or 0; the reader treats only "1" as true.
		int val = 0;
		if (m_bClashDetectionProcessed)
			val = 1;
		lines.add("CLASH DETECTION PROCESSED:: "  + String.valueOf(val));
		
		lines.add("NB CLASH POINTS INSIDE:: " + String.valueOf(m_nbClashPointsInside));
		
		if (m_srcLocatorNameFront != null)
			lines.add("SRC LOCATOR FRONT:: " + m_srcLocatorNameFront);
		
		if (m_srcLocatorNameBack != null)
			lines.add("SRC LOCATOR BACK:: " + m_srcLocatorNameBack);
		
		if (m_bestVisibleLocatorNamesFront != null && m_bestVisibleLocatorNamesFront.size() > 0)
		{
			// Names are joined with "#", which the reader splits on, so a locator name containing
			// "#" or "::" would not read back as written.
			String joined = m_bestVisibleLocatorNamesFront.get(0);
			for (int i = 1 ; i < m_bestVisibleLocatorNamesFront.size() ; i++)
				joined += "#" + m_bestVisibleLocatorNamesFront.get(i);
			lines.add("VISIBLE_LOCATORS_FRONT:: " + joined);
		}
		else
			lines.add("VISIBLE_LOCATORS_FRONT:: none");
		
		if (m_bestVisibleLocatorNamesBack != null && m_bestVisibleLocatorNamesBack.size() > 0)
		{
			String joined = m_bestVisibleLocatorNamesBack.get(0);
			for (int i = 1 ; i < m_bestVisibleLocatorNamesBack.size() ; i++)
				joined += "#" + m_bestVisibleLocatorNamesBack.get(i);
			lines.add("VISIBLE_LOCATORS_BACK:: " + joined);
		}
		else
			lines.add("VISIBLE_LOCATORS_BACK:: none");

		// Each vertex is written as its own tagged line in list order; the reader appends in the
		// same order, which keeps vertex indices stable across save and load.
		for (int i = 0 ; i < m_calculatedVerticesFront.size() ; i++)
			lines.add("CALCULATED_VERTEX_FRONT:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(m_calculatedVerticesFront.get(i), 6));
		
		for (int i = 0 ; i < m_calculatedVerticesBack.size() ; i++)
			lines.add("CALCULATED_VERTEX_BACK:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(m_calculatedVerticesBack.get(i), 6));
		
		lines.add("PIVOT_SIDE_USED_FOR_CREATION:: "  + String.valueOf(m_pivotSideUsedForCreation));
		
		lines.add("SENS N:: "  + m_sensN);

		return lines;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
	{
		super.instantiateInnerFieldsWithThisDescription(lines, siteStructure);

		// Fields absent from the description must not keep values from a previous load, so names
		// are reset to null and vertex lists emptied before parsing; the vertex tags append, so
		// without the clear a reload would duplicate vertices.
		m_srcLocatorNameFront = null;
		m_srcLocatorNameBack = null;
		m_bestVisibleLocatorNamesFront = null;
		m_bestVisibleLocatorNamesBack = null;
		m_calculatedVerticesFront.clear();
		m_calculatedVerticesBack.clear();

		for (String line : lines)
		{
			String dataStr;
			// A line without "::" or with more than one "::" yields an empty data string, so
			// numeric tags would then throw NumberFormatException from Integer.parseInt.
			String tmpSplit[] = line.split("::");
			String tag = tmpSplit[0];
			if (tmpSplit.length == 2)
				dataStr = tmpSplit[1];
			else
				dataStr = "";

			switch (tag)
			{
			case "HOLE TYPE":
			{
				m_holeType = Integer.parseInt(dataStr.trim());
			} break;
			case "CLASH DETECTION PROCESSED":
			{
				if (dataStr.trim().equals("1"))
					m_bClashDetectionProcessed = true;
				else
					m_bClashDetectionProcessed = false;
			} break;
			case "NB CLASH POINTS INSIDE":
			{
				m_nbClashPointsInside = Integer.parseInt(dataStr.trim());
			} break;
			
			case "SRC LOCATOR FRONT":
			{
				m_srcLocatorNameFront = dataStr.trim();
			} break;

			case "SRC LOCATOR BACK":
			{
				m_srcLocatorNameBack = dataStr.trim();
			} break;
			
			case "VISIBLE_LOCATORS_FRONT":
			{
				// The writer emits "none" for an empty list, so that token is dropped here and an
				// empty list, not null, results; a real locator named "none" in any case would
				// also be dropped.
				String[] strSplit = dataStr.trim().split("#");
				m_bestVisibleLocatorNamesFront = new ArrayList<String>();
				for (String locatorName : strSplit)
				{
					if (!locatorName.equalsIgnoreCase("none"))
						m_bestVisibleLocatorNamesFront.add(locatorName);
				}
			} break;
			
			case "VISIBLE_LOCATORS_BACK":
			{
				String[] strSplit = dataStr.trim().split("#");
				m_bestVisibleLocatorNamesBack = new ArrayList<String>();
				for (String locatorName : strSplit)
				{
					if (!locatorName.equalsIgnoreCase("none"))
						m_bestVisibleLocatorNamesBack.add(locatorName);
				}
			} break;

			case "CALCULATED_VERTEX_FRONT":
			{
				m_calculatedVerticesFront.add(new Points.Point3f(RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr)));
			} break;
	
			case "CALCULATED_VERTEX_BACK":
			{
				m_calculatedVerticesBack.add(new Points.Point3f(RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr)));
			} break;

			case "SENS N":
			{
				m_sensN = Integer.parseInt(dataStr.trim());
			} break;
			
			}
		
		}

		// These run after every tag is parsed because they rebuild derived geometry from the hole
		// type, sens and calculated vertices read above; their order is kept as given.
		processTheoricData_DUM(null);
		calculateInnerFields();
		processFitAlgoData_DUM();
	}

	@Override
	public int classId()
	{
        return classId;
	}
	
	// Each query below falls through to the cylinder when the box type has no box set.
	@Override
	public double distanceToSigned_raw(double PX, double PY, double PZ)
	{
		switch (m_holeType)
		{
			// Case 1 has no break: when m_theoricBox is null it falls through to the cylinder
			// test, and only an unknown hole type or null shapes reach the infinite distance.
			case 1:
				if (m_theoricBox != null)
					return m_theoricBox.distanceTo_raw(PX, PY, PZ);
			case 2:
				if (m_theoricCylinder != null)
					return m_theoricCylinder.distanceTo_raw(PX, PY, PZ);
			
		}
		return Double.POSITIVE_INFINITY;
    	
    }
    
    
    @Override
	public RvBoundingBox getBoundingBox()
    {
		switch (m_holeType)
		{
			// Falls through to the cylinder when no box is set; returns null when neither shape
			// applies.
			case 1:
				if (m_theoricBox != null)
					return m_theoricBox.getBoundingBox();
			case 2:
				if (m_theoricCylinder != null)
					return m_theoricCylinder.getBoundingBox();
			
		}
        return null;
    }
    
    @Override
    public List<Points.Point3d> getUtilSurface(Points.Point3d eye)
    {
		switch (m_holeType)
		{
			// Falls through to the cylinder when no box is set; callers get null when no
			// theoretical shape exists.
			case 1:
				if (m_theoricBox != null)
					return m_theoricBox.getUtilSurface(eye);
			case 2:
				if (m_theoricCylinder != null)
					return m_theoricCylinder.getUtilSurface(eye);
			
		}
        return null;
    }
    
    @Override
	public boolean intersects_raw(RvBoundingBox BB)
    {
		switch (m_holeType)
		{
			// Falls through to the cylinder when no box is set; with no shape the item never
			// intersects.
			case 1:
				if (m_theoricBox != null)
					return m_theoricBox.intersects_raw(BB);
			case 2:
				if (m_theoricCylinder != null)
					return m_theoricCylinder.intersects_raw(BB);
			
		}
        return false;
    }
	
}
