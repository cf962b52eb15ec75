package unnamed;

import java.util.EventListener;
import java.util.Map;

public interface Item {

	Category getCategory();
	boolean isSkipped();
	String getGroupKey();
	int getLineNumber();
	Map<String, EventListener> getListeners();
}
