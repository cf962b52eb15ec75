package unnamed;

public class Holder<T> {
}
