/*
 * Renders combo-box entries as plain text, using the same string for label and tooltip, and holds
 * a helper that shortens a path to a root-and-folder label.
 */
package main.launch;

import java.awt.Component;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import util.gen.RvUtil;

@Deprecated

// TOBEDONE STACK: outdated. keep or delete.

public class ProjectConfigRenderer extends BasicComboBoxRenderer
{

	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") final JList list, final Object value,
			final int index, final boolean isSelected, final boolean cellHasFocus)
	{
		// The base renderer runs first for selection colours; the text is then overwritten, with
		// null shown as empty and any other value by its toString().
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		String txt = "";
		if (value instanceof String)
		{
			txt = (String) value;
		} else if (value != null)
		{
			txt = value.toString();
		}
		setText(txt);
		setToolTipText(txt);

		return this;
	}

	/**
	 * Builds a "( root ) name" label: root is the filesystem root or, for relative paths, the
	 * first element; name is the last element, or the parent folder when the path is an existing
	 * file. E.g. /home/u/proj gives "( / ) proj"; null, empty or missing parts give a single
	 * space.
	 */
	private static String createShorterPath(final String fullAbsolutePath)
	{
		String rootTxt = "";
		String nameTxt = "";

		if (RvUtil.isNullOrEmpty(fullAbsolutePath))
			return " ";
		final Path path = Paths.get(fullAbsolutePath);
		final int nameCount = path.getNameCount();
		Path rootPath = path.getRoot();
		if (rootPath == null)
		{
			if (nameCount > 1)
			{
				rootPath = path.getName(0);
			} else
			{
				rootPath = path;
			}
		}
		rootTxt = rootPath.toString();

		if (path.toFile().isFile() && nameCount > 1)
		{
			final Path parentPath = path.getParent();
			if (parentPath != null)
				nameTxt = parentPath.getFileName().toString();
		} else
		{
			nameTxt = path.getFileName().toString();
		}

		if (RvUtil.isNullOrEmpty(rootTxt) || RvUtil.isNullOrEmpty(nameTxt))
			return " ";
		return String.join(" ", "(", rootTxt, ")", nameTxt);
	}

}
