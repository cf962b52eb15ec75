/*
 * Renders a tree cell as a panel: an IconRow followed by one label per configured column, plus an
 * optional header label. buildComponent builds the component for one ObjectTransferable. It fills
 * the IconRow from a Cache's document and adds a header icon when a GeometryBuilder's CacheManager
 * payload belongs to the current project. Each column label gets the icon its renderer map holds
 * for that column's value. For ProjectItem rows the icon name gets suffixes for the item's states,
 * and composed variants are cached back into the renderer map. decorateRenderer picks the font,
 * colour, hint and disabled flag from the same objects.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class IconCellPanel extends TreeNodeRenderer {

	/**
	 * Icon handed to the IconRow that each built cell gets.
	 */
	ImageIcon icon = null;

	private static final String[] strings;

	// decodes the packed string table: two blocks, each a run of length-prefixed segments
	static {
		// Nine slots; count advances once per decoded segment across both blocks.
		final String[] decoded = new String[9];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int segmentLength = 11;
		int key = 14;
		boolean lastPart = false;
		int pos = -1;
		while (true) {
			pos++;
			// pos starts at -1 so the first segment, which has a fixed length and no prefix,
			// begins at 0; for later segments the pos++ steps past the length prefix.
			final char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				final int mask;
				switch (j % 7) {
					case 0:
						mask = 27;
						break;
					case 1:
						mask = 85;
						break;
					case 2:
						mask = 24;
						break;
					case 3:
						mask = 8;
						break;
					case 4:
						mask = 21;
						break;
					case 5:
						mask = 43;
						break;
					default:
						mask = 127;
						break;
				}
				// Each character is XORed with the block's key combined with a mask that cycles
				// every 7 positions.
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += segmentLength;
			// A character left after a segment gives the length of the next segment; once a block
			// is used up, the loop either switches to the second block or stops.
			if (pos < packedLength) {
				segmentLength = packed.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			// second block, decoded with another key
			packed = "";
			packedLength = packed.length();
			segmentLength = 9;
			key = 99;
			pos = -1;
			lastPart = true;
		}
		strings = decoded;
	}

	public IconCellPanel(final TreeTableBase owner, final PropertyMap renderer, final List<String> cols,
			final String column, final ImageIcon icon, final int alignment) {
		super(owner, renderer, cols, column, alignment);
		this.icon = icon;
	}

	@Override
	protected JComponent buildComponent(final ObjectTransferable data) {
		final JComponent v = new JPanel(new BorderLayout());
		v.setOpaque(true);
		final JPanel iconRow = new JPanel();
		iconRow.setOpaque(false);
		// Index 0 holds the IconRow, so column i's label sits at i + 1, which updateLabels relies
		// on.
		List labels = new ArrayList<>();
		IconRow iconImg = new IconRow(this, icon);
		labels.add(iconImg);
		iconRow.add(iconImg);

		// One placeholder label per column, in column order; each stays hidden until loadLabelIcon
		// finds an icon for it.
		columns.iterator().forEachRemaining(s -> {
			JLabel l = new JLabel(new ImageIcon());
			l.setVisible(false);
			l.setBorder(new EmptyBorder(2, 0, 0, 0));
			labels.add(l);
			iconRow.add(l);
		});

		// The icon row is placed with a layout constraint taken from the string table.
		v.add(iconRow, strings[2]);
		iconRow.setBorder(new EmptyBorder(-3, 0, 0, 0));
		setBorder(cellBorder);
		updateItemState(data, iconImg);
		addHeaderLabel(data, v);
		updateLabels(data, labels);
		v.setOpaque(false);
		return v;
	}

	private void addHeaderLabel(final ObjectTransferable data, JComponent v) {
		// Null data gives a null carrier, so no header label is added.
		final Exportable carrier = data == null ? null : data.getSource();
		if ((carrier instanceof GeometryBuilder)) {
			final ItemPayload state = ((GeometryBuilder) carrier).getPayload();
			if ((state instanceof CacheManager)) {
				final Project2 _cachedProject = ((CacheManager) state).getProject();
				final Project2 _selectedProject = SessionContext.getCurrentProject();

				// Identity comparison: the header appears only when the cached project is the same
				// object as the current one.
				if (_selectedProject == _cachedProject) {
					JLabel headerLabel = new JLabel(IconLoader.loadIcon(strings[1], strings[6], 12));
					v.add(headerLabel, strings[3]);
					headerLabel.setVisible(true);
					headerLabel.setBorder(new EmptyBorder(0, 5, 0, 5));
				}
			}
		}
	}

	private void updateLabels(final ObjectTransferable data, final List<JLabel> labels) {
		for (int i = 0; i < columns.size(); i++) {
			String name = columns.get(i);
			// Offset by one to skip the IconRow at index 0.
			JLabel l = labels.get(i + 1);
			loadLabelIcon(data, l, name);
		}
	}

	/**
	 * this method populates the IconRow component with appropriate data
	 */
	private void updateItemState(final ObjectTransferable data, final IconRow iconImg) {
		// The row starts hidden, and only a Cache with a non-null document makes it visible.
		iconImg.setVisible(false);

		final Exportable sourcedata = data == null ? null : data.getSource();
		if ((sourcedata instanceof Cache)) {
			final Cache element = (Cache) sourcedata;
			final ProjectDocument tile = element.getDocument();

			if (tile != null) {
				iconImg.setTitle(tile.getTitle());
				iconImg.setCurrent(SessionContext.getCurrentDocument() == tile);
				iconImg.setStatus(tile.getStatus());
				iconImg.setActive(true);
				iconImg.setVisible(true);
			}
		}
	}

	@Override
	protected void loadLabelIcon(final ObjectTransferable data, final JLabel l, final String key) {
		Object iconName = null;
		boolean hasData = true;
		ImageIcon iconObj = null;
		PropertyMap masterRenderer = null;
		// Get the icon name from the specified column
		try {
			// Any exception while reading the value or looking up the renderer, including a
			// renderer entry that is not a PropertyMap, marks the label as having no data.
			iconName = data.readData(key);
			masterRenderer = (PropertyMap) renderers.get(key);
			iconObj = masterRenderer != null ? masterRenderer.getValue(iconName, ImageIcon.class) : null;
		} catch (final Exception e1) {
			hasData = false;
		}
		// The label is shown only when the value, the renderer and its icon all exist; otherwise
		// it is hidden.
		if (iconName != null && hasData && iconObj != null) {
			l.setIcon(applyIconModifiers(data, iconName, iconObj, masterRenderer));
			l.setVisible(true);
		} else {
			l.setVisible(false);
		}
	}

	/**
	 * Apply modifiers to the icon string, using a new icon as a composite of the
	 * original image merged with the modifier if it is not already loaded
	 */
	private ImageIcon applyIconModifiers(final ObjectTransferable data, Object iconName, ImageIcon iconObj,
			final PropertyMap masterRenderer) {
		// A source that is not a ProjectItem keeps the base icon unchanged.
		if (data.getSource() instanceof ProjectItem) {
			final ProjectItem item = (ProjectItem) data.getSource();
			final boolean edited = item.isEdited();
			final boolean dirty = item.isDirty();
			final boolean copy = item.isCopy();
			final boolean intersected = item.isIntersected();
			final boolean windowEdited = item.getParentItem() != null && item.getParentItem().isEdited();
			// Suffixes are appended in a fixed order, so an item that is both edited and dirty
			// looks up the name with the edited suffix first, then the dirty one.
			if (edited) {
				iconName = (iconName.toString().concat(strings[0]));
			}
			if (dirty) {
				iconName = (iconName.toString().concat(strings[4]));
			}
			if (copy) {
				iconName = (iconName.toString().concat(strings[5]));
			}
			if (intersected) {
				iconName = (iconName.toString().concat(strings[7]));
			}
			if (windowEdited) {
				iconName = (iconName.toString().concat(strings[8]));
			}
			ImageIcon modified = masterRenderer.getValue(iconName, ImageIcon.class);

			// On a miss, the composed icon is stored under the suffixed name and read back, so
			// later cells with the same states reuse it.
			if (modified == null) {
				masterRenderer.putValue(iconName, IconLoader.composeIcon(iconObj, iconName.toString()));
				modified = masterRenderer.getValue(iconName, ImageIcon.class);
			}
			iconObj = modified;
		}
		return iconObj;
	}

	@Override
	protected void decorateRenderer(final RenderStyle style, final ObjectTransferable data) {
		if (data == null) {
			return;
		}

		boolean visible = false;

		final Exportable datum = data.getSource();
		final Project2 currentProject = SessionContext.getCurrentProject();
		// visible enters as false; it comes back true only for an unlocked pending cache or one
		// whose document is unavailable, and a locked cache gets its styling inside
		// applyNodeStyle.
		if (applyNodeStyle(datum, style, visible, currentProject)) {
			style.font = baseFont.deriveFont(Font.BOLD);
		}

		if ((datum instanceof GeometryBuilder)) {
			final ItemPayload ds = ((GeometryBuilder) datum).getPayload();

			if ((ds instanceof CacheManager)) {
				final Project2 dt = ((CacheManager) ds).getProject();

				if (currentProject == dt) {
					// This runs after the node styling, so when a GeometryBuilder's CacheManager
					// project is the current one the font ends up bold at size 15.
					style.font = baseFont.deriveFont(Font.BOLD, 15);
				}
			}
		}
	}

	private boolean applyNodeStyle(Exportable datum, final RenderStyle style, boolean visible,
			final Project2 activeProject) {
		if (datum instanceof Cache) {
			final Cache cache = (Cache) datum;
			if (cache.isLocked()) {
				style.font = baseFont.deriveFont(Font.BOLD);
				// Red when the cache's owning project is the active one, orange for any other
				// owner.
				if (cache.getOwnerProject() == activeProject) {
					style.color = Color.RED;
				} else {
					style.color = Color.ORANGE;
				}
				// A locked cache returns the incoming flag unchanged and skips the pending and
				// document checks.
				return visible;
			}

			if (cache.isPending()) {
				visible = true;
			}

			if (cache.getDocument() != null && !cache.getDocument().isAvailable()) {
				visible = true;
			}

			if (cache.getDocument() != null) {
				style.hint = cache.getDocument().getHint();
				// disabled mirrors document unavailability, so an unavailable document both marks
				// the cell visible and disables it.
				style.disabled = (!cache.getDocument().isAvailable());
			}
		}
		return visible;
	}
}
