package unnamed;

public class HeaderPanel {
}
