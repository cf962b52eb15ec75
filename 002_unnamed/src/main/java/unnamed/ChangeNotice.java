package unnamed;

/**
 * Change notice handled by a {@link ChangeNoticeListener}.
 */
public class ChangeNotice extends BaseEvent {
}
