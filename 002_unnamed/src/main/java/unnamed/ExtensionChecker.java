package unnamed;

public class ExtensionChecker {
}
