package unnamed;

public class HandleState {
}
