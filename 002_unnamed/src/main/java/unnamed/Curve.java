package unnamed;

public class Curve {
}
