package unnamed;

public class DataWriter {
}
