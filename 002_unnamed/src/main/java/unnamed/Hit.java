package unnamed;

public class Hit {
}
