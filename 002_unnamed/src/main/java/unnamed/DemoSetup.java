package unnamed;

public class DemoSetup {
}
