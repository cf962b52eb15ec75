package unnamed;

public class DefaultSettings2 {
}
