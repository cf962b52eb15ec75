package unnamed;

public class HelpInfo {
}
