/*
 * Reads a cone's half angle and height text from XML; the height is a constant, or a multiple of
 * the diameter when the text ends in D.
 */
package util.config;

import io.xml.RvXmlHelper;

import org.w3c.dom.Element;

public class ConeTemplateItemConfig
{
	private float halfAngle;
	private String heightString;
	
	private boolean isHeightFormula = false;
	private float heightConstant = 1.0f;
	
	public float getHalfAngle()
	{
		return halfAngle;
	}
	
	public void readXML(Element ele)
	{
		halfAngle = (float)RvXmlHelper.getDoubleAttribute(ele, "halfAngle", 45.0);
		heightString = RvXmlHelper.getTextAttribute(ele, "height");
		parseHeight();
	}
	
	public float computeHeight(float diameter)
	{
		if (isHeightFormula)
		{
			return heightConstant * diameter;
		}
		else
		{
			return heightConstant;
		}
	}
	
	private void parseHeight()
	{
		String strConst = heightString;
		// For example, "1.5D" gives 1.5 × diameter, while "2" gives 2 for any diameter.
		if (heightString.endsWith("D"))
		{
			isHeightFormula = true;
			strConst = heightString.substring(0, heightString.length() - 1);
		}
		heightConstant = Float.parseFloat(strConst);
	}
}
