package unnamed;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * The settings shown together on one panel under a name (see EditorFactory.buildPanel): the accessor their
 * menu entries are made for. The settings are streamed again on each call, so the iterable must allow that.
 */
@SuppressWarnings("rawtypes")
class SettingGroup implements Accessor {

	private final Iterable<Setting> settings;
	private final String name;

	SettingGroup(Iterable<Setting> settings, String name) {
		this.settings = settings;
		this.name = name;
	}

	@Override
	public Stream<Setting> getSettings() {
		return StreamSupport.stream(this.settings.spliterator(), false);
	}

	@Override
	public String getName() {
		return this.name;
	}
}
