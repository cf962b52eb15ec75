package unnamed;

public class EntryList<T> {
}
