package unnamed;

import java.awt.Frame;

/** The dialog shown while a licence operation (activate, deactivate, modify) runs; the worker hides it when done. */
public class ProgressDialog2 extends license.ProgressDialog {
	private static final long serialVersionUID = 1L;

	public ProgressDialog2(Frame parent, boolean modal) {
		super(parent, modal);
	}
}
