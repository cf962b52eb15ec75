package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

/** The observers of each option of an object, told the new value when the option changes. */
@SuppressWarnings("deprecation")
public class ObserverList {

	private final Map<Setting, List<Observer>> observers = new LinkedHashMap<>();

	public void add(Setting option, Observer observer) {
		this.observers.computeIfAbsent(option, k -> new ArrayList<>()).add(observer);
	}

	public void addObserver(Setting option, Observer observer) {
		add(option, observer);
	}

	public void remove(Setting option, Observer observer) {
		List<Observer> list = this.observers.get(option);
		if (list != null) {
			list.remove(observer);
		}
	}

	public void removeObserver(Setting option, Observer observer) {
		remove(option, observer);
	}

	/** Tells the observers of the option its new value. */
	public void fire(Setting option, Object value) {
		List<Observer> list = this.observers.get(option);
		if (list != null) {
			for (Observer o : new ArrayList<>(list)) {
				o.update(null, value);
			}
		}
	}
}
