/*
 * Deprecated label context menu that passes all its arguments unchanged to RvContextMenuHelper.
 */
package properties;

import javax.swing.JLabel;

import util.components.RvContextMenuHelper;

@Deprecated
public class Copy_ContextMenu extends RvContextMenuHelper {




	public Copy_ContextMenu(JLabel label, String Menuitemtext, String excludetochar ,boolean fromTooltip )
	{
		super(label, Menuitemtext, excludetochar ,fromTooltip );
	}

}
