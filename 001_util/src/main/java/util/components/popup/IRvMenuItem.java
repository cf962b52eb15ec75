package util.components.popup;

import javax.swing.Icon;
import javax.swing.JComponent;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.components.RvComponentPopupMenu;

/**
 * Elément d'un menu contextuel.
 * <p>
 * Les setters renvoient l'item pour pouvoir chaîner les appels.
 * </p>
 */
public interface IRvMenuItem {

	/** Hauteur d'une ligne de menu (icone 16 et marges) */
	int ROW_HEIGHT = 24;

	/** @return le composant Swing de l'item */
	JComponent render();

	/**
	 * @param parent
	 * 		le menu qui reçoit le composant
	 * @return le composant Swing de l'item
	 */
	default JComponent render(RvComponentPopupMenu parent) {
		return render();
	}

	/** @return vrai si l'item est lancé par défaut (double-clic) */
	boolean isDefault();

	IRvMenuItem setDefault(boolean val);

	boolean isEnabled();

	IRvMenuItem setEnabled(boolean val);

	/** Désactive l'item */
	default IRvMenuItem disable() {
		return setEnabled(false);
	}

	/** @return vrai si l'item n'est visible qu'en mode avancé */
	boolean isAdvanced();

	IRvMenuItem setAdvanced(boolean val);

	/** Marque l'item comme avancé */
	default IRvMenuItem advanced() {
		return setAdvanced(true);
	}

	IRvMenuItem setProvider(@Nullable IRvPropertyProvider prov);

	/** @return l'objet à l'origine de l'item */
	@Nullable
	IRvPropertyProvider getProvider();

	IRvMenuItem setTitle(@Nullable RvTranslation rvTranslation);

	/** @return le titre traduit, jamais null */
	@NotNull
	String getTitleTranslated();

	IRvMenuItem setIcon(@Nullable Icon icon);

	@Nullable
	Icon getIcon();

	/** @return l'action lancée au clic, jamais null */
	@NotNull
	Runnable getActionWhenClicked();

	/** @return l'action de l'item, null si l'item n'en a pas */
	@Nullable
	default Runnable getAction() {
		return null;
	}

	/** @return vrai si un clic lance une action */
	default boolean hasAction() {
		return false;
	}

	/** @return vrai si l'item n'est affiché qu'en détail, regroupé par provider */
	default boolean isCollapsed() {
		return false;
	}

	/** @return la hauteur de la ligne de l'item */
	default int getRowHeight() {
		return ROW_HEIGHT;
	}
}
