package unnamed;

import rv3D.Nullable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Base class of panels that display one target object at a time and refresh
 * themselves when that target changes.
 */
public abstract class ChangeAwarePanel extends JPanel implements ActionListener {

	protected static final String RESOURCE_KEY;

	/** The object currently represented in this panel */
	protected ExecutionContext target;
	/** True after a change has been reported to be pending */
	protected boolean changed;
	/** True while change events are ignored */
	private boolean suspended;
	/** A registry of handlers, keyed by target class */
	protected static Map<Class<? extends ExecutionContext>, ItemProvider> handlers;
	/** The workspace owning this panel */
	protected Workspace owner;

	private static int variant;

	/**
	 * @return the workspace owning this panel
	 */
	public Workspace getOwner() {
		return owner;
	}

	/**
	 * Suspend or resume processing.
	 */
	public synchronized void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	/**
	 * Return flag indicating suspension or resumption of processing
	 */
	public boolean getSuspended() {
		return suspended;
	}

	/**
	 * Set the object to be displayed. Setting the same target again is
	 * ignored.
	 * 
	 * @param target
	 *            The new target, may be null
	 */
	public void setTarget(@Nullable ExecutionContext target) {
		if (target != null) {
			// Do not listen again if unchanged target
			final ExecutionContext oldTarget = this.target;
			target = prepareTarget(target);
			if (oldTarget != null && oldTarget == target) {
				return;
			}
		}
		this.target = target;
		markChanged();
	}

	/** Flags a pending change */
	public void markChanged() {
		changed = true;
	}

	/**
	 * If the target is an entity whose container is a document, that document
	 * becomes the target instead.
	 * 
	 * @param target
	 *            The target suggested for this panel
	 * @return The target to use
	 */
	private ExecutionContext prepareTarget(ExecutionContext target) {
		if (target instanceof Entity) {
			final Entity e = (Entity) target;
			final Entity t = e.getContainer();
			if (t instanceof ProjectDocument) {
				final ProjectDocument doc = (ProjectDocument) t;
				doc.setProperty(String.valueOf(app.deitem.RvDEItemGroup.GroupProperty.LIST_ASSEMBLY), (Object) null, true);
				target = doc;
			}
		}
		return target;
	}

	/**
	 * Replace the formerly selected object as <code>target</code>, if still the
	 * same.
	 * 
	 * @param former
	 *            The expected object formerly selected
	 * @param replacement
	 *            The new object to select instead
	 * @return TRUE exactly when replaced now
	 */
	public boolean replaceTarget(ExecutionContext former, ExecutionContext replacement) {
		if (target == former) {
			setTarget(replacement);
			return true;
		}
		return false;
	}

	/** Register a handler for a type */
	protected void registerHandler(Class<? extends ExecutionContext> cls, ItemProvider handler) {
		ChangeAwarePanel.handlers.put(cls, handler);
	}

	public ChangeAwarePanel(Workspace owner1) {
		int i = initialOffset();
		changed = false;
		suspended = false;
		owner = null;

		/* Set owner to calling object if specified */
		owner = owner1;

		if (Logger2.getInstance() == null) {
			setVariant(++i);
		}
	}

	/** Builds a panel holding a single red message label */
	public static JPanel createLabelPanel() {
		final JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.PAGE_AXIS));
		topPanel.setOpaque(true);
		topPanel.setPreferredSize(new Dimension(300, 100));

		final int i = initialOffset();
		final JPanel emptyPanel = new JPanel(new GridBagLayout());
		emptyPanel.setOpaque(true);
		topPanel.add(emptyPanel);
		emptyPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(""), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		final JLabel label = new JLabel(LocalizedMessage.format(strings[1]), SwingConstants.CENTER);
		label.setForeground(Color.red);
		emptyPanel.add(label, SwingStyles.gridConstraints(0, 0));
		if (i != 0)
			Logger2.v("");
		return topPanel;
	}

	/** Redraws the target */
	public abstract void refresh();

	/**
	 * Does nothing here; subclasses may override.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * Refreshes this panel when the given object is its target, unless
	 * processing is suspended.
	 * 
	 * @param holderDoc
	 *            The object that changed
	 */
	public void refreshIfTarget(ExecutionContext holderDoc) {
		if (this.getSuspended())
			return;
		if (holderDoc == this.target)
			refresh();
	}

	/**
	 * System has announced change of some kind
	 * 
	 * @param event
	 *            The event specifying what changed
	 */
	public void onStateEvent(WorkspaceEvent event) {
		if (this.getSuspended())
			return;
		if (event == null)
			return;
		if (event.isConsumed())
			return;
		final ExecutionContext holderDoc = event.getTarget();
		/* Discard if not for selected target */
		if (holderDoc != this.target)
			return;
		this.refresh();
	}

	/**
	 * A Source has announced change of some kind
	 * 
	 * @param source
	 *            The source specifying which element changed
	 */
	public void onEventSource(StructureChangeEvent source) {
		if (this.getSuspended())
			return;
		if (source == null)
			return;
		// we'll need to know where it came from
		final BaseElement element = source.getElement();
		if (element == null)
			return;
		ExecutionContext holderDoc = element.getContext();
		// Discard if not for selected target
		if (holderDoc != this.target){
			return;
		}
		this.refresh();
	}

	/**
	 * Sets the changed flag and refreshes the target.
	 */
	public void markAndRefresh() {
		markChanged();
		refresh();
	}

	public static void setVariant(int variant) {
		ChangeAwarePanel.variant = variant;
	}

	public static int getVariant() {
		return variant;
	}

	public static int initialOffset() {
		return ChangeAwarePanel.getVariant() == 0 ? 118 : 0;
	}

    private static final String[] strings;

    static {
        final String[] decoded = new String[2];
        int count = 0;
        final String encoded = "";
        final int length = "".length();
        char chunkLength = '\u0007';
        setVariant(100);
        int pos = -1;
        while (true) {
            pos++;
            final char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                case 0: key = 117; break;
                case 1: key = 19; break;
                case 2: key = 117; break;
                case 3: key = 15; break;
                case 4: key = 54; break;
                case 5: key = 37; break;
                default: key = 3; break;
                }
                chars[index] = (char) (chars[index] ^ (48 ^ key));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < length) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            break;
        }
        strings = decoded;
        RESOURCE_KEY = strings[0];
        handlers = new HashMap<>();
	}
}
