package unnamed;

import java.awt.event.ActionEvent;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.AbstractAction;

import util.HyperPath;

/** Opens the link held by a setting of the entry; nothing is done while the value is empty or has no scheme. */
class HyperlinkCallback extends AbstractAction {

	final AbstractStyleMenu owner;
	private final Accessor entry;
	private final Setting setting;

	HyperlinkCallback(AbstractStyleMenu menu, String name, Accessor entry, Setting setting) {
		super(name);
		this.owner = menu;
		this.entry = entry;
		this.setting = setting;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object value = entry.getOptionValue(setting);
		if (value == null || value.toString().isEmpty()) {
			return;
		}
		try {
			if (value instanceof HyperPath) {
				HyperPath.open((HyperPath) value);
			} else {
				URI uri = new URI(value.toString());
				if (uri.getScheme() != null) {
					HyperPath.open(uri);
				}
			}
		} catch (URISyntaxException ex) {
			Log.Logger2.error(ex.getMessage());
		}
	}
}
