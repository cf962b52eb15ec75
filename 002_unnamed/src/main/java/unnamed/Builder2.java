package unnamed;

public class Builder2 {
}
