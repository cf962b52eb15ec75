package unnamed;

public class FilterBase {
}
