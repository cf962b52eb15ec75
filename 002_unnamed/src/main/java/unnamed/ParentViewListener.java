package unnamed;

/** Follows the changes of a project tree's view (see ParentView). */
public interface ParentViewListener {

	void onEventOne(ParentViewEvent event);

	void onEventTwo(ParentViewEvent event);

	void onEventThree(ParentViewEvent event);

	void onEventFour(ParentViewEvent event);

	void onEventFive(ParentViewEvent event);
}
