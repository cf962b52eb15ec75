package unnamed;

public class PickTester {}
