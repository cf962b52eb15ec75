package unnamed;

public enum ChangeCategory {
    MODIFY;
}
