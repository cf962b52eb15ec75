package unnamed;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box whose entries are string triples, each selected by the code
 * held in its third element.
 */
public class CodeComboBox extends JComboBox<Object>
{
	private static final long serialVersionUID=1L;

	String[][] items;

	{
		String[][] extendedItems=new String[3][];

		extendedItems[0]=new String[] {strings[4], strings[1], strings[5]};
		extendedItems[1]=new String[] {strings[9], strings[2], strings[3]};
		extendedItems[2]=new String[] {strings[8], strings[7], strings[0]};

		this.items=extendedItems;
	}

	private ComboBoxModel<Object> model=null;

	/**
	 * Creates a new combo box with the built-in entries.
	 */
	public CodeComboBox()
	{
		super();

		this.model=new DefaultComboBoxModel<>();
		setModel(this.model);
		setRenderer(new CodeCellRenderer());
		populate(this.items);
	}

	/**
	 * Adds the given entries to the control.
	 *
	 * @param items the entries to add.
	 */
	public void populate(String[][] items)
	{
		int index;

		for (index=0; index < items.length; index++)
		{
			((DefaultComboBoxModel)this.model).addElement(items[index]);
		}
	}

	/**
	 * Selects the entry with the given code, falling back to the default code
	 * when no entry matches.
	 *
	 * @param code code of the entry to select
	 */
	public void selectByCode(String code)
	{
		boolean done=false;
		String[] item;
		int index;
		int count;

		code=code.toLowerCase();
		count=getItemCount();

		for (index=0; !done && (index < count); index++)
		{
			item=(String[])getItemAt(index);

			if (code.equals(item[2]))
			{
				setSelectedItem(item);
				done=true;
			}
		}

		if (!done)
		{
			if (code != strings[6])
			{
				selectByCode(strings[6]);
			}
		}
	}

	/**
	 * Returns the code of the currently selected entry.
	 *
	 * @return Code of the currently selected entry.
	 */
	public String getCode()
	{
		return(((String[])getSelectedItem())[2]);
	}

	private static final String[] strings;

	static
	{
		String encoded;
		String[] decoded;
		char[] chars;
		int encodedLength;
		int chunkLength;
		int position;
		int count;
		int index;
		int key;
		boolean secondPart;

		// decodes the obfuscated string table, which is stored in two parts
		encoded="";
		encodedLength=encoded.length();
		decoded=new String[10];
		count=0;
		chunkLength=2;
		position=-1;
		key=94;
		secondPart=false;

		while (true)
		{
			chars=encoded.substring(++position, position+chunkLength).toCharArray();
			index=0;

			do
			{
				switch (index%7)
				{
					case 1:
						chars[index]=(char)(chars[index]^(key^0x54));
						break;

					case 2:
						chars[index]=(char)(chars[index]^(key^0x04));
						break;

					case 5:
						chars[index]=(char)(chars[index]^(key^0x08));
						break;

					case 0:
						chars[index]=(char)(chars[index]^(key^0x05));
						break;

					case 4:
						chars[index]=(char)(chars[index]^(key^0x75));
						break;

					case 3:
						chars[index]=(char)(chars[index]^(key^0x70));
						break;

					default:
						chars[index]=(char)(chars[index]^(key^0x0a));
						break;
				}

				index++;
			}
			while (index < chars.length);

			decoded[count++]=new String(chars).intern();

			if ((position+=chunkLength) < encodedLength)
			{
				chunkLength=encoded.charAt(position);
			}
			else if (!secondPart)
			{
				encoded="";
				encodedLength=encoded.length();
				chunkLength=8;
				position=-1;
				key=89;
				secondPart=true;
			}
			else
			{
				break;
			}
		}

		strings=decoded;
	}
}
