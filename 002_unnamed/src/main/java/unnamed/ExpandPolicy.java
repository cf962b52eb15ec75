package unnamed;

public class ExpandPolicy {
}
