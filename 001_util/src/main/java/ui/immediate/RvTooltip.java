package ui.immediate;

import java.awt.Color;

import rv3D.NotNull;

import util.RvTranslation;

/**
 * 
 * A class that holds the text and some formatting informations about the tooltip
 * 
 * It should be generated and affected to a RvComponent, that will aggregate this object.
 *
 */
public class RvTooltip {

	private RvTranslation m_text;
	private RvComponentTheme m_theme;


	public  RvTooltip(@NotNull RvTranslation tooltipText, @NotNull RvComponentTheme theme) {
		m_text	= tooltipText; 
		m_theme = theme;
	}


	public String getText(){
		// Returns an empty string when no text is set, so callers never get null.
		if(m_text != null) {
			return m_text.toString();
		}
		return "";
	}

	public RvComponentTheme getTheme() {
		return m_theme;
	}

	public Color getThemeColor(@NotNull RvComponentTheme.TooltipColors type) {
		// Without a theme every color lookup yields null.
		if(m_theme != null) {
			return m_theme.getThemeColor(type);
		}
		else {
			return null;
		}
	}
	
	public void setText(@NotNull RvTranslation newTooltipText) {
		m_text = newTooltipText;
	}

}
