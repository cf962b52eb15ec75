package unnamed;

/** A row of a timeline table: an item placed on a period of the timeline. */
public interface TimelineItem {

	TimeSlot getPeriod();
}
