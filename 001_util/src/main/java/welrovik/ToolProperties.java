/*
 * Describes each annotation tool by which choosers its options panel shows and by a default size.
 * Every constant passes six constructor values, and the getters only read them back. SaveData is a
 * separate mutable holder for the values those choosers carry.
 */
package welrovik;

import java.awt.Color;

/**
 * A list of all possible annotations.
 */
public enum ToolProperties 
{
	NOTHING		(false, 0, false, false, false, false),
	ARROWS 		(true, 1, true, true,false, false),
	RECTANGLES 	(true, 1, true, false,true, false),
	CIRCLES 	(true, 1, true, false,true, false),	
	/**
	 * TEXTS has no thickness chooser but does have a text size chooser, and its default size of 20
	 * is much larger than the 1 used by the shape tools.
	 */
	TEXTS 		(false, 20, true, false, true,true);
	
	private boolean m_hasThicknessChooser = false;
	private boolean m_hasTextSizeChooser = false;
	private int m_defaultSize;
	private boolean m_hasColorChooser = false;
	private boolean m_hasSeveralForms = false;
	private boolean m_hasColorBackgroundChooser = false;

	
	/**
	 * The argument order is thickness chooser, default size, colour chooser, several forms,
	 * background colour chooser, text size chooser; the first flag sets m_hasThicknessChooser.
	 */
	private ToolProperties(boolean hasSizeChooser, int defaultSize, boolean hasColorChooser, boolean hasSeveralForms, boolean hasBackgroudColorChooser, boolean hasTextSizeChooser)
	{
		m_hasThicknessChooser = hasSizeChooser;
		m_defaultSize = defaultSize;
		m_hasColorChooser = hasColorChooser;
		m_hasSeveralForms = hasSeveralForms;
		m_hasColorBackgroundChooser = hasBackgroudColorChooser;
		m_hasTextSizeChooser = hasTextSizeChooser;
	}

	public boolean hasThicknessChooser() 
	{
		return m_hasThicknessChooser;
	}

	public int getDefaultSize() {
		return m_defaultSize;
	}

	public boolean hasColorChooser() 
	{
		return m_hasColorChooser;
	}
	public boolean hasBackgroundColorChooser() 
	{
		return m_hasColorBackgroundChooser;
	}

	public boolean hasSeveralForms() 
	{
		return m_hasSeveralForms;
	}
	public boolean hasTextSizeChooser()
	{
		return m_hasTextSizeChooser;
	}
	
	
	
	/**
	 * Store all data carried in the buttons of the tool.
	 */
	public static class SaveData
	{
		public int thickness = 8;
		public int textSize = 50;
		public Color foreground = Color.RED;
		/**
		 * Opaque-free white: the alpha of 0f makes the default background fully transparent.
		 */
		public Color background = new Color(1f,1f,1f,0f);
	}
}
