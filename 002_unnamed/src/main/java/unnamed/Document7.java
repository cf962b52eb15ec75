package unnamed;

public class Document7 {
}
