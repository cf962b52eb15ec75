package unnamed;

public class Edit {
}
