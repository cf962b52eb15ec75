package unnamed;

/** Shares the documents of a project submitted for validation: exports a validated one, refuses one. */
public interface ShareHandler {

	/** Publishes the validated document to the shared place. */
	void exportFile(FileItem item);

	/** Withdraws the document from sharing: it was refused. */
	void refuseFile(FileItem item);
}
