package unnamed;

public class BoundField {
}
