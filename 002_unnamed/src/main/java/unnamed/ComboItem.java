package unnamed;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * A saved settings profile offered in a combo box: the values it sets.
 */
public interface ComboItem {

	/** The type of the files profiles are kept in (see 001 InputControlProfile.BINDING_EXT). */
	NameFilter FILE_TYPE = new NameFilter("bindings");

	Map<PropertyKey, String> getSettings();

	/** The file the profile is kept in, or null when it is kept in none. */
	File getFile();

	/** Writes the values of the profile. */
	void save(DataOutputStream stream) throws IOException;
}
