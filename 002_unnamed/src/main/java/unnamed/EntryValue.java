package unnamed;

public class EntryValue {
}
