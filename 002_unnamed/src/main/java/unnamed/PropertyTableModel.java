/*
 * Editable table model for kinematic elements, where row r edits element r of the owning editor's
 * itinerary list and writes changes back to it. Column positions are found by name through
 * owner.columnIndex, using keys unpacked once in the static block, so the model follows whatever
 * column order the editor builds. Numeric edits are filtered, stored and applied to the element's
 * trajectory end point or angle, and text edits update the rotation axis or the comment.
 */
package unnamed;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;

import planning.my4DElement.kinematics.My4DynKinematicElement;

class PropertyTableModel extends DefaultTableModel {

	private static final String[] keys;
	final PlanEditor owner;

	// the column keys are stored XOR-masked in two packed parts and decoded once on class load
	static {
		// Each part is a run of chunks in which each chunk is followed by one char giving the next
		// chunk's length. The first part starts with length 'N' (78) and key 19, so chunk one
		// spans 0 to 78, the char at 78 gives the next length, and position++ skips that char. The
		// second part starts with length '\f' (12) and key 63. Results fill slots in order.
		String[] decoded = new String[15];
		int count = 0;
		String data = "";
		int length = data.length();
		int chunkLength = 'N';
		int key = 19;
		int position = -1;
		boolean lastPart = false;
		while (true) {
			position++;
			decoded[count++] = decode(data.substring(position, position + chunkLength), key);
			position += chunkLength;
			if (position < length) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastPart)
				break;
			data = "";
			length = data.length();
			chunkLength = '\f';
			position = -1;
			key = 63;
			lastPart = true;
		}
		keys = decoded;
	}


	private static String decode(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		int index = 0;
		do {
			chars[index] = (char) (chars[index] ^ (key ^ mask(index)));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}


	private static int mask(int index) {
		switch (index % 7) {
			case 0:
				return 20;
			case 1:
				return 14;
			case 2:
				return 51;
			case 3:
				return 116;
			case 4:
				return 46;
			case 5:
				return 40;
			default:
				return 102;
		}
	}


	PropertyTableModel(PlanEditor owner, Object[][] rows, Object[] columnNames) {
		super(rows, columnNames);

		this.owner = owner;
	}


	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Every column is editable except the two found under keys[8] and keys[2].
		return columnIndex != owner.columnIndex.get(keys[8 ])
			  && columnIndex != owner.columnIndex.get(keys[2 ]);
	}


	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		My4DynKinematicElement w = owner.itinerary.m_kinematicElementList.get(rowIndex);

		if (columnIndex==owner.columnIndex.get(keys[10 ])
		||  columnIndex==owner.columnIndex.get(keys[7 ])
		||  columnIndex==owner.columnIndex.get(keys[14 ])
		||  columnIndex==owner.columnIndex.get(keys[12 ])) {

			// aValue must be a Double here; a NaN is dropped, leaving both the cell and the
			// element unchanged.
			if (Double.isNaN((Double)aValue)) return;

			super.setValueAt(aValue,rowIndex,columnIndex);

			// The value is narrowed to float before it is written to the element, so the table
			// keeps the full double while the element gets the rounded value.
			float value = (float)((Double)aValue).doubleValue();

			if (columnIndex==owner.columnIndex.get(keys[9 ]))
				w.getTrajectoryLastPoint().x = -value;

			if (columnIndex==owner.columnIndex.get(keys[6 ]))
				w.getTrajectoryLastPoint().z = value;

			if (columnIndex==owner.columnIndex.get(keys[4 ]))
				w.getTrajectoryLastPoint().y = value;

			// degrees to radians
			if (columnIndex==owner.columnIndex.get(keys[13 ]))
				w.setAngleValue((double)(float)(value * Math.PI/180));

		} else if (columnIndex==owner.columnIndex.get(keys[3 ])) {
			// Only an accepted axis name is stored and passed to the element; any other string
			// leaves the cell unchanged and shows an information dialog, parented to owner, with
			// keys[0] as the message and keys[5] as the title.
			String name=(String)aValue;
			if (name.equals("") || name.equals("") || name.equals("")) {
				super.setValueAt(aValue,rowIndex,columnIndex);
				w.setRotationAxisType(name);
			} else {
				new JOptionPane ();
				JOptionPane.showMessageDialog(owner, keys[0 ], keys[5 ], JOptionPane.INFORMATION_MESSAGE);
			}
		} else if (columnIndex == owner.columnIndex.get(keys[11 ])) {
			// This column is kept only in the table and is never copied to the element.
			super.setValueAt(aValue,rowIndex,columnIndex);
		} else if (columnIndex==owner.columnIndex.get(keys[1 ])) {
			super.setValueAt(aValue,rowIndex,columnIndex);
			w.setComment((String) aValue);
		} else
			super.setValueAt(aValue,rowIndex,columnIndex);

	}


}
