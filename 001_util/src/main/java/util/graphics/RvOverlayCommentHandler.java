/*
 * Draws and hit-tests a callout overlay for a scene item. The callout is a text box showing the
 * item's name and/or comments, joined by an arrow to a target point near the center of the item's
 * bounding box. The layout is stored per view in RvTextDisplayParam entries: an anchor offset in a
 * screen-aligned U/V basis, a width, a margin and an optional target offset. Entries are keyed by
 * the locator name of the canvas's point of view, or "3D" when there is none, and a "DEFAULT"
 * entry is the fallback. drawSelectOverlay projects the layout to pixels both to paint it and to
 * test clicks, vertexOverlay gives the two or three draggable handles, and
 * updateStructureOverlayAndFireEventStructureModified turns a drag of the selected handle back
 * into stored layout values. The layout is saved and restored as tagged text lines, as a
 * '#'-separated single line or as a binary record; the single-line and binary readers depend on
 * the exact field order of their writers.
 */
package util.graphics;

import app.appstate.RvAppState;
import app.appstate.RvAppState.FrameType;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.J3DGraphics2D;
import org.jogamp.java3d.View;

import pov.RvLocator;
import pov.RvPov;

import resource.RvDepthBuffer;

import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.picking.RvUtilPicking;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.ortho.RvPanelOrtho;

public class RvOverlayCommentHandler 
{	
	// l'overlay n'est affiché qu'en deçà de cette distance (hors top view)
	private static final double maxDistanceAllowed = 20;
	/**
	 * Used only by the point-cloud occlusion test in drawSelectOverlay: the overlay is hidden when
	 * its target lies more than this far beyond the cloud point seen along the same ray.
	 */
	private static final double distThreshold = 0.9; // en mètres, tolérance de la comparaison avec la distance au nuage de points

	/**
	 * Entry created by the constructor; lookups made with creation disabled fall back to it when
	 * the view's own key is absent.
	 */
	private static final String KEY_DEFAULT = "DEFAULT";
	private static final String KEY_3D = "3D";
	/**
	 * Reached only through getTextDisplayParametersTopView.
	 */
	private static final String KEY_TOP_VIEW = "TOP VIEW";
	/**
	 * Appended to a key in the binary record when its entry has a target offset; readBinary
	 * detects it with endsWith and strips it before storing the key.
	 */
	private static final String KEY_WITH_TARGET_OFFSET = "WITH TARGET OFFSET";

	/**
	 * Handle being dragged, or -1 for none: 0 is the text box's top-left corner, 1 its
	 * bottom-right corner, 2 the target. It only counts on the canvas held in
	 * m_selectedVertexOverlayCanvas.
	 */
	private int m_selectedVertexOverlayIndex = -1;
	private RvDEItem m_item = null;
	/**
	 * Canvas on which the handle was picked; selectedVertexOverlayIndex reports -1 on every other
	 * canvas.
	 */
	private Canvas3D m_selectedVertexOverlayCanvas = null;

    /**
     * Both styles are derived from the item's UNSELECTED draw parameters and are rebuilt only by
     * updateParamTextArea.
     */
    private RvParamDraw2D m_paramTextArea = null;
    private RvParamDraw2D m_paramArrow = null;

	/**
	 * Per-view layout store; values are mutable, so callers edit entries in place through the
	 * references it returns.
	 */
	private Map<String/*PoV name or KEY_3D*/,RvTextDisplayParam> m_textDisplayManager = new HashMap<String,RvTextDisplayParam>();

	public boolean isEmpty()
	{
		// The map is never null in the shown code, but it becomes empty after readBinary clears it
		// and reads zero entries, or after it skips a record.
		if(m_textDisplayManager == null)
			return true;
		else if(m_textDisplayManager.size()==0)
			return true;
		else
			return false;
	}
	
	public RvOverlayCommentHandler(RvDEItem item)
	{
		m_item = item;
		// With this entry present, lookups made with creation disabled return a usable entry
		// instead of null.
		m_textDisplayManager.put(KEY_DEFAULT,new RvTextDisplayParam(KEY_DEFAULT));
		updateParamTextArea();
	}
	
	public void updateParamTextArea()
	{
		// Call again after the item's draw parameters change; drawSelectOverlay and vertexOverlay
		// read both fields without further checks, so they expect this to have found draw
		// parameters.
		m_paramTextArea = getInstanceParamTextArea();
		m_paramArrow = getInstanceParamArrow();
	}
	
	/**
	 * Copies hedge paint, strokes, composites and text attributes from the item's UNSELECTED
	 * parameters. The fill paint is deliberately left null so that drawing falls back to the
	 * item's basis color.
	 */
	private RvParamDraw2D getInstanceParamTextArea()
	{
		if(m_item == null)
			return null;


		RvParamDraw2D currParam = m_item.paramDraw2D(RvAppState.ElementStatus.UNSELECTED);

		if(currParam == null)
			return null;

		Paint fillPaint = null;
		Paint hedgePaint = currParam.hedgePaint();

		Stroke fillStroke = currParam.fillStroke();
		Stroke hedgeStroke = currParam.hedgeStroke();

		Composite fillComposite = currParam.fillComposite();
		Composite hedgeComposite = currParam.hedgeComposite();
	
		Hashtable<TextAttribute,Object> map = currParam.textAttributeMap();
		RvParamDraw2D paramTextArea = new RvParamDraw2D(fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite, map);

		return paramTextArea;
	}
	
	/**
	 * The hedge paint is used for both fill and hedge so the arrow head is solid in the outline
	 * color; composites and text attributes are left null.
	 */
	private RvParamDraw2D getInstanceParamArrow()
	{
		if(m_item == null)
			return null;


		RvParamDraw2D currParam = m_item.paramDraw2D(RvAppState.ElementStatus.UNSELECTED);

		if(currParam == null)
			return null;

		Paint hedgePaint = currParam.hedgePaint();

		Stroke fillStroke = currParam.fillStroke();
		Stroke hedgeStroke = currParam.hedgeStroke();

		RvParamDraw2D paramArrow = new RvParamDraw2D(hedgePaint, hedgePaint, fillStroke, hedgeStroke, null, null, null);
		return paramArrow;
	}
	
	private RvTextDisplayParam getTextDisplayParameters(RvPov pov,boolean bCreateAndAddToManagerIfNotExists)
	{
		// A null point of view, or one without a locator, resolves to KEY_3D.
		RvLocator locator = pov != null ? pov.usedLocator() : null;
		
		return getTextDisplayParameters(locator != null ? locator.name() : KEY_3D,bCreateAndAddToManagerIfNotExists);
	}

	private RvTextDisplayParam getTextDisplayParameters(RvCanvas3D canvas,boolean bCreateAndAddToManagerIfNotExists)
	{
		RvLocator locator = canvas.getPointOfView() != null ? canvas.getPointOfView().usedLocator() : null;
		
		return getTextDisplayParameters(locator != null ? locator.name() : KEY_3D,bCreateAndAddToManagerIfNotExists);
	}

	private RvTextDisplayParam getTextDisplayParametersTopView(boolean bCreateAndAddToManagerIfNotExists)
	{
		return getTextDisplayParameters(KEY_TOP_VIEW,bCreateAndAddToManagerIfNotExists);
	}

	/**
	 * Returns the existing entry for key. When the key is missing and creation is disabled, it
	 * returns the DEFAULT entry instead, which is null if the map no longer holds one (for example
	 * after readBinary). When creation is enabled, it adds a fresh entry with constructor
	 * defaults, not a copy of DEFAULT.
	 */
	private RvTextDisplayParam getTextDisplayParameters(String key,boolean bCreateAndAddToManagerIfNotExists)
	{
		// déjà ?
		if(m_textDisplayManager.containsKey(key))
			return m_textDisplayManager.get(key);

		if(bCreateAndAddToManagerIfNotExists == false)
			return m_textDisplayManager.get(KEY_DEFAULT);
		
		// ajout
		RvTextDisplayParam mgr = new RvTextDisplayParam(key);
		m_textDisplayManager.put(key, mgr);
		
		return mgr;
	}

	/**
	 * Writes into the canvas's own entry, creating it if needed. A first edit on a view that was
	 * still using DEFAULT therefore starts from the constructor defaults for every other field.
	 * RECALCULATE_OVERLAY_SHAPE is fired only on request;
	 * updateStructureOverlayAndFireEventStructureModified passes false and fires
	 * STRUCTURE_MODIFIED itself.
	 */
	private void setTextAreaWidth(int val,RvCanvas3D canvas,boolean bFireEvent)
	{
   	 	Rvlog.logger.debug("setTextAreaWidth : " + val);

		RvTextDisplayParam mgr = getTextDisplayParameters(canvas,true);
		
		mgr.setTextAreaWidth(val);
		
		if(bFireEvent && (m_item != null))
			m_item.fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
	}

	/**
	 * val must have at least two elements; only the first two are read.
	 */
	private void setTextAnchorOffsetUV(double[] val,RvCanvas3D canvas,boolean bFireEvent)
    {
		RvTextDisplayParam mgr = getTextDisplayParameters(canvas,true);

		// The array is copied so the stored param does not alias the caller's array. Callers may
		// pass an array that came from a param, and the constructor
		// default is a shared static array.
		double[] valCopy = new double[2]; valCopy[0]=val[0]; valCopy[1]=val[1];
		
		mgr.setTextAnchorOffsetUV(valCopy);
		
		if(bFireEvent && (m_item != null))
			m_item.fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
    }
	
	private void setTextAreaMargin(int val,RvCanvas3D canvas,boolean bFireEvent)
	{
		RvTextDisplayParam mgr = getTextDisplayParameters(canvas,true);
		
		mgr.setTextAreaMargin(val);
		
		if(bFireEvent && (m_item != null))
			m_item.fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
	}

	/**
	 * A null offset is ignored, so this method cannot clear an existing target offset.
	 */
	private void setTextTargetOffset(Vector3d targetOffset,RvCanvas3D canvas,boolean bFireEvent)
	{
		if(targetOffset == null)
			return;
		
		RvTextDisplayParam mgr = getTextDisplayParameters(canvas,true);
		
		mgr.setTargetOffset(new Vector3d(targetOffset)); // copie important absolmuent
		
		if(bFireEvent && (m_item != null))
			m_item.fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
	}

	/**
	 * Draw mode; the pixel arguments are not used when drawing.
	 */
	public void drawOverlay(RvCanvas3D canvas,Graphics2D draw)
	{
		drawSelectOverlay(canvas,draw,true,0,0);
	}
	
	public boolean selectOverlay(int pixelPoxX,int pixelPosY,RvCanvas3D canvas)
	{
		// In select mode the canvas's Graphics2D is used only to measure text; the return value
		// tells whether the pixel hits the box or a handle.
		return drawSelectOverlay(canvas,canvas.getGraphics2D(),false,pixelPoxX,pixelPosY);
	}
	
	public String getTextToDisplay()
	{
		// Returns null when there is no item, while dragging an unselected item, or when the
		// bounding box is invalid or has no center; callers treat null and "" alike as nothing to
		// show.
		if(m_item == null)
			return null;

		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		if(editContextManager.mouseIsDragged && (m_item.isSelected() == false) )
			return null;

		RvBoundingBox BB = m_item.getBoundingBox();
		if(RvBoundingBox.isValid(BB) == false)
			return null;
		
		Point3d pointAt = BB.center();
		if(pointAt == null)
			return null;

		String textToDisplay = "";
        String itemName = m_item.getName() == null ? "" : m_item.getName();
		String itemComments = m_item.comments() == null ? "" : m_item.comments();
		
		// The name is shown when its overlay flag or its "always" flag is set. Comments follow the
		// same rule and are appended after a blank line; for example, name "A" and comments "b"
		// give "A\n\nb". If the name part is empty, the comments stand alone.
		if(m_item.isNameOverlayShown() || m_item.alwaysOverlayDrawName())
			textToDisplay = itemName;
		
		if(m_item.isCommentOverlayShown() || m_item.alwaysOverlayDrawComments())
		{
			if(textToDisplay.equals(""))
				textToDisplay = itemComments;
			else
				textToDisplay += "\n\n" + itemComments;
		}
		
		return textToDisplay;
	}

	/**
	 * Recomputes the box geometry of drawSelectOverlay to locate handle i: 0 gives the top-left
	 * corner, 1 the bottom-right corner and any other value the projected target. Unlike drawing,
	 * it does no distance, field-of-view or occlusion culling, so handles exist even for hidden
	 * callouts.
	 */
	private Point2i vertexOverlay(int i,RvPov pov,RvCanvas3D canvas,Point3d eyeInCommonSystem,Vector3d directionInCommonSystem)
	{
		String textToDisplay = getTextToDisplay();
		if(RvUtil.isNullOrEmpty(textToDisplay))
			return null;

		IRvProject project = m_item.getRelatedProject();
		Point3d pointAt = m_item.getBoundingBox().center();

		// Keyed by point of view rather than by canvas; with no entry for the view, the DEFAULT
		// layout is used.
		RvTextDisplayParam displayMgr = getTextDisplayParameters(pov,false/*ne pas ajouter si absent*/);

		double[] textAnchorOffsetUV = displayMgr.getTextAnchorOffsetUV();
		int textAreaMargin = displayMgr.getTextAreaMargin();
		int textAreaWidth = displayMgr.getTextAreaWidth();
		Vector3d targetOffset = displayMgr.getTargetOffset();
		
		// The target offset moves the aimed point away from the bounding-box center, in the data
		// system.
		if(targetOffset != null)
			pointAt = RvUtilGeom.additionne(pointAt, targetOffset);
		
		// Points pass between the item's data system and the common system through IRvProject; the
		// eye and direction arrive in common coordinates.
		Point3d pointAtInCommonSys = IRvProject.data2Common(pointAt, project);
		Point3d eye = IRvProject.common2Data(eyeInCommonSystem, project);

		Vector3d EyePos = RvUtilGeom.vecteur(eye, pointAt);

		Vector3d direction = IRvProject.common2Data(directionInCommonSystem, project);
		
		Vector3d U = null;
		Vector3d V = null;
		
		// Builds an orthonormal screen-aligned basis. In parallel projection, U = direction × up
		// and V = U × direction, which follows the camera frame. In perspective, the basis uses
		// the eye-to-point line and the world Y axis, so it faces the viewer at the aimed point; a
		// line of sight parallel to Y gives a zero cross product there.
		switch(canvas.getView().getProjectionPolicy())
		{
			case View.PARALLEL_PROJECTION:
			{
				Vector3d dir = new Vector3d();
				Point3d e = new Point3d();
				Vector3d up = new Vector3d();
				// Only up is taken from this call; the dir and e it fills are discarded in favor
				// of the direction passed in.
				canvas.getLookAtParameters(dir, e, up, project);
				
				U = RvUtilGeom.produitVectoriel(direction, up);
				U.normalize();
				V = RvUtilGeom.produitVectoriel(U,direction);
				V.normalize();
			}
			break;
			
			case View.PERSPECTIVE_PROJECTION :
			default:
			{
				EyePos.normalize();
				Vector3d laVerticale = RvUtilGeom.axisY();
				Vector3d up = laVerticale;
				U = RvUtilGeom.produitVectoriel(EyePos, up);
				U.normalize();
				V = RvUtilGeom.produitVectoriel(U,EyePos);
				V.normalize();
			}
			break;
		}
		
		// Offset vector = u·U + v·V in data units. The default {0.2, 0.2} gives a diagonal of
		// length 0.2·√2 ≈ 0.283 towards screen right and up.
		Vector3d arrowDir3d = new Vector3d();
		arrowDir3d.x = textAnchorOffsetUV[0] * U.x + textAnchorOffsetUV[1] * V.x;
		arrowDir3d.y = textAnchorOffsetUV[0] * U.y + textAnchorOffsetUV[1] * V.y;
		arrowDir3d.z = textAnchorOffsetUV[0] * U.z + textAnchorOffsetUV[1] * V.z;
		
		Vector3d arrowDir3dInCommoSystem = IRvProject.data2Common(arrowDir3d, project);

		// The length is saved before normalizing and added back, so the corner is exactly pointAt
		// plus the offset vector.
		double length3d = RvUtilGeom.norme(arrowDir3d);

		arrowDir3d.normalize();

		Point3d topLeftCorner3d = RvUtilGeom.additionne(pointAt,arrowDir3d,length3d);
		Point3d topLeftCorner3dInCommonSystem = IRvProject.data2Common(topLeftCorner3d, project);
		// The corner is projected to pixels; the int conversion below truncates toward zero.
		Point2d topLeftCorner2D = canvas.get3DTo2DPoint(topLeftCorner3dInCommonSystem);

		Point2i topLeft = new Point2i((int)topLeftCorner2D.x,(int)topLeftCorner2D.y);
		
		// pour le calcul de la hauteur de la zone du texte, on considère le mode UNSELECTED
        RvParamDraw2D param = m_item.paramDraw2D(RvAppState.ElementStatus.UNSELECTED);
		Hashtable<TextAttribute,Object> textAttributeMap = param.textAttributeMap();
		
    	int fontType = Font.PLAIN;
	   float inflation = 1;

		if(canvas instanceof RvCanvas3D)
		{
			RvCanvas3D cnv = canvas;
			
			// In a top view, text is scaled so it keeps its on-screen size: inflation =
			// currentScale / pixelSizeInMeters · width / 1000. For example, scale 0.05, pixel size
			// 0.01 and width 800 give 5 · 0.8 = 4, so a 12-point font becomes 48 and a 200-pixel
			// width becomes 800.
			if( ( cnv.panel() != null ) && ( cnv.panel().frameType() == FrameType.TOP_VIEW) )
			{
				// correction du rapport entre pixel de l'écran et le systeme de coordonné monde pour que le texte apparaisse toujours avec la même dimension
				RvPanelOrtho panelOrtho = (RvPanelOrtho)cnv.panel();
				RvDisplayManagerTopView2D displayMgrTopView = panelOrtho.getDisplayManager();
				double	pixelSizeInMeters = panelOrtho.pixelSizeInMeters();
				double currentScale = panelOrtho.getCurrentScale();
				inflation = (float)(currentScale / pixelSizeInMeters);
				inflation = inflation * canvas.getWidth() / 1000;
				
				// Cloned so the scaled size does not leak into the shared attribute map of
				// m_paramTextArea.
				textAttributeMap = (Hashtable<TextAttribute, Object>)m_paramTextArea.textAttributeMap().clone();
				float textUnitSize = displayMgrTopView.getItemTextDisplaySize();
				// -1 from the top-view display manager means no dedicated text size, so the
				// style's own SIZE attribute is used.
				if(textUnitSize == -1)
					textUnitSize = (Float)textAttributeMap.get(TextAttribute.SIZE);
				
				textAttributeMap.put(TextAttribute.SIZE, new Float(textUnitSize * inflation));

				textAreaWidth = (int) (textAreaWidth * inflation);
				textAreaMargin = (int) (textAreaMargin * inflation);
			}
			else
			{
				textAttributeMap = m_paramTextArea.textAttributeMap();
			}
		}	
		
        String fontFamily = (String)textAttributeMap.get(TextAttribute.FAMILY);
        Float fontSize = (Float)textAttributeMap.get(TextAttribute.SIZE);
        // This font is used only to measure the longest line. Here the size is truncated (12.7
        // gives 12) with a PLAIN style, whereas drawSelectOverlay rounds it (13) and uses BOLD, so
        // handle positions can differ by a few pixels from the drawn box.
        Font font = new Font(fontFamily, fontType, fontSize.intValue());
    
		J3DGraphics2D draw = canvas.getGraphics2D();

    	// Height of the text when wrapped at textAreaWidth with the current attributes.
    	float height = RvUtilJava2D.getHeightTextMultiline(draw, textToDisplay, textAreaWidth, textAttributeMap);

        String longestLine = "";

        // The longest line is picked by character count, not by rendered width; the first of
        // equal-length lines wins.
        if( (textToDisplay != null) && textToDisplay.contains("\n"))
        {
        	String[] tmpSplit = textToDisplay.split("\n");
        			  
        	int maxlength = Integer.MIN_VALUE;

        	for(String line:tmpSplit)
        	{
        		if(line.length() > maxlength)
        		{
        			maxlength = line.length();
        			longestLine = line;
        		}
            }
        }
        else
        	longestLine = textToDisplay;

    	float widthAsIfDisplayedOnASingleLine = RvUtilJava2D.getWidthTextLayout(draw, longestLine,font);
    	// The box shrinks to the single-line width when that is narrower than the set width, but
    	// never below 20·inflation pixels. With width 200 and inflation 1, a 90-pixel line gives
    	// 90 and a 10-pixel line gives 20; a 250-pixel line keeps 200.
    	int textAreaWidth_corr = widthAsIfDisplayedOnASingleLine < textAreaWidth ? (int)(Math.max(widthAsIfDisplayedOnASingleLine,20*inflation)) : textAreaWidth;
    	
		// Margins are added on both sides. For example, top-left (100,50), width 90, height 30 and
		// margin 1 give a bottom-right of (192,82).
		Point2i bottomRight = new Point2i(topLeft.x + textAreaWidth_corr + 2 * textAreaMargin, topLeft.y + (int) (height) + 2 * textAreaMargin);

		
		// The target handle is the projected aimed point (center plus offset), not the arrow tip
		// that drawSelectOverlay computes.
		Point2d target2D = canvas.get3DTo2DPoint(pointAtInCommonSys);
		Point2i target = new Point2i((int)target2D.x,(int)target2D.y);

		if(i==0)
			return topLeft;
		else if(i==1)
			return bottomRight;
		else 	
			return target;
	}

	
	// bDraw = false => sélection
	public boolean drawSelectOverlay(RvCanvas3D canvas,Graphics2D draw,boolean bDraw, int pixelPosX,int pixelPosY)
	{
		// Returns false whenever nothing is drawn or hit. The callout is culled when there is no
		// text, when it is beyond maxDistanceAllowed outside top views, when it is outside the
		// field-of-view cone, when the eye coincides with the target, or when a point cloud hides
		// it. In select mode it returns true when the pixel is inside the box or, for a selected
		// item, inside a handle circle.
		String textToDisplay = getTextToDisplay();
		if(RvUtil.isNullOrEmpty(textToDisplay))
			return false;

		IRvProject project = m_item.getRelatedProject();

		Point3d pointAt = m_item.getBoundingBox().center();
		Vector3d direction = new Vector3d();
		Point3d eye = new Point3d();
		// Eye and direction are requested in the data system; up is not needed here.
		canvas.getLookAtParameters(direction, eye, null, project);

		// Keyed by the canvas's point of view; falls back to DEFAULT without creating an entry.
		RvTextDisplayParam displayMgr = getTextDisplayParameters(canvas,false/*ne pas ajouter si absent*/);

		double iconPointAtSize = displayMgr.getIconPointAtSize();
		double[] textAnchorOffsetUV = displayMgr.getTextAnchorOffsetUV();
		int textAreaMargin = displayMgr.getTextAreaMargin();
		int textAreaWidth = displayMgr.getTextAreaWidth();
		Vector3d targetOffset = displayMgr.getTargetOffset();
		
		if(targetOffset != null)
			pointAt = RvUtilGeom.additionne(pointAt, targetOffset);
		
		Point3d pointAtInCommonSys = IRvProject.data2Common(pointAt, project);

		Vector3d EyePos = RvUtilGeom.vecteur(eye, pointAt);

		// The distance limit applies only when the canvas has a panel that is not a top view;
		// without a panel there is no limit.
		if( ( canvas.panel() != null) && ( canvas.panel().frameType() != FrameType.TOP_VIEW) )
		{
			if(EyePos.length() > maxDistanceAllowed)
				return false;	
		}
		
		// The dot product of the not-yet-normalized EyePos with the view direction is compared
		// with cos(fov/2); a 90° field of view, for instance, gives a threshold of about 0.707.
		double fovCos = Math.cos(0.5*canvas.fieldOfView());

		if(RvUtilGeom.produitScalaire(EyePos, direction) <= fovCos)
			return false;

		Vector3d U = null;
		Vector3d V = null;
		
		// Same basis construction as vertexOverlay, so drawn boxes and handles share U and V.
		switch(canvas.getView().getProjectionPolicy())
		{
			case View.PARALLEL_PROJECTION:
			{
				Vector3d dir = new Vector3d();
				Point3d e = new Point3d();
				Vector3d up = new Vector3d();
				canvas.getLookAtParameters(dir, e, up, project);
				
				U = RvUtilGeom.produitVectoriel(direction, up);
				U.normalize();
				V = RvUtilGeom.produitVectoriel(U,direction);
				V.normalize();
			}
			break;
			
			case View.PERSPECTIVE_PROJECTION :
			default:
			{
				EyePos.normalize();
				Vector3d laVerticale = RvUtilGeom.axisY();
				Vector3d up = laVerticale;
				U = RvUtilGeom.produitVectoriel(EyePos, up);
				U.normalize();
				V = RvUtilGeom.produitVectoriel(U, EyePos);
				V.normalize();
			}
			break;
		}
		
		// Same top-left corner placement as vertexOverlay: pointAt plus u·U + v·V.
		Vector3d arrowDir3d = new Vector3d();
		arrowDir3d.x = textAnchorOffsetUV[0] * U.x + textAnchorOffsetUV[1] * V.x;
		arrowDir3d.y = textAnchorOffsetUV[0] * U.y + textAnchorOffsetUV[1] * V.y;
		arrowDir3d.z = textAnchorOffsetUV[0] * U.z + textAnchorOffsetUV[1] * V.z;
		
		Vector3d arrowDir3dInCommoSystem = IRvProject.data2Common(arrowDir3d, project);

		double length3d = RvUtilGeom.norme(arrowDir3d);

		arrowDir3d.normalize();

		Point3d topLeftCorner3d = RvUtilGeom.additionne(pointAt,arrowDir3d,length3d);
		Point3d topLeftCorner3dInCommonSystem = IRvProject.data2Common(topLeftCorner3d, project);
		Point2d topLeftCorner2D = canvas.get3DTo2DPoint(topLeftCorner3dInCommonSystem);

		Point2i topLeft = new Point2i((int)topLeftCorner2D.x,(int)topLeftCorner2D.y);
		
		// cible placée à iconPointAtSize du point visé, le long de arrowDir
		Point3d target3d =  RvUtilGeom.additionne(topLeftCorner3d, arrowDir3d,-(length3d-iconPointAtSize));
		Point3d target3dInCommonSystem = IRvProject.data2Common(target3d, project);

		Point3d eye3d = new Point3d(eye);
		Point3d eye3dInCommonSystem = IRvProject.data2Common(eye3d, project);

		// The arrow tip lies at pointAt + iconPointAtSize along the arrow direction. With an
		// offset length of 0.283 and an icon size of 0.1, it sits 0.1 from the aimed point towards
		// the box. The eye-to-tip vector computed here feeds the degenerate-distance check and the
		// occlusion ray.
		Vector3d directionToTarget3d = RvUtilGeom.vecteur(eye3d, target3d);
		double distTarget = directionToTarget3d.length();
		
		// An eye at the tip gives no defined ray direction, so nothing is shown.
		if(distTarget < 1.e-6)
			return false;
		
		directionToTarget3d.normalize();

		Vector3d directionToTarget3dInCommonSystem = IRvProject.data2Common(directionToTarget3d, project);
		
		// The occlusion test runs only when the canvas has a panel and its pick manager is not
		// ignoring EPC. A LOCAL-mode item is shown anyway on a canvas whose point of view uses the
		// same locator the item came from.
		if( (canvas.panel() != null) && (canvas.panel().getStateManager().pickManager.ignoreEPC == false) )
		{
			boolean bMustDisplayAnyway = false;
			
			if(m_item.showMode() == RvAppState.ItemShowMode.LOCAL)
			{
				RvPov pov1 = canvas.getPointOfView();
				
				if(pov1 != null)
				{
					RvLocator locator = pov1.usedLocator();
					if ( (locator != null) && (locator.name().equals(m_item.sourceLocatorName()) ) )
						bMustDisplayAnyway = true; 
				}
			}	

			// Only POV frames are tested against the cloud; top views and other frames skip this
			// test.
			if( (bMustDisplayAnyway == false) && (canvas.panel().frameType() == FrameType.POV) )  // on ne teste pas les top views
			{
					{
						RvLocator locator = canvas.getPointOfView() != null ? canvas.getPointOfView().usedLocator() : null;
						
						// Picks the cloud along the eye-to-tip ray and measures the distance from
						// the eye in the locator's system. The callout hides when the tip is more
						// than distThreshold beyond that point; for example, a tip at 5.2 with a
						// cloud point at 4.0 hides (5.2 > 4.9), while a tip at 4.8 stays visible.
						Point3d aPointFromTheCloudInLocatorSys = RvUtilPicking.getPickedPointCloudCoordinates(locator,directionToTarget3d, project,RvDepthBuffer.DepthBufferPointQuality.STANDARD);
						
						if(aPointFromTheCloudInLocatorSys != null)
						{
							Point3d eye3dInLocatorSys = IRvProject.common2Data(eye3dInCommonSystem, locator.getRelatedProject());
							
							double distPC =  RvUtilGeom.distance(eye3dInLocatorSys, aPointFromTheCloudInLocatorSys);

						// item masqué par le nuage de points
						if(distTarget > distPC + distThreshold)
							return false;
						}
					}					
			}
		}

		Color basisCol = m_item.getBasisColor();
		Hashtable<TextAttribute,Object> textAttributeMap = null;
		
		Composite fillComposite = m_paramTextArea.fillComposite();
		Composite hedgeComposite = m_paramTextArea.hedgeComposite();

		Paint arrowFillPaint = m_paramArrow.fillPaint();
		Paint arrowHedgePaint = m_paramArrow.hedgePaint(); 

    	int fontType = Font.BOLD;
	   float inflation = 1;
	
		// A top view uses the same inflation as vertexOverlay, and also forces black text and a
		// black arrow with no composites, so the callout is drawn opaque on the map.
		if( (canvas.panel() != null) && (canvas.panel().frameType() == FrameType.TOP_VIEW) )
		{
				// correction du rapport entre pixel de l'écran et le systeme de coordonné monde pour que le texte apparaisse toujours avec la même dimension
				RvPanelOrtho panelOrtho = (RvPanelOrtho)canvas.panel();
				RvDisplayManagerTopView2D displayMgrTopView = panelOrtho.getDisplayManager();
				
				double	pixelSizeInMeters = panelOrtho.pixelSizeInMeters();
				double currentScale = panelOrtho.getCurrentScale();
				inflation = (float)(currentScale / pixelSizeInMeters);
				inflation = inflation * canvas.getWidth() / 1000;
				
				textAttributeMap = (Hashtable<TextAttribute, Object>)m_paramTextArea.textAttributeMap().clone();
				float textUnitSize = displayMgrTopView.getItemTextDisplaySize();
				if(textUnitSize == -1)
					textUnitSize = (Float)textAttributeMap.get(TextAttribute.SIZE);
				
				textAttributeMap.put(TextAttribute.SIZE, new Float(textUnitSize * inflation));
				textAttributeMap.put(TextAttribute.FOREGROUND, Color.BLACK);

				textAreaWidth = (int) (textAreaWidth * inflation);
				textAreaMargin = (int) (textAreaMargin * inflation);
				
				fillComposite = null;
				hedgeComposite = null;
				
				arrowFillPaint = Color.BLACK;
				arrowHedgePaint = Color.BLACK;
		}
		else
			textAttributeMap = m_paramTextArea.textAttributeMap();
        	
        String fontFamily = (String)textAttributeMap.get(TextAttribute.FAMILY);
        Float fontSize = (Float)textAttributeMap.get(TextAttribute.SIZE);
        // Rounded here, whereas vertexOverlay truncates; see the width correction that follows.
        Font font = new Font(fontFamily, fontType, Math.round(fontSize));
		
		float height = RvUtilJava2D.getHeightTextMultiline(draw, textToDisplay, textAreaWidth, textAttributeMap);

        String longestLine = "";

        if( (textToDisplay != null) && textToDisplay.contains("\n"))
        {
        	String[] tmpSplit = textToDisplay.split("\n");
        			  
        	int maxlength = Integer.MIN_VALUE;

        	for(String line:tmpSplit)
        	{
        		if(line.length() > maxlength)
        		{
        			maxlength = line.length();
        			longestLine = line;
        		}
            }
        }
        else
        	longestLine = textToDisplay;

    	float widthAsIfDisplayedOnASingleLine = RvUtilJava2D.getWidthTextLayout(draw, longestLine,font);
    	int textAreaWidth_corr = widthAsIfDisplayedOnASingleLine < textAreaWidth ? (int)(Math.max(widthAsIfDisplayedOnASingleLine,20*inflation)) : textAreaWidth;

		// target2D is the arrow tip used for the arrow. targetCenter2D is the aimed point, used
		// for the target handle circle so it matches vertexOverlay index 2.
		Point2d target2D = canvas.get3DTo2DPoint(target3dInCommonSystem);

		Point2d targetCenter2D = canvas.get3DTo2DPoint(pointAtInCommonSys);

		// on sélectionne, parmi les 4 possibles, le point d'ancrage le + proche de la cible
		
		if(bDraw)
		{
			// pnt anchor
			List<Point2d> pointsAncragePossible = new ArrayList<Point2d>();
			
			// Candidate arrow anchors are the midpoints of the box's top, right, bottom and left
			// edges, margins included.
			pointsAncragePossible.add(new Point2d(topLeftCorner2D.x + 0.5*textAreaWidth_corr + textAreaMargin, topLeftCorner2D.y));
			pointsAncragePossible.add(new Point2d(topLeftCorner2D.x + textAreaWidth_corr + 2*textAreaMargin, topLeftCorner2D.y + 0.5* height + textAreaMargin));
			pointsAncragePossible.add(new Point2d(topLeftCorner2D.x + 0.5*textAreaWidth_corr + textAreaMargin, topLeftCorner2D.y + height + 2*textAreaMargin));
			pointsAncragePossible.add(new Point2d(topLeftCorner2D.x, topLeftCorner2D.y + 0.5* height + textAreaMargin));
			
			// Picks the candidate nearest the tip by squared pixel distance, with the first
			// candidate winning ties. indexMin stays -1 only if every distance is NaN, and then
			// the top-left corner is used.
			double d2min = Double.MAX_VALUE;
			int indexMin = -1;

			int ctr = 0;
			Point2d pointAncrage;
	
			for( ctr=0; ctr<pointsAncragePossible.size(); ctr++)
			{
				pointAncrage = pointsAncragePossible.get(ctr);
				
				double d2 = ( pointAncrage.x - target2D.x)*( pointAncrage.x - target2D.x) + ( pointAncrage.y - target2D.y)*( pointAncrage.y - target2D.y);
				
				if(d2 < d2min)
				{
					indexMin = ctr;
					d2min = d2;
				}
			}

			pointAncrage = topLeftCorner2D;
			if(indexMin != -1)
				pointAncrage = pointsAncragePossible.get(indexMin);
			
    		double len = RvUtilGeom.distance(target2D, pointAncrage);
    		// The arrow head scales with the arrow's length; a 300-pixel arrow gets a head 10 high
    		// and 30 wide.
    		double arrowHeight =  len/30;
    		double arrowWidth = len/10;
    		
    		// The fill paint from getInstanceParamTextArea is null, so the box is filled with the
    		// item's basis color.
    		Paint fillPaint = m_paramTextArea.fillPaint();
    		if(fillPaint == null)
    			fillPaint = m_item.getBasisColor();
		
    		// flêche (dessinée avant la zone de texte)
    		RvUtilJava2D.drawArrowLine
    		(
    					draw, 
    					pointAncrage, 
    					target2D, 
    					arrowWidth, 
    					arrowHeight, 
    					false, // arrowCurrentWise
    					true, // optionalAntiAliasing
    					arrowFillPaint,
    					arrowHedgePaint,
    					m_paramArrow.fillStroke(),
    					m_paramArrow.hedgeStroke(),
    					m_paramArrow.fillComposite(),
    					m_paramArrow.hedgeComposite()
    			);
    		
        	RvUtilJava2D.drawRectangle(draw, 
        								topLeftCorner2D, 
        								textAreaWidth_corr + 2* textAreaMargin, (int)height + 2 * textAreaMargin, 
        									RvAppState.DrawingStyle.FILLED_AND_HEDGE , 
        									fillPaint,
        									m_paramTextArea.hedgePaint(),
        									m_paramTextArea.fillStroke(),
        									m_paramTextArea.hedgeStroke(),
        									fillComposite, 
        									hedgeComposite);
        	// Text starts inside the margin and wraps at the corrected width plus one margin.
        	Point2d anchor = new Point2d(topLeftCorner2D.x + textAreaMargin, topLeftCorner2D.y + textAreaMargin);
        	RvUtilJava2D.drawTextMultiline(draw, textToDisplay, anchor, textAreaWidth_corr + textAreaMargin, textAttributeMap);

        	// les noeuds de contrôles apparaissent si l'objet est sélectionné
        	if(m_item.isSelected())
        	{
        		// Handle circles of radius 8 are drawn at the top-left and bottom-right corners.
        		// When the target may be modified, e is reassigned to the target circle, so the
        		// draw call after that block paints the target; otherwise it paints the
        		// bottom-right circle again. The previous paint is restored afterwards.
        		Color col = basisCol;
        		int radius = 8;
    			
        		Paint previousPaint = draw.getPaint();
    			draw.setPaint(col); 
    			Ellipse2D e = new Ellipse2D.Double(topLeftCorner2D.x-radius, topLeftCorner2D.y-radius, 2*radius, 2*radius);
    			draw.draw(e);

    			e = new Ellipse2D.Double(topLeftCorner2D.x + textAreaWidth_corr + 2* textAreaMargin-radius, topLeftCorner2D.y + height + 2*textAreaMargin - radius, 2*radius, 2*radius);
    			draw.draw(e);

				if(m_item.allowCommentHandlerTargetModify())
				{
    			e = new Ellipse2D.Double(targetCenter2D.x-radius, targetCenter2D.y-radius, 2*radius, 2*radius);
				}

    			draw.draw(e);
        		
    			draw.setPaint(previousPaint);
        	}
        	
        	
        // présence d'un noeud sélectionné ?
		if(selectedVertexOverlayIndex(canvas) != -1)
		{
			// The handle being dragged on this canvas is highlighted with a radius-12 vertex,
			// matching the hit radius, at the position recomputed by vertexOverlay.
			Point2i P2i = vertexOverlay(selectedVertexOverlayIndex(canvas),canvas);
			Color colSelected = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", basisCol, null, canvas);
			
			RvUtilJava2D.drawCircleVertex(P2i.x,P2i.y,12,draw,basisCol,colSelected,true, true /*Click styling*/, RvDisplay3DManager.fillComposite);
		 }
        	
		}
		else
		{
		try
		{
			// The box is tested first and counts for unselected items too; the corner is truncated
			// to whole pixels as in drawing.
			Rectangle2D.Double rect = new Rectangle2D.Double((int)topLeftCorner2D.x,(int)topLeftCorner2D.y,textAreaWidth_corr+2*textAreaMargin,(int)height+2*textAreaMargin);
			if(rect.contains(pixelPosX,pixelPosY))
				return true;
			
			// cas selection, uniquement si l'item est sélectionné
			if(m_item.isSelected() == false)
				return false;

			// The hit radius of 12 is larger than the drawn radius of 8, which makes handles
			// easier to grab.
			int radius = 12;

			Ellipse2D e = new Ellipse2D.Double(topLeftCorner2D.x-radius, topLeftCorner2D.y-radius, 2*radius, 2*radius);
		
			if(e.contains(pixelPosX,pixelPosY))
				return true;


			e = new Ellipse2D.Double(topLeftCorner2D.x + textAreaWidth_corr + 2* textAreaMargin-radius, topLeftCorner2D.y + height + 2*textAreaMargin - radius, 2*radius, 2*radius);

			if(e.contains(pixelPosX,pixelPosY))
				return true;

			// The target circle is tested only when the target may be modified; otherwise, and on
			// a miss, the method returns false.
			if(m_item.allowCommentHandlerTargetModify())
			{
			e = new Ellipse2D.Double(targetCenter2D.x-radius, targetCenter2D.y-radius, 2*radius, 2*radius);
			if(e.contains(pixelPosX,pixelPosY))
				return true;
			}
			else
			return false;
			
		}
		catch(Exception e)
		{
			// Any exception during hit testing is logged and treated as no hit.
			Rvlog.logger.error("error in drawSelectOverlay");
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
		}
		
		return false;
	}

	public boolean updateStructureOverlayAndFireEventStructureModified(RvCanvas3D srcCanvas,int pixelPosX,int pixelPosY, boolean bSetGhostMode)
	{	
		// Requires a handle selected on this same canvas. Index 0 turns the dragged top-left pixel
		// into a new U/V anchor offset; index 1 turns the dragged bottom-right x into a new width;
		// index 2 moves the target along the clicked ray. Any change fires one STRUCTURE_MODIFIED
		// event and returns true.
		if(m_item == null)
			return false;
		
		if(m_selectedVertexOverlayIndex == -1)
			return false;

		if(m_selectedVertexOverlayCanvas != srcCanvas)
			return false;
		
		IRvProject project = m_item.getRelatedProject();

		RvBoundingBox BB = m_item.getBoundingBox();
		Point3d C = m_item.getBoundingBox().center();
		
		if(C == null)
			return false;

		Point3d pointAt = new Point3d(C);

		RvPov pov = srcCanvas != null ? srcCanvas.getPointOfView() : null;
		// Reads the current layout without creating an entry; the setters below create the
		// canvas's own entry on the first edit.
		RvTextDisplayParam displayMgr = getTextDisplayParameters(srcCanvas,false/*ne pas ajouter si absent*/);
	
		double[] textAnchorOffsetUV = displayMgr.getTextAnchorOffsetUV();
		int textAreaMargin = displayMgr.getTextAreaMargin();
		int textAreaWidth = displayMgr.getTextAreaWidth();
		Vector3d targetOffset = displayMgr.getTargetOffset();
		
		Vector3d targetOffsetCommon = IRvProject.data2Common(targetOffset, project);
		
		if(targetOffset != null)
			pointAt = RvUtilGeom.additionne(pointAt, targetOffset);

		Point3d pointAtInCommonSys = IRvProject.data2Common(pointAt, project);

		// Handle positions before the drag; the dragged one is then replaced by the mouse pixel.
		Point2i topLeft = vertexOverlay(0,srcCanvas);
		Point2i bottomRight = vertexOverlay(1,srcCanvas);
		Point2i target = vertexOverlay(2,srcCanvas);
		
		Vector3d direction = new Vector3d();
		Point3d eye = new Point3d();
		Vector3d up = new Vector3d();
		srcCanvas.getLookAtParameters(direction, eye, up, project);

		// The distance is measured to the offset target, so a dragged target keeps the same
		// distance from the eye.
		double distanceToObjectCenter = RvUtilGeom.distance(eye, pointAt);
	
		Point3d customTarget3d = null;
		
		if(m_selectedVertexOverlayIndex == 0)
		{
			topLeft.x = pixelPosX;
			topLeft.y = pixelPosY;
		}
		else if(m_selectedVertexOverlayIndex == 1)
		{
			bottomRight.x = pixelPosX;
			bottomRight.y = pixelPosY;
		}
		else if((m_selectedVertexOverlayIndex == 2) && m_item.allowCommentHandlerTargetModify())
		{
			target.x = pixelPosX;
			target.y = pixelPosY;
			
			// nouvelle cible : à la même distance de l'oeil, dans la direction du pixel cliqué
			Vector3d targetDir = srcCanvas.getClickedDirection(target.x, target.y, project);
			targetDir.normalize();
			customTarget3d = RvUtilGeom.additionne(eye, targetDir, distanceToObjectCenter);

			pointAt.x = customTarget3d.x;
			pointAt.y = customTarget3d.y;
			pointAt.z = customTarget3d.z;
		}

		Vector3d EyePos = RvUtilGeom.vecteur(eye, pointAt);
		Vector3d U = null;
		Vector3d V = null;
		
		// Uses the canvas's projection mode here, where drawing uses the Java 3D view's projection
		// policy; both choose the same U/V construction.
		switch(srcCanvas.projectionMode())
		{
			case ORTHOGRAPHIC:
			{
				U = RvUtilGeom.produitVectoriel(direction, up);
				U.normalize();
				V = RvUtilGeom.produitVectoriel(U,direction);
				V.normalize();
			}
			break;
			
			case PERSPECTIVE:
			default:
			{
				EyePos.normalize();
				Vector3d laVerticale = RvUtilGeom.axisY();
				up = laVerticale;
				U = RvUtilGeom.produitVectoriel(EyePos, up);
				U.normalize();
				V = RvUtilGeom.produitVectoriel(U, EyePos);
				V.normalize();
			}
			break;
		}
		
		// The top-left pixel is unprojected to a 3D point in the common system, then converted to
		// data coordinates.
		Point3d topLeft3dInCommonSystem = srcCanvas.get2DTo3DPoint(new Point2d(topLeft.x,topLeft.y));
		Point3d topLeft3d = IRvProject.common2Data(topLeft3dInCommonSystem, project);
		Point3d topLeft3dProj = null;
		
		// In both cases the helper gets a plane through pointAt, facing the view direction in
		// orthographic mode and the eye-to-point direction in perspective, and a line through the
		// unprojected pixel, along the view direction or the eye ray. The intersection lies in the
		// plane spanned by U and V.
		switch(srcCanvas.projectionMode())
		{
			case ORTHOGRAPHIC:
			{
				topLeft3dProj = RvUtilGeom.intersectionDroitePlan(pointAt, direction, topLeft3d, direction);
			}
			break;
			
			case PERSPECTIVE:
			default:
			{
				Vector3d directionDeLaDroite = RvUtilGeom.vecteurUnitaire(eye,topLeft3d);
				topLeft3dProj = RvUtilGeom.intersectionDroitePlan(pointAt, EyePos, topLeft3d, directionDeLaDroite);
			}
			break;
		}
			
		Vector3d pos_topLeft3dProj = RvUtilGeom.vecteur(pointAt, topLeft3dProj);

		// Because U and V are orthonormal, these components reverse the drawing formula offset =
		// u·U + v·V, so the box corner lands where the mouse was released.
		double compU = RvUtilGeom.produitScalaire(pos_topLeft3dProj, U);
		double compV = RvUtilGeom.produitScalaire(pos_topLeft3dProj, V);

		// Minimum stored width, in unscaled units.
		int textAreaWidthMin = 20; 

		boolean bSomethingWasDone = false;
		
		if(m_selectedVertexOverlayIndex == 0)
		{
			// A new array is built, so the array held by the param, which may be the shared
			// static default, is left untouched; setTextAnchorOffsetUV then stores a copy.
			textAnchorOffsetUV = new double[]{compU, compV};
    		setTextAnchorOffsetUV(textAnchorOffsetUV,srcCanvas,false);
    		
    		bSomethingWasDone = true; 
		}
		else if(m_selectedVertexOverlayIndex == 1)
		{
			  float inflation = 1;
				
				if( (srcCanvas.panel() != null) && (srcCanvas.panel().frameType() == FrameType.TOP_VIEW) )
				{
					RvPanelOrtho panelOrtho = (RvPanelOrtho)srcCanvas.panel();
					RvDisplayManagerTopView2D displayMgrTopView = panelOrtho.getDisplayManager();
					double	pixelSizeInMeters = panelOrtho.pixelSizeInMeters();
					double currentScale = panelOrtho.getCurrentScale();
					inflation = (float)(currentScale / pixelSizeInMeters);
					inflation = inflation * srcCanvas.getWidth() / 1000;							
				}
				// The stored width is the on-screen span divided by inflation, minus both margins.
				// For example, a span from 100 to 400 with inflation 1 and margin 1 gives 298; a
				// top view with inflation 4 gives 75 − 2 = 73.
				int deltaXpixOnScreen = bottomRight.x - topLeft.x;
				textAreaWidth = (Math.round(deltaXpixOnScreen/inflation)) - 2 * textAreaMargin; 
				
				if(textAreaWidth < textAreaWidthMin)
					textAreaWidth = textAreaWidthMin;
				
    		setTextAreaWidth(textAreaWidth,srcCanvas,false);
    		
    		bSomethingWasDone = true; 
		}
		else if( (m_selectedVertexOverlayIndex == 2) && m_item.allowCommentHandlerTargetModify() && (customTarget3d != null) )
		{
			// The offset is stored relative to the raw bounding-box center C, not to the
			// previously offset point.
			setTextTargetOffset(RvUtilGeom.vecteur(C, pointAt),srcCanvas,false);
    		bSomethingWasDone = true; 
		}
		
		if(bSomethingWasDone)
		{
			// The setters were called with events off, so this single event reports the edit.
			m_item.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
		}
		
		return bSomethingWasDone;
	}

	private RvOverlaySupportFields getSupportFields(RvCanvas3D canvas)
	{
		// Runs the same geometry and culling as drawSelectOverlay up to the eye-to-target
		// direction, without the occlusion test. It returns null when culled and otherwise packs
		// the data-system and common-system values into one object.
		RvOverlaySupportFields supportFields = new RvOverlaySupportFields();
		
		IRvProject project = m_item.getRelatedProject();

		Point3d pointAt = m_item.getBoundingBox().center();
		Vector3d direction = new Vector3d();
		Point3d eye = new Point3d();
		canvas.getLookAtParameters(direction, eye, null, project);

		RvTextDisplayParam displayMgr = getTextDisplayParameters(canvas,false/*ne pas ajouter si absent*/);
		
		double iconPointAtSize = displayMgr.getIconPointAtSize();

		supportFields.textAreaMargin = displayMgr.getTextAreaMargin();
		supportFields.textAreaWidth = displayMgr.getTextAreaWidth();
		
		double[] textAnchorOffsetUV = displayMgr.getTextAnchorOffsetUV();
		Vector3d targetOffset = displayMgr.getTargetOffset();
		
		if(targetOffset != null)
			pointAt = RvUtilGeom.additionne(pointAt, targetOffset);

		supportFields.pointAt = pointAt;
		supportFields.pointAtInCommonSystem = IRvProject.data2Common(supportFields.pointAt, project);

		Vector3d EyePos = RvUtilGeom.vecteur(eye, supportFields.pointAt);

		if( ( canvas.panel() != null) && ( canvas.panel().frameType() != FrameType.TOP_VIEW) )
		{
			if(EyePos.length() > maxDistanceAllowed)
				return null;	
		}
		
		double fovCos = Math.cos(0.5*canvas.fieldOfView());

		if(RvUtilGeom.produitScalaire(EyePos, direction) <= fovCos)
			return null;

		Vector3d U = null;
		Vector3d V = null;
		
		switch(canvas.getView().getProjectionPolicy())
		{
			case View.PARALLEL_PROJECTION:
			{
				Vector3d dir = new Vector3d();
				Point3d e = new Point3d();
				Vector3d up = new Vector3d();
				canvas.getLookAtParameters(dir, e, up, project);
				
				U = RvUtilGeom.produitVectoriel(direction, up);
				U.normalize();
				V = RvUtilGeom.produitVectoriel(U,direction);
				V.normalize();
			}
			break;
			
			case View.PERSPECTIVE_PROJECTION :
			default:
			{
				EyePos.normalize();
				Vector3d laVerticale = RvUtilGeom.axisY();
				Vector3d up = laVerticale;
				U = RvUtilGeom.produitVectoriel(EyePos, up);
				U.normalize();
				V = RvUtilGeom.produitVectoriel(U,EyePos);
				V.normalize();
			}
			break;
		}
		
		supportFields.arrowDir3d = new Vector3d();
		supportFields.arrowDir3d.x = textAnchorOffsetUV[0] * U.x + textAnchorOffsetUV[1] * V.x;
		supportFields.arrowDir3d.y = textAnchorOffsetUV[0] * U.y + textAnchorOffsetUV[1] * V.y;
		supportFields.arrowDir3d.z = textAnchorOffsetUV[0] * U.z + textAnchorOffsetUV[1] * V.z;
		
		supportFields.arrowDir3dInCommoSystem =  IRvProject.data2Common(supportFields.arrowDir3d, project);

		double length3d = RvUtilGeom.norme(supportFields.arrowDir3d);

		supportFields.arrowDir3d.normalize();

		supportFields.topLeftCorner3d = RvUtilGeom.additionne(pointAt,supportFields.arrowDir3d,length3d);
		supportFields.topLeftCorner3dInCommonSystem = IRvProject.data2Common(supportFields.topLeftCorner3d, project);
		Point2d topLeftCorner2D = canvas.get3DTo2DPoint(supportFields.topLeftCorner3dInCommonSystem);

		supportFields.topLeft = new Point2i((int)topLeftCorner2D.x,(int)topLeftCorner2D.y);
		
		// cible placée à iconPointAtSize du point visé, le long de arrowDir
		supportFields.target3d =  RvUtilGeom.additionne(supportFields.topLeftCorner3d, supportFields.arrowDir3d,-(length3d-iconPointAtSize));
		supportFields.target3dInCommonSystem = IRvProject.data2Common(supportFields.target3d, project);

		supportFields.eye3d = new Point3d(eye);
		supportFields.eye3dInCommonSystem = IRvProject.data2Common(supportFields.eye3d, project);

		supportFields.directionToTarget3d = RvUtilGeom.vecteur(supportFields.eye3d, supportFields.target3d);
		supportFields.distTarget = supportFields.directionToTarget3d.length();
		
		if(supportFields.distTarget < 1.e-6)
			return null;
		
		supportFields.directionToTarget3d.normalize();

		supportFields.directionToTarget3dInCommonSystem = IRvProject.data2Common(supportFields.directionToTarget3d, project);
		
		return supportFields;
	}
	
	
	public void instantiateSpecificFieldsWithThisDescription(String description)
	{
		// Parses "TAG:: value" lines such as those written by appendMyDescription. Entries are
		// added to the map when their KEY line is read and then filled in place, and an entry with
		// the same key is replaced while other entries are kept. Tags outside a DISPLAY_PARAM
		// block and unknown tags are ignored.
		String lines[] = description.split("\n");
		
		String line = null;

		boolean bInsideDisplayParamDescription = false;
		
		RvTextDisplayParam currDisplayParam = null;
		
		for(int i=0;i<lines.length;i++)
		{
			line = lines[i];

			// The value is kept only when the line splits into exactly two parts. It keeps the
			// space that follows "::", which each numeric tag trims before parsing.
			String[] tmpSplit = line.split("::");
			String tag = tmpSplit[0];
			String dataStr;
			
			if(tmpSplit.length == 2)
				dataStr = tmpSplit[1];
			else
				dataStr = "";
			
			switch(tag)
			{
				case "DISPLAY_PARAM":
				{
					bInsideDisplayParamDescription = true;
					
					currDisplayParam = new RvTextDisplayParam(null);
				}
				break;
					
				case "DISPLAY_PARAM_END":
				{
					bInsideDisplayParamDescription = false;
				}
				break;
				
				case "KEY":
				{
					if(bInsideDisplayParamDescription)
					{
						currDisplayParam.setKey(dataStr.trim());
						m_textDisplayManager.put(currDisplayParam.getKey(),currDisplayParam);
					}
				}
				break;
								
				case "TARGET OFFSET":
				{
					if(bInsideDisplayParamDescription)
					{
							// appendMyDescription writes the offset as -x, z, y; the value is
							// handed untrimmed to readCoordinatesRealToMotor.
							Point3d P = RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr);

							Vector3d targetOffset = new Vector3d(P);
							
							currDisplayParam.setTargetOffset(targetOffset);
					}
				}
				break;

				case "TEXT TARGET COORDINATES":
				{
					// Absolute target coordinates are converted to an offset from the current
					// bounding-box center; they are skipped when there is no item, box or center.
					if(bInsideDisplayParamDescription)
					{
						RvBoundingBox BB = m_item != null ? m_item.getBoundingBox() : null;
						Point3d C = BB != null ? BB.center() : null;
						
						if( C != null)
						{
							Point3d target = RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr);
							
							Vector3d targetOffset = RvUtilGeom.vecteur(C,target);
							currDisplayParam.setTargetOffset(targetOffset);
						}
					}
				}
				break;

				case "ICON POINT AT SIZE":
				{
					if(bInsideDisplayParamDescription)
						currDisplayParam.setIconPointAtSize(Double.parseDouble(dataStr.trim()));
				}
				break;
				
				case "ICON POINT AT SIZE TOP VIEW":
				{
					// Parsed as an int, matching the int field written by appendMyDescription.
					if(bInsideDisplayParamDescription)
						currDisplayParam.setIconPointAtSizeTopView(Integer.parseInt(dataStr.trim()));
				}
				break;

				case "TEXT ANCHOR OFFSET UV":
				{
					if(bInsideDisplayParamDescription)
					{
						// Expects two numbers separated by a single space, as in "0.2 0.2".
						String[] strSplit = dataStr.trim().split(" ");
						double[] textAnchorOffsetUV = new double[2];
						textAnchorOffsetUV[0] = Double.parseDouble(strSplit[0].trim());
						textAnchorOffsetUV[1] = Double.parseDouble(strSplit[1].trim());
						currDisplayParam.setTextAnchorOffsetUV(textAnchorOffsetUV);
					}
				}
				break;

				case "TEXT ANCHOR OFFSET TOP VIEW":
				{
					// dataStr = x + " " + y
					if(bInsideDisplayParamDescription)
					{
						String[] strSplit = dataStr.trim().split(" ");
						int[] textAnchorOffsetTopView = new int[2];
						textAnchorOffsetTopView[0] = Integer.parseInt(strSplit[0].trim());
						textAnchorOffsetTopView[1] = Integer.parseInt(strSplit[1].trim());
						currDisplayParam.setTextAnchorOffsetTopView(textAnchorOffsetTopView);
					}
				}
				break;

				case "TEXT AREA MARGIN":
				{
					// non relu
				}
				break;

				case "TEXT AREA MARGIN TOP VIEW":
				{
					if(bInsideDisplayParamDescription)
						currDisplayParam.setTextAreaMarginTopView(Integer.parseInt(dataStr.trim()));
				}
				break;
				
				case "TEXT AREA WIDTH":
				{
					if(bInsideDisplayParamDescription)
						currDisplayParam.setTextAreaWidth(Integer.parseInt(dataStr.trim()));
				}
				break;
				
				case "TEXT AREA WIDTH TOP VIEW":
				{
					if(bInsideDisplayParamDescription)
						currDisplayParam.setTextAreaWidthTopView(Integer.parseInt(dataStr.trim()));
				}
				break;

				default:
					break;
			}
		}
	}
	
	
	public String getMyDescription()
	{
		// Produces the multi-line text read back by instantiateSpecificFieldsWithThisDescription.
		List<String> lines = new ArrayList<String>();
		appendMyDescription(lines);
		return String.join("\n", lines);
	}

	public void appendMyDescription(List<String> lines)
	{
		lines.add("OVERLAY_COMMENT_HANDLER");
		
		// Entries are written in HashMap iteration order, which has no defined sequence.
		for(Map.Entry<String, RvTextDisplayParam> entry: m_textDisplayManager.entrySet())
		{
			RvTextDisplayParam displayMgr = entry.getValue();
			
			if(displayMgr != null)
				displayMgr.appendMyDescription(lines);
		}
		
		lines.add("OVERLAY_COMMENT_HANDLER_END");
	}
	
	public String getMyDescription_singleLine()
	{
		// Writes the entry count, then each entry's chunk, with no separator between them, because
		// each chunk begins with '#'. A lone default entry gives
		// "1#DEFAULT#0.1#0.2#0.2#1#200#0#10#10#10#5#100#0".
		List<String> lines = new ArrayList<String>();

		
		// nombre de paramètres d'abord
		lines.add(String.valueOf(m_textDisplayManager.size()));

		for(Map.Entry<String, RvTextDisplayParam> entry: m_textDisplayManager.entrySet())
		{
			RvTextDisplayParam displayMgr = entry.getValue();
			
			if(displayMgr != null)
				displayMgr.appendMyDescription_singleLine(lines);
		}
		
		return String.join("", lines);
	}
	
	public void instantiateSpecificFieldsWithThisDescription_singleLine(String description)
	{
		if(description == null)
			return;
		
		// Splits on '#', so keys must not contain '#' or every later field shifts. Field 0 is the
		// count, and ctr then walks through each entry's fields.
		String fields[] = description.split("#");

		if(fields == null)
			return;

		int ctr = 0;

		{
		 int nbParams = 0;

		 try
		 {
		 	  nbParams = Integer.parseInt(fields[ctr++]);
		 }
		 catch (NumberFormatException e)
		 {
			 Rvlog.logger.error("Couldn't instantiate with this description : " + description);
			 return;
		 }

		// The map is not cleared first. On a parse failure the error is logged and reading stops;
		// entries parsed before it stay in the map, while the failing one is not added.
		for(int i=0;i<nbParams;i++)
		{
		
			RvTextDisplayParam currDisplayParam = null;
			
			try
			{
				 currDisplayParam = new RvTextDisplayParam(null);
				 ctr = currDisplayParam.instantiateWithThisDescription_singleLine(fields,ctr);
			}
			catch (Exception e)
			{
				 Rvlog.logger.error("Couldn't instantiate display parameter nbr " + i);
				 return;
			}
			
			m_textDisplayManager.put(currDisplayParam.getKey(),currDisplayParam);
		}
		}
	}
	
	public static void writeBinaryEmptyRecord(DataOutputStream data_out)
	{
		// Writes a record that readBinary reads back as zero entries; write errors are logged at
		// debug level.
		try
		{
			// nbre de paramètre
			data_out.writeInt(0);
		}
		catch(Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}
	
	public void writeBinary(DataOutputStream data_out)
	{
		// The record is an int count, then per entry: a UTF key (with suffix when an offset
		// exists), the icon size, u and v as floats, margin and width as ints, a boolean, the
		// offset coordinates when present, and five top-view ints. Doubles are narrowed to float.
		try
		{
			// nbre de paramètre
			data_out.writeInt(m_textDisplayManager.size());

			for(Map.Entry<String, RvTextDisplayParam> entry: m_textDisplayManager.entrySet())
			{
				RvTextDisplayParam displayMgr = entry.getValue();
				
				String keyWithPossiblyTargetOffset = displayMgr.getKey();
				// The suffix and the boolean are always set together, which readBinary relies on
				// to decide whether coordinates follow.
				if(displayMgr.getTargetOffset() != null)
					keyWithPossiblyTargetOffset += KEY_WITH_TARGET_OFFSET;
				
				data_out.writeUTF(keyWithPossiblyTargetOffset);
				data_out.writeFloat((float)displayMgr.getIconPointAtSize());
				data_out.writeFloat((float)displayMgr.getTextAnchorOffsetUV()[0]);
				data_out.writeFloat((float)displayMgr.getTextAnchorOffsetUV()[1]);
				data_out.writeInt(displayMgr.getTextAreaMargin());
				data_out.writeInt(displayMgr.getTextAreaWidth());
				
				// optionnel via booléen
				data_out.writeBoolean(displayMgr.getTargetOffset() != null);
				
				if(displayMgr.getTargetOffset() != null)
				{
					Vector3d targetOffset = displayMgr.getTargetOffset();
				    
					RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(targetOffset.x,targetOffset.y,targetOffset.z,null,data_out);
				}

				data_out.writeInt(displayMgr.getIconPointAtSizeTopView());
				data_out.writeInt(displayMgr.getTextAnchorOffsetTopView()[0]);
				data_out.writeInt(displayMgr.getTextAnchorOffsetTopView()[1]);
				data_out.writeInt(displayMgr.getTextAreaMarginTopView());
				data_out.writeInt(displayMgr.getTextAreaWidthTopView());
			}


		}
		catch(Exception e)
		{
		  	Rvlog.logger.error("Error while writing RvOverlayCommentHandler " + Rvlog.toString(e));
		}
	}

	public void readBinary(DataInputStream dis,String versionId,boolean bSkip)
	{		
		if(dis == null)
			return;

		final String versionKey = (versionId != null ? versionId : "V1.0").trim().toLowerCase();		
		
		// The map is cleared even in skip mode, so skipping a record leaves the handler with no
		// layout entries, not even DEFAULT.
		m_textDisplayManager.clear();
		
		try 
		{
		  if(bSkip == false)
		  {
		    // nbre de paramètre
			int nbParams = dis.readInt();

			for(int i=0;i<nbParams;i++)
			{
				RvTextDisplayParam currDisplayParam = new RvTextDisplayParam(null);
				
				String keyWithPossiblyTargetOffset = dis.readUTF();
				
				String key = keyWithPossiblyTargetOffset;
				boolean bWithTargetOffset = false;
				
				if(keyWithPossiblyTargetOffset.endsWith(KEY_WITH_TARGET_OFFSET))
				{
					key = keyWithPossiblyTargetOffset.split(KEY_WITH_TARGET_OFFSET)[0];
					
					bWithTargetOffset = true;
				}
				
				currDisplayParam.setKey(key);
				
				// The entry is stored before its fields are read and filled through the same
				// reference, so an entry interrupted by a read error stays in the map with partial
				// values.
				m_textDisplayManager.put(currDisplayParam.getKey(), currDisplayParam);
				
				currDisplayParam.setIconPointAtSize(dis.readFloat());
				double[] textAnchorOffsetUV = new double[2];
				textAnchorOffsetUV[0] = dis.readFloat();
				textAnchorOffsetUV[1] = dis.readFloat();
				currDisplayParam.setTextAnchorOffsetUV(textAnchorOffsetUV);
				currDisplayParam.setTextAreaMargin(dis.readInt());
				currDisplayParam.setTextAreaWidth(dis.readInt());
				
				// Coordinates are read only when both the boolean and the key suffix say an offset
				// is present.
				if(dis.readBoolean())
				{
					if(bWithTargetOffset)
					{
						Point3f P = RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis,versionId);
						
						if(P != null)
							currDisplayParam.setTargetOffset(new Vector3d(P));						
					}
					
				}
			

				currDisplayParam.setIconPointAtSizeTopView(dis.readInt());
				int[] textAnchorOffsetTopView = new int[2];
				textAnchorOffsetTopView[0] = dis.readInt();
				textAnchorOffsetTopView[1] = dis.readInt();
				currDisplayParam.setTextAnchorOffsetTopView(textAnchorOffsetTopView);
				currDisplayParam.setTextAreaMarginTopView(dis.readInt());
				currDisplayParam.setTextAreaWidthTopView(dis.readInt());
			}
		  }
		  else
		  {
			// nbre de paramètre
			int nbParams = dis.readInt();

			// Skip mode must consume exactly the same field sizes as the full read to leave the
			// stream positioned after the record.
			for(int i=0;i<nbParams;i++)
			{
				dis.readUTF();
				dis.readFloat();
				dis.readFloat();
				dis.readFloat();
				dis.readInt();
				dis.readInt();
				
				if(dis.readBoolean())
				{
					RvIoBinaryRV3D.skipCoordinatesBinary(dis,versionId);
				}
				
				dis.readInt();
				dis.readInt();
				dis.readInt();
				dis.readInt();
				dis.readInt();
			}
		   }
		}
		catch(Exception e)
		{
			// Read errors, such as a truncated stream, are logged at debug level, and the entries
			// read so far are kept.
			Rvlog.logger.debug(Rvlog.toString(e));			
		}
	}
	

	public Point2i vertexOverlay(int i, RvCanvas3D canvas)
	{
		if(m_item == null)
			return null;

		if(canvas == null)
			return null;

		Vector3d direction = new Vector3d();
		Point3d eye = new Point3d();
		Vector3d up = new Vector3d();
		// Look-at parameters are requested with a null project and passed to the private overload,
		// which treats them as common-system values.
		canvas.getLookAtParameters(direction, eye, up, null);

		RvPov pov = canvas.getPointOfView();
		return vertexOverlay(i, pov, canvas, eye, direction);
	}
	public int nbVerticesOverlay()
	{
		// Handles are the two box corners, plus the target when the item allows it to be moved.
		if(m_item == null)
			return 0;
		
		if(m_item.allowCommentHandlerTargetModify() == false)
			return 2; 
		else
			return 3;
	}
	
	public int nbVerticesOverlayTopView2D()
	{
		return 2;
	}
	
	public void setSelectedVertexOverlayIndex_DUM(int i,Canvas3D canvas)
	{
		if(m_item == null)
			return;
		
		// Setting -1 also forgets the canvas, so no canvas reports a selection.
		m_selectedVertexOverlayIndex = i;
		
		if(m_selectedVertexOverlayIndex == -1)
			m_selectedVertexOverlayCanvas = null;
		else
			m_selectedVertexOverlayCanvas = canvas;
	}
	
	public int selectedVertexOverlayIndex(Canvas3D canvas)
	{
		if(m_selectedVertexOverlayCanvas != canvas)
			return -1;
		else
		return m_selectedVertexOverlayIndex;
	}
	
	/**
	 * Returns the nearest handle within distanceThresholdPix, or -1. The value from pointIsHovered
	 * is compared with the squared threshold, so a threshold of 10 accepts values below 100.
	 * Handles that have no position (no text) are skipped.
	 */
	public int getHoveredOverlayVertexIndex(int mouseX, int mouseY, RvPov pov, RvCanvas3D canvas, Point3d eye, Vector3d direction, double distanceThresholdPix)
	{
		Point2i Ppix = new Point2i(mouseX,mouseY);

		double dmin2pix = Double.POSITIVE_INFINITY;
		int imin = -1;
		
		for( int i=0; i<nbVerticesOverlay(); i++)
		{
			Point2i vert = vertexOverlay(i,pov ,canvas, eye,direction);

			if(vert == null)
			{
				continue;
			}
			
			double d2pix = RvCanvas3DHelper.pointIsHovered(Ppix, vert, distanceThresholdPix);
			if(d2pix < dmin2pix)
			{
				dmin2pix = d2pix;
				imin = i;
			}
		}

		if( (imin != -1) && (dmin2pix < distanceThresholdPix*distanceThresholdPix) )
			return imin;
		else
			return -1;
	}

	// sous classes
	
	private static class RvTextDisplayParam
	{
		/**
		 * These arrays are shared by every param built with the defaults. Anything that writes
		 * into the returned array in place also changes the
		 * default for all params that still hold it.
		 */
		private static final double[] defaultTextAnchorOffsetUV =  new double[]{0.2,0.2};
		/**
		 * Top-view anchor offset in pixels; shared in the same way as the UV default.
		 */
		private static final int[] defaultTextAnchorOffsetTopView =  new int[]{10,10};
		/**
		 * Default 3D distance from the aimed point to the arrow tip.
		 */
		private static final double defaultSize = 0.1;
		private static final int defaultSizeTopView = 10; 
		private static final int textAreaWidthDefault = 200;
		private static final int textAreaWidthDefaultTopView = 100;
		private static final int textAreaMarginDefault = 1;
		private static final int textAreaMarginDefaultTopView = 5;
		
		// 3d
		private double iconPointAtSize;
		/**
		 * Setters store the array reference without copying it; only setTextAnchorOffsetUV in the
		 * outer class copies it.
		 */
		private double[] textAnchorOffsetUV;
		private int textAreaMargin; // may be 0
		private int textAreaWidth;
		/**
		 * Set only to null here; the single-line format writes a 0 placeholder in its place.
		 */
		private Point3d center;
		
		// top view
		private int iconPointAtSizeTopView;
		private int[] textAnchorOffsetTopView;
		private int textAreaMarginTopView; 
		private int textAreaWidthTopView;
				
		// cle PoV ou KEY_DEFAULT
		private String key;

		/**
		 * Null means the callout aims at the bounding-box center itself.
		 */
		private Vector3d targetOffset;

		private double getIconPointAtSize()
		{
			return iconPointAtSize;
		}
		private double[] getTextAnchorOffsetUV()
		{
			return textAnchorOffsetUV;
		}
		private int getTextAreaMargin()
		{
			return textAreaMargin;
		}
		private int getTextAreaWidth()
		{
			return textAreaWidth;
		}
		private Point3d getCenter()
		{
			return center;
		}
		private int getIconPointAtSizeTopView()
		{
			return iconPointAtSizeTopView;
		}
		private int[] getTextAnchorOffsetTopView()
		{
			return textAnchorOffsetTopView;
		}
		private int getTextAreaMarginTopView()
		{
			return textAreaMarginTopView;
		}
		private int getTextAreaWidthTopView()
		{
			return textAreaWidthTopView;
		}
		private String getKey()
		{
			return key;
		}
		private Vector3d getTargetOffset()
		{
			return targetOffset;
		}
		
		public void setIconPointAtSize(double val)
		{
			iconPointAtSize = val;
		}
		public void setTextAnchorOffsetUV(double[] val)
		{
			textAnchorOffsetUV = val;
		}
		public void setTextAreaMargin(int val)
		{
			textAreaMargin = val;
		}
		public void setTextAreaWidth(int val)
		{
			textAreaWidth = val;
		}
		public void setCenter(Point3d val)
		{
			center = val;
		}
		public void setIconPointAtSizeTopView(int val)
		{
			iconPointAtSizeTopView = val;
		}
		public void setTextAnchorOffsetTopView(int[] val)
		{
			textAnchorOffsetTopView = val;
		}
		public void setTextAreaMarginTopView(int val)
		{
			textAreaMarginTopView = val;
		}
		public void setTextAreaWidthTopView(int val)
		{
			textAreaWidthTopView = val;
		}
		public void setKey(String val)
		{
			key = val;
		}
		public void setTargetOffset(Vector3d val)
		{
			targetOffset = val;
		}
		
		/**
		 * The key may be null; readers create entries this way and set the key afterwards.
		 */
		public RvTextDisplayParam(String key)
		{
			setIconPointAtSize(defaultSize);
			setIconPointAtSizeTopView(defaultSizeTopView);
			setTextAnchorOffsetUV(defaultTextAnchorOffsetUV);
			setTextAnchorOffsetTopView(defaultTextAnchorOffsetTopView);
			setTextAreaMargin(textAreaMarginDefault);
			setTextAreaMarginTopView(textAreaMarginDefaultTopView);
			setTextAreaWidth(textAreaWidthDefault);
			setTextAreaWidthTopView(textAreaWidthDefaultTopView);
			setCenter(null);
			setTargetOffset(null);
			setKey(key);
		}
	
		public void appendMyDescription(List<String> lines)
		{
			lines.add("DISPLAY_PARAM");
			// The order of these lines does not matter to the text reader, which matches them by
			// tag.
			lines.add("KEY" + ":: " + (key != null ? key : ""));
			lines.add("ICON POINT AT SIZE" + ":: " + iconPointAtSize);
			lines.add("TEXT ANCHOR OFFSET UV" + ":: " + textAnchorOffsetUV[0] + " " + textAnchorOffsetUV[1]);
			lines.add("TEXT AREA MARGIN" + ":: " + String.valueOf(textAreaMargin));
			lines.add("TEXT AREA WIDTH" + ":: " + String.valueOf(textAreaWidth));
			
			if(targetOffset != null)
				lines.add("TARGET OFFSET" + ":: " + String.valueOf(-targetOffset.x) + " " + String.valueOf(targetOffset.z) + " " + String.valueOf(targetOffset.y));

			lines.add("ICON POINT AT SIZE TOP VIEW" + ":: " + String.valueOf(iconPointAtSizeTopView));
			lines.add("TEXT ANCHOR OFFSET TOP VIEW" + ":: " + String.valueOf(textAnchorOffsetTopView[0]) + " " + String.valueOf(textAnchorOffsetTopView[1]));
			lines.add("TEXT AREA MARGIN TOP VIEW" + ":: " + String.valueOf(textAreaMarginTopView));
			lines.add("TEXT AREA WIDTH TOP VIEW" + ":: " + String.valueOf(textAreaWidthTopView));
			
			lines.add("DISPLAY_PARAM_END");
		}
		
		public void appendMyDescription_singleLine(List<String> lines)
		{
			// Every field is prefixed with '#', matching the split done by the single-line
			// readers.
			String decription = "#" + (key != null ? key : "");
			decription += "#" + String.valueOf(iconPointAtSize);
			decription += "#" + String.valueOf(textAnchorOffsetUV[0]);
			decription += "#" + String.valueOf(textAnchorOffsetUV[1]);
			decription += "#" + String.valueOf(textAreaMargin);
			decription += "#" + String.valueOf(textAreaWidth);
			
			decription += "#" + String.valueOf(0); // ancien center
			
			decription += "#" + String.valueOf(iconPointAtSizeTopView);
			decription += "#" + String.valueOf(textAnchorOffsetTopView[0]);
			decription += "#" + String.valueOf(textAnchorOffsetTopView[1]);
			decription += "#" + String.valueOf(textAreaMarginTopView);
			decription += "#" + String.valueOf(textAreaWidthTopView);
			
			decription += "#" + String.valueOf(targetOffset != null ? 1 : 0);
			if(targetOffset != null)
			{
				decription += "#" + String.valueOf(-targetOffset.x);
				decription += "#" + String.valueOf(targetOffset.z);
				decription += "#" + String.valueOf(targetOffset.y);
			}
			
			lines.add(decription);
		}

		
		public int instantiateWithThisDescription_singleLine(String[] fields, int startIndex)
		{
			// Consumes fields from startIndex and returns the index after the last one used. Parse
			// errors and a too-short array propagate to the caller.
			int ctr = startIndex;
			
			setKey(fields[ctr++]);
			setIconPointAtSize(Double.parseDouble(fields[ctr++]));
			double[] textAnchorOffsetUV = new double[2];
			textAnchorOffsetUV[0] = Double.parseDouble(fields[ctr++]);
			textAnchorOffsetUV[1] = Double.parseDouble(fields[ctr++]);
			setTextAnchorOffsetUV(textAnchorOffsetUV);
			setTextAreaMargin(Integer.parseInt(fields[ctr++]));
			setTextAreaWidth(Integer.parseInt(fields[ctr++]));

			Integer.parseInt(fields[ctr++]); // ancien center, ignoré
			
			setIconPointAtSizeTopView(Integer.parseInt(fields[ctr++]));
			int[] textAnchorOffsetTopView = new int[2];
			textAnchorOffsetTopView[0] = Integer.parseInt(fields[ctr++]);
			textAnchorOffsetTopView[1] = Integer.parseInt(fields[ctr++]);
			setTextAnchorOffsetTopView(textAnchorOffsetTopView);
			setTextAreaMarginTopView(Integer.parseInt(fields[ctr++]));
			setTextAreaWidthTopView(Integer.parseInt(fields[ctr++]));

			// The flag must be exactly "1"; any other number means no offset.
			boolean bTargetOffset = Integer.parseInt(fields[ctr++]) == 1;

			if(bTargetOffset)
			{
				Vector3d targetOffset = new Vector3d();
				// Reverses the writer's -x, z, y order. For an offset of (1, 2, 3), the writer
				// emits "#-1.0#3.0#2.0", which reads back as x = 1, z = 3, y = 2.
				targetOffset.x = -Double.parseDouble(fields[ctr++]);
				targetOffset.z = Double.parseDouble(fields[ctr++]);
				targetOffset.y = Double.parseDouble(fields[ctr++]);
				setTargetOffset(targetOffset);
			}

			return ctr;
		}

	}

	protected static class RvOverlaySupportFields
	{
		/**
		 * Filled by getSupportFields; each quantity appears as a data-system value and, where
		 * needed, its common-system counterpart.
		 */
		public Point3d pointAt;
		public Point3d pointAtInCommonSystem;
		public Vector3d directionToTarget3d;
		public Vector3d directionToTarget3dInCommonSystem;
		public double distTarget;
		public Point3d target3d;
		public Point3d target3dInCommonSystem;
		public Point3d eye3d;
		public Point3d eye3dInCommonSystem;
		public Point3d topLeftCorner3d;
		public Point3d topLeftCorner3dInCommonSystem;
		public Point2i topLeft;
		public Vector3d arrowDir3d;
		public Vector3d arrowDir3dInCommoSystem;
		public int textAreaMargin;
		public int textAreaWidth;

		public RvOverlaySupportFields()
		{
		}
	}
}
