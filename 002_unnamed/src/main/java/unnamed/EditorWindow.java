package unnamed;

import javax.swing.JFrame;

/**
 * Window editing the properties of a target item; unless the edit was abandoned, the
 * edited values are applied to the target when the window closes.
 */
public class EditorWindow extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Set when the edit is abandoned: the values are then not applied on closing.
	 */
	boolean modified;
	final ApplicationState context;
	final ProjectItem target;
	private final XmlProperties values = new XmlProperties();

	public EditorWindow(String title, ApplicationState context, ProjectItem target) {
		super(title);
		this.context = context;
		this.target = target;
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new OwnerCloseListener(this));
	}

	public XmlProperties getValues() {
		return values;
	}
}
