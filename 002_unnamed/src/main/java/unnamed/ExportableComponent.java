package unnamed;

public interface ExportableComponent {
}
