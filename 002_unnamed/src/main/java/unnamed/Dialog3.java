package unnamed;

public class Dialog3 {
}
