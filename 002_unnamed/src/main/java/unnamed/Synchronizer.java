package unnamed;

import java.util.Objects;

/**
 * Two callbacks keeping a settings panel and the settings in step: one shows the settings'
 * values in the panel, the other stores the panel's values in the settings.
 */
class Synchronizer {

	private final Runnable toPanel;
	private final Runnable toSettings;

	Synchronizer(Runnable toPanel, Runnable toSettings) {
		this.toPanel = Objects.requireNonNull(toPanel);
		this.toSettings = Objects.requireNonNull(toSettings);
	}

	/** Shows the settings' values in the panel. */
	void apply() {
		toPanel.run();
	}

	/** Stores the panel's values in the settings. */
	void save() {
		toSettings.run();
	}
}
