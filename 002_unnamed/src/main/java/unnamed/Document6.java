package unnamed;

public class Document6 {
}
