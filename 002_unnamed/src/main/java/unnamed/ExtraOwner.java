package unnamed;

public interface ExtraOwner {
}
