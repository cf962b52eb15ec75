/*
 * Swing action that, while the owner's context is not busy, stores the name of the triggering
 * button's icon in Workspace.iconName, applies a value for the selected item's class id and
 * selects a command; a busy context, or a nonzero key from BaseToolBar, then passes the action to
 * the context's applyState.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;

import org.apache.commons.io.FilenameUtils;

class IconNameAction extends AbstractAction
{
	final RadioButtonBar owner;
	private static final String[] strings;

	static
	{
		final String[] decoded = new String[2];
		int count = 0;
		final String packed = "";
		final int packedLength = "".length();
		char partLength = '\n';
		int pos = -1;

		// decodes the packed string table
		while (true)
		{
			pos++;
			final char[] chars = packed.substring(pos, pos + partLength).toCharArray();
			int index = 0;

			do
			{
				final int mask;

				switch (index % 7)
				{
					case 0:
						mask = 111;
						break;
					case 1:
						mask = 14;
						break;
					case 2:
						mask = 27;
						break;
					case 3:
						mask = 125;
						break;
					case 4:
						mask = 117;
						break;
					case 5:
						mask = 65;
						break;
					default:
						mask = 87;
						break;
				}

				chars[index] = (char) (chars[index] ^ (105 ^ mask));
				index++;
			}
			while (index < chars.length);

			decoded[count++] = new String(chars).intern();

			if ((pos += partLength) < packedLength)
			{
				partLength = packed.charAt(pos);
				continue;
			}

			break;
		}

		strings = decoded;
	}

	IconNameAction(final RadioButtonBar owner, final String name)
	{
		super(name);
		this.owner=owner;
	}

	public void actionPerformed(final ActionEvent e)
	{
		// The key is read before the busy check; on the idle path a zero key returns early and
		// skips applyState.
		final int key = BaseToolBar.getKey();

		if (!owner.getContext().isBusy()) {
			final app.deitem.RvDEItem m = owner.getContext().getSelectedItem();
			// Stays -1 when nothing is selected, and applyValue receives it as is.
			int n = -1;

			if (m != null)
				n = m.classId();

			final Object source = e.getSource();
			Icon icon = null;

			// Any source other than a JButton or ToolBarPanel leaves icon null, so the name is
			// taken from strings[1] instead.
			if (source instanceof final JButton button)
				icon = button.getIcon();
			else if (source instanceof final ToolBarPanel panel)
				icon = panel.getActionButton().getIcon();

			// getName keeps the text after the last separator, e.g. "a/b/x.png" gives "x.png".
			Workspace.iconName = FilenameUtils.getName(icon != null ? icon.toString() : strings[1]);
			owner.applyValue(n, 3202, "");
			owner.setSelectedCommand(strings[0]);

			if (key == 0)
				return;
		}

		owner.getContext().applyState(this);
	}
}
