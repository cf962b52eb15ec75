package unnamed;

/**
 * Told of the events of the component it listens to.
 */
public interface ChangeNoticeListener {

	void handle(ChangeNotice event);
}
