package unnamed;

public class FilterMenu {
}
