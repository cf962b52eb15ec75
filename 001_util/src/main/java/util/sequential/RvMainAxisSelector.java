/*
 * Asks for one item that has a main axis and returns that axis as the result. The selection
 * captured in the no-argument constructor is restored when the result is selected, and the result
 * is reported as SILENT.
 */
package util.sequential;

import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;

import java.util.List;

import javax.swing.JToolBar;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;

public class RvMainAxisSelector extends RvSequentialSelector
{
	/**
	 * Set only by the no-argument constructor. The other constructors leave it null, and
	 * selectResult then restores nothing.
	 */
	RvDEItem m_itemToMimic; // item selected again once the sequence ends

	public RvMainAxisSelector()
	{
		super();
		m_itemToMimic = RvSelectionManager.getSelectedItem();
	}
	public RvMainAxisSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
	{
		super(contextualMenuItems, iIconSize);
	}
	public RvMainAxisSelector(JToolBar toolbar, int iIconSize)
	{
		super(toolbar, iIconSize);
	}
	@Override
	public List<RvSelectionStage> createStages()
	{
		return RvUtil.listOf(
				new RvSelectionStage(RvDEItem.class, new RvTranslation	("Sequential.ttc.selectItemAxis"),
																					"cursorSelect")
			);
	}

	@Override
	public RvTranslation getMenuCaption()
	{
		return new RvTranslation("ContextualMenuManager.createEllipseFromCylinderPlane");
	}
	@Override
	public String getMenuIcon()
	{
		return "icons/toolbar/sequential/Fr-ellipse-plane-cylinder.png";
	}

	@Override
	public boolean canAddItem(Object obj)
	{
		if (!super.canAddItem(obj))
		{
			return false;
		}
		RvDEItem item = (RvDEItem)obj;
		// Items whose getMainAxis(false) is null are refused, so compileResult only runs on items
		// that produced an axis with that flag.
		if (item.getMainAxis(false) != null)
		{
			return true;
		}
		return false;
	}
	@Override
	public Object compileResult()
	{
		RvDEItem itemCyl = (RvDEItem)m_vSelectedItems.get(0);
		return itemCyl.getMainAxis(true);
	}

	@Override
	protected SequenceResult selectResult(Object result)
	{
		if (m_itemToMimic != null)
		{
			RvSelectionManager.getCurrent().selectElement(m_itemToMimic);
		}
		return SequenceResult.SILENT;
	}
}
