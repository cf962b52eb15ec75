package unnamed;

public class Detail {
}
