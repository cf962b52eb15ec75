package unnamed;

public interface FlagOwner {
}
