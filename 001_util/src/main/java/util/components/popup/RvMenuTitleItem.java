/*
 * Builds the title row of a context menu, showing bold text and an optional icon. It gets the menu
 * item from the shared simpleRender and then changes only its font.
 */
package util.components.popup;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

import rv3D.Nullable;

import util.RvTranslation;

/**
 * Titre du menu contextuel : texte en gras, sans action.
 */
public class RvMenuTitleItem extends RvPopupMenuItems.Inactive {

	public RvMenuTitleItem(@Nullable RvTranslation title) {
		super(title, (Icon) null);
	}

	/**
	 * A null or empty path gives no icon; otherwise the icon is loaded at the default item size of
	 * 16.
	 */
	public RvMenuTitleItem(@Nullable RvTranslation title, @Nullable String iconPath) {
		super(title, RvMenuItem.loadIcon(iconPath, RvMenuItem.ICON_SIZE));
	}

	public RvMenuTitleItem(@Nullable RvTranslation title, @Nullable Icon icon) {
		super(title, icon);
	}

	/** {@inheritDoc} */
	@Override
	public JComponent render() {
		JMenuItem menuItem = RvPopupMenuItems.simpleRender(this);
		menuItem.setFont(menuItem.getFont().deriveFont(Font.BOLD));
		// The new component is kept in m_latest, as the group render also does.
		m_latest = menuItem;
		return menuItem;
	}
}
