package app.filter;

import unnamed.DefaultSettings2;
import unnamed.ItemListener3;
import unnamed.Listener3;
import unnamed.Reporter;
import unnamed.Settings3;

/**
 * The document of the demolition work as the jobs see it: the tasks they report their progress through,
 * each shown as a progress entry of the application's notification list (as
 * demolition.RvDemoManager.createDemoProgressNotif does in part 001).
 */
public final class Document2 {

	private static final Document2 instance = new Document2();

	private Document2() {
	}

	public static Document2 getInstance() {
		return instance;
	}

	/**
	 * A progress entry for a task under the title, added to the notification list at 0 %; without a list,
	 * the reporter of the jobs given none.
	 */
	public Reporter startTask(String title) {
		Settings3 settings = Settings3.getInstance();
		Listener3 list = settings == null ? null : settings.getListener();
		ItemListener3 entry = list == null ? null : list.addFromArgs(title, 0f);
		return entry instanceof Reporter ? (Reporter) entry : DefaultSettings2.defaultReporter;
	}
}
