/*
 * Parses a cylinder parameter string once, in the constructor, into create mode, radius, height
 * and center. Accessors then return those values along with flags showing which tags were present.
 * isEverythingCouldBeAnalyzed reports whether every tag was recognised. Null or empty input keeps
 * the defaults (manual mode, zero radius and height, null center) and counts as fully analyzed.
 */
package object.obj3d.volumes;

import app.deitem.RvDEItemHelper;

import java.util.Map;
import java.util.Set;

import tuples.Points;

import util.orga.RvConfigurationManager;

public class RvGenericCylinderItemParametersParser
{		
	//----------------------- fields -------------------------------
	
	//output: parsed values
	private byte m_createMode = RvGenericCylinderItem.CREATE_MODE_MANUAL;
	private double m_radius = 0.0;
	private double m_height = 0.0;
	/**
	 * Remains null unless a center tag is read.
	 */
	private Points.Point3f m_center;

	//internal stuff
	private boolean m_isCreateModeRead = false;
	private boolean m_isRadiusRead = false;
	private boolean m_isHeightRead = false;
	private boolean m_isCenterRead = false;
	private boolean m_isEverythingCouldBeAnalyzed;
	
	
	//----------------------- ctors --------------------------------
	
	public RvGenericCylinderItemParametersParser(String itemParameters)
	{
		// Parsing happens only here, so every accessor reflects this single pass.
		m_isEverythingCouldBeAnalyzed = setParameters_DUM(itemParameters);
	}
	
	
	//----------------------- methods -----------------------------
	
	private boolean setParameters_DUM(String itemParameters)
	{
		if( itemParameters == null || "".equals(itemParameters) )
			return true;


		// Tags are matched case-insensitively, while create-mode values must match exactly. A null
		// manager leaves defaults and reports success.
		RvConfigurationManager paramMgr = RvDEItemHelper.parseItemParameters( itemParameters );
		boolean bIsEverythingCouldBeAnalyzed = true;
		if( paramMgr != null )
		{
			final Set<Map.Entry<Object, Object>> set = paramMgr.getiterableSet();
			for (Map.Entry<Object, Object> entry : set)
			{
				String tag = (String) entry.getKey();
				String valStr = (String) entry.getValue();

				switch (tag.toLowerCase())
				{
					case "createmode":
    					m_isCreateModeRead = true;
						switch (valStr)
						{
							case "autofit2pivots":
								m_createMode = RvGenericCylinderItem.CREATE_MODE_AUTOFIT_TWO_PIVOTS; break;
							case "autofit2pivotsstretch":
								m_createMode = RvGenericCylinderItem.CREATE_MODE_AUTOFIT_TWO_PIVOTS_STRETCH; break;
							case "autofit1pivot":
								m_createMode = RvGenericCylinderItem.CREATE_MODE_AUTOFIT_ONE_PIVOT; break;
								
							case "manual":
							// Both "manual" and any unrecognised value select manual mode.
							default:
    								m_createMode = RvGenericCylinderItem.CREATE_MODE_MANUAL; break;
						}						
						break;
					case "radius":
						// Parsed as float and widened to double, so precision is float. A
						// malformed number throws NumberFormatException out of the constructor.
						m_radius = Float.parseFloat(valStr); m_isRadiusRead = true;
						break;
					case "height":
						m_height = Float.parseFloat(valStr); m_isHeightRead = true;
						break;
					case "center":						
    					// Needs at least three space-separated numbers, and fewer throws. The
    					// input "1 2 3" becomes (−1, 3, 2).
    					String[] strSplit = valStr.split(" ");

    					// swap Y/Z and mirror X
    					final float x = -Float.parseFloat(strSplit[0].trim());
    					final float y = Float.parseFloat(strSplit[2].trim());
    					final float z = Float.parseFloat(strSplit[1].trim());
    					m_center = new Points.Point3f(x, y, z);

    					m_isCenterRead = true;
						break;					
					
					default: 
						// An unknown tag marks the result incomplete, but the remaining tags are
						// still parsed.
						bIsEverythingCouldBeAnalyzed = false;
						break;
				}
			}
		}
		return bIsEverythingCouldBeAnalyzed;
	}	
	
	
	//----------------------- accessors ----------------------------

	public byte getCreateMode()
	{ return m_createMode; }
	
	public double getRadius()
	{ return m_radius; }

	public double getHeight()
	{ return m_height; }
	
	public Points.Point3f getCenter()
	{ return m_center; }


	public boolean isCreateModeRead()
	{ return m_isCreateModeRead; }

	public boolean isRadiusRead()
	{ return m_isRadiusRead; }

	public boolean isHeightRead()
	{ return m_isHeightRead; }

	public boolean isCenterRead()
	{ return m_isCenterRead; }


	public boolean isAutoFit()
	{ 
		// True for any of the three autofit modes and false for manual.
		if(    m_createMode == RvGenericCylinderItem.CREATE_MODE_AUTOFIT_TWO_PIVOTS
			|| m_createMode == RvGenericCylinderItem.CREATE_MODE_AUTOFIT_ONE_PIVOT
			|| m_createMode == RvGenericCylinderItem.CREATE_MODE_AUTOFIT_TWO_PIVOTS_STRETCH
		  )
			return true;
		return false;
	}
	
	public boolean isEverythingCouldBeAnalyzed()
	{ return m_isEverythingCouldBeAnalyzed; }

}
