package util.components.popup;

import javax.swing.Icon;

import rv3D.Nullable;

import util.RvNonTranslation;
import util.RvTranslation;
import util.components.RvIconHelper;

/**
 * Item actif du menu contextuel : un titre, une icone optionnelle et une action au clic.
 */
public class RvMenuItem extends RvPopupMenuItems.Active {

	/** Taille par défaut des icones d'item */
	public static final int ICON_SIZE = 16;

	public RvMenuItem(@Nullable RvTranslation title, boolean isDefault, @Nullable Icon icon, @Nullable Runnable callWhenClicked) {
		super(title, isDefault, icon, callWhenClicked);
	}

	public RvMenuItem(@Nullable RvTranslation title, boolean isDefault, @Nullable String iconPath, @Nullable Runnable callWhenClicked, int iconSize) {
		this(title, isDefault, loadIcon(iconPath, iconSize), callWhenClicked);
	}

	public RvMenuItem(@Nullable RvTranslation title, boolean isDefault, @Nullable String iconPath, @Nullable Runnable callWhenClicked) {
		this(title, isDefault, iconPath, callWhenClicked, ICON_SIZE);
	}

	public RvMenuItem(@Nullable RvTranslation title, @Nullable String iconPath, @Nullable Runnable callWhenClicked) {
		this(title, false, iconPath, callWhenClicked);
	}

	public RvMenuItem(@Nullable RvTranslation title, @Nullable Runnable callWhenClicked) {
		this(title, false, (Icon) null, callWhenClicked);
	}

	/** @param text clé de traduction, ou texte affiché tel quel s'il n'est pas une clé */
	public RvMenuItem(String text, boolean isDefault, @Nullable String iconPath, @Nullable Runnable callWhenClicked) {
		this(toTranslation(text), isDefault, iconPath, callWhenClicked);
	}

	/** @param text clé de traduction, ou texte affiché tel quel s'il n'est pas une clé */
	public RvMenuItem(String text, @Nullable String iconPath, @Nullable Runnable callWhenClicked) {
		this(toTranslation(text), false, iconPath, callWhenClicked);
	}

	/** @param text clé de traduction, ou texte affiché tel quel s'il n'est pas une clé */
	public RvMenuItem(String text, @Nullable Runnable callWhenClicked) {
		this(toTranslation(text), false, (Icon) null, callWhenClicked);
	}

	/** Traduit le texte s'il est une clé connue, sinon le garde tel quel */
	static RvTranslation toTranslation(String text) {
		return RvTranslation.hasString(text) ? new RvTranslation(text) : new RvNonTranslation(text);
	}

	/** Icone du chemin, null sans chemin */
	@Nullable
	static Icon loadIcon(@Nullable String iconPath, int size) {
		if (iconPath == null || iconPath.isEmpty()) {
			return null;
		}
		return RvIconHelper.setImageIcon("", iconPath, size);
	}
}
