package unnamed;

/**
 * The menu of the actions on the documents of a project.
 */
public class DocumentMenu {
	private DocumentMenu() {
	}

	/** Takes the document out of the document holding it. */
	public static void detach(ProjectDocument document) {
		if (document != null) {
			document.detach();
		}
	}
}
