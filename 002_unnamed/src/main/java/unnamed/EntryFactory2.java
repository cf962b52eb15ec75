package unnamed;

public interface EntryFactory2 {
}
