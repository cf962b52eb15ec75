package unnamed;

public class DriverEntry {
}
