/*
 * Lists the states of a shared group, each with a translation key built from a fixed prefix and an
 * icon path, and turns a state into button features for display.
 */
package subscriptions;

import java.nio.file.Path;
import java.nio.file.Paths;

import rv3D.NotNull;

import util.RvTranslation;
import util.components.ButtonFeatures;

public enum ShareState {

	UNDEFINED("undef", "undef"), 
	NEW("new", "icons/dialogues/new.png"),
	UP_TO_DATE("upToDate", "icons/dialogues/check_ok_small.png"),
	OUTDATED("outDated", "icons/dialogues/refresh.png"),
	DELETED("deleted", "icons/dialogues/deleted.png"), 
	ERROR("error", "icons/dialogues/warning_small.png");

	public static final String PREFIX = "Dialog_SubscriptionsManager.ttc.";

	/**
	 * Built from PREFIX plus the suffix, for example "Dialog_SubscriptionsManager.ttc.upToDate".
	 */
	private final RvTranslation m_name;
	private final String m_sIconName;

	public String getName() {
		return m_name.toString();
	}

	/**
	 * Uses the declaration order, so reordering the constants changes each index.
	 */
	public int getIndex() {
		return this.ordinal();
	}

	public String geticonName() {
		return m_sIconName;
	}

	public String getDescription() {
		return m_name.getTooltip().toString();
	}

	ShareState(@NotNull String nameSuffix, @NotNull String sIconName) {
		m_name = new RvTranslation(PREFIX + nameSuffix);
		m_sIconName = sIconName;
	}

	/**
	 * Splits the icon path into folder and file, so "icons/dialogues/new.png" gives folder
	 * "icons/dialogues" and icon "new.png"; caption and tooltip both come from the state's
	 * translation.
	 */
	public ButtonFeatures compile() {
		ButtonFeatures buttonFeatures = new ButtonFeatures();
		// split it in two
		final Path p = Paths.get(this.geticonName());
		// UNDEFINED's icon "undef" has no parent folder, so getParent() returns null and an empty
		// folder is used for it.
		final Path parent = p.getParent();
		buttonFeatures.m_pathIcons = parent == null ? "" : parent.toString();
		buttonFeatures.icon(p.getFileName().toString());
		buttonFeatures.m_trCaption = m_name;
		buttonFeatures.m_trTooltip = m_name.getTooltip();
		return buttonFeatures;
	}
}
