package unnamed;

public class DocumentMenu {
}
