package unnamed;

public class DefaultItem {
}
