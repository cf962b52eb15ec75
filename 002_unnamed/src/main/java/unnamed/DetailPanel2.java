package unnamed;

public class DetailPanel2 {
}
