/*
 * Holds the drawing settings for the 2D top view: locator (station) marker sizes and outlines,
 * locator and item text fonts, item line and point sizes, the field-of-view cone length and the
 * annotation scale. The settings can be written to and read from a DOM element. Every setter and
 * readXML clear the isDefault flag, and buildXML writes nothing while that flag is still true, so
 * a manager is only persisted after something has changed it. The static station size limits are
 * shared by all instances. readXML uses them to turn out-of-range marker sizes into a point inside
 * that range.
 */
package util.graphics;

import io.xml.RvXmlHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import util.units.RvMeasurement;
import util.units.UnitOfLength;

public class RvDisplayManagerTopView2D {

	private static final int MIN_STATION_SIZE_ON_MAP_CM = 20;
	/**
	 * Not final, because setMaxStationSize can change it at run time for every instance, including
	 * the shared default. It is read through getMaxStationSize, which enforces a lower floor.
	 */
	private static int MAX_STATION_SIZE_ON_MAP_CM = 250;
	
    public static final int MIN_ITEM_SIZE_ON_MAP_CM = 20;
    public static final int MAX_ITEM_SIZE_ON_MAP_CM = 250;
    
    public static final int MIN_SECTOR_SIZE_ON_MAP_DM = 10;
    public static final int MAX_SECTOR_SIZE_ON_MAP_DM = 300;
    
    public static final int MAX_STATION_OUTLINE_PERCENT = 30;
    
    /**
     * Built once when the class loads, with isDefault true. Every caller of getDefault shares it,
     * so a setter called on it changes the settings for all of those callers and lets it be
     * written by buildXML.
     */
    private static final RvDisplayManagerTopView2D defaultMan = new RvDisplayManagerTopView2D();
    
    public static RvDisplayManagerTopView2D getDefault() {
    	return defaultMan;
    }

    /**
     * Base Size of a locator
     */
    public static int getMinStationSize()
    {
		return MIN_STATION_SIZE_ON_MAP_CM;    	
    }

    /**
     * Maximum Size of a locator
     */
    public static int getMaxStationSize()
    {
		// Keeps the maximum at least twice the minimum, so the range used by readXML is never
		// narrower than 20 cm. With the stock values this returns max(40, 250) = 250. After
		// setMaxStationSize(10) it returns 40.
		return Math.max(2*MIN_STATION_SIZE_ON_MAP_CM, MAX_STATION_SIZE_ON_MAP_CM);    	
    }

    
    
    
    /**
     * CONFIGURATION -------------------------------------------->
     */
    
    /**
     * Flag to indicate if this manager is the default manager
     */
    protected boolean isDefault = true;
    
    
    /**
     * Option to activate the display locator position
     */
    protected boolean displayLocatorPosition = true;
    
    /**
     * Option to activate the display locator names
     */
    protected boolean displayLocatorText = false;

    /**
     * Option to activate the display locator names frame
     */
    protected boolean displayLocatorTextFrame = true;
    
    /**
     * Unit size of the locator position display
     */
    protected float displayLocatorPositionUnitSize = 1.0f;
    /**
     * Unit outline size of the locator position display
     */
    protected float displayLocatorPositionUnitOutlineSize = 0.1f;

    /**
     * Unit size of the locator name display
     */
    protected float displayLocatorTextUnitSize = 10.0f;
    /**
     * Unit outline size of the locator name display
     */
    protected float displayLocatorTextUnitOutlineSize = 2.0f;
    /**
     * Unit Contour size of the locator name display
     */
    protected float displayLocatorTextUnitContourSize = 2.0f;
    /**
     * Length of the conic display
     */
    protected float displayLocatorUnitConicLength = 5.0f;

    /**
     * Diameter of the locator position display when zoomed in
     */
    protected float displayDisplayDiamCloseUp = 18.0f;

    /**
     * Font Name of the locator name display
     */
    protected String displayLocatorTextFontName = null;
    /**
     * Font type of the locator name display
     */
    protected int displayLocatorTextFontType = -1;

    
    /**
     * Unit width of the item line display
     */
    protected float displayItemLineUnitSize = 1.0f;

    /**
     * Unit size of the item point display
     */
    protected float displayItemPointUnitSize = 1.0f;
    
    /**
     * Unit size of the item text display
     */
    protected float displayItemTextUnitSize = 8.0f;
    /**
     * Font Name of the item text display
     */
    protected String displayItemTextFontName = "IMPACT";
    /**
     * Font type of the item text display
     */
    protected int displayItemTextFontType = -1;
    /**
     * Scale factor of the annotations
     */
    protected float displayAnnotationScaleFactor = 1.0f;


    /**
     * Color of text for Type
     */
    protected int displayTypeColor = 0;
    
    
    
    /**
     * getters
     */
    public boolean displayLocatorPosition()
    {
    	return displayLocatorPosition;
    }
    
    public boolean displayLocatorText()
    {
    	return displayLocatorText;
    }
    
    public boolean displayLocatorTextFrame()
    {
    	return displayLocatorTextFrame;
    }
    
    public float getLocatorPositionDisplaySize()
    {
    	return displayLocatorPositionUnitSize;
    }
    
    public float getLocatorPositionOutlineDisplaySize()
    {
    	    return displayLocatorPositionUnitOutlineSize;
    }

    public float getLocatorNameAsTextDisplaySize()
    {
    	return displayLocatorTextUnitSize;
    }
    
    public float displayLocatorTextUnitContourSize()
    {
    	// The stored contour size is treated as a percentage and returned as a fraction, so the
    	// default 2.0 comes back as 0.02. The other getters return their field unchanged.
    	return displayLocatorTextUnitContourSize * 0.01f;
    }
    
    public float getLocatorAsTextOutlineDisplaySize()
    {
    	return displayLocatorTextUnitOutlineSize;
    }
    
    public String displayLocatorTextFontName()
    {
    	return displayLocatorTextFontName;
    }
    
    public int displayLocatorTextFontType()
    {
    	return displayLocatorTextFontType;
    }
    
    public float getFoVConicLength()
    {
    	return displayLocatorUnitConicLength;
    }
    
    public float getDiamCloseUp()
    {
    	return displayDisplayDiamCloseUp;
    }
    
    public float getItemOutlineDisplaySize()
    {
    	return displayItemLineUnitSize;
    }

    public float getItemPointDisplaySize()
    {
    	return displayItemPointUnitSize;
    }
    
    public float getItemTextDisplaySize()
    {
    	return displayItemTextUnitSize;
    }
    
    public String displayItemTextFontName()
    {
    	return displayItemTextFontName;
    }
    
    public int displayItemTextFontType()
    {
    	return displayItemTextFontType;
    }
    
    public float displayAnnotationScaleFactor()
    {
    	return displayAnnotationScaleFactor;
    }

    public int getDisplayTypeColor()
    {
    	return displayTypeColor;
    }

    /**
     * Setter for the maximum display size of a station.
     */
    public static void setMaxStationSize(int val)
    {
    	// No range check is made here. A value below twice the minimum station size is raised by
    	// getMaxStationSize, so setting 10 still yields a maximum of 40.
    	MAX_STATION_SIZE_ON_MAP_CM = val;
    }
    
    /**
     * Setters
     */
    
    public void setDisplayLocatorPosition(boolean val)
    {
    	displayLocatorPosition = val;
    	// Each setter clears isDefault even when the new value equals the current one. After any
    	// setter call, buildXML writes the whole settings block.
    	isDefault = false;
    }
    
    public void setDisplayLocatorText(boolean val)
    {
    	displayLocatorText = val;
    	isDefault = false;
    }
    
    public void setDisplayLocatorTextFrame(boolean val)
    {
    	displayLocatorTextFrame = val;
    	isDefault = false;
    }
    
    public void setDisplayLocatorPositionUnitSize(float val)
    {
    	displayLocatorPositionUnitSize = val;
    	isDefault = false;
    }
    
    public void setDisplayLocatorPositionUnitOutlineSize(float val)
    {
    	displayLocatorPositionUnitOutlineSize = val;
    	isDefault = false;
    }

    public void setDisplayLocatorTextUnitSize(float val)
    {
    	displayLocatorTextUnitSize = val;
    	isDefault = false;
    }
    
    public void setDisplayLocatorTextUnitContourSize(float val)
    {
    	displayLocatorTextUnitContourSize = val;
    	isDefault = false;
    }
    
    public void setDisplayLocatorTextUnitOutlineSize(float val)
    {
    	displayLocatorTextUnitOutlineSize = val;
    	isDefault = false;
    }
    
    public void setDisplayLocatorTextFontName(String val)
    {
    	displayLocatorTextFontName = val;
    	isDefault = false;
    }
    
    public void setDisplayLocatorTextFontType(int val)
    {
    	displayLocatorTextFontType = val;
    	isDefault = false;
    }
    
    public void setDisplayLocatorUnitConicLength(float val)
    {
    	displayLocatorUnitConicLength = val;
    	isDefault = false;
    }
    
    public void setDisplayDiamCloseUp(float val)
    {
    	displayDisplayDiamCloseUp = val;
    	isDefault = false;
    }
    
    public void setDisplayItemLineUnitSize(float val)
    {
    	displayItemLineUnitSize = val;
    	isDefault = false;
    }
    
    public void setDisplayItemPointUnitSize(float val)
    {
    	displayItemPointUnitSize = val;
    	isDefault = false;
    }

    public void setDisplayItemTextUnitSize(float val)
    {
    	displayItemTextUnitSize = val;
    	isDefault = false;
    }
    
    public void setDisplayItemTextFontName(String val)
    {
    	displayItemTextFontName = val;
    	isDefault = false;
    }
    
    public void setDisplayItemTextFontType(int val)
    {
    	displayItemTextFontType = val;
    	isDefault = false;
    }
    
    public void setDisplayAnnotationScaleFactor(float val)
    {
    	displayAnnotationScaleFactor = val;
    	isDefault = false;
    }

    public void setDisplayTypeColor(int val)
    {
    	displayTypeColor = val;
    	isDefault = false;
    }

    
    /**
     * CONFIGURATION <--------------------------------------------
     */
	
    public RvDisplayManagerTopView2D()
    {
    	// The field initializer already sets isDefault to true. A freshly built manager counts as
    	// default until a setter or readXML changes it.
    	isDefault = true;
    }

    public void buildXML(Element xml_parentElem, String tagName)
    {        
    	// The owner document is looked up before the isDefault check, so the parent element must
    	// be non-null even when nothing is written.
    	Document doc = xml_parentElem.getOwnerDocument();
        
        // a default manager is not written
        if (isDefault) return;
        
        // All settings go under one child element named tagName. readXML later finds that element
        // with the same tag name and reads each setting from its own child element.
        Element xml_displayManagerTopView2D = doc.createElement(tagName);
        xml_parentElem.appendChild(xml_displayManagerTopView2D);
  
        Element xml_displayLocatorPosition = doc.createElement("displayLocatorPosition");        
        // Booleans are written as 1 or 0. readXML treats exactly "1" as true and any other text as
        // false.
        int val = (displayLocatorPosition)?1:0;
        xml_displayLocatorPosition.appendChild(doc.createTextNode(String.valueOf(val)));
        xml_displayManagerTopView2D.appendChild(xml_displayLocatorPosition);

        Element xml_displayLocatorText = doc.createElement("displayLocatorText");        
        val = (displayLocatorText)?1:0;
        xml_displayLocatorText.appendChild(doc.createTextNode(String.valueOf(val)));
        xml_displayManagerTopView2D.appendChild(xml_displayLocatorText);
        
        Element xml_displayLocatorTextFrame = doc.createElement("displayLocatorTextFrame");        
        val = (displayLocatorTextFrame)?1:0;
        xml_displayLocatorTextFrame.appendChild(doc.createTextNode(String.valueOf(val)));
        xml_displayManagerTopView2D.appendChild(xml_displayLocatorTextFrame);        

        Element xml_displayLocatorPositionUnitSize = doc.createElement("displayLocatorPositionUnitSize");        
        // The stored value is written as is, for example 1.0 becomes "1.0". On reading, 1.0 is
        // taken as metres, which is 100 cm and inside the station range, so in-range values
        // survive the round trip unchanged.
        xml_displayLocatorPositionUnitSize.appendChild(doc.createTextNode(String.valueOf((displayLocatorPositionUnitSize))));
        xml_displayManagerTopView2D.appendChild(xml_displayLocatorPositionUnitSize);
        
        Element xml_displayLocatorPositionUnitOutlineSize = doc.createElement("displayLocatorPositionUnitOutlineSize");        
        xml_displayLocatorPositionUnitOutlineSize.appendChild(doc.createTextNode(String.valueOf((displayLocatorPositionUnitOutlineSize))));
        xml_displayManagerTopView2D.appendChild(xml_displayLocatorPositionUnitOutlineSize);

        Element xml_displayLocatorTextUnitSize = doc.createElement("displayLocatorTextUnitSize");        
        xml_displayLocatorTextUnitSize.appendChild(doc.createTextNode(String.valueOf(displayLocatorTextUnitSize)));
        xml_displayManagerTopView2D.appendChild(xml_displayLocatorTextUnitSize);
        
        Element xml_displayLocatorTextUnitOutlineSize = doc.createElement("displayLocatorTextUnitOutlineSize");        
        xml_displayLocatorTextUnitOutlineSize.appendChild(doc.createTextNode(String.valueOf(displayLocatorTextUnitOutlineSize)));
        xml_displayManagerTopView2D.appendChild(xml_displayLocatorTextUnitOutlineSize);
        
        Element xml_displayLocatorTextUnitContourSize = doc.createElement("displayLocatorTextUnitContourSize");        
        xml_displayLocatorTextUnitContourSize.appendChild(doc.createTextNode(String.valueOf(displayLocatorTextUnitContourSize)));
        xml_displayManagerTopView2D.appendChild(xml_displayLocatorTextUnitContourSize);
        
        Element xml_displayLocatorUnitConicLength = doc.createElement("displayLocatorUnitConicLength");        
        xml_displayLocatorUnitConicLength.appendChild(doc.createTextNode(String.valueOf(displayLocatorUnitConicLength)));
        xml_displayManagerTopView2D.appendChild(xml_displayLocatorUnitConicLength);
        
        Element xml_displayDisplayDiamCloseUp = doc.createElement("displayDisplayDiamCloseUp");        
        xml_displayDisplayDiamCloseUp.appendChild(doc.createTextNode(String.valueOf(displayDisplayDiamCloseUp)));
        xml_displayManagerTopView2D.appendChild(xml_displayDisplayDiamCloseUp);

        Element xml_displayTypeColor = doc.createElement("displayTypeColor");        
        xml_displayTypeColor.appendChild(doc.createTextNode(String.valueOf(displayTypeColor)));
        xml_displayManagerTopView2D.appendChild(xml_displayTypeColor);

        
        // A null font name is left out. readXML only assigns a field when it gets non-null text,
        // so the reader's existing font name stays in place.
        if (displayLocatorTextFontName != null)
        {
            Element xml_displayLocatorTextFontName = doc.createElement("displayLocatorTextFontName");        
            xml_displayLocatorTextFontName.appendChild(doc.createTextNode(displayLocatorTextFontName));
            xml_displayManagerTopView2D.appendChild(xml_displayLocatorTextFontName);
        }
        
        Element xml_displayLocatorTextFontType = doc.createElement("displayLocatorTextFontType");        
        xml_displayLocatorTextFontType.appendChild(doc.createTextNode(String.valueOf(displayLocatorTextFontType)));
        xml_displayManagerTopView2D.appendChild(xml_displayLocatorTextFontType);

        
        
        Element xml_displayItemLineUnitSize = doc.createElement("displayItemLineUnitSize");        
        xml_displayItemLineUnitSize.appendChild(doc.createTextNode(String.valueOf(displayItemLineUnitSize)));
        xml_displayManagerTopView2D.appendChild(xml_displayItemLineUnitSize);
        
        Element xml_displayItemPointUnitSize = doc.createElement("displayItemPointUnitSize");        
        xml_displayItemPointUnitSize.appendChild(doc.createTextNode(String.valueOf(displayItemPointUnitSize)));
        xml_displayManagerTopView2D.appendChild(xml_displayItemPointUnitSize);
        
        Element xml_displayItemTextUnitSize = doc.createElement("displayItemTextUnitSize");        
        xml_displayItemTextUnitSize.appendChild(doc.createTextNode(String.valueOf(displayItemTextUnitSize)));
        xml_displayManagerTopView2D.appendChild(xml_displayItemTextUnitSize);
        

        // The item font name starts as a non-null value, so it is written unless a setter has set
        // it to null.
        if (displayItemTextFontName != null)
        {
            Element xml_displayItemTextFontName = doc.createElement("displayItemTextFontName");        
            xml_displayItemTextFontName.appendChild(doc.createTextNode(displayItemTextFontName));
            xml_displayManagerTopView2D.appendChild(xml_displayItemTextFontName);
        }
        
        Element xml_displayItemTextFontType = doc.createElement("displayItemTextFontType");        
        xml_displayItemTextFontType.appendChild(doc.createTextNode(String.valueOf(displayItemTextFontType)));
        xml_displayManagerTopView2D.appendChild(xml_displayItemTextFontType);

        
        Element xml_displayAnnotationScaleFactor = doc.createElement("displayAnnotationScaleFactor");        
        xml_displayAnnotationScaleFactor.appendChild(doc.createTextNode(String.valueOf(displayAnnotationScaleFactor)));
        xml_displayManagerTopView2D.appendChild(xml_displayAnnotationScaleFactor);
        
    }

    /**
     * Does nothing, and leaves isDefault as it was, when the parent has no child named tagName.
     * Each setting is overwritten only when its text is non-null, so absent settings keep their
     * current values. Some sizes are range-checked and rescaled as they are read; the rest are
     * taken unchecked.
     */
    public void readXML(Element xml_parentElem, String tagName)
    {    	
        Element displayMgrTopViewEl = RvXmlHelper.getFirstChild(xml_parentElem, tagName);
        
        if (displayMgrTopViewEl == null) {
        	return;        	
        }
        
        String text;


        text = RvXmlHelper.getTextValue( displayMgrTopViewEl, "displayLocatorPosition" );
        if (text != null)
        {
        	// Any text other than exactly "1", for example "true" or "yes", reads as false.
        	if (text.equals("1")) displayLocatorPosition = true;
        	else displayLocatorPosition = false;
        }

        
        text = RvXmlHelper.getTextValue( displayMgrTopViewEl, "displayLocatorText" );
        if (text != null)
        {
        	if (text.equals("1")) displayLocatorText = true;
        	else displayLocatorText = false;
        }
        
        
        text = RvXmlHelper.getTextValue( displayMgrTopViewEl, "displayLocatorTextFrame" );
        if (text != null)
        {
        	if (text.equals("1")) displayLocatorTextFrame = true;
        	else displayLocatorTextFrame = false;        	
        }
        
        
        text = RvXmlHelper.getTextValue( displayMgrTopViewEl, "displayLocatorPositionUnitSize" );
        if (text != null)
        {
        	// Float.parseFloat throws NumberFormatException on non-numeric text. The exception
        	// leaves the rest of the method unrun: settings read earlier stay updated, and
        	// isDefault is not cleared.
        	float parseFloat = Float.parseFloat(text);
        	
        	// The value is taken as metres and converted to centimetres only to compare it with
        	// the station size limits. For example, 1.0 m becomes 100 cm, which lies within 20 to
        	// 250 cm, so 1.0 is stored unchanged.
        	float sizeInCM = new RvMeasurement<>(UnitOfLength.METRE, parseFloat).convertTo(UnitOfLength.CENTIMETER).floatValue();
        	// values out of range are read as a percentage of the station size range
        	if ((sizeInCM < getMinStationSize()) || (sizeInCM > getMaxStationSize()))
        	{
        		// An out-of-range value is read as a percentage of the span between the minimum
        		// and maximum station size, then converted back to metres. For example, 50 gives
        		// 5000 cm, which is out of range, so part is 0.5 and the size is 20 + 230 × 0.5 =
        		// 135 cm, stored as 1.35. The result is not clamped: 200 gives 480 cm.
        		float part = parseFloat / 100.0f;
        		parseFloat =  getMinStationSize() + (getMaxStationSize() -  getMinStationSize()) * part;
        		parseFloat = new RvMeasurement<>(UnitOfLength.CENTIMETER, parseFloat).convertTo(UnitOfLength.METRE).floatValue();
        	}
            displayLocatorPositionUnitSize = parseFloat;
        }

        
        
        text = RvXmlHelper.getTextValue( displayMgrTopViewEl, "displayLocatorPositionUnitOutlineSize" );
        if (text != null)
        {
        	float parseFloat = Float.parseFloat(text);

            // Values from 0 to 1 are kept as a fraction. Anything outside that is treated as a
            // percentage and clamped to between 0.01 and MAX_STATION_OUTLINE_PERCENT / 100. For
            // example, 15 becomes 0.15, 50 becomes 0.5 and is cut to 0.30, and -5 becomes -0.05
            // and is raised to 0.01.
            if (parseFloat < 0 || parseFloat > 1)
            {
                parseFloat = parseFloat / 100.0f;
                if (parseFloat < 0.01f) parseFloat = 0.01f;                
                if (parseFloat > MAX_STATION_OUTLINE_PERCENT * 0.01f) parseFloat = MAX_STATION_OUTLINE_PERCENT * 0.01f;
            }

            displayLocatorPositionUnitOutlineSize = parseFloat;
        }

        
        
        text = RvXmlHelper.getTextValue( displayMgrTopViewEl, "displayLocatorTextUnitSize" );
        if (text != null)
        	displayLocatorTextUnitSize = Float.parseFloat( text );

        
        
        text = RvXmlHelper.getTextValue( displayMgrTopViewEl, "displayLocatorTextUnitOutlineSize" );
        if (text != null)
        	displayLocatorTextUnitOutlineSize = Float.parseFloat( text );

        
        
        text = RvXmlHelper.getTextValue( displayMgrTopViewEl, "displayLocatorTextUnitContourSize" );
        if (text != null)
        	displayLocatorTextUnitContourSize = Float.parseFloat( text );

        
        
        text = RvXmlHelper.getTextValue( displayMgrTopViewEl, "displayDisplayDiamCloseUp" );
        // This one goes through the setter, which also clears isDefault. That makes no difference,
        // because the method clears it at the end anyway.
        if (text != null)
        	setDisplayDiamCloseUp( Float.parseFloat( text ) );

        
        
        text = RvXmlHelper.getTextValue( displayMgrTopViewEl, "displayLocatorUnitConicLength" );
        if (text != null)
        {
            // Cone lengths from 1 to 30 are kept. Others are read as a percentage of that span.
            // For example, 50 gives 1 + 29 × 0.5 = 15.5, and 0.5 gives 1 + 29 × 0.005 = 1.145.
            float parseFloat =  Float.parseFloat( text );
            float min = 1.0f;
            float max = 30.0f;
            if (parseFloat > max || parseFloat < min) {
                parseFloat = parseFloat / 100.0f;
                parseFloat = min + (max - min) * parseFloat;
            }
            displayLocatorUnitConicLength = parseFloat;
        }

        
        
        text = RvXmlHelper.getTextValue( displayMgrTopViewEl, "displayTypeColor" );
        // Integer.parseInt throws NumberFormatException on text such as "1.0", with the same
        // partial-read effect as a failed float parse.
        if (text != null)
        	displayTypeColor = Integer.parseInt( text );

        
        
        text = RvXmlHelper.getTextValue( displayMgrTopViewEl, "displayLocatorTextFontName" );
        if (text != null)
        	displayLocatorTextFontName = text;
        
        
        
        text = RvXmlHelper.getTextValue( displayMgrTopViewEl, "displayLocatorTextFontType" );
        if (text != null)
        	displayLocatorTextFontType = Integer.parseInt( text );
        
        
        
        text = RvXmlHelper.getTextValue( displayMgrTopViewEl, "displayItemLineUnitSize" );
        if (text != null)
        	displayItemLineUnitSize = Float.parseFloat( text );

        
        
        text = RvXmlHelper.getTextValue( displayMgrTopViewEl, "displayItemPointUnitSize" );
        if (text != null)
        {
        	float parseFloat =  Float.parseFloat( text );
        	
        	float min = 0.19999999f;
        	float max = 2.5f;
        	// Point sizes between min and 2.5 are kept. Others are read as a percentage of that
        	// span. For example, 50 becomes 0.5 and then min + 0.5 × (2.5 − min), about 1.35.
        	if (parseFloat > max || parseFloat < min)
        	{
        		parseFloat = parseFloat / 100.0f;
        		parseFloat = min + (parseFloat) * (max - min);
        	}

        	displayItemPointUnitSize = parseFloat;        	        	        	
        }

        
        
        text = RvXmlHelper.getTextValue( displayMgrTopViewEl, "displayItemTextUnitSize" );
        // The text size, line width and annotation scale are read without any range check.
        if (text != null)
        	displayItemTextUnitSize = Float.parseFloat( text );

        
        
        text = RvXmlHelper.getTextValue( displayMgrTopViewEl, "displayItemTextFontName" );
        if (text != null)
        	displayItemTextFontName = text;
        
        
        
        text = RvXmlHelper.getTextValue( displayMgrTopViewEl, "displayItemTextFontType" );
        if (text != null)
        	displayItemTextFontType = Integer.parseInt( text );

        
        
        text = RvXmlHelper.getTextValue( displayMgrTopViewEl, "displayAnnotationScaleFactor" );
        if (text != null)
        	displayAnnotationScaleFactor = Float.parseFloat( text );

        // Cleared even when the element held none of the known settings, so a later buildXML
        // writes the full set of current values.
        isDefault = false;        
    }
}
