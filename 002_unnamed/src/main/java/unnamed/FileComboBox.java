/*
 * Combo box that uses a default model, draws its items with a project cell renderer, and is filled
 * from a list of file entries. The constructor creates an empty entry list and adds it to the
 * model, so the box starts with no items. selectByCode and getCode treat each model element as a
 * string array whose third element is its code. A static block builds a two-entry string table
 * that selectByCode uses for its fallback.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class FileComboBox extends JComboBox<Object>{

	private static final long serialVersionUID=1L;

	/**
	 * Entries collected for the box; each call to loadFiles clears this list first.
	 */
	private java.util.List<FileEntry> items=null;

	private ComboBoxModel<Object> model=null;

	public FileComboBox()
	{
		super();

		this.items=new ArrayList<FileEntry>();
		this.model=new DefaultComboBoxModel<>();

		setModel(this.model);
		setRenderer(new ProjectCellRenderer());

		addItems(this.items);
	}

	/**
	 * Appends each entry to the end of the model in iteration order and leaves existing elements
	 * in place, so an entry passed twice is added twice.
	 */
	public void addItems(java.util.List<FileEntry> items)
	{
		FileEntry      next;
		Iterator       iterator;

		for (iterator=items.iterator(); iterator.hasNext(              ); )
		{
			next=(FileEntry)iterator.next();
			((DefaultComboBoxModel)this.model).addElement(next);
		}
	}

	public void selectByCode(String code)
	{
		boolean done=false;
		String[] item;
		int count;
		int index;

		// Lowercasing the input makes matching case-insensitive only for codes that are stored in
		// lowercase; a null code throws at this line.
		code=code.toLowerCase();
		count=getItemCount();

		// Linear scan that stops at the first element whose third string equals the lowered code.
		for (index=0; !done && (index < count); index++)
		{
			item=(String[])getItemAt(index);

			if (code.equals(item[2]))
			{
				setSelectedItem(item);
				done=true;
			}
		}

		// When nothing matches, the method falls back to a code from the decoded table, unless the
		// lowered code is the same String object as the table's first entry.
		if (!done)
		{
			if (code != strings[0])
			{
				selectByCode(strings[1]);
			}
		}
	}

	/**
	 * Returns the code of the currently selected item.
	 *
	 * @return Code of the currently selected item.
	 */
	public String getCode()
	{
		return(((String[])getSelectedItem())[2]);
	}

	/**
	 * Clears the entry list, then lists the directory through an extension filter. A null array,
	 * which listFiles returns when the path is not a directory or cannot be read, ends the call
	 * early.
	 */
	public void loadFiles(String dir)
	{
		File                    relevantDir=null;;
		java.io.File[]          files;
		File                    next1;
		int                     index;

		this.items.clear(              );
		relevantDir=new File(dir);
		files=relevantDir.listFiles(new ExtensionFilter(true));

		if (files == null)
		{
			return;
		}

		for (index=0; index < files.length; index++)
		{
			next1=files[index];
		}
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
		final int key=36;

		// decodes the obfuscated string table
		encoded="";
		encodedLength=encoded.length();
		decoded=new String[2];
		count=0;
		chunkLength=2;
		position=-1;

		while (true)
		{
			// Each chunk starts after a one-character length prefix, which the pre-increment of
			// position steps past. Every character is XOR'd with the key combined with a mask
			// chosen by its index modulo 7.
			chars=encoded.substring(++position, position+chunkLength).toCharArray();
			index=0;

			do
			{
				switch (index%7)
				{
					case 1:
						chars[index]=(char)(chars[index]^(key^0x5b));
						break;

					case 2:
						chars[index]=(char)(chars[index]^(key^0x35));
						break;

					case 5:
						chars[index]=(char)(chars[index]^(key^0x47));
						break;

					case 0:
						chars[index]=(char)(chars[index]^(key^0x41));
						break;

					case 4:
						chars[index]=(char)(chars[index]^(key^0x1d));
						break;

					case 3:
						chars[index]=(char)(chars[index]^(key^0x1a));
						break;

					default:
						chars[index]=(char)(chars[index]^(key^0x17));
						break;
				}

				index++;
			}
			while (index < chars.length);

			decoded[count++]=new String(chars).intern();

			if ((position+=chunkLength) >= encodedLength)
			{
				break;
			}

			// The character that follows a chunk gives the length of the next chunk.
			chunkLength=encoded.charAt(position);
		}

		strings=decoded;
	}
}
