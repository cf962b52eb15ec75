/*
 * Shared palette of fixed AWT colors, plus the highlight colors and border ratios for hovered and
 * selected annotations. Helpers shift a color's RGB channels by a fixed amount.
 */
package util;

import java.awt.Color;

public class Rv_DefaultColors 
{
    public static final Color OrangeDark = new Color(242,121,0);
    public static final Color Orange = new Color(255, 200, 0);
    public static final Color OrangeLight = new Color(255,228,138);
    
	public static final Color Red = new Color(220,0,0);
	public static final Color RedLight = new Color(200,170,170);
	
	public static final Color GreenDark = new Color(0,160,0);
	public static final Color Green = new Color(0,220, 0);
	public static final Color GreenLight = new Color(170,200,170);
	
    public static final Color Violet = new Color(112, 85, 164);
    public static final Color VioletLight = new Color(205,175,248);

    public static final Color Cyan = new Color(  0, 255, 255);
    public static final Color Magenta = new Color(255,   0, 255);
    public static final Color Yellow = new Color(255, 255,   0);
    public static final Color Blue = new Color(0, 0, 255);
    public static final Color BlueLight = new Color(135,206,250);
    public static final Color BlueDark = new Color(0,0,139);
    
    public static final Color GrayLight = new Color(225, 225, 225);

    /**
     * Alias, not a separate color: selection and selected annotation borders both use OrangeLight.
     */
    public static final Color selectedColor = OrangeLight;
    
    /**
     * Hovered borders use half the ratio of selected ones, 0.05 against 0.1.
     */
    public final static float annotationborderRatioHovered = 0.05f;
    public final static Color annotationborderColorHovered = OrangeDark;
    public final static float annotationborderRatioSelected = 0.1f;
    public final static Color annotationborderColorSelected = selectedColor;

    
    /**
     * slightly darkens color {@param c} by value {@param val}.
     * 0<{@param val}<256
     */
    public static Color Darker(Color c, int val)
    {
        // Each channel drops by val and clamps at 0, and alpha is kept. Example: Orange
        // (255,200,0) with val 30 gives (225,170,0).
        int cr= c.getRed()-val;
        int cg= c.getGreen()-val;
        int cb= c.getBlue()-val;
        if(cr<0) cr=0;
        if(cg<0) cg=0;
        if(cb<0) cb=0;
        Color nc=new Color(cr,cg,cb,c.getAlpha());
        return nc;
    }
    
    /**
     * slightly brigthens color {@param c} by value {@param val}.
     * 0<{@param val}<256
     */

    public static Color Brighter(Color c, int val)
    {
        // Each channel rises by val and clamps at 255, and alpha is kept. Example: Orange
        // (255,200,0) with val 30 gives (255,230,30).
        int cr= c.getRed()+val;
        int cg= c.getGreen()+val;
        int cb= c.getBlue()+val;
        if(cr>255) cr=255;
        if(cg>255) cg=255;
        if(cb>255) cb=255;
        Color nc=new Color(cr,cg,cb,c.getAlpha());
        return nc;
    }

}
