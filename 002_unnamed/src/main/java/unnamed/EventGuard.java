package unnamed;

public class EventGuard {
}
