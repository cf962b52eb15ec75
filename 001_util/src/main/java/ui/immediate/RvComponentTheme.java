/*
 * Holds the background, foreground and text colours plus the font for one component, and maps a
 * TooltipColors value to the matching colour.
 */
package ui.immediate;

import java.awt.Color;
import java.awt.Font;

import rv3D.NotNull;

import util.logging.Rvlog;

/**
 * A theme to give specific colors to one component.
 */
public class RvComponentTheme {

    private Color 	m_background, m_textColor, m_foreground;
    private Font  	m_textFont;

    public RvComponentTheme(@NotNull Color background, @NotNull Color foreground, @NotNull Color text, @NotNull Font font) 
    {
        m_background = background;
        m_textColor = text; 
        m_foreground = foreground;
        m_textFont = font;
    }


    public enum TooltipColors {
        BACKGROUND,
        FOREGROUND,
        TEXT
    }

    public Color getThemeColor(@NotNull TooltipColors type)
    {
        // A null type yields null instead of an exception; the default branch is reached only by
        // an enum constant that has no case here.
        if (type == null) return null;

        switch (type)
        {
            case BACKGROUND :
                return m_background;
            case FOREGROUND :
                return m_foreground;
            case TEXT : 
                return m_textColor;
            default :
                Rvlog.logger.error("No color define for following type : " + type);
                return null;
        }
    }

    public Font textFont()
    {
        return m_textFont;
    }

}
