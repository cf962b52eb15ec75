package unnamed;

public class Dialog2 {
}
