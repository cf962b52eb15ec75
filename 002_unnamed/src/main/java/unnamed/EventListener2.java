package unnamed;

public interface EventListener2 {
}
