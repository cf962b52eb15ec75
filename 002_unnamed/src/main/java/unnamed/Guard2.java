package unnamed;

public class Guard2 {
}
