package unnamed;

import java.awt.Component;
import java.util.List;

/** An entry of a message or progress list, numbered by its list and found by its names. */
public interface ItemListener3 {

	int getId();

	void setId(int id);

	/** The component showing the entry in the given display mode. */
	Component createComponent(DisplayMode mode);

	List<String> getNames();
}
