/*
 * Contract for adding and removing Runnable listeners, implemented by ListenerList.
 */
package unnamed;

public interface ListenerRegistry {

	void addListener(Runnable listener);
		
	void removeListener(Runnable listener);

}
