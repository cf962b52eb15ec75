package unnamed;

import java.awt.event.ActionListener;

/**
 * Kinds of entries a notification list shows. Each kind builds its entry from positional arguments
 * ({@link #create}) once {@link #matches} has found them to be of its form.
 */
public enum ButtonType implements ItemType {
	/**
	 * An offer to subscribe: title, group, origin user, validate action, ignore action, comment and
	 * preview action.
	 */
	SUBSCRIPTIONNOTIFICATION {
		@Override
		public boolean matches(Object... args) {
			return args.length == 7 && args[0] instanceof String && args[1] instanceof String
					&& args[2] instanceof String && args[3] instanceof ActionListener
					&& args[4] instanceof ActionListener && args[5] instanceof String
					&& args[6] instanceof ActionListener;
		}

		@Override
		protected MessageEntry build(MessageHost host, Object... args) {
			ExpandableItemPanel panel = new ExpandableItemPanel(host);
			panel.setTitle((String) args[0]);
			panel.setHeading((String) args[1]);
			panel.setStatus((String) args[2]);
			panel.addPrimaryListener((ActionListener) args[3]);
			panel.addSecondaryListener((ActionListener) args[4]);
			panel.setDescription((String) args[5]);
			panel.addTertiaryListener((ActionListener) args[6]);
			return (MessageEntry) panel;
		}
	},
	/** A message with an action: text and action. */
	MESSAGEWITHACTION {
		@Override
		public boolean matches(Object... args) {
			return args.length == 2 && args[0] instanceof String && args[1] instanceof ActionListener;
		}

		@Override
		protected MessageEntry build(MessageHost host, Object... args) {
			MessagePanel panel = new MessagePanel(host);
			panel.setMessage((String) args[0]);
			panel.addActionListener((ActionListener) args[1]);
			return panel;
		}
	},
	/** A progress row: text and percent. */
	PROGRESSBAR {
		@Override
		public boolean matches(Object... args) {
			return args.length == 2 && args[0] instanceof String && args[1] instanceof Number;
		}

		@Override
		protected MessageEntry build(MessageHost host, Object... args) {
			ProgressRow row = new ProgressRow(host);
			row.setLabel((String) args[0]);
			row.setProgress(((Number) args[1]).floatValue());
			return row;
		}
	};

	/** Whether the arguments are of the form this kind is built from. */
	public abstract boolean matches(Object... args);

	protected abstract MessageEntry build(MessageHost host, Object... args);

	/** The entry of this kind for the host's list; null when the arguments are not of its form. */
	public MessageEntry create(MessageHost host, Object... args) {
		return matches(args) ? build(host, args) : null;
	}
}
