package util.components.popup;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.components.RvIconHelper;
import util.gen.RvUtil;

/**
 * Différents items pour le menu contextuel.
 */
public class RvPopupMenuItems {

	private RvPopupMenuItems() {
		// ignore
	}

	/**
	 * Render simple de JMenuItem.
	 * <p>
	 * Amélioration :
	 * <ul>
	 * <li>utilise le texte traduit de l'item.</li>
	 * <li>prend en compte l'état enabled de l'item.</li>
	 * <li>adapte la hauteur du menu à celle de la ligne de l'item.</li>
	 * </ul>
	 * </p>
	 * 
	 * @param item 
	 * 		l'item pour lequel créer le menu item
	 * 
	 * @return 
	 * 		le menu item résultant
	 */
	public static JMenuItem simpleRender(IRvMenuItem item ) {
		// The row height replaces the preferred height, and the same amount is added to the width.
		// For example, a preferred size of 120x20 with a row height of 24 becomes 144x24, which
		// leaves room for the icon.
		JMenuItem menuItem = new JMenuItem(item.getTitleTranslated());
		
		Dimension dim = menuItem.getPreferredSize();
		dim.height = item.getRowHeight();
		dim.width += dim.height;

		menuItem.setPreferredSize(dim);

		menuItem.setEnabled(item.isEnabled());
		menuItem.setIcon(item.getIcon());
		if (item.isDefault()) {
			// The default item is shown in bold, the same item executeDefaultItem runs.
			menuItem.setFont(menuItem.getFont().deriveFont(Font.BOLD));
		}
		
		return menuItem;
	}

	/** Base des composants */
	abstract static class Base implements IRvMenuItem {
	
		/**
		 * This holds the last rendered component, so setTitle can update text already on screen.
		 * It stays null until a subclass assigns it.
		 */
		protected JMenuItem m_latest;
		protected boolean m_isEnabled = true;
		protected boolean m_isDefault;
		protected boolean m_isAdvanced;
	
		@Nullable protected RvTranslation m_title;
		@Nullable protected Icon m_icon;
		protected IRvPropertyProvider m_provider;
		
		/** {@inheritDoc} */
		@Override
		public boolean isDefault() {			
			return m_isDefault;
		}
		
		/** {@inheritDoc} */
		@Override
		public boolean isEnabled() {			
			return m_isEnabled;
		}
		
		/** {@inheritDoc} */
		@Override
		public IRvMenuItem setEnabled(boolean val) {
			m_isEnabled = val;
			return this;
		}
		
		/** {@inheritDoc} */
		@Override
		public boolean isAdvanced() {			
			return m_isAdvanced;
		}
		
		/** {@inheritDoc} */
		@Override
		public IRvMenuItem setAdvanced(boolean val) {
			m_isAdvanced = val;
			return this;
		}
		
		@Override
		public IRvMenuItem setProvider(IRvPropertyProvider prov) {
			m_provider = prov;
			return this;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public IRvPropertyProvider getProvider() {			
			return m_provider;
		}
		
		/**
		 * Définit si l'item est l'item par défaut.
		 * <p>
		 * Evitons les mauvaises surprises.
		 * </p>
		 * <p>
		 * Cette méthode doit être appelée avant l'ajout dans le {@link RvPopupContent}.
		 * Et comme sa portée n'est pas implémenté,
		 * il faut juste s'assurer qu'aucun {@link IRvMenuItem} n'ait d'item par défaut.
		 * </p>
		 */
		@Override
		public IRvMenuItem setDefault(boolean val) {
			// Nothing here checks for another default item. executeDefaultItem keeps only the
			// first enabled one, so several defaults in one popup only trigger a warning.
			m_isDefault = val;
			return this;
		}
		
		/**
		 * {@inheritDoc}
		 * <p>
		 * Changement si déjà rendu.
		 * <p>
		 */
		@Override
		public final IRvMenuItem setTitle(@Nullable RvTranslation rvTranslation) {
			m_title = rvTranslation;
			if (m_latest != null) {
				// getTitleTranslated is used instead of m_title, so subclasses that override it,
				// such as Toggle, also control the refreshed text.
				m_latest.setText(getTitleTranslated());
			}
			return this;
		}
		
		/** 
		 * Renvoi le texte traduit si existant.<p>
		 * 
		 * Pour les instances sans {@link RvTranslation}
		 * et qui n'utilisent pas {@link IRvMenuItem#setTitle(RvTranslation)} la
		 * redéfinition de cette méthode est nécessaire.
		 */
		@Override
		@NotNull
		public String getTitleTranslated() {
			// A null title gives an empty string, never null, which keeps the @NotNull contract
			// for renderers.
			return m_title == null ? "" : m_title.toString();
		}
		
		/** {@inheritDoc} */
		@Override
		public IRvMenuItem setIcon(Icon icon) {
			m_icon = icon;
			return this;
		}
		
		@Override
		public Icon getIcon() {
			return m_icon;
		}
	}

	/**
	 * Item inactif par défaut.
	 */
	abstract static class Inactive extends Base {
	
		Inactive() {}
		public Inactive(@Nullable RvTranslation stringID, String icon) {
			setTitle(stringID);
			// The icon name is looked up with an empty folder and a size of 16.
			setIcon(RvIconHelper.setImageIcon("", icon, 16));  //$NON-NLS-1$
		}
	
		public Inactive(@Nullable RvTranslation stringID, Icon icon) {
			setTitle(stringID);
			setIcon(icon);
		}
		
		/** {@inheritDoc} */
		@Override
		public boolean isEnabled() {
			// This subclass is always disabled and never the default, whatever setEnabled or
			// setDefault stored. So executeDefaultItem never picks a Separator or a Toggle.
			return false;
		}
		
		/** {@inheritDoc} */
		@Override
		public boolean isDefault() {
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public Runnable getActionWhenClicked() {
			return RvUtil.DO_NOTHING;
		}
	}
	
	/**
	 * Item actif, qui lance une action au clic.
	 */
	public abstract static class Active extends Base implements ActionListener {

		/** Action à lancer au clic */
		@NotNull protected 	final 	Runnable m_runnable;
		
		/**
		 * 
		 * @param title
		 * 		titre de l'item
		 * @param isDefault 
		 * 		vrai si l'item est le seul de ce popup à être activable par double-clic / mouse-click
		 * @param icon 
		 * 		image optionnelle de l'item
		 * @param callWhenClicked
		 * 		callback appelé lors d'un clic sur l'item
		 */
		public Active(	@Nullable	RvTranslation title,
						final 		boolean isDefault,
						@Nullable	Icon icon,
						@Nullable 	Runnable callWhenClicked
					) {
			setTitle(title);
			m_isDefault = isDefault;
			m_icon = icon;
			// A null callback is replaced by DO_NOTHING, so m_runnable is never null after
			// construction.
			m_runnable = callWhenClicked == null ? RvUtil.DO_NOTHING : callWhenClicked;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		@Nullable
		public Runnable getAction() {
			return m_runnable;
		}
		
		/** {@inheritDoc} */
		@Override
		@NotNull
		public Runnable getActionWhenClicked() {
			if (m_runnable == null) {
				return RvUtil.DO_NOTHING;
			}
			return m_runnable;
		}
		
		/** {@inheritDoc} */
		@Override
		public boolean hasAction() {
			// Items are compared by identity with the shared DO_NOTHING, so an item built with a
			// null callback reports that it has no action.
			if (getActionWhenClicked() != RvUtil.DO_NOTHING) {
				return true;
			}
			return false;
		}
		
		/** {@inheritDoc} */
		@Override 
		public void actionPerformed(ActionEvent e) {
			getActionWhenClicked().run();
		}
		
		/** {@inheritDoc} */
		@Override
		public JComponent render() {
			JMenuItem menuItem = simpleRender(this);
			menuItem.addActionListener(this);
			// This repeats the enabled state already set in simpleRender, after the listener is
			// attached.
			menuItem.setEnabled(isEnabled());
			return menuItem;
		}
	}

}
