package unnamed;

/** An import form whose start button follows the validity of its inputs. */
public interface ImportDialog2 {

	/** Enables the start button when the inputs are complete. */
	void updateStartEnabled();
}
