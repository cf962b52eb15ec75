package unnamed;

/**
 * Change notice handled by a {@link ChangeListener2}.
 */
public class ChangeNotice extends BaseEvent {
}
