package welrovik;

import inout.ScreenshotManager;

import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;

/**
 * Toggle button bound to one annotation tool; clicking the tool that is already active switches
 * annotation off instead of reselecting it.
 */
public class AnnotationToggleButton extends JToggleButton
{
	private ToolProperties m_type;
	public AnnotationToggleButton(String string, ScreenshotManager manager, ButtonGroup group, ToolProperties type) 
	{
		super(string);
		m_type = type;
		addActionListener(e -> 
		{
			// Retrieve current type and check if currently selected button has already been selected
			//	in this case, the button was just deselected
			ToolProperties currentType = manager.getAnnotationMode();
			// The current mode is read before cleanup, because the comparison below needs the mode
			// that was active before this click.
			manager.cleanAnnotation();
			
			if(currentType == m_type)
			{
				group.clearSelection();
			}
			else
			{
				manager.initAnnotation(m_type);
			}
			// Runs on both branches so the property panel reflects either the new tool or no tool.
			manager.readPropertiesAndUpdatePropertyPanel();
		});
	}
}
