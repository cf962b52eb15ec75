package unnamed;

/** An import form whose start button follows the validity of its inputs. */
public interface ImportForm {

	/** Enables the start button when the inputs are complete. */
	void updateStartEnabled();
}
