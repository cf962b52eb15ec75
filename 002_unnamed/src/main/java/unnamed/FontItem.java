package unnamed;

public class FontItem {
}
