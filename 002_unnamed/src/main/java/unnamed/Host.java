package unnamed;

public interface Host {
}
