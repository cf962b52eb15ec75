package util.components.popup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.gen.RvUtil;

/**
 * Sous-menu du menu contextuel, qui regroupe des {@link IRvMenuItem}.
 */
public class RvMenuItemGroup extends RvPopupMenuItems.Base {

	/** Items du sous-menu */
	private final List<IRvMenuItem> m_items = new ArrayList<>();

	public RvMenuItemGroup(@Nullable RvTranslation title) {
		this(title, (Icon) null);
	}

	public RvMenuItemGroup(@Nullable RvTranslation title, @Nullable Icon icon) {
		setTitle(title);
		setIcon(icon);
	}

	public RvMenuItemGroup(@Nullable RvTranslation title, @Nullable String iconPath) {
		this(title, RvMenuItem.loadIcon(iconPath, RvMenuItem.ICON_SIZE));
	}

	/**
	 * Ajoute des items, les null sont ignorés.
	 * @return ce groupe
	 */
	public RvMenuItemGroup add(IRvMenuItem... items) {
		if (items != null) {
			for (IRvMenuItem item : items) {
				if (item != null) {
					m_items.add(item);
				}
			}
		}
		return this;
	}

	/**
	 * Ajoute des items, les null sont ignorés.
	 * @return ce groupe
	 */
	public RvMenuItemGroup add(@Nullable Collection<? extends IRvMenuItem> items) {
		if (items != null) {
			for (IRvMenuItem item : items) {
				if (item != null) {
					m_items.add(item);
				}
			}
		}
		return this;
	}

	/** @return vrai si le groupe n'a pas d'item */
	public boolean isEmpty() {
		return m_items.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	@NotNull
	public Runnable getActionWhenClicked() {
		// a group run as the default item runs its own first enabled default item
		for (IRvMenuItem item : m_items)
			if (item.isDefault() && item.isEnabled())
				return item.getActionWhenClicked();
		return RvUtil.DO_NOTHING;
	}

	/** {@inheritDoc} */
	@Override
	public JComponent render() {
		JMenu menu = new JMenu(getTitleTranslated());
		menu.setIcon(getIcon());
		menu.setEnabled(isEnabled() && !m_items.isEmpty());
		for (IRvMenuItem item : m_items) {
			menu.add(item.render());
		}
		m_latest = menu;
		return menu;
	}
}
