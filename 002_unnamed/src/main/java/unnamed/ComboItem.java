package unnamed;

import java.util.Map;

/**
 * A saved settings profile offered in a combo box: the values it sets.
 */
public interface ComboItem {

	Map<SettingKey, String> getSettings();
}
