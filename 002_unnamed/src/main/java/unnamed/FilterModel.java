package unnamed;

public interface FilterModel {
}
