package unnamed;

public class DataSetMenu {
}
