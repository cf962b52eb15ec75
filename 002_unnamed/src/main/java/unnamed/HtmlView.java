package unnamed;

public class HtmlView {
}
