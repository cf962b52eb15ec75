/*
 * Holds the geo-referencing of one site map image: two anchor pairs, each linking a pixel position
 * to a motor-space point. From these it solves a 2D similarity transform (rotation, uniform scale,
 * translation) and caches it with its inverse for motorToPixel, pixelToMotor and getCoordinates.
 * readXML_dum fills names, image path, publication state, anchors and altitude bounds from a Map
 * element, and appendXML writes them back. After m_anchors changes,
 * computeMotorPixelTransforms(true) must run or the cached matrices go stale. A second anchor set,
 * m_anchorsCurrent, stages edits until applyCurrentCalibrationDatas merges it in.
 */
package util.georef;

import static util.gen.RvUtil.defaultIfNull;
import static util.gen.RvUtil.isNullOrEmpty;
import static util.gen.RvUtil.valueOf;

import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvTransformations;

import io.xml.RvXmlHelper;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pov.RvLocator.PublicationStatus;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors;
import tuples.Vectors.Vector2f;

import util.RvUtilFile;
import util.gen.DoubleRange;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.RvMatrixTransformation;
import util.images.RvUtilImage;
import util.logging.Rvlog;

public class RvMapGeoRef
{
	private static final String NODE_PLAN_IMAGE_FILE_GEO_REF = "planImageFileGeoRef";
	private static final String NODE_PLAN_IMAGE_PIXEL_OFFSET = "planImagePixelOffset";
	private static final String NODE_PIXEL_COORD_TWO = "pixelCoordTwo";
	private static final String NODE_REAL_COORD_TWO = "realCoordTwo";
	private static final String NODE_PIXEL_COORD_ONE = "pixelCoordOne";
	private static final String NODE_REAL_COORD_ONE = "realCoordOne";
	private static final String NODE_MAP_ALTITUDE_MAX_LEGACY = "altitudeMax";
	private static final String NODE_MAP_ALTITUDE_MIN_LEGACY = "altitudeMin";
	private static final String NODE_MAP_ALTITUDE_MAX = "mapAltitudeMax";
	private static final String NODE_MAP_ALTITUDE_MIN = "mapAltitudeMin";
	private static final String NODE_MAP_ALTITUDE_REF = "mapAltitudeRef";
	private static final String NODE_MAP_TYPE = "mapType";
	private static final String NODE_MAP_NAME = "mapName";
	private static final String NODE_MAP_INDEX = "mapIndex";
	public static final String NODE_PLAN_IMAGE_FILE = "planImageFile";
	public static final String NODE_STATE = "state";
	public static final String NODE_MAP = "Map";
	public static final String SITE_NODE_DISPLAY_TYPE_IMAGE = "IMAGE";
	public static final String SITE_NODE_DISPLAY_TYPE_PLAN = "PLAN";

	public static final int DEF_IMAGE_PIXEL_SPAN = 512;													//default plan image size (512x512 pixels)
	public static final float DEF_IMAGE_METER_SPAN = (DEF_IMAGE_PIXEL_SPAN / 10.0f);	//51.2 meters (512/10)
	/**
	 * Altitude bounds used until readXML_dum finds both a finite min and max; the constructor also
	 * takes the reference altitude from the min, 0.0.
	 */
	private static final double defaultAltitudeMin = 0.0;
	private static final double defaultAltitudeMax = 5.0;

	private boolean m_enabled = true;
	/**
	 * Set by readXML_dum to whether all four anchor coordinates parsed; it starts true, so a map
	 * built in code counts as valid.
	 */
	private boolean m_bGeoRefInfoIsComplete = true;
	private String m_mapName = null;
	private String m_mapType = null;
	/**
	 * Filled only when the planImageFile element is typed 3DS-file and carries a doc-id;
	 * overwriteFrom does not copy it and equals does not compare it.
	 */
	private String m_docId = "";
	@Nullable
	private Matrices.Mat3d m_mtxMotorToPixel = null;
	@Nullable
	private Matrices.Mat3d m_mtxPixelToMotor = null;
	@Nullable
	private Path m_pathMapImage = null; 	// plan image - Absolute if site not yet saved.
	@Nullable
	private String m_mapFileNameGeoRef = null;	// blank file name in case of geoRef match (= site saved with derived geoRef) or filename = copy of m_mapFileName of original map
	@Deprecated
	@Nullable
	private Vector2f m_northDirection = null;		// angle du nord (y=0 signifie angle = 0 deg)
	@Deprecated
	private double m_mapPixelsPerMeter = 1.0d;
	@Deprecated
	private Point2f m_mapPixelOffset = new Point2f(0.0f, 0.0f); // offset en pixels par rapport au point d'origine (dans l'image)
	@NotNull
	private RvWorldPixelAnchors m_anchors = new RvWorldPixelAnchors();
	@NotNull
	private RvWorldPixelAnchors m_anchorsCurrent = new RvWorldPixelAnchors();
	private double m_altitudeRef; // reference altitude (motor Y) of the map plane
	private DoubleRange m_altitudeRange; // considérer les mesures absolues
	/**
	 * True only when the last readXML_dum found both altitude bounds finite; equals does not
	 * compare it.
	 */
	private boolean m_hasDefinedAltitudeRange = false;
	private int m_mapIndex = 0;
	@NotNull
	private PublicationStatus m_eState; //every map is unconverted by default

	public void setState(PublicationStatus eState) { m_eState = eState; }
	public PublicationStatus getState() { return m_eState; }
	
	public void setEnabled(boolean val) {m_enabled = val;}
	public boolean isEnabled() {return m_enabled;}
	public void setMapFileNameGeoRef(String val) { m_mapFileNameGeoRef = val; }

	public boolean isValid()
	{
		return  (m_bGeoRefInfoIsComplete);
	}
	
	/**
	 * True when the geo-ref parse failed or the map is still UNCONVERTED, so only a valid LOC_RAW
	 * or PUBLISHED map counts as complete.
	 */
	public boolean isIncomplete()
	{
		return !(isValid() && this.getState() != PublicationStatus.UNCONVERTED);	
	}

	public boolean isRaw()
	{
		if (this.getState() == PublicationStatus.LOC_RAW)
		{
			return true;
		}
		return false;		
	}

	public boolean isPublished()
	{
		if (this.getState() == PublicationStatus.PUBLISHED)
		{
			return true;
		}
		return false;		
	}
	
	public double mapPixelsPerMeter()
	{
		return computePixelsPerMeter(m_mtxMotorToPixel);
	}
	
	/**
	 * Both default dimensions are the fixed 51.2 m span, whatever size the actual image has.
	 */
	public double getDefWidthInMeters()
	{
		return DEF_IMAGE_METER_SPAN;
	}
	
	public double getDefHeightInMeters()
	{
		return DEF_IMAGE_METER_SPAN;
	}
	
	/**
	 * These read m_anchors, the set that drives the matrices; the getCurrent* methods below read
	 * the staging set.
	 */
	public Point3f getAnchorMotorCoords1() {return m_anchors.m_ptMotor1;}
	public Point2f getAnchorPixelCoords1() {return m_anchors.m_ptPixel1;}
	public Point3f getAnchorMotorCoords2() {return m_anchors.m_ptMotor2;}
	public Point2f getAnchorPixelCoords2() {return m_anchors.m_ptPixel2;}
	
	public Point3f getCurrentCoord() {return m_anchorsCurrent.m_ptMotor1;}
	public Point3f getCurrentMotorCoord2() {return m_anchorsCurrent.m_ptMotor2;}
	public Point2f getCurrentPixCoord() {return m_anchorsCurrent.m_ptPixel1;}
	public Point2f getCurrentPixCoord2() {return m_anchorsCurrent.m_ptPixel2;}
	
	public void setCurrentMotorCoord(Point3f p) {m_anchorsCurrent.setMotor1(p);}
	public void setCurrentMotorCoord2(Point3f p) {m_anchorsCurrent.setMotor2(p);}
	public void setCurrentPixCoord(Point2f p) {m_anchorsCurrent.setPixel1(p);}
	public void setCurrentPixCoord2(Point2f p) {m_anchorsCurrent.setPixel2(p);}

	public boolean hasValidFile() {return (m_pathMapImage != null);} 


	/**
	 * When no name is set, one is derived from the image file's base name and stored, so this
	 * getter can change m_mapName and with it equals and hashCode; an empty string comes back if
	 * both are missing.
	 */
	public String mapName() { if (isNullOrEmpty(m_mapName)) m_mapName = RvUtilFile.getBaseName(defaultIfNull(m_pathMapImage, "").toString()); return defaultIfNull(m_mapName, "");}
	public String mapType() { return m_mapType;}
	public String mapFileNameGeoRef() { return m_mapFileNameGeoRef;} // only if geoRef info cannot be found in original file (can be null - even unsaved)

	
	public void setPathMapImage(Path  pathMapImage) { setPathMapImage(pathMapImage, null); }
	public void setPathMapImage(Path  pathMapImage, @Nullable RvSiteStructureNode node) { setPathMapImage(pathMapImage, node, false);}
	public void setPathMapImage(Path pathMapImage, @Nullable RvSiteStructureNode node, boolean resetAnchors)
	{
		m_pathMapImage = pathMapImage;
		if (resetAnchors) setDefaultAnchors(node);
	}
	
	public Path getPathMapImage() { return m_pathMapImage; }
	/**
	 * UNCONVERTED maps return the stored path as is, while LOC_RAW and PUBLISHED maps have it
	 * converted by the node, so in those two states a null node yields null.
	 */
	public @Nullable Path getPathMapImage(@Nullable RvSiteStructureNode node)
	{
		switch (m_eState)
		{
			case UNCONVERTED: return getPathMapImage();
			case LOC_RAW:
			case PUBLISHED: return (node == null) ? null : node.convertFileNodeRelativeToAbs(getPathMapImage(), m_eState);
			default: break;
		}
			return null;
	}

	/**
	 * Both return null when no image path is set; the Z variant inserts _Z before the file
	 * extension of the same name.
	 */
	public @Nullable String mapFileName()  { return (hasValidFile()) ? m_pathMapImage.getFileName().toString() : null; }
	public @Nullable String mapFileNameZ() { return (hasValidFile()) ? RvUtilFile.appendBeforeExtension(m_pathMapImage.getFileName().toString(), "_Z") : null; }

	public RvMapGeoRef()
	{
		m_eState = PublicationStatus.UNCONVERTED; //every map is unconverted by default		
		m_mapName = "";
		m_mapType = SITE_NODE_DISPLAY_TYPE_PLAN;

		m_northDirection = new Vector2f(1,0);	// X+ en theorie donc  "  (y=0 signifie angle = 0 deg)"
		
		m_mapIndex = 0;
		
		m_hasDefinedAltitudeRange = false;
		m_altitudeRange = new DoubleRange(defaultAltitudeMin, defaultAltitudeMax);
		m_altitudeRef = m_altitudeRange.min(); //volontairement pas plus!
	
		// Order matters: m_altitudeRef is set first because the default anchors take their motor Y
		// from it.
		setDefaultAnchors();
	}
	
	private boolean setDefaultAnchors()
	{
		return setAnchorsAtCorners(DEF_IMAGE_PIXEL_SPAN, DEF_IMAGE_PIXEL_SPAN);
	}

	/**
	 * Sizes the default anchors to the actual image. Returns false and leaves the anchors
	 * untouched when there is no node or resolved path, and falls back to the 512 by 512 default
	 * when the image size cannot be read.
	 */
	public boolean setDefaultAnchors(@Nullable RvSiteStructureNode node)
	{
		if(node == null) return false;
		Path path = getPathMapImage(node);
		if (isNullOrEmpty(path)) return false;
		Dimension dims = RvUtilImage.getImageSize(path.toFile());
		if (dims == null) return setDefaultAnchors();
		return setAnchorsAtCorners(dims.width, dims.height);
	}

	/**
	 * Puts pixel (0,0) at the motor origin and the far pixel corner at negative motor x and z,
	 * scaled at 10 pixels per meter, with both at height m_altitudeRef. For a 512 by 512 image the
	 * second anchor is pixel (511,511) at motor (-51.2, alt, -51.2). Solving gives b = 0 and a =
	 * 511 / -51.2 ≈ -9.98, so pixel x = -9.98·motor x and pixel y = -9.98·motor z. Non-positive
	 * sizes are logged and rejected.
	 */
	private boolean setAnchorsAtCorners(int iW, int iH)
	{
		if(iW <=0 || iH <=0)
		{
			Rvlog.logger.error(String.format("Invalid setDefaultAnchors (%d,%d)", iW, iH));
			return false;
		}
		float mapPixelsPerMeter = 10.0f;
		float fW = iW / mapPixelsPerMeter;
		float fH = iH / mapPixelsPerMeter;

		m_anchors.m_ptPixel1 = new Point2f(0.0f, 0.0f);
		m_anchors.m_ptMotor1 = new Point3f(0.0f, (float)m_altitudeRef, 0.0f);
		m_anchors.m_ptPixel2 = new Point2f(iW - 1.0f, iH - 1.0f);
		m_anchors.m_ptMotor2 = new Point3f(-fW, (float)m_altitudeRef, -fH); // Shaded map has Y+ === Z- -> up side down !
		computeMotorPixelTransforms(true);
		return true;
	}

	/**
	 * Unlike copyFrom, the default constructor body does not run here, so every field comes from
	 * overwriteFrom or from its declaration initializer.
	 */
	public RvMapGeoRef(RvMapGeoRef source) { overwriteFrom(source); } // copy constructor

	public static RvMapGeoRef copyFrom(RvMapGeoRef source)
	{
		RvMapGeoRef dest = new RvMapGeoRef();
		dest.overwriteFrom(source);
		return dest;
	}
    
	/**
	 * Objects are copied so that later edits to either instance do not affect the other. The
	 * document id is not copied, and the matrices are recomputed from the copied anchors.
	 */
	public void overwriteFrom(RvMapGeoRef source)
	{
		// The String and Path fields are assigned by reference; both types are immutable in Java.
		m_mapName = source.m_mapName;
		m_mapType = source.m_mapType;
		m_pathMapImage = source.m_pathMapImage;
		m_mapFileNameGeoRef = source.m_mapFileNameGeoRef;
		m_northDirection = new Vector2f(source.m_northDirection);
		m_mapPixelOffset = new Point2f(source.m_mapPixelOffset);
		m_anchors = new RvWorldPixelAnchors(source.m_anchors);
		m_anchorsCurrent = new RvWorldPixelAnchors(source.m_anchorsCurrent);
		m_altitudeRange = new DoubleRange(source.m_altitudeRange);
		m_enabled = source.m_enabled;
		m_bGeoRefInfoIsComplete = source.m_bGeoRefInfoIsComplete;
		m_mapPixelsPerMeter = source.m_mapPixelsPerMeter;
		m_altitudeRef = source.m_altitudeRef;
		m_mapIndex = source.m_mapIndex;
		m_hasDefinedAltitudeRange = source.m_hasDefinedAltitudeRange;
		m_eState = source.m_eState;
		computeMotorPixelTransforms(true);
	}

	public boolean hasDefinedAltitudeRange() { return m_hasDefinedAltitudeRange; }
	public DoubleRange getAltitudeRange(){ return m_altitudeRange; }
	public int getMapIndex() { return m_mapIndex; }

	/**
	 * Normalises a coordinate string into tokens: it trims, turns decimal commas into dots and
	 * collapses repeated spaces before splitting.
	 */
	private String[] getFormatStringCoordinate(String text)
	{
		String[] tmpSplit;
		text = text.trim();
		text = text.replaceAll(",","."); // because french number like 3,5 => 3.5
		// Collapsing runs of spaces keeps split(" ") from producing empty tokens, so "3,5  4,2"
		// becomes ["3.5", "4.2"].
		while(text.contains("  "))
		{
			text = text.replaceAll("  "," ");
		}
		// Any tab makes tab the only separator; spaces left around tokens are trimmed later by the
		// parsers.
		if (text.contains("\t"))
			tmpSplit = text.split("\t");
		else
			tmpSplit = text.split(" ");

		return tmpSplit;	
	}

	/**
	 * Reads one Map element in five stages. Elements missing from the XML can leave earlier values
	 * in place; for example, a missing or non-finite altitude bound keeps the previous
	 * m_altitudeRange.
	 */
	public void readXML_dum(Element xml_node)
	{
		// 1) Expected tag
		m_mapName = RvXmlHelper.getTextValue(xml_node, NODE_MAP_NAME);
		m_mapType = RvXmlHelper.getTextValue(xml_node, NODE_MAP_TYPE);
		m_mapIndex = RvXmlHelper.getIntValue(xml_node, NODE_MAP_INDEX);
		String textValue = RvXmlHelper.getTextValue(xml_node,NODE_PLAN_IMAGE_FILE);
		String sState = RvXmlHelper.getTextValue(xml_node,NODE_STATE);
		// PUBLISHED is passed as the fallback for a missing or unrecognised state, which matches
		// appendXML writing no state element for PUBLISHED.
		m_eState = valueOf(PublicationStatus.class, sState, PublicationStatus.PUBLISHED);
		if (!isNullOrEmpty(textValue))
		{
			setPathMapImage(Paths.get(textValue));
		}

		// Only the first planImageFile element is checked for the 3DS-file type and doc-id
		// attributes.
		Element eltmp = (Element)xml_node.getElementsByTagName(NODE_PLAN_IMAGE_FILE).item(0);
		if ( eltmp != null && eltmp.hasAttribute("type") && eltmp.getAttribute("type").equals("3DS-file") && eltmp.hasAttribute("doc-id"))
		{
			setDocId(eltmp.getAttribute("doc-id"));
		}
		
		// 2) Georef
		m_bGeoRefInfoIsComplete = false;
		// When this returns false, parseGeoRefInfos may already have replaced some anchor points,
		// and the matrices are not rebuilt here, so they still reflect the earlier anchors.
		m_bGeoRefInfoIsComplete = parseGeoRefInfos(xml_node);
		if (m_bGeoRefInfoIsComplete)
		{
			computeCalibrationDetails();
		}
		
		// 3) Altitude
		double altiMin = RvXmlHelper.getDoubleValue(xml_node, NODE_MAP_ALTITUDE_MIN, Double.NaN); // mapAltitudeMin => altitudeMin (backward compatiblity)
		if (Double.isNaN(altiMin)) altiMin = RvXmlHelper.getDoubleValue(xml_node, NODE_MAP_ALTITUDE_MIN_LEGACY, Double.NaN); 
		double altiMax = RvXmlHelper.getDoubleValue(xml_node, NODE_MAP_ALTITUDE_MAX, Double.NaN); // mapAltitudeMax => altitudeMax (backward compatiblity)
		if (Double.isNaN(altiMax)) altiMax = RvXmlHelper.getDoubleValue(xml_node, NODE_MAP_ALTITUDE_MAX_LEGACY, Double.NaN);
		m_hasDefinedAltitudeRange = false;
		// Both bounds must be finite; a single bound is ignored and the flag stays false.
		if (Double.isFinite(altiMin) && Double.isFinite(altiMax))
		{
			m_altitudeRange = new DoubleRange(altiMin, altiMax);;
			m_hasDefinedAltitudeRange = true;
		}

		// 4) Altitude reference
		m_altitudeRef = RvXmlHelper.getDoubleValue(xml_node, NODE_MAP_ALTITUDE_REF, Double.NaN);
		// A missing reference altitude reads as NaN and is replaced by the range minimum, which is
		// 0.0 with the default range.
		if (Double.isNaN(m_altitudeRef) && m_altitudeRange != null) m_altitudeRef = m_altitudeRange.min(); // Back compatibility
		// 5) derivedMap georef
		String georefFile = RvXmlHelper.getTextValue(xml_node, NODE_PLAN_IMAGE_FILE_GEO_REF);
		// A non-null value here makes appendXML skip the anchor elements and write this file name
		// instead.
		if (georefFile != null)  setMapFileNameGeoRef(georefFile);
	}
	
	
	public double getAltiRef(){return m_altitudeRef;}
	public void setAltiRef(double ref){m_altitudeRef = ref;}

	public void computeCalibrationDetails()
	{
		// matMotorToPixel
		// mapPixelsPerMeter
		// Angle entre l'horizontale et le nord
		computeMotorPixelTransforms(true);
 // TODO : calculer m_mapPixelsPerMeter, et m_northDirection, à partir de mtx
	}
	
	// Parses the two anchor pairs (realCoordOne/pixelCoordOne, realCoordTwo/pixelCoordTwo)
	private boolean parseGeoRefInfos(Element xml_node)
	{
		// Each anchor field is assigned as soon as it parses, in the order realCoordOne,
		// pixelCoordOne, realCoordTwo, pixelCoordTwo. The first missing or short value is logged
		// and ends the parse with false, leaving the fields before it already replaced. Only the
		// case where all four parse returns true.
		Point3f pMotor;
		Point2f point2f;
		pMotor = initCoordinatePoint(RvXmlHelper.getTextValue(xml_node, NODE_REAL_COORD_ONE));
		if (pMotor != null)
		{
			m_anchors.m_ptMotor1 = pMotor;
			
			point2f = getPoint2f(RvXmlHelper.getTextValue(xml_node, NODE_PIXEL_COORD_ONE));
			if (point2f != null)
			{
				m_anchors.m_ptPixel1 = point2f;
				
				pMotor = initCoordinatePoint(RvXmlHelper.getTextValue(xml_node, NODE_REAL_COORD_TWO));
				if (pMotor != null)
				{
					m_anchors.m_ptMotor2 = pMotor;
					
					point2f = getPoint2f(RvXmlHelper.getTextValue(xml_node, NODE_PIXEL_COORD_TWO));
					if (point2f != null)
					{
						m_anchors.m_ptPixel2 = point2f;
						return true;
					} 
					else
					{
						Rvlog.logger.error("Error in SiteStructure file : MapName '"+ mapName() + "' : '" + NODE_PIXEL_COORD_TWO + "' missing or contains less than two values");
						return false;
					} 
				} 
				else
				{
					Rvlog.logger.error("Error in SiteStructure file : MapName '" + mapName() + "' : '" + NODE_REAL_COORD_TWO + "' missing or contains less than two values");
					return false;
				}
			} 
			else
			{
				Rvlog.logger.error("Error in SiteStructure file : MapName '" + mapName() + "' : '" + NODE_PIXEL_COORD_ONE + "' missing or contains less than two values");
				return false;
			} 
		} 
		else
		{
			Rvlog.logger.error("Error in SiteStructure file : MapName '" + mapName() + "' : '" + NODE_REAL_COORD_ONE + "' missing or contains less than two values");
			return false;
		}
	}
	
	/**
	 * Needs at least two tokens; a third becomes z and any further tokens are ignored. The result
	 * goes through RvTransformations.realToMotor. A non-numeric token makes Float.parseFloat throw
	 * NumberFormatException, which neither this method nor readXML_dum catches.
	 */
	private Point3f initCoordinatePoint(String text)
	{
		Point3f pReal;
		String[] tmpSplit;
		tmpSplit = (text!=null)?getFormatStringCoordinate(text):null;
		if (!isNullOrEmpty(tmpSplit) && tmpSplit.length > 1)
		{
			pReal   = new Point3f();

			pReal.x = Float.parseFloat(tmpSplit[0].trim());
			pReal.y = Float.parseFloat(tmpSplit[1].trim());
			if (tmpSplit.length > 2) pReal.z = Float.parseFloat(tmpSplit[2].trim());
			return RvTransformations.realToMotor(pReal);			
		} 
		return null;
	}
		
	/**
	 * Pixel values are kept as read, with no space conversion, and only the first two tokens are
	 * used.
	 */
	private Point2f getPoint2f(String text)
	{
		Point2f point;
		String[] tmpSplit;
		tmpSplit = (text!=null) ? getFormatStringCoordinate(text) : null;
		if (tmpSplit != null && tmpSplit.length > 1)
		{
			point   = new Point2f();
			point.x = Float.parseFloat(tmpSplit[0].trim());
			point.y = Float.parseFloat(tmpSplit[1].trim());
			return point;
		} 
		return null;
	}

	//"		<mapIndex>0</mapIndex>					"
	//"		<mapName>BULLE_01_BAS</mapName>			"
	//"		<mapType>PLAN</mapType>					"
	//"		<planImageFile>BULLE_01_BAS.jpg</planImageFile>		"
	//"		<planImagePixelOffset>0 0</planImagePixelOffset>	"
	//"		<pixelCoordOne>0.0 0.0</pixelCoordOne>	"
	//"		<realCoordOne>-13.6750 39.1070</realCoordOne>	"
	//"		<realCoordTwo>24.0100 33.2480</realCoordTwo>	"
	//"		<pixelCoordTwo>938.0 810.0</pixelCoordTwo>	"
	//"	</Map>	"
	public void appendXML(Document doc, Element xml_parentElem, int mapIndex)
	{
		if (m_pathMapImage != null || isIncomplete()) // only if geoRef info can be saved!
		{
			// Writes the caller's mapIndex argument, not the stored m_mapIndex.
			RvUtilParsing.appendElement(doc, xml_parentElem,NODE_MAP_INDEX, String.valueOf(mapIndex));
			String mapName = mapName();
			if (!isNullOrEmpty(mapName)) RvUtilParsing.appendElement(doc, xml_parentElem,NODE_MAP_NAME, mapName);
			// The type is written as PLAN whatever m_mapType holds.
			RvUtilParsing.appendElement(doc, xml_parentElem,NODE_MAP_TYPE, SITE_NODE_DISPLAY_TYPE_PLAN);
			RvUtilParsing.appendElement(doc, xml_parentElem,NODE_PLAN_IMAGE_FILE, getPathMapImage());
			if (m_eState != PublicationStatus.PUBLISHED) RvUtilParsing.appendElement(doc, xml_parentElem, NODE_STATE, m_eState.name());
			if(Double.isFinite(m_altitudeRef))
				RvUtilParsing.appendElement(doc, xml_parentElem, NODE_MAP_ALTITUDE_REF, String.valueOf(m_altitudeRef));
			if(m_altitudeRange != null && Double.isFinite(getAltitudeRange().min()))
				RvUtilParsing.appendElement(doc, xml_parentElem, NODE_MAP_ALTITUDE_MIN, String.valueOf(getAltitudeRange().min()));
			if(m_altitudeRange != null && Double.isFinite(getAltitudeRange().max()))
				RvUtilParsing.appendElement(doc, xml_parentElem, NODE_MAP_ALTITUDE_MAX, String.valueOf(getAltitudeRange().max()));
			if (m_mapFileNameGeoRef == null) // now derivedMaps are using updated geoRef info
			{
				int nbDecimals = 3;
				// Motor anchors are written through RvSiteStructure.motorToRealXML, while
				// readXML_dum reads them back through realToMotor.
				String coords = RvSiteStructure.motorToRealXML(getAnchorMotorCoords1());
				RvUtilParsing.appendElement(doc, xml_parentElem, NODE_REAL_COORD_ONE, coords);
				// Pixel values are rounded to three decimals and then cast to int, which truncates
				// toward zero: 937.9996 rounds to 938.0 and is written as 938, while 937.6 is
				// written as 937.
				float xRound = (float)(Math.round(getAnchorPixelCoords1().x * Math.pow(10.0d, nbDecimals)) / Math.pow(10.0d, nbDecimals));
				float yRound = (float)(Math.round(getAnchorPixelCoords1().y * Math.pow(10.0d, nbDecimals)) / Math.pow(10.0d, nbDecimals));
				coords = String.valueOf((int)xRound) + " " + String.valueOf((int)yRound);
				RvUtilParsing.appendElement(doc, xml_parentElem, NODE_PIXEL_COORD_ONE, coords);
				coords = RvSiteStructure.motorToRealXML(getAnchorMotorCoords2());
				RvUtilParsing.appendElement(doc, xml_parentElem, NODE_REAL_COORD_TWO, coords);
				xRound = (float)(Math.round(getAnchorPixelCoords2().x * Math.pow(10.0d, nbDecimals)) / Math.pow(10.0d, nbDecimals));
				yRound = (float)(Math.round(getAnchorPixelCoords2().y * Math.pow(10.0d, nbDecimals)) / Math.pow(10.0d, nbDecimals));
				coords = String.valueOf((int)xRound) + " " + String.valueOf((int)yRound);
				RvUtilParsing.appendElement(doc, xml_parentElem, NODE_PIXEL_COORD_TWO, coords);
				doc.createElement(NODE_PLAN_IMAGE_PIXEL_OFFSET);
				coords = (int)m_mapPixelOffset.x + " " + (int)m_mapPixelOffset.y;
				RvUtilParsing.appendElement(doc, xml_parentElem, NODE_PLAN_IMAGE_PIXEL_OFFSET, coords);
			}
		}
		// Runs even when the block above was skipped, so a derived-map reference is saved
		// regardless of the image path and state.
		if (m_mapFileNameGeoRef != null)
		{
			RvUtilParsing.appendElement(doc, xml_parentElem, NODE_PLAN_IMAGE_FILE_GEO_REF, m_mapFileNameGeoRef); // in case of geoRef match
		}
	}

	public void setDocId(String docId) {m_docId = docId;}
	public String getDocId() {return m_docId;}
    
    /**
     * A negative y is mirrored to positive before atan2, so (0,-1) and (0,1) both give π/2, and
     * the default direction (1,0) gives 0.
     */
    public double locatorOrientation()
    {
        if (m_northDirection.y > 0)
        {
            return Math.atan2(m_northDirection.y, m_northDirection.x);
        }
        return Math.atan2(-m_northDirection.y, m_northDirection.x);
    }

    public void restoreMapOrigin()
    {
        m_anchorsCurrent.reset(); // set currentMapData to null
    }
    
    /**
     * Order matters: the staged points are copied before restoreMapOrigin resets them, and the
     * matrices are rebuilt last from the merged anchors.
     */
    public void applyCurrentCalibrationDatas()
    {
		m_anchors.copyNonNullPoints(m_anchorsCurrent);
        restoreMapOrigin();
        computeMotorPixelTransforms(true);
    }

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		return equals((RvMapGeoRef)obj);
	}

	/**
	 * Compares the same fields hashCode hashes. Left out are m_docId, m_eState,
	 * m_hasDefinedAltitudeRange and the cached matrices, which are derived from m_anchors.
	 */
	public boolean equals(RvMapGeoRef other)
	{
		if (other == null) return false; // defensive
		if ( RvUtil.equalityCheck(m_enabled, other.m_enabled)
			&& RvUtil.equalityCheck(m_bGeoRefInfoIsComplete, other.m_bGeoRefInfoIsComplete)
			&& RvUtil.equalityCheck(m_mapPixelOffset, other.m_mapPixelOffset)
			&& RvUtil.equalityCheck(m_mapName, other.m_mapName)
			&& RvUtil.equalityCheck(m_mapType, other.m_mapType)
			&& RvUtil.equalityCheck(m_pathMapImage, other.m_pathMapImage)
			&& RvUtil.equalityCheck(m_mapFileNameGeoRef, other.m_mapFileNameGeoRef)
			&& RvUtil.equalityCheck(m_northDirection, other.m_northDirection)
			&& RvUtil.equalityCheck(m_mapPixelsPerMeter, other.m_mapPixelsPerMeter)
			&& RvUtil.equalityCheck(m_anchors, other.m_anchors)
			&& RvUtil.equalityCheck(m_anchorsCurrent, other.m_anchorsCurrent)
			&& RvUtil.equalityCheck(m_altitudeRef, other.m_altitudeRef)
			&& RvUtil.equalityCheck(m_altitudeRange, other.m_altitudeRange)
			&& RvUtil.equalityCheck(m_mapIndex, other.m_mapIndex) )
		{
			return true;
		}
		return false;
	}

	@Override public int hashCode() { return Objects.hash(m_enabled, m_bGeoRefInfoIsComplete, m_mapPixelOffset, m_mapName,
			m_mapType, m_pathMapImage, m_mapFileNameGeoRef, m_northDirection, m_mapPixelsPerMeter, m_anchors,
			m_anchorsCurrent, m_altitudeRef, m_altitudeRange, m_mapIndex); }


    /**
     * Relative paths are resolved against the node's own path and absolute ones are returned
     * unchanged; the result is null when getPathMapImage yields nothing.
     */
    public Path computePath(RvSiteStructureNode nodeSiteLevel)
    {
        Path path = getPathMapImage(nodeSiteLevel);
        if (isNullOrEmpty(path)) return null;
        return path.isAbsolute() ? path : nodeSiteLevel.path().resolve(path);
    }

    /**
     * An UNCONVERTED map reports success without touching the disk. In other states a missing path
     * returns false, and any IOException from Files.delete, including the one for a file that no
     * longer exists, is logged and returns false.
     */
    public boolean delete(RvSiteStructureNode node)
    {
    	if (getState() == PublicationStatus.UNCONVERTED) return true;
        Path path = getPathMapImage(node);
        try
        {
            if (isNullOrEmpty(path)) return false;
            Files.delete(path);
            return true;
        }
        catch (IOException e) { Rvlog.logger.error(Rvlog.toString(e)); }
        return false;
    }

    @NotNull
    public void computeMotorPixelTransforms(boolean bRefresh)
    {
    	// Without bRefresh the matrices are built only once. The inverse is always recomputed with
    	// the forward matrix, so the pair stays consistent.
    	if (bRefresh || m_mtxMotorToPixel==null)
    	{
	        m_mtxMotorToPixel = computeMotorPixelTransforms(getAnchorPixelCoords1(), getAnchorPixelCoords2(), getAnchorMotorCoords1(), getAnchorMotorCoords2());
	        m_mtxPixelToMotor = RvMatrixTransformation.invert(m_mtxMotorToPixel);
    	}
    }
    @NotNull
    protected static Matrices.Mat3d computeMotorPixelTransforms(Point2f p1, Point2f p2, Point3f motor1, Point3f motor2)
    {
        // similarity (rotation + scale + translation) solved from the two anchor pairs
        Matrices.Mat4d amat = new Matrices.Mat4d();
        // The unknowns are (a, b, c, d) in pixel x = a·mx − b·mz + c and pixel y = b·mx + a·mz +
        // d, where mx and mz are motor x and z. Each anchor fills two rows of this 4×4 system,
        // motor Y is ignored, and entries left unset stay 0. Two anchors with the same x and z
        // give a system with no unique solution.
        amat.m00 = motor1.xd();
        amat.m01 = -motor1.zd();
        amat.m02 = 1;
        amat.m10 = motor1.zd();
        amat.m11 = motor1.xd();
        amat.m13 = 1;
        amat.m20 = motor2.xd();
        amat.m21 = -motor2.zd();
        amat.m22 = 1;
        amat.m30 = motor2.zd();
        amat.m31 = motor2.xd();
        amat.m33 = 1;
        // Applying the inverted system to the stacked pixel values (p1.x, p1.y, p2.x, p2.y) yields
        // (a, b, c, d) in res.
        Matrices.Mat4d A = RvMatrixTransformation.invert(amat);

        Vectors.Vector4d p =  new Vectors.Vector4d(p1.xd(), p1.yd(), p2.xd(), p2.yd());
        Vectors.Vector4d res = new Vectors.Vector4d(p);
        A.transform(res);

        // The result is packed as rows [a, −b, c] and [b, a, d] with m22 = 1, so transforming (mx,
        // mz, 1) gives (pixel x, pixel y, 1).
        Matrices.Mat3d mat3d = new Matrices.Mat3d();
        mat3d.m00 = (res.x);
        mat3d.m01 = (-res.y);
        mat3d.m02 = (res.z);
        mat3d.m10 = (res.y);
        mat3d.m11 = (res.x);
        mat3d.m12 = (res.w);
        mat3d.m22 = 1.0f;

        return mat3d;
    }

    public double computePixelsPerMeter()
	{
		return computePixelsPerMeter(m_mtxMotorToPixel);
	}
	/**
	 * The uniform scale of the similarity is sqrt(a² + b²), read from m00 and m10, and it does not
	 * depend on the rotation. For the 512-pixel default anchors, a ≈ -9.98 and b = 0, which gives
	 * about 9.98 pixels per meter.
	 */
	private static double computePixelsPerMeter(Matrices.Mat3d mtxMotorToPixel)
	{
        // compute mapPixelsPerMeter : part fixe et indépendante de l'orientation de l'image
        double cosT = mtxMotorToPixel.m00;
        double sinT = mtxMotorToPixel.m10;
        return Math.sqrt(cosT * cosT + sinT * sinT);
    }

	@NotNull
	public Point3d getCoordinates(double i, double j)
	{
		if (m_mtxPixelToMotor == null) return new Point3d();
		Point3d pt = new Point3d(i, j, 1.0);
		computeMotorPixelTransforms(false);
		m_mtxPixelToMotor.transform(pt);
		return new Point3d(pt.x, 0.0, pt.y);
	}

	/**
	 * The motor point is reordered by convertXZtoXY before the transform; with no matrix, those
	 * reordered components are returned untransformed.
	 */
	public Point2d motorToPixel(Point3d pMotorXZ)
	{
		Point3d pMotorXY = RvTransformations.convertXZtoXY(pMotorXZ);
		if (m_mtxMotorToPixel != null) m_mtxMotorToPixel.transform(pMotorXY);
		return new Point2d(pMotorXY.x, pMotorXY.y);
	}

	/**
	 * Unlike getCoordinates, the result goes through convertXYtoXZ, and with no inverse matrix the
	 * pixel values pass through untransformed.
	 */
	public Point3d pixelToMotor(Point2d pixelCoord)
	{
		Point3d pPixel = new Point3d(pixelCoord.x, pixelCoord.y, 1.0d);
		if (m_mtxPixelToMotor != null) m_mtxPixelToMotor.transform(pPixel);
		return RvTransformations.convertXYtoXZ(pPixel);
	}

	/**
	 * These act on the existing m_altitudeRange instance instead of replacing it, and they leave
	 * m_hasDefinedAltitudeRange unchanged.
	 */
	public void setMinAltitudeRange(double val){ m_altitudeRange.min(val); }
	public void setMaxAltitudeRange(double val){ m_altitudeRange.max(val); }
	public void setAltitudeRange(DoubleRange range){ m_altitudeRange.set(range); } 

	/**
	 * Loads the source image and passes it to getImageConstrainedSize with a limit of 1024;
	 * nothing is written to disk here.
	 */
	public static BufferedImage generateZMapImage(Path pathSource)
	{
		BufferedImage srcImg = RvUtilImage.load(pathSource);
		return RvUtilImage.getImageConstrainedSize(srcImg, 1024);
	}

	public enum GeoState
	{
		INCOMPLETE,
		RAW,
		PUBLISHED
	}
}
